/*
 * Test fixture around a TestGame with one joined player, "Engineer". The three positions lie in a
 * row along x at y = 1. Rig.line places the limiter in the middle and then uses the motor and
 * crushing wheel items on its west and east faces, which puts them at MOTOR and LOAD. The other
 * helpers look up block entities by position, press limiter screen buttons through the controller,
 * and render goggle, chat, action-bar and display-board output as plain strings for assertions.
 */
package com.jalbevex.createnetworking.kinetics;

import java.util.ArrayList;
import java.util.List;

import com.jalbevex.createnetworking.TestGame;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterBlockEntity;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterMenu;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** A player facing east on a fresh server, with short-hands for the kinetic lines the tests build. */
class Rig {
    /**
     * MOTOR and LOAD are the cells directly west and east of LIMITER. These are where using an
     * item against the limiter's west and east faces places the block.
     */
    static final BlockPos MOTOR = new BlockPos(0, 1, 0), LIMITER = new BlockPos(1, 1, 0), LOAD = new BlockPos(2, 1, 0);
    final TestGame game = new TestGame();
    final ServerPlayer player;

    Rig(int permission) {
        // The permission level is passed on to the joining player, and some tests raise it to
        // reach operator-only actions.
        player = game.join("Engineer", permission);
        player.setYRot(-90);
        // Stands two and a half blocks south of the limiter, at z = 3.5, close enough to use items
        // on the line.
        player.setPos(1.5, 1, 3.5);
    }

    /** Creative motor (west), Network Limiter, crushing wheel (east), all placed from their items. */
    Rig line() {
        // The limiter goes down first so the motor and wheel can be placed against its faces. The
        // 20 ticks let the kinetic network form before any test reads speeds.
        game.place(player, ModItems.NETWORK_LIMITER.get(), LIMITER);
        use(AllBlocks.CREATIVE_MOTOR.get(), LIMITER, Direction.WEST);
        use(AllBlocks.CRUSHING_WHEEL.get(), LIMITER, Direction.EAST);
        game.tick(20);
        return this;
    }

    void use(ItemLike item, BlockPos against, Direction face) {
        game.useOn(player, new ItemStack(item), against, face);
    }

    @SuppressWarnings("unchecked")
    <T> T be(BlockPos pos) {
        return (T) game.level.getBlockEntity(pos);
    }

    NetworkLimiterBlockEntity limiter() {
        return be(LIMITER);
    }

    float speed(BlockPos pos) {
        return ((KineticBlockEntity) be(pos)).getSpeed();
    }

    /** The server half of a limiter screen button, after opening it with the Limiter Controller. */
    void button(int id) {
        button(LIMITER, id);
    }

    void button(BlockPos limiter, int id) {
        // An open menu is reused only when it belongs to this limiter. Otherwise the Limiter
        // Controller is used on the limiter's top face to open one.
        if (player.containerMenu == null || !((NetworkLimiterMenu) player.containerMenu).getBlockPos().equals(limiter))
            use(ModItems.LIMITER_CONTROLLER.get(), limiter, Direction.UP);
        // This is the server-side handler a screen button packet would reach, called directly with
        // the open menu's id.
        player.handleContainerButtonClick(player.containerMenu.containerId, id);
    }

    String goggles(BlockPos pos, boolean sneaking) {
        List<Component> lines = new ArrayList<>();
        ((IHaveGoggleInformation) be(pos)).addToGoggleTooltip(lines, sneaking);
        // Each tooltip line becomes one line of text, joined by newlines.
        return String.join("\n", lines.stream().map(Component::getString).toList());
    }

    List<String> chat() {
        return player.chatMessages.stream().map(Component::getString).toList();
    }

    String actionBar() {
        // Only the most recent action-bar message counts. An empty string means none was sent.
        return player.actionBarMessages.isEmpty() ? "" : player.actionBarMessages.getLast().getString();
    }

    /** The first two lines a Display Link on top of {@code source} writes to a six-wide Display Board (built once). */
    String display(BlockPos source, int sourceIndex) {
        // The board's anchor is at z = -8 in the source's x column, and the link goes on the block
        // above the source.
        BlockPos board = new BlockPos(source.getX(), 1, -8), link = source.above();
        if (!(be(link) instanceof DisplayLinkBlockEntity)) {
            // The first call places six boards from z = -8 to z = -3 and ticks 40 so they can join
            // into one display. The link item is then used on the board's south face and on top of
            // the source.
            for (int z = -8; z <= -3; z++)
                game.place(player, AllBlocks.DISPLAY_BOARD.get(), new BlockPos(source.getX(), 1, z));
            game.tick(40);
            ItemStack linkItem = new ItemStack(AllBlocks.DISPLAY_LINK.get());
            game.useOn(player, linkItem, board, Direction.SOUTH);
            game.useOn(player, linkItem, source, Direction.UP);
        }
        DisplayLinkBlockEntity linkBe = be(link);
        // Selects the source by index with 0 as the second configure argument. tickSource then
        // runs the source once, so the board changes without ticking the game.
        linkBe.configure(sourceIndex, 0);
        linkBe.tickSource();
        // Lines are read from the board controller, which holds the text for the joined display.
        // Only the first section of rows 0 and 1 is returned.
        FlapDisplayBlockEntity controller = ((FlapDisplayBlockEntity) be(board)).getController();
        return controller.getLines().get(0).getSections().get(0).getText().getString() + " | "
            + controller.getLines().get(1).getSections().get(0).getText().getString();
    }

    /** The colour of a row on the board {@link #display} wrote to (null is white). */
    DyeColor boardColour(BlockPos source, int row) {
        // Reads the row colour from the same board anchor at z = -8 that display writes to.
        return ((FlapDisplayBlockEntity) be(new BlockPos(source.getX(), 1, -8))).getController().colour[row];
    }
}
