/*
 * Draws the arts tab of the introspection screen each frame and turns clicks and wheel turns on it
 * into selection changes, art-switch packets and forget prompts. render rebuilds the hit boxes for
 * art rows and pickable move lines, the button positions and the forget flags from the current
 * cultivation. clicked, scrolled, askForget and askForgetMove then read those boxes and flags, so
 * they act on whatever the last render drew. The selected art, the picked move and both scroll
 * offsets stay in fields between frames, and render pulls them back into range when the lists
 * change. Making an art main is sent to the server as an ArtSwitch, while forgetting hands a
 * ForgetPrompt to the owning screen.
 */
package com.syrobex.murimcraft.client.introspect;

import com.syrobex.murimcraft.client.gui.ForgetPrompt;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.cultivation.ArtManuals;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.Forgetting;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.ArtManual;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.net.ArtSwitch;
import com.syrobex.murimcraft.net.ForgetTechnique;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The arts tab: the held arts on the left, the selected art's moves on the right, with buttons to make an
 * art main and to forget an art or a single move.
 */
final class MoveTab {

    /**
     * The owning screen, used for translation, headings, text fitting, progression and showing
     * prompts.
     */
    private final IntrospectionScreen s;
    /** The art being read and the scroll of the list. */
    private @Nullable Identifier selected;
    /**
     * First art row shown; render clamps it, while scrolled only floors it at zero.
     */
    private int scroll;
    /**
     * moveScroll is the first move line shown; moveLines and moveRows are the line count and the
     * visible row count from the last render, which scrolled reads to decide whether the move
     * column can scroll.
     */
    private int moveScroll, moveLines, moveRows;
    /**
     * Each box is {x, y, w, h} for an art row drawn last frame, matched by index to rowIds.
     */
    private final List<int[]> rowBoxes = new ArrayList<>();
    private final List<Identifier> rowIds = new ArrayList<>();
    /**
     * Make-main button layout and the move column's top-left, saved by render for hit-testing;
     * moveX also marks where the wheel switches from scrolling arts to scrolling moves.
     */
    private int buttonX, buttonY, buttonW, moveX, moveY;
    /**
     * True only when the selected art is a full art, is not already main and the player's fit does
     * not refuse it.
     */
    private boolean buttonOn;
    /** A double-click on an art row makes it main. */
    private long lastClick;
    /**
     * The art row clicked last; with lastClick it detects a second click within 350 ms.
     */
    private @Nullable Identifier lastClicked;
    private @Nullable Component aside;
    /**
     * forgetOn is false for a foundation art of the player's sect; forgetMain records that the art
     * is the active one, so the prompt can warn about it.
     */
    private boolean forgetOn, forgetMain;
    /**
     * The move chosen for forgetting; render clears it once it is no longer a known line of the
     * selected art.
     */
    private @Nullable Identifier pickedMove;
    /**
     * Known, non-domain moves of the selected art, counting all lines and not just the visible
     * ones; quoted in the forget-art prompt.
     */
    private int forgetMoves;
    /**
     * Filled only for known moves outside the domain, so only those lines can be clicked.
     */
    private final List<int[]> lineBoxes = new ArrayList<>();
    private final List<Identifier> lineIds = new ArrayList<>();

    MoveTab(IntrospectionScreen s) {this.s = s;}

    @Nullable Component aside() {return aside;}

    void render(GuiGraphicsExtractor g, Cultivation c, GuiStyle.Palette p, int x, int y, int mx, int my) {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        // Without a player or level nothing is drawn, and the boxes and flags from the previous
        // frame stay as they were.
        if (player == null || mc.level == null) return;
        var font = mc.font;
        var access = mc.level.registryAccess();
        var index = ArtManuals.index(access);
        var arts = MurimAttachments.arts(player);
        var ids = ArtManuals.held(index, arts, c);
        // The tab's floor: the styles line and both button rows are placed upward from here.
        int bottom = s.y0 + 186;
        // Everything clickable is reset first, so a click can only hit what this frame draws.
        rowBoxes.clear();
        rowIds.clear();
        lineBoxes.clear();
        lineIds.clear();
        buttonOn = false;
        forgetOn = false;
        // Footer text built from the count of minor arts in the slots and the literal 2.
        aside = s.tr("move.minor_slotted", ArtManuals.minorsSlotted(index, c.slots()), 2);

        s.heading(g, s.tr("move.arts"), x, y, p);
        // With no held arts only the empty message is drawn, selected keeps its old value and no
        // button is live.
        if (ids.isEmpty()) {
            s.wrap(g, s.tr("move.none"), x, y + 15, LIST_W, 0xFFA69D8F, bottom);
            return;
        }
        // The active art counts only if it is still held, otherwise the first held art stands in;
        // a selection that left the held list snaps back to it.
        var active = arts.activeArt().filter(ids::contains).orElse(ids.getFirst());
        if (selected == null || !ids.contains(selected)) selected = active;

        // The note under the list is shown only when every art fits above it.
        int listTop = y + 13;
        int stylesY = bottom - 10;
        int noteH = font.split(s.tr("move.note"), LIST_W).size() * 10 + 2;
        // Rows fit (space + 2) / ROW_H because the last row needs no 2-pixel gap below it. For
        // example, with 150 pixels from listTop to stylesY and a 22-pixel note, (150 - 2 - 22 + 2)
        // / 21 = 6, so the note appears only for six arts or fewer.
        boolean note = (stylesY - 2 - noteH - listTop + 2) / ROW_H >= ids.size();
        int listBottom = note ? stylesY - 2 - noteH : stylesY - 2;
        // At least one row is counted, so even a cramped tab lists an art.
        int visible = Math.max(1, (listBottom - listTop + 2) / ROW_H);
        // With 9 arts and 6 visible rows, scroll is held between 0 and 3.
        scroll = Math.max(0, Math.min(scroll, ids.size() - visible));

        // getValue gives null when the table is missing; element() then returns null and rows fall
        // back to the grey tint and fallback glyph.
        var table = access.lookupOrThrow(MurimRegistries.ELEMENT_TABLE).getValue(MurimRegistries.WU_XING);
        for (int i = 0; i < visible && scroll + i < ids.size(); i++) {
            var id = ids.get(scroll + i);
            var a = index.arts().get(id);
            int ry = listTop + i * ROW_H;
            // The hover area leaves out the 2-pixel gap under the row, the same size as the well
            // and the stored click box.
            boolean hover = GuiStyle.inside(mx, my, x, ry, LIST_W, ROW_H - 2);
            boolean isMain = arts.active(id);
            // An art the player's fit refuses is drawn in the shut colour.
            boolean misfit = ArtManuals.fit(player, a) == ArtManuals.Fit.REFUSED;
            GuiStyle.well(g, x, ry, LIST_W, ROW_H - 2, id.equals(selected) ? p.light() : 0xFF6E5A34, hover);
            // The main art's ring sits one pixel outside its well.
            if (isMain) ring(g, x - 1, ry - 1, LIST_W + 2, ROW_H, 0xFFD0AA5E);

            // The element stripe and glyph down the left edge.
            ElementTable.Element element = element(table, a.school());
            int tint = misfit ? 0xFF746C78 : colour(element);
            g.fill(x + 2, ry + 2, x + 4, ry + ROW_H - 4, tint);
            g.text(font, Component.literal(glyph(element)), x + 7, ry + 2, tint, false);

            var name = IntrospectionScreen.name("art_manual", id);
            int tagW = 0;
            if (isMain) {
                String tag = s.tr("move.main_tag").getString();
                tagW = font.width(tag) + 4;
                g.text(font, Component.literal(tag), x + LIST_W - tagW + 1, ry + 2, 0xFFD0AA5E, false);
            }
            // The name is allowed less once the main mark arrives: otherwise it draws across the mark.
            g.text(font, Component.literal(s.fit(name.getString(), LIST_W - 22 - tagW)),
                    x + 18, ry + 2, misfit ? 0xFF746C78 : isMain ? 0xFFF2DCA0 : 0xFFEFE8DA, false);
            // Precedence for the second line: misfit, then minor-only, then sect and native weapon
            // path.
            var sub = misfit ? s.tr("move.misfit") : a.minorOnly() ? s.tr("move.minor_button")
                    : s.tr("move.sub", sectName(a.school()), WeaponPaths.pathName(a.nativePath()));
            g.text(font, Component.literal(s.fit(sub.getString(), LIST_W - 22)), x + 18, ry + 11,
                    misfit ? 0xFFB0605A : 0xFFA69D8F, false);
            rowBoxes.add(new int[] {x, ry, LIST_W, ROW_H - 2});
            rowIds.add(id);
        }
        // Scroll marks appear only when some arts are hidden; the track spans the visible rows
        // without the last gap.
        if (ids.size() > visible) scrollMarks(g, x + LIST_W - 3, listTop, visible * ROW_H - 2, scroll, ids.size() - visible);
        if (note) s.wrap(g, s.tr("move.note"), x, listBottom + 2, LIST_W, 0xFF746C78, stylesY);
        int styles = IntrospectClient.info.styles();
        var seen = styles == 0 ? s.tr("move.styles.none") : s.tr("move.styles", styles);
        // A styles count above 2 is drawn in red.
        g.text(font, Component.literal(s.fit(seen.getString(), LIST_W)), x, stylesY, styles > 2 ? 0xFFE0302A : 0xFFA69D8F, false);

        int rx = x + LIST_W + GAP;
        // selected is held here, because the step above forced it into ids.
        var a = index.arts().get(selected);
        // headingWrapped returns the y just below the possibly wrapped heading.
        int ry = s.headingWrapped(g, IntrospectionScreen.name("art_manual", selected), rx, y, bottom, p);
        // Minor-only arts show only the sect; full arts add their native weapon path after a
        // middle dot.
        var school = a.minorOnly() ? sectName(a.school()) : Component.literal(
                sectName(a.school()).getString() + " \u00b7 " + WeaponPaths.pathName(a.nativePath()).getString());
        // The move forget button sits at the top right of the move column.
        int forgetMoveX = rx + LIST_W - FORGET_W;
        // Three pixels above the school line, so the 13-pixel button shares its row.
        int forgetMoveY = ry - 3;
        // The school text gets LIST_W - 56: the 52-pixel forget button plus 4 pixels of space.
        g.text(font, Component.literal(s.fit(school.getString(), LIST_W - 56)), rx, ry, 0xFFEFE8DA, false);
        ry += 11;

        var lines = lines(access.lookupOrThrow(MurimRegistries.TECHNIQUE), selected, a, c);
        buttonX = rx;
        // A 13-pixel button starting 15 pixels above the floor ends 2 pixels above it.
        buttonY = bottom - 15;
        buttonW = 93;
        // The moves take what is above the button.
        int movesBottom = buttonY - 3;
        moveX = rx;
        moveY = ry;
        // For example, 100 pixels of room gives 100 / 9 = 11 move rows, with at least one.
        moveRows = Math.max(1, (movesBottom - ry) / MOVE_H);
        moveLines = lines.size();
        // Re-clamped with this frame's counts, the same call scrolled makes.
        moveScroll = ColumnBudget.clampScroll(moveScroll, moveLines, moveRows);

        var prog = s.progression();
        Component card = null;
        // Clears a pick that this art no longer lists as known, for example after the move was
        // forgotten.
        if (pickedMove != null && lines.stream().noneMatch(l -> l.id().equals(pickedMove) && l.known())) pickedMove = null;
        for (int i = 0; i < moveRows && moveScroll + i < lines.size(); i++) {
            var l = lines.get(moveScroll + i);
            int ly = ry + i * MOVE_H;
            // The hover box starts one pixel above the text, matching the highlight fills.
            boolean over = GuiStyle.inside(mx, my, rx, ly - 1, LIST_W, MOVE_H);
            // The move picked for forgetting is highlighted.
            boolean picked = l.id().equals(pickedMove);
            if (picked) {
                g.fill(rx, ly - 1, rx + LIST_W, ly + MOVE_H - 1, 0x40D0AA5E);
                g.fill(rx, ly - 1, rx + 1, ly + MOVE_H - 1, 0xFFD0AA5E);
            }
            if (over) {
                g.fill(rx, ly - 1, rx + LIST_W, ly + MOVE_H - 1, 0x30FFFFFF);
                // Only remembered here; the tooltip is drawn after everything else, and button
                // hovers below may replace it.
                card = card(l, a, c, prog);
            }
            // Only known moves outside the domain can be picked.
            if (l.known() && !Forgetting.domain(access, l.id())) {
                lineBoxes.add(new int[] {rx, ly - 1, LIST_W, MOVE_H});
                lineIds.add(l.id());
            }
            // A small gold square marks a known move; an unknown one gets the padlock.
            if (l.known()) g.fill(rx + 2, ly + 3, rx + 4, ly + 5, 0xFFD0AA5E);
            else lock(g, rx, ly, 0xFF6E5A34);
            // Colour says known, and the role on the right says what the move is.
            String role = s.fit(l.kind().getString(), 46);
            int rw = font.width(role) + 4;
            var techName = IntrospectionScreen.move(l.id());
            // The weapon cue takes room with it.
            int cue = l.weapon() ? 8 : 0;
            // 139 is LIST_W minus the 9-pixel text indent. With a 30-pixel role (rw 34) and a
            // weapon cue of 8, the name gets 97 pixels.
            g.text(font, Component.literal(s.fit(techName.getString(), 139 - rw - cue)), rx + 9, ly,
                    l.known() ? 0xFFEFE8DA : 0xFF746C78, false);
            // The sword sits just left of the role text, in the room the cue reserved.
            if (l.weapon()) blade(g, rx + LIST_W - rw - 7, ly, l.known() ? 0xFFD0AA5E : 0xFF6E5A34);
            g.text(font, Component.literal(role), rx + LIST_W - font.width(role), ly, 0xFFA69D8F, false);
        }
        // Move scroll marks sit 2 pixels right of the column.
        if (lines.size() > moveRows) scrollMarks(g, rx + LIST_W + 2, ry, moveRows * MOVE_H - 1, moveScroll, lines.size() - moveRows);

        boolean misfit = ArtManuals.fit(player, a) == ArtManuals.Fit.REFUSED;
        buttonOn = !a.minorOnly() && !arts.active(selected) && !misfit;
        // Label precedence: already main, minor-only, misfit, then make main; only the last case
        // can be clicked.
        var label = arts.active(selected) ? s.tr("move.main") : a.minorOnly() ? s.tr("move.minor_button")
                : misfit ? s.tr("move.misfit") : s.tr("move.make_main");
        boolean overMain = buttonOn && GuiStyle.inside(mx, my, buttonX, buttonY, buttonW, BUTTON_H);
        GuiStyle.button(g, font, label, buttonX, buttonY, buttonW, BUTTON_H, buttonOn, overMain, p);
        if (buttonOn) {
            ring(g, buttonX - 1, buttonY - 1, buttonW + 2, BUTTON_H + 2, overMain ? 0xFFF2DCA0 : 0xFFD0AA5E);
            g.fill(buttonX + 1, buttonY + 1, buttonX + buttonW - 1, buttonY + 2, 0xFFF2DCA0);
        }

        // Forgetting the whole art; a foundation art cannot be forgotten.
        forgetOn = !Forgetting.foundation(index, c.sect(), selected);
        // Uses the same test as the pickable line boxes, applied to every line.
        forgetMoves = (int) lines.stream().filter(l -> l.known() && !Forgetting.domain(access, l.id())).count();
        forgetMain = arts.active(selected);
        // Off to the right of "make main".
        boolean overForget = GuiStyle.inside(mx, my, forgetX(), buttonY, FORGET_W, BUTTON_H);
        // Drawn at forgetX(), to the right of make main, and only highlighted while enabled.
        ForgetPrompt.button(g, font, s.tr("forget.art_button"), forgetX(), buttonY, forgetOn, overForget && forgetOn, p);
        // A disabled art forget button explains on hover why it is off.
        if (overForget && !forgetOn) card = s.tr("forget.no.foundation");

        // Saved for clicked; it is set here every frame, even when the button is disabled.
        forgetMoveBox = new int[] {forgetMoveX, forgetMoveY, FORGET_W, BUTTON_H};
        boolean moveOn = pickedMove != null;
        boolean overMove = GuiStyle.inside(mx, my, forgetMoveX, forgetMoveY, FORGET_W, BUTTON_H);
        ForgetPrompt.button(g, font, s.tr("forget.button"), forgetMoveX, forgetMoveY, moveOn, overMove && moveOn, p);
        if (overMove && !moveOn) card = s.tr("move.forget_pick");
        else if (overMove) card = s.tr("forget.title", IntrospectionScreen.move(pickedMove));
        // Tooltips wrap at 180 pixels.
        if (card != null) GuiStyle.tooltip(g, font, card, 180, mx, my);
    }

    /** The art's moves sorted by realm, then its forms, its minors and its domain. */
    private static List<Line> lines(Registry<Tiered<Technique>> reg, Identifier artId, ArtManual a,
            Cultivation c) {
        var out = new ArrayList<Line>();
        for (var m : a.moves()) {
            // A move without a named technique gets an id under the art's path; art ns:iron_fist
            // with move jab gives ns:iron_fist/jab.
            var id = m.technique().orElse(
                    Identifier.fromNamespaceAndPath(artId.getNamespace(), artId.getPath() + "/" + m.id()));
            // A move that names its technique takes the realm gate from the registry.
            int realm = m.technique().isPresent() ? realm(reg, id, m.realm()) : m.realm();
            out.add(new Line(id,
                    Component.translatable("murimcraft.intro.move.role." + m.role().name().toLowerCase(Locale.ROOT)),
                    realm, c.knows(id), !m.weapon().equals("any") || m.stage() > 0, m));
        }
        // Lower realms first.
        out.sort(Comparator.comparingInt(Line::realm));
        for (var e : a.forms()) out.add(entry(reg, e, c, "murimcraft.intro.move.kind.form"));
        for (var e : a.minor()) out.add(entry(reg, e, c, "murimcraft.intro.move.kind.minor"));
        // The domain uses realm 6 when its technique is not registered.
        a.domain().ifPresent(d -> out.add(new Line(d, Component.translatable("murimcraft.intro.move.kind.domain"),
                realm(reg, d, 6), c.knows(d), false, null)));
        return out;
    }

    /**
     * Forms and minors use realm 0 when unregistered, are never weapon-bound and carry no Move.
     */
    private static Line entry(Registry<Tiered<Technique>> reg, ArtManual.Entry e, Cultivation c, String key) {
        return new Line(e.technique(), Component.translatable(key), realm(reg, e.technique(), 0),
                c.knows(e.technique()), false, null);
    }

    /** The technique's realm requirement, or the fallback when it is not registered. */
    private static int realm(Registry<Tiered<Technique>> reg, Identifier t, int fallback) {
        // getValue returns null for an id the registry lacks, which selects the fallback.
        var tech = reg.getValue(t);
        return tech == null ? fallback : tech.base().requirement().realm();
    }

    /**
     * Builds the hover tooltip: gold name and grey kind, the realm, a composed note, any weapon
     * needs, then mastery or the reason the move is locked.
     */
    private Component card(Line l, ArtManual a, Cultivation c, Progression prog) {
        var out = IntrospectionScreen.move(l.id()).copy().withStyle(ChatFormatting.GOLD);
        out.append(Component.literal(" · ").append(l.kind()).withStyle(ChatFormatting.GRAY));
        out.append("\n").append(s.tr("move.tip.realm", realmName(prog, l.realm())));
        if (l.composed()) out.append("\n").append(s.tr("move.tip.composed").withStyle(ChatFormatting.GRAY));
        // Moves tied to a weapon or a weapon stage say which.
        if (l.move() != null && l.weapon()) {
            var w = l.move().weapon();
            // "main" uses the main-weapon text, "native" and "any" use the art's native path, and
            // any other string is parsed as a path identifier.
            var weapon = w.equals("main") ? s.tr("move.tip.weapon.main")
                    : w.equals("native") || w.equals("any") ? WeaponPaths.pathName(a.nativePath())
                    : WeaponPaths.pathName(Identifier.parse(w));
            out.append("\n").append(l.move().stage() > 0
                    ? s.tr("move.tip.weapon_stage", weapon, l.move().stage())
                    : s.tr("move.tip.weapon", weapon));
        }
        if (l.known()) {
            // Mastery is scaled by 100 and rounded, so 0.456 shows 46.
            int pct = Math.round(100f * c.mastery(l.id()));
            out.append("\n").append(s.tr("move.tip.mastery", pct));
            var level = Minecraft.getInstance().level;
            // The forget hint appears only for moves outside the domain, the same ones that can be
            // picked.
            if (level != null && !Forgetting.domain(level.registryAccess(), l.id()))
                out.append("\n").append(s.tr("move.tip.forget").withStyle(ChatFormatting.GRAY));
        }
        // The player has not reached the move's realm yet.
        else if (c.realm() < l.realm())
            out.append("\n").append(s.tr("move.tip.realm_locked").withStyle(ChatFormatting.GRAY));
        // The realm is reached, but the move is still not learned.
        else out.append("\n").append(s.tr("move.tip.rank_locked").withStyle(ChatFormatting.GRAY));
        return out;
    }

    private static Component realmName(Progression prog, int realm) {
        // A realm outside the progression list is shown as its bare number; with six realms, realm
        // 6 shows "6".
        return realm < 0 || realm >= prog.realms().size() ? Component.literal(Integer.toString(realm))
                : Component.translatable("realm.murimcraft." + prog.realms().get(realm).id());
    }

    /** The translated name of a sect. */
    static Component sectName(Identifier sect) {
        // Sect ns:foo gives the key sect.ns.foo.
        return Component.translatable("sect." + sect.getNamespace() + "." + sect.getPath());
    }

    /**
     * move is null for forms, minors and the domain, which are never composed or weapon-bound.
     */
    private record Line(Identifier id, Component kind, int realm, boolean known, boolean weapon,
            ArtManual.@Nullable Move move) {
        /** A move that names no technique is a composed one. */
        boolean composed() {return move != null && move.technique().isEmpty();}
    }

    /**
     * Four one-pixel lines drawn inside the box's outer edge.
     */
    private static void ring(GuiGraphicsExtractor g, int x, int y, int w, int h, int c) {
        g.fill(x, y, x + w, y + 1, c);
        g.fill(x, y + h - 1, x + w, y + h, c);
        g.fill(x, y, x + 1, y + h, c);
        g.fill(x + w - 1, y, x + w, y + h, c);
    }

    /** Height of a button. */
    static final int BUTTON_H = 13;
    /** Height of an art row: name and kind. */
    static final int ROW_H = 21;
    /** Height of a move line. */
    static final int MOVE_H = 9;
    /** Width of the art list and of the move column. */
    static final int LIST_W = 148;

    /** Width of the forget buttons. */
    static final int FORGET_W = 52;

    /** The move forget button's box, shared by drawing and hit-testing. */
    private int[] forgetMoveBox = new int[4];

    /** Space between the two columns. */
    private static final int GAP = 8;

    private int forgetX() {
        // 93 + 3 puts the art forget button at rx + 96; being 52 wide, it ends at rx + 148, the
        // column's right edge.
        return buttonX + buttonW + 3;
    }

    /** Whether a click was spent here, so the screen behind does not get it too. */
    boolean clicked(MouseButtonEvent event) {
        int mx = (int) event.x(), my = (int) event.y();
        // Checks run in a fixed order and the first hit wins: art forget, make main, move forget,
        // move lines, then art rows.
        if (forgetOn && selected != null && GuiStyle.inside(mx, my, forgetX(), buttonY, FORGET_W, BUTTON_H)) {
            askForget();
            return true;
        }
        if (buttonOn && selected != null && GuiStyle.inside(mx, my, buttonX, buttonY, buttonW, BUTTON_H)) {
            activate(selected);
            return true;
        }
        // This box takes the click even when no move is picked; askForgetMove then returns without
        // a prompt.
        if (GuiStyle.inside(mx, my, forgetMoveBox[0], forgetMoveBox[1], forgetMoveBox[2], forgetMoveBox[3])) {
            askForgetMove();
            return true;
        }
        // First click picks the move for forgetting; a second click on the same one drops it.
        for (int i = 0; i < lineBoxes.size(); i++) {
            var b = lineBoxes.get(i);
            if (GuiStyle.inside(mx, my, b[0], b[1], b[2], b[3])) {
                var id = lineIds.get(i);
                pickedMove = id.equals(pickedMove) ? null : id;
                UiFx.tab();
                return true;
            }
        }
        for (int i = 0; i < rowBoxes.size(); i++) {
            var b = rowBoxes.get(i);
            if (!GuiStyle.inside(mx, my, b[0], b[1], b[2], b[3])) continue;
            var id = rowIds.get(i);
            long now = System.currentTimeMillis();
            // A second click on the same row within 350 ms sends the switch; the row is selected
            // either way.
            if (id.equals(lastClicked) && now - lastClick < 350) activate(id);
            lastClicked = id;
            lastClick = now;
            // Moving to another art starts its move list at the top with nothing picked.
            if (!id.equals(selected)) {
                moveScroll = 0;
                pickedMove = null;
            }
            selected = id;
            UiFx.tab();
            return true;
        }
        return false;
    }

    boolean scrolled(double mx, double my, double scrollY) {
        // Only the sign is used, so each wheel event moves one line, and scrolling up moves back.
        int d = (int) Math.signum(scrollY);
        // Moves scroll only right of moveX and when they overflow; everything else scrolls the art
        // list, whose upper limit the next render enforces.
        if (mx >= moveX && moveLines > moveRows) moveScroll = ColumnBudget.clampScroll(moveScroll - d, moveLines, moveRows);
        else scroll = Math.max(0, scroll - d);
        return true;
    }

    /**
     * Selects an art from outside the tab and resets the move list and pick.
     */
    void select(Identifier art) {
        selected = art;
        moveScroll = 0;
        pickedMove = null;
    }

    void pickMove(Identifier move) {
        // Not checked here; the next render clears a pick that is not a known line of the selected
        // art.
        pickedMove = move;
    }

    void askForgetMove() {
        var mc = Minecraft.getInstance();
        if (pickedMove == null || mc.player == null || mc.level == null) return;
        var c = MurimAttachments.get(mc.player);
        // Rechecked against the live cultivation instead of the last render's state.
        if (!c.knows(pickedMove) || Forgetting.domain(mc.level.registryAccess(), pickedMove)) return;
        var lines = new ArrayList<Component>();
        int pct = Math.round(100f * c.mastery(pickedMove));
        // The mastery loss is listed only when it rounds above zero.
        if (pct > 0) lines.add(s.tr("forget.lost.mastery", pct));
        // Slots bound to the move are listed too.
        c.slots().forEach((slot, t) -> {
            // Slot indexes are shown counting from 1.
            if (t.equals(pickedMove)) lines.add(s.tr("forget.lost.slot", slot + 1));
        });
        lines.add(s.tr("forget.again"));
        s.ask(new ForgetPrompt(pickedMove, ForgetTechnique.Kind.TECHNIQUE, s.tr("forget.title",
                IntrospectionScreen.move(pickedMove)), lines));
    }

    void askForget() {
        // Relies on forgetOn from the last render, so a foundation art cannot reach the prompt.
        if (selected == null || !forgetOn) return;
        var lines = new ArrayList<Component>();
        if (forgetMoves > 0) lines.add(s.tr("forget.lost.art", forgetMoves));
        if (forgetMain) lines.add(s.tr("forget.lost.main"));
        lines.add(s.tr("forget.again"));
        s.ask(new ForgetPrompt(selected, ForgetTechnique.Kind.ART, s.tr("forget.art_title",
                IntrospectionScreen.name("art_manual", selected)), lines));
    }

    private void activate(Identifier id) {
        // Only a request: the server decides whether the switch happens.
        ClientPacketDistributor.sendToServer(new ArtSwitch(id));
        UiFx.confirm();
    }

    /** The element of a school in the table, or null when there is none. */
    private static ElementTable.@Nullable Element element(@Nullable ElementTable table, Identifier school) {
        if (table == null) return null;
        var a = table.sects().get(school);
        return a == null ? null : a.element();
    }

    /** The element's Chinese character, or a circle when there is no element. */
    static String glyph(ElementTable.@Nullable Element e) {
        // Null gets the fallback glyph, as colour() gives the fallback grey.
        if (e == null) return "\u25CB";
        return switch (e) {
            case WOOD -> "\u6728";
            case FIRE -> "\u706B";
            case EARTH -> "\u571F";
            case METAL -> "\u91D1";
            case WATER -> "\u6C34";
        };
    }

    static int colour(ElementTable.@Nullable Element e) {
        if (e == null) return 0xFFA69D8F;
        return switch (e) {
            case WOOD -> 0xFF86C27A;
            case FIRE -> 0xFFE0703F;
            case EARTH -> 0xFFC9A05A;
            case METAL -> 0xFFD6D6E0;
            case WATER -> 0xFF6FA8E0;
        };
    }

    /** A small padlock drawn in blocks. */
    private static void lock(GuiGraphicsExtractor g, int x, int y, int colour) {
        // Shackle bar and two posts across three rows, a 7-by-5 body, and a dark keyhole.
        g.fill(x + 1, y, x + 6, y + 1, colour);
        g.fill(x + 1, y, x + 2, y + 3, colour);
        g.fill(x + 5, y, x + 6, y + 3, colour);
        g.fill(x, y + 3, x + 7, y + 8, colour);
        g.fill(x + 3, y + 5, x + 4, y + 7, 0xFF221C28);
    }

    /** A small sword drawn in blocks. */
    private static void blade(GuiGraphicsExtractor g, int x, int y, int colour) {
        // Blade, crossguard row, then grip, 5 pixels wide and 8 tall.
        g.fill(x + 2, y, x + 3, y + 5, colour);
        g.fill(x, y + 5, x + 5, y + 6, colour);
        g.fill(x + 2, y + 6, x + 3, y + 8, colour);
    }

    private static void scrollMarks(GuiGraphicsExtractor g, int x, int y, int h, int at, int max) {
        g.fill(x, y, x + 1, y + h, 0x40FFFFFF);
        // Thumb height is h / (max + 1), at least 6; with h 124 and max 3 it is 31, so at 3 it
        // starts at y + 93 and ends at the track's foot. Math.max(1, max) guards the division.
        int thumb = Math.max(6, h / (max + 1));
        int ty = y + Math.round((h - thumb) * ((float) at / Math.max(1, max)));
        g.fill(x, ty, x + 1, ty + thumb, 0xFFD0AA5E);
    }
}
