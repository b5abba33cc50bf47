// Stand-in for Minecraft's HolderLookup: registries are global here, so the provider carries nothing.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
