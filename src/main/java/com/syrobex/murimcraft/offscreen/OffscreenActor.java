package com.syrobex.murimcraft.offscreen;

/**
 * A participant in an offscreen record.
 *
 * <p>{@code bodies()} being empty means the participant is folded: it has no entity.
 */
public interface OffscreenActor {
    /** The key identifying this participant. */
    String actorId();

    /** The entities currently embodying this participant. Empty while folded. */
    java.util.Collection<java.util.UUID> bodies();

    /**
     * Derived only from bodies, so an implementation cannot report embodiment inconsistent with
     * its list.
     */
    default boolean embodied() {
        return !bodies().isEmpty();
    }
}
