// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.scores;

/** A scoreboard team; the stand-in has none. */
public abstract class Team {
    public abstract String getName();

    public boolean isAlliedTo(Team other) {
        return other == this;
    }
}
