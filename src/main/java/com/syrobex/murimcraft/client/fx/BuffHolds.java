package com.syrobex.murimcraft.client.fx;

import com.syrobex.murimcraft.buff.BuffManager;
import com.syrobex.murimcraft.buff.Buffs;
import com.syrobex.murimcraft.fx.FxInstance;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Every nearby living entity carrying a buff shows the sustaining ("buff")
 * layers of the buff's fx for as long as the buff lasts. The held instances
 * are renewed shortly before they end and cut once the buff is gone.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class BuffHolds {

    /** Lifetime of a held layer in ticks; the instance is cut when the buff ends. */
    static final int HOLD = 1200;
    /** Renew this close to the end, or the held fx dies in the renewing. */
    static final int REFRESH_EARLY = 20;
    /** Bodies further than this from the player show no held fx. */
    static final double RANGE = 64.0;

    /**
     * Built held styles, cached per fx key and sword tier so each is derived only once.
     */
    private static final java.util.Map<net.minecraft.resources.ResourceKey<
            com.syrobex.murimcraft.data.Tiered<com.syrobex.murimcraft.data.FxStyle>>,
            java.util.Map<com.syrobex.murimcraft.data.SwordTier,
            com.syrobex.murimcraft.data.FxStyle>> HELD = new java.util.LinkedHashMap<>();
    /** Memoised "does this style sustain anything?" per fx key. */
    private static final java.util.Map<net.minecraft.resources.ResourceKey<
            com.syrobex.murimcraft.data.Tiered<com.syrobex.murimcraft.data.FxStyle>>,
            Boolean> HOLDS = new java.util.LinkedHashMap<>();
    /** Instance ids placed last tick — this tick's set retires what leaves it. */
    private static final java.util.Set<Long> LIVE = new java.util.HashSet<>();

    private BuffHolds() {
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Leaving the world also drops the caches, since styles come from that world's registry.
        if (level == null || mc.player == null) {
            // Out of a world: forget all holds and cached styles.
            LIVE.clear();
            HELD.clear();
            HOLDS.clear();
            return;
        }
        long now = level.getGameTime();
        java.util.Set<Long> keep = new java.util.HashSet<>();
        net.minecraft.core.RegistryAccess access = level.registryAccess();
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity body)) {
                continue;
            }
            if (!body.hasData(BuffManager.TYPE)
                    || body.distanceToSqr(mc.player) > RANGE * RANGE) {
                continue;
            }
            for (Buffs.Buff b : BuffManager.get(body).buffs()) {
                com.syrobex.murimcraft.data.Tiered<com.syrobex.murimcraft.data.Technique> technique =
                        com.syrobex.murimcraft.compose.Moves.technique(access, b.source());
                if (technique == null) {
                    continue;
                }
                net.minecraft.resources.ResourceKey<
                        com.syrobex.murimcraft.data.Tiered<com.syrobex.murimcraft.data.FxStyle>> key =
                        com.syrobex.murimcraft.compose.Moves.fxKey(b.source(), technique.base()).orElse(null);
                if (key == null) {
                    continue;
                }
                com.syrobex.murimcraft.data.Tiered<com.syrobex.murimcraft.data.FxStyle> tiered =
                        com.syrobex.murimcraft.compose.Moves.fx(access, key);
                if (tiered == null || !holds(key, tiered)) {
                    continue;
                }
                // The id packs the entity id into the high 32 bits and the fx key's hash into the
                // low 32 bits, so one body can hold several buffs' fx at once. Two keys with the
                // same hash on the same body would collide.
                long id = ((long) body.getId()) << 32 | (key.identifier().hashCode() & 0xFFFFFFFFL);
                keep.add(id);
                FxInstance current = FxManager.held(id);
                // The refresh point sits before the fade-out: with a duration of 1200, an out of
                // 10 and REFRESH_EARLY of 20, renewal starts at age 1170.
                if (current != null && current.age(now, 0f)
                        < current.duration() - heldOut(current) - REFRESH_EARLY) {
                    // Still well within its life: it follows its body.
                    current.moveTo(body.position());
                    continue;
                }
                // New, or close to its end: a fresh instance takes over.
                FxInstance sustain = instance(level, body, key, tiered, technique, current, now);
                if (sustain != null) {
                    FxManager.hold(id, sustain);
                }
            }
        }
        // LIVE holds last tick's ids; anything not seen again this tick is cut.
        for (long id : LIVE) {
            if (!keep.contains(id)) {
                // The buff is gone: its held fx is cut.
                FxInstance gone = FxManager.held(id);
                if (gone != null) {
                    gone.cut(now);
                }
            }
        }
        LIVE.clear();
        LIVE.addAll(keep);
    }

    /** True when any layer is a sustaining ("buff") layer — memoised. */
    private static boolean holds(net.minecraft.resources.ResourceKey<
            com.syrobex.murimcraft.data.Tiered<com.syrobex.murimcraft.data.FxStyle>> key,
            com.syrobex.murimcraft.data.Tiered<com.syrobex.murimcraft.data.FxStyle> tiered) {
        // The memo keeps the first answer per key, even if the registry value behind the key
        // changes later without leaving the world.
        return HOLDS.computeIfAbsent(key, k -> tiered.base().layers().values().stream()
                .anyMatch(l -> l.params().getOrDefault("buff", 0f) > 0f));
    }

    private static int heldOut(FxInstance fx) {
        return fx.style().layers().values().stream()
                .mapToInt(l -> l.lifetime().out()).max().orElse(0);
    }

    /**
     * Builds the held instance. When nothing is held yet and a cast of this
     * fx is alive on the body, the instance takes the cast's start tick and
     * seed; otherwise it starts far enough back that every layer is already
     * past its intro, keeping the previous instance's seed if there was one.
     */
    private static @Nullable FxInstance instance(
            ClientLevel level, LivingEntity body,
            net.minecraft.resources.ResourceKey<com.syrobex.murimcraft.data.Tiered<com.syrobex.murimcraft.data.FxStyle>> key,
            com.syrobex.murimcraft.data.Tiered<com.syrobex.murimcraft.data.FxStyle> tiered,
            com.syrobex.murimcraft.data.Tiered<com.syrobex.murimcraft.data.Technique> technique,
            @Nullable FxInstance previous, long now) {
        FxInstance cast = FxManager.latestCast(key, body.getId());
        // Tier priority: a live cast's tier first, then the previous holder's tier, then the
        // body's own look tier.
        com.syrobex.murimcraft.data.SwordTier tier = cast != null ? cast.play().tier()
                : previous != null ? previous.play().tier() : BuffManager.lookTier(body, null);
        com.syrobex.murimcraft.data.FxStyle style = HELD
                .computeIfAbsent(key, k -> new java.util.LinkedHashMap<>())
                .computeIfAbsent(tier, t -> held(tiered.at(t)));
        long start;
        long seed;
        // Picking up a fresh cast's start tick and seed lets the held layer continue the cast
        // seamlessly instead of restarting it.
        if (cast != null && previous == null) {
            start = cast.play().startTick();
            seed = cast.play().seed();
        } else {
            // Backdating the start past the longest intro plus draw time keeps a renewal from
            // replaying the intro. For example, an in of 8 and a draw of 4 gives a start 13 ticks
            // ago.
            int climbed = style.layers().values().stream()
                    .mapToInt(l -> l.lifetime().in()
                            + Math.round(l.params().getOrDefault("draw", 0f)))
                    .max().orElse(0) + 1;
            start = now - climbed;
            // The seed is kept across renewals so the look stays the same; the very first hold
            // falls back to the body id.
            seed = previous != null ? previous.play().seed() : body.getId();
        }
        com.syrobex.murimcraft.data.Technique t = technique.at(tier);
        boolean own = Minecraft.getInstance().player != null
                && body.getId() == Minecraft.getInstance().player.getId();
        com.syrobex.murimcraft.fx.FxPlay play = new com.syrobex.murimcraft.fx.FxPlay(
                key, seed, body.position(),
                new org.joml.Vector3f(0f, 0f, -1f),
                java.util.OptionalInt.of(body.getId()), tier, start);
        int active = ((com.syrobex.murimcraft.data.Feel) ((com.syrobex.murimcraft.data.Tiered<?>)
                t.feel().value()).at(tier)).timeline().active();
        return new FxInstance(play, style, t, active, FxManager.reach(t),
                own, now, body.getId());
    }

    private static com.syrobex.murimcraft.data.FxStyle held(com.syrobex.murimcraft.data.FxStyle base) {
        java.util.Map<String, com.syrobex.murimcraft.data.FxStyle.Layer> layers = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, com.syrobex.murimcraft.data.FxStyle.Layer> entry : base.layers().entrySet()) {
            com.syrobex.murimcraft.data.FxStyle.Layer l = entry.getValue();
            if (l.params().getOrDefault("buff", 0f) <= 0f) {
                // Only sustaining layers are held; cast-once layers are left out.
                continue;
            }
            java.util.Map<String, Float> params = new java.util.LinkedHashMap<>(l.params());
            // The marker is dropped from the held copy.
            params.remove("buff");
            com.syrobex.murimcraft.data.FxStyle.Lifetime life = new com.syrobex.murimcraft.data.FxStyle.Lifetime(
                    l.lifetime().in(), HOLD, l.lifetime().out());
            // In the held copy the trigger delay is zeroed and the false flag is set, and the
            // lifetime is stretched to HOLD while keeping the authored in and out.
            layers.put(entry.getKey(), new com.syrobex.murimcraft.data.FxStyle.Layer(
                    l.primitive(), l.pipeline(), l.order(), l.trigger(), 0, false, l.edgeHardness(), l.coreWidth(),
                    l.outline(), l.noise(), l.taper(), life, l.palette(), java.util.Map.copyOf(params),
                    l.dantianSlot()));
        }
        // Everything besides the layers is reset; only the first-person alpha and the dantian lock
        // are carried over.
        return new com.syrobex.murimcraft.data.FxStyle(layers, java.util.Map.of(),
                Optional.empty(), base.firstPersonAlpha(), base.dantianLock());
    }
}
