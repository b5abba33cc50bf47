/*
 * Checks the controller block's own rules in a fresh Bank world: who may claim it and open it, who
 * may break it, and how its VISUAL_STATE property and light level follow linked devices and board
 * health. Ownership is read back through action-bar messages and the player's open container.
 * Breaking goes through the server game mode. Light comes from the static getLightLevel applied to
 * the current block state, and the state helper at the end reads the property straight from the
 * level.
 */
package com.jalbevex.createnetworking.controller;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlock;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerMenu;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerVisualState;
import com.jalbevex.createnetworking.registry.ModBlocks;
import com.jalbevex.createnetworking.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;

/** The Economic Controller block — claim, GUI, break protection, visual state. */
class ControllerBlockTest {

    @Test
    void firstRightClickClaimsAnUnownedControllerAndOpensItsScreenOthersAreRefused() {
        Bank bank = new Bank();
        // Setting the block state directly gives a controller with no owner, unlike the Banker's
        // controller, which is placed as an item.
        BlockPos pasted = new BlockPos(3, 1, 0);
        bank.game.level.setBlock(pasted, ModBlocks.ECONOMIC_CONTROLLER.get().defaultBlockState(), Block.UPDATE_ALL);
        // The second join argument is 0 for the guest and 2 for the player the test treats as an
        // operator, who may later open the Banker's controller.
        ServerPlayer guest = bank.game.join("Guest", 0), op = bank.game.join("Admin", 2);

        bank.rightClick(guest, pasted);
        assertEquals("Economic Controller ownership assigned to you.", bank.lastActionBar(guest));
        assertInstanceOf(EconomicControllerMenu.class, guest.containerMenu);
        assertTrue(((EconomicControllerBlockEntity) bank.game.level.getBlockEntity(pasted)).isOwner(guest));
        // The menu is closed first so that the assertNull below shows the refused click opened
        // nothing new.
        guest.closeContainer();

        bank.rightClick(guest, bank.controllerPos);
        assertEquals("This Economic Controller belongs to Banker.", bank.lastActionBar(guest));
        assertNull(guest.containerMenu);
        bank.rightClick(op, bank.controllerPos);
        assertInstanceOf(EconomicControllerMenu.class, op.containerMenu);
    }

    @Test
    void onlyTheOwnerOrAnOperatorCanBreakAnOwnedController() {
        Bank bank = new Bank();
        ServerPlayer guest = bank.game.join("Guest", 0);

        // The guest's destroyBlock returns false and the controller entity remains, while the
        // owner's call succeeds and leaves air.
        assertFalse(guest.gameMode.destroyBlock(bank.controllerPos));
        assertEquals("Protected Economic Controller owned by Banker.", bank.lastActionBar(guest));
        assertNotNull(bank.controller());
        assertTrue(bank.owner.gameMode.destroyBlock(bank.controllerPos));
        assertTrue(bank.game.level.getBlockState(bank.controllerPos).isAir());
    }

    @Test
    void lightFollowsDevicesAndScreensAndBlinksWhileABoardIsUnhealthy() {
        Bank bank = new Bank();
        // With no devices and no screens, the state settles to OFF with light 0 after 8 ticks.
        bank.game.tick(8);
        assertEquals(EconomicControllerVisualState.OFF, state(bank));
        assertEquals(0, EconomicControllerBlock.getLightLevel(bank.game.level.getBlockState(bank.controllerPos)));

        // One linked terminal alone is enough to switch the state to ON at light level 7.
        bank.placeItem(ModItems.TRADE_TERMINAL.get(), new BlockPos(2, 1, 0)); // a market-only bank
        bank.connect(new BlockPos(2, 1, 0), bank.controllerPos);
        assertEquals(1, bank.controller().getLinkedTradeTerminalPositions().size());
        bank.game.tick(8);
        assertEquals(EconomicControllerVisualState.ON, state(bank));
        assertEquals(7, EconomicControllerBlock.getLightLevel(bank.game.level.getBlockState(bank.controllerPos)));

        // An unpowered board bound to the controller makes the state alternate between error
        // values. Two samples taken 8 ticks apart must both be errors yet differ, which is the
        // blink.
        bank.board(new BlockPos(2, 1, -3), 1, false); // unpowered board: an unhealthy binding
        bank.bindBoards(new BlockPos(2, 1, -3));
        bank.game.tick(20);
        EconomicControllerVisualState first = state(bank);
        bank.game.tick(8);
        assertTrue(first.isError() && state(bank).isError() && first != state(bank), first + " then " + state(bank));
    }

    private static EconomicControllerVisualState state(Bank bank) {
        return bank.game.level.getBlockState(bank.controllerPos).getValue(EconomicControllerBlock.VISUAL_STATE);
    }
}
