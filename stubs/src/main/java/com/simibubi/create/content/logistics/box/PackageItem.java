// Stand-in for Create's PackageItem: a cardboard package holding up to 9 stacks, an address and order data.
package com.simibubi.create.content.logistics.box;

import java.util.List;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.logistics.stockTicker.PackageOrderWithCrafts;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public class PackageItem extends Item {
    public static final int SLOTS = 9;

    public record PackageOrderData(int orderId, int linkIndex, boolean isFinalLink, int fragmentIndex, boolean isFinal,
                                   PackageOrderWithCrafts orderContext) {
    }

    public PackageItem(Properties properties) {
        super(properties);
    }

    public static ItemStack containing(List<ItemStack> stacks) {
        // Always this one package item here; Create picks among its package styles.
        ItemStack box = new ItemStack(AllItems.CARDBOARD_PACKAGE);
        box.set(AllDataComponents.PACKAGE_CONTENTS, stacks.stream().map(ItemStack::copy).toList());
        return box;
    }

    public static ItemStackHandler getContents(ItemStack box) {
        ItemStackHandler handler = new ItemStackHandler(SLOTS);
        List<ItemStack> contents = box.get(AllDataComponents.PACKAGE_CONTENTS);
        if (contents != null)
            for (int i = 0; i < Math.min(SLOTS, contents.size()); i++)
                handler.setStackInSlot(i, contents.get(i).copy());
        return handler;
    }

    public static boolean isPackage(ItemStack stack) {
        return stack.getItem() instanceof PackageItem;
    }

    public static void addAddress(ItemStack box, String address) {
        box.set(AllDataComponents.PACKAGE_ADDRESS, address);
    }

    public static String getAddress(ItemStack box) {
        String address = box.get(AllDataComponents.PACKAGE_ADDRESS);
        return address == null ? "" : address;
    }

    public static void setOrder(ItemStack box, int orderId, int linkIndex, boolean isFinalLink, int fragmentIndex,
                                boolean isFinal, PackageOrderWithCrafts orderContext) {
        box.set(AllDataComponents.PACKAGE_ORDER_DATA,
            new PackageOrderData(orderId, linkIndex, isFinalLink, fragmentIndex, isFinal, orderContext));
    }

    public static int getOrderId(ItemStack box) {
        PackageOrderData data = box.get(AllDataComponents.PACKAGE_ORDER_DATA);
        return data == null ? -1 : data.orderId();
    }

    public static int getLinkIndex(ItemStack box) {
        PackageOrderData data = box.get(AllDataComponents.PACKAGE_ORDER_DATA);
        return data == null ? -1 : data.linkIndex();
    }

    public static int getIndex(ItemStack box) {
        PackageOrderData data = box.get(AllDataComponents.PACKAGE_ORDER_DATA);
        return data == null ? -1 : data.fragmentIndex();
    }

    public static boolean isFinal(ItemStack box) {
        PackageOrderData data = box.get(AllDataComponents.PACKAGE_ORDER_DATA);
        return data != null && data.isFinal();
    }

    public static boolean isFinalLink(ItemStack box) {
        PackageOrderData data = box.get(AllDataComponents.PACKAGE_ORDER_DATA);
        return data != null && data.isFinalLink();
    }
}
