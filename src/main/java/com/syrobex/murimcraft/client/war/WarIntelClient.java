package com.syrobex.murimcraft.client.war;

import com.syrobex.murimcraft.war.WarIntelSync;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * The client half of {@link WarIntelSync}: holds the latest snapshot and offers helpers for
 * reading wars, units and cells out of it.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class WarIntelClient {

    /** Latest server snapshot, or null until the first one arrives. */
    private static WarIntelSync intel;

    private WarIntelClient() {
    }

    @SubscribeEvent
    static void payloads(RegisterClientPayloadHandlersEvent event) {
        // Payloads arrive off the render thread; the snapshot is swapped on the client thread so
        // screens never see it change mid-frame.
        event.register(WarIntelSync.TYPE,
                (payload, ctx) -> Minecraft.getInstance().execute(() -> apply(payload)));
    }

    public static void apply(WarIntelSync next) {
        intel = next;
    }

    public static WarIntelSync intel() {
        return intel;
    }

    /**
     * The war the table opens on: the largest active war the viewer is in, preferring one it
     * attacks in. Otherwise the first active war, else the first war listed.
     */
    public static WarIntelSync.WarDetail focusWar(WarIntelSync data) {
        // Null means no snapshot has arrived yet.
        if (data == null || data.wars().isEmpty()) return null;
        WarIntelSync.WarDetail best = null;
        for (WarIntelSync.WarDetail war : data.wars()) {
            if (!"active".equals(war.end())) continue;
            if (!involved(data, war)) continue;
            // Strict greater keeps the first listed war on ties.
            if (best == null || rank(war, data) > rank(best, data)) best = war;
        }
        if (best != null) return best;
        for (WarIntelSync.WarDetail war : data.wars()) {
            if ("active".equals(war.end())) return war;
        }
        // With no active war at all, an ended war is still shown rather than nothing.
        return data.wars().getFirst();
    }

    private static int rank(WarIntelSync.WarDetail war, WarIntelSync data) {
        int size = switch (war.size()) {
            case "large" -> 3;
            case "medium" -> 2;
            default -> 1;
        };
        // Size dominates: doubling it means the attacker bonus of 1 only breaks ties between wars
        // of the same size, e.g. medium attacking scores 5, large defending scores 6.
        return size * 2 + (war.attacker().equals(data.viewer()) ? 1 : 0);
    }

    public static boolean involved(WarIntelSync data, WarIntelSync.WarDetail war) {
        return war.attacker().equals(data.viewer()) || war.defender().equals(data.viewer());
    }

    /** -1 when the viewer's own sect is the defender, +1 otherwise. */
    public static int sign(WarIntelSync data, WarIntelSync.WarDetail war) {
        // A viewer in neither side is treated as the attacker's side, so us and them still name
        // the two sides.
        return war.defender().equals(data.viewer()) ? -1 : 1;
    }

    public static String us(WarIntelSync data, WarIntelSync.WarDetail war) {
        return sign(data, war) < 0 ? war.defender() : war.attacker();
    }

    public static String them(WarIntelSync data, WarIntelSync.WarDetail war) {
        return sign(data, war) < 0 ? war.attacker() : war.defender();
    }

    public static List<WarIntelSync.UnitLine> units(WarIntelSync data, String sect) {
        List<WarIntelSync.UnitLine> out = new ArrayList<>();
        for (WarIntelSync.UnitLine u : data.units()) if (u.sect().equals(sect)) out.add(u);
        return out;
    }

    /** Reported troops for a side; negative counts are taken as zero. */
    public static int troops(WarIntelSync data, String sect) {
        int t = 0;
        // Unknown counts are sent negative; clamping keeps them from lowering the total.
        for (WarIntelSync.UnitLine u : data.units()) if (u.sect().equals(sect)) t += Math.max(0, u.troops());
        return t;
    }

    /** Cells a sect holds, optionally only those free of a contest. */
    public static int cellsHeld(WarIntelSync data, String sect, boolean uncontestedOnly) {
        int n = 0;
        for (WarIntelSync.CellLine c : data.cells()) {
            if (!c.owner().equals(sect)) continue;
            if (uncontestedOnly && c.contested()) continue;
            n++;
        }
        return n;
    }
}
