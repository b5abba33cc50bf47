// Stand-in for Create's KineticBlock: re-propagates when a placed state changes its rotation axis.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.kinetics.RotationPropagator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public abstract class KineticBlock extends Block implements IRotate {
    public KineticBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        // Create's onPlace calls no propagator; it sets preventSpeedUpdate on the block entity
        // when the states are equivalent.
        if (!level.isClientSide && !areStatesKineticallyEquivalent(oldState, state))
            RotationPropagator.markDirty(level);
    }

    public boolean areStatesKineticallyEquivalent(BlockState oldState, BlockState newState) {
        return oldState.getBlock() == newState.getBlock() && getRotationAxis(oldState) == getRotationAxis(newState);
    }
}
