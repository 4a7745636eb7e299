/*
 * Identifies a composed move by six axes and round-trips them through one murimcraft identifier.
 * id() writes art, move, path, element segment and alignment as five slash-separated pieces after
 * "composed/", and parse() splits them back, returning null when the piece count, an identifier
 * piece or an enum name does not fit. Identifiers outside the murimcraft namespace are folded into
 * a single piece with a dot so they survive the split. The compact constructor drops the variant
 * whenever element is empty.
 */
package com.syrobex.murimcraft.compose;

import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.ElementTable;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * 合成招式的身份：art、move、武器路径、属性（element 与 variant）和阵营六轴。
 * 键形如 {@code murimcraft:composed/<art>/<move>/<path>/<element[-variant]|none>/<alignment>}，
 * 可由 {@link #parse} 还原。
 */
public record ComposedKey(
		Identifier art, String move, Identifier path,
		Optional<ElementTable.Element> element, Optional<ElementTable.Variant> variant,
		CultivationMethod.Alignment alignment) {

	public static final String PREFIX = "composed/";

	// 没有 element 时 variant 无从挂靠，一并清空。
	public ComposedKey {
		// This keeps parse(id()) equal to the key: elementSegment writes "none" when element is
		// empty, so a leftover variant could not be read back and the two records would differ.
		if (element.isEmpty()) variant = Optional.empty();
	}

	/** 合成键本身，六轴依次写进 murimcraft 命名空间下的路径。 */
	public Identifier id() {
		// For example, art murimcraft:a, move m and path minecraft:b give a path starting
		// "composed/a/m/minecraft.b/", then the element segment and the alignment name from
		// DataCodecs.
		return Identifier.fromNamespaceAndPath("murimcraft", PREFIX + segment(art)
				+ "/" + move + "/" + segment(path) + "/" + elementSegment() + "/" + DataCodecs.name(alignment));
	}

	/** 手写招式键：art 路径后接 {@code /move}。 */
	public Identifier moveId() {
		return Identifier.fromNamespaceAndPath(art.getNamespace(), art.getPath() + "/" + move);
	}

	/** 外观键：优先 variant，其次 element，都没有则为 {@code none}。 */
	public Identifier lookId() {
		// Because the constructor clears variant when element is empty, a present variant always
		// comes with an element.
		String name = variant.map(DataCodecs::name).orElse(element.map(DataCodecs::name).orElse("none"));
		return Identifier.fromNamespaceAndPath("murimcraft", name);
	}

	/** 属性段：{@code element}、{@code element-variant} 或 {@code none}。 */
	public String elementSegment() {
		return element.map(e -> DataCodecs.name(e)
				+ variant.map(v -> "-" + DataCodecs.name(v)).orElse(""))
				.orElse("none");
	}

	public static boolean is(Identifier id) {
		return id.getNamespace().equals("murimcraft") && id.getPath().startsWith(PREFIX);
	}

	/**
	 * 把 Identifier 压成一段：murimcraft 命名空间只留路径，其余以 {@code .} 接在路径前，
	 * 由 {@link #unsegment} 还原。
	 */
	private static String segment(Identifier id) {
		// For example, minecraft:iron_sword becomes "minecraft.iron_sword", while murimcraft:fist
		// becomes just "fist".
		return id.getNamespace().equals("murimcraft") ? id.getPath() : id.getNamespace() + "." + id.getPath();
	}

	private static @Nullable Identifier unsegment(String s) {
		// With no dot the namespace is murimcraft; otherwise the first dot splits namespace from
		// path, and tryBuild yields null for characters an Identifier rejects.
		int dot = s.indexOf('.');
		return dot < 0 ? Identifier.tryBuild("murimcraft", s)
				: Identifier.tryBuild(s.substring(0, dot), s.substring(dot + 1));
	}

	public static @Nullable ComposedKey parse(Identifier id) {
		if (!is(id)) return null;
		// After the prefix, exactly five pieces are required: art, move, path, element segment and
		// alignment.
		String[] s = id.getPath().substring(PREFIX.length()).split("/");
		if (s.length != 5) return null;
		Identifier art = unsegment(s[0]);
		Identifier path = unsegment(s[2]);
		if (art == null || path == null || s[1].isEmpty()) return null;
		Optional<ElementTable.Element> element = Optional.empty();
		Optional<ElementTable.Variant> variant = Optional.empty();
		if (!s[3].equals("none")) {
			// The limit of 2 splits only at the first dash, so "fire-x" gives element "fire" and
			// variant "x"; an unknown name on either side rejects the whole key.
			String[] ev = s[3].split("-", 2);
			if ((element = parse(ElementTable.Element.class, ev[0])).isEmpty()) return null;
			if (ev.length == 2 && (variant = parse(ElementTable.Variant.class, ev[1])).isEmpty()) return null;
		}
		Optional<CultivationMethod.Alignment> alignment = parse(CultivationMethod.Alignment.class, s[4]);
		if (alignment.isEmpty()) return null;
		return new ComposedKey(art, s[1], path, element, variant, alignment.get());
	}

	private static <E extends Enum<E>> Optional<E> parse(Class<E> type, String name) {
		try {
			// Locale.ROOT keeps the upper-casing independent of the default locale, so enum names
			// match the same way everywhere.
			return Optional.of(Enum.valueOf(type, name.toUpperCase(Locale.ROOT)));
		} catch (IllegalArgumentException e) {
			return Optional.empty();
		}
	}
}
