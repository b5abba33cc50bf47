// Stand-in for Minecraft's DataComponentType: a typed key for an item stack's components.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;

public final class DataComponentType<T> {
    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    @Override
    public String toString() {
        return "DataComponentType[" + BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this) + "]";
    }

    public static final class Builder<T> {
        public DataComponentType<T> build() {
            return new DataComponentType<>();
        }
    }
}
