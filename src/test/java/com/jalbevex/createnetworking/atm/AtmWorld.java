package com.jalbevex.createnetworking.atm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalbevex.createnetworking.TestGame;
import com.jalbevex.createnetworking.content.economics.atm.AtmBlockEntity;
import com.jalbevex.createnetworking.content.economics.atm.AtmMenu;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** A bank as a player builds it: an Economic Controller and an ATM placed from items, linked with the Network Connector. */
class AtmWorld {
    final TestGame game = new TestGame();
    final ServerPlayer owner = game.join("Owner", 0);
    /**
     * The controller sits two blocks east of the ATM.
     */
    final BlockPos controllerPos = new BlockPos(2, 1, 0), atmPos = new BlockPos(0, 1, 0);
    /** The owner's client, where a test plays the ATM screen. */
    Minecraft mc;

    AtmWorld() {
        game.place(owner, ModItems.ECONOMIC_CONTROLLER.get(), controllerPos);
        game.place(owner, ModItems.ATM.get(), atmPos);
    }

    /**
     * Looked up on every call; the cast throws if another kind of block entity stands at atmPos.
     */
    AtmBlockEntity atm() { return (AtmBlockEntity) game.level.getBlockEntity(atmPos); }

    EconomicControllerBlockEntity controller() { return (EconomicControllerBlockEntity) game.level.getBlockEntity(controllerPos); }

    /** Network Connector: click the ATM, then the controller. */
    void link() {
        // The same connector stack is used on both blocks, the ATM first.
        ItemStack connector = new ItemStack(ModItems.NETWORK_CONNECTOR.get());
        game.useOn(owner, connector, atmPos, Direction.UP);
        game.useOn(owner, connector, controllerPos, Direction.UP);
    }

    /** The owner right-clicks the unconfigured ATM, waits out the boot, types a bank name and saves. */
    void setUp(String name) {
        rightClick(owner);
        // 40 ticks covers the boot, which ends by tick 36 in AtmSetupTest.
        game.tick(40);
        click(owner, AtmMenu.BUTTON_NAME_CLEAR);
        for (char c : name.toCharArray())
            click(owner, AtmMenu.BUTTON_NAME_APPEND_BASE + c);
        click(owner, AtmMenu.BUTTON_SAVE_SETUP);
    }

    void rightClick(ServerPlayer player) { game.useOn(player, ItemStack.EMPTY, atmPos, Direction.NORTH); }

    /** The player inserts the card; the session menu opens after the boot. */
    void insert(ServerPlayer player, ItemStack card) {
        game.useOn(player, card, atmPos, Direction.NORTH);
        game.tick(40);
    }

    ItemStack card() { return new ItemStack(ModItems.BANK_CARD_BLUE.get()); }

    /**
     * Goes to whatever menu the player has open, as the client's button packet would.
     */
    void click(ServerPlayer player, int buttonId) { player.handleContainerButtonClick(player.containerMenu.containerId, buttonId); }

    void give(ServerPlayer player, ItemLike item, int count) { player.getInventory().add(new ItemStack(item, count)); }

    int count(ServerPlayer player, ItemLike item) {
        int total = 0;
        // Sums every slot, so a stack split across slots still counts in full.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
            if (player.getInventory().getItem(slot).is(item.asItem()))
                total += player.getInventory().getItem(slot).getCount();
        return total;
    }

    java.util.List<String> names(ServerPlayer player, ItemLike item) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
            if (player.getInventory().getItem(slot).is(item.asItem()))
                names.add(player.getInventory().getItem(slot).getHoverName().getString());
        return names;
    }

    static byte[] png(int width, int height, int rgb) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Only pixel (0,0) gets the colour; a new TYPE_INT_RGB image starts all black.
        image.setRGB(0, 0, rgb);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String last(java.util.List<net.minecraft.network.chat.Component> messages) {
        // With no messages yet this returns an empty string instead of the exception getLast()
        // throws on an empty list.
        return messages.isEmpty() ? "" : messages.getLast().getString();
    }

    /** Linked bank with the owner's session open on the owner's client. */
    static AtmWorld inSession() {
        AtmWorld bank = new AtmWorld();
        // The client starts before the link and the card are used.
        bank.mc = bank.game.startClient(bank.owner);
        bank.link();
        bank.insert(bank.owner, bank.card());
        return bank;
    }

    /** The owner's client starts on the open ATM screen and clicks its settings cog (28 wide at (210,210)). */
    void openSettings() {
        mc = game.startClient(owner);
        rightClick(owner);
        mc.tick();
        AbstractWidget deposit = mc.widget("Deposit");
        // The panel's origin is the Deposit button less (14, 58); the cog's centre is that origin
        // plus (224, 224), which is (210, 210) plus half of its 28.
        double[] cog = mc.screen.screenPointFor(deposit.getX() - 14 + 224, deposit.getY() - 58 + 224);
        // Fails the test if the screen did not consume the click.
        assertTrue(mc.screen.mouseClicked(cog[0], cog[1], 0));
    }

    /** On the owner's screen, once the server has synced the inventory: clicks the slot of the inventory rows holding that item. */
    void clickStack(ItemLike item, boolean shift) {
        // A give() made just before is only in the client's slots after a server tick.
        game.tick(1);
        var slots = mc.player.containerMenu.slots;
        // Starts at 36 to skip the slots before the inventory rows.
        for (int index = 36; index < slots.size(); index++)
            if (slots.get(index).getItem().is(item.asItem())) {
                mc.clickSlot(index, shift);
                return;
            }
        throw new AssertionError("no " + item + " in the inventory");
    }

    /** The owner's screen: Deposit, each note picked up and put into the next deposit slot, Confirm Deposit. */
    void deposit(ItemLike... notes) {
        mc.clickWidget("Deposit");
        for (int slot = 0; slot < notes.length; slot++) {
            give(owner, notes[slot], 1);
            clickStack(notes[slot], false);
            // The carried note goes into menu slot 0, 1, ... in the order the notes are given.
            mc.clickSlot(slot, false);
        }
        mc.clickWidget("Confirm Deposit");
    }

    /** Right-clicks the ATM with the card and returns the action-bar answer. */
    String tryCard(ServerPlayer player, ItemStack card) {
        game.useOn(player, card, atmPos, Direction.NORTH);
        return last(player.actionBarMessages);
    }

    /** Finish Session, wait for the card slot, take the card: it is removed from the inventory and returned. */
    ItemStack takeCardBack(ServerPlayer player) {
        click(player, AtmMenu.BUTTON_FINISH_SESSION);
        // 12 ticks for the card slot to come up before the right-click takes the card.
        game.tick(12);
        rightClick(player);
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
            if (player.getInventory().getItem(slot).getItem() instanceof com.jalbevex.createnetworking.content.economics.item.BankCardItem)
                return player.getInventory().removeItemNoUpdate(slot);
        throw new AssertionError("no card came back");
    }
}
