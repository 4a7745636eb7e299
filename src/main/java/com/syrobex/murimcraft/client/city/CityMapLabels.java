package com.syrobex.murimcraft.client.city;

import com.syrobex.murimcraft.client.map.MapCanvas;
import com.syrobex.murimcraft.village.city.names.CityNamesNet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Draws district and street names over the map canvas once zoomed in far
 *  enough; street names only appear at the closer zoom. Labels that would
 *  overlap an already drawn one are skipped. */
public final class CityMapLabels {
    static final double DISTRICTS = 3.0;  // ≤3 blocks/px
    static final double STREETS = 0.9;    // ≤0.9 blocks/px
    static final int PAD = 2;
    static final int REPEAT = 80; // px: same name this close is the same label

    private CityMapLabels() {}

    /**
     * Checks zoom first: above DISTRICTS blocks per pixel nothing is drawn, and streets are only
     * added at STREETS or closer. Districts of each table are placed before its streets, so a
     * district label wins any overlap with that table's streets.
     */
    public static void draw(GuiGraphicsExtractor g, Font font, MapCanvas canvas) {
        double bpp = canvas.bpp();
        if (bpp > DISTRICTS) return;
        // Boxes of all labels drawn this frame, as {left, top, right, bottom} in screen pixels.
        List<int[]> taken = new ArrayList<>();
        List<Drawn> streets = new ArrayList<>();
        for (CityNamesNet.Table t : CityNamesClient.tables()) {
            for (CityNamesNet.DistrictName d : t.districts()) {
                // Capitalise a leading "the " for the label.
                label(g, font, canvas, taken, null,
                    d.en().startsWith("the ") ? "The " + d.en().substring(4) : d.en(),
                    d.x(), d.z(), 0xFFF2DCA0);
            }
            if (bpp > STREETS) continue;
            for (CityNamesNet.StreetName s : t.streets()) {
                // Blank street names get no label and take no space.
                if (!s.en().isBlank()) label(g, font, canvas, taken, streets,
                    s.en(), s.x(), s.z(), 0xFFEFE8DA);
            }
        }
    }

    private record Drawn(String text, int x, int y) {}

    private static void label(GuiGraphicsExtractor g, Font font, MapCanvas canvas,
                              List<int[]> taken, @Nullable List<Drawn> streets,
                              String text, int wx, int wz, int colour) {
        // Anchors on the block centre, so a label sits over the middle of its block rather than
        // its corner.
        int sx = (int) Math.round(canvas.screenX(wx + 0.5));
        int sy = (int) Math.round(canvas.screenY(wz + 0.5));
        if (!canvas.inside(sx, sy)) return;
        // Skip a street name already drawn close by.
        if (streets != null) for (Drawn d : streets) {
            if (d.text.equals(text) && Math.abs(d.x - sx) < REPEAT && Math.abs(d.y - sy) < REPEAT) return;
        }
        int w = font.width(text);
        // A box 10 px tall around sy, widened by PAD on each side of the text.
        int[] box = {sx - w / 2 - PAD, sy - 5, sx + w / 2 + PAD, sy + 5};
        // Labels that would stick out of the canvas are dropped rather than clipped.
        if (box[0] < canvas.left() || box[2] > canvas.left() + canvas.width()
                || box[1] < canvas.top() || box[3] > canvas.top() + canvas.height()) return;
        for (int[] o : taken) {
            // Overlap test with PAD extra spacing, so labels closer than PAD px to each other also
            // count as colliding.
            if (box[0] < o[2] + PAD && o[0] < box[2] + PAD
                    && box[1] < o[3] + PAD && o[1] < box[3] + PAD) return;
        }
        taken.add(box);
        if (streets != null) streets.add(new Drawn(text, sx, sy));
        g.text(font, Component.literal(text), sx - w / 2, sy - 4, colour, true);
    }
}
