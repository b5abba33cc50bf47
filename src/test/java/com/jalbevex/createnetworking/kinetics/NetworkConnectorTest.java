/*
 * Uses the Network Connector item between Network Limiters and checks its modes, transfer pairs,
 * safety links and the client outlines drawn while selecting. Rigs hold a motor, one or two
 * limiters and a crushing-wheel load on one x line. Links are made by using the connector on a
 * first limiter and then a second. Using it in the air cycles the mode or, while sneaking, clears
 * a pending selection. Safety links are checked both when made by hand and when detected
 * automatically for a standalone limiter feeding an anchored one, and a manual link is kept over
 * the automatic one.
 */
package com.jalbevex.createnetworking.kinetics;

import static org.junit.jupiter.api.Assertions.*;

import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterBlockEntity;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterMenu;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

import java.util.List;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class NetworkConnectorTest {
    /**
     * Motor, breaker limiter, protected limiter and load sit on consecutive x positions along y =
     * 1.
     */
    static final BlockPos MOTOR = new BlockPos(0, 1, 0), BREAKER = new BlockPos(1, 1, 0), PROTECTED = new BlockPos(2, 1, 0),
        LOAD = new BlockPos(3, 1, 0);

    /**
     * Puts the connector in the main hand and uses it with no target block, which is how the mode
     * is cycled or a selection is cleared.
     */
    private static void useInAir(Rig rig, ItemStack connector) {
        rig.player.setItemInHand(InteractionHand.MAIN_HAND, connector);
        rig.player.gameMode.useItem(rig.player, rig.game.level, connector, InteractionHand.MAIN_HAND);
    }

    /** Motor, two limiters in series (both facing east), load. */
    private static Rig seriesLine() {
        Rig rig = new Rig(0);
        rig.game.place(rig.player, ModItems.NETWORK_LIMITER.get(), BREAKER);
        rig.game.place(rig.player, ModItems.NETWORK_LIMITER.get(), PROTECTED);
        // The motor goes on the breaker's west face and the load on the protected limiter's east
        // face, so rotation passes the breaker first and then the protected limiter.
        rig.use(AllBlocks.CREATIVE_MOTOR.get(), BREAKER, Direction.WEST);
        rig.use(AllBlocks.CRUSHING_WHEEL.get(), PROTECTED, Direction.EAST);
        rig.game.tick(20);
        return rig;
    }

    @Test
    void usingTheConnectorInAirCyclesItsModeOrCancelsASelection() {
        Rig rig = seriesLine();
        ItemStack connector = new ItemStack(ModItems.NETWORK_CONNECTOR.get());
        // Each use in the air moves to the next mode: Safety Link first, then Transfer Pair.
        useInAir(rig, connector);
        assertEquals("Connector Mode: Safety Link", rig.actionBar());
        useInAir(rig, connector);
        assertEquals("Connector Mode: Transfer Pair", rig.actionBar());

        // In Transfer Pair mode, the first limiter clicked becomes the import side.
        rig.game.useOn(rig.player, connector, BREAKER, Direction.UP);
        assertEquals("IMPORT selected - now choose the EXPORT limiter.", rig.actionBar());
        rig.player.setShiftKeyDown(true);
        useInAir(rig, connector);
        assertEquals("Network selection cleared.", rig.actionBar());
    }

    @Test
    void aTransferPairLinksTwoLimitersAndASneakClickClearsIt() {
        Rig rig = seriesLine();
        ItemStack connector = new ItemStack(ModItems.NETWORK_CONNECTOR.get());
        rig.game.useOn(rig.player, connector, BREAKER, Direction.UP);
        // The second click picks the export limiter, and both limiters end up with the same
        // contract id.
        rig.game.useOn(rig.player, connector, PROTECTED, Direction.UP);
        NetworkLimiterBlockEntity importer = rig.be(BREAKER), exporter = rig.be(PROTECTED);
        assertTrue(importer.isImportLimiter() && exporter.isExportLimiter());
        assertEquals(importer.getLinkedContractId(), exporter.getLinkedContractId());
        assertTrue(rig.goggles(BREAKER, false).contains("Pair Role: IMPORT"));

        rig.player.setShiftKeyDown(true);
        // A sneaking click on either limiter of the pair clears the links on both.
        rig.game.useOn(rig.player, connector, BREAKER, Direction.UP);
        assertEquals("All Network Connector links cleared.", rig.actionBar());
        assertFalse(importer.hasLinkedContract() || exporter.hasLinkedContract());
    }

    @Test
    void aLinkedSafetyBreakerTripsOnTheProtectedOverloadAndIsResetFromTheScreen() {
        Rig rig = seriesLine();
        ItemStack connector = new ItemStack(ModItems.NETWORK_CONNECTOR.get());
        // One use in the air switches to Safety Link mode.
        useInAir(rig, connector);
        // The protected limiter is clicked first and the breaker second, so the breaker guards the
        // protected limiter.
        rig.game.useOn(rig.player, connector, PROTECTED, Direction.UP);
        rig.game.useOn(rig.player, connector, BREAKER, Direction.UP);
        NetworkLimiterBlockEntity breaker = rig.be(BREAKER);
        // Twenty ticks let the link arm before the checks.
        rig.game.tick(20);
        assertTrue(breaker.isSafetyBreaker() && breaker.isSafetyLinkArmed());
        assertEquals(16, rig.speed(LOAD));
        assertEquals("LIMITER DIAGNOSTICS | STATUS SAFETY ARMED", rig.display(BREAKER, 5));
        assertNotEquals(DyeColor.RED, rig.boardColour(BREAKER, 1), "a healthy breaker is not shown as a fault");

        ((CrushingWheelBlockEntity) rig.be(LOAD)).setStressImpact(20);
        // Impact 20 overloads the protected side. The breaker locks and the protected limiter
        // stops.
        rig.game.tick(20);
        assertTrue(breaker.isSafetyLocked());
        assertTrue(rig.goggles(BREAKER, false).contains("Safety Tripped - Output Overload"), rig.goggles(BREAKER, false));
        assertEquals(0, rig.speed(PROTECTED));

        ((CrushingWheelBlockEntity) rig.be(LOAD)).setStressImpact(2);
        // The overload is lifted before the reset. The output toggle on the breaker's screen then
        // clears the lock, and the load turns again.
        rig.game.tick(20);
        rig.button(BREAKER, NetworkLimiterMenu.BUTTON_TOGGLE_OUTPUT);
        rig.game.tick(20);
        assertFalse(breaker.isSafetyLocked());
        assertEquals(16, rig.speed(LOAD));
    }

    /**
     * UPSTREAM is the same spot as BREAKER. ANCHORED is the limiter after the anchor, with the
     * load one block east of it.
     */
    static final BlockPos UPSTREAM = new BlockPos(1, 1, 0), ANCHORED = new BlockPos(4, 1, 0);

    /** Motor, standalone limiter, shaft, anchor, anchored limiter, load. */
    private static Rig upstreamOfAnAnchoredLimiter() {
        Rig rig = new Rig(0);
        rig.game.place(rig.player, ModItems.NETWORK_LIMITER.get(), UPSTREAM);
        rig.use(AllBlocks.CREATIVE_MOTOR.get(), UPSTREAM, Direction.WEST);
        // Each block is placed on the east face of the one before: the shaft at x = 2, the anchor
        // at x = 3, the anchored limiter at x = 4 and the load at x = 5.
        rig.use(AllBlocks.SHAFT.get(), UPSTREAM, Direction.EAST);
        rig.use(ModItems.CONTRACT_ANCHOR.get(), new BlockPos(2, 1, 0), Direction.EAST);
        rig.use(ModItems.NETWORK_LIMITER.get(), new BlockPos(3, 1, 0), Direction.EAST);
        rig.use(AllBlocks.CRUSHING_WHEEL.get(), ANCHORED, Direction.EAST);
        return rig;
    }

    @Test
    void aStandaloneLimiterFeedingAnAnchoredLimiterBecomesItsBreaker() {
        Rig rig = upstreamOfAnAnchoredLimiter();
        // Sixty ticks give automatic detection time to pair the upstream limiter with the anchored
        // one.
        rig.game.tick(60);
        NetworkLimiterBlockEntity breaker = rig.be(UPSTREAM);
        assertTrue(breaker.isSafetyBreaker() && breaker.isAutomaticSafetyLink());
        assertEquals(UPSTREAM, ((NetworkLimiterBlockEntity) rig.be(ANCHORED)).getLinkedSafetyLimiterPos());
        assertTrue(rig.goggles(UPSTREAM, false).contains("Assignment: AUTO-DETECTED"));
        assertEquals(16, rig.speed(ANCHORED.relative(Direction.EAST)));

        Rig linked = upstreamOfAnAnchoredLimiter(); // the anchored limiter already has a breaker of its own
        // A limiter off the line, at z = 4, becomes the manual breaker.
        BlockPos manual = new BlockPos(1, 1, 4);
        linked.game.place(linked.player, ModItems.NETWORK_LIMITER.get(), manual);
        ItemStack connector = new ItemStack(ModItems.NETWORK_CONNECTOR.get());
        useInAir(linked, connector);
        linked.game.useOn(linked.player, connector, ANCHORED, Direction.UP);
        // As before, the protected limiter is clicked first and its breaker second. The manual
        // link is set at once, before any tick.
        linked.game.useOn(linked.player, connector, manual, Direction.UP);
        assertEquals(manual, ((NetworkLimiterBlockEntity) linked.be(ANCHORED)).getLinkedSafetyLimiterPos());
        // After sixty ticks the manual link still holds and the upstream limiter is not made a
        // breaker, so detection does not replace a hand-made link.
        linked.game.tick(60);
        assertEquals(manual, ((NetworkLimiterBlockEntity) linked.be(ANCHORED)).getLinkedSafetyLimiterPos());
        assertFalse(((NetworkLimiterBlockEntity) linked.be(UPSTREAM)).isSafetyBreaker());
    }

    @Test
    void theClientOutlinesTheSelectionAndAnAcceptedSecondBlock() {
        Rig rig = new Rig(0);
        Minecraft mc = rig.game.startClient(rig.player);
        rig.game.place(rig.player, ModItems.NETWORK_LIMITER.get(), BREAKER);
        rig.game.place(rig.player, ModItems.NETWORK_LIMITER.get(), PROTECTED);
        // Clicking BREAKER in the connector's starting mode records it as the selection.
        rig.game.useOn(rig.player, new ItemStack(ModItems.NETWORK_CONNECTOR.get()), BREAKER, Direction.UP);
        // The player stands south of PROTECTED at (2,1,0), facing north and tilted down.
        rig.player.setPos(2.5, 1, 3.5);
        rig.player.setYRot(180);
        rig.player.setXRot(20.5F); // looking at the second limiter
        rig.game.tick(1);
        Outliner.getInstance().tickOutlines(); // outlines of earlier runs fade
        Outliner.getInstance().tickOutlines();
        mc.tick();
        // The Outliner is one shared instance. The map's values come out with the selection
        // outline first, followed by the outline for the looked-at second block.
        List<Integer> colours = Outliner.getInstance().getOutlines().values().stream().map(Outliner.OutlineParams::getColour).toList();
        // Two outlines in that order, each with its own colour.
        assertEquals(List.of(0x4B8DFF, 0x57D96B), colours);
        // The first outline's box is the full block at BREAKER.
        assertEquals(new AABB(BREAKER).toString(), Outliner.getInstance().getOutlines().values().iterator().next().getBox().toString());
    }
}
