/*
 * Registers three sound events, one for the music disc and two for the ATM, as deferred entries in
 * the sound registry. They become available once register is given the mod event bus.
 */
package com.jalbevex.createnetworking.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSoundEvents {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "createnetworking");

    /**
     * createVariableRangeEvent gives the sound a hearing range that grows with playback volume.
     * The id it receives equals the registration path, and a sounds.json entry with that id
     * supplies the actual audio.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_DISC_COPPER_GRID =
            SOUND_EVENTS.register(
                    "music_disc.copper_grid",
                    () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("createnetworking", "music_disc.copper_grid"))
            );

    public static final DeferredHolder<SoundEvent, SoundEvent> ATM_PRINT =
            SOUND_EVENTS.register("atm.print",
                    () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("createnetworking", "atm.print"))
            );

    public static final DeferredHolder<SoundEvent, SoundEvent> ATM_PAPER_RIP =
            SOUND_EVENTS.register("atm.paper_rip",
                    () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("createnetworking", "atm.paper_rip"))
            );

    private ModSoundEvents() {
    }

    public static void register(IEventBus modEventBus) {
        // Call once with the mod event bus during mod construction.
        SOUND_EVENTS.register(modEventBus);
    }
}
