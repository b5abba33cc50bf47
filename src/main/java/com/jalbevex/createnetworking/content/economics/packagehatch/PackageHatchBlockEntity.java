/*
 * Stores up to 27 delivered packages for one pickup station of a linked economic controller and
 * hands them to the owner of the matching trade order. applyStationBinding links the hatch to a
 * controller, network and station. Packages enter through the item handler capability or
 * insertPackage, filtered by acceptsPackage, and rescanPackages reports accepted ones to the
 * controller on content change, on load and every 20 ticks. authorize opens the door for a timed
 * window, and claimAuthorizedPackage moves one matching stack to the player. The loading flag
 * stops rescans and syncs during bulk inventory changes.
 */
package com.jalbevex.createnetworking.content.economics.packagehatch;

import com.jalbevex.createnetworking.content.economics.common.OwnedEconomicsBlockEntity;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.content.economics.item.OrderTicketItem;
import com.jalbevex.createnetworking.content.economics.order.OrderAddress;
import com.jalbevex.createnetworking.content.economics.order.PickupStationBinding;
import com.jalbevex.createnetworking.content.economics.order.TradeOrderRecord;
import com.jalbevex.createnetworking.registry.ModBlockEntities;
import com.simibubi.create.content.logistics.box.PackageItem;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class PackageHatchBlockEntity extends OwnedEconomicsBlockEntity implements Container {
    /**
     * Slot count of the package inventory, shared by the item handler and the Container view.
     */
    public static final int INVENTORY_SIZE = 27;
    /**
     * Authorization window of 200 ticks, which is 10 seconds at 20 ticks per second.
     */
    public static final int AUTHORIZATION_TICKS = 20 * 10;
    /**
     * Number of ticks the door takes to fully open or close in getDoorProgress.
     */
    public static final int DOOR_ANIMATION_TICKS = 10;

    /**
     * NBT keys used both for saving to disk and for the client update tag.
     */
    private static final String INSTALLATION_TAG = "InstallationId";
    private static final String CONTROLLER_TAG = "ControllerPos";
    private static final String NETWORK_TAG = "NetworkId";
    private static final String STATION_TAG = "StationId";
    private static final String STATION_NUMBER_TAG = "StationNumber";
    private static final String INTERFACE_TAG = "InterfacePos";
    private static final String INVENTORY_TAG = "Packages";
    private static final String AUTH_PLAYER_TAG = "AuthorizedPlayer";
    private static final String AUTH_ORDER_TAG = "AuthorizedOrder";
    private static final String AUTH_UNTIL_TAG = "AuthorizedUntil";
    private static final String DOOR_OPEN_TAG = "DoorOpen";
    private static final String DOOR_CHANGE_TAG = "DoorChange";
    private static final String DISPLAY_PACKAGE_TAG = "DisplayPackage";

    private String installationId = UUID.randomUUID().toString();
    /**
     * Long.MIN_VALUE marks the hatch as not linked; getLinkedControllerPos turns it into null.
     */
    private long linkedControllerPos = Long.MIN_VALUE;
    private String networkId = "";
    private String stationId = "";
    private int stationNumber;
    /**
     * Uses the same Long.MIN_VALUE sentinel as linkedControllerPos when no interface is bound.
     */
    private long interfacePos = Long.MIN_VALUE;
    /**
     * This same handler is exposed as the block's item capability, so external inserts go through
     * its filter.
     */
    private final PackageInventory packages = new PackageInventory();

    /**
     * The authorization fields are only meaningful together; clearAuthorization resets all of them
     * at once.
     */
    private String authorizedPlayerUuid = "";
    private UUID authorizedOrderId;
    /**
     * Game time at which authorization ends; -1 means none, which serverTick skips with its >= 0
     * check.
     */
    private long authorizationUntil = -1L;
    private boolean doorOpen;
    /**
     * Game time of the last door state flip, used as the start of the door animation.
     */
    private long doorChangeTick;
    /**
     * Copy of the stack for the authorized order, synced to clients for display; empty when no
     * order is authorized.
     */
    private ItemStack displayPackage = ItemStack.EMPTY;
    /**
     * While true, inventory change callbacks skip rescanPackages and sync, so bulk edits send one
     * update instead of one per slot.
     */
    private boolean loading;

    public PackageHatchBlockEntity(BlockPos position, BlockState state) {
        super(ModBlockEntities.PACKAGE_HATCH.get(), position, state);
    }

    /**
     * Registers the item handler for every side, so automation can insert only accepted packages
     * and can never extract.
     */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.PACKAGE_HATCH.get(),
                (blockEntity, side) -> ((PackageHatchBlockEntity) blockEntity).packages
        );
    }

    /**
     * Regenerates the id lazily if it is null or blank and marks the block dirty; saveAdditional
     * reads it through here, so the saved id is never blank.
     */
    public String getInstallationId() {
        if (installationId == null || installationId.isBlank()) {
            installationId = UUID.randomUUID().toString();
            setChanged();
        }
        return installationId;
    }

    public String getStationId() {
        return stationId;
    }

    public int getStationNumber() {
        return stationNumber;
    }

    public ItemStack getDisplayPackage() {
        return displayPackage;
    }

    public boolean isDoorOpen() {
        return doorOpen;
    }

    public String getAdminTitle() {
        // For example, station number 3 gives "Package Hatch - Station 03"; zero gives the plain
        // title.
        return stationNumber > 0 ? "Package Hatch - Station %02d".formatted(stationNumber) : "Package Hatch";
    }

    /**
     * Without a level, returns the final state directly. Otherwise it applies smoothstep to the
     * elapsed fraction: with a change at tick 100 and game time 105, elapsed is 0.5 and smooth is
     * 0.5; at tick 108, elapsed is 0.8 and smooth is 0.64 × 1.4 = 0.896. Closing reports 1 minus
     * that.
     */
    public float getDoorProgress(float partialTick) {
        Level level = getLevel();
        if (level == null) {
            return doorOpen ? 1.0F : 0.0F;
        }
        float elapsed = (level.getGameTime() + partialTick - doorChangeTick) / DOOR_ANIMATION_TICKS;
        float progress = Math.max(0.0F, Math.min(1.0F, elapsed));
        float smooth = progress * progress * (3.0F - 2.0F * progress);
        return doorOpen ? smooth : 1.0F - smooth;
    }

    /**
     * A null or blank id never matches, even when this hatch has no station set.
     */
    public boolean isStation(String otherStationId) {
        return otherStationId != null && !otherStationId.isBlank() && otherStationId.equals(stationId);
    }

    public @Nullable BlockPos getLinkedControllerPos() {
        return linkedControllerPos == Long.MIN_VALUE ? null : BlockPos.of(linkedControllerPos);
    }

    /**
     * Returns null unless the chunk is loaded, the block there is a controller on the same
     * network, and that controller still knows this station. Callers treat null as unlinked.
     */
    public @Nullable EconomicControllerBlockEntity getLinkedController() {
        Level level = getLevel();
        BlockPos controllerPos = getLinkedControllerPos();
        // hasChunkAt is checked first so the lookup is never made in an unloaded chunk.
        if (level == null || controllerPos == null || !level.hasChunkAt(controllerPos)) {
            return null;
        }
        if (!(level.getBlockEntity(controllerPos) instanceof EconomicControllerBlockEntity controller)
                || !controller.getNetworkId().equals(networkId)
                || controller.getPickupStation(stationId) == null) {
            return null;
        }
        return controller;
    }

    public void applyStationBinding(
            EconomicControllerBlockEntity controller,
            PickupStationBinding station,
            BlockPos interfacePos
    ) {
        // Records the binding, then rescans so packages already in the hatch are reported to the
        // new controller, then syncs.
        this.linkedControllerPos = controller.getBlockPos().asLong();
        this.networkId = controller.getNetworkId();
        this.stationId = station.id();
        this.stationNumber = station.number();
        this.interfacePos = interfacePos.asLong();
        rescanPackages();
        sync();
    }

    /**
     * Resets every link field to its sentinel and ends any authorization; stored packages stay in
     * the hatch.
     */
    public void clearStationBinding() {
        linkedControllerPos = Long.MIN_VALUE;
        networkId = "";
        stationId = "";
        stationNumber = 0;
        interfacePos = Long.MIN_VALUE;
        clearAuthorization();
        sync();
    }

    public ItemStack insertPackage(ItemStack stack) {
        // Works on a copy so the caller's stack is untouched; null is treated as empty.
        ItemStack remaining = stack == null ? ItemStack.EMPTY : stack.copy();
        // Fills slots in order through the filtered insertItem; a rejected package comes back
        // whole as the remainder.
        for (int slot = 0; slot < packages.getSlots() && !remaining.isEmpty(); slot++) {
            remaining = packages.insertItem(slot, remaining, false);
        }
        return remaining;
    }

    /**
     * Counts only completely empty slots, not room in partial stacks. For example, a count of 3
     * with 2 empty slots returns false; a count of zero or less returns true.
     */
    public boolean canAcceptPackageCount(int count) {
        int required = Math.max(0, count);
        if (required == 0) {
            return true;
        }
        int available = 0;
        for (int slot = 0; slot < packages.getSlots(); slot++) {
            if (packages.getStackInSlot(slot).isEmpty()) {
                available++;
                if (available >= required) {
                    return true;
                }
            }
        }
        return false;
    }

    public void dropStoredPackages() {
        Level level = getLevel();
        if (level == null || level.isClientSide) {
            return;
        }

        // loading is held so clearing each slot does not trigger a rescan and sync; the finally
        // block restores it even if a drop throws.
        loading = true;
        try {
            for (int slot = 0; slot < packages.getSlots(); slot++) {
                ItemStack stack = packages.getStackInSlot(slot);
                if (!stack.isEmpty()) {
                    // Drops a copy at the block centre before the slot is emptied, so the item
                    // survives the clear.
                    Containers.dropItemStack(level, getBlockPos().getX() + 0.5, getBlockPos().getY() + 0.5, getBlockPos().getZ() + 0.5, stack.copy());
                    packages.setStackInternal(slot, ItemStack.EMPTY);
                }
            }
        } finally {
            loading = false;
        }
        // A single clearAuthorization sync covers all the cleared slots.
        clearAuthorization();
    }

    /**
     * Succeeds only when the linked controller has the order, the order's owner UUID string equals
     * the player's, the order's station is this one, and a stored package is addressed to that
     * order.
     */
    public boolean authorize(Player player, UUID orderId) {
        EconomicControllerBlockEntity controller = getLinkedController();
        if (controller == null || player == null || orderId == null) {
            return false;
        }
        TradeOrderRecord order = controller.getTradeOrder(orderId);
        if (order == null
                || !order.ownerUuid().equals(player.getUUID().toString())
                || !order.stationId().equals(stationId)) {
            return false;
        }

        ItemStack match = findPackageForOrder(orderId);
        if (match.isEmpty()) {
            return false;
        }

        authorizedPlayerUuid = player.getUUID().toString();
        authorizedOrderId = orderId;
        Level level = getLevel();
        // Authorization runs for 200 ticks from now; without a level it counts from tick 0.
        authorizationUntil = (level == null ? 0L : level.getGameTime()) + AUTHORIZATION_TICKS;
        displayPackage = match.copy();
        setDoorOpen(true);
        sync();
        return true;
    }

    /**
     * A failed authorization check only messages the player. A missing controller or package ends
     * the authorization.
     */
    public boolean claimAuthorizedPackage(Player player) {
        if (!isAuthorized(player)) {
            if (player != null) {
                player.displayClientMessage(
                        Component.literal("Scan the matching Order Ticket first.").withStyle(ChatFormatting.YELLOW),
                        true
                );
            }
            return false;
        }

        EconomicControllerBlockEntity controller = getLinkedController();
        if (controller == null || authorizedOrderId == null) {
            clearAuthorization();
            return false;
        }

        int slot = findPackageSlot(authorizedOrderId);
        if (slot < 0) {
            clearAuthorization();
            return false;
        }

        ItemStack stored = packages.getStackInSlot(slot);
        ItemStack handedOut = stored.copy();
        // If the player's inventory rejects the package, the slot and the authorization stay
        // unchanged, so the player can retry within the window.
        if (!player.getInventory().add(handedOut)) {
            player.displayClientMessage(
                    Component.literal("Your inventory has no free slot for this package.").withStyle(ChatFormatting.RED),
                    true
            );
            return false;
        }

        // The key is built before the slot is emptied because it reads package data from the
        // stored stack.
        String packageKey = packageKey(authorizedOrderId, stored);
        // This internal set fires onContentsChanged, which rescans and syncs because loading is
        // false here.
        packages.setStackInternal(slot, ItemStack.EMPTY);
        controller.markPackageClaimed(authorizedOrderId, packageKey);
        TradeOrderRecord order = controller.getTradeOrder(authorizedOrderId);
        // The ticket is consumed only once the controller reports the whole order completed, not
        // after each package.
        if (order != null && order.isCompleted()) {
            consumeTicket(player, authorizedOrderId);
        }

        // With more packages for the same order, the authorization continues and the display
        // switches to the next one.
        ItemStack nextPackage = findPackageForOrder(authorizedOrderId);
        if (nextPackage.isEmpty()) {
            clearAuthorization();
        } else {
            displayPackage = nextPackage.copy();
            sync();
        }
        player.displayClientMessage(Component.literal("Package collected.").withStyle(ChatFormatting.GREEN), true);
        return true;
    }

    /**
     * Asks the controller to drop this hatch's position before clearing the local binding;
     * clearStationBinding runs even when no controller is found.
     */
    public void disconnectControllerLink(ServerLevel level) {
        EconomicControllerBlockEntity controller = getLinkedController();
        if (controller != null) {
            controller.unlinkPickupStation(getBlockPos(), true);
        }
        clearStationBinding();
    }

    /**
     * Runs only on the server. It expires authorization once game time reaches the deadline.
     */
    public static void serverTick(Level level, BlockPos position, BlockState state, PackageHatchBlockEntity hatch) {
        if (level.isClientSide) {
            return;
        }
        long time = level.getGameTime();
        if (hatch.authorizationUntil >= 0L && time >= hatch.authorizationUntil) {
            hatch.clearAuthorization();
        }
        // Rescans once every 20 ticks, so the controller is told about packages even when the
        // inventory has not changed.
        if (time % 20L == 0L) {
            hatch.rescanPackages();
        }
    }

    /**
     * Valid only for the same player UUID and while game time has not passed authorizationUntil.
     */
    private boolean isAuthorized(Player player) {
        Level level = getLevel();
        return player != null
                && authorizedOrderId != null
                && authorizedPlayerUuid.equals(player.getUUID().toString())
                && level != null
                && authorizationUntil >= level.getGameTime();
    }

    private void clearAuthorization() {
        authorizedPlayerUuid = "";
        authorizedOrderId = null;
        authorizationUntil = -1L;
        displayPackage = ItemStack.EMPTY;
        setDoorOpen(false);
        sync();
    }

    /**
     * The change tick is recorded only on a real flip, so repeated calls with the same state do
     * not restart the animation.
     */
    private void setDoorOpen(boolean open) {
        if (doorOpen == open) {
            return;
        }
        doorOpen = open;
        Level level = getLevel();
        doorChangeTick = level == null ? 0L : level.getGameTime();
    }

    /**
     * Returns the live stored stack, not a copy; callers copy it before keeping it.
     */
    private ItemStack findPackageForOrder(UUID orderId) {
        int slot = findPackageSlot(orderId);
        return slot < 0 ? ItemStack.EMPTY : packages.getStackInSlot(slot);
    }

    /**
     * Returns the first slot whose package address parses and names the order, or -1 if none does.
     */
    private int findPackageSlot(UUID orderId) {
        for (int slot = 0; slot < packages.getSlots(); slot++) {
            ItemStack stack = packages.getStackInSlot(slot);
            Optional<OrderAddress> address = OrderAddress.parse(PackageItem.getAddress(stack));
            if (!stack.isEmpty() && address.isPresent() && address.get().orderId().equals(orderId)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * The hatch must be bound, the stack must be a package with a parsable address for this
     * network and station, and the linked controller must hold that order for this station and not
     * yet completed. Once an order completes, its packages are no longer accepted or reported.
     */
    private boolean acceptsPackage(ItemStack stack) {
        if (!PackageItem.isPackage(stack) || stationId.isBlank() || networkId.isBlank()) {
            return false;
        }
        Optional<OrderAddress> parsed = OrderAddress.parse(PackageItem.getAddress(stack));
        if (parsed.isEmpty()) {
            return false;
        }
        OrderAddress address = parsed.get();
        if (!networkId.equals(address.networkId()) || !stationId.equals(address.stationId())) {
            return false;
        }
        EconomicControllerBlockEntity controller = getLinkedController();
        TradeOrderRecord order = controller == null ? null : controller.getTradeOrder(address.orderId());
        return order != null && stationId.equals(order.stationId()) && !order.isCompleted();
    }

    /**
     * Skipped while loading or when no controller is linked. Each accepted package is reported
     * with its key, and it counts as final only when it is both the final package and the final
     * link.
     */
    private void rescanPackages() {
        if (loading) {
            return;
        }
        EconomicControllerBlockEntity controller = getLinkedController();
        if (controller == null) {
            return;
        }
        for (int slot = 0; slot < packages.getSlots(); slot++) {
            ItemStack stack = packages.getStackInSlot(slot);
            if (!acceptsPackage(stack)) {
                continue;
            }
            OrderAddress address = OrderAddress.parse(PackageItem.getAddress(stack)).orElse(null);
            if (address != null) {
                controller.markPackageArrived(
                        address.orderId(),
                        packageKey(address.orderId(), stack),
                        PackageItem.isFinal(stack) && PackageItem.isFinalLink(stack)
                );
            }
        }
    }

    /**
     * Joins the order id with the package's own order id, link index, index and both final flags,
     * separated by colons. Arrival and claim build the key from the same stack, so the controller
     * sees matching keys.
     */
    private static String packageKey(UUID orderId, ItemStack stack) {
        return orderId
                + ":"
                + PackageItem.getOrderId(stack)
                + ":"
                + PackageItem.getLinkIndex(stack)
                + ":"
                + PackageItem.getIndex(stack)
                + ":"
                + PackageItem.isFinal(stack)
                + ":"
                + PackageItem.isFinalLink(stack);
    }

    /**
     * Removes one ticket whose stored order id matches from the first such slot, then stops.
     */
    private static void consumeTicket(Player player, UUID orderId) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.getItem() instanceof OrderTicketItem && OrderTicketItem.getOrderId(stack).filter(orderId::equals).isPresent()) {
                stack.shrink(1);
                return;
            }
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // On the server, rescans after loading because loadAdditional keeps inventory callbacks
        // quiet, then pushes the state to clients.
        if (getLevel() != null && !getLevel().isClientSide) {
            rescanPackages();
            sync();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString(INSTALLATION_TAG, getInstallationId());
        tag.putLong(CONTROLLER_TAG, linkedControllerPos);
        tag.putString(NETWORK_TAG, networkId);
        tag.putString(STATION_TAG, stationId);
        tag.putInt(STATION_NUMBER_TAG, stationNumber);
        tag.putLong(INTERFACE_TAG, interfacePos);
        tag.put(INVENTORY_TAG, packages.serializeNBT(registries));
        tag.putString(AUTH_PLAYER_TAG, authorizedPlayerUuid);
        if (authorizedOrderId != null) {
            tag.putUUID(AUTH_ORDER_TAG, authorizedOrderId);
        }
        tag.putLong(AUTH_UNTIL_TAG, authorizationUntil);
        tag.putBoolean(DOOR_OPEN_TAG, doorOpen);
        tag.putLong(DOOR_CHANGE_TAG, doorChangeTick);
        if (!displayPackage.isEmpty()) {
            tag.put(DISPLAY_PACKAGE_TAG, displayPackage.save(registries));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A blank or missing id is replaced with a fresh random one.
        installationId = tag.getString(INSTALLATION_TAG);
        if (installationId.isBlank()) {
            installationId = UUID.randomUUID().toString();
        }
        // Missing keys fall back to the unlinked sentinel and -1 for authorization; the station
        // number is clamped to at least 0.
        linkedControllerPos = tag.contains(CONTROLLER_TAG) ? tag.getLong(CONTROLLER_TAG) : Long.MIN_VALUE;
        networkId = tag.getString(NETWORK_TAG);
        stationId = tag.getString(STATION_TAG);
        stationNumber = Math.max(0, tag.getInt(STATION_NUMBER_TAG));
        interfacePos = tag.contains(INTERFACE_TAG) ? tag.getLong(INTERFACE_TAG) : Long.MIN_VALUE;
        // loading is held while the inventory is restored, so any change callback during the
        // restore does no rescan or sync.
        loading = true;
        packages.deserializeNBT(registries, tag.getCompound(INVENTORY_TAG));
        loading = false;
        authorizedPlayerUuid = tag.getString(AUTH_PLAYER_TAG);
        authorizedOrderId = tag.hasUUID(AUTH_ORDER_TAG) ? tag.getUUID(AUTH_ORDER_TAG) : null;
        authorizationUntil = tag.contains(AUTH_UNTIL_TAG) ? tag.getLong(AUTH_UNTIL_TAG) : -1L;
        doorOpen = tag.getBoolean(DOOR_OPEN_TAG);
        doorChangeTick = tag.getLong(DOOR_CHANGE_TAG);
        displayPackage = tag.contains(DISPLAY_PACKAGE_TAG)
                ? ItemStack.parseOptional(registries, tag.getCompound(DISPLAY_PACKAGE_TAG))
                : ItemStack.EMPTY;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    @Override
    public @Nullable ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from getUpdateTag, so it carries the full saved state.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Marks the block dirty and, on the server, sends a block update that makes clients request
     * the update packet.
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
     * Container view over the same slots, which bypasses the handler's order filter and no-extract
     * rule.
     */
    @Override
    public int getContainerSize() {
        return packages.getSlots();
    }

    @Override
    public boolean isEmpty() {
        for (int slot = 0; slot < packages.getSlots(); slot++) {
            if (!packages.getStackInSlot(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < packages.getSlots() ? packages.getStackInSlot(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Uses the internal extract, because the public handler extract always returns empty.
        return slot >= 0 && slot < packages.getSlots() && amount > 0 ? packages.extractInternal(slot, amount) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot < 0 || slot >= packages.getSlots()) {
            return ItemStack.EMPTY;
        }
        ItemStack stored = packages.getStackInSlot(slot);
        if (stored.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Returns a copy and then empties the slot; the empty write still fires the change
        // callback.
        ItemStack removed = stored.copy();
        packages.setStackInternal(slot, ItemStack.EMPTY);
        return removed;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= packages.getSlots()) {
            return;
        }
        if (!stack.isEmpty() && !PackageItem.isPackage(stack)) {
            return;
        }
        ItemStack safeStack = stack.copy();
        if (!safeStack.isEmpty()) {
            int maxStackSize = safeStack.getMaxStackSize();
            safeStack.setCount(Math.min(safeStack.getCount(), maxStackSize));
        }
        packages.setStackInternal(slot, safeStack);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Checks only that the stack is a package, not that its address matches this station.
        return stack.isEmpty() || PackageItem.isPackage(stack);
    }

    @Override
    public boolean stillValid(Player player) {
        Level level = getLevel();
        return player != null
                && level != null
                && level.getBlockEntity(getBlockPos()) == this
                && canPlayerConfigure(player)
                && player.distanceToSqr(
                getBlockPos().getX() + 0.5,
                getBlockPos().getY() + 0.5,
                getBlockPos().getZ() + 0.5
        ) <= 64.0D;
    }

    @Override
    public void clearContent() {
        // Empties every slot with callbacks suppressed, then ends authorization and syncs once.
        loading = true;
        try {
            for (int slot = 0; slot < packages.getSlots(); slot++) {
                packages.setStackInternal(slot, ItemStack.EMPTY);
            }
        } finally {
            loading = false;
        }
        clearAuthorization();
        sync();
    }

    /**
     * Item handler whose public insert is gated by acceptsPackage and whose public extract always
     * yields nothing. The private helpers give the hatch's own code unrestricted access.
     */
    private final class PackageInventory extends ItemStackHandler {
        private PackageInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return acceptsPackage(stack);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (!acceptsPackage(stack)) {
                // A rejected stack is returned unchanged, so insertPackage reports all of it as
                // left over.
                return stack;
            }
            return super.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Automation can never pull packages out; only a player claim or the Container view
            // removes them.
            return ItemStack.EMPTY;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Every real change makes the controller re-check arrivals and updates clients, unless
            // a bulk operation holds loading.
            if (!loading) {
                rescanPackages();
                sync();
            }
        }

        private ItemStack extractInternal(int slot, int amount) {
            return super.extractItem(slot, amount, false);
        }

        private void setStackInternal(int slot, ItemStack stack) {
            // Goes through the parent's setStackInSlot, which skips validation but still fires
            // onContentsChanged.
            super.setStackInSlot(slot, stack);
        }
    }
}
