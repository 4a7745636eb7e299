package com.syrobex.murimcraft.settlement.event;

import com.syrobex.murimcraft.alchemy.HerbGuardians;
import com.syrobex.murimcraft.settlement.event.pub.PublicEvents;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;

/**
 * Heavenly Phenomenon — a sky anomaly appears over the town (lights /
 * star / storm / treasure), and several sects converge to compete for it.
 * Players near the site and the town's defenders raise our presence while
 * the rival sects raise theirs; the first side to reach the quota takes the
 * prize, and a treasure sky also plants a 天材地寳 at the site.
 *
 * <p>For the immersion layer, see {@link StageActors}.
 */
public final class HeavenlyPhenomenonBehavior extends TunedBehavior {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("murimcraft", "heavenly_phenomenon");
    private static final String[] SKIES = {"lights", "star", "storm", "treasure"};

    public HeavenlyPhenomenonBehavior() {
        super("heavenly_phenomenon");
    }

    @Override
    public SettlementEventType type() {
        return describe(ObjectiveKind.CLAIM,
                List.of(new EventPhase("omen", PhaseKind.ANNOUNCE, 0),
                        new EventPhase("race", PhaseKind.OBJECTIVE, 1),
                        new EventPhase("resolve", PhaseKind.RESOLVE, 0)),
                Set.of(ParticipantSide.BYSTANDER, ParticipantSide.DEFENDER, ParticipantSide.TARGET),
                "attackerSects", "defenderSects");
    }

    @Override
    public void begin(EventState state, ServerLevel level) {
        factions(state, level);
        state.defenders = state.site.kind().backgroundDefenders; // stationed guards
        state.civilians = state.site.kind().backgroundCivilians; // home defense
        // floorMod keeps the index in range even for a negative seed; only the low 32 bits of the
        // seed pick the sky.
        state.notes.put("sky", SKIES[Math.floorMod((int) state.seed, SKIES.length)]);
        state.counters.put("ours", 0);   // our presence
        state.counters.put("theirs", 0); // theirs (rival sects' presence)
        state.notes.put("moment", "start");
        // Town-local Qi raise for the duration of the phenomenon.
        int seconds = tuning.i("qiSeconds", 180);
        // Game time advances 20 ticks per second, so the default of 180 seconds ends the Qi raise
        // 3600 ticks from now.
        SettlementStats.qi(level, state.site, tuning.i("qiDensity", 40), level.getGameTime() + seconds * 20L);
        // 'treasure' sky: plant a 天材地寳 next to the site for this phenomenon.
        if ("treasure".equals(state.notes.get("sky"))) {
            BlockPos center = state.site.center();
            BlockPos at = StageActors.ground(level, center.getX() + 2, center.getZ());
            // Placement is skipped when no ground is found there, and then no "treasureHerb" note
            // is written, so cleanup has nothing to take back.
            BlockPos treasure = at == null ? null : HerbGuardians.placeTreasure(level, at);
            if (treasure != null) {
                state.notes.put("treasureHerb", Long.toString(treasure.asLong()));
            }
        }
    }

    /** Removes the planted treasure unless the site was claimed. */
    private void withdrawTreasure(EventState state, ServerLevel level) {
        String encoded = state.notes.get("treasureHerb");
        // A claimed site keeps its planted treasure; it is removed only when the event ends
        // without a claim.
        if (encoded == null || state.counter("claimed") > 0) return;
        // The note holds the position packed with BlockPos.asLong, so parsing it back gives the
        // exact block that was planted.
        HerbGuardians.removeTreasure(level, BlockPos.of(Long.parseLong(encoded)));
        state.notes.remove("treasureHerb");
    }

    @Override
    public void tickPhysical(EventState state, ServerLevel level) {
        if (!state.running()) return;
        flare(level, state);
        // Particles keep running during scripted or capture staging, but the race itself is frozen
        // there.
        if (StageActors.scripted(state) || StageActors.capture(state)) return;
        // Visitors descend once, then both sides contest the site until one
        // collects the quota.
        if (!"1".equals(state.notes.get("gathered"))) visitors(state, level);
        // Players on the site and a site cleared of visitors speed up our side.
        int ours = state.counter("ours") + 1 + state.defenders / 6;
        // Rival presence grows by at least 1 per tick even if rivalPace is tuned to 0 or negative,
        // so the race always ends in a result.
        int theirs = state.counter("theirs") + Math.max(1, tuning.i("rivalPace", 1));
        // Being near the site adds +2 no matter how many players are there; every such player is
        // still credited individually.
        if (playerNearTreasure(level, state)) ours += 2;
        // The +2 bonus counts only once the visitors actually spawned attackers and all of them
        // are gone; if no attacker ever spawned, "visitors" is "0" and an empty site earns
        // nothing.
        if (StageActors.count(level, state, "murimcraft.cast.attacker") == 0 && "1".equals(state.notes.get("visitors"))) ours += 2;
        state.counters.put("ours", ours);
        state.counters.put("theirs", theirs);
        int quota = quota();
        int race = race(ours, theirs, quota);
        // Only one of "claimed" or "lost" is set per tick, and outcome() checks "claimed" first,
        // so a claim set earlier outranks a later loss.
        if (race > 0) state.counters.put("claimed", 1);
        else if (race < 0) state.counters.put("lost", 1);
    }

    /**
     * One race tick: our side wins when it reaches the quota and is ahead;
     * the rivals win when they reach the quota and are at least level.
     */
    static int race(int ours, int theirs, int quota) {
        // Ties at or above the quota go to the rivals: ours needs to be strictly ahead, while
        // theirs only needs to be level.
        if (ours >= quota && ours > theirs) return 1;
        if (theirs >= quota && theirs >= ours) return -1;
        return 0;
    }

    @Override
    public EventOutcome resolveBackground(EventState state, ServerLevel level) {
        // Staged actors are culled before the off-screen result, so none stay behind in the world.
        for (Mob mob : StageActors.cast(level, state)) HordeOrders.cull(mob);
        // Off-screen resolution: defenders and civilians against the visitors' strength.
        int ours = state.defenders + state.civilians;
        int theirs = tuning.i("visitorStrength", 10);
        state.counters.put("ours", ours);
        state.counters.put("theirs", theirs);
        if (ours >= theirs) { state.counters.put("claimed", 1); return EventOutcome.VICTORY; }
        state.counters.put("lost", 1);
        return EventOutcome.DEFEAT;
    }

    @Override
    public Optional<EventOutcome> outcome(EventState state) {
        if (state.counter("claimed") > 0) return Optional.of(EventOutcome.VICTORY);
        if (state.counter("lost") > 0) return Optional.of(EventOutcome.DEFEAT);
        return Optional.empty();
    }

    @Override
    public void cleanup(EventState state, ServerLevel level) {
        super.cleanup(state, level);
        SettlementStats.endQi(level, state.site);
        withdrawTreasure(state, level);
    }

    @Override
    public void settled(EventState state, ServerLevel level, EventOutcome outcome) {
        super.settled(state, level, outcome);
        // Any outcome other than victory or defeat leaves the post-event Qi alone.
        if (outcome != EventOutcome.VICTORY && outcome != EventOutcome.DEFEAT) return;
        boolean win = outcome == EventOutcome.VICTORY;
        // A defeat still leaves a weaker and shorter Qi raise, 10 density for 40 seconds by
        // default against 40 for 180 on victory.
        int density = tuning.i(win ? "qiDensity" : "qiDensityDefeat", win ? 40 : 10);
        int seconds = tuning.i(win ? "qiSeconds" : "qiSecondsDefeat", win ? 180 : 40);
        SettlementStats.qi(level, state.site, density, level.getGameTime() + seconds * 20L);
    }

    @Override
    public Component barTitle(EventState state) {
        String sky = state.notes.getOrDefault("sky", "lights");
        int quota = quota();
        int ours = state.counter("ours"); int theirs = state.counter("theirs");
        // On a tie the bar shows the rivals as leading, the same way race() settles ties.
        String who = ours > theirs ? "murimcraft.event.heavenly_phenomenon.bar.ours" : "murimcraft.event.heavenly_phenomenon.bar.theirs";
        // The shown count is capped at the quota because presence can overshoot it within the
        // winning tick.
        return line(who, Component.translatable("murimcraft.event.heavenly_phenomenon.sky." + sky),
                Math.min(quota, Math.max(ours, theirs)), quota);
    }

    @Override
    public float barProgress(EventState state) {
        // The quota is clamped to at least 1 a second time before dividing, so a zero can never
        // reach the division.
        int quota = Math.max(1, quota());
        return Mth.clamp((float) Math.max(state.counter("ours"), state.counter("theirs")) / quota, 0F, 1F);
    }

    @Override
    public Component announcement(EventState state, String moment) {
        String place = state.site.display();
        String sky = state.notes.getOrDefault("sky", "lights");
        Component omen = Component.translatable("murimcraft.event.heavenly_phenomenon.sky." + sky);
        if ("start".equals(moment)) return line("murimcraft.event.heavenly_phenomenon.start", place, omen);
        if ("victory".equals(moment)) return line("murimcraft.event.heavenly_phenomenon.victory", place);
        if ("defeat".equals(moment)) return line("murimcraft.event.heavenly_phenomenon.defeat", place);
        // Moments other than start, victory and defeat get no announcement.
        return null;
    }

    // ---- staging & effects ---------------------------------------------

    /** Stages the scene: visitors plus a glowstone altar with an end-rod column. */
    public void dress(EventState state, ServerLevel level) {
        // Pre-credit a small lead for our side.
        state.counters.put("ours", 3); state.counters.put("theirs", 2);
        visitors(state, level);
        BlockPos center = state.site.center();
        BlockPos ground = StageActors.ground(level, center.getX(), center.getZ());
        if (ground == null) return;
        StageActors.prop(level, state, ground, Blocks.GLOWSTONE); // altar of the anomaly
        for (int i = 1; i <= 6; i++) StageActors.prop(level, state, ground.above(i), Blocks.END_ROD);
        StageActors.prop(level, state, ground.east(), Blocks.SEA_LANTERN);
        StageActors.prop(level, state, ground.west(), Blocks.SEA_LANTERN);
    }

    /** The anomaly itself: a column of sky-light drawn from above the site. */
    public static void flare(ServerLevel level, EventState state) {
        BlockPos center = state.site.center();
        double x = center.getX() + 0.5D;
        double y = center.getY() + 8;
        double z = center.getZ() + 0.5D;
        String sky = state.notes.getOrDefault("sky", "lights");
        ParticleOptions glyph = switch (sky) {
            case "star" -> ParticleTypes.FIREWORK;
            case "storm" -> ParticleTypes.WITCH;
            case "treasure" -> ParticleTypes.END_ROD;
            default -> ParticleTypes.END_ROD;
        };
        // Storm skies send 24 particles instead of 14; the spread of 6 blocks covers the area
        // above the anchor, which sits 14 blocks over the center.
        level.sendParticles(glyph, x, y + 6.0D, z, sky.equals("storm") ? 24 : 14, 6.0D, 3.0D, 6.0D, 0.02D);
        level.sendParticles(ParticleTypes.ENCHANT, x, center.getY() + 1.2D, z, 8, 1.2D, 0.4D, 1.2D, 0.2D);
        if ("star".equals(sky) || "treasure".equals(sky)) {
            level.sendParticles(ParticleTypes.END_ROD, x, y, z, 6, 0.15D, 4.0D, 0.15D, 0.01D);
        }
    }

    /**
     * Visitors descend: up to four rival sect members around the site, plus two
     * guards from the host sect near the center.
     */
    private void visitors(EventState state, ServerLevel level) {
        state.notes.put("gathered", "1");
        BlockPos center = state.site.center();
        List<String> sects = tuning.list("attackerSects");
        if (sects.isEmpty()) sects = List.of("murimcraft:namgung", "murimcraft:shaolin", "murimcraft:wudang", "murimcraft:heavenly_demon");
        String[] names = {"A wandering sword", "Shaolin disciple", "Wudang priest", "Cult emissary"};
        // While capturing, the actors hold their pose instead of marching.
        boolean hold = StageActors.capture(state);
        // At most four sects are used, matching the four names and the four quarter-turn angles;
        // an unparsable sect id leaves its slot empty and does not shift later names.
        for (int i = 0; i < Math.min(4, sects.size()); i++) {
            Identifier sect = Identifier.tryParse(sects.get(i));
            if (sect == null) continue;
            double angle = i * Math.PI / 2D;
            // Visitors stand half the site radius plus 4 blocks out, so with radius 12 they are 10
            // blocks from the center on each axis.
            int x = center.getX() + (int) Math.round(Math.cos(angle) * (state.site.radius() / 2 + 4));
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * (state.site.radius() / 2 + 4));
            BlockPos at = StageActors.ground(level, x, z);
            Mob visitor = StageActors.villager(level, state, at, sect, true, names[i],
                    "murimcraft.cast.mortal", "murimcraft.cast.attacker", "murimcraft.cast.bystander");
            // Face the phenomenon.
            StageActors.pose(visitor, at, yawToward(at, center), hold);
            if (visitor != null && !hold) StageActors.march(visitor, center);
        }
        // Records whether any attacking visitor actually spawned.
        state.notes.put("visitors", StageActors.count(level, state, "murimcraft.cast.attacker") > 0 ? "1" : "0");
        // Two guards from the host sect.
        Identifier home = Identifier.tryParse(state.notes.getOrDefault("defenderSect", "murimcraft:mount_hua"));
        // The two guards stand at x-1 and x+1, two blocks north of the center, facing yaw 0.
        if (home != null) for (int i = 0; i < 2; i++) {
            BlockPos at = StageActors.ground(level, center.getX() - 1 + i * 2, center.getZ() - 2);
            Mob keeper = StageActors.villager(level, state, at, home, true, null);
            StageActors.pose(keeper, at, 0F, hold);
        }
    }

    /** Credits living players within 8 blocks of the site center; true if any were there. */
    private boolean playerNearTreasure(ServerLevel level, EventState state) {
        BlockPos center = state.site.center();
        boolean near = false;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || !player.isAlive()) continue;
            // 64 is 8 squared, so this checks a sphere of radius 8 around the block center without
            // a square root.
            if (player.distanceToSqr(center.getX() + 0.5D, center.getY(), center.getZ() + 0.5D) > 64.0D) continue;
            PublicEvents.credit(state, player, "claim", 1);
            near = true;
        }
        return near;
    }

    private int quota() {
        return Math.max(1, tuning.i("claimQuota", 8));
    }

    private static float yawToward(net.minecraft.core.BlockPos from, net.minecraft.core.BlockPos to) {
        if (from == null || to == null) return 0F;
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // Gives Minecraft yaw in degrees, where 0 faces +Z; the negated dx matches its clockwise
        // rotation.
        return (float) (Math.atan2(-dx, dz) * (180D / Math.PI));
    }
}
