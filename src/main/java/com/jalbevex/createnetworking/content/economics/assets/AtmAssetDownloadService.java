/*
 * Serves stored image assets to players who request them for an ATM they can see. A request must
 * come from a server player, name a hash that a nearby, loaded ATM references in some visual slot,
 * and match an asset that exists on disk. It must also pass a per-player cooldown and in-flight
 * limit, tracked in two static collections guarded by the IN_FLIGHT monitor. The file is read and
 * checksum-verified on a small daemon pool. The reply then hops back to the server thread,
 * rechecks the player and ATM, and streams begin, chunk and finish packets sharing one transfer
 * id.
 */
package com.jalbevex.createnetworking.content.economics.assets;

import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetDownloadBeginPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetDownloadChunkPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetDownloadFinishPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetRequestPayload;
import com.jalbevex.createnetworking.content.economics.atm.AtmBlockEntity;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class AtmAssetDownloadService {
    /**
     * 128 blocks, kept squared so the check can compare against distanceToSqr without a square
     * root.
     */
    private static final double MAX_REQUEST_DISTANCE_SQR = 128.0 * 128.0;
    private static final int MAX_IN_FLIGHT_PER_PLAYER = 6;
    private static final long REQUEST_COOLDOWN_MILLIS = 2_000L;
    private static final long STALE_REQUEST_MILLIS = 30_000L;
    /**
     * Last accepted request time per player and hash, used for the two-second cooldown; entries
     * are pruned only by cleanupStale after 30 seconds.
     */
    private static final Map<RequestKey, Long> RECENT_REQUESTS = new HashMap<>();
    /**
     * Player and hash pairs currently being read or sent. This set's monitor also guards
     * RECENT_REQUESTS.
     */
    private static final Set<RequestKey> IN_FLIGHT = new HashSet<>();
    private static final AtomicInteger THREAD_IDS = new AtomicInteger();
    /**
     * At most two reader threads and 32 queued reads. AbortPolicy makes any further submission
     * throw RejectedExecutionException, which handleRequest catches.
     */
    private static final ThreadPoolExecutor IO_EXECUTOR = new ThreadPoolExecutor(
            1,
            2,
            30L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(32),
            runnable -> {
                Thread thread = new Thread(runnable, "CreateNetworking-AssetDownload-" + THREAD_IDS.incrementAndGet());
                // Daemon threads do not keep the JVM alive when the server stops.
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy()
    );

    static {
        // Lets even the single core thread exit after 30 idle seconds, so the pool holds no
        // threads between downloads.
        IO_EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private AtmAssetDownloadService() {
    }

    public static void handleRequest(AtmAssetRequestPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // A hash that normalizes to the empty string ends the request silently.
        String hash = AtmVisualAssetBinding.normalizeHash(payload.sha256());
        if (hash.isEmpty()) {
            return;
        }
        AtmBlockEntity atm = resolveVisibleAtm(player, payload.atmPos());
        if (atm == null || !isReferencedByAtm(atm, hash)) {
            return;
        }

        MinecraftServer server = player.getServer();
        if (server == null || !EconomicsAssetStore.assetExists(server, hash)) {
            return;
        }

        // Pruning runs on each request that passes validation, so old cooldown entries do not
        // accumulate.
        cleanupStale();
        RequestKey key = new RequestKey(player.getUUID(), hash);
        long now = System.currentTimeMillis();
        synchronized (IN_FLIGHT) {
            Long lastRequest = RECENT_REQUESTS.get(key);
            if (lastRequest != null && now - lastRequest < REQUEST_COOLDOWN_MILLIS) {
                return;
            }
            // Counts this player's pending transfers by scanning the whole set. A seventh
            // concurrent request is dropped.
            long playerInFlight = IN_FLIGHT.stream().filter(request -> request.playerId.equals(player.getUUID())).count();
            // add returns false when the same player and hash pair is already in flight, so
            // duplicate requests are dropped too.
            if (playerInFlight >= MAX_IN_FLIGHT_PER_PLAYER || !IN_FLIGHT.add(key)) {
                return;
            }
            // The timestamp is recorded before the read is submitted, so the cooldown applies even
            // if the executor rejects the task.
            RECENT_REQUESTS.put(key, now);
        }

        UUID transferId = UUID.randomUUID();
        UUID playerId = player.getUUID();
        try {
            // The supplier cannot throw checked exceptions, so IO and validation failures are
            // wrapped in the unchecked AssetDownloadException.
            CompletableFuture.supplyAsync(() -> {
                try {
                    byte[] bytes = EconomicsAssetStore.readAsset(server, hash);
                    String actual = EconomicsAssetStore.sha256(bytes);
                    // The bytes are re-hashed so that a stored file whose content no longer
                    // matches its name is never sent.
                    if (!hash.equals(actual)) {
                        throw new IOException("Stored asset checksum mismatch.");
                    }
                    return bytes;
                } catch (IOException | EconomicsAssetStore.AssetValidationException exception) {
                    throw new AssetDownloadException(exception);
                }
            }, IO_EXECUTOR).whenComplete((bytes, throwable) -> server.execute(() -> {
                // The slot is released before any early return, so a failed read or a vanished
                // player does not keep counting toward the per-player limit.
                synchronized (IN_FLIGHT) {
                    IN_FLIGHT.remove(key);
                }
                if (throwable != null || bytes == null) {
                    return;
                }
                // The player is looked up again by UUID because they may have disconnected while
                // the file was read.
                ServerPlayer currentPlayer = server.getPlayerList().getPlayer(playerId);
                if (currentPlayer == null) {
                    return;
                }
                // The distance and reference checks are repeated because the player may have moved
                // or the ATM may have changed during the read.
                AtmBlockEntity currentAtm = resolveVisibleAtm(currentPlayer, payload.atmPos());
                if (currentAtm == null || !isReferencedByAtm(currentAtm, hash)) {
                    return;
                }
                PacketDistributor.sendToPlayer(currentPlayer, new AtmAssetDownloadBeginPayload(transferId, hash, bytes.length));
                // Asset bytes are sent in chunks of 24576 bytes
                for (int offset = 0; offset < bytes.length; offset += AtmAssetDownloadChunkPayload.MAX_CHUNK_BYTES) {
                    int end = Math.min(bytes.length, offset + AtmAssetDownloadChunkPayload.MAX_CHUNK_BYTES);
                    PacketDistributor.sendToPlayer(currentPlayer, new AtmAssetDownloadChunkPayload(transferId, offset, Arrays.copyOfRange(bytes, offset, end)));
                }
                PacketDistributor.sendToPlayer(currentPlayer, new AtmAssetDownloadFinishPayload(transferId));
            }));
        } catch (RejectedExecutionException exception) {
            synchronized (IN_FLIGHT) {
                IN_FLIGHT.remove(key);
            }
        }
    }

    private static AtmBlockEntity resolveVisibleAtm(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null) {
            return null;
        }
        // Distance is measured to the block's center.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > MAX_REQUEST_DISTANCE_SQR) {
            return null;
        }
        // Only chunks already loaded are considered before the block entity is fetched.
        if (!player.serverLevel().hasChunkAt(pos)) {
            return null;
        }
        BlockEntity blockEntity = player.serverLevel().getBlockEntity(pos);
        return blockEntity instanceof AtmBlockEntity atm ? atm : null;
    }

    /**
     * True if any slot's binding lists the hash among its frame hashes.
     */
    private static boolean isReferencedByAtm(AtmBlockEntity atm, String hash) {
        for (AtmVisualAssetSlot slot : AtmVisualAssetSlot.values()) {
            if (atm.getVisualAssetBinding(slot).frameHashes().contains(hash)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only clears cooldown entries; in-flight entries are removed by the completion handler or the
     * rejection path.
     */
    private static void cleanupStale() {
        long cutoff = System.currentTimeMillis() - STALE_REQUEST_MILLIS;
        synchronized (IN_FLIGHT) {
            RECENT_REQUESTS.entrySet().removeIf(entry -> entry.getValue() < cutoff);
        }
    }

    private record RequestKey(UUID playerId, String hash) {
    }

    /**
     * Unchecked wrapper that carries the cause out of the supplier; the completion handler only
     * checks that a throwable is present.
     */
    private static final class AssetDownloadException extends RuntimeException {
        private AssetDownloadException(Throwable cause) {
            super(cause);
        }
    }
}
