/*
 * Tests card insertion at a linked ATM. The first test inserts a blank card by right-click. It
 * checks that the card leaves the hand, that the session starts at once and that the menu opens
 * only after the boot ticks. It then checks that the card returned is bound to the player and to
 * the controller. The second test walks through each rejection in order, and each step relies on
 * the card state left by the steps before it.
 */
package com.jalbevex.createnetworking.atm;

import static org.junit.jupiter.api.Assertions.*;

import com.jalbevex.createnetworking.content.economics.atm.AtmMenu;
import com.jalbevex.createnetworking.content.economics.item.BankCardItem;
import com.jalbevex.createnetworking.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Inserting a bank card, and the card checks behind it. */
class AtmCardTest {
    @Test
    void blankCardIsIssuedToThePlayerAndOpensTheSession() {
        AtmWorld bank = new AtmWorld();
        bank.link();
        bank.game.useOn(bank.owner, bank.card(), bank.atmPos, net.minecraft.core.Direction.NORTH);
        assertTrue(bank.owner.getItemInHand(InteractionHand.MAIN_HAND).isEmpty());
        assertEquals("Blank card issued and accepted. The physical ATM screen is booting...", AtmWorld.last(bank.owner.actionBarMessages));
        assertTrue(bank.atm().isSessionPlayer(bank.owner));
        // Right after insertion the session exists but no menu is open yet.
        assertNull(bank.owner.containerMenu);
        // The menu opens only once the 36 boot ticks have run.
        bank.game.tick(36);
        assertInstanceOf(AtmMenu.class, bank.owner.containerMenu);

        ItemStack card = bank.takeCardBack(bank.owner);
        assertTrue(BankCardItem.isOwnedBy(card, bank.owner));
        assertEquals(bank.controller().getNetworkId(), BankCardItem.getControllerId(card));
    }

    @Test
    void cardChecksRejectOtherOwnersOtherBanksReplacedCardsStaleCopiesAndBusyOrUnlinkedAtms() {
        AtmWorld bank = new AtmWorld();
        bank.link();
        bank.insert(bank.owner, bank.card());
        ItemStack card = bank.takeCardBack(bank.owner);
        // The copy is taken before the card is used again, so once the card is reinserted the copy
        // holds outdated data.
        ItemStack staleCopy = card.copy();
        ServerPlayer stranger = bank.game.join("Stranger", 0);

        assertEquals("Card rejected: this card belongs to Owner.", bank.tryCard(stranger, card.copy()));
        ItemStack foreign = bank.card();
        // The foreign card keeps the real card's id and sequence and changes only the controller
        // id, so only the bank check can reject it.
        BankCardItem.issueCard(foreign, bank.owner, "another-bank", BankCardItem.getCardId(card), BankCardItem.getSequence(card));
        assertEquals("Card rejected: this card was issued by another bank.", bank.tryCard(bank.owner, foreign));
        // Reinsertion changes the data on the returned card, which makes staleCopy stale.
        bank.insert(bank.owner, card);
        card = bank.takeCardBack(bank.owner);
        assertEquals("Card rejected: duplicate or stale card data detected.", bank.tryCard(bank.owner, staleCopy));

        // Using a new green card occupies the ATM for the stranger's attempt, and it supersedes
        // the earlier card for the check at the end.
        bank.insert(bank.owner, new ItemStack(ModItems.BANK_CARD_GREEN.get()));
        assertEquals("This ATM is currently in use.", bank.tryCard(stranger, bank.card()));
        bank.takeCardBack(bank.owner);
        assertEquals("Card rejected: this card has been replaced by a newer card.", bank.tryCard(bank.owner, card));

        bank.owner.setShiftKeyDown(true);
        // A sneaking use of the network connector on the ATM leaves it unlinked, which the final
        // rejection confirms.
        bank.game.useOn(bank.owner, new ItemStack(ModItems.NETWORK_CONNECTOR.get()), bank.atmPos, net.minecraft.core.Direction.UP);
        bank.owner.setShiftKeyDown(false);
        assertEquals("Card rejected: the ATM is not connected to an Economic Controller.", bank.tryCard(bank.owner, bank.card()));
    }
}
