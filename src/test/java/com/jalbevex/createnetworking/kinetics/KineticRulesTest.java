/*
 * Checks how the Network Limiter clamps its limit, and that each block entity's saved tag survives
 * a reload. reloaded saves a block entity, loads that tag into a fresh instance of the same type,
 * and saves again. Both tags go into the caller's two-slot array, and equal tags mean the reload
 * lost nothing. Rigs from ContractAnchorTest and CompactFuseTest supply the anchored and tripped
 * states.
 */
package com.jalbevex.createnetworking.kinetics;

import static org.junit.jupiter.api.Assertions.*;

import com.jalbevex.createnetworking.content.compactfuse.CompactFuseBlockEntity;
import com.jalbevex.createnetworking.content.contractanchor.ContractAnchorBlockEntity;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterBlockEntity;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterMenu;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

class KineticRulesTest {
    /** Saves the block entity, loads the tag into a fresh one of its type and saves that again. */
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> T reloaded(T be, CompoundTag[] tags) {
        // Slot 0 holds the first save and slot 1 the save of the copy. Each call overwrites both
        // slots.
        tags[0] = be.saveWithoutMetadata(RegistryAccess.EMPTY);
        // The copy shares the original's position and block state but carries none of its data
        // until the tag is loaded.
        T copy = (T) be.getType().create(be.getBlockPos(), be.getBlockState());
        copy.loadWithComponents(tags[0], RegistryAccess.EMPTY);
        tags[1] = copy.saveWithoutMetadata(RegistryAccess.EMPTY);
        return copy;
    }

    @Test
    void theLimitIsClampedToZeroToTwoBillionAndToWhatTheAnchorCanReserve() {
        Rig rig = new Rig(0).line();
        // Offset 0 sets a limit of 0, which passes no capacity and stops the load.
        rig.button(NetworkLimiterMenu.BUTTON_SET_LIMIT_BASE);
        rig.game.tick(10);
        assertEquals(0, rig.limiter().getTransmissionCapacitySu());
        assertEquals(0, rig.speed(Rig.LOAD));
        // 2,100,000,000 is above the cap, so the stored limit is 2,000,000,000.
        rig.button(NetworkLimiterMenu.BUTTON_SET_LIMIT_BASE + 2_100_000_000);
        assertEquals(2_000_000_000, rig.limiter().getSuLimit());

        Rig anchored = ContractAnchorTest.anchoredLine();
        ((CreativeMotorBlockEntity) anchored.be(ContractAnchorTest.MOTOR)).setStressCapacity(10); // 160 SU
        // At capacity 10 the motor supplies 160 SU, so a request for 1000 is cut down to the 160
        // the anchor can reserve.
        anchored.game.tick(20);
        anchored.button(ContractAnchorTest.LIMITER, NetworkLimiterMenu.BUTTON_SET_LIMIT_BASE + 1000);
        assertEquals(160, ((NetworkLimiterBlockEntity) anchored.be(ContractAnchorTest.LIMITER)).getSuLimit());
    }

    @Test
    void eachBlockEntityLoadsWhatItSaved() {
        Rig rig = ContractAnchorTest.anchoredLine();
        rig.button(ContractAnchorTest.LIMITER, NetworkLimiterMenu.BUTTON_SET_LIMIT_BASE + 200);
        rig.game.tick(10);
        CompoundTag[] tags = new CompoundTag[2];
        NetworkLimiterBlockEntity limiter = reloaded((NetworkLimiterBlockEntity) rig.be(ContractAnchorTest.LIMITER), tags);
        // Equal tags show that the limiter's limit, owner and anchor link survive the round trip.
        assertEquals(tags[0], tags[1]);
        assertTrue(limiter.getSuLimit() == 200 && limiter.getOwnerName().equals("Engineer") && limiter.isAnchorConnected());
        ContractAnchorBlockEntity anchor = reloaded((ContractAnchorBlockEntity) rig.be(ContractAnchorTest.ANCHOR), tags);
        assertEquals(tags[0], tags[1]);
        assertEquals(ContractAnchorTest.LIMITER, anchor.getLinkedLimiterBlockPos());

        Rig fused = CompactFuseTest.copperFuseTrippedOnce();
        CompactFuseBlockEntity fuse = reloaded((CompactFuseBlockEntity) fused.be(CompactFuseTest.FUSE), tags);
        assertEquals(tags[0], tags[1]);
        // The trip info starts with 1 / 2 after the copper fuse's single trip.
        assertTrue(fuse.isTripped() && fuse.getTripInfo().startsWith("1 / 2"), fuse.getTripInfo());

        CompoundTag oldSave = new CompoundTag(); // written before InstalledFuse and NoPower were saved
        // This tag has no InstalledFuse or NoPower key. Loading it falls back to a copper tier and
        // reports power present.
        oldSave.putBoolean("HasFuse", true);
        oldSave.putFloat("ObservedCapacity", 64);
        fuse.loadWithComponents(oldSave, RegistryAccess.EMPTY);
        assertEquals(CompactFuseBlockEntity.FuseTier.COPPER, fuse.getInstalledFuseTier());
        assertFalse(fuse.hasNoPower());
    }
}
