/*
 * Receives PNG uploads for ATM visual slots in three steps. A begin message opens a session with a
 * buffer of the announced size, chunk messages copy bytes into it and mark the byte ranges
 * received, and a finish message hands the full buffer to a small background pool that validates
 * and stores it. The result is applied back through server.execute: a single frame is bound to the
 * slot at once, while frames of an animation are collected in a group keyed by player and group id
 * until every index has arrived. UPLOADS and GROUPS are shared static state read and written by
 * the handlers and by that completion callback, and expired entries are swept on begin and finish.
 * Separate handlers change an animation's playback speed or reset a slot to its default.
 */
package com.jalbevex.createnetworking.content.economics.assets;

import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetAnimationSpeedPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetResetPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetUploadBeginPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetUploadChunkPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetUploadFinishPayload;
import com.jalbevex.createnetworking.content.economics.atm.AtmBlockEntity;

import java.io.IOException;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server-side receiver for staged client uploads. It never trusts client-supplied dimensions. */
public final class AtmAssetUploadService {
    /**
     * The same cap of 24 is applied again by AtmVisualAssetBinding when it keeps frame hashes.
     */
    public static final int MAX_ANIMATION_FRAMES = 24;
    /**
     * Summed from the stored size of each accepted frame of one animation group, not from the
     * announced upload sizes.
     */
    public static final int MAX_ANIMATION_TOTAL_BYTES = 8 * 1024 * 1024;
    /**
     * The range 1 to 40 is enforced both by clampFrameTicks here and by the AtmVisualAssetBinding
     * constructor.
     */
    public static final int MIN_FRAME_TICKS = 1;
    public static final int MAX_FRAME_TICKS = 40;

    private static final int MAX_ACTIVE_UPLOADS_PER_PLAYER = 8;
    /**
     * Counts the buffers already allocated for a player's open sessions plus the size of the new
     * one, so one player can hold at most 4 MiB of unfinished uploads.
     */
    private static final int MAX_PENDING_BYTES_PER_PLAYER = 4 * 1024 * 1024;
    /**
     * Sessions are refreshed by each accepted chunk. Groups are refreshed only when a frame is
     * accepted.
     */
    private static final long SESSION_TIMEOUT_MILLIS = 90_000L;
    /**
     * Keyed by the client-chosen upload id across all players, so an id already used by anyone is
     * refused at begin.
     */
    private static final Map<UUID, UploadSession> UPLOADS = new HashMap<>();
    private static final Map<GroupKey, AnimationGroup> GROUPS = new HashMap<>();
    private static final AtomicInteger VALIDATION_THREAD_IDS = new AtomicInteger();
    /**
     * There is one core thread and at most two threads, with a queue of 48 tasks.
     * ThreadPoolExecutor adds the second thread only when the queue is full, and AbortPolicy then
     * throws RejectedExecutionException, which finish reports as a busy validator.
     */
    private static final ThreadPoolExecutor VALIDATION_EXECUTOR = new ThreadPoolExecutor(
            1,
            2,
            30L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(MAX_ACTIVE_UPLOADS_PER_PLAYER * 6),
            runnable -> {
                Thread thread = new Thread(runnable,
                        "CreateNetworking-AssetValidation-" + VALIDATION_THREAD_IDS.incrementAndGet());
                // As a daemon thread, the validation worker does not keep the JVM alive when the
                // server stops.
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy()
    );

    private AtmAssetUploadService() {
    }

    static {
        // Lets even the core thread end after 30 idle seconds, so an idle pool holds no threads.
        VALIDATION_EXECUTOR.allowCoreThreadTimeOut(true);
    }

    /**
     * Payloads from a context whose player is not a ServerPlayer are dropped without any reply.
     */
    public static void handleBegin(AtmAssetUploadBeginPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            begin(player, payload);
        }
    }

    public static void handleChunk(AtmAssetUploadChunkPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            acceptChunk(player, payload);
        }
    }

    public static void handleFinish(AtmAssetUploadFinishPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            finish(player, payload);
        }
    }

    public static void handleAnimationSpeed(AtmAssetAnimationSpeedPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        AtmBlockEntity atm = resolveConfigurableAtm(player, payload.atmPos());
        if (atm == null) {
            reject(player, "Animation speed change denied: no configurable ATM at that position.");
            return;
        }
        AtmVisualAssetSlot slot = AtmVisualAssetSlot.byName(payload.slotId());
        if (slot == null || !slot.supportsAnimation()) {
            reject(player, "Unknown or non-animated ATM visual asset slot.");
            return;
        }
        // A slot holding a single image can still have its speed changed here, but frameHash
        // ignores the speed until there is more than one frame.
        AtmVisualAssetBinding current = atm.getVisualAssetBinding(slot);
        if (current.isEmpty()) {
            reject(player, "Import animation frames before changing their playback speed.");
            return;
        }
        // For example, a requested 0 becomes 1 and a requested 100 becomes 40.
        int frameTicks = clampFrameTicks(payload.frameTicks());
        // The binding is rebuilt with the same hashes and size, so only the timing changes.
        AtmVisualAssetBinding updated = AtmVisualAssetBinding.animation(
                current.frameHashes(), current.sourceWidth(), current.sourceHeight(), frameTicks);
        atm.setVisualAssetBinding(slot, updated, player);
        info(player, slot.getDisplayName() + " speed set to " + frameTicks + " ticks/frame.");
    }

    public static void handleReset(AtmAssetResetPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        AtmBlockEntity atm = resolveConfigurableAtm(player, payload.atmPos());
        if (atm == null) {
            reject(player, "ATM asset reset denied: no configurable ATM at that position.");
            return;
        }
        AtmVisualAssetSlot slot = AtmVisualAssetSlot.byName(payload.slotId());
        if (slot == null) {
            reject(player, "Unknown ATM visual asset slot.");
            return;
        }
        atm.clearVisualAssetBinding(slot, player);
        info(player, slot.getDisplayName() + " reset to the built-in default.");
    }

    private static void begin(ServerPlayer player, AtmAssetUploadBeginPayload payload) {
        // Stale sessions are swept first so they do not count against the per-player limits
        // checked below.
        cleanupExpired();
        if (payload.uploadId() == null || payload.groupId() == null) {
            reject(player, "Invalid upload identifiers.");
            return;
        }
        if (UPLOADS.containsKey(payload.uploadId())) {
            reject(player, "An upload with this identifier already exists.");
            return;
        }
        // The ATM's reach and permission are checked here, again at finish, and once more when
        // validation completes.
        AtmBlockEntity atm = resolveConfigurableAtm(player, payload.atmPos());
        if (atm == null) {
            reject(player, "Upload denied: the ATM is missing, too far away, or not owned by you.");
            return;
        }
        AtmVisualAssetSlot slot = AtmVisualAssetSlot.byName(payload.slotId());
        if (slot == null) {
            reject(player, "Unknown ATM visual asset slot.");
            return;
        }
        // A frameCount of 1 means a static image. Larger counts are animations whose frames each
        // arrive as a separate upload sharing one groupId.
        int frameCount = payload.frameCount();
        int frameIndex = payload.frameIndex();
        int frameTicks = payload.frameTicks();
        int totalBytes = payload.totalBytes();
        if (frameCount < 1 || frameCount > MAX_ANIMATION_FRAMES) {
            reject(player, "Animation frame count must be between 1 and " + MAX_ANIMATION_FRAMES + '.');
            return;
        }
        if (frameIndex < 0 || frameIndex >= frameCount) {
            reject(player, "Invalid animation frame index.");
            return;
        }
        if (frameCount > 1 && !slot.supportsAnimation()) {
            reject(player, slot.getDisplayName() + " accepts one static PNG, not an animation.");
            return;
        }
        // totalBytes sizes the buffer allocated below, so this bound caps what one begin message
        // can make the server allocate.
        if (totalBytes < 1 || totalBytes > EconomicsAssetStore.MAX_PNG_BYTES) {
            reject(player, "PNG exceeds the server upload limit.");
            return;
        }
        // Only the checksum's format is checked here. The raw string is kept and passed to
        // validateAndStore at finish.
        if (AtmVisualAssetBinding.normalizeHash(payload.sha256()).isEmpty()) {
            reject(player, "Invalid PNG checksum.");
            return;
        }

        UUID playerId = player.getUUID();
        // Example: a player with 7 open sessions holding 3 MiB who begins a 1.5 MiB upload is
        // refused, because 3 + 1.5 exceeds 4 MiB.
        long activeUploads = UPLOADS.values().stream()
                .filter(upload -> upload.playerId.equals(playerId))
                .count();
        int pendingBytes = UPLOADS.values().stream()
                .filter(upload -> upload.playerId.equals(playerId))
                .mapToInt(upload -> upload.bytes.length)
                .sum();
        if (activeUploads >= MAX_ACTIVE_UPLOADS_PER_PLAYER
                || pendingBytes + totalBytes > MAX_PENDING_BYTES_PER_PLAYER) {
            reject(player, "Too many ATM asset uploads are currently pending.");
            return;
        }

        // The position is stored as an immutable copy, and frameTicks is clamped before the
        // session keeps it.
        UploadSession session = new UploadSession(
                payload.uploadId(),
                payload.groupId(),
                playerId,
                payload.atmPos().immutable(),
                slot,
                frameIndex,
                frameCount,
                clampFrameTicks(frameTicks),
                payload.sha256(),
                new byte[totalBytes],
                new BitSet(totalBytes),
                System.currentTimeMillis()
        );
        UPLOADS.put(session.uploadId, session);
    }

    private static void acceptChunk(ServerPlayer player, AtmAssetUploadChunkPayload payload) {
        UploadSession session = UPLOADS.get(payload.uploadId());
        // Only the player who began a session may write to it. Another player's chunk is refused
        // without cancelling the session.
        if (session == null || !session.playerId.equals(player.getUUID())) {
            reject(player, "ATM asset upload session was not found.");
            return;
        }
        byte[] data = payload.data();
        int offset = payload.offset();
        // Writing the check as offset > length - data.length avoids the int overflow that offset +
        // data.length could cause. Example: with a 1000-byte buffer and a 200-byte chunk, offsets
        // 0 through 800 pass.
        if (data == null
                || data.length == 0
                || data.length > AtmAssetUploadChunkPayload.MAX_CHUNK_BYTES
                || offset < 0
                || offset > session.bytes.length - data.length) {
            // Any malformed chunk cancels the whole session, and the client has to begin again.
            UPLOADS.remove(payload.uploadId());
            reject(player, "Invalid ATM asset upload chunk. Upload cancelled.");
            return;
        }
        System.arraycopy(data, 0, session.bytes, offset, data.length);
        // BitSet.set takes an exclusive end, so exactly the bytes just copied are marked.
        session.received.set(offset, offset + data.length);
        session.lastActivityMillis = System.currentTimeMillis();
    }

    private static void finish(ServerPlayer player, AtmAssetUploadFinishPayload payload) {
        cleanupExpired();
        // The session is removed before any check, so every failure below discards it and needs a
        // fresh upload.
        UploadSession session = UPLOADS.remove(payload.uploadId());
        if (session == null || !session.playerId.equals(player.getUUID())) {
            reject(player, "ATM asset upload session expired or was not found.");
            return;
        }
        // The cardinality equals the buffer length only when every byte index has been covered by
        // at least one chunk.
        if (session.received.cardinality() != session.bytes.length) {
            reject(player, "ATM asset upload is incomplete. Please try again.");
            return;
        }
        AtmBlockEntity atm = resolveConfigurableAtm(player, session.atmPos);
        if (atm == null) {
            reject(player, "The ATM is no longer available for configuration.");
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            reject(player, "The server is unavailable.");
            return;
        }

        UUID playerId = player.getUUID();
        // The folder is resolved on the calling thread before the work is handed to the pool.
        Path assetFolder = EconomicsAssetStore.assetFolder(server);
        try {
            // The checked exceptions are wrapped in an unchecked one so the future can carry them.
            // The future then completes exceptionally, and rootCause later unwraps the chain to
            // the original message.
            CompletableFuture.supplyAsync(() -> {
                        try {
                            return EconomicsAssetStore.validateAndStore(assetFolder, session.bytes, session.sha256);
                        } catch (EconomicsAssetStore.AssetValidationException | IOException exception) {
                            throw new AssetUploadException(exception.getMessage(), exception);
                        }
                    }, VALIDATION_EXECUTOR)
                    .whenComplete((stored, throwable) -> server.execute(() -> {
                        // The player is looked up again by UUID. If they have logged out, the
                        // result is dropped without a message.
                        ServerPlayer currentPlayer = server.getPlayerList().getPlayer(playerId);
                        if (currentPlayer == null) {
                            return;
                        }
                        if (throwable != null) {
                            reject(currentPlayer, "ATM asset upload failed: " + safeMessage(rootCause(throwable)));
                            return;
                        }
                        AtmBlockEntity currentAtm = resolveConfigurableAtm(currentPlayer, session.atmPos);
                        // This is an identity check, so a new block entity at the same position
                        // counts as a changed ATM.
                        if (currentAtm == null || currentAtm != atm) {
                            reject(currentPlayer, "The ATM changed or is no longer available for configuration.");
                            return;
                        }
                        // A single frame is bound directly. Animation frames go to the group logic
                        // and are only bound once all of them have arrived.
                        if (session.frameCount == 1) {
                            currentAtm.setVisualAssetBinding(
                                    session.slot,
                                    AtmVisualAssetBinding.staticImage(stored.hash(), stored.width(), stored.height()),
                                    currentPlayer
                            );
                            info(currentPlayer, session.slot.getDisplayName() + " uploaded successfully.");
                            return;
                        }
                        acceptAnimationFrame(currentPlayer, currentAtm, session, stored);
                    }));
        } catch (RejectedExecutionException saturated) {
            reject(player, "The server asset validator is busy. Please wait a moment and retry.");
        }
    }

    private static void acceptAnimationFrame(ServerPlayer player, AtmBlockEntity atm, UploadSession session,
            EconomicsAssetStore.StoredAsset stored) {
        // The key includes the player's UUID, so equal group ids from different players never
        // share a group.
        GroupKey key = new GroupKey(player.getUUID(), session.groupId);
        // The first frame to finish validation creates the group from its own session's settings.
        // Later frames must agree with them.
        AnimationGroup group = GROUPS.computeIfAbsent(key, ignored -> new AnimationGroup(
                player.getUUID(), session.groupId, session.atmPos, session.slot, session.frameCount,
                session.frameTicks, System.currentTimeMillis()));
        // Any mismatch discards the whole group, including frames already collected.
        if (!group.matches(session)) {
            GROUPS.remove(key);
            reject(player, "Animation frames do not belong to the same ATM asset selection.");
            return;
        }
        // A width and height of zero mark a group that has no dimensions recorded yet. The first
        // stored frame sets them.
        if (group.width == 0 && group.height == 0) {
            group.width = stored.width();
            group.height = stored.height();
        } else if (group.width != stored.width() || group.height != stored.height()) {
            GROUPS.remove(key);
            reject(player, "All animation frames must have identical pixel dimensions.");
            return;
        }
        if (group.frames.containsKey(session.frameIndex)) {
            GROUPS.remove(key);
            reject(player, "A duplicate animation frame was received. Upload cancelled.");
            return;
        }
        // Example: after frames of 3 MiB and 3 MiB, a 2.5 MiB frame makes 8.5 MiB and cancels the
        // group.
        if (group.totalBytes + stored.bytes() > MAX_ANIMATION_TOTAL_BYTES) {
            GROUPS.remove(key);
            reject(player, "Animation exceeds the 8 MiB total upload limit.");
            return;
        }
        group.frames.put(session.frameIndex, stored.hash());
        group.totalBytes += stored.bytes();
        group.lastActivityMillis = System.currentTimeMillis();
        // Frames can finish out of order because validation is asynchronous. Indexes lie in 0 to
        // frameCount - 1 and duplicates are refused, so frameCount entries mean every index is
        // present.
        if (group.frames.size() < group.frameCount) {
            info(player, "Uploaded " + session.slot.getDisplayName() + " frame " + (session.frameIndex + 1)
                    + '/' + session.frameCount + '.');
            return;
        }

        // Sorting by frame index makes the binding follow the intended order rather than the order
        // in which frames arrived.
        List<String> orderedFrames = group.frames.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .toList();
        if (orderedFrames.size() != group.frameCount) {
            GROUPS.remove(key);
            reject(player, "Animation frame sequence is incomplete.");
            return;
        }
        // group.atmPos equals every member session's position because matches compares them.
        AtmBlockEntity currentAtm = resolveConfigurableAtm(player, group.atmPos);
        if (currentAtm == null || currentAtm != atm) {
            GROUPS.remove(key);
            reject(player, "The ATM changed while the animation was uploading.");
            return;
        }
        currentAtm.setVisualAssetBinding(
                group.slot,
                AtmVisualAssetBinding.animation(orderedFrames, group.width, group.height, group.frameTicks),
                player
        );
        // The group is removed only after the binding is saved. The failure paths above remove it
        // themselves.
        GROUPS.remove(key);
        info(player, group.slot.getDisplayName() + " saved with " + group.frameCount + " frames.");
    }

    private static AtmBlockEntity resolveConfigurableAtm(ServerPlayer player, BlockPos pos) {
        // The squared distance is measured from the block's center, so the limit of 64 allows 8
        // blocks. Example: for a center at x 10.5, a player at x 18.5 on the same y and z passes,
        // while one at x 18.6 does not.
        if (player == null || pos == null || player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > 64.0D) {
            return null;
        }
        // Only loaded chunks are considered, so no block entity is looked up at an unloaded
        // position.
        if (!player.serverLevel().hasChunkAt(pos)) {
            return null;
        }
        BlockEntity blockEntity = player.serverLevel().getBlockEntity(pos);
        // Permission is left entirely to the ATM's canPlayerConfigure.
        return blockEntity instanceof AtmBlockEntity atm && atm.canPlayerConfigure(player) ? atm : null;
    }

    private static void cleanupExpired() {
        // Both maps use the same 90-second cutoff, but each is measured from its own last
        // activity.
        long cutoff = System.currentTimeMillis() - SESSION_TIMEOUT_MILLIS;
        UPLOADS.values().removeIf(session -> session.lastActivityMillis < cutoff);
        GROUPS.values().removeIf(group -> group.lastActivityMillis < cutoff);
    }

    private static int clampFrameTicks(int ticks) {
        // Values below 1 become 1 and values above 40 become 40.
        return Math.max(MIN_FRAME_TICKS, Math.min(MAX_FRAME_TICKS, ticks));
    }

    private static void info(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal("[Create: Networking] " + Objects.requireNonNullElse(message, "Done.")));
    }

    private static void reject(ServerPlayer player, String message) {
        // Same format as info, with a different fallback text when the message is null.
        player.sendSystemMessage(Component.literal("[Create: Networking] " + Objects.requireNonNullElse(message, "Request rejected.")));
    }

    /**
     * A blank or missing message falls back to the exception's simple class name. Longer text is
     * cut to its first 160 characters.
     */
    private static String safeMessage(Throwable throwable) {
        String message = throwable == null ? "unknown error" : throwable.getMessage();
        if (message == null || message.isBlank()) {
            return throwable == null ? "unknown error" : throwable.getClass().getSimpleName();
        }
        return message.length() <= 160 ? message : message.substring(0, 160);
    }

    /**
     * Follows getCause to the deepest link. For example, a chain of CompletionException, then
     * AssetUploadException, then IOException yields the IOException.
     */
    private static Throwable rootCause(Throwable throwable) {
        Throwable current = throwable;
        while (current != null && current.getCause() != null) {
            current = current.getCause();
        }
        return current == null ? throwable : current;
    }

    private static final class AssetUploadException extends RuntimeException {
        private AssetUploadException(String message, Throwable cause) {
            // A null or blank message from the wrapped exception is replaced with a generic text.
            super(message == null || message.isBlank() ? "Asset validation failed." : message, cause);
        }
    }

    /**
     * Holds the state of one in-flight upload. bytes and received are both sized to the announced
     * total at begin, and only lastActivityMillis changes after creation.
     */
    private static final class UploadSession {
        private final UUID uploadId;
        private final UUID groupId;
        private final UUID playerId;
        private final BlockPos atmPos;
        private final AtmVisualAssetSlot slot;
        private final int frameIndex;
        private final int frameCount;
        private final int frameTicks;
        private final String sha256;
        private final byte[] bytes;
        private final BitSet received;
        private long lastActivityMillis;

        private UploadSession(UUID uploadId, UUID groupId, UUID playerId, BlockPos atmPos, AtmVisualAssetSlot slot,
                int frameIndex, int frameCount, int frameTicks, String sha256, byte[] bytes, BitSet received,
                long lastActivityMillis) {
            this.uploadId = uploadId;
            this.groupId = groupId;
            this.playerId = playerId;
            this.atmPos = atmPos;
            this.slot = slot;
            this.frameIndex = frameIndex;
            this.frameCount = frameCount;
            this.frameTicks = frameTicks;
            this.sha256 = sha256;
            this.bytes = bytes;
            this.received = received;
            this.lastActivityMillis = lastActivityMillis;
        }
    }

    /**
     * Collects validated frame hashes for one animation keyed by frame index. The mutable fields
     * are only changed inside the server-thread callback.
     */
    private static final class AnimationGroup {
        private final UUID playerId;
        private final UUID groupId;
        private final BlockPos atmPos;
        private final AtmVisualAssetSlot slot;
        private final int frameCount;
        private final int frameTicks;
        private final Map<Integer, String> frames = new HashMap<>();
        private int width;
        private int height;
        private int totalBytes;
        private long lastActivityMillis;

        private AnimationGroup(UUID playerId, UUID groupId, BlockPos atmPos, AtmVisualAssetSlot slot,
                int frameCount, int frameTicks, long lastActivityMillis) {
            this.playerId = playerId;
            this.groupId = groupId;
            this.atmPos = atmPos;
            this.slot = slot;
            this.frameCount = frameCount;
            this.frameTicks = frameTicks;
            this.lastActivityMillis = lastActivityMillis;
        }

        /**
         * Compares every setting fixed when the group was created, but not frameIndex, since each
         * member session carries a different one.
         */
        private boolean matches(UploadSession session) {
            return playerId.equals(session.playerId)
                    && groupId.equals(session.groupId)
                    && atmPos.equals(session.atmPos)
                    && slot == session.slot
                    && frameCount == session.frameCount
                    && frameTicks == session.frameTicks;
        }
    }

    /**
     * The record's value equality lets a new key instance find the same group.
     */
    private record GroupKey(UUID playerId, UUID groupId) {
    }
}
