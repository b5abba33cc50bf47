/*
 * Lists the fuse block's visual states, serialized as lowercase constant names for use as block
 * state property values.
 */
package com.jalbevex.createnetworking.content.compactfuse;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum CompactFuseVisualState implements StringRepresentable {
    OFF,
    ZINC,
    COPPER,
    BRASS,
    TRIPPED,
    BURNT;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
