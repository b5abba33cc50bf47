// Stand-in for Create's PackagerLinkBlockEntity (Stock Link): a frequency and the packager it is attached to.
package com.simibubi.create.content.logistics.packagerLink;

import java.util.UUID;

import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PackagerLinkBlockEntity extends SmartBlockEntity {
    public LogisticallyLinkedBehaviour behaviour;

    public PackagerLinkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // In Create the link behaviour is attached through the block entity's behaviour list,
        // which loads and saves it; here it is a plain field, so initialize, setRemoved, write and
        // read do that work by hand.
        behaviour = new LogisticallyLinkedBehaviour(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        if (!level.isClientSide)
            behaviour.load();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        behaviour.unload();
    }

    /** Host: tunes the link to a logistics network. */
    public void setFrequency(UUID freqId) {
        behaviour.freqId = freqId;
        notifyUpdate();
    }

    public PackagerBlockEntity getPackager() {
        if (level == null)
            return null;
        BlockPos behind = worldPosition.relative(getBlockState().getValue(PackagerLinkBlock.FACING).getOpposite());
        return level.getBlockEntity(behind) instanceof PackagerBlockEntity packager ? packager : null;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (behaviour.freqId != null)
            tag.putUUID("Freq", behaviour.freqId);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        behaviour.freqId = tag.hasUUID("Freq") ? tag.getUUID("Freq") : null;
        super.read(tag, registries, clientPacket);
    }
}
