/*
 * Client screen for an ATM block. It draws every ATM page itself, turns clicks into numbered
 * container button presses sent to the server, and reads live state back from the ATM block entity
 * found at the menu's block position. One fixed set of widgets is built on each init and kept in
 * managedWidgets; every tick updateWidgets hides them all and then shows only those the active
 * page and settings tab need, enabling each by session, configure rights and controller
 * connection. Page changes go through setPage, which also reports a slot view mode to the menu and
 * server. Theme, name size and idle choices are kept as preview fields that redraw at once and are
 * sent as button ids when clicked, while the bank name is sent only on save. Custom images are
 * imported, reset and re-timed through the client asset uploader, and drawn from the client
 * texture cache once their frame hash resolves there.
 */
package com.jalbevex.createnetworking.content.economics.atm;

import com.jalbevex.createnetworking.content.economics.assets.AtmAssetCrop;
import com.jalbevex.createnetworking.content.economics.assets.AtmAssetUploadService;
import com.jalbevex.createnetworking.content.economics.assets.AtmVisualAssetBinding;
import com.jalbevex.createnetworking.content.economics.assets.AtmVisualAssetSlot;
import com.jalbevex.createnetworking.content.economics.assets.client.AtmAssetClientCache;
import com.jalbevex.createnetworking.content.economics.assets.client.AtmAssetClientUploader;
import com.jalbevex.createnetworking.content.economics.common.CurrencyOperations;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Container screen over AtmMenu. Every drawing coordinate passed to the helpers below is an offset
 * from leftPos and topPos, the window's top-left corner, which the helpers add themselves.
 */
public class AtmScreen extends AbstractSimiContainerScreen<AtmMenu> {
    /**
     * Page ids stored in activePage. Ids 0 to 4 are the setup and owner pages, and 10 to 15 are
     * the customer pages opened from the home buttons. renderBg draws any unlisted id as the home
     * page, while updateWidgets shows no widget at all for it.
     */
    private static final int PAGE_HOME = 0;
    private static final int PAGE_SETUP = 1;
    private static final int PAGE_SETTINGS = 2;
    private static final int PAGE_CROP = 3;
    private static final int PAGE_RESERVE = 4;
    private static final int PAGE_DEPOSIT = 10;
    private static final int PAGE_WITHDRAW = 11;
    private static final int PAGE_ACCOUNT = 12;
    private static final int PAGE_TRANSFER = 13;
    private static final int PAGE_RECEIPTS = 14;
    private static final int PAGE_EXCHANGE = 15;

    /**
     * Tabs inside the settings page, held in activeSettingsTab. Both updateWidgets and
     * renderSettingsBackground treat any value other than the first three as the system tab.
     */
    private static final int SETTINGS_TAB_BRANDING = 0;
    private static final int SETTINGS_TAB_MENU_UI = 1;
    private static final int SETTINGS_TAB_PHYSICAL = 2;
    private static final int SETTINGS_TAB_SYSTEM = 3;

    private static final int WINDOW_WIDTH = 252;
    private static final int WINDOW_HEIGHT = 252;
    /**
     * Side length in pixels of the built-in square textures. blitFull and the shorter blitCropped
     * overload pass it as the texture size, so the source rectangles in their calls are given in
     * these 840-pixel units.
     */
    private static final int SOURCE_SIZE = 840;

    /**
     * ARGB colours in the form GuiGraphics takes. PANEL and PANEL_DARK have alpha below 0xFF, so
     * the background shows faintly through those fills.
     */
    private static final int TEXT = 0xFFF2F4F7;
    private static final int MUTED = 0xFFB8C1CC;
    private static final int DARK_TEXT = 0xFF20242A;
    private static final int PANEL = 0xE61A2028;
    private static final int PANEL_DARK = 0xF00E1319;
    private static final int PANEL_LIGHT = 0xFFE1E5E9;
    private static final int BORDER = 0xFF647383;
    /**
     * Preset amounts in whole NC. For transfer and exchange, a preset's position in this array, 0
     * to 3, is what gets added to the button id base, not the amount itself, so order and length
     * here decide what those ids carry.
     */
    private static final int[] QUICK_AMOUNTS = {1, 5, 20, 100};

    /**
     * Built-in menu art. backgroundFor picks one background per theme, while LOGO and SETTINGS are
     * only ever sampled through fixed source rectangles in blitCropped calls.
     */
    private static final ResourceLocation BG_BLUE = texture("atm_ui_blue_background.png");
    private static final ResourceLocation BG_GREEN = texture("atm_ui_green_background.png");
    private static final ResourceLocation BG_BURGUNDY = texture("atm_ui_burgundy_background.png");
    private static final ResourceLocation LOGO = texture("atm_ui_logo.png");
    private static final ResourceLocation SETTINGS = texture("atm_ui_settings.png");

    /**
     * Placement of the settings gear inside the window. renderHomeBackground draws it at this
     * square and mouseClicked hit-tests the same square, so both stay aligned only while they
     * share these constants.
     */
    private static final int SETTINGS_X = 210;
    private static final int SETTINGS_Y = 210;
    private static final int SETTINGS_SIZE = 28;

    /**
     * Every widget created through register, in creation order. updateWidgets hides and disables
     * each of them before re-showing the active page's set.
     */
    private final List<AbstractWidget> managedWidgets = new ArrayList<>();
    /**
     * Starts as home, but init replaces it with the setup page whenever the ATM is missing or not
     * configured.
     */
    private int activePage = PAGE_HOME;
    private int activeSettingsTab = SETTINGS_TAB_BRANDING;
    /**
     * Preview fields hold the branding shown on screen. init and openSettings refill them from the
     * block entity, and the select, change and toggle handlers edit them locally while sending the
     * matching button id to the server.
     */
    private AtmTheme previewTheme = AtmTheme.BLUE;
    private int previewNameSize = AtmBlockEntity.DEFAULT_BANK_NAME_SIZE;
    private boolean previewInsertCard = true;
    /**
     * True when the physical tab lists animated slots instead of static ones. It selects both the
     * slot list and which of the two remembered indices is read.
     */
    private boolean physicalAnimatedView;
    /**
     * Raw index into menuSlots. cycleMenuAsset and selectedMenuAsset fold it back into range with
     * floorMod whenever it is used.
     */
    private int selectedMenuAssetIndex;
    /**
     * Starting picks for the static and animated physical slot lists. Each list keeps its own
     * index, so switching mode returns to the slot last chosen in that mode.
     */
    private int selectedPhysicalStaticIndex = 2;
    private int selectedPhysicalAnimatedIndex = 1;
    /**
     * Frame duration in ticks. It is shown by the animation controls, sent with imported frame
     * sequences and speed updates, and also paces the built-in animated previews through
     * previewFrame.
     */
    private int previewAnimationFrameTicks = 4;
    /**
     * Page that Back on the crop page, and Escape there, return to. The crop button sets it just
     * before opening the crop page.
     */
    private int cropReturnPage = PAGE_SETTINGS;
    /**
     * Slot whose image the crop page shows. It is copied from the selected physical slot when the
     * crop page opens, so cycling slots later does not change it.
     */
    private AtmVisualAssetSlot cropPreviewSlot = AtmVisualAssetSlot.PHYSICAL_INSERT_CARD;
    /**
     * Local status line; empty means none. Page and tab changes clear it, uploader callbacks set
     * it, and renderClientMessage prefers it over the ATM's last action message.
     */
    private String clientMessage = "";

    private EditBox bankNameBox;
    private EditBox recipientBox;
    private EditBox amountBox;
    private Button[] homeButtons;
    private Button finishSessionButton;
    private Button settingsBrandingTabButton;
    private Button settingsMenuUiTabButton;
    private Button settingsPhysicalTabButton;
    private Button settingsSystemTabButton;
    private Button themeBlueButton;
    private Button themeGreenButton;
    private Button themeBurgundyButton;
    private Button nameSizeDownButton;
    private Button nameSizeValueButton;
    private Button nameSizeUpButton;
    private Button menuAssetPreviousButton;
    private Button menuAssetSelectionButton;
    private Button menuAssetNextButton;
    private Button menuAssetImportButton;
    private Button menuAssetResetButton;
    private Button physicalStaticModeButton;
    private Button physicalAnimatedModeButton;
    private Button physicalAssetPreviousButton;
    private Button physicalAssetSelectionButton;
    private Button physicalAssetNextButton;
    private Button physicalAssetImportButton;
    private Button physicalAssetResetButton;
    private Button idleScreenButton;
    private Button cropButton;
    private Button animationSpeedDownButton;
    private Button animationSpeedValueButton;
    private Button animationSpeedUpButton;
    private Button reserveButton;
    private Button setupFinishButton;
    private Button settingsSaveButton;
    private Button settingsBackButton;
    private Button settingsResetButton;
    private Button cropLeftButton;
    private Button cropRightButton;
    private Button cropUpButton;
    private Button cropDownButton;
    private Button cropZoomOutButton;
    private Button cropZoomInButton;
    private Button cropResetButton;
    private Button cropBackButton;
    private Button depositConfirmButton;
    private Button depositBackButton;
    private Button reserveBackButton;
    private Button[] quickAmountButtons;
    private Button actionRunButton;
    private Button actionBackButton;
    private Button accountRefreshButton;
    private Button accountBackButton;
    private Button receiptToggleButton;
    private Button printStatementButton;
    private Button receiptsBackButton;

    /**
     * Fixes the window at 252 by 252 before init places any widget against it.
     */
    public AtmScreen(AtmMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        setWindowSize(WINDOW_WIDTH, WINDOW_HEIGHT);
    }

    @Override
    protected void init() {
        // super.init runs first so leftPos and topPos are computed before the widgets are
        // positioned relative to them.
        super.init();

        // A missing block entity counts as unconfigured, so a screen opened before the ATM is
        // present on the client starts on the setup page with default branding and the insert card
        // idle screen.
        AtmBlockEntity atm = getAtm();
        activePage = atm != null && atm.isConfigured() ? PAGE_HOME : PAGE_SETUP;
        previewTheme = atm == null ? AtmTheme.BLUE : atm.getTheme();
        previewNameSize = atm == null ? AtmBlockEntity.DEFAULT_BANK_NAME_SIZE : atm.getBankNameSize();
        previewInsertCard = atm == null || atm.isInsertCardScreenEnabled();

        // Widgets must exist before updateWidgets touches them. syncMenuView reports the starting
        // page's view mode to the menu and sends it as a button id.
        buildWidgets();
        syncMenuView();
        updateWidgets();
    }

    private void buildWidgets() {
        // init can run more than once for the same screen, so the list is emptied first and only
        // the fresh widget set is tracked.
        managedWidgets.clear();
        int x = leftPos;
        int y = topPos;

        // All widgets are created up front at fixed offsets, and several overlap, such as the
        // amount box and the name-size row at y 150. Only the page that makes a widget visible
        // tells them apart.
        bankNameBox = register(new EditBox(font, x + 38, y + 68, 176, 18, Component.literal("Bank name")));
        bankNameBox.setMaxLength(AtmBlockEntity.MAX_BANK_NAME_LENGTH);
        bankNameBox.setBordered(true);
        bankNameBox.setCanLoseFocus(true);
        bankNameBox.setTextColor(0xFFFFFFFF);
        bankNameBox.setTextColorUneditable(0xFF9B9387);
        AtmBlockEntity atm = getAtm();
        // Initial text comes from the ATM, or the placeholder when the block entity is not
        // available yet.
        bankNameBox.setValue(atm == null ? "Bank Name" : atm.getBankName());

        recipientBox = register(new EditBox(font, x + 38, y + 76, 176, 18, Component.literal("Recipient")));
        // Recipient text is not filtered; runAction only requires it to be non-blank after
        // trimming.
        recipientBox.setMaxLength(32);
        recipientBox.setBordered(true);
        recipientBox.setTextColor(0xFFFFFFFF);
        recipientBox.setTextColorUneditable(0xFF9B9387);

        amountBox = register(new EditBox(font, x + 38, y + 150, 176, 18, Component.literal("Amount")));
        // setFilter runs isValidAmountInput on each candidate value, so typing is held to the
        // amount pattern, whose own length check matches this ten-character limit.
        amountBox.setMaxLength(10);
        amountBox.setHint(Component.literal("e.g. 125.5"));
        amountBox.setFilter(AtmScreen::isValidAmountInput);
        amountBox.setBordered(true);
        amountBox.setTextColor(0xFFFFFFFF);
        amountBox.setTextColorUneditable(0xFF9B9387);

        // The six home buttons open the customer pages. updateWidgets enables them only while the
        // viewing player holds the ATM session.
        homeButtons = new Button[]{
                addButton("Deposit", x + 14, y + 58, 78, 28, button -> setPage(PAGE_DEPOSIT)),
                addButton("Withdraw", x + 14, y + 102, 78, 28, button -> setPage(PAGE_WITHDRAW)),
                addButton("Account", x + 14, y + 146, 78, 28, button -> setPage(PAGE_ACCOUNT)),
                addButton("Transfer", x + 160, y + 58, 78, 28, button -> setPage(PAGE_TRANSFER)),
                addButton("Receipts", x + 160, y + 102, 78, 28, button -> setPage(PAGE_RECEIPTS)),
                addButton("Exchange", x + 160, y + 146, 78, 28, button -> setPage(PAGE_EXCHANGE))
        };
        // Like every sendButton call, this only sends an id; what it does is decided by AtmMenu on
        // the server.
        finishSessionButton = addButton("Finish Session", x + 76, y + 216, 100, 22, button -> sendButton(AtmMenu.BUTTON_FINISH_SESSION));

        // Settings Back always goes home. Bank name typing that was not applied is dropped from
        // the preview when openSettings next reloads it, while theme, size and idle choices were
        // already sent when clicked.
        settingsBackButton = addButton("Back", x + 8, y + 8, 46, 18, button -> setPage(PAGE_HOME));
        settingsBrandingTabButton = addButton("Brand", x + 10, y + 30, 55, 20, button -> selectSettingsTab(SETTINGS_TAB_BRANDING));
        settingsMenuUiTabButton = addButton("Menu UI", x + 68, y + 30, 55, 20, button -> selectSettingsTab(SETTINGS_TAB_MENU_UI));
        settingsPhysicalTabButton = addButton("Physical", x + 126, y + 30, 55, 20, button -> selectSettingsTab(SETTINGS_TAB_PHYSICAL));
        settingsSystemTabButton = addButton("System", x + 184, y + 30, 58, 20, button -> selectSettingsTab(SETTINGS_TAB_SYSTEM));

        themeBlueButton = addButton("Blue", x + 38, y + 106, 52, 20, button -> selectTheme(AtmTheme.BLUE));
        themeGreenButton = addButton("Green", x + 100, y + 106, 52, 20, button -> selectTheme(AtmTheme.GREEN));
        themeBurgundyButton = addButton("Burgundy", x + 162, y + 106, 52, 20, button -> selectTheme(AtmTheme.BURGUNDY));
        // The value button between minus and plus is shown but never active, so it works as a
        // caption; showBrandingWidgets rewrites its text from nameSizeLabel.
        nameSizeDownButton = addButton("-", x + 38, y + 150, 28, 20, button -> changeNameSize(-1));
        nameSizeValueButton = addButton("Medium", x + 72, y + 150, 108, 20, button -> {});
        nameSizeUpButton = addButton("+", x + 186, y + 150, 28, 20, button -> changeNameSize(1));

        menuAssetPreviousButton = addButton("<", x + 28, y + 62, 28, 20, button -> cycleMenuAsset(-1));
        // Selection buttons with empty handlers also act only as captions. The arrow buttons
        // beside them move through the slot list with wrap-around.
        menuAssetSelectionButton = addButton("Menu Background", x + 60, y + 62, 132, 20, button -> {});
        menuAssetNextButton = addButton(">", x + 196, y + 62, 28, 20, button -> cycleMenuAsset(1));
        menuAssetImportButton = addButton("Import PNG", x + 28, y + 208, 94, 20, button -> importSelectedMenuAsset());
        menuAssetResetButton = addButton("Use Default", x + 130, y + 208, 94, 20, button -> resetSelectedMenuAsset());

        // Mode buttons switch the physical tab between the static and animated slot lists.
        // showPhysicalAssetWidgets disables the one for the mode already shown.
        physicalStaticModeButton = addButton("Static Screens", x + 28, y + 58, 94, 20,
                button -> selectPhysicalMode(false));
        physicalAnimatedModeButton = addButton("Animations", x + 130, y + 58, 94, 20,
                button -> selectPhysicalMode(true));
        physicalAssetPreviousButton = addButton("<", x + 28, y + 82, 28, 20, button -> cyclePhysicalAsset(-1));
        physicalAssetSelectionButton = addButton("Insert Card", x + 60, y + 82, 132, 20, button -> {});
        physicalAssetNextButton = addButton(">", x + 196, y + 82, 28, 20, button -> cyclePhysicalAsset(1));
        physicalAssetImportButton = addButton("Import PNG", x + 28, y + 202, 94, 18,
                button -> importSelectedPhysicalAsset());
        physicalAssetResetButton = addButton("Use Default", x + 130, y + 202, 94, 18,
                button -> resetSelectedPhysicalAsset());
        idleScreenButton = addButton("Idle: Insert Card", x + 28, y + 224, 114, 16, button -> toggleIdleScreen());
        // Records the return page and the slot to preview before switching, so Back and Escape
        // come back to the settings page, where activeSettingsTab still points at the physical
        // tab.
        cropButton = addButton("Display Crop", x + 150, y + 224, 74, 16, button -> {
            cropReturnPage = activePage;
            cropPreviewSlot = selectedPhysicalAsset();
            setPage(PAGE_CROP);
        });
        // The speed controls share row 224 with the idle and crop buttons.
        // showPhysicalAssetWidgets shows the speed group only in animated mode and the other pair
        // only in static mode.
        animationSpeedDownButton = addButton("-", x + 46, y + 224, 28, 16, button -> changeAnimationSpeed(-1));
        animationSpeedValueButton = addButton("4 ticks/frame", x + 78, y + 224, 96, 16, button -> {});
        animationSpeedUpButton = addButton("+", x + 178, y + 224, 28, 16, button -> changeAnimationSpeed(1));

        reserveButton = addButton("Open Cash Reserve", x + 38, y + 184, 176, 18, button -> setPage(PAGE_RESERVE));
        // Finish Setup and Apply Branding both run saveSetup, which sends the name and save ids
        // and then moves to the home page.
        setupFinishButton = addButton("Finish Setup", x + 80, y + 202, 92, 22, button -> saveSetup());
        settingsSaveButton = addButton("Apply Branding", x + 78, y + 204, 96, 20, button -> saveSetup());
        // The reset itself is requested only through the button id. The local previews are reset
        // to the same defaults init uses for a missing ATM, and the screen moves to the setup
        // page.
        settingsResetButton = addButton("Reset ATM Setup", x + 38, y + 214, 176, 18, button -> {
            sendButton(AtmMenu.BUTTON_RESET_SETUP);
            previewTheme = AtmTheme.BLUE;
            previewNameSize = AtmBlockEntity.DEFAULT_BANK_NAME_SIZE;
            previewInsertCard = true;
            bankNameBox.setValue("Bank Name");
            setPage(PAGE_SETUP);
        });

        // Crop moves and zoom are only sent as button ids. The crop page reads the crop values
        // from the block entity each frame, so a change shows once the block entity holds it.
        cropLeftButton = addButton("<", x + 38, y + 158, 40, 20, button -> sendButton(AtmMenu.BUTTON_CROP_LEFT));
        cropUpButton = addButton("^", x + 82, y + 158, 40, 20, button -> sendButton(AtmMenu.BUTTON_CROP_UP));
        cropDownButton = addButton("v", x + 126, y + 158, 40, 20, button -> sendButton(AtmMenu.BUTTON_CROP_DOWN));
        cropRightButton = addButton(">", x + 170, y + 158, 40, 20, button -> sendButton(AtmMenu.BUTTON_CROP_RIGHT));
        cropZoomOutButton = addButton("Zoom -", x + 38, y + 190, 56, 20, button -> sendButton(AtmMenu.BUTTON_CROP_ZOOM_OUT));
        cropZoomInButton = addButton("Zoom +", x + 98, y + 190, 56, 20, button -> sendButton(AtmMenu.BUTTON_CROP_ZOOM_IN));
        cropResetButton = addButton("Reset", x + 158, y + 190, 56, 20, button -> sendButton(AtmMenu.BUTTON_CROP_RESET));
        cropBackButton = addButton("Back", x + 86, y + 222, 80, 20, button -> setPage(cropReturnPage));

        depositConfirmButton = addButton("Confirm Deposit", x + 28, y + 128, 98, 20, button -> sendButton(AtmMenu.BUTTON_CONFIRM_DEPOSIT));
        depositBackButton = addButton("Back", x + 136, y + 128, 88, 20, button -> setPage(PAGE_HOME));
        // Reserve Back returns to settings, matching the Escape handling in keyPressed.
        reserveBackButton = addButton("Back", x + 86, y + 118, 80, 20, button -> setPage(PAGE_SETTINGS));

        // One button per preset, 50 pixels apart. The lambda captures the copied index, and
        // pressing the button writes the preset into amountBox, which is where runAction and the
        // Selected line read the chosen amount from.
        quickAmountButtons = new Button[QUICK_AMOUNTS.length];
        for (int index = 0; index < QUICK_AMOUNTS.length; index++) {
            int amountIndex = index;
            quickAmountButtons[index] = addButton(String.valueOf(QUICK_AMOUNTS[index]), x + 26 + index * 50, y + 108,
                    44, 20, button -> {
                        amountBox.setValue(String.valueOf(QUICK_AMOUNTS[amountIndex]));
                        clientMessage = "";
                    });
        }
        // updateWidgets relabels Run for the active page, and runAction dispatches on activePage.
        actionRunButton = addButton("Run", x + 38, y + 178, 82, 22, button -> runAction());
        actionBackButton = addButton("Back", x + 132, y + 178, 82, 22, button -> setPage(PAGE_HOME));
        accountRefreshButton = addButton("Refresh", x + 38, y + 166, 82, 22, button -> sendButton(AtmMenu.BUTTON_REFRESH_ACCOUNT));
        accountBackButton = addButton("Back", x + 132, y + 166, 82, 22, button -> setPage(PAGE_HOME));
        receiptToggleButton = addButton("Transaction Receipts", x + 34, y + 96, 184, 22, button -> sendButton(AtmMenu.BUTTON_TOGGLE_RECEIPT));
        printStatementButton = addButton("Print Statement", x + 38, y + 132, 82, 22, button -> sendButton(AtmMenu.BUTTON_PRINT_STATEMENT));
        receiptsBackButton = addButton("Back", x + 132, y + 132, 82, 22, button -> setPage(PAGE_HOME));
    }

    /**
     * Adds the widget to the screen's renderable widgets and to managedWidgets, then returns it so
     * fields can be assigned inline.
     */
    private <T extends AbstractWidget> T register(T widget) {
        addRenderableWidget(widget);
        managedWidgets.add(widget);
        return widget;
    }

    /**
     * Creates a plain vanilla button with a literal label and fixed bounds and registers it.
     */
    private Button addButton(String label, int x, int y, int width, int height, Button.OnPress onPress) {
        return register(Button.builder(Component.literal(label), onPress).bounds(x, y, width, height).build());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateWidgets();
    }

    /**
     * Hides and disables every managed widget first, so a widget appears only when the active
     * page's branch below shows it; show then makes it visible and sets whether it is active.
     */
    private void updateWidgets() {
        for (AbstractWidget widget : managedWidgets) {
            widget.visible = false;
            widget.active = false;
        }

        AtmBlockEntity atm = getAtm();
        boolean session = hasSession();
        boolean configure = canConfigure();
        // Inside the setup branch below this is always true, so branding widgets are editable on
        // the setup page whatever canConfigure returns. On other pages it equals configure.
        boolean setupEditable = activePage == PAGE_SETUP || configure;

        if (activePage == PAGE_HOME) {
            for (Button button : homeButtons) {
                show(button, session);
            }
            show(finishSessionButton, session);
        }

        if (activePage == PAGE_SETUP) {
            showBrandingWidgets(setupEditable);
            // Finishing needs a name that is not blank after trimming, the same test saveSetup
            // applies before sending.
            show(setupFinishButton, setupEditable && !bankNameBox.getValue().trim().isBlank());
        }

        if (activePage == PAGE_SETTINGS) {
            show(settingsBackButton, true);

            show(settingsBrandingTabButton, true);
            show(settingsMenuUiTabButton, true);
            show(settingsPhysicalTabButton, true);
            show(settingsSystemTabButton, true);
            // These run after show, which set the tab buttons active. The current tab's button is
            // then disabled to mark it as selected.
            settingsBrandingTabButton.active = activeSettingsTab != SETTINGS_TAB_BRANDING;
            settingsMenuUiTabButton.active = activeSettingsTab != SETTINGS_TAB_MENU_UI;
            settingsPhysicalTabButton.active = activeSettingsTab != SETTINGS_TAB_PHYSICAL;
            settingsSystemTabButton.active = activeSettingsTab != SETTINGS_TAB_SYSTEM;

            if (activeSettingsTab == SETTINGS_TAB_BRANDING) {
                showBrandingWidgets(configure);
                show(settingsSaveButton, configure && !bankNameBox.getValue().trim().isBlank());
            } else if (activeSettingsTab == SETTINGS_TAB_MENU_UI) {
                showMenuAssetWidgets(configure);
            } else if (activeSettingsTab == SETTINGS_TAB_PHYSICAL) {
                showPhysicalAssetWidgets(configure);
            } else {
                // The reserve button needs both configure rights and menu.canAccessReserve.
                show(reserveButton, configure && menu.canAccessReserve());
                show(settingsResetButton, configure);
            }
        }

        if (activePage == PAGE_CROP) {
            // Crop controls are also editable on an ATM that is not configured yet, where no
            // configure check applies; Back is always usable.
            boolean editable = configure || !isConfigured();
            show(cropLeftButton, editable);
            show(cropUpButton, editable);
            show(cropDownButton, editable);
            show(cropRightButton, editable);
            show(cropZoomOutButton, editable);
            show(cropZoomInButton, editable);
            show(cropResetButton, editable);
            show(cropBackButton, true);
        }

        if (activePage == PAGE_DEPOSIT) {
            // Confirming a deposit needs both a session and a connected controller.
            show(depositConfirmButton, session && controllerConnected());
            show(depositBackButton, true);
        }
        if (activePage == PAGE_RESERVE) {
            show(reserveBackButton, true);
        }
        // Withdraw, transfer and exchange share the preset buttons and Run. The block below adds
        // each page's own input and sets Run's label. Only withdraw shows amountBox, so on
        // transfer and exchange the amount is whatever the last preset press left in it.
        if (activePage == PAGE_WITHDRAW || activePage == PAGE_TRANSFER || activePage == PAGE_EXCHANGE) {
            for (Button button : quickAmountButtons) {
                show(button, session && controllerConnected());
            }
            show(actionRunButton, session && controllerConnected());
            show(actionBackButton, true);
            if (activePage == PAGE_WITHDRAW) {
                show(amountBox, session);
                // Editability follows the session, so a visible box cannot be typed into without
                // one.
                amountBox.setEditable(session);
                actionRunButton.setMessage(Component.literal("Withdraw"));
            } else if (activePage == PAGE_TRANSFER) {
                show(recipientBox, session);
                recipientBox.setEditable(session);
                actionRunButton.setMessage(Component.literal("Transfer"));
            } else {
                actionRunButton.setMessage(Component.literal("Exchange"));
            }
        }
        if (activePage == PAGE_ACCOUNT) {
            show(accountRefreshButton, session);
            show(accountBackButton, true);
        }
        if (activePage == PAGE_RECEIPTS) {
            show(receiptToggleButton, session);
            // The label is rebuilt every tick from the block entity's receipt flag, so it follows
            // the server state rather than local clicks.
            receiptToggleButton.setMessage(Component.literal(atm != null && atm.isReceiptRequested()
                    ? "Transaction Receipts: Yes" : "Transaction Receipts: No"));
            show(printStatementButton, session);
            show(receiptsBackButton, true);
        }
    }

    /**
     * Shared by the setup page and the branding tab. Each theme button is disabled while its theme
     * is already previewed, and the size arrows are disabled at MIN and MAX, so changeNameSize is
     * not reached from a bound.
     */
    private void showBrandingWidgets(boolean editable) {
        show(bankNameBox, editable);
        bankNameBox.setEditable(editable);
        show(themeBlueButton, editable);
        show(themeGreenButton, editable);
        show(themeBurgundyButton, editable);
        themeBlueButton.active = editable && previewTheme != AtmTheme.BLUE;
        themeGreenButton.active = editable && previewTheme != AtmTheme.GREEN;
        themeBurgundyButton.active = editable && previewTheme != AtmTheme.BURGUNDY;
        show(nameSizeDownButton, editable && previewNameSize > AtmBlockEntity.MIN_BANK_NAME_SIZE);
        show(nameSizeValueButton, false);
        show(nameSizeUpButton, editable && previewNameSize < AtmBlockEntity.MAX_BANK_NAME_SIZE);
        nameSizeValueButton.setMessage(Component.literal(nameSizeLabel()));
    }

    /**
     * The arrows are always enabled. Import needs editable, and reset also needs a custom binding
     * for the selected slot. The caption is fitted to 122 pixels so it stays inside its 132-pixel
     * button.
     */
    private void showMenuAssetWidgets(boolean editable) {
        AtmVisualAssetSlot slot = selectedMenuAsset();
        show(menuAssetPreviousButton, true);
        show(menuAssetSelectionButton, false);
        show(menuAssetNextButton, true);
        show(menuAssetImportButton, editable);
        show(menuAssetResetButton, editable && hasCustomAsset(slot));
        menuAssetSelectionButton.setMessage(Component.literal(fitText(slot.getDisplayName(), 122)));
    }

    /**
     * Shows the mode pair, the slot caption and import or reset like the menu tab, then either the
     * speed controls in animated mode or the idle and crop buttons in static mode. The import
     * label reads Import Frames in animated mode.
     */
    private void showPhysicalAssetWidgets(boolean editable) {
        AtmVisualAssetSlot slot = selectedPhysicalAsset();
        show(physicalStaticModeButton, true);
        show(physicalAnimatedModeButton, true);
        physicalStaticModeButton.active = physicalAnimatedView;
        physicalAnimatedModeButton.active = !physicalAnimatedView;

        show(physicalAssetPreviousButton, true);
        show(physicalAssetSelectionButton, false);
        show(physicalAssetNextButton, true);
        show(physicalAssetImportButton, editable);
        show(physicalAssetResetButton, editable && hasCustomAsset(slot));
        physicalAssetSelectionButton.setMessage(Component.literal(fitText(slot.getDisplayName(), 122)));
        physicalAssetImportButton.setMessage(Component.literal(physicalAnimatedView ? "Import Frames" : "Import PNG"));

        if (physicalAnimatedView) {
            show(animationSpeedDownButton, editable && previewAnimationFrameTicks > AtmAssetUploadService.MIN_FRAME_TICKS);
            show(animationSpeedValueButton, false);
            show(animationSpeedUpButton, editable && previewAnimationFrameTicks < AtmAssetUploadService.MAX_FRAME_TICKS);
            animationSpeedValueButton.setMessage(Component.literal(previewAnimationFrameTicks + " ticks/frame"));
        } else {
            show(idleScreenButton, editable);
            show(cropButton, editable);
            idleScreenButton.setMessage(Component.literal(previewInsertCard ? "Idle: Insert Card" : "Idle: Bank Logo"));
        }
    }

    /**
     * Always makes the widget visible; the flag decides only whether it reacts to input.
     */
    private static void show(AbstractWidget widget, boolean active) {
        widget.visible = true;
        widget.active = active;
    }

    /**
     * previewTheme changes at once for drawing, and the theme's button id goes to the server, with
     * BLUE as the default branch. updateWidgets then disables the newly chosen theme's button.
     */
    private void selectTheme(AtmTheme theme) {
        previewTheme = theme;
        int buttonId;
        switch (theme) {
            case GREEN -> buttonId = AtmMenu.BUTTON_THEME_GREEN;
            case BURGUNDY -> buttonId = AtmMenu.BUTTON_THEME_BURGUNDY;
            default -> buttonId = AtmMenu.BUTTON_THEME_BLUE;
        }
        sendButton(buttonId);
        updateWidgets();
    }

    private void changeNameSize(int delta) {
        // Clamped to MIN..MAX, and only the direction is sent, as a down or up id, not the new
        // size. If MAX were 3, a size of 2 plus 1 gives min(3, 3) = 3 and sends
        // BUTTON_NAME_SIZE_UP.
        previewNameSize = Math.max(AtmBlockEntity.MIN_BANK_NAME_SIZE, Math.min(AtmBlockEntity.MAX_BANK_NAME_SIZE, previewNameSize + delta));
        sendButton(delta < 0 ? AtmMenu.BUTTON_NAME_SIZE_DOWN : AtmMenu.BUTTON_NAME_SIZE_UP);
        updateWidgets();
    }

    private void toggleIdleScreen() {
        // Flips the local preview and sends a toggle id rather than the new value, so the preview
        // matches the server only while both started from the same value, which init and
        // openSettings copy from the block entity.
        previewInsertCard = !previewInsertCard;
        sendButton(AtmMenu.BUTTON_TOGGLE_INSERT_CARD);
        updateWidgets();
    }

    private void cycleMenuAsset(int delta) {
        int size = AtmVisualAssetSlot.menuSlots().size();
        // Wraps in both directions. With a list size of 3, index 0 and delta -1 give floorMod(-1,
        // 3) = 2, and index 2 with delta 1 gives 0.
        selectedMenuAssetIndex = Math.floorMod(selectedMenuAssetIndex + delta, size);
        clientMessage = "";
        updateWidgets();
    }

    private void selectPhysicalMode(boolean animated) {
        // After switching lists, the newly selected slot's stored frame timing is loaded into the
        // preview when that slot has a custom binding; otherwise the previous timing stays.
        physicalAnimatedView = animated;
        AtmVisualAssetBinding binding = selectedPhysicalBinding();
        if (!binding.isEmpty()) {
            previewAnimationFrameTicks = binding.frameTicks();
        }
        clientMessage = "";
        updateWidgets();
    }

    private void cyclePhysicalAsset(int delta) {
        // Only the index of the list now shown moves; the other mode's index stays where it was.
        List<AtmVisualAssetSlot> slots = physicalAnimatedView
                ? AtmVisualAssetSlot.physicalAnimatedSlots()
                : AtmVisualAssetSlot.physicalStaticSlots();
        if (physicalAnimatedView) {
            selectedPhysicalAnimatedIndex = Math.floorMod(selectedPhysicalAnimatedIndex + delta, slots.size());
        } else {
            selectedPhysicalStaticIndex = Math.floorMod(selectedPhysicalStaticIndex + delta, slots.size());
        }
        AtmVisualAssetBinding binding = selectedPhysicalBinding();
        if (!binding.isEmpty()) {
            previewAnimationFrameTicks = binding.frameTicks();
        }
        clientMessage = "";
        updateWidgets();
    }

    private void changeAnimationSpeed(int delta) {
        // Clamped to the uploader service's MIN and MAX. When the selected slot already has a
        // custom binding the new timing is sent at once through the uploader, whose callback
        // reports status; otherwise the value waits locally for the next frame import.
        previewAnimationFrameTicks = Math.max(AtmAssetUploadService.MIN_FRAME_TICKS, Math.min(AtmAssetUploadService.MAX_FRAME_TICKS, previewAnimationFrameTicks + delta));
        AtmVisualAssetSlot slot = selectedPhysicalAsset();
        if (hasCustomAsset(slot)) {
            AtmAssetClientUploader.updateAnimationSpeed(menu.getBlockPos(), slot,
                    previewAnimationFrameTicks, this::setAssetStatus);
        } else {
            clientMessage = "Animation speed will be stored with the next imported frame sequence.";
        }
        updateWidgets();
    }

    private void importSelectedMenuAsset() {
        // Hands the block position and selected menu slot to the uploader, which reports results
        // back through setAssetStatus.
        AtmAssetClientUploader.chooseStatic(menu.getBlockPos(), selectedMenuAsset(), this::setAssetStatus);
    }

    private void resetSelectedMenuAsset() {
        AtmAssetClientUploader.reset(menu.getBlockPos(), selectedMenuAsset(), this::setAssetStatus);
    }

    private void importSelectedPhysicalAsset() {
        AtmVisualAssetSlot slot = selectedPhysicalAsset();
        // Animated imports carry the current previewAnimationFrameTicks; static imports carry no
        // timing.
        if (physicalAnimatedView) {
            AtmAssetClientUploader.chooseAnimation(menu.getBlockPos(), slot,
                    previewAnimationFrameTicks, this::setAssetStatus);
        } else {
            AtmAssetClientUploader.chooseStatic(menu.getBlockPos(), slot, this::setAssetStatus);
        }
    }

    private void resetSelectedPhysicalAsset() {
        AtmAssetClientUploader.reset(menu.getBlockPos(), selectedPhysicalAsset(), this::setAssetStatus);
    }

    private void setAssetStatus(String message) {
        // A null message is stored as empty, so later isBlank checks never see null.
        clientMessage = message == null ? "" : message;
    }

    private AtmVisualAssetSlot selectedMenuAsset() {
        List<AtmVisualAssetSlot> slots = AtmVisualAssetSlot.menuSlots();
        // Folds the stored index into range and writes it back, so the field is back in range
        // after any read.
        selectedMenuAssetIndex = Math.floorMod(selectedMenuAssetIndex, slots.size());
        return slots.get(selectedMenuAssetIndex);
    }

    private AtmVisualAssetSlot selectedPhysicalAsset() {
        List<AtmVisualAssetSlot> slots = physicalAnimatedView
                ? AtmVisualAssetSlot.physicalAnimatedSlots()
                : AtmVisualAssetSlot.physicalStaticSlots();
        // Picks the index that belongs to the current mode and maps it into range; for example,
        // index 5 in a list of 4 gives slot 1.
        int index = physicalAnimatedView ? selectedPhysicalAnimatedIndex : selectedPhysicalStaticIndex;
        return slots.get(Math.floorMod(index, slots.size()));
    }

    private AtmVisualAssetBinding selectedPhysicalBinding() {
        return bindingFor(selectedPhysicalAsset());
    }

    private AtmVisualAssetBinding bindingFor(AtmVisualAssetSlot slot) {
        AtmBlockEntity atm = getAtm();
        // Without a block entity every slot reads as having no custom asset.
        return atm == null ? AtmVisualAssetBinding.empty() : atm.getVisualAssetBinding(slot);
    }

    private boolean hasCustomAsset(AtmVisualAssetSlot slot) {
        return !bindingFor(slot).isEmpty();
    }

    private String nameSizeLabel() {
        // Only sizes 1 and 3 have their own names; every other value reads as Medium.
        return switch (previewNameSize) {
            case 1 -> "Small";
            case 3 -> "Large";
            default -> "Medium";
        };
    }

    /**
     * Reloads previews and bank name from the block entity so the settings page starts from saved
     * values rather than earlier local edits, then opens on the branding tab.
     */
    private void openSettings() {
        AtmBlockEntity currentAtm = getAtm();
        if (currentAtm != null) {
            previewTheme = currentAtm.getTheme();
            previewNameSize = currentAtm.getBankNameSize();
            previewInsertCard = currentAtm.isInsertCardScreenEnabled();
            bankNameBox.setValue(currentAtm.getBankName());
        }
        activeSettingsTab = SETTINGS_TAB_BRANDING;
        setPage(PAGE_SETTINGS);
    }

    private void selectSettingsTab(int tab) {
        activeSettingsTab = tab;
        clientMessage = "";
        updateWidgets();
    }

    /**
     * Every page change clears the local message, reports the new view mode and recomputes
     * widgets, in that order; both later steps read activePage, so it is set first.
     */
    private void setPage(int page) {
        activePage = page;
        clientMessage = "";
        syncMenuView();
        updateWidgets();
    }

    private void syncMenuView() {
        // Only the deposit and reserve pages have a slot view, and every other page maps to
        // VIEW_NONE and BUTTON_VIEW_HOME. The mode is set on the client menu directly and also
        // sent as a button id so the server receives the same choice.
        int mode;
        switch (activePage) {
            case PAGE_DEPOSIT -> mode = AtmMenu.VIEW_DEPOSIT;
            case PAGE_RESERVE -> mode = AtmMenu.VIEW_RESERVE;
            default -> mode = AtmMenu.VIEW_NONE;
        }
        menu.setClientViewMode(mode);
        int buttonId;
        switch (mode) {
            case AtmMenu.VIEW_DEPOSIT -> buttonId = AtmMenu.BUTTON_VIEW_DEPOSIT;
            case AtmMenu.VIEW_RESERVE -> buttonId = AtmMenu.BUTTON_VIEW_RESERVE;
            default -> buttonId = AtmMenu.BUTTON_VIEW_HOME;
        }
        sendButton(buttonId);
    }

    private void saveSetup() {
        // The trimmed name is what gets sent. A blank name refocuses the box and sends nothing.
        String value = bankNameBox.getValue().trim();
        if (value.isBlank()) {
            bankNameBox.setFocused(true);
            return;
        }
        // The name travels as button ids: CLEAR, then one id per UTF-16 char at
        // BUTTON_NAME_APPEND_BASE plus its char code, then SAVE. For example Ab sends CLEAR, BASE
        // + 65, BASE + 98, SAVE, in that order, so CLEAR precedes every appended character.
        sendButton(AtmMenu.BUTTON_NAME_CLEAR);
        for (int index = 0; index < value.length(); index++) {
            sendButton(AtmMenu.BUTTON_NAME_APPEND_BASE + value.charAt(index));
        }
        sendButton(AtmMenu.BUTTON_SAVE_SETUP);
        setPage(PAGE_HOME);
    }

    private void runAction() {
        if (activePage == PAGE_WITHDRAW) {
            // customAmountCentums returns -1 after setting its own message, so this early return
            // leaves that message on screen.
            long centums = customAmountCentums();
            if (centums <= 0) {
                return;
            }
            // The whole amount is packed into one button id by AtmMenu.customWithdrawButton.
            sendButton(AtmMenu.customWithdrawButton(centums));
        } else if (activePage == PAGE_TRANSFER) {
            // A blank recipient stops the transfer with a prompt and focuses the box; no id is
            // sent.
            String recipient = recipientBox.getValue().trim();
            if (recipient.isBlank()) {
                clientMessage = "Enter a recipient player name.";
                recipientBox.setFocused(true);
                return;
            }
            // The recipient goes out character by character, like the bank name, before the
            // transfer id, which carries only the preset index.
            syncRecipient(recipient);
            int amountIndex = quickAmountIndex();
            sendButton(AtmMenu.BUTTON_ACTION_TRANSFER_BASE + amountIndex);
        } else if (activePage == PAGE_EXCHANGE) {
            // Exchange sends only the preset index, read from amountBox in the same way as
            // transfer.
            int amountIndex = quickAmountIndex();
            sendButton(AtmMenu.BUTTON_ACTION_EXCHANGE_BASE + amountIndex);
        }
    }

    private int quickAmountIndex() {
        // Returns the QUICK_AMOUNTS index matching the box, or 1 (the 5 NC preset) for blank,
        // unparsable or unmatched text. Commas become dots first because the input filter accepts
        // either. For example 20 or 20.0 gives 2, while 12 gives 1.
        String raw = amountBox.getValue().trim().replace(',', '.');
        if (!raw.isBlank()) {
            try {
                double value = Double.parseDouble(raw);
                for (int index = 0; index < QUICK_AMOUNTS.length; index++) {
                    if (Math.abs(value - QUICK_AMOUNTS[index]) < 0.0001D) {
                        return index;
                    }
                }
                return 1;
            } catch (NumberFormatException exception) {
                return 1;
            }
        }
        return 1;
    }

    /**
     * Resolves the index to its NC amount for the Selected line on the transfer and exchange
     * pages.
     */
    private int selectedQuickAmount() {
        return QUICK_AMOUNTS[quickAmountIndex()];
    }

    private void syncRecipient(String value) {
        // Same clear-then-append pattern as saveSetup, with no closing save id; the transfer id
        // sent next follows it.
        sendButton(AtmMenu.BUTTON_RECIPIENT_CLEAR);
        for (int index = 0; index < value.length(); index++) {
            sendButton(AtmMenu.BUTTON_RECIPIENT_APPEND_BASE + value.charAt(index));
        }
    }

    private long customAmountCentums() {
        // Converts the text to tenths of an NC. The regex allows one to six whole digits and at
        // most one decimal digit, so 125.5 gives 125 * 10 + 5 = 1255 and 7 gives 70. A trailing
        // separator such as 3. fails here even though the input filter lets it be typed.
        String raw = amountBox.getValue().trim().replace(',', '.');
        if (raw.isBlank()) {
            clientMessage = "Enter an amount.";
            amountBox.setFocused(true);
            return -1;
        }
        if (!raw.matches("[0-9]{1,6}(\\.[0-9])?")) {
            clientMessage = "Use a positive amount with at most one decimal place.";
            amountBox.setFocused(true);
            return -1;
        }
        // Splitting with limit -1 keeps an empty trailing part; the length and empty checks then
        // make the fraction 0.
        String[] parts = raw.split("\\.", -1);
        long whole = Long.parseLong(parts[0]);
        long fraction = parts.length == 2 && !parts[1].isEmpty() ? Long.parseLong(parts[1]) : 0;
        // Six digits keep whole * 10 + fraction at most 9,999,999, far inside long. The range
        // check applies the block entity's limit and rejects 0 and 0.0.
        long centums = whole * 10 + fraction;
        if (centums <= 0 || centums > AtmBlockEntity.MAX_CUSTOM_TRANSACTION_CENTUMS) {
            clientMessage = "Amount must be between 0.1 and 999,999.9 NC.";
            amountBox.setFocused(true);
            return -1;
        }
        return centums;
    }

    private static boolean isValidAmountInput(String value) {
        // Tests every edit: up to six digits, then optionally a dot or comma and one digit, within
        // ten characters. It admits partial input such as a lone separator or .5 so typing can
        // continue, and customAmountCentums applies the stricter check.
        return value != null && value.length() <= 10 && (value.isEmpty() || value.matches("[0-9]{0,6}([.,][0-9]?)?"));
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        // The window background is drawn first for every page, then the page's own text, panels
        // and images on top of it.
        renderInterfaceBackground(graphics);
        switch (activePage) {
            case PAGE_HOME -> renderHomeBackground(graphics);
            case PAGE_SETUP -> renderInitialSetupBackground(graphics);
            case PAGE_SETTINGS -> renderSettingsBackground(graphics);
            case PAGE_CROP -> renderCropBackground(graphics);
            case PAGE_RESERVE -> renderReserveBackground(graphics);
            case PAGE_DEPOSIT -> renderDepositBackground(graphics);
            case PAGE_WITHDRAW -> renderWithdrawBackground(graphics);
            case PAGE_ACCOUNT -> renderAccountBackground(graphics);
            case PAGE_TRANSFER -> renderTransferBackground(graphics);
            case PAGE_RECEIPTS -> renderReceiptsBackground(graphics);
            case PAGE_EXCHANGE -> renderExchangeBackground(graphics);
            default -> renderHomeBackground(graphics);
        }
    }

    @Override
    protected void renderForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }

    /**
     * Each image falls back to built-in drawing when resolveCustomAsset returns null, which covers
     * both no binding and a texture not yet in the client cache.
     */
    private void renderHomeBackground(GuiGraphics graphics) {
        AtmBlockEntity atm = getAtm();
        String bankName = atm == null ? "Bank Name" : atm.getBankName();
        ResolvedAsset wordmark = resolveCustomAsset(AtmVisualAssetSlot.MENU_WORDMARK);
        if (wordmark != null) {
            blitFit(graphics, wordmark, 34, 4, 184, 38);
        } else {
            drawCentered(graphics, bankName, 10, TEXT);
        }

        ResolvedAsset customLogo = resolveCustomAsset(AtmVisualAssetSlot.MENU_LOGO);
        if (customLogo != null) {
            blitFit(graphics, customLogo, 96, 84, 60, 58);
        } else {
            // The built-in logo is a fixed source rectangle of the 840-pixel LOGO texture, scaled
            // to 60 by 54.
            blitCropped(graphics, LOGO, 96, 86, 60, 54, 161, 147, 543, 572);
        }

        // Connection text is green when the block entity reports a controller and red otherwise,
        // including when the block entity is missing.
        if (controllerConnected()) {
            drawCentered(graphics, "Controller connected", 180, 0xFF8FE69C);
        } else {
            drawCentered(graphics, "No Economic Controller connection", 180, 0xFFFF8A8A);
        }

        // Balance and receipt lines need both a session and a block entity; otherwise the card
        // prompt is shown.
        if (hasSession() && atm != null) {
            drawCentered(graphics, "Balance: " + CurrencyOperations.formatCentums(atm.getCachedBalanceCentums()), 192, TEXT);
            drawCentered(graphics, atm.isReceiptRequested() ? "Transaction receipts: Yes" : "Transaction receipts: No", 204, TEXT);
        } else {
            drawWrappedCentered(graphics, "Insert a Bank Card to begin.", 198, 160, TEXT);
        }

        // The gear appears only under the same canConfigure test that mouseClicked uses to open
        // settings.
        if (canConfigure()) {
            blitCropped(graphics, SETTINGS, SETTINGS_X, SETTINGS_Y, SETTINGS_SIZE, SETTINGS_SIZE, 73, 77, 694, 679);
        }
    }

    /**
     * Labels and theme outlines line up with the branding widgets built at the same offsets, so
     * moving either side means moving both.
     */
    private void renderInitialSetupBackground(GuiGraphics graphics) {
        drawCentered(graphics, "ATM Setup", 10, TEXT);
        drawPanel(graphics, 24, 28, 204, 164);
        drawCentered(graphics, "Basic Branding", 36, MUTED);
        drawLabel(graphics, "Bank name", 38, 56, TEXT);
        drawLabel(graphics, "Theme", 38, 94, TEXT);
        drawLabel(graphics, "Bank name size", 38, 138, TEXT);
        drawThemeSelection(graphics);
        drawValuePanel(graphics, 72, 150, 108, 20, nameSizeLabel());
        drawWrappedCentered(graphics, "Branding first. Menu UI and physical display assets are available after setup.", 178, 190, MUTED);
    }

    /**
     * Draws the shared panel, then the active tab's content; any tab value beyond the first three
     * falls through to the system tab.
     */
    private void renderSettingsBackground(GuiGraphics graphics) {
        drawCentered(graphics, "ATM Settings", 10, TEXT);
        drawPanel(graphics, 20, 54, 212, 190);
        if (activeSettingsTab == SETTINGS_TAB_BRANDING) {
            renderBrandingSettings(graphics);
        } else if (activeSettingsTab == SETTINGS_TAB_MENU_UI) {
            renderMenuUiSettings(graphics);
        } else if (activeSettingsTab == SETTINGS_TAB_PHYSICAL) {
            renderPhysicalDisplaySettings(graphics);
        } else {
            renderSystemSettings(graphics);
        }
    }

    private void renderBrandingSettings(GuiGraphics graphics) {
        drawLabel(graphics, "Bank name", 38, 56, TEXT);
        drawLabel(graphics, "Theme", 38, 94, TEXT);
        drawLabel(graphics, "Bank name size", 38, 138, TEXT);
        drawThemeSelection(graphics);
        drawValuePanel(graphics, 72, 150, 108, 20, nameSizeLabel());
        drawWrappedCentered(graphics, "The typed name is the safe fallback when no custom wordmark is available.", 180, 190, MUTED);
    }

    /**
     * Status priority: a pending local message, then no binding, then a cached texture for the
     * current frame, then loading. A local message is always drawn green, whatever it says.
     */
    private void renderMenuUiSettings(GuiGraphics graphics) {
        AtmVisualAssetSlot slot = selectedMenuAsset();
        AtmVisualAssetBinding binding = bindingFor(slot);

        drawMenuUiPreview(graphics, 34, 88, 184, 108, slot);
        String status;
        int statusColor;
        if (clientMessage != null && !clientMessage.isBlank()) {
            status = clientMessage;
            statusColor = 0xFF8FE69C;
        } else if (binding.isEmpty()) {
            status = "Built-in fallback active";
            statusColor = MUTED;
        } else if (isAssetReady(binding)) {
            status = binding.summary() + " | Loaded";
            statusColor = 0xFF8FE69C;
        } else {
            status = binding.summary() + " | Loading from server...";
            statusColor = 0xFFFFD27A;
        }
        drawCentered(graphics, fitText(status, 196), 198, statusColor);
    }

    private void renderPhysicalDisplaySettings(GuiGraphics graphics) {
        // Previews the selected physical slot, then any uploader status below it.
        drawPhysicalDisplayPreview(graphics, 64, 104, 124, 84, selectedPhysicalAsset());
        if (clientMessage != null && !clientMessage.isBlank()) {
            drawCentered(graphics, fitText(clientMessage, 196), 192, 0xFF8FE69C);
        }
    }

    /**
     * Every value reads the block entity; when it is absent the counts read 0 and the crop reads
     * 840x566.
     */
    private void renderSystemSettings(GuiGraphics graphics) {
        AtmBlockEntity atm = getAtm();
        drawInfoPanel(graphics,
                controllerConnected() ? "Economic Controller connection is healthy." : "No Economic Controller is currently reachable.",
                34, 62, 184, 34);
        drawLabel(graphics, "ATM owner access", 38, 106, TEXT);
        drawValue(graphics, canConfigure() ? "Granted" : "Denied", 154, 106);
        drawLabel(graphics, "Cash reserve", 38, 122, TEXT);
        drawValue(graphics, menu.canAccessReserve() ? "Available" : "Unavailable", 154, 122);
        drawLabel(graphics, "Custom asset slots", 38, 138, TEXT);
        drawValue(graphics, atm == null ? "0" : String.valueOf(atm.getCustomVisualAssetCount()), 184, 138);
        drawLabel(graphics, "Stored animation frames", 38, 154, TEXT);
        drawValue(graphics, atm == null ? "0" : String.valueOf(atm.getCustomVisualFrameCount()), 184, 154);
        drawLabel(graphics, "Physical crop model", 38, 170, TEXT);
        drawValue(graphics, atm == null ? "840x566" : atm.getDisplayCropWidth() + "x" + atm.getDisplayCropHeight(), 174, 170);
    }

    /**
     * The left half shows the whole source image fitted into an 88 by 94 box, with the crop drawn
     * as a white rectangle; the right half shows the result through drawPhysicalDisplayPreview.
     */
    private void renderCropBackground(GuiGraphics graphics) {
        drawCentered(graphics, "Physical Display Crop", 10, TEXT);
        drawPanel(graphics, 20, 26, 212, 120);
        AtmBlockEntity atm = getAtm();
        int cropX = atm == null ? AtmBlockEntity.DEFAULT_CROP_X : atm.getDisplayCropX();
        int cropY = atm == null ? AtmBlockEntity.DEFAULT_CROP_Y : atm.getDisplayCropY();
        // Without a block entity the default crop spans the full 840-pixel width.
        int cropWidth = atm == null ? SOURCE_SIZE : atm.getDisplayCropWidth();
        int cropHeight = atm == null ? AtmBlockEntity.DEFAULT_CROP_HEIGHT : atm.getDisplayCropHeight();

        ResolvedAsset custom = resolveCustomAsset(cropPreviewSlot);
        // A built-in source is treated as 840 square, the same size blitFull assumes.
        ResolvedAsset source = custom == null
                ? new ResolvedAsset(physicalPreviewTexture(cropPreviewSlot), SOURCE_SIZE, SOURCE_SIZE)
                : custom;

        graphics.drawString(font, "Source", leftPos + 30, topPos + 32, MUTED, false);
        FitPlacement placement = fitPlacement(source, 28, 42, 88, 94);
        blitCropped(graphics, source.location(), placement.x(), placement.y(), placement.width(), placement.height(),
                0, 0, source.width(), source.height(), source.width(), source.height());
        // AtmAssetCrop.physical turns the stored crop into the rectangle used for this source
        // size, and that rectangle is what gets outlined.
        AtmAssetCrop.Crop actual = AtmAssetCrop.physical(source.width(), source.height(), cropX, cropY, cropWidth, cropHeight);
        // Source pixels are scaled into the fitted box. For an 840 square source, fitPlacement
        // uses scale min(88/840, 94/840), giving an 88 by 88 image at x 28, y 45, so a crop
        // starting at x 420 maps to 28 + round(420 * 88 / 840) = 72.
        int outlineX = placement.x() + Math.round((float) (actual.x() * placement.width()) / source.width());
        int outlineY = placement.y() + Math.round((float) (actual.y() * placement.height()) / source.height());
        // At least 2 pixels each way, so a very small crop still shows as a visible rectangle.
        int outlineWidth = Math.max(2, Math.round((float) (actual.width() * placement.width()) / source.width()));
        int outlineHeight = Math.max(2, Math.round((float) (actual.height() * placement.height()) / source.height()));
        graphics.renderOutline(leftPos + outlineX, topPos + outlineY, outlineWidth, outlineHeight, 0xFFFFFFFF);
        // The border sits one pixel outside the fitted image on every side.
        graphics.renderOutline(leftPos + placement.x() - 1, topPos + placement.y() - 1,
                placement.width() + 2, placement.height() + 2, BORDER);

        graphics.drawString(font, "ATM result", leftPos + 130, topPos + 32, MUTED, false);
        drawPhysicalDisplayPreview(graphics, 126, 54, 92, 62, cropPreviewSlot);

        drawCentered(graphics, "Source " + source.width() + "x" + source.height()
                + " | Visible " + actual.width() + "x" + actual.height(), 132, MUTED);
        drawCentered(graphics, "Move the white crop area", 148, MUTED);
        drawCentered(graphics, "Zoom keeps the physical screen ratio", 180, MUTED);
    }

    /**
     * The deposit total comes from the block entity's buffered value. The 3 by 3 frames are drawn
     * at an 18-pixel pitch starting at 99, 56.
     */
    private void renderDepositBackground(GuiGraphics graphics) {
        drawCentered(graphics, "Deposit", 10, TEXT);
        drawCentered(graphics, "Place currency in the nine ATM slots.", 24, TEXT);
        drawPanel(graphics, 90, 45, 70, 70);
        AtmBlockEntity atm = getAtm();
        String value = atm == null ? "0 NC" : CurrencyOperations.formatCentums(atm.getDepositBufferValueCentums());
        drawCentered(graphics, "Deposit total: " + value, 116, TEXT);
        drawInventoryLabels(graphics);
        drawDepositSlots(graphics);
        drawPlayerSlots(graphics);
    }

    /**
     * Shows the reserve grid and the player grid, with labels drawn after the slots.
     */
    private void renderReserveBackground(GuiGraphics graphics) {
        drawCentered(graphics, "Cash Reserve", 10, TEXT);
        drawCentered(graphics, "Connected Economic Controller inventory", 24, TEXT);
        drawReserveSlots(graphics);
        drawPlayerSlots(graphics);
        drawInventoryLabels(graphics);
    }

    /**
     * The balance is the block entity's cached value, formatted by CurrencyOperations; the message
     * area sits below the Run row.
     */
    private void renderWithdrawBackground(GuiGraphics graphics) {
        AtmBlockEntity atm = getAtm();
        drawCentered(graphics, "Withdraw", 10, TEXT);
        drawInfoPanel(graphics, atm == null ? "Balance: 0 NC" : "Balance: " + CurrencyOperations.formatCentums(atm.getCachedBalanceCentums()), 26, 30, 200, 42);
        drawLabel(graphics, "Quick amount", 26, 96, TEXT);
        drawLabel(graphics, "Custom amount (NC)", 38, 138, TEXT);
        renderClientMessage(graphics, 210);
    }

    private void renderAccountBackground(GuiGraphics graphics) {
        AtmBlockEntity atm = getAtm();
        drawCentered(graphics, "Account", 10, TEXT);
        drawInfoPanel(graphics, "Account information from the linked Economic Controller.", 26, 30, 200, 52);
        String balance = atm == null ? "0 NC" : CurrencyOperations.formatCentums(atm.getCachedBalanceCentums());
        drawLabel(graphics, "Balance", 38, 98, TEXT);
        drawValue(graphics, balance, 124, 98);
        drawLabel(graphics, "Controller", 38, 116, TEXT);
        drawValue(graphics, controllerConnected() ? "Connected" : "Disconnected", 124, 116);
        drawLabel(graphics, "Card", 38, 134, TEXT);
        drawValue(graphics, atm == null ? "None" : atm.getActiveCardVariant(), 124, 134);
        renderClientMessage(graphics, 198);
    }

    /**
     * The Selected line shows the same preset that runAction would send for the current amountBox
     * text.
     */
    private void renderTransferBackground(GuiGraphics graphics) {
        drawCentered(graphics, "Transfer", 10, TEXT);
        drawInfoPanel(graphics, "Transfer account balance to another player.", 26, 30, 200, 30);
        drawLabel(graphics, "Recipient player name", 38, 64, TEXT);
        drawLabel(graphics, "Quick amount", 26, 96, TEXT);
        drawCentered(graphics, "Selected: " + selectedQuickAmount() + " NC", 138, MUTED);
        renderClientMessage(graphics, 210);
    }

    private void renderReceiptsBackground(GuiGraphics graphics) {
        drawCentered(graphics, "Receipts", 10, TEXT);
        drawInfoPanel(graphics, "Receipts leave through the lower multifunction output slot.", 26, 30, 200, 48);
        renderClientMessage(graphics, 180);
    }

    /**
     * Like transfer, the Selected line reflects the preset index that the Run button sends.
     */
    private void renderExchangeBackground(GuiGraphics graphics) {
        drawCentered(graphics, "Exchange", 10, TEXT);
        drawInfoPanel(graphics, "Reissue an exact physical value using optimized denominations.", 26, 30, 200, 50);
        drawLabel(graphics, "Quick amount", 26, 96, TEXT);
        drawCentered(graphics, "Selected: " + selectedQuickAmount() + " NC", 138, MUTED);
        renderClientMessage(graphics, 210);
    }

    /**
     * A miniature of the menu: background, logo and wordmark are each resolved like the real
     * screen, two fixed translucent bars are drawn, and the selected slot's area is outlined in
     * white. The last branch outlines the wordmark area for any slot other than background or
     * logo.
     */
    private void drawMenuUiPreview(GuiGraphics graphics, int x, int y, int width, int height,
                                   AtmVisualAssetSlot selectedSlot) {
        ResolvedAsset customBackground = resolveCustomAsset(AtmVisualAssetSlot.MENU_BACKGROUND);
        if (customBackground != null) {
            blitCover(graphics, customBackground, x, y, width, height);
        } else {
            blitFull(graphics, backgroundFor(previewTheme), x, y, width, height);
        }

        int logoWidth = 42;
        int logoHeight = 42;
        int logoX = x + 12;
        int logoY = y + 38;
        ResolvedAsset customLogo = resolveCustomAsset(AtmVisualAssetSlot.MENU_LOGO);
        if (customLogo != null) {
            blitFit(graphics, customLogo, logoX, logoY, logoWidth, logoHeight);
        } else {
            blitCropped(graphics, LOGO, logoX, logoY, logoWidth, logoHeight, 161, 147, 543, 572);
        }

        ResolvedAsset customWordmark = resolveCustomAsset(AtmVisualAssetSlot.MENU_WORDMARK);
        if (customWordmark != null) {
            blitFit(graphics, customWordmark, x + 58, y + 8, width - 68, 30);
        } else {
            // Without a wordmark image it shows the text currently in bankNameBox, so an unapplied
            // name is previewed before saving.
            String name = bankNameBox == null || bankNameBox.getValue().isBlank() ? "Bank Name" : bankNameBox.getValue();
            graphics.drawString(font, fitText(name, width - 72), leftPos + x + 60, topPos + y + 16, TEXT, true);
        }

        graphics.fill(leftPos + x + 62, topPos + y + 48, leftPos + x + width - 12, topPos + y + 60, 0xB8D9DEE4);
        graphics.fill(leftPos + x + 62, topPos + y + 68, leftPos + x + width - 34, topPos + y + 80, 0xB8D9DEE4);

        if (selectedSlot == AtmVisualAssetSlot.MENU_BACKGROUND) {
            graphics.renderOutline(leftPos + x, topPos + y, width, height, 0xFFFFFFFF);
        } else if (selectedSlot == AtmVisualAssetSlot.MENU_LOGO) {
            graphics.renderOutline(leftPos + logoX - 2, topPos + logoY - 2, logoWidth + 4, logoHeight + 4, 0xFFFFFFFF);
        } else {
            graphics.renderOutline(leftPos + x + 56, topPos + y + 5, width - 64, 36, 0xFFFFFFFF);
        }
        AtmVisualAssetBinding selectedBinding = bindingFor(selectedSlot);
        // A binding whose current frame is not cached yet gets a dark strip with a loading line
        // along the bottom.
        if (!selectedBinding.isEmpty() && !isAssetReady(selectedBinding)) {
            graphics.fill(leftPos + x + 2, topPos + y + height - 13,
                    leftPos + x + width - 2, topPos + y + height - 2, 0xD0000000);
            String loading = "LOADING CUSTOM PNG...";
            graphics.drawString(font, loading,
                    leftPos + x + (width - font.width(loading)) / 2,
                    topPos + y + height - 12, 0xFFFFD27A, false);
        }
        graphics.renderOutline(leftPos + x - 1, topPos + y - 1, width + 2, height + 2, BORDER);
    }

    /**
     * Previews whichever idle slot previewInsertCard selects.
     */
    private void drawPhysicalDisplayPreview(GuiGraphics graphics, int x, int y, int width, int height) {
        drawPhysicalDisplayPreview(graphics, x, y, width, height,
                previewInsertCard ? AtmVisualAssetSlot.PHYSICAL_INSERT_CARD : AtmVisualAssetSlot.PHYSICAL_IDLE_LOGO);
    }

    private void drawPhysicalDisplayPreview(GuiGraphics graphics, int x, int y, int width, int height,
                                            AtmVisualAssetSlot slot) {
        // Crop defaults match those on the crop page when no block entity is present.
        AtmBlockEntity atm = getAtm();
        int cropX = atm == null ? AtmBlockEntity.DEFAULT_CROP_X : atm.getDisplayCropX();
        int cropY = atm == null ? AtmBlockEntity.DEFAULT_CROP_Y : atm.getDisplayCropY();
        int cropWidth = atm == null ? SOURCE_SIZE : atm.getDisplayCropWidth();
        int cropHeight = atm == null ? AtmBlockEntity.DEFAULT_CROP_HEIGHT : atm.getDisplayCropHeight();

        graphics.fill(leftPos + x - 2, topPos + y - 2, leftPos + x + width + 2, topPos + y + height + 2, 0xFF080B0F);
        AtmVisualAssetBinding binding = bindingFor(slot);
        ResolvedAsset custom = resolveCustomAsset(slot);
        if (custom != null) {
            // Custom images are cropped against their own pixel size through
            // AtmAssetCrop.physical, while built-ins use the stored crop values directly on an
            // 840-pixel texture.
            AtmAssetCrop.Crop crop = AtmAssetCrop.physical(custom.width(), custom.height(), cropX, cropY, cropWidth, cropHeight);
            blitCropped(graphics, custom.location(), x, y, width, height, crop.x(), crop.y(), crop.width(), crop.height(), custom.width(), custom.height());
        } else {
            blitCropped(graphics, physicalPreviewTexture(slot), x, y, width, height, cropX, cropY, cropWidth, cropHeight);
            // A binding with no cached texture yet draws the built-in image plus a loading strip
            // fitted to the preview width.
            if (!binding.isEmpty()) {
                graphics.fill(leftPos + x + 2, topPos + y + height - 13,
                        leftPos + x + width - 2, topPos + y + height - 2, 0xD0000000);
                String loading = fitText("LOADING CUSTOM PNG...", width - 6);
                graphics.drawString(font, loading, leftPos + x + (width - font.width(loading)) / 2,
                        topPos + y + height - 12, 0xFFFFD27A, false);
            }
        }
        graphics.renderOutline(leftPos + x - 1, topPos + y - 1, width + 2, height + 2, BORDER);
    }

    private void renderInterfaceBackground(GuiGraphics graphics) {
        // Covers the full window with the custom background or the previewTheme's built-in one, so
        // a theme click recolours the window at once.
        ResolvedAsset custom = resolveCustomAsset(AtmVisualAssetSlot.MENU_BACKGROUND);
        if (custom != null) {
            blitCover(graphics, custom, 0, 0, imageWidth, imageHeight);
        } else {
            blitFull(graphics, backgroundFor(previewTheme), 0, 0, imageWidth, imageHeight);
        }
    }

    /**
     * Maps a slot to a drawable texture: the binding's frame hash for the current tick picks a
     * frame, and the client cache keyed by block position and hash supplies its location and pixel
     * size. Null means no binding or a frame not yet cached, and every caller then draws its
     * fallback.
     */
    private ResolvedAsset resolveCustomAsset(AtmVisualAssetSlot slot) {
        AtmVisualAssetBinding binding = bindingFor(slot);
        if (binding.isEmpty()) {
            return null;
        }
        String hash = binding.frameHash(currentVisualTick());
        AtmAssetClientCache.CachedTexture cached = AtmAssetClientCache.resolve(menu.getBlockPos(), hash);
        return cached == null ? null : new ResolvedAsset(cached.location(), cached.width(), cached.height());
    }

    private boolean isAssetReady(AtmVisualAssetBinding binding) {
        // Ready means the cache has the frame for the current tick, so an animation can flicker
        // between ready and loading as frames arrive.
        return binding != null && !binding.isEmpty() && AtmAssetClientCache.isReady(binding.frameHash(currentVisualTick()));
    }

    private long currentVisualTick() {
        // Uses world game time when a level is loaded, otherwise wall-clock milliseconds divided
        // by 50, which also advances 20 steps per second.
        return minecraft != null && minecraft.level != null
                ? minecraft.level.getGameTime()
                : System.currentTimeMillis() / 50L;
    }

    /**
     * Scales the whole image into the fitted rectangle, keeping its aspect ratio.
     */
    private void blitFit(GuiGraphics graphics, ResolvedAsset asset, int x, int y, int width, int height) {
        FitPlacement placement = fitPlacement(asset, x, y, width, height);
        blitCropped(graphics, asset.location(), placement.x(), placement.y(), placement.width(), placement.height(),
                0, 0, asset.width(), asset.height(), asset.width(), asset.height());
    }

    private FitPlacement fitPlacement(ResolvedAsset asset, int x, int y, int width, int height) {
        // Contain scaling, centred in the box. A 200 by 100 asset in a 60 by 58 box gets scale
        // min(0.3, 0.58) = 0.3, draws at 60 by 30, and is offset (58 - 30) / 2 = 14 down. Max(1,
        // ...) keeps zero-sized assets from dividing by zero.
        float scale = Math.min((float) width / Math.max(1, asset.width()), (float) height / Math.max(1, asset.height()));
        int drawWidth = Math.max(1, Math.round(asset.width() * scale));
        int drawHeight = Math.max(1, Math.round(asset.height() * scale));
        return new FitPlacement(x + (width - drawWidth) / 2, y + (height - drawHeight) / 2, drawWidth, drawHeight);
    }

    private void blitCover(GuiGraphics graphics, ResolvedAsset asset, int x, int y, int width, int height) {
        // AtmAssetCrop.cover picks a source rectangle matching the target aspect ratio, which is
        // then stretched to fill the whole target.
        AtmAssetCrop.Crop crop = AtmAssetCrop.cover(asset.width(), asset.height(), (float) width / Math.max(1, height));
        blitCropped(graphics, asset.location(), x, y, width, height,
                crop.x(), crop.y(), crop.width(), crop.height(), asset.width(), asset.height());
    }

    /**
     * Static slots map to a file in the previewTheme's folder; processing and printing_receipt
     * pick a frame number from previewFrame. Boot frames come from the shared display folder with
     * no zero padding, and any other slot gets the display error image.
     */
    private ResourceLocation physicalPreviewTexture(AtmVisualAssetSlot slot) {
        String fileName;
        switch (slot) {
            case PHYSICAL_OFF -> fileName = "off.png";
            case PHYSICAL_IDLE_LOGO -> fileName = "idle_logo.png";
            case PHYSICAL_INSERT_CARD -> fileName = "insert_card.png";
            case PHYSICAL_SUCCESS -> fileName = "success.png";
            case PHYSICAL_OUT_OF_ORDER -> fileName = "out_of_order.png";
            case PHYSICAL_INSUFFICIENT_FUNDS -> fileName = "insufficient_funds.png";
            case PHYSICAL_OUT_OF_CASH -> fileName = "out_of_cash.png";
            case PHYSICAL_CARD_REJECTED -> fileName = "card_rejected.png";
            case PHYSICAL_TAKE_CARD -> fileName = "take_card.png";
            case PHYSICAL_CONNECTION_LOST -> fileName = "connection_lost.png";
            case PHYSICAL_SESSION_TIMED_OUT -> fileName = "session_timed_out.png";
            // For example, with 4 ticks per frame at game time 45, previewFrame(12) gives 45 / 4 =
            // 11, then 11 % 12 = 11, so processing_11.png; the same tick gives
            // printing_receipt_02.png from 11 % 3.
            case PHYSICAL_PROCESSING -> fileName = "processing_" + twoDigits(previewFrame(12)) + ".png";
            case PHYSICAL_PRINTING_RECEIPT -> fileName = "printing_receipt_" + twoDigits(previewFrame(3)) + ".png";
            default -> fileName = "";
        }
        String themedFile = fileName;
        if (!themedFile.isEmpty()) {
            return ResourceLocation.fromNamespaceAndPath("createnetworking",
                    "textures/gui/atm/" + previewTheme.getSerializedName() + "/" + themedFile);
        }
        if (slot == AtmVisualAssetSlot.PHYSICAL_BOOT) {
            return ResourceLocation.fromNamespaceAndPath("createnetworking",
                    "textures/gui/atm/display/atm_screen_boot_" + previewFrame(12) + ".png");
        }
        return ResourceLocation.fromNamespaceAndPath("createnetworking",
                "textures/gui/atm/display/atm_screen_error.png");
    }

    /**
     * Frame index from the current tick: ticks divided by frame length, modulo frame count, with
     * both divisors held at least 1.
     */
    private int previewFrame(int frameCount) {
        long ticks = minecraft != null && minecraft.level != null
                ? minecraft.level.getGameTime()
                : System.currentTimeMillis() / 50L;
        return (int) ((ticks / Math.max(1, previewAnimationFrameTicks)) % Math.max(1, frameCount));
    }

    /**
     * Pads 0 to 9 with a leading zero, so 7 becomes 07; previewFrame's results here stay below 12.
     */
    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    private void drawThemeSelection(GuiGraphics graphics) {
        // White marks the previewed theme. The outlines sit 2 pixels outside the theme buttons at
        // x 38, 100 and 162, y 106, hence 56 by 24.
        int blue = previewTheme == AtmTheme.BLUE ? 0xFFFFFFFF : BORDER;
        int green = previewTheme == AtmTheme.GREEN ? 0xFFFFFFFF : BORDER;
        int burgundy = previewTheme == AtmTheme.BURGUNDY ? 0xFFFFFFFF : BORDER;
        graphics.renderOutline(leftPos + 36, topPos + 104, 56, 24, blue);
        graphics.renderOutline(leftPos + 98, topPos + 104, 56, 24, green);
        graphics.renderOutline(leftPos + 160, topPos + 104, 56, 24, burgundy);
    }

    private void drawInventoryLabels(GuiGraphics graphics) {
        drawLabel(graphics, "Inventory", 45, 154, TEXT);
    }

    private void drawDepositSlots(GuiGraphics graphics) {
        // Nine frames at an 18-pixel pitch starting at 99, 56.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                drawSlot(graphics, 99 + column * 18, 56 + row * 18);
            }
        }
    }

    private void drawReserveSlots(GuiGraphics graphics) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlot(graphics, 45 + column * 18, 48 + row * 18);
            }
        }
    }

    /**
     * Three inventory rows from y 166, then the hotbar row at 226, which is 166 + 3 * 18 + 6.
     */
    private void drawPlayerSlots(GuiGraphics graphics) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlot(graphics, 45 + column * 18, 166 + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) {
            drawSlot(graphics, 45 + column * 18, 226);
        }
    }

    /**
     * An 18-pixel dark square with a 16-pixel light square inset by one pixel.
     */
    private void drawSlot(GuiGraphics graphics, int x, int y) {
        graphics.fill(leftPos + x - 1, topPos + y - 1, leftPos + x + 17, topPos + y + 17, 0xFF0B0D10);
        graphics.fill(leftPos + x, topPos + y, leftPos + x + 16, topPos + y + 16, 0xFFB8C0C8);
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(leftPos + x, topPos + y, leftPos + x + width, topPos + y + height, PANEL_DARK);
        graphics.renderOutline(leftPos + x, topPos + y, width, height, BORDER);
    }

    /**
     * Wraps at width minus 12 with a 6-pixel inset and 10 pixels per line; lines beyond the given
     * height are not clipped.
     */
    private void drawInfoPanel(GuiGraphics graphics, String text, int x, int y, int width, int height) {
        graphics.fill(leftPos + x, topPos + y, leftPos + x + width, topPos + y + height, PANEL_LIGHT);
        graphics.renderOutline(leftPos + x, topPos + y, width, height, BORDER);
        int currentY = topPos + y + 8;
        for (FormattedCharSequence line : font.split(Component.literal(text), width - 12)) {
            graphics.drawString(font, line, leftPos + x + 6, currentY, DARK_TEXT, false);
            currentY += 10;
        }
    }

    /**
     * Centres the text horizontally and places it 6 pixels below the panel top.
     */
    private void drawValuePanel(GuiGraphics graphics, int x, int y, int width, int height, String text) {
        graphics.fill(leftPos + x, topPos + y, leftPos + x + width, topPos + y + height, 0xFF9EA7B1);
        graphics.renderOutline(leftPos + x, topPos + y, width, height, BORDER);
        graphics.drawString(font, text, leftPos + x + (width - font.width(text)) / 2, topPos + y + 6, DARK_TEXT, false);
    }

    private void drawLabel(GuiGraphics graphics, String text, int x, int y, int color) {
        graphics.drawString(font, text, leftPos + x, topPos + y, color, true);
    }

    private void drawValue(GuiGraphics graphics, String text, int x, int y) {
        graphics.drawString(font, text, leftPos + x, topPos + y, MUTED, true);
    }

    /**
     * Centres across the whole window width, not within any panel.
     */
    private void drawCentered(GuiGraphics graphics, String text, int y, int color) {
        graphics.drawString(font, text, leftPos + (imageWidth - font.width(text)) / 2, topPos + y, color, true);
    }

    /**
     * Centres each wrapped line inside the x..x+width area rather than the window; null text is
     * drawn as empty.
     */
    private void drawWrappedCenteredInArea(GuiGraphics graphics, String text, int x, int y, int width, int color) {
        int currentY = topPos + y;
        for (FormattedCharSequence line : font.split(Component.literal(text == null ? "" : text), width)) {
            graphics.drawString(font, line, leftPos + x + (width - font.width(line)) / 2, currentY, color, true);
            currentY += 10;
        }
    }

    /**
     * Returns the text unchanged if it fits; otherwise cuts it to width minus the ellipsis width
     * and appends the ellipsis. Max(1, ...) keeps the cut width positive when width is smaller
     * than the ellipsis.
     */
    private String fitText(String text, int width) {
        String safe = text == null ? "" : text;
        if (font.width(safe) <= width) {
            return safe;
        }
        String ellipsis = "...";
        return font.plainSubstrByWidth(safe, Math.max(1, width - font.width(ellipsis))) + ellipsis;
    }

    /**
     * Draws at most maxLines wrapped lines of the local message, at least one, in the status
     * green.
     */
    private void renderClientMessageLimited(GuiGraphics graphics, int y, int maxLines) {
        String message = clientMessage;
        if (message == null || message.isBlank()) {
            return;
        }
        int currentY = topPos + y;
        int lines = 0;
        for (FormattedCharSequence line : font.split(Component.literal(message), 198)) {
            if (lines >= Math.max(1, maxLines)) {
                break;
            }
            graphics.drawString(font, line, leftPos + (imageWidth - font.width(line)) / 2, currentY, 0xFF8FE69C, true);
            currentY += 10;
            lines++;
        }
    }

    /**
     * Wraps at the given width but centres each line across the whole window.
     */
    private void drawWrappedCentered(GuiGraphics graphics, String text, int y, int width, int color) {
        int currentY = topPos + y;
        for (FormattedCharSequence line : font.split(Component.literal(text), width)) {
            graphics.drawString(font, line, leftPos + (imageWidth - font.width(line)) / 2, currentY, color, true);
            currentY += 10;
        }
    }

    /**
     * The local message takes priority; without one, the ATM's last action message is shown,
     * wrapped at 190 pixels.
     */
    private void renderClientMessage(GuiGraphics graphics, int y) {
        AtmBlockEntity atm = getAtm();
        String message = clientMessage;
        if (message == null || message.isBlank()) {
            message = atm == null ? "" : atm.getLastActionMessage();
        }
        if (message == null || message.isBlank()) {
            return;
        }
        int currentY = topPos + y;
        for (FormattedCharSequence line : font.split(Component.literal(message), 190)) {
            graphics.drawString(font, line, leftPos + (imageWidth - font.width(line)) / 2, currentY, TEXT, true);
            currentY += 10;
        }
    }

    /**
     * Squeezes the entire 840-pixel texture into the target rectangle.
     */
    private void blitFull(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height) {
        graphics.blit(texture, leftPos + x, topPos + y, width, height, 0.0F, 0.0F, SOURCE_SIZE, SOURCE_SIZE, SOURCE_SIZE, SOURCE_SIZE);
    }

    private void blitCropped(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height,
                             int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
        // Fills in the 840-pixel texture size for built-in textures.
        blitCropped(graphics, texture, x, y, width, height, sourceX, sourceY, sourceWidth, sourceHeight, SOURCE_SIZE, SOURCE_SIZE);
    }

    /**
     * The texture size is held at least 1 because blit divides source coordinates by it to get
     * UVs.
     */
    private void blitCropped(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height,
                             int sourceX, int sourceY, int sourceWidth, int sourceHeight,
                             int textureWidth, int textureHeight) {
        graphics.blit(texture, leftPos + x, topPos + y, width, height,
                sourceX, sourceY, sourceWidth, sourceHeight, Math.max(1, textureWidth), Math.max(1, textureHeight));
    }

    /**
     * Prefers the block entity's saved theme and falls back to the preview only without one.
     */
    private AtmTheme currentTheme() {
        AtmBlockEntity atm = getAtm();
        return atm == null ? previewTheme : atm.getTheme();
    }

    /**
     * Blue is also the default for any other theme value.
     */
    private static ResourceLocation backgroundFor(AtmTheme theme) {
        return switch (theme) {
            case GREEN -> BG_GREEN;
            case BURGUNDY -> BG_BURGUNDY;
            default -> BG_BLUE;
        };
    }

    /**
     * Builds a path under the mod's ATM UI texture folder.
     */
    private static ResourceLocation texture(String file) {
        return ResourceLocation.fromNamespaceAndPath("createnetworking",
                "textures/gui/atm/ui/" + file);
    }

    /**
     * Looks the block entity up in the client level at the menu's position on every call. It
     * returns null with no level, no block entity or one of another type, and every caller treats
     * null as defaults.
     */
    private AtmBlockEntity getAtm() {
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        BlockEntity blockEntity = minecraft.level.getBlockEntity(menu.getBlockPos());
        return blockEntity instanceof AtmBlockEntity atm ? atm : null;
    }

    private boolean isConfigured() {
        AtmBlockEntity atm = getAtm();
        return atm != null && atm.isConfigured();
    }

    /**
     * The block entity decides whether the local player holds the session.
     */
    private boolean hasSession() {
        AtmBlockEntity atm = getAtm();
        return atm != null && minecraft != null && minecraft.player != null && atm.isSessionPlayer(minecraft.player);
    }

    /**
     * The block entity decides configure rights for the local player; the settings gear, branding
     * edits and crop controls all depend on this check.
     */
    private boolean canConfigure() {
        AtmBlockEntity atm = getAtm();
        return atm != null && minecraft != null && minecraft.player != null && atm.canPlayerConfigure(minecraft.player);
    }

    private boolean controllerConnected() {
        AtmBlockEntity atm = getAtm();
        return atm != null && atm.isControllerConnected();
    }

    /**
     * Sends a container button click with this menu's id through the game mode; with no game mode
     * nothing is sent.
     */
    private void sendButton(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A left click on the gear square while the home page is shown and the player may
        // configure opens settings and consumes the click; any other click goes to the default
        // handling.
        if (button == 0 && activePage == PAGE_HOME && canConfigure() && isInside(mouseX, mouseY, SETTINGS_X, SETTINGS_Y, SETTINGS_SIZE, SETTINGS_SIZE)) {
            openSettings();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open test on window-relative coordinates, so a square at 210 with size 28 covers
        // 210 through 237.
        return mouseX >= leftPos + x && mouseX < leftPos + x + width
                && mouseY >= topPos + y && mouseY < topPos + y + height;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the Escape key: leave sub-pages instead of closing the screen
        if (keyCode == 256 && activePage != PAGE_HOME && activePage != PAGE_SETUP) {
            // Crop returns to the page that opened it and reserve returns to settings; every other
            // sub-page goes home. Home and setup fall through to the default key handling, where
            // Escape closes the screen.
            if (activePage == PAGE_CROP) {
                setPage(cropReturnPage);
            } else if (activePage == PAGE_RESERVE) {
                setPage(PAGE_SETTINGS);
            } else {
                setPage(PAGE_HOME);
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Texture location with its pixel size, used for both cached custom images and built-in
     * sources.
     */
    private record ResolvedAsset(ResourceLocation location, int width, int height) {
    }

    /**
     * Window-relative rectangle that fitPlacement computes for an aspect-preserving image.
     */
    private record FitPlacement(int x, int y, int width, int height) {
    }
}
