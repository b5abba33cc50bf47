/*
 * Carries a frame-timing update for one slot of the block at a given position, sent from client to
 * server as registered below. The codec hands decoding to the buffer constructor and encoding to
 * the private write method. Those two must therefore list the fields in the same order: position,
 * slot string, then frame ticks.
 */
package com.jalbevex.createnetworking.content.economics.assets.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AtmAssetAnimationSpeedPayload(BlockPos atmPos, String slotId, int frameTicks)
        implements CustomPacketPayload {
    public static final Type<AtmAssetAnimationSpeedPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("createnetworking", "atm_asset_animation_speed"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AtmAssetAnimationSpeedPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public AtmAssetAnimationSpeedPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new AtmAssetAnimationSpeedPayload(buffer);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, AtmAssetAnimationSpeedPayload payload) {
                    payload.write(buffer);
                }
            };

    public AtmAssetAnimationSpeedPayload(RegistryFriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so these reads happen in the order
        // write uses. A slot string longer than 64 characters makes decoding fail.
        this(buffer.readBlockPos(), buffer.readUtf(64), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(atmPos);
        buffer.writeUtf(slotId, 64);
        // Written as a VarInt, so a small tick count such as 2 takes one byte, while a negative
        // value takes five.
        buffer.writeVarInt(frameTicks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
