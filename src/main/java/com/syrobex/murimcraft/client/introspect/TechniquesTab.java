package com.syrobex.murimcraft.client.introspect;

import com.syrobex.murimcraft.aftermath.BlockDamageMode;
import com.syrobex.murimcraft.aftermath.BlockModes;
import com.syrobex.murimcraft.aftermath.EnvironmentDamage;
import com.syrobex.murimcraft.aftermath.PersistentDamage;
import com.syrobex.murimcraft.client.combat.CombatKeys;
import com.syrobex.murimcraft.client.gui.CultivationMath;
import com.syrobex.murimcraft.client.gui.ForgetPrompt;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.combat.DamagePipeline;
import com.syrobex.murimcraft.combat.footwork.FootworkSlot;
import com.syrobex.murimcraft.combat.motion.CastForms;
import com.syrobex.murimcraft.compose.ComposedKey;
import com.syrobex.murimcraft.compose.MoveResolver;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.cultivation.ArtManuals;
import com.syrobex.murimcraft.cultivation.BookStudies;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.Forgetting;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.ArtManual;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.SwordTier;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.data.WeaponPath;
import com.syrobex.murimcraft.domain.DomainArchetype;
import com.syrobex.murimcraft.introspect.Loadout;
import com.syrobex.murimcraft.net.AssignSlot;
import com.syrobex.murimcraft.net.ForgetTechnique;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The Techniques tab: learned and studied techniques in a scrolling list, a detail pane for the
 * selected one, and the six technique slots plus the footwork slot under the list.
 *
 * Assignment is drag-and-drop with a selection fallback: drag a row onto a slot, or left-click an
 * empty slot while a row is selected; right-click a filled slot to clear it; drag a filled slot to
 * another to move it; drag it off the panel to clear it.
 */
final class TechniquesTab {
    static final int ROW = 12;
    static final int ROWS = 9;
    static final int LIST_W = 128;
    static final int SLOT_W = 41;
    static final int SLOT_H = 22;
    /** Side length of the cast-form icon in a slot's top-right corner. */
    private static final int FORM = 7;

    private final IntrospectionScreen s;

    private Identifier selected;
    /** The technique being dragged, or null. */
    private Identifier dragging;
    /** The slot the drag started from, or -1 when it started on the list. */
    private int dragFrom = -1;
    private int x, y, mx, my;
    private int scroll;
    /* The detail pane's scroll offset and extent, reset when the shown technique changes. */
    private int detailScroll;
    private int detailMax;
    private @Nullable Identifier detailOf;

    TechniquesTab(IntrospectionScreen s) { this.s = s; }

    private static Minecraft mc() { return Minecraft.getInstance(); }

    /**
     * Learned techniques first, then those known from studied books that are not learned.
     */
    private List<Identifier> shown(Cultivation c) {
        List<Identifier> ids = new ArrayList<>(c.learned());
        if (mc().player == null) return ids;
        for (Identifier id : MurimAttachments.books(mc().player).books().keySet())
            if (!ids.contains(id)) ids.add(id);
        return ids;
    }

    /** The book risk for this technique as a whole percent, 0 without a player. */
    private int riskOf(Identifier id) {
        return mc().player == null ? 0 : MurimAttachments.books(mc().player).risk(id);
    }

    /** Whether the player knows this id from a book in any study state. */
    private boolean studied(Identifier id) {
        return mc().player != null && MurimAttachments.books(mc().player)
                .state(id) != BookStudies.State.UNKNOWN;
    }

    /** The resolved technique a move id names (a move merely carries it). */
    private static Tiered<Technique> technique(Identifier id) {
        return Moves.technique(mc().level.registryAccess(), id);
    }

    /** Left edge of slot column {@code i}; column 6 is the footwork slot. */
    private static int slotX(int x, int i) { return x + i * 44; }

    void render(GuiGraphicsExtractor g, Cultivation c, GuiStyle.Palette p, int x, int y, int mx, int my) {
        this.x = x; this.y = y; this.mx = mx; this.my = my;
        List<Identifier> learned = shown(c);
        // The first shown technique is selected by default, so the detail pane is never empty
        // while the list has entries.
        if (selected == null && !learned.isEmpty()) selected = learned.getFirst();
        // Kept in range here because scrolled() and the list's size changes can leave it out of
        // bounds.
        scroll = Math.clamp(scroll, 0, Math.max(0, learned.size() - ROWS));

        /* Technique list. */
        GuiStyle.well(g, x, y, LIST_W, ROWS * ROW, 0xFF050407, false);
        if (learned.isEmpty()) s.wrap(g, s.tr("tech.none"), x + 3, y + 2, LIST_W - 6, 0xFFA69D8F);

        for (int i = 0; i < ROWS && scroll + i < learned.size(); i++) {
            Identifier id = learned.get(scroll + i);
            int ry = y + i * ROW;
            boolean hover = GuiStyle.inside(mx, my, x, ry, LIST_W, ROW);
            if (id.equals(selected)) {
                g.fill(x, ry, x + LIST_W, ry + ROW, GuiStyle.lacquer(p));
                g.fill(x, ry, x + 2, ry + ROW, p.light());
            } else if (hover) {
                g.fill(x, ry, x + LIST_W, ry + ROW, 0xFF2a2230);
            }
            Tiered<Technique> t = technique(id);
            /* The name leaves room for the mode letter, the slot badge and the risk percentage. */
            int risk = riskOf(id);
            // 18 pixels are kept for the slot badge, 30 with the mode letter, and 22 more for a
            // risk percentage.
            int room = LIST_W - (hasBlockMode(t) ? 30 : 18) - (risk > 0 ? 22 : 0);
            String name = s.fit(IntrospectionScreen.move(id).getString(), room);
            g.text(mc().font, Component.literal(name), x + 5, ry + 2,
                    id.equals(selected) ? 0xFFF2DCA0 : 0xFFEFE8DA, false);
            if (risk > 0) {
                String pct = risk + "%";
                // The percentage moves 12 pixels left when the slot badge is drawn at the row's
                // right end.
                int px = x + LIST_W - 4 - mc().font.width(pct)
                        - (slotOf(c, id) >= 0 ? 12 : 0);
                g.text(mc().font, Component.literal(pct), px, ry + 2, 0xFFE0302A, false);
            }
            int slot = slotOf(c, id);
            if (slot >= 0) slotBadge(g, x + LIST_W - 11, ry + 1, slot, p);
            if (hasBlockMode(t)) {
                // effective() caps the player's choice at the client's block cap, so the letter
                // can show a lower mode than the one picked.
                BlockDamageMode m = effective(id);
                /* The mode letter is fainter when the technique does no block damage. */
                int letter = m == BlockDamageMode.NONE ? 0xFF746C78 : 0xFFA69D8F;
                g.text(mc().font, s.tr("tech.mode.short." + m.name().toLowerCase(Locale.ROOT)),
                        x + LIST_W - (slot >= 0 ? 21 : 11), ry + 2, letter, false);
            }
            /* A truncated name shows in full as a tooltip. */
            if (hover && dragging == null && !name.equals(IntrospectionScreen.move(id).getString()))
                GuiStyle.tooltip(g, mc().font, IntrospectionScreen.move(id), 200, mx, my);
        }
        if (learned.size() > ROWS) {
            int h = ROWS * ROW;
            int bar = Math.max(8, h * ROWS / learned.size());
            // The thumb's top moves linearly with the scroll, e.g. h=108, 20 rows:
            // bar=max(8,108*9/20)=48, so at scroll 11 of 11 it sits at y+60, flush with the
            // bottom.
            int by = y + (h - bar) * scroll / (learned.size() - ROWS);
            g.fill(x + LIST_W + 2, y, x + LIST_W + 4, y + h, 0xFF1A151D);
            g.fill(x + LIST_W + 2, by, x + LIST_W + 4, by + bar, p.light());
        }

        /* Right-hand detail pane. */
        if (selected != null && (c.knows(selected) || studied(selected))) {
            detailsPane(g, c, p, selected, x + LIST_W + 10, y);
            /* Only learned techniques can be forgotten. */
            if (c.knows(selected)) forgetButton(g, p, mx, my);
        }

        /* Technique slots. */
        int sy = y + ROWS * ROW + 6;
        /* The keybind hint goes under the slots only when it fits left of the environment switch;
         * otherwise it is appended to the slot tooltips. */
        Component hint = s.tr("tech.hint", Component.keybind("key.murimcraft.radial"));
        // Width left of the environment switch, which itself sits left of the persistent-damage
        // switch.
        int hintEnd = envBox()[0] - 6 - x;
        boolean hintFits = mc().font.width(hint) <= hintEnd;
        for (int i = 0; i < 6; i++) {
            int sx = slotX(x, i);
            boolean hover = GuiStyle.inside(mx, my, sx, sy, SLOT_W, SLOT_H);
            Identifier id = c.slots().get(i);
            // A slot lights up as a drop target while a drag or a selection is under way, whatever
            // it holds.
            boolean target = hover && (dragging != null || selected != null);
            GuiStyle.well(g, sx, sy, SLOT_W, SLOT_H,
                    target ? p.light() : id != null ? 0xFF6E5A34 : 0xFF050407, hover);
            KeyMapping key = slotKey(i);
            String k = key != null && !key.isUnbound()
                    ? key.getTranslatedKeyMessage().getString() : "-";
            slotBadge(g, sx + 1, sy + 1, i, p);
            /* The form icon shares the top line, so the key label is cut shorter next to it. */
            int unlock = id == null ? -1 : formUnlock(id);
            g.text(mc().font, Component.literal(mc().font.plainSubstrByWidth(k,
                    SLOT_W - (unlock >= 0 ? 26 : 16))),
                    sx + 13, sy + 2, 0xFF746C78, false);
            /* The cast-form icon, only for techniques that have forms. */
            boolean overForm = unlock >= 0 && formAt(mx, my, sx, sy);
            // A slot whose technique is being dragged hides its icon and name, so the drag reads
            // as a move.
            boolean drawn = unlock >= 0 && !id.equals(dragging);
            if (drawn) formIcon(g, p, c, id, unlock, sx, sy, overForm);
            if (id != null && !id.equals(dragging))
                g.text(mc().font, Component.literal(s.fit(IntrospectionScreen.move(id).getString(), SLOT_W - 4)),
                        sx + 2, sy + 12, p.pale(), false);
            else if (id == null)
                g.text(mc().font, Component.literal("·"), sx + SLOT_W / 2 - 1, sy + 12,
                        0xFF746C78, false);
            /* Over the form icon the form's tooltip replaces the slot's. */
            if (overForm && dragging == null)
                GuiStyle.tooltip(g, mc().font, formTip(c, id, unlock), 200, mx, my);
            else if (hover && dragging == null) {
                Component tip = id == null ? Component.translatable("murimcraft.radial.empty")
                        : IntrospectionScreen.move(id);
                // When the hint does not fit under the slots, it is put in each slot's tooltip so
                // it is never lost.
                if (!hintFits) tip = Component.empty().append(tip).append("\n").append(hint);
                GuiStyle.tooltip(g, mc().font, tip, 200, mx, my);
            }
        }
        footworkWell(g, p, x, sy, mx, my);
        if (hintFits) g.text(mc().font, hint, x, sy + SLOT_H + 5, 0xFF746C78, false);

        persistent(g, p, mx, my);
        environment(g, p, mx, my);
        if (selected != null && c.knows(selected) && hasBlockMode(technique(selected)))
            modeControl(g, p, mx, my);

        /* The drag ghost. */
        if (dragging != null) {
            Component n = IntrospectionScreen.move(dragging);
            int nw = mc().font.width(n);
            g.fill(mx + 3, my - 3, mx + 9 + nw, my + 11, 0xFF050407);
            g.fill(mx + 4, my - 2, mx + 8 + nw, my + 10, GuiStyle.lacquer(p));
            g.fill(mx + 4, my - 2, mx + 8 + nw, my - 1, 0xFFD0AA5E);
            g.text(mc().font, n, mx + 6, my, 0xFFF2DCA0, false);
        }
    }

    /**
     * The realm at which this technique's cast forms unlock, or -1 when it has none.
     */
    private static int formUnlock(Identifier id) {
        Tiered<Technique> t = technique(id);
        return t == null ? -1 : CastForms.unlockRealm(mc().level.registryAccess(), t.base());
    }

    /** The form icon's hit box, shared by drawing, hover and click. */
    private static boolean formAt(int mx, int my, int sx, int sy) {
        return GuiStyle.inside(mx, my, sx + SLOT_W - FORM - 2, sy + 2, FORM, FORM);
    }

    /** Whether the slot casts in qi form: the form is unlocked and the player picked qi. */
    private static boolean qiForm(Cultivation c, Identifier id, int unlock) {
        return c.realm() >= unlock && CastForms.picksQi(mc().player, id);
    }

    /** The form icon: dim edge while locked, filled centre for the qi form. */
    private static void formIcon(GuiGraphicsExtractor g, GuiStyle.Palette p, Cultivation c,
                                 Identifier id, int unlock, int sx, int sy, boolean hover) {
        int fx = sx + SLOT_W - FORM - 2, fy = sy + 2;
        boolean open = c.realm() >= unlock;
        int edge = !open ? 0xFF746C78 : hover ? 0xFFF2DCA0 : 0xFFD0AA5E;
        g.fill(fx, fy, fx + FORM, fy + FORM, edge);
        g.fill(fx + 1, fy + 1, fx + FORM - 1, fy + FORM - 1, 0xFF1A151D);
        if (qiForm(c, id, unlock))
            g.fill(fx + 2, fy + 2, fx + FORM - 2, fy + FORM - 2, p.light());
    }

    private static net.minecraft.network.chat.Component formTip(Cultivation c, Identifier id, int unlock) {
        if (c.realm() < unlock)
            return Component.translatable("murimcraft.cast_form.tip.locked",
                    CastForms.realmName(mc().level.registryAccess(), unlock));
        return Component.translatable(qiForm(c, id, unlock)
                ? "murimcraft.cast_form.tip.qi" : "murimcraft.cast_form.tip.body");
    }

    /**
     * The footwork slot beside the six technique slots: it holds only footwork techniques and
     * shows the footwork key.
     */
    private void footworkWell(GuiGraphicsExtractor g, GuiStyle.Palette p, int x, int sy, int mx, int my) {
        int sx = slotX(x, 6);
        boolean hover = GuiStyle.inside(mx, my, sx, sy, SLOT_W, SLOT_H);
        Identifier id = FootworkSlot.art(mc().player).orElse(null);
        boolean target = hover && ((dragging != null && footworkArt(dragging))
                || (selected != null && footworkArt(selected)));
        GuiStyle.well(g, sx, sy, SLOT_W, SLOT_H,
                target ? p.light() : id != null ? 0xFF6E5A34 : 0xFF050407, hover);
        /* A badge like the numbered slots', marked with 步 instead of a number. */
        g.fill(sx + 1, sy + 1, sx + 11, sy + 11, GuiStyle.lacquer(p));
        g.fill(sx + 1, sy + 1, sx + 11, sy + 2, p.mid());
        g.text(mc().font, Component.literal("\u6b65"), sx + 2, sy + 2, 0xFFF2DCA0, false);
        KeyMapping key = CombatKeys.FOOTWORK;
        String k = key.isUnbound() ? "-" : key.getTranslatedKeyMessage().getString();
        /* Shorten modifier names when the key label does not fit. */
        if (mc().font.width(k) > SLOT_W - 16) k = shortKey(k);
        g.text(mc().font, Component.literal(mc().font.plainSubstrByWidth(k, SLOT_W - 16)),
                sx + 13, sy + 2, 0xFF746C78, false);
        if (id != null && !id.equals(dragging))
            g.text(mc().font, Component.literal(s.fit(IntrospectionScreen.move(id).getString(), SLOT_W - 4)),
                    sx + 2, sy + 12, p.pale(), false);
        else if (id == null)
            g.text(mc().font, Component.literal("·"), sx + SLOT_W / 2 - 1, sy + 12, 0xFF746C78, false);
        if (hover && dragging == null) {
            Component tip = id == null ? s.tr("tech.footwork") : IntrospectionScreen.move(id);
            GuiStyle.tooltip(g, mc().font, tip, 200, mx, my);
        }
    }

    /**
     * Shortens modifier names in a key label, e.g. "Left Control" to "LCtrl".
     */
    static String shortKey(String name) {
        // Only a leading Left or Right is shortened; "Control" is replaced anywhere in the label.
        return name.replace("Control", "Ctrl").replaceFirst("^Left ", "L").replaceFirst("^Right ", "R");
    }

    /** Whether this technique is footwork and so fits the footwork slot. */
    private static boolean footworkArt(@Nullable Identifier id) {
        Tiered<Technique> t = id == null ? null : technique(id);
        return t != null && FootworkSlot.footwork(t.base());
    }

    private static @Nullable Identifier inSlot(Cultivation c, int slot) {
        // Slot 6 is read from the footwork attachment, not from the technique slots map.
        return slot == 6 ? FootworkSlot.art(mc().player).orElse(null) : c.slots().get(slot);
    }

    private static List<AssignSlot> placeAt(Cultivation c, Identifier id, int slot) {
        if (slot == 6) {
            // A non-footwork technique dropped on the footwork slot sends nothing.
            if (!footworkArt(id)) return List.of();
            return List.of(new AssignSlot(slot, Optional.of(id)));
        }
        return Loadout.place(c.slots(), id, slot);
    }

    private static List<AssignSlot> clearAt(Cultivation c, int slot) {
        if (slot == 6)
            return inSlot(c, slot) == null ? List.of() : List.of(new AssignSlot(slot, Optional.empty()));
        return Loadout.clear(c.slots(), slot);
    }

    /** The forget button's box. */
    private int[] forgetBox() {
        // Anchored 16 pixels in from the 320-pixel panel's right edge, on the list's top line.
        return new int[] { x + 320 - 16 - 52, y - 2, 52, 13 };
    }

    private void forgetButton(GuiGraphicsExtractor g, GuiStyle.Palette p, int mx, int my) {
        int[] b = forgetBox();
        boolean domain = Forgetting.domain(mc().level.registryAccess(), selected);
        boolean hover = GuiStyle.inside(mx, my, b[0], b[1], b[2], b[3]);
        /* Disabled for domain techniques, which cannot be forgotten. */
        ForgetPrompt.button(g, mc().font, s.tr("forget.button"), b[0], b[1], !domain,
                hover && !domain, p);
        if (hover && domain)
            GuiStyle.tooltip(g, mc().font, s.tr("forget.no.domain"), 180, mx, my);
    }

    /** Selects the first slotted technique that can be forgotten, if any. */
    void selectForgettable(Cultivation c) {
        for (Identifier id : c.learned())
            if (slotOf(c, id) >= 0 && !Forgetting.domain(mc().level.registryAccess(), id)) {
                selected = id;
                return;
            }
    }

    /** Open the forgetting confirmation. No-op when there is nothing to forget or it is refused. */
    void askForget(Cultivation c) {
        if (selected == null || !c.knows(selected)
                || Forgetting.domain(mc().level.registryAccess(), selected)) return;
        List<Component> lines = new ArrayList<>();
        // Mastery is a 0..1 fraction; for example 0.374 shows as 37, and under 0.5% no mastery
        // line is listed.
        int pct = Math.round(100 * c.mastery(selected));
        if (pct > 0) lines.add(s.tr("forget.lost.mastery", pct));
        int slot = slotOf(c, selected);
        // Slots are shown to the player numbered from 1.
        if (slot >= 0) lines.add(s.tr("forget.lost.slot", slot + 1));
        lines.add(s.tr("forget.again"));
        s.ask(new ForgetPrompt(selected, ForgetTechnique.Kind.TECHNIQUE,
                s.tr("forget.title", IntrospectionScreen.move(selected)), lines));
    }

    /** The persistent-damage switch's box — one source for its drawing and its click. */
    private int[] toggleBox() {
        int w = mc().font.width(toggleLabel()) + 10;
        // The row under the slots, 3 pixels below their bottom edge.
        int ty = y + ROWS * ROW + 6 + SLOT_H + 3;
        return new int[] { x + 320 - 16 - w, ty, w, 12 };
    }

    /** Whether this technique has a block damage mode to choose. */
    private static boolean hasBlockMode(Tiered<Technique> t) {
        return t != null && (t.base().aftermath().isPresent()
                || t.base().archetype() == Technique.Archetype.DOMAIN);
    }

    /** The technique's chosen block damage mode, capped by the client's block cap. */
    static BlockDamageMode effective(Identifier id) {
        return BlockModes.choice(mc().player, id, IntrospectClient.blockCap);
    }

    /**
     * The three damage-mode buttons along the bottom of the detail pane.
     */
    private int[][] modeBoxes() {
        int cx = x + LIST_W + 10;
        int w = 166;
        int cy = y + ROWS * ROW - 12;
        int seg = w / 3;
        int[][] boxes = new int[3][];
        for (int i = 0; i < 3; i++)
            boxes[i] = new int[] { cx + i * seg, cy, seg - 2, 12 };
        return boxes;
    }

    /** Draw the damage-mode buttons; modes above the cap are drawn disabled. */
    private void modeControl(GuiGraphicsExtractor g, GuiStyle.Palette p, int mx, int my) {
        BlockDamageMode now = effective(selected);
        int[][] boxes = modeBoxes();
        /* Non-domain techniques note when environment damage is not active. */
        Tiered<Technique> sel = technique(selected);
        boolean held = sel != null && sel.base().archetype() != Technique.Archetype.DOMAIN
                && !EnvironmentDamage.activeClient(mc().player);
        g.text(mc().font, s.tr(held ? "tech.mode.env_off" : "tech.mode"),
                boxes[0][0], boxes[0][1] - 11, held ? 0xFF746C78 : 0xFFA69D8F, false);
        for (int i = 0; i < 3; i++) {
            int[] b = boxes[i];
            // Mode indices 0..2 are compared against the block cap; above it they are disabled.
            boolean allowed = i <= IntrospectClient.blockCap;
            boolean hover = GuiStyle.inside(mx, my, b[0], b[1], b[2], b[3]);
            String key = BlockDamageMode.of(i).name().toLowerCase(Locale.ROOT);
            GuiStyle.button(g, mc().font, s.tr("tech.mode." + key), b[0], b[1], b[2], b[3],
                    allowed, hover && allowed, p);
            if (i == now.ordinal()) g.fill(b[0], b[1] + b[3] - 1, b[0] + b[2], b[1] + b[3], 0xFFD0AA5E);
            if (hover)
                GuiStyle.tooltip(g, mc().font,
                        s.tr(allowed ? "tech.mode." + key + ".tip" : "tech.mode.capped"), 200, mx, my);
        }
    }

    /** Handle a click on the damage-mode buttons; modes above the cap only play the cancel cue. */
    private boolean modeClicked(double mx, double my) {
        if (selected == null || !hasBlockMode(technique(selected))) return false;
        int[][] boxes = modeBoxes();
        for (int i = 0; i < 3; i++) {
            int[] b = boxes[i];
            if (!GuiStyle.inside((int) mx, (int) my, b[0], b[1], b[2], b[3])) continue;
            if (i > IntrospectClient.blockCap) {
                UiFx.cancel();
                return true;
            }
            // The server applies the choice; the letter and underline change once it syncs back.
            ClientPacketDistributor.sendToServer(new BlockModes.Pick(selected, i));
            UiFx.confirm();
            return true;
        }
        return false;
    }

    /**
     * The persistent-damage switch's label, shared by its width and its drawing.
     */
    private Component toggleLabel() {
        // The switch reads as on only while the damage rule allows it, whatever the stored
        // setting.
        boolean on = mc().player.getData(PersistentDamage.SETTING) && IntrospectClient.damageRule == 0;
        return s.tr("tech.persistent", s.tr(on ? "tech.persistent.on" : "tech.persistent.off"));
    }

    private void persistent(GuiGraphicsExtractor g, GuiStyle.Palette p, int mx, int my) {
        int[] b = toggleBox();
        boolean enabled = IntrospectClient.damageRule == 0;
        boolean hover = GuiStyle.inside(mx, my, b[0], b[1], b[2], b[3]);

        GuiStyle.button(g, mc().font, toggleLabel(), b[0], b[1], b[2], b[3], enabled, hover && enabled, p);
        if (hover) GuiStyle.tooltip(g, mc().font, s.tr(switch (IntrospectClient.damageRule) {
            case 1 -> "tech.persistent.no_damage";
            case 2 -> "tech.persistent.forbidden";
            default -> "tech.persistent.tip";
        }), 200, mx, my);
    }

    /** When the damage rule forbids the switch, nothing is sent and only the cancel cue plays;
     * the click is still consumed. */
    private boolean togglePersistent() {
        // Rule 1 or 2 forbids the switch; the cue tells the player the click was seen.
        if (IntrospectClient.damageRule != 0) { UiFx.cancel(); return true; }
        ClientPacketDistributor.sendToServer(new PersistentDamage.Set(
                !mc().player.getData(PersistentDamage.SETTING)));
        UiFx.confirm();
        return true;
    }

    /** The environment switch's box: just left of the persistent-damage switch, same row. */
    private int[] envBox() {
        int[] t = toggleBox();
        int w = mc().font.width(envLabel()) + 10;
        return new int[] { t[0] - 4 - w, t[1], w, t[3] };
    }

    private Component envLabel() {
        boolean on = EnvironmentDamage.setting(mc().player);
        return s.tr("tech.environment", s.tr(on ? "tech.environment.on" : "tech.environment.off"));
    }

    /** Why the switch cannot be turned on, or null when it can. One source for the gate and its words. */
    private Component envReason() {
        if (!EnvironmentDamage.unlocked(mc().player))
            return s.tr("tech.environment.locked",
                    EnvironmentDamage.realmName(mc().player.level().registryAccess()));
        if (IntrospectClient.blockCap == 0) return s.tr("tech.persistent.no_damage");
        return null;
    }

    /** Turning the switch on needs no reason against it; turning it off always works. */
    private void environment(GuiGraphicsExtractor g, GuiStyle.Palette p, int mx, int my) {
        int[] b = envBox();
        Component why = envReason();
        // An active switch stays clickable so it can always be turned off, even when a reason now
        // blocks it.
        boolean enabled = why == null || EnvironmentDamage.setting(mc().player);
        boolean hover = GuiStyle.inside(mx, my, b[0], b[1], b[2], b[3]);
        GuiStyle.button(g, mc().font, envLabel(), b[0], b[1], b[2], b[3], enabled, hover && enabled, p);
        if (hover)
            GuiStyle.tooltip(g, mc().font, why != null ? why : s.tr("tech.environment.tip"), 200, mx, my);
    }

    private boolean toggleEnvironment() {
        boolean on = EnvironmentDamage.setting(mc().player);
        // Turning it off is never refused; only turning it on checks the reason.
        if (!on && envReason() != null) { UiFx.cancel(); return true; }
        ClientPacketDistributor.sendToServer(new EnvironmentDamage.Set(!on));
        UiFx.confirm();
        return true;
    }

    /**
     * Selects a technique and restores a detail pane scroll offset, limited to the last known extent.
     */
    void captureDetail(Identifier id, int px) {
        selected = id;
        // Setting detailOf here keeps detailsPane from resetting the restored scroll to 0 on the
        // next draw.
        detailOf = id;
        // detailMax still holds the last drawn technique's extent, so the restored offset is only
        // limited by that and is clamped again on the next draw.
        detailScroll = Math.min(px, detailMax);
    }

    /** The selected technique's header and details, with the details scrolling under a scissor. */
    private void detailsPane(GuiGraphicsExtractor g, Cultivation c, GuiStyle.Palette p, Identifier id, int x, int y) {
        /* A different technique starts at the top. */
        if (!id.equals(detailOf)) {
            detailOf = id;
            detailScroll = 0;
        }
        int w = 166;
        /* Leave room for the damage-mode buttons only where they are drawn. */
        int bottom = this.y + ROWS * ROW - 1 - (hasBlockMode(technique(id)) ? 24 : 0);
        detailScroll = Math.clamp(detailScroll, 0, detailMax);
        int top = header(g, p, id, x, y);
        g.enableScissor(x, top, x + w + 4, bottom);
        int end = details(g, c, p, id, x, top - detailScroll);
        g.disableScissor();
        // The extent comes from this frame's drawing, so a longer text only becomes scrollable
        // from the next frame on; the clamp above uses the previous frame's value.
        detailMax = Math.max(0, end + detailScroll - bottom);
        if (detailMax > 0) {
            int h = bottom - top;
            // The thumb shrinks with the hidden share, e.g. h=80 and detailMax=80 give
            // 80*80/160=40, half the track.
            int bar = Math.max(8, h * h / (h + detailMax));
            int by = top + (h - bar) * detailScroll / detailMax;
            g.fill(x + w + 2, top, x + w + 4, bottom, 0xFF1A151D);
            g.fill(x + w + 2, by, x + w + 4, by + bar, p.light());
        }
    }

    /** The technique's name above the scrolling details, so it never scrolls away. Returns where the
     * details start. */
    private int header(GuiGraphicsExtractor g, GuiStyle.Palette p, Identifier id, int x, int y) {
        int w = 166;
        int ly = s.wrap(g, IntrospectionScreen.move(id), x, y, w - 52 - 4, 0xFFD0AA5E, Integer.MAX_VALUE);
        GuiStyle.rule(g, x, ly - 1, w, p);
        return ly + 2;
    }

    private int details(GuiGraphicsExtractor g, Cultivation c, GuiStyle.Palette p,
                        Identifier id, int x, int y) {
        Tiered<Technique> tiered = technique(id);
        if (tiered == null) return y;
        Progression prog = s.progression();
        float mastery = c.mastery(id);

        /* The highest sword tier reached by realm and mastery, and the first one not reached. */
        SwordTier tier = null;
        SwordTier next = null;
        for (SwordTier st : SwordTier.values()) {
            Progression.Threshold th = prog.swordTiers().get(st);
            if (th == null) continue;
            // Tiers are checked in enum order, and the last one whose realm and mastery are both
            // met wins; tier stays null when none is met, so at(null) gives the base technique.
            if (c.realm() >= th.realm() && mastery >= th.mastery()) tier = st;
            else if (next == null) next = st;
        }
        Technique t = tiered.at(tier);
        int w = 166;
        int ly = y;
        int limit = Integer.MAX_VALUE;   /* the caller clips the pane with a scissor */

        /* The kind, with the element when there is one. */
        Component kind = s.tr("kind." + DataCodecs.name(t.kind()));
        if (t.element().isPresent())
            kind = Component.empty().append(kind).append(" · ")
                    .append(Component.translatable("element.murimcraft." + DataCodecs.name(t.element().get())));
        g.text(mc().font, kind, x, ly, 0xFFA69D8F, false);
        ly += ROW;

        float scale = t.param("damage_scale", 1f);
        if (ly + 10 > limit) return ly;
        // Buffs without their own damage scale have no damage row; every other archetype shows
        // one.
        if (t.params().containsKey("damage_scale") || t.archetype() != Technique.Archetype.BUFF) {
            /* Current damage, and the damage at full mastery when higher. */
            float now = DamagePipeline.techniqueBase(prog, c.realm(), mastery, scale);
            float max = DamagePipeline.techniqueBase(prog, c.realm(), 1f, scale);
            line(g, s.tr("tech.damage"),
                    Component.literal(IntrospectionScreen.num(now)
                            + (max > now + 0.05f ? "  (" + IntrospectionScreen.num(max) + ")" : "")),
                    x, ly, w);
            ly += ROW - 2;
        }
        if (ly + 10 > limit) return ly;

        ly += line(g, s.tr("tech.cost"), s.tr("tech.cost.value",
                CultivationMath.qiYears(t.qiCost()),
                IntrospectionScreen.num(c.innerQi() > 0 ? t.qiCost() / c.innerQi() * 100f : 0)), x, ly, w);

        ly = releases(g, c, prog, id, tier, mastery, x, ly, w, limit);

        /* Health cost, when the technique has one. */
        if (t.param("hp_cost", 0f) > 0) {
            line(g, s.tr("tech.blood"), s.tr("tech.blood.value", IntrospectionScreen.num(t.param("hp_cost", 0f) * 100)), x, ly, w);
            ly += ROW - 2;
        }

        /* Book risk. */
        int risk = riskOf(id);
        if (risk > 0) {
            g.text(mc().font, s.tr("tech.risk"), x, ly, 0xFFA69D8F, false);
            String pct = risk + "%";
            g.text(mc().font, Component.literal(pct), x + w - mc().font.width(pct), ly, 0xFFE0302A, false);
            ly += ROW - 2;
        }

        if (t.requirement().method().isPresent())
            ly += line(g, s.tr("tech.method"),
                    IntrospectionScreen.name("cultivation_method", t.requirement().method().get()), x, ly, w);

        /* Required realm, in red while not yet reached. */
        int need = t.requirement().realm();
        // Realm 0 and indices past the progression's realm list get no requirement row.
        if (need > 0 && need < prog.realms().size()) {
            Component realmName = Component.translatable(
                    "realm.murimcraft." + prog.realms().get(need).id());
            boolean locked = c.realm() < need;
            ly += line(g, s.tr(locked ? "tech.locked" : "tech.realm"),
                    locked ? Component.empty().append(realmName).withStyle(ChatFormatting.RED) : realmName,
                    x, ly, w);
        }

        /* The description, when the language has one. */
        String descKey = IntrospectionScreen.moveKey(id) + ".desc";
        if (Language.getInstance().has(descKey))
            ly = s.wrap(g, Component.translatable(descKey), x, ly, w, 0xFFA69D8F);

        /* Domain tier and radius at the current realm. */
        if (t.archetype() == Technique.Archetype.DOMAIN) {
            if (ly + 10 > limit) return ly;
            line(g, s.tr("tech.domain"),
                    s.tr("tech.domain.value", DomainArchetype.tier(t, c.realm()),
                            IntrospectionScreen.num(DomainArchetype.radius(t, c.realm()))), x, ly, w);
            ly += ROW - 2;
        }

        /* Reach, when the technique declares one. */
        float reach = reach(t);
        if (reach > 0) {
            if (ly + 10 > limit) return ly;
            line(g, s.tr("tech.range"), s.tr("tech.blocks", IntrospectionScreen.num(reach)), x, ly, w);
            ly += ROW - 2;
        }

        if (ly + 10 > limit) return ly;
        line(g, s.tr("mastery"), Component.literal(CultivationMath.percent(mastery)), x, ly, w);

        /* The weapon's look at the current sword tier. */
        if (ly + 20 > limit) return ly;
        // The look row is drawn 10 pixels lower, and the step of ROW+10 below covers both rows.
        line(g, s.tr("tech.look"), tier == null ? s.tr("tech.look.base")
                : Component.translatable("sword_tier.murimcraft." + DataCodecs.name(tier)), x, ly + 10, w);

        ly += ROW + 10;

        /* Next tier, and what it requires. */
        if (next != null && ly < limit) {
            Progression.Threshold th = prog.swordTiers().get(next);
            ly = s.wrap(g, s.tr("tech.next",
                            Component.translatable("sword_tier.murimcraft." + DataCodecs.name(next)),
                            th.realm(), CultivationMath.percent(th.mastery())),
                    x, ly, w, 0xFFA69D8F, limit);
        }
        return ly;
    }

    /**
     * The release rows for this move: one for the held weapon's path when a non-hand weapon is held,
     * then one for bare hands. Returns the advanced y; nothing is drawn when the id is no move.
     */
    private int releases(GuiGraphicsExtractor g, Cultivation c, Progression prog, Identifier id,
                         SwordTier tier, float mastery, int x, int ly, int w, int limit) {
        LocalPlayer player = mc().player;
        RegistryAccess access = mc().level.registryAccess();
        ArtManuals.Index index = ArtManuals.index(access);
        /* The id itself when it is a move, else the move its manual entry teaches. */
        Identifier moveId = Moves.isMove(access, id) ? id
                : index.of(id).filter(t -> t.kind() == ArtManuals.Kind.MOVE)
                .map(ArtManuals.Taught::moveKey).orElse(null);
        if (moveId == null) return ly;
        Identifier artId = Moves.artOf(moveId);
        ArtManual art = index.arts().get(artId);
        ArtManual.Move m = art == null ? null
                : art.move(moveId.getPath().substring(moveId.getPath().lastIndexOf('/') + 1));
        if (m == null) return ly;
        ComposedKey held = Moves.key(player, artId, art, m);

        ItemStack stack = player.getMainHandItem();
        /* Only a weapon actually held gets its own row. */
        if (!stack.isEmpty() && !held.path().equals(WeaponPaths.HAND))
            ly = release(g, c, prog, access, held,
                    stack.getHoverName(), id, tier, mastery, x, ly, w, limit);
        // The hands row keeps the held key's element, variant and alignment and swaps only the
        // weapon path.
        ComposedKey hand = new ComposedKey(artId, m.id(), WeaponPaths.HAND,
                held.element(), held.variant(), held.alignment());
        return release(g, c, prog, access, hand, s.tr("tech.release.hands"), id, tier, mastery, x, ly, w, limit);
    }

    /**
     * One release row: the weapon, the resolved technique's name, and its damage and qi cost,
     * with a tooltip spelling them out. Returns the advanced y.
     */
    private int release(GuiGraphicsExtractor g, Cultivation c, Progression prog,
                        RegistryAccess access, ComposedKey key, Component weapon, Identifier id,
                        SwordTier tier, float mastery, int x, int ly, int w, int limit) {
        if (ly + 10 > limit) return ly;
        Font font = mc().font;
        MoveResolver.Resolved r = MoveResolver.resolve(access, key);
        Component name;
        String nums;      /* damage and qi, qi alone for buffs, or "" when nothing resolves */
        Component tip;
        if (r == null) {
            name = s.tr("tech.release.none");
            nums = "";
            tip = s.tr("tech.release", weapon, name);
        } else {
            /* An authored technique's own name, otherwise the move named with its form. */
            name = r.authored().isPresent()
                    ? IntrospectionScreen.name("technique", r.authored().get())
                    : s.tr("tech.release.composed",
                            IntrospectionScreen.move(id), formName(access, key.path(), r.role()));
            Technique t = r.technique().at(tier);
            String qi = CultivationMath.qiYears(t.qiCost());
            if (!t.params().containsKey("damage_scale") && t.archetype() == Technique.Archetype.BUFF) {
                nums = s.tr("tech.release.qi", qi).getString();
                tip = s.tr("tech.release", weapon, name).append("\n")
                        .append(s.tr("tech.release.tip_qi", qi));
            } else {
                float scale = t.param("damage_scale", 1f);
                String dmg = IntrospectionScreen.num(
                        DamagePipeline.techniqueBase(prog, c.realm(), mastery, scale));
                nums = s.tr("tech.release.numbers", dmg, qi).getString();
                tip = s.tr("tech.release", weapon, name).append("\n")
                        .append(s.tr("tech.release.tip", dmg, IntrospectionScreen.num(scale), qi));
            }
        }
        /* The numbers are right-aligned; the weapon head and the name share the rest. */
        int numsW = font.width(nums);
        String head = s.tr("tech.release", weapon, "").getString();
        /* The head gets at most half the remaining room, never less than 20. */
        String shownHead = s.fit(head, Math.max(20, (w - numsW - 4) / 2));
        int headW = font.width(shownHead);
        /* The name gets what the measured head leaves, never less than 8. */
        String shownName = s.fit(name.getString(), Math.max(8, w - numsW - 4 - headW));
        g.text(font, Component.literal(shownHead), x, ly, 0xFFA69D8F, false);
        g.text(font, Component.literal(shownName), x + headW, ly,
                r == null ? 0xFF746C78 : 0xFFEFE8DA, false);
        if (!nums.isEmpty()) g.text(font, Component.literal(nums), x + w - numsW, ly, 0xFFA69D8F, false);

        if (GuiStyle.inside(mx, my, x, ly - 1, w, 10) && dragging == null)
            GuiStyle.tooltip(g, font, tip, 200, mx, my);
        return ly + 10;
    }

    /** The form's name for this weapon path and role, falling back to the generic role name. */
    private static Component formName(RegistryAccess access, Identifier path, ArtManual.Role role) {
        WeaponPath wp = WeaponPaths.path(access, path);
        // A path without its own render name falls back to the path's own last part for the
        // language key.
        String render = wp == null || wp.render().isEmpty() ? path.getPath() : wp.render();
        String roleName = DataCodecs.name(role);
        String key = "release_form." + path.getNamespace() + "." + render + "." + roleName;
        // The role's generic name is used when the language has no form name for this path.
        return Language.getInstance().has(key) ? Component.translatable(key)
                : Component.translatable("murimcraft.intro.move.role." + roleName);
    }

    /**
     * One label/value row. A value that does not fit beside its label is wrapped right-aligned
     * under it, at most three lines. Returns the height used.
     */
    private int line(GuiGraphicsExtractor g, Component label, Component value, int x, int y, int w) {
        Font font = mc().font;
        g.text(font, label, x, y, 0xFFA69D8F, false);
        int room = w - font.width(label) - 4;
        // The value goes beside its label only when it fits in the width left after the label plus
        // a 4-pixel gap.
        if (font.width(value) <= room) {
            g.text(font, value, x + w - font.width(value), y, 0xFFEFE8DA, false);
            return ROW - 2;
        }
        java.util.List<net.minecraft.util.FormattedCharSequence> lines =
                font.split(value, w - 8);
        // At most three wrapped lines are drawn; the rest of the value is dropped.
        int n = Math.min(3, lines.size());
        for (int i = 0; i < n; i++) {
            net.minecraft.util.FormattedCharSequence seq = lines.get(i);
            g.text(font, seq, x + w - font.width(seq), y + 10 * (i + 1), 0xFFEFE8DA, false);
        }
        // One row for the label plus one per value line, e.g. two lines use 30 pixels.
        return 10 * (n + 1);
    }

    /**
     * The technique's reach from the first present of range, length, distance, radius and
     * max_radius; 0 when it declares none.
     */
    static float reach(Technique t) {
        // The order decides which param wins when several are present.
        for (String k : new String[] { "range", "length", "distance", "radius", "max_radius" })
            if (t.params().containsKey(k)) return t.param(k, 0f);
        return 0f;
    }

    /**
     * A small numbered badge with its own backing, so the number reads over any background.
     */
    private static void slotBadge(GuiGraphicsExtractor g, int x, int y, int slot, GuiStyle.Palette p) {
        g.fill(x, y, x + 10, y + 10, GuiStyle.lacquer(p));
        g.fill(x, y, x + 10, y + 1, p.mid());
        g.text(mc().font, Component.literal(String.valueOf(slot + 1)), x + 3, y + 1, 0xFFF2DCA0, false);
    }

    /** Which slot (0-5) holds this art, or -1. */
    private static int slotOf(Cultivation c, Identifier id) {
        for (Map.Entry<Integer, Identifier> e : c.slots().entrySet())
            if (e.getValue().equals(id)) return e.getKey();
        return -1;
    }

    /** The keybind for slot {@code i} (0-5), found by name, or null. */
    private static KeyMapping slotKey(int i) {
        String name = "key.murimcraft.slot_" + (i + 1);
        // Slot keys are looked up by name on each call; a missing mapping shows "-" as its label.
        for (KeyMapping k : mc().options.keyMappings)
            if (k.getName().equals(name)) return k;
        return null;
    }

    /** The slot under a screen point (6 is the footwork slot), or -1. */
    private int slotAt(double mx, double my) {
        int sy = y + ROWS * ROW + 6;
        for (int i = 0; i <= 6; i++)
            if (GuiStyle.inside((int) mx, (int) my, slotX(x, i), sy, SLOT_W, SLOT_H)) return i;
        return -1;
    }

    /** Whether this id resolves to a technique that can go in a slot. */
    private boolean slottable(Identifier id) {
        // A studied id that resolves to no technique can be selected but not dragged or placed.
        return id != null && technique(id) != null;
    }

    /** Send the slot changes and play the confirm cue when there were any. */
    private void send(List<AssignSlot> ops) {
        for (AssignSlot op : ops) ClientPacketDistributor.sendToServer(op);
        if (!ops.isEmpty()) UiFx.confirm();
    }

    boolean clicked(MouseButtonEvent e) {
        Cultivation c = MurimAttachments.get(mc().player);

        /* The persistent-damage switch. */
        { int[] b = toggleBox();
          if (GuiStyle.inside((int) e.x(), (int) e.y(), b[0], b[1], b[2], b[3]))
            return togglePersistent(); }

        /* The environment switch. */
        { int[] env = envBox();
          if (GuiStyle.inside((int) e.x(), (int) e.y(), env[0], env[1], env[2], env[3]))
            return toggleEnvironment(); }

        /* The damage-mode buttons, for a learned selection. */
        if (selected != null && c.knows(selected) && modeClicked(e.x(), e.y())) return true;

        /* The forget button. */
        { int[] f = forgetBox();
          if (selected != null && c.knows(selected)
                  && GuiStyle.inside((int) e.x(), (int) e.y(), f[0], f[1], f[2], f[3])) {
            askForget(c);
            return true;
          } }

        /* The slots first: they sit below the list and must not fall through to it. */
        int slot = slotAt(e.x(), e.y());
        /* Clicking the form icon of a filled technique slot flips its cast form. */
        if (slot >= 0 && slot < 6 && e.button() != 3) {
            Identifier at = inSlot(c, slot);
            int unlock = at == null ? -1 : formUnlock(at);
            // The same hit box as drawing and hover, so a click lands exactly where the icon
            // shows.
            if (unlock >= 0 && formAt((int) e.x(), (int) e.y(), slotX(x, slot), y + ROWS * ROW + 6)) {
                // The cue plays only when flipForm reports a change, but the click is consumed
                // either way.
                if (CombatKeys.flipForm(slot)) UiFx.confirm();
                return true;
            }
        }
        if (slot >= 0) {
            // Right-clicking an empty slot sends nothing, since clearAt returns no changes then.
            if (e.button() == 3) {
                send(clearAt(c, slot));
            } else if (inSlot(c, slot) != null) {
                /* Start dragging what the slot holds. */
                dragging = inSlot(c, slot);
                dragFrom = slot;
            } else if (slottable(selected)) {
                /* Clicking an empty slot places the selected technique. */
                send(placeAt(c, selected, slot));
            }
            // Every click on a slot is consumed, even when nothing happens.
            return true;
        }

        /* The list. */
        int row = (int) Math.floor((e.y() - y) / (double) ROW);
        List<Identifier> learned = shown(c);
        // The inside check bounds row to 0..ROWS-1, so scroll+row is never negative and the size
        // check covers the short last page.
        if (GuiStyle.inside((int) e.x(), (int) e.y(), x, y, LIST_W, ROWS * ROW) && scroll + row < learned.size()) {
            selected = learned.get(scroll + row);
            // Pressing a slottable row already starts a drag; a release on no slot then simply
            // ends it.
            if (slottable(selected)) dragging = selected;
            UiFx.tab();
            return true;
        }
        // Nothing under the click belongs to this tab, so the caller may pass it on.
        return false;
    }

    boolean released(MouseButtonEvent e) {
        if (dragging == null) return false;
        Cultivation c = MurimAttachments.get(mc().player);
        int slot = slotAt(e.x(), e.y());
        // A drop back on the starting slot, or a list drag dropped off any slot, sends nothing.
        if (slot >= 0 && slot != dragFrom) {
            /* Dropped on another slot: place it there. */
            send(placeAt(c, dragging, slot));
        } else if (slot < 0 && dragFrom >= 0
                && !GuiStyle.inside((int) e.x(), (int) e.y(), s.x0, s.y0, 320, 200)) {
            /* A slot's content dropped outside the panel: clear that slot. */
            send(clearAt(c, dragFrom));
        }
        // Both are cleared on every release so the next press starts with no stale drag source.
        dragging = null;
        dragFrom = -1;
        return true;
    }

    /** Over the detail pane the wheel scrolls the pane when it can; otherwise it scrolls the list. */
    boolean scrolled(double dy) {
        if (mx >= x + LIST_W + 10 && detailMax > 0) {
            // Each wheel notch moves the detail pane 10 pixels; the list moves one row per notch
            // and is clamped on the next render.
            detailScroll = Math.clamp(detailScroll - (int) Math.signum(dy) * 10, 0, detailMax);
            return true;
        }
        // The list scroll may go negative or past the end here; render clamps it to 0..size-ROWS
        // before use.
        scroll -= (int) Math.signum(dy);
        return true;
    }

    boolean key(int k) {
        /* Toggles persistent damage. */
        if (k == 19)
            return togglePersistent();

        /* Keyboard selection in the list. */
        Cultivation c = MurimAttachments.get(mc().player);
        List<Identifier> learned = shown(c);
        if (learned.isEmpty()) return false;
        // An unselected or vanished selection counts as index 0, so the arrows start from the top.
        int at = Math.max(0, learned.indexOf(selected));
        if (k == 81 || k == 82) {
            // The arrows stop at the ends instead of wrapping.
            at = Math.clamp(at + (k == 81 ? 1 : -1), 0, learned.size() - 1);
            selected = learned.get(at);
            /* The list's scroll follows the selection. */
            if (at < scroll) scroll = at;
            // Scrolling just enough keeps the selection on the last visible row, e.g. at=12 with
            // ROWS=9 gives scroll=4.
            if (at >= scroll + ROWS) scroll = at - ROWS + 1;
            return true;
        }
        /* Places an unslotted selection into the first free slot. */
        if ((k == 40 || k == 88) && slottable(selected) && slotOf(c, selected) < 0) {
            // Only slots 0-5 are tried; nothing is placed when all six are taken, and the key
            // still reports not handled.
            for (int i = 0; i < 6; i++)
                if (!c.slots().containsKey(i)) { send(Loadout.place(c.slots(), selected, i)); return true; }
        }
        return false;
    }
}
