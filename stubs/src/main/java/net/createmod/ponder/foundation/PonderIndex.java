// Stand-in for Ponder's PonderIndex: plugins, and (host) registration of their scenes and tags (titles from lang) into a plain index.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.createmod.ponder.api.registration.MultiSceneBuilder;
import net.createmod.ponder.api.registration.MultiTagBuilder;
import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.createmod.ponder.api.registration.TagBuilder;
import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class PonderIndex {
    private static final List<PonderPlugin> PLUGINS = new ArrayList<>();
    private static final List<SceneEntry> SCENES = new ArrayList<>();
    private static final Map<ResourceLocation, TagEntry> TAGS = new LinkedHashMap<>();

    public record SceneEntry(ResourceLocation component, ResourceLocation schematic, PonderStoryBoard storyBoard, List<ResourceLocation> tags) {
        /** Runs the storyboard on a fresh scene. */
        public PonderScene create() {
            PonderScene scene = new PonderScene(schematic);
            storyBoard.program(new PonderSceneBuilder(scene), new SceneBuildingUtil(scene));
            return scene;
        }
    }

    public static class TagEntry {
        public final ResourceLocation id;
        public String title = "";
        public String description = "";
        public ItemLike icon;
        public ItemLike mainItem;
        public boolean inIndex;
        public boolean registered;
        public final Set<ResourceLocation> components = new LinkedHashSet<>();

        TagEntry(ResourceLocation id) {
            this.id = id;
        }
    }

    public static void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
    }

    /** Host: (re)builds the index from every plugin's registerTags and registerScenes. */
    public static void registerAll() {
        SCENES.clear();
        TAGS.clear();
        for (PonderPlugin plugin : PLUGINS) {
            plugin.registerTags(new Tags<>(Function.identity()));
            plugin.registerScenes(new Scenes<>(Function.identity()));
        }
    }

    public static List<PonderPlugin> getPlugins() {
        return PLUGINS;
    }

    public static List<SceneEntry> getScenes() {
        return SCENES;
    }

    public static Map<ResourceLocation, TagEntry> getTags() {
        return TAGS;
    }

    // What a tag shows: the lang entry under its key (the literal only feeds the lang file), else the key itself.
    private static String lang(ResourceLocation id, String suffix) {
        String key = id.getNamespace() + ".ponder.tag." + id.getPath() + suffix;
        return Language.getInstance().getOrDefault(key, key);
    }

    private static TagEntry tag(ResourceLocation id) {
        return TAGS.computeIfAbsent(id, TagEntry::new);
    }

    private record Scenes<T>(Function<T, ResourceLocation> key) implements PonderSceneRegistrationHelper<T> {
        @Override
        public <S> PonderSceneRegistrationHelper<S> withKeyFunction(Function<S, T> keyGen) {
            return new Scenes<>(keyGen.andThen(key));
        }

        @Override
        @SafeVarargs
        public final MultiSceneBuilder forComponents(T... components) {
            return new MultiSceneBuilder() {
                @Override
                public MultiSceneBuilder addStoryBoard(ResourceLocation schematic, PonderStoryBoard storyBoard, ResourceLocation... tags) {
                    for (T component : components) {
                        SCENES.add(new SceneEntry(key.apply(component), schematic, storyBoard, List.of(tags)));
                        for (ResourceLocation id : tags)
                            tag(id).components.add(key.apply(component));
                    }
                    return this;
                }
            };
        }
    }

    private record Tags<T>(Function<T, ResourceLocation> key) implements PonderTagRegistrationHelper<T> {
        @Override
        public <S> PonderTagRegistrationHelper<S> withKeyFunction(Function<S, T> keyGen) {
            return new Tags<>(keyGen.andThen(key));
        }

        @Override
        public TagBuilder registerTag(ResourceLocation location) {
            TagEntry entry = tag(location);
            return new TagBuilder() {
                public TagBuilder addToIndex() { entry.inIndex = true; return this; }
                public TagBuilder item(ItemLike item, boolean useAsIcon, boolean useAsMainItem) {
                    if (useAsIcon) entry.icon = item;
                    if (useAsMainItem) entry.mainItem = item;
                    return this;
                }
                // The title argument is ignored here and the title is read from the lang key
                // instead; description below does the same. Ponder's own builder keeps the given
                // text as the tag's default English entry.
                public TagBuilder title(String title) { entry.title = lang(location, ""); return this; }
                public TagBuilder description(String description) { entry.description = lang(location, ".description"); return this; }
                public void register() { entry.registered = true; }
            };
        }

        @Override
        public MultiTagBuilder.Tag<T> addToTag(ResourceLocation id) {
            return new MultiTagBuilder.Tag<T>() {
                @Override
                public MultiTagBuilder.Tag<T> add(T component) {
                    tag(id).components.add(key.apply(component));
                    return this;
                }
            };
        }

        @Override
        public void addTagToComponent(T component, ResourceLocation id) {
            tag(id).components.add(key.apply(component));
        }
    }
}
