// Stand-in for Create's GeneratingKineticBlockEntity: a kinetic source whose generated speed drives its network.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.kinetics.RotationPropagator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class GeneratingKineticBlockEntity extends KineticBlockEntity {
    protected boolean reActivateSource;

    public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public boolean isSource() {
        return getGeneratedSpeed() != 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (reActivateSource) {
            updateGeneratedRotation();
            reActivateSource = false;
        }
    }

    @Override
    public void removeSource() {
        if (hasSource() && isSource())
            reActivateSource = true;
        super.removeSource();
    }

    /** Re-propagates: 0 with nothing driving it detaches, anything else (re)attaches, also at an unchanged speed. */
    public void updateGeneratedRotation() {
        if (level == null || level.isClientSide)
            return;
        float generated = getGeneratedSpeed();
        if (generated == 0 && getTheoreticalSpeed() == 0 && !hasNetwork() && !hasSource())
            return;
        if (generated == 0 && !hasSource() && !RotationPropagator.isDrivenByNeighbour(level, this)) {
            detachKinetics();
            setSpeed(0);
            setNetwork(null);
            return;
        }
        attachKinetics();
    }

    public void notifyStressCapacityChange(float capacity) {
        if (hasNetwork())
            getOrCreateNetwork().updateCapacityFor(this, capacity);
    }
}
