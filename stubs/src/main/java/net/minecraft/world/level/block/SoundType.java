// Stand-in for Minecraft's SoundType: only what Create Networking calls (sounds are not played).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType();
    public static final SoundType WOOD = new SoundType();
    public static final SoundType METAL = new SoundType();
    public static final SoundType SAND = new SoundType();
}
