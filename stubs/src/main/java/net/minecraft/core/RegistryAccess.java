// Stand-in for Minecraft's RegistryAccess: the registries are the global BuiltInRegistries here.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
