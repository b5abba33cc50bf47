/*
 * Lets a player pick PNG files in a native dialog and upload them to the server as a static image
 * or an animation for one visual slot of the ATM at a block position; it also sends reset and
 * animation-speed requests. The dialog runs on the client thread, the chosen files are read,
 * size-checked, fully decoded and hashed on a background thread, and the sending happens back on
 * the client thread. Each frame goes out as a begin payload, a run of chunk payloads and a finish
 * payload that share an upload id, while a group id ties the frames of one upload together. Status
 * text goes through the caller's callback on the client thread, and each frame is also primed into
 * the client texture cache.
 */
package com.jalbevex.createnetworking.content.economics.assets.client;

import com.jalbevex.createnetworking.content.economics.assets.AtmAssetUploadService;
import com.jalbevex.createnetworking.content.economics.assets.AtmVisualAssetSlot;
import com.jalbevex.createnetworking.content.economics.assets.EconomicsAssetStore;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetAnimationSpeedPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetResetPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetUploadBeginPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetUploadChunkPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetUploadFinishPayload;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class AtmAssetClientUploader {

    /**
     * Folder of the first file from the last successful pick, offered as the dialog's starting
     * path; null until a file has been picked.
     */
    private static volatile Path lastDirectory;

    private AtmAssetClientUploader() {
    }

    /**
     * Static uploads pass a frame time of 4 ticks, which sendPrepared still clamps, and open a
     * single-file dialog.
     */
    public static void chooseStatic(BlockPos atmPos, AtmVisualAssetSlot slot, Consumer<String> status) {
        choose(atmPos, slot, false, 4, status);
    }

    public static void chooseAnimation(BlockPos atmPos, AtmVisualAssetSlot slot, int frameTicks, Consumer<String> status) {
        choose(atmPos, slot, true, frameTicks, status);
    }

    /**
     * frameTicks is clamped into the service range before sending, e.g. a value below
     * MIN_FRAME_TICKS is sent as MIN_FRAME_TICKS. Only the sending is reported here.
     */
    public static void updateAnimationSpeed(BlockPos atmPos, AtmVisualAssetSlot slot, int frameTicks, Consumer<String> status) {
        if (atmPos == null || slot == null || !slot.supportsAnimation()) {
            notify(status, "No animated ATM asset is selected.");
            return;
        }

        int safeFrameTicks = Math.max(AtmAssetUploadService.MIN_FRAME_TICKS, Math.min(AtmAssetUploadService.MAX_FRAME_TICKS, frameTicks));
        PacketDistributor.sendToServer(new AtmAssetAnimationSpeedPayload(
                atmPos,
                slot.getSerializedName(),
                safeFrameTicks
        ));
        notify(status, "Animation speed update sent. The server will confirm it in chat.");
    }

    public static void reset(BlockPos atmPos, AtmVisualAssetSlot slot, Consumer<String> status) {
        if (atmPos == null || slot == null) {
            notify(status, "No ATM asset is selected.");
            return;
        }

        // Nothing changes locally; the server identifies the slot by its serialized name.
        PacketDistributor.sendToServer(new AtmAssetResetPayload(atmPos, slot.getSerializedName()));
        notify(status, "Reset request sent. The server will confirm it in chat.");
    }

    /**
     * Rejects a missing target, or a multi-frame pick for a slot without animation support, before
     * anything is opened, then hands the dialog to the client thread with execute.
     */
    private static void choose(BlockPos atmPos, AtmVisualAssetSlot slot, boolean animation, int frameTicks, Consumer<String> status) {
        if (atmPos == null || slot == null) {
            notify(status, "No ATM asset is selected.");
            return;
        }
        if (animation && !slot.supportsAnimation()) {
            notify(status, slot.getDisplayName() + " does not support multiple frames.");
            return;
        }

        notify(status, animation ? "Opening native PNG frame picker..." : "Opening native PNG picker...");
        Minecraft.getInstance().execute(() -> openNativeChooser(atmPos, slot, animation, frameTicks, status));
    }

    /**
     * Any Throwable from the native dialog, including linkage errors, becomes a status message
     * instead of propagating. An empty selection counts as a cancel. Reading and decoding the
     * files run in supplyAsync so the client thread is not blocked, and the result comes back
     * through execute before anything is sent.
     */
    private static void openNativeChooser(
            BlockPos atmPos,
            AtmVisualAssetSlot slot,
            boolean animation,
            int frameTicks,
            Consumer<String> status
    ) {
        List<Path> paths;
        try {
            paths = choosePathsWithTinyFd(slot, animation);
        } catch (Throwable throwable) {
            notify(status, "Could not open the native PNG picker: " + rootMessage(throwable));
            return;
        }
        if (paths.isEmpty()) {
            notify(status, "Import cancelled.");
            return;
        }
        // The frame count is checked before any file is read.
        if (paths.size() > AtmAssetUploadService.MAX_ANIMATION_FRAMES) {
            notify(status, "Select at most 24 animation frames.");
            return;
        }

        // The list is already in natural order, so the first entry's folder is the one remembered.
        Path parent = paths.getFirst().getParent();
        if (parent != null) {
            lastDirectory = parent;
        }

        notify(status, "Validating " + paths.size() + " PNG" + (paths.size() == 1 ? "" : "s") + "...");
        CompletableFuture.supplyAsync(() -> prepare(paths))
                .whenComplete((prepared, throwable) -> Minecraft.getInstance().execute(() -> {
                    // prepare's exception arrives wrapped by CompletableFuture, so rootMessage
                    // digs down to the message that prepare wrote.
                    if (throwable != null) {
                        notify(status, rootMessage(throwable));
                        return;
                    }
                    sendPrepared(atmPos, slot, frameTicks, prepared, status);
                }));
    }

    /**
     * The filter pattern is allocated on an LWJGL stack frame and is only valid inside the try
     * block, so the dialog call must happen there. The last dialog argument allows multiple
     * selection only for animations.
     */
    private static List<Path> choosePathsWithTinyFd(AtmVisualAssetSlot slot, boolean animation) {
        String title = animation
                ? "Select PNG animation frames for " + slot.getDisplayName()
                : "Select PNG for " + slot.getDisplayName();
        String defaultPath = lastDirectory == null
                ? null
                : lastDirectory.toAbsolutePath().normalize().toString();

        String selected;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // After put and flip, the position is 0 and the limit is 1, so the native call sees
            // exactly one pattern.
            PointerBuffer filters = stack.mallocPointer(1);
            filters.put(MemoryUtil.memAddress(stack.UTF8("*.png")));
            filters.flip();

            // Keep tinyfiledialogs from using its console dialog.
            TinyFileDialogs.tinyfd_setGlobalInt("tinyfd_forceConsole", 0);

            selected = TinyFileDialogs.tinyfd_openFileDialog(
                    title,
                    defaultPath,
                    filters,
                    "PNG images (*.png)",
                    animation
            );
        }

        if (selected == null || selected.isBlank()) {
            return List.of();
        }

        // The returned text is split on '|', and each entry is trimmed, made absolute and
        // normalized, kept only if it is an existing regular file, de-duplicated, and sorted by
        // natural name order so that frame2 comes before frame10.
        return Arrays.stream(selected.split("\\|"))
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .map(Path::of)
                .map(path -> path.toAbsolutePath().normalize())
                .filter(Files::isRegularFile)
                .distinct()
                .sorted(Comparator.comparing(path -> naturalSortKey(path.getFileName().toString())))
                .toList();
    }

    /**
     * Runs on a worker thread. Each file must end in .png, be non-empty, fit the store's byte
     * limit, decode fully within the dimension bounds, and match the first file's width and
     * height. Every failure becomes an IllegalArgumentException, including wrapped IO errors, and
     * the whole batch fails. The returned list is unmodifiable and keeps the input order, which
     * becomes the frame order.
     */
    private static List<PreparedPng> prepare(List<Path> paths) {
        if (paths == null || paths.isEmpty()) {
            throw new IllegalArgumentException("No PNG files were selected.");
        }

        List<PreparedPng> result = new ArrayList<>();
        int expectedWidth = -1;
        int expectedHeight = -1;
        for (Path path : paths) {
            try {
                String filename = path.getFileName().toString();
                if (!filename.toLowerCase(Locale.ROOT).endsWith(".png")) {
                    throw new IllegalArgumentException(filename + " is not a PNG file.");
                }

                byte[] bytes = Files.readAllBytes(path);
                if (bytes.length == 0) {
                    throw new IllegalArgumentException(filename + " is empty.");
                }
                if (bytes.length > EconomicsAssetStore.MAX_PNG_BYTES) {
                    throw new IllegalArgumentException(filename + " exceeds 768 KiB.");
                }

                Dimensions dimensions = readAndValidateDimensions(filename, bytes);
                int width = dimensions.width();
                int height = dimensions.height();
                // The first file fixes the expected size; e.g. frames of 64x64, 64x64 and 64x32
                // fail on the third.
                if (expectedWidth < 0) {
                    expectedWidth = width;
                    expectedHeight = height;
                } else if (width != expectedWidth || height != expectedHeight) {
                    throw new IllegalArgumentException("All animation frames must use identical dimensions.");
                }

                result.add(new PreparedPng(filename, bytes, sha256(bytes), width, height));
            } catch (IOException exception) {
                throw new IllegalArgumentException("Could not read " + path.getFileName() + ": " + rootMessage(exception), exception);
            }
        }

        int totalBytes = result.stream().mapToInt(frame -> frame.bytes.length).sum();
        // The combined byte cap applies only to multi-frame uploads; a single file is bounded by
        // the per-file limit alone.
        if (result.size() > 1 && totalBytes > 8388608) {
            throw new IllegalArgumentException("Animation exceeds 8 MiB in total.");
        }
        return List.copyOf(result);
    }

    /**
     * Uses the first PNG reader that ImageIO offers. Width and height are read from the header and
     * validated before the full read, so an image outside the bounds is rejected before its pixels
     * are allocated.
     */
    private static Dimensions readAndValidateDimensions(String filename, byte[] bytes) {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("png");
        if (!readers.hasNext()) {
            throw new IllegalArgumentException("No PNG reader is available on this Java runtime.");
        }

        ImageReader reader = readers.next();
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (input == null) {
                throw new IllegalArgumentException(filename + " could not be opened.");
            }
            // seekForwardOnly and ignoreMetadata are set, which fits reading image 0 once.
            reader.setInput(input, true, true);
            int width = reader.getWidth(0);
            int height = reader.getHeight(0);
            validateDimensions(filename, width, height);

            // Decode the whole image so corrupt data fails before anything is uploaded.
            BufferedImage image = reader.read(0);
            if (image == null || image.getWidth() != width || image.getHeight() != height) {
                throw new IllegalArgumentException(filename + " could not be decoded reliably.");
            }
            return new Dimensions(width, height);
        } catch (IOException | IndexOutOfBoundsException | IllegalArgumentException exception) {
            if (exception instanceof IllegalArgumentException illegalArgumentException) {
                throw illegalArgumentException;
            }
            throw new IllegalArgumentException("Could not decode " + filename + ": " + rootMessage(exception), exception);
        } finally {
            reader.dispose();
        }
    }

    /**
     * Uses the same store bounds that the cache's decode applies, with the pixel product computed
     * in long so it cannot overflow int.
     */
    private static void validateDimensions(String filename, int width, int height) {
        if (width < EconomicsAssetStore.MIN_DIMENSION || height < EconomicsAssetStore.MIN_DIMENSION) {
            throw new IllegalArgumentException(filename + " must be at least 16x16.");
        }
        if (width > EconomicsAssetStore.MAX_DIMENSION || height > EconomicsAssetStore.MAX_DIMENSION) {
            throw new IllegalArgumentException(filename + " may not exceed 2048x2048.");
        }
        if ((long) width * height > EconomicsAssetStore.MAX_PIXELS) {
            throw new IllegalArgumentException(filename + " contains too many pixels.");
        }
    }

    /**
     * A fresh group id joins all frames, and each frame gets its own upload id for its begin,
     * chunk and finish payloads. Each frame is primed into the local cache before it is sent.
     * Payloads go out frame by frame in this order: begin, chunks in ascending offset, then
     * finish.
     */
    private static void sendPrepared(BlockPos atmPos, AtmVisualAssetSlot slot, int frameTicks, List<PreparedPng> prepared, Consumer<String> status) {
        if (prepared == null || prepared.isEmpty()) {
            notify(status, "No valid PNGs were prepared.");
            return;
        }

        UUID groupId = UUID.randomUUID();
        int frameCount = prepared.size();
        int safeFrameTicks = Math.max(AtmAssetUploadService.MIN_FRAME_TICKS, Math.min(AtmAssetUploadService.MAX_FRAME_TICKS, frameTicks));
        for (int frameIndex = 0; frameIndex < prepared.size(); frameIndex++) {
            PreparedPng frame = prepared.get(frameIndex);
            UUID uploadId = UUID.randomUUID();
            AtmAssetClientCache.prime(frame.sha256, frame.bytes);

            PacketDistributor.sendToServer(new AtmAssetUploadBeginPayload(
                    uploadId,
                    groupId,
                    atmPos,
                    slot.getSerializedName(),
                    frameIndex,
                    frameCount,
                    safeFrameTicks,
                    frame.bytes.length,
                    frame.sha256
            ));

            // Offsets step by MAX_CHUNK_BYTES and only the last chunk can be shorter; e.g. with a
            // limit C and a file of 2C+5 bytes, the chunks cover [0,C), [C,2C) and [2C,2C+5).
            for (int offset = 0; offset < frame.bytes.length; offset += AtmAssetUploadChunkPayload.MAX_CHUNK_BYTES) {
                int end = Math.min(frame.bytes.length, offset + AtmAssetUploadChunkPayload.MAX_CHUNK_BYTES);
                byte[] chunk = Arrays.copyOfRange(frame.bytes, offset, end);
                PacketDistributor.sendToServer(new AtmAssetUploadChunkPayload(uploadId, offset, chunk));
            }
            PacketDistributor.sendToServer(new AtmAssetUploadFinishPayload(uploadId));
        }

        // The size shown and the size recommendation use the first frame, which prepare made sure
        // matches every other frame.
        String dimensions = prepared.getFirst().width + "x" + prepared.getFirst().height;
        String recommendation = prepared.getFirst().width == 840
                && prepared.getFirst().height == 840
                ? ""
                : " Recommended authoring size is 840x840.";
        notify(status, "Upload sent: " + frameCount + " frame" + (frameCount == 1 ? "" : "s")
                + ", " + dimensions + "." + recommendation + " The server will confirm it in chat.");
    }

    /**
     * Same HexFormat encoding as AtmAssetClientCache.sha256, so the hash sent alongside a frame is
     * in the same form the cache compares against.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable.", exception);
        }
    }

    /**
     * Lowercases the name and replaces each run of digits with '#' followed by the digits
     * left-padded with zeros to 12 places, so plain string comparison orders numbers by value. For
     * example, 'Frame10.png' becomes 'frame#000000000010.png' and sorts after
     * 'frame#000000000002.png'. Runs longer than 12 digits get no padding.
     */
    private static String naturalSortKey(String value) {
        StringBuilder key = new StringBuilder();
        String lower = value == null ? "" : value.toLowerCase(Locale.ROOT);
        int index = 0;
        while (index < lower.length()) {
            char character = lower.charAt(index);
            if (Character.isDigit(character)) {
                int start = index;
                while (index < lower.length() && Character.isDigit(lower.charAt(index))) {
                    index++;
                }
                String digits = lower.substring(start, index);
                key.append('#')
                        .append("0".repeat(Math.max(0, 12 - digits.length())))
                        .append(digits);
            } else {
                key.append(character);
                index++;
            }
        }
        return key.toString();
    }

    /**
     * Runs the callback directly when already on the client thread and queues it there otherwise.
     * A null callback does nothing, and a null message is delivered as an empty string.
     */
    private static void notify(Consumer<String> status, String message) {
        if (status == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Runnable action = () -> status.accept(message == null ? "" : message);
        if (minecraft.isSameThread()) {
            action.run();
        } else {
            minecraft.execute(action);
        }
    }

    /**
     * Walks to the deepest cause and returns its message, or its class name if the message is
     * blank, cut to 220 characters.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        if (message == null || message.isBlank()) {
            message = current.getClass().getSimpleName();
        }
        return message.length() <= 220 ? message : message.substring(0, 220);
    }

    /**
     * A validated frame ready to send: file name, raw bytes, hex hash and decoded size.
     */
    private record PreparedPng(String filename, byte[] bytes, String sha256, int width, int height) {
    }

    private record Dimensions(int width, int height) {
    }
}
