package com.syrobex.murimcraft.village;

import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;
import com.syrobex.murimcraft.world.WorldContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * The Heavenly Demon Divine Cult: its sect id, the structure set of its Nether village (the twin
 * of its Overworld outpost), and the realm floor every cult member joins the world with.
 *
 * <p>A member's floor comes from role, rank and dimension: an Overworld villager stands at 1 and a
 * warrior at 2; ordained into the Nether they are hellborn and stand two higher; a Nether warrior
 * carries that realm as its title. Elders stand at 5, guardians at 6, and a martial artist reaches
 * 4 by profession alone. Members already given a realm (the seat's offices) keep it.
 */
public final class DivineCult {

    /** The cult's sect id. */
    public static final Identifier SECT = Identifier.fromNamespaceAndPath("murimcraft", "heavenly_demon");

    /** The structure set of the cult's Nether village, placed as the twin of its outpost. */
    public static final ResourceKey<StructureSet> TWIN_SET = ResourceKey.create(Registries.STRUCTURE_SET,
            Identifier.fromNamespaceAndPath("murimcraft", "demonic_nether_village"));

    /** The title a Nether warrior carries. */
    static final String GENERAL = "demonic_general";

    private DivineCult() {
    }

    /** Gives each cult member its realm floor as it first joins a level. */
    static void register() {
        // The event fires each time the entity is added to a level, including reloads and
        // dimension changes, not only on first spawn. It listens on the game bus, not the mod bus.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            if (e.getLevel().isClientSide() || !(e.getEntity() instanceof SectVillager v)) return;
            // Only this sect's members, and only while they carry no realm. A realm already set,
            // such as a seat office's, is never overwritten, so the floor is applied once.
            if (!SECT.equals(v.sect()) || v.hasData(WorldContent.MOB_REALM)) return;
            MobCultivation.apply(v, new MobRealm(floor(v), false));
        });
    }

    /**
     * Ordains a cult member into the Nether ({@code nether}) or the Overworld: the Nether-born are
     * hellborn, and a Nether warrior without a rank takes the general's title.
     */
    public static void ordain(SectVillager v, boolean nether) {
        // The floor is read only while no realm is set, so a member must be ordained before it
        // first joins a level for its role and dimension to count.
        v.setHellborn(nether);
        // Only an unranked warrior becomes general; an elder or guardian keeps its rank. Ordaining
        // back into the Overworld leaves an earlier general's title in place.
        if (nether && v.isWarrior() && v.rank().isEmpty()) {
            v.setRank(GENERAL);
        }
    }

    /** The realm a cult member stands at by role, rank and dimension. */
    static int floor(SectVillager v) {
        // rank() is switched on directly, so it must never be null; an unranked member has the
        // empty string.
        switch (v.rank()) {
            case "guardian":
                return 6;
            case "elder":
                return 5;
            case GENERAL:
                return 4;
            default:
                break;
        }
        if (v.profession() == VillageProfession.MARTIAL_ARTIST) return 4;
        // Overworld villager 1, Overworld warrior 2, hellborn villager 3, hellborn warrior 4. A
        // ranked member or a martial artist never reaches this line.
        return (v.isWarrior() ? 2 : 1) + (v.hellborn() ? 2 : 0);
    }
}
