// Stand-in for Minecraft's ItemDisplayContext: only what Create Networking calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    FIXED
}
