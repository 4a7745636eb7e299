/*
 * Runs the Mount Hua domain effects on each client tick. Domains from FxDomains.seen with the
 * MOUNT_HUA style get a Garden record. Rain waves and a pair of lattice helices are anchored
 * through FxManager under negative keys built from the domain id. The helices are placed, moved,
 * renewed and retired as the domain's strength crosses PEAK. The garden style is read from the
 * registry once per tick, and its layers are rebuilt with per-domain parameters.
 */
package com.syrobex.murimcraft.client.fx.render;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.fx.FxManager;
import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.fx.DomainState;
import com.syrobex.murimcraft.fx.FxInstance;
import com.syrobex.murimcraft.fx.FxPlay;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/// Client-side effects of the Mount Hua domain: while a domain is open and the camera is near,
/// waves of rain from the `murimcraft:hua_plum_garden` style are placed over it; once the domain
/// reaches full strength, two opposite-turning lattice helices are kept anchored at its centre.
@EventBusSubscriber(value = Dist.CLIENT, modid = "murimcraft")
public final class FxPlumDomain {
    static final ResourceKey<Tiered<FxStyle>> GARDEN = ResourceKey.create(MurimRegistries.FX_STYLE,
            Identifier.fromNamespaceAndPath("murimcraft", "hua_plum_garden"));
    static final String LATTICE = "lattice";
    /**
     * Rain waves cycle through anchor slots 0..WAVES-1, and the two lattice helices take the next
     * two slots.
     */
    static final int WAVES = 3;
    static final int LATTICE_SLOT = WAVES;
    static final float RAIN_DISC = 18f;
    static final float PEAK = 0.999f;
    /**
     * Blocks beyond the domain radius within which the camera still counts as near.
     */
    static final float FAR = 128f;
    private static final float EYE = 1.62f;
    private static final Vector3f DOWNWIND = new Vector3f(0f, 0f, -1f);
    private static final Vector3f UP = new Vector3f(0f, 1f, 0f);

    /**
     * Per-domain timing: the game time of the next rain wave, a wave counter that picks the seed
     * and slot, and the start of the current lattice, with Long.MIN_VALUE meaning none.
     */
    private static final class Garden {
        long nextWave;
        int wave;
        long latticeStart = Long.MIN_VALUE;

        boolean lattice() {
            return latticeStart != Long.MIN_VALUE;
        }
    }

    /**
     * Keyed by domain id and pruned each tick of ids that were not seen.
     */
    private static final Map<Integer, Garden> gardens = new HashMap<>();
    private static boolean missing;

    private FxPlumDomain() {}

    /// Negative anchor key for a domain id and slot, eight slots per domain.
    static int key(int id, int slot) {
        // floorMod keeps the id in [0, 2^26), so every key stays below Integer.MIN_VALUE + 2^29
        // and is negative. For example, id 5 and slot 3 give Integer.MIN_VALUE + 43. A slot above
        // 7 would spill into the next id's keys, and ids equal modulo 2^26 share keys.
        return Integer.MIN_VALUE + Math.floorMod(id, 1 << 26) * 8 + slot;
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            gardens.clear();
            return;
        }
        long now = level.getGameTime();
        Set<Integer> present = new HashSet<>();
        FxStyle garden = null;
        for (FxDomains.Seen s : FxDomains.seen(now)) {
            if (s.state().style() != DomainState.Style.MOUNT_HUA) continue;
            present.add(s.id());
            // The style is looked up at most once per tick; if it is missing, the tick ends here,
            // before pruning.
            if (garden == null && (garden = garden(level)) == null) return;
            Garden g = gardens.computeIfAbsent(s.id(), id -> new Garden());
            Vec3 cam = mc.gameRenderer.mainCamera().position();
            double dx = cam.x - s.centre().x;
            double dz = cam.z - s.centre().z;
            // Only horizontal distance counts, so height is ignored.
            boolean near = Math.sqrt(dx * dx + dz * dz) < s.radius() + FAR;
            if (s.open() && near && now >= g.nextWave) {
                g.nextWave = now + rain(garden, s, cam, g.wave, now);
                g.wave++;
            }
            // Runs on every tick, so losing openness, nearness or strength retires an active
            // lattice.
            lattice(garden, s, g, s.open() && near && s.state().strength() >= PEAK, now);
        }
        gardens.keySet().removeIf(id -> !present.contains(id));
    }

    private static int rain(FxStyle garden, FxDomains.Seen s, Vec3 cam, int wave, long now) {
        // A domain of radius 10 gives spread 9 and density 0.25, which is raised to 0.35; a
        // default count of 18 then becomes 6.
        float spread = Math.min(RAIN_DISC, Math.max(2f, s.radius() * 0.9f));
        // Spawn density follows the disc's area relative to the full rain disc, kept in [0.35, 1].
        float density = Math.clamp((spread / RAIN_DISC) * (spread / RAIN_DISC), 0.35f, 1f);
        double dx = cam.x - s.centre().x;
        double dz = cam.z - s.centre().z;
        double off = Math.sqrt(dx * dx + dz * dz);
        double room = Math.max(0f, s.radius() - spread);
        // If the camera is farther from the centre than room, its offset is scaled down to room,
        // which keeps the whole disc inside the domain. For example, radius 10 gives room 1, and a
        // camera 5 blocks out gives k 0.2.
        double k = off > room && off > 0.001 ? room / off : 1d;
        Vec3 at = new Vec3(s.centre().x + dx * k, s.centre().y, s.centre().z + dz * k);
        Map<String, FxStyle.Layer> layers = new LinkedHashMap<>();
        float reach = spread;
        int period = 0;
        for (Map.Entry<String, FxStyle.Layer> e : garden.layers().entrySet()) {
            if (e.getKey().equals(LATTICE)) continue;
            FxStyle.Layer l = e.getValue();
            // The wave period comes from the first non-lattice layer's in plus hold.
            if (period == 0) period = l.lifetime().in() + l.lifetime().hold();
            reach = Math.max(reach, l.params().getOrDefault("height", 9f));
            layers.put(e.getKey(), with(l, Map.of(
                    "spread", spread,
                    "count", Math.max(1f, Math.round(l.params().getOrDefault("count", 18f) * density)))));
        }
        // With no rain layers, another try is made 200 ticks later.
        if (layers.isEmpty()) return 200;
        long seed = s.id() * -7046029254386353131L + wave * -4658895280553007687L;
        FxPlay play = new FxPlay(GARDEN, seed, at, DOWNWIND, OptionalInt.empty(), null, now);
        // Wave n reuses the slot of wave n-3.
        int key = key(s.id(), Math.floorMod(wave, WAVES));
        FxManager.anchor(key, new FxInstance(play, style(garden, layers), null, 0, reach + 2f, false, now, key));
        // The return value is the number of ticks until the next wave, at least 1.
        return Math.max(1, period);
    }

    private static void lattice(FxStyle garden, FxDomains.Seen s, Garden g, boolean peak, long now) {
        FxStyle.Layer l = garden.layers().get(LATTICE);
        if (l == null) return;
        int in = l.lifetime().in();
        int hold = l.lifetime().hold();
        // The helices sit EYE below and EYE toward +z from the centre.
        Vec3 origin = s.centre().add(0, -EYE, EYE);
        if (peak) {
            if (!g.lattice()) {
                g.latticeStart = now;
                place(garden, l, s, origin, now);
            } else if (now - g.latticeStart >= in + hold - 20) {
                // The new start is backdated by in, so the new helices begin with their fade-in
                // already over. For example, with in 10 at tick 500, the start becomes 490.
                place(garden, l, s, origin, g.latticeStart = now - in);
            } else {
                // Between renewals the existing helices only follow the centre.
                for (int w = 0; w < 2; w++) FxManager.moveAnchor(key(s.id(), LATTICE_SLOT + w), origin);
            }
        } else if (g.lattice()) {
            // The start is backdated past in and hold, so both of those phases are already over
            // when the helices are placed.
            place(garden, l, s, origin, now - in - hold);
            g.latticeStart = Long.MIN_VALUE;
        }
    }

    private static void place(FxStyle garden, FxStyle.Layer l, FxDomains.Seen s, Vec3 origin, long start) {
        // The helix radius is capped at 80% of the domain radius.
        float radius = Math.min(l.params().getOrDefault("radius", 16f), s.radius() * 0.8f);
        float turns = l.params().getOrDefault("turns", 0.15f);
        float reach = Math.max(radius, l.params().getOrDefault("length", 24f)) + 2f;
        // Two helices turning in opposite directions.
        for (int w = 0; w < 2; w++) {
            FxStyle style = style(garden, Map.of(LATTICE, with(l, Map.of(
                    "radius", radius,
                    "turns", w == 0 ? turns : -turns))));
            // Both helices stay in fixed slots, so a renewal uses the same keys.
            int key = key(s.id(), LATTICE_SLOT + w);
            FxPlay play = new FxPlay(GARDEN, s.id() * 31L + w, origin, UP, OptionalInt.empty(), null, start);
            FxManager.anchor(key, new FxInstance(play, style, null, 0, reach, false, start, key));
        }
    }

    /**
     * Copies the parameters and overlays the changes, then rebuilds the layer with all other
     * fields unchanged.
     */
    private static FxStyle.Layer with(FxStyle.Layer l, Map<String, Float> changes) {
        Map<String, Float> params = new LinkedHashMap<>(l.params());
        params.putAll(changes);
        return new FxStyle.Layer(l.primitive(), l.pipeline(), l.order(), l.trigger(), l.delay(),
                l.spanActive(), l.edgeHardness(), l.coreWidth(), l.outline(), l.noise(), l.taper(), l.lifetime(),
                l.palette(), Map.copyOf(params), l.dantianSlot());
    }

    /**
     * Builds a style holding only the given layers, keeping the base's firstPersonAlpha and
     * dantianLock.
     */
    private static FxStyle style(FxStyle base, Map<String, FxStyle.Layer> layers) {
        return new FxStyle(layers, Map.of(), Optional.empty(), base.firstPersonAlpha(), base.dantianLock());
    }

    private static @Nullable FxStyle garden(ClientLevel level) {
        Tiered<FxStyle> tiered = level.registryAccess().lookupOrThrow(MurimRegistries.FX_STYLE).getValue(GARDEN);
        if (tiered == null) {
            // The missing flag is never reset, so the warning is logged once per run.
            if (!missing) {
                missing = true;
                Murimcraft.LOGGER.warn("Mount Hua domain: missing fx_style {}", GARDEN.identifier());
            }
            return null;
        }
        return tiered.base();
    }
}
