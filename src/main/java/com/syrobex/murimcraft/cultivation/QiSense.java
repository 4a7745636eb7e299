package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.faction.KillList;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.world.MobRealm;
import com.syrobex.murimcraft.world.WorldContent;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Qi sense: a player notices living things of at least {@link #REALM} within
 * {@link #RANGE}. Nothing is sensed under Turtle Breathing. A noticed sect
 * villager whose sect has the player on its kill list turns on them.
 */
public final class QiSense {
    /** Sense radius in blocks. */
    public static final double RANGE = 16;
    /** The minimum realm that registers at all. */
    public static final int REALM = 6;

    private QiSense() {
    }

    /** Server-side: the cultivators noticed right now. Also drives sect
     *  auto-aggro. */
    public static List<LivingEntity> notice(ServerLevel level, ServerPlayer player) {
        if (TurtleBreathing.active(player)) return List.of();
        double rangeSq = RANGE * RANGE;
        List<LivingEntity> found = level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(RANGE),
                e -> e != player && e.isAlive() && !e.isSpectator() && e.distanceToSqr(player) <= rangeSq
                        && realm(e) >= REALM);

        for (LivingEntity e : found) {
            if (e instanceof SectVillager v && KillList.listed(level.getServer(), v.sect(), player.getUUID())) {
                // Targeting happens as a side effect of sensing, so aggro needs a caller to run
                // notice.
                v.setTarget(player);
            }
        }
        return found;
    }

    /** The realm of a sensed entity: real realm for a player, the rolled realm
     *  for a mob, 0 if none. */
    public static int realm(LivingEntity entity) {
        if (entity instanceof ServerPlayer p) return MurimAttachments.get(p).realm();
        MobRealm rolled = entity.getExistingDataOrNull(WorldContent.MOB_REALM);
        // Mobs with no rolled realm count as 0 and never reach REALM.
        return rolled == null ? 0 : rolled.realm();
    }
}
