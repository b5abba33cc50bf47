/*
 * Draws a block's hatch each frame in three layers: dark translucent boxes that shade the inside
 * of the opening, a textured door panel that swings up and back, and the stored package item that
 * slides out once the door is far enough open. render first turns the pose around the block's
 * vertical centre line to match the block's facing, so every later coordinate is written as if the
 * hatch faced south. The door and package both read the block entity's door progress for the
 * current partial tick, so they move in step.
 */
package com.jalbevex.createnetworking.content.economics.packagehatch;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Block-entity renderer for the hatch; it keeps no per-instance state, so one instance can serve
 * every hatch.
 */
public class PackageHatchRenderer implements BlockEntityRenderer<PackageHatchBlockEntity> {
    /**
     * Texture shared by the door and the interior shading; the shading samples only its centre
     * point.
     */
    private static final ResourceLocation DOOR_TEXTURE = ResourceLocation.fromNamespaceAndPath("create", "textures/block/industrial_iron_block.png");

    /**
     * The provider context is accepted for the renderer factory signature but nothing from it is
     * kept.
     */
    public PackageHatchRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Each layer pushes and pops its own transforms on top of the shared facing rotation, so draw
     * order does not leak pose changes between layers.
     */
    @Override
    public void render(PackageHatchBlockEntity hatch, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Direction facing = hatch.getBlockState().getValue(PackageHatchBlock.FACING);

        poseStack.pushPose();
        // Translate, rotate, translate back turns the model around the block centre instead of its
        // corner.
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotationFor(facing)));
        poseStack.translate(-0.5F, 0.0F, -0.5F);

        renderInteriorShadow(poseStack, bufferSource);
        renderDoor(hatch, partialTick, poseStack, bufferSource);
        renderPackage(hatch, partialTick, poseStack, bufferSource, packedLight);

        poseStack.popPose();
    }

    /**
     * Stacks near-black boxes with high alpha inside the opening, ending with a lighter square, so
     * the cavity reads as deep shadow whatever the world light is.
     */
    private static void renderInteriorShadow(PoseStack poseStack, MultiBufferSource bufferSource) {
        // A translucent type lets the colour alpha (0xF8 = 248 down to 0x96 = 150) blend with what
        // lies behind.
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.entityTranslucent(DOOR_TEXTURE));
        Matrix4f matrix = poseStack.last().pose();

        // Thin back panel about two pixels from the south edge, slightly inset on x and y.
        drawColoredCuboid(matrix, buffer, 2.02F / 16F, 2.02F / 16F, 1.82F / 16F, 13.98F / 16F, 13.98F / 16F, 2.18F / 16F,
            2, 3, 3, 0xF8);
        // Two side walls at x 1.92 to 2.2 and 13.8 to 14.08 pixels, running the depth of the
        // opening.
        drawColoredCuboid(matrix, buffer, 1.92F / 16F, 2.02F / 16F, 2.02F / 16F, 2.2F / 16F,
            13.98F / 16F, 14.02F / 16F, 2, 3, 3, 0xE8);
        drawColoredCuboid(matrix, buffer, 13.8F / 16F, 2.02F / 16F, 2.02F / 16F, 14.08F / 16F,
            13.98F / 16F, 14.02F / 16F, 2, 3, 3, 0xE8);
        // Top wall, a little lighter in colour than the rest.
        drawColoredCuboid(matrix, buffer, 2.02F / 16F, 13.78F / 16F, 2.02F / 16F, 13.98F / 16F,
            14.08F / 16F, 14.02F / 16F, 1, 2, 2, 0xEE);
        // Arguments are z first, then the x and y corners: a 2.2 to 13.8 pixel square at z 2.2
        // pixels.
        colorFaceZ(buffer, matrix, 2.2F / 16F, 2.2F / 16F, 2.2F / 16F, 13.8F / 16F, 13.8F / 16F,
            0, 0, 0, 0x96);
    }

    /**
     * Moves the door pivot up and inward while rotating it, so the panel lifts from a vertical lid
     * at the front into a horizontal flap near the top.
     */
    private static void renderDoor(PackageHatchBlockEntity hatch, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
        // Clamping keeps a progress outside 0 to 1 from overshooting the closed or open pose.
        float rawProgress = clamp(hatch.getDoorProgress(partialTick));
        float progress = smoothStep(rawProgress);
        // Example: raw 0.5 smooths to 0.5, giving centre y 10.725/16, centre z 11.5/16 and a 45
        // degree tilt; at 1 the pivot reaches y 13.45/16, z 8.5/16 and -90 degrees.
        float centerY = (8.0F + 5.45F * progress) / 16.0F;
        float centerZ = (14.5F + -6.0F * progress) / 16.0F;
        float angle = -90.0F * progress;

        poseStack.pushPose();
        poseStack.translate(0.5F, centerY, centerZ);
        poseStack.mulPose(Axis.XP.rotationDegrees(angle));

        VertexConsumer buffer = bufferSource.getBuffer(RenderType.entityCutout(DOOR_TEXTURE));
        // A 12 by 12 by 1 pixel slab centred on the pivot, so the rotation turns it about its
        // middle.
        drawCuboid(poseStack.last().pose(), buffer, -6.0F / 16.0F, -6.0F / 16.0F,
            -0.5F / 16.0F, 6.0F / 16.0F, 6.0F / 16.0F, 0.5F / 16.0F);

        poseStack.popPose();
    }

    /**
     * Shows the package only after the door passes 44 percent open, then slides it out along z
     * with a fast-start, slow-finish curve.
     */
    private static void renderPackage(PackageHatchBlockEntity hatch, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        ItemStack stack = hatch.getDisplayPackage();
        // An empty stack means nothing is stored, so nothing is drawn.
        if (stack.isEmpty()) {
            return;
        }

        // Uses the clamped raw progress, not the smoothed value the door uses, so the 0.44
        // threshold is measured on the unsmoothed timeline.
        float progress = clamp(hatch.getDoorProgress(partialTick));
        if (progress < 0.44F) {
            return;
        }

        // Maps progress 0.44 to 0.90 onto 0 to 1; past 0.90 it stays 1. Example: 0.67 gives 0.5,
        // eased to 1 - 0.125 = 0.875, centre z (6.5 + 2.8875)/16.
        float exposed = clamp((progress - 0.44F) / 0.46F);
        float eased = 1.0F - (float) Math.pow((double) (1.0F - exposed), 3.0D);
        float centerY = 4.35F / 16.0F;
        float centerZ = (6.5F + eased * 3.3F) / 16.0F;

        poseStack.pushPose();
        poseStack.translate(0.5F, centerY, centerZ);
        // The X then Z turns lay the item flat and spin it to face out of the hatch.
        poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
        poseStack.scale(0.98F, 0.98F, 0.98F);

        // Unlike the hand-built quads, the item uses the block's packed light, so it darkens with
        // its surroundings.
        Minecraft.getInstance().getItemRenderer().renderStatic(
            stack,
            ItemDisplayContext.FIXED,
            packedLight,
            OverlayTexture.NO_OVERLAY,
            poseStack,
            bufferSource,
            hatch.getLevel(),
            0
        );

        poseStack.popPose();
    }

    /**
     * SOUTH and every other value not listed, including UP and DOWN, keep the model unrotated.
     */
    private static float rotationFor(Direction facing) {
        return switch (facing) {
            case NORTH -> 180.0F;
            case EAST -> 90.0F;
            case WEST -> 270.0F;
            default -> 0.0F;
        };
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Cubic 3v² - 2v³: fixes 0, 0.5 and 1 and flattens the slope at both ends, so the door eases
     * in and out.
     */
    private static float smoothStep(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Builds a box from two corners as six flat-coloured quads: two at constant z, two at constant
     * x, two at constant y.
     */
    private static void drawColoredCuboid(Matrix4f matrix, VertexConsumer buffer, float x0, float y0, float z0, float x1, float y1, float z1, int red, int green, int blue, int alpha) {
        colorQuad(buffer, matrix, x0, y0, z0, x1, y1, z0, red, green, blue, alpha);
        // Corner order is swapped against the z0 face, so this quad winds the opposite way.
        colorQuad(buffer, matrix, x1, y0, z1, x0, y1, z1, red, green, blue, alpha);
        colorQuadX(buffer, matrix, x0, y0, z1, x0, y1, z0, red, green, blue, alpha);
        colorQuadX(buffer, matrix, x1, y0, z0, x1, y1, z1, red, green, blue, alpha);
        colorQuadY(buffer, matrix, x0, y1, z0, x1, y1, z1, red, green, blue, alpha);
        colorQuadY(buffer, matrix, x0, y0, z1, x1, y0, z0, red, green, blue, alpha);
    }

    /**
     * Emits corners top-left, top-right, bottom-right, bottom-left from the two given points; the
     * z values let the same order serve a plane at fixed z.
     */
    private static void colorQuad(VertexConsumer buffer, Matrix4f matrix, float x0, float y0, float z0, float x1, float y1, float z1, int red, int green, int blue, int alpha) {
        vc(buffer, matrix, x0, y1, z0, red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
        vc(buffer, matrix, x1, y1, z1, red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
        vc(buffer, matrix, x1, y0, z1, red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
        vc(buffer, matrix, x0, y0, z0, red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Same corner walk as colorQuad; the caller keeps x fixed and varies z, and the normal here is
     * +X.
     */
    private static void colorQuadX(VertexConsumer buffer, Matrix4f matrix, float x0, float y0, float z0, float x1, float y1, float z1, int red, int green, int blue, int alpha) {
        vc(buffer, matrix, x0, y1, z0, red, green, blue, alpha, 1.0F, 0.0F, 0.0F);
        vc(buffer, matrix, x1, y1, z1, red, green, blue, alpha, 1.0F, 0.0F, 0.0F);
        vc(buffer, matrix, x1, y0, z1, red, green, blue, alpha, 1.0F, 0.0F, 0.0F);
        vc(buffer, matrix, x0, y0, z0, red, green, blue, alpha, 1.0F, 0.0F, 0.0F);
    }

    /**
     * Varies x and z at one height: callers pass the same y twice, and the corners follow x, then
     * z.
     */
    private static void colorQuadY(VertexConsumer buffer, Matrix4f matrix, float x0, float y0, float z0, float x1, float y1, float z1, int red, int green, int blue, int alpha) {
        vc(buffer, matrix, x0, y0, z0, red, green, blue, alpha, 0.0F, 1.0F, 0.0F);
        vc(buffer, matrix, x1, y1, z0, red, green, blue, alpha, 0.0F, 1.0F, 0.0F);
        vc(buffer, matrix, x1, y1, z1, red, green, blue, alpha, 0.0F, 1.0F, 0.0F);
        vc(buffer, matrix, x0, y0, z1, red, green, blue, alpha, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Textured version of drawColoredCuboid; each face carries an outward normal matching its
     * side, unlike the coloured helpers' fixed normals.
     */
    private static void drawCuboid(Matrix4f matrix, VertexConsumer buffer, float x0, float y0, float z0, float x1, float y1, float z1) {
        face(buffer, matrix, x0, y0, z0, x1, y1, z0, 0.0F, 0.0F, -1.0F);
        face(buffer, matrix, x1, y0, z1, x0, y1, z1, 0.0F, 0.0F, 1.0F);
        faceX(buffer, matrix, x0, y0, z1, x0, y1, z0, -1.0F, 0.0F, 0.0F);
        faceX(buffer, matrix, x1, y0, z0, x1, y1, z1, 1.0F, 0.0F, 0.0F);
        faceY(buffer, matrix, x0, y1, z0, x1, y1, z1, 0.0F, 1.0F, 0.0F);
        faceY(buffer, matrix, x0, y0, z1, x1, y0, z0, 0.0F, -1.0F, 0.0F);
    }

    /**
     * Stretches the whole texture over the quad, u along the first edge and v downward.
     */
    private static void face(VertexConsumer buffer, Matrix4f matrix, float x0, float y0, float z0, float x1, float y1, float z1, float nx, float ny, float nz) {
        v(buffer, matrix, x0, y1, z0, 0.0F, 0.0F, nx, ny, nz);
        v(buffer, matrix, x1, y1, z1, 1.0F, 0.0F, nx, ny, nz);
        v(buffer, matrix, x1, y0, z1, 1.0F, 1.0F, nx, ny, nz);
        v(buffer, matrix, x0, y0, z0, 0.0F, 1.0F, nx, ny, nz);
    }

    private static void faceX(VertexConsumer buffer, Matrix4f matrix, float x0, float y0, float z0, float x1, float y1, float z1, float nx, float ny, float nz) {
        v(buffer, matrix, x0, y1, z0, 0.0F, 0.0F, nx, ny, nz);
        v(buffer, matrix, x1, y1, z1, 1.0F, 0.0F, nx, ny, nz);
        v(buffer, matrix, x1, y0, z1, 1.0F, 1.0F, nx, ny, nz);
        v(buffer, matrix, x0, y0, z0, 0.0F, 1.0F, nx, ny, nz);
    }

    /**
     * Used for the top and bottom faces, where y is held constant and the texture runs across x
     * and z.
     */
    private static void faceY(VertexConsumer buffer, Matrix4f matrix, float x0, float y0, float z0, float x1, float y1, float z1, float nx, float ny, float nz) {
        v(buffer, matrix, x0, y0, z0, 0.0F, 0.0F, nx, ny, nz);
        v(buffer, matrix, x1, y1, z0, 1.0F, 0.0F, nx, ny, nz);
        v(buffer, matrix, x1, y1, z1, 1.0F, 1.0F, nx, ny, nz);
        v(buffer, matrix, x0, y0, z1, 0.0F, 1.0F, nx, ny, nz);
    }

    private static void colorFaceZ(VertexConsumer buffer, Matrix4f matrix, float z, float x0, float y0, float x1, float y1, int red, int green, int blue, int alpha) {
        vc(buffer, matrix, x0, y1, z, red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
        vc(buffer, matrix, x1, y1, z, red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
        vc(buffer, matrix, x1, y0, z, red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
        vc(buffer, matrix, x0, y0, z, red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
    }

    private static void colorFaceX(VertexConsumer buffer, Matrix4f matrix, float x0, float y0, float z0, float x1, float y1, float z1, int red, int green, int blue, int alpha) {
        vc(buffer, matrix, x0, y1, z0, red, green, blue, alpha, 1.0F, 0.0F, 0.0F);
        vc(buffer, matrix, x1, y1, z1, red, green, blue, alpha, 1.0F, 0.0F, 0.0F);
        vc(buffer, matrix, x1, y0, z1, red, green, blue, alpha, 1.0F, 0.0F, 0.0F);
        vc(buffer, matrix, x0, y0, z0, red, green, blue, alpha, 1.0F, 0.0F, 0.0F);
    }

    private static void colorFaceY(VertexConsumer buffer, Matrix4f matrix, float x0, float y0, float z0, float x1, float y1, float z1, int red, int green, int blue, int alpha) {
        vc(buffer, matrix, x0, y0, z0, red, green, blue, alpha, 0.0F, -1.0F, 0.0F);
        vc(buffer, matrix, x1, y1, z0, red, green, blue, alpha, 0.0F, -1.0F, 0.0F);
        vc(buffer, matrix, x1, y1, z1, red, green, blue, alpha, 0.0F, -1.0F, 0.0F);
        vc(buffer, matrix, x0, y0, z1, red, green, blue, alpha, 0.0F, -1.0F, 0.0F);
    }

    /**
     * White vertex colour leaves the texture untinted, and full-bright light shows the door at the
     * same brightness in any world light.
     */
    private static void v(VertexConsumer buffer, Matrix4f matrix, float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        buffer.addVertex(matrix, x, y, z)
            .setColor(255, 255, 255, 255)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(LightTexture.FULL_BRIGHT)
            .setNormal(nx, ny, nz);
    }

    /**
     * The fixed centre UV samples a single texel, so the colour and alpha given here decide the
     * look of the surface.
     */
    private static void vc(VertexConsumer buffer, Matrix4f matrix, float x, float y, float z, int red, int green, int blue, int alpha, float nx, float ny, float nz) {
        buffer.addVertex(matrix, x, y, z)
            .setColor(red, green, blue, alpha)
            .setUv(0.5F, 0.5F)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(LightTexture.FULL_BRIGHT)
            .setNormal(nx, ny, nz);
    }
}
