/*
 * Marks the end of a client-to-server upload and carries only the upload UUID that the begin and
 * chunk payloads also hold. Its codec goes through the buffer constructor and write, each of which
 * handles that one 16-byte UUID.
 */
package com.jalbevex.createnetworking.content.economics.assets.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AtmAssetUploadFinishPayload(UUID uploadId) implements CustomPacketPayload {
    public static final Type<AtmAssetUploadFinishPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("createnetworking", "atm_asset_upload_finish"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AtmAssetUploadFinishPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public AtmAssetUploadFinishPayload decode(RegistryFriendlyByteBuf buffer) {
            return new AtmAssetUploadFinishPayload(buffer);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, AtmAssetUploadFinishPayload payload) {
            payload.write(buffer);
        }
    };

    public AtmAssetUploadFinishPayload(RegistryFriendlyByteBuf buffer) {
        // The UUID is decoded as it stands. Nothing here confirms that a begin payload with the
        // same id was seen.
        this(buffer.readUUID());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(uploadId);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
