/*
 * Lists the limiter's three display states, whose lowercase serialized names become the values of
 * a block-state property.
 */
package com.jalbevex.createnetworking.content.networklimiter;

import net.minecraft.util.StringRepresentable;

public enum LimiterVisualState implements StringRepresentable {
    OFF("off"),
    INPUT("input"),
    OVERLOAD("overload");

    private final String serializedName;

    LimiterVisualState(String serializedName) {
        this.serializedName = serializedName;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }
}
