/*
 * Connects the economic controller to Create's stock-link logistics networks. inspect finds the
 * network frequencies reachable from the controller's economic links. If any loaded economic link
 * has an explicit stock-link binding, only the bindings are used; otherwise it scans a cube around
 * each link and its attached storage. canFulfill and dispatch share buildPlan, which merges the
 * requested stacks by item and components and fills each one from the frequencies in the order
 * given. dispatch then broadcasts one merged order per frequency that received items.
 */
package com.jalbevex.createnetworking.content.economics.logistics;

import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.content.economics.link.EconomicLinkBlockEntity;
import com.jalbevex.createnetworking.content.economics.market.StorageLinkTreeEntry;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;
import com.simibubi.create.content.logistics.packagerLink.LogisticsManager;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlockEntity;
import com.simibubi.create.content.logistics.stockTicker.PackageOrderWithCrafts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class CreateLogisticsAdapter {
    /**
     * Half-width of the fallback scan cube: radius 4 gives 9×9×9 = 729 positions checked per
     * scanned centre.
     */
    private static final int FALLBACK_SEARCH_RADIUS = 4;

    private CreateLogisticsAdapter() {
    }

    /**
     * A null controller or a level that is not a ServerLevel yields an unavailable result. A
     * binding counts as broken when its target is null or unloaded, is not a packager link, lacks
     * a behaviour or frequency, or has no packager. The sets collapse duplicate stock links and
     * frequencies, so two economic links bound to the same stock link count once in
     * stockLinkCount.
     */
    public static Inspection inspect(EconomicControllerBlockEntity controller) {
        if (controller == null || !(controller.getLevel() instanceof ServerLevel level)) {
            return Inspection.unavailable("Server unavailable");
        }

        Set<UUID> explicitFrequencies = new LinkedHashSet<>();
        Set<Long> explicitStockLinks = new LinkedHashSet<>();
        int explicitBindings = 0;
        int brokenBindings = 0;
        List<BlockPos> economicLinks = resolveEconomicLinks(controller, level);

        for (BlockPos economicLinkPos : economicLinks) {
            // Unloaded or non-economic positions are skipped before the binding count, so they
            // count neither as bindings nor as broken ones.
            if (!level.hasChunkAt(economicLinkPos)) {
                continue;
            }
            if (!(level.getBlockEntity(economicLinkPos) instanceof EconomicLinkBlockEntity economicLink)) {
                continue;
            }
            if (!economicLink.hasCreateStockLinkBinding()) {
                continue;
            }

            explicitBindings++;
            BlockPos stockLinkPos = economicLink.getCreateStockLinkPos();
            if (stockLinkPos == null || !level.hasChunkAt(stockLinkPos)) {
                brokenBindings++;
                continue;
            }

            BlockEntity blockEntity = level.getBlockEntity(stockLinkPos);
            if (!(blockEntity instanceof PackagerLinkBlockEntity stockLink)
                    || stockLink.behaviour == null
                    || stockLink.behaviour.freqId == null
                    || stockLink.getPackager() == null) {
                brokenBindings++;
                continue;
            }

            explicitStockLinks.add(stockLinkPos.asLong());
            explicitFrequencies.add(stockLink.behaviour.freqId);
        }

        // Once any binding exists, the fallback scan is never run, even if every binding is
        // broken. The stock links and frequencies are added together, so the unavailable branch
        // always reports a count of 0.
        if (explicitBindings > 0) {
            if (explicitFrequencies.isEmpty()) {
                return new Inspection(false, false, List.of(), explicitStockLinks.size(),
                        "Bound Create Stock Links unavailable (" + brokenBindings + ")");
            }

            // Example: two distinct bound frequencies plus one broken binding give "Create
            // logistics ready (2 bound networks), 1 branch unavailable".
            String message = explicitFrequencies.size() == 1
                    ? "Create logistics ready (bound)"
                    : "Create logistics ready (" + explicitFrequencies.size() + " bound networks)";
            if (brokenBindings > 0) {
                message += ", " + brokenBindings + " branch unavailable";
            }
            return new Inspection(true, false, List.copyOf(explicitFrequencies), explicitStockLinks.size(), message);
        }

        // No explicit bindings: search for stock links near each economic link and its attached storage.
        Set<UUID> frequencies = new LinkedHashSet<>();
        Set<Long> stockLinkPositions = new LinkedHashSet<>();
        // Records centres already scanned, so a position listed twice, or an attached storage that
        // coincides with another link, is not scanned again.
        Set<Long> scannedCenters = new LinkedHashSet<>();

        for (BlockPos economicLinkPos : economicLinks) {
            // The scan runs before the chunk check because scanAround checks each candidate's
            // chunk itself. The area around an unloaded link is still searched wherever its chunks
            // are loaded.
            scanAround(level, economicLinkPos, scannedCenters, stockLinkPositions, frequencies);
            if (!level.hasChunkAt(economicLinkPos)) {
                continue;
            }
            if (!(level.getBlockEntity(economicLinkPos) instanceof EconomicLinkBlockEntity economicLink)) {
                continue;
            }
            BlockPos attached = economicLink.getAttachedStoragePos();
            if (attached != null) {
                scanAround(level, attached, scannedCenters, stockLinkPositions, frequencies);
            }
        }

        // The only call passes false, so a successful result here reads "(auto)" or "N networks",
        // never "(bound)".
        return finishInspection(frequencies, stockLinkPositions.size(), false);
    }

    /**
     * Returns the union of three sources in this order: storage-link tree entries, the loaded
     * storage links found for the controller's position, and the market data's live positions at
     * the current game time. The LinkedHashSet drops duplicates but keeps the first-seen order,
     * and that order fixes the order of the frequencies and so what Inspection.frequency()
     * returns.
     */
    private static List<BlockPos> resolveEconomicLinks(EconomicControllerBlockEntity controller, ServerLevel level) {
        LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();

        for (StorageLinkTreeEntry entry : controller.getStorageLinkTree()) {
            if (entry != null && entry.position() != null) {
                positions.add(entry.position());
            }
        }

        positions.addAll(EconomicLinkBlockEntity.findLoadedStorageLinksForController(level, controller.getBlockPos()));
        positions.addAll(controller.getMarketData().getLiveStorageLinkPositions(level.getGameTime()));
        return List.copyOf(positions);
    }

    /**
     * The result is ready exactly when at least one frequency was found. stockLinkCount is passed
     * through even when no frequency was found.
     */
    private static Inspection finishInspection(Set<UUID> frequencies, int stockLinkCount, boolean explicitBindingPresent) {
        if (frequencies.isEmpty()) {
            return new Inspection(false, false, List.of(), stockLinkCount,
                    explicitBindingPresent ? "No valid bound Create Stock Link network" : "No Create Stock Link network detected");
        }

        String message;
        if (frequencies.size() == 1) {
            message = explicitBindingPresent ? "Create logistics ready (bound)" : "Create logistics ready (auto)";
        } else {
            message = "Create logistics ready (" + frequencies.size() + " networks)";
        }
        return new Inspection(true, false, List.copyOf(frequencies), stockLinkCount, message);
    }

    /**
     * Only checks that a plan can be built, reading network summaries without sending anything.
     * Null or empty lists and any shortfall all give false.
     */
    public static boolean canFulfill(List<UUID> frequencies, List<ItemStack> requested) {
        return buildPlan(frequencies, requested) != null;
    }

    /**
     * The null check comes first because List.of rejects a null element.
     */
    public static boolean canFulfill(UUID frequency, List<ItemStack> requested) {
        return frequency != null && canFulfill(List.of(frequency), requested);
    }

    /**
     * A blank address is rejected before any network is queried. The plan is rebuilt from fresh
     * summaries, so a canFulfill result obtained earlier is not reused.
     */
    public static boolean dispatch(List<UUID> frequencies, List<ItemStack> requested, String address) {
        if (address == null || address.isBlank()) {
            return false;
        }
        DispatchPlan plan = buildPlan(frequencies, requested);
        // The plan's map is empty when every requested stack was null or empty, because merge then
        // yields nothing to allocate.
        if (plan == null || plan.requests().isEmpty()) {
            return false;
        }

        for (Map.Entry<UUID, List<ItemStack>> entry : plan.requests().entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            // Each frequency's list holds at most one part per distinct item, and merge turns it
            // into the BigItemStack form the order takes.
            PackageOrderWithCrafts order = PackageOrderWithCrafts.simple(merge(entry.getValue()));
            boolean sent = LogisticsManager.broadcastPackageRequest(
                    entry.getKey(),
                    LogisticallyLinkedBehaviour.RequestType.PLAYER,
                    order,
                    null,
                    address
            );
            // Stops at the first frequency whose broadcast reports failure, leaving any later
            // frequencies in the plan unsent.
            if (!sent) {
                return false;
            }
        }
        return true;
    }

    public static boolean dispatch(UUID frequency, List<ItemStack> requested, String address) {
        return frequency != null && dispatch(List.of(frequency), requested, address);
    }

    // Splits the requested items across networks in order; null if the networks together can't cover them.
    private static DispatchPlan buildPlan(List<UUID> requestedFrequencies, List<ItemStack> requested) {
        if (requestedFrequencies == null || requestedFrequencies.isEmpty() || requested == null || requested.isEmpty()) {
            return null;
        }

        // Removes null and duplicate frequencies but keeps their first order, which decides which
        // network is drawn from first. A list of only nulls yields null.
        LinkedHashSet<UUID> unique = new LinkedHashSet<>();
        for (UUID frequency : requestedFrequencies) {
            if (frequency != null) {
                unique.add(frequency);
            }
        }
        if (unique.isEmpty()) {
            return null;
        }

        Map<UUID, InventorySummary> summaries = new LinkedHashMap<>();
        Map<UUID, List<ItemStack>> allocation = new LinkedHashMap<>();
        for (UUID frequency : unique) {
            // Each summary is read once per frequency and is never decremented. This stays correct
            // because merge has already combined equal items, so each summary is asked about each
            // distinct item only once.
            summaries.put(frequency, LogisticsManager.getSummaryOfNetwork(frequency, true));
            allocation.put(frequency, new ArrayList<>());
        }

        // Example: 100 iron requested, network A holds 60 and B holds 70, so A gives 60 and B
        // gives the remaining 40. If B held only 30, 10 would remain and the whole plan would be
        // null.
        for (BigItemStack requirement : merge(requested)) {
            int remaining = Math.max(0, requirement.count);
            for (UUID frequency : unique) {
                if (remaining <= 0) {
                    break;
                }
                InventorySummary summary = summaries.get(frequency);
                int available = Math.max(0, summary.getCountOf(requirement.stack));
                int take = Math.min(remaining, available);
                if (take <= 0) {
                    continue;
                }
                // The merged stack is a count-1 template, so each part is a copy resized to the
                // amount taken.
                ItemStack part = requirement.stack.copy();
                part.setCount(take);
                allocation.get(frequency).add(part);
                remaining -= take;
            }
            if (remaining > 0) {
                return null;
            }
        }

        // Drops frequencies that contributed nothing, so dispatch sends no empty orders.
        allocation.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        return new DispatchPlan(allocation);
    }

    /**
     * Groups stacks that share item and components by a linear search, keeping first-appearance
     * order and skipping null or empty stacks. Each group keeps a count-1 template and a total, so
     * 64 dirt plus 32 dirt becomes one entry of 96.
     */
    private static List<BigItemStack> merge(List<ItemStack> requested) {
        List<BigItemStack> merged = new ArrayList<>();
        for (ItemStack stack : requested) {
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            BigItemStack match = null;
            for (BigItemStack candidate : merged) {
                if (ItemStack.isSameItemSameComponents(candidate.stack, stack)) {
                    match = candidate;
                    break;
                }
            }
            if (match == null) {
                ItemStack representative = stack.copy();
                representative.setCount(1);
                merged.add(new BigItemStack(representative, stack.getCount()));
            } else {
                // The sum is taken as a long and clamped, so Integer.MAX_VALUE + 1 stays at
                // Integer.MAX_VALUE instead of wrapping negative.
                long next = (long) match.count + stack.getCount();
                match.count = (int) Math.min(Integer.MAX_VALUE, next);
            }
        }
        return List.copyOf(merged);
    }

    /**
     * Adds every valid packager link in the cube around the centre, using the same validity tests
     * as the explicit bindings. Positions are stored as packed longs.
     */
    private static void scanAround(
            ServerLevel level,
            BlockPos center,
            Set<Long> scannedCenters,
            Set<Long> stockLinkPositions,
            Set<UUID> frequencies
    ) {
        if (center == null) {
            return;
        }
        // Set.add returns false for a centre already scanned, which ends the call.
        if (!scannedCenters.add(center.asLong())) {
            return;
        }

        BlockPos min = center.offset(-FALLBACK_SEARCH_RADIUS, -FALLBACK_SEARCH_RADIUS, -FALLBACK_SEARCH_RADIUS);
        BlockPos max = center.offset(FALLBACK_SEARCH_RADIUS, FALLBACK_SEARCH_RADIUS, FALLBACK_SEARCH_RADIUS);

        for (BlockPos cursor : BlockPos.betweenClosed(min, max)) {
            // betweenClosed reuses one mutable cursor, so each candidate is made immutable before
            // use.
            BlockPos candidate = cursor.immutable();
            if (!level.hasChunkAt(candidate)) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(candidate);
            if (!(blockEntity instanceof PackagerLinkBlockEntity stockLink)) {
                continue;
            }
            if (stockLink.behaviour == null || stockLink.behaviour.freqId == null || stockLink.getPackager() == null) {
                continue;
            }
            stockLinkPositions.add(candidate.asLong());
            frequencies.add(stockLink.behaviour.freqId);
        }
    }

    /**
     * Every Inspection built in this class has conflict set to false.
     */
    public record Inspection(boolean ready, boolean conflict, List<UUID> frequencies, int stockLinkCount, String message) {
        /**
         * A null frequency list becomes empty and any other list is copied; a null message becomes
         * "".
         */
        public Inspection {
            frequencies = frequencies == null ? List.of() : List.copyOf(frequencies);
            message = message == null ? "" : message;
        }

        public static Inspection unavailable(String message) {
            return new Inspection(false, false, List.of(), 0, message);
        }

        /**
         * Returns the first frequency in discovery order, or null when there is none.
         */
        public UUID frequency() {
            return frequencies.isEmpty() ? null : frequencies.get(0);
        }

        public String frequencyLabel() {
            if (frequencies.isEmpty()) {
                return "";
            }
            if (frequencies.size() == 1) {
                return frequencies.get(0).toString();
            }
            return frequencies.size() + " networks";
        }

        /**
         * Example: one frequency gives its UUID string cut to 8 characters, while three give "3
         * nets".
         */
        public String shortFrequency() {
            if (frequencies.isEmpty()) {
                return "";
            }
            if (frequencies.size() > 1) {
                return frequencies.size() + " nets";
            }
            String value = frequencies.get(0).toString();
            return value.length() <= 8 ? value : value.substring(0, 8);
        }
    }

    private record DispatchPlan(Map<UUID, List<ItemStack>> requests) {
    }
}
