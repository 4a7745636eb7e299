/*
 * Draws and drives a two-tab cult merit shop from a MeritShopView pushed by the server: one tab
 * lists offers with a progress bar toward the next rank, the other lists the rank ladder. The view
 * is replaced by show or result, and result also builds the footer notice from a MeritShopResult.
 * Each frame, extractRenderState recomputes the layout from that view, and buyAt repeats the same
 * row geometry so clicks land on the drawn buttons. A buy click sends a MeritShopBuy packet and
 * leaves the view unchanged until the server answers. The chosen tab is static, so it carries over
 * between openings and showLadder can preset it.
 */
package com.syrobex.murimcraft.client.cult;

import com.syrobex.murimcraft.client.gui.CultivationMath;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.hierarchy.MeritShop;
import com.syrobex.murimcraft.hierarchy.MeritShopBuy;
import com.syrobex.murimcraft.hierarchy.MeritShopResult;
import com.syrobex.murimcraft.hierarchy.MeritShopView;
import com.syrobex.murimcraft.item.ManualItem;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Tienda de méritos de la secta, con dos pestañas: las ofertas, con la medida hacia la
 * siguiente jerarquía, y la escala de jerarquías con sus umbrales, reinos y regeneración de qi.
 */
public final class MeritShopScreen extends Screen {

    /**
     * Panel size and tab strip geometry. Tabs sit 80 px apart starting 6 px in. Both drawing and
     * hit testing use these values, so changing them moves both together.
     */
    static final int W = 320, H = 220, TAB_W = 78, TAB_H = 14, TAB_Y = 9;

    enum Tab { SHOP, LADDER }

    /** Última pestaña abierta; se conserva entre aperturas. */
    private static Tab last = Tab.SHOP;

    /**
     * The last view with a valid rank index. It is replaced only by views whose rankIndex is not
     * negative.
     */
    private MeritShopView view;
    /** Hace que la pantalla muestre la escala. */
    public static void showLadder() { last = Tab.LADDER; }
    /**
     * Footer text built from the latest buy result. It stays empty until result is called, and
     * show clears it again.
     */
    private Component notice = Component.empty();
    /** Si ya llegó un resultado de compra que mostrar en el pie. */
    private boolean noticed;
    /**
     * Animation timestamps from System.nanoTime. opened stays 0 until the first init, and closing
     * stays -1 until onClose is called.
     */
    private long opened, closing = -1;
    /**
     * Top-left corner of the panel. init sets it, and each frame recomputes y0 to add the slide
     * offset.
     */
    private int x0, y0;

    /**
     * Left offsets of the merit and realm columns in the ladder, measured from the list's left
     * edge.
     */
    private static final int MERIT_X = 154, REALM_X = 190;

    /**
     * The title comes from a fixed translation key. The view must be non-null, because every
     * drawing method reads it.
     */
    MeritShopScreen(MeritShopView view) {
        super(Component.translatable("murimcraft.cult.shop.title"));
        this.view = view;
    }

    /** Estado nuevo desde el servidor; una vista sin jerarquía válida no sustituye a la actual.
        El aviso se borra. */
    void show(MeritShopView view) {
        // A fresh view from the server replaces the current one only if it carries a rank. Either
        // way the pending buy notice is dropped, so the footer returns to its fixed text.
        if (view.rankIndex() >= 0) this.view = view;
        this.noticed = false;
        this.notice = Component.empty();
    }

    void result(MeritShopResult result) {
        // The view is swapped before notice is built. notice then reads the new view's offers and
        // spendable merit, not the view that was shown when the click happened.
        if (result.view().rankIndex() >= 0) this.view = result.view();
        this.notice = notice(result);
        this.noticed = true;
    }

    @Override
    protected void init() {
        x0 = (this.width - W) / 2;
        y0 = (this.height - H) / 2;
        // The timestamp and the open sound are set only once. A resize that calls init again does
        // not restart the opening animation.
        if (opened == 0L) { opened = System.nanoTime(); UiFx.open(); }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() { if (closing < 0L) closing = System.nanoTime(); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        if (minecraft.player == null) return;
        // k is the animation factor from 0 to 1. It eases up over 160 units when opening. When
        // closing it runs 1 minus an ease over 110 units, so it falls back to 0.
        float k = closing >= 0L ? 1f - UiFx.ease(closing, 110) : UiFx.ease(opened, 160);
        // The screen is actually dismissed here, at the end of the close animation.
        if (closing >= 0L && k <= 0f) { minecraft.gui.setScreen(null); return; }
        // The panel slides by up to 6 px. At k = 0.5 it sits round(0.5 × 6) = 3 px below center.
        y0 = (this.height - H) / 2 + Math.round((1f - k) * 6f);

        // Colors follow the player's sect, read from the player's attachment each frame.
        GuiStyle.Palette p = GuiStyle.palette(MurimAttachments.get(minecraft.player).sect());
        GuiStyle.frame(g, x0, y0, W, H, p);
        GuiStyle.plaque(g, font, title, x0, W, y0, p);
        for (Tab tab : Tab.values()) {
            int tx = x0 + 6 + tab.ordinal() * 80, ty = y0 + TAB_Y;
            GuiStyle.tab(g, font, Component.translatable("murimcraft.cult.shop.tab."
                    + tab.name().toLowerCase(Locale.ROOT)), tx, ty, TAB_W, TAB_H,
                    tab == last, GuiStyle.inside(mouseX, mouseY, tx, ty, TAB_W, TAB_H), p);
        }
        if (last == Tab.SHOP) shop(g, p, mouseX, mouseY);
        else ladder(g, p);

        // El pie muestra el resultado de la última compra; sin resultado, el texto fijo.
        Component foot = noticed ? notice : Component.translatable("murimcraft.cult.shop.footer");
        // Footer color has three branches: the fixed text color when no result has arrived, a
        // muted color for an empty notice, and a highlight color for any other notice.
        int color = !noticed ? 0xFF746C78
                : notice.getString().isEmpty() ? 0xFFA69D8F : 0xFF8FD694;
        // Any non-empty notice whose key is not the success key is drawn in the same color used
        // for unaffordable prices.
        if (noticed && !notice.getString().isEmpty() && !isOk()) color = 0xFFE0302A;
        GuiStyle.footer(g, font, foot, x0 + 8, y0 + H - 12, W - 16, color);
    }

    /** Éxito o queja, leído de la clave del aviso. */
    private boolean isOk() {
        // Success is decided only by the translation key of the notice, so any other key counts as
        // a refusal.
        return notice.getContents() instanceof TranslatableContents t
                && t.getKey().equals("murimcraft.cult.buy.ok");
    }

    private void shop(GuiGraphicsExtractor g, GuiStyle.Palette p, int mouseX, int mouseY) {
        int x = x0 + 8, y = y0 + 27;
        seal(g, x, y, p);
        Component rank = rankName(view.rankId());
        g.text(font, Component.literal(fit(rank.getString(), 150)), x + 20, y + 4, p.pale(), false);
        g.text(font, Component.translatable("murimcraft.cult.shop.earned", view.earned()),
                x + 176, y, 0xFFEFE8DA, false);
        g.text(font, Component.translatable("murimcraft.cult.shop.spendable", view.spendable()),
                x + 176, y + 10, 0xFFA69D8F, false);

        // Medida: progreso hacia el umbral de la siguiente jerarquía; en la cima, barra llena.
        boolean peak = view.nextRankId().isEmpty();
        Component next = peak ? Component.translatable("murimcraft.cult.shop.peak")
                : Component.translatable("murimcraft.cult.shop.next", rankName(view.nextRankId()));
        g.text(font, Component.literal(fit(next.getString(), 220)), x, y + 20, 0xFFA69D8F, false);
        String toHearth = Integer.toString(view.nextThreshold());
        g.text(font, Component.literal(toHearth), x + W - 16 - font.width(toHearth), y + 20, p.pale(), false);
        int band = currentThreshold();
        // Progress is measured from the current rank's threshold to the next one, not from zero.
        // At the peak, the bar is drawn full.
        float frac = peak ? 1f : CultivationMath.progress(view.earned(), band, view.nextThreshold());
        GuiStyle.bar(g, x, y + 32, W - 16, 4, frac, p.light(), p.pale(), 0);

        List<MeritShopView.OfferLine> offers = view.offers();
        int listTop = y + 42, listFoot = y0 + H - 18;
        // Rows share the space between listTop and listFoot, clamped to 22–34 px. That span is H −
        // 18 − 69 = 133 px. Four offers give 133 / 4 = 33 px each. Ten offers give 13, which is
        // raised to 22, so only rows 0–5 fit before the break. buyAt repeats this exact formula.
        int rowH = offers.isEmpty() ? 32 : Math.clamp((listFoot - listTop) / offers.size(), 22, 34);
        for (int i = 0; i < offers.size(); i++) {
            MeritShopView.OfferLine offer = offers.get(i);
            int ry = listTop + i * rowH;
            // The 2 px tolerance lets the last row overlap the footer gap slightly. For example,
            // with 22 px rows the row at offset 179 ends at 201, which is within 202 + 2.
            if (ry + rowH > listFoot + 2) break;     // las filas que no caben no se dibujan
            // An offer is locked when the player has no rank, or when the player's rank index is
            // greater than the offer's.
            boolean locked = view.rankIndex() < 0 || view.rankIndex() > offer.rankIndex();
            boolean broke = view.spendable() < offer.price();
            boolean hover = GuiStyle.inside(mouseX, mouseY, x, ry, W - 16, rowH - 2);
            g.fill(x, ry, x + W - 16, ry + rowH - 2,
                    locked ? 0xCC0C0A10 : hover ? 0xFF2A2230 : 0xFF1A151D);
            g.fill(x, ry + rowH - 3, x + W - 16, ry + rowH - 2, 0x406E5A34);

            ItemStack icon = stack(offer.item());
            int iy = ry + Math.max(0, (rowH - 18) / 2);
            if (!icon.isEmpty()) g.item(icon, x + 2, iy);
            if (locked) g.fill(x + 2, iy, x + 18, iy + 16, 0xAA141018);

            // Nombre: el del ítem si el método es el propio ítem; si no, el del método.
            Component method = offer.method().equals(offer.item())
                    ? itemName(offer.item()) : methodName(offer.method());
            String shown = fit(method.getString(), 168);
            g.text(font, Component.literal(shown), x + 22, ry + 3,
                    locked ? 0xFFA69D8F : 0xFFEFE8DA, false);
            // The full name is shown as a tooltip only when fit shortened it and the cursor is
            // over the name area.
            if (!shown.equals(method.getString())
                    && GuiStyle.inside(mouseX, mouseY, x + 22, ry, 168, rowH))
                GuiStyle.tooltip(g, font, method, 200, mouseX, mouseY);
            Component need = locked
                    ? Component.translatable("murimcraft.cult.shop.locked", rankName(offer.rankId()))
                    : rankName(offer.rankId());
            g.text(font, Component.literal(fit(need.getString(), 150)), x + 22, ry + 14,
                    locked ? p.pale() : 0xFFA69D8F, false);
            // Lesson progress appears only for offers that report a positive requirement. It is
            // highlighted once learned reaches required.
            if (offer.required() > 0) {
                String lesson = Component.translatable("murimcraft.cult.shop.progress",
                        offer.learned(), offer.required()).getString();
                g.text(font, Component.literal(lesson), x + 178, ry + 14,
                        offer.learned() >= offer.required() ? 0xFF8FD694 : 0xFFA69D8F, false);
            }
            String price = Integer.toString(offer.price());
            // The price is right-aligned so that it ends 72 px before the panel's inner right
            // edge, just left of the buy button.
            int px = x + W - 72 - font.width(price);
            g.text(font, Component.literal(price), px, ry + 8,
                    broke ? 0xFFE0302A : locked ? 0xFFA69D8F : 0xFFEFE8DA, false);

            // The button is drawn enabled under the same two conditions that buyAt checks before
            // sending a packet.
            boolean enabled = !locked && !broke;
            int bx = x + W - 64, by = ry + Math.max(2, (rowH - 16) / 2);
            boolean over = enabled && GuiStyle.inside(mouseX, mouseY, bx, by, 46, 14);
            GuiStyle.button(g, font, Component.translatable("murimcraft.cult.shop.buy"),
                    bx, by, 46, 14, enabled, over, p);
        }
    }

    private void ladder(GuiGraphicsExtractor g, GuiStyle.Palette p) {
        int x = x0 + 8, y = y0 + 28;
        seal(g, x, y, p);
        g.text(font, Component.literal(fit(rankName(view.rankId()).getString(), 200)),
                x + 20, y + 4, p.pale(), false);
        y += 22;

        g.text(font, Component.translatable("murimcraft.cult.shop.col.rank"), x, y, 0xFFA69D8F, false);
        g.text(font, Component.translatable("murimcraft.cult.shop.col.merit"), x + MERIT_X, y, 0xFFA69D8F, false);
        g.text(font, Component.translatable("murimcraft.cult.shop.col.realm"), x + REALM_X, y, 0xFFA69D8F, false);
        String regenHeader = Component.translatable("murimcraft.cult.shop.col.regen").getString();
        g.text(font, Component.literal(fit(regenHeader, 70)), x + W - 16 - Math.min(70, font.width(regenHeader)),
                y, 0xFFA69D8F, false);
        GuiStyle.rule(g, x, y + 10, W - 16, p);

        List<MeritShopView.RankLine> ranks = view.ranks();
        int listTop = y + 14, listFoot = y0 + H - 18;
        // Ladder rows are clamped to 12–16 px over a 138 px span. Eight ranks give 17, which is
        // lowered to 16. Twelve ranks give 11, which is raised to 12.
        int rowH = ranks.isEmpty() ? 14 : Math.clamp((listFoot - listTop) / ranks.size(), 12, 16);
        for (int i = 0; i < ranks.size(); i++) {
            MeritShopView.RankLine rung = ranks.get(i);
            int ry = listTop + i * rowH;
            // This cutoff checks the text height (10 px) instead of the full row height used by
            // the offer list.
            if (ry + 10 > listFoot) break;
            // The player's own rung is the one at view.rankIndex. It gets a band in the sect's mid
            // color and brighter text.
            boolean really = i == view.rankIndex();
            if (really) g.fill(x - 2, ry - 1, x + W - 14, ry + rowH - 1, p.mid());
            g.text(font, Component.literal(fit(rankName(rung.id()).getString(), 148)), x, ry,
                    really ? 0xFFEFE8DA : 0xFFA69D8F, false);
            String merit = Integer.toString(rung.merit());
            g.text(font, Component.literal(merit), x + MERIT_X, ry, really ? p.pale() : 0xFFEFE8DA, false);
            // A rung without a realm key shows a dash instead of a translated name.
            String realm = rung.realmKey().isEmpty() ? "—"
                    : Component.translatable(rung.realmKey()).getString();
            g.text(font, Component.literal(fit(realm, 74)), x + REALM_X, ry,
                    really ? p.pale() : 0xFFA69D8F, false);
            String regen = regen(rung.qiRegen());
            g.text(font, Component.literal(regen), x + W - 16 - font.width(regen), ry,
                    really ? p.pale() : 0xFFA69D8F, false);
        }
    }

    /** Umbral de esta jerarquía en la escala, para medir la barra de progreso. */
    private int currentThreshold() {
        // An index outside the ladder yields 0, so the bar then measures from zero merit.
        if (view.rankIndex() < 0 || view.rankIndex() >= view.ranks().size()) return 0;
        return view.ranks().get(view.rankIndex()).merit();
    }

    /** Sello cuadrado con los colores de la secta. */
    private static void seal(GuiGraphicsExtractor g, int x, int y, GuiStyle.Palette p) {
        // The fills are nested, each inset from the previous one, so later fills paint over the
        // centers of earlier ones. The last two overlap to form a cross-shaped core.
        g.fill(x - 1, y - 1, x + 17, y + 17, 0xFF6E5A34);
        g.fill(x, y, x + 16, y + 16, 0xFF050407);
        g.fill(x + 1, y + 1, x + 15, y + 15, p.dark());
        g.fill(x + 3, y + 3, x + 13, y + 13, p.mid());
        g.fill(x + 6, y + 5, x + 10, y + 11, p.light());
        g.fill(x + 5, y + 6, x + 11, y + 10, p.pale());
    }

    /** Regeneración de qi en porcentaje; sin ella, el texto de ninguna. */
    private String regen(float fraction) {
        // A fraction of 0.25 shows as 25. A zero or negative value shows the "none" text.
        if (fraction <= 0f) return Component.translatable("murimcraft.cult.shop.regen.none").getString();
        return Component.translatable("murimcraft.cult.shop.regen",
                Math.round(fraction * 100f)).getString();
    }

    private Component notice(MeritShopResult result) {
        // floorMod maps any code, even an out-of-range or negative one, onto an enum constant. A
        // code of -1 becomes the last constant.
        int code = Math.floorMod(result.code(), MeritShop.Result.values().length);
        MeritShop.Result kind = MeritShop.Result.values()[code];
        Component item = itemName(result.item());
        // The offer is matched by item. If no offer matches, the RANK message falls back to an
        // empty id, which rankName turns into the "none" name.
        Optional<MeritShopView.OfferLine> offer = view.offers().stream()
                .filter(o -> o.item().equals(result.item())).findFirst();
        return switch (kind) {
            case OK -> Component.translatable("murimcraft.cult.buy.ok", item, result.price());
            case RANK -> Component.translatable("murimcraft.cult.buy.rank",
                    rankName(offer.map(MeritShopView.OfferLine::rankId).orElse("")), item);
            case MERIT -> Component.translatable("murimcraft.cult.buy.merit",
                    result.price(), view.spendable());
            case SPACE -> Component.translatable("murimcraft.cult.buy.space", item);
            case NOT_MEMBER -> Component.translatable("murimcraft.cult.refuse.not_member");
            case CLOSED -> Component.translatable("murimcraft.cult.buy.closed");
        };
    }

    // ---- nombres: traducción si existe, si no derivado del id ----

    private static Component rankName(String id) {
        // A null or empty id gets the "none" name, because building an Identifier from an empty
        // path is never attempted.
        if (id == null || id.isEmpty()) return Component.translatable("murimcraft.intro.merit.none");
        return named("hierarchy", Identifier.fromNamespaceAndPath("murimcraft", id));
    }

    private static Component methodName(Identifier id) { return named("cultivation_method", id); }

    /** Nombre del ítem; si no hay pila, el id. */
    private static Component itemName(Identifier id) {
        // The stack is built twice, once for the emptiness test and once for the name.
        return stack(id).isEmpty() ? Component.literal(id.toString()) : stack(id).getHoverName();
    }

    private static ItemStack stack(Identifier id) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a client level there are no registries, so a manual book stack is used instead
        // of the shop's sale stack.
        return level == null ? ManualItem.book(id) : MeritShop.saleStack(level.registryAccess(), id);
    }

    private static Component named(String prefix, Identifier id) {
        // The key is prefix.namespace.path. When the language lacks that key, the path is
        // title-cased instead: "iron_fist" becomes "Iron Fist". Empty pieces from doubled
        // underscores are skipped.
        String key = prefix + "." + id.getNamespace() + "." + id.getPath();
        if (Language.getInstance().has(key)) return Component.translatable(key);
        StringBuilder b = new StringBuilder();
        for (String w : id.getPath().split("_")) if (!w.isEmpty())
            b.append(b.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return Component.literal(b.toString());
    }

    private String fit(String s, int w) {
        // Truncated text reserves room for the ellipsis. Math.max keeps the budget from going
        // negative when w is narrower than "…".
        return font.width(s) <= w ? s : font.plainSubstrByWidth(s, Math.max(0, w - font.width("…"))) + "…";
    }

    // ---- ratón y teclado ----

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean consumed) {
        // Tab switching and buying react only to the right mouse button. Every other button goes
        // straight to the superclass.
        if (event.button() != org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT) return super.mouseClicked(event, consumed);
        int mx = (int) event.x(), my = (int) event.y();
        for (Tab tab : Tab.values()) if (GuiStyle.inside(mx, my, x0 + 6 + tab.ordinal() * 80, y0 + TAB_Y, TAB_W, TAB_H)) {
            if (tab != last) UiFx.tab();
            last = tab;
            return true;
        }
        // Purchases are checked only while the shop tab is showing, since the ladder has no
        // buttons.
        if (last == Tab.SHOP && buyAt(mx, my)) return true;
        return super.mouseClicked(event, consumed);
    }

    /** Compra por clic, con los mismos candados que la fila: el botón atenuado no compra nada. */
    private boolean buyAt(int mx, int my) {
        List<MeritShopView.OfferLine> offers = view.offers();
        // This must match shop's layout numbers, because otherwise clicks would hit a different
        // row than the one drawn.
        int x = x0 + 8, y = y0 + 27, listTop = y + 42, listFoot = y0 + H - 18;
        int rowH = offers.isEmpty() ? 32 : Math.clamp((listFoot - listTop) / offers.size(), 22, 34);
        for (int i = 0; i < offers.size(); i++) {
            MeritShopView.OfferLine offer = offers.get(i);
            int ry = listTop + i * rowH;
            if (ry + rowH > listFoot + 2) break;
            boolean locked = view.rankIndex() < 0 || view.rankIndex() > offer.rankIndex();
            boolean broke = view.spendable() < offer.price();
            int bx = x + W - 64, by = ry + Math.max(2, (rowH - 16) / 2);
            if (!GuiStyle.inside(mx, my, bx, by, 46, 14)) continue;
            if (!locked && !broke)
                ClientPacketDistributor.sendToServer(new MeritShopBuy(offer.item()));
            // A click on a disabled button still counts as handled, so it does not fall through to
            // the superclass.
            return true;   // gastado el clic aunque la fila esté cerrada
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Teclas de pestaña directa y de ciclo entre pestañas.
        if (key >= 30 && key < 30 + Tab.values().length) {
            Tab tab = Tab.values()[key - 30];
            if (tab != last) UiFx.tab();
            last = tab;
            return true;
        }
        if (key == 43) {
            // Key 43 cycles through the tabs, and shift reverses the direction. From SHOP with
            // shift, floorMod(0 − 1, 2) = 1 gives LADDER.
            Tab tab = Tab.values()[Math.floorMod(last.ordinal()
                    + (event.hasShiftDown() ? -1 : 1), Tab.values().length)];
            if (tab != last) UiFx.tab();
            last = tab;
            return true;
        }
        return super.keyPressed(event);
    }
}
