package com.syrobex.murimcraft.dev;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.village.city.CityCatalogue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Capture support for the city-piece {@linkplain CityCatalogue catalogue}. One capture id
 *  ({@code catalogue_<district>[+out][+in]} or {@code showcase_<region>...}) lays a
 *  district's pieces out in rows on a paved pad and yields the camera poses that tour them.
 *  <p>Mobs inside the pad are dropped to the floor and frozen with {@code NoAI} so they
 *  stay out of the frames. */
public final class CatalogueCapture {

    public static final String PREFIX = "catalogue_";
    // Grid layout: origin, gap between pieces in a row, street between rows, row width.
    static final int X0 = 24;
    static final int Z0 = -40;
    static final int GAP = 6;
    static final int STREET = 22;
    static final int ROW_WIDTH = 140;
    // District id of the gate gallery.
    static final String ARCHES = "arches";
    /**
     * A camera pose in world coordinates.
     *
     * @param x camera x
     * @param eye camera eye height
     * @param z camera z
     * @param yaw facing
     * @param pitch up/down
     */
    public record Pose(double x, double eye, double z, float yaw, float pitch) {}

    /** A gate template on the arch strip: footprint, x offset of the passage
     *  centre, north/south z of the passage and the floor and top y of the
     *  opening. */
    record Arch(String template, int w, int d, int h, double ox,
                int zNorth, int zSouth, int floorY, int topY) {}

    static final List<Arch> ARCH_TEMPLATES = List.of(
            new Arch("murimcraft:village/demonic_city/gate", 25, 12, 22, 12.5, 2, 7, 1, 5),
            new Arch("murimcraft:city/core/drum_tower_15x15", 15, 15, 20, 6.5, 1, 14, 1, 4),
            new Arch("murimcraft:city/garrison/gate_house_15x9", 15, 9, 14, 7.5, 1, 7, 1, 4),
            new Arch("murimcraft:city/alliance/garrison_gate_house_15x9", 15, 9, 14, 7.5, 1, 7, 1, 4),
            new Arch("murimcraft:village/alliance_city/gate", 25, 12, 22, 12.5, 2, 7, 1, 5),
            new Arch("murimcraft:seat/gatehouse", 21, 14, 25, 10.5, 5, 13, 1, 6),
            new Arch("murimcraft:site/longquan/gatehouse_s", 15, 7, 16, 7.5, 1, 6, 1, 4));
    static final int ARCH_GAP = 12;
    // Demonic-city halls, one "name w d h" line each.
    static final String CULT = "cult";
    static final List<String> CULT_HALLS = List.of(
            "granary 17 15 14", "warehouse 17 15 12", "magistrate 17 15 11",
            "guild 17 15 15", "temple 15 14 13", "shrine 15 14 10",
            "craft_alchemist 17 15 11", "craft_miller 17 15 10",
            "craft_weaver 17 15 9", "craft_brewer 17 15 11",
            "craft_herbalist 17 15 10", "craft_physician 17 15 12",
            "craft_carpenter 17 15 10");
    // showcase/<region> walks the regional catalogue's own entries, including
    // their authored camera views.
    static final String SHOWCASE = "showcase_";
    static final String REGIONAL =
            "/data/murimcraft/city/regional_catalogue.json";
    // District id of the inn cutaway tour.
    static final String INN_ROOMS = "innrooms";

    /** Regional catalogue pieces of one region ({@code all} for every region);
     *  empty when the resource is missing or unreadable. */
    static List<CityCatalogue.Entry> regional(String region) {
        List<CityCatalogue.Entry> out = new ArrayList<>();
        try (InputStream in = CatalogueCapture.class.getResourceAsStream(REGIONAL)) {
            if (in == null) return out;
            JsonElement root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (JsonElement el : root.getAsJsonObject().getAsJsonArray("pieces")) {
                JsonObject o = el.getAsJsonObject();
                String r = o.get("region").getAsString();
                if (!region.equals("all") && !region.equals(r)) continue;
                Optional<CityCatalogue.View> view = Optional.empty();
                if (o.has("view")) {
                    JsonObject v = o.getAsJsonObject("view");
                    view = Optional.of(new CityCatalogue.View(v.get("x").getAsDouble(), v.get("y").getAsDouble(),
                            v.get("z").getAsDouble(), v.get("yaw").getAsFloat(), v.get("pitch").getAsFloat()));
                }
                out.add(new CityCatalogue.Entry(o.get("id").getAsString(), o.get("template").getAsString(),
                        0, "regional", o.get("piece").getAsString(), List.of(r),
                        o.get("w").getAsInt(), o.get("d").getAsInt(), o.get("h").getAsInt(),
                        List.of("south"), o.get("storeys").getAsInt(), List.of(), List.of(), Optional.empty(),
                        view));
            }
        } catch (IOException | RuntimeException e) {
            Murimcraft.LOGGER.warn("showcase: cannot read {}: {}", REGIONAL, e.toString());
        }
        return out;
    }

    /** Entries of a district: the regional showcase, the demonic-city cult halls
     *  built from {@link #CULT_HALLS}, or the filed catalogue. */
    static List<CityCatalogue.Entry> entries(String district) {
        if (district.startsWith("showcase/")) return regional(district.substring("showcase/".length()));
        if (!district.equals(CULT)) return CityCatalogue.filed(district);
        return CULT_HALLS.stream().map(line -> {
            String[] f = line.split(" ");
            String template = "murimcraft:village/demonic_city/" + f[0];
            return new CityCatalogue.Entry(f[0], template, 0, "cult", f[0], List.of("cult"),
                    Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                    List.of(), 1, List.of(), List.of(), Optional.empty(), Optional.empty());
        }).toList();
    }

    /** A placed piece: the entry and its min corner along X and Z. */
    public record Spot(CityCatalogue.Entry entry, int x, int z) {}

    /** A room of a cutaway: its floor block range x0/z0..x1/z1, the feet y of its
     *  floor and the z of its door. */
    record Room(int x0, int z0, int x1, int z1, int stand, int doorZ) {}

    /** An inn or tavern that is opened above {@code cut} so its rooms can be
     *  seen from above. */
    record Cutaway(String id, String template, int w, int d, int h, int cut,
                   List<Room> rooms) {
        CityCatalogue.Entry entry() {
            return new CityCatalogue.Entry(id, template, 18, "inn",
                    "service:inn", List.of(), w, d, h, List.of("south"), 2,
                    List.of(), List.of("inn"), Optional.empty(), Optional.empty());
        }
    }

    /** Inn cutaways and their rooms. */
    static final List<Cutaway> INNS = List.of(
            new Cutaway("market/inn_13x15", "murimcraft:city/market/inn_13x15", 13, 15, 17, 8, List.of(
                    new Room(1, 2, 2, 5, 6, 6), new Room(4, 2, 5, 5, 6, 6),
                    new Room(7, 2, 11, 5, 6, 6))),
            new Cutaway("market/inn_25x13", "murimcraft:city/market/inn_25x13", 25, 13, 15, 8, List.of(
                    new Room(2, 2, 4, 4, 6, 5), new Room(6, 2, 8, 4, 6, 5),
                    new Room(10, 2, 13, 4, 6, 5), new Room(15, 2, 19, 4, 6, 5),
                    new Room(21, 2, 22, 4, 6, 5))),
            new Cutaway("market/inn_21x21", "murimcraft:city/market/inn_21x21", 21, 21, 14, 8, List.of(
                    new Room(2, 14, 4, 15, 6, 16), new Room(6, 14, 9, 15, 6, 16),
                    new Room(11, 14, 15, 15, 6, 16))),
            new Cutaway("demonic_city/inn", "murimcraft:village/demonic_city/inn", 25, 13, 14, 3, List.of(
                    new Room(13, 2, 15, 4, 1, 5), new Room(17, 2, 18, 4, 1, 5),
                    new Room(20, 2, 21, 4, 1, 5))));

    /** Tavern cutaways, chosen instead of the inns by {@code +tavern}. */
    static final List<Cutaway> TAVERNS = List.of(
            new Cutaway("demonic_village/tavern", "murimcraft:village/demonic_village/poi/tavern", 29, 35, 15, 3,
                    List.of(new Room(3, 29, 6, 31, 1, 28), new Room(8, 29, 10, 31, 1, 28))));

    static List<Cutaway> cutaways(String id) {
        return id.contains("+tavern") ? TAVERNS : INNS;
    }

    private CatalogueCapture() {}

    /** True when the id names the inn-cutaway district. */
    static boolean innRooms(String id) {
        return district(id).equals(INN_ROOMS);
    }

    public static boolean is(String id) {
        return id.startsWith(PREFIX) || id.startsWith(SHOWCASE);
    }

    /** {@code catalogue_<district>…} / {@code showcase_<region>…} -> district or
     *  {@code showcase/<region>} (modifier suffix stripped). */
    static String district(String id) {
        String rest = id.startsWith(SHOWCASE)
                ? "showcase/" + id.substring(SHOWCASE.length())
                : id.substring(PREFIX.length());
        int plus = rest.indexOf('+');
        return plus < 0 ? rest : rest.substring(0, plus);
    }

    public static List<Spot> spots(String id) {
        List<Spot> out = new ArrayList<>();
        // The gate strip ignores the district entries and is laid out from ARCH_TEMPLATES alone,
        // in list order, which archPoses relies on to pair spot i with template i.
        if (district(id).equals(ARCHES)) {
            int x = X0;
            for (Arch a : ARCH_TEMPLATES) {
                out.add(new Spot(new CityCatalogue.Entry(a.template(), a.template(), 0, "arch",
                        "arch", List.of(ARCHES), a.w(), a.d(), a.h(), List.of(), 1, List.of(), List.of(),
                        Optional.empty(), Optional.empty()), x, 0));
                // Gates sit in a single row at z 0, each ARCH_GAP past the previous footprint; the
                // first starts at x 24, the second at 24 + 25 + 12 = 61.
                x += a.w() + ARCH_GAP;
            }
            return out;
        }
        // Rows grow towards +z from Z0; x resets to X0 at each new row.
        int x = X0, z = Z0, rowDepth = 0;
        List<CityCatalogue.Entry> entries = innRooms(id)
                ? cutaways(id).stream().map(Cutaway::entry).toList()
                : entries(district(id));
        for (CityCatalogue.Entry e : entries) {
            // A piece only wraps when the row already holds one, so a piece wider than ROW_WIDTH
            // still gets a row of its own instead of looping; with ROW_WIDTH 140 and X0 24, a
            // piece ending past x 164 starts the next row.
            if (x > X0 && x + e.w() > X0 + ROW_WIDTH) {
                x = X0;
                // Rows advance by the deepest piece so far plus STREET, so no piece of the next
                // row can overlap a deep piece of this one.
                z += rowDepth + STREET;
                rowDepth = 0;
            }
            out.add(new Spot(e, x, z));
            x += e.w() + GAP;
            // The next row starts past this row's deepest piece.
            rowDepth = Math.max(rowDepth, e.d());
        }
        return out;
    }

    /** Per piece: the front view, then the interior view, or the mirrored back
     *  view for cult halls and regional pieces without an authored view.
     *  {@code +out} and {@code +in} narrow the tour to one leg. */
    public static List<Pose> poses(String id) {
        if (innRooms(id)) return cutawayPoses(id);
        if (district(id).equals(ARCHES)) return archPoses(id);
        // Both flags stay true when neither modifier is given; an id with both +in and +out gets
        // no frames at all.
        boolean out = !id.contains("+in"), in = !id.contains("+out");
        List<Pose> poses = new ArrayList<>();
        for (Spot s : spots(id)) {
            CityCatalogue.Entry e = s.entry();
            if (out) poses.add(front(s));
            if (district(id).equals(CULT)
                    || (district(id).startsWith("showcase/") && e.view().isEmpty())) {
                if (in) poses.add(back(s));
                continue;
            }
            // Without +in, only pieces with an authored view get an inside frame.
            if (!in || (e.view().isEmpty() && out)) continue;
            // The piece's authored view relative to its spot; otherwise a generic
            // look in from the south side.
            CityCatalogue.View v = e.view()
                    .orElse(new CityCatalogue.View(e.w() / 2.0, 4.5, e.d() + 2.0, 180f, 30f));
            // View y is taken one block lower, the same feet-to-floor offset the cutaway poses
            // apply with stand - 1.
            poses.add(new Pose(s.x() + v.x(), v.y() - 1, s.z() + v.z(), v.yaw(), v.pitch()));
        }
        return poses;
    }

    /** Per cutaway: an overview from above its south side, then one look down
     *  into each room from beyond its door. */
    static List<Pose> cutawayPoses(String id) {
        List<Pose> poses = new ArrayList<>();
        List<Spot> spots = spots(id);
        // Spots and cutaways share one order because spots builds the inn entries from the same
        // cutaways list, so index i names the same building in both.
        for (int i = 0; i < cutaways(id).size(); i++) {
            Cutaway c = cutaways(id).get(i);
            Spot s = spots.get(i);
            double span = Math.max(c.w(), c.d());
            // The overview stands over the south tenth of the building; for a 15 deep inn at z s,
            // eye z is s + 13.5.
            double eye = s.z() + c.d() * 0.9;
            // Height grows with the larger footprint side: a 13x15 inn cut at 8 gives 8 - 1 + 15 *
            // 0.65 = 16.75.
            poses.add(look(s.x() + c.w() / 2.0, c.cut() - 1 + span * 0.65, eye,
                    s.x() + c.w() / 2.0, c.rooms().get(0).stand() - 1, s.z() + c.d() / 2.0));
            for (Room r : c.rooms()) {
                // Adding 1 centres on the block range, so rooms 1..2 centre at 2.0, not 1.5.
                double cx = s.x() + (r.x0() + r.x1() + 1) / 2.0;
                double cz = s.z() + (r.z0() + r.z1() + 1) / 2.0;
                // Stand outside the door, whichever side of the room it is on.
                double side = r.doorZ() > r.z1() ? 3.5 : -2.5;
                poses.add(look(cx, r.stand() - 1 + 9.5, s.z() + r.doorZ() + side, cx, r.stand() - 1, cz));
            }
        }
        return poses;
    }

    /** Per gate: a view from the south, a low look up at the top of the opening
     *  from just south of the passage, and a view from the north. */
    static List<Pose> archPoses(String id) {
        List<Pose> poses = new ArrayList<>();
        List<Spot> spots = spots(id);
        for (int i = 0; i < spots.size(); i++) {
            // ARCH_TEMPLATES and the spots share one order, so index i is the same gate in both
            // lists.
            Arch a = ARCH_TEMPLATES.get(i);
            Spot s = spots.get(i);
            double x = s.x() + a.ox();
            double ground = a.floorY() - 1;
            // 1.62 is the standing eye height above the ground under the passage; the camera
            // stands 8 blocks south of it and faces north (yaw 180).
            poses.add(new Pose(x, ground + 1.62, s.z() + a.zSouth() + 8, 180f, -6f));
            // Rise is measured to half a block above the top of the opening; for floorY 1 and topY
            // 5 it is 4.5, aimed at from 3.5 blocks away at eye 0.9, about 46 degrees up.
            double rise = a.topY() - a.floorY() + 0.5;
            poses.add(new Pose(x, ground + 0.9, s.z() + a.zSouth() + 3, 180f,
                    (float) -Math.toDegrees(Math.atan2(rise - 0.9, 3.5))));
            poses.add(new Pose(x, ground + 1.62, s.z() + a.zNorth() - 8, 0f, -6f));
        }
        return poses;
    }

    /** Pose at ({@code cx},{@code eye},{@code cz}) aimed at the target point. */
    static Pose look(double cx, double eye, double cz,
                     double tx, double ty, double tz) {
        double dx = tx - cx, dy = ty - eye, dz = tz - cz;
        // Yaw follows Minecraft's convention, 0 facing +z and rising clockwise, so atan2(-dx, dz);
        // a target due north gives 180.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Pitch is negative when looking up, hence the sign flip.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        return new Pose(cx, eye, cz, yaw, pitch);
    }

    /** Three-quarter view from the south-east of the piece, at a distance and
     *  height that grow with its size. */
    static Pose front(Spot s) {
        CityCatalogue.Entry e = s.entry();
        // Tall pieces set the distance by height: a 17 wide, 15 tall hall gives span max(15.3, 21)
        // = 21 and distance max(6, 15.75 + 1.8) = 17.55.
        double span = Math.max(e.w() * 0.9, e.h() * 1.4);
        double dist = Math.max(6.0, span * 0.75 + e.d() * 0.12);
        double cx = s.x() + e.w() / 2.0, cz = s.z() + e.d() / 2.0;
        double ex = cx + dist * 0.42;
        double ez = s.z() + e.d() + dist * 0.82;
        // Eye height is at least 3.5 and rises with both height and footprint, so large flat
        // pieces are still seen from above.
        double eye = Math.max(Math.max(3.5, e.h() * 0.55 + 2.5), Math.max(e.w(), e.d()) * 0.4);
        // Aim at the centre, about a third of the way up.
        double dx = cx - ex, dy = e.h() * 0.35 - eye, dz = cz - ez;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        return new Pose(ex, eye, ez, yaw, pitch);
    }

    /** The front view mirrored through the piece's centre and turned around. */
    static Pose back(Spot s) {
        CityCatalogue.Entry e = s.entry();
        Pose f = front(s);
        double cx = s.x() + e.w() / 2.0, cz = s.z() + e.d() / 2.0;
        // The mirror keeps the same distance and height on the opposite (north-west) side, and the
        // yaw is turned half round to face back at the centre.
        return new Pose(2 * cx - f.x(), f.eye(), 2 * cz - f.z(), f.yaw() + 180f, f.pitch());
    }

    /** One tour frame, clamped to the tour's range. */
    public static Pose pose(String id, int n) {
        List<Pose> p = poses(id);
        // Out-of-range frame numbers clamp to the first or last pose; an empty tour fails here
        // because the index becomes -1.
        return p.get(Math.min(Math.max(n, 0), p.size() - 1));
    }

    public static int frames(String id) { return poses(id).size(); }

    /** Pave and clear the pad, place every piece and freeze the mobs on it.
     *  The pad is laid one below {@code floor}. */
    static void stage(ServerLevel level, int floor, String id) {
        StructureTemplateManager manager = level.getStructureTemplateManager();
        int placed = 0;
        List<String> missing = new ArrayList<>();
        // The pad spans every placed piece plus a street's depth past the last row.
        int maxX = X0, maxZ = Z0, maxH = 20;
        // The gate row sits at z 0 with its north views 8 blocks short of the passage, so its pad
        // starts at -16 rather than Z0.
        int minZ = district(id).equals(ARCHES) ? -16 : Z0;
        for (Spot s : spots(id)) {
            maxH = Math.max(maxH, s.entry().h());
            maxX = Math.max(maxX, s.x() + s.entry().w());
            // 22 extra blocks of depth past each piece leave room for the south-side camera
            // positions.
            maxZ = Math.max(maxZ, s.z() + s.entry().d() + STREET);
        }
        for (int x = X0 - 4; x < maxX + 4; x++) {
            for (int z = Math.min(Z0, minZ) - 4; z < maxZ; z++) {
                // Flag 2 sends the change to clients without block updates, so the pad and the
                // cleared space do not cause neighbours to react.
                level.setBlock(new BlockPos(x, floor - 1, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
                for (int y = floor; y < floor + maxH + 4; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!level.getBlockState(p).isAir()) level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        for (Spot s : spots(id)) {
            Optional<StructureTemplate> template =
                    manager.get(Identifier.parse(s.entry().template()));
            if (template.isEmpty()) {
                missing.add(s.entry().id());
                continue;
            }
            BlockPos at = new BlockPos(s.x(), floor - 1, s.z());
            // The template is placed with its corner one below floor so its own bottom layer
            // replaces the pad; a fixed seed makes any random parts of the template repeat from
            // run to run.
            template.get().placeInWorld(level, at, at, new StructurePlaceSettings(), RandomSource.create(1), 2);
            placed++;
        }
        // Cut the cutaways open above their cut line so the rooms show from above.
        if (innRooms(id)) {
            List<Spot> spots = spots(id);
            for (int i = 0; i < cutaways(id).size(); i++) {
                Cutaway c = cutaways(id).get(i);
                Spot s = spots.get(i);
                for (int x = s.x() - 2; x < s.x() + c.w() + 2; x++) {
                    for (int z = s.z() - 2; z < s.z() + c.d() + 2; z++) {
                        // Everything from the cut line up to two blocks over the roof is removed,
                        // with a two-block margin around the walls.
                        for (int y = floor - 1 + c.cut(); y < floor + c.h() + 2; y++) {
                            BlockPos p = new BlockPos(x, y, z);
                            if (!level.getBlockState(p).isAir()) level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                        }
                    }
                }
            }
        }
        // Freeze the tour: drop mobs onto the floor, then disable their AI.
        AABB tour = new AABB(X0 - 4, floor - 1, Math.min(Z0, minZ) - 4, maxX + 4, floor + maxH + 4, maxZ);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, tour)) {
            // Each mob drops in 1/16-block steps while nothing blocks it, at most 40 steps, which
            // is 2.5 blocks.
            for (int i = 0; i < 40 && level.noCollision(mob, mob.getBoundingBox().move(0, -0.0625, 0)); i++) {
                mob.setPos(mob.getX(), mob.getY() - 0.0625, mob.getZ());
            }
            // The pad is cleared before mobs are found, so mobs that stood on removed blocks are
            // let down before AI is turned off.
            mob.setNoAi(true);
            mob.setDeltaMovement(Vec3.ZERO);
        }
        Murimcraft.LOGGER.info("MURIM_CATALOGUE built district={} placed={} missing={} frames={}",
                district(id), placed, missing, frames(id));
    }
}
