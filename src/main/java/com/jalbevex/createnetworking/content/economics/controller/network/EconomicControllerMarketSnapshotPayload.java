/*
 * Carries a snapshot of an economic controller's market stock and linked storage tree, tagged with
 * a container id, the controller position and a revision number. The compact constructor cleans
 * and caps both lists. The stream codec writes and reads the fields in one fixed order under the
 * same caps. handleClient passes the result to the player's open EconomicControllerMenu. Because
 * decode builds the record through the constructor, received data goes through the same filtering
 * as locally built snapshots.
 */
package com.jalbevex.createnetworking.content.economics.controller.network;

import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerMenu;
import com.jalbevex.createnetworking.content.economics.market.MarketStockEntry;
import com.jalbevex.createnetworking.content.economics.market.StorageLinkTreeEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record EconomicControllerMarketSnapshotPayload(int containerId, BlockPos controllerPos, long revision,
                                                     List<MarketStockEntry> items, List<StorageLinkTreeEntry> storageTree)
        implements CustomPacketPayload {
    /**
     * Caps used by the constructor, encoder and decoder alike, so a snapshot that passes the
     * constructor always fits within the counts decode accepts.
     */
    public static final int MAX_ITEMS = 2048;
    public static final int MAX_STORAGE_ENTRIES = 512;
    public static final int MAX_STORAGE_CHILDREN = 256;
    public static final Type<EconomicControllerMarketSnapshotPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("createnetworking", "economic_controller_market_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EconomicControllerMarketSnapshotPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public EconomicControllerMarketSnapshotPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Fields are read in exactly the order encode writes them, so any change to
                    // one side must be mirrored in the other.
                    int containerId = buffer.readVarInt();
                    BlockPos controllerPos = buffer.readBlockPos();
                    long revision = buffer.readLong();
                    int size = buffer.readVarInt();
                    // A var-int can decode as negative, so both bounds are checked; an
                    // out-of-range size aborts decoding instead of allocating a huge list.
                    if (size < 0 || size > MAX_ITEMS) {
                        throw new IllegalArgumentException("Invalid Economic Controller market snapshot size: " + size);
                    }
                    List<MarketStockEntry> items = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        ItemStack stack = ItemStack.STREAM_CODEC.decode(buffer);
                        // Counts are clamped to zero and empty stacks are skipped, so the list can
                        // end up shorter than size; each kept stack is reduced to one item because
                        // the real quantity travels in the long count.
                        long count = Math.max(0L, buffer.readVarLong());
                        if (!stack.isEmpty()) {
                            stack.setCount(1);
                            items.add(new MarketStockEntry(stack, count));
                        }
                    }
                    int storageSize = buffer.readVarInt();
                    if (storageSize < 0 || storageSize > MAX_STORAGE_ENTRIES) {
                        throw new IllegalArgumentException("Invalid Economic Controller storage snapshot size: " + storageSize);
                    }
                    List<StorageLinkTreeEntry> storageTree = new ArrayList<>(storageSize);
                    for (int i = 0; i < storageSize; i++) {
                        storageTree.add(decodeStorageEntry(buffer));
                    }
                    return new EconomicControllerMarketSnapshotPayload(containerId, controllerPos, revision, items, storageTree);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, EconomicControllerMarketSnapshotPayload payload) {
                    buffer.writeVarInt(payload.containerId());
                    buffer.writeBlockPos(payload.controllerPos());
                    buffer.writeLong(payload.revision());
                    List<MarketStockEntry> safeItems = payload.items();
                    // Lists are cut to the same caps the decoder enforces; for example, 3000 items
                    // go out as the first 2048.
                    int size = Math.min(MAX_ITEMS, safeItems.size());
                    buffer.writeVarInt(size);
                    for (int i = 0; i < size; i++) {
                        MarketStockEntry entry = safeItems.get(i);
                        // Only one unit is written per stack, and the quantity is sent as a
                        // var-long, which can go beyond an ItemStack's int count.
                        ItemStack stack = entry.stack();
                        if (stack.isEmpty()) {
                            stack = ItemStack.EMPTY;
                        } else {
                            stack.setCount(1);
                        }
                        ItemStack.STREAM_CODEC.encode(buffer, stack);
                        buffer.writeVarLong(Math.max(0L, entry.count()));
                    }
                    List<StorageLinkTreeEntry> safeTree = payload.storageTree();
                    int storageSize = Math.min(MAX_STORAGE_ENTRIES, safeTree.size());
                    buffer.writeVarInt(storageSize);
                    for (int i = 0; i < storageSize; i++) {
                        encodeStorageEntry(buffer, safeTree.get(i));
                    }
                }
            };

    /**
     * Normalises every way of building the record, including decode: a null position becomes
     * BlockPos.ZERO, null entries and empty stacks are dropped, and both lists become immutable
     * copies capped at their limits.
     */
    public EconomicControllerMarketSnapshotPayload {
        if (controllerPos == null) {
            controllerPos = BlockPos.ZERO;
        }
        List<MarketStockEntry> safe = new ArrayList<>();
        if (items != null) {
            for (MarketStockEntry entry : items) {
                if (entry == null) {
                    continue;
                }
                ItemStack stack = entry.stack();
                if (stack.isEmpty()) {
                    continue;
                }
                safe.add(new MarketStockEntry(stack, entry.count()));
                // The cap counts kept entries, not scanned ones, so skipped empties do not use up
                // the limit.
                if (safe.size() >= MAX_ITEMS) {
                    break;
                }
            }
        }
        items = List.copyOf(safe);
        List<StorageLinkTreeEntry> safeTree = new ArrayList<>();
        if (storageTree != null) {
            for (StorageLinkTreeEntry entry : storageTree) {
                // Entries without a position are dropped, since encodeStorageEntry writes position
                // with no null check.
                if (entry == null || entry.position() == null) {
                    continue;
                }
                safeTree.add(entry);
                if (safeTree.size() >= MAX_STORAGE_ENTRIES) {
                    break;
                }
            }
        }
        storageTree = List.copyOf(safeTree);
    }

    private static StorageLinkTreeEntry decodeStorageEntry(RegistryFriendlyByteBuf buffer) {
        BlockPos position = buffer.readBlockPos();
        // The flag written by encode tells whether a parent position follows; entries without a
        // parent decode to a null parent.
        BlockPos parent = buffer.readBoolean() ? buffer.readBlockPos() : null;
        int depth = Math.max(0, buffer.readVarInt());
        // 64 is the name length limit on both sides and must stay the same in decode and encode.
        String name = buffer.readUtf(64);
        boolean loaded = buffer.readBoolean();
        boolean inventoryOnline = buffer.readBoolean();
        int ownSlots = Math.max(0, buffer.readVarInt());
        long ownItems = Math.max(0L, buffer.readVarLong());
        long aggregateItems = Math.max(0L, buffer.readVarLong());
        // childCount travels separately from the child position list; an entry with childCount 300
        // and 300 listed positions arrives with childCount 300 but only 256 positions.
        int childCount = Math.max(0, buffer.readVarInt());
        // The child position list is bounds-checked on read in the same way as the top-level
        // lists.
        int childPositionCount = buffer.readVarInt();
        if (childPositionCount < 0 || childPositionCount > MAX_STORAGE_CHILDREN) {
            throw new IllegalArgumentException("Invalid Economic Controller storage child count: " + childPositionCount);
        }
        List<BlockPos> childPositions = new ArrayList<>(childPositionCount);
        for (int index = 0; index < childPositionCount; index++) {
            childPositions.add(buffer.readBlockPos());
        }
        return new StorageLinkTreeEntry(position, parent, depth, name, loaded, inventoryOnline, ownSlots,
                ownItems, aggregateItems, childCount, childPositions);
    }

    private static void encodeStorageEntry(RegistryFriendlyByteBuf buffer, StorageLinkTreeEntry entry) {
        buffer.writeBlockPos(entry.position());
        buffer.writeBoolean(entry.parentPosition() != null);
        if (entry.parentPosition() != null) {
            buffer.writeBlockPos(entry.parentPosition());
        }
        buffer.writeVarInt(Math.max(0, entry.depth()));
        // A null name is sent as an empty string.
        buffer.writeUtf(entry.name() == null ? "" : entry.name(), 64);
        buffer.writeBoolean(entry.loaded());
        buffer.writeBoolean(entry.attachedInventoryOnline());
        buffer.writeVarInt(Math.max(0, entry.ownSlots()));
        buffer.writeVarLong(Math.max(0L, entry.ownItems()));
        buffer.writeVarLong(Math.max(0L, entry.aggregateItems()));
        buffer.writeVarInt(Math.max(0, entry.childCount()));
        List<BlockPos> children = entry.childPositions();
        int childSize = Math.min(MAX_STORAGE_CHILDREN, children.size());
        buffer.writeVarInt(childSize);
        for (int index = 0; index < childSize; index++) {
            buffer.writeBlockPos(children.get(index));
        }
    }

    public static void handleClient(EconomicControllerMarketSnapshotPayload payload, IPayloadContext context) {
        Player player = context.player();
        // The snapshot is applied only when the player has an EconomicControllerMenu open;
        // otherwise it is ignored.
        if (player != null && player.containerMenu instanceof EconomicControllerMenu menu) {
            menu.acceptDirectMarketSnapshot(payload.containerId(), payload.controllerPos(), payload.revision(),
                    payload.items(), payload.storageTree());
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
