// Stand-in for Minecraft's ServerPlayer: a connection-less server player; menus open, sync and close in-process.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private int containerCounter;
    /** Host: the extra data bytes and title written by the last openMenu, for building the client menu. */
    public byte[] menuExtraData = new byte[0];
    public Component menuTitle = Component.empty();
    /** Host: told of every opened menu, and of null when the menu closes. */
    public Consumer<AbstractContainerMenu> menuHook;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, BlockPos.ZERO, 0, gameProfile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, buffer -> {
        });
    }

    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        extraDataWriter.accept(buffer);
        menuExtraData = ByteBufUtil.getBytes(buffer.unwrap());
        menuTitle = provider.getDisplayName();
        containerMenu = menu;
        if (menuHook != null) menuHook.accept(menu);
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        if (containerMenu == null) return;
        containerMenu.removed(this);
        containerMenu = null;
        if (menuHook != null) menuHook.accept(null);
    }

    /** Per server tick: closes a menu that is no longer valid, else syncs it to the client menu. */
    public void tick() {
        if (containerMenu == null) return;
        if (!containerMenu.stillValid(this)) closeContainer();
        else containerMenu.broadcastChanges();
    }

    /** Host: a menu button click arriving from the client, as the server's packet handler runs it. */
    public void handleContainerButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = containerMenu;
        if (menu != null && menu.containerId == containerId && menu.stillValid(this) && menu.clickMenuButton(this, buttonId))
            menu.broadcastChanges();
    }

    /** Host: a slot click arriving from the client; the server's menu runs it, then sends the changed slots back. */
    public void handleContainerClick(int containerId, int slotId, int button, ClickType clickType) {
        AbstractContainerMenu menu = containerMenu;
        if (menu != null && menu.containerId == containerId && menu.stillValid(this)) {
            menu.clicked(slotId, button, clickType, this);
            menu.broadcastChanges();
        }
    }
}
