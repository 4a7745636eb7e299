package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.crime.BlackPath;
import com.syrobex.murimcraft.crime.Jails;
import com.syrobex.murimcraft.faction.FactionMobs;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.living.EscortWork;
import com.syrobex.murimcraft.living.LivingBook;
import com.syrobex.murimcraft.living.LivingPlaces;
import com.syrobex.murimcraft.mission.SectMissions;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.HoldingTotems;
import com.syrobex.murimcraft.realm.QuestBoard;
import com.syrobex.murimcraft.realm.QuestGivers;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.realm.Treasury;
import com.syrobex.murimcraft.realm.guild.MerchantGuild;
import com.syrobex.murimcraft.realm.vassal.Vassals;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.network.CaravanLedger;
import com.syrobex.murimcraft.world.WaypointText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Realm quests: jobs a holding posts, taken from its givers, tracked in the player's
 * {@link QuestLog} and checked once a second until they are done, given up, expired or failed.
 */
public final class RealmQuests {

    public enum Accept {
        ACCEPTED, NOT_A_GIVER, AT_WAR, NO_OFFER, FULL, BUSY, RESTING, NO_ROOM
    }

    public enum Outcome {
        /** Finished and paid. */
        DONE,
        /** Given up. */
        ABANDONED,
        /** Ran out of time. */
        EXPIRED,
        FAILED,
        SPARED
    }

    /** Reason recorded for merit awarded by quests. */
    public static final Identifier REASON = Identifier.fromNamespaceAndPath("murimcraft", "quest");

    /** Tag on every entity a quest put into the world. */
    public static final String ACTOR = "murimcraft.quest_actor";

    /** Prefix for the tag recording which player an actor works for. */
    static final String OWNER = "murimcraft.quest_owner.";

    /** How close "talking" is. */
    static final double TALK_REACH = 8.0;

    /** Where a holding's offers come from; replaceable through {@link #source}. */
    private static QuestSource source = RealmQuestSource::offers;

    /** Installs the source a holding posts its offers from. */
    public static void source(QuestSource next) {
        source = Objects.requireNonNull(next);
    }

    @FunctionalInterface
    public interface QuestSource {
        List<QuestSpec> offers(ServerLevel level, ServerPlayer player, Holding holding, QuestGivers.Giver giver);
    }

    /** Base number of bandits in a cargo ambush, before party scaling. */
    static final int CARGO_AMBUSH = 2;

    private RealmQuests() {}

    /** The board for one holding, shown in the ledger and read out on talk. */
    public static List<QuestSpec> specs(ServerPlayer player, Holding holding, QuestGivers.Giver giver) {
        String identity = QuestGivers.identity(holding);
        long now = now(player);
        QuestLog log = QuestLog.get(player);
        // Town errands are split in two: leads go first, then the holding's own offers from the
        // installed source, then the rest of the errands. The row order matters, because
        // accept(player, mob, index) picks by position in this list.
        List<QuestSpec> town = identity == null ? List.of()
                : TownErrands.offers(player.level(), player, holding, identity, now);
        List<QuestSpec> out = new ArrayList<>(town.stream().filter(QuestSpec::lead).toList());

        out.addAll(source.offers(player.level(), player, holding, giver));
        out.addAll(town.stream().filter(s -> !s.lead()).toList());

        // Offers still resting after a recent finish are hidden.
        return out.stream()
                .filter(s -> identity == null || !log.resting(identity, s.key(), now))
                .toList();
    }

    public static List<QuestSpec> specs(ServerPlayer player, Mob mob) {
        Holding h = QuestGivers.holdingOf(player.level(), mob).orElse(null);
        return h == null ? List.of() : specs(player, h, QuestGivers.giver(h));
    }

    /** Takes the offer at the given row of the board. */
    public static Accept accept(ServerPlayer player, Mob mob, int index) {
        List<QuestSpec> specs = specs(player, mob);
        // The board is built before the giver check because specs already returns an empty list
        // for a mob with no holding. Checking NOT_A_GIVER first keeps a non-giver from being
        // answered with NO_OFFER.
        if (QuestGivers.holdingOf(player.level(), mob).isEmpty()) return tell(player, Accept.NOT_A_GIVER);
        // The index is zero-based here. The board's accept command adds one to it, so whatever
        // parses that command has to subtract it again.
        if (index < 0 || index >= specs.size()) return tell(player, Accept.NO_OFFER);
        return accept(player, mob, specs.get(index));
    }

    /** Takes the given offer from the mob's holding. */
    public static Accept accept(ServerPlayer player, Mob mob, QuestSpec spec) {
        Holding h = QuestGivers.holdingOf(player.level(), mob).orElse(null);
        if (h == null) return tell(player, Accept.NOT_A_GIVER);
        return accept(player, h, mob.position(), mob.getYRot(), spec);
    }

    /** Takes a quest from a holding; an escort's courier stands beside the given spot. */
    public static Accept accept(ServerPlayer player, Holding h, Vec3 at, float yaw, QuestSpec spec) {
        ServerLevel level = player.level();
        // tryParse may give null for a malformed faction string. Both sideOf and atWar are then
        // called with that null owner.
        Identifier owner = Identifier.tryParse(h.faction());
        if (HoldingTotems.atWar(level, HoldingTotems.sideOf(level, player, owner), owner)) {
            return tell(player, Accept.AT_WAR);
        }

        QuestRules rules = QuestRules.of(spec.faction());
        QuestLog log = QuestLog.get(player);
        long now = now(player);

        // One quest per giver, a cap on active quests, and a rest after finishing one.
        if (log.fromGiver(spec.giver()).isPresent()) return tell(player, Accept.BUSY);
        // The cap comes from the offer's faction, not from the player's own side. The same log can
        // therefore count as full for one faction and not for another.
        if (log.active().size() >= rules.maxActive()) return tell(player, Accept.FULL);
        if (log.resting(spec.giver(), spec.key(), now)) return tell(player, Accept.RESTING);

        QuestTemplate template = template(level, spec.template(), spec.type());
        // A template's own time limit wins over the faction's default expiry.
        Quest q = Quest.of(log.nextId(), spec, now, template.time().orElse(rules.expireTicks()));

        // An escort needs its courier in the world; if it cannot be placed, the quest is dropped again.
        if (q.type() == QuestType.ESCORT) {
            Mob courier = courier(level, player, at, yaw, q);
            if (courier == null) return tell(player, Accept.NO_ROOM);
            // The courier's UUID is written into the quest before the entity exists in the level.
            // That way it already counts as a listed actor when it joins, and onJoin will not turn
            // it away.
            q = q.started(List.of(courier.getUUID()));
            Quest saved = q;
            // The quest is saved before addFreshEntity. If adding fails, the quest is taken out of
            // the log again, so no escort is left without a courier.
            QuestLog.update(player, l -> l.with(saved));
            if (!level.addFreshEntity(courier)) {
                QuestLog.update(player, l -> l.without(saved.id()));
                return tell(player, Accept.NO_ROOM);
            }
        } else {
            Quest saved = q;
            QuestLog.update(player, l -> l.with(saved));
            if (q.type() == QuestType.CONVOY) convoyRoad(player, saved);
        }

        Quest taken = q;
        // Once a lead's quest is taken, the lead for that template and giver is cleared, so it
        // stops being offered.
        QuestLog.update(player, l -> l.withoutLead(taken.state().template(), taken.giver()));
        if (template.contractSlot() != null) Contracts.accepted(player, q, template);

        // A cargo run starts with the goods in hand.
        if (template.stage(0).goal() == QuestGoal.HAND_CARGO && !q.supply()) {
            SectMissions.giveBesideHand(player, QuestParcels.make(player, q, spec.count()));
        }

        QuestPlace goal = q.goal(template);
        player.sendSystemMessage(Component.translatable("murimcraft.quest.accepted",
                        QuestText.title(q), q.id()).append(" ").append(trackLink(q))
                .append(WaypointText.suffix(WaypointText.of(waypointName(q),
                        goal.pos().getX(), goal.pos().getZ()))));
        Murimcraft.LOGGER.debug("{} took quest {} #{} from {}",
                player.getScoreboardName(), q.type().id(), q.id(), q.giver());
        return Accept.ACCEPTED;
    }

    /** Gives up a quest by id. */
    public static boolean abandon(ServerPlayer player, int id) {
        Quest q = QuestLog.get(player).quest(id).orElse(null);
        if (q == null) return false;
        end(player, q, Outcome.ABANDONED);
        return true;
    }

    /** Runs once a second per player: pauses, expiry, failures and stage progress. */
    public static void check(ServerPlayer player) {
        check(player, now(player));
    }

    /** Runs the checks against a given clock. */
    public static void check(ServerPlayer player, long now) {
        QuestParcels.sweep(player);

        // The loop walks the list taken at the start, but every quest is read fresh from the log.
        // A quest changed or ended earlier in this sweep (by end, fail or progress) is seen in its
        // current state or skipped.
        for (Quest listed : QuestLog.get(player).active()) {
            Quest q = QuestLog.get(player).quest(listed.id()).orElse(null);
            if (q == null) continue; // a quest ended earlier in this sweep
            QuestTemplate template = template(player.level(), q);

            // Pausing is checked before expiry. While the clock is stopped a quest cannot expire,
            // and the paused time is added back to expires when it resumes.
            q = suspension(player, q, template, now);
            if (q.state().paused()) continue; // the clock stopped with it

            if (now >= q.expires()) {
                end(player, q, Outcome.EXPIRED);
                continue;
            }
            // Being jailed while carrying the cargo loses it.
            if (template.fails(QuestFailure.CARGO_LOST) && carrying(player, q, template)
                    && Jails.sentence(player).jail()) {
                fail(player, q, QuestFailure.CARGO_LOST);
                continue;
            }
            // Stages only run in the overworld, for a living player.
            if (player.level().dimension() == Level.OVERWORLD && player.isAlive()) {
                QuestRules rules = QuestRules.of(q.faction());
                // One check may clear several stages; keep stepping while the stage moves.
                for (int guard = 0; guard < template.stages().size(); guard++) {
                    int stage = q.stage();
                    step(player, q, template, rules);
                    Quest after = QuestLog.get(player).quest(q.id()).orElse(null);
                    // The step may have ended the quest (after is null) or left it where it was.
                    // Either way there is nothing more to do in this check.
                    if (after == null || after.stage() == stage) break;
                    q = after;
                }
            }
        }
    }

    /** Evaluates the current stage once. */
    private static void step(ServerPlayer player, Quest q, QuestTemplate template, QuestRules rules) {
        QuestPlace at = q.goal(template);
        switch (template.stage(q.stage()).goal()) {
            case GO -> {
                if (SeekQuests.owns(q)) SeekQuests.go(player, q, template, at);
                else if (anyNear(player, q, at.pos(), rules.arriveRadius())) progress(player, q.withDone(1), template);
            }
            case FETCH -> fetch(player, q, template, at, rules);
            case HAND_ITEM, HAND_CARGO -> hand(player, q, template, at, rules);
            case TALK -> talk(player, q, template, at, rules);
            case ESCORT -> escort(player, q, template, rules);
            case CONVOY -> convoy(player, q, template, rules);
            case DEFEND -> defend(player, q, template, rules);
            case FIND -> Contracts.find(player, q, template);
            case PREPARE -> Contracts.prepare(player, q, template);
            case KILL_NAMED -> Contracts.hunt(player, q, template);
            case COLLECT -> Contracts.collect(player, q, template, rules);
            // KILL stages move on only through onKill. A check never advances them.
            case KILL -> {} // counted in onKill
        }
    }

    /**
     * The town errand of the given template, as the mob's holding would offer it today.
     *
     * @param template the errand's template
     * @return         the offer, or empty if the mob gives no town errands or the town has none
     */
    public static Optional<QuestSpec> errand(ServerPlayer player, Mob mob, Identifier template) {
        Holding h = QuestGivers.holdingOf(player.level(), mob).orElse(null);
        String identity = h == null ? null : QuestGivers.identity(h);
        if (identity == null) return Optional.<QuestSpec>empty();
        return TownErrands.town(player.level(), template).flatMap(t ->
                TownErrands.spec(player.level(), player, h, identity, template, t, Math.floorDiv(now(player), 24000L)));
    }

    // ----- helpers -----------------------------------------------------------------------------

    static QuestTemplate template(ServerLevel level, Quest q) { return template(level, q.state().template(), q.type()); }

    static QuestTemplate template(ServerLevel level, Identifier id, QuestType type) {
        return QuestTemplate.of(level.registryAccess(), id, type);
    }

    /** Whether the owner carries this quest's parcel at a parcel stage. */
    private static boolean carrying(ServerPlayer player, Quest q, QuestTemplate t) {
        QuestGoal g = t.stage(q.stage()).goal();
        // Supply runs never carry a parcel, so they never count as carrying. That keeps them out
        // of the jail cargo loss.
        return g.parcel() && !q.supply() && QuestParcels.carried(player, q) > 0;
    }

    /** Stops the quest's clock while its home is besieged, and adds the paused time back when the siege lifts. */
    private static Quest suspension(ServerPlayer player, Quest q, QuestTemplate t, long now) {
        if (!t.pauseBesieged()) return q;
        boolean besieged = besieged(player.level().getServer(), q);
        if (besieged && !q.state().paused()) {
            // pausedAt(now) holds the moment the pause began. A value of -1 means "not paused"
            // once the pause is lifted.
            Quest next = q.withState(q.state().pausedAt(now));
            QuestLog.update(player, l -> l.with(next));
            player.sendSystemMessage(Component.translatable("murimcraft.quest.paused",
                    QuestText.title(q), q.holdingName()).withStyle(ChatFormatting.GOLD));
            return next;
        }
        if (!besieged && q.state().paused()) {
            // The quest gets back exactly the time spent paused, never less than zero. For
            // example, paused at 1000, resumed at 4000, expiring at 10000: it now expires at
            // 13000.
            Quest next = q.withExpires(q.expires() + Math.max(0L, now - q.state().pausedAt()))
                    .withState(q.state().pausedAt(-1L));
            QuestLog.update(player, l -> l.with(next));
            player.sendSystemMessage(Component.translatable("murimcraft.quest.resumed",
                    QuestText.title(q), q.holdingName()).withStyle(ChatFormatting.GOLD));
            return next;
        }
        return q;
    }

    /**
     * Whether the quest's home holding, still held by the quest's faction, is under siege
     * by an army of another faction.
     */
    static boolean besieged(net.minecraft.server.MinecraftServer server, Quest q) {
        RealmLedger ledger = RealmLedger.get(server);
        Holding home = ledger.holdings().stream()
                .filter(h -> h.x == q.home().getX() && h.z == q.home().getZ()
                        && h.faction().equals(q.faction()))
                .findFirst().orElse(null);
        if (home == null) return false;
        String key = home.id.key();
        return ledger.armies().stream().anyMatch(a -> a.siege() > 0 && key.equals(a.at()) && !a.faction.equals(q.faction()));
    }

    /** Advances to the next stage, or finishes the quest after the last one. */
    static void progress(ServerPlayer player, Quest q, QuestTemplate t) {
        int next = q.stage() + 1;
        // Finishing the last stage ends the quest as DONE instead of moving on to a stage that
        // does not exist.
        if (next >= t.stages().size()) { end(player, q, Outcome.DONE); return; }

        Quest moved = q.advanced(next);
        QuestLog.update(player, l -> l.with(moved));

        // A hand-item stage needs the parcel; give one if the owner has none.
        if (t.stage(next).goal() == QuestGoal.HAND_ITEM && QuestParcels.carried(player, moved) == 0) {
            SectMissions.giveBesideHand(player, QuestParcels.make(player, moved, 1));
        }

        player.sendSystemMessage(Component.translatable("murimcraft.quest.next",
                        QuestText.title(moved), QuestText.stage(moved, t))
                .withStyle(ChatFormatting.YELLOW));
    }

    /** Drops the parcel at the spot once the crew arrives, and moves on once someone holds it. */
    private static void fetch(ServerPlayer player, Quest q, QuestTemplate t, QuestPlace at, QuestRules rules) {
        ServerLevel level = player.level();

        if (!q.started()) {
            BlockPos spot = at.pos();
            // Nothing is dropped until the spot's chunk is loaded. Otherwise the height lookup
            // would use an unloaded column.
            if (anyNear(player, q, spot, rules.fetchDropRadius()) && level.isLoaded(spot)) {
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spot.getX(), spot.getZ());
                ItemEntity parcel = new ItemEntity(level, spot.getX() + 0.5, y + 0.5, spot.getZ() + 0.5,
                        QuestParcels.make(player, q, 1), 0, 0.1, 0);
                // The parcel never despawns, so it can lie there until the crew picks it up.
                parcel.setUnlimitedLifetime();
                level.addFreshEntity(parcel);
                // Starting with no actors marks the parcel as dropped. After this, fetch only
                // waits for someone in the crew to hold it.
                QuestLog.update(player, l -> l.with(q.started(List.of())));
                player.sendOverlayMessage(Component.translatable("murimcraft.quest.fetch.found"));
            }
            return;
        }

        ServerPlayer holder = Cargo.holder(Party.crew(player, q), player.getUUID(), q);
        if (holder == null) return; // nobody has picked it up yet

        Tales.picked(player, holder, q, at.pos());
        progress(player, q.withDone(1), t);
    }

    /**
     * Hand-off: a supply run delivers food at the holding; otherwise any crew member carrying
     * the parcel hands it to the resident or brings it to the spot.
     */
    private static void hand(ServerPlayer player, Quest q, QuestTemplate t, QuestPlace at, QuestRules rules) {
        if (q.supply()) {
            // A supply hand-off needs the whole amount at once. Any less does nothing, and no
            // partial food is taken.
            if (near(player, at.pos(), rules.holdingRadius()) && QuestParcels.food(player, q) >= q.need()) {
                QuestParcels.takeFood(player, q, q.need());
                progress(player, q.withDone(q.need()), t);
            }
            return;
        }

        for (ServerPlayer carrier : Party.crew(player, q)) {
            if (QuestParcels.carried(carrier, player.getUUID(), q) == 0) continue;

            if (at.resident()) {
                Mob who = Residents.at(player, carrier, q, at, rules);
                // 4.5 blocks is the hand-over range to the resident. It is the same reach talk
                // uses.
                if (who != null && who.distanceTo(carrier) <= 4.5) {
                    QuestParcels.take(carrier, player.getUUID(), q);
                    Residents.say(carrier, who,
                            Component.translatable("murimcraft.quest.t." + q.key() + ".say." + t.stage(q.stage()).id()));
                    // The quest is re-read because Residents.at may have updated it in the log,
                    // for example by adding the resident as an actor. Progress has to build on
                    // that state.
                    progress(player, QuestLog.get(player).quest(q.id()).orElse(q).withDone(1), t);
                    return;
                }
            } else if (near(carrier, at.pos(), rules.holdingRadius())) {
                QuestParcels.take(carrier, player.getUUID(), q);
                progress(player, q.withDone(1), t);
                return;
            }
        }

        // Not handed in yet: the road may ambush a crate on its way.
        cargoAmbush(player, q, t);
    }

    /** Any crew member close to the resident can talk to them, unless a tale refuses it. */
    private static void talk(ServerPlayer player, Quest q, QuestTemplate t, QuestPlace at, QuestRules rules) {
        for (ServerPlayer talker : Party.crew(player, q)) {
            Mob who = Residents.at(player, talker, q, at, rules);
            // nobody can be talked to while the resident is jailed
            if (JailBreakWork.jailed(at)) return;
            if (who == null || who.distanceTo(talker) > 4.5) continue;

            // A non-null refusal blocks this talker, who then stays silent or says the line. Other
            // crew members still get a turn.
            Component no = Tales.refusal(player, talker, q);
            if (no != null) {
                if (!no.getString().isEmpty()) Residents.say(talker, who, no); // an empty line says nothing
                continue;
            }
            Residents.say(talker, who, Component.translatable("murimcraft.quest.t." + q.key() + ".say." + t.stage(q.stage()).id()));
            progress(player, QuestLog.get(player).quest(q.id()).orElse(q).withDone(1), t);
            return;
        }
    }

    /** The courier follows the player and is done once it reaches the target. */
    private static void escort(ServerPlayer player, Quest q, QuestTemplate t, QuestRules rules) {
        ServerLevel level = player.level();
        // The courier is the first actor. If it is missing, unloaded or dead, this step does
        // nothing; a death is handled in onActorDeath.
        Entity e = q.actors().isEmpty() ? null : level.getEntity(q.actors().getFirst());
        if (!(e instanceof Mob courier) || !courier.isAlive()) return;

        if (horizontal(courier.blockPosition(), q.target()) <= rules.holdingRadius()) {
            courier.discard();
            progress(player, q.withDone(1), t);
        } else if (courier.distanceTo(player) > 4 && courier.distanceTo(player) < rules.escortLost()) {
            courier.getNavigation().moveTo(player, 1);
        }
    }

    /** Books the caravan contract that carries the convoy from the quest's home to its target. */
    private static void convoyRoad(ServerPlayer player, Quest q) {
        ConvoyRules rules = ConvoyRules.of(q.faction());
        // The caravan leg's length is the straight-line horizontal distance, rounded and at least
        // 1 block.
        int blocks = (int) Math.max(1L, Math.round(horizontal(q.home(), q.target())));
        List<CaravanLedger.PlacedLeg> legs = List.of(new CaravanLedger.PlacedLeg(
                "overworld", blocks, "minecraft:overworld", q.home(), "minecraft:overworld", q.target()));
        CaravanLedger.get(player.level()).contract(
                player.getUUID(), q.id(), q.faction(), rules.cargo(), legs, rules.wagon(), rules.horses());
    }

    /**
     * Follows the convoy through its caravan contract: done once delivered, failed if the
     * contract is gone, and driven on while the player stays near the beast and no ambush stands.
     */
    private static void convoy(ServerPlayer player, Quest q, QuestTemplate t, QuestRules rules) {
        ServerLevel level = player.level();
        CaravanLedger ledger = CaravanLedger.get(level);
        Map.Entry<String, CaravanLedger.Contract> entry =
                ledger.contractOf(player.getUUID(), q.id()).orElse(null);
        // A delivered value of -2 marks a contract that is lost. Any value of 0 or more means it
        // was delivered.
        if (entry == null || entry.getValue().delivered() == -2) {
            fail(player, q, QuestFailure.CONVOY_LOST);
            return;
        }

        CaravanLedger.Contract contract = entry.getValue();
        if (contract.delivered() >= 0) { progress(player, q.withDone(1), t); return; }

        String haul = entry.getKey();
        Entity beast = ledger.mount(haul);
        if (beast == null || beast.level() != level || beast.distanceTo(player) > rules.escortLost()) return;

        ConvoyRules convoy = ConvoyRules.of(q.faction());
        // Only one ambush per convoy. Once started() is set, even with no bandits (spared), it
        // never springs again.
        if (!q.started() && convoy.ambush() > 0 && ledger.fraction(haul) >= convoy.ambushAt()) {
            ambush(level, player, q, beast, Party.scaled(convoy.ambush(), 1 + q.party().size()));
            return;
        }
        // the train only moves while no ambush stands near it
        if (!ambushing(level, q, beast)) ledger.drive(haul, now(player) + 40L);
    }

    /** Springs a line of bandits across the road ahead of the beast. */
    private static void ambush(ServerLevel level, ServerPlayer player, Quest q, Entity beast, int n) {
        if (EscortWork.spared(player)) {
            // spared: the ambush counts as sprung, with nobody in it
            QuestLog.update(player, l -> l.with(q.started(List.of())));
            EscortWork.sparedLine(player);
            return;
        }
        double rad = Math.toRadians(beast.getYRot());
        double fx = -Math.sin(rad), fz = Math.cos(rad);
        List<UUID> wave = new ArrayList<>();
        List<Mob> bodies = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Bandits are spaced 2.5 blocks apart, centred on the road. For example, n = 3 gives
            // offsets of −2.5, 0 and 2.5.
            double side = (i - (n - 1) / 2.0) * 2.5;
            // (fx, fz) is the beast's facing. The line is placed 12 blocks ahead, with the offset
            // taken sideways across that direction.
            int x = (int) Math.floor(beast.getX() + fx * 12 - fz * side);
            int z = (int) Math.floor(beast.getZ() + fz * 12 + fx * side);
            BlockPos column = new BlockPos(x, beast.getBlockY(), z);
            if (!level.hasChunkAt(column)) continue;
            Mob bandit = FactionMobs.GREEN_FOREST_BANDIT.get().create(level, EntitySpawnReason.EVENT);
            if (bandit == null) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Turned 180 degrees, the bandits face back toward the beast.
            bandit.snapTo(x + 0.5, y, z + 0.5, beast.getYRot() + 180.0F, 0.0F);
            bandit.finalizeSpawn(level, level.getCurrentDifficultyAt(column), EntitySpawnReason.EVENT, null);
            tag(bandit, player);
            bandit.setPersistenceRequired();
            bandit.setTarget(player);
            wave.add(bandit.getUUID());
            bodies.add(bandit);
        }
        if (wave.isEmpty()) return;
        // The wave is recorded in the quest before the bandits are added, so they are already
        // listed when onJoin or death handling sees them.
        QuestLog.update(player, l -> l.with(q.started(wave)));
        for (Mob m : bodies) level.addFreshEntity(m);
        player.sendSystemMessage(Component.translatable("murimcraft.quest.convoy.ambush", wave.size())
                .withStyle(ChatFormatting.RED));
    }

    /** Is the ambush still standing on the road? Gone when every bandit is dead or has wandered off. */
    private static boolean ambushing(ServerLevel level, Quest q, Entity beast) {
        for (UUID id : q.actors()) {
            Entity e = level.getEntity(id);
            // A bandit more than 48 blocks from the beast no longer holds up the train, even while
            // it is alive.
            if (e != null && e.isAlive() && e.distanceToSqr(beast) < 48 * 48) return true;
        }
        return false;
    }

    /**
     * Pays a finished convoy by the share of the road delivered, with a bonus when an ambush
     * was beaten off.
     */
    private static void payConvoy(ServerPlayer player, Quest q) {
        ServerLevel level = player.level();
        ConvoyRules rules = ConvoyRules.of(q.faction());
        CaravanLedger.Contract c = CaravanLedger.get(level).contractOf(player.getUUID(), q.id())
                .map(Map.Entry::getValue).orElse(null);
        // without a contract or a known total, the full reward
        double share = c == null ? 1 : c.total() <= 0 ? 1 : Math.clamp((double) c.delivered() / c.total(), 0, 1);
        // an ambush that was sprung and fully killed
        boolean saved = q.started() && q.actors().isEmpty();
        double mult = share * (saved ? rules.savedBonus() : 1);

        QuestReward r = q.reward();
        int size = 1 + Party.online(player, q).size();
        int emeralds = rules.pay().money() ? Party.share((int) Math.round(r.emeralds() * mult), size) : 0;
        int silver = rules.pay().money() ? Party.share((int) Math.round(r.taels() * mult), size) : 0;

        int fullMerit = rules.pay().merit() ? (int) Math.round(r.merit() * mult) : 0;
        // Merit only goes to a player on the quest's own side. fullMerit is still passed to party
        // members, who have their own rules.
        int merit = fullMerit > 0 && ownSide(level, player, q.faction())
                ? CultMerit.award(player, fullMerit, REASON) : 0;

        if (size > 1) Party.payMembers(player, q, silver, emeralds, fullMerit,
                template(level, q).employer().orElse(null), template(level, q).reputation());

        if (emeralds > 0) SectMissions.giveBesideHand(player, new ItemStack(Items.EMERALD, emeralds));
        if (silver > 0) SectMissions.giveBesideHand(player, new ItemStack(MurimItems.TAEL.get(), silver));

        String where = q.targetName().isEmpty() ? q.holdingName() : q.targetName();
        // the pay line lists only what was actually paid
        List<Component> parts = new ArrayList<>(3);
        if (emeralds > 0) parts.add(Component.translatable("murimcraft.quest.convoy.pay.emeralds", emeralds));
        if (silver > 0) parts.add(Component.translatable("murimcraft.quest.convoy.pay.silver", silver));
        if (merit > 0) parts.add(Component.translatable("murimcraft.quest.convoy.pay.merit", merit));
        MutableComponent pay = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            // The parts are joined as "a, b and c". With two parts this gives "a and b".
            if (i > 0) pay.append(i == parts.size() - 1 ? " and " : ", ");
            pay.append(parts.get(i));
        }
        MutableComponent line = parts.isEmpty()
                ? Component.translatable("murimcraft.quest.convoy.paid_none", where)
                : Component.translatable("murimcraft.quest.convoy.paid", where, pay);
        if (saved) line.append(" ").append(Component.translatable("murimcraft.quest.convoy.saved"));
        player.sendSystemMessage(line.withStyle(ChatFormatting.GOLD));
        feedBack(player, q);
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7f, 1.3f);
    }

    /** Spawns a ring of bandits around the target once the player arrives; done when all are dead. */
    private static void defend(ServerPlayer player, Quest q, QuestTemplate t, QuestRules rules) {
        ServerLevel level = player.level();
        if (!q.started()) {
            // The wave waits until the player is within defendRadius and the target's chunk is
            // loaded.
            if (!near(player, q.target(), rules.defendRadius()) || !level.isLoaded(q.target())) return;
            List<UUID> wave = new ArrayList<>();
            List<Mob> bodies = new ArrayList<>();
            // A quest with need of 0 spawns nobody. The empty wave then completes at the next
            // check.
            for (int i = 0; i < q.need(); i++) {
                Mob bandit = FactionMobs.GREEN_FOREST_BANDIT.get().create(level, EntitySpawnReason.EVENT);
                if (bandit == null) continue;
                // The need bandits sit evenly on a 10-block circle around the target. For example,
                // 4 of them are 90 degrees apart.
                double a = Math.TAU * i / q.need();
                int x = q.target().getX() + (int) Math.round(Math.cos(a) * 10);
                int z = q.target().getZ() + (int) Math.round(Math.sin(a) * 10);
                // If the column's chunk is not loaded, the target's own height is used instead.
                int y = level.isLoaded(new BlockPos(x, 0, z))
                        ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) : q.target().getY();
                bandit.snapTo(x + 0.5, y, z + 0.5, (float) Math.toDegrees(a) + 90.0F, 0.0F);
                tag(bandit, player);
                bandit.setPersistenceRequired();
                bandit.setTarget(player);
                wave.add(bandit.getUUID());
                bodies.add(bandit);
            }
            QuestLog.update(player, l -> l.with(q.started(wave)));
            for (Mob m : bodies) level.addFreshEntity(m);
            player.sendSystemMessage(Component.translatable("murimcraft.quest.defend.attack",
                            q.holdingName(), wave.size()).withStyle(ChatFormatting.RED));
        } else if (q.actors().isEmpty()) {
            progress(player, q.withDone(q.need()), t);
        }
        // otherwise the wave stands and we wait
    }

    // ----- quest kills -----------------------------------------------------------------------

    /** Counts a hostile kill toward the killer's own quests first, then the party quests shared with them. */
    static void onKill(ServerPlayer killer, LivingEntity victim) {
        if (victim.level().dimension() != Level.OVERWORLD) return;
        // The killer's own quests come first. Only if none of them matched does the kill go to
        // party quests shared with the killer, and at most one quest is credited.
        if (countKill(killer, killer, QuestLog.get(killer).active(), victim)) return;
        for (var e : Party.shared(killer)) {
            if (countKill(e.getKey(), killer, List.of(e.getValue()), victim)) return;
        }
    }

    /** Credits one kill to the first matching kill stage among one player's quests. */
    private static boolean countKill(ServerPlayer owner, ServerPlayer killer, List<Quest> quests, LivingEntity victim) {
        for (Quest q : quests) {
            QuestTemplate t = template(owner.level(), q);
            if (t.stage(q.stage()).goal() != QuestGoal.KILL || q.finished() || q.state().paused()) continue;
            // A kill counts only within the faction's killArea, measured horizontally from the
            // stage goal.
            if (horizontal(victim.blockPosition(), q.goal(t).pos()) > QuestRules.of(q.faction()).killArea()) continue;

            Quest next = q.withDone(q.done() + 1);
            // The kill that fills the count goes straight to progress without its own log update;
            // progress writes the quest.
            if (next.finished()) progress(owner, next, t);
            else {
                QuestLog.update(owner, l -> l.with(next));
                Component line = Component.translatable("murimcraft.quest.kill.progress", next.done(), next.need());
                for (ServerPlayer p : Party.crew(owner, next)) p.sendOverlayMessage(line);
            }
            return true;
        }
        return false;
    }

    // ----- actors ---------------------------------------------------------------------------

    /** Updates the owner's quest when one of its actors dies: a failure, a lost helper, or a kill counted. */
    private static void onActorDeath(ServerLevel level, LivingEntity dead) {
        if (!dead.entityTags().contains(ACTOR)) return;
        ServerPlayer owner = owner(level, dead);
        if (owner == null) return;

        for (Quest q : QuestLog.get(owner).active()) {
            if (!q.actors().contains(dead.getUUID())) continue;
            QuestTemplate t = template(level, q);

            // A resident's death fails the quest only when the template says so and the resident
            // is still needed. Otherwise it is just dropped from the actors.
            if (dead.entityTags().contains("murimcraft.quest_resident")) {
                if (t.fails(QuestFailure.RECIPIENT_DEAD) && Residents.needed(q, t)) {
                    fail(owner, q, QuestFailure.RECIPIENT_DEAD);
                } else {
                    QuestLog.update(owner, l -> l.with(q.without(dead.getUUID())));
                }
            } else if (q.type() == QuestType.ESCORT) {
                if (t.fails(QuestFailure.ESCORTEE_DEAD)) fail(owner, q, QuestFailure.ESCORTEE_DEAD);
                else QuestLog.update(owner, l -> l.with(q.without(dead.getUUID())));
            } else if (q.type() == QuestType.CONVOY) {
                // a convoy ambusher died; once none are left the ambush is broken
                Quest next = q.without(dead.getUUID());
                QuestLog.update(owner, l -> l.with(next));
                if (next.actors().isEmpty()) {
                    owner.sendSystemMessage(Component.translatable("murimcraft.quest.convoy.broken")
                            .withStyle(ChatFormatting.GOLD));
                }
            } else if (t.stage(q.stage()).goal() != QuestGoal.DEFEND) {
                // an ambusher off a defend stage (a cargo ambush) is only dropped from the actors
                QuestLog.update(owner, l -> l.with(q.without(dead.getUUID())));
            } else {
                // Any other actor is a defend bandit. Each death counts one, and the stage moves
                // on once none are left.
                Quest next = q.without(dead.getUUID()).withDone(q.done() + 1);
                QuestLog.update(owner, l -> l.with(next));
                if (next.actors().isEmpty()) progress(owner, next, t);
                else owner.sendOverlayMessage(Component.translatable("murimcraft.quest.defend.progress",
                        next.done(), next.need()));
            }
            // An actor belongs to at most one quest. The loop stops at the first quest that lists
            // it.
            return;
        }
    }

    /**
     * Quest actors loaded from disk are turned away when their online owner no longer has a
     * quest that lists them.
     */
    private static void onJoin(EntityJoinLevelEvent e) {
        // Only entities loaded from disk are checked. Freshly spawned actors join through
        // addFreshEntity after their quest already lists them.
        if (!e.loadedFromDisk() || !(e.getLevel() instanceof ServerLevel level)
                || !e.getEntity().entityTags().contains(ACTOR)) return;
        ServerPlayer owner = owner(level, e.getEntity());
        if (owner == null) return; // owner offline: leave it be
        UUID id = e.getEntity().getUUID();
        for (Quest q : QuestLog.get(owner).active()) {
            if (q.actors().contains(id)) return;
        }
        // Cancelling the join keeps a stray actor, whose quest has ended, out of the level.
        e.setCanceled(true);
    }

    // ----- ending ---------------------------------------------------------------------------

    /** Fails the quest with the message for the given reason. */
    static void fail(ServerPlayer player, Quest q, QuestFailure why) {
        String key = switch (why) {
            case ESCORTEE_DEAD -> "murimcraft.quest.failed";
            case CONVOY_LOST -> "murimcraft.quest.convoy.failed";
            default -> "murimcraft.quest.fail." + why.getSerializedName();
        };
        end(player, q, Outcome.FAILED, Component.translatable(key,
                QuestText.title(q), q.id(), q.place("target").text()), false);
    }

    public static void end(ServerPlayer player, Quest q, Outcome outcome) {
        end(player, q, outcome, null, false);
    }

    /** Abandons the quest without telling the player. */
    static void endQuietly(ServerPlayer player, Quest q) { end(player, q, Outcome.ABANDONED, null, true); }

    /**
     * @param failLine the failure message, or null for the generic one
     * @param quiet    whether to skip the abandon message
     */
    private static void end(ServerPlayer player, Quest q, Outcome outcome,
                            @Nullable Component failLine, boolean quiet) {
        long now = now(player);
        // Templates and release are always taken from the overworld, whichever dimension the
        // player is in.
        ServerLevel level = player.level().getServer().overworld();
        QuestTemplate t = template(level, q);
        // Seek quests and tales handle their own ending. The shared bookkeeping below runs only
        // for the remaining quests.
        if (SeekQuests.owns(q)) { SeekQuests.end(player, q, outcome, now / 24000L); return; }
        if (Tales.owns(q)) {
            QuestLog.update(player, l -> l.without(q.id()));
            if (outcome != Outcome.DONE) {
                for (ServerPlayer p : Party.crew(player, q)) QuestParcels.take(p, player.getUUID(), q);
                QuestReset.cleanUp(player, q, t, outcome);
            }
            release(level, q);
            if (t.contractSlot() != null) {
                if (outcome == Outcome.DONE) Contracts.done(player, q, t);
                else Contracts.ended(player, q);
            }
            Tales.ended(player, q, outcome, failLine, quiet);
            return;
        }
        QuestLog.update(player, l -> {
            // The quest goes into history under the day number, now / 24000.
            QuestLog next = l.without(q.id()).recorded(QuestHistory.of(q, outcome, now / 24000L));
            return outcome == Outcome.DONE
                    ? next.resting(q.giver(), q.key(), now + QuestRules.of(q.faction()).cooldownTicks(), now)
                    : next;
        });
        // Parcels are taken back from the crew only if the template has a parcel stage. Any ending
        // other than DONE does this.
        if (outcome != Outcome.DONE && t.stages().stream().anyMatch(s -> s.goal().parcel())) {
            for (ServerPlayer p : Party.crew(player, q)) QuestParcels.take(p, player.getUUID(), q);
        }
        if (outcome != Outcome.DONE) QuestReset.cleanUp(player, q, t, outcome);
        release(level, q);

        Component name = QuestText.title(q);
        switch (outcome) {
            case DONE -> {
                if (q.type() == QuestType.CONVOY) payConvoy(player, q);
                else pay(player, q);
                // a follow-up is passed on as a rumour
                t.followUp().ifPresent(next ->
                        Rumours.lead(player, next, q.giver(), q.holdingName(), q.home(), -1));
                // a soured job costs standing; a commission counts double
                int rep = q.state().note("soured") > 0
                        ? -1 : t.reputation() * (q.state().commission() ? 2 : 1);
                t.employer().ifPresent(e -> {
                    EmployerStanding.change(player, e, rep);
                    // gaining standing notes the player with that guild
                    if (rep > 0 && player.level() instanceof ServerLevel sl) {
                        LivingBook.get(sl.getServer()).noteGuild(player.getUUID(),
                                LivingPlaces.city(sl, player.blockPosition()), e.toString());
                    }
                });
                if (t.contractSlot() != null) Contracts.done(player, q, t);
                BlackPath.done(player, q.state().template());
            }
            case ABANDONED -> {
                if (!quiet) player.sendSystemMessage(Component.translatable(
                        "murimcraft.quest.abandoned", name, q.id()));
            }
            case EXPIRED -> player.sendSystemMessage(Component.translatable(
                    "murimcraft.quest.expired", name, q.id()).withStyle(ChatFormatting.GRAY));
            case FAILED -> player.sendSystemMessage((failLine != null ? failLine.copy()
                    : Component.translatable("murimcraft.quest.fail.generic", name, q.id()))
                    .withStyle(ChatFormatting.RED));
            case SPARED -> player.sendSystemMessage(Component.translatable(
                    "murimcraft.quest.spared", name, q.id()).withStyle(ChatFormatting.AQUA));
        }
        // Contracts hear of a DONE quest in the DONE case above. Every other outcome reaches them
        // here.
        if (outcome != Outcome.DONE && t.contractSlot() != null) Contracts.ended(player, q);
        // expiring or failing costs standing with the employer
        if (outcome == Outcome.EXPIRED || outcome == Outcome.FAILED) {
            t.employer().ifPresent(e -> EmployerStanding.change(player, e, -1));
        }

        if (q.type() == QuestType.CONVOY) {
            CaravanLedger caravans = CaravanLedger.get(level);
            // The caravan contract is forgotten after payConvoy has read it. Both DONE and failed
            // convoys drop it.
            caravans.contractOf(player.getUUID(), q.id()).ifPresent(e -> caravans.forget(e.getKey()));
        }
    }

    /** Lets resident actors go and removes the quest's other actors. */
    private static void release(ServerLevel level, Quest q) {
        for (UUID id : q.actors()) {
            Entity e = level.getEntity(id);
            if (e == null || !e.isAlive()) continue;
            // Residents are let go rather than removed; all other live actors are discarded.
            if (e.entityTags().contains("murimcraft.quest_resident")) Residents.leave(e);
            else e.discard();
        }
    }

    private static void pay(ServerPlayer player, Quest q) {
        QuestReward r = q.reward();
        // the reward is split across the online party
        int size = 1 + Party.online(player, q).size();
        int emeralds = Party.share(r.emeralds(), size);
        int silver = Party.share(r.silver(), size);

        if (emeralds > 0) SectMissions.giveBesideHand(player, new ItemStack(Items.EMERALD, emeralds));
        // Silver is handed out in stacks of at most 64. For example, 150 becomes 64, 64 and 22.
        for (int left = silver; left > 0; left -= 64) {
            SectMissions.giveBesideHand(player, new ItemStack(MurimItems.TAEL.get(), Math.min(64, left)));
        }

        ServerLevel level = player.level();
        // merit only from one's own side
        int merit = ownSide(level, player, q.faction())
                ? CultMerit.award(player, r.merit(), REASON)
                : 0;

        QuestTemplate template = template(level, q);
        if (size > 1) Party.payMembers(player, q, silver, emeralds, r.merit(),
                template.employer().orElse(null), template.reputation() * (q.state().commission() ? 2 : 1));

        // Town errands carry places. They skip the treasury taels and the realm feedBack.
        if (!q.state().places().isEmpty()) {
            // town errands report silver and merit and leave the treasury alone
            player.sendSystemMessage(Component.translatable(
                            merit > 0 ? "murimcraft.quest.done.town_merit" : "murimcraft.quest.done.town",
                            QuestText.title(q), q.holdingName(), silver, merit)
                    .withStyle(ChatFormatting.GOLD));
            level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                    SoundSource.PLAYERS, 0.7f, 1.3f);
            return;
        }

        // the quest's taels go into the faction's treasury
        if (r.taels() > 0) {
            RealmLedger ledger = RealmLedger.get(level.getServer());
            ledger.treasury(q.faction()).ifPresent(t -> {
                // Treasury taels are stored times 1000. For example, a reward of 3 taels adds
                // 3000.
                t.addTaels(r.taels() * 1000L);
                ledger.setDirty();
            });
        }

        player.sendSystemMessage(Component.translatable("murimcraft.quest.done",
                        Component.translatable("murimcraft.quest.type." + q.type().id()),
                        q.holdingName(), emeralds, merit, r.taels())
                .withStyle(ChatFormatting.GOLD));
        feedBack(player, q);
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 0.7f, 1.3f);
        Murimcraft.LOGGER.debug("{} finished quest {} #{} of {}",
                player.getScoreboardName(), q.type().id(), q.id(), q.giver());
    }

    /**
     * What a finished quest does to the realm beyond pay: a rebellion suppressed, a store
     * fed, a raid avenged, and the holding's posting marked done.
     */
    private static void feedBack(ServerPlayer player, Quest q) {
        MinecraftServer server = player.level().getServer();
        RealmLedger ledger = RealmLedger.get(server);

        if (RealmNeeds.Need.REBELLION.id().equals(q.cause())) {
            Vassals.at(server, q.target().getX(), q.target().getZ())
                    .ifPresent(v -> Vassals.suppress(server, v.key, player.getGameProfile().name() + "'s punishment raid"));
        }

        // a delivered supply quest feeds the faction's store
        if (q.supply()) {
            double per = QuestRules.of(q.faction()).needs().hunger()
                    .map(RealmNeeds.Offer::rationsPerItem).orElse(1.0);
            // Store food is kept in thousandths. For example, 5 items at 1.5 rations each adds
            // 7500.
            long milli = Math.round(q.need() * per * 1000);
            Treasury t = ledger.treasury(q.faction(), RealmFactions.rules(q.faction()));
            t.changeFood(milli);
            ledger.note(player.getGameProfile().name() + " brought " + q.need()
                    + " food to " + q.targetName() + "; the store holds " + t.food() + " rations.");
            ledger.setDirty();
            player.sendSystemMessage(Component.translatable(
                            "murimcraft.quest.store", Math.round(milli / 1000.0), t.food())
                    .withStyle(ChatFormatting.GOLD));
        }

        if (RealmNeeds.Need.REVENGE.id().equals(q.cause())) avenge(server, ledger, player, q);

        for (Holding h : ledger.holdings()) {
            if (h.x == q.home().getX() && h.z == q.home().getZ() && h.faction().equals(q.faction())) {
                QuestPostings.get(server).done(h.id.key(), q.type());
                break;
            }
        }
    }

    /** The quest remembers only coordinates, so the raid is matched by place. */
    private static void avenge(MinecraftServer server, RealmLedger ledger, ServerPlayer player, Quest q) {
        MerchantGuild guild = MerchantGuild.get(server);
        // Long.MIN_VALUE is passed as the cutoff to unavenged. Only the first unavenged raid
        // matching the target's x/z is avenged.
        for (MerchantGuild.Raid raid : guild.unavenged(q.faction(), Long.MIN_VALUE)) {
            if (raid.x() == q.target().getX() && raid.z() == q.target().getZ()) {
                guild.avenge(raid);
                ledger.note(player.getGameProfile().name() + " avenged the "
                        + Realm.factionName(q.faction()) + " guild's caravan raided near "
                        + raid.x() + ", " + raid.z() + ".");
                return;
            }
        }
    }

    /** Whether the player stands on the given faction's side. */
    static boolean ownSide(ServerLevel level, ServerPlayer player, String faction) {
        Identifier owner = Identifier.tryParse(faction);
        // A faction string that does not parse never counts as the player's own side.
        return owner != null && owner.equals(HoldingTotems.sideOf(level, player, owner));
    }

    // ----- couriers --------------------------------------------------------------------------

    /** Makes the escort's courier beside the giver; the caller adds it to the level. */
    static @Nullable Mob courier(ServerLevel level, ServerPlayer player, Vec3 giver, float yaw, Quest q) {
        SectVillager courier = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.EVENT);
        if (courier == null) return null;
        Identifier sect = Identifier.tryParse(q.faction());
        if (sect != null) courier.setSect(sect);
        // The courier stands one block off the giver on both x and z.
        courier.snapTo(giver.x + 1, giver.y, giver.z + 1, yaw, 0.0F);
        courier.setCustomName(Component.translatable("murimcraft.quest.courier", q.holdingName()));
        courier.setPersistenceRequired(); // keep it from despawning
        tag(courier, player);
        return courier;
    }

    private static void tag(Entity e, ServerPlayer owner) {
        e.addTag(ACTOR);
        e.addTag(OWNER + owner.getUUID());
    }

    private static @Nullable ServerPlayer owner(ServerLevel level, Entity e) {
        for (String t : e.entityTags()) {
            if (!t.startsWith(OWNER)) continue;
            // A malformed owner tag ends the search with null, even if a later tag is valid.
            try {
                return level.getServer().getPlayerList().getPlayer(
                        UUID.fromString(t.substring(OWNER.length())));
            } catch (IllegalArgumentException bad) {
                return null;
            }
        }
        return null;
    }

    // ----- geometry --------------------------------------------------------------------------

    /** Overworld game time. */
    static long now(ServerPlayer player) {
        return player.level().getServer().overworld().getGameTime();
    }

    /** Whether anyone in the quest's crew is within the radius of the position. */
    static boolean anyNear(ServerPlayer owner, Quest q, BlockPos pos, int radius) {
        for (ServerPlayer p : Party.crew(owner, q)) {
            if (near(p, pos, radius)) return true;
        }
        return false;
    }

    /** Hands the parcel in at an office, finishing the stage for three quarters of the reward. */
    static boolean officeHandIn(ServerPlayer owner, Quest q, ServerPlayer hander, String office) {
        QuestTemplate t = template(owner.level(), q);
        // A paused quest cannot be handed in at an office, and neither can a stage without a
        // parcel.
        if (!t.stage(q.stage()).goal().parcel() || q.state().paused()) return false;
        // 75% of merit, emeralds and silver; taels stay whole
        QuestReward r = q.reward();
        // The reward cut is saved before progress, so whatever pays the quest later reads the
        // reduced reward.
        Quest cut = q.withReward(new QuestReward((int) Math.round(r.merit() * 0.75),
                (int) Math.round(r.emeralds() * 0.75), r.taels(), (int) Math.round(r.silver() * 0.75)));
        Component line = Component.translatable("murimcraft.cargo.handed_office",
                hander.getDisplayName(), QuestText.title(q), office).withStyle(ChatFormatting.YELLOW);
        for (ServerPlayer p : Party.crew(owner, q)) p.sendSystemMessage(line);
        QuestLog.update(owner, l -> l.with(cut));
        // The crew is read from the cut quest. It has the same party as before.
        for (ServerPlayer p : Party.crew(owner, cut)) QuestParcels.take(p, owner.getUUID(), cut);
        progress(owner, cut.withDone(cut.need()), t);
        return true;
    }

    // ----- cargo -----------------------------------------------------------------------------

    /** Fails the quest when someone else handed its cargo in. */
    static void cargoTaken(ServerPlayer owner, Quest q, ServerPlayer by) {
        QuestTemplate t = template(owner.level(), q);
        // Someone else handing in the cargo fails the quest only while it is at a parcel stage.
        if (!t.stage(q.stage()).goal().parcel()) return;
        end(owner, q, Outcome.FAILED, Component.translatable("murimcraft.cargo.handed_by_other",
                QuestText.title(q), q.id(), by.getDisplayName()), false);
    }

    /**
     * Ambushes a cargo crate's carrier once, on a long road past halfway and not yet near
     * the goal.
     */
    private static void cargoAmbush(ServerPlayer owner, Quest q, QuestTemplate t) {
        // This runs only for quests whose item is the cargo crate, and only once: started() is set
        // after the first ambush or after being spared.
        if (q.started() || q.item().map(id -> !id.equals(BuiltInRegistries.ITEM.getKey(Cargo.CARGO_CRATE.get())))
                .orElse(true)) return;
        if (EscortWork.spared(owner)) { QuestLog.update(owner, l -> l.with(q.started(List.of()))); EscortWork.sparedLine(owner); return; }
        ServerPlayer carrier = Cargo.holder(Party.crew(owner, q), owner.getUUID(), q);
        if (carrier == null) return;
        BlockPos goal = q.goal(t).pos();
        double whole = horizontal(q.home(), goal);
        // Ambushes need a road of at least 160 blocks. The carrier must be past halfway and more
        // than 48 blocks from the goal. For example, on a 200-block road this means 100 to 152
        // blocks from home.
        if (whole < 160) return; // too short a road for an ambush
        if (horizontal(carrier.blockPosition(), q.home()) < whole * 0.5) return;
        if (horizontal(carrier.blockPosition(), goal) < 48) return;
        ServerLevel level = carrier.level();
        int n = Party.scaled(CARGO_AMBUSH, 1 + q.party().size());
        double rad = Math.toRadians(carrier.getYRot());
        double fx = -Math.sin(rad), fz = Math.cos(rad);
        List<UUID> wave = new ArrayList<>();
        List<Mob> bodies = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double side = (i - (n - 1) / 2.0) * 2.5;
            // This spawns 14 blocks ahead of the carrier, two blocks further out than the convoy
            // line.
            int x = (int) Math.floor(carrier.getX() + fx * 14 - fz * side);
            int z = (int) Math.floor(carrier.getZ() + fz * 14 + fx * side);
            BlockPos column = new BlockPos(x, carrier.getBlockY(), z);
            if (!level.hasChunkAt(column)) continue;
            Mob bandit = FactionMobs.GREEN_FOREST_BANDIT.get().create(level, EntitySpawnReason.EVENT);
            if (bandit == null) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            bandit.snapTo(x + 0.5, y, z + 0.5, carrier.getYRot() + 180.0F, 0.0F);
            bandit.finalizeSpawn(level, level.getCurrentDifficultyAt(column), EntitySpawnReason.EVENT, null);
            tag(bandit, owner);
            bandit.setPersistenceRequired();
            bandit.setTarget(carrier);
            wave.add(bandit.getUUID());
            bodies.add(bandit);
        }
        // If no column was loaded, nothing is recorded, and a later check can try again.
        if (wave.isEmpty()) return;
        QuestLog.update(owner, l -> l.with(q.started(wave)));
        for (Mob m : bodies) level.addFreshEntity(m);
        Component line = Component.translatable("murimcraft.cargo.ambush", wave.size()).withStyle(ChatFormatting.RED);
        for (ServerPlayer p : Party.crew(owner, q)) p.sendSystemMessage(line);
    }

    static boolean near(ServerPlayer player, BlockPos pos, int radius) {
        return horizontal(player.blockPosition(), pos) <= radius;
    }

    static double horizontal(BlockPos a, BlockPos b) {
        return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ());
    }

    // ----- presentation ----------------------------------------------------------------------

    // Waypoint name: the quest title for errands, else the target's or holding's name.
    private static String waypointName(Quest q) {
        if (!q.state().places().isEmpty()) return QuestText.title(q).getString();
        return q.targetName().isEmpty() ? q.holdingName() + " " + q.type().id() : q.targetName();
    }

    /** The clickable link that tracks this quest. */
    static MutableComponent trackLink(Quest q) {
        return Component.translatable("murimcraft.quest.track.link")
                .withStyle(s -> s.withColor(ChatFormatting.GOLD)
                        .withClickEvent(new ClickEvent.RunCommand("/murim quest track " + q.id())));
    }

    /** Tracks the quest with the given id; 0 stops tracking. */
    public static boolean track(ServerPlayer player, int id) {
        if (id != 0 && QuestLog.get(player).quest(id).isEmpty()) return false;
        QuestLog.update(player, l -> l.tracking(id));
        return true;
    }

    public static MutableComponent line(ServerPlayer player, Quest q) {
        QuestPlace goal = q.goal(template(player.level(), q));
        // A paused quest shows the time left as of the moment it was paused. The paused time is
        // added back, just as on resume.
        long end = q.state().paused() ? q.expires() + now(player) - q.state().pausedAt() : q.expires();
        // Minutes left are game minutes of 1200 ticks, rounded down, and never below zero.
        long left = Math.max(0, end - now(player)) / 1200;

        return Component.translatable("murimcraft.quest.status", q.id(),
                        QuestText.title(q), goal.text(),
                        (int) Math.round(horizontal(player.blockPosition(), goal.pos())), q.done(), q.need(), left)
                .append(" ").append(trackLink(q)).append(" ").append(Component.translatable("murimcraft.quest.abandon.link")
                        .withStyle(s -> s.withColor(ChatFormatting.RED)
                                .withClickEvent(new ClickEvent.RunCommand("/murim quest abandon " + q.id()))))
                .append(q.party().size() < 3 ? Component.literal(" ").append(Party.shareLink(q)) : Component.empty());
    }

    private static Accept tell(ServerPlayer player, Accept why) {
        if (why != Accept.ACCEPTED)
            player.sendSystemMessage(Component.translatable("murimcraft.quest.refused." + why.name().toLowerCase(Locale.ROOT))
                    .withStyle(ChatFormatting.GRAY));
        return why;
    }

    public static void register(IEventBus modBus) {
        QuestLog.register(modBus);
        EmployerStanding.register(modBus);
        NoticeBoards.register(modBus);
        QuestNet.register(modBus);
        Cargo.register(modBus);
        Party.register(modBus);
        Contracts.register();
        Tales.register(modBus);

        QuestGivers.board(new Board());
        SectMissions.onHostileKill(RealmQuests::onKill);

        // Once a second: residents and every player's quests.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Everything here runs on every 20th tick, once a second. The rumour and consequence
            // checks run on every 100th tick.
            if (e.getServer().getTickCount() % 20 != 0) return;
            Residents.tick(e.getServer());
            boolean listen = e.getServer().getTickCount() % 100 == 0; // every five seconds
            // The player list is copied first, so checks that change players cannot disturb the
            // loop over it.
            for (ServerPlayer p : List.copyOf(e.getServer().getPlayerList().getPlayers())) {
                check(p);
                if (listen) { Rumours.listen(p); Contracts.consequences(p); }
            }
            Party.mirror(e.getServer());
        });
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> { // a cancelled death did not happen
            if (e.isCanceled() || !(e.getEntity().level() instanceof ServerLevel level)) return;
            onActorDeath(level, e.getEntity());
        });
        NeoForge.EVENT_BUS.addListener(RealmQuests::onJoin);
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> QuestCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> PartyCommand.register(e.getDispatcher()));
    }

    private static final class Board implements QuestBoard {
        @Override
        public List<Offer> offers(ServerPlayer player, Holding holding, QuestGivers.Giver giver) {
            return specs(player, holding, giver).stream().map(QuestSpec::offer).toList();
        }

        @Override
        public List<Component> status(ServerPlayer player, Holding holding, QuestGivers.Giver giver) {
            String identity = QuestGivers.identity(holding);
            if (identity == null) return List.of();
            return QuestLog.get(player).fromGiver(identity)
                    .map(q -> List.<Component>of(line(player, q)))
                    .orElse(List.of());
        }

        @Override
        public Optional<String> acceptCommand(int index) {
            // The command counts rows from one, while the board index counts from zero.
            return Optional.of("/murim quest accept " + (index + 1));
        }
    }
}
