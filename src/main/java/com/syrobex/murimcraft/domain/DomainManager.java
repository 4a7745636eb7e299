package com.syrobex.murimcraft.domain;

import com.mojang.serialization.Codec;
import com.syrobex.murimcraft.aftermath.BlockDamageMode;
import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.Domain;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.fx.MurimDomains;
import com.syrobex.murimcraft.safety.RespawnGrace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The domains of one level: opening (against the live ones and the NPC and player shares), ending,
 * and the per-tick life of each domain — eating the world outward, pressing on the bodies inside,
 * pushing back a weaker neighbour's border, upkeep, then lingering and putting the blocks back.
 */
public final class DomainManager extends SavedData {

    /** The outcome of an opening. */
    public enum Result {
        /** The domain stands. */
        OPENED,
        /** A stronger domain already holds the spot. */
        CRUSHED,
        /** The share of live domains is full, or there are no rules for it. */
        CAP
    }

    /** Live domains NPCs may hold at once in one level. */
    static final int NPC_SHARE = 4;
    /** Live domains everyone else may hold at once in one level. */
    static final int PLAYER_SHARE = 12;
    /** Columns each live domain may eat per tick, and the time budget per domain. */
    static final int COLUMNS = 256;
    /**
     * Two milliseconds. The expansion is handed a deadline this far past the moment its call
     * begins, so sixteen live domains (twelve player, four NPC) can ask for up to about 32 ms of
     * one 50 ms tick.
     */
    static final long BUDGET_NANOS = 2_000_000L;
    /** Blocks put back per tick by a finished domain. */
    static final int RESTORE_BUDGET = 256;
    /** Recorded changes a domain keeps before it stops taking more. */
    static final int RESTORE_ROOM = 20_000;
    /** Realm from which a body stands up to a domain's suppression. */
    static final int UNSUPPRESSED_REALM = 8;
    /** Ticks a suppressed body is spared before the domain starts to hurt it. */
    static final int SUPPRESS_GRACE = 100;
    /** Damage a second the domain deals to a suppressed body past the grace (paid per interval). */
    static final float SUPPRESS_DAMAGE = 2f;
    /** Saplings a growing domain tends at most. */
    static final int MAX_PLANTED = 64;

    /**
     * Only the domains are saved, as a plain list, and the map keys are rebuilt from each domain's
     * key() on load. The souls are left out of the saved form.
     */
    public static final Codec<DomainManager> CODEC = ActiveDomain.CODEC.listOf()
            .xmap(DomainManager::new, m -> List.copyOf(m.domains.values()));

    public static final SavedDataType<DomainManager> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath("murimcraft", "domains"), DomainManager::new, CODEC);

    /** While a domain deals its damage; blocks and motions stand aside for it. */
    private static boolean hurting;
    /** While set, damage leaves its target at least one health. */
    private static boolean nonLethal;

    /**
     * Insertion order is kept, so the tick and the border pass visit domains in the order they
     * were opened. A domain put under an existing key replaces the old one.
     */
    final Map<Integer, ActiveDomain> domains = new LinkedHashMap<>();
    final List<DomainSouls.Soul> souls = new ArrayList<>();

    public DomainManager() {}

    private DomainManager(List<ActiveDomain> saved) {
        // If two saved domains share a key, the later one in the list wins.
        for (ActiveDomain d : saved) domains.put(d.key(), d);
    }

    public static DomainManager get(Level level) {
        // Server-side only: a client level fails the cast.
        return ((ServerLevel) level).getDataStorage().computeIfAbsent(TYPE);
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            // Runs once per server level, after that level's tick.
            if (e.getLevel() instanceof ServerLevel level) get(level).tick(level);
        });
        // A non-lethal stroke never takes the last health point: floored last, after armour and
        // every other change to the damage, so a blow that reaches it leaves exactly 1.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LivingDamageEvent.Pre e) -> {
            if (!nonLethal) return;
            // For example, health 5 and a blow of 8 gives room 4, leaving 1. A body already at 1
            // or less takes nothing.
            float room = Math.max(0f, e.getEntity().getHealth() - 1f);
            if (e.getNewDamage() > room) e.setNewDamage(room);
        });
        DomainSouls.register();
    }

    /** Whether a domain is dealing its damage right now. */
    public static boolean hurting() {
        return hurting;
    }

    /** Run {@code hit} so that no damage it deals can kill. */
    public static void nonLethal(Runnable hit) {
        // The previous value is restored instead of cleared, so nested calls keep the outer
        // setting, and the finally restores it even when the hit throws.
        boolean was = nonLethal;
        nonLethal = true;
        try {
            hit.run();
        } finally {
            nonLethal = was;
        }
    }

    // ── queries ──

    /** Every domain held, live or lingering. */
    public List<ActiveDomain> all() {
        return List.copyOf(domains.values());
    }

    public List<ActiveDomain> live(long now) {
        return domains.values().stream().filter(d -> d.live(now)).toList();
    }

    public boolean anyLive(long now) {
        for (ActiveDomain d : domains.values()) if (d.live(now)) return true;
        return false;
    }

    public boolean anyLiveAt(Vec3 pos, long now) {
        for (ActiveDomain d : domains.values()) if (d.live(now) && d.inside(pos, now)) return true;
        return false;
    }

    /** Live domains whose owner is no player. */
    public int npcLive(ServerLevel level, long now) {
        int n = 0;
        for (ActiveDomain d : domains.values())
            if (d.live(now) && !player(level, d.spec.owner())) n++;
        return n;
    }

    private static boolean player(ServerLevel level, UUID id) {
        return level.getServer().getPlayerList().getPlayer(id) != null;
    }

    /** Whether {@code e} belongs with the domain: its owner, or one of the owner's sect or allies. */
    public static boolean member(ServerLevel level, ActiveDomain d, Entity e) {
        if (e.getUUID().equals(d.spec.owner())) return true;
        Entity owner = level.getEntity(d.spec.owner());
        if (owner != null && owner.isAlliedTo(e)) return true;
        // Only a domain with a sect adds sect members, and the body's sect must equal the domain's
        // exactly.
        return e instanceof LivingEntity l && d.spec.sect().isPresent()
                && MurimAttachments.get(l).sect().equals(d.spec.sect());
    }

    /** Whether {@code attacker} stands in its own live poison valley at {@code pos}. */
    public static boolean poisonValley(LivingEntity attacker, Vec3 pos) {
        if (!(attacker.level() instanceof ServerLevel level)) return false;
        long now = level.getGameTime();
        for (ActiveDomain d : get(level).domains.values())
            if (d.live(now) && d.spec.owner().equals(attacker.getUUID())
                    && d.spec.style().getPath().equals("poison_valley") && d.inside(pos, now)) return true;
        return false;
    }

    /** Where a domain opened by {@code caster} is centred: the ground under its feet. */
    public static Vec3 ground(ServerLevel level, LivingEntity caster) {
        BlockPos feet = caster.blockPosition();
        // This only runs while the caster is airborne. It looks at most 16 blocks down and lands
        // on the first non-air block, e.g. standing on a block at y=63 gives a centre y of 64.
        for (int dy = 0; dy < 16 && !caster.onGround(); dy++) {
            BlockPos below = feet.below(dy + 1);
            if (!level.getBlockState(below).isAir()) return new Vec3(caster.getX(), below.getY() + 1, caster.getZ());
        }
        // On the ground the exact Y is kept. Airborne with nothing in reach, the centre falls back
        // to the feet's block Y.
        return new Vec3(caster.getX(), caster.onGround() ? caster.getY() : feet.getY(), caster.getZ());
    }

    /** The upkeep factor on the caster's qi costs: its own live domain's, else none. */
    public static float costFactor(ServerLevel level, LivingEntity caster) {
        long now = level.getGameTime();
        for (ActiveDomain d : get(level).domains.values())
            if (d.live(now) && d.spec.owner().equals(caster.getUUID()) && d.inside(caster.position(), now))
                return d.combat.costMult();
        return 1f;
    }

    /** A second cast of a standing domain closes it; true when one was closed. */
    public static boolean toggleOff(ServerLevel level, LivingEntity caster, Identifier technique) {
        long now = level.getGameTime();
        DomainManager m = get(level);
        for (ActiveDomain d : m.domains.values())
            if (d.live(now) && d.spec.owner().equals(caster.getUUID()) && d.spec.technique().equals(technique)) {
                // end only changes the domain's spec and never the map, so calling it during this
                // iteration is fine, and we return at once anyway.
                m.end(level, caster.getUUID());
                return true;
            }
        return false;
    }

    // ── opening and ending ──

    public Result open(ServerLevel level, ActiveDomain.Spec spec, ActiveDomain.Combat combat) {
        return open(level, spec, combat, BlockDamageMode.TEMPORARY);
    }

    public Result open(ServerLevel level, ActiveDomain.Spec spec, ActiveDomain.Combat combat, BlockDamageMode mode) {
        long now = level.getGameTime();
        ActiveDomain next = new ActiveDomain(spec, combat);
        // A stronger domain of someone else over the spot crushes the opening.
        for (ActiveDomain d : domains.values())
            if (d.live(now) && !d.spec.owner().equals(spec.owner()) && d.inside(spec.center(), now)
                    && d.power() > next.power()) return Result.CRUSHED;
        // An owner holds one domain: a new one replaces the old.
        end(level, spec.owner());
        boolean npc = !player(level, spec.owner());
        int held = 0;
        for (ActiveDomain d : domains.values())
            if (d.live(now) && player(level, d.spec.owner()) != npc) held++;
        if (held >= (npc ? NPC_SHARE : PLAYER_SHARE)) return Result.CAP;
        // TEMPORARY sets neither flag: its blocks are recorded and put back.
        next.permanent = mode == BlockDamageMode.PERMANENT;
        next.noBlocks = mode == BlockDamageMode.NONE;
        domains.put(next.key(), next);
        setDirty();
        return Result.OPENED;
    }

    /** End the owner's live domains now; they linger, then put their blocks back. */
    public void end(Level level, UUID owner) {
        long now = level.getGameTime();
        for (ActiveDomain d : domains.values())
            if (d.live(now) && d.spec.owner().equals(owner)) {
                // Ending moves the end time to now. The domain stays in the map so it can linger
                // and restore before removal.
                d.spec = d.spec.until(now);
                setDirty();
            }
    }

    // ── the tick ──

    void tick(ServerLevel level) {
        if (domains.isEmpty() && souls.isEmpty()) return;
        long now = level.getGameTime();
        // Computed once, before any domain is ended this tick, and shared by the border pass.
        List<ActiveDomain> live = live(now);
        border(live, now);
        for (var it = domains.values().iterator(); it.hasNext(); ) {
            ActiveDomain d = it.next();
            long t0 = System.nanoTime();
            if (d.live(now)) {
                liveTick(level, d, now);
            } else if (!d.permanent && !d.restores.isEmpty() && !d.lingering(now)) {
                // The blocks come back once the domain has lingered.
                DomainWorld.restore(level, d, RESTORE_BUDGET);
                setDirty();
            } else if (d.settled(now)) {
                // The bubble is gone once the domain has finished fading.
                MurimDomains.close(level, d.key());
                it.remove();
                setDirty();
                continue;
            }
            // Lingering and restoring domains keep syncing, so the bubble stays shown until the
            // domain has settled.
            if (!d.settled(now)) sync(level, d, now);
            // This time covers the whole step for this domain, sync included.
            d.lastNanos = System.nanoTime() - t0;
        }
        DomainSouls.tick(level, this);
    }

    /**
     * Shows the bubble to the clients whenever its size or place changed; a finished domain stays
     * shown where it was while it fades.
     */
    private static void sync(ServerLevel level, ActiveDomain d, long now) {
        // Only a change of the whole-block radius is resent: 10.4 to 10.6 sends, 10.6 to 10.9 does
        // not.
        int r = Math.round(d.radius(now));
        if (r == d.sentRadius && d.spec.center().equals(d.sentCenter)) return;
        Domain rules = level.registryAccess().lookupOrThrow(MurimRegistries.DOMAIN).getValue(d.spec.style());
        // Without rules nothing is recorded as sent, so the sync is tried again next tick.
        if (rules == null) return;
        MurimDomains.open(level, d.key(), rules.style(), d.spec.center(), r, d.spec.strength(),
                level.getEntity(d.spec.owner()));
        d.sentRadius = r;
        d.sentCenter = d.spec.center();
    }

    /** Where two live domains meet, the weaker gives up the overlap. */
    private static void border(List<ActiveDomain> live, long now) {
        // Limits are rebuilt from scratch every tick, so a domain no longer facing a stronger one
        // is unbounded again.
        for (ActiveDomain d : live) d.limit = Float.MAX_VALUE;
        for (ActiveDomain a : live)
            for (ActiveDomain b : live) {
                // Only the strictly stronger of a pair limits the other. Equal powers leave both
                // alone.
                if (a == b || a.power() <= b.power()) continue;
                float gap = (float) a.spec.center().distanceTo(b.spec.center());
                // For example, centres 30 apart and the stronger grown to 20 leaves room 10, and a
                // weaker one grown to 15 is held to 10. Overlapping centres give room 0.
                float room = Math.max(0f, gap - a.grown(now));
                // With several stronger neighbours the tightest room wins.
                if (b.grown(now) > room) b.limit = Math.min(b.limit, room);
            }
    }

    private void liveTick(ServerLevel level, ActiveDomain d, long now) {
        LivingEntity owner = level.getEntity(d.spec.owner()) instanceof LivingEntity l ? l : null;
        // A domain whose owner died falls with it.
        if (owner != null && !owner.isAlive()) {
            end(level, d.spec.owner());
            return;
        }
        // Upkeep: the drain is paid from the owner's qi every second; an empty owner closes it.
        if (owner != null && d.combat.drain() > 0f && (now - d.spec.start()) % 20 == 0) {
            float qi = MurimAttachments.get(owner).qi();
            // A partial payment is never taken: too little qi ends the domain at once.
            if (qi < d.combat.drain()) {
                end(level, d.spec.owner());
                return;
            }
            MurimAttachments.update(owner, c -> c.withQi(c.qi() - d.combat.drain()));
        }
        // A domain that places no blocks is anchored to nothing: it follows its owner.
        if (owner != null && d.noBlocks) {
            Vec3 at = ground(level, owner);
            // The spec is replaced only when the ground point moved, which also makes sync resend
            // the new centre.
            if (!at.equals(d.spec.center())) d.spec = d.spec.at(at);
        }
        Domain rules = level.registryAccess().lookupOrThrow(MurimRegistries.DOMAIN).getValue(d.spec.style());
        if (rules != null && !d.noBlocks) {
            DomainWorld.expand(level, d, rules, now, COLUMNS, System.nanoTime() + BUDGET_NANOS,
                    RESTORE_ROOM - d.restores.size());
            if (!d.biomeDone && d.radius(now) >= d.spec.maxRadius()) DomainWorld.biome(level, d, rules);
            for (Domain.Growth g : rules.growth())
                if (now - d.spec.start() == g.after()) DomainWorld.grow(level, d, g, MAX_PLANTED);
            setDirty();
        }
        press(level, d, owner, now);
    }

    /** What the domain does to the bodies inside it. */
    private static void press(ServerLevel level, ActiveDomain d, @Nullable LivingEntity owner, long now) {
        float r = d.radius(now);
        if (r <= 0f) return;
        Vec3 c = d.spec.center();
        // The domain presses once per interval: its effects, its blow and the suppression's bite.
        int interval = Math.max(1, d.combat.interval());
        long age = now - d.spec.start();
        // Age 0 never presses, so the first press comes at age == interval.
        if (age <= 0 || age % interval != 0) return;
        // The blow grows by the ramp with each interval the domain has stood.
        float blow = d.combat.base() * (float) Math.pow(d.combat.ramp(), age / interval - 1);
        // Effects outlast the interval by a second, so they do not lapse between presses.
        int hold = interval + 20;
        int allies = 0;
        List<LivingEntity> bodies = level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(r),
                e -> e.isAlive() && d.inside(e.position(), now));
        for (LivingEntity e : bodies) {
            if (member(level, d, e)) {
                // The owner is a member but is not counted among its own allies.
                if (e != owner) allies++;
                continue;
            }
            // A player in respawn grace, or killed by this domain and not yet out of it, is spared.
            if (e instanceof Player player && !RespawnGrace.mayApply(player, d.spec.technique(), true, now)) continue;
            // Everyone else inside is held down.
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, hold, 2, false, false, true));
            // Players are never suppressed. Only other bodies below realm 8 are.
            if (!(e instanceof Player) && MurimAttachments.get(e).realm() < UNSUPPRESSED_REALM) {
                e.addEffect(new MobEffectInstance(MobEffects.DARKNESS, hold, 0, false, false, true));
                e.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, hold, 4, false, false, true));
                // The first press that finds a body starts its grace. 100 ticks is five seconds.
                long since = d.suppressed.computeIfAbsent(e.getUUID(), k -> now);
                // The per-second rate is scaled to the interval, e.g. an interval of 40 deals 4 a
                // press.
                if (now - since >= SUPPRESS_GRACE) hit(level, d, owner, e, SUPPRESS_DAMAGE * interval / 20f);
            }
            if (blow > 0f) hit(level, d, owner, e, blow);
        }
        // The owner stands stronger in its own domain, more so with allies beside it.
        int bonus = Math.min(allies, Math.max(0, d.combat.allyCap()));
        // With no allies the amplifier is 0, which is still Strength I.
        if (owner != null) owner.addEffect(new MobEffectInstance(MobEffects.STRENGTH, hold,
                Math.round(bonus * d.combat.allyBonus()), false, false, true));
        // A player who left the domain may be held by it again.
        for (Player player : level.players())
            if (RespawnGrace.hasBlockedZones(player) && !bodies.contains(player))
                RespawnGrace.mayApply(player, d.spec.technique(), false, now);
        // Bodies that left no longer count as suppressed.
        d.suppressed.keySet().removeIf(id -> bodies.stream().noneMatch(b -> b.getUUID().equals(id)));
    }

    /** One blow of the domain; players and non-lethal domains are spared the last health point. */
    private static void hit(ServerLevel level, ActiveDomain d, @Nullable LivingEntity owner, LivingEntity target, float amount) {
        // A domain whose owner is not here has no one to strike for.
        if (owner == null) return;
        boolean wasHurting = hurting;
        hurting = true;
        try {
            Runnable blow = () -> CombatDamage.technique(level, owner, target, amount, Optional.of(d.spec.element()));
            // Domain damage never kills a player.
            if (d.combat.nonLethal() || target instanceof Player) nonLethal(blow);
            else blow.run();
        } finally {
            hurting = wasHurting;
        }
    }
}
