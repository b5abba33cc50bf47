// Stand-in for Create's KineticBlockEntity: speed, source and network membership kept by RotationPropagator.
package com.simibubi.create.content.kinetics.base;

import java.util.List;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {
    public Long network;
    public BlockPos source;
    protected float speed;
    protected float capacity;
    protected float stress;
    protected int networkSize;
    protected boolean overStressed;
    protected float lastStressApplied;
    protected float lastCapacityProvided;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void initialize() {
        super.initialize();
        attachKinetics();
    }

    @Override
    public void tick() {
        super.tick();
        // Runs the propagator's once-per-tick check, whereas Create's tick validates its own
        // source and plays kinetic effects.
        if (level != null && !level.isClientSide)
            RotationPropagator.tick(level);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && !level.isClientSide)
            RotationPropagator.handleRemoved(level, this);
    }

    public void attachKinetics() {
        if (level != null && !level.isClientSide)
            RotationPropagator.handleAdded(level, this);
    }

    public void detachKinetics() {
        if (level != null && !level.isClientSide)
            RotationPropagator.handleRemoved(level, this);
    }

    public float getSpeed() {
        return overStressed ? 0 : getTheoreticalSpeed();
    }

    public float getTheoreticalSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getGeneratedSpeed() {
        return 0;
    }

    public boolean isSource() {
        return false;
    }

    public boolean hasSource() {
        return source != null;
    }

    public void removeSource() {
        source = null;
        setSpeed(0);
    }

    public boolean hasNetwork() {
        return network != null;
    }

    public void setNetwork(Long networkIn) {
        if (java.util.Objects.equals(network, networkIn))
            return;
        if (network != null)
            getOrCreateNetwork().remove(this);
        network = networkIn;
        setChanged();
        if (networkIn != null)
            getOrCreateNetwork().add(this);
    }

    public KineticNetwork getOrCreateNetwork() {
        return RotationPropagator.getOrCreateNetwork(this);
    }

    /** Base stress per RPM; the network multiplies it by |speed|. */
    public float calculateStressApplied() {
        // Always 0 here, so no block loads its network; Create reads the block's configured stress
        // impact.
        lastStressApplied = 0;
        return 0;
    }

    /** Base capacity per RPM; the network multiplies it by |generated speed|. */
    public float calculateAddedStressCapacity() {
        // Always 0 here, unlike Create, which reads the block's configured capacity.
        lastCapacityProvided = 0;
        return 0;
    }

    public void updateFromNetwork(float maxStress, float currentStress, int networkSize) {
        this.capacity = maxStress;
        this.stress = currentStress;
        this.networkSize = networkSize;
        boolean over = maxStress < currentStress;
        setChanged();
        // Create also calls onSpeedChanged here and honours a config switch that turns
        // overstressing off; this stub only flags and syncs.
        if (over != overStressed) {
            overStressed = over;
            sendData();
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putFloat("Speed", speed);
        if (source != null)
            tag.putLong("Source", source.asLong());
        if (network != null) {
            CompoundTag net = new CompoundTag();
            net.putLong("Id", network);
            net.putFloat("Stress", stress);
            net.putFloat("Capacity", capacity);
            net.putInt("Size", networkSize);
            tag.put("Network", net);
        }
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        speed = tag.getFloat("Speed");
        source = tag.contains("Source") ? BlockPos.of(tag.getLong("Source")) : null;
        if (tag.contains("Network")) {
            CompoundTag net = tag.getCompound("Network");
            network = net.getLong("Id");
            stress = net.getFloat("Stress");
            capacity = net.getFloat("Capacity");
            networkSize = net.getInt("Size");
        } else {
            network = null;
            stress = capacity = networkSize = 0;
        }
        overStressed = capacity < stress;
        super.read(tag, registries, clientPacket);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        if (!overStressed)
            return false;
        // Plain English text here, while Create builds a translated, multi-line warning.
        tooltip.add(Component.literal("    Overstressed: " + stress + " / " + capacity + " SU").withStyle(ChatFormatting.GOLD));
        return true;
    }
}
