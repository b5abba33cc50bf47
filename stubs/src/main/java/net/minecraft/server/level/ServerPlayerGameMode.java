// Stand-in for Minecraft's ServerPlayerGameMode: a player's right-clicks and block breaking, dispatched as the game does.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** Right-click aiming at air. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        // No cooldown check or RightClickItem event comes first here, unlike NeoForge's game mode.
        InteractionResultHolder<ItemStack> result = stack.getItem().use(level, player, hand);
        if (result.getObject() != stack) player.setItemInHand(hand, result.getObject());
        return result.getResult();
    }

    /** Right-click on a block: the block first (skipped when sneaking with an item), then the item's useOn. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        // No RightClickBlock event is posted and no spectator check is made, where NeoForge's game
        // mode does both first.
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isShiftKeyDown() && holding)) {
            ItemInteractionResult itemResult = state.useItemOn(stack, level, player, hand, hit);
            if (itemResult.consumesAction()) return itemResult.result();
            if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult result = state.useWithoutItem(level, player, hit);
                if (result.consumesAction()) return result;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.getItem().useOn(new UseOnContext(player, hand, hit));
    }

    /** Breaking: the cancellable BreakEvent, then playerWillDestroy, then the block is removed. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        state.getBlock().playerWillDestroy(level, pos, state, player);
        // Nothing drops, since playerDestroy is never called, unlike in the game.
        return level.removeBlock(pos, false);
    }
}
