// Stand-in for Minecraft's StringRepresentable: only what Create Networking calls.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
