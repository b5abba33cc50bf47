// Stand-in for Minecraft's VoxelShape: only what Create Networking calls; one box or nothing.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public class VoxelShape {
    @Nullable
    private final AABB box;

    VoxelShape(@Nullable AABB box) {
        this.box = box;
    }

    public boolean isEmpty() {
        return box == null;
    }

    public AABB bounds() {
        if (box == null)
            throw new UnsupportedOperationException("No bounds for empty shape.");
        return box;
    }
}
