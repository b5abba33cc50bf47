// Stand-in for Create's CreativeMotorBlockEntity: generates a set speed with a set capacity per RPM.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeMotorBlockEntity extends GeneratingKineticBlockEntity {
    private float generatedSpeed = 16;
    private float capacityPerRpm = 1024;

    public CreativeMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Host: sets the motor's RPM (0 stops it) and re-propagates. */
    public void setGeneratedSpeed(float rpm) {
        // There is no clamp here; Create's motor speed is a scroll value bounded by the configured
        // maximum speed.
        generatedSpeed = rpm;
        updateGeneratedRotation();
        notifyUpdate();
    }

    /** Host: sets the capacity per RPM; the network counts capacityPerRpm x |RPM| SU. */
    public void setStressCapacity(float capacityPerRpm) {
        this.capacityPerRpm = capacityPerRpm;
        notifyStressCapacityChange(calculateAddedStressCapacity());
        notifyUpdate();
    }

    @Override
    public float getGeneratedSpeed() {
        return generatedSpeed;
    }

    @Override
    public float calculateAddedStressCapacity() {
        // Create takes the motor's capacity from its stress config; here it is this field, 1024
        // unless set.
        lastCapacityProvided = capacityPerRpm;
        return capacityPerRpm;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putFloat("GeneratedSpeed", generatedSpeed);
        tag.putFloat("CapacityPerRpm", capacityPerRpm);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        generatedSpeed = tag.getFloat("GeneratedSpeed");
        capacityPerRpm = tag.getFloat("CapacityPerRpm");
        super.read(tag, registries, clientPacket);
    }
}
