/*
 * Draws and drives the client side of an economic controller's container menu. Its six tabs each
 * have widgets that are all built up front in init, and updateAll then shows, hides, enables and
 * relabels them on open, after each click and on every container tick. Data is read live from the
 * controller block entity at the menu's position in the client level, and from display lists the
 * menu builds from that controller. Every change, typed text included, reaches the server only as
 * a numbered inventory button click. Selections are local list indices clamped to the current list
 * sizes, and the whole panel is drawn scaled about the screen centre, with mouse input mapped back
 * into the unscaled layout.
 */
package com.jalbevex.createnetworking.content.economics.controller;

import com.jalbevex.createnetworking.content.economics.link.EconomicLinkBlockEntity;
import com.jalbevex.createnetworking.content.economics.market.BankBrandingPreset;
import com.jalbevex.createnetworking.content.economics.market.MarketCategory;
import com.jalbevex.createnetworking.content.economics.market.MarketProduct;
import com.jalbevex.createnetworking.content.economics.market.MarketStockEntry;
import com.jalbevex.createnetworking.content.economics.market.StorageLinkTreeEntry;
import com.jalbevex.createnetworking.content.economics.order.PickupStationBinding;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class EconomicControllerScreen extends AbstractSimiContainerScreen<EconomicControllerMenu> {
    /**
     * Tab ids double as indices into TAB_NAMES and tabButtons, so their order must match the names
     * array; selectTab ignores any id outside that array.
     */
    private static final int TAB_OVERVIEW = 0;
    private static final int TAB_BRANDING = 1;
    private static final int TAB_MARKET = 2;
    private static final int TAB_STORAGE = 3;
    private static final int TAB_ORDERS = 4;
    private static final int TAB_SCREENS = 5;
    private static final String[] TAB_NAMES = { "Overview", "Branding", "Market", "Storage", "Orders", "Screens" };

    /**
     * Colours are packed ARGB ints passed straight to fill and drawString.
     */
    private static final int TEXT = -1383726;
    private static final int MUTED = -5923957;
    private static final int BRASS = -1656739;
    private static final int GREEN = -10101387;
    private static final int YELLOW = -11170;
    private static final int RED = -38808;
    private static final int CYAN = -9185793;
    private static final int OUTER = -15922423;
    private static final int BODY = -15067631;
    private static final int PANEL = -14278889;
    private static final int PANEL_DARK = -15593459;
    private static final int PANEL_HEADER = -12964323;
    private static final int BORDER = -9415125;
    private static final int SLOT = -14673388;
    private static final int SLOT_HIGHLIGHT = -13227235;

    /**
     * Rows per page for each paged list: each sets how many row buttons the create methods build,
     * and page and pageCount divide list sizes by it.
     */
    private static final int CATEGORY_ROWS = 4;
    private static final int PRODUCT_ROWS = 5;
    private static final int STORAGE_ROWS = 6;
    private static final int SCREEN_ROWS = 5;
    private static final int STATION_ROWS = 4;
    /**
     * Upper bound on the drawing scale; getUiScale only goes lower than this to fit small windows,
     * never higher.
     */
    private static final float BASE_UI_SCALE = 0.90F;
    /**
     * Gap kept on each side of the scaled panel when fitting it to the window.
     */
    private static final float UI_EDGE_MARGIN = 12.0F;
    /**
     * Filled over the whole window, unscaled, before the scaled panel is drawn.
     */
    private static final int FULLSCREEN_DIM = -1728053248;

    /**
     * The tab whose widgets are made visible; its own tab button is disabled as the selected
     * marker.
     */
    private int activeTab = TAB_OVERVIEW;
    /**
     * Selection indices are positions in the controller's or menu's lists, not row numbers;
     * clampLocalSelections pulls each back into range on every update, and an empty list gives 0.
     */
    private int selectedCategoryIndex;
    private int categoryPage;
    private int selectedProductIndex;
    private int selectedStockIndex;
    /**
     * Registry id of the selected warehouse item, used by reconcileSelectedStock to find the same
     * item again when the list changes order or size; empty means no remembered selection.
     */
    private String selectedStockKey = "";
    private int productPage;
    /**
     * Starts in listing mode.
     */
    private int marketEditorMode = 1;
    private int selectedStorageIndex;
    private int storagePage;
    /**
     * Packed block positions of storage nodes whose children are hidden; keyed by position rather
     * than index so collapse state survives the tree being rebuilt or reordered.
     */
    private final Set<Long> collapsedStorageNodes = new HashSet<>();
    private int selectedScreenIndex;
    private int screenPage;
    private int selectedStationIndex;
    private int stationPage;

    /**
     * Kept in TAB_NAMES order so updateAll can pair each button with its tab by index.
     */
    private final List<Button> tabButtons = new ArrayList<>();
    private EditBox bankNameBox;
    private Button bankNameSaveButton;
    private Button brandingBlueButton;
    private Button brandingGreenButton;
    private Button brandingRedButton;
    private Button brandingResetOverridesButton;

    private final List<Button> categoryButtons = new ArrayList<>();
    private final List<Button> productButtons = new ArrayList<>();
    private Button categoryPreviousButton;
    private Button categoryNextButton;
    private Button productPreviousButton;
    private Button productNextButton;
    private EditBox categoryNameBox;
    private Button categorySaveNameButton;
    private Button categoryAddButton;
    private Button categoryIconButton;
    private Button categoryVisibleButton;
    private Button categoryMoveUpButton;
    private Button categoryMoveDownButton;
    private Button categoryRemoveButton;
    private Button productAddButton;
    private Button productToggleButton;
    private Button productRemoveButton;
    private Button productPriceMinusOneButton;
    private Button productPricePlusOneButton;
    private Button productPriceMinusTenButton;
    private Button productPricePlusTenButton;
    private Button productCategoryPreviousButton;
    private Button productCategoryNextButton;
    private Button marketEditorToggleButton;

    private final List<Button> storageButtons = new ArrayList<>();
    private Button storagePreviousButton;
    private Button storageNextButton;
    private Button storageRefreshButton;
    private Button storageRemoveButton;
    private Button storageClearButton;

    private final List<Button> screenButtons = new ArrayList<>();
    private Button screenPreviousPageButton;
    private Button screenNextPageButton;
    private Button identifyButton;
    private Button screenModeButton;
    private Button screenRemoveButton;
    private Button screenSaveNameButton;
    private EditBox screenNameBox;

    private final List<Button> stationButtons = new ArrayList<>();
    private Button stationPreviousButton;
    private Button stationNextButton;
    private EditBox stationNameBox;
    private Button stationSaveNameButton;

    public EconomicControllerScreen(EconomicControllerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Requests a 390 by 282 window; every widget and panel offset below is laid out inside
        // that area.
        setWindowSize(390, 282);
    }

    @Override
    protected void init() {
        // The base init places leftPos and topPos, which every widget position below is offset
        // from, so it must run before any widget is created.
        super.init();
        int x = leftPos;
        int y = topPos;

        // init can run again on the same screen, for example after a resize, so the row lists are
        // cleared to keep only the buttons built by this pass.
        tabButtons.clear();
        for (int index = 0; index < TAB_NAMES.length; index++) {
            // The loop index is copied into a final local so each lambda captures its own tab; tab
            // i starts at x + 14 + 61 * i, so the sixth tab spans x + 319 to x + 377.
            final int tab = index;
            Button button = Button.builder(Component.literal(TAB_NAMES[index]), ignored -> selectTab(tab))
                    .bounds(x + 14 + index * 61, y + 38, 58, 20)
                    .build();
            tabButtons.add(button);
            addRenderableWidget(button);
        }

        createBrandingWidgets(x, y);
        createMarketWidgets(x, y);
        createStorageWidgets(x, y);
        createOrdersWidgets(x, y);
        createScreenWidgets(x, y);
        // forceText true loads every edit box from the controller on open, even a focused one.
        updateAll(true);
    }

    private void createBrandingWidgets(int x, int y) {
        // Typing does not save; the value goes out only through saveBankName, from the Save button
        // or a submit key in keyPressed.
        bankNameBox = new EditBox(font, x + 28, y + 101, 190, 18, Component.literal("Bank name"));
        bankNameBox.setMaxLength(32);
        bankNameBox.setHint(Component.literal("Bank Name"));
        addRenderableWidget(bankNameBox);
        bankNameSaveButton = addRenderableWidget(Button.builder(Component.literal("Save"), ignored -> saveBankName())
                .bounds(x + 224, y + 100, 110, 20)
                .build());

        // Preset buttons only send their click id; updateBrandingWidgets disables whichever
        // matches the controller's current preset.
        brandingBlueButton = addRenderableWidget(Button.builder(Component.literal("CN Blue"), ignored -> sendButton(EconomicControllerMenu.BUTTON_BRANDING_BLUE))
                .bounds(x + 32, y + 165, 94, 20)
                .build());
        brandingGreenButton = addRenderableWidget(Button.builder(Component.literal("CN Green"), ignored -> sendButton(EconomicControllerMenu.BUTTON_BRANDING_GREEN))
                .bounds(x + 136, y + 165, 94, 20)
                .build());
        brandingRedButton = addRenderableWidget(Button.builder(Component.literal("CN Red"), ignored -> sendButton(EconomicControllerMenu.BUTTON_BRANDING_RED))
                .bounds(x + 240, y + 165, 94, 20)
                .build());
        brandingResetOverridesButton = addRenderableWidget(Button.builder(Component.literal("Apply network preset to all devices"), ignored -> sendButton(EconomicControllerMenu.BUTTON_RESET_BRANDING_OVERRIDES))
                .bounds(x + 58, y + 219, 274, 20)
                .build());
    }

    /**
     * Category and warehouse row buttons read the page field when clicked, so one button picks a
     * different entry on each page; for example, row 2 on category page 1 selects index 1 * 4 + 2
     * = 6.
     */
    private void createMarketWidgets(int x, int y) {
        categoryButtons.clear();
        for (int row = 0; row < CATEGORY_ROWS; row++) {
            final int rowIndex = row;
            Button button = Button.builder(Component.literal("-"), ignored -> selectCategory(categoryPage * CATEGORY_ROWS + rowIndex))
                    .bounds(x + 18, y + 94 + row * 28, 106, 22)
                    .build();
            categoryButtons.add(button);
            addRenderableWidget(button);
        }
        categoryPreviousButton = addRenderableWidget(Button.builder(Component.literal("<"), ignored -> changeCategoryPage(-1))
                .bounds(x + 18, y + 248, 28, 18)
                .build());
        categoryNextButton = addRenderableWidget(Button.builder(Component.literal(">"), ignored -> changeCategoryPage(1))
                .bounds(x + 96, y + 248, 28, 18)
                .build());
        categoryAddButton = addRenderableWidget(Button.builder(Component.literal("+ Category"), ignored -> sendButton(EconomicControllerMenu.BUTTON_ADD_CATEGORY))
                .bounds(x + 18, y + 222, 106, 18)
                .build());

        productButtons.clear();
        for (int row = 0; row < PRODUCT_ROWS; row++) {
            final int rowIndex = row;
            Button button = Button.builder(Component.literal("-"), ignored -> selectMarketEntry(productPage * PRODUCT_ROWS + rowIndex))
                    .bounds(x + 140, y + 94 + row * 24, 110, 20)
                    .build();
            productButtons.add(button);
            addRenderableWidget(button);
        }
        productPreviousButton = addRenderableWidget(Button.builder(Component.literal("<"), ignored -> changeProductPage(-1))
                .bounds(x + 140, y + 248, 28, 18)
                .build());
        productNextButton = addRenderableWidget(Button.builder(Component.literal(">"), ignored -> changeProductPage(1))
                .bounds(x + 222, y + 248, 28, 18)
                .build());
        // Shares its bounds with productToggleButton; updateMarketWidgets shows the add button
        // only for unlisted items and the toggle only for listed ones, so the two never show
        // together.
        productAddButton = addRenderableWidget(Button.builder(Component.literal("Offer for Sale"), ignored -> addMarketItem())
                .bounds(x + 266, y + 150, 104, 18)
                .build());

        // The category name box has no save-on-type; saveCategoryName sends it from the Save Name
        // button or a submit key.
        categoryNameBox = new EditBox(font, x + 266, y + 94, 78, 18, Component.literal("Category"));
        categoryNameBox.setMaxLength(24);
        addRenderableWidget(categoryNameBox);
        categorySaveNameButton = addRenderableWidget(Button.builder(Component.literal("Save Name"), ignored -> saveCategoryName())
                .bounds(x + 266, y + 116, 104, 18)
                .build());
        categoryIconButton = addRenderableWidget(Button.builder(Component.literal("Use Held Icon"), ignored -> sendButton(EconomicControllerMenu.BUTTON_CATEGORY_USE_HELD_ICON))
                .bounds(x + 266, y + 138, 104, 18)
                .build());
        categoryVisibleButton = addRenderableWidget(Button.builder(Component.literal("Visible"), ignored -> sendButton(EconomicControllerMenu.BUTTON_CATEGORY_TOGGLE_VISIBLE))
                .bounds(x + 266, y + 160, 104, 18)
                .build());
        // After the move is sent, the local selection steps up with the category so it stays
        // highlighted; Math.max holds the top row at 0.
        categoryMoveUpButton = addRenderableWidget(Button.builder(Component.literal("Up"), ignored -> { sendButton(EconomicControllerMenu.BUTTON_CATEGORY_MOVE_UP); selectedCategoryIndex = Math.max(0, selectedCategoryIndex - 1); })
                .bounds(x + 266, y + 190, 50, 18)
                .build());
        // Mirrors Up, stepping the selection down but no further than the last category index.
        categoryMoveDownButton = addRenderableWidget(Button.builder(Component.literal("Down"), ignored -> { sendButton(EconomicControllerMenu.BUTTON_CATEGORY_MOVE_DOWN); selectedCategoryIndex = Math.min(countCategories() - 1, selectedCategoryIndex + 1); })
                .bounds(x + 320, y + 190, 50, 18)
                .build());
        categoryRemoveButton = addRenderableWidget(Button.builder(Component.literal("Remove"), ignored -> sendButton(EconomicControllerMenu.BUTTON_CATEGORY_REMOVE))
                .bounds(x + 266, y + 214, 104, 18)
                .build());

        productToggleButton = addRenderableWidget(Button.builder(Component.literal("For Sale"), ignored -> sendButton(EconomicControllerMenu.BUTTON_PRODUCT_TOGGLE))
                .bounds(x + 266, y + 150, 104, 18)
                .build());
        productRemoveButton = addRenderableWidget(Button.builder(Component.literal("Remove Listing"), ignored -> sendButton(EconomicControllerMenu.BUTTON_PRODUCT_REMOVE))
                .bounds(x + 266, y + 174, 104, 18)
                .build());
        productPriceMinusTenButton = addRenderableWidget(Button.builder(Component.literal("-10"), ignored -> sendButton(EconomicControllerMenu.BUTTON_PRODUCT_PRICE_MINUS_10))
                .bounds(x + 266, y + 206, 22, 18)
                .build());
        productPriceMinusOneButton = addRenderableWidget(Button.builder(Component.literal("-1"), ignored -> sendButton(EconomicControllerMenu.BUTTON_PRODUCT_PRICE_MINUS_1))
                .bounds(x + 292, y + 206, 22, 18)
                .build());
        productPricePlusOneButton = addRenderableWidget(Button.builder(Component.literal("+1"), ignored -> sendButton(EconomicControllerMenu.BUTTON_PRODUCT_PRICE_PLUS_1))
                .bounds(x + 322, y + 206, 22, 18)
                .build());
        productPricePlusTenButton = addRenderableWidget(Button.builder(Component.literal("+10"), ignored -> sendButton(EconomicControllerMenu.BUTTON_PRODUCT_PRICE_PLUS_10))
                .bounds(x + 348, y + 206, 22, 18)
                .build());
        productCategoryPreviousButton = addRenderableWidget(Button.builder(Component.literal("< Cat"), ignored -> sendButton(EconomicControllerMenu.BUTTON_PRODUCT_CATEGORY_PREVIOUS))
                .bounds(x + 266, y + 230, 50, 18)
                .build());
        productCategoryNextButton = addRenderableWidget(Button.builder(Component.literal("Cat >"), ignored -> sendButton(EconomicControllerMenu.BUTTON_PRODUCT_CATEGORY_NEXT))
                .bounds(x + 320, y + 230, 50, 18)
                .build());
        // Mode cycling is local only and sends nothing; updateAll runs at once so the matching
        // editor buttons swap in without waiting for the next tick.
        marketEditorToggleButton = addRenderableWidget(Button.builder(Component.literal("Pricing Page"), ignored -> {
                    cycleMarketEditorMode();
                    updateAll(false);
                })
                .bounds(x + 266, y + 252, 104, 18)
                .build());
    }

    /**
     * Storage rows pass only their row number, because the row must be mapped through the
     * collapsed-tree view in selectStorageVisible rather than straight into the full tree.
     */
    private void createStorageWidgets(int x, int y) {
        storageButtons.clear();
        for (int row = 0; row < STORAGE_ROWS; row++) {
            final int rowIndex = row;
            Button button = Button.builder(Component.literal("-"), ignored -> selectStorageVisible(rowIndex))
                    .bounds(x + 20, y + 94 + row * 22, 228, 19)
                    .build();
            storageButtons.add(button);
            addRenderableWidget(button);
        }
        storagePreviousButton = addRenderableWidget(Button.builder(Component.literal("<"), ignored -> changeStoragePage(-1))
                .bounds(x + 20, y + 228, 28, 18)
                .build());
        storageNextButton = addRenderableWidget(Button.builder(Component.literal(">"), ignored -> changeStoragePage(1))
                .bounds(x + 220, y + 228, 28, 18)
                .build());
        // Refresh is never disabled by updateStorageWidgets; only Detach and Clear depend on the
        // tree being non-empty.
        storageRefreshButton = addRenderableWidget(Button.builder(Component.literal("Refresh"), ignored -> sendButton(EconomicControllerMenu.BUTTON_REFRESH_STOCK))
                .bounds(x + 270, y + 170, 96, 20)
                .build());
        storageRemoveButton = addRenderableWidget(Button.builder(Component.literal("Detach Node"), ignored -> sendButton(EconomicControllerMenu.BUTTON_REMOVE_STORAGE))
                .bounds(x + 270, y + 194, 96, 20)
                .build());
        storageClearButton = addRenderableWidget(Button.builder(Component.literal("Clear Roots"), ignored -> sendButton(EconomicControllerMenu.BUTTON_CLEAR_STORAGE))
                .bounds(x + 270, y + 218, 96, 20)
                .build());
    }

    /**
     * Station rows also read stationPage when clicked; four rows 27 pixels apart fill y + 94 to y
     * + 197, just above the page buttons at y + 208.
     */
    private void createOrdersWidgets(int x, int y) {
        stationButtons.clear();
        for (int row = 0; row < STATION_ROWS; row++) {
            final int rowIndex = row;
            Button button = Button.builder(Component.literal("-"), ignored -> selectStation(stationPage * STATION_ROWS + rowIndex))
                    .bounds(x + 20, y + 94 + row * 27, 166, 22)
                    .build();
            stationButtons.add(button);
            addRenderableWidget(button);
        }
        stationPreviousButton = addRenderableWidget(Button.builder(Component.literal("<"), ignored -> changeStationPage(-1))
                .bounds(x + 20, y + 208, 28, 18)
                .build());
        stationNextButton = addRenderableWidget(Button.builder(Component.literal(">"), ignored -> changeStationPage(1))
                .bounds(x + 158, y + 208, 28, 18)
                .build());
        // The hint is shown only while the box is empty.
        stationNameBox = new EditBox(font, x + 208, y + 108, 150, 18, Component.literal("Station name"));
        stationNameBox.setMaxLength(32);
        stationNameBox.setHint(Component.literal("Pickup Station"));
        addRenderableWidget(stationNameBox);
        stationSaveNameButton = addRenderableWidget(Button.builder(Component.literal("Save Station Name"), ignored -> saveStationName())
                .bounds(x + 208, y + 132, 150, 20)
                .build());
    }

    private void createScreenWidgets(int x, int y) {
        screenButtons.clear();
        for (int row = 0; row < SCREEN_ROWS; row++) {
            final int rowIndex = row;
            Button button = Button.builder(Component.literal("-"), ignored -> selectScreen(screenPage * SCREEN_ROWS + rowIndex))
                    .bounds(x + 18, y + 94 + row * 26, 146, 21)
                    .build();
            screenButtons.add(button);
            addRenderableWidget(button);
        }
        screenPreviousPageButton = addRenderableWidget(Button.builder(Component.literal("<"), ignored -> changeScreenPage(-1))
                .bounds(x + 18, y + 248, 30, 18)
                .build());
        screenNextPageButton = addRenderableWidget(Button.builder(Component.literal(">"), ignored -> changeScreenPage(1))
                .bounds(x + 134, y + 248, 30, 18)
                .build());
        // Enabled by updateScreenWidgets only for a player allowed to configure and when at least
        // one screen is bound; while identifying, its label becomes a countdown.
        identifyButton = addRenderableWidget(Button.builder(Component.literal("Identify Screens"), ignored -> sendButton(EconomicControllerMenu.BUTTON_IDENTIFY_ALL))
                .bounds(x + 188, y + 94, 172, 20)
                .build());

        screenNameBox = new EditBox(font, x + 188, y + 142, 172, 18, Component.literal("Screen name"));
        screenNameBox.setMaxLength(28);
        addRenderableWidget(screenNameBox);
        screenSaveNameButton = addRenderableWidget(Button.builder(Component.literal("Save Name"), ignored -> saveScreenName())
                .bounds(x + 188, y + 164, 172, 18)
                .build());
        // The selected screen index is sent again right before the action click, so the server's
        // selection is the screen highlighted here when the action arrives.
        screenModeButton = addRenderableWidget(Button.builder(Component.literal("Mode"), ignored -> {
                    sendSelectedScreen();
                    sendButton(EconomicControllerMenu.BUTTON_CYCLE_MODE);
                })
                .bounds(x + 188, y + 196, 172, 20)
                .build());
        // Same ordering as the mode button: select first, then remove.
        screenRemoveButton = addRenderableWidget(Button.builder(Component.literal("Remove"), ignored -> {
                    sendSelectedScreen();
                    sendButton(EconomicControllerMenu.BUTTON_REMOVE_SCREEN);
                })
                .bounds(x + 278, y + 222, 82, 20)
                .build());
    }

    // Editor modes: 0 = categories, 1 = listings, 2 = pricing
    private void cycleMarketEditorMode() {
        // Steps categories, listings, pricing and back to categories; any unexpected value falls
        // back to categories.
        marketEditorMode = switch (marketEditorMode) {
            case 0 -> 1;
            case 1 -> 2;
            default -> 0;
        };
    }

    /**
     * Title drawn by renderBg on the right-hand market panel for the current mode.
     */
    private String currentMarketPanelTitle() {
        return switch (marketEditorMode) {
            case 0 -> "Category Editor";
            case 2 -> "Price & Category";
            default -> "Listing Setup";
        };
    }

    /**
     * Labels the toggle with the mode the next click leads to, not the current one.
     */
    private String nextMarketModeLabel() {
        return switch (marketEditorMode) {
            case 0 -> "Manage Listings";
            case 1 -> "Price / Category";
            default -> "Edit Categories";
        };
    }

    private boolean isCategoryEditorMode() {
        return marketEditorMode == 0;
    }

    private boolean isListingMode() {
        return marketEditorMode == 1;
    }

    private boolean isPricingMode() {
        return marketEditorMode == 2;
    }

    private void selectTab(int tab) {
        if (tab < 0 || tab >= TAB_NAMES.length) {
            return;
        }
        activeTab = tab;
        updateAll(false);
    }

    /**
     * The index is sent as an offset from the category base id; the name box is then forced to
     * show the new category's name even if it has focus.
     */
    private void selectCategory(int index) {
        selectedCategoryIndex = index;
        sendButton(EconomicControllerMenu.BUTTON_SELECT_CATEGORY_BASE + index);
        updateCategoryName(true);
        updateAll(false);
    }

    private void selectProduct(int index) {
        selectedProductIndex = index;
        sendButton(EconomicControllerMenu.BUTTON_SELECT_PRODUCT_BASE + index);
        updateAll(false);
    }

    /**
     * Records both the index and the item's registry key so the selection can be found again after
     * the warehouse list changes; an index outside the list clears the key but is still sent.
     */
    private void selectStock(int index) {
        selectedStockIndex = index;
        EconomicControllerBlockEntity controller = getController();
        // Uses the same menu display list the warehouse rows are drawn from, so the index refers
        // to the row the player clicked.
        List<MarketStockEntry> items = controller == null ? List.of() : menu.getMarketItemsForDisplay(controller);
        if (index >= 0 && index < items.size()) {
            selectedStockKey = marketStackKey(items.get(index).stack());
        } else {
            selectedStockKey = "";
        }
        sendButton(EconomicControllerMenu.BUTTON_SELECT_STOCK_BASE + index);
        updateAll(false);
    }

    /**
     * Warehouse rows select stock entries rather than configured products; the index is passed
     * through unchanged.
     */
    private void selectMarketEntry(int index) {
        selectStock(index);
    }

    /**
     * Re-sends the category and stock selections ahead of the add click so both are set on the
     * server first; the clicks go out in this order, with the add last.
     */
    private void addMarketItem() {
        sendButton(EconomicControllerMenu.BUTTON_SELECT_CATEGORY_BASE + selectedCategoryIndex);
        sendButton(EconomicControllerMenu.BUTTON_SELECT_STOCK_BASE + selectedStockIndex);
        sendButton(EconomicControllerMenu.BUTTON_ADD_STOCK_PRODUCT);
        updateAll(false);
    }

    /**
     * Maps a visible row to its entry in the collapsed view, then uses that entry's index in the
     * full tree for both the local selection and the server click. Rows past the end of the view
     * do nothing.
     */
    private void selectStorageVisible(int row) {
        List<VisibleStorageEntry> visible = visibleStorageEntries();
        int visibleIndex = storagePage * STORAGE_ROWS + row;
        if (visibleIndex >= 0 && visibleIndex < visible.size()) {
            VisibleStorageEntry selected = visible.get(visibleIndex);
            selectedStorageIndex = selected.fullIndex();
            // Clicking a node with children also flips its collapsed state: Set.add returns false
            // when the key was already present, and the key is then removed instead.
            if (selected.entry().childCount() > 0) {
                long key = selected.entry().position().asLong();
                if (!collapsedStorageNodes.add(key)) {
                    collapsedStorageNodes.remove(key);
                }
            }
            sendButton(EconomicControllerMenu.BUTTON_SELECT_STORAGE_BASE + selectedStorageIndex);
            updateAll(false);
        }
    }

    private void selectStation(int index) {
        selectedStationIndex = index;
        sendButton(EconomicControllerMenu.BUTTON_SELECT_STATION_BASE + index);
        updateStationName(true);
        updateAll(false);
    }

    private void changeStationPage(int delta) {
        stationPage = page(stationPage, delta, countStations(), STATION_ROWS);
        updateAll(false);
    }

    private void selectScreen(int index) {
        selectedScreenIndex = index;
        sendSelectedScreen();
        updateScreenName(true);
        updateAll(false);
    }

    private void changeCategoryPage(int delta) {
        categoryPage = page(categoryPage, delta, countCategories(), CATEGORY_ROWS);
        updateAll(false);
    }

    private void changeProductPage(int delta) {
        productPage = page(productPage, delta, countMarketEntries(), PRODUCT_ROWS);
        updateAll(false);
    }

    /**
     * Pages over the visible rows rather than the full tree, since children of collapsed nodes
     * take no rows.
     */
    private void changeStoragePage(int delta) {
        storagePage = page(storagePage, delta, visibleStorageEntries().size(), STORAGE_ROWS);
        updateAll(false);
    }

    private void changeScreenPage(int delta) {
        screenPage = page(screenPage, delta, countScreens(), SCREEN_ROWS);
        updateAll(false);
    }

    /**
     * Moves by delta, then clamps between the first and last page. For example, 9 items at 4 rows
     * gives (9 + 3) / 4 = 3 pages, so page 2 plus 1 stays at 2; 0 items still gives one page and
     * page 0.
     */
    private static int page(int current, int delta, int count, int rows) {
        int pages = Math.max(1, (count + rows - 1) / rows);
        return Math.max(0, Math.min(pages - 1, current + delta));
    }

    /**
     * Always at least one page, so the page counters read 1 / 1 for empty lists; 5 items at 5 rows
     * gives 1 page and 6 items gives 2.
     */
    private static int pageCount(int count, int rows) {
        return Math.max(1, (count + rows - 1) / rows);
    }

    /**
     * The four save methods share sendText and differ only in their clear, append base and save
     * ids.
     */
    private void saveBankName() {
        sendText(bankNameBox.getValue(), EconomicControllerMenu.BUTTON_BANK_NAME_CLEAR, EconomicControllerMenu.BUTTON_BANK_NAME_APPEND_BASE, EconomicControllerMenu.BUTTON_SAVE_BANK_NAME);
    }

    private void saveCategoryName() {
        sendText(categoryNameBox.getValue(), EconomicControllerMenu.BUTTON_CATEGORY_NAME_CLEAR, EconomicControllerMenu.BUTTON_CATEGORY_NAME_APPEND_BASE, EconomicControllerMenu.BUTTON_SAVE_CATEGORY_NAME);
    }

    private void saveScreenName() {
        sendText(screenNameBox.getValue(), EconomicControllerMenu.BUTTON_SCREEN_NAME_CLEAR, EconomicControllerMenu.BUTTON_SCREEN_NAME_APPEND_BASE, EconomicControllerMenu.BUTTON_SAVE_SCREEN_NAME);
    }

    private void saveStationName() {
        sendText(stationNameBox.getValue(), EconomicControllerMenu.BUTTON_STATION_NAME_CLEAR, EconomicControllerMenu.BUTTON_STATION_NAME_APPEND_BASE, EconomicControllerMenu.BUTTON_SAVE_STATION_NAME);
    }

    // Text is transmitted as button clicks: clear, one click per character offset from appendBase, then save
    private void sendText(String value, int clearId, int appendBase, int saveId) {
        sendButton(clearId);
        for (int index = 0; index < value.length(); index++) {
            // Each char is a UTF-16 code unit added to appendBase, so "Ab" sends appendBase + 65,
            // then appendBase + 98; an empty value sends only the clear and save clicks.
            sendButton(appendBase + value.charAt(index));
        }
        sendButton(saveId);
    }

    private void sendSelectedScreen() {
        sendButton(EconomicControllerMenu.BUTTON_SELECT_SCREEN_BASE + selectedScreenIndex);
    }

    /**
     * Goes through the client game mode's container button click, tagged with this menu's
     * container id; when the client or its game mode is absent, the click is dropped without
     * notice.
     */
    private void sendButton(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    /**
     * Refreshes every widget each tick so server-synced changes appear; forceText false keeps a
     * focused edit box from being overwritten while the player types.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        updateAll(false);
    }

    /**
     * Each count returns 0 when no controller block entity is found, and clamp and page turn that
     * into index 0 and a single page.
     */
    private int countCategories() {
        EconomicControllerBlockEntity controller = getController();
        return controller == null ? 0 : controller.getMarketCategories().size();
    }

    private int countProducts() {
        EconomicControllerBlockEntity controller = getController();
        return controller == null ? 0 : controller.getMarketProducts().size();
    }

    /**
     * Counts the menu's warehouse display list, the same list the product rows show, rather than
     * the configured products.
     */
    private int countStock() {
        EconomicControllerBlockEntity controller = getController();
        return controller == null ? 0 : menu.getMarketItemsForDisplay(controller).size();
    }

    private int countMarketEntries() {
        return countStock();
    }

    private int countStorage() {
        EconomicControllerBlockEntity controller = getController();
        return controller == null ? 0 : menu.getStorageTreeForDisplay(controller).size();
    }

    private int countStations() {
        EconomicControllerBlockEntity controller = getController();
        return controller == null ? 0 : controller.getPickupStations().size();
    }

    private int countScreens() {
        EconomicControllerBlockEntity controller = getController();
        return controller == null ? 0 : controller.getScreenCount();
    }

    /**
     * Runs first in every updateAll so later code can index any non-empty list with these
     * selections.
     */
    private void clampLocalSelections() {
        selectedCategoryIndex = clamp(selectedCategoryIndex, countCategories());
        selectedProductIndex = clamp(selectedProductIndex, countProducts());
        selectedStockIndex = clamp(selectedStockIndex, countStock());
        selectedStorageIndex = clamp(selectedStorageIndex, countStorage());
        selectedScreenIndex = clamp(selectedScreenIndex, countScreens());
        selectedStationIndex = clamp(selectedStationIndex, countStations());

        // Pages are re-clamped with a delta of 0, so when a list shrinks, the page falls back to
        // its new last page.
        categoryPage = page(categoryPage, 0, countCategories(), CATEGORY_ROWS);
        productPage = page(productPage, 0, countMarketEntries(), PRODUCT_ROWS);
        storagePage = page(storagePage, 0, visibleStorageEntries().size(), STORAGE_ROWS);
        screenPage = page(screenPage, 0, countScreens(), SCREEN_ROWS);
        stationPage = page(stationPage, 0, countStations(), STATION_ROWS);
    }

    /**
     * For example, value 7 with count 5 gives 4, a negative value gives 0, and count 0 gives 0
     * whatever the value.
     */
    private static int clamp(int value, int count) {
        if (count <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(value, count - 1));
    }

    /**
     * Clamps selections, then runs each tab's update; every update sets visibility for its own
     * widgets, so widgets of inactive tabs end up hidden.
     */
    private void updateAll(boolean forceText) {
        clampLocalSelections();
        EconomicControllerBlockEntity controller = getController();

        for (int index = 0; index < tabButtons.size(); index++) {
            Button button = tabButtons.get(index);
            button.setMessage(Component.literal(TAB_NAMES[index]));
            button.active = index != activeTab;
        }

        updateBrandingWidgets(controller, forceText);
        updateMarketWidgets(controller, forceText);
        updateStorageWidgets(controller);
        updateOrdersWidgets(controller, forceText);
        updateScreenWidgets(controller, forceText);
    }

    private void updateBrandingWidgets(EconomicControllerBlockEntity controller, boolean forceText) {
        boolean visible = activeTab == TAB_BRANDING;
        bankNameBox.visible = visible;
        bankNameSaveButton.visible = visible;
        brandingBlueButton.visible = visible;
        brandingGreenButton.visible = visible;
        brandingRedButton.visible = visible;
        brandingResetOverridesButton.visible = visible;
        // The name box is reloaded only while its tab is shown and, unless forced, only when it is
        // not focused.
        if (visible && controller != null && (forceText || !bankNameBox.isFocused())) {
            bankNameBox.setValue(controller.getConfiguredBankName());
        }
        // With no controller, the preset buttons keep whatever enabled state they last had.
        if (controller != null) {
            brandingBlueButton.active = controller.getBrandingPreset() != BankBrandingPreset.CN_BLUE;
            brandingGreenButton.active = controller.getBrandingPreset() != BankBrandingPreset.CN_GREEN;
            brandingRedButton.active = controller.getBrandingPreset() != BankBrandingPreset.CN_RED;
        }
    }

    /**
     * The left column lists categories and the middle column lists warehouse stock from the menu,
     * not configured products; products are matched to stock items to mark and edit listings, and
     * the right panel's buttons depend on the editor mode and on whether the selected item is
     * listed.
     */
    private void updateMarketWidgets(EconomicControllerBlockEntity controller, boolean forceText) {
        boolean visible = activeTab == TAB_MARKET;
        List<MarketCategory> categories = controller == null ? List.of() : controller.getMarketCategories();
        List<MarketProduct> products = controller == null ? List.of() : controller.getMarketProducts();
        List<MarketStockEntry> items = controller == null ? List.of() : menu.getMarketItemsForDisplay(controller);
        // Reconciled before the rows are labelled, so the ▶ marker and the disabled row follow the
        // same item after the list reorders.
        reconcileSelectedStock(items);

        int categoryStart = categoryPage * CATEGORY_ROWS;
        for (int row = 0; row < categoryButtons.size(); row++) {
            Button button = categoryButtons.get(row);
            int index = categoryStart + row;
            button.visible = visible && index < categories.size();
            if (button.visible) {
                MarketCategory category = categories.get(index);
                // trim keeps names to 13 characters, the ellipsis included.
                button.setMessage(Component.literal((index == selectedCategoryIndex ? "▶ " : "  ") + trim(category.name(), 13)));
                button.active = index != selectedCategoryIndex;
            }
        }
        categoryPreviousButton.visible = visible;
        categoryNextButton.visible = visible;
        categoryAddButton.visible = visible;
        categoryPreviousButton.active = categoryPage > 0;
        categoryNextButton.active = categoryPage + 1 < pageCount(categories.size(), CATEGORY_ROWS);

        int productStart = productPage * PRODUCT_ROWS;
        for (int row = 0; row < productButtons.size(); row++) {
            Button button = productButtons.get(row);
            int index = productStart + row;
            button.visible = visible && index < items.size();
            if (button.visible) {
                MarketStockEntry entry = items.get(index);
                MarketProduct configured = findConfigured(products, entry.stack());
                // A filled dot means listed and for sale, a hollow dot means listed but not for
                // sale, and unlisted stock gets no marker.
                String marker = configured == null ? "" : configured.enabled() ? "● " : "○ ";
                // Counts above 9999 are shown as 9999+ to keep rows narrow.
                String amount = entry.count() > 9999L ? "9999+" : Long.toString(entry.count());
                button.setMessage(Component.literal(
                        (index == selectedStockIndex ? "▶ " : "  ")
                                + marker
                                + trim(entry.stack().getHoverName().getString(), 12)
                                + "  " + amount
                ));
                button.active = index != selectedStockIndex;
            }
        }
        productPreviousButton.visible = visible;
        productNextButton.visible = visible;
        productPreviousButton.active = productPage > 0;
        productNextButton.active = productPage + 1 < pageCount(items.size(), PRODUCT_ROWS);

        boolean categoryEditor = visible && isCategoryEditorMode();
        categoryNameBox.visible = categoryEditor;
        categorySaveNameButton.visible = categoryEditor;
        categoryIconButton.visible = categoryEditor;
        categoryVisibleButton.visible = categoryEditor;
        categoryMoveUpButton.visible = categoryEditor;
        categoryMoveDownButton.visible = categoryEditor;
        categoryRemoveButton.visible = categoryEditor;

        // Null only when the warehouse list is empty, since reconcileSelectedStock keeps the index
        // inside a non-empty list.
        MarketStockEntry selectedItem = selectedStockIndex >= 0 && selectedStockIndex < items.size()
                ? items.get(selectedStockIndex) : null;
        MarketProduct selectedProduct = selectedItem == null ? null : findConfigured(products, selectedItem.stack());

        boolean listingEditor = visible && isListingMode();
        boolean pricingEditor = visible && isPricingMode();
        boolean itemEditor = listingEditor || pricingEditor;
        // configured means the selected warehouse item already has a listing, matched on item and
        // components.
        boolean configured = itemEditor && selectedProduct != null;
        productAddButton.visible = listingEditor && !configured;
        // Adding needs at least one category to place the listing in and a selected item.
        productAddButton.active = productAddButton.visible && !categories.isEmpty() && selectedItem != null;

        productToggleButton.visible = listingEditor && configured;
        productRemoveButton.visible = listingEditor && configured;
        productPriceMinusOneButton.visible = pricingEditor && configured;
        productPricePlusOneButton.visible = pricingEditor && configured;
        productPriceMinusTenButton.visible = pricingEditor && configured;
        productPricePlusTenButton.visible = pricingEditor && configured;
        productCategoryPreviousButton.visible = pricingEditor && configured;
        productCategoryNextButton.visible = pricingEditor && configured;
        // configured can only be true with a non-empty item list, which needs a controller, so
        // controller is non-null inside this block.
        if (configured) {
            int configuredIndex = controller.getMarketProductIndex(selectedItem.stack());
            if (configuredIndex >= 0) {
                // Keeps selectedProductIndex in step with the listing that matches the selected
                // item; a negative index from the controller leaves the old value in place.
                selectedProductIndex = configuredIndex;
            }
            productToggleButton.setMessage(Component.literal(selectedProduct.enabled() ? "For Sale: YES" : "For Sale: NO"));
        }

        marketEditorToggleButton.visible = visible;
        marketEditorToggleButton.setMessage(Component.literal(nextMarketModeLabel()));
        boolean hasCategory = !categories.isEmpty();
        categorySaveNameButton.active = hasCategory;
        categoryIconButton.active = hasCategory;
        categoryVisibleButton.active = hasCategory;
        // The index is in range here because clampLocalSelections keeps selectedCategoryIndex
        // below the size of a non-empty list.
        if (hasCategory) {
            categoryVisibleButton.setMessage(Component.literal(categories.get(selectedCategoryIndex).visible() ? "Visible: YES" : "Visible: NO"));
        }
        categoryMoveUpButton.active = hasCategory && selectedCategoryIndex > 0;
        categoryMoveDownButton.active = hasCategory && selectedCategoryIndex < categories.size() - 1;
        // Remove needs at least two categories, so the last remaining category cannot be removed
        // from this screen.
        categoryRemoveButton.active = categories.size() > 1;
        // Same focus rule as the other edit boxes: reload when forced or when the box is not
        // focused.
        if (categoryEditor && controller != null && (forceText || !categoryNameBox.isFocused())) {
            updateCategoryName(true);
        }
    }

    /**
     * Restores the selection by registry key when that key is still present. Otherwise it picks
     * the first row of the current page: productPage 2 with 7 items gives min(6, 10) = 6, the last
     * item. The key holds only the item id, so when several entries share an item, the first is
     * chosen.
     */
    private void reconcileSelectedStock(List<MarketStockEntry> items) {
        // An empty or missing list resets the index, key and page, and sends nothing.
        if (items == null || items.isEmpty()) {
            selectedStockIndex = 0;
            selectedStockKey = "";
            productPage = 0;
            return;
        }
        if (!selectedStockKey.isBlank()) {
            for (int index = 0; index < items.size(); index++) {
                if (selectedStockKey.equals(marketStackKey(items.get(index).stack()))) {
                    selectedStockIndex = index;
                    return;
                }
            }
        }
        int firstOnPage = Math.min(items.size() - 1, Math.max(0, productPage * PRODUCT_ROWS));
        selectedStockIndex = firstOnPage;
        selectedStockKey = marketStackKey(items.get(selectedStockIndex).stack());
        sendButton(EconomicControllerMenu.BUTTON_SELECT_STOCK_BASE + selectedStockIndex); // the server's selection follows the row shown selected
    }

    /**
     * Registry id string of the item, ignoring components; a null or empty stack gives an empty
     * key, which reconcileSelectedStock treats as no selection.
     */
    private static String marketStackKey(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /**
     * Rows show the collapsed view of the storage tree, indented by depth and marked by branch
     * state and load status; the selected node is compared by its full-tree index.
     */
    private void updateStorageWidgets(EconomicControllerBlockEntity controller) {
        boolean visible = activeTab == TAB_STORAGE;
        List<VisibleStorageEntry> entries = visibleStorageEntries();
        int start = storagePage * STORAGE_ROWS;
        for (int row = 0; row < storageButtons.size(); row++) {
            Button button = storageButtons.get(row);
            int index = start + row;
            button.visible = visible && index < entries.size();
            if (button.visible) {
                VisibleStorageEntry visibleEntry = entries.get(index);
                StorageLinkTreeEntry entry = visibleEntry.entry();
                // ▶ marks a collapsed node, ▼ an expanded one, and a bullet a leaf.
                String branch = entry.childCount() > 0
                        ? (collapsedStorageNodes.contains(entry.position().asLong()) ? "▶ " : "▼ ")
                        : "• ";
                String indent = "  ".repeat(Math.min(4, entry.depth()));
                String status = entry.loaded() ? "" : " [offline]";
                // The indent stops growing after four levels while the name width keeps shrinking
                // by two per depth; at depth 10, trim gets 0 and shows only the ellipsis.
                button.setMessage(Component.literal(indent + branch + trim(entry.name(), 20 - entry.depth() * 2) + status));
                // Nodes with children stay clickable even when selected, because a click toggles
                // their collapse.
                button.active = visibleEntry.fullIndex() != selectedStorageIndex || entry.childCount() > 0;
            }
        }
        storagePreviousButton.visible = visible;
        storageNextButton.visible = visible;
        storageRefreshButton.visible = visible;
        storageRemoveButton.visible = visible;
        storageClearButton.visible = visible;
        storagePreviousButton.active = storagePage > 0;
        storageNextButton.active = storagePage + 1 < pageCount(entries.size(), STORAGE_ROWS);
        // Reads the full tree rather than the visible rows, so the buttons stay enabled even if
        // every node is collapsed away.
        boolean has = controller != null && !menu.getStorageTreeForDisplay(controller).isEmpty();
        storageRemoveButton.active = has;
        storageClearButton.active = has;
    }

    private void updateOrdersWidgets(EconomicControllerBlockEntity controller, boolean forceText) {
        boolean visible = activeTab == TAB_ORDERS;
        List<PickupStationBinding> stations = controller == null ? List.of() : controller.getPickupStations();
        int start = stationPage * STATION_ROWS;
        for (int row = 0; row < stationButtons.size(); row++) {
            Button button = stationButtons.get(row);
            int index = start + row;
            button.visible = visible && index < stations.size();
            if (button.visible) {
                PickupStationBinding station = stations.get(index);
                String status = station.online() ? "●" : "○";
                button.setMessage(Component.literal((index == selectedStationIndex ? "▶ " : "  ")
                        + status + " " + String.format(Locale.ROOT, "%02d", station.number())
                        + " " + trim(station.name(), 15)));
                button.active = index != selectedStationIndex;
            }
        }
        stationPreviousButton.visible = visible;
        stationNextButton.visible = visible;
        stationPreviousButton.active = stationPage > 0;
        stationNextButton.active = stationPage + 1 < pageCount(stations.size(), STATION_ROWS);

        boolean hasStation = !stations.isEmpty();
        stationNameBox.visible = visible && hasStation;
        stationSaveNameButton.visible = visible && hasStation;
        // Configuration rights are checked for the local player; without them, the name box stays
        // visible but read-only and Save is disabled.
        boolean canConfigure = controller != null
                && minecraft != null
                && minecraft.player != null
                && controller.canPlayerConfigure(minecraft.player);
        stationNameBox.setEditable(canConfigure && hasStation);
        stationSaveNameButton.active = canConfigure && hasStation;
        // The name box reloads only while the tab is shown and a station exists, following the
        // usual focus rule.
        if (visible && hasStation && (forceText || !stationNameBox.isFocused())) {
            updateStationName(true);
        }
    }

    private void updateScreenWidgets(EconomicControllerBlockEntity controller, boolean forceText) {
        boolean visible = activeTab == TAB_SCREENS;
        int count = controller == null ? 0 : controller.getScreenCount();
        int start = screenPage * SCREEN_ROWS;
        for (int row = 0; row < screenButtons.size(); row++) {
            Button button = screenButtons.get(row);
            int index = start + row;
            button.visible = visible && index < count;
            // Label and enabled state change only when the binding exists; a null binding leaves
            // the row's previous text.
            if (button.visible && controller != null) {
                EconomicControllerBlockEntity.ScreenBinding binding = controller.getScreenBinding(index);
                if (binding != null) {
                    button.setMessage(Component.literal(String.format(Locale.ROOT, "%02d  %s", binding.getNumber(), trim(binding.getName(), 14))));
                    button.active = index != selectedScreenIndex;
                }
            }
        }
        int pages = pageCount(count, SCREEN_ROWS);
        screenPreviousPageButton.visible = visible;
        screenNextPageButton.visible = visible;
        screenPreviousPageButton.active = screenPage > 0;
        screenNextPageButton.active = screenPage + 1 < pages;

        // Checks the binding at the selected index, so the detail widgets hide when no screen is
        // bound.
        boolean hasScreen = controller != null && controller.getScreenBinding(selectedScreenIndex) != null;
        boolean canConfigure = controller != null
                && minecraft != null
                && minecraft.player != null
                && controller.canPlayerConfigure(minecraft.player);
        identifyButton.visible = visible;
        identifyButton.active = canConfigure && count > 0;
        if (controller != null && controller.isIdentifyingScreens()) {
            // Remaining ticks become whole seconds, rounded up at 20 ticks per second, with at
            // least 1 shown: 21 ticks gives (21 + 19) / 20 = 2s, and 0 ticks gives 1s.
            identifyButton.setMessage(Component.literal("Identifying " + Math.max(1L, (controller.getIdentifyTicksRemaining() + 19L) / 20L) + "s"));
        } else {
            identifyButton.setMessage(Component.literal("Identify Screens"));
        }

        screenNameBox.visible = visible && hasScreen;
        screenSaveNameButton.visible = visible && hasScreen;
        screenModeButton.visible = visible && hasScreen;
        screenRemoveButton.visible = visible && hasScreen;
        screenNameBox.setEditable(canConfigure && hasScreen);
        screenSaveNameButton.active = canConfigure && hasScreen;
        screenModeButton.active = canConfigure && hasScreen;
        screenRemoveButton.active = canConfigure && hasScreen;
        if (visible && hasScreen && (forceText || !screenNameBox.isFocused())) {
            updateScreenName(true);
        }
        if (hasScreen && controller != null) {
            EconomicControllerBlockEntity.ScreenBinding binding = controller.getScreenBinding(selectedScreenIndex);
            if (binding != null) {
                screenModeButton.setMessage(Component.literal("Mode: " + trim(binding.getMode().displayName(), 20)));
            }
        }
    }

    /**
     * force skips the focus check; otherwise a focused box is left alone. An out-of-range index
     * clears the box.
     */
    private void updateCategoryName(boolean force) {
        EconomicControllerBlockEntity controller = getController();
        if (controller == null || !(force || !categoryNameBox.isFocused())) {
            return;
        }
        List<MarketCategory> categories = controller.getMarketCategories();
        categoryNameBox.setValue(selectedCategoryIndex >= 0 && selectedCategoryIndex < categories.size()
                ? categories.get(selectedCategoryIndex).name() : "");
    }

    private void updateStationName(boolean force) {
        EconomicControllerBlockEntity controller = getController();
        if (controller == null || stationNameBox == null || !(force || !stationNameBox.isFocused())) {
            return;
        }
        List<PickupStationBinding> stations = controller.getPickupStations();
        stationNameBox.setValue(selectedStationIndex >= 0 && selectedStationIndex < stations.size()
                ? stations.get(selectedStationIndex).name() : "");
    }

    /**
     * Reads the binding at the selected index; with no binding, the box is cleared.
     */
    private void updateScreenName(boolean force) {
        EconomicControllerBlockEntity controller = getController();
        if (controller == null || !(force || !screenNameBox.isFocused())) {
            return;
        }
        EconomicControllerBlockEntity.ScreenBinding binding = controller.getScreenBinding(selectedScreenIndex);
        screenNameBox.setValue(binding == null ? "" : binding.getName());
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // For the two key codes checked here, the first focused name box, in bank, category,
        // screen, station order, is saved and the key is consumed; any other key goes to the base
        // class.
        if (keyCode == 257 || keyCode == 335) {
            if (bankNameBox != null && bankNameBox.isFocused()) {
                saveBankName();
                return true;
            }
            if (categoryNameBox != null && categoryNameBox.isFocused()) {
                saveCategoryName();
                return true;
            }
            if (screenNameBox != null && screenNameBox.isFocused()) {
                saveScreenName();
                return true;
            }
            if (stationNameBox != null && stationNameBox.isFocused()) {
                saveStationName();
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Fits the panel to the window minus a margin on each side, capped at BASE_UI_SCALE and
     * floored at 0.5. For example, a 480 by 270 window gives fitX = 456 / 390 ≈ 1.17 and fitY =
     * 246 / 282 ≈ 0.87, so the scale is about 0.87.
     */
    private float getUiScale() {
        float fitX = Math.max(0.50F, (float) (width - UI_EDGE_MARGIN * 2.0F) / Math.max(1.0F, imageWidth));
        float fitY = Math.max(0.50F, (float) (height - UI_EDGE_MARGIN * 2.0F) / Math.max(1.0F, imageHeight));
        return Math.min(BASE_UI_SCALE, Math.min(fitX, fitY));
    }

    /**
     * Undoes render's scale about the centre: with width 480 and scale 0.8, a mouse at 40 maps to
     * 240 + (40 − 240) / 0.8 = −10.
     */
    private double toLogicalMouseX(double mouseX) {
        float scale = getUiScale();
        return width / 2.0 + (mouseX - width / 2.0) / scale;
    }

    private double toLogicalMouseY(double mouseY) {
        float scale = getUiScale();
        return height / 2.0 + (mouseY - height / 2.0) / scale;
    }

    /**
     * Draws the dim, then the background, every renderable child and the foreground inside one
     * pose scaled about the screen centre; the finally block pops that pose even when drawing
     * throws.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        float scale = getUiScale();
        // Rounded to the nearest logical pixel, since the widget render calls take int positions;
        // this keeps hover highlighting in line with the scaled drawing.
        int logicalMouseX = (int) Math.round(toLogicalMouseX(mouseX));
        int logicalMouseY = (int) Math.round(toLogicalMouseY(mouseY));
        graphics.fill(0, 0, width, height, FULLSCREEN_DIM);
        graphics.pose().pushPose();
        // Translating to the centre, scaling, then translating back scales about the screen
        // centre, which is the transform toLogicalMouseX and toLogicalMouseY invert.
        graphics.pose().translate(width / 2.0F, height / 2.0F, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.pose().translate(-width / 2.0F, -height / 2.0F, 0.0F);
        try {
            renderBg(graphics, partialTicks, logicalMouseX, logicalMouseY);
            // Children are drawn here so they pick up the scaled pose.
            for (GuiEventListener child : children()) {
                if (child instanceof Renderable renderable) {
                    renderable.render(graphics, logicalMouseX, logicalMouseY, partialTicks);
                }
            }
            renderForeground(graphics, logicalMouseX, logicalMouseY, partialTicks);
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Widgets keep their unscaled bounds, so clicks are converted into logical coordinates before
     * the base class hit-tests them; mouseReleased does the same.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return super.mouseClicked(toLogicalMouseX(mouseX), toLogicalMouseY(mouseY), button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(toLogicalMouseX(mouseX), toLogicalMouseY(mouseY), button);
    }

    /**
     * Draws the frame and the fixed panels of the active tab at positions offset from leftPos and
     * topPos; the text inside the panels comes from renderForeground.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        drawFrame(graphics, x, y, imageWidth, imageHeight);
        switch (activeTab) {
            case TAB_OVERVIEW -> {
                drawPanel(graphics, x + 18, y + 68, 170, 80, "Network");
                drawPanel(graphics, x + 202, y + 68, 170, 80, "Economy");
                drawPanel(graphics, x + 18, y + 154, 354, 98, "Connected Devices");
            }
            case TAB_BRANDING -> {
                drawPanel(graphics, x + 20, y + 70, 350, 64, "Bank Identity");
                drawPanel(graphics, x + 20, y + 140, 350, 48, "CN Presets");
                drawPanel(graphics, x + 20, y + 194, 350, 50, "Network Distribution");
            }
            case TAB_MARKET -> {
                drawPanel(graphics, x + 12, y + 68, 116, 202, "Categories");
                drawPanel(graphics, x + 134, y + 68, 122, 202, "Warehouse");
                drawPanel(graphics, x + 262, y + 68, 116, 202, currentMarketPanelTitle());
            }
            case TAB_STORAGE -> {
                drawPanel(graphics, x + 16, y + 68, 238, 202, "Storage Tree");
                drawPanel(graphics, x + 264, y + 68, 110, 202, "Selected Node");
            }
            case TAB_ORDERS -> {
                drawPanel(graphics, x + 16, y + 68, 176, 166, "Pickup Stations");
                drawPanel(graphics, x + 198, y + 68, 176, 166, "Selected Station");
            }
            case TAB_SCREENS -> {
                drawPanel(graphics, x + 16, y + 68, 154, 202, "Registered Screens");
                drawPanel(graphics, x + 176, y + 68, 194, 202, "Selected Screen");
            }
            default -> {
            }
        }
    }

    /**
     * Translates to the panel's top-left corner so all per-tab drawing uses local coordinates, and
     * makes the mouse local the same way for the market tooltip. When no controller is found, the
     * early return still pops the pose through finally.
     */
    @Override
    protected void renderForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        EconomicControllerBlockEntity controller = getController();
        graphics.pose().pushPose();
        graphics.pose().translate(leftPos, topPos, 0.0F);
        try {
            graphics.drawString(font, Component.literal("CREATE: NETWORKING").withStyle(ChatFormatting.GOLD), 20, 15, BRASS, false);
            graphics.drawString(font, "ECONOMIC CONTROLLER", 238, 15, -3555152, false);
            if (controller == null) {
                graphics.drawString(font, "Controller missing", 28, 90, RED, false);
                return;
            }
            switch (activeTab) {
                case TAB_OVERVIEW -> renderOverview(graphics, controller);
                case TAB_BRANDING -> renderBranding(graphics, controller);
                case TAB_MARKET -> renderMarket(graphics, controller, mouseX - leftPos, mouseY - topPos);
                case TAB_STORAGE -> renderStorage(graphics, controller);
                case TAB_ORDERS -> renderOrders(graphics, controller);
                case TAB_SCREENS -> renderScreens(graphics, controller);
                default -> {
                }
            }
        } finally {
            graphics.pose().popPose();
        }
    }

    private void renderOverview(GuiGraphics graphics, EconomicControllerBlockEntity controller) {
        drawLabelValue(graphics, 28, 96, "Bank", controller.getNetworkDisplayName());
        drawLabelValue(graphics, 28, 114, "Owner", safeOwner(controller));
        drawLabelValue(graphics, 28, 132, "Network", controller.getShortNetworkId());
        drawLabelValue(graphics, 212, 96, "Reserve", formatCentums(controller.getCashReserveValueCentums()));
        drawLabelValue(graphics, 212, 114, "ATMs", Integer.toString(controller.getLinkedAtmPositions().size()));
        drawLabelValue(graphics, 212, 132, "Screens", controller.getOnlineScreenCount() + "/" + controller.getScreenCount());

        // Counts only listings that are for sale, while the Listings line counts every listing.
        long activeListings = controller.getMarketProducts().stream()
                .filter(MarketProduct::enabled)
                .count();
        graphics.drawString(font, "Links: " + controller.getLinkedLinkCount(), 32, 186, BRASS, false);
        graphics.drawString(font, "Trade Terminals: " + controller.getLinkedTradeTerminalPositions().size(), 32, 202, GREEN, false);
        graphics.drawString(font, "Pickup Stations: " + controller.getPickupStations().size(), 32, 218, CYAN, false);
        graphics.drawString(font, "Storage Nodes: " + menu.getStorageTreeForDisplay(controller).size(), 32, 234, TEXT, false);
        graphics.drawString(font, "Categories: " + controller.getMarketCategories().size(), 196, 186, MUTED, false);
        graphics.drawString(font, "Listings: " + controller.getMarketProducts().size(), 196, 202, BRASS, false);
        graphics.drawString(font, "For Sale: " + activeListings, 196, 218, GREEN, false);
        graphics.drawString(font, "Warehouse Items: " + menu.getMarketItemsForDisplay(controller).size(), 196, 234, CYAN, false);
    }

    private void renderBranding(GuiGraphics graphics, EconomicControllerBlockEntity controller) {
    }

    private void renderMarket(GuiGraphics graphics, EconomicControllerBlockEntity controller, int localMouseX, int localMouseY) {
        List<MarketCategory> categories = controller.getMarketCategories();
        List<MarketProduct> products = controller.getMarketProducts();
        List<MarketStockEntry> items = menu.getMarketItemsForDisplay(controller);

        String categoryCount = categories.size() + "/12";
        // Counts are right-aligned by subtracting their text width from a fixed right edge.
        graphics.drawString(font, categoryCount, 120 - font.width(categoryCount), 75, MUTED, false);
        String warehouseCount = items.size() + " items";
        graphics.drawString(font, warehouseCount, 248 - font.width(warehouseCount), 75, MUTED, false);
        graphics.drawCenteredString(font, (categoryPage + 1) + " / " + pageCount(categories.size(), CATEGORY_ROWS), 71, 253, MUTED);
        graphics.drawCenteredString(font, (productPage + 1) + " / " + pageCount(items.size(), PRODUCT_ROWS), 195, 253, MUTED);

        // Category mode shows the selected category's icon and listing counts; the other modes
        // show the selected warehouse item.
        if (marketEditorMode == 0) {
            // Only the upper bound is checked because clamping keeps the index non-negative.
            MarketCategory selected = selectedCategoryIndex < categories.size() ? categories.get(selectedCategoryIndex) : null;
            if (selected == null) {
                graphics.drawCenteredString(font, "No category selected", 320, 116, MUTED);
                return;
            }
            graphics.fill(348, 93, 371, 115, PANEL_DARK);
            graphics.fill(349, 94, 370, 114, SLOT);
            if (!selected.icon().isEmpty()) {
                graphics.renderItem(selected.icon(), 352, 96);
            }
            // listed counts the products in this category and enabled counts those also for sale;
            // the line is green only when at least one is for sale.
            long listed = products.stream().filter(product -> product.categoryId().equals(selected.id())).count();
            long enabled = products.stream()
                    .filter(product -> product.categoryId().equals(selected.id()) && product.enabled())
                    .count();
            graphics.drawString(font, listed + " listed / " + enabled + " active", 270, 238, enabled > 0 ? GREEN : MUTED, false);
            return;
        }

        MarketStockEntry selected = selectedStockIndex < items.size() ? items.get(selectedStockIndex) : null;
        if (selected == null) {
            graphics.drawCenteredString(font, "No warehouse items", 320, 112, MUTED);
            graphics.drawCenteredString(font, "Storage updates automatically.", 320, 128, MUTED);
            return;
        }

        graphics.renderItem(selected.stack(), 270, 94);
        graphics.drawString(font, trim(selected.stack().getHoverName().getString(), 15), 290, 95, TEXT, false);
        graphics.drawString(font, selected.count() + " in storage", 290, 108, selected.count() > 0 ? GREEN : MUTED, false);
        MarketProduct configured = findConfigured(products, selected.stack());
        // Unlisted items get a hint suited to the current mode instead of price details.
        if (configured == null) {
            graphics.drawString(font, "NOT LISTED", 290, 126, YELLOW, false);
            if (isPricingMode()) {
                drawCenteredScaled(graphics, "List item first", 318.0F, 148.0F, 0.78F, MUTED, false);
                drawCenteredScaled(graphics, "then set its price", 318.0F, 160.0F, 0.72F, MUTED, false);
            } else {
                drawCenteredScaled(graphics, "Choose category first", 318.0F, 178.0F, 0.72F, MUTED, false);
                drawCenteredScaled(graphics, "then offer for sale", 318.0F, 190.0F, 0.72F, MUTED, false);
            }
        } else {
            // Falls back to Other when the product's category id matches no current category.
            String categoryName = categories.stream()
                    .filter(category -> category.id().equals(configured.categoryId()))
                    .findFirst()
                    .map(MarketCategory::name)
                    .orElse("Other");
            graphics.drawString(font, configured.enabled() ? "FOR SALE" : "NOT FOR SALE", 290, 126, configured.enabled() ? GREEN : YELLOW, false);
            if (isPricingMode()) {
                drawCenteredScaled(graphics, "Adjust below", 318.0F, 148.0F, 0.78F, MUTED, false);
                graphics.drawCenteredString(font, "Price " + formatCentums(configured.buyPriceCentums()), 318, 168, BRASS);
                graphics.drawCenteredString(font, "Category: " + trim(categoryName, 10), 318, 184, MUTED);
            } else {
                graphics.drawCenteredString(font, "Price " + formatCentums(configured.buyPriceCentums()), 318, 202, BRASS);
                graphics.drawCenteredString(font, "Category: " + trim(categoryName, 10), 318, 216, MUTED);
                drawCenteredScaled(graphics, "Edit on pricing page", 318.0F, 232.0F, 0.72F, MUTED, false);
            }
        }
        // The tooltip area covers the 16-pixel item icon drawn at 270, 94 plus a small border, in
        // panel-local coordinates.
        if (localMouseX >= 266 && localMouseX < 286 && localMouseY >= 90 && localMouseY < 114) {
            graphics.renderTooltip(font, selected.stack(), localMouseX, localMouseY);
        }
    }

    private void renderStorage(GuiGraphics graphics, EconomicControllerBlockEntity controller) {
        List<StorageLinkTreeEntry> tree = menu.getStorageTreeForDisplay(controller);
        // The selection is a full-tree index, so it is looked up in the full tree, not in the
        // collapsed view.
        StorageLinkTreeEntry selected = selectedStorageIndex >= 0 && selectedStorageIndex < tree.size()
                ? tree.get(selectedStorageIndex) : null;
        int online = 0;
        for (StorageLinkTreeEntry entry : tree) {
            if (entry.loaded()) {
                online++;
            }
        }
        // Yellow when the tree is empty or any node is offline; green only when every node is
        // loaded.
        graphics.drawCenteredString(font, online + "/" + tree.size() + " online", 319, 94, tree.isEmpty() || online != tree.size() ? YELLOW : GREEN);
        if (tree.isEmpty()) {
            graphics.drawString(font, "No root storage branch connected.", 26, 104, MUTED, false);
            graphics.drawString(font, "Connected links recover automatically.", 26, 126, TEXT, false);
            graphics.drawString(font, "Use the Network Connector for new roots.", 26, 141, TEXT, false);
        }
        if (selected != null) {
            graphics.drawCenteredString(font, trim(selected.name(), 15), 319, 112, TEXT);
            graphics.drawCenteredString(font, selected.loaded() ? "Loaded" : "Offline", 319, 126, selected.loaded() ? GREEN : RED);
            String nodeRole;
            int nodeRoleColor;
            if (!selected.loaded()) {
                nodeRole = "Node offline";
                nodeRoleColor = RED;
            } else if (selected.attachedInventoryOnline()) {
                nodeRole = "Inventory online";
                nodeRoleColor = GREEN;
            } else {
                nodeRole = "Relay node";
                nodeRoleColor = CYAN;
            }
            graphics.drawCenteredString(font, nodeRole, 319, 140, nodeRoleColor);
            EconomicLinkBlockEntity selectedLink = null;
            // The block entity is read only when the client has the chunk at the node's position,
            // and kept only if it is an economic link.
            if (minecraft != null && minecraft.level != null
                    && minecraft.level.hasChunkAt(selected.position())
                    && minecraft.level.getBlockEntity(selected.position()) instanceof EconomicLinkBlockEntity link) {
                selectedLink = link;
            }
            String logistics;
            int logisticsColor;
            // A relay-only node with no bound stock link shows N/A; otherwise an unresolved link
            // is Unknown, and online, bound-but-offline and unbound links are told apart in that
            // order.
            if (selected.relayOnly() && (selectedLink == null || !selectedLink.hasCreateStockLinkBinding())) {
                logistics = "Stock Link: N/A";
                logisticsColor = CYAN;
            } else if (selectedLink == null) {
                logistics = "Stock Link: Unknown";
                logisticsColor = MUTED;
            } else if (selectedLink.isCreateStockLinkOnline()) {
                logistics = "Stock Link: Online";
                logisticsColor = GREEN;
            } else if (selectedLink.hasCreateStockLinkBinding()) {
                logistics = "Stock Link: Offline";
                logisticsColor = YELLOW;
            } else {
                logistics = "Stock Link: Unbound";
                logisticsColor = MUTED;
            }
            drawCenteredScaled(graphics, logistics, 319.0F, 154.0F, 0.78F, logisticsColor, false);
            graphics.drawCenteredString(font, selected.childCount() + " children", 319, 246, MUTED);
            graphics.drawCenteredString(font, selected.aggregateItems() + " items", 319, 258, BRASS);
        } else {
            // With nothing selected, only the depth-0 entries' aggregate counts are summed.
            long total = 0;
            for (StorageLinkTreeEntry entry : tree) {
                if (entry.depth() == 0) {
                    total += entry.aggregateItems();
                }
            }
            graphics.drawCenteredString(font, total + " items indexed", 319, 258, BRASS);
        }
    }

    private void renderOrders(GuiGraphics graphics, EconomicControllerBlockEntity controller) {
        List<PickupStationBinding> stations = controller.getPickupStations();
        graphics.drawCenteredString(font, (stationPage + 1) + " / " + pageCount(stations.size(), STATION_ROWS), 104, 214, MUTED);
        PickupStationBinding selected = selectedStationIndex >= 0 && selectedStationIndex < stations.size()
                ? stations.get(selectedStationIndex) : null;
        if (selected == null) {
            graphics.drawCenteredString(font, "No Pickup Station connected", 286, 112, MUTED);
        } else {
            graphics.drawString(font, String.format(Locale.ROOT, "STATION %02d", selected.number()), 208, 94, BRASS, false);
            graphics.drawString(font, selected.online() ? "ONLINE" : "OFFLINE", 306, 94, selected.online() ? GREEN : RED, false);
            // Active orders and claimable orders are both looked up by the station's id on the
            // controller.
            int active = controller.getActiveOrdersForPickupStation(selected.id()).size();
            int ready = controller.getClaimableOrderCount(selected.id());
            drawLabelValue(graphics, 208, 166, "Active", Integer.toString(active));
            drawLabelValue(graphics, 208, 184, "Ready", Integer.toString(ready));
            graphics.drawString(font, "Interface " + formatPos(selected.interfacePos()), 208, 204, MUTED, false);
            graphics.drawString(font, "Hatch     " + formatPos(selected.hatchPos()), 208, 218, MUTED, false);
        }
        // Totals over every station, not just the selected one, recomputed each frame.
        int active = 0;
        int ready = 0;
        for (PickupStationBinding station : stations) {
            active += controller.getActiveOrdersForPickupStation(station.id()).size();
            ready += controller.getClaimableOrderCount(station.id());
        }
        graphics.drawString(font, "Active " + active + "   Ready " + ready + "   Recovery enabled", 24, 241, TEXT, false);
    }

    private void renderScreens(GuiGraphics graphics, EconomicControllerBlockEntity controller) {
        graphics.drawCenteredString(font, (screenPage + 1) + " / " + pageCount(controller.getScreenCount(), SCREEN_ROWS), 91, 251, MUTED);
        // Reads the binding at the selected index; with none, hints are shown and the details are
        // skipped.
        EconomicControllerBlockEntity.ScreenBinding binding = controller.getScreenBinding(selectedScreenIndex);
        if (binding == null) {
            graphics.drawString(font, "No screens bound", 188, 122, MUTED, false);
            graphics.drawString(font, "Bind a Create Display Board", 188, 140, TEXT, false);
            graphics.drawString(font, "through an Economic Link.", 188, 154, TEXT, false);
            return;
        }
        graphics.drawString(font, String.format(Locale.ROOT, "SCREEN %02d", binding.getNumber()), 188, 120, BRASS, false);
        graphics.drawString(font, binding.getStatus().code(), 292, 120, statusColor(binding.getStatus()), false);
        graphics.drawString(font, "Board  " + formatPos(binding.getScreenPos()), 188, 244, TEXT, false);
        graphics.drawString(font, "Size   " + binding.getExpectedXSize() + " x " + binding.getExpectedYSize(), 188, 257, MUTED, false);
    }

    /**
     * Pairs an entry with its index in the full tree, because selectedStorageIndex and the server
     * clicks use full-tree indices while the rows follow the collapsed view.
     */
    private record VisibleStorageEntry(int fullIndex, StorageLinkTreeEntry entry) {
    }

    /**
     * Walks the tree in list order and treats the entries after a collapsed node as hidden while
     * their depth is greater than that node's. For example, depths 0, 1, 2, 1, 0 with the first
     * node collapsed give only entries 0 and 4.
     */
    private List<VisibleStorageEntry> visibleStorageEntries() {
        EconomicControllerBlockEntity controller = getController();
        if (controller == null) {
            return List.of();
        }
        List<StorageLinkTreeEntry> tree = menu.getStorageTreeForDisplay(controller);
        List<VisibleStorageEntry> result = new ArrayList<>();
        // −1 means nothing is hidden; otherwise it holds the depth of the collapsed node whose
        // deeper followers are skipped.
        int hiddenBelowDepth = -1;
        for (int i = 0; i < tree.size(); i++) {
            StorageLinkTreeEntry entry = tree.get(i);
            if (hiddenBelowDepth >= 0) {
                if (entry.depth() > hiddenBelowDepth) {
                    continue;
                }
                // The first entry at the collapsed node's depth or shallower ends the hidden run
                // and is then checked for collapse itself.
                hiddenBelowDepth = -1;
            }
            result.add(new VisibleStorageEntry(i, entry));
            if (entry.childCount() > 0 && collapsedStorageNodes.contains(entry.position().asLong())) {
                hiddenBelowDepth = entry.depth();
            }
        }
        // Returned as an unmodifiable copy.
        return List.copyOf(result);
    }

    /**
     * Matches on item and data components together, unlike marketStackKey; the first match wins,
     * and an empty stack or no match gives null.
     */
    private static MarketProduct findConfigured(List<MarketProduct> products, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        for (MarketProduct product : products) {
            if (ItemStack.isSameItemSameComponents(product.stack(), stack)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Scales about the text's top-left corner; the push and pop keep the scale from affecting
     * later drawing.
     */
    private void drawScaled(GuiGraphics graphics, String text, float x, float y, float scale, int color, boolean shadow) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, text, 0, 0, color, shadow);
        graphics.pose().popPose();
    }

    /**
     * Centres using the scaled width: 100 pixels of text at 0.72 is 72 wide, so it starts 36
     * pixels left of centerX.
     */
    private void drawCenteredScaled(GuiGraphics graphics, String text, float centerX, float y, float scale, int color, boolean shadow) {
        float width = font.width(text) * scale;
        drawScaled(graphics, text, centerX - width / 2.0F, y, scale, color, shadow);
    }

    /**
     * Nested fills give an outer edge, a border inset by 3, the body inset by 5, and a 2-pixel
     * rule at y + 31 under the title.
     */
    private void drawFrame(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, OUTER);
        graphics.fill(x + 3, y + 3, x + width - 3, y + height - 3, BORDER);
        graphics.fill(x + 5, y + 5, x + width - 5, y + height - 5, BODY);
        graphics.fill(x + 12, y + 31, x + width - 12, y + 33, BORDER);
    }

    /**
     * Layers a border, a dark inner fill, a header band down to y + 20 holding the upper-cased
     * title, and the body from y + 22.
     */
    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height, String title) {
        graphics.fill(x, y, x + width, y + height, BORDER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, PANEL_DARK);
        graphics.fill(x + 2, y + 2, x + width - 2, y + 20, PANEL_HEADER);
        graphics.fill(x + 3, y + 22, x + width - 3, y + height - 3, PANEL);
        graphics.drawString(font, title.toUpperCase(Locale.ROOT), x + 8, y + 7, BRASS, false);
    }

    /**
     * Values start 62 pixels right of the label and are cut to 17 characters.
     */
    private void drawLabelValue(GuiGraphics graphics, int x, int y, String label, String value) {
        graphics.drawString(font, label, x, y, MUTED, false);
        graphics.drawString(font, trim(value, 17), x + 62, y, TEXT, false);
    }

    /**
     * Looked up afresh on each call from the client level at the menu's position; null when there
     * is no level or the block entity there is not a controller, and callers handle that case.
     */
    private EconomicControllerBlockEntity getController() {
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        BlockEntity blockEntity = minecraft.level.getBlockEntity(menu.getBlockPos());
        return blockEntity instanceof EconomicControllerBlockEntity controller ? controller : null;
    }

    /**
     * A switch expression over the enum with no default, so the compiler requires every constant
     * to be covered.
     */
    private static int statusColor(EconomicControllerBlockEntity.ScreenStatus status) {
        return switch (status) {
            case ONLINE -> GREEN;
            case UNPOWERED, SCREEN_UNLOADED, LINK_UNLOADED -> YELLOW;
            case SCREEN_MISSING, STRUCTURE_CHANGED, CONTROLLER_CONFLICT, LINK_MISSING -> RED;
        };
    }

    /**
     * A blank owner name is shown as Unclaimed.
     */
    private static String safeOwner(EconomicControllerBlockEntity controller) {
        return controller.getOwnerName().isBlank() ? "Unclaimed" : controller.getOwnerName();
    }

    /**
     * Negatives are clamped to zero, then the last digit is printed as tenths with two decimals:
     * 1234 becomes 123.40 NC and 5 becomes 0.50 NC.
     */
    private static String formatCentums(long centums) {
        long safe = Math.max(0L, centums);
        return String.format(Locale.ROOT, "%d.%02d NC", safe / 10L, (safe % 10L) * 10L);
    }

    private static String formatPos(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    /**
     * A cut string keeps maximum − 1 characters plus an ellipsis, so the result never exceeds
     * maximum characters; null gives an empty string, and a maximum of 0 or less leaves only the
     * ellipsis for non-empty text.
     */
    private static String trim(String value, int maximum) {
        if (value == null) {
            return "";
        }
        return value.length() <= maximum ? value : value.substring(0, Math.max(0, maximum - 1)) + "…";
    }
}
