/*
 * Sent from client to server, naming a block position and a hash string. The registrar below
 * routes it to the download service. Encoding writes the position and then the hash, and decoding
 * reads them in that same order.
 */
package com.jalbevex.createnetworking.content.economics.assets.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AtmAssetRequestPayload(BlockPos atmPos, String sha256) implements CustomPacketPayload {
    public static final Type<AtmAssetRequestPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("createnetworking", "atm_asset_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AtmAssetRequestPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public AtmAssetRequestPayload decode(RegistryFriendlyByteBuf buffer) {
                    // A hash string longer than 64 characters fails to decode, and writeUtf with
                    // the same limit throws when asked to encode one.
                    return new AtmAssetRequestPayload(buffer.readBlockPos(), buffer.readUtf(64));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, AtmAssetRequestPayload payload) {
                    buffer.writeBlockPos(payload.atmPos());
                    buffer.writeUtf(payload.sha256(), 64);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
