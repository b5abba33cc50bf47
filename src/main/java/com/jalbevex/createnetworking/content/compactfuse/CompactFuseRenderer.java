/*
 * Draws the fuse block on the client from the block entity's accessors and its AXIS and FACING
 * properties. When the fuse passes rotation through, the renderer draws one full shaft turning
 * with the fuse's own kinetic state. Otherwise it draws two half shafts: the half on the input
 * side turns with the spinning neighbour, and the other half uses the fuse, whose speed a trip
 * sets to zero. Any visible fuse item is drawn last, on the front face.
 */
package com.jalbevex.createnetworking.content.compactfuse;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class CompactFuseRenderer implements BlockEntityRenderer<CompactFuseBlockEntity> {
    public CompactFuseRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
            CompactFuseBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        BlockState state = blockEntity.getBlockState();

        // Without an AXIS property nothing is drawn, including the fuse item.
        if (!state.hasProperty(BlockStateProperties.AXIS)) {
            return;
        }

        Direction.Axis axis = state.getValue(BlockStateProperties.AXIS);
        Direction front = resolveFront(state);

        renderShaftVisual(blockEntity, axis, poseStack, bufferSource, packedLight);

        renderFuseItem(blockEntity, front, poseStack, bufferSource);
    }

    private Direction resolveFront(BlockState state) {
        // Defaults to NORTH when the state has no FACING property.
        if (state.hasProperty(CompactFuseBlock.FACING)) {
            return state.getValue(CompactFuseBlock.FACING);
        }

        return Direction.NORTH;
    }

    private void renderShaftVisual(
            CompactFuseBlockEntity blockEntity,
            Direction.Axis axis,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        if (blockEntity.allowsShaftPassThrough()) {
            renderFullShaft(blockEntity, axis, poseStack, bufferSource, packedLight);
            return;
        }

        renderSplitShaft(blockEntity, axis, poseStack, bufferSource, packedLight);
    }

    private void renderFullShaft(
            KineticBlockEntity source,
            Direction.Axis axis,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        BlockState shaftState = KineticBlockEntityRenderer.shaft(axis);
        KineticBlockEntityRenderer.renderRotatingKineticBlock(
                source,
                shaftState,
                poseStack,
                bufferSource.getBuffer(RenderType.solid()),
                packedLight
        );
    }

    /**
     * The input half borrows the neighbour's rotation, so it keeps spinning with the driving side
     * while the blocked half follows the fuse.
     */
    private void renderSplitShaft(
            CompactFuseBlockEntity blockEntity,
            Direction.Axis axis,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        Direction inputSide = detectInputSide(blockEntity, axis);
        Direction blockedSide = inputSide.getOpposite();

        KineticBlockEntity inputVisualSource = getInputVisualSource(blockEntity, inputSide);

        renderHalfShaft(
                axis,
                inputSide,
                inputVisualSource,
                poseStack,
                bufferSource,
                packedLight
        );

        renderHalfShaft(
                axis,
                blockedSide,
                blockEntity,
                poseStack,
                bufferSource,
                packedLight
        );
    }

    /**
     * Squashes the shaft model to half its length along the axis and shifts it onto the requested
     * side. For X on the positive side, a shift of 0.5 and then a 0.5 scale map the model's 0..1
     * span to 0.5..1; the negative side gets 0..0.5.
     */
    private void renderHalfShaft(
            Direction.Axis axis,
            Direction side,
            KineticBlockEntity visualSource,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        BlockState shaftState = KineticBlockEntityRenderer.shaft(axis);

        // The push/pop pair keeps the shift and scale from leaking into the next half or the fuse
        // item.
        poseStack.pushPose();

        boolean positive = side.getAxisDirection() == Direction.AxisDirection.POSITIVE;

        if (axis == Direction.Axis.X) {
            if (positive) {
                poseStack.translate(0.5F, 0.0F, 0.0F);
            }

            poseStack.scale(0.5F, 1.0F, 1.0F);
        } else if (axis == Direction.Axis.Y) {
            if (positive) {
                poseStack.translate(0.0F, 0.5F, 0.0F);
            }

            poseStack.scale(1.0F, 0.5F, 1.0F);
        } else {
            if (positive) {
                poseStack.translate(0.0F, 0.0F, 0.5F);
            }

            poseStack.scale(1.0F, 1.0F, 0.5F);
        }

        KineticBlockEntityRenderer.renderRotatingKineticBlock(
                visualSource,
                shaftState,
                poseStack,
                bufferSource.getBuffer(RenderType.solid()),
                packedLight
        );

        poseStack.popPose();
    }

    /**
     * Picks the side whose neighbour is turning. If both or neither neighbour turns, or the level
     * is absent, the negative side is used, so a still, unpowered fuse always splits the same way.
     */
    private Direction detectInputSide(CompactFuseBlockEntity blockEntity, Direction.Axis axis) {
        Level level = blockEntity.getLevel();

        Direction negative = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.NEGATIVE);
        Direction positive = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);

        if (level == null) {
            return negative;
        }

        boolean negativeMoving = isMovingKinetic(level, blockEntity.getBlockPos().relative(negative));
        boolean positiveMoving = isMovingKinetic(level, blockEntity.getBlockPos().relative(positive));

        if (negativeMoving && !positiveMoving) {
            return negative;
        }

        if (positiveMoving && !negativeMoving) {
            return positive;
        }

        return negative;
    }

    private boolean isMovingKinetic(Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof KineticBlockEntity kinetic) {
            // Speeds of 0.01 or below count as stopped.
            return Math.abs(kinetic.getSpeed()) > 0.01F;
        }

        return false;
    }

    /**
     * Falls back to the fuse itself when the neighbour is not a kinetic block entity.
     */
    private KineticBlockEntity getInputVisualSource(CompactFuseBlockEntity blockEntity, Direction inputSide) {
        Level level = blockEntity.getLevel();

        if (level == null) {
            return blockEntity;
        }

        if (level.getBlockEntity(blockEntity.getBlockPos().relative(inputSide)) instanceof KineticBlockEntity kinetic) {
            return kinetic;
        }

        return blockEntity;
    }

    /**
     * Draws the fuse item only when hasVisibleFuse holds and the stack is not empty.
     */
    private void renderFuseItem(
            CompactFuseBlockEntity blockEntity,
            Direction front,
            PoseStack poseStack,
            MultiBufferSource bufferSource
    ) {
        if (!blockEntity.hasVisibleFuse()) {
            return;
        }

        ItemStack stack = blockEntity.getFuseRenderStack();

        if (stack.isEmpty()) {
            return;
        }

        poseStack.pushPose();

        // Moves the item 0.335 from the centre toward the front on X and Z only; EAST gives x =
        // 0.835. UP and DOWN have no X or Z step, so the item stays centred.
        poseStack.translate(
                0.5F + front.getStepX() * 0.335F,
                0.5F,
                0.5F + front.getStepZ() * 0.335F
        );

        poseStack.mulPose(Axis.YP.rotationDegrees(frontRotation(front)));
        poseStack.mulPose(Axis.ZP.rotationDegrees(0.0F));
        poseStack.scale(0.46F, 0.46F, 0.46F);

        // FULL_BRIGHT is used instead of packedLight, so the item shows at full light whatever the
        // surrounding light.
        Minecraft.getInstance().getItemRenderer().renderStatic(
                stack,
                ItemDisplayContext.FIXED,
                LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY,
                poseStack,
                bufferSource,
                blockEntity.getLevel(),
                0
        );

        poseStack.popPose();
    }

    /**
     * Turns the item about Y to face the front. NORTH and both vertical directions get 0 degrees.
     */
    private float frontRotation(Direction front) {
        return switch (front) {
            case EAST -> 90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 270.0F;
            default -> 0.0F;
        };
    }
}
