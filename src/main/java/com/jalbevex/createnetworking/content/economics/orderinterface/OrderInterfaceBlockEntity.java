/*
 * Runs a Pickup Station block: it keeps a binding to an economic controller and a package hatch,
 * and passes player actions (listing orders, reissuing and redeeming tickets) on to them. Links
 * are checked again on every lookup: the controller must still carry the same network id and know
 * the station, and the hatch must report the same station, or the link counts as absent. On server
 * ticks whose game time is divisible by 20, it pulls the station name, up to three status rows and
 * a claimable-order count from the controller, and it ends the boot window once its deadline
 * passes. State changes reach clients through sync(), whose update tag holds the full saved state.
 */
package com.jalbevex.createnetworking.content.economics.orderinterface;

import com.jalbevex.createnetworking.content.economics.common.OwnedEconomicsBlockEntity;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.content.economics.item.OrderTicketItem;
import com.jalbevex.createnetworking.content.economics.order.PickupStationBinding;
import com.jalbevex.createnetworking.content.economics.order.TradeOrderRecord;
import com.jalbevex.createnetworking.content.economics.packagehatch.PackageHatchBlockEntity;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalTheme;
import com.jalbevex.createnetworking.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Controller for one physical Pickup Station.
 *
 * <p>The interface owns only presentation state and its controller/hatch links. The
 * linked controller still owns every economic and package lifecycle decision.</p>
 */
public class OrderInterfaceBlockEntity extends OwnedEconomicsBlockEntity {
    /**
     * Boot window length in game ticks, about 1.8 seconds at 20 ticks per second.
     */
    public static final int BOOT_DURATION_TICKS = 36;

    private static final String INSTALLATION_TAG = "InstallationId";
    private static final String CONTROLLER_TAG = "ControllerPos";
    private static final String NETWORK_TAG = "NetworkId";
    private static final String STATION_TAG = "StationId";
    private static final String STATION_NUMBER_TAG = "StationNumber";
    private static final String STATION_NAME_TAG = "StationName";
    private static final String HATCH_TAG = "HatchPos";
    private static final String THEME_TAG = "Theme";
    private static final String BOOT_START_TAG = "BootStart";
    private static final String BOOT_UNTIL_TAG = "BootUntil";
    private static final String DISPLAY_ROWS_TAG = "DisplayRows";
    private static final String COMPARATOR_TAG = "Comparator";

    /**
     * Random per new block entity; loadAdditional and getInstallationId replace a blank value with
     * a fresh one.
     */
    private String installationId = UUID.randomUUID().toString();
    /**
     * Long.MIN_VALUE means no link here and in hatchPos; the position getters map it to null, and
     * other values are BlockPos.asLong packings.
     */
    private long linkedControllerPos = Long.MIN_VALUE;
    private String networkId = "";
    private String stationId = "";
    private int stationNumber;
    private String stationName = "";
    private long hatchPos = Long.MIN_VALUE;
    private TradeTerminalTheme theme = TradeTerminalTheme.GREEN;
    private long bootStartTick;
    /**
     * -1 means no boot in progress; isBooting and serverTick only act on values of 0 or above.
     */
    private long bootUntilTick = -1L;
    /**
     * Immutable, at most three rows, replaced as a whole rather than edited.
     */
    private List<DisplayRow> displayRows = List.of();
    /**
     * Claimable-order count from the controller, used as the comparator signal; loadAdditional
     * clamps it to 0..15.
     */
    private int comparatorOutput;

    public OrderInterfaceBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ORDER_INTERFACE.get(), pos, state);
    }

    /**
     * Regenerates a blank id and calls setChanged, so the new id is saved.
     */
    public String getInstallationId() {
        if (installationId == null || installationId.isBlank()) {
            installationId = UUID.randomUUID().toString();
            setChanged();
        }
        return installationId;
    }

    public String getNetworkId() {
        return networkId;
    }

    public String getStationId() {
        return stationId;
    }

    public int getStationNumber() {
        return stationNumber;
    }

    public String getStationName() {
        return stationName;
    }

    /**
     * The input is trimmed, and an unchanged name skips sync. The periodic tick replaces
     * stationName with the controller's binding name whenever the two differ, so a name the
     * controller does not also hold is overwritten.
     */
    public void updateStationName(String requestedName) {
        String safe = requestedName == null ? "" : requestedName.trim();
        if (safe.equals(stationName)) {
            return;
        }
        stationName = safe;
        sync();
    }

    public TradeTerminalTheme getTheme() {
        return theme;
    }

    /**
     * A null theme falls back to BLUE, unlike the GREEN field default. Only a real change restarts
     * the boot window and syncs.
     */
    public void applyNetworkTheme(TradeTerminalTheme requestedTheme) {
        TradeTerminalTheme safe = requestedTheme == null ? TradeTerminalTheme.BLUE : requestedTheme;
        if (theme == safe) {
            return;
        }

        theme = safe;
        beginBoot();
        sync();
    }

    public List<DisplayRow> getDisplayRows() {
        return displayRows;
    }

    public int getComparatorOutput() {
        return comparatorOutput;
    }

    public boolean isStation(String id) {
        return id != null && !id.isBlank() && id.equals(stationId);
    }

    /**
     * False with no level or no pending boot, otherwise true only while game time is before the
     * deadline.
     */
    public boolean isBooting() {
        Level level = getLevel();
        return level != null && bootUntilTick >= 0L && level.getGameTime() < bootUntilTick;
    }

    public long getBootStartTick() {
        return bootStartTick;
    }

    public boolean hasControllerConnection() {
        return getLinkedController() != null;
    }

    public boolean hasHatchConnection() {
        return getLinkedHatch() != null;
    }

    /**
     * Needs both verified links and a bound station id; a stored position alone is not enough.
     */
    public boolean isOperational() {
        return hasControllerConnection() && hasHatchConnection() && !stationId.isBlank();
    }

    @Nullable
    public BlockPos getLinkedControllerPos() {
        return linkedControllerPos == Long.MIN_VALUE ? null : BlockPos.of(linkedControllerPos);
    }

    @Nullable
    public BlockPos getLinkedHatchPos() {
        return hatchPos == Long.MIN_VALUE ? null : BlockPos.of(hatchPos);
    }

    /**
     * Returns null for unloaded chunks instead of reading them. A controller that has switched
     * networks or no longer lists this station counts as unlinked, though its position stays
     * stored.
     */
    @Nullable
    public EconomicControllerBlockEntity getLinkedController() {
        Level level = getLevel();
        BlockPos pos = getLinkedControllerPos();
        if (level == null || pos == null || !level.hasChunkAt(pos)) {
            return null;
        }

        if (level.getBlockEntity(pos) instanceof EconomicControllerBlockEntity controller
                && controller.getNetworkId().equals(networkId)
                && controller.getPickupStation(stationId) != null) {
            return controller;
        }
        return null;
    }

    @Nullable
    public PackageHatchBlockEntity getLinkedHatch() {
        Level level = getLevel();
        BlockPos pos = getLinkedHatchPos();
        if (level == null || pos == null || !level.hasChunkAt(pos)) {
            return null;
        }

        // The hatch must report this station's id, so a hatch that was rebound elsewhere is
        // ignored.
        if (level.getBlockEntity(pos) instanceof PackageHatchBlockEntity hatch
                && hatch.isStation(stationId)) {
            return hatch;
        }
        return null;
    }

    /**
     * Checks only the two sides next to the block, counter-clockwise of its facing first and then
     * clockwise. It returns any hatch found there, whatever the hatch is bound to.
     */
    @Nullable
    public PackageHatchBlockEntity findAdjacentHatch() {
        Level level = getLevel();
        if (level == null) {
            return null;
        }

        Direction facing = getBlockState().getValue(OrderInterfaceBlock.FACING);
        BlockPos left = getBlockPos().relative(facing.getCounterClockWise());
        BlockPos right = getBlockPos().relative(facing.getClockWise());
        if (level.getBlockEntity(left) instanceof PackageHatchBlockEntity leftHatch) {
            return leftHatch;
        }
        if (level.getBlockEntity(right) instanceof PackageHatchBlockEntity rightHatch) {
            return rightHatch;
        }
        return null;
    }

    /**
     * Stores packed positions and the binding's id, number and name, then restarts the boot
     * window. It refreshes the display at once so clients do not wait for the next 20-tick
     * refresh. The hatch position is not checked here; getLinkedHatch checks it on each lookup.
     */
    public void applyStationBinding(
            EconomicControllerBlockEntity controller,
            PickupStationBinding binding,
            BlockPos hatchPos) {
        linkedControllerPos = controller.getBlockPos().asLong();
        networkId = controller.getNetworkId();
        stationId = binding.id();
        stationNumber = binding.number();
        stationName = binding.name();
        this.hatchPos = hatchPos.asLong();
        beginBoot();
        refreshDisplay();
        sync();
    }

    /**
     * Resets every link field to its unlinked value and empties the display. Theme, boot state and
     * installation id are kept.
     */
    public void clearStationBinding() {
        linkedControllerPos = Long.MIN_VALUE;
        networkId = "";
        stationId = "";
        stationNumber = 0;
        stationName = "";
        hatchPos = Long.MIN_VALUE;
        displayRows = List.of();
        comparatorOutput = 0;
        sync();
    }

    /**
     * Returns an empty list when the station is unlinked, has no station id, or no player is
     * given.
     */
    public List<TradeOrderRecord> getActiveOrdersForPlayer(Player player) {
        EconomicControllerBlockEntity controller = getLinkedController();
        if (controller == null || player == null || stationId.isBlank()) {
            return List.of();
        }
        return controller.getActiveOrdersForPlayer(player, stationId);
    }

    public boolean reissueTicket(Player player, UUID orderId) {
        EconomicControllerBlockEntity controller = getLinkedController();
        return controller != null && controller.reissueOrderTicket(player, orderId, stationId);
    }

    /**
     * Checks run in order: both links present, the controller accepts the ticket for this station,
     * then the hatch authorizes the order. Only the last step returns true. Messages go to the
     * action bar, and the player must not be null.
     */
    public boolean acceptTicket(Player player, ItemStack ticket) {
        EconomicControllerBlockEntity controller = getLinkedController();
        PackageHatchBlockEntity hatch = getLinkedHatch();
        if (controller == null || hatch == null) {
            player.displayClientMessage(Component.literal("Pickup Station is out of order.")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }

        if (!controller.validateOrderTicket(ticket, player, stationId)) {
            player.displayClientMessage(Component.literal("This Order Ticket is not valid for this Pickup Station.")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }

        // A ticket without an order id falls through to the not-ready message.
        UUID orderId = OrderTicketItem.getOrderId(ticket).orElse(null);
        if (orderId != null && hatch.authorize(player, orderId)) {
            player.displayClientMessage(Component.literal("Package ready. Use the Package Hatch.")
                    .withStyle(ChatFormatting.GREEN), true);
            return true;
        }

        player.displayClientMessage(Component.literal("No package from this order is ready yet.")
                .withStyle(ChatFormatting.YELLOW), true);
        return false;
    }

    public void disconnectControllerLink(ServerLevel level) {
        EconomicControllerBlockEntity controller = getLinkedController();
        // The controller is found and told to unlink before clearStationBinding wipes the stored
        // position it is found by; in the other order it would never hear of the unlink.
        if (controller != null) {
            controller.unlinkPickupStation(getBlockPos(), true);
        }
        clearStationBinding();
    }

    /**
     * Without a level the window is based on tick 0. Either way it ends BOOT_DURATION_TICKS after
     * its start.
     */
    public void beginBoot() {
        Level level = getLevel();
        long time = level == null ? 0L : level.getGameTime();
        bootStartTick = time;
        bootUntilTick = time + BOOT_DURATION_TICKS;
    }

    public static void serverTick(
            Level level,
            BlockPos pos,
            BlockState state,
            OrderInterfaceBlockEntity orderInterface) {
        if (level.isClientSide) {
            return;
        }
        long time = level.getGameTime();
        boolean changed = false;
        // Runs about once a second: game time 40 refreshes, 41 to 59 do not.
        if (time % 20L == 0L) {
            // Snapshots the old values so only a real change triggers a neighbour update and sync.
            int before = orderInterface.comparatorOutput;
            List<DisplayRow> rowsBefore = orderInterface.displayRows;
            EconomicControllerBlockEntity controller = orderInterface.getLinkedController();
            if (controller != null && !orderInterface.stationId.isBlank()) {
                PickupStationBinding binding = controller.getPickupStation(orderInterface.stationId);
                if (binding != null && !binding.name().equals(orderInterface.stationName)) {
                    orderInterface.stationName = binding.name();
                    changed = true;
                }
            }
            orderInterface.refreshDisplay();
            // Record equality compares label and status text, e.g. row O1 going from "In Transit"
            // to "Ready" counts as a change.
            changed |= before != orderInterface.comparatorOutput
                    || !rowsBefore.equals(orderInterface.displayRows);
        }
        // Clears the deadline once reached and forces a sync, so clients see the boot state end.
        if (orderInterface.bootUntilTick >= 0L && time >= orderInterface.bootUntilTick) {
            orderInterface.bootUntilTick = -1L;
            changed = true;
        }
        if (changed) {
            // Notifies neighbours so comparators read the new output.
            level.updateNeighbourForOutputSignal(pos, state.getBlock());
            orderInterface.sync();
        }
    }

    /**
     * Takes the first three active orders in the controller's order and labels them O1 to O3, e.g.
     * five active orders give rows O1, O2 and O3. The comparator value is the controller's
     * claimable count and is not clamped here.
     */
    private void refreshDisplay() {
        EconomicControllerBlockEntity controller = getLinkedController();
        if (controller == null || stationId.isBlank()) {
            displayRows = List.of();
            comparatorOutput = 0;
            return;
        }

        List<TradeOrderRecord> active = controller.getActiveOrdersForPickupStation(stationId);
        List<DisplayRow> rows = new ArrayList<>(Math.min(3, active.size()));
        for (int index = 0; index < active.size() && index < 3; index++) {
            TradeOrderRecord order = active.get(index);
            rows.add(new DisplayRow("O" + (index + 1), order.status().displayName()));
        }
        displayRows = List.copyOf(rows);
        comparatorOutput = controller.getClaimableOrderCount(stationId);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        Level level = getLevel();
        // On the server, every load restarts the boot window and rebuilds the display from the
        // controller, not from the saved rows.
        if (level != null && !level.isClientSide) {
            beginBoot();
            refreshDisplay();
            sync();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Goes through getInstallationId, so a blank id is replaced before it is written.
        tag.putString(INSTALLATION_TAG, getInstallationId());
        tag.putLong(CONTROLLER_TAG, linkedControllerPos);
        tag.putString(NETWORK_TAG, networkId);
        tag.putString(STATION_TAG, stationId);
        tag.putInt(STATION_NUMBER_TAG, stationNumber);
        tag.putString(STATION_NAME_TAG, stationName);
        tag.putLong(HATCH_TAG, hatchPos);
        tag.putString(THEME_TAG, theme.getSerializedName());
        tag.putLong(BOOT_START_TAG, bootStartTick);
        tag.putLong(BOOT_UNTIL_TAG, bootUntilTick);
        tag.putInt(COMPARATOR_TAG, comparatorOutput);
        ListTag rows = new ListTag();
        for (DisplayRow row : displayRows) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Label", row.label());
            entry.putString("Status", row.status());
            rows.add(entry);
        }
        tag.put(DISPLAY_ROWS_TAG, rows);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        installationId = tag.getString(INSTALLATION_TAG);
        if (installationId.isBlank()) {
            installationId = UUID.randomUUID().toString();
        }
        // A missing tag means unlinked, not position 0.
        linkedControllerPos = tag.contains(CONTROLLER_TAG) ? tag.getLong(CONTROLLER_TAG) : Long.MIN_VALUE;
        networkId = tag.getString(NETWORK_TAG);
        stationId = tag.getString(STATION_TAG);
        stationNumber = Math.max(0, tag.getInt(STATION_NUMBER_TAG));
        stationName = tag.getString(STATION_NAME_TAG);
        hatchPos = tag.contains(HATCH_TAG) ? tag.getLong(HATCH_TAG) : Long.MIN_VALUE;
        theme = TradeTerminalTheme.byName(tag.getString(THEME_TAG));
        bootStartTick = tag.getLong(BOOT_START_TAG);
        bootUntilTick = tag.contains(BOOT_UNTIL_TAG) ? tag.getLong(BOOT_UNTIL_TAG) : -1L;
        // Clamped to the 0..15 comparator range.
        comparatorOutput = Math.max(0, Math.min(15, tag.getInt(COMPARATOR_TAG)));
        List<DisplayRow> rows = new ArrayList<>();
        ListTag rowTags = tag.getList(DISPLAY_ROWS_TAG, Tag.TAG_COMPOUND);
        // Reads at most three rows, matching refreshDisplay's limit.
        for (int index = 0; index < rowTags.size() && index < 3; index++) {
            CompoundTag row = rowTags.getCompound(index);
            rows.add(new DisplayRow(row.getString("Label"), row.getString("Status")));
        }
        displayRows = List.copyOf(rows);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    @Override
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag, so each block update carries the full
        // state.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * setChanged marks the chunk for saving. On the server, sendBlockUpdated with UPDATE_CLIENTS
     * sends the update packet to clients.
     */
    private void sync() {
        setChanged();
        Level level = getLevel();
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(getBlockPos(), state, state, Block.UPDATE_CLIENTS);
        }
    }

    public record DisplayRow(String label, String status) {
    }
}
