package com.syrobex.murimcraft.client.alchemy;

import com.syrobex.murimcraft.alchemy.AlchemistAttachments;
import com.syrobex.murimcraft.alchemy.AlchemistMastery;
import com.syrobex.murimcraft.alchemy.AlchemyRecipe;
import com.syrobex.murimcraft.alchemy.AlchemyRules;
import com.syrobex.murimcraft.alchemy.PillFormula;
import com.syrobex.murimcraft.alchemy.PillFurnaceBlockEntity;
import com.syrobex.murimcraft.alchemy.PillGrade;
import com.syrobex.murimcraft.alchemy.PillRecipeItem;
import com.syrobex.murimcraft.alchemy.PillScrollPayload;
import com.syrobex.murimcraft.alchemy.divine.DivinePill;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.client.ui.InkPaper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

/**
 * A pill formula drawn as a painted scroll, opened either from a {@link PillScrollPayload} or
 * from another screen such as the guide.
 *
 * <p>Three columns: the ingredients and element rows, the fire phases as heat bands (plus the
 * furnace, if the formula names one), and the pill's effect quoted from its own tooltip together
 * with any divine refinements of it. The footer shows the player's brew record from
 * {@link AlchemistMastery}.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class PillScrollScreen extends Screen {

    // ── palette
    static final int PAPER = 0xFFEFE5CB;
    static final int PAPER_DEEP = 0xFFE4D6B4;
    static final int INK = 0xFF231A12;
    static final int INK_SOFT = 0xFF5C4B38;
    static final int INK_FAINT = 0x50231A12;
    static final int VERMILION = 0xFFAE2E22;
    static final int VERMILION_LIGHT = 0xFFC9483A;
    static final int RULE = 0x48A8322A;
    static final int PLUM = 0xFF5E2552;

    static final int SILK = 0xFF27304A;
    static final int SILK_LIGHT = 0xFF3A4668;
    static final int SILK_GOLD = 0xFFB8963F;
    static final int WOOD_OUTLINE = 0xFF170C04;
    static final int[] WOOD = InkPaper.WOOD;

    static final int[] JADE = InkPaper.JADE;

    static final int ROLLER = WOOD.length;
    static final int CAP = 6;
    static final int MOUNT = 9;
    static final int BORDER = 3;
    static final int MARGIN = 12;

    /** Title band: the pill's icon, its name and the sect line. */
    static final int HEAD = 44;
    /** Footer line: brew record and read state. */
    static final int FOOT = 16;

    static final int ROW = 18;
    static final int LINE = 9;
    /** Top of the heat band's scale. */
    static final float HEAT_MAX = 110f;

    /** The pill this scroll speaks for. */
    private final Identifier recipe;
    /** Shown as learned in the footer. */
    private final boolean learned;
    /** The screen to return to on close; null returns to the world. */
    private final @Nullable Screen parent;

    /** Null when the formula cannot be found. */
    private @Nullable AlchemyRecipe formula;
    private long opened;

    /** Sheet size and position. */
    private int pw, ph, px, py;
    /** Vertical scroll offset of the body, in pixels. */
    private int scroll;
    private int contentH;

    /** Three columns, each an ordered stack already measured at the column's width. */
    private final List<Column> columns = new ArrayList<>();

    private List<int[]> fibers = List.of();

    public PillScrollScreen(Identifier recipe, boolean learned, @Nullable Screen parent) {
        super(Component.translatable("murimcraft.pill_scroll.title"));
        this.recipe = recipe;
        this.learned = learned;
        this.parent = parent;
    }

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent e) {
        e.register(PillScrollPayload.TYPE, (PillScrollPayload p, IPayloadContext ctx) -> Minecraft.getInstance().execute(() ->
                Minecraft.getInstance().gui.setScreen(new PillScrollScreen(p.recipe(), p.learned(), null))));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    protected void init() {
        // Leave room for the mounts, rollers and caps on both sides.
        pw = Math.min(width - 2 * (ROLLER + MOUNT + CAP) - 16, 400);
        ph = Math.min(height - 24, 236);
        formula = minecraft.level == null ? null
                : PillFormula.find(minecraft.level.registryAccess(), recipe).orElse(null);
        layout();
        // Shrink the sheet to its content, but no smaller than 150.
        ph = Math.min(ph, Math.max(150, 2 * BORDER + HEAD + 6 + FOOT + contentH + 6));
        // Reopening after a resize keeps the old offset, so it is pulled back into the new range.
        scroll = Math.clamp(scroll, 0, maxScroll());
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        fibers = fibers(pw, ph);
        // Zero means this is the first init. A resize calls init again, and the unroll and its
        // sound must not replay then.
        if (opened == 0L) {
            opened = System.nanoTime();
            UiFx.open();
        }
    }

    // ── layout: three columns down one sheet ────────────────────────────────────────────────

    private int colW() {
        // Three equal columns between the margins, with 20 pixels left for the two 10-pixel
        // gutters. With a 400-wide sheet, (400 - 24 - 20) / 3 = 118.
        return (pw - MARGIN * 2 - 20) / 3;
    }

    /** What goes in each column, in reading order. */
    private void layout() {
        columns.clear();
        int w = colW();
        // With no formula the columns stay empty and the content height keeps its last value, so
        // the render shows only the lost line.
        if (formula == null) {
            return;
        }

        List<Piece> herbs = new ArrayList<>();
        herbs.add(label("murimcraft.pill_scroll.herbs", w));
        List<PillFormula.Row> rows = PillFormula.scrollRows(formula);
        for (PillFormula.Row r : rows) {
            switch (r.kind()) {
                case MAIN, AUX, TIMED -> herbs.add(itemRow(r.icon(), r.text(),
                        r.kind() == PillFormula.Kind.TIMED ? INK_SOFT : INK, w));
                case ELEMENTS -> herbs.add(textRow(r.text(), INK_SOFT, w, 3));
                // Any other row kind, the furnace included, is left out of this column; the
                // furnace goes with the fire phases.
                default -> {
                }
            }
        }

        List<Piece> fire = new ArrayList<>();
        fire.add(label("murimcraft.pill_scroll.fire", w));
        for (int i = 0; i < formula.phases().size(); i++) {
            var p = formula.phases().get(i);
            // The phase band is drawn by heat(), so the wrapped text only sizes nothing here. Each
            // phase is a fixed 22 pixels, and its numbering starts at 1 for the roman numeral.
            fire.add(new Piece(null, font.split(plain(PillFormula.phase(p)), w - 16), INK, p, i + 1, false, ROW + 4));
        }
        // Only the first furnace row counts, even if the formula lists more.
        rows.stream().filter(r -> r.kind() == PillFormula.Kind.FURNACE).findFirst().ifPresent(r -> {
            fire.add(label("murimcraft.pill_scroll.furnace", w));
            fire.add(itemRow(r.icon(), Component.translatable("murimcraft.pill_scroll.furnace_line",
                    Component.translatable("block.murimcraft." + r.icon().getPath())), INK, w));
        });

        List<Piece> pill = new ArrayList<>();
        pill.add(label("murimcraft.pill_scroll.effect", w));
        Item result = BuiltInRegistries.ITEM.getOptional(formula.result()).orElse(null);
        if (result != null && minecraft.level != null) {
            List<Component> lines = new ItemStack(result).getTooltipLines(
                    Item.TooltipContext.of(minecraft.level), minecraft.player, TooltipFlag.Default.NORMAL);
            // Starts at 1 to skip the tooltip's first line, the item name, which the header
            // already shows.
            for (int i = 1; i < lines.size(); i++) {
                Component c = lines.get(i);
                if (c.getString().isBlank()) {
                    continue;
                }
                TextColor tc = c.getStyle().getColor();
                // Colour keeps only the tooltip's intent: dark purple becomes plum, grey and dark
                // grey become soft ink, and everything else, uncoloured lines included, becomes
                // plain ink. plain() drops the original styling.
                int colour = tc == null ? INK
                        : tc.equals(TextColor.fromLegacyFormat(ChatFormatting.DARK_PURPLE)) ? PLUM
                        : tc.equals(TextColor.fromLegacyFormat(ChatFormatting.DARK_GRAY))
                                || tc.equals(TextColor.fromLegacyFormat(ChatFormatting.GRAY)) ? INK_SOFT : INK;
                pill.add(textRow(c, colour, w, 3));
            }
        }
        // Only the heading was added, meaning no effect line came through, so a placeholder stands
        // in.
        if (pill.size() == 1) {
            pill.add(textRow(Component.translatable("murimcraft.pill_scroll.no_effect"), INK_SOFT, w, 0));
        }

        // Divine pills refined from this formula, if any.
        if (minecraft.level != null) {
            var divine = minecraft.level.registryAccess().lookup(DivinePill.REGISTRY);
            if (divine.isPresent()) {
                // Divine pills are matched on their base id against this scroll's id, then listed
                // in their declared order.
                var made = divine.get().stream().filter(d -> d.base().equals(recipe))
                        .sorted(Comparator.comparingInt(DivinePill::order)).toList();
                if (!made.isEmpty()) {
                    pill.add(label("murimcraft.pill_scroll.nine_turns", w));
                }
                for (DivinePill d : made) {
                    pill.add(itemRow(d.result(), BuiltInRegistries.ITEM.getOptional(d.result())
                            .map(i -> new ItemStack(i).getHoverName())
                            .orElse(Component.literal(d.result().toString())), PLUM, w));
                }
            }
        }

        for (List<Piece> col : List.of(herbs, fire, pill)) {
            columns.add(new Column(col, col.stream().mapToInt(Piece::h).sum()));
        }
        // The tallest column sets the scroll range, since all three scroll together.
        contentH = columns.stream().mapToInt(Column::height).max().orElse(0);
        // Layout can run alone, so it clamps as well as init.
        scroll = Math.clamp(scroll, 0, maxScroll());
    }

    /** A column's heading in vermilion. */
    private Piece label(String key, int w) {
        return new Piece(null, List.of(
                Component.translatable(key).getVisualOrderText()), VERMILION, null, 0, true, ROW - 4);
    }

    /** An item icon with its text beside it. */
    private Piece itemRow(@Nullable Identifier icon, Component text, int color, int w) {
        ItemStack stack = icon == null ? ItemStack.EMPTY
                : BuiltInRegistries.ITEM.getOptional(icon).map(ItemStack::new).orElse(ItemStack.EMPTY);
        // The text wraps beside the 18-pixel icon cell with a 2-pixel gap.
        List<FormattedCharSequence> lines = font.split(plain(text), w - ROW - 2);
        // At least one icon cell tall; longer text grows by 9 per line plus 3. For example, three
        // lines give max(18, 30) = 30.
        return new Piece(stack, lines, color, null, 0, false, Math.max(ROW, lines.size() * LINE + 3));
    }

    /** Lines of text with no icon in front of them. */
    private Piece textRow(Component text, int color, int w, int gap) {
        List<FormattedCharSequence> lines = font.split(plain(text), w);
        return new Piece(null, lines, color, null, 0, false, lines.size() * LINE + gap);
    }

    /** Drops the component's styling, keeping only its text. */
    private static Component plain(Component c) {
        return Component.literal(c.getString());
    }

    private int bodyTop() {
        return py + BORDER + HEAD + 6;
    }

    private int bodyH() {
        // Whatever the header, its 6-pixel gap and the footer leave between the silk borders.
        return ph - 2 * BORDER - HEAD - 6 - FOOT;
    }

    private int maxScroll() {
        return Math.max(0, contentH - bodyH());
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // With nothing to scroll, the wheel passes on to the default handling.
        if (maxScroll() == 0) {
            return super.mouseScrolled(mx, my, sx, sy);
        }
        // Each wheel notch moves 12 pixels; scrolling up is a positive value, so it lowers the
        // offset.
        scroll = Math.clamp(scroll - (int) Math.round(sy * 12), 0, maxScroll());
        return true;
    }

    // ── render ──────────────────────────────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractRenderState(g, mx, my, pt);

        // Unroll progress over 560 ms. The sheet opens from the centre outward, at least 2 pixels
        // each side, and the mounts and rollers ride on its edges.
        float t = UiFx.ease(opened, 560);
        int cx = px + pw / 2;
        int half = Math.max(2, Math.round(pw / 2f * t));
        int left = cx - half;
        int right = cx + half;

        // Drop shadow offset down and right, as wide as the unrolled part with its mounts.
        g.fill(left - MOUNT + 2, py + 3, right + MOUNT + 3, py + ph + 3, 0x50000000);

        // The paper is clipped to the width unrolled so far.
        g.enableScissor(left, py - 2, right, py + ph + 2);
        paper(g);
        if (formula == null) {
            Component lost = Component.translatable("murimcraft.pill_scroll.lost");
            g.text(font, lost, cx - font.width(lost) / 2, py + ph / 2 - 4, INK_SOFT, false);
        } else {
            head(g);
            body(g);
            foot(g);
        }
        g.disableScissor();

        // Mounts and rollers are drawn after the scissor is released so they stay whole at the
        // unroll edges.
        mount(g, left - MOUNT, true);
        mount(g, right, false);
        roller(g, left - MOUNT - ROLLER);
        roller(g, right + MOUNT);
    }

    private void paper(GuiGraphicsExtractor g) {
        g.fill(px, py, px + pw, py + ph, PAPER);
        // Darkened side edges.
        for (int i = 0; i < 10; i++) {
            // Alpha falls from 12 at the outer 2-pixel strip to 3 at the tenth, darkening the
            // edges inward.
            int c = ((12 - i) << 24) | 0x8A6A3A;
            g.fill(px + i * 2, py, px + i * 2 + 2, py + ph, c);
            g.fill(px + pw - i * 2 - 2, py, px + pw - i * 2, py + ph, c);
        }
        for (int[] f : fibers) {
            g.fill(px + f[0], py + f[1], px + f[0] + f[2], py + f[1] + f[3], f[4]);
        }
        g.fill(px, py, px + pw, py + BORDER, SILK);
        g.fill(px, py + BORDER, px + pw, py + BORDER + 1, SILK_GOLD);
        g.fill(px, py + ph - BORDER, px + pw, py + ph, SILK);
        g.fill(px, py + ph - BORDER - 1, px + pw, py + ph - BORDER, SILK_GOLD);
    }

    /** The shared lattice — see {@link InkPaper#fibers}. */
    static List<int[]> fibers(int w, int h) {
        return InkPaper.fibers(w, h, 3);
    }

    static int hash(int x, int y) {
        return InkPaper.hash(x, y);
    }

    /** Silk mounting strip with a gold edge toward the paper. */
    private void mount(GuiGraphicsExtractor g, int x, boolean leftSide) {
        g.fill(x, py - 1, x + MOUNT, py + ph + 1, WOOD_OUTLINE);
        g.fill(x, py, x + MOUNT, py + ph, SILK);
        for (int y = py + 2; y < py + ph - 2; y += 4) {
            // Alternate 4-pixel rows shift the weave dots by 2 pixels. The second dot is drawn
            // only if it still lands inside the mount.
            int off = ((y - py) / 4 & 1) * 2;
            g.fill(x + 2 + off, y, x + 3 + off, y + 1, SILK_LIGHT);
            if (x + 6 + off < x + MOUNT) {
                g.fill(x + 6 + off, y, x + 7 + off, y + 1, SILK_LIGHT);
            }
        }
        int edge = leftSide ? x + MOUNT - 1 : x;
        g.fill(edge, py, edge + 1, py + ph, SILK_GOLD);
    }

    /** A wooden roller with a jade cap at each end. */
    private void roller(GuiGraphicsExtractor g, int x) {
        int top = py - 4;
        int bottom = py + ph + 4;
        g.fill(x - 1, top - 1, x + ROLLER + 1, bottom + 1, WOOD_OUTLINE);
        for (int i = 0; i < ROLLER; i++) {
            g.fill(x + i, top, x + i + 1, bottom, WOOD[i]);
        }
        // Grain flecks.
        for (int y = top + 3; y < bottom - 3; y += 2) {
            // Hashing the position keeps the flecks in the same place every frame; about one row
            // in eight gets one.
            int k = hash(x, y);
            if ((k & 7) == 0) {
                g.fill(x + 2 + (k >>> 3 & 3), y, x + 3 + (k >>> 3 & 3), y + 4 + (k >>> 5 & 7), 0x40000000);
            }
        }
        cap(g, x, top - CAP - 1);
        cap(g, x, bottom + 1);
    }

    /** The jade knob at a roller's end. */
    private void cap(GuiGraphicsExtractor g, int rodX, int y) {
        int x = rodX - 1;
        int w = ROLLER + 2;
        g.fill(x - 1, y - 1, x + w + 1, y + CAP + 1, WOOD_OUTLINE);
        for (int i = 0; i < w; i++) {
            // The jade colours are spread across the cap's width, clamped so the last index stays
            // in range.
            g.fill(x + i, y, x + i + 1, y + CAP, JADE[Math.min(JADE.length - 1, i * JADE.length / w)]);
        }
        // The gold band sits on the edge that meets the roller: the bottom row for the top cap,
        // the top row for the bottom cap.
        g.fill(x, y + (y < py ? CAP - 1 : 0), x + w, y + (y < py ? CAP : 1), SILK_GOLD);
        // A single highlight pixel in the middle of the cap.
        g.fill(x + w / 2, y + 2, x + w / 2 + 1, y + 3, 0xC0FFFFFF);
    }

    private void head(GuiGraphicsExtractor g) {
        int ix = px + MARGIN + 20;
        int iy = py + BORDER + HEAD / 2 + 1;

        // Ink wash and brush ring behind the pill icon.
        wash(g, ix, iy, 13);
        enso(g, ix, iy, 18);
        // Called only when a formula exists, so the formula is non-null here.
        Item result = BuiltInRegistries.ITEM.getOptional(formula.result()).orElse(null);
        if (result != null) {
            g.pose().pushMatrix();
            // The 16-pixel icon at 1.5x is 24 pixels, so shifting by 12 centres it on the ring.
            g.pose().translate(ix - 12, iy - 12);
            g.pose().scale(1.5f, 1.5f);
            g.item(new ItemStack(result), 0, 0);
            g.pose().popMatrix();
        }
        int tx = ix + 28;
        int ty = iy - 10;
        // Rebuilt as a literal so the name's own styling gives way to bold ink.
        Component name = Component.literal(PillRecipeItem.pillName(formula.result()).getString())
                .withStyle(ChatFormatting.BOLD);
        g.text(font, name, tx, ty, INK, false);
        // The owning sect, or the common-formula line.
        Component sub = formula.sect()
                .map(s -> Component.translatable("murimcraft.pill_scroll.sect",
                        Component.translatable("sect." + s.getNamespace() + "." + s.getPath())))
                .orElse(Component.translatable("murimcraft.pill_scroll.common"));
        g.text(font, sub, tx, ty + 12, INK_SOFT, false);
        brush(g, tx, ty + 23, Math.max(60, font.width(name) + 10));
        seal(g, px + pw - MARGIN - 16, py + BORDER + 7);

        // Rules framing the body and dividing the three columns.
        int top = bodyTop() - 4;
        int bottom = py + ph - BORDER - FOOT + 2;
        g.fill(px + MARGIN, top, px + pw - MARGIN, top + 1, RULE);
        for (int c = 1; c < 3; c++) {
            // Each divider sits in the middle of the 10-pixel gutter after a column.
            int x = px + MARGIN + c * (colW() + 10) - MARGIN / 2;
            g.fill(x, top, x + 1, bottom, RULE);
        }
        g.fill(px + MARGIN, bottom, px + pw - MARGIN, bottom + 1, RULE);
    }

    /** A faint filled disc. */
    private static void wash(GuiGraphicsExtractor g, int cx, int cy, int r) {
        for (int dy = -r; dy <= r; dy++) {
            // The half-width of each row of the disc comes from the circle equation.
            int dx = (int) Math.round(Math.sqrt(r * r - dy * dy));
            g.fill(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, 0x0E231A12);
        }
    }

    /**
     * A ring swept in a single brush stroke and left open: thickest mid-stroke, fading and
     * fraying toward its end.
     */
    private static void enso(GuiGraphicsExtractor g, int cx, int cy, int r) {
        double start = Math.toRadians(-40); // starts at the upper right
        double sweep = Math.toRadians(318); // leaves a gap before closing
        int steps = 140;
        for (int i = 0; i <= steps; i++) {
            double f = (double) i / steps;
            double ang = start + sweep * f;
            // Thin at both ends, heaviest in between.
            double thick = 1.0 + 1.7 * Math.sin(Math.PI * Math.min(1, f * 1.15));
            // Full 0xE0 alpha for the first 80% of the stroke, then a linear fall to 0x40 at the
            // end.
            int alpha = f < 0.8 ? 0xE0 : (int) (0xE0 - (f - 0.8) / 0.2 * 0xA0);
            // Skip some dots near the end for a dry-brush edge.
            if (f > 0.85 && (hash(i, 7) & 3) == 0) {
                continue;
            }
            double rr = r + Math.sin(f * 9) * 0.6; // slight unevenness in the radius
            int x = (int) Math.round(cx + Math.cos(ang) * rr);
            int y = (int) Math.round(cy + Math.sin(ang) * rr);
            int s = (int) Math.round(thick);
            g.fill(x - s / 2, y - s / 2, x - s / 2 + s, y - s / 2 + s, (alpha << 24) | 0x231A12);
        }
    }

    /** A brush-stroke underline. */
    private static void brush(GuiGraphicsExtractor g, int x, int y, int w) {
        InkPaper.brush(g, x, y, w);
    }

    private void seal(GuiGraphicsExtractor g, int x, int y) {
        InkPaper.seal(g, font, x, y, "丹方");
    }

    private void body(GuiGraphicsExtractor g) {
        int top = bodyTop();
        int h = bodyH();
        int w = colW();
        // A second clip for the body; it sits inside the unroll clip but doesn't cut against it.
        g.enableScissor(px + MARGIN - 2, top, px + pw - MARGIN + 2, top + h);
        for (int c = 0; c < columns.size(); c++) {
            int x = px + MARGIN + c * (w + 10);
            int y = top - scroll;
            for (Piece piece : columns.get(c).pieces()) {
                // Pieces wholly outside the body are skipped; their height still advances the
                // stack.
                if (y + piece.h() >= top && y < top + h) {
                    draw(g, piece, x, y, w);
                }
                y += piece.h();
            }
        }
        g.disableScissor();
        // The chevrons show only in the directions that can still scroll.
        if (scroll < maxScroll()) {
            chevron(g, px + pw / 2, top + h + 4, true);
        }
        if (scroll > 0) {
            chevron(g, px + pw / 2, top - 8, false);
        }
    }

    private void draw(GuiGraphicsExtractor g, Piece p, int x, int y, int w) {
        if (p.label()) {
            g.fill(x, y + 3, x + 2, y + LINE - 4, VERMILION);
            g.text(font, p.text().getFirst(), x + 5, y, VERMILION, false);
            return;
        }
        if (p.phase() != null) {
            heat(g, p.phase(), p.roman(), x, y, w);
            return;
        }
        int tx = x;
        if (p.icon() != null && !p.icon().isEmpty()) {
            g.item(p.icon(), x, y);
            tx += 20;
        }
        // Centred on the cell when it is one line; otherwise the text leads.
        int ty = p.icon() != null && p.text().size() == 1 ? y + 4 : y;
        for (int i = 0; i < p.text().size(); i++) {
            g.text(font, p.text().get(i), tx, ty + i * LINE, p.color(), false);
        }
    }

    /**
     * One fire phase: its roman numeral, a heat-coloured band with the phase's range marked and
     * the rest faded, and the first line of the phase's description underneath.
     */
    private void heat(GuiGraphicsExtractor g, AlchemyRecipe.Phase p, int n, int x, int y, int w) {
        // Phases past the third all read IV.
        String roman = n == 1 ? "I" : n == 2 ? "II" : n == 3 ? "III" : "IV";
        g.text(font, roman, x, y + 1, VERMILION, false);

        int sx = x + 16;
        int sw = w - 16;
        int sh = 5;
        g.fill(sx - 1, y + 1, sx + sw + 1, y + 1 + sh + 2, INK_SOFT);
        // The phase bounds map to the band on a 0 to 110 scale. With a 102-pixel band, lo 55 lands
        // at sx + 51. Values above 110 run past the band's end.
        int lo = sx + Math.round(sw * p.lo() / HEAT_MAX);
        int hi = sx + Math.round(sw * p.hi() / HEAT_MAX);
        for (int i = 0; i < sw; i++) {
            int c = heatColour(i / (float) sw);
            // Outside the range the colour is faded toward the paper.
            boolean in = sx + i >= lo && sx + i < hi;
            g.fill(sx + i, y + 2, sx + i + 1, y + 2 + sh, in ? c : mix(c, PAPER, 0.62f));
        }
        // Markers at the range ends.
        g.fill(lo - 1, y, lo, y + sh + 4, INK);
        g.fill(hi, y, hi + 1, y + sh + 4, INK);

        List<FormattedCharSequence> words = font.split(
                Component.literal(PillFormula.phase(p).getString()), sw);
        if (!words.isEmpty()) {
            g.text(font, words.getFirst(), sx, y + sh + 5, INK, false);
        }
    }

    /** Heat gradient from dark brown through ochre to pale cream. */
    public static int heatColour(float f) {
        int[] stops = {0xFF4A3A32, 0xFF8E1E12, 0xFFD2561A, 0xFFF0B03A, 0xFFFFF2D2};
        // Five stops make four segments. The index is capped at 3 so that f = 1 blends fully into
        // the last stop instead of reading past the end. For example, f = 0.6 gives s = 2.4, 40%
        // of the way from stop 2 to stop 3.
        float s = Math.clamp(f, 0, 1) * (stops.length - 1);
        int i = Math.min(stops.length - 2, (int) s);
        return mix(stops[i], stops[i + 1], s - i);
    }

    public static int mix(int a, int b, float t) {
        return InkPaper.mix(a, b, t);
    }

    private static void chevron(GuiGraphicsExtractor g, int x, int y, boolean down) {
        InkPaper.chevron(g, x, y, down);
    }

    private void foot(GuiGraphicsExtractor g) {
        int y = py + ph - BORDER - FOOT + 5;
        AlchemistMastery m = minecraft.player == null ? AlchemistMastery.EMPTY
                : AlchemistAttachments.mastery(minecraft.player);
        // Mastery is keyed by the recipe's path alone; the namespace is dropped.
        String key = recipe.getPath();
        int brews = m.familiarityOf(key);
        int best = m.bestOf(key);

        // Brew record, with the rote grade once it has been earned.
        Component left;
        if (brews > 0) {
            left = Component.translatable("murimcraft.guide.pills.notebook", brews,
                    PillFurnaceBlockEntity.bestName(best));
            // Rules are looked up with the level's registries, or with null when no level is
            // loaded.
            AlchemyRules rules = AlchemyRules.of(minecraft.level == null ? null : minecraft.level.registryAccess());
            if (rules.roteReady(brews, best, m.rank())) {
                left = Component.translatable("murimcraft.pill_scroll.rote", left,
                        Component.translatable(PillGrade.nameKey(rules.roteGrade(best, m.rank(), 3))));
            }
        } else {
            left = Component.translatable("murimcraft.pill_scroll.unbrewed");
        }
        g.text(font, left, px + MARGIN, y, INK_SOFT, false);

        // The flag passed in takes priority; otherwise the player's mastery decides between known
        // and unread.
        Component right = Component.translatable(learned ? "murimcraft.pill_scroll.learned"
                : m.knows(key) ? "murimcraft.pill_scroll.known" : "murimcraft.pill_scroll.unread",
                Component.keybind("key.murimcraft.guide"));
        g.text(font, right, px + pw - MARGIN - font.width(right), y, learned ? VERMILION : INK_SOFT, false);
    }

    /** Sets the scroll offset, clamped to the scrollable range. */
    public void captureScroll(int lines) {
        scroll = Math.clamp(lines, 0, maxScroll());
    }

    /** One thing in a column, with however many lines it took to set. */
    private record Piece(@Nullable ItemStack icon, List<FormattedCharSequence> text, int color,
            AlchemyRecipe.@Nullable Phase phase, int roman, boolean label, int h) {
    }

    /** A column: its pieces and their total height. */
    private record Column(List<Piece> pieces, int height) {
    }
}
