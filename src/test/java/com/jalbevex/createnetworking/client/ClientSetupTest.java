/*
 * Loads the mod as a client and asks the block entity renderer registry to build every renderer.
 * It then compares the resulting map of block entity types to renderer classes with the mod's
 * seven expected pairs.
 */
package com.jalbevex.createnetworking.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.jalbevex.createnetworking.content.compactfuse.CompactFuseRenderer;
import com.jalbevex.createnetworking.content.contractanchor.ContractAnchorRenderer;
import com.jalbevex.createnetworking.content.economics.atm.AtmRenderer;
import com.jalbevex.createnetworking.content.economics.orderinterface.OrderInterfaceRenderer;
import com.jalbevex.createnetworking.content.economics.packagehatch.PackageHatchRenderer;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalRenderer;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterRenderer;
import com.jalbevex.createnetworking.registry.ModBlockEntities;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.neoforged.fml.ModLoader;

/** What the mod's client subscribers register when the loader runs as a client (the screens open in BlockScreensTest, Ponder in PonderScenesTest). */
class ClientSetupTest {
    @Test
    void sevenBlockEntityRenderersAreRegistered() {
        // Passing true runs the loader as a client, so the client subscribers register their
        // renderer providers before the map is built.
        ModLoader.load(true);
        Map<Object, Class<?>> renderers = new HashMap<>();
        // Only each renderer's class is kept, so the comparison depends on which renderer type was
        // created, not on the instance.
        BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context())
                .forEach((type, renderer) -> renderers.put(type, renderer.getClass()));
        // Map equality fails on any extra, missing or mismatched entry, and Map.of itself throws
        // if the same type is given twice.
        assertEquals(Map.of(ModBlockEntities.CONTRACT_ANCHOR.get(), ContractAnchorRenderer.class,
                ModBlockEntities.NETWORK_LIMITER.get(), NetworkLimiterRenderer.class,
                ModBlockEntities.COMPACT_FUSE.get(), CompactFuseRenderer.class,
                ModBlockEntities.ATM.get(), AtmRenderer.class,
                ModBlockEntities.TRADE_TERMINAL.get(), TradeTerminalRenderer.class,
                ModBlockEntities.ORDER_INTERFACE.get(), OrderInterfaceRenderer.class,
                ModBlockEntities.PACKAGE_HATCH.get(), PackageHatchRenderer.class), renderers);
    }
}
