/*
 * Defines a world-generation structure that places either a cult city or the alliance city, chosen
 * by its style. findGenerationPoint asks CitySites for a site in the current chunk and, if one
 * exists, anchors the stub at the site centre on the plan's floor. The stub's piece callback first
 * runs CityTerrain.ensure for that centre and then adds the pieces that pieces returns. pieces
 * turns ground, fabric and ramp specs into terrain pieces and every other spec into a template
 * piece. It then hands each template piece the full set and adds a smuggler tunnel for each den
 * module that gets a route.
 */
package com.syrobex.murimcraft.village.city;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The city structure, for both cult cities and the alliance city.
 */
public final class CityStructure extends Structure {
    /**
     * CODEC builds a cult-style structure and ALLIANCE_CODEC an alliance-style one from the same
     * settings; type() returns the matching structure type for each.
     */
    public static final MapCodec<CityStructure> CODEC = simpleCodec(CityStructure::new);
    public static final MapCodec<CityStructure> ALLIANCE_CODEC =
            simpleCodec(s -> new CityStructure(s, CityStyle.ALLIANCE));

    private final CityStyle style;

    public CityStructure(StructureSettings settings) {
        this(settings, CityStyle.CULT);
    }

    public CityStructure(StructureSettings settings, CityStyle style) {
        super(settings);
        this.style = style;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Either lookup returns an empty Optional for most chunks, and then no stub is made.
        Optional<CitySites.Site> site = style == CityStyle.ALLIANCE
                ? CitySites.allianceAt(
                        context.biomeSource(), context.randomState(), context.seed(), context.chunkPos())
                : CitySites.at(context.biomeSource(), context.randomState(), context.seed(), context.chunkPos());
        return site.map(s -> new GenerationStub(
                new BlockPos(s.centreX(), s.plan().floor(), s.centreZ()),
                (Consumer<StructurePiecesBuilder>) pieces -> {
                    // Terrain is ensured inside the piece callback, before any piece is added,
                    // rather than when the stub is created.
                    CityTerrain.ensure(context.randomState(), context.seed(), s.centreX(), s.centreZ());
                    for (StructurePiece piece : pieces(context.structureTemplateManager(), s.plan(), context.seed(), style)) {
                        pieces.addPiece(piece);
                    }
                }));
    }

    public static List<StructurePiece> pieces(
            StructureTemplateManager templateManager, CityLayout.Plan plan, long worldSeed, CityStyle style) {
        List<StructurePiece> pieces = new ArrayList<>();
        Map<String, CityLayout.Module> modules = CityModules.table();
        String group = plan.group();
        // The accent is hashed from the seed and the plan origin, so every module of one city
        // shares it.
        int chrome = CityPlanner.accent(CityPlanner.mix(worldSeed, plan.originX(), plan.originZ()));
        // Origin plus 208 on each axis, passed to every CityPiece as its reference centre.
        int cx = plan.originX() + 208, cz = plan.originZ() + 208;
        ArrayList<CityLayout.Spec> dens = new ArrayList<>();
        for (CityLayout.Spec spec : CityLayout.specs(plan, modules, worldSeed, style)) {
            switch (spec.kind()) {
                // Plain ground passes 0 as the first argument with no height arrays; ramps below
                // pass 2 to the same class.
                case "ground" ->
                    pieces.add(new CityGround(
                                    0,
                                    plan.originX(),
                                    plan.originZ(),
                                    spec.x(),
                                    spec.z(),
                                    spec.w(),
                                    spec.d(),
                                    spec.floor(),
                                    spec.a(),
                                    spec.b(),
                                    new int[0],
                                    new int[0])
                            .style(style));
                case "fabric" ->
                    pieces.add(new CityFabric(
                                    plan.originX(),
                                    plan.originZ(),
                                    spec.x(),
                                    spec.z(),
                                    spec.w(),
                                    spec.d(),
                                    spec.floor(),
                                    worldSeed,
                                    plan.radius())
                            .style(style));
                case "ramp" -> {
                    // spec.a() indexes plan.ramps(); the ramp's tops array goes to the piece, with
                    // 0 in the b slot.
                    CityLayout.Ramp ramp = plan.ramps().get(spec.a());
                    pieces.add(new CityGround(
                                    2,
                                    plan.originX(),
                                    plan.originZ(),
                                    spec.x(),
                                    spec.z(),
                                    spec.w(),
                                    spec.d(),
                                    spec.floor(),
                                    spec.a(),
                                    0,
                                    ramp.tops(),
                                    new int[0])
                            .style(style));
                }
                default -> {
                    CityLayout.Module m = modules.get(spec.name());
                    int[] pivot = CityLayout.pivot(spec, m);
                    // The module pivot is mapped to world coordinates, and its height is the spec
                    // floor plus the terrace offset at that spot.
                    int py = spec.floor() + CityTerraces.offset(worldSeed, plan.worldX(pivot[0]), plan.worldZ(pivot[1]));
                    // spec.rot() indexes Rotation.values(), so it must lie in 0..3.
                    CityPiece piece = new CityPiece(templateManager, spec.name(), Rotation.values()[spec.rot()],
                            new BlockPos(plan.worldX(pivot[0]), py, plan.worldZ(pivot[1])), group, chrome, style, cx, cz);
                    pieces.add(piece);
                    // 巢穴模块稍后各接一条走私隧道
                    if (spec.name().endsWith("black_path_den_13x15")) dens.add(spec);
                }
            }
        }
        List<CityPiece> modulesPlaced = pieces.stream().filter(p -> p instanceof CityPiece)
                .map(p -> (CityPiece) p).toList();
        // Runs only after every module piece exists, since each piece receives the full list of
        // placed modules.
        for (CityPiece piece : modulesPlaced) piece.keepNeighbours(modulesPlaced);
        if (!dens.isEmpty()) {
            // The full planner layout is built only when the city has at least one den, and a den
            // whose route comes back null gets no tunnel.
            CityPlanner.Layout layout = CityPlanner.of(worldSeed, plan, modules, style);
            for (CityLayout.Spec spec : dens) {
                TunnelRoute route = TunnelRoute.of(plan, layout, spec, modules.get(spec.name()), worldSeed);
                if (route != null) pieces.add(new SmugglerTunnel(route));
            }
        }
        return pieces;
    }

    @Override
    public StructureType<?> type() {
        return style == CityStyle.ALLIANCE ? CityPieces.ALLIANCE_CITY.get() : CityPieces.CITY.get();
    }
}
