/*
 * Drives the controller menu's Branding and Orders buttons through the Bank helper and checks the
 * results both on the controller and on each linked device. Each test builds its own world with
 * bankWithDevices. That helper places an ATM, a Trade Terminal, an Order Interface and a Package
 * Hatch, then links the first three to the controller with the Network Connector. The hatch is
 * placed one block east of the Order Interface but is never connected. Button ids come from the
 * static import of EconomicControllerMenu, so the tests depend on those constants rather than on
 * literal numbers.
 */
package com.jalbevex.createnetworking.controller;

import static com.jalbevex.createnetworking.content.economics.controller.EconomicControllerMenu.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.jalbevex.createnetworking.content.economics.atm.AtmBlockEntity;
import com.jalbevex.createnetworking.content.economics.atm.AtmTheme;
import com.jalbevex.createnetworking.content.economics.orderinterface.OrderInterfaceBlockEntity;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalBlockEntity;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalTheme;
import com.jalbevex.createnetworking.registry.ModItems;

import net.minecraft.core.BlockPos;

/** Branding tab (bank name, presets, apply to devices) and Orders tab (rename a pickup station). */
class BrandingAndOrdersTabTest {
    /**
     * Device positions around the controller at (0, 1, 0): the ATM and the terminal sit two blocks
     * to either side, and the hatch is one block east of the Order Interface.
     */
    static final BlockPos ATM = new BlockPos(2, 1, 0), TERMINAL = new BlockPos(-2, 1, 0),
            ORDER_INTERFACE = new BlockPos(2, 1, 2), HATCH = new BlockPos(3, 1, 2);

    private static Bank bankWithDevices() {
        Bank bank = new Bank();
        bank.placeItem(ModItems.ATM.get(), ATM);
        bank.placeItem(ModItems.TRADE_TERMINAL.get(), TERMINAL);
        bank.placeItem(ModItems.ORDER_INTERFACE.get(), ORDER_INTERFACE);
        bank.placeItem(ModItems.PACKAGE_HATCH.get(), HATCH);
        // Each connect call clicks the device first and the controller second.
        bank.connect(ATM, bank.controllerPos);
        bank.connect(TERMINAL, bank.controllerPos);
        bank.connect(ORDER_INTERFACE, bank.controllerPos);
        return bank;
    }

    @Test
    void bankNameAndPresetReachEveryLinkedDeviceAndApplyResetsOverrides() {
        Bank bank = bankWithDevices();
        AtmBlockEntity atm = (AtmBlockEntity) bank.game.level.getBlockEntity(ATM);
        TradeTerminalBlockEntity terminal = (TradeTerminalBlockEntity) bank.game.level.getBlockEntity(TERMINAL);
        OrderInterfaceBlockEntity station = (OrderInterfaceBlockEntity) bank.game.level.getBlockEntity(ORDER_INTERFACE);
        bank.open();

        bank.type("Zinc Savings", BUTTON_BANK_NAME_CLEAR, BUTTON_BANK_NAME_APPEND_BASE, BUTTON_SAVE_BANK_NAME);
        bank.click(BUTTON_BRANDING_RED); // CN Red
        assertEquals("Zinc Savings", bank.controller().getNetworkDisplayName());
        assertEquals("Zinc Savings", atm.getBankName());
        assertEquals(AtmTheme.BURGUNDY, atm.getTheme());
        assertEquals(TradeTerminalTheme.RED, terminal.getTheme());
        assertEquals(TradeTerminalTheme.RED, station.getTheme());

        // Setting the ATM's own theme counts as an override, so the next two preset clicks change
        // the terminal while the ATM stays GREEN.
        atm.setTheme(AtmTheme.GREEN); // the ATM's own override
        bank.click(BUTTON_BRANDING_GREEN); // CN Green: overridden ATM keeps its theme
        bank.click(BUTTON_BRANDING_BLUE); // CN Blue
        assertEquals(AtmTheme.GREEN, atm.getTheme());
        assertEquals(TradeTerminalTheme.BLUE, terminal.getTheme());
        // Once network branding is restored on the ATM, it takes the current preset, which is blue
        // after the last click.
        bank.click(BUTTON_RESET_BRANDING_OVERRIDES); // apply network preset to all devices
        assertTrue(atm.usesNetworkBranding());
        assertEquals(AtmTheme.BLUE, atm.getTheme());
    }

    @Test
    void ordersTabRenamesTheSelectedPickupStation() {
        Bank bank = bankWithDevices();
        // The linked Order Interface is the single pickup station, so the selection button with
        // offset 0 below targets it.
        assertEquals(1, bank.controller().getPickupStations().size());
        bank.open();

        bank.click(BUTTON_SELECT_STATION_BASE);
        bank.type("North Dock", BUTTON_STATION_NAME_CLEAR, BUTTON_STATION_NAME_APPEND_BASE, BUTTON_SAVE_STATION_NAME);
        assertEquals("North Dock", bank.controller().getPickupStations().get(0).name());
    }
}
