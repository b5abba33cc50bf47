package com.jalbevex.createnetworking.controller;

import java.util.ArrayList;
import java.util.List;

import com.jalbevex.createnetworking.TestGame;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.content.economics.link.EconomicLinkBlockEntity;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlockEntity;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;
import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;
import com.simibubi.create.content.trains.display.FlapDisplaySection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** A bank site in a fresh world: an owner who placed an Economic Controller, and the player's moves around it. */
class Bank {
    final TestGame game = new TestGame();
    final ServerPlayer owner = game.join("Banker", 0);
    final BlockPos controllerPos = new BlockPos(0, 1, 0);
    final ItemStack connector = new ItemStack(ModItems.NETWORK_CONNECTOR.get());

    Bank() {
        owner.setYRot(180); // facing north
        game.place(owner, ModItems.ECONOMIC_CONTROLLER.get(), controllerPos);
    }

    EconomicControllerBlockEntity controller() {
        return (EconomicControllerBlockEntity) game.level.getBlockEntity(controllerPos);
    }

    void rightClick(ServerPlayer player, BlockPos pos) {
        game.useOn(player, ItemStack.EMPTY, pos, Direction.UP);
    }

    String lastActionBar(ServerPlayer player) {
        List<Component> messages = player.actionBarMessages;
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }

    /** Opens the controller GUI as the owner and returns the container id. */
    int open() {
        rightClick(owner, controllerPos);
        return owner.containerMenu.containerId;
    }

    void click(int... ids) {
        for (int id : ids)
            owner.handleContainerButtonClick(owner.containerMenu.containerId, id);
    }

    /** What the screen sends for a typed name: clear, one id per character, save. */
    void type(String text, int clearId, int appendBase, int saveId) {
        click(clearId);
        for (char c : text.toCharArray())
            click(appendBase + c);
        click(saveId);
    }

    /** A row of Display Boards facing south, west end at {@code west}; powered by a creative motor when asked. */
    FlapDisplayBlockEntity board(BlockPos west, int width, boolean powered) {
        for (int i = 0; i < width; i++)
            game.place(owner, AllBlocks.DISPLAY_BOARD.get(), west.relative(Direction.EAST, i));
        if (powered)
            game.useOn(owner, new ItemStack(AllBlocks.CREATIVE_MOTOR.get()), west, Direction.WEST);
        game.tick(2);
        return (FlapDisplayBlockEntity) game.level.getBlockEntity(west);
    }

    /** Selects the boards with an Economic Link item, then places that link on top of the controller. */
    EconomicLinkBlockEntity bindBoards(BlockPos... boards) {
        ItemStack link = new ItemStack(ModItems.ECONOMIC_LINK.get());
        for (BlockPos board : boards)
            game.useOn(owner, link, board, Direction.SOUTH);
        game.useOn(owner, link, controllerPos, Direction.UP);
        return (EconomicLinkBlockEntity) game.level.getBlockEntity(controllerPos.above());
    }

    static List<String> lines(FlapDisplayBlockEntity board) {
        List<String> lines = new ArrayList<>();
        board.getLines().forEach(line -> {
            FlapDisplaySection section = line.getSections().get(0);
            lines.add(section.getText() == null ? "" : section.getText().getString());
        });
        return lines;
    }

    /** An item vault holding the given stacks, with an Economic Link placed on its east face. */
    EconomicLinkBlockEntity storage(BlockPos vaultPos, ItemStack... contents) {
        game.place(owner, AllBlocks.ITEM_VAULT.get(), vaultPos);
        ItemVaultBlockEntity vault = (ItemVaultBlockEntity) game.level.getBlockEntity(vaultPos);
        for (int i = 0; i < contents.length; i++)
            vault.getInventoryOfBlock().setStackInSlot(i, contents[i]);
        game.useOn(owner, new ItemStack(ModItems.ECONOMIC_LINK.get()), vaultPos, Direction.EAST);
        return (EconomicLinkBlockEntity) game.level.getBlockEntity(vaultPos.relative(Direction.EAST));
    }

    /** A packager on top of the vault and a Stock Link on top of the packager. */
    PackagerLinkBlockEntity stockLink(BlockPos vaultPos) {
        game.useOn(owner, new ItemStack(AllBlocks.PACKAGER.get()), vaultPos, Direction.UP);
        game.useOn(owner, new ItemStack(AllBlocks.STOCK_LINK.get()), vaultPos.above(), Direction.UP);
        return (PackagerLinkBlockEntity) game.level.getBlockEntity(vaultPos.relative(Direction.UP, 2));
    }

    /** Network Connector: click the first block, then the second. */
    void connect(BlockPos first, BlockPos second) {
        game.useOn(owner, connector, first, Direction.UP);
        game.useOn(owner, connector, second, Direction.UP);
    }

    void placeItem(ItemLike item, BlockPos pos) {
        game.place(owner, item, pos);
    }
}
