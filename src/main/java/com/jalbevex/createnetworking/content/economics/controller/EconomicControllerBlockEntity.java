/*
 * Keeps one bank network's runtime state: per-player balances, a 27-slot currency reserve exposed
 * as a Container, linked ATM and trade-terminal positions, display-board bindings and bank-card
 * issue state. Order handling and the market model are delegated to two helper objects constructed
 * with this instance, which call back through the notify methods. serverTick drives both helpers
 * every tick, revalidates and redraws bound display boards every 20 ticks, and refreshes the
 * block's visual state every 8 ticks. Most mutators end in sync(), which marks the entity dirty
 * and sends a block update so clients receive getUpdateTag. Full saves carry balances, names, cash
 * and card state, while the client update tag omits those and instead carries the computed reserve
 * value and the identify deadline.
 */
package com.jalbevex.createnetworking.content.economics.controller;

import com.jalbevex.createnetworking.content.economics.atm.AtmBlockEntity;
import com.jalbevex.createnetworking.content.economics.common.CurrencyOperations;
import com.jalbevex.createnetworking.content.economics.common.OwnedEconomicsBlockEntity;
import com.jalbevex.createnetworking.content.economics.item.BankCardItem;
import com.jalbevex.createnetworking.content.economics.item.OrderTicketItem;
import com.jalbevex.createnetworking.content.economics.link.EconomicLinkBlockEntity;
import com.jalbevex.createnetworking.content.economics.market.BankBrandingPreset;
import com.jalbevex.createnetworking.content.economics.market.EconomicMarketData;
import com.jalbevex.createnetworking.content.economics.market.MarketCategory;
import com.jalbevex.createnetworking.content.economics.market.MarketCheckoutResult;
import com.jalbevex.createnetworking.content.economics.market.MarketProduct;
import com.jalbevex.createnetworking.content.economics.market.MarketStockEntry;
import com.jalbevex.createnetworking.content.economics.market.StorageLinkTreeEntry;
import com.jalbevex.createnetworking.content.economics.order.EconomicOrderNetworkData;
import com.jalbevex.createnetworking.content.economics.order.PickupStationBinding;
import com.jalbevex.createnetworking.content.economics.order.TradeOrderRecord;
import com.jalbevex.createnetworking.content.economics.orderinterface.OrderInterfaceBlockEntity;
import com.jalbevex.createnetworking.content.economics.packagehatch.PackageHatchBlockEntity;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalBlockEntity;
import com.jalbevex.createnetworking.registry.ModBlockEntities;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;
import com.simibubi.create.content.trains.display.FlapDisplayLayout;
import com.simibubi.create.content.trains.display.FlapDisplaySection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/*
 * Per-bank runtime state. Balances, physical cash reserve, branded device links,
 * display-board health, issued card state and the compact market model live here.
 */
public class EconomicControllerBlockEntity extends OwnedEconomicsBlockEntity implements Container {
    /**
     * Fixes the length of cashReserve, and so getContainerSize; loadInventory drops any saved
     * entry whose slot falls outside 0..26.
     */
    public static final int CASH_RESERVE_SIZE = 27;
    /**
     * Limits only the creation of new bindings in bindScreens; rebinding a board that is already
     * registered still succeeds when the cap is reached.
     */
    public static final int MAX_LINKED_SCREENS = 32;
    /**
     * Length of the identify window; identifyScreens stores gameTime plus this value as a
     * deadline, and serverTick resets it to -1 once that tick is reached.
     */
    public static final int IDENTIFY_DURATION_TICKS = 200;

    /**
     * NBT keys. The client reserve and identify keys are written only by getUpdateTag, so a full
     * save never contains them and loadAdditional falls back to 0 and -1 for them.
     */
    private static final String BALANCES_TAG = "Balances";
    private static final String ACCOUNT_NAMES_TAG = "AccountNames";
    private static final String CASH_RESERVE_TAG = "CashReserve";
    private static final String LINKED_ATMS_TAG = "LinkedAtms";
    private static final String LINKED_TRADE_TERMINALS_TAG = "LinkedTradeTerminals";
    private static final String NETWORK_ID_TAG = "NetworkId";
    private static final String SCREENS_TAG = "EconomicScreens";
    private static final String NEXT_SCREEN_NUMBER_TAG = "NextScreenNumber";
    private static final String ACTIVE_CARDS_TAG = "ActiveCards";
    private static final String CARD_SEQUENCES_TAG = "CardSequences";
    private static final String CLIENT_RESERVE_TAG = "ClientReserveValue";
    private static final String IDENTIFY_UNTIL_TAG = "IdentifyUntil";
    private static final String ORDER_NETWORK_TAG = "OrderNetwork";
    private static final String MARKET_DATA_TAG = "MarketData";

    /**
     * Outcomes of transfer, which checks in this order: amount, recipient text, recipient lookup,
     * same account, sender funds, recipient headroom below Long.MAX_VALUE.
     */
    public enum TransferResult {
        SUCCESS,
        INVALID_AMOUNT,
        INVALID_TARGET,
        UNKNOWN_TARGET,
        SAME_ACCOUNT,
        INSUFFICIENT_FUNDS,
        TARGET_LIMIT
    }

    /**
     * Returned by authorizeCard; ISSUED_AND_ACCEPTED means a blank card was issued during this
     * call, ACCEPTED means an issued card passed every check, and the rest are rejections.
     */
    public enum CardAuthorizationResult {
        ACCEPTED,
        ISSUED_AND_ACCEPTED,
        INVALID_CARD,
        WRONG_OWNER,
        WRONG_BANK,
        REPLACED_CARD,
        DUPLICATE_OR_STALE
    }

    /**
     * Per-screen content choice; each constant selects one branch of buildModeLines, and
     * displayName supplies the label shown for it.
     */
    public enum ScreenDisplayMode {
        BANK_STATUS("Bank Status"),
        CASH_RESERVE("Cash Reserve"),
        DEVICE_STATUS("Device Status"),
        MARKET_HEADLINES("Market Headlines"),
        MARKET_PRICES("Market Prices"),
        STOCK_ALERTS("Stock Alerts"),
        ORDER_LOGISTICS("Orders / Logistics"),
        BANK_STATS("Bank Stats"),
        SCREEN_LABEL("Screen Label");

        private final String displayName;

        ScreenDisplayMode(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }

        /**
         * Wraps from the last constant back to the first, so cycling from SCREEN_LABEL returns to
         * BANK_STATUS; declaration order is the cycle order, and saves store names, so reordering
         * does not change stored modes.
         */
        public ScreenDisplayMode next() {
            ScreenDisplayMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }

        /**
         * Matches case-insensitively; an unrecognised or blank name falls back to BANK_STATUS so a
         * binding always gets a usable mode on load.
         */
        public static ScreenDisplayMode byName(String name) {
            for (ScreenDisplayMode mode : values()) {
                if (mode.name().equalsIgnoreCase(name)) {
                    return mode;
                }
            }
            return BANK_STATUS;
        }
    }

    /**
     * Validation outcome for one screen binding; only ONLINE reports healthy, and
     * getDiagnosticCount counts every binding in any other state.
     */
    public enum ScreenStatus {
        ONLINE("ONLINE", true),
        UNPOWERED("UNPOWERED", false),
        SCREEN_UNLOADED("SCREEN_UNLOADED", false),
        SCREEN_MISSING("SCREEN_MISSING", false),
        STRUCTURE_CHANGED("STRUCTURE_CHANGED", false),
        CONTROLLER_CONFLICT("CONTROLLER_CONFLICT", false),
        LINK_UNLOADED("LINK_UNLOADED", false),
        LINK_MISSING("LINK_MISSING", false);

        private final String code;
        private final boolean healthy;

        ScreenStatus(String code, boolean healthy) {
            this.code = code;
            this.healthy = healthy;
        }

        public String code() {
            return code;
        }

        public boolean isHealthy() {
            return healthy;
        }

        /**
         * Unknown names load as SCREEN_MISSING, which counts as an issue until the next validation
         * pass overwrites the status.
         */
        public static ScreenStatus byName(String name) {
            for (ScreenStatus status : values()) {
                if (status.name().equalsIgnoreCase(name)) {
                    return status;
                }
            }
            return SCREEN_MISSING;
        }
    }

    /**
     * One registered display-board controller. Positions are kept as packed longs and the facing
     * as its 3D data value; the sizes and facing are a snapshot taken at bind time that
     * validateBinding compares against to detect a rebuilt board. The outer class writes these
     * fields directly.
     */
    public static final class ScreenBinding {
        private static final String ID_TAG = "Id";
        private static final String NUMBER_TAG = "Number";
        private static final String SCREEN_POS_TAG = "ScreenPos";
        private static final String LINK_POS_TAG = "LinkPos";
        private static final String LINK_ID_TAG = "LinkId";
        private static final String NAME_TAG = "Name";
        private static final String X_SIZE_TAG = "XSize";
        private static final String Y_SIZE_TAG = "YSize";
        private static final String DIRECTION_TAG = "Direction";
        private static final String MODE_TAG = "Mode";
        private static final String STATUS_TAG = "Status";
        private static final String DETAIL_TAG = "Detail";
        private static final String LAST_SEEN_TAG = "LastSeen";

        /**
         * Random UUID string assigned at creation and used as the key in screenBindings; a rebind
         * keeps the same id.
         */
        private String id;
        /**
         * Taken from nextScreenNumber, which only grows, so a removed screen's number is not
         * handed to a later binding.
         */
        private int number;
        private long screenPos;
        private long linkPos;
        /**
         * Compared against the link block's own id during validation, so a link block that was
         * replaced or rebound at the same position is reported as LINK_MISSING.
         */
        private String linkId;
        private String name;
        private int expectedXSize;
        private int expectedYSize;
        /**
         * Raw 3D data value; getExpectedDirection turns it back into a Direction.
         */
        private int expectedDirection;
        private ScreenDisplayMode mode;
        private ScreenStatus status;
        private String statusDetail;
        /**
         * Written only when validation reaches ONLINE, so it records the last tick the board was
         * fully healthy.
         */
        private long lastSeenTick;

        private ScreenBinding(String id,
                              int number,
                              long screenPos,
                              long linkPos,
                              String linkId,
                              String name,
                              int expectedXSize,
                              int expectedYSize,
                              int expectedDirection,
                              ScreenDisplayMode mode,
                              ScreenStatus status,
                              String statusDetail,
                              long lastSeenTick) {
            this.id = id;
            this.number = number;
            this.screenPos = screenPos;
            this.linkPos = linkPos;
            this.linkId = linkId;
            this.name = name;
            this.expectedXSize = expectedXSize;
            this.expectedYSize = expectedYSize;
            this.expectedDirection = expectedDirection;
            this.mode = mode;
            this.status = status;
            this.statusDetail = statusDetail;
            this.lastSeenTick = lastSeenTick;
        }

        public String getId() {
            return id;
        }

        public int getNumber() {
            return number;
        }

        public BlockPos getScreenPos() {
            return BlockPos.of(screenPos);
        }

        public BlockPos getLinkPos() {
            return BlockPos.of(linkPos);
        }

        public String getName() {
            return name;
        }

        public int getExpectedXSize() {
            return expectedXSize;
        }

        public int getExpectedYSize() {
            return expectedYSize;
        }

        public Direction getExpectedDirection() {
            return Direction.from3DDataValue(expectedDirection);
        }

        public ScreenDisplayMode getMode() {
            return mode;
        }

        public ScreenStatus getStatus() {
            return status;
        }

        public String getStatusDetail() {
            return statusDetail;
        }

        public long getLastSeenTick() {
            return lastSeenTick;
        }

        /**
         * Stores mode and status by enum name rather than ordinal, which pairs with the name-based
         * byName lookups on load.
         */
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString(ID_TAG, id);
            tag.putInt(NUMBER_TAG, number);
            tag.putLong(SCREEN_POS_TAG, screenPos);
            tag.putLong(LINK_POS_TAG, linkPos);
            tag.putString(LINK_ID_TAG, linkId);
            tag.putString(NAME_TAG, name);
            tag.putInt(X_SIZE_TAG, expectedXSize);
            tag.putInt(Y_SIZE_TAG, expectedYSize);
            tag.putInt(DIRECTION_TAG, expectedDirection);
            tag.putString(MODE_TAG, mode.name());
            tag.putString(STATUS_TAG, status.name());
            tag.putString(DETAIL_TAG, statusDetail);
            tag.putLong(LAST_SEEN_TAG, lastSeenTick);
            return tag;
        }

        @Nullable
        private static ScreenBinding load(CompoundTag tag) {
            // A binding without an id or either position cannot be located again, so load returns
            // null and readScreens skips it; other fields are clamped, for example a stored size
            // of 0 becomes 1.
            String id = tag.getString(ID_TAG);
            if (id.isBlank() || !tag.contains(SCREEN_POS_TAG) || !tag.contains(LINK_POS_TAG)) {
                return null;
            }
            return new ScreenBinding(
                    id,
                    Math.max(1, tag.getInt(NUMBER_TAG)),
                    tag.getLong(SCREEN_POS_TAG),
                    tag.getLong(LINK_POS_TAG),
                    tag.getString(LINK_ID_TAG),
                    sanitizeScreenName(tag.getString(NAME_TAG)),
                    Math.max(1, tag.getInt(X_SIZE_TAG)),
                    Math.max(1, tag.getInt(Y_SIZE_TAG)),
                    tag.getInt(DIRECTION_TAG),
                    ScreenDisplayMode.byName(tag.getString(MODE_TAG)),
                    ScreenStatus.byName(tag.getString(STATUS_TAG)),
                    tag.getString(DETAIL_TAG),
                    tag.getLong(LAST_SEEN_TAG)
            );
        }
    }

    /**
     * Player UUID string to balance in centums; saveAdditional and loadAdditional clamp every
     * value to at least 0.
     */
    private final Map<String, Long> balances = new HashMap<>();
    /**
     * Player UUID string to the player name last seen by ensureAccount; transfer resolves
     * recipients by searching these values.
     */
    private final Map<String, String> accountNames = new HashMap<>();
    /**
     * Physical currency backing the bank; setItem and loadInventory both reject stacks that
     * CurrencyOperations does not treat as currency.
     */
    private final NonNullList<ItemStack> cashReserve = NonNullList.withSize(CASH_RESERVE_SIZE, ItemStack.EMPTY);
    /**
     * Packed BlockPos values; HashSet iteration order is unspecified, so lists built from these
     * sets have no stable order.
     */
    private final Set<Long> linkedAtms = new HashSet<>();
    private final Set<Long> linkedTradeTerminals = new HashSet<>();
    /**
     * Insertion order is the index order used by getScreenBinding and the screen UI methods;
     * removing a binding shifts the indices of every later one.
     */
    private final LinkedHashMap<String, ScreenBinding> screenBindings = new LinkedHashMap<>();
    /**
     * Owner UUID to that owner's current card id; issuing a new card overwrites the entry, so any
     * older card then fails with REPLACED_CARD.
     */
    private final Map<String, String> activeCardsByOwner = new HashMap<>();
    /**
     * Card id to the sequence value the card must carry at its next use.
     */
    private final Map<String, Long> cardSequences = new HashMap<>();
    private final EconomicOrderNetworkData orderNetwork = new EconomicOrderNetworkData(this);
    private final EconomicMarketData marketData = new EconomicMarketData(this);
    /**
     * Random per new controller and persisted; issued cards, order tickets and screen claims all
     * carry it to tie them to this bank.
     */
    private String networkId = UUID.randomUUID().toString();
    private int nextScreenNumber = 1;
    /**
     * -1 means identify mode is off; otherwise the game tick at which it ends.
     */
    private long identifyUntilTick = -1L;
    /**
     * Filled only from the update tag; getCashReserveValueCentums returns this on the client
     * because the reserve stacks themselves are not sent.
     */
    private long clientCashReserveValueCentums = 0L;

    public EconomicControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ECONOMIC_CONTROLLER.get(), pos, state);
    }

    /**
     * Runs the helper ticks before the screen pass, so screens drawn on the same tick read state
     * those helpers have just updated.
     */
    public static void serverTick(Level level,
                                  BlockPos pos,
                                  BlockState state,
                                  EconomicControllerBlockEntity blockEntity) {
        if (level.isClientSide) {
            return;
        }
        long gameTime = level.getGameTime();
        blockEntity.orderNetwork.serverTick(gameTime);
        blockEntity.marketData.serverTick(gameTime);
        boolean summaryChanged = false;
        // When the identify deadline has passed, clearing it and validating a second time redraws
        // every board in its normal mode at once instead of leaving identify text up for another
        // 20 ticks.
        if (gameTime % 20L == 0L) {
            summaryChanged = blockEntity.validateAndUpdateScreens(gameTime);
            if (blockEntity.identifyUntilTick >= 0L && gameTime >= blockEntity.identifyUntilTick) {
                blockEntity.identifyUntilTick = -1L;
                summaryChanged = true;
                blockEntity.validateAndUpdateScreens(gameTime);
            }
        }
        // The 8-tick cadence is what makes the error frames in updateVisualState alternate,
        // producing a blink while any screen has an issue.
        if (gameTime % 8L == 0L) {
            blockEntity.updateVisualState(level, pos, state);
        }
        // Sync only when a binding's status or detail changed or identify ended; text pushed onto
        // the boards does not need a controller update packet.
        if (summaryChanged) {
            blockEntity.sync();
        }
    }

    /**
     * Regenerates the id if it is ever null or blank, for example after an update tag carried an
     * empty string, and marks the entity dirty so the new id is saved.
     */
    public String getNetworkId() {
        if (networkId == null || networkId.isBlank()) {
            networkId = UUID.randomUUID().toString();
            setChanged();
        }
        return networkId;
    }

    /**
     * A standard 36-character UUID yields its first 8 characters uppercased; an id of 8 characters
     * or fewer is returned as is, without uppercasing.
     */
    public String getShortNetworkId() {
        String id = getNetworkId();
        return id.length() <= 8 ? id : id.substring(0, 8).toUpperCase(Locale.ROOT);
    }

    /**
     * True only while the current tick is below the deadline; there is no level on an unplaced
     * entity, so it reports false then.
     */
    public boolean isIdentifyingScreens() {
        Level level = getLevel();
        return level != null && identifyUntilTick >= 0L && level.getGameTime() < identifyUntilTick;
    }

    /**
     * Clamped at 0 for the ticks between the deadline passing and serverTick resetting it to -1.
     */
    public long getIdentifyTicksRemaining() {
        Level level = getLevel();
        if (level == null || identifyUntilTick < 0L) {
            return 0L;
        }
        return Math.max(0L, identifyUntilTick - level.getGameTime());
    }

    /**
     * Needs configure permission, at least one bound screen and a server level; the immediate
     * validation pass puts the identify text up now rather than at the next 20-tick pass.
     */
    public void identifyScreens(Player player) {
        if (!canPlayerConfigure(player) || screenBindings.isEmpty()) {
            return;
        }
        Level level = getLevel();
        if (level == null || level.isClientSide) {
            return;
        }
        identifyUntilTick = level.getGameTime() + IDENTIFY_DURATION_TICKS;
        validateAndUpdateScreens(level.getGameTime());
        sync();
    }

    /**
     * Returns how many requested blocks were bound or rebound. The seen set skips repeated
     * positions, but two different blocks of one board resolve to the same controller, so the
     * second is handled as a rebind of the binding the first created and counted again.
     */
    public int bindScreens(Player player, BlockPos linkPos, String linkId, List<BlockPos> requestedScreens) {
        if (!canPlayerConfigure(player) || linkPos == null || requestedScreens == null) {
            return 0;
        }
        Level level = getLevel();
        if (level == null || level.isClientSide) {
            return 0;
        }

        int bound = 0;
        Set<Long> seen = new HashSet<>();
        for (BlockPos requestedPos : requestedScreens) {
            if (requestedPos == null || !seen.add(requestedPos.asLong())) {
                continue;
            }
            // Any block of a board resolves to its controller, and bindings are keyed by that
            // controller position.
            FlapDisplayBlockEntity display = resolveDisplayController(level, requestedPos);
            if (display == null) {
                continue;
            }
            BlockPos controllerPos = display.getBlockPos();
            ScreenBinding existing = findScreenByPosition(controllerPos);
            // A board already registered keeps its id, number, name and mode; only the link
            // reference and structure snapshot are refreshed, and the ONLINE status set here is
            // rechecked by the validation pass after the loop.
            if (existing != null) {
                existing.linkPos = linkPos.asLong();
                existing.linkId = linkId == null ? "" : linkId;
                existing.expectedXSize = Math.max(1, display.xSize);
                existing.expectedYSize = Math.max(1, display.ySize);
                existing.expectedDirection = display.getDirection().get3DDataValue();
                existing.status = ScreenStatus.ONLINE;
                existing.statusDetail = "Rebound successfully";
                bound++;
                continue;
            }
            // Checked only when a new binding would be created; the break also stops processing
            // every remaining requested position, including ones that would merely have been
            // rebinds.
            if (screenBindings.size() >= MAX_LINKED_SCREENS) {
                break;
            }
            // Default name is the number zero-padded to two digits, so number 7 gives "Screen 07".
            int number = nextScreenNumber++;
            ScreenBinding binding = new ScreenBinding(
                    UUID.randomUUID().toString(),
                    number,
                    controllerPos.asLong(),
                    linkPos.asLong(),
                    linkId == null ? "" : linkId,
                    String.format(Locale.ROOT, "Screen %02d", number),
                    Math.max(1, display.xSize),
                    Math.max(1, display.ySize),
                    display.getDirection().get3DDataValue(),
                    ScreenDisplayMode.BANK_STATUS,
                    ScreenStatus.ONLINE,
                    "Linked",
                    level.getGameTime()
            );
            screenBindings.put(binding.id, binding);
            bound++;
        }

        // The follow-up pass claims and draws the new boards straight away; when nothing was bound
        // no sync is sent.
        if (bound > 0) {
            validateAndUpdateScreens(level.getGameTime());
            sync();
        }
        return bound;
    }

    /**
     * A null or blank removedLinkId marks every binding at that link position, otherwise only
     * bindings whose linkId matches; board text is left as is, and the next validation pass
     * recomputes the status from the world.
     */
    public void markLinkRemoved(BlockPos linkPos, String removedLinkId) {
        if (linkPos == null) {
            return;
        }
        boolean changed = false;
        for (ScreenBinding binding : screenBindings.values()) {
            if (binding.linkPos == linkPos.asLong()
                    && (removedLinkId == null || removedLinkId.isBlank() || removedLinkId.equals(binding.linkId))) {
                binding.status = ScreenStatus.LINK_MISSING;
                binding.statusDetail = "Economic Link removed";
                changed = true;
            }
        }
        if (changed) {
            sync();
        }
    }

    /**
     * Immutable snapshot in insertion order, so callers cannot edit the map through it.
     */
    public List<ScreenBinding> getScreenBindings() {
        return List.copyOf(screenBindings.values());
    }

    /**
     * Positional lookup in insertion order; it copies the values into a new list on each call.
     */
    @Nullable
    public ScreenBinding getScreenBinding(int index) {
        if (index < 0 || index >= screenBindings.size()) {
            return null;
        }
        return new ArrayList<>(screenBindings.values()).get(index);
    }

    public int getScreenCount() {
        return screenBindings.size();
    }

    public boolean isScreenRegistered(BlockPos screenPos) {
        return screenPos != null && findScreenByPosition(screenPos) != null;
    }

    /**
     * Counts distinct link positions among bindings that are not LINK_MISSING; three screens on
     * two links plus one LINK_MISSING screen on a third link gives 2.
     */
    public int getLinkedLinkCount() {
        Set<Long> links = new HashSet<>();
        for (ScreenBinding binding : screenBindings.values()) {
            if (binding.status != ScreenStatus.LINK_MISSING) {
                links.add(binding.linkPos);
            }
        }
        return links.size();
    }

    /**
     * Every status other than ONLINE counts, including UNPOWERED; this count drives getHealthLabel
     * and the error frames in updateVisualState.
     */
    public int getDiagnosticCount() {
        int count = 0;
        for (ScreenBinding binding : screenBindings.values()) {
            if (!binding.status.isHealthy()) {
                count++;
            }
        }
        return count;
    }

    public int getOnlineScreenCount() {
        int count = 0;
        for (ScreenBinding binding : screenBindings.values()) {
            if (binding.status == ScreenStatus.ONLINE) {
                count++;
            }
        }
        return count;
    }

    /**
     * One issue gives "1 ISSUE" and three give "3 ISSUES"; "READY" means no screens are bound at
     * all.
     */
    public String getHealthLabel() {
        if (screenBindings.isEmpty()) {
            return "READY";
        }
        int issues = getDiagnosticCount();
        return issues == 0 ? "HEALTHY" : issues + " ISSUE" + (issues == 1 ? "" : "S");
    }

    /**
     * The name is cut to 28 characters with control characters removed; an empty result restores
     * the default "Screen NN" name, and sync runs only if the name actually changed.
     */
    public void renameScreen(Player player, int index, String requestedName) {
        if (!canPlayerConfigure(player)) {
            return;
        }
        ScreenBinding binding = getScreenBinding(index);
        if (binding == null) {
            return;
        }
        String sanitized = sanitizeScreenName(requestedName);
        if (sanitized.isBlank()) {
            sanitized = String.format(Locale.ROOT, "Screen %02d", binding.number);
        }
        if (!sanitized.equals(binding.name)) {
            binding.name = sanitized;
            sync();
        }
    }

    /**
     * sync runs even when there is no level, so the new mode is still saved on the next write.
     */
    public void cycleScreenMode(Player player, int index) {
        if (!canPlayerConfigure(player)) {
            return;
        }
        ScreenBinding binding = getScreenBinding(index);
        if (binding == null) {
            return;
        }
        binding.mode = binding.mode.next();
        Level level = getLevel();
        if (level != null && !level.isClientSide) {
            // Mode changes should be visible immediately instead of waiting for the
            // next validation pass.
            validateAndUpdateScreens(level.getGameTime());
        }
        sync();
    }

    /**
     * Clearing the board text and releasing the claim happen before the binding is dropped, so the
     * board neither keeps showing bank text nor stays claimed by this controller; on the client
     * only the local binding is removed.
     */
    public void removeScreen(Player player, int index) {
        if (!canPlayerConfigure(player)) {
            return;
        }
        ScreenBinding binding = getScreenBinding(index);
        if (binding == null) {
            return;
        }
        Level level = getLevel();
        if (level != null && !level.isClientSide) {
            FlapDisplayBlockEntity display = resolveDisplayController(level, binding.getScreenPos());
            if (display != null) {
                clearDisplayLines(display);
            }
            EconomicScreenClaimRegistry.release(level, binding.getScreenPos(), getBlockPos(), getNetworkId());
        }
        screenBindings.remove(binding.id);
        sync();
    }

    /**
     * Creates a zero balance on first use and refreshes the stored name, which transfer searches;
     * sync is sent only when one of those changed, and the current balance is returned.
     */
    public long ensureAccount(Player player) {
        String uuid = player.getUUID().toString();
        boolean changed = false;
        if (!balances.containsKey(uuid)) {
            balances.put(uuid, 0L);
            changed = true;
        }
        String currentName = player.getName().getString();
        if (!currentName.equals(accountNames.get(uuid))) {
            accountNames.put(uuid, currentName);
            changed = true;
        }
        if (changed) {
            sync();
        }
        return balances.getOrDefault(uuid, 0L);
    }

    /**
     * Reading a balance goes through ensureAccount, so it can create the account and send a sync.
     */
    public long getBalance(Player player) {
        return ensureAccount(player);
    }

    /**
     * Zero and negative amounts are ignored; the result saturates at Long.MAX_VALUE, so crediting
     * 10 to a balance of Long.MAX_VALUE minus 5 leaves exactly Long.MAX_VALUE.
     */
    public void credit(Player player, long amountCentums) {
        if (amountCentums <= 0L) {
            return;
        }
        String uuid = player.getUUID().toString();
        long current = ensureAccount(player);
        long maximumAdd = Long.MAX_VALUE - current;
        balances.put(uuid, current + Math.min(maximumAdd, amountCentums));
        sync();
    }

    /**
     * Negative amounts fail, zero succeeds without changing anything but still creates the
     * account, and an amount above the balance fails and leaves the balance untouched.
     */
    public boolean debit(Player player, long amountCentums) {
        if (amountCentums < 0L) {
            return false;
        }
        if (amountCentums == 0L) {
            ensureAccount(player);
            return true;
        }
        String uuid = player.getUUID().toString();
        long current = ensureAccount(player);
        if (current < amountCentums) {
            return false;
        }
        balances.put(uuid, current - amountCentums);
        sync();
        return true;
    }

    /**
     * Insertion goes through this entity's own Container methods, so setItem's currency filter and
     * stack cap apply; sync runs only when the stacks were accepted.
     */
    public boolean acceptCash(List<ItemStack> stacks) {
        boolean accepted = CurrencyOperations.insertAll(this, stacks);
        if (accepted) {
            sync();
        }
        return accepted;
    }

    /**
     * An empty list means the exact value could not be paid out of the reserve; sync runs only
     * when stacks were actually removed.
     */
    public List<ItemStack> takeCash(long amountCentums) {
        List<ItemStack> payout = CurrencyOperations.extractExactValue(this, amountCentums);
        if (!payout.isEmpty()) {
            sync();
        }
        return payout;
    }

    /**
     * The server always computes the value from the current reserve stacks; the client has only
     * the figure sent in the last update tag.
     */
    public long getCashReserveValueCentums() {
        Level level = getLevel();
        if (level != null && level.isClientSide) {
            return clientCashReserveValueCentums;
        }
        return CurrencyOperations.getPhysicalValue(this);
    }

    /**
     * Only a newly added position triggers rebranding and sync; repeating the call for a linked
     * ATM changes nothing.
     */
    public void linkAtm(BlockPos atmPos) {
        if (atmPos == null) {
            return;
        }
        if (linkedAtms.add(atmPos.asLong())) {
            applyNetworkBrandingToDevices(false);
            sync();
        }
    }

    /**
     * Removes only the controller's record; the ATM block is not told here.
     */
    public void unlinkAtm(BlockPos atmPos) {
        if (atmPos != null && linkedAtms.remove(atmPos.asLong())) {
            sync();
        }
    }

    public boolean isLinkedAtm(BlockPos atmPos) {
        return atmPos != null && linkedAtms.contains(atmPos.asLong());
    }

    /**
     * Order follows HashSet iteration and is unspecified; the returned list is immutable.
     */
    public List<BlockPos> getLinkedAtmPositions() {
        List<BlockPos> positions = new ArrayList<>(linkedAtms.size());
        for (long packed : linkedAtms) {
            positions.add(BlockPos.of(packed));
        }
        return List.copyOf(positions);
    }

    public void clearLinkedAtms() {
        if (!linkedAtms.isEmpty()) {
            linkedAtms.clear();
            sync();
        }
    }

    /**
     * Mirrors linkAtm for trade terminals, applying network branding only when the position is
     * new.
     */
    public void linkTradeTerminal(BlockPos terminalPos) {
        if (terminalPos == null) {
            return;
        }
        if (linkedTradeTerminals.add(terminalPos.asLong())) {
            applyNetworkBrandingToDevices(false);
            sync();
        }
    }

    public void unlinkTradeTerminal(BlockPos terminalPos) {
        if (terminalPos != null && linkedTradeTerminals.remove(terminalPos.asLong())) {
            sync();
        }
    }

    public boolean isLinkedTradeTerminal(BlockPos terminalPos) {
        return terminalPos != null && linkedTradeTerminals.contains(terminalPos.asLong());
    }

    public List<BlockPos> getLinkedTradeTerminalPositions() {
        List<BlockPos> positions = new ArrayList<>(linkedTradeTerminals.size());
        for (long packed : linkedTradeTerminals) {
            positions.add(BlockPos.of(packed));
        }
        return List.copyOf(positions);
    }

    public void clearLinkedTradeTerminals() {
        if (!linkedTradeTerminals.isEmpty()) {
            linkedTradeTerminals.clear();
            sync();
        }
    }

    /**
     * Returns null unless the player may configure this controller and both devices, both devices
     * have owners and those owners are the same; after the order network binds the pair, the
     * interface takes the bank's terminal theme.
     */
    public PickupStationBinding linkPickupStation(OrderInterfaceBlockEntity orderInterface, PackageHatchBlockEntity hatch, Player player) {
        if (!canPlayerConfigure(player) || orderInterface == null || hatch == null) {
            return null;
        }
        if (!orderInterface.canPlayerConfigure(player) || !hatch.canPlayerConfigure(player) || !orderInterface.hasOwner() || !hatch.hasOwner()) {
            return null;
        }
        if (!orderInterface.getOwnerUuid().equals(hatch.getOwnerUuid())) {
            return null;
        }
        PickupStationBinding binding = orderNetwork.bindStation(orderInterface, hatch, player);
        if (binding != null) {
            orderInterface.applyNetworkTheme(marketData.getBrandingPreset().terminalTheme());
            sync();
        }
        return binding;
    }

    /**
     * The station record is kept and only marked offline; when clearDeviceLinks is set, each
     * device is cleared only if its chunk is loaded and it still refers to this station's id.
     */
    public void unlinkPickupStation(BlockPos devicePos, boolean clearDeviceLinks) {
        PickupStationBinding binding = orderNetwork.getStationAt(devicePos);
        if (binding == null) {
            return;
        }
        orderNetwork.markStationOffline(devicePos);
        if (!clearDeviceLinks || getLevel() == null) {
            return;
        }
        if (getLevel().hasChunkAt(binding.interfacePos()) && getLevel().getBlockEntity(binding.interfacePos()) instanceof OrderInterfaceBlockEntity orderInterface && orderInterface.isStation(binding.id())) {
            orderInterface.clearStationBinding();
        }
        if (getLevel().hasChunkAt(binding.hatchPos()) && getLevel().getBlockEntity(binding.hatchPos()) instanceof PackageHatchBlockEntity hatch && hatch.isStation(binding.id())) {
            hatch.clearStationBinding();
        }
    }

    /**
     * Devices in unloaded chunks are skipped and keep their own station reference, while every
     * station record is removed from the order network regardless.
     */
    public void clearPickupStations() {
        Level level = getLevel();
        if (level != null) {
            for (PickupStationBinding binding : orderNetwork.getStations()) {
                if (level.hasChunkAt(binding.interfacePos()) && level.getBlockEntity(binding.interfacePos()) instanceof OrderInterfaceBlockEntity orderInterface && orderInterface.isStation(binding.id())) {
                    orderInterface.clearStationBinding();
                }
                if (level.hasChunkAt(binding.hatchPos()) && level.getBlockEntity(binding.hatchPos()) instanceof PackageHatchBlockEntity hatch && hatch.isStation(binding.id())) {
                    hatch.clearStationBinding();
                }
            }
        }
        orderNetwork.clearStations();
    }

    public PickupStationBinding getPickupStation(String stationId) {
        return orderNetwork.getStation(stationId);
    }

    public List<PickupStationBinding> getPickupStations() {
        return orderNetwork.getStations();
    }

    public List<PickupStationBinding> getOnlinePickupStations() {
        return orderNetwork.getOnlineStations();
    }

    /**
     * The index is into getPickupStations' list order, which must match the order the caller
     * displayed.
     */
    public boolean renamePickupStation(Player player, int stationIndex, String requestedName) {
        if (!canPlayerConfigure(player)) {
            return false;
        }
        List<PickupStationBinding> stations = getPickupStations();
        if (stationIndex < 0 || stationIndex >= stations.size()) {
            return false;
        }
        return orderNetwork.renameStation(stations.get(stationIndex).id(), requestedName);
    }

    public TradeOrderRecord createTradeOrder(Player player, String stationId) {
        return orderNetwork.createOrder(player, stationId);
    }

    /**
     * Returns an empty stack if the order could not be created or its station no longer exists;
     * the ticket carries this bank's network id.
     */
    public ItemStack createOrderTicket(Player player, String stationId) {
        TradeOrderRecord order = createTradeOrder(player, stationId);
        PickupStationBinding station = order == null ? null : getPickupStation(order.stationId());
        if (order == null || station == null) {
            return ItemStack.EMPTY;
        }
        return OrderTicketItem.issue(ModItems.ORDER_TICKET.get(), order, station, getNetworkId());
    }

    public TradeOrderRecord getTradeOrder(UUID orderId) {
        return orderNetwork.getOrder(orderId);
    }

    public boolean markTradeOrderDispatched(UUID orderId) {
        return orderNetwork.markDispatched(orderId);
    }

    public boolean markTradeOrderFailed(UUID orderId, String reason) {
        return orderNetwork.markFailed(orderId, reason);
    }

    public boolean discardTradeOrder(UUID orderId) {
        return orderNetwork.discardOrder(orderId);
    }

    public boolean markPackageArrived(UUID orderId, String packageKey, boolean finalPackage) {
        return orderNetwork.registerPackageArrival(orderId, packageKey, finalPackage);
    }

    public boolean markPackageClaimed(UUID orderId, String packageKey) {
        return orderNetwork.registerPackageClaim(orderId, packageKey);
    }

    public List<TradeOrderRecord> getActiveOrdersForPickupStation(String stationId) {
        return orderNetwork.getActiveOrdersForStation(stationId);
    }

    public List<TradeOrderRecord> getActiveOrdersForPlayer(Player player, String stationId) {
        if (player == null) {
            return List.of();
        }
        return orderNetwork.getActiveOrdersForOwner(player.getUUID().toString(), stationId);
    }

    /**
     * Reprinting requires an uncompleted order owned by this player at the named station, no copy
     * of that ticket already in the player's inventory, and a station that still exists; each
     * failure tells the player why.
     */
    public boolean reissueOrderTicket(Player player, UUID orderId, String stationId) {
        if (player == null || orderId == null) {
            return false;
        }
        TradeOrderRecord order = getTradeOrder(orderId);
        if (order == null
                || order.isCompleted()
                || !order.ownerUuid().equals(player.getUUID().toString())
                || stationId == null
                || !stationId.equals(order.stationId())) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal("This order cannot be reprinted here.")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
            return false;
        }

        // Only the player's own inventory is scanned; a ticket for the same order stored in some
        // other container does not block the reprint.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack carried = player.getInventory().getItem(slot);
            if (carried.getItem() instanceof OrderTicketItem
                    && OrderTicketItem.getOrderId(carried).filter(orderId::equals).isPresent()) {
                player.displayClientMessage(net.minecraft.network.chat.Component.literal("You already carry this Order Ticket.")
                        .withStyle(net.minecraft.ChatFormatting.YELLOW), true);
                return false;
            }
        }

        PickupStationBinding station = getPickupStation(order.stationId());
        if (station == null) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal("The Pickup Station no longer exists.")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
            return false;
        }

        // Reprinting does not refund, debit, or modify the bank ledger.
        ItemStack replacement = OrderTicketItem.issue(ModItems.ORDER_TICKET.get(), order, station, getNetworkId());
        // When the inventory is full the replacement is dropped as an item entity rather than
        // lost.
        if (!player.getInventory().add(replacement)) {
            player.drop(replacement, false);
        }
        player.displayClientMessage(net.minecraft.network.chat.Component.literal("Replacement Order Ticket printed.")
                .withStyle(net.minecraft.ChatFormatting.GREEN), true);
        return true;
    }

    public int getClaimableOrderCount(String stationId) {
        return orderNetwork.getClaimableOrderCount(stationId);
    }

    public boolean validateOrderTicket(ItemStack ticket, Player player, String stationId) {
        return orderNetwork.validateTicket(ticket, player, stationId);
    }

    public String getOrderAddress(UUID orderId) {
        return orderNetwork.getOrderAddress(orderId);
    }

    /**
     * Called by the order network helper so its changes reach disk and clients through this
     * entity's sync.
     */
    public void notifyOrderNetworkChanged() {
        sync();
    }

    public EconomicMarketData getMarketData() {
        return marketData;
    }

    public String getConfiguredBankName() {
        return marketData.getConfiguredBankName();
    }

    public BankBrandingPreset getBrandingPreset() {
        return marketData.getBrandingPreset();
    }

    public long getMarketRevision() {
        return marketData.getRevision();
    }

    public List<MarketCategory> getMarketCategories() {
        return marketData.getCategories();
    }

    public List<MarketProduct> getMarketProducts() {
        return marketData.getProducts();
    }

    public List<MarketStockEntry> getMarketStock() {
        return marketData.getStock();
    }

    public List<MarketStockEntry> getManageableMarketItems() {
        return marketData.getManageableItems();
    }

    public int getMarketProductIndex(ItemStack stack) {
        return marketData.getProductIndexForStack(stack);
    }

    public String getCreateLogisticsStatus() {
        return marketData.getLogisticsStatus();
    }

    public String getCreateLogisticsFrequency() {
        return marketData.getLogisticsFrequency();
    }

    public int getCreateLogisticsLinkCount() {
        return marketData.getLogisticsLinkCount();
    }

    public long getMarketStockCount(ItemStack stack) {
        return marketData.getStockCount(stack);
    }

    public int getStorageLinkCount() {
        return marketData.getStorageLinkCount();
    }

    public int getOnlineStorageLinkCount() {
        return marketData.getOnlineStorageLinkCount();
    }

    public long getTotalStoredMarketItems() {
        return marketData.getTotalStoredItems();
    }

    public List<BlockPos> getStorageLinkPositions() {
        return marketData.getStorageLinkPositions();
    }

    public List<StorageLinkTreeEntry> getStorageLinkTree() {
        return marketData.getStorageTree();
    }

    public void disconnectStorageNode(BlockPos linkPos) {
        marketData.disconnectStorageNode(linkPos);
    }

    /**
     * A repaired link triggers a stock refresh so market counts reflect the storage behind it;
     * client-side calls and null links do nothing.
     */
    public boolean reconcileStorageLink(EconomicLinkBlockEntity link) {
        if (level == null || level.isClientSide || link == null) {
            return false;
        }
        boolean repaired = marketData.reconcileStorageLink(link);
        if (repaired) {
            marketData.refreshStock();
        }
        return repaired;
    }

    /**
     * Only storage-node links that point back at this controller are accepted; reconciling first
     * means a link that needed repair is fixed before its heartbeat is recorded.
     */
    public void receiveStorageHeartbeat(EconomicLinkBlockEntity link, long gameTime) {
        if (level == null || level.isClientSide || link == null || !link.isStorageNode() || !link.isStorageLinkTo(getBlockPos())) {
            return;
        }
        reconcileStorageLink(link);
        marketData.acceptStorageHeartbeat(link, gameTime);
    }

    /**
     * Requires a non-null link and player with configure permission; sync runs only when the
     * market data reports a new link.
     */
    public boolean linkStorageLink(EconomicLinkBlockEntity link, Player player) {
        if (link == null || player == null || !canPlayerConfigure(player)) {
            return false;
        }
        boolean linked = marketData.linkStorage(link);
        if (linked) {
            sync();
        }
        return linked;
    }

    public void unlinkStorageLink(BlockPos linkPos, boolean clearLink) {
        marketData.unlinkStorage(linkPos, clearLink);
    }

    public void clearStorageLinks() {
        marketData.clearStorageLinks();
    }

    /**
     * These setters only check configure permission and forward to the market data; none of them
     * calls sync here.
     */
    public void setBankName(Player player, String name) {
        if (!canPlayerConfigure(player)) return;
        marketData.setBankName(name);
    }

    public void setBrandingPreset(Player player, BankBrandingPreset preset) {
        if (!canPlayerConfigure(player)) return;
        marketData.setBrandingPreset(preset);
    }

    public void addMarketCategory(Player player, ItemStack icon) {
        if (canPlayerConfigure(player)) marketData.addCategory(icon);
    }

    public void renameMarketCategory(Player player, int index, String name) {
        if (canPlayerConfigure(player)) marketData.renameCategory(index, name);
    }

    public void setMarketCategoryIcon(Player player, int index, ItemStack icon) {
        if (canPlayerConfigure(player)) marketData.setCategoryIcon(index, icon);
    }

    public void toggleMarketCategoryVisible(Player player, int index) {
        if (canPlayerConfigure(player)) marketData.toggleCategoryVisible(index);
    }

    public void moveMarketCategory(Player player, int index, int delta) {
        if (canPlayerConfigure(player)) marketData.moveCategory(index, delta);
    }

    public void removeMarketCategory(Player player, int index) {
        if (canPlayerConfigure(player)) marketData.removeCategory(index);
    }

    public void addMarketProduct(Player player, int categoryIndex, ItemStack stack) {
        if (canPlayerConfigure(player)) marketData.addProduct(categoryIndex, stack);
    }

    public void removeMarketProduct(Player player, int index) {
        if (canPlayerConfigure(player)) marketData.removeProduct(index);
    }

    public void adjustMarketProductPrice(Player player, int index, long deltaCentums) {
        if (canPlayerConfigure(player)) marketData.adjustProductPrice(index, deltaCentums);
    }

    public void toggleMarketProduct(Player player, int index) {
        if (canPlayerConfigure(player)) marketData.toggleProductEnabled(index);
    }

    public void cycleMarketProductCategory(Player player, int index, int delta) {
        if (canPlayerConfigure(player)) marketData.cycleProductCategory(index, delta);
    }

    /**
     * No configure check: checkout is a customer action, so any server player reaches the market
     * data directly.
     */
    public MarketCheckoutResult checkoutMarket(ServerPlayer player, Map<String, Integer> cart, String stationId) {
        return marketData.checkout(player, cart, stationId);
    }

    /**
     * Devices in unloaded chunks, or whose own controller link no longer points here, are skipped;
     * resetOverrides turns a device's own branding override back to network branding first. Pickup
     * stations get only the terminal theme, with no name and no back-link check.
     */
    public void applyNetworkBrandingToDevices(boolean resetOverrides) {
        Level level = getLevel();
        if (level == null || level.isClientSide) {
            return;
        }
        BankBrandingPreset preset = marketData.getBrandingPreset();
        String name = getNetworkDisplayName();
        for (long packed : linkedAtms) {
            BlockPos pos = BlockPos.of(packed);
            if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof AtmBlockEntity atm) || !atm.isLinkedToController(getBlockPos())) {
                continue;
            }
            if (resetOverrides) {
                atm.setUseNetworkBranding(true);
            }
            atm.applyNetworkBranding(name, preset.atmTheme());
        }
        for (long packed : linkedTradeTerminals) {
            BlockPos pos = BlockPos.of(packed);
            if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof TradeTerminalBlockEntity terminal) || !terminal.isLinkedToController(getBlockPos())) {
                continue;
            }
            if (resetOverrides) {
                terminal.setUseNetworkBranding(true);
            }
            terminal.applyNetworkBranding(name, preset.terminalTheme());
        }
        for (PickupStationBinding station : getPickupStations()) {
            if (level.hasChunkAt(station.interfacePos()) && level.getBlockEntity(station.interfacePos()) instanceof OrderInterfaceBlockEntity orderInterface) {
                orderInterface.applyNetworkTheme(preset.terminalTheme());
            }
        }
    }

    /**
     * Forces every reachable ATM and terminal back onto network branding and then pushes the
     * current name and theme to them.
     */
    public void resetBrandingOverrides(Player player) {
        if (!canPlayerConfigure(player)) return;
        applyNetworkBrandingToDevices(true);
        sync();
    }

    public void notifyMarketChanged() {
        sync();
    }

    /**
     * Refreshes stock and logistics status together and syncs, rather than waiting for the market
     * data's own tick.
     */
    public void forceOperationalMarketSync() {
        Level level = getLevel();
        if (level == null || level.isClientSide) {
            return;
        }
        marketData.refreshStock();
        marketData.refreshLogisticsStatus();
        sync();
    }

    /**
     * A blank card is issued here; an issued card must belong to the player, carry this bank's id,
     * be the owner's current card and match the stored sequence. Each accepted use advances both
     * stored and card sequence, so a card at 5 moves both to 6, and a copy still at 5 then fails
     * as DUPLICATE_OR_STALE.
     */
    public CardAuthorizationResult authorizeCard(Player player, ItemStack stack) {
        if (!(stack.getItem() instanceof BankCardItem)) {
            return CardAuthorizationResult.INVALID_CARD;
        }
        String ownerUuid = player.getUUID().toString();
        if (!BankCardItem.isIssued(stack)) {
            if (BankCardItem.isBound(stack) && !BankCardItem.isOwnedBy(stack, player)) {
                return CardAuthorizationResult.WRONG_OWNER;
            }
            // Dropping the old card's sequence means it cannot pass the sequence check even if its
            // id were somehow current again; the activeCardsByOwner overwrite below already makes
            // it REPLACED_CARD.
            String previousCard = activeCardsByOwner.get(ownerUuid);
            if (previousCard != null && !previousCard.isBlank()) {
                cardSequences.remove(previousCard);
            }
            // A new card starts with sequence 2 both stored and on the item.
            String cardId = UUID.randomUUID().toString();
            long sequence = 1L;
            activeCardsByOwner.put(ownerUuid, cardId);
            cardSequences.put(cardId, sequence + 1L);
            BankCardItem.issueCard(stack, player, getNetworkId(), cardId, sequence + 1L);
            ensureAccount(player);
            sync();
            return CardAuthorizationResult.ISSUED_AND_ACCEPTED;
        }
        if (!BankCardItem.isOwnedBy(stack, player)) {
            return CardAuthorizationResult.WRONG_OWNER;
        }
        if (!getNetworkId().equals(BankCardItem.getControllerId(stack))) {
            return CardAuthorizationResult.WRONG_BANK;
        }
        String cardId = BankCardItem.getCardId(stack);
        if (cardId.isBlank() || !cardId.equals(activeCardsByOwner.get(ownerUuid))) {
            return CardAuthorizationResult.REPLACED_CARD;
        }
        Long expectedSequence = cardSequences.get(cardId);
        // The boxed expected value is unboxed for this comparison, so it is numeric rather than a
        // reference check; a card id with no stored sequence is rejected.
        if (expectedSequence == null || expectedSequence != BankCardItem.getSequence(stack)) {
            return CardAuthorizationResult.DUPLICATE_OR_STALE;
        }
        // Wraps to 1 instead of overflowing to a negative number, which saveAdditional would clamp
        // to 0.
        long nextSequence = expectedSequence == Long.MAX_VALUE ? 1L : expectedSequence + 1L;
        cardSequences.put(cardId, nextSequence);
        BankCardItem.setSequence(stack, nextSequence);
        ensureAccount(player);
        sync();
        return CardAuthorizationResult.ACCEPTED;
    }

    /**
     * Blank or whitespace-only recipients fail before any account work; the sender's account is
     * created first so the balance read below exists.
     */
    public TransferResult transfer(ServerPlayer sender, String requestedRecipient, long amountCentums) {
        if (amountCentums <= 0L) {
            return TransferResult.INVALID_AMOUNT;
        }
        String targetName = requestedRecipient == null ? "" : requestedRecipient.trim();
        if (targetName.isBlank()) {
            return TransferResult.INVALID_TARGET;
        }
        ensureAccount(sender);
        String senderUuid = sender.getUUID().toString();
        // Stored account names are searched first, case-insensitively; only if none match is an
        // online player of that name looked up, which also creates their account.
        String targetUuid = findAccountUuidByName(targetName);
        if (targetUuid == null) {
            MinecraftServer server = sender.getServer();
            if (server != null) {
                ServerPlayer onlineTarget = server.getPlayerList().getPlayerByName(targetName);
                if (onlineTarget != null) {
                    ensureAccount(onlineTarget);
                    targetUuid = onlineTarget.getUUID().toString();
                }
            }
        }
        if (targetUuid == null) {
            return TransferResult.UNKNOWN_TARGET;
        }
        if (targetUuid.equals(senderUuid)) {
            return TransferResult.SAME_ACCOUNT;
        }
        long current = balances.getOrDefault(senderUuid, 0L);
        if (current < amountCentums) {
            return TransferResult.INSUFFICIENT_FUNDS;
        }
        // The recipient can only receive up to Long.MAX_VALUE; a recipient already at the maximum
        // yields TARGET_LIMIT, and a recipient at Long.MAX_VALUE minus 3 receiving 10 gets 3 while
        // the sender is debited 3 and the result is still SUCCESS.
        long targetCurrent = balances.getOrDefault(targetUuid, 0L);
        long maximumAdd = Long.MAX_VALUE - targetCurrent;
        long transferred = Math.min(maximumAdd, amountCentums);
        if (transferred <= 0L) {
            return TransferResult.TARGET_LIMIT;
        }
        balances.put(senderUuid, current - transferred);
        balances.put(targetUuid, targetCurrent + transferred);
        sync();
        return TransferResult.SUCCESS;
    }

    /**
     * Also creates or refreshes the account through ensureAccount, so the stored name is normally
     * the player's current name.
     */
    public String getAccountName(Player player) {
        ensureAccount(player);
        return accountNames.getOrDefault(player.getUUID().toString(), player.getName().getString());
    }

    /**
     * Returns the first case-insensitive match in HashMap iteration order; when two UUIDs share a
     * stored name, which one is found is unspecified.
     */
    @Nullable
    private String findAccountUuidByName(String requestedName) {
        String normalized = requestedName.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, String> entry : accountNames.entrySet()) {
            if (entry.getValue() != null && entry.getValue().toLowerCase(Locale.ROOT).equals(normalized)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Every binding is validated on each pass, but text and colours are written only for ONLINE
     * boards; an UNPOWERED board is resolved yet left untouched. The return value is true when any
     * status or detail string changed.
     */
    private boolean validateAndUpdateScreens(long gameTime) {
        Level level = getLevel();
        if (level == null || level.isClientSide) {
            return false;
        }
        boolean changed = false;
        // Identify mode is recomputed from the tick passed in, so a pass running exactly at the
        // deadline already draws normal content.
        boolean identifying = identifyUntilTick >= 0L && gameTime < identifyUntilTick;
        for (ScreenBinding binding : screenBindings.values()) {
            ScreenStatus previousStatus = binding.status;
            String previousDetail = binding.statusDetail;
            FlapDisplayBlockEntity display = validateBinding(level, binding, gameTime);
            if (display != null && binding.status == ScreenStatus.ONLINE) {
                List<String> lines = identifying ? buildIdentifyLines(binding, display) : buildModeLines(binding, display);
                applyDisplayLines(display, lines);
                applyDisplayColours(display, identifying ? null : binding.mode, lines);
            }
            if (previousStatus != binding.status || !previousDetail.equals(binding.statusDetail)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Checks run in a fixed order and the first failure sets the status: link chunk, link
     * identity, board chunk, board controller, structure, claim, then power. A conflicting claim
     * is reported before power, and an UNPOWERED board is returned after its claim succeeded.
     */
    @Nullable
    private FlapDisplayBlockEntity validateBinding(Level level, ScreenBinding binding, long gameTime) {
        BlockPos linkPos = BlockPos.of(binding.linkPos);
        if (!level.hasChunkAt(linkPos)) {
            binding.status = ScreenStatus.LINK_UNLOADED;
            binding.statusDetail = "Economic Link chunk unloaded";
            return null;
        }
        BlockEntity linkEntity = level.getBlockEntity(linkPos);
        if (!(linkEntity instanceof EconomicLinkBlockEntity link)
                || !binding.linkId.equals(link.getLinkId())
                || !getBlockPos().equals(link.getControllerPos())) {
            binding.status = ScreenStatus.LINK_MISSING;
            binding.statusDetail = "Economic Link missing or rebound";
            return null;
        }

        BlockPos screenPos = BlockPos.of(binding.screenPos);
        if (!level.hasChunkAt(screenPos)) {
            binding.status = ScreenStatus.SCREEN_UNLOADED;
            binding.statusDetail = "Display Board chunk unloaded";
            return null;
        }
        FlapDisplayBlockEntity display = resolveDisplayController(level, screenPos);
        if (display == null) {
            binding.status = ScreenStatus.SCREEN_MISSING;
            binding.statusDetail = "Display Board controller missing";
            return null;
        }
        // Fails if the board now resolves to a different controller, or its width, height or
        // facing differ from the bind-time snapshot.
        if (!display.getBlockPos().equals(screenPos)
                || display.xSize != binding.expectedXSize
                || display.ySize != binding.expectedYSize
                || display.getDirection().get3DDataValue() != binding.expectedDirection) {
            binding.status = ScreenStatus.STRUCTURE_CHANGED;
            binding.statusDetail = "Display dimensions or orientation changed";
            return null;
        }
        EconomicScreenClaimRegistry.ClaimResult claim =
                EconomicScreenClaimRegistry.claim(level, screenPos, getBlockPos(), getNetworkId());
        if (!claim.owned()) {
            BlockPos conflictingController = claim.conflictingController();
            binding.status = ScreenStatus.CONTROLLER_CONFLICT;
            binding.statusDetail = conflictingController == null
                    ? "Display already claimed by another controller"
                    : "Claimed by controller at " + conflictingController.getX() + ", "
                    + conflictingController.getY() + ", " + conflictingController.getZ();
            return null;
        }
        if (!display.isRunning) {
            binding.status = ScreenStatus.UNPOWERED;
            binding.statusDetail = "Display Board needs rotational power";
            return display;
        }
        binding.status = ScreenStatus.ONLINE;
        binding.statusDetail = "Online";
        binding.lastSeenTick = gameTime;
        return display;
    }

    /**
     * Refreshes the block's controller status first, then returns its controller, or the block
     * itself when it is a controller; any other block or unloaded chunk gives null.
     */
    @Nullable
    private static FlapDisplayBlockEntity resolveDisplayController(Level level, BlockPos position) {
        if (!level.hasChunkAt(position)) {
            return null;
        }
        BlockEntity blockEntity = level.getBlockEntity(position);
        if (!(blockEntity instanceof FlapDisplayBlockEntity display)) {
            return null;
        }
        display.updateControllerStatus();
        FlapDisplayBlockEntity controller = display.getController();
        if (controller != null) {
            return controller;
        }
        return display.isController ? display : null;
    }

    /**
     * Lines are added only as the board has rows for them, so a one-row board shows just "SCREEN
     * NN".
     */
    private List<String> buildIdentifyLines(ScreenBinding binding, FlapDisplayBlockEntity display) {
        List<String> lines = new ArrayList<>();
        lines.add(String.format(Locale.ROOT, "SCREEN %02d", binding.number));
        if (display.getLines().size() > 1) {
            lines.add(binding.name);
        }
        if (display.getLines().size() > 2) {
            lines.add("ECON LINKED");
        }
        return lines;
    }

    /**
     * Fixed three-line modes lose their later lines on smaller boards, because the list is cut to
     * the board's row count; a board reporting no rows still gets one line.
     */
    private List<String> buildModeLines(ScreenBinding binding, FlapDisplayBlockEntity display) {
        List<String> lines = new ArrayList<>();
        switch (binding.mode) {
            case BANK_STATUS -> {
                lines.add(getNetworkDisplayName());
                lines.add("BANK ONLINE");
                // On the server this reads the reserve stacks directly, so it shows the current
                // physical value.
                lines.add("RESERVE " + formatCentums(getCashReserveValueCentums()));
            }
            case CASH_RESERVE -> {
                lines.add("CASH RESERVE");
                lines.add(formatCentums(getCashReserveValueCentums()));
                lines.add("PHYSICAL FUNDS");
            }
            case DEVICE_STATUS -> {
                lines.add("NETWORK " + getShortNetworkId());
                lines.add("ATMS " + linkedAtms.size() + " TRADE " + linkedTradeTerminals.size());
                lines.add("SCREENS " + getOnlineScreenCount() + "/" + getScreenCount());
            }
            case MARKET_HEADLINES, MARKET_PRICES -> lines.addAll(buildMarketPriceLines(display));
            case STOCK_ALERTS -> lines.addAll(buildStockAlertLines(display));
            case ORDER_LOGISTICS -> lines.addAll(buildOrderLogisticsLines(display));
            case BANK_STATS -> lines.addAll(buildBankStatsLines(display));
            case SCREEN_LABEL -> {
                lines.add(binding.name);
                lines.add(String.format(Locale.ROOT, "SCREEN %02d", binding.number));
                lines.add("ECONOMIC NETWORK");
            }
        }
        int maximum = Math.max(1, display.getLines().size());
        return lines.subList(0, Math.min(maximum, lines.size()));
    }

    /**
     * The first row is a title and the rest page through enabled products, one page per 200 ticks.
     * With 7 products on a 4-row board, capacity is 3 and there are 3 pages; at tick 450 the page
     * is 450/200 = 2, starting at index 6 and showing one product.
     */
    private List<String> buildMarketPriceLines(FlapDisplayBlockEntity display) {
        int maximum = Math.max(1, display.getLines().size());
        int maxChars = Math.max(4, display.getMaxCharCount());
        List<MarketProduct> enabled = marketData.getProducts().stream()
                .filter(MarketProduct::enabled)
                .toList();
        List<String> lines = new ArrayList<>();
        lines.add(trimDisplayLine(getNetworkDisplayName() + " MARKET", maxChars));
        if (maximum <= 1) {
            return lines;
        }
        if (enabled.isEmpty()) {
            lines.add(trimDisplayLine("NO LISTINGS", maxChars));
            return lines;
        }

        int capacity = maximum - 1;
        int pageCount = Math.max(1, (enabled.size() + capacity - 1) / capacity);
        Level level = getLevel();
        long gameTime = level == null ? 0L : level.getGameTime();
        int page = (int) ((gameTime / 200L) % pageCount);
        int start = page * capacity;
        for (int offset = 0; offset < capacity; offset++) {
            int index = start + offset;
            if (index >= enabled.size()) {
                break;
            }
            MarketProduct product = enabled.get(index);
            long stockCount = marketData.getStockCount(product.stack());
            // The "x " prefix marks zero or negative stock; applyDisplayColours keys its red
            // colour on this exact prefix.
            String prefix = stockCount > 0L ? "+ " : "x ";
            String price = formatCentums(product.buyPriceCentums());
            String name = product.stack().getHoverName().getString();
            // The name gets whatever is left after prefix, price and one space, at least 1; with
            // 20 columns, a 2-character prefix and an 8-character price, the name keeps 9
            // characters.
            int availableName = Math.max(1, maxChars - prefix.length() - price.length() - 1);
            if (name.length() > availableName) {
                name = name.substring(0, availableName);
            }
            lines.add(trimDisplayLine(prefix + name + " " + price, maxChars));
        }
        return lines;
    }

    /**
     * Products are sorted by ascending stock so the emptiest come first, only those at 64 or fewer
     * are listed, and listing stops when the board's rows are full; if nothing qualifies and there
     * is room, "STOCK HEALTHY" is shown.
     */
    private List<String> buildStockAlertLines(FlapDisplayBlockEntity display) {
        int maximum = Math.max(1, display.getLines().size());
        int maxChars = Math.max(4, display.getMaxCharCount());
        List<String> lines = new ArrayList<>();
        lines.add(trimDisplayLine("STOCK ALERTS", maxChars));
        List<MarketProduct> enabled = marketData.getProducts().stream()
                .filter(MarketProduct::enabled)
                .sorted(Comparator.comparingLong(candidate -> marketData.getStockCount(candidate.stack())))
                .toList();
        for (MarketProduct product : enabled) {
            if (lines.size() >= maximum) {
                break;
            }
            long stock = marketData.getStockCount(product.stack());
            if (stock > 64L) {
                continue;
            }
            // "OUT " and "LOW " are the prefixes applyDisplayColours turns red and orange.
            String prefix = stock <= 0L ? "OUT " : "LOW ";
            String name = product.stack().getHoverName().getString();
            lines.add(trimDisplayLine(prefix + name + " " + stock, maxChars));
        }
        if (lines.size() == 1 && maximum > 1) {
            lines.add(trimDisplayLine("STOCK HEALTHY", maxChars));
        }
        return lines;
    }

    /**
     * Order counts are summed over every station, online or not, and each extra line appears only
     * when the board has enough rows for it.
     */
    private List<String> buildOrderLogisticsLines(FlapDisplayBlockEntity display) {
        int maximum = Math.max(1, display.getLines().size());
        int maxChars = Math.max(4, display.getMaxCharCount());
        int active = 0;
        int ready = 0;
        int onlineStations = 0;
        for (PickupStationBinding station : getPickupStations()) {
            active += getActiveOrdersForPickupStation(station.id()).size();
            ready += getClaimableOrderCount(station.id());
            if (station.online()) {
                onlineStations++;
            }
        }
        List<String> lines = new ArrayList<>();
        lines.add(trimDisplayLine("ORDER NETWORK", maxChars));
        if (maximum > 1) {
            lines.add(trimDisplayLine("ACTIVE " + active + " READY " + ready, maxChars));
        }
        if (maximum > 2) {
            lines.add(trimDisplayLine("PICKUP " + onlineStations + "/" + getPickupStations().size(), maxChars));
        }
        if (maximum > 3) {
            // Logistics is shown as ONLINE whenever the market data reports at least one logistics
            // link, otherwise OFFLINE, which colours that row red.
            lines.add(trimDisplayLine("LOGISTICS " + (marketData.getLogisticsLinkCount() > 0 ? "ONLINE" : "OFFLINE"), maxChars));
        }
        return lines;
    }

    /**
     * Same row-by-row pattern as the order lines: title first, then device, storage and stock
     * totals as rows allow.
     */
    private List<String> buildBankStatsLines(FlapDisplayBlockEntity display) {
        int maximum = Math.max(1, display.getLines().size());
        int maxChars = Math.max(4, display.getMaxCharCount());
        List<String> lines = new ArrayList<>();
        lines.add(trimDisplayLine(getNetworkDisplayName() + " STATS", maxChars));
        if (maximum > 1) {
            lines.add(trimDisplayLine("ATMS " + linkedAtms.size() + " TRADE " + linkedTradeTerminals.size(), maxChars));
        }
        if (maximum > 2) {
            lines.add(trimDisplayLine("STORAGE " + marketData.getOnlineStorageLinkCount() + "/" + marketData.getStorageLinkCount(), maxChars));
        }
        if (maximum > 3) {
            lines.add(trimDisplayLine("STOCK " + marketData.getTotalStoredItems(), maxChars));
        }
        return lines;
    }

    /**
     * Whitespace is trimmed before the hard cut, and a null value becomes an empty string.
     */
    private static String trimDisplayLine(String value, int maxChars) {
        if (value == null) {
            return "";
        }
        String clean = value.trim();
        return clean.length() <= maxChars ? clean : clean.substring(0, Math.max(0, maxChars));
    }

    /**
     * Row 0 is yellow unless the mode is SCREEN_LABEL; with a null mode, as in identify mode, row
     * 0 is yellow and the rest stay white. setColour is called only when a row's colour actually
     * differs.
     */
    private static void applyDisplayColours(FlapDisplayBlockEntity display,
                                            @Nullable ScreenDisplayMode mode,
                                            List<String> lines) {
        int count = display.getLines().size();
        for (int index = 0; index < count; index++) {
            String line = index < lines.size() ? lines.get(index) : "";
            DyeColor desired = DyeColor.WHITE;
            if (index == 0 && mode != ScreenDisplayMode.SCREEN_LABEL) {
                desired = DyeColor.YELLOW;
            } else if (mode == ScreenDisplayMode.BANK_STATUS && line.contains("ONLINE")) {
                desired = DyeColor.LIME;
            } else if ((mode == ScreenDisplayMode.MARKET_PRICES || mode == ScreenDisplayMode.MARKET_HEADLINES)) {
                desired = line.startsWith("x ") ? DyeColor.RED : DyeColor.LIME;
            } else if (mode == ScreenDisplayMode.STOCK_ALERTS) {
                desired = line.startsWith("OUT ") ? DyeColor.RED : line.startsWith("LOW ") ? DyeColor.ORANGE : DyeColor.LIME;
            } else if (mode == ScreenDisplayMode.ORDER_LOGISTICS) {
                // "ACTIVE 2 READY 1" contains READY and is lime, a "PICKUP" row is light blue, and
                // "LOGISTICS OFFLINE" is red because OFFLINE is tested first.
                desired = line.contains("OFFLINE") ? DyeColor.RED : line.contains("READY") || line.contains("ONLINE") ? DyeColor.LIME : DyeColor.LIGHT_BLUE;
            } else if (mode == ScreenDisplayMode.BANK_STATS) {
                desired = index == 0 ? DyeColor.YELLOW : DyeColor.LIGHT_BLUE;
            }
            // A row with no colour set is treated as white, so a white row that was never coloured
            // is not rewritten.
            DyeColor stored = display.colour[index] == null ? DyeColor.WHITE : display.colour[index];
            if (stored != desired) {
                display.setColour(index, desired);
            }
        }
    }

    /**
     * Rows beyond the requested lines are set to empty text, and only the first section of each
     * row is read for its current text.
     */
    private static void applyDisplayLines(FlapDisplayBlockEntity display, List<String> requestedLines) {
        List<FlapDisplayLayout> layouts = display.getLines();
        for (int index = 0; index < layouts.size(); index++) {
            String requested = index < requestedLines.size() ? requestedLines.get(index) : "";
            FlapDisplayLayout layout = layouts.get(index);
            String current = "";
            if (!layout.getSections().isEmpty()) {
                FlapDisplaySection section = layout.getSections().get(0);
                Component text = section.getText();
                current = text == null ? "" : text.getString();
            }
            boolean manual = index < display.manualLines.length && display.manualLines[index];
            // A row already under manual text with the same string is skipped, so repeated 20-tick
            // passes do not reapply unchanged text; any other row is written.
            if (!manual || !current.equals(requested)) {
                display.applyTextManually(index, Component.literal(requested));
            }
        }
    }

    /**
     * Passes null text for every row of the board when a binding is removed.
     */
    private static void clearDisplayLines(FlapDisplayBlockEntity display) {
        List<FlapDisplayLayout> layouts = display.getLines();
        for (int index = 0; index < layouts.size(); index++) {
            display.applyTextManually(index, null);
        }
    }

    /**
     * With any issue the block alternates between its two error frames on each 8-tick call,
     * starting from ERROR_A; OFF requires no screens, ATMs, terminals, pickup stations, storage
     * links and an empty reserve; otherwise ON. The block is updated only when the state changes.
     */
    private void updateVisualState(Level level, BlockPos pos, BlockState currentState) {
        int issues = getDiagnosticCount();
        EconomicControllerVisualState current = currentState.getValue(
                EconomicControllerBlock.VISUAL_STATE);
        final EconomicControllerVisualState desired;
        if (issues > 0) {
            desired = current.isError()
                    ? current.toggledErrorFrame()
                    : EconomicControllerVisualState.ERROR_A;
        } else if (screenBindings.isEmpty() && linkedAtms.isEmpty() && isEmpty() && linkedTradeTerminals.isEmpty() && getPickupStations().isEmpty() && marketData.getStorageLinkPositions().isEmpty()) {
            desired = EconomicControllerVisualState.OFF;
        } else {
            desired = EconomicControllerVisualState.ON;
        }
        if (desired != current) {
            level.setBlock(
                    pos,
                    currentState.setValue(
                            EconomicControllerBlock.VISUAL_STATE,
                            desired
                    ),
                    Block.UPDATE_CLIENTS
            );
        }
    }

    /**
     * Linear scan by packed controller position; screen bindings are capped at 32 by bindScreens.
     */
    @Nullable
    private ScreenBinding findScreenByPosition(BlockPos position) {
        long packed = position.asLong();
        for (ScreenBinding binding : screenBindings.values()) {
            if (binding.screenPos == packed) {
                return binding;
            }
        }
        return null;
    }

    /**
     * Fallback order: the configured market bank name, then the bank name of the first loaded,
     * configured ATM that links back here, in HashSet order, then the owner's name, then "BANK".
     */
    public String getNetworkDisplayName() {
        String configuredName = marketData.getConfiguredBankName();
        if (configuredName != null && !configuredName.isBlank()) {
            return configuredName;
        }
        Level level = getLevel();
        if (level != null) {
            for (long packed : linkedAtms) {
                BlockPos atmPos = BlockPos.of(packed);
                if (!level.hasChunkAt(atmPos) || !(level.getBlockEntity(atmPos) instanceof AtmBlockEntity atm)) {
                    continue;
                }
                if (atm.isLinkedToController(getBlockPos()) && atm.isConfigured() && !atm.getBankName().isBlank()) {
                    return atm.getBankName();
                }
            }
        }
        return getOwnerName().isBlank() ? "BANK" : getOwnerName();
    }

    /**
     * Control characters are dropped, collection stops at 28 kept characters, and the trim
     * afterwards can make the result shorter still.
     */
    private static String sanitizeScreenName(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < value.length() && result.length() < 28; index++) {
            char character = value.charAt(index);
            if (!Character.isISOControl(character)) {
                result.append(character);
            }
        }
        return result.toString().trim();
    }

    /**
     * Negative values print as zero; the value is split by ten, so 1234 prints "123.40 NC" and 5
     * prints "0.50 NC".
     */
    private static String formatCentums(long centums) {
        long safe = Math.max(0L, centums);
        return String.format(Locale.ROOT, "%d.%02d NC", safe / 10L, (safe % 10L) * 10L);
    }

    /**
     * On the client this only marks the entity changed; the block update that makes the server
     * send getUpdateTag is issued only on the server.
     */
    private void sync() {
        setChanged();
        Level level = getLevel();
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(getBlockPos(), state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public int getContainerSize() {
        return cashReserve.size();
    }

    /**
     * Also used by updateVisualState, where a non-empty reserve alone keeps the controller ON.
     */
    @Override
    public boolean isEmpty() {
        for (ItemStack stack : cashReserve) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        // Out-of-range slots read as empty instead of throwing.
        return slot >= 0 && slot < cashReserve.size() ? cashReserve.get(slot) : ItemStack.EMPTY;
    }

    /**
     * split shrinks the stored stack in place, so the slot keeps the remainder; sync runs only
     * when something was taken.
     */
    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot < 0 || slot >= cashReserve.size() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = cashReserve.get(slot);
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
     * Empties the slot without sync, as the Container contract for this method expects.
     */
    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot < 0 || slot >= cashReserve.size()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = cashReserve.get(slot);
        cashReserve.set(slot, ItemStack.EMPTY);
        return stack;
    }

    /**
     * Non-currency stacks are ignored and the slot keeps its old contents; an oversized stack is
     * copied before being capped to getMaxStackSize, so the caller's stack keeps its count.
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= cashReserve.size()) {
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
        cashReserve.set(slot, safe);
        sync();
    }

    /**
     * Requires this entity to still be the one at its position and the player to be within 8
     * blocks of the block centre, 64 being the squared distance.
     */
    @Override
    public boolean stillValid(Player player) {
        return player != null
                && getLevel() != null
                && getLevel().getBlockEntity(getBlockPos()) == this
                && player.distanceToSqr(
                        getBlockPos().getX() + 0.5,
                        getBlockPos().getY() + 0.5,
                        getBlockPos().getZ() + 0.5
                ) <= 64.0;
    }

    @Override
    public void clearContent() {
        for (int slot = 0; slot < cashReserve.size(); slot++) {
            cashReserve.set(slot, ItemStack.EMPTY);
        }
        sync();
    }

    /**
     * Balances and card sequences are clamped to at least 0 as they are written, and the market
     * data is saved with its false flag, the full-save variant.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString(NETWORK_ID_TAG, getNetworkId());
        tag.putInt(NEXT_SCREEN_NUMBER_TAG, nextScreenNumber);

        CompoundTag balancesTag = new CompoundTag();
        for (Map.Entry<String, Long> entry : balances.entrySet()) {
            balancesTag.putLong(entry.getKey(), Math.max(0L, entry.getValue()));
        }
        tag.put(BALANCES_TAG, balancesTag);

        CompoundTag namesTag = new CompoundTag();
        for (Map.Entry<String, String> entry : accountNames.entrySet()) {
            namesTag.putString(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        tag.put(ACCOUNT_NAMES_TAG, namesTag);

        // Only non-empty slots are written, each with its slot number, so loadInventory can
        // restore gaps.
        tag.put(CASH_RESERVE_TAG, saveInventory(cashReserve, registries));
        writeLinkedAtms(tag);
        writeLinkedTradeTerminals(tag);
        writeScreens(tag);

        CompoundTag activeCardsTag = new CompoundTag();
        for (Map.Entry<String, String> entry : activeCardsByOwner.entrySet()) {
            activeCardsTag.putString(entry.getKey(), entry.getValue());
        }
        tag.put(ACTIVE_CARDS_TAG, activeCardsTag);

        CompoundTag cardSequencesTag = new CompoundTag();
        for (Map.Entry<String, Long> entry : cardSequences.entrySet()) {
            cardSequencesTag.putLong(entry.getKey(), Math.max(0L, entry.getValue()));
        }
        tag.put(CARD_SEQUENCES_TAG, cardSequencesTag);
        tag.put(ORDER_NETWORK_TAG, orderNetwork.save(registries));
        tag.put(MARKET_DATA_TAG, marketData.save(registries, false));
    }

    /**
     * Every collection is cleared before reading, so keys missing from the tag do not survive from
     * earlier state; a blank network id is replaced with a new random one.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        networkId = tag.getString(NETWORK_ID_TAG);
        if (networkId.isBlank()) {
            networkId = UUID.randomUUID().toString();
        }
        // Read before readScreens, which can only raise it past the highest loaded screen number.
        nextScreenNumber = Math.max(1, tag.getInt(NEXT_SCREEN_NUMBER_TAG));
        balances.clear();
        accountNames.clear();
        linkedAtms.clear();
        linkedTradeTerminals.clear();
        screenBindings.clear();
        activeCardsByOwner.clear();
        cardSequences.clear();

        CompoundTag balancesTag = tag.getCompound(BALANCES_TAG);
        for (String key : balancesTag.getAllKeys()) {
            balances.put(key, Math.max(0L, balancesTag.getLong(key)));
        }
        CompoundTag namesTag = tag.getCompound(ACCOUNT_NAMES_TAG);
        for (String key : namesTag.getAllKeys()) {
            accountNames.put(key, namesTag.getString(key));
        }
        loadInventory(tag.getList(CASH_RESERVE_TAG, Tag.TAG_COMPOUND), cashReserve, registries);
        readLinkedAtms(tag);
        readLinkedTradeTerminals(tag);
        readScreens(tag);

        CompoundTag activeCardsTag = tag.getCompound(ACTIVE_CARDS_TAG);
        for (String key : activeCardsTag.getAllKeys()) {
            activeCardsByOwner.put(key, activeCardsTag.getString(key));
        }
        CompoundTag cardSequencesTag = tag.getCompound(CARD_SEQUENCES_TAG);
        for (String key : cardSequencesTag.getAllKeys()) {
            cardSequences.put(key, Math.max(0L, cardSequencesTag.getLong(key)));
        }
        orderNetwork.load(tag.getCompound(ORDER_NETWORK_TAG), registries);
        marketData.load(tag.getCompound(MARKET_DATA_TAG), registries, false);
        clientCashReserveValueCentums = Math.max(0L, tag.getLong(CLIENT_RESERVE_TAG)); // update packets arrive here too

        // Identify mode does not survive a reload (saves omit it; update packets carry it).
        identifyUntilTick = tag.contains(IDENTIFY_UNTIL_TAG) ? tag.getLong(IDENTIFY_UNTIL_TAG) : -1L;
    }

    /**
     * Array order follows HashSet iteration; readLinkedAtms rebuilds a set, so order carries no
     * meaning.
     */
    private void writeLinkedAtms(CompoundTag tag) {
        long[] linked = new long[linkedAtms.size()];
        int index = 0;
        for (long packed : linkedAtms) {
            linked[index++] = packed;
        }
        tag.putLongArray(LINKED_ATMS_TAG, linked);
    }

    private void readLinkedAtms(CompoundTag tag) {
        linkedAtms.clear();
        for (long packed : tag.getLongArray(LINKED_ATMS_TAG)) {
            linkedAtms.add(packed);
        }
    }

    private void writeLinkedTradeTerminals(CompoundTag tag) {
        long[] linked = new long[linkedTradeTerminals.size()];
        int index = 0;
        for (long packed : linkedTradeTerminals) {
            linked[index++] = packed;
        }
        tag.putLongArray(LINKED_TRADE_TERMINALS_TAG, linked);
    }

    private void readLinkedTradeTerminals(CompoundTag tag) {
        linkedTradeTerminals.clear();
        for (long packed : tag.getLongArray(LINKED_TRADE_TERMINALS_TAG)) {
            linkedTradeTerminals.add(packed);
        }
    }

    private void writeScreens(CompoundTag tag) {
        ListTag list = new ListTag();
        for (ScreenBinding binding : screenBindings.values()) {
            list.add(binding.save());
        }
        tag.put(SCREENS_TAG, list);
    }

    /**
     * Raises nextScreenNumber above every loaded number, so a later bindScreens never repeats a
     * number even if the stored counter was lower.
     */
    private void readScreens(CompoundTag tag) {
        screenBindings.clear();
        ListTag list = tag.getList(SCREENS_TAG, Tag.TAG_COMPOUND);
        for (int index = 0; index < list.size(); index++) {
            ScreenBinding binding = ScreenBinding.load(list.getCompound(index));
            if (binding != null) {
                screenBindings.put(binding.id, binding);
                nextScreenNumber = Math.max(nextScreenNumber, binding.number + 1);
            }
        }
    }

    /**
     * Omits balances, account names, card state and the reserve stacks; the reserve is sent only
     * as its computed value, and the market data uses its true flag, the client variant.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        super.saveAdditional(tag, registries);
        tag.putString(NETWORK_ID_TAG, getNetworkId());
        tag.putInt(NEXT_SCREEN_NUMBER_TAG, nextScreenNumber);
        tag.putLong(CLIENT_RESERVE_TAG, CurrencyOperations.getPhysicalValue(this));
        tag.putLong(IDENTIFY_UNTIL_TAG, identifyUntilTick);
        writeLinkedAtms(tag);
        writeLinkedTradeTerminals(tag);
        writeScreens(tag);
        tag.put(ORDER_NETWORK_TAG, orderNetwork.save(registries));
        tag.put(MARKET_DATA_TAG, marketData.save(registries, true));
        return tag;
    }

    /**
     * Leaves balances, names, card state and the reserve stacks as they were, since the update tag
     * never carries them; the network id is taken as sent, even if blank.
     */
    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        networkId = tag.getString(NETWORK_ID_TAG);
        nextScreenNumber = Math.max(1, tag.getInt(NEXT_SCREEN_NUMBER_TAG));
        clientCashReserveValueCentums = Math.max(0L, tag.getLong(CLIENT_RESERVE_TAG));
        identifyUntilTick = tag.contains(IDENTIFY_UNTIL_TAG) ? tag.getLong(IDENTIFY_UNTIL_TAG) : -1L;
        readLinkedAtms(tag);
        readLinkedTradeTerminals(tag);
        readScreens(tag);
        orderNetwork.load(tag.getCompound(ORDER_NETWORK_TAG), registries);
        marketData.load(tag.getCompound(MARKET_DATA_TAG), registries, true);
    }

    @Override
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Writes a list of slot-tagged stacks, skipping empty slots.
     */
    private static ListTag saveInventory(NonNullList<ItemStack> inventory, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < inventory.size(); slot++) {
            ItemStack stack = inventory.get(slot);
            if (!stack.isEmpty()) {
                CompoundTag entry = new CompoundTag();
                entry.putInt("Slot", slot);
                entry.put("Stack", stack.save(registries));
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * All slots are emptied first, then entries with an out-of-range slot or a non-currency stack
     * are skipped, so those slots stay empty.
     */
    private static void loadInventory(ListTag list, NonNullList<ItemStack> inventory, HolderLookup.Provider registries) {
        for (int slot = 0; slot < inventory.size(); slot++) {
            inventory.set(slot, ItemStack.EMPTY);
        }
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.getCompound(index);
            int slot = entry.getInt("Slot");
            if (slot >= 0 && slot < inventory.size()) {
                ItemStack stack = ItemStack.parseOptional(registries, entry.getCompound("Stack"));
                if (!stack.isEmpty() && CurrencyOperations.isCurrency(stack)) {
                    inventory.set(slot, stack);
                }
            }
        }
    }
}
