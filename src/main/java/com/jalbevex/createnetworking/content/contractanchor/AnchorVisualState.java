/*
 * Enumerates the four visual states an anchor can show, each holding the lowercase name written
 * when it is saved as a block-state property value.
 */
package com.jalbevex.createnetworking.content.contractanchor;

import net.minecraft.util.StringRepresentable;

public enum AnchorVisualState implements StringRepresentable {
    OFF("off"),
    LINKED("linked"),
    ACTIVE("active"),
    DENIED("denied");

    private final String serializedName;

    AnchorVisualState(String serializedName) {
        this.serializedName = serializedName;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }
}
