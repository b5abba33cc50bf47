/*
 * Contract for a connector handler. Lookups use the supports methods to choose a handler,
 * validateSelection and firstSelectionMessage serve each click, and connect or clear make the
 * change and report it through ConnectionResult.
 */
package com.jalbevex.createnetworking.content.networkconnector;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface NetworkConnectionHandler {
    ResourceLocation id();

    boolean supportsFirst(BlockEntity first, NetworkConnectorMode mode);

    boolean supportsPair(BlockEntity first, BlockEntity second, NetworkConnectorMode mode);

    Component validateSelection(Player player, BlockEntity blockEntity, NetworkConnectorMode mode, boolean firstSelection);

    Component firstSelectionMessage(BlockEntity first, NetworkConnectorMode mode);

    ConnectionResult connect(
        ServerLevel level,
        Player player,
        BlockPos firstPos,
        BlockEntity first,
        BlockPos secondPos,
        BlockEntity second,
        NetworkConnectorMode mode
    );

    /**
     * Clearing is opt-in: a handler that keeps these defaults is never picked for a clear, and it
     * reports notHandled.
     */
    default boolean supportsClear(BlockEntity blockEntity) {
        return false;
    }

    default ConnectionResult clear(ServerLevel level, Player player, BlockPos pos, BlockEntity blockEntity) {
        return ConnectionResult.notHandled();
    }

    /**
     * handled separates "not this handler's block" from an attempted change; success counts only
     * when handled is true. notHandled carries an empty message rather than null.
     */
    record ConnectionResult(boolean handled, boolean success, Component message) {
        public static ConnectionResult success(Component message) {
            return new ConnectionResult(true, true, message);
        }

        public static ConnectionResult failure(Component message) {
            return new ConnectionResult(true, false, message);
        }

        public static ConnectionResult notHandled() {
            return new ConnectionResult(false, false, Component.empty());
        }
    }
}
