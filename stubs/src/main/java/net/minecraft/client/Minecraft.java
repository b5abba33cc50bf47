// Stand-in for Minecraft's Minecraft: the client in the server's JVM (mirrored level and player, screens, tasks, ticks).
package net.minecraft.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public class Minecraft {
    private static final int GUI_WIDTH = 640;
    private static final int GUI_HEIGHT = 360;
    private static final VertexConsumer NO_VERTICES = new VertexConsumer() {
        public VertexConsumer addVertex(float x, float y, float z) { return this; }
        public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
        public VertexConsumer setUv(float u, float v) { return this; }
        public VertexConsumer setUv1(int u, int v) { return this; }
        public VertexConsumer setUv2(int u, int v) { return this; }
        public VertexConsumer setNormal(float x, float y, float z) { return this; }
    };
    private static final MultiBufferSource NO_BUFFERS = renderType -> NO_VERTICES;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    /** Host: a shift key is held (for the length of a shift-click). */
    public boolean shiftKeyDown;
    private final MinecraftServer singleplayerServer;
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final TextureManager textureManager = new TextureManager();
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> blockEntityRenderers;

    private Minecraft(MinecraftServer server, File gameDirectory) {
        this.singleplayerServer = server;
        this.gameDirectory = gameDirectory;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Host: starts the client on this thread and joins the server as the given player. The client level then mirrors
     * the player's level through block updates, and the player's menus open here as screens.
     */
    public static Minecraft start(ServerPlayer serverPlayer, File gameDirectory) {
        Minecraft minecraft = new Minecraft(serverPlayer.getServer(), gameDirectory);
        instance = minecraft;
        ServerLevel serverLevel = serverPlayer.serverLevel();
        minecraft.level = new ClientLevel(serverLevel.dimension());
        minecraft.player = new LocalPlayer(minecraft, minecraft.level, serverPlayer.getGameProfile());
        minecraft.player.syncFrom(serverPlayer);
        minecraft.gameMode = new MultiPlayerGameMode(minecraft);
        serverLevel.getLoadedBlocks().forEach((pos, state) -> {
            BlockEntity blockEntity = serverLevel.getBlockEntity(pos);
            minecraft.level.handleChunkBlock(pos, state, blockEntity == null ? null : blockEntity.getUpdateTag(serverLevel.registryAccess()));
        });
        serverLevel.blockUpdateListeners.add(pos -> minecraft.sendBlockUpdate(serverLevel, pos));
        serverPlayer.menuHook = menu -> minecraft.sendMenu(serverPlayer, menu);
        PacketDistributor.serverPlayerOfClient = () -> serverPlayer;
        PacketDistributor.clientPlayerOf = player -> player == serverPlayer ? minecraft.player : null;
        return minecraft;
    }

    // Server side of a block update: the state and the block entity's packet as they are now, applied on the client thread.
    private void sendBlockUpdate(ServerLevel serverLevel, BlockPos pos) {
        var state = serverLevel.getBlockState(pos);
        BlockEntity blockEntity = serverLevel.getBlockEntity(pos);
        var packet = blockEntity == null ? null : blockEntity.getUpdatePacket();
        execute(() -> level.handleBlockUpdate(pos, state, packet));
    }

    // Server side of opening (or, with null, closing) a menu: the open-screen packet with the extra data, then the contents.
    private void sendMenu(ServerPlayer serverPlayer, AbstractContainerMenu serverMenu) {
        if (serverMenu == null) {
            execute(() -> player.clientSideCloseContainer());
            return;
        }
        byte[] data = serverPlayer.menuExtraData;
        Component title = serverPlayer.menuTitle;
        execute(() -> {
            AbstractContainerMenu menu = openScreen(serverMenu.getType(), serverMenu.containerId, title, data);
            if (menu != null) {
                serverMenu.linkClient(menu);
                serverMenu.broadcastChanges();
            }
        });
    }

    private <T extends AbstractContainerMenu> T openScreen(MenuType<T> type, int containerId, Component title, byte[] data) {
        Optional<MenuScreens.ScreenConstructor<T, ?>> factory = MenuScreens.getScreenFactory(type);
        if (factory.isEmpty()) {
            LogUtils.getLogger().warn("Failed to create screen for menu type: {}", type);
            return null;
        }
        T menu = type.create(containerId, player.getInventory(),
                new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data), level.registryAccess()));
        Screen screen = factory.get().create(menu, player.getInventory(), title);
        player.containerMenu = menu;
        setScreen(screen);
        return menu;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public void setScreen(Screen screen) {
        Screen old = this.screen;
        if (old != null && screen != old)
            old.removed();
        this.screen = screen;
        if (screen != null)
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task now on the client thread; from another thread it waits for the next client tick. */
    public void execute(Runnable task) {
        if (isSameThread())
            task.run();
        else
            tasks.add(task);
    }

    /** Host: one client tick: queued tasks, player and time from the server, the aimed block, the screen, the level, ClientTickEvent.Post. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; )
            task.run();
        ServerPlayer serverPlayer = singleplayerServer.getPlayerList().getPlayer(player.getUUID());
        if (serverPlayer != null) {
            player.syncFrom(serverPlayer);
            level.setTimeFromServer(serverPlayer.serverLevel().getGameTime(), serverPlayer.serverLevel().getDayTime());
        }
        hitResult = player.pick(4.5, 1.0F, false);
        if (screen != null)
            screen.tick();
        level.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * Host: one frame: every client block entity through its registered renderer (which draws nothing), then the open
     * screen. Returns the text the screen drew, in drawing order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<String> renderFrame(int mouseX, int mouseY) {
        if (blockEntityRenderers == null)
            blockEntityRenderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context());
        for (BlockPos pos : new ArrayList<>(level.knownPositions())) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            BlockEntityRenderer renderer = blockEntity == null ? null : blockEntityRenderers.get(blockEntity.getType());
            if (renderer != null)
                renderer.render(blockEntity, 1.0F, new PoseStack(), NO_BUFFERS, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        }
        GuiGraphics graphics = new GuiGraphics();
        if (screen != null)
            screen.render(graphics, mouseX, mouseY, 1.0F);
        return graphics.drawnText();
    }

    /** Host: the first visible widget of the open screen whose message reads so (button label, box name). */
    public AbstractWidget widget(String message) {
        for (GuiEventListener child : screen.children())
            if (child instanceof AbstractWidget widget && widget.visible && widget.getMessage().getString().equals(message))
                return widget;
        throw new IllegalArgumentException("No visible widget \"" + message + "\" on " + screen);
    }

    /** Host: a left click (press and release) on the widget's centre, as the mouse would give it. */
    public boolean click(AbstractWidget widget) {
        return clickAt(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
    }

    // A left press and release at the point (x, y) of the open screen's widgets and slots.
    private boolean clickAt(double x, double y) {
        Screen target = screen;
        double[] at = target.screenPointFor(x, y);
        boolean handled = target.mouseClicked(at[0], at[1], 0);
        target.mouseReleased(at[0], at[1], 0);
        return handled;
    }

    /** Host: a left click on the centre of the open container screen's slot with that index, with shift held or not. */
    public boolean clickSlot(int index, boolean shift) {
        AbstractContainerScreen<?> target = (AbstractContainerScreen<?>) screen;
        Slot slot = target.getMenu().slots.get(index);
        shiftKeyDown = shift;
        try {
            return clickAt(target.getGuiLeft() + slot.x + 8, target.getGuiTop() + slot.y + 8);
        } finally {
            shiftKeyDown = false;
        }
    }

    public boolean clickWidget(String message) {
        return click(widget(message));
    }

    /** Host: types the text into the open screen, one character at a time. */
    public void typeText(String text) {
        for (char c : text.toCharArray())
            screen.charTyped(c, 0);
    }

    /** Host: a key press on the open screen (GLFW key codes: 257 Enter, 259 Backspace, 256 Escape). */
    public boolean pressKey(int keyCode) {
        return screen.keyPressed(keyCode, 0, 0);
    }
}
