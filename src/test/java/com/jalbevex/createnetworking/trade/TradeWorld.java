package com.jalbevex.createnetworking.trade;

import com.jalbevex.createnetworking.TestGame;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerMenu;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.content.economics.orderinterface.OrderInterfaceBlockEntity;
import com.jalbevex.createnetworking.content.economics.packagehatch.PackageHatchBlockEntity;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalBlockEntity;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalMenu;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A shop built from items as a player builds it: an item vault read by a Create Packager + Stock Link and by an
 * Economic Link, an Economic Controller selling iron ingots, a Trade Terminal and a pickup station (Order Interface with
 * the Package Hatch on its right, right in front of the packager so packages are pushed into it as a funnel would).
 */
class TradeWorld {
    final TestGame game = new TestGame();
    final ServerPlayer owner = game.join("Owner", 0);
    /**
     * The packager sits on the vault's east face, the Stock Link on the packager, the Economic
     * Link on the vault's west face; hatch and interface follow east.
     */
    final BlockPos vault = new BlockPos(0, 1, 0), packager = new BlockPos(1, 1, 0), stockLink = new BlockPos(1, 2, 0);
    final BlockPos link = new BlockPos(-1, 1, 0), hatch = new BlockPos(2, 1, 0), orderInterface = new BlockPos(3, 1, 0);
    final BlockPos controller = new BlockPos(0, 1, 4), terminal = new BlockPos(2, 1, 4);
    final ItemStack connector = new ItemStack(ModItems.NETWORK_CONNECTOR.get());

    TradeWorld() {
        owner.setPos(2.5, 1, 7.5);
        owner.setYRot(180); // looking north: placed devices face south
        game.place(owner, AllBlocks.ITEM_VAULT.get(), vault);
        game.useOn(owner, new ItemStack(AllBlocks.PACKAGER.get()), vault, Direction.EAST);
        game.useOn(owner, new ItemStack(AllBlocks.STOCK_LINK.get()), packager, Direction.UP);
        game.useOn(owner, new ItemStack(ModItems.ECONOMIC_LINK.get()), vault, Direction.WEST);
        game.place(owner, ModItems.PACKAGE_HATCH.get(), hatch);
        game.place(owner, ModItems.ORDER_INTERFACE.get(), orderInterface);
        game.place(owner, ModItems.ECONOMIC_CONTROLLER.get(), controller);
        game.place(owner, ModItems.TRADE_TERMINAL.get(), terminal);
        rightClick(owner, controller); // claims the controller, opens its screen
        owner.closeContainer();
        pair(controller, link);
        pair(link, stockLink);
        pair(terminal, controller);
        pair(orderInterface, controller);
        vault().getInventoryOfBlock().insertItem(0, new ItemStack(Items.IRON_INGOT, 64), false);
        // Twenty ticks let the linked devices settle before a test starts.
        game.tick(20);
    }

    /** Network Connector in Transfer Pair mode: first block, then second. */
    void pair(BlockPos first, BlockPos second) {
        // The same connector stack is used for every pair, and both clicks hit the top face.
        game.useOn(owner, connector, first, Direction.UP);
        game.useOn(owner, connector, second, Direction.UP);
    }

    /** Offers the first warehouse item for sale from the controller's Market tab (select stock row, "Offer for Sale"). */
    void offerFirstStockForSale() {
        rightClick(owner, controller);
        // Row 0 is the first warehouse row; with only iron stored that is iron.
        owner.handleContainerButtonClick(owner.containerMenu.containerId, EconomicControllerMenu.BUTTON_SELECT_STOCK_BASE);
        owner.handleContainerButtonClick(owner.containerMenu.containerId, EconomicControllerMenu.BUTTON_ADD_STOCK_PRODUCT);
        owner.closeContainer();
        game.tick(20);
    }

    /** Right-clicks the terminal with an empty hand and returns the server menu it opened. */
    TradeTerminalMenu openTerminal(ServerPlayer player) {
        rightClick(player, terminal);
        return (TradeTerminalMenu) player.containerMenu;
    }

    /** Right-click with an empty hand (an empty hotbar slot is selected first, so nothing carried is lost). */
    void rightClick(ServerPlayer player, BlockPos pos) {
        // Counting down leaves the lowest empty slot selected; with none empty the selection is
        // unchanged.
        for (int slot = 8; slot >= 0; slot--)
            if (player.getInventory().getItem(slot).isEmpty())
                player.getInventory().selected = slot;
        // EMPTY is passed even if no slot was free.
        game.useOn(player, ItemStack.EMPTY, pos, Direction.SOUTH);
    }

    /** Selects the carried Order Ticket and uses it on the Order Interface. */
    void scanTicket(ServerPlayer player) {
        // Only hotbar slots are searched; the last match is selected, and with none the held item
        // is used as is.
        for (int slot = 0; slot < 9; slot++)
            if (player.getInventory().getItem(slot).is(ModItems.ORDER_TICKET.get()))
                player.getInventory().selected = slot;
        game.useOn(player, player.getMainHandItem(), orderInterface, Direction.SOUTH);
    }

    void click(ServerPlayer player, int... buttons) {
        for (int button : buttons)
            player.handleContainerButtonClick(player.containerMenu.containerId, button);
    }

    /**
     * Each accessor looks the block entity up again, so it follows blocks broken or replaced.
     */
    EconomicControllerBlockEntity controller() { return (EconomicControllerBlockEntity) game.level.getBlockEntity(controller); }
    TradeTerminalBlockEntity terminal() { return (TradeTerminalBlockEntity) game.level.getBlockEntity(terminal); }
    OrderInterfaceBlockEntity orderInterface() { return (OrderInterfaceBlockEntity) game.level.getBlockEntity(orderInterface); }
    PackageHatchBlockEntity hatch() { return (PackageHatchBlockEntity) game.level.getBlockEntity(hatch); }
    ItemVaultBlockEntity vault() { return (ItemVaultBlockEntity) game.level.getBlockEntity(vault); }

    /** How many of the item the player carries. */
    static int count(ServerPlayer player, net.minecraft.world.item.Item item) {
        int total = 0;
        // Walks every inventory slot, not just the hotbar.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
            if (player.getInventory().getItem(slot).is(item))
                total += player.getInventory().getItem(slot).getCount();
        return total;
    }

    /** The first carried stack of the item, or EMPTY. */
    static ItemStack find(ServerPlayer player, net.minecraft.world.item.Item item) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
            if (player.getInventory().getItem(slot).is(item))
                return player.getInventory().getItem(slot);
        return ItemStack.EMPTY;
    }

    /** Shop set up for selling: iron offered at 1.00 NC, terminal configured, the owner holding 10.00 NC. */
    TradeWorld selling() {
        offerFirstStockForSale();
        openTerminal(owner);
        click(owner, TradeTerminalMenu.BUTTON_CONFIGURE, TradeTerminalMenu.BUTTON_CLEAR_CART); // carts outlive a game
        owner.closeContainer();
        // Balances count tenths of NC, so 100 is 10.00 NC.
        controller().credit(owner, 100);
        return this;
    }

    /** Buys the iron with the terminal (cart +1 per click, then Confirm); returns the checkout message. */
    String buy(ServerPlayer player, int ingots) {
        openTerminal(player);
        // Cleared first so a cart kept from an earlier visit is not added to.
        click(player, TradeTerminalMenu.BUTTON_CLEAR_CART);
        for (int i = 0; i < ingots; i++)
            click(player, TradeTerminalMenu.BUTTON_PRODUCT_ADD_BASE);
        click(player, TradeTerminalMenu.BUTTON_CHECKOUT);
        return text(player.chatMessages);
    }

    /**
     * Returns the newest message's text, or an empty string for an empty list.
     */
    static String text(java.util.List<net.minecraft.network.chat.Component> messages) {
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }
}
