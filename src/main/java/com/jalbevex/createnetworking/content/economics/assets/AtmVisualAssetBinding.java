/*
 * Holds the list of content hashes shown in an ATM visual slot, together with the source pixel
 * size and the ticks per frame, and converts it to and from NBT. The compact constructor
 * normalizes every input: malformed hashes are dropped, at most 24 are kept in an unmodifiable
 * copy, negative sizes become 0, and ticks are clamped to the upload service's 1 to 40 range. An
 * empty list means the built-in default, one hash is a static image, and more hashes form an
 * animation that frameHash loops through by elapsed ticks.
 */
package com.jalbevex.createnetworking.content.economics.assets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Immutable representation of a static PNG or animated frame sequence. */
public record AtmVisualAssetBinding(List<String> frameHashes, int sourceWidth, int sourceHeight, int frameTicks) {
    /**
     * normalizeHash trims and lower-cases its input before matching, so upper-case hex input is
     * also accepted.
     */
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");
    private static final int MAX_FRAMES = 24;
    private static final String FRAMES_TAG = "Frames";
    private static final String WIDTH_TAG = "Width";
    private static final String HEIGHT_TAG = "Height";
    private static final String FRAME_TICKS_TAG = "FrameTicks";

    /**
     * Example: an input of one upper-case 64-hex hash, "bad" and null keeps only the lower-cased
     * hash. Whatever the caller passes, the stored list is never null.
     */
    public AtmVisualAssetBinding {
        List<String> safeHashes = new ArrayList<>();
        if (frameHashes != null) {
            for (String hash : frameHashes) {
                String normalized = normalizeHash(hash);
                if (!normalized.isEmpty() && safeHashes.size() < MAX_FRAMES) {
                    safeHashes.add(normalized);
                }
            }
        }
        frameHashes = List.copyOf(safeHashes);
        sourceWidth = Math.max(0, sourceWidth);
        sourceHeight = Math.max(0, sourceHeight);
        frameTicks = Math.max(AtmAssetUploadService.MIN_FRAME_TICKS,
                Math.min(AtmAssetUploadService.MAX_FRAME_TICKS, frameTicks));
    }

    public static AtmVisualAssetBinding empty() {
        // The default timing of 4 ticks is also used when saved NBT has no frame-ticks entry.
        return new AtmVisualAssetBinding(List.of(), 0, 0, 4);
    }

    public static AtmVisualAssetBinding staticImage(String hash, int width, int height) {
        // The timing of 4 here has no effect, since frameHash returns a single frame regardless of
        // ticks.
        return new AtmVisualAssetBinding(List.of(hash), width, height, 4);
    }

    public static AtmVisualAssetBinding animation(List<String> hashes, int width, int height, int frameTicks) {
        return new AtmVisualAssetBinding(hashes, width, height, frameTicks);
    }

    public boolean isEmpty() {
        return frameHashes.isEmpty();
    }

    public boolean isAnimation() {
        return frameHashes.size() > 1;
    }

    public int frameCount() {
        return frameHashes.size();
    }

    public String firstHash() {
        return frameHashes.isEmpty() ? "" : frameHashes.getFirst();
    }

    /** Picks the frame for the given elapsed ticks, looping through the sequence. */
    public String frameHash(long elapsedTicks) {
        if (frameHashes.isEmpty()) {
            return "";
        }
        if (frameHashes.size() == 1) {
            return frameHashes.getFirst();
        }
        // Negative elapsed ticks count as 0. Example: with 4 ticks per frame and 3 frames, 13
        // ticks gives frame 3, which wraps to index 0.
        long frame = Math.floorDiv(Math.max(0L, elapsedTicks), Math.max(1, frameTicks));
        return frameHashes.get((int) (frame % frameHashes.size()));
    }

    public String summary() {
        if (isEmpty()) {
            return "Default asset";
        }
        String dimensions = sourceWidth + "x" + sourceHeight;
        if (isAnimation()) {
            return frameCount() + " frames, " + dimensions + ", " + frameTicks + " ticks/frame";
        }
        return "Custom PNG, " + dimensions;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag frames = new ListTag();
        for (String hash : frameHashes) {
            frames.add(StringTag.valueOf(hash));
        }
        tag.put(FRAMES_TAG, frames);
        tag.putInt(WIDTH_TAG, sourceWidth);
        tag.putInt(HEIGHT_TAG, sourceHeight);
        tag.putInt(FRAME_TICKS_TAG, frameTicks);
        return tag;
    }

    public static AtmVisualAssetBinding load(CompoundTag tag) {
        // A null or empty tag yields the default binding. A missing width or height is read by
        // getInt as 0.
        if (tag == null || tag.isEmpty()) {
            return empty();
        }
        List<String> hashes = new ArrayList<>();
        // getList returns an empty list when the key is missing or holds a different tag type,
        // which also yields an empty binding.
        ListTag frames = tag.getList(FRAMES_TAG, Tag.TAG_STRING);
        // Reading stops at 24 valid hashes, so an oversized saved list is not walked in full. The
        // constructor normalizes the result again.
        for (int index = 0; index < frames.size() && hashes.size() < MAX_FRAMES; index++) {
            String hash = normalizeHash(frames.getString(index));
            if (!hash.isEmpty()) {
                hashes.add(hash);
            }
        }
        return new AtmVisualAssetBinding(
                hashes,
                tag.getInt(WIDTH_TAG),
                tag.getInt(HEIGHT_TAG),
                tag.contains(FRAME_TICKS_TAG)
                        ? tag.getInt(FRAME_TICKS_TAG)
                        : 4
        );
    }

    /**
     * Returns "" for anything that is not exactly 64 hex characters after trimming, and callers
     * treat "" as invalid.
     */
    public static String normalizeHash(String raw) {
        if (raw == null) {
            return "";
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        return HASH.matcher(normalized).matches() ? normalized : "";
    }
}
