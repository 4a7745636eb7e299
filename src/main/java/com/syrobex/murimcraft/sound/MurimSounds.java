/*
 * Registers the mod's sound events and lists their ids. Four name lists feed one deferred
 * register. Music, region music and technique sounds get a variable-range event, and ultimates get
 * a fixed 48-block range. `register` queues them all and attaches the register to the mod bus. It
 * then hands off to `RegionMusicSites` so that region payloads and player listeners are wired in
 * the same call. `ids` turns the same lists into namespaced identifiers.
 */
package com.syrobex.murimcraft.sound;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's audio — music discs, region music, the technique sounds and the
 * ultimates.
 */
public final class MurimSounds {

    /**
     * Holds suppliers only; each `SoundEvent` is built when the registry event on the mod bus
     * fires, not at queue time.
     */
    private static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "murimcraft");

    /** Fixed audible range of the ultimate sounds, in blocks. */
    public static final float ULTIMATE_RANGE = 48.0f;

    /** Technique and feel sounds, registered with variable range. */
    public static final List<String> VARIABLE = List.of(
            "hua.swing", "hua.bloom_chime", "hua.petal_cut", "hua.inhale",
            "hua.shred_wind", "hua.deep_chop", "hua.hundred_blades",
            "hua.glass_ping", "hua.domain_loop",
            "hua.technique", "namgung.technique", "shaolin.technique",
            "wudang.technique", "tang.technique",
            "demonic.technique", "demonic.impact",
            "feel.parry_perfect", "feel.block_sloppy",
            "feel.breakthrough", "feel.qi_deviation",
            "circulate.in", "circulate.out", "circulate.gasp");

    /** Ultimate sounds, registered with {@link #ULTIMATE_RANGE}. */
    public static final List<String> ULTIMATE = List.of(
            "hua.tempest",
            "hua.ultimate", "namgung.ultimate", "shaolin.ultimate",
            "wudang.ultimate", "tang.ultimate", "demonic.ultimate");

    /** The music disc records. */
    public static final List<String> MUSIC = List.of(
            "disc.crouching_dragon",
            "disc.arise");

    /** Music cues bound to a {@link MusicRegion}. */
    public static final List<String> REGION_MUSIC = List.of(
            "music.divine_mountain",
            "music.kaifeng");

    private MurimSounds() {
    }

    /**
     * Must run once, with the mod event bus, before registration happens. Each list name becomes
     * both the entry name and the event path, so "hua.swing" is registered as
     * murimcraft:hua.swing.
     */
    public static void register(IEventBus modBus) {
        for (String name : MUSIC) {
            SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(id(name)));
        }
        for (String name : REGION_MUSIC) {
            SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(id(name)));
        }
        for (String name : VARIABLE) {
            SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(id(name)));
        }
        for (String name : ULTIMATE) {
            // The fixed range ignores the volume a sound is played at, so ultimates carry exactly
            // `ULTIMATE_RANGE` blocks.
            SOUND_EVENTS.register(name, () -> SoundEvent.createFixedRangeEvent(id(name), ULTIMATE_RANGE));
        }
        // Nothing queued above is registered until the register is attached here.
        SOUND_EVENTS.register(modBus);
        RegionMusicSites.register(modBus);
    }

    /**
     * The stream order is variable, ultimate, music, then region music, which differs from the
     * order `register` queues them.
     */
    public static Stream<Identifier> ids() {
        return Stream.of(VARIABLE, ULTIMATE, MUSIC, REGION_MUSIC)
                .flatMap(Collection::stream).map(MurimSounds::id);
    }

    /**
     * Every sound lives in the "murimcraft" namespace, with the list entry as its path.
     */
    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("murimcraft", name);
    }
}
