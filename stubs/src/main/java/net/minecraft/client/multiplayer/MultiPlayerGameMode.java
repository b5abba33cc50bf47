// Stand-in for Minecraft's MultiPlayerGameMode: sends the client's container button and slot clicks to the server.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        onServer(minecraft.player, serverPlayer -> serverPlayer.handleContainerButtonClick(containerId, buttonId));
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        onServer(player, serverPlayer -> serverPlayer.handleContainerClick(containerId, slotId, button, clickType));
    }

    /** The server runs the player's click for its open container on its thread (at once when called from it). */
    private void onServer(Player player, Consumer<ServerPlayer> packet) {
        MinecraftServer server = minecraft.getSingleplayerServer();
        ServerPlayer serverPlayer = server.getPlayerList().getPlayer(player.getUUID());
        if (serverPlayer != null)
            server.execute(() -> packet.accept(serverPlayer));
    }
}
