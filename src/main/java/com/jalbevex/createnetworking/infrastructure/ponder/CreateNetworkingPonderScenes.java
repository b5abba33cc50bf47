/*
 * Attaches Ponder storyboards to the mod's items, keyed by item registry id. Every storyboard here
 * is filed under the single network protection tag defined in the tags class.
 */
package com.jalbevex.createnetworking.infrastructure.ponder;

import com.jalbevex.createnetworking.registry.ModItems;

import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class CreateNetworkingPonderScenes {
    private CreateNetworkingPonderScenes() {
    }

    public static void register(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        // Wraps the id-keyed helper so items can be passed directly, with each one turned into its
        // registry key.
        PonderSceneRegistrationHelper<Item> itemHelper = helper.withKeyFunction(BuiltInRegistries.ITEM::getKey);

        // The .get() calls resolve deferred holders, so this must run only after items are
        // registered.
        itemHelper.forComponents(ModItems.NETWORK_LIMITER.get())
                .addStoryBoard(location("network_limiter"), CreateNetworkingPonderStoryboards::networkLimiter,
                        CreateNetworkingPonderTags.NETWORK_PROTECTION);

        itemHelper.forComponents(ModItems.CONTRACT_ANCHOR.get())
                .addStoryBoard(location("contract_anchor"), CreateNetworkingPonderStoryboards::contractAnchor,
                        CreateNetworkingPonderTags.NETWORK_PROTECTION);

        // Attaches this one storyboard to both the limiter and the anchor items.
        itemHelper.forComponents(ModItems.NETWORK_LIMITER.get(), ModItems.CONTRACT_ANCHOR.get())
                .addStoryBoard(location("network_failsafes"), CreateNetworkingPonderStoryboards::networkFailsafes,
                        CreateNetworkingPonderTags.NETWORK_PROTECTION);

        // The fuse gets two storyboards chained on the same builder.
        itemHelper.forComponents(ModItems.COMPACT_FUSE.get())
                .addStoryBoard(location("compact_fuse"), CreateNetworkingPonderStoryboards::compactFuse,
                        CreateNetworkingPonderTags.NETWORK_PROTECTION)
                .addStoryBoard(location("tjc_sicherung"), CreateNetworkingPonderStoryboards::mechanicalFuseComparison,
                        CreateNetworkingPonderTags.NETWORK_PROTECTION);
    }

    /**
     * Ids share the createnetworking namespace, for example createnetworking:network_limiter.
     */
    private static ResourceLocation location(String path) {
        return ResourceLocation.fromNamespaceAndPath("createnetworking", path);
    }
}
