/*
 * Registers this feature's network payloads when the mod event bus fires payload registration. Six
 * client-to-server types go to static handlers in the upload and download services, and four
 * server-to-client types go to client-side code. The three download payloads reach the client
 * cache class only by reflection, through Method objects held in a nested class that is
 * initialized on first use. Every such client call passes through invokeClient, which unwraps the
 * handler's exceptions.
 */
package com.jalbevex.createnetworking.content.economics.assets.network;

import com.jalbevex.createnetworking.content.economics.assets.AtmAssetDownloadService;
import com.jalbevex.createnetworking.content.economics.assets.AtmAssetUploadService;
import com.jalbevex.createnetworking.content.economics.controller.network.EconomicControllerMarketSnapshotPayload;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "createnetworking", bus = EventBusSubscriber.Bus.MOD)
public final class EconomicsAssetPayloads {
    /**
     * Every payload below is registered under this version string, so a change to any payload's
     * field order or types in this package belongs with a change here.
     */
    private static final String PROTOCOL_VERSION = "4";
    /**
     * Given as a string, not an import, so this class holds no direct reference to the client
     * cache class. Class.forName loads that class only when resolveClientMethod runs.
     */
    private static final String CLIENT_CACHE_CLASS = "com.jalbevex.createnetworking.content.economics.assets.client.AtmAssetClientCache";

    private EconomicsAssetPayloads() {
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);
        registrar.playToServer(AtmAssetUploadBeginPayload.TYPE, AtmAssetUploadBeginPayload.STREAM_CODEC, AtmAssetUploadService::handleBegin);
        registrar.playToServer(AtmAssetUploadChunkPayload.TYPE, AtmAssetUploadChunkPayload.STREAM_CODEC, AtmAssetUploadService::handleChunk);
        registrar.playToServer(AtmAssetUploadFinishPayload.TYPE, AtmAssetUploadFinishPayload.STREAM_CODEC, AtmAssetUploadService::handleFinish);
        registrar.playToServer(AtmAssetAnimationSpeedPayload.TYPE, AtmAssetAnimationSpeedPayload.STREAM_CODEC, AtmAssetUploadService::handleAnimationSpeed);
        registrar.playToServer(AtmAssetResetPayload.TYPE, AtmAssetResetPayload.STREAM_CODEC, AtmAssetUploadService::handleReset);
        registrar.playToServer(AtmAssetRequestPayload.TYPE, AtmAssetRequestPayload.STREAM_CODEC, AtmAssetDownloadService::handleRequest);
        // Unlike the three download payloads below, the market snapshot handler is referenced
        // directly through a lambda.
        registrar.playToClient(EconomicControllerMarketSnapshotPayload.TYPE, EconomicControllerMarketSnapshotPayload.STREAM_CODEC, (payload, context) -> EconomicControllerMarketSnapshotPayload.handleClient(payload, context));
        registrar.playToClient(AtmAssetDownloadBeginPayload.TYPE, AtmAssetDownloadBeginPayload.STREAM_CODEC, EconomicsAssetPayloads::handleClientBegin);
        registrar.playToClient(AtmAssetDownloadChunkPayload.TYPE, AtmAssetDownloadChunkPayload.STREAM_CODEC, EconomicsAssetPayloads::handleClientChunk);
        registrar.playToClient(AtmAssetDownloadFinishPayload.TYPE, AtmAssetDownloadFinishPayload.STREAM_CODEC, EconomicsAssetPayloads::handleClientFinish);
    }

    /**
     * These three wrappers match the handler shape the registrar expects. Reading a ClientMethods
     * field here is what first triggers resolution of all three Method objects.
     */
    private static void handleClientBegin(AtmAssetDownloadBeginPayload payload, IPayloadContext context) {
        invokeClient(ClientMethods.BEGIN, payload, context);
    }

    private static void handleClientChunk(AtmAssetDownloadChunkPayload payload, IPayloadContext context) {
        invokeClient(ClientMethods.CHUNK, payload, context);
    }

    private static void handleClientFinish(AtmAssetDownloadFinishPayload payload, IPayloadContext context) {
        invokeClient(ClientMethods.FINISH, payload, context);
    }

    /**
     * Because the receiver is null, each target must be static. RuntimeException and Error thrown
     * by the handler are rethrown unchanged, so callers see the original failure, and only checked
     * exceptions are wrapped in IllegalStateException.
     */
    private static void invokeClient(Method method, Object payload, IPayloadContext context) {
        try {
            method.invoke(null, payload, context);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Could not access the ATM client asset handler.", exception);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("ATM client asset handler failed.", cause);
        }
    }

    /**
     * getMethod finds only a public method whose parameters are exactly the given payload class
     * and IPayloadContext. A missing class or method is reported as IllegalStateException.
     */
    private static Method resolveClientMethod(String name, Class<?> payloadType) {
        try {
            Class<?> clientCache = Class.forName(CLIENT_CACHE_CLASS);
            return clientCache.getMethod(name, payloadType, IPayloadContext.class);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not resolve ATM client asset handler " + name + ".", exception);
        }
    }

    // Resolved lazily so the client-only cache class is never loaded on a dedicated server.
    private static final class ClientMethods {
        /**
         * These fields are resolved in order the first time ClientMethods is touched, that is,
         * when the first download payload arrives. If any resolution throws, that first access
         * fails with ExceptionInInitializerError and every later access fails with
         * NoClassDefFoundError.
         */
        private static final Method BEGIN = resolveClientMethod("handleBegin", AtmAssetDownloadBeginPayload.class);
        private static final Method CHUNK = resolveClientMethod("handleChunk", AtmAssetDownloadChunkPayload.class);
        private static final Method FINISH = resolveClientMethod("handleFinish", AtmAssetDownloadFinishPayload.class);
    }
}
