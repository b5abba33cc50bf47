// Stand-in for Minecraft's LevelReader: only what Create Networking calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    boolean isClientSide();

    // The stand-in world keeps every position loaded.
    default boolean hasChunkAt(BlockPos pos) {
        return true;
    }
}
