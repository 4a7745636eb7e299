package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.QuestGivers;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.realm.vassal.Vassals;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The quest offers a holding has on a given day.
 *
 * <p>Offers come from three layers: drafts for the holding's current needs
 * ({@link RealmNeeds}), the standing samples of its rules ({@link QuestRules#offers}),
 * and a live posting ({@link QuestPostings}), which moves the first draft of its type
 * to the front of the list with a scaled reward. At most one draft per quest type is kept.
 *
 * <p>Drafts without a fixed target are placed on a ring around the holding by
 * {@link QuestScaling}, which may put them near an enemy holding.
 */
public final class RealmQuestSource {
    private RealmQuestSource() {}

    /** An offer before it is placed and scaled for a player. */
    record Draft(
            QuestType type,
            String cause,
            int distance,
            int count,
            Optional<Identifier> item,
            QuestReward reward,
            /** Set when the target is already known; otherwise it is placed on the ring. */
            @Nullable BlockPos fixed,
            String fixedName,
            boolean posted) {

        /** This draft as the posted quest, its reward scaled by the posting rules. */
        Draft asPosted(QuestPostings.Rules rules) {
            // Each reward part is multiplied by the posting factor and rounded half up, so 7 merit
            // at a factor of 1.5 becomes 11 (10.5 rounds up); the type, place and target stay the
            // same.
            QuestReward scaled = new QuestReward(
                    (int) Math.round(reward.merit() * rules.reward()),
                    (int) Math.round(reward.emeralds() * rules.reward()),
                    (int) Math.round(reward.taels() * rules.reward()));
            return new Draft(type, cause, distance, count, item, scaled, fixed, fixedName, true);
        }
    }

    /** The offers of one holding for one player, placed and scaled by the player's merit. */
    static List<QuestSpec> offers(ServerLevel level, ServerPlayer player, Holding h, QuestGivers.Giver giver) {
        // A holding without a quest giver offers nothing, and nothing else is looked up for it.
        String identity = QuestGivers.identity(h);
        if (identity == null) {
            return List.of();
        }
        MinecraftServer server = level.getServer();
        QuestRules rules = QuestRules.of(h.faction());
        // Time is read from the overworld even when the level is elsewhere, so the day number is
        // the same in every dimension.
        long now = server.overworld().getGameTime();
        int merit = CultMerit.earned(player);
        BlockPos home = home(level, h);
        List<QuestScaling.Site> enemies = enemySites(server, h);

        List<Draft> drafts = drafts(level, h, rules, now);
        List<QuestSpec> out = new ArrayList<>();
        // The index i also seeds the ring angle, so moving a posting to the front changes where
        // the unfixed drafts land.
        for (int i = 0; i < drafts.size(); i++) {
            Draft d = drafts.get(i);
            String name = d.fixedName();
            String cause = d.cause();
            BlockPos target;
            boolean enemy = false;
            if (d.fixed() != null) {
                target = d.fixed();
            } else {
                /* Only standing drafts that are not bound to a holding get the
                 * per-player roll; the others are placed with a roll of 1. */
                boolean movable = cause.isEmpty() && !d.type().toHolding();
                QuestScaling.Place place = QuestScaling.place(
                        rules.scaling(), merit, h.x, h.z, d.distance(), angle(h, i),
                        /* Seeded by holding, player and day. */
                        movable ? QuestScaling.roll(seed(h, i) ^ player.getUUID().getMostSignificantBits()
                                ^ player.getUUID().getLeastSignificantBits()
                                ^ (now / 24_000L) * 7146057691288625177L) : 1,
                        enemies);
                // Placed targets take the sea-level height of home; only x and z come from the
                // ring.
                target = new BlockPos(place.x(), home.getY(), place.z());
                name = place.name();
                enemy = place.enemy();
                // Only a ring-placed draft can become an enemy quest; fixed targets keep their own
                // cause and never get the enemy reward.
                if (enemy) {
                    cause = "enemy";
                }
            }
            // Both count and reward scale with the player's earned merit, so two players at one
            // holding can see different numbers.
            int count = QuestScaling.count(rules.scaling(), merit, d.count());
            QuestReward reward = QuestScaling.reward(rules.scaling(), merit, d.reward(), enemy);
            QuestSpec spec = new QuestSpec(
                    d.type(),
                    identity,
                    h.faction(),
                    home,
                    h.name,
                    target,
                    name,
                    count,
                    d.item(),
                    reward,
                    cause,
                    d.posted());
            out.add(spec);
        }
        return out;
    }

    /** The unplaced drafts of one holding: needs first, then the standing samples,
     * with a live posting moved to the front. */
    static List<Draft> drafts(ServerLevel level, Holding h, QuestRules rules, long now) {
        MinecraftServer server = level.getServer();
        List<Draft> out = new ArrayList<>();
        // An EnumSet holds at most one entry per quest type, so whichever layer adds a type first
        // keeps it.
        Set<QuestType> taken = EnumSet.noneOf(QuestType.class);
        BlockPos home = home(level, h);

        RealmNeeds.Rules needRules = rules.needs();
        RealmNeeds.Situation situation = RealmNeeds.situation(server, h, needRules);
        // Needs are handled in the order RealmNeeds returns them; if two needs give the same type,
        // the first one wins, so HUNGER beats THREAT-like needs only by order.
        for (RealmNeeds.Need need : RealmNeeds.needs(needRules, situation)) {
            switch (need) {
                case HUNGER -> needRules.hunger().ifPresent(o ->
                        add(out, taken, new Draft(
                                QuestType.DELIVER, need.id(), 0, o.count(), o.item(), o.reward(),
                                home, h.name, false)));
                case THREAT -> needRules.threat().ifPresent(o ->
                        add(out, taken, new Draft(
                                QuestType.DEFEND, need.id(), 0, o.count(), o.item(), o.reward(),
                                home, h.name, false)));
                case WAR -> {
                    /* Scout the nearest enemy holding in reach, and escort to the
                     * own holding closest to it. */
                    Holding front = nearestEnemy(server, h, needRules.frontReach());
                    if (front != null) {
                        BlockPos at = new BlockPos(front.x, home.getY(), front.z);
                        needRules.warScout().ifPresent(o ->
                                add(out, taken, new Draft(
                                        QuestType.GO, need.id(), 0, o.count(), o.item(), o.reward(),
                                        at, front.name, false)));
                        // The escort stage is the own holding nearest the enemy front, with no
                        // distance limit; the holding itself is never chosen.
                        Holding stage = nearestOwn(level, h, front.x, front.z, Integer.MAX_VALUE);
                        if (stage != null) {
                            needRules.warEscort().ifPresent(o ->
                                    add(out, taken, new Draft(
                                            QuestType.ESCORT, need.id(), 0, o.count(), o.item(), o.reward(),
                                            new BlockPos(stage.x, home.getY(), stage.z), stage.name, false)));
                        }
                    }
                }
                case REVENGE -> {
                    /* Aimed at the place the raid came from. */
                    var raid = situation.raided();
                    if (raid != null) {
                        needRules.revenge().ifPresent(o ->
                                add(out, taken, new Draft(
                                        QuestType.DEFEND, need.id(), 0, o.count(), o.item(), o.reward(),
                                        new BlockPos(raid.x(), home.getY(), raid.z()), "", false)));
                    }
                }
                case UNREST -> needRules.unrest().ifPresent(o ->
                        add(out, taken, new Draft(
                                QuestType.KILL, need.id(), 0, o.count(), o.item(), o.reward(),
                                home, h.name, false)));
                default -> {
                }
            }
        }

        /* Rebellion: one offer against the first rebel vassal posted at this holding. */
        needRules.rebellion().ifPresent(o -> {
            var ledger = RealmLedger.get(server);
            for (var v : Vassals.rebels(server, h.faction())) {
                var post = Vassals.post(ledger, v);
                if (post != null && post.id.equals(h.id)) {
                    add(out, taken, new Draft(
                            QuestType.DEFEND, RealmNeeds.Need.REBELLION.id(), 0, o.count(), o.item(), o.reward(),
                            new BlockPos(v.x, home.getY(), v.z), v.name, false));
                    break;
                }
            }
        });

        /* Standing samples; types already taken by a need are skipped. */
        for (QuestRules.Sample sample : rules.offers(h.tier)) {
            BlockPos fixed = null;
            String name = "";
            if (sample.type() == QuestType.DEFEND) {
                fixed = home;
                name = h.name;
            } else if (sample.type().toHolding()) {
                // The search reach is four times the sample distance but never below 64; a
                // distance of 10 searches 64 blocks and one of 30 searches 120.
                Holding other = nearestOwn(level, h, h.x, h.z, Math.max(64, sample.distance() * 4));
                if (other != null) {
                    fixed = new BlockPos(other.x, home.getY(), other.z);
                    name = other.name;
                }
            }
            add(out, taken, new Draft(
                    sample.type(), "", sample.distance(), sample.count(),
                    sample.item(), sample.reward(), fixed, name, false));
        }

        /* A live posting moves the first draft of its type to the front. */
        Optional<QuestPostings.Posting> posting =
                QuestPostings.get(server).live(h, now);
        if (posting.isPresent()) {
            for (int i = 0; i < out.size(); i++) {
                // Only a draft that already exists can be posted; if no draft has the posting's
                // type, the list stays as it is.
                if (out.get(i).type() == posting.get().type()) {
                    // The posted copy goes to index 0 and the original is removed, so the list
                    // length does not change.
                    out.addFirst(out.remove(i).asPosted(rules.posting()));
                    break;
                }
            }
        }
        return out;
    }

    private static void add(List<Draft> out, Set<QuestType> taken, Draft d) {
        // A later draft of a type already taken is dropped quietly.
        if (taken.add(d.type())) {
            out.add(d);
        }
    }

    /** Where the patron stands: the holding's column at sea level. */
    static BlockPos home(ServerLevel level, Holding h) {
        return new BlockPos(h.x, level.getSeaLevel(), h.z);
    }

    /** The angle on the ring, derived from the seed with its low bits dropped. */
    static double angle(Holding h, int index) {
        // The low 7 bits of the seed are dropped and the rest is taken mod 3600, which gives an
        // angle in 0.1-degree steps over the range [0, 2π).
        return Math.floorMod(seed(h, index) >>> 7, 3600) / 3600.0 * Math.PI * 2;
    }

    private static long seed(Holding h, int index) {
        // The seed depends on the holding chunk and the draft index, not on the player, so angles
        // are the same for every player.
        return (long) h.id.chunkX() * 341_873_128_712L
                ^ (long) h.id.chunkZ() * 132_897_987_541L
                ^ (long) index * 0x9E3779B97F4A7C15L;
    }

    private static boolean overworld(Holding holding) {
        return holding.confirmed() && holding.id.dimension().equals(Level.OVERWORLD.identifier());
    }

    /** Every confirmed overworld holding of another faction, flagged when at war with this one. */
    static List<QuestScaling.Site> enemySites(MinecraftServer server, Holding h) {
        WarState state = WarLedger.get(server).state();
        List<QuestScaling.Site> out = new ArrayList<>();
        for (Holding o : RealmLedger.get(server).holdings()) {
            if (overworld(o) && !o.faction().equals(h.faction())) {
                out.add(new QuestScaling.Site(o.x, o.z, o.name, RealmNeeds.atWar(state, h.faction(), o.faction())));
            }
        }
        return out;
    }

    private static @Nullable Holding nearestEnemy(MinecraftServer server, Holding h, int reach) {
        WarState state = WarLedger.get(server).state();
        Holding best = null;
        // The comparison is against the squared reach, so a holding exactly at the reach distance
        // is excluded.
        double bestD = (double) reach * reach;
        for (Holding o : RealmLedger.get(server).holdings()) {
            // Holdings that are unconfirmed, not in the overworld, of the same faction or not at
            // war are never chosen.
            if (!overworld(o) || o.faction().equals(h.faction()) || !RealmNeeds.atWar(state, h.faction(), o.faction())) {
                continue;
            }
            double dx = o.x - h.x;
            double dz = o.z - h.z;
            double d = dx * dx + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = o;
            }
        }
        return best;
    }

    private static @Nullable Holding nearestOwn(ServerLevel level, Holding h, int x, int z, int reach) {
        Holding best = null;
        double bestD = (double) reach * reach;
        for (Holding o : RealmLedger.get(level.getServer()).holdings()) {
            // The holding itself is skipped, so a faction with one holding has no escort stage and
            // no holding-bound fixed target.
            if (o.id.equals(h.id) || !overworld(o) || !o.faction().equals(h.faction())) {
                continue;
            }
            double dx = o.x - x;
            double dz = o.z - z;
            double d = dx * dx + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = o;
            }
        }
        return best;
    }
}
