/*
 * Drives the Trade Terminal end to end through server menu button ids on a TradeWorld shop
 * prepared by selling(): iron offered at 1.00 NC, the terminal configured and the owner credited
 * 100 units. Buttons return nothing, so results are read from other places: the terminal status,
 * the menu cart, the player's last chat line, the controller balance, the vault slot and the
 * hatch. Balances count units of 0.10 NC, so 100 units read as 10.00 NC.
 */
package com.jalbevex.createnetworking.trade;

import static com.jalbevex.createnetworking.content.economics.trade.TradeTerminalMenu.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import com.jalbevex.createnetworking.content.economics.item.OrderTicketItem;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalMenu;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalStatus;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalTheme;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.AllItems;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.core.component.DataComponents;
import org.junit.jupiter.api.Test;

class TradeTerminalTest {
    @Test
    void screenConfiguresPausesResumesAndResetsTheMarket() {
        TradeWorld w = new TradeWorld().selling();
        // The stranger stands by the terminal but does not own the shop. Reset and toggle pressed
        // by that player leave the market online.
        ServerPlayer stranger = w.game.join("Stranger", 0);
        stranger.setPos(2.5, 1, 6.5);
        assertEquals(w.terminal, w.openTerminal(stranger).getBlockPos());
        w.click(stranger, BUTTON_RESET, BUTTON_TOGGLE_ENABLED);
        assertEquals(TradeTerminalStatus.MARKET_ONLINE, w.terminal().getStatus());

        w.openTerminal(w.owner);
        w.click(w.owner, BUTTON_TOGGLE_ENABLED);
        assertEquals(TradeTerminalStatus.MARKET_OFFLINE, w.terminal().getStatus());
        assertEquals("This Trade Terminal is offline.", w.buy(w.owner, 1));
        w.click(w.owner, BUTTON_TOGGLE_ENABLED);
        assertEquals(TradeTerminalStatus.MARKET_ONLINE, w.terminal().getStatus());
        // Turning the market back on leaves it online but booting.
        assertTrue(w.terminal().isBooting());
        w.click(w.owner, BUTTON_RESET);
        assertEquals(TradeTerminalStatus.NOT_CONFIGURED, w.terminal().getStatus());
    }

    @Test
    void themeOverridesTheBankBrandingUntilUseIsPressed() {
        TradeWorld w = new TradeWorld().selling();
        w.openTerminal(w.owner);
        w.click(w.owner, BUTTON_THEME_RED);
        assertEquals(TradeTerminalTheme.RED, w.terminal().getTheme());
        assertFalse(w.terminal().usesNetworkBranding());
        w.click(w.owner, BUTTON_USE_NETWORK_BRANDING);
        assertEquals(TradeTerminalTheme.BLUE, w.terminal().getTheme());
        assertTrue(w.terminal().usesNetworkBranding());
    }

    @Test
    void cartIsEditedKeptAcrossReopeningAndCleared() {
        TradeWorld w = new TradeWorld().selling();
        // selling() offers only the first warehouse item, iron, so it is product 0.
        String iron = w.terminal().getMarketProducts().get(0).id();
        TradeTerminalMenu menu = w.openTerminal(w.owner);
        // Three adds and one remove on product 0 leave 2 in the cart.
        w.click(w.owner, BUTTON_PRODUCT_ADD_BASE, BUTTON_PRODUCT_ADD_BASE, BUTTON_PRODUCT_ADD_BASE, BUTTON_PRODUCT_REMOVE_BASE);
        assertEquals(Map.of(iron, 2), menu.getCart());
        w.owner.closeContainer();
        menu = w.openTerminal(w.owner);
        assertEquals(Map.of(iron, 2), menu.getCart());
        w.click(w.owner, BUTTON_PRODUCT_CLEAR_BASE);
        assertEquals(Map.of(), menu.getCart());
        // Only one pickup station exists, so selecting index 5 leaves the selection at 0.
        w.click(w.owner, BUTTON_PRODUCT_ADD_BASE, BUTTON_CLEAR_CART, BUTTON_STATION_BASE + 5);
        assertEquals(Map.of(), menu.getCart());
        assertEquals(0, menu.getSelectedStationIndex());
    }

    @Test
    void checkoutPaysRequestsTheGoodsToTheStationAndGivesATicket() {
        TradeWorld w = new TradeWorld().selling();
        // 3 ingots at 1.00 NC cost 30 units, so the balance goes from 100 to 70 and the vault slot
        // from 64 to 61.
        String message = w.buy(w.owner, 3);
        assertTrue(message.startsWith("Order placed for 3.00 NC"), message);
        assertEquals(70, w.controller().getBalance(w.owner));
        assertEquals(61, w.vault().getInventoryOfBlock().getStackInSlot(0).getCount());
        // A paid checkout closes the terminal menu.
        assertFalse(w.owner.containerMenu instanceof TradeTerminalMenu);
        ItemStack ticket = TradeWorld.find(w.owner, ModItems.ORDER_TICKET.get());
        assertTrue(OrderTicketItem.isIssued(ticket));
        // The package reaches the hatch only after two ticks; the hatch sits right in front of the
        // packager.
        w.game.tick(2);
        assertTrue(w.hatch().getItem(0).is(AllItems.CARDBOARD_PACKAGE));
    }

    @Test
    void checkoutIsRefusedWithItsReason() {
        TradeWorld w = new TradeWorld().selling();
        // 65 asks for one more than the 64 in stock.
        assertTrue(w.buy(w.owner, 65).endsWith(" is out of stock. Available: 64"));
        // 11 ingots cost 110 units, more than the 100 held.
        assertEquals("Insufficient account balance. Total: 11.00 NC", w.buy(w.owner, 11));
        // Without the Stock Link, the logistics network is not ready.
        w.owner.gameMode.destroyBlock(w.stockLink);
        assertTrue(w.buy(w.owner, 1).startsWith("No ready Create logistics network."));
        // The network is still broken here, yet once 20 ticks let the controller notice the
        // missing hatch, the station message is the one shown.
        w.owner.gameMode.destroyBlock(w.hatch);
        w.game.tick(20);
        assertEquals("No Pickup Station is online.", w.buy(w.owner, 1));
        // None of the refused checkouts took any money.
        assertEquals(100, w.controller().getBalance(w.owner));
    }

    @Test
    void materialChecklistIsLoadedIntoTheCartUpToTheStock() {
        TradeWorld w = new TradeWorld().selling();
        // The page follows the Material Checklist layout: an item name, then a count line. The
        // gold line also carries a check mark.
        Component page = Component.empty()
                .append(Component.translatable("item.minecraft.iron_ingot")).append(Component.literal("\n x100\n"))
                .append(Component.translatable("item.minecraft.gold_ingot")).append(Component.literal(" \u2714"))
                .append(Component.literal("\n x5\n"))
                .append(Component.translatable("block.minecraft.stone")).append(Component.literal("\n x3\n"));
        ItemStack checklist = new ItemStack(Items.WRITTEN_BOOK);
        checklist.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough("Checklist"),
                "Schematicannon", 0, List.of(Filterable.passThrough(page)), true));
        TradeTerminalMenu menu = w.openTerminal(w.owner);
        // Redstone is neither kind of list, so the import is refused with a hint.
        w.owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.REDSTONE));
        w.click(w.owner, BUTTON_IMPORT_HELD_LIST);
        assertEquals("Hold a Create Material Checklist or Create: Networking Shopping List.", TradeWorld.text(w.owner.chatMessages));
        w.owner.setItemInHand(InteractionHand.MAIN_HAND, checklist);
        w.click(w.owner, BUTTON_IMPORT_HELD_LIST);
        // The message counts two of the three entries. Iron, the only item for sale, is loaded but
        // capped at the 64 in stock.
        assertEquals("Loaded 1 / 2 list entries into the cart.", TradeWorld.text(w.owner.chatMessages));
        assertEquals(64, menu.getTotalItemCount());
    }

    @Test
    void cartIsExportedAsAShoppingListThatLoadsBack() {
        TradeWorld w = new TradeWorld().selling();
        TradeTerminalMenu menu = w.openTerminal(w.owner);
        w.click(w.owner, BUTTON_PRODUCT_ADD_BASE, BUTTON_PRODUCT_ADD_BASE);
        // Exporting uses one book from the held stack of two and gives a written book named
        // Shopping List.
        w.owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOOK, 2));
        w.click(w.owner, BUTTON_EXPORT_CART_LIST);
        assertEquals("Shopping List created from the current cart.", TradeWorld.text(w.owner.chatMessages));
        assertEquals(1, w.owner.getMainHandItem().getCount());
        ItemStack list = TradeWorld.find(w.owner, Items.WRITTEN_BOOK);
        assertEquals("Shopping List", list.getHoverName().getString());
        // Clearing the cart first proves the import alone restores the 2 ingots.
        w.click(w.owner, BUTTON_CLEAR_CART);
        w.owner.setItemInHand(InteractionHand.MAIN_HAND, list);
        w.click(w.owner, BUTTON_IMPORT_HELD_LIST);
        assertEquals(2, menu.getTotalItemCount());
    }

    @Test
    void statusFollowsTheControllerLinkAndTheSnapshotFollowsTheStock() {
        TradeWorld w = new TradeWorld().selling();
        // Four ingots leave the vault; the terminal's stock snapshot shows 60 only after the ticks
        // run.
        w.vault().getInventoryOfBlock().extractItem(0, 4, false);
        w.game.tick(40);
        assertEquals(60, w.terminal().getStockCount(new ItemStack(Items.IRON_INGOT)));
        // Shift-using the connector clears the terminal's controller link and empties its product
        // list.
        w.owner.setShiftKeyDown(true);
        w.game.useOn(w.owner, w.connector, w.terminal, Direction.UP);
        w.owner.setShiftKeyDown(false);
        assertEquals(TradeTerminalStatus.NO_CONTROLLER, w.terminal().getStatus());
        assertTrue(w.terminal().getMarketProducts().isEmpty());
        w.pair(w.terminal, w.controller);
        assertEquals(TradeTerminalStatus.MARKET_ONLINE, w.terminal().getStatus());
        // A destroyed controller is noticed within 20 ticks.
        w.owner.gameMode.destroyBlock(w.controller);
        w.game.tick(20);
        assertEquals(TradeTerminalStatus.NO_CONTROLLER, w.terminal().getStatus());
    }
}
