package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.npc.NpcStanding;
import com.syrobex.murimcraft.npc.NpcTiers;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class Cultivators {
    private Cultivators() {}

    /**
     * The cultivation realm of any living entity: a mob's NPC standing realm
     * when it has one, otherwise the cultivation attachment's realm, or 0
     * without the attachment.
     */
    public static int realm(LivingEntity entity) {
        // NPC standing overrides any attachment realm on mobs.
        if (entity instanceof Mob mob) {
            NpcStanding standing =
                    NpcTiers.standing(mob);
            if (standing != null) {
                return standing.realm();
            }
        }
        // hasData avoids creating a default attachment on entities that never had one.
        return entity.hasData(MurimAttachments.CULTIVATION) ? MurimAttachments.get(entity).realm() : 0;
    }
}
