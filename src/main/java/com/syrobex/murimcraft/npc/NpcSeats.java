package com.syrobex.murimcraft.npc;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.hierarchy.DemonicSupremes;
import com.syrobex.murimcraft.library.LibraryGuardian;
import com.syrobex.murimcraft.site.MurimSites;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;
import com.syrobex.murimcraft.world.WorldContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Saved record of every essential NPC's seat, keyed by its
 * {@link EssentialCatalog essential identity}. A seat remembers either the
 * living holder or a pending respawn, and carries enough to rebuild the body.
 */
public final class NpcSeats extends SavedData {
	/** 6000 ticks: five minutes at 20 ticks per second. */
	public static final int DELAY_TICKS = 6000;
	/** Reaper interval, in ticks. */
	public static final int REAP_INTERVAL = 100;

	/**
	 * Saved as a plain list of seats; loading rebuilds the map by identity, so a later seat with a
	 * duplicate identity overwrites an earlier one.
	 */
	public static final Codec<NpcSeats> CODEC = Seat.CODEC.listOf().xmap(NpcSeats::new, NpcSeats::list);
	public static final SavedDataType<NpcSeats> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("murimcraft", "npc_seats"), NpcSeats::new, CODEC);

	private final Map<String, Seat> seats = new HashMap<>();

	public NpcSeats() {
	}

	public NpcSeats(List<Seat> list) {
		for (Seat seat : list) {
			this.seats.put(seat.identity(), seat);
		}
	}

	/** Adopts a freshly loaded roster in place. */
	public void replaceWith(NpcSeats loaded) {
		// Clearing first would empty both rosters when handed itself, so self-adoption is a no-op.
		if (loaded == this) {
			return;
		}
		this.seats.clear();
		this.seats.putAll(loaded.seats);
		setDirty();
	}

	public List<Seat> list() {
		// A copy, so callers may iterate while seats are added or removed.
		return List.copyOf(this.seats.values());
	}

	public @Nullable Seat seat(String identity) {
		return this.seats.get(identity);
	}

	public void put(Seat seat) {
		this.seats.put(seat.identity(), seat);
		setDirty();
	}

	public void remove(String identity) {
		if (this.seats.remove(identity) != null) {
			setDirty();
		}
	}

	/** The loaded roster without creating one, or {@code null} if there is none. */
	public static @Nullable NpcSeats existing(ServerLevel level) {
		return level.getDataStorage().get(TYPE);
	}

	/** The roster, created on first touch. */
	public static NpcSeats get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(TYPE);
	}

	/** Whether the seat for {@code identity} is waiting to respawn. */
	public static boolean pending(ServerLevel level, String identity) {
		NpcSeats seats = existing(level);
		Seat seat = seats == null ? null : seats.seat(identity);
		return seat != null && seat.pending();
	}

	/** How many roster seats sit pending under {@code prefix}. */
	public static int pendingPrefix(ServerLevel level, String prefix) {
		NpcSeats seats = existing(level);
		if (seats == null) {
			return 0;
		}
		int n = 0;
		for (Seat seat : seats.list()) {
			if (seat.pending() && seat.identity().startsWith(prefix)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The living mob holding the seat of {@code identity} (or of its summon
	 * key), or {@code null} if the seat is missing, pending, empty or its
	 * holder is not loaded in {@code level}.
	 */
	public static @Nullable Mob living(ServerLevel level, String identity) {
		NpcSeats seats = existing(level);
		if (seats == null) {
			return null;
		}
		Seat seat = seats.seat(identity);
		if (seat == null) {
			// Falls back to the summon key so a caller holding a variant identity still finds the
			// seat stored under the catalog key.
			seat = seats.seat(EssentialCatalog.summonKey(identity));
		}
		return seat == null || seat.pending() || seat.entity().isEmpty() ? null : lookup(level, seat);
	}

	/** Records {@code mob} as the living holder of its seat, unless another body holds it. */
	static void claim(ServerLevel level, Mob mob, NpcStanding standing) {
		// Seats live in the roster of the NPC's home dimension, not the level it happens to be in,
		// so claims from any level land in one place.
		ServerLevel home = homeLevel(level, standing.homeDimension());
		NpcSeats seats = get(home);
		Seat existing = seats.seat(standing.identity());
		// A different living UUID already holds the seat; overwriting would orphan that body's
		// record.
		if (existing != null && heldByOther(existing, mob)) {
			return;
		}
		seats.seats.put(standing.identity(), Seat.living(mob, standing));
		seats.setDirty();
	}

	/**
	 * Marks the seat pending, due after the master respawn game rule,
	 * unless it is already pending or held by another body.
	 */
	static void schedule(ServerLevel deathLevel, Mob mob, NpcStanding standing) {
		ServerLevel home = homeLevel(deathLevel, standing.homeDimension());
		NpcSeats seats = get(home);
		Seat existing = seats.seat(standing.identity());
		// An already pending seat keeps its original due time, so repeated deaths cannot push the
		// respawn back.
		if (existing != null && (existing.pending() || heldByOther(existing, mob))) {
			return;
		}
		// The game rule is in seconds; at 20 ticks per second, 300 seconds gives a due time 6000
		// ticks after now.
		long due = home.getGameTime() + 20L * home.getGameRules().get(MurimGameRules.MASTER_RESPAWN_SECONDS.get());
		seats.seats.put(standing.identity(), Seat.pending(mob, standing, due));
		seats.setDirty();
	}

	/** Whether a different living body holds this seat. */
	private static boolean heldByOther(Seat seat, Mob mob) {
		// A pending seat or one with no UUID counts as free, so any mob may claim it.
		return !seat.pending() && seat.entity().isPresent() && !seat.entity().get().equals(mob.getUUID());
	}

	/** Drops the seat of {@code oldIdentity} if {@code mob} is its living holder. */
	static void forget(ServerLevel level, Mob mob, String oldIdentity, String dimension) {
		NpcSeats seats = existing(homeLevel(level, dimension));
		if (seats == null) {
			return;
		}
		Seat seat = seats.seat(oldIdentity);
		// Only the recorded living holder may drop its seat; a pending seat or one held by another
		// body stays.
		if (seat == null || seat.pending() || seat.entity().isEmpty() || !seat.entity().get().equals(mob.getUUID())) {
			return;
		}
		seats.seats.remove(oldIdentity);
		seats.setDirty();
	}

	/** The first of the five council elder identities without a seat, or {@code null}. */
	public static @Nullable String freeCouncilSeat(ServerLevel level) {
		NpcSeats seats = existing(level);
		// Identities are council_elder_0 through council_elder_4; with no roster at all the first
		// one is free.
		for (int i = 0; i < 5; i++) {
			String id = "council_elder_" + i;
			if (seats == null || seats.seat(id) == null) {
				return id;
			}
		}
		return null;
	}

	/** Rebuilds every seat whose delay has elapsed. Returns how many regrew. */
	public static int reap(ServerLevel level, long now) {
		NpcSeats seats = existing(level);
		if (seats == null) {
			return 0;
		}
		int spawned = 0;
		// Iterates a snapshot because respawning removes and inserts seats in the same map.
		for (Seat seat : List.copyOf(seats.seats.values())) {
			if (seats.reapSeat(level, seat, now) != null) {
				spawned++;
			}
		}
		return spawned;
	}

	/** Rebuilds the one seat of {@code identity} if it is pending and due. */
	public static @Nullable Mob reapOne(ServerLevel level, String identity, long now) {
		NpcSeats seats = existing(level);
		if (seats == null) {
			return null;
		}
		Seat seat = seats.seat(identity);
		return seat == null ? null : seats.reapSeat(level, seat, now);
	}

	/** How many seats are on the books for this world. */
	public static int stored(ServerLevel level) {
		NpcSeats seats = existing(level);
		return seats == null ? 0 : seats.seats.size();
	}

	/**
	 * What a summon produced: the mob, or none; {@code unloaded} is set when
	 * the seat has a holder that is not loaded.
	 */
	public record Summoned(@Nullable Mob mob, boolean unloaded) {
	}

	/** {@link #summonSeat} without the distinction. */
	public static @Nullable Mob summon(ServerLevel level, String identity, BlockPos at) {
		return summonSeat(level, identity, at).mob();
	}

	/**
	 * Brings an essential to {@code at}, across levels if need be: a pending
	 * seat is respawned there, a loaded holder is moved there, and an
	 * essential with no seat in any level is built fresh.
	 */
	public static Summoned summonSeat(ServerLevel level, String identity, BlockPos at) {
		String key = EssentialCatalog.summonKey(identity);
		EssentialCatalog def = EssentialCatalog.resolve(key);
		if (def == null) {
			return new Summoned(null, false);
		}
		// The first level whose roster has the seat decides the outcome; a fresh body is built
		// only when no level has one, which keeps one holder per identity.
		for (ServerLevel home : level.getServer().getAllLevels()) {
			NpcSeats seats = existing(home);
			Seat seat = seats == null ? null : seats.seat(key);
			if (seat == null) {
				continue;
			}
			if (seat.pending()) {
				return new Summoned(seats.respawn(level, seat, at, false), false);
			}
			Mob live = lookup(home, seat);
			if (live == null) {
				// A seat with a holder UUID whose body is not loaded reports unloaded, so callers
				// can tell it apart from an empty, non-pending seat.
				return new Summoned(null, seat.entity().isPresent());
			}
			return new Summoned(bring(live, level, at), false);
		}
		return new Summoned(get(level).spawnFresh(level, def, key, at), false);
	}

	/** Moves a living mob to {@code at}, across levels if needed. */
	private static @Nullable Mob bring(Mob live, ServerLevel level, BlockPos at) {
		if (live.level() == level) {
			// The 0.5 offsets centre the mob on the block; Y stays at the block's base.
			live.teleportTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
			return live;
		}
		Entity moved = live.teleport(new TeleportTransition(level,
				new Vec3(at.getX() + 0.5, at.getY(), at.getZ() + 0.5), Vec3.ZERO,
				live.getYRot(), live.getXRot(), TeleportTransition.DO_NOTHING));
		// A cross-level teleport may return a new entity or none, so the result, not the old
		// reference, is handed back.
		return moved instanceof Mob mob ? mob : null;
	}

	private @Nullable Mob reapSeat(ServerLevel level, Seat seat, long now) {
		// A seat is due once the game time reaches its due tick; living seats are never rebuilt
		// here.
		if (!seat.pending() || seat.due() > now) {
			return null;
		}
		return respawn(level, seat, seat.home(), true);
	}

	/** Rebuilds the seat's holder under its old identity and realm, at home or at {@code at}. */
	private @Nullable Mob respawn(ServerLevel level, Seat seat, BlockPos at, boolean atHome) {
		EssentialCatalog def = EssentialCatalog.resolve(seat.identity());
		if (def == null) {
			return null;
		}
		// Reaping always rebuilds at the seat's home; a summon rebuilds at the requested spot.
		BlockPos pos = atHome ? seat.home() : at;
		// A bare master respawns under an identity sited at his home.
		String identity = EssentialCatalog.bareMaster(seat.identity())
				? EssentialCatalog.sited(seat.identity(), seat.home()) : seat.identity();
		NpcStanding standing = NpcStanding.essential(identity, seat.realm(),
				seat.potential(), seat.progress(), seat.home(), seat.dimension())
				.withGrownAt(seat.grownAt());
		Mob mob = place(level, def, pos, standing, seat.sect(), seat.master(),
				seat.rank(), seat.profession(), seat.hellborn(), seat.mobRealm());
		if (mob == null) {
			return null;
		}
		// Under a sited identity the bare seat is no longer needed.
		if (!identity.equals(seat.identity())) {
			// Removing the bare key keeps the same NPC from holding two seats after it is
			// re-sited.
			this.seats.remove(seat.identity());
		}
		// Records the standing the mob carries after being placed, falling back to the one built
		// here if it has none.
		NpcStanding now = NpcTiers.standing(mob);
		this.seats.put(identity, Seat.living(mob, now == null ? standing : now));
		setDirty();
		return mob;
	}

	/** Builds an essential that has no seat yet. */
	private @Nullable Mob spawnFresh(ServerLevel level, EssentialCatalog def, String identity, BlockPos at) {
		String dimension = level.dimension().identifier().toString();
		// Starting realm is the catalog's start realm, capped by its potential, both clamped to
		// [0,9]; start 7 with potential 4 gives 4.
		int current = startingRealm(def, 0, false);
		NpcStanding standing = NpcStanding.essential(identity, current, def.potential(),
				0f, at, dimension);
		Mob mob = place(level, def, at, standing, def.sect().toString(),
				def.master(), def.rank(), def.profession(), false, def.mobRealm());
		if (mob == null) {
			return null;
		}
		NpcStanding now = NpcTiers.standing(mob);
		this.seats.put(identity, Seat.living(mob, now == null ? standing : now));
		setDirty();
		return mob;
	}

	private static int startingRealm(EssentialCatalog def, int ordained, boolean ordainedKnown) {
		int current = ordainedKnown ? ordained : def.startRealm();
		return Math.min(NpcPotential.clamp(current), NpcPotential.clamp(def.potential()));
	}

	static int currentRealm(Mob mob, EssentialCatalog def) {
		int ordained = MurimAttachments.get(mob).realm();
		// A realm of 0 counts as known only when the mob carries mob realm data; otherwise the
		// catalog start realm is used.
		boolean known = mob.hasData(WorldContent.MOB_REALM) || ordained > 0;
		return startingRealm(def, ordained, known);
	}

	/** Creates the entity for {@code def} at {@code at}, applies the seat's attributes and adds it. */
	private static @Nullable Mob place(ServerLevel level, EssentialCatalog def, BlockPos at,
			NpcStanding standing, String sect, boolean master, String rank,
			String profession, boolean hellborn, boolean mobRealm) {
		EntityType<? extends Mob> type = switch (def.kind()) {
			case WARRIOR -> MurimVillages.WARRIOR.get();
			case VILLAGER -> MurimVillages.VILLAGER.get();
			case SECT_MASTER -> MurimSites.SECT_MASTER.get();
		};
		Mob mob = type.create(level, EntitySpawnReason.COMMAND);
		if (mob == null) {
			return null;
		}
		// An unparsable stored sect falls back to the catalog sect, so a bad save value never
		// leaves the mob sectless.
		Identifier sectId = Identifier.tryParse(sect);
		if (sectId == null) {
			sectId = def.sect();
		}
		if (mob instanceof SectMaster sectMaster) {
			sectMaster.setup(sectId, master);
		}
		if (mob instanceof SectVillager villager) {
			villager.setSect(sectId);
			// Empty rank and profession strings mean keep the entity's own defaults.
			if (!rank.isEmpty()) {
				villager.setRank(rank);
			}
			if (!profession.isEmpty()) {
				villager.setProfession(VillageProfession.parse(profession));
			}
			if (hellborn) {
				villager.setHellborn(true);
			}
			String role = EssentialCatalog.cityRole(def);
			if (!role.isEmpty()) {
				villager.setCityRole(role);
			}
			// Demonic supremes are dressed for their identity.
			DemonicSupremes.byIdentity(def.id()).ifPresent(s -> DemonicSupremes.dress(villager, s));
		}
		// Pitch is set to 0 and the entity's current yaw is kept.
		mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, mob.getYRot(), 0);
		// Keeps the body from despawning while it holds a seat.
		mob.setPersistenceRequired();
		if (mob instanceof SectVillager villager
				&& "library_guardian".equals(villager.cityRole())) {
			LibraryGuardian.appoint(villager);
		}
		if (mobRealm) {
			MobCultivation.apply(mob, new MobRealm(standing.realm(), false));
		}
		// The standing is attached before the entity is added, so it is present from the first
		// tick in the level.
		mob.setData(NpcTiers.STANDING, standing);
		NpcTiers.applyName(mob, def);
		level.addFreshEntity(mob);
		// The profession is applied again once the entity is in the level.
		if (mob instanceof SectVillager villager && !profession.isEmpty()) {
			villager.setProfession(VillageProfession.parse(profession));
		}
		return mob;
	}

	private static @Nullable Mob lookup(ServerLevel level, Seat seat) {
		if (seat.entity().isEmpty()) {
			return null;
		}
		Entity found = level.getEntity(seat.entity().get());
		// A dead or non-mob entity under the UUID counts as no holder.
		return found instanceof Mob mob && mob.isAlive() ? mob : null;
	}

	/** The level for {@code dimension}, or {@code from} if it cannot be found. */
	private static ServerLevel homeLevel(ServerLevel from, String dimension) {
		Identifier id = Identifier.tryParse(dimension);
		if (id == null) {
			return from;
		}
		// An unknown or unloaded dimension falls back to the calling level, so seats are never
		// dropped for a missing dimension.
		ServerLevel home = from.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
		return home == null ? from : home;
	}

	/** One seat: its holder or pending respawn, and everything needed to rebuild the body. */
	public record Seat(String identity, Optional<UUID> entity, boolean pending, long due,
			int realm, int potential, float progress, BlockPos home, String dimension,
			String kind, String sect, boolean master, String rank, String profession,
			boolean hellborn, boolean mobRealm, long grownAt) {
		/**
		 * Every field but identity and home has a default, so older or partial saves still decode.
		 */
		private static final MapCodec<Seat> BODY = RecordCodecBuilder.mapCodec(i -> i.group(
				Codec.STRING.fieldOf("identity").forGetter(Seat::identity),
				UUIDUtil.CODEC.optionalFieldOf("entity").forGetter(Seat::entity),
				Codec.BOOL.optionalFieldOf("pending", false).forGetter(Seat::pending),
				Codec.LONG.optionalFieldOf("due", 0L).forGetter(Seat::due),
				Codec.INT.optionalFieldOf("realm", 0).forGetter(Seat::realm),
				Codec.INT.optionalFieldOf("potential", 0).forGetter(Seat::potential),
				Codec.FLOAT.optionalFieldOf("progress", 0f).forGetter(Seat::progress),
				BlockPos.CODEC.fieldOf("home").forGetter(Seat::home),
				Codec.STRING.optionalFieldOf("dimension", "minecraft:overworld").forGetter(Seat::dimension),
				Codec.STRING.optionalFieldOf("kind", "sect_master").forGetter(Seat::kind),
				Codec.STRING.optionalFieldOf("sect", "murimcraft:mount_hua").forGetter(Seat::sect),
				Codec.BOOL.optionalFieldOf("master", false).forGetter(Seat::master),
				Codec.STRING.optionalFieldOf("rank", "").forGetter(Seat::rank),
				Codec.STRING.optionalFieldOf("profession", "").forGetter(Seat::profession),
				Codec.BOOL.optionalFieldOf("hellborn", false).forGetter(Seat::hellborn),
				Codec.BOOL.optionalFieldOf("mob_realm", false).forGetter(Seat::mobRealm))
				// grown_at is handled by MAP; the body leaves it at 0.
				.apply(i, (identity, entity, pending, due, realm, potential, progress, home,
						dimension, kind, sect, master, rank, profession, hellborn, mobRealm) -> new Seat(
						identity, entity, pending, due, realm, potential, progress, home,
						dimension, kind, sect, master, rank, profession, hellborn, mobRealm, 0L)));
		/** The body's fields plus {@code grown_at}, which defaults to 0 when absent. */
		private static final MapCodec<Seat> MAP = new MapCodec<>() {
			private static final String KEY = "grown_at";

			@Override
			public <T> Stream<T> keys(DynamicOps<T> ops) {
				return Stream.concat(BODY.keys(ops), Stream.of(ops.createString(KEY)));
			}

			@Override
			public <T> DataResult<Seat> decode(DynamicOps<T> ops, MapLike<T> input) {
				long at = 0L;
				T raw = input.get(KEY);
				if (raw != null) {
					// A non-numeric grown_at decodes as 0 instead of failing the whole seat.
					at = ops.getNumberValue(raw).result().map(Number::longValue).orElse(0L);
				}
				long clock = at;
				// Strip grown_at before the body decodes the rest.
				Map<T, T> rest = new HashMap<>();
				input.entries().forEach(pair -> {
					// Keys that are not strings compare as the empty string and are kept.
					if (!KEY.equals(ops.getStringValue(pair.getFirst()).result().orElse(""))) {
						rest.put(pair.getFirst(), pair.getSecond());
					}
				});
				return BODY.decode(ops, MapLike.forMap(rest, ops)).map(seat -> seat.withGrownAt(clock));
			}

			@Override
			public <T> RecordBuilder<T> encode(Seat input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
				// grown_at is always written, even when 0.
				return BODY.encode(input, ops, prefix).add(KEY, ops.createLong(input.grownAt()));
			}
		};
		public static final Codec<Seat> CODEC = MAP.codec();

		/** A copy of this seat with {@code grownAt} replaced. */
		public Seat withGrownAt(long grownAt) {
			return new Seat(identity, entity, pending, due, realm, potential, progress, home,
					dimension, kind, sect, master, rank, profession, hellborn, mobRealm, grownAt);
		}

		static Seat living(Mob mob, NpcStanding standing) {
			return from(mob, standing, false, 0L);
		}

		static Seat pending(Mob mob, NpcStanding standing, long due) {
			return from(mob, standing, true, due);
		}

		private static Seat from(Mob mob, NpcStanding standing, boolean pending, long due) {
			EssentialCatalog def = EssentialCatalog.resolve(standing.identity());
			String kind = mob instanceof SectMaster ? "sect_master"
					: mob instanceof SectVillager villager && villager.isWarrior() ? "warrior" : "villager";
			String sect = mob instanceof SectMaster sectMaster ? sectMaster.sect().toString()
					: mob instanceof SectVillager villager ? villager.sect().toString()
					: def == null ? "murimcraft:mount_hua" : def.sect().toString();
			boolean master = mob instanceof SectMaster sectMaster && sectMaster.isMaster();
			String rank = mob instanceof SectVillager villager ? villager.rank() : "";
			String profession = mob instanceof SectVillager villager ? villager.profession().id() : "";
			boolean hellborn = mob instanceof SectVillager villager && villager.hellborn();
			boolean mobRealm = def != null && def.mobRealm();
			// A pending seat never stores a UUID, so a body that died cannot be looked up or
			// treated as holder.
			return new Seat(standing.identity(), pending ? Optional.empty() : Optional.of(mob.getUUID()),
					pending, due, standing.realm(), standing.potential(), standing.progress(),
					standing.home(), standing.homeDimension(), kind, sect, master, rank, profession,
					hellborn, mobRealm, standing.grownAt());
		}
	}
}
