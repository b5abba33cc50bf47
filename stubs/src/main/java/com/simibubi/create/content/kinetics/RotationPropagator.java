// Stand-in for Create's RotationPropagator: rebuilds a level's kinetic networks from the attached block entities.
// Two kinetic block entities connect when both blocks have a shaft towards each other; the fastest generator of a
// connected group drives it (network id = its position), groups without a generator stand still.
package com.simibubi.create.content.kinetics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class RotationPropagator {
    private static final Map<Level, State> LEVELS = new WeakHashMap<>();

    private static final class State {
        final Set<KineticBlockEntity> attached = new LinkedHashSet<>();
        /**
         * Networks live per level in this class here; Create keeps them in its TorquePropagator.
         */
        final Map<Long, KineticNetwork> networks = new HashMap<>();
        boolean running;
        boolean again;
        boolean dirty;
        long lastTick = Long.MIN_VALUE;
    }

    private static State state(Level level) {
        return LEVELS.computeIfAbsent(level, l -> new State());
    }

    public static KineticNetwork getOrCreateNetwork(KineticBlockEntity be) {
        if (be.network == null || be.getLevel() == null)
            return null;
        return state(be.getLevel()).networks.computeIfAbsent(be.network, KineticNetwork::new);
    }

    public static void handleAdded(Level level, KineticBlockEntity be) {
        state(level).attached.add(be);
        propagate(level);
    }

    public static void handleRemoved(Level level, KineticBlockEntity be) {
        if (!state(level).attached.remove(be))
            return;
        be.source = null;
        be.setSpeed(0);
        be.setNetwork(null);
        if (!be.isRemoved())
            be.sendData();
        propagate(level);
    }

    public static void markDirty(Level level) {
        state(level).dirty = true;
    }

    /** Once per game tick: re-propagates when something changed without an attach/detach (removed BEs, new axes). */
    public static void tick(Level level) {
        State s = state(level);
        if (s.lastTick == level.getGameTime())
            return;
        s.lastTick = level.getGameTime();
        for (KineticBlockEntity be : s.attached)
            if (!isLive(level, be))
                s.dirty = true;
        if (s.dirty)
            propagate(level);
    }

    /** True when an attached, turning neighbour connects to this block entity. */
    public static boolean isDrivenByNeighbour(Level level, KineticBlockEntity be) {
        for (Direction d : Direction.values())
            if (level.getBlockEntity(be.getBlockPos().relative(d)) instanceof KineticBlockEntity other
                && state(level).attached.contains(other) && other.getTheoreticalSpeed() != 0 && connected(level, be, d, other))
                return true;
        return false;
    }

    private static boolean isLive(Level level, KineticBlockEntity be) {
        return !be.isRemoved() && be.getLevel() == level && level.getBlockEntity(be.getBlockPos()) == be;
    }

    private static boolean connected(Level level, KineticBlockEntity a, Direction face, KineticBlockEntity b) {
        BlockState sa = level.getBlockState(a.getBlockPos());
        BlockState sb = level.getBlockState(b.getBlockPos());
        return sa.getBlock() instanceof IRotate ra && sb.getBlock() instanceof IRotate rb
            && ra.hasShaftTowards(level, a.getBlockPos(), sa, face)
            && rb.hasShaftTowards(level, b.getBlockPos(), sb, face.getOpposite());
    }

    private static void propagate(Level level) {
        State s = state(level);
        if (s.running) {
            s.again = true;
            return;
        }
        s.running = true;
        try {
            int rounds = 0;
            do {
                s.again = false;
                s.dirty = false;
                rebuild(level, s);
            } while (s.again && ++rounds < 16);
        } finally {
            s.running = false;
        }
    }

    /**
     * Recomputes every connected group from scratch on each change, whereas Create's propagator
     * works incrementally outward from the changed block.
     */
    private static void rebuild(Level level, State s) {
        s.attached.removeIf(be -> !isLive(level, be));
        Map<BlockPos, KineticBlockEntity> byPos = new HashMap<>();
        for (KineticBlockEntity be : s.attached)
            byPos.put(be.getBlockPos(), be);
        Set<KineticBlockEntity> visited = new LinkedHashSet<>();
        for (KineticBlockEntity start : new ArrayList<>(s.attached)) {
            if (!visited.add(start))
                continue;
            List<KineticBlockEntity> group = new ArrayList<>();
            ArrayDeque<KineticBlockEntity> queue = new ArrayDeque<>(List.of(start));
            while (!queue.isEmpty()) {
                KineticBlockEntity cur = queue.poll();
                group.add(cur);
                for (Direction d : Direction.values()) {
                    KineticBlockEntity next = byPos.get(cur.getBlockPos().relative(d));
                    if (next != null && !visited.contains(next) && connected(level, cur, d, next)) {
                        visited.add(next);
                        queue.add(next);
                    }
                }
            }
            apply(group);
        }
        for (KineticNetwork network : new ArrayList<>(s.networks.values())) {
            if (network.members.isEmpty())
                s.networks.remove(network.id);
            else
                network.updateNetwork();
        }
    }

    /**
     * Two generators in one group don't conflict here: the fastest by magnitude drives and the
     * rest follow, while Create breaks a block where speeds clash.
     */
    private static void apply(List<KineticBlockEntity> group) {
        KineticBlockEntity driver = null;
        for (KineticBlockEntity be : group)
            if (be.isSource() && (driver == null || Math.abs(be.getGeneratedSpeed()) > Math.abs(driver.getGeneratedSpeed())))
                driver = be;
        Long id = driver == null ? null : driver.getBlockPos().asLong();
        float speed = driver == null ? 0 : driver.getGeneratedSpeed();
        for (KineticBlockEntity be : group) {
            float oldSpeed = be.getTheoreticalSpeed();
            Long oldNetwork = be.network;
            BlockPos oldSource = be.source;
            if (driver == null) {
                if (be.source != null)
                    be.removeSource();
                be.setSpeed(0);
                be.setNetwork(null);
            } else {
                be.source = be.isSource() ? null : driver.getBlockPos();
                // Every member gets the driver's exact speed, with no gear ratio or reversal;
                // Create scales and flips speed per connection.
                be.setSpeed(speed);
                if (Objects.equals(be.network, id)) {
                    KineticNetwork network = be.getOrCreateNetwork();
                    network.members.put(be, be.calculateStressApplied());
                    if (be.isSource())
                        network.sources.put(be, be.calculateAddedStressCapacity());
                    else
                        network.sources.remove(be);
                } else {
                    be.setNetwork(id);
                }
            }
            if (oldSpeed != be.getTheoreticalSpeed() || !Objects.equals(oldNetwork, be.network) || !Objects.equals(oldSource, be.source))
                be.sendData();
        }
    }
}
