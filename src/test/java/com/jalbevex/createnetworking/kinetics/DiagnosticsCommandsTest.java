/*
 * Runs the /cn check, diagnose and trace commands through a Rig and reads the chat, the action bar
 * and the particles the level sent. check needs a Network Limiter in the player's line of sight
 * and works at any permission level. diagnose and trace give no output below permission level 2. A
 * trace keeps sending particles on later ticks until it is stopped.
 */
package com.jalbevex.createnetworking.kinetics;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.AllBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

class DiagnosticsCommandsTest {
    @Test
    void anyPlayerChecksTheLimiterTheyLookAt() {
        Rig rig = new Rig(0).line();
        rig.player.setYRot(90); // west, away from everything
        // With nothing in sight, check names no limiter and only asks the player to look at one.
        rig.game.command(rig.player, "/cn check");
        assertEquals("[Create Networking] Look at a Network Limiter first.", rig.chat().getLast());

        rig.player.setYRot(180);
        rig.player.setXRot(20.5F); // down at the limiter, 3 blocks north
        rig.game.command(rig.player, "/cn check 8");
        String chat = String.join("\n", rig.chat());
        assertTrue(chat.contains("[Create Networking] Limiter Flow Check") && chat.contains("Role: STANDALONE")
            && chat.endsWith("Result: normal one-way import or standalone limiter."), chat);
        // The check also sends particles in the level.
        assertFalse(rig.game.level.sentParticles.isEmpty());
    }

    @Test
    void aCheckFollowsTheRouteThroughGearboxesAroundTheirAxis() {
        Rig rig = new Rig(0);
        // Four gearboxes stand at the corners of a 2 by 2 square, with x and z each either 0 or 2.
        for (BlockPos pos : new BlockPos[] {new BlockPos(0, 1, 0), new BlockPos(2, 1, 0), new BlockPos(0, 1, 2), new BlockPos(2, 1, 2)})
            rig.game.place(rig.player, AllBlocks.GEARBOX.get(), pos); // axis up: shafts on the four sides
        rig.game.place(rig.player, ModItems.NETWORK_LIMITER.get(), Rig.LIMITER);
        // The three shafts fill three sides of the square, at (0,1,1), (2,1,1) and (1,1,2), so the
        // route turns at each gearbox it passes.
        rig.use(AllBlocks.SHAFT.get(), new BlockPos(0, 1, 0), Direction.SOUTH);
        rig.use(AllBlocks.SHAFT.get(), new BlockPos(2, 1, 0), Direction.SOUTH);
        rig.use(AllBlocks.SHAFT.get(), new BlockPos(0, 1, 2), Direction.EAST);
        rig.player.setYRot(180);
        rig.player.setXRot(20.5F);
        rig.game.command(rig.player, "/cn check 8");
        String chat = String.join("\n", rig.chat());
        // The route the check follows around the gearboxes is reported as a raw bypass.
        assertTrue(chat.contains("Warnings: raw bypass path") && chat.endsWith("Result: raw provider/customer bypass detected."), chat);
    }

    @Test
    void diagnoseAndTraceAreForOperatorsAndATraceRedrawsUntilStopped() {
        Rig rig = new Rig(0).line();
        // All four commands are tried at the default permission level.
        for (String line : new String[] {"/cn diagnose", "/cn trace", "/cn admin diagnose", "/cn admin trace"})
            rig.game.command(rig.player, line);
        // None of them gives diagnostics or trace output, either in chat or on the action bar.
        assertTrue(rig.chat().stream().noneMatch(l -> l.contains("Diagnostics") || l.contains("Trace")), rig.chat().toString());
        assertTrue(rig.player.actionBarMessages.isEmpty());

        rig.player.setPermissionLevel(2);
        rig.game.command(rig.player, "/cn diagnose 8");
        // The long /createnetworking name reaches the same admin diagnose.
        rig.game.command(rig.player, "/createnetworking admin diagnose");
        String chat = String.join("\n", rig.chat());
        assertTrue(chat.contains("[Create Networking] Admin Path Diagnostics") && chat.contains("Radius 24"), chat);

        rig.game.command(rig.player, "/cn trace 8 3");
        assertTrue(String.join("\n", rig.chat()).contains("[Create Networking] Trace started: "), rig.chat().toString());
        // The particle count is sampled before and during the trace. After stop, it must stay
        // frozen for the next 20 ticks.
        int before = rig.game.level.sentParticles.size();
        rig.game.tick(20);
        int during = rig.game.level.sentParticles.size();
        assertTrue(during > before);
        rig.game.command(rig.player, "/cn trace stop");
        rig.game.tick(20);
        assertEquals(during, rig.game.level.sentParticles.size());
        assertTrue(String.join("\n", rig.chat()).contains("[Create Networking] Trace stopped."));

        rig.game.command(rig.player, "/cn admin trace");
        rig.game.tick(20);
        // The admin trace form also sends new particles while it runs.
        assertTrue(rig.game.level.sentParticles.size() > during);
        rig.game.command(rig.player, "/cn admin trace stop");
    }
}
