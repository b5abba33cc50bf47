// Stand-in for Minecraft's Language: en_us strings from every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Merges every namespace's en_us strings on first use and keeps them; there is no inject, so
 * unlike Minecraft nothing can replace them later.
 */
public class Language {
    private static Language instance;
    private final Map<String, String> strings;

    private Language(Map<String, String> strings) {
        this.strings = strings;
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language(loadDefault());
        return instance;
    }

    public String getOrDefault(String key, String fallback) {
        return strings.getOrDefault(key, fallback);
    }

    private static Map<String, String> loadDefault() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = Language.class.getClassLoader();
        Map<String, String> out = new HashMap<>();
        try {
            Set<String> namespaces = new TreeSet<>(Set.of("minecraft", "create", "createnetworking"));
            Enumeration<URL> roots = cl.getResources("assets/");
            while (roots.hasMoreElements()) namespaces.addAll(namespacesAt(roots.nextElement()));
            for (String ns : namespaces) {
                Enumeration<URL> files = cl.getResources("assets/" + ns + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        // Values are stored as written, without Minecraft's rewrite of %d and %f
                        // placeholders to %s.
                        out.putAll(parseFlatJson(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    }
                }
            }
        } catch (IOException e) {
            // A read failure aborts loading, where Minecraft logs it and keeps going.
            throw new RuntimeException("Could not load language files", e);
        }
        return out;
    }

    private static Set<String> namespacesAt(URL assets) throws IOException {
        Set<String> out = new TreeSet<>();
        if (assets.getProtocol().equals("file")) {
            String[] names = new File(assets.getPath()).list();
            if (names != null) out.addAll(Set.of(names));
        } else if (assets.getProtocol().equals("jar")) {
            JarFile jar = ((JarURLConnection) assets.openConnection()).getJarFile();
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                String[] parts = e.nextElement().getName().split("/");
                if (parts.length > 2 && parts[0].equals("assets")) out.add(parts[1]);
            }
        }
        return out;
    }

    // A small parser for a flat JSON object of string values.
    static Map<String, String> parseFlatJson(String json) {
        Map<String, String> out = new HashMap<>();
        int[] pos = {json.indexOf('{') + 1};
        while (true) {
            skip(json, pos);
            if (pos[0] >= json.length() || json.charAt(pos[0]) == '}') return out;
            String key = readString(json, pos);
            skip(json, pos);
            pos[0]++; // ':'
            skip(json, pos);
            out.put(key, readString(json, pos));
            skip(json, pos);
            if (pos[0] < json.length() && json.charAt(pos[0]) == ',') pos[0]++;
        }
    }

    private static void skip(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
    }

    private static String readString(String s, int[] pos) {
        if (s.charAt(pos[0]) != '"') throw new IllegalArgumentException("Expected string at " + pos[0]);
        StringBuilder sb = new StringBuilder();
        int i = pos[0] + 1;
        for (char c = s.charAt(i); c != '"'; c = s.charAt(++i)) {
            if (c == '\\') {
                char e = s.charAt(++i);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    }
                    default -> sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        pos[0] = i + 1;
        return sb.toString();
    }
}
