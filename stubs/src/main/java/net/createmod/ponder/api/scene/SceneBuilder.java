// Stand-in for Ponder's SceneBuilder: the script API a storyboard runs against.
package net.createmod.ponder.api.scene;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.InputElementBuilder;
import net.createmod.ponder.api.element.TextElementBuilder;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public interface SceneBuilder {
    PonderScene getScene();

    void title(String sceneId, String title);

    void configureBasePlate(int xOffset, int zOffset, int basePlateSize);

    void scaleSceneView(float factor);

    void rotateCameraY(float degrees);

    void idle(int ticks);

    void addKeyframe();

    void markAsFinished();

    WorldInstructions world();

    OverlayInstructions overlay();

    EffectInstructions effects();

    interface WorldInstructions {
        void setBlocks(Selection selection, BlockState state, boolean spawnParticles);

        void setBlock(BlockPos pos, BlockState state, boolean spawnParticles);

        void showSection(Selection selection, Direction fadeInDirection);
    }

    interface OverlayInstructions {
        TextElementBuilder showText(int duration);

        void showOutline(PonderPalette colour, Object slot, Selection selection, int duration);

        InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration);
    }

    interface EffectInstructions {
        void rotationDirectionIndicator(BlockPos pos);

        void indicateSuccess(BlockPos pos);

        void createRedstoneParticles(BlockPos pos, int color, int amount);
    }
}
