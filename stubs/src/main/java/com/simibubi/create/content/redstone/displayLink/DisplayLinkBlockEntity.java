// Stand-in for Create's DisplayLinkBlockEntity: every passive refresh, the chosen source of the block behind it
// writes its lines to the linked target (a display board), starting at the target line.
package com.simibubi.create.content.redstone.displayLink;

import java.util.List;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.target.DisplayBoardTarget;
import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DisplayLinkBlockEntity extends SmartBlockEntity {
    private BlockPos targetPos;
    private int targetLine;
    private int sourceIndex;
    private int refreshTimer;

    public DisplayLinkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public BlockPos getSourcePosition() {
        return worldPosition.relative(getBlockState().getValue(DisplayLinkBlock.FACING).getOpposite());
    }

    public BlockPos getTargetPosition() {
        return targetPos;
    }

    /** Host: links the target block (as clicking it with the link item does). */
    public void setTarget(BlockPos target) {
        targetPos = target == null ? null : target.immutable();
        refreshTimer = 0;
        notifyUpdate();
    }

    /** Host: picks which of the source's display sources is used, and the first target line. */
    public void configure(int sourceIndex, int targetLine) {
        this.sourceIndex = sourceIndex;
        this.targetLine = targetLine;
        refreshTimer = 0;
        notifyUpdate();
    }

    public DisplaySource getSource() {
        BlockEntity source = level == null ? null : level.getBlockEntity(getSourcePosition());
        if (source == null)
            return null;
        List<DisplaySource> sources = DisplaySource.BY_BLOCK_ENTITY.get(source.getType());
        return sources.isEmpty() ? null : sources.get(Math.min(sourceIndex, sources.size() - 1));
    }

    public DisplayTarget getTarget() {
        // Only flap display boards give a target here; Create looks the target up among all
        // registered display targets.
        return targetPos != null && level != null && level.getBlockEntity(targetPos) instanceof FlapDisplayBlockEntity
            ? DisplayBoardTarget.INSTANCE : null;
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide || --refreshTimer > 0)
            return;
        DisplaySource source = getSource();
        refreshTimer = source == null ? 20 : source.getPassiveRefreshTicks();
        tickSource();
    }

    /** Sends the source's lines to the target now. */
    public void tickSource() {
        DisplaySource source = getSource();
        DisplayTarget target = getTarget();
        if (source != null && target != null)
            source.transferData(new DisplayLinkContext(level, this), target, targetLine);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (targetPos != null)
            tag.putLong("TargetPos", targetPos.asLong());
        tag.putInt("TargetLine", targetLine);
        tag.putInt("SourceIndex", sourceIndex);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        targetPos = tag.contains("TargetPos") ? BlockPos.of(tag.getLong("TargetPos")) : null;
        targetLine = tag.getInt("TargetLine");
        sourceIndex = tag.getInt("SourceIndex");
        super.read(tag, registries, clientPacket);
    }
}
