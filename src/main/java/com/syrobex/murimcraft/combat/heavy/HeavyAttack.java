package com.syrobex.murimcraft.combat.heavy;

import com.syrobex.murimcraft.body.BodyTraining;
import com.syrobex.murimcraft.cine.Cinematics;
import com.syrobex.murimcraft.combat.chain.AttackChains;
import com.syrobex.murimcraft.combat.charge.ChargeModel;
import com.syrobex.murimcraft.combat.charge.ChargeServer;
import com.syrobex.murimcraft.combat.guard.Guard;
import com.syrobex.murimcraft.combat.guard.GuardItems;
import com.syrobex.murimcraft.combat.guard.GuardRules;
import com.syrobex.murimcraft.combat.motion.Impulses;
import com.syrobex.murimcraft.combat.motion.Motion;
import com.syrobex.murimcraft.combat.motion.MotionMath;
import com.syrobex.murimcraft.combat.motion.WeaponSweep;
import com.syrobex.murimcraft.combat.style.MartialStyle;
import com.syrobex.murimcraft.combat.style.Styles;
import com.syrobex.murimcraft.compat.combat.CombatModCompat;
import com.syrobex.murimcraft.cultivation.Pressure;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.WeaponPath;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.mixin.AttackStrengthAccessor;
import com.syrobex.murimcraft.npc.NpcStyleCombat;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.SweepAttackEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Charged heavy strikes.
 *
 * <p>A released charge sweeps the weapon along a traced path over
 * {@link #ACTIVE_TICKS} ticks. Every body the path crosses with a clear line
 * from the pivot is struck once, through the vanilla attack path, with damage
 * scaled by charge and momentum and an armed guard break. Afterwards the
 * attacker sits in a recovery window that is shorter when the strike landed.
 *
 * <p>A charged blow that is blocked by a shield either disables it (mace) or
 * pushes the blocker back.
 */
public final class HeavyAttack {

    /** Below this charge a release counts as a weak tap. */
    public static final float WEAK = 0.25F;

    /**
     * Charge added to a lunge release; not read anywhere in this class.
     */
    public static final float LUNGE_BONUS_CHARGE = 0.5F;

    /** Ticks over which a strike sweeps its path. */
    public static final int ACTIVE_TICKS = 2;
    /** Recovery ticks after a strike that hit and was not parried. */
    public static final int RECOVERY_HIT = 6;
    /** Recovery ticks after a strike that missed or was parried. */
    public static final int RECOVERY_MISS = 10;

    /** How long a charged mace blow disables the shield that blocked it. */
    public static final float SHIELD_DISABLE_SECONDS = 5.0F;

    /** How far a charged blow pushes a shield it does not disable. */
    public static final double SHIELD_PUSH_BLOCKS = 1.0;
    /** Below this food level the forward kick of a release is halved. */
    public static final int SPRINT_FOOD = 7;
    /**
     * Not read anywhere in this class.
     */
    public static final float STRAIN = 0.20F;

    private static final Identifier DAMAGE_ID = Identifier.fromNamespaceAndPath("murimcraft", "heavy_attack");
    /**
     * Strikes still sweeping; entries leave in finish or when the attacker is removed or dead.
     */
    private static final List<Strike> ACTIVE = new ArrayList<>();
    /**
     * The strike whose hit is being delivered right now, read by the shield and sweep listeners
     * during the vanilla attack call; null outside strike.
     */
    private static @Nullable Strike current;
    /** Upward speed per unit of charge for a leap-plunge chop released from the ground. */
    public static final double LEAP_HOP = 0.45;

    /** One released strike being traced. */
    static final class Strike {
        final LivingEntity attacker;
        final float charge;
        final float yaw;
        final float pitch;
        final WeaponPath.Combat combat;
        final ItemStack weapon;
        /**
         * Bodies already struck by this strike, so a body crossed by both sweep steps takes one
         * blow.
         */
        final Set<LivingEntity> hit = new HashSet<>();
        int tick;
        boolean parried;
        /** The target that blocked the current hit with a real shield, if any (see {@code shield}). */
        @Nullable LivingEntity shielded;

        /**
         * Yaw and pitch are frozen at release, so the path follows the aim at release even if the
         * attacker turns mid-sweep.
         */
        Strike(LivingEntity attacker, float charge, WeaponPath.Combat combat, ItemStack weapon) {
            this.attacker = attacker;
            this.charge = charge;
            this.combat = combat;
            this.weapon = weapon;
            this.yaw = attacker.getYHeadRot();
            this.pitch = attacker.getXRot();
        }
    }

    private HeavyAttack() {
    }

    public static void register() {
        ChargeServer.handler(ChargeModel.Kind.HEAVY, new ChargeServer.Handler() {
            public boolean canStart(LivingEntity e) {
                return canCharge(e);
            }

            public void started(LivingEntity e) {
                if (e.level() instanceof ServerLevel level) NpcStyleCombat.foeHeavy(level, e);
            }

            public void release(LivingEntity e, float charge) {
                HeavyAttack.release(e, charge);
            }

            public float rate(LivingEntity e) {
                return Styles.of(e).heavy().chargeRate();
            }
        });

        // Only pays for the timing section when a strike is in flight.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            if (!ACTIVE.isEmpty()) {
                long t0 = TickTimings.open();
                tick();
                TickTimings.close(Section.OTHER, t0);
            }
        });
        // LOW: read the block after higher-priority listeners have settled it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, HeavyAttack::shield);
        NeoForge.EVENT_BUS.addListener(HeavyAttack::noVanillaSweep);
        // Strikes in flight do not survive the server.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            ACTIVE.clear();
            current = null;
        });
    }

    /** Whether this stack can throw a heavy strike. */
    public static boolean weapon(ItemStack stack) {
        // Kinetic weapons are excluded, and the whole feature is off when the combat compat turns
        // guard off.
        return !stack.isEmpty() && stack.is(GuardItems.WEAPONS)
                && !stack.has(DataComponents.KINETIC_WEAPON) && !CombatModCompat.guardOff();
    }

    public static boolean canCharge(LivingEntity e) {
        if (!e.isAlive() || e.isSpectator() || !weapon(e.getMainHandItem()) || e.isUsingItem()
                || e.isPassenger() || recovering(e)) return false;
        return !(e instanceof ServerPlayer p && (Cinematics.locked(p) || Pressure.paralysed(p)));
    }

    /** Until the recovery passes, no new heavy strike can be charged. */
    public static boolean recovering(LivingEntity e) {
        // Without the attachment the entity has never released a heavy strike and is not
        // recovering.
        return e.hasData(HeavyState.TYPE) && e.level().getGameTime() < e.getData(HeavyState.TYPE).recoverUntil;
    }

    /** The charge of the strike this entity is delivering right now, or {@code -1} when it isn't. */
    public static float striking(LivingEntity e) {
        Strike s = current;
        return s != null && s.attacker == e ? s.charge : -1.0F;
    }

    /** The combat profile of this stack's weapon path, or the default when it has none. */
    public static WeaponPath.Combat combat(LivingEntity e, ItemStack stack) {
        Identifier id = WeaponPaths.pathOf(e.level().registryAccess(), stack);
        WeaponPath path = id == null ? null : WeaponPaths.path(e.level().registryAccess(), id);
        return path == null ? WeaponPath.Combat.DEFAULT : path.combat();
    }

    /** A direct spear-type hit from an attacker holding the qiang. */
    public static boolean qiangBlow(DamageSource s) {
        return s.is(DamageTypes.SPEAR) && s.getEntity() instanceof LivingEntity attacker
                && s.getDirectEntity() == attacker
                && attacker.getMainHandItem().is(MurimItems.QIANG.get());
    }

    /**
     * The heavy motion as this entity's martial style throws it: the style's
     * motion overrides the weapon's where it maps to one.
     */
    static WeaponPath.Combat styled(LivingEntity e, WeaponPath.Combat combat) {
        // Style motions with no mapping fall through to null and keep the weapon path's own
        // motion.
        WeaponPath.HeavyMotion motion = switch (Styles.of(e).heavy().motion()) {
            case CIRCLE_CUT, FLURRY -> WeaponPath.HeavyMotion.SWEEP;
            case STEP_STRIKE, CIRCLE_PUSH -> WeaponPath.HeavyMotion.PALM;
            case LEAP_PLUNGE, PLUNGE -> WeaponPath.HeavyMotion.CHOP;
            case ROOTED_PALM -> WeaponPath.HeavyMotion.PALM;
            case COMMITTED_CUT -> WeaponPath.HeavyMotion.CHOP;
            case LUNGE -> WeaponPath.HeavyMotion.LUNGE;
            case WHIRL -> WeaponPath.HeavyMotion.SWEEP;
            case POINT_STRIKE, THRUST -> WeaponPath.HeavyMotion.JAB;
            default -> null;
        };
        return motion == null || motion == combat.heavyMotion()
                ? combat : combat.withHeavyMotion(motion);
    }

    /** Damage multiplier of a strike at this charge; weak taps are unscaled. */
    public static float chargeFactor(float charge) {
        // Example: charge 0.5 gives 1.3, charge 1.0 gives 1.6, charge 0.2 gives 1.0; values above
        // 1 are clamped.
        return charge < WEAK ? 1.0F : 1.0F + 0.6F * Math.clamp(charge, 0.0F, 1.0F);
    }

    /** The armed guard break of a strike: the class power scaled up by charge. */
    public static float breakPower(float classPower, float charge) {
        // Unlike chargeFactor there is no weak cutoff; example: power 2 at charge 0.5 gives 2.6.
        return classPower * (1.0F + 0.6F * Math.clamp(charge, 0.0F, 1.0F));
    }

    /**
     * Forward travel a release adds to the attacker, by motion and charge;
     * nothing below {@link #WEAK}.
     */
    public static double kick(WeaponPath.HeavyMotion motion, float charge) {
        if (charge < WEAK) return 0.0;
        float c = Math.clamp(charge, 0.0F, 1.0F);
        return switch (motion) {
            // Example: full charge gives 1.0, and the minimum charged lunge at 0.25 gives about
            // 0.6.
            case LUNGE -> 0.46 + 0.54 * c;    // the whole body goes in behind the point
            case STEP_CUT, PALM -> 0.30 * c;
            case JAB -> 0.20 * c;
            case CHOP -> 0.10 * c;
            case SWEEP, SNAP -> 0.0;
        };
    }

    /** The shape of sweep a heavy motion traces. */
    static WeaponSweep.Kind sweepKind(WeaponPath.HeavyMotion m) {
        return switch (m) {
            case LUNGE, JAB -> WeaponSweep.Kind.THRUST;
            case PALM -> WeaponSweep.Kind.PALM;
            default -> WeaponSweep.Kind.ARC;
        };
    }

    /** How far, in degrees, either side of the aim an arc motion swings. */
    static double arc(WeaponPath.HeavyMotion m) {
        return switch (m) {
            case CHOP -> 20.0;
            case STEP_CUT -> 55.0;
            case SWEEP -> 95.0;
            case SNAP -> 40.0;
            default -> 0.0;
        };
    }

    /** Releases a charged strike: kick, costs, effects, recovery, and the first sweep step. */
    public static void release(LivingEntity e, float charge) {
        if (!(e.level() instanceof ServerLevel level)) return;
        ItemStack weapon = e.getMainHandItem();
        WeaponPath.Combat combat = styled(e, combat(e, weapon));
        Strike s = new Strike(e, charge, combat, weapon);
        AttackChains.reset(e);

        // Forward travel, scaled by the style's travel factor.
        MartialStyle.Heavy verb = Styles.of(e).heavy();
        double kick = kick(combat.heavyMotion(), charge) * verb.travel();
        if (kick > 0.0 && !e.isPassenger() && !e.isFallFlying()) {
            // Water and hunger shorten the kick.
            boolean slowed = e.isInWater();
            if (slowed) kick *= 0.3;
            if (e instanceof Player pl && !pl.isCreative() && pl.getFoodData().getFoodLevel() < SPRINT_FOOD) {
                kick *= 0.5;
            }

            Vec3 d = WeaponSweep.direction(s.yaw, 0.0F);
            Vec3 cur = e.getDeltaMovement();
            Vec3 propelled = Styles.heavyKick(e);
            // Each axis contribution is capped at 1.5 before the style's propulsion is added, then
            // the sum is capped again below.
            double x = cur.x + d.x * Math.min(kick, 1.5) + propelled.x;
            double z = cur.z + d.z * Math.min(kick, 1.5) + propelled.z;
            // Cap the resulting horizontal speed.
            double sum = Math.sqrt(x * x + z * z);
            if (sum > 1.5) {
                x *= 1.5 / sum;
                z *= 1.5 / sum;
            }
            double y = cur.y;
            // A leap-plunge chop from the ground hops up with the charge.
            if (combat.heavyMotion() == WeaponPath.HeavyMotion.CHOP
                    && verb.motion() == Motion.Kind.LEAP_PLUNGE && e.onGround()) {
                // Replaces vertical speed rather than adding to it; example: full charge gives
                // 0.45.
                y = LEAP_HOP * charge;
            }
            Impulses.set(e, new Vec3(x, y, z));
            // A lunge clears any fall built up so far.
            if (combat.heavyMotion() == WeaponPath.HeavyMotion.LUNGE) e.fallDistance = 0.0;
        }
        if (e instanceof Player pl && !pl.isCreative()) {
            // Example: charge 1.0 costs 2.5 exhaustion; a weak tap costs 0.1.
            pl.causeFoodExhaustion(charge < WEAK ? 0.1F : 1.0F + 1.5F * charge);
        }

        // A charged release counts toward body training.
        if (e instanceof ServerPlayer sp && charge >= WEAK) {
            BodyTraining.add(sp, "blows_landed", 0.0F, 0.0F, STRAIN);
        }

        e.swing(InteractionHand.MAIN_HAND, weapon.getAttackAnimation(), true);
        boolean thrust = sweepKind(combat.heavyMotion()) == WeaponSweep.Kind.THRUST;
        level.playSound(null, e.getX(), e.getY(), e.getZ(),
                thrust ? SoundEvents.SPEAR_ATTACK.value() : SoundEvents.PLAYER_ATTACK_SWEEP,
                e.getSoundSource(), 0.9F, charge < WEAK ? 1.2F : 0.85F + 0.1F * (1.0F - charge));
        // A charged strike on the ground kicks up dust of the block underfoot.
        if (charge >= WEAK && e.onGround()) dust(level, e);

        // Assumes a miss until finish sets the real recovery, so a strike cut short by the
        // attacker's death still blocks recharging.
        e.getData(HeavyState.TYPE).recoverUntil =
                level.getGameTime() + ACTIVE_TICKS + RECOVERY_MISS;
        NpcStyleCombat.heavyReleased(e);
        ACTIVE.add(s);
        // The first step runs now, so with two active ticks the second runs on the next server
        // tick.
        step(level, s);                           // it lands in the release tick
    }

    /** Dust particles of the block under the entity. */
    private static void dust(ServerLevel level, LivingEntity e) {
        BlockState ground = level.getBlockState(e.blockPosition().below());
        if (ground.isAir()) return;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                e.getX(), e.getY() + 0.05, e.getZ(), 8, 0.25, 0.02, 0.25, 0.1);
    }

    private static void tick() {
        // Iterates a copy because step may call finish, which removes from ACTIVE.
        for (Strike s : new ArrayList<>(ACTIVE)) {
            if (!s.attacker.isRemoved() && s.attacker.isAlive() && s.attacker.level() instanceof ServerLevel level) {
                if (s.tick < ACTIVE_TICKS) step(level, s);
            } else {
                ACTIVE.remove(s);
            }
        }
    }

    /**
     * One step of the sweep: the weapon is traced from where the last step ended
     * to where this one leaves it. Each body is struck at most once per strike,
     * and only with a clear line from the pivot.
     */
    static void step(ServerLevel level, Strike s) {
        LivingEntity e = s.attacker;
        // Fractions of the sweep this step covers: 0 to 0.5, then 0.5 to 1.
        double f0 = s.tick / (double) ACTIVE_TICKS;
        double f1 = (s.tick + 1) / (double) ACTIVE_TICKS;
        // Incremented before tracing so finish below sees the updated count.
        s.tick++;

        AttackRange range = e.getAttackRangeWith(s.weapon);
        // Reach is the weapon's own attack range.
        double reach = range.effectiveMaxRange(e) + range.hitboxMargin();
        // Only thrusts keep the minimum range; arcs and palms trace from the pivot.
        double min = Math.max(0.0F, range.effectiveMinRange(e) - range.hitboxMargin());
        WeaponPath.HeavyMotion m = s.combat.heavyMotion();
        WeaponSweep.Kind kind = sweepKind(m);
        // A palm strike never reaches past 1.8 blocks plus the margin.
        if (kind == WeaponSweep.Kind.PALM) reach = Math.min(reach, 1.8 + range.hitboxMargin());
        double arc = arc(m);
        Vec3 pivot = WeaponSweep.pivot(e.getEyePosition(), s.yaw,
                e.getMainArm() == HumanoidArm.LEFT);
        List<WeaponSweep.Segment> segs = WeaponSweep.segments(kind,
                pivot, s.yaw, s.pitch, reach,
                kind == WeaponSweep.Kind.THRUST ? min : 0.0, arc, -arc, f0, f1);
        if (!segs.isEmpty()) {
            double radius = s.combat.capsule();
            AABB box = WeaponSweep.bounds(segs, radius);
            List<LivingEntity> bodies = level.getEntitiesOfClass(LivingEntity.class, box, candidate ->
                    candidate != e && candidate.isAlive() && !candidate.isSpectator()
                            && !e.isAlliedTo(candidate) && !s.hit.contains(candidate));
            for (LivingEntity t : bodies) {
                // The bounding box is a coarse filter; this test checks the actual capsule against
                // the segments.
                if (!WeaponSweep.hits(t.getBoundingBox(), radius, segs)) continue;
                Vec3 at = WeaponSweep.contact(t.getBoundingBox(), segs);
                // Any block collider between pivot and contact point stops the hit.
                if (level.clip(new ClipContext(pivot, at, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, e)).getType() != HitResult.Type.MISS) continue;
                s.hit.add(t);
                strike(level, s, t);
            }
        }
        if (s.tick >= ACTIVE_TICKS) finish(level, s);
    }

    /** One body, struck. */
    static void strike(ServerLevel level, Strike s, LivingEntity t) {
        LivingEntity e = s.attacker;
        GuardRules rules = GuardRules.of(level.registryAccess());

        // The armed guard break rides on a charged blow.
        if (s.charge >= WEAK) {
            // Raises the guard break for this blow only; the finally block restores the melee
            // power.
            Guard.armBreak(e, breakPower(s.combat.guardBreak(), s.charge));
        }

        // Momentum scales damage by closing speed; weak taps get none.
        // A falling mace scales with the fall instead, capped at twelve blocks.
        float momentum;
        if (s.weapon.is(Items.MACE) && e.fallDistance > 1.5) {
            // Example: a 6-block fall gives 2.5; beyond 12 blocks it stays at 4.0.
            momentum = 1.0F + 0.25F * (float) Math.min(e.fallDistance, 12.0);
        } else {
            momentum = MotionMath.momentum(s.combat.momentum(),
                    1.0F, s.charge < WEAK ? 0.0F : Guard.closingSpeed(e, t));
        }
        float scale = chargeFactor(s.charge) * momentum;
        AttributeInstance damage = e.getAttribute(Attributes.ATTACK_DAMAGE);
        long now = level.getGameTime();
        // Saves the enclosing strike so a nested delivery restores it on return.
        Strike outer = current;
        current = s;
        // Cleared per target so a shield block from an earlier target is not reused.
        s.shielded = null;
        try {
            if (damage != null) {
                // Removed first so a leftover modifier cannot stack; ADD_MULTIPLIED_TOTAL of scale
                // - 1 multiplies total damage by scale.
                damage.removeModifier(DAMAGE_ID);
                if (scale != 1.0F) {
                    damage.addTransientModifier(new AttributeModifier(DAMAGE_ID, scale - 1.0F,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            }
            // Delivered through the vanilla attack path. A player's attack strength is
            // forced full so the blow is not weakened by cooldown.
            if (e instanceof Player p) {
                ((AttackStrengthAccessor) p).murimcraft$setAttackStrengthTicker(1000);
                openingLight(e, t);
                p.attack(t);
            } else if (e instanceof Mob mob && damage != null) {
                openingLight(e, t);
                // A mob without an attack-damage attribute is not attacked at all.
                mob.doHurtTarget(level, t);
            }
        } finally {
            if (damage != null) damage.removeModifier(DAMAGE_ID);
            current = outer;
            Guard.armBreak(e, rules.breaks().meleePower());
        }

        // A parry recorded this same game tick marks the whole strike parried, which also denies
        // the short recovery.
        if (Guard.lastParry(t) == now) {
            s.parried = true;
        } else if (s.charge >= WEAK && t.getLastHurtByMob() == e && t.hurtTime > 0) {
            Styles.heavyLanded(e, t);
        }

        Vec3 away = new Vec3(t.getX() - e.getX(), 0.0, t.getZ() - e.getZ());
        // Falls back to the frozen aim when attacker and target share a horizontal position,
        // avoiding normalizing a zero vector.
        away = away.lengthSqr() < 1.0E-6 ? WeaponSweep.direction(s.yaw, 0.0F) : away.normalize();

        if (s.shielded == t && s.charge >= WEAK) {
            // A charged blow on a raised shield: a mace disables it, anything else
            // pushes the blocker back.
            ItemStack shield = t.getUseItem();
            BlocksAttacks blocks = shield.get(DataComponents.BLOCKS_ATTACKS);
            if (s.weapon.is(Items.MACE) && blocks != null) {
                blocks.disable(level, t, SHIELD_DISABLE_SECONDS, shield);
            } else {
                push(t, away, MotionMath.kickFor(SHIELD_PUSH_BLOCKS, 0.546));
            }
        } else if (s.combat.heavyMotion() == WeaponPath.HeavyMotion.SWEEP
                && s.charge >= WEAK && !s.parried) {
            // A charged sweep shoves what it hits, scaled by charge.
            push(t, away, 0.25 * s.charge);
        }
    }

    /**
     * When this attacker was the target's last attacker, shorten the target's
     * remaining invulnerability to 10 ticks so the blow is not swallowed.
     */
    private static void openingLight(LivingEntity e, LivingEntity t) {
        if (t.getLastHurtByMob() == e && t.getInvulnerableTime() > 10) {
            t.setInvulnerableTime(10);
        }
    }

    /** Shoves the target horizontally along {@code away}, with at least a small lift. */
    private static void push(LivingEntity t, Vec3 away, double speed) {
        Vec3 v = t.getDeltaMovement();
        // Vertical speed is raised to at least 0.1 but never lowered.
        t.setDeltaMovement(v.x + away.x * speed, Math.max(v.y, 0.1), v.z + away.z * speed);
        // Forces the new velocity to be sent, since it is set outside the normal knockback path.
        t.syncVelocity = true;
    }

    private static void finish(ServerLevel level, Strike s) {
        ACTIVE.remove(s);
        LivingEntity e = s.attacker;
        // A strike that hit nothing, or was parried, recovers the full 0.5 s.
        int recovery = s.hit.isEmpty() || s.parried ? RECOVERY_MISS : RECOVERY_HIT;
        e.getData(HeavyState.TYPE).recoverUntil = level.getGameTime() + recovery;
        if (e instanceof Player p) {
            p.resetAttackStrengthTicker();
        }
    }

    /**
     * Notes when the strike currently being delivered is blocked by a real
     * shield, so {@code strike} can disable it or push the blocker.
     */
    private static void shield(LivingShieldBlockEvent e) {
        Strike s = current;
        // Ignores blocks outside a heavy strike and blocks of damage from anyone but the current
        // attacker.
        if (s == null || !e.getBlocked() || e.getDamageSource().getEntity() != s.attacker) return;
        LivingEntity t = e.getEntity();
        // Only an item that blocks attacks and isn't a guard item counts as a shield.
        if (t.isUsingItem() && !GuardItems.guards(t.getUseItem())
                && t.getUseItem().has(DataComponents.BLOCKS_ATTACKS)) {
            s.shielded = t;
        }
    }

    /** Heavy strikes trace their own sweep, so vanilla's sweep attack is suppressed for them. */
    private static void noVanillaSweep(SweepAttackEvent e) {
        Strike s = current;
        if (s != null && s.attacker == e.getEntity()) e.setSweeping(false);
    }

    public static int active() {
        return ACTIVE.size();
    }
}
