/*
 * Registers six Create display sources that each wrap a NetworkLimiterDisplaySource in a different
 * Mode, then attaches all six to the network limiter block entity type during common setup, so a
 * display link aimed at that block can offer any of them. The sources exist only after register
 * has handed the register to the mod event bus and the registry event has fired. The attachment
 * step reads both the sources and the block entity type through get(), so it has to run after
 * registration, which common setup does.
 */
package com.jalbevex.createnetworking.registry;

import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterDisplaySource;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.registry.CreateRegistries;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModDisplaySources {
    public static final DeferredRegister<DisplaySource> DISPLAY_SOURCES =
            DeferredRegister.create(CreateRegistries.DISPLAY_SOURCE, "createnetworking");

    /**
     * Each supplier builds its source lazily when the display source registry is filled. The six
     * entries differ only in the Mode passed in and in their registry path, which must stay unique
     * within this namespace.
     */
    public static final DeferredHolder<DisplaySource, NetworkLimiterDisplaySource> NETWORK_LIMITER =
            DISPLAY_SOURCES.register("network_limiter", () -> new NetworkLimiterDisplaySource(NetworkLimiterDisplaySource.Mode.OVERVIEW));

    public static final DeferredHolder<DisplaySource, NetworkLimiterDisplaySource> NETWORK_LIMITER_COMPACT =
            DISPLAY_SOURCES.register("network_limiter_compact", () -> new NetworkLimiterDisplaySource(NetworkLimiterDisplaySource.Mode.COMPACT));

    public static final DeferredHolder<DisplaySource, NetworkLimiterDisplaySource> NETWORK_LIMITER_PERFORMANCE =
            DISPLAY_SOURCES.register("network_limiter_performance", () -> new NetworkLimiterDisplaySource(NetworkLimiterDisplaySource.Mode.PERFORMANCE));

    public static final DeferredHolder<DisplaySource, NetworkLimiterDisplaySource> NETWORK_LIMITER_CONTRACT =
            DISPLAY_SOURCES.register("network_limiter_contract", () -> new NetworkLimiterDisplaySource(NetworkLimiterDisplaySource.Mode.CONTRACT));

    public static final DeferredHolder<DisplaySource, NetworkLimiterDisplaySource> NETWORK_LIMITER_PROVIDER =
            DISPLAY_SOURCES.register("network_limiter_provider", () -> new NetworkLimiterDisplaySource(NetworkLimiterDisplaySource.Mode.PROVIDER));

    public static final DeferredHolder<DisplaySource, NetworkLimiterDisplaySource> NETWORK_LIMITER_DIAGNOSTICS =
            DISPLAY_SOURCES.register("network_limiter_diagnostics", () -> new NetworkLimiterDisplaySource(NetworkLimiterDisplaySource.Mode.DIAGNOSTICS));

    private ModDisplaySources() {
    }

    public static void register(IEventBus modEventBus) {
        // Must be called once with the mod event bus during mod construction; without it none of
        // the holders resolve and every get() in commonSetup fails.
        DISPLAY_SOURCES.register(modEventBus);
    }

    @EventBusSubscriber(modid = "createnetworking", bus = EventBusSubscriber.Bus.MOD)
    public static class Events {
        @SubscribeEvent
        public static void commonSetup(FMLCommonSetupEvent event) {
            // Common setup handlers can run in parallel with other mods, so the shared
            // BY_BLOCK_ENTITY mapping is written only inside enqueueWork, which runs the lambda
            // later on the main thread.
            event.enqueueWork(() -> {
                DisplaySource.BY_BLOCK_ENTITY.add(ModBlockEntities.NETWORK_LIMITER.get(), NETWORK_LIMITER.get());
                DisplaySource.BY_BLOCK_ENTITY.add(ModBlockEntities.NETWORK_LIMITER.get(), NETWORK_LIMITER_COMPACT.get());
                DisplaySource.BY_BLOCK_ENTITY.add(ModBlockEntities.NETWORK_LIMITER.get(), NETWORK_LIMITER_PERFORMANCE.get());
                DisplaySource.BY_BLOCK_ENTITY.add(ModBlockEntities.NETWORK_LIMITER.get(), NETWORK_LIMITER_CONTRACT.get());
                DisplaySource.BY_BLOCK_ENTITY.add(ModBlockEntities.NETWORK_LIMITER.get(), NETWORK_LIMITER_PROVIDER.get());
                DisplaySource.BY_BLOCK_ENTITY.add(ModBlockEntities.NETWORK_LIMITER.get(), NETWORK_LIMITER_DIAGNOSTICS.get());
            });
        }
    }
}
