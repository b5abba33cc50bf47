/*
 * Keeps the state of one ATM block: its look and setup, a card session for one player, a nine-slot
 * currency deposit buffer exposed as a Container, and two timed output queues that hand back first
 * the card, then cash and receipts. Player actions check the session, resolve the linked
 * controller through requireController, move physical currency between the player inventory, the
 * buffer and the controller reserve, and end in setFeedback, which sets a message and a timed
 * display state. serverTick drives the timed parts: delayed menu opening, session timeout,
 * presenting queued outputs, expiring temporary display states and a controller check every 20
 * ticks. Most mutators end in sync, which sends clients the full saved tag. A static map from
 * player UUID to ATM lets a logout return the card.
 */
package com.jalbevex.createnetworking.content.economics.atm;

import com.jalbevex.createnetworking.content.economics.assets.AtmVisualAssetBinding;
import com.jalbevex.createnetworking.content.economics.assets.AtmVisualAssetSlot;
import com.jalbevex.createnetworking.content.economics.common.CurrencyOperations;
import com.jalbevex.createnetworking.content.economics.common.OwnedEconomicsBlockEntity;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.content.economics.item.ReceiptItem;
import com.jalbevex.createnetworking.registry.ModBlockEntities;
import com.jalbevex.createnetworking.registry.ModItems;
import com.jalbevex.createnetworking.registry.ModSoundEvents;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The Container side covers only the deposit buffer; cards, queued outputs and presented outputs
 * are held in separate fields and are never reachable through the slot methods.
 */
public class AtmBlockEntity extends OwnedEconomicsBlockEntity implements Container {

    public static final int MAX_BANK_NAME_LENGTH = 24;
    public static final int MAX_PIXELATION = 8;
    public static final int MIN_BANK_NAME_SIZE = 1;
    public static final int MAX_BANK_NAME_SIZE = 3;
    public static final int DEFAULT_BANK_NAME_SIZE = 2;

    /**
     * The display crop is measured in pixels of a square source texture of this edge length, and
     * normalizeCrop keeps every crop inside it.
     */
    public static final int SOURCE_TEXTURE_SIZE = 840;
    public static final int DEPOSIT_BUFFER_SIZE = 9;
    /**
     * This is the inclusive upper bound in isValidTransactionAmount, so an amount of exactly
     * 9,999,999 centums is accepted and 10,000,000 is rejected.
     */
    public static final long MAX_CUSTOM_TRANSACTION_CENTUMS = 9_999_999L;

    /**
     * Maps each player UUID to the ATM holding that player's card, so returnCardOnLogout can find
     * the ATM without searching the world. It is filled only on the server and is not saved, so
     * onLoad puts loaded sessions back in.
     */
    private static final Map<UUID, AtmBlockEntity> ACTIVE_SESSION_ATMS = new ConcurrentHashMap<>();
    /**
     * The default crop (0, 135, 840, 566) uses the full texture width and a band of rows that ends
     * at 701, inside the 840-pixel source.
     */
    public static final int DEFAULT_CROP_X = 0;
    public static final int DEFAULT_CROP_Y = 135;
    public static final int DEFAULT_CROP_WIDTH = 840;
    public static final int DEFAULT_CROP_HEIGHT = 566;

    /**
     * Lowest width that zoomDisplayCrop and normalizeCrop allow, so zooming in stops at 240
     * pixels.
     */
    private static final int MIN_CROP_WIDTH = 240;
    /**
     * Delay before the menu opens after the first setup use or a card insert; the screen shows
     * PROCESSING meanwhile.
     */
    private static final int MENU_BOOT_TICKS = 36;
    private static final int SESSION_TIMEOUT_TICKS = 20 * 120; // 2 Minuten

    private static final String CONFIGURED_TAG = "Configured";
    private static final String BANK_NAME_TAG = "BankName";
    private static final String THEME_TAG = "Theme";
    private static final String INHERIT_NETWORK_BRANDING_TAG = "InheritNetworkBranding";
    private static final String BANK_NAME_SIZE_TAG = "BankNameSize";
    private static final String PIXELATION_TAG = "Pixelation";
    private static final String INSERT_CARD_SCREEN_TAG = "InsertCardScreen";
    private static final String BOOT_PLAYED_TAG = "BootPlayed";
    private static final String DISPLAY_STATE_TAG = "DisplayState";
    private static final String ANIMATION_START_TAG = "AnimationStartTick";
    private static final String CROP_X_TAG = "DisplayCropX";
    private static final String CROP_Y_TAG = "DisplayCropY";
    private static final String CROP_WIDTH_TAG = "DisplayCropWidth";
    private static final String CROP_HEIGHT_TAG = "DisplayCropHeight";
    private static final String ACTIVE_SESSION_TAG = "ActiveSessionUuid";
    private static final String ACTIVE_CARD_VARIANT_TAG = "ActiveCardVariant";
    private static final String INSERTED_CARD_TAG = "InsertedCard";
    private static final String RECEIPT_REQUESTED_TAG = "ReceiptRequested";
    private static final String LAST_INTERACTION_TAG = "LastInteractionTick";
    private static final String UPPER_OUTPUTS_TAG = "UpperOutputs";
    private static final String LOWER_OUTPUTS_TAG = "LowerOutputs";
    private static final String PRESENTED_UPPER_OUTPUT_TAG = "PresentedUpperOutput";
    private static final String PRESENTED_LOWER_OUTPUT_TAG = "PresentedLowerOutput";
    private static final String UPPER_PRESENTATION_START_TAG = "UpperPresentationStartTick";
    private static final String LOWER_PRESENTATION_START_TAG = "LowerPresentationStartTick";
    private static final String CACHED_BALANCE_TAG = "CachedBalanceCentums";
    private static final String CONTROLLER_CONNECTED_TAG = "ControllerConnected";
    private static final String LAST_ACTION_MESSAGE_TAG = "LastActionMessage";
    private static final String OUTPUT_OWNER_TAG = "OutputOwnerUuid";
    private static final String LINKED_CONTROLLER_TAG = "LinkedControllerPos";
    private static final String DEPOSIT_BUFFER_TAG = "DepositBuffer";
    private static final String VISUAL_ASSETS_TAG = "VisualAssets";
    private static final String VISUAL_ASSET_SLOT_TAG = "Slot";
    private static final String VISUAL_ASSET_BINDING_TAG = "Binding";

    private boolean configured;
    private String bankName = "Bank Name";
    private AtmTheme theme = AtmTheme.BLUE;
    private boolean inheritNetworkBranding = true;
    private int bankNameSize = DEFAULT_BANK_NAME_SIZE;
    private int pixelation;
    private boolean insertCardScreen = true;
    private boolean bootPlayed;
    private int displayCropX = DEFAULT_CROP_X;
    private int displayCropY = DEFAULT_CROP_Y;
    private int displayCropWidth = DEFAULT_CROP_WIDTH;
    private int displayCropHeight = DEFAULT_CROP_HEIGHT;

    private AtmDisplayState displayState = AtmDisplayState.OFF;
    /**
     * Game tick at which a timed display state falls back to the idle screen; -1 means the current
     * state is not timed.
     */
    private long temporaryStateUntil = -1L;
    private long animationStartTick;

    private String activeSessionUuid = "";
    private String activeCardVariant = "";
    private ItemStack insertedCard = ItemStack.EMPTY;
    private boolean receiptRequested;
    private long lastInteractionTick;
    /**
     * Player UUID and due tick of a delayed menu open that tickPendingMenu carries out; blank or
     * -1 means none is pending.
     */
    private String pendingMenuPlayerUuid = "";
    private long pendingMenuOpenAt = -1L;

    /**
     * Upper queue holds returned cards and lower queue holds cash, receipts and leftover deposit
     * stacks. Each queue shows one stack at a time through the matching presented field.
     */
    private final ArrayDeque<ItemStack> upperOutputs = new ArrayDeque<>();
    private final ArrayDeque<ItemStack> lowerOutputs = new ArrayDeque<>();
    /**
     * Earliest tick at which tickOutputs may move the head of each queue into its presented slot;
     * -1 means nothing is scheduled.
     */
    private long nextUpperOutputTick = -1L;
    private long nextLowerOutputTick = -1L;
    private ItemStack presentedUpperOutput = ItemStack.EMPTY;
    private ItemStack presentedLowerOutput = ItemStack.EMPTY;
    /**
     * Ticks at which the current presented stacks appeared, used by presentationProgress for the
     * slide-out animation; -1 when nothing is presented.
     */
    private long upperPresentationStartTick = -1L;
    private long lowerPresentationStartTick = -1L;

    /**
     * Last balance read from the controller for the session player; reset to 0 when the session
     * ends or the link is lost.
     */
    private long cachedBalanceCentums;
    private boolean controllerConnected;
    private String lastActionMessage = "";
    /** The player that may collect card/cash outputs during the current ATM session. */
    private String outputOwnerUuid = "";

    /** Encoded BlockPos of the selected Economic Controller. Long.MIN_VALUE means no local link. */
    private long linkedControllerPos = Long.MIN_VALUE;

    /**
     * Backs the nine Container slots; setItem and loadInventory only admit stacks that
     * CurrencyOperations accepts as currency.
     */
    private final NonNullList<ItemStack> depositBuffer = NonNullList.withSize(DEPOSIT_BUFFER_SIZE, ItemStack.EMPTY);

    /** Custom visual assets, keyed by slot. */
    private final EnumMap<AtmVisualAssetSlot, AtmVisualAssetBinding> visualAssets =
            new EnumMap<>(AtmVisualAssetSlot.class);

    /**
     * Tick of the last print sound, with Long.MIN_VALUE meaning none yet; it throttles
     * playAtmPrintSound.
     */
    private long lastAtmPrintSoundTick = Long.MIN_VALUE;

    public AtmBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ATM.get(), pos, state);
    }

    public boolean isConfigured() { return this.configured; }
    public String getBankName() { return this.bankName; }
    public AtmTheme getTheme() { return this.theme; }
    public int getBankNameSize() { return this.bankNameSize; }
    public int getPixelation() { return this.pixelation; }
    public boolean isInsertCardScreenEnabled() { return this.insertCardScreen; }
    public boolean hasPlayedBoot() { return this.bootPlayed; }
    public AtmDisplayState getDisplayState() { return this.displayState; }
    public long getAnimationStartTick() { return this.animationStartTick; }
    public int getDisplayCropX() { return this.displayCropX; }
    public int getDisplayCropY() { return this.displayCropY; }
    public int getDisplayCropWidth() { return this.displayCropWidth; }
    public int getDisplayCropHeight() { return this.displayCropHeight; }

    /**
     * A null slot and an unbound slot both give the empty binding, so callers never receive null.
     */
    public AtmVisualAssetBinding getVisualAssetBinding(AtmVisualAssetSlot slot) {
        if (slot == null) {
            return AtmVisualAssetBinding.empty();
        }
        return this.visualAssets.getOrDefault(slot, AtmVisualAssetBinding.empty());
    }

    public boolean hasCustomVisualAsset(AtmVisualAssetSlot slot) {
        return !getVisualAssetBinding(slot).isEmpty();
    }

    /**
     * Counts slots whose binding is present and non-empty; the EnumMap holds at most one binding
     * per slot.
     */
    public int getCustomVisualAssetCount() {
        int count = 0;
        for (AtmVisualAssetBinding binding : this.visualAssets.values()) {
            if (binding != null && !binding.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sums frameCount over all stored bindings, empty ones included, so the total may include
     * frames of bindings that count as empty.
     */
    public int getCustomVisualFrameCount() {
        int count = 0;
        for (AtmVisualAssetBinding binding : this.visualAssets.values()) {
            if (binding != null) {
                count += binding.frameCount();
            }
        }
        return count;
    }

    /**
     * Ignored without configure rights. A null binding is treated as empty, and an empty binding
     * removes the slot's entry, so the map never stores an empty binding.
     */
    public void setVisualAssetBinding(AtmVisualAssetSlot slot, AtmVisualAssetBinding binding, Player player) {
        if (slot == null || !canPlayerConfigure(player)) {
            return;
        }
        AtmVisualAssetBinding safe = binding == null ? AtmVisualAssetBinding.empty() : binding;
        if (safe.isEmpty()) {
            this.visualAssets.remove(slot);
        } else {
            this.visualAssets.put(slot, safe);
        }
        this.lastActionMessage = safe.isEmpty()
                ? slot.getDisplayName() + " reset to default."
                : slot.getDisplayName() + " custom asset saved.";
        sync();
    }

    public void clearVisualAssetBinding(AtmVisualAssetSlot slot, Player player) {
        setVisualAssetBinding(slot, AtmVisualAssetBinding.empty(), player);
    }

    /**
     * A session needs both a session UUID and a stored card; a card left in the block without a
     * UUID is not a session.
     */
    public boolean hasActiveSession() {
        return this.activeSessionUuid != null && !this.activeSessionUuid.isBlank() && !this.insertedCard.isEmpty();
    }

    /**
     * Compares the UUID as a string against the stored value, which is always written through
     * UUID.toString.
     */
    public boolean isSessionPlayer(Player player) {
        return hasActiveSession() && this.activeSessionUuid.equals(player.getUUID().toString());
    }

    public String getActiveCardVariant() { return this.activeCardVariant; }
    public boolean isReceiptRequested() { return this.receiptRequested; }
    public long getCachedBalanceCentums() { return this.cachedBalanceCentums; }
    public boolean isControllerConnected() { return this.controllerConnected; }
    public String getLastActionMessage() { return this.lastActionMessage; }
    public long getDepositBufferValueCentums() { return CurrencyOperations.getPhysicalValue(this); }

    public boolean hasLinkedController() {
        return this.linkedControllerPos != Long.MIN_VALUE;
    }

    @Nullable
    public BlockPos getLinkedControllerPos() {
        return hasLinkedController() ? BlockPos.of(this.linkedControllerPos) : null;
    }

    /**
     * True only when a link exists and the packed position matches; a null position never matches.
     */
    public boolean isLinkedToController(BlockPos controllerPos) {
        return controllerPos != null && hasLinkedController() && this.linkedControllerPos == controllerPos.asLong();
    }

    /**
     * Resolves the link only while the controller's chunk is loaded and the controller at that
     * position also lists this ATM as linked. A one-sided or unloaded link gives null, so callers
     * treat it as disconnected.
     */
    @Nullable
    public EconomicControllerBlockEntity getLinkedController() {
        Level level = getLevel();
        BlockPos controllerPos = getLinkedControllerPos();

        if (level == null || controllerPos == null || !level.hasChunkAt(controllerPos)) {
            return null;
        }

        if (level.getBlockEntity(controllerPos) instanceof EconomicControllerBlockEntity controller) {
            return controller.isLinkedAtm(getBlockPos()) ? controller : null;
        }

        return null;
    }

    /**
     * Stores the link even when the controller does not confirm it yet; controllerConnected then
     * stays false until a check finds the link confirmed on both sides.
     */
    public void connectController(BlockPos controllerPos) {
        this.linkedControllerPos = controllerPos == null ? Long.MIN_VALUE : controllerPos.asLong();
        this.controllerConnected = getLinkedController() != null;
        refreshIdleDisplay();
        sync();
    }

    /**
     * Forgets the link locally and zeroes the cached balance, but does not tell the controller;
     * disconnectControllerLink does that first.
     */
    public void clearControllerLink() {
        this.linkedControllerPos = Long.MIN_VALUE;
        this.controllerConnected = false;
        this.cachedBalanceCentums = 0L;
        refreshIdleDisplay();
        sync();
    }

    /**
     * Asks the old controller to drop this ATM before clearing the local link, so neither side
     * keeps a stale reference.
     */
    public void disconnectControllerLink(Level level) {
        BlockPos oldPos = getLinkedControllerPos();
        if (oldPos != null && level != null && level.getBlockEntity(oldPos) instanceof EconomicControllerBlockEntity controller) {
            controller.unlinkAtm(getBlockPos());
        }
        clearControllerLink();
    }

    public ItemStack getPresentedUpperOutput() { return this.presentedUpperOutput; }
    public ItemStack getPresentedLowerOutput() { return this.presentedLowerOutput; }

    /** Lightweight preview for clients; the block update tag already contains this queue. */
    public List<ItemStack> getLowerOutputTrayPreview() {
        if (this.presentedLowerOutput.isEmpty()) {
            return List.of();
        }

        List<ItemStack> preview = new ArrayList<>();
        preview.add(this.presentedLowerOutput.copy());
        for (ItemStack queued : this.lowerOutputs) {
            if (!queued.isEmpty()) {
                preview.add(queued.copy());
            }
            if (preview.size() >= 8) {
                break;
            }
        }
        return List.copyOf(preview);
    }

    /**
     * Counts the presented stack plus every queued stack, so a tray with one presented stack and
     * three queued ones reports 4.
     */
    public int getLowerOutputTrayStackCount() {
        int count = this.presentedLowerOutput.isEmpty() ? 0 : 1;
        count += this.lowerOutputs.size();
        return count;
    }

    /**
     * Sums item counts rather than stacks, so presented 5 notes plus queued stacks of 3 and 1
     * report 9.
     */
    public int getLowerOutputTrayItemCount() {
        int count = this.presentedLowerOutput.isEmpty() ? 0 : this.presentedLowerOutput.getCount();
        for (ItemStack stack : this.lowerOutputs) {
            count += stack.getCount();
        }
        return count;
    }

    public float getUpperOutputPresentationProgress(float partialTick) {
        return presentationProgress(this.presentedUpperOutput, this.upperPresentationStartTick, partialTick);
    }

    public float getLowerOutputPresentationProgress(float partialTick) {
        return presentationProgress(this.presentedLowerOutput, this.lowerPresentationStartTick, partialTick);
    }

    /**
     * Linear progress over 8 ticks including the partial tick, clamped to 0..1. For example, start
     * 100, game time 104 and partial 0.5 give 4.5 / 8 = 0.5625; from tick 108 it stays at 1.
     */
    private float presentationProgress(ItemStack stack, long startTick, float partialTick) {
        Level level = getLevel();
        if (stack == null || stack.isEmpty() || level == null || startTick < 0L) {
            return 0.0F;
        }
        return Mth.clamp((level.getGameTime() + partialTick - startTick) / 8.0F, 0.0F, 1.0F);
    }

    /**
     * The first use after setup or reset plays the 36-tick boot delay and sets bootPlayed, so
     * later uses open the menu at once.
     */
    public void requestSetupMenu(Player player) {
        if (!canPlayerConfigure(player)) {
            return;
        }

        if (!this.bootPlayed) {
            this.bootPlayed = true;
            requestMenuOpen(player, MENU_BOOT_TICKS);
        } else {
            requestMenuOpen(player, 0);
        }
    }

    /**
     * Only the session player gets this menu, and opening it counts as activity for the timeout.
     */
    public void requestSessionMenu(Player player) {
        if (!isSessionPlayer(player)) {
            return;
        }
        touchSession(player);
        requestMenuOpen(player, 0);
    }

    /**
     * Choosing a theme by hand stops inheriting network branding, so later applyNetworkBranding
     * calls leave this ATM alone.
     */
    public void setTheme(AtmTheme theme) {
        this.theme = theme == null ? AtmTheme.BLUE : theme;
        this.inheritNetworkBranding = false;
        refreshIdleDisplay();
        sync();
    }

    public boolean usesNetworkBranding() {
        return this.inheritNetworkBranding;
    }

    /**
     * When branding is switched on and a confirmed controller exists, its name and preset theme
     * are applied at once; applyNetworkBranding syncs, so the early return skips the second sync.
     */
    public void setUseNetworkBranding(boolean value) {
        this.inheritNetworkBranding = value;
        if (value) {
            EconomicControllerBlockEntity controller = getLinkedController();
            if (controller != null) {
                applyNetworkBranding(controller.getNetworkDisplayName(), controller.getBrandingPreset().atmTheme());
                return;
            }
        }
        sync();
    }

    /** Applies network branding only while this ATM inherits it. */
    public void applyNetworkBranding(String requestedName, AtmTheme requestedTheme) {
        if (!this.inheritNetworkBranding) {
            return;
        }

        // A name that sanitizes to blank keeps the current bank name, while the theme is always
        // replaced, with null falling back to BLUE.
        String cleaned = sanitizeBankName(requestedName);
        if (!cleaned.isBlank()) {
            this.bankName = cleaned;
        }
        this.theme = requestedTheme == null ? AtmTheme.BLUE : requestedTheme;
        // Branding counts as setup, so an unconfigured ATM becomes usable and skips its boot
        // delay.
        this.configured = true;
        this.bootPlayed = true;
        refreshIdleDisplay();
        sync();
    }

    public void setPixelation(int pixelation) {
        this.pixelation = 0;
        sync();
    }

    /**
     * Clamps to 1..3, so a size of 3 with delta +1 stays 3 and a size of 1 with delta -2 stays 1.
     */
    public void changeBankNameSize(int delta) {
        this.bankNameSize = Math.max(MIN_BANK_NAME_SIZE, Math.min(MAX_BANK_NAME_SIZE, this.bankNameSize + delta));
        sync();
    }

    public void setInsertCardScreen(boolean insertCardScreen) {
        this.insertCardScreen = insertCardScreen;
        refreshIdleDisplay();
        sync();
    }

    /**
     * normalizeCrop clamps the moved offsets, so moving past an edge pins the crop there instead
     * of wrapping.
     */
    public void moveDisplayCrop(int deltaX, int deltaY) {
        this.displayCropX += deltaX;
        this.displayCropY += deltaY;
        normalizeCrop();
        sync();
    }

    /**
     * Positive direction narrows the crop by 64 pixels, and other values widen it. Height follows
     * width at 0.6738095, which is 566 / 840, the default crop's ratio. Zooming in from the
     * default gives width 776 and height round(522.88) = 523; the old center (420, 418) moves the
     * origin to (32, 157).
     */
    public void zoomDisplayCrop(int direction) {
        int widthDelta = direction > 0 ? -64 : 64;
        int targetWidth = Math.max(MIN_CROP_WIDTH, Math.min(SOURCE_TEXTURE_SIZE, this.displayCropWidth + widthDelta));
        int targetHeight = Math.max(1, Math.round(targetWidth * 0.6738095F));
        int centerX = this.displayCropX + this.displayCropWidth / 2;
        int centerY = this.displayCropY + this.displayCropHeight / 2;

        this.displayCropWidth = targetWidth;
        this.displayCropHeight = Math.min(SOURCE_TEXTURE_SIZE, targetHeight);
        this.displayCropX = centerX - this.displayCropWidth / 2;
        this.displayCropY = centerY - this.displayCropHeight / 2;
        normalizeCrop();
        sync();
    }

    public void resetDisplayCrop() {
        this.displayCropX = DEFAULT_CROP_X;
        this.displayCropY = DEFAULT_CROP_Y;
        this.displayCropWidth = DEFAULT_CROP_WIDTH;
        this.displayCropHeight = DEFAULT_CROP_HEIGHT;
        sync();
    }

    /**
     * Returns false without configure rights or when the name sanitizes to blank. A saved name
     * detaches the ATM from network branding, like setTheme.
     */
    public boolean applySetup(Player player, String requestedName) {
        if (!canPlayerConfigure(player)) {
            return false;
        }

        String cleaned = sanitizeBankName(requestedName);
        if (cleaned.isBlank()) {
            return false;
        }

        this.bankName = cleaned;
        this.inheritNetworkBranding = false;
        this.configured = true;
        this.bootPlayed = true;
        this.temporaryStateUntil = -1L;
        refreshIdleDisplay();
        this.lastActionMessage = "ATM setup saved.";
        sync();
        return true;
    }

    /**
     * Ends the configuring player's own session first so their card and deposit buffer are handed
     * back. Sessions of other players, the controller link and the output queues are left as they
     * are.
     */
    public void resetSetup(Player player) {
        if (!canPlayerConfigure(player)) {
            return;
        }

        if (isSessionPlayer(player)) {
            endSession(player, false);
        }

        this.configured = false;
        this.bankName = "Bank Name";
        this.theme = AtmTheme.BLUE;
        this.inheritNetworkBranding = true;
        this.bankNameSize = DEFAULT_BANK_NAME_SIZE;
        this.pixelation = 0;
        this.insertCardScreen = true;
        this.bootPlayed = false;
        this.displayState = AtmDisplayState.OFF;
        this.temporaryStateUntil = -1L;
        this.animationStartTick = 0L;
        // Uses the no-sync variant so that only the single sync at the end goes out for the whole
        // reset.
        resetDisplayCropWithoutSync();
        this.visualAssets.clear();
        this.lastActionMessage = "ATM setup reset.";
        sync();
    }

    /**
     * The checks run in order: setup, confirmed controller, no existing session, output owner.
     * Only when all pass is one card taken from the held stack. The stored copy always has count
     * 1, so the rest of a held stack stays with the player.
     */
    public boolean insertCard(Player player, ItemStack heldStack, String cardVariant) {
        if (!configured || heldStack.isEmpty()) {
            return false;
        }

        if (getLinkedController() == null) {
            this.controllerConnected = false;
            setFeedback("This ATM is not connected to an Economic Controller. Use the Network Connector first.",
                    AtmDisplayState.CONNECTION_LOST, 60);
            return false;
        }

        if (hasActiveSession()) {
            if (!isSessionPlayer(player)) {
                setFeedback("This ATM is currently in use.", AtmDisplayState.CARD_REJECTED, 50);
            } else {
                setFeedback("A card is already inserted.", AtmDisplayState.CARD_REJECTED, 40);
            }
            return false;
        }
        // A player cannot start a session while another player's card or cash is still waiting to
        // be collected.
        if (!this.outputOwnerUuid.isBlank() && !this.outputOwnerUuid.equals(player.getUUID().toString())) {
            player.displayClientMessage(Component.literal("This ATM output belongs to another player."), true);
            return false;
        }

        ItemStack storedCard = heldStack.copy();
        storedCard.setCount(1);
        heldStack.shrink(1);

        this.insertedCard = storedCard;
        this.activeSessionUuid = player.getUUID().toString();
        // The output owner is set with the session so that only this player can take back the card
        // and cash later, even after the session ends.
        this.outputOwnerUuid = this.activeSessionUuid;
        this.activeCardVariant = cardVariant == null ? "" : cardVariant;
        registerActiveSession(player.getUUID());
        this.receiptRequested = false;
        touchSession(player);
        updateControllerCache(player);
        this.lastActionMessage = controllerConnected
                ? "Card accepted. Connected to Economic Controller."
                : "Card accepted. No Economic Controller is connected.";
        // The menu opens after the boot delay through tickPendingMenu, which shows PROCESSING
        // until then.
        requestMenuOpen(player, MENU_BOOT_TICKS);
        sync();
        return true;
    }

    /**
     * Returns false for anyone but the session player. The printReceipt argument does not change
     * the result.
     */
    public boolean endSession(Player player, boolean printReceipt) {
        if (!isSessionPlayer(player)) {
            return false;
        }

        touchSession(player);
        unregisterActiveSession(player.getUUID());
        // The buffer goes back before the card is queued; leftovers that do not fit go to the
        // lower tray.
        returnDepositBufferToPlayer(player);

        if (!this.insertedCard.isEmpty()) {
            this.upperOutputs.addLast(this.insertedCard.copy());
            this.insertedCard = ItemStack.EMPTY;
        }

        this.activeSessionUuid = "";
        this.activeCardVariant = "";
        this.receiptRequested = false;
        this.pendingMenuPlayerUuid = "";
        this.pendingMenuOpenAt = -1L;
        this.cachedBalanceCentums = 0L;

        Level level = getLevel();
        long gameTime = level == null ? 0L : level.getGameTime();
        // The card appears in the upper slot after 10 ticks. When no card was queued but lower
        // output is pending, the screen switches to printing and the lower tray is scheduled after
        // 15 ticks instead.
        setDisplayState(AtmDisplayState.TAKE_CARD);
        this.nextUpperOutputTick = gameTime + 10L;

        if (this.upperOutputs.isEmpty() && !this.lowerOutputs.isEmpty()) {
            setDisplayState(AtmDisplayState.PRINTING_RECEIPT);
            this.nextLowerOutputTick = gameTime + 15L;
        }

        this.lastActionMessage = "Session finished. Card is being returned from the upper slot.";
        sync();
        return true;
    }

    public void toggleReceiptRequest(Player player) {
        if (!isSessionPlayer(player)) {
            return;
        }
        this.receiptRequested = !this.receiptRequested;
        touchSession(player);
        this.lastActionMessage = this.receiptRequested
                ? "Receipts will be printed after successful transactions."
                : "Automatic transaction receipts are disabled.";
        sync();
    }

    /**
     * Prints a statement with amount 0 and the cached balance, which may be up to 20 ticks old
     * from the periodic refresh. Statements are queued whether or not automatic receipts are on.
     */
    public void printStatement(Player player) {
        if (!isSessionPlayer(player)) {
            return;
        }

        enqueueLowerOutput(ReceiptItem.createTransaction(
                ModItems.RECEIPT.get(),
                player,
                this.bankName,
                "Account Statement",
                0L,
                this.cachedBalanceCentums,
                ""));
        scheduleLowerOutput(15);
        setDisplayState(AtmDisplayState.PRINTING_RECEIPT);
        this.lastActionMessage = "Printing account statement...";
        touchSession(player);
        sync();
    }

    public void performDeposit(ServerPlayer player, int credits) {
        performDepositCentums(player, CurrencyOperations.creditsToCentums(credits));
    }

    /**
     * Checks run in order: session, amount range, controller. Currency is then taken from the
     * player's inventory only as an exact combination of the amount; if none exists, nothing is
     * removed.
     */
    public void performDepositCentums(ServerPlayer player, long amount) {
        if (!isSessionPlayer(player)) {
            return;
        }

        if (!isValidTransactionAmount(amount)) {
            rejectAmount(player, "Enter an amount between 0.1 and 999,999.9 NC.");
            return;
        }

        EconomicControllerBlockEntity controller = requireController(player);
        if (controller == null) {
            return;
        }

        // Die Spieler-Inventory dient bei Deposits als maßgeblicher Kassen-Eingang.
        List<ItemStack> extracted = CurrencyOperations.extractExactValue(player.getInventory(), amount);
        if (extracted.isEmpty()) {
            setFeedback("You do not have an exact physical currency combination worth "
                    + CurrencyOperations.formatCentums(amount) + ".", AtmDisplayState.INSUFFICIENT_FUNDS, 55);
            return;
        }

        // A reserve that refuses the cash gives the extracted stacks back to the player's
        // inventory before any credit, so a refused deposit changes no balance.
        if (!controller.acceptCash(extracted)) {
            CurrencyOperations.insertAll(player.getInventory(), extracted);
            setFeedback("The connected Economic Controller cash reserve is full.", AtmDisplayState.OUT_OF_CASH, 55);
            return;
        }

        controller.credit(player, amount);
        // The balance is read back from the controller after crediting instead of being added
        // locally.
        this.cachedBalanceCentums = controller.getBalance(player);
        queueTransactionReceipt(player, "Deposit", amount, this.cachedBalanceCentums, "");
        setFeedback("Deposited " + CurrencyOperations.formatCentums(amount) + ". Balance: "
                + CurrencyOperations.formatCentums(this.cachedBalanceCentums) + ".", AtmDisplayState.SUCCESS, 45);
        touchSession(player);
    }

    /**
     * Deposits everything in the buffer at its physical value rather than a typed amount.
     */
    public void commitDepositBuffer(ServerPlayer player) {
        if (!isSessionPlayer(player)) {
            return;
        }

        EconomicControllerBlockEntity controller = requireController(player);
        if (controller == null) {
            return;
        }

        List<ItemStack> cash = CurrencyOperations.copyCurrencyStacks(this);
        long amount = CurrencyOperations.getPhysicalValue(this);
        if (amount <= 0L || cash.isEmpty()) {
            setFeedback("Place physical Network Credit notes or coins into the deposit slots first.",
                    AtmDisplayState.CARD_REJECTED, 45);
            return;
        }

        // When the reserve refuses, the buffer is left untouched so the player can take the items
        // back or try again.
        if (!controller.acceptCash(cash)) {
            setFeedback("The connected Economic Controller cash reserve is full.", AtmDisplayState.OUT_OF_CASH, 55);
            return;
        }

        // The buffer is emptied before crediting, once the controller holds the cash, so the same
        // stacks cannot be credited twice.
        clearContent();
        controller.credit(player, amount);
        this.cachedBalanceCentums = controller.getBalance(player);
        queueTransactionReceipt(player, "Deposit", amount, this.cachedBalanceCentums, "");
        setFeedback("Deposited " + CurrencyOperations.formatCentums(amount) + ". Balance: "
                + CurrencyOperations.formatCentums(this.cachedBalanceCentums) + ".", AtmDisplayState.SUCCESS, 50);
        touchSession(player);
    }

    public void performWithdraw(ServerPlayer player, int credits) {
        performWithdrawCentums(player, CurrencyOperations.creditsToCentums(credits));
    }

    /**
     * Order matters here: the balance is checked, exact physical cash is taken from the reserve,
     * and only then is the account debited. An account is never charged when the reserve cannot
     * pay out exactly.
     */
    public void performWithdrawCentums(ServerPlayer player, long amount) {
        if (!isSessionPlayer(player)) {
            return;
        }

        if (!isValidTransactionAmount(amount)) {
            rejectAmount(player, "Enter an amount between 0.1 and 999,999.9 NC.");
            return;
        }

        EconomicControllerBlockEntity controller = requireController(player);
        if (controller == null) {
            return;
        }

        this.cachedBalanceCentums = controller.getBalance(player);
        if (this.cachedBalanceCentums < amount) {
            setFeedback("Insufficient account balance. Current balance: "
                    + CurrencyOperations.formatCentums(this.cachedBalanceCentums) + ".",
                    AtmDisplayState.INSUFFICIENT_FUNDS, 55);
            return;
        }

        List<ItemStack> payout = controller.takeCash(amount);
        if (payout.isEmpty()) {
            setFeedback("The connected controller cannot provide an exact physical payout for "
                    + CurrencyOperations.formatCentums(amount) + ".", AtmDisplayState.OUT_OF_CASH, 60);
            return;
        }

        // When the debit fails after the cash was taken, the cash goes back into the reserve and
        // the cached balance is refreshed.
        if (!controller.debit(player, amount)) {
            controller.acceptCash(payout);
            this.cachedBalanceCentums = controller.getBalance(player);
            setFeedback("The account balance changed before the withdrawal could finish.",
                    AtmDisplayState.INSUFFICIENT_FUNDS, 55);
            return;
        }

        // Cash joins the lower queue and is shown only after the card is collected, because
        // tickOutputs holds lower output while a card or session is still present.
        for (ItemStack stack : payout) {
            enqueueLowerOutput(stack);
        }
        this.cachedBalanceCentums = controller.getBalance(player);
        queueTransactionReceipt(player, "Withdrawal", amount, this.cachedBalanceCentums, "");
        scheduleLowerOutput(8);
        setFeedback("Withdrawal prepared. Finish the session, take your card, then right-click once to collect the complete output tray.",
                AtmDisplayState.SUCCESS, 55);
        touchSession(player);
    }

    /**
     * Credits are converted to centums without the range check used by deposits and withdrawals;
     * the controller's TransferResult decides the outcome, and the balance is refreshed whatever
     * it is.
     */
    public void performTransfer(ServerPlayer player, String recipient, int credits) {
        if (!isSessionPlayer(player)) {
            return;
        }

        long amount = CurrencyOperations.creditsToCentums(credits);
        EconomicControllerBlockEntity controller = requireController(player);
        if (controller == null) {
            return;
        }

        EconomicControllerBlockEntity.TransferResult result = controller.transfer(player, recipient, amount);
        this.cachedBalanceCentums = controller.getBalance(player);

        // Each result maps to a message and a display state; any result not listed falls to the
        // generic invalid-input message.
        switch (result) {
            case SUCCESS -> {
                queueTransactionReceipt(player, "Transfer", amount, this.cachedBalanceCentums, recipient.trim());
                setFeedback("Transferred " + CurrencyOperations.formatCentums(amount)
                        + " to " + recipient.trim() + ".", AtmDisplayState.SUCCESS, 50);
            }
            case INSUFFICIENT_FUNDS -> setFeedback("Insufficient account balance for this transfer.",
                    AtmDisplayState.INSUFFICIENT_FUNDS, 55);
            case UNKNOWN_TARGET -> setFeedback("No account named '" + recipient.trim()
                    + "' exists on this controller.", AtmDisplayState.CARD_REJECTED, 55);
            case SAME_ACCOUNT -> setFeedback("You cannot transfer money to the same account.",
                    AtmDisplayState.CARD_REJECTED, 45);
            case TARGET_LIMIT -> setFeedback("The target account cannot accept this amount.",
                    AtmDisplayState.OUT_OF_ORDER, 55);
            default -> setFeedback("Enter a valid recipient and amount.", AtmDisplayState.CARD_REJECTED, 45);
        }
        touchSession(player);
    }

    /**
     * Exchanges currency by putting it into the controller reserve and then paying the same value
     * back from the reserve.
     */
    public void performExchange(ServerPlayer player, int credits) {
        if (!isSessionPlayer(player)) {
            return;
        }

        long amount = CurrencyOperations.creditsToCentums(credits);
        EconomicControllerBlockEntity controller = requireController(player);
        if (controller == null) {
            return;
        }

        List<ItemStack> deposited = CurrencyOperations.extractExactValue(player.getInventory(), amount);
        if (deposited.isEmpty()) {
            setFeedback("You do not have an exact physical currency combination worth "
                    + CurrencyOperations.formatCentums(amount) + ".", AtmDisplayState.INSUFFICIENT_FUNDS, 55);
            return;
        }
        if (!controller.acceptCash(deposited)) {
            CurrencyOperations.insertAll(player.getInventory(), deposited);
            setFeedback("The connected Economic Controller cash reserve is full.", AtmDisplayState.OUT_OF_CASH, 55);
            return;
        }

        // Wechseln ist ein Zwei-Phasen-Vorgang:
        // 1. Spielergeld geht in die Controller-Reserve.
        // 2. Passende NC-Stacks werden aus dieser Reserve ausgegeben.
        // Der ATM erzeugt niemals eigene Scheine.
        List<ItemStack> payout = controller.takeCash(amount);
        // When the reserve cannot pay out the exchanged value exactly, the deposited value is
        // credited to the account instead, so the player's currency is not lost.
        if (payout.isEmpty()) {
            controller.credit(player, amount);
            this.cachedBalanceCentums = controller.getBalance(player);
            setFeedback("The controller reserve could not prepare the exchange output. The deposit was credited to your account.",
                    AtmDisplayState.OUT_OF_CASH, 55);
            return;
        }

        for (ItemStack stack : payout) {
            enqueueLowerOutput(stack);
        }
        queueTransactionReceipt(player, "Exchange", amount, this.cachedBalanceCentums, "");
        scheduleLowerOutput(8);
        setFeedback("Reissuing " + CurrencyOperations.formatCentums(amount)
                + " from the connected controller reserve.", AtmDisplayState.SUCCESS, 50);
        touchSession(player);
    }

    /**
     * Does nothing unless the player turned receipts on; when on, it queues a receipt and asks for
     * the lower tray within 12 ticks.
     */
    private void queueTransactionReceipt(Player player, String action, long amountCentums, long balanceCentums, String recipient) {
        if (!this.receiptRequested) {
            return;
        }
        enqueueLowerOutput(ReceiptItem.createTransaction(
                ModItems.RECEIPT.get(),
                player,
                this.bankName,
                action,
                amountCentums,
                balanceCentums,
                recipient));
        scheduleLowerOutput(12);
    }

    /**
     * Refreshes balance and connection only for the session player; updateControllerCache syncs on
     * change, and the last sync covers the rest.
     */
    public void refreshAccountCache(Player player) {
        if (!isSessionPlayer(player)) {
            return;
        }
        updateControllerCache(player);
        touchSession(player);
        sync();
    }

    /**
     * Only the session player's activity resets the timeout clock, so other players clicking the
     * ATM do not keep a session alive.
     */
    public void touchSession(Player player) {
        Level level = getLevel();
        if (level != null && isSessionPlayer(player)) {
            this.lastInteractionTick = level.getGameTime();
        }
    }

    /**
     * Returns true whenever the click is handled, even with no items moved, so callers can tell a
     * handled click from none. The paper rip sound depends on whether a receipt was showing before
     * anything changed, which is why that flag is read first.
     */
    public boolean collectPresentedOutput(Player player) {
        boolean receiptWasPresented = this.presentedUpperOutput.isEmpty()
                && !this.presentedLowerOutput.isEmpty()
                && this.presentedLowerOutput.getItem() instanceof ReceiptItem;
        if (player == null) {
            return false;
        }

        boolean upperReady = !this.presentedUpperOutput.isEmpty();
        boolean lowerReady = !this.presentedLowerOutput.isEmpty();
        // Lower output counts as pending only when it may soon be presented, that is with no
        // session, no card and no upper output left.
        boolean lowerPending = !this.lowerOutputs.isEmpty()
                && !hasActiveSession()
                && this.insertedCard.isEmpty()
                && this.presentedUpperOutput.isEmpty()
                && this.upperOutputs.isEmpty();

        if (!upperReady && !lowerReady && !lowerPending) {
            return false;
        }

        // Pending output that is not yet presented consumes the click without moving items;
        // tickOutputs will present it.
        if (!upperReady && !lowerReady && lowerPending) {
            if (receiptWasPresented) {
                playAtmPaperRipSound();
            }
            return true;
        }

        // Clicks from anyone but the output owner are consumed with a message and move nothing.
        if (!this.outputOwnerUuid.isBlank() && !this.outputOwnerUuid.equals(player.getUUID().toString())) {
            player.displayClientMessage(Component.literal("This ATM output belongs to another player."), true);
            if (receiptWasPresented) {
                playAtmPaperRipSound();
            }
            return true;
        }

        Level level = getLevel();
        long gameTime = level == null ? 0L : level.getGameTime();

        if (upperReady) {
            // Die Karte ist atomar: Bleibt etwas übrig, bleibt die ganze Karte als Geste sichtbar.
            ItemStack remainingCard = giveOutputToPlayer(player, this.presentedUpperOutput);
            // Any part of the card left over stays presented as a whole, and no lower output is
            // collected in the same click.
            if (!remainingCard.isEmpty()) {
                this.presentedUpperOutput = remainingCard;
                this.lastActionMessage = "Your inventory is full. Make room before taking the card.";
                sync();
                if (receiptWasPresented) {
                    playAtmPaperRipSound();
                }
                return true;
            }

            this.presentedUpperOutput = ItemStack.EMPTY;
            this.upperPresentationStartTick = -1L;

            // Kartenrückgabe und Auszahlung sind komplett getrennte Ausgabemodi.
            if (!this.lowerOutputs.isEmpty() && this.presentedLowerOutput.isEmpty()) {
                this.displayState = AtmDisplayState.PRINTING_RECEIPT;
                this.animationStartTick = gameTime;
                this.nextLowerOutputTick = gameTime + 8L;
                this.lastActionMessage = "Your complete cash tray is being prepared.";
            } else if (!hasActiveSession()) {
                refreshIdleDisplay();
            }

            sync();
            if (receiptWasPresented) {
                playAtmPaperRipSound();
            }
            return true;
        }

        // The presented stack and the whole lower queue are drained into one list, so a single
        // click collects the complete tray.
        List<ItemStack> tray = new ArrayList<>();
        if (!this.presentedLowerOutput.isEmpty()) {
            tray.add(this.presentedLowerOutput.copy());
        }
        while (!this.lowerOutputs.isEmpty()) {
            ItemStack queued = this.lowerOutputs.removeFirst();
            if (!queued.isEmpty()) {
                tray.add(queued);
            }
        }

        if (tray.isEmpty()) {
            if (receiptWasPresented) {
                playAtmPaperRipSound();
            }
            return true;
        }

        int collectedStacks = 0;
        int collectedItems = 0;
        List<ItemStack> remainingTray = new ArrayList<>();
        // Counts only stacks that gave at least one item, so a stack taken in part counts as
        // collected and its rest also stays in the tray.
        for (ItemStack stack : tray) {
            if (stack.isEmpty()) {
                continue;
            }
            int before = stack.getCount();
            ItemStack remaining = giveOutputToPlayer(player, stack);
            int accepted = before - remaining.getCount();
            if (accepted > 0) {
                collectedStacks++;
                collectedItems += accepted;
            }
            if (!remaining.isEmpty()) {
                remainingTray.add(remaining);
            }
        }

        this.presentedLowerOutput = ItemStack.EMPTY;
        this.lowerPresentationStartTick = -1L;
        this.nextLowerOutputTick = -1L;

        // Leftovers are put back with the first one presented and the others queued, keeping their
        // order.
        if (!remainingTray.isEmpty()) {
            this.presentedLowerOutput = remainingTray.removeFirst();
            for (ItemStack remaining : remainingTray) {
                this.lowerOutputs.addLast(remaining);
            }
            this.lowerPresentationStartTick = gameTime;
            this.lastActionMessage = "Your inventory is full. The remaining ATM output is still waiting in the tray.";
            sync();
            if (receiptWasPresented) {
                playAtmPaperRipSound();
            }
            return true;
        }

        // After a full collection with no session, ownership is cleared only when no card is
        // waiting in the upper slot.
        if (!hasActiveSession()) {
            refreshIdleDisplay();
            if (this.presentedUpperOutput.isEmpty() && this.upperOutputs.isEmpty()) {
                this.outputOwnerUuid = "";
            }
        }
        this.lastActionMessage = "Collected " + collectedItems + " item(s) from " + collectedStacks
                + " output stack(s).";
        sync();
        if (receiptWasPresented) {
            playAtmPaperRipSound();
        }
        return true;
    }

    /**
     * Inventory.add shrinks the stack passed in by what fits, so the copy's remaining count is
     * what the player could not take; the source stack is not modified.
     */
    private ItemStack giveOutputToPlayer(Player player, ItemStack source) {
        ItemStack remaining = source.copy();
        player.getInventory().add(remaining);
        return remaining;
    }

    /**
     * A receipt starts the print sound, throttled to once per 10 ticks. Stacks are queued as
     * copies, so later changes to the caller's stack do not reach the queue.
     */
    private void enqueueLowerOutput(ItemStack stack) {
        if (stack.getItem() instanceof ReceiptItem) {
            beginAtmReceiptOutputAudio();
        }
        if (stack != null && !stack.isEmpty()) {
            this.lowerOutputs.addLast(stack.copy());
        }
    }

    /**
     * Stacks the inventory cannot fully take go to the lower tray, and every slot is emptied
     * either way.
     */
    private void returnDepositBufferToPlayer(Player player) {
        if (player == null) {
            // Fallback nur für defekte/ungültige Sessions. Solche Banknoten dürfen niemals
            // still im Block persistieren.
            queueDepositBufferForOutput();
            return;
        }

        for (int slot = 0; slot < this.depositBuffer.size(); slot++) {
            ItemStack stack = this.depositBuffer.get(slot);
            if (!stack.isEmpty()) {
                ItemStack remaining = stack.copy();
                player.getInventory().add(remaining);
                if (!remaining.isEmpty()) {
                    enqueueLowerOutput(remaining);
                }
                this.depositBuffer.set(slot, ItemStack.EMPTY);
            }
        }
        setChanged();
    }

    /**
     * Queued buffer stacks appear only after the card is taken, following the same rules as other
     * lower output.
     */
    private void queueDepositBufferForOutput() {
        for (int slot = 0; slot < this.depositBuffer.size(); slot++) {
            ItemStack stack = this.depositBuffer.get(slot);
            if (!stack.isEmpty()) {
                enqueueLowerOutput(stack);
                this.depositBuffer.set(slot, ItemStack.EMPTY);
            }
        }
        setChanged();
    }

    private boolean isValidTransactionAmount(long amount) {
        return amount > 0L && amount <= MAX_CUSTOM_TRANSACTION_CENTUMS;
    }


    public void rejectAmount(Player player, String message) {
        if (!isSessionPlayer(player)) {
            return;
        }
        setFeedback(message, AtmDisplayState.CARD_REJECTED, 45);
        touchSession(player);
    }

    /**
     * Ticks below 1 become 1, so the state lasts at least one tick. Without a level the state is
     * set with no expiry.
     */
    public void setTemporaryDisplayState(AtmDisplayState state, int ticks) {
        Level level = getLevel();
        this.displayState = state == null ? AtmDisplayState.IDLE : state;
        this.animationStartTick = level == null ? 0L : level.getGameTime();
        this.temporaryStateUntil = level == null ? -1L : level.getGameTime() + Math.max(1, ticks);
        sync();
    }

    /**
     * Chooses the resting screen in priority order: not configured, then lost connection, then
     * session in progress, then the insert-card screen if enabled. It also cancels any timed
     * state, but does not sync.
     */
    public void refreshIdleDisplay() {
        if (!configured) {
            this.displayState = AtmDisplayState.OFF;
        } else if (!controllerConnected) {
            this.displayState = AtmDisplayState.CONNECTION_LOST;
        } else if (hasActiveSession()) {
            this.displayState = AtmDisplayState.IDLE;
        } else {
            this.displayState = insertCardScreen ? AtmDisplayState.INSERT_CARD : AtmDisplayState.IDLE;
        }
        this.temporaryStateUntil = -1L;
    }

    /**
     * Runs only on the server. The session mapping and the controller link are removed first, then
     * the card, buffer slots, both queues and both presented stacks are dropped at the block
     * center. The block entity is left empty.
     */
    public void dropStoredContents() {
        Level level = getLevel();
        if (level == null || level.isClientSide) {
            return;
        }

        unregisterActiveSession(this.activeSessionUuid);
        BlockPos linkedPos = getLinkedControllerPos();
        if (linkedPos != null && level.getBlockEntity(linkedPos) instanceof EconomicControllerBlockEntity controller) {
            controller.unlinkAtm(getBlockPos());
        }
        this.linkedControllerPos = Long.MIN_VALUE;
        this.controllerConnected = false;

        dropAtCenter(this.insertedCard);
        this.insertedCard = ItemStack.EMPTY;

        for (int slot = 0; slot < this.depositBuffer.size(); slot++) {
            dropAtCenter(this.depositBuffer.get(slot));
            this.depositBuffer.set(slot, ItemStack.EMPTY);
        }

        while (!this.upperOutputs.isEmpty()) {
            dropAtCenter(this.upperOutputs.removeFirst());
        }
        while (!this.lowerOutputs.isEmpty()) {
            dropAtCenter(this.lowerOutputs.removeFirst());
        }

        dropAtCenter(this.presentedUpperOutput);
        dropAtCenter(this.presentedLowerOutput);
        this.presentedUpperOutput = ItemStack.EMPTY;
        this.presentedLowerOutput = ItemStack.EMPTY;
        this.upperPresentationStartTick = -1L;
        this.lowerPresentationStartTick = -1L;
    }


    /**
     * Order matters within a tick: a due menu opens before the timeout check and output
     * presentation, and timed display states expire after those steps had a chance to set new
     * ones.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, AtmBlockEntity atm) {
        if (level.isClientSide) {
            return;
        }

        long gameTime = level.getGameTime();
        atm.tickPendingMenu(level, gameTime);
        atm.tickSessionTimeout(gameTime);
        atm.tickOutputs(level, gameTime);

        if (atm.temporaryStateUntil >= 0L && gameTime >= atm.temporaryStateUntil) {
            atm.refreshIdleDisplay();
            atm.sync();
        }

        // Every 20 ticks the link is checked both ways. A change syncs, losing the link zeroes the
        // balance, and with a session running the player's balance is refreshed.
        if (gameTime % 20L == 0L) {
            boolean connected = atm.getLinkedController() != null;
            if (connected != atm.controllerConnected) {
                atm.controllerConnected = connected;
                if (!connected) {
                    atm.cachedBalanceCentums = 0L;
                }
                atm.refreshIdleDisplay();
                atm.sync();
            }

            if (connected && atm.hasActiveSession()) {
                ServerPlayer sessionPlayer = atm.findServerPlayer(level, atm.activeSessionUuid);
                if (sessionPlayer != null) {
                    atm.updateControllerCache(sessionPlayer);
                }
            }
        }
    }

    /**
     * Non-server players are ignored. A zero delay opens the menu now; otherwise PROCESSING shows
     * until the due tick, which is also when the timed state expires.
     */
    private void requestMenuOpen(Player player, int delayTicks) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        if (delayTicks <= 0) {
            AtmBlock.openAtmMenu(serverPlayer, getBlockPos());
            return;
        }

        Level level = getLevel();
        long gameTime = level == null ? 0L : level.getGameTime();
        this.pendingMenuPlayerUuid = player.getUUID().toString();
        this.pendingMenuOpenAt = gameTime + delayTicks;
        setDisplayState(AtmDisplayState.PROCESSING);
        this.temporaryStateUntil = this.pendingMenuOpenAt;
        sync();
    }

    /**
     * The pending request is cleared before the player is checked, so each request runs at most
     * once. It opens the menu only for a living player within 8 blocks, since 64 is 8 squared, who
     * may still use the ATM. For an unconfigured ATM that means configure rights; otherwise the
     * ATM is free, the player owns the session, or the player has configure rights.
     */
    private void tickPendingMenu(Level level, long gameTime) {
        if (this.pendingMenuOpenAt < 0L || gameTime < this.pendingMenuOpenAt || this.pendingMenuPlayerUuid.isBlank()) {
            return;
        }

        String requestedUuid = this.pendingMenuPlayerUuid;
        this.pendingMenuPlayerUuid = "";
        this.pendingMenuOpenAt = -1L;

        ServerPlayer serverPlayer = findServerPlayer(level, requestedUuid);
        if (serverPlayer != null && serverPlayer.isAlive()
                && serverPlayer.distanceToSqr(getBlockPos().getX() + 0.5D, getBlockPos().getY() + 0.5D,
                getBlockPos().getZ() + 0.5D) <= 64.0D) {
            boolean allowed = !configured
                    ? canPlayerConfigure(serverPlayer)
                    : (!hasActiveSession() || isSessionPlayer(serverPlayer) || canPlayerConfigure(serverPlayer));

            if (allowed) {
                AtmBlock.openAtmMenu(serverPlayer, getBlockPos());
            }
        }

        refreshIdleDisplay();
        sync();
    }

    /**
     * Times out 2400 ticks after the last session activity. A lastInteractionTick of 0 or less
     * disables the check.
     */
    private void tickSessionTimeout(long gameTime) {
        if (!hasActiveSession() || lastInteractionTick <= 0L || gameTime - lastInteractionTick < SESSION_TIMEOUT_TICKS) {
            return;
        }

        // An online player gets the normal endSession path, including their deposit buffer going
        // back to the inventory.
        ServerPlayer player = findServerPlayer(getLevel(), this.activeSessionUuid);
        if (player != null) {
            endSession(player, false);
            return;
        }

        // An offline player cannot receive items, so their buffer goes to the lower tray and the
        // card is shown in the upper slot after 8 ticks. outputOwnerUuid is kept so only that
        // player can collect.
        unregisterActiveSession(this.activeSessionUuid);
        queueDepositBufferForOutput();
        if (!this.insertedCard.isEmpty()) {
            this.upperOutputs.addLast(this.insertedCard.copy());
            this.insertedCard = ItemStack.EMPTY;
        }
        this.activeSessionUuid = "";
        this.activeCardVariant = "";
        this.receiptRequested = false;
        setDisplayState(AtmDisplayState.SESSION_TIMED_OUT);
        this.temporaryStateUntil = gameTime + 45L;
        this.nextUpperOutputTick = gameTime + 8L;
        this.lastActionMessage = "Session timed out. The card was returned.";
        sync();
    }

    /**
     * Upper output is presented as soon as it is due. Lower output waits until no session, card or
     * upper output is left, so the card always comes out before cash.
     */
    private void tickOutputs(Level level, long gameTime) {
        if (this.nextUpperOutputTick >= 0L && gameTime >= this.nextUpperOutputTick
                && this.presentedUpperOutput.isEmpty() && !this.upperOutputs.isEmpty()) {
            this.presentedUpperOutput = this.upperOutputs.removeFirst();
            this.upperPresentationStartTick = gameTime;
            this.nextUpperOutputTick = -1L;
            setDisplayState(AtmDisplayState.TAKE_CARD);
            sync();
        }

        if (this.nextLowerOutputTick >= 0L
                && gameTime >= this.nextLowerOutputTick
                && this.presentedLowerOutput.isEmpty()
                && !this.lowerOutputs.isEmpty()
                && !hasActiveSession()
                && this.insertedCard.isEmpty()
                && this.presentedUpperOutput.isEmpty()
                && this.upperOutputs.isEmpty()) {
            this.presentedLowerOutput = this.lowerOutputs.removeFirst();
            this.lowerPresentationStartTick = gameTime;
            this.nextLowerOutputTick = -1L;
            setDisplayState(AtmDisplayState.SUCCESS);
            this.lastActionMessage = "Output tray ready. Right-click the ATM once to collect everything.";
            sync();
        }

        // Output ownership ends once no session is running and both queues and presented slots are
        // empty, so the next player can insert a card.
        if (!hasActiveSession() && this.upperOutputs.isEmpty() && this.lowerOutputs.isEmpty()
                && this.presentedUpperOutput.isEmpty() && this.presentedLowerOutput.isEmpty()) {
            this.outputOwnerUuid = "";
        }
    }

    /**
     * Does nothing while a lower stack is presented or a schedule is pending, so the earliest
     * schedule wins. Delays below 1 become 1 tick.
     */
    private void scheduleLowerOutput(int delayTicks) {
        Level level = getLevel();
        if (level == null || !this.presentedLowerOutput.isEmpty()) {
            return;
        }
        if (this.nextLowerOutputTick < 0L) {
            this.nextLowerOutputTick = level.getGameTime() + Math.max(1, delayTicks);
        }
    }

    /**
     * Shows CONNECTION_LOST and returns null when no confirmed controller exists. Otherwise the
     * value returned by ensureAccount becomes the cached balance.
     */
    private EconomicControllerBlockEntity requireController(Player player) {
        EconomicControllerBlockEntity controller = getLinkedController();
        this.controllerConnected = controller != null;
        if (controller == null) {
            this.cachedBalanceCentums = 0L;
            setFeedback("No valid Network Connector link to an Economic Controller was found.",
                    AtmDisplayState.CONNECTION_LOST, 60);
            return null;
        }
        this.cachedBalanceCentums = controller.ensureAccount(player);
        return controller;
    }

    /**
     * Refreshes the display and syncs only on an actual change, so the check every 20 ticks sends
     * no update while nothing changes.
     */
    private void updateControllerCache(Player player) {
        EconomicControllerBlockEntity controller = getLinkedController();
        boolean oldConnected = this.controllerConnected;
        long oldBalance = this.cachedBalanceCentums;
        this.controllerConnected = controller != null;
        this.cachedBalanceCentums = controller == null ? 0L : controller.ensureAccount(player);

        if (oldConnected != this.controllerConnected || oldBalance != this.cachedBalanceCentums) {
            refreshIdleDisplay();
            sync();
        }
    }

    private void setFeedback(String message, AtmDisplayState state, int ticks) {
        this.lastActionMessage = sanitizeMessage(message);
        setTemporaryDisplayState(state, ticks);
    }

    /**
     * Sets a state with no expiry and restarts its animation, without syncing; callers sync
     * afterwards.
     */
    private void setDisplayState(AtmDisplayState state) {
        Level level = getLevel();
        this.displayState = state == null ? AtmDisplayState.IDLE : state;
        this.animationStartTick = level == null ? 0L : level.getGameTime();
        this.temporaryStateUntil = -1L;
    }

    /**
     * Returns null for a client or null level, a blank or malformed UUID, or a player who is not
     * online.
     */
    private ServerPlayer findServerPlayer(@Nullable Level level, String uuidString) {
        if (!(level instanceof ServerLevel serverLevel) || uuidString == null || uuidString.isBlank()) {
            return null;
        }
        try {
            UUID uuid = UUID.fromString(uuidString);
            return serverLevel.getServer().getPlayerList().getPlayer(uuid);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Keeps letters, digits, space and the characters - _ & ' . and stops after 24 kept
     * characters, counted before trimming. Runs of whitespace collapse to one space. For example "
     * My\tBank!! " becomes "MyBank", since the tab and the exclamation marks are dropped.
     */
    private static String sanitizeBankName(String raw) {
        if (raw == null) {
            return "";
        }

        StringBuilder cleaned = new StringBuilder();
        for (int index = 0; index < raw.length() && cleaned.length() < MAX_BANK_NAME_LENGTH; index++) {
            char character = raw.charAt(index);
            if (Character.isLetterOrDigit(character) || character == ' ' || character == '-' || character == '_'
                    || character == '&' || character == '\'' || character == '.') {
                cleaned.append(character);
            }
        }
        return cleaned.toString().trim().replaceAll("\\s+", " ");
    }

    /**
     * Turns carriage returns, line feeds and tabs into spaces, trims, and cuts the result to 180
     * characters.
     */
    private static String sanitizeMessage(String raw) {
        if (raw == null) {
            return "";
        }
        String cleaned = raw.replaceAll("[\\r\\n\\t]", " ").trim();
        return cleaned.length() <= 180 ? cleaned : cleaned.substring(0, 180);
    }

    /**
     * Width is clamped first, because the X and Y bounds depend on the clamped size. A width of
     * 900 at X 100 becomes 840 at X 0.
     */
    private void normalizeCrop() {
        this.displayCropWidth = Math.max(MIN_CROP_WIDTH, Math.min(SOURCE_TEXTURE_SIZE, this.displayCropWidth));
        this.displayCropHeight = Math.max(1, Math.min(SOURCE_TEXTURE_SIZE, this.displayCropHeight));
        this.displayCropX = Math.max(0, Math.min(SOURCE_TEXTURE_SIZE - this.displayCropWidth, this.displayCropX));
        this.displayCropY = Math.max(0, Math.min(SOURCE_TEXTURE_SIZE - this.displayCropHeight, this.displayCropY));
    }

    private void resetDisplayCropWithoutSync() {
        this.displayCropX = DEFAULT_CROP_X;
        this.displayCropY = DEFAULT_CROP_Y;
        this.displayCropWidth = DEFAULT_CROP_WIDTH;
        this.displayCropHeight = DEFAULT_CROP_HEIGHT;
    }

    private void dropAtCenter(ItemStack stack) {
        Level level = getLevel();
        if (level == null || stack == null || stack.isEmpty()) {
            return;
        }
        Containers.dropItemStack(level,
                getBlockPos().getX() + 0.5D, getBlockPos().getY() + 0.5D, getBlockPos().getZ() + 0.5D, stack);
    }

    /**
     * Marks the entity dirty and, on the server only, asks for a client block update, which
     * carries getUpdateTag, the full saved state.
     */
    private void sync() {
        setChanged();
        Level level = getLevel();
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(getBlockPos(), state, state, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * The session map is not saved, so a loaded session is put back here, and the crop and display
     * state are checked again on the server.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        Level level = getLevel();
        if (level != null && !level.isClientSide) {
            normalizeCrop();
            if (hasActiveSession()) {
                registerActiveSession(this.activeSessionUuid);
            }
            refreshIdleDisplay();
            sync();
        }
    }

    /**
     * Removes the mapping only if it still points to this ATM, so another ATM's entry for the same
     * player is kept.
     */
    @Override
    public void setRemoved() {
        unregisterActiveSession(this.activeSessionUuid);
        super.setRemoved();
    }

    private void registerActiveSession(UUID playerUuid) {
        if (playerUuid != null && getLevel() != null && !getLevel().isClientSide) {
            ACTIVE_SESSION_ATMS.put(playerUuid, this);
        }
    }

    /**
     * Malformed or blank UUID strings from saved data are skipped instead of throwing.
     */
    private void registerActiveSession(String playerUuid) {
        if (playerUuid == null || playerUuid.isBlank()) {
            return;
        }
        try {
            registerActiveSession(UUID.fromString(playerUuid));
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * The two-argument remove only deletes the entry while it maps to this instance.
     */
    private void unregisterActiveSession(UUID playerUuid) {
        if (playerUuid != null) {
            ACTIVE_SESSION_ATMS.remove(playerUuid, this);
        }
    }

    private void unregisterActiveSession(String playerUuid) {
        if (playerUuid == null || playerUuid.isBlank()) {
            return;
        }
        try {
            unregisterActiveSession(UUID.fromString(playerUuid));
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * The map entry is removed before the card is handed back, so a second logout call finds
     * nothing.
     */
    public static void returnCardOnLogout(ServerPlayer player) {
        if (player == null) {
            return;
        }

        AtmBlockEntity atm = ACTIVE_SESSION_ATMS.remove(player.getUUID());
        if (atm != null) {
            atm.returnCardDirectlyOnLogout(player);
        }
    }

    /**
     * The card goes straight into the player's inventory instead of the upper slot. Whatever does
     * not fit goes to the front of the upper queue, owned by that player.
     */
    private void returnCardDirectlyOnLogout(ServerPlayer player) {
        if (!isSessionPlayer(player)) {
            return;
        }

        returnDepositBufferToPlayer(player);

        if (!this.insertedCard.isEmpty()) {
            ItemStack remaining = this.insertedCard.copy();
            player.getInventory().add(remaining);
            this.insertedCard = ItemStack.EMPTY;
            if (!remaining.isEmpty()) {
                // Eine nicht aufnehmbare Karte bleibt an der Oberschale sichtbar.
                this.upperOutputs.addFirst(remaining);
                this.outputOwnerUuid = player.getUUID().toString();
            }
        }

        this.activeSessionUuid = "";
        this.activeCardVariant = "";
        this.receiptRequested = false;
        this.pendingMenuPlayerUuid = "";
        this.pendingMenuOpenAt = -1L;
        this.cachedBalanceCentums = 0L;
        // Zeroing the interaction tick keeps the timeout check from firing for this ended session.
        this.lastInteractionTick = 0L;

        Level level = getLevel();
        long gameTime = level == null ? 0L : level.getGameTime();
        // A waiting card is presented on the next tick; otherwise pending cash keeps the SUCCESS
        // screen, or the ATM goes back to idle.
        if (!this.upperOutputs.isEmpty()) {
            this.displayState = AtmDisplayState.TAKE_CARD;
            this.animationStartTick = gameTime;
            this.nextUpperOutputTick = gameTime + 1L;
        } else if (!this.lowerOutputs.isEmpty() || !this.presentedLowerOutput.isEmpty()) {
            this.displayState = AtmDisplayState.SUCCESS;
            this.animationStartTick = gameTime;
        } else {
            refreshIdleDisplay();
        }
        this.lastActionMessage = "Session closed safely because the player logged out.";
        sync();
    }

    @Override
    public int getContainerSize() {
        return this.depositBuffer.size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : this.depositBuffer) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < this.depositBuffer.size() ? this.depositBuffer.get(slot) : ItemStack.EMPTY;
    }

    /**
     * Splits the stored stack in place, so the slot keeps the rest, and syncs only when items were
     * removed.
     */
    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot < 0 || slot >= this.depositBuffer.size() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = this.depositBuffer.get(slot);
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack removed = stack.split(amount);
        if (!removed.isEmpty()) {
            sync();
        }
        return removed;
    }

    /**
     * Empties the slot and returns its stack without syncing.
     */
    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot < 0 || slot >= this.depositBuffer.size()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = this.depositBuffer.get(slot);
        this.depositBuffer.set(slot, ItemStack.EMPTY);
        return stack;
    }

    /**
     * Out-of-range slots and anything that is not currency are ignored. Oversized stacks are
     * copied before being cut to getMaxStackSize, so the caller's stack keeps its count.
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= this.depositBuffer.size()) {
            return;
        }
        ItemStack safe = stack == null ? ItemStack.EMPTY : stack;
        if (!safe.isEmpty() && !CurrencyOperations.isCurrency(safe)) {
            return;
        }
        if (!safe.isEmpty() && safe.getCount() > getMaxStackSize()) {
            safe = safe.copy();
            safe.setCount(getMaxStackSize());
        }
        this.depositBuffer.set(slot, safe);
        sync();
    }

    /**
     * Valid while this entity is still the one at its position and the player is within 8 blocks
     * of its center.
     */
    @Override
    public boolean stillValid(Player player) {
        return player != null
                && getLevel() != null
                && getLevel().getBlockEntity(getBlockPos()) == this
                && player.distanceToSqr(getBlockPos().getX() + 0.5D, getBlockPos().getY() + 0.5D,
                getBlockPos().getZ() + 0.5D) <= 64.0D;
    }

    /**
     * Empties every buffer slot with a single sync at the end.
     */
    @Override
    public void clearContent() {
        for (int slot = 0; slot < this.depositBuffer.size(); slot++) {
            this.depositBuffer.set(slot, ItemStack.EMPTY);
        }
        sync();
    }

    /**
     * The same output is used for world saves and client updates, so clients receive queues, the
     * deposit buffer and presentation ticks. The link position is written only when a link exists.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean(CONFIGURED_TAG, this.configured);
        tag.putString(BANK_NAME_TAG, this.bankName == null ? "Bank Name" : this.bankName);
        tag.putString(THEME_TAG, this.theme.getSerializedName());
        tag.putBoolean(INHERIT_NETWORK_BRANDING_TAG, this.inheritNetworkBranding);
        tag.putInt(BANK_NAME_SIZE_TAG, this.bankNameSize);
        tag.putInt(PIXELATION_TAG, 0);
        tag.putBoolean(INSERT_CARD_SCREEN_TAG, this.insertCardScreen);
        tag.putBoolean(BOOT_PLAYED_TAG, this.bootPlayed);
        tag.putString(DISPLAY_STATE_TAG, this.displayState.name());
        tag.putLong(ANIMATION_START_TAG, this.animationStartTick);
        tag.putInt(CROP_X_TAG, this.displayCropX);
        tag.putInt(CROP_Y_TAG, this.displayCropY);
        tag.putInt(CROP_WIDTH_TAG, this.displayCropWidth);
        tag.putInt(CROP_HEIGHT_TAG, this.displayCropHeight);
        tag.putString(ACTIVE_SESSION_TAG, this.activeSessionUuid == null ? "" : this.activeSessionUuid);
        tag.putString(ACTIVE_CARD_VARIANT_TAG, this.activeCardVariant == null ? "" : this.activeCardVariant);
        tag.putBoolean(RECEIPT_REQUESTED_TAG, this.receiptRequested);
        tag.putLong(LAST_INTERACTION_TAG, this.lastInteractionTick);

        if (!this.insertedCard.isEmpty()) {
            tag.put(INSERTED_CARD_TAG, this.insertedCard.save(registries));
        }
        tag.put(UPPER_OUTPUTS_TAG, saveQueue(this.upperOutputs, registries));
        tag.put(LOWER_OUTPUTS_TAG, saveQueue(this.lowerOutputs, registries));
        if (!this.presentedUpperOutput.isEmpty()) {
            tag.put(PRESENTED_UPPER_OUTPUT_TAG, this.presentedUpperOutput.save(registries));
        }
        if (!this.presentedLowerOutput.isEmpty()) {
            tag.put(PRESENTED_LOWER_OUTPUT_TAG, this.presentedLowerOutput.save(registries));
        }
        tag.putLong(UPPER_PRESENTATION_START_TAG, this.upperPresentationStartTick);
        tag.putLong(LOWER_PRESENTATION_START_TAG, this.lowerPresentationStartTick);
        tag.putLong(CACHED_BALANCE_TAG, this.cachedBalanceCentums);
        tag.putBoolean(CONTROLLER_CONNECTED_TAG, this.controllerConnected);
        tag.putString(LAST_ACTION_MESSAGE_TAG, this.lastActionMessage == null ? "" : this.lastActionMessage);
        tag.putString(OUTPUT_OWNER_TAG, this.outputOwnerUuid == null ? "" : this.outputOwnerUuid);
        if (hasLinkedController()) {
            tag.putLong(LINKED_CONTROLLER_TAG, this.linkedControllerPos);
        }
        tag.put(DEPOSIT_BUFFER_TAG, saveInventory(this.depositBuffer, registries));
        tag.put(VISUAL_ASSETS_TAG, saveVisualAssets());
    }

    /**
     * Absent flags fall back to defaults: inheriting branding and the insert-card screen default
     * to true, bank name size to 2 within 1..3, and crop values are clamped. The cached balance is
     * never loaded below 0.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.configured = tag.getBoolean(CONFIGURED_TAG);
        this.bankName = sanitizeBankName(tag.getString(BANK_NAME_TAG));
        if (this.bankName.isBlank()) {
            this.bankName = "Bank Name";
        }
        this.theme = AtmTheme.byName(tag.getString(THEME_TAG));
        this.inheritNetworkBranding = !tag.contains(INHERIT_NETWORK_BRANDING_TAG)
                || tag.getBoolean(INHERIT_NETWORK_BRANDING_TAG);
        this.bankNameSize = tag.contains(BANK_NAME_SIZE_TAG)
                ? Math.max(MIN_BANK_NAME_SIZE, Math.min(MAX_BANK_NAME_SIZE, tag.getInt(BANK_NAME_SIZE_TAG)))
                : DEFAULT_BANK_NAME_SIZE;
        this.pixelation = 0;
        this.insertCardScreen = !tag.contains(INSERT_CARD_SCREEN_TAG) || tag.getBoolean(INSERT_CARD_SCREEN_TAG);
        this.bootPlayed = tag.getBoolean(BOOT_PLAYED_TAG);
        this.displayState = AtmDisplayState.byName(tag.getString(DISPLAY_STATE_TAG));
        this.animationStartTick = tag.getLong(ANIMATION_START_TAG);
        this.displayCropX = tag.contains(CROP_X_TAG) ? tag.getInt(CROP_X_TAG) : DEFAULT_CROP_X;
        this.displayCropY = tag.contains(CROP_Y_TAG) ? tag.getInt(CROP_Y_TAG) : DEFAULT_CROP_Y;
        this.displayCropWidth = tag.contains(CROP_WIDTH_TAG) ? tag.getInt(CROP_WIDTH_TAG) : DEFAULT_CROP_WIDTH;
        this.displayCropHeight = tag.contains(CROP_HEIGHT_TAG) ? tag.getInt(CROP_HEIGHT_TAG) : DEFAULT_CROP_HEIGHT;
        normalizeCrop();

        this.activeSessionUuid = tag.getString(ACTIVE_SESSION_TAG);
        this.activeCardVariant = tag.getString(ACTIVE_CARD_VARIANT_TAG);
        this.receiptRequested = tag.getBoolean(RECEIPT_REQUESTED_TAG);
        this.lastInteractionTick = tag.getLong(LAST_INTERACTION_TAG);
        this.insertedCard = tag.contains(INSERTED_CARD_TAG, Tag.TAG_COMPOUND)
                ? ItemStack.parseOptional(registries, tag.getCompound(INSERTED_CARD_TAG))
                : ItemStack.EMPTY;
        loadQueue(tag.getList(UPPER_OUTPUTS_TAG, Tag.TAG_COMPOUND), this.upperOutputs, registries);
        loadQueue(tag.getList(LOWER_OUTPUTS_TAG, Tag.TAG_COMPOUND), this.lowerOutputs, registries);
        this.presentedUpperOutput = tag.contains(PRESENTED_UPPER_OUTPUT_TAG, Tag.TAG_COMPOUND)
                ? ItemStack.parseOptional(registries, tag.getCompound(PRESENTED_UPPER_OUTPUT_TAG))
                : ItemStack.EMPTY;
        this.presentedLowerOutput = tag.contains(PRESENTED_LOWER_OUTPUT_TAG, Tag.TAG_COMPOUND)
                ? ItemStack.parseOptional(registries, tag.getCompound(PRESENTED_LOWER_OUTPUT_TAG))
                : ItemStack.EMPTY;
        this.upperPresentationStartTick = tag.contains(UPPER_PRESENTATION_START_TAG)
                ? tag.getLong(UPPER_PRESENTATION_START_TAG) : -1L;
        this.lowerPresentationStartTick = tag.contains(LOWER_PRESENTATION_START_TAG)
                ? tag.getLong(LOWER_PRESENTATION_START_TAG) : -1L;
        this.cachedBalanceCentums = Math.max(0L, tag.getLong(CACHED_BALANCE_TAG));
        this.controllerConnected = tag.getBoolean(CONTROLLER_CONNECTED_TAG);
        this.lastActionMessage = sanitizeMessage(tag.getString(LAST_ACTION_MESSAGE_TAG));
        this.outputOwnerUuid = tag.getString(OUTPUT_OWNER_TAG);
        this.linkedControllerPos = tag.contains(LINKED_CONTROLLER_TAG)
                ? tag.getLong(LINKED_CONTROLLER_TAG)
                : Long.MIN_VALUE;
        loadInventory(tag.getList(DEPOSIT_BUFFER_TAG, Tag.TAG_COMPOUND), this.depositBuffer, registries);
        loadVisualAssets(tag.getList(VISUAL_ASSETS_TAG, Tag.TAG_COMPOUND));

        // Pending menus and timed states do not survive a reload. Queues with nothing presented
        // get a due tick of 1, which is already past, so their head is presented on the first
        // server tick.
        this.pendingMenuPlayerUuid = "";
        this.pendingMenuOpenAt = -1L;
        this.temporaryStateUntil = -1L;
        this.nextUpperOutputTick = this.upperOutputs.isEmpty() || !this.presentedUpperOutput.isEmpty() ? -1L : 1L;
        this.nextLowerOutputTick = this.lowerOutputs.isEmpty() || !this.presentedLowerOutput.isEmpty() ? -1L : 1L;

        // An unconfigured ATM is forced OFF except on the client, where the server's state from
        // the update tag is kept. A stored card without a session UUID is shown as a card to take.
        if (!configured) {
            if (level == null || !level.isClientSide) {
                this.displayState = AtmDisplayState.OFF;
            }
        } else if (!this.insertedCard.isEmpty() && this.activeSessionUuid.isBlank()) {
            this.activeSessionUuid = "";
            this.displayState = AtmDisplayState.TAKE_CARD;
        }
    }

    private ListTag saveVisualAssets() {
        ListTag list = new ListTag();
        for (Map.Entry<AtmVisualAssetSlot, AtmVisualAssetBinding> entry : this.visualAssets.entrySet()) {
            AtmVisualAssetBinding binding = entry.getValue();
            if (binding == null || binding.isEmpty()) {
                continue;
            }
            CompoundTag assetTag = new CompoundTag();
            assetTag.putString(VISUAL_ASSET_SLOT_TAG, entry.getKey().getSerializedName());
            assetTag.put(VISUAL_ASSET_BINDING_TAG, binding.save());
            list.add(assetTag);
        }
        return list;
    }

    /**
     * Rebuilds the map from scratch; entries with unknown slot names or bindings that load as
     * empty are skipped.
     */
    private void loadVisualAssets(ListTag list) {
        this.visualAssets.clear();
        for (int index = 0; index < list.size(); index++) {
            CompoundTag assetTag = list.getCompound(index);
            String rawSlot = assetTag.getString(VISUAL_ASSET_SLOT_TAG);
            AtmVisualAssetSlot slot = AtmVisualAssetSlot.byName(rawSlot);
            if (slot == null) {
                continue;
            }
            AtmVisualAssetBinding binding = AtmVisualAssetBinding.load(assetTag.getCompound(VISUAL_ASSET_BINDING_TAG));
            if (!binding.isEmpty()) {
                this.visualAssets.put(slot, binding);
            }
        }
    }

    /**
     * Saves only non-empty slots with their index, so empty slots take no space.
     */
    private static ListTag saveInventory(NonNullList<ItemStack> inventory, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < inventory.size(); slot++) {
            ItemStack stack = inventory.get(slot);
            if (stack.isEmpty()) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.putInt("Slot", slot);
            entry.put("Stack", stack.save(registries));
            list.add(entry);
        }
        return list;
    }

    /**
     * Clears every slot first so slots missing from the list end up empty. Out-of-range indexes
     * and non-currency stacks are dropped.
     */
    private static void loadInventory(ListTag list, NonNullList<ItemStack> inventory, HolderLookup.Provider registries) {
        for (int slot = 0; slot < inventory.size(); slot++) {
            inventory.set(slot, ItemStack.EMPTY);
        }
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.getCompound(index);
            int slot = entry.getInt("Slot");
            if (slot < 0 || slot >= inventory.size()) {
                continue;
            }
            ItemStack stack = ItemStack.parseOptional(registries, entry.getCompound("Stack"));
            if (!stack.isEmpty() && CurrencyOperations.isCurrency(stack)) {
                inventory.set(slot, stack);
            }
        }
    }

    /**
     * Saves stacks in queue order, skipping empty ones, so loadQueue restores the same order.
     */
    private static ListTag saveQueue(ArrayDeque<ItemStack> queue, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack stack : queue) {
            if (!stack.isEmpty()) {
                list.add(stack.save(registries));
            }
        }
        return list;
    }

    private static void loadQueue(ListTag list, ArrayDeque<ItemStack> target, HolderLookup.Provider registries) {
        target.clear();
        for (int index = 0; index < list.size(); index++) {
            ItemStack stack = ItemStack.parseOptional(registries, list.getCompound(index));
            if (!stack.isEmpty()) {
                target.addLast(stack);
            }
        }
    }

    /**
     * Sends the full saved state to clients, so they can render queues and crop without another
     * request.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    /**
     * Applies the tag on the client through the same load path as a world load.
     */
    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    @Override
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }


    /**
     * Plays at most once per 10 ticks on the server. The Long.MIN_VALUE check comes first because
     * subtracting that value from the game time would overflow.
     */
    private void playAtmPrintSound() {
        if (this.level == null || this.level.isClientSide) {
            return;
        }

        long gameTime = this.level.getGameTime();
        if (this.lastAtmPrintSoundTick != Long.MIN_VALUE && gameTime - this.lastAtmPrintSoundTick < 10L) {
            return;
        }

        this.lastAtmPrintSoundTick = gameTime;
        this.level.playSound(null, this.worldPosition, ModSoundEvents.ATM_PRINT.get(), SoundSource.BLOCKS, 0.85F, 1.0F);
    }

    private void beginAtmReceiptOutputAudio() {
        if (this.level == null || this.level.isClientSide) {
            return;
        }
        playAtmPrintSound();
    }

    /**
     * Pitch varies between 0.96 and 1.04 so repeated rips do not sound the same.
     */
    private void playAtmPaperRipSound() {
        if (this.level == null || this.level.isClientSide) {
            return;
        }
        this.level.playSound(null, this.worldPosition, ModSoundEvents.ATM_PAPER_RIP.get(), SoundSource.BLOCKS,
                0.80F, 0.96F + this.level.random.nextFloat() * 0.08F);
    }

}
