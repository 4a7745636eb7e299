package com.syrobex.murimcraft.client.crime;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.combat.MeridianMath;
import com.syrobex.murimcraft.combat.MeridianSeals;
import com.syrobex.murimcraft.crime.Bounty;
import com.syrobex.murimcraft.crime.Crime;
import com.syrobex.murimcraft.crime.CrimeRules;
import com.syrobex.murimcraft.crime.Jails;
import com.syrobex.murimcraft.crime.Jurisdictions;
import com.syrobex.murimcraft.crime.Masks;
import com.syrobex.murimcraft.crime.Sentence;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The bounty seal. The character's bounty in the jurisdiction they stand in, drawn as an
 * ink-red official seal: a square stamp carrying the tier's character (查 sought, 緝 wanted,
 * 凶 notorious) beside the tier and amount, with the jurisdiction's name under it.
 *
 * The sentence clock rides the same column below it; when no sentence runs, the clock of a
 * qi seal laid by the Jailer takes its place. A zero bounty hides the seal entirely. Both
 * sit at the top right, left of the effect icons.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class BountySealHud {
    private BountySealHud() {}

    /**
     * Indexed by tier ordinal; slot 0 stays empty because a NONE tier never reaches drawing.
     */
    private static final String[] GLYPH = {"", "\u67e5", "\u7ddd", "\u51f6"};
    /**
     * Chip border colour per tier ordinal, in the same order as GLYPH.
     */
    private static final int[] TIER_INK = {0, 0xFFE3B65C, 0xFFF06A45, 0xFFFF3B30};
    private static final int SEAL = 0xFFA3241B;
    private static final int SEAL_EDGE = 0xFFD9493A;
    private static final int PAPER = 0xFFF6E7CC;
    /**
     * Height of the seal chip; seal() returns 4 + H + 3 as the top of the clock beneath it.
     */
    static final int H = 24;

    @SubscribeEvent
    static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.EFFECTS,
                Identifier.fromNamespaceAndPath("murimcraft", "bounty_seal"),
                BountySealHud::render);
    }

    static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Nothing is drawn before a player and level exist, or while the HUD is hidden.
        if (player == null || mc.level == null || mc.gui.hud.isHidden()) return;

        // The clock stacks under the seal when one is drawn, and otherwise starts at y = 4.
        int below = seal(g, mc, player);
        sentence(g, mc, player, below);
    }

    /**
     * The served clock, drawn at {@code y}: the running sentence if there is one, otherwise
     * the longest qi seal the Jailer still holds on the player. Nothing when neither runs.
     */
    static void sentence(GuiGraphicsExtractor g, Minecraft mc, LocalPlayer player, int y) {
        Sentence s = player.getData(Crime.SENTENCE);
        long now = mc.level.getGameTime();
        // A sentence counts only while time is left; an expired one falls through to the seal
        // check.
        boolean cangued = !s.none() && s.left(now) > 0;
        long sealed = 0;
        if (!cangued) {
            for (MeridianSeals.Seal seal : MeridianSeals.get(player).seals()) {
                // Only qi seals laid by the Jailer count; the longest remaining one wins.
                if (seal.effect() == MeridianMath.Effect.SEAL_QI && seal.by().equals(Jails.JAILER))
                    sealed = Math.max(sealed, seal.until() - now);
            }
        }
        // Seals already past their end give a negative remainder and hide the clock.
        if (!cangued && sealed <= 0) return;

        Component line = cangued
                ? Component.translatable("murimcraft.crime.sentence." + s.kind(),
                        Jails.clock(s.left(now)))
                : Component.translatable("murimcraft.crime.sealed", Jails.clock(sealed));
        // Red for the sentence, pale violet for the Jailer's seal.
        int ink = cangued ? 0xFFF06A45 : 0xFFC9B6FF;

        Font font = mc.font;
        int w = font.width(line) + 14, height = 13;
        // Right-aligned to 4 px from the edge, shifted left past the effect icons.
        int x = g.guiWidth() - 4 - w - effectsWidth(player);
        GuiStyle.hudChip(g, x, y, w, height, ink);
        g.text(font, line, x + 7, y + 3, ink);
    }

    /** Draws the seal at (right-aligned, top) and returns the y where the next sigil sits. */
    static int seal(GuiGraphicsExtractor g, Minecraft mc, LocalPlayer player) {
        Bounty b = player.getData(Crime.BOUNTY);
        CrimeRules rules = CrimeRules.get(mc.level.registryAccess());
        // The local law always counts; a worn mask adds the bounty on the line it shows.
        int taels = b.here().isEmpty() ? 0 : b.owed(b.here(), rules.pursuit().allianceWide());
        // The masked line's bounty adds to the local one, so a mask can raise the total shown.
        if (!b.here().isEmpty() && Masks.worn(player)) taels += b.in(Masks.line(b.here()));
        // Return 4 so the clock takes the seal's top slot.
        if (taels <= 0) return 4;
        CrimeRules.Tier tier = rules.tier(taels);
        // A positive amount below the first tier still hides the seal.
        if (tier == CrimeRules.Tier.NONE) return 4;

        Font font = mc.font;
        Component head = Component.translatable("murimcraft.crime.seal",
                Component.translatable("murimcraft.crime.tier." + tier.id()), taels);
        Component law = Jurisdictions.name(b.here());
        // 30 px for the stamp and gap, the wider of the two text lines, then 6 px of padding.
        int w = 30 + Math.max(font.width(head), font.width(law)) + 6;
        int x = g.guiWidth() - 4 - w - effectsWidth(player);
        int y = 4;
        GuiStyle.hudChip(g, x, y, w, H, TIER_INK[tier.ordinal()]);

        // The stamp: a bordered square bearing the tier's character in paper colour.
        int sx = x + 3, sy = y + 3, s = 18;
        // Four nested fills: a 1 px edge, a seal body, and a half-transparent paper ring 2 px
        // inside.
        g.fill(sx, sy, sx + s, sy + s, SEAL_EDGE);
        g.fill(sx + 1, sy + 1, sx + s - 1, sy + s - 1, SEAL);
        g.fill(sx + 2, sy + 2, sx + s - 2, sy + 3, 0x80F6E7CC); // inner ring, top
        g.fill(sx + 2, sy + s - 3, sx + s - 2, sy + s - 2, 0x80F6E7CC); // bottom
        g.fill(sx + 2, sy + 3, sx + 3, sy + s - 3, 0x80F6E7CC); // left
        g.fill(sx + s - 3, sy + 3, sx + s - 2, sy + s - 3, 0x80F6E7CC); // right
        String glyph = GLYPH[tier.ordinal()];
        // Centred in the 18 px square; (18 - 8) / 2 = 5 puts an 8 px glyph in the middle
        // vertically.
        g.text(font, glyph, sx + (s - font.width(glyph)) / 2 + 1, sy + (s - 8) / 2,
                PAPER, false);

        int tx = x + 24 + 3;
        g.text(font, head, tx, y + 3, TIER_INK[tier.ordinal()]);
        g.text(font, law, tx, y + 13, 0xFFB9AE96);
        return y + H + 3; // the next sigil sits below the seal
    }

    /**
     * Pixels reserved at the top-right for the effect icons. Only counts effects that
     * actually draw an icon.
     */
    private static int effectsWidth(LocalPlayer player) {
        int good = 0, bad = 0;
        for (MobEffectInstance e : player.getActiveEffects()) {
            if (!e.showIcon()) continue;
            if (e.getEffect().value().isBeneficial()) good++;
            else bad++;
        }
        int n = Math.max(good, bad);
        // Good and bad effects sit in two rows, so the longer row sets the width: 3 icons give 25
        // * 3 + 2 = 77 px.
        return n == 0 ? 0 : 25 * n + 2;
    }
}
