// Stand-in for Minecraft's DataSlot: an int the menu copies to the client.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    public abstract int get();

    public abstract void set(int value);
}
