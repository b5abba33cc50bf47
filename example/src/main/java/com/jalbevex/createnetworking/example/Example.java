/*
 * Runs one scripted session end to end and prints what it observes. It loads the mod with its
 * client stages, starts a server with one player and a client bound to that player, lays a floor,
 * and places a motor, a Network Limiter and a crushing wheel in a row by simulated right-clicks.
 * After 40 server ticks it prints the placed blocks, the load's speed and the limiter's goggle
 * lines. It then uses the limiter controller on the limiter, ticks server and client once each,
 * and prints the open client screen and the lines it renders.
 */
package com.jalbevex.createnetworking.example;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterBlockEntity;
import com.jalbevex.createnetworking.registry.ModItems;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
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

/** One short scripted session: a Network Limiter between a creative motor and a load, and its screen on the client. */
public class Example {
    public static void main(String[] args) throws IOException {
        ModLoader.load(true);
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Engineer"));
        server.getPlayerList().placeNewPlayer(player);
        player.setYRot(-90); // looking east
        // The client is started before any block is placed, because the client level only mirrors
        // block updates sent after it starts.
        Minecraft client = Minecraft.start(player, Files.createTempDirectory("createnetworking-client").toFile());

        // The three blocks run west to east along x, so the limiter sits between the motor and the
        // load.
        BlockPos motor = new BlockPos(0, 1, 0), limiter = new BlockPos(1, 1, 0), load = new BlockPos(2, 1, 0);
        // Smooth stone from x = -1 to 3 gives every later click a solid top face under the row.
        for (int x = -1; x <= 3; x++)
            level.setBlock(new BlockPos(x, 0, 0), Blocks.SMOOTH_STONE.defaultBlockState(), Block.UPDATE_ALL);

        // Clicking the top of the floor block under limiter puts the Network Limiter at (1, 1, 0).
        use(player, ModItems.NETWORK_LIMITER.get(), limiter.below(), Direction.UP);
        // A click on the limiter's west face places the block beside that face, at (0, 1, 0),
        // which is the motor position.
        use(player, AllBlocks.CREATIVE_MOTOR.get(), limiter, Direction.WEST);
        // The east face gives (2, 1, 0), the load position, so the crushing wheel is driven
        // through the limiter.
        use(player, AllBlocks.CRUSHING_WHEEL.get(), limiter, Direction.EAST);
        // The ticks let the kinetic network settle before its speed is read.
        for (int i = 0; i < 40; i++)
            server.tick();

        System.out.println("Placed: " + level.getBlockState(motor).getBlock() + ", " + level.getBlockState(limiter).getBlock()
                + ", " + level.getBlockState(load).getBlock());
        System.out.println("Load speed: " + ((KineticBlockEntity) level.getBlockEntity(load)).getSpeed() + " RPM");
        List<Component> goggles = new ArrayList<>();
        ((NetworkLimiterBlockEntity) level.getBlockEntity(limiter)).addToGoggleTooltip(goggles, true);
        System.out.println("Network Limiter goggle lines:");
        goggles.forEach(line -> System.out.println("  " + line.getString()));

        use(player, ModItems.LIMITER_CONTROLLER.get(), limiter, Direction.UP); // opens the limiter's screen on the client
        // The server tick comes before the client tick so that the screen opened by the use has
        // reached the client when client.screen is read.
        server.tick();
        client.tick();
        System.out.println("Client screen " + client.screen.getClass().getSimpleName() + " shows:");
        System.out.println("  " + String.join(" | ", client.renderFrame(0, 0)));
    }

    /**
     * Gives the player a fresh one-item stack in the main hand and uses it on the centre of the
     * block at against, hitting the face given. A placed block lands on the far side of that face.
     */
    private static void use(ServerPlayer player, ItemLike item, BlockPos against, Direction face) {
        ItemStack stack = new ItemStack(item);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, player.serverLevel(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(against.getX() + 0.5, against.getY() + 0.5, against.getZ() + 0.5), face, against, false));
    }
}
