// Stand-in for Create's KineticBlockEntityRenderer: the static helpers the mod calls; rendering does nothing.
package com.simibubi.create.content.kinetics.base;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntityRenderer {
    public static BlockState shaft(Direction.Axis axis) {
        return AllBlocks.SHAFT.getDefaultState().setValue(ShaftBlock.AXIS, axis);
    }

    /**
     * Empty in this stub; Create renders the state turning at the block entity's speed.
     */
    public static void renderRotatingKineticBlock(KineticBlockEntity be, BlockState renderedState, PoseStack ms,
                                                  VertexConsumer buffer, int light) {
    }
}
