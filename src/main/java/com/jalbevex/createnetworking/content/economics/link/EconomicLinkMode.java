/*
 * Configuration modes of an economic link. byName matches names case-insensitively, and null or
 * unknown names yield UNCONFIGURED.
 */
package com.jalbevex.createnetworking.content.economics.link;

public enum EconomicLinkMode {
    UNCONFIGURED,
    SCREEN,
    STORAGE;

    public static EconomicLinkMode byName(String name) {
        if (name != null) {
            for (EconomicLinkMode mode : values()) {
                if (mode.name().equalsIgnoreCase(name)) {
                    return mode;
                }
            }
        }
        return UNCONFIGURED;
    }
}
