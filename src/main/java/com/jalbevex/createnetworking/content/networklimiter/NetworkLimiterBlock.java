/*
 * Makes an encased-shaft block whose block state holds an axis, an INVERTED flag and a visual
 * state. The input and output faces both come from AXIS and INVERTED, and they drive placement and
 * shaft connectivity. On placement, a neighbouring contract anchor or kinetic block fixes the axis
 * and inversion so that the output faces away from it. Shaft connections also depend on the block
 * entity's safety-breaker state. Using the block while holding the limiter controller item claims
 * the limiter for that player if nobody owns it yet, then opens its menu.
 */
package com.jalbevex.createnetworking.content.networklimiter;

import com.jalbevex.createnetworking.content.contractanchor.ContractAnchorBlockEntity;
import com.jalbevex.createnetworking.registry.ModBlockEntities;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.content.kinetics.base.AbstractEncasedShaftBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

public class NetworkLimiterBlock extends AbstractEncasedShaftBlock implements IBE<NetworkLimiterBlockEntity> {
    /**
     * When false, the input is on the negative end of the axis and the output on the positive end.
     * When true, the two ends are swapped.
     */
    public static final BooleanProperty INVERTED = BooleanProperty.create("inverted");
    public static final EnumProperty<LimiterVisualState> VISUAL_STATE = EnumProperty.create("visual_state", LimiterVisualState.class);

    public NetworkLimiterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState()
            .setValue(INVERTED, false)
            .setValue(VISUAL_STATE, LimiterVisualState.OFF));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Adds this block's properties, and super then adds the inherited ones, including the AXIS
        // used throughout.
        builder.add(INVERTED, VISUAL_STATE);
        super.createBlockStateDefinition(builder);
    }

    @Override
    public Class<NetworkLimiterBlockEntity> getBlockEntityClass() {
        return NetworkLimiterBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends NetworkLimiterBlockEntity> getBlockEntityType() {
        return ModBlockEntities.NETWORK_LIMITER.get();
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        if (state == null)
            state = defaultBlockState();

        // The fallback output is the player's horizontal facing, then the clicked face, then
        // NORTH. Because of this it is never vertical, and neither is the axis searched for an
        // input neighbour.
        Direction fallbackOutput = context.getHorizontalDirection();
        if (fallbackOutput.getAxis() == Direction.Axis.Y) {
            fallbackOutput = context.getClickedFace();
            if (fallbackOutput.getAxis() == Direction.Axis.Y)
                fallbackOutput = Direction.NORTH;
        }

        Direction.Axis axis = fallbackOutput.getAxis();
        Direction detectedInput = findAdjacentProviderSide(context, axis);
        // For example, a player facing east gives the X axis. With an anchor to the west, the
        // input is WEST and the wanted output is EAST, which is the default output, so INVERTED
        // stays false. With the anchor to the east instead, the wanted output is WEST, so INVERTED
        // becomes true.
        Direction wantedOutput = detectedInput != null ? detectedInput.getOpposite() : fallbackOutput;
        state = state.setValue(AXIS, wantedOutput.getAxis())
            .setValue(INVERTED, false)
            .setValue(VISUAL_STATE, LimiterVisualState.OFF);
        if (getOutputDirection(state) != wantedOutput)
            state = state.setValue(INVERTED, true);
        return state;
    }

    /**
     * Only the two neighbours along the given axis are checked. Contract anchors take priority
     * over kinetic blocks. A side is returned only when exactly one of the two neighbours matches,
     * and null when both or neither do.
     */
    private static Direction findAdjacentProviderSide(BlockPlaceContext context, Direction.Axis axis) {
        Level level = context.getLevel();
        BlockPos limiterPos = context.getClickedPos();
        Direction negative = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.NEGATIVE);
        Direction positive = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);

        boolean negativeAnchor = level.getBlockEntity(limiterPos.relative(negative)) instanceof ContractAnchorBlockEntity;
        boolean positiveAnchor = level.getBlockEntity(limiterPos.relative(positive)) instanceof ContractAnchorBlockEntity;
        if (negativeAnchor != positiveAnchor)
            return negativeAnchor ? negative : positive;

        boolean negativeProvider = isKineticProvider(level.getBlockEntity(limiterPos.relative(negative)));
        boolean positiveProvider = isKineticProvider(level.getBlockEntity(limiterPos.relative(positive)));
        if (negativeProvider != positiveProvider)
            return negativeProvider ? negative : positive;

        return null;
    }

    private static boolean isKineticProvider(BlockEntity blockEntity) {
        return blockEntity instanceof KineticBlockEntity;
    }

    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        if (face.getAxis() != state.getValue(AXIS))
            return false;
        if (level.getBlockEntity(pos) instanceof NetworkLimiterBlockEntity limiter && limiter.isSafetyBreaker()) {
            return limiter.allowsSafetyPassThrough() || face == getInputDirection(state);
        }
        return face == getOutputDirection(state);
    }

    public static Direction getInputDirection(BlockState state) {
        // For example, AXIS Z with INVERTED false gives NORTH as the input and SOUTH as the
        // output.
        Direction.AxisDirection inputAxisDirection = state.getValue(INVERTED) ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE;
        return Direction.fromAxisAndDirection(state.getValue(AXIS), inputAxisDirection);
    }

    public static Direction getOutputDirection(BlockState state) {
        return getInputDirection(state).getOpposite();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // With an empty stack, handleLimiterInteraction always returns PASS.
        return handleLimiterInteraction(ItemStack.EMPTY, level, pos, player);
    }

    @Override
    protected net.minecraft.world.ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
        InteractionHand hand, BlockHitResult hitResult) {
        InteractionResult result = handleLimiterInteraction(stack, level, pos, player);
        // Both SUCCESS and CONSUME count as consuming the action. Anything else passes to the
        // default interaction, which leads to useWithoutItem and therefore PASS.
        if (result.consumesAction())
            return net.minecraft.world.ItemInteractionResult.sidedSuccess(level.isClientSide);
        return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    private InteractionResult handleLimiterInteraction(ItemStack stack, Level level, BlockPos pos, Player player) {
        if (!(level.getBlockEntity(pos) instanceof NetworkLimiterBlockEntity limiter))
            return InteractionResult.PASS;

        // Only the limiter controller item opens the menu, and any other item passes on both
        // sides. The client answers SUCCESS without doing anything further, while the server
        // claims ownership for the first controller user and then opens the menu.
        boolean usingController = !stack.isEmpty() && stack.getItem() == ModItems.LIMITER_CONTROLLER.get();
        if (usingController) {
            if (level.isClientSide)
                return InteractionResult.SUCCESS;
            if (!limiter.hasOwner())
                limiter.claimOwner(player);
            openLimiterMenu(level, pos, player);
            return InteractionResult.CONSUME;
        }

        if (level.isClientSide)
            return InteractionResult.PASS;
        return InteractionResult.PASS;
    }

    private void openLimiterMenu(Level level, BlockPos pos, Player player) {
        if (!(player instanceof ServerPlayer serverPlayer))
            return;
        // The server menu gets the position directly, and the buffer writer puts the same position
        // into the opening packet's extra data for the client side.
        serverPlayer.openMenu(
            new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> new NetworkLimiterMenu(containerId, inventory, pos),
                Component.translatable("screen.createnetworking.network_limiter")),
            buffer -> buffer.writeBlockPos(pos));
    }
}
