/*
 * Stops a player from breaking an economic controller that has an owner unless canPlayerConfigure
 * allows that player. It does this by cancelling the server-side break event and showing the
 * owner's name in the action bar.
 */
package com.jalbevex.createnetworking.content.economics.controller;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "createnetworking")
public final class EconomicsProtectionEvents {
    private EconomicsProtectionEvents() {
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        if (player == null || player.level().isClientSide) {
            return;
        }

        BlockEntity blockEntity = player.level().getBlockEntity(event.getPos());
        if (!(blockEntity instanceof EconomicControllerBlockEntity controller)) {
            return;
        }

        // Controllers without an owner stay breakable by anyone; the true flag sends the red
        // message to the action bar rather than to chat.
        if (controller.hasOwner() && !controller.canPlayerConfigure(player)) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal("Protected Economic Controller owned by "
                    + controller.getOwnerName() + ".").withStyle(ChatFormatting.RED), true);
        }
    }
}
