/*
 * Ponder entry point for the mod id createnetworking, the same namespace the scene and tag ids
 * use. Ponder calls registerScenes and registerTags, and each logs once and hands the helper to
 * the matching registration class.
 */
package com.jalbevex.createnetworking.infrastructure.ponder;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateNetworkingPonderPlugin implements PonderPlugin {
    private static final Logger LOGGER = LoggerFactory.getLogger("CreateNetworking/Ponder");

    @Override
    public String getModId() {
        // Must match the namespace of the ids built in the scene and tag classes.
        return "createnetworking";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        LOGGER.info("Registering Create:Networking Ponder scenes");
        CreateNetworkingPonderScenes.register(helper);
    }

    @Override
    public void registerTags(PonderTagRegistrationHelper<ResourceLocation> helper) {
        LOGGER.info("Registering Create:Networking Ponder tags");
        CreateNetworkingPonderTags.register(helper);
    }
}
