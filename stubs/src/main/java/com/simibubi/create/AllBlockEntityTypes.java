// Stand-in for Create's AllBlockEntityTypes: the block entity types of AllBlocks, registered under "create".
package com.simibubi.create;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlockEntity;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class AllBlockEntityTypes {
    public static final BlockEntityType<KineticBlockEntity> SHAFT = register("shaft",
        (pos, state) -> new KineticBlockEntity(AllBlockEntityTypes.SHAFT, pos, state), AllBlocks.SHAFT.get());
    public static final BlockEntityType<CreativeMotorBlockEntity> CREATIVE_MOTOR = register("creative_motor",
        (pos, state) -> new CreativeMotorBlockEntity(AllBlockEntityTypes.CREATIVE_MOTOR, pos, state), AllBlocks.CREATIVE_MOTOR.get());
    public static final BlockEntityType<CrushingWheelBlockEntity> CRUSHING_WHEEL = register("crushing_wheel",
        (pos, state) -> new CrushingWheelBlockEntity(AllBlockEntityTypes.CRUSHING_WHEEL, pos, state), AllBlocks.CRUSHING_WHEEL.get());
    public static final BlockEntityType<FlapDisplayBlockEntity> FLAP_DISPLAY = register("flap_display",
        (pos, state) -> new FlapDisplayBlockEntity(AllBlockEntityTypes.FLAP_DISPLAY, pos, state), AllBlocks.DISPLAY_BOARD.get());
    public static final BlockEntityType<DisplayLinkBlockEntity> DISPLAY_LINK = register("display_link",
        (pos, state) -> new DisplayLinkBlockEntity(AllBlockEntityTypes.DISPLAY_LINK, pos, state), AllBlocks.DISPLAY_LINK.get());
    public static final BlockEntityType<PackagerBlockEntity> PACKAGER = register("packager",
        (pos, state) -> new PackagerBlockEntity(AllBlockEntityTypes.PACKAGER, pos, state), AllBlocks.PACKAGER.get());
    public static final BlockEntityType<PackagerLinkBlockEntity> PACKAGER_LINK = register("packager_link",
        (pos, state) -> new PackagerLinkBlockEntity(AllBlockEntityTypes.PACKAGER_LINK, pos, state), AllBlocks.STOCK_LINK.get());
    public static final BlockEntityType<ItemVaultBlockEntity> ITEM_VAULT = register("item_vault",
        (pos, state) -> new ItemVaultBlockEntity(AllBlockEntityTypes.ITEM_VAULT, pos, state), AllBlocks.ITEM_VAULT.get());
    /**
     * Gearboxes get a plain KineticBlockEntity here, while Create gives them their own
     * GearboxBlockEntity subclass.
     */
    public static final BlockEntityType<KineticBlockEntity> GEARBOX = register("gearbox",
        (pos, state) -> new KineticBlockEntity(AllBlockEntityTypes.GEARBOX, pos, state), AllBlocks.GEARBOX.get());

    /**
     * Registers straight into the vanilla registry as the class loads, not through Create's
     * Registrate, and each type here lists a single valid block.
     */
    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntityType.BlockEntitySupplier<T> factory, Block... blocks) {
        BlockEntityType<T> type = BlockEntityType.Builder.of(factory, blocks).build(null);
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath(Create.ID, name), type);
    }

    static void init() {
    }
}
