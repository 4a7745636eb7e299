/*
 * Describes a branching tale that the game loads from data: it has named slots, between one and
 * sixteen steps, and named endings, and decoding rejects any tale that problem faults. A step
 * either runs a quest template or offers a choice at a slot. Its next map sends each outcome to
 * another step or to an ending, and after falls back to the done link. problem checks ids, links,
 * choices, templates and reachability, using reachable, which walks the next links breadth-first
 * from the first step. Static helpers build format arguments, translation prefixes, identities,
 * seeds and place maps filtered by template.
 */
package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jspecify.annotations.Nullable;

public record JianghuTale(int order, boolean draft, Map<String, QuestTemplate.Slot> slots,
        List<String> text, List<Step> stages, Map<String, Ending> endings, Optional<Identifier> employer) {

    /**
     * These are outcome keys in a step's next map. DONE is the fallback link, and a KILLED link
     * together with an ALIVE link can stand in for a missing DONE link in problem.
     */
    public static final String DONE = "done", KILLED = "killed", ALIVE = "alive",
            SPARED = "spared";

    /**
     * A step with a template runs a quest; a step without one is a choice at slot at. cost prices
     * single choices, duel names one choice, and mask and theft are allowed only on template
     * steps.
     */
    public record Step(String id, Optional<Identifier> template, String at, List<String> choices,
            Map<String, String> next, boolean checkpoint, Map<String, Integer> cost, String duel,
            boolean mask, int theft) {

        /**
         * Cost values must lie in 1..100000 and theft in 0..100000; next is required, and every
         * other field has a default.
         */
        public static final Codec<Step> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Step::id),
                Identifier.CODEC.optionalFieldOf("template").forGetter(Step::template),
                Codec.STRING.optionalFieldOf("at", "").forGetter(Step::at),
                Codec.STRING.listOf().optionalFieldOf("choices", List.of()).forGetter(Step::choices),
                Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("next").forGetter(Step::next),
                Codec.BOOL.optionalFieldOf("checkpoint", false).forGetter(Step::checkpoint),
                Codec.unboundedMap(Codec.STRING, Codec.intRange(1, 100_000))
                        .optionalFieldOf("cost", Map.of()).forGetter(Step::cost),
                Codec.STRING.optionalFieldOf("duel", "").forGetter(Step::duel),
                Codec.BOOL.optionalFieldOf("mask", false).forGetter(Step::mask),
                Codec.intRange(0, 100_000).optionalFieldOf("theft", 0).forGetter(Step::theft)
        ).apply(i, Step::new)));

        /**
         * Copying makes the record's collections unmodifiable, and the copy throws on null keys,
         * values or elements.
         */
        public Step {
            choices = List.copyOf(choices);
            next = Map.copyOf(next);
            cost = Map.copyOf(cost);
        }

        /**
         * A choice without a price costs zero.
         */
        public int costOf(String choice) { return cost.getOrDefault(choice, 0); }

        public boolean choice() { return template.isEmpty(); }

        /** Where an outcome sends the tale next: its own link, then {@code done}. */
        public @Nullable String after(String outcome) {
            // For example, with next {done: b, killed: c}, after("killed") gives c and
            // after("spared") gives b. Without a done link an unlisted outcome gives null.
            String n = next.get(outcome);
            return n != null ? n : next.get(DONE);
        }
    }

    /**
     * silver and bounty are limited to 0..100000 and reputation to -1000..1000, and bright
     * defaults to true.
     */
    public record Ending(int silver, Optional<String> deed, Optional<Identifier> item,
            int reputation, Optional<String> flag, boolean bright, int bounty) {

        public static final Codec<Ending> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 100_000).optionalFieldOf("silver", 0).forGetter(Ending::silver),
                Codec.STRING.optionalFieldOf("deed").forGetter(Ending::deed),
                Identifier.CODEC.optionalFieldOf("item").forGetter(Ending::item),
                Codec.intRange(-1000, 1000).optionalFieldOf("reputation", 0).forGetter(Ending::reputation),
                Codec.STRING.optionalFieldOf("flag").forGetter(Ending::flag),
                Codec.BOOL.optionalFieldOf("bright", true).forGetter(Ending::bright),
                Codec.intRange(0, 100_000).optionalFieldOf("bounty", 0).forGetter(Ending::bounty)
        ).apply(i, Ending::new)));
    }

    /**
     * Decoding runs problem with every template counted as known, so here only the structural
     * checks can reject a tale.
     */
    public static final Codec<JianghuTale> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("order", 0).forGetter(JianghuTale::order),
            Codec.BOOL.optionalFieldOf("draft", false).forGetter(JianghuTale::draft),
            Codec.unboundedMap(Codec.STRING, QuestTemplate.Slot.CODEC)
                    .fieldOf("slots").forGetter(JianghuTale::slots),
            Codec.STRING.listOf().optionalFieldOf("text", List.of()).forGetter(JianghuTale::text),
            Step.CODEC.listOf(1, 16).fieldOf("stages").forGetter(JianghuTale::stages),
            Codec.unboundedMap(Codec.STRING, Ending.CODEC).fieldOf("endings").forGetter(JianghuTale::endings),
            Identifier.CODEC.optionalFieldOf("employer").forGetter(JianghuTale::employer)
    ).apply(i, JianghuTale::new)), t -> t.problem(id -> true));

    public JianghuTale {
        slots = Map.copyOf(slots);
        text = List.copyOf(text);
        stages = List.copyOf(stages);
        endings = Map.copyOf(endings);
    }

    public static ResourceKey<JianghuTale> key(Identifier id) {
        return ResourceKey.create(MurimRegistries.JIANGHU_TALE, id);
    }

    /**
     * The codec guarantees at least one stage; a tale built directly with no stages throws here.
     */
    public Step first() { return stages.getFirst(); }

    /**
     * This is a linear search over at most sixteen steps. It returns null for ending names, which
     * is how reachable treats endings as leaves.
     */
    public @Nullable Step step(String id) {
        for (Step s : stages) {
            if (s.id().equals(id)) { return s; }
        }
        return null;
    }

    /** The first slot, by name, whose type is a contract, if any. */
    public @Nullable String contractSlot() {
        // Sorting by name keeps the answer independent of the copied map's iteration order, which
        // is unspecified. Since problem allows at most one contract slot, the sort only matters
        // for tales that never passed it.
        for (var e : new TreeMap<>(slots).entrySet()) {
            if (e.getValue().type().contract()) { return e.getKey(); }
        }
        return null;
    }

    /* ---- structural validity -------------------------------------------- */

    public @Nullable String problem(Predicate<Identifier> templateKnown) {
        // Step ids must be unique and must not match an ending name, because a next value is
        // resolved against both sets.
        Set<String> ids = new HashSet<>();
        for (Step s : stages) {
            if (!ids.add(s.id())) { return "step " + s.id() + " twice"; }
            if (endings.containsKey(s.id())) { return "step " + s.id() + " has an ending's name"; }
        }
        // Checks run in a fixed order and the first fault found is the one reported.
        if (!first().checkpoint()) { return "the first step is not a checkpoint"; }
        if (endings.size() < 2) { return "a tale needs at least two endings"; }
        for (String t : text) {
            if (!slots.containsKey(t)) { return "text names unknown slot " + t; }
        }
        if (slots.values().stream().filter(s -> s.type().contract()).count() > 1) {
            return "a tale hunts one target";
        }
        for (Step s : stages) {
            if (s.next().isEmpty()) { return "step " + s.id() + " leads nowhere"; }
            for (String n : s.next().values()) {
                if (!ids.contains(n) && !endings.containsKey(n)) {
                    return "step " + s.id() + " leads to unknown " + n;
                }
            }
            // A choice step needs a known slot, at least two choices, a link for each choice,
            // prices and a duel only on listed choices, and no mask or theft.
            if (s.choice()) {
                if (!slots.containsKey(s.at())) {
                    return "choice " + s.id() + " is at unknown slot " + s.at();
                }
                if (s.choices().size() < 2) { return "choice " + s.id() + " offers fewer than two choices"; }
                for (String c : s.choices()) {
                    if (!s.next().containsKey(c)) {
                        return "choice " + s.id() + "." + c + " leads nowhere";
                    }
                }
                for (String c : s.cost().keySet()) {
                    if (!s.choices().contains(c)) {
                        return "choice " + s.id() + " prices unknown " + c;
                    }
                }
                if (!s.duel().isEmpty() && !s.choices().contains(s.duel())) {
                    return "choice " + s.id() + " duels on unknown " + s.duel();
                }
                if (s.mask() || s.theft() > 0) {
                    return "choice " + s.id() + " has no quest to mask or steal in";
                }
                // Skipping the checks below matters, because template().get() would throw on a
                // choice step.
                continue;
            }
            if (!s.cost().isEmpty() || !s.duel().isEmpty()) {
                return "step " + s.id() + " prices or duels without a choice";
            }
            // The template is present here, because a step without one returned through the choice
            // branch above.
            if (!templateKnown.test(s.template().get())) {
                return "step " + s.id() + " runs unknown template " + s.template().get();
            }
            // For example, next {killed: x, alive: y} passes without a done link, while {killed:
            // x} alone fails.
            if (s.after(DONE) == null && (!s.next().containsKey(KILLED) || !s.next().containsKey(ALIVE))) {
                return "step " + s.id() + " has no done link";
            }
        }
        // Every link is known by this point, so the walk can only meet step ids and ending names.
        Set<String> seen = reachable();
        for (Step s : stages) {
            if (!seen.contains(s.id())) { return "step " + s.id() + " cannot be reached"; }
        }
        // seen holds reached ending names as well as step ids, so this counts the endings reached.
        if (endings.keySet().stream().filter(seen::contains).count() < 2) {
            return "fewer than two endings can be reached";
        }
        return null;
    }

    /**
     * This is a breadth-first walk over next values. seen.add stops loops, and endings add no
     * links because step returns null for them.
     */
    public Set<String> reachable() {
        Set<String> seen = new HashSet<>();
        ArrayDeque<String> open = new ArrayDeque<>(List.of(first().id()));
        while (!open.isEmpty()) {
            String id = open.poll();
            if (!seen.add(id)) { continue; }
            Step s = step(id);
            if (s != null) { open.addAll(s.next().values()); }
        }
        return seen;
    }

    /* ---- shared pieces ---------------------------------------------------- */

    /** Three format arguments per text slot: who or what, its text and a surname;
     * blanks where the slot has no place. */
    public Object[] args(Map<String, QuestPlace> places) {
        // For example, text [target, town] yields six arguments. For each slot it adds the who or
        // brief, then the text, then the surname. A slot with no place yields empty components and
        // an empty string, so later positions do not shift.
        List<Object> out = new ArrayList<>();
        for (String slot : text) {
            QuestPlace p = places.get(slot);
            out.add(p == null ? Component.empty() : p.resident() ? p.who() : p.brief());
            out.add(p == null ? Component.empty() : p.text());
            out.add(p == null ? "" : p.surname());
        }
        return out.toArray();
    }

    /** The translation-key prefix of a tale's words. */
    public static String prefix(Identifier id) {
        // For id murimcraft:bandit this gives murimcraft.tale.bandit.; the namespace is dropped.
        return "murimcraft.tale." + id.getPath() + ".";
    }

    /** A tale's identity within a holding. */
    public static String identity(String holding, Identifier tale) {
        // Only the path is used, so two tales sharing a path in different namespaces share an
        // identity.
        return holding + "#tale/" + tale.getPath();
    }

    /** A seed mixed from the holding, the tale and the slot. */
    public static long salt(String holding, Identifier tale, String slot) {
        // String.hashCode is fixed by the language, so the same holding, tale and slot always give
        // the same seed. Each hash is multiplied by its own odd constant before the three are
        // xored together.
        long x = holding.hashCode() * 0x9E3779B97F4A7C15L
                ^ tale.toString().hashCode() * 0xC2B2AE3D27D4EB4FL
                ^ slot.hashCode() * 0x165667B19E3779F9L;
        // The shift, multiply and shift steps spread the high bits into the low bits.
        x ^= x >>> 33;
        x *= 0xFF51AFD7ED558CCDL;
        return x ^ x >>> 33;
    }

    /** Keeps only the places whose slot (the key up to any dot) the template has. */
    public static Map<String, QuestPlace> placesFor(QuestTemplate t, Map<String, QuestPlace> all) {
        // For example, a key target.home is kept when the template has slot target, and a key
        // guard is kept when it has guard.
        Map<String, QuestPlace> out = new HashMap<>();
        for (var e : all.entrySet()) {
            String k = e.getKey();
            int dot = k.indexOf('.');
            if (t.slots().containsKey(dot < 0 ? k : k.substring(0, dot))) {
                out.put(k, e.getValue());
            }
        }
        return out;
    }

    /** Opens the journal; does nothing until replaced. */
    public static volatile Runnable openJournal = () -> {};
}
