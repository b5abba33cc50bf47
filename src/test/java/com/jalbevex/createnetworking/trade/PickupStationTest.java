/*
 * Exercises pickup stations in the shop TradeWorld builds. Pairing an Order Interface with the
 * Economic Controller binds it to the Package Hatch beside it as one station. The controller lists
 * that station as online only while both devices stand and the interface is paired. The tests also
 * rename the station through controller menu buttons and unlink it by shift-using the Network
 * Connector on either device. They then check that pairing again brings back the same station id.
 */
package com.jalbevex.createnetworking.trade;

import static org.junit.jupiter.api.Assertions.*;

import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerMenu;
import com.jalbevex.createnetworking.content.economics.order.PickupStationBinding;
import com.jalbevex.createnetworking.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

class PickupStationTest {
    @Test
    void connectorRegistersTheInterfaceWithTheHatchBesideIt() {
        TradeWorld w = new TradeWorld();
        // TradeWorld pairs exactly one Order Interface, so the station list holds one entry, at
        // index 0.
        PickupStationBinding station = w.controller().getOnlinePickupStations().get(0);
        assertEquals("Pickup Station 01", station.name());
        assertEquals(w.hatch, station.hatchPos());
        assertTrue(w.orderInterface().isStation(station.id()) && w.hatch().isStation(station.id()));
        assertTrue(w.orderInterface().isOperational());

        // This spot has no Package Hatch next to it, so pairing is refused with an action bar
        // hint.
        BlockPos lone = new BlockPos(6, 1, 0);
        w.game.place(w.owner, ModItems.ORDER_INTERFACE.get(), lone);
        w.pair(lone, w.controller);
        assertEquals("Place a Package Hatch directly beside the Order Interface.", TradeWorld.text(w.owner.actionBarMessages));
    }

    @Test
    void stationGoesOfflineAndOnlineAsItsDevicesComeAndGo() {
        TradeWorld w = new TradeWorld();
        w.owner.gameMode.destroyBlock(w.hatch);
        w.game.tick(20);
        assertTrue(w.controller().getOnlinePickupStations().isEmpty());
        w.game.place(w.owner, ModItems.PACKAGE_HATCH.get(), w.hatch);
        w.game.tick(20);
        // Putting the hatch back is not enough: the interface must be paired again before the
        // station returns.
        assertTrue(w.controller().getOnlinePickupStations().isEmpty());
        w.pair(w.orderInterface, w.controller);
        w.game.tick(20);
        assertEquals(1, w.controller().getOnlinePickupStations().size());
        assertTrue(w.orderInterface().isOperational());
    }

    @Test
    void stationIsRenamedFromTheControllersOrdersTab() {
        TradeWorld w = new TradeWorld();
        w.rightClick(w.owner, w.controller);
        // Station 0 is selected and its name emptied. Each typed character is then sent as the
        // append base plus its char code.
        w.click(w.owner, EconomicControllerMenu.BUTTON_SELECT_STATION_BASE, EconomicControllerMenu.BUTTON_STATION_NAME_CLEAR);
        for (char c : "Front Desk".toCharArray())
            w.click(w.owner, EconomicControllerMenu.BUTTON_STATION_NAME_APPEND_BASE + c);
        w.click(w.owner, EconomicControllerMenu.BUTTON_SAVE_STATION_NAME);
        w.game.tick(20);
        assertEquals("Front Desk", w.orderInterface().getStationName());
        assertEquals("Front Desk", w.controller().getPickupStations().get(0).name());
    }

    @Test
    void connectorClearUnlinksTheStationForGoodUntilItIsPairedAgain() {
        TradeWorld w = new TradeWorld();
        String station = w.orderInterface().getStationId();
        // Clearing works from either device. Each pass ends by pairing again, so the next pass
        // starts from a linked station.
        for (var device : java.util.List.of(w.orderInterface, w.hatch)) {
            w.owner.setShiftKeyDown(true);
            w.game.useOn(w.owner, w.connector, device, Direction.UP);
            w.owner.setShiftKeyDown(false);
            assertEquals("Pickup Station connection cleared.", TradeWorld.text(w.owner.actionBarMessages));
            w.game.tick(40);
            assertFalse(w.orderInterface().isOperational() || w.hatch().isStation(station));
            assertTrue(w.controller().getOnlinePickupStations().isEmpty());
            w.pair(w.orderInterface, w.controller);
            assertEquals(station, w.orderInterface().getStationId());
        }
    }
}
