/*
 * Runs a staged revenge duel at a sect site, with the defending sect's master facing a named
 * challenger. begin records the challenger's name, whether a nearby player with negative standing
 * caused the grudge, and resets the counters. Each tickPhysical stages the ring and cast once,
 * steps through the prologue lines and counts exchanges. It then checks for deaths, aims the
 * challenger at its foe and writes a verdict into the "victor" counter, which outcome, barProgress
 * and barTitle read back. resolveBackground settles the event without a fight by weighing strength
 * and sect style, and dress can stage a held cast in advance, which stops tickPhysical from
 * staging a second one.
 */
package com.syrobex.murimcraft.settlement.event;

import com.syrobex.murimcraft.combat.style.Styles;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.npc.NpcDuel;
import com.syrobex.murimcraft.site.SectMaster;

import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;

/**
 * A revenge challenge staged at a sect site.
 */
public final class VengefulDuelBehavior extends TunedBehavior {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("murimcraft", "vengeful_duel");

    /**
     * Sentinel verdict, distinct from 1, -1 and 0, returned when a fighter is missing or has no
     * max health at timeout; tickPhysical replaces it with a strength comparison.
     */
    static final int FALLBACK = 2;
    /**
     * Realm argument handed to NpcDuel.styleEdge when the duel is weighed off-stage.
     */
    static final int DUEL_REALM = 4;

    public VengefulDuelBehavior() {
        super("vengeful_duel");
    }

    @Override
    public SettlementEventType type() {
        // Three phases (announce, the single objective, resolve); the last two strings name the
        // notes that hold the attacking and defending sects.
        return describe(ObjectiveKind.DUEL, List.of(
                new EventPhase("challenge", PhaseKind.ANNOUNCE, 0),
                new EventPhase("duel", PhaseKind.OBJECTIVE, 1),
                new EventPhase("resolve", PhaseKind.RESOLVE, 0)),
            Set.of(ParticipantSide.ATTACKER, ParticipantSide.TARGET, ParticipantSide.BYSTANDER),
            "attackerSects", "defenderSects");
    }

    @Override
    public void begin(EventState state, ServerLevel level) {
        factions(state, level);
        state.defenders = state.site.kind().backgroundDefenders;
        state.civilians = state.site.kind().backgroundCivilians;
        state.notes.put("challenger", tuning.pick("challengerNames", state.seed, "Han Qingshan"));
        // The grudge holder is chosen once, here; only its UUID is kept, so later ticks look the
        // player up again through grudgeHolder and lose them if they log off.
        ServerPlayer grudge = grudgeCandidate(state, level);
        state.notes.put("cause", grudge != null ? "player" : "master");
        if (grudge != null) state.notes.put("grudge", grudge.getUUID().toString());
        state.counters.put("line", 0);
        state.counters.put("exchanges", 0);
        state.notes.put("moment", "start");
    }

    @Override
    public void tickPhysical(EventState state, ServerLevel level) {
        // While not running, or while StageActors holds the event scripted or captured, nothing
        // advances, not even the exchange count.
        if (!state.running() || StageActors.scripted(state) || StageActors.capture(state)) return;

        // The "staged" note keeps the cast from being spawned twice, including after dress has
        // staged it.
        if (!"1".equals(state.notes.get("staged"))) stage(state, level, false);

        // Prologue: one announced line per tick until three have been delivered.
        int line = state.counter("line");
        if (line < 3) { state.notes.put("moment", "line:" + line); state.counters.put("line", line + 1); }

        // Counted on every tick past the guard, prologue ticks included, so the timeout and the
        // bar both run from the first tick.
        state.counters.put("exchanges", state.counter("exchanges") + 1);
        Mob challenger = challenger(level, state);
        // Positive victor means VICTORY for the defenders; a dead challenger is checked before the
        // master, so if both are dead on the same tick the defenders win.
        if (challenger != null && (challenger.isDeadOrDying() || !challenger.isAlive())) {
            state.counters.put("victor", 1);
            return;
        }
        SectMaster master = gateMaster(level, state);
        if (master != null && (master.isDeadOrDying() || !master.isAlive())) {
            state.counters.put("victor", -1);
            return;
        }

        // When a player caused the grudge, that player is the challenger's preferred foe.
        ServerPlayer grudge = "player".equals(state.notes.get("cause")) ? grudgeHolder(level, state) : null;
        // Only counts when the challenger was the last mob to hurt the grudge holder, and the
        // holder is at 1 health or less or dying.
        if (grudge != null && challenger != null
                && challenger.equals(grudge.getLastHurtByMob())
                && (grudge.getHealth() <= 1.0F || grudge.isDeadOrDying())) {
            // The challenger has struck the grudge holder down.
            state.counters.put("victor", -1);
            return;
        }

        // A grudge holder in creative or spectator mode, or more than 32 blocks from the centre,
        // is never prey; the master is then the foe.
        boolean preyInRing = grudge != null && grudge.isAlive() && !grudge.isSpectator()
            && !grudge.isCreative() && inRing(grudge, state);
        LivingEntity foe = preyInRing ? grudge : master;
        if (challenger != null && foe != null) {
            // Don't pull the challenger off someone who just struck it.
            LivingEntity current = challenger.getTarget();
            // The challenger keeps its current target when that target is alive and is the mob
            // that last hurt it; otherwise it is pointed at the foe.
            boolean answering = current != null && current.isAlive()
                && current.equals(challenger.getLastHurtByMob());
            if (current != foe && !answering) challenger.setTarget(foe);
            // Called every tick while the master is the foe, not only when the target changes.
            if (foe == master) master.duel(challenger);
        }

        boolean timedOut = state.counter("exchanges") >= tuning.i("duelPulses", 60);
        int yieldPercent = tuning.i("yieldPercent", 25);
        // Against the prey, the foe side is fixed at 1.0/1.0, so the player's health never decides
        // the verdict: the challenger can still yield, and at timeout a challenger ratio of 1 or
        // below gives 1.
        int verdict = preyInRing && challenger != null
            ? verdict(challenger.getHealth(), challenger.getMaxHealth(), 1.0F, 1.0F, yieldPercent, timedOut)
            : verdict(challenger, foe, yieldPercent, timedOut);
        if (verdict == FALLBACK) {
            // Example: 7 defenders give 8 + 14 = 22, which meets the default challenger strength
            // of 22, so the defenders win.
            verdict = (localStrength(state) >= challengerStrength()) ? 1 : -1;
        }
        // A verdict of 0 leaves "victor" untouched, so outcome stays empty and the duel continues.
        if (verdict != 0) state.counters.put("victor", verdict);
    }

    /**
     * Compares health ratios against yieldPercent/100. With 25 percent, a challenger at 20/80 =
     * 0.25 yields and returns 1. The challenger is tested first, so if both sides are at the
     * threshold the result is 1. At timeout the lower ratio loses, and an equal ratio goes against
     * the challenger.
     */
    static int verdict(float challengerHealth, float challengerMax, float foeHealth, float foeMax,
            int yieldPercent, boolean timedOut) {
        if (challengerMax <= 0.0F || foeMax <= 0.0F) return timedOut ? FALLBACK : 0;
        float challenger = challengerHealth / challengerMax;
        float foe = foeHealth / foeMax;
        float yieldAt = yieldPercent / 100.0F;
        if (challenger <= yieldAt) return 1;
        if (foe <= yieldAt) return -1;
        if (!timedOut) return 0;
        return challenger <= foe ? 1 : -1;
    }

    // Null-safe overload over the two fighters.
    private static int verdict(Mob challenger, LivingEntity foe, int yieldPercent, boolean timedOut) {
        // A missing fighter holds the verdict at 0 until timeout, then defers to FALLBACK.
        if (challenger == null || foe == null) return timedOut ? FALLBACK : 0;
        return verdict(challenger.getHealth(), challenger.getMaxHealth(),
            foe.getHealth(), foe.getMaxHealth(), yieldPercent, timedOut);
    }

    @Override
    public EventOutcome resolveBackground(EventState state, ServerLevel level) {
        // Settled off-stage: clear the staged cast and weigh the defending
        // sect's style against the attacker's.
        for (net.minecraft.world.entity.Mob mob : StageActors.cast(level, state)) HordeOrders.cull(mob);
        // Missing or unparsable sect notes fall back to mount_hua as defender and namgung as
        // attacker.
        float edge = styleEdge(level, sect(state, "defenderSect", "mount_hua"),
            sect(state, "attackerSect", "namgung"));
        // The seed breaks an exact tie, so the same event settles the same way each time.
        return backgroundVerdict(localStrength(state), challengerStrength(), edge, state.seed);
    }

    @Override
    public Optional<EventOutcome> outcome(EventState state) {
        // Any positive victor is VICTORY and any negative one DEFEAT; zero leaves the event
        // unresolved.
        if (state.counter("victor") > 0) return Optional.of(EventOutcome.VICTORY);
        if (state.counter("victor") < 0) return Optional.of(EventOutcome.DEFEAT);
        return Optional.empty();
    }

    @Override
    public void settled(EventState state, ServerLevel level, EventOutcome outcome) {
        // Parent settlement runs before the reputation change.
        super.settled(state, level, outcome);
        reputation(state, level, outcome);
    }

    @Override
    public Component barTitle(EventState state) {
        String who = state.notes.getOrDefault("challenger", "Han Qingshan");
        String key = "player".equals(state.notes.get("cause"))
            ? "murimcraft.event.vengeful_duel.bar.player" : "murimcraft.event.vengeful_duel.bar.master";
        return line(key, who);
    }

    @Override
    public float barProgress(EventState state) {
        // Full once a verdict is set; otherwise exchanges over duelPulses, for example 30 of 60
        // gives 0.5. Math.max keeps a zero tuning from dividing by zero.
        if (state.counter("victor") != 0) return 1.0F;
        return Mth.clamp((float) state.counter("exchanges")
            / Math.max(1, tuning.i("duelPulses", 60)), 0.0F, 1.0F);
    }

    @Override
    public Component announcement(EventState state, String moment) {
        String who = state.notes.getOrDefault("challenger", "Han Qingshan");
        String place = state.site.display();
        Component sect = sectComponent(state, "attackerSect");
        // "start" and "line:0" share the opening line; any other moment gets null.
        if ("start".equals(moment) || "line:0".equals(moment)) return line("murimcraft.event.vengeful_duel.line0", who, sect, place);
        if ("line:1".equals(moment)) return line("murimcraft.event.vengeful_duel.line1", who);
        if ("line:2".equals(moment)) return line("murimcraft.event.vengeful_duel.line2", place);
        if ("victory".equals(moment)) return line("murimcraft.event.vengeful_duel.victory", who, place);
        if ("defeat".equals(moment)) return line("murimcraft.event.vengeful_duel.defeat", who, place);
        return null;
    }

    public void dress(EventState state, ServerLevel level) {
        // Skip the prologue and stage the cast held in place.
        state.counters.put("line", 3);
        state.counters.put("exchanges", 4);
        stage(state, level, true);
    }

    private void stage(EventState state, ServerLevel level, boolean hold) {
        if ("1".equals(state.notes.get("staged"))) return;
        state.notes.put("staged", "1");
        BlockPos center = state.site.center();
        Identifier attacker = sect(state, "attackerSect", "namgung");
        Identifier defender = sect(state, "defenderSect", "mount_hua");

        ring(level, state, center);

        // Fighters stand 2 blocks west and east of the centre; when no ground is found, the
        // challenger uses the centre and the master the block east of it.
        BlockPos left = StageActors.ground(level, center.getX() - 2, center.getZ());
        BlockPos right = StageActors.ground(level, center.getX() + 2, center.getZ());
        Mob challenger = StageActors.villager(level, state, left == null ? center : left, attacker,
            true, state.notes.get("challenger"), "murimcraft.cast.mortal", "murimcraft.cast.attacker",
            "murimcraft.cast.challenger");
        // Salts 0 and 1 give the two fighters independent damage factors from the same seed.
        int base = tuning.i("duelDamage", 6);
        int jitter = tuning.i("damageJitterPercent", 15);
        // Armor -1 tells fighter to leave the challenger's armor as it is.
        if (challenger != null) fighter(challenger, base * jitter(state.seed, 0, jitter), -1);
        StageActors.pose(challenger, left == null ? center : left, -90.0F, hold);

        Mob master = StageActors.master(level, state, right == null ? center.east() : right, defender,
            "murimcraft.cast.bystander");
        if (master != null) {
            // The master copies the challenger's armor, or 0 without a challenger, and its damage
            // scales with localStrength/challengerStrength; with 3 defenders, base 6 and jitter
            // 1.0 give 6 × 14 / 22 ≈ 3.82.
            double armor = challenger == null ? 0 : challenger.getAttributeValue(Attributes.ARMOR);
            fighter(master, base * jitter(state.seed, 1, jitter)
                * localStrength(state) / challengerStrength(), armor);
        }
        StageActors.pose(master, right == null ? center.east() : right, 90.0F, hold);

        // Witnesses arranged in an arc around the ring.
        String[] names = {"Disciple Lin", "Auntie Zhou", "Porter Ma", "Vendor Qiu", "Child of the gate", "Old Wei"};
        for (int i = 0; i < names.length; i++) {
            // Angles run from 0.15π to about 0.73π on an ellipse 5 wide and 4 deep, shifted one
            // block north; for i = 0, x is +4 and z is 2 − 1 = +1.
            double angle = Math.PI * (0.15 + 0.7 * i / names.length);
            int x = center.getX() + (int) Math.round(Math.cos(angle) * 5);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * 4) - 1;
            BlockPos at = StageActors.ground(level, x, z);
            Mob watcher = StageActors.villager(level, state, at, defender, false, names[i], "murimcraft.cast.bystander");
            StageActors.pose(watcher, at, 0.0F, hold);
        }
    }

    private void ring(ServerLevel level, EventState state, BlockPos center) {
        // Eight posts 45° apart on a radius of 6; i = 1 rounds 4.24 to (+4, +4). Spots with no
        // ground get no post.
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0;
            int x = center.getX() + (int) Math.round(Math.cos(angle) * 6);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * 6);
            BlockPos at = StageActors.ground(level, x, z);
            if (at == null) continue;
            StageActors.prop(level, state, at, Blocks.OAK_FENCE);
            StageActors.prop(level, state, at.above(), Blocks.LANTERN);
        }
    }

    /**
     * Both fighters get 80 max and current health; attack is at least 1, and armor is set only for
     * values of 0 or more.
     */
    private static void fighter(Mob mob, double damage, double armor) {
        AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) health.setBaseValue(80.0);
        mob.setHealth(80.0F);
        AttributeInstance attack = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) attack.setBaseValue(Math.max(1.0, damage));
        AttributeInstance plate = mob.getAttribute(Attributes.ARMOR);
        if (armor >= 0 && plate != null) plate.setBaseValue(armor);
    }

    /**
     * floorMod keeps the draw in 0..2000 even for negative longs, so unit spans -1..1. The percent
     * is clamped to 0..90, and 15 percent gives a factor between 0.85 and 1.15.
     */
    static double jitter(long seed, int salt, int percent) {
        long mixed = new Random(seed * 31L + salt).nextLong();
        double unit = (Math.floorMod(mixed, 2001L) - 1000L) / 1000.0;
        return 1.0 + unit * Mth.clamp(percent, 0, 90) / 100.0;
    }

    /**
     * The nearest non-spectator player within the site radius plus 32 blocks
     * whose standing with the defending faction is negative.
     */
    private ServerPlayer grudgeCandidate(EventState state, ServerLevel level) {
        // Without a parsable defender faction there is no candidate, and begin records the cause
        // as "master".
        Identifier faction = Identifier.tryParse(state.notes.getOrDefault("defenderFaction", ""));
        if (faction == null) return null;
        // Squared limit; a site radius of 16 allows 48² = 2304.
        double limit = (state.site.radius() + 32.0) * (state.site.radius() + 32.0);
        BlockPos center = state.site.center();
        ServerPlayer best = null;
        double bestDist = limit;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            double dist = player.distanceToSqr(center.getX() + 0.5, center.getY(), center.getZ() + 0.5);
            // bestDist shrinks only when a qualifying player is found, so the nearest one wins,
            // and a later player at exactly equal distance replaces an earlier one.
            if (dist > bestDist) continue;
            if (Factions.get(player).get(faction) < 0) { best = player; bestDist = dist; }
        }
        return best;
    }

    private static ServerPlayer grudgeHolder(ServerLevel level, EventState state) {
        String raw = state.notes.get("grudge");
        // A missing, blank or malformed UUID gives no holder instead of throwing.
        if (raw == null || raw.isBlank()) return null;
        try {
            return level.getPlayerByUUID(UUID.fromString(raw)) instanceof ServerPlayer p ? p : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static boolean inRing(ServerPlayer player, EventState state) {
        BlockPos center = state.site.center();
        // Fixed 32-block radius from the centre block, independent of the site's own radius.
        return player.distanceToSqr(center.getX() + 0.5, center.getY(), center.getZ() + 0.5)
            <= 32.0 * 32.0;
    }

    /**
     * The gate's local strength, scaled by the style edge from
     * {@link NpcDuel#styleEdge}, against the challenger's. An exact tie is
     * decided by the seed's low bit.
     */
    static EventOutcome backgroundVerdict(int local, int challenger, float edge, long seed) {
        // Example: local 14 with edge 1.5 gives 21 against 22, a defeat; values within 0.001 count
        // as a tie, and an even seed is a victory.
        float home = local * edge;
        if (Math.abs(home - challenger) < 0.001F) return (seed & 1L) == 0L ? EventOutcome.VICTORY : EventOutcome.DEFEAT;
        return home > challenger ? EventOutcome.VICTORY : EventOutcome.DEFEAT;
    }

    private static float styleEdge(ServerLevel level, Identifier defender, Identifier attacker) {
        Progression progression = level.registryAccess()
            .lookupOrThrow(MurimRegistries.PROGRESSION)
            .getValue(MurimRegistries.DEFAULT_PROGRESSION);
        // Without a progression entry the styles count as even.
        if (progression == null) return 1.0F;
        return NpcDuel.styleEdge(progression, DUEL_REALM,
            Styles.ofSect(level.registryAccess(), defender),
            Styles.ofSect(level.registryAccess(), attacker));
    }

    /**
     * Local strength is 8 plus 2 per background defender; the challenger's strength is tunable,
     * with a default of 22.
     */
    private int localStrength(EventState state) { return 8 + state.defenders * 2; }
    private int challengerStrength() { return tuning.i("challengerStrength", 22); }

    private static Mob challenger(ServerLevel level, EventState state) {
        // The first cast mob tagged as challenger is returned.
        for (Mob mob : StageActors.cast(level, state)) {
            if (mob.entityTags().contains("murimcraft.cast.challenger")) return mob;
        }
        return null;
    }

    /** The first sect master among the staged cast. */
    static SectMaster gateMaster(ServerLevel level, EventState state) {
        for (Mob mob : StageActors.cast(level, state)) {
            if (mob instanceof SectMaster master) return master;
        }
        return null;
    }

    private static Identifier sect(EventState state, String note, String fallback) {
        Identifier id = Identifier.tryParse(state.notes.getOrDefault(note, ""));
        return id == null ? Identifier.fromNamespaceAndPath("murimcraft", fallback) : id;
    }

    private static Component sectComponent(EventState state, String note) {
        Identifier id = sect(state, note, "namgung");
        // Builds the key "sect.<namespace>.<path>" from the sect id, defaulting to namgung.
        return Component.translatable("sect." + id.getNamespace() + "." + id.getPath());
    }
}
