// Stand-in for Minecraft's AbstractContainerMenu: slots, data slots, item moves and sync to a linked client menu.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private AbstractContainerMenu clientMenu;
    private ItemStack[] sentSlots;
    private Integer[] sentData;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        return dataSlot;
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public void removed(Player player) {
    }

    /** Host: the client-side menu this server menu syncs to; sends everything on the next broadcast. */
    public void linkClient(AbstractContainerMenu client) {
        clientMenu = client;
        sentSlots = new ItemStack[slots.size()];
        sentData = new Integer[dataSlots.size()];
    }

    public void broadcastChanges() {
        if (clientMenu == null) return;
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            ItemStack sent = sentSlots[i];
            if (sent == null || sent.getCount() != now.getCount() || !ItemStack.isSameItemSameComponents(sent, now)) {
                sentSlots[i] = now.copy();
                clientMenu.slots.get(i).set(now.copy());
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int value = dataSlots.get(i).get();
            if (sentData[i] == null || sentData[i] != value) {
                sentData[i] = value;
                clientMenu.dataSlots.get(i).set(value);
            }
        }
    }

    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.getMaxStackSize() > 1) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack target = slot.getItem();
                if (target.isEmpty() || !ItemStack.isSameItemSameComponents(stack, target)) continue;
                int add = Math.min(stack.getCount(), slot.getMaxStackSize(target) - target.getCount());
                if (add > 0) {
                    target.grow(add);
                    stack.shrink(add);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                slot.set(stack.split(slot.getMaxStackSize(stack)));
                return true;
            }
        }
        return moved;
    }
}
