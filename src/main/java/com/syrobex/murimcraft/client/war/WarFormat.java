package com.syrobex.murimcraft.client.war;

import com.syrobex.murimcraft.war.WarIntelSync;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Number and label formatting shared by the war screen's tabs — pure functions, one home so
 * the overview, forces and map format numbers the same way.
 */
public final class WarFormat {

    private WarFormat() {
    }

    /** A sect id as the sect's localised name; an id that does not parse is rendered as words. */
    public static String sect(String sectId) {
        // A null or empty id reads as no owner rather than an unparsable id.
        if (sectId == null || sectId.isEmpty()) return "Unclaimed";
        var id = Identifier.tryParse(sectId);
        if (id == null) return words(sectId);
        // Translatable rather than a fixed English name, so the same id resolves under every locale.
        return Component.translatable(
                "sect." + id.getNamespace() + "." + id.getPath()).getString();
    }

    /** A whole number with comma grouping: 1,000. */
    public static String count(long n) {
        return String.format(Locale.ROOT, "%,d", n);
    }

    /** A negative value means unknown — the given text is shown rather than a false number. */
    public static String count(int n, String notMet) {
        return n < 0 ? notMet : count((long) n);
    }

    /**
     * Renders a milli-score without a decimal that is never there: integral values print as
     * plain integers, anything else with one decimal.
     */
    public static String points(long milli) {
        // Milli-scores hold three implied decimals: 2500 becomes 2.5, 3000 becomes 3.0 and prints
        // as "3".
        double value = milli / 1000.0;
        // Only exact integers drop the decimal; 2950 is not integral and prints as "3.0" under
        // one-decimal rounding.
        String text = (value == Math.rint(value))
                ? String.format(Locale.ROOT, "%,d", Math.round(value))
                : String.format(Locale.ROOT, "%,.1f", value);
        // Rounding a small negative can print -0; show plain 0 instead.
        return text.equals("-0") || text.equals("-0.0") ? "0" : text;
    }

    public static String signed(long milli) {
        // Zero and negatives carry no plus; a negative already prints its own minus.
        return milli > 0 ? "+" + points(milli) : points(milli);
    }

    public static String percent(long part, long whole) {
        // A zero whole would divide to NaN or infinity, so it reads as 0%.
        if (whole == 0) return "0%";
        // Rounds half up on the percentage: 1 of 3 gives 33%, 2 of 3 gives 67%.
        return Math.round(100.0 * part / whole) + "%";
    }

    /** Minutes of game time as a human span; "—" for a negative span. */
    public static String minutes(long minuteSpan) {
        if (minuteSpan < 0) return "—";
        if (minuteSpan < 60) return minuteSpan + " min";
        // Below two days the span shows hours and minutes, e.g. 134 gives "2 h 14 min"; from 48
        // hours on, days and hours, e.g. 3000 gives "2 d 2 h" and drops the minutes.
        long hours = minuteSpan / 60;
        long rest = minuteSpan % 60;
        if (hours < 48) return String.format(Locale.ROOT, "%d h %02d min", hours, rest);
        long days = hours / 24;
        return days + " d " + (hours % 24) + " h";
    }

    /** "2 h 14 min ago", or "this minute" when no time has passed. */
    public static String ago(long nowMinute, long asOf) {
        // A snapshot stamped later than now, from clock skew, is clamped to zero and reads as
        // "this minute".
        long minutes = Math.max(0, nowMinute - asOf);
        return minutes == 0 ? "this minute" : minutes(minutes) + " ago";
    }

    /** Who gave an order, with their rank when they have one, and how long ago. */
    public static String orderedBy(WarIntelSync.OrderLine order, long nowMinute) {
        String rank = rank(order.rank());
        // Steps with no rank name, zero or below, show the name alone.
        String who = rank.isEmpty() ? order.by() : order.by() + ", " + rank;
        return Component.translatable("murimcraft.war.table.ordered_by",
                who, order.step(), ago(nowMinute, order.minute())).getString();
    }

    /** The authority ladder as a rank a player already knows, not "rank 2". */
    public static String rank(int step) {
        return switch (step) {
            case 1 -> "Elder";
            case 2 -> "Grand Elder";
            case 3 -> "Sect Master";
            // Any step above the top sect rank is shown as the game master; zero or negative gives
            // no rank.
            default -> step > 3 ? "Game Master" : "";
        };
    }

    /** A snake_case id rendered as words — known ids get a fixed label, others are title-cased. */
    public static String words(String snake) {
        if (snake == null || snake.isEmpty()) return "";
        return switch (snake) {
            case "commander_death" -> "Commander slain";
            case "site" -> "Site occupied";
            case "captain" -> "Captain beaten";
            case "soldier_death" -> "Soldier fell";
            case "caravan_rob" -> "Caravan robbed";
            case "caravan_escort" -> "Caravan escorted";
            case "white", "white_peace" -> "White peace";
            case "reparations" -> "Reparations";
            case "humiliation" -> "Humiliation";
            case "destroy" -> "Destroy the sect";
            case "kill" -> "Battle";
            case "claim_site" -> "Claim on a site";
            case "hold" -> "Hold";
            case "move" -> "Move";
            case "attack" -> "Attack";
            case "extermination" -> "Extermination";
            case "supremacy" -> "Supremacy";
            case "enforced" -> "Enforced peace";
            case "exhausted" -> "Ended by exhaustion";
            case "goal" -> "Goal held";
            case "direct_seat" -> "Direct Seat";
            case "grand_elder" -> "Grand Elder";
            case "vice_sect_master" -> "Vice Sect Master";
            case "demonic_king" -> "Demonic King";
            case "clan_master" -> "Clan Master";
            case "demonic_supreme" -> "Demon Supreme";
            case "heavenly_demon" -> "Heavenly Demon";
            case "master" -> "Sect Master";
            case "forced_surrender" -> "Forced surrender";
            case "mission" -> "Front mission";
            default -> {
                // A "site_" id carries the site's value after the prefix, so "site_40" reads "Cede
                // a site (value 40)".
                if (snake.startsWith("site_")) {
                    yield "Cede a site (value " + snake.substring(5) + ")";
                }
                StringBuilder text = new StringBuilder();
                for (String word : snake.split("_")) {
                    // Doubled, leading or trailing underscores leave empty pieces, which are
                    // skipped so no stray spaces appear.
                    if (word.isEmpty()) continue;
                    if (!text.isEmpty()) text.append(' ');
                    text.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
                yield text.toString();
            }
        };
    }

    /**
     * Why an offer cannot stand right now. Unknown words fall through to {@link #words} so a
     * new rejection is shown rather than swallowed.
     */
    public static String blocker(String blocker, WarIntelSync.WarDetail war) {
        // A null blocker throws here; the empty string is the "no blocker" case.
        return switch (blocker) {
            case "" -> "Would be accepted now";
            case "score" -> "Costs more score than the leader holds";
            case "threshold" -> "Needs a lead of "
                    + WarFormat.points(war.whitePeace()) + ", or both sides agreeing";
            case "refused" -> "The loser would refuse: score − cost + exhaustion × "
                    + WarFormat.points(war.exhaustionWeightMilli())
                    + " is below " + WarFormat.points(war.acceptanceMargin());
            case "destruction" -> war.destruction().isEmpty()
                    ? "This war cannot destroy a sect" : capital(war.destruction());
            case "ended" -> "The war is over";
            case "tied" -> "A tied war can only end in white peace";
            default -> words(blocker);
        };
    }

    public static String capital(String text) {
        if (text == null || text.isEmpty()) return "";
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * A grid cell as the block at its centre — cells are 64 x 64 blocks, so the centre is
     * 32,32 within it.
     */
    public static String cell(int cx, int cz) {
        // Cell 2, -1 gives block 160, -32; negative cells work because the product stays exact.
        return (cx * 64 + 32) + ", " + (cz * 64 + 32);
    }

    /** What a sect's ladder lets its members order, in words a player already has. */
    public static String commands(String ladder) {
        return switch (ladder) {
            case "elder" -> "Small wars";
            case "grand_elder" -> "Small and medium wars";
            case "master" -> "Wars of every size";
            // Any unrecognised ladder, including none, grants no war command.
            default -> "No war command";
        };
    }
}
