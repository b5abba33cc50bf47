// Stand-in for Minecraft's ClientLevel: a client-side Level fed only by block updates and block entity data packets.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class ClientLevel extends Level {
    private final Set<BlockPos> knownPositions = new LinkedHashSet<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(true, dimension);
    }

    /** What one block update from the server brings: the block state, then the block entity's data packet (NeoForge's default onDataPacket). */
    public void handleBlockUpdate(BlockPos pos, BlockState state, @Nullable ClientboundBlockEntityDataPacket packet) {
        pos = pos.immutable();
        knownPositions.add(pos);
        if (getBlockState(pos) != state)
            setBlock(pos, state, Block.UPDATE_CLIENTS);
        BlockEntity blockEntity = getBlockEntity(pos);
        if (packet != null && blockEntity != null && blockEntity.getType() == packet.getType()) {
            CompoundTag tag = packet.getTag();
            if (!tag.isEmpty())
                blockEntity.loadWithComponents(tag, registryAccess());
        }
    }

    /** What joining brings for one loaded block: its state, then its block entity's update tag (handleUpdateTag). */
    public void handleChunkBlock(BlockPos pos, BlockState state, @Nullable CompoundTag updateTag) {
        knownPositions.add(pos);
        setBlock(pos, state, Block.UPDATE_CLIENTS);
        BlockEntity blockEntity = getBlockEntity(pos);
        if (blockEntity != null && updateTag != null)
            blockEntity.handleUpdateTag(updateTag, registryAccess());
    }

    public void setTimeFromServer(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
    }

    /** Host: the positions the server has sent block updates for (where client block entities can be). */
    public Set<BlockPos> knownPositions() {
        return knownPositions;
    }

    public void tick() {
        tickBlockEntities();
    }
}
