/*
 * Mutable market catalogue entry: a count-1 item template, a category, a buy price in centums, an
 * enabled flag and a per-order cap, saved to and loaded from NBT. The constructor and setters
 * clamp their inputs. stack() hands out copies, so callers cannot change the stored template. load
 * discards entries without a usable stack.
 */
package com.jalbevex.createnetworking.content.economics.market;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class MarketProduct {
    private static final String ID_TAG = "Id";
    private static final String CATEGORY_TAG = "Category";
    private static final String STACK_TAG = "Stack";
    private static final String PRICE_TAG = "BuyPrice";
    private static final String ENABLED_TAG = "Enabled";
    private static final String MAX_ORDER_TAG = "MaxPerOrder";

    private final String id;
    private String categoryId;
    private ItemStack stack;
    private long buyPriceCentums;
    private boolean enabled;
    private int maxPerOrder;

    /**
     * A null or blank id gets a random UUID, and a null category becomes "". The price is only
     * floored at 0 here; the 999,999,999 cap comes from the setters. maxPerOrder is clamped to
     * 1..65536, so 0 becomes 1 and 100000 becomes 65536.
     */
    public MarketProduct(String id, String categoryId, ItemStack stack, long buyPriceCentums, boolean enabled, int maxPerOrder) {
        this.id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id;
        this.categoryId = categoryId == null ? "" : categoryId;
        this.stack = normalizeStack(stack);
        this.buyPriceCentums = Math.max(0L, buyPriceCentums);
        this.enabled = enabled;
        this.maxPerOrder = Math.max(1, Math.min(65536, maxPerOrder));
    }

    /**
     * Defaults: a random id, a price of 10 centums, enabled, and at most 4096 per order.
     */
    public static MarketProduct create(String categoryId, ItemStack stack) {
        return new MarketProduct(
                UUID.randomUUID().toString(),
                categoryId,
                stack,
                10L,
                true,
                4096
        );
    }

    public String id() {
        return id;
    }

    public String categoryId() {
        return categoryId;
    }

    public ItemStack stack() {
        return stack.copy();
    }

    public long buyPriceCentums() {
        return buyPriceCentums;
    }

    public boolean enabled() {
        return enabled;
    }

    public int maxPerOrder() {
        return maxPerOrder;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId == null ? "" : categoryId;
    }

    public void adjustBuyPrice(long deltaCentums) {
        // Example: a price of 5 adjusted by -20 clamps to 0, and adjustments above 999,999,999
        // stop there.
        this.buyPriceCentums = Math.max(0L, Math.min(999_999_999L, this.buyPriceCentums + deltaCentums));
    }

    public void setBuyPriceCentums(long buyPriceCentums) {
        this.buyPriceCentums = Math.max(0L, Math.min(999_999_999L, buyPriceCentums));
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMaxPerOrder(int maxPerOrder) {
        this.maxPerOrder = Math.max(1, Math.min(65536, maxPerOrder));
    }

    /**
     * Keeps the same id, and the constructor copies the stack again.
     */
    public MarketProduct copy() {
        return new MarketProduct(id, categoryId, stack, buyPriceCentums, enabled, maxPerOrder);
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString(ID_TAG, id);
        tag.putString(CATEGORY_TAG, categoryId);
        tag.putLong(PRICE_TAG, buyPriceCentums);
        tag.putBoolean(ENABLED_TAG, enabled);
        tag.putInt(MAX_ORDER_TAG, maxPerOrder);
        // An empty stack writes no Stack tag, so load returns null for it and such a product is
        // dropped on reload.
        if (!stack.isEmpty()) {
            tag.put(STACK_TAG, stack.save(registries));
        }
        return tag;
    }

    public static MarketProduct load(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag == null) {
            return null;
        }
        ItemStack stack = tag.contains(STACK_TAG)
                ? ItemStack.parseOptional(registries, tag.getCompound(STACK_TAG))
                : ItemStack.EMPTY;
        if (stack.isEmpty()) {
            return null;
        }
        // A missing or blank id gets a fresh random id. A missing Enabled tag means enabled, and a
        // missing MaxPerOrder tag means 4096.
        return new MarketProduct(
                tag.getString(ID_TAG),
                tag.getString(CATEGORY_TAG),
                stack,
                Math.max(0L, tag.getLong(PRICE_TAG)),
                !tag.contains(ENABLED_TAG) || tag.getBoolean(ENABLED_TAG),
                tag.contains(MAX_ORDER_TAG) ? tag.getInt(MAX_ORDER_TAG) : 4096
        );
    }

    private static ItemStack normalizeStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack copy = stack.copy();
        copy.setCount(1);
        return copy;
    }
}
