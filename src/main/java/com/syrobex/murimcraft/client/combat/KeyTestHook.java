/*
 * Lets an automated harness drive the client through system chat. onSystemChat splits each line
 * that starts with MARKER into a command word and arguments, then either acts at once or sets a
 * static flag. onTick replays the flagged behaviour every client tick: holding use, riding
 * forward, wandering and logging carts. Both handlers do nothing unless the murimcraft.harness
 * property is set outside production, and that property also names the screenshot directory. The
 * aiming commands recompute mc.hitResult, so an attack or interact sent right after them hits the
 * new target.
 */
package com.syrobex.murimcraft.client.combat;

import com.mojang.blaze3d.platform.InputConstants;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.cultivation.CultivationKeys;
import com.syrobex.murimcraft.client.fx.FxManager;
import com.syrobex.murimcraft.client.fx.render.FxDecals;
import com.syrobex.murimcraft.client.guide.GuideKeys;
import com.syrobex.murimcraft.client.introspect.IntrospectClient;
import com.syrobex.murimcraft.client.introspect.IntrospectionScreen;
import com.syrobex.murimcraft.client.qinggong.FlightDrive;
import com.syrobex.murimcraft.client.qinggong.LungeDrive;
import com.syrobex.murimcraft.client.skeleton.QiVision;
import com.syrobex.murimcraft.entity.cart.CartEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * 자동 입력 훅 — 하네스가 시스템 채팅으로 보내는 MURIM_KEYTEST 마커를 받아 키 입력과 시점 조작을 흉내 낸다.
 *
 * <p>"murim: " 으로 시작하는 정보 메시지는 MURIM_INFO 로그로 옮긴다. harness 시스템 속성이 있고
 * production 환경이 아닐 때만 동작한다.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class KeyTestHook {
    /**
     * The trailing space belongs to the marker, so the substring after MARKER.length() begins at
     * the command word.
     */
    static final String MARKER = "MURIM_KEYTEST ";

    /**
     * Set by wander and cleared by still; while it is true, onTick holds forward and keeps turning
     * the player.
     */
    private static boolean wander;
    /** 켜지면 halt 가 올 때까지 질주하며 전진한다. */
    private static boolean ride;
    /**
     * Set by cartlog and cleared nowhere in this class, so once set, cart logging runs every tick.
     */
    private static boolean cartLog;
    /**
     * Last logged positions per cart entity id: index 0 is the cart and index 1 its lead, used for
     * per-tick step lengths.
     */
    private static final Map<Integer, Vec3[]> lastCart = new HashMap<>();
    /**
     * Ticks left to hold the use key; eat sets it to 50 and onTick counts it down.
     */
    private static int eatTicks;
    /**
     * Tick counter for wander; only its value modulo 10 matters.
     */
    private static int wanderTick;

    private KeyTestHook() {
    }

    /**
     * Gate for both handlers; shot also relies on the harness property being non-null because it
     * uses the property as a directory.
     */
    private static boolean harness() {
        return System.getProperty("murimcraft.harness") != null && !FMLEnvironment.isProduction();
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post e) {
        if (!harness()) { return; }
        Minecraft mc = Minecraft.getInstance();
        // Ticks before a player exists skip all replayed input.
        if (mc.player == null || mc.options == null) { return; }
        if (eatTicks > 0) {
            mc.options.keyUse.setDown(true);
            // Pre-decrement releases the key on the tick the counter hits zero, so after eat the
            // key is held across 50 ticks. A second eat partway through restarts the count at 50.
            if (--eatTicks == 0) { mc.options.keyUse.setDown(false); }
        }
        if (cartLog) { logCarts(mc); }
        // Keys are only pressed while no screen is open, but keys already down stay down, because
        // only halt and still release them.
        if (ride && mc.gui.screen() == null) {
            mc.options.keyUp.setDown(true);
            mc.options.keySprint.setDown(true);
        }
        // wander — 걸으며 10틱마다 12도씩 방향을 튼다.
        if (wander && mc.gui.screen() == null) {
            mc.options.keyUp.setDown(true);
            // Post-increment turns the player on the first wander tick (counter 0) and then every
            // 10th tick, so a full 360° takes 30 turns, or 300 ticks.
            if (wanderTick++ % 10 == 0) { mc.player.setYRot(mc.player.getYRot() + 12f); }
        }
    }

    @SubscribeEvent
    static void onSystemChat(ClientChatReceivedEvent.System e) {
        String text = e.getMessage().getString();
        if (!harness()) { return; }
        // 정보 메시지는 로그로 옮기기만 한다.
        if (text.startsWith("murim: ")) { Murimcraft.LOGGER.info("MURIM_INFO {}", text); }
        if (!text.startsWith(MARKER)) { return; }
        // Every marker line is cancelled, including unknown commands and lines that arrive before
        // a player exists, so markers never appear in chat.
        e.setCanceled(true);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gameMode == null) { return; }
        // Example: "MURIM_KEYTEST look 90 -10" becomes a = [look, 90, -10]; arguments are split on
        // single spaces.
        String[] a = text.substring(MARKER.length()).trim().split(" ");
        switch (a[0]) {
            // Slots are one-based: "slot 1" clicks CombatKeys.SLOTS[0].
            case "slot" -> KeyMapping.click(CombatKeys.SLOTS[Integer.parseInt(a[1]) - 1].getKey());
            case "flightdrive" -> FlightDrive.start();
            case "lungedrive" -> LungeDrive.start();
            case "qivision" -> {
                // QiVision.KEY is rebound to a fixed keyboard code first, so the click always has
                // a concrete key.
                QiVision.KEY.setKey(InputConstants.Type.KEYBOARD.getOrCreate(10));
                KeyMapping.click(QiVision.KEY.getKey());
            }
            case "cultivate" -> KeyMapping.click(CultivationKeys.CULTIVATE.getKey());
            case "cleardecals" -> FxDecals.clear();
            case "clearfx" -> { FxManager.clearAll(); mc.particleEngine.clearParticles(); }
            case "use" -> mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
            case "guide" -> KeyMapping.click(GuideKeys.GUIDE.getKey());
            case "introspect" -> KeyMapping.click(IntrospectClient.KEY.getKey());
            case "close" -> mc.gui.setScreen(null);
            case "first" -> mc.options.setCameraType(CameraType.FIRST_PERSON);
            case "third" -> mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            case "front" -> mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            // resizeGui recomputes the scaled window size, so the new GUI scale applies at once.
            case "guiscale" -> { mc.options.guiScale().set(Integer.parseInt(a[1])); mc.resizeGui(); }
            case "introtab" -> mc.gui.setScreen(IntrospectionScreen.named(a[1]));
            case "sneak" -> mc.options.keyShift.setDown(true);
            case "unsneak" -> mc.options.keyShift.setDown(false);
            case "eat" -> eatTicks = 50;
            case "wander" -> wander = true;
            case "ride" -> ride = true;
            case "cartlog" -> cartLog = true;
            case "shot" -> shot(mc, a[1]);
            // halt only clears ride; if wander is still set, forward is pressed again on the next
            // tick.
            case "halt" -> {
                ride = false;
                mc.options.keyUp.setDown(false);
                mc.options.keySprint.setDown(false);
            }
            // still only clears wander; if ride is still set, forward is pressed again on the next
            // tick.
            case "still" -> { wander = false; mc.options.keyUp.setDown(false); }
            case "look" -> aimAngles(mc, Float.parseFloat(a[1]), Float.parseFloat(a[2]));
            case "lookat" -> aimNearest(mc);
            // attack and interact use whatever mc.hitResult holds now, so send look or lookat
            // first; on a miss the raw hit result is logged instead.
            case "attack" -> {
                if (mc.hitResult instanceof EntityHitResult ehr) {
                    mc.gameMode.attack(mc.player, ehr.getEntity());
                    mc.player.swing(InteractionHand.MAIN_HAND,
                            mc.player.getMainHandItem().getAttackAnimation(), false);
                    Murimcraft.LOGGER.info("MURIM_KEYTEST attack {}", ehr.getEntity().getName().getString());
                } else {
                    Murimcraft.LOGGER.info("MURIM_KEYTEST attack miss {}", mc.hitResult);
                }
            }
            case "interact" -> {
                if (mc.hitResult instanceof EntityHitResult ehr) {
                    InteractionResult result = mc.gameMode.interact(mc.player, ehr.getEntity(), ehr, InteractionHand.MAIN_HAND);
                    Murimcraft.LOGGER.info("MURIM_KEYTEST interact {} {}", result, ehr.getEntity().getName().getString());
                } else {
                    Murimcraft.LOGGER.info("MURIM_KEYTEST interact miss {}", mc.hitResult);
                }
            }
            // Unknown commands return here, so only recognised ones reach the pressed log line.
            default -> { return; }
        }
        // Logged for every recognised command, including a shot whose name was rejected.
        Murimcraft.LOGGER.info("MURIM_KEYTEST pressed {}", String.join(" ", a));
    }

    /** 64블록 안의 카트와 그 견인체 쌍의 틱별 간격·이동량·피치를 기록한다. */
    private static void logCarts(Minecraft mc) {
        if (mc.level == null) { return; }
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof CartEntity cart)) { continue; }
            // Carts beyond 64 blocks or without a lead are skipped, and their lastCart entries
            // stay untouched.
            if (cart.distanceTo(mc.player) > 64) { continue; }
            Entity lead = cart.leadEntity();
            if (lead == null) { continue; }
            Vec3[] prev = lastCart.get(cart.getId());
            // A cart seen for the first time reports steps of 0; after that, each step is the
            // distance moved since the previous logged tick.
            double cartStep = prev == null ? 0 : cart.position().distanceTo(prev[0]);
            double leadStep = prev == null ? 0 : lead.position().distanceTo(prev[1]);
            lastCart.put(cart.getId(), new Vec3[]{cart.position(), lead.position()});
            // gap is horizontal only (x and z), dy is the cart's height minus the lead's, and both
            // pitches use partial tick 1.
            Murimcraft.LOGGER.info(String.format(Locale.ROOT,
                    "MURIM_CARTLOG t=%d cart=%d gap=%.2f cartStep=%.3f leadStep=%.3f dy=%.2f pitch=%.1f shaft=%.1f",
                    mc.level.getGameTime(), cart.getId(),
                    Math.hypot(lead.getX() - cart.getX(), lead.getZ() - cart.getZ()),
                    cartStep, leadStep, cart.getY() - lead.getY(),
                    cart.visualPitch(1f), cart.shaftPitch(1f)));
        }
    }

    /** 화면을 하네스 디렉터리의 cart_ride 아래 PNG 로 저장한다. */
    private static void shot(Minecraft mc, String name) {
        // Names must be 1 to 40 lowercase letters, digits or underscores, otherwise nothing is
        // written. With no slashes or dots allowed, the file always lands directly in cart_ride.
        if (!name.matches("[a-z0-9_]{1,40}")) { return; }
        Path out = Path.of(
                System.getProperty("murimcraft.harness"), "cart_ride", name + ".png");
        Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(),
                img -> Util.ioPool().execute(() -> {
                    try (img) {
                        Files.createDirectories(out.getParent());
                        img.writeToFile(out);
                        Murimcraft.LOGGER.info("MURIM_KEYTEST shot {}", out);
                    } catch (Exception ex) {
                        Murimcraft.LOGGER.error("MURIM_KEYTEST shot failed {}", out, ex);
                    }
                }));
    }

    /** 시점을 절대 (yaw, pitch) 로 돌리고, 곧바로 공격해도 맞도록 레이캐스트도 갱신한다. */
    private static void aimAngles(Minecraft mc, float yaw, float pitch) {
        mc.player.absSnapRotationTo(yaw, pitch);
        // Head and body yaw are set too, so the rendered model faces the new direction.
        mc.player.setYHeadRot(yaw);
        mc.player.setYBodyRot(yaw);
        // The raycast starts from the camera entity if there is one, otherwise from the player,
        // and partial tick 1 uses the rotation just set.
        Entity cam = mc.getCameraEntity() == null ? mc.player : mc.getCameraEntity();
        mc.hitResult = mc.player.raycastHitResult(1f, cam);
        Murimcraft.LOGGER.info("MURIM_KEYTEST look yaw={} pitch={} hit={}", yaw, pitch, describeHit(mc));
    }

    /** 가장 가까운 살아있는 생물의 눈높이로 시점을 튼다. 12블록 안에 아무도 없으면 시야를 건드리지 않는다. */
    private static void aimNearest(Minecraft mc) {
        if (mc.level == null) { Murimcraft.LOGGER.info("MURIM_KEYTEST lookat none"); return; }
        LivingEntity best = null;
        // The radius is compared squared: 144 means 12 blocks, and the strict < in the loop
        // excludes a creature exactly 12 blocks away.
        double bestD = 12d * 12d;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity le) || le == mc.player || !le.isAlive()) { continue; }
            double d = le.distanceToSqr(mc.player);
            if (d < bestD) { bestD = d; best = le; }
        }
        if (best == null) { Murimcraft.LOGGER.info("MURIM_KEYTEST lookat none"); return; }
        Vec3 to = best.getEyePosition().subtract(mc.player.getEyePosition());
        double horiz = Math.sqrt(to.x * to.x + to.z * to.z);
        // Minecraft 규약: yaw 0=남(+z), -90=동(+x). pitch 양수=아래.
        float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
        // A target above gives a negative pitch (look up). The 1e-4 floor keeps the horizontal
        // term positive, so a target straight overhead gives about -90.
        float pitch = (float) Math.toDegrees(-Math.atan2(to.y, Math.max(1e-4, horiz)));
        aimAngles(mc, yaw, pitch);
        // bestD is still squared, hence the square root.
        Murimcraft.LOGGER.info("MURIM_KEYTEST lookat {} dist={}", best.getName().getString(), Math.sqrt(bestD));
    }

    private static String describeHit(Minecraft mc) {
        if (mc.hitResult instanceof EntityHitResult ehr) {
            return "entity " + ehr.getEntity().getName().getString();
        }
        // Block hits and misses print the hit result's toString; a null hit result prints "null".
        return String.valueOf(mc.hitResult);
    }
}
