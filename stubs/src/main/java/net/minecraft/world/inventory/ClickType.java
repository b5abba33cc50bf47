// Stand-in for Minecraft's ClickType: the two slot clicks the host sends (plain pick-up/place and shift-click).
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP,
    QUICK_MOVE
}
