package com.syrobex.murimcraft.client.forge;

import com.syrobex.murimcraft.client.gui.FilteredEditBox;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.forge.artifact.DivineArtifact;
import com.syrobex.murimcraft.forge.divine.CustomDivine;
import com.syrobex.murimcraft.forge.divine.DivineForging;
import com.syrobex.murimcraft.forge.divine.DivineNaming;
import com.syrobex.murimcraft.forge.divine.DivineRules;
import com.syrobex.murimcraft.forge.divine.Divines;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * The divine-naming screen: the player names the weapon, picks a skin, and picks one unlocked property. On confirm
 * it sends {@link DivineNaming.Choose} to the server. The name is checked against the server's name limit before
 * the confirm button becomes active.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "murimcraft")
public final class DivineNamingScreen extends Screen {
    static final int W = 372;        // frame width
    static final int H = 232;        // frame height
    static final int PREVIEW = 96;   // preview well side
    static final int THUMB = 22;     // skin swatch side
    static final int ROW_H = 15;     // property line height

    private final int slot;
    private final CustomDivine divine;
    private final List<String> skins;
    private int skin;
    private String property;
    private FilteredEditBox name;

    // Open time and frame origin.
    private long opened;
    private int x0;
    private int y0;
    private boolean captured; // capture mode: fixed glow, no hover, pre-filled name
    private String typed = ""; // capture mode: the name filled into the box

    DivineNamingScreen(int slot, CustomDivine divine) {
        super(Component.translatable("murimcraft.divine.screen.title"));
        this.slot = slot;
        this.divine = divine;
        Minecraft mc = Minecraft.getInstance();
        // Without a level there is no skin registry to ask; offer only the divine's current skin.
        this.skins = mc.level == null ? List.of(divine.skin()) : DivineForging.get(mc.level.registryAccess()).skinsOf(divine.path());
        // indexOf gives -1 when the divine's current skin is not in the list, so the max falls
        // back to the first skin.
        this.skin = Math.max(0, skins.indexOf(divine.skin()));
        // With nothing unlocked the property stays empty, and the confirm gate never opens.
        this.property = divine.unlocked().isEmpty() ? "" : divine.unlocked().getFirst();
    }

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        // The screen is constructed and shown on the game thread.
        event.register(DivineNaming.Open.TYPE, (open, ctx) -> Minecraft.getInstance().execute(
                () -> Minecraft.getInstance().gui.setScreen(new DivineNamingScreen(open.slot(), open.divine()))));
    }

    /**
     * Capture: a fixed naming screen for the divine named in the id, with a sample set of properties and a
     * pre-filled name. It sends nothing on confirm.
     */
    public static DivineNamingScreen forCapture(String id) {
        String path = id.startsWith("ui_divine_name_") ? id.substring("ui_divine_name_".length()) : "sword";
        if (!Divines.BY_PATH.containsKey(path)) path = "sword"; // an unknown divine renders as the sword placeholder
        CustomDivine sample = new CustomDivine("", path, DivineArtifact.Alignment.NEUTRAL, "", "",
                List.of("kindred_spirit", "endless_current", "thunder_rider", "star_reader", "drinking_edge"),
                "Dev", 0xFFA8F0FF);
        DivineNamingScreen s = new DivineNamingScreen(-1, sample);
        s.captured = true;
        s.typed = "Frost on the River";
        return s;
    }

    /** Capture only: page to the next skin and the next property. */
    public void captureNext() {
        // If the current property is not in the list, i is -1 and the wrap lands on the first
        // property.
        skin = Math.floorMod(skin + 1, skins.size());
        int i = divine.unlocked().indexOf(property);
        if (!divine.unlocked().isEmpty()) property = divine.unlocked().get(Math.floorMod(i + 1, divine.unlocked().size()));
    }

    @Override
    protected void init() {
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        // init runs again on every resize, so the typed name is carried over. On the first run
        // this takes typed, which is empty outside capture.
        String keep = name == null ? typed : name.getValue();
        int max = minecraft.level == null ? 32 : DivineForging.get(minecraft.level.registryAccess()).nameMax();
        name = new FilteredEditBox(font, x0 + 152, y0 + 34, 208, 14, Component.translatable("murimcraft.divine.screen.name"));
        name.setMaxLength(max);
        // The filter refuses any text holding the section sign, so pasted color codes never enter
        // the box.
        name.setFilter(s -> s.chars().noneMatch(c -> c == '\u00A7')); // no legacy color codes in a proper noun
        name.setHint(Component.translatable("murimcraft.divine.screen.name_hint"));
        name.setValue(keep);
        addRenderableWidget(name);
        if (!captured) setInitialFocus(name);
        // opened is set only once, so a resize does not replay the open ease or the open sound.
        if (opened == 0L) {
            opened = System.nanoTime();
            UiFx.open();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** The preview stack for skin index {@code i}: the divine's look with that skin applied. */
    private ItemStack preview(int i) {
        // An unknown path falls back to the sword item, so the preview always has something to
        // draw.
        ItemStack stack = new ItemStack(Divines.BY_PATH.getOrDefault(divine.path(), Divines.SWORD).get());
        // floorMod lets any index wrap into range. For example, -1 with 3 skins picks index 2.
        CustomDivine look = divine.choose("", skins.get(Math.floorMod(i, skins.size())), "");
        stack.set(Divines.CUSTOM.get(), look);
        Divines.look(stack, look);
        return stack;
    }

    private DivineRules.Refusal check() {
        // The 32 fallback when there is no level matches the limit set in init.
        int max = minecraft.level == null ? 32 : DivineForging.get(minecraft.level.registryAccess()).nameMax();
        return DivineRules.check(DivineRules.clean(name.getValue()), max);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        if (minecraft.player == null) return;
        // -1, -1 lies outside every hit box, so nothing shows as hovered.
        if (captured) { mx = -1; my = -1; } // the capture must not hover anything
        float t = UiFx.ease(opened, 180);
        GuiStyle.Palette p = GuiStyle.palette(MurimAttachments.get(minecraft.player).sect());
        GuiStyle.frame(g, x0, y0, W, H, p);
        GuiStyle.plaque(g, font, title, x0, W, y0, p);

        // ── left column: the preview well, the glow, and the skin picker ──
        int px = x0 + 14;
        int py = y0 + 18;
        GuiStyle.well(g, px, py, PREVIEW + 8, PREVIEW + 8, p.light(), false);

        // A slowly breathing gold glow behind the blade.
        long ms = System.currentTimeMillis();
        // breath stays in 0..1. Capture fixes it at 0.6 so every captured frame looks the same.
        float breath = captured ? 0.6F : 0.5F + 0.5F * Mth.sin(ms / 900.0F);
        int cx = px + 4 + PREVIEW / 2;
        int cy = py + 4 + PREVIEW / 2;
        int rad = PREVIEW / 2;
        for (int dy = -rad; dy < rad; dy++) {
            // This is the half-width of the circle's row at offset dy. With rad 48: dy 0 gives 48,
            // and dy -47 gives 9.
            int half = (int) Math.sqrt((double) rad * rad - (double) dy * dy);
            for (int band = 0; band < 4; band++) {
                // There are four nested bands per row, at widths 1, 0.75, 0.5 and 0.25 of half.
                // Their alphas stack, so the centre glows brightest.
                float f = 1.0F - band / 4.0F;
                int w = (int) (half * f);
                float edge = (float) Math.sqrt(dy * dy + (double) w * w) / rad;
                int alpha = (int)
                        Mth.clamp(34.0F * (1.2F - edge) * (0.6F + 0.4F * breath) * t, 0.0F, 255.0F);
                if (w > 0 && alpha > 0) g.fill(cx - w, cy + dy, cx + w, cy + dy + 1, (alpha << 24) | 0xF2C94C);
            }
        }

        // The divine itself, scaled up in the well.
        g.pose().pushMatrix();
        g.pose().translate(px + 4, py + 4);
        // A scale of 6 turns the 16-pixel item into 96 pixels, which fills PREVIEW.
        g.pose().scale(6.0F, 6.0F);
        g.item(preview(skin), 0, 0);
        g.pose().popMatrix();

        // Skin picker: ‹ name › across the well's foot, then a row of clickable swatches.
        int sy = py + PREVIEW + 14;
        Component skinName = Component.translatable("murimcraft.divine.skin." + skins.get(skin));
        boolean overL = GuiStyle.inside(mx, my, px, sy, 14, 12);
        boolean overR = GuiStyle.inside(mx, my, px + PREVIEW - 6, sy, 14, 12);
        g.text(font, Component.literal("‹"), px + 4, sy + 2, overL ? 0xFFFFF0C8 : 0xFFA69D8F, false);
        g.text(font, Component.literal("›"), px + PREVIEW + 2, sy + 2, overR ? 0xFFFFF0C8 : 0xFFA69D8F, false);
        g.text(font, skinName, px + 4 + (PREVIEW - font.width(skinName)) / 2, sy + 2, 0xFFFFF0C8, false);
        int strip = sy + 16;
        // 96 / 24 gives 4 swatches per row. The max keeps the divisor at least 1 if PREVIEW
        // shrinks.
        int perRow = Math.max(1, PREVIEW / 24);
        Component hover = null;
        for (int i = 0; i < skins.size(); i++) {
            int tx = px + (i % perRow) * 24;
            int ty = strip + (i / perRow) * 24;
            boolean on = i == skin;
            boolean over = GuiStyle.inside(mx, my, tx, ty, THUMB, THUMB);
            GuiStyle.well(g, tx, ty, THUMB, THUMB, on ? 0xFFF2C94C : 0xFF3A3040, over);
            g.item(preview(i), tx + 3, ty + 3);
            if (over) hover = Component.translatable("murimcraft.divine.skin." + skins.get(i));
        }

        // ── right column: the name ribbon over the property legend ──
        int rx = x0 + W - 222;
        int rw = W - 160;
        GuiStyle.header(g, font, Component.translatable("murimcraft.divine.screen.name"), rx, y0 + 20, rw, p);
        g.fill(rx, y0 + 31, rx + rw, y0 + 51, 0xFF1A151D); // the plain ribbon behind the name box
        g.fill(rx, y0 + 50, rx + rw, y0 + 51, 0xFFF2C94C);
        // In capture the pre-filled name is put back on any frame where the box is empty.
        if (captured && name.getValue().isEmpty() && !typed.isEmpty()) name.setValue(typed); // the pre-filled name
        DivineRules.Refusal why = check();
        // EMPTY is left unshown so a fresh screen does not open in red. It still keeps ready
        // false, because only OK passes.
        if (why != DivineRules.Refusal.OK && why != DivineRules.Refusal.EMPTY) {
            g.text(font, Component.translatable(why.key()), rx, y0 + 54, 0xFFE06A5A, false);
        }

        // The property legend.
        int ly = y0 + 66;
        GuiStyle.header(g, font, Component.translatable("murimcraft.divine.screen.legend"), rx, ly, rw, p);
        ly += 12;
        for (String id : divine.unlocked()) {
            boolean on = id.equals(property);
            boolean over = GuiStyle.inside(mx, my, rx, ly, rw, ROW_H - 2);
            g.fill(rx, ly, rx + rw, ly + ROW_H - 2, on ? GuiStyle.lacquer(p) : over ? 0xFF2A2230 : 0xFF1A151D);
            if (on) {
                g.fill(rx, ly, rx + 2, ly + ROW_H - 2, 0xFFF2C94C);
                GuiStyle.diamond(g, rx + rw - 7, ly + 6, 0xFFF2C94C);
            }
            g.text(
                    font,
                    Component.translatable("murimcraft.divine.property." + id + ".name"),
                    rx + 6,
                    ly + 3,
                    on ? 0xFFFFE08A : 0xFFE8C66A,
                    false);
            ly += ROW_H;
        }
        if (!property.isEmpty()) {
            List<FormattedCharSequence> desc = font.split(
                    Component.translatable("murimcraft.divine.property." + property + ".desc"), rw - 8);
            int dy = ly + 3;
            // The description is capped at four lines so it stays above the footer.
            for (int i = 0; i < desc.size() && i < 4; i++) {
                g.text(font, desc.get(i), rx + 4, dy + i * 10, 0xFFF0E6D0, false);
            }
        }

        // ── footer: the warning (wraps) and the confirm button ──
        int by = y0 + H - 24;
        int bw = 104;
        boolean ready = why == DivineRules.Refusal.OK && !property.isEmpty();
        boolean overB = ready && GuiStyle.inside(mx, my, x0 + W - 10 - bw, by, bw, 16);
        List<FormattedCharSequence> foot = font.split(
                Component.translatable("murimcraft.divine.screen.footer"), W - bw - 36);
        // The footer warning is capped at two lines so it stays left of the confirm button.
        for (int i = 0; i < foot.size() && i < 2; i++) {
            g.text(font, foot.get(i), x0 + 12, by - 2 + i * 10, 0xFF746C78, false);
        }
        GuiStyle.button(
                g,
                font,
                Component.translatable("murimcraft.divine.screen.confirm"),
                x0 + W - 10 - bw,
                by,
                bw,
                16,
                ready,
                overB,
                p);

        // The widgets, including the name box, draw after the custom frame so they sit on top of
        // the ribbon. The tooltip comes last so it covers everything.
        super.extractRenderState(g, mx, my, partialTick);
        if (hover != null) GuiStyle.tooltip(g, font, hover, 200, mx, my);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 1) return super.mouseClicked(event, doubleClick);
        int mx = (int) event.x();
        int my = (int) event.y();

        // Skin arrows and swatches.
        int px = x0 + 14;
        int py = y0 + 18;
        int sy = py + PREVIEW + 14;
        if (GuiStyle.inside(mx, my, px, sy, 14, 12)) return pickSkin(skin - 1);
        if (GuiStyle.inside(mx, my, px + PREVIEW - 6, sy, 14, 12)) return pickSkin(skin + 1);
        int strip = sy + 16;
        int perRow = Math.max(1, PREVIEW / 24);
        for (int i = 0; i < skins.size(); i++) {
            if (GuiStyle.inside(mx, my, px + (i % perRow) * 24, strip + (i / perRow) * 24, THUMB, THUMB))
                return pickSkin(i);
        }

        // Property legend.
        int rx = x0 + W - 222;
        int rw = W - 160;
        // This equals the render pass's legend start (y0 + 66, plus 12 for the header), so clicks
        // land on the drawn rows.
        int ly = y0 + 78;
        for (String id : divine.unlocked()) {
            // The row hit box is ROW_H - 2 tall, the same as the drawn row, so the 2-pixel gaps
            // between rows do not select anything.
            if (GuiStyle.inside(mx, my, rx, ly, rw, ROW_H - 2)) {
                property = id;
                UiFx.tab();
                return true;
            }
            ly += ROW_H;
        }

        // Confirm: only when the name passes the check and a property is chosen — the same gate as the button.
        int by = y0 + H - 24;
        int bw = 104;
        // The check is run again here rather than trusted from the last frame. The gate matches
        // ready in the render method.
        if (GuiStyle.inside(mx, my, x0 + W - 10 - bw, by, bw, 16) && check() == DivineRules.Refusal.OK && !property.isEmpty()) {
            // Capture screens are built with slot -1, so confirming one closes the screen without
            // sending a packet.
            if (slot >= 0) ClientPacketDistributor.sendToServer(
                    new DivineNaming.Choose(slot, name.getValue(), skins.get(skin), property));
            UiFx.tab();
            onClose();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    private boolean pickSkin(int i) {
        // floorMod wraps the arrows at both ends. Stepping back from 0 with 4 skins gives 3.
        skin = Math.floorMod(i, skins.size());
        UiFx.tab();
        return true;
    }

}
