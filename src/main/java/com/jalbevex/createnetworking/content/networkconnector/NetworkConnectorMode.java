/*
 * Lists the connector's modes with their display names, steps through them in declaration order,
 * and reads a stored name back leniently.
 */
package com.jalbevex.createnetworking.content.networkconnector;

public enum NetworkConnectorMode {
    TRANSFER_PAIR("Transfer Pair"),
    SAFETY_LINK("Safety Link");

    private final String displayName;

    NetworkConnectorMode(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public NetworkConnectorMode next() {
        NetworkConnectorMode[] values = values();
        // The modulo wraps the last constant back to the first, for example SAFETY_LINK has
        // ordinal 1, (1 + 1) % 2 = 0, giving TRANSFER_PAIR.
        return values[(ordinal() + 1) % values.length];
    }

    /**
     * valueOf needs the exact, case-sensitive constant name. Null, blank or unrecognised names all
     * fall back to TRANSFER_PAIR instead of throwing.
     */
    public static NetworkConnectorMode fromName(String name) {
        if (name == null || name.isBlank())
            return TRANSFER_PAIR;

        try {
            return NetworkConnectorMode.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return TRANSFER_PAIR;
        }
    }
}
