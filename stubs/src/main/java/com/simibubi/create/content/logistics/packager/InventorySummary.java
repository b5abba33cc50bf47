// Stand-in for Create's InventorySummary: counts per item (matched by item and components).
package com.simibubi.create.content.logistics.packager;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.logistics.BigItemStack;

import net.minecraft.world.item.ItemStack;

public class InventorySummary {
    private final List<BigItemStack> stacks = new ArrayList<>();

    public void add(ItemStack stack) {
        add(stack, stack.getCount());
    }

    public void add(ItemStack stack, int count) {
        if (stack.isEmpty() || count <= 0)
            return;
        for (BigItemStack entry : stacks)
            if (ItemStack.isSameItemSameComponents(entry.stack, stack)) {
                entry.count += count;
                return;
            }
        stacks.add(new BigItemStack(stack.copyWithCount(1), count));
    }

    public void add(InventorySummary other) {
        for (BigItemStack entry : other.stacks)
            add(entry.stack, entry.count);
    }

    public int getCountOf(ItemStack stack) {
        for (BigItemStack entry : stacks)
            if (ItemStack.isSameItemSameComponents(entry.stack, stack))
                return entry.count;
        return 0;
    }

    public List<BigItemStack> getStacks() {
        return stacks;
    }

    public boolean isEmpty() {
        return stacks.isEmpty();
    }
}
