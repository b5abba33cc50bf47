/*
 * Lists the ATM images an owner can replace, each with a lowercase key used for lookup and
 * serialization, a label for display, and a flag for whether it can be animated. Three fixed lists
 * split the constants into menu images, static screen images and animated screen images, with 3 +
 * 11 + 3 covering all 17 constants. forDisplayState connects the ATM's physical display states to
 * these slots. It picks the slot whose custom image is drawn for a given state, with one state
 * depending on whether the insert-card screen is enabled.
 */
package com.jalbevex.createnetworking.content.economics.assets;

import com.jalbevex.createnetworking.content.economics.atm.AtmDisplayState;

import java.util.List;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Every ATM image an owner may replace with a custom PNG (menu UI and physical screen). */
public enum AtmVisualAssetSlot implements StringRepresentable {
    /**
     * The third argument is the animation flag. The constants marked true are exactly the ones in
     * PHYSICAL_ANIMATED_SLOTS, so a new constant needs its flag and its list entry set to agree.
     */
    MENU_BACKGROUND("menu_background", "Menu Background", false),
    MENU_LOGO("menu_logo", "Menu Logo", false),
    MENU_WORDMARK("menu_wordmark", "Menu Wordmark", false),
    PHYSICAL_OFF("physical_off", "Screen Off", false),
    PHYSICAL_BOOT("physical_boot", "Boot Animation", true),
    PHYSICAL_IDLE_LOGO("physical_idle_logo", "Idle Logo", false),
    PHYSICAL_INSERT_CARD("physical_insert_card", "Insert Card", false),
    PHYSICAL_PROCESSING("physical_processing", "Processing", true),
    PHYSICAL_SUCCESS("physical_success", "Success", false),
    PHYSICAL_PRINTING_RECEIPT("physical_printing_receipt", "Printing Receipt", true),
    PHYSICAL_OUT_OF_ORDER("physical_out_of_order", "Out of Order", false),
    PHYSICAL_INSUFFICIENT_FUNDS("physical_insufficient_funds", "Insufficient Funds", false),
    PHYSICAL_OUT_OF_CASH("physical_out_of_cash", "Out of Cash", false),
    PHYSICAL_CARD_REJECTED("physical_card_rejected", "Card Rejected", false),
    PHYSICAL_TAKE_CARD("physical_take_card", "Take Card", false),
    PHYSICAL_CONNECTION_LOST("physical_connection_lost", "Connection Lost", false),
    PHYSICAL_SESSION_TIMED_OUT("physical_session_timed_out", "Session Timed Out", false);

    /**
     * List.of gives unmodifiable lists, so the accessors below can return these shared instances
     * directly without callers being able to change them.
     */
    private static final List<AtmVisualAssetSlot> MENU_SLOTS = List.of(MENU_BACKGROUND, MENU_LOGO, MENU_WORDMARK);
    private static final List<AtmVisualAssetSlot> PHYSICAL_STATIC_SLOTS = List.of(
            PHYSICAL_OFF,
            PHYSICAL_IDLE_LOGO,
            PHYSICAL_INSERT_CARD,
            PHYSICAL_SUCCESS,
            PHYSICAL_OUT_OF_ORDER,
            PHYSICAL_INSUFFICIENT_FUNDS,
            PHYSICAL_OUT_OF_CASH,
            PHYSICAL_CARD_REJECTED,
            PHYSICAL_TAKE_CARD,
            PHYSICAL_CONNECTION_LOST,
            PHYSICAL_SESSION_TIMED_OUT);
    private static final List<AtmVisualAssetSlot> PHYSICAL_ANIMATED_SLOTS = List.of(
            PHYSICAL_BOOT,
            PHYSICAL_PROCESSING,
            PHYSICAL_PRINTING_RECEIPT);

    /**
     * The key that byName matches against and getSerializedName returns.
     */
    private final String serializedName;
    private final String displayName;
    private final boolean animated;

    AtmVisualAssetSlot(String serializedName, String displayName, boolean animated) {
        this.serializedName = serializedName;
        this.displayName = displayName;
        this.animated = animated;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Reads the constructor flag, not membership in the animated list.
     */
    public boolean supportsAnimation() {
        return animated;
    }

    public static List<AtmVisualAssetSlot> menuSlots() {
        return MENU_SLOTS;
    }

    public static List<AtmVisualAssetSlot> physicalStaticSlots() {
        return PHYSICAL_STATIC_SLOTS;
    }

    public static List<AtmVisualAssetSlot> physicalAnimatedSlots() {
        return PHYSICAL_ANIMATED_SLOTS;
    }

    /**
     * Scans values() and compares with equalsIgnoreCase. For example, "Physical_Boot" resolves to
     * PHYSICAL_BOOT, while null or an unknown key returns null instead of throwing.
     */
    @Nullable
    public static AtmVisualAssetSlot byName(String name) {
        if (name != null) {
            for (AtmVisualAssetSlot slot : values()) {
                if (slot.serializedName.equalsIgnoreCase(name)) {
                    return slot;
                }
            }
        }
        return null;
    }

    /** The slot whose custom image replaces the built-in texture for this physical display state. */
    @Nullable
    public static AtmVisualAssetSlot forDisplayState(AtmDisplayState state, boolean insertCardScreenEnabled) {
        // A switch on a null enum throws NullPointerException, so null is answered here first.
        if (state == null) {
            return null;
        }
        // This switch expression has no default arm. It must cover every AtmDisplayState constant,
        // so a new state will not compile until it gets an arm here.
        return switch (state) {
            case OFF -> PHYSICAL_OFF;
            case IDLE -> PHYSICAL_IDLE_LOGO;
            // When the insert-card screen is disabled, INSERT_CARD shows the idle logo image. The
            // screen then looks unchanged while waiting for a card.
            case INSERT_CARD -> insertCardScreenEnabled ? PHYSICAL_INSERT_CARD : PHYSICAL_IDLE_LOGO;
            case PROCESSING -> PHYSICAL_PROCESSING;
            case SUCCESS -> PHYSICAL_SUCCESS;
            case PRINTING_RECEIPT -> PHYSICAL_PRINTING_RECEIPT;
            case OUT_OF_ORDER -> PHYSICAL_OUT_OF_ORDER;
            case INSUFFICIENT_FUNDS -> PHYSICAL_INSUFFICIENT_FUNDS;
            case OUT_OF_CASH -> PHYSICAL_OUT_OF_CASH;
            case CARD_REJECTED -> PHYSICAL_CARD_REJECTED;
            case TAKE_CARD -> PHYSICAL_TAKE_CARD;
            case CONNECTION_LOST -> PHYSICAL_CONNECTION_LOST;
            case SESSION_TIMED_OUT -> PHYSICAL_SESSION_TIMED_OUT;
        };
    }

    @NotNull
    @Override
    public String getSerializedName() {
        return serializedName;
    }
}
