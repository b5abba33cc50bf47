// Stand-in for Create's LogisticsManager: summaries and package requests over the packagers of a frequency's Stock Links.
package com.simibubi.create.content.logistics.packagerLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.logistics.packager.IdentifiedInventory;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.stockTicker.PackageOrderWithCrafts;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public class LogisticsManager {
    private static final Random RANDOM = new Random();

    /** Each container once, with the packager reading it; skips the ignored handler. */
    private static Map<IItemHandler, PackagerBlockEntity> inventories(UUID freqId, IdentifiedInventory ignored) {
        Map<IItemHandler, PackagerBlockEntity> result = new LinkedHashMap<>();
        Set<IItemHandler> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (LogisticallyLinkedBehaviour link : LogisticallyLinkedBehaviour.getAllPresent(freqId)) {
            if (!(link.blockEntity instanceof PackagerLinkBlockEntity stockLink) || stockLink.getPackager() == null)
                continue;
            IItemHandler handler = stockLink.getPackager().getTargetInventory();
            if (handler != null && (ignored == null || ignored.handler() != handler) && seen.add(handler))
                result.put(handler, stockLink.getPackager());
        }
        return result;
    }

    /**
     * The accurate flag is ignored and nothing is cached here; Create caches network summaries per
     * frequency.
     */
    public static InventorySummary getSummaryOfNetwork(UUID freqId, boolean accurate) {
        InventorySummary summary = new InventorySummary();
        for (PackagerBlockEntity packager : inventories(freqId, null).values())
            summary.add(packager.getAvailableItems());
        return summary;
    }

    /** Takes the whole order out of the network's containers and queues addressed packages; false if it cannot be met. */
    public static boolean broadcastPackageRequest(UUID freqId, LogisticallyLinkedBehaviour.RequestType type,
                                                  PackageOrderWithCrafts order, IdentifiedInventory ignoredHandler, String address) {
        if (order == null || order.isEmpty())
            return false;
        InventorySummary wanted = new InventorySummary();
        for (BigItemStack stack : order.stacks())
            wanted.add(stack.stack, stack.count);
        Map<IItemHandler, PackagerBlockEntity> inventories = inventories(freqId, ignoredHandler);
        InventorySummary available = new InventorySummary();
        for (PackagerBlockEntity packager : inventories.values())
            available.add(packager.getAvailableItems());
        for (BigItemStack want : wanted.getStacks())
            if (available.getCountOf(want.stack) < want.count)
                return false;

        // Items leave the containers right away in this stub; in Create the packagers extract and
        // box them over later ticks.
        Map<PackagerBlockEntity, List<ItemStack>> taken = new LinkedHashMap<>();
        for (Map.Entry<IItemHandler, PackagerBlockEntity> entry : inventories.entrySet())
            for (BigItemStack want : wanted.getStacks())
                if (want.count > 0)
                    want.count -= extract(entry.getKey(), want, taken.computeIfAbsent(entry.getValue(), p -> new ArrayList<>()));
        taken.values().removeIf(List::isEmpty);

        int orderId = RANDOM.nextInt();
        int linkIndex = 0;
        for (Map.Entry<PackagerBlockEntity, List<ItemStack>> entry : taken.entrySet()) {
            List<ItemStack> items = entry.getValue();
            int fragments = (items.size() + PackageItem.SLOTS - 1) / PackageItem.SLOTS;
            for (int fragment = 0; fragment < fragments; fragment++) {
                List<ItemStack> part = items.subList(fragment * PackageItem.SLOTS, Math.min(items.size(), (fragment + 1) * PackageItem.SLOTS));
                ItemStack box = PackageItem.containing(part);
                PackageItem.addAddress(box, address);
                PackageItem.setOrder(box, orderId, linkIndex, linkIndex == taken.size() - 1, fragment, fragment == fragments - 1, order);
                entry.getKey().queuePackage(box);
            }
            linkIndex++;
        }
        return true;
    }

    private static int extract(IItemHandler handler, BigItemStack want, List<ItemStack> into) {
        int taken = 0;
        for (int slot = 0; slot < handler.getSlots() && taken < want.count; slot++) {
            if (!ItemStack.isSameItemSameComponents(handler.getStackInSlot(slot), want.stack))
                continue;
            ItemStack got = handler.extractItem(slot, want.count - taken, false);
            taken += got.getCount();
            if (!got.isEmpty())
                into.add(got);
        }
        return taken;
    }
}
