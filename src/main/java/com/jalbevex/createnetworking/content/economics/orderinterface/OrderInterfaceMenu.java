/*
 * Carries a list of trade order summaries from the block's opening side to the menu and turns
 * button clicks into ticket reprints. The sending side condenses records with summarize and writes
 * the block position, a count and each summary with writeOpenData. The buffer constructor reads
 * these back in the same order, clamping every value into range. The menu keeps an unmodifiable
 * list, and reprint button ids index into it to ask the block entity at blockPos to reissue a
 * ticket. The menu has no slots, and it stays open only while that block entity exists and the
 * player is within 8 blocks.
 */
package com.jalbevex.createnetworking.content.economics.orderinterface;

import com.jalbevex.createnetworking.content.economics.item.OrderTicketItem;
import com.jalbevex.createnetworking.content.economics.order.TradeOrderRecord;
import com.jalbevex.createnetworking.content.economics.order.TradeOrderStatus;
import com.jalbevex.createnetworking.registry.ModMenuTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class OrderInterfaceMenu extends AbstractContainerMenu {
    /**
     * Reprint button ids start here, and the order index is buttonId minus 1000, so id 1003
     * reprints the fourth summary.
     */
    public static final int BUTTON_REPRINT_BASE = 1000;
    /**
     * Caps the summaries built, written and read, and also sets the reprint id range to 1000
     * through 1255.
     */
    public static final int MAX_ORDER_BUTTONS = 256;
    private final BlockPos blockPos;
    private final Player player;
    private final List<OrderSummary> orders;

    public OrderInterfaceMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        // Java evaluates arguments left to right, so the block position is read before the
        // summaries, matching the order writeOpenData writes them.
        this(containerId, inventory, extraData.readBlockPos(), readSummaries(extraData));
    }

    public OrderInterfaceMenu(int containerId, Inventory inventory, BlockPos blockPos, List<OrderSummary> orders) {
        super(ModMenuTypes.ORDER_INTERFACE.get(), containerId);
        this.blockPos = blockPos;
        this.player = inventory.player;
        // A null list becomes empty, and List.copyOf throws on null elements and makes the list
        // unmodifiable.
        this.orders = List.copyOf(orders == null ? List.of() : orders);
    }

    public static List<OrderSummary> summarize(List<TradeOrderRecord> records) {
        if (records == null || records.isEmpty()) {
            return List.of();
        }
        List<OrderSummary> summaries = new ArrayList<>(Math.min(MAX_ORDER_BUTTONS, records.size()));
        for (TradeOrderRecord record : records) {
            // A null record ends the scan rather than being skipped, so records after it are
            // dropped, as is everything past the 256th.
            if (record == null || summaries.size() >= MAX_ORDER_BUTTONS) {
                break;
            }
            summaries.add(new OrderSummary(
                    record.id(),
                    record.status(),
                    record.arrivedPackageCount(),
                    record.claimedPackageCount(),
                    record.unclaimedPackageCount(),
                    record.manifestItemCount(),
                    record.totalCentums()
            ));
        }
        return List.copyOf(summaries);
    }

    /**
     * Each summary is written as UUID, status ordinal, four var-ints and a var-long, and
     * readSummaries must read them in exactly this order. Because the status is sent as its
     * ordinal, reordering TradeOrderStatus constants changes what a sent value means.
     */
    public static void writeOpenData(RegistryFriendlyByteBuf buffer, BlockPos blockPos, List<OrderSummary> summaries) {
        buffer.writeBlockPos(blockPos);
        List<OrderSummary> safe = summaries == null ? List.of() : summaries;
        int count = Math.min(MAX_ORDER_BUTTONS, safe.size());
        buffer.writeVarInt(count);
        for (int index = 0; index < count; index++) {
            OrderSummary summary = safe.get(index);
            buffer.writeUUID(summary.id());
            buffer.writeVarInt(summary.status().ordinal());
            buffer.writeVarInt(summary.arrivedPackages());
            buffer.writeVarInt(summary.claimedPackages());
            buffer.writeVarInt(summary.readyPackages());
            buffer.writeVarInt(summary.itemCount());
            buffer.writeVarLong(summary.totalCentums());
        }
    }

    private static List<OrderSummary> readSummaries(RegistryFriendlyByteBuf buffer) {
        // A negative count reads as 0 and a count above 256 reads as 256.
        int count = Math.max(0, Math.min(MAX_ORDER_BUTTONS, buffer.readVarInt()));
        List<OrderSummary> summaries = new ArrayList<>(count);
        TradeOrderStatus[] statuses = TradeOrderStatus.values();
        for (int index = 0; index < count; index++) {
            UUID id = buffer.readUUID();
            // Out-of-range ordinals clamp to the nearest constant; for example, with five
            // constants an ordinal of 9 becomes index 4.
            int statusIndex = Math.max(0, Math.min(statuses.length - 1, buffer.readVarInt()));
            summaries.add(new OrderSummary(
                    id,
                    statuses[statusIndex],
                    Math.max(0, buffer.readVarInt()),
                    Math.max(0, buffer.readVarInt()),
                    Math.max(0, buffer.readVarInt()),
                    Math.max(0, buffer.readVarInt()),
                    Math.max(0L, buffer.readVarLong())
            ));
        }
        return List.copyOf(summaries);
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public OrderInterfaceBlockEntity getOrderInterface() {
        // Looks up the block entity live each call and returns null if it was removed or replaced
        // by another type.
        BlockEntity blockEntity = player.level().getBlockEntity(blockPos);
        return blockEntity instanceof OrderInterfaceBlockEntity orderInterface ? orderInterface : null;
    }

    public List<OrderSummary> getOrders() {
        return orders;
    }

    public boolean playerHasTicket(UUID orderId) {
        if (orderId == null) {
            return false;
        }
        // Scans every slot the player inventory reports and stops at the first ticket whose stored
        // id matches.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.getItem() instanceof OrderTicketItem && OrderTicketItem.getOrderId(stack).filter(orderId::equals).isPresent()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (buttonId >= BUTTON_REPRINT_BASE && buttonId < BUTTON_REPRINT_BASE + MAX_ORDER_BUTTONS) {
            int orderIndex = buttonId - BUTTON_REPRINT_BASE;
            // The list may hold fewer than 256 entries, so an id inside the button range can still
            // point past its end.
            if (orderIndex < 0 || orderIndex >= orders.size()) {
                return false;
            }
            OrderInterfaceBlockEntity orderInterface = getOrderInterface();
            // Uses the id captured when the menu opened, so a reprint targets that order even if
            // the block's orders have changed since.
            return orderInterface != null && orderInterface.reissueTicket(player, orders.get(orderIndex).id());
        }
        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        // Compares squared distance to the block centre, and 64 is 8 blocks squared.
        return player.level().getBlockEntity(blockPos) instanceof OrderInterfaceBlockEntity
                && player.distanceToSqr(blockPos.getX() + 0.5D, blockPos.getY() + 0.5D, blockPos.getZ() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    /**
     * readyPackages is filled from the record's unclaimed package count.
     */
    public record OrderSummary(
            UUID id,
            TradeOrderStatus status,
            int arrivedPackages,
            int claimedPackages,
            int readyPackages,
            int itemCount,
            long totalCentums
    ) {
    }
}
