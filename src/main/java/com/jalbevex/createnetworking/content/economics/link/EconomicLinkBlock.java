/*
 * Places and runs the block form of an economic link, which faces a direction and has an owner. It
 * adds three boolean state flags and a facing-dependent shape. Right-clicking with an empty hand
 * claims ownership if the link has none, checks whether the player may configure it, and then
 * either explains that SCREEN-mode links are managed from the controller or opens the link menu on
 * the server. Replacing the block with a different block notifies its block entity, and only the
 * server gets a ticker.
 */
package com.jalbevex.createnetworking.content.economics.link;

import com.mojang.serialization.MapCodec;
import com.jalbevex.createnetworking.content.economics.common.DirectionalOwnedEconomicsBlock;
import com.jalbevex.createnetworking.registry.ModBlockEntities;
import com.jalbevex.createnetworking.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class EconomicLinkBlock extends DirectionalOwnedEconomicsBlock {
    /**
     * simpleCodec rebuilds the block from its properties alone; codec() returns this instance.
     */
    public static final MapCodec<EconomicLinkBlock> CODEC = simpleCodec(EconomicLinkBlock::new);

    /**
     * The three flags are registered in createBlockStateDefinition, and the constructor makes all
     * of them false in the default state.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    public static final BooleanProperty ERROR = BooleanProperty.create("error");
    public static final BooleanProperty ACTIVITY = BooleanProperty.create("activity");

    public EconomicLinkBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // createBlockStateDefinition runs inside the super constructor, so these properties
        // already exist when setValue is called here; values set by the parent, such as FACING,
        // are kept.
        this.registerDefaultState(this.defaultBlockState()
                .setValue(ACTIVE, false)
                .setValue(ERROR, false)
                .setValue(ACTIVITY, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The super call must stay: it registers the parent's properties, including FACING, which
        // getShape reads.
        super.createBlockStateDefinition(builder);
        builder.add(ACTIVE, ERROR, ACTIVITY);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Holding a network connector or another link skips useWithoutItem, so the click goes to
        // that item's own use instead of opening this block's menu.
        if (stack.is(ModItems.NETWORK_CONNECTOR.get()) || stack.is(ModItems.ECONOMIC_LINK.get())) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof EconomicLinkBlockEntity link) {
            // The client only reports success so the hand swings; ownership, permissions and the
            // menu are decided on the server.
            if (level.isClientSide) {
                return InteractionResult.SUCCESS;
            }
            // The first player to interact with an unowned link becomes its owner and then passes
            // the permission check below.
            if (!link.hasOwner()) {
                link.claimOwner(player);
            }
            if (!link.canPlayerConfigure(player)) {
                player.displayClientMessage(Component.literal("This Economic Link belongs to " + link.getOwnerName() + ".")
                        .withStyle(ChatFormatting.RED), true);
                return InteractionResult.CONSUME;
            }
            // SCREEN-mode links have no menu of their own and are configured through the
            // controller instead.
            if (link.getMode() == EconomicLinkMode.SCREEN) {
                player.displayClientMessage(Component.literal("This Economic Link is managed as a Display Board link in the Economic Controller.")
                        .withStyle(ChatFormatting.YELLOW), true);
                return InteractionResult.CONSUME;
            }
            // The block position is written into the menu-opening data so the client can build its
            // EconomicLinkMenu for the same block.
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.openMenu(new SimpleMenuProvider(
                        (containerId, inventory, menuPlayer) -> new EconomicLinkMenu(containerId, inventory, pos),
                        Component.translatable("screen.createnetworking.economic_link")),
                        buffer -> buffer.writeBlockPos(pos));
            }
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Each box is 14 pixels wide and 10 deep, flush against the side opposite FACING. For
        // example, NORTH spans z 6 to 16, touching the south edge of the cell.
        return switch (state.getValue(FACING)) {
            case UP -> Block.box(1.0D, 0.0D, 2.0D, 15.0D, 10.0D, 14.0D);
            case DOWN -> Block.box(1.0D, 6.0D, 2.0D, 15.0D, 16.0D, 14.0D);
            case NORTH -> Block.box(1.0D, 2.0D, 6.0D, 15.0D, 14.0D, 16.0D);
            case SOUTH -> Block.box(1.0D, 2.0D, 0.0D, 15.0D, 14.0D, 10.0D);
            case WEST -> Block.box(6.0D, 2.0D, 1.0D, 16.0D, 14.0D, 15.0D);
            case EAST -> Block.box(0.0D, 2.0D, 1.0D, 10.0D, 14.0D, 15.0D);
        };
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // onRemove also fires on plain state changes, such as flipping ACTIVE; the block check
        // limits onRemoved to real replacement. It runs before super.onRemove, which removes the
        // block entity.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof EconomicLinkBlockEntity link) {
            link.onRemoved();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EconomicLinkBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null gives the client no ticker.
        if (level.isClientSide) {
            return null;
        }
        // createTickerHelper returns null unless the type matches the ECONOMIC_LINK registration,
        // so the lambda only ever receives an EconomicLinkBlockEntity.
        return createTickerHelper(type, ModBlockEntities.ECONOMIC_LINK.get(),
                (tickerLevel, tickerPos, tickerState, blockEntity) -> EconomicLinkBlockEntity.serverTick(tickerLevel, tickerPos, tickerState, blockEntity));
    }
}
