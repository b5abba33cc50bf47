// Stand-in for Minecraft's PlayerList: only what Create Networking calls, plus joining and leaving.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Stand-in for the real placeNewPlayer(Connection, ServerPlayer, cookie): the player joins the server. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
    }

    /** The player leaves: PlayerLoggedOutEvent is posted first, as NeoForge does. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players)
            if (player.getUUID().equals(uuid))
                return player;
        return null;
    }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players)
            if (player.getName().getString().equalsIgnoreCase(name))
                return player;
        return null;
    }
}
