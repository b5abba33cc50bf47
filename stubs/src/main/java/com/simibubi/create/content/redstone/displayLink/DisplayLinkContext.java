// Stand-in for Create's DisplayLinkContext: the link's level, source and target.
package com.simibubi.create.content.redstone.displayLink;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Unlike Create's context, this stub carries no source or target config tags.
 */
public class DisplayLinkContext {
    private final Level level;
    private final DisplayLinkBlockEntity blockEntity;

    public DisplayLinkContext(Level level, DisplayLinkBlockEntity blockEntity) {
        this.level = level;
        this.blockEntity = blockEntity;
    }

    public Level level() {
        return level;
    }

    public DisplayLinkBlockEntity blockEntity() {
        return blockEntity;
    }

    public BlockEntity getSourceBlockEntity() {
        return level.getBlockEntity(blockEntity.getSourcePosition());
    }

    public BlockEntity getTargetBlockEntity() {
        return blockEntity.getTargetPosition() == null ? null : level.getBlockEntity(blockEntity.getTargetPosition());
    }
}
