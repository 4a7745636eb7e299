package com.syrobex.murimcraft.cultivation.qi;

import com.syrobex.murimcraft.alchemy.SectGardens;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.QiFamily;
import com.syrobex.murimcraft.world.ChunkQi;
import com.syrobex.murimcraft.world.FengShui;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/**
 * What qi the ground around a player holds. Checked in order:
 *
 * <ol>
 *   <li>GROUND OWNED BY A SECT — the owner's signature type ({@link SectGardens#ownerAt}), if it has one.</li>
 *   <li>THE NETHER — {@link QiTypes#DEMONIC}; THE END — {@link QiTypes#NEUTRAL}.</li>
 *   <li>BIOME QI — the first {@code murimcraft:qi/<id>} biome tag that matches gives qi type {@code <id>}.</li>
 *   <li>STORMS — while thundering, on open sky at y=80 or above: a lightning-school disciple gets
 *       {@link #STORM}, anyone else metal qi.</li>
 *   <li>FENG SHUI — the clearly dominant element of the chunk, else {@link QiTypes#NEUTRAL}.</li>
 * </ol>
 *
 * The verdict is CACHED per player for {@link #CACHE_TICKS} while the player stays in the same chunk.
 */
public final class AmbientQi {
    private AmbientQi() {}

    /** How long a cached verdict stays valid, in ticks. */
    static final long CACHE_TICKS = 200L;

    /** Biome qi types in evaluation ORDER — the first matching tag wins. */
    static final List<String> BIOME_TYPES = List.of(
            "resentful", "poison", "plum_blossom", "kunlun_snow", "han_bing", "tide");

    /**
     * Shared between threads, so it is a concurrent map; each tag key is built once per id.
     */
    private static final Map<String, TagKey<Biome>> TAGS = new ConcurrentHashMap<>();

    /** Interned tag for {@code murimcraft:qi/<id>}. */
    private static TagKey<Biome> tag(String id) {
        return TAGS.computeIfAbsent(id, k -> TagKey.create(
                Registries.BIOME,
                Identifier.fromNamespaceAndPath("murimcraft", "qi/" + k)));
    }

    /** One cached verdict: trusted until the player moves chunks or {@link #CACHE_TICKS} pass. */
    private record Cached(Identifier type, Optional<Identifier> owner, long chunk, long at) {}

    /**
     * One entry per player UUID. forget removes it, and nothing else here removes it.
     */
    private static final Map<UUID, Cached> CACHE = new ConcurrentHashMap<>();

    /** Ambient qi type at the player's position. */
    public static Identifier typeAt(ServerPlayer player) {
        return cached(player).type;
    }

    /** The sect owning the ground at the player's position, if any. */
    public static Optional<Identifier> ownerAt(ServerPlayer player) {
        return cached(player).owner;
    }

    private static Cached cached(ServerPlayer player) {
        var level = player.level();
        var pos = player.blockPosition();
        // Packs chunk coordinates into one long; the shift by 4 turns block coordinates into chunk
        // coordinates, so x=-1 gives chunk -1, not 0, because the shift is arithmetic.
        long chunk = ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4);
        long now = level.getGameTime();
        var hit = CACHE.get(player.getUUID());
        // If the game time went backwards, a verdict from before the jump must not look young.
        if (hit != null && hit.chunk == chunk && now - hit.at < CACHE_TICKS && now >= hit.at) return hit;
        // The owner is read fresh on every miss and cached alongside the type, so ownerAt and
        // typeAt always agree for one verdict.
        var owner = SectGardens.ownerAt(level, pos);
        var fresh = new Cached(resolve(level, pos, player, owner), owner, chunk, now);
        CACHE.put(player.getUUID(), fresh);
        return fresh;
    }

    /** Drops the cached verdict for a player. */
    public static void forget(UUID player) { CACHE.remove(player); }

    /** Resolves the ambient qi type, checking the sources in the order listed on the class. */
    static Identifier resolve(ServerLevel level, BlockPos pos, ServerPlayer player, Optional<Identifier> owner) {
        var rules = QiRules.of(level.registryAccess());
        // An owning sect with no entry in sectTypes does not block the checks below; the ground
        // falls through to dimension and biome.
        if (owner.isPresent()) {
            var owned = rules.sectTypes().get(owner.get());
            if (owned != null) return owned;
        }
        if (level.dimension() == Level.NETHER) return QiTypes.DEMONIC;
        if (level.dimension() == Level.END) return QiTypes.NEUTRAL;
        Holder<Biome> biome = level.getBiome(pos);
        // The order of BIOME_TYPES decides ties. A biome carrying several qi tags takes the
        // earliest one.
        for (String type : BIOME_TYPES)
            if (biome.is(tag(type))) return QiTypes.id(type);                  // tag name == type id
        // The sky test uses the block above the player's feet, so standing under any roof cancels
        // storm qi even in a thunderstorm.
        if (level.isThundering() && pos.getY() >= 80 && level.canSeeSky(pos.above())) {
            Optional<Identifier> lightning = CultivationMethods.has(player)
                    ? CultivationMethods.of(player).sect() : Optional.empty();
            return lightning.filter(STORM_SECTS::contains).isPresent() ? STORM : metalStorm();
        }
        // When no element is clearly dominant, the qi stays neutral.
        return fengShui(FengShui.read(level, pos)).map(e -> QiTypes.id(QiFamily.of(e).id())).orElse(QiTypes.NEUTRAL);
    }

    /** Storm qi, drawn by disciples of the lightning schools. */
    static final Identifier STORM = QiTypes.id("azure_thunder");
    static final List<Identifier> STORM_SECTS = List.of(
            QiTypes.id("namgung"),
            QiTypes.id("thunderbolt_hall"));

    private static Identifier metalStorm() { return QiTypes.id(QiFamily.METAL.id()); }

    /**
     * The dominant element must reach at least SLACK× the mean before feng shui tints the ground, so a
     * chunk with near-equal elements stays neutral.
     */
    private static final float SLACK = 1.3f;

    public static Optional<ElementTable.Element> fengShui(ChunkQi qi) {
        // best starts at -1 so the first element always becomes the candidate, even when every
        // energy is zero.
        float total = 0f, best = -1f; ElementTable.Element dominant = null;
        for (var e : ElementTable.Element.values()) {
            float v = qi.energy(e);
            total += v;
            if (v > best) { best = v; dominant = e; }
        }
        // Divides by a fixed 5, the count of elements this assumes.
        float mean = total / 5f;
        // Example: energies 4,1,1,1,3 give total 10 and mean 2; 4 ≥ 2×1.3=2.6, so the first
        // element wins. All-zero or negative totals give no element. On a tie, the element listed
        // first wins, because later ties fail the strict > test.
        return mean > 0f && best >= mean * SLACK ? Optional.ofNullable(dominant) : Optional.empty();
    }
}
