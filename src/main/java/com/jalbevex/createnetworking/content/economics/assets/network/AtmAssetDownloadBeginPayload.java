/*
 * Announces a server-to-client transfer with three fields: a UUID that the chunk and finish
 * payloads also carry, a hash string and a total byte count. The codec is written inline, so
 * decode and encode must keep the same field order.
 */
package com.jalbevex.createnetworking.content.economics.assets.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AtmAssetDownloadBeginPayload(UUID transferId, String sha256, int totalBytes)
        implements CustomPacketPayload {
    public static final Type<AtmAssetDownloadBeginPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("createnetworking", "atm_asset_download_begin"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AtmAssetDownloadBeginPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public AtmAssetDownloadBeginPayload decode(RegistryFriendlyByteBuf buffer) {
                    // readUtf(64) rejects a hash string over 64 characters, and writeUtf with the
                    // same bound throws when encoding one, so both ends hold the same limit.
                    return new AtmAssetDownloadBeginPayload(buffer.readUUID(), buffer.readUtf(64), buffer.readVarInt());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, AtmAssetDownloadBeginPayload payload) {
                    buffer.writeUUID(payload.transferId());
                    buffer.writeUtf(payload.sha256(), 64);
                    buffer.writeVarInt(payload.totalBytes());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
