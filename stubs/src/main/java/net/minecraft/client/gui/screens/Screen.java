// Stand-in for Minecraft's Screen: children, focus, input dispatch by bounds/focus, renders its widgets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private double[] clickProbe;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        focused = null;
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused == listener)
            return;
        if (focused != null)
            focused.setFocused(false);
        if (listener != null)
            listener.setFocused(true);
        focused = listener;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : renderables)
            renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Unlike Minecraft's screen, a click here never starts a drag; while probeClick has set
     * clickProbe, the point is recorded and no child sees the click.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (clickProbe != null) {
            clickProbe[0] = mouseX;
            clickProbe[1] = mouseY;
            return false;
        }
        for (GuiEventListener child : children) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    /** Host: the screen point whose click reaches this screen's widgets at (x, y), undoing a screen's own mouse scaling. */
    public double[] screenPointFor(double x, double y) {
        // For example, if a screen halves the mouse point before passing it on, the probes record
        // (0, 0) and (50, 50), so a widget point (20, 10) maps to screen point (40, 20).
        double[] a = probeClick(0, 0);
        double[] b = probeClick(100, 100);
        return new double[] {(x - a[0]) * 100 / (b[0] - a[0]), (y - a[1]) * 100 / (b[1] - a[1])};
    }

    private double[] probeClick(double x, double y) {
        clickProbe = new double[] {x, y};
        try {
            mouseClicked(x, y, -1);
            return clickProbe;
        } finally {
            clickProbe = null;
        }
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children)
            if (child.isMouseOver(mouseX, mouseY) && child.mouseReleased(mouseX, mouseY, button))
                return true;
        return false;
    }

    /**
     * Escape (key 256) closes the screen; Minecraft's Tab and arrow-key focus navigation is absent
     * in this stub.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char codePoint, int modifiers) {
        return focused != null && focused.charTyped(codePoint, modifiers);
    }

    public static boolean hasShiftDown() {
        return Minecraft.getInstance().shiftKeyDown;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public void tick() {
    }

    public void removed() {
    }
}
