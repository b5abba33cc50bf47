/*
 * Exercises a Network Limiter through the shared Rig. Each test starts a fresh server and usually
 * builds the motor, limiter and crushing wheel line from Rig.line. It then places blocks, uses the
 * Limiter Controller, presses server-side screen buttons or ticks the game. It checks the results
 * through the limiter's block entity, block state, goggle text and display board output. The ticks
 * between an action and its assertion matter, because the overload stop, loop detection and
 * restarts only show up after the game has run.
 */
package com.jalbevex.createnetworking.kinetics;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import com.jalbevex.createnetworking.content.networklimiter.LimiterVisualState;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterBlock;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterMenu;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlockEntity;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class NetworkLimiterTest {
    /**
     * Reads the capacity of the whole kinetic network that the block at pos belongs to. On the
     * load this is the capacity the output side sees, so it reflects the limiter's cap rather than
     * the motor's output.
     */
    private static float capacity(Rig rig, BlockPos pos) {
        return ((KineticBlockEntity) rig.be(pos)).getOrCreateNetwork().calculateCapacity();
    }

    @Test
    void placedBetweenMotorAndLoadTheOutputTurnsAtInputSpeedCappedByTheLimit() {
        Rig rig = new Rig(0).line();
        BlockState state = rig.game.level.getBlockState(Rig.LIMITER);
        // Rig.line puts the motor against the limiter's west face, so the block state reports WEST
        // as the input side.
        assertEquals(Direction.WEST, NetworkLimiterBlock.getInputDirection(state));
        assertEquals(LimiterVisualState.INPUT, state.getValue(NetworkLimiterBlock.VISUAL_STATE));
        // Speed is compared as a float, so 16 means exactly 16 rpm on the load. The capacity uses
        // a 0.5 tolerance because it comes from a float sum over the network.
        assertEquals(16, rig.speed(Rig.LOAD));
        assertEquals(256, capacity(rig, Rig.LOAD), 0.5);
        // Sneaking selects the longer goggle tooltip. The customer line shows a demand of 128.0 SU
        // against the 256 SU limit, half the cap, so the output is not overloaded.
        String goggles = rig.goggles(Rig.LIMITER, true);
        assertTrue(goggles.contains("Output: 256 / 256 SU") && goggles.contains("Input: west | Output: east")
            && goggles.contains("Customer: 128.0 SU demand | 0.0 SU local"), goggles);
        assertFalse(rig.limiter().isReverseFlowDetected());
    }

    @Test
    void theControllerOpensTheScreenAndClaimsTheLimiter() {
        Rig rig = new Rig(0).line();
        // Using the limiter with an empty hand opens no menu. Only the Limiter Controller item
        // opens the screen.
        rig.game.useOn(rig.player, ItemStack.EMPTY, Rig.LIMITER, Direction.UP);
        assertNull(rig.player.containerMenu);
        rig.use(ModItems.LIMITER_CONTROLLER.get(), Rig.LIMITER, Direction.UP);
        assertInstanceOf(NetworkLimiterMenu.class, rig.player.containerMenu);
        // menuExtraData holds the bytes sent to the client with the open-menu packet. Its first
        // field is the limiter's position, which is why the read is checked against Rig.LIMITER.
        RegistryFriendlyByteBuf extra = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(rig.player.menuExtraData), RegistryAccess.EMPTY);
        assertEquals(Rig.LIMITER, extra.readBlockPos());
        // Opening the screen with the controller also claims the unowned limiter for the opening
        // player, the "Engineer" from Rig.
        assertEquals("Engineer", rig.limiter().getOwnerName());
    }

    @Test
    void screenButtonsFlipDisableAndSetTheLimit() {
        Rig rig = new Rig(0).line();
        // rig.button opens the screen through the controller first if it is not already open for
        // this limiter. Each press is followed by 20 ticks so that the network can settle before
        // speed is read.
        rig.button(NetworkLimiterMenu.BUTTON_FLIP_DIRECTION);
        rig.game.tick(20);
        assertTrue(rig.game.level.getBlockState(Rig.LIMITER).getValue(NetworkLimiterBlock.INVERTED));
        assertEquals(0, rig.speed(Rig.LOAD));
        rig.button(NetworkLimiterMenu.BUTTON_FLIP_DIRECTION);
        rig.game.tick(20);
        assertEquals(16, rig.speed(Rig.LOAD));

        // Toggling the output twice stops and then restarts the load. The same button id is reused
        // as an on/off switch.
        rig.button(NetworkLimiterMenu.BUTTON_TOGGLE_OUTPUT);
        rig.game.tick(20);
        assertEquals(0, rig.speed(Rig.LOAD));
        rig.button(NetworkLimiterMenu.BUTTON_TOGGLE_OUTPUT);
        rig.game.tick(20);
        assertEquals(16, rig.speed(Rig.LOAD));

        // The limit is encoded in the button id as BUTTON_SET_LIMIT_BASE plus the value in SU,
        // here 200. Capacity is read without ticking, so the new cap reaches the network at once.
        rig.button(NetworkLimiterMenu.BUTTON_SET_LIMIT_BASE + 200);
        assertEquals(200, capacity(rig, Rig.LOAD), 0.5);
    }

    @Test
    void claimIsOpenToAllButOnlyAnOperatorResetsTheOwner() {
        Rig rig = new Rig(0).line();
        // The Engineer claims first, so the guest below faces an owned limiter.
        rig.button(NetworkLimiterMenu.BUTTON_CLAIM);
        var guest = rig.game.join("Guest", 0);
        guest.setPos(1.5, 1, 2.5);
        // The guest is moved to (1.5, 1, 2.5), beside the limiter, before using the controller, so
        // the screen opens for them too.
        rig.game.useOn(guest, new ItemStack(ModItems.LIMITER_CONTROLLER.get()), Rig.LIMITER, Direction.UP);
        int menu = guest.containerMenu.containerId;
        guest.handleContainerButtonClick(menu, NetworkLimiterMenu.BUTTON_TOGGLE_OUTPUT);
        guest.handleContainerButtonClick(menu, NetworkLimiterMenu.BUTTON_RESET_OWNER);
        guest.handleContainerButtonClick(menu, NetworkLimiterMenu.BUTTON_CLAIM);
        // With an owner set, all three of the level-0 guest's presses (toggle, reset and claim)
        // are refused. The manual switch stays on and the owner stays the Engineer.
        assertTrue(rig.limiter().isManualEnabled());
        assertEquals("Engineer", rig.limiter().getOwnerName());

        // At permission level 2 the reset clears the owner. Back at level 0 the guest can then
        // claim, because claiming only needs an unowned limiter.
        guest.setPermissionLevel(2);
        guest.handleContainerButtonClick(menu, NetworkLimiterMenu.BUTTON_RESET_OWNER);
        assertFalse(rig.limiter().hasOwner());
        guest.setPermissionLevel(0);
        guest.handleContainerButtonClick(menu, NetworkLimiterMenu.BUTTON_CLAIM);
        assertEquals("Guest", rig.limiter().getOwnerName());
    }

    @Test
    void anOverloadedOutputStops() {
        Rig rig = new Rig(0).line();
        ((CrushingWheelBlockEntity) rig.be(Rig.LOAD)).setStressImpact(20); // 320 SU on a 256 SU limit
        // After 30 ticks the 320 SU demand has been seen as above the 256 SU cap. The limiter then
        // drops its generated speed to 0 and switches the visual state to OVERLOAD.
        rig.game.tick(30);
        assertTrue(rig.limiter().isOutputOverloaded());
        assertEquals(0, rig.limiter().getGeneratedSpeed());
        assertEquals(LimiterVisualState.OVERLOAD, rig.game.level.getBlockState(Rig.LIMITER).getValue(NetworkLimiterBlock.VISUAL_STATE));
        rig.game.tick(30);
        assertEquals(0, rig.limiter().getGeneratedSpeed(), "stays off while the demand is too high");
        ((CrushingWheelBlockEntity) rig.be(Rig.LOAD)).setStressImpact(8);
        rig.game.tick(30);
        assertEquals(16, rig.speed(Rig.LOAD), "runs again once the demand fits");
    }

    @Test
    void aBypassAroundTheLimiterIsLatchedAsALoopAndStopsTheOutput() {
        // No Rig.line here. The motor is placed against a gearbox at MOTOR's spot, the limiter
        // sits at (1,1,0) and a gearbox at (2,1,0) is the output, turning at 16 after 60 ticks
        // with no loop.
        Rig rig = new Rig(0);
        rig.game.place(rig.player, AllBlocks.GEARBOX.get(), new BlockPos(0, 1, 0));
        rig.game.place(rig.player, ModItems.NETWORK_LIMITER.get(), Rig.LIMITER);
        rig.use(AllBlocks.CREATIVE_MOTOR.get(), new BlockPos(0, 1, 0), Direction.WEST);
        rig.game.place(rig.player, AllBlocks.GEARBOX.get(), new BlockPos(2, 1, 0));
        rig.game.tick(60);
        assertEquals(16, rig.speed(new BlockPos(2, 1, 0)));
        assertFalse(rig.limiter().isLoopDetected());

        // Shafts run south from both end gearboxes to gearboxes at z = 2. These are joined by a
        // shaft placed at (1,1,2), making a second path from the input side to the output side
        // that skips the limiter.
        rig.use(AllBlocks.SHAFT.get(), new BlockPos(0, 1, 0), Direction.SOUTH);
        rig.use(AllBlocks.SHAFT.get(), new BlockPos(2, 1, 0), Direction.SOUTH);
        rig.game.place(rig.player, AllBlocks.GEARBOX.get(), new BlockPos(0, 1, 2));
        rig.game.place(rig.player, AllBlocks.GEARBOX.get(), new BlockPos(2, 1, 2));
        rig.use(AllBlocks.SHAFT.get(), new BlockPos(0, 1, 2), Direction.EAST);
        rig.game.tick(30);
        // Per the assertion messages, latching needs 8 samples. 30 ticks are too few, while 60
        // ticks latch the loop, which stops the output and shows the bypass warning in the
        // goggles.
        assertFalse(rig.limiter().isLoopDetected(), "needs 8 samples");
        rig.game.tick(30);
        assertTrue(rig.limiter().isLoopDetected());
        assertEquals(0, rig.limiter().getGeneratedSpeed());
        assertTrue(rig.goggles(Rig.LIMITER, false).contains("Bypass Loop - Unprotected"));

        rig.player.gameMode.destroyBlock(new BlockPos(1, 1, 2)); // the bypass is cut
        rig.game.tick(30);
        // Unlatching also waits for 8 clean samples. Thirty ticks after the cut the loop is still
        // reported, while after 70 ticks it clears and the output turns at 16 again.
        assertTrue(rig.limiter().isLoopDetected(), "cleared only after 8 clean samples");
        rig.game.tick(40);
        assertFalse(rig.limiter().isLoopDetected());
        assertEquals(16, rig.speed(new BlockPos(2, 1, 0)));
    }

    @Test
    void theSixDisplaySourcesWriteTheLimiterToADisplayBoard() {
        Rig rig = new Rig(0).line();
        List<String> shown = new ArrayList<>();
        // Sources 0 to 5 are written in turn onto the same board. Rig.display builds the board and
        // link on the first call and only reconfigures the link after that. Each string is the
        // board's first two lines joined by " | ".
        for (int source = 0; source < 6; source++)
            shown.add(rig.display(Rig.LIMITER, source));
        assertEquals(List.of("NETWORK LIMITER | STATUS NO ANCHOR", "LIMITER NO ANC | 128.0/256 SU", "LIMITER PERFORMANCE | STATUS NO ANCHOR",
            "CONTRACT PAIR | ROLE UNPAIRED", "PROVIDER CAPACITY | CAPACITY 16,384 SU", "LIMITER DIAGNOSTICS | STATUS NO ANCHOR"), shown);
    }
}
