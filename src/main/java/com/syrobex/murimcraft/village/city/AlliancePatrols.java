package com.syrobex.murimcraft.village.city;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.offscreen.Offscreen;
import com.syrobex.murimcraft.offscreen.OffscreenSystem;
import com.syrobex.murimcraft.offscreen.Route;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.settlement.event.Garrisons;
import com.syrobex.murimcraft.strategy.StrategySites;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.network.CaravanLedger;
import com.syrobex.murimcraft.village.network.NativeRoads;
import com.syrobex.murimcraft.village.network.RoadBodies;
import com.syrobex.murimcraft.village.network.RoadWarRules;
import com.syrobex.murimcraft.village.network.WorldRoads;
import com.syrobex.murimcraft.village.seat.SectPatrols;
import com.syrobex.murimcraft.war.UnitType;
import com.syrobex.murimcraft.war.WarCampaign;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarTicker;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Murim Alliance patrols walking the roads around the Alliance Hall, and Sect patrols on their own
 * roads. Members are kept as saved state with a progress along their road; near players (or a war
 * foe) they get a body, otherwise they are folded and walk abstractly. Patrols may be staffed from
 * the garrison of a nearby held settlement.
 */
public final class AlliancePatrols extends SavedData {
	/** Seconds an unfolded member may miss its body before it is dropped. */
	static final int GHOST_SECONDS = 3;
	public static final String TAG = "MurimAlliancePatrol";

	/** How close a planned Alliance road must start to the Alliance Hall. */
	static final int CAPITAL_REACH = 256;
	/** How far from a patrol's home a held settlement may be to supply it. */
	static final int SOURCE_REACH = 192;

	/** One soldier: position is an abstract progress along the patrol route, not xyz. */
	public record Member(String id, String sect, double progress, int direction, int health, boolean folded, String pool, String unit) {
		static final Codec<Member> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("id").forGetter(Member::id),
				Codec.STRING.fieldOf("sect").forGetter(Member::sect),
				Codec.DOUBLE.fieldOf("progress").forGetter(Member::progress),
				Codec.INT.optionalFieldOf("direction", 1).forGetter(Member::direction),
				Codec.intRange(0, 1000).optionalFieldOf("health", 1000).forGetter(Member::health),
				Codec.BOOL.optionalFieldOf("folded", true).forGetter(Member::folded),
				Codec.STRING.optionalFieldOf("pool", "").forGetter(Member::pool),
				Codec.STRING.optionalFieldOf("unit", "").forGetter(Member::unit)
		).apply(i, Member::new));

		Member at(double next, int dir) { return new Member(id, sect, next, dir, health, folded, pool, unit); }
		Member folded(boolean f) { return new Member(id, sect, progress, direction, health, f, pool, unit); }
	}

	public record Patrol(List<Member> members, long nextAt) {
		static final Codec<Patrol> CODEC = RecordCodecBuilder.create(i -> i.group(
				Member.CODEC.listOf().fieldOf("members").forGetter(Patrol::members),
				Codec.LONG.optionalFieldOf("next", 0L).forGetter(Patrol::nextAt)
		).apply(i, Patrol::new));
	}

	public static final Codec<AlliancePatrols> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.unboundedMap(Codec.STRING, Patrol.CODEC).optionalFieldOf("patrols", Map.of())
					.forGetter(p -> Map.copyOf(p.patrols))
	).apply(i, AlliancePatrols::new));
	public static final SavedDataType<AlliancePatrols> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("murimcraft", "alliance_patrols"), AlliancePatrols::new, CODEC);

	private final Map<String, Patrol> patrols = new HashMap<>();
	/** Each patrol key's road, planned off-thread. */
	private static final Map<String, CompletableFuture<List<int[]>>> LINES = new ConcurrentHashMap<>();
	/**
	 * Counts seconds each unfolded member has been without a body; kept only in memory, not saved.
	 */
	private static final Map<String, Integer> MISSING = new HashMap<>();
	private static final ExecutorService PLANNER = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Murimcraft Alliance roads");
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	});

	public AlliancePatrols() {}
	private AlliancePatrols(Map<String, Patrol> saved) { this.patrols.putAll(saved); }

	public static AlliancePatrols get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	public Map<String, Patrol> patrols() { return Map.copyOf(this.patrols); }

	public Member member(String id) {
		for (Patrol p : this.patrols.values())
			for (Member m : p.members)
				if (m.id.equals(id)) return m;
		return null;
	}

	/** Road war rules of the Murim Alliance. */
	static RoadWarRules rules() { return RoadWarRules.of(MurimAlliance.ID.toString()); }

	/** Alliance patrol size: the per-Sect count for every member Sect. */
	public static int size() { return MurimAlliance.MEMBERS.size() * rules().patrolPerSect(); }

	/** Patrol size for a key: a Sect's own rules, else the Alliance's. */
	public static int size(String key) {
		return SectPatrols.is(key) ? SectPatrols.rules().size() : size();
	}

	/** Blocks per second walked; a Sect's key carries its own pace. */
	static double pace(String key) {
		return SectPatrols.is(key) ? SectPatrols.rules().blocksPerSecond() : 1.6;
	}

	/** Ticks before a patrol may be refilled. */
	static int replenishTicks(String key) {
		return SectPatrols.is(key) ? SectPatrols.rules().replenishTicks()
				: rules().patrolReplenishTicks();
	}

	/** The four road edges around the Alliance Hall's cell. */
	static List<int[]> edges(long seed) {
		StrategySites.Point hall = StrategySites.allianceHall(seed);
		int cx = NativeRoads.cellOfBlock(hall.x()), cz = NativeRoads.cellOfBlock(hall.z());
		return List.of(new int[]{ cx - 1, cz, 0 }, new int[]{ cx, cz, 0 },
				new int[]{ cx, cz - 1, 1 }, new int[]{ cx, cz, 1 });
	}

	/** Test seam: seat a known route for a key without running the async router. */
	public static void roadForTest(String key, List<BlockPos> line) {
		List<int[]> points = new ArrayList<>();
		for (BlockPos p : line) points.add(new int[]{ p.getX(), p.getZ() });
		LINES.put(key, CompletableFuture.completedFuture(List.copyOf(points)));
	}

	/** Test tool: forget one key's road and soldiers so a case re-drives creation from an empty slate. */
	public static void removeForTest(MinecraftServer server, String key) {
		LINES.remove(key);
		get(server).patrols.remove(key);
		get(server).setDirty();
	}

	/** Plans each road edge off-thread, starting at the end nearest the Hall; planned keys are skipped. */
	private static void plan(ServerLevel level) {
		if (!WorldRoads.enabled(level)) return;
		StrategySites.Point hall = StrategySites.allianceHall(level.getSeed());
		int[] capital = { hall.x(), hall.z() };
		for (int[] e : edges(level.getSeed())) {
			String key = "edge:" + e[0] + ":" + e[1] + ":" + e[2];
			// The future is kept even when it yields an empty road, so a failed edge is not
			// planned again.
			LINES.computeIfAbsent(key, k -> CompletableFuture.supplyAsync(() -> {
				List<int[]> points = new ArrayList<>();
				for (BlockPos p : NativeRoads.centre(level, e[0], e[1], e[2]))
					points.add(new int[]{ p.getX(), p.getZ() });
				if (points.size() < 2) return List.of();
				// The road is turned so progress 0 is the end nearest the Hall; a road whose near
				// end is more than CAPITAL_REACH from the Hall is planned as empty and never
				// walked.
				if (dist2(points.getLast(), capital) < dist2(points.getFirst(), capital))
					Collections.reverse(points);
				if (dist2(points.getFirst(), capital) > (long) CAPITAL_REACH * CAPITAL_REACH) return List.of();
				return List.copyOf(points);
			}, PLANNER));
		}
		// Sect patrol roads share the same planner.
		SectPatrols.plan(level, (key, planner) -> LINES.computeIfAbsent(key,
				k -> CompletableFuture.supplyAsync(planner, PLANNER)));
	}

	private static long dist2(int[] a, int[] b) {
		long dx = a[0] - b[0], dz = a[1] - b[1];
		return dx * dx + dz * dz;
	}

	/** The patrol road for a key: null until planned or when too short; Alliance roads are clipped to the patrol reach. */
	static Route line(String key) {
		CompletableFuture<List<int[]>> future = LINES.get(key);
		if (future == null || !future.isDone() || future.isCompletedExceptionally()) return null;
		List<int[]> points = future.getNow(List.of());
		if (points.size() < 2) return null;
		Route full = Route.of(points);
		// Sect roads are not reach-capped.
		if (SectPatrols.is(key)) return full;
		int reach = rules().patrolReach();
		if (full.length() <= reach) return full;
		// Clip to the reach, sampled every 4 blocks.
		List<int[]> cut = new ArrayList<>();
		// The clipped road keeps the first reach blocks, sampled every 4; with reach 50 that gives
		// points at 0, 4 and so on to 48.
		for (int s = 0; s <= reach; s += 4) cut.add(full.at(s));
		return Route.of(cut);
	}

	public static void register() {
		Offscreen.register(new OffscreenSystem() {
			public String id() { return "alliance_patrol"; }

			public void foldAll(MinecraftServer server) {
				AlliancePatrols data = get(server);
				for (var entry : new ArrayList<>(data.patrols.entrySet())) {
					for (Member m : entry.getValue().members) {
						if (m.folded) continue;
						Entity e = entity(server.overworld(), m.id);
						if (e instanceof SectVillager mob) data.fold(entry.getKey(), m, mob);
						else data.put(entry.getKey(), m.folded(true));
					}
				}
			}

			public void onUnloaded(MinecraftServer server, Entity entity) {
				if (!entity.getPersistentData().contains(TAG)) return;
				AlliancePatrols data = get(server);
				String key = entity.getPersistentData().getStringOr(TAG, "");
				Member m = data.member(entity.getStringUUID());
				if (m == null || m.folded) return;
				Route line = line(key);
				Member seen = line != null && entity instanceof SectVillager mob
						? observe(line, mob, m) : m;
				data.put(key, seen.folded(true));
			}

			public boolean orphan(MinecraftServer server, Entity entity, boolean fromDisk) {
				if (!fromDisk || !entity.getPersistentData().contains(TAG)) return false;
				Member m = get(server).member(entity.getStringUUID());
				// A body read from disk is an orphan when its member is gone or folded, or when
				// another body with that id is already in the level.
				return m == null || m.folded || entity(server.overworld(), m.id) != null;
			}
		});
		// Let the war campaign see patrol members on the roads.
		WarCampaign.roadWatch(new WarCampaign.RoadWatch() {
			public List<WarCampaign.Watched> watched(ServerLevel level) {
				return watchedFighters(level);
			}
			public boolean member(MinecraftServer server, Entity body) {
				return AlliancePatrols.member(server, body);
			}
		});
		// Tick once a second; a dead patrol body leaves its patrol.
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
			// Remainder 11 runs the patrol second at a fixed tick within each second.
			if (event.getServer().getTickCount() % 20 == 11) tick(event.getServer().overworld());
		});
		// Planned roads belong to one world; a stopped server forgets them.
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> LINES.clear());
		NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> {
			if (!(event.getEntity().level() instanceof ServerLevel level)) return;
			if (!event.getEntity().getPersistentData().contains(TAG)) return;
			get(level.getServer()).drop(level, event.getEntity().getPersistentData().getStringOr(TAG, ""),
					event.getEntity().getStringUUID(), false);
		});
	}

	/** Fill, walk and fight each planned patrol once a second. */
	static void tick(ServerLevel level) {
		// With no players nothing is planned, filled, walked or fought.
		if (level.players().isEmpty()) return;
		plan(level);
		AlliancePatrols data = get(level.getServer());
		int sight = Offscreen.sightRadius(level.getServer());
		for (var entry : new ArrayList<>(LINES.entrySet())) {
			String key = entry.getKey();
			Route line = line(key);
			if (line == null) continue; // not planned yet, or too short to walk.
			data.fill(level, key, line);
			Patrol p = data.patrols.get(key);
			if (p == null) continue;
			for (Member m : List.copyOf(p.members)) data.second(level, key, line, m, sight);
		}
		data.warFights(level);
	}

	/** The garrison pool of the nearest held Alliance settlement within reach of the patrol's home, or empty. */
	static String source(ServerLevel level, String key) {
		int[] home = SectPatrols.is(key) ? SectPatrols.home(level.getSeed(), key) : null;
		StrategySites.Point hall = home != null ? new StrategySites.Point(home[0], home[1])
				: StrategySites.allianceHall(level.getSeed());
		RealmLedger realm = RealmLedger.get(level.getServer());
		Holding best = null;
		// One more than the squared reach, so a settlement exactly SOURCE_REACH away still counts.
		long bestD = SOURCE_REACH * (long) SOURCE_REACH + 1;
		for (Holding h : realm.holdings()) {
			if (!h.id.dimension().equals(Level.OVERWORLD.identifier())) continue;
			if (!MurimAlliance.ID.toString().equals(h.faction())) continue;
			long dx = h.x - hall.x(), dz = h.z - hall.z();
			long d = dx * dx + dz * dz;
			if (d < bestD) { bestD = d; best = h; }
		}
		if (best == null) return "";
		String pool = best.id.key();
		// A holding whose garrison pool does not exist gives no source, and members are then made
		// without troops.
		return Garrisons.pool(level, pool).isPresent() ? pool : "";
	}

	/** Refill missing seats, taking troops from the source garrison when there is one. */
	private void fill(ServerLevel level, String key, Route line) {
		Patrol p = patrols.get(key);
		long now = level.getGameTime();
		int size = size(key);
		// A full patrol is left alone even past its refill time; a missing patrol is created at
		// once without waiting.
		if (p != null && p.members.size() >= size) return;
		if (p != null && now < p.nextAt) return;
		List<Member> members = p == null ? new ArrayList<>() : new ArrayList<>(p.members);
		String pool = source(level, key);
		// A Sect key is walked by that Sect alone; Alliance keys rotate through all member Sects.
		String own = SectPatrols.sectOf(key);
		List<String> roster = own != null ? List.of(own)
				: MurimAlliance.MEMBERS.stream().map(Identifier::toString).toList();
		int sects = roster.size();
		for (int i = 0; i < size; i++) {
			String sect = roster.get(i % sects);
			long have = members.stream().filter(m -> m.sect.equals(sect)).count();
			// Seats are numbered so seat i belongs to Sect i % sects and is that Sect's (i /
			// sects)-th seat; with 3 Sects and size 6, seat 4 is the second seat of Sect 1 and is
			// taken once that Sect already has 2 members.
			if (have > i / sects) continue; // this seat is already taken.
			String unit = "";
			if (!pool.isEmpty()) {
				// Infantry is taken first and elites only when no infantry is left; the unit id is
				// kept so a member lost alive can give the same troop back.
				unit = Garrisons.take(level, pool, UnitType.INFANTRY.id(), 1) > 0 ? UnitType.INFANTRY.id()
						: Garrisons.take(level, pool, UnitType.ELITES.id(), 1) > 0 ? UnitType.ELITES.id() : null;
				// Stopping here leaves later seats empty, but the patrol is still saved with a new
				// refill time, so the gap is refilled on a later pass once the garrison has troops
				// again.
				if (unit == null) break; // the garrison is empty; the rest wait for a later refill.
			}
			// New members are spread evenly along the road at the middle of their slot: with
			// length 100 and size 4 they start at 12.5, 37.5, 62.5 and 87.5, and alternate seats
			// walk in opposite directions.
			double at = line.length() * (i + 0.5) / size;
			members.add(new Member(UUID.randomUUID().toString(), sect, at, i % 2 == 0 ? 1 : -1, 1000, true,
					unit.isEmpty() ? "" : pool, unit));
		}
		patrols.put(key, new Patrol(List.copyOf(members), now + replenishTicks(key)));
		setDirty();
	}

	private void second(ServerLevel level, String key, Route line, Member m, int sight) {
		Entity e = entity(level, m.id);
		if (e instanceof SectVillager mob && mob.isAlive()) {
			MISSING.remove(m.id);
			Member seen = observe(line, mob, m);
			put(key, seen);
			// A body stays out while a player is near or a war foe holds its spot; otherwise it is
			// folded so it walks abstractly again.
			if (!Offscreen.near(level, mob.blockPosition(), sight, true) && !warHeld(level, seen.sect, mob.getBlockX(), mob.getBlockZ()))
				fold(key, seen, mob);
			return;
		}
		if (m.folded) {
			Member next = AlliancePatrols.step(line, m, pace(key));
			put(key, next);
			int[] p = line.at(next.progress);
			// Embody when near a player or held by a war foe, if the ground can take a body.
			if ((Offscreen.near(level, new BlockPos(p[0], 0, p[1]), sight, false)
					|| warHeld(level, next.sect, p[0], p[1]))
					&& Offscreen.embodiable(level, p[0], p[1])) embody(level, key, next, p);
			return;
		}
		int[] p = line.at(m.progress);
		// When the ground at the member's spot cannot hold a body it is folded back instead of
		// dropped, and walks abstractly until embodying is possible again.
		if (!Offscreen.embodiable(level, p[0], p[1])) {
			MISSING.remove(m.id);
			put(key, m.folded(true));
			return;
		}
		// An unfolded member whose body cannot be found counts missed seconds, and is only dropped
		// after GHOST_SECONDS in a row, so a body that is briefly not found, as around chunk
		// loading, is not lost.
		if (MISSING.merge(m.id, 1, Integer::sum) < GHOST_SECONDS) return;
		MISSING.remove(m.id);
		drop(level, key, m.id, true);
	}

	/** One walk step, reflecting off route ends. */
	static Member step(Route line, Member m, double pace) {
		double length = line.length();
		int dir = m.direction >= 0 ? 1 : -1;
		double next = m.progress + dir * pace;
		// Overshooting an end reflects the rest of the step back: with length 100, progress 99 and
		// pace 1.6 the next progress is 99.4 heading backward. The clamps keep a step longer than
		// the whole road inside 0 to length.
		if (next > length) { next = Math.max(0, 2 * length - next); dir = -1; }
		else if (next < 0) { next = Math.min(length, -next); dir = 1; }
		return m.at(next, dir);
	}

	/** Whether a watched war foe of the Sect is at this spot in the overworld. */
	private static boolean warHeld(ServerLevel level, String sect, int x, int z) {
		return level.dimension() == Level.OVERWORLD && WarCampaign.watchedFoeAt(level.getServer(),
				Identifier.parse(sect), x, z);
	}

	/** Whether the body is a patrol member, per its marker tag. */
	public static boolean member(MinecraftServer server, Entity mob) {
		return mob.getPersistentData().contains(TAG)
				&& get(server).member(mob.getStringUUID()) != null;
	}

	/**
	 * Patrol members the campaign should see this second, read from the saved state
	 * rather than from the level's entities.
	 */
	public static List<WarCampaign.Watched> watchedFighters(ServerLevel level) {
		if (level.dimension() != Level.OVERWORLD || level.players().isEmpty()) return List.of();
		AlliancePatrols data = get(level.getServer());
		if (data.patrols.isEmpty()) return List.of();
		int sight = Offscreen.sightRadius(level.getServer());
		List<WarCampaign.Watched> out = new ArrayList<>();
		for (var entry : data.patrols.entrySet()) {
			Route line = line(entry.getKey());
			if (line == null) continue;
			for (Member m : entry.getValue().members) {
				int[] p = line.at(m.progress);
				if (Offscreen.near(level, new BlockPos(p[0], 0, p[1]), sight, !m.folded))
					out.add(new WarCampaign.Watched(Identifier.parse(m.sect), p[0], p[1]));
			}
		}
		return out;
	}

	/**
	 * Road battles between patrols and the war campaign's foes, rolled once a second from a stable
	 * seed. A won roll kills a foe; a lost roll drops the weakest member.
	 */
	private void warFights(ServerLevel level) {
		MinecraftServer server = level.getServer();
		if (patrols.isEmpty() || WarLedger.get(server).campaign().units().isEmpty()) return;
		RoadWarRules rules = rules();
		int battle = WarTicker.battleSize(server);
		long second = level.getGameTime() / 20;
		// Keys are sorted so fights run in a fixed order from one run to the next.
		for (String key : new TreeSet<>(patrols.keySet())) {
			Route line = line(key);
			Patrol p = patrols.get(key);
			if (line == null || p == null) continue;
			// Group members by the foe they meet; embodied members only fight mass units here.
			Map<WarCampaign.Unit, List<Member>> groups = new LinkedHashMap<>();
			for (Member m : p.members) {
				int[] at = line.at(m.progress);
				WarCampaign.Unit foe = WarCampaign.roadFoe(server, Identifier.parse(m.sect), at[0], at[1]);
				// Folded members fight any foe on their spot, while a member with a body only
				// joins a roll against a mass unit.
				if (foe != null && (m.folded || foe.isMass()))
					groups.computeIfAbsent(foe, k -> new ArrayList<>()).add(m);
			}
			for (var group : groups.entrySet()) {
				WarCampaign.Unit foe = group.getKey();
				List<Member> fighters = group.getValue();
				// The foe side counts at most the server's battle size, however many troops the
				// unit has.
				long[] odds = rules.odds(fighters.size(), Math.min(foe.troops(), battle));
				// The seed depends only on the patrol key and the foe, and the rolls add the
				// second, so the same fight at the same second always rolls the same result.
				long seed = key.hashCode() * 31L + (foe.warId() + "|" + foe.sect()).hashCode();
				Identifier first = Identifier.parse(fighters.getFirst().sect);
				WarCampaign.roadEngaged(foe, first);
				if (RoadBodies.roll(seed, second, 4) < odds[0]) WarCampaign.roadKill(server, foe, first);
				if (RoadBodies.roll(seed, second, 5) < odds[1]) {
					Member fallen = weakest(fighters);
					Entity body = entity(level, fallen.id);
					// The member is dropped before its body is killed, so the death event finds no
					// member and does nothing more; drop with alive false gives no troop back to
					// the garrison.
					drop(level, key, fallen.id, false);
					if (!fallen.folded && body instanceof SectVillager mob && mob.isAlive()) {
						mob.setHealth(0.0F);
						mob.die(level.damageSources().genericKill());
					}
					WarCampaign.roadKilled(server, foe, Identifier.parse(fallen.sect));
				}
			}
		}
	}

	private static Member weakest(List<Member> members) {
		Member best = null;
		for (Member m : members)
			if (best == null || m.health < best.health
					|| m.health == best.health && m.id.compareTo(best.id) < 0) best = m;
		return best;
	}

	/** Member state read back from its living body. */
	private static Member observe(Route line, SectVillager mob, Member m) {
		// Road points are block corners, so half a block is taken off the body's position before
		// it is projected onto the road.
		double progress = line.project(mob.getX() - 0.5, mob.getZ() - 0.5);
		double moved = progress - m.progress;
		// Movement under 0.3 blocks, as when the body is standing still, keeps the old direction.
		int dir = moved > 0.3 ? 1 : moved < -0.3 ? -1 : m.direction;
		// Health is kept as thousandths of max health, at least 1 for a living body, so a stored
		// member never has zero health.
		int health = mob.getMaxHealth() <= 0 ? 1000 : Math.clamp(Math.round(1000.0 * mob.getHealth()
						/ mob.getMaxHealth()), 1, 1000);
		return new Member(m.id, m.sect, progress, dir, health, false, m.pool, m.unit);
	}

	private void fold(String key, Member m, SectVillager mob) {
		mob.discard();
		put(key, m.folded(true));
		MISSING.remove(m.id);
	}

	private void embody(ServerLevel level, String key, Member m, int[] p) {
		UUID uuid = parse(m.id);
		if (uuid == null) return;
		SectVillager mob = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.EVENT);
		if (mob == null) return;
		BlockPos at = null;
		for (int r = 0; r <= 3 && at == null; r++)
			for (int dx = -r; dx <= r && at == null; dx++)
				for (int dz = -r; dz <= r && at == null; dz++) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != r
							|| level.getChunkSource().getChunkNow(p[0] + dx >> 4, p[1] + dz >> 4) == null) continue;
					BlockPos c = new BlockPos(p[0] + dx, Offscreen.ground(level, p[0] + dx, p[1] + dz,
							level.getSeaLevel()), p[1] + dz);
					BlockState below = level.getBlockState(c.below());
					// Ground on top of logs or leaves is skipped so the body is not set down in a
					// tree canopy; if no spot within 3 blocks fits, the road point is used anyway.
					if (!below.is(BlockTags.LOGS) && !below.is(BlockTags.LEAVES)) at = c;
				}
		if (at == null) at = new BlockPos(p[0], Offscreen.ground(level, p[0], p[1], level.getSeaLevel()), p[1]);
		// The body takes the member's id as its UUID, which is how a member and its body are
		// matched later.
		mob.setUUID(uuid);
		mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0f, 0.0f);
		mob.setSect(Identifier.parse(m.sect));
		mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
		mob.setProfession(VillageProfession.SOLDIER);
		MobCultivation.apply(mob, new MobRealm(UnitType.ELITES.id().equals(m.unit) ? 4 : 2, false));
		mob.setHealth(Math.max(1.0f, mob.getMaxHealth() * m.health / 1000.0f));
		mob.getPersistentData().putString(TAG, key);
		mob.setPersistenceRequired();
		mob.goalSelector.addGoal(4, new WalkGoal(mob, key));
		// If the level refuses the body the member stays folded and may be embodied again next
		// second.
		if (!level.addFreshEntity(mob)) return;
		put(key, m.folded(false));
	}

	private void drop(ServerLevel level, String key, String id, boolean alive) {
		Patrol p = patrols.get(key);
		if (p == null) return;
		Member gone = null;
		for (Member m : p.members) if (m.id.equals(id)) gone = m;
		if (gone == null) return;
		// A member lost alive returns its troop to the garrison.
		if (alive && !gone.pool.isEmpty() && !gone.unit.isEmpty()) Garrisons.add(level, gone.pool, gone.unit, 1);
		MISSING.remove(id);
		patrols.put(key, new Patrol(p.members.stream().filter(m -> !m.id.equals(id)).toList(),
				level.getGameTime() + replenishTicks(key)));
		setDirty();
	}

	private void put(String key, Member m) {
		Patrol p = patrols.get(key);
		if (p == null) return;
		List<Member> members = new ArrayList<>(p.members);
		for (int i = 0; i < members.size(); i++) if (members.get(i).id.equals(m.id)) members.set(i, m);
		patrols.put(key, new Patrol(List.copyOf(members), p.nextAt));
		setDirty();
	}

	private static Entity entity(ServerLevel level, String id) {
		UUID uuid = parse(id);
		return uuid == null ? null : level.getEntity(uuid);
	}

	private static UUID parse(String id) {
		try { return UUID.fromString(id); } catch (IllegalArgumentException e) { return null; }
	}

	/**
	 * Walks the body along its road, aiming a few blocks ahead in its member's direction.
	 * Repaths once a second.
	 */
	static final class WalkGoal extends Goal {
		private final SectVillager mob;
		private final String key;

		WalkGoal(SectVillager mob, String key) {
			this.mob = mob;
			this.key = key;
			this.setFlags(EnumSet.of(Flag.MOVE));
		}

		@Override
		public boolean canUse() {
			return mob.getTarget() == null && AlliancePatrols.line(key) != null;
		}

		@Override
		public void tick() {
			if (mob.tickCount % 20 != 0 || !(mob.level() instanceof ServerLevel level)) return;
			Route line = AlliancePatrols.line(key);
			Member m = AlliancePatrols.get(level.getServer()).member(mob.getStringUUID());
			if (line == null || m == null) return;
			int dir = m.direction >= 0 ? 1 : -1;
			// Aim 8 blocks ahead along the road.
			int[] to = line.at(Math.clamp(m.progress + dir * 8, 0, line.length()));
			// Within 2 blocks of the end it walks toward, the body aims at the far end so it keeps
			// moving until its member's direction turns.
			if (Math.abs(m.progress - (dir > 0 ? line.length() : 0)) < 2) // at a route end, head for the other end.
				to = line.at(dir > 0 ? 0 : line.length());
			// Stop rather than walk toward unloaded ground.
			if (!Offscreen.loaded(level, to[0], to[1])) { mob.getNavigation().stop(); return; }
			double speed = CaravanLedger.modifierFor(mob, AlliancePatrols.pace(key));
			// Tries aims 8, 20 and 32 blocks ahead and stops at the first path found or at
			// unloaded ground.
			for (int ahead = 8; ahead <= 32; ahead += 12) {
				if (ahead > 8) to = line.at(Math.clamp(m.progress + dir * ahead, 0, line.length()));
				if (!Offscreen.loaded(level, to[0], to[1])) break;
				int y = Offscreen.ground(level, to[0], to[1], mob.getBlockY());
				if (mob.getNavigation().moveTo(to[0] + 0.5, y, to[1] + 0.5, speed)) break;
			}
		}
	}
}
