/*
 * Turns a cast identifier into something castable from three sources: registered techniques,
 * authored moves addressed as art/move inside an art manual, and composed keys resolved by
 * MoveResolver. forCast finds the move behind the id, then builds a ComposedKey from the caster's
 * held weapon path, cultivation alignment and qi element. When the caster has no usable element,
 * it uses the art's school affinity in the WU_XING element table. It resolves that key and falls
 * back to the registered technique when resolution fails. technique, fx, learnId and name give
 * caster-free views of the same ids, using nativeKey's fixed orthodox configuration for authored
 * moves.
 */
package com.syrobex.murimcraft.compose;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.ArtManuals;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.ArtManual;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * 招式查询：把注册表里的招、手写招式（{@code art/move}）与合成键统一成可打出的招，
 * 并给出学习键、FX 与显示名。
 */
public final class Moves {

	/** 功法参数：大于 0 时，玩家以吞噬得来的属性代替功法自身的属性。 */
	public static final String DEVOURS = "takes_victim_element";

	private Moves() {}

	/**
	 * castId is what is actually fired (the resolver's composed id when resolution succeeds),
	 * learnId is what counts as learned, and resolved stays null when the registered technique is
	 * used as is.
	 */
	public record Cast(Identifier castId, Identifier learnId, Tiered<Technique> technique,
			MoveResolver.@Nullable Resolved resolved) {}

	public static @Nullable Tiered<Technique> technique(RegistryAccess access, Identifier castId) {
		// 合成键直接交给解算器。
		if (ComposedKey.is(castId)) {
			MoveResolver.Resolved r = MoveResolver.resolve(access, castId);
			return r == null ? null : r.technique();
		}
		// A registered technique under the same id takes precedence over an authored move.
		Tiered<Technique> t = access.lookupOrThrow(MurimRegistries.TECHNIQUE)
				.getValue(ResourceKey.create(MurimRegistries.TECHNIQUE, castId));
		if (t != null) return t;
		// 注册表里没有时，按手写招式的本命构型解算。
		ComposedKey key = nativeKey(access, castId);
		if (key == null) return null;
		MoveResolver.Resolved r = MoveResolver.resolve(access, key);
		return r == null ? null : r.technique();
	}

	/** 是否为没有挂接注册招式的手写招式。 */
	public static boolean isMove(RegistryAccess access, Identifier id) {
		return nativeKey(access, id) != null;
	}

	public static ArtManual.@Nullable Move move(RegistryAccess access, Identifier id) {
		// 路径末段是 move，其前是 art。
		int slash = id.getPath().lastIndexOf('/');
		// Rejects ids with no slash and ids whose art part would be empty.
		if (slash <= 0) return null;
		ArtManual art = access.lookupOrThrow(MurimRegistries.ART_MANUAL)
				.getValue(Identifier.fromNamespaceAndPath(id.getNamespace(), id.getPath().substring(0, slash)));
		return art == null ? null : art.move(id.getPath().substring(slash + 1));
	}

	/** {@code art/move} 的 art 段，以路径最后一个 {@code /} 为界。 */
	public static Identifier artOf(Identifier moveId) {
		// The path must contain a slash; otherwise lastIndexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		return Identifier.fromNamespaceAndPath(moveId.getNamespace(), moveId.getPath().substring(0, moveId.getPath().lastIndexOf('/')));
	}

	/**
	 * 手写招式的本命合成键：本命武器路径、所属流派在五行表里的属性、正派阵营。
	 * 合成键、找不到的招式或已挂接注册招式的 move 返回 null。
	 */
	public static @Nullable ComposedKey nativeKey(RegistryAccess access, Identifier moveId) {
		// Composed keys are excluded so their path is never read as art/move.
		if (ComposedKey.is(moveId) || moveId.getPath().lastIndexOf('/') <= 0) return null;
		Identifier artId = artOf(moveId);
		ArtManual art = access.lookupOrThrow(MurimRegistries.ART_MANUAL).getValue(artId);
		ArtManual.Move m = art == null ? null
				: art.move(moveId.getPath().substring(moveId.getPath().lastIndexOf('/') + 1));
		// Moves linked to a registered technique return null here, so isMove is false for them.
		if (m == null || m.technique().isPresent()) return null;
		ElementTable table = access.lookupOrThrow(MurimRegistries.ELEMENT_TABLE).getValue(MurimRegistries.WU_XING);
		// A missing table or no entry for the school leaves both element and variant empty.
		ElementTable.Affinity a = table == null ? null : table.sects().get(art.school());
		return new ComposedKey(artId, m.id(), art.nativeOf(m),
				a == null ? Optional.empty() : Optional.of(a.element()),
				a == null ? Optional.empty() : a.variant(), CultivationMethod.Alignment.ORTHODOX);
	}

	/** 按施招者当前的武器、功法阵营与属性组出合成键。 */
	public static ComposedKey key(LivingEntity caster, Identifier artId, ArtManual art, ArtManual.Move m) {
		// A caster holding nothing that maps to a weapon path casts with the bare-hand path.
		Identifier path = WeaponPaths.heldPath(caster);
		if (path == null) path = WeaponPaths.HAND;
		Optional<ElementTable.Element> element = Optional.empty();
		Optional<ElementTable.Variant> variant = Optional.empty();
		CultivationMethod.Alignment alignment = CultivationMethod.Alignment.ORTHODOX;
		CultivationMethod method = CultivationMethods.has(caster) ? CultivationMethods.of(caster) : null;
		// Without a cultivation method the alignment stays ORTHODOX.
		if (method != null) alignment = method.alignment();
		Optional<String> qi = qiElement(caster);
		if (qi.isPresent()) {
			// The qi string is "element" or "element/variant". An unknown element name leaves
			// element empty, which triggers the school fallback below. A variant parsed without an
			// element is replaced by the fallback or cleared by the ComposedKey constructor.
			String[] ev = qi.get().split("/", 2);
			element = parse(ElementTable.Element.class, ev[0]);
			if (ev.length == 2) variant = parse(ElementTable.Variant.class, ev[1]);
		}

		// 无练气属性时，退回这本心法所属流派在五行表里的属性。
		if (element.isEmpty()) {
			ElementTable table = caster.level().registryAccess()
					.lookupOrThrow(MurimRegistries.ELEMENT_TABLE).getValue(MurimRegistries.WU_XING);
			ElementTable.Affinity a = table == null ? null : table.sects().get(art.school());
			if (a != null) { element = Optional.of(a.element()); variant = a.variant(); }
		}

		return new ComposedKey(artId, m.id(), path, element, variant, alignment);
	}

	/**
	 * 修习者功法带来的属性，形如 {@code element} 或 {@code element/variant}。
	 * 带 {@link #DEVOURS} 的功法改用玩家吞噬得来的属性，非玩家则没有。
	 */
	public static Optional<String> qiElement(LivingEntity e) {
		if (!CultivationMethods.has(e)) return Optional.empty();
		CultivationMethod method = CultivationMethods.of(e);
		// Methods without the parameter read it as 0 and keep their own element.
		if (method.param(DEVOURS, 0F) > 0f)
			return e instanceof Player p ? MurimAttachments.progress(p).devoured() : Optional.empty();
		return method.element();
	}

	/**
	 * 被噬者的属性：先看其功法属性，没有则取其门派在五行表里的属性。
	 */
	public static Optional<String> victimElement(LivingEntity victim) {
		Optional<String> own = qiElement(victim);
		if (own.isPresent()) return own;
		Optional<Identifier> sect = MurimAttachments.get(victim).sect();
		ElementTable table = victim.level().registryAccess()
				.lookupOrThrow(MurimRegistries.ELEMENT_TABLE).getValue(MurimRegistries.WU_XING);
		// A victim with no sect, or a missing table, has no element.
		ElementTable.Affinity a = table != null && !sect.isEmpty() ? table.sects().get(sect.get()) : null;
		if (a == null) return Optional.empty();
		String name = DataCodecs.name(a.element());
		// Uses the same "element/variant" form as qiElement, so key() can parse the result either
		// way.
		return Optional.of(a.variant().map(v -> name + "/" + DataCodecs.name(v)).orElse(name));
	}

	/**
	 * 把要打出的 id 解成一次施招：手写招式按施招者当前状态合成，解算不出时退回注册表里的招；
	 * 都没有则返回 null。
	 */
	public static @Nullable Cast forCast(LivingEntity caster, Identifier castId) {
		RegistryAccess access = caster.level().registryAccess();
		Identifier moveId = null;
		Identifier learnId = castId;
		// The move id comes from a composed key's art and move, from an authored move id, or from
		// a registered technique that a move teaches.
		if (ComposedKey.is(castId)) {
			ComposedKey k = ComposedKey.parse(castId);
			if (k == null) return null;
			moveId = k.moveId();
		} else if (isMove(access, castId)) {
			moveId = castId;
		} else {
			Optional<ArtManuals.Taught> taught = ArtManuals.index(access).of(castId)
					.filter(t -> t.kind() == ArtManuals.Kind.MOVE);
			if (taught.isPresent()) moveId = taught.get().moveKey();
		}
		// The registered technique under castId is the fallback on every path that cannot compose.
		Tiered<Technique> shipped = access.lookupOrThrow(MurimRegistries.TECHNIQUE)
				.getValue(ResourceKey.create(MurimRegistries.TECHNIQUE, castId));
		if (moveId == null) return shipped == null ? null : new Cast(castId, castId, shipped, null);

		Identifier artId = artOf(moveId);
		ArtManual art = access.lookupOrThrow(MurimRegistries.ART_MANUAL)
				.getValue(artId);
		ArtManual.Move m = art == null ? null : art.move(moveId.getPath().substring(moveId.getPath().lastIndexOf('/') + 1));
		if (m == null) return shipped == null ? null : new Cast(castId, castId, shipped, null);
		learnId = m.technique().orElse(moveId);

		// Only art and move come from the requested id; path, element and alignment always come
		// from the caster's current state, even when castId was a composed key with other axes.
		MoveResolver.Resolved r = MoveResolver.resolve(access, key(caster, artId, art, m));
		if (r == null) {
			if (shipped == null) return null;
			// Resolution failed but a registered technique exists, so that technique is cast
			// unchanged and resolved stays null.
			Murimcraft.LOGGER.warn("Moves: {} has no form for {}, released as shipped", moveId, WeaponPaths.heldPath(caster));
			return new Cast(castId, learnId, shipped, null);
		}
		Tiered<Technique> composed = r.technique();
		// 手写的招若带 motion，接到合成结果上。
		Tiered<Technique> authored = shipped != null ? shipped
				: access.lookupOrThrow(MurimRegistries.TECHNIQUE).getValue(ResourceKey.create(MurimRegistries.TECHNIQUE, learnId));
		if (authored != null && authored.base().motion().isPresent())
			composed = MoveResolver.withMotion(composed, authored.base().motion());
		return new Cast(r.castId(), learnId, composed, r);
	}

	/** 学习键：合成键换回所挂接的注册招式或手写招式键，其余原样。 */
	public static Identifier learnId(Identifier castId) {
		ComposedKey k = ComposedKey.parse(castId);
		if (k == null) return castId;
		// Uses the current ArtManuals snapshot rather than a registry. An unknown art or move
		// falls back to the plain art/move key.
		ArtManual art = ArtManuals.current().arts().get(k.art());
		ArtManual.Move m = art == null ? null : art.move(k.move());
		return m == null ? k.moveId() : m.technique().orElse(k.moveId());
	}

	/** FX 键：合成键以自身为 FX 键，其余取招式里登记的 FX。 */
	public static Optional<ResourceKey<Tiered<FxStyle>>> fxKey(Identifier castId, Technique t) {
		// A composed id serves as its own FX key so that fx() can rebuild the style by resolving
		// it again.
		if (ComposedKey.is(castId)) return Optional.of(ResourceKey.create(MurimRegistries.FX_STYLE, castId));
		return t.fx().unwrapKey();
	}

	/** 按 FX 键取 FX：合成键经解算得到，其余查注册表。 */
	public static @Nullable Tiered<FxStyle> fx(RegistryAccess access, ResourceKey<Tiered<FxStyle>> key) {
		if (ComposedKey.is(key.identifier())) {
			MoveResolver.Resolved r = MoveResolver.resolve(access, key.identifier());
			return r == null ? null : r.technique().base().fx().value();
		}
		return access.lookupOrThrow(MurimRegistries.FX_STYLE).getValue(key);
	}

	/** 显示名：带 {@code /} 的学习键按 art_move 取译名，其余按 technique。 */
	public static Component name(Identifier id) {
		Identifier learn = learnId(id);
		// For example, learn id murimcraft:sword_art/slash gives
		// "art_move.murimcraft.sword_art.slash", and an id without a slash gives
		// "technique.<namespace>.<path>".
		int slash = learn.getPath().lastIndexOf('/');
		if (slash > 0)
			return Component.translatable("art_move." + learn.getNamespace() + "."
					+ learn.getPath().substring(0, slash) + "." + learn.getPath().substring(slash + 1));
		return Component.translatable("technique." + learn.getNamespace() + "." + learn.getPath());
	}

	private static <E extends Enum<E>> Optional<E> parse(Class<E> type, String name) {
		try {
			return Optional.of(Enum.valueOf(type, name.toUpperCase(Locale.ROOT)));
		} catch (IllegalArgumentException e) {
			return Optional.empty();
		}
	}
}
