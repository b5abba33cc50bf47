/*
 * Abstract base for owned economics blocks that can face any of the six directions. Placement sets
 * FACING to the clicked face, and rotate and mirror transform it for structures. setPlacedBy hands
 * the new block to its placer through the ownership helper in HorizontalOwnedEconomicsBlock.
 * Subclasses supply the codec and block entity.
 */
package com.jalbevex.createnetworking.content.economics.common;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Base for owned economics devices that attach to the face they were placed against (Economic Link).
 * FACING points away from the block they are attached to.
 */
public abstract class DirectionalOwnedEconomicsBlock extends BaseEntityBlock {
    /**
     * The six-direction property, unlike the horizontal-only FACING of the sibling base.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    protected DirectionalOwnedEconomicsBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the registered default; getStateForPlacement overrides it when a player
        // places the block.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Example: placing against the east side of a wall clicks its EAST face, so the device
        // gets FACING = EAST.
        return this.defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation.rotate leaves UP and DOWN unchanged, so rotating a structure only turns devices
        // mounted on walls.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock defaults to an invisible render shape; MODEL makes the block's baked
        // model render.
        return RenderShape.MODEL;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // This runs after super so the block entity at pos already exists. The helper is
        // package-private, which is why both bases in this package can share it.
        HorizontalOwnedEconomicsBlock.claimForPlacer(level, pos, state, placer);
    }
}
