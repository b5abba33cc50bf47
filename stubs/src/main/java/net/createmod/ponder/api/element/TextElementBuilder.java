// Stand-in for Ponder's TextElementBuilder: fills in a scene text.
package net.createmod.ponder.api.element;

import net.createmod.ponder.api.PonderPalette;
import net.minecraft.world.phys.Vec3;

public interface TextElementBuilder {
    TextElementBuilder text(String text);

    TextElementBuilder colored(PonderPalette colour);

    TextElementBuilder pointAt(Vec3 vec);

    TextElementBuilder placeNearTarget();
}
