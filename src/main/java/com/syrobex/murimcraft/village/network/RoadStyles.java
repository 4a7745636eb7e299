package com.syrobex.murimcraft.village.network;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.world.geo.Frontier;
import com.syrobex.murimcraft.world.geo.Geography;
import com.syrobex.murimcraft.world.geo.OuterRealm;
import com.syrobex.murimcraft.world.geo.Province;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.jspecify.annotations.Nullable;

/**
 * The block library for the datapack road styles.
 *
 * Everything here deals in <em>what blocks</em> a road is built of.
 *
 * ## Pick stability
 * A region's style has to be the same answer every time it is asked, so choice
 * works from a <em>priority integer, never a weight</em>:
 * <ul>
 *   <li>A <strong>region</strong> is the native realm, the central prefecture, the
 *       waste, or else the frontier territory.</li>
 *   <li>A <strong>style</strong> is held by its priority, ties going to the smaller
 *       identifier. A fallback style is used only when no style covers the region.</li>
 * </ul>
 */
public final class RoadStyles {
	private RoadStyles() {
	}

	/** The nine native realms, in the order of {@link OuterRealm}. */
	public static final List<String> REALM_KEYS = List.of("ice_palace", "shadow_cult", "east_sea", "serpent_cult",
			"beast_palace", "blood_cult", "budala", "tianshan", "waste");

	/** The central prefectures, in the order of {@link Province}. */
	public static final List<String> PROVINCE_KEYS = java.util.Arrays.stream(Province.values())
			.map(p -> p.name().toLowerCase(java.util.Locale.ROOT)).toList();

	public static final String CULT = "tianshan";

	/**
	 * The region {@code (x, z)} is painted in. The native realm where there is one,
	 * then the central prefecture, then the waste, otherwise the frontier territory.
	 */
	public static String region(long seed, int x, int z) {
		// A negative cover means no native realm here; otherwise it indexes REALM_KEYS in
		// OuterRealm order.
		int realm = OuterRealm.cover(seed, x, z);
		if (realm >= 0) {
			return REALM_KEYS.get(realm);
		}
		// Inside the central map the prefecture decides.
		if (Geography.inMap(seed, x, z)) {
			return PROVINCE_KEYS.get(Geography.province(seed, x, z).ordinal());
		}
		// Where the waste is open it wins over the frontier territory.
		if (OuterRealm.wasteOpen(seed, x, z) >= 0.5) {
			return "waste";
		}
		return REALM_KEYS.get(Frontier.territory(seed, x, z));
	}

	/**
	 * The style covering {@code key} with the highest priority, ties going to the
	 * smaller identifier; otherwise the smallest fallback style, or {@code null}.
	 */
	public static @Nullable Identifier pick(Map<Identifier, RoadStyle> styles, String key) {
		Identifier best = null;
		Identifier fallback = null;
		// Integer.MIN_VALUE lets the first covering style win even at the lowest priority; a later
		// style at MIN_VALUE then loses unless its identifier is smaller.
		int priority = Integer.MIN_VALUE;
		for (Map.Entry<Identifier, RoadStyle> e : styles.entrySet()) {
			RoadStyle s = e.getValue();
			// Fallback styles are tracked before the cover test, so a fallback style that covers
			// nothing can still be returned when no style covers the key.
			if (s.fallback() && (fallback == null || e.getKey().toString().compareTo(fallback.toString()) < 0)) {
				fallback = e.getKey();
			}
			if (!s.covers(key)) {
				continue;
			}
			// Skips lower priorities and equal priorities whose identifier is not smaller; best is
			// non-null whenever priority equals a real style's value, so the string compare is
			// reached only after a first match.
			if (s.priority() < priority
					|| s.priority() == priority && e.getKey().toString().compareTo(best.toString()) >= 0) {
				continue;
			}
			best = e.getKey();
			priority = s.priority();
		}
		return best != null ? best : fallback;
	}

	/** The resolved blocks of one style at one tier. */
	public static final class Palette {
		public final BlockState[] deck;
		public final BlockState[] slab;
		public final BlockState[] edging;
		public final BlockState[] shoulder;
		public final BlockState edgingSlab;
		public final BlockState footing;
		public final BlockState bridge;
		public final BlockState bridgeSlab;
		public final BlockState pier;
		public final BlockState railing;
		public final @Nullable BlockState lining;
		public final @Nullable BlockState arch;
		public final @Nullable BlockState tunnelLight;
		public final @Nullable BlockState post;
		public final @Nullable BlockState light;
		public final @Nullable BlockState parapet;
		public final @Nullable BlockState banner;
		public final int lampHeight;
		public final int lampSpacing;

		Palette(RoadStyle.Palette p) {
			deck = mix(p.deck());
			slab = mix(p.slab());
			// A style without its own edging reuses the deck array, so edges then look like the
			// deck.
			edging = p.edging().map(RoadStyles::mix).orElse(deck);
			// An empty shoulder array has length zero, so pick on it would divide by zero; callers
			// must check the length first.
			shoulder = p.shoulder().map(RoadStyles::mix).orElse(new BlockState[0]);
			// Without an edging slab the first slab of the mix is used, so the slab mix must not
			// be empty.
			edgingSlab = p.edgingSlab().map(RoadStyles::block).orElse(slab[0]);
			footing = block(p.footing());
			bridge = block(p.bridge().deck());
			bridgeSlab = block(p.bridge().slab());
			pier = block(p.bridge().pier());
			railing = block(p.bridge().railing());
			lining = p.tunnel().map(t -> block(t.lining())).orElse(null);
			arch = p.tunnel().map(t -> block(t.arch())).orElse(null);
			tunnelLight = p.tunnel().map(t -> block(t.light())).orElse(null);
			post = p.lamp().map(l -> block(l.post())).orElse(null);
			light = p.lamp().map(l -> block(l.light())).orElse(null);
			lampHeight = p.lamp().map(RoadStyle.Lamp::height).orElse(0);
			lampSpacing = p.lamp().map(RoadStyle.Lamp::spacing).orElse(0);
			parapet = p.parapet().map(RoadStyles::block).orElse(null);
			banner = p.banner().map(RoadStyles::block).orElse(null);
		}

		public BlockState surface(boolean edge, BlockPos p) {
			return RoadStyles.pick(edge ? edging : deck, p);
		}

		public BlockState half(boolean edge, BlockPos p) {
			return edge ? edgingSlab : RoadStyles.pick(slab, p);
		}

		/**
		 * Lamps need both blocks and a positive spacing; a zero spacing from a missing lamp turns
		 * them off.
		 */
		public boolean lamps() {
			return post != null && light != null && lampSpacing > 0;
		}

		/** Adds the deck, slab, edging and bridge surface blocks to {@code out}. */
		void blocks(Set<Block> out) {
			for (BlockState[] a : List.of(deck, slab, edging)) {
				for (BlockState s : a) {
					out.add(s.getBlock());
				}
			}
			for (BlockState s : new BlockState[]{edgingSlab, bridge, bridgeSlab}) {
				out.add(s.getBlock());
			}
		}
	}

	/** The road styles of one registry, with their palettes and a per-region pick cache. */
	public static final class Snapshot {
		final @Nullable Registry<RoadStyle> registry;
		final Map<Identifier, RoadStyle> styles = new HashMap<>();
		final Map<Identifier, Palette[]> palettes = new HashMap<>();
		final Map<String, Identifier> byRegion = new ConcurrentHashMap<>();

		Snapshot(@Nullable Registry<RoadStyle> registry) {
			this.registry = registry;
			if (registry != null) {
				for (var e : registry.entrySet()) {
					styles.put(e.getKey().identifier(), e.getValue());
				}
			}

			// The set starts from the base deck so base blocks survive the filter below whatever
			// the styles say.
			Set<Block> blocks = new java.util.HashSet<>(Decks.BASE);
			for (var e : styles.entrySet()) {
				Palette[] tiers = new Palette[RoadTier.values().length];
				for (RoadTier t : RoadTier.values()) {
					tiers[t.ordinal()] = new Palette(e.getValue().palette(t));
					tiers[t.ordinal()].blocks(blocks);
				}
				palettes.put(e.getKey(), tiers);
			}
			// Natural ground and wood never count as deck, unless they are part of the base deck.
			blocks.removeIf(b -> !Decks.BASE.contains(b)
					&& (WorldRoads.naturalGround(b.defaultBlockState()) || b.defaultBlockState().is(BlockTags.PLANKS)
							|| b.defaultBlockState().is(BlockTags.WOODEN_SLABS)));
			// Each new snapshot replaces the global deck set, so the last registry loaded decides
			// what roads may replace.
			Decks.all = java.util.Collections.unmodifiableSet(blocks);
		}

		/**
		 * The palette of the style with this identifier for the tier, or {@code null}
		 * when no such style is loaded.
		 */
		public @Nullable Palette byId(Identifier id, RoadTier tier) {
			Palette[] p = palettes.get(id);
			return p == null ? null : p[tier.ordinal()];
		}

		/**
		 * The palette a road of the given tier uses at {@code (x, z)}, by the style of
		 * its region, or the cobblestone fallback when no style applies.
		 */
		public Palette at(long seed, int x, int z, RoadTier tier) {
			String key = Region.of(seed, x, z);
			// Regions without a style cache MISSING, so the pick runs only once per region key;
			// byId then finds no palette and the cobblestone one is used.
			Identifier id = byRegion.computeIfAbsent(key, k -> {
				Identifier picked = RoadStyles.pick(styles, k);
				return picked != null ? picked : MISSING;
			});
			Palette p = byId(id, tier);
			return p != null ? p : missing(tier);
		}
	}

	/** Stands for a region no style covers; it has no palette, so {@link #missing} is used. */
	private static final Identifier MISSING = Identifier.fromNamespaceAndPath("murimcraft", "missing");

	private static volatile @Nullable Snapshot cache;
	private static volatile Palette[] missing;

	public static Snapshot of(RegistryAccess access) {
		// The registry instance is the cache key.
		Registry<RoadStyle> registry = access.lookup(MurimRegistries.ROAD_STYLE).orElse(null);
		Snapshot s = cache;
		// Compared by identity: a reloaded registry is a new instance and rebuilds the snapshot,
		// so the pick cache and deck set are rebuilt too.
		if (s != null && s.registry == registry) {
			return s;
		}
		if (registry == null || registry.size() == 0) {
			Murimcraft.LOGGER.error("No road styles loaded; roads fall back to cobblestone");
		}
		// A missing or empty registry still yields a snapshot with no styles, so every region
		// falls back to cobblestone.
		s = new Snapshot(registry);
		cache = s;
		return s;
	}

	private static Palette missing(RoadTier tier) {
		Palette[] m = missing;
		// Built lazily and without a lock; two threads may each build it, but both build equal
		// palettes.
		if (m == null) {
			Identifier cobble = BuiltInRegistries.BLOCK.getKey(Blocks.COBBLESTONE);
			Identifier slab = BuiltInRegistries.BLOCK.getKey(Blocks.COBBLESTONE_SLAB);
			RoadStyle.Mix one = new RoadStyle.Mix(List.of(cobble), List.of(1));
			Palette p = new Palette(new RoadStyle.Palette(one, new RoadStyle.Mix(List.of(slab), List.of(1)),
					Optional.empty(), Optional.empty(), Optional.empty(), cobble,
					new RoadStyle.Bridge(cobble, slab, cobble,
							BuiltInRegistries.BLOCK.getKey(Blocks.COBBLESTONE_WALL)),
					Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty()));
			m = new Palette[RoadTier.values().length];
			// Every tier shares one cobblestone palette.
			java.util.Arrays.fill(m, p);
			missing = m;
		}
		return m[tier.ordinal()];
	}

	/** The base deck blocks a road may always replace. */
	private static final class Decks {
		static final Set<Block> BASE = Set.of(
				Blocks.COBBLESTONE, Blocks.STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS, Blocks.DEEPSLATE_TILES,
				Blocks.COBBLESTONE_SLAB, Blocks.STONE_BRICK_SLAB, Blocks.DEEPSLATE_TILE_SLAB,
				Blocks.COBBLESTONE_STAIRS, Blocks.STONE_BRICK_STAIRS, Blocks.DEEPSLATE_TILE_STAIRS);

		/** {@link #BASE} and whatever a world's styles add — everything a road is allowed to replace. */
		static volatile Set<Block> all = BASE;

		Decks() {
		}
	}

	/** Whether a road may replace {@code s}: a deck block, or the trail slab. */
	public static boolean deckMaterial(BlockState s) {
		return Decks.all.contains(s.getBlock()) || s.is(RoadBlocks.TRAIL_SLAB.get());
	}

	public static boolean in(BlockState[] states, BlockState s) {
		for (BlockState t : states) {
			if (s.is(t.getBlock())) {
				return true;
			}
		}
		return false;
	}

	/** Deterministic pick: a position always wears the same block. */
	public static BlockState pick(BlockState[] states, BlockPos p) {
		// Mth.getSeed mixes the position; shifting out the low 16 bits and floorMod keep the index
		// within 0 to length minus 1 even for a negative seed.
		return states[Math.floorMod((int) (Mth.getSeed(p.getX(), p.getY(), p.getZ()) >> 16), states.length)];
	}

	/**
	 * Each block is repeated weight times, so ids [a, b] with weights [3, 1] give [a, a, a, b] and
	 * a is picked about three times in four; a zero weight leaves a block out.
	 */
	private static BlockState[] mix(RoadStyle.Mix m) {
		List<BlockState> out = new ArrayList<>();
		for (int i = 0; i < m.ids().size(); i++) {
			BlockState s = block(m.ids().get(i));
			for (int w = 0; w < m.weights().get(i); w++) {
				out.add(s);
			}
		}
		return out.toArray(BlockState[]::new);
	}

	private static BlockState block(Identifier id) {
		// An unknown id is logged and laid as cobblestone; slabs are laid as bottom halves.
		Optional<Block> b = BuiltInRegistries.BLOCK.getOptional(id);
		if (b.isEmpty()) {
			Murimcraft.LOGGER.error("Road style names unknown block {}", id);
			return Blocks.COBBLESTONE.defaultBlockState();
		}
		BlockState s = b.get().defaultBlockState();
		// Slabs are fixed to the bottom half so a slab block in a style lays as a half step.
		return s.hasProperty(SlabBlock.TYPE) ? s.setValue(SlabBlock.TYPE, SlabType.BOTTOM) : s;
	}

	/**
	 * A region memoised per chunk, asked at the chunk's centre. The key carries the
	 * seed, and the memo is cleared once it grows past its cap.
	 */
	static final class Region {
		private static final int CAP = 4096;

		private record Key(long seed, int cx, int cz) {
		}

		private static final Map<Key, String> MEMO = new ConcurrentHashMap<>();

		static String of(long seed, int x, int z) {
			// The chunk coordinate keys the memo; for x = -1, x >> 4 is -1, so negatives round
			// down, not toward zero.
			Key k = new Key(seed, x >> 4, z >> 4);
			String r = MEMO.get(k);
			if (r != null) {
				return r;
			}
			// Clearing the whole memo past the cap bounds memory; the next calls recompute their
			// regions.
			if (MEMO.size() > CAP) {
				MEMO.clear();
			}
			// The region is sampled at block 8, 8 of the chunk, so the whole chunk shares one
			// style; for x = 37 that is 32 + 8 = 40.
			r = RoadStyles.region(seed, (x >> 4 << 4) + 8, (z >> 4 << 4) + 8);
			MEMO.put(k, r);
			return r;
		}
	}
}
