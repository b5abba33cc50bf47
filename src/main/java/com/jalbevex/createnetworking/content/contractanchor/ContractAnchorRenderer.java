/*
 * Client renderer that draws the anchor as a Create shaft turning along its block's AXIS property,
 * driven by the anchor's own kinetic speed; block states without an axis draw nothing.
 */
package com.jalbevex.createnetworking.content.contractanchor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class ContractAnchorRenderer implements BlockEntityRenderer<ContractAnchorBlockEntity> {

	/**
	 * The context is not kept; rendering relies only on static Create helpers.
	 */
	public ContractAnchorRenderer(BlockEntityRendererProvider.Context context) {
	}

	@Override
	public void render(ContractAnchorBlockEntity blockEntity, float partialTick, PoseStack poseStack,
					   MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
		BlockState state = blockEntity.getBlockState();
		if (!state.hasProperty(BlockStateProperties.AXIS)) {
			return;
		}

		Direction.Axis axis = state.getValue(BlockStateProperties.AXIS);

		// Render the anchor as a rotating Create shaft along its axis.
		BlockState shaftState = KineticBlockEntityRenderer.shaft(axis);
		// Draws into the solid buffer with the block's packed light; overlay and partial tick are
		// not used.
		KineticBlockEntityRenderer.renderRotatingKineticBlock(blockEntity, shaftState, poseStack,
			bufferSource.getBuffer(RenderType.solid()), packedLight);
	}
}
