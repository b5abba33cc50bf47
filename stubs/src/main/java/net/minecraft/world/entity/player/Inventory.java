// Stand-in for Minecraft's Inventory: 36 main slots (0-8 hotbar), 4 armour (36-39), offhand (40).
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.stream.IntStream;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return items.get(selected);
    }

    // Merges into matching stacks (selected, offhand, then main), then fills empty main slots.
    // Whatever is left stays in the given stack; creative players lose the leftover.
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int[] order = IntStream.concat(IntStream.of(selected, 40), IntStream.range(0, 36)).toArray();
        for (int slot : order) {
            ItemStack target = getItem(slot);
            if (stack.isEmpty()) break;
            if (target.isEmpty() || !ItemStack.isSameItemSameComponents(target, stack)) continue;
            int moved = Math.min(stack.getCount(), Math.min(target.getMaxStackSize(), getMaxStackSize()) - target.getCount());
            if (moved > 0) {
                target.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) items.set(slot, stack.split(stack.getMaxStackSize()));
        }
        if (!stack.isEmpty() && player.getAbilities().instabuild) stack.setCount(0);
        return stack.isEmpty();
    }

    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack)) player.drop(stack, false);
    }

    /**
     * Any slot 40 or above falls to the offhand here, so setItem(41, ...) overwrites the offhand;
     * Minecraft's Inventory reads EMPTY for a slot past its last compartment and ignores writes
     * there.
     */
    private NonNullList<ItemStack> compartment(int slot) {
        return compartments.get(slot < 36 ? 0 : slot < 40 ? 1 : 2);
    }

    private static int local(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : 0;
    }

    @Override
    public int getContainerSize() {
        return 41;
    }

    @Override
    public boolean isEmpty() {
        return compartments.stream().allMatch(list -> list.stream().allMatch(ItemStack::isEmpty));
    }

    @Override
    public ItemStack getItem(int slot) {
        return compartment(slot).get(local(slot));
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return getItem(slot).split(amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return compartment(slot).set(local(slot), ItemStack.EMPTY);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        compartment(slot).set(local(slot), stack);
    }

    /**
     * Empty here; Minecraft's Inventory counts each call in its change counter.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public void clearContent() {
        compartments.forEach(list -> list.replaceAll(stack -> ItemStack.EMPTY));
    }
}
