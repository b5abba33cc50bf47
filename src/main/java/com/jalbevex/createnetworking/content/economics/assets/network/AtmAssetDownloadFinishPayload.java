/*
 * Ends a server-to-client transfer and names it only by its UUID, the same field the begin and
 * chunk payloads carry. On the wire it is just the 16-byte UUID.
 */
package com.jalbevex.createnetworking.content.economics.assets.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AtmAssetDownloadFinishPayload(UUID transferId) implements CustomPacketPayload {
    public static final Type<AtmAssetDownloadFinishPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("createnetworking", "atm_asset_download_finish"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AtmAssetDownloadFinishPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public AtmAssetDownloadFinishPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Nothing here checks that this UUID was announced by an earlier begin
                    // payload. Matching it to a transfer is left to the handler it is routed to.
                    return new AtmAssetDownloadFinishPayload(buffer.readUUID());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, AtmAssetDownloadFinishPayload payload) {
                    buffer.writeUUID(payload.transferId());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
