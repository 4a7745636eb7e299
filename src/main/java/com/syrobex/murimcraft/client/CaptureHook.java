/*
 * Runs a screenshot harness on the client, driven by system chat lines. onSystemChat checks an id,
 * adjusts camera, HUD, gui scale and screens for it, then resets the shared counters. After that,
 * onTick runs once per client tick: it advances tick, calls the helpers for that id so each pose
 * or screen is ready shortly before its shot, and from SETTLE on saves a frame every INTERVAL
 * ticks until FRAMES are taken. captureId, tick, taken and the floor fields are static and read by
 * every handler. save hands each image to the IO pool, which counts finished writes in written.
 * onLoggingOut stops the client once a session that reached a world disconnects.
 */
package com.syrobex.murimcraft.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.alchemy.PillScrollScreen;
import com.syrobex.murimcraft.client.combat.CombatKeys;
import com.syrobex.murimcraft.client.combat.MeridianControlsCapture;
import com.syrobex.murimcraft.client.compat.jei.MurimJeiPlugin;
import com.syrobex.murimcraft.client.cult.MeritShopScreen;
import com.syrobex.murimcraft.client.cultivation.CultivationHud;
import com.syrobex.murimcraft.client.feel.FeelConfig;
import com.syrobex.murimcraft.client.forge.CanonScreen;
import com.syrobex.murimcraft.client.forge.DivineNamingScreen;
import com.syrobex.murimcraft.client.forge.ForgeBookScreen;
import com.syrobex.murimcraft.client.forge.ForgeLedgerScreen;
import com.syrobex.murimcraft.client.forge.ForgeNamingScreen;
import com.syrobex.murimcraft.client.forge.ForgePlanScreen;
import com.syrobex.murimcraft.client.forge.SmithsEyeScreen;
import com.syrobex.murimcraft.client.guide.GuidePages;
import com.syrobex.murimcraft.client.guide.GuideScreen;
import com.syrobex.murimcraft.client.introspect.DantianColourScreen;
import com.syrobex.murimcraft.client.introspect.IntrospectionScreen;
import com.syrobex.murimcraft.client.introspect.StatsCaptureReel;
import com.syrobex.murimcraft.client.item.CreativeTabsCaptureReel;
import com.syrobex.murimcraft.client.map.PlaceLayers;
import com.syrobex.murimcraft.client.map.QuestGoals;
import com.syrobex.murimcraft.client.province.MapMark;
import com.syrobex.murimcraft.client.province.ProvinceCapture;
import com.syrobex.murimcraft.client.province.ProvinceMapClient;
import com.syrobex.murimcraft.client.province.ProvinceMapScreen;
import com.syrobex.murimcraft.client.qinggong.FlightLook;
import com.syrobex.murimcraft.client.quest.LedgerScreen;
import com.syrobex.murimcraft.client.quest.TaleJournalScreen;
import com.syrobex.murimcraft.client.realm.StrategyTableScreen;
import com.syrobex.murimcraft.client.settings.SettingsCaptureReel;
import com.syrobex.murimcraft.client.skeleton.QiVision;
import com.syrobex.murimcraft.client.strategy.DeskReel;
import com.syrobex.murimcraft.client.strategy.StrategyScreen;
import com.syrobex.murimcraft.client.tang.PoisonBar;
import com.syrobex.murimcraft.client.tang.TangNameScreen;
import com.syrobex.murimcraft.client.war.WarLedgerReel;
import com.syrobex.murimcraft.client.war.WarMapClient;
import com.syrobex.murimcraft.client.war.WarTableScreen;
import com.syrobex.murimcraft.cultivation.DantianColour;
import com.syrobex.murimcraft.dev.ArtifactCapture;
import com.syrobex.murimcraft.dev.CatalogueCapture;
import com.syrobex.murimcraft.dev.FxTestCommand;
import com.syrobex.murimcraft.dev.HerbCapture;
import com.syrobex.murimcraft.dev.HerbBedsCapture;
import com.syrobex.murimcraft.dev.NpcLineup;
import com.syrobex.murimcraft.dev.NpcWeaponsCapture;
import com.syrobex.murimcraft.dev.PoseCapture;
import com.syrobex.murimcraft.dev.RankNineCapture;
import com.syrobex.murimcraft.dev.WarHallCapture;
import com.syrobex.murimcraft.dev.WeaponModelCapture;
import com.syrobex.murimcraft.forge.SmithMastery;
import com.syrobex.murimcraft.forge.artifact.ArtifactLedger;
import com.syrobex.murimcraft.forge.artifact.ArtifactMark;
import com.syrobex.murimcraft.forge.artifact.Artifacts;
import com.syrobex.murimcraft.identity.IdentityItems;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.item.MusicDiscItem;
import com.syrobex.murimcraft.strategy.StrategyView;
import com.syrobex.murimcraft.war.WarBlocks;
import com.syrobex.murimcraft.war.WarMapTableBlock;
import com.syrobex.murimcraft.war.WarRouteOptions;
import com.syrobex.murimcraft.war.WarSamples;
import com.syrobex.murimcraft.war.WarSelection;
import com.syrobex.murimcraft.war.WarTableView;
import com.syrobex.murimcraft.war.route.Pt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.minecraft.client.CameraType;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Dev-only screenshot harness. A system chat line ({@code MURIM_SNAP id=...} or {@code MURIM_FXTEST id=...})
 * arms a capture; after {@link #SETTLE} ticks a frame is saved every {@link #INTERVAL} ticks under the
 * harness directory, and progress is reported in the log with {@code MURIM_HARNESS} / {@code MURIM_CAPTURE} lines.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class CaptureHook {

    /**
     * Harness directory, read from a system property. When it is null, enabled() is false and
     * every handler returns at once. When set, it is the first element of each saved frame's path
     * and the root that arming ids are checked against.
     */
    private static final String ROOT = System.getProperty("murimcraft.harness");
    /** Ticks to wait after arming before the first frame. */
    private static final int SETTLE = Integer.getInteger("murimcraft.capture.settle", 200);
    /**
     * Number of frames per capture, 6 by default. onTick clears captureId once taken reaches it,
     * and save logs "done" once written reaches it.
     */
    private static final int FRAMES = Integer.getInteger("murimcraft.capture.frames", 6);
    /** Ticks between shots. */
    private static final int INTERVAL = Math.max(1, Integer.getInteger("murimcraft.capture.interval", 20));

    /** Whether this session has reached a world; logged once so a run that never got there can be told apart. */
    private static boolean inWorld;

    /**
     * Id of the armed capture, or null when none is armed. Set only at the end of arming. onTick
     * clears it after the last frame, or when the camera is inside a fluid.
     */
    private static String captureId;
    /**
     * Ticks since arming, reset to 0 when armed. onTick reads the value and then increments it, so
     * the first tick after arming sees t = 0; that is why several helpers record their floor at t
     * == 0.
     */
    private static int tick;
    /**
     * Frames saved so far in this capture. After each save it doubles as the index of the next
     * frame for the reel helpers, and onTick compares it to FRAMES.
     */
    private static int taken;

    /** Prefix of the chat line that arms a plain capture. */
    private static final String SNAP = "MURIM_SNAP id=";
    /**
     * These capture ids are package-visible; onTick, the arming switch and the quiet list compare
     * against the same constants.
     */
    static final String KNOWN_REEL = "ui_known_reel";
    static final String PATTERN_REEL = "ui_pattern_books";
    static final String TECH_SCROLL = "ui_intro_tech_scroll";

    private static final String TOUR = "ui_tour";
    /**
     * With the default SETTLE of 200 and INTERVAL of 20, tour step 0 runs at tick 188 and step 1
     * at tick 208, each 12 ticks before the shots at 200 and 220.
     */
    private static final int TOUR_LEAD = 12; // ticks ahead of a shot that its step runs

    /** Hotbar slot selected for each frame of the {@code ui_hud_path} capture. */
    private static final int[] HUD_PATH_HAND = {0, 1, 8, 2, 0, 8};
    /** Eye height offsets captured at tick 0, so poses are replayed relative to where the player stood. */
    private static double rankNineFloor;
    /**
     * Like rankNineFloor, each floor below is the player's eye Y minus pose 0's eye value. A later
     * pose then adds its own eye value to the floor to get an absolute eye height.
     */
    private static double lineupFloor;
    /** Largest distance the lineup and catalogue cameras move in one tick. */
    private static final double LINEUP_HOP = 8.0;
    private static double catalogueFloor;
    private static double herbFloor;
    private static double artifactFloor;
    private static double weaponFloor;
    /**
     * NaN means not yet recorded. poseStep sets this floor on its first call instead of at t == 0.
     */
    private static double poseFloor = Double.NaN;
    private static double npcWeaponsFloor;
    /**
     * Incremented on IO pool threads when a frame write finishes, so it is atomic. It is reset to
     * 0 each time a capture is armed.
     */
    private static final AtomicInteger written = new AtomicInteger();

    /** Cell span the realm table view is framed on. */
    private static final double REALM_CELLS = 6.0;

    static {
        // Logged as early as possible, so the log shows the JVM got as far as loading this class.
        if (enabled()) {
            Murimcraft.LOGGER.info("MURIM_HARNESS jvm pid={}", ProcessHandle.current().pid());
        }
    }

    /**
     * Raw tick count, including the settle ticks before the first shot; this accessor does not
     * check enabled().
     */
    public static int captureTick() { return tick; }

    /** Frames due so far in the current capture. */
    public static int captureFrame() {
        // Example: at tick 250 with SETTLE 200 and INTERVAL 20, floorDiv(50, 20) is 2. At tick
        // 199, floorDiv gives -1, which Math.max raises to 0.
        return Math.max(0, Math.floorDiv(tick - SETTLE, INTERVAL));
    }

    /** Whether a {@code living_sit} capture has moved past its second frame. */
    public static boolean livingSitFromSide() {
        // With defaults this is true from tick 241 on, that is, after the shots at ticks 200, 220
        // and 240.
        return "living_sit".equals(captureId) && tick > SETTLE + 2 * INTERVAL;
    }

    private CaptureHook() {}

    /** Puts the player at one of the war table's side views ({@code war_table_sides}). */
    private static void tablePose(Minecraft mc, int pose) {
        // Scans a 25 by 13 by 25 block box around the player for a war table block in its anchor
        // state; the first match in the iteration order is used. If no table is found, or the pose
        // index is past the end of its side list, the player is not moved.
        BlockPos at = mc.player.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-12, -6, -12), at.offset(12, 6, 12))) {
            var state = mc.level.getBlockState(pos);
            if (!state.is(WarBlocks.TABLE.get()) || !WarMapTableBlock.anchor(state)) continue;
            // betweenClosed hands out one mutable cursor for every position, so immutable() copies
            // the position before it is passed on.
            var poses = WarHallCapture.sides(mc.level, pos.immutable(), state.getValue(WarMapTableBlock.FACING));
            if (pose >= poses.size()) return;
            var shot = poses.get(pose);
            // snapTo places the feet, so the eye height is subtracted to put the camera exactly at
            // the shot's y.
            mc.player.snapTo(shot.x(), shot.y() - mc.player.getEyeHeight(),
                    shot.z(), shot.yaw(), shot.pitch());
            Murimcraft.LOGGER.info("MURIM_CAPTURE war_table_sides pose={} eye={},{},{}",
                    pose, shot.x(), shot.y(), shot.z());
            return;
        }
    }

    /** Clears toasts and chat so they don't land in the frames. */
    private static void quietCapture(Minecraft mc) {
        mc.gui.toastManager().clear();
        mc.gui.hud.getChat().clearMessages(false);
    }

    /** Only with the harness property set, and never in production. */
    private static boolean enabled() {
        return ROOT != null && !FMLEnvironment.isProduction();
    }

    /** The current capture id, or {@code null} outside one or when the harness is off. */
    public static String captureId() {
        return enabled() ? captureId : null;
    }

    public static boolean active() { return enabled(); }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        // Without the harness property every event returns here, including while the player is in
        // a world.
        if (!enabled()) return;

        Minecraft mc = Minecraft.getInstance();
        // Counts as in a world once a level and a player exist and no screen is open. The log line
        // is written once per session; onLoggingOut clears the flag again.
        if (!inWorld && mc.level != null && mc.player != null && mc.gui.screen() == null) {
            inWorld = true;
            Murimcraft.LOGGER.info("MURIM_HARNESS in_world gl_renderer=\"{}\"",
                    RenderSystem.getDevice().getDeviceInfo().name());
        }

        // Between captures only the in-world check above runs.
        if (captureId == null) return;

        // Toasts and chat can arrive after arming, so these captures clear them every tick.
        if (!captureId.startsWith("ui_")
                || captureId.startsWith("ui_heart_")
                || captureId.startsWith("ui_meridian_")
                || captureId.startsWith("ui_horde_")
                || captureId.startsWith("site_event_")
                || captureId.startsWith("ui_event_")
                || captureId.startsWith("event_")
                || captureId.equals("ui_cart_storage")
                || captureId.startsWith("ui_gear")
                || captureId.startsWith("ui_tour")
                || captureId.startsWith("ui_war_table")
                || captureId.startsWith("ui_war_ledger")
                || captureId.startsWith("ui_strategist_")
                || captureId.equals("ui_settings")
                || ProvinceCapture.is(captureId)
                || captureId.equals("ui_creative_tabs")
                || captureId.equals("ui_pills")
                || captureId.startsWith("ui_creation")
                || captureId.equals(KNOWN_REEL)
                || captureId.equals(PATTERN_REEL)
                || captureId.equals(TECH_SCROLL)
                || captureId.startsWith("ui_artifact_tooltip")
                || captureId.equals("ui_music_discs")
                || captureId.startsWith("ui_jei_")
                || captureId.startsWith("ui_smithy_")
                || captureId.startsWith("ui_divine_")
                || captureId.equals("ui_stats")) {
            quietCapture(mc);
        }
        // Turns the 3D war map setting off on every tick it is found on, so side views taken for
        // this id use the flat map. The setting is not restored afterwards.
        if (captureId.equals("war_table_sides_flat") && FeelConfig.warMap3d()) {
            FeelConfig.WAR_MAP_3D.set(false);
        }
        // Both of these run on every tick of their captures, not only once at arming.
        if (captureId.equals("ui_merit_ladder")) {
            MeritShopScreen.showLadder();
        }
        if (captureId.equals("ui_meridian_controls")) {
            MeridianControlsCapture.focus(mc);
        }

        // t holds the value before the increment. Every step helper below times itself from t,
        // with the first tick after arming being t = 0.
        int t = tick++;

        // Side views of the war table move halfway between shots.
        if (WarHallCapture.sides(captureId) && mc.player != null
                && t > SETTLE && (t - SETTLE) % INTERVAL == INTERVAL / 2) {
            // With defaults, t = 210 gives (10 / 20) + 1 = pose 1 and t = 230 gives pose 2, so
            // pose n is in place before shot n. Shot 0 uses wherever the player already stands.
            tablePose(mc, (t - SETTLE) / INTERVAL + 1);
        }
        if (captureId.equals("ui_crime_tunnel") && mc.player != null) {
            // Third person from the front once the mask is on, first person before.
            boolean masked = mc.player.getItemBySlot(EquipmentSlot.HEAD)
                    .is(IdentityItems.BLACK_PATH_MASK.get());
            CameraType want = masked ? CameraType.THIRD_PERSON_FRONT : CameraType.FIRST_PERSON;
            if (mc.options.getCameraType() != want) {
                mc.options.setCameraType(want);
            }
        }
        // Closes any open screen on every tick, so a screen opened during a cart_sleepyaw capture
        // never reaches a frame.
        if (captureId.startsWith("cart_sleepyaw") && mc.gui.screen() != null) {
            mc.gui.setScreen(null);
        }
        // Presses combat slot key 0 at ticks 20, 60, 100 and so on, every 40 ticks from tick 20.
        if (captureId.startsWith("self-cast") && t >= 20 && (t - 20) % 40 == 0) {
            KeyMapping.click(CombatKeys.slotKey(0));
        }
        if (captureId.startsWith("ui_tour") && t + TOUR_LEAD >= SETTLE
                && (t + TOUR_LEAD - SETTLE) % INTERVAL == 0) {
            // The step index equals the index of the shot it comes before, because the lead is
            // added before dividing by INTERVAL.
            tourStep(mc, (t + TOUR_LEAD - SETTLE) / INTERVAL);
        }
        if (captureId.equals("ui_settings")) {
            // These reels get SETTLE and INTERVAL passed in, so they work to the same shot
            // schedule as this class.
            SettingsCaptureReel.step(mc, t, SETTLE, INTERVAL);
        }
        if (UiSceneClient.is(captureId)) {
            UiSceneClient.step(mc, captureId, t, SETTLE, INTERVAL);
        }
        if (ProvinceCapture.is(captureId)) {
            ProvinceCapture.step(mc, captureId, t, SETTLE, INTERVAL);
        }
        if (captureId.startsWith("site_audit") && captureId.contains("+ui")) {
            AuditUi.step(mc, t, SETTLE, INTERVAL);
        }
        // Every 40 ticks the preview flag alternates: true at multiples of 80, false at 40, 120
        // and so on.
        if (captureId.equals("ui_hud_comprehension") && t % 40 == 0) {
            CultivationHud.preview(t % 80 == 0);
        }
        if (captureId.startsWith("ui_hud_path")) {
            hudPathStep(mc, t);
        }
        if (captureId.equals("ui_pills")) {
            pillsStep(mc, t);
        }
        if (captureId.equals(KNOWN_REEL)) {
            knownStep(mc, t);
        }
        if (captureId.equals(PATTERN_REEL)) {
            patternStep(mc, t);
        }
        if (captureId.equals(TECH_SCROLL)) {
            techScrollStep(mc, t);
        }
        if (captureId.startsWith("ui_artifact_tooltip")) {
            artifactStep(mc, t, captureId.endsWith("+f8"));
        }
        if (captureId.equals("ui_music_discs")) {
            discStep(mc, t);
        }

        // Opens the inventory 20 ticks before the first shot, at the gui scale from the guiScale
        // property (default 2).
        if (captureId.equals("ui_gear_button") && t == SETTLE - 20) {
            mc.options.guiScale().set(Integer.getInteger("murimcraft.capture.guiScale", 2));
            mc.resizeGui();
            mc.gui.setScreen(new InventoryScreen(mc.player));
        }
        // From 60 ticks before the first shot, every 10 ticks while no screen is open, asks the
        // JEI plugin to show its view. The message is logged only when JEI is loaded and the call
        // returns false, and the attempt repeats until a screen is open.
        if (captureId.equals("ui_jei_alchemy") && mc.gui.screen() == null && t >= SETTLE - 60 && t % 10 == 0) {
            if (ModList.get().isLoaded("jei") && !MurimJeiPlugin.showAlchemy()) {
                Murimcraft.LOGGER.info("MURIM_CAPTURE ui_jei_alchemy: JEI runtime not ready yet");
            }
        }
        if (captureId.equals("ui_jei_smithing") && mc.gui.screen() == null && t >= SETTLE - 60 && t % 10 == 0) {
            if (ModList.get().isLoaded("jei") && !MurimJeiPlugin.showSmithing()) {
                Murimcraft.LOGGER.info("MURIM_CAPTURE ui_jei_smithing: JEI runtime not ready yet");
            }
        }
        if (captureId.equals("ui_creative_tabs")) {
            CreativeTabsCaptureReel.step(mc, t, SETTLE, INTERVAL);
        }

        // The colour screen opens 12 ticks before the first shot and closes at SETTLE + 17. With
        // the default interval of 20 that falls between the shots at 200 and 220, so only frame 0
        // shows the screen.
        if (captureId.startsWith("dantian_")) {
            if (t == SETTLE - 12) {
                mc.options.guiScale().set(Integer.getInteger("murimcraft.capture.guiScale", 2));
                mc.resizeGui();
                // Starts from the first preset's colour at 0.5. The dantianPrimary property, when
                // given, replaces only the primary value and keeps the two accents and the
                // strength.
                DantianColour colour = DantianColour.PRESETS.getFirst().colour(0.5f);
                Integer primary = Integer.getInteger("murimcraft.capture.dantianPrimary");
                if (primary != null) {
                    colour = new DantianColour(primary, colour.accent1(), colour.accent2(), colour.strength());
                }
                mc.gui.setScreen(new DantianColourScreen(null, colour));
            } else if (t == SETTLE + 17) {
                mc.gui.setScreen(null);
            }
        }
        if (captureId.equals("ui_stats")) {
            StatsCaptureReel.step(mc, t, SETTLE, INTERVAL);
        }
        if (captureId.equals("ui_poison_bar")) {
            PoisonBar.preview(72);
        }
        // Clamped to 0, so with a SETTLE below 10 the screen opens on the very first tick.
        if (captureId.equals("ui_tang_name") && t == Math.max(0, SETTLE - 10)) {
            TangNameScreen.openForCapture();
        }
        // Third person for the first two frames, first person after; swings on frames 1 and 3.
        if (captureId.equals("tang_stance") && mc.player != null) {
            // frame is -1 before SETTLE, which keeps third person back. For example, t = 240 gives
            // frame 2 and switches to first person. The swing fires on the exact shot ticks of
            // frames 1 and 3 (ticks 220 and 260 with defaults).
            int frame = t >= SETTLE ? (t - SETTLE) / INTERVAL : -1;
            mc.options.setCameraType(frame >= 2
                    ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK);
            if ((frame == 1 || frame == 3) && (t - SETTLE) % INTERVAL == 0) {
                mc.player.swing(InteractionHand.MAIN_HAND,
                        mc.player.getMainHandItem().getAttackAnimation(), false);
            }
        }
        // Each stand capture below moves the player through its own helper, which holds its own
        // floor and timing.
        if (captureId.equals("npc_rank_nine")) {
            rankNineStep(mc, t);
        }
        if (captureId.equals("lineup")) {
            lineupStep(mc, t);
        }
        if (captureId.equals("meteor_reel")) {
            meteorStep(mc, t);
        }
        if (CatalogueCapture.is(captureId)) {
            catalogueStep(mc, t);
        }
        if (captureId.equals("artifact_tour") || captureId.equals("artifact_armoury_tour")) {
            artifactTourStep(mc, t);
        }
        if (captureId.equals("herbs_wild") || captureId.equals("herbs_wave2")) {
            herbStep(mc, t);
        }
        if (WeaponModelCapture.matches(captureId)) {
            weaponStep(mc, t);
        }
        if (PoseCapture.is(captureId)) {
            poseStep(mc, t);
        }
        if (NpcWeaponsCapture.is(captureId)) {
            npcWeaponsStep(mc, t);
        }

        // These intro captures clear only toasts on every tick; chat is left as it is.
        if (captureId.startsWith("ui_intro_manuals") || captureId.equals("ui_intro_release")
                || captureId.startsWith("ui_intro_move")) {
            mc.gui.toastManager().clear();
        }
        // Forge screens are put on their first capture page just before the first shot.
        if (captureId.startsWith("ui_smithy_") && t == SETTLE - 10
                && mc.gui.screen() instanceof ForgePlanScreen fp) {
            fp.capturePage(0);
        }
        if (captureId.equals("ui_smithy_parts") && t == SETTLE - 10
                && mc.gui.screen() instanceof ForgeLedgerScreen fl) {
            fl.captureTab(1);
        }
        // This check and the canon check do not look at the capture id; any capture that has one
        // of these screens open at that tick is affected.
        if (t == SETTLE - 10 && mc.gui.screen() instanceof SmithsEyeScreen fe) {
            fe.capture();
        }
        if (t == SETTLE - 10 && mc.gui.screen() instanceof CanonScreen cr) {
            cr.capturePage(0);
        }
        // The first divine screen opens 12 ticks before shot 0; the shot branch below opens the
        // following ones by frame count.
        if (captureId.startsWith("divine_reel") && t == SETTLE - 12) {
            divineReel(mc, 0);
        }
        if (captureId.startsWith("ui_divine_name") && t == SETTLE - 12) {
            mc.options.guiScale().set(Integer.getInteger("murimcraft.capture.guiScale", 2));
            mc.resizeGui();
            mc.gui.setScreen(DivineNamingScreen.forCapture(captureId));
        }

        // With defaults, shots fall at ticks 200, 220, 240 and so on.
        if (t >= SETTLE && (t - SETTLE) % INTERVAL == 0) {
            // A camera inside water or lava gives a useless frame, so the capture fails instead.
            FogType fluid = mc.gameRenderer.mainCamera().getFluidInCamera();
            if (fluid != FogType.NONE) {
                Murimcraft.LOGGER.error("MURIM_CAPTURE fail id={} camera in {} at tick {}",
                        captureId, fluid, t);
                captureId = null;
                return;
            }
            // taken++ passes the current index to save, then increments it. The reel branches
            // below therefore receive the number of frames taken so far, which is also the index
            // of the next frame.
            save(mc, captureId, taken++, t);
            // These branches are chained with else-if, so after each shot only the first one that
            // matches runs.
            if (captureId.startsWith("ui_war_ledger")) {
                WarLedgerReel.next(mc, taken, captureId);
            } else if (captureId.contains("+reel")) {
                DeskReel.next(mc, taken);
            } else if (captureId.equals("ui_smithy_blueprint") && taken == 1) {
                ForgeLedgerScreen fl = new ForgeLedgerScreen(1, null, null);
                fl.captureTab(1);
                mc.gui.setScreen(fl);
            } else if (captureId.equals("ui_smithy_parts")) {
                // After the second shot, a naming screen opens for the item in inventory slot 2,
                // with the given name typed in. After every other shot the screen is closed.
                if (taken == 2 && mc.player != null) {
                    var naming = new ForgeNamingScreen(BlockPos.ZERO, mc.player.getInventory().getItem(2));
                    mc.gui.setScreen(naming);
                    naming.captureName("Autumn Frost");
                } else {
                    mc.gui.setScreen(null);
                }
            } else if (captureId.startsWith("ui_smithy_") && mc.gui.screen() instanceof ForgePlanScreen fp) {
                // The plan page alternates with taken % 2: page 1 after shot 0, page 0 after shot
                // 1, and so on.
                fp.capturePage(taken % 2);
            } else if (captureId.equals("ui_smithy_canon") && mc.gui.screen() instanceof CanonScreen cr) {
                cr.capturePage(taken);
            } else if (captureId.startsWith("divine_reel")) {
                divineReel(mc, taken);
            } else if (captureId.startsWith("ui_divine_name") && mc.gui.screen() instanceof DivineNamingScreen dn) {
                dn.captureNext();
            }
            // Once FRAMES shots are saved, the capture ends; from the next tick onTick returns
            // early. Screens and options are left as the capture set them.
            if (taken == FRAMES) captureId = null;
        }
    }

    /** One divine naming screen per frame, then closes and restores gui scale 2. */
    private static void divineReel(Minecraft mc, int frame) {
        // Frames 0 to 3 each open one of these screens. Frame 4 closes the screen and restores the
        // gui scale, and later frames do nothing.
        String[] screens = {
                "ui_divine_name", "ui_divine_name_saber",
                "ui_divine_name_spear", "ui_divine_name_hidden",
        };
        if (frame < screens.length) {
            // The first two frames at gui scale 2, the rest at 3.
            mc.options.guiScale().set(frame < 2 ? 2 : 3);
            mc.resizeGui();
            DivineNamingScreen s = DivineNamingScreen.forCapture(screens[frame]);
            // The screen is advanced once for each earlier frame before it is shown, so frame 2's
            // screen has had captureNext called twice.
            for (int i = 0; i < frame; i++) s.captureNext();
            mc.gui.setScreen(s);
        } else if (frame == screens.length) {
            mc.gui.setScreen(null);
            mc.options.guiScale().set(2);
            mc.resizeGui();
        }
    }

    /** {@code ui_pills}: scrolls the open guide on steps 1 and 2, then opens four pill scrolls in turn. */
    private static void pillsStep(Minecraft mc, int t) {
        // Steps run 5 ticks before each shot: with defaults, t = 195 gives f = 0 and t = 215 gives
        // f = 1. Step 0 changes nothing.
        int f = (t + 5 - SETTLE) / INTERVAL;
        if (t + 5 < SETTLE || (t + 5 - SETTLE) % INTERVAL != 0) return;
        if (f == 1 && mc.gui.screen() != null) {
            // The scroll deltas are negative, so each call moves the open screen one notch down;
            // step 2 uses 400 notches to reach the end.
            for (int i = 0; i < 24; i++) mc.gui.screen().mouseScrolled(0, 0, 0.0, -1.0);
        }
        if (f == 2 && mc.gui.screen() != null) {
            for (int i = 0; i < 400; i++) mc.gui.screen().mouseScrolled(0, 0, 0.0, -1.0);
        }

        String[] books = {
                "lesser_return_pill", "hundred_poison_antidote",
                "seven_step_venom", "meridian_opening_pill",
        };
        // Steps 3 to 6 open the four scrolls in turn; from step 7 on, the last scroll stays open.
        int b = f - 3;
        if (f >= 3 && b < books.length) {
            mc.gui.setScreen(new PillScrollScreen(
                    Identifier.fromNamespaceAndPath("murimcraft", books[b]),
                    false, null));
        }
    }

    /** {@code ui_intro_tech_scroll}: the technique detail at the top, scrolled a little, then at the end. */
    private static void techScrollStep(Minecraft mc, int t) {
        if (mc.gui.screen() instanceof IntrospectionScreen intro) {
            // Runs on every tick while the introspection screen is open. With defaults, ticks up
            // to 209 use scroll 0, ticks 210 to 229 use 30, and tick 230 onward uses 10000, so
            // each change lands 10 ticks before a shot.
            int f = Math.max(0, (t - SETTLE + 10) / INTERVAL);
            intro.captureTechniqueDetail(
                    Identifier.fromNamespaceAndPath("murimcraft", "demonic_blood_price"),
                    f == 0 ? 0 : f == 1 ? 30 : 10000);
        }
    }

    /**
     * {@code ui_known_reel}: pill scrolls, the pills and forgings guide sections (top and scrolled to the
     * end), the four forge ledger tabs and the canon.
     */
    private static void knownStep(Minecraft mc, int t) {
        // Reopens the purple mist scroll 3 ticks before shot 12, after the canon has been shown
        // for shot 11. The early return skips the step log on that tick.
        if (t + 3 >= SETTLE && (t + 3 - SETTLE) % INTERVAL == 0 && (t + 3 - SETTLE) / INTERVAL == 12) {
            mc.gui.setScreen(new PillScrollScreen(
                    Identifier.fromNamespaceAndPath("murimcraft", "purple_mist_pill"),
                    false, null));
            return;
        }
        // With defaults, steps run at ticks 185, 205, 225 and so on, 15 ticks before each shot.
        int lead = 15;
        if (t + lead < SETTLE || (t + lead - SETTLE) % INTERVAL != 0) return;
        int f = (t + lead - SETTLE) / INTERVAL;
        Class<GuidePages.Section> G = GuidePages.Section.class;
        String[] pills = {"greater_return_pill", "hundred_poison_antidote", "purple_mist_pill"};
        switch (f) {
            case 0, 1, 2 -> mc.gui.setScreen(new PillScrollScreen(
                    Identifier.fromNamespaceAndPath("murimcraft", pills[f]),
                    f == 1, null));
            case 3, 4 -> {
                var g = new GuideScreen(Enum.valueOf(G, "PILLS"));
                g.captureNoHover();
                mc.gui.setScreen(g);
                // Scrolling is applied after the screen is set and after captureNoHover; the 200
                // downward notches take it to the end of the section.
                if (f == 4) for (int i = 0; i < 200; i++) g.mouseScrolled(0, 0, 0.0, -1.0);
            }
            case 5, 6 -> {
                var g = new GuideScreen(Enum.valueOf(G, "FORGINGS"));
                g.captureNoHover();
                mc.gui.setScreen(g);
                if (f == 6) {
                    for (int i = 0; i < 200; i++) g.mouseScrolled(0, 0, 0.0, -1.0);
                }
            }
            case 7, 8, 9, 10 -> {
                // Steps 7 to 10 map to ledger tabs 0 to 3, all with the steel entry.
                var ledger = new ForgeLedgerScreen(
                        f - 7,
                        Identifier.fromNamespaceAndPath("murimcraft", "steel"),
                        null);
                ledger.captureTab(f - 7);
                mc.gui.setScreen(ledger);
            }
            // Step 11 opens the canon reader at page 1, with the canon taken from the local
            // player's smith mastery.
            case 11 -> mc.gui.setScreen(CanonScreen.reading(1, SmithMastery.of(mc.player).canon(), null));
            default -> { }
        }
        Murimcraft.LOGGER.info("MURIM_CAPTURE known step={}", f);
    }

    /**
     * {@code ui_pattern_books}: the blades book on two spreads, the strange arms book, the patterns guide
     * section and the ledger's shape list at three scroll positions.
     */
    private static void patternStep(Minecraft mc, int t) {
        int lead = 15;
        // Same schedule as knownStep: 15 ticks before each shot, with step f matching shot f.
        if (t + lead < SETTLE || (t + lead - SETTLE) % INTERVAL != 0) return;
        int f = (t + lead - SETTLE) / INTERVAL;
        Function<String, Identifier> id =
                s -> Identifier.fromNamespaceAndPath("murimcraft", s);
        switch (f) {
            case 0, 1 -> {
                var b = new ForgeBookScreen(id.apply("blades"), true, null);
                mc.gui.setScreen(b);
                // The spread is set after the book is placed on screen: spread 0 for step 0,
                // spread 1 for step 1.
                b.captureSpread(f);
            }
            case 2 -> mc.gui.setScreen(
                    new ForgeBookScreen(id.apply("strange_arms"), false, null));
            case 3 -> {
                var g = new GuideScreen(GuidePages.Section.PATTERNS);
                g.captureNoHover();
                mc.gui.setScreen(g);
            }
            case 4, 5, 6 -> {
                var ledger = new ForgeLedgerScreen(1, null, null);
                ledger.captureTab(1);
                mc.gui.setScreen(ledger);
                // The shape list is scrolled to 0 for step 4, 150 for step 5, and 10000 for step
                // 6.
                ledger.captureShapeScroll(f == 4 ? 0 : f == 5 ? 150 : 10000);
            }
            default -> { }
        }
        Murimcraft.LOGGER.info("MURIM_CAPTURE patterns step={}", f);
    }

    /** {@code ui_artifact_tooltip}: the tooltip of one artifact per frame; the third non-f8 frame is appraised. */
    private static void artifactStep(Minecraft mc, int t, boolean f8) {
        // Runs 5 ticks before each shot and needs a level, since the artifact stack is built from
        // its registry access.
        if (t + 5 < SETTLE || (t + 5 - SETTLE) % INTERVAL != 0) return;
        if (mc.level == null) return;
        int f = (t + 5 - SETTLE) / INTERVAL;
        String[] names = f8
                ? new String[]{"shengxie", "yuchang", "longyuan", "gongbu",
                "gan_jiang", "mo_ye", "miezheng", "shexin", "shenyuan", "liuhuo", "guiku", "shenhao"}
                : new String[]{"zhanlu", "chunjun", "chunjun", "juque",
                "tai_e", "chixiao", "yinghuo", "bengshan", "fentian"};
        // The index wraps with f % names.length, so past the end of the list the names repeat from
        // the start.
        String name = names[f % names.length];
        mc.options.guiScale().set(Integer.getInteger("murimcraft.capture.guiScale", 2));
        mc.resizeGui();
        var key = Artifacts.id(name);
        ItemStack stack = Artifacts.create(mc.level.registryAccess(),
                new ArtifactLedger.Row(key, !f8 && f == 2 ? 2 : 1, 1L + f,
                        ArtifactLedger.State.HELD_PLAYER, "minecraft:overworld",
                        0L, Optional.empty(), "", 0L, "",
                        0L, List.of(), 0, 0, "", 0L));
        ArtifactMark mark = stack.get(Artifacts.ARTIFACT.get());
        // The mark can be null. Only when it exists is it replaced with an appraised copy, so
        // frames 1 and 2 show the same chunjun entry, first plain and then appraised.
        if (!f8 && f == 2 && mark != null) {
            stack.set(Artifacts.ARTIFACT.get(), mark.withAppraised(true));
        }
        mc.gui.setScreen(new PillTooltipScreen(stack));
    }

    /** {@code ui_music_discs}: the tooltip of one music disc per frame. */
    private static void discStep(Minecraft mc, int t) {
        if (t + 5 < SETTLE || (t + 5 - SETTLE) % INTERVAL != 0) return;
        if (mc.level == null) return;
        List<DeferredItem<MusicDiscItem>> discs = MurimItems.MUSIC_DISCS;
        // The gui scale defaults to 3 here, unlike the 2 used elsewhere. The disc index wraps
        // around the size of MUSIC_DISCS.
        mc.options.guiScale().set(Integer.getInteger("murimcraft.capture.guiScale", 3));
        mc.resizeGui();
        mc.gui.setScreen(new PillTooltipScreen(
                new ItemStack(
                        discs.get(((t + 5 - SETTLE) / INTERVAL) % discs.size()).get())));
    }

    /** Each step opens one screen and leaves it showing for one shot interval. */
    private static void tourStep(Minecraft mc, int n) {
        IntrospectionScreen.Tab[] intro = IntrospectionScreen.Tab.values();
        Class<GuidePages.Section> G = GuidePages.Section.class;
        // Releases any held radial and closes the current screen first, so each step starts from
        // the plain HUD.
        CombatKeys.captureHold = false;
        mc.gui.setScreen(null);
        switch (n) {
            // Steps 0 to 3 use the first four introspection tabs in declaration order.
            case 0, 1, 2, 3 -> mc.gui.setScreen(new IntrospectionScreen(intro[n]));
            case 4 -> mc.gui.setScreen(new GuideScreen(Enum.valueOf(G, "START")));
            case 5 -> mc.gui.setScreen(new GuideScreen(Enum.valueOf(G, "CONTROLS")));
            case 6 -> mc.gui.setScreen(new GuideScreen(Enum.valueOf(G, "CULTIVATION")));
            case 7 -> mc.gui.setScreen(new GuideScreen(Enum.valueOf(G, "ECONOMY")));
            // Step 8 holds the radial open with hover index 0. Steps 9 and later leave only the
            // HUD.
            case 8 -> {
                CombatKeys.captureHold = true;
                CombatKeys.captureHover = 0;
                CombatKeys.openRadial(mc);
            }
            default -> { }
        }
        Murimcraft.LOGGER.info("MURIM_CAPTURE tour step={} screen={}", n,
                mc.gui.screen() == null ? "hud" : mc.gui.screen().getClass().getSimpleName());
    }

    /** Selects the hotbar slot of each frame; from frame 4 on the radial is held open as well. */
    private static void hudPathStep(Minecraft mc, int t) {
        if (mc.player == null) return;
        // Slot 2 is selected on the first tick, so the hotbar is already set during the settle
        // period.
        if (t == 0) mc.player.getInventory().setSelectedSlot(2);
        if (t + TOUR_LEAD < SETTLE || (t + TOUR_LEAD - SETTLE) % INTERVAL != 0) return;
        int n = (t + TOUR_LEAD - SETTLE) / INTERVAL;
        // Only six steps are defined. After step 5 the last slot and the radial stay as they are.
        if (n >= HUD_PATH_HAND.length) return;
        CombatKeys.captureHold = false;
        mc.gui.setScreen(null);
        mc.player.getInventory().setSelectedSlot(HUD_PATH_HAND[n]);
        // Steps 4 and 5 hold the radial open with hover index 1, on top of slot 2 and then slot 8.
        if (n >= 4) {
            CombatKeys.captureHold = true;
            CombatKeys.captureHover = 1;
            CombatKeys.openRadial(mc);
        }
        Murimcraft.LOGGER.info("MURIM_CAPTURE ui_hud_path step={} hand={}", n, mc.player.getMainHandItem());
    }

    // ---------------------------------------------------- player stands

    private static void rankNineStep(Minecraft mc, int t) {
        if (mc.player == null) return;
        // Example: an eye Y of 70.62 at t = 0 with a pose-0 eye of 1.62 gives a floor of 69.0. A
        // pose with eye 3.0 then puts the eye at 72.0 and the feet at 72.0 minus the eye height.
        if (t == 0) rankNineFloor = mc.player.getEyeY() - RankNineCapture.pose(0).eye();
        if (t + TOUR_LEAD < SETTLE || (t + TOUR_LEAD - SETTLE) % INTERVAL != 0) return;

        int frame = (t + TOUR_LEAD - SETTLE) / INTERVAL;
        RankNineCapture.Pose p = RankNineCapture.pose(frame);
        mc.player.snapTo(p.x(), rankNineFloor + p.eye() - mc.player.getEyeHeight(), p.z(), p.yaw(), p.pitch());
        // Motion is zeroed after each snap so that no leftover motion carries the player off the
        // pose before the shot.
        mc.player.setDeltaMovement(Vec3.ZERO);
        Murimcraft.LOGGER.info("MURIM_CAPTURE rank_nine step={} pose={}", frame, p);
    }

    /** {@code meteor_reel}: camera mode and HUD visibility depend on which frame is next. */
    private static void meteorStep(Minecraft mc, int t) {
        // next is the frame about to be taken, using ceiling division. Ticks up to 200 give 0,
        // ticks 201 to 220 give 1, and so on with defaults.
        int next = t <= SETTLE ? 0 : (t - SETTLE + INTERVAL - 1) / INTERVAL;
        // Frames 0 to 14 are first person, 15 and 16 third person back, 17 third person front, and
        // 18 onward first person again.
        var want = next >= 18 ? CameraType.FIRST_PERSON
                : next == 17 ? CameraType.THIRD_PERSON_FRONT
                : next >= 15 ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON;
        if (mc.options.getCameraType() != want) mc.options.setCameraType(want);
        // The HUD is shown only for frames 12 to 14. The toggle runs when the hidden state equals
        // the wanted shown state, meaning the two disagree.
        boolean hud = next >= 12 && next <= 14;
        if (mc.gui.hud.isHidden() == hud) mc.gui.hud.toggle();
    }

    /** Moves the player toward the next lineup pose, at most {@link #LINEUP_HOP} blocks per tick. */
    private static void lineupStep(Minecraft mc, int t) {
        if (mc.player == null) return;
        if (t == 0) lineupFloor = mc.player.getEyeY() - NpcLineup.pose(0).eye();

        // Unlike the stands above, there is no modulo check. From 12 ticks before the first shot,
        // this runs every tick and moves the player step by step toward the current frame's pose.
        if (t + TOUR_LEAD < SETTLE) return;
        int frame = (t + TOUR_LEAD - SETTLE) / INTERVAL;
        NpcLineup.Pose p = NpcLineup.pose(frame);

        double ty = lineupFloor + p.eye() - mc.player.getEyeHeight();
        double dx = p.x() - mc.player.getX();
        double dy = ty - mc.player.getY();
        double dz = p.z() - mc.player.getZ();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 0.001 && mc.player.getYRot() == p.yaw() && mc.player.getXRot() == p.pitch()) return;

        // Example: with 20 blocks to go, f is 0.4, so the player moves 8 blocks this tick and
        // arrives on the third tick.
        double f = dist <= LINEUP_HOP ? 1.0 : LINEUP_HOP / dist;
        mc.player.snapTo(mc.player.getX() + dx * f, mc.player.getY() + dy * f, mc.player.getZ() + dz * f, p.yaw(), p.pitch());
        mc.player.setDeltaMovement(Vec3.ZERO);
        // The step is logged only on the tick that reaches the pose.
        if (f == 1.0) Murimcraft.LOGGER.info("MURIM_CAPTURE lineup step={} pose={}", frame, p);
    }

    /** Same stepped movement as {@link #lineupStep}, with the catalogue's poses. */
    private static void catalogueStep(Minecraft mc, int t) {
        if (mc.player == null) return;
        if (t == 0) catalogueFloor = mc.player.getEyeY() - CatalogueCapture.pose(captureId, 0).eye();

        // Here frame is the ceiling of (t - SETTLE) / INTERVAL: ticks 181 to 200 head for frame 0,
        // and 201 to 220 for frame 1. Movement toward the next pose starts on the tick right after
        // each shot.
        if (t + INTERVAL - 1 < SETTLE) return;
        int frame = (t - SETTLE + INTERVAL - 1) / INTERVAL;
        CatalogueCapture.Pose p = CatalogueCapture.pose(captureId, frame);

        double ty = catalogueFloor + p.eye() - mc.player.getEyeHeight();
        double dx = p.x() - mc.player.getX();
        double dy = ty - mc.player.getY();
        double dz = p.z() - mc.player.getZ();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 0.001 && mc.player.getYRot() == p.yaw() && mc.player.getXRot() == p.pitch()) return;

        double f = dist <= LINEUP_HOP ? 1.0 : LINEUP_HOP / dist;
        mc.player.snapTo(mc.player.getX() + dx * f, mc.player.getY() + dy * f, mc.player.getZ() + dz * f, p.yaw(), p.pitch());
        mc.player.setDeltaMovement(Vec3.ZERO);
        if (f == 1.0) Murimcraft.LOGGER.info("MURIM_CAPTURE catalogue step={} pose={}", frame, p);
    }

    /** {@code artifact_tour} / {@code artifact_armoury_tour}: puts the player before one exhibit per frame. */
    private static void artifactTourStep(Minecraft mc, int t) {
        if (mc.player == null) return;
        // With the default interval of 20 the lead is 19, so the player moves at ticks 181, 201
        // and so on, one tick after the previous shot.
        int lead = Math.min(INTERVAL - 1, 100);
        if (t + lead < SETTLE || (t + lead - SETTLE) % INTERVAL != 0) return;
        int frame = (t + lead - SETTLE) / INTERVAL;
        // This floor is recorded at the frame 0 step, not at t == 0 as the other stands do.
        if (frame == 0) artifactFloor = mc.player.getEyeY() - ArtifactCapture.pose(captureId, 0).eye();

        ArtifactCapture.Pose p = ArtifactCapture.pose(captureId, frame);
        mc.player.snapTo(p.x(), artifactFloor + p.eye() - mc.player.getEyeHeight(), p.z(), p.yaw(), p.pitch());
        mc.player.setDeltaMovement(Vec3.ZERO);
        Murimcraft.LOGGER.info("MURIM_CAPTURE {} step={} pose={}", captureId, frame, p.name());
    }

    /** {@code herbs_wild} / {@code herbs_wave2}: one herb pose per frame. */
    private static void herbStep(Minecraft mc, int t) {
        if (mc.player == null) return;
        // herbs_wave2 takes its poses from the bed capture. Both sources return HerbCapture.Pose,
        // so they share one path below.
        boolean beds = captureId.equals("herbs_wave2");
        if (t == 0) herbFloor = mc.player.getEyeY() - (beds ? HerbBedsCapture.pose(0)
                : HerbCapture.pose(0)).eye();

        if (t + TOUR_LEAD < SETTLE || (t + TOUR_LEAD - SETTLE) % INTERVAL != 0) return;
        int frame = (t + TOUR_LEAD - SETTLE) / INTERVAL;
        HerbCapture.Pose p = beds ? HerbBedsCapture.pose(frame) : HerbCapture.pose(frame);
        mc.player.snapTo(p.x(), herbFloor + p.eye() - mc.player.getEyeHeight(), p.z(), p.yaw(), p.pitch());
        mc.player.setDeltaMovement(Vec3.ZERO);
        Murimcraft.LOGGER.info("MURIM_CAPTURE {} step={} pose={}", captureId, frame, p);
    }

    /** Side view for most frames, the top view for every fifth; poses are {x, z, eye, pitch}. */
    private static void poseStep(Minecraft mc, int t) {
        if (mc.player == null) return;
        double[] side = {0.0, 4.6, 1.15, 3.0};
        if (Double.isNaN(poseFloor)) poseFloor = mc.player.getEyeY() - side[2];
        // With defaults, ticks 198 to 217 give frame 0. Frames 4, 9, 14 and so on use the top
        // view.
        int frame = Math.max(0, Math.floorDiv(t + 2 - SETTLE, INTERVAL));
        double[] p = frame % 5 == 4 ? PoseCapture.top() : side;
        double y = poseFloor + p[2] - mc.player.getEyeHeight();
        // The move is skipped when the summed axis distance is below 0.001 and the pitch already
        // matches. Yaw is always 180 here.
        if (Math.abs(mc.player.getX() - p[0]) + Math.abs(mc.player.getY() - y) + Math.abs(mc.player.getZ() - p[1])
                < 0.001 && mc.player.getXRot() == (float) p[3]) return;
        mc.player.snapTo(p[0], y, p[1], 180.0f, (float) p[3]);
        mc.player.setDeltaMovement(Vec3.ZERO);
    }

    /** Weapon model reel: moves the camera and, for held poses, fills the hotbar from the current weapon on. */
    private static void weaponStep(Minecraft mc, int t) {
        if (mc.player == null) return;
        if (t == 0) weaponFloor = mc.player.getEyeY() - WeaponModelCapture.pose(captureId, 0).eye();
        // The camera moves 8 ticks before each shot, or INTERVAL - 2 ticks when the interval is
        // shorter than 10.
        int lead = Math.min(8, INTERVAL - 2);
        if (t + lead < SETTLE || (t + lead - SETTLE) % INTERVAL != 0) return;
        int frame = (t + lead - SETTLE) / INTERVAL;
        WeaponModelCapture.Pose p = WeaponModelCapture.pose(captureId, frame);
        mc.player.snapTo(p.x(), weaponFloor + p.eye() - mc.player.getEyeHeight(), p.z(), p.yaw(), p.pitch());
        mc.player.setDeltaMovement(Vec3.ZERO);
        // Pose kinds 2 and 3 put weapons in hand. Kind 3 uses third person front and every other
        // kind first person; the HUD is shown only for kind 2.
        boolean held = p.kind() >= 2;
        Inventory inv = mc.player.getInventory();
        int n = WeaponModelCapture.count(captureId);
        // Example: with weapon 5 and a count of 10, slots 0 to 4 get weapons 5 to 9 and slots 5 to
        // 8 are emptied. For kinds below 2 all nine slots are emptied.
        for (int s = 0; s < 9; s++) {
            int w = p.weapon() + s;
            inv.setItem(s, held && w < n ? WeaponModelCapture.stack(captureId, w) : ItemStack.EMPTY);
        }
        inv.setSelectedSlot(0);
        mc.options.setCameraType(p.kind() == 3 ? CameraType.THIRD_PERSON_FRONT : CameraType.FIRST_PERSON);
        boolean hud = p.kind() == 2;
        if (mc.gui.hud.isHidden() == hud) mc.gui.hud.toggle();
        Murimcraft.LOGGER.info("MURIM_CAPTURE {} step={} weapon={} pose={}", captureId, frame,
                WeaponModelCapture.name(captureId, p.weapon()), p.name());
    }

    /** Moves the camera once every 24 frames; camera values are {x, eye, z, yaw, pitch}. */
    private static void npcWeaponsStep(Minecraft mc, int t) {
        if (mc.player == null) return;
        if (t == 0) npcWeaponsFloor = mc.player.getEyeY() - NpcWeaponsCapture.camera(captureId, 0)[1];
        // Checks one tick before each shot, but moves the camera only on frames 0, 24, 48 and so
        // on.
        if (t + 1 < SETTLE || (t + 1 - SETTLE) % INTERVAL != 0) return;
        int frame = (t + 1 - SETTLE) / INTERVAL;
        if (frame % 24 != 0) return;

        double[] p = NpcWeaponsCapture.camera(captureId, frame);
        mc.player.snapTo(p[0], npcWeaponsFloor + p[1] - mc.player.getEyeHeight(), p[2], (float) p[3], (float) p[4]);
        mc.player.setDeltaMovement(Vec3.ZERO);
        Murimcraft.LOGGER.info("MURIM_CAPTURE {} step={} weapon={}", captureId, frame,
                NpcWeaponsCapture.weapon(NpcWeaponsCapture.group(frame)));
    }

    // ---------------------------------------------------- save

    private static void save(Minecraft mc, String id, int n, int t) {
        // Frames are named frame_00.png, frame_01.png and so on; %02d pads to two digits and grows
        // past that from 100.
        Path file = Path.of(ROOT, id, "frame_%02d.png".formatted(n));
        // Read on the calling thread before the write is queued; -1 when there is no level.
        long game = mc.level == null ? -1 : mc.level.getGameTime();

        // The image is grabbed on the render thread and written on the IO pool.
        Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image -> Util.ioPool().execute(() -> {
            // try-with-resources closes the native image after the write, whether or not the write
            // succeeds.
            try (NativeImage ignored = image) {
                Files.createDirectories(file.getParent());
                image.writeToFile(file);
                // The player position is read when the IO task runs, which can be later than the
                // shot.
                String pos = mc.player == null ? "?" : String.format(Locale.ROOT, "%.1f,%.1f,%.1f",
                        mc.player.getX(), mc.player.getY(), mc.player.getZ());
                Murimcraft.LOGGER.info("MURIM_CAPTURE frame id={} n={} tick={} game={} pos={} file={}",
                        id, n, t, game, pos, file);
            } catch (Exception e) {
                Murimcraft.LOGGER.error("MURIM_CAPTURE failed id={} n={}", id, n, e);
            }
            // Counted on completion, so "done" is logged only once every frame has been written.
            if (written.incrementAndGet() == FRAMES) {
                Murimcraft.LOGGER.info("MURIM_CAPTURE done id={} frames={}", id, FRAMES);
            }
        }));
    }

    // ---------------------------------------------------- arming

    /** Arms a capture from a {@code MURIM_SNAP} or {@code MURIM_FXTEST} system chat line and sets up its view. */
    @SubscribeEvent
    static void onSystemChat(ClientChatReceivedEvent.System event) {
        String c = event.getMessage().getString();
        // The SNAP path only checks the id and resets the counters. It changes no camera, HUD or
        // screen option, apart from the optional clear.
        if (enabled() && c.startsWith(SNAP)) {
            String rest = c.substring(SNAP.length());
            // The id is the text up to the first space after the prefix; the rest may carry
            // options such as " clear".
            String id = rest.split(" ", 2)[0];
            Path root = Path.of(ROOT).toAbsolutePath().normalize();
            // The id becomes a directory name, so it must match the pattern and stay directly under the root.
            if (!FxTestCommand.ID.matcher(id).matches()
                    || !root.resolve(id).normalize().getParent().equals(root)) {
                Murimcraft.LOGGER.error("MURIM_CAPTURE fail id={} invalid capture id (must match {})",
                        id, FxTestCommand.ID.pattern());
                return;
            }
            // Canceling the event keeps the arming line itself out of chat and out of the frames.
            event.setCanceled(true);
            if (rest.contains(" clear")) quietCapture(Minecraft.getInstance());
            captureId = id;
            taken = 0;
            tick = 0;
            // Resets the frame, tick and write counts for the new capture; any earlier capture is
            // simply replaced.
            written.set(0);
            Murimcraft.LOGGER.info("MURIM_CAPTURE armed id={} settle={} frames={} interval={}",
                    captureId, SETTLE, FRAMES, INTERVAL);
            return;
        }
        if (!enabled()) return;
        final String PREFIX = "MURIM_FXTEST id=";
        if (!c.startsWith(PREFIX)) {
            // Event captures keep all other system chat out of their frames.
            if (captureId != null && (captureId.startsWith("ui_horde_")
                    || captureId.startsWith("site_event_")
                    || captureId.startsWith("ui_event_")
                    || captureId.startsWith("event_"))) event.setCanceled(true);
            return;
        }

        String id = c.substring(PREFIX.length()).split(" ", 2)[0];
        Path root = Path.of(ROOT).toAbsolutePath().normalize();
        if (!FxTestCommand.ID.matcher(id).matches()
                || !root.resolve(id).normalize().getParent().equals(root)) {
            Murimcraft.LOGGER.error("MURIM_CAPTURE fail id={} invalid capture id (must match {})",
                    id, FxTestCommand.ID.pattern());
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        boolean flightHud = id.equals("flight_hud");
        // Set on every FXTEST arming, so the side camera from a previous flight capture is
        // switched off unless this id asks for it.
        FlightLook.sideCamera(id.equals("flight_cruise")
                || id.equals("flight_sonic")
                || (id.startsWith("flight_lunge") && id.contains("+side")));
        boolean ui = id.startsWith("ui_") || flightHud;
        boolean respawn = id.equals("cart_respawn");
        boolean nameplate = id.equals("npc_essential") || id.equals("hidden_spear")
                || id.equals("npc_skins+names") || id.equals("npc_realm_nameplate")
                || id.equals("npc_sect_cast") || id.equals("npc_realm_aura")
                || id.equals("title_arena") || id.equals("npc_rank_nine");
        boolean eventShot = id.startsWith("event_")
                || id.endsWith("+names");
        // World shots hide the HUD; UI, nameplate, event and the listed shots keep it.
        boolean hideHud = !ui && !nameplate && !respawn && !eventShot
                && !id.equals("tang_stance")
                && !id.equals("tang_mechanism_case")
                && !id.equals("tang_traps")
                && !id.equals("tang_needle_box")
                && !(id.startsWith("site_audit") && id.contains("+ui"))
                && !((id.startsWith("self-circulate") || id.startsWith("self-sense"))
                && id.contains("+ui"))
                && !(id.contains("+fp") && !id.startsWith("cart_sleepyaw"))
                || id.startsWith("ui_healer")
                || id.equals("ui_injury_pill")
                || id.equals("ui_injury_treat");
        // Toggles only when the current state differs, since toggle flips rather than sets.
        if (mc.gui.hud.isHidden() != hideHud) {
            mc.gui.hud.toggle();
        }

        if (id.equals("cart_keep_pace")) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }

        // Camera settings below are applied in order, so a later one wins. For example,
        // flight_lunge+front is set to third person back here and then to front further down.
        if (id.startsWith("flight_") && !flightHud) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        } else if (flightHud) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        if (id.contains("+fp")) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        if (id.startsWith("flight_lunge") && id.contains("+front")) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        if (id.startsWith("site_")) {
            mc.options.cloudStatus().set(CloudStatus.OFF);
        }
        if (id.startsWith("cart_sleepyaw")) {
            mc.options.setCameraType(id.contains("+fp")
                    ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK);
            mc.options.gamma().set(1.0);
        }

        // The respawn capture gets third person back, full gamma and a fixed gui scale. cart_sleep
        // lowers gamma to 0.65 instead.
        if (respawn) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            mc.options.gamma().set(1.0);
            mc.options.guiScale().set(Integer.getInteger("murimcraft.capture.guiScale", 2));
            mc.resizeGui();
        } else if (id.equals("cart_sleep")) {
            mc.options.gamma().set(0.65);
        }
        if (ui) {
            // A fixed gui scale rather than auto, so UI frames are comparable between runs.
            mc.options.guiScale().set(Integer.getInteger("murimcraft.capture.guiScale", 2));
            mc.resizeGui();
            // The specific guide ids are checked before the general id.contains("guide") branch;
            // an unlisted guide id falls through to a default GuideScreen.
            if (id.equals("ui_guide_economy") || id.equals("ui_guide_economy_end")) {
                GuideScreen guide = new GuideScreen(GuidePages.Section.ECONOMY);
                mc.gui.setScreen(guide);
                if (id.endsWith("_end")) {
                    for (int i = 0; i < 100; i++) {
                        guide.mouseScrolled(0, 0, 0.0, -1.0);
                    }
                }
            } else if (id.startsWith("ui_guide_manuals")) {
                if (id.endsWith("_scale3")) {
                    mc.options.guiScale().set(3);
                    mc.resizeGui();
                }
                GuideScreen guide = new GuideScreen(GuidePages.Section.MANUALS);
                mc.gui.setScreen(guide);
                if (id.endsWith("_end")) {
                    for (int i = 0; i < 100; i++) {
                        guide.mouseScrolled(0, 0, 0.0, -1.0);
                    }
                }
            } else if (id.equals("ui_guide_drinks")) {
                mc.gui.setScreen(new GuideScreen(GuidePages.Section.DRINKS));
            } else if (id.equals("ui_guide_realm")) {
                mc.gui.setScreen(new GuideScreen(GuidePages.Section.REALM));
            } else if (id.equals("ui_heart_demon")) {
                mc.gui.setScreen(new IntrospectionScreen());
            } else if (id.equals("ui_heart_pill")) {
                mc.gui.setScreen(new PillTooltipScreen());
            } else if (id.equals("ui_pills")) {
                mc.gui.setScreen(new GuideScreen(GuidePages.Section.PILLS));
            } else if (id.equals("ui_essential_summon")) {
                mc.gui.setScreen(new EssentialSummonScreen());
            } else if (id.equals("ui_injury_pill")) {
                mc.gui.setScreen(new InjuryPillScreen());
            } else if (id.contains("guide")) {
                mc.gui.setScreen(new GuideScreen());
            } else if (id.equals("ui_intro_comprehension") || id.equals("ui_intro_summit")) {
                var intro = new IntrospectionScreen(IntrospectionScreen.Tab.CULTIVATION);
                intro.hoverComprehensionForCapture();
                mc.gui.setScreen(intro);
            } else if (id.equals("ui_intro") || id.equals("ui_intro_techniques")
                    || id.equals("ui_intro_techniques_release")
                    || id.equals("ui_intro_tech_scroll")
                    || id.equals("ui_intro_sect")
                    || id.equals("ui_intro_sect_cult")
                    || id.equals("ui_intro_world")
                    || id.equals("ui_intro_manuals")
                    || id.equals("ui_intro_manuals_none")
                    || id.equals("ui_intro_release")
                    || id.equals("ui_intro_move") || id.equals("ui_intro_move_scale3")
                    || id.equals("ui_intro_move_pick")
                    || id.equals("ui_intro_body") || id.equals("ui_intro_body_scale3")) {
                // Picks the introspection tab by name. Plain ui_intro and
                // ui_intro_comprehension-style ids fall to "cultivation"; TECH_SCROLL shares the
                // techniques tab.
                String tab = switch (id) {
                    case "ui_intro_techniques", "ui_intro_techniques_release", TECH_SCROLL -> "techniques";
                    case "ui_intro_sect", "ui_intro_sect_cult" -> "sect";
                    case "ui_intro_world" -> "world";
                    case "ui_intro_manuals", "ui_intro_manuals_none" -> "gather";
                    case "ui_intro_release" -> "release";
                    case "ui_intro_move", "ui_intro_move_scale3", "ui_intro_move_pick" -> "move";
                    case "ui_intro_body", "ui_intro_body_scale3" -> "body";
                    default -> "cultivation";
                };
                if (id.endsWith("_scale3")) {
                    mc.options.guiScale().set(3);
                    mc.resizeGui();
                }
                var intro = IntrospectionScreen.named(tab);
                // The sectEnd property pins the sect view to its end for any of these intro ids,
                // not only the sect ones.
                if (Boolean.getBoolean("murimcraft.capture.sectEnd")) {
                    intro.pinSectToEnd();
                }
                if (id.equals("ui_intro_move_pick")) {
                    intro.captureSelectArt(Identifier.fromNamespaceAndPath(
                            "murimcraft", "pine_wind_sword"));
                    intro.capturePickMove(Identifier.fromNamespaceAndPath(
                            "murimcraft", "qingcheng_pine_needle"));
                }
                mc.gui.setScreen(intro);
            } else if (id.equals("ui_quest_tale_journal")) {
                mc.gui.setScreen(new TaleJournalScreen());
            } else if (id.equals("ui_quest_track_near")) {
                if (mc.player != null) {
                    // Sets a map mark 44 blocks along +X and 20 blocks along -Z from the player's
                    // block.
                    MapMark.set(new MapMark.Mark("Willow Lane", mc.player.getBlockX() + 44, mc.player.getBlockZ() - 20));
                }
            } else if (id.equals("ui_quest_book_map")) {
                // Marks the tracked goal and centres the province map on it.
                PlaceLayers.Goal t = QuestGoals.now().tracked();
                // With no tracked goal the map still opens, without a mark or a recentre.
                if (t != null) {
                    MapMark.set(new MapMark.Mark(t.label(), t.x(), t.z()));
                    ProvinceMapScreen.lookAt(t.x(), t.z(), 900.0);
                }
                ProvinceMapClient.open(mc);
            } else if (id.equals("ui_quest_journal") || id.equals("ui_quest_journal_city")
                    || id.startsWith("ui_quest_book")) {
                // The ledger tab comes from the id's suffix; ids with none of these suffixes open
                // IN_HAND.
                var tab = id.endsWith("_leads") ? LedgerScreen.Tab.LEADS
                        : id.endsWith("_done") ? LedgerScreen.Tab.DONE
                        : id.endsWith("_tales") ? LedgerScreen.Tab.TALES
                        : id.endsWith("_path") ? LedgerScreen.Tab.PATH
                        : LedgerScreen.Tab.IN_HAND;
                mc.gui.setScreen(new LedgerScreen(tab));
            } else if (id.equals("ui_radial")) {
                CombatKeys.captureHold = true;
                CombatKeys.openRadial(mc);
            } else if (id.equals("ui_meridian_controls")) {
                MeridianControlsCapture.open(mc);
            } else if (id.startsWith("ui_war_table_realm")) {
                if (id.endsWith("_scale3")) {
                    mc.options.guiScale().set(3);
                    mc.resizeGui();
                }
                frameWarTable();
                var table = new StrategyTableScreen(WarMapClient.captureTheatre(), null);
                mc.gui.setScreen(table);
                // Views a span of REALM_CELLS cells centred on realmX and realmZ, the home cell
                // offset by 1.5 and 0.5.
                table.lookCells(realmX(), realmZ(), REALM_CELLS);
                quietCapture(mc);
            } else if (id.matches("ui_war_table(_pan|_far|_front|_refused|_ordered|_orders|_fresh|_routes)?(_scale3)?")) {
                if (id.endsWith("_scale3")) {
                    mc.options.guiScale().set(3);
                    mc.resizeGui();
                }
                frameWarTable();
                if (id.endsWith("_fresh")) {
                    WarMapClient.viewerOverride = "";
                }
                var table = new WarTableScreen(WarMapClient.captureTheatre());
                // The _scale3 suffix is stripped so that scaled ids get the same framing as their
                // plain forms.
                String shot = id.replace("_scale3", "");
                if (shot.equals("ui_war_table_pan")) {
                    table.captureFrame(2.7, 2.3, 2.2);
                } else if (shot.equals("ui_war_table_far")) {
                    table.captureFrame(-1.1, -1.1, 0.8);
                } else if (shot.equals("ui_war_table_front")) {
                    table.captureFront(1.6, 1.0, 1.15);
                } else {
                    table.captureFrame(1.95, 1.95, 2.2);
                }
                if (id.equals("ui_war_table_refused")) {
                    table.captureSelect(4, 3);
                    table.captureNotice(Component.translatable("murimcraft.war.table.rank"), true);
                } else if (id.equals("ui_war_table_ordered")) {
                    table.captureSelect(4, 3);
                    table.captureNotice(Component.translatable(
                            "murimcraft.war.table.ok.attack", 4, 3), false);
                } else if (id.equals("ui_war_table_routes")) {
                    table.captureSelect(4, 3);
                    // Two sample routes, given in cells and scaled by 64.
                    List<Pt> road = new ArrayList<>();
                    List<Pt> walk = new ArrayList<>();
                    // Example: the first point (7.4, 0.8) becomes (473.6, 51.2). Both routes start
                    // and end at the same points and differ in between.
                    for (double[] q : new double[][] {{7.4, 0.8}, {6.8, 1.2}, {6.0, 2.4}, {5.2, 3.3}, {4.5, 3.5}}) {
                        road.add(new Pt(q[0] * 64, q[1] * 64));
                    }
                    for (double[] q : new double[][] {{7.4, 0.8}, {6.2, 1.6}, {5.3, 2.7}, {4.5, 3.5}}) {
                        walk.add(new Pt(q[0] * 64, q[1] * 64));
                    }
                    table.reelRoutes(new WarRouteOptions(4, 3, 0, List.of(
                            new WarRouteOptions.Option("march", 247, 66, 88, road),
                            new WarRouteOptions.Option("walk", 213, 91, 0, walk))));
                } else if (id.equals("ui_war_table_orders")) {
                    table.captureSelect(3, 3);
                    table.captureSelectUnit(WarSamples.CULT.toString(), "army");
                    table.captureNotice(Component.translatable(
                            "murimcraft.war.table.ok.attack", 3, 3), false);
                }
                mc.gui.setScreen(table);
                quietCapture(mc);
            } else if (id.startsWith("ui_strategist_world")) {
                var shot = new StrategyScreen(StrategyView.sample("map"));
                mc.gui.setScreen(shot);
                shot.captureId(id);
                quietCapture(mc);
            } else if (id.equals("ui_strategist_apply") || id.equals("ui_strategist_settlement")
                    || id.equals("ui_strategist_map") || id.equals("ui_strategist_map_survey")
                    || id.equals("ui_strategist_refuse") || id.equals("ui_strategist_cult")
                    || id.equals("ui_strategist_alerts")) {
                String tab = switch (id) {
                    case "ui_strategist_settlement" -> "site";
                    case "ui_strategist_map", "ui_strategist_map_survey" -> "map";
                    case "ui_strategist_refuse" -> "refuse";
                    case "ui_strategist_cult" -> "cult";
                    case "ui_strategist_alerts" -> "alerts";
                    default -> "seats";
                };
                mc.gui.setScreen(new StrategyScreen(StrategyView.sample(tab)));
                quietCapture(mc);
            }
        }

        if (id.equals("living_sit") || id.startsWith("self-")) {
            // The camera comes from the id's suffix before any '+' options: -front, -back or first person.
            String shot = id.equals("living_sit") ? "self-meditate-r2-mount_hua-front" : id;
            // Only the part before the first '+' decides the camera and qi vision. living_sit uses
            // a fixed self- name ending in -front, so it is third person front with qi vision off.
            String base = shot.split("\\+", 2)[0];
            mc.options.setCameraType(base.endsWith("-front") ? CameraType.THIRD_PERSON_FRONT
                    : base.endsWith("-back") ? CameraType.THIRD_PERSON_BACK
                    : CameraType.FIRST_PERSON);
            // Qi vision is on only for ids whose base starts with self-qv and that lack +off;
            // every other self- or living_sit arming turns it off.
            QiVision.setForCapture(base.startsWith("self-qv") && !id.contains("+off"));
        }
        if (id.equals("qi_vision_herbs") || id.equals("ui_quest_contract_clues")) {
            QiVision.setForCapture(true);
        }
        if (id.startsWith("war_table") || id.equals("ui_war_journeymap")) {
            frameWarTable();
        }
        if (id.equals("war_table_realm")) {
            WarMapClient.follow(realmX(), realmZ(), REALM_CELLS);
        }
        if (id.equals("war_table_holdings")) {
            WarMapClient.show(WarMapClient.captureHoldings());
            // Follows the holdings column and the home row, each offset by 0.5, with a view span
            // of 32.
            WarMapClient.follow(
                    WarMapClient.captureHoldingsX() + 0.5,
                    WarMapClient.homeZ + 0.5, 32.0);
        }
        if (id.equals("war_table_orders")) {
            WarMapClient.selection = new WarSelection(
                    WarSamples.CULT.toString(), "army", -1, true);
        }
        if (id.equals("war_table_fresh")) {
            WarMapClient.viewerOverride = "";
        }
        // Every FXTEST capture turns view bobbing off and sets the field of view to 70; neither is
        // restored afterwards.
        mc.options.bobView().set(false);
        mc.options.fov().set(70);
        if (id.equals("ui_crime_cangue") || id.equals("ui_crime_tattoo")) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        if (id.equals("heart_demon_third") || id.startsWith("spirit_")) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        if (id.startsWith("inner_world_demon")) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
        if (id.contains("+person")) {
            // Seated person shots use first person; the other +person shots use third person back.
            // Both set gamma to 1.0.
            boolean seat = id.contains("+person_house") || id.contains("+person_cushion");
            mc.options.setCameraType(seat ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK);
            mc.options.gamma().set(1.0);
        }
        if (id.startsWith("ui_horde_") || id.startsWith("site_event_")
                || eventShot) {
            if (id.startsWith("ui_horde_") || id.contains("assassin")
                    || "event_phenomenon".equals(id)) {
                mc.options.gamma().set(1.0);
            }
            // Site event shots force the HUD on at gui scale 2, overriding the hideHud decision
            // above.
            if (id.startsWith("site_event_")) {
                if (mc.gui.hud.isHidden()) {
                    mc.gui.hud.toggle();
                }
                mc.options.guiScale().set(2);
                mc.resizeGui();
            }
            // Event shots clear toasts and chat and drop the arming line. While armed,
            // onSystemChat drops every other system line too.
            quietCapture(mc);
            event.setCanceled(true);
        }
        if (id.startsWith("ui_event_")) {
            // Hides chat and turns on reduced debug info for ui_event captures; neither setting is
            // restored afterwards.
            mc.options.chatVisibility().set(ChatVisiblity.HIDDEN);
            mc.options.reducedDebugInfo().set(true);
            quietCapture(mc);
            event.setCanceled(true);
        }

        String frames = System.getProperty("murimcraft.capture.impactFrames");
        String post = System.getProperty("murimcraft.capture.postEffect");
        if (frames != null) {
            // The property value is upper-cased with the root locale, so a lower-case name matches
            // the constant's name.
            FeelConfig.IMPACT_FRAMES.set(
                    FeelConfig.ImpactFrames.valueOf(frames.toUpperCase(Locale.ROOT)));
        }
        if (Boolean.getBoolean("murimcraft.capture.hideLightning")) {
            mc.options.hideLightningFlash().set(true);
        }
        if (post != null) {
            // The post effect is parsed as a resource identifier and applied to the game renderer
            // at arming.
            mc.gameRenderer.setSpectatedEntityPostEffect(Identifier.parse(post));
        }

        // The capture is armed only after all view setup above, so counting starts on the next
        // tick with everything in place.
        captureId = id;
        taken = 0;
        tick = 0;
        if (id.startsWith("ui_realm_table")) {
            StrategyTableScreen.captureFrom(id);
        }
        // Clears toasts and chat once at arming for these ids; several of them are also cleared on
        // every tick in onTick.
        if (id.startsWith("ui_heart_") || id.startsWith("ui_horde_")
                || id.startsWith("ui_event_")
                || id.equals("ui_essential_summon")
                || id.equals("npc_essential")
                || id.equals("npc_realm_nameplate")
                || id.equals("npc_sect_cast") || id.equals("npc_realm_aura")
                || id.equals("ui_cart_storage")
                || id.startsWith("ui_gear") || id.startsWith("ui_war_table")
                || id.startsWith("ui_strategist_") || id.startsWith("war_table")
                || id.equals("ui_war_journeymap") || id.startsWith("growth_")) {
            quietCapture(mc);
        }
        written.set(0);

        Murimcraft.LOGGER.info("MURIM_CAPTURE armed id={} settle={} frames={} interval={}", captureId, SETTLE, FRAMES, INTERVAL);
    }

    /**
     * Centre of the realm view: the home cell offset by 1.5 in X and 0.5 in Z.
     */
    private static double realmX() { return WarMapClient.homeX + 1.5; }
    private static double realmZ() { return WarMapClient.homeZ + 0.5; }

    /** Centres the war map on the home cell, shows the capture theatre and views it as the first active war's attacker. */
    private static void frameWarTable() {
        int baseX = WarMapClient.homeX - 4;
        int baseZ = WarMapClient.homeZ - 4;
        // baseX + 4 equals homeX again, so the map follows the home cell with a span of 4.
        WarMapClient.follow(baseX + 4, baseZ + 4, 4);
        var theatre = WarMapClient.captureTheatre();
        WarMapClient.show(theatre);
        // The first war whose end value is "active" supplies the viewer override through the
        // WarLine method reference; with no such war it is the empty string.
        WarMapClient.viewerOverride = theatre.wars().stream()
                .filter(w -> "active".equals(w.end()))
                .findFirst()
                .map(WarTableView.WarLine::attacker)
                .orElse("");
    }

    /**
     * Cancels only the crosshair layer, and only while a site_event_ capture is armed.
     */
    @SubscribeEvent
    static void hideCrosshair(RenderGuiLayerEvent.Pre event) {
        if (enabled() && captureId != null && captureId.startsWith("site_event_")) {
            if (event.getName().equals(VanillaGuiLayers.CROSSHAIR)) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * The held hand is hidden only during site_event_ captures, together with the crosshair above.
     */
    @SubscribeEvent
    static void hideHand(RenderHandEvent event) {
        if (enabled() && captureId != null && captureId.startsWith("site_event_")) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // inWorld is cleared before stop() is called, so the quit message is logged once. A
        // session that never reached a world does not stop here.
        if (enabled() && inWorld) {
            inWorld = false;
            Murimcraft.LOGGER.info("MURIM_HARNESS disconnected, quitting");
            Minecraft.getInstance().stop();
        }
    }
}
