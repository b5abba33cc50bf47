/*
 * Coin item with a fixed value in centums, where ten centums make one Network Credit. The value is
 * checked once when the item is constructed and appears in the tooltip as credits with at most one
 * decimal place.
 */
package com.jalbevex.createnetworking.content.economics.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class CurrencyCoinItem extends Item {
    private final int centums;

    public CurrencyCoinItem(Properties properties, int centums) {
        super(properties);
        // Rejects zero and negative values up front, so getCentums is always positive.
        if (centums <= 0) {
            throw new IllegalArgumentException("Coin value must be positive.");
        }
        this.centums = centums;
    }

    public int getCentums() {
        return centums;
    }

    @Override
    public void appendHoverText(net.minecraft.world.item.ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.createnetworking.currency.value", formatNetworkCredits())
                .withStyle(ChatFormatting.GRAY));
    }

    private String formatNetworkCredits() {
        // Whole credits print without a decimal: 30 gives "3", while 25 gives "2" + "." + "5" =
        // "2.5".
        if (centums % 10 == 0) {
            return Integer.toString(centums / 10);
        }

        return (centums / 10) + "." + Math.abs(centums % 10);
    }
}
