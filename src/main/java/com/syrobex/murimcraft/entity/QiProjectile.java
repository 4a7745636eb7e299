package com.syrobex.murimcraft.entity;

import com.syrobex.murimcraft.aftermath.MurimAftermath;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.Feel;
import com.syrobex.murimcraft.data.SwordTier;
import com.syrobex.murimcraft.fx.MurimFeel;
import com.syrobex.murimcraft.healer.MidAirClash;
import com.syrobex.murimcraft.tang.TangArts;

import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.jspecify.annotations.Nullable;

/**
 * A dart of qi that flies its route and hurts whoever it meets. Carries
 * the technique's base damage and element.
 *
 * <p>A free-flying bolt finds its hits with vanilla's
 * {@link ProjectileUtil#getHitResultOnMoveVector}; a carrier sweeps its
 * own path instead (see {@link #sweep}).
 *
 * <p>Deliberately <em>not</em> saved with the world — see
 * {@link #shouldBeSaved}.
 */
public final class QiProjectile extends Projectile {
    // The technique's look rides as an Identifier string and the tier as
    // SwordTier.ordinal() (-1 = no tier).
    private static final EntityDataAccessor<String> LOOK =
            SynchedEntityData.defineId(QiProjectile.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Byte> LOOK_TIER =
            SynchedEntityData.defineId(QiProjectile.class, EntityDataSerializers.BYTE);
    /** Per-cast key derived from the cast seed — render grouping. */
    private static final EntityDataAccessor<Integer> CAST =
            SynchedEntityData.defineId(QiProjectile.class, EntityDataSerializers.INT);
    /** Impact look: x = width, y = tilt, z = impact shape ordinal. */
    private static final EntityDataAccessor<org.joml.Vector3fc> MARK =
            SynchedEntityData.defineId(QiProjectile.class, EntityDataSerializers.VECTOR3);

    private @Nullable Identifier technique;
    private @Nullable SwordTier tier;
    private float base;
    private java.util.Optional<ElementTable.Element> element = java.util.Optional.empty();
    private int life = 100;

    // carrier: this bolt is a swept zone, not a drawn dart — it deals its
    // hit when the path crosses the target, clamped to the distance the
    // technique offers
    private boolean carrier;
    private boolean pierce;
    private double margin;
    private double maxDistance;
    private @Nullable Vec3 launch;
    private final java.util.Set<java.util.UUID> spared = new java.util.HashSet<>();
    private final java.util.Set<Long> totemsHit = new java.util.HashSet<>();
    private long seed;
    private boolean turned;
    private MurimAftermath.ImpactShape impactShape = MurimAftermath.ImpactShape.BLUNT;
    private float impactWidth = 1.5F;
    private float impactTilt;

    // Styling that shapes how the bolt flies.
    private int hang;
    private float curve;
    private int returnAfter;
    private int chain;
    private int pinTicks;

    /**
     * A physical bolt deals martial damage instead of technique damage and
     * leaves totems alone.
     */
    private boolean physical;

    public QiProjectile(EntityType<? extends QiProjectile> type, Level level) {
        super(type, level);
        noPhysics = false;
    }

    /** Spawn one dart on the given flight (speed = |velocity|). */
    public static QiProjectile of(ServerLevel level, LivingEntity owner,
            Identifier technique, @Nullable SwordTier tier, float base,
            java.util.Optional<ElementTable.Element> element, Vec3 at, Vec3 velocity, int life) {
        QiProjectile p = new QiProjectile(MurimEntities.QI_PROJECTILE.get(), level);
        p.setOwner(owner);
        p.technique = technique;
        p.tier = tier;
        p.base = base;
        p.element = element;
        p.life = life;
        p.setPos(at);
        p.setDeltaMovement(velocity);
        p.updateRotation();
        java.util.Optional.ofNullable(Moves.technique(level.registryAccess(), technique))
                .flatMap(t -> Moves.fxKey(technique, t.at(tier)))
                .ifPresent(fx -> p.entityData.set(LOOK, fx.identifier().toString()));
        p.entityData.set(LOOK_TIER, (byte) (tier == null ? -1 : tier.ordinal()));
        return p;
    }

    /** Style this bolt: hang/curve/return/chain/pin, all server-truth. */
    public QiProjectile styled(int hang, float curve, int returnAfter, int chain, int pinTicks) {
        // Negative hang, return, chain and pin values are floored to 0, which turns each feature
        // off; curve keeps its sign to bend either way.
        this.hang = Math.max(0, hang);
        this.curve = curve;
        this.returnAfter = Math.max(0, returnAfter);
        this.chain = Math.max(0, chain);
        this.pinTicks = Math.max(0, pinTicks);
        return this;
    }

    /** Mark this bolt as riding the body — see {@link #physical}. */
    public QiProjectile physical(boolean physical) {
        this.physical = physical;
        return this;
    }

    public boolean isPhysical() {
        return physical;
    }

    /**
     * Make this incoming bolt yours: take ownership, re-aim it along the
     * given velocity, spare the returner and keep it alive at least 40
     * more ticks.
     */
    public void turn(LivingEntity owner, Vec3 velocity, @Nullable Entity spare) {
        setOwner(owner);
        setDeltaMovement(velocity);
        updateRotation();
        if (spare != null) {
            spared.add(spare.getUUID());
        }
        // A bolt with more than 40 ticks left keeps them; only shorter lives are raised.
        life = Math.max(life, 40);
        turned = true; // the next hit deals damage only and keeps the bolt flying
        needsSync = true;
    }

    /**
     * A carrier projectile: invisible, swept, and dangerous only where the
     * body is. It covers {@code distance} (life capped at 600 ticks), then dies.
     */
    public static QiProjectile carrier(ServerLevel level, LivingEntity owner,
            Identifier technique, @Nullable SwordTier tier, float base,
            java.util.Optional<ElementTable.Element> element, Vec3 at, Vec3 velocity,
            double distance, double margin, boolean pierce,
            java.util.Set<java.util.UUID> spared, long seed) {
        double speed = Math.max(0.05, velocity.length());
        // Example: distance 30 at speed 1.5 gives ceil(20) + 1 = 21 ticks; the extra tick lets the
        // clamp finish the last partial step. Speed is floored at 0.05 so a near-zero velocity
        // cannot divide into an endless life before the 600 cap.
        int life = (int) Math.min(600, Math.ceil(distance / speed) + 1);
        QiProjectile p = of(level, owner, technique, tier, base, element, at, velocity, life);
        // The empty look overrides whatever of() set, marking carriers as not drawn.
        p.entityData.set(LOOK, ""); // no bolt draws — the effect along the path is the art
        p.carrier = true;
        p.pierce = pierce;
        p.margin = Math.max(0, margin);
        p.maxDistance = distance;
        p.launch = at;
        p.spared.addAll(spared);
        p.seed = seed;
        p.entityData.set(CAST, castKey(seed));
        return p;
    }

    /**
     * The render grouping key for a cast: the seed's low 32 bits, never 0
     * so it can't collide with CAST's default.
     */
    public static int castKey(long seed) {
        // Only the low 32 bits survive the cast; seeds that differ only above them share a key.
        int k = (int) seed;
        return k == 0 ? 1 : k;
    }

    /** What an impact looks like. */
    public QiProjectile impact(MurimAftermath.ImpactShape shape, float width, float tilt) {
        this.impactShape = shape;
        this.impactWidth = width;
        this.impactTilt = tilt;
        // The shape rides as a float ordinal in z; readers must round it back to an int.
        entityData.set(MARK, new org.joml.Vector3f(width, tilt, shape.ordinal()));
        return this;
    }

    public int castKey() {
        return entityData.get(CAST);
    }

    public org.joml.Vector3fc mark() {
        return entityData.get(MARK);
    }

    public boolean isCarrier() {
        return carrier;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(LOOK, "");
        builder.define(LOOK_TIER, (byte) -1);
        builder.define(CAST, 0);
        builder.define(MARK, new org.joml.Vector3f(1.5F, 0F, MurimAftermath.ImpactShape.BLUNT.ordinal()));
    }

    public String look() {
        return entityData.get(LOOK);
    }

    public @Nullable SwordTier lookTier() {
        int t = entityData.get(LOOK_TIER);
        // Out-of-range ordinals, including the -1 default, read as no tier.
        return t < 0 || t >= SwordTier.values().length ? null : SwordTier.values()[t];
    }

    @Override
    public boolean shouldBeSaved() {
        // Deliberately never persisted: a bolt outliving its caster is an
        // orphan.
        return false;
    }

    @Override
    protected double getDefaultGravity() {
        return 0; // straight and true; the vector, not the world, bends it
    }

    @Override
    public void tick() {
        super.tick();
        // Hang: hold in place and spend no life until released.
        if (!level().isClientSide() && hang > 0) {
            hang--;
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Steering rides the same per-tick vector the sweep reads — the
        // curve bends the path that DELIVERS, by construction.
        if (!level().isClientSide() && curve != 0) {
            // The rotation turns the velocity by curve degrees every tick about the vertical axis,
            // so a constant curve flies a circle-like arc.
            setDeltaMovement(getDeltaMovement().yRot((float) Math.toRadians(curve)));
        }
        // The boomerang: past the turnaround, home onto the owner.
        if (!level().isClientSide() && returnAfter > 0 && tickCount >= returnAfter
                && getOwner() instanceof LivingEntity home && home.isAlive()) {
            Vec3 back = home.getEyePosition().subtract(position());
            // Near the owner's eyes the direction is undefined, so the bolt keeps its current
            // heading instead of normalising a zero vector.
            if (back.lengthSqr() > 1e-4) {
                // Homing speed is floored at 0.2 so a slowed bolt still makes its way back.
                double speed = Math.max(0.2, getDeltaMovement().length());
                setDeltaMovement(back.normalize().scale(speed));
            }
        }
        // Losing the owner, by death or an owner that is not living, ends the bolt on the server
        // the same tick.
        if (!level().isClientSide() && (--life < 0
                || !(getOwner() instanceof LivingEntity owner) || !owner.isAlive())) {
            discard();
            return;
        }
        // mid-air duels resolve before the bolt advances — a clash happens
        // where the bolts MET, not where they were going
        if (level() instanceof ServerLevel clashLevel && MidAirClash.check(clashLevel, this)) {
            return;
        }
        Vec3 v = getDeltaMovement();
        if (level() instanceof ServerLevel l) {
            // a bolt whose next step is out of range or in an unloaded or
            // non-ticking area is discarded instead of moving
            v = clamp(v);
            // The loaded check comes before any hit test so neither sweep nor vanilla hit search
            // touches unloaded chunks.
            if (v == null || !l.isLoaded(net.minecraft.core.BlockPos.containing(position().add(v)))) {
                discard();
                return;
            }
            // Whether the step ends in a non-ticking area is taken before the hit, so the bolt
            // still gets its hit there before being discarded.
            boolean edge = !l.isPositionEntityTicking(net.minecraft.core.BlockPos.containing(position().add(v)));
            HitResult hit = carrier
                    ? sweep(l, v)
                    : ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() != HitResult.Type.MISS && !EventHooks.onProjectileImpact(this, hit)) {
                hitTargetOrDeflectSelf(hit);
            }
            if (isRemoved()) {
                return; // the hit spent the bolt
            }
            // a hit may have re-aimed the flight (a chain bounce) —
            // recompute or the bolt moves along the old path
            v = clamp(getDeltaMovement());
            // The first tick's edge test uses the pre-hit step; a bolt already heading into a
            // non-ticking area is dropped even if a bounce re-aimed it elsewhere.
            if (v == null || edge || !l.isPositionEntityTicking(net.minecraft.core.BlockPos.containing(position().add(v)))) {
                discard();
                return;
            }
        }
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        updateRotation();
    }

    /** The launch clamp: remaining share of the budget, or gone. */
    private @Nullable Vec3 clamp(Vec3 v) {
        if (launch == null) {
            return v; // no launch point, no distance budget
        }
        double left = maxDistance - position().distanceTo(launch);
        // The budget is measured as straight-line distance from launch, so a curving or returning
        // carrier may fly further along its path than maxDistance before this ends it.
        if (left <= 1e-3) {
            return null;
        }
        double len = v.length();
        // Example: 2.0 left and a step of length 5 scales the step by 0.4, so the final move lands
        // on the budget's edge instead of overshooting it.
        return len > left ? v.scale(left / len) : v;
    }

    /**
     * The carrier's teeth: every damageable target whose margin-inflated
     * hitbox the segment crosses — or just the nearest, when the flight
     * isn't supposed to pierce. A block in front stops the sweep and stands
     * as the terminal impact instead.
     */
    private HitResult sweep(ServerLevel level, Vec3 v) {
        Vec3 from = position();
        Vec3 to = from.add(v);
        net.minecraft.world.phys.BlockHitResult block = level.clip(new net.minecraft.world.level.ClipContext(
                from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        if (block.getType() != HitResult.Type.MISS) {
            to = block.getLocation(); // walls stop beams
        }
        HitResult nearest = null;
        double best = Double.MAX_VALUE;
        // totems along the segment take their hit before any entity
        totems(level, from, to);
        // The query box is inflated by margin + 1 so bodies whose own boxes sit just outside the
        // segment's box are still tested after their margin inflation.
        for (Entity e : level.getEntities(this, new AABB(from, to).inflate(margin + 1),
                this::canHitEntity)) {
            AABB body = e.getBoundingBox().inflate(margin);
            // A target whose inflated box already holds the segment start is hit at the start;
            // clip alone would miss it because the segment never enters the box from outside.
            java.util.Optional<Vec3> at = body.contains(from) ? java.util.Optional.of(from) : body.clip(from, to);
            if (at.isEmpty()) {
                continue;
            }
            if (pierce) {
                EntityHitResult hit = new EntityHitResult(e, at.get());
                if (!EventHooks.onProjectileImpact(this, hit)) {
                    hitTargetOrDeflectSelf(hit); // a hit can discard us mid-sweep
                }
                if (isRemoved()) {
                    // Returning a miss stops the caller from applying a second impact to a bolt
                    // already removed mid-sweep.
                    return BlockHitResult.miss(to, block.getDirection(), net.minecraft.core.BlockPos.containing(to));
                }
            } else {
                double d = from.distanceToSqr(at.get());
                if (d < best) {
                    best = d;
                    nearest = new EntityHitResult(e, at.get());
                }
            }
        }
        // A piercing sweep has already delivered every hit itself, so only the block result, or a
        // miss, goes back to the caller.
        return nearest != null ? nearest : block;
    }

    /**
     * Every totem the segment crosses takes a technique blow from the
     * owner, at most once per bolt. Physical bolts skip totems.
     */
    private void totems(ServerLevel level, Vec3 from, Vec3 to) {
        if (physical || !(getOwner() instanceof LivingEntity owner)) {
            return;
        }
        Vec3 mid = from.add(to).scale(0.5);
        // The search radius is half the segment plus 3 around its midpoint, so every totem box
        // touching the segment is inside it.
        for (net.minecraft.core.BlockPos p : com.syrobex.murimcraft.realm.HoldingTotems.near(level, mid, from.distanceTo(to) / 2 + 3)) {
            // Totems are keyed by packed block position, so each one takes at most one blow per
            // bolt even across many ticks of overlapping segments.
            if (totemsHit.contains(p.asLong())) {
                continue;
            }
            AABB box = com.syrobex.murimcraft.combat.Archetypes.totemBox(p);
            if (!box.contains(from) && box.clip(from, to).isEmpty()) {
                continue;
            }
            totemsHit.add(p.asLong());
            com.syrobex.murimcraft.realm.HoldingTotems.hit(level, p, owner,
                    com.syrobex.murimcraft.combat.CombatDamage.techniqueBlow(level, owner, base));
        }
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // Allies and spared bodies are filtered here, which covers both the vanilla hit search and
        // the carrier sweep.
        return super.canHitEntity(target)
                && target instanceof LivingEntity
                && !target.isSpectator()
                && (getOwner() == null || !getOwner().isAlliedTo(target))
                && !spared.contains(target.getUUID());
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        if (level() instanceof ServerLevel level && getOwner() instanceof LivingEntity owner
                && result.getEntity() instanceof LivingEntity target) {
            // riders scale the base damage of this hit
            com.syrobex.murimcraft.compose.MoveResolver.Resolved riders =
                    technique == null ? null : com.syrobex.murimcraft.compose.Riders.of(level.registryAccess(), technique);
            // Riders may be null when there is no technique; damageFactor receives it as is.
            float hit = base * com.syrobex.murimcraft.compose.Riders.damageFactor(riders, owner, target);
            var r = physical
                    ? com.syrobex.murimcraft.combat.CombatDamage.martial(level, owner, this, target,
                            hit, element)
                    : com.syrobex.murimcraft.combat.CombatDamage.technique(level, owner, target, hit,
                            element);
            // The turned flag is cleared only after damage is dealt, so riders, tang arts, pinning
            // and chaining are skipped for exactly this one hit and the bolt is not discarded.
            if (turned) {
                // a turned bolt's first hit: damage only, and it keeps flying
                turned = false;
                return;
            }
            if (r.landed()) {
                com.syrobex.murimcraft.compose.Riders.landed(level, owner, target, riders, hit, r.amount(), element);
            }
            // a landed hit feeds tang arts, practice and hit feel
            if (r.landed() && technique != null) {
                TangArts.onHit(level, owner, target, technique, r.amount());
                com.syrobex.murimcraft.cultivation.CultivationLoop.bookPractised(owner, technique);
                int ms = java.util.Optional.ofNullable(
                        Moves.technique(level.registryAccess(), technique))
                        .flatMap(t -> t.at(tier).feel().value().at(tier).onHit())
                        .map(Feel.Reaction::hitstopMs).orElse(0);
                MurimFeel.hit(level, technique, tier, owner, target, position(),
                        target.isAlive() ? 0 : 2, ms);
            }
            // A pinning dart slows the target hard and stops its motion.
            if (pinTicks > 0) {
                target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.SLOWNESS, pinTicks, 4));
                target.setDeltaMovement(Vec3.ZERO);
            }
            // The chaining dart: spend a bounce to the next foe nearby
            // (never one already struck this cast), instead of dying here.
            if (chain > 0) {
                LivingEntity next = bounce(level, owner, target);
                if (next != null) {
                    chain--;
                    // The struck target joins spared, so canHitEntity and later bounces skip it
                    // for the rest of this bolt's flight.
                    spared.add(target.getUUID());
                    Vec3 to = next.getEyePosition().subtract(position());
                    // Speed is floored at 0.4 so a slow or stopped bolt still travels to the next
                    // foe.
                    double speed = Math.max(0.4, getDeltaMovement().length());
                    setDeltaMovement(to.normalize().scale(speed));
                    // A bounce guarantees at least 20 ticks to reach the next foe, even if life
                    // was nearly spent.
                    life = Math.max(life, 20);
                    return; // keep flying, no discard
                }
            }
            // carrier rules: a piercing carrier passes struck bodies; any
            // other carrier resolves its impact and stops.
            if (carrier && pierce) {
                // A piercing carrier spares whoever it strikes, so a later tick's overlapping
                // segment does not hit the same body again.
                spared.add(target.getUUID());
                return;
            }
            if (carrier) {
                impact(level, owner, target.position(), Direction.UP);
            }
        }
        // Every path that did not return above, including a non-living target or missing owner,
        // spends the bolt.
        discard();
    }

    /** The next unstruck foe near a struck one, if the dart will chain. */
    private @Nullable LivingEntity bounce(ServerLevel level, LivingEntity owner, LivingEntity just) {
        LivingEntity best = null;
        // Only foes within 16 blocks are chosen; the search box reaches 8 past the struck body, so
        // the 16 bound applies only at its corners.
        double bestD = 16.0 * 16;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                just.getBoundingBox().inflate(8),
                t -> t != just && t != owner && t.isAlive()
                        && !owner.isAlliedTo(t) && !spared.contains(t.getUUID()))) {
            double d = just.distanceToSqr(e);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        if (level() instanceof ServerLevel level) {
            // Only carriers play the aftermath on a block; a plain bolt just vanishes.
            if (carrier && getOwner() instanceof LivingEntity owner) {
                impact(level, owner, result.getLocation(), result.getDirection());
            }
            discard();
        }
    }

    /** The terminal play: the technique's aftermath where the qi released. */
    private void impact(ServerLevel level, LivingEntity owner, Vec3 at, Direction face) {
        if (technique != null) {
            MurimAftermath.impact(level, technique, tier, at, getDeltaMovement(), face, impactShape, impactWidth, impactTilt, owner, seed);
        }
    }

    public float base() {
        return base;
    }

    /**
     * Lower the base damage to {@code power}, never below 0 and never
     * above the current base.
     */
    public void weaken(float power) {
        // Math.clamp throws if base is negative, since then the minimum 0 exceeds the maximum.
        this.base = Math.clamp(power, 0F, base);
    }

    public java.util.Optional<ElementTable.Element> element() {
        return element;
    }

    public @Nullable Identifier technique() {
        return technique;
    }
}
