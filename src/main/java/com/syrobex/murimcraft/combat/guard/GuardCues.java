package com.syrobex.murimcraft.combat.guard;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/**
 * GuardCues — a listener registry for parry and break cues.
 *
 * <p>Listeners are plain functions registered by their consumer; with none registered, firing is a no-op.</p>
 */
public final class GuardCues {

    /** A guard cue fired: id (= {@link Guard#PARRY} / {@link Guard#BREAK}) + attacker and defender ids. */
    @FunctionalInterface
    public interface Listener {
        void cue(Identifier kind, int attackerId, int defenderId);
    }

    /**
     * Copy-on-write lets listeners register while a cue is being fired without a
     * concurrent-modification failure.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private GuardCues() {}

    /** True while the entity is in a guard — mirrors {@link GuardItems#guarding}. */
    public static boolean guarding(LivingEntity e) {
        return GuardItems.guarding(e);
    }

    /** Subscribe to parry/break cues — registration order is fire order. */
    public static void listen(Listener listener) {
        LISTENERS.add(listener);
    }

    /** Notify every listener of a parry or break cue; other kinds are ignored. No-op without listeners. */
    public static void fire(Identifier kind, int attackerId, int defenderId) {
        if (LISTENERS.isEmpty()) return;
        // Any kind other than PARRY or BREAK is dropped even when listeners exist.
        if (!kind.equals(Guard.PARRY) && !kind.equals(Guard.BREAK)) return;
        for (Listener l : LISTENERS) l.cue(kind, attackerId, defenderId);
    }
}
