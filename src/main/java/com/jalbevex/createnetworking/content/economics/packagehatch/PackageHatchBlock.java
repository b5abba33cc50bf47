/*
 * Block for the Package Hatch, whose packages and permissions live in PackageHatchBlockEntity. A
 * sneaking player allowed to configure the hatch opens a three-row chest view of the hatch itself.
 * Any other use tries to hand that player an authorised package. It does not override useItemOn,
 * so the Network Connector bypass from the base class applies. When the block is actually
 * replaced, stored packages are dropped and the controller link is disconnected.
 */
package com.jalbevex.createnetworking.content.economics.packagehatch;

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
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class PackageHatchBlock extends HorizontalOwnedEconomicsBlock {
    public static final MapCodec<PackageHatchBlock> CODEC = simpleCodec(PackageHatchBlock::new);

    public PackageHatchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PackageHatchBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns the ticker only for the PACKAGE_HATCH type.
        return createTickerHelper(type, ModBlockEntities.PACKAGE_HATCH.get(),
                (tickLevel, tickPos, tickState, tickEntity) -> PackageHatchBlockEntity.serverTick(tickLevel, tickPos, tickState, tickEntity));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!(level.getBlockEntity(pos) instanceof PackageHatchBlockEntity hatch)) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        // Sneaking owners (or operators) inspect the stored packages; everyone else collects an authorised package.
        if (player.isShiftKeyDown() && hatch.canPlayerConfigure(player) && player instanceof ServerPlayer serverPlayer) {
            // The hatch itself is passed as the chest's container. ChestMenu.threeRows requires a
            // container with at least 27 slots.
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) -> ChestMenu.threeRows(containerId, inventory, hatch),
                    Component.literal(hatch.getAdminTitle())));
            return InteractionResult.CONSUME;
        }

        // Sneaking players who lack configure rights also reach this path and try to claim a
        // package.
        hatch.claimAuthorizedPackage(player);
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof PackageHatchBlockEntity hatch) {
            // Packages are dropped before the disconnect and before super.onRemove removes the
            // entity that holds them.
            hatch.dropStoredPackages();
            hatch.disconnectControllerLink(serverLevel);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
