/*
 * Client-to-server message naming a block position and a slot string, routed to the upload
 * service's reset handler. Its codec hands decoding to the buffer constructor and encoding to
 * write, so both must put the position before the slot.
 */
package com.jalbevex.createnetworking.content.economics.assets.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AtmAssetResetPayload(BlockPos atmPos, String slotId) implements CustomPacketPayload {
    public static final Type<AtmAssetResetPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("createnetworking", "atm_asset_reset"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AtmAssetResetPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public AtmAssetResetPayload decode(RegistryFriendlyByteBuf buffer) {
            return new AtmAssetResetPayload(buffer);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, AtmAssetResetPayload payload) {
            payload.write(buffer);
        }
    };

    public AtmAssetResetPayload(RegistryFriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so the position is read before the slot string,
        // matching write. Slot strings are capped at 64 characters on both sides.
        this(buffer.readBlockPos(), buffer.readUtf(64));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(atmPos);
        buffer.writeUtf(slotId, 64);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
