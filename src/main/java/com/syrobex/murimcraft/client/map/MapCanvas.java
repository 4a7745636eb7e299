package com.syrobex.murimcraft.client.map;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.syrobex.murimcraft.Murimcraft;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Util;

/**
 * What the map screen sees of the world: a pannable, zoomable mapping from
 * world coordinates to screen pixels, and the texture actually drawn.
 *
 * <p><i>What</i> a pixel means belongs to {@link MapPainter}; the samples it
 * is painted from come from {@link SurveyClient}. The canvas paints a margin
 * around the view off the render thread, and stretches the last texture over
 * the view until its scale, its extent or the survey version call for a
 * fresh paint.
 *
 * <p>Zooming is an exponential glide in log scale; the anchored point stays
 * under the cursor while it runs.
 *
 * <p>All state belongs to the render thread.
 */
public final class MapCanvas {
    /** A paint never asks for more pixels than this per side. */
    private static final int MAX_PIXELS = 1400;
    /** Fewest blocks per pixel: the closest the view goes. */
    private static final double MIN_BPP = 0.25;
    /**
     * Most blocks per pixel that framing or looking may set. Wheel zoom is
     * bounded by {@link #maxAllowedBpp} instead.
     */
    private static final double MAX_BPP = 64.0;

    /** A finished paint, waiting for the render thread to upload it. */
    private record Painted(int[] argb, int w, int h, double x0, double z0, double bpp, int version) { }

    // ── the view ─────────────────────────────────────────────────────────────

    /** The world coordinate rendered at the control centre. */
    private double centerX, centerZ;
    /** Blocks per pixel CURRENTLY on screen … */
    private double bpp = 4;
    /** … and per pixel the view is gliding toward. */
    private double targetBpp = 4;
    /** The screen point that stays under the cursor while the scale glides. */
    private double anchorSx = Double.NaN;
    /**
     * With anchorSx, the screen point and the world point it showed when the wheel turned;
     * meaningful only while anchorSx is not NaN.
     */
    private double anchorSy;
    private double anchorWx;
    private double anchorWz;

    /**
     * Wheel zoom clamps targetBpp to these bounds; frame widens the upper one to leave room to
     * zoom out past the framed span.
     */
    private double minAllowedBpp = MIN_BPP;
    private double maxAllowedBpp = MAX_BPP;

    /** The control's last known rectangle, in the menu's scaled GUI space. */
    private int x, y, w, h;

    /**
     * Zero until the first frame, when animate assumes a 16 ms step instead of measuring one.
     */
    private long lastNanos;
    /** Whether there is anywhere sensible to look yet. */
    private boolean framed;

    // ── the texture ──────────────────────────────────────────────────────────

    private DynamicTexture texture;
    /** Superseded textures, closed only after the GUI submits commands using them. */
    private final List<DynamicTexture> retired = new ArrayList<>();
    /** What the texture actually covers, and how. */
    private double texX0, texZ0, texBpp;
    private int texW, texH;
    /**
     * Starts below any version, so the first texture is always treated as stale and a paint
     * starts.
     */
    private int texVersion = Integer.MIN_VALUE;
    /** The paint in flight, if any. */
    private CompletableFuture<Painted> pending;

    public boolean framed() {
        return framed;
    }

    // ── framing and navigation ───────────────────────────────────────────────

    /** Frames the given span of the world, with a margin. */
    public void frame(double minX, double minZ, double maxX, double maxZ) {
        centerX = (minX + maxX) / 2;
        centerZ = (minZ + maxZ) / 2;
        // Scale that fits the span in the control less 16 pixels of margin; e.g. a 1000-block span
        // in a 266-pixel control gives 1000 / 250 = 4 blocks per pixel.
        double fit = Math.max((maxX - minX) / Math.max(16, w - 16), (maxZ - minZ) / Math.max(16, h - 16));
        bpp = targetBpp = Math.clamp(fit, MIN_BPP, MAX_BPP);
        // Lets wheel zoom reach 2.5 times the framed scale, and never less than 8 blocks per
        // pixel.
        maxAllowedBpp = Math.max(bpp * 2.5, 8.0);
        anchorSx = Double.NaN;
        framed = true;
    }

    /** Where the control sits on screen. */
    public void layout(int screenLeft, int screenTop, int screenWidth, int screenHeight) {
        x = screenLeft;
        y = screenTop;
        // At least 16 pixels per side, so the divisors in frame never fall below zero or one
        // pixel.
        w = Math.max(16, screenWidth);
        h = Math.max(16, screenHeight);
    }

    public int left() {
        return x;
    }

    public int top() {
        return y;
    }

    public int width() {
        return w;
    }

    public int height() {
        return h;
    }

    public double bpp() {
        return bpp;
    }

    public boolean inside(double sx, double sy) {
        return sx >= x && sy >= y && sx < x + w && sy < y + h;
    }

    /** Maps a world coordinate to this GUI's screen space. */
    public double screenX(double wx) {
        return x + w / 2.0 + (wx - centerX) / bpp;
    }

    public double screenY(double wz) {
        return y + h / 2.0 + (wz - centerZ) / bpp;
    }

    public double worldX(double sx) {
        return centerX + (sx - x - w / 2.0) * bpp;
    }

    public double worldZ(double sy) {
        return centerZ + (sy - y - h / 2.0) * bpp;
    }

    /** A drag: moves the view with the pointer. */
    public void pan(double dxGui, double dyGui) {
        centerX -= dxGui * bpp;
        centerZ -= dyGui * bpp;
        // A drag cancels any glide anchor, or the glide would pull the view back under the old
        // anchor.
        anchorSx = Double.NaN;
    }

    /** A wheel notch about a screen point — the point the pointer owns stays put. */
    public void zoomAt(double sx, double sy, double steps) {
        // Each notch scales by 1.25: one notch in gives 0.8 times the blocks per pixel, one out
        // gives 1.25 times.
        double factor = Math.pow(1.25, -steps);
        // Compounds on the target, not the current scale, so fast notches add up while the glide
        // catches up.
        targetBpp = Math.clamp(targetBpp * factor, minAllowedBpp, maxAllowedBpp);
        anchorSx = sx;
        anchorSy = sy;
        anchorWx = worldX(sx);
        anchorWz = worldZ(sy);
    }

    /** Positions the view at explicit world coordinates and scale. */
    public void look(double wx, double wz, double blocksPerPixel) {
        centerX = wx;
        centerZ = wz;
        bpp = targetBpp = Math.clamp(blocksPerPixel, MIN_BPP, MAX_BPP);
        anchorSx = Double.NaN;
        framed = true;
    }

    /** Positions the view at explicit world coordinates, keeping the scale. */
    public void centreOn(double wx, double wz) {
        centerX = wx;
        centerZ = wz;
        anchorSx = Double.NaN;
    }

    /** Zooms about the control's centre. */
    public void zoomCenter(double steps) {
        zoomAt(x + w / 2.0, y + h / 2.0, steps);
    }

    // ── drawing ──────────────────────────────────────────────────────────────

    /** The frame: glide, upload whatever painted, then stretch the texture over the view. */
    public void draw(GuiGraphicsExtractor g) {
        animate();
        pollPainted();

        // The texture is painted in physical pixels, so the scale is divided by the GUI scale; it
        // is at least 1 so the division is well defined.
        int guiScale = Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
        double vx0 = worldX(x), vz0 = worldZ(y);
        double vx1 = worldX(x + w), vz1 = worldZ(y + h);
        // Ask the survey for the visible area.
        SurveyClient.want(SurveyClient.Source.SCREEN,
                (int) Math.floor(vx0), (int) Math.floor(vz0),
                (int) Math.ceil(vx1), (int) Math.ceil(vz1));

        // Background under and around the texture.
        g.fill(x, y, x + w, y + h, 0xFF24202A);

        // Only one paint runs at a time; a view that changes meanwhile is repainted after the
        // paint in flight lands.
        if (needsPaint(guiScale, vx0, vz0, vx1, vz1) && pending == null) {
            startPaint(guiScale, vx0, vz0, vx1, vz1);
        }

        if (texture == null) return;

        // Stretch the texture from the pixels it was painted for to where
        // they now fall on screen, cropped to the control.
        double sx0 = screenX(texX0), sy0 = screenY(texZ0);
        double sx1 = screenX(texX0 + texW * texBpp), sy1 = screenY(texZ0 + texH * texBpp);
        // The destination is rounded inward to whole pixels and cropped to the control; the UVs
        // below pick the matching sub-rectangle of the texture.
        int cx0 = (int) Math.max(x, Math.ceil(sx0)), cy0 = (int) Math.max(y, Math.ceil(sy0));
        int cx1 = (int) Math.min(x + w, Math.floor(sx1)), cy1 = (int) Math.min(y + h, Math.floor(sy1));
        // Nothing of the texture falls inside the control.
        if (cx1 <= cx0 || cy1 <= cy0) return;

        float u0 = (float) ((cx0 - sx0) / (sx1 - sx0));
        float u1 = (float) ((cx1 - sx0) / (sx1 - sx0));
        float v0 = (float) ((cy0 - sy0) / (sy1 - sy0));
        float v1 = (float) ((cy1 - sy0) / (sy1 - sy0));
        g.blit(texture.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR),
                cx0, cy0, cx1, cy1, u0, u1, v0, v1);
    }

    /** Glides the scale towards its target, keeping the anchored point pinned. */
    private void animate() {
        long now = Util.getNanos();
        // Frame time is capped at 0.1 s so a stall doesn't jump the glide in one step.
        double dt = lastNanos == 0 ? 0.016 : Math.min(0.1, (now - lastNanos) / 1e9);
        lastNanos = now;

        // Snaps once within 0.01% of the target, so the exponential glide ends.
        if (Math.abs(bpp - targetBpp) < 1e-4 * targetBpp) {
            bpp = targetBpp;
            return;
        }
        // logarithmic, so zooming in and out glide alike
        double t = 1 - Math.exp(-dt * 14);
        bpp = Math.exp(Math.log(bpp) + (Math.log(targetBpp) - Math.log(bpp)) * t);
        if (!Double.isNaN(anchorSx)) {
            // Recomputes the centre so the anchored world point stays at the anchored screen point
            // at the new scale.
            centerX = anchorWx - (anchorSx - x - w / 2.0) * bpp;
            centerZ = anchorWz - (anchorSy - y - h / 2.0) * bpp;
        }
    }

    // ── painting ─────────────────────────────────────────────────────────────

    private boolean needsPaint(int guiScale, double vx0, double vz0, double vx1, double vz1) {
        if (texture == null) return true;
        // the survey data changed since the texture was painted
        if (texVersion != SurveyClient.version()) return true;
        // texture resolution too far from what the view wants
        double want = bpp / guiScale;
        // Repaints when the texture is over 1.6 times coarser than wanted (unless already below
        // 0.5 blocks per pixel), or over 2.2 times finer; the gap between these keeps small zooms
        // on the same texture.
        if ((texBpp > want * 1.6 && texBpp > 0.5) || texBpp < want / 2.2) return true;
        // the view reaches past the texture
        double tx1 = texX0 + texW * texBpp, tz1 = texZ0 + texH * texBpp;
        return vx0 < texX0 || vz0 < texZ0 || vx1 > tx1 || vz1 > tz1;
    }

    private void startPaint(int guiScale, double vx0, double vz0, double vx1, double vz1) {
        // paint a margin on every side, so small pans ride the existing texture
        double spanX = vx1 - vx0, spanZ = vz1 - vz0;
        // 35% margin each side, so the painted span is 1.7 times the view.
        double px0 = vx0 - spanX * 0.35, pz0 = vz0 - spanZ * 0.35;
        double pspanX = spanX * 1.7, pspanZ = spanZ * 1.7;

        // Resolution never goes finer than 0.5 blocks per pixel.
        double rbpp = Math.max(MIN_BPP * 2, bpp / guiScale);
        int pw = (int) Math.ceil(pspanX / rbpp), ph = (int) Math.ceil(pspanZ / rbpp);
        if (Math.max(pw, ph) > MAX_PIXELS) {
            // Coarsens evenly so the longer side lands at MAX_PIXELS; e.g. 2800 wide becomes 1400
            // at twice the blocks per pixel.
            rbpp *= Math.max(pw, ph) / (double) MAX_PIXELS;
            pw = (int) Math.ceil(pspanX / rbpp);
            ph = (int) Math.ceil(pspanZ / rbpp);
        }
        // lattice spacing in blocks: the smallest power of two from 4 up to 64
        // that is at least one and a half pixel pitches
        int step = 4;
        while (step < (int) Math.ceil(rbpp * 1.5) && step < 64) step <<= 1;

        // The version is read before sampling, so data arriving during the paint leaves the
        // texture stale and causes another paint.
        int version = SurveyClient.version();
        // Sampled here on the render thread; only the painting from the lattice runs in the
        // background.
        MapPainter.Lattice lattice = MapPainter.lattice(SurveyClient::sample,
                (int) Math.floor(px0), (int) Math.floor(pz0),
                (int) Math.ceil(px0 + pspanX), (int) Math.ceil(pz0 + pspanZ), step);
        // A side is never zero pixels, so the image always has at least one pixel.
        int fw = Math.max(1, pw), fh = Math.max(1, ph);
        double fx0 = px0, fz0 = pz0, fb = rbpp;
        pending = CompletableFuture.supplyAsync(() ->
                new Painted(MapPainter.paint(lattice, fx0, fz0, fb, fw, fh), fw, fh, fx0, fz0, fb, version),
                Util.backgroundExecutor());
    }

    private void pollPainted() {
        // Textures retired by the previous poll have had a frame for their submitted draws, so
        // they can be closed now.
        for (DynamicTexture old : retired) old.close();
        retired.clear();
        if (pending == null || !pending.isDone()) return;
        Painted painted;
        try {
            painted = pending.join();
        } catch (RuntimeException e) {
            Murimcraft.LOGGER.warn("map paint failed", e);
            pending = null;
            // Take this version as painted, so a failing paint is not
            // retried every frame merely because the version differs.
            texVersion = SurveyClient.version();
            return;
        }
        pending = null;

        NativeImage image = new NativeImage(painted.w(), painted.h(), false);
        for (int j = 0; j < painted.h(); j++) {
            for (int i = 0; i < painted.w(); i++) {
                image.setPixel(i, j, painted.argb()[i + j * painted.w()]);
            }
        }
        // The old texture may still be used by draws already submitted;
        // it is closed on the next poll.
        if (texture != null) retired.add(texture);
        // Image row-major: index i + j * w is pixel (i, j).
        texture = new DynamicTexture(() -> "murimcraft map", image);
        texX0 = painted.x0();
        texZ0 = painted.z0();
        texBpp = painted.bpp();
        texW = painted.w();
        texH = painted.h();
        texVersion = painted.version();
    }

    public void close() {
        for (DynamicTexture old : retired) old.close();
        retired.clear();
        if (texture != null) texture.close();
        texture = null;
        // Cancelling does not stop a paint already running; its result is dropped because pending
        // is cleared.
        if (pending != null) pending.cancel(false);
        pending = null;
    }
}
