// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

public class AbstractIllager extends Raider {
    public AbstractIllager(EntityType<? extends AbstractIllager> type, Level level) {
        super(type, level);
    }

    public IllagerArmPose getArmPose() {
        return IllagerArmPose.CROSSED;
    }

    public static enum IllagerArmPose {
        CROSSED, ATTACKING, SPELLCASTING, BOW_AND_ARROW, CROSSBOW_HOLD, CROSSBOW_CHARGE, CELEBRATING, NEUTRAL;
    }
}
