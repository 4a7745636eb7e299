package com.syrobex.murimcraft.strategy;

import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.Progress;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.war.WarEnd;
import com.syrobex.murimcraft.war.WarHooks;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarState;
import com.syrobex.murimcraft.war.WarTable;
import com.syrobex.murimcraft.war.WarTableAccess;
import com.syrobex.murimcraft.war.WarTableClose;
import com.syrobex.murimcraft.war.WarTableSession;
import com.syrobex.murimcraft.war.WarTicker;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Faction strategy — one entry point per desk verb. Every method is a complete,
 * server-side truth: read the {@link StrategyWorld} and the hierarchy, apply the
 * change, and persist it.
 */
public final class StrategyService {
	private StrategyService() {}

	public static void register(IEventBus modBus) {
		modBus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("1")
				.playToClient(StrategyView.TYPE, StrategyView.STREAM_CODEC)
				.playToServer(StrategyAction.TYPE, StrategyAction.STREAM_CODEC, (action, ctx) -> {
					// The payload context can hold a non-server player; only a server player is
					// acted on, so other senders are silently ignored.
					if (ctx.player() instanceof ServerPlayer player) act(player, action);
				}));
	}

	/** The ruleset for this world — the data pack's, else the shipped one. */
	public static StrategyRules rules(MinecraftServer server) {
		// A data pack may supply the default entry; when it does not, the lookup yields null and
		// the built-in ruleset stands in.
		StrategyRules loaded = server.registryAccess().lookupOrThrow(StrategyRules.REGISTRY)
				.getValue(StrategyRules.DEFAULT);
		return loaded == null ? StrategyRules.SHIPPED : loaded;
	}

	/**
	 * Open the desk, on the player's own employer's page when seated.
	 */
	public static void open(ServerPlayer player) {
		StrategyLedger ledger = StrategyLedger.get(player.level().getServer());
		StrategyWorld world = ledger.world();
		StrategyWorld.Seat seat = world.findPlayer(player.getStringUUID());
		// Opening the desk counts as activity only for a seated player; an unseated visitor leaves
		// no trace in the world.
		if (seat != null) world.touch(player.getStringUUID());
		// An unseated player lands on the canon faction's page, since there is no employer of
		// their own to show.
		String viewer = seat == null ? "murimcraft:mount_hua" : seat.employer;
		Broadcast.send(player, StrategyView.of(world, rules(player.level().getServer()),
				viewer, "seats", "", "", player.getStringUUID()));
		ledger.saved();
	}

	/** Apply for a seat. Null on success, the refusal reason otherwise. */
	public static String apply(ServerPlayer player, String employer) {
		MinecraftServer server = player.level().getServer();
		StrategyRules rules = rules(server);
		StrategyWorld world = StrategyLedger.get(server).world();
		String refused = world.apply(rules, player.getStringUUID(), player.getName().getString(),
				employer, alignments(player, rules));
		StrategyLedger.get(server).saved();
		return refused;
	}

	/** The current role after a grant. */
	public static String grant(ServerPlayer player, String event) {
		MinecraftServer server = player.level().getServer();
		String role = StrategyLedger.get(server).world().grant(rules(server), player.getStringUUID(), event);
		StrategyLedger.get(server).saved();
		return role;
	}

	/** Mark the player's seat as idle. */
	public static void idleOut(ServerPlayer player) {
		StrategyLedger ledger = StrategyLedger.get(player.level().getServer());
		ledger.world().idleOut(player.getStringUUID());
		ledger.saved();
	}

	/**
	 * Drop the map and roll a fresh world. This deletes existing play.
	 */
	public static void reset(MinecraftServer server) {
		StrategyLedger ledger = StrategyLedger.get(server);
		// The new world is seeded from the overworld seed, so a reset on the same save rolls the
		// same map and sites.
		ledger.replace(StrategyWorld.generate(rules(server), server.overworld().getSeed(), StrategySites.worldgen(server)));
		// Hold the clock until the next server start re-anchors it.
		ledger.touch(Long.MAX_VALUE / 4);
	}

	/**
	 * Roll the clock forward by a number of days immediately and optionally
	 * press the given war once on each of those days.
	 */
	public static void simulate(MinecraftServer server, int days, String attacker, String defender) {
		StrategyRules rules = rules(server);
		StrategyWorld world = StrategyLedger.get(server).world();
		// Everyone online counts as active for the simulation.
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			world.markOnline(player.getStringUUID(), true);
		}
		for (int i = 0; i < days; i++) {
			world.tick(rules, 1);
			deliver(server, world);
			if (attacker != null && defender != null) press(server, world, attacker, defender);
		}
		StrategyLedger.get(server).saved();
	}

	/**
	 * Take every pending notice to those it reaches — the employer's own
	 * seated players everywhere, and any player standing near the site.
	 *
	 * @return how many chat lines went out
	 */
	public static int deliver(MinecraftServer server, StrategyWorld world) {
		int sent = 0;
		int radius = rules(server).decline().residentRadius();
		// Squared once here so residency compares squared distances without a square root; long
		// keeps a large radius from overflowing int.
		long reach = (long) radius * radius;
		// Notices are drained, so each goes out at most once; a notice nobody is in reach of is
		// still consumed and lost.
		for (StrategyWorld.Notice notice : world.drainNotices()) {
			Component line = Component.literal(notice.text()).withStyle(colour(notice.kind()));
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				// A collapse is everybody's business; the rest reach the employer's
				// own seated players plus whoever is standing next to the site itself.
				boolean reaches = notice.kind() == StrategyWorld.NoticeKind.COLLAPSE
						|| seated(world, player, notice.employer())
						|| resident(player, notice, reach);
				if (!reaches) continue;
				player.sendSystemMessage(line);
				sent++;
			}
		}
		return sent;
	}

	/** The chat colour for a notice — a collapse reads darker than a warning. */
	public static ChatFormatting colour(StrategyWorld.NoticeKind kind) {
		return switch (kind) {
			case WARNING -> ChatFormatting.GOLD;
			case DECLINE -> ChatFormatting.RED;
			case RUIN, COLLAPSE -> ChatFormatting.DARK_RED;
		};
	}

	private static boolean seated(StrategyWorld world, ServerPlayer player, String employer) {
		StrategyWorld.Seat seat = world.findPlayer(player.getStringUUID());
		return seat != null && seat.employer.equals(employer);
	}

	private static boolean resident(ServerPlayer player, StrategyWorld.Notice notice, long reach) {
		// Notice coordinates are overworld block positions, so a player in another dimension is
		// never a resident, whatever their x and z.
		if (player.level().dimension() != Level.OVERWORLD) return false;
		// Widening to long before subtracting keeps the difference and its square from overflowing
		// for far-apart positions.
		long dx = (long) player.getBlockX() - notice.x();
		long dz = (long) player.getBlockZ() - notice.z();
		return dx * dx + dz * dz <= reach;
	}

	/**
	 * The Grand Strategist presses an active war: one site is captured, and a
	 * score past the white-peace line ends the war in white peace.
	 */
	public static boolean press(MinecraftServer server, StrategyWorld world, String attacker, String defender) {
		// The press happens only when the attacker's Grand Strategist NPC acts; a false here means
		// no capture and no log entry.
		if (!world.npcActs(attacker, "grand_strategist")) return false;
		Identifier from = Identifier.tryParse(attacker);
		Identifier to = Identifier.tryParse(defender);
		if (from == null || to == null) return false;
		Optional<WarState.War> war = WarLedger.get(server).state().activeBetween(from, to);
		if (war.isEmpty()) return false;
		// The capture is applied first, then the war is reread, because the capture may itself
		// have ended it.
		WarHooks.siteCaptured(server, from, to, 5.0);
		WarState.War updated = WarLedger.get(server).state().war(war.get().id()).orElse(null);
		// A war ended by the capture still counts as pressed, but is neither checked for peace nor
		// logged.
		if (updated == null || updated.end() != WarEnd.ACTIVE) return true;
		// The score is signed by side, so its magnitude is compared; for example a line of 500
		// ends wars at +500 or -500 alike.
		if (Math.abs(updated.score(WarTicker.rules(server))) >= WarTicker.rules(server).whitePeaceMilli()) {
			WarHooks.peace(server, updated.id(), WarState.Term.WHITE, false);
		}
		world.logPress(attacker);
		return true;
	}

	/** Hand over the wages waiting for the player, as real emeralds. */
	public static int collect(ServerPlayer player) {
		StrategyLedger ledger = StrategyLedger.get(player.level().getServer());
		StrategyWorld.Seat seat = ledger.world().findPlayer(player.getStringUUID());
		if (seat == null || seat.pay <= 0) return 0;
		int pay = seat.pay;
		// Pay is zeroed before any emerald is handed out, so a second collect cannot pay the same
		// wages twice.
		seat.pay = 0;
		// Emeralds go out in stacks of at most 64; 150 pay makes stacks of 64, 64 and 22.
		for (int remaining = pay; remaining > 0; ) {
			int n = Math.min(remaining, 64);
			ItemStack stack = new ItemStack(Items.EMERALD, n);
			// Whatever the inventory could not take is dropped at the player's feet, so no pay is
			// lost to a full inventory.
			if (!player.getInventory().add(stack) && !stack.isEmpty())
				player.drop(stack, false, Prediction.PREDICTED);
			remaining -= n;
		}
		StrategyLedger.get(player.level().getServer()).saved();
		return pay;
	}

	/**
	 * Seal the oldest building that is waiting on paperwork. Approval starts no
	 * construction; the sealed project rises only when its ground is next loaded.
	 *
	 * @return a null success or a player-facing denial
	 */
	public static String approve(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		StrategyWorld world = StrategyLedger.get(server).world();
		StrategyWorld.Seat seat = world.findPlayer(player.getStringUUID());
		if (seat == null) return "You hold no seat.";
		// Only the oldest pending project of the player's employer is sealed; later ones wait for
		// further approvals.
		StrategyWorld.Project project = world.oldestPending(seat.employer);
		if (project == null) return "No building is waiting for a seal.";
		String refused = world.approveAt(rules(server), player.getStringUUID(), project.site);
		if (refused != null) return refused;
		// Saved only on success; a refusal returns before anything is persisted.
		StrategyLedger.get(server).saved();
		StrategyWorld.Site site = world.site(project.site);
		player.sendSystemMessage(Component.literal("Sealed: the " + project.facility + " at "
				+ (site == null ? project.site : site.name)
				+ ". Scaffolding goes up when that ground is next loaded."));
		return null;
	}

	// ── Alignment ─────────────────────────────────────────────────────────

	/** Every alignment name the player brings to a seat. */
	public static Set<String> alignments(ServerPlayer player, StrategyRules rules) {
		Set<String> out = new LinkedHashSet<>();
		// Called for its side effect on the player before their progress is read, so the methods
		// below reflect it.
		CultivationMethods.handSectMethod(player);
		Registry<CultivationMethod> methods = player.level().registryAccess().lookupOrThrow(MurimRegistries.CULTIVATION_METHOD);
		Progress progress = MurimAttachments.progress(player);
		// Tracks whether anything at all counted, including methods whose registry entry is
		// missing and added nothing.
		boolean any = false;
		// The chosen method counts.
		if (progress.method().isPresent()) {
			addMethod(out, methods, progress.method().get());
			any = true;
		}
		// Learned methods count too, but a starter method only when it is the
		// chosen one.
		for (Identifier id : progress.learnedMethods()) {
			CultivationMethod learned = methods.getValue(ResourceKey.create(MurimRegistries.CULTIVATION_METHOD, id));
			// A starter method is skipped unless it is the chosen one, so a starter learned in
			// passing grants no alignment.
			if (learned != null && learned.starter() && !progress.method().filter(id::equals).isPresent()) continue;
			addMethod(out, methods, id);
			any = true;
		}
		// Every learned technique counts for the first alignment its sect's
		// employer accepts.
		Registry<Tiered<Technique>> techniques = player.level().registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE);
		for (Identifier id : MurimAttachments.get(player).learned()) {
			Tiered<Technique> tiered = techniques.getValue(ResourceKey.create(MurimRegistries.TECHNIQUE, id));
			if (tiered == null) continue;
			StrategyRules.Employer employer = rules.employer(tiered.base().sect().toString());
			// Sects without an employer or an accepted alignment add nothing.
			if (employer != null && !employer.accepts().isEmpty()) {
				// Only the first accepted alignment is taken, so the order of an employer's
				// accepted list decides what a technique grants.
				out.add(employer.accepts().getFirst());
				any = true;
			}
		}
		// With nothing chosen or learned, fall back to the player's current method.
		if (!any) addMethod(out, methods, CultivationMethods.id(player));
		return out;
	}

	/** The best rank this player can name: their seat's, or an earned one. */
	public static String bestRank(ServerPlayer player, StrategyRules rules, StrategyWorld.Seat seat) {
		// The seat is dereferenced without a check, so callers must pass a held seat.
		String rank = rules.roleRank(seat.role);
		Optional<String> cult = CultMerit.rankId(player);
		// The earned rank wins only on strictly higher merit; a tie keeps the seat's rank.
		if (cult.isPresent() && rules.meritOf(cult.get()) > rules.meritOf(rank)) rank = cult.get();
		return rank;
	}

	private static void addMethod(Set<String> out, Registry<CultivationMethod> methods, Identifier id) {
		CultivationMethod method = methods.getValue(ResourceKey.create(MurimRegistries.CULTIVATION_METHOD, id));
		if (method != null) out.add(method.alignment().name().toLowerCase(Locale.ROOT));
	}

	// ── The desk ──────────────────────────────────────────────────────────

	/**
	 * Everything the desk does on the player's behalf, server-side. Applies the
	 * action, then replies with a fresh view.
	 *
	 * @return whether the action was accepted
	 */
	public static boolean act(ServerPlayer player, StrategyAction action) {
		// Each action is checked against standing at a war table and access rights; a failure
		// closes the desk screen on the client.
		if (!WarTableSession.at(player)) {
			WarTable.refuse(player, Component.translatable(
					"murimcraft.strategy.desk.away"));
			Broadcast.send(player, WarTableClose.INSTANCE);
			return false;
		}
		if (!WarTableAccess.mayUse(player)) {
			WarTable.refuse(player, Component.translatable(
					"murimcraft.strategy.desk.denied"));
			Broadcast.send(player, WarTableClose.INSTANCE);
			return false;
		}
		MinecraftServer server = player.level().getServer();
		StrategyRules rules = rules(server);
		StrategyWorld world = StrategyLedger.get(server).world();
		String id = player.getStringUUID();
		// Every press at the desk counts as activity.
		world.touch(id);
		Outcome outcome = perform(player, rules, world, action);
		if (outcome.refused()) player.sendSystemMessage(text(outcome.text()).withStyle(ChatFormatting.RED));

		StrategyWorld.Seat seat = world.findPlayer(id);
		// The employer being viewed: the one asked for, else the player's own, else canon.
		String viewer = action.employer().isBlank() ? (seat == null ? "murimcraft:mount_hua" : seat.employer)
				: action.employer();
		// A named faction that the rules do not know falls back to the player's own page, or canon
		// when unseated.
		if (rules.employer(viewer) == null) viewer = seat == null ? "murimcraft:mount_hua" : seat.employer;
		String notice = outcome.text().isEmpty() ? ""
				: (outcome.refused() ? "!" : "") + outcome.text();
		String tab = action.target().isBlank() ? "seats" : action.target();
		Broadcast.send(player, StrategyView.of(world, rules, viewer, tab, action.site(), notice, id));
		StrategyLedger.get(server).saved();
		return true;
	}

	/**
	 * A player-facing string: a {@code murimcraft.} translation key when one was
	 * chosen, plain text otherwise (for built strings like place names).
	 */
	public static MutableComponent text(String text) {
		// Only strings shaped like a mod translation key are translated; anything else is shown
		// verbatim.
		return isKey(text) ? Component.translatable(text) : Component.literal(text);
	}

	/** A translation key rather than prose. */
	public static boolean isKey(String text) {
		return text != null && text.matches("murimcraft\\.[a-z0-9_.]+");
	}

	/** The desk logic — a reason for refusal, or a line of log to show. */
	public static Outcome perform(ServerPlayer player, StrategyRules rules, StrategyWorld world, StrategyAction action) {
		String id = player.getStringUUID();
		StrategyWorld.Seat seat = world.findPlayer(id);
		return switch (action.action()) {
			// A blank employer is accepted, so an open or view with no faction always succeeds.
			case "open", "view" -> action.employer().isBlank() || rules.employer(action.employer()) != null
					? Outcome.ok("") : Outcome.no("No such faction.");
			case "apply" -> {
				if (action.employer().isBlank()) yield Outcome.no("Pick a faction to apply to.");
				String refused = apply(player, action.employer());
				yield refused == null
						? Outcome.ok("The manual allows it. You are now the Office Helper of "
								+ StrategyWorld.pretty(rules, action.employer()) + ".") : Outcome.no(refused);
			}
			case "resign" -> {
				if (seat == null) yield Outcome.no("You hold no seat to leave.");
				world.resign(id);
				yield Outcome.ok("You left the seat. The NPC resumes.");
			}
			case "order" -> {
				CareerLogic.Kind kind = CareerLogic.kind(action.kind());
				if (kind == null) yield Outcome.no("Unknown order.");
				if (seat == null) yield Outcome.no("You hold no seat. Apply first.");
				MinecraftServer server = player.level().getServer();
				Optional<WarState.War> war = kind == CareerLogic.Kind.ASSAULT
						? activeWar(server, action.employer()) : Optional.empty();
				if (kind == CareerLogic.Kind.ASSAULT && war.isEmpty()) {
					yield Outcome.no(StrategyWorld.pretty(rules, action.employer())
							+ " is at war with no one. Declare a war at the war map first.");
				}
				// One assault a seat may order per strategy day.
				if (kind == CareerLogic.Kind.ASSAULT && seat.assaultDay == world.day()) {
					yield Outcome.no("murimcraft.strategy.desk.assault_today");
				}
				// A scout must have work to do, or the desk would spend it on nothing.
				int scouted = kind == CareerLogic.Kind.SCOUT ? unseen(world, action.employer()) : 0;
				if (kind == CareerLogic.Kind.SCOUT && scouted == 0) {
					yield Outcome.no("Every settlement is already on the desk. Nothing left to scout.");
				}
				CareerLogic.Verdict verdict = world.order(rules, id, bestRank(player, rules, seat),
						action.employer(), kind, player.getRandom().nextInt(100));
				// An order that cannot be issued and one that was disobeyed both come back as
				// refusals with the verdict's reason.
				if (!verdict.mayIssue() || !verdict.obeyed()) yield Outcome.no(verdict.reason());
				String extra = "";
				if (war.isPresent()) {
					// An obeyed assault moves the front by one site now.
					Identifier side = Identifier.tryParse(action.employer());
					// Whichever side the employer holds, the other side of the war is the one
					// losing a site.
					Identifier enemy = war.get().attacker().equals(side)
							? war.get().defender() : war.get().attacker();
					WarHooks.siteCaptured(server, side, enemy, 5.0);
					seat.assaultDay = world.day();
					extra = " The war against " + StrategyWorld.pretty(rules, enemy.toString())
							+ " moves by one site.";
				}
				yield Outcome.ok(orderDone(rules, action.employer(), kind, verdict) + extra);
			}
			case "site_order" -> {
				CareerLogic.Kind kind = CareerLogic.kind(action.kind());
				if (kind == null) yield Outcome.no("Unknown order.");
				if (seat == null) yield Outcome.no("You hold no seat. Apply first.");
				CareerLogic.Verdict verdict = world.orderAt(rules, id, bestRank(player, rules, seat),
						action.site(), kind, player.getRandom().nextInt(100));
				yield verdict.mayIssue() && verdict.obeyed() ? Outcome.ok(verdict.reason()) : Outcome.no(verdict.reason());
			}
			case "approve" -> {
				// The pending project is read before approval, since approving may move it out of
				// the pending set.
				StrategyWorld.Project project = world.pendingAt(action.site());
				String refused = world.approveAt(rules, id, action.site());
				yield refused == null ? Outcome.ok("Sealed: " + project.facility + " will rise at "
						+ world.site(action.site()).name + " when that ground is loaded.") : Outcome.no(refused);
			}
			case "collect" -> {
				if (seat == null) yield Outcome.no("You hold no seat, so no wages.");
				int pay = collect(player);
				yield pay == 0 ? Outcome.no("No wages waiting. Pay comes each strategy day.")
						: Outcome.ok("Collected " + pay + " emeralds.");
			}
			case "delegate" -> {
				if (seat == null) yield Outcome.no("You hold no seat to delegate.");
				// Any non-zero salt turns delegation on; zero turns it off.
				seat.delegate = action.salt() != 0;
				yield Outcome.ok(seat.delegate
					? "The Office Helper keeps the small ledgers."
					: "You will tally the ledgers yourself.");
			}
			default -> Outcome.no("The desk does not know '" + action.action() + "'.");
		};
	}

	/** The live war a faction is fighting, whichever side it holds. */
	static Optional<WarState.War> activeWar(MinecraftServer server, String employer) {
		Identifier side = Identifier.tryParse(employer);
		if (side == null) return Optional.empty();
		// The first active war found is returned; a faction fighting several wars is pressed only
		// on that one.
		for (WarState.War war : WarLedger.get(server).state().wars()) {
			if (war.end() == WarEnd.ACTIVE && (war.attacker().equals(side) || war.defender().equals(side)))
				return Optional.of(war);
		}
		return Optional.empty();
	}

	/** Settlements the employer has not seen yet. */
	private static int unseen(StrategyWorld world, String employer) {
		int n = 0;
		for (StrategyWorld.Site site : world.sites()) if (!world.seen(employer, site)) n++;
		return n;
	}

	private static String orderDone(StrategyRules rules, String employer, CareerLogic.Kind kind,
			CareerLogic.Verdict verdict) {
		String s = switch (kind) {
			case SUPPLY, ESCORT -> " Grain reaches their poorest granary.";
			case HOLD -> " Every wall gains 2 defence.";
			case ROTATE -> " A marching cohort rests.";
			case ABANDON, SACRIFICE, SUICIDE_HOLD -> " Granaries halve, morale falls, unrest rises.";
			case SCOUT -> " A scout reports the nearest unknown settlement; it is now on the map.";
			default -> "";
		};
		// Underscores become spaces, so SUICIDE_HOLD reads as "suicide hold obeyed."
		return StrategyWorld.pretty(rules, employer) + ": " + kind.name().toLowerCase(Locale.ROOT).replace('_', ' ')
				+ " obeyed. " + verdict.reason() + s;
	}

	/** The result of one desk action. */
	public record Outcome(boolean refused, String text) {
		static Outcome ok(String text) {
			return new Outcome(false, text);
		}

		static Outcome no(String text) {
			return new Outcome(true, text);
		}
	}
}
