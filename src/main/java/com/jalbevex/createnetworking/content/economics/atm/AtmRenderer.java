/*
 * Draws an ATM block's screen image and the items it hands out. render turns the pose to match the
 * FACING property, then draws a full-bright textured quad over the screen area, the upper output
 * stack and the lower tray stacks, all in the same north-facing local space. resolveTexture picks
 * the screen image: a cached asset frame when the current display slot has a binding and that
 * frame is cached, otherwise a bundled per-theme texture, with two states animated from ticks
 * elapsed since the animation start tick.
 */
package com.jalbevex.createnetworking.content.economics.atm;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.jalbevex.createnetworking.content.economics.assets.AtmAssetCrop;
import com.jalbevex.createnetworking.content.economics.assets.AtmVisualAssetBinding;
import com.jalbevex.createnetworking.content.economics.assets.AtmVisualAssetSlot;
import com.jalbevex.createnetworking.content.economics.assets.client.AtmAssetClientCache;
import com.jalbevex.createnetworking.content.economics.item.ReceiptItem;

import java.util.List;
import java.util.Locale;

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
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

public class AtmRenderer implements BlockEntityRenderer<AtmBlockEntity> {
    /**
     * Screen rectangle in block-local units (sixteenths of a block) as seen from the north; Z sets
     * the quad 2.12/16 in from the north face.
     */
    private static final float MIN_X = 3.55f / 16f;
    private static final float MAX_X = 12.45f / 16f;
    private static final float MIN_Y = 6.8f / 16f;
    private static final float MAX_Y = 12.45f / 16f;
    private static final float Z = 2.12f / 16f;

    public AtmRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(AtmBlockEntity atm, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        ResolvedTexture resolvedTexture = resolveTexture(atm);
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.entityTranslucent(resolvedTexture.location()));
        Direction facing = atm.getBlockState().getValue(AtmBlock.FACING);
        AtmAssetCrop.Crop crop = AtmAssetCrop.physical(
            resolvedTexture.width(),
            resolvedTexture.height(),
            atm.getDisplayCropX(),
            atm.getDisplayCropY(),
            atm.getDisplayCropWidth(),
            atm.getDisplayCropHeight()
        );
        // Crop values are pixel offsets into the resolved texture and are divided by its size to
        // get 0..1 UVs, e.g. x 32 and width 64 on a 128-wide texture give u0 0.25 and u1 0.75.
        float u0 = (float) crop.x() / resolvedTexture.width();
        float v0 = (float) crop.y() / resolvedTexture.height();
        float u1 = (float) (crop.x() + crop.width()) / resolvedTexture.width();
        float v1 = (float) (crop.y() + crop.height()) / resolvedTexture.height();

        // Rotating about the block centre (0.5, 0.5 in X/Z) lets every draw below use north-facing
        // coordinates; popPose restores the caller's pose.
        poseStack.pushPose();
        poseStack.translate(0.5f, 0.0f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotationFor(facing)));
        poseStack.translate(-0.5f, 0.0f, -0.5f);

        drawNorthFacingQuad(poseStack, buffer, u0, v0, u1, v1);
        renderPresentedOutput(atm, atm.getPresentedUpperOutput(), true, partialTick, poseStack, bufferSource);
        renderPresentedLowerTray(atm, partialTick, poseStack, bufferSource);
        poseStack.popPose();
    }

    private static ResolvedTexture resolveTexture(AtmBlockEntity atm) {
        AtmDisplayState state = atm.getDisplayState();
        Level level = atm.getLevel();
        // Without a level the clock reads 0, and the clamp keeps elapsed at 0 if the start tick is
        // ahead of the game time.
        long gameTime = level == null ? 0L : level.getGameTime();
        long elapsed = Math.max(0L, gameTime - atm.getAnimationStartTick());
        AtmVisualAssetSlot slot = AtmVisualAssetSlot.forDisplayState(state, atm.isInsertCardScreenEnabled());
        AtmVisualAssetBinding binding = atm.getVisualAssetBinding(slot);
        // A bound asset wins only when its frame for this elapsed time is already in the client
        // cache; an empty binding or a cache miss falls through to the bundled texture.
        if (!binding.isEmpty()) {
            String frameHash = binding.frameHash(elapsed);
            AtmAssetClientCache.CachedTexture cachedTexture = AtmAssetClientCache.resolve(atm.getBlockPos(), frameHash);
            if (cachedTexture != null) {
                return new ResolvedTexture(cachedTexture.location(), cachedTexture.width(), cachedTexture.height());
            }
        }
        String fileName = switch (state) {
            case OFF -> "off";
            case IDLE -> "idle_logo";
            case INSERT_CARD -> "insert_card";
            case SUCCESS -> "success";
            // The receipt image changes every 5 ticks over 3 frames and processing every 3 ticks
            // over 12 frames, e.g. elapsed 40 gives 40/3=13, 13%12=1, so processing_01.
            case PRINTING_RECEIPT -> "printing_receipt_" + twoDigits(elapsed / 5L % 3L);
            case PROCESSING -> "processing_" + twoDigits(elapsed / 3L % 12L);
            case OUT_OF_ORDER -> "out_of_order";
            case INSUFFICIENT_FUNDS -> "insufficient_funds";
            case OUT_OF_CASH -> "out_of_cash";
            case CARD_REJECTED -> "card_rejected";
            case TAKE_CARD -> "take_card";
            case CONNECTION_LOST -> "connection_lost";
            case SESSION_TIMED_OUT -> "session_timed_out";
        };
        // Bundled textures are found by theme folder and file name and are treated as
        // SOURCE_TEXTURE_SIZE square for the UV math.
        return new ResolvedTexture(
            ResourceLocation.fromNamespaceAndPath("createnetworking", "textures/gui/atm/" + atm.getTheme().getSerializedName() + "/" + fileName + ".png"),
            AtmBlockEntity.SOURCE_TEXTURE_SIZE,
            AtmBlockEntity.SOURCE_TEXTURE_SIZE
        );
    }

    /**
     * Locale.ROOT keeps frame names in plain ASCII digits whatever the user's locale.
     */
    private static String twoDigits(long value) {
        return String.format(Locale.ROOT, "%02d", value);
    }

    /**
     * NORTH and the vertical directions fall to the default of 0 degrees.
     */
    private static float rotationFor(Direction facing) {
        return switch (facing) {
            case EAST -> 270.0f;
            case SOUTH -> 180.0f;
            case WEST -> 90.0f;
            default -> 0.0f;
        };
    }

    /**
     * Seen from the north, +X runs to the viewer's left, so the MIN_X corners take u1 and the
     * MAX_X corners u0 to keep the image unmirrored.
     */
    private static void drawNorthFacingQuad(PoseStack poseStack, VertexConsumer buffer, float u0, float v0, float u1, float v1) {
        Matrix4f pose = poseStack.last().pose();
        vertex(buffer, pose, MIN_X, MAX_Y, Z, u1, v0);
        vertex(buffer, pose, MAX_X, MAX_Y, Z, u0, v0);
        vertex(buffer, pose, MAX_X, MIN_Y, Z, u0, v1);
        vertex(buffer, pose, MIN_X, MIN_Y, Z, u1, v1);
    }

    private static void renderPresentedLowerTray(AtmBlockEntity atm, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
        List<ItemStack> tray = atm.getLowerOutputTrayPreview();
        if (tray.isEmpty()) {
            return;
        }

        // At most 8 tray stacks are shown; each higher index is lifted 0.006 and moved 0.003
        // further from the front, so index 3 sits 0.018 up and 0.009 back.
        int visibleStacks = Math.min(8, tray.size());
        for (int index = visibleStacks - 1; index >= 0; index--) {
            poseStack.pushPose();
            poseStack.translate(0.0f, index * 0.006f, index * 0.003f);
            renderPresentedOutput(atm, tray.get(index), false, partialTick, poseStack, bufferSource);
            poseStack.popPose();
        }
    }

    private static void renderPresentedOutput(AtmBlockEntity atm, ItemStack stack, boolean upperSlot, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
        if (stack == null || stack.isEmpty()) {
            return;
        }

        // Cubic ease-out, so the item slows as it arrives: progress 0.5 gives 1-0.125=0.875.
        float progress = upperSlot ? atm.getUpperOutputPresentationProgress(partialTick) : atm.getLowerOutputPresentationProgress(partialTick);
        float eased = 1.0f - (float) Math.pow(1.0f - progress, 3.0D);
        float x = upperSlot ? 6.5f / 16f : 6.25f / 16f;
        float y = upperSlot ? 5.02f / 16f : 3.25f / 16f;
        // Smaller z is nearer the front face, so the item slides forward as eased rises; with the
        // per-slot offset below, the upper item goes from 6.52/16 to 2.68/16, a tray receipt from
        // 5.08/16 to 1.88/16 and other tray items from 6.52/16 to 3.32/16.
        float z = 2.68f / 16f - eased * (upperSlot ? (3.84f / 16f) : (3.2f / 16f));
        boolean receiptOutput = upperSlot == false && stack.getItem() instanceof ReceiptItem;

        poseStack.pushPose();
        poseStack.translate(x, y, z);
        if (upperSlot) {
            poseStack.translate(0.0f, 0.0f, 3.84f / 16f);
        } else if (receiptOutput) {
            poseStack.translate(0.0f, 0.0f, 2.4f / 16f);
        } else {
            poseStack.translate(0.0f, 0.0f, 3.84f / 16f);
        }
        // The X turn lays the item flat; the Z turn sets its heading, -8 degrees for receipts, 82
        // for the upper slot and 90 for other tray items.
        poseStack.mulPose(Axis.XP.rotationDegrees(90.0f));
        poseStack.mulPose(Axis.YP.rotationDegrees(0.0f));
        poseStack.mulPose(Axis.ZP.rotationDegrees(receiptOutput ? -8.0f : (upperSlot ? 82.0f : 90.0f)));
        float outputScale = receiptOutput ? 0.3f : 0.3f;
        poseStack.scale(outputScale, outputScale, outputScale);
        // Drawn full bright with no overlay, ignoring the block's packed light, with the FIXED
        // display context and seed 0.
        Minecraft.getInstance().getItemRenderer().renderStatic(
            stack,
            ItemDisplayContext.FIXED,
            LightTexture.FULL_BRIGHT,
            OverlayTexture.NO_OVERLAY,
            poseStack,
            bufferSource,
            atm.getLevel(),
            0
        );
        poseStack.popPose();
    }

    /**
     * Screen vertices are opaque white, full bright, with a normal toward -Z, the front of the
     * unrotated layout.
     */
    private static void vertex(VertexConsumer buffer, Matrix4f pose, float x, float y, float z, float u, float v) {
        buffer.addVertex(pose, x, y, z)
            .setColor(255, 255, 255, 255)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(LightTexture.FULL_BRIGHT)
            .setNormal(0.0f, 0.0f, -1.0f);
    }

    private record ResolvedTexture(ResourceLocation location, int width, int height) {}
}
