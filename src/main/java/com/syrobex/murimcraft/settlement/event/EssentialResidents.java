package com.syrobex.murimcraft.settlement.event;

import com.syrobex.murimcraft.npc.NpcStanding;
import com.syrobex.murimcraft.npc.NpcTier;
import com.syrobex.murimcraft.npc.NpcTiers;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Named residents (essential NPCs) that settlement events work around: raiders do not strike or
 * carry them off, garrisons do not count them among the fighters that can fall.
 */
public final class EssentialResidents {

    private EssentialResidents() {
    }

    /** Event foes cannot hurt an essential resident. */
    public static void register() {
        // Only damage whose responsible entity carries the FOE tag is cancelled; harm from other
        // sources still lands.
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent e) -> {
            Entity attacker = e.getSource().getEntity();
            if (e.getEntity() instanceof Mob mob && essential(mob)
                    && attacker != null && attacker.entityTags().contains(EventActors.FOE)) {
                e.setCanceled(true);
            }
        });
    }

    /** Whether this is a named NPC with an identity of its own. */
    public static boolean essential(Mob mob) {
        NpcStanding standing = NpcTiers.standing(mob);
        // A mob with no standing is never essential.
        return standing != null && standing.tier() == NpcTier.ESSENTIAL;
    }
}
