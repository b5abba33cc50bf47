/*
 * Declares the mod's blocks in a deferred register under the createnetworking namespace, each
 * built from BlockBehaviour.Properties when registration fires. Nine blocks are paired with block
 * entity types in ModBlockEntities under the same ids. Iron_casing is a plain Block with none, and
 * unlike the others it keeps default occlusion and has no tool requirement for drops. The holders
 * become usable only after register attaches the deferred register to the mod event bus.
 */
package com.jalbevex.createnetworking.registry;

import com.jalbevex.createnetworking.content.compactfuse.CompactFuseBlock;
import com.jalbevex.createnetworking.content.contractanchor.ContractAnchorBlock;
import com.jalbevex.createnetworking.content.economics.atm.AtmBlock;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlock;
import com.jalbevex.createnetworking.content.economics.link.EconomicLinkBlock;
import com.jalbevex.createnetworking.content.economics.orderinterface.OrderInterfaceBlock;
import com.jalbevex.createnetworking.content.economics.packagehatch.PackageHatchBlock;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalBlock;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterBlock;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    /**
     * Uses the same namespace as the block entity registry, so an id such as createnetworking:atm
     * lines up with its block entity type.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "createnetworking");

    /**
     * strength sets destroy time and then explosion resistance, here 3.0 and 6.0. noOcclusion
     * stops the block from hiding neighbouring faces, and requiresCorrectToolForDrops makes it
     * drop only when mined with a suitable tool.
     */
    public static final DeferredHolder<Block, NetworkLimiterBlock> NETWORK_LIMITER = BLOCKS.register("network_limiter",
            () -> new NetworkLimiterBlock(BlockBehaviour.Properties.of()
                    .strength(3.0F, 6.0F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()));

    /**
     * The light level is computed per block state by ContractAnchorBlock.getLightLevel rather than
     * being fixed.
     */
    public static final DeferredHolder<Block, ContractAnchorBlock> CONTRACT_ANCHOR = BLOCKS.register("contract_anchor",
            () -> new ContractAnchorBlock(BlockBehaviour.Properties.of()
                    .strength(3.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .lightLevel(ContractAnchorBlock::getLightLevel)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()));

    /**
     * Slightly softer than the limiter, at 2.5 hardness and 5.0 resistance.
     */
    public static final DeferredHolder<Block, CompactFuseBlock> COMPACT_FUSE = BLOCKS.register("compact_fuse",
            () -> new CompactFuseBlock(BlockBehaviour.Properties.of()
                    .strength(2.5F, 5.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()));

    /**
     * Fully qualified names stand in place of the imports and name the same types. As with the
     * anchor, light comes from a per-state function.
     */
    public static final DeferredHolder<net.minecraft.world.level.block.Block, EconomicControllerBlock> ECONOMIC_CONTROLLER = BLOCKS.register("economic_controller",
            () -> new EconomicControllerBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .strength(3.5F, 7.0F)
                    .sound(net.minecraft.world.level.block.SoundType.METAL)
                    .lightLevel(EconomicControllerBlock::getLightLevel)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()));

    /**
     * The softest of the economic blocks, at 2.0 and 4.0.
     */
    public static final DeferredHolder<net.minecraft.world.level.block.Block, EconomicLinkBlock> ECONOMIC_LINK = BLOCKS.register("economic_link",
            () -> new EconomicLinkBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .strength(2.0F, 4.0F)
                    .sound(net.minecraft.world.level.block.SoundType.METAL)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()));

    /**
     * The ATM, trade terminal, order interface and package hatch share identical properties: 3.5
     * and 7.0, metal sound, no occlusion and tool required.
     */
    public static final DeferredHolder<net.minecraft.world.level.block.Block, AtmBlock> ATM = BLOCKS.register("atm",
            () -> new AtmBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .strength(3.5F, 7.0F)
                    .sound(net.minecraft.world.level.block.SoundType.METAL)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()));

    public static final DeferredHolder<net.minecraft.world.level.block.Block, TradeTerminalBlock> TRADE_TERMINAL = BLOCKS.register("trade_terminal",
            () -> new TradeTerminalBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .strength(3.5F, 7.0F)
                    .sound(net.minecraft.world.level.block.SoundType.METAL)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()));

    public static final DeferredHolder<net.minecraft.world.level.block.Block, OrderInterfaceBlock> ORDER_INTERFACE = BLOCKS.register("order_interface",
            () -> new OrderInterfaceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .strength(3.5F, 7.0F)
                    .sound(net.minecraft.world.level.block.SoundType.METAL)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()));

    public static final DeferredHolder<net.minecraft.world.level.block.Block, PackageHatchBlock> PACKAGE_HATCH = BLOCKS.register("package_hatch",
            () -> new PackageHatchBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .strength(3.5F, 7.0F)
                    .sound(net.minecraft.world.level.block.SoundType.METAL)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()));

    /** Plain block without a block entity. */
    public static final DeferredHolder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.Block> IRON_CASING = BLOCKS.register("iron_casing",
            () -> new net.minecraft.world.level.block.Block(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .strength(2.0F, 6.0F)
                    .sound(net.minecraft.world.level.block.SoundType.METAL)));

    /**
     * Static holder only.
     */
    private ModBlocks() {
    }

    /**
     * Call once with the mod event bus before registration fires; until then each holder's get()
     * fails.
     */
    public static void register(IEventBus eventBus) {
        BLOCKS.register(eventBus);
    }
}
