// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

/** The criteria of an advancement a player has met; done once any is met (the stand-in knows no criteria lists). */
public class AdvancementProgress {
    private final Set<String> done = new HashSet<>();

    public boolean grantProgress(String criterion) {
        return done.add(criterion);
    }

    public boolean revokeProgress(String criterion) {
        return done.remove(criterion);
    }

    public boolean isDone() {
        return !done.isEmpty();
    }

    public boolean hasProgress() {
        return !done.isEmpty();
    }
}
