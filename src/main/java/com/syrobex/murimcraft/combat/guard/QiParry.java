package com.syrobex.murimcraft.combat.guard;

import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.combat.style.StyleSignature;
import com.syrobex.murimcraft.combat.style.Styles;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.entity.QiProjectile;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * What follows a parry: a parried Qi projectile is deflected or reflected,
 * and a star-shift defender returns half of a parried technique's damage.
 */
public final class QiParry {

    /** From this realm on, a parried shot is deflected. */
    public static final int DEFLECT_REALM = 3;
    /** From this realm on, a parried shot is reflected back at the attacker. */
    public static final int REFLECT_REALM = 8;

    /** Set while returning damage, so the returned hit does not return again. */
    private static boolean returning;

    private QiParry() {
    }

    public enum Turn { NONE, DEFLECT, REFLECT }

    /**
     * What a parry does with a shot: star-shift, a hand catch or
     * {@link #REFLECT_REALM} reflect it; {@link #DEFLECT_REALM} deflects it.
     */
    public static Turn turn(int realm, boolean starShift, boolean handCatch) {
        // Star-shift and a hand catch reflect at any realm; otherwise realms 3 to 7 deflect, 8 and
        // above reflect, and below 3 nothing happens.
        if (starShift || handCatch || realm >= REFLECT_REALM) {
            return Turn.REFLECT;
        }
        if (realm >= DEFLECT_REALM) {
            return Turn.DEFLECT;
        }
        return Turn.NONE;
    }

    /**
     * Applies the follow-up of a resolved parry.
     *
     * @param attacker the attacker, to send the shot back at (may be null)
     */
    public static void parried(
            ServerLevel level, LivingEntity defender, @Nullable LivingEntity attacker,
            DamageSource src, float amount, int realm, boolean handCatch) {

        // Read before the parry result is applied, so a signature change made by parryResult does
        // not affect this parry.
        boolean star = Styles.of(defender).signature() == StyleSignature.STAR_SHIFT;

        Styles.parryResult(defender, attacker);

        // A gated defender still gets the parry result but no projectile turn or damage return.
        if (Circulation.gated(defender)) {
            return;
        }

        // ---- the projectile answers ----------------------------------------

        if (src.getDirectEntity() instanceof QiProjectile shot && !shot.isRemoved()) {
            Turn turn = turn(realm, star, handCatch);
            if (turn == Turn.NONE) {
                return;
            }

            Vec3 v = shot.getDeltaMovement();
            // A floor of 0.4 keeps a nearly stalled shot from being sent back almost motionless.
            double speed = Math.max(0.4, v.length());
            Vec3 out;

            if (turn == Turn.REFLECT && attacker != null && attacker.isAlive()) {
                Vec3 to = attacker.getEyePosition().subtract(shot.position());
                // If the shot sits at the attacker's eyes, the direction is degenerate, so the
                // shot is simply reversed.
                out = to.lengthSqr() < 1.0e-6 ? v.scale(-1.0) : to.normalize().scale(speed);
            } else {
                // Mirror the shot off the defender's horizontal facing when it
                // comes head-on, otherwise send it straight back; lift it slightly.
                Vec3 look = defender.getLookAngle();
                Vec3 n = new Vec3(look.x, 0, look.z);
                // When looking straight up or down there is no horizontal facing, so +Z is used as
                // the normal.
                n = n.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : n.normalize();
                double along = v.dot(n);
                // For a head-on shot (along < 0) this reflects v across the plane; for example,
                // v=(0,0,-1) with n=(0,0,1) gives (0,0,1).
                out = along < 0 ? v.subtract(n.scale(2.0 * along)) : v.scale(-1.0);
                out = out.add(0, 0.05, 0);
            }

            shot.turn(defender, out, defender);
            return;
        }

        // ---- star-shift returns half of a technique's damage ---------------

        if (!star || attacker == null || attacker == defender || !attacker.isAlive() || returning) {
            return;
        }
        // Only damage tagged as technique is returned, so plain melee is never echoed.
        if (!src.is(GuardItems.TECHNIQUE)) {
            return;
        }

        // The flag stops the returned technique, if it is itself parried, from returning damage
        // again, and finally clears it even if the damage call throws.
        returning = true;
        try {
            CombatDamage.technique(level, defender, attacker, amount * 0.5f, Optional.empty());
        } finally {
            returning = false;
        }
    }
}
