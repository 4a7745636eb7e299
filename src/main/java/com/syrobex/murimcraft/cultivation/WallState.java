package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * Progress toward the wall into the next realm. The tally is kept for one realm; {@link #forRealm}
 * starts a fresh one when the realm differs. How the wall itself is made up is
 * {@link com.syrobex.murimcraft.data.RealmWall}'s.
 *
 * @param realm    which realm this tally is about
 * @param won      the win asked by {@link com.syrobex.murimcraft.data.RealmWall#winVsRealm} has been achieved
 * @param seclusion seconds sat in the sealed room ({@link com.syrobex.murimcraft.data.RealmWall#seclusionSeconds})
 * @param secluded the seclusion has been completed
 * @param rival    the named rival to face, if one has been drawn
 * @param rivalBeaten the rival has been beaten
 * @param drawn    how many rivals have been drawn; carried over when the realm changes
 * @param faced    rivals already faced for this realm
 * @param plundered plundered amount, never below 0
 */
public record WallState(int realm, boolean won, int seclusion, boolean secluded,
                        Optional<Rival> rival, boolean rivalBeaten, int drawn,
                        List<UUID> faced, float plundered) {

    /** A named rival. */
    public record Rival(String name, String sect, boolean dead) {
        static final Codec<Rival> CODEC = RecordCodecBuilder.<Rival>create(i -> i.group(
                Codec.STRING.fieldOf("name").forGetter(Rival::name),
                Codec.STRING.fieldOf("sect").forGetter(Rival::sect),
                Codec.BOOL.optionalFieldOf("dead", false).forGetter(Rival::dead)
        ).apply(i, Rival::new));
    }

    /** Clamps the counters and copies the list, so a loaded or hand-built tally is always sane and immutable. */
    public WallState {
        // A negative stored count is clamped to 0 rather than rejected, so a bad save still loads.
        seclusion = Math.max(0, seclusion);
        drawn = Math.max(0, drawn);
        // NaN and infinities become 0 because Math.max would pass NaN through unchanged.
        plundered = Float.isFinite(plundered) ? Math.max(0f, plundered) : 0f;
        // Copying makes the tally immutable and rejects null elements in faced.
        faced = List.copyOf(faced);
    }

    public static final MapCodec<WallState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("realm", 0).forGetter(WallState::realm),
            Codec.BOOL.optionalFieldOf("won", false).forGetter(WallState::won),
            Codec.INT.optionalFieldOf("seclusion", 0).forGetter(WallState::seclusion),
            Codec.BOOL.optionalFieldOf("secluded", false).forGetter(WallState::secluded),
            Rival.CODEC.optionalFieldOf("rival").forGetter(WallState::rival),
            Codec.BOOL.optionalFieldOf("rival_beaten", false).forGetter(WallState::rivalBeaten),
            Codec.INT.optionalFieldOf("drawn", 0).forGetter(WallState::drawn),
            UUIDUtil.STRING_CODEC.listOf().optionalFieldOf("faced", List.of()).forGetter(WallState::faced),
            Codec.FLOAT.optionalFieldOf("plundered", 0f).forGetter(WallState::plundered)
    ).apply(i, WallState::new));

    public static final Codec<WallState> CODEC = MAP_CODEC.codec();

    public static final WallState EMPTY = new WallState(0, false, 0, false, Optional.empty(), false, 0, List.of(), 0f);

    /** The same tally, or a fresh one if {@code realm} is not the realm it was kept for. */
    public WallState forRealm(int realm) {
        // Only drawn carries over; a new realm starts with no win, seclusion, rival or faced list.
        return this.realm == realm ? this : new WallState(realm, false, 0, false, Optional.empty(), false, drawn, List.of(), 0f);
    }

    public WallState withPlundered(float years) {
        return new WallState(realm, won, seclusion, secluded, rival, rivalBeaten, drawn, faced, years);
    }

    public WallState withWon() {
        return new WallState(realm, true, seclusion, secluded, rival, rivalBeaten, drawn, faced, plundered);
    }

    public WallState withSeclusion(int seconds) {
        return new WallState(realm, won, seconds, secluded, rival, rivalBeaten, drawn, faced, plundered);
    }

    public WallState withSecluded() {
        // Seclusion seconds reset to 0 once completed; the line then reads the full need from the
        // wall.
        return new WallState(realm, won, 0, true, rival, rivalBeaten, drawn, faced, plundered);
    }

    public WallState withRival(Rival next) {
        // Each draw counts, even one that replaces an unbeaten rival.
        return new WallState(realm, won, seclusion, secluded, Optional.of(next), rivalBeaten, drawn + 1, faced, plundered);
    }

    public WallState withRivalBeaten() {
        return new WallState(realm, won, seclusion, secluded,
                rival.map(r -> new Rival(r.name, r.sect, true)), true, drawn, faced, plundered);
    }

    public WallState withFaced(UUID other) {
        List<UUID> next = new ArrayList<>(faced);
        // Faced works as a set; adding the same UUID twice keeps one entry.
        if (!next.contains(other)) {
            next.add(other);
        }
        return new WallState(realm, won, seclusion, secluded, rival, rivalBeaten, drawn, next, plundered);
    }
}
