// Stand-in for Create's SimpleRegistry: only the Multi form (several values per key) that the mod fills.
package com.simibubi.create.api.registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface SimpleRegistry<K, V> {
    final class Multi<K, V> {
        private final Map<K, List<V>> values = new HashMap<>();

        public static <K, V> Multi<K, V> create() {
            return new Multi<>();
        }

        public void add(K key, V value) {
            values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }

        public List<V> get(K key) {
            return values.getOrDefault(key, List.of());
        }
    }
}
