/*
 * Holds one player's physique as an immutable record that the codecs save and load. Each
 * transition returns a copy with a single field changed, except with, which starts a fresh grant.
 * Every field is optional with a default, so missing data decodes to the same values as EMPTY.
 */
package com.syrobex.murimcraft.physique;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/** What a player carries regarding his body: which taint, how he came by it. */
public record PhysiqueState(
        Optional<Identifier> id,
        boolean rolled,
        boolean cured,
        boolean broken,
        boolean revealed,
        /** Game time of the last noted kill. */
        long lastKill,
        /** Game time the physique was granted. */
        long grantedAt
) {
    /**
     * Holds no physique, with every flag false and both times 0.
     */
    public static final PhysiqueState EMPTY = new PhysiqueState(Optional.empty(), false, false, false, false, 0L, 0L);

    /**
     * An empty id is left out of the encoded map, and absent keys fall back to these defaults.
     */
    public static final MapCodec<PhysiqueState> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Identifier.CODEC.optionalFieldOf("id").forGetter(PhysiqueState::id),
            Codec.BOOL.optionalFieldOf("rolled", false).forGetter(PhysiqueState::rolled),
            Codec.BOOL.optionalFieldOf("cured", false).forGetter(PhysiqueState::cured),
            Codec.BOOL.optionalFieldOf("broken", false).forGetter(PhysiqueState::broken),
            Codec.BOOL.optionalFieldOf("revealed", false).forGetter(PhysiqueState::revealed),
            Codec.LONG.optionalFieldOf("last_kill", 0L).forGetter(PhysiqueState::lastKill),
            Codec.LONG.optionalFieldOf("granted_at", 0L).forGetter(PhysiqueState::grantedAt)
    ).apply(instance, PhysiqueState::new));

    public static final Codec<PhysiqueState> CODEC = MAP_CODEC.codec();

    public boolean held() {
        // Being cured or revealed does not matter here; only a present id that is not broken
        // counts as held.
        return id.isPresent() && !broken;
    }

    public PhysiqueState with(Identifier next, long now) {
        // Granting marks the state rolled, clears cured, broken, revealed and the last kill, and
        // stamps the grant time.
        return new PhysiqueState(Optional.of(next), true, false, false, false, 0L, now);
    }

    public PhysiqueState markRolled() {
        return new PhysiqueState(id, true, cured, broken, revealed, lastKill, grantedAt);
    }

    public PhysiqueState cure() {
        return new PhysiqueState(id, rolled, true, broken, revealed, lastKill, grantedAt);
    }

    public PhysiqueState breakVow() {
        return new PhysiqueState(id, rolled, cured, true, revealed, lastKill, grantedAt);
    }

    public PhysiqueState reveal() {
        return new PhysiqueState(id, rolled, cured, broken, true, lastKill, grantedAt);
    }

    public PhysiqueState killed(long now) {
        // Only the last-kill time changes; now is expected to be the game time.
        return new PhysiqueState(id, rolled, cured, broken, revealed, now, grantedAt);
    }
}
