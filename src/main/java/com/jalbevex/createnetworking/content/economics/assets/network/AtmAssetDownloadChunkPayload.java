/*
 * Carries one slice of a server-to-client transfer: the transfer's UUID, the byte offset where the
 * slice starts, and the slice bytes. The UUID field matches the one in the begin and finish
 * payloads.
 */
package com.jalbevex.createnetworking.content.economics.assets.network;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AtmAssetDownloadChunkPayload(UUID transferId, int offset, byte[] data) implements CustomPacketPayload {
    /**
     * 24 * 1024 = 24576 bytes. Decoding rejects any longer array, but encoding writes whatever it
     * is given, so senders must split data into slices no larger than this.
     */
    public static final int MAX_CHUNK_BYTES = 24 * 1024;
    public static final Type<AtmAssetDownloadChunkPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("createnetworking", "atm_asset_download_chunk"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AtmAssetDownloadChunkPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public AtmAssetDownloadChunkPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new AtmAssetDownloadChunkPayload(buffer.readUUID(), buffer.readVarInt(), buffer.readByteArray(MAX_CHUNK_BYTES));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, AtmAssetDownloadChunkPayload payload) {
                    buffer.writeUUID(payload.transferId());
                    buffer.writeVarInt(payload.offset());
                    // writeByteArray puts a VarInt length before the bytes, and readByteArray
                    // checks that length against MAX_CHUNK_BYTES.
                    buffer.writeByteArray(payload.data());
                }
            };

    public AtmAssetDownloadChunkPayload {
        // A null array becomes an empty one and any other array is copied, so later changes to the
        // caller's array do not alter the payload.
        data = data == null ? new byte[0] : Arrays.copyOf(data, data.length);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
