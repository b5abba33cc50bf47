// Stand-in for Minecraft's LocalPlayer: the client's player, with the server player's profile; closes its menu.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.minecraft = minecraft;
    }

    /** Sends the close to the server, then closes on this side. */
    public void closeContainer() {
        ServerPlayer serverPlayer = minecraft.getSingleplayerServer().getPlayerList().getPlayer(getUUID());
        int containerId = containerMenu == null ? -1 : containerMenu.containerId;
        minecraft.getSingleplayerServer().execute(() -> {
            if (serverPlayer != null && serverPlayer.containerMenu != null && serverPlayer.containerMenu.containerId == containerId)
                serverPlayer.closeContainer();
        });
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        containerMenu = null;
        minecraft.setScreen(null);
    }

    /** What the server keeps the client told of each tick: position, look, sneaking, abilities, op level, inventory. */
    public void syncFrom(ServerPlayer serverPlayer) {
        setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        setYRot(serverPlayer.getYRot());
        setXRot(serverPlayer.getXRot());
        setShiftKeyDown(serverPlayer.isShiftKeyDown());
        getAbilities().instabuild = serverPlayer.getAbilities().instabuild;
        int level = 4;
        while (level > 0 && !serverPlayer.hasPermissions(level))
            level--;
        setPermissionLevel(level);
        getInventory().selected = serverPlayer.getInventory().selected;
        for (int slot = 0; slot < getInventory().getContainerSize(); slot++)
            getInventory().setItem(slot, serverPlayer.getInventory().getItem(slot).copy());
    }
}
