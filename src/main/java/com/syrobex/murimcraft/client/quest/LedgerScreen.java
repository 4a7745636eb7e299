/*
 * Draws a tabbed book screen that shows the local player's quests, leads, tales, finished quests
 * and cultivation walls, reading them fresh each frame from client-side attachments and
 * registries. Each frame, extractRenderState clears the hit list, paints the binding and pages,
 * and draws the tab strip. It then hands the left and right page areas to one page method chosen
 * by the current tab, and those methods register clickable rectangles through row, button and the
 * waypoint list. mouseClicked runs the first registered rectangle under the cursor, so a click
 * always acts on the layout of the last drawn frame. Quest actions leave the screen only as
 * QuestNet.Action packets sent to the server.
 */
package com.syrobex.murimcraft.client.quest;

import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.client.guide.GuideKeys;
import com.syrobex.murimcraft.client.guide.GuideScreen;
import com.syrobex.murimcraft.client.map.WaypointsClient;
import com.syrobex.murimcraft.client.province.MapMark;
import com.syrobex.murimcraft.client.province.ProvinceMapClient;
import com.syrobex.murimcraft.client.province.ProvinceMapScreen;
import com.syrobex.murimcraft.cultivation.Insight;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.WallState;
import com.syrobex.murimcraft.cultivation.Walls;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.RealmWall;
import com.syrobex.murimcraft.map.Waypoints;
import com.syrobex.murimcraft.realm.quest.Employer;
import com.syrobex.murimcraft.realm.quest.EmployerStanding;
import com.syrobex.murimcraft.realm.quest.JianghuTale;
import com.syrobex.murimcraft.realm.quest.Lead;
import com.syrobex.murimcraft.realm.quest.Party;
import com.syrobex.murimcraft.realm.quest.Quest;
import com.syrobex.murimcraft.realm.quest.QuestHistory;
import com.syrobex.murimcraft.realm.quest.QuestLog;
import com.syrobex.murimcraft.realm.quest.QuestNet;
import com.syrobex.murimcraft.realm.quest.QuestPlace;
import com.syrobex.murimcraft.realm.quest.QuestReward;
import com.syrobex.murimcraft.realm.quest.QuestTemplate;
import com.syrobex.murimcraft.realm.quest.QuestText;
import com.syrobex.murimcraft.realm.quest.RealmQuests;
import com.syrobex.murimcraft.realm.quest.TaleLog;
import com.syrobex.murimcraft.world.geo.Province;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The jianghu ledger: quests in hand, leads, tales, finished work and the
 * cultivation path, one book with tabbed pages. It only displays state kept
 * elsewhere, on {@link QuestLog} and friends.
 */
public final class LedgerScreen extends Screen {
	/**
	 * Colours are ARGB with alpha in the top byte; FOLD and the literal shades below are partly
	 * transparent so they tint the paper beneath.
	 */
	private static final int LEATHER = 0xFF4A1612;
	private static final int LEATHER_HI = 0xFF6E241C;
	private static final int LEATHER_DARK = 0xFF2A0C0A;
	private static final int PAPER = 0xFFEADBB4;
	private static final int PAPER_SHADE = 0xFFD9C799;
	private static final int FOLD = 0x40553B1E;
	private static final int INK = 0xFF2A1D12;
	private static final int INK_SOFT = 0xFF6A5638;
	private static final int INK_FAINT = 0xFF9C8762;
	private static final int SEAL = 0xFFA3241B;
	private static final int GOLD = 0xFFC99A3E;
	private static final int JADE = 0xFF3F7A5E;
	private static final int SLIP = 0xFFC9B07A;
	private static final int SLIP_DARK = 0xFF9A7F4C;
	/**
	 * Height of one two-line list entry; each page loop steps y by this and stops when the next
	 * entry would pass the page bottom.
	 */
	static final int ROW = 22;
	static final int TAB_H = 14;

	/**
	 * TEACHINGS is listed as a tab but is never shown as a page here: selecting it opens
	 * GuideScreen, and the constructor maps it to IN_HAND.
	 */
	public enum Tab {
		IN_HAND, LEADS, TALES, DONE, PATH, TEACHINGS;
	}

	/** The page last shown, reopened by the no-argument constructor. */
	static Tab last = Tab.IN_HAND;

	/**
	 * Never TEACHINGS, so the page switch in extractRenderState needs no case for it.
	 */
	private Tab tab;
	/**
	 * Index into whatever list the current page shows; each page clamps it to its own list size
	 * before use, because a key press can push it past the end.
	 */
	private int selected;
	/**
	 * System.nanoTime of the first init; 0 means init has not run yet, which keeps the open sound
	 * and initial selection from repeating when init runs again on resize.
	 */
	private long opened;
	/**
	 * Id of the quest whose abandon button has been clicked once, or 0; a second click on the same
	 * quest sends the packet.
	 */
	private int abandonArmed;
	/**
	 * Same two-click arming as abandonArmed, for the reset button; arming one clears the other.
	 */
	private int resetArmed;

	/**
	 * Book bounds computed in init and reused every frame.
	 */
	private int x0;
	private int y0;
	private int w;
	private int h;

	/**
	 * Rebuilt on every render; click handling reads the rectangles left by the most recent frame.
	 */
	private final List<Hit> hits = new ArrayList<>();

	/** Quest id to select on open; 0 selects the tracked quest. */
	private int focus;

	/**
	 * A clickable rectangle, half-open on its right and bottom edges, with the action to run when
	 * clicked.
	 */
	private record Hit(int x, int y, int w, int h, Runnable action) {
		boolean in(double mx, double my) {
			return mx >= x && mx < x + w && my >= y && my < y + h;
		}
	}

	public LedgerScreen() {
		this(last);
	}

	public LedgerScreen(Tab tab) {
		super(Component.translatable("murimcraft.ledger.title"));
		// TEACHINGS has no page of its own, so a request for it falls back to the in-hand page.
		this.tab = tab == Tab.TEACHINGS ? Tab.IN_HAND : tab;
	}

	/** Opens on the in-hand page with the given quest selected. */
	public static LedgerScreen at(int questId) {
		// focus is read in init, which the game calls after construction, so setting it here is in
		// time for the first selection.
		LedgerScreen s = new LedgerScreen(Tab.IN_HAND);
		s.focus = questId;
		return s;
	}

	@Override
	protected void init() {
		// The book keeps at least 6 px of margin on each side and is capped at 400 by 232; e.g. a
		// 300 px wide window gives w 288 and x0 6.
		this.w = Math.min(this.width - 12, 400);
		this.h = Math.min(this.height - 12, 232);
		this.x0 = (this.width - this.w) / 2;
		// The top edge never goes above 4 px, even on a screen shorter than the book plus margins.
		this.y0 = Math.max(4, (this.height - this.h) / 2);
		if (this.opened == 0L) {
			this.opened = System.nanoTime();
			UiFx.open();
			Minecraft mc = Minecraft.getInstance();
			if (mc.player != null && this.tab == Tab.IN_HAND) {
				// An explicit focus id wins over the tracked quest; only the player's own rows
				// (owner null) can match, so a shared quest with the same id is never preselected.
				int tracked = this.focus != 0 ? this.focus : QuestLog.get(mc.player).tracked();
				List<Entry> rows = entries();
				for (int i = 0; i < rows.size(); i++) {
					if (rows.get(i).owner() == null && rows.get(i).quest().id() == tracked) this.selected = i;
				}
			}
		}
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/** Own quests first, then those shared by party members. */
	private static List<Entry> entries() {
		// Returns an empty list before a player exists; otherwise it is rebuilt on each call, so
		// callers always see the current log.
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null) return List.of();
		List<Entry> out = new ArrayList<>();
		for (Quest q : QuestLog.get(player).active()) out.add(new Entry(q, null));
		// Appended after all own quests, and inHand relies on this order to draw the party heading
		// once, before the first shared row.
		for (Party.Joined j : Party.links(player).joined()) out.add(new Entry(j.quest(), j.ownerName()));
		return out;
	}

	private static QuestTemplate template(Quest q) {
		// Resolves the quest's template through the level's registries from the template id stored
		// in its state and its type.
		return QuestTemplate.of(Minecraft.getInstance().level.registryAccess(), q.state().template(), q.type());
	}

	private static Component province(QuestPlace p) {
		// Province lookup is by block X and Z only; outside any known province the result is
		// empty, and detail then leaves out the province suffix.
		Province pr = ProvinceMapClient.at(p.pos().getX(), p.pos().getZ());
		return pr == null ? Component.empty()
				: Component.translatable("murimcraft.province." + pr.name().toLowerCase(Locale.ROOT));
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
		this.hits.clear();
		Minecraft mc = Minecraft.getInstance();
		// Nothing is drawn and no hits are registered until both player and level exist.
		if (mc.player == null || mc.level == null) return;

		float t = UiFx.ease(this.opened, 220);
		int x = this.x0;
		// The book slides up from 8 px below its rest position as the open animation eases from 0
		// to 1.
		int y = this.y0 + Math.round((1 - t) * 8) + TAB_H;   // room for the tabs

		int bh = this.h - TAB_H;
		// The case, the open book, the facing pages.
		g.fill(x - 4, y - 4, x + this.w + 4, y + bh + 4, 0x70000000);
		g.fill(x - 3, y - 3, x + this.w + 3, y + bh + 3, LEATHER_DARK);
		g.fill(x - 2, y - 2, x + this.w + 2, y + bh + 2, LEATHER);
		g.fill(x - 2, y - 2, x + this.w + 2, y - 1, LEATHER_HI);
		// Gold corner caps: four 6 by 6 squares, one at each corner of the leather cover.
		for (int cx : new int[]{x - 2, x + this.w - 4}) for (int cy : new int[]{y - 2, y + bh - 4}) {
			g.fill(cx, cy, cx + 6, cy + 6, GOLD);
		}

		int lx = x + 6;                             // left page x
		// Both pages share pageW = w/2 - 12; with w = 400 the left page starts at x+6, the right
		// at x+204, and each is 188 wide.
		int rx = x + this.w / 2 + 4;                // right page x, same width
		int py = y + 5;
		int ph = bh - 10;
		int pageW = this.w / 2 - 12;
		g.fill(lx, py, x + this.w / 2, py + ph, PAPER);
		g.fill(x + this.w / 2, py, x + this.w - 6, py + ph, PAPER);
		// A darker foot edge, then the shading of the fold and the crease.
		g.fill(lx, py + ph - 2, x + this.w - 6, py + ph, PAPER_SHADE);
		// Six 2 px strips straddle the spine, from w/2-6 to w/2+6; the first three use the
		// stronger FOLD shade, the rest a fainter one.
		for (int i = 0; i < 6; i++) {
			g.fill(x + this.w / 2 - 6 + i * 2, py, x + this.w / 2 - 4 + i * 2, py + ph,
					i < 3 ? FOLD : 0x20553B1E);
		}
		g.fill(x + this.w / 2, py, x + this.w / 2 + 1, py + ph, 0x60402810);

		tabs(g, x, y - 3, mx, my);

		// Left page: whatever the chosen tab lists.
		int ly = py + 7;
		g.pose().pushMatrix();
		// The page heading is drawn at 1.3 times scale, so it is positioned by translating the
		// pose rather than by passing coordinates.
		g.pose().translate(lx + 8, ly);
		g.pose().scale(1.3f, 1.3f);
		g.text(this.font, Component.translatable("murimcraft.ledger.tab." + this.tab.name().toLowerCase(Locale.ROOT)),
				0, 0, INK, false);
		g.pose().popMatrix();
		// Brand at the top right of the page.
		g.text(this.font, "江湖簿", lx + pageW - this.font.width("江湖簿") - 2, ly + 1, SEAL, false);
		ly += 15;
		g.fill(lx + 8, ly, lx + pageW, ly + 1, INK_FAINT);
		ly += 5;
		int bottom = py + ph - 4;
		// Each page method receives the left list area plus the right page's origin and size, and
		// fills both halves itself.
		switch (this.tab) {
			case IN_HAND -> inHand(g, lx + 6, ly, pageW - 4, bottom, rx, py, pageW, ph, mx, my);
			case LEADS -> leads(g, lx + 6, ly, pageW - 4, bottom, rx, py, pageW, ph);
			case TALES -> tales(g, lx + 6, ly, pageW - 4, bottom, rx, py, pageW, ph, mx, my);
			case DONE -> done(g, lx + 6, ly, pageW - 4, bottom, rx, py, pageW, ph, mx, my);
			case PATH -> path(g, lx + 6, ly, pageW - 4, bottom, rx, py, pageW, ph, mx, my);
		}

		Component close = Component.translatable("murimcraft.ledger.close", GuideKeys.LEDGER.getTranslatedKeyMessage());
		// The close hint sits under the book unless it would fall within 9 px of the screen
		// bottom; then it is drawn inside the bottom edge of the cover.
		g.text(this.font, close, x + this.w - 8 - this.font.width(close),
				y + bh + 5 > this.height - 9 ? y + bh - 11 : y + bh + 5, 0xFFB8AA88, false);
	}

	/** The tab headers above the book: the chosen one is drawn as paper. */
	private void tabs(GuiGraphicsExtractor g, int x, int y, int mx, int my) {
		int tx = x + 8;
		for (Tab t : Tab.values()) {
			Component name = Component.translatable("murimcraft.ledger.tab." + t.name().toLowerCase(Locale.ROOT));
			// Tab width is the label width plus 12, with a 2 px gap before the next tab.
			int tw = this.font.width(name) + 12;
			boolean on = t == this.tab;
			boolean hover = mx >= tx && mx < tx + tw && my >= y - TAB_H && my < y;
			// Inactive tabs start 3 px lower so the chosen tab stands taller, but every tab's hit
			// rectangle covers the full TAB_H height.
			int top = y - TAB_H + (on ? 0 : 3);
			g.fill(tx, top, tx + tw, y, on ? PAPER : (hover ? SLIP : SLIP_DARK));
			g.fill(tx, top, tx + tw, top + 1, on ? SEAL : 0x60402810);
			g.fill(tx, top, tx + 1, y, 0x60402810);
			g.fill(tx + tw - 1, top, tx + tw, y, 0x60402810);
			g.text(this.font, name, tx + 6, top + 3, on ? INK : INK_SOFT, false);
			// Copied into a local so each lambda captures its own tab.
			Tab target = t;
			this.hits.add(new Hit(tx, y - TAB_H, tw, TAB_H, () -> show(target)));
			tx += tw + 2;
		}
	}

	private void show(Tab t) {
		if (t == Tab.TEACHINGS) {
			// Leaves this screen for the guide without changing tab or last, so reopening the
			// ledger returns to the previous page.
			Minecraft.getInstance().gui.setScreen(new GuideScreen());
			return;
		}
		if (t != this.tab) UiFx.tab();
		this.tab = t;
		last = t;
		// Any page change resets the row and disarms both confirmation buttons, so an armed
		// abandon never carries over to another page.
		this.selected = 0;
		this.abandonArmed = 0;
		this.resetArmed = 0;
	}

	/** One list row's highlight and tracking chip, plus its click; returns whether it is selected. */
	private boolean row(GuiGraphicsExtractor g, int x, int y, int w, int index, boolean tracked, int mx, int my) {
		boolean sel = index == this.selected;
		// Hover uses the full ROW height, while the highlight and the click rectangle below cover
		// 20 px, leaving a 2 px gap between rows.
		boolean hover = mx >= x && mx < x + w && my >= y - 2 && my < y - 2 + ROW;
		if (sel) g.fill(x, y - 2, x + w, y - 2 + ROW - 2, 0x28A3241B);
		else if (hover) g.fill(x, y - 2, x + w, y - 2 + ROW - 2, 0x18553B1E);
		// The selection bar, then the chip that marks a tracked row.
		if (sel) g.fill(x, y - 2, x + 1, y - 2 + ROW - 2, SEAL);
		int cx = x + 4;
		int cy = y + 1;
		g.fill(cx, cy, cx + 5, cy + 5, tracked ? SEAL : INK_FAINT);
		g.fill(cx + 1, cy + 1, cx + 4, cy + 4, tracked ? 0xFFE8B0A0 : PAPER);
		if (tracked) g.fill(cx + 2, cy + 2, cx + 3, cy + 3, SEAL);
		int i = index;
		// Clicking a row selects it, plays the tab sound only if the selection changed, and
		// disarms both reset and abandon.
		this.hits.add(new Hit(x, y - 2, w, 20, () -> {
			if (i != this.selected) UiFx.tab();
			this.selected = i;
			this.abandonArmed = 0;
			this.resetArmed = 0;
		}));
		return sel;
	}

	private void inHand(GuiGraphicsExtractor g, int x, int y, int w, int bottom, int rx, int py, int pageW, int ph, int mx, int my) {
		Minecraft mc = Minecraft.getInstance();
		QuestLog log = QuestLog.get(mc.player);
		List<Entry> rows = entries();
		if (rows.isEmpty()) {
			// waypoints returns y unchanged when it drew nothing; only then is the "none" text
			// shown, so an empty quest list with nearby waypoints shows just the waypoints.
			if (waypoints(g, x, y, w, bottom, mx, my) == y) wrap(g, Component.translatable("murimcraft.ledger.none"), x + 2, y, w - 4, INK_SOFT, 6);
			return;
		}
		// The list can shrink between frames, e.g. after an abandon, so the selection is pulled
		// back into range before it indexes rows.
		this.selected = Math.clamp(this.selected, 0, rows.size() - 1);
		boolean partyHeading = false;
		// Rows that would pass the page bottom are not drawn, yet the selected one still gets its
		// detail page on the right.
		for (int i = 0; i < rows.size() && y + ROW <= bottom; i++, y += ROW) {
			Entry e = rows.get(i);
			if (e.owner() != null && !partyHeading) {
				partyHeading = true;
				g.text(this.font, Component.translatable("murimcraft.ledger.party"), x + 2, y, INK_FAINT, false);
				// The heading takes 11 px on top of the row height, and it appears once, before
				// the first shared quest.
				y += 11;
			}
			Quest q = e.quest();
			QuestPlace goal = q.goal(template(q));
			// Shared quests never show as tracked, because the tracked id belongs to the player's
			// own log.
			boolean tracked = e.owner() == null && q.id() == log.tracked();
			row(g, x, y, w, i, tracked, mx, my);
			// Horizontal distance only, from the player to the centre of the goal block; height is
			// ignored.
			int metres = (int) Math.round(Math.hypot(goal.pos().getX() + 0.5 - mc.player.getX(),
					goal.pos().getZ() + 0.5 - mc.player.getZ()));
			Component far = Component.literal(distance(metres));
			// The title is shortened to leave room for the distance text on the right plus the 12
			// px chip indent and a small gap.
			g.text(this.font, fit(QuestText.title(q).getString(), w - 16 - this.font.width(far)), x + 12, y, INK, false);
			g.text(this.font, far, x + w - 2 - this.font.width(far), y, INK_SOFT, false);
			// Faintest line: who shared it, or where it leads.
			Component where = e.owner() != null ? Component.translatable("murimcraft.ledger.shared_by", e.owner())
					: brief(goal, q);
			g.text(this.font, fit(where.getString(), w - 14), x + 12, y + 9, INK_FAINT, false);
		}
		waypoints(g, x, y, w, bottom, mx, my);
		detail(g, rows.get(this.selected), rx, py, pageW, ph, mx, my);
	}

	/** Lists nearby waypoints below the quests; returns the y after them. */
	private int waypoints(GuiGraphicsExtractor g, int x, int y, int w, int bottom, int mx, int my) {
		Minecraft mc = Minecraft.getInstance();
		Waypoints book = WaypointsClient.book();
		// The returned list is drawn in the order given.
		List<Waypoints.Waypoint> points = book.compass(mc.player.getX(), mc.player.getZ(), 64);
		// Nothing is drawn unless there is room for the heading (11 px) and at least one entry (12
		// px).
		if (points.isEmpty() || y + 11 + 12 > bottom) return y;
		g.text(this.font, Component.translatable("murimcraft.ledger.waypoints"), x + 2, y, INK_FAINT, false);
		y += 11;
		for (Waypoints.Waypoint p : points) {
			if (y + 12 > bottom) break;
			boolean hover = mx >= x && mx < x + w && my >= y - 1 && my < y + 11;
			if (hover) g.fill(x, y - 1, x + w, y + 10, 0x18553B1E);
			// Waypoint colours are stored as RGB; OR-ing in 0xFF000000 makes the swatch fully
			// opaque.
			g.fill(x + 4, y + 1, x + 9, y + 6, 0xFF000000 | p.colour());
			int metres = (int) Math.round(Math.hypot(p.x() + 0.5 - mc.player.getX(), p.z() + 0.5 - mc.player.getZ()));
			Component far = Component.literal(distance(metres));
			g.text(this.font, fit(p.name(), w - 16 - this.font.width(far)), x + 12, y, INK, false);
			g.text(this.font, far, x + w - 2 - this.font.width(far), y, INK_SOFT, false);
			this.hits.add(new Hit(x, y - 1, w, 11, () -> {
				// Clicking a waypoint centres the province map on that waypoint's block and opens
				// the map screen.
				ProvinceMapScreen.lookAt(p.x() + 0.5, p.z() + 0.5, 3000.0);
				mc.gui.setScreen(new ProvinceMapScreen());
			}));
			y += 12;
		}
		return y;
	}

	private static Component brief(QuestPlace p, Quest q) {
		String where = p.where().getString();
		String settlement = p.settlement();
		// A goal with no place text is described by the holding that gave the quest.
		if (where.isBlank()) return Component.translatable("murimcraft.ledger.for_holding", q.holdingName());
		// The settlement is appended only when it adds something: for where "Ford" and settlement
		// "Ford", only "Ford" is shown.
		if (settlement.isEmpty() || where.equals(settlement)) return Component.literal(where);
		return Component.literal(where + " · " + settlement);
	}

	private static String distance(int metres) {
		// From 1000 m up the distance is shown as li at 500 m each: 1500 m gives "3.0 li"; below
		// that, whole metres such as "740 m".
		return metres >= 1000 ? String.format(Locale.ROOT, "%.1f li", metres / 500.0) : metres + " m";
	}

	/** The right page for a quest: who, where, the current step, reward, time left and actions. */
	private void detail(GuiGraphicsExtractor g, Entry e, int rx, int py, int pageW, int ph, int mx, int my) {
		Minecraft mc = Minecraft.getInstance();
		Quest q = e.quest();
		QuestTemplate t = template(q);
		QuestPlace goal = q.goal(t);
		int x = rx + 6;
		int y = py + 7;
		int w = pageW - 8;
		int bottom = py + ph - 4;
		// The split width is divided by the 1.15 scale so that the scaled lines still fit the
		// page; at most two title lines are drawn.
		List<FormattedCharSequence> title = this.font.split(QuestText.title(q), (int) (w / 1.15f) - 4);
		g.pose().pushMatrix();
		g.pose().translate(x, y);
		g.pose().scale(1.15f, 1.15f);
		for (int i = 0; i < title.size() && i < 2; i++) g.text(this.font, title.get(i), 0, i * 10, INK, false);
		g.pose().popMatrix();
		// Each drawn title line advances y by 11, the 10 px scaled line spacing rounded up, plus a
		// 2 px gap before the rule.
		y += Math.min(2, title.size()) * 11 + 2;
		g.fill(x, y, x + w, y + 1, INK_FAINT);
		y += 4;
		y = labelled(g, "murimcraft.ledger.given_by", Component.literal(q.holdingName()), x, y, w);
		Component prov = province(goal);
		MutableComponent where = goal.text().copy();
		if (!prov.getString().isEmpty()) where.append(Component.translatable("murimcraft.ledger.in_province", prov));
		y = labelled(g, "murimcraft.ledger.where", where, x, y, w);
		int stages = t.stages().size();
		if (stages > 1) {
			// Only multi-stage quests show a stage counter, and it is 1-based: stage index 0 of 3
			// reads as 1 of 3.
			g.text(this.font, Component.translatable("murimcraft.ledger.stage", q.stage() + 1, stages), x, y, INK_SOFT, false);
			y += 10;
		}
		MutableComponent now = stageLine(q, t);
		// A count is appended only when the step needs more than one, e.g. " (2/5)".
		if (q.need() > 1) now.append(" (" + q.done() + "/" + q.need() + ")");
		g.fill(x, y + 2, x + 3, y + 5, SEAL);    // a seal-red bullet
		y = wrap(g, now, x + 6, y, w - 6, INK, 4) + 2;
		y = labelled(g, "murimcraft.ledger.reward", reward(q.reward()), x, y, w);
		// Remaining game ticks, floored at 0, divided by 1200 ticks, which is whole minutes at 20
		// ticks a second; 3000 ticks left shows 2.
		long left = Math.max(0, q.expires() - mc.level.getGameTime()) / 1200L;
		// A paused quest says so and names the holding.
		Component time = q.state().paused()
				? Component.translatable("murimcraft.ledger.paused", q.holdingName())
				: Component.translatable("murimcraft.ledger.left", left);
		// A paused quest shows the paused notice instead of the time left, drawn in seal red.
		y = wrap(g, time, x, y, w, q.state().paused() ? SEAL : INK_SOFT, 2) + 2;
		// The buttons wrap onto further rows rather than run off the page.
		List<Btn> buttons = new ArrayList<>();
		if (e.owner() == null) {
			boolean tracked = q.id() == QuestLog.get(mc.player).tracked();
			// Tracking the already tracked quest sends id 0, which the untrack label implies
			// clears the tracking.
			buttons.add(new Btn(Component.translatable(tracked ? "murimcraft.ledger.untrack" : "murimcraft.ledger.track"),
					tracked ? GOLD : SEAL, () -> send(new QuestNet.Action(tracked ? 0 : q.id(), QuestNet.Verb.TRACK))));
		}
		buttons.add(new Btn(Component.translatable("murimcraft.ledger.show_map"), JADE, () -> showOnMap(q, goal)));
		if (e.owner() == null) {
			// Share is offered only while the quest's party list has fewer than 3 entries.
			if (q.party().size() < 3) buttons.add(new Btn(Component.translatable("murimcraft.ledger.share"),
					INK_SOFT, () -> send(new QuestNet.Action(q.id(), QuestNet.Verb.SHARE))));
			// Reset and abandon need two clicks: the first stores this quest's id and relabels the
			// button, the second sends the packet; comparing with q.id keeps an arm from applying
			// to another quest.
			boolean again = this.resetArmed == q.id();
			buttons.add(new Btn(Component.translatable(again ? "murimcraft.ledger.reset_sure" : "murimcraft.ledger.reset"), GOLD, () -> {
				if (this.resetArmed == q.id()) {
					send(new QuestNet.Action(q.id(), QuestNet.Verb.RESET));
					this.resetArmed = 0;
				} else {
					this.resetArmed = q.id();
					this.abandonArmed = 0;
				}
			}));
			boolean armed = this.abandonArmed == q.id();
			buttons.add(new Btn(Component.translatable(armed ? "murimcraft.ledger.abandon_sure" : "murimcraft.ledger.abandon"),
					SEAL, () -> {
						if (this.abandonArmed == q.id()) {
							send(new QuestNet.Action(q.id(), QuestNet.Verb.ABANDON));
							this.abandonArmed = 0;
						} else {
							this.abandonArmed = q.id();
							this.resetArmed = 0;
						}
					}));
		}
		// Break the buttons into rows that fit the page, stacked up from the bottom.
		List<List<Btn>> lines = new ArrayList<>();
		List<Btn> line = new ArrayList<>();
		int used = 0;
		for (Btn b : buttons) {
			// Text width plus 11 matches what button consumes: its own width of text plus 8, then
			// a 3 px gap.
			int bw = this.font.width(b.text()) + 11;
			// Greedy wrap: a new row starts only when the current one is non-empty, so a single
			// button wider than the page still gets a row of its own.
			if (!line.isEmpty() && used + bw > w) {
				lines.add(line);
				line = new ArrayList<>();
				used = 0;
			}
			line.add(b);
			used += bw;
		}
		lines.add(line);
		// Rows are stacked upward from the page bottom, 15 px apart; with two rows the first sits
		// at bottom-28 and the last at bottom-13.
		int by = bottom - 13 - (lines.size() - 1) * 15;
		for (List<Btn> l : lines) {
			int bx = x;
			for (Btn b : l) bx = button(g, bx, by, b.text(), b.colour(), mx, my, b.action());
			by += 15;
		}
	}

	/**
	 * A button waiting to be laid out: label, outline colour and click action.
	 */
	private record Btn(Component text, int colour, Runnable action) {}

	/** The realms ahead on the left, and the selected wall's requirements on the right. */
	private void path(GuiGraphicsExtractor g, int x, int y, int w, int bottom,
					  int rx, int py, int pageW, int ph, int mx, int my) {
		Minecraft mc = Minecraft.getInstance();
		Progression prog = mc.level.registryAccess().lookupOrThrow(MurimRegistries.PROGRESSION)
				.getValue(MurimRegistries.DEFAULT_PROGRESSION);
		// Without the default progression in the registry, the page stays blank apart from its
		// heading.
		if (prog == null) return;
		int realm = MurimAttachments.get(mc.player).realm();
		// One row per realm step still ahead, counting down as realm rises; at 8 or more no rows
		// remain and the "none" text shows.
		int rows = Math.max(0, 8 - realm);
		if (rows == 0) {
			wrap(g, Component.translatable("murimcraft.ledger.path.none"), x + 2, y, w - 4, INK_SOFT, 6);
			return;
		}
		this.selected = Math.clamp(this.selected, 0, rows - 1);
		for (int i = 0; i < rows && y + ROW <= bottom; i++, y += ROW) {
			int from = realm + i;
			Optional<RealmWall> wall = Walls.next(prog, from);
			// The tracked chip can only appear on the first row, and only when that step has a
			// wall.
			boolean on = row(g, x, y, w, i, i == 0 && LedgerPath.tracked && wall.isPresent(), mx, my);
			Component into = Component.translatable("murimcraft.ledger.path.into",
					Component.translatable("realm.murimcraft." + prog.realms().get(from + 1).id()));
			g.text(this.font, fit(into.getString(), w - 14), x + 12, y,
					on || i == 0 ? INK : INK_SOFT, false);
			Component sub = wall.isPresent() ? Walls.name(wall.get())
					: Component.translatable("murimcraft.ledger.path.open");
			g.text(this.font, fit(sub.getString(), w - 14), x + 12, y + 9,
					wall.isPresent() ? (i == 0 ? SEAL : GOLD) : INK_FAINT, false);
		}

		// The right page describes the selected step, counted from the player's current realm.
		int from = realm + this.selected;
		Optional<RealmWall> wall = Walls.next(prog, from);
		int tx = rx + 6;
		int ty = py + 7;
		int tw = pageW - 8;
		int tb = py + ph - 4;
		Component head = wall.isPresent() ? Walls.name(wall.get())
				: Component.translatable("murimcraft.ledger.path.open");
		// Scaled title, fitted to the page like the in-hand title.
		g.pose().pushMatrix();
		g.pose().translate(tx, ty);
		g.pose().scale(1.15f, 1.15f);
		g.text(this.font, fit(head.getString(), (int) (tw / 1.15f) - 4), 0, 0, INK, false);
		g.pose().popMatrix();
		ty += 13;
		g.text(this.font, Component.translatable(this.selected == 0 ? "murimcraft.ledger.path.next"
						: "murimcraft.ledger.path.later"), tx, ty, INK_FAINT, false);
		ty += 10;
		g.fill(tx, ty, tx + tw, ty + 1, INK_FAINT);
		ty += 4;
		if (wall.isEmpty()) return;

		ty = wrap(g, Walls.lore(wall.get()), tx, ty, tw, INK_SOFT, 4) + 4;
		g.text(this.font, Component.translatable("murimcraft.ledger.path.steps"), tx, ty, INK, false);
		ty += 11;
		// Only the next wall uses the player's own progress; later walls show empty state.
		WallState state = this.selected == 0 ? MurimAttachments.walls(mc.player) : WallState.EMPTY.forRealm(-1);
		int stage = this.selected == 0 ? Insight.mainStage(mc.player) : 0;
		int five = this.selected == 0 ? Walls.fiveQi(mc.player, prog) : 0;
		for (Walls.Line l : Walls.lines(prog, from, state, stage, five)) {
			// Each requirement needs at least 20 px and stops 14 px above the bottom, which leaves
			// room for the track button.
			if (ty + 20 > tb - 14) break;
			boolean met = l.met();
			// Met lines are jade; unmet heart-demon lines are faint ink, and every other unmet
			// line is seal red.
			int mark = met ? JADE : l.kind() == Walls.Kind.HEART_DEMON ? INK_FAINT : SEAL;
			g.fill(tx + 1, ty + 2, tx + 5, ty + 6, mark);
			ty = wrap(g, Walls.text(mc.player, l), tx + 8, ty, tw - 8, met ? JADE : INK, 2);
			// Hints are shown only for requirements not yet met.
			if (!met) ty = wrap(g, Walls.hint(l), tx + 8, ty, tw - 8, INK_FAINT, 3);
			ty += 3;
		}

		if (this.selected == 0) {
			boolean t = LedgerPath.tracked;
			// The button follows the last requirement line but is never placed lower than 13 px
			// above the page bottom.
			int by = Math.min(tb - 13, ty + 2);
			int bx = button(g, tx, by, Component.translatable(t ? "murimcraft.ledger.untrack" : "murimcraft.ledger.track"),
					t ? GOLD : SEAL, mx, my, () -> {
						// Toggles a client-side flag on LedgerPath; no packet is sent for path
						// tracking.
						LedgerPath.tracked = !LedgerPath.tracked;
						UiFx.confirm();
					});
			if (t) g.text(this.font, Component.translatable("murimcraft.ledger.path.tracked"), bx + 2, by + 2, INK_FAINT, false);
		}
	}

	/** Pending leads on the left, standing with each employer on the right. */
	private void leads(GuiGraphicsExtractor g, int x, int y, int w, int bottom, int rx, int py, int pageW, int ph) {
		Minecraft mc = Minecraft.getInstance();
		long now = mc.level.getGameTime();
		List<Lead> leads = QuestLog.get(mc.player).leads().stream()
				.filter(lead -> lead.expires() > now).toList();
		if (leads.isEmpty()) wrap(g, Component.translatable("murimcraft.ledger.leads.none"), x + 2, y, w - 4, INK_SOFT, 6);
		// Drawn from the end of the list backwards, and stopped when fewer than 18 px remain.
		for (int i = leads.size() - 1; i >= 0 && y + 18 <= bottom; i--) {
			Lead l = leads.get(i);
			g.fill(x + 2, y + 3, x + 5, y + 6, GOLD);
			// The lead text comes from a key built from the template path, with the holding passed
			// in as an argument.
			y = wrap(g, Component.translatable("murimcraft.quest.t." + l.template().getPath() + ".lead", l.holding()),
					x + 8, y, w - 10, INK, 3) + 4;
		}

		int ex = rx + 6;
		int ey = py + 7;
		int ew = pageW - 8;
		g.text(this.font, Component.translatable("murimcraft.ledger.employers"), ex, ey, INK, false);
		ey += 11;
		g.fill(ex, ey, ex + ew, ey + 1, INK_FAINT);
		ey += 5;
		EmployerStanding standing = EmployerStanding.get(mc.player);
		@SuppressWarnings("unchecked")
		Registry<Employer> reg = mc.level.registryAccess()
				.lookup(MurimRegistries.EMPLOYER).orElse(null);
		if (reg == null || standing.points().isEmpty()) {
			wrap(g, Component.translatable("murimcraft.ledger.employers.none"), ex, ey, ew, INK_SOFT, 4);
			return;
		}
		// Employer keys are sorted so the list keeps a stable order from frame to frame.
		for (String key : standing.points().keySet().stream().sorted().toList()) {
			if (ey + 20 > py + ph - 4) break;
			Identifier id = Identifier.tryParse(key);
			Employer e = id == null ? null : reg.getValue(id);
			// Keys that do not parse as identifiers, or that name no registered employer, are
			// skipped silently.
			if (e == null) continue;
			int points = standing.of(id);
			int rank = e.rank(points);
			int next = e.toNext(points);
			g.fill(ex, ey + 1, ex + 6, ey + 7, e.seal());
			g.text(this.font, fit(Employer.name(id).getString(), ew - 9), ex + 9, ey, INK, false);
			// A negative toNext is taken to mean the top rank, so the "top" text replaces the
			// points-to-next count.
			Component tail = Component.translatable("murimcraft.intro.journal.employer_line",
					Employer.rankName(id, rank),
					next < 0 ? Component.translatable("murimcraft.intro.journal.employer_top")
							: Component.translatable("murimcraft.intro.journal.employer_next", next));
			g.text(this.font, fit(tail.getString(), ew - 9), ex + 9, ey + 9, INK_SOFT, false);
			ey += 21;
		}
	}

	/** The tales and their status, with a button to the full tale journal. */
	private void tales(GuiGraphicsExtractor g, int x, int y, int w, int bottom, int rx, int py, int pageW, int ph, int mx, int my) {
		Minecraft mc = Minecraft.getInstance();
		List<TaleLog.Row> rows = TaleLog.get(mc.player).rows();
		if (rows.isEmpty()) wrap(g, Component.translatable("murimcraft.tale.journal.empty"), x + 2, y, w - 4, INK_SOFT, 6);
		for (TaleLog.Row r : rows) {
			// Each tale takes 24 px, and a tale is drawn only if 22 px remain.
			if (y + 22 > bottom) break;
			g.text(this.font, fit(Component.translatable(JianghuTale.prefix(r.tale()) + "title").getString(), w - 4), x + 4, y, INK, false);
			// The colour marks the status: jade when active, gold when a choice is waiting, seal
			// red when failed, soft ink when done.
			int colour = switch (r.status()) {
				case ACTIVE -> JADE;
				case CHOICE -> GOLD;
				case FAILED -> SEAL;
				case DONE -> INK_SOFT;
			};
			g.fill(x + 4, y + 12, x + 7, y + 15, colour);
			g.text(this.font, Component.translatable("murimcraft.tale.journal.status." + r.status().getSerializedName()),
					x + 10, y + 10, colour, false);
			y += 24;
		}
		int tx = rx + 6;
		int ty = py + 7;
		ty = wrap(g, Component.translatable("murimcraft.ledger.tales.about"), tx, ty, pageW - 8, INK_SOFT, 6) + 4;
		button(g, tx, ty, Component.translatable("murimcraft.ledger.tales.open"), SEAL, mx, my,
				() -> Minecraft.getInstance().gui.setScreen(new TaleJournalScreen()));
	}

	/** Finished quests, newest first, with what each one paid. */
	private void done(GuiGraphicsExtractor g, int x, int y, int w, int bottom, int rx, int py, int pageW, int ph,
					  int mx, int my) {
		Minecraft mc = Minecraft.getInstance();
		// A copy is reversed so the log's own history list is left untouched.
		List<QuestHistory> history = new ArrayList<>(QuestLog.get(mc.player).history());
		Collections.reverse(history);   // last served first
		if (history.isEmpty()) {
			wrap(g, Component.translatable("murimcraft.ledger.done.none"), x + 2, y, w - 4, INK_SOFT, 6);
			return;
		}
		this.selected = Math.clamp(this.selected, 0, history.size() - 1);
		for (int i = 0; i < history.size() && y + ROW <= bottom; i++, y += ROW) {
			QuestHistory e = history.get(i);
			boolean sel = i == this.selected;
			boolean hover = mx >= x && mx < x + w && my >= y - 2 && my < y - 2 + ROW - 2;
			if (sel) g.fill(x, y - 2, x + w, y - 2 + ROW - 2, 0x28A3241B);
			else if (hover) g.fill(x, y - 2, x + w, y - 2 + ROW - 2, 0x18553B1E);
			int idx = i;
			// Clicking here only selects the row; there is no sound, and no arming to clear on
			// this page.
			this.hits.add(new Hit(x, y - 2, w, 20, () -> this.selected = idx));
			Component outcome = Component.translatable("murimcraft.ledger.outcome." + e.outcome().name().toLowerCase(Locale.ROOT));
			g.text(this.font, fit(e.title().getString(), w - 8 - this.font.width(outcome)), x + 4, y, INK, false);
			g.text(this.font, outcome, x + w - 2 - this.font.width(outcome), y, outcomeColour(e.outcome()), false);
			// Days are stored from 0 and shown from 1, so day 0 reads as day 1.
			g.text(this.font, fit(Component.translatable("murimcraft.ledger.done.day",
					e.day() + 1L, e.holding()).getString(), w - 8), x + 4, y + 9, INK_FAINT, false);
		}

		QuestHistory e = history.get(this.selected);
		int dx = rx + 6;
		int dy = py + 7;
		int dw = pageW - 8;
		dy = wrap(g, e.title(), dx, dy, dw, INK, 2) + 3;
		g.fill(dx, dy, dx + dw, dy + 1, INK_FAINT);
		dy += 4;
		dy = labelled(g, "murimcraft.ledger.given_by", Component.literal(e.holding()), dx, dy, dw);
		dy = labelled(g, "murimcraft.ledger.outcome",
				Component.translatable("murimcraft.ledger.outcome." + e.outcome().name().toLowerCase(Locale.ROOT)), dx, dy, dw);
		dy = labelled(g, "murimcraft.ledger.ended", Component.translatable("murimcraft.ledger.day", e.day() + 1L), dx, dy, dw);
		// History keeps only emeralds and silver, so a reward is rebuilt from them, with the other
		// fields zero, just to reuse the reward formatting.
		labelled(g, "murimcraft.ledger.paid", reward(new QuestReward(0, e.emeralds(), 0, e.silver())), dx, dy, dw);
		// The final stamp: 畢 for a quest done, 止 for any other ending.
		int s = 20;
		int sx = dx + dw - s - 2;
		// The 20 px stamp sits in the bottom right corner of the right page, 6 px above its lower
		// edge.
		int sy = py + ph - s - 6;
		boolean bright = e.outcome() == RealmQuests.Outcome.DONE;
		g.fill(sx, sy, sx + s, sy + s, bright ? SEAL : INK_SOFT);
		g.outline(sx + 2, sy + 2, s - 4, s - 4, 0x90F6E7CC);
		String glyph = bright ? "畢" : "止";
		g.text(this.font, glyph, sx + (s - this.font.width(glyph)) / 2, sy + 6, 0xFFF6E7CC, false);
	}

	private static int outcomeColour(RealmQuests.Outcome o) {
		return switch (o) {
			case DONE -> JADE;
			case SPARED -> GOLD;
			// Abandoned and expired endings share the soft ink colour.
			case ABANDONED, EXPIRED -> INK_SOFT;
			case FAILED -> SEAL;
		};
	}

	private static MutableComponent stageLine(Quest q, QuestTemplate t) {
		MutableComponent line = QuestText.stage(q, t);
		String cause = QuestText.causeKey(q, t);
		// A cause-specific line replaces the default step text only when the quest has a cause and
		// the language has that key, so a missing translation never shows a raw key.
		if (!q.cause().isEmpty() && Language.getInstance().has(cause)) {
			// The cause line gets the place of the current stage and the needed count as its
			// arguments.
			line = Component.translatable(cause, q.place(t.stage(q.stage()).at()).text(), q.need());
		}
		return line;
	}

	private static Component reward(QuestReward r) {
		List<String> parts = new ArrayList<>();
		// Only positive amounts are listed, in the order silver, emeralds, merit; e.g. 5 silver
		// and 2 merit give the two joined with ", ", and all zeros give the "none" text.
		if (r.silver() > 0) parts.add(Component.translatable("murimcraft.ledger.reward.silver", r.silver()).getString());
		if (r.emeralds() > 0) parts.add(Component.translatable("murimcraft.ledger.reward.emeralds", r.emeralds()).getString());
		if (r.merit() > 0) parts.add(Component.translatable("murimcraft.ledger.reward.merit", r.merit()).getString());
		return parts.isEmpty() ? Component.translatable("murimcraft.ledger.reward.none")
				: Component.literal(String.join(", ", parts));
	}

	private void showOnMap(Quest q, QuestPlace goal) {
		Minecraft mc = Minecraft.getInstance();
		// Marks the goal on the map under the quest title, centres the map view on it, and then
		// opens the map.
		MapMark.set(new MapMark.Mark(QuestText.title(q).getString(), goal.pos().getX(), goal.pos().getZ()));
		ProvinceMapScreen.lookAt(goal.pos().getX(), goal.pos().getZ(), 1600.0);
		ProvinceMapClient.open(mc);
	}

	private static void send(QuestNet.Action action) {
		// Plays the confirm sound as soon as the packet is sent; whether the action takes effect
		// is decided on the server.
		UiFx.confirm();
		ClientPacketDistributor.sendToServer(action);
	}

	private int button(GuiGraphicsExtractor g, int x, int y, Component text, int colour, int mx, int my, Runnable action) {
		// A button is the text width plus 8 px wide and 12 px tall; the returned x leaves a 3 px
		// gap for the next button.
		int bw = this.font.width(text) + 8;
		int bh = 12;
		boolean hover = mx >= x && mx < x + bw && my >= y && my < y + bh;
		// On hover the fill becomes the outline colour at 0.25 alpha and the label turns to ink.
		g.fill(x, y, x + bw, y + bh, hover ? UiFx.alpha(colour, 0.25f) : 0x14553B1E);
		g.outline(x, y, bw, bh, colour);
		g.text(this.font, text, x + 4, y + 2, hover ? INK : colour, false);
		this.hits.add(new Hit(x, y, bw, bh, action));
		return x + bw + 3;
	}

	/** "label: value" line; the label dims, the value reads. */
	private int labelled(GuiGraphicsExtractor g, String key, Component value, int x, int y, int w) {
		Component label = Component.translatable(key);
		g.text(this.font, label, x, y, INK_FAINT, false);
		// The value starts 4 px after the label and wraps to at most 3 lines in the remaining
		// width.
		int lw = this.font.width(label) + 4;
		List<FormattedCharSequence> lines = this.font.split(value, w - lw);
		for (int i = 0; i < lines.size() && i < 3; i++) g.text(this.font, lines.get(i), x + lw, y + i * 9, INK_SOFT, false);
		// Advances by at least one line even for an empty value, so successive labelled lines
		// never overlap.
		return y + Math.max(1, Math.min(3, lines.size())) * 9 + 2;
	}

	private int wrap(GuiGraphicsExtractor g, Component text, int x, int y, int w, int colour, int maxLines) {
		List<FormattedCharSequence> lines = this.font.split(text, w);
		// Returns the y just below the lines drawn, 9 px each; with nothing to draw, y comes back
		// unchanged.
		int n = Math.min(lines.size(), maxLines);
		for (int i = 0; i < n; i++) g.text(this.font, lines.get(i), x, y + i * 9, colour, false);
		return y + n * 9;
	}

	private String fit(String s, int w) {
		if (this.font.width(s) <= w) return s;
		// Room for the ellipsis is taken off the width first, floored at 0, so a very narrow space
		// still yields just the ellipsis.
		return this.font.plainSubstrByWidth(s, Math.max(0, w - this.font.width("…"))) + "…";
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Only events for mouse button 1 are matched against the hit rectangles; any other press,
		// or a miss, goes to the base screen.
		if (event.button() == 1) {
			// The first rectangle containing the cursor wins, in the order the rectangles were
			// added during the last render.
			for (Hit hit : List.copyOf(this.hits)) {
				if (hit.in(event.x(), event.y())) {
					hit.action().run();
					return true;
				}
			}
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (GuideKeys.LEDGER.matches(event)) {
			this.onClose();
			return true;
		}
		switch (event.key()) {
			// Modulo the count of tabs minus one, so the cycle skips the last tab, TEACHINGS; from
			// PATH (ordinal 4) it wraps to IN_HAND.
			case 43 -> show(Tab.values()[(this.tab.ordinal() + 1) % (Tab.values().length - 1)]);   // cycles the pages, leaving out TEACHINGS
			// Not capped here; the page renderers clamp the selection to their list size on the
			// next frame.
			case 81 -> this.selected++;
			case 82 -> this.selected = Math.max(0, this.selected - 1);
			default -> {
				return super.keyPressed(event);
			}
		}
		// Every key handled here disarms the reset and abandon buttons.
		this.abandonArmed = 0;
		this.resetArmed = 0;
		return true;
	}

	/**
	 * A row of the in-hand list; owner is null for the player's own quest and otherwise holds the
	 * name of the party member who shared it.
	 */
	private record Entry(Quest quest, @Nullable String owner) {}
}
