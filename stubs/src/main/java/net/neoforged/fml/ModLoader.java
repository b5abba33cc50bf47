// Stand-in for FML's mod loading: finds the mods on the classpath, constructs them and posts the loading events.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");

    private static List<ModContainer> mods;
    private static boolean clientLoaded;
    /** Client-only subscribers found by a server-side load, registered if the client stages run later. */
    private static final List<Runnable> clientSubscribers = new ArrayList<>();

    private ModLoader() {
    }

    /**
     * Host entry point: loads every mod once (common stages), then the client stages when {@code client} is true.
     * Calling it again returns the same mods (and runs the client stages if they have not run yet).
     */
    public static synchronized List<ModContainer> load(boolean client) {
        if (mods == null) {
            mods = new ArrayList<>();
            Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
            try {
                for (URL toml : Collections.list(loader().getResources(MODS_TOML))) {
                    loadRoot(toml, dist);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Could not read " + MODS_TOML, e);
            }
            // Real NeoForge delivers payloads over the network connection; here serverbound
            // payloads queued by PacketDistributor are handled only when a server tick ends.
            NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> PacketDistributor.handleServerbound());
            postRegistryEvents();
            postToMods(new RegisterCapabilitiesEvent());
            postToMods(new RegisterPayloadHandlersEvent());
            postToMods(new FMLCommonSetupEvent()).runEnqueuedWork();
        }
        if (client && !clientLoaded) {
            clientLoaded = true;
            clientSubscribers.forEach(Runnable::run);
            NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> PacketDistributor.handleClientbound());
            postToMods(new RegisterMenuScreensEvent());
            postToMods(new EntityRenderersEvent.RegisterRenderers());
            postToMods(new FMLClientSetupEvent()).runEnqueuedWork();
        }
        return mods;
    }

    private static ClassLoader loader() {
        return ModLoader.class.getClassLoader();
    }

    /** One classpath entry (directory or jar) holding a mods.toml: its mods, their @Mod classes and subscribers. */
    private static void loadRoot(URL toml, Dist dist) throws IOException {
        List<ModContainer> found = new ArrayList<>();
        try (InputStream in = toml.openStream()) {
            Matcher m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) {
                found.add(new ModContainer(m.group(1), BusBuilder.builder().build()));
            }
        }
        if (found.isEmpty()) {
            return;
        }
        List<Class<?>> classes = scanClasses(toml);
        for (ModContainer container : found) {
            for (Class<?> type : classes) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(container.getModId())) {
                    construct(type, container, dist);
                }
            }
            for (Class<?> type : classes) {
                EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
                String modId = sub == null || sub.modid().isEmpty() ? found.getFirst().getModId() : sub.modid();
                if (sub != null && modId.equals(container.getModId())) {
                    Runnable register = () -> (sub.bus() == EventBusSubscriber.Bus.MOD ? container.getEventBus() : NeoForge.EVENT_BUS).register(type);
                    // On a dedicated server, real FML never registers client-only subscribers;
                    // here they are kept and registered if load is later called with client set to
                    // true.
                    if (Arrays.asList(sub.value()).contains(dist)) {
                        register.run();
                    } else if (Arrays.asList(sub.value()).contains(Dist.CLIENT)) {
                        clientSubscribers.add(register);
                    }
                }
            }
            mods.add(container);
        }
    }

    private static List<Class<?>> scanClasses(URL toml) throws IOException {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = new JarFile(Path.of(toUri(((JarURLConnection) toml.openConnection()).getJarFileURL())).toFile())) {
                jar.stream().forEach(entry -> names.add(entry.getName()));
            }
        } else {
            Path root = Path.of(toUri(toml)).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.forEach(file -> names.add(root.relativize(file).toString().replace('\\', '/')));
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (name.endsWith(".class") && !name.endsWith("module-info.class") && !name.endsWith("package-info.class")) {
                try {
                    // Real FML finds @Mod and @EventBusSubscriber by reading class files without
                    // loading them; here each class is loaded uninitialised, and one that cannot
                    // be loaded is silently skipped.
                    classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader()));
                } catch (ClassNotFoundException | LinkageError e) {
                    // a class whose dependencies are absent (e.g. client-only code without the client): not a mod entry
                }
            }
        }
        return classes;
    }

    private static URI toUri(URL url) throws IOException {
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** Builds the @Mod class through its public constructor, filling IEventBus, ModContainer and Dist parameters. */
    private static void construct(Class<?> type, ModContainer container, Dist dist) {
        try {
            Constructor<?> ctor = type.getConstructors()[0];
            Object[] args = Arrays.stream(ctor.getParameterTypes())
                    .map(p -> p == IEventBus.class ? container.getEventBus() : p == ModContainer.class ? container : p == Dist.class ? dist : null)
                    .toArray();
            ctor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct mod " + container.getModId(), e);
        }
    }

    /** RegisterEvent for every registry: blocks, items, block entity types first, then the others in creation order. */
    private static void postRegistryEvents() {
        List<Registry<?>> order = new ArrayList<>(List.<Registry<?>>of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK_ENTITY_TYPE));
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            if (!order.contains(registry)) {
                order.add(registry);
            }
        }
        for (Registry<?> registry : order) {
            postToMods(new RegisterEvent(registry.key(), registry));
        }
    }

    private static <E extends Event> E postToMods(E event) {
        for (ModContainer mod : mods) {
            mod.getEventBus().post(event);
        }
        return event;
    }
}
