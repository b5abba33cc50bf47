/*
 * Opens one client-to-server upload. It carries two UUIDs, a block position, a slot string, four
 * VarInt counts (frame index, frame count, frame ticks, total bytes) and a hash string. The
 * uploadId is the UUID that the chunk and finish payloads repeat. StreamCodec.ofMember joins the
 * private write method with the buffer constructor.
 */
package com.jalbevex.createnetworking.content.economics.assets.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AtmAssetUploadBeginPayload(UUID uploadId, UUID groupId, BlockPos atmPos, String slotId, int frameIndex,
                                         int frameCount, int frameTicks, int totalBytes, String sha256) implements CustomPacketPayload {
    public static final Type<AtmAssetUploadBeginPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("createnetworking", "atm_asset_upload_begin"));
    /**
     * ofMember takes the encoder first and the decoder second.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AtmAssetUploadBeginPayload> STREAM_CODEC = StreamCodec.ofMember(AtmAssetUploadBeginPayload::write, AtmAssetUploadBeginPayload::new);

    public AtmAssetUploadBeginPayload(RegistryFriendlyByteBuf buffer) {
        // These reads must mirror write exactly. If two of the VarInts were swapped, the payload
        // would still decode, but the values would land in the wrong fields, for example
        // frameCount in frameIndex.
        this(
                buffer.readUUID(),
                buffer.readUUID(),
                buffer.readBlockPos(),
                buffer.readUtf(64),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readUtf(64)
        );
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(uploadId);
        buffer.writeUUID(groupId);
        buffer.writeBlockPos(atmPos);
        buffer.writeUtf(slotId, 64);
        buffer.writeVarInt(frameIndex);
        buffer.writeVarInt(frameCount);
        buffer.writeVarInt(frameTicks);
        buffer.writeVarInt(totalBytes);
        buffer.writeUtf(sha256, 64);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
