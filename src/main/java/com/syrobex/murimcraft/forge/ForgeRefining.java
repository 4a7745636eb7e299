/*
 * Drives the refining and reforging of graded pieces at a murim anvil on the server. A refining
 * run spans several pours: `pour` keeps per-anvil progress in the static `POURS` map, charges qi
 * on each pour, and decides fame once, on the first pour. The final pour hands off to
 * `finishRefine`, which uses up the core, sets the piece's affinity, may call `awaken`, and grants
 * mastery points. `toggle` adds or removes one modifier: it checks the gates in `refusal`, charges
 * through `pay`, `count` and `take`, then bakes or unbakes the modifier's attributes and
 * durability. The effect methods only spawn particles and sounds, and `trial` routes a master
 * blacksmith's talk.
 */
package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.fire.FireElement;
import com.syrobex.murimcraft.forge.convergence.LongquanTrial;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.world.BeastCoreItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jspecify.annotations.Nullable;

/**
 * Everything on the refining path: pouring beast-core fire into the work, ascending a grade,
 * reading what a part holds, bonding modifiers, and asking a master to test you.
 */
public final class ForgeRefining {
	/** Ticks after which an unfinished pour series lapses. */
	static final int POUR_GAP = 20;

	/**
	 * Mastery points granted by `finishRefine` for an ordinary refine.
	 */
	static final int REFINE_POINTS = 3;
	/**
	 * Mastery points for a famous refine, used in place of `REFINE_POINTS`, not added to it.
	 */
	static final int FAMOUS_POINTS = 8;

	/** The in-progress pour and the time of the last one, per anvil. In memory only; cleared when
	 * the server stops. */
	record Pour(UUID smith, int pours, long last, boolean famous) {
	}

	/**
	 * Keyed by dimension plus position, so anvils at the same coordinates in different dimensions
	 * keep separate series. Entries are removed when a series finishes or is refused. A lapsed
	 * entry stays until the next pour at that anvil replaces or removes it.
	 */
	private static final Map<GlobalPos, Pour> POURS = new HashMap<>();

	private ForgeRefining() {
	}

	/**
	 * Must run once at setup for the map to be emptied on server stop; without it, half-done pours
	 * would carry over into the next start in the same process.
	 */
	static void register() {
		// The next start begins with a clean smithy.
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> POURS.clear());
	}

	/** Graded forgeable work that is not the still-to-be-shaped billet. */
	public static boolean isPiece(ItemStack stack) {
		// The billet is excluded even when it already carries a grade component, so only shaped
		// work counts.
		return !stack.isEmpty() && stack.is(ForgeGrades.FORGEABLE)
				&& stack.has(MurimItems.FORGE_GRADE.get())
				&& !stack.is(SmithyBlocks.BILLET.get());
	}

	/** A hearth holding a 器灵 within range (one block up or down). */
	public static boolean spiritNear(ServerLevel level, BlockPos pos, int range) {
		// `betweenClosed` is inclusive, so the box is (2·range+1) × 3 × (2·range+1): range 2 scans
		// 5 × 3 × 5 = 75 positions. It stops at the first hearth with a spirit.
		for (BlockPos q : BlockPos.betweenClosed(pos.offset(-range, -1, -range), pos.offset(range, 1, range))) {
			if (level.getBlockEntity(q) instanceof SmithingHearthBlockEntity h && h.spirit()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One pour of the core-fire. The first pour of a series decides fame; the last one finishes
	 * the refining. The cost is qi; a different smith or a lapsed series starts over.
	 */
	public static boolean pour(MurimAnvilBlockEntity anvil, ServerLevel level, ServerPlayer p, long now) {
		// The work comes from the anvil and the core from the player's offhand; neither is checked
		// for emptiness here.
		ItemStack piece = anvil.work();
		ItemStack core = p.getOffhandItem();
		RegistryAccess access = level.registryAccess();
		ForgeRules.Refining rules = RareMetals.refining(access);
		ForgeGrade g = ForgeGrades.of(piece);
		Cultivation c = MurimAttachments.get(p);
		GlobalPos key = GlobalPos.of(level.dimension(), anvil.getBlockPos());
		Pour at = POURS.get(key);
		// The stored series is dropped if another smith pours, if more than `POUR_GAP` ticks
		// passed, or if the clock ran backwards. With the last pour at 100, a pour at 120
		// continues the series and one at 121 starts over.
		if (at != null && (!at.smith().equals(p.getUUID()) || now - at.last() > POUR_GAP || now < at.last())) {
			at = null;
		}
		// A click within 0–2 ticks of the last pour reports success but spends no qi and does not
		// advance the count.
		if (at != null && now - at.last() < 3) {
			return true; // too soon after the last pour; swallow the click
		}
		int rank = Smithing.rank(p);
		// -1 marks that the offhand holds no beast core, so the realm checks in `RefineRules` see
		// no core at all.
		int coreRealm = core.is(MurimItems.BEAST_CORE.get()) ? BeastCoreItem.quality(core) : -1;
		// Fame is decided once, on the first pour: the spirit nearby, the rank of the
		// smith, and the realm of the core are all knowable then.
		boolean famous;
		// Only a fresh series computes fame. An unknown metal is never famous, and later pours
		// reuse the stored flag so the cost stays the same across the series.
		if (at == null) {
			ForgeMaterial m = RareMetals.metal(access, piece);
			famous = m != null && RefineRules.ascends(g.grade(), rank, m.grades(),
					spiritNear(level, anvil.getBlockPos(), rules.spiritRange()), coreRealm, rules);
		} else {
			famous = at.famous();
		}
		float cost = rules.pourCost(famous);
		// Circulation is checked before the refining gates.
		if (!p.hasInfiniteMaterials() && !Circulation.require(p, Circulation.Use.POUR)) {
			POURS.remove(key);
			return false;
		}
		// Players with infinite materials pass `Float.MAX_VALUE` as their qi, so the qi gate
		// cannot refuse them.
		RefineRules.Refusal r = RefineRules.check(g.grade(), rank, coreRealm,
				RareMetals.coreElement(core).isPresent(),
				p.hasInfiniteMaterials() ? Float.MAX_VALUE : c.qi(), cost, rules);
		if (r != RefineRules.Refusal.OK) {
			POURS.remove(key);
			// Only realm and element refusals take arguments: the core's realm clamped to 0 (so no
			// core shows 0 rather than -1) and the required minimum realm.
			p.sendOverlayMessage(r == RefineRules.Refusal.REALM || r == RefineRules.Refusal.ELEMENT
					? Component.translatable(r.key(), Math.max(0, coreRealm), rules.minRealm())
					: Component.translatable(r.key()));
			return false;
		}
		if (!p.hasInfiniteMaterials()) {
			// Qi is deducted only after every gate has passed, so a refused pour costs nothing.
			MurimAttachments.update(p, x -> x.withQi(x.qi() - cost));
		}
		// Counts this pour. With `rules.pours()` at 3, the first pour stores 1, the second stores
		// 2, and the third reaches 3 and finishes.
		int pours = (at == null ? 0 : at.pours()) + 1;
		FireElement element = FireElement.of(RareMetals.coreElement(core));
		// The effect plays before the finish check, so the final pour shows it too.
		pourFx(level, anvil.getBlockPos(), p, element, pours, rules.pours(), famous);
		if (pours < rules.pours()) {
			POURS.put(key, new Pour(p.getUUID(), pours, now, famous));
			p.sendOverlayMessage(Component
					.translatable(famous ? "murimcraft.smithy.refine.pouring_famous" : "murimcraft.smithy.refine.pouring",
							pours, rules.pours())
					.withStyle(famous ? ChatFormatting.GOLD : ChatFormatting.AQUA));
			return true;
		}
		// The entry is removed before finishing, so the next click on this anvil starts a new
		// series.
		POURS.remove(key);
		finishRefine(level, anvil, p, core, famous, rules);
		return true;
	}

	static void finishRefine(ServerLevel level, MurimAnvilBlockEntity anvil, ServerPlayer p,
			ItemStack core, boolean famous, ForgeRules.Refining rules) {
		// The core is read again at finish time. If it now has no element, a message is sent and
		// nothing on the piece or the core changes.
		ItemStack piece = anvil.work();
		Optional<ElementTable.Element> element = RareMetals.coreElement(core);
		if (element.isEmpty()) {
			p.sendOverlayMessage(Component.translatable(RefineRules.Refusal.ELEMENT.key(),
					BeastCoreItem.quality(core), rules.minRealm()));
			return;
		}
		if (!p.hasInfiniteMaterials()) {
			// Exactly one core is used up per refine, and none for creative players.
			core.shrink(1);
		}
		// The piece's affinity becomes the core's element; famous or not, this is what the refine
		// records.
		piece.set(RareMetals.FORGE_AFFINITY.get(), element.get());
		RegistryAccess access = level.registryAccess();
		if (famous) {
			awaken(access, piece, rules);
		}
		// Glint on, unless the piece has it switched off.
		if (piece.getOrDefault(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)) {
			piece.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
		}
		anvil.setChanged();
		// Marks the anvil as changed and sends the block update, so clients see the refined work.
		level.sendBlockUpdated(anvil.getBlockPos(), anvil.getBlockState(), anvil.getBlockState(), 3);
		int points = famous ? FAMOUS_POINTS : REFINE_POINTS;
		// Rank is read before and after the points are added, so `PatternKnowledge.rankUp` can
		// react when this refine crosses a rank.
		int before = Smithing.rank(p);
		SmithMastery.update(p, s -> s.plus(points));
		int after = Smithing.rank(p);
		FireElement fire = FireElement.of(element);
		refinedFx(level, anvil.getBlockPos(), fire, famous);
		Component name = piece.getHoverName();
		if (famous) {
			p.sendSystemMessage(Component.translatable("murimcraft.smithy.refine.famous", name,
					Component.translatable("murimcraft.forge.grade.famous").withStyle(ForgeGrade.Grade.FAMOUS.color))
					.withStyle(ChatFormatting.GOLD));
		} else {
			p.sendSystemMessage(Component.translatable("murimcraft.smithy.refine.done", name,
					RareMetals.elementName(element.get()))
					.withStyle(ChatFormatting.AQUA));
		}
		PatternKnowledge.rankUp(p, before, after);
	}

	// ---- 大成 --------------------------------------------------------------------------------

	/** Raise the work to the famous grade with a refined quality, and lay its durability out
	 * again along the famous grade's curve. */
	static void awaken(RegistryAccess access, ItemStack piece, ForgeRules.Refining rules) {
		// The rules may be null, and then durability is left unscaled.
		ForgeRules all = ForgeGrades.rules(access);
		ForgeGrade g = ForgeGrades.of(piece);
		ForgeGrade next = new ForgeGrade(ForgeGrade.Grade.FAMOUS,
				RefineRules.famousQuality(g.quality(), rules), g.smith(), g.material(), g.madeAt());
		// Max damage is read before the new grade is stored, and `g` still holds the old grade, so
		// the rescale can map the old curve onto the famous one.
		Integer max = piece.get(DataComponents.MAX_DAMAGE);
		piece.set(MurimItems.FORGE_GRADE.get(), next);
		// Unbreakable parts keep their durability as is.
		if (all != null && max != null && !piece.has(DataComponents.UNBREAKABLE)) {
			int scaled = RefineRules.rescaledDurability(max, all.durability(g), all.durability(next));
			piece.set(DataComponents.MAX_DAMAGE, scaled);
			// Damage is capped at the new maximum minus one. If the max shrinks to 500 while
			// damage is 600, damage becomes 499.
			piece.setDamageValue(Math.min(piece.getDamageValue(), scaled - 1));
		}
	}

	// ---- the look of it ---------------------------------------------------------------------

	/** Fire reaching from the smith's hands into the work, and a chime rising with each pour — in
	 * the core's own colour, or in gold when it is going to be famous. */
	static void pourFx(ServerLevel level, BlockPos pos, ServerPlayer p, FireElement element, int pours, int total,
			boolean famous) {
		// The start point is about 62% of the player's height, moved 0.35 blocks along the look
		// direction.
		Vec3 hands = p.position().add(0, p.getBbHeight() * 0.62, 0)
				.add(p.getLookAngle().scale(0.35));
		pourFx(level, pos, hands, element, pours, total, famous);
	}

	/** The same effect, starting from any given position instead of a player's hands. */
	public static void pourFx(ServerLevel level, BlockPos pos, Vec3 hands, FireElement element, int pours, int total,
			boolean famous) {
		Vec3 blade = Vec3.atCenterOf(pos).add(0, 0.42, 0);
		int color = famous ? 0xF5D47A : element.color;
		// Nine dust points at i = 0..8, evenly spaced on the line from the hands to a point 0.42
		// above the anvil's centre.
		for (int i = 0; i <= 8; i++) {
			Vec3 at = hands.lerp(blade, i / 8.0);
			level.sendParticles(new DustParticleOptions(color, 0.9f), at.x, at.y, at.z, 1, 0.02, 0.02, 0.02, 0);
		}
		level.sendParticles(ParticleTypes.ENCHANT, blade.x, blade.y + 0.5, blade.z, 10, 0.25, 0.3, 0.25, 0.4);
		// ORing with 0xFF000000 gives the RGB colour full alpha, as the colour particle option
		// expects.
		level.sendParticles(ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, 0xFF000000 | color),
				blade.x, blade.y + 0.1, blade.z, 4, 0.3, 0.05, 0.3, 0.02);
		// Pitch rises from 0.7 toward 1.5 as the series goes on. With 3 pours in total it is about
		// 0.97, 1.23, then 1.5. `Math.max` keeps a zero total from dividing by zero.
		level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.6f,
				0.7f + 0.8f * pours / Math.max(1, total));
	}

	/**
	 * Marks a finished refine with a ring of 24 dust points, one every 15 degrees at radius 0.8. A
	 * famous refine adds more and taller end-rod particles, lower sound pitches, totem particles
	 * and a challenge sound.
	 */
	public static void refinedFx(ServerLevel level, BlockPos pos, FireElement element, boolean famous) {
		Vec3 c = Vec3.atCenterOf(pos).add(0, 0.45, 0);
		int color = famous ? 0xF5D47A : element.color;
		for (int i = 0; i < 24; i++) {
			double a = i / 24.0 * Math.PI * 2;
			level.sendParticles(new DustParticleOptions(color, 1.3f),
					c.x + Math.cos(a) * 0.8, c.y, c.z + Math.sin(a) * 0.8, 1, 0, 0, 0, 0);
		}
		level.sendParticles(ParticleTypes.END_ROD, c.x, c.y + 0.8, c.z, famous ? 40 : 18, 0.08,
				famous ? 1.6 : 0.8, 0.08, 0.02);
		level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFF000000 | color),
				c.x, c.y + 0.2, c.z, 1, 0, 0, 0, 0);
		level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8f, famous ? 0.8f : 1.4f);
		level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 0.7f,
				famous ? 0.6f : 1f);
		if (famous) {
			level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, c.x, c.y + 0.5, c.z, 30, 0.4, 0.6, 0.4, 0.25);
			level.playSound(null, pos, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.BLOCKS, 0.6f, 1f);
		}
	}

	// ---- modifiers --------------------------------------------------------------------------

	/** The modifiers on the piece, in stored order. Ids that are no longer registered are
	 * skipped. */
	public static Map<Identifier, ForgeModifier> onPiece(RegistryAccess access, ItemStack piece) {
		// A `LinkedHashMap` keeps the stored order. A piece with no modifier component yields an
		// empty map.
		Map<Identifier, ForgeModifier> out = new LinkedHashMap<>();
		List<Identifier> ids = piece.get(MurimItems.FORGE_MODIFIERS.get());
		if (ids == null) {
			return out;
		}
		for (Identifier id : ids) {
			ForgeModifier m = Smithing.modifiers(access).getValue(id);
			if (m != null) {
				out.put(id, m);
			}
		}
		return out;
	}

	/** A lit hearth within range (one block up or down). */
	public static boolean hearthNear(ServerLevel level, BlockPos pos, int range) {
		for (BlockPos q : BlockPos.betweenClosed(pos.offset(-range, -1, -range), pos.offset(range, 1, range))) {
			if (level.getBlockEntity(q) instanceof SmithingHearthBlockEntity h && h.lit()) {
				return true;
			}
		}
		return false;
	}

	/** The gates for bonding a modifier to the piece, as one question with one answer. */
	public static ModifierRules.Refusal refusal(ServerPlayer p, ItemStack piece, Identifier id,
			ForgeModifier m) {
		RegistryAccess access = p.registryAccess();
		// The slot count falls back to 0 when the grade rules are missing.
		ForgeRules rules = ForgeGrades.rules(access);
		ForgeGrade.Grade grade = ForgeGrades.of(piece).grade();
		boolean fits = m.fits(piece);
		// The modifier's alignment is compared with the path of the player's faction id, if the
		// player has one.
		boolean side = ModifierRules.alignmentAllows(m.alignment(),
				Factions.affiliation(p).map(Identifier::getPath));
		return ModifierRules.check(id, m, onPiece(access, piece), grade,
				rules == null ? 0 : rules.slots(grade), Smithing.rank(p), fits, false, side);
	}

	/** Add or remove one modifier at the anvil. Adding checks the gates first; removing only
	 * costs taels. */
	public static ModifierRules.Refusal toggle(ServerPlayer p, ServerLevel level, BlockPos pos,
			ItemStack piece, Identifier id) {
		RegistryAccess access = p.registryAccess();
		ForgeModifier m = Smithing.modifiers(access).getValue(id);
		// An unknown modifier id or a stack that is not a piece is refused as `ITEM`, with no
		// message.
		if (m == null || !isPiece(piece)) {
			return ModifierRules.Refusal.ITEM;
		}
		ForgeRules.Refining rules = RareMetals.refining(access);
		// A lit hearth within the spirit range is required for both adding and removing.
		if (!hearthNear(level, pos, rules.spiritRange())) {
			p.sendOverlayMessage(Component.translatable("murimcraft.smithy.reforge.no_hearth"));
			return ModifierRules.Refusal.ITEM;
		}
		Map<Identifier, ForgeModifier> on = onPiece(access, piece);
		// Whether the modifier is already on the piece decides removal. Only adding runs the
		// gates.
		boolean remove = on.containsKey(id);
		if (!remove) {
			ModifierRules.Refusal r = refusal(p, piece, id, m);
			if (r != ModifierRules.Refusal.OK) {
				return r;
			}
		}
		// Payment comes before any change, so a shortfall leaves the piece as it was.
		if (!pay(p, piece, m.cost(), rules.reforgeShare(), remove)) {
			return ModifierRules.Refusal.ITEM;
		}
		// The new list is rebuilt from `onPiece`, so ids that are no longer registered drop out of
		// the stored list on any toggle.
		List<Identifier> next = new ArrayList<>(on.keySet());
		if (remove) {
			next.remove(id);
			unbake(access, piece, id, m);
		} else {
			next.add(id);
			bakeOne(access, piece, id, m);
		}
		// An empty list removes the component instead of storing an empty one.
		if (next.isEmpty()) {
			piece.remove(MurimItems.FORGE_MODIFIERS.get());
		} else {
			piece.set(MurimItems.FORGE_MODIFIERS.get(), List.copyOf(next));
		}
		Vec3 c = Vec3.atCenterOf(pos).add(0, 0.45, 0);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 14, 0.2, 0.05, 0.2, 0.3);
		level.sendParticles(ParticleTypes.SMALL_FLAME, c.x, c.y, c.z, 4, 0.1, 0.02, 0.1, 0.04);
		level.playSound(null, pos, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.6f, remove ? 0.9f : 1.4f);
		p.sendOverlayMessage(Component.translatable(remove ? "murimcraft.smithy.reforge.removed"
				: "murimcraft.smithy.reforge.added", Smithing.modifierName(id)));
		return ModifierRules.Refusal.OK;
	}

	private static boolean pay(ServerPlayer p, ItemStack piece, ForgeModifier.Cost cost, float share,
			boolean remove) {
		// Creative players pay nothing at all.
		if (p.hasInfiniteMaterials()) {
			return true;
		}
		Inventory inv = p.getInventory();
		// Taels are charged at the reforge share for both adding and removing. Items and ingots
		// are charged only when adding.
		int taels = RefineRules.reforgeTaels(cost.taels(), share);
		List<Map.Entry<Item, Integer>> items = new ArrayList<>();
		if (!remove) {
			for (ForgeModifier.ItemCount ic : cost.items()) {
				items.add(Map.entry(BuiltInRegistries.ITEM.getValue(ic.item()),
						Math.max(1, (int) Math.ceil(ic.count() * share))));
			}
			ForgeMaterial metal = RareMetals.metal(p.registryAccess(), piece);
			// Ingots of the piece's own metal are charged only when the cost names material and
			// the metal is known.
			if (cost.material() > 0 && metal != null) {
				items.add(Map.entry(BuiltInRegistries.ITEM.getValue(metal.ingot()),
						Math.max(1, (int) Math.ceil(cost.material() * share))));
			}
		}
		// Every requirement is checked before anything is taken, so a failing check removes no
		// items.
		for (Map.Entry<Item, Integer> e : items) {
			if (count(inv, e.getKey()) < e.getValue()) {
				p.sendOverlayMessage(Component.translatable("murimcraft.smithy.cost_item",
						new ItemStack(e.getKey()).getHoverName(), e.getValue()));
				return false;
			}
		}
		// Taels are checked after items, so a player short of both is told about the item first.
		if (taels > 0 && count(inv, MurimItems.TAEL.get()) < taels) {
			p.sendOverlayMessage(Component.translatable("murimcraft.smithy.cost_taels", taels));
			return false;
		}
		for (Map.Entry<Item, Integer> e : items) {
			take(inv, e.getKey(), e.getValue());
		}
		if (taels > 0) {
			take(inv, MurimItems.TAEL.get(), taels);
		}
		return true;
	}

	/**
	 * Sums the stack sizes of the item over every slot the inventory reports.
	 */
	private static int count(Inventory inv, Item item) {
		int n = 0;
		for (int i = 0; i < inv.getContainerSize(); i++) {
			if (inv.getItem(i).is(item)) {
				n += inv.getItem(i).getCount();
			}
		}
		return n;
	}

	private static void take(Inventory inv, Item item, int n) {
		// Walks the slots in index order and shrinks stacks until `n` items are taken. It stops
		// early once `n` reaches zero.
		for (int i = 0; i < inv.getContainerSize() && n > 0; i++) {
			ItemStack s = inv.getItem(i);
			if (s.is(item)) {
				int t = Math.min(n, s.getCount());
				s.shrink(t);
				n -= t;
			}
		}
	}

	/** Bake one modifier into the item: attribute effects become attribute modifiers under the
	 * modifier's own ids, durability effects rescale max durability. */
	static void bakeOne(RegistryAccess access, ItemStack piece, Identifier id, ForgeModifier m) {
		// New modifiers are layered onto the piece's existing attribute modifiers, or onto an
		// empty set.
		ItemAttributeModifiers attrs = piece.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS,
				ItemAttributeModifiers.EMPTY);
		float durability = 1f;
		// The effect and the drawback are handled alike, each under its own attribute id. Their
		// durability factors multiply: 1.2 and 0.9 give 1.08.
		for (Map.Entry<String, ForgeModifier.Effect> pair : List.of(Map.entry("effect", m.effect()),
				Map.entry("drawback", m.drawback()))) {
			ForgeModifier.Effect e = pair.getValue();
			if ("durability".equals(e.id())) {
				durability *= e.amount();
			} else if ("attribute".equals(e.id()) && e.attribute().isPresent()) {
				Optional<Holder.Reference<Attribute>> holder = BuiltInRegistries.ATTRIBUTE.get(e.attribute().get());
				// An attribute id that is not registered is skipped without error.
				if (holder.isEmpty()) {
					continue;
				}
				AttributeModifier.Operation op;
				try {
					// The operation name is upper-cased to match the enum, so
					// "add_multiplied_base" becomes `ADD_MULTIPLIED_BASE`. An unknown name falls
					// back to `ADD_VALUE`.
					op = AttributeModifier.Operation.valueOf(e.operation().toUpperCase(Locale.ROOT));
				} catch (IllegalArgumentException x) {
					op = AttributeModifier.Operation.ADD_VALUE;
				}
				// The slot group comes from `Smithing.slotGroup`, so the modifier applies where
				// the piece is worn or held.
				attrs = attrs.withModifierAdded(holder.get(),
						new AttributeModifier(attributeId(id, pair.getKey()), e.amount(), op),
						Smithing.slotGroup(piece));
			}
		}
		piece.set(DataComponents.ATTRIBUTE_MODIFIERS, attrs);
		scaleDurability(piece, durability);
	}

	/**
	 * Reverses `bakeOne`. Attribute modifiers are removed by the two derived ids even when `m` is
	 * null. Durability is divided back only when the modifier is known, for example by 1/1.08
	 * after a combined factor of 1.08. The `durability > 0` guard avoids dividing by zero.
	 */
	static void unbake(RegistryAccess access, ItemStack piece, Identifier id, @Nullable ForgeModifier m) {
		ItemAttributeModifiers attrs = piece.get(DataComponents.ATTRIBUTE_MODIFIERS);
		if (attrs != null) {
			Identifier effect = attributeId(id, "effect");
			Identifier drawback = attributeId(id, "drawback");
			List<ItemAttributeModifiers.Entry> keep = attrs.modifiers().stream()
					.filter(e -> !e.modifier().id().equals(effect) && !e.modifier().id().equals(drawback)).toList();
			piece.set(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(keep));
		}
		if (m == null) {
			return;
		}
		float durability = 1f;
		if ("durability".equals(m.effect().id())) {
			durability *= m.effect().amount();
		}
		if ("durability".equals(m.drawback().id())) {
			durability *= m.drawback().amount();
		}
		if (durability > 0) {
			scaleDurability(piece, 1f / durability);
		}
	}

	private static Identifier attributeId(Identifier modifier, String part) {
		// The modifier id's namespace is dropped: a modifier "a:b" yields
		// "murimcraft:forge/b_effect" and "murimcraft:forge/b_drawback".
		return Identifier.fromNamespaceAndPath("murimcraft", "forge/" + modifier.getPath() + "_" + part);
	}

	private static void scaleDurability(ItemStack piece, float factor) {
		Integer max = piece.get(DataComponents.MAX_DAMAGE);
		// Nothing happens without a max-damage component, at a factor of exactly 1, or on an
		// unbreakable piece.
		if (max == null || factor == 1f || piece.has(DataComponents.UNBREAKABLE)) {
			return;
		}
		// The result is rounded and at least 1: 250 × 1.08 gives 270. Damage is then capped at the
		// new maximum minus one.
		int next = Math.max(1, Math.round(max * factor));
		piece.set(DataComponents.MAX_DAMAGE, next);
		piece.setDamageValue(Math.min(piece.getDamageValue(), next - 1));
	}

	// ---- the trial --------------------------------------------------------------------------

	/**
	 * A master blacksmith points a smith of rank 4 or more, who holds a piece of his own making
	 * and has not yet passed the trial, on to the Longquan trial.
	 *
	 * @return whether the talk was handled here
	 */
	public static boolean trial(SectVillager smith, ServerPlayer p, InteractionHand hand) {
		// Only a blacksmith whose place is `MASTER` handles the talk; otherwise other handlers may
		// take it.
		if (smith.profession() != VillageProfession.BLACKSMITH
				|| ForgeCommissions.place(smith) != ForgeRules.Smith.MASTER) {
			return false;
		}
		// A master tied to the Longquan trial runs the trial dialogue itself.
		if (LongquanTrial.isMaster(smith)) {
			return LongquanTrial.talk(smith, p, hand);
		}

		ForgeGrade g = p.getItemInHand(hand).get(MurimItems.FORGE_GRADE.get());
		// 以技会友 — only a piece of the player's own making counts.
		if (g == null || !g.smith().equals(p.getName().getString())) {
			return false;
		}
		// Below rank 4, or with the trial already passed, the talk is left unhandled.
		if (Smithing.rank(p) < 4 || SmithMastery.of(p).trial()) {
			return false;
		}
		p.sendSystemMessage(Component.translatable("murimcraft.longquan_trial.go_to_longquan", smith.getName()));
		return true;
	}

}
