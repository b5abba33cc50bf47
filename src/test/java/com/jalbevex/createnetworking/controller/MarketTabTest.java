/*
 * Drives the economic controller's Market tab through a Bank test fixture. Each test presses menu
 * buttons by their id constants and then reads back the controller's category, product and
 * warehouse lists. Category edits, listing warehouse items as products with price, category and
 * enable changes, picking a high warehouse row, and the snapshot the client receives are each
 * checked in their own test. Every test starts from a fresh Bank, so no state carries over between
 * tests. Where stock is needed, a vault is filled and the Economic Link one block east of it is
 * connected to the controller before the menu opens.
 */
package com.jalbevex.createnetworking.controller;

import static com.jalbevex.createnetworking.content.economics.controller.EconomicControllerMenu.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerMenu;
import com.jalbevex.createnetworking.content.economics.market.MarketCategory;
import com.jalbevex.createnetworking.content.economics.market.MarketProduct;
import com.jalbevex.createnetworking.content.economics.market.MarketStockEntry;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Market tab — categories, listings from the warehouse, and the snapshot the open screen receives. */
class MarketTabTest {
    /**
     * Vault position for the single-vault tests; its link block sits one block east.
     */
    static final BlockPos VAULT = new BlockPos(-3, 1, 2);

    @Test
    void categoriesAreAddedRenamedIconedHiddenMovedAndRemoved() {
        Bank bank = new Bank();
        bank.open();
        bank.owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOOK));

        // Seven categories exist before this click, so the new one lands at row 7 and
        // BUTTON_SELECT_CATEGORY_BASE + 7 selects it. The rename, icon, visibility and move
        // buttons that follow all act on this selection.
        bank.click(BUTTON_ADD_CATEGORY, BUTTON_SELECT_CATEGORY_BASE + 7); // + Category, then its row
        bank.type("Gems", BUTTON_CATEGORY_NAME_CLEAR, BUTTON_CATEGORY_NAME_APPEND_BASE, BUTTON_SAVE_CATEGORY_NAME);
        // A written book is held now, unlike the plain book held earlier, so the icon assertion
        // can only pass if the icon comes from the item held when the icon button is pressed.
        bank.owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WRITTEN_BOOK));
        bank.click(BUTTON_CATEGORY_USE_HELD_ICON, BUTTON_CATEGORY_TOGGLE_VISIBLE, BUTTON_CATEGORY_MOVE_UP);
        List<MarketCategory> categories = bank.controller().getMarketCategories();
        // There are seven defaults plus Gems. Move Up shifted Gems from row 7 to row 6, ahead of
        // Other.
        assertEquals(8, categories.size());
        MarketCategory gems = categories.get(6);
        assertEquals("Gems", gems.name());
        assertTrue(gems.icon().is(Items.WRITTEN_BOOK));
        assertFalse(gems.visible());

        bank.click(BUTTON_CATEGORY_REMOVE); // removes the selected category (Gems, now at 6)
        // Only the seven defaults remain, in their first order, so removal acted on the moved row.
        assertEquals(List.of("Building", "Metals", "Ores", "Tools", "Wood", "Redstone", "Other"),
                bank.controller().getMarketCategories().stream().map(MarketCategory::name).toList());
    }

    @Test
    void warehouseItemsAreOfferedForSalePricedRecategorisedToggledAndRemoved() {
        Bank bank = new Bank();
        // Three books and twenty iron ingots go into one vault.
        bank.storage(VAULT, new ItemStack(Items.IRON_INGOT, 20), new ItemStack(Items.BOOK, 3));
        bank.connect(VAULT.relative(net.minecraft.core.Direction.EAST), bank.controllerPos);
        bank.open();
        List<MarketStockEntry> warehouse = bank.controller().getManageableMarketItems();
        // Rows come in item id order, so stock row 1 is the iron ingot.
        assertEquals(List.of(3L, 20L), warehouse.stream().map(MarketStockEntry::count).toList()); // book, iron (by id)

        // Category row 1 is Metals and stock row 1 is iron, so the new product is iron filed under
        // Metals.
        bank.click(BUTTON_SELECT_CATEGORY_BASE + 1, BUTTON_SELECT_STOCK_BASE + 1, BUTTON_ADD_STOCK_PRODUCT); // Metals, iron ingot, Offer for Sale
        // The three presses change the default price by a net +10 credit steps.
        bank.click(BUTTON_PRODUCT_PRICE_PLUS_1, BUTTON_PRODUCT_PRICE_PLUS_10, BUTTON_PRODUCT_PRICE_MINUS_1); // +1, +10, -1 credit
        bank.click(BUTTON_PRODUCT_CATEGORY_NEXT); // next category
        bank.click(BUTTON_PRODUCT_TOGGLE); // For Sale off
        MarketProduct iron = bank.controller().getMarketProducts().get(0);
        assertTrue(iron.stack().is(Items.IRON_INGOT));
        assertEquals(110L, iron.buyPriceCentums()); // default 1.00 NC + 10.00 NC
        // Next moves the product from Metals at row 1 to the category at row 2.
        assertEquals(bank.controller().getMarketCategories().get(2).id(), iron.categoryId());
        assertFalse(iron.enabled());

        bank.click(BUTTON_PRODUCT_REMOVE);
        assertTrue(bank.controller().getMarketProducts().isEmpty());
    }

    @Test
    void aWarehouseRowPastTheTwoHundredthIsTheOneOffered() {
        Bank bank = new Bank();
        // Eleven vaults of twenty books give 220 single-book rows. The custom name numbers each
        // book from 0 to 219, so every stack is distinct and none merge into one row.
        for (int vault = 0; vault < 11; vault++) {
            ItemStack[] books = new ItemStack[20];
            for (int slot = 0; slot < 20; slot++) {
                books[slot] = new ItemStack(Items.BOOK);
                books[slot].set(DataComponents.CUSTOM_NAME, Component.literal("Book " + (vault * 20 + slot)));
            }
            // Vaults stand at z = 2, 4, ..., 22, each with its link one block east.
            BlockPos pos = new BlockPos(-3, 1, 2 + 2 * vault);
            bank.storage(pos, books);
            bank.connect(pos.relative(net.minecraft.core.Direction.EAST), bank.controllerPos);
        }
        bank.open();
        ItemStack row200 = bank.controller().getManageableMarketItems().get(200).stack();
        // Row 200 travels as an offset from BUTTON_SELECT_STOCK_BASE. The offered product must
        // match that exact row, custom name included, and not just any book.
        bank.click(BUTTON_SELECT_CATEGORY_BASE + 1, BUTTON_SELECT_STOCK_BASE + 200, BUTTON_ADD_STOCK_PRODUCT);
        assertTrue(ItemStack.isSameItemSameComponents(row200, bank.controller().getMarketProducts().get(0).stack()));
    }

    @Test
    void theOpenScreenReceivesTheWarehouseAndStorageTreeSnapshot() {
        Bank bank = new Bank();
        // A client is started for the owner so the snapshot can be read from the client's own menu
        // rather than from the controller.
        Minecraft client = bank.game.startClient(bank.owner);
        bank.storage(VAULT, new ItemStack(Items.IRON_INGOT, 20));
        bank.connect(VAULT.relative(net.minecraft.core.Direction.EAST), bank.controllerPos);
        bank.open();
        // One server tick and then one client tick let the snapshot reach the client menu before
        // it is read.
        bank.game.tick(1);
        client.tick();

        EconomicControllerMenu menu = (EconomicControllerMenu) client.player.containerMenu;
        List<MarketStockEntry> items = menu.getMarketItemsForDisplay(null);
        // The expected snapshot is one warehouse row of 20 iron and one storage tree node for the
        // single link.
        assertEquals(1, items.size());
        assertEquals(20L, items.get(0).count());
        assertEquals(1, menu.getStorageTreeForDisplay(null).size());
    }
}
