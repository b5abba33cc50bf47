/*
 * Drives the Order Interface and its Package Hatch through a TradeWorld that has a product for
 * sale. The owner buys, and the tests then check the My Orders screen and ticket reprinting. They
 * also check that scanning a ticket opens the hatch only for the ticket's owner once a package has
 * arrived, and that display rows and comparator output follow ready orders.
 */
package com.jalbevex.createnetworking.trade;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.jalbevex.createnetworking.content.economics.order.TradeOrderStatus;
import com.jalbevex.createnetworking.content.economics.orderinterface.OrderInterfaceBlockEntity.DisplayRow;
import com.jalbevex.createnetworking.content.economics.orderinterface.OrderInterfaceMenu;
import com.jalbevex.createnetworking.registry.ModItems;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class OrderInterfaceTest {
    @Test
    void myOrdersScreenListsTheOrderAndReprintsALostTicket() {
        TradeWorld w = new TradeWorld().selling();
        w.buy(w.owner, 2);
        // Setting the count to 0 empties the ticket stack in place, so the owner no longer carries
        // the ticket.
        TradeWorld.find(w.owner, ModItems.ORDER_TICKET.get()).setCount(0);
        w.rightClick(w.owner, w.orderInterface);
        OrderInterfaceMenu menu = (OrderInterfaceMenu) w.owner.containerMenu;
        assertEquals(TradeOrderStatus.IN_TRANSIT, menu.getOrders().get(0).status());
        // The order is still IN_TRANSIT right after buying, and its item count matches the 2
        // bought.
        assertEquals(2, menu.getOrders().get(0).itemCount());
        // BUTTON_REPRINT_BASE plus 0 targets the first order row. The second press is refused
        // because the owner now carries that ticket, so only one ticket exists.
        w.click(w.owner, OrderInterfaceMenu.BUTTON_REPRINT_BASE);
        assertEquals("Replacement Order Ticket printed.", TradeWorld.text(w.owner.actionBarMessages));
        w.click(w.owner, OrderInterfaceMenu.BUTTON_REPRINT_BASE);
        assertEquals("You already carry this Order Ticket.", TradeWorld.text(w.owner.actionBarMessages));
        assertEquals(1, TradeWorld.count(w.owner, ModItems.ORDER_TICKET.get()));
    }

    @Test
    void scanningTheTicketOpensTheHatchForItsOwnerOnce() {
        TradeWorld w = new TradeWorld().selling();
        w.buy(w.owner, 1);
        ItemStack ticket = TradeWorld.find(w.owner, ModItems.ORDER_TICKET.get());
        // A scan straight after buying finds no package yet. Two ticks let it reach the hatch.
        w.scanTicket(w.owner);
        assertEquals("No package from this order is ready yet.", TradeWorld.text(w.owner.actionBarMessages));
        w.game.tick(2);
        ServerPlayer stranger = w.game.join("Stranger", 0);
        // The stranger uses a copy of the owner's ticket and is refused, and the door stays shut.
        // Only the owner's scan afterwards opens it.
        w.game.useOn(stranger, ticket.copy(), w.orderInterface, Direction.SOUTH);
        assertEquals("This Order Ticket is not valid for this Pickup Station.", TradeWorld.text(stranger.actionBarMessages));
        assertFalse(w.hatch().isDoorOpen());
        w.scanTicket(w.owner);
        assertEquals("Package ready. Use the Package Hatch.", TradeWorld.text(w.owner.actionBarMessages));
        assertTrue(w.hatch().isDoorOpen());
    }

    @Test
    void displayRowsAndComparatorShowReadyOrders() {
        TradeWorld w = new TradeWorld().selling();
        w.buy(w.owner, 1);
        w.game.tick(20);
        // One ready order gives one display row ("O1", "Ready") and a comparator signal of 1.
        assertEquals(List.of(new DisplayRow("O1", "Ready")), w.orderInterface().getDisplayRows());
        assertEquals(1, w.game.level.getBlockState(w.orderInterface).getAnalogOutputSignal(w.game.level, w.orderInterface));
        w.scanTicket(w.owner);
        w.rightClick(w.owner, w.hatch);
        w.game.tick(20);
        // After the scan and the collection at the hatch, and 20 more ticks, no rows remain and
        // the signal drops to 0.
        assertEquals(List.of(), w.orderInterface().getDisplayRows());
        assertEquals(0, w.game.level.getBlockState(w.orderInterface).getAnalogOutputSignal(w.game.level, w.orderInterface));
    }
}
