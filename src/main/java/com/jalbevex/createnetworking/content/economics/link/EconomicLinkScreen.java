/*
 * Draws the economic link's configuration panel on the client and turns widget presses into menu
 * button ids sent to the server. Link state is read afresh from the client level on each call to
 * getLink, so labels follow the block entity as it changes. init builds the widgets once, and
 * updateWidgets, run on every container tick, refreshes their labels, visibility and enabled
 * state. The panel is drawn scaled about the screen centre, and mouse positions are mapped back
 * into unscaled space for both hover and clicks. Children are shown three per page, and the chosen
 * child is tracked here and mirrored to the menu by id.
 */
package com.jalbevex.createnetworking.content.economics.link;

import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.entity.BlockEntity;

public class EconomicLinkScreen extends AbstractSimiContainerScreen<EconomicLinkMenu> {
    private static final int TEXT = 0xFFEAE2D2;
    private static final int MUTED = 0xFFA59B8B;
    private static final int BRASS = 0xFFE6B85D;
    private static final int GREEN = 0xFF65DD75;
    private static final int YELLOW = 0xFFFFD45E;
    private static final int RED = 0xFFFF6868;
    private static final int OUTER = 0xFF0D0B09;
    private static final int BODY = 0xFF1A1611;
    private static final int PANEL = 0xFF12100D;
    private static final int HEADER = 0xFF3A2E1D;
    private static final int BORDER = 0xFF70562B;
    /**
     * Also the number of row buttons made in init.
     */
    private static final int CHILDREN_PER_PAGE = 3;

    /**
     * Upper bound on the draw scale; getUiScale only shrinks below it to fit small windows.
     */
    private static final float BASE_UI_SCALE = 0.90F;
    private static final float UI_EDGE_MARGIN = 10.0F;

    // Dims the game behind the scaled screen.
    private static final int FULLSCREEN_DIM = 0x99000000;

    private EditBox nameBox;
    private Button saveNameButton;
    private Button detachButton;
    private Button disconnectChildButton;
    private Button previousChildButton;
    private Button nextChildButton;
    private Button unbindStockLinkButton;
    private final List<Button> childButtons = new ArrayList<>();

    /**
     * Absolute index into the child list, not a row, clamped in updateWidgets.
     */
    private int selectedChild;
    private int childPage;

    public EconomicLinkScreen(EconomicLinkMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The 310 by 274 size sets leftPos and topPos and feeds the fit computed in getUiScale.
        setWindowSize(310, 274);
    }

    @Override
    protected void init() {
        super.init();
        int x = leftPos;
        int y = topPos;

        // Widget positions are offsets from leftPos/topPos, which is why scaling about the centre
        // lines them up with the background; the 32 limit matches the menu's cap.
        nameBox = new EditBox(font, x + 18, y + 50, 188, 20, Component.literal("Link name"));
        nameBox.setMaxLength(32);
        EconomicLinkBlockEntity link = getLink();
        if (link != null) nameBox.setValue(link.getConfiguredDisplayName());
        nameBox.setHint(Component.literal("Storage branch name"));
        addRenderableWidget(nameBox);

        saveNameButton = addRenderableWidget(Button.builder(Component.literal("Save Name"),
                        b -> saveName()).bounds(x + 214, y + 50, 78, 20).build());
        detachButton = addRenderableWidget(Button.builder(Component.literal("Detach Branch"),
                        b -> sendButton(EconomicLinkMenu.BUTTON_DETACH)).bounds(x + 174, y + 91, 118, 20).build());

        childButtons.clear();
        // The same three row buttons are reused for every page; updateWidgets sets their text and
        // visibility.
        for (int row = 0; row < CHILDREN_PER_PAGE; row++) {
            final int rowIndex = row;
            Button child = Button.builder(Component.literal("-"), b -> {
                // Row index becomes an absolute child index: page 1, row 2 gives 5, sent as id
                // 105.
                selectedChild = childPage * CHILDREN_PER_PAGE + rowIndex;
                sendButton(EconomicLinkMenu.BUTTON_SELECT_CHILD_BASE + selectedChild);
                updateWidgets();
            }).bounds(x + 18, y + 153 + row * 22, 176, 19).build();
            childButtons.add(child);
            addRenderableWidget(child);
        }

        disconnectChildButton = addRenderableWidget(Button.builder(Component.literal("Disconnect Child"),
                        b -> sendButton(EconomicLinkMenu.BUTTON_DISCONNECT_CHILD)).bounds(x + 202, y + 153, 90, 20).build());
        previousChildButton = addRenderableWidget(Button.builder(Component.literal("<"),
                        b -> { childPage = Math.max(0, childPage - 1); updateWidgets(); }).bounds(x + 202, y + 179, 42, 18).build());
        nextChildButton = addRenderableWidget(Button.builder(Component.literal(">"),
                        b -> {
                            // Ceiling division with at least one page: 7 children give (7+2)/3 = 3
                            // pages, so the page stops at 2.
                            int pages = Math.max(1, (getChildCount() + CHILDREN_PER_PAGE - 1) / CHILDREN_PER_PAGE);
                            childPage = Math.min(pages - 1, childPage + 1);
                            updateWidgets();
                        }).bounds(x + 250, y + 179, 42, 18).build());
        unbindStockLinkButton = addRenderableWidget(Button.builder(Component.literal("Unbind Stock Link"),
                        b -> sendButton(EconomicLinkMenu.BUTTON_UNBIND_CREATE_STOCK_LINK))
                .bounds(x + 202, y + 239, 90, 18).build());

        updateWidgets();
    }

    // Sends the name to the server one character per button click, then saves it.
    private void saveName() {
        // The clear comes first so leftovers in the menu's buffer cannot prefix the new name; one
        // click per character goes in order, and the save comes last so the server stores the
        // whole name.
        sendButton(EconomicLinkMenu.BUTTON_NAME_CLEAR);
        String value = nameBox.getValue();
        for (int i = 0; i < value.length(); i++) sendButton(EconomicLinkMenu.BUTTON_NAME_APPEND_BASE + value.charAt(i));
        sendButton(EconomicLinkMenu.BUTTON_SAVE_NAME);
    }

    /**
     * Recomputes every widget from the current link, so it must run after any change to children,
     * page or selection; with no link, the child list is empty and the link-dependent buttons are
     * disabled.
     */
    private void updateWidgets() {
        EconomicLinkBlockEntity link = getLink();
        boolean available = link != null;
        saveNameButton.active = available;
        // Short-circuiting on available keeps link from being dereferenced when null.
        detachButton.active = available && (link.hasParentLink() || link.hasController());

        List<BlockPos> children = available ? link.getChildLinkPositions() : List.of();
        // Children may be removed between ticks: with 4 children and selection 5, it drops to 3.
        selectedChild = children.isEmpty() ? 0 : Math.max(0, Math.min(selectedChild, children.size() - 1));
        int pages = Math.max(1, (children.size() + CHILDREN_PER_PAGE - 1) / CHILDREN_PER_PAGE);
        childPage = Math.max(0, Math.min(childPage, pages - 1));

        int start = childPage * CHILDREN_PER_PAGE;
        for (int row = 0; row < childButtons.size(); row++) {
            Button button = childButtons.get(row);
            int index = start + row;
            // Rows past the end of the list are hidden, so the last page can show fewer than
            // three.
            button.visible = index < children.size();
            if (!button.visible) continue;
            BlockPos pos = children.get(index);
            String label = shortName(pos);
            // Coordinates are the fallback label when the child's block entity is not present in
            // the client level.
            if (minecraft != null && minecraft.level != null
                    && minecraft.level.getBlockEntity(pos) instanceof EconomicLinkBlockEntity child) {
                label = child.getDisplayName();
            }
            button.setMessage(Component.literal((index == selectedChild ? "▶ " : "  ") + trim(label, 22)));
        }

        disconnectChildButton.active = !children.isEmpty();
        previousChildButton.active = childPage > 0;
        nextChildButton.active = childPage + 1 < pages;
        unbindStockLinkButton.active = available && link.hasCreateStockLinkBinding();
        unbindStockLinkButton.setMessage(Component.literal(available && link.hasCreateStockLinkBinding() ? "Unbind Stock Link" : "No Stock Link"));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateWidgets();
    }

    private float getUiScale() {
        // Fits the panel inside the window minus a margin on each side, never below 0.5 and never
        // above 0.90. Example: a 400×250 window gives fitX (400-20)/310 ≈ 1.23 and fitY
        // (250-20)/274 ≈ 0.84, so the scale is 0.84.
        float fitX = Math.max(0.5F, (width - UI_EDGE_MARGIN * 2.0F) / Math.max(1.0F, imageWidth));
        float fitY = Math.max(0.5F, (height - UI_EDGE_MARGIN * 2.0F) / Math.max(1.0F, imageHeight));
        return Math.min(BASE_UI_SCALE, Math.min(fitX, fitY));
    }

    private double toLogicalMouseX(double mouseX) {
        float scale = getUiScale();
        // Inverts the scale about the screen centre: width 400, scale 0.8, mouse at 240 maps to
        // 200 + 40/0.8 = 250.
        return (double) width / 2.0D + (mouseX - (double) width / 2.0D) / scale;
    }

    private double toLogicalMouseY(double mouseY) {
        float scale = getUiScale();
        return (double) height / 2.0D + (mouseY - (double) height / 2.0D) / scale;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Replaces the usual render rather than calling it, drawing background, widgets and text
        // under one pose scaled about the centre and passing logical mouse coordinates so hover
        // matches the scaled widgets; the finally keeps the pose stack balanced if drawing throws.
        float scale = getUiScale();
        int logicalMouseX = (int) Math.round(toLogicalMouseX(mouseX));
        int logicalMouseY = (int) Math.round(toLogicalMouseY(mouseY));

        graphics.fill(0, 0, width, height, FULLSCREEN_DIM);

        graphics.pose().pushPose();
        graphics.pose().translate(width / 2.0F, height / 2.0F, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.pose().translate(-width / 2.0F, -height / 2.0F, 0.0F);
        try {
            renderBg(graphics, partialTicks, logicalMouseX, logicalMouseY);
            for (GuiEventListener child : children())
                if (child instanceof Renderable renderable)
                    renderable.render(graphics, logicalMouseX, logicalMouseY, partialTicks);
            renderForeground(graphics, logicalMouseX, logicalMouseY, partialTicks);
        } finally {
            graphics.pose().popPose();
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Hit-testing uses the same logical coordinates as drawing, so clicks land on the widget
        // drawn under the cursor.
        return super.mouseClicked(toLogicalMouseX(mouseX), toLogicalMouseY(mouseY), button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(toLogicalMouseX(mouseX), toLogicalMouseY(mouseY), button);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        graphics.fill(x, y, x + imageWidth, y + imageHeight, OUTER);
        graphics.fill(x + 3, y + 3, x + imageWidth - 3, y + imageHeight - 3, BORDER);
        graphics.fill(x + 5, y + 5, x + imageWidth - 5, y + imageHeight - 5, BODY);

        graphics.fill(x + 12, y + 35, x + imageWidth - 12, y + 37, BORDER);

        graphics.fill(x + 12, y + 79, x + imageWidth - 12, y + 129, PANEL);
        graphics.fill(x + 12, y + 79, x + imageWidth - 12, y + 96, HEADER);

        graphics.fill(x + 12, y + 131, x + imageWidth - 12, y + 216, PANEL);
        graphics.fill(x + 12, y + 131, x + imageWidth - 12, y + 148, HEADER);
        graphics.fill(x + 12, y + 220, x + imageWidth - 12, y + 265, PANEL);
        graphics.fill(x + 12, y + 220, x + imageWidth - 12, y + 237, HEADER);
    }

    @Override
    protected void renderForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // The headings are always drawn; without a link only an unavailable message follows and
        // the rest is skipped.
        EconomicLinkBlockEntity link = getLink();
        int x = leftPos;
        int y = topPos;

        graphics.drawString(font, "CREATE: NETWORKING", x + 16, y + 15, BRASS, false);
        graphics.drawString(font, "ECONOMIC LINK", x + 214, y + 15, TEXT, false);
        graphics.drawString(font, "NETWORK STATUS", x + 20, y + 84, BRASS, false);
        graphics.drawString(font, "CHILD CONNECTIONS", x + 20, y + 136, BRASS, false);
        graphics.drawString(font, "STOCK LINK", x + 20, y + 225, BRASS, false);

        if (link == null) {
            graphics.drawCenteredString(font, "Economic Link unavailable", x + 155, y + 103, RED);
            return;
        }

        String parent = "None";
        // Parent label precedence: parent link's display name, else its coordinates if not loaded
        // client-side, else Economic Controller when only a controller is present, else None.
        if (link.hasParentLink()) {
            BlockPos pos = link.getParentLinkPos();
            parent = shortName(pos);
            if (minecraft != null && minecraft.level != null
                    && minecraft.level.getBlockEntity(pos) instanceof EconomicLinkBlockEntity parentLink) {
                parent = parentLink.getDisplayName();
            }
        } else if (link.hasController()) parent = "Economic Controller";

        String local = link.getStorageSlotCount() > 0
                ? link.getStorageSlotCount() + " slots / " + link.getStorageItemCount() + " items"
                : "No local inventory";
        String diagnostic = link.getDiagnosticMessage();
        // hasProperty is checked first because getValue throws for a property the state lacks; the
        // colour then prefers red for error, green for active, and yellow otherwise.
        boolean error = link.getBlockState().hasProperty(EconomicLinkBlock.ERROR)
                && link.getBlockState().getValue(EconomicLinkBlock.ERROR);
        boolean active = link.getBlockState().hasProperty(EconomicLinkBlock.ACTIVE)
                && link.getBlockState().getValue(EconomicLinkBlock.ACTIVE);
        int diagnosticColor = error ? RED : active ? GREEN : YELLOW;

        graphics.drawString(font, "Parent: " + trim(parent, 25), x + 20, y + 100, TEXT, false);
        graphics.drawString(font, trim(local, 28), x + 20, y + 111,
                link.getStorageSlotCount() > 0 ? GREEN : MUTED, false);
        graphics.drawString(font, "Status: " + trim(diagnostic, 23), x + 20, y + 121,
                diagnosticColor, false);

        if (link.getChildLinkCount() == 0) {
            graphics.drawString(font, "No child links yet.", x + 20, y + 166, MUTED, false);
            graphics.drawString(font, "Connect branches with the Network Connector.", x + 20, y + 179, MUTED, false);
        } else {
            // Same page count rule as updateWidgets, shown as a 1-based page number.
            int pages = Math.max(1, (link.getChildLinkCount() + CHILDREN_PER_PAGE - 1) / CHILDREN_PER_PAGE);
            graphics.drawCenteredString(font, (childPage + 1) + " / " + pages, x + 247, y + 204, MUTED);
        }

        String createStatus;
        int createColor;
        // Online wins over a bound-but-offline link, whose status text is shown in red; with no
        // binding it reads Not bound.
        if (link.isCreateStockLinkOnline()) {
            createStatus = "Status: Online";
            createColor = GREEN;
        } else if (link.hasCreateStockLinkBinding()) {
            createStatus = "Status: " + trim(link.getCreateStockLinkStatus(), 15);
            createColor = RED;
        } else {
            createStatus = "Status: Not bound";
            createColor = MUTED;
        }
        graphics.drawString(font, createStatus, x + 20, y + 244, createColor, false);
        graphics.drawString(font, "Bind with Network Connector.", x + 20, y + 257, MUTED, false);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key code 257 while the name box has focus saves the name instead of passing the key on.
        if (nameBox != null && nameBox.isFocused() && keyCode == 257) {
            saveName();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private int getChildCount() {
        EconomicLinkBlockEntity link = getLink();
        // Reports zero when the link is missing, so paging stops at one page.
        return link == null ? 0 : link.getChildLinkCount();
    }

    private EconomicLinkBlockEntity getLink() {
        if (minecraft == null || minecraft.level == null) return null;
        BlockEntity blockEntity = minecraft.level.getBlockEntity(menu.getBlockPos());
        return blockEntity instanceof EconomicLinkBlockEntity link ? link : null;
    }

    /**
     * Sends the menu's container id and the button id to the server, where the menu's
     * clickMenuButton handles it; nothing is sent when gameMode is null.
     */
    private void sendButton(int id) {
        if (minecraft != null && minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    private static String shortName(BlockPos pos) {
        // Formats a position as "x, y, z", or Unknown for null.
        return pos == null ? "Unknown" : pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    private static String trim(String value, int maximum) {
        if (value == null) return "";
        // Keeps maximum-1 characters plus an ellipsis, so the result has exactly maximum
        // characters: "abcdef" with 4 becomes "abc…"; null becomes empty.
        return value.length() <= maximum ? value : value.substring(0, Math.max(0, maximum - 1)) + "…";
    }
}
