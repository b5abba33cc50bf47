/*
 * Checks that the mod's ponder scenes register and build. Starting the client adds the ponder
 * plugin, and registerAll then fills the index. Every scene in the createnetworking namespace is
 * created and checked for a finished build, translated title and texts, the expected text count,
 * and a block that should appear in it. The network_protection tag is then checked for its title,
 * description, icon and member items.
 */
package com.jalbevex.createnetworking.kinetics;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.Collectors;

import com.jalbevex.createnetworking.infrastructure.ponder.CreateNetworkingPonderPlugin;
import com.jalbevex.createnetworking.registry.ModBlocks;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.AllBlocks;

import net.createmod.ponder.foundation.PonderIndex;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

class PonderScenesTest {
    @Test
    void everyStoryboardBuildsItsSceneWithOurBlocksAndTexts() {
        Rig rig = new Rig(0);
        rig.game.startClient(rig.player); // the client setup adds the plugin
        // The plugin must be registered exactly once. A second registration during client setup
        // would make the count 2.
        assertEquals(1, PonderIndex.getPlugins().stream().filter(p -> p instanceof CreateNetworkingPonderPlugin).count());
        // registerAll reads the plugins added by startClient, so it has to run after the client
        // starts.
        PonderIndex.registerAll();

        // Expected number of text entries per scene, keyed by schematic path.
        Map<String, Integer> texts = Map.of("network_limiter", 4, "network_failsafes", 8, "contract_anchor", 3, "compact_fuse", 4, "tjc_sicherung", 5);
        // network_failsafes only edits shafts into its schematic; tjc_sicherung shows the clutch-built mechanical fuse
        Map<String, Block> shows = Map.of("network_limiter", ModBlocks.NETWORK_LIMITER.get(), "network_failsafes", AllBlocks.SHAFT.get(),
            "contract_anchor", ModBlocks.CONTRACT_ANCHOR.get(), "compact_fuse", ModBlocks.COMPACT_FUSE.get(), "tjc_sicherung", AllBlocks.CLUTCH.get());
        var ours = PonderIndex.getScenes().stream().filter(s -> s.schematic().getNamespace().equals("createnetworking")).toList();
        // Five paths give six entries because network_failsafes is attached to two components, the
        // limiter and the contract anchor: 2 + 2 + 2 = 6.
        assertEquals(6, ours.size());
        // Groups the entries by component id and collects each group's schematic paths into a set,
        // so order and duplicates within a component do not matter.
        assertEquals(Map.of(key(ModItems.NETWORK_LIMITER.get()), Set.of("network_limiter", "network_failsafes"),
                key(ModItems.CONTRACT_ANCHOR.get()), Set.of("contract_anchor", "network_failsafes"),
                key(ModItems.COMPACT_FUSE.get()), Set.of("compact_fuse", "tjc_sicherung")),
            ours.stream().collect(Collectors.groupingBy(PonderIndex.SceneEntry::component, Collectors.mapping(e -> e.schematic().getPath(), Collectors.toSet()))));
        for (var entry : ours) {
            String name = entry.schematic().getPath();
            // Each entry builds its own scene, so network_failsafes is created and checked once
            // per component it belongs to.
            PonderScene scene = entry.create();
            // what a viewer sees comes from en_us.json; a missing entry would show its key
            assertTrue(scene.finished && !scene.title.isBlank() && !scene.title.startsWith("createnetworking."), name);
            assertEquals(texts.get(name), scene.texts.size(), name);
            assertTrue(scene.texts.stream().noneMatch(t -> t.text.isBlank() || t.text.startsWith("createnetworking.")), name);
            if (name.equals("network_limiter"))
                assertEquals("IN is the provider side. OUT is the customer side.", scene.texts.getFirst().text);
            // At least one block in the scene's schematic must match the block listed for that
            // path in shows.
            assertTrue(scene.blocks.values().stream().anyMatch(s -> s.is(shows.get(name))), name);
        }
        // The tag must be both registered and shown in the ponder index, with the limiter as its
        // icon and exactly the three protection items as components.
        var tag = PonderIndex.getTags().get(ResourceLocation.fromNamespaceAndPath("createnetworking", "network_protection"));
        assertTrue(tag.registered && tag.inIndex);
        assertEquals("Network Protection", tag.title);
        assertTrue(tag.description.startsWith("Components for limiting"));
        assertEquals(ModItems.NETWORK_LIMITER.get(), tag.icon);
        assertEquals(Stream.of(ModItems.NETWORK_LIMITER, ModItems.CONTRACT_ANCHOR, ModItems.COMPACT_FUSE)
            .map(i -> key(i.get())).collect(Collectors.toSet()), tag.components);
    }

    /**
     * Registry id of an item. Scene entries and tag components are compared as ids, not as Item
     * objects.
     */
    private static ResourceLocation key(Item item) {
        return BuiltInRegistries.ITEM.getKey(item);
    }
}
