package com.syrobex.murimcraft.client.war;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.realm.RealmViewSync;
import com.syrobex.murimcraft.war.EnemySightings;
import com.syrobex.murimcraft.war.SectMates;
import com.syrobex.murimcraft.war.WarAtlas;
import com.syrobex.murimcraft.war.WarMapSync;
import com.syrobex.murimcraft.war.WarRouteOptions;
import com.syrobex.murimcraft.war.WarSelection;
import com.syrobex.murimcraft.war.WarSurface;
import com.syrobex.murimcraft.war.WarTableView;
import com.syrobex.murimcraft.war.WarToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.Util;

/**
 * Client-side cache of the war table: the last view and survey the server sent, and where the
 * view is currently centred.
 */
public final class WarMapClient {
    public static long revision;
    public static int homeX;
    public static int homeZ;
    /** Bumped on every full sync, when the old survey is dropped. */
    public static int homeSerial;
    public static List<WarToken> tokens = List.of();

    /**
     * The continent cell the view is centred on. NaN until {@link #follow} is called, which means
     * "stay with the table".
     */
    public static double viewX = Double.NaN;
    public static double viewZ = Double.NaN;

    /** How many continent cells the view spans; {@link #follow} keeps it between 1 and 64. */
    public static double span = 9.0;
    /**
     * The merged cells: the streamed {@link RealmViewSync} cells where it covers the ground, the
     * table's own cells elsewhere.
     */
    public static List<WarTableView.Cell> cells = List.of();
    public static List<WarTableView.WarLine> wars = List.of();

    // Below is cached state from the last view this client opened

    public static List<SectMates.Mate> mates = List.of();

    public static List<EnemySightings.Seen> seen = List.of();

    /** Which sect to draw when it is not the viewer's own; blank for your own. */
    public static String viewerOverride = "";

    /** The route options on offer, and the one chosen. */
    public static volatile WarRouteOptions routes;
    public static volatile String routeChoice = "march";

    /** What the sect has clicked on the table, if anything. */
    public static WarSelection selection = WarSelection.NONE;

    public static int surveyMinX, surveyMaxX, surveyMinZ, surveyMaxZ;

    private static final Map<Long, WarAtlas.Sample> CHUNKS = new HashMap<>();

    private WarMapClient() {}

    /** Caches the view's cells, wars, mates and sightings; a null view clears them. */
    public static void show(WarTableView view) {
        baseCells = view == null ? List.of() : List.copyOf(view.cells());
        wars = view == null ? List.of() : List.copyOf(view.wars());
        mates = view == null ? List.of() : List.copyOf(view.mates());
        seen = view == null ? List.of() : List.copyOf(view.seen());
        merge();
    }

    /** Lay the streamed realm over the table's cells and tokens. */
    public static void realm(RealmViewSync sync) {
        realm = sync;
        merge();
    }

    /** The streamed realm picture, when one has arrived. */
    public static RealmViewSync realm() {
        return realm;
    }

    /** Rebuild {@link #cells}{@code /}{@link #tokens} from the table frame and the streamed picture. */
    private static void merge() {
        if (realm == null) {
            cells = baseCells;
            tokens = baseTokens;
            return;
        }
        // Realm cells go first and table cells are added only where the realm gives no cover, so a
        // cell never comes from both sources.
        ArrayList<WarTableView.Cell> merged = new ArrayList<>(realm.cells());
        for (WarTableView.Cell c : baseCells) {
            // Tokens follow the same rule below, so an army never shows twice.
            if (!realm.covers(c.x(), c.z())) merged.add(c); // where the stream answered, the stream is truer
        }
        ArrayList<WarToken> mergedTokens = new ArrayList<>(realm.tokens());
        for (WarToken t : baseTokens) {
            if (!realm.covers(t.cellX(), t.cellZ())) mergedTokens.add(t);
        }
        cells = List.copyOf(merged);
        tokens = List.copyOf(mergedTokens);
    }

    /** The table frame's cells — the fallback for ground the streamed picture does not cover. */
    private static List<WarTableView.Cell> baseCells = List.of();
    /** The table frame's armies — for ground the streamed picture does not cover. */
    private static List<WarToken> baseTokens = List.of();
    /** The streamed realm picture, or null before one arrives. */
    private static RealmViewSync realm;

    private static long lastViewLog;

    /** Centre of the view; the table's home cell until {@link #follow} is called. */
    public static double centreX() {
        // The +0.5 puts the centre in the middle of the home cell and not on its corner.
        return Double.isNaN(viewX) ? homeX + 0.5 : viewX;
    }

    public static double centreZ() {
        return Double.isNaN(viewZ) ? homeZ + 0.5 : viewZ;
    }

    /** Move the view's centre and span. */
    public static void follow(double centreX, double centreZ, double cellsAcross) {
        // Asking for 0 or for 200 cells gives 1 or 64; the centre itself is never clamped.
        double width = Math.clamp(cellsAcross, 1.0, 64.0);
        long now = Util.getMillis();
        viewX = centreX;
        viewZ = centreZ;
        span = width;
        String line = String.format(Locale.ROOT,
                "MURIM_REALM_VIEW centre=%.2f,%.2f span=%.2f cells", viewX, viewZ, span);
        // At most once a second, and only when the line changed
        if (!line.equals(lastViewLine) && now - lastViewLog > 1_000) {
            lastViewLog = now;
            lastViewLine = line;
            Murimcraft.LOGGER.info(line);
        }
    }

    private static String lastViewLine = "";

    /** Width in cells of the holdings capture pass. */
    public static final int CAPTURE_HOLDINGS_SPAN = 32;

    /** The theatre view, shifted to sit around the table's home cell. */
    public static WarTableView captureTheatre() {
        // The theatre is shifted by home-4, which puts its origin four cells west and north of
        // home.
        return WarTableView.theatre().shifted(homeX - 4, homeZ - 4);
    }


    /**
     * The home theatre plus a pass beside it filled with seeded holdings, each owned by a real
     * sect, so the owners' banners can be captured.
     */
    public static WarTableView captureHoldings() {
        WarTableView theatre = captureTheatre();
        ArrayList<WarTableView.Cell> cells = new ArrayList<>(theatre.cells());
        HashSet<Long> taken = new HashSet<>();
        // Cells with labels are keyed as x in the high 32 bits and z in the low 32 bits, so
        // negative z cannot spill into x.
        for (WarTableView.Cell c : cells) if (!c.label().isEmpty()) taken.add(
                ((long) c.x() << 32) ^ (c.z() & 0xFFFFFFFFL));
        // Real owners, weighted toward the demon sect.
        String[] owners = {
            "murimcraft:heavenly_demon", "murimcraft:heavenly_demon", "murimcraft:heavenly_demon",
            "murimcraft:shaolin", "murimcraft:wudang", "murimcraft:kunlun",
            "murimcraft:emei", "murimcraft:namgung", "murimcraft:mount_hua"};
        String[] names = {"Black Wind", "Red Cliff", "Jade Spring", "Iron Gate",
                          "Willow Ford", "Crane Hill", "Ash Valley", "Pine Hollow"};
        int ox = captureHoldingsX(), z0 = homeZ;
        final int half = 16;
        // The pass covers 32 by 32 cells (CAPTURE_HOLDINGS_SPAN), dx and dz running from -16 to 15
        // around captureHoldingsX and homeZ.
        for (int dx = -half; dx < half; dx++) for (int dz = -half; dz < half; dz++) {
            int x = ox + dx, z = z0 + dz;
            if (taken.contains(((long) x << 32) ^ (z & 0xFFFFFFFFL))) continue;
            // The hash is deterministic per cell, so every capture seeds the same holdings.
            int h = (x * 73856093) ^ (z * 19349663);
            h ^= h >>> 13; h *= 0x5bd1e995; h ^= h >>> 15;
            // Keep about 60% of the pass, and every cell near its centre
            if (Math.floorMod(h, 100) >= 60 && (Math.abs(dx) > 3 || Math.abs(dz) > 3)) continue;
            int r = Math.floorMod(h >>> 8, 100);
            // Tiers by r are: 0-39 outpost, 40-74 village, 75-89 town, 90-97 city, 98-99 palace.
            String tier = r < 40 ? "outpost" : r < 75 ? "village" : r < 90 ? "town" : r < 98 ? "city" : "palace";
            // Different bit ranges of h choose the owner, tier and name, so the three choices vary
            // apart from one another.
            String owner = owners[Math.floorMod(h >>> 4, owners.length)];
            String label = names[Math.floorMod(h >>> 16, names.length)]
                    + " " + Character.toUpperCase(tier.charAt(0)) + tier.substring(1);
            cells.add(new WarTableView.Cell(x, z, label, owner, false, tier));
        }
        return theatre.withCells(cells);
    }

    /** The centre column of the holdings pass, east of home. */
    public static int captureHoldingsX() {
        // With a span of 32 and a half of 16, a centre 12 east of home makes the pass overlap the
        // theatre; cells with labels are skipped so as not to duplicate them.
        return homeX + 12;
    }

    /** Cell at a grid position, or null if there is none. */
    public static WarTableView.Cell cellAt(int x, int z) {
        // This is a linear scan over the merged cells and returns the first cell that matches.
        for (WarTableView.Cell cell : cells) {
            if (cell.x() == x && cell.z() == z) return cell;
        }
        return null;
    }

    /** Whether a table has been heard from this session. */
    public static boolean received;

    /** Take a survey sync; a full sync drops the old survey first. */
    public static void apply(WarMapSync sync) {
        received = true;
        if (sync.full()) {
            // The serial and survey are reset before the new samples are read in, so a full sync
            // never keeps chunks from an older home.
            homeSerial++;
            CHUNKS.clear();
            surveyMaxZ = 0;
            surveyMinZ = 0;
            surveyMaxX = 0;
            surveyMinX = 0;
        }
        revision = sync.revision();
        homeX = sync.homeX();
        homeZ = sync.homeZ();
        // The tokens are replaced on every sync, full or not, and merged again right away so that
        // tokens keep step with the realm stream.
        baseTokens = List.copyOf(sync.tokens());
        merge();
        for (WarAtlas.Sample s : sync.samples()) {
            CHUNKS.put(WarAtlas.key(s.cx(), s.cz()), s);
            int x0 = s.cx() << 4, z0 = s.cz() << 4;
            // Bounds stay zero after a full sync, so max <= min marks an empty survey; the first
            // chunk has to set all four bounds rather than take min/max with zero.
            if (surveyMaxX <= surveyMinX) { // empty survey: the first chunk sets the bounds
                surveyMinX = x0;
                surveyMaxX = x0 + 16;
                surveyMinZ = z0;
                surveyMaxZ = z0 + 16;
                continue;
            }
            surveyMinX = Math.min(surveyMinX, x0);
            surveyMaxX = Math.max(surveyMaxX, x0 + 16);
            surveyMinZ = Math.min(surveyMinZ, z0);
            surveyMaxZ = Math.max(surveyMaxZ, z0 + 16);
        }
    }

    public static boolean hasSurvey() {
        // A zero revision counts as no survey, even when chunks are present.
        return revision != 0 && surveyMaxX > surveyMinX && surveyMaxZ > surveyMinZ;
    }

    /** Surveyed colour at one block, or -1 where nothing was streamed. */
    public static int sampleColor(int x, int z) {
        WarAtlas.Sample s = CHUNKS.get(WarAtlas.key(x >> 4, z >> 4));
        if (s == null || s.stride() <= 0) return -1;
        // Columns hold a height byte then a colour byte per sample, in x-major order. With stride
        // 4, dim is 4, and block (5, 9) in its chunk reads sample (1, 2), so the colour sits at
        // (1*4+2)*2+1 = 13.
        int stride = s.stride(), dim = 16 / stride;
        int cx = (x & 0xF) / stride, cz = (z & 0xF) / stride;
        byte[] cols = s.columns();
        int p = (cx * dim + cz) * 2 + 1;
        // A columns array shorter than dim*dim*2 returns -1 here rather than throwing.
        if (p < 0 || p >= cols.length) return -1;
        return WarSurface.tint(cols[p] & 0xFF);
    }

    /** Raw map colour index at one block, or -1; {@link #sampleColor} is the tinted form. */
    public static int sampleMapColor(int x, int z) {
        WarAtlas.Sample s = CHUNKS.get(WarAtlas.key(x >> 4, z >> 4));
        if (s == null || s.stride() <= 0) return -1;
        int stride = s.stride(), dim = 16 / stride;
        int cx = (x & 0xF) / stride, cz = (z & 0xF) / stride;
        byte[] cols = s.columns();
        int p = (cx * dim + cz) * 2 + 1;
        if (p < 0 || p >= cols.length) return -1;
        return cols[p] & 0xFF;
    }

    /** Cheap content key over the revision and the number of surveyed chunks. */
    public static int hashSurvey() {
        // Two surveys with the same revision and chunk count give the same key, even when chunk
        // contents differ.
        return (int) (revision * 31L + CHUNKS.size());
    }

    /** Surveyed height at one block, or -1 where nothing was streamed. */
    public static int sampleHeight(int x, int z) {
        WarAtlas.Sample s = CHUNKS.get(WarAtlas.key(x >> 4, z >> 4));
        if (s == null || s.stride() <= 0) return -1;
        int stride = s.stride(), dim = 16 / stride;
        int cx = (x & 0xF) / stride, cz = (z & 0xF) / stride;
        byte[] cols = s.columns();
        // The height byte is the even slot of each pair; see sampleColor.
        int p = (cx * dim + cz) * 2;
        if (p < 0 || p >= cols.length) return -1;
        return cols[p] & 0xFF;
    }

    /** Colour at a block: the survey where streamed, else the coarse surface colour. */
    public static int color(int x, int z) {
        int sampled = sampleColor(x, z);
        return sampled == -1 ? WarSurface.coarseColor(x, z) : sampled;
    }

    /** Height at a block: the survey where streamed, else the coarse surface height. */
    public static int height(int x, int z) {
        // The lookup is done inline rather than through sampleHeight, because -1 is also a value
        // that colour and height lookups return.
        WarAtlas.Sample s = CHUNKS.get(WarAtlas.key(x >> 4, z >> 4));
        if (s == null || s.stride() <= 0) return WarSurface.coarseHeight(x, z);
        int stride = s.stride(), dim = 16 / stride;
        int cx = (x & 0xF) / stride, cz = (z & 0xF) / stride;
        byte[] cols = s.columns();
        int p = (cx * dim + cz) * 2;
        // Heights are read as unsigned, so they run from 0 to 255.
        return p >= 0 && p < cols.length ? (cols[p] & 0xFF) : WarSurface.coarseHeight(x, z);
    }
}
