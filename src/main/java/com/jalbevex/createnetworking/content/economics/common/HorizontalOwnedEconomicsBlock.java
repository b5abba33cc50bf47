/*
 * Abstract base for owned economics blocks limited to the four horizontal directions, placed so
 * they face the player. Besides state setup, rotation and mirroring, it steps aside for the
 * Network Connector item. claimForPlacer, shared with DirectionalOwnedEconomicsBlock, assigns
 * ownership when a player places a block whose entity has no owner yet. Subclasses that override
 * useItemOn can call super to keep the Network Connector behaviour.
 */
package com.jalbevex.createnetworking.content.economics.common;

import com.jalbevex.createnetworking.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Base for the owned economics devices that stand on the floor and face the player who placed them
 * (ATM, Economic Controller, Trade Terminal, Order Interface, Package Hatch).
 */
public abstract class HorizontalOwnedEconomicsBlock extends BaseEntityBlock {
    /**
     * Only NORTH, EAST, SOUTH and WEST are valid here.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    protected HorizontalOwnedEconomicsBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getHorizontalDirection is the way the player is looking, and its opposite points back at
        // them. A player looking north places a block facing south, toward themselves.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** Lets the Network Connector's useOn through; any other item goes on to the block's default interaction. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        // SKIP_DEFAULT_BLOCK_INTERACTION stops useWithoutItem from running for the connector. PASS
        // lets any other held item fall through to it, so subclass menus still open.
        return stack.is(ModItems.NETWORK_CONNECTOR.get())
                ? ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION
                : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        claimForPlacer(level, pos, state, placer);
    }

    /** The player who places an unowned device becomes its owner. */
    static void claimForPlacer(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer) {
        // Ownership is assigned only on the server, only for a Player placer, and only when the
        // block entity is owned but has no owner yet. An entity that already has an owner keeps
        // it.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof OwnedEconomicsBlockEntity owned && !owned.hasOwner()) {
            owned.claimOwner(player);
            // The block state is passed as both old and new because only the block entity changed.
            // UPDATE_CLIENTS pushes the new owner data to clients.
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }
    }
}
