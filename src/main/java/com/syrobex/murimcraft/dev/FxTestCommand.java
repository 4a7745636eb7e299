package com.syrobex.murimcraft.dev;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.SwordTier;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.war.WarMapSync;
import com.syrobex.murimcraft.war.WarSurface;
import com.syrobex.murimcraft.war.WarTableView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * {@code /fxtest <id> [tier] [seed]}: arms one capture of the screenshot harness. The id picks the
 * stage (a dev capture class that builds a scene or seeds the player, or a city tour that
 * {@link FxTestLoop} walks frame by frame) or, when it names an FX style, an {@link FxTestLoop} that
 * replays that effect from a stand-in at the given tier and seed. The camera player is put in place,
 * and a {@code MURIM_FXTEST id=...} line goes to the log and to the player's chat, where the client's
 * capture hook arms on it. Ids that only the client stages (most {@code ui_} screens) still get the
 * line.
 */
public final class FxTestCommand {
    private FxTestCommand() { }

    /**
     * Capture ids: lower-case letters, digits, '_', '-' and '+'. The id becomes the name of the
     * capture's directory, so nothing else is allowed.
     */
    public static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9_+\\-]{0,95}");

    /** Camera offset of the side view from the side origin: south of the cast line, looking north. */
    static final double CAMERA_BACK = 9.0;
    /** Eye height of the side view above the floor. */
    static final double CAMERA_EYE = 2.2;

    /**
     * A stage that a capture class adds from its own {@code register()}: it runs on every arming
     * and returns whether it took the id.
     */
    @FunctionalInterface
    interface Stage {
        /**
         * Called with the player's block Y as floor. Return true only for this stage's own ids,
         * since the first true ends the arming.
         */
        boolean stage(ServerLevel level, ServerPlayer player, String id, int floor);
    }

    /**
     * Stages are asked in the order they were added, and the first to take an id wins. Adding one
     * twice makes it asked twice.
     */
    private static final List<Stage> STAGES = new ArrayList<>();

    /** Adds a stage that is asked first on every arming. */
    static void stage(Stage stage) {
        STAGES.add(stage);
    }

    /**
     * Without a tier the run gets a null tier and seed 0. With a tier but no seed, the seed is
     * still 0, so a bare tier replays the same seed each time.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("fxtest").requires(MurimPerms.ADMIN)
                .then(Commands.argument("id", StringArgumentType.word())
                        .executes(c -> run(c, null, 0L))
                        .then(Commands.argument("tier", StringArgumentType.word())
                                .executes(c -> run(c, AdminCommand.tier(c), 0L))
                                .then(Commands.argument("seed", LongArgumentType.longArg())
                                        .executes(c -> run(c, AdminCommand.tier(c),
                                                LongArgumentType.getLong(c, "seed")))))));
    }

    /**
     * Returns 1 once the marker line is out and 0 when it fails here. A failure here never writes
     * the marker, so the client's capture hook does not arm.
     */
    private static int run(CommandContext<CommandSourceStack> c, @Nullable SwordTier tier, long seed)
            throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        String id = StringArgumentType.getString(c, "id");
        // The id is checked before the player is looked up or the loop is stopped, so a rejected
        // id leaves the previous capture running.
        if (!ID.matcher(id).matches()) return fail(source, id, "capture id must match " + ID.pattern());
        // This throws for a source that is not a player, such as the server console, and the
        // running loop is still untouched then.
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = source.getLevel();
        // Every stage builds relative to this height, so arming from another Y moves the whole
        // scene up or down with the player.
        int floor = player.getBlockY();
        // A new capture ends whatever the last one left looping or held.
        FxTestLoop.stop();

        // A registered stage that takes the id ends the arming here, ahead of every built-in id
        // below. The marker then records wherever that stage left the player.
        for (Stage s : STAGES) {
            if (s.stage(level, player, id, floor)) return announce(player, id, tier, seed, floor);
        }

        // Captures that find their own place and write their own marker line.
        if (id.startsWith(WorldMapCapture.PREFIX)) return WorldMapCapture.run(source, id);
        if (id.startsWith(WarLedgerCapture.PREFIX)) return WarLedgerCapture.run(source, player, id);
        // BridgeSurvey.ID is matched as a prefix, so longer ids that start with it also go to the
        // survey.
        if (id.startsWith(BridgeSurvey.ID)) return BridgeSurvey.start(player, id);
        if (id.startsWith("growth")) return GrowthCapture.run(source, id);

        // From here on the first matching test wins, so an id caught by an earlier prefix or
        // predicate never reaches a later branch. For example, a ui_first_ id that
        // UiSceneCapture.is accepts goes to the scene capture.
        if (id.startsWith(SelfCapture.PREFIX)) {
            String error = SelfCapture.setup(player, level, id, floor);
            // A setup error returns before announce, so no marker line goes out for this id.
            if (error != null) return fail(source, id, error);
        } else if (id.startsWith(DantianCapture.PREFIX)) {
            DantianCapture.arm(level, player, id, floor);
            side(player, level, floor);
        } else if (ChainCapture.is(id)) {
            ChainCapture.stage(level, player, floor, id);
            // An id containing +fp skips the low camera, so the player is not moved here.
            if (!id.contains("+fp")) low(player, level, floor, ChainCapture.camera(id));
        } else if (MotionLookCapture.is(id)) {
            MotionLookCapture.stage(level, floor, id);
            low(player, level, floor, MotionLookCapture.camera(id));
        } else if (PoseCapture.is(id)) {
            PoseCapture.stage(level, floor, id);
            low(player, level, floor, PoseCapture.camera());
        } else if (id.startsWith(TribulationCapture.PREFIX)) {
            TribulationCapture.arm(level, id, floor);
            double[] p = TribulationCapture.pose(id, floor);
            // With no pose for the id, the player stays where they stood.
            if (p != null) eye(player, level, p[0], p[1], p[2], (float) p[3], (float) p[4]);
        } else if (ArtifactCapture.matches(id)) {
            ArtifactCapture.place(level, floor, id);
            high(player, level, ArtifactCapture.camera(floor, id));
        } else if (BodyCapture.matches(id)) {
            BodyCapture.place(level, floor);
            high(player, level, BodyCapture.camera(floor, id));
        } else if (WeaponModelCapture.matches(id)) {
            WeaponModelCapture.place(level, floor, id);
            high(player, level, WeaponModelCapture.camera(floor, id));
        } else if (NpcWeaponsCapture.is(id)) {
            NpcWeaponsCapture.stage(level, floor, id);
            // Unlike the tribulation pose, this camera's y is a height above the floor, so floor
            // is added here.
            double[] p = NpcWeaponsCapture.camera(id, 0);
            eye(player, level, p[0], floor + p[1], p[2], (float) p[3], (float) p[4]);
        } else if (id.equals(NpcArmsCapture.ID)) {
            // The player is not moved on this branch.
            NpcArmsCapture.stage(level, floor);
        } else if (id.equals(RankNineCapture.ID)) {
            RankNineCapture.stage(level, floor);
            RankNineCapture.Pose p = RankNineCapture.pose(0);
            eye(player, level, p.x(), floor + p.eye(), p.z(), p.yaw(), p.pitch());
        } else if (id.equals(HerbCapture.ID)) {
            HerbCapture.stage(level, floor);
            herb(player, level, floor, HerbCapture.pose(0));
        } else if (id.equals(HerbBedsCapture.ID)) {
            HerbBedsCapture.stage(level, floor);
            herb(player, level, floor, HerbBedsCapture.pose(0));
        } else if (id.equals(HiddenSpearCapture.ID)) {
            HiddenSpearCapture.stage(level, floor);
        } else if (id.equals(ThunderboltCapture.ID)) {
            ThunderboltCapture.stage(level, floor);
        } else if (CatalogueCapture.is(id)) {
            CatalogueCapture.stage(level, floor, id);
            CatalogueCapture.Pose p = CatalogueCapture.pose(id, 0);
            eye(player, level, p.x(), floor + p.eye(), p.z(), p.yaw(), p.pitch());
        } else if (id.equals(NpcLineup.ID)) {
            // The lineup is anchored at x 0, z 0 on the player's floor, whatever the player's own
            // x and z.
            NpcLineup.build(level, new BlockPos(0, floor, 0), true);
            NpcLineup.Pose p = NpcLineup.pose(0);
            eye(player, level, p.x(), floor + p.eye(), p.z(), p.yaw(), p.pitch());
        } else if (id.startsWith("war_table")) {
            WarHallCapture.Shot s = WarHallCapture.place(level, id);
            eye(player, level, s.x(), s.y(), s.z(), s.yaw(), s.pitch());
            // Only the exact id war_table_reel starts the reel, and only after place has run,
            // since reel reads the seats place left.
            if (id.equals("war_table_reel")) reel(level, player);
        } else if (id.startsWith("life") || id.startsWith("event_festival")) {
            // The tour sets its own camera per frame, so no eye is placed here.
            if (!cityTour(level, player, id)) return fail(source, id, "no city to film");
        } else if (id.equals("ui_strategist_map")) {
            StrategyMapCapture.Shot s = StrategyMapCapture.prepare(level, player);
            // Pitch 90 looks straight down onto the map.
            eye(player, level, s.x(), s.eyeY(), s.z(), 0f, 90f);
        } else if (id.equals(StatsCapture.ID)) {
            StatsCapture.arm(player);
        } else if (UiSceneCapture.is(id)) {
            UiSceneCapture.stage(level, player, floor, id);
        } else if (id.startsWith(QuestCapture.PREFIX)) {
            QuestCapture.arm(level, player, id, floor);
        } else if (id.startsWith(CrimeCapture.PREFIX)) {
            CrimeCapture.arm(level, player, id, floor);
        } else if (id.startsWith("ui_first_")) {
            FirstQuestCapture.arm(level, player, id, floor);
        } else if (id.startsWith("tang_")) {
            MechanismCapture.arm(level, player, id, floor);
            TangCapture.arm(level, player, id, floor);
        } else if (id.startsWith("mancheon")) {
            MancheonCapture.arm(level, player, id, floor);
        } else {
            // An id naming an FX style loops that effect; "+travel" casts it across the frame.
            String name = id.split("\\+", 2)[0];
            // Only the text before the first '+' names the style, so name+travel looks up name.
            ResourceKey<Tiered<FxStyle>> fx = ResourceKey.create(MurimRegistries.FX_STYLE,
                    Identifier.fromNamespaceAndPath(Murimcraft.MOD_ID, name));
            // An id that names no style stages nothing on the server but still falls through to
            // announce. This is how client-only ids get their marker.
            if (level.registryAccess().lookupOrThrow(MurimRegistries.FX_STYLE).containsKey(fx)) {
                boolean travel = id.contains("+travel");
                if (!FxTestLoop.start(level, fx, tier, seed, travel, floor))
                    return fail(source, id, "no stand-in could be made");
                side(player, level, floor);
            }
        }
        return announce(player, id, tier, seed, floor);
    }

    /**
     * The city life tour ({@code life...}) or the festival tour ({@code event_festival...}): the
     * shots are planned on the picked cities and the camera walks them frame by frame, the clock
     * turning to night (life) or dusk (festival) from the shot the planner names.
     */
    private static boolean cityTour(ServerLevel level, ServerPlayer player, String id) {
        List<CitySites.Site> all = CitySites.of(level.getChunkSource().getGenerator().getBiomeSource(),
                level.getChunkSource().randomState(), level.getSeed());
        // A world with no city makes run fail with "no city to film".
        if (all.isEmpty()) return false;
        List<CitySites.Site> cities = LifeShots.pick(level, all);
        List<FxTestLoop.Stop> stops = new ArrayList<>();
        // Each shot the planner reports becomes one stop, in report order. The level passed to it
        // is not used.
        LifeShots.Shot shot = (lv, name, ex, ey, ez, lx, ly, lz) ->
                stops.add(new FxTestLoop.Stop(name, new Vec3(ex, ey, ez), new Vec3(lx, ly, lz)));
        // The camera flies, so walls and drops on the way between stops do not stop it.
        player.setGameMode(GameType.SPECTATOR);
        if (id.startsWith("life")) {
            // The planner returns the index of the stop at which the clock turns to night.
            int night = LifeShots.poses(level, cities, shot);
            FxTestLoop.tour(level, player, stops, night, LifeShots.NIGHT,
                    (lv, camera, stop, elapsed) -> LifeShots.report(lv, camera, stop), null);
        } else {
            // The festival tour films only the first picked city.
            int dusk = EventShots.poses(level, cities.getFirst(), shot);
            FxTestLoop.tour(level, player, stops, dusk, EventShots.DUSK, null, EventShots::tick);
        }
        Murimcraft.LOGGER.info("MURIM_LOOK tour id={} stops={}", id, stops.size());
        // With no stops the tour is not started and run fails, but the player has already been
        // switched to spectator.
        return !stops.isEmpty();
    }

    /**
     * The war table reel: the surveyed terrain goes onto the table, then the reel plays the first
     * active war over it from the hall and mid seats the hall capture left.
     */
    private static void reel(ServerLevel level, ServerPlayer player) {
        WarMapCapture.Frame frame = WarMapCapture.survey(level);
        // The terrain is synced to the player before the reel starts, so the table has ground
        // under the war it plays.
        Broadcast.send(player, new WarMapSync(true, 1L,
                WarSurface.cellOfChunk(frame.originX()) + WarMapCapture.CHUNKS / 4,
                WarSurface.cellOfChunk(frame.originZ()) + WarMapCapture.CHUNKS / 4,
                List.of(), frame.samples()));
        // reelMid and reelHall are the seats WarHallCapture.place set on the war_table branch,
        // which always runs before reel.
        WarTableReel.start(player, frame.originX(), frame.originZ(), WarTableView.theatre(),
                WarHallCapture.reelMid, WarHallCapture.reelHall);
    }

    /** The marker line: to the log, and to the player's chat where the capture hook arms. */
    private static int announce(ServerPlayer player, String id, @Nullable SwordTier tier, long seed, int floor) {
        // Locale.ROOT keeps '.' as the decimal mark. Under a decimal comma the eye field, whose
        // three values are comma-separated, could not be split.
        String line = String.format(Locale.ROOT,
                "MURIM_FXTEST id=%s tier=%s seed=%d floor=%d eye=%.1f,%.1f,%.1f yaw=%.1f pitch=%.1f",
                id, tier == null ? "none" : tier.name().toLowerCase(Locale.ROOT), seed, floor,
                player.getX(), player.getEyeY(), player.getZ(), player.getYRot(), player.getXRot());
        Murimcraft.LOGGER.info(line);
        player.sendSystemMessage(Component.literal(line));
        return 1;
    }

    private static int fail(CommandSourceStack source, String id, String why) {
        // This logs as MURIM_FXTEST_FAIL id=<id> <why>, which does not contain the marker's
        // "MURIM_FXTEST id=" text.
        Murimcraft.LOGGER.error("{}_FAIL id={} {}", "MURIM_FXTEST", id, why);
        // The chat reply carries no marker line, so the capture hook does not arm on a failure.
        source.sendFailure(Component.literal("fxtest: " + why));
        return 0;
    }

    /** The side view of the FX origins: south of the cast line, looking north across it. */
    private static void side(ServerPlayer player, ServerLevel level, int floor) {
        // With the side origin at (0.5, 0, 0.5), the eye lands at (0.5, floor + 2.2, 9.5). Yaw 180
        // faces north, toward -z.
        Vec3 at = FxTestLoop.SIDE_ORIGIN;
        eye(player, level, at.x, floor + CAMERA_EYE, at.z + CAMERA_BACK, 180f, 0f);
    }

    /** A camera given as {x, z, eye above the floor, pitch, yaw}. */
    private static void low(ServerPlayer player, ServerLevel level, int floor, double[] c) {
        // Index 1 is z and index 2 the eye height, and pitch comes before yaw, the reverse of
        // eye's order, so the indices are crossed here.
        eye(player, level, c[0], floor + c[2], c[1], (float) c[4], (float) c[3]);
    }

    /** A camera given as {x, eye y, z, pitch, yaw}. */
    private static void high(ServerPlayer player, ServerLevel level, double[] c) {
        // This uses the same pitch-before-yaw order as low(), but y is absolute, so no floor is
        // added.
        eye(player, level, c[0], c[1], c[2], (float) c[4], (float) c[3]);
    }

    private static void herb(ServerPlayer player, ServerLevel level, int floor, HerbCapture.Pose p) {
        eye(player, level, p.x(), floor + p.eye(), p.z(), p.yaw(), p.pitch());
    }

    /** Puts the player's eye at (x, eyeY, z), turned to yaw and pitch, and stops them there. */
    private static void eye(ServerPlayer player, ServerLevel level, double x, double eyeY, double z,
            float yaw, float pitch) {
        // The feet go eye height below the wanted eye, so the eye lands at eyeY. The empty set
        // makes every coordinate and angle absolute.
        player.teleportTo(level, x, eyeY - player.getEyeHeight(), z, Set.of(), yaw, pitch, true);
        // Clearing velocity keeps leftover motion from carrying the player off the spot.
        player.setDeltaMovement(Vec3.ZERO);
    }
}
