/*
 * Checks order rules both on their own and in a full TradeWorld. These cover status changes on an
 * order record and the order ticket checks against player, station, network and completion. They
 * also cover parsing of package addresses, the terminal cart's refusal of bad input, parsing of
 * shopping lists from written books, and whether pairing reuses a pickup station or creates a new
 * one.
 */
package com.jalbevex.createnetworking.trade;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerMenu;
import com.jalbevex.createnetworking.content.economics.order.OrderAddress;
import com.jalbevex.createnetworking.content.economics.order.TradeOrderRecord;
import com.jalbevex.createnetworking.content.economics.order.TradeOrderStatus;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalMenu;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalShoppingList;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.AllItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import org.junit.jupiter.api.Test;

class OrderRulesTest {
    @Test
    void orderStatusFollowsDispatchArrivalsClaimsAndErrors() {
        TradeOrderRecord order = new TradeOrderRecord(UUID.randomUUID(), "owner", "Owner", "station", 0);
        // A new record starts as PROCESSING. Dispatch moves it to IN_TRANSIT, arrival "a" with
        // false gives PARTIAL, and arrival "b" with true gives READY.
        assertEquals(TradeOrderStatus.PROCESSING, order.status());
        order.markDispatched();
        assertEquals(TradeOrderStatus.IN_TRANSIT, order.status());
        order.registerArrival("a", false);
        assertEquals(TradeOrderStatus.PARTIAL, order.status());
        order.registerArrival("b", true);
        assertEquals(TradeOrderStatus.READY, order.status());
        // Claiming a package id that never arrived returns false. Claiming both arrived ids
        // completes the order.
        assertFalse(order.registerClaim("unknown"));
        order.registerClaim("a");
        order.registerClaim("b");
        assertEquals(TradeOrderStatus.COMPLETED, order.status());
        // markFailed sets FAILED even on a COMPLETED order.
        order.markFailed("");
        assertEquals(TradeOrderStatus.FAILED, order.status());
    }

    @Test
    void ticketIsRefusedForAnotherPlayerStationNetworkOrOnceCompleted() {
        TradeWorld w = new TradeWorld().selling();
        w.buy(w.owner, 1);
        ItemStack ticket = TradeWorld.find(w.owner, ModItems.ORDER_TICKET.get());
        String station = w.orderInterface().getStationId();
        ServerPlayer stranger = w.game.join("Stranger", 0);
        // Only the real ticket, shown by its buyer at its own station, passes. A blank ticket,
        // another player, another station id or a changed network id in the custom data each fail.
        assertTrue(w.controller().validateOrderTicket(ticket, w.owner, station));
        assertFalse(w.controller().validateOrderTicket(new ItemStack(ModItems.ORDER_TICKET.get()), w.owner, station));
        assertFalse(w.controller().validateOrderTicket(ticket, stranger, station));
        assertFalse(w.controller().validateOrderTicket(ticket, w.owner, "other-station"));
        ItemStack forged = ticket.copy();
        net.minecraft.world.item.component.CustomData.update(DataComponents.CUSTOM_DATA, forged,
                tag -> tag.putString("CreateNetworkingOrderNetworkId", "other-network"));
        assertFalse(w.controller().validateOrderTicket(forged, w.owner, station));
        w.game.tick(2);
        w.scanTicket(w.owner);
        // A copy is kept because collecting the package completes the order. A completed order's
        // ticket is then refused.
        ItemStack kept = ticket.copy();
        w.rightClick(w.owner, w.hatch);
        assertFalse(w.controller().validateOrderTicket(kept, w.owner, station));
    }

    @Test
    void packageAddressParsesOnlyTheFullOrderForm() {
        UUID id = UUID.randomUUID();
        // An address survives an encode and parse round trip. The bad inputs are empty, too few
        // parts, a wrong prefix, an empty network, a blank station and a malformed UUID.
        assertEquals(new OrderAddress("net", "st", id), OrderAddress.parse(new OrderAddress("net", "st", id).encode()).orElseThrow());
        for (String bad : List.of("", "CNORDER:net:st", "OTHER:net:st:" + id, "CNORDER::st:" + id, "CNORDER:net: :" + id, "CNORDER:net:st:not-a-uuid"))
            assertTrue(OrderAddress.parse(bad).isEmpty(), bad);
    }

    @Test
    void cartIgnoresProductsNotForSaleUnknownRowsAndNegativeAmounts() {
        TradeWorld w = new TradeWorld().selling();
        TradeTerminalMenu menu = w.openTerminal(w.owner);
        // click presses several ids in turn. A remove with an empty cart and an add on row 7,
        // which matches no product, leave the cart at 0 items.
        w.click(w.owner, TradeTerminalMenu.BUTTON_PRODUCT_REMOVE_BASE, TradeTerminalMenu.BUTTON_PRODUCT_ADD_BASE + 7);
        assertEquals(0, menu.getTotalItemCount());
        w.owner.closeContainer();
        w.rightClick(w.owner, w.controller);
        w.click(w.owner, EconomicControllerMenu.BUTTON_SELECT_PRODUCT_BASE, EconomicControllerMenu.BUTTON_PRODUCT_TOGGLE); // select the listing, "For Sale: NO"
        w.owner.closeContainer();
        // After 20 ticks the reopened terminal reflects the listing that is no longer for sale, so
        // adding its row changes nothing.
        w.game.tick(20);
        menu = w.openTerminal(w.owner);
        w.click(w.owner, TradeTerminalMenu.BUTTON_PRODUCT_ADD_BASE);
        assertEquals(0, menu.getTotalItemCount());
    }

    @Test
    void shoppingListsParseByMarkerAndChecklistsByAuthorSkippingDoneEntries() {
        // A plain book has no parsable content.
        assertFalse(TradeTerminalShoppingList.parse(new ItemStack(Items.BOOK)).supported());
        Component page = Component.empty()
                .append(Component.translatable("item.minecraft.iron_ingot")).append(Component.literal("\n x3\n"))
                .append(Component.translatable("item.minecraft.redstone")).append(Component.literal(" \u2714"))
                .append(Component.literal("\n x9\n"))
                .append(Component.translatable("item.minecraft.iron_ingot")).append(Component.literal("\n x4\n"));
        // The page lists iron x3, redstone ticked with a check mark x9, then iron x4. As a
        // "Schematicannon" checklist this gives one entry of 3 + 4 = 7 iron, because the ticked
        // redstone is skipped.
        ItemStack checklist = book("Schematicannon", page);
        List<TradeTerminalShoppingList.Entry> entries = TradeTerminalShoppingList.parse(checklist).entries();
        assertEquals(1, entries.size());
        assertEquals(7, entries.get(0).count());
        // The same page by another author is not treated as a checklist.
        assertFalse(TradeTerminalShoppingList.parse(book("Steve", page)).supported());
        // A shopping list created with no items parses as unsupported, and so does a package.
        ItemStack list = TradeTerminalShoppingList.createShoppingList(List.of(), java.util.Map.of(), "Owner");
        assertFalse(TradeTerminalShoppingList.parse(list).supported());
        assertFalse(TradeTerminalShoppingList.parse(new ItemStack(AllItems.CARDBOARD_PACKAGE)).supported());
    }

    @Test
    void pairingTheSameDevicesReusesTheStationAndTheOtherSideMakesANewOne() {
        TradeWorld w = new TradeWorld();
        // TradeWorld has already paired the interface, so pairing the same devices again keeps the
        // station id and the controller still has one station.
        String first = w.orderInterface().getStationId();
        w.pair(w.orderInterface, w.controller);
        assertEquals(first, w.orderInterface().getStationId());
        assertEquals(1, w.controller().getPickupStations().size());
        w.owner.gameMode.destroyBlock(w.hatch);
        // After the hatch is broken and a new one is placed east of the interface, pairing creates
        // a new station numbered 2 with a different id.
        w.game.place(w.owner, ModItems.PACKAGE_HATCH.get(), w.orderInterface.relative(net.minecraft.core.Direction.EAST));
        w.pair(w.orderInterface, w.controller);
        assertNotEquals(first, w.orderInterface().getStationId());
        assertEquals(2, w.orderInterface().getStationNumber());
    }

    private static ItemStack book(String author, Component page) {
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        // Title "List", generation 0 and resolved true, with the given author and a single page.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough("List"), author, 0,
                List.of(Filterable.passThrough(page)), true));
        return book;
    }
}
