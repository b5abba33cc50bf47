/*
 * Holds one pickup station's mutable state and its NBT form. The id, number, owner and
 * installation id are fixed at construction. The name, both device positions, the online flag and
 * the last-seen tick change over time. The constructor normalises its input: number at least 1, a
 * sanitized name, a null owner stored as "", a random installation id when blank, and a last-seen
 * tick of at least 0. Positions are kept as packed longs and rebuilt into BlockPos on each read.
 */
package com.jalbevex.createnetworking.content.economics.order;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class PickupStationBinding {
    private static final String ID_TAG = "Id";
    private static final String NUMBER_TAG = "Number";
    private static final String NAME_TAG = "Name";
    private static final String OWNER_TAG = "Owner";
    private static final String INSTALLATION_TAG = "Installation";
    private static final String INTERFACE_POS_TAG = "InterfacePos";
    private static final String HATCH_POS_TAG = "HatchPos";
    private static final String ONLINE_TAG = "Online";
    private static final String LAST_SEEN_TAG = "LastSeen";

    private final String id;
    private final int number;
    private String name;
    private final String ownerUuid;
    private final String installationId;
    /**
     * Packed with BlockPos.asLong, so matchesPositionAndOwner compares with == and each accessor
     * returns a newly unpacked BlockPos.
     */
    private long interfacePos;
    private long hatchPos;
    private boolean online;
    private long lastSeenTick;

    public PickupStationBinding(
        String id,
        int number,
        String name,
        String ownerUuid,
        String installationId,
        BlockPos interfacePos,
        BlockPos hatchPos,
        boolean online,
        long lastSeenTick) {
        this.id = id;
        this.number = Math.max(1, number);
        this.name = sanitizeName(name, this.number);
        this.ownerUuid = ownerUuid == null ? "" : ownerUuid;
        this.installationId = installationId == null || installationId.isBlank() ? java.util.UUID.randomUUID().toString() : installationId;
        // Both positions must be non-null, because asLong is called on them.
        this.interfacePos = interfacePos.asLong();
        this.hatchPos = hatchPos.asLong();
        this.online = online;
        this.lastSeenTick = Math.max(0L, lastSeenTick);
    }

    public String id() {
        return this.id;
    }

    public int number() {
        return this.number;
    }

    public String name() {
        return this.name;
    }

    public String ownerUuid() {
        return this.ownerUuid;
    }

    public String installationId() {
        return this.installationId;
    }

    public BlockPos interfacePos() {
        return BlockPos.of(this.interfacePos);
    }

    public BlockPos hatchPos() {
        return BlockPos.of(this.hatchPos);
    }

    public boolean online() {
        return this.online;
    }

    public long lastSeenTick() {
        return this.lastSeenTick;
    }

    public void setName(String name) {
        this.name = sanitizeName(name, this.number);
    }

    public void updatePositions(BlockPos interfacePos, BlockPos hatchPos) {
        this.interfacePos = interfacePos.asLong();
        this.hatchPos = hatchPos.asLong();
    }

    public void markOnline(long gameTime) {
        this.online = true;
        this.lastSeenTick = Math.max(0L, gameTime);
    }

    /**
     * The last-seen tick is kept, so it still holds when the station was last seen online.
     */
    public void markOffline() {
        this.online = false;
    }

    public boolean matchesPositionAndOwner(BlockPos interfacePos, BlockPos hatchPos, String ownerUuid) {
        return this.interfacePos == interfacePos.asLong()
            && this.hatchPos == hatchPos.asLong()
            && this.ownerUuid.equals(ownerUuid == null ? "" : ownerUuid);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString(ID_TAG, this.id);
        tag.putInt(NUMBER_TAG, this.number);
        tag.putString(NAME_TAG, this.name);
        tag.putString(OWNER_TAG, this.ownerUuid);
        tag.putString(INSTALLATION_TAG, this.installationId);
        tag.putLong(INTERFACE_POS_TAG, this.interfacePos);
        tag.putLong(HATCH_POS_TAG, this.hatchPos);
        tag.putBoolean(ONLINE_TAG, this.online);
        tag.putLong(LAST_SEEN_TAG, this.lastSeenTick);
        return tag;
    }

    public static PickupStationBinding load(CompoundTag tag) {
        String id = tag.getString(ID_TAG);
        String installation = tag.getString(INSTALLATION_TAG);
        // Entries without an id, an installation id or either position tag are dropped as null.
        // Other missing fields read as NBT defaults (0, "", false), which the constructor then
        // normalises.
        if (id.isBlank() || installation.isBlank() || !tag.contains(INTERFACE_POS_TAG) || !tag.contains(HATCH_POS_TAG)) {
            return null;
        }

        return new PickupStationBinding(
            id,
            Math.max(1, tag.getInt(NUMBER_TAG)),
            tag.getString(NAME_TAG),
            tag.getString(OWNER_TAG),
            installation,
            BlockPos.of(tag.getLong(INTERFACE_POS_TAG)),
            BlockPos.of(tag.getLong(HATCH_POS_TAG)),
            tag.getBoolean(ONLINE_TAG),
            tag.getLong(LAST_SEEN_TAG));
    }

    private static String sanitizeName(String value, int number) {
        String fallback = String.format("Pickup Station %02d", Math.max(1, number));
        // A blank name falls back to the numbered default, so number 7 gives "Pickup Station 07".
        if (value == null || value.isBlank()) {
            return fallback;
        }

        // Carriage returns, newlines and tabs become spaces and the ends are trimmed. For example,
        // "Dock\tA" becomes "Dock A", and a 40-character name keeps its first 32 characters.
        String cleaned = value.replaceAll("[\\r\\n\\t]", " ").trim();
        if (cleaned.length() <= 32) {
            return cleaned;
        }
        return cleaned.substring(0, 32);
    }
}
