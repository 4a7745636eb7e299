/*
 * Declares the mod's per-entity attachment types and the get and update helpers that other
 * cultivation code reads and writes them through. Each update helper applies a change function to
 * the current value and stores the result only when it differs by equals, so unchanged values are
 * not resynced. The cultivation and progress helpers also pass newly learned entries of server
 * players to Insight.learned, and comprehension gains are scaled by the player's physique bonus. A
 * lowest-priority death listener applies the configured breakthrough failure preset, either wiping
 * most progress or keeping it. register must be given the mod bus so the types exist before use.
 */
package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.cultivation.qi.StoredQi;
import com.syrobex.murimcraft.cultivation.qi.StoredQiLoop;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.hierarchy.ArenaDuel;
import com.syrobex.murimcraft.hierarchy.MeritState;
import com.syrobex.murimcraft.hierarchy.SectLeaving;
import com.syrobex.murimcraft.mission.SectMission;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.net.OwnerOnlySync;
import com.syrobex.murimcraft.physique.Physiques;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** 修行状態などの NeoForge attachment。サーバーが権威を持つ。 */
public final class MurimAttachments {

	/**
	 * Entries are created only once register passes this to the mod bus.
	 */
	private static final DeferredRegister<AttachmentType<?>> TYPES =
			DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

	/**
	 * Defaults to Cultivation.EMPTY, is saved with the entity through MAP_CODEC and is carried to
	 * the respawned player by copyOnDeath; OwnerOnlySync.owned finishes the builder with the
	 * stream codec used for network sync.
	 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<Cultivation>> CULTIVATION = TYPES.register(
			"cultivation",
			() -> OwnerOnlySync.owned(
					AttachmentType.builder(() -> Cultivation.EMPTY)
							.serialize(Cultivation.MAP_CODEC)
							.copyOnDeath(),
					ByteBufCodecs.fromCodec(Cultivation.CODEC)));

	public static final DeferredHolder<AttachmentType<?>, AttachmentType<Progress>> PROGRESS = TYPES.register(
			"progress",
			() -> OwnerOnlySync.owned(
					AttachmentType.builder(() -> Progress.EMPTY)
							.serialize(Progress.MAP_CODEC)
							.copyOnDeath(),
					ByteBufCodecs.fromCodec(Progress.CODEC)));

	public static final DeferredHolder<AttachmentType<?>, AttachmentType<StoredQi>> STORED_QI = TYPES.register(
			"stored_qi",
			() -> OwnerOnlySync.owned(
					AttachmentType.builder(() -> StoredQi.EMPTY)
							.serialize(StoredQi.MAP_CODEC)
							.copyOnDeath(),
					ByteBufCodecs.fromCodec(StoredQi.CODEC)));

	/** 境界ごとの壁の瑕。 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<WallState>> WALLS = TYPES.register(
			"walls",
			() -> OwnerOnlySync.owned(
					AttachmentType.builder(() -> WallState.EMPTY)
							.serialize(WallState.MAP_CODEC)
							.copyOnDeath(),
					ByteBufCodecs.fromCodec(WallState.CODEC)));

	/**
	 * Unlike its neighbours, comprehension syncs through its own Comprehension.SYNC codec rather
	 * than one derived from CODEC.
	 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<Comprehension>> COMPREHENSION = TYPES.register(
			"comprehension",
			() -> OwnerOnlySync.owned(
					AttachmentType.builder(() -> Comprehension.EMPTY)
							.serialize(Comprehension.MAP_CODEC)
							.copyOnDeath(),
					Comprehension.SYNC));

	public static final DeferredHolder<AttachmentType<?>, AttachmentType<ArtLoadouts>> MANUALS = TYPES.register(
			"manuals",
			() -> OwnerOnlySync.owned(
					AttachmentType.builder(() -> ArtLoadouts.EMPTY)
							.serialize(ArtLoadouts.MAP_CODEC)
							.copyOnDeath(),
					ByteBufCodecs.fromCodec(ArtLoadouts.CODEC)));

	public static final DeferredHolder<AttachmentType<?>, AttachmentType<BookStudies>> TECHNIQUE_BOOKS =
			TYPES.register(
					"technique_books",
					() -> OwnerOnlySync.owned(
							AttachmentType.builder(() -> BookStudies.EMPTY)
									.serialize(BookStudies.MAP_CODEC)
									.copyOnDeath(),
							ByteBufCodecs.fromCodec(BookStudies.CODEC)));

	public static final DeferredHolder<AttachmentType<?>, AttachmentType<DantianInjury>> DANTIAN_INJURY =
			TYPES.register(
					"dantian_injury",
					() -> OwnerOnlySync.owned(
							AttachmentType.builder(() -> DantianInjury.NONE)
									.serialize(DantianInjury.MAP_CODEC)
									.copyOnDeath(),
							ByteBufCodecs.fromCodec(DantianInjury.CODEC)));

	/**
	 * Saved but neither copied on death nor synced, so a respawned player starts again from
	 * Breath.NONE.
	 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<TurtleBreathing.Breath>> TURTLE_BREATHING =
			TYPES.register(
					"turtle_breathing",
					() -> AttachmentType.builder(() -> TurtleBreathing.Breath.NONE)
							.serialize(TurtleBreathing.Breath.MAP_CODEC)
							.build());

	/** 百会穴の開き。 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<Baihui.Opening>> BAIHUI =
			TYPES.register(
					"baihui",
					() -> AttachmentType.builder(() -> Baihui.Opening.NONE)
							.serialize(Baihui.Opening.MAP_CODEC)
							.copyOnDeath()
							.build());

	/** 保存しない修行セッション。 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<Session>> SESSION =
			TYPES.register("cultivation_session", () -> AttachmentType.builder(Session::new).build());

	/**
	 * Cult and alliance merit share MeritState and its codec but are separate attachments; neither
	 * is synced.
	 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<MeritState>> CULT_MERIT =
			TYPES.register(
					"cult_merit",
					() -> AttachmentType.builder(() -> MeritState.EMPTY)
							.serialize(MeritState.MAP_CODEC)
							.copyOnDeath()
							.build());

	/**
	 * Same shape as CULT_MERIT, kept apart so the two merits never mix.
	 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<MeritState>> ALLIANCE_MERIT =
			TYPES.register(
					"alliance_merit",
					() -> AttachmentType.builder(() -> MeritState.EMPTY)
							.serialize(MeritState.MAP_CODEC)
							.copyOnDeath()
							.build());

	/** 結んでいる一騎討ち。進行中のときだけ保存する。 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<ArenaDuel>> ARENA_DUEL =
			TYPES.register(
					"arena_duel",
					() -> AttachmentType.builder(() -> ArenaDuel.NONE)
							.serialize(ArenaDuel.MAP_CODEC, ArenaDuel::active)
							.build());

	/** 離脱した宗門。 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<SectLeaving.Deserted>> DESERTED =
			TYPES.register(
					"deserted_sects",
					() -> AttachmentType.builder(() -> SectLeaving.Deserted.NONE)
							.serialize(SectLeaving.Deserted.MAP_CODEC)
							.copyOnDeath()
							.build());

	/** 受けている派遣。 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<SectMission>> SECT_MISSION =
			TYPES.register(
					"sect_mission",
					() -> AttachmentType.builder(() -> SectMission.NONE)
							.serialize(SectMission.MAP_CODEC)
							.copyOnDeath()
							.build());

	/** 心魔の状態。 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<HeartDemonState>> HEART_DEMON =
			TYPES.register(
					"heart_demon",
					() -> AttachmentType.builder(() -> HeartDemonState.EMPTY)
							.serialize(HeartDemonState.MAP_CODEC)
							.copyOnDeath()
							.sync(MurimAttachments::syncHeartDemon, ByteBufCodecs.fromCodec(HeartDemonState.CODEC))
							.build());

	/** どの負い目でわめくか。 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<HeartDemonLine>> HEART_DEMON_LINE =
			TYPES.register(
					"heart_demon_line",
					() -> AttachmentType.builder(() -> HeartDemonLine.SHIPPED)
							.sync(MurimAttachments::syncHeartDemon, ByteBufCodecs.fromCodec(HeartDemonLine.CODEC))
							.build());

	/** 丹田の色。 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<DantianColour>> DANTIAN =
			TYPES.register(
					"dantian_colour",
					() -> AttachmentType.builder(() -> DantianColour.of(0xFFFFFF, 0xFFFFFF, 0xFFFFFF))
							.serialize(DantianColour.MAP_CODEC)
							.copyOnDeath()
							.sync(DantianColours::syncTo, ByteBufCodecs.fromCodec(DantianColour.CODEC))
							.build());

	private MurimAttachments() {
	}

	public static void register(IEventBus modBus) {
		TYPES.register(modBus);
		// LOWEST priority lets other death listeners cancel first; onDeath then ignores cancelled
		// deaths.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MurimAttachments::onDeath);
		// ワールドに入った実体について、心魔の台詞を出し直す。
		NeoForge.EVENT_BUS.addListener(
				(EntityJoinLevelEvent e) -> {
					// Heart demon lines are only published on the server.
					if (e.getLevel().isClientSide()) {
						return;
					}
					Entity target = e.getEntity();
					// hasData is checked first so entities without heart demon state don't get a
					// default attachment created.
					if (target instanceof LivingEntity living && living.hasData(HEART_DEMON)) {
						HeartDemon.publishLine(living);
					}
				});
	}

	/**
	 * Sync predicate shared by both heart demon attachments: a viewer receives the data only when
	 * Broadcast.visibleTo allows it.
	 */
	public static boolean syncHeartDemon(IAttachmentHolder holder, ServerPlayer viewer) {
		return Broadcast.visibleTo(holder, viewer);
	}

	public static Cultivation get(LivingEntity entity) {
		return entity.getData(CULTIVATION);
	}

	/** 値が変わったときだけ代入し、不要な再同期を防ぐ。 */
	public static Cultivation update(LivingEntity entity, UnaryOperator<Cultivation> change) {
		Cultivation old = get(entity);
		Cultivation updated = change.apply(old);
		// The equals check keeps setData, and the sync it causes, from running for a change that
		// produced an equal value.
		if (!updated.equals(old)) {
			entity.setData(CULTIVATION, updated);
			// Notices only fire for server players whose learned list grew; e.g. old [a] and
			// updated [a, b] gives fresh [b]. A swap that keeps the size equal sends no notice.
			if (updated.learned().size() > old.learned().size() && entity instanceof ServerPlayer) {
				List<Identifier> fresh = updated.learned().stream().filter(i -> !old.learned().contains(i)).toList();
				// Guards against a grown list whose extra entries were all already present.
				if (!fresh.isEmpty()) {
					Insight.learned(entity, fresh);
				}
			}
		}
		return updated;
	}

	public static ArtLoadouts arts(LivingEntity entity) {
		return entity.getData(MANUALS);
	}

	public static ArtLoadouts updateArts(LivingEntity entity, UnaryOperator<ArtLoadouts> change) {
		ArtLoadouts old = arts(entity);
		ArtLoadouts updated = change.apply(old);
		// Same write-only-on-change rule as update, with no learning notice.
		if (!updated.equals(old)) {
			entity.setData(MANUALS, updated);
		}
		return updated;
	}

	public static BookStudies books(LivingEntity entity) {
		return entity.getData(TECHNIQUE_BOOKS);
	}

	public static BookStudies updateBooks(LivingEntity entity, UnaryOperator<BookStudies> change) {
		BookStudies old = books(entity);
		BookStudies updated = change.apply(old);
		// Same write-only-on-change rule, with no learning notice.
		if (!updated.equals(old)) {
			entity.setData(TECHNIQUE_BOOKS, updated);
		}
		return updated;
	}

	/** いまの境界について読む。 */
	public static WallState walls(LivingEntity entity) {
		// The stored value is narrowed with forRealm to the realm the entity holds now.
		return entity.getData(WALLS).forRealm(get(entity).realm());
	}

	public static WallState updateWalls(LivingEntity entity, UnaryOperator<WallState> change) {
		WallState old = entity.getData(WALLS);
		// The change receives the view narrowed to the current realm, and its result replaces the
		// whole stored value when it differs from what was stored.
		WallState updated = change.apply(old.forRealm(get(entity).realm()));
		if (!updated.equals(old)) {
			entity.setData(WALLS, updated);
		}
		return updated;
	}

	public static Progress progress(LivingEntity entity) {
		return entity.getData(PROGRESS);
	}

	public static Progress updateProgress(LivingEntity entity, UnaryOperator<Progress> change) {
		Progress old = progress(entity);
		Progress updated = change.apply(old);
		if (!updated.equals(old)) {
			entity.setData(PROGRESS, updated);
			// Newly learned methods are announced the same way as learned entries in update.
			if (updated.learnedMethods().size() > old.learnedMethods().size() && entity instanceof ServerPlayer) {
				Insight.learned(
						entity,
						updated.learnedMethods().stream()
								.filter(i -> !old.learnedMethods().contains(i))
								.toList());
			}
		}
		return updated;
	}

	public static Comprehension comprehension(LivingEntity entity) {
		return entity.getData(COMPREHENSION);
	}

	public static Comprehension updateComprehension(LivingEntity entity, UnaryOperator<Comprehension> change) {
		Comprehension old = comprehension(entity);
		Comprehension updated = change.apply(old);
		// 体質による悟りの上乗せを、増えた分にだけ掛ける。
		if (entity instanceof ServerPlayer player && updated.points() > old.points()) {
			float bonus = Physiques.insightBonus(player);
			if (bonus > 0f) {
				updated =
						updated.withPoints(old.points() + (updated.points() - old.points()) * (1f + bonus));
			}
		}
		if (!updated.equals(old)) {
			entity.setData(COMPREHENSION, updated);
		}
		return updated;
	}

	public static HeartDemonState heartDemon(LivingEntity entity) {
		return entity.getData(HEART_DEMON);
	}

	public static HeartDemonState updateHeartDemon(
			LivingEntity entity, UnaryOperator<HeartDemonState> change) {
		HeartDemonState old = heartDemon(entity);
		HeartDemonState updated = change.apply(old);
		if (!updated.equals(old)) {
			entity.setData(HEART_DEMON, updated);
		}
		// The line is republished even when the state did not change.
		HeartDemon.publishLine(entity);
		return updated;
	}

	public static HeartDemonLine heartDemonLine(LivingEntity entity) {
		// getExistingData reads without creating the attachment; SHIPPED stands in when none is
		// set.
		return entity.getExistingData(HEART_DEMON_LINE).orElse(HeartDemonLine.SHIPPED);
	}

	/**
	 * 台詞を書き込む。同じ値がすでにあれば書かずに抜け、不要な同期を避ける。
	 */
	public static void publishHeartDemonLine(LivingEntity entity, HeartDemonLine line) {
		if (entity.getExistingData(HEART_DEMON_LINE).filter(line::equals).isPresent()) {
			return;
		}
		entity.setData(HEART_DEMON_LINE, line);
	}

	/** いま効いている失敗ルール。 */
	public static Progression.FailurePreset preset(ServerLevel level) {
		// lookupOrThrow fails if the progression registry is absent; the server config difficulty
		// then selects which failure preset applies.
		Progression p = level.registryAccess()
				.lookupOrThrow(MurimRegistries.PROGRESSION)
				.getValue(MurimRegistries.DEFAULT_PROGRESSION);
		return p.breakthroughFailure().get(MurimServerConfig.BREAKTHROUGH_DIFFICULTY.get());
	}

	/**
	 * 死亡時、失敗ルールに従って修行状態を残すか消す。
	 */
	private static void onDeath(LivingDeathEvent event) {
		// Cancelled deaths and non-player entities keep their state.
		if (event.isCanceled() || !(event.getEntity() instanceof Player player)) {
			return;
		}
		if (!(player.level() instanceof ServerLevel level)) {
			return;
		}
		// A player who never gained cultivation data is skipped, so no default attachment is
		// created just to be reset.
		if (!player.hasData(CULTIVATION)) {
			return;
		}
		// Game time is handed to afterDeath so the preset can set time-based values.
		long now = level.getGameTime();
		Cultivation before = get(player);

		Progression.FailurePreset fp = preset(level);
		// afterDeath decides from the preset what cultivation survives; the old value is kept for
		// the log check below.
		Cultivation after = update(player, c -> c.afterDeath(fp, now));
		// 消さない場合も瀕死の期限は解く。
		updateProgress(player, p -> fp.wipeOnDeath() ? Progress.EMPTY : p.withDyingUntil(0L));

		// On wipe the heart demon state, art loadouts and book studies are also reset; when kept
		// they stay as they are.
		if (fp.wipeOnDeath()) {
			updateHeartDemon(player, s -> HeartDemonState.EMPTY);
		}
		if (fp.wipeOnDeath()) {
			updateArts(player, a -> ArtLoadouts.EMPTY);
		}
		if (fp.wipeOnDeath()) {
			// Books get afterDeath(true) rather than EMPTY, so BookStudies decides what survives a
			// wipe.
			updateBooks(player, b -> b.afterDeath(true));
		}
		// Dantian and stored qi are always given the wipe flag and handle both cases themselves.
		Dantian.onDeath(player, fp.wipeOnDeath());
		StoredQiLoop.onDeath(player, fp.wipeOnDeath());

		// 悟りは消しても倍率だけは残す。
		if (fp.wipeOnDeath()) {
			updateComprehension(player, c -> Comprehension.EMPTY.withScale(c.scale()));
		}

		// Reference check against the EMPTY constant: logged only when a non-empty cultivation
		// ended fully empty, naming the difficulty in force.
		if (after == Cultivation.EMPTY && !before.equals(Cultivation.EMPTY)) {
			Murimcraft.LOGGER.info(
					"{} died on {}: all cultivation lost",
					player.getName().getString(),
					MurimServerConfig.BREAKTHROUGH_DIFFICULTY.get());
		}
	}
}
