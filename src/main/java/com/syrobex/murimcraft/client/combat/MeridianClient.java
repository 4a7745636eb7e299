/*
 * Draws the client side of meridian striking. registerHandler routes each MeridianCue payload to
 * show, which spawns a silver trail to the hit point and a ring of jade or grey dust there. All
 * particle counts pass through MeridianBudget, which scale adjusts to the player's particle
 * setting. render, a HUD layer above the air bar, draws the player's own seals bottom-left, a
 * one-line hint for the striking mode, and stacked chips over nearby creatures that carry seals.
 * Colours come from color, and project turns world positions into GUI coordinates.
 */
package com.syrobex.murimcraft.client.combat;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.combat.MeridianBudget;
import com.syrobex.murimcraft.combat.MeridianMath;
import com.syrobex.murimcraft.combat.MeridianSeals;
import com.syrobex.murimcraft.combat.MeridianTouch;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.net.MeridianCue;

import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

import org.joml.Vector3fc;

/**
 * 경맥 점혈 클라이언트 — {@link MeridianCue} 를 받아 파티클로 새기고, 봉인 상태를 HUD 에 그린다.
 *
 * <p>제 봉인은 화면 좌하단에, 주변 생물의 봉인은 머리 위에 칩으로 표시한다. 점혈 모드의 사용법
 * 한 줄도 여기서 그린다. 파티클 수는 {@link MeridianBudget} 를 거쳐 입자 설정에 맞춰 줄어든다.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class MeridianClient {
    /** 은색 = 시작점에서 타격점까지의 선. */
    private static final int SILVER = 0xE4EAF0;
    /** 옥색 = 새겨진 타격점. */
    private static final int JADE = 0x3DDC97;
    /** 잿빛 = 저항된 타격점. */
    private static final int GREY = 0x9AA3A8;

    private static final DustParticleOptions SILVER_DUST = new DustParticleOptions(SILVER, 1.4f);
    private static final DustParticleOptions JADE_DUST = new DustParticleOptions(JADE, 2.4f);
    private static final DustParticleOptions GREY_DUST = new DustParticleOptions(GREY, 2.4f);

    private MeridianClient() {
    }

    // ---- 이벤트 ---------------------------------------------------------------------------

    @SubscribeEvent
    static void registerHandler(RegisterClientPayloadHandlersEvent event) {
        event.register(MeridianCue.TYPE, (payload, ctx) -> show(payload));
        // Hands scale to MeridianBudget as its scaler during payload registration.
        MeridianBudget.scaler(MeridianClient::scale);
    }

    @SubscribeEvent
    static void registerLayer(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.AIR_LEVEL,
                Identifier.fromNamespaceAndPath("murimcraft", "meridian_hud"), MeridianClient::render);
    }

    /**
     * Multiplies a base count by the particle setting's factor, rounds it, and floors the result
     * at 1. Example: base 7 on MINIMAL gives round(1.75)=2, and base 1 on MINIMAL rounds to 0 and
     * is raised to 1.
     */
    static int scale(int baseBudget) {
        Minecraft mc = Minecraft.getInstance();
        // If options are not loaded yet, the base count passes through unchanged.
        if (mc.options == null) { return baseBudget; }
        ParticleStatus status = mc.options.particles().get();
        // 보증은 잃지 않는다 — 줄일 뿐 0 으로 보낼 길은 없다.
        float factor = status == ParticleStatus.MINIMAL ? 0.25f
                : status == ParticleStatus.DECREASED ? 0.5f : 1f;
        return Math.max(1, Math.round(baseBudget * factor));
    }

    // ---- 새김 -----------------------------------------------------------------------------

    /** 시작점 → 타격점으로 은색 선을 긋고, 타격점에서 결과색의 원형 파티클을 터뜨린다. */
    static void show(MeridianCue cue) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) { return; }
        Vec3 from = new Vec3(cue.x0(), cue.y0(), cue.z0());
        Vec3 to = new Vec3(cue.x1(), cue.y1(), cue.z1());

        // 은색 선 — 두 점 사이를 엔드로드와 은빛 가루로 고르게 잇는다.
        int trail = MeridianBudget.admit(7, true);
        for (int i = 0; i < trail; i++) {
            // t is (i+1)/(trail+1), so both endpoints are excluded: with 7 points, t runs evenly
            // from 1/8 to 7/8.
            double t = (double) (i + 1) / (trail + 1);
            double x = Mth.lerp(t, from.x, to.x);
            double y = Mth.lerp(t, from.y, to.y);
            double z = Mth.lerp(t, from.z, to.z);
            level.addParticle(ParticleTypes.END_ROD, x, y, z, 0.0, 0.01, 0.0);
            level.addParticle(SILVER_DUST, x, y, z, 0.0, 0.0, 0.0);
        }

        // 타격점 눈금 — kind 1(저항)은 잿빛, 나머지는 옥색으로 원을 그리며 퍼진다.
        boolean resist = cue.kind() == 1;
        // Resisted hits get a base of 6 ring particles, and every other kind gets 10.
        int link = MeridianBudget.admit(resist ? 6 : 10, true);
        var dust = resist ? GREY_DUST : JADE_DUST;
        for (int i = 0; i < link; i++) {
            // Angles are spread evenly around a full circle. Each particle moves outward at 0.08
            // along its angle and 0.04 upward, so the ring widens and rises.
            double ang = i * Math.PI * 2 / link;
            double dx = Math.cos(ang) * 0.08;
            double dz = Math.sin(ang) * 0.08;
            level.addParticle(dust, to.x, to.y, to.z, dx, 0.04, dz);
        }
    }

    // ---- HUD ------------------------------------------------------------------------------

    static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) { return; }
        if (mc.gui.hud.isHidden()) { return; }

        // Creature positions are interpolated with the partial tick, so chips follow the rendered
        // model between ticks.
        float partial = delta.getGameTimeDeltaPartialTick(false);
        long now = mc.level.getGameTime();

        // Spectators get neither their own seals nor the hint, but still see chips over other
        // creatures.
        if (!mc.player.isSpectator()) {
            drawSelf(g, mc, now);
            drawHint(g, mc);
        }

        // 48블록 안의 보이는 생물마다 걸린 봉인을 머리 위에 위로 쌓아 그린다.
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living)) { continue; }
            if (living == mc.player || living.isInvisible()) { continue; }
            MeridianSeals seals = MeridianSeals.get(living);
            if (seals.empty()) { continue; }
            // Creatures farther than 48 blocks, compared squared, are skipped.
            if (mc.player.distanceToSqr(living) > 48.0 * 48.0) { continue; }

            // Chips anchor 0.45 blocks above the top of the creature's bounding box.
            Vec3 at = living.getPosition(partial).add(0, living.getBbHeight() + 0.45, 0);
            int[] screen = project(mc, at);
            if (screen == null) { continue; }
            int y = screen[1];
            // Effects are drawn in enum declaration order, and each active one moves the next chip
            // 11 px up (a 10 px chip plus a 1 px gap).
            for (MeridianMath.Effect effect : MeridianMath.Effect.values()) {
                if (!seals.has(effect, now)) { continue; }
                Component label = Component.translatable("murimcraft.meridian.icon." + effect.name().toLowerCase(Locale.ROOT));
                int w = mc.font.width(label) + 6;
                // Chip width is the label width plus 6, centred on the projected x.
                int x = screen[0] - w / 2;
                GuiStyle.hudChip(g, x, y, w, 10, color(effect));
                g.text(mc.font, label, x + 3, y + 1, color(effect));
                y -= 11;
            }
        }

    }

    /** 제 봉인 — 화면 좌하단. */
    private static void drawSelf(GuiGraphicsExtractor g, Minecraft mc, long now) {
        MeridianSeals seals = MeridianSeals.get(mc.player);
        if (seals.empty()) { return; }
        int x = 8;
        // The first chip sits 58 scaled pixels above the bottom edge, and each further active
        // effect stacks 12 px higher.
        int y = mc.getWindow().getGuiScaledHeight() - 58;
        for (MeridianMath.Effect effect : MeridianMath.Effect.values()) {
            if (!seals.has(effect, now)) { continue; }
            Component label = Component.translatable("murimcraft.meridian.hud." + effect.name().toLowerCase(Locale.ROOT));
            int w = mc.font.width(label) + 8;
            GuiStyle.hudChip(g, x, y, w, 11, color(effect));
            g.text(mc.font, label, x + 4, y + 2, color(effect));
            y -= 12;
        }
    }

    /**
     * 사용법 한 줄 — 점혈 모드가 열려 있으면 선택지를, 닫혀 있으면 모드 키 안내를 보여 준다.
     */
    private static void drawHint(GuiGraphicsExtractor g, Minecraft mc) {
        Cultivation cultivation = MurimAttachments.get(mc.player);
        boolean learned = cultivation.knows(MeridianTouch.ID);
        boolean opened = MeridianKeys.active();
        // The hint appears once the technique is known, and also whenever the mode is open even if
        // it is not known.
        if (!learned && !opened) { return; }
        String mode = MeridianKeys.MODE.getTranslatedKeyMessage().getString();

        StringBuilder hint = new StringBuilder();
        if (opened) {
            // 선택지마다 키 라벨과 이름을 한 줄로 잇는다.
            for (int i = 0; i < MeridianKeys.CHOICES.length; i++) {
                // Choices are separated by two spaces, each as a key label followed by its name,
                // and the hold/release note is appended after a dot.
                if (!hint.isEmpty()) { hint.append("  "); }
                hint.append(MeridianKeys.choiceLabel(i)).append(' ')
                        .append(Component.translatable("murimcraft.meridian.hint." + MeridianKeys.CHOICES[i].name().toLowerCase(Locale.ROOT)).getString());
            }
            hint.append("  ·  ").append(Component.translatable("murimcraft.meridian.hint.hold_release", mode).getString());
        } else {
            // 교본을 들었거나 웅크렸을 때만, 모드 키가 묶여 있으면 안내한다.
            boolean manual = mc.player.getMainHandItem().is(MurimItems.MERIDIAN_TOUCH_MANUAL.get())
                    || mc.player.getOffhandItem().is(MurimItems.MERIDIAN_TOUCH_MANUAL.get())
                    || mc.player.isShiftKeyDown();
            // With the mode closed, nothing is shown unless the manual is in either hand or the
            // player is sneaking, and the mode key is also bound.
            if (!manual || MeridianKeys.MODE.isUnbound()) { return; }
            hint.append(Component.translatable("murimcraft.meridian.hint.open", mode).getString());
        }

        int w = mc.font.width(hint.toString());
        double windowW = mc.getWindow().getGuiScaledWidth();
        int x = (int) ((windowW - w) / 2);
        // The open-mode hint sits 28 px below screen centre with its title chip 15 px above it;
        // the closed-mode hint sits 68 px above the bottom.
        int y = opened
                ? mc.getWindow().getGuiScaledHeight() / 2 + 28
                : mc.getWindow().getGuiScaledHeight() - 68;
        if (opened) {
            // 모드 제목.
            Component title = Component.translatable("murimcraft.meridian.mode");
            int tw = mc.font.width(title);
            int tx = (int) ((windowW - tw) / 2);
            GuiStyle.hudChip(g, tx - 4, y - 15, tw + 8, 12, -3102114);
            g.text(mc.font, title, tx, y - 13, -861024);
        }
        // The chip pads the text by 4 px on each side and 2 px above.
        GuiStyle.hudChip(g, x - 4, y - 2, w + 8, 12, -3102114);
        g.text(mc.font, Component.literal(hint.toString()), x, y, -1054502);
    }

    private static int color(MeridianMath.Effect effect) {
        // The switch over the enum has no default, so a new Effect constant will not compile until
        // it gets a colour here; the same value colours both chip and text.
        return switch (effect) {
            case IMMOBILIZE -> -8519741;
            case MUTE -> -1577228;
            case SLEEP -> -4733697;
            case SEAL_QI -> -12723049;
            case WEAKEN -> -1587862;
        };
    }

    /** 월드 → GUI 좌표. 카메라 뒤거나 화면 바깥이면 {@code null}. */
    private static int[] project(Minecraft mc, Vec3 world) {
        Camera camera = mc.gameRenderer.mainCamera();
        Vec3 rel = world.subtract(camera.position());
        Vector3fc forward = camera.forwardVector();
        // Points at or behind the camera, where the dot product with the forward vector is 0.05 or
        // less, are rejected before projecting.
        if (rel.x * forward.x() + rel.y * forward.y() + rel.z * forward.z() <= 0.05) { return null; }
        Vec3 ndc = mc.gameRenderer.projectPointToScreen(world);
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        // NDC runs from -1 to 1: x maps to 0..w, and y is flipped so +1 is the top edge. Example:
        // NDC (0,0) lands at (w/2, h/2), and NDC y=1 lands at y=0.
        int x = (int) Math.round((ndc.x * 0.5 + 0.5) * w);
        int y = (int) Math.round((1.0 - (ndc.y * 0.5 + 0.5)) * h);
        // 가장자리에 걸친 칩도 그리도록 40px 여유를 둔다.
        if (x < -40 || y < -40 || x > w + 40 || y > h + 40) { return null; }
        return new int[]{x, y};
    }
}
