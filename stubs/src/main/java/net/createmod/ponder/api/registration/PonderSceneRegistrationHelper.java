// Stand-in for Ponder's PonderSceneRegistrationHelper: registers storyboards for components keyed by T.
package net.createmod.ponder.api.registration;

import java.util.function.Function;

public interface PonderSceneRegistrationHelper<T> {
    <S> PonderSceneRegistrationHelper<S> withKeyFunction(Function<S, T> keyGen);

    @SuppressWarnings("unchecked")
    MultiSceneBuilder forComponents(T... components);
}
