package com.syrobex.murimcraft.client;

import com.syrobex.murimcraft.client.gui.GuiConfig;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Compact health bar: when max health (plus absorption) passes {@link #THRESHOLD}, paint the hearts as
 *  five icons + a numeric "cur/max" (+absorption shown) instead of the vanilla heart rows.
 *
 *  <p>The decision + fill math are pure ({@link #compact},
 *  {@link #halves}); the renderer uses the vanilla heart sprites (container frames, full/half hearts)
 *  so styling follows the active resource pack, then writes the number. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class HealthCompact {

    /** Health above which the bar flips to the compact five-icon form. */
    public static final float THRESHOLD = 40f;
    /** Fixed icon count of the compact bar. */
    static final int SLOTS = 5;

    private HealthCompact() {}

    /** Whether this frame draws the compact bar under the active {@link GuiConfig.CompactHealth} mode. */
    public static boolean compact(float maxHealth, float absorption, GuiConfig.CompactHealth mode) {
        return switch (mode) {
            case AUTO -> maxHealth + absorption > THRESHOLD;
            case ALWAYS -> true;
            case NEVER -> false;
        };
    }

    /** Health → half-heart units on the five-slot bar: {@code ceil(hp / maxHP * 10)}, clamped to 1..10. Pure. */
    public static int halves(float health, float max) {
        // Zero or negative max or health gives 0 and avoids dividing by zero; any positive health
        // still shows at least one half heart.
        if (max <= 0 || health <= 0) return 0;
        // The 0.0001 stops float error from rounding an exact step up. Example: 37 of 40 gives
        // 9.25, so 10 halves; 20 of 40 gives exactly 5 halves.
        return Math.max(1, Math.min(10, Mth.ceil(health / max * SLOTS * 2 - 0.0001f)));
    }

    /** Replace the vanilla heart row with the compact bar when the mode calls for it. */
    @SubscribeEvent
    static void layer(RenderGuiLayerEvent.Pre event) {
        if (!event.getName().equals(VanillaGuiLayers.PLAYER_HEALTH)) return;
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // Matches the vanilla conditions for drawing hearts: skipped in creative or spectator and
        // when the HUD is hidden.
        if (player == null || mc.gameMode == null || !mc.gameMode.canHurtPlayer() || mc.gui.hud.isHidden()) {
            return;
        }
        float max = player.getMaxHealth();
        float absorption = player.getAbsorptionAmount();
        if (!compact(max, absorption, GuiConfig.get(GuiConfig.COMPACT_HEALTH))) return;
        // Cancelling stops the vanilla hearts so only the compact bar is drawn.
        event.setCanceled(true);
        render(event.getGuiGraphics(), mc, player, max, absorption);
    }

    /** Draw the compact bar at the vanilla row, consuming one {@code leftHeight} row so the bars above
     *  it stack on top. Each slot draws a container frame, then a full or half heart per two-unit step. */
    static void render(GuiGraphicsExtractor g, Minecraft mc, Player player, float max, float absorption) {
        int left = g.guiWidth() / 2 - 91;
        // Draws at the current left stack height and then claims 10 pixels, so armour and other
        // left bars sit above this one.
        int top = g.guiHeight() - mc.gui.hud.leftHeight;
        mc.gui.hud.leftHeight += 10;

        boolean hardcore = player.level().getLevelData().isHardcore();
        String state = player.hasEffect(MobEffects.POISON) ? "poisoned"
                : player.hasEffect(MobEffects.WITHER) ? "withered"
                : player.isFullyFrozen() ? "frozen" : "";
        // Capped at max so the figure never reads above max, such as 42/40.
        float health = Math.min(player.getHealth(), max);
        int halves = halves(health, max);

        for (int i = 0; i < SLOTS; i++) {
            int x = left + i * 8; // overlap icons like vanilla's 9→8 column step
            g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite("container", hardcore, ""), x, top, 9, 9);
            // Slot i covers halves 2i+1 and 2i+2. Example: 7 halves gives three full slots, one
            // half, one empty.
            int fill = halves - i * 2;
            if (fill >= 2) {
                g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite(state, hardcore, "full"), x, top, 9, 9);
            } else if (fill == 1) {
                g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite(state, hardcore, "half"), x, top, 9, 9);
            }
        }

        // The health number, tinted by the heart state (poison, wither, freeze, red when critical)
        // and drawn with a shadow. The absorption figure follows with an absorbing heart.
        int color = switch (state) {
            case "poisoned" -> 0xFF94C83C;
            case "withered" -> 0xFF9A9A9A;
            case "frozen" -> 0xFF9FD8FF;
            // Red at or below a quarter of max, only when no effect tint applies.
            default -> health <= max * 0.25f ? 0xFFE0302A : 0xFFFFFFFF;
        };
        String text = Mth.ceil(health) + "/" + Mth.ceil(max);
        // The number starts 3 pixels after the five icons, which take 40 pixels at the 8-pixel
        // step.
        int numberX = left + SLOTS * 8 + 3;
        g.text(mc.font, Component.literal(text), numberX, top + 1, color, true);
        if (absorption > 0f) {
            int absX = numberX + mc.font.width(text) + 3;
            g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite("absorbing", hardcore, "full"), absX, top, 9, 9);
            g.text(mc.font, Component.literal("+" + Mth.ceil(absorption)), absX + 10, top + 1, 0xFFF2DCA0, true);
        }
    }

    /** Vanilla heart sprite ids, e.g. {@code hud/heart/container}, {@code hud/heart/full},
     *  {@code hud/heart/container_hardcore}, {@code hud/heart/poisoned_hardcore_half} — assembled from
     *  state/hardcore/part. */
    static Identifier sprite(String state, boolean hardcore, String part) {
        // The container sprite has no state or part and only the hardcore suffix.
        if (state.equals("container")) {
            return Identifier.withDefaultNamespace("hud/heart/container" + (hardcore ? "_hardcore" : ""));
        }
        String prefix = state.isEmpty() ? "" : state + "_";
        String name = prefix + (hardcore ? "hardcore_" : "") + part;
        return Identifier.withDefaultNamespace("hud/heart/" + name.toLowerCase(Locale.ROOT));
    }
}
