/*
 * Draws the terminal's screen as one textured quad on the block. Each frame it picks a texture, a
 * boot animation frame while booting or otherwise an image for the terminal's status. It rotates
 * the pose about the block's vertical centre line to match FACING, then emits a fixed rectangle in
 * block-local coordinates with a translucent entity render type.
 */
package com.jalbevex.createnetworking.content.economics.trade;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

public class TradeTerminalRenderer implements BlockEntityRenderer<TradeTerminalBlockEntity> {
    /**
     * Quad bounds in block units, from 3.5/16 to 12.5/16 across and 6.75/16 to 12.5/16 up, set
     * 0.1375 in from the low-Z face; the U and V bounds pick a sub-rectangle of the texture.
     */
    private static final float MIN_X = 0.21875F;
    private static final float MAX_X = 0.78125F;
    private static final float MIN_Y = 0.421875F;
    private static final float MAX_Y = 0.78125F;
    private static final float Z = 0.1375F;
    private static final float U0 = 0.007143125F;
    private static final float V0 = 0.15714313F;
    private static final float U1 = 0.9607144F;
    private static final float V1 = 0.85F;

    public TradeTerminalRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(TradeTerminalBlockEntity terminal, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        ResourceLocation texture = resolveTexture(terminal);
        // The texture is chosen before the pose is changed.
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.entityTranslucent(texture));
        Direction facing = terminal.getBlockState().getValue(TradeTerminalBlock.FACING);

        poseStack.pushPose();
        // Turning about the block centre (0.5, 0.5 in X and Z) moves the quad to the face matching
        // FACING instead of swinging it out of the block.
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotationFor(facing)));
        poseStack.translate(-0.5F, 0.0F, -0.5F);

        Matrix4f matrix = poseStack.last().pose();
        // U runs from U1 at MIN_X to U0 at MAX_X, so the image is reversed along X relative to the
        // block's axis.
        vertex(buffer, matrix, MIN_X, MAX_Y, Z, U1, V0);
        vertex(buffer, matrix, MAX_X, MAX_Y, Z, U0, V0);
        vertex(buffer, matrix, MAX_X, MIN_Y, Z, U0, V1);
        vertex(buffer, matrix, MIN_X, MIN_Y, Z, U1, V1);
        poseStack.popPose();
    }

    private static ResourceLocation resolveTexture(TradeTerminalBlockEntity terminal) {
        Level level = terminal.getLevel();
        // With no level the time is 0, so the boot frame depends only on the stored start tick.
        long time = level == null ? 0L : level.getGameTime();
        if (terminal.isBooting()) {
            long elapsed = Math.max(0L, time - terminal.getBootStartTick());
            // Advances one frame every 4 ticks and holds at frame 8: 13 ticks elapsed give frame
            // 3, and 40 give frame 8.
            int frame = Math.min(8, (int) (elapsed / 4L));
            return texture("textures/gui/atm/display/atm_screen_boot_" + frame + ".png");
        }

        // Every status value has its own case; when the market is online the theme's serialized
        // name picks the texture folder.
        return switch (terminal.getStatus()) {
            case NO_CONTROLLER -> texture("textures/gui/atm/display/atm_screen_connection_lost.png");
            case MARKET_OFFLINE -> texture("textures/gui/atm/display/atm_screen_out_of_order.png");
            case NOT_CONFIGURED -> texture("textures/gui/atm/display/atm_screen_off.png");
            case MARKET_ONLINE -> texture("textures/gui/trade_terminal/" + terminal.getTheme().getSerializedName() + "/idle_logo.png");
        };
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("createnetworking", path);
    }

    private static float rotationFor(Direction facing) {
        // NORTH and the vertical directions get no rotation, leaving the quad near the low-Z face.
        return switch (facing) {
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }

    private static void vertex(VertexConsumer buffer, Matrix4f matrix, float x, float y, float z, float u, float v) {
        // Opaque white tint, no overlay and a fixed light value in place of packedLight, so the
        // screen's brightness does not follow its surroundings; the normal points toward -Z.
        buffer.addVertex(matrix, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(0.0F, 0.0F, -1.0F);
    }
}
