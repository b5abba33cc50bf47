// Stand-in for Minecraft's MinecraftServer: one overworld, a player list, commands and a tick loop.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Path worldDirectory;

    /** Built by the loader once the mod is loaded; the thread that builds it is the server thread. */
    public MinecraftServer(Path worldDirectory) {
        this.worldDirectory = worldDirectory;
    }

    /** A server whose world lives in a fresh temporary directory. */
    public MinecraftServer() {
        this(tempWorld());
    }

    private static Path tempWorld() {
        try {
            return Files.createTempDirectory("world");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.getId()).normalize();
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now on the server thread; from another thread it waits for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread())
            task.run();
        else
            tasks.add(task);
    }

    /** One server tick: queued tasks, the level (block entity tickers), the players (menu sync), then ServerTickEvent.Post. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; )
            task.run();
        overworld.tick();
        for (ServerPlayer player : List.copyOf(playerList.getPlayers()))
            player.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
