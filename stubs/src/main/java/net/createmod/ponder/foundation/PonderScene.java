// Stand-in for Ponder's PonderScene: what a storyboard did, kept for a run to read (no schematic, no rendering).
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class PonderScene {
    public final ResourceLocation schematic;
    public String sceneId = "";
    public String title = "";
    int basePlateX;
    int basePlateZ;
    int basePlateSize = 5;
    public float scale = 1;
    public float cameraY;
    public int ticks;
    public boolean finished;
    public final List<Integer> keyframes = new ArrayList<>();
    public final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    public final Set<BlockPos> shown = new LinkedHashSet<>();
    public final Map<BlockPos, Float> kineticSpeeds = new LinkedHashMap<>();
    public final List<Text> texts = new ArrayList<>();
    public final List<Outline> outlines = new ArrayList<>();
    public final List<Controls> controls = new ArrayList<>();
    public final List<String> effects = new ArrayList<>();

    public PonderScene(ResourceLocation schematic) {
        this.schematic = schematic;
    }

    public int getBasePlateX() {
        return basePlateX;
    }

    public int getBasePlateZ() {
        return basePlateZ;
    }

    public int getBasePlateSize() {
        return basePlateSize;
    }

    public static class Text {
        public final int tick;
        public final int duration;
        public String text = "";
        public PonderPalette colour = PonderPalette.WHITE;
        public Vec3 pointAt;
        public boolean nearTarget;

        Text(int tick, int duration) {
            this.tick = tick;
            this.duration = duration;
        }
    }

    public record Outline(int tick, PonderPalette colour, Object slot, Set<BlockPos> positions, int duration) {
    }

    public static class Controls {
        public final int tick;
        public final Vec3 at;
        public final Pointing pointing;
        public final int duration;
        public boolean rightClick;
        public ItemStack item = ItemStack.EMPTY;

        Controls(int tick, Vec3 at, Pointing pointing, int duration) {
            this.tick = tick;
            this.at = at;
            this.pointing = pointing;
            this.duration = duration;
        }
    }
}
