// Stand-in for Minecraft's RenderShape: only what Create Networking calls.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL
}
