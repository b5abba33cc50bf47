/*
 * Client-only wiring: the annotation makes the loader subscribe this class's static handlers to
 * the mod bus, and only on the physical client, so screen and renderer classes are never touched
 * on a dedicated server. It binds each mod menu type to the screen that draws it, binds block
 * entity types to their renderers, and during client setup adds the ponder plugin to the shared
 * ponder index.
 */
package com.jalbevex.createnetworking;

import com.jalbevex.createnetworking.content.compactfuse.CompactFuseRenderer;
import com.jalbevex.createnetworking.content.contractanchor.ContractAnchorRenderer;
import com.jalbevex.createnetworking.content.economics.atm.AtmRenderer;
import com.jalbevex.createnetworking.content.economics.atm.AtmScreen;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerScreen;
import com.jalbevex.createnetworking.content.economics.link.EconomicLinkScreen;
import com.jalbevex.createnetworking.content.economics.orderinterface.OrderInterfaceRenderer;
import com.jalbevex.createnetworking.content.economics.orderinterface.OrderInterfaceScreen;
import com.jalbevex.createnetworking.content.economics.packagehatch.PackageHatchRenderer;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalRenderer;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalScreen;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterRenderer;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterScreen;
import com.jalbevex.createnetworking.infrastructure.ponder.CreateNetworkingPonderPlugin;
import com.jalbevex.createnetworking.registry.ModBlockEntities;
import com.jalbevex.createnetworking.registry.ModMenuTypes;

import net.createmod.ponder.foundation.PonderIndex;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = CreateNetworking.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CreateNetworkingClient {
    /**
     * Holder for static event handlers; never instantiated.
     */
    private CreateNetworkingClient() {
    }

    @SubscribeEvent
    public static void registerMenuScreens(RegisterMenuScreensEvent event) {
        // A menu type opened on the client needs a screen bound here, otherwise it has nothing to
        // display; each constructor reference receives the menu, the player inventory and the
        // title.
        event.register(ModMenuTypes.NETWORK_LIMITER.get(), NetworkLimiterScreen::new);
        event.register(ModMenuTypes.ATM.get(), AtmScreen::new);
        event.register(ModMenuTypes.ECONOMIC_CONTROLLER.get(), EconomicControllerScreen::new);
        event.register(ModMenuTypes.TRADE_TERMINAL.get(), TradeTerminalScreen::new);
        event.register(ModMenuTypes.ORDER_INTERFACE.get(), OrderInterfaceScreen::new);
        event.register(ModMenuTypes.ECONOMIC_LINK.get(), EconomicLinkScreen::new);
    }

    @SubscribeEvent
    public static void registerBlockEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Seven block entity types get a dedicated renderer; each constructor reference is called
        // with the renderer provider context when renderers are built.
        event.registerBlockEntityRenderer(ModBlockEntities.CONTRACT_ANCHOR.get(), ContractAnchorRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.NETWORK_LIMITER.get(), NetworkLimiterRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.COMPACT_FUSE.get(), CompactFuseRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.ATM.get(), AtmRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.TRADE_TERMINAL.get(), TradeTerminalRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.ORDER_INTERFACE.get(), OrderInterfaceRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.PACKAGE_HATCH.get(), PackageHatchRenderer::new);
    }

    @SubscribeEvent
    public static void registerCreateNetworkingPonder(FMLClientSetupEvent event) {
        // enqueueWork defers the plugin registration to the main thread, because client setup
        // handlers may run in parallel with other mods and the ponder index is shared state.
        event.enqueueWork(() -> {
            PonderIndex.addPlugin(new CreateNetworkingPonderPlugin());

            // Printed directly to standard output rather than through the mod logger, so it shows
            // up even where log filtering hides info lines.
            System.out.println("[CreateNetworking/Ponder] Plugin added to PonderIndex");
        });
    }
}
