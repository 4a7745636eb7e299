package com.syrobex.murimcraft.npc;

import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.combat.WeaponGate;
import com.syrobex.murimcraft.combat.guard.NpcGuard;
import com.syrobex.murimcraft.combat.heavy.NpcHeavy;
import com.syrobex.murimcraft.crime.Hunters;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.cultivation.Manuals;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.QiScale;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.domain.DomainManager;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.hidden.MastersBout;
import com.syrobex.murimcraft.hierarchy.DemonicSupremes;
import com.syrobex.murimcraft.item.ChainWeaponItem;
import com.syrobex.murimcraft.item.ChainWeaponStats;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * The cultivated NPC's fighting logic: picking a foe, casting sect arts, opening and closing its
 * domain, and throwing chain weapons.
 *
 * Casting goes through {@link TechniqueCaster}, so NPCs are held to the same rules as players,
 * with {@link WeaponGate} filtering the arts a mob can use with what it holds.
 */
public final class NpcCombat {
    /** Ticks each art stays current in the rotation. */
    public static final int RATE_TICKS = 20;

    /** Squared distance within which a target counts as a foe. */
    public static final double REACH_SQR = 24.0D * 24.0D;

    /** How many realms below the NPC a standing-ladder foe may be and still count as worthy. */
    public static final int DOMAIN_FOE_GAP = 2;

    /** Ticks without a worthy foe before an open domain is closed. */
    public static final int CALM_TICKS = 200;

    /** Below this distance the chain weapon is not thrown. */
    public static final double CHAIN_MIN = 3.0D;

    private NpcCombat() {
    }

    /**
     * The current foe: the mob's target if it is hostile and in reach, otherwise the last mob that
     * hurt it under the same test, otherwise null.
     */
    public static @Nullable LivingEntity foe(Mob mob) {
        LivingEntity target = mob.getTarget();
        // The same hostility and reach test runs again on the fallback, so a last attacker that is
        // dead, allied or out of reach gives null rather than being returned.
        if (!hostile(mob, target) || mob.distanceToSqr(target) > REACH_SQR) target = mob.getLastHurtByMob();
        // distanceToSqr is reached only after hostile has passed, which already rules out a null
        // target.
        if (!hostile(mob, target) || mob.distanceToSqr(target) > REACH_SQR) return null;
        return target;
    }

    /**
     * Whether {@code target} is a foe. Sect mates and allies never are; creative and spectator
     * players are ignored; monsters always are; sect villagers and masters only when the mob
     * targets them; other mobs only when they target this mob.
     */
    public static boolean hostile(Mob mob, @Nullable LivingEntity target) {
        if (target == null || target == mob || !target.isAlive() || mob.isAlliedTo(target)) return false;
        Identifier sect = NpcBody.sect(mob);
        // Two mobs of one sect never fight, even when one has targeted the other or hurt it.
        if (sect != null && target instanceof Mob m && sect.equals(NpcBody.sect(m))) return false;
        if (target instanceof Player player) return !player.isCreative() && !player.isSpectator();
        if (target instanceof Enemy) return true;
        // Villagers and masters of a sect count only while this mob is the one targeting them, so
        // one that has merely hurt this mob is not a foe.
        if (target == mob.getTarget() && (target instanceof SectVillager || target instanceof SectMaster)) return true;
        return target instanceof Mob m && m.getTarget() == mob;
    }

    /**
     * Whether the foe is worth keeping a domain open for. Players always are. An NPC on the standing
     * ladder must have a realm no more than {@link #DOMAIN_FOE_GAP} below this mob's; any other
     * entity must be at least this mob's realm.
     */
    public static boolean worthy(Mob mob, @Nullable LivingEntity foe) {
        if (foe == null) return false;
        if (foe instanceof Player) return true;
        int theirs = Cultivators.realm(foe);
        if (foe instanceof Mob m && NpcTiers.standing(m) != null) {
            // An unset realm reads as negative here, and that never counts as worthy, even when
            // this mob's own realm is low enough that the gap would allow it.
            return theirs >= 0 && theirs >= Cultivators.realm(mob) - DOMAIN_FOE_GAP;
        }
        // A foe with no realm counts only if this mob's realm is that low or lower.
        return theirs >= Cultivators.realm(mob);
    }

    /**
     * Cast the next sect art in rotation at the target. Mobs below realm 3, or whose arts are held,
     * do not cast.
     */
    public static TechniqueCaster.Result cast(Mob mob, LivingEntity target) {
        if (!(mob.level() instanceof ServerLevel level) || Cultivators.realm(mob) < 3) {
            return TechniqueCaster.Result.REQUIREMENT;
        }
        if (Hunters.holdsArts(mob)) return TechniqueCaster.Result.REQUIREMENT;
        face(mob, target);
        NpcGuard.lower(mob);
        // Arts are prepared only after the guard is lowered, so a mob with no arts still faces the
        // target and lowers its guard before answering UNKNOWN.
        Identifier id = nextArt(mob);
        if (id == null) return TechniqueCaster.Result.UNKNOWN;
        // While circulation is gated only a martial form with a motion may be cast.
        if (Circulation.gated(mob)) {
            // The fallback scans the rotation from its start, so a gated mob keeps casting the
            // first art with a motion until the wanted art has one.
            id = stillArt(level, mob, id);
            if (id == null) return TechniqueCaster.Result.STILL;
        }
        return TechniqueCaster.cast(level, mob, id);
    }

    /** The sect art current in the rotation, or null when the mob has none. */
    public static @Nullable Identifier nextArt(Mob mob) {
        List<Identifier> arts = prepare(mob, false);
        if (arts.isEmpty()) return null;
        // Each art stays current for RATE_TICKS ticks, and the rotation wraps around the list.
        // With 3 arts, tick 45 gives step 2, so the third art. floorMod keeps the index
        // non-negative.
        return arts.get(Math.floorMod(mob.tickCount / RATE_TICKS, arts.size()));
    }

    /**
     * The wanted art if it is a martial form with a motion, else the first of the mob's arts that
     * is, else null.
     */
    private static @Nullable Identifier stillArt(ServerLevel level, Mob mob, Identifier wanted) {
        Registry<Tiered<Technique>> techniques = level.registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE);
        Predicate<Identifier> body = id -> {
            Tiered<Technique> t = techniques.getValue(id);
            // Ids missing from the registry never pass, so an art the registry lacks is never
            // picked.
            return t != null && t.base().kind() == Technique.Kind.MARTIAL_FORM && t.base().motion().isPresent();
        };
        if (body.test(wanted)) return wanted;
        for (Identifier id : prepare(mob, false)) if (body.test(id)) return id;
        return null;
    }

    /** The attack arts this mob can cast; empty when it has none. */
    public static List<Identifier> arts(Mob mob) {
        return prepare(mob, false);
    }

    /**
     * Cast one specific art, under the same realm and hold checks as
     * {@link #cast(Mob, LivingEntity)}.
     */
    public static TechniqueCaster.Result cast(Mob mob, LivingEntity target, Identifier id) {
        if (!(mob.level() instanceof ServerLevel level) || Cultivators.realm(mob) < 3) {
            return TechniqueCaster.Result.REQUIREMENT;
        }
        if (Hunters.holdsArts(mob)) return TechniqueCaster.Result.REQUIREMENT;
        face(mob, target);
        NpcGuard.lower(mob);
        return TechniqueCaster.cast(level, mob, id);
    }

    /** Whether this mob's own domain is live right now. */
    public static boolean domainOpen(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) return false;
        long now = level.getGameTime();
        return DomainManager.get(level).live(now).stream().anyMatch(d -> d.spec().owner().equals(mob.getUUID()));
    }

    /**
     * Open the sect domain. Requires realm 6; answers OK when one is already open. Opening records
     * the current time as the last moment a foe was seen.
     */
    public static TechniqueCaster.Result domain(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level) || Cultivators.realm(mob) < 6) {
            return TechniqueCaster.Result.REQUIREMENT;
        }
        if (Hunters.holdsArts(mob)) return TechniqueCaster.Result.REQUIREMENT;
        // This check runs before the circulation gate, so an open domain still answers OK while
        // the mob is gated.
        if (domainOpen(mob)) return TechniqueCaster.Result.OK;
        if (Circulation.gated(mob)) return TechniqueCaster.Result.STILL;
        List<Identifier> arts = prepare(mob, true);
        if (arts.isEmpty()) return TechniqueCaster.Result.UNKNOWN;
        // The timestamp is written before the cast. Otherwise calm would read an old or unset time
        // and could close the new domain at once.
        mob.setData(NpcTiers.FOE_SEEN, level.getGameTime());
        // The domain list from prepare holds at most one id.
        return TechniqueCaster.cast(level, mob, arts.getFirst());
    }

    /**
     * Close the mob's open domain once no worthy foe has been seen for {@link #CALM_TICKS}. A worthy
     * foe refreshes the timestamp; a missing or future timestamp is reset to now. True when this
     * call closed the domain.
     */
    public static boolean calm(Mob mob, @Nullable LivingEntity foe, long now) {
        if (!(mob.level() instanceof ServerLevel level) || !domainOpen(mob)) return false;
        if (worthy(mob, foe)) {
            mob.setData(NpcTiers.FOE_SEEN, now);
            return false;
        }
        long seen = mob.getData(NpcTiers.FOE_SEEN);
        // A zero time counts as unset. A time in the future, which can follow a change of world
        // clock, also restarts the count, so the domain never closes at once.
        if (seen <= 0L || seen > now) {
            mob.setData(NpcTiers.FOE_SEEN, now);
            return false;
        }
        // With CALM_TICKS at 200, a foe last seen at tick 1000 lets the domain close at tick 1200
        // at the earliest.
        if (now - seen < CALM_TICKS) return false;
        DomainManager.get(level).end(level, mob.getUUID());
        return true;
    }

    static void tick(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level) || !mob.isAlive()) return;
        // Qi regenerates on every tick, even with no foe, so a mob that is out of combat refills
        // its pool.
        regen(mob);
        LivingEntity target = foe(mob);
        // calm and the circulation beat still run with a null foe. That is how a domain closes
        // after its foe is gone.
        calm(mob, target, level.getGameTime());
        Circulation.NpcTick.beat(mob, target, level.getGameTime(), CALM_TICKS);
        if (target == null) return;
        // Heavy attacks, martial styles and guarding take precedence over arts.
        if (NpcHeavy.charging(mob)) return;
        if (NpcHeavy.consider(mob, target)) return;
        if (NpcStyleCombat.beat(mob, target)) return;
        if (NpcGuard.consider(mob, target)) return;
        // No domain during a master's bout; otherwise try one every fifth rotation step.
        boolean domainTurn = !MastersBout.inBout(mob)
                && worthy(mob, target) && Cultivators.realm(mob) >= 6
                && mob.tickCount / RATE_TICKS % 5 == 1;
        // An answer other than OK falls through, so a failed domain attempt still lets the mob
        // throw or cast on this tick.
        if (domainTurn && domain(mob) == TechniqueCaster.Result.OK) return;
        if (chainThrow(mob, target)) return;
        if (Cultivators.realm(mob) >= 3) cast(mob, target);
    }

    /**
     * Throw the held chain weapon when the foe is between {@link #CHAIN_MIN} and just inside the
     * weapon's range and in sight. Only on even rotation steps. True when a throw was made.
     */
    public static boolean chainThrow(Mob mob, LivingEntity target) {
        // Throws happen only on even steps, so a chain wielder gets odd steps free for casting and
        // the domain turn, which falls on step 1 of every five.
        if (!(mob.level() instanceof ServerLevel level) || mob.tickCount / RATE_TICKS % 2 != 0) return false;
        InteractionHand hand = ChainWeaponItem.heldHand(mob);
        if (hand == null) return false;
        ChainWeaponStats stats = ChainWeaponItem.stats(mob.getItemInHand(hand));
        if (stats == null) return false;
        double d = mob.distanceTo(target);
        // The half-block margin keeps a throw from being made at the very edge of the weapon's
        // range.
        if (d < CHAIN_MIN || d > stats.range() - 0.5D || !mob.hasLineOfSight(target)) return false;
        face(mob, target);
        ChainWeaponItem.throwAt(level, mob, hand, target);
        return true;
    }

    /** Regenerate one second's worth of qi while below the inner qi pool. */
    private static void regen(Mob mob) {
        // The added regen is not capped at innerQi, so one step can leave qi a little above the
        // pool. Regen then stops until qi falls below it again.
        MurimAttachments.update(mob, c -> c.qi() >= c.innerQi() || c.innerQi() <= 0
                ? c
                : c.withQi(c.qi() + QiScale.regenPerSecond(c.realm(), c.innerQi(), 1f)));
    }

    /**
     * The arts this mob can cast, teaching any it does not know yet. A demonic supreme uses its own
     * list; everyone else uses its sect's arts through {@link NpcArts}. With {@code domain} set the
     * result is the domain art instead of the attacks.
     */
    private static List<Identifier> prepare(Mob mob, boolean domain) {
        if (!(mob.level() instanceof ServerLevel level)) return List.of();
        Identifier sect = MurimAlliance.artsSect(NpcBody.sect(mob));
        // This early exit is for a mob with no sect that is also not a demonic supreme. A supreme
        // without a sect still goes on.
        if (sect == null && !(mob instanceof SectVillager v && DemonicSupremes.of(v).isPresent())) return List.of();

        Registry<Tiered<Technique>> techniques = level.registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE);
        Progression progression = level.registryAccess().lookupOrThrow(MurimRegistries.PROGRESSION)
                .getValue(MurimRegistries.DEFAULT_PROGRESSION);
        if (progression == null) return List.of();
        int realm = Cultivators.realm(mob);

        if (mob instanceof SectVillager villager) {
            Optional<DemonicSupremes.Supreme> supreme = DemonicSupremes.of(villager);
            if (supreme.isPresent()) {
                List<Identifier> arts = new ArrayList<>();
                for (Identifier id : supreme.get().artIds()) {
                    Tiered<Technique> technique = techniques.getValue(id);
                    // A supreme's arts that are missing from the registry, or that its weapon does
                    // not allow, are left out.
                    if (technique != null && WeaponGate.check(mob, technique.base()) == null) arts.add(id);
                }
                Cultivation learned = MurimAttachments.get(mob);
                Cultivation next = learned;
                for (Identifier id : arts) if (!next.knows(id)) next = Manuals.learn(next, id, techniques.getValue(id));
                // Learning returns the same instance when nothing changed, so the identity test
                // skips writing back the attachment.
                if (next != learned) {
                    Cultivation done = next;
                    MurimAttachments.update(mob, c -> done);
                }
                // A demonic supreme never gets a domain art, so domain() answers UNKNOWN for it.
                return domain ? List.of() : arts;
            }
        }
        // This is reached only by mobs that are not supremes. The check above it let those through
        // when their sect is null.
        if (sect == null) return List.of();
        Identifier method = CultivationMethods.id(mob);

        // Attacks are limited to those the held weapon allows.
        List<Identifier> attacks = NpcArts.attacks(techniques, progression, sect, method, realm,
                tech -> WeaponGate.check(mob, tech) == null);
        Identifier dome = NpcArts.domain(techniques, progression, sect, method, realm);

        // Teach whatever is not known yet, and store only when something changed.
        Cultivation learned = MurimAttachments.get(mob);
        Cultivation next = learned;
        for (Identifier id : attacks) if (!next.knows(id)) next = Manuals.learn(next, id, techniques.getValue(id));
        // The domain art is taught on every call, even when only the attacks were asked for.
        if (dome != null && !next.knows(dome)) next = Manuals.learn(next, dome, techniques.getValue(dome));
        if (next != learned) {
            Cultivation done = next;
            MurimAttachments.update(mob, c -> done);
        }
        if (domain) return dome == null ? List.of() : List.of(dome);
        return attacks;
    }

    /** Turn the mob's body, head and yaw to face the target. */
    public static void face(Mob mob, LivingEntity target) {
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        // The constant converts radians to degrees. The minus 90 turns the atan2 angle into the
        // game's yaw, where zero faces south along +z.
        float yaw = (float) (Mth.atan2(dz, dx) * 57.29577951308232) - 90f;
        mob.setYRot(yaw);
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);
    }
}
