// Stand-in for Create's ClickToLinkBlockItem (the Display Link item): click a target to select it, then place the
// link on its source; the placed link is linked to the selected target.
package com.simibubi.create.content.redstone.displayLink;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class ClickToLinkBlockItem extends BlockItem {
    public record ClickToLinkData(BlockPos selectedPos, ResourceLocation selectedDim) {
    }

    public ClickToLinkBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        Level level = context.getLevel();
        BlockPos clicked = context.getClickedPos();
        // Only flap display boards count as targets here; Create accepts any block with a
        // registered display target, such as signs.
        if (level.getBlockEntity(clicked) instanceof FlapDisplayBlockEntity) {
            stack.set(AllDataComponents.CLICK_TO_LINK_DATA, new ClickToLinkData(clicked.immutable(), level.dimension().location()));
            if (context.getPlayer() != null)
                context.getPlayer().displayClientMessage(Component.literal("Target selected"), true);
            return InteractionResult.SUCCESS;
        }
        ClickToLinkData data = stack.get(AllDataComponents.CLICK_TO_LINK_DATA);
        if (data == null) {
            if (context.getPlayer() != null)
                context.getPlayer().displayClientMessage(Component.literal("Select a target first"), true);
            return InteractionResult.PASS;
        }
        BlockPos placedAt = new BlockPlaceContext(context).getClickedPos();
        InteractionResult result = super.useOn(context);
        if (result.consumesAction() && !level.isClientSide && level.getBlockEntity(placedAt) instanceof DisplayLinkBlockEntity link) {
            link.setTarget(data.selectedPos());
            stack.remove(AllDataComponents.CLICK_TO_LINK_DATA);
        }
        return result;
    }
}
