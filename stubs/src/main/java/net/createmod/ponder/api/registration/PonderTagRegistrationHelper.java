// Stand-in for Ponder's PonderTagRegistrationHelper: registers tags and links components (keyed by T) to them.
package net.createmod.ponder.api.registration;

import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public interface PonderTagRegistrationHelper<T> {
    <S> PonderTagRegistrationHelper<S> withKeyFunction(Function<S, T> keyGen);

    TagBuilder registerTag(ResourceLocation location);

    MultiTagBuilder.Tag<T> addToTag(ResourceLocation tag);

    void addTagToComponent(T component, ResourceLocation tag);
}
