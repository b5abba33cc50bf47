/*
 * Deprecated but not marked for removal, this item only passes its properties to
 * NetworkConnectorItem.
 */
package com.jalbevex.createnetworking.content.limiterconnector;

import com.jalbevex.createnetworking.content.networkconnector.NetworkConnectorItem;

import net.minecraft.world.item.Item;

@Deprecated(forRemoval = false)
public class LimiterConnectorItem extends NetworkConnectorItem {
    public LimiterConnectorItem(Item.Properties properties) {
        super(properties);
    }
}
