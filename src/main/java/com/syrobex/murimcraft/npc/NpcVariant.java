package com.syrobex.murimcraft.npc;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;

/**
 * One sect NPC type, as data; the full list is {@link NpcVariants#ALL}.
 *
 * <p>The item id, the body's spawn-egg model and the spawn entity data are all
 * derived here.
 */
public record NpcVariant(
        String id,
        Kind kind,
        /** Sect path under {@code murimcraft}. */
        String sect,
        /** Sect rank, {@code ""} = none. */
        String rank,
        /** Villager profession, {@code ""} = none. */
        String profession,
        /** City role, {@code ""} = none. */
        String cityRole,
        /** Entity tags given on spawn. */
        List<String> tags,
        String label,
        Body body
) {
    /** What kind of NPC the variant spawns as. */
    public enum Kind { MASTER, DISCIPLE, VILLAGER, WARRIOR, BANDIT }

    /** The vanilla body the variant is shown with. */
    public enum Body {
        /**
         * Each body names a vanilla mob; model() adds _spawn_egg to this name.
         */
        EVOKER("evoker"),
        VINDICATOR("vindicator"),
        PILLAGER("pillager"),
        VILLAGER("villager");

        private final String vanilla;
        Body(String vanilla) { this.vanilla = vanilla; }

        /** The vanilla mob whose spawn egg draws this body. */
        public Identifier model() { return Identifier.withDefaultNamespace(vanilla + "_spawn_egg"); }
    }

    /** The egg's item id, derived from {@link #id}. */
    public String itemId() { return id + "_spawn_egg"; }

    /**
     * Always in the murimcraft namespace; an empty sect gives the id murimcraft with an empty
     * path.
     */
    public Identifier sectId() { return Identifier.fromNamespaceAndPath("murimcraft", sect); }

    /** The entity-data compound this variant spawns with. */
    public CompoundTag entityData() {
        CompoundTag tag = new CompoundTag();
        // A bandit never carries a sect, even though its variant names one.
        if (!sect.isEmpty() && kind != Kind.BANDIT) tag.putString("sect", sectId().toString());
        switch (kind) {
            // Masters and disciples carry only a role, never a profession, rank or city role.
            case MASTER -> tag.putString("role", "master");
            case DISCIPLE -> tag.putString("role", "disciple");
            // Only villagers and warriors carry profession, rank and city role.
            case VILLAGER, WARRIOR -> {
                if (!profession.isEmpty()) tag.putString("profession", profession);
                if (!rank.isEmpty()) tag.putString("rank", rank);
                if (!cityRole.isEmpty()) tag.putString("city_role", cityRole);
            }
            default -> {
            }
        }
        // Entity tags are written as a list of strings under Tags only when there is at least one.
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            tags.forEach(t -> list.add(StringTag.valueOf(t)));
            tag.put("Tags", list);
        }
        return tag;
    }
}
