/*
 * Covers Display Boards end to end: selecting them with an Economic Link item, binding them by
 * placing the link on the controller, the text the controller paints on them, the statuses
 * reported when they fail, the Screens-tab actions, and the client outline shown while the link is
 * held. Boards come from Bank.board as rows facing south, and bindBoards or direct useOn calls
 * perform the selection. Board text is read back with Bank.lines, which takes the first section of
 * each line.
 */
package com.jalbevex.createnetworking.controller;

import static com.jalbevex.createnetworking.content.economics.controller.EconomicControllerMenu.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity.ScreenStatus;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

/** Display Boards selected with the Economic Link item, bound on the controller, driven and managed. */
class DisplayBoardTest {
    /**
     * West end of the board used by most tests here and by ControllerScreenTest.
     */
    static final BlockPos BOARD = new BlockPos(2, 1, -3);

    @Test
    void selectedBoardsAreBoundByPlacingTheLinkOnTheControllerAndRepaintedEvery20Ticks() {
        Bank bank = new Bank();
        FlapDisplayBlockEntity board = bank.board(BOARD, 3, true);
        ItemStack link = new ItemStack(ModItems.ECONOMIC_LINK.get());

        bank.game.useOn(bank.owner, link, BOARD.relative(Direction.EAST, 2), Direction.SOUTH); // any block of the board
        assertEquals("Screen selected. 1 selected.", bank.lastActionBar(bank.owner));
        // Clicking the board's west end after selecting it through its eastmost block deselects
        // it, so the selection is per board, not per block.
        bank.game.useOn(bank.owner, link, BOARD, Direction.SOUTH);
        assertEquals("Screen removed. 0 selected.", bank.lastActionBar(bank.owner));
        bank.game.useOn(bank.owner, link, BOARD, Direction.SOUTH);
        // Placing the link on top of the controller binds the one board that is selected again.
        bank.game.useOn(bank.owner, link, bank.controllerPos, Direction.UP);
        assertEquals("Economic Link bound 1 logical screen.", bank.lastActionBar(bank.owner));

        // After 20 ticks the board shows the owner's name and BANK ONLINE, coloured yellow and
        // lime.
        bank.game.tick(20);
        assertEquals(List.of("Banker", "BANK ONLINE"), Bank.lines(board));
        assertArrayEquals(new DyeColor[] {DyeColor.YELLOW, DyeColor.LIME}, board.colour);
        // Text written on the board by hand is replaced at the next 20-tick repaint.
        board.applyTextManually(1, Component.literal("SCRIBBLE"));
        bank.game.tick(20);
        assertEquals("BANK ONLINE", Bank.lines(board).get(1));
    }

    @Test
    void unpoweredMissingChangedAndConflictingBoardsAreReported() {
        Bank bank = new Bank();
        // Four one-wide boards, each set up for one status: fine, unpowered, widened later, and
        // broken later.
        BlockPos unpowered = new BlockPos(-3, 1, -3), changed = new BlockPos(2, 1, -5), missing = new BlockPos(-3, 1, -5);
        bank.board(BOARD, 1, true);
        bank.board(unpowered, 1, false);
        bank.board(changed, 1, true);
        bank.board(missing, 1, true);
        bank.bindBoards(BOARD, unpowered, changed, missing);
        ServerPlayer rival = bank.game.join("Rival", 0);
        BlockPos rivalPos = new BlockPos(0, 1, 3);
        bank.game.place(rival, ModItems.ECONOMIC_CONTROLLER.get(), rivalPos);
        ItemStack rivalLink = new ItemStack(ModItems.ECONOMIC_LINK.get());
        // The rival selects BOARD after the Banker has bound it. The rival's binding reports the
        // conflict and names the Banker's controller at 0, 1, 0, while the Banker's binding stays
        // ONLINE.
        bank.game.useOn(rival, rivalLink, BOARD, Direction.SOUTH);
        bank.game.useOn(rival, rivalLink, rivalPos, Direction.UP);

        bank.game.place(bank.owner, AllBlocks.DISPLAY_BOARD.get(), changed.relative(Direction.EAST));
        bank.owner.gameMode.destroyBlock(missing);
        bank.game.tick(20);

        EconomicControllerBlockEntity rivals = (EconomicControllerBlockEntity) bank.game.level.getBlockEntity(rivalPos);
        assertEquals(ScreenStatus.CONTROLLER_CONFLICT, rivals.getScreenBinding(0).getStatus());
        assertEquals("Claimed by controller at 0, 1, 0", rivals.getScreenBinding(0).getStatusDetail());
        // Statuses come back in binding order, which matches the order passed to bindBoards.
        assertEquals(List.of(ScreenStatus.ONLINE, ScreenStatus.UNPOWERED, ScreenStatus.STRUCTURE_CHANGED, ScreenStatus.SCREEN_MISSING),
                bank.controller().getScreenBindings().stream().map(EconomicControllerBlockEntity.ScreenBinding::getStatus).toList());

        bank.owner.gameMode.destroyBlock(bank.controllerPos.above()); // the screen link
        // No tick runs in between, so the status changes as soon as the link block is broken.
        assertEquals(ScreenStatus.LINK_MISSING, bank.controller().getScreenBinding(0).getStatus());
    }

    @Test
    void screensTabRenamesCyclesIdentifiesAndRemovesABoard() {
        Bank bank = new Bank();
        FlapDisplayBlockEntity board = bank.board(BOARD, 3, true);
        bank.bindBoards(BOARD);
        bank.open();

        bank.click(BUTTON_SELECT_SCREEN_BASE);
        // The name typed for screen 0 is the one drawn later while identifying.
        bank.type("Lobby", BUTTON_SCREEN_NAME_CLEAR, BUTTON_SCREEN_NAME_APPEND_BASE, BUTTON_SAVE_SCREEN_NAME);
        assertEquals("Lobby", bank.controller().getScreenBinding(0).getName());
        // One mode cycle switches screen 0 to the cash reserve, which is redrawn at once with a
        // zero balance.
        bank.click(BUTTON_SELECT_SCREEN_BASE, BUTTON_CYCLE_MODE);
        assertEquals(List.of("CASH RESERVE", "0.00 NC"), Bank.lines(board));
        // Identify replaces the board text with the screen number and name until the timer ends
        // and the cash reserve returns.
        bank.click(BUTTON_IDENTIFY_ALL);
        assertEquals(List.of("SCREEN 01", "Lobby"), Bank.lines(board));
        bank.game.tick(220); // identify lasts 200 ticks, checked every 20
        assertEquals(List.of("CASH RESERVE", "0.00 NC"), Bank.lines(board));

        bank.click(BUTTON_SELECT_SCREEN_BASE, BUTTON_REMOVE_SCREEN);
        assertEquals(0, bank.controller().getScreenCount());
        assertEquals(List.of("", ""), Bank.lines(board));
        assertFalse(board.manualLines[0]);
    }

    @Test
    void theClientOutlinesTheSelectedBoardInGoldWhileTheLinkIsHeld() {
        Bank bank = new Bank();
        Minecraft client = bank.game.startClient(bank.owner);
        bank.board(BOARD, 3, true);
        ItemStack link = new ItemStack(ModItems.ECONOMIC_LINK.get());
        bank.game.useOn(bank.owner, link, BOARD, Direction.SOUTH);
        // Two client ticks run before the outline is looked up.
        client.tick();
        client.tick();

        // The outline key is the fixed prefix plus the board's BlockPos.asLong, so each board has
        // its own outline.
        Outliner.OutlineParams outline = Outliner.getInstance().getOutlines().get("create_networking_economic_screen_" + BOARD.asLong());
        // Colour expected for the gold outline.
        assertEquals(0xE7B75B, outline.getColour());
        AABB box = outline.getBox();
        // The box runs from x 2 to x 5, covering three blocks from the west end at x 2. It is one
        // block high, from y 1 to 2, and one deep, from z -3 to -2.
        assertEquals(List.of(2.0, 1.0, -3.0, 5.0, 2.0, -2.0), List.of(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ));
    }
}
