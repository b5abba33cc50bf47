/*
 * Bank card item whose ownership and issue state live in the stack's custom-data tag. A blank card
 * has none of the keys; issueCard writes the owner, controller id, card id and sequence, and
 * setSequence later rewrites only the sequence. Every read goes through getTagCopy, so lookups
 * never change the stack, and each writer copies, edits and stores the whole tag back with
 * CustomData.set. Other code uses the static queries to decide whether a card is issued and whose
 * it is. use and appendHoverText turn the same queries into action-bar messages and tooltip lines.
 */
package com.jalbevex.createnetworking.content.economics.item;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public class BankCardItem extends Item {
    /**
     * Custom-data keys; renaming any of them makes cards already saved with the old keys read as
     * blank or unbound.
     */
    private static final String OWNER_UUID_TAG = "CreateNetworkingCardOwnerUuid";
    private static final String OWNER_NAME_TAG = "CreateNetworkingCardOwnerName";
    private static final String CARD_ID_TAG = "CreateNetworkingCardId";
    private static final String CONTROLLER_ID_TAG = "CreateNetworkingControllerId";
    private static final String SEQUENCE_TAG = "CreateNetworkingCardSequence";

    public BankCardItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Messages are sent only on the server so each appears once, while both sides still return
        // the sided success result below without using up the stack.
        if (!level.isClientSide) {
            if (isIssued(stack)) {
                // Passing true to displayClientMessage shows the text on the action bar instead of
                // in chat.
                if (isOwnedBy(stack, player)) {
                    player.displayClientMessage(Component.literal("This card is active. Insert it into its bank's ATM.")
                            .withStyle(ChatFormatting.AQUA), true);
                } else {
                    player.displayClientMessage(Component.literal("This Bank Card belongs to "
                            + getOwnerName(stack) + ".").withStyle(ChatFormatting.RED), true);
                }
            } else {
                player.displayClientMessage(Component.literal("Blank Bank Card: insert it into a connected ATM to issue it.")
                        .withStyle(ChatFormatting.YELLOW), true);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * Checks only the owner UUID, so a card can be bound yet not issued when its ids or sequence
     * are missing.
     */
    public static boolean isBound(ItemStack stack) {
        return getOwnerUuid(stack).isPresent();
    }

    /**
     * All four parts are required: a parseable owner UUID, non-blank card and controller ids, and
     * a sequence above zero. Absent keys read as an empty string and 0, so a stack with no custom
     * data fails.
     */
    public static boolean isIssued(ItemStack stack) {
        CompoundTag tag = getTagCopy(stack);
        return getOwnerUuid(stack).isPresent()
                && !tag.getString(CARD_ID_TAG).isBlank()
                && !tag.getString(CONTROLLER_ID_TAG).isBlank()
                && tag.getLong(SEQUENCE_TAG) > 0L;
    }

    public static boolean isOwnedBy(ItemStack stack, Player player) {
        // A missing or unparseable owner gives an empty Optional, which falls through to false.
        return getOwnerUuid(stack).map(player.getUUID()::equals).orElse(false);
    }

    public static Optional<UUID> getOwnerUuid(ItemStack stack) {
        CompoundTag tag = getTagCopy(stack);
        String raw = tag.getString(OWNER_UUID_TAG);
        // A blank or malformed string counts as no owner instead of throwing, so corrupted data
        // makes the card read as unbound and unissued.
        if (raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    public static String getOwnerName(ItemStack stack) {
        String name = getTagCopy(stack).getString(OWNER_NAME_TAG);
        return name.isBlank() ? "another player" : name;
    }

    public static String getCardId(ItemStack stack) {
        return getTagCopy(stack).getString(CARD_ID_TAG);
    }

    public static String getControllerId(ItemStack stack) {
        return getTagCopy(stack).getString(CONTROLLER_ID_TAG);
    }

    public static long getSequence(ItemStack stack) {
        // Clamps a negative stored value to 0, so callers never see a negative sequence; 0 also
        // means none was written.
        return Math.max(0L, getTagCopy(stack).getLong(SEQUENCE_TAG));
    }

    public static void issueCard(ItemStack stack, Player player, String controllerId, String cardId,
                                 long sequence) {
        // Starts from the existing tag so other custom data on the stack is kept. Null ids are
        // stored as empty strings, and a card stored that way fails isIssued.
        CompoundTag tag = getTagCopy(stack);
        tag.putString(OWNER_UUID_TAG, player.getUUID().toString());
        tag.putString(OWNER_NAME_TAG, player.getName().getString());
        tag.putString(CONTROLLER_ID_TAG, controllerId == null ? "" : controllerId);
        tag.putString(CARD_ID_TAG, cardId == null ? "" : cardId);
        // Floored at 1 so a freshly issued card passes the sequence check in isIssued; a sequence
        // of 0 or -5 is stored as 1.
        tag.putLong(SEQUENCE_TAG, Math.max(1L, sequence));
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
    }

    public static void setSequence(ItemStack stack, long sequence) {
        CompoundTag tag = getTagCopy(stack);
        // Uses the same floor of 1 as issueCard, so updating the sequence cannot by itself make an
        // issued card read as blank.
        tag.putLong(SEQUENCE_TAG, Math.max(1L, sequence));
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
    }

    private static CompoundTag getTagCopy(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        // Returns a copy, so the writers above only change the stack through CustomData.set.
        return customData == null ? new CompoundTag() : customData.copyTag();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents,
                                TooltipFlag tooltipFlag) {
        if (isIssued(stack)) {
            tooltipComponents.add(Component.literal("Assigned to: " + getOwnerName(stack))
                    .withStyle(ChatFormatting.GRAY));
            String controllerId = getControllerId(stack);
            // Ids of 8 characters or fewer are shown unchanged; longer ones are cut to their first
            // 8 characters and upper-cased.
            tooltipComponents.add(Component.literal("Bank: "
                    + (controllerId.length() <= 8 ? controllerId : controllerId.substring(0, 8).toUpperCase()))
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            tooltipComponents.add(Component.literal("Blank card - issue at a connected ATM")
                    .withStyle(ChatFormatting.YELLOW));
        }
    }
}
