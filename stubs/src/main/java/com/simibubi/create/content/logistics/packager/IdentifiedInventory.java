// Stand-in for Create's IdentifiedInventory: an item handler a request may skip.
package com.simibubi.create.content.logistics.packager;

import net.neoforged.neoforge.items.IItemHandler;

public record IdentifiedInventory(IItemHandler handler) {
}
