package com.jalbevex.createnetworking.atm;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.jalbevex.createnetworking.content.economics.assets.AtmVisualAssetSlot;
import com.jalbevex.createnetworking.content.economics.assets.EconomicsAssetStore;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetAnimationSpeedPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetResetPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetUploadBeginPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetUploadChunkPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetUploadFinishPayload;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Job 6, server half: what the client uploader sends (begin, 24 KiB chunks, finish; speed; reset) arrives through
 * PacketDistributor as from the player's client, and the server's store keeps the PNGs in the world save.
 */
class AtmCustomScreenTest {
    @AfterEach
    void disconnect() {
        PacketDistributor.serverPlayerOfClient = () -> null;
    }

    static byte[] png(int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Sends one frame as the client uploader does, then ticks until the server answers in chat. */
    static String upload(AtmWorld bank, ServerPlayer player, AtmVisualAssetSlot slot, UUID group, int index, int count, byte[] bytes) {
        PacketDistributor.serverPlayerOfClient = () -> player;
        UUID id = UUID.randomUUID();
        PacketDistributor.sendToServer(new AtmAssetUploadBeginPayload(id, group, bank.atmPos, slot.getSerializedName(), index, count, 4,
                bytes.length, EconomicsAssetStore.sha256(bytes)));
        for (int offset = 0; offset < bytes.length; offset += 24576)
            PacketDistributor.sendToServer(new AtmAssetUploadChunkPayload(id, offset,
                    java.util.Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + 24576))));
        PacketDistributor.sendToServer(new AtmAssetUploadFinishPayload(id));
        int before = player.chatMessages.size();
        for (int i = 0; i < 200 && player.chatMessages.size() == before; i++) {
            bank.game.tick(1);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return AtmWorld.last(player.chatMessages);
    }

    @Test
    void staticPngsForAMenuSlotAndAPhysicalSlotAreStoredInTheWorldSave() throws Exception {
        AtmWorld bank = new AtmWorld();
        byte[] logo = png(64, 48, 0xff0000), screen = png(300, 200, 0x00ff00);
        assertEquals("[Create: Networking] Menu Logo uploaded successfully.", upload(bank, bank.owner, AtmVisualAssetSlot.MENU_LOGO, UUID.randomUUID(), 0, 1, logo));
        assertEquals("[Create: Networking] Insert Card uploaded successfully.",
                upload(bank, bank.owner, AtmVisualAssetSlot.PHYSICAL_INSERT_CARD, UUID.randomUUID(), 0, 1, screen));
        var binding = bank.atm().getVisualAssetBinding(AtmVisualAssetSlot.PHYSICAL_INSERT_CARD);
        assertEquals(List.of(EconomicsAssetStore.sha256(screen)), binding.frameHashes());
        assertEquals(300, binding.sourceWidth());
        assertArrayEquals(logo, EconomicsAssetStore.readAsset(bank.game.server, EconomicsAssetStore.sha256(logo)));
        assertTrue(EconomicsAssetStore.assetFolder(bank.game.server).startsWith(bank.game.server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)));
    }

    @Test
    void animationFramesAreSavedInOrderThenSpeedChangesAndResetRestoresTheDefault() throws Exception {
        AtmWorld bank = new AtmWorld();
        UUID group = UUID.randomUUID();
        byte[] second = png(32, 32, 2), first = png(32, 32, 1);
        assertEquals("[Create: Networking] Uploaded Processing frame 2/2.", upload(bank, bank.owner, AtmVisualAssetSlot.PHYSICAL_PROCESSING, group, 1, 2, second));
        assertEquals("[Create: Networking] Processing saved with 2 frames.", upload(bank, bank.owner, AtmVisualAssetSlot.PHYSICAL_PROCESSING, group, 0, 2, first));
        assertEquals(List.of(EconomicsAssetStore.sha256(first), EconomicsAssetStore.sha256(second)),
                bank.atm().getVisualAssetBinding(AtmVisualAssetSlot.PHYSICAL_PROCESSING).frameHashes());

        PacketDistributor.sendToServer(new AtmAssetAnimationSpeedPayload(bank.atmPos, AtmVisualAssetSlot.PHYSICAL_PROCESSING.getSerializedName(), 99));
        bank.game.tick(1);
        assertEquals(40, bank.atm().getVisualAssetBinding(AtmVisualAssetSlot.PHYSICAL_PROCESSING).frameTicks());
        PacketDistributor.sendToServer(new AtmAssetResetPayload(bank.atmPos, AtmVisualAssetSlot.PHYSICAL_PROCESSING.getSerializedName()));
        bank.game.tick(1);
        assertTrue(bank.atm().getVisualAssetBinding(AtmVisualAssetSlot.PHYSICAL_PROCESSING).isEmpty());
        assertEquals("[Create: Networking] Processing reset to the built-in default.", AtmWorld.last(bank.owner.chatMessages));
    }
}
