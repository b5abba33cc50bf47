/*
 * Tests the ATM's settings actions in a server-side game built by AtmWorld. Most tests link the
 * ATM to the Economic Controller, open the owner's menu, send menu button ids through
 * AtmWorld.click and read the results back from the ATM block entity. The cash reserve test
 * instead drives the owner's client screen through openSettings and clickStack, then checks that a
 * second player's button click has no effect.
 */
package com.jalbevex.createnetworking.atm;

import static org.junit.jupiter.api.Assertions.*;

import com.jalbevex.createnetworking.content.economics.assets.AtmVisualAssetBinding;
import com.jalbevex.createnetworking.content.economics.assets.AtmVisualAssetSlot;
import com.jalbevex.createnetworking.content.economics.atm.AtmDisplayState;
import com.jalbevex.createnetworking.content.economics.atm.AtmMenu;
import com.jalbevex.createnetworking.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The settings pages. */
class AtmSettingsTest {
    /**
     * The link leaves the ATM configured, so the owner's right-click opens the menu at once. No
     * ticks run here, so the tests' button clicks go straight to that AtmMenu.
     */
    private static AtmWorld linkedWithMenu() {
        AtmWorld bank = new AtmWorld();
        bank.link();
        bank.rightClick(bank.owner);
        return bank;
    }

    /**
     * A linked ATM idles on INSERT_CARD, and the toggle button switches that idle screen to IDLE.
     */
    @Test
    void idleScreenChoiceSwitchesBetweenInsertCardAndBankLogo() {
        AtmWorld bank = linkedWithMenu();
        assertEquals(AtmDisplayState.INSERT_CARD, bank.atm().getDisplayState());
        bank.click(bank.owner, AtmMenu.BUTTON_TOGGLE_INSERT_CARD);
        assertEquals(AtmDisplayState.IDLE, bank.atm().getDisplayState());
    }

    /**
     * One zoom-in gives a 776-wide crop at x 32, leaving 32 on each side of the 840 width, so
     * zooming keeps the crop centred. After twenty more zoom-ins the width is 240. Sixty moves
     * right and down stop at x = 840 - 240 and y = 840 - height. Twenty zoom-outs bring the width
     * back to 840 and x to 0.
     */
    @Test
    void cropMovesAndZoomsStayInsideTheSourceImage() {
        AtmWorld bank = linkedWithMenu();
        bank.click(bank.owner, AtmMenu.BUTTON_CROP_ZOOM_IN);
        assertEquals(776, bank.atm().getDisplayCropWidth());
        assertEquals(523, bank.atm().getDisplayCropHeight());
        assertEquals(32, bank.atm().getDisplayCropX());
        for (int i = 0; i < 20; i++) bank.click(bank.owner, AtmMenu.BUTTON_CROP_ZOOM_IN);
        assertEquals(240, bank.atm().getDisplayCropWidth());
        for (int i = 0; i < 60; i++) bank.click(bank.owner, AtmMenu.BUTTON_CROP_RIGHT);
        for (int i = 0; i < 60; i++) bank.click(bank.owner, AtmMenu.BUTTON_CROP_DOWN);
        assertEquals(840 - 240, bank.atm().getDisplayCropX());
        assertEquals(840 - bank.atm().getDisplayCropHeight(), bank.atm().getDisplayCropY());
        for (int i = 0; i < 20; i++) bank.click(bank.owner, AtmMenu.BUTTON_CROP_ZOOM_OUT);
        assertEquals(840, bank.atm().getDisplayCropWidth());
        assertEquals(0, bank.atm().getDisplayCropX());
        bank.click(bank.owner, AtmMenu.BUTTON_CROP_RESET);
        assertEquals(135, bank.atm().getDisplayCropY());
        assertEquals(566, bank.atm().getDisplayCropHeight());
    }

    /**
     * Reset clears the custom logo binding and the name, turns the display OFF and marks the ATM
     * unconfigured, but the controller still lists the ATM's position as linked.
     */
    @Test
    void resetSetupRestoresDefaultsAndDropsCustomScreensButKeepsTheLink() {
        AtmWorld bank = linkedWithMenu();
        bank.atm().setVisualAssetBinding(AtmVisualAssetSlot.MENU_LOGO, AtmVisualAssetBinding.staticImage("a".repeat(64), 32, 32), bank.owner);
        bank.click(bank.owner, AtmMenu.BUTTON_THEME_BURGUNDY);
        bank.click(bank.owner, AtmMenu.BUTTON_RESET_SETUP);
        assertFalse(bank.atm().isConfigured());
        assertEquals("Bank Name", bank.atm().getBankName());
        assertEquals(0, bank.atm().getCustomVisualAssetCount());
        assertEquals(AtmDisplayState.OFF, bank.atm().getDisplayState());
        assertTrue(bank.controller().isLinkedAtm(bank.atmPos));
    }

    /**
     * Shift-clicking one 100 note into the owner's reserve adds 1000 centums, ten per NC. The
     * stranger's VIEW_RESERVE click leaves the stranger's menu in VIEW_NONE.
     */
    @Test
    void onlyTheOwnerOpensTheControllersCashReserve() {
        AtmWorld bank = new AtmWorld();
        bank.link();
        bank.openSettings();
        bank.mc.clickWidget("System");
        bank.mc.clickWidget("Open Cash Reserve");
        bank.give(bank.owner, ModItems.CURRENCY_NOTE_100.get(), 1);
        bank.clickStack(ModItems.CURRENCY_NOTE_100.get(), true);
        assertEquals(1000, bank.controller().getCashReserveValueCentums());

        ServerPlayer stranger = bank.game.join("Stranger", 0);
        bank.rightClick(stranger);
        bank.click(stranger, AtmMenu.BUTTON_VIEW_RESERVE);
        assertEquals(AtmMenu.VIEW_NONE, ((AtmMenu) stranger.containerMenu).getViewMode());
    }
}
