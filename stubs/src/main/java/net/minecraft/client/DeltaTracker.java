// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client;

/** The time between frames; the stand-in renders no frames, so it is a fixed value. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    default float getGameTimeDeltaTicks() {
        return 1.0F;
    }

    default float getRealtimeDeltaTicks() {
        return 1.0F;
    }

    record Fixed(float partialTick) implements DeltaTracker {
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return this.partialTick;
        }
    }
}
