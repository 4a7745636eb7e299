// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Experience lying in the level. */
public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityTypes.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    /** Adds an orb with the amount of experience at the position. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        // One orb here; the game splits the amount among several.
        if (amount > 0) {
            level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, amount));
        }
    }

    public int getValue() {
        return value;
    }
}
