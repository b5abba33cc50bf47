/*
 * Builds a motor, a Compact Fuse and a crushing-wheel load in one line with a Rig fixture. The
 * tests check installing, swapping, removing and dropping fuses, and how each fuse tier reacts to
 * overloads. fusedLine builds the line and installs the chosen fuse. overloadAndReboot raises the
 * load past what the motor supplies, lets the fuse act, restores the load and then sends a
 * redstone pulse whose rising edge reboots a tripped fuse. Results are read from the load's speed,
 * the fuse's tier and trip state, the action bar and the goggle text.
 */
package com.jalbevex.createnetworking.kinetics;

import static org.junit.jupiter.api.Assertions.*;

import com.jalbevex.createnetworking.content.compactfuse.CompactFuseBlockEntity;
import com.jalbevex.createnetworking.content.compactfuse.CompactFuseBlockEntity.FuseTier;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class CompactFuseTest {
    /**
     * Motor, fuse and load sit on consecutive x positions along y = 1.
     */
    static final BlockPos MOTOR = new BlockPos(0, 1, 0), FUSE = new BlockPos(1, 1, 0), LOAD = new BlockPos(2, 1, 0);

    /** Motor, fuse (placed facing south: shaft along x), load; the motor gives 64 SU, the load takes 32. */
    private static Rig fusedLine(Supplier<? extends Item> fuse) {
        Rig rig = new Rig(0);
        // Yaw 0 faces south, so the placed fuse's shaft runs along x between the motor and the
        // load.
        rig.player.setYRot(0);
        rig.game.place(rig.player, ModItems.COMPACT_FUSE.get(), FUSE);
        // Using the motor on the fuse's west face puts it at MOTOR, and using the wheel on the
        // east face puts it at LOAD.
        rig.use(AllBlocks.CREATIVE_MOTOR.get(), FUSE, Direction.WEST);
        rig.use(AllBlocks.CRUSHING_WHEEL.get(), FUSE, Direction.EAST);
        ((CreativeMotorBlockEntity) rig.be(MOTOR)).setStressCapacity(4);
        ((CrushingWheelBlockEntity) rig.be(LOAD)).setStressImpact(2);
        // The fuse goes in last, on a line already balanced: at the 16 rpm the load reads,
        // capacity 4 supplies 64 SU and impact 2 takes 32.
        rig.use(fuse.get(), FUSE, Direction.NORTH);
        rig.game.tick(5);
        return rig;
    }

    /**
     * Totals the item over every main-inventory stack.
     */
    private static int count(Rig rig, Item item) {
        return rig.player.getInventory().items.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    /** Overloads the load side, lets the fuse act, lifts the overload, then pulses redstone. */
    private static void overloadAndReboot(Rig rig) {
        ((CrushingWheelBlockEntity) rig.be(LOAD)).setStressImpact(8);
        // Impact 8 asks for 128 SU at 16 rpm against the 64 SU supplied, which is an overload.
        // Five ticks give the fuse time to act.
        rig.game.tick(5);
        ((CrushingWheelBlockEntity) rig.be(LOAD)).setStressImpact(2);
        // The signal goes from 0 to 15 and back. The rising edge reboots a tripped fuse, and the
        // drop back to 0 readies the next pulse.
        rig.game.level.setRedstoneSignal(FUSE, 15);
        rig.game.tick(2);
        rig.game.level.setRedstoneSignal(FUSE, 0);
        rig.game.tick(5);
    }

    @Test
    void fusesAreInstalledSwappedRemovedAndDroppedWhenTheBlockBreaks() {
        Rig rig = fusedLine(ModItems.ZINC_FUSE);
        assertEquals("Zinc Fuse installed.", rig.actionBar());
        // The load reads 16 rpm, so the armed fuse passes rotation.
        assertEquals(16, rig.speed(LOAD));
        assertTrue(rig.goggles(FUSE, false).contains("Status: Armed"), rig.goggles(FUSE, false));

        // Using a different fuse swaps it in and hands the zinc fuse back to the player.
        rig.use(ModItems.COPPER_FUSE.get(), FUSE, Direction.NORTH);
        assertEquals(1, count(rig, ModItems.ZINC_FUSE.get()));
        rig.use(ModItems.BURNT_FUSE.get(), FUSE, Direction.NORTH);
        assertEquals("Burnt Fuse cannot be installed.", rig.actionBar());

        rig.player.setShiftKeyDown(true);
        // A sneaking use with an empty hand pulls the fuse out, and with no fuse installed the
        // load stops.
        rig.game.useOn(rig.player, ItemStack.EMPTY, FUSE, Direction.NORTH);
        rig.game.tick(2);
        assertEquals("Fuse removed.", rig.actionBar());
        assertEquals(1, count(rig, ModItems.COPPER_FUSE.get()));
        assertEquals(0, rig.speed(LOAD));

        rig.player.setShiftKeyDown(false);
        rig.use(ModItems.BRASS_FUSE.get(), FUSE, Direction.NORTH);
        // Breaking the fuse block drops the installed brass fuse as an item.
        rig.player.gameMode.destroyBlock(FUSE);
        assertTrue(rig.game.level.getAllEntities().stream()
            .anyMatch(e -> e instanceof ItemEntity item && item.getItem().is(ModItems.BRASS_FUSE.get())));
    }

    /**
     * Returns a copper fuse after one overload, still under the raised load. KineticRulesTest
     * reuses it for its save check.
     */
    static Rig copperFuseTrippedOnce() {
        Rig rig = fusedLine(ModItems.COPPER_FUSE);
        ((CrushingWheelBlockEntity) rig.be(LOAD)).setStressImpact(8);
        rig.game.tick(5);
        return rig;
    }

    @Test
    void overloadsTripTheFuseAndBurnZincFirstCopperSecondBrassNever() {
        Rig zinc = fusedLine(ModItems.ZINC_FUSE);
        overloadAndReboot(zinc);
        // Zinc burns on its first overload and stays burnt after the reboot pulse.
        assertEquals(FuseTier.BURNT, ((CompactFuseBlockEntity) zinc.be(FUSE)).getInstalledFuseTier());
        assertEquals(0, zinc.speed(LOAD));

        Rig copper = copperFuseTrippedOnce();
        CompactFuseBlockEntity fuse = copper.be(FUSE);
        // Copper trips on the first overload without burning.
        assertTrue(fuse.isTripped() && !fuse.isBurnt());
        assertEquals(0, copper.speed(LOAD));
        ((CrushingWheelBlockEntity) copper.be(LOAD)).setStressImpact(2);
        // The load is lowered before the rising edge. The second overloadAndReboot after that
        // burns the copper fuse.
        copper.game.level.setRedstoneSignal(FUSE, 15);
        copper.game.tick(5);
        assertEquals(16, copper.speed(LOAD), "a rising edge reboots it");
        overloadAndReboot(copper);
        assertTrue(fuse.isBurnt());
        assertEquals(0, copper.speed(LOAD));

        Rig brass = fusedLine(ModItems.BRASS_FUSE);
        // Three full overload-and-reboot cycles leave brass running, and its goggles show no trip
        // limit.
        for (int i = 0; i < 3; i++)
            overloadAndReboot(brass);
        assertEquals(16, brass.speed(LOAD));
        assertTrue(brass.goggles(FUSE, false).contains("infinite / reboot only"), brass.goggles(FUSE, false));
    }
}
