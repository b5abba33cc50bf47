/*
 * Handles player clicks on a horizontal, owned ATM block by calling its AtmBlockEntity, which
 * holds the configuration, session, card and screen state. An empty-hand click is tried in
 * priority order: collect waiting output, open setup if unconfigured, reopen the session menu for
 * its own player, and otherwise open the ATM menu. A bank-card click checks configuration, the
 * session and the linked controller's authorization before inserting the card. Failures show a
 * yellow or red action-bar message and a timed screen state. Ticks go to
 * AtmBlockEntity.serverTick, and breaking the block drops its stored contents.
 */
package com.jalbevex.createnetworking.content.economics.atm;

import com.mojang.serialization.MapCodec;
import com.jalbevex.createnetworking.content.economics.common.HorizontalOwnedEconomicsBlock;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.content.economics.item.BankCardItem;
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
import net.minecraft.world.entity.LivingEntity;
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

public class AtmBlock extends HorizontalOwnedEconomicsBlock {
    /**
     * Rebuilds the block from its properties alone; codec() returns it.
     */
    public static final MapCodec<AtmBlock> CODEC = simpleCodec(AtmBlock::new);

    public AtmBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AtmBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper gives a ticker only when the type is the ATM block entity type
        // registered in ModBlockEntities; any other type gets none.
        return createTickerHelper(type, ModBlockEntities.ATM.get(),
                (tickLevel, tickPos, tickState, tickEntity) -> AtmBlockEntity.serverTick(tickLevel, tickPos, tickState, tickEntity));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Runs after the superclass placement logic, so the idle screen reflects whatever that
        // logic stored; the client skips it.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof AtmBlockEntity atm) {
            atm.refreshIdleDisplay();
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The client only reports success; every decision below is made on the server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        if (level.getBlockEntity(pos) instanceof AtmBlockEntity atm) {
            // Collecting waiting output takes priority over everything else, and a click that
            // collects output does nothing more.
            if (atm.collectPresentedOutput(player)) {
                return InteractionResult.CONSUME;
            }
            if (!atm.isConfigured()) {
                atm.requestSetupMenu(player);
                return InteractionResult.CONSUME;
            }
            // Only the player who owns the active session can reopen its menu; anyone else gets a
            // yellow notice and no menu.
            if (atm.hasActiveSession()) {
                if (!atm.isSessionPlayer(player)) {
                    player.displayClientMessage(Component.literal("This ATM is currently in use.")
                            .withStyle(ChatFormatting.YELLOW), true);
                    return InteractionResult.CONSUME;
                }
                atm.requestSessionMenu(player);
                return InteractionResult.CONSUME;
            }
            // openAtmMenu needs a ServerPlayer; any other Player still has the click consumed, but
            // no menu opens.
            if (player instanceof ServerPlayer serverPlayer) {
                openAtmMenu(serverPlayer, pos);
            }
            return InteractionResult.CONSUME;
        }

        // Reached only when no AtmBlockEntity exists at pos.
        return InteractionResult.PASS;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        // Skips this block's own click handling so the network connector's item logic handles the
        // click.
        if (stack.is(ModItems.NETWORK_CONNECTOR.get())) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Any non-card item falls through to the default handling, which can reach useWithoutItem,
        // so it may behave like an empty-hand click.
        if (!isBankCard(stack)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        if (!(level.getBlockEntity(pos) instanceof AtmBlockEntity atm)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!atm.isConfigured()) {
            atm.requestSetupMenu(player);
            return ItemInteractionResult.CONSUME;
        }
        // A second card is refused even for the session's own player; only the message differs.
        // The screen shows CARD_REJECTED for a duration of 45.
        if (atm.hasActiveSession()) {
            player.displayClientMessage(Component.literal(atm.isSessionPlayer(player)
                    ? "A card is already inserted." : "This ATM is currently in use.")
                    .withStyle(ChatFormatting.YELLOW), true);
            atm.setTemporaryDisplayState(AtmDisplayState.CARD_REJECTED, 45);
            return ItemInteractionResult.CONSUME;
        }

        var controller = atm.getLinkedController();
        if (controller == null) {
            player.displayClientMessage(Component.literal("Card rejected: the ATM is not connected to an Economic Controller.")
                    .withStyle(ChatFormatting.RED), true);
            atm.setTemporaryDisplayState(AtmDisplayState.CONNECTION_LOST, 55);
            return ItemInteractionResult.CONSUME;
        }

        // Only ACCEPTED and ISSUED_AND_ACCEPTED let the card in; every other result gets its own
        // red message, and any unlisted result gets a generic rejection.
        EconomicControllerBlockEntity.CardAuthorizationResult authorization = controller.authorizeCard(player, stack);
        if (authorization != EconomicControllerBlockEntity.CardAuthorizationResult.ACCEPTED
                && authorization != EconomicControllerBlockEntity.CardAuthorizationResult.ISSUED_AND_ACCEPTED) {
            String message = switch (authorization) {
                case WRONG_OWNER -> "Card rejected: this card belongs to " + BankCardItem.getOwnerName(stack) + ".";
                case WRONG_BANK -> "Card rejected: this card was issued by another bank.";
                case REPLACED_CARD -> "Card rejected: this card has been replaced by a newer card.";
                case DUPLICATE_OR_STALE -> "Card rejected: duplicate or stale card data detected.";
                case INVALID_CARD -> "Card rejected: invalid bank card.";
                default -> "Card rejected.";
            };
            player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
            atm.setTemporaryDisplayState(AtmDisplayState.CARD_REJECTED, 55);
            return ItemInteractionResult.CONSUME;
        }

        // The success message appears only when insertCard returns true, but the click is consumed
        // either way.
        if (atm.insertCard(player, stack, getCardVariant(stack))) {
            player.displayClientMessage(Component.literal(authorization == EconomicControllerBlockEntity.CardAuthorizationResult.ISSUED_AND_ACCEPTED
                            ? "Blank card issued and accepted. The physical ATM screen is booting..."
                            : "Card accepted. The physical ATM screen is booting...")
                    .withStyle(ChatFormatting.GREEN), true);
        }
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Contents drop only when the block is replaced by a different block, so a state change on
        // the same ATM keeps them.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof AtmBlockEntity atm) {
            atm.dropStoredContents();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    private static boolean isBankCard(ItemStack stack) {
        // These five items count as cards; getCardVariant maps the same five.
        return stack.is(ModItems.BANK_CARD_BLUE.get())
                || stack.is(ModItems.BANK_CARD_GREEN.get())
                || stack.is(ModItems.BANK_CARD_BURGUNDY.get())
                || stack.is(ModItems.BANK_CARD_BLACK.get())
                || stack.is(ModItems.BANK_CARD_WHITE.get());
    }

    /**
     * Blue is the fallback, so the blue card and any stack not matching the four checks below both
     * give "blue".
     */
    private static String getCardVariant(ItemStack stack) {
        if (stack.is(ModItems.BANK_CARD_GREEN.get())) {
            return "green";
        }
        if (stack.is(ModItems.BANK_CARD_BURGUNDY.get())) {
            return "burgundy";
        }
        if (stack.is(ModItems.BANK_CARD_BLACK.get())) {
            return "black";
        }
        if (stack.is(ModItems.BANK_CARD_WHITE.get())) {
            return "white";
        }
        return "blue";
    }

    static void openAtmMenu(ServerPlayer serverPlayer, BlockPos pos) {
        // The position is also written to the open-menu buffer, so the client side can build its
        // AtmMenu for the same block.
        serverPlayer.openMenu(new SimpleMenuProvider((containerId, inventory, player) ->
                new AtmMenu(containerId, inventory, pos), Component.translatable("screen.createnetworking.atm")),
                buf -> buf.writeBlockPos(pos));
    }
}
