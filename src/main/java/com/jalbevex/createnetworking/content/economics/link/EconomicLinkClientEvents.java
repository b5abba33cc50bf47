/*
 * Draws client-side outlines while the player holds an EconomicLinkItem in either hand. Every
 * client tick it reads the item's selection for the current dimension and outlines each selected
 * display board in gold. It then outlines the board under the crosshair in cyan if that board is
 * not already selected. Board positions are resolved through
 * EconomicLinkItem.resolveDisplayController, and getDisplayBounds turns a controller into the box
 * covering the whole board.
 */
package com.jalbevex.createnetworking.content.economics.link;

import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;

import java.util.List;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "createnetworking", value = Dist.CLIENT)
public final class EconomicLinkClientEvents {
    /**
     * Outline colours as 0xRRGGBB: gold for selected boards, cyan for the hovered candidate.
     */
    private static final int SELECTED_GOLD = 0xE7B75B;
    private static final int CANDIDATE_CYAN = 0x65D8FF;

    private EconomicLinkClientEvents() {
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        ClientLevel level = minecraft.level;
        if (player == null || level == null) {
            return;
        }

        // The main hand wins; the offhand is only checked when the main hand holds something other
        // than a link.
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof EconomicLinkItem)) {
            stack = player.getOffhandItem();
        }
        if (!(stack.getItem() instanceof EconomicLinkItem)) {
            return;
        }

        // Selections made in another dimension come back empty, so nothing is outlined there.
        List<BlockPos> selectedScreens = EconomicLinkItem.getSelectedScreens(stack, level);
        for (BlockPos screenPos : selectedScreens) {
            FlapDisplayBlockEntity controller = EconomicLinkItem.resolveDisplayController(level, screenPos);
            // If the stored position no longer resolves to a display controller, for example
            // because its chunk is not loaded, a single-block box is drawn at that position.
            AABB bounds = controller == null ? new AABB(screenPos) : getDisplayBounds(controller);
            // Each key includes the packed position, so every selected board keeps its own outline
            // entry across ticks.
            Outliner.getInstance()
                    .showAABB("create_networking_economic_screen_" + screenPos.asLong(), bounds)
                    .colored(SELECTED_GOLD)
                    .lineWidth(1.0F / 16.0F);
        }

        HitResult hitResult = minecraft.hitResult;
        if (!(hitResult instanceof BlockHitResult blockHitResult)) {
            return;
        }
        FlapDisplayBlockEntity hovered = EconomicLinkItem.resolveDisplayController(level, blockHitResult.getBlockPos());
        // Both sides of this check are controller positions, so hovering any block of an already
        // selected board shows no cyan outline.
        if (hovered == null || selectedScreens.contains(hovered.getBlockPos())) {
            return;
        }

        // One fixed key means at most one candidate outline exists; hovering a new board replaces
        // the old one.
        Outliner.getInstance()
                .showAABB("create_networking_economic_screen_candidate", getDisplayBounds(hovered))
                .colored(CANDIDATE_CYAN)
                .lineWidth(1.0F / 16.0F);
    }

    // The display grows sideways (clockwise of its facing) and downwards from the controller block.
    public static AABB getDisplayBounds(FlapDisplayBlockEntity controller) {
        BlockPos start = controller.getBlockPos();
        Direction widthDirection = controller.getDirection().getClockWise();
        // Math.max keeps a size of 0 from stepping backwards. Example: controller at (10,64,5)
        // facing NORTH, clockwise EAST, xSize 3, ySize 2; end is (12,63,5).
        BlockPos end = start.relative(widthDirection, Math.max(0, controller.xSize - 1))
                .below(Math.max(0, controller.ySize - 1));

        int minX = Math.min(start.getX(), end.getX());
        int minY = Math.min(start.getY(), end.getY());
        int minZ = Math.min(start.getZ(), end.getZ());
        // The +1 turns the maximum block coordinate into its far corner. In the example the box
        // becomes (10,63,5) to (13,65,6).
        int maxX = Math.max(start.getX(), end.getX()) + 1;
        int maxY = Math.max(start.getY(), end.getY()) + 1;
        int maxZ = Math.max(start.getZ(), end.getZ()) + 1;
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
