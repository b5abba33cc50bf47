/*
 * Tracks one trade order: who placed it, which pickup station it targets, its item manifest and
 * price in centums, and which delivered packages have arrived and been claimed. Callers report
 * events through markDispatched, markFailed, registerArrival and registerClaim, and status()
 * derives a TradeOrderStatus from those flags and key sets instead of storing one. A key must be
 * registered as arrived before it can be claimed, and loading drops claimed keys that are not also
 * arrived, so claimed keys stay a subset of arrived keys. The save and load overloads that take
 * registries also carry the manifest, while the registry-free ones leave it out.
 */
package com.jalbevex.createnetworking.content.economics.order;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class TradeOrderRecord {
    private static final String ID_TAG = "Id";
    private static final String OWNER_UUID_TAG = "OwnerUuid";
    private static final String OWNER_NAME_TAG = "OwnerName";
    private static final String STATION_ID_TAG = "StationId";
    private static final String CREATED_TAG = "Created";
    private static final String DISPATCHED_TAG = "Dispatched";
    private static final String FINAL_PACKAGE_TAG = "FinalPackageSeen";
    private static final String ERROR_TAG = "Error";
    private static final String ARRIVED_TAG = "ArrivedPackages";
    private static final String CLAIMED_TAG = "ClaimedPackages";
    private static final String MANIFEST_TAG = "Manifest";
    private static final String TOTAL_TAG = "TotalCentums";

    private final UUID id;
    private final String ownerUuid;
    private final String ownerName;
    private final String stationId;
    private final long createdGameTime;
    private boolean dispatched;
    private boolean finalPackageSeen;
    /**
     * Empty means no failure; status() reports FAILED for any non-blank value.
     */
    private String error = "";
    /**
     * Insertion-ordered sets ignore duplicate package keys and keep arrival order, so saved lists
     * reload in the same order.
     */
    private final LinkedHashSet<String> arrivedPackageKeys = new LinkedHashSet<>();
    private final LinkedHashSet<String> claimedPackageKeys = new LinkedHashSet<>();
    private final List<ItemStack> manifest = new ArrayList<>();
    /**
     * Kept non-negative: both setManifest and loadCore clamp it at 0.
     */
    private long totalCentums;

    /**
     * Null strings become empty strings and a negative creation time becomes 0, so the getters and
     * saveCore never see null text.
     */
    public TradeOrderRecord(UUID id, String ownerUuid, String ownerName, String stationId, long createdGameTime) {
        this.id = id;
        this.ownerUuid = ownerUuid == null ? "" : ownerUuid;
        this.ownerName = ownerName == null ? "" : ownerName;
        this.stationId = stationId == null ? "" : stationId;
        this.createdGameTime = Math.max(0L, createdGameTime);
    }

    public UUID id() {
        return id;
    }

    public String ownerUuid() {
        return ownerUuid;
    }

    public String ownerName() {
        return ownerName;
    }

    public String stationId() {
        return stationId;
    }

    public long createdGameTime() {
        return createdGameTime;
    }

    public boolean isDispatched() {
        return dispatched;
    }

    public boolean isFinalPackageSeen() {
        return finalPackageSeen;
    }

    public String error() {
        return error;
    }

    public long totalCentums() {
        return totalCentums;
    }

    /**
     * Returns copies in an unmodifiable list, so callers cannot change the stored stacks.
     */
    public List<ItemStack> manifest() {
        return manifest.stream().map(ItemStack::copy).toList();
    }

    /**
     * Sums stack sizes rather than counting stacks, e.g. stacks of 64 and 10 give 74.
     */
    public int manifestItemCount() {
        int count = 0;
        for (ItemStack stack : manifest) {
            count += stack.getCount();
        }
        return count;
    }

    /**
     * Replaces the whole manifest: a null list leaves it empty, null or empty stacks are skipped,
     * and each kept stack is copied so later edits to the caller's stacks do not reach the record.
     */
    public void setManifest(List<ItemStack> stacks, long totalCentums) {
        manifest.clear();
        if (stacks != null) {
            for (ItemStack stack : stacks) {
                if (stack != null && !stack.isEmpty()) {
                    manifest.add(stack.copy());
                }
            }
        }
        this.totalCentums = Math.max(0L, totalCentums);
    }

    public void markDispatched() {
        // Also clears any earlier failure, so a dispatched order stops reporting FAILED.
        dispatched = true;
        error = "";
    }

    public void markFailed(String reason) {
        // A null or blank reason is replaced with a default, so a failed order always has a
        // non-blank error and stays FAILED.
        error = reason == null || reason.isBlank() ? "Order failed" : reason;
    }

    /**
     * Returns true only when something changed: a new key, or the first final-package flag.
     * Repeating a known key with finalPackage false returns false. A known key sent again with
     * finalPackage true still sets the flag.
     */
    public boolean registerArrival(String packageKey, boolean finalPackage) {
        if (packageKey == null || packageKey.isBlank()) {
            return false;
        }

        boolean changed = arrivedPackageKeys.add(packageKey);
        if (finalPackage && !finalPackageSeen) {
            finalPackageSeen = true;
            changed = true;
        }
        return changed;
    }

    /**
     * Succeeds only for a key that has already arrived and has not been claimed; Set.add returns
     * false for a second claim of the same key.
     */
    public boolean registerClaim(String packageKey) {
        return packageKey != null
                && arrivedPackageKeys.contains(packageKey)
                && claimedPackageKeys.add(packageKey);
    }

    public boolean containsPackage(String packageKey) {
        return packageKey != null && arrivedPackageKeys.contains(packageKey);
    }

    public boolean isPackageClaimed(String packageKey) {
        return packageKey != null && claimedPackageKeys.contains(packageKey);
    }

    public int arrivedPackageCount() {
        return arrivedPackageKeys.size();
    }

    public int claimedPackageCount() {
        return claimedPackageKeys.size();
    }

    /**
     * Counts arrived keys not yet claimed, e.g. arrived {a, b, c} with claimed {b} gives 2.
     */
    public int unclaimedPackageCount() {
        int count = 0;
        for (String key : arrivedPackageKeys) {
            if (!claimedPackageKeys.contains(key)) {
                count++;
            }
        }
        return count;
    }

    public boolean isClaimable() {
        return unclaimedPackageCount() > 0;
    }

    /**
     * Needs at least one arrival, so an order that sees the final flag without any recorded
     * package never completes.
     */
    public boolean isCompleted() {
        return finalPackageSeen
                && !arrivedPackageKeys.isEmpty()
                && claimedPackageKeys.containsAll(arrivedPackageKeys);
    }

    /**
     * The checks run in precedence order. Example: final seen, arrived {a, b}, claimed {a} gives
     * READY; the same without the final flag gives PARTIAL; with every arrived key claimed and no
     * final flag, a dispatched order gives IN_TRANSIT.
     */
    public TradeOrderStatus status() {
        if (!error.isBlank()) {
            return TradeOrderStatus.FAILED;
        }

        if (isCompleted()) {
            return TradeOrderStatus.COMPLETED;
        }

        if (finalPackageSeen && isClaimable()) {
            return TradeOrderStatus.READY;
        }

        if (isClaimable()) {
            return TradeOrderStatus.PARTIAL;
        }

        if (dispatched) {
            return TradeOrderStatus.IN_TRANSIT;
        }

        return TradeOrderStatus.PROCESSING;
    }

    /**
     * Immutable snapshot, detached from later arrivals.
     */
    public Set<String> arrivedPackageKeys() {
        return Set.copyOf(arrivedPackageKeys);
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = saveCore();
        ListTag manifestList = new ListTag();
        for (ItemStack stack : manifest) {
            manifestList.add(stack.save(registries));
        }
        tag.put(MANIFEST_TAG, manifestList);
        tag.putLong(TOTAL_TAG, totalCentums);
        return tag;
    }

    /**
     * Leaves out the manifest, so an order reloaded through load(tag) has an empty manifest but
     * keeps its total.
     */
    public CompoundTag save() {
        return saveCore();
    }

    private CompoundTag saveCore() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(ID_TAG, id);
        tag.putString(OWNER_UUID_TAG, ownerUuid);
        tag.putString(OWNER_NAME_TAG, ownerName);
        tag.putString(STATION_ID_TAG, stationId);
        tag.putLong(CREATED_TAG, createdGameTime);
        tag.putBoolean(DISPATCHED_TAG, dispatched);
        tag.putBoolean(FINAL_PACKAGE_TAG, finalPackageSeen);
        tag.putString(ERROR_TAG, error);
        tag.put(ARRIVED_TAG, saveStrings(arrivedPackageKeys));
        tag.put(CLAIMED_TAG, saveStrings(claimedPackageKeys));
        tag.putLong(TOTAL_TAG, totalCentums);
        return tag;
    }

    /**
     * Returns null when the tag has no id. Manifest entries that parse to an empty stack are
     * skipped.
     */
    public static TradeOrderRecord load(CompoundTag tag, HolderLookup.Provider registries) {
        TradeOrderRecord record = loadCore(tag);
        if (record == null) {
            return null;
        }

        ListTag manifestList = tag.getList(MANIFEST_TAG, Tag.TAG_COMPOUND);
        for (int index = 0; index < manifestList.size(); index++) {
            ItemStack stack = ItemStack.parseOptional(registries, manifestList.getCompound(index));
            if (!stack.isEmpty()) {
                record.manifest.add(stack);
            }
        }
        return record;
    }

    public static TradeOrderRecord load(CompoundTag tag) {
        return loadCore(tag);
    }

    private static TradeOrderRecord loadCore(CompoundTag tag) {
        // A tag without an id yields no record, so callers must handle null.
        if (!tag.hasUUID(ID_TAG)) {
            return null;
        }

        TradeOrderRecord record = new TradeOrderRecord(
                tag.getUUID(ID_TAG),
                tag.getString(OWNER_UUID_TAG),
                tag.getString(OWNER_NAME_TAG),
                tag.getString(STATION_ID_TAG),
                tag.getLong(CREATED_TAG));
        record.dispatched = tag.getBoolean(DISPATCHED_TAG);
        record.finalPackageSeen = tag.getBoolean(FINAL_PACKAGE_TAG);
        record.error = tag.getString(ERROR_TAG);
        record.totalCentums = Math.max(0L, tag.getLong(TOTAL_TAG));
        loadStrings(tag.getList(ARRIVED_TAG, Tag.TAG_STRING), record.arrivedPackageKeys);
        loadStrings(tag.getList(CLAIMED_TAG, Tag.TAG_STRING), record.claimedPackageKeys);
        // Removes claimed keys that have no matching arrival, restoring the subset rule for tags
        // saved inconsistently.
        record.claimedPackageKeys.retainAll(record.arrivedPackageKeys);
        return record;
    }

    /**
     * Blank keys are not written; loadStrings skips blanks as well.
     */
    private static ListTag saveStrings(Set<String> values) {
        ListTag list = new ListTag();
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                list.add(StringTag.valueOf(value));
            }
        }
        return list;
    }

    private static void loadStrings(ListTag list, Set<String> destination) {
        for (int index = 0; index < list.size(); index++) {
            String value = list.getString(index);
            if (!value.isBlank()) {
                destination.add(value);
            }
        }
    }
}
