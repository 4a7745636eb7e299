package com.syrobex.murimcraft.combat.motion;

import com.syrobex.murimcraft.combat.ActiveCast;
import com.syrobex.murimcraft.combat.ActiveCasts;
import com.syrobex.murimcraft.combat.Archetypes;
import com.syrobex.murimcraft.combat.CombatState;
import com.syrobex.murimcraft.combat.HitShape;
import com.syrobex.murimcraft.combat.footwork.FootworkSlot;
import com.syrobex.murimcraft.combat.guard.Guard;
import com.syrobex.murimcraft.combat.guard.GuardItems;
import com.syrobex.murimcraft.combat.guard.GuardMath;
import com.syrobex.murimcraft.combat.guard.GuardRules;
import com.syrobex.murimcraft.combat.guard.QiParry;
import com.syrobex.murimcraft.combat.heavy.HeavyAttack;
import com.syrobex.murimcraft.combat.style.MartialStyle;
import com.syrobex.murimcraft.combat.style.StyleSignature;
import com.syrobex.murimcraft.combat.style.Styles;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Pressure;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.Feel;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.WeaponPath;
import com.syrobex.murimcraft.domain.DomainManager;
import com.syrobex.murimcraft.npc.NpcStyleCombat;
import com.syrobex.murimcraft.physique.Physiques;
import com.syrobex.murimcraft.qinggong.FlightAttachments;
import com.syrobex.murimcraft.qinggong.FlightMode;
import com.syrobex.murimcraft.qinggong.FlightServer;
import com.syrobex.murimcraft.qinggong.QinggongLeap;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwingAnimationType;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jspecify.annotations.Nullable;

/**
 * Server-side driver for {@link Motion}s — the one place a move's wind-up, its release kick, its
 * sweeps across the ticks, its weight, its recovery and its combo window are all honoured.
 *
 * <p>{@link #prepare} builds the run from a cast, {@link #timeline} lengthens the cast to cover it,
 * {@link #tick} carries it out, {@link #end} lets go.
 */
public final class MotionRunner {

    /**
     * Per-cast motion state. The final fields are fixed when the run is prepared; the rest is
     * written as the run ticks, so one Run belongs to one cast and is never shared between casts.
     */
    public static final class Run {
        public final Motion motion;
        public final MartialStyle style;
        public final Layers.Layer layer;
        public final int realm;
        public final float q;
        public float band;
        public final boolean bodyOnly;
        public final float clamp;

        /**
         * Zero until release() sets them at active tick 0, so nothing may read the direction, kick
         * or aim before then.
         */
        Vec3 dir = Vec3.ZERO;
        Vec3 kick = Vec3.ZERO;
        Vec3 vel = Vec3.ZERO;
        float yaw, pitch;
        int sustainLeft;
        boolean released, bitten, paidDurability;
        /**
         * Starts at negative infinity so the first Math.max in plunge() or the assignment at
         * release always replaces it.
         */
        double peakY = Double.NEGATIVE_INFINITY;
        boolean plunged, struckGround;
        public @Nullable Vec3 landedAt;
        int stepsLeft, nextStep;
        double stepKick;
        /**
         * side flips before each zigzag step, so the first zigzag step goes to the -1 side.
         */
        int side = 1, recoveryTotal;
        boolean zigzag;
        int pass;
        boolean withdrawn;
        boolean wide;
        public boolean qiForm;

        Run(Motion motion, MartialStyle style, Layers.Layer layer, int realm, float q, boolean bodyOnly,
                float clamp) {
            this.motion = motion;
            this.style = style;
            this.layer = layer;
            this.realm = realm;
            this.q = q;
            this.bodyOnly = bodyOnly;
            this.clamp = clamp;
        }

        public Motion.Kind kind() {
            return motion.kind();
        }

        /**
         * Whether this cast's archetype leaves the body rather than striking in place.
         *
         * <p>A flick throw always releases and a body-only cast never does; a strike releases only
         * when wide, and a choosable archetype only in its qi form.
         */
        public boolean releases(Technique.Archetype a) {
            if (kind() == Motion.Kind.FLICK_THROW) {
                return true;
            }
            if (bodyOnly) return false;
            if (a == Technique.Archetype.STRIKE) return wide;
            if (CastForms.choosable(a)) return qiForm && Layers.releases(a, layer, realm);
            return Layers.releases(a, layer, realm);
        }

        /**
         * Whether this run throws the body rather than the body's qi.
         */
        public boolean physicalThrow() {
            return kind() == Motion.Kind.FLICK_THROW && (bodyOnly || layer.martial());
        }
    }

    private MotionRunner() {
    }

    /**
     * Weak keys, so an entity that is unloaded or dies drops out of the set without an explicit
     * remove. The set is guarded by its own monitor because WeakHashMap is not thread-safe.
     */
    private static final Set<LivingEntity> EXEMPT =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** Marks {@code e} as exempt. */
    public static void exempt(LivingEntity e) {
        synchronized (EXEMPT) { EXEMPT.add(e); }
    }

    public static boolean exempted(LivingEntity e) {
        // The isEmpty check returns early in the common case of no exempt entities.
        synchronized (EXEMPT) { return !EXEMPT.isEmpty() && EXEMPT.contains(e); }
    }

    /**
     * Damage listener for an active guard stance. It returns early, leaving the damage unchanged,
     * during wind-up or recovery, for non-living sources, while the domain is hurting, and for
     * shield-bypassing or unblockable damage.
     */
    private static void guardArt(LivingIncomingDamageEvent e) {
        LivingEntity d = e.getEntity();
        if (!(d.level() instanceof ServerLevel lvl)) return;
        var active = ActiveCasts.current(lvl, d);
        if (active == null || active.motion == null) return;
        if (active.motion.kind() != Motion.Kind.GUARD || active.recovering || active.activeTick() < 0) return;
        var src = e.getSource();
        if (!(src.getEntity() instanceof LivingEntity attacker)) return;
        if (DomainManager.hurting()) return;
        if (src.is(DamageTypeTags.BYPASSES_SHIELD) || src.is(GuardItems.UNBLOCKABLE)) return;

        GuardRules rules = GuardRules.of(lvl.registryAccess());
        // Technique damage is only partly guarded; the share is fixed by the guard's realm. A
        // share of zero or less means the guard does nothing against it.
        float tech = src.is(GuardItems.TECHNIQUE)
                ? GuardMath.techniqueShare(active.motion.realm, rules.technique().infused(),
                        rules.technique().gang())
                : 1f;
        if (tech <= 0f) return;
        // Prefers the source position so that a projectile is judged from where it hit, not from
        // where its shooter stands.
        Vec3 from = (src.getSourcePosition() != null ? src.getSourcePosition() : attacker.position())
                .subtract(d.position());
        Vec3 look = d.getLookAngle();
        Vec3 f = new Vec3(from.x, 0, from.z), l = new Vec3(look.x, 0, look.z);
        // Directions are flattened to the horizontal plane, so an attacker straight above or
        // below, or a caster looking straight up or down, cannot be guarded.
        if (f.lengthSqr() < 1.0E-6 || l.lengthSqr() < 1.0E-6) return;
        GuardRules.PathGuard pg = rules.path(WeaponPaths.heldPath(d));
        // The dot product is clamped to [-1, 1] because rounding can push it just outside, where
        // acos returns NaN.
        double angle = Math.acos(Math.clamp(f.normalize().dot(l.normalize()), -1, 1));
        if (!GuardMath.inFront(angle, pg.angle())) return;

        // The parry window is the path's parry ticks plus GUARD_ART_PARRY, combined with the
        // style's parry ticks. A hit on an active tick up to that limit is parried and cancelled
        // outright; a later hit is only reduced.
        int parry = GuardMath.parryWindow(pg.parryTicks() + GUARD_ART_PARRY,
                active.motion.style.guard().parryTicks());
        // Damage whose direct entity is not the attacker, such as a thrown or fired entity, counts
        // as a projectile even without the projectile tag.
        boolean proj = src.is(DamageTypeTags.IS_PROJECTILE) || src.getDirectEntity() != attacker;
        if (active.activeTick() <= parry) {
            e.setCanceled(true);
            Guard.parryBy(lvl, d, attacker, proj);
            QiParry.parried(lvl, d, attacker, src, e.getAmount(), active.motion.realm,
                    d.getMainHandItem().isEmpty() && active.motion.realm >= QIPARRY_HAND_RETURN);
            return;
        }
        float red = GuardMath.reduction(pg.reduction(),
                active.motion.style.guard().reduction(), BodyHooks.external(d),
                rules.body().reductionPerRung(), rules.maxReduction());
        // The reduction is scaled by the technique share. For example, a reduction of 0.6 with a
        // share of 0.5 leaves 70% of the damage.
        e.setAmount(e.getAmount() * (1f - red * tech));
    }

    /** Half-angle of the cone a leap plunge aims into. */
    public static final double PLUNGE_AIM_DEG = 45.0;
    /** Radius of a plunge's landing blow. */
    public static final double PLUNGE_RADIUS = 1.2;
    /** Extra parry ticks a guard stance adds to the path's own. */
    public static final int GUARD_ART_PARRY = 2;
    /** Arc from which a qi-form strike counts as wide — see {@link Run#releases}. */
    public static final float WIDE_ARC = 180;
    /** Realm an empty hand needs for the bare-hand qi parry. */
    public static final int QIPARRY_HAND_RETURN = 5;
    /** Capsule radius of a palm sweep. */
    public static final double PALM_CAPSULE = 0.75;
    private static final Identifier ROOT = Identifier.fromNamespaceAndPath("murimcraft", "motion_root");
    private static final Identifier STEP = Identifier.fromNamespaceAndPath("murimcraft", "motion_step");
    /** Slow while the weight is gathered. */
    public static final double WINDUP_SLOW = 0.5;
    /** Slow while it is given back. */
    public static final double RECOVERY_SLOW = 0.6;
    /** The share of the caster's momentum kept after a biting blow lands. */
    public static final double BITE = 0.35;
    /** Ticks between successive steps of a dash chain. */
    public static final int STEP_GAP = 3;

    public static void register() {
        // HIGH priority so the guard can cancel or reduce the damage before normal-priority
        // listeners see the amount.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, MotionRunner::guardArt);
    }

    /**
     * Build the run for a cast, or null when the technique has no motion or it does not resolve for
     * the held weapon path.
     */
    public static @Nullable Run prepare(ServerLevel level, LivingEntity caster, Technique t, Progression prog,
            int realm, boolean bodyOnly, Identifier asked, Identifier learned) {
        if (t.motion().isEmpty()) return null;
        // The motion resolves against the held weapon path, so the same technique can resolve to
        // null for one weapon and to a motion for another.
        Motion m = Motion.resolve(level.registryAccess(), t.motion().get(), WeaponPaths.heldPath(caster));
        if (m == null) return null;
        var rules = prog.techniqueRules();
        Layers.Layer layer = Layers.of(realm);
        // A body-only cast carries no qi share at all. Otherwise the share is the layer's share
        // for this realm times the caster's circulation.
        float q = bodyOnly ? 0 : Layers.share(rules.layerShare(), realm) * Circulation.qiShare(caster);
        var r = new Run(m, Styles.of(caster), layer, realm, q, bodyOnly, rules.motionClamp());
        r.qiForm = CastForms.qiForm(caster, t, m, realm, bodyOnly, asked, learned, r.style);
        return r;
    }

    /**
     * The cast's timeline reshaped to hold the whole motion: the wind-up stretches with the style
     * and the active window holds open as long as the move needs.
     */
    public static Feel.Timeline timeline(Run r, Technique t, Feel.Timeline feel, double forwardFactor) {
        Motion.Move m = r.motion.move();
        // A body-form choosable cast takes its timing from the motion alone.
        boolean lifted = !r.qiForm && CastForms.choosable(t.archetype()) && r.kind() != Motion.Kind.FLICK_THROW;
        // The motion's wind-up is stretched by the style's wind-up multiplier, and never comes out
        // shorter than the feel's own wind-up unless the cast is lifted.
        int windup = Math.max(lifted ? 0 : feel.windup(), Math.round(m.windup() * r.style.moves().windup()));
        int active = Math.max(lifted ? 0 : feel.active(), m.active());
        if (t.archetype() == Technique.Archetype.DASH && m.kind() == Motion.Kind.STEP) {
            // The active window has to cover every step of the chain.
            double distance = t.param("distance", 4f) * forwardFactor;
            // For example, 4 steps need 4 * 3 + 1 = 13 active ticks, since each step fires
            // STEP_GAP ticks after the last, starting at tick 0.
            active = Math.max(active, steps(r, distance, 1f) * STEP_GAP + 1);
        }
        // A body plunge needs room to fall and land.
        if (!r.qiForm && (m.kind() == Motion.Kind.PLUNGE || m.kind() == Motion.Kind.LEAP_PLUNGE)) {
            active = Math.max(active, PLUNGE_ACTIVE);
        }
        // So does a pouncing style's leap.
        if (m.kind() == Motion.Kind.LEAP && r.style.signature() == StyleSignature.POUNCE) {
            active = Math.max(active, PLUNGE_ACTIVE);
        }
        // A guard holds open for the technique's duration parameter, which defaults to the feel's
        // active length.
        if (m.kind() == Motion.Kind.GUARD) active = Math.max(active, Math.round(t.param("duration", feel.active())));
        return new Feel.Timeline(windup, active, feel.impact(), feel.afterglow());
    }

    /** The number of steps a dash needs to cover a distance, unless the move fixes a count. */
    static int steps(Run r, double distance, float strength) {
        // A fixed count on the move takes precedence over distance, and may be any positive value,
        // beyond the 16 cap used below.
        if (r.motion.move().count() > 0) return r.motion.move().count();
        // 0.546 is the ground friction factor also used in tick(), so per is the distance one kick
        // covers while sliding on the ground.
        double per = MotionMath.kickDistance(stepKick(r, strength), 0.546);
        // The step count is at least 1 and at most 16. For example, 4 blocks at 1.5 per step needs
        // ceil(2.67) = 3 steps.
        return per <= 0 ? 1 : Math.clamp((int) Math.ceil(distance / per), 1, 16);
    }

    /** One step's kick from the move, the style and the body, clamped. */
    static double stepKick(Run r, float strength) {
        // The step kick is always kept between 0.3 and 1, whatever the move, style or body
        // strength.
        return Math.clamp(r.motion.move().impulse() * r.style.moves().impulse() * strength, 0.3, 1);
    }

    public static void tick(ActiveCast c) {
        Run r = c.motion;
        if (r == null) return;
        LivingEntity e = c.caster();
        int k = c.activeTick();
        // Negative active ticks are the wind-up.
        if (k < 0) {
            // Wind-up: the caster is slowed unless chained over or the style keeps running.
            if (!c.chainedOver && !r.style.signature().keepsRun()) speed(e, -WINDUP_SLOW);
            return;
        }
        // Release happens exactly once, on active tick 0, and must run before the sustain and
        // sweep code below, which read the direction, kick and yaw it sets.
        if (k == 0) release(c, r, e);

        // While sustained the kick is reapplied; otherwise the tracked velocity decays with friction.
        if (r.sustainLeft > 0 && k > 0) {
            r.sustainLeft--;
            if (e.horizontalCollision || allyAhead(c, e, r.kick)) {
                // Stop sustaining into a wall or an ally.
                r.sustainLeft = 0;
            } else {
                push(e, new Vec3(r.kick.x, e.getDeltaMovement().y, r.kick.z));
            }
            // vel tracks the kick even when sustain has just stopped, so momentum() still sees the
            // speed at which the body met the wall or ally.
            r.vel = r.kick;
        } else {
            // This models the slide with the vanilla factors of 0.546 on ground and 0.91 in the
            // air, and does not read the body's real velocity.
            double horiz = FlightServer.grounded(e) ? 0.546 : 0.91;
            r.vel = r.vel.scale(horiz);
        }

        // A step is due when the active tick reaches nextStep; footStep() then moves nextStep
        // forward by STEP_GAP.
        if (r.stepsLeft > 0 && k >= r.nextStep) footStep(c, r, e);

        switch (r.kind()) {
            case PLUNGE, LEAP_PLUNGE -> {
                if (r.qiForm) sweep(c, r, e, k);
                else plunge(c, r, e, k);
            }
            // A pounce is a launch with a consequence: the body lands with it.
            case LEAP -> {
                if (r.style.signature() == StyleSignature.POUNCE) plunge(c, r, e, k);
            }
            case GUARD -> { /* the stance is the whole move */ }
            default -> sweep(c, r, e, k);
        }

        // The withdrawal fires at most once, only after a blow has landed, near the end of the
        // active window, once the dash steps are spent, and only for moves that sweep.
        if (r.style.signature() == StyleSignature.WITHDRAW && c.landed && !r.withdrawn
                && k >= r.motion.move().active() - 1 && r.stepsLeft <= 0
                && r.motion.blow().sweep() != Motion.Sweep.NONE) {
            r.withdrawn = true;
            r.sustainLeft = 0;
            // A withdrawing style steps back once its blow has landed.
            Vec3 back = WeaponSweep.direction(r.yaw, 0).scale(-0.6);
            // The upward velocity is clamped to at least zero, so the step back never drives the
            // body downward.
            push(e, new Vec3(back.x, Math.max(e.getDeltaMovement().y, 0), back.z));
            r.vel = back;
        }
    }

    /** The recovery has begun: the body is folding. */
    public static void startRecovery(ActiveCast c) {
        Run r = c.motion;
        LivingEntity e = c.caster();
        // The step-height boost is cleared first, even when there is no run.
        stepHeight(e, 0);
        if (r == null) return;
        Motion.Move m = r.motion.move();
        // The recovery length depends on whether any blow landed.
        int own = c.landed ? m.recoveryHit() : m.recoveryMiss();
        // Guard and breath stances keep the move's own recovery; other moves let the style adjust it.
        r.recoveryTotal = r.kind() == Motion.Kind.GUARD || r.kind() == Motion.Kind.BREATH_STANCE
                ? own : r.style.recovery(c.landed, own);
        c.recoveryLeft = r.recoveryTotal;
        // When the recovery length is zero or less, recovering stays false and the speed modifier
        // is cleared, not slowed.
        c.recovering = c.recoveryLeft > 0;
        if (c.recovering && !r.style.signature().keepsRun()) {
            speed(e, -RECOVERY_SLOW);
        } else {
            speed(e, 0);
        }
    }

    /**
     * Spend one tick of the recovery. Once it is spent the run ends and this returns true.
     */
    public static boolean recover(ActiveCast c) {
        // Called once per recovery tick; end() runs on the tick the count reaches zero or below.
        c.recoveryLeft--;
        if (c.recoveryLeft > 0) return false;
        end(c);
        return true;
    }

    /** Let go: the run's speed and step-height modifiers are cleared. */
    public static void end(ActiveCast c) {
        if (c.motion == null) return;
        // Both modifiers are removed so that no slow or step boost outlives the cast.
        speed(c.caster(), 0);
        stepHeight(c.caster(), 0);
    }

    /** Another cast has chained over this one: the run's remaining sustain and steps are dropped. */
    public static void chainedOver(ActiveCast c) {
        if (c.motion != null) {
            c.motion.sustainLeft = 0;
            c.motion.stepsLeft = 0;
        }
    }

    /** Whether the style's flow has opened the rest of this recovery for the next move. */
    public static boolean flowOpen(ActiveCast c) {
        Run r = c.motion;
        if (r == null || !c.recovering) return false;
        float flow = r.style.moves().flow();
        if (flow <= 0) return false;
        int done = r.recoveryTotal - c.recoveryLeft;
        // The rest of the recovery opens once (1 - flow) of it has passed. For example, with flow
        // 0.25 and a recovery of 10, it opens after ceil(7.5) = 8 ticks.
        return done >= Math.ceil((1 - flow) * r.recoveryTotal);
    }

    /**
     * Whether the caster is held in a non-guard move: winding up or active, or recovering from a
     * move whose style cannot cancel into a guard.
     */
    public static boolean committed(LivingEntity caster) {
        if (!(caster.level() instanceof ServerLevel lvl)) return false;
        ActiveCast c = ActiveCasts.current(lvl, caster);
        if (c == null || c.motion == null || c.motion.kind() == Motion.Kind.GUARD) return false;
        // Counts from the last wind-up tick (-1) on, and only once the cast has aged past its
        // first tick.
        if (!c.recovering) return c.activeTick() >= -1 && c.age() > 0;
        return !c.motion.style.moves().guardCancel();
    }

    /**
     * A guard was raised: a recovering move whose style allows guard cancels is dropped.
     */
    public static void guardStarted(LivingEntity caster) {
        if (!(caster.level() instanceof ServerLevel lvl)) return;
        ActiveCast c = ActiveCasts.current(lvl, caster);
        if (c == null || c.motion == null || !c.recovering || !c.motion.style.moves().guardCancel()) return;
        // recoveryLeft is zeroed before the cast is dropped, so nothing reading the cast
        // afterwards still sees recovery ticks left.
        c.recoveryLeft = 0;
        ActiveCasts.drop(lvl, caster);
    }

    // --- release ------------------------------------------------------------

    private static void release(ActiveCast c, Run r, LivingEntity caster) {
        ServerLevel level = c.level();
        // The aim is fixed at this moment, so the direction, yaw and pitch below all match the aim
        // at release.
        c.aimNow();
        Motion.Move m = r.motion.move();
        r.dir = direction(caster, m.dir(), r);
        r.yaw = caster.getYHeadRot();
        r.pitch = caster.getXRot();
        r.released = true;

        // A dash spends the footwork it gathered: its distance factor and, if set, its direction.
        FootworkSlot.Release footwork = c.technique().archetype() == Technique.Archetype.DASH
                ? FootworkSlot.take(caster) : null;
        if (footwork != null) {
            c.distanceFactor(footwork.factor());
            // A footwork direction of near-zero length is ignored, and the move's own direction is
            // kept.
            if (footwork.direction().lengthSqr() > 1.0E-8) r.dir = footwork.direction();
        }

        boolean grounded = FlightServer.grounded(caster);
        boolean booted = QinggongLeap.leaping(caster);
        float strength = MotionMath.body(BodyHooks.external(caster), r.realm);
        double situation = situation(caster, r, grounded, booted);
        // Hunger scales the impulse.
        int food = caster instanceof Player p && !p.getAbilities().instabuild
                ? p.getFoodData().getFoodLevel() : 20;
        situation *= MotionMath.foodImpulse(food);
        Vec3 move = caster instanceof ServerPlayer sp ? sp.getKnownMovement() : caster.getDeltaMovement();
        // The style decides what part of the current motion the release builds on.
        Styles.State ss = Styles.state(caster);
        long now = level.getGameTime();
        Vec3 base = r.style.signature().releaseBase(caster, move, ss, now, m.kind().forward());

        double impulse = m.impulse() * r.style.moves().impulse() * strength * situation;
        int lungeLevel = 0;
        if (m.kind() == Motion.Kind.LUNGE) {
            // The lunge level scales the kick and picks its sound.
            lungeLevel = Lunge.level(r.realm);
            impulse *= Lunge.share(level.registryAccess(), r.realm);
            r.dir = Lunge.direction(caster, level.registryAccess());
        }
        // Dash steps are spread over the active ticks by footStep() rather than given as a single
        // kick here.
        if (c.technique().archetype() == Technique.Archetype.DASH && m.kind() == Motion.Kind.STEP) {
            double distance = (c.param("distance", 4f) + c.reachBonus()) * c.distanceFactor();
            r.stepKick = stepKick(r, strength) * situation;
            // With nothing to step from, no steps are taken.
            r.stepsLeft = situation <= 0 ? 0 : steps(r, distance, strength);
            r.nextStep = 0;
            // Sideways dashes without footwork zigzag.
            r.zigzag = footwork == null && m.dir() == Motion.Dir.SIDE;
            if (r.style.signature() == StyleSignature.BLAST_STEP && r.stepsLeft > 0) blast(c, caster);

            // Dash invulnerability, where the physique allows it.
            int iframes = Math.round(c.param("iframes", 0f));
            if (iframes > 0 && Physiques.dashIframes(caster)) {
                CombatState.of(caster).evade(level.getGameTime(), iframes);
            }
        } else if (r.qiForm) {
            // Qi form: the body holds the swing; only the carrier moves.
            r.kick = Vec3.ZERO;
            r.vel = Vec3.ZERO;
            r.sustainLeft = 0;
        } else if (impulse > 0 || m.rise() != 0) {
            // Off the ground the move spends the air-cast allowance, or has no impulse.
            if (!grounded && !booted && !m.kind().airborne()) {
                // Without an air-cast allowance left, the impulse is zero, but a rise is still
                // applied; with one, the allowance is spent.
                if (!FlightServer.airCastAllowed(caster)) impulse = 0;
                else FlightServer.airCastUsed(caster);
            }
            Vec3 h = r.dir.scale(impulse);
            Vec3 v = new Vec3(base.x + h.x, base.y, base.z + h.z);
            double horizontal = Math.sqrt(v.x * v.x + v.z * v.z);
            // Horizontal speed is capped at 1.5 blocks per tick, keeping its direction. For
            // example, (3, 0, 4) becomes (0.9, 0, 1.2).
            if (horizontal > 1.5) {
                v = new Vec3(v.x / horizontal * 1.5, v.y, v.z / horizontal * 1.5);
            }
            double up = r.dir.y * impulse;
            if (m.kind().airborne()) up = m.rise() * situation;
            else if (m.kind() == Motion.Kind.PLUNGE) up = grounded ? 0 : m.rise();
            else if (!grounded) up = Math.min(up, impulse * 0.25);
            // With no rise, a grounded body keeps only upward motion, and an airborne body keeps
            // its current vertical velocity.
            v = new Vec3(v.x, up != 0 ? up : grounded ? Math.max(move.y, 0) : move.y, v.z);
            int sustain = m.kind().forward()
                    ? Math.max(m.sustainTicks(), r.style.moves().sustainTicks()) : m.sustainTicks();

            // A leap plunge is shortened to land on the nearest target ahead.
            if (m.kind() == Motion.Kind.LEAP_PLUNGE && impulse > 0) v = leapAt(c, caster, v);

            r.kick = new Vec3(v.x, 0, v.z);
            r.vel = r.kick;
            // release() has already spent one tick of the sustain with this push, hence sustain -
            // 1.
            r.sustainLeft = impulse > 0 ? sustain - 1 : 0;
            // Let the kick carry the body up steps.
            if (impulse > 0 && m.stepUp() > 0) stepHeight(caster, m.stepUp());
            push(caster, v);
            if (m.kind() == Motion.Kind.LUNGE && impulse > 0) {
                Styles.lunged(caster, r.kick);
                Lunge.sound(level, caster, lungeLevel);
            }
            // Only plunges keep the fall distance they build.
            if (m.kind() != Motion.Kind.PLUNGE && m.kind() != Motion.Kind.LEAP_PLUNGE) caster.resetFallDistance();
            if (grounded && impulse > 0.2) dust(level, caster);
        }
        // The wind-up slow is removed as the move releases.
        speed(caster, 0);
        r.peakY = caster.getY();

        // The motion's exhaustion and its training strain, the strain scaled by hunger.
        float strain = MotionMath.foodStrain(food);
        BodyHooks.exhaust(caster, r.motion.blow().exhaustion());
        BodyHooks.train(caster, "motion", r.motion.blow().strain() * strain);
        swing(caster, r);

        if (r.kind() == Motion.Kind.FLICK_THROW) {
            c.physical = r.physicalThrow();
            c.inherit = Styles.throwVelocity(caster, new Vec3(move.x, 0, move.z));
        }

        // Released waves and fans start at the blade's tip; an infused wave is cut short.
        double bladeReach = bladeReach(caster, r);
        Technique.Archetype arch = c.technique().archetype();
        if (r.releases(arch) && (arch == Technique.Archetype.WAVE || arch == Technique.Archetype.FAN)) {
            // The released projectile starts 0.6 blocks short of the blade's tip, and never behind
            // the caster.
            c.releaseOffset = Math.max(0, bladeReach - 0.6);
            if (c.technique().archetype() == Technique.Archetype.WAVE
                    && r.layer == Layers.Layer.INFUSED) {
                // An infused wave is limited to a length of 4, and its reach is set to zero.
                c.paramOverride.put("length", Math.min(c.technique().param("length", 8f), 4f));
                c.reach(0);
            }
        }

        // A wide qi-form strike releases; a narrow one sends a carrier out from the blade's tip.
        r.wide = c.technique().archetype() == Technique.Archetype.STRIKE && !r.bodyOnly && r.qiForm
                && c.param("arc_deg", 0f) >= WIDE_ARC;
        if (!r.wide && c.technique().archetype() == Technique.Archetype.STRIKE && !r.bodyOnly && r.qiForm) {
            // The carrier travels the rest of the reach beyond the blade's tip.
            double whole = Math.max(c.reach(), c.param("range", 3f) * c.shapeScale() + c.reachBonus());
            Vec3 along = WeaponSweep.direction(r.yaw, r.pitch);
            Archetypes.motionCarrier(c, caster.getEyePosition().add(along.scale(bladeReach)), along,
                    whole - bladeReach);
        }

        if (MotionLook.spins(r)) MotionLook.spinSound(level, caster, r.realm);
    }

    /**
     * How much of the impulse this caster can deliver at all: none while riding, fall-flying,
     * flying, crushed or paralysed; scaled in water and in the air.
     */
    static double situation(LivingEntity caster, Run r, boolean grounded, boolean booted) {
        // A zero situation zeroes the whole impulse. The checks run before any water or air
        // scaling.
        if (caster.isPassenger() || caster.isFallFlying()) return 0;
        if (caster instanceof Player p && p.getAbilities().flying) return 0;
        if (FlightAttachments.get(caster).mode() == FlightMode.CRUSH) return 0;
        if (Pressure.paralysed(caster)) return 0;
        Motion.Move m = r.motion.move();
        double self = r.style.signature().situation(caster);
        if (caster.isInWater()) return m.water() * r.style.moves().water() * self;
        // When a qinggong leap is active, the style's air multiplier is skipped.
        if (!grounded && !m.kind().airborne()) return (booted ? m.air() : m.air() * r.style.moves().air()) * self;
        return self;
    }

    /**
     * What a direction word means to the body that spoke it.
     *
     * <p>{@code side} and {@code input} read a player's movement keys relative to the caster's flat
     * look; without a sideways key, {@code side} alternates.
     */
    static Vec3 direction(LivingEntity caster, Motion.Dir dir, Run r) {
        Vec3 look = caster.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down falls back to +Z, so the right-hand vector below is never
        // zero.
        flat = flat.lengthSqr() < 1.0E-8 ? new Vec3(0, 0, 1) : flat.normalize();
        Vec3 right = new Vec3(-flat.z, 0, flat.x);
        boolean back = r.style.moves().retreat();
        return switch (dir) {
            case LOOK_FLAT -> flat;
            case LOOK -> look.lengthSqr() < 1.0E-8 ? flat : look.normalize();
            case UP -> new Vec3(0, 1, 0);
            case NONE -> Vec3.ZERO;
            // BACK moves nowhere for a style that cannot retreat.
            case BACK -> back ? flat.scale(-1) : Vec3.ZERO;
            case SIDE -> {
                int side = 0;
                if (caster instanceof ServerPlayer sp) {
                    Input in = sp.getLastClientInput();
                    if (in.left() != in.right()) side = in.right() ? 1 : -1;
                }
                if (side == 0) {
                    Styles.State s = Styles.state(caster);
                    // With no sideways key held, the side stored in the style state flips on every
                    // cast.
                    side = s.side = -s.side;
                }
                yield right.scale(side);
            }
            case INPUT -> {
                double fwd = 1, strafe = 0;
                if (caster instanceof ServerPlayer sp) {
                    Input in = sp.getLastClientInput();
                    fwd = (in.forward() ? 1 : 0) - (in.backward() ? 1 : 0);
                    strafe = (in.right() ? 1 : 0) - (in.left() ? 1 : 0);
                    // With no keys held, INPUT means forward.
                    if (fwd == 0 && strafe == 0) fwd = 1;
                }
                // A style that cannot retreat does not move backward.
                if (!back && fwd < 0) fwd = 0;
                Vec3 v = flat.scale(fwd).add(right.scale(strafe));
                yield v.lengthSqr() < 1.0E-8 ? Vec3.ZERO : v.normalize();
            }
        };
    }

    /** One step of a dash chain. */
    private static void footStep(ActiveCast c, Run r, LivingEntity caster) {
        r.stepsLeft--;
        r.nextStep += STEP_GAP;
        // In the air the kick is rescaled to cover the same distance under air friction.
        boolean grounded = FlightServer.grounded(caster);
        double kick = grounded ? r.stepKick
                : MotionMath.kickFor(MotionMath.kickDistance(r.stepKick, 0.546), 0.91);
        if (r.zigzag) {
            // Alternate diagonally left and right of the released yaw.
            Vec3 f = WeaponSweep.direction(r.yaw, 0);
            f = new Vec3(f.x, 0, f.z).normalize();
            r.side = -r.side;
            // The zigzag direction is 45 degrees off the released yaw, on the alternating side.
            r.dir = f.add(new Vec3(-f.z, 0, f.x).scale(r.side)).normalize();
        }
        Vec3 h = r.dir.scale(Math.min(kick, 1.5));
        double y = caster.getDeltaMovement().y;
        // While flying upward in the air, a step may lift the body by at most a quarter of its
        // kick, and never pushes it down.
        if (!grounded && c.direction().y > 0) y = Math.min(0.25 * kick, Math.max(y, 0));
        push(caster, new Vec3(h.x, grounded ? Math.max(y, 0) : y, h.z));
        r.vel = h;
        Styles.stepped(caster, h);
        caster.resetFallDistance();
        if (grounded) dust(c.level(), caster);
        // Hitting a wall cancels the rest of the steps.
        if (caster.horizontalCollision) r.stepsLeft = 0;
        if (r.stepsLeft > 0 && r.motion.move().stepUp() > 0) {
            stepHeight(caster, r.motion.move().stepUp());
        }
    }

    // --- the sweep ----------------------------------------------------------

    /**
     * The blade's reach, from the held item's attack range — capped for palms — plus the realm's
     * edge and the blow's own reach.
     */
    static double bladeReach(LivingEntity caster, Run r) {
        var range = caster.getAttackRangeWith(caster.getMainHandItem());
        double reach = range.effectiveMaxRange(caster) + range.hitboxMargin();
        if (r.motion.blow().sweep() == Motion.Sweep.PALM) {
            // A palm reaches at most 1.8 blocks plus the hitbox margin.
            reach = Math.min(reach, 1.8 + range.hitboxMargin());
        }
        // Body-only casts get no realm edge.
        return reach + (r.bodyOnly ? 0 : Layers.edge(r.realm)) + r.motion.blow().reach();
    }

    /**
     * One tick of the blow's sweep: every target the swept capsules reach is struck, unless a block
     * stands between below the gang layer.
     */
    private static void sweep(ActiveCast c, Run r, LivingEntity caster, int k) {
        Motion.Blow blow = r.motion.blow();
        int ticks = Math.max(1, r.motion.move().active());
        // The sweep ends at the move's own active length, even if timeline() stretched the cast's
        // window further.
        if (blow.sweep() == Motion.Sweep.NONE || k >= ticks) return;

        // A flurry's exchanges split the active window; everything else spends it on one pass.
        int passes = r.kind() == Motion.Kind.FLURRY ? Math.max(1, Math.min(r.motion.move().count(), ticks)) : 1;
        int perPass = Math.max(1, ticks / passes);
        int pass = Math.min(passes - 1, k / perPass);
        // f0 and f1 are the tick's start and end fractions within its pass. For example, with 6
        // ticks and 2 passes, tick 4 is pass 1, spanning 1/3 to 2/3.
        double f0 = (double) (k - pass * perPass) / perPass;
        double f1 = (double) (k - pass * perPass + 1) / perPass;
        double from = blow.arcFrom(), to = blow.arcTo();
        // Odd passes mirror the arc, swinging back the way the previous pass came.
        if (pass % 2 == 1) { double t = from; from = -to; to = -t; }
        // A fresh swing begins on a new pass, and says so.
        if (k - pass * perPass == 0 && pass > 0) swing(caster, r);
        r.pass = pass;

        WeaponSweep.Kind kind = switch (blow.sweep()) {
            case THRUST -> WeaponSweep.Kind.THRUST;
            case PALM -> WeaponSweep.Kind.PALM;
            default -> WeaponSweep.Kind.ARC;
        };
        if (blow.sweep() == Motion.Sweep.SPIN) { from = -180; to = 180; }

        // Each exchange of a thrust or palm flurry strikes along its own line beside the aim.
        float yaw = kind == WeaponSweep.Kind.ARC ? r.yaw
                : r.yaw + flurryAngle(blow.arcFrom(), blow.arcTo(), passes, pass);
        double reach = bladeReach(caster, r);
        // A thrust does not hit short of the weapon's minimum range.
        var baseRange = caster.getAttackRangeWith(caster.getMainHandItem());
        double min = kind == WeaponSweep.Kind.THRUST
                ? Math.max(0F, baseRange.effectiveMinRange(caster) - baseRange.hitboxMargin()) : 0;
        Vec3 pivot = WeaponSweep.pivot(caster.getEyePosition(), r.yaw,
                caster.getMainArm() == HumanoidArm.LEFT);
        List<WeaponSweep.Segment> segs =
                WeaponSweep.segments(kind, pivot, yaw, r.pitch, reach, min, from, to, f0, f1);
        if (segs.isEmpty()) return;
        double capsule = capsule(caster, r);
        HitShape.Sweep shape = new HitShape.Sweep(segs, capsule);
        if (c.visualsOnly()) return;
        for (LivingEntity t : Archetypes.motionTargets(c, shape.bounds())) {
            // A target is struck at most once per pass, because the hit count is compared against
            // the pass index.
            if (c.hitsOn(t) > pass || !shape.hits(t.getBoundingBox())) continue;
            Vec3 at = WeaponSweep.contact(t.getBoundingBox(), segs);
            // Below the gang layer, a block between the pivot and the contact point stops the hit.
            if (!r.layer.atLeast(Layers.Layer.GANG) && c.level().clip(new ClipContext(pivot, at,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, caster)).getType()
                    != HitResult.Type.MISS) continue;
            blow(c, r, caster, t, momentum(c, r, caster, t));
        }
        Archetypes.motionMass(c, shape, passes);
        Archetypes.motionTotems(c, shape, passes);
    }

    /**
     * The yaw a flurry's exchange swings along: center first, then out a fan to either side,
     * widening, never past the blade's own arc. A single exchange holds the line.
     */
    public static float flurryAngle(float from, float to, int passes, int pass) {
        // Exchanges go center, +15, -15, +30, -30 degrees and so on.
        if (passes <= 1 || pass <= 0) return 0;
        int ring = (pass + 1) / 2;
        double a = (pass % 2 == 1 ? 1 : -1) * ring * 15.0;
        // Never walk the fan past the span the blade was authored to cover.
        return (float) Math.clamp(a, Math.min(from, 0), Math.max(to, 0));
    }

    /**
     * Shortens a leap plunge's horizontal kick so it lands on the nearest target inside the aim cone
     * within its simulated travel.
     */
    static Vec3 leapAt(ActiveCast c, LivingEntity caster, Vec3 v) {
        double horizontal = Math.hypot(v.x, v.z);
        if (horizontal < 0.0001 || v.y <= 0) return v;
        double dist = 0, y = 0, vy = v.y, vx = horizontal;
        boolean dive = false, plunging = false;
        // Simulates up to 60 ticks of vanilla air physics, including the dive that plunge()
        // forces, until the body returns to its start height.
        for (int i = 0; i < 60 && (y > 0 || i == 0); i++) {
            dist += vx;
            y += vy;
            vx *= 0.91;
            vy = (vy - 0.08) * 0.98;
            if (!plunging) {
                if (dive) {
                    plunging = true;
                    vx *= 0.5;
                    vy = Math.min(vy, -1.2);
                }
                else if (vy < 0) dive = true;
            }
        }
        if (dist <= 0) return v;
        Vec3 dir = new Vec3(v.x / horizontal, 0, v.z / horizontal);
        double cos = Math.cos(Math.toRadians(PLUNGE_AIM_DEG));
        double foe = Double.MAX_VALUE;
        AABB half = caster.getBoundingBox().inflate(dist + PLUNGE_RADIUS, 2, dist + PLUNGE_RADIUS);
        for (LivingEntity t : Archetypes.motionTargets(c, half)) {
            double dx = t.getX() - caster.getX(), dz = t.getZ() - caster.getZ();
            double d = Math.hypot(dx, dz);
            // Only targets inside the 45-degree half-angle cone ahead, within travel plus the
            // landing radius, are counted.
            if (d < 0.001 || d > dist + PLUNGE_RADIUS || (dx * dir.x + dz * dir.z) / d < cos) continue;
            foe = Math.min(foe, d);
        }
        if (foe >= dist) return v;
        // The jump is shortened to the nearest target, but never below 20% of its full distance.
        double scale = Math.max(0.2, foe / dist);
        return new Vec3(v.x * scale, v.y, v.z * scale);
    }

    /** Minimum active ticks of a body plunge or a pounce. */
    public static final int PLUNGE_ACTIVE = 40;

    private static void plunge(ActiveCast c, Run r, LivingEntity caster, int k) {
        r.peakY = Math.max(r.peakY, caster.getY());
        boolean grounded = FlightServer.grounded(caster);

        // Past the peak, a leap plunge dives: horizontal speed halves and the fall is forced down.
        if (r.kind() == Motion.Kind.LEAP_PLUNGE && !r.plunged && k > 1 && caster.getY() < r.peakY - 0.001
                && !grounded) {
            r.plunged = true;
            Vec3 v = caster.getDeltaMovement();
            push(caster, new Vec3(v.x * 0.5, Math.min(v.y, -1.2), v.z * 0.5));
        }

        // A ground plunge may land at tick 0 when it starts on the ground; other plunges wait
        // until tick 3 so the launch is not read as a landing.
        boolean down = grounded && (k > 2 || r.kind() == Motion.Kind.PLUNGE && k == 0);
        if (!down || r.struckGround) return;
        r.struckGround = true;
        r.landedAt = caster.position();
        // A landing that releases nothing ends the cast.
        c.endNow = !r.releases(c.technique().archetype());
        // Uses whichever is larger: the vanilla fall distance or the drop from the tracked peak.
        float fall = (float) Math.max(caster.fallDistance, r.peakY - caster.getY())
                * r.style.signature().fallFactor();
        caster.resetFallDistance();

        if (c.visualsOnly()) return;
        double radius = r.kind() == Motion.Kind.LEAP ? 2.0 : PLUNGE_RADIUS;
        AABB half = new AABB(caster.getX() - radius, caster.getY() - 0.5, caster.getZ() - radius,
                caster.getX() + radius, caster.getY() + 1.2, caster.getZ() + radius);
        dust(c.level(), caster);

        // The landing blow grows with the fall.
        for (LivingEntity t : Archetypes.motionTargets(c, half)) {
            if (c.hitsOn(t) > 0 || !t.getBoundingBox().intersects(half)) continue;
            // The momentum grows by 0.25 per block fallen, capped at 12 blocks, so it is never
            // more than 4.
            blow(c, r, caster, t, 1f + 0.25f * Math.min(fall, 12));
        }
        HitShape landing = new HitShape.Box(half);
        Archetypes.motionMass(c, landing, 1);
        Archetypes.motionTotems(c, landing, 1);
    }

    /** A blow's momentum from the weapon, the style and how fast caster and target close. */
    static float momentum(ActiveCast c, Run r, LivingEntity caster, LivingEntity t) {
        WeaponPath.Combat combat = HeavyAttack.combat(caster, caster.getMainHandItem());
        Vec3 to = new Vec3(t.getX() - caster.getX(), 0, t.getZ() - caster.getZ());
        float expected = 0;
        if (to.lengthSqr() > 1.0E-6) {
            Vec3 rel = r.vel.subtract(t.getKnownMovement());
            // The relative closing speed along the line to the target, converted from blocks per
            // tick to blocks per second.
            expected = (float) Math.max(0, rel.dot(to.normalize()) * 20);
        }
        float closing = Math.max(Math.max(Guard.closingSpeed(caster, t), expected), Styles.borrowed(caster, t));
        return MotionMath.momentum(combat.momentum(), r.style.moves().momentum(), closing);
    }

    static void blow(ActiveCast c, Run r, LivingEntity caster, LivingEntity t, float momentum) {
        ServerLevel level = c.level();
        float attack = (float) caster.getAttributeValue(Attributes.ATTACK_DAMAGE);
        ItemStack held = caster.getMainHandItem();
        float damage = BodyHooks.strike(caster, held.isEmpty());
        float blow = r.motion.blow().power() * r.style.moves().power();
        float ramp = r.style.signature().ramp(r.style, t) * r.style.signature().blowFactor(caster, t);
        damage = Layers.damage(attack, damage, 1f, r.q, r.band, momentum, blow, ramp, c.base(), r.clamp);

        GuardRules rules = GuardRules.of(level.registryAccess());
        // The blow's own guard break applies to this hit only; the melee one is restored after.
        Guard.armBreak(caster, r.motion.blow().guardBreak() * r.style.moves().guardBreak());
        boolean landed;
        // The try/finally restores the melee guard break even if the hit throws.
        try {
            landed = c.hitMotion(t, damage, r.layer.martial() || r.bodyOnly).landed();
        } finally {
            Guard.armBreak(caster, rules.breaks().meleePower());
        }
        if (!landed) return;
        c.landed = true;
        Styles.motionHit(caster, r.vel);

        NpcStyleCombat.motionHit(caster, t);

        // A biting style sheds most of the caster's momentum on its first landed blow.
        if (!r.bitten && r.style.signature().bites(r.motion.blow().sweep() == Motion.Sweep.THRUST,
                r.kind() == Motion.Kind.FLURRY, r.pass)) {
            r.bitten = true;
            Vec3 v = caster.getDeltaMovement();
            push(caster, new Vec3(v.x * BITE, v.y, v.z * BITE));
            r.kick = r.kick.scale(BITE);
            r.vel = r.vel.scale(BITE);
        }

        // One swing pays one use of the weapon.
        if (!r.paidDurability && caster instanceof Player p && !p.getAbilities().instabuild && !held.isEmpty()) {
            r.paidDurability = true;
            // Durability is paid at most once per run, and only by non-creative players holding an
            // item.
            held.hurtAndBreak(1, caster, EquipmentSlot.MAINHAND);
        }

    }

    /**
     * The sweep's capsule radius: a palm's fixed width, otherwise the weapon's own, falling back to
     * 0.25 where the weapon names none.
     */
    static double capsule(LivingEntity caster, Run r) {
        if (r.motion.blow().sweep() == Motion.Sweep.PALM) return PALM_CAPSULE;
        double c = HeavyAttack.combat(caster, caster.getMainHandItem()).capsule();
        return c > 0 ? c : 0.25;
    }

    private static void dust(ServerLevel level, LivingEntity e) {
        BlockState under = level.getBlockState(e.blockPosition().below());
        if (under.isAir()) return;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                e.getX(), e.getY() + 0.05, e.getZ(), 8, .25, .02, .25, .1);
    }

    private static void swing(LivingEntity caster, Run r) {
        Motion.Sweep kind = r.motion.blow().sweep();
        if (kind == Motion.Sweep.NONE && r.kind() != Motion.Kind.FLICK_THROW) return;

        SwingAnimation anim = kind == Motion.Sweep.THRUST
                ? new SwingAnimation(SwingAnimationType.STAB, 8)
                : SwingAnimation.DEFAULT;
        caster.swing(InteractionHand.MAIN_HAND, anim, true);
    }

    private static void blast(ActiveCast c, LivingEntity caster) {
        if (c.visualsOnly()) return; // a visuals-only cast pushes nothing
        ServerLevel level = c.level();
        // The kick is sized to carry targets about one block along the ground.
        double k = MotionMath.kickFor(1, 0.546);
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(2.0),
                o -> o != caster && o.isAlive() && !o.isSpectator() && !caster.isAlliedTo(o))) {
            Vec3 away = new Vec3(t.getX() - caster.getX(), 0, t.getZ() - caster.getZ());
            if (away.lengthSqr() < 1.0E-6) continue;
            away = away.normalize().scale(k);
            t.setDeltaMovement(t.getDeltaMovement().add(away.x, 0.1, away.z));
            t.syncVelocity = true;
        }
        level.sendParticles(ParticleTypes.EXPLOSION, caster.getX(), caster.getY() + 0.2, caster.getZ(),
                1, 0, 0, 0, 0);
    }

    // --- velocity -----------------------------------------------------------

    /**
     * Hand a velocity to the body through {@code Impulses}.
     */
    static void push(LivingEntity e, Vec3 v) {
        Impulses.set(e, v);
    }

    /**
     * Whether a living ally of the caster stands where the body's box would be after one tick of
     * the kick.
     */
    private static boolean allyAhead(ActiveCast c, LivingEntity e, Vec3 kick) {
        if (kick.lengthSqr() < 1.0E-6) return false;
        AABB ahead = e.getBoundingBox().move(kick.x, 0, kick.z);
        return !c.level().getEntitiesOfClass(LivingEntity.class, ahead,
                o -> o != e && o.isAlive() && e.isAlliedTo(o)).isEmpty();
    }

    // --- the body's own addenda ---------------------------------------------

    private static void speed(LivingEntity e, double amount) {
        AttributeInstance a = e.getAttribute(Attributes.MOVEMENT_SPEED);
        if (a == null) return;
        var now = a.getModifier(ROOT);
        // Skipping an unchanged value avoids re-adding the modifier on every tick of the wind-up.
        if (now != null && now.amount() == amount) return; // updating will be abandoned when no change is made
        a.removeModifier(ROOT);
        if (amount != 0.0) {
            a.addTransientModifier(new AttributeModifier(ROOT, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void stepHeight(LivingEntity e, double amount) {
        AttributeInstance a = e.getAttribute(Attributes.STEP_HEIGHT);
        if (a == null) return;
        // The modifier is always removed first, so an amount of zero or less clears it.
        a.removeModifier(STEP);
        if (amount > 0) {
            a.addTransientModifier(new AttributeModifier(STEP, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }
}
