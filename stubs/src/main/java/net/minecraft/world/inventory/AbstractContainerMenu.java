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
    private ItemStack carried = ItemStack.EMPTY;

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

    /** A click on a slot: a shift-click moves its stack; a plain click (button 0 whole stack, 1 half or one) takes, places, merges or swaps. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Only QUICK_MOVE is told apart: every other ClickType, such as SWAP, THROW or CLONE, is
        // treated as a plain pickup click. A shift-click moves once, where Minecraft repeats while
        // the slot keeps matching. An id of -999 fails at slots.get, where Minecraft drops the
        // carried stack.
        Slot slot = slots.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            if (slot.mayPickup(player)) quickMoveStack(player, slotId);
            return;
        }
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty() && slot.mayPlace(carried))
                slot.set(carried.split(Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried))));
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                carried = inSlot.split(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
                slot.set(inSlot.isEmpty() ? ItemStack.EMPTY : inSlot);
                slot.onTake(player, carried);
            } else if (slot.mayPlace(carried) && ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int add = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(inSlot) - inSlot.getCount());
                inSlot.grow(add);
                carried.shrink(add);
                slot.setChanged();
            } else if (slot.mayPlace(carried) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                slot.set(carried);
                carried = inSlot;
            }
        }
    }

    public abstract boolean stillValid(Player player);

    /**
     * Empty here, so the carried stack is kept on the menu; Minecraft's removed hands it back to
     * the player or drops it.
     */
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
        clientMenu.carried = carried.copy();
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
