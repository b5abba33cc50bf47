// Stand-in for Create's LogisticallyLinkedBehaviour: a block's logistics frequency; live links are listed per level.
package com.simibubi.create.content.logistics.packagerLink;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.block.entity.BlockEntity;

public class LogisticallyLinkedBehaviour {
    public enum RequestType {
        RESTOCK, REDSTONE, PLAYER
    }

    private static final Set<LogisticallyLinkedBehaviour> LOADED = new LinkedHashSet<>();

    public final BlockEntity blockEntity;
    public UUID freqId;

    public LogisticallyLinkedBehaviour(BlockEntity blockEntity) {
        this.blockEntity = blockEntity;
    }

    public void load() {
        LOADED.add(this);
    }

    public void unload() {
        LOADED.remove(this);
    }

    /** The loaded server-side links tuned to a frequency, in load order. */
    public static List<LogisticallyLinkedBehaviour> getAllPresent(UUID freqId) {
        List<LogisticallyLinkedBehaviour> result = new ArrayList<>();
        for (LogisticallyLinkedBehaviour link : LOADED)
            if (freqId != null && freqId.equals(link.freqId) && !link.blockEntity.isRemoved())
                result.add(link);
        return result;
    }
}
