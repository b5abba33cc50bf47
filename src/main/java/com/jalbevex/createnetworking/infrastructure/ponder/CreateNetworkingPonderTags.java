/*
 * Defines the single network protection Ponder tag and registers it with its index entry, title
 * and description. It then links the limiter, anchor and fuse items to the tag, both as tag
 * members and as components.
 */
package com.jalbevex.createnetworking.infrastructure.ponder;

import com.jalbevex.createnetworking.registry.ModItems;

import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class CreateNetworkingPonderTags {
    /**
     * The scene registrations use this id as well, so changing it here moves every scene's tag.
     */
    public static final ResourceLocation NETWORK_PROTECTION = location("network_protection");

    private CreateNetworkingPonderTags() {
    }

    public static void register(PonderTagRegistrationHelper<ResourceLocation> helper) {
        PonderTagRegistrationHelper<Item> itemHelper = helper.withKeyFunction(BuiltInRegistries.ITEM::getKey);

        // Registered on the id-keyed helper, with the limiter item passed as the tag's item.
        helper.registerTag(NETWORK_PROTECTION)
                .addToIndex()
                .item(ModItems.NETWORK_LIMITER.get(), true, true)
                .title("Network Protection")
                .description("Components for limiting, reserving and protecting Create stress networks.")
                .register();

        itemHelper.addToTag(NETWORK_PROTECTION)
                .add(ModItems.NETWORK_LIMITER.get())
                .add(ModItems.CONTRACT_ANCHOR.get())
                .add(ModItems.COMPACT_FUSE.get());

        // These calls are separate from addToTag above, which lists the items in the tag; they
        // attach the tag to each item's component.
        itemHelper.addTagToComponent(ModItems.NETWORK_LIMITER.get(), NETWORK_PROTECTION);
        itemHelper.addTagToComponent(ModItems.CONTRACT_ANCHOR.get(), NETWORK_PROTECTION);
        itemHelper.addTagToComponent(ModItems.COMPACT_FUSE.get(), NETWORK_PROTECTION);
    }

    private static ResourceLocation location(String path) {
        return ResourceLocation.fromNamespaceAndPath("createnetworking", path);
    }
}
