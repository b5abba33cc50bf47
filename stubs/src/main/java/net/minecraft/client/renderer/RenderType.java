// Stand-in for Minecraft's RenderType: a named render layer; nothing is drawn.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/**
 * Only a name is kept; Minecraft's render types also set up vertex format and draw state.
 */
public class RenderType {
    private static final RenderType SOLID = new RenderType("solid");
    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return new RenderType("entity_cutout " + texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType("entity_translucent " + texture);
    }

    @Override
    public String toString() {
        return name;
    }
}
