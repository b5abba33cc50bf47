/*
 * Links pairs of network limiters in two modes. In a transfer pair the first limiter clicked is
 * the import side and the second is the export side; in a safety link the first is the protected
 * limiter and the second is its safety breaker. validateSelection gates each click and
 * firstSelectionMessage prompts for the second block. connect drops any links of the same kind
 * that either limiter already has, then writes one fresh shared id into both. clear removes both
 * kinds of link from one limiter and from the partners its stored positions point to, touching a
 * partner only while its stored id still matches.
 */
package com.jalbevex.createnetworking.content.networkconnector;

import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterBlockEntity;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class LimiterPairConnectionHandler implements NetworkConnectionHandler {
    /**
     * Key that identifies this handler, returned by id().
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("createnetworking", "limiter_link");

    @Override
    public ResourceLocation id() {
        return ID;
    }

    /**
     * Mode is ignored, so any limiter can start either kind of link; the mode-specific rules live
     * in validateSelection.
     */
    @Override
    public boolean supportsFirst(BlockEntity first, NetworkConnectorMode mode) {
        return first instanceof NetworkLimiterBlockEntity;
    }

    @Override
    public boolean supportsPair(BlockEntity first, BlockEntity second, NetworkConnectorMode mode) {
        return first instanceof NetworkLimiterBlockEntity
            && second instanceof NetworkLimiterBlockEntity;
    }

    /**
     * Returns null to accept the clicked block, or a red message giving the reason for refusal.
     * Ownership is checked before any mode rule.
     */
    @Override
    public Component validateSelection(Player player, BlockEntity blockEntity, NetworkConnectorMode mode, boolean firstSelection) {
        if (!(blockEntity instanceof NetworkLimiterBlockEntity limiter)) {
            return Component.literal("This block cannot be linked as a limiter.").withStyle(ChatFormatting.RED);
        }
        if (!limiter.canPlayerConfigure(player)) {
            return Component.literal("You do not own this limiter.").withStyle(ChatFormatting.RED);
        }

        // Transfer pairs refuse only safety breakers, and this rule is the same for the first and
        // the second click.
        if (mode == NetworkConnectorMode.TRANSFER_PAIR) {
            if (limiter.isSafetyBreaker()) {
                return Component.literal("A Safety Breaker cannot be used in a Transfer Pair.").withStyle(ChatFormatting.RED);
            }
            return null;
        }

        // Every mode other than TRANSFER_PAIR follows the safety-link rules. The first click picks
        // the protected limiter, which must not itself be a breaker or already be protected.
        if (firstSelection) {
            if (limiter.isSafetyBreaker()) {
                return Component.literal("Select the protected limiter first.").withStyle(ChatFormatting.RED);
            }
            if (limiter.hasSafetyLink()) {
                return Component.literal("This limiter already has a Safety Link.").withStyle(ChatFormatting.RED);
            }
            return null;
        }

        // The second click picks the breaker. It must have no transfer contract and no safety role
        // of either kind, so one breaker serves exactly one protected limiter.
        if (limiter.hasLinkedContract()) {
            return Component.literal("The Safety Breaker must be a standalone limiter.").withStyle(ChatFormatting.RED);
        }
        if (limiter.hasSafetyLink() || limiter.isSafetyBreaker()) {
            return Component.literal("This limiter already has a safety assignment.").withStyle(ChatFormatting.RED);
        }
        return null;
    }

    @Override
    public Component firstSelectionMessage(BlockEntity first, NetworkConnectorMode mode) {
        // SAFETY_LINK prompts for a breaker; any other mode falls through to the import/export
        // prompt.
        if (mode == NetworkConnectorMode.SAFETY_LINK) {
            MutableComponent message = Component.literal("PROTECTED LIMITER").withStyle(ChatFormatting.GOLD);
            message.append(Component.literal(" selected - now choose the ").withStyle(ChatFormatting.GRAY));
            message.append(Component.literal("SAFETY BREAKER").withStyle(ChatFormatting.RED));
            message.append(Component.literal(".").withStyle(ChatFormatting.GRAY));
            return message;
        }

        MutableComponent message = Component.literal("IMPORT").withStyle(ChatFormatting.BLUE);
        message.append(Component.literal(" selected - now choose the ").withStyle(ChatFormatting.GRAY));
        message.append(Component.literal("EXPORT").withStyle(ChatFormatting.GREEN));
        message.append(Component.literal(" limiter.").withStyle(ChatFormatting.GRAY));
        return message;
    }

    @Override
    public ConnectionResult connect(
        ServerLevel level,
        Player player,
        BlockPos firstPos,
        BlockEntity first,
        BlockPos secondPos,
        BlockEntity second,
        NetworkConnectorMode mode
    ) {
        // If either side is not a limiter, the result is notHandled rather than a failure, which
        // tells the caller this pair did not belong to this handler.
        if (!(first instanceof NetworkLimiterBlockEntity firstLimiter)
            || !(second instanceof NetworkLimiterBlockEntity secondLimiter)) {
            return ConnectionResult.notHandled();
        }

        // Only SAFETY_LINK takes the safety path. Any other mode builds a transfer pair, keeping
        // the click order: the first block is import and the second is export.
        return mode == NetworkConnectorMode.SAFETY_LINK
            ? connectSafetyLink(level, firstPos, firstLimiter, secondPos, secondLimiter)
            : connectTransferPair(level, firstPos, firstLimiter, secondPos, secondLimiter);
    }

    private static ConnectionResult connectTransferPair(
        ServerLevel level,
        BlockPos importPos,
        NetworkLimiterBlockEntity importLimiter,
        BlockPos exportPos,
        NetworkLimiterBlockEntity exportLimiter
    ) {
        // Both sides' existing contracts are torn down first, together with their old partners, so
        // no third limiter keeps a contract naming one of these limiters.
        clearTransferPair(level, importLimiter);
        clearTransferPair(level, exportLimiter);

        String contractId = createId();
        // Both limiters store the same import and export positions and the same contract id. Only
        // the last flag differs: false on the import side, true on the export side.
        importLimiter.setLinkedContract(importPos, exportPos, contractId, false);
        exportLimiter.setLinkedContract(importPos, exportPos, contractId, true);

        MutableComponent message = Component.literal("Linked ").withStyle(ChatFormatting.GRAY);
        message.append(Component.literal("IMPORT").withStyle(ChatFormatting.BLUE));
        message.append(Component.literal(" -> ").withStyle(ChatFormatting.GRAY));
        message.append(Component.literal("EXPORT").withStyle(ChatFormatting.GREEN));
        // The short id is shown so the player can match the two ends, e.g. "#3F9A0C1B".
        message.append(Component.literal("  #" + contractId).withStyle(ChatFormatting.LIGHT_PURPLE));
        return ConnectionResult.success(message);
    }

    private static ConnectionResult connectSafetyLink(
        ServerLevel level,
        BlockPos protectedPos,
        NetworkLimiterBlockEntity protectedLimiter,
        BlockPos breakerPos,
        NetworkLimiterBlockEntity safetyBreaker
    ) {
        // Any earlier safety link on either side is removed first, and its old partner with it, so
        // each limiter ends with only this one assignment.
        clearSafetyPair(level, protectedLimiter);
        clearSafetyPair(level, safetyBreaker);

        String safetyId = createId();
        // Each side stores the other's position: the protected limiter stores the breaker's, and
        // the breaker stores the protected one's. Both share the same id.
        protectedLimiter.setSafetyProtection(breakerPos, safetyId);
        safetyBreaker.setSafetyBreakerFor(protectedPos, safetyId);

        MutableComponent message = Component.literal("Linked ").withStyle(ChatFormatting.GRAY);
        message.append(Component.literal("PROTECTED LIMITER").withStyle(ChatFormatting.GOLD));
        message.append(Component.literal(" -> ").withStyle(ChatFormatting.GRAY));
        message.append(Component.literal("SAFETY BREAKER").withStyle(ChatFormatting.RED));
        message.append(Component.literal("  #" + safetyId).withStyle(ChatFormatting.GOLD));
        return ConnectionResult.success(message);
    }

    @Override
    public boolean supportsClear(BlockEntity blockEntity) {
        return blockEntity instanceof NetworkLimiterBlockEntity;
    }

    /**
     * Ownership is checked only on the clicked limiter; the partners found through its stored
     * positions are cleared without a further check.
     */
    @Override
    public ConnectionResult clear(ServerLevel level, Player player, BlockPos pos, BlockEntity blockEntity) {
        if (!(blockEntity instanceof NetworkLimiterBlockEntity limiter)) {
            return ConnectionResult.notHandled();
        }

        Component validationError = validateOwnership(player, limiter);
        if (validationError != null) {
            return ConnectionResult.failure(validationError);
        }

        // Both kinds of link are removed and success is returned even when the limiter had
        // neither.
        clearSafetyPair(level, limiter);
        clearTransferPair(level, limiter);
        return ConnectionResult.success(Component.literal("All Network Connector links cleared.").withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Returns null when the player may configure the limiter, otherwise the same refusal text
     * validateSelection uses.
     */
    private static Component validateOwnership(Player player, NetworkLimiterBlockEntity limiter) {
        if (!limiter.canPlayerConfigure(player)) {
            return Component.literal("You do not own this limiter.").withStyle(ChatFormatting.RED);
        }
        return null;
    }

    private static void clearTransferPair(ServerLevel level, NetworkLimiterBlockEntity clickedLimiter) {
        // With no contract there is no partner to look up, so only the clicked limiter is touched.
        if (!clickedLimiter.hasLinkedContract()) {
            clickedLimiter.clearLinkedContract();
            return;
        }

        // The id and both positions are captured before any clearing, because the clicked limiter
        // is normally one of the two ends and is cleared by the calls below.
        String contractId = clickedLimiter.getLinkedContractId();
        BlockPos importPos = clickedLimiter.getLinkedImportLimiterPos();
        BlockPos exportPos = clickedLimiter.getLinkedExportLimiterPos();

        clearTransferIfMatching(level.getBlockEntity(importPos), contractId);
        clearTransferIfMatching(level.getBlockEntity(exportPos), contractId);
        // The clicked limiter is passed as well, so it is cleared even when neither recorded
        // position resolves to it.
        clearTransferIfMatching(clickedLimiter, contractId);
    }

    /**
     * A null or non-limiter block entity fails the instanceof test and is skipped. If limiter B
     * was later relinked to contract Y, clearing old contract X through its former partner leaves
     * B's Y intact.
     */
    private static void clearTransferIfMatching(BlockEntity blockEntity, String contractId) {
        if (blockEntity instanceof NetworkLimiterBlockEntity limiter
            && limiter.hasLinkedContract()
            && contractId.equals(limiter.getLinkedContractId())) {
            limiter.clearLinkedContract();
        }
    }

    /**
     * A breaker is handled first, through its protected position; otherwise a protected limiter is
     * handled through its breaker position. A limiter with neither role is left unchanged.
     */
    private static void clearSafetyPair(ServerLevel level, NetworkLimiterBlockEntity clickedLimiter) {
        if (clickedLimiter.isSafetyBreaker()) {
            String safetyId = clickedLimiter.getSafetyLinkId();
            BlockPos protectedPos = clickedLimiter.getProtectedLimiterPos();
            clearSafetyIfMatching(level.getBlockEntity(protectedPos), safetyId);
            clickedLimiter.clearSafetyLink();
            return;
        }

        if (clickedLimiter.hasSafetyLink()) {
            String safetyId = clickedLimiter.getSafetyLinkId();
            BlockPos breakerPos = clickedLimiter.getLinkedSafetyLimiterPos();
            clearSafetyIfMatching(level.getBlockEntity(breakerPos), safetyId);
            clickedLimiter.clearSafetyLink();
        }
    }

    /**
     * The match is on the id alone. A partner relinked since then carries a new id and is left
     * alone.
     */
    private static void clearSafetyIfMatching(BlockEntity blockEntity, String safetyId) {
        if (blockEntity instanceof NetworkLimiterBlockEntity limiter
            && safetyId.equals(limiter.getSafetyLinkId())) {
            limiter.clearSafetyLink();
        }
    }

    /**
     * Takes the first eight characters of a random UUID, which are hex digits, and upper-cases
     * them with Locale.ROOT so the result does not depend on the default locale.
     */
    private static String createId() {
        return UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
    }
}
