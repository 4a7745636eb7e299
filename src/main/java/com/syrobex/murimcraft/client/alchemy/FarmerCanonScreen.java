/*
 * Shows a five-tab book screen, opened when the server sends an open payload carrying the starting
 * chapter and a bitmask of read chapters. Each frame draws a sect-coloured frame and title, then
 * the tabs, a fixed-colour paper page with the chapter title and wrapped body text, a footer
 * listing the convergence conditions tied to that chapter, and a seal. The open time drives a
 * short fade that lowers the page slightly. A click with button 1 on a read tab switches the
 * chapter; that hit test reuses the x0 and y0 offsets from the last rendered frame.
 */
package com.syrobex.murimcraft.client.alchemy;

import com.syrobex.murimcraft.alchemy.divine.FarmerCanonItem;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.forge.convergence.ConvergenceCondition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 农师总录的翻阅界面：五章分签，未读章节封住不可切换。正文页纸面配色不随派别染色，
 * 页尾列出该章点亮的联名条件并盖一枚联名章。渐显用 {@link UiFx#ease}，取 180ms。
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class FarmerCanonScreen extends Screen {

    /**
     * Index of the chapter being shown; it is wrapped into range on construction, so a value of -1
     * with N chapters becomes N-1.
     */
    private int chapter;
    /**
     * Bitmask of readable chapters, where bit c unlocks tab c; for example 0b101 unlocks chapters
     * 0 and 2 and seals the rest.
     */
    private int read;
    /**
     * Nano-time of the first init; zero means the screen has not been initialised yet.
     */
    private long opened;
    private int x0;
    private int y0;

    FarmerCanonScreen(int chapter, int read) {
        super(Component.translatable("murimcraft.farmer_canon.title"));
        this.chapter = Math.floorMod(chapter, FarmerCanonItem.CHAPTERS.size());
        this.read = read;
    }

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        // Payload handlers may run off the client thread, so execute queues the screen change onto
        // the main client thread.
        event.register(FarmerCanonItem.Open.TYPE, (o, context) -> {
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().gui.setScreen(new FarmerCanonScreen(o.chapter(), o.read())));
        });
    }

    @Override
    protected void init() {
        this.x0 = (this.width - FarmerCanonScreen.W) / 2;
        this.y0 = (this.height - FarmerCanonScreen.H) / 2;
        // Screens are re-initialised on resize, so this guard keeps the fade start and opening
        // sound to the first init only.
        if (this.opened == 0) {
            this.opened = System.nanoTime();
            UiFx.open();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    static final int W = 300;
    static final int H = 226;
    static final int TAB_H = 13;

    // 纸面（永不随派别染色）
    static final int SLIP = 0xFFDCCB98;        // 陈年麻纸身
    static final int SLIP_DARK = 0xFFC4B07A;   // 纱页条纹
    static final int CORD = 0xFF6A4A2A;        // 脚线乌丝
    static final int INK_BLACK = 0xFF2A2018;   // 题签 / 正文字
    static final int INK_SOFT = 0xFF5E4E3A;    // 题签下横线 / 点亮行
    static final int JADE = 0xFF2E7A5A;        // 联名章

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
        if (this.minecraft.player == null) {
            return;
        }
        float t = UiFx.ease(this.opened, 180);
        // 渐显自缓：纸页稍低回正，不滑远。
        this.y0 = (this.height - H) / 2 + Math.round((1 - t) * 6);

        GuiStyle.Palette p = GuiStyle.palette(MurimAttachments.get(this.minecraft.player).sect());
        GuiStyle.frame(g, this.x0, this.y0, W, H, p);
        GuiStyle.plaque(g, this.font, this.title, this.x0, W, this.y0, p);

        int x = this.x0 + 10;
        int y = this.y0 + 12;
        int tw = tabW();
        // Tabs are 53 wide with 3 pixels between them, so five tabs span 5*53+4*3 = 277 pixels,
        // from x0+10 to x0+287, inside the 300-wide frame.
        for (int c = 0; c < 5; c++) {
            int tx = x + c * (tw + 3);
            boolean known = (this.read & (1 << c)) != 0;
            // Hover is only shown on unlocked tabs, matching the only tabs that mouseClicked will
            // accept.
            boolean over = known && GuiStyle.inside(mx, my, tx, y, tw, TAB_H);
            Component label = known
                    ? Component.translatable("murimcraft.farmer_canon." + id(c) + ".tab") : Component.translatable("murimcraft.canon.unread");
            GuiStyle.tab(g, this.font, label, tx, y, tw, TAB_H, c == this.chapter, over, p);
        }

        // 正文页：纸面身 + 纱页条纹 + 乌丝脚线。
        int sx = this.x0 + 12;
        int sy = y + TAB_H + 5;
        int sw = W - 24;
        // With y0 as origin, sy is y0+30, so sh is 226-30-12 = 184 and sw is 276.
        int sh = H - (sy - this.y0) - 12;
        g.fill(sx - 1, sy - 1, sx + sw + 1, sy + sh + 1, 0xFF14100C); // 边
        g.fill(sx, sy, sx + sw, sy + sh, SLIP);
        // One-pixel stripes every 11 pixels; across sw = 276 this draws 26 stripes, at offsets 0
        // through 275.
        for (int i = 0; i < sw; i += 11) { // 竖纱条纹
            g.fill(sx + i, sy, sx + i + 1, sy + sh, SLIP_DARK);
        }
        g.fill(sx, sy + 6, sx + sw, sy + 7, CORD);          // 乌丝脚线
        g.fill(sx, sy + sh - 7, sx + sw, sy + sh - 6, CORD);

        int ix = sx + 12;
        int iy = sy + 12;
        int iw = sw - 24;

        Component head = Component.translatable("murimcraft.farmer_canon." + id(this.chapter) + ".title");
        g.text(this.font, head, sx + (sw - this.font.width(head)) / 2, iy, INK_BLACK, false);
        g.fill(sx + sw / 2 - 30, iy + 11, sx + sw / 2 + 30, iy + 12, INK_SOFT); // 题签下横线
        iy += 18;

        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String para : Component.translatable("murimcraft.farmer_canon." + id(this.chapter) + ".body").getString().split("\n")) {
            // Blank paragraphs become empty lines so that spacing between paragraphs survives the
            // wrap.
            if (para.isBlank()) {
                lines.add(FormattedCharSequence.EMPTY);
            } else {
                lines.addAll(this.font.split(Component.literal(para), iw));
            }
        }
        // Lines that do not fit above the footer band are dropped. With iy = sy+30 and sh = 184,
        // this gives (184-32-30)/10 = 12 lines.
        int maxLines = (sy + sh - 32 - iy) / 10;
        for (int i = 0; i < lines.size() && i < maxLines; i++) { // 段落间空行已在 lines 里，直接平铺
            g.text(this.font, lines.get(i), ix, iy + i * 10, INK_BLACK, false);
        }

        // 该章点亮的联名条件
        StringBuilder lights = new StringBuilder();
        // Collects the condition names whose chapter ordinal matches the shown chapter, separated
        // by ", ". If none match, an empty string is passed to the footer text.
        for (ConvergenceCondition cc : ConvergenceCondition.values()) {
            if (cc.chapter().ordinal() == this.chapter) {
                if (!lights.isEmpty()) {
                    lights.append(", ");
                }
                lights.append(Component.translatable("murimcraft.pill_convergence." + cc.id()).getString());
            }
        }
        int fy = sy + sh - 20;
        g.text(this.font, Component.translatable("murimcraft.canon.lights", lights.toString()), ix, fy, INK_SOFT, false);

        // 联名章：页尾右下角的印章方块。
        int seal = 18;
        int kx = sx + sw - seal - 8;
        int ky = sy + sh - seal - 9;
        // Three nested fills, an outer jade square, a lighter square inset by 2 and a jade square
        // inset by 3, leave a one-pixel light ring inside the seal.
        g.fill(kx, ky, kx + seal, ky + seal, JADE);
        g.fill(kx + 2, ky + 2, kx + seal - 2, ky + seal - 2, 0xFF3E9A72);
        g.fill(kx + 3, ky + 3, kx + seal - 3, ky + seal - 3, JADE);
        Component glyph = Component.literal("藥");
        g.text(this.font, glyph, kx + (seal - this.font.width(glyph)) / 2 + 1, ky + 5, 0xFFE8F4E0, false);
    }

    /** 分签宽度。 */
    private int tabW() {
        return 53;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button 1 can switch tabs; every other button goes straight to the default handling.
        if (event.button() != 1) {
            return super.mouseClicked(event, doubleClick);
        }
        int mx = (int) event.x();
        int my = (int) event.y();
        int x = this.x0 + 10;
        int y = this.y0 + 12;
        int tw = tabW();
        for (int c = 0; c < 5; c++) {
            if ((this.read & (1 << c)) != 0 && GuiStyle.inside(mx, my, x + c * (tw + 3), y, tw, TAB_H)) {
                // The tab sound plays only on an actual change, and clicking the current tab still
                // consumes the click.
                if (this.chapter != c) {
                    UiFx.tab();
                }
                this.chapter = c;
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    private static String id(int chapter) {
        // Assumes chapter is a valid index into CHAPTERS, as the constructor's wrap ensures for
        // the stored chapter.
        return FarmerCanonItem.CHAPTERS.get(chapter);
    }
}
