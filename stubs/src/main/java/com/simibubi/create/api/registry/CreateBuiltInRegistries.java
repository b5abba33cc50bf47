// Stand-in for Create's CreateBuiltInRegistries: the display source registry, added to Minecraft's registry of registries.
package com.simibubi.create.api.registry;

import com.simibubi.create.api.behaviour.display.DisplaySource;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class CreateBuiltInRegistries {
    public static final Registry<DisplaySource> DISPLAY_SOURCE = Registry.register(BuiltInRegistries.REGISTRY,
        CreateRegistries.DISPLAY_SOURCE.location(), new MappedRegistry<>(CreateRegistries.DISPLAY_SOURCE));
}
