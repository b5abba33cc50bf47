// Stand-in for Create's RotatedPillarKineticBlock: an AXIS property, placed along a connecting neighbour or the clicked face.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public abstract class RotatedPillarKineticBlock extends KineticBlock {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

    public RotatedPillarKineticBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(AXIS, Direction.Axis.Y));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
        super.createBlockStateDefinition(builder);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Create uses the neighbours' shaft axis only when no two disagree and the placer isn't
        // sneaking. Sneaking takes the clicked face, and otherwise the look direction decides.
        Direction toward = connectingNeighbour(context.getLevel(), context.getClickedPos());
        Direction.Axis axis = toward != null ? toward.getAxis() : context.getClickedFace().getAxis();
        return defaultBlockState().setValue(AXIS, axis);
    }

    /** The first side whose neighbour has a shaft pointing at this position, or null. */
    public static Direction connectingNeighbour(Level level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos other = pos.relative(d);
            BlockState state = level.getBlockState(other);
            if (state.getBlock() instanceof IRotate rotate && rotate.hasShaftTowards(level, other, state, d.getOpposite()))
                return d;
        }
        return null;
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(AXIS);
    }
}
