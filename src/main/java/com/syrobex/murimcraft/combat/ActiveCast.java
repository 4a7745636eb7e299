package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.combat.motion.MotionRunner;
import com.syrobex.murimcraft.compose.MoveResolver;
import com.syrobex.murimcraft.compose.Riders;
import com.syrobex.murimcraft.cultivation.CultivationLoop;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.Feel;
import com.syrobex.murimcraft.data.SoundSet;
import com.syrobex.murimcraft.data.SwordTier;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.domain.DomainManager;
import com.syrobex.murimcraft.fx.MurimFeel;
import com.syrobex.murimcraft.realm.HoldingTotems;
import com.syrobex.murimcraft.tang.TangArts;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One running technique: the caster, the technique's data and the per-cast bookkeeping the archetypes
 * read and write while the cast ticks.
 */
public final class ActiveCast {

    final ServerLevel level;
    final LivingEntity caster;
    final Identifier id;
    public MoveResolver.@Nullable Resolved resolved;
    final Technique technique;
    final @Nullable SwordTier tier;
    final Feel.Timeline timeline;
    final @Nullable SoundSet sound;
    float base;
    final Optional<ElementTable.Element> element;
    final float reachBonus;
    final double eye;

    /** Where the cast's shapes are emitted from; set by {@link #aim()}. */
    Vec3 origin;
    Vec3 direction;
    int age;
    /** An effect deferred until the windup has elapsed; run once by the tick loop. */
    @org.jspecify.annotations.Nullable Runnable pendingFx;
    int targets;
    boolean finisher;
    boolean taught;
    boolean cancelled;
    final long seed;

    /** Hit count per target. */
    final Map<UUID, Integer> hits = new HashMap<>();
    /** Hit counts on figure targets, which have no UUID. */
    final Map<Long, Integer> figureHits = new HashMap<>();
    /** Hit counts on held totems, keyed by packed position. */
    final Map<Long, Integer> totemHits = new HashMap<>();
    /**
     * Keyed by target UUID like the hit counts.
     */
    final Map<UUID, Integer> held = new HashMap<>();
    /** Blocks cut during this cast, handed to the aftermath when the cast finishes. */
    final Set<BlockPos> cut = new LinkedHashSet<>();
    /** Scale applied to the shape's extents. */
    float shapeScale = 1.0f;
    double reach;
    boolean carried;
    double progress;
    /** Cosmetic cast: no aftermath, no totem hits and no rider effects. */
    boolean visualsOnly;
    /** Qi paid for this cast, returned by {@link #refundSpentQi()}. */
    private float qiSpent;
    /** Pending heal added to the next landed hit. */
    float leechLeft;
    /** Whether kill_heal has already paid out for this cast. */
    private boolean killHealed;
    /** Weight passed to the mastery credit on the first landed hit. */
    float masteryWeight;

    ActiveCast(ServerLevel level, LivingEntity caster, Identifier id, Technique technique, @Nullable SwordTier tier, Feel.Timeline timeline,
               @Nullable SoundSet sound, float base, Optional<ElementTable.Element> element, float reachBonus, long seed, float qiSpent) {
        this.level = level;
        this.caster = caster;
        this.id = id;
        this.technique = technique;
        this.tier = tier;
        this.timeline = timeline;
        this.sound = sound;
        this.base = base;
        this.element = element;
        this.reachBonus = reachBonus;
        this.seed = seed;
        this.qiSpent = qiSpent;
        this.eye = caster.getEyeHeight();
        // Aiming here gives origin, body and direction their first values before any tick reads
        // them.
        aim();
    }

    /** Gives the spent qi back to the caster, if it has cultivation data. Idempotent. */
    public void refundSpentQi() {
        // A zero or negative balance, or a caster without cultivation data, still clears the
        // balance so a later call can never pay out.
        if (qiSpent <= 0.0f || !caster.hasData(MurimAttachments.CULTIVATION)) {qiSpent = 0.0f; return;}
        float give = qiSpent;
        // The balance is cleared before the update so a second call, even one made from inside the
        // update, gives nothing back.
        qiSpent = 0.0f;
        MurimAttachments.update(caster, c -> c.withQi(c.qi() + give));
    }

    /** Marks the cast cancelled; the tick loop removes it. */
    public void cancel() {this.cancelled = true;}

    public ServerLevel level() {return level;}
    public LivingEntity caster() {return caster;}
    public Identifier id() {return id;}
    public Technique technique() {return technique;}
    public boolean visualsOnly() {return visualsOnly;}
    public float base() {return base;}
    /** Distance factor read by the archetypes; defaults to 1. */
    double distanceFactor = 1.0;
    /** Motion session; null for plain casts. */
    public MotionRunner.@Nullable Run motion;
    /** Recovery countdown. */
    public int recoveryLeft;
    /** Motion session flags. */
    public boolean landed;
    public boolean recovering;
    /** Ends the cast at the next {@link #done()} check. */
    public boolean endNow;
    /** Set when a newer cast of the same caster took over this cast's motion. */
    public boolean chainedOver;
    /** Per-cast parameter overrides, consulted by {@link #param} before the technique's own values. */
    public final java.util.Map<String, Float> paramOverride = new java.util.HashMap<>();
    /** Distance the release origin is pushed ahead of the body along the flat aim. */
    public double releaseOffset;
    /** The caster's body position at the last aim. */
    private Vec3 body = Vec3.ZERO;
    public Vec3 inherit = Vec3.ZERO;
    public boolean physical;
    /** Riders are resolved once per cast and memoized. */
    private boolean ridersLooked;
    private MoveResolver.@Nullable Resolved riders;

    /** Latches origin, body and direction from the caster's current pose. */
    void aim() {
        origin = caster.position();
        body = origin;
        Vec3 look = caster.getLookAngle();
        // A zero-length look vector cannot be normalized, so the aim falls back to a fixed unit
        // direction and direction is always a unit vector.
        direction = look.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, -1) : look.normalize();
        // Shift the release point ahead of the body along the flat aim; the body stays put.
        if (releaseOffset > 0.0) {
            // The offset uses only the horizontal part of the aim, so pitch never lifts or sinks
            // the release point; when looking straight up or down there is no flat heading and the
            // origin stays on the body.
            Vec3 flat = new Vec3(direction.x, 0, direction.z);
            if (flat.lengthSqr() > 1.0e-8) origin = origin.add(flat.normalize().scale(releaseOffset));
        }
    }

    // ─── read side (archetypes; aftermath assembly) ───

    public int age() {return age;}
    public Feel.Timeline timeline() {return timeline;}
    public @Nullable SwordTier tier() {return tier;}
    public Optional<ElementTable.Element> element() {return element;}
    public float reachBonus() {return reachBonus;}
    public double reach() {return reach;}
    public void reach(double r) {this.reach = r;}
    public float shapeScale() {return shapeScale;}
    public Vec3 direction() {return direction;}
    public Vec3 origin() {return origin;}
    /** The caster's body position at the last aim, without the release offset. */
    public Vec3 bodyOrigin() {return body;}
    public double distanceFactor() {return distanceFactor;}
    public void distanceFactor(double f) {this.distanceFactor = f;}
    public int targetCount() {return targets;}
    public long seed() {return seed;}
    /** Re-derive the release pose from the caster's live state. */
    public void aimNow() {aim();}
    public void direction(Vec3 d) {this.direction = d;}

    /** Parameter value: the override when set, else the technique's value, else 0. */
    public float param(String key) {return param(key, 0.0f);}
    /** The origin lifted to eye height. */
    Vec3 pivot() {return origin.add(0.0, eye, 0.0);}

    public float param(String key, float fallback) {
        Float override = paramOverride.get(key);
        // An override of 0 still wins over the technique's value, because only a missing key falls
        // through.
        return override != null ? override : technique.param(key, fallback);
    }

    /** Ticks of activity (0 on the release tick); -1 during windup. */
    public int activeTick() {return age < timeline.windup() ? -1 : age - timeline.windup();}

    /** Whether the timeline has played out. */
    boolean done() {return endNow || age >= timeline.windup() + timeline.active();}

    /** Times the target has been struck by this cast. */
    public int hitsOn(LivingEntity target) {return hits.getOrDefault(target.getUUID(), 0);}

    /** Counts a hit on a held totem and passes it a technique blow. */
    void hitTotem(BlockPos pos, float fraction) {
        // Cosmetic casts neither count nor deliver totem blows.
        if (visualsOnly) return;
        totemHits.merge(pos.asLong(), 1, Integer::sum);
        HoldingTotems.hit(level, pos, caster, CombatDamage.techniqueBlow(level, caster, base * fraction));
    }

    int totemHitsOn(BlockPos pos) {return totemHits.getOrDefault(pos.asLong(), 0);}

    /** The cast's riders: the resolved move when present, else looked up by technique id. */
    MoveResolver.@Nullable Resolved riders() {
        // The flag, not a null check, marks the lookup as done, so a null result is memoized too
        // and the lookup is never repeated.
        if (!ridersLooked) {
            ridersLooked = true;
            riders = resolved != null ? resolved : Riders.of(level.registryAccess(), id);
        }
        return riders;
    }

    DamagePipeline.Result hit(LivingEntity target, float fraction) {return hitAmount(target, base * fraction, false);}

    public DamagePipeline.Result hitMotion(LivingEntity target, float amount, boolean martial) {return hitAmount(target, amount, martial);}

    /** Deals one hit and credits everything a landed hit earns: sound, riders, mastery, finisher, healing and hit feel. */
    private DamagePipeline.Result hitAmount(LivingEntity target, float stage1, boolean martial) {
        // put returns null only for a first hit on this target, so targets counts distinct
        // targets, not hits.
        if (hits.put(target.getUUID(), hitsOn(target) + 1) == null) targets++;
        MoveResolver.Resolved riders = riders();
        // Riders scale the amount, but Riders.landed is handed the unscaled stage1 alongside the
        // dealt amount.
        float amount = stage1 * (Demonic.is(target) ? technique.param("demonic_mult", 1.0f) : 1.0f)
            * Riders.damageFactor(riders, caster, target);
        DamagePipeline.Result r;
        if (martial) {
            r = CombatDamage.martial(level, caster, target, amount, element, technique.variant());
        } else if (technique.param("nonlethal", 0.0f) > 0.0f) {
            DamagePipeline.Result[] out = new DamagePipeline.Result[1];
            // The lambda cannot assign a local, so the result goes out through a one-element
            // array.
            DomainManager.nonLethal(() -> out[0] = CombatDamage.technique(level, caster, target, amount, element, technique.variant()));
            r = out[0];
        } else {
            r = CombatDamage.technique(level, caster, target, amount, element, technique.variant());
        }
        if (r.landed()) sound(SoundSet.Layer.IMPACT, target.position());
        if (r.landed() && !visualsOnly) Riders.landed(level, caster, target, riders, stage1, r.amount(), element);
        if (r.landed() && !visualsOnly) TangArts.onHit(level, caster, target, id, r.amount());
        // Only the first landed hit of a cast credits mastery, whether it came through here or
        // through figuresHit.
        if (r.landed() && !taught) {
            taught = true;
            CultivationLoop.techniqueHit(caster, id, masteryWeight);
        }
        if (r.landed() && !target.isAlive()) finisher = true;
        if (r.landed() && caster.isAlive()) {
            float steal = technique.param("lifesteal", 0.0f);
            // Pending leech is used up on any landed hit, even when the total turns out not to be
            // positive.
            float give = leechLeft + (steal > 0.0f ? r.amount() * steal : 0.0f);
            leechLeft = 0.0f;
            // Multiplying by zero once killHealed is set keeps kill_heal to a single payout per
            // cast.
            if (!target.isAlive()) give += caster.getMaxHealth() * technique.param("kill_heal", 0.0f) * (killHealed ? 0.0f : 1.0f);
            if (!target.isAlive()) killHealed = true;
            if (give > 0.0f) caster.heal(give);
        }
        if (r.landed()) {
            Feel feel = technique.feel().value().at(tier);
            // 2 is the kill flag; 0 means a plain hit.
            int flags = !target.isAlive() ? 2 : 0;   // 2 marks a kill
            int ms = feel.onHit().map(Feel.Reaction::hitstopMs).orElse(0);
            // Martial hits cap their hitstop at 80 ms.
            if (martial) ms = Math.min(ms, 80);
            MurimFeel.hit(level, id, tier, caster, target, target.position().add(0.0, target.getBbHeight() * 0.6, 0.0), flags, ms);
        }
        return r;
    }

    /** Credits hits on figure targets: impact sound, mastery, finisher, lifesteal and kill heal. */
    void figuresHit(int landed, int killed, float amount, Vec3 at) {
        // Nothing is credited when no figure was hit, so pending leech carries over.
        if (landed <= 0) return;
        sound(SoundSet.Layer.IMPACT, at);
        // The first landed hit teaches the technique.
        if (!taught) {
            taught = true;
            CultivationLoop.techniqueHit(caster, id, masteryWeight);
        }
        if (killed > 0) finisher = true;
        // Lifesteal heals from the landed amount; kill_heal pays at most once per cast.
        if (caster.isAlive()) {
            float steal = technique.param("lifesteal", 0.0f);
            float give = leechLeft + (steal > 0.0f ? amount * steal : 0.0f);
            leechLeft = 0.0f;
            if (killed > 0 && !killHealed) {
                give += caster.getMaxHealth() * technique.param("kill_heal", 0.0f);
                killHealed = true;
            }
            if (give > 0.0f) caster.heal(give);
        }
    }

    /** Plays the cast's sound for a layer at a position, with a slight pitch variation. */
    public void sound(SoundSet.Layer layer, Vec3 at) {
        if (sound == null || !sound.layers().containsKey(layer)) return;
        SoundSet.Sound s = sound.layers().get(layer);
        BuiltInRegistries.SOUND_EVENT.get(s.event()).ifPresent(ev -> level.playSound(null, at.x, at.y, at.z, ev, SoundSource.PLAYERS,
            s.volume(), s.pitch() * (0.94f + 0.12f * level.getRandom().nextFloat())));
    }
}
