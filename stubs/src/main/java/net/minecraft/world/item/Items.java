// Stand-in for Minecraft's Items: the vanilla items Create Networking names, registered under minecraft ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item AIR = register("air", 64);
    public static final Item BOOK = register("book", 64);
    public static final Item WRITABLE_BOOK = register("writable_book", 1);
    public static final Item WRITTEN_BOOK = register("written_book", 16);
    public static final Item IRON_INGOT = register("iron_ingot", 64);
    public static final Item IRON_PICKAXE = register("iron_pickaxe", 1);
    public static final Item REDSTONE = register("redstone", 64);
    /**
     * These four are BlockItems in Minecraft but plain Items in this stub, so using one places no
     * block.
     */
    public static final Item BRICKS = register("bricks", 64);
    public static final Item CHEST = register("chest", 64);
    public static final Item DIAMOND_ORE = register("diamond_ore", 64);
    public static final Item OAK_LOG = register("oak_log", 64);

    private static Item register(String id, int maxStackSize) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id),
                new Item(new Item.Properties().stacksTo(maxStackSize)));
    }
}
