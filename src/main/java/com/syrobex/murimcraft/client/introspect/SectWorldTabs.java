package com.syrobex.murimcraft.client.introspect;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.domain.DomainArchetype;
import com.syrobex.murimcraft.faction.FactionView;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.introspect.IntrospectInfo;
import com.syrobex.murimcraft.physique.Physiques;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

/** Las fichas de secta y de mundo de la introspección, y la línea de fuentes de cultivo. */
final class SectWorldTabs {
    private static final int W = 148;
    private static final int GOOD = 0xFF8FD694, BAD = 0xFFE0302A;
    private static final int AMBER = 0xFFEFE8DA, COOL = 0xFFA69D8F;

    /** Contraste de un color de facción sobre el fondo oscuro: los colores oscuros se
     *  aclaran, los claros quedan intactos. */
    private static int readableOnInk(int rgb) {
        // A color whose brightest channel is already at least 160 keeps its RGB and is only made
        // opaque. Darker colors get +96 on red and green and +72 on blue, capped at 255. For
        // example, 0x203040 becomes 0x809088.
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        if (Math.max(r, Math.max(g, b)) >= 160) return 0xFF000000 | rgb & 0xFFFFFF;
        return 0xFF000000
                | Math.min(255, r + 96) << 16
                | Math.min(255, g + 96) << 8
                | Math.min(255, b + 72);
    }

    private SectWorldTabs() {}

    /** De dónde saca qi el personaje, según su propio método de cultivo.
     *  {@link CultivationMethod#FALLBACK} sólo cubre el caso sin jugador. */
    static Component sources(Minecraft mc) {
        // Without a player, FALLBACK supplies the multipliers. Otherwise the player's own method
        // decides which sources are listed.
        CultivationMethod m = mc.player == null ? CultivationMethod.FALLBACK : CultivationMethods.of(mc.player);
        MutableComponent out = Component.translatable("murimcraft.intro.sources");
        for (CultivationMethod.Source s : CultivationMethod.Source.values()) {
            float v = m.multiplier(s);
            // Los núcleos de bestia sólo cuentan si el método los nombra expresamente.
            if (v <= 0f || (s == CultivationMethod.Source.BEAST_CORE && !m.sources().containsKey(s))) continue;
            // The line starts as a bare translatable with no siblings. So only the second and
            // later sources get a separating comma.
            if (!out.getSiblings().isEmpty()) out.append(", ");
            out.append(Component.translatable("murimcraft.intro.source." + DataCodecs.name(s)));
            // Los multiplicadores neutros no se muestran.
            if (Math.abs(v - 1f) > 0.01f) out.append(" ×" + IntrospectionScreen.num(v));
        }
        return out;
    }

    /** Cuánto falta para lo siguiente, y qué se tiene para darlo. Devuelve donde cae lo de abajo. */
    private static int climb(IntrospectionScreen s, GuiGraphicsExtractor g, IntrospectInfo.Climb climb,
                             GuiStyle.Palette p, int x, int ly) {
        s.row(g, s.tr("merit.earned"), Component.literal(Integer.toString(climb.earned())), x, ly, AMBER);
        ly += 10;
        if (climb.nextKey().isEmpty()) {
            return s.wrap(g, s.tr("climb.top"), x, ly + 2, W, COOL);
        }
        ly = s.longRow(g, s.tr("climb.next"), Component.translatable(climb.nextKey()), x, ly, p.pale());
        boolean meritMet = climb.earned() >= climb.nextMerit();
        s.row(g, s.tr("climb.merit"),
                Component.literal(climb.earned() + " / " + climb.nextMerit()),
                x, ly, meritMet ? GOOD : AMBER);
        ly += 10;
        if (!climb.nextRealmKey().isEmpty()) {
            s.row(g, s.tr("climb.realm"), Component.translatable(climb.nextRealmKey()),
                    x, ly, climb.qualified() ? GOOD : AMBER);
            ly += 10;
        }
        // Rangos con asientos limitados: quién los ocupa.
        if (climb.seats() > 0) {
            Component seat = climb.npc()
                    ? s.tr("climb.seat.npc")
                    : s.tr("climb.seat.of", climb.held(), climb.seats());
            s.row(g, s.tr("climb.seat"), seat, x, ly, AMBER);
            ly += 10;
            // Con los requisitos cumplidos, cómo se consigue el asiento.
            if (climb.qualified()) {
                String hint = climb.npc() ? "climb.seat.succeed"
                        : climb.held() < climb.seats() ? "climb.seat.free"
                        : "climb.seat.challenge";
                ly = s.wrap(g, s.tr(hint), x, ly + 2, W, COOL);
            }
        }
        return ly;
    }

    // ---- Pestaña Secta -------------------------------------------------------

    static void sect(IntrospectionScreen s, GuiGraphicsExtractor g, Cultivation c, GuiStyle.Palette p, int x, int y) {
        // El cuerpo se recorta a la zona visible y se desplaza; el alto del contenido se
        // mide al pintar y sirve para acotar el desplazamiento del siguiente cuadro.
        int top = s.y0 + 22;             // debajo de las pestañas
        int limit = ColumnBudget.contentLimit(s.y0);
        s.sectView = limit - (y - 2);
        // Fijado al final: se lleva al máximo y el acotado lo ajusta.
        if (s.sectPinEnd) s.sectScroll = Integer.MAX_VALUE;
        // sectContent is the height measured on the previous frame, so this frame is clamped
        // against last frame's size. Taking the max with sectView keeps the range from going
        // negative while the content is shorter than the view.
        s.sectScroll = ColumnBudget.clampScroll(s.sectScroll, Math.max(s.sectContent, s.sectView), s.sectView);

        g.enableScissor(s.x0 + 2, top, s.x0 + 320 - 2, limit);
        int end;
        try {
            // The body is drawn shifted up by the scroll offset. The scissor hides whatever falls
            // outside the visible strip.
            end = sectBody(s, g, c, p, x, y - s.sectScroll);
        } finally {
            g.disableScissor();
        }
        // This converts the body's end position back to an unscrolled height measured from the top
        // of the view, plus 2 px of margin. The next frame uses it for clamping and for the bar.
        s.sectContent = end + s.sectScroll - (y - 2) + 2;

        if (s.sectContent > s.sectView) {
            // Barra de desplazamiento en el borde derecho del panel.
            int barX = s.x0 + 320 - 5, barTop = y - 2, h = s.sectView;
            // The thumb size is in proportion to the visible fraction, but never smaller than 8
            // px. For example, a 100 px view over 400 px of content gives a 25 px thumb.
            int bar = Math.max(8, h * s.sectView / s.sectContent);
            // Clamped to at least 1 so the division below cannot be by zero.
            int span = Math.max(1, s.sectContent - s.sectView);
            // The thumb travels the track height minus its own size as the offset goes from 0 to
            // span. At the largest offset its bottom edge sits on the bottom of the track.
            int barY = barTop + (h - bar) * s.sectScroll / span;
            g.fill(barX, barTop, barX + 2, barTop + h, 0x40FFFFFF);
            g.fill(barX, barY, barX + 2, barY + bar, p.light());
            // ▼ abajo a la derecha mientras quede contenido por debajo.
            if (s.sectScroll < span) g.text(net.minecraft.client.Minecraft.getInstance().font,
                Component.literal("▼"), s.x0 + 320 - 16, limit - 9, p.pale(), false);
        }
    }

    /** Devuelve hasta dónde llegó el contenido, para que la barra sepa cuánto es. */
    private static int sectBody(IntrospectionScreen s, GuiGraphicsExtractor g, Cultivation c, GuiStyle.Palette p, int x, int y) {
        Minecraft mc = Minecraft.getInstance();
        IntrospectInfo info = IntrospectClient.info;

        // ---- ← columna izquierda: secta, facción, rango y ascenso ----------
        s.heading(g, s.tr("sect"), x, y, p);
        // Botón para abandonar la secta, a la derecha del encabezado.
        s.leaveBox = null;
        if (c.sect().isPresent()) {
            Component label = s.tr("sect.leave.button");
            int btnW = mc.font.width(label) + 12;
            int btnX = x + W - btnW, btnY = y - 2;
            // Sólo es clicable si cabe entero en la zona visible.
            boolean fits = btnY >= s.y0 + 22 && btnY + 13 <= ColumnBudget.contentLimit(s.y0);
            boolean over = fits && GuiStyle.inside(s.mouseAtX, s.mouseAtY, btnX, btnY, btnW, 13);
            GuiStyle.button(g, mc.font, label, btnX, btnY, btnW, 13, true, over, p);
            // Filo rojo en el borde superior, más vivo al pasar el ratón.
            g.fill(btnX + 1, btnY + 1, btnX + btnW - 1, btnY + 2, over ? 0xFFD86A5A : 0xFF8E2B2B);
            if (fits) s.leaveBox = new int[]{btnX, btnY, btnW, 13};
        }
        int ly = y + 13;                    // bajo el encabezado
        if (!info.epithet().isEmpty()) {
            s.row(g, s.tr("epithet"), Component.translatable(info.epithet()), x, ly, p.pale());
            ly += 12;
        }
        if (!info.physique().isEmpty()) {
            s.row(g, s.tr("physique"),
                    Component.translatable("physique." + info.physique().replace(':', '.')),
                    x, ly, p.pale());
            ly += 12;
            Optional<Identifier> cure = Physiques.cureOf(mc.player);
            if (cure.isPresent()) {
                s.row(g, s.tr("physique.cure"),
                        Physiques.cureName(cure.get()), x, ly, p.pale());
                ly += 12;
            }
        }

        if (c.sect().isEmpty()) {
            ly = s.wrap(g, s.tr("sect.none"), x, ly, W, COOL);
        } else {
            Identifier sect = c.sect().get();
            s.row(g, s.tr("sect.name"), IntrospectionScreen.name("sect", sect), x, ly, p.pale());
            // If the table is missing the element row shows "none" rather than failing. The lookup
            // of the registry itself still throws if it is absent.
            ElementTable stab = mc.level.registryAccess().lookupOrThrow(MurimRegistries.ELEMENT_TABLE)
                    .getValue(MurimRegistries.WU_XING);
            Optional<ElementTable.Element> el = stab == null
                    ? Optional.empty() : CombatDamage.element(stab, mc.player);
            s.row(g, s.tr("element"), el
                            .<Component>map(e -> Component.translatable("element.murimcraft." + DataCodecs.name(e)))
                            .orElse(s.tr("none")),
                    x, ly + 10, AMBER);
            // La facción a la que pertenece la secta.
            Optional<Identifier> faction = Factions.ofSect(mc.level.registryAccess(), sect);
            s.row(g, s.tr("faction"), faction.<Component>map(Factions::name).orElse(s.tr("none")),
                    x, ly + 20, AMBER);
            // Three 10 px rows were drawn at ly, ly+10 and ly+20. The extra 4 px separate them
            // from the rank block.
            ly += 34;
            // The rank block is drawn only when the sect reports at least one rank.
            if (info.ranks() > 0) {
                // El nombre largo del rango puede ocupar dos filas: `longRow` devuelve
                // la altura pintada.
                ly = s.longRow(g, s.tr("rank"), info.rankKey().isEmpty()
                        ? s.tr("merit.none") : Component.translatable(info.rankKey()), x, ly, p.pale());
                s.row(g, s.tr("merit"), Component.literal(Integer.toString(info.merit())),
                        x, ly, AMBER);
                ly += 10;
                ly = climb(s, g, info.climb(), p, x, ly);
                // La facción demoníaca tiene su propio texto de ascenso.
                boolean cult = faction.filter(Factions.DEMONIC::equals).isPresent();
                ly = s.wrap(g, s.tr(cult ? "merit.climb" : "merit.climb.sect"),
                        x, ly + 2, W, COOL);
            }
        }

        // El dominio propio, debajo de la columna izquierda.
        int leftEnd = domain(s, g, c, p, x, ly + 6);

        // ---- → columna derecha: las facciones y, debajo, la alianza --------
        x = x + W + 8;
        s.heading(g, s.tr("factions"), x, y, p);
        y += 13;
        for (FactionView.Row f : FactionView.of(mc.player)) {
            g.text(mc.font, Factions.name(f.faction()), x, y, readableOnInk(f.color()), false);
            Component tier = Factions.tierName(f.tier());
            g.text(mc.font, tier, x + W - mc.font.width(tier), y,
                    f.affiliated() ? p.pale() : AMBER, false);
            GuiStyle.bar(g, x, y + 11, W, 3, f.progress(), 0xFF000000 | f.color(), AMBER, 0);
            // Actitud de la facción con la posición numérica y su signo.
            Component att = Component.translatable("faction_attitude.murimcraft." + f.attitude().id())
                    .append(String.format(Locale.ROOT, "  (%+d)", f.standing()));
            g.text(mc.font, att, x, y + 17,
                    f.attitude() == Standing.Attitude.HOSTILE ? BAD : COOL, false);
            y += 32;
        }
        int rightEnd = alliance(s, g, info.alliance(), p, x, y);

        // The body ends at whichever column reaches lower, so the scroll height covers both.
        return Math.max(leftEnd, rightEnd);
    }

    /** Rango y siguiente ascenso en la alianza, en la columna derecha. Devuelve donde cae
     *  lo de abajo; sin pertenencia no pinta nada. */
    private static int alliance(IntrospectionScreen s, GuiGraphicsExtractor g, IntrospectInfo.Alliance a,
                                GuiStyle.Palette p, int x, int y) {
        // A non-member's row position is returned unchanged, so nothing is reserved for it.
        if (!a.member()) return y;
        s.heading(g, s.tr("alliance"), x, y, p);
        y += 13;
        y = s.longRow(g, s.tr("rank"), Component.translatable(a.rankKey()), x, y, p.pale());
        IntrospectInfo.Climb c = a.climb();
        // At the top rank there is nothing further to reach, so only the merit earned is shown.
        if (c.nextKey().isEmpty()) {
            s.row(g, s.tr("merit.earned"), Component.literal(Integer.toString(c.earned())), x, y, AMBER);
            return y + 10;
        }
        y = s.longRow(g, s.tr("climb.next"), Component.translatable(c.nextKey()), x, y, p.pale());
        // Los requisitos del siguiente rango, en una sola fila: mérito, reino y asiento.
        MutableComponent needs = Component.literal(c.earned() + " / " + c.nextMerit());
        if (!c.nextRealmKey().isEmpty()) needs.append(" · ").append(Component.translatable(c.nextRealmKey()));
        if (c.seats() > 0) needs.append(" · ")
                .append(c.npc() ? s.tr("alliance.climb.seat.npc")
                        : s.tr("climb.seat.of", c.held(), c.seats()));
        // The whole requirements row is colored by qualified alone. The merit part does not turn
        // green by itself.
        s.row(g, s.tr("alliance.needs"), needs, x, y, c.qualified() ? GOOD : AMBER);
        return y + 10;
    }

    /** El dominio de la secta (o, sin secta, el primero que se conoce): si está listo, a qué
     *  nivel y radio, o qué reino pide; y cómo se invoca. Devuelve donde cae lo de abajo. */
    private static int domain(IntrospectionScreen s, GuiGraphicsExtractor g, Cultivation c, GuiStyle.Palette p, int x, int y) {
        Minecraft mc = Minecraft.getInstance();
        s.heading(g, s.tr("domain.own"), x, y, p);
        y += 13;

        Registry<Tiered<Technique>> reg =
                mc.level.registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE);
        // Keys are sorted so the same domain is chosen every frame when more than one matches.
        // With a sect, the domain technique belonging to that sect is used. Without one, the first
        // domain the character knows is used.
        Optional<Identifier> id = reg.keySet().stream().sorted()
                .filter(k -> reg.getValue(k).base().archetype() == Technique.Archetype.DOMAIN
                        && (c.sect().isPresent()
                        ? c.sect().get().equals(reg.getValue(k).base().sect()) : c.knows(k)))
                .findFirst();
        if (id.isEmpty()) {
            return s.wrap(g,
                    s.tr(c.sect().isPresent() ? "domain.none_for_sect" : "domain.no_sect"),
                    x, y, W, COOL);
        }
        Technique t = reg.getValue(id.get()).base();
        Component name = IntrospectionScreen.name("technique", id.get());
        if (c.knows(id.get())) {
            // Ya conocido: nivel y radio según el reino actual.
            y = s.wrap(g, s.tr("domain.ready", name, DomainArchetype.tier(t, c.realm()),
                    IntrospectionScreen.num(DomainArchetype.radius(t, c.realm()))), x, y, W, p.pale());
        } else {
            // Aún no: el reino que pide.
            y = s.wrap(g, s.tr("domain.locked", name, t.requirement().realm()), x, y, W, AMBER);
        }
        // Cómo se invoca y en qué reinos sube de nivel.
        return s.wrap(g,
                s.tr("domain.how", Component.keybind("key.murimcraft.radial"),
                        Math.round(t.param("tier2_realm", 7f)),
                        Math.round(t.param("tier3_realm", 8f))), x, y + 2, W, COOL);
    }

    // ---- Pestaña Mundo -------------------------------------------------------

    static void world(IntrospectionScreen s, GuiGraphicsExtractor g, Cultivation c, GuiStyle.Palette p, int x, int y) {
        IntrospectInfo info = IntrospectClient.info;
        // This local W shadows the class constant with the same value. limit caps wrapped text on
        // this tab, which does not scroll.
        int W = 148, limit = s.y0 + 200 - 22;

        // ---- ← columna: Feng Shui ----------------------------------------
        s.heading(g, s.tr("fengshui"), x, y, p);
        int ly = y + 13;
        if (info.chunkElement().isEmpty()) {
            ly = s.wrap(g, s.tr("fengshui.unsurveyed"), x, ly, W, COOL, limit);
        } else {
            s.row(g, s.tr("fengshui.dominant"), Component.translatable("element.murimcraft." + info.chunkElement()),
                    x, ly, AMBER);
            s.row(g, s.tr("fengshui.qi"), Component.literal(
                    Math.round(info.chunkQi()) + " / " + Math.round(info.chunkCapacity())), x, ly + 10, AMBER);
            GuiStyle.bar(g, x, ly + 21, W, 3,
                    info.chunkCapacity() <= 0 ? 0f : info.chunkQi() / info.chunkCapacity(), p.light(), p.pale(), 0);
            ly += 28;
        }
        // El factor en verde por encima de neutro y en rojo por debajo.
        s.row(g, s.tr("fengshui.factor"),
                Component.literal("×" + String.format(Locale.ROOT, "%.2f", info.factor())),
                x, ly, info.factor() > 1.01f ? GOOD : info.factor() < 0.99f ? BAD : AMBER);
        // La hora del día, sólo si se conoce.
        if (!info.hour().isEmpty()) {
            s.row(g, s.tr("hour"), Component.translatable("element.murimcraft." + info.hour()),
                    x, ly + 10, AMBER);
        }
        s.wrap(g, s.tr("fengshui.hint"), x, ly + 24, W, COOL, limit);

        // ---- → columna: dominio y presión ----------------------------------
        x = x + W + 8;
        s.heading(g, s.tr("domain"), x, y, p);
        Component domain = info.domain().isEmpty() ? s.tr("domain.none")
                : info.domainDist() <= 0f
                ? s.tr("domain.inside", s.tr("domain.style." + info.domain()))
                : s.tr("domain.near", s.tr("domain.style." + info.domain()),
                Math.round(info.domainDist()));
        y = s.wrap(g, domain, x, y + 13, W, info.domain().isEmpty() ? COOL : BAD, limit);
        // The pressure section needs 19 px for its heading. If that does not fit under the limit
        // it is skipped entirely, rather than drawn partly.
        if (y + 19 > limit) return;    // no cabe la sección de presión

        s.heading(g, s.tr("pressure"), x, y + 6, p);
        y += 19;
        if (info.pressure() <= 0f) {
            s.wrap(g, s.tr("pressure.none"), x, y, W, COOL, limit);
        } else {
            // Bands: 0.9 and above is crushing, 0.5 up to 0.9 is heavy, and anything lower but
            // still positive is light.
            String band = info.pressure() >= 0.9f ? "crushing"
                    : info.pressure() >= 0.5f ? "heavy" : "light";
            s.row(g, Component.literal(info.pressureFrom()), s.tr("pressure." + band),
                    x, y, BAD);
            GuiStyle.bar(g, x, y + 11, W, 3, info.pressure(), BAD, 0xFFFF8A80, 0);
            s.wrap(g, s.tr("pressure.hint"), x, y + 18, W, COOL, limit);
        }
    }
}
