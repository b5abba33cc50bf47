/*
 * Keeps one controller's registry of pickup stations and of the trade orders placed against them.
 * Each station pairs an order interface block with a package hatch that have the same owner.
 * Binding, reconnecting, renaming and the periodic server tick write the station record back onto
 * both block entities and switch its online flag. Orders are looked up by UUID and move through
 * dispatch, failure, package arrival and claim by delegating to TradeOrderRecord. The public
 * mutators other than load call the controller's notifyOrderNetworkChanged after changing state.
 * save and load round-trip the station counter, the stations and the orders through NBT.
 */
package com.jalbevex.createnetworking.content.economics.order;

import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.content.economics.item.OrderTicketItem;
import com.jalbevex.createnetworking.content.economics.orderinterface.OrderInterfaceBlockEntity;
import com.jalbevex.createnetworking.content.economics.packagehatch.PackageHatchBlockEntity;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class EconomicOrderNetworkData {
    private static final String NEXT_STATION_TAG = "NextStationNumber";
    private static final String STATIONS_TAG = "Stations";
    private static final String ORDERS_TAG = "Orders";

    private final EconomicControllerBlockEntity controller;
    /**
     * Keyed by binding id. Insertion order decides which binding wins in findReusable and
     * getStationAt when several match.
     */
    private final LinkedHashMap<String, PickupStationBinding> stations = new LinkedHashMap<>();
    private final LinkedHashMap<UUID, TradeOrderRecord> orders = new LinkedHashMap<>();
    /**
     * Counter for display numbers. clearStations does not reset it, and loadStations raises it
     * above every loaded station's number.
     */
    private int nextStationNumber = 1;

    public EconomicOrderNetworkData(EconomicControllerBlockEntity controller) {
        this.controller = controller;
    }

    public PickupStationBinding bindStation(OrderInterfaceBlockEntity orderInterface, PackageHatchBlockEntity hatch, Player player) {
        // Both devices must have an owner, and the owners must be equal. Otherwise nothing is
        // created or stamped and null is returned. The player is only null-checked.
        if (orderInterface == null || hatch == null || player == null
            || !orderInterface.hasOwner() || !hatch.hasOwner()
            || !orderInterface.getOwnerUuid().equals(hatch.getOwnerUuid())) {
            return null;
        }

        String ownerUuid = orderInterface.getOwnerUuid();
        BlockPos interfacePos = orderInterface.getBlockPos();
        BlockPos hatchPos = hatch.getBlockPos();
        // Rebinding the same interface and hatch for the same owner reuses that binding, so its id
        // and number are kept and no second entry is added.
        PickupStationBinding binding = findReusable(interfacePos, hatchPos, ownerUuid);

        if (binding == null) {
            // Post-increment: with the counter at 3, the station gets number 3 and the default
            // name "Pickup Station 03", and the counter moves to 4.
            int number = nextStationNumber++;
            binding = new PickupStationBinding(
                java.util.UUID.randomUUID().toString(),
                number,
                String.format("Pickup Station %02d", number),
                ownerUuid,
                orderInterface.getInstallationId(),
                interfacePos,
                hatchPos,
                true,
                gameTime());
            stations.put(binding.id(), binding);
        } else {
            binding.updatePositions(interfacePos, hatchPos);
            // A reused binding is switched online and its last-seen tick refreshed, even if a
            // position check had marked it offline.
            binding.markOnline(gameTime());
        }

        // Both blocks are stamped with the binding, each given the other's position, before
        // listeners are notified.
        orderInterface.applyStationBinding(controller, binding, hatchPos);
        hatch.applyStationBinding(controller, binding, interfacePos);
        controller.notifyOrderNetworkChanged();
        return binding;
    }

    public boolean reconnectStation(OrderInterfaceBlockEntity orderInterface, PackageHatchBlockEntity hatch) {
        // Only the interface's owner is checked, and no binding is ever created here. Returns
        // false for a pair that has no existing binding for that owner.
        if (orderInterface == null || hatch == null || !orderInterface.hasOwner()) {
            return false;
        }

        PickupStationBinding binding = findReusable(orderInterface.getBlockPos(), hatch.getBlockPos(), orderInterface.getOwnerUuid());
        if (binding == null) {
            return false;
        }

        binding.markOnline(gameTime());
        orderInterface.applyStationBinding(controller, binding, hatch.getBlockPos());
        hatch.applyStationBinding(controller, binding, orderInterface.getBlockPos());
        controller.notifyOrderNetworkChanged();
        return true;
    }

    public void markStationOffline(BlockPos devicePos) {
        if (devicePos == null) {
            return;
        }

        // Every binding that uses this position as either device is switched offline. A
        // notification fires only for bindings that were online.
        for (PickupStationBinding binding : stations.values()) {
            if (binding.interfacePos().equals(devicePos) || binding.hatchPos().equals(devicePos)) {
                if (binding.online()) {
                    binding.markOffline();
                    controller.notifyOrderNetworkChanged();
                }
            }
        }
    }

    /**
     * Orders and the station number counter are left untouched.
     */
    public void clearStations() {
        stations.clear();
        controller.notifyOrderNetworkChanged();
    }

    public PickupStationBinding getStation(String stationId) {
        return stationId == null ? null : stations.get(stationId);
    }

    public PickupStationBinding getStationAt(BlockPos pos) {
        if (pos == null) {
            return null;
        }
        // Returns the first binding, in insertion order, whose interface or hatch sits at pos.
        for (PickupStationBinding binding : stations.values()) {
            if (binding.interfacePos().equals(pos) || binding.hatchPos().equals(pos)) {
                return binding;
            }
        }
        return null;
    }

    public List<PickupStationBinding> getStations() {
        // Sorted by station number ascending. Stream.toList returns an unmodifiable list.
        return stations.values().stream()
            .sorted(Comparator.comparingInt(PickupStationBinding::number))
            .toList();
    }

    public List<PickupStationBinding> getOnlineStations() {
        return stations.values().stream()
            .filter(PickupStationBinding::online)
            .sorted(Comparator.comparingInt(PickupStationBinding::number))
            .toList();
    }

    public boolean renameStation(String stationId, String requestedName) {
        PickupStationBinding binding = getStation(stationId);
        if (binding == null) {
            return false;
        }

        String before = binding.name();
        binding.setName(requestedName);
        // setName sanitizes its input, so the comparison uses the stored result. For example,
        // requesting "  Depot  " when the name is already "Depot" returns false and sends no
        // notification.
        if (before.equals(binding.name())) {
            return false;
        }

        Level level = controller.getLevel();
        // The interface's stored name is updated only if its chunk is loaded and it still carries
        // this station id. The registry rename applies either way.
        if (level != null
            && level.hasChunkAt(binding.interfacePos())
            && level.getBlockEntity(binding.interfacePos()) instanceof OrderInterfaceBlockEntity orderInterface
            && orderInterface.isStation(binding.id())) {
            orderInterface.updateStationName(binding.name());
        }
        controller.notifyOrderNetworkChanged();
        return true;
    }

    public boolean discardOrder(UUID orderId) {
        // Removes the order whatever its status.
        if (orderId == null || orders.remove(orderId) == null) {
            return false;
        }
        controller.notifyOrderNetworkChanged();
        return true;
    }

    public TradeOrderRecord createOrder(Player player, String stationId) {
        PickupStationBinding station = getStation(stationId);
        // Orders can only be created for a known station that is currently online.
        if (player == null || station == null || !station.online()) {
            return null;
        }
        TradeOrderRecord order = new TradeOrderRecord(
            UUID.randomUUID(),
            player.getUUID().toString(),
            player.getName().getString(),
            stationId,
            gameTime());
        orders.put(order.id(), order);
        controller.notifyOrderNetworkChanged();
        return order;
    }

    public TradeOrderRecord getOrder(UUID orderId) {
        return orderId == null ? null : orders.get(orderId);
    }

    public boolean markDispatched(UUID orderId) {
        TradeOrderRecord order = getOrder(orderId);
        if (order == null) {
            return false;
        }
        order.markDispatched();
        controller.notifyOrderNetworkChanged();
        return true;
    }

    public boolean markFailed(UUID orderId, String reason) {
        TradeOrderRecord order = getOrder(orderId);
        if (order == null) {
            return false;
        }
        order.markFailed(reason);
        controller.notifyOrderNetworkChanged();
        return true;
    }

    public boolean registerPackageArrival(UUID orderId, String packageKey, boolean finalPackage) {
        TradeOrderRecord order = getOrder(orderId);
        // Notifies only when TradeOrderRecord accepts the arrival. A rejected arrival or an
        // unknown order returns false.
        if (order == null || !order.registerArrival(packageKey, finalPackage)) {
            return false;
        }
        controller.notifyOrderNetworkChanged();
        return true;
    }

    public boolean registerPackageClaim(UUID orderId, String packageKey) {
        TradeOrderRecord order = getOrder(orderId);
        if (order == null || !order.registerClaim(packageKey)) {
            return false;
        }
        controller.notifyOrderNetworkChanged();
        return true;
    }

    public List<TradeOrderRecord> getActiveOrdersForStation(String stationId) {
        if (stationId == null || stationId.isBlank()) {
            return List.of();
        }
        // Active means any status other than COMPLETED. Results are sorted oldest first by
        // creation tick.
        return orders.values().stream()
            .filter(order -> stationId.equals(order.stationId()))
            .filter(order -> order.status() != TradeOrderStatus.COMPLETED)
            .sorted(Comparator.comparingLong(TradeOrderRecord::createdGameTime))
            .toList();
    }

    public List<TradeOrderRecord> getActiveOrdersForOwner(String ownerUuid, String stationId) {
        if (ownerUuid == null || ownerUuid.isBlank()) {
            return List.of();
        }
        return orders.values().stream()
            .filter(order -> ownerUuid.equals(order.ownerUuid()))
            .filter(order -> stationId == null || stationId.isBlank() || stationId.equals(order.stationId()))
            .filter(order -> order.status() != TradeOrderStatus.COMPLETED)
            .sorted(Comparator.comparingLong(TradeOrderRecord::createdGameTime).reversed())
            .toList();
    }

    public int getClaimableOrderCount(String stationId) {
        int count = 0;
        for (TradeOrderRecord order : orders.values()) {
            // stationId must be non-null because equals is called on it.
            if (stationId.equals(order.stationId()) && order.isClaimable()) {
                count++;
            }
        }
        // Capped at 15, so 20 claimable orders report 15.
        return Math.min(15, count);
    }

    public boolean validateTicket(ItemStack ticket, Player player, String stationId) {
        if (!OrderTicketItem.isIssued(ticket) || player == null) {
            return false;
        }
        // A ticket without an order id gives null, and getOrder(null) returns null, so the check
        // fails.
        UUID orderId = OrderTicketItem.getOrderId(ticket).orElse(null);
        TradeOrderRecord order = getOrder(orderId);
        // The order and the ticket must both point at stationId, the order must belong to this
        // player and not be completed, and the ticket must carry this controller's network id.
        return order != null
            && !order.isCompleted()
            && order.ownerUuid().equals(player.getUUID().toString())
            && order.stationId().equals(stationId)
            && OrderTicketItem.getNetworkId(ticket).equals(controller.getNetworkId())
            && OrderTicketItem.getStationId(ticket).equals(stationId);
    }

    public String getOrderAddress(UUID orderId) {
        TradeOrderRecord order = getOrder(orderId);
        // Unknown orders yield an empty string rather than null.
        return order == null ? "" : new OrderAddress(controller.getNetworkId(), order.stationId(), order.id()).encode();
    }

    public void serverTick(long gameTime) {
        // Station presence is only re-checked once every 20 ticks.
        if (gameTime % 20L != 0L) {
            return;
        }

        Level level = controller.getLevel();
        if (level == null) {
            return;
        }

        // Gathers changes over the whole pass so at most one notification is sent per check.
        boolean changed = false;
        for (PickupStationBinding binding : stations.values()) {
            boolean wasOnline = binding.online();
            boolean present = false;
            // A station counts as present only under several conditions. Both chunks must be
            // loaded and both block entities must be of the right types. Both must be owned by the
            // binding's owner. At least one device must carry this station id, and the other must
            // carry it or be unbound. For example, an interface carrying the id with a blank hatch
            // is present. A hatch carrying another station's id is not.
            if (level.hasChunkAt(binding.interfacePos())
                && level.hasChunkAt(binding.hatchPos())
                && level.getBlockEntity(binding.interfacePos()) instanceof OrderInterfaceBlockEntity orderInterface
                && level.getBlockEntity(binding.hatchPos()) instanceof PackageHatchBlockEntity hatch
                && orderInterface.hasOwner()
                && hatch.hasOwner()
                && binding.ownerUuid().equals(orderInterface.getOwnerUuid())
                && binding.ownerUuid().equals(hatch.getOwnerUuid())
                && (orderInterface.isStation(binding.id()) || hatch.isStation(binding.id()))
                && (orderInterface.isStation(binding.id()) || orderInterface.getStationId().isBlank())
                && (hatch.isStation(binding.id()) || hatch.getStationId().isBlank())) {
                present = true;
                // Re-stamps both devices when only one still carried the binding, which restores
                // the pairing.
                if (!orderInterface.isStation(binding.id()) || !hatch.isStation(binding.id())) {
                    orderInterface.applyStationBinding(controller, binding, binding.hatchPos());
                    hatch.applyStationBinding(controller, binding, binding.interfacePos());
                    changed = true;
                }
            }

            // A present station refreshes its last-seen tick on every check but counts as a change
            // only when it comes back online. A station in an unloaded chunk is switched offline.
            if (present) {
                binding.markOnline(gameTime);
                if (!wasOnline) {
                    changed = true;
                }
            } else if (wasOnline) {
                binding.markOffline();
                changed = true;
            }
        }

        if (changed) {
            controller.notifyOrderNetworkChanged();
        }
    }

    /**
     * Differs from save() only in passing registries to each order's serializer. Stations are
     * written the same way in both.
     */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt(NEXT_STATION_TAG, nextStationNumber);

        ListTag stationList = new ListTag();
        for (PickupStationBinding station : stations.values()) {
            stationList.add(station.save());
        }
        tag.put(STATIONS_TAG, stationList);

        ListTag orderList = new ListTag();
        for (TradeOrderRecord order : orders.values()) {
            orderList.add(order.save(registries));
        }
        tag.put(ORDERS_TAG, orderList);

        return tag;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt(NEXT_STATION_TAG, nextStationNumber);

        ListTag stationList = new ListTag();
        for (PickupStationBinding station : stations.values()) {
            stationList.add(station.save());
        }
        tag.put(STATIONS_TAG, stationList);

        ListTag orderList = new ListTag();
        for (TradeOrderRecord order : orders.values()) {
            orderList.add(order.save());
        }
        tag.put(ORDERS_TAG, orderList);
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // Replaces all in-memory state. List type 10 is the NBT compound tag id. Order entries
        // that fail to load come back as null and are skipped.
        loadStations(tag);
        orders.clear();

        ListTag orderList = tag.getList(ORDERS_TAG, 10);
        for (int i = 0; i < orderList.size(); i++) {
            TradeOrderRecord order = TradeOrderRecord.load(orderList.getCompound(i), registries);
            if (order != null) {
                orders.put(order.id(), order);
            }
        }
    }

    public void load(CompoundTag tag) {
        // Same as the registries variant except that orders are read without registries.
        loadStations(tag);
        orders.clear();

        ListTag orderList = tag.getList(ORDERS_TAG, 10);
        for (int i = 0; i < orderList.size(); i++) {
            TradeOrderRecord order = TradeOrderRecord.load(orderList.getCompound(i));
            if (order != null) {
                orders.put(order.id(), order);
            }
        }
    }

    private void loadStations(CompoundTag tag) {
        stations.clear();
        // A missing counter tag reads as 0 and is raised to 1.
        nextStationNumber = Math.max(1, tag.getInt(NEXT_STATION_TAG));

        ListTag stationList = tag.getList(STATIONS_TAG, 10);
        for (int i = 0; i < stationList.size(); i++) {
            PickupStationBinding station = PickupStationBinding.load(stationList.getCompound(i));
            if (station != null) {
                stations.put(station.id(), station);
                // For example, a saved counter of 2 with a loaded station numbered 5 ends at 6, so
                // new stations number above it.
                nextStationNumber = Math.max(nextStationNumber, station.number() + 1);
            }
        }
    }

    private PickupStationBinding findReusable(BlockPos interfacePos, BlockPos hatchPos, String ownerUuid) {
        for (PickupStationBinding binding : stations.values()) {
            if (binding.matchesPositionAndOwner(interfacePos, hatchPos, ownerUuid)) {
                return binding;
            }
        }
        return null;
    }

    private long gameTime() {
        Level level = controller.getLevel();
        // Falls back to tick 0 when the controller has no level.
        return level == null ? 0L : level.getGameTime();
    }
}
