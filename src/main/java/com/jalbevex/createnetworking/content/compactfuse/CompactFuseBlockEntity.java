/*
 * Links a shaft through a fuse that disconnects the kinetic network when reported stress exceeds
 * capacity. updateFromNetwork records stress and capacity and only raises pendingTrip; the next
 * server tick consumes that flag and calls tripFuse. A rising redstone edge in tick reboots a
 * tripped fuse. Zinc and copper fuses count trips and turn into a burnt fuse at their limit, while
 * brass never burns. After each change, syncBlockState mirrors the fuse state into the TRIPPED and
 * VISUAL_STATE block properties, and write/read persist every field that the renderer and goggle
 * tooltip read back.
 */
package com.jalbevex.createnetworking.content.compactfuse;

import com.jalbevex.createnetworking.registry.ModBlockEntities;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CompactFuseBlockEntity extends KineticBlockEntity implements IHaveGoggleInformation {
    /**
     * maxTrips is how many overload trips a fuse takes before it burns, and a negative value means
     * it never burns. NONE and BURNT hold 0 but are never counted against, because they are not
     * installable. For COPPER (2), the first trip counts 1 of 2 and only disconnects; the second
     * reaches 2 and burns the fuse.
     */
    public enum FuseTier {
        NONE("none", "None", 0),
        ZINC("zinc", "Zinc Fuse", 1),
        COPPER("copper", "Copper Fuse", 2),
        BRASS("brass", "Brass Fuse", -1),
        BURNT("burnt", "Burnt Fuse", 0);

        private final String id;
        private final String displayName;
        private final int maxTrips;

        FuseTier(String id, String displayName, int maxTrips) {
            this.id = id;
            this.displayName = displayName;
            this.maxTrips = maxTrips;
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getMaxTrips() {
            return maxTrips;
        }

        /**
         * Only BRASS, with -1, is infinite.
         */
        public boolean isInfinite() {
            return maxTrips < 0;
        }

        /**
         * NONE and BURNT are excluded, so installFuse rejects them and the trip and reboot checks
         * skip them.
         */
        public boolean isInstallable() {
            return this == ZINC || this == COPPER || this == BRASS;
        }

        /**
         * An unknown saved id falls back to NONE, so the fuse then reads as missing.
         */
        public static FuseTier fromId(String id) {
            for (FuseTier tier : values()) {
                if (tier.id.equals(id)) {
                    return tier;
                }
            }

            return NONE;
        }

        /**
         * Matches by item identity against the registered fuse items; any other item gives NONE.
         */
        public static FuseTier fromStack(ItemStack stack) {
            if (stack.getItem() == ModItems.ZINC_FUSE.get()) {
                return ZINC;
            }

            if (stack.getItem() == ModItems.COPPER_FUSE.get()) {
                return COPPER;
            }

            if (stack.getItem() == ModItems.BRASS_FUSE.get()) {
                return BRASS;
            }

            if (stack.getItem() == ModItems.BURNT_FUSE.get()) {
                return BURNT;
            }

            return NONE;
        }
    }

    /**
     * True while the shaft is disconnected after a trip, until a redstone reboot, a new install or
     * an extraction.
     */
    private boolean tripped = false;
    private boolean hasFuse = false;
    /**
     * Set by updateFromNetwork and cleared by the next server tick, so the disconnect never runs
     * inside the network update itself.
     */
    private boolean pendingTrip = false;
    /**
     * Last tick's neighbour signal, kept for rising-edge detection.
     */
    private boolean previousRedstonePowered = false;
    private boolean lastOverload = false;
    /**
     * Starts true until a network update reports a capacity above zero.
     */
    private boolean noPower = true;

    private FuseTier installedFuse = FuseTier.NONE;
    /**
     * Trips counted since the fuse was installed; reset on install and extract, left unchanged by
     * a reboot.
     */
    private int overloadTrips = 0;

    /**
     * Last values passed to updateFromNetwork, stored only for display.
     */
    private float observedStress = 0;
    private float observedCapacity = 0;
    private int observedNetworkSize = 0;

    public CompactFuseBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.COMPACT_FUSE.get(), pos, state);
    }

    public CompactFuseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Server-only order: the redstone reboot first, then any deferred trip, then syncBlockState.
     * syncBlockState writes only when a property differs, so calling it every tick also applies
     * changes made by read or updateFromNetwork.
     */
    @Override
    public void tick() {
        super.tick();

        if (level == null || level.isClientSide) {
            return;
        }

        boolean powered = level.hasNeighborSignal(worldPosition);

        // Only the off-to-on edge reboots, so a held signal does not re-arm the fuse again after
        // each trip.
        if (powered && !previousRedstonePowered) {
            redstoneReboot();
        }

        previousRedstonePowered = powered;

        if (pendingTrip) {
            pendingTrip = false;
            tripFuse();
        }

        syncBlockState();
    }

    @Override
    public void updateFromNetwork(float maxStress, float currentStress, int networkSize) {
        super.updateFromNetwork(maxStress, currentStress, networkSize);

        observedCapacity = maxStress;
        observedStress = currentStress;
        observedNetworkSize = networkSize;
        noPower = maxStress <= 0.0F;

        boolean overloadByNetwork = !noPower && maxStress > 0.0F && currentStress > maxStress;
        lastOverload = overloadByNetwork;

        // Only an armed, working fuse schedules a trip, and the disconnect itself waits for tick.
        if (level != null
                && !level.isClientSide
                && hasFuse
                && !tripped
                && installedFuse.isInstallable()
                && lastOverload) {
            pendingTrip = true;
        }

        setChanged();
        sendData();
    }

    /**
     * The fuse reports no stress of its own, so it never adds to the load it measures.
     */
    @Override
    public float calculateStressApplied() {
        this.lastStressApplied = 0.0F;
        return 0.0F;
    }

    private void tripFuse() {
        // The guards are checked again because the state may have changed since pendingTrip was
        // set.
        if (level == null || level.isClientSide || !hasFuse || tripped || !installedFuse.isInstallable()) {
            return;
        }

        // Without input power, the pending trip is dropped rather than counted.
        if (noPower) {
            pendingTrip = false;
            lastOverload = false;
            return;
        }

        // Brass disconnects without touching overloadTrips.
        if (installedFuse == FuseTier.BRASS) {
            tripWithoutBurning();
            return;
        }

        overloadTrips++;

        // For zinc (limit 1), the first trip gives 1 >= 1 and burns the fuse. For copper, the
        // count goes 1, then 2, and burns on the second trip.
        if (overloadTrips >= installedFuse.getMaxTrips()) {
            burnFuse();
        } else {
            tripWithoutBurning();
        }
    }

    /**
     * Marks the fuse tripped and refreshes the block state. It then leaves the kinetic network
     * with zero speed and persists and syncs the change to clients.
     */
    private void tripWithoutBurning() {
        tripped = true;
        pendingTrip = false;
        syncBlockState();
        detachKinetics();
        setSpeed(0);
        setNetwork(null);
        setChanged();
        sendData();
    }

    /**
     * hasFuse stays true so the burnt fuse stays visible and extractable. Because BURNT is not
     * installable, canRedstoneReboot is false from here on, and only replacing the fuse restores
     * the link.
     */
    private void burnFuse() {
        tripped = true;
        hasFuse = true;
        pendingTrip = false;
        installedFuse = FuseTier.BURNT;
        syncBlockState();
        detachKinetics();
        setSpeed(0);
        setNetwork(null);
        setChanged();
        sendData();
    }

    /**
     * Rejoins the kinetic network without resetting overloadTrips, so a copper fuse keeps the trip
     * it has already used.
     */
    private void redstoneReboot() {
        if (!canRedstoneReboot()) {
            return;
        }

        tripped = false;
        pendingTrip = false;
        lastOverload = false;
        syncBlockState();
        attachKinetics();
        setChanged();
        sendData();
    }

    /**
     * TRIPPED is the inverse of allowsShaftPassThrough, so it is also true with no fuse or a burnt
     * fuse. UPDATE_ALL is sent only when the state really changed.
     */
    private void syncBlockState() {
        if (level == null || level.isClientSide) {
            return;
        }

        BlockState state = getBlockState();
        BlockState newState = state;

        if (newState.hasProperty(CompactFuseBlock.TRIPPED)) {
            newState = newState.setValue(CompactFuseBlock.TRIPPED, !allowsShaftPassThrough());
        }

        if (newState.hasProperty(CompactFuseBlock.VISUAL_STATE)) {
            newState = newState.setValue(CompactFuseBlock.VISUAL_STATE, determineVisualState());
        }

        if (newState != state) {
            level.setBlock(worldPosition, newState, Block.UPDATE_ALL);
        }
    }

    /**
     * Priority: missing fuse, then burnt, then tripped, then the tier's own colour.
     */
    private CompactFuseVisualState determineVisualState() {
        if (!hasFuse || installedFuse == FuseTier.NONE) {
            return CompactFuseVisualState.OFF;
        }

        if (installedFuse == FuseTier.BURNT) {
            return CompactFuseVisualState.BURNT;
        }

        if (tripped) {
            return CompactFuseVisualState.TRIPPED;
        }

        return switch (installedFuse) {
            case ZINC -> CompactFuseVisualState.ZINC;
            case COPPER -> CompactFuseVisualState.COPPER;
            case BRASS -> CompactFuseVisualState.BRASS;
            default -> CompactFuseVisualState.OFF;
        };
    }

    /**
     * Rejects NONE and BURNT. It does not consult canInstallFuse, so callers must make that
     * replacement check themselves. It resets the trip count and flags and rejoins the kinetic
     * network.
     */
    public void installFuse(FuseTier tier) {
        if (level == null || level.isClientSide || !tier.isInstallable()) {
            return;
        }

        installedFuse = tier;
        overloadTrips = 0;
        hasFuse = true;
        tripped = false;
        pendingTrip = false;
        lastOverload = false;
        syncBlockState();
        attachKinetics();
        setChanged();
        sendData();
    }

    /**
     * The stack is built before the tier is cleared, so it matches the removed fuse, a burnt one
     * included. Without a visible fuse, it returns EMPTY and changes nothing.
     */
    public ItemStack extractInstalledFuseStack() {
        if (!hasVisibleFuse()) {
            return ItemStack.EMPTY;
        }

        ItemStack extracted = getFuseRenderStack();
        installedFuse = FuseTier.NONE;
        overloadTrips = 0;
        hasFuse = false;
        tripped = false;
        pendingTrip = false;
        lastOverload = false;
        syncBlockState();
        detachKinetics();
        setSpeed(0);
        setNetwork(null);
        setChanged();
        sendData();
        return extracted;
    }

    /**
     * Without forceReplace, a fuse fits only into an empty or burnt slot.
     */
    public boolean canInstallFuse(boolean forceReplace) {
        return forceReplace || !hasFuse || installedFuse == FuseTier.NONE || installedFuse == FuseTier.BURNT;
    }

    public boolean allowsShaftPassThrough() {
        return hasFuse && installedFuse.isInstallable() && !tripped;
    }

    public boolean isTripped() {
        return tripped;
    }

    public boolean isBurnt() {
        return installedFuse == FuseTier.BURNT;
    }

    /**
     * Lack of input power alone is not a fault; it only changes the status text.
     */
    public boolean isFaulted() {
        return tripped || installedFuse == FuseTier.BURNT || !hasFuse || installedFuse == FuseTier.NONE;
    }

    public boolean canRedstoneReboot() {
        return tripped && hasFuse && installedFuse.isInstallable();
    }

    public boolean hasVisibleFuse() {
        return hasFuse && installedFuse != FuseTier.NONE;
    }

    public boolean wasLastOverload() {
        return lastOverload;
    }

    public boolean hasNoPower() {
        return noPower;
    }

    public FuseTier getInstalledFuseTier() {
        return installedFuse;
    }

    public ItemStack getFuseRenderStack() {
        return switch (installedFuse) {
            case ZINC -> new ItemStack(ModItems.ZINC_FUSE.get());
            case COPPER -> new ItemStack(ModItems.COPPER_FUSE.get());
            case BRASS -> new ItemStack(ModItems.BRASS_FUSE.get());
            case BURNT -> new ItemStack(ModItems.BURNT_FUSE.get());
            default -> ItemStack.EMPTY;
        };
    }

    public int getFuseLimit() {
        return 0;
    }

    public String getProtectionMode() {
        return switch (installedFuse) {
            case ZINC -> "One-use branch protection";
            case COPPER -> "Two-trip branch protection";
            case BRASS -> "Resettable industrial protection";
            case BURNT -> "Broken - replace fuse";
            default -> "No fuse installed";
        };
    }

    public float getObservedStress() {
        return observedStress;
    }

    public float getObservedCapacity() {
        return observedCapacity;
    }

    public int getObservedNetworkSize() {
        return observedNetworkSize;
    }

    public String getInstalledFuseName() {
        return installedFuse.getDisplayName();
    }

    /**
     * After one copper trip this gives "1 / 2". Brass gives the infinite text, and non-installable
     * tiers give "-".
     */
    public String getTripInfo() {
        if (!installedFuse.isInstallable()) {
            return "-";
        }

        if (installedFuse.isInfinite()) {
            return "infinite / reboot only";
        }

        return overloadTrips + " / " + installedFuse.getMaxTrips();
    }

    /**
     * Follows the same priority as determineVisualState, and splits the armed case by whether the
     * network has capacity.
     */
    public String getStatusText() {
        if (!hasFuse || installedFuse == FuseTier.NONE) {
            return "Missing Fuse";
        }

        if (installedFuse == FuseTier.BURNT) {
            return "Burnt - Replace Fuse";
        }

        if (tripped) {
            return "Tripped - Redstone Reboot";
        }

        if (noPower) {
            return "Armed - No Input Power";
        }

        return "Armed";
    }

    @Override
    protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        compound.putBoolean("Tripped", tripped);
        compound.putBoolean("HasFuse", hasFuse);
        compound.putBoolean("PendingTrip", pendingTrip);
        compound.putBoolean("PreviousRedstonePowered", previousRedstonePowered);
        compound.putBoolean("LastOverload", lastOverload);
        compound.putBoolean("NoPower", noPower);
        compound.putString("InstalledFuse", installedFuse.getId());
        compound.putInt("OverloadTrips", overloadTrips);

        compound.putFloat("ObservedStress", observedStress);
        compound.putFloat("ObservedCapacity", observedCapacity);
        compound.putInt("ObservedNetworkSize", observedNetworkSize);

        super.write(compound, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        tripped = compound.getBoolean("Tripped");
        hasFuse = compound.getBoolean("HasFuse");
        pendingTrip = compound.getBoolean("PendingTrip");
        previousRedstonePowered = compound.getBoolean("PreviousRedstonePowered");
        lastOverload = compound.getBoolean("LastOverload");
        // A tag without NoPower derives the flag from the saved capacity.
        noPower = compound.contains("NoPower") ? compound.getBoolean("NoPower") : compound.getFloat("ObservedCapacity") <= 0.0F;

        if (compound.contains("InstalledFuse")) {
            installedFuse = FuseTier.fromId(compound.getString("InstalledFuse"));
        } else {
            // A tag without InstalledFuse maps hasFuse true to COPPER, otherwise to NONE.
            installedFuse = hasFuse ? FuseTier.COPPER : FuseTier.NONE;
        }

        // If the key is absent, the current count is kept.
        if (compound.contains("OverloadTrips")) {
            overloadTrips = compound.getInt("OverloadTrips");
        }

        observedStress = compound.getFloat("ObservedStress");
        observedCapacity = compound.getFloat("ObservedCapacity");
        observedNetworkSize = compound.getInt("ObservedNetworkSize");

        super.read(compound, registries, clientPacket);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.literal("    Compact Fuse").withStyle(ChatFormatting.GOLD));

        tooltip.add(Component.literal("    Status: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(getStatusText())
                        .withStyle(isFaulted() ? ChatFormatting.RED : ChatFormatting.GREEN)));

        tooltip.add(Component.literal("    Installed: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(getInstalledFuseName()).withStyle(ChatFormatting.AQUA)));

        if (getInstalledFuseTier().isInstallable()) {
            tooltip.add(Component.literal("    Mode: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(getProtectionMode()).withStyle(ChatFormatting.YELLOW)));

            tooltip.add(Component.literal("    Trips: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(getTripInfo()).withStyle(ChatFormatting.LIGHT_PURPLE)));
        }

        if (isPlayerSneaking) {
            tooltip.add(Component.literal("    Observed: ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(getObservedStress() + " / " + getObservedCapacity() + " SU")
                            .withStyle(ChatFormatting.GRAY)));
            tooltip.add(Component.literal("    Shaft: ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(allowsShaftPassThrough() ? "Connected" : "Input only")
                            .withStyle(allowsShaftPassThrough() ? ChatFormatting.GREEN : ChatFormatting.YELLOW)));
        }

        return true;
    }
}
