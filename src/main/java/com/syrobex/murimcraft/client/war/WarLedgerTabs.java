/*
 * Builds the war ledger screen's content from a synced WarIntelSync snapshot: the top-bar chips,
 * the left outliner, and one table per tab, all written into a LedgerRows sink. An instance keeps
 * the only state that lasts between rebuilds: the force table's sort column and direction, the
 * outliner's collapsed headers, and the war picked for display. Row click actions close over that
 * state and a Focus callback, so a click changes the fields and the next rebuild shows the change.
 * build clears the rows and dispatches by tab, and outliner clears and refills its own rows.
 * Battle reports come from folding score and skirmish log lines into merged runs, and
 * package-visible static helpers supply the names, places and tooltips the builders share.
 */
package com.syrobex.murimcraft.client.war;

import com.syrobex.murimcraft.war.UnitType;
import com.syrobex.murimcraft.war.WarIntelSync;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The seven tabs of the war ledger and the screen's left outliner. Builders fill the generic table
 * from the synced {@link WarIntelSync}.
 */
final class WarLedgerTabs {

    /** Row key offset for map cells, so cell rows never collide with detachment indices. */
    static final int CELL_KEY = 1000;
    /**
     * Pixel width handed out by wrap(); no builder in this class reads it directly.
     */
    private static final int WRAP = 220;

    /** The ledger's tabs, in the order they are presented. */
    enum Tab {
        /**
         * Declaration order is presentation order. MAP has no table builder, so build reaches its
         * default branch and leaves the rows cleared.
         */
        MAP("Map"), OVERVIEW("Overview"), FORCES("Forces"), COMMAND("Commanders"), FRONTS("Fronts"),
        LOG("Battles & log"), ENLISTED("Enlisted");

        /**
         * Text shown on the tab.
         */
        final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    /** One card of the top bar. */
    record Chip(String label, String value, int color, List<String> tip) {
    }

    /** Sort column and direction of the force table; persists while the ledger is open. */
    private int sortColumn = 1;
    /**
     * Together with sortColumn, which starts at 1 (the Troops column), the force table opens
     * sorted by troops with the largest first. The header's sort callback in forces is the only
     * place that changes these two fields.
     */
    private boolean sortDescending = true;

    /** The war the ledger is showing; empty = the focus war. Persists while the ledger is open. */
    private String selectedWar = "";

    /** Collapsed outliner headers; persists while the ledger is open. */
    private final Set<String> collapsed = new HashSet<>();

    /**
     * The top bar's cards: troops, score, exhaustion, losses, treasury and food (or income), war time or
     * truce, and the enemy troops in sight.
     */
    java.util.List<Chip> chips(WarIntelSync data) {
        // Chips are appended in a fixed order. Troops and Losses come first, then Score and
        // Exhaustion when a war is shown, then either Treasury and Food or Income, then War time
        // or Truce, and Enemy seen last.
        java.util.List<Chip> out = new java.util.ArrayList<>();
        // The war can be null when nothing is selected and WarIntelClient has no focus war.
        WarIntelSync.WarDetail war = war(data);
        // With no war, our side falls back to the viewer's own sect and "them" is empty, so the
        // per-side lookups below still get a string.
        String us = war == null ? data.viewer() : WarIntelClient.us(data, war);
        String them = war == null ? "" : WarIntelClient.them(data, war);
        // Troops: yours, in the field and in reserve.
        List<WarIntelSync.UnitLine> ours = WarIntelClient.units(data, us);
        // Totals for the Troops and Losses chips, summed over every detachment of our side.
        int troops = 0;
        int field = 0;
        int reserve = 0;
        int losses = 0;
        int kills = 0;
        // The tooltip's first line takes the total from WarIntelClient.troops, while the chip
        // value is the clamped sum built in the loop below.
        List<String> troopTip = new ArrayList<>(List.of(
                "Troops: " + WarFormat.count(WarIntelClient.troops(data, us)),
                "Every detachment of " + WarFormat.sect(us) + ":"));
        List<String> lossTip = new ArrayList<>();
        // Each figure is clamped at zero before it is added. Elsewhere in this class a negative
        // figure marks a hidden value (forces prints "?" for a negative morale), so the clamp
        // keeps hidden values out of the totals.
        for (WarIntelSync.UnitLine unit : ours) {
            troops += Math.max(0, unit.troops());
            field += Math.max(0, unit.living());
            reserve += Math.max(0, unit.pool());
            losses += Math.max(0, unit.casualties());
            kills += Math.max(0, unit.kills());
            troopTip.add("  " + name(unit) + ": " + WarFormat.count(unit.troops())
                    + " (" + WarFormat.count(unit.living()) + " in the field, "
                    + WarFormat.count(unit.pool()) + " in reserve)");
            lossTip.add("  " + name(unit) + ": lost " + WarFormat.count(unit.casualties())
                    + ", killed " + WarFormat.count(unit.kills()));
        }
        troopTip.add("In the field = soldiers standing in the world near a player; reserve = the abstract pool that marches and fights by arithmetic.");
        troopTip.add("Battle size cap: " + WarFormat.count(data.battleSize()) + " per side.");
        // The chip colour does not depend on the figures.
        out.add(new Chip("Troops", WarFormat.count(troops), 0xFFEFE8DA, troopTip));
        // Score from your side, with every source and its cap.
        if (war != null) {
            // The synced score is stored from the attacker's side. Multiplying by sign turns it to
            // the viewer's side: sign is positive when our side attacks, as the exhaustion choice
            // below assumes. For example, a score of -120 seen by the defender (sign -1) shows as
            // +120, "in your favour".
            int sign = WarIntelClient.sign(data, war);
            List<String> tip = new ArrayList<>();
            tip.add("War score " + WarFormat.signed(war.score() * sign)
                    + " (" + (war.score() * sign >= 0 ? "in your favour" : "against you") + ")");
            // One tooltip line per score source. A source whose cap is zero or less shows no cap
            // note.
            for (WarIntelSync.Part part : war.parts()) {
                tip.add("  " + WarFormat.words(part.name()) + " "
                        + WarFormat.signed(part.value() * sign)
                        + (part.cap() > 0 ? "  (cap ±" + WarFormat.points(part.cap()) + ")" : ""));
            }
            // The surrender threshold comes from the war's scoreMax.
            tip.add("At ±" + WarFormat.points(war.scoreMax()) + " the losing side surrenders.");
            // The chip turns green at zero or above and red below zero, both judged from our side.
            out.add(new Chip("Score", WarFormat.signed(war.score() * sign),
                    war.score() * sign >= 0 ? 0xFF8FD694 : 0xFFE0302A, tip));
            // Exhaustion of both sides; your own sources go right under the tooltip's title.
            long mine = sign > 0 ? war.attackerExhaustion() : war.defenderExhaustion();
            long theirs = sign > 0 ? war.defenderExhaustion() : war.attackerExhaustion();
            // The tooltip is copied into a mutable list because per-source lines are inserted into
            // it below.
            List<String> exTip = new ArrayList<>(exhaustionTip(war, us, them, mine, theirs));
            for (WarIntelSync.UnitLine u : ours) {
                // Only our armies in this war that carry an exhaustion breakdown add lines.
                // Commander detachments are skipped.
                if (u.commander() || !u.warId().equals(war.id()) || u.sim().exhaustion().isEmpty()) continue;
                // Lines are inserted at index 1, right under the "War exhaustion" title.
                // subList(1, n + 1) drops the breakdown's first line and keeps the next n lines,
                // where n is the number of exhaustion entries. Each kept line is indented and
                // tagged "×0.1". When several armies qualify, each later army's lines go in above
                // the earlier army's lines.
                exTip.addAll(1, WarSimText.breakdown("  Yours, by source:", WarFormat.points(mine),
                        u.sim().exhaustion(), false).subList(1, u.sim().exhaustion().size() + 1)
                        .stream().map(entry -> "  " + entry + " ×0.1").toList());
            }
            // The value reads as our exhaustion over the war's cap. The chip turns red only while
            // we are more exhausted than the enemy.
            out.add(new Chip("Exhaustion",
                    WarFormat.points(mine) + "/" + WarFormat.count(war.exhaustionCap()),
                    mine > theirs ? 0xFFE0302A : 0xFFEFE8DA, exTip));
        }
        // Losses: yours alone, brought together.
        lossTip.addFirst("Lost " + WarFormat.count(losses) + ", killed " + WarFormat.count(kills));
        // The summary line was put first with addFirst so it sits above the per-detachment lines;
        // these fixed explanation lines close the tooltip.
        lossTip.add("Abstract battles kill by strength share (type matchups, terrain, realm, morale, supply, fatigue, commander);");
        lossTip.add("hunger and unpaid wages make soldiers desert. Mobs fighting near a player count each death.");
        out.add(new Chip("Losses", WarFormat.count(losses) + " / " + WarFormat.count(kills),
                0xFFEFE8DA, lossTip));
        // The war chest and granary when the purse is known; otherwise the income from held cells.
        WarIntelSync.FactionLine purse = faction(data, us);
        // The chest is shown only when a purse is synced for our side and marked known. Otherwise
        // the chip falls back to an income estimate.
        if (purse != null && purse.known()) {
            // Net is per hour. The sign is printed separately with a real minus character and the
            // absolute value after it: income 300 and upkeep 450 give net -150, shown as
            // "(−150/h)".
            int net = purse.income() - purse.upkeep();
            // The colour is red when bankrupt, then amber when net is negative, else gold.
            // Bankruptcy wins even when the net is positive.
            out.add(new Chip("Treasury",
                    WarSimText.money(purse.treasury()) + " ("
                            + (net >= 0 ? "+" : "−") + WarFormat.count(Math.abs(net)) + "/h)",
                    purse.bankrupt() ? 0xFFE0302A : net < 0 ? 0xFFD0AA5E : 0xFFF2DCA0, treasuryTip(purse)));
            // Food follows the same pattern as the treasury, with starving in place of bankrupt.
            int foodNet = purse.foodIn() - purse.foodOut();
            out.add(new Chip("Food",
                    WarSimText.money(purse.food()) + " ("
                            + (foodNet >= 0 ? "+" : "−") + WarFormat.count(Math.abs(foodNet)) + "/h)",
                    purse.starving() ? 0xFFE0302A : foodNet < 0 ? 0xFFD0AA5E : 0xFFEFE8DA, foodTip(purse)));
        } else {
            // The income figure is held cells times the per-cell rate. The long cast keeps the
            // product from overflowing int: for example, 5 cells at 12 gives 60/h.
            int held = WarIntelClient.cellsHeld(data, us, true);
            out.add(new Chip("Income", WarFormat.count((long) held * data.incomePerCell()) + "/h",
                    0xFFF2DCA0, List.of("Income " + WarFormat.count((long) held * data.incomePerCell()) + " taels an hour",
                            "  " + WarFormat.count(held) + " held, uncontested cells × "
                                    + WarFormat.count(data.incomePerCell()),
                            "Your side has no war chest: it opens when your sect goes to war.")));
        }
        // War time while the war runs; otherwise the longest truce your side holds.
        if (war != null && "active".equals(war.end())) {
            // War time is shown only while the shown war's end state is exactly "active". An ended
            // war, or no war, shows the truce chip instead.
            out.add(new Chip("War time", WarFormat.minutes(war.elapsed()), 0xFFEFE8DA,
                    List.of("Running " + WarFormat.minutes(war.elapsed()),
                            "Target for a " + WarFormat.words(war.size()).toLowerCase(Locale.ROOT)
                                    + " war: " + war.minHours() + "–" + war.maxHours() + " h",
                            "Past " + WarFormat.minutes(war.exhaustionAfter()) + ", the side behind starts to tire.")));
        } else {
            // The truce chip shows the longest remaining truce that names the viewer's sect on
            // either side, with 0 shown as "none". Its tooltip still lists every truce.
            int truce = 0;
            for (WarIntelSync.TruceLine line : data.truces()) {
                // Truces between two other sects are skipped.
                if (!line.a().equals(data.viewer()) && !line.b().equals(data.viewer())) continue;
                truce = Math.max(truce, line.minutes());
            }
            out.add(new Chip("Truce", truce > 0 ? WarFormat.minutes(truce) : "none", 0xFFEFE8DA,
                    truceTip(data)));
        }
        // Enemy troops your side can see this minute; their morale, supply and losses stay hidden.
        int seen = 0;
        for (WarIntelSync.UnitLine unit : data.units()) {
            if (!unit.known()) seen += unit.troops();
        }
        // The chip turns red as soon as any enemy troop is in sight, and is grey otherwise.
        out.add(new Chip("Enemy seen", WarFormat.count(seen), seen > 0 ? 0xFFE0302A : 0xFFA69D8F,
                List.of("Enemy troops in sight: " + WarFormat.count(seen),
                        "You see enemy detachments only on cells where your troops stand or where your side has posted a front.",
                        "Their morale, supply, orders and losses stay hidden.")));
        // The list is new on every call, so the caller may keep or drop it freely.
        return out;
    }

    /** The left outliner: one collapsible section per kind, a plain sentence when there is nothing. */
    void outliner(LedgerRows rows, WarIntelSync data, Focus focus) {
        // The outliner always rebuilds from scratch. Each section() call below adds its header
        // even when the section is collapsed.
        rows.clear();
        WarIntelSync.WarDetail war = war(data);
        // Same fallback as in chips: with no war, our side is the viewer's sect.
        String us = war == null ? data.viewer() : WarIntelClient.us(data, war);
        // Most sections share this two-column layout. The Strength section sets its own three
        // columns.
        List<LedgerRows.Column> cols = List.of(
                new LedgerRows.Column("Detachment", 60, 0, false, ""),
                new LedgerRows.Column("Troops", 30, 1, true, "Living strength"));
        // Because of the short circuit, the Strength header appears only when a war is shown. Its
        // collapsed state is still kept by title.
        if (war != null && section(rows, "Strength")) strength(rows, data, war);
        if (section(rows, "Your forces")) {
            boolean any = false;
            for (WarIntelSync.UnitLine unit : data.units()) {
                // Our forces are known detachments of our side. Admins see every known detachment
                // whatever its sect.
                if (!unit.known() || !(data.admin() || unit.sect().equals(us))) continue;
                unitRow(rows, cols, unit, focus, data);
                any = true;
            }
            // The empty-state sentence appears only when the section is open and no row was added.
            if (!any) rows.text("No detachment in the field.", 0xFFA69D8F);
        }
        if (section(rows, "Enemy in sight")) {
            boolean any = false;
            for (WarIntelSync.UnitLine unit : data.units()) {
                // Unknown detachments are listed as enemies. Their label and troop count turn red
                // in unitRow.
                if (unit.known()) continue;
                unitRow(rows, cols, unit, focus, data);
                any = true;
            }
            if (!any) rows.text("None. Post a front or move onto their cell to see them.", 0xFFA69D8F);
        }
        if (section(rows, "Fronts")) {
            boolean any = false;
            for (WarIntelSync.CellLine c : data.cells()) {
                // Only cells flagged as fronts are listed, for every owner, including enemy
                // fronts.
                if (!c.front()) continue;
                LedgerRows.Row row = rows.cells(cols, WarLedgerTabs.tinyName(c.owner()) + " front",
                        WarFormat.cell(c.x(), c.z()));
                row.swatch = WarColors.faction(c.owner());
                // Cell keys are offset by CELL_KEY and packed as x*9+z. Cell (3,4) gets 1000+27+4
                // = 1031. For x and z in 0..8 the keys run from 1000 to 1080, so no two cells
                // share a key.
                row.key = CELL_KEY + c.x() * 9 + c.z();
                // Cell rows pass -1 as the index, while detachment rows pass their own index.
                row.action = () -> focus.focus(c.x(), c.z(), -1);
                row.tip = List.of("Front at " + WarFormat.cell(c.x(), c.z()),
                        "Posted by " + WarFormat.sect(c.owner()),
                        "A front reveals enemy detachments on its cell and keeps the war goal held.");
                any = true;
            }
            if (!any) rows.text("No front posted.", 0xFFA69D8F);
        }
        if (section(rows, "Your spies")) {
            // Spy rows carry no key, so none of them match a cell or detachment key.
            for (WarIntelSync.SpyLine spy : data.spies()) {
                LedgerRows.Row row = rows.cells(cols, "Spy at " + WarFormat.cell(spy.x(), spy.z()),
                        spy.cover() + "%");
                row.swatch = WarColors.faction(spy.sect());
                row.action = () -> focus.focus(spy.x(), spy.z(), -1);
                List<String> tip = new ArrayList<>();
                tip.add("Spy at " + WarFormat.cell(spy.x(), spy.z()) + ": cover " + spy.cover() + "%");
                tip.add("Reveals this cell and the ring around it; reads armies on its own cell.");
                // Risk arrives in tenths of a percent and is printed with one decimal, so a risk
                // of 37 shows as "3.7%". Locale.ROOT keeps the decimal point a dot.
                tip.add("Caught this minute: " + String.format(Locale.ROOT, "%.1f", spy.risk() / 10.0) + "% chance");
                for (WarIntelSync.Factor f : spy.riskWhy()) {
                    // Each risk factor becomes a readable line. An unrecognised key falls back to
                    // the raw key and value.
                    String s = switch (f.key()) {
                        case "spy.cover" -> "Cover lost (100 − cover): " + f.value() + " ÷ 5";
                        // The armies factor shows as a multiplier one above the synced value: a
                        // value of 2 reads "×3".
                        case "spy.armies" -> "Enemy armies on the cell: ×" + (1 + f.value());
                        case "spy.exposed" -> "Disguise noticed last minute: ×3 (+" + f.value() + "‰)";
                        default -> f.key() + " " + f.value();
                    };
                    tip.add("  " + s);
                }
                tip.add("Cover drains a point a minute. Each minute's roll may notice the disguise; players of the other side can unmask it.");
                row.tip = tip;
            }
            // The empty check uses the list itself, since the loop keeps no flag.
            if (data.spies().isEmpty()) {
                rows.text("No spy out. Pick a cell and press Spy (50 taels).", 0xFFA69D8F);
            }
        }
        if (section(rows, "Wars")) {
            for (WarIntelSync.WarDetail w : data.wars()) {
                // For a war our side fights, the title is just "vs" and the other side. For
                // someone else's war, both sides' short names are shown.
                String title = WarIntelClient.involved(data, w)
                        ? "vs " + WarLedgerTabs.shortName(WarIntelClient.them(data, w))
                        : WarLedgerTabs.shortName(w.attacker()) + " vs " + WarLedgerTabs.shortName(w.defender());
                LedgerRows.Row row = rows.cells(cols,
                        title + ("active".equals(w.end()) ? "" : " (over)"),
                        WarFormat.signed(w.score() * WarIntelClient.sign(data, w)));
                row.swatch = WarColors.faction(w.attacker());
                row.tip = List.of(WarFormat.sect(w.attacker()) + " vs " + WarFormat.sect(w.defender()),
                        WarFormat.words(w.size()) + " war, " + WarFormat.words(w.casus()),
                        "active".equals(w.end()) ? "Running " + WarFormat.minutes(w.elapsed())
                                : WarFormat.words(w.end()),
                        "Click to open its overview.");
                // Picking a war sets selectedWar, which war() reads. The chips, the Strength
                // section and the overview therefore show that war on the next rebuild. The focus
                // call passes (-1, -1, -2) instead of a cell.
                row.action = () -> {
                    selectedWar = w.id();
                    focus.focus(-1, -1, -2);
                };
            }
            if (data.wars().isEmpty()) rows.text("No war on the ledger.", 0xFFA69D8F);
        }
    }

    /** The two sides' troops and enlisted players, side by side. */
    private void strength(LedgerRows rows, WarIntelSync data, WarIntelSync.WarDetail war) {
        // Both rows are ordered our side first, then theirs, and the enlisted counts are swapped
        // by sign to match.
        int sign = WarIntelClient.sign(data, war);
        String us = WarIntelClient.us(data, war);
        String them = WarIntelClient.them(data, war);
        List<LedgerRows.Column> cols = List.of(
                new LedgerRows.Column("Side", 44, 0, false, ""),
                new LedgerRows.Column("Troops", 30, 1, true, "Living strength"),
                new LedgerRows.Column("Enlisted", 30, 2, true, "Sectless players who signed up to fight for that side"));
        // This section's own header row; the outliner's two-column layout does not apply here.
        rows.columns(cols);
        // An enemy's troop count covers only what our side can see, unless the viewer is an admin.
        int theirs = WarIntelClient.troops(data, them);
        String[] sides = {us, them};
        String[] troops = {WarFormat.count(WarIntelClient.troops(data, us)),
                data.admin() ? WarFormat.count(theirs) : theirs > 0 ? WarFormat.count(theirs) + " seen" : "unseen"};
        // The war stores enlisted counts by attacker and defender. sign puts ours first.
        int[] enlisted = sign > 0
                ? new int[]{war.attackerEnlisted(), war.defenderEnlisted()}
                : new int[]{war.defenderEnlisted(), war.attackerEnlisted()};
        // Row 0 is our side and row 1 is the enemy.
        for (int i = 0; i < 2; i++) {
            LedgerRows.Row row = rows.cells(cols, WarLedgerTabs.tinyName(sides[i]), troops[i],
                    WarFormat.count(enlisted[i]));
            row.swatch = WarColors.faction(sides[i]);
            row.tip = List.of(WarFormat.sect(sides[i]),
                    "Troops: " + troops[i] + (i == 1 && !data.admin()
                            ? ". You see enemy detachments only where your troops stand or your side posted a front." : "."),
                    "Enlisted: " + WarFormat.count(enlisted[i]) + " sectless players fight for this side.");
        }
    }

    /** A collapsible outliner header; a click toggles it. Returns whether its section is open. */
    private boolean section(LedgerRows rows, String title) {
        // The header row is made fresh on every rebuild. Its collapsed flag is restored from the
        // set by title, so the state survives rebuilds, and two sections with the same title would
        // share it.
        LedgerRows.Row header = rows.header(title);
        header.collapsed = collapsed.contains(title);
        // The click toggles membership: remove returns false when the title was absent, and then
        // it is added.
        header.action = () -> {
            if (!collapsed.remove(title)) collapsed.add(title);
        };
        // Callers add the section's rows only when this returns true.
        return !header.collapsed;
    }

    /** A detachment whose soldiers stand in the world near a player. */
    static boolean live(WarIntelSync.UnitLine unit) {
        // A detachment counts as live only when it is present and has living soldiers. present
        // with zero living does not count.
        return unit.present() && unit.living() > 0;
    }

    /** One outliner row for a detachment; enemy rows are marked in red. */
    private void unitRow(LedgerRows rows, List<LedgerRows.Column> cols, WarIntelSync.UnitLine unit,
            Focus focus, WarIntelSync data) {
        // Our own sect's detachments (judged against the viewer, not the war side) read "Army vs
        // X" or "Commander vs X". Any other sect's detachment reads its tiny sect name followed by
        // its kind.
        String label = unit.known() && unit.sect().equals(data.viewer())
                ? (unit.commander() ? "Commander" : "Army") + WarLedgerTabs.tinyVersus(unit, data)
                : WarLedgerTabs.tinyName(unit.sect()) + (unit.commander() ? " commander" : " army");
        // Live detachments get a "LIVE " prefix in front of the label.
        if (live(unit)) label = "LIVE " + label;
        LedgerRows.Row row = rows.cells(cols, label, WarFormat.count(unit.troops()));
        row.swatch = WarColors.faction(unit.sect());
        // The detachment index is the row key, which is why cell keys start at CELL_KEY.
        row.key = unit.index();
        row.action = () -> focus.focus(unit.x(), unit.z(), unit.index());
        row.tip = unitTip(unit, data);
        // Only the label column of an enemy row is reddened.
        if (!unit.known()) row.colors[0] = 0xFFE0302A;
    }

    /** Rebuild the given tab's rows from the synced data. */
    void build(Tab tab, LedgerRows rows, WarIntelSync data, Focus focus) {
        // Every tab starts from an empty table. MAP falls to the empty default branch.
        rows.clear();
        switch (tab) {
            case OVERVIEW -> overview(rows, data, focus);
            case FORCES -> forces(rows, data, focus);
            case COMMAND -> command(rows, data, focus);
            case FRONTS -> fronts(rows, data, focus);
            case LOG -> log(rows, data, focus);
            case ENLISTED -> enlisted(rows, data);
            default -> {
            }
        }
    }

    // ----------------------------------------------------------------- overview

    private void overview(LedgerRows rows, WarIntelSync data, Focus focus) {
        // Without a war, the tab shows only a placeholder and the truce table.
        WarIntelSync.WarDetail war = war(data);
        if (war == null) {
            rows.header("No war");
            rows.text("The ledger holds no war. A commander declares one from this table.", 0xFFA69D8F);
            truces(rows, data);
            return;
        }
        // One row per war when the ledger holds several; a click shows that war below.
        if (data.wars().size() > 1) {
            rows.header("Wars on the ledger");
            List<LedgerRows.Column> cols = List.of(
                    new LedgerRows.Column("War", 90, 0, false, ""),
                    new LedgerRows.Column("Size", 44, 3, false, ""),
                    new LedgerRows.Column("Score", 40, 1, true, "From your side"),
                    new LedgerRows.Column("Time", 54, 2, true, "How long it has run"),
                    new LedgerRows.Column("State", 60, 2, false, ""));
            rows.columns(cols);
            for (WarIntelSync.WarDetail w : data.wars()) {
                LedgerRows.Row warRow = rows.cells(cols,
                        WarFormat.sect(w.attacker()) + " vs " + WarFormat.sect(w.defender()),
                        WarFormat.words(w.size()),
                        WarFormat.signed(w.score() * WarIntelClient.sign(data, w)),
                        WarFormat.minutes(w.elapsed()),
                        "active".equals(w.end()) ? "Active" : WarFormat.words(w.end()));
                warRow.swatch = WarColors.faction(w.attacker());
                // The war currently shown below is picked out with a gold label.
                if (w.id().equals(war.id())) warRow.colors[0] = 0xFFF2DCA0;
                // Unlike the outliner's war rows, this click only sets selectedWar and does not
                // call focus.
                warRow.action = () -> selectedWar = w.id();
                warRow.tip = List.of("Show this war below");
            }
        }
        int sign = WarIntelClient.sign(data, war);
        String us = WarIntelClient.us(data, war);
        String them = WarIntelClient.them(data, war);
        // A sect outside the war still gets a view, just without the "Your side attacked/defends"
        // line.
        boolean involved = WarIntelClient.involved(data, war);
        rows.header(WarFormat.sect(war.attacker()) + " vs " + WarFormat.sect(war.defender()));
        // The summary names the war's size and casus. While active it adds elapsed time against
        // the target window. Once ended it adds the end state and, when a peace note exists, the
        // part of that note before its first colon.
        rows.text(WarFormat.words(war.size()) + " war over "
                + WarFormat.words(war.casus()).toLowerCase(Locale.ROOT) + ". "
                + (involved ? (sign > 0 ? "Your side attacked." : "Your side defends.") : "Your sect is not in this war.")
                + ("active".equals(war.end())
                ? " Running " + WarFormat.minutes(war.elapsed()) + " of a "
                + war.minHours() + "–" + war.maxHours() + " h target."
                : " Ended: " + WarFormat.words(war.end())
                + (war.peaceNote().isEmpty() ? "" : " (" + WarFormat.words(war.peaceNote().split(":")[0]) + ")") + "."),
                0xFFEFE8DA);
        // The score bar from your side: right favours you, left the enemy.
        long mine = war.score() * sign;
        // The bar's fill is our score over scoreMax as a float; a zero scoreMax gives 0 instead of
        // dividing by zero. With mine 250 and scoreMax 1000 the fill is 0.25, and a negative score
        // gives a negative fill toward the enemy's colour.
        LedgerRows.Row bar = rows.bar("War score " + WarFormat.signed(mine)
                        + (mine >= 0 ? " in your favour" : " against you")
                        + "   ·   surrender at ±" + WarFormat.points(war.scoreMax()),
                war.scoreMax() == 0 ? 0 : (float) mine / war.scoreMax(),
                WarColors.faction(us), WarColors.faction(them));
        bar.tip = List.of("War score from " + WarFormat.sect(us) + "'s side",
                "Right of the gold line favours " + WarFormat.sect(us) + ", left favours " + WarFormat.sect(them) + ".",
                "At ±" + WarFormat.points(war.scoreMax()) + " the war ends in forced surrender.");

        // Score by source: signed from your side, with the cap, the share and the room left.
        rows.header("Score by source");
        List<LedgerRows.Column> cols = List.of(
                new LedgerRows.Column("Source", 70, 0, false, ""),
                new LedgerRows.Column("Points", 40, 1, true, "From your side"),
                new LedgerRows.Column("Cap", 40, 2, true, "The most this source can add"),
                new LedgerRows.Column("Share", 36, 3, true, "Share of all points scored"),
                new LedgerRows.Column("Room", 40, 4, true, "Points left under the cap"));
        rows.columns(cols);
        // Share is reckoned against the sum of absolute source values, so sources scored for and
        // against both count. Values of +300 and -100 give shares of 75% and 25%.
        long abs = 0;
        for (WarIntelSync.Part part : war.parts()) abs += Math.abs(part.value());
        // Points are turned to our side. Cap and room are shown only for capped sources. Room is
        // the cap minus the absolute value, floored at zero: a value of -300 under a cap of 500
        // leaves 200.
        for (WarIntelSync.Part part : war.parts()) {
            LedgerRows.Row partRow = rows.cells(cols, WarFormat.words(part.name()),
                    WarFormat.signed(part.value() * sign),
                    part.cap() > 0 ? "±" + WarFormat.points(part.cap()) : "none",
                    WarFormat.percent(Math.abs(part.value()), abs),
                    part.cap() > 0 ? WarFormat.points(Math.max(0, part.cap() - Math.abs(part.value()))) : "—");
            // Green marks a source in our favour, red one against us, grey a zero.
            partRow.colors[1] = part.value() * sign > 0 ? 0xFF8FD694
                    : part.value() * sign < 0 ? 0xFFE0302A : 0xFFA69D8F;
            partRow.tip = sourceTip(part, war);
        }
        // The total uses the same signed score as the bar, and the cap column shows the war's
        // overall limit.
        LedgerRows.Row total = rows.cells(cols, "Total", WarFormat.signed(mine),
                "±" + WarFormat.points(war.scoreMax()), "", "");
        total.colors[0] = 0xFFD0AA5E;
        total.colors[1] = mine >= 0 ? 0xFF8FD694 : 0xFFE0302A;
        total.tip = List.of("Sum of the sources, held inside ±" + WarFormat.points(war.scoreMax()));

        // Exhaustion of both sides, and how long the side behind has until the cap.
        rows.header("Exhaustion");
        // As in chips, sign picks our exhaustion from the attacker and defender values.
        long ourEx = sign > 0 ? war.attackerExhaustion() : war.defenderExhaustion();
        long theirEx = sign > 0 ? war.defenderExhaustion() : war.attackerExhaustion();
        List<LedgerRows.Column> ex = List.of(
                new LedgerRows.Column("Side", 80, 0, false, ""),
                new LedgerRows.Column("Exhaustion", 56, 1, true, "Out of the cap"),
                new LedgerRows.Column("Of cap", 36, 2, true, ""),
                new LedgerRows.Column("Cap in", 56, 3, true, "At this rate, if this side stays behind"));
        rows.columns(ex);
        // Row 0 is our side and row 1 is the enemy's.
        for (int i = 0; i < 2; i++) {
            String side = i == 0 ? us : them;
            long value = i == 0 ? ourEx : theirEx;
            // The side behind is the one losing on score. mine = -50 marks our row, mine = +50
            // marks theirs, and a tie marks neither row, so neither gets a countdown.
            boolean behind = mine != 0 && (i == 0) == (mine < 0);
            LedgerRows.Row sideRow = rows.cells(ex, WarFormat.sect(side),
                    WarFormat.points(value),
                    WarFormat.percent(value, war.exhaustionCap() * 1000L),
                    behind && war.exhaustionPerHour() > 0 ? capIn(war, value) : "—");
            sideRow.swatch = WarColors.faction(side);
            sideRow.tip = exhaustionTip(war, us, them, ourEx, theirEx);
        }
        // Minutes until exhaustion starts. Zero or less means it is already running, and the
        // second sentence is used.
        long begins = war.exhaustionAfter() - war.elapsed();
        rows.text(begins > 0
                        ? "Exhaustion begins in " + WarFormat.minutes(begins)
                        + ". From then the side behind gains " + war.exhaustionPerHour() + " an hour; at "
                        + WarFormat.count(war.exhaustionCap()) + " the war ends on the best terms the leader can afford."
                        : "Exhaustion is running: the side behind gains " + war.exhaustionPerHour()
                        + " an hour up to " + WarFormat.count(war.exhaustionCap()) + ".",
                0xFFA69D8F);

        // War goal: held or not, and what it adds to the score.
        rows.header("War goal");
        // The goal's points come from the source named "goal". If several parts share that name,
        // the last one wins, and with none the goal reads 0.
        long goal = 0;
        for (WarIntelSync.Part part : war.parts()) {
            if (part.name().equals("goal")) goal = part.value();
        }
        // Room is how far the goal still is from its cap, by absolute value.
        long room = war.goalCap() - Math.abs(goal);
        // The time to cap is shown only while the goal is held, points accrue and room is left. It
        // is room * 60 / goalPerHour minutes: room 600 at 300 an hour gives 120 minutes.
        rows.text((war.goalHeld() ? "Held. " : "Not held. ")
                        + "Holding the goal scores " + WarFormat.points(war.goalPerHour()) + " an hour for the attacker, up to "
                        + WarFormat.points(war.goalCap()) + ". Now " + WarFormat.signed(goal * sign) + " from your side"
                        + (war.goalHeld() && war.goalPerHour() > 0 && room > 0
                        ? "; the cap is " + WarFormat.minutes(room * 60 / war.goalPerHour()) + " away." : ".")
                        + " This war's goal is " + war.goalSites() + (war.goalSites() == 1 ? " site." : " sites."),
                0xFFEFE8DA);

        // Peace options: one line per term with its cost and blocker.
        rows.header("Peace options");
        // Leading is judged from our side. The tie check below uses the raw score, and a tie reads
        // the same from either side.
        boolean leading = mine > 0;
        rows.text(war.score() == 0
                        ? "The score is tied: only white peace is possible."
                        : (leading ? "Your side leads and can demand these terms."
                        : WarFormat.sect(them) + " leads; these are the terms they could demand of you.")
                        + " Truce afterwards: " + war.truceHours() + " h.",
                0xFFA69D8F);
        List<LedgerRows.Column> pc = List.of(
                new LedgerRows.Column("Term", 90, 0, false, ""),
                new LedgerRows.Column("Cost", 40, 1, true, "Score spent"),
                new LedgerRows.Column("Status", 70, 2, false, ""));
        rows.columns(pc);
        // The white term shows no cost, and any term with a blocker is marked Blocked.
        // WarFormat.blocker turns the blocker into the tooltip line.
        for (WarIntelSync.Term term : war.terms()) {
            LedgerRows.Row termRow = rows.cells(pc, WarFormat.words(term.kind()),
                    term.kind().equals("white") ? "—" : WarFormat.points(term.cost()),
                    term.blocker().isEmpty() ? "Possible" : "Blocked");
            termRow.colors[2] = term.blocker().isEmpty() ? 0xFF8FD694 : 0xFFA69D8F;
            termRow.tip = List.of(WarFormat.words(term.kind())
                            + (term.kind().equals("white") ? "" : ": costs " + WarFormat.points(term.cost())),
                    WarFormat.blocker(term.blocker(), war));
        }

        // Side by side: the enemy's figures only as far as your side can see them.
        rows.header("Side by side");
        // The column headers are the sides' short names, and their full names ride the header
        // tooltips.
        List<LedgerRows.Column> cmp = List.of(
                new LedgerRows.Column("Measure", 70, 0, false, ""),
                new LedgerRows.Column(WarLedgerTabs.shortName(us), 50, 1, true, WarFormat.sect(us)),
                new LedgerRows.Column(WarLedgerTabs.shortName(them), 50, 1, true, WarFormat.sect(them)));
        rows.columns(cmp);
        int ourTroops = WarIntelClient.troops(data, us);
        int theirSeen = WarIntelClient.troops(data, them);
        // Only admins see the enemy's true figures. Everyone else gets "seen", "unknown" or a
        // lower bound.
        boolean themKnown = data.admin();
        int ourLoss = 0;
        int ourKills = 0;
        int theirLoss = 0;
        int theirKills = 0;
        int ourDet = 0;
        int theirDet = 0;
        // Counts are per side within this war only. Detachments of any third sect are ignored.
        for (WarIntelSync.UnitLine u : data.units()) {
            if (!u.warId().equals(war.id())) continue;
            if (u.sect().equals(us)) {
                ourLoss += Math.max(0, u.casualties());
                ourKills += Math.max(0, u.kills());
                ourDet++;
            } else if (u.sect().equals(them)) {
                theirLoss += Math.max(0, u.casualties());
                theirKills += Math.max(0, u.kills());
                theirDet++;
            }
        }
        compare(rows, cmp, "Troops", WarFormat.count(ourTroops),
                themKnown ? WarFormat.count(theirSeen)
                        : theirSeen > 0 ? WarFormat.count(theirSeen) + " seen" : "unknown",
                List.of("Troops", "Yours: every detachment. Theirs: only what your scouts see on your cells and fronts."));
        compare(rows, cmp, "Detachments", WarFormat.count(ourDet),
                themKnown ? WarFormat.count(theirDet) : theirDet > 0 ? WarFormat.count(theirDet) + " seen" : "unknown",
                List.of("Detachments in this war"));
        // Without admin sight, the enemy's losses are shown as at least the kills credited to our
        // detachments.
        compare(rows, cmp, "Losses", WarFormat.count(ourLoss),
                themKnown ? WarFormat.count(theirLoss) : "≥ " + WarFormat.count(ourKills),
                List.of("Losses", "Theirs are at least the kills your detachments are credited with."));
        compare(rows, cmp, "Exhaustion", WarFormat.points(ourEx), WarFormat.points(theirEx),
                exhaustionTip(war, us, them, ourEx, theirEx));
        // The destruction note adds an empty tooltip line when there is nothing to report.
        compare(rows, cmp, "Power", WarFormat.points(sign > 0 ? war.attackerPower() : war.defenderPower()),
                WarFormat.points(sign > 0 ? war.defenderPower() : war.attackerPower()),
                List.of("Sect power", "Used when a sect would be destroyed while its players are offline.",
                        war.destruction().isEmpty() ? "" : WarFormat.capital(war.destruction())));
        // The cast on the first branch makes the whole conditional a long expression, so both
        // sides format the same way.
        compare(rows, cmp, "Enlisted",
                WarFormat.count(sign > 0 ? (long) war.attackerEnlisted() : war.defenderEnlisted()),
                WarFormat.count(sign > 0 ? (long) war.defenderEnlisted() : war.attackerEnlisted()),
                List.of("Sectless players who signed up to fight"));
        // Cells held here pass false, while the income chip passes true for its held-cells count.
        compare(rows, cmp, "Cells held", WarFormat.count(WarIntelClient.cellsHeld(data, us, false)),
                WarFormat.count(WarIntelClient.cellsHeld(data, them, false)),
                List.of("Cells on the 9×9 map", "Seats, plus the fronts each side posted."));
        // A purse may be null when nothing is synced for that sect. The doctrine row shows "—"
        // then.
        WarIntelSync.FactionLine ourPurse = faction(data, us);
        WarIntelSync.FactionLine theirPurse = faction(data, them);
        compare(rows, cmp, "Doctrine",
                ourPurse == null ? "—" : WarFormat.words(ourPurse.doctrine()),
                theirPurse == null ? "—" : WarFormat.words(theirPurse.doctrine()),
                List.of("Doctrine",
                        "Cult: fewer, stronger (+2 realm, a quarter elites), no retreat.",
                        "Alliance: more soldiers, archers and engines, cohesion near allies, falls back early.",
                        "Unorthodox: cavalry and bows, cheap, brittle."));
        // Each side's mix sums only the detachments that show their kinds. A side with none reads
        // "unknown".
        compare(rows, cmp, "Composition", mixOf(data, war.id(), us), mixOf(data, war.id(), them),
                List.of("Soldiers by kind (I infantry, A archers, C cavalry, S siege, E elites)",
                        "Theirs: only what your scouts see."));
        // Our own purse shows "—" when hidden, the enemy's shows "unknown". The tooltip falls back
        // to a bare title unless our purse is known.
        compare(rows, cmp, "Treasury",
                ourPurse != null && ourPurse.known() ? WarSimText.money(ourPurse.treasury()) : "—",
                theirPurse != null && theirPurse.known() ? WarSimText.money(theirPurse.treasury()) : "unknown",
                ourPurse != null && ourPurse.known() ? treasuryTip(ourPurse) : List.of("Treasury"));
        compare(rows, cmp, "Food",
                ourPurse != null && ourPurse.known() ? WarSimText.money(ourPurse.food()) : "—",
                theirPurse != null && theirPurse.known() ? WarSimText.money(theirPurse.food()) : "unknown",
                ourPurse != null && ourPurse.known() ? foodTip(ourPurse) : List.of("Food"));

        // The truce table closes the overview in both branches.
        truces(rows, data);
    }

    /** One side-by-side comparison row. */
    private static void compare(LedgerRows rows, List<LedgerRows.Column> cols, String what,
            String ours, String theirs, List<String> tip) {
        // Each comparison row has exactly three cells: measure, ours, theirs.
        LedgerRows.Row row = rows.cells(cols, what, ours, theirs);
        row.tip = tip;
    }

    /** The standing truces, each with the time left. */
    private void truces(LedgerRows rows, WarIntelSync data) {
        // The truce table lists every truce on the ledger, not only the viewer's.
        rows.header("Truces");
        if (data.truces().isEmpty()) {
            rows.text("No truce is running.", 0xFFA69D8F);
            return;
        }
        List<LedgerRows.Column> cols = List.of(
                new LedgerRows.Column("Between", 110, 0, false, ""),
                new LedgerRows.Column("Left", 60, 1, true, "No new war between them until it ends"));
        rows.columns(cols);
        for (WarIntelSync.TruceLine line : data.truces()) {
            LedgerRows.Row truceRow = rows.cells(cols,
                    WarFormat.sect(line.a()) + " and " + WarFormat.sect(line.b()),
                    WarFormat.minutes(line.minutes()));
            truceRow.tip = List.of("Truce",
                    "Neither may declare on the other for another " + WarFormat.minutes(line.minutes()) + ".");
        }
    }

    // ------------------------------------------------------------------- forces

    private void forces(LedgerRows rows, WarIntelSync data, Focus focus) {
        // Column positions 0 to 15 match the sort switch's cases below and the unitRow.tips
        // indices set further down. Reordering columns means changing all three together.
        List<LedgerRows.Column> cols = List.of(
                new LedgerRows.Column("Detachment", 96, 0, false, "Click a row to find it on the map"),
                new LedgerRows.Column("Troops", 38, 1, true, "Living strength: in the field plus reserve"),
                new LedgerRows.Column("Field", 32, 5, true, "Standing in the world as soldiers near a player"),
                new LedgerRows.Column("Reserve", 40, 5, true, "The abstract pool"),
                new LedgerRows.Column("Morale", 40, 3, true, "Moves toward its target: commander, supply, fatigue, home, battles. Routs below the doctrine's line"),
                new LedgerRows.Column("Supply", 40, 6, true, "Distance to a depot along the road; an enemy army on the road cuts it"),
                new LedgerRows.Column("Order", 40, 2, false, "Attack, hold or move"),
                new LedgerRows.Column("Target", 38, 4, false, "The ordered cell"),
                new LedgerRows.Column("ETA", 50, 3, true, "One cell per war minute, x first, then z"),
                new LedgerRows.Column("Cell", 28, 2, false, "Where it stands"),
                new LedgerRows.Column("Losses", 40, 2, true, "Soldiers lost"),
                new LedgerRows.Column("Kills", 32, 4, true, "Enemy soldiers it killed"),
                new LedgerRows.Column("Mix", 70, 2, false, "Infantry, Archers, Cavalry, Siege, Elites"),
                new LedgerRows.Column("Power", 40, 3, true, "Battle strength in soldier-equivalents"),
                new LedgerRows.Column("Fatigue", 40, 5, true, "Marching and fighting tire; rest restores"),
                new LedgerRows.Column("Realm", 32, 6, true, "Average cultivation realm"));
        rows.header("Forces (" + data.units().size() + " detachments)");
        rows.text("Hover a number for its breakdown. Click a column to sort; click a row to find it on the map.", 0xFFA69D8F);
        // The header row draws the current sort arrow from the persisted fields.
        LedgerRows.Row header = rows.columns(cols);
        header.sorted = sortColumn;
        header.descending = sortDescending;
        // Clicking the sorted column flips its direction. Clicking another column sorts it
        // descending, except the name column (0), which starts ascending.
        header.sort = column -> {
            if (sortColumn == column) sortDescending = !sortDescending;
            else {
                sortColumn = column;
                sortDescending = column != 0;
            }
        };
        // Sorting a copy leaves the synced list in its order for the other builders.
        List<WarIntelSync.UnitLine> units = new ArrayList<>(data.units());
        // Hidden figures are negative, so in a descending sort they fall below every known value.
        Comparator<WarIntelSync.UnitLine> comparator = switch (sortColumn) {
            case 1 -> Comparator.comparingInt(WarIntelSync.UnitLine::troops);
            case 2 -> Comparator.comparingInt(WarIntelSync.UnitLine::living);
            case 3 -> Comparator.comparingInt(WarIntelSync.UnitLine::pool);
            case 4 -> Comparator.comparingInt(WarIntelSync.UnitLine::morale);
            case 5 -> Comparator.comparingInt(WarIntelSync.UnitLine::supply);
            case 6 -> Comparator.comparing(WarIntelSync.UnitLine::order);
            // A target cell is packed as x*16+z, ordering by x, then z. (2,5) gives 37 and comes
            // before (3,0), which gives 48. This holds while z stays below 16.
            case 7 -> Comparator.<WarIntelSync.UnitLine>comparingInt(unit -> unit.targetX() * 16 + unit.targetZ());
            case 8 -> Comparator.comparingInt(WarIntelSync.UnitLine::eta);
            case 9 -> Comparator.<WarIntelSync.UnitLine>comparingInt(unit -> unit.x() * 16 + unit.z());
            case 10 -> Comparator.comparingInt(WarIntelSync.UnitLine::casualties);
            case 11 -> Comparator.comparingInt(WarIntelSync.UnitLine::kills);
            // Mix sorts by its text, not by any count.
            case 12 -> Comparator.comparing(unit -> WarSimText.mix(unit.sim()));
            case 13 -> Comparator.comparingInt(unit -> unit.sim().power());
            case 14 -> Comparator.comparingInt(unit -> unit.sim().fatigue());
            case 15 -> Comparator.comparingInt(unit -> unit.sim().quality());
            default -> Comparator.comparing(WarLedgerTabs::name);
        };
        // Only the main comparator is reversed. The index tie-break is added after the reversal,
        // so equal rows always keep ascending index order.
        if (sortDescending) comparator = comparator.reversed();
        units.sort(comparator.thenComparingInt(WarIntelSync.UnitLine::index));
        // The header and column row stay even when the list is empty.
        if (units.isEmpty()) {
            rows.text("No detachment is on the map. Declaring a war fields an army and a commander for each side.", 0xFFA69D8F);
        }
        for (WarIntelSync.UnitLine u : units) {
            String q = "?";
            // "?" fills any cell the viewer may not see. Order, target and ETA are hidden for
            // unknown detachments. A held order shows "—" for target and ETA, and an ETA of 0
            // reads "there".
            LedgerRows.Row unitRow = rows.cells(cols,
                    (live(u) ? "LIVE " : "") + name(u) + versus(u, data, " "),
                    WarFormat.count(u.troops()),
                    WarFormat.count(u.living(), q),
                    WarFormat.count(u.pool(), q),
                    u.morale() < 0 ? q : u.morale() + "%",
                    u.supply() < 0 ? q : u.supply() + "%",
                    u.known() ? WarFormat.words(u.order()) : q,
                    u.known() && !"hold".equals(u.order()) ? WarFormat.cell(u.targetX(), u.targetZ())
                            : u.known() ? "—" : q,
                    !u.known() ? q : "hold".equals(u.order()) ? "—"
                            : u.eta() == 0 ? "there" : WarFormat.minutes(u.eta()),
                    WarFormat.cell(u.x(), u.z()),
                    WarFormat.count(u.casualties(), q),
                    WarFormat.count(u.kills(), q),
                    WarSimText.mix(u.sim()),
                    u.sim().power() < 0 ? q : WarSimText.tenths(u.sim().power()),
                    u.sim().fatigue() < 0 ? q : u.sim().fatigue() + "%",
                    u.sim().quality() < 0 ? q : WarSimText.tenths(u.sim().quality()));
            unitRow.swatch = WarColors.faction(u.sect());
            unitRow.key = u.index();
            unitRow.action = () -> focus.focus(u.x(), u.z(), u.index());
            unitRow.tip = unitTip(u, data);
            // Unknown detachments are greyed out across the row, with a red name.
            if (!u.known()) {
                for (int i = 0; i < unitRow.colors.length; i++) {
                    unitRow.colors[i] = i == 0 ? 0xFFE0302A : 0xFFA69D8F;
                }
            }
            // A routed detachment's morale column (4) turns red.
            if (u.known() && u.sim().routed()) unitRow.colors[4] = 0xFFE0302A;
            // For enemies, a morale value other than -1 is a spy's report and is shown without a
            // breakdown. Exactly -1 means not known.
            unitRow.tips[4] = u.known() ? moraleTip(u)
                    : u.morale() != -1
                            ? List.of("Morale " + u.morale() + "%", "Your spy on their cell reports it (no breakdown).")
                            : List.of("Morale unknown", "Your scouts can count them, not read them.");
            unitRow.tips[5] = u.known() ? supplyTip(u) : List.of("Supply unknown");
            unitRow.tips[12] = WarSimText.mixTip(u.sim(), u.known());
            // Power and fatigue breakdowns are shown only for known army detachments, not for
            // commanders.
            unitRow.tips[13] = u.known() && !u.commander() ? powerTip(u) : List.of("Strength unknown");
            unitRow.tips[14] = u.known() && !u.commander()
                    ? WarSimText.breakdown("Fatigue", u.sim().fatigue() + "%", u.sim().fatigueWhy(), false)
                    : List.of("Fatigue unknown");
            unitRow.tips[15] = u.known()
                    ? List.of("Average realm " + WarSimText.tenths(u.sim().quality()),
                    "Each realm adds 12% to a soldier. The Cult fields its ranks two realms higher; elites start at realm 4.")
                    : List.of("Realm unknown");
            // A cut supply road turns the supply column (5) red.
            if (u.known() && u.sim().cut()) unitRow.colors[5] = 0xFFE0302A;
            unitRow.tips[8] = u.known() ? etaTip(u, data) : List.of("Their orders are hidden");
            // The troop tooltip splits field and reserve for known detachments. Enemy ones show
            // only the scouted count and cell.
            unitRow.tips[1] = u.known() ? List.of(
                            "Troops " + WarFormat.count(u.troops()),
                            "  In the field: " + WarFormat.count(u.living()),
                            "  Reserve: " + WarFormat.count(u.pool()),
                            u.present() ? "A player is near: the soldiers fight as mobs, not by arithmetic."
                                    : "No player near: the reserve fights by arithmetic.")
                    : List.of("Troops " + WarFormat.count(u.troops()),
                    "Counted by your scouts on " + WarFormat.cell(u.x(), u.z()) + ".");
        }
        // The caravan table is appended under the force table on the same tab.
        caravans(rows, data, focus);
    }

    /** Caravans on the road: your side's in full, the enemy's only as far as your scouts see them. */
    private void caravans(LedgerRows rows, WarIntelSync data, Focus focus) {
        // The header count covers every synced caravan, ours and the enemy's in sight.
        rows.header("Caravans (" + data.caravans().size() + ")");
        if (data.caravans().isEmpty()) {
            rows.text("No caravan of your alignment is on the road, and none is in sight.", 0xFFA69D8F);
            return;
        }
        List<LedgerRows.Column> cols = List.of(
                new LedgerRows.Column("Caravan", 90, 0, false, ""),
                new LedgerRows.Column("Alignment", 60, 3, false, ""),
                new LedgerRows.Column("Cargo", 40, 1, true, "Items in the manifest"),
                new LedgerRows.Column("Leg", 40, 2, true, "Route legs done of all"),
                new LedgerRows.Column("Where", 56, 1, false, "War-map cell of its current leg"),
                new LedgerRows.Column("Status", 70, 2, false, ""));
        rows.columns(cols);
        for (WarIntelSync.CaravanLine c : data.caravans()) {
            String q = "?";
            // A caravan in the Nether has no map cell, so it gets no click action below.
            String where = c.nether() ? "Nether" : WarFormat.cell(c.x(), c.z());
            String status = c.alerted() ? "Under attack" : c.embodied() ? "On the road, escorted" : "On the road";
            LedgerRows.Row caravanRow = rows.cells(cols, WarFormat.words(c.kind()) + " caravan",
                    WarFormat.words(c.faction().substring(c.faction().indexOf(':') + 1)),
                    WarFormat.count(c.cargo(), q),
                    c.known() ? (c.leg() + 1) + " of " + c.legs() : q,
                    where,
                    status);
            caravanRow.colors[5] = c.alerted() ? 0xFFE0302A : 0xFFEFE8DA;
            // Only the name column is reddened for a caravan the viewer only scouted.
            if (!c.known()) caravanRow.colors[0] = 0xFFE0302A;
            if (!c.nether()) caravanRow.action = () -> focus.focus(c.x(), c.z(), -1);
            caravanRow.tip = List.of(WarFormat.words(c.kind()) + " caravan, "
                            + WarFormat.words(c.faction().substring(c.faction().indexOf(':') + 1)),
                    c.known()
                            ? "  " + WarFormat.count(c.cargo()) + " items, leg " + (c.leg() + 1) + " of " + c.legs()
                            : "  Seen by your scouts; its cargo is hidden.",
                    "Robbing an enemy caravan scores caravan points in a war; escorting your own scores half.");
        }
    }

    // --------------------------------------------------------------- commanders

    private void command(LedgerRows rows, WarIntelSync data, Focus focus) {
        rows.header("Field commanders");
        List<LedgerRows.Column> cols = List.of(
                new LedgerRows.Column("Commander", 110, 0, false, "Named by the war, the sect and how many have fallen"),
                new LedgerRows.Column("Rank", 60, 3, false, "By war size"),
                new LedgerRows.Column("Trait", 60, 1, false, "Hover for what it changes"),
                new LedgerRows.Column("Realm", 30, 4, true, ""),
                new LedgerRows.Column("Status", 50, 1, false, ""),
                new LedgerRows.Column("Cell", 28, 2, false, ""),
                new LedgerRows.Column("Fallen", 32, 4, true, "Commanders this side has lost in this war"),
                new LedgerRows.Column("War", 90, 5, false, ""));
        rows.columns(cols);
        boolean any = false;
        for (WarIntelSync.UnitLine u : data.units()) {
            // Only commander detachments are listed, including fallen ones with no troops.
            if (!u.commander()) continue;
            WarIntelSync.WarDetail w = warById(data, u.warId());
            WarIntelSync.UnitSim sim = u.sim();
            // Details count as known only when the detachment is known and a leader name is
            // synced. Otherwise every detail column reads "?".
            boolean known = u.known() && !sim.leader().isEmpty();
            // Troops above zero means alive. A fallen commander shows the time until the vacancy
            // fills, when one is pending.
            String status = u.troops() > 0 ? "Alive"
                    : sim.vacancy() > 0 ? "Fallen, " + WarFormat.minutes(sim.vacancy()) : "Fallen";
            LedgerRows.Row commanderRow = rows.cells(cols,
                    known ? sim.leader() : WarFormat.sect(u.sect()) + " commander",
                    known ? sim.rank() : "?",
                    known ? WarFormat.words(sim.trait()) : "?",
                    known ? WarFormat.count(sim.leaderRealm()) : "?",
                    status,
                    WarFormat.cell(u.x(), u.z()),
                    known ? WarFormat.count(sim.fallen()) : "?",
                    w == null ? "" : WarFormat.sect(w.attacker()) + " vs " + WarFormat.sect(w.defender()));
            commanderRow.swatch = WarColors.faction(u.sect());
            commanderRow.colors[4] = u.troops() > 0 ? 0xFF8FD694 : 0xFFE0302A;
            commanderRow.key = u.index();
            commanderRow.action = () -> focus.focus(u.x(), u.z(), u.index());
            List<String> tip = new ArrayList<>();
            tip.add(known ? sim.rank() + " " + sim.leader() + " of " + WarFormat.sect(u.sect())
                    : WarFormat.sect(u.sect()) + " commander");
            tip.add(u.troops() > 0
                    ? "Alive on " + WarFormat.cell(u.x(), u.z()) + ", riding with the army"
                    : "Fallen" + (sim.vacancy() > 0 ? "; a successor takes command in " + WarFormat.minutes(sim.vacancy()) : ""));
            if (known) {
                tip.add("  " + WarSimText.trait(sim.trait()));
                // The tooltip's bonus is 5 plus the leader's realm, as a percent: realm 3 reads
                // "8% harder".
                tip.add("  Realm " + sim.leaderRealm() + ": the army fights " + (5 + sim.leaderRealm())
                        + "% harder and holds +10 morale while led.");
                if (!sim.lastFallen().isEmpty()) tip.add("  Last fallen: " + sim.lastFallen());
            }
            tip.add("A commander on a losing battle cell may fall (1.5% a minute; doubled when routed). The killer's side gains the");
            tip.add("commander-death score, the army goes leaderless (−15 morale, −10% strength) until a successor is named.");
            commanderRow.tip = tip;
            commanderRow.tips[2] = known ? List.of(WarSimText.trait(sim.trait())) : List.of("Unknown");
            any = true;
        }
        if (!any) rows.text("No commander in sight.", 0xFFA69D8F);

        // Who may give orders: online members, and enlisted players only when they hold a title.
        rows.header("Who may give orders");
        // The rank requirement comes from the war currently shown, if there is one.
        WarIntelSync.WarDetail war = war(data);
        if (war != null) {
            rows.text("This " + WarFormat.words(war.size()).toLowerCase(Locale.ROOT)
                            + " war needs at least the rank of " + WarFormat.words(war.minRank())
                            + ". Orders are given only at a war table.", 0xFFA69D8F);
        }
        List<LedgerRows.Column> pc = List.of(
                new LedgerRows.Column("Name", 70, 0, false, ""),
                new LedgerRows.Column("Side", 70, 3, false, ""),
                new LedgerRows.Column("Title", 60, 1, false, ""),
                new LedgerRows.Column("May command", 90, 2, false, ""),
                new LedgerRows.Column("Status", 40, 2, false, ""));
        rows.columns(pc);
        int shown = 0;
        for (WarIntelSync.PlayerLine p : data.players()) {
            // Offline players are skipped, and so are enlisted players without a title. The &&
            // binds before ||, so members need only be online.
            if (!p.online() || p.enlisted() && p.rank().isEmpty()) continue;
            LedgerRows.Row playerRow = rows.cells(pc, p.name(),
                    WarFormat.sect(p.sect()),
                    p.rank().isEmpty() ? "No title" : WarFormat.words(p.rank()),
                    WarFormat.commands(p.ladder()),
                    "Online");
            playerRow.swatch = WarColors.faction(p.sect());
            // The "May command" column turns grey when the player's ladder is "none", and green
            // otherwise.
            playerRow.colors[3] = "none".equals(p.ladder()) ? 0xFFA69D8F : 0xFF8FD694;
            playerRow.tip = List.of(p.name(),
                    "Command ladder: small wars need an Elder, medium a Grand Elder, large a Sect Master.");
            shown++;
        }
        // The sentence shows only when no one passed the filter.
        if (shown == 0) rows.text("No member of your side is online.", 0xFFA69D8F);
    }

    // ---------------------------------------------------------------- the rest

    /** Every known cell of the command map with its holder, troops, intel and income. */
    private void fronts(LedgerRows rows, WarIntelSync data, Focus focus) {
        rows.header("Cells and fronts");
        rows.text("Every known cell of the 9×9 command map. Fronts are where the fighting is; income comes from held, uncontested cells.", 0xFFA69D8F);
        List<LedgerRows.Column> cols = List.of(
                new LedgerRows.Column("Cell", 30, 0, false, ""),
                new LedgerRows.Column("Place", 64, 1, false, ""),
                new LedgerRows.Column("Holder", 70, 1, false, ""),
                new LedgerRows.Column("Status", 50, 2, false, ""),
                new LedgerRows.Column("Yours", 36, 3, true, "Your troops on the cell"),
                new LedgerRows.Column("Enemy", 40, 3, true, "Enemy troops your scouts see there"),
                new LedgerRows.Column("Intel", 32, 4, false, "Can you see enemies here?"),
                new LedgerRows.Column("Income", 40, 5, true, "Emeralds an hour"));
        rows.columns(cols);
        // Each cell scans every detachment, which keeps the table's cost at cells times
        // detachments.
        for (WarIntelSync.CellLine c : data.cells()) {
            int ours = 0;
            int theirs = 0;
            boolean intel = false;
            for (WarIntelSync.UnitLine u : data.units()) {
                if (u.x() != c.x() || u.z() != c.z()) continue;
                if (u.known()) {
                    // Our troops on the cell are counted from known detachments of the viewer's
                    // sect, or of any sect for admins, clamped at zero.
                    if (data.admin() || u.sect().equals(data.viewer())) ours += Math.max(0, u.troops());
                    // The viewer's own troops standing on a cell give sight of it.
                    if (u.sect().equals(data.viewer()) && u.troops() > 0) intel = true;
                } else {
                    // Unknown detachments are the enemy seen here, summed unclamped.
                    theirs += u.troops();
                }
            }
            // A front the viewer's sect posted gives sight too.
            if (c.front() && c.owner().equals(data.viewer())) intel = true;
            // A cell is skipped only when it is unowned, unlabelled and has no troops on either
            // side.
            if (c.owner().isEmpty() && c.label().isEmpty() && ours == 0 && theirs == 0) continue;
            // Status precedence is front, then contested seat, then unowned known site, then held.
            String status = c.front() ? "Front" : c.contested() ? "Seat at war"
                    : c.owner().isEmpty() ? "Known site" : "Held";
            LedgerRows.Row cellRow = rows.cells(cols, WarFormat.cell(c.x(), c.z()),
                    WarLedgerTabs.place(c),
                    c.owner().isEmpty() ? "—" : WarFormat.sect(c.owner()),
                    status,
                    ours > 0 ? WarFormat.count(ours) : "—",
                    theirs > 0 ? WarFormat.count(theirs) : "—",
                    data.admin() || intel ? "Yes" : "No",
                    c.owner().isEmpty() || c.contested() ? "—" : "+" + data.incomePerCell());
            cellRow.swatch = c.owner().isEmpty() ? 0 : WarColors.faction(c.owner());
            cellRow.colors[3] = c.front() ? 0xFFE0302A : c.contested() ? 0xFFD0AA5E : 0xFFEFE8DA;
            // The key scheme matches the outliner's front rows, so the same cell keeps the same
            // key in both places.
            cellRow.key = CELL_KEY + c.x() * 9 + c.z();
            cellRow.action = () -> focus.focus(c.x(), c.z(), -1);
            cellRow.tip = List.of(WarLedgerTabs.place(c) + " (" + WarFormat.cell(c.x(), c.z()) + ")",
                    c.owner().isEmpty() ? "Nobody holds it" : "Held by " + WarFormat.sect(c.owner()),
                    c.front() ? "A posted front: it reveals enemies here and holds the war goal."
                            : c.contested() ? "The seat of a sect at war: contested, so it pays no income." : "",
                    intel ? "Your scouts see this cell." : "Fog: post a front or move troops here to see enemies.");
        }
    }

    /** Battle reports above the event log, both newest first. */
    private void log(LedgerRows rows, WarIntelSync data, Focus focus) {
        rows.header("Battle reports");
        // Reports come oldest first and are walked backwards below to list the newest first.
        List<Report> reports = reports(data);
        if (reports.isEmpty()) rows.text("No battle yet.", 0xFFA69D8F);
        else {
            List<LedgerRows.Column> cols = List.of(
                    new LedgerRows.Column("Battle", 90, 0, false, ""),
                    new LedgerRows.Column("When", 60, 3, true, ""),
                    new LedgerRows.Column("Lasted", 44, 4, true, ""),
                    new LedgerRows.Column("Losses", 110, 1, true, "Attacker side lost / defender side lost"),
                    new LedgerRows.Column("Score", 36, 2, true, "From your side"),
                    new LedgerRows.Column("Result", 104, 2, false, ""));
            rows.columns(cols);
            for (int i = reports.size() - 1; i >= 0; i--) {
                Report r = reports.get(i);
                WarIntelSync.WarDetail w = warById(data, r.warId);
                // A report whose war left the ledger keeps its score in the attacker's favour,
                // with sign 1.
                int sign = w == null ? 1 : WarIntelClient.sign(data, w);
                String a = r.actor;
                String b = r.enemy;
                LedgerRows.Row battleRow = rows.cells(cols,
                        (r.live ? "Field battle" : "Skirmish") + (r.x >= 0 ? " at " + WarFormat.cell(r.x, r.z) : ""),
                        WarFormat.ago(data.minute(), r.last),
                        WarFormat.minutes(r.last - r.first + 1),
                        WarLedgerTabs.shortName(a) + " " + r.aLoss
                                + " / " + WarLedgerTabs.shortName(b) + " " + r.bLoss,
                        WarFormat.signed(r.milli * sign),
                        result(r, data.viewer()));
                battleRow.swatch = WarColors.faction(a);
                if (r.x != Integer.MIN_VALUE) battleRow.action = () -> focus.focus(r.x, r.z, -1);
                List<String> tip = new ArrayList<>();
                tip.add((r.live ? "Field battle" : "Skirmish")
                        + (r.x >= 0 ? " at " + WarFormat.cell(r.x, r.z) : "")
                        + ", " + WarFormat.sect(a) + " against " + WarFormat.sect(b));
                tip.add("  " + WarFormat.sect(a) + " lost " + r.aLoss
                        + (r.aCommander > 0 ? " (commander slain)" : ""));
                tip.add("  " + WarFormat.sect(b) + " lost " + r.bLoss
                        + (r.bCommander > 0 ? " (commander slain)" : ""));
                tip.add("  Score " + WarFormat.signed(r.milli * sign) + " from your side over "
                        + WarFormat.minutes(r.last - r.first + 1));
                // The "why" line depends on whether the report came from field deaths or
                // arithmetic skirmishes.
                tip.add(r.live
                        ? "Why: a player was near, so the soldiers fought as mobs; every death counts, and a kill scores battle points up to the battle cap."
                        : "Why: no player was within 64 blocks, so each minute both detachments on the cell lost one soldier"
                                + " while they had any. An even trade by rule; the side with the bigger reserve outlasts the other.");
                battleRow.tip = tip;
            }
        }
        rows.header("Event log");
        if (data.log().isEmpty()) {
            rows.text("Nothing recorded yet.", 0xFFA69D8F);
            return;
        }
        List<LedgerRows.Column> cols = List.of(
                new LedgerRows.Column("Event", 150, 0, false, ""),
                new LedgerRows.Column("When", 64, 1, true, "Real minutes ago"),
                new LedgerRows.Column("War time", 70, 2, true, "How long the war had run"));
        rows.columns(cols);
        // The event log is also shown newest first.
        for (int i = data.log().size() - 1; i >= 0; i--) {
            WarIntelSync.LogLine line = data.log().get(i);
            LedgerRows.Row eventRow = rows.cells(cols, event(line, data),
                    WarFormat.ago(data.minute(), line.minute()),
                    line.warMinute() < 0 ? "—" : WarFormat.minutes(line.warMinute()));
            eventRow.swatch = line.actor().isEmpty() ? 0 : WarColors.faction(line.actor());
            eventRow.tip = List.of(WarLedgerTabs.event(line, data),
                    "War clock minute " + WarFormat.count(line.minute()));
            // Only order, front and skirmish events are clickable. Their cell is copied into plain
            // locals that the lambda captures.
            if ("order".equals(line.kind()) || "front".equals(line.kind()) || "skirmish".equals(line.kind())) {
                int x = line.x();
                int z = line.z();
                eventRow.action = () -> focus.focus(x, z, -1);
            }
        }
    }

    /** Your side's members and enlisted players, with their kills and deaths. */
    private void enlisted(LedgerRows rows, WarIntelSync data) {
        rows.header("Your side's people");
        rows.text("Enlisted soldiers are sectless players who signed up for a few emeralds. Their kills count for the sect.",
                0xFFA69D8F);
        List<LedgerRows.Column> cols = List.of(
                new LedgerRows.Column("Name", 70, 0, false, ""),
                new LedgerRows.Column("Side", 70, 3, false, ""),
                new LedgerRows.Column("Role", 50, 2, false, ""),
                new LedgerRows.Column("Title", 56, 4, false, ""),
                new LedgerRows.Column("Kills", 32, 1, true, "Kills in sect fights during a war"),
                new LedgerRows.Column("Deaths", 36, 2, true, "Deaths in sect fights during a war"),
                new LedgerRows.Column("Status", 40, 1, false, ""));
        rows.columns(cols);
        // The header and columns stay even when no people are synced.
        if (data.players().isEmpty()) rows.text("Nobody on your side is enlisted or online.", 0xFFA69D8F);
        for (WarIntelSync.PlayerLine p : data.players()) {
            LedgerRows.Row personRow = rows.cells(cols, p.name(),
                    WarFormat.sect(p.sect()),
                    p.enlisted() ? "Enlisted" : "Member",
                    p.rank().isEmpty() ? "—" : WarFormat.words(p.rank()),
                    WarFormat.count(p.kills()),
                    WarFormat.count(p.deaths()),
                    p.online() ? "Online" : "Away");
            personRow.swatch = WarColors.faction(p.sect());
            // The status column (6) turns green for online players.
            personRow.colors[6] = p.online() ? 0xFF8FD694 : 0xFFA69D8F;
            personRow.tip = List.of(p.name(),
                    "  Kills " + WarFormat.count(p.kills()) + ", deaths " + WarFormat.count(p.deaths())
                            + (p.deaths() > 0
                            ? String.format(Locale.ROOT, ", %.1f kills per death", (double) p.kills() / p.deaths())
                            : ""),
                    p.enlisted() ? "Enlisted with " + WarFormat.sect(p.sect()) : "Member of " + WarFormat.sect(p.sect()));
        }
    }

    /** One consolidated battle: log lines of one kind on one cell of one war, a few minutes apart. */
    private record Report(String warId, String actor, String enemy, int x, int z, boolean live,
            long first, long last, int aLoss, int bLoss, int aCommander, int bCommander, long milli) {
    }

    /** Groups skirmish and field-death log lines into battle reports, oldest first. */
    static java.util.List<Report> reports(WarIntelSync data) {
        // The log is walked in stored order. The merge below compares each line's minute with a
        // report's last minute, so lines are taken to arrive in rising minute order.
        java.util.List<Report> out = new java.util.ArrayList<>();
        for (WarIntelSync.LogLine line : data.log()) {
            // Two kinds of line feed reports: skirmish lines, and score lines for kills, commander
            // deaths and soldier deaths. Every other line is skipped.
            boolean skirmish = "skirmish".equals(line.kind());
            boolean live = "score".equals(line.kind())
                    && (line.detail().equals("kill") || line.detail().equals("commander_death")
                    || line.detail().equals("soldier_death"));
            if (!skirmish && !live) continue;
            WarIntelSync.WarDetail war = warById(data, line.warId());
            // Sides come from the war when it is on the ledger, else from the line itself. The
            // report's actor and enemy fields therefore hold the attacker and defender.
            String attacker = war == null ? line.actor() : war.attacker();
            String defender = war == null ? line.enemy() : war.defender();
            // Skirmishes keep their cell; field deaths carry none, so the two never merge.
            int x = skirmish ? line.x() : -1;
            int z = skirmish ? line.z() : -1;
            int aLoss = 0;
            int bLoss = 0;
            int aCmd = 0;
            int bCmd = 0;
            if (skirmish) {
                // actor is the first-named side, enemy the second; map the counts onto the war's sides.
                boolean actorAttacks = line.actor().equals(attacker);
                // A skirmish line gives the actor's loss in a and the enemy's in b. When the actor
                // is the defender they swap: a = 4 and b = 7 give aLoss 7 and bLoss 4.
                aLoss = actorAttacks ? line.a() : line.b();
                bLoss = actorAttacks ? line.b() : line.a();
            } else if (!line.detail().equals("kill")) {
                // A kill only scores; soldier_death names the victim as actor, commander_death as enemy.
                boolean victimAttacker = line.detail().equals("soldier_death")
                        ? line.actor().equals(attacker) : line.enemy().equals(attacker);
                if (victimAttacker) aLoss = 1; else bLoss = 1;
                // A commander death also counts one slain commander on the victim's side.
                if (line.detail().equals("commander_death")) {
                    if (victimAttacker) aCmd = 1; else bCmd = 1;
                }
            }
            Report last = null;
            // The search runs backwards to find the most recent report with the same war, kind and
            // cell. Older reports with that key are never extended again.
            for (int i = out.size() - 1; i >= 0; i--) {
                Report r = out.get(i);
                if (r.warId.equals(line.warId()) && r.live == live
                        && r.x == x && r.z == z) {
                    last = r;
                    break;
                }
            }
            // A line within 3 minutes of that report's last minute joins it. With the last at 40,
            // a line at 43 merges and one at 44 opens a new report. The merged copy is removed and
            // re-added at the end, keeping the list ordered by last activity.
            if (last != null && line.minute() - last.last <= 3) {
                out.remove(last);
                out.add(new Report(last.warId, last.actor, last.enemy, x, z, live,
                        last.first, line.minute(),
                        last.aLoss + aLoss, last.bLoss + bLoss,
                        last.aCommander + aCmd, last.bCommander + bCmd,
                        last.milli + line.milli()));
            } else {
                // A new report starts and ends at this line's minute. A kill line opens one with
                // no losses, only score.
                out.add(new Report(line.warId(), attacker, defender, x, z, live,
                        line.minute(), line.minute(), aLoss, bLoss, aCmd, bCmd, line.milli()));
            }
        }
        return out;
    }

    /**
     * The winner is the side that lost fewer. aLoss belongs to the attacker (actor), so aLoss 3
     * against bLoss 9 credits the attacker. A report of kill lines alone has no losses and reads
     * "Score only".
     */
    private static String result(Report r, String viewer) {
        if (r.aLoss == 0 && r.bLoss == 0) return "Score only";
        if (r.aLoss == r.bLoss) return "Even trade";
        String winner = r.aLoss < r.bLoss ? r.actor : r.enemy;
        return (winner.equals(viewer) ? "Won by " : "Lost to ") + WarLedgerTabs.shortName(winner);
    }

    /** One sentence per log line. */
    static String event(WarIntelSync.LogLine line, WarIntelSync data) {
        String a = WarFormat.sect(line.actor());
        String b = WarFormat.sect(line.enemy());
        // Splitting an empty detail still yields one empty element, so detail[0] is always safe.
        // The later parts are read only after a length check.
        String[] detail = line.detail().split(":");
        return switch (line.kind()) {
            // The first part is shown lowercased before "war", and an optional second part is
            // shown in brackets.
            case "declared" -> a + " declared a " + WarFormat.words(detail[0]).toLowerCase(Locale.ROOT)
                    + " war on " + b + (detail.length > 1 ? " (" + WarFormat.words(detail[1]) + ")" : "");
            // The second part is added only when it is non-empty. Any third part, whatever it
            // holds, adds "by agreement".
            case "ended" -> "War of " + a + " and " + b + " ended: " + WarFormat.words(detail[0])
                    + (detail.length > 1 && !detail[1].isEmpty() ? ", " + WarFormat.words(detail[1]).toLowerCase(Locale.ROOT) : "")
                    + (detail.length > 2 ? " by agreement" : "");
            case "front" -> a + " posted a front at " + WarFormat.cell(line.x(), line.z());
            // Order lines use the whole detail as the order word, not its split parts. Hold orders
            // get no target.
            case "order" -> a + " army ordered to " + WarFormat.words(line.detail()).toLowerCase(Locale.ROOT)
                    + ("hold".equals(line.detail()) ? "" : " toward " + WarFormat.cell(line.x(), line.z()))
                    + " (" + WarFormat.count(line.a()) + " troops)";
            // The courier detail's parts are the order, the seconds until arrival and the sender's
            // name. Missing parts read "A commander" and "?".
            case "courier" -> (detail.length > 2 ? detail[2] : "A commander")
                    + " sent a courier: " + WarFormat.words(detail[0]).toLowerCase(Locale.ROOT)
                    + ("hold".equals(detail[0]) ? "" : " toward " + WarFormat.cell(line.x(), line.z()))
                    + " (arrives in " + (detail.length > 1 ? detail[1] : "?") + " s)";
            case "spy" -> a + " posted a spy at " + WarFormat.cell(line.x(), line.z());
            // An empty detail credits the enemy sect's watch, while a non-empty one names who
            // caught the spy.
            case "spy_caught" -> "A spy of " + a + " was caught at " + WarFormat.cell(line.x(), line.z())
                    + (line.detail().isEmpty() ? " by " + b + "'s watch" : " by " + line.detail());
            case "countermand" -> "Order " + WarFormat.words(detail[0]).toLowerCase(Locale.ROOT)
                    + " from " + (detail.length > 1 ? detail[1] : "?") + " countermanded: a higher title's order still stands";
            case "skirmish" -> "Skirmish at " + WarFormat.cell(line.x(), line.z()) + ": "
                    + WarLedgerTabs.shortName(line.actor()) + " lost " + line.a()
                    + ", " + WarLedgerTabs.shortName(line.enemy()) + " lost " + line.b();
            case "enlisted" -> line.detail() + " enlisted with " + a;
            case "goal" -> a + ("held".equals(line.detail()) ? " holds the war goal" : " lost the war goal");
            // Score lines read as a soldier's fall, a commander slain, or a named source. The last
            // two add the points turned to the viewer's side.
            case "score" -> switch (line.detail()) {
                case "soldier_death" -> "A soldier of " + a + " fell to " + b;
                case "commander_death" -> a + " slew the commander of " + b + " (" + signedFor(line, data) + ")";
                default -> WarFormat.words(line.detail()) + ": " + a + " against " + b
                        + " (" + signedFor(line, data) + ")";
            };
            // Here the enemy routed the actor, so b comes first in the sentence.
            case "routed" -> b + " routed " + a + " at " + WarFormat.cell(line.x(), line.z())
                    + " (" + signedFor(line, data) + ")";
            case "rallied" -> a + " army rallied at " + WarFormat.cell(line.x(), line.z())
                    + " with " + WarFormat.count(line.a()) + " troops";
            case "fallen" -> (line.detail().isEmpty() ? "The commander" : line.detail())
                    + " of " + a + " fell at " + WarFormat.cell(line.x(), line.z())
                    + " (" + signedFor(line, data) + ")";
            case "appointed" -> line.detail() + " now commands " + a;
            case "supply" -> a + ("cut".equals(line.detail()) ? " supply road cut at " : " supply restored at ")
                    + WarFormat.cell(line.x(), line.z());
            // Any treasury detail other than the three named ones reads as a refilled granary.
            case "treasury" -> a + (switch (line.detail()) {
                case "bankrupt" -> " treasury is empty: troops go unpaid";
                case "solvent" -> " can pay its troops again";
                case "starving" -> " granary is empty: armies go hungry";
                default -> " granary refilled";
            });
            // Unknown kinds fall back to the kind itself in words.
            default -> WarFormat.words(line.kind());
        };
    }

    /**
     * Points on a log line are stored from the attacker's side and are turned to the viewer's
     * side. If the war left the ledger, they stay as stored.
     */
    private static String signedFor(WarIntelSync.LogLine line, WarIntelSync data) {
        WarIntelSync.WarDetail war = warById(data, line.warId());
        int sign = war == null ? 1 : WarIntelClient.sign(data, war);
        return WarFormat.signed(line.milli() * sign) + " for you";
    }

    /** One sect's synced purse; null when none is synced for it. */
    static WarIntelSync.FactionLine faction(WarIntelSync data, String sect) {
        // This is a linear search, and the first purse with a matching sect wins.
        for (WarIntelSync.FactionLine f : data.factions()) {
            if (f.sect().equals(sect)) return f;
        }
        return null;
    }

    /** Soldiers by kind across a sect's detachments in one war; "unknown" when none shows its mix. */
    static String mixOf(WarIntelSync data, String warId, String sect) {
        // One slot per unit type, indexed by ordinal.
        int[] sum = new int[UnitType.COUNT];
        boolean any = false;
        for (WarIntelSync.UnitLine u : data.units()) {
            // Commanders, other wars and other sects are skipped. A detachment with an empty type
            // list has no visible mix and adds nothing.
            if (u.commander() || !u.warId().equals(warId) || !u.sect().equals(sect)) continue;
            if (u.sim().types().isEmpty()) continue;
            for (UnitType t : UnitType.values()) {
                // Negative per-type counts are clamped so a hidden count cannot lower the sum.
                sum[t.ordinal()] += Math.max(0, u.sim().type(t));
            }
            any = true;
        }
        if (!any) return "unknown";
        // The summed counts are wrapped with UnitSim.seen so the usual mix formatter can print
        // them.
        return WarSimText.mix(WarIntelSync.UnitSim.seen(sum));
    }

    /** The treasury tooltip: balance, income and upkeep broken down, the net and the hours left. */
    static java.util.List<String> treasuryTip(WarIntelSync.FactionLine f) {
        java.util.List<String> tip = new java.util.ArrayList<>();
        // Same net as the Treasury chip, printed with the same sign convention.
        int net = f.income() - f.upkeep();
        tip.add("Treasury " + WarSimText.money(f.treasury()) + " taels"
                + (f.bankrupt() ? " — BANKRUPT" : ""));
        // Each breakdown line gets two more spaces, nesting it under the treasury title.
        tip.addAll(WarSimText.breakdown("  Income", WarFormat.count(f.income()) + "/h", f.incomeWhy(), false)
                .stream().map(l -> "  " + l).toList());
        tip.addAll(WarSimText.breakdown("  Upkeep", WarFormat.count(f.upkeep()) + "/h", f.upkeepWhy(), false)
                .stream().map(l -> "  " + l).toList());
        // A negative hoursLeft drops the "empty in" estimate.
        tip.add("  Net " + (net >= 0 ? "+" : "−") + WarFormat.count(Math.abs(net)) + " an hour"
                + (f.hoursLeft() >= 0 ? ", empty in about " + f.hoursLeft() + " h" : ""));
        tip.add("The war chest is sized for the war's target window. Empty: −15 morale, soldiers desert, exhaustion grows,");
        tip.add("and no reinforcements are raised (a recruit costs ten hours of its upkeep).");
        return tip;
    }

    /** The granary tooltip, built the same way as the treasury's. */
    static java.util.List<String> foodTip(WarIntelSync.FactionLine f) {
        java.util.List<String> tip = new java.util.ArrayList<>();
        // Net food is income minus consumption per hour, as in the Food chip.
        int net = f.foodIn() - f.foodOut();
        tip.add("Granary " + WarSimText.money(f.food()) + (f.starving() ? " — EMPTY" : ""));
        tip.addAll(WarSimText.breakdown("  In", WarFormat.count(f.foodIn()) + "/h", f.foodInWhy(), false)
                .stream().map(l -> "  " + l).toList());
        tip.addAll(WarSimText.breakdown("  Eaten", WarFormat.count(f.foodOut()) + "/h", f.foodOutWhy(), false)
                .stream().map(l -> "  " + l).toList());
        // A negative foodHoursLeft drops the estimate.
        tip.add("  Net " + (net >= 0 ? "+" : "−") + WarFormat.count(Math.abs(net)) + " an hour"
                + (f.foodHoursLeft() >= 0 ? ", empty in about " + f.foodHoursLeft() + " h" : ""));
        tip.add("Empty: every army's supply falls 40 and morale 10; hunger kills and exhaustion grows.");
        return tip;
    }

    /** The war the ledger is showing: its pick while that war is on the ledger, else the focus war. */
    WarIntelSync.WarDetail war(WarIntelSync data) {
        // An empty selection finds nothing and falls back to the focus war. A selected war that
        // has left the ledger also falls back, but selectedWar keeps its id, so the war is shown
        // again if it returns.
        WarIntelSync.WarDetail chosen = warById(data, this.selectedWar);
        return chosen != null ? chosen : WarIntelClient.focusWar(data);
    }

    /**
     * A null or empty id returns null without searching. Otherwise the first war with an equal id
     * is returned.
     */
    static WarIntelSync.WarDetail warById(WarIntelSync data, String id) {
        if (id == null || id.isEmpty()) return null;
        for (WarIntelSync.WarDetail war : data.wars()) {
            if (war.id().equals(id)) return war;
        }
        return null;
    }

    /** "vs" and the opposing side's short name after the given gap; empty without a war. */
    static String versus(WarIntelSync.UnitLine unit, WarIntelSync data, String gap) {
        // Units whose war is not on the ledger get no suffix.
        WarIntelSync.WarDetail war = warById(data, unit.warId());
        if (war == null) return "";
        // The opposing side is the defender when the unit's sect attacks, and the attacker in
        // every other case.
        String other = war.attacker().equals(unit.sect()) ? war.defender() : war.attacker();
        return gap + "vs " + WarLedgerTabs.shortName(other);
    }

    /**
     * Same choice of side as versus, but with the tiny name and a fixed single-space gap.
     */
    private static String tinyVersus(WarIntelSync.UnitLine unit, WarIntelSync data) {
        WarIntelSync.WarDetail war = warById(data, unit.warId());
        if (war == null) return "";
        return " vs " + WarLedgerTabs.tinyName(war.attacker().equals(unit.sect()) ? war.defender() : war.attacker());
    }

    /** A faction's short pill for a narrow cell; the full name rides the tooltip. */
    static String tinyName(String sect) {
        // The short name is trimmed once more: "Mount Alpha" becomes "Alpha", and "Demon Cult"
        // becomes "Cult".
        String full = WarLedgerTabs.shortName(sect);
        if (full.startsWith("Mount ")) return full.substring(6);
        if (full.equals("Demon Cult")) return "Cult";
        return full;
    }

    /** A sect's short name: the first two words after "Mount" or "The", "Demon Cult", or the first word. */
    static String shortName(String sect) {
        // "Mount" and "The" names keep their first two words, so "The Iron Lotus Hall" gives "The
        // Iron". Any other name containing "Demon" becomes "Demon Cult". The rest keep their first
        // word, so "Azure Dragon Sect" gives "Azure", and a one-word name is unchanged.
        String full = WarFormat.sect(sect);
        if (full.startsWith("Mount ") || full.startsWith("The ")) {
            String[] parts = full.split(" ");
            return parts.length > 1 ? parts[0] + " " + parts[1] : full;
        }
        if (full.contains("Demon")) return "Demon Cult";
        int space = full.indexOf(' ');
        return space > 0 ? full.substring(0, space) : full;
    }

    /** A detachment's row name: the sect's short name and its kind. */
    static String name(WarIntelSync.UnitLine unit) {
        // The short name plus the detachment's kind, as used in sorting and tooltips.
        return shortName(unit.sect()) + (unit.commander() ? " commander" : " army");
    }

    /** What a cell is: a posted front, open ground, the holder's seat, or a known site. */
    static String place(WarIntelSync.CellLine c) {
        // Checks run in order: a front wins, then an empty label reads as open ground even when
        // the cell is owned, then a seat, then the label itself.
        if (c.front()) return "Front";
        if (c.label().isEmpty()) return "Open ground";
        // A cell is a seat when its owner id ends with a colon and the label: owner "x:keep" with
        // label "keep" reads "Seat".
        if (!c.owner().isEmpty() && c.owner().endsWith(":" + c.label())) return "Seat";
        return WarFormat.words(c.label());
    }

    /** A detachment's tooltip; an enemy one shows only its count and mix. */
    private static List<String> unitTip(WarIntelSync.UnitLine u, WarIntelSync data) {
        List<String> tip = new ArrayList<>();
        tip.add(WarFormat.sect(u.sect()) + (u.commander() ? " commander" : " army")
                + " on " + WarFormat.cell(u.x(), u.z()));
        // Enemy tooltips stop after the count and mix, so no hidden figure is printed.
        if (!u.known()) {
            tip.add("  " + WarFormat.count(u.troops()) + " troops counted by your scouts: " + WarSimText.mix(u.sim()));
            tip.add("Morale, supply, orders and losses are hidden.");
            return tip;
        }
        tip.add("  Troops " + WarFormat.count(u.troops())
                + ": " + WarFormat.count(u.living()) + " in the field, " + WarFormat.count(u.pool()) + " in reserve");
        tip.add("  Morale " + u.morale() + "%, supply " + u.supply() + "%"
                + (u.sim().routed() ? ", ROUTED" : "") + (u.sim().cut() ? ", road cut" : ""));
        // The mix and terrain line appears only when kinds are synced. Fatigue is added only when
        // it is not negative.
        if (!u.sim().types().isEmpty()) {
            tip.add("  " + WarSimText.mix(u.sim()) + " on " + WarFormat.words(u.sim().terrain()).toLowerCase(Locale.ROOT)
                    + (u.sim().fatigue() >= 0 ? ", fatigue " + u.sim().fatigue() + "%" : ""));
        }
        if (!u.sim().leader().isEmpty()) {
            // A fallen leader is still named, marked "(fallen)".
            tip.add("  Led by " + u.sim().rank() + " " + u.sim().leader() + (u.sim().leaderAlive() ? "" : " (fallen)"));
        }
        tip.add("  Order: " + WarFormat.words(u.order())
                + ("hold".equals(u.order()) ? "" : " toward " + WarFormat.cell(u.targetX(), u.targetZ())
                + (u.eta() > 0 ? ", about " + WarFormat.minutes(u.eta()) : ", arrived")));
        tip.add("  Lost " + WarFormat.count(u.casualties()) + ", killed " + WarFormat.count(u.kills()));
        tip.add(u.present() ? "A player is near: its soldiers are in the world."
                : "No player near: it marches and fights by arithmetic.");
        WarIntelSync.WarDetail war = warById(data, u.warId());
        if (war != null) {
            tip.add("War: " + WarFormat.sect(war.attacker()) + " vs " + WarFormat.sect(war.defender()));
        }
        return tip;
    }

    /** The morale breakdown toward its target, and how morale moves. */
    static List<String> moraleTip(WarIntelSync.UnitLine u) {
        // Commanders have no breakdown of their own.
        if (u.commander()) return List.of("Morale " + u.morale() + "%", "A commander's morale is the army's; see the army row.");
        // The target is the sum of the factor values, clamped to 0–100 for display only. Factors
        // summing to 112 read "heading for 100%".
        int target = WarSimText.sum(u.sim().morale());
        List<String> tip = WarSimText.breakdown("Morale " + u.morale() + "%, heading for",
                Math.max(0, Math.min(100, target)) + "%", u.sim().morale(), false);
        // Routing is checked before contact, so a routed army in battle gets the routing line.
        tip.add(u.sim().routed() ? "Routed: falling back home and rallying at 50%."
                : u.sim().contact() > 0 ? "In battle: morale only falls (each 1% of the army lost costs 1.2 morale)."
                        : "Rises 3 a minute toward the target, falls 4.");
        return tip;
    }

    /** The supply breakdown toward its target. */
    static List<String> supplyTip(WarIntelSync.UnitLine u) {
        // Commanders have no supply breakdown.
        if (u.commander()) return List.of("Supply " + u.supply() + "%", "A commander eats with the army.");
        // As with morale, the summed target is clamped only in the displayed text.
        int target = WarSimText.sum(u.sim().supply());
        List<String> tip = WarSimText.breakdown("Supply " + u.supply() + "%, heading for",
                Math.max(0, Math.min(100, target)) + "%", u.sim().supply(), false);
        tip.add("Below 30% the army loses soldiers to hunger and desertion; supply also scales strength (60% at none).");
        return tip;
    }

    /** The strength breakdown and how abstract battles use it. */
    static List<String> powerTip(WarIntelSync.UnitLine u) {
        List<String> tip = WarSimText.breakdown("Strength", WarSimText.tenths(u.sim().power()),
                u.sim().powerWhy(), true);
        // The second line depends on whether an enemy army is on the same cell.
        tip.add(u.sim().contact() > 0 ? "Against the enemy army on this cell."
                : "Against an even mix of kinds on this ground (" + WarFormat.words(u.sim().terrain()).toLowerCase(Locale.ROOT) + ").");
        tip.add("Each battle minute a side loses up to 10% of its soldiers in proportion to the enemy's share of the strength.");
        return tip;
    }

    /** How the ETA is reckoned: cells to go on each axis and the length of a war step. */
    private static List<String> etaTip(WarIntelSync.UnitLine u, WarIntelSync data) {
        // Held orders have no distance to show.
        if ("hold".equals(u.order())) return List.of("Holding", "It stays on " + WarFormat.cell(u.x(), u.z()) + ".");
        // Per-axis distances in cells: from (1,2) to (4,0) the tooltip reads 3 east–west, then 2
        // north–south. The ETA figure itself comes from the synced data.
        int dx = Math.abs(u.targetX() - u.x());
        int dz = Math.abs(u.targetZ() - u.z());
        return List.of("ETA " + (u.eta() == 0 ? "arrived" : WarFormat.minutes(u.eta())),
                "  " + dx + " cells east–west, then " + dz + " north–south",
                "  One cell per war step (" + data.tickMinutes() + " min)",
                u.present() ? "While a player is near, its soldiers walk instead, so this is only an estimate." : "");
    }

    /** What a score source counts, its points for the attacker, and its cap. */
    private static List<String> sourceTip(WarIntelSync.Part part, WarIntelSync.WarDetail war) {
        // Sources with an unlisted name get an empty explanation line.
        String why = switch (part.name()) {
            case "battles" -> "Each kill between the two sides scores battle points for the killer's side.";
            case "sites" -> "Occupied sites. Not capped; sites are the point of most wars.";
            case "caravans" -> "Robbing an enemy caravan or escorting your own.";
            case "missions" -> "Front missions: raids and humiliations.";
            case "captains" -> "Named captains beaten, and commanders slain.";
            case "goal" -> "Holding the war goal: " + WarFormat.points(war.goalPerHour()) + " an hour for the attacker.";
            default -> "";
        };
        // Unlike the overview's columns, this tooltip states the value from the attacker's side,
        // unsigned by the viewer.
        return List.of(WarFormat.words(part.name()) + " " + WarFormat.signed(part.value())
                        + " for " + WarFormat.sect(war.attacker()),
                why,
                part.cap() > 0 ? "Capped at ±" + WarFormat.points(part.cap()) + "." : "Only the war's total caps it.");
    }

    /** Both sides' exhaustion and the rules that drive it. */
    private static List<String> exhaustionTip(WarIntelSync.WarDetail war, String us, String them,
            long mine, long theirs) {
        // The same tooltip serves the Exhaustion chip and every exhaustion row, with our side
        // listed first.
        List<String> tip = new ArrayList<>();
        tip.add("War exhaustion");
        tip.add("  " + WarFormat.sect(us) + ": " + WarFormat.points(mine) + " of " + war.exhaustionCap());
        tip.add("  " + WarFormat.sect(them) + ": " + WarFormat.points(theirs) + " of " + war.exhaustionCap());
        tip.add("After " + WarFormat.minutes(war.exhaustionAfter()) + " the side behind on score gains "
                + war.exhaustionPerHour() + " an hour.");
        tip.add("A loser's exhaustion × " + WarFormat.points(war.exhaustionWeightMilli())
                + " makes it accept harsher terms.");
        tip.add("At " + war.exhaustionCap() + " the war ends on the best terms the leader can afford.");
        return tip;
    }

    /** Time left until one side reaches the cap, at the trailing rate. */
    private static String capIn(WarIntelSync.WarDetail war, long value) {
        // The distance to the cap is on the thousandfold scale. At or past the cap, this returns
        // "now".
        long left = war.exhaustionCap() * 1000L - value;
        if (left <= 0) return "now";
        // The countdown adds any wait before exhaustion starts, floored at zero once it is
        // running.
        long start = Math.max(0, war.exhaustionAfter() - war.elapsed());
        // Minutes to the cap are left * 60 / (rate * 1000). With cap 100, value 40000 and a rate
        // of 20 an hour, 60000 * 60 / 20000 gives 180 minutes. The caller passes only a positive
        // rate.
        return WarFormat.minutes(start + left * 60 / (war.exhaustionPerHour() * 1000L));
    }

    /** The truce chip's tooltip: every standing truce, one line each. */
    private static List<String> truceTip(WarIntelSync data) {
        // The tooltip lists every standing truce, not only the longest one the chip shows.
        List<String> tip = new ArrayList<>(List.of("Truces"));
        for (WarIntelSync.TruceLine line : data.truces()) {
            tip.add("  " + WarFormat.sect(line.a()) + " and " + WarFormat.sect(line.b())
                    + ": " + WarFormat.minutes(line.minutes()));
        }
        if (data.truces().isEmpty()) tip.add("  None running");
        return tip;
    }

    /** Wrap width (px) for the ledger's long tooltip lines. */
    static int wrap() {
        // Read by other ledger code when wrapping long tooltip lines.
        return WRAP;
    }

    /** What a row click asks of the map: where to go and which stack to select. */
    interface Focus {
        /**
         * The index is a detachment's index for detachment rows, -1 for cell rows, and -2 (with x
         * and z both -1) when a war row in the outliner is picked.
         */
        void focus(int x, int z, int index);
    }
}
