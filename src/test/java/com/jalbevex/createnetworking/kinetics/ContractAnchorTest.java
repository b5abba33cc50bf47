/*
 * Checks a Contract Anchor placed on a Network Limiter's input side. The tests cover the
 * reservation it puts on the motor, its visual and light state, goggle and display text, and how
 * output toggling and redstone release and restore that reservation. anchoredLine builds motor,
 * anchor, limiter and load on one x line and waits 30 ticks. motorStress reads the stress that the
 * motor's kinetic network reports. The last test checks that a limiter's input side turns toward
 * an adjacent anchor.
 */
package com.jalbevex.createnetworking.kinetics;

import static org.junit.jupiter.api.Assertions.*;

import com.jalbevex.createnetworking.content.contractanchor.AnchorVisualState;
import com.jalbevex.createnetworking.content.contractanchor.ContractAnchorBlock;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterBlock;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterMenu;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class ContractAnchorTest {
    /**
     * Four consecutive x positions along y = 1, from the motor at x = 0 to the load at x = 3.
     */
    static final BlockPos MOTOR = new BlockPos(0, 1, 0), ANCHOR = new BlockPos(1, 1, 0), LIMITER = new BlockPos(2, 1, 0), LOAD = new BlockPos(3, 1, 0);

    /** Motor, anchor, limiter (facing east: input west), load. */
    static Rig anchoredLine() {
        Rig rig = new Rig(0);
        rig.game.place(rig.player, ModItems.NETWORK_LIMITER.get(), LIMITER);
        // The anchor goes on the limiter's west face, which is its input side, and the motor then
        // goes on the anchor's west face.
        rig.use(ModItems.CONTRACT_ANCHOR.get(), LIMITER, Direction.WEST);
        rig.use(AllBlocks.CREATIVE_MOTOR.get(), ANCHOR, Direction.WEST);
        rig.use(AllBlocks.CRUSHING_WHEEL.get(), LIMITER, Direction.EAST);
        // Thirty ticks let the anchor link up and the network settle before anything is read.
        rig.game.tick(30);
        return rig;
    }

    static float motorStress(Rig rig) {
        // Returns the total stress the motor's network reports, including the amount the anchor
        // reserves.
        return ((KineticBlockEntity) rig.be(MOTOR)).getOrCreateNetwork().calculateStress();
    }

    @Test
    void anAnchorOnTheLimiterInputReservesTheLimitOnTheProvider() {
        Rig rig = anchoredLine();
        BlockState anchor = rig.game.level.getBlockState(ANCHOR);
        assertEquals(Direction.WEST, NetworkLimiterBlock.getInputDirection(rig.game.level.getBlockState(LIMITER)));
        assertEquals(AnchorVisualState.ACTIVE, anchor.getValue(ContractAnchorBlock.VISUAL_STATE));
        assertEquals(10, anchor.getLightEmission());
        // The reservation shows up as 256 SU of stress on the motor, checked to within 1.
        assertEquals(256, motorStress(rig), 1);
        assertEquals(16, rig.speed(LOAD));
        String goggles = rig.goggles(ANCHOR, true);
        assertTrue(goggles.contains("Status: Active") && goggles.contains("Reserved: 256 SU") && goggles.contains("Fault: NO"), goggles);
        assertTrue(rig.goggles(LIMITER, false).contains("Status: Active"));
        assertEquals("NETWORK LIMITER | STATUS ACTIVE", rig.display(LIMITER, 0));

        // Turning the limiter's output off drops the reservation and stops the load.
        rig.button(LIMITER, NetworkLimiterMenu.BUTTON_TOGGLE_OUTPUT);
        rig.game.tick(10);
        assertEquals(0, motorStress(rig), 1);
        assertEquals(0, rig.speed(LOAD));
        assertEquals("NETWORK LIMITER | STATUS DISABLED", rig.display(LIMITER, 0));
    }

    @Test
    void redstoneReleasesTheReservationAndItsFallingEdgeRestoresIt() {
        Rig rig = anchoredLine();
        // A high signal switches the anchor off and releases the reservation. The falling edge
        // back to 0 restores it.
        rig.game.level.setRedstoneSignal(ANCHOR, 15);
        rig.game.tick(20);
        assertEquals(AnchorVisualState.OFF, rig.game.level.getBlockState(ANCHOR).getValue(ContractAnchorBlock.VISUAL_STATE));
        assertEquals(0, motorStress(rig), 1);
        assertEquals(0, rig.speed(LOAD));
        assertTrue(rig.goggles(ANCHOR, false).contains("Redstone Disabled"));

        rig.game.level.setRedstoneSignal(ANCHOR, 0);
        rig.game.tick(20);
        assertEquals(256, motorStress(rig), 1);
        assertEquals(16, rig.speed(LOAD));

        rig.player.setShiftKeyDown(true);
        // A sneaking use with an empty hand on the anchor resets its fault.
        rig.game.useOn(rig.player, ItemStack.EMPTY, ANCHOR, Direction.UP);
        assertEquals("Contract Anchor fault reset.", rig.actionBar());
    }

    @Test
    void theLimiterInputTurnsTowardAnAdjacentAnchor() {
        Rig rig = new Rig(0);
        rig.game.place(rig.player, ModItems.NETWORK_LIMITER.get(), LIMITER); // facing east: input west
        // The anchor goes on the limiter's east face, at the LOAD position, opposite the default
        // west input. After ten ticks the input has turned east to face it.
        rig.use(ModItems.CONTRACT_ANCHOR.get(), LIMITER, Direction.EAST);
        rig.game.tick(10);
        assertEquals(Direction.EAST, NetworkLimiterBlock.getInputDirection(rig.game.level.getBlockState(LIMITER)));
        rig.player.setYRot(90); // facing west, but a limiter placed beside the anchor takes its input from it
        // The new limiter lands at x = 4, just east of the anchor, so its input points west toward
        // the anchor.
        rig.use(ModItems.NETWORK_LIMITER.get(), LOAD, Direction.EAST);
        assertEquals(Direction.WEST, NetworkLimiterBlock.getInputDirection(rig.game.level.getBlockState(LOAD.relative(Direction.EAST))));
    }
}
