/*
 * Banknote item with a fixed value in centums that must be a positive whole number of credits; the
 * tooltip shows that credit count.
 */
package com.jalbevex.createnetworking.content.economics.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class CurrencyNoteItem extends Item {
    private final int centums;

    public CurrencyNoteItem(Properties properties, int centums) {
        super(properties);
        // Values that are not multiples of 10 throw, so the tooltip can divide by 10 with no
        // remainder; 50 shows as 5, while 55 is refused.
        if (centums <= 0 || centums % 10 != 0) {
            throw new IllegalArgumentException("Banknote value must be a positive whole Network Credit amount.");
        }
        this.centums = centums;
    }

    public int getCentums() {
        return centums;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.createnetworking.currency.value", Integer.toString(centums / 10))
                .withStyle(ChatFormatting.GRAY));
    }
}
