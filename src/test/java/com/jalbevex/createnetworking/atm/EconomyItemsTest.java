/*
 * Checks the text that economy items show. Tooltips are read by calling appendHoverText directly
 * with an empty context. In-hand use goes through the player's game mode, and the test reads the
 * newest action-bar line. Cards come from a real linked session, while receipts and order tickets
 * come from the item classes' factory methods, so their names and tooltips follow the data passed
 * in.
 */
package com.jalbevex.createnetworking.atm;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.jalbevex.createnetworking.content.economics.item.OrderTicketItem;
import com.jalbevex.createnetworking.content.economics.item.ReceiptItem;
import com.jalbevex.createnetworking.content.economics.order.PickupStationBinding;
import com.jalbevex.createnetworking.content.economics.order.TradeOrderRecord;
import com.jalbevex.createnetworking.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.junit.jupiter.api.Test;

/** The economy items in the hand and in tooltips. */
class EconomyItemsTest {
    /**
     * Collects the added lines as plain strings in the order they were appended, so the tests can
     * compare whole lists.
     */
    private static List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        return lines.stream().map(Component::getString).toList();
    }

    /**
     * Puts the card in the main hand before useItem. It returns an empty string through
     * AtmWorld.last when no action-bar message was sent.
     */
    private static String useInAir(AtmWorld bank, ServerPlayer player, ItemStack card) {
        player.setItemInHand(InteractionHand.MAIN_HAND, card);
        player.gameMode.useItem(player, bank.game.level, card, InteractionHand.MAIN_HAND);
        return AtmWorld.last(player.actionBarMessages);
    }

    /**
     * The card issued in the owner's session gives a different answer for its owner and for a
     * stranger, and a blank card gives a third. The issued card's tooltip shows the owner and the
     * first eight characters of the controller's network id in upper case.
     */
    @Test
    void bankCardTellsWhoseItIsInTheAirAndInItsTooltip() {
        AtmWorld bank = AtmWorld.inSession();
        ItemStack card = bank.takeCardBack(bank.owner);
        ServerPlayer stranger = bank.game.join("Stranger", 0);
        assertEquals("Blank Bank Card: insert it into a connected ATM to issue it.", useInAir(bank, stranger, bank.card()));
        assertEquals("This card is active. Insert it into its bank's ATM.", useInAir(bank, bank.owner, card));
        assertEquals("This Bank Card belongs to Owner.", useInAir(bank, stranger, card));
        assertEquals(List.of("Assigned to: Owner", "Bank: " + bank.controller().getNetworkId().substring(0, 8).toUpperCase()), tooltip(card));
        assertEquals(List.of("Blank card - issue at a connected ATM"), tooltip(bank.card()));
    }

    @Test
    void coinsAndNotesShowTheirValue() {
        new AtmWorld();
        // Values print without trailing zeros: 0.1, 0.5, 1 and 50.
        assertEquals(List.of("Value: 0.1 NC"), tooltip(new ItemStack(ModItems.CURRENCY_COIN_COPPER.get())));
        assertEquals(List.of("Value: 0.5 NC"), tooltip(new ItemStack(ModItems.CURRENCY_COIN_ZINC.get())));
        assertEquals(List.of("Value: 1 NC"), tooltip(new ItemStack(ModItems.CURRENCY_COIN_BRASS.get())));
        assertEquals(List.of("Value: 50 NC"), tooltip(new ItemStack(ModItems.CURRENCY_NOTE_50.get())));
    }

    @Test
    void receiptAndOrderTicketAreNamedAndDescribedFromTheirData() {
        AtmWorld bank = new AtmWorld();
        // 24000 ticks is one full day, so adding 6500 puts the receipt on Day 2, and the tooltip
        // shows the time as 12:30.
        bank.game.level.setDayTime(24000 + 6500);
        // Amounts are stored in tenths, so 125 shows as 12.5 NC and the balance 2000 as 200 NC.
        ItemStack receipt = ReceiptItem.createTransaction(ModItems.RECEIPT.get(), bank.owner, "Brass Bank", "Transfer", 125, 2000, "Bob");
        assertEquals("Transfer Receipt", receipt.getHoverName().getString());
        assertEquals(List.of("Bank: Brass Bank", "Account: Owner", "Action: Transfer", "Amount: 12.5 NC", "Recipient: Bob",
                "Balance: 200 NC", "Issued: Day 2, 12:30"), tooltip(receipt));
        assertEquals(List.of("Blank receipt"), tooltip(new ItemStack(ModItems.RECEIPT.get())));

        UUID orderId = UUID.fromString("abcdef12-0000-0000-0000-000000000000");
        TradeOrderRecord order = new TradeOrderRecord(orderId, bank.owner.getUUID().toString(), "Owner", "station", 0);
        PickupStationBinding station = new PickupStationBinding("station", 3, "North Hatch", "", "", BlockPos.ZERO, BlockPos.ZERO, true, 0);
        // The ticket's name uses the order id's first eight hex digits in upper case. Station
        // number 3 prints as 03, with the station's name on its own line.
        ItemStack ticket = OrderTicketItem.issue(ModItems.ORDER_TICKET.get(), order, station, "network");
        assertEquals("Order Ticket #ABCDEF12", ticket.getHoverName().getString());
        assertEquals(List.of("Customer: Owner", "Pickup: Station 03", "North Hatch"), tooltip(ticket));
    }
}
