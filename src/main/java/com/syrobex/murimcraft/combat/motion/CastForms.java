package com.syrobex.murimcraft.combat.motion;

import com.syrobex.murimcraft.combat.style.MartialStyle;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.net.OwnerOnlySync;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * Each choosable technique on the bar has a qi form and a body form, and the
 * owner flips between them per technique. The server holds the choices and
 * decides which form a cast uses.
 */
public final class CastForms {

	/**
	 * Distance to the target beyond which a mob uses the qi form of a lunging
	 * technique.
	 */
	public static final double NPC_QI_RANGE = 6.0;

	private CastForms() {
	}

	/** Techniques the owner has switched to their qi form; anything absent uses
	 *  the body form. Synced to the owner only. */
	public record Choices(Set<Identifier> qi) {

		public static final Choices EMPTY = new Choices(Set.of());

		/**
		 * Saved as a list sorted through a TreeSet, so the stored order does not depend on set
		 * iteration order; a missing field reads as EMPTY.
		 */
		public static final com.mojang.serialization.MapCodec<Choices> MAP_CODEC =
				Identifier.CODEC.listOf()
						.<Choices>xmap(l -> new Choices(java.util.Set.copyOf(l)),
								c -> java.util.List.copyOf(new java.util.TreeSet<>(c.qi)))
						.optionalFieldOf("qi", EMPTY);
		public static final com.mojang.serialization.Codec<Choices> CODEC = MAP_CODEC.codec();

		public Choices {
			// Makes the set immutable and keeps later edits of the caller's set out of this
			// record.
			qi = Set.copyOf(qi);
		}

		public boolean qi(Identifier technique) {
			return qi.contains(technique);
		}

		public Choices with(Identifier technique, boolean asQi) {
			// Returns a new record; the stored choices are never changed in place.
			var next = new java.util.TreeSet<>(qi);
			if (asQi) {
				next.add(technique);
			} else {
				next.remove(technique);
			}
			return new Choices(next);
		}
	}

	private static final String PROTOCOL = "1";
	private static final DeferredRegister<AttachmentType<?>> TYPES =
			DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");
	// kept across death and synced to its owner only
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<Choices>> CHOICES =
			TYPES.register("cast_forms", () -> OwnerOnlySync.owned(
					AttachmentType.builder(() -> Choices.EMPTY)
							.serialize(Choices.MAP_CODEC)
							.copyOnDeath(),
					ByteBufCodecs.fromCodec(Choices.CODEC)));

	/** Client → server: flip the technique in this bar slot. */
	public record Flip(int slot) implements CustomPacketPayload {

		public static final Type<Flip> TYPE =
				new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "cast_form_flip"));
		public static final StreamCodec<io.netty.buffer.ByteBuf, Flip> STREAM_CODEC =
				ByteBufCodecs.VAR_INT.map(Flip::new, Flip::slot);

		@Override
		public Type<Flip> type() {
			return TYPE;
		}
	}

	public static void register(IEventBus modBus) {
		TYPES.register(modBus);
		modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar(PROTOCOL)
				.playToServer(Flip.TYPE, Flip.STREAM_CODEC,
						(p, ctx) -> {
							// Flips run only for server players; the client sends a slot, never a
							// technique id.
							if (ctx.player() instanceof ServerPlayer sp) {
								flip(sp, p.slot());
							}
						}));
	}

	/**
	 * Whether an archetype offers a choice between qi and body form at all.
	 */
	public static boolean choosable(Technique.Archetype archetype) {
		return switch (archetype) {
			case STRIKE, WAVE, FAN, PROJECTILE, BURST, COUNTER -> true;
			default -> false;
		};
	}

	/**
	 * The lowest realm (0 to 9) at which the technique's qi form is available,
	 * or -1 if it has none.
	 */
	public static int unlockRealm(net.minecraft.core.RegistryAccess access, Technique t) {
		Motion.Kind kind = kind(access, t);
		if (kind == null) {
			return -1;
		}
		// Scans realms 0 to 9 and returns the first that unlocks; a strike first returns 5, the
		// released layer.
		for (int realm = 0; realm < 10; realm++) {
			if (available(t.archetype(), kind, realm)) {
				return realm;
			}
		}
		return -1;
	}

	private static Motion.@Nullable Kind kind(net.minecraft.core.RegistryAccess access, Technique t) {
		// A technique without a motion has no kind and so no qi form.
		if (t.motion().isEmpty()) {
			return null;
		}
		Motion m = Motion.resolve(access, t.motion().get());
		return m == null ? null : m.kind();
	}

	/**
	 * Whether the qi form exists for this archetype and motion kind at this
	 * realm. Flick throws and non-choosable archetypes have none; strikes need
	 * the released layer, the rest follow {@link Layers#releases}.
	 */
	public static boolean available(Technique.Archetype archetype, Motion.@Nullable Kind kind, int realm) {
		// A missing kind or a flick throw never has a qi form, whatever the archetype.
		if (kind == null || kind == Motion.Kind.FLICK_THROW || !choosable(archetype)) {
			return false;
		}
		Layers.Layer layer = Layers.of(realm);
		// Strikes are handled apart because Layers.releases always answers false for them.
		if (archetype == Technique.Archetype.STRIKE) {
			return layer.atLeast(Layers.Layer.RELEASED);
		}
		return Layers.releases(archetype, layer, realm);
	}

	/**
	 * Whether this cast uses the qi form: never when {@code bound} or when the
	 * form is not available at {@code realm}; otherwise the caster decides.
	 */
	public static boolean qiForm(net.minecraft.world.entity.LivingEntity caster, Technique t,
			Motion m, int realm, boolean bound, Identifier asked, Identifier learnId,
			MartialStyle style) {
		if (bound || !available(t.archetype(), m.kind(), realm)) {
			return false;
		}
		return wantsQi(caster, asked, learnId, m, style);
	}

	/**
	 * A player answers from their saved choices, by the asked id or the learned
	 * id. A mob picks qi unless the move lunges; a lunging move uses qi only
	 * when the mob's target is farther than {@link #NPC_QI_RANGE}.
	 */
	static boolean wantsQi(net.minecraft.world.entity.LivingEntity caster, Identifier asked,
			Identifier learnId, Motion m, MartialStyle style) {
		if (caster instanceof Player p) {
			Choices c = p.getData(CHOICES);
			// A choice saved under either id counts, so a technique learned under another id keeps
			// its form.
			return c.qi(asked) || c.qi(learnId);
		}
		// A move lunges only when its kind moves forward and its sustain lasts more than one tick.
		boolean lunges = m.kind().forward() && style.moves().sustainTicks() > 1;
		if (!lunges) {
			return true;
		}
		// a lunge closes in on its own; qi only pays off from a distance
		return caster instanceof net.minecraft.world.entity.Mob mob
				&& mob.getTarget() != null
				&& mob.distanceTo(mob.getTarget()) > NPC_QI_RANGE;
	}

	/** whether the player has picked the qi form for this technique */
	public static boolean picksQi(Player player, Identifier technique) {
		return player.getData(CHOICES).qi(technique);
	}

	/**
	 * Flips the technique in bar slot {@code slot} between its two forms. When
	 * the technique has no qi form, or the realm is too low for it, the player
	 * is told so instead. Returns whether anything flipped.
	 */
	public static boolean flip(ServerPlayer player, int slot) {
		// Only the six bar slots 0 to 5 can be flipped; anything else is ignored.
		if (slot < 0 || slot >= 6) {
			return false;
		}
		Cultivation c = MurimAttachments.get(player);
		Identifier id = c.slots().get(slot);
		if (id == null) {
			return false;
		}
		net.minecraft.core.RegistryAccess access = player.level().registryAccess();
		Tiered<Technique> tiered = Moves.technique(access, id);
		if (tiered == null) {
			return false;
		}
		Component name = Moves.name(id);
		int unlock = unlockRealm(access, tiered.base());
		if (unlock < 0) {
			player.sendSystemMessage(Component.translatable("murimcraft.cast_form.single", name), true);
			return false;
		}
		if (c.realm() < unlock) {
			// name the realm that unlocks the qi form
			player.sendSystemMessage(Component.translatable("murimcraft.cast_form.locked",
					name, realmName(access, unlock)), true);
			return false;
		}
		// The choice is read twice; the flip stores the opposite of the current state.
		boolean nowQi = !player.getData(CHOICES).qi(id);
		player.setData(CHOICES, player.getData(CHOICES).with(id, nowQi));
		player.sendSystemMessage(Component.translatable(
				nowQi ? "murimcraft.cast_form.now_qi" : "murimcraft.cast_form.now_body", name), true);
		return true;
	}

	/** the translated realm name, or "L" plus the number when the progression has no such realm */
	public static Component realmName(net.minecraft.core.RegistryAccess access, int realm) {
		Progression prog = access.lookup(MurimRegistries.PROGRESSION)
				.map(r -> r.getValue(MurimRegistries.DEFAULT_PROGRESSION))
				.orElse(null);
		// Out-of-range or missing progressions fall back to a literal such as "L7".
		return prog != null && realm >= 0 && realm < prog.realms().size()
				? Component.translatable("realm.murimcraft." + prog.realms().get(realm).id())
				: Component.literal("L" + realm);
	}
}
