/*
 * Keeps client-side textures for ATM visual assets, keyed by normalized SHA-256 hash, and loads
 * each one either from a disk cache or from the server when it is needed. resolve is the entry
 * point: it returns a texture that is already registered, or it starts an asynchronous decode of a
 * cached PNG, or it asks the server for the bytes, returning null until the texture is ready.
 * Server downloads arrive as begin, chunk and finish payloads that fill a per-transfer buffer. On
 * finish, the bytes are hash-checked and decoded off-thread, written to the disk cache, and
 * registered on the client thread. Shared maps track registered textures, work in flight, request
 * times and failure times, so repeated calls neither flood the server nor retry a broken asset too
 * quickly.
 */
package com.jalbevex.createnetworking.content.economics.assets.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.jalbevex.createnetworking.content.economics.assets.AtmVisualAssetBinding;
import com.jalbevex.createnetworking.content.economics.assets.EconomicsAssetStore;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetDownloadBeginPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetDownloadChunkPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetDownloadFinishPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetRequestPayload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class AtmAssetClientCache {

    /**
     * Minimum gap between ordinary server requests for the same hash; a forced request ignores it.
     */
    private static final long REQUEST_RETRY_MILLIS = 3000L;
    /**
     * While a failure for a hash is younger than this, resolve returns null without any retry;
     * e.g. a failure stamped at 10000 ms blocks retries until the clock reaches 15000.
     */
    private static final long FAILED_RETRY_MILLIS = 5000L;

    /**
     * Registered textures by hash; entries are added only by register, on the client thread, and
     * nothing here removes them.
     */
    private static final Map<String, CachedTexture> TEXTURES = new ConcurrentHashMap<>();
    /**
     * Open server downloads by transfer id; an entry lives from handleBegin until handleFinish or
     * until a bad chunk arrives.
     */
    private static final Map<UUID, DownloadSession> DOWNLOADS = new ConcurrentHashMap<>();
    private static final Map<String, Long> REQUESTED_AT = new ConcurrentHashMap<>();
    private static final Map<String, Long> FAILED_AT = new ConcurrentHashMap<>();
    /**
     * Hashes with a decode or download in progress; because Set.add returns false for a present
     * key, it acts as a claim so only one caller starts work for a hash.
     */
    private static final Set<String> LOADING = ConcurrentHashMap.newKeySet();

    private AtmAssetClientCache() {
    }

    /**
     * Returns null while the texture is missing, but such a call may already have started work
     * that lets a later call succeed. Checks run in this order: registered texture, recent
     * failure, file in the disk cache, then a request to the server.
     */
    public static CachedTexture resolve(BlockPos atmPos, String rawHash) {
        String hash = AtmVisualAssetBinding.normalizeHash(rawHash);
        if (hash.isEmpty()) {
            return null;
        }

        CachedTexture loaded = TEXTURES.get(hash);
        if (loaded != null) {
            return loaded;
        }

        long now = System.currentTimeMillis();
        Long failedAt = FAILED_AT.get(hash);
        if (failedAt != null && now - failedAt < FAILED_RETRY_MILLIS) {
            return null;
        }

        Path cachedFile = cachePath(hash);
        // If another call is already decoding this hash, add fails and control falls through to
        // request, which then returns early because the hash is loading, so the file is read only
        // once.
        if (Files.isRegularFile(cachedFile) && LOADING.add(hash)) {
            CompletableFuture.supplyAsync(() -> decodeCachedFile(hash, cachedFile))
                    .whenComplete((decoded, throwable) -> Minecraft.getInstance().execute(() -> {
                        LOADING.remove(hash);
                        if (throwable == null && decoded != null) {
                            register(decoded);
                        } else {
                            // A cache file that fails to read, match its hash or decode is
                            // deleted, and the server is asked again with force set, so the
                            // request throttle is skipped.
                            FAILED_AT.put(hash, System.currentTimeMillis());
                            try {
                                Files.deleteIfExists(cachedFile);
                            } catch (IOException ignored) {
                            }
                            request(atmPos, hash, true);
                        }
                    }));
            return null;
        }

        request(atmPos, hash, false);
        return null;
    }

    /**
     * Decodes bytes already held in memory, as the uploader does for each frame it sends, so the
     * texture can appear without a download. The array is copied before the async decode so the
     * caller's buffer is not read from another thread, and the decode also writes the bytes to the
     * disk cache.
     */
    public static void prime(String rawHash, byte[] rawBytes) {
        String hash = AtmVisualAssetBinding.normalizeHash(rawHash);
        if (hash.isEmpty()
                || rawBytes == null
                || rawBytes.length < 8
                || rawBytes.length > EconomicsAssetStore.MAX_PNG_BYTES
                || TEXTURES.containsKey(hash)
                || !LOADING.add(hash)) {
            return;
        }

        byte[] bytes = Arrays.copyOf(rawBytes, rawBytes.length);
        CompletableFuture.supplyAsync(() -> decodeDownloaded(hash, bytes))
                .whenComplete((decoded, throwable) -> Minecraft.getInstance().execute(() -> {
                    LOADING.remove(hash);
                    if (throwable == null && decoded != null) {
                        register(decoded);
                    } else {
                        FAILED_AT.put(hash, System.currentTimeMillis());
                    }
                }));
    }

    public static boolean isReady(String rawHash) {
        String hash = AtmVisualAssetBinding.normalizeHash(rawHash);
        return !hash.isEmpty() && TEXTURES.containsKey(hash);
    }

    public static boolean isLoading(String rawHash) {
        String hash = AtmVisualAssetBinding.normalizeHash(rawHash);
        if (hash.isEmpty()) {
            return false;
        }
        // An open download counts as loading even before its first chunk arrives; the scan is
        // linear in the number of open transfers.
        return LOADING.contains(hash) || DOWNLOADS.values().stream()
                .anyMatch(session -> session.hash.equals(hash));
    }

    /**
     * Allocates a buffer of exactly totalBytes, plus a BitSet with one bit per byte position that
     * has arrived. Invalid headers are dropped without a failure stamp. A repeated transfer id
     * replaces the earlier session along with its partial data. Marking the hash as loading stops
     * resolve from requesting it again during the transfer.
     */
    public static void handleBegin(AtmAssetDownloadBeginPayload payload, IPayloadContext context) {
        String hash = AtmVisualAssetBinding.normalizeHash(payload.sha256());
        int totalBytes = payload.totalBytes();
        if (payload.transferId() == null
                || hash.isEmpty()
                || totalBytes < 1
                || totalBytes > EconomicsAssetStore.MAX_PNG_BYTES) {
            return;
        }

        DOWNLOADS.put(payload.transferId(), new DownloadSession(hash, new byte[totalBytes], new BitSet(totalBytes)));
        LOADING.add(hash);
    }

    /**
     * Chunks for unknown transfers are ignored. An empty, oversized or out-of-range chunk drops
     * the whole transfer and records a failure.
     */
    public static void handleChunk(AtmAssetDownloadChunkPayload payload, IPayloadContext context) {
        DownloadSession session = DOWNLOADS.get(payload.transferId());
        if (session == null) {
            return;
        }

        byte[] data = payload.data();
        int offset = payload.offset();
        // The bound is written as offset > length - data.length so that offset + data.length
        // cannot overflow int; e.g. a 100-byte buffer with a 30-byte chunk accepts offsets 0 to
        // 70.
        if (data == null
                || data.length < 1
                || data.length > AtmAssetDownloadChunkPayload.MAX_CHUNK_BYTES
                || offset < 0
                || offset > session.bytes.length - data.length) {
            DOWNLOADS.remove(payload.transferId());
            LOADING.remove(session.hash);
            FAILED_AT.put(session.hash, System.currentTimeMillis());
            return;
        }

        System.arraycopy(data, 0, session.bytes, offset, data.length);
        // Repeated or overlapping chunks only rewrite bytes and set bits that are already set, so
        // they cannot inflate the count checked at finish.
        session.received.set(offset, offset + data.length);
    }

    public static void handleFinish(AtmAssetDownloadFinishPayload payload, IPayloadContext context) {
        // The session is removed first, so a second finish for the same id does nothing.
        DownloadSession session = DOWNLOADS.remove(payload.transferId());
        if (session == null) {
            return;
        }

        // The count equals the buffer length only when every byte position was covered, in any
        // order; e.g. 100 bytes sent as two 40-byte chunks at offsets 0 and 60 leave 20 bits unset
        // and fail.
        if (session.received.cardinality() != session.bytes.length) {
            LOADING.remove(session.hash);
            FAILED_AT.put(session.hash, System.currentTimeMillis());
            return;
        }

        byte[] immutableBytes = Arrays.copyOf(session.bytes, session.bytes.length);
        CompletableFuture.supplyAsync(() -> decodeDownloaded(session.hash, immutableBytes))
                .whenComplete((decoded, throwable) -> Minecraft.getInstance().execute(() -> {
                    LOADING.remove(session.hash);
                    if (throwable == null && decoded != null) {
                        register(decoded);
                    } else {
                        FAILED_AT.put(session.hash, System.currentTimeMillis());
                    }
                }));
    }

    /**
     * Sends at most one request per hash per REQUEST_RETRY_MILLIS unless forced, and none while
     * the hash is registered or loading. The timestamp is written before sending; if sending
     * throws, the timestamp is cleared and a failure is stamped, so resolve backs off for
     * FAILED_RETRY_MILLIS.
     */
    private static void request(BlockPos atmPos, String hash, boolean force) {
        if (atmPos == null || hash.isEmpty() || TEXTURES.containsKey(hash) || LOADING.contains(hash)) {
            return;
        }

        long now = System.currentTimeMillis();
        Long last = REQUESTED_AT.get(hash);
        if (!force && last != null && now - last < REQUEST_RETRY_MILLIS) {
            return;
        }

        try {
            REQUESTED_AT.put(hash, now);
            PacketDistributor.sendToServer(new AtmAssetRequestPayload(atmPos, hash));
        } catch (RuntimeException exception) {
            REQUESTED_AT.remove(hash);
            FAILED_AT.put(hash, now);
        }
    }

    /**
     * Read errors are wrapped so the future completes exceptionally, which resolve handles the
     * same way as a failed decode.
     */
    private static DecodedAsset decodeCachedFile(String hash, Path path) {
        try {
            byte[] bytes = Files.readAllBytes(path);
            return decode(hash, bytes, false);
        } catch (IOException exception) {
            throw new AssetDecodeException(exception);
        }
    }

    /**
     * Decoding runs first, so a failed hash, size or dimension check throws before any write, and
     * only verified bytes reach the disk cache. A failed write is ignored because the decoded
     * texture is still returned.
     */
    private static DecodedAsset decodeDownloaded(String hash, byte[] bytes) {
        DecodedAsset decoded = decode(hash, bytes, true);
        try {
            Path path = cachePath(hash);
            Files.createDirectories(path.getParent());
            Files.write(path, bytes);
        } catch (IOException ignored) {
        }
        return decoded;
    }

    /**
     * Rejects data shorter than 8 bytes, over the store limit, or whose SHA-256 hex differs from
     * the expected hash, then reads it with NativeImage and checks its size against the store
     * bounds. The pixel product is computed in long so it cannot overflow int. A rejected image is
     * closed here; on success, ownership of the image passes to the caller inside DecodedAsset.
     */
    private static DecodedAsset decode(String hash, byte[] bytes, boolean verifySize) {
        try {
            if (bytes == null
                    || bytes.length < 8
                    || bytes.length > EconomicsAssetStore.MAX_PNG_BYTES
                    || !hash.equals(sha256(bytes))) {
                throw new IOException("Asset checksum or size validation failed.");
            }

            NativeImage image = NativeImage.read(new ByteArrayInputStream(bytes));
            int width = image.getWidth();
            int height = image.getHeight();
            if (width < EconomicsAssetStore.MIN_DIMENSION
                    || height < EconomicsAssetStore.MIN_DIMENSION
                    || width > EconomicsAssetStore.MAX_DIMENSION
                    || height > EconomicsAssetStore.MAX_DIMENSION
                    || (long) width * height > EconomicsAssetStore.MAX_PIXELS) {
                image.close();
                throw new IOException("Asset dimensions are outside the supported range.");
            }
            return new DecodedAsset(hash, image, width, height);
        } catch (IOException exception) {
            throw new AssetDecodeException(exception);
        }
    }

    /**
     * Only called from tasks queued with Minecraft.execute. If the hash is already registered, the
     * new image is closed so its native memory is released. Otherwise a DynamicTexture takes the
     * image, is registered under a location built from the hash, and the request and failure
     * stamps for that hash are cleared.
     */
    private static void register(DecodedAsset decoded) {
        if (decoded == null) {
            return;
        }

        CachedTexture existing = TEXTURES.get(decoded.hash);
        if (existing != null) {
            decoded.image.close();
            return;
        }

        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
                "createnetworking",
                "dynamic/economics_asset/" + decoded.hash
        );
        DynamicTexture texture = new DynamicTexture(decoded.image);
        Minecraft.getInstance().getTextureManager().register(location, texture);
        TEXTURES.put(decoded.hash, new CachedTexture(location, decoded.width, decoded.height));
        REQUESTED_AT.remove(decoded.hash);
        FAILED_AT.remove(decoded.hash);
    }

    /**
     * One PNG per hash under the game directory, with the hash used directly as the file name.
     */
    private static Path cachePath(String hash) {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("createnetworking")
                .resolve("cache")
                .resolve("economics_assets")
                .resolve(hash + ".png");
    }

    /**
     * Lowercase hex of the digest, compared as a string against the expected hash in decode.
     */
    private static String sha256(byte[] bytes) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 is unavailable.", exception);
        }
    }

    /**
     * Handle given to callers: the location to bind and the image size in pixels.
     */
    public record CachedTexture(ResourceLocation location, int width, int height) {
    }

    private record DecodedAsset(String hash, NativeImage image, int width, int height) {
    }

    /**
     * State for one download: the preallocated buffer and a bit for each byte position received so
     * far.
     */
    private static final class DownloadSession {
        private final String hash;
        private final byte[] bytes;
        private final BitSet received;

        private DownloadSession(String hash, byte[] bytes, BitSet received) {
            this.hash = hash;
            this.bytes = bytes;
            this.received = received;
        }
    }

    /**
     * Unchecked, so decode failures can be thrown from supplyAsync lambdas and show up as the
     * throwable in whenComplete.
     */
    private static final class AssetDecodeException extends RuntimeException {
        private AssetDecodeException(Throwable cause) {
            super(cause);
        }
    }
}
