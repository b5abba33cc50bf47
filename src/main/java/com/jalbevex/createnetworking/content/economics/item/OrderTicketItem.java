/*
 * Order ticket item that records which trade order it stands for, whose order it is, the network
 * and the pickup station, all in the stack's custom data. issue builds a new stack and tag from a
 * TradeOrderRecord and a PickupStationBinding. The static getters read values back from a copied
 * tag, and isIssued decides whether the data is complete enough to use. getName and
 * appendHoverText show a short order id and the pickup details only for issued tickets; otherwise
 * they fall back to the plain item name or an unissued line.
 */
package com.jalbevex.createnetworking.content.economics.item;

import com.jalbevex.createnetworking.content.economics.order.PickupStationBinding;
import com.jalbevex.createnetworking.content.economics.order.TradeOrderRecord;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

public class OrderTicketItem extends Item {
    /**
     * Keys under which issue stores the ticket data; renaming one can make tickets written earlier
     * read as unissued.
     */
    private static final String ORDER_ID_TAG = "CreateNetworkingOrderId";
    private static final String OWNER_UUID_TAG = "CreateNetworkingOrderOwnerUuid";
    private static final String OWNER_NAME_TAG = "CreateNetworkingOrderOwnerName";
    private static final String NETWORK_ID_TAG = "CreateNetworkingOrderNetworkId";
    private static final String STATION_ID_TAG = "CreateNetworkingOrderStationId";
    private static final String STATION_NUMBER_TAG = "CreateNetworkingOrderStationNumber";
    private static final String STATION_NAME_TAG = "CreateNetworkingOrderStationName";

    public OrderTicketItem(Properties properties) {
        super(properties);
    }

    public static ItemStack issue(Item item, TradeOrderRecord order, PickupStationBinding station, String networkId) {
        ItemStack stack = new ItemStack(item);
        // Uses a new tag rather than a copy, so the ticket holds only order data. order and
        // station are dereferenced directly, while a null networkId is stored as an empty string,
        // which fails isIssued.
        CompoundTag tag = new CompoundTag();
        tag.putString(ORDER_ID_TAG, order.id().toString());
        tag.putString(OWNER_UUID_TAG, order.ownerUuid());
        tag.putString(OWNER_NAME_TAG, order.ownerName());
        tag.putString(NETWORK_ID_TAG, networkId == null ? "" : networkId);
        tag.putString(STATION_ID_TAG, station.id());
        tag.putInt(STATION_NUMBER_TAG, station.number());
        tag.putString(STATION_NAME_TAG, station.name());
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
        return stack;
    }

    public static boolean isIssued(ItemStack stack) {
        // Requires a parseable order UUID plus non-blank owner, network and station ids; the
        // station number and name are not checked.
        return getOrderId(stack).isPresent()
                && !getOwnerUuid(stack).isBlank()
                && !getNetworkId(stack).isBlank()
                && !getStationId(stack).isBlank();
    }

    public static Optional<UUID> getOrderId(ItemStack stack) {
        String value = getTagCopy(stack).getString(ORDER_ID_TAG);
        // A blank or malformed id gives an empty Optional instead of an exception, which also
        // makes isIssued false and makes getName fall back to the default name.
        if (value.isBlank()) {
            return Optional.empty();
        }

        try {
            return Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    public static String getOwnerUuid(ItemStack stack) {
        return getTagCopy(stack).getString(OWNER_UUID_TAG);
    }

    public static String getNetworkId(ItemStack stack) {
        return getTagCopy(stack).getString(NETWORK_ID_TAG);
    }

    public static String getStationId(ItemStack stack) {
        return getTagCopy(stack).getString(STATION_ID_TAG);
    }

    public static int getStationNumber(ItemStack stack) {
        // Negative stored numbers clamp to 0, and an absent key also reads as 0.
        return Math.max(0, getTagCopy(stack).getInt(STATION_NUMBER_TAG));
    }

    public static boolean isOwnedBy(ItemStack stack, Player player) {
        // Compares the stored owner text exactly with the player's UUID string, so it returns
        // false for a null player or for a ticket with no owner.
        return player != null && getOwnerUuid(stack).equals(player.getUUID().toString());
    }

    @Override
    public Component getName(ItemStack stack) {
        Optional<UUID> orderId = getOrderId(stack);
        if (orderId.isEmpty()) {
            return super.getName(stack);
        }
        // The first 8 characters of the UUID's string form are the hex digits before its first
        // hyphen, upper-cased for display.
        String shortId = orderId.get().toString().substring(0, 8).toUpperCase();
        return Component.literal("Order Ticket #" + shortId);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = getTagCopy(stack);
        if (!isIssued(stack)) {
            tooltip.add(Component.literal("Unissued order ticket").withStyle(ChatFormatting.GRAY));
            return;
        }
        tooltip.add(Component.literal("Customer: " + tag.getString(OWNER_NAME_TAG))
                .withStyle(ChatFormatting.GRAY));
        // The station number is floored at 1 and zero-padded to two digits, so 3 shows as "Station
        // 03" and a missing number shows as "Station 01".
        tooltip.add(Component.literal(String.format("Pickup: Station %02d", Math.max(1, tag.getInt(STATION_NUMBER_TAG))))
                .withStyle(ChatFormatting.AQUA));
        String stationName = tag.getString(STATION_NAME_TAG);
        if (!stationName.isBlank()) {
            tooltip.add(Component.literal(stationName).withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private static CompoundTag getTagCopy(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        return customData == null ? new CompoundTag() : customData.copyTag();
    }
}
