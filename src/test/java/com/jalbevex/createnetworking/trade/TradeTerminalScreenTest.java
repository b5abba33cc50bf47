package com.jalbevex.createnetworking.trade;

import static com.jalbevex.createnetworking.content.economics.controller.EconomicControllerMenu.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The Trade Terminal screen as the player sees it: browsing the market and the balance shown. */
class TradeTerminalScreenTest {
    private static final List<String> PRODUCTS = List.of("Iron Ingot", "Iron Pickaxe", "Book");
    private final TradeWorld w = new TradeWorld();
    private final Minecraft mc = w.game.startClient(w.owner);

    /** Market: Iron Ingot in Metals (64), Iron Pickaxe in Tools (sold out), Book in Other (3); terminal configured. */
    TradeTerminalScreenTest() {
        // Slot 0 already holds TradeWorld's 64 iron ingots.
        var vault = w.vault().getInventoryOfBlock();
        vault.insertItem(1, new ItemStack(Items.IRON_PICKAXE), false);
        vault.insertItem(2, new ItemStack(Items.BOOK, 3), false);
        w.game.tick(20);
        w.rightClick(w.owner, w.controller); // warehouse rows by id: book, iron_ingot, iron_pickaxe
        // Stock rows sort by id, so row 1 (iron_ingot) goes to category 1, row 2 (pickaxe) to 3
        // and row 0 (book) to 6.
        w.click(w.owner, BUTTON_SELECT_CATEGORY_BASE + 1, BUTTON_SELECT_STOCK_BASE + 1, BUTTON_ADD_STOCK_PRODUCT,
                BUTTON_SELECT_CATEGORY_BASE + 3, BUTTON_SELECT_STOCK_BASE + 2, BUTTON_ADD_STOCK_PRODUCT,
                BUTTON_SELECT_CATEGORY_BASE + 6, BUTTON_SELECT_STOCK_BASE, BUTTON_ADD_STOCK_PRODUCT); // category, row, "Offer for Sale"
        w.owner.closeContainer();
        // The pickaxe is removed after being offered, so it stays listed but sold out.
        vault.extractItem(1, 1, false);
        w.openTerminal(w.owner);
        w.click(w.owner, TradeTerminalMenu.BUTTON_CONFIGURE);
        w.owner.closeContainer();
        w.game.tick(40);
    }

    /** Right-clicks the terminal, lets both sides run, and returns the text the screen draws. */
    private List<String> open() {
        w.rightClick(w.owner, w.terminal);
        return frame();
    }

    private List<String> frame() {
        // Server tick first, then client tick, so the synced data is drawn.
        w.game.tick(1);
        mc.tick();
        return mc.renderFrame(0, 0);
    }

    /** The products the listing shows, in order. */
    private List<String> listing() {
        // Drops labels, the balance and all other text.
        return frame().stream().filter(PRODUCTS::contains).toList();
    }

    private void clickAt(int x, int y) {
        var screen = mc.screen; // a paid checkout closes it on the press
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }

    @Test
    void categoriesSearchAndInStockFilterNarrowTheListing() {
        List<String> text = open();
        assertTrue(text.containsAll(List.of("Building", "Metals", "Ores", "Tools", "1/2")), text.toString());
        assertEquals(PRODUCTS, listing());
        clickAt(188, 223); // fourth category circle: Tools
        assertEquals(List.of("Iron Pickaxe"), listing());
        clickAt(419, 125); // in-stock filter
        assertEquals(List.of(), listing());
        clickAt(188, 223); // Tools again: all categories
        // The in-stock filter stays on after the category is cleared, so the pickaxe stays hidden.
        assertEquals(List.of("Iron Ingot", "Book"), listing());
        mc.clickWidget("Search products");
        mc.typeText("IRON");
        assertEquals(List.of("Iron Ingot"), listing());
    }

    @Test
    void balanceShownFollowsTheAccount() {
        // Credits count tenths of NC: 123 shows as 12.30.
        w.controller().credit(w.owner, 123);
        assertTrue(open().contains("Balance: 12.30 NC"));
        w.controller().credit(w.owner, 70_000); // past one 16-bit chunk; the cart page shows it untrimmed
        clickAt(420, 250); // cart pill
        assertTrue(frame().contains("Balance 7012.30 NC"), () -> frame().toString());
    }

    @Test
    void aPaidCartIsEmptyWhenTheTerminalReopens() {
        w.controller().credit(w.owner, 100);
        open();
        for (int i = 0; i < 3; i++)
            clickAt(291, 174); // Iron Ingot "+"
        mc.pressKey(256); // Escape: an unpaid cart is kept
        open();
        assertEquals(3, ((TradeTerminalMenu) mc.player.containerMenu).getTotalItemCount());
        clickAt(420, 250); // cart pill
        clickAt(430, 254); // Checkout
        clickAt(410, 247); // Confirm Order
        // Three ingots at 1.00 NC cost 30 tenths: 100 - 30 = 70.
        assertEquals(70, w.controller().getBalance(w.owner));
        open();
        // Both the client and the server menu must have dropped the paid cart.
        assertEquals(Map.of(), ((TradeTerminalMenu) mc.player.containerMenu).getCart());
        assertEquals(Map.of(), ((TradeTerminalMenu) w.owner.containerMenu).getCart());
    }
}
