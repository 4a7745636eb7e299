package com.syrobex.murimcraft.client.talk;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.talk.Talk;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.lwjgl.glfw.GLFW;

/**
 * Conversation panel: the speaker's latest lines above numbered reply rows, tinted by the
 * speaker's sect. Rows are picked by click or by digit key.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class TalkScreen extends Screen {
    static final int W = 340;
    static final int ROW_H = 17;
    static final int LINE_H = 10;
    static final int MAX_LINES = 6;

    private static final int SAY = 0xFFF6E7CC;  // spoken lines
    private static final int QUOTE = 0xFFC0182A;

    private final Talk.View view;
    private final java.util.List<Talk.Row> rows = new java.util.ArrayList<>();
    private java.util.List<FormattedCharSequence> said = java.util.List.of();
    private long opened;
    private boolean done;
    private int x0;
    private int y0;
    private int h;
    private int headH;

    TalkScreen(Talk.View view, long opened) {
        super(view.name());
        this.view = view;
        this.opened = opened;
        rows.addAll(view.rows());
        // "back" appears only in a sub-view and "farewell" always comes last, so the farewell row
        // gets the highest digit among the first nine.
        if (view.sub()) rows.add(new Talk.Row("back", Component.translatable("murimcraft.talk.back"), Component.empty()));
        rows.add(new Talk.Row("farewell", Component.translatable("murimcraft.talk.farewell"), Component.empty()));
    }

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        event.register(Talk.View.TYPE, (Talk.View v, IPayloadContext ctx) ->
                Minecraft.getInstance().execute(() -> {
                    // same speaker: keep the original open time so the panel does not slide in again
                    var screen = Minecraft.getInstance().gui.screen();
                    // Zero makes init() treat the screen as newly opened.
                    long since = screen instanceof TalkScreen t && t.view.entity() == v.entity()
                            ? t.opened : 0;
                    Minecraft.getInstance().gui.setScreen(new TalkScreen(v, since));
                }));
    }

    @Override
    protected void init() {
        var lines = new java.util.ArrayList<FormattedCharSequence>();
        for (Component c : view.lines()) {
            if (c.getString().isBlank()) continue;
            // lines that already open with a quotation mark keep their own
            String text = c.getString();
            boolean quoted = text.startsWith("\"") || text.startsWith("“");
            // Wrap width W minus 34 leaves room for the quote bar and side margins.
            lines.addAll(font.split(Component.literal(quoted ? text : "“" + text + "”"), W - 34));
        }
        // only the latest lines are shown, so the panel stays on screen
        said = lines.size() > MAX_LINES ? lines.subList(lines.size() - MAX_LINES, lines.size()) : lines;
        // Keeps room for one line even when nothing was said, matching the quote bar height drawn
        // below.
        headH = 34 + Math.max(1, said.size()) * LINE_H + 8;
        h = headH + rows.size() * ROW_H + 8;
        x0 = (width - W) / 2;
        // Sits 28 pixels above the bottom, but never closer than 12 to the top when the panel is
        // tall.
        y0 = Math.max(12, height - h - 28);
        // first open: start the slide-in and play the open sound
        if (opened == 0) { opened = System.nanoTime(); UiFx.open(); }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // nothing: the world stays visible behind the panel
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void tick() {
        var mc = Minecraft.getInstance();
        var npc = mc.level == null ? null : mc.level.getEntity(view.entity());
        // the speaker is gone or out of reach: end the talk
        if (mc.player == null || npc == null || !npc.isAlive() || npc.distanceToSqr(mc.player) > 64.0) {
            pick("farewell");
        }
    }

    private GuiStyle.Palette palette() {
        return GuiStyle.palette(view.sect().isEmpty()
                ? java.util.Optional.empty()
                : java.util.Optional.ofNullable(Identifier.tryParse(view.sect())));
    }

    /** The sect's name rides the subtitle whenever the panel title does not already carry it. */
    private Component subtitle() {
        // prefer the sect's ".talk" name when the language has one
        String key = "sect." + view.sect().replace(':', '.');
        if (Language.getInstance().has(key + ".talk")) key += ".talk";
        Component sect = view.sect().isEmpty()
                ? Component.empty() : Component.translatable(key);
        String t = view.title().getString();
        String s = sect.getString();
        if (t.isEmpty()) return sect;
        // a title that already names the sect is shown alone
        if (!s.isEmpty() && !t.contains(s)) return Component.translatable("murimcraft.talk.subtitle", view.title(), sect);
        return view.title();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
        float t = UiFx.ease(opened, 160);
        // Slides up from 8 pixels below over the easing span.
        int y = y0 + Math.round((1f - t) * 8f);
        var p = palette();
        GuiStyle.frame(g, x0, y, W, h, p);
        GuiStyle.plaque(g, font, view.name(), x0, W, y, p);

        Component sub = subtitle();
        if (!sub.getString().isEmpty()) {
            String shown = GuiStyle.fit(font, sub.getString(), W - 40);
            g.text(font, shown, x0 + (W - font.width(shown)) / 2, y + 13, 0xFFD0AA5E, false);
        }

        // what was just said, beside a quote bar
        int ty = y + 30;
        g.fill(x0 + 14, ty - 2, x0 + 16, ty + Math.max(1, said.size()) * LINE_H - 1, QUOTE);
        for (int i = 0; i < said.size(); i++) {
            g.text(font, said.get(i), x0 + 22, ty + i * LINE_H, SAY, false);
        }
        GuiStyle.rule(g, x0 + 10, y + headH - 6, W - 20, p);

        int ry = y + headH;
        for (int i = 0; i < rows.size(); i++) {
            var row = rows.get(i);
            int rx = x0 + 10;
            int rw = W - 20;
            int rowY = ry + i * ROW_H;
            boolean over = GuiStyle.inside(mx, my, rx, rowY, rw, ROW_H - 2);
            boolean quiet = "farewell".equals(row.id()) || "back".equals(row.id());

            GuiStyle.well(g, rx, rowY, rw, ROW_H - 2, over ? p.light() : 0xFF6E5A34, over);

            // the row number, drawn as the key that picks it
            int kx = rx + 3;
            int ky = rowY + 1;
            g.fill(kx, ky, kx + 12, ky + 12, quiet ? 0xFF1A151D : GuiStyle.lacquer(p));
            g.outline(kx, ky, 12, 12, 0xFF6E5A34);
            // Only the first nine rows have a digit key, so later rows show no number.
            String key = i < 9 ? String.valueOf(i + 1) : "";
            g.text(font, key, kx + 6 - font.width(key) / 2 + 1, ky + 2,
                    quiet ? 0xFF746C78 : 0xFFF2DCA0, false);

            // the note sits right-aligned; the label gets the width that is left
            String note = row.note().getString();
            // Notes take at most 110 pixels; the label is fitted to what is left.
            int nw = note.isEmpty() ? 0 : Math.min(110, font.width(note));
            String label = GuiStyle.fit(font, row.label().getString(), rw - 26 - (nw > 0 ? nw + 10 : 0));
            g.text(font, label, kx + 18, rowY + 3,
                    over ? 0xFFF2DCA0 : quiet ? 0xFFA69D8F : 0xFFEFE8DA, false);
            if (nw > 0) {
                String shown = GuiStyle.fit(font, note, nw);
                g.text(font, shown, rx + rw - 5 - font.width(shown), rowY + 3, 0xFFA69D8F, false);
            }
        }
    }

    private void pick(String id) {
        // done stops any further choice after farewell, including the onClose call that
        // setScreen(null) may trigger and ticks that find the speaker gone.
        if (done) return;
        if ("farewell".equals(id)) {
            done = true;
            UiFx.cancel();
            Minecraft.getInstance().gui.setScreen(null);
        } else {
            UiFx.confirm();
        }
        // farewell is sent as well, so the server knows the talk ended
        ClientPacketDistributor.sendToServer(new Talk.Choose(view.entity(), id));
    }

    /**
     * Escape and any other close path end the talk with the server too.
     */
    @Override
    public void onClose() {
        pick("farewell");
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 1) return super.mouseClicked(event, doubleClick);
        int mx = (int) event.x();
        int my = (int) event.y();
        int ry = y0 + headH;
        for (int i = 0; i < rows.size(); i++) {
            // Same row bounds as drawn, but from y0 with no slide offset, so clicks during the
            // slide-in can land up to 8 pixels off.
            if (GuiStyle.inside(mx, my, x0 + 10, ry + i * ROW_H, W - 20, ROW_H - 2)) {
                pick(rows.get(i).id());
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        int k = event.key();
        // the digit keys match the numbers in the margin, top to bottom
        if (k >= GLFW.GLFW_KEY_1 && k < GLFW.GLFW_KEY_1 + Math.min(9, rows.size())) {
            pick(rows.get(k - GLFW.GLFW_KEY_1).id());
            return true;
        }
        return super.keyPressed(event);
    }
}
