package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.compose.ComposedKey;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.TechniqueRules;
import com.syrobex.murimcraft.net.Broadcast;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * The technique-band reach rules used by {@link TechniqueCaster}; the numbers live in the progression's
 * technique rules.
 */
public final class TechniqueReach {

    /** The carrier's travel speed. */
    public static final double CARRIER_SPEED = 4.0;

    /** Upper bound on a carrier's life, in ticks. */
    public static final int MAX_CARRIER_TICKS = 600;

    /** Margin the carrier reaches past the technique band. */
    public static final double MIN_CARRIER_EXTRA = 1.5;

    /** View cap, in chunks, assumed for casters without a player connection. */
    static final int NPC_VIEW_CHUNKS = 12;

    /** Lets game tests use far-carrying reach. */
    public static volatile boolean gameTestReach = false;

    private TechniqueReach() {}

    /** Whether far reach applies: off on a game-test server unless {@link #gameTestReach} is set. */
    public static boolean carriesFar(ServerLevel level) {
        // Tests get base reach by default so results don't depend on view distance.
        return gameTestReach || !(level.getServer() instanceof GameTestServer);
    }

    public static TechniqueRules.Growth growth(TechniqueRules rules, Identifier id, Technique t) {
        // Martial forms and touch arts grow as melee whatever their archetype.
        if (t.kind() == Technique.Kind.MARTIAL_FORM || t.archetype() == Technique.Archetype.TOUCH) {
            return TechniqueRules.Growth.MELEE;
        }
        return switch (t.archetype()) {
            // Palm-listed ids and composed `hand` releases grow as palms.
            case STRIKE, WAVE, PROJECTILE ->
                    rules.palms().contains(id) || handRelease(id)
                            ? TechniqueRules.Growth.PALM
                            : TechniqueRules.Growth.RANGED;
            case FAN -> TechniqueRules.Growth.CONE;
            // Any other archetype never grows.
            default -> TechniqueRules.Growth.NONE;
        };
    }

    public static double reach(
            TechniqueRules rules,
            TechniqueRules.Growth growth,
            int realm,
            double base,
            double limit) {
        // Unbounded growth reaches the limit; otherwise the base scales by realm, never below the base
        // nor above the limit.
        double grown = rules.unbounded(growth, realm) ? limit : base * rules.scale(growth, realm);
        // E.g. base 8, scale 1.5, limit 10: grown is 12 and the result is 10. Unbounded growth
        // returns the limit, but never below the base even when the limit is smaller.
        return Math.max(base, Math.min(grown, limit));
    }

    /** Whether the id is a composed key whose path is {@code hand}. */
    static boolean handRelease(Identifier id) {
        ComposedKey k = ComposedKey.parse(id);
        // Only the path is compared; any namespace counts. Ids that do not parse are never hand
        // releases.
        return k != null && k.path().getPath().equals("hand");
    }

    /** Whether this growth scales the cast's shape. */
    public static boolean shapeGrows(TechniqueRules.Growth growth) {
        return growth == TechniqueRules.Growth.MELEE || growth == TechniqueRules.Growth.CONE;
    }

    /**
     * The largest block radius a grown shape may reach: a player's broadcast view, or for anything
     * else the server view distance clamped to 2..{@link #NPC_VIEW_CHUNKS} chunks, less one chunk.
     */
    public static double viewLimit(ServerLevel level, Entity caster) {
        int chunks = caster instanceof ServerPlayer p
                ? Broadcast.viewChunks(p)
                : Math.min(NPC_VIEW_CHUNKS, Math.max(2, level.getServer().getPlayerList().getViewDistance()));
        // At least one chunk is kept, so 1 or 2 chunks both give 16 blocks and 12 chunks give 176.
        return Math.max(1, chunks - 1) * 16.0;
    }
}
