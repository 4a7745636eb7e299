package com.syrobex.murimcraft.client.introspect;

import com.syrobex.murimcraft.client.gui.ForgetPrompt;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.Progress;
import com.syrobex.murimcraft.cultivation.qi.QiCompat;
import com.syrobex.murimcraft.cultivation.qi.QiRules;
import com.syrobex.murimcraft.cultivation.qi.QiTypes;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.introspect.IntrospectInfo;
import com.syrobex.murimcraft.net.ForgetTechnique;
import com.syrobex.murimcraft.net.MethodSwitch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Gather tab: lists every cultivation method (river) the player knows, with a
 * detail panel for the selected one and buttons to cultivate or forget it.
 */
final class GatherTab {

	/** Height of one river row in the list, including a 2-pixel gap. */
	static final int ROW_H = 22;

	private final IntrospectionScreen s;

	private Identifier selected;
	/** List scroll; painted rows store their hit boxes for clicks. */
	private int scroll;
	private final List<int[]> rowBoxes = new ArrayList<>();
	private final List<Identifier> rowIds = new ArrayList<>();

	// Panel-bottom buttons, painted in render and hit-tested in clicked.
	// forgetOn/forgetActive/forgetWhy are re-derived per selected river in render.
	private int buttonX, buttonY, buttonW;
	private boolean buttonOn;
	private long lastClick;
	private Identifier lastClicked;
	private boolean forgetOn, forgetActive;
	private String forgetWhy;

	GatherTab(IntrospectionScreen s) {
		this.s = s;
	}

	/**
	 * Every river the body carries: the learned methods, plus the current one
	 * if it is not among them.
	 */
	static List<Identifier> collected(Progress progress) {
		List<Identifier> out = new ArrayList<>(progress.learnedMethods());
		progress.method().filter(id -> !out.contains(id)).ifPresent(out::add);
		return out;
	}

	void render(GuiGraphicsExtractor g, Cultivation c, GuiStyle.Palette p, int x, int y, int mx, int my) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null) return;
		RegistryAccess access = mc.level.registryAccess();
		Registry<CultivationMethod> registry = access.lookupOrThrow(MurimRegistries.CULTIVATION_METHOD);
		Progress progress = MurimAttachments.progress(mc.player);
		List<Identifier> ids = collected(progress);

		// Everything in the tab is laid out above this line, 186 pixels below the screen's top.
		int bottom = s.y0 + 186;
		Font font = mc.font;
		rowBoxes.clear();
		rowIds.clear();
		buttonOn = false;
		forgetOn = false;

		// No river is active: say so with a hint before any list.
		if (progress.method().isEmpty()) {
			s.heading(g, s.tr("gather"), x, y, p);
			g.text(font, s.tr("gather.none"), x, y + 15, 0xFFE0302A, false);
			s.wrap(g, s.tr("gather.none.hint"), x, y + 15 + 10 + 2, 148, 0xFFA69D8F, bottom);
			if (ids.isEmpty()) return;
		}
		// With no active river the first collected one stands in, so the detail panel still has
		// something to show; the early return above keeps getFirst off an empty list.
		Identifier active = progress.method().orElse(ids.getFirst());
		// Keeps the selection across frames unless that river is no longer collected, for example
		// after it was forgotten, in which case it resets to the active river.
		if (selected == null || !ids.contains(selected)) selected = active;
		if (progress.method().isEmpty()) {
			// Pushes the list below the no-river block: heading plus the error line take 27
			// pixels, then 10 per wrapped hint line and a 4-pixel gap. A two-line hint moves the
			// list down 51 pixels.
			y += 27 + font.split(s.tr("gather.none.hint"), 148).size() * 10 + 4;
		}

		// Layout: the list fills the left column above the note; the detail
		// panel sits to its right.
		s.heading(g, s.tr("gather"), x, y, p);
		int listTop = y + 13;
		int noteH = font.split(s.tr("gather.note"), 148).size() * 10 + 2;
		int listBottom = bottom - noteH;
		// At least one row is always shown, even if the note leaves less than one row of height.
		int visible = Math.max(1, (listBottom - listTop) / ROW_H);
		// Clamps scroll after the fact, because scrolled only stops it at zero. With 10 rivers and
		// 6 visible rows it stays between 0 and 4; with fewer rivers than rows it is forced to 0.
		scroll = Math.max(0, Math.min(scroll, ids.size() - visible));
		// Cleared again so the hit boxes hold only the rows painted in this frame.
		rowBoxes.clear();
		rowIds.clear();

		for (int i = 0; i < visible && scroll + i < ids.size(); i++) {
			Identifier id = ids.get(scroll + i);
			CultivationMethod m = method(registry, id);
			int ry = listTop + i * ROW_H;
			boolean hover = GuiStyle.inside(mx, my, x, ry, 148, ROW_H - 2);
			boolean isActive = progress.method().filter(id::equals).isPresent();
			int bg = id.equals(selected) ? p.light() : 0xFF6E5A34;
			GuiStyle.well(g, x, ry, 148, ROW_H - 2, bg, hover);
			// The active river gets a ring around its row.
			if (isActive) {
				ring(g, x - 1, ry - 1, 150, ROW_H, 0xFFD0AA5E);
			}

			int alignRgb = alignColour(m.alignment());
			g.fill(x + 2, ry + 2, x + 4, ry + ROW_H - 4, alignRgb);
			String glyph = glyph(m);
			g.text(font, Component.literal(glyph), x + 7, ry + 3, alignRgb, false);
			// Anchor the grade from the right edge so an overlong name trims
			// against it instead of covering it.
			Component grade = s.tr("gather.grade." + DataCodecs.name(m.grade()));
			// Example: a 30-pixel grade label ends 3 pixels inside the 148-pixel row, so it starts
			// at x + 115.
			int gradeX = x + 148 - 3 - font.width(grade);
			g.text(font, grade, gradeX, ry + 3, gradeColour(m.grade()), false);
			Component name = IntrospectionScreen.name("cultivation_method", id);
			// The name gets the space from x + 18 up to 5 pixels before the grade.
			g.text(font, Component.literal(s.fit(name.getString(), gradeX - 5 - (x + 18))), x + 18, ry + 3,
					isActive ? 0xFFF2DCA0 : 0xFFEFE8DA, false);

			// Per-river slowdown band strip against the current realm.
			bandStrip(g, m, c.realm(), x + 18, ry + 13);
			rowBoxes.add(new int[] { x, ry, 148, ROW_H - 2 });
			rowIds.add(id);
		}
		s.wrap(g, s.tr("gather.note"), x, listBottom + 2, 148, 0xFF746C78, bottom);

		// Detail panel for the selected river. The wrappers clamp above the
		// bottom button row.
		int rx = x + 148 + 8;
		CultivationMethod m = method(registry, selected);
		int ry = s.headingWrapped(g, IntrospectionScreen.name("cultivation_method", selected), rx, y, bottom, p);
		s.row(g, s.tr("gather.grade"), s.tr("gather.grade." + DataCodecs.name(m.grade())), rx, ry, gradeColour(m.grade()));
		ry += 10;
		s.row(g, s.tr("gather.element"), element(m), rx, ry, 0xFFEFE8DA);
		ry += 10;
		s.row(g, s.tr("gather.alignment"), s.tr("gather.align." + DataCodecs.name(m.alignment())), rx, ry, alignColour(m.alignment()));
		ry += 12;
		Optional<IntrospectInfo.Fusion> fused = IntrospectClient.info.fusionOf(selected.toString());
		if (fused.isPresent()) {
			MutableComponent rivers = Component.empty();
			List<String> in = fused.get().inputs();
			for (int i = 0; i < in.size(); i++) {
				if (i > 0) rivers.append(i == in.size() - 1 ? " + " : ", ");
				Identifier river = Identifier.tryParse(in.get(i));
				if (river != null) rivers.append(IntrospectionScreen.name("cultivation_method", river));
			}
			Component line = fused.get().sea()
					? s.tr("gather.sea").append(" · ").append(s.tr("gather.fused", rivers))
					: s.tr("gather.fused", rivers);
			// Detail text stops 18 pixels above the bottom so it never runs into the 13-pixel
			// button row.
			ry = s.wrapWithin(g, line, rx, ry, 148, 0xFFF2DCA0, bottom - 18) + 2;
		}
		ry = s.wrapWithin(g, bands(m), rx, ry, 148, 0xFFA69D8F, bottom - 18);
		float here = m.slowdownAt(c.realm());
		if (here < 1f) {
			ry = s.wrapWithin(g, s.tr("gather.here", factor(here)), rx, ry, 148, 0xFFE0302A, bottom - 18);
		}
		ry = s.wrapWithin(g, sources(m), rx, ry + 2, 148, 0xFFEFE8DA, bottom - 18);

		// Bottom row: cultivate and forget buttons.
		buttonX = rx;
		buttonY = bottom - 15;
		buttonW = 93;
		// The cultivate button is live unless the selected river is already the active one.
		buttonOn = progress.method().isEmpty() || !selected.equals(active);
		GuiStyle.button(g, font, buttonOn ? s.tr("gather.cultivate") : s.tr("gather.active"),
				buttonX, buttonY, buttonW, 13, buttonOn, buttonOn && GuiStyle.inside(mx, my, buttonX, buttonY, buttonW, 13), p);
		// A sect-handed river, or one another known river requires, cannot be forgotten.
		forgetWhy = CultivationMethods.handed(mc.player).contains(selected) ? "forget.no.sect_method"
				: ids.stream().anyMatch(o -> !o.equals(selected) && method(registry, o).requires().contains(selected)) ? "forget.no.required" : null;
		forgetOn = forgetWhy == null;
		// Forgetting the active river adds an extra warning line to the prompt.
		forgetActive = progress.method().filter(selected::equals).isPresent();
		boolean over = GuiStyle.inside(mx, my, forgetX(), buttonY, 52, 13);
		ForgetPrompt.button(g, font, s.tr("forget.art_button"), forgetX(), buttonY, forgetOn, over && forgetOn, p);
		// forgetWhy is non-null here, because forgetOn is false only when a reason was found.
		if (over && !forgetOn) GuiStyle.tooltip(g, font, s.tr(forgetWhy), 180, mx, my);
	}

	private int forgetX() {
		return buttonX + buttonW + 3;
	}

	/** Selects a river from outside the tab. */
	void select(Identifier method) {
		this.selected = method;
	}

	/** Asks for confirmation before forgetting the selected river. */
	void askForget() {
		// forgetOn reflects the last rendered frame, so nothing opens before the first render.
		if (selected == null || !forgetOn) return;
		List<Component> lines = new ArrayList<>();
		if (forgetActive) lines.add(s.tr("forget.lost.method_active"));
		lines.add(s.tr("forget.lost.method_keeps"));
		lines.add(s.tr("forget.again_book"));
		s.ask(new ForgetPrompt(selected, ForgetTechnique.Kind.METHOD,
				s.tr("forget.art_title", IntrospectionScreen.name("cultivation_method", selected)), lines));
	}

	boolean clicked(MouseButtonEvent event) {
		int mx = (int) event.x();
		int my = (int) event.y();
		// Bottom buttons first.
		if (forgetOn && selected != null && GuiStyle.inside(mx, my, forgetX(), buttonY, 52, 13)) {
			askForget();
			return true;
		}
		if (buttonOn && GuiStyle.inside(mx, my, buttonX, buttonY, buttonW, 13)) {
			activate(selected);
			return true;
		}
		for (int i = 0; i < rowBoxes.size(); i++) {
			int[] b = rowBoxes.get(i);
			if (!GuiStyle.inside(mx, my, b[0], b[1], b[2], b[3])) continue;
			Identifier id = rowIds.get(i);
			long now = System.currentTimeMillis();
			// A second click on the same row within 350 ms also cultivates that river. The click
			// still selects it and resets the timer.
			if (id.equals(lastClicked) && now - lastClick < 350) activate(id); // double-click cultivates
			lastClicked = id;
			lastClick = now;
			selected = id;
			UiFx.tab();
			return true;
		}
		return false;
	}

	boolean scrolled(double scrollY) {
		// Moves one row per wheel notch whatever the delta. The top is capped at zero here; the
		// bottom is capped on the next render.
		scroll = Math.max(0, scroll - (int) Math.signum(scrollY));
		return true;
	}

	private void activate(Identifier id) {
		// A switch that needs a qi purge asks for consent first; otherwise the
		// switch is sent straight away.
		LocalPlayer player = Minecraft.getInstance().player;
		Registry<CultivationMethod> registry = player == null ? null
				: player.registryAccess().lookupOrThrow(MurimRegistries.CULTIVATION_METHOD);
		// When the switch needs a qi purge, the player is shown why it is needed and what it
		// costs, and is asked to choose first. No packet is sent from this path.
		if (player != null && QiCompat.needsPurge(player, method(registry, id))) {
			RegistryAccess reg = player.registryAccess();
			QiRules.Purge rules = QiRules.of(reg).purge();
			List<Component> lines = new ArrayList<>();
			lines.add(Component.translatable("murimcraft.qi.purge.why",
					QiTypes.describe(reg, QiTypes.internalType(player)),
					QiTypes.describe(reg, QiTypes.derive(method(registry, id)))));
			lines.add(Component.translatable("murimcraft.qi.purge.fast_line",
					Math.round(rules.fastShare() * 100f) + "%", rules.maxRealmDrop()));
			lines.add(Component.translatable("murimcraft.qi.purge.slow_line"));
			s.ask(ForgetPrompt.purge(id,
					Component.translatable("murimcraft.qi.purge.title", IntrospectionScreen.name("cultivation_method", id)),
					lines));
			return;
		}
		ClientPacketDistributor.sendToServer(new MethodSwitch(id));
		UiFx.confirm();
	}

	private static CultivationMethod method(Registry<CultivationMethod> registry, Identifier id) {
		CultivationMethod m = registry.getValue(ResourceKey.create(MurimRegistries.CULTIVATION_METHOD, id));
		// An id missing from the registry falls back to FALLBACK, so callers never get null.
		return m != null ? m : CultivationMethod.FALLBACK;
	}

	/**
	 * This river's slowdown for realms 1 to 8 as a strip of cells, coloured by
	 * how strongly it slows there, with the player's band underlined up to
	 * their realm and a marker above the player's realm.
	 */
	private static void bandStrip(GuiGraphicsExtractor g, CultivationMethod m, int realm, int x, int y) {
		// lit is the band containing the player's realm. Zero or less means no band, so nothing is
		// underlined.
		int lit = m.bandRealmAt(realm);
		for (int r = 1; r <= 8; r++) {
			int cx = x + (r - 1) * 7;
			float f = m.slowdownAt(r);
			// Colour steps for the factor: 1 or more means no slowdown; then at least 0.75, at
			// least 0.5, and below that.
			int colour = f >= 1f ? 0xFF3A3540 : f >= 0.75f ? 0xFF8A7A50 : f >= 0.5f ? 0xFFB07040 : 0xFFB03A30;
			g.fill(cx, y, cx + 6, y + 3, colour);
			// Underline the player's band up to their realm; mark only the
			// player's own realm above the strip.
			if (lit > 0 && m.bandRealmAt(r) == lit && r <= realm) g.fill(cx, y + 4, cx + 6, y + 5, 0xFFD0AA5E);
			if (r == realm) g.fill(cx + 2, y - 1, cx + 4, y, 0xFFEFE8DA);
		}
	}

	/** A hollow rectangle outline. */
	private static void ring(GuiGraphicsExtractor g, int x, int y, int w, int h, int c) {
		g.fill(x, y, x + w, y + 1, c);
		g.fill(x, y + h - 1, x + w, y + h, c);
		g.fill(x, y, x + 1, y + h, c);
		g.fill(x + w - 1, y, x + w, y + h, c);
	}

	/** A river's alignment colour, shared by the row stripe, glyph and detail row. */
	static int alignColour(CultivationMethod.Alignment a) {
		return switch (a) {
			case ORTHODOX -> 0xFF9FC8FF;
			case UNORTHODOX -> 0xFFD9B26A;
			case DEMONIC -> 0xFFE0503A;
		};
	}

	private static int gradeColour(CultivationMethod.Grade grade) {
		return switch (grade) {
			case PEERLESS -> 0xFFC9B6FF;
			case SECT -> 0xFFD0AA5E;
			case COMMON -> 0xFFA69D8F;
		};
	}

	/** One CJK glyph per element phase, so an element reads at row height. */
	static String glyph(CultivationMethod m) {
		// Only the first part of a compound element such as "fire/metal" picks the glyph. No
		// element, or an unknown one, shows the circle.
		return switch (m.element().map(e -> e.split("/")[0]).orElse("")) {
			case "wood" -> "木";
			case "fire" -> "火";
			case "earth" -> "土";
			case "metal" -> "金";
			case "water" -> "水";
			default -> "○";
		};
	}

	private Component element(CultivationMethod m) {
		if (m.element().isEmpty()) return s.tr("gather.clean");
		StringBuilder b = new StringBuilder();
		for (String part : m.element().get().split("/")) {
			if (!b.isEmpty()) b.append(" · ");
			// Capitalises each part and turns underscores into spaces, so "deep_water" becomes
			// "Deep water". An empty part would throw here.
			b.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).replace('_', ' '));
		}
		return Component.literal(b.toString());
	}

	/** Lists each slowdown band: the realm it starts at and its factor. */
	private Component bands(CultivationMethod m) {
		if (m.slowdown().isEmpty()) return s.tr("gather.never");
		Progression prog = s.progression();
		MutableComponent out = Component.empty();
		// Bands are listed in ascending realm order whatever order the map iterates in.
		m.slowdown().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
			if (!out.getSiblings().isEmpty()) out.append(" · ");
			// Name the realm by its id; a key past the realm list falls back
			// to the bare number.
			String realmId = e.getKey() < prog.realms().size()
					? prog.realms().get(e.getKey()).id() : Integer.toString(e.getKey());
			out.append(s.tr("gather.slows", Component.translatable("realm.murimcraft." + realmId), factor(e.getValue())));
		});
		return s.tr("gather.bands", out);
	}

	static String factor(float v) {
		// Keeps up to two decimals and drops trailing zeros and a trailing dot: 0.50 becomes "0.5"
		// and 1.00 becomes "1".
		return String.format(Locale.ROOT, "%.2f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	/** Every source's multiplier for this river. */
	private static Component sources(CultivationMethod m) {
		MutableComponent out = Component.translatable("murimcraft.intro.sources");
		for (CultivationMethod.Source src : CultivationMethod.Source.values()) {
			float v = m.multiplier(src);
			// Skip sources that give nothing, and beast cores unless the river
			// lists them explicitly.
			if (v <= 0f || (src == CultivationMethod.Source.BEAST_CORE && !m.sources().containsKey(src))) continue;
			if (!out.getSiblings().isEmpty()) out.append(", ");
			out.append(Component.translatable("murimcraft.intro.source." + DataCodecs.name(src)));
			out.append(" ×" + String.format(Locale.ROOT, "%.2f", v).replaceAll("0+$", "").replaceAll("\\.$", ""));
		}
		return out;
	}
}
