package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.DantianColour;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.fx.MurimFx;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Dantian tint capture: a Mannequin stand-in casts every technique once with
 * every palette, one cast per {@link #PERIOD} ticks. Ten ticks before each cast
 * the stand-in's dantian tint is set to the next palette and the body is moved to
 * the origin and facing that technique is cast from.
 */
final class DantianCapture {
    private DantianCapture() { }

    static final String PREFIX = "dantian_";

    /** Ticks between two casts. */
    static final int PERIOD = 40;

    /** Ticks after arming before the casts begin, together with {@link #LEAD}. */
    static final int SETTLE = 100;

    /** Lead ticks before the first cast; the tint is swapped half of it ahead of each cast. */
    static final int LEAD = 20;

    // Techniques cast in turn, each once per palette.
    static final List<String> TECHNIQUES = List.of(
        "hua_light_splitting_sword", "namgung_thunder_strike", "demonic_severing_wave",
        "shaolin_vajra_palm"
    );

    static final List<String> PALETTES = List.of("crimson_demon", "heavenly_gold", "azure_sword");
    static final Set<String> TRAVEL = Set.of("demonic_severing_wave", "shaolin_vajra_palm");

    /**
     * floor is the vertical offset added to every origin; firstCast is the game tick of cast zero.
     */
    private record Stage(ServerLevel level, Mannequin caster, int floor, long firstCast) { }

    private static @Nullable Stage stage;
    /**
     * Set once and never cleared, so the tick listener is registered at most once however often
     * arm runs.
     */
    private static boolean listening;

    static void arm(ServerLevel level, ServerPlayer player, String id, int floor) {
        stage = null;
        if (!id.startsWith(PREFIX)) return;
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener(DantianCapture::tick);
        }
        Mannequin m = FxTestLoop.standIn(
            level, FxTestLoop.SIDE_ORIGIN.add(0, floor, 0), FxTestLoop.SIDE_DIRECTION
        );
        if (m == null) return;
        // Tick of the first cast: settle plus lead, less two ticks.
        long first = level.getGameTime() + SETTLE + LEAD - 2;
        stage = new Stage(level, m, floor, first);
        // Each window goes to the log so a saved frame can be matched to its technique and palette.
        for (int n = 0; n < TECHNIQUES.size() * PALETTES.size(); n++)
            Murimcraft.LOGGER.info("MURIM_DANTIAN window={} fx={} palette={} start={}",
                n, TECHNIQUES.get(n / PALETTES.size()), PALETTES.get(n % PALETTES.size()),
                first + n * (long) PERIOD);
    }

    /**
     * Throws when no preset has this id; 0.5f is passed to colour() for every palette alike.
     */
    static DantianColour palette(String id) {
        return DantianColour.PRESETS.stream().filter(p -> p.id().equals(id)).findFirst()
            .orElseThrow().colour(0.5f);
    }

    private static void tick(ServerTickEvent.Post event) {
        Stage s = stage;
        if (s == null || s.caster().isRemoved()) return;
        long since = s.level().getGameTime() - s.firstCast();

        // Ahead of each cast, set the next palette and move the stand-in into place.
        if (since + LEAD / 2 >= 0 && (since + LEAD / 2) % PERIOD == 0) {
            // The cast index this swap prepares: the tint is set ten ticks before cast n, so since
            // + 10 is a whole multiple of PERIOD.
            int next = (int) ((since + LEAD / 2) / PERIOD);
            if (next < TECHNIQUES.size() * PALETTES.size()) {
                s.caster().setData(MurimAttachments.DANTIAN, palette(PALETTES.get(next % PALETTES.size())));
                // Travelling techniques cast from the travel origin; the body is moved there
                // and turned to face the cast direction.
                boolean travel = TRAVEL.contains(TECHNIQUES.get(next / PALETTES.size()));
                Vec3 at = (travel ? FxTestLoop.TRAVEL_ORIGIN : FxTestLoop.SIDE_ORIGIN).add(0, s.floor(), 0);
                Vec3 dir = travel ? FxTestLoop.TRAVEL_DIRECTION : FxTestLoop.SIDE_DIRECTION;
                // Yaw is atan2(-x, z) in degrees, so a direction of (0, 0, 1) gives 0 and (1, 0,
                // 0) gives -90.
                s.caster().snapTo(at.x, at.y, at.z, (float) Math.toDegrees(Math.atan2(-dir.x, dir.z)), 0f);
            }
        }

        if (since < 0 || since % PERIOD != 0) return;
        // Cast n plays technique n / 3 with palette n % 3, so the twelve windows run through all
        // three palettes of one technique before moving on.
        int n = (int) (since / PERIOD);
        if (n >= TECHNIQUES.size() * PALETTES.size()) {
            // One pass through every technique and palette, then stop.
            stage = null;
            return;
        }
        var fx = ResourceKey.create(
            MurimRegistries.FX_STYLE, Identifier.fromNamespaceAndPath("murimcraft", TECHNIQUES.get(n / PALETTES.size()))
        );
        boolean travel = TRAVEL.contains(TECHNIQUES.get(n / PALETTES.size()));
        MurimFx.play(
            s.level(), fx, 7L, s.caster().position(),
            travel ? FxTestLoop.TRAVEL_DIRECTION : FxTestLoop.SIDE_DIRECTION, s.caster(), null
        );
    }
}
