/*
 * Keeps one bank controller's market state: the bank name and branding, product categories and
 * products, the root storage-link positions, a cached stock list and a Create logistics status,
 * and keeps it in step with the world. Server ticks call refreshStock, which prunes and repairs
 * the storage-link tree and then adopts either a recursive tree scan or the recent link heartbeats
 * as stock, whichever reports more items. Checkout checks a cart against that cached stock and the
 * player's balance, then debits, dispatches through Create logistics and issues a ticket,
 * refunding when a later step fails. Each change bumps a revision counter and notifies the
 * controller, and save/load write the same state to NBT, with stock and tree only when
 * includeStock is set.
 */
package com.jalbevex.createnetworking.content.economics.market;

import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.content.economics.item.OrderTicketItem;
import com.jalbevex.createnetworking.content.economics.link.EconomicLinkBlockEntity;
import com.jalbevex.createnetworking.content.economics.logistics.CreateLogisticsAdapter;
import com.jalbevex.createnetworking.content.economics.order.PickupStationBinding;
import com.jalbevex.createnetworking.content.economics.order.TradeOrderRecord;
import com.jalbevex.createnetworking.content.economics.packagehatch.PackageHatchBlockEntity;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.content.logistics.box.PackageItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Belongs to exactly one controller. The list getters hand out copies, but getCategory and
 * getProduct return the live elements, so calling setters on those changes market state without
 * going through changed().
 */
public final class EconomicMarketData {
    /**
     * Upper bound enforced by addCategory and by load, which stops reading saved categories once
     * twelve are present.
     */
    public static final int MAX_CATEGORIES = 12;
    /**
     * Upper bound enforced by addProduct and by load. addProduct checks it before looking for an
     * existing product, so at the cap even re-enabling a listed product is refused.
     */
    public static final int MAX_PRODUCTS = 128;
    /**
     * Upper bound enforced by linkStorage, recoverLoadedRoots and load when adding root positions.
     */
    public static final int MAX_STORAGE_LINKS = 128;
    /**
     * Stacks per package in createPackages and checkoutDirect; for example, 20 stacks make three
     * packages holding 9, 9 and 2.
     */
    public static final int PACKAGE_STACKS = 9;

    private static final String BANK_NAME_TAG = "BankName";
    private static final String BRANDING_TAG = "Branding";
    private static final String CATEGORIES_TAG = "Categories";
    private static final String PRODUCTS_TAG = "Products";
    private static final String STORAGE_LINKS_TAG = "StorageLinks";
    private static final String STOCK_TAG = "Stock";
    /**
     * Client stock entries hold a count-1 stack plus a separate long count, so totals above a
     * stack's int limit survive; load prefers this list over STOCK_TAG whenever it is non-empty.
     */
    private static final String CLIENT_STOCK_V2_TAG = "ClientStockV2";
    private static final String CLIENT_STOCK_STACK_TAG = "Stack";
    private static final String CLIENT_STOCK_COUNT_TAG = "Count";
    private static final String STORAGE_TREE_TAG = "StorageTree";
    private static final String LOGISTICS_STATUS_TAG = "LogisticsStatus";
    private static final String LOGISTICS_FREQUENCY_TAG = "LogisticsFrequency";
    private static final String LOGISTICS_LINK_COUNT_TAG = "LogisticsLinkCount";
    private static final String REVISION_TAG = "Revision";
    private static final String MARKET_PRICE_SCALE_TAG = "MarketPriceScale";
    /**
     * Written into every save; load treats a missing marker as 1 and rescales product prices when
     * the stored marker is below this value.
     */
    private static final int MARKET_PRICE_SCALE_VERSION = 2;

    private final EconomicControllerBlockEntity controller;
    private String bankName = "";
    /**
     * Default preset; setBrandingPreset also maps null to it.
     */
    private BankBrandingPreset brandingPreset = BankBrandingPreset.CN_BLUE;
    private final List<MarketCategory> categories = new ArrayList<>();
    private final List<MarketProduct> products = new ArrayList<>();
    /**
     * Packed BlockPos longs of root links only. Insertion order fixes the order in which trees are
     * walked and saved, and because duplicates are impossible, the boolean from add or remove
     * doubles as change detection.
     */
    private final LinkedHashSet<Long> storageLinks = new LinkedHashSet<>();
    /**
     * Holds at most one entry per item and component combination, each with a count-1
     * representative stack and a long total, sorted by item registry key; refreshStock replaces it
     * wholesale only when sameStock reports a difference.
     */
    private final List<MarketStockEntry> stock = new ArrayList<>();
    /**
     * Storage heartbeats older than this many ticks are discarded.
     */
    private static final long STORAGE_HEARTBEAT_TIMEOUT_TICKS = 60L;

    /**
     * Latest heartbeat per packed link position. pruneStorageHeartbeats drops entries that have
     * timed out or whose loaded block is no longer a storage link bound here.
     */
    private final LinkedHashMap<Long, StorageHeartbeat> liveStorageHeartbeats = new LinkedHashMap<>();
    /**
     * Filled only by load with includeStock, from the server's saved tree; getStorageTree returns
     * it when there is no level or the level is client-side.
     */
    private final List<StorageLinkTreeEntry> clientStorageTree = new ArrayList<>();
    /**
     * hasCreateLogisticsNetwork tests this text for a fixed prefix, so the status message also
     * acts as a readiness flag.
     */
    private String logisticsStatus = "No nearby Create Stock Link network";
    private String logisticsFrequency = "";
    private int logisticsLinkCount;
    /**
     * Starts at 1, and load clamps saved values to at least 1, so 0 never appears as a revision.
     */
    private long revision = 1L;

    public EconomicMarketData(EconomicControllerBlockEntity controller) {
        this.controller = controller;
        // Seeds the seven default categories, so removeCategory and addProduct can rely on
        // categories.get(0) existing.
        ensureDefaults();
    }

    /**
     * Sanitizes the stored name again before using it, and falls back to the controller owner's
     * name when nothing printable remains.
     */
    public String getBankName() {
        String cleaned = sanitizeBankName(bankName);
        return cleaned.isBlank() ? controller.getOwnerName() : cleaned;
    }

    public String getConfiguredBankName() {
        return bankName;
    }

    public BankBrandingPreset getBrandingPreset() {
        return brandingPreset;
    }

    public long getRevision() {
        return revision;
    }

    public List<MarketCategory> getCategories() {
        return categories.stream().map(MarketCategory::copy).toList();
    }

    public List<MarketProduct> getProducts() {
        return products.stream().map(MarketProduct::copy).toList();
    }

    public List<MarketStockEntry> getStock() {
        return stock.stream()
                .map(entry -> new MarketStockEntry(entry.stack(), entry.count()))
                .toList();
    }

    /**
     * Lists every item a manager can price: all stocked items, plus each product not in stock with
     * a count of 0. For example, stock holding 40 iron ingots plus a diamond product with no stock
     * yields diamond 0 then iron 40, ordered by registry key.
     */
    public List<MarketStockEntry> getManageableItems() {
        List<MarketStockEntry> merged = new ArrayList<>();

        for (MarketStockEntry entry : stock) {
            mergeStock(merged, entry.stack(), entry.count());
        }

        for (MarketProduct product : products) {
            boolean present = false;

            for (MarketStockEntry entry : merged) {
                if (ItemStack.isSameItemSameComponents(entry.stack(), product.stack())) {
                    present = true;
                    break;
                }
            }

            if (!present) {
                merged.add(new MarketStockEntry(product.stack(), 0L));
            }
        }

        // List.sort is stable, so entries sharing an item id but differing in components keep
        // their merge order.
        merged.sort(Comparator.comparing(entry -> BuiltInRegistries.ITEM
                .getKey(entry.stack().getItem())
                .toString()));
        return List.copyOf(merged);
    }

    /**
     * Matches on item and components, returning the first product index; null, empty or unmatched
     * stacks give -1.
     */
    public int getProductIndexForStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return -1;
        }

        for (int index = 0; index < products.size(); index++) {
            if (ItemStack.isSameItemSameComponents(products.get(index).stack(), stack)) {
                return index;
            }
        }

        return -1;
    }

    public String getLogisticsStatus() {
        return logisticsStatus;
    }

    public String getLogisticsFrequency() {
        return logisticsFrequency;
    }

    public int getLogisticsLinkCount() {
        return logisticsLinkCount;
    }

    /**
     * Needs both a non-blank frequency label and a status message starting with the ready prefix
     * produced by the logistics inspection.
     */
    public boolean hasCreateLogisticsNetwork() {
        return !logisticsFrequency.isBlank()
                && logisticsStatus != null
                && logisticsStatus.startsWith("Create logistics ready");
    }

    public List<BlockPos> getStorageLinkPositions() {
        return storageLinks.stream().map(BlockPos::of).toList();
    }

    public int getRootStorageLinkCount() {
        return storageLinks.size();
    }

    /**
     * Counts every tree entry, children and offline placeholders included, whereas
     * getRootStorageLinkCount counts only stored roots.
     */
    public int getStorageLinkCount() {
        return getStorageTree().size();
    }

    /**
     * Online here means the link's chunk was loaded and its block entity answered, which is the
     * tree entry's loaded flag, not whether its inventory is attached.
     */
    public int getOnlineStorageLinkCount() {
        int count = 0;
        for (StorageLinkTreeEntry entry : getStorageTree()) {
            if (entry.loaded()) {
                count++;
            }
        }
        return count;
    }

    /**
     * On the server the tree is rebuilt from storageLinks on every call; on a client, or with no
     * level, the last loaded snapshot is returned.
     */
    public List<StorageLinkTreeEntry> getStorageTree() {
        Level level = controller.getLevel();
        if (level == null) {
            return List.copyOf(clientStorageTree);
        }
        if (level.isClientSide) {
            return List.copyOf(clientStorageTree);
        }

        // Recovering roots changes storageLinks, so even this getter bumps the revision, marks the
        // controller dirty and notifies it.
        boolean rootsRecovered = recoverLoadedRoots();
        if (rootsRecovered) {
            revision += 1L;
            controller.setChanged();
            controller.notifyMarketChanged();
        }

        List<StorageLinkTreeEntry> entries = new ArrayList<>();
        // The visited set is shared across roots, so a link reachable from two roots is listed
        // once, under whichever root comes first in storageLinks.
        Set<Long> visited = new HashSet<>();
        for (long packed : storageLinks) {
            collectTreeEntry(level, BlockPos.of(packed), null, 0, visited, entries);
        }
        return List.copyOf(entries);
    }

    public long getTotalStoredItems() {
        long total = 0L;

        for (MarketStockEntry entry : stock) {
            // safeAdd saturates at Long.MAX_VALUE instead of wrapping.
            total = safeAdd(total, entry.count());
        }

        return total;
    }

    /**
     * Returns the first matching entry; mergeStock guarantees there is at most one per item and
     * component combination. Null or empty templates give 0.
     */
    public long getStockCount(ItemStack template) {
        if (template == null || template.isEmpty()) {
            return 0L;
        }

        for (MarketStockEntry entry : stock) {
            if (ItemStack.isSameItemSameComponents(entry.stack(), template)) {
                return entry.count();
            }
        }

        return 0L;
    }

    /**
     * Stores the sanitized form, so a request that differs only in control characters or
     * surrounding spaces is a no-op; a real change also pushes branding to devices through
     * changed(true).
     */
    public void setBankName(String requestedName) {
        String cleaned = sanitizeBankName(requestedName);

        if (cleaned.equals(bankName)) {
            return;
        }

        bankName = cleaned;
        changed(true);
    }

    /**
     * Null falls back to the default preset; an unchanged preset skips the revision bump and
     * branding push.
     */
    public void setBrandingPreset(BankBrandingPreset preset) {
        BankBrandingPreset safe = preset == null
                ? BankBrandingPreset.CN_BLUE
                : preset;

        if (safe == brandingPreset) {
            return;
        }

        brandingPreset = safe;
        changed(true);
    }

    public MarketCategory getCategory(int index) {
        if (index < 0 || index >= categories.size()) {
            return null;
        }
        return categories.get(index);
    }

    public MarketProduct getProduct(int index) {
        if (index < 0 || index >= products.size()) {
            return null;
        }
        return products.get(index);
    }

    public int getCategoryIndex(String categoryId) {
        for (int index = 0; index < categories.size(); index++) {
            if (categories.get(index).id().equals(categoryId)) {
                return index;
            }
        }
        return -1;
    }

    public int getProductIndex(String productId) {
        for (int index = 0; index < products.size(); index++) {
            if (products.get(index).id().equals(productId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Names are numbered from the current size, so with seven categories the new one is Category
     * 8; after removals names can repeat.
     */
    public void addCategory(ItemStack icon) {
        if (categories.size() >= MAX_CATEGORIES) {
            return;
        }

        categories.add(MarketCategory.create("Category " + (categories.size() + 1), icon));
        changed(false);
    }

    public void renameCategory(int index, String name) {
        MarketCategory category = getCategory(index);
        if (category == null) {
            return;
        }

        category.setName(name);
        changed(false);
    }

    public void setCategoryIcon(int index, ItemStack icon) {
        MarketCategory category = getCategory(index);
        if (category == null || icon == null || icon.isEmpty()) {
            return;
        }

        category.setIcon(icon);
        changed(false);
    }

    public void toggleCategoryVisible(int index) {
        MarketCategory category = getCategory(index);
        if (category == null) {
            return;
        }

        category.setVisible(!category.visible());
        changed(false);
    }

    /**
     * Removing first and then inserting at target moves the category exactly delta places; index 2
     * with delta -1 ends at index 1. Any index or target outside the list makes it a no-op.
     */
    public void moveCategory(int index, int delta) {
        int target = index + delta;

        if (index < 0 || index >= categories.size() || target < 0 || target >= categories.size()) {
            return;
        }

        MarketCategory category = categories.remove(index);
        categories.add(target, category);
        changed(false);
    }

    /**
     * The last remaining category cannot be removed. Products from the removed category move to
     * whatever is first afterwards, so removing index 0 hands its products to the old index 1.
     */
    public void removeCategory(int index) {
        if (categories.size() <= 1 || index < 0 || index >= categories.size()) {
            return;
        }

        MarketCategory removed = categories.remove(index);
        String fallback = categories.get(0).id();

        for (MarketProduct product : products) {
            if (removed.id().equals(product.categoryId())) {
                product.setCategoryId(fallback);
            }
        }

        changed(false);
    }

    /**
     * An already listed stack is re-enabled and moved to the chosen category if that index is
     * valid, keeping its price; a new stack goes to the chosen category or, for an invalid index,
     * the first one.
     */
    public void addProduct(int categoryIndex, ItemStack heldStack) {
        if (products.size() >= MAX_PRODUCTS || heldStack == null || heldStack.isEmpty()) {
            return;
        }

        int existing = getProductIndexForStack(heldStack);
        if (existing >= 0) {
            MarketProduct product = products.get(existing);
            product.setEnabled(true);

            MarketCategory category = getCategory(categoryIndex);
            if (category != null) {
                product.setCategoryId(category.id());
            }

            changed(false);
            return;
        }

        MarketCategory category = getCategory(categoryIndex);
        if (category == null) {
            category = categories.get(0);
        }

        products.add(MarketProduct.create(category.id(), heldStack));
        changed(false);
    }

    public void removeProduct(int index) {
        if (index < 0 || index >= products.size()) {
            return;
        }

        products.remove(index);
        changed(false);
    }

    public void adjustProductPrice(int index, long deltaCentums) {
        MarketProduct product = getProduct(index);
        if (product == null) {
            return;
        }

        product.adjustBuyPrice(deltaCentums);
        changed(false);
    }

    public void toggleProductEnabled(int index) {
        MarketProduct product = getProduct(index);
        if (product == null) {
            return;
        }

        product.setEnabled(!product.enabled());
        changed(false);
    }

    /**
     * A product whose category id is unknown is treated as being at index 0. floorMod wraps both
     * ways, so with seven categories, index 0 and delta -1 lands on 6.
     */
    public void cycleProductCategory(int index, int delta) {
        MarketProduct product = getProduct(index);
        if (product == null || categories.isEmpty()) {
            return;
        }

        int current = Math.max(0, getCategoryIndex(product.categoryId()));
        int next = Math.floorMod(current + delta, categories.size());
        product.setCategoryId(categories.get(next).id());
        changed(false);
    }

    /**
     * Ensures that a storage link bound to this controller and without a parent is listed as a
     * root, and that any other storage link is not. Returns true and bumps the revision only when
     * the set actually changed.
     */
    public boolean reconcileStorageLink(EconomicLinkBlockEntity link) {
        if (link == null || !link.isStorageNode()) {
            return false;
        }

        boolean belongsHere = link.isStorageLinkTo(controller.getBlockPos());
        boolean shouldBeRoot = belongsHere && !link.hasParentLink();
        long packed = link.getBlockPos().asLong();
        boolean changed = shouldBeRoot
                ? storageLinks.add(packed)
                : storageLinks.remove(packed);
        if (changed) {
            revision += 1L;
            controller.setChanged();
            controller.notifyMarketChanged();
        }
        return changed;
    }

    /**
     * Returns false only for null or when the root cap is reached. An already listed link is still
     * reconfigured and its subtree repropagated, but then only stock is refreshed, with no
     * separate revision bump.
     */
    public boolean linkStorage(EconomicLinkBlockEntity link) {
        if (link == null || storageLinks.size() >= MAX_STORAGE_LINKS) {
            return false;
        }

        boolean added = storageLinks.add(link.getBlockPos().asLong());
        link.configureStorageRoot(controller.getBlockPos());
        if (controller.getLevel() instanceof ServerLevel serverLevel) {
            link.propagateControllerToSubtree(serverLevel, controller.getBlockPos());
        }
        if (added) {
            changed(false);
        } else {
            refreshStock();
        }
        return true;
    }

    /**
     * With clearLink, the controller binding is cleared through the subtree only when the link's
     * chunk is loaded; otherwise only the stored root entry is removed.
     */
    public void unlinkStorage(BlockPos linkPos, boolean clearLink) {
        if (linkPos == null) {
            return;
        }

        boolean removed = storageLinks.remove(linkPos.asLong());
        Level level = controller.getLevel();
        if (clearLink
                && level instanceof ServerLevel serverLevel
                && level.hasChunkAt(linkPos)
                && level.getBlockEntity(linkPos) instanceof EconomicLinkBlockEntity link) {
            link.propagateControllerToSubtree(serverLevel, null);
        }
        if (removed) {
            changed(false);
        }
    }

    /**
     * Detaches one storage node from the network, or drops its root entry
     * when the link is not loaded.
     */
    public void disconnectStorageNode(BlockPos linkPos) {
        if (linkPos == null) return;

        Level level = controller.getLevel();
        // A loaded link detaches itself; for an unloaded one only its root entry can be dropped.
        // Either way refreshStock then re-prunes and rescans.
        if (level instanceof ServerLevel serverLevel
                && level.hasChunkAt(linkPos)
                && level.getBlockEntity(linkPos) instanceof EconomicLinkBlockEntity link) {
            link.detachFromNetwork(serverLevel);
        } else if (storageLinks.remove(linkPos.asLong())) {
            changed(false);
        }

        refreshStock();
    }

    /**
     * Bindings are cleared only on loaded root subtrees; links in unloaded chunks are not touched.
     * The cached stock is emptied along with the roots.
     */
    public void clearStorageLinks() {
        Level level = controller.getLevel();
        if (level instanceof ServerLevel serverLevel) {
            for (long packed : storageLinks) {
                BlockPos pos = BlockPos.of(packed);
                if (level.hasChunkAt(pos)
                        && level.getBlockEntity(pos) instanceof EconomicLinkBlockEntity link) {
                    link.propagateControllerToSubtree(serverLevel, null);
                }
            }
        }
        storageLinks.clear();
        stock.clear();
        changed(false);
    }

    public boolean isStorageLink(BlockPos pos) {
        return pos != null && storageLinks.contains(pos.asLong());
    }

    /**
     * Stock refreshes every 10 ticks and logistics status every 40; on ticks divisible by 40 both
     * run, stock first.
     */
    public void serverTick(long gameTime) {
        if (gameTime % 10L == 0L) {
            refreshStock();
        }
        if (gameTime % 40L == 0L) {
            refreshLogisticsStatus();
        }
    }

    /**
     * Compares message, frequency label and link count; only a difference stores them, bumps the
     * revision and notifies. A negative link count is stored as 0.
     */
    public boolean refreshLogisticsStatus() {
        if (controller.getLevel() == null || controller.getLevel().isClientSide) {
            return false;
        }

        CreateLogisticsAdapter.Inspection inspection = CreateLogisticsAdapter.inspect(controller);
        String nextStatus = inspection.message();
        String nextFrequency = inspection.frequencyLabel();
        int nextLinks = Math.max(0, inspection.stockLinkCount());

        if (nextStatus.equals(logisticsStatus)
                && nextFrequency.equals(logisticsFrequency)
                && nextLinks == logisticsLinkCount) {
            return false;
        }

        logisticsStatus = nextStatus;
        logisticsFrequency = nextFrequency;
        logisticsLinkCount = nextLinks;
        revision += 1L;
        controller.notifyMarketChanged();
        return true;
    }

    /**
     * Topology is cleaned before scanning: stale roots and children are pruned, unlisted loaded
     * roots are recovered, subtrees are repaired and rebound, and known roots are reconciled, so
     * both scans see the corrected tree.
     */
    public boolean refreshStock() {
        boolean stalePruned = pruneStaleTopology();
        boolean rootsRecovered = recoverLoadedRoots();
        boolean topologyChanged = repairStorageTopology();
        reconcileKnownRoots();

        // With no level, gameTime is 0 and heartbeat pruning is skipped inside
        // pruneStorageHeartbeats anyway.
        long gameTime = controller.getLevel() == null ? 0L : controller.getLevel().getGameTime();
        List<MarketStockEntry> recursiveSnapshot = scanStock();
        List<MarketStockEntry> heartbeatSnapshot = scanHeartbeatStock(gameTime);
        // For example, a tree scan totalling 100 items and heartbeats totalling 120 items make the
        // heartbeat list the new stock.
        List<MarketStockEntry> next = chooseMoreCompleteStock(recursiveSnapshot, heartbeatSnapshot);
        boolean stockChanged = !sameStock(stock, next);

        // Any topology change still bumps the revision even if the stock is identical.
        if (!stockChanged && !rootsRecovered && !topologyChanged && !stalePruned) {
            return false;
        }

        if (stockChanged) {
            stock.clear();
            stock.addAll(next);
        }

        revision += 1L;
        controller.setChanged();
        controller.notifyMarketChanged();
        return true;
    }

    /**
     * Records the inventory snapshot reported by one loaded Economic Link,
     * independent of the storage tree traversal.
     */
    public boolean acceptStorageHeartbeat(EconomicLinkBlockEntity link, long gameTime) {
        Level level = controller.getLevel();
        if (level == null
                || level.isClientSide
                || link == null
                || !link.isStorageNode()
                || !link.isStorageLinkTo(controller.getBlockPos())) {
            return false;
        }

        // A link without a storage identity still records a heartbeat, with empty stock and an
        // empty identity, which scanHeartbeatStock then skips.
        List<MarketStockEntry> localStock = new ArrayList<>();
        String identity = link.getStorageIdentityKey();
        if (identity != null && !identity.isBlank()) {
            for (ItemStack stack : link.getStorageSnapshotStacks()) {
                if (stack == null || stack.isEmpty()) continue;
                mergeStock(localStock, stack, stack.getCount());
            }
            localStock.sort(Comparator.comparing(entry -> BuiltInRegistries.ITEM
                    .getKey(entry.stack().getItem())
                    .toString()));
        }

        long packed = link.getBlockPos().asLong();
        StorageHeartbeat previous = liveStorageHeartbeats.get(packed);
        // Negative game times are clamped to 0 so the timeout arithmetic in pruneStorageHeartbeats
        // stays meaningful.
        StorageHeartbeat next = new StorageHeartbeat(
                identity == null ? "" : identity,
                List.copyOf(localStock),
                Math.max(0L, gameTime)
        );
        liveStorageHeartbeats.put(packed, next);

        // The timestamp is left out of this comparison, so repeated identical reports only renew
        // the heartbeat without rescanning.
        boolean payloadChanged = previous == null
                || !previous.identity().equals(next.identity())
                || !sameStock(previous.stock(), next.stock());
        if (payloadChanged) {
            // Only a changed payload triggers a stock refresh.
            refreshStock();
        }
        return payloadChanged;
    }

    /**
     * Prunes before listing, so the positions returned all have a heartbeat no more than the
     * timeout old as of gameTime.
     */
    public List<BlockPos> getLiveStorageLinkPositions(long gameTime) {
        pruneStorageHeartbeats(gameTime);
        return liveStorageHeartbeats.keySet().stream()
                .map(BlockPos::of)
                .toList();
    }

    /**
     * Runs its checks in order: non-empty cart, online pickup station, loaded Package Hatch,
     * per-line stock, then total balance. Only after all pass does it inspect logistics and hand
     * off to checkoutThroughCreate.
     */
    public MarketCheckoutResult checkout(ServerPlayer player, Map<String, Integer> cart, String stationId) {
        if (player == null || cart == null || cart.isEmpty()) {
            return MarketCheckoutResult.failure("Your cart is empty.");
        }

        PickupStationBinding station = controller.getPickupStation(stationId);
        if (station == null || !station.online()) {
            return MarketCheckoutResult.failure("The selected Pickup Station is offline.");
        }

        Level level = controller.getLevel();
        if (level == null || !level.hasChunkAt(station.hatchPos())
                || !(level.getBlockEntity(station.hatchPos()) instanceof PackageHatchBlockEntity hatch)) {
            return MarketCheckoutResult.failure("The selected Package Hatch is unavailable.");
        }

        // Orders are dispatched only through Create logistics; storage
        // inventories are not touched directly here.
        List<ItemStack> requestedStacks = new ArrayList<>();
        long totalCentums = 0L;
        // Unknown or disabled product ids and non-positive amounts are skipped silently; the cart
        // fails only if nothing valid remains.
        for (Map.Entry<String, Integer> entry : cart.entrySet()) {
            MarketProduct product = findProduct(entry.getKey());
            if (product == null || !product.enabled()) {
                continue;
            }

            // Clamps the requested amount to between 0 and maxPerOrder; with maxPerOrder 64, a
            // request for 100 becomes 64 and a negative request is skipped.
            int amount = Math.max(0, Math.min(product.maxPerOrder(), entry.getValue()));
            if (amount <= 0) {
                continue;
            }

            // Checked against the cached stock from the last refresh, not the live inventories;
            // Create's own canFulfill check later guards the real dispatch.
            long available = getStockCount(product.stack());
            if (available < amount) {
                return MarketCheckoutResult.failure(product.stack().getHoverName().getString()
                        + " is out of stock. Available: " + available);
            }

            // Prices saturate instead of overflowing, so an absurd total simply fails the balance
            // check.
            long linePrice = safeMultiply(product.buyPriceCentums(), amount);
            totalCentums = safeAdd(totalCentums, linePrice);
            appendSplitStacks(requestedStacks, product.stack(), amount);
        }

        if (requestedStacks.isEmpty()) {
            return MarketCheckoutResult.failure("No valid products are in the cart.");
        }

        if (controller.getBalance(player) < totalCentums) {
            return MarketCheckoutResult.failure("Insufficient account balance. Total: "
                    + formatCentums(totalCentums) + " NC");
        }

        // A fresh inspection updates the cached status fields directly, without a revision bump or
        // notification.
        CreateLogisticsAdapter.Inspection logistics = CreateLogisticsAdapter.inspect(controller);
        updateLogisticsSnapshot(logistics);
        if (logistics.ready() && !logistics.frequencies().isEmpty()) {
            return checkoutThroughCreate(player, station, hatch, requestedStacks,
                    totalCentums, logistics.frequencies());
        }

        return MarketCheckoutResult.failure(
                "No ready Create logistics network. Bind a native Create Stock Link + Packager"
                        + " to the warehouse Economic Link with the Network Connector."
        );
    }

    /**
     * The order record exists before the debit so a failed payment can discard it, and the debit
     * happens before dispatch so any dispatch failure is undone by crediting back and discarding
     * the order. Stock is refreshed on both the failure and success paths.
     */
    private MarketCheckoutResult checkoutThroughCreate(ServerPlayer player, PickupStationBinding station,
                                                       PackageHatchBlockEntity hatch, List<ItemStack> requestedStacks,
                                                       long totalCentums, List<UUID> frequencies) {
        if (!CreateLogisticsAdapter.canFulfill(frequencies, requestedStacks)) {
            return MarketCheckoutResult.failure("The connected Create Stock Link networks cannot currently fulfil the complete order.");
        }

        // Room for a single package is required here, however many stacks the order has.
        if (!hatch.canAcceptPackageCount(1)) {
            return MarketCheckoutResult.failure("The selected Package Hatch is full.");
        }

        TradeOrderRecord order = controller.createTradeOrder(player, station.id());
        if (order == null) {
            return MarketCheckoutResult.failure("The order could not be created.");
        }

        order.setManifest(requestedStacks, totalCentums);
        if (!controller.debit(player, totalCentums)) {
            controller.discardTradeOrder(order.id());
            return MarketCheckoutResult.failure("The payment could not be completed.");
        }

        boolean dispatched = CreateLogisticsAdapter.dispatch(
                frequencies,
                requestedStacks,
                controller.getOrderAddress(order.id())
        );

        if (!dispatched) {
            controller.credit(player, totalCentums);
            controller.discardTradeOrder(order.id());
            refreshStock();
            return MarketCheckoutResult.failure(
                    "Create could not dispatch the package request. Check Packagers, Stock Links and redstone state."
            );
        }

        // Runs only after a successful dispatch: the order is marked dispatched, the storage links
        // are pulsed, and the ticket is issued before stock refresh and network notification.
        controller.markTradeOrderDispatched(order.id());
        pulseStorageActivity();
        issueTicket(player, station, order);
        refreshStock();
        controller.notifyOrderNetworkChanged();

        return MarketCheckoutResult.success("Order placed for "
                + formatCentums(totalCentums)
                + " NC. Create logistics is dispatching it to Station "
                + String.format("%02d", station.number()) + ".");
    }

    /**
     * Pulses every loaded link in the controller's storage tree.
     */
    private void pulseStorageActivity() {
        Level level = controller.getLevel();
        if (level == null || level.isClientSide) return;

        // Walks the controller's own tree listing and skips unloaded chunks and positions that no
        // longer hold a link.
        for (StorageLinkTreeEntry entry : controller.getStorageLinkTree()) {
            BlockPos pos = entry.position();
            if (level.hasChunkAt(pos)
                    && level.getBlockEntity(pos) instanceof EconomicLinkBlockEntity link) {
                link.pulseActivity();
            }
        }
    }

    /**
     * Draws the order from item handlers directly. It debits only after every stack is confirmed
     * extractable and the hatch has room, then undoes the extraction and refunds at whichever
     * later step fails.
     */
    private MarketCheckoutResult checkoutDirect(ServerPlayer player, PickupStationBinding station,
                                                PackageHatchBlockEntity hatch, List<ItemStack> requestedStacks,
                                                long totalCentums) {
        List<StorageAccess> accesses = collectStorageAccesses();

        if (accesses.isEmpty()) {
            return MarketCheckoutResult.failure("No online storage links are available.");
        }

        for (ItemStack requested : requestedStacks) {
            if (countExtractable(accesses, requested) < requested.getCount()) {
                return MarketCheckoutResult.failure(requested.getHoverName().getString()
                        + " changed while checking out. Refresh and try again.");
            }
        }

        // Ceiling division with a floor of one: 10 stacks give (10 + 8) / 9 = 2 packages.
        int packageCount = Math.max(1, (requestedStacks.size() + PACKAGE_STACKS - 1) / PACKAGE_STACKS);
        if (!hatch.canAcceptPackageCount(packageCount)) {
            return MarketCheckoutResult.failure("The selected Package Hatch is full.");
        }

        if (!controller.debit(player, totalCentums)) {
            return MarketCheckoutResult.failure("The payment could not be completed.");
        }

        List<ItemStack> extracted = new ArrayList<>();
        for (ItemStack requested : requestedStacks) {
            // A short extraction puts back everything taken so far, including the partial stack,
            // and credits the payment back.
            ItemStack actual = extract(accesses, requested, requested.getCount(), false);
            if (actual.getCount() != requested.getCount()) {
                restore(accesses, extracted);
                if (!actual.isEmpty()) {
                    restore(accesses, List.of(actual));
                }
                controller.credit(player, totalCentums);
                refreshStock();
                return MarketCheckoutResult.failure("Storage changed during checkout. No money was charged.");
            }
            extracted.add(actual);
        }

        TradeOrderRecord order = controller.createTradeOrder(player, station.id());
        if (order == null) {
            restore(accesses, extracted);
            controller.credit(player, totalCentums);
            refreshStock();
            return MarketCheckoutResult.failure("The order could not be created.");
        }

        // The manifest records what was actually extracted, which may differ in components copied
        // from storage rather than from the product template.
        order.setManifest(extracted, totalCentums);
        controller.markTradeOrderDispatched(order.id());

        List<ItemStack> packages = createPackages(order, extracted);
        for (ItemStack packageStack : packages) {
            ItemStack remainder = hatch.insertPackage(packageStack);

            // Any remainder means the hatch filled mid-delivery, so the order is marked failed,
            // refunded and its contents returned to storage.
            if (!remainder.isEmpty()) {
                controller.markTradeOrderFailed(order.id(), "Package Hatch became full");
                controller.credit(player, totalCentums);
                restore(accesses, extracted);
                refreshStock();
                return MarketCheckoutResult.failure("Delivery failed. The payment was refunded.");
            }
        }

        issueTicket(player, station, order);
        refreshStock();
        controller.notifyOrderNetworkChanged();

        return MarketCheckoutResult.success("Order placed for "
                + formatCentums(totalCentums) + " NC. Pickup: Station "
                + String.format("%02d", station.number()) + ".");
    }

    /**
     * Falls back to dropping the ticket at the player when the inventory has no room.
     */
    private void issueTicket(ServerPlayer player, PickupStationBinding station, TradeOrderRecord order) {
        ItemStack ticket = OrderTicketItem.issue(
                ModItems.ORDER_TICKET.get(),
                order,
                station,
                controller.getNetworkId()
        );

        if (!player.getInventory().add(ticket)) {
            player.drop(ticket, false);
        }
    }

    private void updateLogisticsSnapshot(CreateLogisticsAdapter.Inspection inspection) {
        if (inspection == null) {
            return;
        }

        logisticsStatus = inspection.message();
        logisticsFrequency = inspection.frequencyLabel();
        logisticsLinkCount = Math.max(0, inspection.stockLinkCount());
    }

    /**
     * Market configuration is always written; logistics status, stock and the storage tree only
     * when includeStock is set.
     */
    public CompoundTag save(HolderLookup.Provider registries, boolean includeStock) {
        CompoundTag tag = new CompoundTag();
        tag.putString(BANK_NAME_TAG, bankName);
        tag.putString(BRANDING_TAG, brandingPreset.serializedName());
        tag.putLong(REVISION_TAG, revision);
        tag.putInt(MARKET_PRICE_SCALE_TAG, MARKET_PRICE_SCALE_VERSION);

        ListTag categoryList = new ListTag();
        for (MarketCategory category : categories) {
            categoryList.add(category.save(registries));
        }
        tag.put(CATEGORIES_TAG, categoryList);

        ListTag productList = new ListTag();
        for (MarketProduct product : products) {
            productList.add(product.save(registries));
        }
        tag.put(PRODUCTS_TAG, productList);

        // Written in set order so load rebuilds roots in the same order.
        long[] links = new long[storageLinks.size()];
        int linkIndex = 0;
        for (long packed : storageLinks) {
            links[linkIndex++] = packed;
        }
        tag.putLongArray(STORAGE_LINKS_TAG, links);

        if (includeStock) {
            tag.putString(LOGISTICS_STATUS_TAG, logisticsStatus == null ? "" : logisticsStatus);
            tag.putString(LOGISTICS_FREQUENCY_TAG, logisticsFrequency == null ? "" : logisticsFrequency);
            tag.putInt(LOGISTICS_LINK_COUNT_TAG, Math.max(0, logisticsLinkCount));

            ListTag stockList = new ListTag();
            for (MarketStockEntry entry : stock) {
                stockList.add(entry.save(registries));
            }
            tag.put(STOCK_TAG, stockList);

            /*
             * Each client stock entry stores one single-count stack together
             * with its long total count.
             */
            ListTag clientStockList = new ListTag();
            for (MarketStockEntry entry : stock) {
                // Entries with empty stacks or non-positive counts are skipped, so the client list
                // contains only positive stock.
                if (entry == null || entry.stack() == null || entry.stack().isEmpty() || entry.count() <= 0L) continue;

                CompoundTag clientEntry = new CompoundTag();
                // Stack counts are ints, so the stack is saved at count 1 and the real long total
                // sits beside it.
                clientEntry.put(CLIENT_STOCK_STACK_TAG, entry.stack().copyWithCount(1).save(registries));
                clientEntry.putLong(CLIENT_STOCK_COUNT_TAG, Math.max(0L, entry.count()));
                clientStockList.add(clientEntry);
            }
            tag.put(CLIENT_STOCK_V2_TAG, clientStockList);

            ListTag treeList = new ListTag();
            // The tree is rebuilt on the server at save time, so clients get current aggregates
            // and loaded flags.
            for (StorageLinkTreeEntry entry : buildServerStorageTree()) {
                treeList.add(saveTreeEntry(entry));
            }
            tag.put(STORAGE_TREE_TAG, treeList);
        }

        return tag;
    }

    /**
     * Replaces the configuration wholesale; stock, logistics and tree fields are replaced only
     * when includeStock is set, and otherwise keep their current values.
     */
    public void load(CompoundTag tag, HolderLookup.Provider registries, boolean includeStock) {
        bankName = sanitizeBankName(tag.getString(BANK_NAME_TAG));
        brandingPreset = BankBrandingPreset.byName(tag.getString(BRANDING_TAG));
        revision = Math.max(1L, tag.getLong(REVISION_TAG));

        categories.clear();
        products.clear();
        storageLinks.clear();

        ListTag categoryList = tag.getList(CATEGORIES_TAG, Tag.TAG_COMPOUND);
        // Entries that fail to load are skipped without counting toward the cap.
        for (int index = 0; index < categoryList.size() && categories.size() < MAX_CATEGORIES; index++) {
            MarketCategory category = MarketCategory.load(categoryList.getCompound(index), registries);
            if (category != null) {
                categories.add(category);
            }
        }

        ListTag productList = tag.getList(PRODUCTS_TAG, Tag.TAG_COMPOUND);
        for (int index = 0; index < productList.size() && products.size() < MAX_PRODUCTS; index++) {
            MarketProduct product = MarketProduct.load(productList.getCompound(index), registries);
            if (product != null) {
                products.add(product);
            }
        }

        // A save without the marker is treated as scale 1.
        int priceScaleVersion = tag.contains(MARKET_PRICE_SCALE_TAG)
                ? tag.getInt(MARKET_PRICE_SCALE_TAG)
                : 1;

        // Older saves stored prices at ten times the current scale; convert
        // them, rounding to the nearest unit.
        if (priceScaleVersion < MARKET_PRICE_SCALE_VERSION) {
            for (MarketProduct product : products) {
                long legacy = product.buyPriceCentums();
                // Integer division after adding 5 rounds half up: 125 becomes 13 and 124 becomes
                // 12.
                product.setBuyPriceCentums((legacy + 5L) / 10L);
            }
        }

        for (long packed : tag.getLongArray(STORAGE_LINKS_TAG)) {
            if (storageLinks.size() >= MAX_STORAGE_LINKS) {
                break;
            }
            storageLinks.add(packed);
        }

        if (includeStock) {
            // Saves without a logistics status fall back to the default label.
            logisticsStatus = tag.contains(LOGISTICS_STATUS_TAG)
                    ? tag.getString(LOGISTICS_STATUS_TAG)
                    : "No nearby Create Stock Link network";
            logisticsFrequency = tag.getString(LOGISTICS_FREQUENCY_TAG);
            logisticsLinkCount = Math.max(0, tag.getInt(LOGISTICS_LINK_COUNT_TAG));

            stock.clear();
            ListTag clientStockList = tag.getList(CLIENT_STOCK_V2_TAG, Tag.TAG_COMPOUND);
            // The client list wins whenever it has entries; an empty list falls back to the plain
            // stock list.
            if (!clientStockList.isEmpty()) {
                for (int index = 0; index < clientStockList.size(); index++) {
                    CompoundTag clientEntry = clientStockList.getCompound(index);
                    ItemStack stack = ItemStack.parseOptional(
                            registries,
                            clientEntry.getCompound(CLIENT_STOCK_STACK_TAG)
                    );
                    long count = Math.max(0L, clientEntry.getLong(CLIENT_STOCK_COUNT_TAG));
                    if (!stack.isEmpty() && count > 0L) {
                        // Forcing count 1 keeps stacks as representatives, matching what
                        // mergeStock stores.
                        stack.setCount(1);
                        stock.add(new MarketStockEntry(stack, count));
                    }
                }
            } else {
                // Without client stock entries, fall back to the plain stock list.
                ListTag stockList = tag.getList(STOCK_TAG, Tag.TAG_COMPOUND);
                for (int index = 0; index < stockList.size(); index++) {
                    MarketStockEntry entry = MarketStockEntry.load(stockList.getCompound(index), registries);
                    if (entry != null) {
                        stock.add(entry);
                    }
                }
            }

            clientStorageTree.clear();
            ListTag treeList = tag.getList(STORAGE_TREE_TAG, Tag.TAG_COMPOUND);
            for (int index = 0; index < treeList.size(); index++) {
                StorageLinkTreeEntry entry = loadTreeEntry(treeList.getCompound(index));
                if (entry != null) {
                    clientStorageTree.add(entry);
                }
            }
        }

        // Defaults apply only when no category loaded; normalizeProducts then drops products with
        // empty stacks and moves products whose category is missing into the first category.
        ensureDefaults();
        normalizeProducts();
    }

    /**
     * Every configuration change goes through here: bump the revision, mark the block entity
     * dirty, optionally push branding to devices, then notify.
     */
    private void changed(boolean applyBranding) {
        revision += 1L;
        controller.setChanged();
        if (applyBranding) {
            controller.applyNetworkBrandingToDevices(false);
        }
        controller.notifyMarketChanged();
    }

    /**
     * Does nothing if any category exists, so defaults are never mixed into a configured list.
     */
    private void ensureDefaults() {
        if (!categories.isEmpty()) {
            return;
        }

        categories.add(MarketCategory.create("Building", new ItemStack(Items.BRICKS)));
        categories.add(MarketCategory.create("Metals", new ItemStack(Items.IRON_INGOT)));
        categories.add(MarketCategory.create("Ores", new ItemStack(Items.DIAMOND_ORE)));
        categories.add(MarketCategory.create("Tools", new ItemStack(Items.IRON_PICKAXE)));
        categories.add(MarketCategory.create("Wood", new ItemStack(Items.OAK_LOG)));
        categories.add(MarketCategory.create("Redstone", new ItemStack(Items.REDSTONE)));
        categories.add(MarketCategory.create("Other", new ItemStack(Items.CHEST)));
    }

    private void normalizeProducts() {
        if (categories.isEmpty()) {
            ensureDefaults();
        }

        Set<String> categoryIds = new HashSet<>();
        for (MarketCategory category : categories) {
            categoryIds.add(category.id());
        }

        String fallback = categories.get(0).id();
        // Empty-stack products are removed before reassignment, so the category loop only sees
        // valid products.
        products.removeIf(product -> product.stack().isEmpty());

        for (MarketProduct product : products) {
            if (!categoryIds.contains(product.categoryId())) {
                product.setCategoryId(fallback);
            }
        }
    }

    /**
     * Null or blank ids return null without scanning.
     */
    private MarketProduct findProduct(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }

        for (MarketProduct product : products) {
            if (id.equals(product.id())) {
                return product;
            }
        }

        return null;
    }

    /**
     * Same walk as getStorageTree but without recoverLoadedRoots, so it neither adds roots nor
     * bumps the revision, although collectTreeEntry can still rebind same-owner links.
     */
    private List<StorageLinkTreeEntry> buildServerStorageTree() {
        Level level = controller.getLevel();
        if (level == null || level.isClientSide) {
            return List.copyOf(clientStorageTree);
        }

        List<StorageLinkTreeEntry> entries = new ArrayList<>();
        Set<Long> visited = new HashSet<>();
        for (long packed : storageLinks) {
            collectTreeEntry(level, BlockPos.of(packed), null, 0, visited, entries);
        }
        return List.copyOf(entries);
    }

    /**
     * Negative numeric fields are clamped to 0, and a null parent is written by omitting the
     * Parent key.
     */
    private static CompoundTag saveTreeEntry(StorageLinkTreeEntry entry) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Position", entry.position().asLong());
        if (entry.parentPosition() != null) {
            tag.putLong("Parent", entry.parentPosition().asLong());
        }
        tag.putInt("Depth", Math.max(0, entry.depth()));
        tag.putString("Name", entry.name() == null ? "" : entry.name());
        tag.putBoolean("Loaded", entry.loaded());
        tag.putBoolean("InventoryOnline", entry.attachedInventoryOnline());
        tag.putInt("OwnSlots", Math.max(0, entry.ownSlots()));
        tag.putLong("OwnItems", Math.max(0L, entry.ownItems()));
        tag.putLong("AggregateItems", Math.max(0L, entry.aggregateItems()));
        tag.putInt("ChildCount", Math.max(0, entry.childCount()));

        long[] children = new long[entry.childPositions().size()];
        for (int index = 0; index < entry.childPositions().size(); index++) {
            children[index] = entry.childPositions().get(index).asLong();
        }
        tag.putLongArray("Children", children);
        return tag;
    }

    /**
     * Entries without Position are rejected; a missing Parent reads back as null, marking a root.
     */
    private static StorageLinkTreeEntry loadTreeEntry(CompoundTag tag) {
        if (!tag.contains("Position")) {
            return null;
        }

        List<BlockPos> children = new ArrayList<>();
        for (long packed : tag.getLongArray("Children")) {
            children.add(BlockPos.of(packed));
        }

        return new StorageLinkTreeEntry(
                BlockPos.of(tag.getLong("Position")),
                tag.contains("Parent") ? BlockPos.of(tag.getLong("Parent")) : null,
                Math.max(0, tag.getInt("Depth")),
                tag.getString("Name"),
                tag.getBoolean("Loaded"),
                tag.getBoolean("InventoryOnline"),
                Math.max(0, tag.getInt("OwnSlots")),
                Math.max(0L, tag.getLong("OwnItems")),
                Math.max(0L, tag.getLong("AggregateItems")),
                Math.max(0, tag.getInt("ChildCount")),
                children
        );
    }

    /**
     * Roots in unloaded chunks are kept untouched. A loaded root is dropped when it is no longer a
     * link, is not a storage node, has gained a parent, or is bound to another controller; a root
     * with no controller at all is kept.
     */
    private boolean pruneStaleTopology() {
        Level level = controller.getLevel();
        if (level == null || level.isClientSide || storageLinks.isEmpty()) {
            return false;
        }

        boolean changed = false;
        Set<Long> visited = new HashSet<>();
        // Iterates over a copy because roots are removed from storageLinks during the loop.
        for (long packed : new ArrayList<>(storageLinks)) {
            BlockPos rootPos = BlockPos.of(packed);
            if (!level.hasChunkAt(rootPos)) {
                continue;
            }

            if (!(level.getBlockEntity(rootPos) instanceof EconomicLinkBlockEntity root)
                    || !root.isStorageNode()
                    || root.hasParentLink()
                    || (root.hasController() && !root.isStorageLinkTo(controller.getBlockPos()))) {
                storageLinks.remove(packed);
                changed = true;
                continue;
            }

            changed |= pruneStaleChildren(level, root, visited);
        }
        return changed;
    }

    /**
     * Removes child entries whose loaded block is not a storage link pointing back to this parent,
     * or that belong to another controller; unloaded children stay listed. The visited set stops
     * cycles and shared subtrees from being walked twice.
     */
    private boolean pruneStaleChildren(Level level, EconomicLinkBlockEntity parent, Set<Long> visited) {
        if (parent == null || !visited.add(parent.getBlockPos().asLong())) {
            return false;
        }

        boolean changed = false;
        for (BlockPos childPos : new ArrayList<>(parent.getChildLinkPositions())) {
            if (!level.hasChunkAt(childPos)) {
                continue;
            }

            BlockEntity childEntity = level.getBlockEntity(childPos);
            if (!(childEntity instanceof EconomicLinkBlockEntity child)
                    || !child.isStorageNode()
                    || !parent.getBlockPos().equals(child.getParentLinkPos())
                    || (child.hasController() && !child.isStorageLinkTo(controller.getBlockPos()))) {
                changed |= parent.removeChildLink(childPos);
                continue;
            }

            changed |= pruneStaleChildren(level, child, visited);
        }

        return changed;
    }

    /**
     * Adds loaded roots that already name this controller but are missing from storageLinks,
     * stopping at the root cap.
     */
    private boolean recoverLoadedRoots() {
        if (!(controller.getLevel() instanceof ServerLevel serverLevel)) {
            return false;
        }

        boolean changed = false;
        for (BlockPos root : EconomicLinkBlockEntity.findLoadedRootsForController(serverLevel, controller.getBlockPos())) {
            if (storageLinks.contains(root.asLong())) {
                continue;
            }
            if (storageLinks.size() >= MAX_STORAGE_LINKS) {
                break;
            }

            storageLinks.add(root.asLong());
            changed = true;
        }

        return changed;
    }

    /**
     * Reconciliation changes are not reported back to refreshStock. Non-storage or parented roots
     * are removed, and a same-owner root with no controller is rebound and its subtree
     * repropagated.
     */
    private void reconcileKnownRoots() {
        Level level = controller.getLevel();
        if (level == null || level.isClientSide || storageLinks.isEmpty()) {
            return;
        }

        List<Long> snapshot = new ArrayList<>(storageLinks);
        for (long packed : snapshot) {
            BlockPos pos = BlockPos.of(packed);
            if (!level.hasChunkAt(pos)
                    || !(level.getBlockEntity(pos) instanceof EconomicLinkBlockEntity link)) {
                continue;
            }

            if (!link.isStorageNode() || link.hasParentLink()) {
                storageLinks.remove(packed);
                continue;
            }

            if (!link.isStorageLinkTo(controller.getBlockPos())) {
                // Never claim a root that is bound to a different controller.
                if (link.hasController()) {
                    storageLinks.remove(packed);
                    continue;
                }

                if (level instanceof ServerLevel serverLevel
                        && sameOwner(link)) {
                    link.configureStorageRoot(controller.getBlockPos());
                    link.propagateControllerToSubtree(serverLevel, controller.getBlockPos());
                }
            }
        }
    }

    /**
     * Returns true when roots were removed or rebound, or when any subtree repair changed links,
     * letting refreshStock bump the revision.
     */
    private boolean repairStorageTopology() {
        if (!(controller.getLevel() instanceof ServerLevel serverLevel) || storageLinks.isEmpty()) {
            return false;
        }

        boolean changed = false;
        Set<Long> visited = new HashSet<>();
        for (long packed : new ArrayList<>(storageLinks)) {
            BlockPos rootPos = BlockPos.of(packed);
            if (!serverLevel.hasChunkAt(rootPos)
                    || !(serverLevel.getBlockEntity(rootPos) instanceof EconomicLinkBlockEntity root)
                    || !root.isStorageNode()) {
                continue;
            }

            if (root.hasParentLink()) {
                storageLinks.remove(packed);
                changed = true;
                continue;
            }

            if (!root.isStorageLinkTo(controller.getBlockPos())) {
                if (root.hasController()) {
                    storageLinks.remove(packed);
                    changed = true;
                    continue;
                }

                if (sameOwner(root)) {
                    root.configureStorageRoot(controller.getBlockPos());
                    changed = true;
                }
            }

            changed |= repairStorageSubtree(serverLevel, root, null, visited);
        }

        return changed;
    }

    /**
     * Rebinds a link to expectedParent and this controller when either differs, adopts loaded
     * links that name it as parent, then recurses into same-owner children. Links owned by someone
     * else are left alone.
     */
    private boolean repairStorageSubtree(ServerLevel level, EconomicLinkBlockEntity link,
                                         BlockPos expectedParent, Set<Long> visited) {
        if (link == null || !visited.add(link.getBlockPos().asLong())) return false;

        boolean changed = false;
        if (expectedParent == null) {
            // A root that has gained a parent is no longer treated as a root here.
            if (link.hasParentLink()) return false;
            if (!link.isStorageLinkTo(controller.getBlockPos()) && sameOwner(link)) {
                link.configureStorageRoot(controller.getBlockPos());
                changed = true;
            }
        } else if (!expectedParent.equals(link.getParentLinkPos())
                || !link.isStorageLinkTo(controller.getBlockPos())) {
            // Only re-parent links that share the controller's owner.
            if (!sameOwner(link)) return changed;
            link.configureStorageChild(expectedParent, controller.getBlockPos());
            changed = true;
        }

        // Adopt loaded links that name this link as their parent.
        for (BlockPos discovered : EconomicLinkBlockEntity.findLoadedChildrenForParent(level, link.getBlockPos())) {
            if (!link.getChildLinkPositions().contains(discovered) && level.hasChunkAt(discovered)
                    && level.getBlockEntity(discovered) instanceof EconomicLinkBlockEntity child && sameOwner(child)) {
                link.addChildLink(discovered);
                changed = true;
            }
        }

        for (BlockPos childPos : new ArrayList<>(link.getChildLinkPositions())) {
            if (!level.hasChunkAt(childPos)
                    || !(level.getBlockEntity(childPos) instanceof EconomicLinkBlockEntity child)) continue;
            // Skips a child listed at its own parent's position, which would otherwise recurse
            // into itself.
            if (!sameOwner(child) || childPos.equals(link.getBlockPos())) continue;
            changed |= repairStorageSubtree(level, child, link.getBlockPos(), visited);
        }

        return changed;
    }

    /**
     * Ownership is considered to match whenever either side has no owner; only two recorded owners
     * that differ give false.
     */
    private boolean sameOwner(EconomicLinkBlockEntity link) {
        if (link == null) return false;
        if (!controller.hasOwner() || !link.hasOwner()) return true;
        return controller.getOwnerUuid().equals(link.getOwnerUuid());
    }

    /**
     * Storage identity de-duplicates heartbeats, so two links reporting the same inventory are
     * counted once, first come first taken in map order.
     */
    private List<MarketStockEntry> scanHeartbeatStock(long gameTime) {
        pruneStorageHeartbeats(gameTime);

        List<MarketStockEntry> merged = new ArrayList<>();
        Set<String> seenStorage = new HashSet<>();
        for (StorageHeartbeat heartbeat : liveStorageHeartbeats.values()) {
            String identity = heartbeat.identity();
            if (identity == null || identity.isBlank()) continue;
            if (!seenStorage.add(identity)) continue;

            for (MarketStockEntry entry : heartbeat.stock()) {
                mergeStock(merged, entry.stack(), entry.count());
            }
        }

        merged.sort(Comparator.comparing(entry -> BuiltInRegistries.ITEM
                .getKey(entry.stack().getItem())
                .toString()));
        return List.copyOf(merged);
    }

    private void pruneStorageHeartbeats(long gameTime) {
        Level level = controller.getLevel();
        if (level == null || level.isClientSide || liveStorageHeartbeats.isEmpty()) {
            return;
        }

        liveStorageHeartbeats.entrySet().removeIf(entry -> {
            StorageHeartbeat heartbeat = entry.getValue();
            // With the 60-tick timeout, a heartbeat from tick 100 is still kept at tick 160 and
            // dropped at tick 161.
            if (heartbeat == null
                    || gameTime - heartbeat.gameTime() > STORAGE_HEARTBEAT_TIMEOUT_TICKS) {
                return true;
            }

            BlockPos pos = BlockPos.of(entry.getKey());
            // An unloaded chunk cannot contradict a fresh heartbeat.
            if (!level.hasChunkAt(pos)) {
                return false;
            }

            BlockEntity blockEntity = level.getBlockEntity(pos);
            // A loaded position counts only while it still holds a storage link bound to this
            // controller.
            return !(blockEntity instanceof EconomicLinkBlockEntity link)
                    || (!link.isStorageNode()
                    || !link.isStorageLinkTo(controller.getBlockPos()));
        });
    }

    /**
     * Prefers the larger item total; on a tie, the list with more distinct entries, and otherwise
     * the first list, which refreshStock passes as the tree scan.
     */
    private static List<MarketStockEntry> chooseMoreCompleteStock(
            List<MarketStockEntry> first,
            List<MarketStockEntry> second
    ) {
        long firstItems = totalStockItems(first);
        long secondItems = totalStockItems(second);
        if (secondItems > firstItems) {
            return second;
        }
        if (firstItems > secondItems) {
            return first;
        }

        if (second.size() > first.size()) {
            return second;
        }
        return first;
    }

    private static long totalStockItems(List<MarketStockEntry> entries) {
        long total = 0L;
        if (entries == null) {
            return 0L;
        }
        for (MarketStockEntry entry : entries) {
            if (entry != null) total = safeAdd(total, entry.count());
        }
        return total;
    }

    /**
     * Merges the snapshots of every loaded link in the storage tree plus every
     * loaded storage link bound to this controller.
     */
    private List<MarketStockEntry> scanStock() {
        Level level = controller.getLevel();
        if (level == null || level.isClientSide) {
            return List.of();
        }

        List<MarketStockEntry> merged = new ArrayList<>();
        Set<String> seenStorage = new HashSet<>();
        Set<Long> seenLinks = new HashSet<>();

        // Tree entries come first, then loaded links bound to this controller that the tree
        // missed; seenLinks stops the second pass from counting a link twice.
        for (StorageLinkTreeEntry entry : buildServerStorageTree()) {
            BlockPos linkPos = entry.position();
            if (!entry.loaded() || linkPos == null || !seenLinks.add(linkPos.asLong())) continue;
            if (!level.hasChunkAt(linkPos)
                    || !(level.getBlockEntity(linkPos) instanceof EconomicLinkBlockEntity link)) {
                continue;
            }
            mergeStorageSnapshot(link, seenStorage, merged);
        }

        if (level instanceof ServerLevel serverLevel) {
            for (BlockPos linkPos : EconomicLinkBlockEntity.findLoadedStorageLinksForController(
                    serverLevel,
                    controller.getBlockPos()
            )) {
                if (linkPos == null || !seenLinks.add(linkPos.asLong())) continue;

                if (!level.hasChunkAt(linkPos)
                        || !(level.getBlockEntity(linkPos) instanceof EconomicLinkBlockEntity link)) {
                    continue;
                }

                mergeStorageSnapshot(link, seenStorage, merged);
            }
        }

        merged.sort(Comparator.comparing(entry -> BuiltInRegistries.ITEM
                .getKey(entry.stack().getItem())
                .toString()));
        return List.copyOf(merged);
    }

    /**
     * Merges one link's snapshot unless its storage identity is blank or already merged, so links
     * sharing an inventory contribute it once.
     */
    private static void mergeStorageSnapshot(
            EconomicLinkBlockEntity link,
            Set<String> seenStorage,
            List<MarketStockEntry> merged
    ) {
        if (link == null || !link.isStorageNode()) {
            return;
        }

        String identity = link.getStorageIdentityKey();
        if (identity == null || identity.isBlank() || !seenStorage.add(identity)) {
            return;
        }

        for (ItemStack stack : link.getStorageSnapshotStacks()) {
            if (stack == null || stack.isEmpty()) continue;
            mergeStock(merged, stack, stack.getCount());
        }
    }

    /**
     * Collects item handlers from the storage tree and from loaded links bound
     * to this controller; walks the stored roots only when none were found.
     */
    private List<StorageAccess> collectStorageAccesses() {
        Level level = controller.getLevel();
        if (level == null) {
            return List.of();
        }

        List<StorageAccess> accesses = new ArrayList<>();
        // Identity comparison on handlers ensures one inventory exposed by several links is
        // accessed only once.
        Set<IItemHandler> seenHandlers = Collections.newSetFromMap(new IdentityHashMap<>());
        for (StorageLinkTreeEntry entry : buildServerStorageTree()) {
            BlockPos linkPos = entry.position();
            if (!entry.loaded() || linkPos == null || !level.hasChunkAt(linkPos)
                    || !(level.getBlockEntity(linkPos) instanceof EconomicLinkBlockEntity link)) continue;
            collectStorageAccessFromLink(link, seenHandlers, accesses);
        }

        if (level instanceof ServerLevel serverLevel) {
            for (BlockPos linkPos : EconomicLinkBlockEntity.findLoadedStorageLinksForController(
                    serverLevel,
                    controller.getBlockPos()
            )) {
                if (linkPos == null
                        || !level.hasChunkAt(linkPos)
                        || !(level.getBlockEntity(linkPos) instanceof EconomicLinkBlockEntity link)) {
                    continue;
                }

                collectStorageAccessFromLink(link, seenHandlers, accesses);
            }
        }

        // The recursive walk runs only as a fallback, and it can rebind same-owner links through
        // recoverRegisteredLink.
        if (accesses.isEmpty() && !storageLinks.isEmpty()) {
            Set<Long> seenLinks = new HashSet<>();
            for (long packed : storageLinks) {
                collectStorageAccesses(level, BlockPos.of(packed), null, seenLinks, seenHandlers, accesses);
            }
        }

        return List.copyOf(accesses);
    }

    /**
     * Visits a link only if its chunk is loaded and it is or can be registered to this controller,
     * then descends into both its listed children and loaded links that name it as parent.
     */
    private void collectStorageAccesses(Level level, BlockPos linkPos, BlockPos parentPos,
                                        Set<Long> seenLinks, Set<IItemHandler> seenHandlers,
                                        List<StorageAccess> accesses) {
        if (linkPos == null
                || !level.hasChunkAt(linkPos)
                || !(level.getBlockEntity(linkPos) instanceof EconomicLinkBlockEntity link)
                || !recoverRegisteredLink(level, link, parentPos)
                || !seenLinks.add(linkPos.asLong())) {
            return;
        }

        collectStorageAccessFromLink(link, seenHandlers, accesses);

        LinkedHashSet<BlockPos> children = new LinkedHashSet<>(link.getChildLinkPositions());
        if (level instanceof ServerLevel serverLevel) {
            children.addAll(EconomicLinkBlockEntity.findLoadedChildrenForParent(serverLevel, link.getBlockPos()));
        }
        for (BlockPos childPos : children) {
            collectStorageAccesses(level, childPos, link.getBlockPos(), seenLinks, seenHandlers, accesses);
        }
    }

    private void collectStorageAccessFromLink(EconomicLinkBlockEntity link,
                                              Set<IItemHandler> seenHandlers,
                                              List<StorageAccess> accesses) {
        if (link == null || !link.isStorageNode()) {
            return;
        }

        // A link without an attached storage position contributes no handlers, even if it reports
        // some.
        BlockPos target = link.getAttachedStoragePos();
        if (target == null) {
            return;
        }

        for (IItemHandler handler : link.getStorageHandlers()) {
            if (handler != null && seenHandlers.add(handler)) {
                accesses.add(new StorageAccess(link.getBlockPos(), target, handler));
            }
        }
    }

    /**
     * Stricter than sameOwner: rebinding needs both sides to have an owner and the two owners to
     * be equal. A root is bound as root, anything else as a child of parentPos, and the controller
     * is then pushed through the subtree.
     */
    private boolean recoverRegisteredLink(Level level, EconomicLinkBlockEntity link, BlockPos parentPos) {
        if (link == null) {
            return false;
        }

        if (link.isStorageNode() && link.isStorageLinkTo(controller.getBlockPos())) {
            return true;
        }

        if (!(level instanceof ServerLevel serverLevel)
                || !(controller.hasOwner()
                && link.hasOwner()
                && controller.getOwnerUuid().equals(link.getOwnerUuid()))) {
            return false;
        }

        if (parentPos == null) {
            link.configureStorageRoot(controller.getBlockPos());
        } else {
            link.configureStorageChild(parentPos, controller.getBlockPos());
        }

        link.propagateControllerToSubtree(serverLevel, controller.getBlockPos());
        return true;
    }

    /**
     * Appends entries in pre-order and returns the subtree's item total. Unloaded or unregistrable
     * links become offline placeholders worth 0, and already visited links return 0 without an
     * entry.
     */
    private long collectTreeEntry(Level level, BlockPos linkPos, BlockPos parentPos,
                                  int depth, Set<Long> visited, List<StorageLinkTreeEntry> output) {
        if (linkPos == null || !visited.add(linkPos.asLong())) {
            return 0L;
        }

        if (!level.hasChunkAt(linkPos)
                || !(level.getBlockEntity(linkPos) instanceof EconomicLinkBlockEntity link)
                || !recoverRegisteredLink(level, link, parentPos)) {
            output.add(new StorageLinkTreeEntry(
                    linkPos,
                    parentPos,
                    depth,
                    "Offline Link " + shortPos(linkPos),
                    false,
                    false,
                    0,
                    0L,
                    0L,
                    0,
                    List.of()
            ));
            return 0L;
        }

        // A placeholder is added before the children so the parent precedes them, then overwritten
        // once the aggregate is known; own 10 with children totalling 5 and 7 gives 22.
        int insertion = output.size();
        List<BlockPos> children = link.getChildLinkPositions();
        long ownItems = link.getStorageItemCount();
        long aggregate = ownItems;
        output.add(new StorageLinkTreeEntry(
                linkPos,
                parentPos,
                depth,
                link.getDisplayName(),
                true,
                link.isStorageOnline(),
                link.getStorageSlotCount(),
                ownItems,
                ownItems,
                children.size(),
                children
        ));

        for (BlockPos childPos : children) {
            aggregate = safeAdd(aggregate, collectTreeEntry(level, childPos, linkPos, depth + 1, visited, output));
        }

        output.set(insertion, new StorageLinkTreeEntry(
                linkPos,
                parentPos,
                depth,
                link.getDisplayName(),
                true,
                link.isStorageOnline(),
                link.getStorageSlotCount(),
                ownItems,
                aggregate,
                children.size(),
                children
        ));
        return aggregate;
    }

    private static String shortPos(BlockPos pos) {
        return "(" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ")";
    }

    /**
     * Simulated extraction per matching slot, returning as soon as the template's count is
     * reached, so the result can exceed the request but never falls short while items exist.
     */
    private static long countExtractable(List<StorageAccess> accesses, ItemStack template) {
        long count = 0L;

        for (StorageAccess access : accesses) {
            IItemHandler handler = access.handler();
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (ItemStack.isSameItemSameComponents(stack, template)) {
                    ItemStack simulated = handler.extractItem(slot, Math.min(Integer.MAX_VALUE, template.getCount()), true);
                    count = safeAdd(count, simulated.getCount());
                    if (count >= template.getCount()) {
                        return count;
                    }
                }
            }
        }

        return count;
    }

    /**
     * Setting count 0 makes result empty, so the first real extraction replaces it; if nothing
     * matches, an empty stack is returned.
     */
    private static ItemStack extract(List<StorageAccess> accesses, ItemStack template, int amount, boolean simulate) {
        ItemStack result = template.copy();
        result.setCount(0);
        int remaining = Math.max(0, amount);

        for (StorageAccess access : accesses) {
            IItemHandler handler = access.handler();

            for (int slot = 0; slot < handler.getSlots() && remaining > 0; slot++) {
                ItemStack stored = handler.getStackInSlot(slot);
                if (!ItemStack.isSameItemSameComponents(stored, template)) {
                    continue;
                }

                ItemStack taken = handler.extractItem(slot, remaining, simulate);
                if (taken.isEmpty()) {
                    continue;
                }

                if (result.isEmpty()) {
                    result = taken.copy();
                } else {
                    result.grow(taken.getCount());
                }

                remaining -= taken.getCount();
            }

            if (remaining <= 0) {
                break;
            }
        }

        return result;
    }

    /**
     * Each stack is offered slot by slot across the handlers in order until nothing is left.
     */
    private static void restore(List<StorageAccess> accesses, List<ItemStack> stacks) {
        for (ItemStack original : stacks) {
            ItemStack remaining = original.copy();

            for (StorageAccess access : accesses) {
                IItemHandler handler = access.handler();

                for (int slot = 0; slot < handler.getSlots() && !remaining.isEmpty(); slot++) {
                    remaining = handler.insertItem(slot, remaining, false);
                }

                if (remaining.isEmpty()) {
                    break;
                }
            }
        }
    }

    /**
     * Splits contents into packages of up to nine stacks, each addressed to the order. The order
     * id's hash, a running package index and a final-package flag on the last one are stamped on
     * each package.
     */
    private List<ItemStack> createPackages(TradeOrderRecord order, List<ItemStack> contents) {
        List<ItemStack> packages = new ArrayList<>();
        int packageIndex = 0;

        for (int start = 0; start < contents.size(); start += PACKAGE_STACKS) {
            int end = Math.min(contents.size(), start + PACKAGE_STACKS);
            List<ItemStack> packageContents = new ArrayList<>();

            for (int index = start; index < end; index++) {
                packageContents.add(contents.get(index).copy());
            }

            boolean finalPackage = end >= contents.size();
            ItemStack packageStack = PackageItem.containing(packageContents);
            PackageItem.addAddress(packageStack, controller.getOrderAddress(order.id()));
            PackageItem.setOrder(
                    packageStack,
                    order.id().hashCode(),
                    packageIndex,
                    finalPackage,
                    0,
                    true,
                    null
            );

            packages.add(packageStack);
            packageIndex++;
        }

        return packages;
    }

    /**
     * Splits an amount into full stacks and one remainder; 100 of a 64-stack item gives 64 and 36,
     * and 40 ender pearls give 16, 16 and 8.
     */
    private static void appendSplitStacks(List<ItemStack> output, ItemStack template, int amount) {
        int maximum = Math.max(1, template.getMaxStackSize());
        int remaining = amount;

        while (remaining > 0) {
            int count = Math.min(maximum, remaining);
            ItemStack stack = template.copy();
            stack.setCount(count);
            output.add(stack);
            remaining -= count;
        }
    }

    /**
     * Adds to a matching entry or appends a count-1 copy; amounts pass through safeAdd, so totals
     * saturate and never go negative.
     */
    private static void mergeStock(List<MarketStockEntry> entries, ItemStack stack, long amount) {
        for (int index = 0; index < entries.size(); index++) {
            MarketStockEntry entry = entries.get(index);
            if (ItemStack.isSameItemSameComponents(entry.stack(), stack)) {
                entries.set(index, new MarketStockEntry(entry.stack(), safeAdd(entry.count(), amount)));
                return;
            }
        }

        ItemStack representative = stack.copy();
        representative.setCount(1);
        entries.add(new MarketStockEntry(representative, amount));
    }

    /**
     * Order-sensitive comparison; both callers compare lists sorted the same way, so equal stock
     * compares equal.
     */
    private static boolean sameStock(List<MarketStockEntry> first, List<MarketStockEntry> second) {
        if (first.size() != second.size()) {
            return false;
        }

        for (int index = 0; index < first.size(); index++) {
            MarketStockEntry left = first.get(index);
            MarketStockEntry right = second.get(index);
            if (left.count() != right.count()
                    || !ItemStack.isSameItemSameComponents(left.stack(), right.stack())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Drops ISO control characters, keeps at most 32 characters, then trims, so a name of two
     * spaces, Bank and a newline becomes Bank.
     */
    private static String sanitizeBankName(String value) {
        if (value == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        for (int index = 0; index < value.length() && result.length() < 32; index++) {
            char character = value.charAt(index);
            if (!Character.isISOControl(character)) {
                result.append(character);
            }
        }

        return result.toString().trim();
    }

    /**
     * Shows tenths with a trailing zero: 123 prints as 12.30, and negative values print as 0.00.
     */
    private static String formatCentums(long centums) {
        long safe = Math.max(0L, centums);
        return String.format(
                Locale.ROOT,
                "%d.%d0",
                safe / 10L,
                safe % 10L
        );
    }

    /**
     * Saturates at Long.MAX_VALUE on overflow and floors results at 0, so 5 plus -10 yields 0.
     */
    private static long safeAdd(long first, long second) {
        if (second > 0L && first > Long.MAX_VALUE - second) {
            return Long.MAX_VALUE;
        }
        return Math.max(0L, first + second);
    }

    /**
     * Non-positive inputs yield 0 and overflow saturates, so a zero price or zero amount always
     * costs nothing.
     */
    private static long safeMultiply(long value, int multiplier) {
        if (value <= 0L || multiplier <= 0) {
            return 0L;
        }
        if (value > Long.MAX_VALUE / multiplier) {
            return Long.MAX_VALUE;
        }
        return value * multiplier;
    }

    /**
     * One item handler reached through a storage link, with the link's position and the attached
     * storage position it serves.
     */
    private record StorageAccess(BlockPos linkPos, BlockPos targetPos, IItemHandler handler) {}

    /**
     * One link's reported inventory, its storage identity and the game tick it arrived, used for
     * timeout pruning.
     */
    private record StorageHeartbeat(String identity, List<MarketStockEntry> stock, long gameTime) {}
}
