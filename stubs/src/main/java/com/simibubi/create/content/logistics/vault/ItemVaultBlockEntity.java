// Stand-in for Create's ItemVaultBlockEntity: a 20-slot item container exposed as NeoForge's item handler.
package com.simibubi.create.content.logistics.vault;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class ItemVaultBlockEntity extends SmartBlockEntity {
    private final ItemStackHandler inventory = new ItemStackHandler(20) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    public ItemVaultBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Always itself here; Create vaults join into multiblocks and this returns the controller's
     * entity.
     */
    public ItemVaultBlockEntity getControllerBE() {
        return this;
    }

    public ItemStackHandler getInventoryOfBlock() {
        return inventory;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.put("Inventory", inventory.serializeNBT(registries));
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        inventory.deserializeNBT(registries, tag.getCompound("Inventory"));
        super.read(tag, registries, clientPacket);
    }
}
