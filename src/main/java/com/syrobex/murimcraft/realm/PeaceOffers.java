package com.syrobex.murimcraft.realm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.war.TermKind;
import com.syrobex.murimcraft.war.WarHooks;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarMath;
import com.syrobex.murimcraft.war.WarState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/**
 * Truce offers between the two sides of a war, with optional extras: taels
 * and holdings that change hands when the peace is accepted.
 *
 * <p>Extras ride in the term string after the term itself: {@code WHITE} or
 * {@code SITE:30} may be followed by {@code |taels=-400} or
 * {@code |holdings=a;b}. {@link Extras#termOf} returns the bare term and
 * {@link Extras#parse} reads the rest.
 */
public final class PeaceOffers {
    private PeaceOffers() {
    }

    /** A standing truce proposal; one per war per side at a time. */
    public record Offer(String warId, String from, String kind, int siteValue, long expiresMinute,
            long taels, List<String> holdings) {
        public static final Codec<Offer> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("war").forGetter(Offer::warId),
                Codec.STRING.fieldOf("from").forGetter(Offer::from),
                Codec.STRING.fieldOf("kind").forGetter(Offer::kind),
                Codec.INT.optionalFieldOf("site_value", 0).forGetter(Offer::siteValue),
                Codec.LONG.fieldOf("expires").forGetter(Offer::expiresMinute),
                Codec.LONG.optionalFieldOf("taels", 0L).forGetter(Offer::taels),
                Codec.STRING.listOf().optionalFieldOf("holdings", List.of()).forGetter(Offer::holdings)
        ).apply(instance, Offer::new));

        public Offer {
            holdings = List.copyOf(holdings);
        }

        /** A bare truce with no extras. */
        public Offer(String warId, String from, String kind, int siteValue, long expiresMinute) {
            this(warId, from, kind, siteValue, expiresMinute, 0, List.of());
        }

        public WarState.Term term() {
            // Any kind other than "site" reads as a white peace; a site value below 1 is raised to
            // 1.
            return kind.equals("site") ? WarState.Term.site(Math.max(1, siteValue)) : WarState.Term.WHITE;
        }

        public boolean extras() {
            return taels != 0 || !holdings.isEmpty();
        }
    }

    /**
     * What a truce costs beyond ground: taels shift either way and holdings
     * change hands.
     *
     * <p>taels is signed: {@code +400} means the other side pays 400 to the
     * offering side, {@code -400} means the offering side pays 400 to the
     * other.
     *
     * <p>holdings are named by their key, not by name.
     */
    public record Extras(long taels, List<String> holdings) {
        public static final Extras NONE = new Extras(0, List.of());

        public Extras {
            holdings = List.copyOf(holdings);
        }

        /**
         * Parse the parts after a term's first {@code |}. {@code null} when any
         * part is malformed or its key unknown.
         */
        public static Extras parse(String text) {
            long taels = 0;
            List<String> holdings = new ArrayList<>();
            // Index 0 is the bare term, so the loop starts at 1; a null text yields no parts and
            // so NONE-like extras (0 taels, no holdings).
            String[] parts = text == null ? new String[0] : text.split("\\|");
            // Empty parts from doubled or trailing bars are skipped, so "WHITE||taels=5|" parses
            // the same as "WHITE|taels=5".
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i].trim();
                if (part.isEmpty()) {
                    continue;
                }
                int eq = part.indexOf('=');
                if (eq < 0) {
                    return null;
                }
                String key = part.substring(0, eq).trim();
                String value = part.substring(eq + 1).trim();
                switch (key) {
                    case "taels" -> {
                        try {
                            // A repeated taels part overwrites the earlier one, while repeated
                            // holdings parts accumulate.
                            taels = Long.parseLong(value);
                        } catch (NumberFormatException e) {
                            return null;
                        }
                    }
                    case "holdings" -> {
                        // Keys split on ';' and blanks are dropped, so "a;;b;" gives [a, b];
                        // duplicates are kept here and refused later by refusal.
                        for (String k : value.split(";")) {
                            if (!k.isBlank()) {
                                holdings.add(k.trim());
                            }
                        }
                    }
                    default -> { return null; }
                }
            }
            return new Extras(taels, holdings);
        }

        /** The bare term token of an offer link: everything before the first {@code |}. */
        public static String termOf(String text) {
            if (text == null) {
                return "";
            }
            int bar = text.indexOf('|');
            return bar < 0 ? text : text.substring(0, bar);
        }
    }

    /** Lay a truce from {@code from}, replacing that side's earlier standing one for this war. */
    public static Offer propose(List<Offer> book, String warId, String from, WarState.Term term,
            long nowMinute, int lifeMinutes) {
        return propose(book, warId, from, term, Extras.NONE, nowMinute, lifeMinutes);
    }

    /** {@link #propose} with extras passed along with the term. */
    public static Offer propose(List<Offer> book, String warId, String from, WarState.Term term,
            Extras extras, long nowMinute, int lifeMinutes) {
        // Each side holds at most one offer per war: the new one replaces rather than stacks.
        book.removeIf(o -> o.warId().equals(warId) && o.from().equals(from));
        boolean site = term.kind() == TermKind.SITE;
        Offer offer = new Offer(warId, from, site ? "site" : "white", site ? term.siteValue() : 0,
                nowMinute + lifeMinutes, extras.taels(), extras.holdings());
        book.add(offer);
        return offer;
    }

    /** The side of {@code war} opposite {@code side}. */
    static String other(WarState.War war, String side) {
        // Any side that is not the attacker maps to the attacker, so callers must first check that
        // side belongs to the war.
        return war.attacker().toString().equals(side) ? war.defender().toString() : war.attacker().toString();
    }

    /**
     * The side the taels move from, or {@code ""} when none do. Positive taels
     * are paid by the side opposite the offering one.
     */
    public static String payer(WarState.War war, Offer o) {
        if (o.taels() == 0) {
            return "";
        }
        // Sign rule: +400 from the attacker makes the defender the payer; -400 makes the attacker
        // pay.
        return o.taels() > 0 ? other(war, o.from()) : o.from();
    }

    /** Why this truce cannot be agreed to right now, or {@code ""}. */
    public static String refusal(RealmLedger ledger, WarState.War war, Offer o) {
        return refusal(ledger, war, o.from(), new Extras(o.taels(), o.holdings()));
    }

    public static String refusal(RealmLedger ledger, WarState.War war, String from, Extras extras) {
        String attacker = war.attacker().toString();
        String defender = war.defender().toString();
        // Checked first because other() assumes a real side of the war.
        if (!from.equals(attacker) && !from.equals(defender)) {
            return from + " is not a side of " + war.id();
        }
        if (extras.taels() != 0) {
            String payer = extras.taels() > 0 ? other(war, from) : from;
            String payee = other(war, payer);
            Treasury pays = ledger.treasury(payer).orElse(null);
            if (pays == null || ledger.treasury(payee).isEmpty()) {
                return "taels pass only between realm treasuries";
            }
            // Treasuries hold thousandths of a tael, so 400 taels needs taelsMilli of at least
            // 400000.
            if (pays.taelsMilli() < Math.abs(extras.taels()) * 1000L) {
                return "the " + Realm.factionName(payer) + " cannot pay " + Math.abs(extras.taels()) + " taels";
            }
        }
        Set<String> seen = new HashSet<>();
        for (String key : extras.holdings()) {
            Holding h = ledger.holdingByKey(key).orElse(null);
            if (h == null) {
                return "no holding " + key;
            }
            if (!seen.add(key)) {
                return h.name + " is named twice";
            }
            // A holding of either side may be listed; settle moves it to the opposite side.
            if (!h.faction().equals(attacker) && !h.faction().equals(defender)) {
                return h.name + " belongs to neither side";
            }
        }
        return "";
    }

    /**
     * Whether the truce costs {@code side} anything: taels it pays or a
     * holding it gives up.
     */
    public static boolean costs(RealmLedger ledger, WarState.War war, Offer o, String side) {
        // An empty payer string never equals a side name, so an offer without taels falls through
        // to the holdings check.
        if (side.equals(payer(war, o))) {
            return true;
        }
        for (String key : o.holdings()) {
            // A listed holding no longer in the ledger costs nobody.
            if (ledger.holdingByKey(key).map(h -> h.faction().equals(side)).orElse(false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Apply the extras of an accepted truce. Parts that no longer apply, such
     * as a missing treasury or holding, are skipped.
     */
    public static void settle(MinecraftServer server, WarState.War war, Offer o) {
        RealmLedger ledger = RealmLedger.get(server);
        if (o.taels() != 0) {
            String payer = payer(war, o);
            String payee = other(war, payer);
            Treasury pays = ledger.treasury(payer).orElse(null);
            Treasury gets = ledger.treasury(payee).orElse(null);
            if (pays != null && gets != null) {
                // Whatever payTaels actually returns is credited, so the payee never receives more
                // than left the payer.
                long paid = pays.payTaels(Math.abs(o.taels()) * 1000L);
                gets.addTaels(paid);
                ledger.note("The " + Realm.factionName(payer) + " paid " + RealmEconomy.taels(paid)
                        + " taels to the " + Realm.factionName(payee) + " for peace.");
            }
        }
        for (String key : o.holdings()) {
            Holding h = ledger.holdingByKey(key).orElse(null);
            if (h == null) {
                continue;
            }
            // a holding of either side passes to the other; one held by
            // neither side goes nowhere
            String to = h.faction().equals(war.attacker().toString()) ? war.defender().toString()
                    : h.faction().equals(war.defender().toString()) ? war.attacker().toString() : "";
            // A holding of neither side leaves to empty, which parses to no taker and is skipped.
            Identifier taker = Identifier.tryParse(to);
            if (taker == null) {
                continue;
            }
            HoldingTotems.conquer(server.overworld(), ledger, h, taker, false);
        }
        ledger.setDirty();
    }

    /**
     * Agree to a truce: peace is struck through {@link WarHooks#peace}, and
     * only then do the extras move.
     */
    public static WarMath.Outcome accept(MinecraftServer server, Offer o) {
        WarState state = WarLedger.get(server).state();
        WarState.War war = state.war(o.warId()).orElse(null);
        if (war == null) {
            return WarMath.Outcome.no(state, "no such war " + o.warId());
        }
        RealmLedger ledger = RealmLedger.get(server);
        // Refusal is rechecked at acceptance since treasuries and holdings may have changed since
        // the offer was laid.
        String why = refusal(ledger, war, o);
        if (!why.isEmpty()) {
            return WarMath.Outcome.no(state, why);
        }
        // Extras move only after peace succeeds, so a failed peace leaves taels and holdings
        // untouched.
        WarMath.Outcome out = WarHooks.peace(server, war.id(), o.term(), true);
        if (out.ok()) {
            // the war is over, so every offer standing for it is struck
            ledger.peaceOffers().removeIf(x -> x.warId().equals(war.id()));
            settle(server, war, o);
            ledger.setDirty();
        }
        return out;
    }

    /** The standing offer put to {@code side} by the other, if one is live. */
    public static Optional<Offer> to(List<Offer> book, String warId, String side, long nowMinute) {
        for (Offer o : book) {
            // Returns the first live offer from anyone but side; with one offer per side per war
            // that is the opposing one.
            if (o.warId().equals(warId) && !o.from().equals(side) && o.expiresMinute() > nowMinute) {
                return Optional.of(o);
            }
        }
        return Optional.empty();
    }

    /** Whether {@code side} has a live offer standing in war {@code warId}. */
    public static boolean pendingFrom(List<Offer> book, String warId, String side, long nowMinute) {
        for (Offer o : book) {
            if (o.warId().equals(warId) && o.from().equals(side) && o.expiresMinute() > nowMinute) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drop offers that ran out and offers for wars that are over. Returns
     * whether anything was removed.
     */
    public static boolean purge(List<Offer> book, long nowMinute, Set<String> activeWars) {
        List<Offer> keep = new ArrayList<>();
        for (Offer o : book) {
            // An offer survives only while unexpired and its war is still in activeWars.
            if (o.expiresMinute() > nowMinute && activeWars.contains(o.warId())) {
                keep.add(o);
            }
        }
        // Any removal shrinks the list, so a size difference is enough to report change.
        boolean changed = keep.size() != book.size();
        book.clear();
        book.addAll(keep);
        return changed;
    }

    /** Minutes on the overworld clock, for expiry. */
    public static long minute(MinecraftServer server) {
        // 1200 ticks make one minute at 20 ticks per second, e.g. game time 72000 is minute 60.
        return server.overworld().getGameTime() / 1200L;
    }
}
