/*
 * Encased-shaft kinetic block that holds a fuse item and decides whether rotation passes through
 * it. Its state carries a horizontal FACING, a TRIPPED flag and a VISUAL_STATE, and the inherited
 * shaft AXIS is always derived from FACING so the shaft runs across the front. hasShaftTowards
 * asks the block entity whether pass-through is allowed; if not, only the side with a spinning
 * neighbour keeps a shaft. Right-clicking with a fuse item installs or swaps a fuse, sneaking with
 * an empty hand pulls it out, and breaking the block drops whatever fuse it holds.
 */
package com.jalbevex.createnetworking.content.compactfuse;

import com.jalbevex.createnetworking.registry.ModBlockEntities;
import com.simibubi.create.content.kinetics.base.AbstractEncasedShaftBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

public class CompactFuseBlock extends AbstractEncasedShaftBlock implements IBE<CompactFuseBlockEntity> {
    /**
     * Only read here when no fuse block entity is present; true restricts the shaft to the
     * detected input side.
     */
    public static final BooleanProperty TRIPPED = BooleanProperty.create("tripped");
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<CompactFuseVisualState> VISUAL_STATE = EnumProperty.create("visual_state", CompactFuseVisualState.class);

    public CompactFuseBlock(BlockBehaviour.Properties properties) {
        super(properties);

        // AXIS X pairs with FACING NORTH under shaftAxisForFront, so the default state already
        // keeps the facing and axis consistent.
        registerDefaultState(defaultBlockState()
            .setValue(BlockStateProperties.AXIS, Direction.Axis.X)
            .setValue(FACING, Direction.NORTH)
            .setValue(TRIPPED, true)
            .setValue(VISUAL_STATE, CompactFuseVisualState.OFF));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // AXIS is not added here; it comes from the parent's definition, which must run for the
        // default state's AXIS value to exist.
        builder.add(FACING, TRIPPED, VISUAL_STATE);
        super.createBlockStateDefinition(builder);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);

        // The parent's placement logic may return null; falling back to the default gives the
        // chained setValue calls a state to work on.
        if (state == null) {
            state = defaultBlockState();
        }

        // The front faces the placer: a player looking north gives front SOUTH, which yields axis
        // X through shaftAxisForFront.
        Direction front = context.getHorizontalDirection().getOpposite();
        Direction.Axis shaftAxis = shaftAxisForFront(front);

        return state
            .setValue(BlockStateProperties.AXIS, shaftAxis)
            .setValue(FACING, front)
            .setValue(TRIPPED, true)
            .setValue(VISUAL_STATE, CompactFuseVisualState.OFF);
    }

    /**
     * Turns the front clockwise and takes that direction's axis, so the shaft is perpendicular to
     * the front: SOUTH gives WEST and axis X, EAST gives SOUTH and axis Z.
     */
    private static Direction.Axis shaftAxisForFront(Direction front) {
        return front.getClockWise().getAxis();
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // FACING is rotated and AXIS recomputed from it so the two never drift apart; NORTH
        // rotated clockwise by 90 becomes EAST with axis Z.
        Direction front = rotation.rotate(state.getValue(FACING));

        return state
            .setValue(FACING, front)
            .setValue(BlockStateProperties.AXIS, shaftAxisForFront(front));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into the equivalent rotation for the current facing, so rotate
        // keeps the axis consistent.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public boolean hasShaftTowards(net.minecraft.world.level.LevelReader level,
                                   net.minecraft.core.BlockPos pos,
                                   BlockState state,
                                   Direction face) {
        // Faces off the shaft axis never connect, and neither does any face of a state lacking
        // AXIS.
        if (!state.hasProperty(BlockStateProperties.AXIS) || face.getAxis() != state.getValue(BlockStateProperties.AXIS)) {
            return false;
        }

        // When the fuse blocks pass-through, only the driven input side stays connected
        if (level.getBlockEntity(pos) instanceof CompactFuseBlockEntity fuse) {
            if (fuse.allowsShaftPassThrough()) {
                return super.hasShaftTowards(level, pos, state, face);
            }

            // With pass-through off, only one end of the shaft connects, so the driving neighbour
            // stays attached while the opposite side is cut off.
            return face == detectInputSide(level, pos, state);
        }

        // With no fuse block entity at pos, the TRIPPED state value decides instead.
        if (state.hasProperty(TRIPPED) && state.getValue(TRIPPED)) {
            return face == detectInputSide(level, pos, state);
        }

        return super.hasShaftTowards(level, pos, state, face);
    }

    /**
     * Picks the end of the shaft axis whose neighbour is spinning: if exactly one neighbour moves,
     * that side wins; if both or neither move, the negative side is chosen, for example WEST on
     * axis X or NORTH on axis Z.
     */
    private static Direction detectInputSide(net.minecraft.world.level.LevelReader level,
                                             net.minecraft.core.BlockPos pos,
                                             BlockState state) {
        Direction.Axis axis = state.getValue(BlockStateProperties.AXIS);
        Direction negative = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.NEGATIVE);
        Direction positive = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);

        boolean negativeMoving = isMovingKinetic(level, pos.relative(negative));
        boolean positiveMoving = isMovingKinetic(level, pos.relative(positive));

        if (negativeMoving && !positiveMoving) {
            return negative;
        }

        if (positiveMoving && !negativeMoving) {
            return positive;
        }

        return negative;
    }

    private static boolean isMovingKinetic(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof KineticBlockEntity kinetic) {
            // Direction of spin is ignored, and speeds of 0.01 or less in magnitude count as
            // stopped.
            return Math.abs(kinetic.getSpeed()) > .01f;
        }

        return false;
    }

    @Override
    public Class<CompactFuseBlockEntity> getBlockEntityClass() {
        return CompactFuseBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends CompactFuseBlockEntity> getBlockEntityType() {
        return ModBlockEntities.COMPACT_FUSE.get();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!(level.getBlockEntity(pos) instanceof CompactFuseBlockEntity fuse)) {
            return InteractionResult.PASS;
        }

        if (level.isClientSide) {
            // The client predicts success only for sneaking, matching the server, which acts only
            // on a sneaking empty-hand use.
            return player.isShiftKeyDown() ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }

        if (player.isShiftKeyDown()) {
            ItemStack extracted = fuse.extractInstalledFuseStack();

            if (extracted.isEmpty()) {
                player.displayClientMessage(Component.literal("No fuse installed.").withStyle(ChatFormatting.YELLOW), true);
                // CONSUME is returned even when nothing was removed, so the click is not passed on
                // to other handling.
                return InteractionResult.CONSUME;
            }

            giveOrDrop(player, extracted);
            player.displayClientMessage(Component.literal("Fuse removed.").withStyle(ChatFormatting.GREEN), true);
            return InteractionResult.CONSUME;
        }

        return InteractionResult.PASS;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack,
                                              BlockState state,
                                              Level level,
                                              BlockPos pos,
                                              Player player,
                                              InteractionHand hand,
                                              BlockHitResult hitResult) {
        if (!(level.getBlockEntity(pos) instanceof CompactFuseBlockEntity fuse)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // An item that maps to NONE is not a fuse and falls through to the default block
        // interaction.
        CompactFuseBlockEntity.FuseTier tier = CompactFuseBlockEntity.FuseTier.fromStack(stack);

        if (tier == CompactFuseBlockEntity.FuseTier.NONE) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        if (level.isClientSide) {
            // The client reports success for every fuse tier, burnt included, matching the server,
            // which returns SUCCESS on each remaining path.
            return ItemInteractionResult.SUCCESS;
        }

        if (tier == CompactFuseBlockEntity.FuseTier.BURNT) {
            player.displayClientMessage(Component.literal("Burnt Fuse cannot be installed.").withStyle(ChatFormatting.RED), true);
            return ItemInteractionResult.SUCCESS;
        }

        // A plain right-click onto a block that already shows a fuse counts as a replacement just
        // like sneaking does; canInstallFuse decides whether installation may go ahead.
        boolean wantsReplace = player.isShiftKeyDown() || player.isCrouching() || fuse.hasVisibleFuse();

        if (!fuse.canInstallFuse(wantsReplace)) {
            player.displayClientMessage(Component.literal("Fuse already installed. Right-click with another Fuse to replace it, or use an empty hand to remove it.").withStyle(ChatFormatting.YELLOW), true);
            return ItemInteractionResult.SUCCESS;
        }

        ItemStack previous = ItemStack.EMPTY;

        // The old fuse is extracted only when one is visible, and it is handed back only after the
        // new tier is installed and the held stack shrunk.
        if (player.isShiftKeyDown() || player.isCrouching() || fuse.hasVisibleFuse() || fuse.isBurnt()) {
            if (fuse.hasVisibleFuse()) {
                previous = fuse.extractInstalledFuseStack();
            }
        }

        fuse.installFuse(tier);

        // Creative players keep the fuse item in hand.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }

        if (!previous.isEmpty()) {
            giveOrDrop(player, previous);
        }

        player.displayClientMessage(Component.literal(tier.getDisplayName() + " installed.").withStyle(ChatFormatting.GREEN), true);
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    public void onRemove(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only when the block itself changes, so toggling TRIPPED or VISUAL_STATE does not
        // drop the fuse.
        if (state.getBlock() != newState.getBlock()) {
            dropInstalledFuseWhenRemoved(level, pos);
        }

        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    private void dropInstalledFuseWhenRemoved(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        if (level.isClientSide) {
            return;
        }

        if (!(level.getBlockEntity(pos) instanceof CompactFuseBlockEntity fuse)) {
            return;
        }

        // The stack returned for rendering is what gets dropped; an empty stack means no fuse is
        // installed and nothing drops.
        ItemStack installedFuse = fuse.getFuseRenderStack();

        if (installedFuse.isEmpty()) {
            return;
        }

        // The fuse drops at the centre of the block space.
        Containers.dropItemStack(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, installedFuse);
    }

    private static void giveOrDrop(Player player, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }

        // Whatever the inventory cannot take stays in the stack and is dropped at the player.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
