// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.Music;
import net.neoforged.bus.api.Event;

/** Posted when the music manager picks what to play; listeners may pick other music. */
public class SelectMusicEvent extends Event {
    private final Music originalMusic;
    private final SoundInstance playingMusic;
    private Music music;

    public SelectMusicEvent(Music music, SoundInstance playingMusic) {
        this.music = music;
        this.originalMusic = music;
        this.playingMusic = playingMusic;
    }

    public Music getOriginalMusic() {
        return originalMusic;
    }

    public SoundInstance getPlayingMusic() {
        return playingMusic;
    }

    public Music getMusic() {
        return music;
    }

    public void setMusic(Music newMusic) {
        this.music = newMusic;
    }
}
