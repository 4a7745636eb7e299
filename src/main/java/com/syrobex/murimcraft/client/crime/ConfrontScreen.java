/*
 * Opens a confrontation panel for each incoming view and sends the server exactly one choice back.
 * The view supplies everything shown: guard, tier, bounty, purse, sect colours and the option rows
 * with their enabled state, chance, cost or refusal reason. Layout is fixed in init (x0, y0, h),
 * and both drawing and the mouse hit test use those values, so the rows on screen line up with the
 * click areas. Every way out (a row by mouse, a row by key, or closing) goes through pick, and the
 * answered flag there lets only the first choice reach the server.
 */
package com.syrobex.murimcraft.client.crime;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.crime.Confrontation;
import com.syrobex.murimcraft.crime.Jurisdictions;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * The confrontation with the law's hand, opened by {@link Confrontation.View}. Each new
 * view replaces the open screen. A row is chosen by clicking it or by its number key;
 * Esc leaves. Only one choice is ever sent.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class ConfrontScreen extends Screen {
    private final Confrontation.View view;
    /**
     * Set by the first pick and never cleared, so any later click, key or close on this screen
     * sends nothing more.
     */
    private boolean answered;

    ConfrontScreen(Confrontation.View view) {
        super(Component.translatable(view.hunter() ? "murimcraft.crime.confront.title.hunter"
                : "murimcraft.crime.confront.title"));
        this.view = view;
    }

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        // A new view always builds a fresh screen, even when a confrontation panel is already
        // open, so the newest view replaces the older one.
        event.register(Confrontation.View.TYPE, (payload, context) ->
                Minecraft.getInstance().execute(() ->
                        Minecraft.getInstance().gui.setScreen(new ConfrontScreen(payload))));
    }

    static final int W = 312;
    static final int ROW_H = 18;
    static final int HEAD_H = 74;
    private static final int SEAL = 0xFFA3241B;
    private static final int SEAL_EDGE = 0xFFD9493A;
    private static final int PAPER = 0xFFF6E7CC;
    private static final String[] GLYPH = {"", "\u67e5", "\u7ddd", "\u51f6"};
    private static final int[] TIER_INK = {0xFFEFE8DA, 0xFFE3B65C, 0xFFF06A45, 0xFFFF3B30};
    /**
     * Time of the first init in nanoseconds, used to ease the panel in; zero means not yet opened.
     */
    private long opened;
    private int x0, y0, h;

    @Override
    protected void init() {
        // Total height is the header, one row per option and a 22-pixel footer band, e.g. 3 rows
        // give 74 + 54 + 22 = 150.
        h = HEAD_H + view.rows().size() * ROW_H + 22;
        x0 = (width - W) / 2;
        // Vertically centred but never closer than 10 pixels to the top, e.g. a 240-pixel screen
        // and h of 150 give y0 = 45.
        y0 = Math.max(10, (height - h) / 2);
        // init runs again when the window is resized, so the guard keeps the open animation and
        // sound to the first time only.
        if (opened == 0) { opened = System.nanoTime(); UiFx.open(); }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Index into GLYPH and TIER_INK; an unknown tier id falls to 0, which shows no glyph and the
     * pale default ink.
     */
    private int tierIndex() {
        return switch (view.tier()) {
            case "sought" -> 1;
            case "wanted" -> 2;
            case "notorious" -> 3;
            default -> 0;
        };
    }

    private GuiStyle.Palette palette() {
        // An empty sect string asks for the palette with no sect, and any other string is read as
        // a path in the mod's namespace.
        return GuiStyle.palette(view.sect().isEmpty() ? Optional.empty()
                : Optional.of(Identifier.fromNamespaceAndPath("murimcraft", view.sect())));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
        float t = UiFx.ease(opened, 180);
        // The panel starts 6 pixels low when t is 0 and rises into place as t reaches 1.
        int y = y0 + Math.round((1f - t) * 6);
        GuiStyle.Palette p = palette();
        GuiStyle.frame(g, x0, y, W, h, p);
        GuiStyle.plaque(g, font, title, x0, W, y, p);

        int tier = tierIndex();

        // The stamp, bearing the tier's character.
        int s = 40, sx = x0 + 12, sy = y + 14;
        g.fill(sx - 1, sy - 1, sx + s + 1, sy + s + 1, 0xFF2A0806);
        g.fill(sx, sy, sx + s, sy + s, SEAL_EDGE);
        g.fill(sx + 2, sy + 2, sx + s - 2, sy + s - 2, SEAL);
        g.outline(sx + 4, sy + 4, s - 8, s - 8, 0x90F6E7CC);
        String glyph = GLYPH[tier];
        g.pose().pushMatrix();
        // The glyph is scaled 2.5 times about the stamp's centre, so it is positioned in scaled
        // units around the origin and the matrix is popped before any other text.
        g.pose().translate(sx + s / 2f, sy + s / 2f);
        g.pose().scale(2.5f, 2.5f);
        g.text(font, glyph, -font.width(glyph) / 2, -4, PAPER, false);
        g.pose().popMatrix();

        // The guard's name and tier, and what the guard says.
        int tx = sx + s + 10, tw = x0 + W - 12 - tx;
        Component tierWord = Component.translatable("murimcraft.crime.tier." + view.tier());
        int tierW = font.width(tierWord);
        // The guard's name is cut to leave room for the tier word, right-aligned on the same line,
        // plus an 8-pixel gap.
        g.text(font, Component.literal(GuiStyle.fit(font, view.guard().getString(), tw - tierW - 8)),
                tx, sy, 0xFFD0AA5E, false);
        g.text(font, tierWord, x0 + W - 12 - tierW, sy, TIER_INK[tier], false);
        List<FormattedCharSequence> said = font.split(
                Component.literal("\u201c" + view.line().getString() + "\u201d"), tw);
        // The quoted line wraps to the text column and at most three lines are drawn, 10 pixels
        // apart, so a longer line is cut off.
        for (int i = 0; i < said.size() && i < 3; i++)
            g.text(font, said.get(i), tx, sy + 12 + i * 10, 0xFFEFE8DA, false);

        // The account line: the bounty owed here, and the player's purse.
        int ly = y + HEAD_H - 16;
        Component owed = Component.translatable("murimcraft.crime.confront.owed",
                Jurisdictions.name(view.jurisdiction()), view.bounty());
        Component purse = Component.translatable("murimcraft.crime.confront.purse", view.purse());
        int purseW = font.width(purse);
        // The bounty text is fitted to what the right-aligned purse leaves free, so the two never
        // overlap.
        g.text(font, Component.literal(GuiStyle.fit(font, owed.getString(), W - 24 - purseW - 8)),
                x0 + 12, ly, TIER_INK[tier], false);
        g.text(font, purse, x0 + W - 12 - purseW, ly, 0xFFA69D8F, false);
        GuiStyle.rule(g, x0 + 10, y + HEAD_H - 4, W - 20, p);

        // The options, numbered for the keys.
        int ry = y + HEAD_H;
        for (int i = 0; i < view.rows().size(); i++) {
            Confrontation.Row row = view.rows().get(i);
            int rx = x0 + 10, rw = W - 20, rowY = ry + i * ROW_H;
            // Only enabled rows highlight under the mouse, matching mouseClicked, which also
            // ignores disabled rows.
            boolean over = row.enabled() && GuiStyle.inside(mx, my, rx, rowY, rw, ROW_H - 2);
            GuiStyle.well(g, rx, rowY, rw, ROW_H - 2, over ? p.light()
                    : row.enabled() ? 0xFF6E5A34 : 0xFF2A2430, over);
            // A red edge marks resisting.
            if (row.option() == Confrontation.Option.RESIST && row.enabled())
                g.fill(rx, rowY, rx + 2, rowY + ROW_H - 2, 0xFFE0302A);

            int kx = rx + 4, ky = rowY + 2;
            g.fill(kx, ky, kx + 12, ky + 12, row.enabled() ? GuiStyle.lacquer(p) : 0xFF1A151D);
            g.outline(kx, ky, 12, 12, row.enabled() ? 0xFF6E5A34 : 0xFF2A2430);
            String key = String.valueOf(i + 1);
            g.text(font, key, kx + 6 - font.width(key) / 2 + 1, ky + 2,
                    row.enabled() ? 0xFFF2DCA0 : 0xFF746C78, false);

            Component label = Component.translatable("murimcraft.crime.confront.option."
                    + (view.hunter() ? "hunter." : "") + row.option().id());
            g.text(font, label, kx + 18, rowY + 4,
                    row.enabled() ? over ? 0xFFF2DCA0 : 0xFFEFE8DA : 0xFF746C78, false);

            // An enabled row shows its chance or cost, while a disabled one shows why it is
            // refused, from the row's reason key.
            Component note = row.enabled() ? note(row, view.hunter())
                    : Component.translatable("murimcraft.crime.confront.reason." + row.reason());
            // The note gets the row width less the key box, the label and margins, and is
            // right-aligned at the row's end.
            int nw = rw - 30 - font.width(label) - 12;
            String shown = GuiStyle.fit(font, note.getString(), nw);
            g.text(font, shown, rx + rw - 6 - font.width(shown), rowY + 4,
                    row.enabled() ? row.option() == Confrontation.Option.RESIST ? 0xFFE07A6A : 0xFFA69D8F : 0xFF8A5A58, false);
        }

        // Tier index 2 or more (wanted, notorious) or a hunter view shows the resist footer in
        // red; otherwise the footer speaks of leaving.
        boolean runs = tier >= 2 || view.hunter();
        GuiStyle.footer(g, font, Component.translatable(runs
                        ? "murimcraft.crime.confront.footer.resist"
                        : "murimcraft.crime.confront.footer.leave"),
                x0 + 10, y + h - 12, W - 20, runs ? 0xFFE07A6A : 0xFF746C78);
    }

    /** The note beside an enabled row: its chance or its cost, where it has one. */
    private static Component note(Confrontation.Row row, boolean hunter) {
        String key = "murimcraft.crime.confront.option." + (hunter ? "hunter." : "")
                + row.option().id() + ".note";
        return switch (row.option()) {
            // Chance is a fraction turned into a whole percent, e.g. 0.35 shows as 35.
            case PERSUADE -> Component.translatable(key, Math.round(row.chance() * 100));
            case PAY, JAIL, WALL, BRIBE, CANGUE, RESIST -> Component.translatable(key, row.cost());
            // Options not listed here get their note key with no argument.
            default -> Component.translatable(key);
        };
    }

    private void pick(Confrontation.Option option) {
        if (answered) return;
        answered = true;
        // Leaving plays the cancel sound and every other option the confirm sound; either way the
        // choice is sent.
        if (option == Confrontation.Option.LEAVE) UiFx.cancel(); else UiFx.confirm();
        ClientPacketDistributor.sendToServer(new Confrontation.Choice(option));
        Minecraft.getInstance().gui.setScreen(null);
    }

    @Override
    public void onClose() { pick(Confrontation.Option.LEAVE); }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 1) return super.mouseClicked(event, doubleClick);
        int mx = (int) event.x(), my = (int) event.y();
        int ry = y0 + HEAD_H;
        for (int i = 0; i < view.rows().size(); i++) {
            Confrontation.Row row = view.rows().get(i);
            // The hit box uses y0 without the open offset and the same 16-pixel row height as the
            // drawn well.
            if (row.enabled() && GuiStyle.inside(mx, my, x0 + 10, ry + i * ROW_H, W - 20, ROW_H - 2)) {
                pick(row.option());
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int k = event.key();
        // The number keys pick the rows in order.
        if (k >= 30 && k < 30 + Math.min(9, view.rows().size())) {
            Confrontation.Row row = view.rows().get(k - 30);
            // A key for a disabled row is still consumed but only plays the cancel sound and sends
            // nothing.
            if (row.enabled()) pick(row.option()); else UiFx.cancel();
            return true;
        }
        return super.keyPressed(event);
    }
}
