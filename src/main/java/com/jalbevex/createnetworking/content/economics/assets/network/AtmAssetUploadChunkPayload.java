/*
 * Carries one slice of a client-to-server upload: the upload's UUID, the byte offset of the slice,
 * and its bytes. Decoding goes through the buffer constructor, which calls the compact
 * constructor, so decoded payloads also hold their own copy of the array.
 */
package com.jalbevex.createnetworking.content.economics.assets.network;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AtmAssetUploadChunkPayload(UUID uploadId, int offset, byte[] data) implements CustomPacketPayload {
    /**
     * That is 24576 bytes. Decoding rejects longer arrays and write does not check, so uploads
     * must be cut into slices of at most this size. For example, a 60000-byte file needs three
     * slices, at offsets 0, 24576 and 49152.
     */
    public static final int MAX_CHUNK_BYTES = 24 * 1024;
    public static final Type<AtmAssetUploadChunkPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("createnetworking", "atm_asset_upload_chunk"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AtmAssetUploadChunkPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public AtmAssetUploadChunkPayload decode(RegistryFriendlyByteBuf buffer) {
            return new AtmAssetUploadChunkPayload(buffer);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, AtmAssetUploadChunkPayload payload) {
            payload.write(buffer);
        }
    };

    public AtmAssetUploadChunkPayload {
        // A null array becomes empty and any other is copied.
        data = data == null ? new byte[0] : Arrays.copyOf(data, data.length);
    }

    public AtmAssetUploadChunkPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readUUID(), buffer.readVarInt(), buffer.readByteArray(MAX_CHUNK_BYTES));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(uploadId);
        buffer.writeVarInt(offset);
        buffer.writeByteArray(data);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
