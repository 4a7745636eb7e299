// Stand-in for the host (the JourneyMap plug-in API): a plain replacement written from the mod's calls, not the real code.
package journeymap.api.v2.client.util;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.MapPolygonWithHoles;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/** Turns areas into map polygons: each closed outline of the area becomes one polygon (holes are not split out). */
public final class PolygonHelper {
    private PolygonHelper() {
    }

    /**
     * Every outline, a hole's too, comes back as a polygon of its own with no holes, unlike
     * JourneyMap, which nests holes in their hull.
     */
    public static List<MapPolygonWithHoles> createPolygonFromArea(Area area, int y) {
        List<MapPolygonWithHoles> out = new ArrayList<>();
        List<BlockPos> points = new ArrayList<>();
        double[] c = new double[6];
        for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next()) {
            int seg = it.currentSegment(c);
            if (seg == PathIterator.SEG_MOVETO && !points.isEmpty()) {
                out.add(new MapPolygonWithHoles(new MapPolygon(List.copyOf(points)), List.of()));
                points.clear();
            }
            if (seg == PathIterator.SEG_MOVETO || seg == PathIterator.SEG_LINETO) {
                points.add(new BlockPos((int) Math.round(c[0]), y, (int) Math.round(c[1])));
            } else if (seg == PathIterator.SEG_CLOSE && !points.isEmpty()) {
                out.add(new MapPolygonWithHoles(new MapPolygon(List.copyOf(points)), List.of()));
                points.clear();
            }
        }
        if (!points.isEmpty()) {
            out.add(new MapPolygonWithHoles(new MapPolygon(List.copyOf(points)), List.of()));
        }
        return out;
    }

    public static List<MapPolygonWithHoles> createChunksPolygon(List<ChunkPos> chunks, int y) {
        Area area = new Area();
        for (ChunkPos chunk : chunks) {
            area.add(new Area(new Rectangle(chunk.getMinBlockX(), chunk.getMinBlockZ(), 16, 16)));
        }
        return createPolygonFromArea(area, y);
    }
}
