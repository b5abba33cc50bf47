package com.jalbevex.createnetworking.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.jalbevex.createnetworking.content.compactfuse.CompactFuseRenderer;
import com.jalbevex.createnetworking.content.contractanchor.ContractAnchorRenderer;
import com.jalbevex.createnetworking.content.economics.atm.AtmRenderer;
import com.jalbevex.createnetworking.content.economics.orderinterface.OrderInterfaceRenderer;
import com.jalbevex.createnetworking.content.economics.packagehatch.PackageHatchRenderer;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalRenderer;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterRenderer;
import com.jalbevex.createnetworking.infrastructure.ponder.CreateNetworkingPonderTags;
import com.jalbevex.createnetworking.registry.ModBlockEntities;
import com.jalbevex.createnetworking.registry.ModItems;

import net.createmod.ponder.foundation.PonderIndex;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.ModLoader;

/** What the mod's client subscribers register when the loader runs as a client: renderers and the Ponder plugin. */
class ClientSetupTest {
    static {
        ModLoader.load(true);
    }

    private static ResourceLocation id(ItemLike item) {
        return BuiltInRegistries.ITEM.getKey(item.asItem());
    }

    @Test
    void sevenBlockEntityRenderersAreRegistered() {
        Map<Object, Class<?>> renderers = new HashMap<>();
        BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context())
                .forEach((type, renderer) -> renderers.put(type, renderer.getClass()));
        assertEquals(Map.of(ModBlockEntities.CONTRACT_ANCHOR.get(), ContractAnchorRenderer.class,
                ModBlockEntities.NETWORK_LIMITER.get(), NetworkLimiterRenderer.class,
                ModBlockEntities.COMPACT_FUSE.get(), CompactFuseRenderer.class,
                ModBlockEntities.ATM.get(), AtmRenderer.class,
                ModBlockEntities.TRADE_TERMINAL.get(), TradeTerminalRenderer.class,
                ModBlockEntities.ORDER_INTERFACE.get(), OrderInterfaceRenderer.class,
                ModBlockEntities.PACKAGE_HATCH.get(), PackageHatchRenderer.class), renderers);
    }

    @Test
    void ponderScenesAndTagRegisterForTheThreeKineticItems() {
        PonderIndex.registerAll();
        ResourceLocation limiter = id(ModItems.NETWORK_LIMITER.get()), anchor = id(ModItems.CONTRACT_ANCHOR.get()),
                fuse = id(ModItems.COMPACT_FUSE.get());
        Map<ResourceLocation, Set<String>> scenes = new LinkedHashMap<>(); // sets: another test may add the plugin by hand too
        for (PonderIndex.SceneEntry entry : PonderIndex.getScenes()) {
            scenes.computeIfAbsent(entry.component(), k -> new LinkedHashSet<>()).add(entry.schematic().getPath());
            assertEquals(List.of(CreateNetworkingPonderTags.NETWORK_PROTECTION), entry.tags());
            PonderScene scene = entry.create();
            assertFalse(scene.title.isEmpty() || scene.texts.isEmpty() || scene.blocks.isEmpty(), entry.schematic().toString());
        }
        assertEquals(Map.of(limiter, Set.of("network_limiter", "network_failsafes"),
                anchor, Set.of("contract_anchor", "network_failsafes"),
                fuse, Set.of("compact_fuse", "tjc_sicherung")), scenes);

        PonderIndex.TagEntry tag = PonderIndex.getTags().get(CreateNetworkingPonderTags.NETWORK_PROTECTION);
        assertTrue(tag.registered && tag.inIndex);
        assertEquals("Network Protection", tag.title);
        assertEquals(ModItems.NETWORK_LIMITER.get(), tag.icon);
        assertEquals(Set.of(limiter, anchor, fuse), tag.components);
    }
}
