// Stand-in for Create's AbstractSimiContainerScreen: a sized container screen with a foreground hook; the inventory
// key closes it unless an EditBox has focus; clicking outside the focused widget clears focus.
package com.simibubi.create.foundation.gui.menu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractSimiContainerScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    private static final int INVENTORY_KEY = 69;

    public AbstractSimiContainerScreen(T menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    protected void setWindowSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.render(graphics, mouseX, mouseY, partialTicks);
        renderForeground(graphics, mouseX, mouseY, partialTicks);
    }

    protected void renderForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The inventory key is a fixed code here. Create instead matches the player's inventory
        // key binding, so rebinding that key changes nothing in this stub.
        if (getFocused() instanceof EditBox box)
            return box.keyPressed(keyCode, scanCode, modifiers) || keyCode != INVENTORY_KEY && super.keyPressed(keyCode, scanCode, modifiers);
        if (keyCode == INVENTORY_KEY) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (getFocused() != null && !getFocused().isMouseOver(mouseX, mouseY))
            setFocused(null);
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
