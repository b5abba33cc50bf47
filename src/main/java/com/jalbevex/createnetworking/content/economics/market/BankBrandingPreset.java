/*
 * Named branding presets, each pairing a trade-terminal theme with an ATM theme under a display
 * name and a serialized key. byName maps stored text back to a preset and falls back to CN_BLUE.
 */
package com.jalbevex.createnetworking.content.economics.market;

import com.jalbevex.createnetworking.content.economics.atm.AtmTheme;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalTheme;

import java.util.Locale;

public enum BankBrandingPreset {
    CN_BLUE("CN Blue", "blue", TradeTerminalTheme.BLUE, AtmTheme.BLUE),
    CN_GREEN("CN Green", "green", TradeTerminalTheme.GREEN, AtmTheme.GREEN),
    /**
     * The red preset pairs the RED terminal theme with the BURGUNDY ATM theme.
     */
    CN_RED("CN Red", "red", TradeTerminalTheme.RED, AtmTheme.BURGUNDY);

    private final String displayName;
    private final String serializedName;
    private final TradeTerminalTheme terminalTheme;
    private final AtmTheme atmTheme;

    BankBrandingPreset(String displayName, String serializedName, TradeTerminalTheme terminalTheme, AtmTheme atmTheme) {
        this.displayName = displayName;
        this.serializedName = serializedName;
        this.terminalTheme = terminalTheme;
        this.atmTheme = atmTheme;
    }

    public String displayName() {
        return displayName;
    }

    public String serializedName() {
        return serializedName;
    }

    public TradeTerminalTheme terminalTheme() {
        return terminalTheme;
    }

    public AtmTheme atmTheme() {
        return atmTheme;
    }

    /**
     * Trims the input and lowercases it with Locale.ROOT, then matches either the serialized name
     * or the constant name. " CN_Green " becomes "cn_green" and matches CN_GREEN by its constant
     * name. Null, blank or unknown input returns CN_BLUE.
     */
    public static BankBrandingPreset byName(String value) {
        if (value == null || value.isBlank()) {
            return CN_BLUE;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (BankBrandingPreset preset : values()) {
            if (preset.serializedName.equals(normalized) || preset.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                return preset;
            }
        }
        return CN_BLUE;
    }
}
