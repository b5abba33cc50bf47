/*
 * Draws client-side selection outlines while the player holds a network connector that has a
 * stored first selection. Each client tick it reads the click-to-link data on the main-hand stack
 * and outlines the selected block in the mode's first colour. When the crosshair rests on another
 * block that some registered handler accepts as a pair with it, that block is outlined in the
 * second colour. Transfer pairs use blue then green; every other mode uses orange then red.
 */
package com.jalbevex.createnetworking.content.networkconnector;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.redstone.displayLink.ClickToLinkBlockItem;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "createnetworking", value = Dist.CLIENT)
public final class NetworkConnectorClientEvents {
    /**
     * Fixed key objects, so each tick updates the same two outlines instead of adding new ones.
     */
    private static final Object FIRST_OUTLINE = new Object();
    private static final Object SECOND_OUTLINE = new Object();
    /**
     * 0xRRGGBB colours matching the chat colours used for each role.
     */
    private static final int IMPORT_BLUE = 0x4B8DFF;
    private static final int EXPORT_GREEN = 0x57D96B;
    private static final int PROTECTED_ORANGE = 0xFFAA33;
    private static final int SAFETY_RED = 0xFF4D4D;

    private NetworkConnectorClientEvents() {
    }

    /**
     * Runs after every client tick; any missing precondition ends the tick with no outline shown.
     */
    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();

        Player player = minecraft.player;
        ClientLevel level = minecraft.level;
        if (player == null || level == null) {
            return;
        }

        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof NetworkConnectorItem)) {
            return;
        }

        // With no stored data, nothing has been selected yet.
        ClickToLinkBlockItem.ClickToLinkData selection = stack.get(AllDataComponents.CLICK_TO_LINK_DATA);
        if (selection == null) {
            return;
        }

        ResourceLocation currentDimension = level.dimension().location();
        // A stored position from another dimension does not refer to a block in this level, so
        // nothing is drawn.
        if (!selection.selectedDim().equals(currentDimension)) {
            return;
        }

        NetworkConnectorMode mode = NetworkConnectorItem.getMode(stack);
        int firstColor = mode == NetworkConnectorMode.TRANSFER_PAIR ? IMPORT_BLUE : PROTECTED_ORANGE;
        int secondColor = mode == NetworkConnectorMode.TRANSFER_PAIR ? EXPORT_GREEN : SAFETY_RED;

        BlockPos firstPos = selection.selectedPos();
        // The line width is one sixteenth of a block.
        Outliner.getInstance()
            .showAABB(FIRST_OUTLINE, getSelectionBounds(level, firstPos))
            .colored(firstColor)
            .lineWidth(1f / 16f);

        // Crosshair misses and entity hits fail this test, so only a looked-at block can get the
        // second outline.
        if (minecraft.hitResult instanceof BlockHitResult blockHitResult) {
            BlockPos secondPos = blockHitResult.getBlockPos();
            // Looking back at the selected block draws no second outline.
            if (secondPos.equals(firstPos)) {
                return;
            }

            BlockEntity firstBlockEntity = level.getBlockEntity(firstPos);
            BlockEntity secondBlockEntity = level.getBlockEntity(secondPos);

            // Only type compatibility is tested through findForPair. validateSelection is not
            // consulted here, so a highlighted target can still be refused when clicked.
            if (firstBlockEntity != null
                && secondBlockEntity != null
                && NetworkConnectorHandlers.findForPair(firstBlockEntity, secondBlockEntity, mode).isPresent()) {
                Outliner.getInstance()
                    .showAABB(SECOND_OUTLINE, getSelectionBounds(level, secondPos))
                    .colored(secondColor)
                    .lineWidth(1f / 16f);
            }
        }
    }

    /**
     * Uses the block's actual shape so partial blocks get a tight box. An empty shape has no
     * bounds, so the full block cube is used in its place.
     */
    private static AABB getSelectionBounds(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        VoxelShape shape = state.getShape(level, pos);

        if (shape.isEmpty()) {
            return new AABB(pos);
        }

        return shape.bounds().move(pos);
    }
}
