package com.jalbevex.createnetworking.infrastructure.kinetics;

/**
 * Kinetic source whose capacity may be partly transferred from another network.
 */
public interface TransferredKineticSource {
    /**
     * Returns the part of this source's capacity in SU that counts as local; the remainder is counted as
     * transferred. Defaults to 0.
     */
    default float getLocallyForwardableCapacitySu() {
        // With this default, the breakdown counts all of the source's actual capacity as
        // transferred.
        return 0;
    }
}
