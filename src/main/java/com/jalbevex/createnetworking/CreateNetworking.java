/*
 * Mod entry point: the loader builds it with the mod event bus, and the constructor passes that
 * bus to each registry holder so blocks, items, block entities, menus, display sources, creative
 * tabs and sounds are registered with it. It also hooks package hatch capability registration onto
 * the mod bus, and command registration and a per-tick diagnostics trace onto NeoForge's game bus.
 */
package com.jalbevex.createnetworking;

import com.mojang.logging.LogUtils;
import com.jalbevex.createnetworking.content.economics.packagehatch.PackageHatchBlockEntity;
import com.jalbevex.createnetworking.infrastructure.diagnostics.CreateNetworkingCommands;
import com.jalbevex.createnetworking.infrastructure.diagnostics.NetworkDiagnosticsTraceManager;
import com.jalbevex.createnetworking.registry.ModBlockEntities;
import com.jalbevex.createnetworking.registry.ModBlocks;
import com.jalbevex.createnetworking.registry.ModCreativeTabs;
import com.jalbevex.createnetworking.registry.ModDisplaySources;
import com.jalbevex.createnetworking.registry.ModItems;
import com.jalbevex.createnetworking.registry.ModMenuTypes;
import com.jalbevex.createnetworking.registry.ModSoundEvents;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(CreateNetworking.MODID)
public class CreateNetworking {
    /**
     * Must match the id the loader expects for this mod; the client subscriber keys its annotation
     * on this same constant.
     */
    public static final String MODID = "createnetworking";
    public static final Logger LOGGER = LogUtils.getLogger();

    public CreateNetworking(IEventBus modEventBus, ModContainer modContainer) {
        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModMenuTypes.register(modEventBus);
        ModDisplaySources.register(modEventBus);
        ModCreativeTabs.register(modEventBus);
        // Capability registration is a mod-bus event, so it is attached to the same bus as the
        // registries rather than to the game bus.
        modEventBus.addListener(PackageHatchBlockEntity::registerCapabilities);
        ModSoundEvents.register(modEventBus);

        // These two listeners go on the game bus; the event type each receives is inferred from
        // the referenced method's parameter.
        NeoForge.EVENT_BUS.addListener(CreateNetworkingCommands::register);
        NeoForge.EVENT_BUS.addListener(NetworkDiagnosticsTraceManager::serverTick);

        modEventBus.addListener(this::commonSetup);

        LOGGER.info("Create Networking loaded.");
    }

    /**
     * Only logs; no shared setup work is done at this stage.
     */
    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("Create Networking common setup complete.");
    }

}
