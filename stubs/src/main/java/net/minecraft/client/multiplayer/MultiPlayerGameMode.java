// Stand-in for Minecraft's MultiPlayerGameMode: sends the client's container button clicks to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The server runs the click for its open container on its thread (at once when called from it). */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        MinecraftServer server = minecraft.getSingleplayerServer();
        ServerPlayer serverPlayer = server.getPlayerList().getPlayer(minecraft.player.getUUID());
        if (serverPlayer != null)
            server.execute(() -> serverPlayer.handleContainerButtonClick(containerId, buttonId));
    }
}
