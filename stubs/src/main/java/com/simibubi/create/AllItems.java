// Stand-in for Create's AllItems: block items for AllBlocks (the Display Link one links by clicking) and the package.
package com.simibubi.create;

import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.redstone.displayLink.ClickToLinkBlockItem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class AllItems {
    public static final PackageItem CARDBOARD_PACKAGE = register("cardboard_package", new PackageItem(new Item.Properties().stacksTo(1)));

    static {
        for (AllBlocks.Entry<?> entry : new AllBlocks.Entry<?>[] {AllBlocks.SHAFT, AllBlocks.CREATIVE_MOTOR, AllBlocks.CRUSHING_WHEEL,
            AllBlocks.CLUTCH, AllBlocks.DISPLAY_BOARD, AllBlocks.PACKAGER, AllBlocks.STOCK_LINK, AllBlocks.ITEM_VAULT, AllBlocks.GEARBOX})
            blockItem(entry.get());
        register("display_link", new ClickToLinkBlockItem(AllBlocks.DISPLAY_LINK.get(), new Item.Properties()));
    }

    private static void blockItem(Block block) {
        register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties()));
    }

    private static <T extends Item> T register(String name, T item) {
        // Writes straight into the built-in item registry; Create registers items through
        // Registrate during registry events.
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath(Create.ID, name), item);
    }

    static void init() {
    }
}
