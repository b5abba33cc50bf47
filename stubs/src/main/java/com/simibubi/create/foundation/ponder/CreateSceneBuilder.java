// Stand-in for Create's CreateSceneBuilder: Ponder's builder plus kinetic speeds in the scene world.
package com.simibubi.create.foundation.ponder;

import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.PonderSceneBuilder;

public class CreateSceneBuilder extends PonderSceneBuilder {
    public CreateSceneBuilder(SceneBuilder baseSceneBuilder) {
        super(baseSceneBuilder.getScene());
    }

    @Override
    public WorldInstructions world() {
        return new WorldInstructions(scene);
    }

    public static class WorldInstructions extends PonderWorldInstructions {
        public WorldInstructions(PonderScene scene) {
            super(scene);
        }

        public void setKineticSpeed(Selection selection, float speed) {
            // Only records a speed for each position. Create changes the kinetic block entities'
            // speed in the scene world.
            selection.forEach(pos -> scene.kineticSpeeds.put(pos, speed));
        }
    }
}
