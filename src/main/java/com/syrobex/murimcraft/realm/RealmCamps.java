package com.syrobex.murimcraft.realm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Camps for holdings: one structure template per faction, pasted once the
 * chunks around the holding are loaded.
 *
 * <p>Holdings still owed a camp are kept in this saved data and tried again
 * as chunks load; a site whose chunks are not all loaded stays owed.</p>
 */
public final class RealmCamps extends SavedData {
    /**
     * One camp: a structure template, pasted with the given processor list.
     * An empty template means no camps for that faction.
     */
    public record Rules(String template, String processors) {
        public static final Rules NONE = new Rules("", "");

        static final Codec<Rules> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("template", "").forGetter(Rules::template),
                Codec.STRING.optionalFieldOf("processors", "").forGetter(Rules::processors)
        ).apply(i, Rules::new));
    }

    private static final Map<String, Rules> CACHE = new ConcurrentHashMap<>();

    public static Rules rules(String faction) {
        return CACHE.computeIfAbsent(faction, f -> RealmRules.section(f, "camp")
                .map(j -> Rules.CODEC.parse(JsonOps.INSTANCE, j)
                        .getOrThrow(m -> new IllegalStateException("realm_rules camp: " + m)))
                .orElse(Rules.NONE));
    }

    public static final Codec<RealmCamps> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.listOf().optionalFieldOf("pending", List.of())
                    .forGetter(c -> List.copyOf(c.pending))
    ).apply(i, RealmCamps::new));

    public static final SavedDataType<RealmCamps> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "realm_camps"),
            RealmCamps::new, CODEC);

    // Keys of holdings still owed a camp, in founding order.
    private final Set<String> pending = new LinkedHashSet<>();

    public RealmCamps() {
    }

    /**
     * Keeps the saved order, since the set is a LinkedHashSet.
     */
    private RealmCamps(List<String> saved) {
        pending.addAll(saved);
    }

    public static RealmCamps get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public void replaceWith(RealmCamps loaded) {
        pending.clear();
        pending.addAll(loaded.pending);
        // Always marks dirty, even when the loaded set is the same as the current one.
        setDirty();
    }

    public boolean waiting(String key) {
        return pending.contains(key);
    }

    /**
     * What a placement attempt did.
     * <ul>
     *   <li>{@code PLACED} — the camp went up.</li>
     *   <li>{@code WAIT} — the chunks are not loaded yet; still owed.</li>
     *   <li>{@code BLOCKED} — another structure sits at the site; no longer
     *       owed.</li>
     *   <li>{@code NONE} — no holding, no camp for the faction, no such
     *       template, or not the overworld.</li>
     * </ul>
     */
    public enum Placed { PLACED, WAIT, BLOCKED, NONE }

    /** Record that this holding is owed a camp; a faction without camps owes nothing. */
    static void owe(MinecraftServer server, Holding h) {
        // Checked before the saved data is loaded, so a faction without camps never dirties it.
        if (rules(h.faction()).template().isBlank()) {
            return;
        }
        RealmCamps data = get(server);
        if (data.pending.add(h.id.key())) {
            data.setDirty();
        }
    }

    /**
     * Paste the holding's camp if its ground is loaded. Never generates
     * chunks: only {@code getChunkNow} is asked.
     */
    public static Placed place(ServerLevel level, RealmLedger ledger, Holding h) {
        if (h == null) {
            return Placed.NONE;
        }
        Placed p = tryPlace(level, ledger, h);
        // Only missing chunks keep the camp owed.
        if (p != Placed.WAIT) {
            get(level.getServer()).forget(h.id.key());
        }
        return p;
    }

    private static Placed tryPlace(ServerLevel level, RealmLedger ledger, Holding h) {
        if (level.dimension() != Level.OVERWORLD) {
            return Placed.NONE;
        }
        Rules r = rules(h.faction());
        if (r.template().isBlank()) {
            return Placed.NONE;
        }
        Optional<StructureTemplate> found = level.getStructureTemplateManager()
                .get(Identifier.parse(r.template()));
        if (found.isEmpty()) {
            return Placed.NONE;
        }
        StructureTemplate template = found.get();

        // The footprint, centred on the holding, plus a one-block margin must be loaded.
        Vec3i size = template.getSize();
        // Centres the footprint: a 9-wide template at x=100 runs from 96 to 104.
        int x0 = h.x - size.getX() / 2;
        int z0 = h.z - size.getZ() / 2;
        int x1 = x0 + size.getX() - 1;
        int z1 = z0 + size.getZ() - 1;
        // The arithmetic shift floors for negative coordinates, so block -1 falls in chunk -1 and
        // not chunk 0.
        for (int cx = (x0 - 1) >> 4; cx <= (x1 + 1) >> 4; cx++) {
            for (int cz = (z0 - 1) >> 4; cz <= (z1 + 1) >> 4; cz++) {
                if (level.getChunkSource().getChunkNow(cx, cz) == null) {
                    return Placed.WAIT;
                }
            }
        }
        int[] heights = new int[9];
        int n = 0;
        for (int sx = 0; sx <= 2; sx++) {
            for (int sz = 0; sz <= 2; sz++) {
                // Samples the corners, edge midpoints and centre: for a 9-wide template the
                // offsets are 0, 4 and 8.
                int x = x0 + sx * (size.getX() - 1) / 2;
                int z = z0 + sz * (size.getZ() - 1) / 2;
                heights[n++] = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // any structure piece just below or above the surface blocks the site
                for (int y : new int[]{heights[n - 1] - 1, heights[n - 1] + 2}) {
                    if (level.structureManager().getStructureWithPieceAt(
                            new BlockPos(x, y, z), s -> true).isValid()) {
                        return Placed.BLOCKED;
                    }
                }
            }
        }
        // the camp stands on the median of the nine surface samples
        Arrays.sort(heights);
        // The template is set one block below the median, sinking its bottom layer into the
        // ground. The median ignores a single odd sample such as a tree stump or a pit.
        BlockPos at = new BlockPos(x0, heights[4] - 1, z0);

        StructurePlaceSettings settings = new StructurePlaceSettings().setIgnoreEntities(true);
        if (!r.processors().isBlank()) {
            level.registryAccess().lookupOrThrow(Registries.PROCESSOR_LIST)
                    .get(ResourceKey.create(Registries.PROCESSOR_LIST, Identifier.parse(r.processors())))
                    .map(holder -> holder.value())
                    .map(StructureProcessorList::list)
                    .ifPresent(list -> list.forEach(settings::addProcessor));
        }
        // flag 2: send the blocks to clients without neighbour updates
        template.placeInWorld(level, at, at, settings, level.getRandom(), 2);

        // The totem is set only when the holding's own chunk is loaded; otherwise the camp still
        // counts as placed.
        LevelChunk start = level.getChunkSource().getChunkNow(h.id.chunkX(), h.id.chunkZ());
        if (start != null) {
            // the totem in the holding's own chunk, and a quest giver beside it
            HoldingTotems.ensure(level, ledger, start).ifPresent(pos -> QuestGivers.ensure(level, h, pos));
        }
        ledger.note("The camp of " + h.name + " stands.");
        return Placed.PLACED;
    }

    /** Chunk hook: tries every owed camp within 48 blocks of the chunk's centre. */
    public static void onChunk(ServerLevel level, RealmLedger ledger, int chunkX, int chunkZ) {
        RealmCamps data = get(level.getServer());
        if (data.pending.isEmpty()) {
            return;
        }
        int cx = chunkX * 16 + 8;
        int cz = chunkZ * 16 + 8;
        // The set is copied first, because place and forget remove keys while the loop runs.
        for (String key : List.copyOf(data.pending)) {
            Holding h = ledger.holdings.get(key);
            if (h == null) {
                data.forget(key);
                continue;
            }
            // A square reach of 48 blocks each way from the chunk's centre, not a circle.
            if (Math.abs(h.x - cx) <= 48 && Math.abs(h.z - cz) <= 48) {
                place(level, ledger, h);
            }
        }
    }

    /**
     * Try every owed camp; those whose ground is not loaded stay owed.
     *
     * @return how many camps went up
     */
    public static int placeLoaded(ServerLevel level, RealmLedger ledger) {
        RealmCamps data = get(level.getServer());
        int n = 0;
        for (String key : List.copyOf(data.pending)) {
            Holding h = ledger.holdings.get(key);
            if (h == null) {
                data.forget(key);
                continue;
            }
            if (place(level, ledger, h) == Placed.PLACED) {
                n++;
            }
        }
        return n;
    }

    private void forget(String key) {
        if (pending.remove(key)) {
            setDirty();
        }
    }
}
