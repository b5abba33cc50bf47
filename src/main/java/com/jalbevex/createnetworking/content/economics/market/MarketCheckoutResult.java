/*
 * Outcome of a market checkout: a success flag plus a message, which can be rendered as chat text.
 */
package com.jalbevex.createnetworking.content.economics.market;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public record MarketCheckoutResult(boolean success, String message) {
    public static MarketCheckoutResult success(String message) {
        return new MarketCheckoutResult(true, message);
    }

    public static MarketCheckoutResult failure(String message) {
        return new MarketCheckoutResult(false, message);
    }

    /**
     * The message is rendered green on success and red on failure.
     */
    public Component component() {
        return Component.literal(message).withStyle(success ? ChatFormatting.GREEN : ChatFormatting.RED);
    }
}
