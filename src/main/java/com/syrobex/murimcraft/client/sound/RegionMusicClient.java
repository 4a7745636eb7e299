package com.syrobex.murimcraft.client.sound;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.gui.GuiConfig;
import com.syrobex.murimcraft.sound.MusicRegion;
import com.syrobex.murimcraft.sound.RegionMusicSites;
import com.syrobex.murimcraft.sound.RegionTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.Music;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

/**
 * Client end of region music. Region records arrive from the server; the player's position
 * is compared with them every tick to pick what should be playing.
 *
 * <p>The music chosen by the game is swapped in place in {@link #onSelectMusic}. Each region
 * holds two tracks of the same theme: one with a short delay for the first arrival and one
 * with a longer delay for a return.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class RegionMusicClient {

    private RegionMusicClient() {}

    /**
     * Whether the region track should fade out; never while the open screen brings its own
     * music.
     */
    public static boolean fading() {
        return fading && !screenMusic();
    }

    public static @Nullable MusicRegion active() {
        return active;
    }

    /** Delay range, in ticks, before the first-arrival track. */
    static final int ARRIVE_MIN = 20;
    static final int ARRIVE_MAX = 100;

    /** Delay range, in ticks, before the track for a return. */
    static final int REPEAT_MIN = 2400;

    static final int REPEAT_MAX = 6000;

    /** Ticks within which a theme counts as recently heard. */
    static final int RECENT = 3600;

    private static List<MusicRegion> regions = List.of();
    private static final RegionTracker TRACKER = new RegionTracker();
    private static @Nullable MusicRegion active;
    private static boolean fading;
    private static long ticks;
    private static final Map<String, Long> HEARD = new HashMap<>();

    /** Cached tracks per theme: {@code [first arrival, return]}. */
    private static final Map<String, Music[]> MUSIC = new HashMap<>();

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        event.register(RegionMusicSites.Regions.TYPE, (RegionMusicSites.Regions p, IPayloadContext ctx) -> {
            // Payloads arrive off the render thread; the list is swapped on the client thread so
            // onTick never sees it change mid-tick.
            Minecraft.getInstance().execute(() -> {
                regions = p.regions();
                Murimcraft.LOGGER.info("Region music: {} region(s) {}", regions.size(), regions);
            });
        });
    }

    @SubscribeEvent
    static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Region lists belong to one server, and HEARD ticks would otherwise mark themes as recent
        // on the next world.
        regions = List.of();
        TRACKER.reset();
        active = null;
        fading = false;
        HEARD.clear();
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        // Counts every client tick, with or without a player, so HEARD comparisons use one steady
        // clock.
        ticks++;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !GuiConfig.get(GuiConfig.REGION_MUSIC)) {
            TRACKER.reset();
            active = null;
            // With the option off but a player present, fading keeps its value so a track already
            // fading out is not cut back in.
            if (player == null) fading = false;
            return;
        }
        MusicRegion was = active;
        active = TRACKER.tick(regions, player.getX(), player.getZ());
        if (active != was) {
            Murimcraft.LOGGER.info("Region music: {} -> {}",
                    was == null ? "none" : was.music(),
                    active == null ? "none" : active.music());
        }
    }

    /**
     * Swaps the game's default music for the active region's track. Music that replaces the
     * current track, or that belongs to the open screen, is left alone.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    static void onSelectMusic(SelectMusicEvent event) {
        SoundInstance playing = event.getPlayingMusic();
        Identifier playingId = playing == null ? null : playing.getIdentifier();
        String playingTheme = theme(playingId);
        // note the tick at which a theme is seen playing
        if (playingTheme != null && HEARD.put(playingTheme, ticks) == null) {
            Murimcraft.LOGGER.info("Region music: playing {}", playingId);
        }
        Music original = event.getOriginalMusic();
        // Only the game's own pick is replaced: another handler's choice, music that must cut in,
        // or a screen's own music pass through.
        if (original == null || event.getMusic() != original || original.replaceCurrentMusic()
                || screenMusic()) {
            fading = false;
            return;
        }
        if (active == null) {
            // Outside any region a region track still playing is let fade out.
            fading = playingTheme != null;
            return;
        }
        Music[] music = music(active.music());
        // the theme's sound event is not registered: leave the music alone
        if (music == null) {
            fading = false;
            return;
        }
        boolean mine = active.music().equals(playingTheme);
        // some other track is playing: let it fade out
        fading = playing != null && !mine;
        // a theme already playing or heard recently gets the longer delay
        Long heard = HEARD.get(active.music());
        // Example: heard at tick 1000, now 4000, 3000 < 3600 so the return track is used; at tick
        // 4600 the first-arrival track is used again.
        boolean recent = heard != null && ticks - heard < RECENT;
        // Index 1 is the return track (2400 to 6000 ticks), index 0 the first arrival (20 to 100
        // ticks).
        event.setMusic(mine || recent ? music[1] : music[0]);
    }

    /** The bare theme path, or null for any other sound. */
    static @Nullable String theme(@Nullable Identifier sound) {
        if (sound == null || !sound.getNamespace().equals("murimcraft")
                || !sound.getPath().startsWith("music.")) {
            return null;
        }
        // Example: murimcraft:music.valley gives "valley".
        return sound.getPath().substring("music.".length());
    }

    /** {@code [first arrival, return]} — null when the theme does not load. */
    private static Music @Nullable [] music(String theme) {
        // A missing sound event caches null too; computeIfAbsent does not store null, so the
        // lookup repeats on each call for that theme.
        return MUSIC.computeIfAbsent(theme, t ->
                BuiltInRegistries.SOUND_EVENT.get(Identifier.fromNamespaceAndPath("murimcraft", "music." + t))
                        .<Music[]>map(h -> new Music[]{
                                new Music(h, ARRIVE_MIN, ARRIVE_MAX, false),
                                new Music(h, REPEAT_MIN, REPEAT_MAX, false)})
                        .orElse(null));
    }

    private static boolean screenMusic() {
        Screen screen = Minecraft.getInstance().gui.screen();
        return screen != null && screen.getBackgroundMusic() != null;
    }
}
