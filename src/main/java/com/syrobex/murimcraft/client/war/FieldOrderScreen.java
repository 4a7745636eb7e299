/*
 * Client screen that lists the posts the server reports and lets the player send each one an order
 * or a group action. The tick handler opens the screen and then asks the server for the list. The
 * payload handler stores the reply in `posts` if this screen is showing; otherwise it passes the
 * reply to the command wheel or shows its note on the overlay. Drawing and click handling repeat
 * the same position arithmetic (`x0`, `y0`, `btnW` and the action spacing), so any change to one
 * must be copied to the other. Clicks and shortcut keys all go through `send`, and `scroll` is the
 * index of the top shown row.
 */
package com.syrobex.murimcraft.client.war;

import com.mojang.blaze3d.platform.InputConstants;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.war.FieldOrders;
import com.syrobex.murimcraft.war.mass.Chain;
import com.syrobex.murimcraft.war.mass.LocalOrder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/** Field orders: one row per post, each with its order buttons and the
 *  group's action buttons. Opened by its key; the server sends the rows. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class FieldOrderScreen extends Screen {

    public static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("murimcraft", "war"));
    public static final KeyMapping KEY = new KeyMapping("key.murimcraft.field_orders",
            InputConstants.Type.KEYBOARD, 24, CATEGORY);

    /**
     * Row layout inside ROW_H 62: header text at +3, status at +13, order buttons at +24 to +38,
     * and action buttons at +41 to +55. All of these fit inside the row's background fill, which
     * ends at +58.
     */
    private static final int W = 320, ROW_H = 62, BTN_H = 14, GAP = 3, ACT_W = 72;
    /** Orders offered on every row. */
    private static final List<LocalOrder> ORDERS = List.of(LocalOrder.FOLLOW, LocalOrder.PRESS,
            LocalOrder.STAND_BACK, LocalOrder.FACE_LEFT, LocalOrder.FACE_RIGHT, LocalOrder.FACE_REAR);

    /** The shared orders, plus the post's own kind of order if it has one. */
    private static List<LocalOrder> orders(FieldOrders.Row r) {
        // When the post type has no order of its own, the shared immutable list is returned
        // without a copy. Otherwise the list is copied so the extra order can be added.
        LocalOrder own = LocalOrder.kindOf(Chain.typeOf(r.post()));
        if (own == null) return ORDERS;
        List<LocalOrder> out = new ArrayList<>(ORDERS);
        out.add(own);
        return out;
    }

    /**
     * Splits the inner width, less the gaps, evenly. For example, with 6 buttons (320-16-15)/6 =
     * 48, and with 7 buttons (304-18)/7 = 40. Integer division leaves a few spare pixels at the
     * right.
     */
    private static int btnW(int n) { return (W - 16 - GAP * (n - 1)) / n; }
    /** The group's actions, drawn under each row's orders. */
    private static final String[] ACTIONS = {
            LocalOrder.HOLD.id(), LocalOrder.ADVANCE.id(), LocalOrder.STAND_BACK.id(), "rally"};

    /**
     * Starts empty, so the screen shows its "none" text until the server replies.
     */
    private FieldOrders.Posts posts = new FieldOrders.Posts(List.of(), Component.empty(), false);
    private int scroll;

    public FieldOrderScreen() { super(Component.translatable("murimcraft.war.field.title")); }

    @SubscribeEvent static void keys(RegisterKeyMappingsEvent event) {
        event.registerCategory(CATEGORY);
        event.register(KEY);
    }

    @SubscribeEvent static void payloads(RegisterClientPayloadHandlersEvent event) {
        // The handler hands its work to the client thread before it reads or replaces the current
        // screen.
        event.register(FieldOrders.Posts.TYPE, (payload, ctx) ->
                Minecraft.getInstance().execute(() -> {
                    Minecraft mc = Minecraft.getInstance();
                    // Swapping in a new list leaves `scroll` unchanged, so it can point past the
                    // new end. Drawing and key handling guard against this with their own size
                    // checks.
                    if (mc.gui.screen() instanceof FieldOrderScreen s) s.posts = payload;
                    else {
                        // Not open here: hand the rows to the command wheel, or
                        // show the note on the overlay.
                        if (mc.gui.screen() instanceof CommandWheelScreen w) w.show(payload);
                        else if (!payload.note().getString().isEmpty()) {
                            // Nothing is shown for an empty note. A refused request plays the
                            // cancel sound before the message appears.
                            if (payload.refused()) UiFx.cancel();
                            mc.gui.hud.setOverlayMessage(payload.note(), false);
                        }
                    }
                }));
    }

    /** Opens only with a live character and no screen over it. */
    @SubscribeEvent static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The key is read only while a player exists and no screen is open.
        if (mc.player == null || mc.gui.screen() != null) return;
        if (KEY.consumeClick()) {
            // The screen is opened before the request is sent, so the reply finds this screen open
            // and lands in `posts`.
            mc.gui.setScreen(new FieldOrderScreen());
            ClientPacketDistributor.sendToServer(FieldOrders.Request.list());
        }
    }

    @Override public boolean isPauseScreen() { return false; }

    private int x0() { return (width - W) / 2; }
    /**
     * Centers the panel vertically but never above y=8. This height uses +40 and counts zero rows
     * for an empty list, while drawing uses +36 and at least one row, so the two heights can
     * differ slightly.
     */
    private int y0() {
        int h = Math.min(rows(), posts.rows().size()) * ROW_H + 40;
        return Math.max(8, height / 2 - h / 2);
    }
    /**
     * Number of rows that fit on screen, at least 1. For example, height 240 gives (240-60)/62 =
     * 2.
     */
    private int rows() { return Math.max(1, (height - 60) / ROW_H); }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        int x0 = x0(), y0 = y0();
        List<FieldOrders.Row> rows = posts.rows();
        // At least one row is kept even for an empty list, which reserves room for the "none"
        // text.
        int shown = Math.min(rows(), Math.max(1, rows.size()));
        int h = shown * ROW_H + 36;
        g.fill(x0, y0, x0 + W, y0 + h, 0xF2120E15);
        g.outline(x0, y0, W, h, 0xFF6E5A34);
        g.text(font, title, x0 + 8, y0 + 6, 0xFFF2DCA0);

        if (rows.isEmpty()) g.text(font, Component.translatable("murimcraft.war.field.none"),
                x0 + 8, y0 + 22, 0xFFA69D8F);

        // Stops at whichever comes first: the visible row count or the end of the list from
        // `scroll`.
        for (int i = 0; i < shown && i + scroll < rows.size(); i++) {
            FieldOrders.Row r = rows.get(i + scroll);
            int y = y0 + 20 + i * ROW_H;
            g.fill(x0 + 4, y, x0 + W - 4, y + ROW_H - 4, 0xFF1A151D);
            Component head = Component.translatable("murimcraft.war.field.row", r.title(), r.label(), r.army());
            // A row whose leader has fallen gets the warning color.
            g.text(font, head, x0 + 8, y + 3, r.fallen() ? 0xFFE0302A : 0xFFEFE8DA);
            Component now = r.fallen()
                    ? Component.translatable("murimcraft.war.field.leaderless")
                    : Component.translatable("murimcraft.war.field.now",
                        Component.translatable("murimcraft.war.local." + r.order()), r.by());
            g.text(font, now, x0 + 8, y + 13, 0xFFA69D8F);

            List<LocalOrder> first = orders(r);
            int bw = btnW(first.size());
            for (int b = 0; b < first.size(); b++) {
                LocalOrder o = first.get(b);
                int bx = x0 + 8 + b * (bw + GAP), by = y + 24;
                boolean current = o.id().equals(r.order());
                boolean hover = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + BTN_H;
                g.fill(bx, by, bx + bw, by + BTN_H, current ? 0xFF6E5A34
                        : hover ? 0xFF2A2230 : 0xB0141018);
                g.outline(bx, by, bw, BTN_H, current ? 0xFFD0AA5E : 0xFF050407);
                g.centeredText(font, Component.translatable("murimcraft.war.local." + o.id() + ".short"),
                        bx + bw / 2, by + 3,
                        r.fallen() || !r.takes(o) ? 0xFF746C78
                                : current ? 0xFFF2DCA0 : 0xFFEFE8DA);
            }
            // The group's actions; the stand-back action never shows as current.
            for (int b = 0; b < ACTIONS.length; b++) {
                // Buttons are 78 apart. Four of them span 4*72 + 3*6 = 306 pixels, from x0+8 to
                // x0+314, inside the 320-wide panel.
                int bx = x0 + 8 + b * (ACT_W + 2 * GAP), by = y + 24 + BTN_H + 3;
                // Index 2 shares its id with the stand-back order button, so only the order button
                // marks it as current.
                boolean current = ACTIONS[b].equals(r.order()) && b != 2;
                boolean off = r.fallen() || !allowed(r, b);
                // Disabled actions get no hover highlight, unlike the order buttons.
                boolean hover = !off && mouseX >= bx && mouseX < bx + ACT_W && mouseY >= by && mouseY < by + BTN_H;
                g.fill(bx, by, bx + ACT_W, by + BTN_H, current ? 0xFF6E5A34
                        : hover ? 0xFF2A2230 : 0xB0141018);
                g.outline(bx, by, ACT_W, BTN_H, current ? 0xFFD0AA5E : 0xFF050407);
                g.centeredText(font, Component.translatable("murimcraft.war.action." + ACTIONS[b]),
                        bx + ACT_W / 2, by + 3,
                        off ? 0xFF746C78 : current ? 0xFFF2DCA0 : 0xFFEFE8DA);
            }
        }

        // The footer shows the server's note in red if refused and green otherwise. With no note,
        // it shows a grey hint.
        if (!posts.note().getString().isEmpty())
            g.text(font, posts.note(), x0 + 8, y0 + h - 12,
                    posts.refused() ? 0xFFE0302A : 0xFF8FD694);
        else g.text(font, Component.translatable("murimcraft.war.field.hint"),
                x0 + 8, y0 + h - 12, 0xFF746C78);
        // The base screen draws after the panel, so its contents appear on top of it.
        super.extractRenderState(g, mouseX, mouseY, a);
    }

    /** Orders are issued with the right mouse button. */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the right button issues orders; every other button goes to the base screen.
        if (event.button() != 1) return super.mouseClicked(event, doubleClick);
        int x0 = x0(), y0 = y0();
        List<FieldOrders.Row> rows = posts.rows();
        // The hit boxes repeat the positions used in drawing. A click on an action that `allowed`
        // rejects matches nothing and falls through to the base screen.
        for (int i = 0; i < rows() && i + scroll < rows.size(); i++) {
            int y = y0 + 20 + i * ROW_H;
            List<LocalOrder> first = orders(rows.get(i + scroll));
            int bw = btnW(first.size());
            for (int b = 0; b < first.size(); b++) {
                int bx = x0 + 8 + b * (bw + GAP), by = y + 24;
                if (event.x() >= bx && event.x() < bx + bw && event.y() >= by && event.y() < by + BTN_H) {
                    send(rows.get(i + scroll), first.get(b));
                    return true;
                }
            }
            for (int b = 0; b < ACTIONS.length; b++) {
                int bx = x0 + 8 + b * (ACT_W + 2 * GAP), by = y + 24 + BTN_H + 3;
                if (event.x() >= bx && event.x() < bx + ACT_W && event.y() >= by && event.y() < by + BTN_H
                        && allowed(rows.get(i + scroll), b)) {
                    send(rows.get(i + scroll), ACTIONS[b]);
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // `max` is the furthest scroll that still fills the last page. For example, 5 rows with 2
        // visible gives a maximum of 3. Scrolling the wheel up (positive dy) lowers `scroll` by
        // one.
        int max = Math.max(0, posts.rows().size() - rows());
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(dy)));
        return true;
    }

    @Override public boolean keyPressed(KeyEvent event) {
        // Shortcut keys issue an order to the top shown row.
        int k = event.key() - 30;
        if (k >= 0 && k < ORDERS.size() && scroll < posts.rows().size()) {
            send(posts.rows().get(scroll), ORDERS.get(k));
            return true;
        }
        // Further shortcut keys issue the group's actions to the top shown row.
        int a = event.key() == 39 ? 3 : event.key() - 36;
        if (a >= 0 && a < ACTIONS.length && scroll < posts.rows().size()
                && allowed(posts.rows().get(scroll), a)) {
            send(posts.rows().get(scroll), ACTIONS[a]);
            return true;
        }
        // The open key closes the screen. It is checked after the shortcuts, so a shortcut on the
        // same code takes priority.
        if (KEY.matches(event)) { onClose(); return true; }
        return super.keyPressed(event);
    }

    private static void send(FieldOrders.Row r, LocalOrder order) { send(r, order.id()); }
    /** An order the row won't take plays the cancel sound instead of being sent. */
    private static void send(FieldOrders.Row r, String order) {
        // An id that `byId` doesn't resolve skips the `takes` check and is sent to the server as
        // it is.
        LocalOrder o = LocalOrder.byId(order);
        if (o != null && !r.takes(o)) { UiFx.cancel(); return; }
        ClientPacketDistributor.sendToServer(
                new FieldOrders.Request(r.unit(), r.post(), order));
    }

    /** Whether an action is usable: the row must take the order, and a
     *  level-3 post can't rally. */
    private static boolean allowed(FieldOrders.Row r, int action) {
        LocalOrder o = LocalOrder.byId(ACTIONS[action]);
        if (o != null && !r.takes(o)) return false;
        // Actions other than rally pass this check. Rally is refused only when the post's chain
        // level is 3; any other level allows it.
        return !"rally".equals(ACTIONS[action]) || Chain.level(r.post()) != 3;
    }
}
