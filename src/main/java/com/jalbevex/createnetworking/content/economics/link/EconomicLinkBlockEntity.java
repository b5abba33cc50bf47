/*
 * Runs a link block in one of three modes: unconfigured, screen (ties a controller to a list of
 * display positions), or storage (a node in a tree of links hanging under a controller, exposing
 * the inventory next to it). Controller, parent and child positions are held as packed longs, with
 * Long.MIN_VALUE meaning absent, and each parent/child edit updates the relevant side, then syncs
 * to clients and tells the controller. A static per-level registry of loaded storage-node
 * positions lets controllers find roots, subtree members and children without walking the world;
 * entries are added on level assignment, load, storage configuration and every 20-tick server
 * pass, and pruned lazily by the finders. Every 20 game ticks the server recomputes cached slot
 * and item counts and a diagnostic code, updates the ACTIVE/ERROR block state and sends a
 * heartbeat to the controller. The same NBT serves for saving and for the client update tag, so
 * clients read the cached values instead of touching inventories.
 */
package com.jalbevex.createnetworking.content.economics.link;

import com.jalbevex.createnetworking.content.economics.common.OwnedEconomicsBlockEntity;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.registry.ModBlockEntities;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlockEntity;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

public class EconomicLinkBlockEntity extends OwnedEconomicsBlockEntity {
    /**
     * NBT keys shared by saveAdditional and loadAdditional; getUpdateTag reuses saveAdditional, so
     * the client receives exactly this layout.
     */
    private static final String LINK_ID_TAG = "LinkId";
    private static final String DISPLAY_NAME_TAG = "DisplayName";
    private static final String CONTROLLER_POS_TAG = "ControllerPos";
    private static final String PARENT_LINK_POS_TAG = "ParentLinkPos";
    private static final String CHILD_LINK_POSITIONS_TAG = "ChildLinkPositions";
    private static final String SCREEN_POSITIONS_TAG = "ScreenPositions";
    private static final String MODE_TAG = "Mode";
    private static final String CACHED_STORAGE_SLOTS_TAG = "CachedStorageSlots";
    private static final String CACHED_STORAGE_ITEMS_TAG = "CachedStorageItems";
    private static final String DIAGNOSTIC_TAG = "Diagnostic";
    private static final String CREATE_STOCK_LINK_POS_TAG = "CreateStockLinkPos";
    // Positions of loaded storage links per level, used to look up roots and children of a controller.
    private static final Map<ServerLevel, LinkedHashSet<Long>> LOADED_STORAGE_LINKS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Empty until ensureLinkId assigns a random UUID string; after that it is kept and saved.
     */
    private String linkId = "";
    private String displayName = "";
    /**
     * Packed BlockPos of the controller, or Long.MIN_VALUE for none; hasController and
     * getControllerPos test against that sentinel.
     */
    private long controllerPos = Long.MIN_VALUE;
    private long parentLinkPos = Long.MIN_VALUE;
    /**
     * This node's side of the parent/child relation; the child's parentLinkPos is the other side,
     * and isUpstreamPresent treats the link as missing unless both agree. The set keeps insertion
     * order and ignores duplicates.
     */
    private final LinkedHashSet<Long> childLinkPositions = new LinkedHashSet<>();
    /**
     * Packed display positions for screen mode; configure keeps them free of duplicates.
     */
    private final List<Long> screenPositions = new ArrayList<>();
    private EconomicLinkMode mode = EconomicLinkMode.UNCONFIGURED;
    /**
     * Written only by refreshRuntimeState on the server, then saved and sent, so client-side
     * getters return these instead of reading inventories.
     */
    private int cachedStorageSlots;
    private long cachedStorageItems;
    /**
     * Countdown set to 8 by pulseActivity and lowered once per server tick; reaching zero switches
     * the ACTIVITY block property back off.
     */
    private int activityPulseTicks;
    /**
     * Diagnostic code, turned into text by getDiagnosticMessage; recomputed every 20 ticks on the
     * server.
     */
    private String diagnostic = "NOT_CONFIGURED";
    /**
     * Packed position of a bound stock link block, or Long.MIN_VALUE when unbound.
     */
    private long createStockLinkPos = Long.MIN_VALUE;

    public EconomicLinkBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.ECONOMIC_LINK.get(), pos, blockState);
    }

    /**
     * Registers on the server as soon as the level is known; registerLoadedLink adds storage nodes
     * and removes anything else, so this also drops a stale entry.
     */
    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        if (level instanceof ServerLevel serverLevel) {
            registerLoadedLink(serverLevel, this);
        }
    }

    /**
     * Switches this link to screen mode. Storage relations are detached first, while the mode is
     * still STORAGE, because detachStorageRelations does nothing in any other mode. The registry
     * entry of a former storage node is removed later, by the next registerLoadedLink in
     * serverTick or by a finder pruning it.
     */
    public void configure(BlockPos controllerPos, List<BlockPos> screenPositions) {
        ensureLinkId();
        detachStorageRelations(true);
        this.controllerPos = controllerPos == null ? Long.MIN_VALUE : controllerPos.asLong();
        this.parentLinkPos = Long.MIN_VALUE;
        this.childLinkPositions.clear();
        this.screenPositions.clear();
        // Null entries are skipped and repeats dropped, so [A, B, A] is stored as [A, B].
        if (screenPositions != null) {
            for (BlockPos screen : screenPositions) {
                if (screen != null && !this.screenPositions.contains(screen.asLong())) {
                    this.screenPositions.add(screen.asLong());
                }
            }
        }
        this.mode = EconomicLinkMode.SCREEN;
        sync();
    }

    /**
     * Makes this a root node: no parent and the given controller. Registration happens immediately
     * so findLoadedRootsForController sees it before the next tick, and the reconcile at the end
     * lets a loaded controller pick it up.
     */
    public void configureStorageRoot(BlockPos controllerPos) {
        ensureStorageNode();
        this.parentLinkPos = Long.MIN_VALUE;
        this.controllerPos = controllerPos == null ? Long.MIN_VALUE : controllerPos.asLong();
        if (getLevel() instanceof ServerLevel serverLevel) {
            registerLoadedLink(serverLevel, this);
        }
        sync();
        reconcileConnectedController();
    }

    /**
     * Records only this node's side of the relation; the parent's child set changes through
     * addChildLink on the parent. Until that happens isUpstreamPresent returns false and the
     * diagnostic becomes UPSTREAM_MISSING.
     */
    public void configureStorageChild(BlockPos parentLinkPos, @Nullable BlockPos controllerPos) {
        ensureStorageNode();
        this.parentLinkPos = parentLinkPos == null ? Long.MIN_VALUE : parentLinkPos.asLong();
        this.controllerPos = controllerPos == null ? Long.MIN_VALUE : controllerPos.asLong();
        if (getLevel() instanceof ServerLevel serverLevel) {
            registerLoadedLink(serverLevel, this);
        }
        sync();
    }

    /**
     * Same as configureStorageRoot.
     */
    public void configureStorage(BlockPos controllerPos) {
        configureStorageRoot(controllerPos);
    }

    /**
     * Forces storage mode while keeping controller, parent and children; screen targets are
     * cleared. addChildLink, bindCreateStockLink and propagateControllerToSubtree call this, so
     * each of them turns the link into a storage node.
     */
    public void ensureStorageNode() {
        ensureLinkId();
        this.screenPositions.clear();
        this.mode = EconomicLinkMode.STORAGE;
        sync();
    }

    /**
     * Detaches parent and children before the mode is reset, because detachStorageRelations only
     * acts while the mode is still STORAGE.
     */
    public void clearConfiguration() {
        detachStorageRelations(true);
        this.controllerPos = Long.MIN_VALUE;
        this.parentLinkPos = Long.MIN_VALUE;
        this.childLinkPositions.clear();
        this.screenPositions.clear();
        this.createStockLinkPos = Long.MIN_VALUE;
        this.mode = EconomicLinkMode.UNCONFIGURED;
        sync();
    }

    /**
     * A non-storage link is simply cleared. A storage node unhooks from its loaded parent, or,
     * with no loaded parent, from its controller's direct links, then keeps its own children but
     * clears the controller across its whole subtree. The old controller position is captured
     * first because propagateControllerToSubtree erases it, and that controller still needs the
     * market-changed notice.
     */
    public void detachFromNetwork(ServerLevel serverLevel) {
        if (this.mode != EconomicLinkMode.STORAGE) {
            clearConfiguration();
            return;
        }

        BlockPos oldControllerPos = getControllerPos();
        BlockPos parentPos = getParentLinkPos();
        if (parentPos != null
                && serverLevel.hasChunkAt(parentPos)
                && serverLevel.getBlockEntity(parentPos) instanceof EconomicLinkBlockEntity parentLink) {
            parentLink.removeChildLink(getBlockPos());
        } else {
            BlockPos controllerPos = getControllerPos();
            if (controllerPos != null
                    && serverLevel.hasChunkAt(controllerPos)
                    && serverLevel.getBlockEntity(controllerPos) instanceof EconomicControllerBlockEntity controller) {
                controller.unlinkStorageLink(getBlockPos(), false);
            }
        }

        this.parentLinkPos = Long.MIN_VALUE;
        propagateControllerToSubtree(serverLevel, null);
        sync();
        notifyControllerAt(serverLevel, oldControllerPos);
    }

    /**
     * Does nothing unless the child was actually in this node's set. A loaded child loses its
     * parent and its subtree loses the controller; its own children still point at it.
     */
    public void disconnectChild(ServerLevel serverLevel, BlockPos childPos) {
        if (childPos == null || !removeChildLink(childPos)) {
            return;
        }

        if (serverLevel.hasChunkAt(childPos)
                && serverLevel.getBlockEntity(childPos) instanceof EconomicLinkBlockEntity child) {
            child.parentLinkPos = Long.MIN_VALUE;
            child.propagateControllerToSubtree(serverLevel, null);
            child.sync();
        }
    }

    /**
     * Assigns an id on first use, so callers never see an empty id.
     */
    public String getLinkId() {
        ensureLinkId();
        return this.linkId;
    }

    public String getConfiguredDisplayName() {
        return this.displayName;
    }

    /**
     * Falls back to a mode-based label when the sanitized stored name is blank.
     */
    public String getDisplayName() {
        String clean = sanitizeName(this.displayName);
        if (!clean.isBlank()) {
            return clean;
        }
        return this.mode == EconomicLinkMode.STORAGE ? "Storage Link" : "Economic Link";
    }

    /**
     * Comparison uses the sanitized form, so re-sending "Vault " when "Vault" is stored changes
     * nothing and sends no sync.
     */
    public void setDisplayName(String requestedName) {
        String clean = sanitizeName(requestedName);
        if (clean.equals(this.displayName)) {
            return;
        }
        this.displayName = clean;
        sync();
        notifyConnectedController();
    }

    public EconomicLinkMode getMode() {
        return this.mode;
    }

    public boolean isStorageNode() {
        return this.mode == EconomicLinkMode.STORAGE;
    }

    public boolean hasController() {
        return this.controllerPos != Long.MIN_VALUE;
    }

    @Nullable
    public BlockPos getControllerPos() {
        return hasController() ? BlockPos.of(this.controllerPos) : null;
    }

    public boolean hasParentLink() {
        return this.parentLinkPos != Long.MIN_VALUE;
    }

    @Nullable
    public BlockPos getParentLinkPos() {
        return hasParentLink() ? BlockPos.of(this.parentLinkPos) : null;
    }

    public List<BlockPos> getChildLinkPositions() {
        return this.childLinkPositions.stream().map(BlockPos::of).toList();
    }

    public int getChildLinkCount() {
        return this.childLinkPositions.size();
    }

    /**
     * Only a link to itself is rejected here; wouldCreateCycle walks the parent chain for longer
     * loops. A duplicate returns false without syncing or notifying.
     */
    public boolean addChildLink(BlockPos childPos) {
        if (childPos == null || childPos.equals(getBlockPos())) {
            return false;
        }
        ensureStorageNode();
        boolean changed = this.childLinkPositions.add(childPos.asLong());
        if (changed) {
            pulseActivity();
            sync();
            notifyConnectedController();
        }
        return changed;
    }

    /**
     * Removes only this side; the child's parentLinkPos is left for the caller, as disconnectChild
     * does.
     */
    public boolean removeChildLink(BlockPos childPos) {
        if (childPos == null) {
            return false;
        }
        boolean changed = this.childLinkPositions.remove(childPos.asLong());
        if (changed) {
            sync();
            notifyConnectedController();
        }
        return changed;
    }

    /**
     * True for every storage node whose stored controller matches, including descendants, because
     * propagateControllerToSubtree copies the controller position down the tree.
     */
    public boolean isStorageLinkTo(BlockPos controllerPos) {
        return this.mode == EconomicLinkMode.STORAGE
                && controllerPos != null
                && this.controllerPos == controllerPos.asLong();
    }

    /**
     * A null position clears the binding; rebinding to the same position is a no-op.
     */
    public void bindCreateStockLink(BlockPos stockLinkPos) {
        if (stockLinkPos == null) {
            clearCreateStockLinkBinding();
            return;
        }
        ensureStorageNode();
        long packed = stockLinkPos.asLong();
        if (this.createStockLinkPos == packed) {
            return;
        }
        this.createStockLinkPos = packed;
        sync();
        notifyConnectedController();
    }

    public void clearCreateStockLinkBinding() {
        if (this.createStockLinkPos == Long.MIN_VALUE) {
            return;
        }
        this.createStockLinkPos = Long.MIN_VALUE;
        sync();
        notifyConnectedController();
    }

    public boolean hasCreateStockLinkBinding() {
        return this.createStockLinkPos != Long.MIN_VALUE;
    }

    @Nullable
    public BlockPos getCreateStockLinkPos() {
        return hasCreateStockLinkBinding() ? BlockPos.of(this.createStockLinkPos) : null;
    }

    /**
     * Null when unbound, when the chunk is not loaded, when the block is not a packager link, or
     * when it has no behaviour or frequency.
     */
    @Nullable
    public UUID getCreateLogisticsFrequency() {
        PackagerLinkBlockEntity stockLink = getBoundCreateStockLink();
        return stockLink == null || stockLink.behaviour == null ? null : stockLink.behaviour.freqId;
    }

    /**
     * Online needs a loaded stock link with a frequency and a packager; refreshRuntimeState
     * reports LOGISTICS_LINK_MISSING when a bound link fails this.
     */
    public boolean isCreateStockLinkOnline() {
        PackagerLinkBlockEntity stockLink = getBoundCreateStockLink();
        return stockLink != null
                && stockLink.behaviour != null
                && stockLink.behaviour.freqId != null
                && stockLink.getPackager() != null;
    }

    /**
     * Checks run in dependency order, so the first unmet requirement is reported; e.g. a loaded
     * stock link without a frequency reports "Stock Link not linked" even if its packager is also
     * gone.
     */
    public String getCreateStockLinkStatus() {
        if (!hasCreateStockLinkBinding()) {
            return "Not bound";
        }
        Level level = getLevel();
        BlockPos stockPos = getCreateStockLinkPos();
        if (level == null || stockPos == null || !level.hasChunkAt(stockPos)) {
            return "Stock Link unavailable";
        }
        if (!(level.getBlockEntity(stockPos) instanceof PackagerLinkBlockEntity stockLink)) {
            return "Stock Link missing";
        }
        if (stockLink.behaviour == null || stockLink.behaviour.freqId == null) {
            return "Stock Link not linked";
        }
        if (stockLink.getPackager() == null) {
            return "Packager missing";
        }
        return "Ready";
    }

    @Nullable
    private PackagerLinkBlockEntity getBoundCreateStockLink() {
        Level level = getLevel();
        BlockPos stockPos = getCreateStockLinkPos();
        if (level == null || stockPos == null || !level.hasChunkAt(stockPos)) {
            return null;
        }
        return level.getBlockEntity(stockPos) instanceof PackagerLinkBlockEntity stockLink ? stockLink : null;
    }

    /**
     * Returns an unmodifiable copy, so callers cannot edit the stored list.
     */
    public List<BlockPos> getScreenPositions() {
        List<BlockPos> positions = new ArrayList<>(this.screenPositions.size());
        for (long packed : this.screenPositions) {
            positions.add(BlockPos.of(packed));
        }
        return List.copyOf(positions);
    }

    /**
     * Only storage nodes have an attached position. The block behind the link comes first, then
     * the six neighbours in Direction.values() order with that one skipped; e.g. facing north
     * tries south, then down, up, north, west, east. The first loaded candidate with an item
     * handler wins, otherwise the block behind is returned anyway, so a result does not mean a
     * handler exists.
     */
    @Nullable
    public BlockPos getAttachedStoragePos() {
        if (this.mode != EconomicLinkMode.STORAGE) {
            return null;
        }
        Level level = getLevel();
        Direction facing = getBlockState().getValue(EconomicLinkBlock.FACING);
        List<BlockPos> candidates = new ArrayList<>();
        candidates.add(getBlockPos().relative(facing.getOpposite()));
        for (Direction direction : Direction.values()) {
            BlockPos neighbour = getBlockPos().relative(direction);
            if (!candidates.contains(neighbour)) {
                candidates.add(neighbour);
            }
        }
        if (level == null) {
            return candidates.get(0);
        }
        for (BlockPos candidate : candidates) {
            if (!level.hasChunkAt(candidate)) {
                continue;
            }
            if (findStorageHandler(level, candidate, facing) != null) {
                return candidate;
            }
        }
        return candidates.get(0);
    }

    /**
     * Returns null outside storage mode or when the chosen block is unloaded.
     */
    @Nullable
    public IItemHandler getStorageHandler() {
        Level level = getLevel();
        if (level == null) {
            return null;
        }
        Direction facing = getBlockState().getValue(EconomicLinkBlock.FACING);
        net.minecraft.core.BlockPos target = getAttachedStoragePos();
        if (target == null || !level.hasChunkAt(target)) {
            return null;
        }
        return findStorageHandler(level, target, facing);
    }

    /**
     * For a vault block the query moves to the vault's controller block, so a multiblock vault
     * yields one combined handler; the list has at most one element.
     */
    public List<IItemHandler> getStorageHandlers() {
        Level level = getLevel();
        if (level == null) {
            return List.of();
        }
        BlockPos target = getAttachedStoragePos();
        if (target == null || !level.hasChunkAt(target)) {
            return List.of();
        }
        BlockPos capabilityPos = target;
        if (level.getBlockEntity(target) instanceof ItemVaultBlockEntity vault) {
            ItemVaultBlockEntity controllerVault = vault.getControllerBE();
            if (controllerVault != null) {
                capabilityPos = controllerVault.getBlockPos();
            }
        }
        Direction facing = getBlockState().getValue(EconomicLinkBlock.FACING);
        IItemHandler combined = findStorageHandler(level, capabilityPos, facing);
        return combined == null ? List.of() : List.of(combined);
    }

    /**
     * Server and storage mode only. Stacks are copied so callers cannot change the inventory
     * through them, and empty slots are skipped.
     */
    public List<ItemStack> getStorageSnapshotStacks() {
        Level level = getLevel();
        if (level == null || level.isClientSide || this.mode != EconomicLinkMode.STORAGE) {
            return List.of();
        }
        List<ItemStack> snapshot = new ArrayList<>();
        for (IItemHandler handler : getStorageHandlers()) {
            if (handler == null) {
                continue;
            }
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stored = handler.getStackInSlot(slot);
                if (stored != null && !stored.isEmpty()) {
                    snapshot.add(stored.copy());
                }
            }
        }
        return List.copyOf(snapshot);
    }


    /**
     * Links touching different blocks of one loaded vault get the same "vault:<packed controller
     * pos>" key; any other target, or an unloaded vault, gets "block:<packed pos>". Empty only
     * when the link is not a storage node.
     */
    public String getStorageIdentityKey() {
        Level level = getLevel();
        BlockPos target = getAttachedStoragePos();
        if (target == null) {
            return "";
        }
        if (level != null && level.hasChunkAt(target) && level.getBlockEntity(target) instanceof ItemVaultBlockEntity vault) {
            ItemVaultBlockEntity controllerVault = vault.getControllerBE();
            BlockPos controllerPosition = controllerVault == null ? vault.getBlockPos() : controllerVault.getBlockPos();
            return "vault:" + controllerPosition.asLong();
        }
        return "block:" + target.asLong();
    }

    @Nullable
    private IItemHandler findStorageHandler(Level level, BlockPos target, Direction facing) {
        Direction[] directions = new Direction[]{
                facing,
                facing.getOpposite(),
                Direction.UP,
                Direction.DOWN,
                Direction.NORTH,
                Direction.SOUTH,
                Direction.WEST,
                Direction.EAST
        };
        Set<Direction> seen = new LinkedHashSet<>();
        for (Direction direction : directions) {
            if (!seen.add(direction)) {
                continue;
            }
            IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, target, direction);
            if (handler != null) {
                return handler;
            }
        }
        return level.getCapability(Capabilities.ItemHandler.BLOCK, target, null);
    }

    /**
     * Clients and level-less entities return the cached count; the server counts live.
     */
    public int getStorageSlotCount() {
        Level level = getLevel();
        if (level == null || level.isClientSide) {
            return this.cachedStorageSlots;
        }
        return computeStorageSlots();
    }

    /**
     * Same split as getStorageSlotCount: cached on the client, live on the server.
     */
    public long getStorageItemCount() {
        Level level = getLevel();
        if (level == null || level.isClientSide) {
            return this.cachedStorageItems;
        }
        return computeStorageItems();
    }

    /**
     * On the client, more than zero cached slots stands in for a live handler.
     */
    public boolean isStorageOnline() {
        if (this.mode != EconomicLinkMode.STORAGE) {
            return false;
        }
        Level level = getLevel();
        return level == null || level.isClientSide
                ? this.cachedStorageSlots > 0
                : !getStorageHandlers().isEmpty();
    }

    /**
     * A blank or null code becomes UNKNOWN, which getDiagnosticMessage maps to its default text.
     */
    public String getDiagnosticCode() {
        return this.diagnostic == null || this.diagnostic.isBlank() ? "UNKNOWN" : this.diagnostic;
    }

    public String getDiagnosticMessage() {
        return switch (getDiagnosticCode()) {
            case "ONLINE_STORAGE" -> "Storage online";
            case "ONLINE_RELAY" -> "Relay online";
            case "ONLINE_SCREEN" -> "Screen link online";
            case "NOT_CONNECTED" -> "Not connected to a controller";
            case "NO_LOCAL_STORAGE" -> "No inventory or child branch";
            case "UPSTREAM_MISSING" -> "Parent/controller connection missing";
            case "LOGISTICS_LINK_MISSING" -> "Bound Create Stock Link unavailable";
            case "SCREEN_TARGET_MISSING" -> "Display target missing";
            case "NOT_CONFIGURED" -> "Not configured";
            default -> "Status unavailable";
        };
    }

    /**
     * Summed as a long and clamped to Integer.MAX_VALUE.
     */
    private int computeStorageSlots() {
        long slots = 0L;
        for (IItemHandler handler : getStorageHandlers()) {
            slots += handler.getSlots();
        }
        return (int) Math.min(Integer.MAX_VALUE, slots);
    }

    /**
     * Sums stack sizes from a fresh snapshot; the result is never negative.
     */
    private long computeStorageItems() {
        long total = 0L;
        for (ItemStack stack : getStorageSnapshotStacks()) {
            total += stack.getCount();
        }
        return Math.max(0L, total);
    }

    /**
     * The activity countdown runs every tick; everything else runs when game time is a multiple of
     * 20. Re-registering each pass restores an entry pruned while the chunk was unloaded and
     * removes one whose mode changed. The heartbeat is sent after refreshRuntimeState, so the
     * controller sees the updated cache.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, EconomicLinkBlockEntity link) {
        if (level.isClientSide) {
            return;
        }
        link.tickActivityPulse(level);
        if (level.getGameTime() % 20 != 0) {
            return;
        }
        if (level instanceof ServerLevel serverLevel) {
            registerLoadedLink(serverLevel, link);
        }
        link.refreshRuntimeState();
        if (level instanceof ServerLevel serverLevel && link.isStorageNode() && link.hasController()) {
            BlockPos controllerPos = link.getControllerPos();
            if (controllerPos != null
                    && serverLevel.hasChunkAt(controllerPos)
                    && serverLevel.getBlockEntity(controllerPos) instanceof EconomicControllerBlockEntity controller) {
                controller.receiveStorageHeartbeat(link, serverLevel.getGameTime());
            }
        }
    }

    /**
     * Each call restarts the countdown at 8; the block state is written only when ACTIVITY is
     * currently off, so repeated pulses do not resend it.
     */
    public void pulseActivity() {
        Level level = this.level;
        if (level == null || level.isClientSide) {
            return;
        }
        this.activityPulseTicks = 8;
        BlockState state = getBlockState();
        if (state.hasProperty(EconomicLinkBlock.ACTIVITY) && !state.getValue(EconomicLinkBlock.ACTIVITY)) {
            level.setBlock(getBlockPos(), state.setValue(EconomicLinkBlock.ACTIVITY, true), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * E.g. after a pulse sets 8, eight later server ticks lower it to 0, and only on that last
     * step is ACTIVITY switched off.
     */
    private void tickActivityPulse(Level level) {
        if (this.activityPulseTicks <= 0) {
            return;
        }
        this.activityPulseTicks--;
        if (this.activityPulseTicks > 0) {
            return;
        }
        BlockState state = getBlockState();
        if (state.hasProperty(EconomicLinkBlock.ACTIVITY) && state.getValue(EconomicLinkBlock.ACTIVITY)) {
            level.setBlock(getBlockPos(), state.setValue(EconomicLinkBlock.ACTIVITY, false), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Adds storage nodes and removes any other link, so calling it after a mode change keeps the
     * set current. The whole map is locked for the update.
     */
    private static void registerLoadedLink(ServerLevel level, EconomicLinkBlockEntity link) {
        synchronized (LOADED_STORAGE_LINKS) {
            LinkedHashSet<Long> positions = LOADED_STORAGE_LINKS.computeIfAbsent(level, ignored -> new LinkedHashSet<>());
            if (link != null && link.isStorageNode()) {
                positions.add(link.getBlockPos().asLong());
            } else if (link != null) {
                positions.remove(link.getBlockPos().asLong());
            }
        }
    }

    /**
     * Drops the level's set once its last position is gone.
     */
    private static void unregisterLoadedLink(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }
        synchronized (LOADED_STORAGE_LINKS) {
            LinkedHashSet<Long> positions = LOADED_STORAGE_LINKS.get(level);
            if (positions == null) {
                return;
            }
            positions.remove(pos.asLong());
            if (positions.isEmpty()) {
                LOADED_STORAGE_LINKS.remove(level);
            }
        }
    }

    /**
     * Unloaded positions are skipped but kept, so they count again once their chunk reloads;
     * positions whose entity is gone or no longer a storage node are pruned after the loop, since
     * removing during iteration would fail. A root links to the controller and has no parent.
     */
    public static List<BlockPos> findLoadedRootsForController(ServerLevel level, BlockPos controllerPos) {
        if (level == null || controllerPos == null) {
            return List.of();
        }
        List<BlockPos> roots = new ArrayList<>();
        synchronized (LOADED_STORAGE_LINKS) {
            LinkedHashSet<Long> positions = LOADED_STORAGE_LINKS.get(level);
            if (positions == null || positions.isEmpty()) {
                return List.of();
            }
            List<Long> stale = new ArrayList<>();
            for (long packed : positions) {
                BlockPos pos = BlockPos.of(packed);
                if (!level.hasChunkAt(pos)) {
                    continue;
                }
                if (!(level.getBlockEntity(pos) instanceof EconomicLinkBlockEntity link) || !link.isStorageNode()) {
                    stale.add(packed);
                    continue;
                }
                if (link.isStorageLinkTo(controllerPos) && !link.hasParentLink()) {
                    roots.add(pos);
                }
            }
            positions.removeAll(stale);
        }
        return List.copyOf(roots);
    }

    /**
     * Returns every loaded node of the controller's tree, not only roots, sorted by Y, then X,
     * then Z for a stable order.
     */
    public static List<BlockPos> findLoadedStorageLinksForController(ServerLevel level, BlockPos controllerPos) {
        if (level == null || controllerPos == null) {
            return List.of();
        }
        List<BlockPos> links = new ArrayList<>();
        synchronized (LOADED_STORAGE_LINKS) {
            LinkedHashSet<Long> positions = LOADED_STORAGE_LINKS.get(level);
            if (positions == null || positions.isEmpty()) {
                return List.of();
            }
            List<Long> stale = new ArrayList<>();
            for (long packed : positions) {
                BlockPos pos = BlockPos.of(packed);
                if (!level.hasChunkAt(pos)) {
                    continue;
                }
                if (!(level.getBlockEntity(pos) instanceof EconomicLinkBlockEntity link) || !link.isStorageNode()) {
                    stale.add(packed);
                    continue;
                }
                if (link.isStorageLinkTo(controllerPos)) {
                    links.add(pos);
                }
            }
            positions.removeAll(stale);
        }
        links.sort(Comparator.comparingInt(BlockPos::getY).thenComparingInt(BlockPos::getX).thenComparingInt(BlockPos::getZ));
        return List.copyOf(links);
    }

    /**
     * Children are found by their own parentLinkPos, not the parent's child set, so a child the
     * parent has not recorded is included.
     */
    public static List<BlockPos> findLoadedChildrenForParent(ServerLevel level, BlockPos parentPos) {
        if (level == null || parentPos == null) {
            return List.of();
        }
        List<BlockPos> children = new ArrayList<>();
        synchronized (LOADED_STORAGE_LINKS) {
            LinkedHashSet<Long> positions = LOADED_STORAGE_LINKS.get(level);
            if (positions == null || positions.isEmpty()) {
                return List.of();
            }
            List<Long> stale = new ArrayList<>();
            for (long packed : positions) {
                BlockPos pos = BlockPos.of(packed);
                if (!level.hasChunkAt(pos)) {
                    continue;
                }
                if (!(level.getBlockEntity(pos) instanceof EconomicLinkBlockEntity link) || !link.isStorageNode()) {
                    stale.add(packed);
                    continue;
                }
                if (parentPos.equals(link.getParentLinkPos())) {
                    children.add(pos);
                }
            }
            positions.removeAll(stale);
        }
        return List.copyOf(children);
    }

    /**
     * Server only. Non-storage modes count zero slots and items. E.g. a storage node whose loaded
     * parent lists it, with no stock binding, no inventory and two children, gives active, no
     * error, ONLINE_RELAY; the same node with an unloaded parent gives error and UPSTREAM_MISSING.
     */
    private void refreshRuntimeState() {
        Level level = getLevel();
        if (level == null || level.isClientSide) {
            return;
        }

        int slots = this.mode == EconomicLinkMode.STORAGE ? computeStorageSlots() : 0;
        long items = this.mode == EconomicLinkMode.STORAGE ? computeStorageItems() : 0L;
        boolean active;
        boolean error;
        String nextDiagnostic;
        if (this.mode == EconomicLinkMode.UNCONFIGURED) {
            active = false;
            error = false;
            nextDiagnostic = "NOT_CONFIGURED";
        } else if (this.mode == EconomicLinkMode.SCREEN) {
            BlockPos controllerPos = getControllerPos();
            boolean controllerPresent = controllerPos != null
                    && level.hasChunkAt(controllerPos)
                    && level.getBlockEntity(controllerPos) instanceof EconomicControllerBlockEntity;
            active = controllerPresent && !this.screenPositions.isEmpty();
            error = hasController() && (!controllerPresent || this.screenPositions.isEmpty());
            nextDiagnostic = !controllerPresent
                    ? "UPSTREAM_MISSING"
                    : this.screenPositions.isEmpty()
                    ? "SCREEN_TARGET_MISSING"
                    : "ONLINE_SCREEN";
        } else {
            // Without a controller or parent the node is neither active nor in error
            // (NOT_CONNECTED); once configured, the first failing check sets the diagnostic, in
            // the order written.
            boolean upstreamConfigured = hasController() || hasParentLink();
            boolean upstreamPresent = isUpstreamPresent(level);
            boolean logisticsIssue = hasCreateStockLinkBinding() && !isCreateStockLinkOnline();
            active = upstreamConfigured && upstreamPresent && !logisticsIssue && (slots > 0 || !this.childLinkPositions.isEmpty());
            error = upstreamConfigured && (!upstreamPresent || logisticsIssue || (slots == 0 && this.childLinkPositions.isEmpty()));
            nextDiagnostic = !upstreamConfigured
                    ? "NOT_CONNECTED"
                    : !upstreamPresent
                    ? "UPSTREAM_MISSING"
                    : logisticsIssue
                    ? "LOGISTICS_LINK_MISSING"
                    : slots > 0
                    ? "ONLINE_STORAGE"
                    : !this.childLinkPositions.isEmpty()
                    ? "ONLINE_RELAY"
                    : "NO_LOCAL_STORAGE";
        }

        // Compared before the fields are overwritten; a block-state change below also counts as a
        // change.
        boolean changed = this.cachedStorageSlots != slots
                || this.cachedStorageItems != items
                || !nextDiagnostic.equals(this.diagnostic);
        this.cachedStorageSlots = slots;
        this.cachedStorageItems = items;
        this.diagnostic = nextDiagnostic;

        BlockState current = getBlockState();
        // The state is written only when ACTIVE or ERROR actually differ, to avoid a client update
        // every second.
        if (current.hasProperty(EconomicLinkBlock.ACTIVE) && current.hasProperty(EconomicLinkBlock.ERROR)) {
            boolean currentActive = current.getValue(EconomicLinkBlock.ACTIVE);
            boolean currentError = current.getValue(EconomicLinkBlock.ERROR);
            if (currentActive != active || currentError != error) {
                BlockState updated = current
                        .setValue(EconomicLinkBlock.ACTIVE, active)
                        .setValue(EconomicLinkBlock.ERROR, error);
                level.setBlock(getBlockPos(), updated, Block.UPDATE_CLIENTS);
                changed = true;
            }
        }

        // On a change the client is synced and the controller reconciles and refreshes its market;
        // otherwise the controller still reconciles this link each pass without a market notice.
        if (changed) {
            pulseActivity();
            sync();
            notifyConnectedController();
        } else {
            reconcileConnectedController();
        }
    }

    /**
     * A parent, when set, decides alone and the controller is not checked; the parent must be
     * loaded and list this node, so a one-sided link counts as missing.
     */
    private boolean isUpstreamPresent(Level level) {
        BlockPos parentPos = getParentLinkPos();
        if (parentPos != null) {
            if (!level.hasChunkAt(parentPos)
                    || !(level.getBlockEntity(parentPos) instanceof EconomicLinkBlockEntity parentLink)) {
                return false;
            }
            return parentLink.getChildLinkPositions().contains(getBlockPos());
        }
        BlockPos controllerPos = getControllerPos();
        return controllerPos != null
                && level.hasChunkAt(controllerPos)
                && level.getBlockEntity(controllerPos) instanceof EconomicControllerBlockEntity;
    }

    /**
     * Walks up from the proposed parent and reports a cycle if it reaches this node. E.g. with B's
     * parent A, proposing B as A's parent: B is not A, B's parent is A, so true. An unloaded or
     * non-link position ends the walk with false, and the visited set stops loops that do not pass
     * through this node.
     */
    public boolean wouldCreateCycle(Level level, BlockPos proposedParentPos) {
        if (level == null || proposedParentPos == null) {
            return false;
        }
        BlockPos cursor = proposedParentPos;
        Set<Long> visited = new HashSet<>();
        while (cursor != null && visited.add(cursor.asLong())) {
            if (cursor.equals(getBlockPos())) {
                return true;
            }
            if (!level.hasChunkAt(cursor)
                    || !(level.getBlockEntity(cursor) instanceof EconomicLinkBlockEntity link)) {
                return false;
            }
            cursor = link.getParentLinkPos();
        }
        return false;
    }

    /**
     * Starts a fresh visited set for one walk of the subtree.
     */
    public void propagateControllerToSubtree(ServerLevel serverLevel, @Nullable BlockPos controllerPos) {
        propagateControllerToSubtree(serverLevel, controllerPos, new HashSet<>());
    }

    /**
     * The visited check ends recursion on a repeated position. Each node takes the controller and
     * storage mode, and each loaded child has its parent pointer rewritten to this node before it
     * recurses; unloaded children are not updated.
     */
    private void propagateControllerToSubtree(ServerLevel serverLevel, @Nullable BlockPos controllerPos, Set<Long> visited) {
        if (!visited.add(getBlockPos().asLong())) {
            return;
        }
        this.controllerPos = controllerPos == null ? Long.MIN_VALUE : controllerPos.asLong();
        ensureStorageNode();
        sync();
        for (BlockPos childPos : getChildLinkPositions()) {
            if (serverLevel.hasChunkAt(childPos)
                    && serverLevel.getBlockEntity(childPos) instanceof EconomicLinkBlockEntity child) {
                child.parentLinkPos = getBlockPos().asLong();
                child.propagateControllerToSubtree(serverLevel, controllerPos, visited);
            }
        }
    }

    /**
     * Server only; the registry entry is dropped first. A storage node leaves its loaded parent,
     * or else its controller's direct links, orphans each loaded child with the controller
     * cleared, then notifies the controller it had. A screen link reports its position and id to
     * the controller; unconfigured links notify nothing.
     */
    public void onRemoved() {
        Level level = this.level;
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        unregisterLoadedLink(serverLevel, getBlockPos());

        BlockPos controllerPos = getControllerPos();
        if (this.mode == EconomicLinkMode.STORAGE) {
            BlockPos parentPos = getParentLinkPos();
            if (parentPos != null
                    && serverLevel.hasChunkAt(parentPos)
                    && serverLevel.getBlockEntity(parentPos) instanceof EconomicLinkBlockEntity parentLink) {
                parentLink.removeChildLink(getBlockPos());
            } else if (controllerPos != null
                    && serverLevel.hasChunkAt(controllerPos)
                    && serverLevel.getBlockEntity(controllerPos) instanceof EconomicControllerBlockEntity controller) {
                controller.unlinkStorageLink(getBlockPos(), false);
            }
            for (BlockPos childPos : new ArrayList<>(getChildLinkPositions())) {
                if (serverLevel.hasChunkAt(childPos)
                        && serverLevel.getBlockEntity(childPos) instanceof EconomicLinkBlockEntity child) {
                    child.parentLinkPos = Long.MIN_VALUE;
                    child.propagateControllerToSubtree(serverLevel, null);
                    child.sync();
                }
            }
            this.childLinkPositions.clear();
            notifyControllerAt(serverLevel, controllerPos);
            return;
        }

        if (this.mode == EconomicLinkMode.SCREEN && controllerPos != null && serverLevel.hasChunkAt(controllerPos)
                && serverLevel.getBlockEntity(controllerPos) instanceof EconomicControllerBlockEntity controller) {
            controller.markLinkRemoved(getBlockPos(), getLinkId());
        }
    }

    /**
     * Only acts for storage nodes on the server. This node's own fields are not reset; callers
     * such as configure and clearConfiguration do that. With detachChildren false the children
     * keep their relation.
     */
    private void detachStorageRelations(boolean detachChildren) {
        if (this.mode != EconomicLinkMode.STORAGE) {
            return;
        }
        Level level = getLevel();
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        BlockPos parentPos = getParentLinkPos();
        if (parentPos != null
                && serverLevel.hasChunkAt(parentPos)
                && serverLevel.getBlockEntity(parentPos) instanceof EconomicLinkBlockEntity parentLink) {
            parentLink.removeChildLink(getBlockPos());
        }
        if (detachChildren) {
            for (BlockPos childPos : getChildLinkPositions()) {
                if (serverLevel.hasChunkAt(childPos)
                        && serverLevel.getBlockEntity(childPos) instanceof EconomicLinkBlockEntity child) {
                    child.parentLinkPos = Long.MIN_VALUE;
                    child.propagateControllerToSubtree(serverLevel, null);
                }
            }
        }
    }

    /**
     * With a loaded controller it reconciles this link and then announces a market change; the
     * second path only sends the market notice through notifyControllerAt.
     */
    private void notifyConnectedController() {
        Level level = getLevel();
        BlockPos controllerPos = getControllerPos();
        if (level instanceof ServerLevel serverLevel
                && controllerPos != null
                && serverLevel.hasChunkAt(controllerPos)
                && serverLevel.getBlockEntity(controllerPos) instanceof EconomicControllerBlockEntity controller) {
            controller.reconcileStorageLink(this);
            controller.notifyMarketChanged();
            return;
        }
        if (level instanceof ServerLevel serverLevel) {
            notifyControllerAt(serverLevel, controllerPos);
        }
    }

    /**
     * Reconcile without a market-changed notice, used when a refresh found nothing new.
     */
    private void reconcileConnectedController() {
        Level level = getLevel();
        BlockPos controllerPos = getControllerPos();
        if (level instanceof ServerLevel serverLevel
                && controllerPos != null
                && serverLevel.hasChunkAt(controllerPos)
                && serverLevel.getBlockEntity(controllerPos) instanceof EconomicControllerBlockEntity controller) {
            controller.reconcileStorageLink(this);
        }
    }

    /**
     * Silently skips a null, unloaded or non-controller position.
     */
    private static void notifyControllerAt(ServerLevel level, @Nullable BlockPos controllerPos) {
        if (controllerPos != null
                && level.hasChunkAt(controllerPos)
                && level.getBlockEntity(controllerPos) instanceof EconomicControllerBlockEntity controller) {
            controller.notifyMarketChanged();
        }
    }

    /**
     * setChanged marks the new id for saving so it survives reloads.
     */
    private void ensureLinkId() {
        if (this.linkId == null || this.linkId.isBlank()) {
            this.linkId = UUID.randomUUID().toString();
            setChanged();
        }
    }

    /**
     * setChanged marks the entity for saving; on the server, sendBlockUpdated with unchanged old
     * and new state makes clients receive the update packet built from getUpdateTag.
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
     * ISO control characters are dropped, collection stops at 32 kept characters, and the result
     * is then trimmed, so leading spaces use up the limit. E.g. "  Main\tVault  " becomes "
     * MainVault  " and then "MainVault".
     */
    private static String sanitizeName(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < value.length() && result.length() < 32; index++) {
            char character = value.charAt(index);
            if (Character.isISOControl(character)) {
                continue;
            }
            result.append(character);
        }
        return result.toString().trim();
    }

    /**
     * Negative caches are clamped to zero, and absent positions are left out so loading restores
     * Long.MIN_VALUE. The diagnostic goes through getDiagnosticCode, so a blank code is saved as
     * UNKNOWN.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString(LINK_ID_TAG, this.linkId == null ? "" : this.linkId);
        tag.putString(DISPLAY_NAME_TAG, this.displayName == null ? "" : this.displayName);
        tag.putString(MODE_TAG, this.mode.name());
        tag.putInt(CACHED_STORAGE_SLOTS_TAG, Math.max(0, this.cachedStorageSlots));
        tag.putLong(CACHED_STORAGE_ITEMS_TAG, Math.max(0L, this.cachedStorageItems));
        tag.putString(DIAGNOSTIC_TAG, getDiagnosticCode());
        if (hasController()) {
            tag.putLong(CONTROLLER_POS_TAG, this.controllerPos);
        }
        if (hasParentLink()) {
            tag.putLong(PARENT_LINK_POS_TAG, this.parentLinkPos);
        }
        if (hasCreateStockLinkBinding()) {
            tag.putLong(CREATE_STOCK_LINK_POS_TAG, this.createStockLinkPos);
        }
        long[] children = new long[this.childLinkPositions.size()];
        int childIndex = 0;
        for (long packed : this.childLinkPositions) {
            children[childIndex++] = packed;
        }
        tag.putLongArray(CHILD_LINK_POSITIONS_TAG, children);
        long[] screens = new long[this.screenPositions.size()];
        for (int index = 0; index < this.screenPositions.size(); index++) {
            screens[index] = this.screenPositions.get(index);
        }
        tag.putLongArray(SCREEN_POSITIONS_TAG, screens);
    }

    /**
     * Missing strings read back as empty. Without a mode tag, stored screen positions imply SCREEN
     * and none imply UNCONFIGURED.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.linkId = tag.getString(LINK_ID_TAG);
        this.displayName = tag.getString(DISPLAY_NAME_TAG);
        this.controllerPos = tag.contains(CONTROLLER_POS_TAG) ? tag.getLong(CONTROLLER_POS_TAG) : Long.MIN_VALUE;
        this.parentLinkPos = tag.contains(PARENT_LINK_POS_TAG) ? tag.getLong(PARENT_LINK_POS_TAG) : Long.MIN_VALUE;
        this.createStockLinkPos = tag.contains(CREATE_STOCK_LINK_POS_TAG) ? tag.getLong(CREATE_STOCK_LINK_POS_TAG) : Long.MIN_VALUE;
        this.childLinkPositions.clear();
        for (long packed : tag.getLongArray(CHILD_LINK_POSITIONS_TAG)) {
            this.childLinkPositions.add(packed);
        }
        this.screenPositions.clear();
        for (long packed : tag.getLongArray(SCREEN_POSITIONS_TAG)) {
            this.screenPositions.add(packed);
        }
        this.mode = tag.contains(MODE_TAG)
                ? EconomicLinkMode.byName(tag.getString(MODE_TAG))
                : this.screenPositions.isEmpty() ? EconomicLinkMode.UNCONFIGURED : EconomicLinkMode.SCREEN;
        this.cachedStorageSlots = Math.max(0, tag.getInt(CACHED_STORAGE_SLOTS_TAG));
        this.cachedStorageItems = Math.max(0L, tag.getLong(CACHED_STORAGE_ITEMS_TAG));
        this.diagnostic = tag.contains(DIAGNOSTIC_TAG) ? tag.getString(DIAGNOSTIC_TAG) : "NOT_CONFIGURED";
        // Registration needs a server level; when none is set yet, setLevel performs it once the
        // level is assigned.
        if (this.level instanceof ServerLevel serverLevel) {
            registerLoadedLink(serverLevel, this);
        }
    }

    /**
     * Sends the full saved data, so clients get the cached counts and diagnostic the getters rely
     * on.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    /**
     * Loads the client copy; on a client level nothing is registered because it is not a
     * ServerLevel.
     */
    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    @Nullable
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from getUpdateTag, so block updates carry the same data.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
