/*
 * Lists the screens an ATM can show, with a lenient lookup from a stored name.
 */
package com.jalbevex.createnetworking.content.economics.atm;

public enum AtmDisplayState {
    OFF,
    IDLE,
    INSERT_CARD,
    PROCESSING,
    SUCCESS,
    PRINTING_RECEIPT,
    OUT_OF_ORDER,
    INSUFFICIENT_FUNDS,
    OUT_OF_CASH,
    CARD_REJECTED,
    TAKE_CARD,
    CONNECTION_LOST,
    SESSION_TIMED_OUT;

    /**
     * Matches names case-insensitively, so "idle" gives IDLE; null or an unknown name gives OFF.
     */
    public static AtmDisplayState byName(String value) {
        if (value == null) {
            return OFF;
        }
        for (AtmDisplayState state : values()) {
            if (state.name().equalsIgnoreCase(value)) {
                return state;
            }
        }
        return OFF;
    }
}
