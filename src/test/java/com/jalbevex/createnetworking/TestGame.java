package com.jalbevex.createnetworking;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;

/** The host's part in a test: the mod loaded as the loader does it, a server and players acting on it. */
public class TestGame {
    public final MinecraftServer server;
    public final ServerLevel level;

    public TestGame() {
        // Server stages only; startClient runs the client stages when a test needs a client.
        ModLoader.load(false);
        server = new MinecraftServer();
        level = server.overworld();
    }

    public ServerPlayer join(String name, int permissionLevel) {
        // The UUID is derived from the name, so the same name always gets the same UUID.
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        player.setPermissionLevel(permissionLevel);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** The player holds the item and right-clicks the given face of the block at {@code against}. */
    public void useOn(ServerPlayer player, ItemStack held, BlockPos against, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.gameMode.useItemOn(player, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(against.getX() + 0.5, against.getY() + 0.5, against.getZ() + 0.5), face, against, false));
    }

    /** Places one block from its item on the floor under {@code pos} (laid first where there is none). */
    public void place(ServerPlayer player, ItemLike item, BlockPos pos) {
        // A floor block is laid only where there is air; an existing block under pos is kept and
        // clicked as it is.
        if (level.getBlockState(pos.below()).isAir())
            level.setBlock(pos.below(), Blocks.SMOOTH_STONE.defaultBlockState(), Block.UPDATE_ALL);
        useOn(player, new ItemStack(item), pos.below(), Direction.UP);
    }

    public void command(ServerPlayer player, String line) {
        // The command runs with the player's own highest permission level.
        server.getCommands().performPrefixedCommand(new CommandSourceStack(server, level, player, permission(player)), line);
    }

    /**
     * Tries levels 4 down to 1 and returns the first the player holds, or 0 when none is held. A
     * player who joined with level 2 gets 2.
     */
    private static int permission(ServerPlayer player) {
        for (int level = 4; level > 0; level--)
            if (player.hasPermissions(level))
                return level;
        return 0;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++)
            server.tick();
    }

    /**
     * Runs the client stages of the loader (once) and (re)binds the JVM's one client to this game as the player. Start it
     * before placing blocks: the client level only mirrors block updates sent after this.
     */
    public Minecraft startClient(ServerPlayer player) {
        ModLoader.load(true);
        try {
            // Each client gets a fresh temporary game directory, so one client's disk cache is
            // never seen by another.
            return Minecraft.start(player, Files.createTempDirectory("cn-client").toFile());
        } catch (IOException e) {
            // Wrapped so callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }
}
