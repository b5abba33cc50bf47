// Stand-in for Create's DisplaySource: provides lines for a Display Link; sources are attached per block entity type.
package com.simibubi.create.api.behaviour.display;

import java.util.List;

import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;

public abstract class DisplaySource {
    public static final SimpleRegistry.Multi<BlockEntityType<?>, DisplaySource> BY_BLOCK_ENTITY = SimpleRegistry.Multi.create();

    public abstract List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats);

    /** Writes the provided lines to the target, starting at {@code line}. */
    public void transferData(DisplayLinkContext context, DisplayTarget activeTarget, int line) {
        List<MutableComponent> text = provideText(context, activeTarget.provideStats(context));
        activeTarget.acceptText(line, text.isEmpty() ? List.of(Component.empty()) : text, context);
    }

    public Component getName() {
        ResourceLocation id = CreateBuiltInRegistries.DISPLAY_SOURCE.getKey(this);
        // Gives the registry id or class name as plain text, while Create's returns a translatable
        // name built from the source's translation key.
        return Component.literal(id == null ? getClass().getSimpleName() : id.toString());
    }

    public int getPassiveRefreshTicks() {
        return 100;
    }

    public boolean shouldPassiveReset() {
        return true;
    }
}
