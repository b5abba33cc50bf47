// Stand-in for Create's PackagerBlockEntity: reads the container behind it, queues packages and pushes them,
// one per tick, into the item handler in front of it (as a funnel would); undelivered ones wait in the queue.
package com.simibubi.create.content.logistics.packager;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

public class PackagerBlockEntity extends SmartBlockEntity {
    private final List<ItemStack> queuedPackages = new ArrayList<>();

    public PackagerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    private Direction facing() {
        return getBlockState().getValue(PackagerBlock.FACING);
    }

    public IItemHandler getTargetInventory() {
        return level == null ? null
            : level.getCapability(Capabilities.ItemHandler.BLOCK, worldPosition.relative(facing().getOpposite()), facing());
    }

    public InventorySummary getAvailableItems() {
        InventorySummary summary = new InventorySummary();
        IItemHandler handler = getTargetInventory();
        if (handler != null)
            for (int slot = 0; slot < handler.getSlots(); slot++)
                summary.add(handler.getStackInSlot(slot));
        return summary;
    }

    public void queuePackage(ItemStack box) {
        queuedPackages.add(box);
        setChanged();
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide || queuedPackages.isEmpty())
            return;
        IItemHandler front = level.getCapability(Capabilities.ItemHandler.BLOCK, worldPosition.relative(facing()), facing().getOpposite());
        if (front == null)
            return;
        ItemStack box = queuedPackages.get(0);
        for (int slot = 0; slot < front.getSlots() && !box.isEmpty(); slot++)
            box = front.insertItem(slot, box, false);
        if (box.isEmpty())
            queuedPackages.remove(0);
        else
            queuedPackages.set(0, box);
        setChanged();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        ListTag list = new ListTag();
        for (ItemStack box : queuedPackages)
            list.add(box.save(registries));
        tag.put("Queued", list);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        queuedPackages.clear();
        ListTag list = tag.getList("Queued", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++)
            queuedPackages.add(ItemStack.parseOptional(registries, list.getCompound(i)));
        super.read(tag, registries, clientPacket);
    }
}
