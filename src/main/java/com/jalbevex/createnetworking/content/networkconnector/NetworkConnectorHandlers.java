/*
 * Holds the fixed, ordered list of connection handlers and picks one for a first click, a pair, or
 * a clear request. Each lookup asks the handlers in list order and returns the first that accepts,
 * or an empty Optional when none does. So the economics handler wins wherever both handlers would
 * accept, and a handler's place in the list sets its priority.
 */
package com.jalbevex.createnetworking.content.networkconnector;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class NetworkConnectorHandlers {
    private static final List<NetworkConnectionHandler> HANDLERS = List.of(
        new EconomicsConnectionHandler(),
        new LimiterPairConnectionHandler()
    );

    private NetworkConnectorHandlers() {
    }

    public static Optional<NetworkConnectionHandler> findForFirst(BlockEntity first, NetworkConnectorMode mode) {
        return HANDLERS.stream()
            .filter(handler -> handler.supportsFirst(first, mode))
            .findFirst();
    }

    public static Optional<NetworkConnectionHandler> findForPair(
        BlockEntity first,
        BlockEntity second,
        NetworkConnectorMode mode
    ) {
        return HANDLERS.stream()
            .filter(handler -> handler.supportsPair(first, second, mode))
            .findFirst();
    }

    public static Optional<NetworkConnectionHandler> findForClear(BlockEntity blockEntity) {
        return HANDLERS.stream()
            .filter(handler -> handler.supportsClear(blockEntity))
            .findFirst();
    }
}
