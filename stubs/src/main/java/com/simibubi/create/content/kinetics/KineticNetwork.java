// Stand-in for Create's KineticNetwork: members' base stress, sources' base capacity, totals scaled by |speed|.
package com.simibubi.create.content.kinetics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

public class KineticNetwork {
    public Long id;
    public Map<KineticBlockEntity, Float> sources = new LinkedHashMap<>();
    public Map<KineticBlockEntity, Float> members = new LinkedHashMap<>();
    private float currentCapacity;
    private float currentStress;
    private int currentSize = -1;
    private boolean dirty;
    private boolean updating;
    private boolean again;

    public KineticNetwork(Long id) {
        this.id = id;
    }

    public void add(KineticBlockEntity be) {
        if (members.containsKey(be))
            return;
        if (be.isSource())
            sources.put(be, be.calculateAddedStressCapacity());
        members.put(be, be.calculateStressApplied());
        // Adding here only marks the network dirty; Create's add also sends the new member the
        // current totals right away.
        dirty = true;
    }

    public void remove(KineticBlockEntity be) {
        if (!members.containsKey(be))
            return;
        // An emptied network stays registered here, unlike in Create, where remove drops it;
        // RotationPropagator's rebuild clears it later.
        sources.remove(be);
        members.remove(be);
        dirty = true;
        be.updateFromNetwork(0, 0, 0);
    }

    public void updateCapacityFor(KineticBlockEntity be, float capacity) {
        sources.put(be, capacity);
        updateNetwork();
    }

    public void updateStressFor(KineticBlockEntity be, float stress) {
        members.put(be, stress);
        updateNetwork();
    }

    /** Sends the totals to every member when they (or the membership) changed; re-entrant calls are folded in. */
    public void updateNetwork() {
        if (updating) {
            again = true;
            return;
        }
        updating = true;
        try {
            int rounds = 0;
            do {
                again = false;
                float capacity = calculateCapacity();
                float stress = calculateStress();
                int size = getSize();
                if (!dirty && capacity == currentCapacity && stress == currentStress && size == currentSize)
                    break;
                dirty = false;
                currentCapacity = capacity;
                currentStress = stress;
                currentSize = size;
                for (KineticBlockEntity member : new ArrayList<>(members.keySet()))
                    member.updateFromNetwork(capacity, stress, size);
            } while (again && ++rounds < 16);
        } finally {
            updating = false;
        }
    }

    public float calculateCapacity() {
        float total = 0;
        for (Map.Entry<KineticBlockEntity, Float> e : sources.entrySet())
            total += e.getValue() * Math.abs(e.getKey().getGeneratedSpeed());
        return total;
    }

    public float calculateStress() {
        float total = 0;
        for (Map.Entry<KineticBlockEntity, Float> e : members.entrySet())
            total += e.getValue() * Math.abs(e.getKey().getTheoreticalSpeed());
        return total;
    }

    public float getActualCapacityOf(KineticBlockEntity be) {
        return sources.get(be) * Math.abs(be.getGeneratedSpeed());
    }

    public int getSize() {
        // Counts loaded members only; Create's size also adds members recorded while unloaded.
        return members.size();
    }
}
