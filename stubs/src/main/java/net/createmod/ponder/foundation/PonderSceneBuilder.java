// Stand-in for Ponder's PonderSceneBuilder: applies a storyboard's instructions to a PonderScene at once; the title and
// texts shown are read from the lang file (the literals only feed it), the key itself where it has none.
package net.createmod.ponder.foundation;

import java.util.LinkedHashSet;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.InputElementBuilder;
import net.createmod.ponder.api.element.TextElementBuilder;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.locale.Language;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class PonderSceneBuilder implements SceneBuilder {
    protected final PonderScene scene;

    public PonderSceneBuilder(PonderScene scene) {
        this.scene = scene;
    }

    @Override
    public PonderScene getScene() {
        return scene;
    }

    @Override
    public void title(String sceneId, String title) {
        scene.sceneId = sceneId;
        // Unlike Ponder, the title argument is neither shown nor registered as the default text,
        // so a scene with no lang entry shows its key.
        scene.title = lang("header");
    }

    private String lang(String entry) {
        String key = scene.schematic.getNamespace() + ".ponder." + scene.sceneId + "." + entry;
        return Language.getInstance().getOrDefault(key, key);
    }

    @Override
    public void configureBasePlate(int xOffset, int zOffset, int basePlateSize) {
        scene.basePlateX = xOffset;
        scene.basePlateZ = zOffset;
        scene.basePlateSize = basePlateSize;
    }

    @Override
    public void scaleSceneView(float factor) {
        scene.scale = factor;
    }

    @Override
    public void rotateCameraY(float degrees) {
        scene.cameraY += degrees;
    }

    @Override
    public void idle(int ticks) {
        // Idle only adds to the tick count at once; Ponder schedules a delay that plays out as the
        // scene runs.
        scene.ticks += ticks;
    }

    @Override
    public void addKeyframe() {
        scene.keyframes.add(scene.ticks);
    }

    @Override
    public void markAsFinished() {
        scene.finished = true;
    }

    @Override
    public PonderWorldInstructions world() {
        return new PonderWorldInstructions(scene);
    }

    @Override
    public OverlayInstructions overlay() {
        return new OverlayInstructions() {
            @Override
            public TextElementBuilder showText(int duration) {
                PonderScene.Text text = new PonderScene.Text(scene.ticks, duration);
                scene.texts.add(text);
                String key = "text_" + scene.texts.size();
                return new TextElementBuilder() {
                    public TextElementBuilder text(String s) { text.text = lang(key); return this; }
                    public TextElementBuilder colored(PonderPalette c) { text.colour = c; return this; }
                    public TextElementBuilder pointAt(Vec3 v) { text.pointAt = v; return this; }
                    public TextElementBuilder placeNearTarget() { text.nearTarget = true; return this; }
                };
            }

            @Override
            public void showOutline(PonderPalette colour, Object slot, Selection selection, int duration) {
                LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
                selection.forEach(positions::add);
                scene.outlines.add(new PonderScene.Outline(scene.ticks, colour, slot, positions, duration));
            }

            @Override
            public InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration) {
                PonderScene.Controls controls = new PonderScene.Controls(scene.ticks, sceneSpace, direction, duration);
                scene.controls.add(controls);
                return new InputElementBuilder() {
                    public InputElementBuilder rightClick() { controls.rightClick = true; return this; }
                    public InputElementBuilder withItem(ItemStack stack) { controls.item = stack; return this; }
                };
            }
        };
    }

    @Override
    public EffectInstructions effects() {
        return new EffectInstructions() {
            public void rotationDirectionIndicator(BlockPos pos) { scene.effects.add("rotation " + pos.toShortString()); }
            public void indicateSuccess(BlockPos pos) { scene.effects.add("success " + pos.toShortString()); }
            // The colour and amount are ignored and only a text entry is recorded, where Ponder
            // spawns redstone particles.
            public void createRedstoneParticles(BlockPos pos, int color, int amount) { scene.effects.add("redstone " + pos.toShortString()); }
        };
    }

    public static class PonderWorldInstructions implements WorldInstructions {
        protected final PonderScene scene;

        public PonderWorldInstructions(PonderScene scene) {
            this.scene = scene;
        }

        @Override
        public void setBlocks(Selection selection, BlockState state, boolean spawnParticles) {
            // spawnParticles is ignored, so no block particles appear, unlike Ponder.
            selection.forEach(pos -> scene.blocks.put(pos, state));
        }

        @Override
        public void setBlock(BlockPos pos, BlockState state, boolean spawnParticles) {
            scene.blocks.put(pos, state);
        }

        @Override
        public void showSection(Selection selection, Direction fadeInDirection) {
            // fadeInDirection is ignored, and sections appear at once instead of fading in from
            // that side.
            selection.forEach(scene.shown::add);
        }
    }
}
