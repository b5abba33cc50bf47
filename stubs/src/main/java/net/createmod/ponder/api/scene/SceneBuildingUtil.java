// Stand-in for Ponder's SceneBuildingUtil: positions, selections and vectors inside a scene.
package net.createmod.ponder.api.scene;

import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class SceneBuildingUtil {
    private final PonderScene scene;

    public SceneBuildingUtil(PonderScene scene) {
        this.scene = scene;
    }

    public Grid grid() {
        return new Grid();
    }

    public Select select() {
        return new Select();
    }

    public Vectors vector() {
        return new Vectors();
    }

    public static class Grid {
        public BlockPos at(int x, int y, int z) {
            return new BlockPos(x, y, z);
        }
    }

    public class Select {
        public Selection position(BlockPos pos) {
            return Selection.of(pos, pos);
        }

        public Selection fromTo(BlockPos from, BlockPos to) {
            return Selection.of(from, to);
        }

        /** One layer of the base plate's area. */
        public Selection layer(int y) {
            int size = scene.getBasePlateSize();
            return Selection.of(new BlockPos(scene.getBasePlateX(), y, scene.getBasePlateZ()),
                new BlockPos(scene.getBasePlateX() + size - 1, y, scene.getBasePlateZ() + size - 1));
        }
    }

    public static class Vectors {
        public Vec3 centerOf(BlockPos pos) {
            return new Vec3(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5);
        }

        public Vec3 topOf(BlockPos pos) {
            return new Vec3(pos.getX() + .5, pos.getY() + 1, pos.getZ() + .5);
        }

        public Vec3 blockSurface(BlockPos pos, Direction face) {
            return new Vec3(pos.getX() + .5 + face.getStepX() * .5, pos.getY() + .5 + face.getStepY() * .5, pos.getZ() + .5 + face.getStepZ() * .5);
        }
    }
}
