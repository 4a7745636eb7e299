package com.syrobex.murimcraft.village.voice;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * The rules of NPC speech, with no Minecraft in them.
 *
 * <p>{@link #voice} chooses the voice a speaker uses; {@link #chain} lists the
 * keys to try, most specific first; {@link #pick} chooses a variant from the
 * first key that has any. {@link NpcLines} serves these rules.
 */
public final class NpcVoice {

    public static final String PREFIX = "murimcraft.voice.";

    /** The generic voice prefix for alliance members. */
    public static final String ALLIANCE = "alliance";

    /**
     * Named individuals who speak in their own voice rather than their
     * faction's generic one.
     */
    public static final Set<String> NAMED = Set.of(
            "heavenly_demon",
            "left_guardian", "right_guardian", "council_elder",
            "grand_elder", "demonic_king", "alliance_leader", "governor",
            "guard_captain", "supreme_soma", "supreme_so_yeonrang",
            "supreme_gu_cheonpa", "supreme_dan_woogang", "supreme_cheong_seon",
            "supreme_song_sahyuk", "supreme_poison_king", "supreme_ma_bul");

    /**
     * Who the listener is to this bubble: the specific id, the group it falls
     * back to, and the mood it falls back to last ({@code null} when there is
     * no mood fallback).
     */
    public enum Reason {
        PALACE_RANK("palace_rank", "palace", "hostile"),
        PALACE_INTRUDER("palace_intruder", "palace", "hostile"),
        ENEMY("enemy", "enemy", "hostile"),
        TRAITOR("traitor", "traitor", "hostile"),
        INFAMOUS("infamous", "infamous", "hostile"),
        MEMBER_SUPREME("member_supreme", "member", "friendly"),
        MEMBER_HIGH("member_high", "member", "friendly"),
        MEMBER_ELDER("member_elder", "member", "friendly"),
        MEMBER_DISCIPLE("member_disciple", "member", "friendly"),
        MEMBER_NOVICE("member_novice", "member", "friendly"),
        ALLY("ally", "ally", "friendly"),
        FRIEND("friend", "friend", "friendly"),
        STRANGER("stranger", "stranger", "neutral"),
        OUTSIDER("outsider", "outsider", "neutral"),
        STRUCK("struck", "struck", null),
        FALLEN("fallen", "fallen", null);

        public final String id;
        public final String group;
        public final @Nullable String mood;

        Reason(String id, String group, @Nullable String mood) {
            this.id = id;
            this.group = group;
            this.mood = mood;
        }

        public boolean hostile() {
            return "hostile".equals(mood);
        }
    }

    /** A member's standing within his sect's hierarchy. */
    public enum Tier {
        SUPREME, HIGH, ELDER, DISCIPLE, NOVICE;
    }

    private NpcVoice() {}

    /**
     * The tier of a member, read from his rank id and position in the
     * hierarchy.
     */
    public static Tier tier(@Nullable String id, int index, int lowest) {
        // A null id or negative index means no usable rank and reads as novice.
        if (id == null || index < 0) return Tier.NOVICE;
        // Index 0 is the top of the hierarchy, whatever its id says.
        if (index == 0) return Tier.SUPREME;
        // Substring match on the id: "grand_elder" matches "grand" here before "elder" below, so
        // it is HIGH.
        if (id.matches(".*(guardian|king|seat|grand|vice|venerable|supreme).*")) return Tier.HIGH;
        if (id.matches(".*(elder|master|leader|lord).*")) return Tier.ELDER;
        // Ranks at or past lowest are novices; everything between is a disciple.
        return index >= lowest ? Tier.NOVICE : Tier.DISCIPLE;
    }

    public static Reason member(Tier tier) {
        return switch (tier) {
            case SUPREME -> Reason.MEMBER_SUPREME;
            case HIGH -> Reason.MEMBER_HIGH;
            case ELDER -> Reason.MEMBER_ELDER;
            case DISCIPLE -> Reason.MEMBER_DISCIPLE;
            case NOVICE -> Reason.MEMBER_NOVICE;
        };
    }

    /** Who is speaking. A named rank beats a named city role, which beats the
     *  faction generic. */
    public static String voice(String rank, String cityRole, String faction, boolean warrior) {
        // NAMED is checked for rank first, so a named rank wins over a named city role.
        if (NAMED.contains(rank)) return rank;
        if (NAMED.contains(cityRole)) return cityRole;
        return generic(faction, warrior);
    }

    public static String generic(String faction, boolean warrior) {
        return faction + (warrior ? "_warrior" : "_villager");
    }

    /**
     * The keys to try, most specific first. The first with any variants wins,
     * so this order is the priority of content.
     *
     * <p>Reasons without a mood never fall back from a named voice to the
     * generic one.
     */
    public static List<String> chain(String voice, String generic, Reason r) {
        // LinkedHashSet keeps insertion order and drops repeats such as ENEMY's id equal to its
        // group.
        var out = new LinkedHashSet<String>();
        // When the voice is the generic one it is tried once, avoiding duplicate keys.
        for (String v : voice.equals(generic) ? List.of(voice) : List.of(voice, generic)) {
            // For STRUCK or FALLEN a named voice stops before the generic, so e.g. a governor
            // without its own struck line stays silent.
            if (r.mood == null && v.equals(generic) && !voice.equals(generic)) break;
            // Per voice the order is id, group, mood; e.g. MEMBER_ELDER tries member_elder,
            // member, friendly.
            out.add(PREFIX + v + "." + r.id);
            out.add(PREFIX + v + "." + r.group);
            if (r.mood != null) out.add(PREFIX + v + "." + r.mood);
        }
        return List.copyOf(out);
    }

    /** Counts the contiguous {@code .0}, {@code .1}, ... variants of a key. */
    public static int variants(Predicate<String> has, String base) {
        int n = 0;
        while (has.test(base + "." + n)) n++;
        return n;
    }

    /**
     * The variant for the {@code turn}-th line, taken from the first key in the
     * chain that has any variants.
     *
     * <p>Returns {@code null} when no key in the chain has a variant.
     */
    public static @Nullable String pick(Predicate<String> has, String voice, String generic,
                                        Reason r, int turn) {
        for (String base : chain(voice, generic, r)) {
            int n = variants(has, base);
            // floorMod keeps the index in range for negative turns: turn -1 with 3 variants picks
            // .2.
            if (n > 0) return base + "." + Math.floorMod(turn, n);
        }
        return null;
    }
}
