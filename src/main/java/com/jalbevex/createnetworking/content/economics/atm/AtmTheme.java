/*
 * Three ATM colour themes whose lowercase serialized names the renderer uses as texture folder
 * names.
 */
package com.jalbevex.createnetworking.content.economics.atm;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.NotNull;

public enum AtmTheme implements StringRepresentable {
    BLUE("blue"),
    GREEN("green"),
    BURGUNDY("burgundy");

    private final String serializedName;

    AtmTheme(String serializedName) {
        this.serializedName = serializedName;
    }

    /**
     * Cycles BLUE to GREEN to BURGUNDY and back to BLUE.
     */
    public AtmTheme next() {
        return switch (this) {
            case BLUE -> GREEN;
            case GREEN -> BURGUNDY;
            case BURGUNDY -> BLUE;
        };
    }

    /**
     * Matches the serialized name ignoring case; a null or unknown name falls back to BLUE rather
     * than failing.
     */
    public static AtmTheme byName(String name) {
        if (name != null) {
            for (AtmTheme value : values()) {
                if (value.serializedName.equalsIgnoreCase(name)) {
                    return value;
                }
            }
        }
        return BLUE;
    }

    @NotNull
    @Override
    public String getSerializedName() {
        return serializedName;
    }
}
