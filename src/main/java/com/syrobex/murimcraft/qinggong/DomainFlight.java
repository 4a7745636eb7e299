package com.syrobex.murimcraft.qinggong;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.domain.ActiveDomain;
import com.syrobex.murimcraft.domain.DomainManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;

/**
 * How live domains bear on an entity's flight: inside a domain it is not a member of, an entity
 * is resisted, and if the domain's owner is stronger, crushed.
 */
public final class DomainFlight {

    /** The pull live domains exert on one entity's flight. */
    public enum Verdict {
        /** Outside any hostile domain: flight is untouched. */
        NONE,
        /** Inside a hostile domain whose owner is not stronger. */
        RESIST,
        /** Inside a hostile domain whose owner is stronger. */
        CRUSH
    }

    private DomainFlight() {}

    /**
     * The verdict for an entity, weighed against every live domain it stands in without being a
     * member. Armor stands, spectators, dead entities and client levels always get NONE; a
     * missing owner counts as realm 0 with no inner qi.
     */
    public static Verdict of(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)
                || entity instanceof ArmorStand
                || entity.isSpectator()
                || !entity.isAlive()) {
            return Verdict.NONE;
        }
        DomainManager manager = DomainManager.get(level);
        // The clock read once so the liveness check and every inside() test below agree on the
        // same tick.
        long now = level.getGameTime();
        // Cheap early exit so entities skip the per-domain loop when no domain is live at all.
        if (!manager.anyLive(now)) {
            return Verdict.NONE;
        }
        boolean enemy = false;
        boolean crush = false;
        // The entity's own strength is read once, outside the loop, since it is the same against
        // every domain.
        int realm = realm(entity);
        float inner = inner(entity);
        for (ActiveDomain domain : manager.live(now)) {
            // Members and domains the entity is outside of neither resist nor crush.
            if (!domain.inside(entity.position(), now) || DomainManager.member(level, domain, entity)) {
                continue;
            }
            enemy = true;
            // An owner that is unloaded or not a living entity resolves to null and is weighed as
            // realm 0 with no inner qi.
            LivingEntity owner = level.getEntity(domain.spec().owner()) instanceof LivingEntity l ? l : null;
            // One stronger owner is enough to crush, and the loop keeps going because any hostile
            // domain already means at least RESIST.
            if (QinggongProfile.stronger(owner == null ? 0 : realm(owner),
                    owner == null ? 0f : inner(owner), realm, inner)) {
                crush = true;
            }
        }
        // CRUSH outranks RESIST, which outranks NONE.
        return crush ? Verdict.CRUSH : enemy ? Verdict.RESIST : Verdict.NONE;
    }

    /** Whether {@code entity} stands inside any live domain. */
    static boolean mayReach(LivingEntity entity) {
        // On the client there is no domain data, so nothing is reachable.
        if (!(entity.level() instanceof ServerLevel level)) return false;
        return DomainManager.get(level).anyLiveAt(entity.position(), level.getGameTime());
    }

    /** Cultivation realm, or 0 without cultivation data. */
    static int realm(LivingEntity entity) {
        return entity.hasData(MurimAttachments.CULTIVATION) ? MurimAttachments.get(entity).realm() : 0;
    }

    /** Inner qi, or 0 without cultivation data. */
    static float inner(LivingEntity entity) {
        return entity.hasData(MurimAttachments.CULTIVATION) ? MurimAttachments.get(entity).innerQi() : 0f;
    }
}
