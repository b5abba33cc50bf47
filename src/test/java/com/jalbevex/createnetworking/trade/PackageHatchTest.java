/*
 * Tests the Package Hatch's item handler, the collection of several packages from one order, and
 * the owner's chest view and the drops when the hatch is broken. Each test builds a TradeWorld
 * with a product for sale and buys through it. Ticks between buying and checking let packages
 * arrive one by one, and scanning the ticket has to come before collection.
 */
package com.jalbevex.createnetworking.trade;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import com.jalbevex.createnetworking.content.economics.order.TradeOrderRecord;
import com.jalbevex.createnetworking.content.economics.order.TradeOrderStatus;
import com.jalbevex.createnetworking.content.economics.item.OrderTicketItem;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.logistics.box.PackageItem;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

class PackageHatchTest {
    @Test
    void itemHandlerTakesOnlyThisStationsPackagesAndGivesNoneOut() {
        TradeWorld w = new TradeWorld().selling();
        // The hatch's item handler as exposed on its west side.
        IItemHandler handler = w.game.level.getCapability(Capabilities.ItemHandler.BLOCK, w.hatch, Direction.WEST);
        String station = w.controller().getOnlinePickupStations().get(0).id();
        ItemStack foreign = PackageItem.containing(List.of(new ItemStack(Items.IRON_INGOT)));
        PackageItem.addAddress(foreign, "CNORDER:" + w.controller().getNetworkId() + ":" + station + ":" + UUID.randomUUID());
        // insertItem returns the part it did not take, so a full count means refused. Plain iron,
        // an empty package, and a package addressed to this network and station with an unknown
        // order id are all turned away.
        for (ItemStack refused : List.of(new ItemStack(Items.IRON_INGOT), PackageItem.containing(List.of()), foreign))
            assertEquals(refused.getCount(), handler.insertItem(1, refused, false).getCount());
        w.buy(w.owner, 1);
        w.game.tick(2);
        assertTrue(handler.getStackInSlot(0).is(AllItems.CARDBOARD_PACKAGE));
        // A real package lands in slot 0 after two ticks, but extraction returns nothing, so
        // packages leave only through collection.
        assertTrue(handler.extractItem(0, 1, false).isEmpty());
    }

    @Test
    void packagesAreCollectedAfterTheScanAsTheOrderMovesToCompleted() {
        TradeWorld w = new TradeWorld().selling();
        // Slots 1 to 9 get 9 × 64 = 576 iron, and the credit covers the 640-item purchase.
        for (int slot = 1; slot < 10; slot++)
            w.vault().getInventoryOfBlock().insertItem(slot, new ItemStack(Items.IRON_INGOT, 64), false);
        w.controller().credit(w.owner, 6400);
        w.game.tick(20);
        // 640 items are ten stacks of 64. These become two packages that arrive one tick apart,
        // moving the order from IN_TRANSIT to PARTIAL to READY.
        w.buy(w.owner, 640); // ten stacks: two packages of the same order
        ItemStack ticket = TradeWorld.find(w.owner, ModItems.ORDER_TICKET.get());
        TradeOrderRecord order = w.controller().getTradeOrder(OrderTicketItem.getOrderId(ticket).orElseThrow());
        assertEquals(TradeOrderStatus.IN_TRANSIT, order.status());
        w.game.tick(1);
        assertEquals(TradeOrderStatus.PARTIAL, order.status());
        w.game.tick(1);
        assertEquals(TradeOrderStatus.READY, order.status());
        // Collection before a scan is refused with the "scan first" message.
        w.rightClick(w.owner, w.hatch);
        assertEquals("Scan the matching Order Ticket first.", TradeWorld.text(w.owner.actionBarMessages));
        w.scanTicket(w.owner);
        // Each right-click after the scan collects one package. The order stays READY after the
        // first and becomes COMPLETED after the second, leaving 2 packages and no ticket with the
        // owner.
        w.rightClick(w.owner, w.hatch);
        assertEquals("Package collected.", TradeWorld.text(w.owner.actionBarMessages));
        assertEquals(TradeOrderStatus.READY, order.status());
        w.rightClick(w.owner, w.hatch);
        assertEquals(TradeOrderStatus.COMPLETED, order.status());
        assertEquals(2, TradeWorld.count(w.owner, AllItems.CARDBOARD_PACKAGE));
        assertEquals(0, TradeWorld.count(w.owner, ModItems.ORDER_TICKET.get()));
    }

    @Test
    void ownerTakesAPackageThroughTheChestViewAndBreakingTheHatchDropsTheRest() {
        TradeWorld w = new TradeWorld().selling();
        // The client is started for the owner so the hatch screen can be rendered and clicked.
        Minecraft mc = w.game.startClient(w.owner);
        w.buy(w.owner, 1);
        w.buy(w.owner, 1);
        w.game.tick(2);
        ServerPlayer stranger = w.game.join("Stranger", 0);
        stranger.setShiftKeyDown(true);
        // A sneaking stranger is still refused, so the chest view needs more than sneaking.
        w.rightClick(stranger, w.hatch);
        assertEquals("Scan the matching Order Ticket first.", TradeWorld.text(stranger.actionBarMessages));
        w.owner.setShiftKeyDown(true);
        // The sneaking owner opens the chest view titled for station 01, with a package in menu
        // slot 1.
        w.rightClick(w.owner, w.hatch);
        assertTrue(mc.renderFrame(0, 0).contains("Package Hatch - Station 01"));
        assertTrue(mc.player.containerMenu.slots.get(1).getItem().is(AllItems.CARDBOARD_PACKAGE));
        // clickSlot(0, true) moves one package to the owner.
        mc.clickSlot(0, true);
        assertEquals(1, TradeWorld.count(w.owner, AllItems.CARDBOARD_PACKAGE));
        mc.player.closeContainer();
        // Breaking the hatch drops the package still inside as an item entity.
        w.owner.gameMode.destroyBlock(w.hatch);
        assertTrue(w.game.level.getAllEntities().stream()
                .anyMatch(e -> e instanceof ItemEntity item && item.getItem().is(AllItems.CARDBOARD_PACKAGE)));
    }
}
