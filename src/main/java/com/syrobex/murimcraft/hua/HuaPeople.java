/*
 * Supplies catalog definitions for ids under the "hua_seat/" prefix, building each one from the
 * fixed PEOPLE list, and spawns those people as sect villagers. An id is resolved by taking
 * EssentialCatalog.base, stripping the prefix and matching the rest against a Person key. The
 * definition, role and place methods all share that lookup. place creates a persistent,
 * block-centred entity and tags it with the same prefixed catalog id.
 */
package com.syrobex.murimcraft.hua;

import com.syrobex.murimcraft.npc.EssentialCatalog;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jspecify.annotations.Nullable;

/**
 * The Mount Hua seat holders: their catalog definitions and how they are placed in the world.
 */
public final class HuaPeople {

    /** The catalog id prefix of these seats. */
    public static final String PREFIX = "hua_seat/";

    /** The sect these people serve. */
    public static final Identifier SECT = Identifier.fromNamespaceAndPath("murimcraft", "mount_hua");

    public static final String LEADER = "npc.murimcraft.sect_master.mount_hua";
    /**
     * These role strings are carried by each Person, returned by role() and set as the city role
     * in place().
     */
    public static final String SWORD_MASTER = "hua_sword_master";
    public static final String DRILL_MASTER = "hua_drill_master";
    public static final String GRAVE_KEEPER = "hua_grave_keeper";

    /**
     * key is the id part after PREFIX; realm feeds both realm arguments of the catalog entry.
     */
    public record Person(
            String key, EssentialCatalog.Kind kind, String profession, int realm, String role) {}

    /** The three seated martial artists of Mount Hua. */
    public static final List<Person> PEOPLE = List.of(
            new Person("sword_master", EssentialCatalog.Kind.VILLAGER,
                    "martial_artist", 7, SWORD_MASTER),
            new Person("drill_master", EssentialCatalog.Kind.VILLAGER,
                    "martial_artist", 6, DRILL_MASTER),
            new Person("grave_keeper", EssentialCatalog.Kind.VILLAGER,
                    "martial_artist", 6, GRAVE_KEEPER));

    private HuaPeople() {}

    static void register() {
        // Installs definition as the resolver for every id under PREFIX.
        EssentialCatalog.family(PREFIX, HuaPeople::definition);
    }

    private static @Nullable EssentialCatalog definition(String id) {
        Person p = person(id);
        if (p == null) return null;
        // The id is rebuilt from PREFIX and key. The second realm argument is at least 7, so
        // drill_master gets 6 and 7 while sword_master gets 7 and 7.
        return new EssentialCatalog(PREFIX + p.key(), p.kind(), SECT.getPath(), false,
                "", p.profession(), p.realm(), Math.max(p.realm(), 7), false,
                "npc.murimcraft.hua_seat." + p.key());
    }

    public static @Nullable Person byKey(String key) {
        // Linear, case-sensitive scan; null when no key matches.
        for (Person p : PEOPLE) if (p.key().equals(key)) return p;
        return null;
    }

    static @Nullable Person person(String id) {
        String base = EssentialCatalog.base(id);
        // For example, "hua_seat/grave_keeper" yields key "grave_keeper"; an id without the prefix
        // yields null.
        return base.startsWith(PREFIX) ? byKey(base.substring(PREFIX.length())) : null;
    }

    public static String role(String id) {
        Person p = person(id);
        // Returns an empty string, not null, for ids outside this family.
        return p == null ? "" : p.role();
    }

    public static @Nullable SectVillager place(
            ServerLevelAccessor level, String sect, String key, BlockPos pos, float yaw) {
        Person p = byKey(key);
        // Unknown keys and any sect path other than "mount_hua" spawn nothing and return null.
        if (p == null || !SECT.getPath().equals(sect)) return null;
        // Every listed Person is VILLAGER kind, so all three use the villager type.
        EntityType<SectVillager> type = p.kind() == EssentialCatalog.Kind.WARRIOR
                ? MurimVillages.WARRIOR.get() : MurimVillages.VILLAGER.get();
        SectVillager v = type.create(level.getLevel(), EntitySpawnReason.STRUCTURE);
        if (v == null) return null;
        v.setSect(SECT);
        v.setProfession(VillageProfession.parse(p.profession()));
        v.setCityRole(p.role());
        // The 0.5 offsets centre the entity on the block in X and Z, with pitch 0.
        v.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0.0F);
        v.setYHeadRot(yaw);
        // This keeps the seat holder from despawning.
        v.setPersistenceRequired();
        // The entity is tagged with its catalog id before it joins the level.
        NpcTiers.note(v, PREFIX + p.key());
        level.addFreshEntityWithPassengers(v);
        return v;
    }
}
