/*
 * Lifecycle states a trade order can report, each with the label shown to players; FAILED displays
 * as "Error".
 */
package com.jalbevex.createnetworking.content.economics.order;

public enum TradeOrderStatus {
    PROCESSING("Processing"),
    IN_TRANSIT("In Transit"),
    PARTIAL("Partial"),
    READY("Ready"),
    COMPLETED("Completed"),
    FAILED("Error");

    private final String displayName;

    TradeOrderStatus(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
