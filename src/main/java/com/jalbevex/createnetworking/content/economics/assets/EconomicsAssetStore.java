/*
 * Validates uploaded PNG bytes and keeps them in the world save as files named by their SHA-256
 * hex, then reads or checks them back by hash. validateAndStore runs the cheap checks first:
 * emptiness, byte limit, checksum, signature, and header dimensions. Only then does it decode, and
 * it writes through a temporary file that is moved onto the final name. Every hash coming in
 * passes through AtmVisualAssetBinding.normalizeHash, and an empty result counts as invalid.
 * Identical uploads map to the same file, so storing the same image twice writes it once.
 */
package com.jalbevex.createnetworking.content.economics.assets;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.imageio.ImageIO;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Server-side, content-addressed store for custom ATM PNGs: one {@code <sha256>.png} file per image in the world save.
 * Called from worker threads; every method works only on its arguments and the file system.
 */
public final class EconomicsAssetStore {
    /**
     * 786432 bytes is 768 × 1024, i.e. 768 KiB.
     */
    public static final int MAX_PNG_BYTES = 786432;
    public static final int MIN_DIMENSION = 16;
    public static final int MAX_DIMENSION = 2048;
    /**
     * 4194304 is 2048 × 2048, the area of the largest square the side limits allow.
     */
    public static final long MAX_PIXELS = 4194304L;

    /**
     * The eight-byte signature that every PNG file starts with, compared byte by byte in
     * hasPngSignature.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private EconomicsAssetStore() {
    }

    /**
     * Resolves to <world root>/createnetworking/economics_assets, so assets are stored with the
     * world save.
     */
    public static Path assetFolder(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT)
                .resolve("createnetworking")
                .resolve("economics_assets")
                .normalize();
    }

    /** Checks the PNG itself (size, signature, checksum, decoded dimensions), then writes it once under its hash. */
    public static StoredAsset validateAndStore(Path folder, byte[] bytes, String sha256) throws IOException {
        if (bytes == null || bytes.length == 0) {
            throw new AssetValidationException("The uploaded PNG is empty.");
        }
        if (bytes.length > MAX_PNG_BYTES) {
            throw new AssetValidationException("PNG exceeds the server upload limit.");
        }
        // The checksum is compared before any parsing, so bytes that do not match the claimed hash
        // are rejected without further work.
        String expected = AtmVisualAssetBinding.normalizeHash(sha256);
        if (expected.isEmpty()) {
            throw new AssetValidationException("Invalid PNG checksum.");
        }
        // HexFormat.of() produces 64 lowercase hex characters, and the comparison is exact. A
        // match therefore requires the normalised expected hash to be in that same form.
        String actual = sha256(bytes);
        if (!expected.equals(actual)) {
            throw new AssetValidationException("PNG checksum does not match the uploaded data.");
        }
        // This must run before the header read below. It guarantees at least 24 bytes, so readInt
        // at offsets 16 and 20 (the IHDR width and height) stays in bounds.
        if (!hasPngSignature(bytes)) {
            throw new AssetValidationException("The uploaded file is not a PNG.");
        }
        // The header is checked before decoding so a tiny file cannot make the server allocate a huge image.
        checkDimensions(readInt(bytes, 16), readInt(bytes, 20));

        BufferedImage image;
        // ImageIO.read returns null when no reader accepts the data and may throw on malformed
        // input. Both outcomes become the same validation error.
        try {
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException exception) {
            throw new AssetValidationException("The PNG could not be decoded.");
        }
        if (image == null) {
            throw new AssetValidationException("The PNG could not be decoded.");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // The checks are repeated on the decoded image because its width and height are what
        // StoredAsset reports.
        checkDimensions(width, height);

        Files.createDirectories(folder);
        Path target = folder.resolve(actual + ".png");
        // The write is skipped when a regular file with this hash name and the same length already
        // exists. Re-uploading an identical image returns the same StoredAsset without touching
        // the disk.
        if (!Files.isRegularFile(target) || Files.size(target) != bytes.length) {
            // The temporary file is created in the target folder so the move stays on one file
            // system.
            Path temporary = Files.createTempFile(folder, actual, ".tmp");
            try {
                Files.write(temporary, bytes);
                try {
                    // An atomic move means a concurrent reader sees either the old file or the
                    // complete new one. If the file system refuses, a plain replacing move is used
                    // instead.
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException unsupported) {
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move the temporary path no longer exists, so this does
                // nothing. After a failed write or move it removes the leftover temporary file.
                Files.deleteIfExists(temporary);
            }
        }
        return new StoredAsset(actual, width, height, bytes.length);
    }

    /**
     * Returns false for an unusable hash instead of throwing.
     */
    public static boolean assetExists(MinecraftServer server, String hash) {
        String safe = AtmVisualAssetBinding.normalizeHash(hash);
        return !safe.isEmpty() && Files.isRegularFile(assetFolder(server).resolve(safe + ".png"));
    }

    /**
     * An invalid hash raises AssetValidationException. A valid hash with no file surfaces as the
     * IOException from Files.readAllBytes.
     */
    public static byte[] readAsset(MinecraftServer server, String hash) throws IOException {
        String safe = AtmVisualAssetBinding.normalizeHash(hash);
        if (safe.isEmpty()) {
            throw new AssetValidationException("Invalid asset hash.");
        }
        return Files.readAllBytes(assetFolder(server).resolve(safe + ".png"));
    }

    /**
     * Every Java platform must provide SHA-256, so the catch only wraps a broken runtime.
     */
    public static String sha256(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available.", exception);
        }
    }

    /**
     * Example: 16×16 passes, 15×512 fails the minimum, and 2049×16 fails the maximum. The long
     * cast on the pixel check keeps the product exact.
     */
    private static void checkDimensions(int width, int height) {
        if (width < MIN_DIMENSION || height < MIN_DIMENSION) {
            throw new AssetValidationException("PNG must be at least " + MIN_DIMENSION + "x" + MIN_DIMENSION + ".");
        }
        if (width > MAX_DIMENSION || height > MAX_DIMENSION) {
            throw new AssetValidationException("PNG may not exceed " + MAX_DIMENSION + "x" + MAX_DIMENSION + ".");
        }
        if ((long) width * height > MAX_PIXELS) {
            throw new AssetValidationException("PNG has too many pixels.");
        }
    }

    /**
     * Reads a big-endian 32-bit integer, the byte order PNG uses for header fields. It has no
     * bounds check of its own.
     */
    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24)
                | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8)
                | (bytes[offset + 3] & 0xFF);
    }

    /** PNG signature followed by the IHDR chunk, which always comes first. */
    private static boolean hasPngSignature(byte[] bytes) {
        // Offsets 12–15 hold the first chunk's type, after the 8-byte signature and the 4-byte
        // chunk length. Files shorter than 24 bytes cannot hold the width and height and are
        // rejected.
        if (bytes.length < 24 || bytes[12] != 'I' || bytes[13] != 'H' || bytes[14] != 'D' || bytes[15] != 'R') {
            return false;
        }
        for (int index = 0; index < PNG_SIGNATURE.length; index++) {
            if (bytes[index] != PNG_SIGNATURE[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The hash, decoded width and height, and the byte length of the stored PNG.
     */
    public record StoredAsset(String hash, int width, int height, int bytes) {
    }

    /** A rejected asset (bad size, checksum or image); unchecked so it can sit beside IOException in one catch. */
    public static final class AssetValidationException extends RuntimeException {
        public AssetValidationException(String message) {
            super(message);
        }
    }
}
