package com.syrobex.murimcraft.client.tang;

import com.syrobex.murimcraft.alchemy.ElixirEffects;
import com.syrobex.murimcraft.alchemy.PoisonMark;
import com.syrobex.murimcraft.client.gui.GuiStyle;

import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** The poison meter for the crosshair target when the local player or an ally applied the poison, and the
    corner cuffs while a Tang stance is held in first person. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class PoisonBar {
    /**
     * Any value of zero or more replaces the target's mark, so a preview of 0 hides the meter even
     * when a poisoned target is in view.
     */
    private static int preview = -1; // override: -1 = read the mark on the crosshair target
    private PoisonBar() {}

    public static void preview(int points) { preview = points; }

    @SubscribeEvent
    static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.AIR_LEVEL,
                Identifier.fromNamespaceAndPath("murimcraft", "poison_bar"), PoisonBar::render);
    }

    static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.hud.isHidden()) return;
        // The cuffs are drawn before the meter check, so they still appear when no poisoned target
        // is in view.
        if (mc.options.getCameraType().isFirstPerson() && TangStance.holds(mc.player)) cuffs(graphics);
        int points = meter(mc);
        if (points <= 0) return;
        int w = 48; int h = 4;
        int x = graphics.guiWidth() / 2 - w / 2;
        int y = graphics.guiHeight() / 2 - 16; // above the crosshair
        graphics.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xA0101810);
        // Points above 100 are clamped and fill the bar, e.g. 150 points still fills all 48
        // pixels; 50 fills 24.
        int fill = Math.round(w * Math.clamp(points / 100f, 0f, 1f)); // 100 points = the full meter
        graphics.fill(x, y, x + fill, y + h, 0xFF3FA88A); // the poison
        // the drained remainder
        graphics.fill(x + fill, y, x + w, y + h, 0xFF1A2A22);
    }

    /** Panels in the bottom left and right corners of the screen, each topped with a chip. */
    private static void cuffs(GuiGraphicsExtractor graphics) {
        int y = graphics.guiHeight() - 28;
        graphics.fill(8, y, 52, graphics.guiHeight(), 0xF01F6F5C); // panel
        graphics.fill(graphics.guiWidth() - 52, y, graphics.guiWidth() - 8, graphics.guiHeight(), 0xF01F6F5C);
        GuiStyle.hudChip(graphics, 8, y, 44, 6, 0xFFD5F2E6);
        GuiStyle.hudChip(graphics, graphics.guiWidth() - 52, y, 44, 6, 0xFFD5F2E6);
    }

    /**
     * Returns the points to show, or 0 when the meter should stay hidden.
     */
    private static int meter(Minecraft mc) {
        if (preview >= 0) return preview;
        if (!(mc.crosshairPickEntity instanceof LivingEntity living)) return 0;
        PoisonMark mark = living.getData(ElixirEffects.POISON_MARK);
        // An empty poisoner means no attribution, so the meter stays hidden even with points.
        if (mark.points() <= 0 || mark.poisoner().isEmpty()) return 0;
        // The poisoner is stored as a UUID string; a match with the local player's own UUID shows
        // the meter without any ally lookup.
        if (mc.player.getUUID().toString().equals(mark.poisoner())) return mark.points();
        try {
            // A poisoner string that does not parse as a UUID lands in the catch and hides the
            // meter.
            UUID id = UUID.fromString(mark.poisoner());
            if (mc.level == null) return 0;
            Player who = mc.level.getPlayerByUUID(id);
            // The poisoner must be loaded in the client level and allied with the local player;
            // otherwise nothing is shown.
            return who != null && mc.player.isAlliedTo(who) ? mark.points() : 0;
        } catch (IllegalArgumentException ignored) {
            return 0;
        }
    }
}
