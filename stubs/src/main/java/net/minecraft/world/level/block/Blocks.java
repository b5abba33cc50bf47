// Stand-in for Minecraft's Blocks: only the vanilla blocks Create Networking names, registered under minecraft ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air()));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block SAND = register("sand", new Block(BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.SAND)));
    /**
     * A plain Block with only facing and extended states, unlike vanilla, where the sticky piston
     * is a PistonBaseBlock with its own placement and pushing logic.
     */
    public static final Block STICKY_PISTON = register("sticky_piston",
        withProperties(BlockBehaviour.Properties.of().strength(1.5F), BlockStateProperties.FACING, BlockStateProperties.EXTENDED));
    /**
     * Lacks the piston type property that the vanilla piston head also has, and is a plain Block
     * rather than a PistonHeadBlock.
     */
    public static final Block PISTON_HEAD = register("piston_head",
        withProperties(BlockBehaviour.Properties.of().strength(1.5F), BlockStateProperties.FACING, BlockStateProperties.SHORT));
    public static final Block REDSTONE_WIRE = register("redstone_wire", new RedStoneWireBlock(BlockBehaviour.Properties.of().replaceable()));

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }

    private static Block withProperties(BlockBehaviour.Properties properties, Property<?>... stateProperties) {
        return new Block(properties) {
            @Override
            protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                builder.add(stateProperties);
            }
        };
    }
}
