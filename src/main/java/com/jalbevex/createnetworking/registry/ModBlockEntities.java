/*
 * Declares the mod's block entity types in a deferred register under the createnetworking
 * namespace, one holder per type. Each supplier pairs a block entity constructor with the single
 * block from ModBlocks it may attach to. The supplier runs only when registration fires, so
 * ModBlocks.X.get() is resolved then rather than at class load. Nothing is bound until register
 * hands the deferred register to the mod event bus.
 */
package com.jalbevex.createnetworking.registry;

import com.jalbevex.createnetworking.content.compactfuse.CompactFuseBlockEntity;
import com.jalbevex.createnetworking.content.contractanchor.ContractAnchorBlockEntity;
import com.jalbevex.createnetworking.content.economics.atm.AtmBlockEntity;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.content.economics.link.EconomicLinkBlockEntity;
import com.jalbevex.createnetworking.content.economics.orderinterface.OrderInterfaceBlockEntity;
import com.jalbevex.createnetworking.content.economics.packagehatch.PackageHatchBlockEntity;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalBlockEntity;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    /**
     * Owns every holder below, and all entries must be declared before registration fires.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "createnetworking");

    /**
     * A block entity of this type is valid only on the network limiter block; allowing another
     * block means listing it in Builder.of.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NetworkLimiterBlockEntity>> NETWORK_LIMITER =
            BLOCK_ENTITIES.register("network_limiter", () ->
                    BlockEntityType.Builder.of(NetworkLimiterBlockEntity::new, ModBlocks.NETWORK_LIMITER.get()).build(null));
    /**
     * build(null) passes no data-fixer type, as it does for every type here.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ContractAnchorBlockEntity>> CONTRACT_ANCHOR =
            BLOCK_ENTITIES.register("contract_anchor", () ->
                    BlockEntityType.Builder.of(ContractAnchorBlockEntity::new, ModBlocks.CONTRACT_ANCHOR.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CompactFuseBlockEntity>> COMPACT_FUSE =
            BLOCK_ENTITIES.register("compact_fuse", () ->
                    BlockEntityType.Builder.of(CompactFuseBlockEntity::new, ModBlocks.COMPACT_FUSE.get()).build(null));
    /**
     * The five economic types follow the same pattern, each bound to its own block from ModBlocks.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EconomicControllerBlockEntity>> ECONOMIC_CONTROLLER =
            BLOCK_ENTITIES.register("economic_controller", () ->
                    BlockEntityType.Builder.of(EconomicControllerBlockEntity::new, ModBlocks.ECONOMIC_CONTROLLER.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EconomicLinkBlockEntity>> ECONOMIC_LINK =
            BLOCK_ENTITIES.register("economic_link", () ->
                    BlockEntityType.Builder.of(EconomicLinkBlockEntity::new, ModBlocks.ECONOMIC_LINK.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AtmBlockEntity>> ATM =
            BLOCK_ENTITIES.register("atm", () ->
                    BlockEntityType.Builder.of(AtmBlockEntity::new, ModBlocks.ATM.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TradeTerminalBlockEntity>> TRADE_TERMINAL =
            BLOCK_ENTITIES.register("trade_terminal", () ->
                    BlockEntityType.Builder.of(TradeTerminalBlockEntity::new, ModBlocks.TRADE_TERMINAL.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OrderInterfaceBlockEntity>> ORDER_INTERFACE =
            BLOCK_ENTITIES.register("order_interface", () ->
                    BlockEntityType.Builder.of(OrderInterfaceBlockEntity::new, ModBlocks.ORDER_INTERFACE.get()).build(null));
    /**
     * The ids here match the block ids in ModBlocks one for one.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PackageHatchBlockEntity>> PACKAGE_HATCH =
            BLOCK_ENTITIES.register("package_hatch", () ->
                    BlockEntityType.Builder.of(PackageHatchBlockEntity::new, ModBlocks.PACKAGE_HATCH.get()).build(null));

    /**
     * Static holder only, never instantiated.
     */
    private ModBlockEntities() {
    }

    /**
     * Call once with the mod event bus; without this call the holders never resolve. Block entity
     * types register after blocks in the game's registry order, which the Builder.of suppliers
     * rely on.
     */
    public static void register(IEventBus eventBus) {
        BLOCK_ENTITIES.register(eventBus);
    }
}
