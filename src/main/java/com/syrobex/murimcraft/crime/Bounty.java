package com.syrobex.murimcraft.crime;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.faction.MurimAlliance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** A player's standing against the law, as a per-jurisdiction map of taels owed and the day each line last
 *  grew from a new crime, together with favour marks, the decay clock and the recent crimes per jurisdiction. */
public record Bounty(Map<String, Integer> lines, Map<String, Long> lastCrime, String here,
                     Map<String, Long> marks, long decayDay,
                     Map<String, List<String>> recent) {
    /**
     * The empty label for here means the player is in no jurisdiction; owedHere reads zero then.
     */
    public static final Bounty EMPTY = new Bounty(Map.of(), Map.of(), "", Map.of(), 0, Map.of());

    /** How many recent crimes are kept per jurisdiction. */
    public static final int RECENT = 4;

    /** Shape without marks, decay clock or recent crimes. */
    public Bounty(Map<String, Integer> lines, Map<String, Long> lastCrime, String here) {
        this(lines, lastCrime, here, Map.of(), 0, Map.of());
    }

    /** Shape without recent crimes. */
    public Bounty(Map<String, Integer> lines, Map<String, Long> lastCrime, String here,
                  Map<String, Long> marks, long decayDay) {
        this(lines, lastCrime, here, marks, decayDay, Map.of());
    }

    /** [marks] keys are "<favour>:<jurisdiction>". */
    public static final MapCodec<Bounty> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.intRange(0, Integer.MAX_VALUE))
                    .optionalFieldOf("lines", Map.of()).forGetter(Bounty::lines),
            Codec.unboundedMap(Codec.STRING, Codec.LONG)
                    .optionalFieldOf("last_crime", Map.of()).forGetter(Bounty::lastCrime),
            Codec.STRING.optionalFieldOf("here", "").forGetter(Bounty::here),
            Codec.unboundedMap(Codec.STRING, Codec.LONG)
                    .optionalFieldOf("marks", Map.of()).forGetter(Bounty::marks),
            Codec.LONG.optionalFieldOf("decay_day", 0L).forGetter(Bounty::decayDay),
            // optional, so saves without recent crimes still load
            Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf())
                    .optionalFieldOf("recent", Map.of()).forGetter(Bounty::recent)
    ).apply(i, Bounty::new));

    public static final Codec<Bounty> CODEC = MAP_CODEC.codec();

    public int in(String jurisdiction) {
        return lines.getOrDefault(jurisdiction, 0);
    }

    /** What is owed in the jurisdiction the player is currently in. */
    public int owedHere() {
        return here.isEmpty() ? 0 : in(here);
    }

    /** A crime in [jurisdiction]: its line grows (capped at Integer.MAX_VALUE) and its crime day is set. */
    public Bounty add(String jurisdiction, int taels, long day) {
        if (taels <= 0) {
            return this;
        }
        var l = new HashMap<>(lines);
        // Adding in long before clamping keeps a full line from wrapping negative, e.g. MAX_VALUE
        // plus 5 stays MAX_VALUE.
        l.merge(jurisdiction, taels, (a, b) -> (int) Math.min(Integer.MAX_VALUE, (long) a + b));
        var d = new HashMap<>(lastCrime);
        d.put(jurisdiction, day);
        return new Bounty(Map.copyOf(l), Map.copyOf(d), here, marks, decayDay, recent);
    }

    /** Replaces one line; a value of zero or less removes the line and its recent crimes. */
    public Bounty set(String jurisdiction, int taels) {
        var l = new HashMap<>(lines);
        // Recent crimes are dropped only when the line is removed; lastCrime is kept either way.
        var r = recent;
        if (taels <= 0) {
            l.remove(jurisdiction);
            if (recent.containsKey(jurisdiction)) {
                var copy = new HashMap<>(recent);
                copy.remove(jurisdiction);
                r = Map.copyOf(copy);
            }
        } else {
            l.put(jurisdiction, taels);
        }
        return new Bounty(Map.copyOf(l), lastCrime, here, marks, decayDay, r);
    }

    public Bounty withHere(String jurisdiction) {
        return jurisdiction.equals(here) ? this : new Bounty(lines, lastCrime, jurisdiction, marks, decayDay, recent);
    }

    /** The last day this favour was used in this jurisdiction, if ever. */
    public @Nullable Long mark(String favour, String jurisdiction) {
        return marks.get(favour + ":" + jurisdiction);
    }

    public boolean usedWithin(String favour, String jurisdiction, long today, int days) {
        var d = mark(favour, jurisdiction);
        // A window below one day is raised to one, so a favour used today always counts as used.
        return d != null && today - d < Math.max(1, days);
    }

    public Bounty marked(String favour, String jurisdiction, long day) {
        var m = new HashMap<>(marks);
        m.put(favour + ":" + jurisdiction, day);
        // past 64 marks, drop those older than a week
        if (m.size() > 64) {
            m.entrySet().removeIf(e -> day - e.getValue() > 7);
        }
        return new Bounty(lines, lastCrime, here, Map.copyOf(m), decayDay, recent);
    }

    /** Decays every line below [wantedFrom] by [share] per day since the later of its last crime and the last
     *  decay; a line that falls below [floor] is removed. */
    public Bounty decayed(long today, int wantedFrom, float share, int floor) {
        return decayed(today, wantedFrom, share, floor, j -> false);
    }

    /** Same decay, but a jurisdiction for which [halted] is true does not decay; its crime day is moved to
     *  today instead. */
    public Bounty decayed(long today, int wantedFrom, float share, int floor,
            Predicate<String> halted) {
        // Decay runs at most once per day; the same or an earlier day returns this bounty
        // unchanged.
        if (today <= decayDay) {
            return this;
        }
        var l = new HashMap<>(lines);
        var d = lastCrime;
        for (var e : lines.entrySet()) {
            // Lines at or above wantedFrom never decay and keep their crime day.
            if (e.getValue() >= wantedFrom) {
                continue;
            }
            if (halted.test(e.getKey())) {
                // The crime map is copied only on the first halted line, so an unhalted pass
                // reuses the existing map.
                if (d == lastCrime) {
                    d = new HashMap<>(lastCrime);
                }
                d.put(e.getKey(), today);
                continue;
            }
            // Counting from the later of the last decay and the last crime stops a day from being
            // decayed twice and gives fresh crimes a full reprieve.
            var since = Math.max(decayDay, lastCrime.getOrDefault(e.getKey(), 0L));
            var days = today - since;
            if (days <= 0) {
                continue; // no days have passed
            }
            // Compounded per day and rounded down, e.g. 1000 at a share of 0.1 over 2 days gives
            // floor(1000 * 0.81) = 810.
            var v = (int) Math.floor(e.getValue() * Math.pow(1 - share, (double) days));
            if (v < floor) {
                l.remove(e.getKey());
            } else {
                l.put(e.getKey(), v);
            }
        }
        return new Bounty(Map.copyOf(l), d == lastCrime ? lastCrime : Map.copyOf(d), here, marks, today, recent);
    }

    /** Whether the jurisdiction is a party of the Murim Alliance; empty or null labels are not. */
    public static boolean allianceLaw(String jurisdiction) {
        if (jurisdiction == null || jurisdiction.isEmpty()) return false;
        var id = Identifier.tryParse("murimcraft:" + jurisdiction);
        return MurimAlliance.party(id);
    }

    /** Taels owed to [jurisdiction]: its own line, plus, for an alliance jurisdiction, every other alliance line
     *  of at least [wideFrom]. Capped at Integer.MAX_VALUE. */
    public int owed(String jurisdiction, int wideFrom) {
        var own = in(jurisdiction);
        if (!allianceLaw(jurisdiction)) return own;
        long sum = own;
        for (var e : lines.entrySet()) {
            // Other alliance lines below wideFrom stay local; this test must match wideSources so
            // settling clears exactly what was owed.
            if (e.getKey().equals(jurisdiction) || e.getValue() < wideFrom) continue;
            if (allianceLaw(e.getKey())) sum += e.getValue();
        }
        // Summed in a long so many large lines clamp at Integer.MAX_VALUE instead of wrapping.
        return (int) Math.min(Integer.MAX_VALUE, sum);
    }

    /** The other alliance jurisdictions that [#owed] adds in, sorted. */
    public List<String> wideSources(String jurisdiction, int wideFrom) {
        var out = new ArrayList<String>();
        if (!allianceLaw(jurisdiction)) return out;
        for (var e : lines.entrySet()) {
            if (e.getKey().equals(jurisdiction) || e.getValue() < wideFrom) continue;
            if (allianceLaw(e.getKey())) out.add(e.getKey());
        }
        out.sort(null);
        return out;
    }

    /** Clears [jurisdiction]'s line and every line [#wideSources] names for it. */
    public Bounty settled(String jurisdiction, int wideFrom) {
        var b = set(jurisdiction, 0);
        for (var k : wideSources(jurisdiction, wideFrom)) b = b.set(k, 0);
        return b;
    }

    /** Scales [jurisdiction]'s line and every line [#wideSources] names for it by [share], rounding down. */
    public Bounty scaled(String jurisdiction, float share, int wideFrom) {
        // The sources are gathered before any line changes, so scaling cannot alter which lines
        // qualify.
        var keys = new ArrayList<>(wideSources(jurisdiction, wideFrom));
        keys.add(jurisdiction);
        Bounty b = this;
        // A line scaled to zero is removed with its recent crimes, e.g. 1 at a share of 0.5
        // becomes 0.
        for (var k : keys) b = b.set(k, (int) Math.floor((double) b.in(k) * share));
        return b;
    }

    /** Records a crime in [jurisdiction], keeping only the last {@link #RECENT}. */
    public Bounty noted(String jurisdiction, String crime) {
        var list = new ArrayList<>(recent.getOrDefault(jurisdiction, List.of()));
        list.add(crime);
        while (list.size() > RECENT) {
            list.removeFirst();
        }
        var r = new HashMap<>(recent);
        r.put(jurisdiction, List.copyOf(list));
        return new Bounty(lines, lastCrime, here, marks, decayDay, Map.copyOf(r));
    }

    /** The recent crimes known in [jurisdiction], gathered from its wide sources and then its own line;
     *  only the last four are returned. */
    public List<String> crimes(String jurisdiction, int wideFrom) {
        var out = new ArrayList<String>();
        for (var k : wideSources(jurisdiction, wideFrom)) {
            out.addAll(recent.getOrDefault(k, List.of()));
        }
        out.addAll(recent.getOrDefault(jurisdiction, List.of()));
        // The wide sources come first, so the tail of four favours the jurisdiction's own crimes.
        return out.size() <= 4 ? out : out.subList(out.size() - 4, out.size());
    }
}
