// Stand-in for Create's AllDataComponents: the item components the mod and the logistics stand-in use.
package com.simibubi.create;

import java.util.List;

import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.redstone.displayLink.ClickToLinkBlockItem;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class AllDataComponents {
    public static final DataComponentType<ClickToLinkBlockItem.ClickToLinkData> CLICK_TO_LINK_DATA = register("click_to_link_data");
    public static final DataComponentType<String> PACKAGE_ADDRESS = register("package_address");
    public static final DataComponentType<List<ItemStack>> PACKAGE_CONTENTS = register("package_contents");
    public static final DataComponentType<PackageItem.PackageOrderData> PACKAGE_ORDER_DATA = register("package_order_data");

    private static <T> DataComponentType<T> register(String name) {
        // Built with no codec or network codec, unlike Create's components, which declare both.
        DataComponentType<T> type = DataComponentType.<T>builder().build();
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.fromNamespaceAndPath(Create.ID, name), type);
    }

    static void init() {
    }
}
