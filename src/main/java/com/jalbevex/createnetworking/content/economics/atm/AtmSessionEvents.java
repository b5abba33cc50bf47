/*
 * Listens for player logout on the NeoForge event bus and passes server-side players to
 * AtmBlockEntity.returnCardOnLogout; any other player entity is ignored.
 */
package com.jalbevex.createnetworking.content.economics.atm;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "createnetworking")
public final class AtmSessionEvents {
    private AtmSessionEvents() {}

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            AtmBlockEntity.returnCardOnLogout(serverPlayer);
        }
    }
}
