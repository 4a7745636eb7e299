package com.syrobex.murimcraft.faction;

import com.syrobex.murimcraft.data.Faction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

/**
 * Everything about a player's standing, shaped for looking at rather than for keeping. What
 * standing means is decided by {@link Standing}.
 */
public final class FactionView {

    private FactionView() {}

    /** One line of the panel. */
    public record Row(Identifier faction, int color, int standing, Standing.Tier tier,
                      /** 0..1 within the tier, for a bar. */
                      float progress, Standing.Attitude attitude, boolean affiliated) {}

    /** One row per faction, in the order {@link Factions#all} gives them. */
    public static List<Row> of(Player player) {
        var factions = Factions.all(player.level().registryAccess());
        Standing s = Factions.get(player);
        Optional<Identifier> aff = Factions.affiliation(player);

        List<Row> rows = new ArrayList<>();
        // Rows follow the iteration order of the map that Factions.all returns.
        factions.forEach((id, f) -> rows.add(row(id, f, s, factions, aff)));
        return rows;
    }

    static Row row(Identifier id, Faction f, Standing s,
                   Map<Identifier, Faction> all, Optional<Identifier> aff) {
        int v = s.get(id);
        Standing.Tier t = s.tier(id);
        // affiliated is true only on the row whose id equals the affiliation.
        return new Row(id, f.color(), v, t, progress(v, t),
                s.attitude(id, all, aff), aff.filter(id::equals).isPresent());
    }

    /** Progress through {@code tier}, as a 0..1 fraction of the distance to the next one. */
    static float progress(int value, Standing.Tier tier) {
        Standing.Tier[] all = Standing.Tier.values();
        // This assumes tiers are declared in ascending order of from. The top tier ends at 1001.
        // For example, with tiers from 100 and 300, the value 200 gives 0.5. clamp keeps values
        // outside the tier inside 0..1.
        int to = tier.ordinal() + 1 < all.length ? all[tier.ordinal() + 1].from : 1001;
        return Math.clamp((float) (value - tier.from) / (to - tier.from), 0, 1);
    }
}
