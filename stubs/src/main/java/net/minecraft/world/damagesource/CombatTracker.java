// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;

/** The recent damage an entity took. */
public class CombatTracker {
    private final LivingEntity mob;
    private final List<Entry> entries = new ArrayList<>();
    private int lastDamageTime;

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    public void recordDamage(DamageSource source, float damage) {
        entries.add(new Entry(source, damage));
        lastDamageTime = mob.tickCount;
    }

    /** Forgets the damage once 300 ticks have gone by without more (100 once dead). */
    public void recheckStatus() {
        int limit = mob.isAlive() ? 300 : 100;
        if (!entries.isEmpty() && mob.tickCount - lastDamageTime > limit) {
            entries.clear();
        }
    }

    public List<Entry> entries() {
        return entries;
    }

    public record Entry(DamageSource source, float damage) {
    }
}
