// Stand-in for Ponder's TagBuilder: describes a Ponder tag.
package net.createmod.ponder.api.registration;

import net.minecraft.world.level.ItemLike;

public interface TagBuilder {
    TagBuilder addToIndex();

    TagBuilder item(ItemLike item, boolean useAsIcon, boolean useAsMainItem);

    TagBuilder title(String title);

    TagBuilder description(String description);

    void register();
}
