/*
 * Block for the Trade Terminal, whose state lives in TradeTerminalBlockEntity. An empty-handed use
 * on the server opens a TradeTerminalMenu tied to this position, with the block position as the
 * only data sent to the client. When the block is actually replaced, the entity's controller link
 * is disconnected before vanilla removal. Held items follow the base class rule, including the
 * Network Connector bypass.
 */
package com.jalbevex.createnetworking.content.economics.trade;

import com.mojang.serialization.MapCodec;
import com.jalbevex.createnetworking.content.economics.common.HorizontalOwnedEconomicsBlock;
import com.jalbevex.createnetworking.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class TradeTerminalBlock extends HorizontalOwnedEconomicsBlock {
    public static final MapCodec<TradeTerminalBlock> CODEC = simpleCodec(TradeTerminalBlock::new);

    public TradeTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TradeTerminalBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns the ticker only for the TRADE_TERMINAL type.
        return createTickerHelper(type, ModBlockEntities.TRADE_TERMINAL.get(),
                (tickLevel, tickPos, tickState, tickEntity) -> TradeTerminalBlockEntity.serverTick(tickLevel, tickPos, tickState, tickEntity));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The entity is not used here, but its presence is required, so a position without one
        // answers PASS and opens nothing.
        if (!(level.getBlockEntity(pos) instanceof TradeTerminalBlockEntity)) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // The server builds its menu from pos directly. The buffer writer sends only the
            // position, which the client-side menu has to read back in the same form.
            serverPlayer.openMenu(new SimpleMenuProvider(
                            (containerId, inventory, menuPlayer) -> new TradeTerminalMenu(containerId, inventory, pos),
                            Component.translatable("screen.createnetworking.trade_terminal")),
                    buffer -> buffer.writeBlockPos(pos));
        }
        // CONSUME is also returned for a non-ServerPlayer on the server, with no menu opened.
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a change to another block disconnects, not a state change within this block. This
        // runs while the entity still exists, before super.onRemove.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof TradeTerminalBlockEntity terminal) {
            terminal.disconnectControllerLink(serverLevel);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
