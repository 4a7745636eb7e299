package com.syrobex.murimcraft.compose;

import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.combat.MeridianMath;
import com.syrobex.murimcraft.combat.MeridianSeals;
import com.syrobex.murimcraft.cultivation.ArtManuals;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.ArtManual;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.healer.InjuryRules;
import com.syrobex.murimcraft.healer.InternalInjury;
import com.syrobex.murimcraft.physique.PhysiqueBody;
import com.syrobex.murimcraft.physique.Physiques;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The rider layer: the effects beyond damage that a technique carries,
 * applied when it lands.
 *
 * <p>Every rider is a magnitude keyed by name; a missing key is 0 and does
 * nothing. Rider strength scales with the move's rider weight.</p>
 *
 * <p>A cast id that no longer names a move resolves to {@code null} and adds
 * nothing to the hit.</p>
 */
public final class Riders {

    private static final int T = 20; // ticks per second

    private Riders() {
    }

    /**
     * The move a cast of this id came from: a composed id rebuilds from its
     * key, an authored one from its manual. {@code null} for an id that names
     * neither, or a manual entry that is not a move.
     */
    public static MoveResolver.@Nullable Resolved of(final RegistryAccess access, final Identifier castId) {
        if (ComposedKey.is(castId)) {
            return MoveResolver.resolve(access, castId);
        }
        final var taught = ArtManuals.index(access).of(castId)
                .filter(t -> t.kind() == ArtManuals.Kind.MOVE);
        if (taught.isEmpty()) {
            return null;
        }
        final ArtManual art = taught.get().manual();
        final ArtManual.Move move = art.move(taught.get().move());
        if (move == null) {
            return null;
        }
        final ElementTable table = access.lookupOrThrow(MurimRegistries.ELEMENT_TABLE)
                .getValue(MurimRegistries.WU_XING);
        // A missing element table or a school without an affinity leaves element and variant empty
        // instead of failing.
        final ElementTable.Affinity affinity = table == null ? null : table.sects().get(art.school());
        // Moves resolved from a manual always take the orthodox alignment.
        final CultivationMethod.Alignment alignment = CultivationMethod.Alignment.ORTHODOX;
        return MoveResolver.resolve(access, new ComposedKey(taught.get().art(), move.id(),
                art.nativeOf(move),
                affinity == null ? Optional.empty() : Optional.of(affinity.element()),
                affinity == null ? Optional.empty() : affinity.variant(),
                alignment));
    }

    /**
     * The share of its weight a move's riders draw with. The held
     * {@code rider_full} signature pulls a partial weight toward full; a move
     * already at full weight is unchanged.
     */
    public static float weight(final MoveResolver.Resolved resolved, final LivingEntity caster) {
        float w = resolved.riderWeight();
        final float full = WeaponPaths.heldSignature(caster, "rider_full");
        if (full > 0.0F && w < 1.0F) {
            // Closes the gap to full by the signature share, capped at 1; weight 0.4 with
            // signature 0.5 becomes 0.7.
            w += (1.0F - w) * Math.min(1.0F, full);
        }
        return w;
    }

    /**
     * The damage multiplier a landed move carries: its {@code damage} riders,
     * plus armor ignoring (riders and the palm signature) that grows with the
     * target's armor value, capped at +80 %.
     */
    public static float damageFactor(final MoveResolver.@Nullable Resolved resolved, final LivingEntity caster,
                                     final LivingEntity target) {
        if (resolved == null) {
            return 1.0F;
        }
        final float scale = weight(resolved, caster);
        float mult = 1.0F + get(resolved.rider(), "damage") * scale
                + get(resolved.hand(), "damage") * scale;
        final float ignore = (get(resolved.rider(), "armor_ignore")
                + get(resolved.hand(), "armor_ignore")) * scale
                + palm(resolved, caster);
        if (ignore > 0.0F) {
            // Armor ignoring adds 4 % per armor point, capped at 80 % (20 armor), and the ignore
            // share itself caps at 1; ignore 0.5 against 10 armor gives a 1.2 multiplier.
            mult *= 1.0F + Math.min(1.0F, ignore) * Math.min(0.8F, target.getArmorValue() * 0.04F);
        }
        return mult;
    }

    /**
     * The held {@code palm_internal} signature for a move with hand riders;
     * zero for a move without them.
     */
    static float palm(final MoveResolver.Resolved resolved, final LivingEntity caster) {
        return resolved.hand().isEmpty() ? 0.0F : WeaponPaths.heldSignature(caster, "palm_internal");
    }

    /**
     * The reach multiplier of a piercing move: 1 plus the held
     * {@code pierce_length} signature. Any other move returns 1.
     */
    public static float pierceLength(final MoveResolver.@Nullable Resolved resolved, final LivingEntity caster) {
        if (resolved == null || resolved.role() != ArtManual.Role.PIERCE) {
            return 1.0F;
        }
        return 1.0F + WeaponPaths.heldSignature(caster, "pierce_length");
    }

    /**
     * Applies the move's riders, then its hand riders if it has any, to the
     * target it hit. With the {@code palm_internal} signature, a hit player
     * also takes internal injury scaled by the damage dealt.
     */
    public static void landed(final ServerLevel level, final LivingEntity caster, final LivingEntity target,
                              final MoveResolver.@Nullable Resolved resolved, final float base, final float dealt, final Optional<ElementTable.Element> element) {
        if (resolved == null) {
            return;
        }
        final float scale = weight(resolved, caster);
        final float wind = 1.0F + WeaponPaths.heldSignature(caster, "wind_rider");
        apply(level, caster, target, resolved.rider(), scale, wind, base, dealt, element);
        if (!resolved.hand().isEmpty()) {
            apply(level, caster, target, resolved.hand(), scale, wind, base, dealt, element);
        }
        // Internal injury from the palm signature bites players only.
        final float palmInternal = palm(resolved, caster);
        if (palmInternal > 0.0F && dealt > 0.0F && target instanceof Player && target.isAlive()) {
            InternalInjury.inflict(target,
                    Math.min(1.0F, palmInternal * dealt / Math.max(1.0F, target.getMaxHealth())),
                    System.currentTimeMillis(), InjuryRules.get(level.registryAccess()));
        }
    }

    static void apply(final ServerLevel level, final LivingEntity caster, final LivingEntity target, final Map<String, Float> x, final float w,
                      final float wind, final float base, final float dealt, final Optional<ElementTable.Element> element) {
        // A zero or negative weight disables every rider in the map, including heal and push.
        if (x.isEmpty() || w <= 0.0F) {
            return;
        }
        // Read once before any rider runs, so every later check uses the state from before this
        // hit.
        final boolean alive = target.isAlive();
        if (alive && get(x, "ignite") > 0.0F) {
            target.igniteForSeconds(get(x, "ignite") * w);
        }
        if (alive && get(x, "extinguish") > 0.0F) {
            target.clearFire();
        }
        effect(target, MobEffects.SLOWNESS, get(x, "slow"), get(x, "slow_s") * w);
        // The caster's physique poison level adds to the rider's, so a physique alone can poison
        // when a poison duration is set.
        effect(target, MobEffects.POISON, get(x, "poison") + Physiques.poisonLevel(caster), get(x, "poison_s") * w);
        // Control: staggers and stuns are a heavy slow, no_sprint a light one
        // that also stops the sprint.
        effect(target, MobEffects.SLOWNESS, 6.0F, (get(x, "stagger") + get(x, "stun")) * w);
        effect(target, MobEffects.SLOWNESS, 1.0F, get(x, "no_sprint") * w);
        if (alive && get(x, "no_sprint") > 0.0F) {
            target.setSprinting(false);
        }
        // Freezing adds frozen ticks, capped a little past the freeze threshold.
        if (alive && get(x, "freeze") > 0.0F) {
            // Frozen ticks never go more than 60 above the freeze threshold, so repeated hits
            // cannot stack an unbounded thaw time.
            target.setTicksFrozen(Math.min(target.getTicksRequiredToFreeze() + 60,
                    target.getTicksFrozen() + Math.round(get(x, "freeze") * w * Physiques.freezeFactor(caster))));
        }
        // A poison rider also lets the caster's physique spread its poison.
        if (alive && get(x, "poison") > 0.0F) {
            PhysiqueBody.spreadPoison(level, caster, target);
        }
        if (get(x, "blind") > 0.0F
                && level.getRandom().nextFloat() < (x.containsKey("blind_chance") ? get(x, "blind_chance") : 1.0F)) {
            effect(target, MobEffects.BLINDNESS, 1.0F, get(x, "blind") * w);
        }
        // Silence: a qi seal on the target for the rider's duration.
        if (alive && get(x, "silence") > 0.0F) {
            final long now = level.getGameTime();
            final Vec3 pos = target.position();
            MeridianSeals.set(target, MeridianSeals.get(target)
                    .with(MeridianMath.Effect.SEAL_QI,
                            now + Math.round(get(x, "silence") * w * T),
                            caster.getUUID(), 0, pos.x, pos.y, pos.z, level.dimension().identifier()));
        }
        // Heal: a share of the damage dealt goes back to the caster.
        final float heal = get(x, "heal") * w * dealt;
        if (heal > 0.0F && caster.isAlive()) {
            caster.heal(heal);
        }
        final Vec3 away = target.position().subtract(caster.position()).multiply(1, 0, 1);
        // When caster and target stand at the same spot the horizontal offset has no direction, so
        // the caster's flattened look vector stands in; it is not normalised.
        final Vec3 dir = away.lengthSqr() < 1.0E-6 ? caster.getLookAngle().multiply(1, 0, 1) : away.normalize();
        // Knockback counts for 80 % of push; the held wind_rider signature multiplies both, and 1
        // means no change.
        final float push = (get(x, "push") * w + get(x, "knockback") * w * 0.8F) * wind;
        if (alive && push > 0.0F) {
            target.push(dir.x * push * 0.5, 0.1, dir.z * push * 0.5);
        }
        if (alive && get(x, "pull") > 0.0F) { // pulled toward the caster
            final float pull = get(x, "pull") * w * wind;
            target.push(-dir.x * pull * 0.45, 0.05, -dir.z * pull * 0.45);
        }
        if (alive && get(x, "turn_away") > 0.0F) { // turned to face away from the caster
            // Yaw from the direction away from the caster, in the game's convention where yaw 0
            // faces +z.
            final float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
            target.setYRot(yaw);
            target.setYHeadRot(yaw);
        }

        final int needles = Math.round(get(x, "needles"));
        final float chain = get(x, "chain") * w;
        final float patch = get(x, "frost_patch") * w;
        // Area riders are skipped early so hits without them never query nearby entities.
        if (needles <= 0 && chain <= 0.0F && patch <= 0.0F) {
            return;
        }
        final double range = Math.max(Math.max(needles > 0 ? NEEDLE_RANGE : 0,
                chain > 0.0F ? x.containsKey("chain_range") ? get(x, "chain_range") : DEFAULT_CHAIN_RANGE : 0),
                patch > 0.0F ? FROST_RADIUS : 0);
        // The box grows by the largest radius any present rider needs, so one query serves
        // needles, chain and frost; each rider then filters by its own reach only where it checks
        // distance.
        final List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(range),
                e -> e != caster && e != target && e.isAlive() && !e.isAlliedTo(caster)
                        // A player caster's needles, chain and frost stay
                        // off spectators.
                        && !(caster instanceof Player && e instanceof Player p && p.isSpectator()));
        // Nearest first: the chain strikes near.getFirst() and needles take the first few, so
        // order decides who is hit.
        near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(target)));
        if (chain > 0.0F && !near.isEmpty()) {
            // The chain hit uses the undiminished base times the weighted chain magnitude, not the
            // damage dealt.
            CombatDamage.technique(level, caster, near.getFirst(), base * chain, element);
        }
        if (needles > 0) {
            final float share = x.containsKey("needle_share") ? get(x, "needle_share") : 0.3F;
            // Needles beyond the number of nearby entities are dropped; five needles with two
            // neighbours hit two.
            for (int i = 0; i < Math.min(needles, near.size()); i++) {
                // Each needle deals base times share times weight; with base 10, the default share
                // 0.3 and weight 0.5, that is 1.5.
                CombatDamage.technique(level, caster, near.get(i), base * share * w, element);
            }
        }
        if (patch > 0.0F) {
            effect(target, MobEffects.SLOWNESS, 1.0F, patch);
            for (final LivingEntity e : near) {
                // The query box is a square around the target's bounds, so the squared distance
                // check trims the patch to a 2-block radius.
                if (e.distanceToSqr(target) <= FROST_RADIUS * FROST_RADIUS) {
                    effect(e, MobEffects.SLOWNESS, 1.0F, patch);
                }
            }
        }
    }

    private static void effect(final LivingEntity target, final Holder<MobEffect> effect, final float level,
                               final float seconds) {
        // Levels under 1 mean no effect; the level is rounded and stored as amplifier level minus
        // 1, so 1.0 is the base effect.
        if (level < 1.0F || seconds <= 0.0F || !target.isAlive()) {
            return;
        }
        // Any positive duration lasts at least one tick.
        target.addEffect(new MobEffectInstance(effect, Math.max(1, Math.round(seconds * T)), Math.round(level) - 1));
    }

    /** Search radii around the target for needles, the default chain and the frost patch. */
    static final double NEEDLE_RANGE = 6.0;
    static final double DEFAULT_CHAIN_RANGE = 4.0;
    static final double FROST_RADIUS = 2.0;

    private static float get(final Map<String, Float> x, final String key) {
        return x.getOrDefault(key, 0.0F);
    }
}
