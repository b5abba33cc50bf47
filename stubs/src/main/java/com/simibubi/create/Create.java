// Stand-in for Create's mod class: registers Create's stand-in content into Minecraft's registries once.
package com.simibubi.create;

import com.simibubi.create.api.registry.CreateBuiltInRegistries;

import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public class Create {
    public static final String ID = "create";
    private static boolean done;

    /** Host: blocks, items, block entity types, data components, the display source registry and the vault's item handler. */
    public static synchronized void init() {
        if (done)
            return;
        done = true;
        AllDataComponents.init();
        AllBlocks.init();
        AllItems.init();
        AllBlockEntityTypes.init();
        CreateBuiltInRegistries.DISPLAY_SOURCE.keySet();
        new RegisterCapabilitiesEvent().registerBlockEntity(Capabilities.ItemHandler.BLOCK, AllBlockEntityTypes.ITEM_VAULT,
            (vault, side) -> vault.getInventoryOfBlock());
    }
}
