/*
 * Checks the client path of each block screen. The player right-clicks a block on the server, the
 * server runs a set number of ticks, the client ticks once to build its menu and screen, and
 * renderFrame returns the drawn text for the assertions. connectToController adds a claimed
 * controller linked to a device. Edits made on a screen are checked both on the server block
 * entity and in the next rendered frame.
 */
package com.jalbevex.createnetworking.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jalbevex.createnetworking.TestGame;
import com.jalbevex.createnetworking.content.economics.atm.AtmBlockEntity;
import com.jalbevex.createnetworking.content.economics.atm.AtmDisplayState;
import com.jalbevex.createnetworking.content.economics.atm.AtmScreen;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerScreen;
import com.jalbevex.createnetworking.content.economics.link.EconomicLinkScreen;
import com.jalbevex.createnetworking.content.economics.orderinterface.OrderInterfaceScreen;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalScreen;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterBlockEntity;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterMenu;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterScreen;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.AllBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Each of the six screens opened from a right-click on its block: server openMenu, client menu from the extra data, screen. */
class BlockScreensTest {
    /**
     * These are instance fields, so by JUnit's default lifecycle each test method gets its own
     * game, player and client.
     */
    private final TestGame game = new TestGame();
    private final ServerPlayer player = game.join("Alice", 0);
    private final Minecraft mc = game.startClient(player);
    /**
     * The position where connectToController places the controller.
     */
    private final BlockPos controller = new BlockPos(0, 1, 2);

    /** Right-clicks the block with the stack, lets the server and the client run, and returns what the screen draws. */
    private List<String> open(BlockPos pos, ItemStack held, int serverTicks) {
        game.useOn(player, held, pos, Direction.NORTH);
        game.tick(serverTicks);
        mc.tick();
        return mc.renderFrame(0, 0);
    }

    private void connectToController(ItemLike device, BlockPos pos) {
        game.place(player, ModItems.ECONOMIC_CONTROLLER.get(), controller);
        // Opening the new controller once claims it for the player, and the menu is closed before
        // the device is placed and linked.
        open(controller, ItemStack.EMPTY, 1); // claims it
        player.closeContainer();
        game.place(player, device, pos);
        // The device is clicked first and then the controller, the same order AtmWorld.link uses.
        ItemStack connector = new ItemStack(ModItems.NETWORK_CONNECTOR.get());
        game.useOn(player, connector, pos, Direction.NORTH);
        game.useOn(player, connector, controller, Direction.NORTH);
    }

    @Test
    void limiterScreenShowsTheNetworkAndSavesATypedLimit() {
        // With a yaw of -90, the motor goes on the limiter's west face and the crushing wheel on
        // its east face. Twenty ticks run before the screen is expected to read 16 RPM and 128 /
        // 256 SU.
        player.setYRot(-90);
        BlockPos pos = new BlockPos(1, 1, 0);
        game.place(player, ModItems.NETWORK_LIMITER.get(), pos);
        game.useOn(player, new ItemStack(AllBlocks.CREATIVE_MOTOR.get()), pos, Direction.WEST);
        game.useOn(player, new ItemStack(AllBlocks.CRUSHING_WHEEL.get()), pos, Direction.EAST);
        game.tick(20);
        List<String> text = open(pos, new ItemStack(ModItems.LIMITER_CONTROLLER.get()), 1);
        assertInstanceOf(NetworkLimiterScreen.class, mc.screen);
        assertInstanceOf(NetworkLimiterMenu.class, mc.player.containerMenu);
        assertTrue(text.containsAll(List.of("Owner", "Alice", "16 RPM", "128 / 256 SU")), text.toString());

        // The limit box is on the Contract tab. After typing, the server gets a tick and the
        // client another before Overview is expected to draw the new limit.
        mc.clickWidget("Contract");
        mc.clickWidget("SU Limit");
        for (int i = 0; i < 3; i++)
            mc.pressKey(259);
        mc.typeText("100");
        mc.pressKey(257);
        game.tick(1);
        mc.tick();
        mc.clickWidget("Overview");
        assertEquals(100, ((NetworkLimiterBlockEntity) game.level.getBlockEntity(pos)).getSuLimit());
        assertTrue(mc.renderFrame(0, 0).stream().anyMatch(line -> line.endsWith("/ 100 SU")));
    }

    /**
     * Thirty server ticks are too few to finish the boot, so no screen opens and the client's
     * block shows PROCESSING. Ten more ticks open the setup screen, whose first line is its title.
     */
    @Test
    void atmScreenOpensAfterTheBootAndRunsTheFirstSetup() {
        BlockPos pos = new BlockPos(2, 1, 0);
        game.place(player, ModItems.ATM.get(), pos);
        game.tick(1);
        open(pos, ItemStack.EMPTY, 30);
        assertNull(mc.screen);
        assertEquals(AtmDisplayState.PROCESSING, ((AtmBlockEntity) mc.level.getBlockEntity(pos)).getDisplayState()); // the boot shows
        List<String> text = open(pos, ItemStack.EMPTY, 10);
        assertInstanceOf(AtmScreen.class, mc.screen);
        assertEquals("ATM Setup", text.getFirst());

        mc.clickWidget("Bank name");
        for (int i = 0; i < 9; i++)
            mc.pressKey(259);
        mc.typeText("Jal Bank");
        // Finish Setup saves the name. With no controller linked, the frame then starts with the
        // name followed by the missing-connection line.
        mc.clickWidget("Finish Setup");
        game.tick(1);
        mc.tick();
        AtmBlockEntity atm = (AtmBlockEntity) game.level.getBlockEntity(pos);
        assertTrue(atm.isConfigured());
        assertEquals(List.of("Jal Bank", "No Economic Controller connection"), mc.renderFrame(0, 0).subList(0, 2));
    }

    /**
     * Opening a newly placed controller claims it, so the screen lists Alice with the short
     * network id and a 0.00 NC reserve.
     */
    @Test
    void controllerScreenShowsTheClaimedOwnerAndNetwork() {
        game.place(player, ModItems.ECONOMIC_CONTROLLER.get(), controller);
        List<String> text = open(controller, ItemStack.EMPTY, 1);
        assertInstanceOf(EconomicControllerScreen.class, mc.screen);
        String network = ((EconomicControllerBlockEntity) game.level.getBlockEntity(controller)).getShortNetworkId();
        assertTrue(text.containsAll(List.of("Owner", "Alice", "Network", network, "Reserve", "0.00 NC")), text.toString());
    }

    @Test
    void economicLinkScreenShowsItsStatusAndTheSavedName() {
        BlockPos pos = new BlockPos(2, 1, 0);
        game.place(player, ModItems.ECONOMIC_LINK.get(), pos);
        List<String> text = open(pos, ItemStack.EMPTY, 1);
        assertInstanceOf(EconomicLinkScreen.class, mc.screen);
        assertTrue(text.containsAll(List.of("Parent: None", "Status: Not configured")), text.toString());

        // The name is checked only after the screen is closed and reopened, so the value comes
        // from the synced block, not from the old text box.
        mc.clickWidget("Link name");
        mc.typeText("Ore Vault");
        mc.clickWidget("Save Name");
        game.tick(1);
        mc.player.closeContainer();
        game.tick(1);
        assertEquals("Ore Vault", open(pos, ItemStack.EMPTY, 1).getFirst()); // the new screen's box, filled from the synced block
    }

    /**
     * The last three lines show the owner, the pickup station count and the link state.
     */
    @Test
    void tradeTerminalScreenShowsItsControllerLink() {
        BlockPos pos = new BlockPos(2, 1, 2);
        connectToController(ModItems.TRADE_TERMINAL.get(), pos);
        List<String> text = open(pos, ItemStack.EMPTY, 1);
        assertInstanceOf(TradeTerminalScreen.class, mc.screen);
        assertEquals(List.of("Alice", "0 Pickup Stations", "Connected"), text.subList(text.size() - 3, text.size()));
    }

    @Test
    void orderInterfaceScreenShowsItsPickupStation() {
        BlockPos pos = new BlockPos(-2, 1, 2);
        // A package hatch is placed on the order interface's west side before linking, and the
        // screen is then expected to show station 01.
        game.place(player, ModItems.PACKAGE_HATCH.get(), pos.relative(Direction.WEST));
        connectToController(ModItems.ORDER_INTERFACE.get(), pos);
        List<String> text = open(pos, ItemStack.EMPTY, 1);
        assertInstanceOf(OrderInterfaceScreen.class, mc.screen);
        assertTrue(text.containsAll(List.of("STATION 01  ·  Pickup Station 01", "NO ACTIVE ORDERS")), text.toString());
    }
}
