// Stand-in for Minecraft's Holder: only what Create Networking and the host call.
package net.minecraft.core;

public interface Holder<T> {
    T value();
}
