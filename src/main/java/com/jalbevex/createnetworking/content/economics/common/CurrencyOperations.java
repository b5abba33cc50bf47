/*
 * Values currency notes and coins in centums, ten per credit, and moves them in and out of
 * containers. A fixed table of eight denominations, largest first, backs every lookup: valuing
 * stacks, summing containers, finding an exact mix of owned items to take, and building greedy
 * payouts. Exact extraction searches before touching any slot, and insertion simulates on copies
 * first, so each either fully succeeds or leaves the container unchanged.
 */
package com.jalbevex.createnetworking.content.economics.common;

import com.jalbevex.createnetworking.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CurrencyOperations {
    public static final int CENTUMS_PER_CREDIT = 10;

    private CurrencyOperations() {}

    /**
     * Widened to long before multiplying so large counts can't wrap; negative input gives 0, and
     * 25 credits give 250.
     */
    public static long creditsToCentums(int credits) {
        return Math.max(0L, (long) credits * CENTUMS_PER_CREDIT);
    }

    /**
     * One decimal digit because a credit holds ten centums: 1234 gives "123.4 NC", 120 gives "12
     * NC", negatives print as "0 NC".
     */
    public static String formatCentums(long centums) {
        long safe = Math.max(0L, centums);
        long whole = safe / CENTUMS_PER_CREDIT;
        long fraction = safe % CENTUMS_PER_CREDIT;
        return fraction == 0L ? whole + " NC" : String.format(Locale.ROOT, "%d.%d NC", whole, fraction);
    }

    public static boolean isCurrency(ItemStack stack) {
        return stack != null && !stack.isEmpty() && denominationFor(stack) != null;
    }

    /**
     * Null, empty or non-currency stacks are worth 0; otherwise unit value times count, e.g. three
     * 500-centum notes give 1500.
     */
    public static long getStackValueCentums(ItemStack stack) {
        Denomination denomination = denominationFor(stack);
        return denomination == null ? 0L : (long) denomination.centums() * stack.getCount();
    }

    public static long getPhysicalValue(Player player) {
        return player == null ? 0L : getPhysicalValue(player.getInventory());
    }

    public static long getPhysicalValue(Container container) {
        if (container == null) {
            return 0L;
        }
        long value = 0L;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            value += getStackValueCentums(container.getItem(slot));
        }
        return value;
    }

    public static List<ItemStack> copyCurrencyStacks(Container container) {
        List<ItemStack> stacks = new ArrayList<>();
        if (container == null) {
            return stacks;
        }
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty() && isCurrency(stack)) {
                stacks.add(stack.copy());
            }
        }
        return stacks;
    }

    /**
     * Success is read from a non-empty result, since extractExactValue returns an empty list on
     * every failure.
     */
    public static boolean removeExactValue(Player player, long targetCentums) {
        if (player == null) {
            return false;
        }
        return !extractExactValue(player.getInventory(), targetCentums).isEmpty();
    }

    public static List<ItemStack> extractExactValue(Container container, long targetCentums) {
        // The search works in int centums, so zero, negative and over-int targets take nothing.
        if (container == null || targetCentums <= 0L || targetCentums > Integer.MAX_VALUE) {
            return List.of();
        }

        List<Denomination> denominations = denominationsDescending();
        // Owned count per denomination across all slots; each stack is matched to its first table
        // entry.
        int[] available = new int[denominations.size()];
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            for (int index = 0; index < denominations.size(); index++) {
                if (stack.is(denominations.get(index).item())) {
                    available[index] += stack.getCount();
                    break;
                }
            }
        }

        int[] selected = new int[denominations.size()];
        // If no owned mix sums exactly, nothing has been removed yet.
        if (!solveExact(denominations, available, 0, (int) targetCentums, selected)) {
            return List.of();
        }

        List<ItemStack> extracted = new ArrayList<>();
        for (int denominationIndex = 0; denominationIndex < denominations.size(); denominationIndex++) {
            int selectedCount = selected[denominationIndex];
            if (selectedCount <= 0) {
                continue;
            }
            Denomination denomination = denominations.get(denominationIndex);
            int remainingToRemove = selectedCount;
            // Counts are taken from matching slots in slot order, then handed back as fresh stacks
            // split at the item's max stack size.
            for (int slot = 0; slot < container.getContainerSize() && remainingToRemove > 0; slot++) {
                ItemStack stack = container.getItem(slot);
                if (!stack.is(denomination.item())) {
                    continue;
                }
                int remove = Math.min(stack.getCount(), remainingToRemove);
                stack.shrink(remove);
                remainingToRemove -= remove;
            }

            int maxStackSize = new ItemStack(denomination.item()).getMaxStackSize();
            int remainingToPackage = selectedCount;
            while (remainingToPackage > 0) {
                int count = Math.min(maxStackSize, remainingToPackage);
                extracted.add(new ItemStack(denomination.item(), count));
                remainingToPackage -= count;
            }
        }
        container.setChanged();
        return List.copyOf(extracted);
    }

    public static boolean canInsertAll(Container container, List<ItemStack> incoming) {
        if (container == null) {
            return false;
        }
        return simulateInsert(container, incoming) != null;
    }

    /**
     * Slots are overwritten only after the whole simulation succeeds, each with its simulated
     * copy.
     */
    public static boolean insertAll(Container container, List<ItemStack> incoming) {
        List<ItemStack> snapshot = simulateInsert(container, incoming);
        if (snapshot == null) {
            return false;
        }
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            container.setItem(slot, snapshot.get(slot));
        }
        container.setChanged();
        return true;
    }

    /**
     * Returns simulated copies of all slots, or null when an incoming stack is not currency or
     * can't fully fit. Each stack first tops up stacks of the same item and components, then fills
     * empty slots, both capped by the smaller of item and container limits: with 60 coins in a
     * 64-limit slot and 10 incoming, 4 join it and 6 go to the first empty slot.
     */
    private static List<ItemStack> simulateInsert(Container container, List<ItemStack> incoming) {
        List<ItemStack> snapshot = new ArrayList<>(container.getContainerSize());
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            snapshot.add(container.getItem(slot).copy());
        }
        if (incoming == null) {
            return snapshot;
        }

        for (ItemStack original : incoming) {
            if (original == null || original.isEmpty()) {
                continue;
            }
            if (!isCurrency(original)) {
                return null;
            }

            ItemStack remainder = original.copy();
            for (int slot = 0; slot < snapshot.size() && !remainder.isEmpty(); slot++) {
                ItemStack existing = snapshot.get(slot);
                if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, remainder)) {
                    continue;
                }
                int capacity = Math.min(existing.getMaxStackSize(), container.getMaxStackSize()) - existing.getCount();
                if (capacity > 0) {
                    int move = Math.min(capacity, remainder.getCount());
                    existing.grow(move);
                    remainder.shrink(move);
                }
            }
            for (int slot = 0; slot < snapshot.size() && !remainder.isEmpty(); slot++) {
                if (!snapshot.get(slot).isEmpty()) {
                    continue;
                }
                int count = Math.min(remainder.getCount(), Math.min(remainder.getMaxStackSize(), container.getMaxStackSize()));
                ItemStack placed = remainder.copy();
                placed.setCount(count);
                snapshot.set(slot, placed);
                remainder.shrink(count);
            }
            if (!remainder.isEmpty()) {
                return null;
            }
        }
        return snapshot;
    }

    /**
     * Greedy, largest first, ignoring any stock: 1265 centums give 1000, 200, 50, 10 and 5. Large
     * counts are split over several stacks; zero or negative targets give an empty list.
     */
    public static List<ItemStack> createPayout(long targetCentums) {
        List<ItemStack> payout = new ArrayList<>();
        long remaining = Math.max(0L, targetCentums);
        for (Denomination denomination : denominationsDescending()) {
            if (remaining < denomination.centums()) {
                continue;
            }
            long itemCount = remaining / denomination.centums();
            remaining %= denomination.centums();
            ItemStack sample = new ItemStack(denomination.item());
            int maxStackSize = sample.getMaxStackSize();
            while (itemCount > 0L) {
                int count = (int) Math.min(itemCount, maxStackSize);
                payout.add(new ItemStack(denomination.item(), count));
                itemCount -= count;
            }
        }
        return payout;
    }

    /**
     * Depth-first over the table, trying the most of each denomination that is owned and fits,
     * then fewer. Greedy alone can fail: for 600 with one 500 and three 200s owned, 500 leaves 100
     * that nothing fills, so the search drops to zero 500s and takes three 200s.
     */
    private static boolean solveExact(List<Denomination> denominations, int[] available, int index, int remaining, int[] selected) {
        if (remaining == 0) {
            // Later entries are zeroed so no count left by an abandoned branch reaches the caller.
            for (int clearIndex = index; clearIndex < selected.length; clearIndex++) {
                selected[clearIndex] = 0;
            }
            return true;
        }
        if (index >= denominations.size() || remaining < 0) {
            return false;
        }
        int value = denominations.get(index).centums();
        int maximum = Math.min(available[index], remaining / value);
        for (int use = maximum; use >= 0; use--) {
            selected[index] = use;
            if (solveExact(denominations, available, index + 1, remaining - use * value, selected)) {
                return true;
            }
        }
        selected[index] = 0;
        return false;
    }

    private static Denomination denominationFor(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        for (Denomination denomination : denominationsDescending()) {
            if (stack.is(denomination.item())) {
                return denomination;
            }
        }
        return null;
    }

    /**
     * Largest-first order is what the exact search and payout rely on; the list and registry
     * lookups are rebuilt on each call.
     */
    private static List<Denomination> denominationsDescending() {
        return List.of(
            new Denomination(ModItems.CURRENCY_NOTE_100.get(), 1_000),
            new Denomination(ModItems.CURRENCY_NOTE_50.get(), 500),
            new Denomination(ModItems.CURRENCY_NOTE_20.get(), 200),
            new Denomination(ModItems.CURRENCY_NOTE_10.get(), 100),
            new Denomination(ModItems.CURRENCY_NOTE_5.get(), 50),
            new Denomination(ModItems.CURRENCY_COIN_BRASS.get(), 10),
            new Denomination(ModItems.CURRENCY_COIN_ZINC.get(), 5),
            new Denomination(ModItems.CURRENCY_COIN_COPPER.get(), 1)
        );
    }

    private record Denomination(Item item, int centums) {}
}
