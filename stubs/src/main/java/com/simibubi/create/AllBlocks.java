// Stand-in for Create's AllBlocks: the Create blocks the mod names and the ones a host run places, under "create".
package com.simibubi.create;

import java.util.function.Function;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import com.simibubi.create.content.logistics.packager.PackagerBlock;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlock;
import com.simibubi.create.content.logistics.vault.ItemVaultBlock;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlock;
import com.simibubi.create.content.trains.display.FlapDisplayBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class AllBlocks {
    public static final Entry<ShaftBlock> SHAFT = register("shaft", ShaftBlock::new);
    public static final Entry<CreativeMotorBlock> CREATIVE_MOTOR = register("creative_motor", CreativeMotorBlock::new);
    public static final Entry<CrushingWheelBlock> CRUSHING_WHEEL = register("crushing_wheel", CrushingWheelBlock::new);
    public static final Entry<Block> CLUTCH = register("clutch", ClutchBlock::new);
    public static final Entry<Block> CRUSHING_WHEEL_CONTROLLER = register("crushing_wheel_controller", ControllerBlock::new);
    public static final Entry<FlapDisplayBlock> DISPLAY_BOARD = register("display_board", FlapDisplayBlock::new);
    public static final Entry<DisplayLinkBlock> DISPLAY_LINK = register("display_link", DisplayLinkBlock::new);
    public static final Entry<PackagerBlock> PACKAGER = register("packager", PackagerBlock::new);
    public static final Entry<PackagerLinkBlock> STOCK_LINK = register("stock_link", PackagerLinkBlock::new);
    public static final Entry<ItemVaultBlock> ITEM_VAULT = register("item_vault", ItemVaultBlock::new);
    public static final Entry<GearboxBlock> GEARBOX = register("gearbox", GearboxBlock::new);

    /** A registered Create block. */
    public record Entry<T extends Block>(T get) {
        public BlockState getDefaultState() {
            return get.defaultBlockState();
        }
    }

    private static <T extends Block> Entry<T> register(String name, Function<BlockBehaviour.Properties, T> factory) {
        // Every block gets bare default properties, so each breaks instantly, unlike Create's
        // blocks, which set their own strength and sound.
        T block = factory.apply(BlockBehaviour.Properties.of());
        Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath(Create.ID, name), block);
        return new Entry<>(block);
    }

    static void init() {
    }

    /** Clutch: a powered clutch stops passing rotation along its axis. */
    private static class ClutchBlock extends RotatedPillarKineticBlock {
        ClutchBlock(Properties properties) {
            super(properties);
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.POWERED, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.POWERED);
            super.createBlockStateDefinition(builder);
        }

        @Override
        public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
            // When powered, this clutch drops both shafts, so it and both neighbours detach;
            // Create's clutch keeps turning with its source side and stops only the far side.
            return face.getAxis() == state.getValue(AXIS) && !state.getValue(BlockStateProperties.POWERED);
        }
    }

    /** Gearbox: passes rotation between the four sides around its axis (placed along the clicked face). */
    public static class GearboxBlock extends RotatedPillarKineticBlock implements IBE<KineticBlockEntity> {
        GearboxBlock(Properties properties) {
            super(properties);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            return defaultBlockState().setValue(AXIS, context.getClickedFace().getAxis());
        }

        @Override
        public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
            return face.getAxis() != state.getValue(AXIS);
        }

        @Override
        public Class<KineticBlockEntity> getBlockEntityClass() {
            return KineticBlockEntity.class;
        }

        @Override
        public BlockEntityType<? extends KineticBlockEntity> getBlockEntityType() {
            return AllBlockEntityTypes.GEARBOX;
        }
    }

    /** Crushing wheel controller: the block between two wheels (facing, valid). */
    private static class ControllerBlock extends Block {
        static final BooleanProperty VALID = BooleanProperty.create("valid");

        /**
         * Only holds block state here, with no block entity, so unlike Create's controller it
         * crushes nothing and handles no items.
         */
        ControllerBlock(Properties properties) {
            super(properties);
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.DOWN).setValue(VALID, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.FACING, VALID);
        }
    }
}
