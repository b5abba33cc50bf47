/*
 * Colour themes a trade terminal can use, keyed by a lowercase name used for serialization.
 */
package com.jalbevex.createnetworking.content.economics.trade;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.NotNull;

public enum TradeTerminalTheme implements StringRepresentable {
    GREEN("green"),
    BLUE("blue"),
    RED("red");

    private final String serializedName;

    TradeTerminalTheme(String serializedName) {
        this.serializedName = serializedName;
    }

    /**
     * Matches names ignoring case, so "Blue" gives BLUE; null or unknown names fall back to GREEN
     * rather than failing.
     */
    public static TradeTerminalTheme byName(String name) {
        if (name != null) {
            for (TradeTerminalTheme theme : values()) {
                if (theme.serializedName.equalsIgnoreCase(name)) {
                    return theme;
                }
            }
        }
        return GREEN;
    }

    @Override
    public @NotNull String getSerializedName() {
        return serializedName;
    }
}
