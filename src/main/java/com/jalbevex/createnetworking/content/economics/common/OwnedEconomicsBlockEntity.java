/*
 * Abstract base for block entities that can belong to one player, storing the owner's UUID as a
 * string and their display name and saving both to NBT. An empty UUID means no owner, and the
 * owner and permission checks build on that.
 */
package com.jalbevex.createnetworking.content.economics.common;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class OwnedEconomicsBlockEntity extends BlockEntity {
    private static final String OWNER_UUID_TAG = "OwnerUuid";
    private static final String OWNER_NAME_TAG = "OwnerName";

    /**
     * Empty string marks the block as unowned; hasOwner also treats null or whitespace-only values
     * as unowned.
     */
    private String ownerUuid = "";
    private String ownerName = "";

    protected OwnedEconomicsBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean hasOwner() {
        return ownerUuid != null && !ownerUuid.isBlank();
    }

    public String getOwnerUuid() {
        return ownerUuid;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public boolean isOwner(Player player) {
        return hasOwner() && ownerUuid.equals(player.getUUID().toString());
    }

    public boolean canPlayerConfigure(Player player) {
        // Players at permission level 2 or above always pass; an unowned block lets anyone
        // configure; otherwise only the player whose UUID matches.
        return player.hasPermissions(2) || !hasOwner() || isOwner(player);
    }

    /**
     * Replaces any existing owner without checking; setChanged flags the entity so the new owner
     * is saved.
     */
    public void claimOwner(Player player) {
        this.ownerUuid = player.getUUID().toString();
        this.ownerName = player.getName().getString();
        setChanged();
    }

    public void clearOwner() {
        this.ownerUuid = "";
        this.ownerName = "";
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Null values are written as empty strings, so the tag always holds both keys.
        tag.putString(OWNER_UUID_TAG, ownerUuid == null ? "" : ownerUuid);
        tag.putString(OWNER_NAME_TAG, ownerName == null ? "" : ownerName);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // getString yields an empty string when the key is absent, so a tag without these keys
        // loads as unowned.
        this.ownerUuid = tag.getString(OWNER_UUID_TAG);
        this.ownerName = tag.getString(OWNER_NAME_TAG);
    }
}
