package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.ElementTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * The land's outlaws and man-eaters: named villains the sects hunt by
 * notice, and the tigers and oxen hunters are paid to cull. Everything here is
 * <em>derived</em> and deterministic — the same seed and identity always breed
 * the same villain. The only state kept is a wanted board per holding: which
 * villains are at large, and which have fallen.
 */
public final class Outlaws extends SavedData {
    /** Wanted slots per holding. */
    public static final int WANTED = 3;
    /** Days before a caught villain's brother takes the name. */
    public static final int REFILL_DAYS = 3;
    public static final int EPITHETS = 16;
    public static final int BEAST_NAMES = 6;

    static final String[] GIVEN = {"Qiang", "Bao", "Tian", "Hu", "Long", "Fei", "Jun", "Kang", "Lei", "Ming",
            "Peng", "Wei", "Xiong", "Yong", "Zhen", "Gang", "Biao", "Hai", "Jie", "Shan", "Rui", "Tao", "Heng",
            "Kui", "Ba", "Lang", "Sha", "Feng"};

    static final String[] CRIMES = {"murder", "robbery", "arson", "kidnapping", "poisoning", "smuggling",
            "desertion", "extortion", "grave_robbing", "banditry"};

    public static final String TIGER = "tiger", OX = "ox";

    /**
     * A named villain, sworn to one sect and its element. Half are
     * honourable outlaws.
     */
    public record Outlaw(
            String identity,
            String name,
            int epithet,
            Identifier sect,
            ElementTable.Element element,
            int realm,
            List<String> crimes,
            int gang,
            String lair,
            boolean honourable
    ) {
        /** Named on the board by epithet and name, never a number. */
        public MutableComponent title() {
            return Component.translatable("murimcraft.quest.who.outlaw." + epithet, name);
        }

        /** Where the notice points. */
        public QuestPlace place(BlockPos lairPos, String holding) {
            return new QuestPlace(lairPos, holding, "", "", "lair." + lair, "", "outlaw." + epithet, name);
        }
    }

    /** A man-eater at large. */
    public record Beast(String identity, String form, int name, ElementTable.Element element, String lair) {
        public QuestPlace place(BlockPos lairPos, String holding) {
            return new QuestPlace(lairPos, holding, "", "", "lair." + lair, "",
                    "beast." + form + "." + name, holding);
        }
    }

    /** Deterministic mix of a seed and a label. */
    static long mix(long seed, String what) {
        // Operator precedence matters here: the hash is multiplied before the XORs and the length
        // is shifted after widening, so the label's hash and length both land in the mix. The
        // three xor-shift and multiply rounds spread every input bit across the result, so labels
        // that differ only slightly still seed unrelated streams.
        long x = seed ^ what.hashCode() * 0x9E3779B97F4A7C15L ^ ((long) what.length()) << 40;
        x ^= x >>> 33;
        x *= 0xFF51AFD7ED558CCDL;
        x ^= x >>> 33;
        x *= 0xC4CEB9FE1A85EC53L;
        return x ^ (x >>> 33);
    }

    /** "alverwood#1@0" — holding, the board slot, the generation in that slot. */
    public static String identity(String holding, int slot, int gen) {
        return holding + "#" + slot + "@" + gen;
    }

    /** The board slot a villain wears, or -1 if the identity has none. */
    static int slotOf(String identity) {
        // The last '#' and '@' are used, so a holding name that itself contains those characters
        // still parses from the right. "alverwood#1@0" gives 1, and "alverwood" with no '#' gives
        // -1.
        int hash = identity.lastIndexOf('#');
        int at = identity.lastIndexOf('@');
        // An '@' that comes before the '#', or no '@' at all, means the identity carries no slot.
        if (hash < 0 || at < hash) return -1;
        try {
            return Integer.parseInt(identity.substring(hash + 1, at));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String holdingOf(String identity) {
        // With no '#', the whole identity is taken as the holding name.
        int hash = identity.lastIndexOf('#');
        return hash < 0 ? identity : identity.substring(0, hash);
    }

    // --- Generation: the world supplies everything ---

    /**
     * The notorious one of this holding's given slot. {@code sects} are the
     * controlling sects here (if none, the green forest stands in),
     * {@code lairs} the lair labels (if none, a camp).
     */
    public static Outlaw outlaw(long seed, String identity, List<Map.Entry<Identifier, ElementTable.Element>> sects,
            List<String> lairs) {
        // Every draw below comes from one stream seeded by the identity. Reordering or inserting a
        // draw changes every villain bred from an existing seed.
        SplittableRandom r = new SplittableRandom(mix(seed, "outlaw/" + identity));
        String name = HoldingAddresses.SURNAMES[r.nextInt(HoldingAddresses.SURNAMES.length)] + " "
                + GIVEN[r.nextInt(GIVEN.length)];
        int epithet = r.nextInt(EPITHETS);
        var sect = sects.isEmpty()
                ? Map.entry(Identifier.fromNamespaceAndPath("murimcraft", "green_forest"), ElementTable.Element.WOOD)
                : sects.get(r.nextInt(sects.size()));
        // the uglier villain for the higher slot
        int slot = Math.max(0, slotOf(identity));
        // Slot 0 yields realm 1 or 2, slot 1 yields 2 or 3, and slot 2 or higher yields 3 or 4.
        int realm = 1 + Math.min(slot, 2) + r.nextInt(2); // 1..4
        List<String> crimes = new ArrayList<>();
        int first = r.nextInt(CRIMES.length);
        // The offset runs from 1 to length-1, so the second crime is never the first. With ten
        // crimes, first 9 and offset 3 gives (9+1+3)%10 = 3.
        int second = (first + 1 + r.nextInt(CRIMES.length - 1)) % CRIMES.length;
        crimes.add(CRIMES[first]);
        crimes.add(CRIMES[second]);
        int gang = 1 + r.nextInt(3);
        String lair = lairs.isEmpty() ? "camp" : lairs.get(r.nextInt(lairs.size()));
        // The last draw decides honour, so half the villains come out honourable.
        return new Outlaw(identity, name, epithet, sect.getKey(), sect.getValue(), realm, List.copyOf(crimes),
                gang, lair, r.nextBoolean());
    }

    /** The man-eater of this holding's given slot. {@code lairs} may be empty (then a den). */
    public static Beast beast(long seed, String identity, List<String> lairs) {
        SplittableRandom r = new SplittableRandom(mix(seed, "beast/" + identity));
        // The beast's form is drawn first, and its element follows from the form rather than from
        // a separate draw.
        boolean ox = r.nextBoolean();
        String lair = lairs.isEmpty() ? "den" : lairs.get(r.nextInt(lairs.size()));
        return new Beast(identity, ox ? OX : TIGER, r.nextInt(BEAST_NAMES),
                ox ? ElementTable.Element.EARTH : ElementTable.Element.METAL, lair);
    }

    /**
     * The road to a villain's lair: the {@code clues} points strung along one
     * deterministic bearing from {@code home}, each pushed a little to the
     * side, and then the lair itself. The lair lies between a third and the
     * whole of {@code reach} out, with a reach of at least 48.
     */
    public static List<BlockPos> trail(long seed, String identity, BlockPos home, int reach, int clues, int seaLevel) {
        SplittableRandom r = new SplittableRandom(mix(seed, "lair/" + identity));
        double angle = r.nextDouble() * Math.PI * 2;
        // the lair between a third and all of the reach, never under 48 blocks of reach
        int far = Math.max(48, reach);
        // For example, with far = 90 the lair lies between 30 and 90 blocks out along the bearing.
        double dist = far / 3.0 + r.nextDouble() * (far - far / 3.0);
        double dx = Math.cos(angle);
        double dz = Math.sin(angle);
        List<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < clues; i++) {
            // The clues split the way into even fractions that never reach the lair itself. Three
            // clues fall at 1/4, 2/4 and 3/4 of the distance.
            double f = (i + 1.0) / (clues + 1.0);
            double side = (r.nextDouble() - 0.5) * 16; // up to 8 blocks to either side
            // The vector (-dz, dx) is perpendicular to the bearing, so the sideways push moves
            // across the road and not along it.
            int x = (int) Math.round(home.getX() + dx * dist * f - dz * side);
            int z = (int) Math.round(home.getZ() + dz * dist * f + dx * side);
            // Every point is placed at sea level, so the caller has to find the true surface
            // height.
            out.add(new BlockPos(x, seaLevel, z));
        }
        out.add(new BlockPos((int) Math.round(home.getX() + dx * dist), seaLevel,
                (int) Math.round(home.getZ() + dz * dist)));
        return out;
    }

    /** The kind of trail sign at a clue point. */
    public static String clueKind(long seed, String identity, int i, boolean beast) {
        String[] kinds = beast ? new String[]{"tracks", "blood", "kill"} : new String[]{"tracks", "blood", "robe"};
        // Each clue index seeds its own stream, so the kind at one clue does not depend on how
        // many clues there are.
        return kinds[new SplittableRandom(mix(seed, "clue/" + identity + "/" + i)).nextInt(kinds.length)];
    }

    /**
     * The element that <em>counters</em> another: the one just before it in
     * the {@code controlling} ring.
     */
    public static ElementTable.Element counter(List<ElementTable.Element> controlling, ElementTable.Element e) {
        // If e is not in the ring, indexOf returns -1, and floorMod(-2, n) then picks the
        // second-to-last element.
        int i = controlling.indexOf(e);
        // floorMod wraps the first element around to the last one.
        return controlling.get(Math.floorMod(i - 1, controlling.size()));
    }

    // --- The wanted board: the only outlaw state the world keeps ---

    record Slots(List<Integer> gen, List<Long> back) {
        static final Codec<Slots> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.listOf().fieldOf("gen").forGetter(Slots::gen),
                Codec.LONG.listOf().fieldOf("back").forGetter(Slots::back)
        ).apply(i, Slots::new));

        static Slots fresh() {
            List<Integer> g = new ArrayList<>();
            List<Long> b = new ArrayList<>();
            for (int i = 0; i < WANTED; i++) {
                g.add(0);
                // Half of MIN_VALUE puts a fresh slot as already back on every day. It also leaves
                // room so arithmetic near this value cannot wrap around.
                b.add(Long.MIN_VALUE / 2);
            }
            return new Slots(g, b);
        }
    }

    public static final Codec<Outlaws> CODEC = Codec
            .unboundedMap(Codec.STRING, Slots.CODEC).fieldOf("holdings").codec()
            .xmap(Outlaws::new, o -> Map.copyOf(o.holdings));

    public static final SavedDataType<Outlaws> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "outlaws"), Outlaws::new, CODEC);

    private final Map<String, Slots> holdings = new HashMap<>();

    public Outlaws() {
    }

    private Outlaws(Map<String, Slots> saved) {
        // Slots loaded from saves are kept as they are. A list whose size is not WANTED is swapped
        // for a fresh board whenever slots() reads it.
        holdings.putAll(saved);
    }

    public static Outlaws get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public void replaceWith(Outlaws loaded) {
        // Copying from itself would clear the map first and lose every entry.
        if (loaded == this) return;
        holdings.clear();
        holdings.putAll(loaded.holdings);
        setDirty();
    }

    private Slots slots(String holding) {
        Slots s = holdings.get(holding);
        // A fresh board is returned but not stored. It reaches the map only after fall() writes a
        // change.
        return s == null || s.gen().size() != WANTED ? Slots.fresh() : s;
    }

    /** The wanted villain currently on this slot's board, or null if the slot is down. */
    public @Nullable String wanted(String holding, int slot, long day) {
        Slots s = slots(holding);
        // During the refill days that follow a fall, the slot shows nobody.
        if (slot < 0 || slot >= WANTED || day < s.back().get(slot)) return null;
        return identity(holding, slot, s.gen().get(slot));
    }

    /** Whether this villain still stands (its slot's board has not since moved on). */
    public boolean atLarge(String identity) {
        int slot = slotOf(identity);
        if (slot < 0 || slot >= WANTED) return true; // identities without a board slot are always at large
        // A villain counts as at large only while their generation is the current one in that
        // slot. Once the slot has moved on, the old identity no longer matches.
        return identity.equals(identity(holdingOf(identity), slot,
                slots(holdingOf(identity)).gen().get(slot)));
    }

    /** Mark this villain fallen and move their brother into the slot. No-op on a stale write. */
    public boolean fall(String identity, long day) {
        // Checking atLarge first means a second kill of the same villain does nothing. This keeps
        // a slot from skipping a generation.
        if (!atLarge(identity)) return false;
        int slot = slotOf(identity);
        if (slot < 0 || slot >= WANTED) return true; // identities without a board slot fall without a trace
        String holding = holdingOf(identity);
        Slots s = slots(holding);
        // The stored Slots lists may be immutable after decoding, so copies are edited and the
        // record is replaced.
        List<Integer> g = new ArrayList<>(s.gen());
        List<Long> b = new ArrayList<>(s.back());
        g.set(slot, g.get(slot) + 1);
        // A fall on day 10 brings the brother onto the board on day 13.
        b.set(slot, day + REFILL_DAYS);
        holdings.put(holding, new Slots(g, b));
        setDirty();
        return true;
    }

}
