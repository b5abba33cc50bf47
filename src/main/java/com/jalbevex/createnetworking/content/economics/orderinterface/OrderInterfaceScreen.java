/*
 * Draws a fixed 360 by 250 order list screen that is shrunk and centered to fit the window, and
 * lets the player page through the menu's orders four rows at a time and ask the server to reprint
 * a ticket for one of them. Layout uses unscaled coordinates from leftPos and topPos; render
 * scales the pose stack around the screen center, and the mouse handlers apply the inverse mapping
 * so clicks land on the buttons as drawn. The page index is shared by the buttons, the row drawing
 * and the reprint index math, and containerTick clamps it again on every tick.
 */
package com.jalbevex.createnetworking.content.economics.orderinterface;

import com.jalbevex.createnetworking.content.economics.order.TradeOrderStatus;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class OrderInterfaceScreen extends AbstractSimiContainerScreen<OrderInterfaceMenu> {

    /**
     * Row count per page; the reprint buttons, background rows and text rows all use it with a 34
     * pixel row pitch.
     */
    private static final int ROWS_PER_PAGE = 4;

    /**
     * Colors are ARGB with full alpha; FULLSCREEN_DIM is the only half-transparent one.
     */
    private static final int TEXT = 0xFFF3F7F4;
    private static final int MUTED = 0xFF9DAC9F;
    private static final int GREEN = 0xFF70EF83;
    private static final int BLUE = 0xFF73D4FF;
    private static final int RED = 0xFFFF7070;
    private static final int YELLOW = 0xFFFFD565;
    private static final int BRASS = 0xFFFFC766;

    private static final int OUTER = 0xFF080C0A;
    private static final int BODY = 0xFF111A15;
    private static final int HEADER = 0xFF17251D;
    private static final int PANEL = 0xFF1C2B22;
    private static final int PANEL_ALT = 0xFF16231C;
    private static final int BORDER = 0xFF526D5C;
    private static final int ACCENT = 0xFF77E78C;

    /**
     * Upper bound on the UI scale, so even a large window draws the panel at 86 percent.
     */
    private static final float BASE_UI_SCALE = 0.86F;
    private static final float UI_EDGE_MARGIN = 10.0F;
    private static final int FULLSCREEN_DIM = 0x99000000;

    private final List<Button> reprintButtons = new ArrayList<>();
    private Button previousPageButton;
    private Button nextPageButton;
    private Button myOrdersButton;
    private Button customOrderButton;

    private int page;

    public OrderInterfaceScreen(OrderInterfaceMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Sets imageWidth and imageHeight, which getUiScale divides by and the background fills
        // span.
        setWindowSize(360, 250);
    }

    @Override
    protected void init() {
        super.init();
        int x = leftPos;
        int y = topPos;

        myOrdersButton = addRenderableWidget(Button.builder(Component.literal("My Orders"), ignored -> {})
                .bounds(x + 18, y + 48, 155, 22)
                .build());
        myOrdersButton.active = false;

        customOrderButton = addRenderableWidget(Button.builder(Component.literal("Custom Order - Coming Later"), ignored -> {})
                .bounds(x + 187, y + 48, 155, 22)
                .build());
        customOrderButton.active = false;

        // init can run more than once on the same screen, so old entries are dropped before four
        // new buttons are added.
        reprintButtons.clear();
        for (int row = 0; row < ROWS_PER_PAGE; row++) {
            // Copied per iteration so each lambda reprints its own row rather than the loop's
            // final value.
            int rowIndex = row;
            Button button = Button.builder(Component.literal("Reprint Ticket"), ignored -> reprint(rowIndex))
                    .bounds(x + 260, y + 86 + row * 34, 80, 20)
                    .build();
            reprintButtons.add(button);
            addRenderableWidget(button);
        }

        previousPageButton = addRenderableWidget(Button.builder(Component.literal("<"), ignored -> changePage(-1))
                .bounds(x + 18, y + 225, 30, 18)
                .build());
        nextPageButton = addRenderableWidget(Button.builder(Component.literal(">"), ignored -> changePage(1))
                .bounds(x + 312, y + 225, 30, 18)
                .build());
        // Must run after all buttons exist, since updateWidgets reads every button field.
        updateWidgets();
    }

    private void reprint(int rowIndex) {
        // Example: page 1, row 2 gives order index 6; the bound check drops clicks on rows past
        // the end of a list that shrank.
        int absoluteIndex = page * ROWS_PER_PAGE + rowIndex;
        if (absoluteIndex < 0 || absoluteIndex >= menu.getOrders().size()) {
            return;
        }
        sendButton(OrderInterfaceMenu.BUTTON_REPRINT_BASE + absoluteIndex);
    }

    private void changePage(int offset) {
        int pages = pageCount(menu.getOrders().size());
        // Clamped to the valid range; with 9 orders there are 3 pages, so next on page index 2
        // stays at 2.
        page = Math.max(0, Math.min(pages - 1, page + offset));
        updateWidgets();
    }

    private void sendButton(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            // The id reaches the server side menu as a button click on this container.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The order list can change size between ticks, so the page is pulled back inside range;
        // pageCount is at least 1, so the upper bound is never negative.
        page = Math.max(0, Math.min(page, pageCount(menu.getOrders().size()) - 1));
        updateWidgets();
    }

    private void updateWidgets() {
        List<OrderInterfaceMenu.OrderSummary> orders = menu.getOrders();
        int pages = pageCount(orders.size());
        previousPageButton.visible = pages > 1;
        nextPageButton.visible = pages > 1;
        previousPageButton.active = page > 0;
        nextPageButton.active = page + 1 < pages;

        for (int row = 0; row < reprintButtons.size(); row++) {
            int index = page * ROWS_PER_PAGE + row;
            Button button = reprintButtons.get(row);
            button.visible = index < orders.size();
            if (button.visible) {
                // A reprint button is disabled and relabeled while the player already holds that
                // order's ticket.
                boolean ticketHeld = menu.playerHasTicket(orders.get(index).id());
                button.active = !ticketHeld;
                button.setMessage(Component.literal(ticketHeld ? "Ticket Held" : "Reprint Ticket"));
            }
        }
    }

    private float getUiScale() {
        // Each fit ratio is how much of the window, minus a 10 pixel margin per side, the panel
        // can fill, never below 0.5. Example: 300 wide gives (300 - 20) / 360 ≈ 0.78, which is
        // below 0.86 and becomes the scale.
        float fitX = Math.max(0.5F, (this.width - UI_EDGE_MARGIN * 2.0F) / Math.max(1.0F, this.imageWidth));
        float fitY = Math.max(0.5F, (this.height - UI_EDGE_MARGIN * 2.0F) / Math.max(1.0F, this.imageHeight));
        return Math.min(BASE_UI_SCALE, Math.min(fitX, fitY));
    }

    // Maps a screen-space mouse coordinate into the centered, scaled UI space.
    private double toLogicalMouseX(double mouseX) {
        float scale = getUiScale();
        return this.width / 2.0D + (mouseX - this.width / 2.0D) / scale;
    }

    private double toLogicalMouseY(double mouseY) {
        float scale = getUiScale();
        return this.height / 2.0D + (mouseY - this.height / 2.0D) / scale;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        float scale = getUiScale();
        int logicalMouseX = (int) Math.round(toLogicalMouseX(mouseX));
        int logicalMouseY = (int) Math.round(toLogicalMouseY(mouseY));
        // Drawn before the pose is scaled, so it covers the whole window.
        graphics.fill(0, 0, this.width, this.height, FULLSCREEN_DIM);

        graphics.pose().pushPose();
        // Translate, scale, translate back makes the scale pivot on the screen center instead of
        // the top-left corner.
        graphics.pose().translate(this.width / 2.0F, this.height / 2.0F, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.pose().translate(-this.width / 2.0F, -this.height / 2.0F, 0.0F);
        try {
            renderBg(graphics, partialTicks, logicalMouseX, logicalMouseY);
            // Widgets are drawn here with logical mouse coordinates so hover state matches the
            // scaled drawing.
            for (GuiEventListener child : children()) {
                if (child instanceof Renderable renderable) {
                    renderable.render(graphics, logicalMouseX, logicalMouseY, partialTicks);
                }
            }
            renderForeground(graphics, logicalMouseX, logicalMouseY, partialTicks);
        } finally {
            // Popping in finally keeps the pose stack balanced even if a draw call throws.
            graphics.pose().popPose();
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Converting first makes button hit tests use the same space the buttons are laid out in.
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
        // Nested fills inset by 3 and 5 pixels give a dark rim, a 2 pixel border and the body.
        graphics.fill(x, y, x + imageWidth, y + imageHeight, OUTER);
        graphics.fill(x + 3, y + 3, x + imageWidth - 3, y + imageHeight - 3, BORDER);
        graphics.fill(x + 5, y + 5, x + imageWidth - 5, y + imageHeight - 5, BODY);
        graphics.fill(x + 5, y + 5, x + imageWidth - 5, y + 42, HEADER);
        // Frame and dark well behind the order rows, from y + 78 to y + 218.
        graphics.fill(x + 16, y + 78, x + imageWidth - 16, y + 218, BORDER);
        graphics.fill(x + 18, y + 80, x + imageWidth - 18, y + 216, 0xFF0D1410);

        for (int row = 0; row < ROWS_PER_PAGE; row++) {
            int rowY = y + 83 + row * 34;
            // Each row is 30 pixels tall with a 4 pixel gap, alternating shade by parity and
            // carrying a 3 pixel accent stripe on the left.
            graphics.fill(x + 21, rowY, x + imageWidth - 21, rowY + 30, row % 2 == 0 ? PANEL : PANEL_ALT);
            graphics.fill(x + 21, rowY, x + 24, rowY + 30, ACCENT);
        }
    }

    @Override
    protected void renderForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        int x = leftPos;
        int y = topPos;
        OrderInterfaceBlockEntity orderInterface = menu.getOrderInterface();
        graphics.drawString(font, Component.literal("CREATE: NETWORKING").withStyle(ChatFormatting.AQUA), x + 18, y + 13, BLUE, false);
        graphics.drawString(font, "ORDER INTERFACE", x + 245, y + 13, TEXT, false);

        // A station number of 0 or below counts as unconnected; 7 is padded to "STATION 07".
        String station = orderInterface != null && orderInterface.getStationNumber() > 0
                ? String.format(Locale.ROOT, "STATION %02d  ·  %s", orderInterface.getStationNumber(), orderInterface.getStationName())
                : "Not connected to a Pickup Station";
        // Red only when there is no block entity at all; an unnumbered station is shown muted.
        graphics.drawString(font, trim(station, 52), x + 18, y + 29, orderInterface == null ? RED : MUTED, false);

        List<OrderInterfaceMenu.OrderSummary> orders = menu.getOrders();
        if (orders.isEmpty()) {
            graphics.drawCenteredString(font, "NO ACTIVE ORDERS", x + 180, y + 126, MUTED);
            graphics.drawCenteredString(font, "Place an order at a connected Trade Terminal.", x + 180, y + 143, TEXT);
        } else {
            for (int row = 0; row < ROWS_PER_PAGE; row++) {
                int index = page * ROWS_PER_PAGE + row;
                if (index >= orders.size()) {
                    break;
                }
                OrderInterfaceMenu.OrderSummary order = orders.get(index);
                int rowY = y + 88 + row * 34;
                // Only the first eight characters of the id's text form are shown, upper-cased.
                String shortId = order.id().toString().substring(0, 8).toUpperCase(Locale.ROOT);
                graphics.drawString(font, "ORDER #" + shortId, x + 30, rowY, TEXT, false);
                graphics.drawString(font, order.status().displayName(), x + 153, rowY, statusColor(order.status()), false);
                graphics.drawString(font, order.itemCount() + " items  ·  " + formatCentums(order.totalCentums()), x + 30, rowY + 12, BRASS, false);
                graphics.drawString(font, "Ready " + order.readyPackages() + "  Arrived " + order.arrivedPackages()
                        + "  Collected " + order.claimedPackages(), x + 145, rowY + 12, MUTED, false);
            }
        }

        graphics.drawCenteredString(font, "Page " + (page + 1) + " / " + pageCount(orders.size()), x + imageWidth / 2, y + 230, MUTED);
    }

    private static int pageCount(int orderCount) {
        // Ceiling division with a floor of one: 0 orders gives 1 page, 4 gives 1, 5 gives 2.
        return Math.max(1, (orderCount + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
    }

    private static int statusColor(TradeOrderStatus status) {
        // The switch has no default, so a new status constant must get a color here for this to
        // compile.
        return switch (status) {
            case READY -> GREEN;
            case PARTIAL, IN_TRANSIT, PROCESSING -> YELLOW;
            case FAILED -> RED;
            case COMPLETED -> BLUE;
        };
    }

    private static String formatCentums(long centums) {
        // Negative totals show as zero; 1234 becomes "123.40 NC", since the last digit is scaled
        // by ten into the two-digit field.
        long safe = Math.max(0L, centums);
        return String.format(Locale.ROOT, "%d.%02d NC", safe / 10L, safe % 10L * 10L);
    }

    private static String trim(String value, int maxLength) {
        // Null becomes an empty string; a longer value is cut to maxLength - 1 characters plus an
        // ellipsis, so 60 characters with a limit of 52 gives 51 plus the ellipsis.
        if (value == null || value.length() <= maxLength) {
            return value == null ? "" : value;
        }
        return value.substring(0, Math.max(0, maxLength - 1)) + "…";
    }
}
