/*
 * Client-side screen for a trade terminal block. It draws a themed 320x180 window with five pages
 * (shop, cart, setup, lists and order confirmation) and turns left clicks into local cart edits
 * plus menu button ids sent to the server. On every frame and every click it fetches the terminal
 * block entity again from the menu's position, so theme, products, stock, stations and status come
 * from that block entity, while the cart, balance, selected station and held list come from the
 * menu. Render methods and click handlers repeat the same hard-coded pixel boxes relative to
 * leftPos and topPos, so moving a box in one means moving it in the other. Paging offsets live in
 * int fields and are clamped against the current list sizes before use.
 */
package com.jalbevex.createnetworking.content.economics.trade;

import com.jalbevex.createnetworking.content.economics.market.MarketCategory;
import com.jalbevex.createnetworking.content.economics.market.MarketProduct;
import com.jalbevex.createnetworking.content.economics.order.PickupStationBinding;
import com.jalbevex.createnetworking.registry.ModBlocks;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Holds only view state: the page, paging offsets, category selection and the stock filter.
 * Market, stock and cart data are read from the terminal block entity and the menu each time they
 * are needed, so nothing here has to be kept in step with the server except the local cart edits
 * made just before a button id is sent.
 */
public class TradeTerminalScreen extends AbstractSimiContainerScreen<TradeTerminalMenu> {
    /**
     * Page ids are plain ints compared in renderForeground's switch and in mouseClicked. A new
     * page needs a case in both places, plus a decision in renderSidebar about which sidebar it
     * gets.
     */
    private static final int PAGE_SHOP = 0;
    private static final int PAGE_CART = 1;
    private static final int PAGE_SETUP = 2;
    private static final int PAGE_LISTS = 3;
    private static final int PAGE_CONFIRM = 4;

    // ui_v2 atlas geometry: 1024x576 base, 448x256 content cells, 128x128 symbols.
    private static final int GUI_W = 320;
    /**
     * The window is the base texture shrunk by an exact factor: 1024/320 and 576/180 are both 3.2,
     * so renderBg keeps the aspect ratio without distortion.
     */
    private static final int GUI_H = 180;

    /**
     * Passed to renderBg both as the sampled region and as the full texture size, so the whole
     * image is sampled once and scaled to imageWidth x imageHeight.
     */
    private static final int BASE_TEX_W = 1024;
    private static final int BASE_TEX_H = 576;

    /**
     * Product card texture size. renderProducts scales each card down to 74x43.
     */
    private static final int CARD_TEX_W = 448;
    private static final int CARD_TEX_H = 256;

    /**
     * Arrow and plus/minus textures share this width but differ in height. Each blit of them must
     * pair BUTTON_TEX_W with the matching ARROW_TEX_H or PM_TEX_H, or the image is cropped or
     * stretched.
     */
    private static final int BUTTON_TEX_W = 128;
    private static final int ARROW_TEX_H = 92;
    private static final int PM_TEX_H = 81;

    /**
     * Square size of every single-symbol ui_v2 texture (search, filter, credit, pickup and so on),
     * whatever size it is drawn at.
     */
    private static final int ICON_TEX = 128;

    /**
     * Both logos share this width; the theme logo and the terminal logo differ only in the heights
     * below.
     */
    private static final int LOGO_TEX_W = 512;
    private static final int THEME_LOGO_TEX_H = 46;
    private static final int TERMINAL_LOGO_TEX_H = 59;

    private static final int LEGACY_TEXTURE_SIZE = 840;

    /**
     * Paging unit for the product grid. The click handler derives the same col/row layout from the
     * slot index, so changing this changes how many slots both loops walk.
     */
    private static final int PRODUCTS_PER_PAGE = 6; // 3x2, item-container card layout
    /**
     * Category buttons per sidebar page. renderSidebar and handleShopClick both step through
     * visibleCategories in blocks of this size.
     */
    private static final int CATEGORY_ROWS = 4;
    /**
     * Cart table rows per page. Rows sit 16 pixels apart starting at topPos+66, so the fourth row
     * ends at topPos+129, just above the footer panels at topPos+130.
     */
    private static final int CART_ROWS = 4;

    /**
     * Colours are ARGB ints as taken by GuiGraphics.fill and drawString. Alpha sits in the top
     * byte, which is the byte glowColor and accentWithAlpha replace.
     */
    private static final int TEXT = 0xFFF7FBFF;
    private static final int MUTED = 0xFFA8BFCC;
    private static final int PANEL = 0xF2041724;
    private static final int PANEL_SOFT = 0xD90A2739;
    private static final int GREEN = 0xFF75F08A;
    private static final int RED = 0xFFFF6464;
    private static final int GOLD = 0xFFFFD45A;

    /**
     * One base texture per theme, picked by baseTexture. The same three-way theme split is
     * repeated for cards, logos, arrows, plus/minus buttons and help icons.
     */
    private static final ResourceLocation BASE_BLUE = ui("base_blue.png");
    private static final ResourceLocation BASE_GREEN = ui("base_green.png");
    private static final ResourceLocation BASE_RED = ui("base_red.png");

    private static final ResourceLocation ITEM_BLUE = ui("item_container_blue.png");
    private static final ResourceLocation ITEM_GREEN = ui("item_container_green.png");
    private static final ResourceLocation ITEM_RED = ui("item_container_red.png");

    private static final ResourceLocation LOGO_BLUE = ui("logo_blue.png");
    private static final ResourceLocation LOGO_GREEN = ui("logo_green.png");
    private static final ResourceLocation LOGO_RED = ui("logo_red.png");

    private static final ResourceLocation TERMINAL_LOGO = ui("trade_terminal_logo.png");

    private static final ResourceLocation SEARCH = ui("magnifying_glass_symbol.png");
    private static final ResourceLocation FILTER = ui("filter_symbol.png");
    private static final ResourceLocation SETTINGS = ui("settings_symbol.png");
    private static final ResourceLocation NC_CREDIT = ui("cn_credit.png");
    private static final ResourceLocation BANK = ui("bank_symbol.png");
    private static final ResourceLocation PICKUP = ui("pickup_symbol.png");
    private static final ResourceLocation TRADING = ui("trading_symbol.png");
    private static final ResourceLocation EDIT = ui("edit_symbol.png");
    private static final ResourceLocation HOURGLASS = ui("sand_clock.png");
    private static final ResourceLocation WARNING = ui("warning.png");
    private static final ResourceLocation TRASH = ui("trash_symbol.png");

    private static final ResourceLocation BLUE_LEFT = ui("blue_left.png");
    private static final ResourceLocation BLUE_RIGHT = ui("blue_right.png");
    private static final ResourceLocation BLUE_PLUS = ui("blue_plus.png");
    private static final ResourceLocation BLUE_MINUS = ui("blue_minus.png");

    private static final ResourceLocation GREEN_LEFT = ui("green_left.png");
    private static final ResourceLocation GREEN_RIGHT = ui("green_right.png");
    private static final ResourceLocation GREEN_PLUS = ui("green_plus.png");
    private static final ResourceLocation GREEN_MINUS = ui("green_minus.png");

    private static final ResourceLocation RED_LEFT = ui("red_left.png");
    private static final ResourceLocation RED_RIGHT = ui("red_right.png");
    private static final ResourceLocation RED_PLUS = ui("red_plus.png");
    private static final ResourceLocation RED_MINUS = ui("red_minus.png");

    private static final ResourceLocation OFF_LEFT = ui("off_left.png");
    private static final ResourceLocation OFF_RIGHT = ui("off_right.png");

    private static final ResourceLocation QUESTION_BLUE = ui("question_mark_symbol_blue.png");
    private static final ResourceLocation QUESTION_GREEN = ui("question_mark_symbol_green.png");
    private static final ResourceLocation QUESTION_RED = ui("question_mark_symbol_red.png");

    // Legacy category/selection assets are square 840x840 textures.
    private static final ResourceLocation CATEGORY_BLUE = legacy("trade_terminal_category_blue.png");
    private static final ResourceLocation CATEGORY_GREEN = legacy("trade_terminal_category_green.png");
    private static final ResourceLocation CATEGORY_RED = legacy("trade_terminal_category_red.png");
    private static final ResourceLocation SELECTED_BLUE = legacy("trade_terminal_selected_blue.png");
    private static final ResourceLocation SELECTED_GREEN = legacy("trade_terminal_selected_green.png");
    private static final ResourceLocation SELECTED_RED = legacy("trade_terminal_selected_red.png");

    /**
     * Both come from the legacy folder but are blitted with their own sizes (1024 for the cart
     * icon, 2048 for the out-of-stock badge), not LEGACY_TEXTURE_SIZE.
     */
    private static final ResourceLocation CART_ICON = legacy("cart_symbol.png");
    private static final ResourceLocation OUT_OF_STOCK = legacy("out_of_stock.png");

    /**
     * Reassigned in init, and forced to PAGE_SETUP by updateWidgets whenever the terminal is
     * missing or unconfigured.
     */
    private int activePage = PAGE_SHOP;
    /**
     * Index into the terminal's full category list, not into visibleCategories; -1 means no
     * category filter. Cleared whenever the category page changes.
     */
    private int selectedCategory = -1;
    /**
     * Zero-based page offsets that can point past the end when lists shrink. renderSidebar,
     * filteredProducts, renderCart, handleCartClick and renderLists clamp them before use.
     */
    private int categoryPage;
    private int productPage;
    private int cartPage;
    private int listPage;
    /**
     * When set, filteredProducts drops every product whose terminal stock count is zero or less.
     */
    private boolean onlyInStock;

    /**
     * Created in init and null before that, which is why updateWidgets and filteredProducts check
     * it.
     */
    private EditBox searchBox;
    /**
     * Reset at the start of each foreground pass and set by renderProducts to the stack under the
     * cursor.
     */
    private ItemStack hoveredProduct = ItemStack.EMPTY;

    /**
     * Fixes the window at 320x180, the size every hard-coded offset in this class assumes.
     */
    public TradeTerminalScreen(TradeTerminalMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.setWindowSize(GUI_W, GUI_H);
    }

    @Override
    protected void init() {
        // super.init computes leftPos and topPos, and the search box position below depends on
        // them.
        super.init();
        TradeTerminalBlockEntity terminal = getTerminal();
        // Each run of init picks the starting page again: setup for a missing or unconfigured
        // terminal, otherwise the shop.
        activePage = terminal == null || !terminal.isConfigured() ? PAGE_SETUP : PAGE_SHOP;
        // Placed right of the magnifier icon that renderShop draws at leftPos+69. With the border
        // turned off, the box draws no frame or background of its own.
        searchBox = new EditBox(font, leftPos + 83, topPos + 33, 159, 12, Component.literal("Search products"));
        searchBox.setBordered(false);
        searchBox.setMaxLength(40);
        searchBox.setTextColor(TEXT);
        searchBox.setTextColorUneditable(MUTED);
        searchBox.setHint(Component.literal("Search products...").withStyle(ChatFormatting.GRAY));
        // Any edit to the query jumps back to the first product page, since the old page may not
        // exist in the new result set.
        searchBox.setResponder(value -> productPage = 0);
        addRenderableWidget(searchBox);
        // Applies the page rule once right away, so the search box is hidden if the screen opened
        // on setup.
        updateWidgets();
    }

    /**
     * Builds a path under the mod's ui_v2 texture folder; legacy below does the same for the older
     * shop folder.
     */
    private static ResourceLocation ui(String file) {
        return ResourceLocation.fromNamespaceAndPath(
                "createnetworking",
                "textures/gui/trade_terminal/ui_v2/" + file
        );
    }

    private static ResourceLocation legacy(String file) {
        return ResourceLocation.fromNamespaceAndPath(
                "createnetworking",
                "textures/gui/trade_terminal/shop/" + file
        );
    }

    /**
     * Page changes go through here so updateWidgets can override them (an unconfigured terminal
     * stays on setup) and toggle the search box.
     */
    private void setPage(int page) {
        activePage = page;
        updateWidgets();
    }

    /**
     * Runs on each page change and each container tick. It enforces the setup-only rule as the
     * terminal's configured flag changes, and keeps the search box visible and editable only on
     * the shop page.
     */
    private void updateWidgets() {
        TradeTerminalBlockEntity terminal = getTerminal();

        boolean configured = terminal != null && terminal.isConfigured();

        // A reset or vanished terminal moves the player to setup on the next tick, whatever page
        // was open.
        if (!configured && activePage != PAGE_SETUP) {
            activePage = PAGE_SETUP;
        }

        if (searchBox != null) {
            searchBox.visible = activePage == PAGE_SHOP;
            searchBox.setEditable(activePage == PAGE_SHOP);
        }
    }

    /**
     * Polling every tick lets the screen react to terminal state that changes while it stays open.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        updateWidgets();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        TradeTerminalBlockEntity terminal = getTerminal();

        // Falls back to blue when the block entity is gone, so the background still draws while
        // renderForeground shows the unavailable message.
        TradeTerminalTheme theme = terminal == null ? TradeTerminalTheme.BLUE : terminal.getTheme();

        // Samples the full 1024x576 image and squeezes it into the 320x180 window.
        graphics.blit(
                baseTexture(theme),
                leftPos,
                topPos,
                imageWidth,
                imageHeight,
                0.0F,
                0.0F,
                BASE_TEX_W,
                BASE_TEX_H,
                BASE_TEX_W,
                BASE_TEX_H
        );
    }

    @Override
    protected void renderForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Cleared first, so a product counts as hovered only in frames where renderProducts finds
        // the cursor over its card.
        hoveredProduct = ItemStack.EMPTY;
        TradeTerminalBlockEntity terminal = getTerminal();

        // Without the block entity no page can render, so only an error line is drawn.
        // mouseClicked also checks for null and hands clicks to the base screen.
        if (terminal == null) {
            drawCenteredScaled(graphics, "Trade Terminal unavailable", leftPos + GUI_W / 2, topPos + 90, 1.0F, RED, false);
            return;
        }

        // Header, sidebar and balance are drawn first, so the page content, overlays and tooltips
        // drawn afterwards end up on top.
        renderHeader(graphics, terminal, mouseX, mouseY);
        renderSidebar(graphics, terminal, mouseX, mouseY);
        renderBalance(graphics, terminal);

        switch (activePage) {
            case PAGE_SHOP -> renderShop(graphics, terminal, mouseX, mouseY);
            case PAGE_CART -> renderCart(graphics, terminal, mouseX, mouseY);
            case PAGE_SETUP -> renderSetup(graphics, terminal, mouseX, mouseY);
            case PAGE_LISTS -> renderLists(graphics, terminal, mouseX, mouseY);
            case PAGE_CONFIRM -> renderConfirm(graphics, terminal, mouseX, mouseY);
            default -> {
            }
        }
    }

    private void renderHeader(GuiGraphics graphics, TradeTerminalBlockEntity terminal, int mouseX, int mouseY) {
        // This switch expression has no default, so a new theme constant must be added here and in
        // every other theme switch below, or compilation fails.
        ResourceLocation leftLogo = switch (terminal.getTheme()) {
            case BLUE -> LOGO_BLUE;
            case GREEN -> LOGO_GREEN;
            case RED -> LOGO_RED;
        };

        // Left logo: top-left decorative word mark.
        graphics.blit(leftLogo, leftPos + 9, topPos + 6, 118, 11, 0.0F, 0.0F, LOGO_TEX_W, THEME_LOGO_TEX_H, LOGO_TEX_W, THEME_LOGO_TEX_H);

        // Right logo: terminal word mark.
        graphics.blit(TERMINAL_LOGO, leftPos + GUI_W - 78, topPos + 8, 61, 7, 0.0F, 0.0F, LOGO_TEX_W, TERMINAL_LOGO_TEX_H, LOGO_TEX_W, TERMINAL_LOGO_TEX_H);

        // Help icon with a tooltip on hover.
        graphics.blit(questionTexture(terminal.getTheme()), leftPos + GUI_W - 14, topPos + 5, 9, 9, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);

        // The hit box is 13x13, starting 2 pixels up and left of the 9x9 icon, so the tooltip also
        // opens near the icon's edges.
        if (isInside(mouseX, mouseY, leftPos + GUI_W - 16, topPos + 3, 13, 13)) {
            graphics.renderComponentTooltip(font, List.of(
                    Component.literal("Trade Terminal").withStyle(ChatFormatting.AQUA),
                    Component.literal("Browse market listings, build a cart and route orders to a Pickup Station."),
                    Component.literal("Setup is only available to the terminal owner.").withStyle(ChatFormatting.GRAY)
            ), mouseX, mouseY);
        }
    }

    /**
     * Cart, lists and confirm get the three-button tools sidebar. Shop and setup show the category
     * column, and setup uses a smaller compact layout.
     */
    private void renderSidebar(GuiGraphics graphics, TradeTerminalBlockEntity terminal, int mouseX, int mouseY) {
        if (activePage == PAGE_CART || activePage == PAGE_LISTS || activePage == PAGE_CONFIRM) {
            renderCartToolsSidebar(graphics, terminal, mouseX, mouseY);
            return;
        }

        List<MarketCategory> categories = visibleCategories();
        // Ceiling division with a floor of one page: 9 categories give (9+3)/4 = 3 pages, and an
        // empty list still gives 1, so the clamp below never yields a negative page.
        int pages = Math.max(1, (categories.size() + CATEGORY_ROWS - 1) / CATEGORY_ROWS);
        // Clamps the stored page in place, so a shrinking category list cannot leave categoryPage
        // past the last page.
        categoryPage = Math.max(0, Math.min(categoryPage, pages - 1));
        int start = categoryPage * CATEGORY_ROWS;

        // Setup uses 18 px buttons 25 px apart so the terminal badge fits below them. The shop
        // uses 22 px buttons 31 px apart, which is the geometry handleShopClick tests against.
        boolean compactShell = activePage == PAGE_SETUP;
        int buttonStep = compactShell ? 25 : 31;
        int buttonSize = compactShell ? 18 : 22;
        int firstButtonY = compactShell ? 28 : 29;

        for (int row = 0; row < CATEGORY_ROWS; row++) {
            int actualIndex = start + row;
            if (actualIndex >= categories.size()) {
                break;
            }

            MarketCategory category = categories.get(actualIndex);
            // The selection is stored as an index into the full category list, so the visible
            // entry is mapped back by id before comparing.
            int realCategoryIndex = findCategoryIndex(category.id());

            int x = leftPos + (compactShell ? 19 : 17);
            int y = topPos + firstButtonY + row * buttonStep;

            // Highlight appears only on the shop page. On setup the categories are drawn but are
            // neither selectable nor hoverable.
            boolean selected = realCategoryIndex == selectedCategory && activePage == PAGE_SHOP;

            double centerX = x + buttonSize / 2.0;
            double centerY = y + buttonSize / 2.0;
            // The hit circle is 3 px larger than the button: for a 22 px button the radius is 11+3
            // = 14, the same radius handleShopClick uses around x+11, y+11.
            double hitRadius = buttonSize / 2.0 + 3.0;
            boolean hovered = activePage == PAGE_SHOP && insideCircle(mouseX, mouseY, centerX, centerY, hitRadius);

            if (hovered || selected) {
                // A selected button glows at a steady alpha of 88; a merely hovered one pulses
                // between 48 and 64 through hoverPulseAlpha.
                int pulseAlpha = selected ? 88 : hoverPulseAlpha(48);
                drawCircularGlow(graphics, (int) Math.round(centerX), (int) Math.round(centerY), buttonSize / 2 + 1, accent(terminal.getTheme()), pulseAlpha);
            }

            ResourceLocation texture = selected ? selectedTexture(terminal.getTheme()) : categoryTexture(terminal.getTheme());
            graphics.blit(texture, x, y, buttonSize, buttonSize, 0.0F, 0.0F, LEGACY_TEXTURE_SIZE, LEGACY_TEXTURE_SIZE, LEGACY_TEXTURE_SIZE, LEGACY_TEXTURE_SIZE);

            if (!category.icon().isEmpty()) {
                // The icon's inset and scale shrink with the compact layout so the item stays
                // inside the smaller button.
                renderItemScaled(graphics, category.icon(), x + (compactShell ? 4 : 5), y + (compactShell ? 4 : 5), compactShell ? 0.68F : 0.78F);
            }

            drawCenteredScaled(
                    graphics,
                    trim(category.name(), compactShell ? 8 : 9),
                    x + buttonSize / 2.0F,
                    y + buttonSize,
                    compactShell ? 0.52F : 0.6F,
                    TEXT,
                    false
            );
        }

        // Category arrows appear only on the shop page and only when there is more than one page.
        // handleShopClick tests slightly larger boxes at leftPos+8 and leftPos+38 around these 9x6
        // arrows.
        if (activePage == PAGE_SHOP && pages > 1) {
            boolean canLeft = categoryPage > 0;
            boolean canRight = categoryPage + 1 < pages;

            // The off texture marks an arrow that cannot move further, matching the bounds checks
            // in handleShopClick.
            graphics.blit(canLeft ? leftTexture(terminal.getTheme()) : OFF_LEFT,
                    leftPos + 9, topPos + 151,
                    9, 6,
                    0.0F, 0.0F,
                    BUTTON_TEX_W, ARROW_TEX_H,
                    BUTTON_TEX_W, ARROW_TEX_H
            );

            graphics.blit(canRight ? rightTexture(terminal.getTheme()) : OFF_RIGHT,
                    leftPos + 40, topPos + 151,
                    9, 6,
                    0.0F, 0.0F,
                    BUTTON_TEX_W, ARROW_TEX_H,
                    BUTTON_TEX_W, ARROW_TEX_H
            );

            drawCenteredScaled(graphics, (categoryPage + 1) + "/" + pages, leftPos + 29, topPos + 151, 0.5F, MUTED, false);
        }

        // Setup adds a fixed terminal badge under the categories; no click handler reacts to it.
        if (compactShell) {
            ItemStack terminalStack = new ItemStack(ModBlocks.TRADE_TERMINAL.get());
            drawCircularGlow(graphics, leftPos + 29, topPos + 139, 10, accent(terminal.getTheme()), 74);

            graphics.blit(
                    selectedTexture(terminal.getTheme()),
                    leftPos + 18, topPos + 128,
                    22, 22,
                    0.0F, 0.0F,
                    LEGACY_TEXTURE_SIZE, LEGACY_TEXTURE_SIZE,
                    LEGACY_TEXTURE_SIZE, LEGACY_TEXTURE_SIZE
            );

            renderItemScaled(graphics, terminalStack, leftPos + 22, topPos + 129, 0.72F);
            drawCenteredScaled(graphics, "Terminal", leftPos + 29, topPos + 147, 0.5F, TEXT, false);
        }
    }

    /**
     * Draws three round buttons (Cart, Lists, Market) whose centres and 14 px radius match
     * handleCartToolsClick exactly.
     */
    private void renderCartToolsSidebar(GuiGraphics graphics, TradeTerminalBlockEntity terminal, int mouseX, int mouseY) {
        int centerX = leftPos + 29;

        int[] centerYs = {
                topPos + 43,
                topPos + 88,
                topPos + 133
        };

        String[] labels = {
                "Cart",
                "Lists",
                "Market"
        };

        // Confirm counts as part of the cart flow, so Cart stays highlighted there. Market is
        // never highlighted because this sidebar is never drawn on the shop page.
        boolean[] selected = {
                activePage == PAGE_CART || activePage == PAGE_CONFIRM,
                activePage == PAGE_LISTS,
                false
        };

        for (int index = 0; index < centerYs.length; index++) {
            int centerY = centerYs[index];
            boolean hovered = insideCircle(mouseX, mouseY, centerX, centerY, 14.0);
            if (hovered || selected[index]) {
                drawCircularGlow(graphics, centerX, centerY, 12, accent(terminal.getTheme()), selected[index] ? 88 : hoverPulseAlpha(48));
            }

            ResourceLocation texture = selected[index] ? selectedTexture(terminal.getTheme()) : categoryTexture(terminal.getTheme());
            graphics.blit(texture, centerX - 11, centerY - 11, 22, 22, 0.0F, 0.0F, LEGACY_TEXTURE_SIZE, LEGACY_TEXTURE_SIZE, LEGACY_TEXTURE_SIZE, LEGACY_TEXTURE_SIZE);

            if (index == 0) {
                // The cart icon is a 1024-pixel legacy texture and the Market icon a ui_v2 symbol,
                // hence the different texture sizes in the two blits.
                graphics.blit(CART_ICON, centerX - 6, centerY - 6, 12, 12, 0.0F, 0.0F, 1024, 1024, 1024, 1024);
            } else if (index == 1) {
                renderItemScaled(graphics, new ItemStack(Items.WRITTEN_BOOK), centerX - 7, centerY - 7, 0.88F);
            } else {
                graphics.blit(TRADING, centerX - 7, centerY - 7, 14, 14, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);
            }

            drawCenteredScaled(graphics, labels[index], centerX, centerY + 13, 0.56F, TEXT, false);
        }
    }

    /**
     * Drawn on every page once the terminal exists. The balance comes from the menu, not the block
     * entity.
     */
    private void renderBalance(GuiGraphics graphics, TradeTerminalBlockEntity terminal) {
        graphics.blit(NC_CREDIT, leftPos + 10, topPos + GUI_H - 15, 9, 9, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);

        String balance = "Balance: " + formatPrice(menu.getAccountBalanceCentums());
        // "Balance: " uses 9 of the 18 characters, so a formatted amount longer than 9 characters
        // is cut with an ellipsis.
        drawScaled(graphics, trim(balance, 18), leftPos + 21, topPos + GUI_H - 14, 0.60F, MUTED, false);
    }

    /**
     * Draws the toolbar, product grid, pager and cart pill, then the status overlay and the filter
     * tooltip last so they sit above everything else.
     */
    private void renderShop(GuiGraphics graphics, TradeTerminalBlockEntity terminal, int mouseX, int mouseY) {
        graphics.blit(SEARCH, leftPos + 69, topPos + 33, 8, 8, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);

        // The same box handleShopClick uses to toggle onlyInStock.
        boolean filterHovered = isInside(mouseX, mouseY, leftPos + 250, topPos + 27, 19, 17);
        if (filterHovered || onlyInStock) {
            drawGlow(graphics, leftPos + 251, topPos + 28, 17, 15, accent(terminal.getTheme()), onlyInStock ? 88 : 52);
        }
        graphics.blit(FILTER, leftPos + 255, topPos + 31, 9, 9, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);

        boolean setupHovered = isInside(mouseX, mouseY, leftPos + 271, topPos + 27, 36, 17);
        // The hover glow shows only to players who may configure. Others see an "Info" label, but
        // handleShopClick reacts to this box only when canConfigure is true.
        if (setupHovered && canConfigure(terminal)) {
            drawGlow(graphics, leftPos + 272, topPos + 28, 34, 15, accent(terminal.getTheme()), 60);
        }
        graphics.blit(SETTINGS, leftPos + 275, topPos + 31, 8, 8, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);
        drawScaled(graphics, canConfigure(terminal) ? "Setup" : "Info", leftPos + 285, topPos + 32, 0.66F, TEXT, false);

        renderProducts(graphics, terminal, mouseX, mouseY);
        renderProductPager(graphics, terminal, mouseX, mouseY);
        renderCartPill(graphics, terminal, mouseX, mouseY);

        // Any status other than online covers the product area with a fill drawn after the grid,
        // under the status icon and text.
        if (terminal.getStatus() != TradeTerminalStatus.MARKET_ONLINE) {
            graphics.fill(leftPos + 63, topPos + 47, leftPos + 307, topPos + 141, 0xCC021018);

            // Only NO_CONTROLLER gets the warning icon and red text; every other non-online status
            // shows the hourglass in gold.
            ResourceLocation icon = terminal.getStatus() == TradeTerminalStatus.NO_CONTROLLER ? WARNING : HOURGLASS;

            graphics.blit(icon, leftPos + 174, topPos + 74, 20, 20, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);

            drawCenteredScaled(graphics, terminal.getStatus().displayName(), leftPos + 184, topPos + 99, 0.9F,
                    terminal.getStatus() == TradeTerminalStatus.NO_CONTROLLER ? RED : GOLD, false);
        }

        if (filterHovered) {
            graphics.renderComponentTooltip(font, List.of(
                    Component.literal("In-stock filter").withStyle(ChatFormatting.AQUA),
                    Component.literal(onlyInStock ? "ON: only products with current stock" : "OFF: showing all market listings").withStyle(ChatFormatting.GRAY)
            ), mouseX, mouseY);
        }
    }

    /**
     * Lays out up to six cards for the current page. The same slot-to-position maths appears in
     * handleShopClick, so the two must change together.
     */
    private void renderProducts(GuiGraphics graphics, TradeTerminalBlockEntity terminal, int mouseX, int mouseY) {
        // Also clamps productPage as a side effect, so start never points past the last page.
        List<ProductView> products = filteredProducts();
        int start = productPage * PRODUCTS_PER_PAGE;

        for (int visible = 0; visible < PRODUCTS_PER_PAGE; visible++) {
            int index = start + visible;
            if (index >= products.size()) {
                break;
            }

            ProductView view = products.get(index);
            MarketProduct product = view.product();

            // Slot to grid position: slot 4 gives col 1 and row 1, so the card sits at
            // leftPos+150, topPos+96. Cards are 74x43 with a 4 px gap each way.
            int col = visible % 3;
            int row = visible / 3;
            int x = leftPos + 72 + col * 78;
            int y = topPos + 49 + row * 47;
            int w = 74;
            int h = 43;

            // Stock is looked up by the product's stack; the quantity is looked up by product id
            // in the menu's cart.
            long current = terminal.getStockCount(product.stack());
            int quantity = menu.getQuantity(product.id());
            boolean hovered = isInside(mouseX, mouseY, x, y, w, h);

            if (hovered) {
                drawGlow(graphics, x, y, w, h, accent(terminal.getTheme()), 64);
            }

            graphics.blit(
                    itemTexture(terminal.getTheme()),
                    x, y,
                    w, h,
                    0.0F, 0.0F,
                    CARD_TEX_W, CARD_TEX_H,
                    CARD_TEX_W, CARD_TEX_H
            );

            renderItemScaled(graphics, product.stack(), x + 7, y + 8, 1.05F);

            String name = product.stack().getHoverName().getString();

            // Product names wrap to at most two lines above the price.
            float nameScale = 0.54F;
            List<String> nameLines = wrapTextToWidth(name, 40, nameScale, 2);
            float nameTextY = y + (nameLines.size() > 1 ? 6 : 9);
            for (int lineIndex = 0; lineIndex < nameLines.size(); lineIndex++) {
                drawScaled(graphics, nameLines.get(lineIndex), x + 30, nameTextY + lineIndex * 7, nameScale, TEXT, false);
            }

            graphics.blit(NC_CREDIT, x + 30, y + 21, 6, 6, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);
            drawScaled(graphics, formatCompactPrice(product.buyPriceCentums()), x + 38, y + 21, 0.56F, TEXT, false);

            boolean canDecrease = quantity > 0;
            // Plus is offered only while the product is enabled and the cart holds fewer than both
            // the stock and maxPerOrder; with stock 5 and 5 already in the cart it is disabled.
            // handleShopClick applies the same test before adding.
            boolean canIncrease = product.enabled() && current > quantity && quantity < product.maxPerOrder();

            int quantityMinusX = x + 8;
            int quantityPlusX = x + 52;
            int quantityButtonY = y + 31;

            boolean minusHovered = isInside(mouseX, mouseY, quantityMinusX, quantityButtonY, 14, 9);
            boolean plusHovered = isInside(mouseX, mouseY, quantityPlusX, quantityButtonY, 14, 9);

            if (minusHovered && canDecrease) {
                drawGlow(graphics, quantityMinusX, quantityButtonY, 14, 9, accent(terminal.getTheme()), 68);
            }
            if (plusHovered && canIncrease) {
                drawGlow(graphics, quantityPlusX, quantityButtonY, 14, 9, accent(terminal.getTheme()), 68);
            }

            if (canDecrease) {
                graphics.blit(minusTexture(terminal.getTheme()), quantityMinusX, quantityButtonY, 14, 9, 0.0F, 0.0F, BUTTON_TEX_W, PM_TEX_H, BUTTON_TEX_W, PM_TEX_H);
            } else {
                // Disabled buttons are drawn as flat boxes with a muted symbol instead of the
                // themed texture.
                drawDisabledControl(graphics, quantityMinusX, quantityButtonY, 14, 9, "-");
            }

            if (canIncrease) {
                graphics.blit(plusTexture(terminal.getTheme()), quantityPlusX, quantityButtonY, 14, 9, 0.0F, 0.0F, BUTTON_TEX_W, PM_TEX_H, BUTTON_TEX_W, PM_TEX_H);
            } else {
                drawDisabledControl(graphics, quantityPlusX, quantityButtonY, 14, 9, "+");
            }

            // Keeps the number inside the 30-pixel gap between the buttons; a quantity of 1200
            // shows as "999+".
            String quantityText = quantity > 999 ? "999+" : Integer.toString(quantity);
            drawCenteredScaled(graphics, quantityText, x + 37, y + 32, 0.66F, TEXT, false);

            // The out-of-stock badge also covers products that are disabled even while they are in
            // stock.
            if (!product.enabled() || current <= 0) {
                graphics.blit(OUT_OF_STOCK, x + 22, y + 5, 24, 24, 0.0F, 0.0F, 2048, 2048, 2048, 2048);
            }

            if (hovered) {
                // Records the hovered stack, then shows the price, stock and cart count from the
                // same values the card itself uses.
                hoveredProduct = product.stack();
                graphics.renderComponentTooltip(font, List.of(
                        product.stack().getHoverName(),
                        Component.literal("Price: " + formatPrice(product.buyPriceCentums())).withStyle(ChatFormatting.GOLD),
                        Component.literal("Available: " + current).withStyle(current > 0 ? ChatFormatting.GREEN : ChatFormatting.RED),
                        Component.literal("In cart: " + quantity).withStyle(ChatFormatting.GRAY)
                ), mouseX, mouseY);
            }
        }
    }

    private void renderProductPager(GuiGraphics graphics, TradeTerminalBlockEntity terminal, int mouseX, int mouseY) {
        // Counts only the filtered products, so searches and filters change the total: 13 matches
        // give (13+5)/6 = 3 pages.
        int pages = Math.max(1, (filteredProducts().size() + PRODUCTS_PER_PAGE - 1) / PRODUCTS_PER_PAGE);
        boolean left = productPage > 0;
        boolean right = productPage + 1 < pages;

        // These arrow boxes are the ones handleShopClick tests for paging.
        int leftX = leftPos + 147;
        int rightX = leftPos + 197;
        int y = topPos + 144;

        if (left && isInside(mouseX, mouseY, leftX, y, 16, 10)) {
            drawGlow(graphics, leftX, y, 16, 10, accent(terminal.getTheme()), 55);
        }
        if (right && isInside(mouseX, mouseY, rightX, y, 16, 10)) {
            drawGlow(graphics, rightX, y, 16, 10, accent(terminal.getTheme()), 55);
        }

        graphics.blit(left ? leftTexture(terminal.getTheme()) : OFF_LEFT, leftX, y, 16, 10, 0.0F, 0.0F, BUTTON_TEX_W, ARROW_TEX_H, BUTTON_TEX_W, ARROW_TEX_H);
        graphics.blit(right ? rightTexture(terminal.getTheme()) : OFF_RIGHT, rightX, y, 16, 10, 0.0F, 0.0F, BUTTON_TEX_W, ARROW_TEX_H, BUTTON_TEX_W, ARROW_TEX_H);
        drawCenteredScaled(graphics, (productPage + 1) + " / " + pages, leftPos + 180, topPos + 146, 0.68F, TEXT, false);
    }

    private void renderCartPill(GuiGraphics graphics, TradeTerminalBlockEntity terminal, int mouseX, int mouseY) {
        int x = leftPos + 223;
        int y = topPos + 143;
        // The pill is treated as a capsule, not a rectangle, so corners outside its rounded ends
        // neither glow nor accept the click that opens the cart.
        boolean hovered = insideCapsule(mouseX, mouseY, x, y, 88, 33);

        if (hovered) {
            drawCapsuleGlow(graphics, x, y, 88, 33, accent(terminal.getTheme()), hoverPulseAlpha(62));
        }

        graphics.blit(CART_ICON, x + 7, y + 8, 19, 19, 0.0F, 0.0F, 1024, 1024, 1024, 1024);

        int count = menu.getTotalItemCount();
        // Count badge on the icon's corner, tinted with the theme accent at alpha 230; counts
        // above 99 show as "99+".
        fillCircle(graphics, x + 26, y + 5, 6, accentWithAlpha(terminal.getTheme(), 230));
        drawCenteredScaled(graphics, count > 99 ? "99+" : Integer.toString(count), x + 26, y + 4, 0.54F, TEXT, false);

        drawScaled(graphics, "Cart", x + 38, y + 7, 0.76F, TEXT, false);
        drawScaled(graphics, count + " item" + (count == 1 ? "" : "s"), x + 38, y + 17, 0.52F, MUTED, false);
        drawScaled(graphics, "Total: " + formatPrice(menu.getTotalPriceCentums()), x + 38, y + 25, 0.50F, GOLD, false);

        drawCenteredScaled(graphics, ">", x + 83, y + 13, 0.9F, TEXT, false);
    }

    /**
     * Shows cart lines in a paged table with plus, minus and trash controls per line, then the
     * station picker, the order summary and the action buttons. handleCartClick repeats every one
     * of these hit boxes as absolute offsets.
     */
    private void renderCart(GuiGraphics graphics, TradeTerminalBlockEntity terminal, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        int accent = accent(terminal.getTheme());

        drawPageOverlay(graphics, terminal.getTheme());

        graphics.blit(CART_ICON, x + 65, y + 29, 12, 12, 0.0F, 0.0F, 1024, 1024, 1024, 1024);
        drawScaled(graphics, "SHOPPING CART", x + 82, y + 28, 1.0F, TEXT, true);
        drawScaled(graphics, "Review your items and place your order.", x + 82, y + 40, 0.58F, MUTED, false);

        renderBackButton(graphics, terminal, mouseX, mouseY, x + GUI_W - 53, y + 28);

        // Lines come in market listing order, and only for products still listed whose quantity is
        // above zero.
        List<MarketProduct> cartProducts = selectedCartProducts(terminal);
        // Four rows per page: 9 lines give (9+3)/4 = 3 pages.
        int pages = Math.max(1, (cartProducts.size() + CART_ROWS - 1) / CART_ROWS);
        // Clamped here as well as in handleCartClick, since the cart can shrink between frames and
        // clicks.
        cartPage = Math.max(0, Math.min(cartPage, pages - 1));

        renderCartPager(graphics, terminal, mouseX, mouseY, pages);

        graphics.blit(NC_CREDIT, x + 214, y + 41, 7, 7, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);
        drawScaled(graphics, "Balance " + formatPrice(menu.getAccountBalanceCentums()), x + 223, y + 42, 0.50F, MUTED, false);

        // The table starts at leftPos+61 and is 247 px wide. Column offsets below become the
        // absolute click boxes in handleCartClick: minus at +156 = leftPos+217 and plus at +184 =
        // leftPos+245.
        int tableX = x + 61;
        int tableY = y + 52;
        int tableW = 247;
        graphics.fill(tableX, tableY, tableX + tableW, tableY + 13, 0xD90A2B40);
        drawScaled(graphics, "ITEM", tableX + 5, tableY + 3, 0.56F, 0xFF7FE6FF, false);
        drawScaled(graphics, "UNIT PRICE", tableX + 105, tableY + 3, 0.56F, 0xFF7FE6FF, false);
        drawScaled(graphics, "QUANTITY", tableX + 158, tableY + 3, 0.56F, 0xFF7FE6FF, false);
        drawScaled(graphics, "SUBTOTAL", tableX + 202, tableY + 3, 0.56F, 0xFF7FE6FF, false);

        Map<String, Integer> cart = menu.getCart();

        if (cartProducts.isEmpty()) {
            drawCenteredScaled(graphics, "Your cart is empty.", x + 184, y + 90, 0.9F, MUTED, false);
            drawCenteredScaled(graphics, "Add products from the market or load a Shopping List.", x + 184, y + 102, 0.56F, MUTED, false);
        } else {
            int start = cartPage * CART_ROWS;
            // Capped by the list size, so the last page can hold fewer than four rows.
            int endExclusive = Math.min(cartProducts.size(), start + CART_ROWS);

            for (int row = 0; row < endExclusive - start; row++) {
                MarketProduct product = cartProducts.get(start + row);
                // Quantity is read by id from the cart map; selectedCartProducts only returned ids
                // whose value is above zero.
                int quantity = cart.getOrDefault(product.id(), 0);
                // Rows sit 16 px apart starting 14 px below the header top: row 0 at topPos+66 and
                // row 1 at topPos+82, the same values handleCartClick computes.
                int rowY = tableY + 14 + row * 16;

                // Alternating row shade chosen by row parity.
                graphics.fill(tableX, rowY, tableX + tableW, rowY + 15, (row & 1) == 0 ? 0xB0071C2A : 0xB0092435);

                renderItemScaled(graphics, product.stack(), tableX + 5, rowY + 1, 0.76F);

                String name = product.stack().getHoverName().getString();
                drawScaled(graphics, trim(name, 18), tableX + 21, rowY + 3, 0.58F, TEXT, false);

                drawScaled(graphics, formatPrice(product.buyPriceCentums()), tableX + 105, rowY + 3, 0.56F, TEXT, false);

                int minusX = tableX + 156;
                int plusX = tableX + 184;
                // Same limit as on the shop card except for the enabled check: stock above the
                // quantity and the quantity below maxPerOrder.
                boolean canIncrease = terminal.getStockCount(product.stack()) > quantity && quantity < product.maxPerOrder();

                if (quantity > 0) {
                    graphics.blit(minusTexture(terminal.getTheme()), minusX, rowY + 3, 10, 7, 0.0F, 0.0F, BUTTON_TEX_W, PM_TEX_H, BUTTON_TEX_W, PM_TEX_H);
                } else {
                    drawDisabledControl(graphics, minusX, rowY + 3, 10, 7, "-");
                }

                drawCenteredScaled(graphics, Integer.toString(quantity), tableX + 176, rowY + 4, 0.56F, TEXT, false);

                if (canIncrease) {
                    graphics.blit(plusTexture(terminal.getTheme()), plusX, rowY + 3, 10, 7, 0.0F, 0.0F, BUTTON_TEX_W, PM_TEX_H, BUTTON_TEX_W, PM_TEX_H);
                } else {
                    drawDisabledControl(graphics, plusX, rowY + 3, 10, 7, "+");
                }

                // Subtotal is unit price times quantity in centums: 25 centums x 4 = 100, shown as
                // "10.00 NC".
                drawScaled(graphics, formatPrice(product.buyPriceCentums() * quantity), tableX + 204, rowY + 3, 0.56F, TEXT, false);

                // The trash icon is drawn at tableX+236. handleCartClick tests a 10x10 box from
                // leftPos+296, which is tableX+235.
                boolean trashHovered = isInside(mouseX, mouseY, tableX + 235, rowY + 2, 9, 9);
                if (trashHovered) {
                    drawGlow(graphics, tableX + 234, rowY + 1, 11, 11, 0xFFFF4545, 70);
                }
                graphics.blit(TRASH, tableX + 236, rowY + 3, 8, 8, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);
            }
        }

        int footerY = y + 130;

        drawPanel(graphics, x + 61, footerY, 113, 40, accent, "PICKUP STATION");
        List<PickupStationBinding> stations = terminal.getPickupStations();
        // selectedStation clamps the menu's index and needs a non-empty list, so it is called only
        // after the isEmpty check.
        String routeName = stations.isEmpty() ? "No station online" : selectedStation(stations).name();
        int routeColor = stations.isEmpty() ? RED : TEXT;

        graphics.blit(PICKUP, x + 66, footerY + 16, 13, 13, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);
        drawScaled(graphics, trim(routeName, 18), x + 83, footerY + 17, 0.56F, routeColor, false);
        // Previous and next station arrows at x+145 and x+160; they only act when more than one
        // station exists.
        renderStationArrow(graphics, terminal, mouseX, mouseY, x + 145, footerY + 16, false);
        renderStationArrow(graphics, terminal, mouseX, mouseY, x + 160, footerY + 16, true);

        drawPanel(graphics, x + 179, footerY, 129, 40, accent, "ORDER SUMMARY");
        // Counts listed product types, while the item total comes from the menu.
        int uniqueTypes = cartProducts.size();
        drawScaled(graphics, uniqueTypes + " type" + (uniqueTypes == 1 ? "" : "s") + " / " + menu.getTotalItemCount() + " items", x + 184, footerY + 15, 0.53F, MUTED, false);
        drawScaled(graphics, "TOTAL", x + 184, footerY + 24, 0.60F, TEXT, false);
        drawScaled(graphics, formatPrice(menu.getTotalPriceCentums()), x + 246, footerY + 23, 0.72F, GOLD, false);

        renderCartActions(graphics, terminal, mouseX, mouseY);
    }

    /**
     * With a single page no pager is drawn, matching handleCartClick, which tests these boxes only
     * when pages > 1.
     */
    private void renderCartPager(GuiGraphics graphics, TradeTerminalBlockEntity terminal, int mouseX, int mouseY, int pages) {
        if (pages <= 1) {
            return;
        }

        int previousX = leftPos + 217;
        int nextX = leftPos + 247;
        int y = topPos + 29;
        boolean canLeft = cartPage > 0;
        boolean canRight = cartPage + 1 < pages;

        graphics.blit(canLeft ? leftTexture(terminal.getTheme()) : OFF_LEFT, previousX, y, 10, 8, 0.0F, 0.0F, BUTTON_TEX_W, ARROW_TEX_H, BUTTON_TEX_W, ARROW_TEX_H);
        graphics.blit(canRight ? rightTexture(terminal.getTheme()) : OFF_RIGHT, nextX, y, 10, 8, 0.0F, 0.0F, BUTTON_TEX_W, ARROW_TEX_H, BUTTON_TEX_W, ARROW_TEX_H);
        drawCenteredScaled(graphics, (cartPage + 1) + "/" + pages, leftPos + 237, topPos + 31, 0.48F, MUTED, false);
    }

    /**
     * Both buttons share one 10-pixel strip at topPos+159, and their enabled rules are the same
     * ones handleCartClick checks.
     */
    private void renderCartActions(GuiGraphics graphics, TradeTerminalBlockEntity terminal, int mouseX, int mouseY) {
        int y = topPos + 169;
        int buttonY = y - 10;

        boolean clearHovered = isInside(mouseX, mouseY, leftPos + 185, buttonY, 48, 10);
        boolean canClear = menu.getTotalItemCount() > 0;
        if (clearHovered && canClear) {
            drawGlow(graphics, leftPos + 185, buttonY, 48, 10, accent(terminal.getTheme()), 58);
        }
        graphics.fill(leftPos + 185, buttonY, leftPos + 233, y, canClear ? 0xFF334A57 : 0xFF26333A);
        graphics.blit(TRASH, leftPos + 189, buttonY + 2, 7, 7, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);
        drawScaled(graphics, "Clear Cart", leftPos + 199, buttonY + 2, 0.54F, canClear ? TEXT : MUTED, false);

        boolean checkoutHovered = isInside(mouseX, mouseY, leftPos + 238, buttonY, 69, 10);
        // Moving to review needs items and at least one station; affordability is checked only on
        // the confirm page.
        boolean canOrder = menu.getTotalItemCount() > 0 && !terminal.getPickupStations().isEmpty();
        if (checkoutHovered && canOrder) {
            drawGlow(graphics, leftPos + 238, buttonY, 69, 10, 0xFF49D95B, 74);
        }
        graphics.fill(leftPos + 238, buttonY, leftPos + 307, y, canOrder ? 0xFF2F9E43 : 0xFF30413A);
        graphics.blit(CART_ICON, leftPos + 242, buttonY + 2, 7, 7, 0.0F, 0.0F, 1024, 1024, 1024, 1024);
        drawScaled(graphics, "Review Order", leftPos + 252, buttonY + 2, 0.53F, canOrder ? TEXT : MUTED, false);
    }

    /**
     * Shows the list item the player holds (parsed by the menu), its entries with a stock status,
     * and the panel for exporting the cart as a list.
     */
    private void renderLists(GuiGraphics graphics, TradeTerminalBlockEntity terminal, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        int accent = accent(terminal.getTheme());

        drawPageOverlay(graphics, terminal.getTheme());
        drawScaled(graphics, "LISTS / RECIPES", x + 62, y + 28, 0.96F, 0xFF63F0FF, true);
        drawScaled(graphics, "Load a Create Material Checklist or share a portable Shopping List.", x + 62, y + 40, 0.52F, MUTED, false);

        renderBackButton(graphics, terminal, mouseX, mouseY, x + GUI_W - 53, y + 28);

        // Fetched fresh each frame, so swapping the held item updates the page.
        TradeTerminalShoppingList.ParsedList parsed = menu.getHeldShoppingList();

        drawPanel(graphics, x + 61, y + 50, 247, 35, accent, "HELD LIST");
        // A written book is drawn for a supported list and a plain book otherwise; both are
        // display icons only.
        renderItemScaled(graphics, parsed.supported() ? new ItemStack(Items.WRITTEN_BOOK) : new ItemStack(Items.BOOK), x + 67, y + 63, 0.78F);

        String heldTitle = parsed.supported() ? parsed.sourceType().displayName() : "Hold a supported list in your main hand";
        drawScaled(graphics, trim(heldTitle, 34), x + 84, y + 63, 0.55F, parsed.supported() ? TEXT : MUTED, false);
        drawScaled(
                graphics,
                parsed.supported() ? parsed.entries().size() + " requested item types" : "Material Checklist or Shopping List",
                x + 84,
                y + 72,
                0.46F,
                MUTED,
                false
        );

        // The glow is offered only for a supported list, matching the guard in handleListsClick.
        boolean importHovered = parsed.supported() && isInside(mouseX, mouseY, x + 245, y + 61, 57, 16);
        if (importHovered) {
            drawGlow(graphics, x + 245, y + 61, 57, 16, accent, 64);
        }
        graphics.fill(x + 245, y + 61, x + 302, y + 77, parsed.supported() ? 0xFF0C78B5 : 0xFF30414B);
        drawCenteredScaled(graphics, "Load to Cart", x + 273, y + 66, 0.50F, parsed.supported() ? TEXT : MUTED, false);

        drawPanel(graphics, x + 61, y + 89, 247, 50, accent, "LIST CONTENTS");
        List<TradeTerminalShoppingList.Entry> entries = parsed.entries();
        // Four entries per page at 8 px spacing. handleListsClick computes the same page count
        // from the same entries.
        int rowsPerPage = 4;
        int pages = Math.max(1, (entries.size() + rowsPerPage - 1) / rowsPerPage);
        listPage = Math.max(0, Math.min(listPage, pages - 1));

        if (entries.isEmpty()) {
            drawCenteredScaled(graphics, "No compatible list detected.", x + 184, y + 111, 0.60F, MUTED, false);
        } else {
            int start = listPage * rowsPerPage;
            for (int row = 0; row < rowsPerPage && start + row < entries.size(); row++) {
                TradeTerminalShoppingList.Entry entry = entries.get(start + row);
                // Each entry is matched against the live market products. Null means the market
                // has no listing for it, and a red "?" is drawn instead of an item.
                MarketProduct product = TradeTerminalShoppingList.findProduct(terminal.getMarketProducts(), entry);
                int rowY = y + 102 + row * 8;

                if (product != null) {
                    renderItemScaled(graphics, product.stack(), x + 66, rowY - 2, 0.46F);
                } else {
                    drawCenteredScaled(graphics, "?", x + 70, rowY, 0.58F, RED, false);
                }

                drawScaled(graphics, trim(entry.displayName(), 24), x + 78, rowY, 0.48F, TEXT, false);
                drawScaled(graphics, "x" + entry.count(), x + 194, rowY, 0.48F, MUTED, false);
                // Status text and colour come from two parallel methods whose branches must stay
                // in step.
                String status = listEntryStatus(terminal, product, entry.count());
                int statusColor = listEntryStatusColor(terminal, product, entry.count());
                drawScaled(graphics, status, x + 224, rowY, 0.42F, statusColor, false);
            }
        }

        // List arrows sit at the top right of the contents panel and appear only with more than
        // one page.
        if (pages > 1) {
            boolean canLeft = listPage > 0;
            boolean canRight = listPage + 1 < pages;
            graphics.blit(canLeft ? leftTexture(terminal.getTheme()) : OFF_LEFT, x + 267, y + 92, 9, 7, 0.0F, 0.0F, BUTTON_TEX_W, ARROW_TEX_H, BUTTON_TEX_W, ARROW_TEX_H);
            graphics.blit(canRight ? rightTexture(terminal.getTheme()) : OFF_RIGHT, x + 293, y + 92, 9, 7, 0.0F, 0.0F, BUTTON_TEX_W, ARROW_TEX_H, BUTTON_TEX_W, ARROW_TEX_H);
            drawCenteredScaled(graphics, (listPage + 1) + "/" + pages, x + 285, y + 93, 0.42F, MUTED, false);
        }

        drawPanel(graphics, x + 61, y + 143, 247, 27, accent, "CREATE SHOPPING LIST");
        renderItemScaled(graphics, new ItemStack(Items.WRITABLE_BOOK), x + 67, y + 155, 0.64F);
        drawScaled(
                graphics,
                menu.getTotalItemCount() > 0 ? menu.getCart().size() + " types / " + menu.getTotalItemCount() + " items in cart" : "Add items to the cart first",
                x + 81,
                y + 156,
                0.47F,
                menu.getTotalItemCount() > 0 ? TEXT : MUTED,
                false
        );
        drawScaled(graphics, "Hold a Book or Book & Quill", x + 81, y + 163, 0.40F, MUTED, false);

        // The menu decides whether export is available; the button only sends the request.
        boolean export = menu.canExportShoppingList();
        boolean exportHovered = export && isInside(mouseX, mouseY, x + 245, y + 151, 57, 15);
        if (exportHovered) {
            drawGlow(graphics, x + 245, y + 151, 57, 15, accent, 64);
        }
        graphics.fill(x + 245, y + 151, x + 302, y + 166, export ? 0xFF0C78B5 : 0xFF30414B);
        drawCenteredScaled(graphics, "Create List", x + 273, y + 156, 0.50F, export ? TEXT : MUTED, false);
    }

    /**
     * Summarises payment and pickup before checkout. handleConfirmClick recomputes the confirm
     * button's enabled rule on its own.
     */
    private void renderConfirm(GuiGraphics graphics, TradeTerminalBlockEntity terminal, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        int accent = accent(terminal.getTheme());

        drawPageOverlay(graphics, terminal.getTheme());
        drawScaled(graphics, "ORDER REVIEW", x + 62, y + 28, 1.0F, TEXT, true);
        drawScaled(graphics, "Check the payment and pickup details before confirming.", x + 62, y + 40, 0.54F, MUTED, false);

        renderBackButton(graphics, terminal, mouseX, mouseY, x + GUI_W - 53, y + 28);

        long balance = menu.getAccountBalanceCentums();
        long total = menu.getTotalPriceCentums();
        // A balance equal to the total counts as affordable and leaves zero.
        boolean affordable = balance >= total;
        // The after-balance is only shown when affordable; otherwise the text reads INSUFFICIENT.
        // A balance of 500 and a total of 320 centums leave 180, shown as "18.00 NC".
        long after = affordable ? balance - total : 0L;

        drawPanel(graphics, x + 67, y + 55, 112, 82, accent, "PAYMENT");
        graphics.blit(NC_CREDIT, x + 73, y + 71, 12, 12, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);
        drawScaled(graphics, "Current balance", x + 89, y + 70, 0.50F, MUTED, false);
        drawScaled(graphics, formatPrice(balance), x + 89, y + 79, 0.66F, TEXT, false);
        drawScaled(graphics, "Order total", x + 73, y + 94, 0.50F, MUTED, false);
        drawScaled(graphics, "- " + formatPrice(total), x + 124, y + 94, 0.58F, GOLD, false);
        graphics.fill(x + 73, y + 105, x + 173, y + 106, 0x663FAEDB);
        drawScaled(graphics, "Balance after", x + 73, y + 111, 0.50F, MUTED, false);
        drawScaled(graphics, affordable ? formatPrice(after) : "INSUFFICIENT", x + 73, y + 121, 0.68F, affordable ? GREEN : RED, false);

        drawPanel(graphics, x + 185, y + 55, 123, 82, accent, "ORDER");
        drawScaled(graphics, menu.getCart().size() + " product types", x + 192, y + 70, 0.54F, TEXT, false);
        drawScaled(graphics, menu.getTotalItemCount() + " total items", x + 192, y + 80, 0.54F, TEXT, false);
        List<PickupStationBinding> stations = terminal.getPickupStations();

        graphics.blit(PICKUP, x + 192, y + 94, 18, 18, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);

        if (stations.isEmpty()) {
            drawScaled(graphics, "No Pickup Station", x + 214, y + 97, 0.54F, RED, false);
        } else {
            PickupStationBinding station = selectedStation(stations);
            drawScaled(graphics, "Pickup", x + 214, y + 94, 0.46F, MUTED, false);
            // Station numbers are zero-padded to two digits, so station 3 named "Dock" becomes
            // "Station 03 - Dock", which is then cut to 20 characters.
            drawScaled(graphics, trim(String.format(Locale.ROOT, "Station %02d - %s", station.number(), station.name()), 20), x + 214, y + 103, 0.52F, TEXT, false);
        }

        // "Ready" needs affordability and a station. The item count is not part of this line but
        // is part of canConfirm below.
        drawScaled(graphics, affordable && !stations.isEmpty() ? "Ready to place order" : "Order cannot be placed", x + 192, y + 123, 0.50F, affordable && !stations.isEmpty() ? GREEN : RED, false);

        boolean cancelHovered = isInside(mouseX, mouseY, x + 83, y + 149, 74, 16);
        if (cancelHovered) {
            drawGlow(graphics, x + 83, y + 149, 74, 16, accent, 54);
        }
        graphics.fill(x + 83, y + 149, x + 157, y + 165, 0xFF334A57);
        drawCenteredScaled(graphics, "Back to Cart", x + 120, y + 154, 0.54F, TEXT, false);

        boolean confirmHovered = isInside(mouseX, mouseY, x + 205, y + 149, 91, 16);
        boolean canConfirm = menu.getTotalItemCount() > 0 && affordable && !stations.isEmpty();
        if (confirmHovered && canConfirm) {
            drawGlow(graphics, x + 205, y + 149, 91, 16, 0xFF49D95B, 76);
        }
        graphics.fill(x + 205, y + 149, x + 296, y + 165, canConfirm ? 0xFF2F9E43 : 0xFF30413A);
        graphics.blit(CART_ICON, x + 211, y + 153, 9, 9, 0.0F, 0.0F, 1024, 1024, 1024, 1024);
        drawScaled(graphics, "Confirm " + formatPrice(total), x + 224, y + 154, 0.54F, canConfirm ? TEXT : MUTED, false);
    }

    /**
     * Checks run in order: missing listing, disabled, no stock, short stock. A listed, enabled
     * product with 3 in stock and 5 required yields "PARTIAL 3/5".
     */
    private String listEntryStatus(TradeTerminalBlockEntity terminal, MarketProduct product, int required) {
        if (product == null) {
            return "NOT LISTED";
        }
        if (!product.enabled()) {
            return "NOT FOR SALE";
        }

        // Negative stock counts are treated as zero.
        long available = Math.max(0L, terminal.getStockCount(product.stack()));
        if (available <= 0L) {
            return "OUT OF STOCK";
        }
        if (available < required) {
            return "PARTIAL " + available + "/" + required;
        }
        return "AVAILABLE";
    }

    /**
     * Mirrors listEntryStatus: red for not listed, not for sale or out of stock, gold for partial,
     * green otherwise.
     */
    private int listEntryStatusColor(TradeTerminalBlockEntity terminal, MarketProduct product, int required) {
        if (product == null || !product.enabled()) {
            return RED;
        }

        long available = Math.max(0L, terminal.getStockCount(product.stack()));
        if (available <= 0L) {
            return RED;
        }
        if (available < required) {
            return GOLD;
        }
        return GREEN;
    }

    /**
     * Draws the status, branding, theme and control panels. Controls are drawn for everyone but
     * look disabled to players who cannot configure, and handleSetupClick ignores their clicks.
     */
    private void renderSetup(GuiGraphics graphics, TradeTerminalBlockEntity terminal, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        int accent = accent(terminal.getTheme());
        boolean admin = canConfigure(terminal);

        drawPageOverlay(graphics, terminal.getTheme());
        drawScaled(graphics, "TERMINAL SETUP / ADMIN", x + 62, y + 28, 0.96F, 0xFF63F0FF, true);
        renderBackButton(graphics, terminal, mouseX, mouseY, x + GUI_W - 53, y + 28);

        drawPanel(graphics, x + 61, y + 47, 76, 47, accent, "MARKET STATUS");
        // Any status other than online shows the warning icon and gold text here.
        ResourceLocation statusIcon = terminal.getStatus() == TradeTerminalStatus.MARKET_ONLINE ? TRADING : WARNING;
        graphics.blit(statusIcon, x + 67, y + 64, 15, 15, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);
        drawScaled(graphics, terminal.getStatus().displayName(), x + 87, y + 62, 0.61F, terminal.getStatus() == TradeTerminalStatus.MARKET_ONLINE ? GREEN : GOLD, false);
        drawScaled(graphics, terminal.isEnabled() ? "Accepting orders" : "Orders paused", x + 87, y + 73, 0.48F, MUTED, false);

        drawPanel(graphics, x + 141, y + 47, 80, 47, accent, "BRANDING MODE");
        graphics.blit(EDIT, x + 147, y + 63, 14, 14, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);
        drawScaled(graphics, terminal.usesNetworkBranding() ? "Bank Default" : "Terminal Override", x + 165, y + 63, 0.58F, TEXT, false);
        drawScaled(graphics, terminal.usesNetworkBranding() ? "Uses linked bank branding" : "Uses local terminal theme", x + 165, y + 73, 0.44F, MUTED, false);

        drawPanel(graphics, x + 225, y + 47, 83, 47, accent, "TERMINAL THEME");
        drawThemeSwatch(graphics, terminal, mouseX, mouseY, TradeTerminalTheme.BLUE, x + 235, y + 66, 17, 12);
        drawThemeSwatch(graphics, terminal, mouseX, mouseY, TradeTerminalTheme.GREEN, x + 258, y + 66, 17, 12);
        drawThemeSwatch(graphics, terminal, mouseX, mouseY, TradeTerminalTheme.RED, x + 281, y + 66, 17, 12);
        drawCenteredScaled(graphics, themeName(terminal.getTheme()), x + 266, y + 82, 0.48F, MUTED, false);

        drawPanel(graphics, x + 61, y + 99, 119, 35, accent, "BRANDING SOURCE");
        graphics.blit(BANK, x + 67, y + 115, 13, 13, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);
        drawScaled(graphics, "Use Bank Branding", x + 84, y + 114, 0.58F, TEXT, false);
        drawScaled(graphics, terminal.usesNetworkBranding() ? "ON" : "OFF", x + 154, y + 121, 0.52F, terminal.usesNetworkBranding() ? GREEN : MUTED, false);
        // Glows only when the action can apply: for admins, and only while bank branding is off.
        // handleSetupClick uses the same guard before sending the branding button.
        if (admin && !terminal.usesNetworkBranding() && isInside(mouseX, mouseY, x + 145, y + 115, 29, 14)) {
            drawGlow(graphics, x + 145, y + 115, 29, 14, accent, 64);
        }
        graphics.fill(x + 146, y + 117, x + 173, y + 128, terminal.usesNetworkBranding() ? 0xFF245B68 : 0xFF0D68A1);
        drawCenteredScaled(graphics, terminal.usesNetworkBranding() ? "ON" : "USE", x + 159, y + 121, 0.50F, TEXT, false);

        drawPanel(graphics, x + 184, y + 99, 124, 35, accent, "MARKET CONTROL");
        graphics.blit(HOURGLASS, x + 190, y + 114, 13, 13, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);

        // Three states: unconfigured shows "Configure Terminal", configured and enabled shows
        // "Pause Market", and configured but paused shows "Resume Market". The click sends
        // configure or toggle to match.
        String actionText = terminal.isConfigured() ? terminal.isEnabled() ? "Pause Market" : "Resume Market" : "Configure Terminal";
        // The resume case gets its own fill colour; configure and pause share the other.
        int actionButtonColor = terminal.isConfigured() && !terminal.isEnabled() ? 0xFF2C9B47 : 0xFF0C6FA8;

        if (admin && isInside(mouseX, mouseY, x + 235, y + 113, 67, 14)) {
            drawGlow(graphics, x + 235, y + 113, 67, 14, accent, 60);
        }

        graphics.fill(x + 235, y + 113, x + 302, y + 127, admin ? actionButtonColor : 0xFF30414B);
        drawCenteredScaled(graphics, actionText, x + 268, y + 119, 0.50F, admin ? TEXT : MUTED, false);

        // Like drawPanel, but with the title moved down one pixel; the divider line stays where it
        // is.
        drawPanelWithTitleOffset(graphics, x + 61, y + 139, 247, 27, accent, "TERMINAL INFORMATION", 1);
        graphics.blit(BANK, x + 67, y + 152, 10, 10, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);
        drawScaled(graphics, trim(terminal.getBankName(), 16), x + 80, y + 154, 0.52F, TEXT, false);

        graphics.blit(PICKUP, x + 141, y + 151, 12, 12, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);
        drawScaled(graphics, terminal.getPickupStations().size() + " Pickup Station" + (terminal.getPickupStations().size() == 1 ? "" : "s"), x + 156, y + 154, 0.48F, TEXT, false);

        graphics.blit(TRADING, x + 242, y + 152, 10, 10, 0.0F, 0.0F, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);
        drawScaled(graphics, terminal.isControllerConnected() ? "Connected" : "Offline", x + 255, y + 154, 0.50F, terminal.isControllerConnected() ? GREEN : RED, false);

        // Reset exists only once the terminal is configured and only for admins, the same pair of
        // conditions handleSetupClick checks.
        if (terminal.isConfigured() && admin) {
            boolean resetHovered = isInside(mouseX, mouseY, x + 62, y + 168, 55, 9);
            if (resetHovered) {
                drawGlow(graphics, x + 62, y + 168, 55, 9, 0xFFFF4545, 56);
            }
            graphics.fill(x + 62, y + 168, x + 117, y + 177, 0xFF7C2020);
            drawCenteredScaled(graphics, "Reset Terminal", x + 89, y + 170, 0.46F, TEXT, false);
        }

        if (!admin) {
            drawCenteredScaled(graphics, "Owner access required for configuration", x + 184, y + 171, 0.50F, GOLD, false);
        }
    }

    /**
     * Draws one theme swatch: a border (TEXT-coloured when selected, grey otherwise) around a fill
     * in the theme's colour, with a glow when selected or hovered. handleSetupClick tests the same
     * boxes.
     */
    private void drawThemeSwatch(GuiGraphics graphics, TradeTerminalBlockEntity terminal, int mouseX, int mouseY, TradeTerminalTheme theme, int x, int y, int w, int h) {
        int color = switch (theme) {
            case BLUE -> 0xFF0A86D6;
            case GREEN -> 0xFF2F9E43;
            case RED -> 0xFFC72A2A;
        };

        boolean selected = terminal.getTheme() == theme;
        boolean hovered = isInside(mouseX, mouseY, x, y, w, h);
        if (selected || hovered) {
            drawGlow(graphics, x, y, w, h, color, selected ? 90 : 58);
        }

        graphics.fill(x, y, x + w, y + h, selected ? TEXT : 0xFF6C8795);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, color);
    }

    /**
     * Every page places this at leftPos+267, topPos+28, the box the click handlers test. It looks
     * disabled while the terminal is unconfigured. The cart and setup handlers also require
     * configuration; lists and confirm need no check because updateWidgets keeps those pages out
     * of reach until then.
     */
    private void renderBackButton(GuiGraphics graphics, TradeTerminalBlockEntity terminal, int mouseX, int mouseY, int x, int y) {
        boolean hovered = isInside(mouseX, mouseY, x, y, 36, 14);
        if (hovered && terminal.isConfigured()) {
            drawGlow(graphics, x, y, 36, 14, accent(terminal.getTheme()), 58);
        }
        graphics.fill(x, y, x + 36, y + 14, terminal.isConfigured() ? 0xFF0A5D91 : 0xFF30414B);
        graphics.blit(terminal.isConfigured() ? leftTexture(terminal.getTheme()) : OFF_LEFT, x + 2, y + 2, 10, 8, 0.0F, 0.0F, BUTTON_TEX_W, ARROW_TEX_H, BUTTON_TEX_W, ARROW_TEX_H);
        drawScaled(graphics, "Back", x + 14, y + 4, 0.54F, terminal.isConfigured() ? TEXT : MUTED, false);
    }

    private void renderStationArrow(GuiGraphics graphics, TradeTerminalBlockEntity terminal, int mouseX, int mouseY, int x, int y, boolean next) {
        // Usable only with at least two stations; with one or none, both arrows are drawn greyed.
        boolean canUse = terminal.getPickupStations().size() > 1;
        boolean hovered = isInside(mouseX, mouseY, x, y, 11, 8);
        if (hovered && canUse) {
            drawGlow(graphics, x, y, 11, 8, accent(terminal.getTheme()), 58);
        }
        // canUse chooses between themed and off textures, and next chooses right or left within
        // each.
        ResourceLocation texture = canUse ? next ? rightTexture(terminal.getTheme()) : leftTexture(terminal.getTheme()) : next ? OFF_RIGHT : OFF_LEFT;
        graphics.blit(texture, x, y, 11, 8, 0.0F, 0.0F, BUTTON_TEX_W, ARROW_TEX_H, BUTTON_TEX_W, ARROW_TEX_H);
    }

    /**
     * Frames the content area (x 56 to 314 and y 23 to 178 inside the window) with a 1-pixel
     * accent border and fills it with PANEL, covering that part of the base texture.
     */
    private void drawPageOverlay(GuiGraphics graphics, TradeTerminalTheme theme) {
        int left = leftPos + 56;
        int top = topPos + 23;
        int right = leftPos + GUI_W - 6;
        int bottom = topPos + GUI_H - 2;
        int accent = accent(theme);
        graphics.fill(left, top, right, bottom, accentWithAlpha(theme, 235));
        graphics.fill(left + 1, top + 1, right - 1, bottom - 1, PANEL);
    }

    /**
     * Draws a bordered panel with its title at the top left and a divider in the accent colour at
     * alpha 0x66.
     */
    private void drawPanel(GuiGraphics graphics, int x, int y, int w, int h, int accent, String title) {
        graphics.fill(x, y, x + w, y + h, 0xFF315265);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, PANEL_SOFT);
        drawScaled(graphics, title, x + 5, y + 4, 0.56F, 0xFF66E7FF, false);
        // Operator precedence makes this (accent & 0x00FFFFFF) | 0x66000000.
        graphics.fill(x + 4, y + 12, x + w - 4, y + 13, accent & 0x00FFFFFF | 0x66000000);
    }

    private void drawPanelWithTitleOffset(GuiGraphics graphics, int x, int y, int w, int h, int accent, String title, int titleYOffset) {
        graphics.fill(x, y, x + w, y + h, 0xFF315265);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, PANEL_SOFT);
        drawScaled(graphics, title, x + 5, y + 4 + titleYOffset, 0.56F, 0xFF66E7FF, false);
        graphics.fill(x + 4, y + 12, x + w - 4, y + 13, accent & 0x00FFFFFF | 0x66000000);
    }

    /**
     * Only left clicks are routed to the page handlers. Each handler returns true once it has
     * consumed a click, and every handler that switches pages returns true, so one click never
     * reaches two handlers.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            TradeTerminalBlockEntity terminal = getTerminal();
            if (terminal != null) {
                // The tools sidebar is checked first, so its three buttons win over any page box
                // they overlap.
                if ((activePage == PAGE_CART || activePage == PAGE_LISTS || activePage == PAGE_CONFIRM) && handleCartToolsClick(mouseX, mouseY)) {
                    return true;
                }
                if (activePage == PAGE_SHOP && handleShopClick(terminal, mouseX, mouseY)) {
                    return true;
                }
                if (activePage == PAGE_CART && handleCartClick(terminal, mouseX, mouseY)) {
                    return true;
                }
                if (activePage == PAGE_SETUP && handleSetupClick(terminal, mouseX, mouseY)) {
                    return true;
                }
                if (activePage == PAGE_LISTS && handleListsClick(terminal, mouseX, mouseY)) {
                    return true;
                }
                if (activePage == PAGE_CONFIRM && handleConfirmClick(terminal, mouseX, mouseY)) {
                    return true;
                }
            }
        }
        // Right clicks and unconsumed left clicks reach the base screen; that is how the search
        // box gets focus.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Tests boxes in a fixed order (setup, filter, cart pill, categories, category arrows, product
     * plus/minus, product arrows), and the first hit wins.
     */
    private boolean handleShopClick(TradeTerminalBlockEntity terminal, double mouseX, double mouseY) {
        if (isInside(mouseX, mouseY, leftPos + 271, topPos + 27, 36, 17) && canConfigure(terminal)) {
            setPage(PAGE_SETUP);
            return true;
        }

        if (isInside(mouseX, mouseY, leftPos + 250, topPos + 27, 19, 17)) {
            onlyInStock = !onlyInStock;
            // The filtered list changes length, so paging restarts at page 0.
            productPage = 0;
            return true;
        }

        if (insideCapsule(mouseX, mouseY, leftPos + 223, topPos + 143, 88, 33)) {
            setPage(PAGE_CART);
            return true;
        }

        List<MarketCategory> categories = visibleCategories();
        int start = categoryPage * CATEGORY_ROWS;
        for (int row = 0; row < CATEGORY_ROWS; row++) {
            int actualIndex = start + row;
            if (actualIndex >= categories.size()) {
                break;
            }
            int x = leftPos + 17;
            int y = topPos + 29 + row * 31;
            // Uses the shop geometry (22 px buttons at leftPos+17, 31 px apart) and the same
            // radius of 14 as the hover test in renderSidebar.
            if (insideCircle(mouseX, mouseY, x + 11.0, y + 11.0, 14.0)) {
                int clicked = findCategoryIndex(categories.get(actualIndex).id());
                // Clicking the selected category again clears the filter.
                selectedCategory = selectedCategory == clicked ? -1 : clicked;
                productPage = 0;
                return true;
            }
        }

        int categoryPages = Math.max(1, (visibleCategories().size() + CATEGORY_ROWS - 1) / CATEGORY_ROWS);
        if (categoryPages > 1) {
            if (isInside(mouseX, mouseY, leftPos + 8, topPos + 149, 12, 10) && categoryPage > 0) {
                categoryPage--;
                // Changing the category page drops the selection, since the selected category may
                // no longer be on screen.
                selectedCategory = -1;
                productPage = 0;
                return true;
            }
            if (isInside(mouseX, mouseY, leftPos + 38, topPos + 149, 12, 10) && categoryPage + 1 < categoryPages) {
                categoryPage++;
                selectedCategory = -1;
                productPage = 0;
                return true;
            }
        }

        List<ProductView> products = filteredProducts();
        int productStart = productPage * PRODUCTS_PER_PAGE;
        // Same slot geometry as renderProducts; only the plus and minus boxes react, and the rest
        // of the card ignores clicks.
        for (int visible = 0; visible < PRODUCTS_PER_PAGE; visible++) {
            int index = productStart + visible;
            if (index >= products.size()) {
                break;
            }

            ProductView view = products.get(index);
            int col = visible % 3;
            int row = visible / 3;
            int x = leftPos + 72 + col * 78;
            int y = topPos + 49 + row * 47;

            // Minus consumes the click even when the quantity is already zero, so the click never
            // reaches the base screen.
            if (isInside(mouseX, mouseY, x + 8, y + 31, 14, 9)) {
                if (menu.getQuantity(view.product().id()) > 0) {
                    // The local change shows immediately. The id sent encodes the product's index
                    // in the full market list, not its slot in the filtered page, which is why
                    // ProductView keeps actualIndex.
                    menu.adjustCartLocally(view.actualIndex(), -1);
                    sendButton(TradeTerminalMenu.BUTTON_PRODUCT_REMOVE_BASE + view.actualIndex());
                }
                return true;
            }
            if (isInside(mouseX, mouseY, x + 52, y + 31, 14, 9)) {
                int quantity = menu.getQuantity(view.product().id());
                long current = terminal.getStockCount(view.product().stack());
                // Re-checks the three rules used to draw the plus button, so the add is applied
                // and sent only while they hold.
                if (view.product().enabled() && current > quantity && quantity < view.product().maxPerOrder()) {
                    menu.adjustCartLocally(view.actualIndex(), 1);
                    sendButton(TradeTerminalMenu.BUTTON_PRODUCT_ADD_BASE + view.actualIndex());
                }
                return true;
            }
        }

        // Product paging is tested last, so it never takes a click meant for the grid.
        int productPages = Math.max(1, (filteredProducts().size() + PRODUCTS_PER_PAGE - 1) / PRODUCTS_PER_PAGE);
        if (isInside(mouseX, mouseY, leftPos + 147, topPos + 144, 16, 10) && productPage > 0) {
            productPage--;
            return true;
        }
        if (isInside(mouseX, mouseY, leftPos + 197, topPos + 144, 16, 10) && productPage + 1 < productPages) {
            productPage++;
            return true;
        }

        return false;
    }

    /**
     * Circle centres and radius match renderCartToolsSidebar. Opening Lists starts its entries at
     * page 0.
     */
    private boolean handleCartToolsClick(double mouseX, double mouseY) {
        int centerX = leftPos + 29;
        if (insideCircle(mouseX, mouseY, centerX, topPos + 43, 14.0)) {
            setPage(PAGE_CART);
            return true;
        }
        if (insideCircle(mouseX, mouseY, centerX, topPos + 88, 14.0)) {
            listPage = 0;
            setPage(PAGE_LISTS);
            return true;
        }
        if (insideCircle(mouseX, mouseY, centerX, topPos + 133, 14.0)) {
            setPage(PAGE_SHOP);
            return true;
        }
        return false;
    }

    private boolean handleCartClick(TradeTerminalBlockEntity terminal, double mouseX, double mouseY) {
        // Back works only once the terminal is configured.
        if (isInside(mouseX, mouseY, leftPos + 267, topPos + 28, 36, 14) && terminal.isConfigured()) {
            setPage(PAGE_SHOP);
            return true;
        }

        List<MarketProduct> cartProducts = selectedCartProducts(terminal);
        int pages = Math.max(1, (cartProducts.size() + CART_ROWS - 1) / CART_ROWS);
        // Clamped before the arrows and rows are tested, so they use the same page the last frame
        // drew.
        cartPage = Math.max(0, Math.min(cartPage, pages - 1));

        if (pages > 1) {
            if (isInside(mouseX, mouseY, leftPos + 217, topPos + 29, 10, 8) && cartPage > 0) {
                cartPage--;
                return true;
            }
            if (isInside(mouseX, mouseY, leftPos + 247, topPos + 29, 10, 8) && cartPage + 1 < pages) {
                cartPage++;
                return true;
            }
        }

        List<MarketProduct> all = terminal.getMarketProducts();
        int start = cartPage * CART_ROWS;
        // Number of rows on this page; the max keeps a start past the end from giving a negative
        // count.
        int visible = Math.min(CART_ROWS, Math.max(0, cartProducts.size() - start));
        for (int row = 0; row < visible; row++) {
            MarketProduct product = cartProducts.get(start + row);
            int rowY = topPos + 66 + row * 16;
            // Button ids need the index in the full market list. With duplicate ids the first
            // match is used, and an id that is not found skips the row.
            int actualIndex = findProductIndex(all, product.id());
            if (actualIndex < 0) {
                continue;
            }

            // No quantity check is needed here, because listed cart lines always hold a quantity
            // above zero.
            if (isInside(mouseX, mouseY, leftPos + 217, rowY + 3, 10, 7)) {
                menu.adjustCartLocally(actualIndex, -1);
                sendButton(TradeTerminalMenu.BUTTON_PRODUCT_REMOVE_BASE + actualIndex);
                return true;
            }
            if (isInside(mouseX, mouseY, leftPos + 245, rowY + 3, 10, 7)) {
                int quantity = menu.getQuantity(product.id());
                if (terminal.getStockCount(product.stack()) > quantity && quantity < product.maxPerOrder()) {
                    menu.adjustCartLocally(actualIndex, 1);
                    sendButton(TradeTerminalMenu.BUTTON_PRODUCT_ADD_BASE + actualIndex);
                }
                return true;
            }
            // Trash removes the whole line locally and on the server, then re-clamps the page:
            // with 5 lines on page 2, clearing its only row leaves 4 lines, 1 page and cartPage 0.
            if (isInside(mouseX, mouseY, leftPos + 296, rowY + 2, 10, 10)) {
                menu.clearCartLineLocally(actualIndex);
                sendButton(TradeTerminalMenu.BUTTON_PRODUCT_CLEAR_BASE + actualIndex);
                int newPages = Math.max(1, (selectedCartProducts(terminal).size() + CART_ROWS - 1) / CART_ROWS);
                cartPage = Math.min(cartPage, newPages - 1);
                return true;
            }
        }

        List<PickupStationBinding> stations = terminal.getPickupStations();
        if (stations.size() > 1) {
            // The hit boxes are 12 px tall, taller than the 8 px arrows drawn by
            // renderStationArrow.
            if (isInside(mouseX, mouseY, leftPos + 145, topPos + 146, 11, 12)) {
                selectStation(-1);
                return true;
            }
            if (isInside(mouseX, mouseY, leftPos + 160, topPos + 146, 11, 12)) {
                selectStation(1);
                return true;
            }
        }

        // Clearing the cart also sends the table back to page 0.
        if (isInside(mouseX, mouseY, leftPos + 185, topPos + 159, 48, 10) && menu.getTotalItemCount() > 0) {
            menu.clearCartLocally();
            sendButton(TradeTerminalMenu.BUTTON_CLEAR_CART);
            cartPage = 0;
            return true;
        }

        // Leads to the confirm page under the same rule renderCartActions uses to enable the
        // button.
        if (isInside(mouseX, mouseY, leftPos + 238, topPos + 159, 69, 10) && menu.getTotalItemCount() > 0 && !stations.isEmpty()) {
            setPage(PAGE_CONFIRM);
            return true;
        }

        return false;
    }

    private boolean handleListsClick(TradeTerminalBlockEntity terminal, double mouseX, double mouseY) {
        // On the lists page, Back returns to the cart, not the shop.
        if (isInside(mouseX, mouseY, leftPos + 267, topPos + 28, 36, 14)) {
            setPage(PAGE_CART);
            return true;
        }

        TradeTerminalShoppingList.ParsedList parsed = menu.getHeldShoppingList();
        int rowsPerPage = 4;
        int pages = Math.max(1, (parsed.entries().size() + rowsPerPage - 1) / rowsPerPage);
        if (pages > 1) {
            if (isInside(mouseX, mouseY, leftPos + 267, topPos + 92, 9, 7) && listPage > 0) {
                listPage--;
                return true;
            }
            if (isInside(mouseX, mouseY, leftPos + 293, topPos + 92, 9, 7) && listPage + 1 < pages) {
                listPage++;
                return true;
            }
        }

        // Importing applies the held list to the cart locally, tells the server, and shows the
        // cart from its first page.
        if (parsed.supported() && isInside(mouseX, mouseY, leftPos + 245, topPos + 61, 57, 16)) {
            menu.importHeldListLocally();
            sendButton(TradeTerminalMenu.BUTTON_IMPORT_HELD_LIST);
            cartPage = 0;
            setPage(PAGE_CART);
            return true;
        }

        // Exporting only sends the request; no local state changes.
        if (menu.canExportShoppingList() && isInside(mouseX, mouseY, leftPos + 245, topPos + 151, 57, 15)) {
            sendButton(TradeTerminalMenu.BUTTON_EXPORT_CART_LIST);
            return true;
        }

        return false;
    }

    private boolean handleConfirmClick(TradeTerminalBlockEntity terminal, double mouseX, double mouseY) {
        // Both the Back button and "Back to Cart" return to the cart.
        if (isInside(mouseX, mouseY, leftPos + 267, topPos + 28, 36, 14) || isInside(mouseX, mouseY, leftPos + 83, topPos + 149, 74, 16)) {
            setPage(PAGE_CART);
            return true;
        }

        // Same rule as canConfirm in renderConfirm: items in the cart, enough balance, and a
        // station.
        boolean canConfirm = menu.getTotalItemCount() > 0
                && menu.getAccountBalanceCentums() >= menu.getTotalPriceCentums()
                && !terminal.getPickupStations().isEmpty();
        if (canConfirm && isInside(mouseX, mouseY, leftPos + 205, topPos + 149, 91, 16)) {
            // Checkout is only sent; this handler changes neither the page nor the local cart.
            sendButton(TradeTerminalMenu.BUTTON_CHECKOUT);
            return true;
        }
        return false;
    }

    /**
     * Back requires configuration. Every other setup control requires canConfigure, and other
     * players' clicks fall through.
     */
    private boolean handleSetupClick(TradeTerminalBlockEntity terminal, double mouseX, double mouseY) {
        if (isInside(mouseX, mouseY, leftPos + 267, topPos + 28, 36, 14) && terminal.isConfigured()) {
            setPage(PAGE_SHOP);
            return true;
        }

        if (!canConfigure(terminal)) {
            return false;
        }

        if (isInside(mouseX, mouseY, leftPos + 235, topPos + 66, 17, 12)) {
            sendButton(TradeTerminalMenu.BUTTON_THEME_BLUE);
            return true;
        }
        if (isInside(mouseX, mouseY, leftPos + 258, topPos + 66, 17, 12)) {
            sendButton(TradeTerminalMenu.BUTTON_THEME_GREEN);
            return true;
        }
        if (isInside(mouseX, mouseY, leftPos + 281, topPos + 66, 17, 12)) {
            sendButton(TradeTerminalMenu.BUTTON_THEME_RED);
            return true;
        }
        if (!terminal.usesNetworkBranding() && isInside(mouseX, mouseY, leftPos + 145, topPos + 115, 29, 14)) {
            sendButton(TradeTerminalMenu.BUTTON_USE_NETWORK_BRANDING);
            return true;
        }
        if (isInside(mouseX, mouseY, leftPos + 235, topPos + 113, 67, 14)) {
            // The same box sends configure for an unconfigured terminal and toggle-enabled
            // otherwise, matching the label chosen in renderSetup.
            sendButton(terminal.isConfigured() ? TradeTerminalMenu.BUTTON_TOGGLE_ENABLED : TradeTerminalMenu.BUTTON_CONFIGURE);
            return true;
        }
        if (terminal.isConfigured() && isInside(mouseX, mouseY, leftPos + 62, topPos + 168, 55, 9)) {
            sendButton(TradeTerminalMenu.BUTTON_RESET);
            return true;
        }

        return false;
    }

    /**
     * Steps the selected station with wrap-around: from index 0 with delta -1 and 3 stations,
     * floorMod gives 2. With no stations it resets the local index to 0 and sends nothing.
     */
    private void selectStation(int delta) {
        TradeTerminalBlockEntity terminal = getTerminal();
        int count = terminal == null ? 0 : terminal.getPickupStations().size();
        if (count <= 0) {
            menu.selectStationLocally(0);
            return;
        }

        int next = Math.floorMod(menu.getSelectedStationIndex() + delta, count);
        menu.selectStationLocally(next);
        // The button id carries the new absolute index, not the delta.
        sendButton(TradeTerminalMenu.BUTTON_STATION_BASE + next);
    }

    /**
     * Keeps the terminal's category order and drops hidden categories; returns an empty list when
     * the terminal is missing.
     */
    private List<MarketCategory> visibleCategories() {
        TradeTerminalBlockEntity terminal = getTerminal();
        if (terminal == null) {
            return List.of();
        }

        return terminal.getMarketCategories().stream().filter(MarketCategory::visible).toList();
    }

    /**
     * Builds the shop's product list, pairing each match with its index in the full list, and
     * clamps productPage to the result as a side effect.
     */
    private List<ProductView> filteredProducts() {
        TradeTerminalBlockEntity terminal = getTerminal();
        if (terminal == null) {
            return List.of();
        }

        // The query is trimmed and lowercased with Locale.ROOT, so matching is case-insensitive
        // and does not depend on the player's locale.
        String query = searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        List<MarketProduct> all = terminal.getMarketProducts();
        List<ProductView> filtered = new ArrayList<>();

        for (int index = 0; index < all.size(); index++) {
            MarketProduct product = all.get(index);
            if (selectedCategory >= 0) {
                List<MarketCategory> categories = terminal.getMarketCategories();
                // A selection index beyond the current category list filters out every product
                // instead of throwing.
                if (selectedCategory >= categories.size() || !categories.get(selectedCategory).id().equals(product.categoryId())) {
                    continue;
                }
            }
            if (onlyInStock && terminal.getStockCount(product.stack()) <= 0) {
                continue;
            }
            String name = product.stack().getHoverName().getString().toLowerCase(Locale.ROOT);
            // Plain substring match on the display name: "iron" matches both "Iron Ingot" and
            // "Block of Iron".
            if (!query.isBlank() && !name.contains(query)) {
                continue;
            }
            filtered.add(new ProductView(index, product));
        }

        int pages = Math.max(1, (filtered.size() + PRODUCTS_PER_PAGE - 1) / PRODUCTS_PER_PAGE);
        // Callers always get a page in range: 7 matches give 2 pages, so a stored page of 5
        // becomes 1.
        productPage = Math.max(0, Math.min(productPage, pages - 1));
        // Returns an unmodifiable copy.
        return List.copyOf(filtered);
    }

    /**
     * Walks the market list, not the cart map, so rows follow market order and cart ids with no
     * listing are skipped.
     */
    private List<MarketProduct> selectedCartProducts(TradeTerminalBlockEntity terminal) {
        Map<String, Integer> cart = menu.getCart();
        List<MarketProduct> products = new ArrayList<>();
        for (MarketProduct product : terminal.getMarketProducts()) {
            if (cart.getOrDefault(product.id(), 0) > 0) {
                products.add(product);
            }
        }
        return products;
    }

    /**
     * Clamps the menu's index into range. The list must not be empty, which every caller checks
     * first.
     */
    private PickupStationBinding selectedStation(List<PickupStationBinding> stations) {
        return stations.get(Math.max(0, Math.min(menu.getSelectedStationIndex(), stations.size() - 1)));
    }

    /**
     * Linear search by id over all categories, hidden ones included; returns -1 when the id is
     * missing or the terminal is gone.
     */
    private int findCategoryIndex(String id) {
        TradeTerminalBlockEntity terminal = getTerminal();
        if (terminal == null) {
            return -1;
        }
        List<MarketCategory> categories = terminal.getMarketCategories();
        for (int index = 0; index < categories.size(); index++) {
            if (categories.get(index).id().equals(id)) {
                return index;
            }
        }
        return -1;
    }

    private static int findProductIndex(List<MarketProduct> products, String id) {
        for (int index = 0; index < products.size(); index++) {
            if (products.get(index).id().equals(id)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Each null step returns false, so a missing player or terminal never unlocks the setup
     * controls.
     */
    private boolean canConfigure(TradeTerminalBlockEntity terminal) {
        return terminal != null && minecraft != null && minecraft.player != null && terminal.canPlayerConfigure(minecraft.player);
    }

    /**
     * Sends the id through the vanilla container button click, which the server passes to the
     * menu's clickMenuButton; nothing is sent when there is no game mode.
     */
    private void sendButton(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    /**
     * Looked up on every call rather than cached, so a broken or replaced block gives null and the
     * screen shows the unavailable message.
     */
    private TradeTerminalBlockEntity getTerminal() {
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        BlockEntity blockEntity = minecraft.level.getBlockEntity(menu.getBlockPos());
        return blockEntity instanceof TradeTerminalBlockEntity terminal ? terminal : null;
    }

    /**
     * Half-open rectangle: a 14-wide box at x=10 accepts 10 up to 23.99 but not 24.
     */
    private static boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Inclusive distance test on squared values, which avoids a square root.
     */
    private static boolean insideCircle(double mouseX, double mouseY, double centerX, double centerY, double radius) {
        double dx = mouseX - centerX;
        double dy = mouseY - centerY;
        return dx * dx + dy * dy <= radius * radius;
    }

    /**
     * Rejects points outside the bounding box, then clamps x onto the straight segment between the
     * two end centres and measures the distance to that point. For the 88x33 cart pill the radius
     * is 16.5 and the segment runs from x+16.5 to x+71.5.
     */
    private static boolean insideCapsule(double mouseX, double mouseY, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0 || mouseY < y || mouseY >= y + height || mouseX < x || mouseX >= x + width) {
            return false;
        }
        double radius = height / 2.0;
        double centerY = y + radius;
        double leftX = x + radius;
        double rightX = x + width - radius;
        double clampedX = Math.max(leftX, Math.min(mouseX, rightX));
        double dx = mouseX - clampedX;
        double dy = mouseY - centerY;
        return dx * dx + dy * dy <= radius * radius;
    }

    /**
     * Scales about the given top-left corner. Items render at 16 px before scaling, so 0.78 gives
     * about 12.5 px.
     */
    private void renderItemScaled(GuiGraphics graphics, ItemStack stack, int x, int y, float scale) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.renderItem(stack, 0, 0);
        graphics.pose().popPose();
    }

    /**
     * Translates before scaling, so x and y stay in unscaled screen pixels and only the glyphs
     * shrink.
     */
    private void drawScaled(GuiGraphics graphics, String text, float x, float y, float scale, int color, boolean shadow) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, text, 0, 0, color, shadow);
        graphics.pose().popPose();
    }

    private void drawCenteredScaled(GuiGraphics graphics, String text, float centerX, float y, float scale, int color, boolean shadow) {
        // Width is measured unscaled and then multiplied by the scale: a 40-pixel string at 0.5 is
        // centred using 20 px.
        float width = font.width(text) * scale;
        drawScaled(graphics, text, centerX - width / 2.0F, y, scale, color, shadow);
    }

    private void drawDisabledControl(GuiGraphics graphics, int x, int y, int width, int height, String symbol) {
        graphics.fill(x, y, x + width, y + height, 0xFF243A46);
        // Centres the symbol vertically with at least 1 px of top margin: height 9 gives 1.5 and
        // height 7 gives 1.
        drawCenteredScaled(graphics, symbol, x + width / 2.0F, y + Math.max(1.0F, (height - 6) / 2.0F), 0.60F, MUTED, false);
    }

    /**
     * Three nested rectangles 3, 2 and 1 px larger than the box, at a third, half and the full
     * alpha: alpha 64 gives 21, 32 and 64.
     */
    private void drawGlow(GuiGraphics graphics, int x, int y, int width, int height, int color, int alpha) {
        int outer = glowColor(color, alpha / 3);
        int middle = glowColor(color, alpha / 2);
        int inner = glowColor(color, alpha);
        graphics.fill(x - 3, y - 3, x + width + 3, y + height + 3, outer);
        graphics.fill(x - 2, y - 2, x + width + 2, y + height + 2, middle);
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, inner);
    }

    /**
     * Same three-ring scheme as drawGlow, using filled circles of radius +3, +2 and +1.
     */
    private void drawCircularGlow(GuiGraphics graphics, int centerX, int centerY, int radius, int color, int alpha) {
        fillCircle(graphics, centerX, centerY, radius + 3, glowColor(color, alpha / 3));
        fillCircle(graphics, centerX, centerY, radius + 2, glowColor(color, alpha / 2));
        fillCircle(graphics, centerX, centerY, radius + 1, glowColor(color, alpha));
    }

    /**
     * Same scheme as drawGlow, applied to the capsule shape of the cart pill.
     */
    private void drawCapsuleGlow(GuiGraphics graphics, int x, int y, int width, int height, int color, int alpha) {
        fillCapsule(graphics, x - 3, y - 3, width + 6, height + 6, glowColor(color, alpha / 3));
        fillCapsule(graphics, x - 2, y - 2, width + 4, height + 4, glowColor(color, alpha / 2));
        fillCapsule(graphics, x - 1, y - 1, width + 2, height + 2, glowColor(color, alpha));
    }

    /**
     * Fills one pixel row at a time, each row reaching floor(sqrt(r² - y²)) pixels either side of
     * the centre column. Radius 3 gives row widths 1, 5, 5, 7, 5, 5, 1; a negative radius is
     * treated as zero and draws one pixel.
     */
    private void fillCircle(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        int safeRadius = Math.max(0, radius);
        int radiusSquared = safeRadius * safeRadius;

        for (int py = -safeRadius; py <= safeRadius; py++) {
            int span = (int) Math.floor(Math.sqrt(Math.max(0, radiusSquared - py * py)));
            graphics.fill(centerX - span, centerY + py, centerX + span + 1, centerY + py + 1, color);
        }
    }

    /**
     * Samples each row at its pixel centre and extends the straight middle by the circle's offset
     * at that height. Floor and ceil round outward, so the rounded ends are not clipped.
     */
    private void fillCapsule(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        if (width <= 0 || height <= 0) {
            return;
        }
        double radius = height / 2.0;
        double centerY = y + radius;
        double leftX = x + radius;
        double rightX = x + width - radius;

        for (int row = 0; row < height; row++) {
            double py = y + row + 0.5;
            double dy = py - centerY;
            double offset = Math.sqrt(Math.max(0.0, radius * radius - dy * dy));
            int xStart = (int) Math.floor(leftX - offset);
            int xEnd = (int) Math.ceil(rightX + offset);
            graphics.fill(xStart, y + row, xEnd, y + row + 1, color);
        }
    }

    /**
     * Keeps the colour's RGB and replaces its alpha with the given value clamped to 0..255.
     */
    private static int glowColor(int rgb, int alpha) {
        return (rgb & 0x00FFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
    }

    /**
     * The sine of wall-clock milliseconds over 180, mapped to 0..1, adds 0 to 16 to the base
     * alpha. One cycle lasts about 1131 ms (2π x 180), so a base of 48 pulses between 48 and 64.
     */
    private static int hoverPulseAlpha(int baseAlpha) {
        double pulse = (Math.sin(System.currentTimeMillis() / 180.0) + 1.0) * 0.5;
        return Math.min(255, baseAlpha + (int) Math.round(pulse * 16.0));
    }

    /**
     * Theme accent used for glows, dividers, badges and the page frame.
     */
    private static int accent(TradeTerminalTheme theme) {
        return switch (theme) {
            case BLUE -> 0xFF119CE8;
            case GREEN -> 0xFF28E548;
            case RED -> 0xFFFF3030;
        };
    }

    /**
     * Same accent with its alpha byte replaced. Alpha is masked to 8 bits rather than clamped, so
     * 256 becomes 0.
     */
    private static int accentWithAlpha(TradeTerminalTheme theme, int alpha) {
        return accent(theme) & 0x00FFFFFF | (alpha & 0xFF) << 24;
    }

    private static ResourceLocation baseTexture(TradeTerminalTheme theme) {
        return switch (theme) {
            case BLUE -> BASE_BLUE;
            case GREEN -> BASE_GREEN;
            case RED -> BASE_RED;
        };
    }

    private static ResourceLocation itemTexture(TradeTerminalTheme theme) {
        return switch (theme) {
            case BLUE -> ITEM_BLUE;
            case GREEN -> ITEM_GREEN;
            case RED -> ITEM_RED;
        };
    }

    private static ResourceLocation categoryTexture(TradeTerminalTheme theme) {
        return switch (theme) {
            case BLUE -> CATEGORY_BLUE;
            case GREEN -> CATEGORY_GREEN;
            case RED -> CATEGORY_RED;
        };
    }

    private static ResourceLocation selectedTexture(TradeTerminalTheme theme) {
        return switch (theme) {
            case BLUE -> SELECTED_BLUE;
            case GREEN -> SELECTED_GREEN;
            case RED -> SELECTED_RED;
        };
    }

    private static ResourceLocation leftTexture(TradeTerminalTheme theme) {
        return switch (theme) {
            case BLUE -> BLUE_LEFT;
            case GREEN -> GREEN_LEFT;
            case RED -> RED_LEFT;
        };
    }

    private static ResourceLocation rightTexture(TradeTerminalTheme theme) {
        return switch (theme) {
            case BLUE -> BLUE_RIGHT;
            case GREEN -> GREEN_RIGHT;
            case RED -> RED_RIGHT;
        };
    }

    private static ResourceLocation plusTexture(TradeTerminalTheme theme) {
        return switch (theme) {
            case BLUE -> BLUE_PLUS;
            case GREEN -> GREEN_PLUS;
            case RED -> RED_PLUS;
        };
    }

    private static ResourceLocation minusTexture(TradeTerminalTheme theme) {
        return switch (theme) {
            case BLUE -> BLUE_MINUS;
            case GREEN -> GREEN_MINUS;
            case RED -> RED_MINUS;
        };
    }

    private static ResourceLocation questionTexture(TradeTerminalTheme theme) {
        return switch (theme) {
            case BLUE -> QUESTION_BLUE;
            case GREEN -> QUESTION_GREEN;
            case RED -> QUESTION_RED;
        };
    }

    /**
     * Display names of the three themes, shown under the swatches.
     */
    private static String themeName(TradeTerminalTheme theme) {
        return switch (theme) {
            case BLUE -> "Ocean Blue";
            case GREEN -> "Network Green";
            case RED -> "Signal Red";
        };
    }

    /**
     * Treats ten centums as one displayed unit and prints the remainder as a tenth padded with a
     * zero, so 1234 becomes "123.40 NC". Negative amounts show as zero.
     */
    private static String formatPrice(long centums) {
        long safe = Math.max(0L, centums);
        return String.format(Locale.ROOT, "%d.%02d NC", safe / 10L, (safe % 10L) * 10L);
    }

    /**
     * Below 10000 centums it prints like formatPrice without the suffix. From 10000 up it prints
     * thousands of units with one decimal, so 12345 becomes "1.2k".
     */
    private static String formatCompactPrice(long centums) {
        long safe = Math.max(0L, centums);
        if (safe >= 10_000L) {
            return String.format(Locale.ROOT, "%.1fk", safe / 10_000.0);
        }
        return String.format(Locale.ROOT, "%d.%02d", safe / 10L, (safe % 10L) * 10L);
    }

    /**
     * Wraps text by words into at most maximumLines lines that fit maximumWidth pixels at the given
     * scale, marking truncated text with an ellipsis.
     */
    private List<String> wrapTextToWidth(String value, int maximumWidth, float scale, int maximumLines) {
        // Null or blank input gives one empty line, so callers can always draw lines.get(0).
        if (value == null || value.isBlank() || maximumLines <= 0) {
            return List.of("");
        }

        List<String> lines = new ArrayList<>();
        // Splits on runs of whitespace after trimming, so repeated spaces collapse to one in the
        // output.
        String[] words = value.trim().split("\\s+");
        StringBuilder current = new StringBuilder();

        for (String word : words) {
            String candidate = current.isEmpty() ? word : current + " " + word;

            // Greedy fill: the word joins the current line while the scaled width fits. At scale
            // 0.54 and 40 px, up to about 74 unscaled font pixels fit.
            if (font.width(candidate) * scale <= maximumWidth) {
                current.setLength(0);
                current.append(candidate);
                continue;
            }

            // Overflow closes the current line. Reaching the line limit stops the loop, and the
            // remaining words are not placed.
            if (!current.isEmpty()) {
                lines.add(current.toString());
                current.setLength(0);
                if (lines.size() >= maximumLines) {
                    break;
                }
            }

            if (font.width(word) * scale <= maximumWidth) {
                current.append(word);
                continue;
            }

            // A single word too wide for a line is cut by trimToPixelWidth, which appends an
            // ellipsis.
            current.append(trimToPixelWidth(word, maximumWidth, scale));
        }

        // Adds the last partial line if a slot is still free.
        if (!current.isEmpty() && lines.size() < maximumLines) {
            lines.add(current.toString());
        }

        if (lines.isEmpty()) {
            lines.add(trimToPixelWidth(value, maximumWidth, scale));
        }

        if (lines.size() == maximumLines) {
            int consumed = 0;
            for (String line : lines) {
                consumed += line.length();
            }
            // When every line slot is used, compares the characters placed in the lines (spaces
            // included) with the input's non-space character count minus one. If fewer were
            // placed, the last line is re-trimmed with an ellipsis to show that text was dropped.
            if (consumed < value.replace(" ", "").length() - 1) {
                int last = lines.size() - 1;
                lines.set(last, trimToPixelWidth(lines.get(last) + "…", maximumWidth, scale));
            }
        }

        return List.copyOf(lines);
    }

    /**
     * Returns the value unchanged if it fits. Otherwise it drops characters from the end until the
     * text plus "…" fits, which can leave just "…".
     */
    private String trimToPixelWidth(String value, int maximumWidth, float scale) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        if (font.width(value) * scale <= maximumWidth) {
            return value;
        }

        String ellipsis = "…";
        String trimmed = value;
        while (!trimmed.isEmpty() && font.width(trimmed + ellipsis) * scale > maximumWidth) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + ellipsis;
    }

    /**
     * Trims by character count: with a maximum of 18, a 25-character name keeps 17 characters plus
     * "…", 18 in all. Null becomes an empty string.
     */
    private static String trim(String value, int maximum) {
        if (value == null) {
            return "";
        }
        return value.length() <= maximum ? value : value.substring(0, Math.max(0, maximum - 1)) + "…";
    }

    /**
     * Pairs a product with its index in the terminal's full product list, the index the add and
     * remove button ids are built from.
     */
    private record ProductView(int actualIndex, MarketProduct product) {
    }
}
