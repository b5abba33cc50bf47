/*
 * Server-side block entity for a Create kinetic anchor that puts a stress load on its network
 * equal to the SU limit of a neighbouring network limiter whose input faces the anchor. A
 * throttled tick and Create's callbacks (calculateStressApplied, updateFromNetwork) all run
 * updateContractState, which derives link, activity, fault and status text from the limiter,
 * redstone and rotation speed. The reservation becomes base stress (SU divided by speed) and is
 * written into the network's member table. updateFromNetwork records provider capacity figures
 * that cap the reservation, and a reentrancy flag stops the stress push from recursing through the
 * network update it causes. All state is saved, synced to clients, and shown through a block-state
 * visual property and the goggle tooltip.
 */
package com.jalbevex.createnetworking.content.contractanchor;

import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterBlock;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterBlockEntity;
import com.jalbevex.createnetworking.infrastructure.kinetics.KineticCapacityBreakdown;
import com.jalbevex.createnetworking.registry.ModBlockEntities;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class ContractAnchorBlockEntity extends KineticBlockEntity implements IHaveGoggleInformation {

	private static final int RETRY_DELAY_TICKS = 100;
	private static final int REQUIRED_STABLE_TICKS = 40;
	/**
	 * The tick logic runs once every LOGIC_REFRESH_TICKS + 1 ticks: after a run the cooldown is
	 * set to 5, the next five ticks only count it down to 0, and the sixth tick runs again.
	 */
	private static final int LOGIC_REFRESH_TICKS = 5;

	/**
	 * SU requested through the limiter's effective limit, never below 0; appliedReservedSu is the
	 * part turned into network stress, 0 whenever the contract is inactive and lower than
	 * reservedSu once provider figures cap it.
	 */
	private int reservedSu = 0;
	private int appliedReservedSu = 0;
	/**
	 * Set while syncReservationStressToNetwork runs so that the updateFromNetwork call caused by
	 * the network update does not start a second sync.
	 */
	private boolean syncingReservationStress = false;

	private boolean linked = false;
	private boolean active = false;
	private boolean deniedByCapacity = false;
	private boolean redstoneDisabled = false;
	private boolean limiterFault = false;
	private boolean faultMode = false;
	private boolean recoveryProbeActive = false;
	/**
	 * Redstone level seen on the previous tick, kept to detect a powered-to-unpowered edge.
	 */
	private boolean previousRedstonePowered = false;

	private int retryDelayTicks = 0;
	private int stableProbeTicks = 0;
	private long probeStartNetworkUpdateCounter = -1L;
	private String statusText = "No Limiter";

	/**
	 * Limiter position packed with BlockPos.asLong; 0 is treated as no limiter.
	 */
	private long linkedLimiterPos = 0L;
	private int refreshCooldown = 0;

	/**
	 * Snapshot of network figures from the last updateFromNetwork call; until providerDataKnown is
	 * true the reservation is not capped by maxReservableSu.
	 */
	private boolean providerDataKnown = false;
	private int providerCapacitySu = 0;
	private int providerUsedSu = 0;
	private int providerUsedExcludingThisSu = 0;
	private int providerAvailableSu = 0;
	private int maxReservableSu = 0;
	private int providerNetworkSize = 0;

	public ContractAnchorBlockEntity(BlockPos pos, BlockState state) {
		this(ModBlockEntities.CONTRACT_ANCHOR.get(), pos, state);
	}

	public ContractAnchorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	@Override
	public void tick() {
		super.tick();

		// Contract logic and network writes happen only on the server; clients receive the result
		// through sendData.
		if (level == null || level.isClientSide) {
			return;
		}

		// A falling redstone edge clears fault flags and retry timers; the status text set here
		// lasts only until updateContractState next rewrites statusText.
		boolean poweredNow = level.hasNeighborSignal(worldPosition);
		if (previousRedstonePowered && !poweredNow) {
			// This only clears local contract state.
			clearFaultInternal();
			statusText = "Redstone Reset";
		}
		previousRedstonePowered = poweredNow;

		// The redstone edge check and this countdown run on every tick, before the refresh
		// cooldown gate below.
		if (retryDelayTicks > 0) {
			retryDelayTicks--;
		}

		if (refreshCooldown > 0) {
			refreshCooldown--;
			return;
		}
		refreshCooldown = LOGIC_REFRESH_TICKS;

		// Snapshot the state so the network, the save flag and the client sync are only touched
		// when a refresh changed at least one of these values.
		int previousReserved = reservedSu;
		int previousApplied = appliedReservedSu;
		boolean previousLinked = linked;
		boolean previousActive = active;
		boolean previousDenied = deniedByCapacity;
		boolean previousRedstone = redstoneDisabled;
		boolean previousFault = limiterFault;
		boolean previousFaultMode = faultMode;
		boolean previousProbe = recoveryProbeActive;
		long previousLimiterPos = linkedLimiterPos;

		updateContractState();
		refreshVisualState();

		if (previousReserved != reservedSu || previousApplied != appliedReservedSu || previousLinked != linked
			|| previousActive != active || previousDenied != deniedByCapacity || previousRedstone != redstoneDisabled
			|| previousFault != limiterFault || previousFaultMode != faultMode || previousProbe != recoveryProbeActive
			|| previousLimiterPos != linkedLimiterPos) {
			refreshNetwork();
			setChanged();
			sendData();
		}
	}

	/**
	 * Looks at the two neighbours along the anchor's AXIS property and accepts a limiter only if
	 * its input side points back at this anchor, so a limiter facing away does not link. Returns
	 * the first match in Direction order, or null.
	 */
	private NetworkLimiterBlockEntity findLinkedLimiter() {
		if (level == null) {
			return null;
		}
		Direction.Axis axis = getBlockState().getValue(BlockStateProperties.AXIS);
		for (Direction direction : Direction.values()) {
			if (direction.getAxis() != axis) {
				continue;
			}
			BlockPos candidatePos = worldPosition.relative(direction);
			BlockEntity blockEntity = level.getBlockEntity(candidatePos);
			if (blockEntity instanceof NetworkLimiterBlockEntity limiter
				&& limiter.getBlockPos().relative(NetworkLimiterBlock.getInputDirection(limiter.getBlockState())).equals(worldPosition)) {
				return limiter;
			}
		}
		return null;
	}

	/**
	 * Recomputes the contract each call: link fields and reservedSu are reset, then the first
	 * matching case wins, in this order: no limiter, redstone, limiter switched off, safety lock,
	 * bypass loop, output overload, no speed, provider limit, active. Fault flags change only in
	 * branches that assign them, so a redstone-disabled anchor keeps its earlier fault flags.
	 */
	private void updateContractState() {
		NetworkLimiterBlockEntity limiter = findLinkedLimiter();
		linked = false;
		active = false;
		deniedByCapacity = false;
		redstoneDisabled = false;
		reservedSu = 0;
		linkedLimiterPos = 0L;
		statusText = "No Limiter";

		// Without a limiter nothing is applied and fault and recovery state is wiped, so a later
		// link starts clean.
		if (limiter == null) {
			appliedReservedSu = 0;
			clearFaultInternal();
			return;
		}

		linked = true;
		linkedLimiterPos = limiter.getBlockPos().asLong();
		// A negative limiter value becomes 0 SU.
		reservedSu = Math.max(0, limiter.getEffectiveSuLimit());

		// Redstone power takes priority over every limiter condition checked below.
		redstoneDisabled = level != null && level.hasNeighborSignal(worldPosition);
		if (redstoneDisabled) {
			active = false;
			appliedReservedSu = 0;
			statusText = "Redstone Disabled";
			return;
		}

		if (!limiter.isManualEnabled()) {
			active = false;
			appliedReservedSu = 0;
			limiterFault = false;
			statusText = "Limiter Disabled";
			return;
		}

		// Safety lock and loop both mark a limiter fault and drop the load while leaving faultMode
		// off; hasLimiterFault still reports them through limiterFault.
		if (limiter.isSafetyLocked()) {
			active = false;
			appliedReservedSu = 0;
			deniedByCapacity = false;
			limiterFault = true;
			faultMode = false;
			recoveryProbeActive = false;
			statusText = "Safety Tripped";
			return;
		}

		if (limiter.isLoopDetected()) {
			active = false;
			appliedReservedSu = 0;
			deniedByCapacity = false;
			limiterFault = true;
			faultMode = false;
			recoveryProbeActive = false;
			statusText = limiter.hasSafetyLink()
				? limiter.isSafetyLinkArmed()
					? "Bypass Loop - Safety Tripped"
					: "Bypass Loop - Safety Miswired"
				: "Bypass Loop - Unprotected";
			return;
		}

		// An overloaded limiter output keeps the reservation applied, capped by provider data when
		// known.
		if (limiter.isOutputOverloaded()) {
			active = true;
			deniedByCapacity = false;
			limiterFault = false;
			faultMode = false;
			recoveryProbeActive = false;
			appliedReservedSu = getEffectiveReservationSu();
			statusText = "Limiter Overload";
			return;
		}

		// The contract counts as stopped only when both actual and theoretical speed are within
		// 0.01 RPM of zero; either one above that keeps it going.
		if (Math.abs(getSpeed()) <= 0.01F && Math.abs(getTheoreticalSpeed()) <= 0.01F) {
			active = false;
			appliedReservedSu = 0;
			limiterFault = false;
			statusText = "No Provider Speed";
			return;
		}

		// When the request exceeds what the provider can still supply, the contract stays active
		// with the capped amount. Example: reservedSu 800 with maxReservableSu 680 applies 680 SU.
		if (providerDataKnown && reservedSu > maxReservableSu) {
			active = true;
			deniedByCapacity = false;
			limiterFault = false;
			faultMode = false;
			recoveryProbeActive = false;
			appliedReservedSu = getEffectiveReservationSu();
			statusText = "Provider Limited";
			return;
		}

		// The plain active case leaves appliedReservedSu to calculateReservationStressBase, which
		// sets it when stress is next computed.
		active = true;
		deniedByCapacity = false;
		limiterFault = false;
		faultMode = false;
		recoveryProbeActive = false;
		stableProbeTicks = 0;
		statusText = "Active";
	}

	private void runFaultRecovery(NetworkLimiterBlockEntity limiter) {
		limiterFault = true;
		if (retryDelayTicks > 0) {
			active = false;
			deniedByCapacity = true;
			appliedReservedSu = 0;
			recoveryProbeActive = false;
			stableProbeTicks = 0;
			probeStartNetworkUpdateCounter = -1L;
			statusText = "Fault Cooldown";
			return;
		}

		active = true;
		deniedByCapacity = false;
		statusText = "Recovery Measuring";

		if (!recoveryProbeActive) {
			recoveryProbeActive = true;
			stableProbeTicks = 0;
			probeStartNetworkUpdateCounter = limiter.getNetworkUpdateCounter();
			refreshNetwork();
			return;
		}

		if (limiter.getNetworkUpdateCounter() <= probeStartNetworkUpdateCounter) {
			statusText = "Recovery Waiting";
			return;
		}

		if (limiter.isOutputOverloaded()) {
			enterFault("Limiter Still Overloaded");
			return;
		}

		if (limiter.getObservedCapacity() <= 0.0F || limiter.getObservedNetworkSize() <= 0) {
			statusText = "Recovery Waiting For Network";
			return;
		}

		stableProbeTicks += LOGIC_REFRESH_TICKS;
		statusText = "Recovery Stable " + stableProbeTicks + "/" + REQUIRED_STABLE_TICKS;
		if (stableProbeTicks >= REQUIRED_STABLE_TICKS) {
			clearFaultInternal();
			active = true;
			deniedByCapacity = false;
			limiterFault = false;
			statusText = "Recovered";
			refreshNetwork();
		}
	}

	private void enterFault(String message) {
		faultMode = true;
		recoveryProbeActive = false;
		active = false;
		deniedByCapacity = true;
		limiterFault = true;
		appliedReservedSu = 0;
		stableProbeTicks = 0;
		retryDelayTicks = RETRY_DELAY_TICKS;
		probeStartNetworkUpdateCounter = -1L;
		statusText = message;
	}

	/**
	 * Refreshes the contract state and returns the base stress of this anchor's reservation only.
	 */
	@Override
	public float calculateStressApplied() {
		// Updating first makes the value Create receives follow the current limiter state rather
		// than the last tick's.
		updateContractState();
		return calculateReservationStressBase();
	}

	/**
	 * Converts the SU reservation into Create's per-RPM base stress, which the network multiplies
	 * by speed. Example: 256 SU at 64 RPM gives 4.0. Theoretical speed is used first, with actual
	 * speed as fallback when it is near zero. Each zero path also zeroes appliedReservedSu and
	 * lastStressApplied so the reported figures match the returned 0.
	 */
	private float calculateReservationStressBase() {
		if (!active) {
			appliedReservedSu = 0;
			lastStressApplied = 0;
			return 0;
		}
		float speed = Math.abs(getTheoreticalSpeed());
		if (speed <= 0.01F) {
			speed = Math.abs(getSpeed());
		}
		if (speed <= 0.01F) {
			appliedReservedSu = 0;
			lastStressApplied = 0;
			return 0;
		}
		appliedReservedSu = getEffectiveReservationSu();
		float baseStress = appliedReservedSu / speed;
		lastStressApplied = baseStress;
		return baseStress;
	}

	@Override
	public void updateFromNetwork(float maxStress, float currentStress, int networkSize) {
		// super runs first so the base kinetic entity records the new network figures before the
		// anchor derives its own.
		super.updateFromNetwork(maxStress, currentStress, networkSize);
		// Kept to detect whether the new figures changed the applied load, which then has to be
		// pushed back to the network.
		int previousAppliedReservation = appliedReservedSu;

		providerDataKnown = true;
		providerCapacitySu = calculateLocalProviderCapacity(maxStress);
		providerUsedSu = sanitizeSu(currentStress);
		providerNetworkSize = Math.max(0, networkSize);
		// The anchor's own applied load is taken out of the used figure so it reserves only
		// against other consumers. Example: capacity 1024, used 600 including 256 applied here
		// gives usedExcluding 344, available 424, maxReservable 680.
		providerUsedExcludingThisSu = Math.max(0, providerUsedSu - Math.max(0, appliedReservedSu));
		providerAvailableSu = Math.max(0, providerCapacitySu - providerUsedSu);
		maxReservableSu = Math.max(0, providerCapacitySu - providerUsedExcludingThisSu);

		updateContractState();
		refreshVisualState();
		setChanged();
		sendData();

		// Push the reservation only when it changed and no sync is already running.
		if (previousAppliedReservation != appliedReservedSu && !syncingReservationStress) {
			syncReservationStressToNetwork();
		}
	}

	/**
	 * Returns the local capacity that KineticCapacityBreakdown reports for the current network,
	 * rounded through sanitizeSu; 0 when the anchor has no network.
	 */
	private int calculateLocalProviderCapacity(float totalCapacitySu) {
		if (!hasNetwork()) {
			return 0;
		}
		KineticNetwork network = getOrCreateNetwork();
		KineticCapacityBreakdown breakdown = KineticCapacityBreakdown.inspect(network, totalCapacitySu);
		return sanitizeSu(breakdown.localCapacitySu());
	}

	/**
	 * Before any network figures arrive the full request is used; afterwards it is clamped to the
	 * range 0 to maxReservableSu.
	 */
	private int getEffectiveReservationSu() {
		if (!providerDataKnown) {
			return Math.max(0, reservedSu);
		}
		return Math.max(0, Math.min(reservedSu, maxReservableSu));
	}

	/**
	 * Turns a float SU figure into a non-negative int: NaN, infinities and values at or below 0
	 * give 0, values at or above Integer.MAX_VALUE saturate, and the rest round to nearest, so
	 * 12.5 becomes 13.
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
	 * Recomputes, updates the visual, pushes stress and syncs unconditionally, without the change
	 * check that tick applies.
	 */
	public void refreshContractStress() {
		updateContractState();
		refreshVisualState();
		refreshNetwork();
		setChanged();
		sendData();
	}

	private void refreshNetwork() {
		syncReservationStressToNetwork();
	}

	/**
	 * Writes this anchor's base stress into the network. If the network already holds the same
	 * value within 0.0001, only a network update runs; otherwise updateStressFor replaces it.
	 * Skips on the client, without a network, or while a sync is already running.
	 */
	private void syncReservationStressToNetwork() {
		if (level == null || level.isClientSide || !hasNetwork() || syncingReservationStress) {
			return;
		}

		syncingReservationStress = true;
		try {
			updateContractState();
			KineticNetwork network = getOrCreateNetwork();
			float desiredBaseStress = calculateReservationStressBase();
			Float registeredBaseStress = network.members.get(this);
			if (registeredBaseStress != null && !(Math.abs(registeredBaseStress.floatValue() - desiredBaseStress) > 0.0001F)) {
				network.updateNetwork();
				return;
			}
			network.updateStressFor(this, desiredBaseStress);
		} finally {
			syncingReservationStress = false;
		}
	}

	/**
	 * Clears fault and recovery state, then recomputes and pushes the result to the network and
	 * clients.
	 */
	public void clearFault() {
		clearFaultInternal();
		updateContractState();
		refreshVisualState();
		refreshNetwork();
		setChanged();
		sendData();
	}

	private void clearFaultInternal() {
		faultMode = false;
		recoveryProbeActive = false;
		limiterFault = false;
		deniedByCapacity = false;
		retryDelayTicks = 0;
		stableProbeTicks = 0;
		probeStartNetworkUpdateCounter = -1L;
	}

	/**
	 * Reads the cached packed position, mapping 0 to null.
	 */
	public BlockPos getLinkedLimiterBlockPos() {
		return linkedLimiterPos == 0L ? null : BlockPos.of(linkedLimiterPos);
	}

	/**
	 * Scans the live neighbours rather than trusting linkedLimiterPos, so the answer holds between
	 * refreshes.
	 */
	public boolean isLinkedToLimiter(BlockPos limiterPos) {
		NetworkLimiterBlockEntity limiter = findLinkedLimiter();
		return limiter != null && limiter.getBlockPos().equals(limiterPos);
	}

	/**
	 * These queries refresh the contract first, so the flag reflects current limiter state; the
	 * link test then scans neighbours again.
	 */
	public boolean isContractActiveFor(BlockPos limiterPos) {
		updateContractState();
		return active && isLinkedToLimiter(limiterPos);
	}

	public boolean isDeniedByCapacityFor(BlockPos limiterPos) {
		updateContractState();
		return deniedByCapacity && isLinkedToLimiter(limiterPos);
	}

	/**
	 * The link test comes first, so a non-matching position returns 0 without a state refresh.
	 */
	public int getReservedSuFor(BlockPos limiterPos) {
		if (!isLinkedToLimiter(limiterPos)) {
			return 0;
		}
		updateContractState();
		return reservedSu;
	}

	/**
	 * Returns the figure cached by the last updateFromNetwork, without refreshing.
	 */
	public int getMaxReservableSuFor(BlockPos limiterPos) {
		if (!isLinkedToLimiter(limiterPos)) {
			return 0;
		}
		return getMaxReservableSu();
	}

	public boolean hasProviderCapacityData() {
		return providerDataKnown;
	}

	public int getReservedSu() {
		return reservedSu;
	}

	public int getAppliedReservedSu() {
		return appliedReservedSu;
	}

	public boolean isLinked() {
		return linked;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isDeniedByCapacity() {
		return deniedByCapacity;
	}

	public boolean isRedstoneDisabled() {
		return redstoneDisabled;
	}

	public boolean hasLimiterFault() {
		return limiterFault || faultMode;
	}

	public int getFaultCooldownTicks() {
		return retryDelayTicks;
	}

	public int getRetryGraceTicks() {
		return stableProbeTicks;
	}

	public boolean isRecoveryProbeActive() {
		return recoveryProbeActive;
	}

	public String getStatusText() {
		return statusText;
	}

	public int getProviderCapacitySu() {
		return providerCapacitySu;
	}

	public int getProviderUsedSu() {
		return providerUsedSu;
	}

	public int getProviderUsedExcludingThisSu() {
		return providerUsedExcludingThisSu;
	}

	public int getProviderAvailableSu() {
		return providerAvailableSu;
	}

	public int getMaxReservableSu() {
		return maxReservableSu;
	}

	public int getProviderNetworkSize() {
		return providerNetworkSize;
	}

	@Override
	protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
		compound.putInt("ReservedSU", reservedSu);
		compound.putInt("AppliedReservedSU", appliedReservedSu);
		compound.putBoolean("Linked", linked);
		compound.putBoolean("Active", active);
		compound.putBoolean("DeniedByCapacity", deniedByCapacity);
		compound.putBoolean("RedstoneDisabled", redstoneDisabled);
		compound.putBoolean("LimiterFault", limiterFault);
		compound.putBoolean("FaultMode", faultMode);
		compound.putBoolean("RecoveryProbeActive", recoveryProbeActive);
		compound.putBoolean("PreviousRedstonePowered", previousRedstonePowered);
		compound.putInt("RetryDelayTicks", retryDelayTicks);
		compound.putInt("StableProbeTicks", stableProbeTicks);
		compound.putLong("ProbeStartNetworkUpdateCounter", probeStartNetworkUpdateCounter);
		compound.putString("StatusText", statusText);
		compound.putLong("LinkedLimiterPos", linkedLimiterPos);
		compound.putInt("RefreshCooldown", refreshCooldown);
		compound.putBoolean("ProviderDataKnown", providerDataKnown);
		compound.putInt("ProviderCapacitySU", providerCapacitySu);
		compound.putInt("ProviderUsedSU", providerUsedSu);
		compound.putInt("ProviderUsedExcludingThisSU", providerUsedExcludingThisSu);
		compound.putInt("ProviderAvailableSU", providerAvailableSu);
		compound.putInt("MaxReservableSU", maxReservableSu);
		compound.putInt("ProviderNetworkSize", providerNetworkSize);
		super.write(compound, registries, clientPacket);
	}

	@Override
	protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
		reservedSu = compound.getInt("ReservedSU");
		appliedReservedSu = compound.getInt("AppliedReservedSU");
		linked = compound.getBoolean("Linked");
		active = compound.getBoolean("Active");
		deniedByCapacity = compound.getBoolean("DeniedByCapacity");
		redstoneDisabled = compound.getBoolean("RedstoneDisabled");
		limiterFault = compound.getBoolean("LimiterFault");
		faultMode = compound.getBoolean("FaultMode");
		recoveryProbeActive = compound.getBoolean("RecoveryProbeActive");
		previousRedstonePowered = compound.getBoolean("PreviousRedstonePowered");
		retryDelayTicks = compound.getInt("RetryDelayTicks");
		stableProbeTicks = compound.getInt("StableProbeTicks");
		probeStartNetworkUpdateCounter = compound.getLong("ProbeStartNetworkUpdateCounter");
		statusText = compound.getString("StatusText");
		linkedLimiterPos = compound.getLong("LinkedLimiterPos");
		// RefreshCooldown is read only when present, so data without the key keeps the current
		// value.
		if (compound.contains("RefreshCooldown")) {
			refreshCooldown = compound.getInt("RefreshCooldown");
		}
		providerDataKnown = compound.getBoolean("ProviderDataKnown");
		providerCapacitySu = compound.getInt("ProviderCapacitySU");
		providerUsedSu = compound.getInt("ProviderUsedSU");
		providerUsedExcludingThisSu = compound.getInt("ProviderUsedExcludingThisSU");
		providerAvailableSu = compound.getInt("ProviderAvailableSU");
		maxReservableSu = compound.getInt("MaxReservableSU");
		providerNetworkSize = compound.getInt("ProviderNetworkSize");
		super.read(compound, registries, clientPacket);
	}

	/**
	 * Stores the derived visual state in the block state only when it differs, with UPDATE_CLIENTS
	 * so clients re-render without neighbour notifications.
	 */
	private void refreshVisualState() {
		if (level == null || level.isClientSide) {
			return;
		}
		BlockState state = getBlockState();
		if (!state.hasProperty(ContractAnchorBlock.VISUAL_STATE)) {
			return;
		}
		AnchorVisualState visualState = determineVisualState();
		if (state.getValue(ContractAnchorBlock.VISUAL_STATE) != visualState) {
			level.setBlock(worldPosition, state.setValue(ContractAnchorBlock.VISUAL_STATE, visualState), Block.UPDATE_CLIENTS);
		}
	}

	/**
	 * Priority: redstone off beats any fault, fault flags beat active, active beats merely linked.
	 */
	private AnchorVisualState determineVisualState() {
		if (redstoneDisabled) {
			return AnchorVisualState.OFF;
		}
		if (faultMode || deniedByCapacity || limiterFault) {
			return AnchorVisualState.DENIED;
		}
		if (active) {
			return AnchorVisualState.ACTIVE;
		}
		if (linked) {
			return AnchorVisualState.LINKED;
		}
		return AnchorVisualState.OFF;
	}

	@Override
	public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
		tooltip.add(Component.literal("    Contract Anchor").withStyle(ChatFormatting.GOLD));
		tooltip.add(Component.literal("    Status: ").withStyle(ChatFormatting.GRAY)
			.append(Component.literal(getStatusText()).withStyle(isActive() ? ChatFormatting.GREEN : ChatFormatting.YELLOW)));
		tooltip.add(Component.literal("    Reserved: ").withStyle(ChatFormatting.GRAY)
			.append(Component.literal(getReservedSu() + " SU").withStyle(ChatFormatting.YELLOW)));
		tooltip.add(Component.literal("    Fault: ").withStyle(ChatFormatting.GRAY)
			.append(Component.literal(hasLimiterFault() ? "YES" : "NO")
				.withStyle(hasLimiterFault() ? ChatFormatting.RED : ChatFormatting.GREEN)));
		if (isPlayerSneaking) {
			tooltip.add(Component.literal("    Provider: ").withStyle(ChatFormatting.DARK_GRAY)
				.append(Component.literal(getProviderUsedSu() + " / " + getProviderCapacitySu() + " SU").withStyle(ChatFormatting.GRAY)));
			tooltip.add(Component.literal("    Available: ").withStyle(ChatFormatting.DARK_GRAY)
				.append(Component.literal(getProviderAvailableSu() + " SU").withStyle(ChatFormatting.GRAY)));
		}
		return true;
	}
}
