/*
 * Turns a two-click item into a block linker that keeps all of its in-progress state on the item
 * stack itself. The first use on a supported block entity stores that block's position and
 * dimension as the stack's click-to-link data. The next use on another block goes to
 * completeConnection, which hands both block entities to a handler chosen for the pair and the
 * current mode, and clears that stored data on every path. Sneak-using a block drops any pending
 * selection and asks a clear handler to undo that block's links instead. Using the item in the air
 * cycles the mode, which is stored by name in the stack's custom data, and is refused while a
 * selection is pending.
 */
package com.jalbevex.createnetworking.content.networkconnector;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.redstone.displayLink.ClickToLinkBlockItem;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class NetworkConnectorItem extends Item {
    /**
     * Key in the custom data tag that holds the mode's enum name. Changing it makes existing
     * stacks read back as TRANSFER_PAIR.
     */
    private static final String MODE_TAG = "CreateNetworkingConnectorMode";

    public NetworkConnectorItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * A stack with no custom data is in TRANSFER_PAIR mode. An absent key or an unknown name is
     * also turned into TRANSFER_PAIR by fromName.
     */
    public static NetworkConnectorMode getMode(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null)
            return NetworkConnectorMode.TRANSFER_PAIR;

        CompoundTag tag = customData.copyTag();
        return NetworkConnectorMode.fromName(tag.getString(MODE_TAG));
    }

    private static void setMode(ItemStack stack, NetworkConnectorMode mode) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        // Writes into a copy of any existing tag, so other custom data keys on the stack are kept,
        // then stores the result back with CustomData.set.
        CompoundTag tag = customData == null ? new CompoundTag() : customData.copyTag();
        tag.putString(MODE_TAG, mode.name());
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockPos clickedPos = context.getClickedPos();
        if (player == null)
            return InteractionResult.PASS;

        BlockEntity clickedBlockEntity = level.getBlockEntity(clickedPos);
        if (clickedBlockEntity == null)
            return InteractionResult.PASS;

        NetworkConnectorMode mode = getMode(stack);
        // A block counts if it has either a first-click handler for the current mode or a clear
        // handler. A click that completes a link also passes through this check, so the second
        // block must match one of these as well.
        boolean supportedTarget = NetworkConnectorHandlers.findForFirst(clickedBlockEntity, mode).isPresent()
            || NetworkConnectorHandlers.findForClear(clickedBlockEntity).isPresent();
        if (!supportedTarget)
            return InteractionResult.PASS;

        if (level.isClientSide)
            return InteractionResult.SUCCESS;

        if (!(level instanceof ServerLevel serverLevel))
            return InteractionResult.PASS;

        if (player.isShiftKeyDown()) {
            // The pending link is dropped before clearing, so a sneak-click both cancels any
            // half-made link and clears the clicked block.
            stack.remove(AllDataComponents.CLICK_TO_LINK_DATA);
            return clearTarget(serverLevel, player, clickedPos, clickedBlockEntity);
        }

        // Whether click-to-link data is present decides if this click starts a link or completes
        // one.
        ClickToLinkBlockItem.ClickToLinkData pending = stack.get(AllDataComponents.CLICK_TO_LINK_DATA);
        if (pending == null)
            return selectFirst(serverLevel, player, stack, clickedPos, clickedBlockEntity, mode);

        return completeConnection(serverLevel, player, stack, pending, clickedPos, clickedBlockEntity, mode);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        boolean hasSelection = stack.has(AllDataComponents.CLICK_TO_LINK_DATA);

        if (player.isShiftKeyDown()) {
            if (!hasSelection)
                return InteractionResultHolder.pass(stack);

            if (!level.isClientSide) {
                stack.remove(AllDataComponents.CLICK_TO_LINK_DATA);
                player.displayClientMessage(Component.literal("Network selection cleared.")
                    .withStyle(ChatFormatting.YELLOW), true);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }

        if (hasSelection) {
            if (!level.isClientSide) {
                player.displayClientMessage(Component.literal("Finish the link or sneak-use to cancel.")
                    .withStyle(ChatFormatting.YELLOW), true);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }

        if (!level.isClientSide) {
            // With two modes the cycle alternates, for example TRANSFER_PAIR becomes SAFETY_LINK
            // and then TRANSFER_PAIR again.
            NetworkConnectorMode mode = getMode(stack).next();
            setMode(stack, mode);
            ChatFormatting color = mode == NetworkConnectorMode.TRANSFER_PAIR ? ChatFormatting.AQUA : ChatFormatting.GOLD;
            player.displayClientMessage(Component.literal("Connector Mode: ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(mode.displayName()).withStyle(color)), true);
        }

        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * A block that fails validation shows its error and consumes the click without storing
     * anything, so the next click is still treated as a first click.
     */
    private static InteractionResult selectFirst(ServerLevel level, Player player, ItemStack stack, BlockPos clickedPos,
        BlockEntity clickedBlockEntity, NetworkConnectorMode mode) {
        NetworkConnectionHandler handler = NetworkConnectorHandlers.findForFirst(clickedBlockEntity, mode).orElse(null);
        if (handler == null)
            return InteractionResult.PASS;

        Component validationError = handler.validateSelection(player, clickedBlockEntity, mode, true);
        if (validationError != null) {
            player.displayClientMessage(validationError, true);
            return InteractionResult.CONSUME;
        }

        ResourceLocation dimension = level.dimension().location();
        // immutable() keeps the stored position fixed even when the context gives a mutable one.
        // The dimension is stored so completeConnection can reject a second click made in another
        // dimension.
        stack.set(AllDataComponents.CLICK_TO_LINK_DATA, new ClickToLinkBlockItem.ClickToLinkData(clickedPos.immutable(), dimension));
        player.displayClientMessage(handler.firstSelectionMessage(clickedBlockEntity, mode), true);
        return InteractionResult.CONSUME;
    }

    /**
     * Each check below clears the pending selection before returning, so a failed attempt never
     * leaves a stale first block behind. The dimension is checked first because the stored
     * position only has meaning in its own dimension.
     */
    private static InteractionResult completeConnection(ServerLevel level, Player player, ItemStack stack,
        ClickToLinkBlockItem.ClickToLinkData pending, BlockPos clickedPos, BlockEntity clickedBlockEntity,
        NetworkConnectorMode mode) {
        BlockPos firstPos = pending.selectedPos();
        ResourceLocation selectedDimension = pending.selectedDim();
        if (!selectedDimension.equals(level.dimension().location())) {
            stack.remove(AllDataComponents.CLICK_TO_LINK_DATA);
            player.displayClientMessage(Component.literal("Network link failed: different dimension.")
                .withStyle(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        if (firstPos.equals(clickedPos)) {
            stack.remove(AllDataComponents.CLICK_TO_LINK_DATA);
            player.displayClientMessage(Component.literal("Network link cancelled: same block clicked twice.")
                .withStyle(ChatFormatting.YELLOW), true);
            return InteractionResult.CONSUME;
        }

        // The first block may have been removed since the first click, so it is looked up again
        // instead of being trusted.
        BlockEntity firstBlockEntity = level.getBlockEntity(firstPos);
        if (firstBlockEntity == null) {
            stack.remove(AllDataComponents.CLICK_TO_LINK_DATA);
            player.displayClientMessage(Component.literal("Network link failed: first block is missing.")
                .withStyle(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        NetworkConnectionHandler handler = NetworkConnectorHandlers.findForPair(firstBlockEntity, clickedBlockEntity, mode).orElse(null);
        if (handler == null) {
            stack.remove(AllDataComponents.CLICK_TO_LINK_DATA);
            player.displayClientMessage(Component.literal("Network link failed: these blocks are not compatible.")
                .withStyle(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        // The first block is validated again because its state may have changed since it was
        // selected. It uses the same true flag as selectFirst, while the second block uses false.
        Component firstValidationError = handler.validateSelection(player, firstBlockEntity, mode, true);
        if (firstValidationError != null) {
            stack.remove(AllDataComponents.CLICK_TO_LINK_DATA);
            player.displayClientMessage(firstValidationError, true);
            return InteractionResult.CONSUME;
        }

        Component secondValidationError = handler.validateSelection(player, clickedBlockEntity, mode, false);
        if (secondValidationError != null) {
            stack.remove(AllDataComponents.CLICK_TO_LINK_DATA);
            player.displayClientMessage(secondValidationError, true);
            return InteractionResult.CONSUME;
        }

        NetworkConnectionHandler.ConnectionResult result = handler.connect(level, player, firstPos, firstBlockEntity, clickedPos, clickedBlockEntity, mode);
        // The selection is cleared whatever connect returns, so an unhandled result also ends the
        // linking attempt.
        stack.remove(AllDataComponents.CLICK_TO_LINK_DATA);
        if (result.handled() && result.message() != null)
            player.displayClientMessage(result.message(), true);
        return result.handled() ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    /**
     * Uses the same result handling as completeConnection. An unhandled clear returns PASS, and
     * its message is not shown.
     */
    private static InteractionResult clearTarget(ServerLevel level, Player player, BlockPos clickedPos,
        BlockEntity clickedBlockEntity) {
        NetworkConnectionHandler handler = NetworkConnectorHandlers.findForClear(clickedBlockEntity).orElse(null);
        if (handler == null)
            return InteractionResult.PASS;

        NetworkConnectionHandler.ConnectionResult result = handler.clear(level, player, clickedPos, clickedBlockEntity);
        if (result.handled() && result.message() != null)
            player.displayClientMessage(result.message(), true);
        return result.handled() ? InteractionResult.CONSUME : InteractionResult.PASS;
    }
}
