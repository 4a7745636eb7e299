package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.site.LibraryShelvesProcessor;
import com.syrobex.murimcraft.war.WarTableSpots;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.common.world.PieceBeardifierModifier;

/** One template module placed as part of a city. */
public final class CityPiece extends TemplateStructurePiece implements PieceBeardifierModifier {
    /**
     * Template name as given: bare names resolve under the demonic city folder, names with a colon
     * are full identifiers.
     */
    private final String module;
    /**
     * Group the module was placed under; together with the module name it decides whether the
     * palace gets library shelves.
     */
    private final String group;
    /** This module's own building level, used as the beardifier's flat plateau. */
    private final int floor;
    /** 0 plain, 1 soul lanterns and red banners, 2 black wool in place of red. */
    private final int accent;
    /**
     * Palette used for repainting and foundations; the cult style is the default and is not
     * written to the save.
     */
    private final CityStyle style;
    /**
     * City centre coordinates, passed to the style processor and the foundation repaint as offsets
     * from the centre; only saved for non-cult styles.
     */
    private final int centreX;
    private final int centreZ;

    public CityPiece(StructureTemplateManager manager, String module, Rotation rotation, BlockPos pivot, String group) {
        // Accent 0 means no lantern, banner or wool swaps.
        this(manager, module, rotation, pivot, group, 0);
    }

    public CityPiece(StructureTemplateManager manager, String module, Rotation rotation, BlockPos pivot, String group, int accent) {
        // Defaults to the cult style with a centre of 0, 0, which only matters for styles that use
        // the centre.
        this(manager, module, rotation, pivot, group, accent, CityStyle.CULT, 0, 0);
    }

    public CityPiece(StructureTemplateManager manager, String module, Rotation rotation, BlockPos pivot, String group,
                     int accent, CityStyle style, int centreX, int centreZ) {
        super(CityPieces.MODULE.get(), 0, manager, id(module), id(module).toString(),
                settings(module, rotation, group, style, centreX, centreZ), pivot);
        this.module = module;
        this.group = group;
        // The pivot's y is taken as the building level, so the pivot must already sit on the
        // intended floor.
        this.floor = pivot.getY();
        this.accent = accent;
        this.style = style;
        this.centreX = centreX;
        this.centreZ = centreZ;
        // Must run after the fields are set, because the width of the margin depends on the module
        // name.
        grow();
    }

    public CityPiece(StructureTemplateManager manager, CompoundTag tag) {
        // The place settings are rebuilt from the same tags the fields read below, so the
        // processors match the ones used when the piece was first created.
        super(CityPieces.MODULE.get(), tag, manager, id ->
                settings(tag.getStringOr("CityModule", ""),
                        tag.read("CityRotation", Rotation.LEGACY_CODEC).orElseThrow(),
                        tag.getStringOr("CityGroup", ""),
                        CityStyle.byName(tag.getStringOr("CityStyle", "cult")),
                        tag.getIntOr("CityCX", 0), tag.getIntOr("CityCZ", 0)));
        this.module = tag.getStringOr("CityModule", "");
        this.group = tag.getStringOr("CityGroup", "");
        // Falls back to the template's y when the tag is absent, which matches the value the
        // placing constructor uses.
        this.floor = tag.getIntOr("CityFloor", templatePosition.getY());
        this.accent = tag.getIntOr("CityAccent", 0);
        // The neighbour footprints are restored before grow runs, so clearing after a reload still
        // skips them.
        this.keep = tag.getIntArray("CityKeep").orElse(new int[0]);
        // An absent style tag reads as cult, which matches the save rule of writing the style only
        // for other palettes.
        this.style = CityStyle.byName(tag.getStringOr("CityStyle", "cult"));
        this.centreX = tag.getIntOr("CityCX", 0);
        this.centreZ = tag.getIntOr("CityCZ", 0);
        grow();
    }

    /** Bare names resolve inside the demonic city's template folder; namespaced names are used as they are. */
    public static Identifier id(String module) {
        // For example, "palace" resolves to murimcraft:village/demonic_city/palace, while
        // "minecraft:foo" is parsed as written.
        return module.indexOf(':') >= 0 ? Identifier.parse(module)
                : Identifier.fromNamespaceAndPath("murimcraft", "village/demonic_city/" + module);
    }

    private static StructurePlaceSettings settings(String module, Rotation rotation, String group, CityStyle style,
                                                    int centreX, int centreZ) {
        StructurePlaceSettings s = new StructurePlaceSettings()
                .setRotation(rotation)
                .setIgnoreEntities(false)
                .setFinalizeEntities(true)
                .addProcessor(JigsawReplacementProcessor.INSTANCE);
        // Alliance cities repaint the templates; only the cult palace gets library shelves.
        if (style == CityStyle.ALLIANCE)
            s.addProcessor(new CityStyleProcessor(centreX, centreZ, cult(module)));
        // Only the module named exactly "palace" in group "cult_palace" qualifies; any other
        // palace gets no shelves.
        if (cultLibrary(module, group))
            s.addProcessor(new LibraryShelvesProcessor(
                    Identifier.fromNamespaceAndPath("murimcraft", "heavenly_demon")));
        return s;
    }

    /** Bare names are the cult city's own modules. */
    static boolean cult(String module) {
        // Any name containing a colon counts as foreign, even when its namespace is murimcraft.
        return module.indexOf(':') < 0;
    }

    /** Whether this module is the cult palace that holds the library. */
    public static boolean cultLibrary(String module, String group) {
        return "palace".equals(module) && "cult_palace".equals(group);
    }

    /** The module's own name, without its group directory (e.g. {@code palace}). */
    private String base() {
        // With no slash, lastIndexOf returns -1, so the whole name is returned; for example,
        // "walls/wall_corner" gives "wall_corner".
        return module.substring(module.lastIndexOf('/') + 1);
    }

    /** The palette this piece was built with. */
    public CityStyle style() {
        return style;
    }

    /**
     * Widens the box so the clearing and foundation passes reach around and
     * below the module; walls and gates get a wider margin.
     */
    private void grow() {
        // The box grows 64 blocks up and down so the clearing and foundation loops, which run up
        // to 64 blocks from the floor, fall inside the chunks this piece is asked to post-process.
        int halo = fort() ? 8 : 1;
        this.boundingBox = new BoundingBox(
                boundingBox.minX() - halo, boundingBox.minY() - 64, boundingBox.minZ() - halo,
                boundingBox.maxX() + halo, boundingBox.maxY() + 64, boundingBox.maxZ() + halo);
    }

    /** Catalogue kinds that count as homes. */
    private static final java.util.Set<String> HOME_KINDS = java.util.Set.of(
            "house", "shack", "tenement", "siheyuan", "townhouse");

    /**
     * Filled lazily by foot(); placeSettings and templatePosition must not change after the first
     * call.
     */
    private BoundingBox footCache;

    /**
     * Home modules are placed without their template entities at two of three
     * positions, picked by a hash of the template position.
     */
    private boolean quiet() {
        // A module counts as a home if its name matches these names or its catalogue entry has a
        // home kind; the catalogue is scanned on every call.
        boolean home = module.startsWith("house") || module.equals("townhouse") || module.equals("hanok")
                || CityModules.catalogue().stream()
                        .anyMatch(e -> e.name().equals(module) && HOME_KINDS.contains(e.kind()));
        if (!home) return false;
        // Hashing the position keeps the choice stable between chunks and reloads, so every chunk
        // of one module agrees.
        long h = CityOutline.hash(templatePosition.asLong(), 61);
        // floorMod keeps the result in the range 0 to 2 even for a negative hash; only 0 keeps the
        // entities, so about one home in three has them.
        return Math.floorMod(h, 3) != 0;
    }

    /** Walls and gates. */
    private boolean fort() {
        return base().startsWith("wall") || base().startsWith("gate");
    }

    /** This module's footprint in the world, under its actual rotation and pivot. */
    public BoundingBox foot() {
        BoundingBox f = footCache;
        if (f == null) footCache = f = template.getBoundingBox(placeSettings, templatePosition);
        return f;
    }

    /** Footprints of neighbouring modules, four ints each (minX, minZ, maxX, maxZ). */
    private int[] keep = new int[0];

    /** Records the footprints of modules touching or next to this one, so clearing leaves them alone. */
    void keepNeighbours(java.util.List<CityPiece> pieces) {
        BoundingBox foot = foot();
        java.util.ArrayList<Integer> out = new java.util.ArrayList<>();
        for (CityPiece other : pieces) {
            if (other == this) continue;
            BoundingBox f = other.foot();
            // Footprints that are further away than one block in x or z are skipped; touching or
            // diagonal neighbours are kept.
            if (f.maxX() < foot.minX() - 1 || f.minX() > foot.maxX() + 1
                    || f.maxZ() < foot.minZ() - 1 || f.minZ() > foot.maxZ() + 1) continue;
            out.add(f.minX()); out.add(f.minZ()); out.add(f.maxX()); out.add(f.maxZ());
        }
        // Flattened to a plain int array so it can be stored directly as the CityKeep tag.
        keep = out.stream().mapToInt(Integer::intValue).toArray();
    }

    private boolean kept(int wx, int wz) {
        // The check i + 3 < length ignores a truncated trailing group, for example from a
        // malformed save.
        for (int i = 0; i + 3 < keep.length; i += 4)
            if (wx >= keep[i] && wx <= keep[i + 2] && wz >= keep[i + 1] && wz <= keep[i + 3]) return true;
        return false;
    }

    public String module() {
        return module;
    }

    public BlockPos templatePos() {
        return templatePosition;
    }

    public String group() {
        return group;
    }

    public int floor() {
        return floor;
    }

    @Override
    public BoundingBox getBeardifierBox() {
        // A flat box at floor level under the module's whole footprint.
        BoundingBox foot = template.getBoundingBox(placeSettings, templatePosition);
        // The box is one block high at the floor, so the beardifier levels the terrain to the
        // floor under the whole footprint.
        return new BoundingBox(foot.minX(), floor, foot.minZ(), foot.maxX(), floor, foot.maxZ());
    }

    @Override
    public TerrainAdjustment getTerrainAdjustment() {
        // No vanilla terrain adjustment; the beardifier box above and postProcess shape the ground
        // instead.
        return TerrainAdjustment.NONE;
    }

    @Override
    public int getGroundLevelDelta() {
        return 0;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        super.addAdditionalSaveData(context, tag);
        tag.putString("CityModule", module);
        tag.putString("CityGroup", group);
        tag.putInt("CityFloor", floor);
        tag.putInt("CityAccent", accent);
        if (keep.length > 0) tag.putIntArray("CityKeep", keep);
        // Only styles other than the cult's need these.
        if (style != CityStyle.CULT) {
            tag.putString("CityStyle", style.key());
            tag.putInt("CityCX", centreX);
            tag.putInt("CityCZ", centreZ);
        }
        tag.store("CityRotation", Rotation.LEGACY_CODEC, getRotation());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos reference) {
        net.minecraft.core.Vec3i size = template.getSize();
        // This is the template's own footprint, not the widened boundingBox.
        BoundingBox foot = template.getBoundingBox(placeSettings, templatePosition);

        // Clear terrain above the floor over the footprint and a one-block border,
        // skipping border cells covered by a neighbour's footprint.
        int beside = 1;
        // Capped at the level's top so the loops never address blocks above the world.
        int sky = Math.min(level.getMaxY(), floor + 64);
        // Every loop is clamped to clip, so each call only touches the chunk being generated.
        for (int wx = Math.max(clip.minX(), foot.minX() - beside); wx <= Math.min(clip.maxX(), foot.maxX() + beside); wx++)
            for (int wz = Math.max(clip.minZ(), foot.minZ() - beside); wz <= Math.min(clip.maxZ(), foot.maxZ() + beside); wz++) {
                boolean inside = wx >= foot.minX() && wx <= foot.maxX() && wz >= foot.minZ() && wz <= foot.maxZ();
                // Footprint cells are always cleared; border cells are cleared only when no
                // neighbour's footprint covers them.
                if (inside || !kept(wx, wz)) {
                    // Walls and gates only clear their border from ten blocks above the floor.
                    int y0 = inside || !fort() ? floor + 1 : floor + 10;
                    for (int y = y0; y <= sky; y++) {
                        BlockPos p = new BlockPos(wx, y, wz);
                        // Only blocks that CityGround treats as terrain are removed, so blocks
                        // already placed by other pieces remain.
                        if (CityGround.terrain(level.getBlockState(p)))
                            level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        // Foundation under the footprint, down to the first block that isn't replaceable.
        for (int wx = Math.max(clip.minX(), foot.minX()); wx <= Math.min(clip.maxX(), foot.maxX()); wx++)
            for (int wz = Math.max(clip.minZ(), foot.minZ()); wz <= Math.min(clip.maxZ(), foot.maxZ()); wz++) {
                // The perimeter ring uses bricks, the interior plain stone.
                boolean edge = wx == foot.minX() || wx == foot.maxX() || wz == foot.minZ() || wz == foot.maxZ();
                // Goes at most 64 blocks down, matching the box widened by grow.
                for (int y = floor - 1; y > floor - 1 - 64; y--) {
                    BlockPos p = new BlockPos(wx, y, wz);
                    // Stops at the world's bottom or at the first solid block, so a floor already
                    // on ground gets no fill.
                    if (y <= level.getMinY() || !CityGround.replaceable(level.getBlockState(p))) break;
                    BlockState fill = (style == CityStyle.ALLIANCE
                            ? (edge ? net.minecraft.world.level.block.Blocks.STONE_BRICKS : net.minecraft.world.level.block.Blocks.POLISHED_DIORITE)
                            : (edge ? net.minecraft.world.level.block.Blocks.POLISHED_BLACKSTONE_BRICKS : net.minecraft.world.level.block.Blocks.BLACKSTONE)
                    ).defaultBlockState();
                    // Only non-alliance foundations take the style's repaint.
                    BlockState painted = (style == CityStyle.ALLIANCE) ? null
                            : style.repaint(fill, wx - centreX, wz - centreZ);
                    // A null repaint falls back to the plain fill block.
                    level.setBlock(p, painted == null ? fill : painted, 2);
                }
            }

        // Placement is clipped to the current chunk; placeSettings is shared, so this is set again
        // on every call.
        placeSettings.setBoundingBox(clip);
        // Decided per call, but the hash makes every chunk of one module reach the same answer.
        placeSettings.setIgnoreEntities(quiet());
        template.placeInWorld(level, templatePosition, reference, placeSettings, random, 2);
        // Runs after the template is placed, because it rewrites the template's own lanterns,
        // banners and wool.
        accent(level, clip, foot);
        WarTableSpots.stamp(level, module, placeSettings.getMirror(), placeSettings.getRotation(), templatePosition, clip);
        WarTableSpots.stampStructure(level, id(module), placeSettings.getMirror(), placeSettings.getRotation(), templatePosition, clip);

        // Clear terrain still standing above the template's height.
        int top = floor + size.getY();
        for (int wx = Math.max(clip.minX(), foot.minX()); wx <= Math.min(clip.maxX(), foot.maxX()); wx++)
            for (int wz = Math.max(clip.minZ(), foot.minZ()); wz <= Math.min(clip.maxZ(), foot.maxZ()); wz++)
                for (int y = top; y <= sky; y++) {
                    BlockPos p = new BlockPos(wx, y, wz);
                    if (CityGround.terrain(level.getBlockState(p)))
                        level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
                }

    }

    /**
     * Applies the accent to cult modules: 1 turns lanterns into soul lanterns and
     * black wall banners into red ones, 2 turns red wool black.
     */
    private void accent(WorldGenLevel level, BoundingBox clip, BoundingBox foot) {
        // Accents only apply to the cult palette; alliance cities ignore them.
        if (accent == 0 || style != CityStyle.CULT) return;
        int top = floor + template.getSize().getY();
        for (int wx = Math.max(clip.minX(), foot.minX()); wx <= Math.min(clip.maxX(), foot.maxX()); wx++)
            for (int wz = Math.max(clip.minZ(), foot.minZ()); wz <= Math.min(clip.maxZ(), foot.maxZ()); wz++)
                for (int y = floor; y <= top; y++) {
                    BlockPos p = new BlockPos(wx, y, wz);
                    BlockState state = level.getBlockState(p);
                    // The hanging and facing properties are copied so the swapped block keeps its
                    // orientation.
                    if (accent == 1 && state.is(net.minecraft.world.level.block.Blocks.LANTERN))
                        level.setBlock(p, net.minecraft.world.level.block.Blocks.SOUL_LANTERN.defaultBlockState()
                                .setValue(LanternBlock.HANGING, state.getValue(LanternBlock.HANGING)), 2);
                    else if (accent == 1 && state.is(net.minecraft.world.level.block.Blocks.WALL_BANNER.black()))
                        level.setBlock(p, net.minecraft.world.level.block.Blocks.WALL_BANNER.red().defaultBlockState()
                                .setValue(WallBannerBlock.FACING, state.getValue(WallBannerBlock.FACING)), 2);
                    else if (accent == 2 && state.is(net.minecraft.world.level.block.Blocks.WOOL.red()))
                        level.setBlock(p, net.minecraft.world.level.block.Blocks.WOOL.black().defaultBlockState(), 2);
                }
    }

    /**
     * Data markers are ignored on purpose; the markers are left as the template gives them.
     */
    @Override
    protected void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random,
                                    BoundingBox box) {
    }
}
