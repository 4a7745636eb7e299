/*
 * Decides which NPCs count as healer patients and which bio translation key describes each.
 */
package com.syrobex.murimcraft.healer;

import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.SectVillager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;

/** Which NPCs can be patients, and the bio key shown for each. */
public final class Patients {
    private Patients() {}

    public static boolean eligible(Entity entity) {
        if (entity instanceof Villager || entity instanceof SectVillager) return true;
        // A SectMaster is a patient only when isMaster() is false.
        return entity instanceof SectMaster master && !master.isMaster();
    }

    /**
     * SectMaster is checked first; anything unmatched, patient or not, gets the villager key.
     */
    public static String bioKey(Entity entity) {
        if (entity instanceof SectMaster) return "murimcraft.healer.bio.disciple";
        if (entity instanceof SectVillager) return "murimcraft.healer.bio.sect";
        return "murimcraft.healer.bio.villager";
    }
}
