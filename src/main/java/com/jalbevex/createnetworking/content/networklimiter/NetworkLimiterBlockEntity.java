/*
 * Re-emits the rotation found on the input face out of the output face as a Create generating
 * source, with its stress-unit (SU) capacity capped by a configured limit, any directly upstream
 * limiter, and the figures of the input network or contract anchor. On the server, tick runs a
 * full check every sixth tick. Each check reads the input side, refreshes the provider snapshot
 * and the bypass-loop latch, and pushes speed or capacity changes into the output network.
 * updateFromNetwork feeds the output network's stress and capacity back in. A limiter can instead
 * become the safety breaker of another limiter. The two then share a link id and point at each
 * other's positions, and the breaker generates nothing while it latches a trip whenever its
 * protected limiter reports a loop or overload. Nearly every field goes through write and read, so
 * tooltips and saved worlds use the same figures.
 */
package com.jalbevex.createnetworking.content.networklimiter;

import com.jalbevex.createnetworking.content.contractanchor.ContractAnchorBlockEntity;
import com.jalbevex.createnetworking.infrastructure.kinetics.KineticCapacityBreakdown;
import com.jalbevex.createnetworking.infrastructure.kinetics.TransferredKineticSource;
import com.jalbevex.createnetworking.registry.ModBlockEntities;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Serves as both a speed source for its output network and, through
 * getLocallyForwardableCapacitySu, a TransferredKineticSource whose capacity other code can count
 * separately from local generation.
 */
public class NetworkLimiterBlockEntity extends GeneratingKineticBlockEntity implements IHaveGoggleInformation,
        TransferredKineticSource {
    /**
     * Upper clamp for suLimit in setSuLimit and the neutral value of providerMaxReservableSu, so
     * an unknown provider never narrows the transmission capacity below the configured limit.
     */
    public static final int MAX_SU_LIMIT = 2_000_000_000;
    /**
     * Consecutive merged-network checks needed before loopDetected latches. Checks run every sixth
     * tick, so a loop seen from its first check latches on the eighth, 42 ticks later.
     */
    private static final int LOOP_CONFIRM_SAMPLES = 8;
    /**
     * Consecutive clean checks needed before a latched loop is released, giving the same 42-tick
     * delay in the other direction.
     */
    private static final int LOOP_CLEAR_SAMPLES = 8;

    /**
     * Player on/off switch. On a normal limiter, false zeroes the output. On a breaker, false
     * opens it and records "Manual Shutdown".
     */
    private boolean manualEnabled = true;
    private int suLimit = 256;
    /**
     * suLimit lowered to the effective limit of a non-breaker limiter directly on the input face.
     * It is recomputed from suLimit on every diagnostics pass, so it never stays lower than the
     * current neighbour requires.
     */
    private int effectiveSuLimit = 256;
    /**
     * Last accepted input speed, replaced only when a new reading differs by more than 0.01, and
     * zeroed whenever the input side is swapped.
     */
    private float inputSpeed = 0.0F;
    /**
     * Filled only by updateFromNetwork from the output network this limiter feeds.
     */
    private float observedStress = 0.0F;
    private float observedCapacity = 0.0F;
    private int observedNetworkSize = 0;
    /**
     * Counts and capacities from the output network's KineticCapacityBreakdown, with this
     * limiter's own contribution taken off the local (foreign) figures by updateOutputSourceStats.
     */
    private int foreignOutputSources = 0;
    private float foreignOutputCapacity = 0.0F;
    private int transferredOutputSources = 0;
    private float transferredOutputCapacity = 0.0F;
    /**
     * Latched result of updateLoopLatch. While true, generation and transmission capacity are
     * zero, and a linked breaker may trip.
     */
    private boolean loopDetected = false;
    private boolean safetyLocked = false;
    /**
     * Hysteresis counters for the loop latch, each capped at its sample constant.
     */
    private int loopEvidenceSamples = 0;
    private int loopClearSamples = 0;
    /**
     * Block positions stored as BlockPos.asLong. 0L is treated as unset throughout, so these
     * fields are meaningful only alongside a non-blank safetyLinkId.
     */
    private long linkedSafetyLimiterPos = 0L;
    private long protectedLimiterPos = 0L;
    private String safetyLinkId = "";
    /**
     * Raw role flag. isSafetyBreaker also requires protectedLimiterPos and safetyLinkId, and
     * hasSafetyLink requires this flag to be false, so a limiter is never both roles at once.
     */
    private boolean safetyBreaker = false;
    /**
     * Result of the mutual link check. A breaker latches a trip only while this is true.
     */
    private boolean safetyLinkArmed = false;
    private String safetyTripReason = "";
    /**
     * Set only after an automatic series assignment. Both setSafetyProtection and
     * setSafetyBreakerFor clear it.
     */
    private boolean automaticSafetyLink = false;
    /**
     * The single candidate seen on consecutive checks, with how many checks in a row it has been
     * seen; reset whenever the candidate changes or disappears.
     */
    private long automaticSafetyCandidatePos = 0L;
    private int automaticSafetyCandidateSamples = 0;
    private boolean directUpstreamLimiter = false;
    private boolean directDownstreamLimiter = false;
    /**
     * -1 when there is no non-breaker limiter directly on the input face.
     */
    private int upstreamLimiterLimit = -1;
    private boolean anchorConnected = false;
    private boolean contractActive = false;
    private boolean contractDeniedByCapacity = false;
    /**
     * False means no capacity figures are known, and providerMaxReservableSu is left at
     * MAX_SU_LIMIT so it does not cap anything.
     */
    private boolean providerDataKnown = false;
    private int anchorReservedSu = 0;
    /**
     * Status line shown in the goggle tooltip. Breakers reuse it for their own safety states.
     */
    private String anchorStatusText = "Missing Anchor";
    private int providerCapacitySu = 0;
    private int providerUsedSu = 0;
    private int providerAvailableSu = 0;
    private int providerMaxReservableSu = MAX_SU_LIMIT;
    private int providerNetworkSize = 0;
    private String ownerName = "";
    private String ownerUuid = "";
    /**
     * Ticks left before the next full check. tick resets it to 5 after each check, and link or
     * flip changes set it to 0 to force an immediate check.
     */
    private int inputCheckCooldown = 0;
    /**
     * Position of the anchor this limiter last auto-oriented towards. Long.MIN_VALUE means none,
     * and it cannot collide with the 0L-as-unset convention.
     */
    private long lastAutoOrientedAnchorPos = Long.MIN_VALUE;
    /**
     * Counts output network updates. It is neither saved nor synced, so it restarts at zero on
     * every load.
     */
    private long networkUpdateCounter = 0L;
    /**
     * Paired-contract positions and id. hasLinkedContract needs both positions non-zero and a
     * non-blank id.
     */
    private long linkedImportLimiterPos = 0L;
    private long linkedExportLimiterPos = 0L;
    private String linkedContractId = "";
    private boolean exportLimiter = false;

    /**
     * Uses the registered block entity type.
     */
    public NetworkLimiterBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.NETWORK_LIMITER.get(), pos, state);
    }

    /**
     * Accepts any type so other registrations can reuse this behaviour.
     */
    public NetworkLimiterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Create's base class can flag a removed source for reactivation. A breaker clears that flag
     * so it is never re-added as a generating source.
     */
    @Override
    public void removeSource() {
        super.removeSource();
        if (isSafetyBreaker()) {
            reActivateSource = false;
        }
    }

    /**
     * Runs base kinetic ticking on both sides, then the throttled server-side check described
     * below.
     */
    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide) {
            return;
        }
        // Throttle trace: a check sets the cooldown to 5, and the next five ticks count it down to
        // 0 and return, so full checks run on every sixth tick.
        if (inputCheckCooldown > 0) {
            inputCheckCooldown--;
            return;
        }
        inputCheckCooldown = 5;

        // A successful automatic assignment turns this limiter into a breaker mid-check. Returning
        // here lets the breaker path handle it from the next check on.
        if (!isSafetyBreaker() && tryAssignAutomaticSeriesSafetyLink()) {
            return;
        }
        // Only a normal limiter faces its input towards an adjacent anchor. A breaker's
        // orientation is left alone.
        if (!isSafetyBreaker()) {
            reconcileAdjacentAnchorDirection();
        }
        // Breakers only refresh their trip state and appearance. They never read input speed or
        // push capacity.
        if (isSafetyBreaker()) {
            updateSafetyDiagnostics();
            refreshVisualState();
            setChanged();
            sendData();
            return;
        }

        // Captured before the status and diagnostics updates so later comparisons can see whether
        // those updates changed speed or capacity.
        float previousGeneratedSpeed = getGeneratedSpeed();
        int previousTransmissionCapacity = getTransmissionCapacitySu();
        // Runs before updateSafetyDiagnostics, so the loop branch in updateAnchorStatus sees the
        // latch value from the previous check.
        updateAnchorStatus();
        updateSafetyDiagnostics();
        float newInputSpeed = readInputSpeed();
        boolean inputSpeedChanged = Math.abs(newInputSpeed - inputSpeed) > 0.01F;

        if (inputSpeedChanged) {
            inputSpeed = newInputSpeed;
        }

        // Recomputed after the updates, because the limit, loop latch and provider snapshot all
        // feed these two values.
        float expectedGeneratedSpeed = getGeneratedSpeed();
        int expectedTransmissionCapacity = getTransmissionCapacitySu();
        boolean generatedStateChanged = Math.abs(previousGeneratedSpeed - expectedGeneratedSpeed) > 0.01F;
        boolean transmissionCapacityChanged = previousTransmissionCapacity != expectedTransmissionCapacity;
        // Catches a network whose recorded speed disagrees with what this source should generate,
        // or a source that should spin but has no network, as happens after detachKinetics or a
        // rebuild.
        boolean kineticStateMismatch = Math.abs(getSpeed() - expectedGeneratedSpeed) > 0.01F
                || (Math.abs(expectedGeneratedSpeed) > 0.01F && !hasNetwork());

        if (inputSpeedChanged || generatedStateChanged || kineticStateMismatch) {
            updateGeneratedRotation();
        }
        // A pure capacity change leaves speed alone, so updateGeneratedRotation would not run. The
        // new capacity is announced to the network and the network is recomputed directly instead.
        if (transmissionCapacityChanged && hasNetwork()) {
            notifyStressCapacityChange(calculateAddedStressCapacity());
            getOrCreateNetwork().updateNetwork();
        }

        // Done after any network update so the breakdown uses the latest capacity figures.
        updateOutputSourceStats();
        refreshVisualState();
        setChanged();
        sendData();
    }

    /**
     * Makes this limiter the safety breaker of the one limiter whose input anchor sits in this
     * limiter's output network, once the same candidate has been seen over several checks.
     * With no candidate or more than one, nothing is assigned.
     */
    private boolean tryAssignAutomaticSeriesSafetyLink() {
        // Only a plain, unpaired limiter with an output network and no anchor on its own input can
        // become an automatic breaker. Anything else discards a pending candidate.
        if (level == null || hasSafetyLink() || isSafetyBreaker() || hasLinkedContract()
                || getInputAnchor() != null || !hasNetwork()) {
            resetAutomaticSafetyCandidate();
            return false;
        }

        Set<BlockPos> candidates = new HashSet<>();
        KineticNetwork outputNetwork = getOrCreateNetwork();
        // Looks for anchors inside this limiter's output network whose linked limiter is another
        // limiter fed by that same anchor, which puts that limiter downstream in series.
        for (KineticBlockEntity member : outputNetwork.members.keySet()) {
            if (!(member instanceof ContractAnchorBlockEntity anchor)) {
                continue;
            }
            BlockPos protectedPos = anchor.getLinkedLimiterBlockPos();
            // Skips anchors linked to this limiter itself and links whose target is no longer a
            // limiter.
            if (protectedPos == null || protectedPos.equals(worldPosition)
                    || !(level.getBlockEntity(protectedPos) instanceof NetworkLimiterBlockEntity protectedLimiter)) {
                continue;
            }
            // The target must take its input from this exact anchor and must not already have a
            // safety role.
            if (protectedLimiter.getInputAnchor() == anchor && !protectedLimiter.isSafetyBreaker() && !protectedLimiter.hasSafetyLink()) {
                candidates.add(protectedPos);
            }
        }
        // Zero candidates or several candidates are both treated as no decision, so ambiguity
        // never produces a link.
        if (candidates.size() != 1) {
            resetAutomaticSafetyCandidate();
            return false;
        }

        BlockPos candidate = candidates.iterator().next();
        long candidateKey = candidate.asLong();
        // A new candidate restarts the count at 1, so the same limiter must be seen on consecutive
        // checks.
        if (automaticSafetyCandidatePos != candidateKey) {
            automaticSafetyCandidatePos = candidateKey;
            automaticSafetyCandidateSamples = 1;
            return false;
        }
        automaticSafetyCandidateSamples++;
        // The fourth consecutive sighting assigns the link, 18 ticks after the first at one check
        // per six ticks.
        if (automaticSafetyCandidateSamples < 4) {
            return false;
        }
        // Fetches a typed reference to the candidate for the calls below and drops the candidate
        // if it is no longer a limiter.
        if (!(level.getBlockEntity(candidate) instanceof NetworkLimiterBlockEntity protectedLimiter)) {
            resetAutomaticSafetyCandidate();
            return false;
        }

        // The id hashes both positions and is rendered as uppercase unsigned hex after "AUTO", so
        // re-detecting the same pair yields the same id on both ends.
        String automaticId = "AUTO"
                + Integer.toUnsignedString(
                Objects.hash(worldPosition.asLong(), candidate.asLong()), 16)
                .toUpperCase(Locale.ROOT);
        // Sets the protected side first, then this breaker. Each setter clears
        // automaticSafetyLink, so the automatic flag is marked after the corresponding setter.
        protectedLimiter.setSafetyProtection(worldPosition, automaticId);
        protectedLimiter.markSafetyLinkAutomatic(true);
        setSafetyBreakerFor(candidate, automaticId);
        markSafetyLinkAutomatic(true);
        resetAutomaticSafetyCandidate();
        return true;
    }

    private void resetAutomaticSafetyCandidate() {
        automaticSafetyCandidatePos = 0L;
        automaticSafetyCandidateSamples = 0;
    }

    /**
     * When exactly one end of the axis holds a contract anchor, flips INVERTED so the input face
     * points at it.
     */
    private void reconcileAdjacentAnchorDirection() {
        if (level == null) {
            return;
        }
        BlockState state = getBlockState();
        Direction.Axis axis = state.getValue(NetworkLimiterBlock.AXIS);
        Direction negative = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.NEGATIVE);
        Direction positive = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
        BlockPos negativePos = worldPosition.relative(negative);
        BlockPos positivePos = worldPosition.relative(positive);
        boolean negativeAnchor = level.getBlockEntity(negativePos) instanceof ContractAnchorBlockEntity;
        boolean positiveAnchor = level.getBlockEntity(positivePos) instanceof ContractAnchorBlockEntity;
        // Anchors on both ends, or on neither, give no direction. Neither also forgets the
        // remembered anchor, so a newly placed anchor triggers orientation again.
        if (negativeAnchor == positiveAnchor) {
            if (!negativeAnchor) {
                lastAutoOrientedAnchorPos = Long.MIN_VALUE;
            }
            return;
        }

        Direction anchorDirection = negativeAnchor ? negative : positive;
        BlockPos anchorPos = negativeAnchor ? negativePos : positivePos;
        long anchorKey = anchorPos.asLong();
        // Each anchor position orients the limiter at most once. After a manual flipDirection away
        // from the same anchor, this method does not flip it back.
        if (lastAutoOrientedAnchorPos == anchorKey) {
            return;
        }
        lastAutoOrientedAnchorPos = anchorKey;
        // Recorded even when already facing the anchor, so that case is not re-examined on every
        // check.
        if (NetworkLimiterBlock.getInputDirection(state) == anchorDirection) {
            return;
        }

        // Cycling INVERTED is what changes the result of getInputDirection. UPDATE_ALL notifies
        // neighbours and clients of the new state.
        BlockState orientedState = state.cycle(NetworkLimiterBlock.INVERTED);
        level.setBlock(worldPosition, orientedState, Block.UPDATE_ALL);
        // Drops the old reading and network so later checks rebuild speed and connections from the
        // new input side.
        inputSpeed = 0.0F;
        detachKinetics();
    }

    /**
     * Only an anchor directly on the input face counts. Anything else returns null.
     */
    private ContractAnchorBlockEntity getInputAnchor() {
        if (level == null) {
            return null;
        }
        BlockPos inputPos = worldPosition.relative(NetworkLimiterBlock.getInputDirection(getBlockState()));
        BlockEntity inputEntity = level.getBlockEntity(inputPos);
        if (inputEntity instanceof ContractAnchorBlockEntity anchor) {
            return anchor;
        }
        return null;
    }

    /**
     * Resets to the unknown state. The reservable bound goes back to MAX_SU_LIMIT so it stops
     * capping transmission.
     */
    private void clearProviderSnapshot() {
        providerDataKnown = false;
        contractDeniedByCapacity = false;
        providerCapacitySu = 0;
        providerUsedSu = 0;
        providerAvailableSu = 0;
        providerMaxReservableSu = MAX_SU_LIMIT;
        providerNetworkSize = 0;
    }

    /**
     * Without an anchor, the provider figures come straight from the input neighbour's network. A
     * neighbour with no network leaves the snapshot cleared.
     */
    private void updateStandaloneProviderSnapshot() {
        KineticBlockEntity input = getInputKineticBlockEntity();
        if (input == null || !input.hasNetwork()) {
            return;
        }
        KineticNetwork inputNetwork = input.getOrCreateNetwork();
        float totalCapacity = inputNetwork.calculateCapacity();
        float totalStress = inputNetwork.calculateStress();
        // Uses the breakdown's local capacity rather than the raw network total as the provider
        // capacity.
        KineticCapacityBreakdown breakdown = KineticCapacityBreakdown.inspect(inputNetwork, totalCapacity);

        providerDataKnown = true;
        providerCapacitySu = sanitizeSu(breakdown.localCapacitySu());
        providerUsedSu = sanitizeSu(totalStress);
        // Example: local capacity 2048 and stress 512 give 1536 available. Stress above capacity,
        // such as 1200 against 1000, gives 0 rather than a negative value.
        providerAvailableSu = Math.max(0, providerCapacitySu - providerUsedSu);
        // Standalone, the reservable amount is simply what is free, so getTransmissionCapacitySu
        // caps at it: limit 4000 with 1536 free transmits 1536.
        providerMaxReservableSu = providerAvailableSu;
        providerNetworkSize = inputNetwork.getSize();
    }

    private KineticBlockEntity getInputKineticBlockEntity() {
        if (level == null) {
            return null;
        }
        BlockPos inputPos = worldPosition.relative(NetworkLimiterBlock.getInputDirection(getBlockState()));
        BlockEntity inputEntity = level.getBlockEntity(inputPos);
        if (inputEntity instanceof KineticBlockEntity kinetic) {
            return kinetic;
        }
        return null;
    }

    /**
     * Starts every call from the standalone defaults so no branch inherits values from an earlier
     * call.
     */
    private void updateAnchorStatus() {
        ContractAnchorBlockEntity anchor = getInputAnchor();
        anchorConnected = false;
        contractActive = true;
        contractDeniedByCapacity = false;
        anchorReservedSu = 0;
        anchorStatusText = "Standalone";
        clearProviderSnapshot();

        // While a loop is latched, provider figures stay cleared and only the status text
        // distinguishes unprotected, tripped and miswired cases.
        if (loopDetected) {
            contractActive = false;
            contractDeniedByCapacity = false;
            if (!hasSafetyLink()) {
                anchorStatusText = "Bypass Loop - Unprotected";
            } else {
                anchorStatusText = safetyLinkArmed ? "Bypass Loop - Safety Tripped" : "Bypass Loop - Safety Miswired";
            }
            return;
        }

        // Standalone: status stays "Standalone" and the provider snapshot is read from the input
        // network.
        if (anchor == null) {
            updateStandaloneProviderSnapshot();
            return;
        }

        // Copies the anchor's per-limiter reservation and the provider figures. Whether the
        // limiter is disabled or the anchor is unlinked only changes the status and contract flags
        // below.
        anchorConnected = anchor.isLinkedToLimiter(worldPosition);
        anchorReservedSu = anchor.getReservedSuFor(worldPosition);
        providerDataKnown = anchor.hasProviderCapacityData();
        providerCapacitySu = anchor.getProviderCapacitySu();
        providerUsedSu = anchor.getProviderUsedSu();
        providerAvailableSu = anchor.getProviderAvailableSu();
        providerMaxReservableSu = anchor.getMaxReservableSuFor(worldPosition);
        providerNetworkSize = anchor.getProviderNetworkSize();
        if (!manualEnabled) {
            anchorStatusText = "Output Disabled";
            contractActive = false;
        } else if (!anchorConnected) {
            anchorStatusText = "Anchor Pending";
            contractActive = true;
            contractDeniedByCapacity = false;
        } else {
            contractActive = anchor.isContractActiveFor(worldPosition);
            contractDeniedByCapacity = false;
            if (Math.abs(anchor.getSpeed()) <= 0.01F) {
                anchorStatusText = "No Provider Speed";
            } else {
                anchorStatusText = contractActive ? "Active" : "Inactive";
            }
        }
    }

    /**
     * An anchor passes its speed only when it is linked to this limiter, has an active contract
     * and is actually spinning. Any other kinetic neighbour passes its speed unconditionally, sign
     * included.
     */
    private float readInputSpeed() {
        if (level == null) {
            return 0.0F;
        }

        BlockPos inputPos = worldPosition.relative(NetworkLimiterBlock.getInputDirection(getBlockState()));
        BlockEntity inputEntity = level.getBlockEntity(inputPos);
        if (inputEntity instanceof ContractAnchorBlockEntity anchor) {
            if (anchor.isLinkedToLimiter(worldPosition) && anchor.isContractActiveFor(worldPosition)
                    && Math.abs(anchor.getSpeed()) > 0.01F) {
                return anchor.getSpeed();
            }
            return 0.0F;
        }

        if (inputEntity instanceof KineticBlockEntity kinetic) {
            return kinetic.getSpeed();
        }

        return 0.0F;
    }

    /**
     * Clears the neighbour facts and resets the effective limit to suLimit before recomputing, so
     * a removed neighbour stops restricting on the next pass.
     */
    private void updateSafetyDiagnostics() {
        directUpstreamLimiter = false;
        directDownstreamLimiter = false;
        upstreamLimiterLimit = -1;
        effectiveSuLimit = suLimit;

        if (level == null) {
            loopDetected = false;
            safetyLocked = false;
            safetyLinkArmed = false;
            return;
        }

        // A breaker follows its own trip logic and never runs loop detection on itself.
        if (isSafetyBreaker()) {
            updateSafetyBreakerState();
            return;
        }

        safetyLocked = false;
        BlockPos inputPos = worldPosition.relative(NetworkLimiterBlock.getInputDirection(getBlockState()));
        BlockPos outputPos = worldPosition.relative(NetworkLimiterBlock.getOutputDirection(getBlockState()));
        BlockEntity inputEntity = level.getBlockEntity(inputPos);
        BlockEntity outputEntity = level.getBlockEntity(outputPos);

        // Chained limits take the minimum. Example: suLimit 1000 behind an upstream limiter whose
        // effective limit is 300 gives 300. Each limiter updates on its own check, so a longer
        // chain settles over several checks.
        if (inputEntity instanceof NetworkLimiterBlockEntity upstreamLimiter) {
            directUpstreamLimiter = true;
            if (!upstreamLimiter.isSafetyBreaker()) {
                upstreamLimiterLimit = upstreamLimiter.getEffectiveSuLimit();
                effectiveSuLimit = Math.min(effectiveSuLimit, upstreamLimiterLimit);
            }
        }

        if (outputEntity instanceof NetworkLimiterBlockEntity) {
            directDownstreamLimiter = true;
        }

        // One sample per check goes into the latch, so a brief merge does not latch a loop.
        updateLoopLatch(hasMergedProviderAndCustomerNetwork());
        // Armed only when the breaker named here confirms the same id and points back at this
        // limiter.
        safetyLinkArmed = validateSafetyLinkTopology();
    }

    /**
     * Updates the breaker's trip latch and status text from the limiter it protects.
     */
    private void updateSafetyBreakerState() {
        NetworkLimiterBlockEntity protectedLimiter = getProtectedLimiter();
        // Lock state before this pass, so the rebuild helper can tell whether pass-through
        // changed.
        boolean previousLocked = safetyLocked;
        // A breaker keeps no loop state of its own, and its effective limit is always its own
        // suLimit.
        loopDetected = false;
        loopEvidenceSamples = 0;
        loopClearSamples = 0;
        effectiveSuLimit = suLimit;

        // The protected limiter must name this breaker with the same id. If not, the lock is left
        // as it was and only the status reports the missing link.
        if (protectedLimiter == null || !protectedLimiter.hasSafetyLink()
                || !getSafetyLinkId().equals(protectedLimiter.getSafetyLinkId())
                || !worldPosition.equals(protectedLimiter.getLinkedSafetyLimiterPos())) {
            safetyLinkArmed = false;
            safetyTripReason = "Safety Link Missing";
            anchorStatusText = safetyLocked ? "Safety Tripped - Link Missing" : "Safety Link Missing";
            rebuildSafetyBreakerKineticsIfNeeded(previousLocked);
            return;
        }

        safetyLinkArmed = protectedLimiter.validateSafetyLinkTopology();
        // A manual shutdown keeps any existing lock and skips trip evaluation. setManualEnabled
        // records the reason.
        if (!manualEnabled) {
            safetyTripReason = "Manual Shutdown";
            anchorStatusText = "Safety Disabled";
            rebuildSafetyBreakerKineticsIfNeeded(previousLocked);
            return;
        }

        // The trip latches only through an armed link. Once locked it stays locked here, even
        // after the fault clears, until resetSafetyTrip, re-enabling or clearOwner releases it.
        if (!safetyLocked && safetyLinkArmed && protectedLimiter.isSafetyTripRequested()) {
            safetyLocked = true;
            safetyTripReason = protectedLimiter.getSafetyTripReason();
        }

        if (safetyLocked) {
            anchorStatusText = safetyTripReason == null || safetyTripReason.isBlank()
                    ? "Safety Tripped"
                    : "Safety Tripped - " + safetyTripReason;
        } else if (safetyLinkArmed) {
            safetyTripReason = "";
            anchorStatusText = "Safety Armed";
        } else {
            safetyTripReason = "Safety Miswired";
            anchorStatusText = "Safety Miswired";
        }
        rebuildSafetyBreakerKineticsIfNeeded(previousLocked);
    }

    /**
     * Reconnects the breaker's kinetics only when its pass-through state has changed.
     */
    private void rebuildSafetyBreakerKineticsIfNeeded(boolean previousLocked) {
        // manualEnabled does not change inside updateSafetyBreakerState, so only a new lock can
        // flip the result. Example: enabled, lock goes from false to true, wasOpen is true and
        // isOpen is false, so connections are rebuilt once.
        boolean wasOpen = manualEnabled && !previousLocked;
        boolean isOpen = allowsSafetyPassThrough();
        if (wasOpen == isOpen) {
            return;
        }
        rebuildKineticConnections();
    }

    /**
     * Full reconnect: leaves the current network with zero speed and no pending reactivation,
     * attaches again under the current role and lock state, then notifies neighbours so adjacent
     * blocks re-evaluate their connections.
     */
    private void rebuildKineticConnections() {
        if (level == null || level.isClientSide) {
            return;
        }
        detachKinetics();
        setSpeed(0.0F);
        setNetwork(null);
        reActivateSource = false;
        attachKinetics();
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
    }

    /**
     * Hysteresis trace: eight loop samples in a row set the latch, and any clean sample before
     * then restarts the count. Once latched, eight clean samples in a row release it, and a loop
     * sample in between restarts the clear count.
     */
    private void updateLoopLatch(boolean loopCandidate) {
        if (loopCandidate) {
            loopEvidenceSamples = Math.min(LOOP_CONFIRM_SAMPLES, loopEvidenceSamples + 1);
            loopClearSamples = 0;

            if (loopEvidenceSamples >= LOOP_CONFIRM_SAMPLES) {
                loopDetected = true;
            }
        } else {
            loopEvidenceSamples = 0;

            // With nothing latched, clean samples are not counted.
            if (!loopDetected) {
                loopClearSamples = 0;
                return;
            }

            loopClearSamples = Math.min(LOOP_CLEAR_SAMPLES, loopClearSamples + 1);
            if (loopClearSamples >= LOOP_CLEAR_SAMPLES) {
                loopDetected = false;
                loopClearSamples = 0;
            }
        }
    }

    /**
     * The input neighbour and this limiter's output sharing one network means rotation from the
     * output reaches the input through some other path.
     */
    private boolean hasMergedProviderAndCustomerNetwork() {
        KineticBlockEntity input = getInputKineticBlockEntity();
        return input != null && input.hasNetwork() && hasNetwork()
                && Objects.equals(input.network, network);
    }

    /**
     * Checked from the protected side. Requires the linked position to hold a breaker with the
     * same id that points back at this limiter.
     */
    private boolean validateSafetyLinkTopology() {
        if (!hasSafetyLink()) {
            return false;
        }
        NetworkLimiterBlockEntity breaker = getLinkedSafetyLimiter();
        return breaker != null && breaker.isSafetyBreaker()
                && getSafetyLinkId().equals(breaker.getSafetyLinkId())
                && worldPosition.equals(breaker.getProtectedLimiterPos());
    }

    /**
     * Polled by the linked breaker to decide whether to latch a trip.
     */
    public boolean isSafetyTripRequested() {
        return loopDetected || isOutputOverloaded();
    }

    /**
     * A loop takes precedence over overload when both hold.
     */
    public String getSafetyTripReason() {
        if (loopDetected) return "Bypass Loop";
        if (isOutputOverloaded()) return "Output Overload";
        return "";
    }

    /**
     * Pass-through requires the breaker role, the manual switch on and no latched trip.
     */
    public boolean allowsSafetyPassThrough() {
        return isSafetyBreaker() && manualEnabled && !safetyLocked;
    }

    /**
     * Returns null for an unset position or when the block there is not a limiter.
     */
    private NetworkLimiterBlockEntity getLinkedSafetyLimiter() {
        if (level == null || linkedSafetyLimiterPos == 0L) {
            return null;
        }
        BlockEntity blockEntity = level.getBlockEntity(BlockPos.of(linkedSafetyLimiterPos));
        return blockEntity instanceof NetworkLimiterBlockEntity limiter ? limiter : null;
    }

    private NetworkLimiterBlockEntity getProtectedLimiter() {
        if (level == null || protectedLimiterPos == 0L) {
            return null;
        }
        BlockEntity blockEntity = level.getBlockEntity(BlockPos.of(protectedLimiterPos));
        return blockEntity instanceof NetworkLimiterBlockEntity limiter ? limiter : null;
    }

    /**
     * Zeroed first, so a limiter with no output network reports no output sources.
     */
    private void updateOutputSourceStats() {
        foreignOutputSources = 0;
        foreignOutputCapacity = 0.0F;
        transferredOutputSources = 0;
        transferredOutputCapacity = 0.0F;
        if (!hasNetwork()) {
            return;
        }

        KineticNetwork outputNetwork = getOrCreateNetwork();
        // Prefers the capacity last reported by updateFromNetwork and asks the network only when
        // none has arrived yet.
        float totalCapacity = observedCapacity > 0.0F ? observedCapacity : outputNetwork.calculateCapacity();
        KineticCapacityBreakdown breakdown = KineticCapacityBreakdown.inspect(outputNetwork, totalCapacity);
        foreignOutputSources = breakdown.localSourceCount();
        foreignOutputCapacity = breakdown.localCapacitySu();
        transferredOutputSources = breakdown.transferredSourceCount();
        transferredOutputCapacity = breakdown.transferredCapacitySu();
        // This limiter's own share is its actual capacity in the network, bounded by what it
        // forwards locally. Example: local 1500 SU from 2 sources with an own share of 256 leaves
        // 1 foreign source with 1244 SU. Anchor-fed limiters forward 0, so nothing is subtracted
        // for them.
        float own = outputNetwork.sources.containsKey(this) ? Math.min(outputNetwork.getActualCapacityOf(this), getLocallyForwardableCapacitySu()) : 0.0F;
        if (own > 0.01F) { // this limiter's own output is not local generation on its customer side
            foreignOutputSources--;
            foreignOutputCapacity = Math.max(0.0F, foreignOutputCapacity - own);
        }
    }

    /**
     * Swaps the input and output faces on player request and rebuilds immediately instead of
     * waiting for the next check.
     */
    public void flipDirection() {
        if (level == null || level.isClientSide) {
            return;
        }
        BlockState state = getBlockState();
        if (!state.hasProperty(NetworkLimiterBlock.INVERTED)) {
            return;
        }

        // Runs while the old input face is still the input, so the anchor being left behind
        // recomputes its contract stress.
        refreshInputAnchor();
        level.setBlock(worldPosition, state.cycle(NetworkLimiterBlock.INVERTED), Block.UPDATE_ALL);
        // Forces a full check on the next tick.
        inputCheckCooldown = 0;
        // Both calls run after setBlock, so they read the new input face.
        updateAnchorStatus();
        inputSpeed = readInputSpeed();
        // Detaching then regenerating re-registers this source on the new output side.
        detachKinetics();
        updateGeneratedRotation();
        // Refreshes the anchor now on the new input face.
        refreshInputAnchor();
        setChanged();
        sendData();
    }

    private void refreshInputAnchor() {
        ContractAnchorBlockEntity anchor = getInputAnchor();
        if (anchor != null) {
            anchor.refreshContractStress();
        }
    }

    /**
     * Each gate returns zero. Otherwise the input speed passes through with its sign, so the
     * output turns the same way as the input.
     */
    @Override
    public float getGeneratedSpeed() {
        if (isSafetyBreaker()) {
            return 0.0F;
        }
        if (!manualEnabled || safetyLocked || loopDetected) {
            return 0.0F;
        }
        if (isOutputOverloaded()) {
            return 0.0F;
        }
        // A linked anchor with an inactive contract blocks output. An unlinked anchor does not
        // reach this gate, because readInputSpeed already gives zero.
        if (anchorConnected && !contractActive) {
            return 0.0F;
        }
        if (getTransmissionCapacitySu() <= 0) {
            return 0.0F;
        }
        return inputSpeed;
    }

    @Override
    public float calculateAddedStressCapacity() {
        // lastCapacityProvided is updated on every path so the base class never keeps a stale
        // value.
        if (isSafetyBreaker()) {
            lastCapacityProvided = 0.0F;
            return 0.0F;
        }
        // Absolute speed, so reverse rotation still gives positive capacity. Example: 256 SU at
        // -32 rpm gives 8 per rpm, and the network multiplies that back to 256.
        float speed = Math.abs(getGeneratedSpeed());
        if (speed <= 0.01F) {
            lastCapacityProvided = 0.0F;
            return 0.0F;
        }
        // Capacity is scaled by speed in the network, so this yields the transmission capacity in SU.
        float baseCapacity = getTransmissionCapacitySu() / speed;
        lastCapacityProvided = baseCapacity;
        return baseCapacity;
    }

    @Override
    public float calculateStressApplied() {
        // The limiter itself applies no stress.
        lastStressApplied = 0.0F;
        return 0.0F;
    }

    @Override
    public void updateFromNetwork(float maxStress, float currentStress, int networkSize) {
        // Runs on both sides. Only the server refreshes the input anchor after each output network
        // update.
        super.updateFromNetwork(maxStress, currentStress, networkSize);
        networkUpdateCounter++;
        observedCapacity = maxStress;
        observedStress = currentStress;
        observedNetworkSize = networkSize;
        if (level != null && !level.isClientSide) {
            refreshInputAnchor();
        }
        refreshVisualState();
        setChanged();
        sendData();
    }

    public void setManualEnabled(boolean manualEnabled) {
        // Previous switch and lock values let the breaker path rebuild only when pass-through
        // actually changed.
        boolean previousEnabled = this.manualEnabled;
        boolean previousLocked = safetyLocked;
        this.manualEnabled = manualEnabled;
        if (isSafetyBreaker()) {
            // Disabling never clears the lock, it only records the reason. Re-enabling clears the
            // lock only when the protected limiter exists and no longer requests a trip, so a
            // missing protected limiter keeps the breaker locked.
            if (!manualEnabled) {
                safetyTripReason = "Manual Shutdown";
            } else if (!previousEnabled) {
                NetworkLimiterBlockEntity protectedLimiter = getProtectedLimiter();
                if (protectedLimiter != null && !protectedLimiter.isSafetyTripRequested()) {
                    safetyLocked = false;
                    safetyTripReason = "";
                }
            }
            if (previousEnabled != manualEnabled || previousLocked != safetyLocked) {
                rebuildKineticConnections();
            }
            updateSafetyDiagnostics();
            refreshVisualState();
            setChanged();
            sendData();
            return;
        }
        // Normal limiter: the anchor is refreshed and status recomputed before
        // updateGeneratedRotation, so the new speed reflects the switch.
        refreshInputAnchor();
        updateAnchorStatus();
        updateGeneratedRotation();
        setChanged();
        sendData();
    }

    public boolean isManualEnabled() {
        return manualEnabled;
    }

    /**
     * Only a locked breaker can be reset. The lock clears, and the breaker is switched on, only if
     * the protected limiter exists and its loop and overload conditions are gone.
     */
    public void resetSafetyTrip() {
        if (!isSafetyBreaker() || !safetyLocked) {
            return;
        }
        NetworkLimiterBlockEntity protectedLimiter = getProtectedLimiter();
        if (protectedLimiter != null && !protectedLimiter.isSafetyTripRequested()) {
            safetyLocked = false;
            safetyTripReason = "";
            manualEnabled = true;
            rebuildKineticConnections();
            updateSafetyDiagnostics();
            refreshVisualState();
            setChanged();
            sendData();
            return;
        }
        // Stays locked. The reason survives later breaker updates because a locked breaker keeps
        // its reason unless the link goes missing or it is switched off.
        safetyTripReason = "Fault Still Present";
        setChanged();
        sendData();
    }

    /**
     * True when the demand that local generation on the output side cannot cover exceeds the
     * transmission capacity.
     */
    public boolean isOutputOverloaded() {
        if (isSafetyBreaker()) {
            return false;
        }
        // Example: demand 600 SU with 200 SU of local generation imports 400 SU. Against a
        // capacity of 256 that is an overload. With zero capacity, any import above 0.01 SU counts
        // as overload.
        int transmissionCapacity = getTransmissionCapacitySu();
        if (transmissionCapacity <= 0) {
            return getNetProviderImportSu() > 0.01F;
        }
        return getNetProviderImportSu() > transmissionCapacity;
    }

    public long getNetworkUpdateCounter() {
        return networkUpdateCounter;
    }

    public int getSuLimit() {
        return suLimit;
    }

    /**
     * Clamped at zero, so a negative stored value never reaches callers.
     */
    public int getEffectiveSuLimit() {
        return Math.max(0, effectiveSuLimit);
    }

    /**
     * Active capacity after the limiter and connected provider-anchor constraints.
     */
    public int getTransmissionCapacitySu() {
        // Each of these states transmits nothing, whatever the limits are.
        if (isSafetyBreaker() || !manualEnabled || safetyLocked || loopDetected) {
            return 0;
        }
        int configuredLimit = getEffectiveSuLimit();
        if (configuredLimit <= 0) {
            return 0;
        }
        // Example: effective limit 1000 with a provider reservable of 600 transmits 600. With
        // provider figures unknown it transmits the full 1000.
        if (providerDataKnown) {
            return Math.max(0, Math.min(configuredLimit, providerMaxReservableSu));
        }
        return configuredLimit;
    }

    /**
     * Unlike transmission capacity, this bound only applies when a linked anchor supplies the
     * figures. Standalone provider data does not restrict what a player may set.
     */
    public int getMaxSettableSuLimit() {
        if (anchorConnected && providerDataKnown) {
            return Math.max(0, Math.min(MAX_SU_LIMIT, providerMaxReservableSu));
        }
        return MAX_SU_LIMIT;
    }

    public void setSuLimit(int requestedSuLimit) {
        // Example: a request of -5 stores 0. A request of 5000 through a linked anchor that can
        // reserve only 1200 stores 1200.
        int clamped = Math.max(0, Math.min(MAX_SU_LIMIT, requestedSuLimit));
        ContractAnchorBlockEntity anchor = getInputAnchor();
        if (anchor != null && anchor.isLinkedToLimiter(worldPosition)
                && anchor.hasProviderCapacityData()) {
            clamped = Math.min(clamped, Math.max(0, anchor.getMaxReservableSuFor(worldPosition)));
        }
        suLimit = clamped;
        // The anchor is refreshed before status is recomputed and again after capacity is pushed
        // to the network.
        refreshInputAnchor();
        updateAnchorStatus();
        updateSafetyDiagnostics();

        // Push the new capacity to the network right away.
        if (hasNetwork() && Math.abs(getGeneratedSpeed()) > 0.01F) {
            notifyStressCapacityChange(calculateAddedStressCapacity());
            getOrCreateNetwork().updateNetwork();
        }
        refreshInputAnchor();

        setChanged();
        sendData();
    }

    public float getInputSpeed() {
        return inputSpeed;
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

    public int getForeignOutputSources() {
        return foreignOutputSources;
    }

    public float getForeignOutputCapacity() {
        return foreignOutputCapacity;
    }

    public int getTransferredOutputSources() {
        return transferredOutputSources;
    }

    public float getTransferredOutputCapacity() {
        return transferredOutputCapacity;
    }

    public boolean isLoopDetected() {
        return loopDetected;
    }

    public boolean isSafetyLocked() {
        return safetyLocked;
    }

    public boolean hasDirectUpstreamLimiter() {
        return directUpstreamLimiter;
    }

    public boolean hasDirectDownstreamLimiter() {
        return directDownstreamLimiter;
    }

    public int getUpstreamLimiterLimit() {
        return upstreamLimiterLimit;
    }

    public boolean isAnchorConnected() {
        return anchorConnected;
    }

    public boolean isContractActive() {
        return contractActive;
    }

    public boolean isContractDeniedByCapacity() {
        return contractDeniedByCapacity;
    }

    public boolean hasProviderData() {
        return providerDataKnown;
    }

    public int getAnchorReservedSu() {
        return anchorReservedSu;
    }

    public String getAnchorStatusText() {
        return anchorStatusText;
    }

    public int getProviderCapacitySu() {
        return providerCapacitySu;
    }

    public int getProviderUsedSu() {
        return providerUsedSu;
    }

    public int getProviderAvailableSu() {
        return providerAvailableSu;
    }

    public int getProviderMaxReservableSu() {
        return providerMaxReservableSu;
    }

    public int getProviderNetworkSize() {
        return providerNetworkSize;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getOwnerUuid() {
        return ownerUuid;
    }

    public boolean hasOwner() {
        return ownerUuid != null && !ownerUuid.isBlank();
    }

    /**
     * Stores the player's UUID as a string and the display name as shown at claim time.
     */
    public void claimOwner(Player player) {
        ownerUuid = player.getUUID().toString();
        ownerName = player.getName().getString();
        setChanged();
        sendData();
    }

    /**
     * Besides dropping the owner, clears latched faults and cached observations, then
     * re-evaluates. For a breaker whose fault persists, updateSafetyDiagnostics can lock it again
     * right away. The lock then matches the previous value and no rebuild happens.
     */
    public void clearOwner() {
        boolean previousLocked = safetyLocked;
        ownerUuid = "";
        ownerName = "";
        safetyLocked = false;
        loopDetected = false;
        directUpstreamLimiter = false;
        directDownstreamLimiter = false;
        contractDeniedByCapacity = false;
        observedStress = 0.0F;
        observedCapacity = 0.0F;
        ContractAnchorBlockEntity anchor = getInputAnchor();
        // The input anchor's fault is cleared along with this limiter's own.
        if (anchor != null) {
            anchor.clearFault();
        }
        updateAnchorStatus();
        updateSafetyDiagnostics();
        if (isSafetyBreaker() && previousLocked != safetyLocked) {
            rebuildKineticConnections();
        }
        refreshVisualState();
        updateGeneratedRotation();
        setChanged();
        sendData();
    }

    /**
     * Permission level 2 or higher overrides ownership.
     */
    public boolean canPlayerOverride(Player player) {
        return player.hasPermissions(2);
    }

    /**
     * Operators, anyone while the limiter is unowned, and the owner whose UUID string matches may
     * configure it.
     */
    public boolean canPlayerConfigure(Player player) {
        if (canPlayerOverride(player)) {
            return true;
        }
        if (!hasOwner()) {
            return true;
        }
        return ownerUuid.equals(player.getUUID().toString());
    }

    public void setLinkedContract(BlockPos importLimiterPos, BlockPos exportLimiterPos,
                                  String contractId, boolean exportSide) {
        // A null position is stored as 0L, which makes hasLinkedContract false.
        linkedImportLimiterPos = importLimiterPos == null ? 0L : importLimiterPos.asLong();
        linkedExportLimiterPos = exportLimiterPos == null ? 0L : exportLimiterPos.asLong();
        linkedContractId = contractId == null ? "" : contractId;
        exportLimiter = exportSide;
        setChanged();
        sendData();
    }

    public void clearLinkedContract() {
        linkedImportLimiterPos = 0L;
        linkedExportLimiterPos = 0L;
        linkedContractId = "";
        exportLimiter = false;
        setChanged();
        sendData();
    }

    public boolean hasLinkedContract() {
        return linkedContractId != null && !linkedContractId.isBlank()
                && linkedImportLimiterPos != 0L && linkedExportLimiterPos != 0L;
    }

    public boolean isExportLimiter() {
        return hasLinkedContract() && exportLimiter;
    }

    public boolean isImportLimiter() {
        return hasLinkedContract() && !exportLimiter;
    }

    /**
     * Decodes 0L to the origin when unset, so the result is meaningful only while
     * hasLinkedContract is true.
     */
    public BlockPos getLinkedImportLimiterPos() {
        return BlockPos.of(linkedImportLimiterPos);
    }

    public BlockPos getLinkedExportLimiterPos() {
        return BlockPos.of(linkedExportLimiterPos);
    }

    public String getLinkedContractId() {
        return linkedContractId == null ? "" : linkedContractId;
    }

    /**
     * Pairs are matched by contract id alone. Stored positions are not compared.
     */
    public boolean isLinkedTo(NetworkLimiterBlockEntity other) {
        return other != null && hasLinkedContract() && other.hasLinkedContract()
                && getLinkedContractId().equals(other.getLinkedContractId());
    }

    public void markSafetyLinkAutomatic(boolean automatic) {
        automaticSafetyLink = automatic;
        setChanged();
        sendData();
    }

    public boolean isAutomaticSafetyLink() {
        return automaticSafetyLink;
    }

    /**
     * Makes this the protected side and removes any breaker role without rebuilding kinetics. It
     * clears the automatic flag, so markSafetyLinkAutomatic must come after this call.
     */
    public void setSafetyProtection(BlockPos safetyLimiterPos, String linkId) {
        linkedSafetyLimiterPos = safetyLimiterPos == null ? 0L : safetyLimiterPos.asLong();
        protectedLimiterPos = 0L;
        safetyLinkId = linkId == null ? "" : linkId;
        safetyBreaker = false;
        safetyLocked = false;
        automaticSafetyLink = false;
        safetyLinkArmed = false;
        setChanged();
        sendData();
    }

    /**
     * Makes this the breaker: it drops any protected-side link, trip and loop state and forces a
     * check next tick. Connections are rebuilt only on the transition into the breaker role, since
     * re-linking an existing breaker does not change what it generates.
     */
    public void setSafetyBreakerFor(BlockPos protectedPos, String linkId) {
        boolean wasSafetyBreaker = isSafetyBreaker();
        linkedSafetyLimiterPos = 0L;
        protectedLimiterPos = protectedPos == null ? 0L : protectedPos.asLong();
        safetyLinkId = linkId == null ? "" : linkId;
        safetyBreaker = true;
        automaticSafetyLink = false;
        safetyLocked = false;
        safetyLinkArmed = false;
        safetyTripReason = "";
        loopDetected = false;
        loopEvidenceSamples = 0;
        loopClearSamples = 0;
        inputCheckCooldown = 0;
        reActivateSource = false;
        if (!wasSafetyBreaker) {
            rebuildKineticConnections();
        }
        setChanged();
        sendData();
    }

    /**
     * Removes either role. Loop counters reset only for a former breaker, so a protected limiter
     * keeps a latch that reflects the real topology.
     */
    public void clearSafetyLink() {
        boolean wasSafetyBreaker = isSafetyBreaker();
        linkedSafetyLimiterPos = 0L;
        protectedLimiterPos = 0L;
        safetyLinkId = "";
        safetyBreaker = false;
        safetyLocked = false;
        safetyLinkArmed = false;
        automaticSafetyLink = false;
        safetyTripReason = "";
        if (wasSafetyBreaker) {
            loopDetected = false;
            loopEvidenceSamples = 0;
            loopClearSamples = 0;
        }
        inputCheckCooldown = 0;
        // Holds suLimit until the next diagnostics pass re-applies any upstream limit.
        effectiveSuLimit = suLimit;
        // A former breaker rejoins as an ordinary generating source, which needs a full reconnect.
        if (wasSafetyBreaker) {
            rebuildKineticConnections();
        }
        updateAnchorStatus();
        updateGeneratedRotation();
        setChanged();
        sendData();
    }

    /**
     * Requires the breaker flag to be false, so this and isSafetyBreaker are never both true.
     */
    public boolean hasSafetyLink() {
        return linkedSafetyLimiterPos != 0L && safetyLinkId != null
                && !safetyLinkId.isBlank() && !safetyBreaker;
    }

    public boolean isSafetyBreaker() {
        return safetyBreaker && protectedLimiterPos != 0L && safetyLinkId != null && !safetyLinkId.isBlank();
    }

    public boolean isSafetyLinkArmed() {
        return safetyLinkArmed;
    }

    public BlockPos getLinkedSafetyLimiterPos() {
        return BlockPos.of(linkedSafetyLimiterPos);
    }

    public BlockPos getProtectedLimiterPos() {
        return BlockPos.of(protectedLimiterPos);
    }

    public String getSafetyLinkId() {
        return safetyLinkId == null ? "" : safetyLinkId;
    }

    public String getInputDirectionName() {
        return NetworkLimiterBlock.getInputDirection(getBlockState()).getName();
    }

    public String getOutputDirectionName() {
        return NetworkLimiterBlock.getOutputDirection(getBlockState()).getName();
    }

    /**
     * Saves nearly every field, for disk and client packets alike, so tooltips read the same
     * figures the server computed. Only networkUpdateCounter is left out.
     */
    @Override
    protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        compound.putBoolean("ManualEnabled", manualEnabled);
        compound.putInt("SULimit", suLimit);
        compound.putInt("EffectiveSULimit", effectiveSuLimit);
        compound.putFloat("InputSpeed", inputSpeed);
        compound.putFloat("ObservedStress", observedStress);
        compound.putFloat("ObservedCapacity", observedCapacity);
        compound.putInt("ObservedNetworkSize", observedNetworkSize);
        compound.putInt("ForeignOutputSources", foreignOutputSources);
        compound.putFloat("ForeignOutputCapacity", foreignOutputCapacity);
        compound.putInt("TransferredOutputSources", transferredOutputSources);
        compound.putFloat("TransferredOutputCapacity", transferredOutputCapacity);
        compound.putBoolean("LoopDetected", loopDetected);
        compound.putBoolean("SafetyLocked", safetyLocked);
        compound.putBoolean("DirectUpstreamLimiter", directUpstreamLimiter);
        compound.putBoolean("DirectDownstreamLimiter", directDownstreamLimiter);
        compound.putInt("UpstreamLimiterLimit", upstreamLimiterLimit);
        compound.putBoolean("AnchorConnected", anchorConnected);
        compound.putBoolean("ContractActive", contractActive);
        compound.putBoolean("ContractDeniedByCapacity", contractDeniedByCapacity);
        compound.putBoolean("ProviderDataKnown", providerDataKnown);
        compound.putInt("AnchorReservedSu", anchorReservedSu);
        compound.putString("AnchorStatusText", anchorStatusText);
        compound.putInt("ProviderCapacitySu", providerCapacitySu);
        compound.putInt("ProviderUsedSu", providerUsedSu);
        compound.putInt("ProviderAvailableSu", providerAvailableSu);
        compound.putInt("ProviderMaxReservableSu", providerMaxReservableSu);
        compound.putInt("ProviderNetworkSize", providerNetworkSize);
        compound.putString("OwnerName", ownerName);
        compound.putString("OwnerUuid", ownerUuid);
        compound.putLong("LinkedImportLimiterPos", linkedImportLimiterPos);
        compound.putLong("LinkedExportLimiterPos", linkedExportLimiterPos);
        compound.putString("LinkedContractId", linkedContractId == null ? "" : linkedContractId);
        compound.putBoolean("ExportLimiter", exportLimiter);
        compound.putInt("LoopEvidenceSamples", loopEvidenceSamples);
        compound.putInt("LoopClearSamples", loopClearSamples);
        compound.putLong("LinkedSafetyLimiterPos", linkedSafetyLimiterPos);
        compound.putLong("ProtectedLimiterPos", protectedLimiterPos);
        compound.putString("SafetyLinkId", safetyLinkId == null ? "" : safetyLinkId);
        compound.putBoolean("SafetyBreaker", safetyBreaker);
        compound.putBoolean("SafetyLinkArmed", safetyLinkArmed);
        compound.putString("SafetyTripReason", safetyTripReason == null ? "" : safetyTripReason);
        compound.putBoolean("AutomaticSafetyLink", automaticSafetyLink);
        compound.putLong("AutomaticSafetyCandidatePos", automaticSafetyCandidatePos);
        compound.putInt("AutomaticSafetyCandidateSamples", automaticSafetyCandidateSamples);
        compound.putInt("InputCheckCooldown", inputCheckCooldown);
        compound.putLong("LastAutoOrientedAnchorPos", lastAutoOrientedAnchorPos);
        super.write(compound, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        // Keys missing from older data keep the field defaults for the switch, limit, cooldown and
        // orientation memory. A missing effective limit falls back to suLimit.
        if (compound.contains("ManualEnabled")) {
            manualEnabled = compound.getBoolean("ManualEnabled");
        }
        if (compound.contains("SULimit")) {
            suLimit = compound.getInt("SULimit");
        }
        if (compound.contains("EffectiveSULimit")) {
            effectiveSuLimit = compound.getInt("EffectiveSULimit");
        } else {
            effectiveSuLimit = suLimit;
        }
        // CompoundTag getters return 0, false or "" for missing keys, so absent link positions
        // read as unset.
        inputSpeed = compound.getFloat("InputSpeed");
        observedStress = compound.getFloat("ObservedStress");
        observedCapacity = compound.getFloat("ObservedCapacity");
        observedNetworkSize = compound.getInt("ObservedNetworkSize");
        foreignOutputSources = compound.getInt("ForeignOutputSources");
        foreignOutputCapacity = compound.getFloat("ForeignOutputCapacity");
        transferredOutputSources = compound.getInt("TransferredOutputSources");
        transferredOutputCapacity = compound.getFloat("TransferredOutputCapacity");
        loopDetected = compound.getBoolean("LoopDetected");
        safetyLocked = compound.getBoolean("SafetyLocked");
        directUpstreamLimiter = compound.getBoolean("DirectUpstreamLimiter");
        directDownstreamLimiter = compound.getBoolean("DirectDownstreamLimiter");
        upstreamLimiterLimit = compound.getInt("UpstreamLimiterLimit");
        anchorConnected = compound.getBoolean("AnchorConnected");
        contractActive = compound.getBoolean("ContractActive");
        contractDeniedByCapacity = compound.getBoolean("ContractDeniedByCapacity");
        providerDataKnown = compound.getBoolean("ProviderDataKnown");
        anchorReservedSu = compound.getInt("AnchorReservedSu");
        anchorStatusText = compound.getString("AnchorStatusText");
        providerCapacitySu = compound.getInt("ProviderCapacitySu");
        providerUsedSu = compound.getInt("ProviderUsedSu");
        providerAvailableSu = compound.getInt("ProviderAvailableSu");
        // Missing data falls back to MAX_SU_LIMIT, so old saves are not capped at zero
        // transmission.
        providerMaxReservableSu = compound.contains("ProviderMaxReservableSu")
                ? compound.getInt("ProviderMaxReservableSu") : MAX_SU_LIMIT;
        providerNetworkSize = compound.getInt("ProviderNetworkSize");
        ownerName = compound.getString("OwnerName");
        ownerUuid = compound.getString("OwnerUuid");
        linkedImportLimiterPos = compound.getLong("LinkedImportLimiterPos");
        linkedExportLimiterPos = compound.getLong("LinkedExportLimiterPos");
        linkedContractId = compound.getString("LinkedContractId");
        exportLimiter = compound.getBoolean("ExportLimiter");
        loopEvidenceSamples = compound.getInt("LoopEvidenceSamples");
        loopClearSamples = compound.getInt("LoopClearSamples");
        linkedSafetyLimiterPos = compound.getLong("LinkedSafetyLimiterPos");
        protectedLimiterPos = compound.getLong("ProtectedLimiterPos");
        safetyLinkId = compound.getString("SafetyLinkId");
        safetyBreaker = compound.getBoolean("SafetyBreaker");
        safetyLinkArmed = compound.getBoolean("SafetyLinkArmed");
        safetyTripReason = compound.getString("SafetyTripReason");
        automaticSafetyLink = compound.getBoolean("AutomaticSafetyLink");
        automaticSafetyCandidatePos = compound.getLong("AutomaticSafetyCandidatePos");
        automaticSafetyCandidateSamples = compound.getInt("AutomaticSafetyCandidateSamples");
        if (compound.contains("InputCheckCooldown")) {
            inputCheckCooldown = compound.getInt("InputCheckCooldown");
        }
        if (compound.contains("LastAutoOrientedAnchorPos")) {
            lastAutoOrientedAnchorPos = compound.getLong("LastAutoOrientedAnchorPos");
        }
        super.read(compound, registries, clientPacket);
    }

    /**
     * Writes the block state only when the visual value differs. UPDATE_CLIENTS sends it to
     * clients without the neighbour updates that UPDATE_ALL would trigger.
     */
    private void refreshVisualState() {
        if (level == null || level.isClientSide) {
            return;
        }
        BlockState state = getBlockState();
        if (!state.hasProperty(NetworkLimiterBlock.VISUAL_STATE)) {
            return;
        }
        LimiterVisualState visualState = determineVisualState();
        if (state.getValue(NetworkLimiterBlock.VISUAL_STATE) != visualState) {
            level.setBlock(worldPosition, state.setValue(NetworkLimiterBlock.VISUAL_STATE, visualState), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Fault states take priority. A breaker judges motion by its actual network speed, since it
     * generates none, while a normal limiter uses its input speed.
     */
    private LimiterVisualState determineVisualState() {
        if (isOutputOverloaded() || isLoopDetected() || isSafetyLocked()) {
            return LimiterVisualState.OVERLOAD;
        }
        boolean hasSpeed = isSafetyBreaker() ? Math.abs(getSpeed()) > 0.01F : Math.abs(getInputSpeed()) > 0.01F;
        // Lit only when switched on, moving, and either not anchor-linked or under an active
        // contract.
        if (isManualEnabled() && hasSpeed && (!isAnchorConnected() || isContractActive())) {
            return LimiterVisualState.INPUT;
        }
        return LimiterVisualState.OFF;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Red for any fault or shutdown, green for an active anchor contract, and yellow
        // otherwise, including standalone operation.
        ChatFormatting statusColor;
        if (!isManualEnabled() || isSafetyLocked() || isLoopDetected()
                || isOutputOverloaded() || isContractDeniedByCapacity()) {
            statusColor = ChatFormatting.RED;
        } else if (isAnchorConnected() && isContractActive()) {
            statusColor = ChatFormatting.GREEN;
        } else {
            statusColor = ChatFormatting.YELLOW;
        }

        tooltip.add(Component.literal("    Network Limiter").withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.literal("    Status: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(getAnchorStatusText()).withStyle(statusColor)));
        if (isSafetyBreaker()) {
            tooltip.add(Component.literal("    Flow: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(allowsSafetyPassThrough()
                                    ? "PASS-THROUGH" : "DISCONNECTED")
                            .withStyle(allowsSafetyPassThrough()
                                    ? ChatFormatting.GREEN : ChatFormatting.RED)));
        } else {
            // Shows transmission capacity against the effective limit. Example: "600 / 1000 SU"
            // when the provider can reserve only 600.
            tooltip.add(Component.literal("    Output: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(getTransmissionCapacitySu() + " / " + getEffectiveSuLimit() + " SU")
                            .withStyle(ChatFormatting.GOLD)));
        }
        tooltip.add(Component.literal("    Input: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(getInputDirectionName()).withStyle(ChatFormatting.BLUE))
                .append(Component.literal(" | Output: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(getOutputDirectionName()).withStyle(ChatFormatting.GREEN)));

        if (isSafetyBreaker()) {
            tooltip.add(Component.literal("    Role: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("SAFETY BREAKER").withStyle(ChatFormatting.GOLD)));
            tooltip.add(Component.literal("    Protection: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(isSafetyLocked() ? "TRIPPED"
                                    : (isSafetyLinkArmed() ? "ARMED" : "MISWIRED"))
                            .withStyle(isSafetyLocked() ? ChatFormatting.RED
                                    : (isSafetyLinkArmed() ? ChatFormatting.GREEN : ChatFormatting.YELLOW))));
            tooltip.add(Component.literal("    Safety ID: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("#" + getSafetyLinkId()).withStyle(ChatFormatting.GOLD)));
            if (isAutomaticSafetyLink()) {
                tooltip.add(Component.literal("    Assignment: ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal("AUTO-DETECTED").withStyle(ChatFormatting.AQUA)));
            }
        } else if (hasSafetyLink()) {
            // On the protected side, a latched loop shows as tripped when the link is armed and as
            // unprotected otherwise.
            tooltip.add(Component.literal("    Protection: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(isLoopDetected() ? (isSafetyLinkArmed() ? "TRIPPED" : "LOOP UNPROTECTED")
                                    : (isSafetyLinkArmed() ? "ARMED" : "MISWIRED"))
                            .withStyle(isLoopDetected() ? ChatFormatting.RED
                                    : (isSafetyLinkArmed() ? ChatFormatting.GREEN : ChatFormatting.YELLOW))));
        }

        if (hasLinkedContract()) {
            ChatFormatting roleColor = isExportLimiter() ? ChatFormatting.GREEN : ChatFormatting.BLUE;
            String role = isExportLimiter() ? "EXPORT" : "IMPORT";
            tooltip.add(Component.literal("    Pair Role: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(role).withStyle(roleColor)));
            tooltip.add(Component.literal("    Pair ID: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("#" + getLinkedContractId()).withStyle(ChatFormatting.LIGHT_PURPLE)));
        }

        // Sneaking adds the raw demand, local generation and provider availability behind the
        // status figures.
        if (isPlayerSneaking) {
            tooltip.add(Component.literal("    Customer: ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(getObservedStress() + " SU demand | "
                            + getCustomerLocalGenerationSu() + " SU local").withStyle(ChatFormatting.GRAY)));
            tooltip.add(Component.literal("    Provider: ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(getProviderAvailableSu() + " / "
                            + getProviderCapacitySu() + " SU available").withStyle(ChatFormatting.GRAY)));
        }
        // Always reports that tooltip lines were added.
        return true;
    }

    @Override
    public float getLocallyForwardableCapacitySu() {
        // Also checks for an anchor now, because anchorConnected may still be false from the last
        // check while an anchor already sits on the input.
        if (anchorConnected || getInputAnchor() != null) {
            // A limiter fed by a contract anchor forwards no capacity locally.
            return 0.0F;
        }
        if (!manualEnabled || safetyLocked || loopDetected) {
            return 0.0F;
        }
        // Otherwise forwards its full transmission capacity, which is zero for a breaker.
        return Math.max(0, getTransmissionCapacitySu());
    }

    /**
     * Converts float SU to a non-negative int. Examples: NaN, infinity or -3 give 0, 1e10 gives
     * Integer.MAX_VALUE, and 12.5 rounds to 13.
     */
    private int sanitizeSu(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value) || value <= 0.0F) {
            return 0;
        }
        if (value >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return Math.round(value);
    }

    /**
     * Stress last reported by the output network.
     */
    public float getCustomerDemandSu() {
        return Math.max(0.0F, observedStress);
    }

    /**
     * Capacity of the local sources found on the output network.
     */
    public float getCustomerLocalGenerationSu() {
        return Math.max(0.0F, foreignOutputCapacity);
    }

    /**
     * The part of the demand that local generation on the output side cannot cover.
     */
    public float getNetProviderImportSu() {
        // Example: 600 SU of demand with 200 SU of local generation leaves 400 SU to import.
        // Generation above demand gives 0.
        return Math.max(0.0F, getCustomerDemandSu() - getCustomerLocalGenerationSu());
    }

    /**
     * The mirror case: 800 SU of local generation against 300 SU of demand gives 500 SU of surplus
     * on the output side.
     */
    public float getReverseFlowSu() {
        return Math.max(0.0F, getCustomerLocalGenerationSu() - getCustomerDemandSu());
    }

    /**
     * Uses the same 0.01 tolerance as the speed checks, so rounding noise does not count as
     * reverse flow.
     */
    public boolean isReverseFlowDetected() {
        return getReverseFlowSu() > 0.01F;
    }
}
