// Stand-in for Minecraft's JukeboxSong: only a type for ResourceKey<JukeboxSong>; no jukebox in the host.
package net.minecraft.world.item;

public final class JukeboxSong {
    private JukeboxSong() {
    }
}
