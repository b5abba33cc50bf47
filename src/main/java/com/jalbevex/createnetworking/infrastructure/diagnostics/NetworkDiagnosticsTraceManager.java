/*
 * Keeps at most one timed diagnostic trace per player in a static map keyed by UUID; start and
 * stop change the map and serverTick walks it once per server tick. start scans once and stores
 * the report, so every later highlight redraws that snapshot instead of rescanning. Each tick
 * counts every trace down, redraws it every 5 ticks and posts an action-bar countdown every 200
 * ticks. A trace is dropped when its player is offline, out of time, or in a different dimension
 * from where it started.
 */
package com.jalbevex.createnetworking.infrastructure.diagnostics;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class NetworkDiagnosticsTraceManager {
    /**
     * Calling start again for the same player replaces the existing entry, which restarts the
     * countdown with a fresh scan.
     */
    private static final Map<UUID, ActiveTrace> ACTIVE_TRACES = new LinkedHashMap<>();

    private NetworkDiagnosticsTraceManager() {
    }

    public static void start(ServerPlayer player, int radius, int seconds) {
        // Same limits as the command arguments. For example, seconds 500 becomes 180, stored as
        // 3600 ticks.
        int clampedRadius = Math.max(4, Math.min(64, radius));
        int clampedSeconds = Math.max(3, Math.min(180, seconds));
        ServerLevel level = player.serverLevel();
        NetworkPathDiagnostics.ScanReport report = NetworkPathDiagnostics.scan(level, player.blockPosition(), clampedRadius);
        // The duration is stored in ticks at 20 per second. The dimension is kept as a string so
        // serverTick can compare it each tick.
        ACTIVE_TRACES.put(player.getUUID(), new ActiveTrace(player.getUUID(), level.dimension().location().toString(), report, clampedSeconds * 20));
        // Draws right away at frame 0, so the highlight appears before the first tick handler
        // runs.
        NetworkPathDiagnostics.highlightDetailed(level, report, 0);
        player.displayClientMessage(Component.literal("[Create Networking] Trace started: ")
                .withStyle(ChatFormatting.AQUA)
                .append(Component.literal(clampedSeconds + "s, radius " + clampedRadius).withStyle(ChatFormatting.GRAY)), false);
        player.displayClientMessage(Component.literal("Blue=Import, Purple=Export, Green=authorized/auto pair, Yellow=warning, Red=raw bypass, White=flow pulse")
                .withStyle(ChatFormatting.GRAY), false);
    }

    public static void stop(ServerPlayer player) {
        ACTIVE_TRACES.remove(player.getUUID());
        player.displayClientMessage(Component.literal("[Create Networking] Trace stopped.").withStyle(ChatFormatting.YELLOW), false);
    }

    public static void serverTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Cheap exit on every tick while no traces are active.
        if (ACTIVE_TRACES.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, ActiveTrace>> iterator = ACTIVE_TRACES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ActiveTrace> entry = iterator.next();
            ActiveTrace trace = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(trace.playerId());
            // Removing through the iterator avoids a ConcurrentModificationException during the
            // walk.
            if (player == null || trace.remainingTicks() <= 0) {
                iterator.remove();
                continue;
            }
            ServerLevel level = player.serverLevel();
            // A trace stays bound to the dimension it started in, because its report holds
            // positions from that level.
            if (!level.dimension().location().toString().equals(trace.dimensionId())) {
                iterator.remove();
                continue;
            }
            // The counters advance before the modulo checks, so the first redraw is at frame 5.
            // For a 30-second trace (600 ticks), the countdown shows "20s left" at frame 200 and
            // "10s left" at frame 400.
            trace.tick();
            if (trace.frame() % 5 == 0) {
                NetworkPathDiagnostics.highlightDetailed(level, trace.report(), trace.frame());
            }
            if (trace.frame() % 200 == 0) {
                // Passing true sends the message to the action bar rather than to chat.
                player.displayClientMessage(Component.literal("[Create Networking] Trace active: ")
                        .withStyle(ChatFormatting.AQUA)
                        .append(Component.literal((trace.remainingTicks() / 20) + "s left").withStyle(ChatFormatting.GRAY)), true);
            }
        }
    }

    /**
     * Mutable per-player state: a fixed report and dimension, with remainingTicks counting down
     * and frame counting up by one each tick.
     */
    private static final class ActiveTrace {
        private final UUID playerId;
        private final String dimensionId;
        private final NetworkPathDiagnostics.ScanReport report;
        private int remainingTicks;
        private int frame;

        private ActiveTrace(UUID playerId, String dimensionId, NetworkPathDiagnostics.ScanReport report, int remainingTicks) {
            this.playerId = playerId;
            this.dimensionId = dimensionId;
            this.report = report;
            this.remainingTicks = remainingTicks;
            this.frame = 0;
        }

        private UUID playerId() {
            return playerId;
        }

        private String dimensionId() {
            return dimensionId;
        }

        private NetworkPathDiagnostics.ScanReport report() {
            return report;
        }

        private int remainingTicks() {
            return remainingTicks;
        }

        private int frame() {
            return frame;
        }

        private void tick() {
            remainingTicks--;
            frame++;
        }
    }
}
