package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.aftermath.MurimAftermath;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.cultivation.CultivationLoop;
import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.entity.QiProjectile;
import com.syrobex.murimcraft.fx.CarrierMark;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Hands a cast's remaining reach to a {@link QiProjectile} carrier, so the
 * part of a blow beyond its range travels as a flying projectile.
 */
final class Carriers {

    /**
     * Carrier margin used by strikes and composed motions.
     */
    static final double STRIKE_MARGIN = 0.75;

    /** Upper bound on a wave carrier's margin. */
    static final double MAX_WAVE_MARGIN = 2.5;

    private Carriers() {
    }

    /**
     * Launches the carrier once per cast, for remaining distances of at
     * least 1.5 blocks. Entities the cast has already hit are spared.
     */
    static void launch(ActiveCast c, Vec3 at, Vec3 dir, double remaining,
                       double speed, double stream, boolean pillar) {
        // carried is set before the entity-ticking check, so a failed position still uses up the
        // cast's one carrier.
        if (c.visualsOnly || c.carried || remaining < 1.5) return;
        c.carried = true;
        /* No launch into positions that are not entity-ticking. */
        if (!c.level.isPositionEntityTicking(BlockPos.containing(at))) return;
        // The set is copied so later hits of the cast do not change the carrier's set of entities
        // to spare.
        Set<UUID> wake = new HashSet<>(c.hits.keySet());
        QiProjectile p = QiProjectile.carrier(c.level, c.caster, c.id, c.tier,
                c.base, c.element, at, dir.normalize().scale(speed),
                remaining, stream, pillar, wake, c.seed);
        p.impact(shape(c), CarrierMark.halfLength(stream), tilt(c));
        c.level.addFreshEntity(p);
    }

    /**
     * The carrier mark's tilt: seeded for non-waves; a wave stands upright,
     * or takes the crossed tilt when any of its fx layers sets {@code cross}.
     */
    static float tilt(ActiveCast c) {
        if (c.technique.archetype() != Technique.Archetype.WAVE)
            return CarrierMark.tilt(c.seed);
        var styleKey = Moves.fxKey(c.id, c.technique);
        Tiered<FxStyle> style = styleKey.map(k -> Moves.fx(c.level.registryAccess(), k)).orElse(null);
        boolean cross = style != null
                && style.at(c.tier).layers().values().stream()
                        .anyMatch(l -> l.params().getOrDefault("cross", 0f) > 0f);
        return cross ? CarrierMark.crossTilt(c.seed)
                : Mth.HALF_PI;
    }

    /**
     * The impact shape the carrier's blow deals:
     *
     * <ul>
     * <li>palm techniques and hand releases ⇒ {@link MurimAftermath.ImpactShape#PALM};</li>
     * <li>with a resolved motion, by its sweep: thrust ⇒ POINT, arc/spin ⇒
     *     SLASH, palm ⇒ BLUNT, plunge/none ⇒ SLASH for waves or when holding
     *     an item, otherwise BLUNT;</li>
     * <li>otherwise SLASH for waves and BLUNT for everything else.</li>
     * </ul>
     */
    static MurimAftermath.ImpactShape shape(ActiveCast c) {
        // The palm rule wins over any motion sweep.
        if (CultivationLoop.progression(c.level).techniqueRules().palms()
                .contains(c.id) || TechniqueReach.handRelease(c.id))
            return MurimAftermath.ImpactShape.PALM;
        if (c.motion != null) return switch (c.motion.motion.blow().sweep()) {
            case THRUST -> MurimAftermath.ImpactShape.POINT;
            case ARC, SPIN -> MurimAftermath.ImpactShape.SLASH;
            case PALM -> MurimAftermath.ImpactShape.BLUNT;
            case PLUNGE, NONE -> c.technique.archetype() == Technique.Archetype.WAVE
                    || !c.caster.getMainHandItem().isEmpty()
                    ? MurimAftermath.ImpactShape.SLASH : MurimAftermath.ImpactShape.BLUNT;
        };
        return c.technique.archetype() == Technique.Archetype.WAVE
                ? MurimAftermath.ImpactShape.SLASH
                : MurimAftermath.ImpactShape.BLUNT;
    }
}
