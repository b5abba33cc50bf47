/*
 * Draws the limiter block as a plain rotating Create shaft, with no extra model parts. The shaft
 * is aligned to the block's axis property and rendered with the block entity's speed, in the solid
 * render layer, using the light value supplied for this frame.
 */
package com.jalbevex.createnetworking.content.networklimiter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class NetworkLimiterRenderer implements BlockEntityRenderer<NetworkLimiterBlockEntity> {

	public NetworkLimiterRenderer(BlockEntityRendererProvider.Context context) {
	}

	@Override
	public void render(NetworkLimiterBlockEntity blockEntity, float partialTick, PoseStack poseStack,
		MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
		BlockState blockState = blockEntity.getBlockState();
		// States without an axis property are skipped, because there is no axis to align the shaft
		// to.
		if (!blockState.hasProperty(BlockStateProperties.AXIS))
			return;

		Direction.Axis axis = blockState.getValue(BlockStateProperties.AXIS);
		// A shaft state is built for the axis, then handed to Create's rotating-block helper,
		// which spins it using this block entity's kinetic state.
		BlockState shaft = KineticBlockEntityRenderer.shaft(axis);
		KineticBlockEntityRenderer.renderRotatingKineticBlock(blockEntity, shaft, poseStack,
			bufferSource.getBuffer(RenderType.solid()), packedLight);
	}
}
