/*
 * Receipt item built from one bank transaction. createTransaction cleans and clamps its inputs,
 * then stores them in a new custom-data tag along with the player's name and the world's day time.
 * getName and appendHoverText read that tag back through a copy. They name the receipt after its
 * action and list the bank, account, action, optional amount and recipient, balance and issue
 * time. A stack with no action text counts as a blank receipt.
 */
package com.jalbevex.createnetworking.content.economics.item;

import com.jalbevex.createnetworking.content.economics.common.CurrencyOperations;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

public class ReceiptItem extends Item {
    private static final String ACTION_TAG = "CreateNetworkingReceiptAction";
    private static final String AMOUNT_TAG = "CreateNetworkingReceiptAmountCentums";
    private static final String BANK_TAG = "CreateNetworkingReceiptBank";
    private static final String PLAYER_TAG = "CreateNetworkingReceiptPlayer";
    private static final String RECIPIENT_TAG = "CreateNetworkingReceiptRecipient";
    private static final String GAME_TIME_TAG = "CreateNetworkingReceiptGameTime";
    private static final String BALANCE_TAG = "CreateNetworkingReceiptBalanceCentums";

    public ReceiptItem(Properties properties) {
        super(properties);
    }

    public static ItemStack createTransaction(Item item, Player player, String bankName, String action,
                                              long amountCentums, long balanceCentums, String recipient) {
        ItemStack stack = new ItemStack(item);
        CompoundTag tag = new CompoundTag();
        // Action and bank pass through clean, so they are never blank and never longer than 64
        // characters. Amount and balance are floored at 0, so the tooltip never shows a negative
        // sum.
        tag.putString(ACTION_TAG, clean(action, "Transaction"));
        tag.putLong(AMOUNT_TAG, Math.max(0L, amountCentums));
        tag.putLong(BALANCE_TAG, Math.max(0L, balanceCentums));
        tag.putString(BANK_TAG, clean(bankName, "Bank"));
        tag.putString(PLAYER_TAG, player.getName().getString());
        tag.putString(RECIPIENT_TAG, recipient == null ? "" : recipient.trim());
        // Stores the world's day time, which the tooltip later turns into a day number and clock
        // time.
        tag.putLong(GAME_TIME_TAG, player.level().getDayTime());
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
        return stack;
    }

    @Override
    public Component getName(ItemStack stack) {
        CompoundTag tag = getTagCopy(stack);
        String action = tag.getString(ACTION_TAG);
        return action.isBlank() ? super.getName(stack) : Component.literal(action + " Receipt");
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents,
                                TooltipFlag tooltipFlag) {
        CompoundTag tag = getTagCopy(stack);
        // Receipts from createTransaction always have a non-blank action, so this branch only
        // catches stacks without that data.
        if (tag.getString(ACTION_TAG).isBlank()) {
            tooltipComponents.add(Component.literal("Blank receipt").withStyle(ChatFormatting.GRAY));
            return;
        }

        addLine(tooltipComponents, "Bank", tag.getString(BANK_TAG));
        addLine(tooltipComponents, "Account", tag.getString(PLAYER_TAG));
        addLine(tooltipComponents, "Action", tag.getString(ACTION_TAG));
        long amount = Math.max(0L, tag.getLong(AMOUNT_TAG));
        // A zero amount is left out, while the balance below is always shown, even when it is 0.
        if (amount > 0L) {
            addLine(tooltipComponents, "Amount", CurrencyOperations.formatCentums(amount));
        }

        String recipient = tag.getString(RECIPIENT_TAG);
        if (!recipient.isBlank()) {
            addLine(tooltipComponents, "Recipient", recipient);
        }

        long balance = Math.max(0L, tag.getLong(BALANCE_TAG));
        addLine(tooltipComponents, "Balance", CurrencyOperations.formatCentums(balance));

        long gameTime = Math.max(0L, tag.getLong(GAME_TIME_TAG));
        // One day is 24000 ticks and tick 0 of a day is 06:00. For example, 30500 gives day 2,
        // dayTicks 6500, hour (6 + 6) % 24 = 12 and minute 500 * 60 / 1000 = 30, shown as "Day 2,
        // 12:30".
        long day = (gameTime / 24000L) + 1L;
        long dayTicks = Math.floorMod(gameTime, 24000L);
        long hour = ((dayTicks / 1000L) + 6L) % 24L;
        long minute = (dayTicks % 1000L) * 60L / 1000L;
        addLine(tooltipComponents, "Issued", String.format("Day %d, %02d:%02d", day, hour, minute));
    }

    private static void addLine(List<Component> tooltip, String label, String value) {
        tooltip.add(Component.literal(label + ": ").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.GRAY)));
    }

    private static CompoundTag getTagCopy(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        return customData == null ? new CompoundTag() : customData.copyTag();
    }

    private static String clean(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }

        // Carriage returns, line feeds and tabs become spaces so the text stays on one tooltip
        // line; the result is then trimmed and cut to 64 characters.
        String cleaned = value.replaceAll("[\r\n\t]", " ").trim();
        return cleaned.length() <= 64 ? cleaned : cleaned.substring(0, 64);
    }
}
