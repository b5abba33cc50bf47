/*
 * One node of a storage-link tree: its position, parent, depth, name, load and inventory state,
 * slot and item totals, and child positions.
 */
package com.jalbevex.createnetworking.content.economics.market;

import java.util.List;

import net.minecraft.core.BlockPos;

public record StorageLinkTreeEntry(
        BlockPos position,
        BlockPos parentPosition,
        int depth,
        String name,
        boolean loaded,
        boolean attachedInventoryOnline,
        int ownSlots,
        long ownItems,
        long aggregateItems,
        int childCount,
        List<BlockPos> childPositions
) {
    /**
     * A null child list becomes empty and any other list is copied.
     */
    public StorageLinkTreeEntry {
        childPositions = childPositions == null ? List.of() : List.copyOf(childPositions);
    }

    /**
     * True for a loaded link whose attached inventory is offline; an unloaded entry is never
     * relay-only.
     */
    public boolean relayOnly() {
        return loaded && !attachedInventoryOnline;
    }
}
