/*
 * Builds the ruler's alert list fresh on each call from the realm ledger, the war ledger, the
 * vassal book and the council. Alerts are appended in a fixed order: famine, attack, unrest, vote,
 * idle. Each group is capped near PER_KIND, and the whole list is cut to MAX. Unrest can add up to
 * 12, 6 weak holdings plus 6 rebels, so the uncut list can reach 6+6+12+1+6 = 31. In that case the
 * cut to 24 drops the trailing idle alerts. Alert carries its own stream codec, which shortens
 * text for the wire.
 */
package com.syrobex.murimcraft.realm;

import com.syrobex.murimcraft.realm.council.RealmCouncil;
import com.syrobex.murimcraft.realm.quest.QuestRules;
import com.syrobex.murimcraft.realm.vassal.Vassal;
import com.syrobex.murimcraft.realm.vassal.VassalBook;
import com.syrobex.murimcraft.war.WarEnd;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarSides;
import com.syrobex.murimcraft.war.WarState;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The alerts pane: everything a ruler should attend to, computed on request. */
public final class RealmAlerts {
    /**
     * Kind tags travel in Alert.kind, which the codec limits to 16 characters.
     */
    public static final String FAMINE = "famine";
    public static final String ATTACK = "attack";
    public static final String UNREST = "unrest";
    public static final String VOTE = "vote";
    public static final String IDLE = "idle";

    public static final int MAX = 24;
    /**
     * How many days ahead the famine check looks at the current food net.
     */
    public static final int FAMINE_DAYS = 3;
    private static final int PER_KIND = 6;

    private RealmAlerts() {}

    /** One item to handle, with the place to jump to. */
    public record Alert(String kind, String text, int x, int z) {
        /**
         * Text is cut to 150 characters, inside the 160 limit it is read and written with.
         */
        static final StreamCodec<ByteBuf, Alert> CODEC = StreamCodec.of(
                (buf, a) -> {
                    ByteBufCodecs.stringUtf8(16).encode(buf, a.kind);
                    ByteBufCodecs.stringUtf8(160).encode(buf,
                            a.text.length() <= 150 ? a.text : a.text.substring(0, 150));
                    ByteBufCodecs.VAR_INT.encode(buf, a.x);
                    ByteBufCodecs.VAR_INT.encode(buf, a.z);
                },
                buf -> new Alert(ByteBufCodecs.stringUtf8(16).decode(buf),
                        ByteBufCodecs.stringUtf8(160).decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf)));
        /**
         * Accepts at most MAX alerts, which is why of() cuts its result to MAX.
         */
        public static final StreamCodec<ByteBuf, List<Alert>> LIST =
                CODEC.apply(ByteBufCodecs.list(MAX));
    }

    /** Everything needing {@code player}'s attention in their realm, at most {@link #MAX}. */
    public static List<Alert> of(MinecraftServer server, ServerPlayer player, RealmBar bar) {
        if (!bar.present()) return List.of();
        String faction = bar.faction();
        RealmLedger ledger = RealmLedger.get(server);
        RealmRules rules = Realm.rules(faction);
        List<Alert> out = new ArrayList<>();
        // This may be null. It is the fallback position for the realm-wide famine alert and the
        // vote alert, and both are skipped when it is null.
        Holding capital = RealmSpies.capital(ledger, faction);
        List<Holding> own = ledger.holdings().stream().filter(h -> h.faction().equals(faction)).toList();

        // Famine looms: at the realm's current net, the granary empties within FAMINE_DAYS.
        if (bar.foodNetMilli() < 0
                && bar.foodMilli() + FAMINE_DAYS * bar.foodNetMilli() < 0) {
            // Integer division rounds down. With 5000 food and a net of -2000, 5000 + 3 × -2000 =
            // -1000 < 0 triggers the alert, and 5000/2000 gives "empties in 2 days".
            long days = Math.max(0, bar.foodMilli() / -bar.foodNetMilli());
            String when = days == 0 ? "the granary is empty"
                    : "the granary empties in " + days + (days == 1 ? " day" : " days");
            // Holdings that lose food on their own, worst deficit first, at most 6 of them.
            List<Holding> hungry = own.stream()
                    .filter(h -> RealmOutlook.foodNetMilli(h, rules) < 0)
                    .sorted(Comparator.comparingLong(h -> RealmOutlook.foodNetMilli(h, rules)))
                    .limit(PER_KIND).toList();
            // When the realm as a whole runs short but no single holding is in deficit, one alert
            // points at the capital instead.
            if (hungry.isEmpty() && capital != null) {
                out.add(new Alert(FAMINE, "Famine looms: " + when + ".", capital.x, capital.z));
            }
            for (Holding h : hungry) {
                out.add(new Alert(FAMINE, "Famine looms: " + when + "; " + h.name + " eats"
                        + " more than it grows.", h.x, h.z));
            }
        }

        // Incoming attacks: a foe's army marching on one of our holdings, or standing near one.
        Set<String> foes = foes(server, faction);
        int radius = rules.army().march().territoryRadius();
        int attacks = 0;
        for (RealmArmy a : ledger.armies()) {
            // After 6 attack alerts the loop keeps running but skips every remaining army.
            if (attacks >= PER_KIND || !foes.contains(a.faction)) continue;
            // The target counts only if the order's destination resolves to one of our holdings;
            // an unknown key yields null.
            Holding target = a.order().map(o -> ledger.holdingByKey(o.dest()).orElse(null))
                    .filter(h -> h.faction().equals(faction)).orElse(null);
            if (target == null) {
                // Not marching on us: any of our holdings within the territory radius.
                for (Holding h : own) {
                    // There is no break, so the last holding within range in ledger order becomes
                    // the target.
                    if (Math.hypot(h.x - a.x, h.z - a.z) <= radius) target = h;
                }
            }
            if (target == null) continue;
            String who = "Army #" + a.id + " of the " + Realm.factionName(a.faction)
                    + " (" + a.size() + " men)";
            // The wording is chosen in this order: a siege wins over a march order, and a march
            // order wins over simply standing nearby.
            out.add(new Alert(ATTACK, a.siege() > 0 ? who + " besieges " + target.name + "."
                    : a.order().isPresent() ? who + " marches on " + target.name + "."
                    : who + " stands in the land of " + target.name + ".", target.x, target.z));
            attacks++;
        }

        // Unrest: holdings below the quest rules' unrest loyalty, and vassals in revolt.
        int unrest = QuestRules.of(faction).needs().unrestLoyalty();
        // Only loyalty strictly below the threshold counts; the lowest loyalty comes first, up to
        // 6 holdings.
        own.stream().filter(h -> h.loyalty < unrest)
                .sorted(Comparator.comparingInt(h -> h.loyalty)).limit(PER_KIND)
                .forEach(h -> out.add(new Alert(UNREST, "Unrest at " + h.name + ": loyalty "
                        + h.loyalty + ", below " + unrest + ".", h.x, h.z)));
        int rebels = 0;
        for (Vassal v : VassalBook.get(server).of(faction)) {
            // The counter goes up for every rebel, but only the first 6 produce alerts.
            if (v.rebel() && rebels++ < PER_KIND) {
                out.add(new Alert(UNREST, v.name + " is in revolt against us.", v.x, v.z));
            }
        }

        // A council motion awaiting the vote of this seated ruler.
        Optional<RealmCouncil.Motion> motion = RealmCouncil.get(server).motion(faction);
        // The ruler must hold a council seat and have no vote recorded under their UUID string,
        // and there must be a capital to point at.
        if (motion.isPresent() && capital != null
                && RealmCouncil.seatOf(player, faction).isPresent()
                && !motion.get().votes().containsKey(player.getUUID().toString())) {
            out.add(new Alert(VOTE, "The council awaits your vote: "
                    + RealmCouncil.subject(faction, motion.get()) + ".", capital.x, capital.z));
        }

        // Idle armies: stopped on the road, or standing in the field without orders —
        // never when it marches on orders.
        int idle = 0;
        for (RealmArmy a : ledger.armies()) {
            if (idle >= PER_KIND || !a.faction.equals(faction)) continue;
            boolean field = a.at() == null || a.at().isEmpty();
            // A halted army is reported even when it has an order. Armies that are marching, or
            // stationed at a place, are skipped without counting toward the idle cap.
            if (a.halted()) {
                out.add(new Alert(IDLE, "Army #" + a.id + " (" + a.size() + " men)"
                        + " has halted on its road and awaits orders.", a.x, a.z));
            } else if (a.order().isEmpty() && field) {
                out.add(new Alert(IDLE, "Army #" + a.id + " (" + a.size()
                        + " men) stands idle in the field.", a.x, a.z));
            } else {
                continue;
            }
            idle++;
        }
        return out.size() > MAX ? List.copyOf(out.subList(0, MAX)) : List.copyOf(out);
    }

    /** The realms at war with {@code faction} right now. */
    static Set<String> foes(MinecraftServer server, String faction) {
        Set<String> out = new HashSet<>();
        for (WarState.War w : WarLedger.get(server).state().wars()) {
            if (w.end() != WarEnd.ACTIVE) continue;
            // Each foe is reduced to its realm's identifier string, so it can be compared with
            // RealmArmy.faction in of().
            if (RealmBar.mine(w.attacker(), faction)) out.add(realm(w.defender()));
            else if (RealmBar.mine(w.defender(), faction)) out.add(realm(w.attacker()));
        }
        return out;
    }

    private static String realm(Identifier side) {
        // Falls back to the raw side identifier when the side maps to no realm.
        return WarSides.realmOf(side).map(Identifier::toString).orElse(side.toString());
    }
}
