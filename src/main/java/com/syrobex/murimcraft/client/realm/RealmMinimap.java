/*
 * Keeps a small map panel framed around the realm overview's dots and draws it each frame. layout
 * must run before draw: it sets shown, the panel origin and the world bounds and scale that px,
 * py, worldX and worldZ share. draw calls land, which first uploads any finished background paint
 * and then starts a new one when the framing moved or newer survey data is old enough, with only
 * one paint in flight. The terrain texture is drawn at the bounds it was painted for, under a
 * grid, the dots, alerts and the view outline. close releases the texture and drops any pending
 * paint.
 */
package com.syrobex.murimcraft.client.realm;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.map.MapPainter;
import com.syrobex.murimcraft.client.map.MapUi;
import com.syrobex.murimcraft.client.map.SurveyClient;
import com.syrobex.murimcraft.realm.RealmAlerts;
import com.syrobex.murimcraft.realm.RealmOverview;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Util;

/**
 * The corner map of the realm table.
 *
 * <p>The terrain background is painted on a worker thread and uploaded as a texture once it is
 * done; the overview dots, alerts and the current view are drawn on top of it.</p>
 */
final class RealmMinimap {
    /**
     * argb is row-major, index i + j * w, and the bounds, scale and survey version record what the
     * texture will show once uploaded.
     */
    private record Painted(int[] argb, int w, int h, double minX, double minZ, double scale, int version) {}

    /** Panel size. */
    static final int W = 116;
    static final int H = 84;

    /** Smallest world span the map shows, and the padding around the dots. */
    private static final double MIN_SPAN = 768;
    private static final double MARGIN = 0.12;
    /** Minimum interval before newer survey data triggers a repaint. */
    static final long REPAINT_MS = 2000;
    private static final int WASH = 0x70101418;

    private int x;
    private int y;
    private int w = W;
    private int h = H;
    private boolean shown;
    private double minX;
    private double minZ;
    private double scale;
    private double texMinX;
    private double texMinZ;
    /**
     * -1 means there is no texture, and MIN_VALUE makes the first survey version compare as new.
     */
    private double texScale = -1;
    private int texVersion = Integer.MIN_VALUE;
    private long paintedAt;
    private DynamicTexture texture;
    private CompletableFuture<Painted> pending;

    boolean shown() {
        return shown;
    }

    boolean inside(double mx, double my) {
        return shown && mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /** Maps a screen position on the map to world coordinates. */
    double worldX(double mx) {
        // Inverse of px: scale is world units per panel pixel, so with x=10, minX=100 and scale=8,
        // mx=20 gives 180.
        return minX + (mx - x) * scale;
    }

    double worldZ(double my) {
        return minZ + (my - y) * scale;
    }

    private int px(double wx) {
        return x + (int) Math.round((wx - minX) / scale);
    }

    private int py(double wz) {
        return y + (int) Math.round((wz - minZ) / scale);
    }

    void layout(int left, int top, RealmOverview o, double[] view) {
        // When hidden, the old bounds and scale stay as they were.
        shown = o != null && !o.dots().isEmpty();
        if (!shown) return;
        x = left;
        y = top;
        // Kind 2 dots only count towards the bounds when there is nothing else.
        double x0 = Double.MAX_VALUE;
        double z0 = Double.MAX_VALUE;
        double x1 = -Double.MAX_VALUE;
        double z1 = -Double.MAX_VALUE;
        for (RealmOverview.Dot d : o.dots()) {
            if (d.kind() == 2) continue;
            x0 = Math.min(x0, d.x());
            z0 = Math.min(z0, d.z());
            x1 = Math.max(x1, d.x());
            z1 = Math.max(z1, d.z());
        }
        // With a non-empty dot list, this holds only when every dot is kind 2.
        if (x0 > x1) {
            for (RealmOverview.Dot d : o.dots()) {
                x0 = Math.min(x0, d.x());
                z0 = Math.min(z0, d.z());
                x1 = Math.max(x1, d.x());
                z1 = Math.max(z1, d.z());
            }
        }
        // Each span is padded by 12% on both sides and held to a minimum, with the Z minimum
        // scaled by h/w to match the panel. Example: spreads of 1000 by 200 give 1240 and about
        // 556, so want = max(10.69, 6.62) = 10.69.
        double spanX = Math.max(MIN_SPAN, (x1 - x0) * (1 + 2 * MARGIN));
        double spanZ = Math.max(MIN_SPAN * h / w, (z1 - z0) * (1 + 2 * MARGIN));
        double want = Math.max(spanX / w, spanZ / h);
        // Keeps the framing while all counted dots still fit and the wanted scale is at most the
        // current one and at least 45% of it; otherwise small dot moves would shift minX, which
        // land compares exactly, and force a repaint.
        boolean keep = scale > 0 && want <= scale && want >= scale * 0.45
                && x0 >= minX && z0 >= minZ
                && x1 <= minX + w * scale && z1 <= minZ + h * scale;
        if (keep) return;
        scale = want;
        minX = (x0 + x1) / 2 - scale * w / 2;
        minZ = (z0 + z1) / 2 - scale * h / 2;
    }

    private void land() {
        // Polling first lets a finished paint update the tex fields before they are compared.
        poll();
        boolean moved = texScale != scale || texMinX != minX || texMinZ != minZ;
        long now = Util.getMillis();
        boolean fresher = texVersion != SurveyClient.version() && now - paintedAt >= REPAINT_MS;
        // A missing texture alone starts a paint, but never while one is pending.
        if (pending != null || !(moved || fresher || texture == null)) return;

        // The texture is painted at the GUI scale, clamped to 1..4, so it has gs pixels per panel
        // pixel.
        int gs = Math.max(1, Math.min(4, Minecraft.getInstance().getWindow().getGuiScale()));
        int pw = w * gs;
        int ph = h * gs;
        // pbpp is world units per texture pixel. The lattice step doubles from 4 until it reaches
        // 1.5 * pbpp, capped at 64: for pbpp 5.35 it goes 4, 8, 16.
        double pbpp = scale / gs;
        int step = 4;
        while (pbpp * 1.5 > step && step < 64) step <<= 1;
        int version = SurveyClient.version();
        // The lattice is sampled here on the calling thread; only the painting runs on the
        // background executor.
        MapPainter.Lattice lattice = MapPainter.lattice(SurveyClient::sample,
                (int) Math.floor(minX), (int) Math.floor(minZ),
                (int) Math.ceil(minX + w * scale), (int) Math.ceil(minZ + h * scale), step);
        // Local copies fix the bounds at submission, so later layout calls do not change what the
        // task paints.
        double fx = minX;
        double fz = minZ;
        double fs = scale;
        // REPAINT_MS is counted from when a paint starts.
        paintedAt = now;
        pending = CompletableFuture.supplyAsync(() ->
                new Painted(MapPainter.paint(lattice, fx, fz, pbpp, pw, ph), pw, ph, fx, fz, fs, version),
                Util.backgroundExecutor());
    }

    private void poll() {
        if (pending == null || !pending.isDone()) return;
        Painted p;
        try {
            // join does not block on a finished future; failure or cancellation surfaces as a
            // RuntimeException.
            p = pending.join();
        } catch (RuntimeException e) {
            Murimcraft.LOGGER.warn("corner map paint failed", e);
            pending = null;
            // Recording the current version stops fresher from retrying until the survey version
            // changes, though a moved view still repaints.
            texVersion = SurveyClient.version();
            return;
        }
        pending = null;
        NativeImage image = new NativeImage(p.w, p.h, false);
        for (int j = 0; j < p.h; j++) {
            for (int i = 0; i < p.w; i++) image.setPixel(i, j, p.argb[i + j * p.w]);
        }
        // The previous texture is closed before it is replaced.
        if (texture != null) texture.close();
        texture = new DynamicTexture(() -> "murimcraft corner map", image);
        texMinX = p.minX;
        texMinZ = p.minZ;
        texScale = p.scale;
        texVersion = p.version;
    }

    void close() {
        if (texture != null) texture.close();
        texture = null;
        texScale = -1;
        // A paint already running is not interrupted; its result is discarded because pending is
        // cleared.
        if (pending != null) pending.cancel(false);
        pending = null;
    }

    void draw(GuiGraphicsExtractor g, RealmOverview o, List<RealmAlerts.Alert> alerts, String faction,
              double[] view, boolean hover, long now) {
        if (!shown) return;
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF101010);
        g.fill(x, y, x + w, y + h, 0xE0181C20);
        // The plain fill stays visible when there is no texture yet.
        land();

        if (texture != null && texScale > 0) {
            // The texture is placed by its own painted bounds through the current mapping, so
            // after a reframe the old image is shifted and scaled until the repaint lands.
            int tx0 = px(texMinX);
            int ty0 = py(texMinZ);
            int tx1 = px(texMinX + w * texScale);
            int ty1 = py(texMinZ + h * texScale);
            g.enableScissor(x, y, x + w, y + h);
            g.blit(texture.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR),
                    tx0, ty0, tx1, ty1, 0f, 1f, 0f, 1f);
            g.disableScissor();
            g.fill(x, y, x + w, y + h, WASH);
        }

        double step = 512;
        // Grid lines fall on multiples of 512 world units from the first one at or above minX,
        // e.g. minX = -700 starts at -512.
        for (double gx = Math.ceil(minX / step) * step; gx < minX + w * scale; gx += step)
            g.fill(px(gx), y, px(gx) + 1, y + h, 0x18EFE8DA);
        for (double gz = Math.ceil(minZ / step) * step; gz < minZ + h * scale; gz += step)
            g.fill(x, py(gz), x + w, py(gz) + 1, 0x18EFE8DA);

        g.enableScissor(x, y, x + w, y + h);
        try {
            int own = MapUi.faction(faction);
            for (RealmOverview.Dot d : o.dots()) {
                int dx = px(d.x());
                int dy = py(d.z());
                // Kinds 0 and 2 are drawn first; kinds 1 and 3 follow in the second loop so they
                // sit on top.
                switch (d.kind()) {
                    case 0 -> {
                        g.fill(dx - 1, dy - 1, dx + 2, dy + 2, 0xFF101010);
                        g.fill(dx - 1, dy - 1, dx + 1, dy + 1, own);
                    }
                    case 2 -> g.fill(dx - 1, dy - 1, dx + 1, dy + 1,
                            (MapUi.faction(d.faction()) & 0x00FFFFFF) | 0xA0000000);
                    default -> { }
                }
            }
            for (RealmOverview.Dot d : o.dots()) {
                int dx = px(d.x());
                int dy = py(d.z());
                if (d.kind() == 1) {
                    g.fill(dx - 3, dy - 3, dx + 4, dy + 4, 0xFFF2DCA0);
                    g.fill(dx - 2, dy - 2, dx + 3, dy + 3, own);
                } else if (d.kind() == 3) {
                    g.fill(dx - 2, dy - 2, dx + 2, dy + 2, 0xFF101010);
                    g.fill(dx - 1, dy - 1, dx + 1, dy + 1, 0xFFEFE8DA);
                }
            }
            // Idle and vote alerts are not marked on the map.
            float pulse = (now % 1200L) / 1200f;
            for (RealmAlerts.Alert a : alerts) {
                if ("idle".equals(a.kind()) || "vote".equals(a.kind())) continue;
                int ax = px(a.x());
                int ay = py(a.z());
                // Over each 1200 ms cycle alpha falls from 240 to about 96, then jumps back.
                int alpha = (int) (240 * (1f - pulse * 0.6f));
                g.fill(ax - 1, ay - 1, ax + 2, ay + 2, (alpha << 24) | 0x00E0302A);
            }
            // view holds world bounds as {minX, minZ, maxX, maxZ}; the outline is kept at least 3
            // pixels wide and tall.
            int vx0 = px(view[0]);
            int vy0 = py(view[1]);
            int vx1 = px(view[2]);
            int vy1 = py(view[3]);
            int vw = Math.max(3, vx1 - vx0);
            int vh = Math.max(3, vy1 - vy0);
            g.outline(vx0, vy0, vw, vh, 0xC0EFE8DA);
        } finally {
            // The scissor is disabled even if drawing throws.
            g.disableScissor();
        }
        // The border is highlighted while hover is set.
        g.outline(x, y, w, h, hover ? 0xFFF2DCA0 : 0xFF050407);
    }
}
