// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound to play: where, how loud and how high. */
public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    Identifier getIdentifier();

    SoundSource getSource();

    boolean isLooping();

    int getDelay();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();
}
