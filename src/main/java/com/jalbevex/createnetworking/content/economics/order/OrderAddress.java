/*
 * Turns an order's network id, station id and order UUID into a single colon-separated string
 * starting with "CNORDER", and parses such a string back into an optional value.
 */
package com.jalbevex.createnetworking.content.economics.order;

import java.util.Optional;
import java.util.UUID;

public record OrderAddress(String networkId, String stationId, UUID orderId) {
    public static final String PREFIX = "CNORDER";

    public String encode() {
        return PREFIX + ":" + this.networkId + ":" + this.stationId + ":" + this.orderId;
    }

    public static Optional<OrderAddress> parse(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }

        // With limit 4, any text after the third colon stays in the last part, which must then
        // parse as a UUID. A malformed UUID is caught below as an empty result.
        String[] parts = value.split(":", 4);
        if (parts.length != 4 || !PREFIX.equals(parts[0]) || parts[1].isBlank() || parts[2].isBlank()) {
            return Optional.empty();
        }

        try {
            return Optional.of(new OrderAddress(parts[1], parts[2], UUID.fromString(parts[3])));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
