/*
 * Defines the economic controller block, a horizontally facing block whose state also carries a
 * visual state that sets its light level. An empty-hand click on the server claims an unowned
 * controller for the clicking player, turns away players who may not configure it, and otherwise
 * opens the controller menu, sending the block position to the client. Clicks holding a network
 * connector or economic link skip the block's own handling. Ticking goes to the block entity's
 * static serverTick.
 */
package com.jalbevex.createnetworking.content.economics.controller;

import com.mojang.serialization.MapCodec;
import com.jalbevex.createnetworking.content.economics.common.HorizontalOwnedEconomicsBlock;
import com.jalbevex.createnetworking.registry.ModBlockEntities;
import com.jalbevex.createnetworking.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class EconomicControllerBlock extends HorizontalOwnedEconomicsBlock {
    public static final MapCodec<EconomicControllerBlock> CODEC = simpleCodec(EconomicControllerBlock::new);
    public static final EnumProperty<EconomicControllerVisualState> VISUAL_STATE = EnumProperty.create("visual_state", EconomicControllerVisualState.class);

    public EconomicControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts facing north and OFF, so getLightLevel returns 0 until the visual state changes.
        this.registerDefaultState(((this.stateDefinition.any())
                .setValue(FACING, Direction.NORTH))
                .setValue(VISUAL_STATE, EconomicControllerVisualState.OFF));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the setValue calls in the constructor would
        // reject them as unknown.
        builder.add(FACING, VISUAL_STATE);
    }

    public static int getLightLevel(BlockState state) {
        // Lit visual states give light level 7, all others 0; for example OFF yields 0.
        return state.getValue(VISUAL_STATE).isLit() ? 7 : 0;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        // Skipping the default interaction keeps useWithoutItem from running for these two items;
        // any other held item falls through to it.
        if (stack.is(ModItems.NETWORK_CONNECTOR.get()) || stack.is(ModItems.ECONOMIC_LINK.get())) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }

        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Returns PASS when there is no controller block entity at this position.
        if (!(level.getBlockEntity(pos) instanceof EconomicControllerBlockEntity controller)) {
            return InteractionResult.PASS;
        }

        // On the client, returning SUCCESS ends the interaction there; claiming, checks and the
        // menu all run server-side.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        // Claiming before the permission check means the first player to open an unowned
        // controller becomes its owner and then passes canPlayerConfigure as that owner.
        if (!controller.hasOwner()) {
            controller.claimOwner(player);
            player.displayClientMessage(Component.literal("Economic Controller ownership assigned to you.")
                    .withStyle(ChatFormatting.GREEN), true);
        }

        // Other players without permission level 2 see the owner's name in red on the action bar,
        // and no menu opens.
        if (!controller.canPlayerConfigure(player)) {
            player.displayClientMessage(Component.literal("This Economic Controller belongs to " + controller.getOwnerName() + ".")
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // The extra buffer writes the position so the client can build its matching menu for
            // the same controller the server-side menu was given.
            serverPlayer.openMenu(new SimpleMenuProvider(
                            (containerId, inventory, menuPlayer) -> new EconomicControllerMenu(containerId, inventory, pos),
                            Component.translatable("screen.createnetworking.economic_controller")),
                    buffer -> buffer.writeBlockPos(pos));
        }

        return InteractionResult.CONSUME;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EconomicControllerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper supplies the ticker only when the requested type is the economic
        // controller type, and it returns null otherwise.
        return createTickerHelper(type, ModBlockEntities.ECONOMIC_CONTROLLER.get(),
                (tickLevel, tickPos, tickState, tickEntity) ->
                        EconomicControllerBlockEntity.serverTick(tickLevel, tickPos, tickState, tickEntity));
    }
}
