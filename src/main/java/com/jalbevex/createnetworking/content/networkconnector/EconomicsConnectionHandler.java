/*
 * Lets the network connector tool wire economics blocks together in Transfer Pair mode.
 * supportsFirst and supportsPair decide which clicks and pairs are accepted, and validateSelection
 * checks ownership of each clicked block. connect sorts a pair into one of three shapes: an
 * Economic Link with a Create Stock Link (either order), a child Economic Link with a parent Link,
 * or an Economic Controller with a device (either order). clear undoes one block's connections.
 * The handler keeps no state of its own; every link is stored on the block entities, and each
 * affected controller has its market data refreshed after storage changes.
 */
package com.jalbevex.createnetworking.content.networkconnector;

import com.jalbevex.createnetworking.content.economics.atm.AtmBlockEntity;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.content.economics.link.EconomicLinkBlockEntity;
import com.jalbevex.createnetworking.content.economics.link.EconomicLinkMode;
import com.jalbevex.createnetworking.content.economics.orderinterface.OrderInterfaceBlockEntity;
import com.jalbevex.createnetworking.content.economics.packagehatch.PackageHatchBlockEntity;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalBlockEntity;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlockEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

public class EconomicsConnectionHandler implements NetworkConnectionHandler {

    /**
     * Stable identifier that id() returns for this handler.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "createnetworking", "economics_connection");

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public boolean supportsFirst(BlockEntity blockEntity, NetworkConnectorMode mode) {
        // A Create Stock Link is accepted as a first click so it can be picked before its Economic
        // Link. A Package Hatch is not accepted here; it joins only through its adjacent Order
        // Interface.
        return mode == NetworkConnectorMode.TRANSFER_PAIR && (isDevice(blockEntity)
                || blockEntity instanceof EconomicControllerBlockEntity
                || blockEntity instanceof PackagerLinkBlockEntity);
    }

    @Override
    public boolean supportsPair(BlockEntity first, BlockEntity second, NetworkConnectorMode mode) {
        if (mode != NetworkConnectorMode.TRANSFER_PAIR) return false;
        // For two Economic Links the order matters: connect treats the first click as the child
        // and the second as the parent.
        if (first instanceof EconomicLinkBlockEntity && second instanceof EconomicLinkBlockEntity) return true;
        if (first instanceof EconomicLinkBlockEntity && second instanceof PackagerLinkBlockEntity) return true;
        if (first instanceof PackagerLinkBlockEntity && second instanceof EconomicLinkBlockEntity) return true;
        // Economic Links count as devices, so a Link paired with a Controller in either order
        // becomes a root storage branch.
        if (isDevice(first) && second instanceof EconomicControllerBlockEntity) return true;
        if (first instanceof EconomicControllerBlockEntity && isDevice(second)) return true;
        return false;
    }

    /**
     * Returns null when the block may be used, otherwise a message explaining why not. Each block
     * type is checked against its own owner test. Types not listed here, such as a Create Stock
     * Link, pass without any ownership check.
     */
    @Override
    public Component validateSelection(Player player, BlockEntity blockEntity, NetworkConnectorMode mode, boolean firstSelection) {
        if (mode != NetworkConnectorMode.TRANSFER_PAIR) {
            return Component.literal("Use Transfer Pair mode for economics-device connections.").withStyle(ChatFormatting.YELLOW);
        }
        if (blockEntity instanceof AtmBlockEntity atm && !atm.canPlayerConfigure(player)) {
            return deniedMessage("ATM");
        }
        if (blockEntity instanceof TradeTerminalBlockEntity terminal && !terminal.canPlayerConfigure(player)) {
            return deniedMessage("Trade Terminal");
        }
        if (blockEntity instanceof OrderInterfaceBlockEntity orderInterface && !orderInterface.canPlayerConfigure(player)) {
            return deniedMessage("Order Interface");
        }
        if (blockEntity instanceof PackageHatchBlockEntity hatch && !hatch.canPlayerConfigure(player)) {
            return deniedMessage("Package Hatch");
        }
        if (blockEntity instanceof EconomicLinkBlockEntity link && !link.canPlayerConfigure(player)) {
            return deniedMessage("Economic Link");
        }
        if (blockEntity instanceof EconomicControllerBlockEntity controller && !controller.canPlayerConfigure(player)) {
            return deniedMessage("Economic Controller");
        }
        return null;
    }

    @Override
    public Component firstSelectionMessage(BlockEntity first, NetworkConnectorMode mode) {
        if (first instanceof AtmBlockEntity) {
            return Component.literal("ATM selected. Click an Economic Controller.").withStyle(ChatFormatting.AQUA);
        }
        if (first instanceof TradeTerminalBlockEntity) {
            return Component.literal("Trade Terminal selected. Click an Economic Controller.").withStyle(ChatFormatting.AQUA);
        }
        if (first instanceof OrderInterfaceBlockEntity) {
            return Component.literal("Pickup Station selected. Click an Economic Controller.").withStyle(ChatFormatting.AQUA);
        }
        if (first instanceof EconomicLinkBlockEntity) {
            return Component.literal("Economic Link selected. Click its parent Link, Controller or native Create Stock Link.").withStyle(ChatFormatting.AQUA);
        }
        if (first instanceof PackagerLinkBlockEntity) {
            return Component.literal("Create Stock Link selected. Click the Economic Link for that storage branch.").withStyle(ChatFormatting.AQUA);
        }
        // Fallback text for any other first block. Given supportsFirst, that can only be an
        // Economic Controller.
        return Component.literal("Economic Controller selected. Click an ATM, Trade Terminal, Order Interface or root Economic Link.").withStyle(ChatFormatting.AQUA);
    }

    @Override
    public ConnectionResult connect(ServerLevel level, Player player, BlockPos firstPos, BlockEntity first, BlockPos secondPos, BlockEntity second, NetworkConnectorMode mode) {
        // Both click orders reach connectStockLink with the arguments sorted into (link,
        // stockLink).
        if (first instanceof EconomicLinkBlockEntity link && second instanceof PackagerLinkBlockEntity stockLink) {
            return connectStockLink(level, player, link, stockLink);
        }
        if (first instanceof PackagerLinkBlockEntity stockLink && second instanceof EconomicLinkBlockEntity link) {
            return connectStockLink(level, player, link, stockLink);
        }
        if (first instanceof EconomicLinkBlockEntity child && second instanceof EconomicLinkBlockEntity parent) {
            return connectLinkToLink(level, player, child, parent);
        }
        // The controller may be either click; the other block is the device. If neither is a
        // controller, device falls back to first and the next line returns notHandled before it is
        // used.
        EconomicControllerBlockEntity controller = first instanceof EconomicControllerBlockEntity firstController ? firstController
                : second instanceof EconomicControllerBlockEntity secondController ? secondController : null;
        BlockEntity device = controller == first ? second : first;
        if (controller == null) return ConnectionResult.notHandled();
        if (device instanceof AtmBlockEntity atm) {
            // Any existing controller link is cut first, then the controller and the ATM each
            // store the other's position.
            atm.disconnectControllerLink(level);
            controller.linkAtm(atm.getBlockPos());
            atm.connectController(controller.getBlockPos());
            controller.applyNetworkBrandingToDevices(false);
            return success("ATM connected to Economic Controller.");
        }
        if (device instanceof TradeTerminalBlockEntity terminal) {
            terminal.disconnectControllerLink(level);
            controller.linkTradeTerminal(terminal.getBlockPos());
            terminal.connectController(controller.getBlockPos());
            controller.applyNetworkBrandingToDevices(false);
            return success("Trade Terminal connected to Economic Controller.");
        }
        if (device instanceof OrderInterfaceBlockEntity orderInterface) {
            // A Pickup Station needs a Package Hatch directly beside the Order Interface, owned by
            // the same player. hasOwner is checked before getOwnerUuid is compared, so neither
            // UUID is read while unset.
            PackageHatchBlockEntity hatch = orderInterface.findAdjacentHatch();
            if (hatch == null) return failure("Place a Package Hatch directly beside the Order Interface.");
            if (!hatch.canPlayerConfigure(player)) return failure("You do not own the adjacent Package Hatch.");
            if (!orderInterface.hasOwner() || !hatch.hasOwner() || !orderInterface.getOwnerUuid().equals(hatch.getOwnerUuid())) {
                return failure("Order Interface and Package Hatch must have the same owner.");
            }
            // The old link is cut before registration is attempted, so if linkPickupStation
            // returns null the Order Interface ends up with no controller link.
            orderInterface.disconnectControllerLink(level);
            if (controller.linkPickupStation(orderInterface, hatch, player) == null) {
                return failure("The Pickup Station could not be registered.");
            }
            controller.applyNetworkBrandingToDevices(false);
            return success("Pickup Station connected to Economic Controller.");
        }
        if (device instanceof EconomicLinkBlockEntity link) {
            if (link.getMode() == EconomicLinkMode.SCREEN) {
                return failure("This Economic Link is reserved for Display Board screens.");
            }
            // Detaching first removes the link from any previous parent or controller, so it sits
            // in exactly one place in the hierarchy.
            link.detachFromNetwork(level);
            if (!controller.linkStorageLink(link, player)) {
                return failure("The Economic Link could not be registered as a root storage branch.");
            }
            // The branch is reconciled first so that the stock and logistics refreshes see its new
            // contents.
            controller.reconcileStorageLink(link);
            controller.getMarketData().refreshStock();
            controller.getMarketData().refreshLogisticsStatus();
            // Both outcomes count as success. A link without local inventory becomes a relay and
            // gets a yellow notice instead of a green one.
            if (link.isStorageOnline()) {
                return success("Root storage branch connected: " + link.getStorageSlotCount() + " local inventory slots detected.");
            }
            return ConnectionResult.success(Component.literal("Root relay connected. It has no local inventory, but child links are supported.")
                    .withStyle(ChatFormatting.YELLOW));
        }
        return ConnectionResult.notHandled();
    }

    /**
     * Binds a Create Stock Link to an Economic Link. It fails unless the player can configure the
     * Economic Link, the link is not a screen, and the stock link has a behaviour, a frequency id
     * and an attached Packager.
     */
    private static ConnectionResult connectStockLink(ServerLevel level, Player player,
                                                     EconomicLinkBlockEntity link, PackagerLinkBlockEntity stockLink) {
        if (!link.canPlayerConfigure(player)) return failure("You do not own this Economic Link.");
        if (link.getMode() == EconomicLinkMode.SCREEN) {
            return failure("Display-screen Economic Links cannot bind Create Stock Links.");
        }
        // behaviour is tested before freqId so the second test never dereferences null; the
        // frequency is read again further down.
        if (stockLink.behaviour == null || stockLink.behaviour.freqId == null) {
            return failure("This Create Stock Link is not part of a logistics network yet.");
        }
        if (stockLink.getPackager() == null) {
            return failure("This Create Stock Link has no Packager attached.");
        }
        link.bindCreateStockLink(stockLink.getBlockPos());
        BlockPos controllerPos = link.getControllerPos();
        // The controller is refreshed only when its position is known and its chunk is loaded.
        // Otherwise the binding is still stored on the link.
        if (controllerPos != null && level.hasChunkAt(controllerPos)
                && level.getBlockEntity(controllerPos) instanceof EconomicControllerBlockEntity controller) {
            controller.reconcileStorageLink(link);
            controller.getMarketData().refreshStock();
            controller.getMarketData().refreshLogisticsStatus();
        }
        String frequency = stockLink.behaviour.freqId.toString();
        // Shortens the frequency text for chat. A 36-character id shows only its first 8
        // characters, while one of 8 or fewer is shown whole.
        String shortFrequency = frequency.length() <= 8 ? frequency : frequency.substring(0, 8);
        return success("Create Stock Link bound to " + link.getDisplayName()
                + " (network " + shortFrequency + ").");
    }

    /**
     * Makes child a storage branch under parent. All checks run before anything is changed, so a
     * rejected request leaves both links as they were.
     */
    private static ConnectionResult connectLinkToLink(ServerLevel level, Player player,
                                                      EconomicLinkBlockEntity child, EconomicLinkBlockEntity parent) {
        if (!child.canPlayerConfigure(player) || !parent.canPlayerConfigure(player)) {
            return failure("You must own both Economic Links.");
        }
        if (child.getMode() == EconomicLinkMode.SCREEN || parent.getMode() == EconomicLinkMode.SCREEN) {
            return failure("Display-screen Economic Links cannot join a storage hierarchy.");
        }
        // A mismatch is only possible when both links have owners. Players at permission level 2
        // or above may still join links from different owners.
        if (child.hasOwner() && parent.hasOwner()
                && !child.getOwnerUuid().equals(parent.getOwnerUuid())
                && !player.hasPermissions(2)) {
            return failure("Both Economic Links must belong to the same owner.");
        }
        // Checked before detaching, so a rejected loop does not drop the child's current
        // connection.
        if (child.wouldCreateCycle(level, parent.getBlockPos())) {
            return failure("Connection rejected: this would create an Economic Link loop.");
        }
        // The order matters. The child leaves its old tree, the parent becomes a storage node and
        // records the child, the child records its parent and the parent's controller, and then
        // that controller is pushed down the child's own subtree.
        child.detachFromNetwork(level);
        parent.ensureStorageNode();
        parent.addChildLink(child.getBlockPos());
        child.configureStorageChild(parent.getBlockPos(), parent.getControllerPos());
        child.propagateControllerToSubtree(level, parent.getControllerPos());

        BlockPos controllerPos = parent.getControllerPos();
        if (controllerPos != null && level.hasChunkAt(controllerPos)
                && level.getBlockEntity(controllerPos) instanceof EconomicControllerBlockEntity controller) {
            // The parent's branch is reconciled rather than the child's, since the child now hangs
            // under the parent.
            controller.reconcileStorageLink(parent);
            controller.getMarketData().refreshStock();
            controller.getMarketData().refreshLogisticsStatus();
        }
        // A null controller means the parent's tree has no root yet. The branch is still joined
        // and will pick up a controller once the root is connected.
        String status = controllerPos == null
                ? "Branch connected. Connect the parent branch to an Economic Controller."
                : "Branch connected through " + parent.getDisplayName() + ".";
        return success(status);
    }

    @Override
    public boolean supportsClear(BlockEntity blockEntity) {
        // The Package Hatch is clearable even though it cannot be picked for pairing. Create Stock
        // Links are not handled here.
        return blockEntity instanceof AtmBlockEntity
                || blockEntity instanceof TradeTerminalBlockEntity
                || blockEntity instanceof OrderInterfaceBlockEntity
                || blockEntity instanceof PackageHatchBlockEntity
                || blockEntity instanceof EconomicLinkBlockEntity
                || blockEntity instanceof EconomicControllerBlockEntity;
    }

    @Override
    public ConnectionResult clear(ServerLevel level, Player player, BlockPos pos, BlockEntity blockEntity) {
        if (blockEntity instanceof AtmBlockEntity atm) {
            if (!atm.canPlayerConfigure(player)) return denied("ATM");
            atm.disconnectControllerLink(level);
            return cleared("ATM controller connection");
        }
        if (blockEntity instanceof TradeTerminalBlockEntity terminal) {
            if (!terminal.canPlayerConfigure(player)) return denied("Trade Terminal");
            terminal.disconnectControllerLink(level);
            return cleared("Trade Terminal controller connection");
        }
        if (blockEntity instanceof OrderInterfaceBlockEntity orderInterface) {
            if (!orderInterface.canPlayerConfigure(player)) return denied("Order Interface");
            orderInterface.disconnectControllerLink(level);
            return cleared("Pickup Station connection");
        }
        // Clearing from the hatch side is reported as clearing the same Pickup Station connection
        // as the Order Interface.
        if (blockEntity instanceof PackageHatchBlockEntity hatch) {
            if (!hatch.canPlayerConfigure(player)) return denied("Package Hatch");
            hatch.disconnectControllerLink(level);
            return cleared("Pickup Station connection");
        }
        if (blockEntity instanceof EconomicLinkBlockEntity link) {
            if (!link.canPlayerConfigure(player)) return denied("Economic Link");
            // Screen-mode links are not in the storage tree. The controller is told to drop them
            // by position and link id, but only if it is loaded, and then the link's own
            // configuration is wiped regardless.
            if (link.getMode() == EconomicLinkMode.SCREEN) {
                BlockPos controllerPos = link.getControllerPos();
                if (controllerPos != null && level.hasChunkAt(controllerPos)
                        && level.getBlockEntity(controllerPos) instanceof EconomicControllerBlockEntity controller) {
                    controller.markLinkRemoved(link.getBlockPos(), link.getLinkId());
                }
                link.clearConfiguration();
                return cleared("Economic Link display connection");
            }
            link.detachFromNetwork(level);
            return cleared("Economic Link parent/controller connection");
        }
        if (blockEntity instanceof EconomicControllerBlockEntity controller) {
            if (!controller.canPlayerConfigure(player)) return denied("Economic Controller");
            // A device is unlinked only if it still points at this controller, so a device already
            // re-paired to another controller keeps its new link.
            for (BlockPos atmPos : controller.getLinkedAtmPositions()) {
                if (level.getBlockEntity(atmPos) instanceof AtmBlockEntity atm
                        && atm.isLinkedToController(controller.getBlockPos())) {
                    atm.clearControllerLink();
                }
            }
            for (BlockPos terminalPos : controller.getLinkedTradeTerminalPositions()) {
                if (level.getBlockEntity(terminalPos) instanceof TradeTerminalBlockEntity terminal
                        && terminal.isLinkedToController(controller.getBlockPos())) {
                    terminal.clearControllerLink();
                }
            }
            // Pickup stations and storage links are cleared only from the controller's records
            // here; the controller's own lists are emptied after the device loop.
            controller.clearLinkedAtms();
            controller.clearLinkedTradeTerminals();
            controller.clearPickupStations();
            controller.clearStorageLinks();
            return ConnectionResult.success(Component.literal("All economics-device and root storage connections were cleared.")
                    .withStyle(ChatFormatting.YELLOW));
        }
        return ConnectionResult.notHandled();
    }

    /**
     * Red ownership-denial text, shared by validateSelection and denied.
     */
    private static Component deniedMessage(String device) {
        return Component.literal("You do not own this " + device + ".").withStyle(ChatFormatting.RED);
    }

    private static ConnectionResult denied(String device) {
        return ConnectionResult.failure(deniedMessage(device));
    }

    /**
     * Clear results are yellow, plain successes green and failures red.
     */
    private static ConnectionResult cleared(String name) {
        return ConnectionResult.success(Component.literal(name + " cleared.").withStyle(ChatFormatting.YELLOW));
    }

    private static ConnectionResult success(String text) {
        return ConnectionResult.success(Component.literal(text).withStyle(ChatFormatting.GREEN));
    }

    private static ConnectionResult failure(String text) {
        return ConnectionResult.failure(Component.literal(text).withStyle(ChatFormatting.RED));
    }

    /**
     * Blocks that pair with an Economic Controller. Economic Links are included; Package Hatches,
     * Controllers and Create Stock Links are not.
     */
    private static boolean isDevice(BlockEntity blockEntity) {
        return blockEntity instanceof AtmBlockEntity
                || blockEntity instanceof TradeTerminalBlockEntity
                || blockEntity instanceof OrderInterfaceBlockEntity
                || blockEntity instanceof EconomicLinkBlockEntity;
    }
}
