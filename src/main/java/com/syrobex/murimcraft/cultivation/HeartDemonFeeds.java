package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.crime.Crime;
import com.syrobex.murimcraft.crime.CrimeRules;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.entity.HeartDemonApparition;
import com.syrobex.murimcraft.faction.SelfDefence;
import com.syrobex.murimcraft.forge.artifact.ArtifactLegends;
import com.syrobex.murimcraft.fx.MurimParticles;
import com.syrobex.murimcraft.gear.Gear;
import com.syrobex.murimcraft.gear.GearStat;
import com.syrobex.murimcraft.war.WarCasualties;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarSides;
import com.syrobex.murimcraft.war.WarState;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jspecify.annotations.Nullable;

/** Where the meter takes its deposits — the feed/cure switchboard. Calibration lives here. */
public final class HeartDemonFeeds {

    /** Entity types whose death weighs as killing a person. */
    public static final TagKey<EntityType<?>> HUMANOID = TagKey.create(Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("murimcraft", "heart_demon/humanoid"));
    /** Entity types whose killing is always justified. */
    public static final TagKey<EntityType<?>> OUTLAW = TagKey.create(Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("murimcraft", "heart_demon/outlaw"));

    /** A kill is justified against outlaws and bandit patrols, a player who struck the killer
     *  first or is wanted, a provoked mob, or an enemy in an active war. */
    public static boolean justified(ServerPlayer killer, LivingEntity victim) {
        // Outlaw types and tagged bandit patrols are justified before any other check, including
        // war and provocation.
        if (victim.getType().builtInRegistryHolder().is(OUTLAW)
                || victim.entityTags().contains("murimcraft.bandit_patrol")) return true;
        if (victim instanceof Player foe) {
            if (startedOn(foe, killer)) return true;
            if (wanted(foe)) return true;
        } else if (SelfDefence.provoked(victim, killer)) return true;
        return warEnemy(killer, victim);
    }

    /** A player is wanted when any of their bounty lines reaches the WANTED tier. */
    static boolean wanted(Player p) {
        CrimeRules rules = CrimeRules.get(p.level().registryAccess());
        // One line at the WANTED tier or above is enough; a player with no bounty lines is not
        // wanted.
        for (int taels : Crime.bounty(p).lines().values()) {
            if (rules.tier(taels).compareTo(CrimeRules.Tier.WANTED) >= 0) return true;
        }
        return false;
    }

    /** True when killer and victim belong to different sects whose sides are at active war. */
    static boolean warEnemy(ServerPlayer killer, LivingEntity victim) {
        MinecraftServer server = killer.level().getServer();
        Identifier mine = WarCasualties.sectOf(killer, server);
        Identifier theirs = WarCasualties.sectOf(victim, server);
        // An unknown sect on either side, or a shared sect, is never a war enemy.
        if (mine == null || theirs == null || mine.equals(theirs)) return false;

        WarState state = WarLedger.get(server).state();
        Identifier a = WarSides.resolve(state, mine, theirs);
        // Each sect is resolved against the other's resolved side, so members of allied sects can
        // map onto the actual warring parties.
        Identifier b = WarSides.resolve(state, theirs, a);
        return state.activeBetween(a, b).isPresent();
    }

    /** Ticks a kill stays in the rhythm window; kills past KILL_FREE within it feed the demon. */
    public static final int KILL_WINDOW = 20 * 300;
    public static final int KILL_FREE = 5;
    /** Breakthrough failure. */
    public static final float FAILED_BREAKTHROUGH = 8f;
    /** A successful breakthrough eases the demon. */
    public static final float BREAKTHROUGH_RELIEF = 25f;
    /** Killed by a cultivator of a lower realm. */
    public static final float DEFEAT = 5f;
    /** Striking with a technique of an opposed school. */
    public static final float OPPOSED_CAST = 1f;
    /** At most one opposed bite per minute. */
    public static final int OPPOSED_TICKS = 20 * 60;
    /** Blood drunk past this many seconds within the window turns to demon. */
    public static final float BLOOD_FREE = 120f;
    /**
     * Blood seconds drunk per point owed past BLOOD_FREE.
     */
    public static final float BLOOD_STEP = 30f;
    /**
     * 600 ticks. Also sets the blood window, which lapses after twice this span, and the
     * bottleneck interval.
     */
    public static final int LINGER_STEP = 20 * 30;
    /** Meditation relief per second at the natural rate. */
    public static final float MEDITATION_RELIEF = 0.1f;

    private HeartDemonFeeds() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(HeartDemonFeeds::onDeath);
        NeoForge.EVENT_BUS.addListener(HeartDemonFeeds::onIncoming);
        // Every failed breakthrough feeds the failure weight here.
        NeoForge.EVENT_BUS.addListener((CultivationEvents.BreakthroughFail e) ->
                feed(e.player, "failure", FAILED_BREAKTHROUGH));
        NeoForge.EVENT_BUS.addListener((CultivationEvents.BreakthroughSuccess e) ->
                relieve(e.player, BREAKTHROUGH_RELIEF));
        NeoForge.EVENT_BUS.addListener(HeartDemonFeeds::onQi);
    }

    // --- Weights ------------------------------------------------------------------

    /** Feeds that weigh only on a Buddhist method. */
    public static final Set<String> KILL_FEEDS = Set.of("kill", "soul", "plunder", "resentful");

    /** Buddhist anchor: methods carrying this param weigh killing. */
    public static final String BUDDHIST = "buddhist";

    public static final float KILL_BUDDHIST = 1f;

    /** A Buddhist anchor weighs killing; every other school is silent. */
    public static boolean buddhist(CultivationMethod method) {
        return method.param(BUDDHIST, 0f) > 0f;
    }

    /**
     * Weight of a feed for a method: kill feeds weigh only on Buddhist methods; each feed's
     * param (default 1) scales it, never below zero.
     */
    public static float weight(CultivationMethod method, String feed) {
        if (!KILL_FEEDS.contains(feed)) {
            // Non-kill feeds weigh on every method; a missing param weighs 1 and a negative one is
            // floored to 0.
            return Math.max(0f, method.param("heart_demon_" + feed, 1f));
        }
        // Kill feeds are free for non-Buddhist methods even if they set the feed param.
        if (!buddhist(method)) return 0f;
        return Math.max(0f, method.param("heart_demon_" + feed, 1f));
    }

    /** Feed a weighted deposit. Returns the points actually added. */
    public static float feed(ServerPlayer p, String feed, float points) {
        // Zero, negative and NaN-free positive checks come first, so immune cultivators never
        // touch the meter.
        if (points <= 0f || HeartDemon.immune(p)) return 0f; // the immune take nothing
        CultivationMethod method = CultivationMethods.of(p);
        // Gear and artifacts soften the deposit.
        float gain = points * weight(method, feed)
                * (1f - Gear.stat(p, GearStat.HEART_DEMON))
                * ArtifactLegends.heartDemonFactor(p);
        if (gain <= 0f) return 0f;
        float before = MurimAttachments.heartDemon(p).meter();
        // The final value comes from SoulAbsorption.demonAfter, so the return value is the delta
        // it produced, which may differ from gain.
        float after = MurimAttachments.updateHeartDemon(p,
                s -> s.withMeter(SoulAbsorption.demonAfter(method, s.meter(), gain))).meter();
        return after - before;
    }

    public static void relieve(LivingEntity e, float points) {
        if (points <= 0f || MurimAttachments.heartDemon(e).meter() <= 0f) return;
        // No immunity gate here: immune cultivators carry no demon to relieve, and the
        // moment of gaining immunity flushes the meter (becameImmune).
        MurimAttachments.updateHeartDemon(e, s -> s.withMeter(s.meter() - points));
    }

    /** A great epiphany (大彻大悟) halves the meter. */
    public static void epiphany(ServerPlayer p) {
        float m = MurimAttachments.heartDemon(p).meter();
        // The value read before the update is halved, not the one inside the updater.
        if (m > 0f) MurimAttachments.updateHeartDemon(p, s -> s.withMeter(m / 2f));
    }
    // --- Time --------------------------------------------------------------------

    /** Meditation files it down with every second it burns. */
    public static void meditationSecond(ServerPlayer p, CultivationMethod method) {
        // Scaled by the method's meditation multiplier, so a method with a zero multiplier
        // relieves nothing.
        relieve(p, MEDITATION_RELIEF * method.multiplier(CultivationMethod.Source.MEDITATION));
    }

    /** Points for plunder (劫掠): a fixed cost plus twice the victim's realm. */
    public static float plunderPoints(int victimRealm) { return 6f + 2f * Math.max(0, victimRealm); }

    /**
     * Points per kill: a small fixed cost plus the victim's realm — trampling the weak barely
     * registers, but killing a peer cultivator weighs more.
     */
    public static float killPoints(int victimRealm) {
        // Realm 0 costs 2 points and realm 5 costs 7.
        return 2f + Math.max(0, victimRealm);
    }

    // --- The death rhythm ---------------------------------------------------------

    /**
     * Whether a death weighs on the killer: players and humanoid-tagged types always, undead
     * never, hostile mobs and animals not, anything else only if it has begun cultivating.
     */
    public static boolean weighs(LivingEntity victim) {
        if (victim instanceof Player) return true;
        Holder.Reference<EntityType<?>> t = victim.getType().builtInRegistryHolder();
        // Undead are checked before the humanoid tag, so an undead humanoid never weighs.
        if (t.is(EntityTypeTags.UNDEAD)) return false;
        if (t.is(HUMANOID)) return true;
        if (victim instanceof Enemy || victim instanceof Animal) return false;
        // Untagged neutral creatures weigh only once they reach realm 1.
        return victim.hasData(MurimAttachments.CULTIVATION) && MurimAttachments.get(victim).realm() >= 1;
    }

    // --- Kills --------------------------------------------------------------------

    /** True when the aggressor struck the target within the last 30 seconds. */
    static boolean startedOn(Player aggressor, Player target) {
        if (!(aggressor instanceof ServerPlayer a)) return false;
        Long at = Session.of(a).startedOn.get(target.getUUID());
        long now = a.level().getGameTime();
        // 600 ticks is 30 seconds; a timestamp in the future does not count.
        return at != null && now >= at && now - at < 600L;
    }

    private static void onIncoming(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer target)) return;
        if (!(e.getSource().getEntity() instanceof ServerPlayer attacker) || attacker == target) return;
        // A retaliating target records nothing, so the first striker stays the aggressor.
        if (startedOn(target, attacker)) return; // striking back starts nothing
        Map<UUID, Long> started = Session.of(attacker).startedOn;
        long now = attacker.level().getGameTime();
        // Stale entries are pruned only once the map grows past 32, bounding its size without a
        // sweep every hit.
        if (started.size() > 32) started.values().removeIf(at -> now - at >= 600L);
        started.put(target.getUUID(), now);
    }

    private static void onDeath(LivingDeathEvent e) {
        if (e.isCanceled()) return;
        LivingEntity victim = e.getEntity();
        if (victim instanceof HeartDemonApparition) return; // slaying the apparition costs nothing

        // Kill rhythm: unjustified kills past the free count within the window feed the demon.
        if (e.getSource().getEntity() instanceof ServerPlayer killer
                && killer != victim && weighs(victim) && !justified(killer, victim)) {
            Session s = Session.of(killer);
            long now = killer.level().getGameTime();
            while (!s.killTicks.isEmpty() && now - s.killTicks.peekFirst() > KILL_WINDOW) s.killTicks.pollFirst();
            s.killTicks.addLast(now);
            // The sixth weighed kill within five minutes is the first to feed, and every later one
            // feeds too.
            if (s.killTicks.size() > KILL_FREE) feed(killer, "kill", killPoints(realm(victim)));
        }

        // Humiliation: killed by a cultivator of a lower realm.
        if (victim instanceof ServerPlayer fallen
                && e.getSource().getEntity() instanceof LivingEntity rival
                && rival != fallen && rival.hasData(MurimAttachments.CULTIVATION)
                && MurimAttachments.get(rival).realm() < MurimAttachments.get(fallen).realm()) {
            feed(fallen, "defeat", DEFEAT);
        }
    }

    private static int realm(LivingEntity e) {
        return e.hasData(MurimAttachments.CULTIVATION) ? MurimAttachments.get(e).realm() : 0;
    }

    // --- Blood drink & casts -------------------------------------------------------

    /**
     * Sustained blood draining feeds the demon: within a one-minute window, every
     * {@code BLOOD_STEP} seconds drunk past {@code BLOOD_FREE} banks a point.
     */
    private static void onQi(CultivationEvents.QiGained e) {
        if (e.source != CultivationMethod.Source.BLOOD_DRAIN) return;
        if (!(e.entity instanceof ServerPlayer p) || e.baseSeconds <= 0f) return;
        float drunk = e.baseSeconds * CultivationMethods.of(p).multiplier(CultivationMethod.Source.BLOOD_DRAIN);
        if (drunk <= 0f) return; // a zero-potency method drinks nothing, bills nothing
        Session s = Session.of(p);
        long now = p.level().getGameTime();
        // The window lapses 1200 ticks after it opened, regardless of drinking in between.
        if (now - s.bloodWindow >= LINGER_STEP * 2) { // the window lapsed: start a fresh one
            s.bloodWindow = now;
            s.bloodSeconds = 0f;
            s.bloodFed = 0;
        }
        s.bloodSeconds += drunk;
        // For example, 190 seconds drunk gives floor((190 − 120) / 30) = 2 points owed; only the
        // increase over bloodFed is billed.
        int owed = (int) Math.floor(Math.max(0f, s.bloodSeconds - BLOOD_FREE) / BLOOD_STEP);
        if (owed > s.bloodFed) {
            feed(p, "blood", owed - s.bloodFed);
            s.bloodFed = owed;
        }
    }

    /**
     * Bottleneck (坐困愁城): a cultivator below realm 8 stuck at a bottleneck with no attempt
     * under way, past the expected climb time, feeds the demon a point every ten minutes.
     */
    static void second(ServerPlayer p) {
        Session s = Session.of(p);
        Progression prog = CultivationLoop.progression(p.level());
        Cultivation c = MurimAttachments.get(p);
        // An attempt in progress, leaving the bottleneck or reaching realm 8 resets both counters,
        // so the timer restarts in full.
        if (s.attempt != null || !QiGain.atBottleneck(c, prog) || c.realm() >= 8) {
            s.bottleneckSeconds = 0; s.bottleneckFed = 0;
            return;
        }
        s.bottleneckSeconds++;
        int span = (int) Math.ceil(prog.climbMinutes(c.realm() + 1,
                MurimServerConfig.CLIMB_LENGTH_MULTIPLIER.get()) * 60.0);
        // The counter is in seconds but is divided by LINGER_STEP (600), so a point falls every
        // 600 seconds past the span.
        int owed = s.bottleneckSeconds > span ? (s.bottleneckSeconds - span) / LINGER_STEP : 0;
        if (owed > s.bottleneckFed) {
            feed(p, "bottleneck", owed - s.bottleneckFed);
            s.bottleneckFed = owed;
        }
    }

    /**
     * Casting a technique of an opposed school feeds the demon, at most once per
     * {@code OPPOSED_TICKS}. Unorthodox cultivators oppose nothing; unorthodox schools, the
     * caster's own alignment and unknown sects are never opposed.
     */
    public static void cast(LivingEntity caster, Identifier techniqueSect) {
        if (!(caster instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level)) return;
        CultivationMethod.Alignment mine = CultivationMethods.of(p).alignment();
        // Unorthodox casters are checked before the registry scan, so they never pay for it.
        if (mine == CultivationMethod.Alignment.UNORTHODOX) return;
        // The sect's own alignment is the judge; an unknown sect carries none.
        CultivationMethod.Alignment theirs = schoolAlignment(level, techniqueSect);
        if (theirs == null || theirs == CultivationMethod.Alignment.UNORTHODOX || theirs == mine) return;
        Session s = Session.of(p);
        long now = level.getGameTime();
        // The cooldown is set only when a feed is attempted; casts during it are neither fed nor
        // restart it.
        if (now - s.opposedAt < OPPOSED_TICKS) return;
        s.opposedAt = now;
        feed(p, "opposed", OPPOSED_CAST);
    }

    /** The alignment of the first non-starter method of this sect — null when none is registered. */
    static CultivationMethod.@Nullable Alignment schoolAlignment(ServerLevel level, Identifier sect) {
        for (var entry : level.registryAccess().lookupOrThrow(MurimRegistries.CULTIVATION_METHOD).entrySet()) {
            CultivationMethod m = entry.getValue();
            // Registry iteration order decides which method is first when a sect's methods differ
            // in alignment.
            if (m.starter() || m.sect().filter(sect::equals).isEmpty()) continue;
            return m.alignment();
        }
        return null;
    }

    /**
     * On becoming immune the meter is cleared; a player past their first two seconds also sees a
     * crimson sphere drawn inward, soul fire, a heartbeat and a private message.
     */
    static void becameImmune(LivingEntity e) {
        // The meter is cleared on both sides before the client-only gate, so mobs and new players
        // are flushed too.
        e.setData(MurimAttachments.HEART_DEMON, MurimAttachments.heartDemon(e).withMeter(0f));
        // The first 40 ticks are skipped, so a login that publishes immunity does not play the
        // effects.
        if (!(e.level() instanceof ServerLevel level) || !(e instanceof ServerPlayer p) || p.tickCount < 40) return;
        Vec3 chest = p.position().add(0, p.getBbHeight() * 0.6, 0);
        DustParticleOptions dark = new DustParticleOptions(0xC0102A, 1.6f);
        DustParticleOptions rim = new DustParticleOptions(0xFF4A5A, 0.9f);
        final double radius = 1.8;
        final int shells = 36;
        // Points spread evenly over a sphere around the chest.
        for (int i = 0; i < shells; i++) {
            // phi steps evenly in cosine from pole to pole, and th advances by the golden angle,
            // spreading 36 points evenly over the sphere.
            double phi = Math.acos(1 - 2 * (i + 0.5) / shells);
            double th = Math.PI * (1 + Math.sqrt(5)) * i;
            Vec3 dir = new Vec3(Math.sin(phi) * Math.cos(th), Math.cos(phi), Math.sin(phi) * Math.sin(th));
            Vec3 at = chest.add(dir.scale(radius));
            Vec3 inward = dir.scale(-0.22); // drawn in toward the heart
            MurimParticles.decor(level, (i & 1) == 0 ? dark : rim, at.x, at.y, at.z, 0, inward.x, inward.y, inward.z, 1, p);
        }
        MurimParticles.decor(level, ParticleTypes.SOUL_FIRE_FLAME, chest.x, chest.y, chest.z,
                6, 0.10, 0.15, 0.1, 0.01, p);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.2f, 0.55f);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.SOUL_ESCAPE, SoundSource.PLAYERS, 0.8f, 0.45f);
        p.sendSystemMessage(Component.translatable("murimcraft.heart_demon.immune"));
    }
}
