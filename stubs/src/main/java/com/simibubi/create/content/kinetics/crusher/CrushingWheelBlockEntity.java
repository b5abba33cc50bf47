// Stand-in for Create's CrushingWheelBlockEntity: a consumer with a set stress impact per RPM.
package com.simibubi.create.content.kinetics.crusher;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CrushingWheelBlockEntity extends KineticBlockEntity {
    private float impactPerRpm = 8;

    public CrushingWheelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Host: sets the stress impact per RPM; the network counts impactPerRpm x |RPM| SU. */
    public void setStressImpact(float impactPerRpm) {
        this.impactPerRpm = impactPerRpm;
        if (hasNetwork())
            getOrCreateNetwork().updateStressFor(this, calculateStressApplied());
        notifyUpdate();
    }

    @Override
    public float calculateStressApplied() {
        // Create reads the impact from its stress config for the block. Here it is this field,
        // which is 8 unless it was set or read from a tag.
        lastStressApplied = impactPerRpm;
        return impactPerRpm;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putFloat("ImpactPerRpm", impactPerRpm);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        impactPerRpm = tag.getFloat("ImpactPerRpm");
        super.read(tag, registries, clientPacket);
    }
}
