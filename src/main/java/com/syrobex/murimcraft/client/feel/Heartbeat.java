/*
 * Turns named tension sources into a heartbeat. Each source is declared with an intensity and an
 * expiry: by a client payload, or by the tick handler's own low-health check. Each client tick
 * drops expired entries and picks a winner: highest priority first, then strongest intensity. The
 * winner sets the intensity, vignette scale and fear flag that the render getters read. The
 * winner's level also sets the beat interval, and each beat resets the pulse countdown and plays
 * the source's sound. Per-source settings load lazily from heartbeats.json on the first lookup and
 * again after logout.
 */
package com.syrobex.murimcraft.client.feel;

import com.google.gson.JsonParser;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.fx.HeartbeatDrive;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * 심장박동 — 이름표별로 구동된 긴장을 비네트와 박동음으로 전한다.
 *
 * 여러 이름표가 동시에 붙어 있으면 우선순위가 높은 쪽, 같으면 더 강한 쪽이
 * 박동 주기·소리·비네트를 고른다. 소스별 설정은 heartbeats.json에서 읽는다.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class Heartbeat {
    private Heartbeat() {}

    /** 박동 간격(tick) — 약할 때 SLOW, 최대일 때 FAST. PULSE는 박동 뒤 맥박이 이어지는 tick 수. */
    static final int SLOW = 40;
    static final int FAST = 10;
    static final int PULSE = 10;

    /** 이름표별 구동값. until이 지나면 떨어진다. */
    private static final Map<Identifier, Drive> drives = new HashMap<>();

    /**
     * Empty until load() runs, then replaced by an immutable copy of the parsed entries; any id
     * not in it resolves to fallback.
     */
    private static Map<Identifier, Source> sources = Map.of();
    /**
     * Used for every source without its own entry; a "default" key in heartbeats.json replaces it,
     * and that replacement is not undone on logout.
     */
    private static Source fallback = new Source(
            Identifier.withDefaultNamespace("entity.warden.heartbeat"), 1.0f, 0, false
    );
    /**
     * Set at the start of load(), so a missing or broken file is read once rather than on every
     * lookup; logout clears it to force a reread.
     */
    private static boolean loaded;

    /**
     * Ticks since the last beat, compared against the interval each tick.
     */
    private static int sinceBeat;
    /**
     * Counts down from PULSE to 0 after a beat; pulse() turns it into a 1-to-0 fade.
     */
    private static int pulse;
    private static float intensity;
    /** 0~1. 이긴 소스의 비네트 배율. */
    private static float vignette;
    /** 이긴 소스가 공포를 켰는지. */
    private static boolean fear;

    record Source(Identifier sound, float vignette, int priority, boolean fear) {}

    /**
     * until is in game-time ticks, compared against getGameTime() in onTick.
     */
    private record Drive(float intensity, long until) {}

    // ------------------------------------------------------------------
    // 구동
    // ------------------------------------------------------------------

    /**
     * 신호를 올리는 게 아니라 "이 이름에 이 값으로 붙어 있으라"는 선언이다.
     * 다시 불리지 않으면 SLOW tick 뒤 만료된다. intensity 0 이하면 떼어 낸다.
     */
    public static void drive(Identifier source, float intensity) {
        Minecraft mc = Minecraft.getInstance();
        // Without a loaded level there is no game time to stamp an expiry with, so the call is
        // ignored.
        if (mc.level == null) return;
        if (intensity <= 0.0f) {
            drives.remove(source);
        } else {
            // Only values above 0 are stored, capped at 1; at game time 1000 the entry expires
            // after tick 1040 unless driven again.
            drives.put(source, new Drive(Math.min(intensity, 1.0f), mc.level.getGameTime() + SLOW));
        }
    }

    /** 저체력 이름표의 키. */
    public static final Identifier LOW_HEALTH = Identifier.fromNamespaceAndPath("murimcraft", "low_health");

    // ------------------------------------------------------------------
    // 읽기 — 렌더만
    // ------------------------------------------------------------------

    /** 0~1. 0이면 이 클라이언트엔 긴장이 전혀 없다. */
    public static float intensity() { return intensity; }

    /** 비네트에 실제로 쓰는 값 — vignette 배율을 곱한 것. Darkness 효과 중엔 0. */
    public static float darkness()
    {
        var p = Minecraft.getInstance().player;
        return p != null && p.hasEffect(MobEffects.DARKNESS) ? 0.0f : intensity * vignette;
    }

    public static float fear()
    {
        // Squared so fear fades faster than the beat: intensity 0.5 gives 0.25.
        return fear ? intensity * intensity : 0.0f;
    }

    /** 박동이 방금 쳤으면 1에서 0으로 줄어드는 값. */
    public static float pulse(float partial)
    {
        // Subtracting the partial tick smooths the fade between ticks: pulse 10 at partial 0.5
        // gives 0.95.
        return pulse <= 0 ? 0.0f : Math.max(0.0f, pulse - partial) / PULSE;
    }

    @SubscribeEvent
    static void registerHandler(RegisterClientPayloadHandlersEvent event) {
        event.register(HeartbeatDrive.TYPE, (payload, context) -> drive(payload.source(), payload.intensity()));
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // With no live player, all tension is dropped so nothing carries over to respawn or the
        // next world.
        if (player == null || mc.level == null || !player.isAlive()) {
            drives.clear();
            intensity = 0.0f;
            pulse = 0;
            return;
        }

        // 체력 25% 아래면 저체력 이름표를 구동한다.
        float hp = player.getHealth() / Math.max(1.0f, player.getMaxHealth());
        // Creative and spectator players never get it. Below 25% health, intensity rises as health
        // falls: hp 0.1 drives 1 - 0.4 = 0.6. Driving every tick keeps the expiry renewed; above
        // the threshold the entry is removed at once. The max-health floor of 1 keeps the division
        // finite.
        if (!player.isCreative() && !player.isSpectator() && hp < 0.25f)
            drive(LOW_HEALTH, 1.0f - hp / 0.25f);
        else
            drives.remove(LOW_HEALTH);

        long now = mc.level.getGameTime();
        // An entry with until equal to now survives this tick and drops on the next.
        drives.values().removeIf(d -> d.until < now);

        if (pulse > 0) pulse--;

        // 우선순위가 높은, 같으면 더 강한 이름표가 주기를 고른다.
        float level = 0.0f;
        Source best = null;
        Identifier winner = null;
        for (var e : drives.entrySet()) {
            Source candidate = source(e.getKey());
            if (best != null) {
                if (candidate.priority() > best.priority()) {
                    best = candidate;
                    winner = e.getKey();
                    level = e.getValue().intensity;
                    continue;
                }
                // At equal priority only a strictly larger intensity wins, so an exact tie keeps
                // whichever entry the HashMap iterated first.
                if (candidate.priority() != best.priority() || !(e.getValue().intensity > level)) continue;
            }
            best = candidate;
            winner = e.getKey();
            level = e.getValue().intensity;
        }
        intensity = level;
        vignette = best == null ? 0.0f : best.vignette();
        fear = best != null && best.fear();
        if (winner == null) {
            // Priming sinceBeat to SLOW makes the first tick with a winner beat immediately, since
            // 41 exceeds any interval of at most 40.
            sinceBeat = SLOW;
            return;
        }

        // 약할 땐 2초(40tick)에 한 번, 최대에선 0.5초에 한 번.
        int interval = Math.round(SLOW + (FAST - SLOW) * level);
        // Level 0.5 gives round(40 - 15) = 25 ticks between beats; level 1 gives 10.
        if (++sinceBeat < interval) return;

        sinceBeat = 0;
        pulse = PULSE;

        // 0.35 아래로는 내려가지 않는다.
        float volume = 0.35f + 0.65f * level;
        // The volume never drops below 0.35: level 0.5 gives 0.675. If the sound id is not
        // registered, nothing plays, but the pulse has already restarted.
        BuiltInRegistries.SOUND_EVENT.get(best.sound()).ifPresent(sound ->
                mc.getSoundManager().play(new SimpleSoundInstance(
                        sound.value(), SoundSource.PLAYERS, volume, 1.0f,
                        player.getRandom(), player.getX(), player.getY(), player.getZ())));
    }

    @SubscribeEvent
    static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        drives.clear();
        intensity = 0.0f;
        pulse = 0;
        // Clearing loaded makes the next lookup reread heartbeats.json, for example after
        // switching resource packs.
        loaded = false;
    }

    private static Source source(Identifier id) {
        if (!loaded) load();
        return sources.getOrDefault(id, fallback);
    }

    private static void load() {
        loaded = true;
        var out = new HashMap<Identifier, Source>();
        Identifier file = Identifier.fromNamespaceAndPath("murimcraft", "heartbeats.json");
        // If the resource is absent, sources ends up empty and the current fallback stays.
        Minecraft.getInstance().getResourceManager().getResource(file).ifPresent(r -> {
            try (var reader = r.openAsReader()) {
                var root = JsonParser.parseReader(reader).getAsJsonObject();
                for (String key : root.keySet()) {
                    // Keys starting with "_" and non-object values are skipped, which leaves room
                    // for notes in the file.
                    if (key.startsWith("_") || !root.get(key).isJsonObject()) continue;
                    var o = root.getAsJsonObject(key);
                    // "sound" is required, and a missing one throws into the catch below. vignette
                    // defaults to 1, priority to 0 and fear to false.
                    var source = new Source(
                            Identifier.parse(o.get("sound").getAsString()),
                            o.has("vignette") ? o.get("vignette").getAsFloat() : 1.0f,
                            o.has("priority") ? o.get("priority").getAsInt() : 0,
                            o.has("fear") && o.get("fear").getAsBoolean());
                    if (key.equals("default")) fallback = source;
                    else out.put(Identifier.parse(key), source);
                }
            } catch (Exception e) {
                // Entries parsed before the failure stay in out and are still published below.
                Murimcraft.LOGGER.warn("heartbeats.json: {}", e.toString());
            }
        });
        sources = Map.copyOf(out);
    }
}
