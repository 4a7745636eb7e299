package com.syrobex.murimcraft.client.war;

import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.war.WarTableView;

import java.util.List;

/**
 * The faction-map relation taxonomy: how a holding's sect stands towards the
 * viewer's sect, with the color and label words used on the table.
 */
public enum TableRelations {

    OWN("Your", "Your Forces (Blue)", 0xFF3C78F0),
    ALLY("Allied", "Allies (Green)", 0xFF3FBF4A),
    ENEMY("Enemy", "Enemy (Red)", 0xFFD8332C),
    NEUTRAL("Neutral", "Neutral (Purple)", 0xFF9A5AD8);

    public final int color;
    /** Short label word, e.g. "Your". */
    public final String prefix;
    /** Legend text for the map key. */
    public final String legend;

    TableRelations(String prefix, String legend, int color) {
        this.prefix = prefix;
        this.legend = legend;
        this.color = color;
    }

    /** Troop-size class banding (table dots/panels/labels). */
    public static String sizeClass(int troops) {
        // Bands are inclusive: 12 troops is Small, 13 to 40 Medium, 41 or more Large.
        if (troops <= 12) return "Small";
        if (troops <= 40) return "Medium";
        return "Large";
    }

    /**
     * Classify a holding's sect vs the viewer: own sect, then at war with the
     * viewer, then formal MurimAlliance, then at war with one of the viewer's
     * enemies, else neutral.
     */
    public static TableRelations of(String viewerSect, String owner, List<WarTableView.WarLine> wars) {
        // A missing or empty owner or viewer sect is always neutral, before any war or alliance
        // lookup.
        if (owner == null || owner.isEmpty() || viewerSect == null || viewerSect.isEmpty()) {
            return NEUTRAL;
        }
        if (owner.equals(viewerSect)) {
            return OWN;
        }
        // Open war overrides a formal alliance.
        if (atWar(viewerSect, owner, wars)) {
            return ENEMY;
        }
        if (MurimAlliance.allied(viewerSect, owner)) {
            return ALLY;
        }
        // Enemy-of-my-enemy rule: the owner counts as allied when it is at war with any sect the
        // viewer is actively fighting.
        for (WarTableView.WarLine w : wars) {
            if (!active(w)) continue;
            // Picks the viewer's opponent from either side of the war line; null when the viewer
            // is not in it.
            String other = w.attacker().equals(viewerSect) ? w.defender()
                    : w.defender().equals(viewerSect) ? w.attacker() : null;
            if (other != null && atWar(owner, other, wars)) {
                return ALLY;
            }
        }
        return NEUTRAL;
    }

    /** Either side may be the attacker, so direction does not matter. */
    static boolean atWar(String a, String b, List<WarTableView.WarLine> wars) {
        for (WarTableView.WarLine w : wars) {
            if (!active(w)) continue;
            if ((w.attacker().equals(a) && w.defender().equals(b))
                    || (w.attacker().equals(b) && w.defender().equals(a))) {
                return true;
            }
        }
        return false;
    }

    private static boolean active(WarTableView.WarLine w) {
        // Only an end value of exactly "active" counts; any other value, including null, is
        // treated as over.
        return "active".equals(w.end());
    }
}
