/*
 * Finds the economic controller a position belongs to. An ATM answers from its own linked
 * controller; any other origin starts a breadth-first walk over adjacent link block entities,
 * noting every controller next to the origin or a visited link. The result is connected only when
 * exactly one distinct controller is found; two or more make it ambiguous.
 */
package com.jalbevex.createnetworking.content.economics.common;

import com.jalbevex.createnetworking.content.economics.atm.AtmBlockEntity;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.content.economics.link.EconomicLinkBlockEntity;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class EconomicsNetworkResolver {
    /**
     * Caps links enqueued, not links inspected, so the walk can stop with links still queued.
     */
    private static final int MAX_VISITED_LINKS = 512;

    private EconomicsNetworkResolver() {}

    public static Result resolve(Level level, BlockPos origin) {
        if (level == null || origin == null) {
            return Result.disconnected();
        }

        BlockEntity originEntity = level.getBlockEntity(origin);
        if (originEntity instanceof AtmBlockEntity atm) {
            EconomicControllerBlockEntity linked = atm.getLinkedController();
            return linked == null ? Result.disconnected() : new Result(linked, false, 0);
        }

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<Long> visitedLinks = new HashSet<>();
        Map<Long, EconomicControllerBlockEntity> controllers = new HashMap<>();
        inspectNeighbors(level, origin, queue, visitedLinks, controllers);

        // Returns as soon as a second controller appears, since the answer is ambiguous whatever
        // else is found.
        while (!queue.isEmpty() && visitedLinks.size() <= MAX_VISITED_LINKS) {
            BlockPos linkPos = queue.removeFirst();
            inspectNeighbors(level, linkPos, queue, visitedLinks, controllers);
            if (controllers.size() > 1) {
                return new Result(null, true, visitedLinks.size());
            }
        }

        if (controllers.size() == 1) {
            return new Result(controllers.values().iterator().next(), false, visitedLinks.size());
        }
        return new Result(null, controllers.size() > 1, visitedLinks.size());
    }

    private static void inspectNeighbors(
        Level level,
        BlockPos center,
        ArrayDeque<BlockPos> queue,
        Set<Long> visitedLinks,
        Map<Long, EconomicControllerBlockEntity> controllers
    ) {
        // All six sides are checked and positions in unloaded chunks skipped. Controllers are
        // keyed by packed position so one reached from several links counts once; a link is queued
        // only when first seen, as an immutable copy.
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = center.relative(direction);
            if (!level.hasChunkAt(neighbor)) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(neighbor);
            if (blockEntity instanceof EconomicControllerBlockEntity controller) {
                controllers.put(neighbor.asLong(), controller);
            } else if (blockEntity instanceof EconomicLinkBlockEntity) {
                long key = neighbor.asLong();
                if (visitedLinks.add(key)) {
                    queue.addLast(neighbor.immutable());
                }
            }
        }
    }

    public record Result(
        @Nullable EconomicControllerBlockEntity controller,
        boolean ambiguous,
        int visitedLinks
    ) {
        public static Result disconnected() {
            return new Result(null, false, 0);
        }

        /**
         * A null controller means none or several were found; the ATM path always reports 0
         * visited links.
         */
        public boolean connected() {
            return controller != null && !ambiguous;
        }
    }
}
