package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

/**
 * What it costs to enter one realm. Fields are additive and zero-default, so an absent field means no
 * requirement.
 *
 * @param id the wall's stable id, which the save remembers it by
 * @param pathStage the path stage needed to pass. 0 = none
 * @param winVsRealm the breakthrough holds unless a fight is won against a figure at {@code realm + winVsRealm}.
 *                   Absent = no trial at this wall
 * @param seclusionSeconds how long the breakthrough must already have been entered. 0 = none
 * @param heartDemon a trial of one's own impurity rather than of an opponent's force
 * @param rivalDuel whether a duel with a rival is required
 * @param maxImpurity the worst sea a character may carry INTO this realm. Absent = the purity rules'
 *                    {@code breakthrough_max_impurity}
 * @param fiveQiRefined what fraction of impure Qi each breakthrough refines to pure. 0 = none
 */
public record RealmWall(
        String id,
        int pathStage,
        Optional<Integer> winVsRealm,
        int seclusionSeconds,
        boolean heartDemon,
        boolean rivalDuel,
        Optional<Float> maxImpurity,
        float fiveQiRefined
) {
    /**
     * Every field except id is optional; an absent field adds no requirement to this wall.
     */
    public static final Codec<RealmWall> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.string(1, 48).fieldOf("id").forGetter(RealmWall::id),
            Codec.intRange(0, 5).optionalFieldOf("path_stage", 0).forGetter(RealmWall::pathStage),
            Codec.intRange(-9, 9).optionalFieldOf("win_vs_realm").forGetter(RealmWall::winVsRealm),
            Codec.intRange(0, 7200).optionalFieldOf("seclusion_seconds", 0).forGetter(RealmWall::seclusionSeconds),
            Codec.BOOL.optionalFieldOf("heart_demon", false).forGetter(RealmWall::heartDemon),
            Codec.BOOL.optionalFieldOf("rival_duel", false).forGetter(RealmWall::rivalDuel),
            // Absent = no private bound at this wall: the purity rules' own bound applies
            DataCodecs.UNIT.optionalFieldOf("max_impurity").forGetter(RealmWall::maxImpurity),
            DataCodecs.UNIT.optionalFieldOf("five_qi_refined", 0f).forGetter(RealmWall::fiveQiRefined)
        ).apply(i, RealmWall::new)),
        // The id is what the save remembers by, so it is kept to lowercase and underscores
        w -> !w.id.matches("[a-z_]+") ? "Wall id must be [a-z_]+: " + w.id : null);
}
