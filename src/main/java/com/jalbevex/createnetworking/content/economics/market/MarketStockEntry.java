/*
 * Immutable pairing of an item template with a stock count, saved to and read from NBT. The
 * compact constructor copies the stack, sets its count to 1 and floors the count at 0, and stack()
 * returns further copies.
 */
package com.jalbevex.createnetworking.content.economics.market;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public record MarketStockEntry(ItemStack stack, long count) {
    private static final String STACK_TAG = "Stack";
    private static final String COUNT_TAG = "Count";

    public MarketStockEntry {
        ItemStack safe = stack == null ? ItemStack.EMPTY : stack.copy();
        if (!safe.isEmpty()) {
            safe.setCount(1);
        }
        stack = safe;
        count = Math.max(0L, count);
    }

    @Override
    public ItemStack stack() {
        // Returns a copy, so callers cannot change the record's stored template.
        return stack.copy();
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (!stack.isEmpty()) {
            tag.put(STACK_TAG, stack.save(registries));
        }
        tag.putLong(COUNT_TAG, count);
        return tag;
    }

    /**
     * Returns null when the tag has no stack or the stack cannot be parsed into a non-empty one.
     * Unlike MarketProduct.load, the tag itself is not null-checked.
     */
    public static MarketStockEntry load(CompoundTag tag, HolderLookup.Provider registries) {
        ItemStack stack = tag.contains(STACK_TAG)
                ? ItemStack.parseOptional(registries, tag.getCompound(STACK_TAG))
                : ItemStack.EMPTY;
        if (stack.isEmpty()) {
            return null;
        }
        return new MarketStockEntry(stack, Math.max(0L, tag.getLong(COUNT_TAG)));
    }
}
