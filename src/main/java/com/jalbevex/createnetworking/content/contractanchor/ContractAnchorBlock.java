/*
 * Defines an encased-shaft block that carries a visual_state property and is backed by a
 * ContractAnchorBlockEntity through IBE. A newly placed block starts with the property set to OFF.
 * On the server, using the block with an empty hand while sneaking clears the block entity's fault
 * and shows a green action-bar message; other uses pass. getLightLevel turns the visual state into
 * a light value that rises from OFF to DENIED.
 */
package com.jalbevex.createnetworking.content.contractanchor;

import com.jalbevex.createnetworking.registry.ModBlockEntities;
import com.simibubi.create.content.kinetics.base.AbstractEncasedShaftBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

public class ContractAnchorBlock extends AbstractEncasedShaftBlock implements IBE<ContractAnchorBlockEntity>
{
public static final EnumProperty<AnchorVisualState> VISUAL_STATE = EnumProperty.create("visual_state", AnchorVisualState.class);

public ContractAnchorBlock(BlockBehaviour.Properties pProperties)
{
super(pProperties);
// The default state also uses OFF, so a state not built through placement starts unlit.
registerDefaultState(defaultBlockState().setValue(VISUAL_STATE, AnchorVisualState.OFF));
}

@Override
protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> pBuilder)
{
// Without this, setValue on VISUAL_STATE would throw because the state definition would not know
// the property; the super call adds the inherited properties.
pBuilder.add(VISUAL_STATE);
super.createBlockStateDefinition(pBuilder);
}

@Override
public BlockState getStateForPlacement(BlockPlaceContext pContext)
{
// Keeps whatever the parent decided on placement and only forces the visual state.
return super.getStateForPlacement(pContext).setValue(VISUAL_STATE, AnchorVisualState.OFF);
}

@Override
public Class<ContractAnchorBlockEntity> getBlockEntityClass()
{
return ContractAnchorBlockEntity.class;
}

@Override
public BlockEntityType<? extends ContractAnchorBlockEntity> getBlockEntityType()
{
return ModBlockEntities.CONTRACT_ANCHOR.get();
}

@Override
protected InteractionResult useWithoutItem(BlockState pState, Level pLevel, BlockPos pPos, Player pPlayer, BlockHitResult pHitResult)
{
// PASS when there is no anchor block entity here, so the use falls through to default handling.
if (!(pLevel.getBlockEntity(pPos) instanceof ContractAnchorBlockEntity anchor))
return InteractionResult.PASS;

// Sneak-use on the client returns SUCCESS so the hand swings; the reset itself runs only on the
// server.
if (pLevel.isClientSide)
return pPlayer.isShiftKeyDown() ? InteractionResult.SUCCESS : InteractionResult.PASS;

if (pPlayer.isShiftKeyDown())
{
anchor.clearFault();
pPlayer.displayClientMessage(
	Component.literal("Contract Anchor fault reset.")
		.withStyle(ChatFormatting.GREEN),
	true
);
return InteractionResult.CONSUME;
}

return InteractionResult.PASS;
}

/**
 * Returns 0 for a state without VISUAL_STATE instead of letting getValue throw.
 */
public static int getLightLevel(BlockState state)
{
if (!state.hasProperty(VISUAL_STATE))
return 0;

// The switch covers every constant with no default, for example LINKED gives 6 and DENIED gives
// 14, the brightest.
return switch (state.getValue(VISUAL_STATE))
{
case OFF -> 0;
case LINKED -> 6;
case ACTIVE -> 10;
case DENIED -> 14;
};
}
}
