package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.admin.AdminFlags;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.CultivationLoop;
import com.syrobex.murimcraft.cultivation.HeartDemon;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.Pressure;
import com.syrobex.murimcraft.cultivation.QiScale;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.net.MeridianCue;
import com.syrobex.murimcraft.net.MeridianInput;
import com.syrobex.murimcraft.site.SectMaster;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * 点穴 — the meridian seal. The practitioner picks a meridian point and, if the realm comparison in
 * {@link MeridianMath} allows it, the target carries a seal for a while; the release point lets go of
 * every seal the practitioner has set.
 *
 * While sealed, a subject may be rooted in place, kept from acting with their hands, put to sleep
 * (damage wakes them) or cut off from their qi. Each setter's own seals are tracked so that 散穴 can
 * unseal them in one go.
 */
public final class MeridianTouch {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("murimcraft", "meridian_touch");

    /** Entity types that count as mighty when a seal is resolved. */
    public static final TagKey<EntityType<?>> MIGHTY =
            TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("murimcraft", "meridian_mighty"));

    /** Distance within which players receive the seal cue. */
    public static final double CUE_RANGE = 48.0;

    private MeridianTouch() {
    }

    // === the seal itself — carried by the target as an attachment ============================================

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /** Caster → the game tick from which they may strike again. */
    private static final Map<UUID, Long> NEXT = new HashMap<>();

    /** Setter → the subjects that carry their mark. 散穴 walks these. */
    private static final Map<UUID, Set<UUID>> SEALED = new HashMap<>();

    /** Per setter: how many sealed subjects are remembered for release; the oldest drops off. */
    private static final int TRACKED_PER_CASTER = 64;

    /** What a cast may do and may cost. */
    public record Mode(boolean anyTechnique, boolean free, boolean visualsOnly) {
        /** Any technique, free of cost. */
        public static final Mode ADMIN = new Mode(true, true, false);
        /** Ordinary cast: learned methods only, qi costed. */
        public static final Mode NORMAL = new Mode(false, false, false);
    }

    public static void register(IEventBus modBus) {
        // TYPE must be assigned before the register is attached to the mod bus, so that the
        // deferred entry exists when the registry fires.
        MeridianSeals.TYPE = TYPES.register("meridian_seals", MeridianSeals::buildType);
        TYPES.register(modBus);

        // The payload protocol version is "1". Both sides must agree on it for the channel to
        // connect.
        modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1")
                .playToServer(MeridianInput.TYPE, MeridianInput.STREAM_CODEC, (payload, ctx) -> {
                    // The point index comes straight from the client payload and is wrapped into
                    // range by point().
                    if (ctx.player() instanceof ServerPlayer player) use(player, point(payload.point()));
                })
                .playToClient(MeridianCue.TYPE, MeridianCue.STREAM_CODEC));

        // holding: expire old seals and root a sealed subject where they stand.
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Pre e) -> {
            if (e.getEntity() instanceof LivingEntity living && living.level() instanceof ServerLevel) hold(living);
        });
        // reapply the seal attributes when a sealed body joins a level.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            // TYPE is checked for null because an entity may join before registration has filled
            // it in.
            if (e.getEntity() instanceof LivingEntity living && living.level() instanceof ServerLevel
                    && MeridianSeals.TYPE != null && living.hasData(MeridianSeals.TYPE)) {
                MeridianSeals.attributes(living, MeridianSeals.get(living));
            }
        });
        // taking damage wakes a sleeper.
        NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Post e) -> {
            // Only damage that actually got through wakes a sleeper. A hit fully absorbed to zero
            // does not.
            if (e.getInflictedDamage() > 0F && e.getEntity() instanceof LivingEntity living) wake(living);
        });
        // a sleeper or a weakened attacker deals no damage of its own.
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent e) -> {
            // The attacker is the source's causing entity, so projectiles and other indirect hits
            // from a sleeper are cancelled too.
            if (e.getSource().getEntity() instanceof LivingEntity attacker
                    && cancelsDamage(attacker, e.getSource())) e.setCanceled(true);
        });
        // a sleeping entity takes no new target.
        NeoForge.EVENT_BUS.addListener((LivingChangeTargetEvent e) -> {
            // Clearing a target is still allowed. Only a new non-null target is refused.
            if (e.getEntity() instanceof LivingEntity living && sleeping(living)
                    && e.getNewAboutToBeSetTarget() != null) e.setCanceled(true);
        });
        // a sealed body does not obey its hands.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.LeftClickBlock e) -> cancelHands(e.getEntity(), e));
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock e) -> cancelHands(e.getEntity(), e));
        NeoForge.EVENT_BUS.addListener((AttackEntityEvent e) -> cancelHands(e.getEntity(), e));
        NeoForge.EVENT_BUS.addListener((LivingEntityUseItemEvent.Start e) -> cancelHands(e.getEntity(), e));
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteractSpecific e) -> cancelHands(e.getEntity(), e));
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract e) -> cancelHands(e.getEntity(), e));
        // the bookkeeping leaves with the player.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Cadence and release tracking go when the player logs out, but seals already on
            // targets stay until they expire.
            NEXT.remove(e.getEntity().getUUID());
            SEALED.remove(e.getEntity().getUUID());
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent _e) -> {
            NEXT.clear();
            SEALED.clear(); // nothing carries over to the next server
        });
    }

    // === admitting and refusing ===============================================================================

    /** Outcome of a meridian strike. */
    public enum Strike {
        LANDED, RESISTED, MIGHTY_QI, RELEASED, LIMITED, NO_QI, NO_TARGET, PVP,
        NOT_LEARNED, REQUIREMENT, HEART_DEMON, MUTED, SLEEPING, PARALYSED, IMMUNE, STILL
    }

    /**
     * Entry point for the generic technique caster: strikes the chest point and maps the outcome to a
     * {@link TechniqueCaster.Result}. Only players can cast it.
     */
    public static TechniqueCaster.Result perform(ServerLevel level, LivingEntity caster, Identifier id, TechniqueCaster.Options options) {
        // Non-players are refused before any mode is built.
        if (!(caster instanceof ServerPlayer player)) return TechniqueCaster.Result.UNSUPPORTED;
        Strike strike = use(player, MeridianMath.Point.CHEST, new Mode(options.anyTechnique(), options.free(), options.visualsOnly()));
        return switch (strike) {
            // These outcomes all count as an attempted cast for the generic caster. The detail
            // stays with this class.
            case LANDED, RESISTED, MIGHTY_QI, RELEASED, LIMITED, NO_TARGET, PVP, IMMUNE -> TechniqueCaster.Result.OK;
            case STILL -> TechniqueCaster.Result.STILL;
            case PARALYSED -> TechniqueCaster.Result.PARALYSED;
            case NO_QI -> TechniqueCaster.Result.NO_QI;
            case NOT_LEARNED -> TechniqueCaster.Result.NOT_LEARNED;
            case REQUIREMENT -> TechniqueCaster.Result.REQUIREMENT;
            case HEART_DEMON -> TechniqueCaster.Result.HEART_DEMON;
            case MUTED -> TechniqueCaster.Result.MUTED;
            case SLEEPING -> TechniqueCaster.Result.SLEEPING;
        };
    }

    /** A cast from player input: admin mode under godmode, the normal rules otherwise. */
    public static Strike use(ServerPlayer player, MeridianMath.Point point) {
        return use(player, point, AdminFlags.godmode(player) ? Mode.ADMIN : Mode.NORMAL);
    }

    public static Strike use(ServerPlayer player, MeridianMath.Point point, Mode mode) {
        // A visuals-only cast never costs qi, even when the mode does not say it is free.
        boolean free = mode.free() || mode.visualsOnly();
        ServerLevel level = player.level();
        long now = level.getGameTime();
        if (Pressure.paralysed(player)) return told(player, Strike.PARALYSED);
        // a sleeping or muted caster may still release, but strikes nothing.
        if (point != MeridianMath.Point.RELEASE && sleeping(player)) return told(player, Strike.SLEEPING);
        if (point != MeridianMath.Point.RELEASE && muted(player)) return told(player, Strike.MUTED);

        Tiered<Technique> tiered = level.registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE)
                .getValue(ResourceKey.create(MurimRegistries.TECHNIQUE, ID));
        // This returns without telling the player, unlike the other refusals, which go through
        // told.
        if (tiered == null) return Strike.NOT_LEARNED; // the technique's data is not in this world
        Cultivation c = MurimAttachments.get(player);
        Technique t = tiered.at(WeaponPaths.castTier(player, TechniqueCaster.progression(level), c.realm(), c.mastery(ID)));

        if (!mode.anyTechnique()) {
            if (!c.knows(ID)) return told(player, Strike.NOT_LEARNED);
            if (!TechniqueCaster.meets(c, t.requirement(), c.mastery(ID))) return told(player, Strike.REQUIREMENT);
            if (HeartDemon.blocksArt(player, t.sect())) return told(player, Strike.HEART_DEMON);
        }
        // 沉息: circulation blocks the cast, except for the release point, visuals or any-technique mode.
        if (!mode.anyTechnique() && !mode.visualsOnly() && point != MeridianMath.Point.RELEASE && Circulation.gated(player)) {
            Circulation.pressed(player);
            player.sendSystemMessage(Circulation.stillLine(player), true);
            return Strike.STILL;
        }
        // the cadence is checked before any cost.
        int rate = Math.max(1, Math.round(t.param("rate_ticks", 4F)));
        Long next = NEXT.get(player.getUUID());
        // A strike within the cadence is refused silently, with no message to the caster.
        if (next != null && now < next) return Strike.LIMITED;

        if (point == MeridianMath.Point.RELEASE) {
            NEXT.put(player.getUUID(), now + rate);
            if (!mode.visualsOnly()) releaseOwn(level, player);
            return Strike.RELEASED;
        }
        LivingEntity target = look(player, t.param("range", 4F));
        if (target == null) {
            player.sendSystemMessage(Component.translatable("murimcraft.meridian.no_target"), true);
            return Strike.NO_TARGET;
        }
        // Player targets are only struck when the server's harm rules allow it.
        if (target instanceof ServerPlayer other && !player.canHarmPlayer(other)) {
            player.sendSystemMessage(Component.translatable("murimcraft.meridian.pvp"), true);
            return Strike.PVP;
        }
        int same = Math.max(1, Math.round(t.param("same_ticks", 40F)));
        // The lower-realm duration is never shorter than the same-realm one. With same_ticks 40
        // and lower_ticks 30, both end up as 40.
        int lower = Math.max(same, Math.round(t.param("lower_ticks", 100F)));
        int boss = Math.max(1, Math.round(t.param("boss_seal_ticks", 30F)));
        // Zero is allowed here and means no immunity window after the seal.
        int free9 = Math.max(0, Math.round(t.param("immune_ticks", 60F)));
        MeridianMath.Outcome out = MeridianMath.resolve(c.realm(), realmOf(target), point, mighty(target), same, lower, boss);
        // The cue starts 0.4 blocks ahead of the eyes so it does not begin inside the caster's
        // head.
        Vec3 from = player.getEyePosition().add(player.getLookAngle().scale(0.4));
        // The cue aims a quarter of the body height below the target's eyes. For a body 1.8 tall,
        // that is 0.45 below.
        Vec3 at = target.getEyePosition().add(0, -target.getBbHeight() * 0.25, 0);

        if (mode.visualsOnly()) {
            NEXT.put(player.getUUID(), now + rate);
            boolean ok = out.verdict() != MeridianMath.Verdict.RESIST;
            // Visuals-only casts show the verdict but set no seal and spend only cadence.
            cue(level, from, at, !ok);
            sound(level, target, ok);
            return ok ? Strike.LANDED : Strike.RESISTED;
        }
        // a target still immune to this seal refuses it; the cadence is spent but no qi.
        if (out.verdict() != MeridianMath.Verdict.RESIST
                && MeridianSeals.get(target).refuses(out.effect(), now)) {
            NEXT.put(player.getUUID(), now + rate);
            player.sendSystemMessage(Component.translatable("murimcraft.meridian.immune", target.getName()), true);
            return Strike.IMMUNE;
        }
        float cost = free ? 0F : t.qiCost() * TechniqueCaster.costFactor(level, player, t);
        // A small tolerance lets a cast through when rounding leaves qi a hair under the cost.
        // Having no inner qi refuses the cast even when the qi value would cover it.
        if (!free && cost > 0 && (c.innerQi() <= 0 || c.qi() + 1.0e-4F < cost)) {
            return told(player, Strike.NO_QI);
        }
        // The cadence and the cost are both spent before the verdict is applied, so a resisted
        // strike still costs qi and time.
        NEXT.put(player.getUUID(), now + rate);
        if (!free && cost > 0) MurimAttachments.update(player, cs -> cs.withQi(cs.qi() - cost));

        if (out.verdict() == MeridianMath.Verdict.RESIST) {
            cue(level, from, at, true);
            resist(player, target);
            sound(level, target, false);
            return Strike.RESISTED;
        }
        // The seal lasts out.ticks() from now. The setter is recorded so that a release can lift
        // it.
        grant(target, out.effect(), now + out.ticks(), player.getUUID(), free9);
        cue(level, from, at, false);
        sound(level, target, true);
        if (!free) CultivationLoop.techniqueHit(player, ID, QiScale.masteryWeight(TechniqueCaster.progression(level), t));
        return out.verdict() == MeridianMath.Verdict.BOSS_QI ? Strike.MIGHTY_QI : Strike.LANDED;
    }

    /** Set a seal directly, with no immunity window afterwards. */
    public static void grant(LivingEntity target, MeridianMath.Effect effect, long expires, UUID setter) {
        grant(target, effect, expires, setter, 0);
    }

    /**
     * @param immuneTicks how long the target refuses the same seal again
     */
    public static void grant(LivingEntity target, MeridianMath.Effect effect, long expires, UUID setter, int immuneTicks) {
        // A null effect sets nothing and is not tracked.
        if (effect == null) return;
        MeridianSeals seals = MeridianSeals.get(target).with(effect, expires, setter, immuneTicks,
                target.getX(), target.getY(), target.getZ(), target.level().dimension().identifier());
        MeridianSeals.set(target, seals);
        // A LinkedHashSet keeps insertion order. Removing and re-adding the subject moves them to
        // the newest end, so resealing someone refreshes their place in the list.
        Set<UUID> mine = SEALED.computeIfAbsent(setter, _id -> new LinkedHashSet<>());
        mine.remove(target.getUUID());
        mine.add(target.getUUID());
        // The list holds at most 64 subjects. Adding a 65th drops the first in iteration order,
        // which is the one least recently sealed.
        if (mine.size() > TRACKED_PER_CASTER) {
            Iterator<UUID> it = mine.iterator();
            it.next();
            it.remove();
        } // the oldest falls off the list; its seal still runs its full course
    }

    // === reading it ===========================================================================================

    public static boolean sleeping(LivingEntity e) {
        return MeridianSeals.get(e).has(MeridianMath.Effect.SLEEP, e.level().getGameTime());
    }

    public static boolean muted(LivingEntity e) {
        return MeridianSeals.get(e).has(MeridianMath.Effect.MUTE, e.level().getGameTime());
    }

    public static boolean immobilized(LivingEntity e) {
        return MeridianSeals.get(e).has(MeridianMath.Effect.IMMOBILIZE, e.level().getGameTime());
    }

    public static boolean sealsQi(LivingEntity e) {
        return MeridianSeals.get(e).has(MeridianMath.Effect.SEAL_QI, e.level().getGameTime());
    }

    // === internals =============================================================================================

    static MeridianMath.Point point(int ordinal) {
        MeridianMath.Point[] all = MeridianMath.Point.values();
        // Any int maps to a point: -1 gives the last point, and values.length gives the first.
        // Out-of-range input from the client therefore never throws.
        return all[Math.floorMod(ordinal, all.length)];
    }

    private static Strike told(ServerPlayer player, Strike result) {
        TechniqueCaster.Result said = switch (result) {
            case NO_QI -> TechniqueCaster.Result.NO_QI;
            case NOT_LEARNED -> TechniqueCaster.Result.NOT_LEARNED;
            case REQUIREMENT -> TechniqueCaster.Result.REQUIREMENT;
            case HEART_DEMON -> TechniqueCaster.Result.HEART_DEMON;
            case MUTED -> TechniqueCaster.Result.MUTED;
            case SLEEPING -> TechniqueCaster.Result.SLEEPING;
            case PARALYSED -> TechniqueCaster.Result.PARALYSED;
            // Outcomes that have no matching cast message fall back to the UNKNOWN line.
            default -> TechniqueCaster.Result.UNKNOWN;
        };
        player.sendSystemMessage(Component.translatable("murimcraft.cast." + DataCodecs.name(said)), true);
        return result;
    }

    /**
     * 散穴: the setter lifts their own seals from every tracked subject that is currently loaded in
     * any level. The tracking list is cleared either way.
     */
    private static void releaseOwn(ServerLevel level, ServerPlayer player) {
        // The tracking set is taken out before the walk, so it is gone even when none of the
        // subjects are loaded. Seals on unloaded subjects keep running until they expire.
        Set<UUID> mine = SEALED.remove(player.getUUID());
        if (mine != null) {
            for (UUID id : mine) {
                for (ServerLevel world : level.getServer().getAllLevels()) {
                    if (world.getEntity(id) instanceof LivingEntity subject) {
                        MeridianSeals before = MeridianSeals.get(subject);
                        MeridianSeals after = before.releasedBy(player.getUUID(), world.getGameTime());
                        // The attachment is only written when the release actually changed it.
                        if (!after.equals(before)) {
                            MeridianSeals.set(subject, after);
                        }
                        // Once the body is found, the other levels are not searched.
                        break; // one world holds one body
                    }
                }
            }
        }
        player.sendSystemMessage(Component.translatable("murimcraft.meridian.released"), true);
    }

    private static void resist(ServerPlayer player, LivingEntity target) {
        // tell the caster, and the target too if it is a player.
        player.sendSystemMessage(Component.translatable("murimcraft.meridian.resist.other", target.getName()), true);
        if (target instanceof ServerPlayer tp) tp.sendSystemMessage(Component.translatable("murimcraft.meridian.resist.self"), true);
    }

    /** The living target in the line of sight, or none. Blocks stop the search first. */
    @Nullable
    static LivingEntity look(ServerPlayer player, double range) {
        // The reach is never below one block, so a range of 0 still looks one block ahead.
        double reach = Math.max(1.0, range);
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(reach));
        BlockHitResult wall = player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (wall.getType() != HitResult.Type.MISS) {
            end = wall.getLocation();
            // The entity search is cut off at the first block hit, so targets behind a wall are
            // not found.
            reach = eye.distanceTo(end);
        }
        // The box covers the whole ray from the player and is widened by one block on each side so
        // entities near the line are included.
        AABB box = player.getBoundingBox().expandTowards(player.getLookAngle().scale(reach)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, end, box,
                e -> e instanceof LivingEntity living && living != player && living.isAlive() && !living.isSpectator(),
                reach * reach);
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    static int realmOf(LivingEntity e) {
        // An entity with no cultivation data counts as realm 0.
        return e.hasData(MurimAttachments.CULTIVATION) ? MurimAttachments.get(e).realm() : 0;
    }

    public static boolean mighty(LivingEntity e) {
        if (e instanceof SectMaster || e instanceof WitherBoss || e instanceof EnderDragon) return true;
        // The tag is read through the type's built-in registry holder.
        if (e.getType().builtInRegistryHolder().is(MIGHTY)) return true;
        // Realm 9 or higher makes an entity mighty even without the tag or a boss class.
        return realmOf(e) >= 9;
    }

    /** Whether the seals keep this entity from using its hands: sleep or weaken. */
    public static boolean blocksHands(LivingEntity e) {
        long now = e.level().getGameTime();
        MeridianSeals seals = MeridianSeals.get(e);
        return seals.has(MeridianMath.Effect.SLEEP, now)
                || seals.has(MeridianMath.Effect.WEAKEN, now);
    }

    /** Whether damage from this attacker is cancelled by its seals. */
    public static boolean cancelsDamage(LivingEntity attacker, DamageSource source) {
        if (sleeping(attacker)) return true;
        // weaken only cancels the attacker's own direct, non-technique blows.
        if (!MeridianSeals.get(attacker).has(MeridianMath.Effect.WEAKEN, attacker.level().getGameTime())) return false;
        // A weakened attacker's projectiles and technique damage still go through; only their own
        // direct blows are cancelled.
        return source.getDirectEntity() == attacker && !source.is(CombatDamage.TECHNIQUE);
    }

    /** Cancels a hand action of a sealed entity. */
    private static void cancelHands(LivingEntity who, ICancellableEvent e) {
        if (sleeping(who) || blocksHands(who)) e.setCanceled(true);
    }

    /** Removes the sleep seal, if any. */
    private static void wake(LivingEntity e) {
        if (!sleeping(e)) return;
        MeridianSeals after = MeridianSeals.get(e).without(MeridianMath.Effect.SLEEP, e.level().getGameTime());
        MeridianSeals.set(e, after);
    }

    /**
     * Per-tick hold: drops expired seals, stops sleeping mobs from pursuing, and roots immobilized or
     * sleeping bodies, pinning players to their anchor.
     */
    private static void hold(LivingEntity e) {
        // Without this check, calling get on every living entity each tick could create seal data
        // on entities that were never sealed.
        if (!e.hasData(MeridianSeals.TYPE)) return; // never create an attachment that was never set
        long now = e.level().getGameTime();
        MeridianSeals seals = MeridianSeals.get(e).expired(now);
        // The attachment is written back only when something expired, not every tick.
        if (!seals.equals(MeridianSeals.get(e))) MeridianSeals.set(e, seals);
        // With no seals left, nothing is rooted or stopped.
        if (seals.empty()) return;
        boolean still = seals.has(MeridianMath.Effect.IMMOBILIZE, now) || seals.has(MeridianMath.Effect.SLEEP, now);
        if (seals.has(MeridianMath.Effect.SLEEP, now) && e instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setTarget(null);
        }
        if (!still) return;
        e.setJumping(false);
        e.setSprinting(false);
        // Any downward speed is kept so a sealed body still falls. Upward and horizontal motion is
        // zeroed, so it cannot jump or be pushed.
        e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0); // keep falling, no other motion
        if (e instanceof Mob mob) mob.getNavigation().stop();
        // a player in another dimension than the anchor gets a new anchor where they are.
        if (seals.anchored() && e instanceof ServerPlayer player && player.connection != null) {
            Identifier here = player.level().dimension().identifier();
            if (!seals.anchoredIn(here)) {
                // After a dimension change the anchor moves to the current spot, and the pin check
                // waits until the next tick.
                MeridianSeals.set(player, seals.reanchored(player.getX(), player.getY(), player.getZ(), here));
                return;
            }
            // players are pinned by position: teleport back once they drift from the anchor.
            if (player.position().distanceToSqr(seals.ax(), seals.ay(), seals.az()) > 0.04) {
                player.connection.teleport(seals.ax(), seals.ay(), seals.az(), player.getYRot(), player.getXRot());
            }
        }
    }

    // === the visual cue ========================================================================================

    private static void cue(ServerLevel level, Vec3 from, Vec3 to, boolean resisted) {
        MeridianCue cue = new MeridianCue(resisted ? 1 : 0, from.x, from.y, from.z, to.x, to.y, to.z);
        // Only players within 48 blocks (2304 squared) who have the point in view receive the cue.
        for (ServerPlayer player : level.players()) if (sees(player, to)) Broadcast.send(player, cue);
    }

    /** Whether the player is within cue range of the point and has it in view. */
    public static boolean sees(ServerPlayer player, Vec3 at) {
        return player.distanceToSqr(at) <= CUE_RANGE * CUE_RANGE && Broadcast.inView(player, at);
    }

    /** Hit sound when the seal takes hold, chime when it is resisted. */
    private static void sound(ServerLevel level, Entity at, boolean seized) {
        // Landing plays a louder, higher hit, while resisting plays a quieter, lower chime.
        level.playSound(null, at.blockPosition(), seized ? SoundEvents.AMETHYST_BLOCK_HIT : SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, seized ? 0.7F : 0.5F, seized ? 1.7F : 0.7F);
    }
}
