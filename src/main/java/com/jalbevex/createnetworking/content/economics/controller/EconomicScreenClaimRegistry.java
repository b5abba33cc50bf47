/*
 * Tracks, for each server level, which economic controller currently holds each screen position,
 * identified by the controller's position and network id, so that at most one controller holds a
 * screen at a time. claim records or refreshes a hold and reports the current holder on conflict.
 * release drops a hold only for the exact holder. isStale lets a new claimant take over a screen
 * whose recorded holder no longer backs it. All reads and writes of the shared map happen while
 * holding the map's own lock, and levels are weakly referenced.
 */
package com.jalbevex.createnetworking.content.economics.controller;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

final class EconomicScreenClaimRegistry {
    private static final Map<Level, Map<Long, Claim>> CLAIMS_BY_LEVEL = Collections.synchronizedMap(new WeakHashMap<>());

    private EconomicScreenClaimRegistry() {
    }

    /**
     * Client-side calls and null positions report acquired without touching the map, so only the
     * server keeps claims; repeating a claim with the same controller and network just rewrites
     * the same entry.
     */
    static ClaimResult claim(Level level, BlockPos screenPos, BlockPos controllerPos, String networkId) {
        if (level == null || level.isClientSide || screenPos == null || controllerPos == null) {
            return ClaimResult.acquired();
        }
        synchronized (CLAIMS_BY_LEVEL) {
            Map<Long, Claim> claims = CLAIMS_BY_LEVEL.computeIfAbsent(level, ignored -> new HashMap<>());
            long screenKey = screenPos.asLong();
            Claim requested = new Claim(controllerPos.asLong(), safe(networkId));
            Claim existing = claims.get(screenKey);
            if (existing == null || existing.equals(requested)) {
                claims.put(screenKey, requested);
                return ClaimResult.acquired();
            }
            // A different holder is replaced only when its claim is stale; for example, if
            // controller B claims a screen held by A and A's chunk is unloaded, B gets
            // conflict(A).
            if (isStale(level, screenPos, existing)) {
                claims.put(screenKey, requested);
                return ClaimResult.acquired();
            }
            return ClaimResult.conflict(BlockPos.of(existing.controllerPos));
        }
    }

    static void release(Level level, BlockPos screenPos, BlockPos controllerPos, String networkId) {
        if (level == null || level.isClientSide || screenPos == null || controllerPos == null) {
            return;
        }
        synchronized (CLAIMS_BY_LEVEL) {
            Map<Long, Claim> claims = CLAIMS_BY_LEVEL.get(level);
            if (claims == null) {
                return;
            }
            long screenKey = screenPos.asLong();
            Claim expected = new Claim(controllerPos.asLong(), safe(networkId));
            // Only the matching holder removes its entry, so a controller that lost a conflict
            // cannot clear the winner's claim; a level whose map becomes empty is removed
            // entirely.
            if (expected.equals(claims.get(screenKey))) {
                claims.remove(screenKey);
            }
            if (claims.isEmpty()) {
                CLAIMS_BY_LEVEL.remove(level);
            }
        }
    }

    private static boolean isStale(Level level, BlockPos screenPos, Claim claim) {
        BlockPos claimedControllerPos = BlockPos.of(claim.controllerPos);
        // A holder that cannot be inspected because its chunk is not loaded is treated as still
        // valid.
        if (!level.hasChunkAt(claimedControllerPos)) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(claimedControllerPos);
        // Anything other than an economic controller at the claimed position means the claim is
        // stale.
        if (!(blockEntity instanceof EconomicControllerBlockEntity controller)) {
            return true;
        }
        // A controller that is still there but has switched networks, or no longer lists this
        // screen, counts as having given it up.
        return !claim.networkId.equals(controller.getNetworkId()) || !controller.isScreenRegistered(screenPos);
    }

    /**
     * Null becomes empty, so null and empty network ids compare equal inside Claim.
     */
    private static String safe(@Nullable String value) {
        return value == null ? "" : value;
    }

    private record Claim(long controllerPos, String networkId) {
    }

    record ClaimResult(boolean owned, @Nullable BlockPos conflictingController) {
        static ClaimResult acquired() {
            return new ClaimResult(true, null);
        }

        static ClaimResult conflict(BlockPos controllerPos) {
            return new ClaimResult(false, controllerPos);
        }

        @Nullable
        public BlockPos conflictingController() {
            return conflictingController;
        }
    }
}
