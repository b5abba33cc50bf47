/*
 * Tests how an ATM session ends and what it hands out. AtmWorld.inSession supplies an owner
 * already in a session. The tests cover finishing by button and then collecting the card and the
 * tray one click at a time, a timeout after idle ticks, and a player logout. They also cover
 * breaking the block, after which the card and the deposit slots drop and the controller forgets
 * the ATM.
 */
package com.jalbevex.createnetworking.atm;

import static org.junit.jupiter.api.Assertions.*;

import com.jalbevex.createnetworking.content.economics.atm.AtmDisplayState;
import com.jalbevex.createnetworking.content.economics.atm.AtmMenu;
import com.jalbevex.createnetworking.content.economics.item.BankCardItem;
import com.jalbevex.createnetworking.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.Test;

/** How a session ends and what the ATM hands back. */
class AtmFinishTest {
    @Test
    void cardComesOutFirstThenTheTrayOneClickEachForTheSessionPlayerOnly() {
        AtmWorld bank = AtmWorld.inSession();
        ServerPlayer stranger = bank.game.join("Stranger", 0);
        // A statement is printed first so that the tray holds a receipt when the session ends.
        bank.click(bank.owner, AtmMenu.BUTTON_PRINT_STATEMENT);
        bank.click(bank.owner, AtmMenu.BUTTON_FINISH_SESSION);
        assertNull(bank.owner.containerMenu);
        assertEquals(AtmDisplayState.TAKE_CARD, bank.atm().getDisplayState());
        // After 12 ticks the card is presented and can be collected.
        bank.game.tick(12);
        bank.rightClick(stranger);
        assertEquals("This ATM output belongs to another player.", AtmWorld.last(stranger.actionBarMessages));
        // While the output is waiting, a card attempt by anyone else gets the same refusal as a
        // click.
        assertEquals("This ATM output belongs to another player.", bank.tryCard(stranger, bank.card()));
        assertFalse(bank.atm().hasActiveSession());
        // The first click hands out only the card, and the receipt stays in the tray.
        bank.rightClick(bank.owner);
        assertEquals(1, bank.count(bank.owner, ModItems.BANK_CARD_BLUE.get()));
        assertEquals(0, bank.count(bank.owner, ModItems.RECEIPT.get()));
        // After 10 more ticks the tray is presented, and a second click hands out the receipt.
        bank.game.tick(10);
        bank.rightClick(bank.owner);
        assertEquals(1, bank.count(bank.owner, ModItems.RECEIPT.get()));
    }

    @Test
    void idleSessionTimesOutAndPresentsTheCard() {
        AtmWorld bank = AtmWorld.inSession();
        // 2400 ticks, 120 seconds at 20 ticks per second, are enough for the idle timeout to end
        // the session.
        bank.game.tick(2400);
        assertFalse(bank.atm().hasActiveSession());
        bank.game.tick(12);
        assertTrue(bank.atm().getPresentedUpperOutput().is(ModItems.BANK_CARD_BLUE.get()));
    }

    @Test
    void logoutPutsTheCardAndTheDepositSlotsBackIntoTheInventory() {
        AtmWorld bank = AtmWorld.inSession();
        bank.mc.clickWidget("Deposit");
        bank.give(bank.owner, ModItems.CURRENCY_NOTE_50.get(), 1);
        bank.clickStack(ModItems.CURRENCY_NOTE_50.get(), true);
        // Removing the player from the player list acts as a logout.
        bank.game.server.getPlayerList().remove(bank.owner);
        assertFalse(bank.atm().hasActiveSession());
        assertEquals(1, bank.count(bank.owner, ModItems.BANK_CARD_BLUE.get()));
        assertEquals(1, bank.count(bank.owner, ModItems.CURRENCY_NOTE_50.get()));
    }

    @Test
    void breakingTheAtmDropsTheCardAndTheDepositSlotsAndUnlinksIt() {
        AtmWorld bank = AtmWorld.inSession();
        bank.mc.clickWidget("Deposit");
        bank.give(bank.owner, ModItems.CURRENCY_COIN_COPPER.get(), 7);
        bank.clickStack(ModItems.CURRENCY_COIN_COPPER.get(), true);
        bank.owner.gameMode.destroyBlock(bank.atmPos);
        var dropped = bank.game.level.getAllEntities().stream().filter(e -> e instanceof ItemEntity)
                .map(e -> ((ItemEntity) e).getItem()).toList();
        assertTrue(dropped.stream().anyMatch(s -> s.getItem() instanceof BankCardItem));
        // The seven coppers drop as one intact stack.
        assertTrue(dropped.stream().anyMatch(s -> s.is(ModItems.CURRENCY_COIN_COPPER.get()) && s.getCount() == 7));
        assertFalse(bank.controller().isLinkedAtm(bank.atmPos));
    }
}
