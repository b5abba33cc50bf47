/*
 * Tests an ATM from placement through setup, linking and unlinking, using AtmWorld's helpers.
 * Blocks are placed and used as a player would, menu buttons are sent by id, and each step is
 * checked on the ATM and controller block entities. The setup test never links, so its saved ATM
 * ends on CONNECTION_LOST. The linking test shows the controller's name and preset carried over to
 * the ATM.
 */
package com.jalbevex.createnetworking.atm;

import static org.junit.jupiter.api.Assertions.*;

import com.jalbevex.createnetworking.content.economics.atm.AtmBlock;
import com.jalbevex.createnetworking.content.economics.atm.AtmDisplayState;
import com.jalbevex.createnetworking.content.economics.atm.AtmMenu;
import com.jalbevex.createnetworking.content.economics.atm.AtmTheme;
import com.jalbevex.createnetworking.content.economics.market.BankBrandingPreset;
import com.jalbevex.createnetworking.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Place an ATM, set it up, link it to a controller and unlink it. */
class AtmSetupTest {
    /**
     * A yaw of -90 makes the placed ATM face WEST. The owner's right-click starts PROCESSING
     * without opening a menu. After 36 ticks only the owner holds an AtmMenu, because the
     * stranger's earlier click opened nothing.
     */
    @Test
    void placedAtmFacesThePlacerBootsForItsOwnerAndSavesTheBranding() {
        AtmWorld bank = new AtmWorld();
        BlockPos pos = new BlockPos(0, 1, 3);
        bank.owner.setYRot(-90);
        bank.game.place(bank.owner, ModItems.ATM.get(), pos);
        var atm = (com.jalbevex.createnetworking.content.economics.atm.AtmBlockEntity) bank.game.level.getBlockEntity(pos);
        assertEquals(Direction.WEST, bank.game.level.getBlockState(pos).getValue(AtmBlock.FACING));
        assertEquals("Owner", atm.getOwnerName());
        assertEquals(AtmDisplayState.OFF, atm.getDisplayState());

        ServerPlayer stranger = bank.game.join("Stranger", 0);
        bank.game.useOn(stranger, ItemStack.EMPTY, pos, Direction.WEST);
        bank.game.useOn(bank.owner, ItemStack.EMPTY, pos, Direction.WEST);
        assertNull(bank.owner.containerMenu);
        assertEquals(AtmDisplayState.PROCESSING, atm.getDisplayState());
        bank.game.tick(36);
        assertNull(stranger.containerMenu);
        assertInstanceOf(AtmMenu.class, bank.owner.containerMenu);

        bank.click(bank.owner, AtmMenu.BUTTON_THEME_GREEN);
        bank.click(bank.owner, AtmMenu.BUTTON_NAME_SIZE_UP);
        bank.click(bank.owner, AtmMenu.BUTTON_NAME_SIZE_UP);
        bank.click(bank.owner, AtmMenu.BUTTON_NAME_CLEAR);
        // Each character is sent as its own button id, BUTTON_NAME_APPEND_BASE plus the char code.
        // After the name is cleared, "Zinc & Co" takes nine clicks, and the two size-up clicks
        // before it end at size 3.
        for (char c : "Zinc & Co".toCharArray())
            bank.click(bank.owner, AtmMenu.BUTTON_NAME_APPEND_BASE + c);
        bank.click(bank.owner, AtmMenu.BUTTON_SAVE_SETUP);
        assertTrue(atm.isConfigured());
        assertEquals("Zinc & Co", atm.getBankName());
        assertEquals(AtmTheme.GREEN, atm.getTheme());
        assertEquals(3, atm.getBankNameSize());
        assertEquals("ATM setup saved.", atm.getLastActionMessage());
        assertEquals(AtmDisplayState.CONNECTION_LOST, atm.getDisplayState());
    }

    /**
     * The controller's CN_RED preset reaches the ATM as the BURGUNDY theme. Sneaking with the
     * connector on the ATM unlinks both sides and drops the display to CONNECTION_LOST.
     */
    @Test
    void linkingTakesTheBankBrandingAndUnlinkingForgetsTheController() {
        AtmWorld bank = new AtmWorld();
        bank.controller().setBankName(bank.owner, "Brass Bank");
        bank.controller().setBrandingPreset(bank.owner, BankBrandingPreset.CN_RED);
        bank.link();
        assertEquals("ATM connected to Economic Controller.", AtmWorld.last(bank.owner.actionBarMessages));
        assertTrue(bank.atm().isConfigured());
        assertEquals("Brass Bank", bank.atm().getBankName());
        assertEquals(AtmTheme.BURGUNDY, bank.atm().getTheme());
        assertEquals(AtmDisplayState.INSERT_CARD, bank.atm().getDisplayState());
        assertTrue(bank.controller().isLinkedAtm(bank.atmPos));

        bank.owner.setShiftKeyDown(true);
        bank.game.useOn(bank.owner, new ItemStack(ModItems.NETWORK_CONNECTOR.get()), bank.atmPos, Direction.UP);
        assertNull(bank.atm().getLinkedControllerPos());
        assertFalse(bank.controller().isLinkedAtm(bank.atmPos));
        assertEquals(AtmDisplayState.CONNECTION_LOST, bank.atm().getDisplayState());
    }
}
