/*
 * Container menu for an ATM block that lays out nine deposit-buffer slots, 27 reserve slots and
 * the player's 36 inventory slots, and shows only the groups that match the current view mode. The
 * reserve slots are backed by the linked controller on the server, or by an empty placeholder.
 * Screen clicks arrive as integer button ids, and clickMenuButton decodes them into view changes,
 * edits to the pending bank name or transfer recipient, quick or custom-amount transactions,
 * session actions, or setup changes for players who may configure. Each action goes to the
 * AtmBlockEntity currently at blockPos. The view mode and both pending strings live in this menu,
 * and the inner slot classes read them to decide visibility.
 */
package com.jalbevex.createnetworking.content.economics.atm;

import com.jalbevex.createnetworking.content.economics.common.CurrencyOperations;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.registry.ModMenuTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class AtmMenu extends AbstractContainerMenu {
    /**
     * View modes select which slot group is visible; VIEW_NONE hides every slot.
     */
    public static final int VIEW_NONE = 0;
    public static final int VIEW_DEPOSIT = 1;
    public static final int VIEW_RESERVE = 2;
    public static final int BUTTON_THEME_BLUE = 10;
    public static final int BUTTON_THEME_GREEN = 11;
    public static final int BUTTON_THEME_BURGUNDY = 12;
    public static final int BUTTON_NAME_SIZE_DOWN = 13;
    public static final int BUTTON_NAME_SIZE_UP = 14;
    public static final int BUTTON_TOGGLE_INSERT_CARD = 15;
    public static final int BUTTON_SAVE_SETUP = 16;
    public static final int BUTTON_RESET_SETUP = 17;
    public static final int BUTTON_CROP_LEFT = 20;
    public static final int BUTTON_CROP_RIGHT = 21;
    public static final int BUTTON_CROP_UP = 22;
    public static final int BUTTON_CROP_DOWN = 23;
    public static final int BUTTON_CROP_ZOOM_IN = 24;
    public static final int BUTTON_CROP_ZOOM_OUT = 25;
    public static final int BUTTON_CROP_RESET = 26;
    /**
     * Quick-action ids are a base plus an index 0 to 3 into QUICK_AMOUNTS, so 112 withdraws 20 and
     * 133 exchanges 100.
     */
    public static final int BUTTON_ACTION_DEPOSIT_BASE = 100;
    public static final int BUTTON_ACTION_WITHDRAW_BASE = 110;
    public static final int BUTTON_ACTION_TRANSFER_BASE = 120;
    public static final int BUTTON_ACTION_EXCHANGE_BASE = 130;
    /**
     * Custom-amount ids carry the amount in centums added to the base, so depositing 250 centums
     * sends 100_000_250.
     */
    public static final int BUTTON_CUSTOM_DEPOSIT_BASE = 100_000_000;
    public static final int BUTTON_CUSTOM_WITHDRAW_BASE = 300_000_000;
    public static final int BUTTON_TOGGLE_RECEIPT = 140;
    public static final int BUTTON_PRINT_STATEMENT = 141;
    public static final int BUTTON_FINISH_SESSION = 142;
    public static final int BUTTON_REFRESH_ACCOUNT = 143;
    public static final int BUTTON_VIEW_HOME = 150;
    public static final int BUTTON_VIEW_DEPOSIT = 151;
    public static final int BUTTON_VIEW_RESERVE = 152;
    public static final int BUTTON_CONFIRM_DEPOSIT = 153;
    /**
     * A name append id is 2000 plus a character code and must stay below BUTTON_RECIPIENT_CLEAR,
     * so appending 'A' (code 65) sends 2065.
     */
    public static final int BUTTON_NAME_CLEAR = 1000;
    public static final int BUTTON_NAME_BACKSPACE = 1001;
    public static final int BUTTON_NAME_APPEND_BASE = 2000;
    public static final int BUTTON_RECIPIENT_CLEAR = 70000;
    public static final int BUTTON_RECIPIENT_BACKSPACE = 70001;
    /**
     * A recipient append id is 71000 plus a character code, covering the full char range up to
     * 136535.
     */
    public static final int BUTTON_RECIPIENT_APPEND_BASE = 71000;

    private static final int[] QUICK_AMOUNTS = {1, 5, 20, 100};
    /**
     * Slot index ranges have an exclusive end and follow the order in which the constructor adds
     * slots: deposit 0-8, reserve 9-35, player 36-71.
     */
    private static final int DEPOSIT_START = 0;
    private static final int DEPOSIT_END = 9;
    private static final int RESERVE_START = 9;
    private static final int RESERVE_END = 36;
    private static final int PLAYER_START = 36;
    private static final int PLAYER_END = 72;

    private final BlockPos blockPos;
    private final Player player;
    /**
     * Starts as the ATM's current bank name, is edited by the text buttons, and is applied only by
     * BUTTON_SAVE_SETUP.
     */
    private final StringBuilder pendingName;
    private final StringBuilder pendingRecipient = new StringBuilder();
    private final Container reserveContainer;
    /**
     * Starts at VIEW_NONE, so no slot is active until a view button is pressed.
     */
    private int viewMode = VIEW_NONE;

    /**
     * The client-side constructor reads the block position that the server wrote into the
     * open-menu buffer.
     */
    public AtmMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        this(containerId, inventory, extraData.readBlockPos());
    }

    public AtmMenu(int containerId, Inventory inventory, BlockPos blockPos) {
        super(ModMenuTypes.ATM.get(), containerId);
        this.blockPos = blockPos;
        this.player = inventory.player;
        AtmBlockEntity atm = getAtm();
        // Falls back to a placeholder name when no ATM block entity is found at the position.
        this.pendingName = new StringBuilder(atm == null ? "Bank Name" : atm.getBankName());
        // Only the server refreshes the account cache, and only for the player who owns the
        // current session.
        if (!player.level().isClientSide && atm != null && atm.isSessionPlayer(player)) {
            atm.refreshAccountCache(player);
        }
        // The controller is looked up only on the server. The client always gets a 27-slot
        // SimpleContainer, whose contents arrive through normal menu slot syncing.
        EconomicControllerBlockEntity controller = !player.level().isClientSide && atm != null ? atm.getLinkedController() : null;
        this.reserveContainer = controller == null ? new SimpleContainer(27) : controller;
        // The ATM itself serves as the deposit buffer container, with a standalone buffer of the
        // same size if it is missing.
        Container inputContainer = atm == null ? new SimpleContainer(AtmBlockEntity.DEPOSIT_BUFFER_SIZE) : atm;
        // Deposit grid of 3x3 slots for buffer indices 0-8, shown only in VIEW_DEPOSIT.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                int slot = column + row * 3;
                addSlot(new ModeCurrencySlot(inputContainer, slot, 99 + column * 18, 56 + row * 18, VIEW_DEPOSIT, false));
            }
        }
        // Reserve grid of 3x9 slots for container indices 0-26, shown only in VIEW_RESERVE and
        // only when canAccessReserve passes.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                int slot = column + row * 9;
                addSlot(new ModeCurrencySlot(reserveContainer, slot, 45 + column * 18, 48 + row * 18, VIEW_RESERVE, true));
            }
        }
        // Player main inventory indices 9-35 become menu slots 36-62. They share the reserve
        // grid's columns but sit lower.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                int inventorySlot = column + row * 9 + 9;
                addSlot(new PlayerModeSlot(inventory, inventorySlot, 45 + column * 18, 166 + row * 18));
            }
        }
        // Hotbar indices 0-8 become menu slots 63-71.
        for (int column = 0; column < 9; column++) {
            addSlot(new PlayerModeSlot(inventory, column, 45 + column * 18, 226));
        }
    }

    public BlockPos getBlockPos() { return blockPos; }

    /**
     * The block entity is looked up again on every call, so this returns null once the ATM has
     * been removed or replaced.
     */
    public AtmBlockEntity getAtm() {
        Level level = player.level();
        BlockEntity blockEntity = level.getBlockEntity(blockPos);
        return blockEntity instanceof AtmBlockEntity atm ? atm : null;
    }

    public int getViewMode() { return viewMode; }

    /**
     * Sets the view directly, without the permission checks that clickMenuButton applies.
     */
    public void setClientViewMode(int viewMode) { this.viewMode = viewMode; }

    /**
     * The server requires configure permission. The client also requires a connected controller,
     * because the client never holds a controller reference.
     */
    public boolean canAccessReserve() {
        AtmBlockEntity atm = getAtm();
        return atm != null && atm.canPlayerConfigure(player) && (!player.level().isClientSide || atm.isControllerConnected());
    }

    public static int customDepositButton(long centums) { return encodeCustomAmount(BUTTON_CUSTOM_DEPOSIT_BASE, centums); }

    public static int customWithdrawButton(long centums) { return encodeCustomAmount(BUTTON_CUSTOM_WITHDRAW_BASE, centums); }

    /**
     * Clamps the amount to the range 1 to MAX_CUSTOM_TRANSACTION_CENTUMS, so 0 or a negative value
     * encodes as base + 1.
     */
    private static int encodeCustomAmount(int base, long centums) {
        long safe = Math.max(1L, Math.min(AtmBlockEntity.MAX_CUSTOM_TRANSACTION_CENTUMS, centums));
        return base + (int) safe;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // Returning false when the ATM is gone rejects the click.
        AtmBlockEntity atm = getAtm();
        if (atm == null) {
            return false;
        }
        // Any button press by the session player refreshes that player's session before the button
        // is handled.
        if (atm.isSessionPlayer(player)) {
            atm.touchSession(player);
        }
        if (buttonId == BUTTON_VIEW_HOME) {
            viewMode = VIEW_NONE;
            return true;
        }
        if (buttonId == BUTTON_VIEW_DEPOSIT) {
            // Only the session player may open the deposit view; anyone else is sent back to the
            // home view.
            viewMode = atm.isSessionPlayer(player) ? VIEW_DEPOSIT : VIEW_NONE;
            return true;
        }
        if (buttonId == BUTTON_VIEW_RESERVE) {
            // The reserve view needs configure permission and a linked controller; otherwise it
            // falls back to home.
            viewMode = atm.canPlayerConfigure(player) && atm.getLinkedController() != null ? VIEW_RESERVE : VIEW_NONE;
            return true;
        }
        if (buttonId == BUTTON_CONFIRM_DEPOSIT) {
            // Like all the transactions below, this runs only on the server side, where the player
            // is a ServerPlayer. On the client the click is still reported as handled.
            if (player instanceof ServerPlayer serverPlayer) atm.commitDepositBuffer(serverPlayer);
            return true;
        }
        // Text ids are checked first. Their ranges (1000-136535) lie above the quick-action ids
        // and below the custom bases.
        if (handleTextInput(buttonId)) {
            return true;
        }
        // The strict greater-than keeps the decoded amount at 1 or more, and subtracting the base
        // gives back the centums.
        if (buttonId > BUTTON_CUSTOM_DEPOSIT_BASE && buttonId <= BUTTON_CUSTOM_DEPOSIT_BASE + AtmBlockEntity.MAX_CUSTOM_TRANSACTION_CENTUMS) {
            if (player instanceof ServerPlayer serverPlayer) atm.performDepositCentums(serverPlayer, buttonId - BUTTON_CUSTOM_DEPOSIT_BASE);
            return true;
        }
        if (buttonId > BUTTON_CUSTOM_WITHDRAW_BASE && buttonId <= BUTTON_CUSTOM_WITHDRAW_BASE + AtmBlockEntity.MAX_CUSTOM_TRANSACTION_CENTUMS) {
            if (player instanceof ServerPlayer serverPlayer) atm.performWithdrawCentums(serverPlayer, buttonId - BUTTON_CUSTOM_WITHDRAW_BASE);
            return true;
        }
        // For example, ids 100 to 103 map to indices 0 to 3, that is 1, 5, 20 or 100.
        if (buttonId >= BUTTON_ACTION_DEPOSIT_BASE && buttonId < BUTTON_ACTION_DEPOSIT_BASE + QUICK_AMOUNTS.length) {
            if (player instanceof ServerPlayer serverPlayer) atm.performDeposit(serverPlayer, amountFor(buttonId - BUTTON_ACTION_DEPOSIT_BASE));
            return true;
        }
        if (buttonId >= BUTTON_ACTION_WITHDRAW_BASE && buttonId < BUTTON_ACTION_WITHDRAW_BASE + QUICK_AMOUNTS.length) {
            if (player instanceof ServerPlayer serverPlayer) atm.performWithdraw(serverPlayer, amountFor(buttonId - BUTTON_ACTION_WITHDRAW_BASE));
            return true;
        }
        if (buttonId >= BUTTON_ACTION_TRANSFER_BASE && buttonId < BUTTON_ACTION_TRANSFER_BASE + QUICK_AMOUNTS.length) {
            // Transfers use whatever recipient text has been typed by the time of the click.
            if (player instanceof ServerPlayer serverPlayer) atm.performTransfer(serverPlayer, pendingRecipient.toString(), amountFor(buttonId - BUTTON_ACTION_TRANSFER_BASE));
            return true;
        }
        if (buttonId >= BUTTON_ACTION_EXCHANGE_BASE && buttonId < BUTTON_ACTION_EXCHANGE_BASE + QUICK_AMOUNTS.length) {
            if (player instanceof ServerPlayer serverPlayer) atm.performExchange(serverPlayer, amountFor(buttonId - BUTTON_ACTION_EXCHANGE_BASE));
            return true;
        }
        // These session actions are not gated by canPlayerConfigure here.
        switch (buttonId) {
            case BUTTON_TOGGLE_RECEIPT -> {
                atm.toggleReceiptRequest(player);
                return true;
            }
            case BUTTON_PRINT_STATEMENT -> {
                atm.printStatement(player);
                return true;
            }
            case BUTTON_FINISH_SESSION -> {
                // The menu closes only when endSession reports success, and only on the server.
                if (atm.endSession(player, false) && player instanceof ServerPlayer serverPlayer) {
                    serverPlayer.closeContainer();
                }
                return true;
            }
            case BUTTON_REFRESH_ACCOUNT -> {
                atm.refreshAccountCache(player);
                return true;
            }
            default -> {}
        }
        // The remaining ids change the ATM's setup. A player without configure permission has them
        // swallowed as handled but ignored.
        if (!atm.canPlayerConfigure(player)) {
            return true;
        }
        switch (buttonId) {
            case BUTTON_THEME_BLUE -> { atm.setTheme(AtmTheme.BLUE); return true; }
            case BUTTON_THEME_GREEN -> { atm.setTheme(AtmTheme.GREEN); return true; }
            case BUTTON_THEME_BURGUNDY -> { atm.setTheme(AtmTheme.BURGUNDY); return true; }
            case BUTTON_NAME_SIZE_DOWN -> { atm.changeBankNameSize(-1); return true; }
            case BUTTON_NAME_SIZE_UP -> { atm.changeBankNameSize(1); return true; }
            case BUTTON_TOGGLE_INSERT_CARD -> { atm.setInsertCardScreen(!atm.isInsertCardScreenEnabled()); return true; }
            // Saves the bank name built up through the name text buttons.
            case BUTTON_SAVE_SETUP -> { atm.applySetup(player, pendingName.toString()); return true; }
            case BUTTON_RESET_SETUP -> { atm.resetSetup(player); return true; }
            // The crop moves in steps of 16 along one axis.
            case BUTTON_CROP_LEFT -> { atm.moveDisplayCrop(-16, 0); return true; }
            case BUTTON_CROP_RIGHT -> { atm.moveDisplayCrop(16, 0); return true; }
            case BUTTON_CROP_UP -> { atm.moveDisplayCrop(0, -16); return true; }
            case BUTTON_CROP_DOWN -> { atm.moveDisplayCrop(0, 16); return true; }
            case BUTTON_CROP_ZOOM_IN -> { atm.zoomDisplayCrop(1); return true; }
            case BUTTON_CROP_ZOOM_OUT -> { atm.zoomDisplayCrop(-1); return true; }
            case BUTTON_CROP_RESET -> { atm.resetDisplayCrop(); return true; }
            // An id that matches nothing is reported as unhandled.
            default -> { return false; }
        }
    }

    // Append buttons carry the character code as an offset from their base id.
    private boolean handleTextInput(int buttonId) {
        if (buttonId == BUTTON_NAME_CLEAR) {
            pendingName.setLength(0);
            return true;
        }
        if (buttonId == BUTTON_NAME_BACKSPACE) {
            // Backspace on an empty name does nothing.
            if (!pendingName.isEmpty()) pendingName.deleteCharAt(pendingName.length() - 1);
            return true;
        }
        if (buttonId >= BUTTON_NAME_APPEND_BASE && buttonId < BUTTON_RECIPIENT_CLEAR) {
            // Characters beyond MAX_BANK_NAME_LENGTH are dropped silently, although the click
            // still counts as handled.
            if (pendingName.length() < AtmBlockEntity.MAX_BANK_NAME_LENGTH) pendingName.append((char) (buttonId - BUTTON_NAME_APPEND_BASE));
            return true;
        }
        if (buttonId == BUTTON_RECIPIENT_CLEAR) {
            pendingRecipient.setLength(0);
            return true;
        }
        if (buttonId == BUTTON_RECIPIENT_BACKSPACE) {
            if (!pendingRecipient.isEmpty()) pendingRecipient.deleteCharAt(pendingRecipient.length() - 1);
            return true;
        }
        if (buttonId >= BUTTON_RECIPIENT_APPEND_BASE && buttonId <= BUTTON_RECIPIENT_APPEND_BASE + 65_535) {
            // The recipient is capped at 32 characters, and extra input is dropped.
            if (pendingRecipient.length() < 32) pendingRecipient.append((char) (buttonId - BUTTON_RECIPIENT_APPEND_BASE));
            return true;
        }
        return false;
    }

    /**
     * Out-of-range indices fall back to the first amount. Callers already range-check, so this is
     * only a guard.
     */
    private static int amountFor(int index) {
        if (index < 0 || index >= QUICK_AMOUNTS.length) return QUICK_AMOUNTS[0];
        return QUICK_AMOUNTS[index];
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open only while an ATM remains at the position and the player is within 8
        // blocks (squared distance 64) of its centre.
        return player.level().getBlockEntity(blockPos) instanceof AtmBlockEntity
                && player.distanceToSqr(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5) <= 64.0D;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot sourceSlot = slots.get(index);
        // Hidden slots cannot be shift-clicked, because inactive slots are rejected here.
        if (!sourceSlot.hasItem() || !sourceSlot.isActive()) return ItemStack.EMPTY;
        ItemStack source = sourceSlot.getItem();
        ItemStack copy = source.copy();
        boolean moved;
        // From the player inventory, only currency moves, and it goes to whichever group is
        // visible. The reserve also needs access to pass.
        if (index >= PLAYER_START && index < PLAYER_END) {
            if (!CurrencyOperations.isCurrency(source)) return ItemStack.EMPTY;
            if (viewMode == VIEW_DEPOSIT) {
                moved = moveItemStackTo(source, DEPOSIT_START, DEPOSIT_END, false);
            } else if (viewMode == VIEW_RESERVE && canAccessReserve()) {
                moved = moveItemStackTo(source, RESERVE_START, RESERVE_END, false);
            } else {
                return ItemStack.EMPTY;
            }
        } else if ((index >= DEPOSIT_START && index < DEPOSIT_END) || (index >= RESERVE_START && index < RESERVE_END)) {
            // From the deposit or reserve slots, items go back into the player slots, filling from
            // the end of the range.
            moved = moveItemStackTo(source, PLAYER_START, PLAYER_END, true);
        } else {
            return ItemStack.EMPTY;
        }
        // Returning EMPTY when nothing moved stops the caller from repeating the shift-click.
        if (!moved) return ItemStack.EMPTY;
        // A slot that has been emptied is cleared; otherwise it is marked changed so the new count
        // syncs.
        if (source.isEmpty()) sourceSlot.set(ItemStack.EMPTY);
        else sourceSlot.setChanged();
        sourceSlot.onTake(player, source);
        return copy;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        AtmBlockEntity atm = getAtm();
        // Closing the menu refreshes the session on the server instead of ending it; only
        // BUTTON_FINISH_SESSION ends it.
        if (!player.level().isClientSide && atm != null && atm.isSessionPlayer(player)) {
            atm.touchSession(player);
        }
    }

    /**
     * A slot that is visible and usable only in its required view. Reserve slots also need
     * canAccessReserve, and only currency can be placed.
     */
    private final class ModeCurrencySlot extends Slot {
        private final int requiredView;
        private final boolean reserve;

        private ModeCurrencySlot(Container container, int slot, int x, int y, int requiredView, boolean reserve) {
            super(container, slot, x, y);
            this.requiredView = requiredView;
            this.reserve = reserve;
        }
        @Override public boolean isActive() { return viewMode == requiredView && (!reserve || canAccessReserve()); }
        @Override public boolean mayPlace(ItemStack stack) { return isActive() && CurrencyOperations.isCurrency(stack); }
        @Override public boolean mayPickup(Player player) { return isActive() && (!reserve || canAccessReserve()); }
    }

    /**
     * Player inventory slots show only in the deposit and reserve views and stay hidden on the
     * home view.
     */
    private final class PlayerModeSlot extends Slot {
        private PlayerModeSlot(Container container, int slot, int x, int y) { super(container, slot, x, y); }
        @Override public boolean isActive() { return viewMode == VIEW_DEPOSIT || viewMode == VIEW_RESERVE; }
    }
}
