/*
 * Splits a kinetic network's capacity into local and transferred stress units by walking the
 * network's sources once. Plain sources count wholly as local. A TransferredKineticSource is split
 * by the share it reports as locally forwardable. The summed parts are then clamped to the given
 * total.
 */
package com.jalbevex.createnetworking.infrastructure.kinetics;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;

/**
 * Read-only capacity diagnostics for Create kinetic networks.
 *
 * <p>Splits a network's capacity into the part provided by local sources and the part reported as transferred by
 * {@link TransferredKineticSource} implementations.</p>
 */
public record KineticCapacityBreakdown(
        float totalCapacitySu,
        float localCapacitySu,
        float transferredCapacitySu,
        int localSourceCount,
        int transferredSourceCount
) {
    public static KineticCapacityBreakdown inspect(KineticNetwork network, float totalCapacitySu) {
        if (network == null) {
            return empty();
        }

        float total = sanitize(totalCapacitySu);
        float local = 0;
        float transferred = 0;
        int localSources = 0;
        int transferredSources = 0;
        // Iterates a copy of the source keys, so the map itself is not traversed while each
        // source's capacity is read.
        for (KineticBlockEntity source : new ArrayList<>(network.sources.keySet())) {
            if (source == null) {
                continue;
            }

            float actual = sanitize(network.getActualCapacityOf(source));
            if (source instanceof TransferredKineticSource transferredSource) {
                // The local share is capped by the source's actual capacity. For example, actual
                // 256 with forwardable 64 gives local 64 and transferred 192, so one source can
                // raise both counts.
                float currentLocal = Math.min(actual, sanitize(transferredSource.getLocallyForwardableCapacitySu()));
                // Shares at or below 0.01 SU are dropped, so a negligible remainder does not count
                // a source.
                if (currentLocal > 0.01F) {
                    local += currentLocal;
                    localSources++;
                }

                float currentTransferred = Math.max(0, actual - currentLocal);
                if (currentTransferred > 0.01F) {
                    transferred += currentTransferred;
                    transferredSources++;
                }
            } else {
                local += actual;
                localSources++;
            }
        }

        // Clamp so the breakdown never exceeds the network's total capacity.
        local = Math.min(total, local);
        // Transferred capacity fills only what local leaves of the total: with total 200, local
        // 150 and transferred 100, transferred becomes 50.
        transferred = Math.min(Math.max(0, total - local), transferred);
        return new KineticCapacityBreakdown(total, local, transferred, localSources, transferredSources);
    }

    public static KineticCapacityBreakdown inspect(KineticBlockEntity member) {
        if (member == null || !member.hasNetwork()) {
            return empty();
        }
        KineticNetwork network = member.getOrCreateNetwork();
        return inspect(network, network.calculateCapacity());
    }

    public static KineticCapacityBreakdown empty() {
        return new KineticCapacityBreakdown(0, 0, 0, 0, 0);
    }

    private static float sanitize(float value) {
        // NaN, infinite, zero and negative values all become 0.
        return Float.isNaN(value) || Float.isInfinite(value) || value <= 0 ? 0 : value;
    }
}
