/*
 * Tests what a player does during an ATM session started by AtmWorld.inSession. The tests deposit
 * cash through the deposit slots, withdraw against the balance and the reserve, transfer to a
 * typed recipient and exchange coins for a note. A last test refreshes the balance after an
 * outside transfer and collects the receipts. Withdrawn cash and receipts reach the inventory only
 * after the card is taken back, 10 ticks pass and the tray is clicked. Amounts are in centums, and
 * 10 centums make 1 NC.
 */
package com.jalbevex.createnetworking.atm;

import static org.junit.jupiter.api.Assertions.*;

import com.jalbevex.createnetworking.content.economics.atm.AtmMenu;
import com.jalbevex.createnetworking.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** What a player does in a session. */
class AtmSessionTest {
    @Test
    void depositThroughTheNineSlotsCreditsTheAccountAndFillsTheReserve() {
        AtmWorld bank = AtmWorld.inSession();
        bank.mc.clickWidget("Deposit");
        bank.give(bank.owner, ModItems.CURRENCY_NOTE_10.get(), 2);
        bank.give(bank.owner, ModItems.CURRENCY_COIN_ZINC.get(), 3);
        bank.give(bank.owner, ModItems.RECEIPT.get(), 1);
        bank.clickStack(ModItems.CURRENCY_NOTE_10.get(), true);
        bank.clickStack(ModItems.CURRENCY_COIN_ZINC.get(), true);
        // The receipt is not currency. Slot 2 must be empty after the click below, so the receipt
        // does not stay in the deposit slots.
        bank.clickStack(ModItems.RECEIPT.get(), false);
        bank.mc.clickSlot(2, false);
        assertTrue(bank.atm().getItem(2).isEmpty());
        // 215 = 2 × 100 for the 10-notes + 3 × 5 for the zinc coins, shown below as 21.5 NC.
        assertEquals(215, bank.atm().getDepositBufferValueCentums());
        bank.mc.clickWidget("Confirm Deposit");
        // Confirming moves the buffer's value to the balance and the cash to the controller's
        // reserve, and empties the buffer.
        assertEquals(215, bank.controller().getBalance(bank.owner));
        assertEquals(215, bank.controller().getCashReserveValueCentums());
        assertEquals(0, bank.atm().getDepositBufferValueCentums());
        assertEquals(0, bank.count(bank.owner, ModItems.CURRENCY_NOTE_10.get()));
        assertEquals("Deposited 21.5 NC. Balance: 21.5 NC.", bank.atm().getLastActionMessage());
    }

    @Test
    void withdrawPaysExactNotesFromTheReserveAndRefusesWhatBalanceOrReserveCannotCover() {
        AtmWorld bank = AtmWorld.inSession();
        // A 20 and a 5 deposit 250 centums, and those two notes make up the whole reserve.
        bank.deposit(ModItems.CURRENCY_NOTE_20.get(), ModItems.CURRENCY_NOTE_5.get());
        assertEquals("Deposited 25 NC. Balance: 25 NC.", bank.atm().getLastActionMessage());
        // The amount after the base is in centums, and 300 is more than the 250 balance.
        bank.click(bank.owner, AtmMenu.BUTTON_CUSTOM_WITHDRAW_BASE + 300);
        assertEquals("Insufficient account balance. Current balance: 25 NC.", bank.atm().getLastActionMessage());
        // The balance covers 125, but the reserve's 200 and 50 notes cannot pay it exactly.
        bank.click(bank.owner, AtmMenu.BUTTON_CUSTOM_WITHDRAW_BASE + 125);
        assertTrue(bank.atm().getLastActionMessage().startsWith("The connected controller cannot provide an exact physical payout"));
        // 50 is paid with the 5 note, which leaves 200 in the balance and in the reserve.
        bank.click(bank.owner, AtmMenu.BUTTON_CUSTOM_WITHDRAW_BASE + 50);
        assertEquals(200, bank.controller().getBalance(bank.owner));
        assertEquals(200, bank.controller().getCashReserveValueCentums());

        bank.takeCardBack(bank.owner);
        bank.game.tick(10);
        bank.rightClick(bank.owner);
        assertEquals(1, bank.count(bank.owner, ModItems.CURRENCY_NOTE_5.get()));
    }

    @Test
    void transferSendsAQuickAmountToTheTypedRecipient() {
        AtmWorld bank = AtmWorld.inSession();
        ServerPlayer bob = bank.game.join("Bob", 0);
        bank.deposit(ModItems.CURRENCY_NOTE_20.get());
        bank.click(bank.owner, AtmMenu.BUTTON_RECIPIENT_CLEAR);
        // Each character of the recipient name is sent as the base plus its char code.
        for (char c : "Bob".toCharArray())
            bank.click(bank.owner, AtmMenu.BUTTON_RECIPIENT_APPEND_BASE + c);
        // Quick transfer 1 moves 50 centums, so the balance falls from 200 to 150 and Bob gets 50.
        bank.click(bank.owner, AtmMenu.BUTTON_ACTION_TRANSFER_BASE + 1);
        assertEquals("Transferred 5 NC to Bob.", bank.atm().getLastActionMessage());
        assertEquals(150, bank.controller().getBalance(bank.owner));
        assertEquals(50, bank.controller().getBalance(bob));
    }

    @Test
    void exchangeTurnsCoinsIntoANoteFromTheReserveWithoutTouchingTheBalance() {
        AtmWorld bank = AtmWorld.inSession();
        bank.deposit(ModItems.CURRENCY_NOTE_20.get());
        bank.give(bank.owner, ModItems.CURRENCY_COIN_BRASS.get(), 20);
        // Twenty brass coins, 20 × 10 = 200 centums, are swapped for the reserve's 20 note, and
        // the balance stays at 200.
        bank.click(bank.owner, AtmMenu.BUTTON_ACTION_EXCHANGE_BASE + 2);
        assertEquals(0, bank.count(bank.owner, ModItems.CURRENCY_COIN_BRASS.get()));
        assertEquals(200, bank.controller().getBalance(bank.owner));
        bank.takeCardBack(bank.owner);
        bank.game.tick(10);
        bank.rightClick(bank.owner);
        assertEquals(1, bank.count(bank.owner, ModItems.CURRENCY_NOTE_20.get()));
    }

    @Test
    void refreshShowsTheNewBalanceAndReceiptsComeOutWithTheTray() {
        AtmWorld bank = AtmWorld.inSession();
        // Receipts are switched on before the deposit, so the deposit also produces a receipt.
        bank.click(bank.owner, AtmMenu.BUTTON_TOGGLE_RECEIPT);
        assertTrue(bank.atm().isReceiptRequested());
        bank.deposit(ModItems.CURRENCY_NOTE_10.get());
        ServerPlayer bob = bank.game.join("Bob", 0);
        bank.controller().credit(bob, 100);
        // The transfer is made outside the ATM, so the balance cached by the ATM is stale until
        // the refresh. After it, 100 + 30 = 130.
        bank.controller().transfer(bob, "Owner", 30);
        bank.click(bank.owner, AtmMenu.BUTTON_REFRESH_ACCOUNT);
        assertEquals(130, bank.atm().getCachedBalanceCentums());
        bank.click(bank.owner, AtmMenu.BUTTON_PRINT_STATEMENT);

        bank.takeCardBack(bank.owner);
        bank.game.tick(10);
        bank.rightClick(bank.owner);
        // The receipts come out in the order they were made: deposit first, then the statement.
        assertEquals(java.util.List.of("Deposit Receipt", "Account Statement Receipt"), bank.names(bank.owner, ModItems.RECEIPT.get()));
    }
}
