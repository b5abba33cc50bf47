/*
 * Connection states of a trade terminal, each with a fixed label for display.
 */
package com.jalbevex.createnetworking.content.economics.trade;

public enum TradeTerminalStatus {
    NOT_CONFIGURED("Not Configured"),
    NO_CONTROLLER("Connection Lost"),
    MARKET_OFFLINE("Market Offline"),
    MARKET_ONLINE("Market Online");

    private final String displayName;

    TradeTerminalStatus(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
