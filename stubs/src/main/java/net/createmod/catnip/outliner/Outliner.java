// Stand-in for Catnip's Outliner: outlines keyed by slot; one not shown again since the last tickOutlines() goes away.
// Nothing is drawn; a run reads getOutlines().
package net.createmod.catnip.outliner;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.phys.AABB;

public class Outliner {
    private static final Outliner INSTANCE = new Outliner();
    private final Map<Object, OutlineParams> outlines = new LinkedHashMap<>();

    public static Outliner getInstance() {
        return INSTANCE;
    }

    public OutlineParams showAABB(Object slot, AABB bb) {
        OutlineParams params = outlines.computeIfAbsent(slot, s -> new OutlineParams());
        params.box = bb;
        params.fresh = true;
        return params;
    }

    /** Host: called once per client tick; drops outlines that were not shown again since the previous call. */
    public void tickOutlines() {
        outlines.values().removeIf(p -> !p.fresh);
        outlines.values().forEach(p -> p.fresh = false);
    }

    /** Host: the outlines currently shown, by slot. */
    public Map<Object, OutlineParams> getOutlines() {
        return outlines;
    }

    public static class OutlineParams {
        AABB box;
        boolean fresh;
        int colour = 0xFFFFFF;
        float lineWidth = 1 / 16f;

        public OutlineParams colored(int colour) {
            this.colour = colour;
            return this;
        }

        public OutlineParams lineWidth(float width) {
            this.lineWidth = width;
            return this;
        }

        public AABB getBox() {
            return box;
        }

        public int getColour() {
            return colour;
        }

    }
}
