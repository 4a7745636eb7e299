package com.syrobex.murimcraft.living;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.village.city.KaifengLayout;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Where the city's landmarks stand in the world.
 *
 * <p>A landmark is found by its pin if it has one, else from the placed origin
 * of the plan, else from the origin {@link KaifengLayout} derives from the
 * world seed.
 */
public final class KaifengFrame extends SavedData {

    /** The corner of the plan, in world terms, and whether it has been placed. */
    private boolean placed;
    /**
     * Only meaningful while placed is true; otherwise the seed-derived origin is used.
     */
    private int originX;
    private int originZ;
    /** Landmarks pinned to explicit columns, overriding the plan. */
    private final Map<String, BlockPos> moves = new LinkedHashMap<>();
    /** The origin derived from the world seed; not saved. */
    private int[] seeded;

    /** A landmark is stored as a column: x and z only. */
    private static final Codec<BlockPos> COLUMN = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("x").forGetter(Vec3i::getX),
            Codec.INT.fieldOf("z").forGetter(Vec3i::getZ))
            .apply(i, (x, z) -> new BlockPos(x, 0, z)));

    /**
     * Every field is optional, so a missing or empty save loads as unplaced with no pins.
     */
    public static final Codec<KaifengFrame> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("placed", false).forGetter(f -> f.placed),
            Codec.INT.optionalFieldOf("origin_x", 0).forGetter(f -> f.originX),
            Codec.INT.optionalFieldOf("origin_z", 0).forGetter(f -> f.originZ),
            Codec.unboundedMap(Codec.STRING, COLUMN).optionalFieldOf("moves", Map.of())
                    .forGetter(f -> Map.copyOf(f.moves)))
            .apply(i, KaifengFrame::new));

    public static final SavedDataType<KaifengFrame> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "kaifeng_frame"),
            KaifengFrame::new, CODEC);

    public KaifengFrame() {}

    private KaifengFrame(boolean placed, int originX, int originZ, Map<String, BlockPos> moves) {
        this.placed = placed;
        this.originX = originX;
        this.originZ = originZ;
        this.moves.putAll(moves);
    }

    public static KaifengFrame get(net.minecraft.server.MinecraftServer server) {
        KaifengFrame frame = server.overworld().getDataStorage().computeIfAbsent(TYPE);
        // The seed origin is not saved, so it is derived again for every newly loaded frame.
        if (frame.seeded == null) frame.seeded(server.overworld().getSeed());
        return frame;
    }

    /** Derive the fallback origin from the world seed. */
    public KaifengFrame seeded(long worldSeed) {
        this.seeded = KaifengLayout.origin(worldSeed);
        return this;
    }

    public boolean placed() { return placed; }

    public int originX() { return originX; }

    public int originZ() { return originZ; }

    public void setOrigin(int worldX, int worldZ) {
        this.placed = true;
        this.originX = worldX;
        this.originZ = worldZ;
        setDirty();
    }

    /** Pin one landmark to an explicit column, overriding the plan. */
    public void move(String name, int worldX, int worldZ) {
        // A later pin for the same name replaces the earlier one.
        moves.put(name, new BlockPos(worldX, 0, worldZ));
        setDirty();
    }

    /** Drop a pin, returning the landmark to wherever the plan puts it. */
    public void unpin(String name) {
        // Marked dirty only when a pin was actually removed.
        if (moves.remove(name) != null) setDirty();
    }

    /** A landmark's world column, or empty if it is unknown or cannot be placed. */
    public Optional<BlockPos> world(String landmark) {
        BlockPos moved = moves.get(landmark);
        // Pins win over both origins.
        if (moved != null) return Optional.of(moved);
        KaifengAnchors.Anchor a = KaifengAnchors.get(landmark);
        // Unknown names that are not pinned are empty.
        if (a == null) return Optional.empty();
        if (placed) return Optional.of(new BlockPos(
                originX + a.localX(), 0, originZ + a.localZ()));
        // Not placed: fall back to the seed-derived origin.
        if (seeded == null) return Optional.empty();
        // seeded holds two values: index 0 is x, index 1 is z.
        return Optional.of(new BlockPos(seeded[0] + a.localX(), 0, seeded[1] + a.localZ()));
    }

    /** Take another frame's state as this one's own and mark it dirty. */
    public void replaceWith(KaifengFrame other) {
        // The seed-derived origin is kept, since it comes from this world's seed rather than the
        // saved state.
        this.placed = other.placed;
        this.originX = other.originX;
        this.originZ = other.originZ;
        this.moves.clear();
        this.moves.putAll(other.moves);
        setDirty();
    }

    public Map<String, BlockPos> moves() {
        // Callers get an unmodifiable copy, so changes must go through move and unpin to mark the
        // frame dirty.
        return Map.copyOf(moves);
    }

    /** Every landmark name. */
    public List<String> names() {
        return KaifengAnchors.ALL.stream().map(KaifengAnchors.Anchor::name).toList();
    }

}
