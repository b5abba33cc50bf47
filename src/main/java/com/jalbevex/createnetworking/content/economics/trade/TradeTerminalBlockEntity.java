/*
 * Keeps a trade terminal's local copy of a linked economic controller's market (bank name,
 * branding, categories, products, stock and online pickup stations) so the terminal can show it
 * without reaching the controller. Player actions such as configure, reset, theme and toggle first
 * pass canPlayerConfigure, then usually start a short boot window and call sync, which marks the
 * block for saving and pushes a block update to clients. The update tag reuses saveAdditional, so
 * clients receive the whole snapshot. The server tick polls the link once every 20 ticks,
 * refreshes the snapshot when the controller's revision moves and ends the boot window. Checkout
 * is handed to the controller, followed by a forced refresh.
 */
package com.jalbevex.createnetworking.content.economics.trade;

import com.jalbevex.createnetworking.content.economics.common.OwnedEconomicsBlockEntity;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.content.economics.market.BankBrandingPreset;
import com.jalbevex.createnetworking.content.economics.market.MarketCategory;
import com.jalbevex.createnetworking.content.economics.market.MarketCheckoutResult;
import com.jalbevex.createnetworking.content.economics.market.MarketProduct;
import com.jalbevex.createnetworking.content.economics.market.MarketStockEntry;
import com.jalbevex.createnetworking.content.economics.order.PickupStationBinding;
import com.jalbevex.createnetworking.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class TradeTerminalBlockEntity extends OwnedEconomicsBlockEntity {
    /**
     * beginBoot sets the deadline this many game ticks ahead, so at 20 ticks per second the boot
     * window lasts 1.8 seconds.
     */
    public static final int BOOT_DURATION_TICKS = 36;

    private static final String CONFIGURED_TAG = "Configured";
    private static final String ENABLED_TAG = "Enabled";
    private static final String THEME_TAG = "Theme";
    private static final String LINKED_CONTROLLER_TAG = "LinkedControllerPos";
    private static final String CONTROLLER_CONNECTED_TAG = "ControllerConnected";
    private static final String BOOT_START_TAG = "BootStartTick";
    private static final String BOOT_UNTIL_TAG = "BootUntilTick";
    private static final String INHERIT_BRANDING_TAG = "InheritNetworkBranding";

    private static final String BANK_NAME_TAG = "SnapshotBankName";
    private static final String BRANDING_TAG = "SnapshotBranding";
    private static final String MARKET_REVISION_TAG = "SnapshotRevision";
    private static final String CATEGORIES_TAG = "SnapshotCategories";
    private static final String PRODUCTS_TAG = "SnapshotProducts";
    private static final String STOCK_TAG = "SnapshotStock";
    private static final String STATIONS_TAG = "SnapshotStations";

    private boolean configured;
    private boolean enabled = true;
    private TradeTerminalTheme theme = TradeTerminalTheme.GREEN;
    private boolean inheritNetworkBranding = true;
    /**
     * Long.MIN_VALUE is the "no link" sentinel that hasLinkedController tests; any other value is
     * a packed BlockPos.
     */
    private long linkedControllerPos = Long.MIN_VALUE;
    /**
     * Cached result of getLinkedController being non-null. It is set on connect and on load, and
     * rechecked every 20 ticks, so getStatus can read it without touching the controller.
     */
    private boolean controllerConnected;
    private long bootStartTick;
    /**
     * -1 means no boot is running; serverTick sets it back to -1 once game time reaches it.
     */
    private long bootUntilTick = -1;

    private String snapshotBankName = "BANK";
    private BankBrandingPreset snapshotBranding = BankBrandingPreset.CN_BLUE;
    /**
     * -1 marks an empty snapshot; clearControllerLink resets to it, and refreshMarketSnapshot
     * overwrites it with the controller's folded revision.
     */
    private long snapshotRevision = -1;
    private final List<MarketCategory> snapshotCategories = new ArrayList<>();
    private final List<MarketProduct> snapshotProducts = new ArrayList<>();
    private final List<MarketStockEntry> snapshotStock = new ArrayList<>();
    private final List<PickupStationBinding> snapshotStations = new ArrayList<>();

    public TradeTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TRADE_TERMINAL.get(), pos, state);
    }

    public boolean isConfigured() {
        return configured;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public TradeTerminalTheme getTheme() {
        return theme;
    }

    public boolean usesNetworkBranding() {
        return inheritNetworkBranding;
    }

    public String getBankName() {
        // A missing tag reads back as an empty string in readSnapshot, so blank or null names fall
        // back to "BANK" here.
        return snapshotBankName == null || snapshotBankName.isBlank() ? "BANK" : snapshotBankName;
    }

    public BankBrandingPreset getSnapshotBranding() {
        return snapshotBranding;
    }

    public long getSnapshotRevision() {
        return snapshotRevision;
    }

    public List<MarketCategory> getMarketCategories() {
        // Each entry passes through its copy method and Stream.toList returns an unmodifiable
        // list, so callers cannot add or remove snapshot entries.
        return snapshotCategories.stream().map(MarketCategory::copy).toList();
    }

    public List<MarketProduct> getMarketProducts() {
        return snapshotProducts.stream().map(MarketProduct::copy).toList();
    }

    public List<MarketStockEntry> getMarketStock() {
        // Builds a new stock record from each entry's stack and count; the stack object itself is
        // passed through as it is.
        return snapshotStock.stream()
                .map(entry -> new MarketStockEntry(entry.stack(), entry.count()))
                .toList();
    }

    public List<PickupStationBinding> getPickupStations() {
        return List.copyOf(snapshotStations);
    }

    /**
     * Linear scan matching item and components; the first match wins if entries repeat, and a
     * null, empty or unlisted stack gives 0.
     */
    public long getStockCount(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }
        for (MarketStockEntry entry : snapshotStock) {
            if (ItemStack.isSameItemSameComponents(stack, entry.stack())) {
                return entry.count();
            }
        }
        return 0;
    }

    public boolean isControllerConnected() {
        return controllerConnected;
    }

    public long getBootStartTick() {
        return bootStartTick;
    }

    /**
     * Example: beginBoot at tick 1000 sets the deadline to 1036, so this is true from tick 1000
     * through 1035. On clients the deadline arrives through sync, and with no level it is always
     * false.
     */
    public boolean isBooting() {
        Level level = getLevel();
        return level != null && bootUntilTick >= 0 && level.getGameTime() < bootUntilTick;
    }

    /**
     * The checks run in priority order: an unconfigured terminal reports NOT_CONFIGURED even with
     * no controller, and a missing controller outranks being disabled.
     */
    public TradeTerminalStatus getStatus() {
        if (!configured) {
            return TradeTerminalStatus.NOT_CONFIGURED;
        }
        if (!controllerConnected) {
            return TradeTerminalStatus.NO_CONTROLLER;
        }
        if (!enabled) {
            return TradeTerminalStatus.MARKET_OFFLINE;
        }
        return TradeTerminalStatus.MARKET_ONLINE;
    }

    public boolean hasLinkedController() {
        return linkedControllerPos != Long.MIN_VALUE;
    }

    @Nullable
    public BlockPos getLinkedControllerPos() {
        return hasLinkedController() ? BlockPos.of(linkedControllerPos) : null;
    }

    public boolean isLinkedToController(BlockPos controllerPos) {
        // Compares packed long forms, so a null argument or an unlinked terminal always gives
        // false.
        return controllerPos != null && hasLinkedController() && linkedControllerPos == controllerPos.asLong();
    }

    /**
     * Returns the controller only when its chunk is loaded and the controller also lists this
     * terminal as linked, so a link held on one side alone yields null.
     */
    @Nullable
    public EconomicControllerBlockEntity getLinkedController() {
        Level level = getLevel();
        BlockPos controllerPos = getLinkedControllerPos();
        if (level == null || controllerPos == null || !level.hasChunkAt(controllerPos)) {
            return null;
        }
        if (level.getBlockEntity(controllerPos) instanceof EconomicControllerBlockEntity controller
                && controller.isLinkedTradeTerminal(getBlockPos())) {
            return controller;
        }
        return null;
    }

    /**
     * The forced refresh copies market data only when a controller is reachable; without one, the
     * terminal is still marked configured.
     */
    public void configure(Player player) {
        if (!canPlayerConfigure(player)) {
            return;
        }
        configured = true;
        enabled = true;
        beginBoot();
        refreshMarketSnapshot(true);
        sync();
    }

    /**
     * Clears only the configured flag, re-enables the terminal and turns branding inheritance back
     * on. The link, snapshot and current theme stay as they are.
     */
    public void resetConfiguration(Player player) {
        if (!canPlayerConfigure(player)) {
            return;
        }
        configured = false;
        enabled = true;
        inheritNetworkBranding = true;
        beginBoot();
        sync();
    }

    /**
     * Picking a theme by hand turns off inheritance, so later refreshes and applyNetworkBranding
     * leave this theme alone. A null theme is ignored.
     */
    public void setTheme(TradeTerminalTheme theme, Player player) {
        if (!canPlayerConfigure(player) || theme == null) {
            return;
        }
        this.theme = theme;
        this.inheritNetworkBranding = false;
        beginBoot();
        sync();
    }

    /**
     * When inheritance is turned on and a controller is reachable, its name and theme are applied
     * at once. applyNetworkBranding syncs by itself, which is why this branch returns before the
     * sync below.
     */
    public void setUseNetworkBranding(boolean value) {
        inheritNetworkBranding = value;
        if (value) {
            EconomicControllerBlockEntity controller = getLinkedController();
            if (controller != null) {
                applyNetworkBranding(controller.getNetworkDisplayName(), controller.getBrandingPreset().terminalTheme());
                return;
            }
        }
        sync();
    }

    /**
     * Has no effect while inheritance is off. A blank or null name keeps the previous bank name,
     * and a null theme falls back to BLUE.
     */
    public void applyNetworkBranding(String bankName, TradeTerminalTheme requestedTheme) {
        if (!inheritNetworkBranding) {
            return;
        }
        if (bankName != null && !bankName.isBlank()) {
            snapshotBankName = bankName;
        }
        theme = requestedTheme == null ? TradeTerminalTheme.BLUE : requestedTheme;
        beginBoot();
        sync();
    }

    /**
     * Boot starts only when switching on; switching off just syncs the new flag.
     */
    public void toggleEnabled(Player player) {
        if (!canPlayerConfigure(player)) {
            return;
        }
        enabled = !enabled;
        if (enabled) {
            beginBoot();
        }
        sync();
    }

    /**
     * The position must be stored before getLinkedController runs, since that call reads it; the
     * terminal counts as connected only if the controller links back. Null clears the link.
     */
    public void connectController(BlockPos controllerPos) {
        linkedControllerPos = controllerPos == null ? Long.MIN_VALUE : controllerPos.asLong();
        controllerConnected = getLinkedController() != null;
        beginBoot();
        refreshMarketSnapshot(true);
        sync();
    }

    /**
     * Drops the snapshot lists and revision but keeps bank name, branding and theme, so the
     * terminal still shows its last branding.
     */
    public void clearControllerLink() {
        linkedControllerPos = Long.MIN_VALUE;
        controllerConnected = false;
        snapshotRevision = -1;
        snapshotCategories.clear();
        snapshotProducts.clear();
        snapshotStock.clear();
        snapshotStations.clear();
        sync();
    }

    /**
     * The controller position has to be read before clearControllerLink wipes it. The controller
     * is told to unlink this terminal only when its chunk is loaded.
     */
    public void disconnectControllerLink(ServerLevel level) {
        BlockPos controllerPos = getLinkedControllerPos();
        if (controllerPos != null
                && level.hasChunkAt(controllerPos)
                && level.getBlockEntity(controllerPos) instanceof EconomicControllerBlockEntity controller) {
            controller.unlinkTradeTerminal(getBlockPos());
        }
        clearControllerLink();
    }

    /**
     * Fails with a message when the terminal is unconfigured or disabled, when no linked
     * controller is reachable, or when the controller reports no online stations. The station
     * index refers to the snapshot list the player was shown, falling back to the live list when
     * the snapshot has none.
     */
    public MarketCheckoutResult checkout(ServerPlayer player, Map<String, Integer> cart, int selectedStationIndex) {
        if (!configured || !enabled) {
            return MarketCheckoutResult.failure("This Trade Terminal is offline.");
        }
        EconomicControllerBlockEntity controller = getLinkedController();
        if (controller == null) {
            return MarketCheckoutResult.failure("No Economic Controller is connected.");
        }
        List<PickupStationBinding> stations = controller.getOnlinePickupStations();
        if (stations.isEmpty()) {
            return MarketCheckoutResult.failure("No Pickup Station is online.");
        }
        List<PickupStationBinding> shown = snapshotStations.isEmpty() ? stations : snapshotStations;
        // Clamps into range: with 3 stations shown, index 5 becomes 2 and -1 becomes 0.
        int safeIndex = Math.max(0, Math.min(selectedStationIndex, shown.size() - 1));
        MarketCheckoutResult result = controller.checkoutMarket(player, cart, shown.get(safeIndex).id());
        // Forced so the snapshot, including stock counts, reflects the purchase whatever the
        // result.
        refreshMarketSnapshot(true);
        return result;
    }

    /**
     * Without a level the clock reads 0, so the deadline becomes 36; isBooting stays false until a
     * level is present.
     */
    public void beginBoot() {
        Level level = getLevel();
        long time = level == null ? 0L : level.getGameTime();
        bootStartTick = time;
        bootUntilTick = time + BOOT_DURATION_TICKS;
    }

    /**
     * Runs on the server only. Every 20 ticks it rechecks the link: gaining a connection restarts
     * boot, losing one only flips the flag and keeps the snapshot. It syncs at most once per tick,
     * covering both a changed snapshot and an expired boot deadline.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, TradeTerminalBlockEntity terminal) {
        if (level.isClientSide) {
            return;
        }
        long gameTime = level.getGameTime();
        boolean changed = false;
        if (gameTime % 20 == 0) {
            boolean connected = terminal.getLinkedController() != null;
            if (connected != terminal.controllerConnected) {
                terminal.controllerConnected = connected;
                if (connected) {
                    terminal.beginBoot();
                }
                changed = true;
            }
            // An unforced refresh returns true only when the folded revision has changed, so a
            // steady market costs no sync.
            if (connected && terminal.refreshMarketSnapshot(false)) {
                changed = true;
            }
        }
        // Clearing the deadline is synced so clients drop the boot state too.
        if (terminal.bootUntilTick >= 0 && gameTime >= terminal.bootUntilTick) {
            terminal.bootUntilTick = -1;
            changed = true;
        }
        if (changed) {
            terminal.sync();
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        Level level = getLevel();
        if (level != null && !level.isClientSide) {
            controllerConnected = getLinkedController() != null;
            beginBoot();
            refreshMarketSnapshot(true);
            sync();
        }
    }

    /**
     * Returns whether the snapshot was rewritten. Example: market revision 7 with 2 stations gives
     * 7 + 62 = 69, and a third station gives 100. A station going online or offline without
     * changing the count leaves the value unchanged, so only a forced call picks that up.
     */
    private boolean refreshMarketSnapshot(boolean force) {
        EconomicControllerBlockEntity controller = getLinkedController();
        if (controller == null) {
            return false;
        }
        // Station count is folded in so adding or removing stations also triggers a refresh
        long revision = controller.getMarketRevision() + controller.getPickupStations().size() * 31L;
        if (!force && snapshotRevision == revision) {
            return false;
        }
        snapshotRevision = revision;
        snapshotBankName = controller.getNetworkDisplayName();
        snapshotBranding = controller.getBrandingPreset();
        snapshotCategories.clear();
        snapshotCategories.addAll(controller.getMarketCategories());
        snapshotProducts.clear();
        snapshotProducts.addAll(controller.getMarketProducts());
        snapshotStock.clear();
        snapshotStock.addAll(controller.getMarketStock());
        snapshotStations.clear();
        snapshotStations.addAll(controller.getOnlinePickupStations());
        // The theme follows the controller's branding only while inheritance is on; a hand-picked
        // theme survives refreshes.
        if (inheritNetworkBranding) {
            theme = snapshotBranding.terminalTheme();
        }
        // Only marks the block for saving; callers decide whether to sync, as serverTick does from
        // the return value.
        setChanged();
        return true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Also used by getUpdateTag, so whatever is written here is what clients receive.
        super.saveAdditional(tag, registries);
        tag.putBoolean(CONFIGURED_TAG, configured);
        tag.putBoolean(ENABLED_TAG, enabled);
        tag.putString(THEME_TAG, theme.getSerializedName());
        tag.putBoolean(INHERIT_BRANDING_TAG, inheritNetworkBranding);
        tag.putLong(LINKED_CONTROLLER_TAG, linkedControllerPos);
        tag.putBoolean(CONTROLLER_CONNECTED_TAG, controllerConnected);
        tag.putLong(BOOT_START_TAG, bootStartTick);
        tag.putLong(BOOT_UNTIL_TAG, bootUntilTick);
        writeSnapshot(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        configured = tag.getBoolean(CONFIGURED_TAG);
        // A missing key defaults to true, matching the field's initial value; the inherit flag
        // below is treated the same way.
        enabled = !tag.contains(ENABLED_TAG) || tag.getBoolean(ENABLED_TAG);
        theme = TradeTerminalTheme.byName(tag.getString(THEME_TAG));
        inheritNetworkBranding = !tag.contains(INHERIT_BRANDING_TAG) || tag.getBoolean(INHERIT_BRANDING_TAG);
        // A missing key restores the "no link" sentinel rather than the packed position 0.
        linkedControllerPos = tag.contains(LINKED_CONTROLLER_TAG) ? tag.getLong(LINKED_CONTROLLER_TAG) : Long.MIN_VALUE;
        // Read as saved; on the server onLoad recomputes it from the live controller.
        controllerConnected = tag.getBoolean(CONTROLLER_CONNECTED_TAG);
        bootStartTick = tag.getLong(BOOT_START_TAG);
        bootUntilTick = tag.contains(BOOT_UNTIL_TAG) ? tag.getLong(BOOT_UNTIL_TAG) : -1;
        readSnapshot(tag, registries);
    }

    private void writeSnapshot(CompoundTag tag, HolderLookup.Provider registries) {
        // A null name is stored as "BANK" so the tag always holds a string.
        tag.putString(BANK_NAME_TAG, snapshotBankName == null ? "BANK" : snapshotBankName);
        tag.putString(BRANDING_TAG, snapshotBranding.serializedName());
        tag.putLong(MARKET_REVISION_TAG, snapshotRevision);
        ListTag categories = new ListTag();
        for (MarketCategory category : snapshotCategories) {
            categories.add(category.save(registries));
        }
        tag.put(CATEGORIES_TAG, categories);
        ListTag products = new ListTag();
        for (MarketProduct product : snapshotProducts) {
            products.add(product.save(registries));
        }
        tag.put(PRODUCTS_TAG, products);
        ListTag stock = new ListTag();
        for (MarketStockEntry entry : snapshotStock) {
            stock.add(entry.save(registries));
        }
        tag.put(STOCK_TAG, stock);
        ListTag stations = new ListTag();
        for (PickupStationBinding station : snapshotStations) {
            stations.add(station.save());
        }
        tag.put(STATIONS_TAG, stations);
    }

    private void readSnapshot(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing key reads as an empty string, which getBankName turns into "BANK".
        snapshotBankName = tag.getString(BANK_NAME_TAG);
        snapshotBranding = BankBrandingPreset.byName(tag.getString(BRANDING_TAG));
        snapshotRevision = tag.contains(MARKET_REVISION_TAG) ? tag.getLong(MARKET_REVISION_TAG) : -1;
        snapshotCategories.clear();
        // A missing list reads as empty, and entries whose load returns null are skipped here and
        // in the lists below.
        ListTag categories = tag.getList(CATEGORIES_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < categories.size(); i++) {
            MarketCategory category = MarketCategory.load(categories.getCompound(i), registries);
            if (category != null) {
                snapshotCategories.add(category);
            }
        }
        snapshotProducts.clear();
        ListTag products = tag.getList(PRODUCTS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < products.size(); i++) {
            MarketProduct product = MarketProduct.load(products.getCompound(i), registries);
            if (product != null) {
                snapshotProducts.add(product);
            }
        }
        snapshotStock.clear();
        ListTag stock = tag.getList(STOCK_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < stock.size(); i++) {
            MarketStockEntry entry = MarketStockEntry.load(stock.getCompound(i), registries);
            if (entry != null) {
                snapshotStock.add(entry);
            }
        }
        snapshotStations.clear();
        ListTag stations = tag.getList(STATIONS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < stations.size(); i++) {
            PickupStationBinding station = PickupStationBinding.load(stations.getCompound(i));
            if (station != null) {
                snapshotStations.add(station);
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Appends the full state, snapshot lists included, so a chunk load gives clients
        // everything the screen needs.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Reads the same fields written by getUpdateTag.
        loadAdditional(tag, registries);
    }

    @Override
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet body is built from getUpdateTag, so block updates carry the full state.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Marks the block for saving, then on the server sends a block update with the unchanged state
     * so clients receive the update packet. On the client it only marks the block changed.
     */
    private void sync() {
        setChanged();
        Level level = getLevel();
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(getBlockPos(), state, state, Block.UPDATE_CLIENTS);
        }
    }
}
