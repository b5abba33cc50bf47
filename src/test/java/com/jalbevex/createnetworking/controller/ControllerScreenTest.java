/*
 * Runs the controller screen on a client started for the owner and presses its widgets as a player
 * would, then checks what reaches the server-side controller. The fields build one Bank and one
 * client for each test. openAndRender opens the menu on the server, ticks the server and the
 * client once so the screen exists, and returns the strings drawn in one frame. press finds a
 * visible widget by its label and clicks its centre, so a hidden or missing label makes the test
 * throw.
 */
package com.jalbevex.createnetworking.controller;

import static com.jalbevex.createnetworking.content.economics.controller.EconomicControllerMenu.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jalbevex.createnetworking.content.economics.market.MarketCategory;
import com.jalbevex.createnetworking.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The controller screen on the client: typed names, the Overview figures, the identify countdown, market selections. */
class ControllerScreenTest {
    private final Bank bank = new Bank();
    private final Minecraft client = bank.game.startClient(bank.owner);

    private List<String> openAndRender() {
        bank.open();
        bank.game.tick(1);
        client.tick();
        return client.renderFrame(0, 0);
    }

    /** Clicks the widget with this label where the player would see it. */
    private void press(String label) {
        Screen screen = client.screen;
        // Only visible AbstractWidgets whose label matches exactly are kept. findFirst takes the
        // earliest in children order, and if nothing matches, orElseThrow throws
        // NoSuchElementException.
        AbstractWidget widget = screen.children().stream()
                .filter(child -> child instanceof AbstractWidget w && w.visible && w.getMessage().getString().equals(label))
                .map(AbstractWidget.class::cast).findFirst().orElseThrow();
        // The widget's centre, for example x + width / 2.0, is mapped through screenPointFor
        // before the left click with button 0.
        double[] point = screen.screenPointFor(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
        screen.mouseClicked(point[0], point[1], 0);
    }

    @Test
    void aBankNameTypedIntoTheBrandingTabIsSavedWithEnter() {
        openAndRender();
        press("Branding");
        // Pressing the Bank name field is what directs the typed characters into it.
        press("Bank name");
        for (char c : "Zinc Savings".toCharArray())
            client.screen.charTyped(c, 0);
        // After the key press, one server tick lets the saved name reach the controller before it
        // is read.
        client.screen.keyPressed(257, 0, 0);
        bank.game.tick(1);

        assertEquals("Zinc Savings", bank.controller().getConfiguredBankName());
    }

    @Test
    void overviewShowsTheBankOwnerAndTheReserveAfterADeposit() {
        List<String> before = openAndRender();
        // The first frame must show the owner's name and a zero reserve.
        assertTrue(before.containsAll(List.of("Banker", "0.00 NC")), before.toString());

        // After the deposit, the server and the client each need a tick before the next frame
        // shows 5.00 NC.
        bank.controller().acceptCash(List.of(new ItemStack(ModItems.CURRENCY_NOTE_5.get()))); // what an ATM deposit does
        bank.game.tick(1);
        client.tick();
        List<String> after = client.renderFrame(0, 0);
        assertTrue(after.contains("5.00 NC"), after.toString());
    }

    @Test
    void theIdentifyButtonCountsDownWhileTheBoardsAreIdentified() {
        // A bound three-wide board gives the Screens tab something to identify.
        bank.board(DisplayBoardTest.BOARD, 3, true);
        bank.bindBoards(DisplayBoardTest.BOARD);
        openAndRender();
        press("Screens");
        press("Identify Screens");
        bank.game.tick(1);
        client.tick();
        client.renderFrame(0, 0);

        // One tick after the press, a widget in the screen's children carries the 10-second
        // countdown label.
        assertTrue(client.screen.children().stream().anyMatch(child -> child instanceof AbstractWidget w
                && w.getMessage().getString().equals("Identifying 10s")));
    }

    @Test
    void priceButtonsChangeTheListingTheScreenShowsSelected() {
        bank.storage(MarketTabTest.VAULT, new ItemStack(Items.IRON_INGOT, 20), new ItemStack(Items.BOOK, 3));
        bank.connect(MarketTabTest.VAULT.relative(Direction.EAST), bank.controllerPos);
        bank.open();
        bank.click(BUTTON_SELECT_STOCK_BASE + 1, BUTTON_ADD_STOCK_PRODUCT, BUTTON_SELECT_STOCK_BASE, BUTTON_ADD_STOCK_PRODUCT); // iron listed first, then the book (first warehouse row)
        bank.owner.closeContainer();

        openAndRender();
        press("Market");
        press("Price / Category");
        // A single +1 press yields 10 and 20, so the two listings now differ, and only the listing
        // the screen shows as selected took the change.
        press("+1");
        bank.game.tick(1);
        assertEquals(List.of(10L, 20L), bank.controller().getMarketProducts().stream().map(p -> p.buyPriceCentums()).toList());
    }

    @Test
    void categoryButtonsActOnTheCategoryTheScreenShowsSelected() {
        openAndRender();
        press("Market");
        press("Price / Category");
        press("Edit Categories");
        press("+ Category");
        // Afterwards Building is gone, Category 8 has been added, and Metals is second and marked
        // not visible.
        press("Remove");   // Building is shown selected
        press("Down");     // Metals, now first, moves down and stays selected
        press("Visible: YES");
        bank.game.tick(1);
        client.tick();
        // After a tick on both sides, the toggle relabels to Visible: NO and stays active.
        assertTrue(client.widget("Visible: NO").active);

        List<MarketCategory> categories = bank.controller().getMarketCategories();
        assertEquals(List.of("Ores", "Metals", "Tools", "Wood", "Redstone", "Other", "Category 8"), categories.stream().map(MarketCategory::name).toList());
        assertFalse(categories.get(1).visible());
    }
}
