/*
 * Draws a right-aligned stack of compass lines in the top-right HUD corner and, on a separate
 * client tick, spawns END_ROD particle columns over the same targets. render and tick each gather
 * their inputs afresh from the player's quest log, party links, map mark and waypoint book.
 * tracked picks the one quest both of them follow, goal resolves its target block, and arrow turns
 * a horizontal offset into one of eight screen arrows relative to the player's facing. Both work
 * only in the overworld, and the stack starts no higher than topClear, so other HUD elements in
 * the corner keep their space.
 */
package com.syrobex.murimcraft.client.realm;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.guide.GuideKeys;
import com.syrobex.murimcraft.client.onboarding.GuideMarker;
import com.syrobex.murimcraft.client.province.MapMark;
import com.syrobex.murimcraft.client.province.ProvinceRaster;
import com.syrobex.murimcraft.map.Waypoints;
import com.syrobex.murimcraft.realm.quest.Cargo;
import com.syrobex.murimcraft.realm.quest.Party;
import com.syrobex.murimcraft.realm.quest.Quest;
import com.syrobex.murimcraft.realm.quest.QuestLog;
import com.syrobex.murimcraft.realm.quest.QuestTemplate;
import com.syrobex.murimcraft.realm.quest.QuestText;
import com.syrobex.murimcraft.realm.quest.QuestType;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Top-right compass lines (guide, map mark, waypoints, cargo, tracked quest) and their light beams. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class QuestCompassHud {
    private QuestCompassHud() {}

    /**
     * Eight arrows running clockwise from straight ahead, one per 45 degrees; arrow indexes this
     * array with the rounded relative bearing, so index 0 means the target is in front and index 4
     * means it is behind.
     */
    private static final String[] ARROWS = {"\u2191", "\u2197", "\u2192", "\u2198",
            "\u2193", "\u2199", "\u2190", "\u2196"};

    /** Beams are only drawn within this horizontal distance of the player. */
    static final int BEAM_REACH = 96;

    /** Lowest y already taken by other HUD elements in this corner. */
    public static volatile int topClear;

    /**
     * Runs when GUI layers are registered; placing the layer above the vanilla air-level layer
     * orders it after that layer in the HUD draw.
     */
    @SubscribeEvent
    static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.AIR_LEVEL,
                Identifier.fromNamespaceAndPath("murimcraft", "quest_compass"),
                QuestCompassHud::render);
    }

    /** The arrow pointing toward ({@code dx}, {@code dz}) relative to the player's facing {@code yaw}. */
    static String arrow(double dx, double dz, float yaw) {
        // Minecraft yaw 0 faces +Z, so subtract 90 degrees to match atan2's 0 = +X.
        float toward = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90f;
        // wrapDegrees folds the difference into -180..180. A target due east (dx 1, dz 0) gives
        // toward -90, and with yaw 0 (facing +Z) rel is -90.
        float rel = Mth.wrapDegrees(toward - yaw);
        // Continuing the example, -90 / 45 = -2, and floorMod turns it into index 6, the left
        // arrow; rel values of -180 and 180 both round to index 4.
        return ARROWS[Math.floorMod(Math.round(rel / 45f), 8)];
    }

    /** Where the world should mark {@code q}: its goal position. */
    static BlockPos goal(ClientLevel level, Quest q) {
        // Rebuilds the quest's template from the client registries on every call, then asks the
        // quest for its goal under that template and keeps only the position; render and tick both
        // rely on it for the target.
        return q.goal(QuestTemplate.of(level.registryAccess(), q.state().template(),
                q.type())).pos();
    }

    /**
     * Called each frame by the registered layer. Each target row is a translated line with a
     * rounded horizontal distance in blocks and a bearing arrow, drawn top-down in a fixed order:
     * guide, map mark, waypoints, extra-waypoint count, cargo, quest, extra-quest count.
     */
    static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Nothing is drawn without a player and level, while the HUD is hidden, or outside the
        // overworld, which is also the only dimension tick spawns beams in.
        if (player == null || mc.level == null || mc.gui.hud.isHidden()
                || mc.level.dimension() != Level.OVERWORLD) {
            return;
        }
        QuestLog log = QuestLog.get(player);
        List<Party.Joined> joined = Party.links(player).joined();
        Quest tracked = tracked(log, joined);
        // log.more receives the number of joined parties; its result feeds both the early exit
        // below and the closing count line.
        int more = log.more(joined.size());
        boolean heavy = Cargo.heavy(player);
        MapMark.Mark mark = MapMark.get();
        BlockPos guide = GuideMarker.spot();
        Waypoints book = Waypoints.get(player);
        // compass is asked with the player's x/z and a limit of 3; morePoints counts the active
        // waypoints left out, so 5 active with 3 shown gives 2.
        List<Waypoints.Waypoint> points = book.compass(player.getX(), player.getZ(), 3);
        int morePoints = book.activeCount() - points.size();
        // The whole HUD is skipped only when every row would be empty; otherwise each block below
        // draws if its own condition holds.
        if (tracked == null && more == 0 && !heavy && mark == null && guide == null
                && points.isEmpty()) {
            return;
        }
        // Stack below whatever else already occupies this corner.
        int y = Math.max(56, topClear);
        // Each chip row has the same layout: text right-aligned 8 px from the screen edge, a chip
        // padded 4 px left and right and 2 px above, 12 px tall, then y advances 14 px. With
        // guiWidth 427 and text width 100, x is 319 and the chip spans 315 to 423.
        if (guide != null) {
            // The guide's position, first on the stack.
            double dx = guide.getX() + 0.5 - player.getX();
            // Offsets run to the block centre (+0.5), and only x and z count, so height
            // differences never change the distance or the arrow.
            double dz = guide.getZ() + 0.5 - player.getZ();
            Component line = Component.translatable("murimcraft.first_guide.compass",
                    Component.translatable("npc.murimcraft.wandering_guide"),
                    (int) Math.round(Math.hypot(dx, dz)), arrow(dx, dz, player.getYRot()));
            int w = mc.font.width(line);
            int x = g.guiWidth() - w - 8;
            GuiStyle.hudChip(g, x - 4, y - 2, w + 8, 12, 0xFFD9_A441);
            g.text(mc.font, line, x, y, 0xFFE8_D9A8);
            y += 14;
        }
        if (mark != null) {
            double dx = mark.x() + 0.5 - player.getX();
            double dz = mark.z() + 0.5 - player.getZ();
            Component line = Component.translatable("murimcraft.province.map.compass",
                    mark.name(), (int) Math.round(Math.hypot(dx, dz)),
                    arrow(dx, dz, player.getYRot()));
            int w = mc.font.width(line);
            int x = g.guiWidth() - w - 8;
            GuiStyle.hudChip(g, x - 4, y - 2, w + 8, 12, 0xFFF2_D27A);
            g.text(mc.font, line, x, y, 0xFFF2_E6C0);
            y += 14;
        }
        for (Waypoints.Waypoint w : points) {
            double dx = w.x() + 0.5 - player.getX();
            double dz = w.z() + 0.5 - player.getZ();
            Component line = Component.translatable("murimcraft.waypoint.compass", w.name(),
                    (int) Math.round(Math.hypot(dx, dz)), arrow(dx, dz, player.getYRot()));
            int width = mc.font.width(line);
            int x = g.guiWidth() - width - 8;
            // Alpha is forced opaque on the waypoint's stored colour for the chip, and the text
            // uses that colour mixed with white through ProvinceRaster.mix at 0.55.
            GuiStyle.hudChip(g, x - 4, y - 2, width + 8, 12, 0xFF00_0000 | w.colour());
            g.text(mc.font, line, x, y, ProvinceRaster.mix(0xFF00_0000 | w.colour(),
                    0xFFFF_FFFF, 0.55f));
            y += 14;
        }
        // This row is plain text without a chip, so it advances y by only 12 px.
        if (morePoints > 0) {
            Component line = Component.translatable("murimcraft.waypoint.more", morePoints);
            int width = mc.font.width(line);
            g.text(mc.font, line, g.guiWidth() - width - 8, y, 0xFFB8_AA88);
            y += 12;
        }
        // Shown whenever Cargo.heavy reports the player as loaded, independent of any quest row.
        if (heavy) {
            // Carrying heavy cargo.
            Component line = Component.translatable("murimcraft.cargo.hud");
            int w = mc.font.width(line);
            int x = g.guiWidth() - w - 8;
            GuiStyle.hudChip(g, x - 4, y - 2, w + 8, 12, 0xFFB5_522E);
            g.text(mc.font, line, x, y, 0xFFF0_C8A8);
            y += 14;
        }
        if (tracked != null) {
            BlockPos goal = goal(mc.level, tracked);
            double dx = goal.getX() + 0.5 - player.getX();
            double dz = goal.getZ() + 0.5 - player.getZ();
            int metres = (int) Math.round(Math.hypot(dx, dz));
            Component type = QuestText.title(tracked);
            // Three forms: a paused quest shows only id and title; one needing more than one
            // completion adds done/need after the arrow, such as 2/5; otherwise the line is id,
            // title, distance and arrow.
            float yaw = player.getYRot();
            // A paused quest keeps its place but shows no distance or bearing.
            Component line = tracked.state().paused()
                    ? Component.translatable("murimcraft.quest.hud.paused",
                            "#" + tracked.id(), type)
                    : tracked.need() > 1
                    ? Component.translatable("murimcraft.quest.hud.progress", "#" + tracked.id(),
                    type, metres, arrow(dx, dz, yaw), tracked.done(), tracked.need())
                    : Component.translatable("murimcraft.quest.hud.line",
                            "#" + tracked.id(), type, metres, arrow(dx, dz, yaw));
            int w = mc.font.width(line);
            int x = g.guiWidth() - w - 8;
            GuiStyle.hudChip(g, x - 4, y - 2, w + 8, 12, 0xFFD9_A441);
            g.text(mc.font, line, x, y, 0xFFE8_D9A8);
            y += 14;
        }
        // Last row, plain text, so y is not advanced. With no tracked quest the untracked key is
        // used instead, still naming the ledger key binding.
        if (more > 0) {
            // Count of further quests, with the ledger key that lists them.
            Component line = Component.translatable(tracked == null
                            ? "murimcraft.quest.hud.untracked" : "murimcraft.quest.hud.more", more,
                    GuideKeys.LEDGER.getTranslatedKeyMessage());
            int w = mc.font.width(line);
            int x = g.guiWidth() - w - 8;
            g.text(mc.font, line, x, y, 0xFFB8_AA88);
        }
    }

    /** What this corner shows: your tracked quest, else your errand as a visitor. */
    static Quest tracked(QuestLog log, List<Party.Joined> joined) {
        // The player's own tracked quest always wins.
        Quest own = log.trackedQuest().orElse(null);
        if (own != null) {
            return own;
        }
        // A party errand is shown only when the player has no active quests of their own, and then
        // only the first joined party's quest; a player with active but untracked quests gets null
        // here.
        return log.active().isEmpty() && !joined.isEmpty() ? joined.getFirst().quest() : null;
    }

    /** Every 5 ticks, columns of light over the map mark, nearby waypoints and the tracked
     *  quest's goal. Skipped when particles are set to minimal. */
    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Runs after every client tick but works only on game ticks divisible by 5, which at 20
        // ticks per second renews each beam four times a second.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null || level.dimension() != Level.OVERWORLD
                || level.getGameTime() % 5 != 0) {
            return;
        }
        // The MINIMAL particle setting turns off all three kinds of beam.
        if (mc.options.particles().get() == ParticleStatus.MINIMAL) {
            return;
        }
        RandomSource random = level.getRandom();
        Quest trackedQuest = tracked(QuestLog.get(player),
                Party.links(player).joined());
        // Only the tracked quest gets a beam.
        List<Quest> beams = trackedQuest == null ? List.of() : List.of(trackedQuest);
        MapMark.Mark mark = MapMark.get();
        // Reach is measured to the mark's block corner; isLoaded only needs the column, so y 0
        // serves.
        if (mark != null
                && Math.hypot(mark.x() - player.getX(), mark.z() - player.getZ()) <= BEAM_REACH
                && level.isLoaded(new BlockPos(mark.x(), 0, mark.z()))) {
            // MOTION_BLOCKING_NO_LEAVES ignores leaves, so the column starts below a tree canopy
            // rather than on top of it.
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    mark.x(), mark.z());
            // Three particles per pulse at random heights 0.5 to 12.5 above the ground, each
            // drifting up at 0.04 blocks per tick.
            for (int i = 0; i < 3; i++) {
                level.addParticle(ParticleTypes.END_ROD, mark.x() + 0.5,
                        ground + 0.5 + random.nextDouble() * 12.0, mark.z() + 0.5,
                        0.0, 0.04, 0.0);
            }
        }
        // Nearby waypoints get a thinner beam, within the same reach.
        for (Waypoints.Waypoint w : Waypoints.get(player)
                .compass(player.getX(), player.getZ(), 3)) {
            // The same 96-block horizontal reach and loaded check as the map mark; a waypoint
            // failing either gets no particles this pulse.
            if (Math.hypot(w.x() - player.getX(), w.z() - player.getZ()) > BEAM_REACH
                    || !level.isLoaded(new BlockPos(w.x(), 0, w.z()))) {
                continue;
            }
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    w.x(), w.z());
            // Two particles instead of three make a waypoint column fainter than the mark's.
            for (int i = 0; i < 2; i++) {
                level.addParticle(ParticleTypes.END_ROD, w.x() + 0.5,
                        ground + 0.5 + random.nextDouble() * 12.0, w.z() + 0.5,
                        0.0, 0.04, 0.0);
            }
        }
        // beams holds at most the quest chosen by tracked, so this loop runs zero or one time.
        for (Quest q : beams) {
            BlockPos goal = goal(level, q);
            // No beam for an escort whose goal is still its home.
            if (q.type() == QuestType.ESCORT && goal.equals(q.home())
                    || Math.hypot(goal.getX() - player.getX(), goal.getZ() - player.getZ())
                    > BEAM_REACH || !level.isLoaded(goal)) {
                // && binds tighter than ||, so the escort test is one clause, and any of the three
                // clauses skips the beam.
                continue;
            }
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    goal.getX(), goal.getZ());
            // A few motes, climbing: a visible column, not a particle nebula.
            for (int i = 0; i < 3; i++) {
                // Each mote is shifted up to 0.15 blocks either side of the goal's centre in x and
                // z, giving the column slight width; heights span 0.5 to 12.5 above ground as for
                // the other beams.
                level.addParticle(ParticleTypes.END_ROD,
                        goal.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.3,
                        ground + 0.5 + random.nextDouble() * 12.0,
                        goal.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.3,
                        0.0, 0.04, 0.0);
            }
        }
    }
}
