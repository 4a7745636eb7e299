// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Monster extends PathfinderMob implements Enemy {
    public Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 5;
    }

    public boolean isPreventingPlayerRest(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.player.Player player) {
        return true;
    }

    /** Monsters may spawn where it is dark enough; the stand-in has no light, so anywhere. */
    public static boolean checkMonsterSpawnRules(EntityType<? extends Monster> type,
                                                 net.minecraft.world.level.ServerLevelAccessor level,
                                                 net.minecraft.world.entity.EntitySpawnReason reason,
                                                 net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
        return true;
    }

    public static AttributeSupplier.Builder createMonsterAttributes() {
        return createMobAttributes().add(Attributes.ATTACK_DAMAGE);
    }
}
