/*
 * Loads the mod through TestGame and checks what it registered. The checks cover entry counts in
 * several registries, the creative tab's size, one item's display name and four network payload
 * types. It then places a Package Hatch as an operator and checks that the hatch exposes an item
 * handler. Last, it runs the diagnose command under both command names and checks that they print
 * the same lines.
 */
package com.jalbevex.createnetworking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetDownloadBeginPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetRequestPayload;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetUploadBeginPayload;
import com.jalbevex.createnetworking.content.economics.controller.network.EconomicControllerMarketSnapshotPayload;
import com.jalbevex.createnetworking.registry.ModBlocks;
import com.jalbevex.createnetworking.registry.ModCreativeTabs;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.api.registry.CreateRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

class ModLoadingTest {
    /**
     * Counts the ids in the given registry that use the mod's namespace. The registry is looked up
     * in the root registry by its key, so this works for Create's display source registry as it
     * does for the vanilla ones.
     */
    private static long ours(ResourceKey<? extends Registry<?>> key) {
        Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.location());
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(CreateNetworking.MODID)).count();
    }

    @Test
    void loadingTheModRegistersItsContent() {
        TestGame game = new TestGame();

        // The counts are exact, so any registration added or removed must be matched here.
        assertEquals(10, ours(BuiltInRegistries.BLOCK.key()));
        assertEquals(37, ours(BuiltInRegistries.ITEM.key()));
        assertEquals(9, ours(BuiltInRegistries.BLOCK_ENTITY_TYPE.key()));
        assertEquals(6, ours(BuiltInRegistries.MENU.key()));
        assertEquals(6, ours(CreateRegistries.DISPLAY_SOURCE));
        assertEquals(1, ours(BuiltInRegistries.CREATIVE_MODE_TAB.key()));
        assertEquals(3, ours(BuiltInRegistries.SOUND_EVENT.key()));
        // The tab shows 36 entries against 37 registered items, so one item is registered without
        // being listed in the tab.
        assertEquals(36, ModCreativeTabs.MAIN.get().getDisplayItems().size());
        // The display name is compared as text, so a missing or changed translation fails here.
        assertEquals("Network Limiter", new ItemStack(ModItems.NETWORK_LIMITER.get()).getHoverName().getString());

        // The flag splits the four payloads: true for upload begin and asset request, false for
        // the market snapshot and download begin.
        assertNotNull(PayloadRegistrar.find(AtmAssetUploadBeginPayload.TYPE, true));
        assertNotNull(PayloadRegistrar.find(AtmAssetRequestPayload.TYPE, true));
        assertNotNull(PayloadRegistrar.find(EconomicControllerMarketSnapshotPayload.TYPE, false));
        assertNotNull(PayloadRegistrar.find(AtmAssetDownloadBeginPayload.TYPE, false));

        // Permission level 2 is the level the diagnose commands below are run with.
        ServerPlayer admin = game.join("Admin", 2);
        BlockPos hatch = new BlockPos(0, 1, 0);
        // place lays smooth stone under the position when it is air, then clicks the top of that
        // block.
        game.place(admin, ModItems.PACKAGE_HATCH.get(), hatch);
        assertEquals(ModBlocks.PACKAGE_HATCH.get(), game.level.getBlockState(hatch).getBlock());
        assertNotNull(game.level.getCapability(Capabilities.ItemHandler.BLOCK, hatch, Direction.UP));

        // The command is run twice, once under each name, at radius 4.
        game.command(admin, "/cn diagnose 4");
        game.command(admin, "/createnetworking diagnose 4");
        List<String> chat = admin.chatMessages.stream().map(Component::getString).toList();
        // Each run prints three lines, giving six in all.
        assertEquals(6, chat.size(), chat.toString());
        // The world holds only the hatch, so the second line of the first run reports no kinetic
        // blocks.
        assertTrue(chat.get(1).startsWith("Radius 4 | Kinetic blocks: 0"), chat.toString());
        // The two runs must print identical lines.
        assertEquals(chat.subList(0, 3), chat.subList(3, 6));
    }
}
