package com.syrobex.murimcraft.founding;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.create.CreatedArts;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.item.TaelBagItem;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.province.ProvinceLand;
import com.syrobex.murimcraft.realm.quest.NoticeBoardBlock;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Player-founded sects: placing the core, sealing the charter ({@link #seal}), moving the seat
 * ({@link #moveSeat}), claiming villages and cities ({@link #conquer}), membership
 * ({@link #invite}, {@link #request}, {@link #acceptInvite}, {@link #acceptRequest}), named and
 * hired disciples ({@link #hire}, {@link #takeRecruit}), study from the sect library
 * ({@link #study}) and the {@code sect} commands. The ledger lives in {@link FoundedSects}; the
 * core block in {@link SectCores}.
 */
public final class Founding {
	/** Rank names of a new charter, lowest first; the founder takes the last. */
	private static final List<String> RANKS = List.of("Outer disciple", "Inner disciple", "Elder", "Master");

	private Founding() {
	}

	private static final net.neoforged.neoforge.registries.DeferredRegister<net.neoforged.neoforge.attachment.AttachmentType<?>>
			TYPES = net.neoforged.neoforge.registries.DeferredRegister.create(
					net.neoforged.neoforge.registries.NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

	/** The recruit a player was last offered, which decides what they may take. */
	public static final net.neoforged.neoforge.registries.DeferredHolder<net.neoforged.neoforge.attachment.AttachmentType<?>, net.neoforged.neoforge.attachment.AttachmentType<Offer>>
			OFFER = TYPES.register("founding_offer", () -> net.neoforged.neoforge.attachment.AttachmentType
					.builder(() -> Offer.NONE).serialize(Offer.MAP_CODEC).copyOnDeath().build());

	/** A pending recruit offer: cleared only when it is taken. */
	public record Offer(String kind) {
		public static final Offer NONE = new Offer("");

		public static final com.mojang.serialization.MapCodec<Offer> MAP_CODEC =
				com.mojang.serialization.codecs.RecordCodecBuilder.mapCodec(i -> i.group(
						com.mojang.serialization.Codec.STRING.optionalFieldOf("kind", "").forGetter(Offer::kind))
						.apply(i, Offer::new));

		public static final com.mojang.serialization.Codec<Offer> CODEC = MAP_CODEC.codec();
	}

	/** Registers the attachment, the core block, the charter payloads, the commands and the world listeners. */
	public static void register(IEventBus modBus) {
		TYPES.register(modBus);
		SectCores.register(modBus);
		modBus.addListener(RegisterPayloadHandlersEvent.class, e -> {
			// Charter payloads use channel version "1". A client without a matching channel gets a
			// chat message instead of the screen (see open).
			var registrar = e.registrar("1");
			registrar.playToClient(CharterOffer.TYPE, CharterOffer.STREAM_CODEC);
			registrar.playToServer(SealCharter.TYPE, SealCharter.STREAM_CODEC, (ask, ctx) -> {
				var player = ctx.player();
				if (player instanceof ServerPlayer sp) {
					seal(sp, draft(ask));
				}
			});
		});
		NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> commands(e.getDispatcher()));
		NeoForge.EVENT_BUS.addListener((ChunkEvent.Load e) -> {
			// Only server levels are handled; client chunk loads are ignored.
			if (!(e.getLevel() instanceof ServerLevel level) || !(e.getChunk() instanceof ChunkAccess chunk)) {
				return;
			}
			// Note any murim village or city that starts in this chunk.
			survey(level, chunk);
			// Stand up the named disciples of any sect seat in this chunk.
			embody(level, chunk.getPos());
		});
		// A slain disciple is struck from its sect's rolls.
		NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> fallen(e.getEntity()));
	}

	/**
	 * The rule data to deal with for {@code player}: the {@code murimcraft:default} sect-founding
	 * entry off the level's registry, or {@link SectFoundingRules#FALLBACK} if there is none.
	 */
	public static SectFoundingRules rules(ServerPlayer player) {
		var reg = player.level().registryAccess().lookupOrThrow(MurimRegistries.SECT_FOUNDING);
		SectFoundingRules rules = reg.getValue(ResourceKey.create(MurimRegistries.SECT_FOUNDING,
				Identifier.fromNamespaceAndPath("murimcraft", "default")));
		return rules == null ? SectFoundingRules.FALLBACK : rules;
	}

	/** Whether founding is open on this level (the sect-founding game rule). */
	public static boolean open(ServerLevel level) {
		return level.getGameRules().get(MurimGameRules.SECT_FOUNDING.get());
	}

	/** The sect {@code player} belongs to, if any. */
	public static Optional<FoundedSect> of(ServerPlayer player) {
		return FoundedSects.get(player.level().getServer()).byMember(player.getUUID());
	}

	/**
	 * Remember a village or city centred at (x,z), so a sect may claim it later.
	 * Other kinds are ignored.
	 */
	public static void noteGround(MinecraftServer server, int x, int z, String kind) {
		if ("village".equals(kind) || "city".equals(kind)) {
			FoundedSects.get(server).noteGround(x, z, kind);
		}
	}

	/**
	 * Offer {@code player} a recruit of {@code kind}, for {@link #takeRecruit} to take.
	 * Only one offer is kept: a new one is ignored while another is still pending.
	 */
	public static void noteEncounter(ServerPlayer player, String kind) {
		// A null or blank kind is ignored. While an offer is pending, any later encounter is
		// dropped rather than replacing it.
		if (kind == null || kind.isBlank() || !player.getData(OFFER).kind().isEmpty()) {
			return;
		}
		player.setData(OFFER, new Offer(kind));
		player.sendSystemMessage(Component.translatable("murimcraft.found.offer." + kind));
	}

	/**
	 * Place a sect core from {@code player}'s hand at {@code pos}. Without a sect, the core is
	 * reserved for the player and the charter screen opens (see {@link #seal}). A founder whose
	 * seat is not placed sets it down here again. Anything else is a claim of the ground
	 * ({@link #conquer}).
	 */
	public static Result place(ServerPlayer player, BlockPos pos, ItemStack stack) {
		if (!stack.is(SectCores.CORE_ITEM.get())) {
			return refused(player, "murimcraft.found.core");
		}
		if (player.level() instanceof ServerLevel level) {
			if (!open(level)) {
				return refused(player, "murimcraft.found.closed");
			}
			if (!level.getBlockState(pos).canBeReplaced()) {
				return refused(player, "murimcraft.found.blocked");
			}
			FoundedSects ledger = FoundedSects.get(level.getServer());
			FoundedSect mine = ledger.byMember(player.getUUID()).orElse(null);
			if (mine == null) {
				// No sect yet: check the rules, place the core, and reserve the
				// spot for the charter's confirmation to come back to.
				Result ready = ready(player, rules(player));
				if (ready != null) {
					return ready;
				}
				// The core goes down and is reserved before the charter is sealed. The fee and the
				// name are checked only later, in seal, when the screen sends the charter back.
				level.setBlockAndUpdate(pos,
						SectCores.CORE.get().defaultBlockState());
				ledger.reserve(key(level, pos), player.getUUID());
				stack.shrink(1);
				open(player, pos);
				return Result.PLACED;
			}
			// In a sect: only the founder's own unplaced seat is set down again;
			// otherwise the core claims the ground.
			if (!mine.founder(player.getUUID()) || mine.seat().placed()) {
				return conquer(player, pos, stack);
			}
			level.setBlockAndUpdate(pos,
					SectCores.CORE.get().defaultBlockState());
			stack.shrink(1);
			// Setting the seat down again keeps the existing places and library and only moves the
			// seat's own coordinates. A "seat" place left over from the old position is not
			// rewritten here.
			ledger.put(mine.withSeat(new FoundedSect.Seat(true,
					dim(level), pos.getX(), pos.getY(), pos.getZ(),
					mine.seat().places(), mine.seat().library())));
			// recall and embody each read the ledger again, so they see the seat that was just
			// placed.
			recall(level, ledger.get(mine.id()).orElseThrow());
			embody(level, ledger.get(mine.id()).orElseThrow());
			ProvinceLand.sectsChanged(level.getServer());
			player.sendSystemMessage(Component.translatable("murimcraft.found.reseated"));
			return Result.MOVED;
		}
		return Result.REFUSED;
	}

	/**
	 * Open the charter screen: the rules and the player's own standing against them (see
	 * {@link CharterOffer}), or a message if the client cannot take the payload.
	 */
	public static void open(ServerPlayer player, BlockPos pos) {
		SectFoundingRules rules = rules(player);
		CharterOffer offer = new CharterOffer(rules.minRealm(), rules.martialTechniques(), rules.feeTaels(),
				martial(player), taels(player), MurimAttachments.get(player).realm());
		if (player.connection != null && player.connection.hasChannel(offer)) {
			Broadcast.send(player, offer);
		} else {
			player.sendSystemMessage(Component.translatable("murimcraft.found.no_screen"));
		}
	}

	/**
	 * Seal the charter for the core reserved near {@code player}, as drawn up on the screen
	 * (see {@link SealCharter}): checks the founding rules, a free name and the fee of
	 * {@link SectFoundingRules#feeTaels()} taels, then records the new sect in the ledger
	 * with the player as founder and highest rank.
	 */
	public static Result seal(ServerPlayer player, Draft draft) {
		if (player.level() instanceof ServerLevel level) {
			if (!open(level)) {
				return refused(player, "murimcraft.found.closed");
			}
			FoundedSects ledger = FoundedSects.get(level.getServer());
			// The charter is tied to a core reserved for this player near where they stand now,
			// not to the position where the screen opened.
			BlockPos core = reservedNear(level, ledger, player);
			if (core == null) {
				return refused(player, "murimcraft.found.no_core");
			}
			// The founding rules are checked again because the player's realm, techniques or sect
			// may have changed since the core was placed.
			Result ready = ready(player, rules(player));
			if (ready != null) {
				return ready;
			}
			String name = clean(draft.name());
			if (name.isEmpty()) {
				return refused(player, "murimcraft.found.name");
			}
			if (ledger.nameTaken(name)) {
				return refused(player, "murimcraft.found.name_taken");
			}
			SectFoundingRules rules = rules(player);
			// The fee is taken only after every other check has passed, so a refusal for the name
			// or the rules costs nothing.
			if (!takeTaels(player, rules.feeTaels())) {
				return refused(player, "murimcraft.found.fee");
			}
			FoundedSect.Kind kind = draft.kind() == null ? FoundedSect.Kind.SECT : draft.kind();
			// A clan takes the first word of its name as surname; a sect keeps none.
			String surname = kind == FoundedSect.Kind.CLAN ? firstWord(name) : "";
			List<Identifier> library = libraryOf(player);
			Identifier id = freshId(ledger);
			FoundedSect.Member founder = new FoundedSect.Member(
					player.getUUID(), player.getName().getString(), RANKS.size() - 1, 0);
			FoundedSect.Charter charter = new FoundedSect.Charter(kind, name,
					clean(draft.motto()), surname,
					draft.colourA(), draft.colourB(), Math.floorMod(draft.bannerBase(), 16),
					clean(draft.pattern()), RANKS);
			FoundedSect.Seat seat = new FoundedSect.Seat(true, dim(level),
					core.getX(), core.getY(), core.getZ(),
					List.of(new FoundedSect.Place(dim(level), core.getX(), core.getY(), core.getZ(), "seat")),
					library);
			FoundedSect.People people = new FoundedSect.People(
					player.getUUID(), player.getName().getString(), List.of(founder), 0,
					List.of(), List.of(), List.of(), 0);
			// The reservation is cleared only when the sect is recorded, so a refused seal leaves
			// the core reserved for another try.
			ledger.clearReserve(key(level, core));
			ledger.put(new FoundedSect(id, charter, people, seat));
			MurimAttachments.update(player, c -> c.withSect(Optional.of(id)));
			ProvinceLand.sectsChanged(level.getServer());
			player.sendSystemMessage(Component.translatable("murimcraft.found.sealed", name));
			return Result.FOUNDED;
		}
		return Result.REFUSED;
	}

	/** Move your sect's seat to where you stand ({@link #moveSeatTo} at your feet). */
	public static Result moveSeat(ServerPlayer player) {
		return moveSeatTo(player, player.blockPosition());
	}

	/**
	 * Move your sect's placed seat to {@code dest}. Founder only, and only within
	 * {@link SectFoundingRules#seatMoveBlocks()} of the current seat. The old core is
	 * removed before the new one is set, and the seat's place moves with it.
	 */
	public static Result moveSeatTo(ServerPlayer player, BlockPos dest) {
		if (player.level() instanceof ServerLevel level) {
			FoundedSect sect = of(player).orElse(null);
			if (sect == null || !sect.founder(player.getUUID()) || !sect.seat().placed()) {
				return refused(player, "murimcraft.found.not_founder");
			}
			double dx = dest.getX() - sect.seat().x();
			double dz = dest.getZ() - sect.seat().z();
			// The distance is measured flat across x and z only; height is ignored. For example,
			// dx = 30 and dz = 40 give 50 blocks.
			if (Math.sqrt(dx * dx + dz * dz) > rules(player).seatMoveBlocks()) {
				return refused(player, "murimcraft.found.far");
			}
			// The core may go on replaceable ground or over a core already there.
			if (!level.getBlockState(dest).canBeReplaced()
					&& !level.getBlockState(dest).is(SectCores.CORE.get())) {
				return refused(player, "murimcraft.found.blocked");
			}
			// Lift the old core before the new one goes down, so the two are
			// never both standing.
			clearCore(level.getServer(), sect.seat().dimension(), sect.seat().x(), sect.seat().y(),
					sect.seat().z());
			level.setBlockAndUpdate(dest,
					SectCores.CORE.get().defaultBlockState());
			List<FoundedSect.Place> places = new ArrayList<>();
			for (FoundedSect.Place place : sect.seat().places()) {
				if ("seat".equals(place.kind()) && place.at(sect.seat().dimension(), sect.seat().x(),
						sect.seat().y(), sect.seat().z())) {
					// The seat's own place follows the new seat position. Claimed village and city
					// places, and seats taken from other sects, are kept unchanged.
					places.add(new FoundedSect.Place(dim(level), dest.getX(), dest.getY(), dest.getZ(), "seat"));
				} else {
					places.add(place);
				}
			}
			FoundedSects ledger = FoundedSects.get(level.getServer());
			ledger.put(sect.withSeat(new FoundedSect.Seat(true, dim(level),
					dest.getX(), dest.getY(), dest.getZ(), places, sect.seat().library())));
			recall(level, ledger.get(sect.id()).orElseThrow());
			ProvinceLand.sectsChanged(level.getServer());
			player.sendSystemMessage(Component.translatable("murimcraft.found.moved"));
			return Result.MOVED;
		}
		return Result.REFUSED;
	}

	/**
	 * Claim the village or city ground at {@code pos} for your sect: the price in taels
	 * depends on the kind of ground, a core is set there, and {@code stack}, if given,
	 * loses one item.
	 */
	public static Result conquer(ServerPlayer player, BlockPos pos, ItemStack stack) {
		if (player.level() instanceof ServerLevel level) {
			FoundedSect sect = of(player).orElse(null);
			if (sect == null) {
				return refused(player, "murimcraft.found.not_member");
			}
			FoundedSects ledger = FoundedSects.get(level.getServer());
			// A place already held by a sect cannot be claimed.
			if (ledger.at(dim(level), pos.getX(), pos.getY(), pos.getZ()).isPresent()) {
				return refused(player, "murimcraft.found.held");
			}
			String kind = groundKind(level, pos);
			if (kind == null) {
				return refused(player, "murimcraft.found.ground");
			}
			// The ground kind is checked before the block is, and the price is taken last, so a
			// refusal never costs taels.
			if (!level.getBlockState(pos).canBeReplaced()) {
				return refused(player, "murimcraft.found.blocked");
			}
			int bid = "city".equals(kind) ? rules(player).cityTaels() : rules(player).villageTaels();
			if (!takeTaels(player, bid)) {
				return refused(player, "murimcraft.found.fee");
			}
			level.setBlockAndUpdate(pos,
					SectCores.CORE.get().defaultBlockState());
			// stack may be null when the claim does not come from an item in hand; nothing is used
			// up then.
			if (stack != null) {
				stack.shrink(1);
			}
			List<FoundedSect.Place> places = new ArrayList<>(sect.seat().places());
			places.add(new FoundedSect.Place(dim(level), pos.getX(), pos.getY(), pos.getZ(), kind));
			ledger.put(sect.withSeat(new FoundedSect.Seat(sect.seat().placed(), sect.seat().dimension(),
					sect.seat().x(), sect.seat().y(), sect.seat().z(), places, sect.seat().library())));
			ProvinceLand.sectsChanged(level.getServer());
			player.sendSystemMessage(Component.translatable("murimcraft.found.claimed",
					Component.translatable("murimcraft.found.ground." + kind)));
			return Result.CLAIMED;
		}
		return Result.REFUSED;
	}

	/** Invite another player to your sect (founder only). */
	public static Result invite(ServerPlayer leader, ServerPlayer target) {
		FoundedSect sect = of(leader).orElse(null);
		if (sect == null || !sect.founder(leader.getUUID())) {
			return refused(leader, "murimcraft.found.not_founder");
		}
		if (target.getUUID().equals(leader.getUUID())) {
			return Result.REFUSED;
		}
		if (MurimAttachments.get(target).sect().isPresent()) {
			return refused(leader, "murimcraft.found.taken");
		}
		// SectLeaving may still bar the target from this sect.
		Component why = com.syrobex.murimcraft.hierarchy.SectLeaving.refusal(
				target, sect.id());
		if (why != null) {
			leader.sendSystemMessage(why);
			return Result.REFUSED;
		}
		List<UUID> invites = new ArrayList<>(sect.people().invites());
		// A second invite to the same player is not listed twice, but it still sends both messages
		// and reports JOINED.
		if (!invites.contains(target.getUUID())) {
			invites.add(target.getUUID());
		}
		FoundedSects.get(leader.level().getServer()).put(sect.withPeople(copyPeople(sect.people(), invites,
				sect.people().requests())));
		target.sendSystemMessage(Component.translatable("murimcraft.found.invited", sect.name()));
		leader.sendSystemMessage(Component.translatable("murimcraft.found.invite_sent", target.getName()));
		return Result.JOINED;
	}

	/** Accept a pending invite: join the sect that sent it. */
	public static Result acceptInvite(ServerPlayer player) {
		FoundedSects ledger = FoundedSects.get(player.level().getServer());
		// When invites stand from more than one sect, the first sect in the ledger's iteration
		// order is the one joined.
		for (FoundedSect sect : ledger.sects().values()) {
			if (sect.people().invites().contains(player.getUUID())) {
				return join(player, sect, true);
			}
		}
		return refused(player, "murimcraft.found.no_invite");
	}

	/** Ask to join a sect by name (a request the founder must accept). */
	public static Result request(ServerPlayer player, String name) {
		FoundedSects ledger = FoundedSects.get(player.level().getServer());
		FoundedSect sect = ledger.byName(name).orElse(null);
		if (sect == null) {
			return refused(player, "murimcraft.found.unknown");
		}
		if (MurimAttachments.get(player).sect().isPresent()) {
			return refused(player, "murimcraft.found.taken");
		}
		List<UUID> requests = new ArrayList<>(sect.people().requests());
		// A repeat request is not listed twice.
		if (!requests.contains(player.getUUID())) {
			requests.add(player.getUUID());
		}
		ledger.put(sect.withPeople(copyPeople(sect.people(), sect.people().invites(), requests)));
		player.sendSystemMessage(Component.translatable("murimcraft.found.requested", sect.name()));
		return Result.JOINED;
	}

	/** Accept a pending join request (founder only): let {@code target} in. */
	public static Result acceptRequest(ServerPlayer leader, ServerPlayer target) {
		FoundedSect sect = of(leader).orElse(null);
		if (sect == null || !sect.founder(leader.getUUID())) {
			return refused(leader, "murimcraft.found.not_founder");
		}
		if (!sect.people().requests().contains(target.getUUID())) {
			return refused(leader, "murimcraft.found.no_request");
		}
		return join(target, sect, false);
	}

	/**
	 * Hire one more unnamed NPC disciple while standing near a notice board or tea crop,
	 * paying taels from your own purse (see {@link #hireCost}).
	 */
	public static Result hire(ServerPlayer player) {
		FoundedSect sect = of(player).orElse(null);
		if (sect == null) {
			return refused(player, "murimcraft.found.not_member");
		}
		if (!nearBoard(player)) {
			return refused(player, "murimcraft.found.no_board");
		}
		// Reputation lowers the price, down to one tael.
		int cost = Math.max(1, rules(player).hireTaels() - sect.people().reputation());
		if (!takeTaels(player, cost)) {
			return refused(player, "murimcraft.found.fee");
		}
		FoundedSect.People people = sect.people();
		FoundedSects.get(player.level().getServer()).put(
				sect.withPeople(new FoundedSect.People(people.founder(), people.founderName(),
						people.members(), people.npcCount() + 1, people.named(), people.invites(), people.requests(),
						people.reputation())));
		player.sendSystemMessage(Component.translatable("murimcraft.found.hired"));
		return Result.HIRED;
	}

	/** Take the pending recruit offer as a named disciple of your sect. */
	public static Result takeRecruit(ServerPlayer player) {
		FoundedSect sect = of(player).orElse(null);
		if (sect == null) {
			return refused(player, "murimcraft.found.not_member");
		}
		String kind = player.getData(OFFER).kind();
		if (kind.isEmpty()) {
			return refused(player, "murimcraft.found.no_offer");
		}
		String name = switch (kind) {
			case "orphan" -> "Orphan";
			case "rescued" -> "Rescued disciple";
			case "duellist" -> "Defeated duellist";
			// An unknown kind is cleaned and used as the disciple's name as it stands.
			default -> clean(kind);
		};
		FoundedSect.People people = sect.people();
		List<FoundedSect.Disciple> named = new ArrayList<>(people.named());
		named.add(new FoundedSect.Disciple(UUID.randomUUID(), name, kind, false));
		FoundedSects ledger = FoundedSects.get(player.level().getServer());
		ledger.put(sect.withPeople(new FoundedSect.People(people.founder(), people.founderName(),
				people.members(), people.npcCount(), named, people.invites(), people.requests(),
				people.reputation() + 1)));
		// Stand the new disciple at the seat if it is in this level (see {@link #embody}).
		if (player.level() instanceof ServerLevel level) {
			embody(level, ledger.get(sect.id()).orElseThrow());
		}
		// The offer is used up.
		player.setData(OFFER, Offer.NONE);
		player.sendSystemMessage(Component.translatable("murimcraft.found.recruited", name));
		return Result.RECRUITED;
	}

	/** Set a member's rank within their own sect (founder only). */
	public static Result setRank(ServerPlayer leader, ServerPlayer target, int rank) {
		FoundedSect sect = of(leader).orElse(null);
		if (sect == null || !sect.founder(leader.getUUID())) {
			return refused(leader, "murimcraft.found.not_founder");
		}
		FoundedSect.Member member = sect.member(target.getUUID());
		// The rank must index the charter's own rank list. The command allows 0 to 12, but a new
		// charter has only 4 ranks (0 to 3).
		if (member == null || rank < 0 || rank >= sect.charter().ranks().size()) {
			return refused(leader, "murimcraft.found.rank");
		}
		FoundedSects.get(leader.level().getServer()).put(sect.withMember(member.withRank(rank)));
		target.sendSystemMessage(Component.translatable("murimcraft.found.ranked", sect.charter().ranks().get(rank)));
		return Result.JOINED;
	}

	/** Grant a member merit, which pays for {@link #study} (founder only, positive amounts). */
	public static Result grantMerit(ServerPlayer leader, ServerPlayer target, int amount) {
		FoundedSect sect = of(leader).orElse(null);
		if (sect == null || !sect.founder(leader.getUUID()) || amount <= 0) {
			return refused(leader, "murimcraft.found.not_founder");
		}
		FoundedSect.Member member = sect.member(target.getUUID());
		if (member == null) {
			return refused(leader, "murimcraft.found.not_member");
		}
		FoundedSects.get(leader.level().getServer()).put(sect.withMember(member.withMerit(member.merit() + amount)));
		return Result.STUDIED;
	}

	/**
	 * Learn a technique from the sect's library, spending
	 * {@link SectFoundingRules#studyMerit()} merit.
	 */
	public static Result study(ServerPlayer player, Identifier technique) {
		FoundedSect sect = of(player).orElse(null);
		if (sect == null) {
			return refused(player, "murimcraft.found.not_member");
		}
		if (!sect.seat().library().contains(technique)) {
			return refused(player, "murimcraft.found.library");
		}
		if (MurimAttachments.get(player).knows(technique)) {
			return refused(player, "murimcraft.found.known");
		}
		FoundedSect.Member member = sect.member(player.getUUID());
		int cost = rules(player).studyMerit();
		// A member is looked up by the player's own UUID, and the cost is paid in full or nothing
		// is taken.
		if (member.merit() < cost) {
			return refused(player, "murimcraft.found.merit");
		}
		FoundedSects.get(player.level().getServer()).put(sect.withMember(member.withMerit(member.merit() - cost)));
		MurimAttachments.update(player, c -> c.learn(technique));
		player.sendSystemMessage(Component.translatable("murimcraft.found.studied"));
		return Result.STUDIED;
	}

	/** What hiring a disciple costs {@code player}: the rule price less the sect's reputation, at least one. */
	public static int hireCost(ServerPlayer player) {
		FoundedSect sect = of(player).orElse(null);
		int reputation = sect == null ? 0 : sect.people().reputation();
		return Math.max(1, rules(player).hireTaels() - reputation);
	}

	/** Accept {@code player} as a member of {@code sect}. */
	private static Result join(ServerPlayer player, FoundedSect sect, boolean fromInvite) {
		if (MurimAttachments.get(player).sect().isPresent()) {
			return refused(player, "murimcraft.found.taken");
		}
		// SectLeaving may still bar the player from this sect.
		Component why = com.syrobex.murimcraft.hierarchy.SectLeaving.refusal(
				player, sect.id());
		if (why != null) {
			player.sendSystemMessage(why);
			return Result.REFUSED;
		}
		List<UUID> invites = new ArrayList<>(sect.people().invites());
		List<UUID> requests = new ArrayList<>(sect.people().requests());
		// Joining removes the player's pending invite and request from this sect only. Entries
		// left in other sects' lists stay where they are.
		invites.remove(player.getUUID());
		requests.remove(player.getUUID());
		FoundedSect next = sect.withPeople(copyPeople(sect.people(), invites, requests))
				.withMember(new FoundedSect.Member(player.getUUID(), player.getName().getString(), 0, 0));
		FoundedSects.get(player.level().getServer()).put(next);
		MurimAttachments.update(player, c -> c.withSect(Optional.of(sect.id())));
		player.sendSystemMessage(Component.translatable(fromInvite ? "murimcraft.found.joined"
				: "murimcraft.found.accepted", sect.name()));
		return Result.JOINED;
	}

	/**
	 * A core at {@code pos} was broken: drop its reservation and its place from the owning
	 * sect; a broken seat becomes unplaced.
	 */
	public static void broken(ServerPlayer breaker, BlockPos pos) {
		if (!(breaker.level() instanceof ServerLevel level)) {
			return;
		}
		FoundedSects ledger = FoundedSects.get(level.getServer());
		// The reservation is cleared first and without conditions, so breaking a core that was
		// placed but never sealed frees its spot as well.
		ledger.clearReserve(key(level, pos));
		FoundedSect owner = ledger.at(dim(level), pos.getX(), pos.getY(), pos.getZ()).orElse(null);
		if (owner == null) {
			return;
		}
		// "village" is the default kind when no listed place matches the broken position. This is
		// what a breaking enemy sect is given in that case.
		String brokenKind = "village";
		for (FoundedSect.Place place : owner.seat().places()) {
			if (place.at(dim(level), pos.getX(), pos.getY(), pos.getZ())) {
				brokenKind = place.kind();
			}
		}
		// A place broken by a member of another sect becomes theirs; a broken
		// seat stays unplaced until its founder sets a core again (see {@link #place}).
		FoundedSect mine = ledger.byMember(breaker.getUUID()).orElse(null);
		// Only a breaker who belongs to a different sect takes the place. A breaker with no sect,
		// or a member of the owning sect, only removes it.
		boolean enemy = mine != null && !mine.id().equals(owner.id());
		if (owner.seat().at(dim(level), pos.getX(), pos.getY(), pos.getZ())) {
			ledger.put(owner.withSeat(new FoundedSect.Seat(false,
					owner.seat().dimension(),
					owner.seat().x(), owner.seat().y(), owner.seat().z(),
					without(owner.seat().places(), dim(level), pos),
					owner.seat().library())));
			// The owner is read again after its seat is unplaced, so the later steps work from the
			// updated entry.
			owner = ledger.get(owner.id()).orElse(owner);
		} else {
			ledger.put(owner.withSeat(new FoundedSect.Seat(owner.seat().placed(),
					owner.seat().dimension(),
					owner.seat().x(), owner.seat().y(), owner.seat().z(),
					without(owner.seat().places(), dim(level), pos),
					owner.seat().library())));
		}
		if (!enemy) {
			ProvinceLand.sectsChanged(level.getServer());
			return;
		}
		// `mine` was read before the owner's entry was rewritten. Because it is a different sect,
		// its own places are unchanged, and the broken spot is added to them under the kind it
		// had.
		List<FoundedSect.Place> places = new ArrayList<>(mine.seat().places());
		places.add(new FoundedSect.Place(
				dim(level), pos.getX(), pos.getY(), pos.getZ(), brokenKind));
		ledger.put(mine.withSeat(new FoundedSect.Seat(mine.seat().placed(), mine.seat().dimension(),
				mine.seat().x(), mine.seat().y(), mine.seat().z(),
				places, mine.seat().library())));
		ProvinceLand.sectsChanged(level.getServer());
		breaker.sendSystemMessage(Component.translatable("murimcraft.found.taken_place"));
	}

	// Named disciples at the seat ============================================

	/** Embody the named disciples of every sect whose seat lies in {@code chunk}. */
	private static void embody(ServerLevel level, net.minecraft.world.level.ChunkPos chunk) {
		String dimension = dim(level);
		// The sects are copied before the loop because embody puts updated sects back into the
		// ledger while it is being walked.
		for (FoundedSect sect : List.copyOf(FoundedSects.get(level.getServer()).sects().values())) {
			FoundedSect.Seat seat = sect.seat();
			// Block coordinates shift right by 4 to give chunk coordinates. The arithmetic shift
			// floors negative values, so x = -1 falls in chunk -1 and not chunk 0.
			if (seat.placed() && dimension.equals(seat.dimension())
					&& (seat.x() >> 4) == chunk.x() && (seat.z() >> 4) == chunk.z()) {
				embody(level, sect);
			}
		}
	}

	/**
	 * Spawn the sect's named disciples that are not yet present at its loaded seat, mark
	 * them present in the ledger, then {@link #recall} any that strayed.
	 */
	private static void embody(ServerLevel level, FoundedSect sect) {
		FoundedSect.Seat seat = sect.seat();
		if (!seat.placed() || !dim(level).equals(seat.dimension())) {
			return;
		}
		BlockPos home = new BlockPos(seat.x(), seat.y(), seat.z());
		if (!level.hasChunk(home.getX() >> 4, home.getZ() >> 4)) {
			return;
		}
		List<FoundedSect.Disciple> next = new ArrayList<>();
		boolean changed = false;
		int index = 0;
		for (FoundedSect.Disciple disciple : sect.people().named()) {
			// A disciple counts as present if the ledger says so or if a SectVillager with its
			// UUID already stands in the level. This keeps a second body from being spawned under
			// the same UUID when the chunk loads again.
			if (disciple.present() || level.getEntity(disciple.id()) instanceof SectVillager) {
				next.add(disciple.present() ? disciple : disciple.withPresent(true));
				changed |= !disciple.present();
			} else if (spawnDisciple(level, sect, disciple, home, index)) {
				next.add(disciple.withPresent(true));
				changed = true;
			} else {
				// Could not be placed; stays absent and is tried again later.
				next.add(disciple);
			}
			index++;
		}
		// When nothing changed, the ledger is not rewritten and the disciples are only recalled.
		if (!changed) {
			recall(level, sect);
			return;
		}
		FoundedSect.People people = sect.people();
		FoundedSects.get(level.getServer()).put(
				sect.withPeople(new FoundedSect.People(people.founder(), people.founderName(),
						people.members(), people.npcCount(), next, people.invites(), people.requests(),
						people.reputation())));
		// The recall reads the sect again from the ledger so it sees the disciples just marked
		// present. If the sect is gone, it falls back to the copy in hand.
		recall(level, FoundedSects.get(level.getServer()).get(sect.id()).orElse(sect));
	}

	/** Spawn one disciple near {@code home}, offset by {@code index}; false if it could not be placed. */
	private static boolean spawnDisciple(ServerLevel level, FoundedSect sect, FoundedSect.Disciple disciple,
			BlockPos home, int index) {
		// Each disciple stands one block further along +z from the spot above the seat, so index
		// 0, 1 and 2 land on z+0, z+1 and z+2 and do not stack.
		BlockPos at = stand(level, home.above().offset(0, 0, index));
		if (at == null) {
			return false;
		}
		SectVillager body = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.EVENT);
		if (body == null) {
			return false;
		}
		// The body takes the disciple's id as its UUID. This is how the level is searched for it
		// in embody, recall and fallen.
		body.setUUID(disciple.id());
		body.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
		body.setCustomName(Component.literal(disciple.name()));
		body.setCustomNameVisible(true);
		body.setSect(sect.id());
		body.setPersistenceRequired();
		body.setHomeTo(home, 40);
		// Disciples serve as soldiers.
		body.setProfession(VillageProfession.SOLDIER);
		// Hand each one a blade to stand with.
		body.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(MurimItems.JIAN.get()));
		// addFreshEntity decides success. A refused spawn leaves the disciple absent, and it is
		// tried again the next time its seat chunk loads.
		return level.addFreshEntity(body);
	}

	/** Air over solid ground at {@code pos}, else the air block above it, else {@code null}. */
	private static BlockPos stand(ServerLevel level, BlockPos pos) {
		if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
			return null;
		}
		// A spot is used only when it is air with a non-air block under it. Failing that, the
		// block above is taken if it is air. Nothing further up is tried.
		if (level.getBlockState(pos).isAir() && !level.getBlockState(pos.below()).isAir()) {
			return pos;
		}
		BlockPos up = pos.above();
		return level.getBlockState(up).isAir() ? up : null;
	}

	/** Call back any of a sect's disciples who have wandered more than 32 blocks from its seat. */
	private static void recall(ServerLevel level, FoundedSect sect) {
		FoundedSect.Seat seat = sect.seat();
		if (!seat.placed() || !dim(level).equals(seat.dimension())) {
			return;
		}
		BlockPos home = new BlockPos(seat.x(), seat.y(), seat.z());
		if (!level.hasChunk(home.getX() >> 4, home.getZ() >> 4)) {
			return;
		}
		for (FoundedSect.Disciple disciple : sect.people().named()) {
			if (level.getEntity(disciple.id()) instanceof SectVillager body && body.isAlive()) {
				// Reassert the sect and home before checking distance.
				body.setSect(sect.id());
				body.setHomeTo(home, 40);
				// The distance is compared squared against 32 * 32 = 1024, to the centre of the
				// seat block, so no square root is taken.
				if (body.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(home)) > 32 * 32) {
					BlockPos at = stand(level, home.above());
					if (at != null) {
						body.teleportTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
					}
				}
			}
		}
	}

	/** A named disciple is dead: strike them from the ledger (see {@link FoundedSect.People#named}). */
	private static void fallen(net.minecraft.world.entity.LivingEntity dead) {
		if (!(dead.level() instanceof ServerLevel level) || !(dead instanceof SectVillager)) {
			return;
		}
		FoundedSects ledger = FoundedSects.get(level.getServer());
		// The loop works on a copy because the ledger is rewritten inside it. Every sect that
		// lists the dead UUID loses that disciple.
		for (FoundedSect sect : List.copyOf(ledger.sects().values())) {
			List<FoundedSect.Disciple> keep = new ArrayList<>();
			boolean hit = false;
			for (FoundedSect.Disciple disciple : sect.people().named()) {
				if (disciple.id().equals(dead.getUUID())) {
					hit = true;
				} else {
					keep.add(disciple);
				}
			}
			if (!hit) {
				continue;
			}
			FoundedSect.People people = sect.people();
			ledger.put(sect.withPeople(new FoundedSect.People(people.founder(), people.founderName(),
					people.members(), people.npcCount(), keep, people.invites(), people.requests(),
					people.reputation())));
		}
	}

	// Capture scenes ==========================================================

	/**
	 * Set up a capture scene with a core at (0, {@code floor}, 3). For {@code ui_*} ids the
	 * core is reserved for the player, who is made ready to found a sect and shown the
	 * charter screen; otherwise a sect that is never put in the ledger, "Black Gate", is
	 * pictured with two of its disciples.
	 */
	public static void capture(ServerLevel level, ServerPlayer player, String id, int floor) {
		BlockPos core = new BlockPos(0, floor, 3);
		level.setBlockAndUpdate(core,
				SectCores.CORE.get().defaultBlockState());
		if (id.startsWith("ui_")) {
			// The reservation lets the charter screen seal this core once the player sends the
			// charter back.
			FoundedSects.get(level.getServer()).reserve(
					key(level, core), player.getUUID());
			// Give the player what founding asks for: a method, a realm, qi,
			// techniques and taels.
			Identifier method = Identifier.fromNamespaceAndPath("murimcraft", "orthodox_breathing");
			MurimAttachments.update(player, c -> c
					.withRealm(6)
					.withQi(40.0F)
					.learn(Identifier.fromNamespaceAndPath("murimcraft", "hua_light_splitting_sword"))
					.learn(Identifier.fromNamespaceAndPath("murimcraft", "namgung_thunder_strike"))
					.learn(Identifier.fromNamespaceAndPath("murimcraft", "emei_golden_summit_crescent")));
			MurimAttachments.updateProgress(player, progress -> progress.withMethod(java.util.Optional.of(method)));
			ItemStack bag = new ItemStack(MurimItems.TAEL_BAG.get());
			TaelBagItem.set(bag, 12000);
			player.getInventory().add(bag);
			open(player, core);
			return;
		}
		// Disciple ids are derived from their names, so the scene is the same every time.
		Identifier sect = Identifier.fromNamespaceAndPath("murimcraft", "sect_capture");
		FoundedSect picture = new FoundedSect(sect,
				new FoundedSect.Charter(FoundedSect.Kind.SECT, "Black Gate", "", "",
						0x1A1A1A, 0xF2E6C8, 15, "none", List.of()),
				new FoundedSect.People(player.getUUID(), "", List.of(), 0, List.of(), List.of(), List.of(), 0),
				new FoundedSect.Seat(true, dim(level), core.getX(), core.getY(), core.getZ(),
						List.of(), List.of()));
		String[] names = {"Orphan", "Rescued disciple"};
		for (int i = 0; i < names.length; i++) {
			// The disciples' UUIDs come from nameUUIDFromBytes on a fixed name, so repeated scenes
			// reuse the same ids.
			spawnDisciple(level, picture, new FoundedSect.Disciple(
					UUID.nameUUIDFromBytes(("murimcraft:capture/" + names[i])
							.getBytes(java.nio.charset.StandardCharsets.UTF_8)),
					names[i], i == 0 ? "orphan" : "rescued", false), core, i);
		}
	}

	private static List<FoundedSect.Place> without(List<FoundedSect.Place> places, String dimension, BlockPos pos) {
		List<FoundedSect.Place> next = new ArrayList<>();
		for (FoundedSect.Place place : places) {
			if (!place.at(dimension, pos.getX(), pos.getY(), pos.getZ())) {
				next.add(place);
			}
		}
		return next;
	}

	/** Note the murimcraft villages and cities whose structures start in {@code chunk}. */
	private static void survey(ServerLevel level, ChunkAccess chunk) {
		var registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
		for (var e : chunk.getAllStarts().entrySet()) {
			StructureStart start = e.getValue();
			if (start == null || !start.isValid()) {
				continue;
			}
			Identifier id = registry.getKey(e.getKey());
			if (id == null || !"murimcraft".equals(id.getNamespace())) {
				continue;
			}
			// Matching is by substring of the structure path: "city" is checked first, then
			// "village", "town" and "hamlet". A path containing both "city" and "village" counts
			// as a city.
			String kind = id.getPath().contains("city") ? "city"
					: id.getPath().contains("village") || id.getPath().contains("town")
							|| id.getPath().contains("hamlet") ? "village" : null;
			if (kind == null) {
				continue;
			}
			BoundingBox box = start.getBoundingBox();
			// The centre is the midpoint of the bounding box, rounded toward zero by integer
			// division. For example, minX 10 and maxX 41 give 25.
			noteGround(level.getServer(), (box.minX() + box.maxX()) / 2, (box.minZ() + box.maxZ()) / 2, kind);
		}
	}

	/**
	 * The kind of ground at {@code pos}: a village or city noted within 64 blocks
	 * (through {@link #noteGround}), else one whose structure starts in its chunk,
	 * or {@code null}.
	 */
	private static String groundKind(ServerLevel level, BlockPos pos) {
		// Noted ground within 64 blocks is checked first, so a claim can land near a village whose
		// starting chunk is not loaded.
		String noted = FoundedSects.get(level.getServer()).groundNear(pos.getX(), pos.getZ(), 64);
		if (noted != null) {
			return noted;
		}
		// Unloaded chunks are not looked into.
		if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
			return null;
		}
		ChunkAccess chunk = level.getChunk(pos);
		var registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
		for (var e : chunk.getAllStarts().entrySet()) {
			Structure structure = e.getKey();
			StructureStart start = e.getValue();
			if (start == null || !start.isValid()) {
				continue;
			}
			Identifier id = registry.getKey(structure);
			if (id == null) {
				continue;
			}
			// Unlike survey, this fallback accepts structures from any namespace.
			if (id.getPath().contains("city")) {
				return "city";
			} else if (id.getPath().contains("village") || id.getPath().contains("town")
					|| id.getPath().contains("hamlet")) {
				return "village";
			}
		}
		return null;
	}

	// Shared checks and helpers ==============================================

	/** Why {@code player} may not found a sect, already said to them, or {@code null} if they may. */
	private static Result ready(ServerPlayer player, SectFoundingRules rules) {
		if (MurimAttachments.get(player).sect().isPresent()) {
			return refused(player, "murimcraft.found.taken");
		}
		// The founder needs a cultivation method.
		if (!CultivationMethods.has(player)) {
			return refused(player, "murimcraft.found.method");
		}
		if (MurimAttachments.get(player).realm() < rules.minRealm()) {
			return refused(player, "murimcraft.found.realm");
		}
		if (martial(player) < rules.martialTechniques()) {
			return refused(player, "murimcraft.found.martial");
		}
		// SectLeaving may still bar the player from founding.
		Component why = com.syrobex.murimcraft.hierarchy.SectLeaving.refusal(player,
				Identifier.fromNamespaceAndPath("murimcraft", "founding"));
		if (why != null) {
			player.sendSystemMessage(why);
			return Result.REFUSED;
		}
		return null;
	}

	/** How many of {@code player}'s learned techniques are in the technique registry. */
	private static int martial(ServerPlayer player) {
		var reg = player.level().registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE);
		int n = 0;
		for (Identifier id : MurimAttachments.get(player).learned()) {
			if (reg.containsKey(id)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The library a new sect opens with: the founder's learned techniques that are in the
	 * technique registry, plus the arts they created, without duplicates.
	 */
	private static List<Identifier> libraryOf(ServerPlayer player) {
		List<Identifier> ids = new ArrayList<>();
		// Only learned ids the technique registry knows.
		var reg = player.level().registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE);
		for (Identifier id : MurimAttachments.get(player).learned()) {
			if (reg.containsKey(id) && !ids.contains(id)) {
				ids.add(id);
			}
		}
		// The arts they created.
		for (Identifier id : CreatedArts.known(player).ids()) {
			if (!ids.contains(id)) {
				ids.add(id);
			}
		}
		return List.copyOf(ids);
	}

	/** A core reserved for {@code player} within 8 blocks across and 4 up or down, or {@code null}. */
	private static BlockPos reservedNear(ServerLevel level, FoundedSects ledger, ServerPlayer player) {
		BlockPos origin = player.blockPosition();
		// This scans a 17 by 9 by 17 box (2601 positions) around the player's feet. The
		// reservation must belong to this player and a core must still stand at that spot, so a
		// core that was broken or replaced no longer counts even while its reservation is kept.
		// The first match in scan order wins.
		for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-8, -4, -8), origin.offset(8, 4, 8))) {
			if (player.getUUID().equals(ledger.reserved(key(level, pos)))
					&& level.getBlockState(pos).is(SectCores.CORE.get())) {
				// betweenClosed hands back one mutable position that it moves along the scan, so
				// the match is copied before it is returned.
				return pos.immutable();
			}
		}
		return null;
	}

	/** Whether a notice board or tea crop stands near {@code player}. */
	private static boolean nearBoard(ServerPlayer player) {
		BlockPos origin = player.blockPosition();
		for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-8, -2, -8), origin.offset(8, 2, 8))) {
			if (player.level().getBlockState(pos).is(NoticeBoardBlock.BLOCK.get())
					|| player.level().getBlockState(pos).is(com.syrobex.murimcraft.alchemy.TeaCrop.CROP.get())) {
				return true;
			}
		}
		return false;
	}

	/** How many taels {@code player} carries, loose or bagged. */
	public static int taels(ServerPlayer player) {
		int n = 0;
		var inventory = player.getInventory();
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			ItemStack stack = inventory.getItem(i);
			if (stack.is(MurimItems.TAEL.get())) {
				n += stack.getCount();
			} else if (stack.is(MurimItems.TAEL_BAG.get())) {
				n += TaelBagItem.count(stack);
			}
		}
		return n;
	}

	/** Spend {@code cost} taels, bags drawn on first; false if it cannot all be paid. */
	private static boolean takeTaels(ServerPlayer player, int cost) {
		// A zero or negative price is treated as already paid, so rules that set a fee to 0 make
		// that step free.
		if (cost <= 0) {
			return true;
		}
		if (taels(player) < cost) {
			return false;
		}
		int left = cost;
		var inventory = player.getInventory();
		// Bags are drawn down before loose taels. Because taels() was checked first, the two
		// passes together always cover the cost, and left reaches zero. For example, a cost of 150
		// against a bag of 100 and a stack of 64 takes the whole bag and then 50 loose taels.
		for (int i = 0; i < inventory.getContainerSize() && left > 0; i++) {
			ItemStack stack = inventory.getItem(i);
			if (stack.is(MurimItems.TAEL_BAG.get())) {
				int have = TaelBagItem.count(stack);
				int take = Math.min(have, left);
				TaelBagItem.set(stack, have - take);
				left -= take;
			}
		}
		for (int i = 0; i < inventory.getContainerSize() && left > 0; i++) {
			ItemStack stack = inventory.getItem(i);
			if (stack.is(MurimItems.TAEL.get())) {
				int take = Math.min(stack.getCount(), left);
				stack.shrink(take);
				left -= take;
			}
		}
		return left == 0;
	}

	/** Remove a sect core in whichever level it lies, if that level and chunk are loaded. */
	private static void clearCore(MinecraftServer server, String dimension, int x, int y, int z) {
		ServerLevel level = null;
		for (ServerLevel candidate : server.getAllLevels()) {
			// When more than one level has this dimension id, the last match is used.
			if (candidate.dimension().identifier().toString().equals(dimension)) {
				level = candidate;
			}
		}
		if (level != null && level.hasChunk(x >> 4, z >> 4)) {
			BlockPos pos = new BlockPos(x, y, z);
			if (level.getBlockState(pos).is(SectCores.CORE.get())) {
				level.removeBlock(pos, false);
			}
		}
	}

	/** A copy of {@code people} with their invites and requests replaced. */
	private static FoundedSect.People copyPeople(FoundedSect.People people, List<UUID> invites, List<UUID> requests) {
		return new FoundedSect.People(people.founder(), people.founderName(), people.members(),
				people.npcCount(), people.named(), invites, requests, people.reputation());
	}

	/** Turn a screen's charter into the draft the seal reads; an unknown kind becomes a sect. */
	private static Draft draft(SealCharter ask) {
		FoundedSect.Kind kind = FoundedSect.Kind.SECT;
		// Kind names are matched after trimming and upper-casing in the root locale, so "clan "
		// and "Clan" both read as CLAN. Anything that names no kind, including a blank string,
		// becomes a sect rather than failing the seal.
		try {
			kind = FoundedSect.Kind.valueOf(ask.kind().trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ignored) {
			kind = FoundedSect.Kind.SECT;
		}
		return new Draft(kind, ask.name(), ask.motto(), ask.colourA(), ask.colourB(), ask.bannerBase(),
				ask.pattern());
	}

	/** A ledger key for a block position. */
	private static String key(ServerLevel level, BlockPos pos) {
		// The key joins the dimension id and x, y, z with commas, for example
		// "minecraft:overworld,10,64,-3".
		return dim(level) + "," + pos.getX() + "," + pos.getY() + "," + pos.getZ();
	}

	private static String dim(ServerLevel level) {
		return level.dimension().identifier().toString();
	}

	/** Keep only letters, digits, spaces, apostrophes and hyphens, at most 32 of them, trimmed. */
	public static String clean(String raw) {
		if (raw == null) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		// The 32-character cap counts only the characters kept, and it is applied before trimming.
		// A name of 40 letters keeps the first 32, while "  ab" keeps "  ab" and trims to "ab". A
		// result of only spaces comes back empty, which seal refuses as a name.
		for (int i = 0; i < raw.length() && out.length() < 32; i++) {
			char c = raw.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '\'' || c == '-') {
				out.append(c);
			}
		}
		return out.toString().trim();
	}

	/** The first word of {@code name}, used as a clan's surname. */
	private static String firstWord(String name) {
		int space = name.indexOf(' ');
		return space < 0 ? name : name.substring(0, space);
	}

	/** A sect id no other sect already holds. */
	private static Identifier freshId(FoundedSects ledger) {
		Identifier id;
		do {
			// Eight hex characters of a random UUID make the path, for example "sect_3f9a0c12". A
			// clash with an existing sect is possible, so the loop draws again until the ledger
			// has no sect under that id.
			id = Identifier.fromNamespaceAndPath("murimcraft", "sect_" + UUID.randomUUID().toString().substring(0, 8));
		} while (ledger.get(id).isPresent());
		return id;
	}

	/** Tell {@code player} why, and map the message key to a result. */
	private static Result refused(ServerPlayer player, String key) {
		player.sendSystemMessage(Component.translatable(key));
		// Only some message keys map to their own result. Any other key reports REFUSED.
		return switch (key) {
			case "murimcraft.found.realm" -> Result.REALM;
			case "murimcraft.found.fee" -> Result.FEE;
			case "murimcraft.found.closed" -> Result.CLOSED;
			case "murimcraft.found.name", "murimcraft.found.name_taken" -> Result.NAME;
			case "murimcraft.found.taken" -> Result.TAKEN;
			case "murimcraft.found.far" -> Result.FAR;
			case "murimcraft.found.ground" -> Result.GROUND;
			default -> Result.REFUSED;
		};
	}

	// Commands ===============================================================

	private static void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(MurimPerms.root(dispatcher)
				.then(Commands.literal("sect")
						.then(Commands.literal("seat")
								.then(Commands.literal("move").executes(c -> moveSeat(player(c)) == Result.MOVED ? 1 : 0)))
						.then(Commands.literal("found").then(Commands.argument("kind", StringArgumentType.word())
								.then(Commands.argument("name", StringArgumentType.greedyString())
										.executes(Founding::foundCommand))))
						.then(Commands.literal("invite").then(Commands.argument("player", EntityArgument.player())
								.executes(Founding::inviteCommand)))
						.then(Commands.literal("join").then(Commands.argument("name", StringArgumentType.greedyString())
								.executes(Founding::joinCommand)))
						.then(Commands.literal("accept")
								.executes(c -> acceptInvite(player(c)) == Result.JOINED ? 1 : 0)
								.then(Commands.argument("player", EntityArgument.player())
										.executes(Founding::acceptCommand)))
						.then(Commands.literal("hire").executes(c -> hire(player(c)) == Result.HIRED ? 1 : 0))
						.then(Commands.literal("recruit").executes(c -> takeRecruit(player(c)) == Result.RECRUITED ? 1 : 0))
						.then(Commands.literal("rank").then(Commands.argument("player", EntityArgument.player())
								.then(Commands.argument("rank", com.mojang.brigadier.arguments.IntegerArgumentType.integer(0, 12))
										.executes(Founding::rankCommand))))
						.then(Commands.literal("grant").then(Commands.argument("player", EntityArgument.player())
								.then(Commands.argument("merit", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1, 1000))
										.executes(Founding::grantCommand))))
						.then(Commands.literal("study").then(Commands.argument("technique", StringArgumentType.string())
								.executes(Founding::studyCommand)))));
	}

	private static ServerPlayer player(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		return c.getSource().getPlayerOrException();
	}

	private static int foundCommand(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		FoundedSect.Kind kind = FoundedSect.Kind.SECT;
		try {
			kind = FoundedSect.Kind.valueOf(StringArgumentType.getString(c, "kind").toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ignored) {
			c.getSource().sendFailure(Component.translatable("murimcraft.found.kind"));
			return 0;
		}
		// A sect founded by command has no motto, fixed banner colours, banner base 14 and pattern
		// "none".
		return seal(player(c), new Draft(kind, StringArgumentType.getString(c, "name"), "", 0x8E1E1E, 0xF2E6C8, 14, "none"))
				== Result.FOUNDED ? 1 : 0;
	}

	private static int inviteCommand(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		return invite(player(c), EntityArgument.getPlayer(c, "player")) == Result.JOINED ? 1 : 0;
	}

	private static int joinCommand(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		return request(player(c), StringArgumentType.getString(c, "name")) == Result.JOINED ? 1 : 0;
	}

	private static int acceptCommand(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		return acceptRequest(player(c), EntityArgument.getPlayer(c, "player")) == Result.JOINED ? 1 : 0;
	}

	private static int rankCommand(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		return setRank(player(c), EntityArgument.getPlayer(c, "player"),
				com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "rank")) == Result.JOINED ? 1 : 0;
	}

	private static int grantCommand(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		return grantMerit(player(c), EntityArgument.getPlayer(c, "player"),
				com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "merit")) == Result.STUDIED ? 1 : 0;
	}

	private static int studyCommand(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		// Identifier.parse throws on an id that is not well formed, so the command fails before
		// study runs.
		Identifier id = Identifier.parse(StringArgumentType.getString(c, "technique"));
		return study(player(c), id) == Result.STUDIED ? 1 : 0;
	}

	/** What setting up a sect turned out to be. */
	public enum Result {
		/** A core was placed and reserved, and the charter screen opened. */
		PLACED,
		/** A new sect was sealed in the ledger. */
		FOUNDED,
		/** The seat was moved or set down again. */
		MOVED,
		/** A village or city was claimed for the sect. */
		CLAIMED,
		HIRED,
		JOINED,
		RECRUITED,
		STUDIED,
		/** A plain refusal, already said to the player. */
		REFUSED,
		/** Too low a realm. */
		REALM,
		/** Not enough taels on them. */
		FEE,
		/** The sect-founding game rule is off on this level. */
		CLOSED,
		/** The name would not hold, or another sect holds it. */
		NAME,
		/** The player is already in a sect. */
		TAKEN,
		/** Too far from the current seat. */
		FAR,
		/** Not a village or city's ground where one was to be claimed. */
		GROUND
	}

	/** What a player has written on the charter screen, checked again in the seal. */
	public record Draft(FoundedSect.Kind kind, String name, String motto, int colourA, int colourB,
			int bannerBase, String pattern) {
	}
}
