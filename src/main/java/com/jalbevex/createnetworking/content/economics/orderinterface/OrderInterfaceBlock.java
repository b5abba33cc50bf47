/*
 * Block for the Order Interface, whose state lives in OrderInterfaceBlockEntity. Holding an order
 * ticket hands it to the entity. An empty-handed use opens a menu listing the player's active
 * orders, built on the server and also sent to the client. Comparators read the entity's output.
 * When the block is actually replaced, the entity's controller link is disconnected before vanilla
 * removal.
 */
package com.jalbevex.createnetworking.content.economics.orderinterface;

import com.mojang.serialization.MapCodec;
import com.jalbevex.createnetworking.content.economics.common.HorizontalOwnedEconomicsBlock;
import com.jalbevex.createnetworking.registry.ModBlockEntities;
import com.jalbevex.createnetworking.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class OrderInterfaceBlock extends HorizontalOwnedEconomicsBlock {
    public static final MapCodec<OrderInterfaceBlock> CODEC = simpleCodec(OrderInterfaceBlock::new);

    public OrderInterfaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OrderInterfaceBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns the ticker only when the requested type is ORDER_INTERFACE,
        // and null for any other type.
        return createTickerHelper(type, ModBlockEntities.ORDER_INTERFACE.get(),
                (tickLevel, tickPos, tickState, tickEntity) -> OrderInterfaceBlockEntity.serverTick(tickLevel, tickPos, tickState, tickEntity));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        // Items other than tickets go to the base class, so the Network Connector bypass still
        // applies here.
        if (!stack.is(ModItems.ORDER_TICKET.get())) {
            return super.useItemOn(stack, state, level, pos, player, hand, hitResult);
        }
        // The client answers SUCCESS so the hand swings, leaving the real work to the server.
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        // With no matching entity, falling through to the default interaction reaches
        // useWithoutItem, which also returns PASS for this case.
        if (!(level.getBlockEntity(pos) instanceof OrderInterfaceBlockEntity orderInterface)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        orderInterface.acceptTicket(player, stack);
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The entity is checked before the side check, so both client and server answer PASS when
        // it is missing.
        if (!(level.getBlockEntity(pos) instanceof OrderInterfaceBlockEntity orderInterface)) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // The summaries are computed once and shared by the server menu and the open-data
            // buffer, so the client's menu starts from the same list.
            List<OrderInterfaceMenu.OrderSummary> summaries =
                    OrderInterfaceMenu.summarize(orderInterface.getActiveOrdersForPlayer(serverPlayer));
            serverPlayer.openMenu(new SimpleMenuProvider(
                            (containerId, inventory, menuPlayer) -> new OrderInterfaceMenu(containerId, inventory, pos, summaries),
                            Component.translatable("screen.createnetworking.order_interface")),
                    buffer -> OrderInterfaceMenu.writeOpenData(buffer, pos, summaries));
        }
        // CONSUME is also returned for a non-ServerPlayer on the server, with no menu opened.
        return InteractionResult.CONSUME;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // With no matching entity the comparator reads 0.
        return level.getBlockEntity(pos) instanceof OrderInterfaceBlockEntity orderInterface
                ? orderInterface.getComparatorOutput()
                : 0;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // state.is(newState.getBlock()) is true for a change of state within this block, so only a
        // real replacement disconnects. This runs before super.onRemove, which removes the block
        // entity.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof OrderInterfaceBlockEntity orderInterface) {
            orderInterface.disconnectControllerLink(serverLevel);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
