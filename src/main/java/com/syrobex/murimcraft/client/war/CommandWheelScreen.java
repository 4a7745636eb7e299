package com.syrobex.murimcraft.client.war;

import com.mojang.blaze3d.platform.InputConstants;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.war.CommandOrder;
import com.syrobex.murimcraft.war.CommandView;
import com.syrobex.murimcraft.war.CommandWheel;
import com.syrobex.murimcraft.war.FieldOrders;
import com.syrobex.murimcraft.war.UnitType;
import com.syrobex.murimcraft.war.mass.Chain;
import com.syrobex.murimcraft.war.mass.LocalOrder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The radial command wheel. It stays open while the wheel key is held and
 * releasing the key (or clicking) sends the order under the cursor. When the
 * player holds several seats (general and field posts) the wheel pages
 * between them.
 * <p>
 * The wheel does not validate orders itself; the server decides.
 */
public final class CommandWheelScreen extends Screen {

    private static final int LABEL_R = 72;
    private static final int SUB_R = 138;
    private static final int BOX_H = 13;

    // Rings with many sectors need their labels further out.
    private static int labelR(int sectors) {
        return sectors >= 9 ? 112 : LABEL_R;
    }

    private final KeyMapping key;
    private CommandView view;
    private FieldOrders.Posts posts;
    /** The seats this wheel can speak from. */
    private List<CommandWheel.Seat> seats = List.of();
    /** Whose ring is on the screen. */
    private int seat;
    /** The player paged deliberately; a reseat keeps the same seat. */
    private boolean stepped;
    /** The slots for the seat on screen. */
    private List<? extends CommandWheel.Slot> slots = CommandWheel.slots(CommandWheel.Level.GENERAL);

    /** A sector with its option ring opened beneath, or {@code -1}. */
    private int locked = -1;
    private CommandWheel.Pick hovered = CommandWheel.Pick.NONE;
    /** A preset pick; while set, mouse and key input are ignored. */
    private CommandWheel.Pick capture;
    /** The seat level a preset pick opens on; posts from the server are then ignored. */
    private CommandWheel.Level captureLevel;

    public CommandWheelScreen(KeyMapping key) {
        super(Component.translatable("murimcraft.war.wheel.title"));
        this.key = key;
        // The wheel asks for the command view and the posts at once; the seats are only built when
        // both have arrived.
        ClientPacketDistributor.sendToServer(CommandOrder.of("wheel", CommanderClient.army));
        // The screen asks for the posts itself, since seats need both answers.
        ClientPacketDistributor.sendToServer(FieldOrders.Request.list());
    }

    /** A wheel opened with the push sector's wedge option preset. */
    public static CommandWheelScreen forCapture() {
        CommandWheelScreen s = new CommandWheelScreen(CommanderClient.WHEEL);
        s.capture = new CommandWheel.Pick(CommandWheel.Sector.PUSH.ordinal(),
                CommandWheel.Sector.PUSH.ring().indexOf("wedge"));
        return s;
    }

    /** A wheel opened on a captain's page with sample infantry posts and
     *  face-left preset. */
    public static CommandWheelScreen forCaptainCapture() {
        CommandWheelScreen s = new CommandWheelScreen(CommanderClient.WHEEL);
        int inf = com.syrobex.murimcraft.war.UnitType.INFANTRY.ordinal();
        s.posts = new FieldOrders.Posts(java.util.List.of(
                FieldOrders.rowForCapture(1, com.syrobex.murimcraft.war.mass.Chain.company(inf, 0),
                        "#1", com.syrobex.murimcraft.war.mass.LocalOrder.PRESS, "Baek Mu-jin"),
                FieldOrders.rowForCapture(1, com.syrobex.murimcraft.war.mass.Chain.team(inf, 0, 0), "#1",
                        com.syrobex.murimcraft.war.mass.LocalOrder.PRESS, "Baek Mu-jin")), Component.empty(), false);
        s.capture = new CommandWheel.Pick(CommandWheel.Local.FACE_LEFT.ordinal(), -1);
        s.captureLevel = CommandWheel.Level.CAPTAIN;
        return s;
    }

    /** A wheel opened on a captain's page with a sample archer company and
     *  face-left preset. */
    public static CommandWheelScreen forKindCapture() {
        CommandWheelScreen s = new CommandWheelScreen(CommanderClient.WHEEL);
        FieldOrders.Row r = FieldOrders.rowForCapture(1,
                com.syrobex.murimcraft.war.mass.Chain.company(
                        com.syrobex.murimcraft.war.UnitType.ARCHERS.ordinal(), 0),
                "#1", com.syrobex.murimcraft.war.mass.LocalOrder.FOLLOW, "Baek Mu-jin");
        s.posts = new FieldOrders.Posts(java.util.List.of(new FieldOrders.Row(
                r.unit(), r.post(), r.army(), r.title(), r.label(), r.order(), r.by(), false, 1)),
                Component.empty(), false);
        s.capture = new CommandWheel.Pick(CommandWheel.Local.FACE_LEFT.ordinal(), -1);
        s.captureLevel = CommandWheel.Level.CAPTAIN;
        return s;
    }

    /** The server has answered. Acknowledgements are ignored; only a full
     *  view re-seats the wheel. */
    void show(CommandView v) {
        if (v.ack()) {
            return;
        }
        this.view = v;
        reseat();
    }

    /** The posts answer; seats are derived from both the view and the posts. */
    void show(FieldOrders.Posts p) {
        // A preset capture keeps its own sample posts.
        if (captureLevel != null) {
            return;
        }
        this.posts = p;
        reseat();
    }

    private void reseat() {
        if (view == null || posts == null) {
            return;
        }
        // The seat on screen is remembered before the list is rebuilt, so a deliberate page can be
        // restored by equality afterwards.
        CommandWheel.Seat was = seats.isEmpty() ? null : seats.get(seat);
        this.seats = CommandWheel.seats(!view.selected().isEmpty() && view.army(view.selected()) != null,
                posts.rows());
        // Stay on the same seat only if the player paged to it.
        int at = stepped && was != null ? seats.indexOf(was) : -1;
        // A capture opens on the first seat of its level.
        if (at < 0 && captureLevel != null) {
            for (int i = 0; i < seats.size() && at < 0; i++) {
                if (seats.get(i).level() == captureLevel) {
                    at = i;
                }
            }
        }
        // A missing seat or an unmatched capture level gives -1, which falls back to the first
        // seat.
        go(Math.max(0, at));
    }

    private void go(int at) {
        // An empty seat list keeps the index at 0; a stale index past the end is clamped to the
        // last seat.
        seat = seats.isEmpty() ? 0 : Math.min(at, seats.size() - 1);
        slots = CommandWheel.slots(current());
        // A new seat has different slots, so an option ring opened on the old page would point at
        // the wrong sector.
        locked = -1;
    }

    private CommandWheel.Seat current() {
        // With no seats the wheel still shows the general ring, so rendering never indexes an
        // empty list.
        return seats.isEmpty() ? CommandWheel.Seat.GENERAL : seats.get(seat);
    }

    private boolean answered() {
        return view != null && posts != null;
    }

    private CommandView.Army target() {
        return view == null || view.selected().isEmpty() ? null : view.army(view.selected());
    }

    /** The post on screen, or null on the general page or before the posts arrive. */
    private FieldOrders.Row row() {
        CommandWheel.Seat s = current();
        if (s.level() == CommandWheel.Level.GENERAL || posts == null) {
            return null;
        }
        for (FieldOrders.Row r : posts.rows()) {
            if (r.unit() == s.unit() && r.post() == s.post()) {
                return r;
            }
        }
        return null;
    }

    /** Faded: nothing to command from this seat, or the post has fallen. */
    private boolean empty() {
        if (slots.isEmpty()) {
            return true;
        }
        // Before both answers arrive the wheel stays lit, so a quick release is not treated as
        // nothing to command.
        if (!answered()) {
            return false; // not faded while waiting for the server's answer
        }
        if (seats.isEmpty()) {
            return true;
        }
        if (current().level() == CommandWheel.Level.GENERAL) {
            return target() == null;
        }
        FieldOrders.Row r = row();
        return r == null || r.fallen();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // No dimmed background: the world stays visible behind the wheel.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (minecraft.player == null) {
            return;
        }
        int cx = width / 2;
        int cy = height / 2;
        boolean grey = empty();

        // A preset pick replaces the mouse.
        if (capture != null && !grey) {
            // A preset sector beyond the slot count shows nothing hovered instead of indexing past
            // the list.
            hovered = capture.sector() < slots.size() ? capture : CommandWheel.Pick.NONE;
            locked = hovered.sector();
        } else {
            hovered = grey ? CommandWheel.Pick.NONE : CommandWheel.pick(mouseX - cx, mouseY - cy, slots, locked);
            // Only hovering a sector itself, not one of its options, moves the open ring; moving
            // out onto an option keeps it open.
            if (hovered.sector() >= 0 && hovered.option() < 0) {
                locked = hovered.sector(); // hovering a sector opens its option ring
            }
        }

        GuiStyle.Palette p = GuiStyle.palette(MurimAttachments.get(minecraft.player).sect());
        int n = slots.size();
        FieldOrders.Row row = row();
        // The order this post is currently following.
        LocalOrder now = row == null ? null : LocalOrder.byId(row.order());

        // A ring of dots every fifteen degrees, brighter when there are seats to page through.
        for (int d = 0; d < 360; d += 15) {
            double r = Math.toRadians(d);
            dot(g, cx, cy, r, 20, seats.size() > 1 ? -3102114 : -9545164);
        }
        GuiStyle.diamond(g, cx, cy, grey ? C_RULE : hovered.sector() >= 0 ? -861024 : -3102114);

        // A dotted spoke from the centre toward the hovered sector or option.
        if (hovered.sector() >= 0) {
            CommandWheel.Slot s = slots.get(hovered.sector());
            double ang = hovered.option() >= 0
                    ? CommandWheel.optionAngle(hovered.sector(), n, hovered.option(), s.ring().size())
                    : CommandWheel.angle(hovered.sector(), n);
            // The spoke stops short of the labels.
            int end = hovered.option() >= 0 ? 126 : labelR(n) - 10;
            for (int d = 24; d < end; d += 4) {
                dot(g, cx, cy, Math.toRadians(ang), d, p.light());
            }
        }

        for (int i = 0; i < n; i++) {
            CommandWheel.Slot s = slots.get(i);
            double ang = Math.toRadians(CommandWheel.angle(i, n));
            int x = cx + (int) Math.round(Math.sin(ang) * labelR(n));
            int y = cy - (int) Math.round(Math.cos(ang) * labelR(n));
            boolean on = hovered.sector() == i && hovered.option() < 0;
            // Local orders mark the one the post follows; other sectors mark an opened option ring.
            boolean open = s.local() != null ? s.local() == now : locked == i && !s.ring().isEmpty();
            box(g, p, label(s), x, y, on, open && !on, grey || ignored(s, row));
        }

        // The option ring beneath the opened sector, and only there.
        if (!grey && locked >= 0 && locked < n) {
            CommandWheel.Slot s = slots.get(locked);
            List<String> ring = s.ring();
            for (int o = 0; o < ring.size(); o++) {
                double ang = Math.toRadians(CommandWheel.optionAngle(locked, n, o, ring.size()));
                int x = cx + (int) Math.round(Math.sin(ang) * SUB_R);
                int y = cy - (int) Math.round(Math.cos(ang) * SUB_R);
                boolean on = hovered.sector() == locked && hovered.option() == o;
                box(g, p, ringLabel(s, o), x, y, on, false, false);
            }
        }

        // Title and footer lines sit outside the option ring, clamped to the screen.
        boolean several = seats.size() > 1;
        // The title sits 34 px above the option ring but never above the top edge, leaving 18 px
        // for the seat ribbon when there are several seats.
        int top = Math.max(several ? 18 : 4, cy - SUB_R - 34);
        // Likewise the footer stays at least 36 px above the bottom, room for three text lines at
        // 11 px steps.
        int foot = Math.min(cy + SUB_R + 16, height - 36);

        if (several) {
            ribbon(g, cx, top - 14);
        }
        CommandWheel.Level level = current().level();
        g.centeredText(font, level == CommandWheel.Level.GENERAL
                ? this.title : Component.translatable("murimcraft.war.wheel.title." + level.id()), cx, top, -3102114);

        if (level != CommandWheel.Level.GENERAL && answered()) {
            post(g, cx, top, foot, row);
        } else {
            general(g, cx, top, foot, grey);
        }

        // A true result implies a non-null row, so row.shape() below cannot fail.
        if (hovered.sector() >= 0 && ignored(slots.get(hovered.sector()), row)) {
            // Name the formation that ignores this order.
            g.centeredText(font, Component.translatable("murimcraft.war.wheel.local.ignored",
                    name("formation", shapeName(row.shape()))), cx, foot + 22, C_RULE);
        } else if (hovered.sector() >= 0) {
            g.centeredText(font, describe(slots.get(hovered.sector()), hovered.option(), target(), row),
                    cx, foot + 22, C_INK);
        } else if (seats.size() > 1) {
            g.centeredText(font, Component.translatable("murimcraft.war.wheel.cycle"), cx, foot + 22, C_RULE);
        }
    }

    /** Whether the post's formation shape ignores this sector. */
    private static boolean ignored(CommandWheel.Slot s, FieldOrders.Row r) {
        return r != null && CommandWheel.ignored(s, r.shape());
    }

    /** Shape 2 is the square; any other reads as the wedge. */
    private static String shapeName(int shape) {
        return shape == 2 ? "square" : "wedge";
    }

    /** The general page: the selected army, its current orders and any refusal. */
    private void general(GuiGraphicsExtractor g, int cx, int top, int foot, boolean grey) {
        CommandView.Army t = target();
        Component who = grey && answered()
                ? Component.translatable(seats.isEmpty()
                        ? "murimcraft.war.wheel.no_command" : "murimcraft.war.wheel.no_army")
                : t == null
                        ? Component.translatable("murimcraft.war.wheel.finding")
                        : Component.translatable("murimcraft.war.command.army", t.label(), t.troops());
        g.centeredText(font, who, cx, top + 11, grey ? C_RULE : C_INK);

        if (t == null || current().level() != CommandWheel.Level.GENERAL) {
            return;
        }
        Component now = Component.translatable("murimcraft.war.command.now",
                name("stance", t.stance()), name("formation", t.formation()),
                Component.translatable(t.volleys() ? "murimcraft.war.command.volleys.on"
                        : "murimcraft.war.command.volleys.off"));
        g.centeredText(font, now, cx, foot, C_DIM);

        // The server's refusal, except the one for being at the command table.
        if (!t.may() && !t.refusal().isEmpty() && !"murimcraft.war.command.at_table".equals(t.refusal())) {
            g.centeredText(font, Component.translatable(t.refusal(), "a higher title"),
                    cx, foot + 11, -2084822);
        }
    }

    /** A post page: the post, what it is doing and who ordered it. */
    private void post(GuiGraphicsExtractor g, int cx, int top, int foot, FieldOrders.Row r) {
        if (r == null) {
            g.centeredText(font, Component.translatable("murimcraft.war.field.not_yours"), cx, top + 11, C_RULE);
            return;
        }
        g.centeredText(font, Component.translatable("murimcraft.war.field.row", r.title(), r.label(), r.army()),
                cx, top + 11, r.fallen() ? -2084822 : C_INK);

        Component now = r.fallen()
                ? Component.translatable("murimcraft.war.field.leaderless")
                : Component.translatable("murimcraft.war.field.now",
                        Component.translatable("murimcraft.war.local." + r.order()), r.by());
        g.centeredText(font, now, cx, foot, C_DIM);
        g.centeredText(font, Component.translatable("murimcraft.war.wheel.local.authority"), cx, foot + 11, C_RULE);
    }

    /** The seats you can speak from, with the current one underlined. */
    private void ribbon(GuiGraphicsExtractor g, int cx, int y) {
        List<Component> parts = new ArrayList<>();
        int w = 0;
        for (CommandWheel.Seat s : seats) {
            Component c = Component.translatable("murimcraft.war.officer." + s.level().id());
            parts.add(c);
            w += font.width(c);
        }
        int sep = font.width(" · ");
        // One separator fewer than seats; this is only reached with two or more seats, so the
        // count is never negative.
        w += sep * (parts.size() - 1);

        int x = cx - w / 2;
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                g.text(font, Component.literal(" · "), x, y, -9545164);
                x += sep;
            }
            boolean on = i == seat;
            g.text(font, parts.get(i), x, y, on ? -861024 : C_RULE);
            if (on) {
                g.fill(x, y + 9, x + font.width(parts.get(i)), y + 10, -3102114);
            }
            x += font.width(parts.get(i));
        }
    }

    private static void dot(GuiGraphicsExtractor g, int cx, int cy, double r, int d, int c) {
        int x = cx + (int) Math.round(Math.sin(r) * d);
        int y = cy - (int) Math.round(Math.cos(r) * d);
        g.fill(x, y, x + 1, y + 1, c);
    }

    private static final int C_INK = -1054502;
    private static final int C_DIM = -5857905;
    private static final int C_RULE = -9147272;

    private void box(GuiGraphicsExtractor g, GuiStyle.Palette p, Component label, int x, int y,
                     boolean on, boolean open, boolean grey) {
        // Labels are fitted to 84 px; the box grows with the fitted text.
        String shown = GuiStyle.fit(font, label.getString(), 84);
        // Half-width is at least 22, so short labels still get a 44 px box; longer ones get 6 px
        // of padding per side.
        int half = Math.max(22, font.width(shown) / 2 + 6);
        int top = y - 6;
        int bottom = top + BOX_H;
        g.fill(x - half - 1, top - 1, x + half + 1, bottom + 1,
                on ? -3102114 : open ? -9545164 : -16448505);
        g.fill(x - half, top, x + half, bottom, on ? GuiStyle.lacquer(p) : -669905387);
        g.fill(x - half, top, x + half, top + 1, on ? p.light() : -9545164);
        int color = grey ? C_RULE : on ? -861024 : C_INK;
        g.centeredText(font, Component.literal(shown), x, top + 3, color);
    }

    private static Component label(CommandWheel.Slot s) {
        return Component.translatable("murimcraft.war.wheel." + s.id());
    }

    private static Component ringLabel(CommandWheel.Slot s, int option) {
        String id = s.ring().get(option);
        return "pick".equals(id)
                ? Component.translatable("murimcraft.war.command.pick")
                : name("formation", id);
    }

    private static Component name(String kind, String id) {
        return Component.translatable("murimcraft.war." + kind + "." + id);
    }

    /** The one-line description of what the hovered sector or option does. */
    private static Component describe(CommandWheel.Slot s, int option, CommandView.Army t, FieldOrders.Row r) {
        if (s.local() != null) {
            // Prefer a unit-specific description when the language has one.
            String base = "murimcraft.war.wheel." + s.id() + ".desc";
            Component who = r == null ? Component.empty() : r.label();
            // A negative type means no post, and then only the generic description key is tried.
            int type = r == null ? -1 : Chain.typeOf(r.post());
            String own = type < 0 ? null : base + "." + UnitType.values()[type].id();
            // Falls back to the generic key when the language has no unit-specific entry, so a raw
            // key is never shown.
            return Component.translatable(own != null && Language.getInstance().has(own) ? own : base, who);
        }
        if (s instanceof CommandWheel.Sector sector) {
            if (sector == CommandWheel.Sector.VOLLEYS) {
                return Component.translatable(t != null && !t.volleys()
                        ? "murimcraft.war.wheel.volleys.to_loose" : "murimcraft.war.wheel.volleys.to_hold");
            }
            if (sector.stance() != null) {
                // The "pick" option and the bare sector both describe choosing within the stance,
                // not a formation.
                return option >= 0 && !"pick".equals(s.ring().get(option))
                        ? Component.translatable("murimcraft.war.formation." + s.ring().get(option) + ".desc")
                        : Component.translatable("murimcraft.war.wheel.stance_pick", name("stance", sector.stance().id()));
            }
        }
        return Component.translatable("murimcraft.war.wheel." + s.id() + ".desc");
    }

    /** Pages to another seat; not with a single seat or a preset pick. */
    private boolean step(int dir) {
        // Paging is refused during a preset pick so the capture stays on its chosen seat.
        if (seats.size() < 2 || capture != null) {
            return false;
        }
        // Marks the page as deliberate so later server answers keep this seat.
        stepped = true;
        go(CommandWheel.cycle(seat, seats.size(), dir));
        UiFx.tab();
        return true;
    }

    @Override
    public void tick() {
        if (capture != null) {
            return;
        }
        InputConstants.Key k = key.getKey();
        // Only keyboard bindings are polled; a wheel key bound to a mouse button is not watched
        // here and the wheel closes on a click.
        if (k.getType() == InputConstants.Type.KEYBOARD
                && !InputConstants.isKeyDown(k.getValue())) {
            choose();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A preset pick swallows clicks.
        if (capture != null) {
            return true;
        }
        double dx = event.x() - width / 2.0;
        double dy = event.y() - height / 2.0;
        // Clicks within 20 px of the centre page the seats; if paging is refused, the click falls
        // through to choosing.
        if (dx * dx + dy * dy < 400.0) {
            // A click on the centre turns the page: button 3 backwards, any other forwards.
            if (step(event.button() == 3 ? -1 : 1)) {
                return true;
            }
        }
        choose();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling down pages forward and up pages back; a zero vertical scroll does nothing.
        return scrollY != 0 && step(scrollY < 0 ? 1 : -1);
    }

    private void choose() {
        // The hover is captured first because closing the screen ends further rendering and input
        // for it.
        CommandWheel.Pick at = hovered;
        onClose();

        // A faded wheel sends nothing and plays the cancel cue.
        if (empty()) {
            UiFx.cancel();
            return;
        }
        if (at.sector() < 0 || at.sector() >= slots.size()) {
            return; // released on the centre: no order
        }
        CommandWheel.Slot s = slots.get(at.sector());

        if (s.local() != null) {
            // An order the formation ignores is refused locally with the cancel cue instead of
            // being sent.
            if (ignored(s, row())) {
                UiFx.cancel();
                return;
            }
            CommandWheel.Seat there = current();
            ClientPacketDistributor.sendToServer(
                    CommandWheel.request(s.local(), there.unit(), there.post()));
            return;
        }

        // The army is named in the packet: the selected one, else the remembered one.
        CommandView.Army t = target();
        // With no selected army the remembered one is used, which may be empty before the server
        // names any.
        String army = t != null ? t.key() : CommanderClient.army;
        // A slot with nothing to send returns null.
        CommandOrder order = s.order(army, at.option(), t == null || t.volleys());
        if (order != null) {
            ClientPacketDistributor.sendToServer(order);
        }
    }

    /** The level of the seat on screen. */
    CommandWheel.Level level() {
        return current().level();
    }
}
