package com.syrobex.murimcraft.living;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The lord seat's gates. {@link Merit} is one measurement of the player;
 * {@link #gaps} lists what stands between the measurement and the seat.
 */
public final class LordSeat {

    /** One bit for every {@link JobKind}. */
    public static final int JOBS = (1 << JobKind.values().length) - 1;

    private LordSeat() {}

    /**
     * The single bit for one kind, at its ordinal. Reordering JobKind changes which bits any
     * stored masks refer to.
     */
    public static int bit(JobKind kind) {
        return 1 << kind.ordinal();
    }

    /** One measurement of the player. */
    public record Merit(
            int faction,
            int goodGuilds,
            int incomeDays,
            int jobsMask,
            int questGuilds,
            boolean threat,
            boolean elders,
            int realm) {}

    /** The bars themselves — {@link LordOffer} fills them from the
     *  datapack. */
    public record Bars(
            int faction,
            int guilds,
            int incomeDays,
            int jobsMask,
            int quests,
            int realm) {}

    /** Ledger lines: what stands between the player and the seat. */
    public enum Gap {
        FACTION,
        GUILDS,
        HOUSE,
        JOBS,
        QUESTS,
        THREAT,
        ELDERS,
        REALM;

        /** The lower-case line id. */
        public String id() {
            // ROOT locale, so the id is the same under every system language, Turkish for example.
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** Empty list means: the seat is open. */
    public static List<Gap> gaps(Merit merit, Bars bars) {
        // Gaps are added in enum order, so the list always shows them in that order.
        List<Gap> gaps = new ArrayList<>();
        if (merit.faction() < bars.faction()) gaps.add(Gap.FACTION);
        if (merit.goodGuilds() < bars.guilds()) gaps.add(Gap.GUILDS);
        if (merit.incomeDays() < bars.incomeDays()) gaps.add(Gap.HOUSE);
        // Every job bit named in the bars has to be set. Extra bits in merit make no difference.
        if ((merit.jobsMask() & bars.jobsMask()) != bars.jobsMask()) {
            gaps.add(Gap.JOBS);
        }
        if (merit.questGuilds() < bars.quests()) gaps.add(Gap.QUESTS);
        // threat and elders have no bar and are just yes or no.
        if (!merit.threat()) gaps.add(Gap.THREAT);
        if (!merit.elders()) gaps.add(Gap.ELDERS);
        if (merit.realm() < bars.realm()) gaps.add(Gap.REALM);
        // Returns an unmodifiable copy.
        return List.copyOf(gaps);
    }
}
