/*
 * Runs "/cn admin ordertest" as a permission-0 guest and as a permission-2 admin. Both stand at
 * (3.5, 1, 3.5) facing north and tilted down, so they look at the order interface. Only the
 * admin's run makes an order, giving them a ticket and chat confirmation, putting a package in the
 * hatch and marking their order READY.
 */
package com.jalbevex.createnetworking.trade;

import static org.junit.jupiter.api.Assertions.*;

import com.jalbevex.createnetworking.content.economics.order.TradeOrderStatus;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.AllItems;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class OrderTestCommandTest {
    @Test
    void ordertestWhileLookingAtTheInterfaceMakesAnOrderPackageAndTicket() {
        TradeWorld w = new TradeWorld();
        ServerPlayer guest = w.game.join("Guest", 0);
        ServerPlayer admin = w.game.join("Admin", 2);
        for (ServerPlayer player : java.util.List.of(guest, admin)) {
            player.setPos(3.5, 1, 3.5);
            player.setYRot(180);
            player.setXRot(25);
            w.game.command(player, "/cn admin ordertest");
        }
        // The guest's command fails, so they receive no ticket.
        assertEquals(0, TradeWorld.count(guest, ModItems.ORDER_TICKET.get()));
        assertEquals("[Create Networking] Test order created. Scan the ticket at this interface.", TradeWorld.text(admin.chatMessages));
        assertEquals(1, TradeWorld.count(admin, ModItems.ORDER_TICKET.get()));
        // The test order skips delivery. The package is already in hatch slot 0 and the order is
        // READY without ticking.
        assertTrue(w.hatch().getItem(0).is(AllItems.CARDBOARD_PACKAGE));
        assertEquals(TradeOrderStatus.READY, w.orderInterface().getActiveOrdersForPlayer(admin).get(0).status());
    }
}
