package com.jalbevex.createnetworking.atm;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jalbevex.createnetworking.content.economics.assets.AtmVisualAssetSlot;
import com.jalbevex.createnetworking.content.economics.assets.EconomicsAssetStore;
import com.jalbevex.createnetworking.content.economics.assets.client.AtmAssetClientCache;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client half: the owner imports PNGs from the ATM screen through LWJGL's tinyfd (the chooser stand-in in
 * stubs/bin prints the files this run chose), the upload reaches the server's store; another client fetches and caches them.
 */
class AtmCustomScreenClientTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own world.
     */
    private final AtmWorld bank = new AtmWorld();
    private Minecraft mc;
    @TempDir Path pictures;

    /** Linked (so auto-configured) ATM; the owner's client opens it and clicks the settings cog. */
    private void openSettings() {
        bank.link();
        bank.openSettings();
        mc = bank.mc;
    }

    /** PNGs (one colour per name) that the desktop chooser will hand back, in the order given (as zenity prints them). */
    private List<Path> choose(String... names) throws Exception {
        List<Path> files = new java.util.ArrayList<>();
        for (String name : names)
            files.add(Files.write(pictures.resolve(name), AtmWorld.png(32, 32, name.hashCode())));
        Files.writeString(Path.of(System.getenv("ZENITY_CHOICE")), String.join("|", files.stream().map(Path::toString).toList()));
        return files;
    }

    private void runUntil(BooleanSupplier done) throws Exception {
        // At most 2000 rounds. With the 5 ms sleeps, a stuck wait fails after at least 10 s and
        // reports the last chat line.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            mc.tick();
            bank.game.tick(1);
            mc.renderFrame(0, 0);
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean(), () -> "last chat: " + AtmWorld.last(bank.owner.chatMessages));
    }

    private String chatAfter(String button) throws Exception {
        // The size is taken before the click so that only a new message ends the wait.
        int before = bank.owner.chatMessages.size();
        mc.clickWidget(button);
        runUntil(() -> bank.owner.chatMessages.size() > before);
        return AtmWorld.last(bank.owner.chatMessages);
    }

    private static String hash(Path file) throws Exception { return EconomicsAssetStore.sha256(Files.readAllBytes(file)); }

    private static Path cached(Minecraft client, Path file) throws Exception {
        // Cache files are named by the sha256 of their bytes and sit under the client's own game
        // directory.
        return client.gameDirectory.toPath().resolve("createnetworking/cache/economics_assets/" + hash(file) + ".png");
    }

    @Test
    void importedMenuAndScreenPngsAreStoredAndAnotherClientFetchesAndCachesThem() throws Exception {
        openSettings();
        mc.clickWidget("Menu UI");
        mc.clickWidget(">");
        Path logo = choose("logo.png").getFirst();
        assertEquals("[Create: Networking] Menu Logo uploaded successfully.", chatAfter("Import PNG"));
        mc.clickWidget("Physical");
        Path screen = choose("insert card.png").getFirst();
        assertEquals("[Create: Networking] Insert Card uploaded successfully.", chatAfter("Import PNG"));
        // The server store keeps the exact uploaded bytes under their hash.
        assertArrayEquals(Files.readAllBytes(screen), Files.readAllBytes(EconomicsAssetStore.assetFolder(bank.game.server).resolve(hash(screen) + ".png")));
        Path ownersLogo = cached(mc, logo), ownersScreen = cached(mc, screen);
        // The uploading client also caches its own assets.
        runUntil(() -> Files.exists(ownersLogo) && Files.exists(ownersScreen));

        ServerPlayer bob = bank.game.join("Bob", 0);
        // Bob's client replaces the owner's as the JVM's one client and starts with an empty disk
        // cache. Its memory cache is cleared next.
        mc = bank.game.startClient(bob);
        forgetTexturesInMemory();
        // Opening the ATM as Bob is what makes his client fetch both assets.
        bank.rightClick(bob);
        String logoHash = hash(logo), screenHash = hash(screen);
        runUntil(() -> AtmAssetClientCache.isReady(logoHash) && AtmAssetClientCache.isReady(screenHash));
        assertArrayEquals(Files.readAllBytes(logo), Files.readAllBytes(cached(mc, logo)));
        assertArrayEquals(Files.readAllBytes(screen), Files.readAllBytes(cached(mc, screen)));
    }

    @Test
    void importedFramesAnimateInNameOrderThenSpeedChangesAndUseDefaultResets() throws Exception {
        openSettings();
        mc.clickWidget("Physical");
        mc.clickWidget("Animations");
        mc.clickWidget("+");
        mc.clickWidget("-"); // back to 4 ticks; with no custom animation yet the tab says when the speed is kept
        assertTrue(mc.renderFrame(0, 0).stream().anyMatch(line -> line.startsWith("Animation speed will be")));
        // Chosen as frame10 then frame2. Plain string order would also put frame10 first, yet the
        // saved order is frame2, frame10, so the number in the name is compared as a number.
        List<Path> frames = choose("frame10.png", "frame2.png");
        mc.clickWidget("Import Frames"); // each frame is acknowledged, then the whole animation
        runUntil(() -> AtmWorld.last(bank.owner.chatMessages).equals("[Create: Networking] Processing saved with 2 frames."));
        var processing = bank.atm().getVisualAssetBinding(AtmVisualAssetSlot.PHYSICAL_PROCESSING);
        assertEquals(List.of(hash(frames.get(1)), hash(frames.get(0))), processing.frameHashes());
        // 4 ticks, because the + and - above cancel out.
        assertEquals(4, processing.frameTicks());

        // After the import, + changes the saved animation at once from 4 to 5 ticks, and chat
        // acknowledges it.
        chatAfter("+");
        assertEquals(5, bank.atm().getVisualAssetBinding(AtmVisualAssetSlot.PHYSICAL_PROCESSING).frameTicks());
        assertEquals("[Create: Networking] Processing reset to the built-in default.", chatAfter("Use Default"));
        assertTrue(bank.atm().getVisualAssetBinding(AtmVisualAssetSlot.PHYSICAL_PROCESSING).isEmpty());
    }

    /** A second client is a second game: its textures in memory start empty (here both clients share the JVM's statics). */
    private static void forgetTexturesInMemory() throws Exception {
        // These names must match AtmAssetClientCache's fields; a renamed field makes
        // getDeclaredField throw.
        for (String name : List.of("TEXTURES", "DOWNLOADS", "REQUESTED_AT", "FAILED_AT", "LOADING")) {
            Field field = AtmAssetClientCache.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Map<?, ?> map) map.clear();
            else ((Collection<?>) value).clear();
        }
    }
}
