// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

/** Plays sounds; the stand-in keeps the ones playing (none finish) and plays nothing aloud. */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        this.playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        this.playing.remove(sound);
    }

    public void stop() {
        this.playing.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return this.playing.contains(sound);
    }

    /**
     * Empty here; Minecraft applies it to playing sounds.
     */
    public void updateCategoryVolume(SoundSource source, float gain) {
    }
}
