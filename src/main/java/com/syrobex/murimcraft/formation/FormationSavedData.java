/*
 * Persists formations to the world's saved data so they survive a server restart, as a list of
 * entries holding core position, formation id, facing, owner UUID and optional organization. On
 * save, toEntries turns the live formations map into entries, keeping only those in the ACTIVE
 * state. On load, fromEntries rebuilds an ActiveFormation for each entry and puts it back under
 * its core position.
 */
package com.syrobex.murimcraft.formation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.cultivation.Organization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * World-level persistence for active formations. Stores core positions with
 * their formation ID, facing, owner UUID and owning organization. Only active
 * formations are saved, so they can be restored after server restart.
 */
public class FormationSavedData extends SavedData {

    private static final Identifier FILE_ID =
            Identifier.fromNamespaceAndPath("murimcraft", "formations");

    /**
     * A missing "formations" field decodes as an empty list, so data with no formations still
     * loads.
     */
    public static final Codec<FormationSavedData> CODEC =
            RecordCodecBuilder.create(i -> i.group(
                    FormationEntry.CODEC.listOf()
                            .optionalFieldOf("formations", List.of())
                            .forGetter(FormationSavedData::toEntries)
            ).apply(i, FormationSavedData::fromEntries));

    /**
     * TYPE pairs the saved file's id with the no-argument constructor for a fresh empty store and
     * with CODEC for reading and writing.
     */
    public static final SavedDataType<FormationSavedData> TYPE =
            new SavedDataType<>(FILE_ID, FormationSavedData::new, CODEC);

    // Map of core position → ActiveFormation (the live formation state)
    final Map<BlockPos, FormationManager.ActiveFormation> formations =
            new HashMap<>();

    private List<FormationEntry> toEntries() {
        var list = new ArrayList<FormationEntry>();
        for (var entry : formations.entrySet()) {
            var f = entry.getValue();
            // Formations in any other state are not written, so they are absent after the next
            // load.
            if (f.getState() == FormationManager.FormationState.ACTIVE) {
                list.add(new FormationEntry(
                        entry.getKey(),
                        f.formationId,
                        f.facing,
                        f.ownerUUID,
                        Optional.ofNullable(f.ownerOrganization)
                ));
            }
        }
        return list;
    }

    private static FormationSavedData fromEntries(List<FormationEntry> entries) {
        FormationSavedData data = new FormationSavedData();
        for (FormationEntry entry : entries) {
            // immutable() keeps a mutable position from being stored as a hash key whose value
            // could later change.
            data.formations.put(entry.pos.immutable(),
                    new FormationManager.ActiveFormation(
                            entry.formationId, entry.facing, entry.ownerUUID,
                            entry.ownerOrganization.orElse(null)));
        }
        return data;
    }

    /**
     * A single persisted formation entry.
     */
    record FormationEntry(
            BlockPos pos,
            String formationId,
            int facing,
            UUID ownerUUID,
            Optional<Organization> ownerOrganization
    ) {
        /**
         * Every field except organization is required, so an entry missing any of them fails to
         * decode; a missing organization becomes an empty Optional and then null on the rebuilt
         * formation.
         */
        static final Codec<FormationEntry> CODEC =
                RecordCodecBuilder.create(i -> i.group(
                        BlockPos.CODEC.fieldOf("pos").forGetter(FormationEntry::pos),
                        Codec.STRING.fieldOf("formation_id").forGetter(FormationEntry::formationId),
                        Codec.INT.fieldOf("facing").forGetter(FormationEntry::facing),
                        UUIDUtil.CODEC.fieldOf("owner").forGetter(FormationEntry::ownerUUID),
                        Organization.CODEC.optionalFieldOf("organization").forGetter(FormationEntry::ownerOrganization)
                ).apply(i, FormationEntry::new));
    }
}
