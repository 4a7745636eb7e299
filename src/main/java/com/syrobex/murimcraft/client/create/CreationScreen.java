/*
 * Lets the player compose a martial art on a client screen and send it to the server. The player
 * picks up to five offered pieces, then chooses a form and an effect, sets force and reach on
 * sliders, chooses a colour and optional looks, names the art, and sends a SealDraft. The pick
 * fields are the single state: adopt, toggle and settle keep the derived form, effect and slider
 * values consistent with the offer. Each render frame rebuilds the hits list of clickable
 * rectangles, and mouseClicked walks that list. answer() takes the server's reply, and a sealed
 * reply plays a stamp animation after which tick closes the screen.
 */
package com.syrobex.murimcraft.client.create;

import com.syrobex.murimcraft.client.CaptureHook;
import com.syrobex.murimcraft.client.gui.FilteredEditBox;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.client.ui.InkPaper;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.create.CreateAnswer;
import com.syrobex.murimcraft.create.CreateOffer;
import com.syrobex.murimcraft.create.CreateOffer.Fx;
import com.syrobex.murimcraft.create.CreateOffer.Piece;
import com.syrobex.murimcraft.create.CreatedArt;
import com.syrobex.murimcraft.create.CreationRules;
import com.syrobex.murimcraft.create.PowerBudget;
import com.syrobex.murimcraft.create.SealDraft;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The art creation screen, drawn as a paper scroll in three columns: the known
 * pieces, the art being composed, and what it costs. Name suggestions come from
 * {@link CreationRules#suggestNames}.
 */
public final class CreationScreen extends Screen {
    // ---- palette ----
    static final int PAPER = 0xffefe5cb;
    /**
     * Colours are ARGB, with the high byte as alpha, so INK_FAINT, RULE and the washes are
     * translucent tints over the paper.
     */
    static final int INK = 0xff231a12;
    static final int INK_SOFT = 0xff5c4b38;
    static final int INK_FAINT = 0x50231a12;
    static final int VERMILION = 0xffae2e22;
    static final int RULE = 0x48a8322a;
    static final int SILK = 0xff27304a;
    static final int SILK_GOLD = 0xffb8963f;
    // ---- layout ----
    static final int ROLLER = InkPaper.WOOD.length;
    static final int MOUNT = 9;
    static final int CAP = 6;
    static final int BORDER = 3;
    static final int MARGIN = 10;
    static final int HEAD = 30;
    static final int ROW = 11;
    static final int LABEL = 34;
    static final int GAP = 10;
    // ---- washes ----
    static final int WASH = 0x14231a12;
    static final int WASH_ON = 0x26ae2e22;
    // ---- palette, part two ----
    static final int JADE = 0xff2f7a5e;
    static final int JADE_LIGHT = 0xff7cc2a2;
    static final int SHUT = 0xffa89c86;
    // ---- the ten ----
    static final String[] COLOUR_IDS = {
            "snow", "ink", "crimson", "rose", "flame",
            "gold", "jade", "azure", "violet", "frost"};
    /**
     * This array runs parallel to COLOUR_IDS, so the index in colour selects both. The values are
     * plain RGB: drawing ORs in full alpha, and SealDraft receives the raw value.
     */
    static final int[] COLOURS = {
            0xf2eee4, 0x1a1a1a, 0xb0142a, 0xe0508c, 0xff7a1a,
            0xe8b830, 0x3fa88a, 0x4f8fe0, 0x8e6bd8, 0xaee6f2};
    /**
     * There is one numeral per slot, matching the five-pick cap that toggle enforces.
     */
    private static final String[] NUMERALS = {"一", "二", "三", "四", "五"};

    // ---- state ----
    private CreateOffer offer;
    /**
     * This map is rebuilt by adopt in offer order. Every id in slots is a key here, because adopt
     * prunes slots, so the byId.get calls below need no null check.
     */
    private final Map<Identifier, Piece> byId = new LinkedHashMap<>();
    /**
     * Picks are kept in click order and capped at five. That order sets the slot numbering, the
     * form order in forms(), and the names passed to suggestNames.
     */
    private final List<Identifier> slots = new ArrayList<>();
    /**
     * This holds the ids of the chosen looks. It is pruned against the offer in adopt and sent in
     * insertion order.
     */
    private final Set<Identifier> fx = new LinkedHashSet<>();
    /**
     * The form is null only while no picks exist; settle otherwise keeps it set to one of forms().
     */
    private @Nullable String form;
    /**
     * The effect is stored as an enum constant name and turned back with valueOf. settle resets it
     * to NONE whenever the picks stop offering it.
     */
    private String effect = "NONE";
    private float damage = 1;
    private float size = 4;
    /**
     * This is an index into COLOURS and COLOUR_IDS, 0 to 9.
     */
    private int colour;
    private boolean secret;
    /**
     * Bumped by the reroll link so that suggestNames yields a different set for the same page.
     */
    private int nameSeed;
    /**
     * This is the name text used before the edit box exists, and it is also updated when a
     * suggestion is clicked.
     */
    private String typed = "";

    private @Nullable FilteredEditBox name;
    private List<String> suggestions = List.of();

    /**
     * opened is set on the first init and also drives the unrolling animation. sentAt is non-zero
     * while a draft waits for its reply, which blocks a second send. sealedAt is non-zero after a
     * sealed reply and freezes input.
     */
    private long opened;
    private long sentAt;
    private long sealedAt;
    // Rebuilt by init() at whatever the window now is; everything that draws
    // reads these, so a resize re-flows the sheet instead of clipping it.
    private int pw, ph, px, py;
    /**
     * This is the index of the first visible row in the pieces list. It is clamped every frame
     * because the offer or the row count can shrink.
     */
    private int scroll;

    private int dragging; // 0 none, 1 force, 2 reach
    /**
     * Each entry is {x, y, w, h, colour}, relative to the sheet's top-left, and is regenerated in
     * init for the current sheet size.
     */
    private List<int[]> fibers = List.of();

    /**
     * A notice stays on screen until UiFx.ease(noticeAt, 6000) reaches 1.
     */
    private @Nullable Component notice;
    private long noticeAt;
    private String sealedName = "";
    /**
     * The tooltip is chosen during a frame; the last element drawn under the mouse wins.
     */
    private @Nullable Component hover;

    public CreationScreen(CreateOffer offer) {
        super(Component.translatable("murimcraft.create.title"));
        // adopt runs before init, so the name box is still null here and refreshNames works
        // without it.
        adopt(offer);
    }

    /** Takes a fresh offer, dropping picks and looks it no longer contains. */
    public void adopt(CreateOffer next) {
        // adopt is public, so a new offer can arrive while the screen is open. Picks and looks
        // that are no longer offered are dropped, and settle then re-derives form, effect and
        // slider ranges.
        offer = next;
        byId.clear();
        for (Piece p : next.pieces()) byId.put(p.id(), p);
        slots.removeIf(id -> !byId.containsKey(id));
        fx.removeIf(id -> next.fx().stream().noneMatch(f -> f.id().equals(id)));
        settle();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // The scroll owns the screen, with the rollers riding its edges.
        pw = Math.min(width - 2 * (ROLLER + MOUNT + CAP) - 16, 460);
        ph = Math.min(height - 28, 252);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        fibers = InkPaper.fibers(pw, ph, BORDER);

        // Rebuild keeps what the brush wrote: a resize must not erase the name.
        String keep = name == null ? typed : name.getValue();
        name = new FilteredEditBox(font, 0, 0, 10, 10,
                Component.translatable("murimcraft.create.name_label"));
        name.setBordered(false);
        name.setMaxLength(32);
        // Each typed or pasted character must pass CreationRules.nameChar, on top of the
        // 32-character cap.
        name.setFilter(s -> s.chars().allMatch(c -> CreationRules.nameChar((char) c)));
        name.setTextColor(INK);
        name.setValue(keep);
        placeName();
        addRenderableWidget(name);

        // init runs again on every resize; the opened check keeps the opening sound and the
        // capture pre-fill to one run.
        if (opened == 0) {
            opened = System.nanoTime();
            UiFx.open();
            String capture = CaptureHook.captureId();
            if (capture != null && capture.startsWith("ui_creation"))
                captureFill(capture);
        }
    }

    // ---- the page, derived ----

    private List<String> forms() {
        List<String> out = new ArrayList<>();
        for (Identifier id : slots) {
            String f = byId.get(id).form();
            if (!out.contains(f)) out.add(f);
        }
        return out;
    }

    /**
     * Returns the effects any pick allows, listed in enum declaration order. NONE is always
     * included, so the list is never empty.
     */
    private List<String> effects() {
        Set<String> open = new LinkedHashSet<>();
        for (Identifier id : slots) open.addAll(byId.get(id).effects());
        List<String> out = new ArrayList<>();
        for (CreatedArt.Effect e : CreatedArt.Effect.values())
            if (e == CreatedArt.Effect.NONE || open.contains(e.name())) out.add(e.name());
        return out;
    }

    /**
     * Only picks of the chosen form count toward reach and qi. The list is empty when form is
     * null.
     */
    private List<Piece> matching() {
        List<Piece> out = new ArrayList<>();
        for (Identifier id : slots) if (byId.get(id).form().equals(form)) out.add(byId.get(id));
        return out;
    }

    /** Scroll reach the chosen form can ride. */
    private float maxSize() {
        // The floor of 1 holds even with no matching picks; the result is then widened by the
        // cultivator's baihui through CreationRules.widen.
        float max = 1;
        for (Piece p : matching()) max = Math.max(max, p.maxSize());
        return CreationRules.widen(max, offer.baihui());
    }

    private float qiCost() {
        // This takes the largest qi of the matching picks, at least 1, and passes it through
        // CreationRules.qiCost.
        float qi = 1;
        for (Piece p : matching()) qi = Math.max(qi, p.qi());
        return CreationRules.qiCost(qi);
    }

    /** Force ceiling: the budget or the strongest picked piece, whichever is higher. */
    private float damageMax() {
        // The value is rounded up to one decimal. For example, budget 2.34 with a 1.5 pick gives
        // ceil(23.4)/10 = 2.4. With budget 0 and no picks it gives 0.5, which stays above the
        // force slider's 0.1 floor.
        float max = Math.max(0.5f, offer.budget());
        for (Identifier id : slots) max = Math.max(max, byId.get(id).damage());
        return (float) Math.ceil(max * 10) / 10f;
    }

    private CreatedArt.Effect effectValue() {
        // valueOf throws for a name outside the enum; settle and the effect chips only ever store
        // names from effects().
        return CreatedArt.Effect.valueOf(effect);
    }

    private float power() {
        return PowerBudget.power(damage, size, effectValue());
    }

    /** Keep the page honest after a tick box moves: the form and effect still exist, the knobs still fit. */
    private void settle() {
        // If the current form vanished, the first unlocked form is chosen, else the first form at
        // all, else null. The sliders are then clamped into their new ranges, and suggestions are
        // rebuilt because form and effect feed them.
        List<String> forms = forms();
        if (form == null || !forms.contains(form))
            form = forms.stream().filter(this::formOpen).findFirst().orElse(forms.isEmpty() ? null : forms.getFirst());
        if (!effects().contains(effect)) effect = "NONE";
        size = Math.clamp(size, 0, maxSize());
        damage = Math.clamp(damage, 0.1f, damageMax());
        refreshNames();
    }

    private boolean formOpen(String f) {
        // Only DOMAIN is gated, and it needs baihui 7; every other form is always open.
        return !"DOMAIN".equals(f) || offer.baihui() >= 7;
    }

    /**
     * Looks need baihui 4; below that they are drawn locked and never sent.
     */
    private boolean fxOpen() {
        return offer.baihui() >= 4;
    }

    // ---- the page, changed ----

    private void toggle(Identifier id) {
        // Clicking a picked piece removes it. A sixth pick is refused with a notice and nothing
        // changes.
        if (slots.remove(id)) { settle(); return; }
        if (slots.size() >= 5) { say(Component.translatable("murimcraft.create.why.full")); return; }
        boolean first = slots.isEmpty();
        slots.add(id);
        // The first pick sets form and force from that piece, and sets reach to 60% of the smaller
        // of its own and its widened maximum. A piece with reach 10 widened to 12 starts at 6. fit
        // then pulls the page under budget.
        if (first) {
            // The first ink takes the page: form and knobs settle themselves.
            Piece p = byId.get(id);
            form = p.form();
            damage = p.damage();
            size = Math.min(p.maxSize(), maxSizeFor(p)) * 0.6f;
            settle();
            fit();
        } else {
            settle();
        }
        // The tick sound receives the new slot count.
        UiFx.tick(slots.size());
    }

    private float maxSizeFor(Piece p) {
        // Unlike maxSize(), this widens a single piece's reach, and uses a floor of 1 like that
        // method.
        return CreationRules.widen(Math.max(1, p.maxSize()), offer.baihui());
    }

    /** Bring the press into the budget: force first, then reach. */
    private void fit() {
        // A zero or negative budget leaves the values as they are, since there is nothing to fit
        // against.
        float limit = offer.budget();
        if (limit <= 0 || power() <= limit) return;
        // per is the power at force 1, so limit / per is the force that exactly fills the budget,
        // floored to 0.01 and kept at least 0.1.
        float per = PowerBudget.power(1, size, effectValue());
        if (per > 0) damage = Math.max(0.1f, (float) Math.floor(limit / per * 100) / 100);
        // If force alone could not fit (it hit 0.1), reach is solved from damage × effect factor ×
        // (1 + size/40) = limit. For example, limit 0.1 at factor 1 and reach 40 gives force 0.1,
        // then reach (0.1/0.1 − 1) × 40 = 0.
        if (power() > limit) size = Math.max(0, (limit / (damage * effectValue().factor()) - 1) * 40);
    }

    private void refreshNames() {
        // Pick names go in slot order and look kinds in offer order, with the colour word id,
        // form, effect and nameSeed.
        List<String> names = new ArrayList<>();
        for (Identifier id : slots) names.add(Moves.name(id).getString());
        List<String> looks = new ArrayList<>();
        for (Fx f : offer.fx()) if (fx.contains(f.id())) looks.add(f.kind());
        // suggestNames receives I18n.get as its lookup, so its words come from the current
        // language.
        suggestions = form == null ? List.of() : CreationRules.suggestNames(
                k -> I18n.get(k), COLOUR_IDS[colour], looks, form, effect, names, nameSeed);
    }

    private String nameValue() {
        // The cleaned name is what refusals checks and what seal sends, so surrounding junk never
        // reaches the draft.
        return CreationRules.cleanName(name == null ? typed : name.getValue());
    }

    /** What still stands between the sheet and sealed paper, in the scribe's words. */
    private List<Component> refusals() {
        // An empty list means the draft can be sent; each entry is shown as a line above the seal
        // button.
        List<Component> out = new ArrayList<>();
        if (offer.baihui() < 1) {
            out.add(Component.translatable("murimcraft.create.baihui"));
        }
        if (slots.isEmpty()) {
            out.add(Component.translatable("murimcraft.create.why.empty"));
            // With no picks, the remaining checks would read an empty page, so only the pick
            // prompt and any baihui note are returned.
            return out;
        }
        if (nameValue().isEmpty()) out.add(Component.translatable("murimcraft.create.why.name"));
        if (form != null && !formOpen(form)) out.add(Component.translatable("murimcraft.create.domain"));
        if (!fx.isEmpty() && !fxOpen()) out.add(Component.translatable("murimcraft.create.fx"));
        // The 1e-3 tolerance absorbs float rounding, so a value fit exactly by fit() is not
        // refused.
        if (offer.baihui() >= 1 && power() > offer.budget() + 1e-3f) out.add(overBy());
        if (offer.insight() < 40f)
            out.add(Component.translatable("murimcraft.create.why.insight",
                    num(40f), num(offer.insight())));
        // Without a player the qi is treated as unlimited, so the qi line cannot appear; cost()
        // instead shows 0 held.
        float qi = minecraft != null && minecraft.player != null
                ? MurimAttachments.get(minecraft.player).qi() : Float.MAX_VALUE;
        if (qi < qiCost()) out.add(Component.translatable("murimcraft.create.why.qi", num(qiCost()), num(qi)));
        return out;
    }

    /** Name the knob that needs the smaller cut to fit the budget, and how much to turn it back. */
    private Component overBy() {
        // forceCut is the share of force to drop so power meets the limit. sizeCut is the share of
        // reach to drop at the current force. The value 2 marks reach as unable to fit, so force
        // is named.
        float limit = offer.budget();
        float forceCut = 1 - limit / power();
        float sizeFit = (limit / (Math.max(0.01f, damage) * effectValue().factor()) - 1) * 40;
        float sizeCut = sizeFit < 0 || size <= 0 ? 2 : 1 - sizeFit / size;
        // For example, limit 3, power 4, force 2, factor 1, reach 40: forceCut 0.25, reach fit
        // (1.5 − 1) × 40 = 20, sizeCut 0.5. Force is named, shown as 25%.
        if (sizeCut < forceCut)
            return Component.translatable("murimcraft.create.why.budget_reach", pct(sizeCut));
        return Component.translatable("murimcraft.create.why.budget_force", pct(forceCut));
    }

    private void seal() {
        // The guard repeats the button's conditions, so a stale hit or a second click while
        // waiting sends nothing.
        if (!refusals().isEmpty() || sentAt != 0 || form == null) return;
        // Looks are stripped unless unlocked. Lists are copied so that later edits to the page
        // cannot reach the packet.
        List<Identifier> look = fxOpen() ? List.copyOf(fx) : List.of();
        ClientPacketDistributor.sendToServer(new SealDraft(List.copyOf(slots), nameValue(), form,
                effect, damage, size, COLOURS[colour], look, secret));
        sentAt = System.nanoTime();
        UiFx.confirm();
    }

    // ---- the reply ----

    public void answer(CreateAnswer answer) {
        // Any reply frees the button. A sealed one starts the stamp, which tick later uses to
        // close the screen.
        sentAt = 0;
        if (answer.sealed()) {
            sealedAt = System.nanoTime();
            sealedName = answer.name();
            return;
        }
        // The result code becomes a translation key; a code with no translation falls back to the
        // generic refusal text.
        String key = "murimcraft.create.answer." + answer.result().toLowerCase(Locale.ROOT);
        say(Component.translatable(Language.getInstance().has(key) ? key : "murimcraft.create.answer.refused"));
        UiFx.cancel();
    }

    private void say(Component text) {
        notice = text;
        noticeAt = System.nanoTime();
    }

    // ---- geometry: the sheet, to the pixel ----

    private int innerW() { return pw - 2 * MARGIN; }

    /**
     * The left and right columns take 27% and 31% of the width left after two gaps, and the centre
     * gets the rest. At pw 460: innerW 440, 420 to share, left 113, right 130, centre 177.
     */
    private int leftW() { return (innerW() - 2 * GAP) * 27 / 100; }

    private int rightW() { return (innerW() - 2 * GAP) * 31 / 100; }

    private int leftX() { return px + MARGIN; }

    private int centreX() { return leftX() + leftW() + GAP; }

    private int centreW() { return innerW() - 2 * GAP - leftW() - rightW(); }

    private int rightX() { return centreX() + centreW() + GAP; }

    /**
     * The columns start below the title band and its rule, and end above the bottom silk and cap.
     */
    private int top() { return py + BORDER + HEAD + 4; }

    private int bottom() { return py + ph - BORDER - CAP; }

    private int listTop() { return top() + 14; }

    /**
     * 12 px are kept for the slots-used line at the column foot. At least one row is always
     * listed.
     */
    private int listRows() { return Math.max(1, (bottom() - listTop() - 12) / ROW); }

    /**
     * This is how far the list can scroll so that the last piece sits on the last visible row.
     */
    private int maxScroll() { return Math.max(0, offer.pieces().size() - listRows()); }

    /** The name paper sits low in the right column. */
    private int nameY() {
        return top() + 14 + ROW + 32 + 20 + 14;
    }

    private void placeName() {
        // Called from init after the geometry is set, so the box follows each resize.
        if (name == null) return;
        name.setX(rightX() + 2);
        name.setY(nameY() + 2);
        name.setWidth(rightW() - 4);
        name.setHeight(10);
    }

    /**
     * A clickable rectangle recorded while drawing, with the action its click runs.
     */
    private record Hit(int x, int y, int w, int h, Runnable click, @Nullable Component tip) {}

    private interface Pick { void pick(String value); }

    /**
     * Rebuilt every frame, so clicks test the layout of the last drawn frame. The first matching
     * entry in draw order wins.
     */
    private final List<Hit> hits = new ArrayList<>();

    // ---- render ----

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        // Clearing first means stale rectangles and tooltips from the previous frame never act.
        hits.clear();
        hover = null;
        float t = UiFx.ease(opened, 560);
        // The scroll rolls open, held at the middle.
        int cx = px + pw / 2;
        // The open half-width grows from 2 px to the full half-sheet as t eases to 1. The scissor
        // clips everything drawn until the mounts to that opened strip.
        int half = Math.max(2, Math.round(pw / 2f * t));
        int left = cx - half;
        int right = cx + half;
        g.fill(left - MOUNT + 2, py + BORDER, right + MOUNT + 3, py + ph + BORDER, 0x50000000);
        g.enableScissor(left, py - 2, right, py + ph + 2);

        paper(g);
        head(g);
        insights(g, mx, my);
        scrollColumn(g, mx, my);
        cost(g, mx, my);
        // The name box appears only once the scroll is nearly open, and hides behind the stamp.
        if (name != null) name.visible = t > 0.95f && sealedAt == 0;

        // super draws the added widgets, here the name box, so nameHint and the stamp are drawn
        // over it.
        super.extractRenderState(g, mx, my, partialTick);
        nameHint(g);
        if (sealedAt != 0) stamp(g);
        g.disableScissor();

        // Mounts and rollers are drawn after the scissor ends, at the current edges, so they slide
        // outward as the scroll opens.
        InkPaper.mount(g, left - MOUNT, py, py + ph, true);
        InkPaper.mount(g, right, py, py + ph, false);
        InkPaper.roller(g, left - MOUNT - ROLLER, py, py + ph);
        InkPaper.roller(g, right + MOUNT, py, py + ph);

        if (hover != null && sealedAt == 0) GuiStyle.tooltip(g, font, hover, 180, mx, my);
    }

    @Override
    public void tick() {
        // The screen closes itself once the 1700 stamp ease has run out after a sealed reply.
        if (sealedAt != 0 && UiFx.ease(sealedAt, 1700) >= 1) onClose();
    }

    private void paper(GuiGraphicsExtractor g) {
        g.fill(px, py, px + pw, py + ph, PAPER);
        // Darkened strips along the left and right edges.
        for (int i = 0; i < 10; i++) {
            // The ten strips are 2 px wide, 20 px per side. Their alpha falls from 12 at the edge
            // to 3 inward, shading the paper toward both edges.
            int c = ((12 - i) << 24) | 0x008a6a3a;
            g.fill(px + i * 2, py, px + i * 2 + 2, py + ph, c);
            g.fill(px + pw - i * 2 - 2, py, px + pw - i * 2, py + ph, c);
        }
        // Fibers are stored relative to the sheet, so they move with px and py.
        for (int[] f : fibers) g.fill(px + f[0], py + f[1], px + f[0] + f[2], py + f[1] + f[3], f[4]);
        g.fill(px, py, px + pw, py + BORDER, SILK);
        g.fill(px, py + BORDER, px + pw, py + BORDER + 1, SILK_GOLD);
        g.fill(px, py + ph - BORDER, px + pw, py + ph, SILK);
        g.fill(px, py + ph - BORDER - 1, px + pw, py + ph - BORDER, SILK_GOLD);
    }

    private void head(GuiGraphicsExtractor g) {
        int x = px + MARGIN + 2;
        int y = py + BORDER + 7;
        Component title = this.title.copy().withStyle(ChatFormatting.BOLD);
        g.text(font, title, x, y, INK, false);
        InkPaper.brush(g, x, y + 11, Math.max(70, font.width(title) + 12));
        // Below baihui 1 the header shows the shut line in place of the baihui and budget figures.
        Component line = offer.baihui() < 1
                ? Component.translatable("murimcraft.create.head_shut")
                : Component.translatable("murimcraft.create.head", offer.baihui(), num(offer.budget()));
        g.text(font, line, x + font.width(title) + 18, y, INK_SOFT, false);
        InkPaper.seal(g, font, px + pw - MARGIN - 16, py + BORDER + 4, "自創");

        // The header rule and the two column dividers.
        int top = top() - 3;
        int bottom = bottom() + 2;
        // The header rule stops 22 px short of the right margin, where the seal mark sits.
        g.fill(px + MARGIN, top, px + pw - MARGIN - 22, top + 1, RULE);
        // Each divider is centred in its gap between columns.
        g.fill(centreX() - GAP / 2, top, centreX() - GAP / 2 + 1, bottom, RULE);
        g.fill(rightX() - GAP / 2, top, rightX() - GAP / 2 + 1, bottom, RULE);
    }

    /** A column heading with the stroke of vermilion under it. */
    private int header(GuiGraphicsExtractor g, String key, int x, int y, int w) {
        Component text = Component.translatable(key);
        g.text(font, text, x, y, INK, false);
        g.fill(x, y + 10, x + w, y + 11, INK_FAINT);
        g.fill(x, y + 10, x + 6, y + 11, VERMILION);
        // Callers continue 14 px below the heading's top: 10 of text, the rule, and a little air.
        return y + 14;
    }

    // ---- the left column: what you know ----

    private void insights(GuiGraphicsExtractor g, int mx, int my) {
        int x = leftX();
        int w = leftW();
        header(g, "murimcraft.create.insights", x, top(), w);

        List<Piece> pieces = offer.pieces();
        if (pieces.isEmpty()) {
            wrap(g, Component.translatable("murimcraft.create.none"), x, listTop() + 2, w, INK_SOFT, 6);
            return;
        }
        // The scroll is clamped here because a new offer or a resize can shrink the list under the
        // stored value.
        scroll = Math.clamp(scroll, 0, maxScroll());
        int y = listTop();
        for (int i = scroll; i < Math.min(pieces.size(), scroll + listRows()); i++) {
            Piece p = pieces.get(i);
            boolean on = slots.contains(p.id());
            boolean over = GuiStyle.inside(mx, my, x, y, w, ROW);
            if (on) g.fill(x, y, x + w, y + ROW, WASH_ON);
            else if (over) g.fill(x, y, x + w, y + ROW, WASH);
            elementDot(g, x + 2, y + 3, p.element());
            String formLabel = I18n.get("murimcraft.create.form." + p.form().toLowerCase(Locale.ROOT));
            int fw = font.width(formLabel);
            // The piece name is trimmed to the width left after the right-aligned form label, the
            // dot and the padding.
            String label = GuiStyle.fit(font, Moves.name(p.id()).getString(), w - fw - 16);
            g.text(font, Component.literal(label), x + 9, y + 2, on ? VERMILION : INK, false);
            g.text(font, Component.literal(formLabel), x + w - fw - 1, y + 2, INK_SOFT, false);
            Identifier id = p.id();
            // Clicking a row toggles it, the same as the × in the middle column.
            hits.add(new Hit(x, y, w, ROW, () -> toggle(id), pieceTip(p)));
            if (over) hover = pieceTip(p);
            y += ROW;
        }
        // The chevrons show only when there are rows above or below the visible window.
        if (scroll > 0) InkPaper.chevron(g, x + w / 2, listTop() - 3, false);
        if (scroll < maxScroll()) InkPaper.chevron(g, x + w / 2, y + 1, true);

        Component count = Component.translatable("murimcraft.create.slots_used",
                slots.size(), 5);
        g.text(font, count, x, bottom() - 9, INK_SOFT, false);
    }

    private Component pieceTip(Piece p) {
        Component element = p.element().isEmpty()
                ? Component.translatable("murimcraft.create.element.none")
                : Component.translatable("murimcraft.create.element." + p.element().toLowerCase(Locale.ROOT));
        // NONE is left out of the listed effects; with none left the tip says so.
        List<String> open = p.effects().stream()
                .filter(e -> !e.equals("NONE"))
                .map(e -> I18n.get("murimcraft.create.effect." + e.toLowerCase(Locale.ROOT)))
                .toList();
        return Component.translatable("murimcraft.create.piece_tip",
                Moves.name(p.id()),
                Component.translatable("murimcraft.create.form." + p.form().toLowerCase(Locale.ROOT)),
                element, num(p.damage()), num(p.maxSize()), num(p.qi()),
                open.isEmpty() ? Component.translatable("murimcraft.create.effects_none")
                        : Component.literal(String.join(", ", open)));
    }

    private static void elementDot(GuiGraphicsExtractor g, int x, int y, String element) {
        // Unknown or empty elements fall back to the last colour, so a dot is always drawn.
        int c = switch (element) {
            case "WOOD" -> 0xff3f8a4e;
            case "FIRE" -> 0xffc8402a;
            case "EARTH" -> 0xffa8823a;
            case "METAL" -> 0xff8c8c96;
            case "WATER" -> 0xff3a6ea8;
            default -> 0xffb8aa90;
        };
        // Two overlapping rectangles make a 5×5 dot with its corners cut.
        g.fill(x + 1, y, x + 4, y + 5, c);
        g.fill(x, y + 1, x + 5, y + 4, c);
    }

    // ---- the middle column: what it becomes ----

    private void scrollColumn(GuiGraphicsExtractor g, int mx, int my) {
        int x = centreX();
        int w = centreW();
        int y = header(g, "murimcraft.create.scroll", x, top(), w);

        // All five slots are drawn: picked ones by name, with a remove hit, and empty ones as a
        // dotted line.
        for (int i = 0; i < 5; i++) {
            g.text(font, Component.literal(NUMERALS[i]), x, y + 1,
                    i < slots.size() ? VERMILION : SHUT, false);
            if (i < slots.size()) {
                Identifier id = slots.get(i);
                Piece p = byId.get(id);
                boolean over = GuiStyle.inside(mx, my, x + 12, y, w - 12, ROW);
                if (over) g.fill(x + 11, y, x + w, y + ROW, WASH);
                g.text(font, Component.literal(GuiStyle.fit(font, Moves.name(id).getString(), w - 26)),
                        x + 13, y + 1, p.form().equals(form) ? INK : INK_SOFT, false);
                g.text(font, Component.literal("×"), x + w - 7, y + 1, over ? VERMILION : INK_SOFT, false);
                hits.add(new Hit(x + 12, y, w - 12, ROW, () -> toggle(id), null));
                if (over) hover = Component.translatable("murimcraft.create.slot_tip");
            } else {
                for (int d = x + 13; d < x + w - 4; d += 4)
                    g.fill(d, y + 7, d + 2, y + 8, INK_FAINT);
            }
            y += ROW;
        }
        y += 3;

        // Without picks there is nothing to choose, so the column ends with a hint.
        if (slots.isEmpty()) {
            wrap(g, Component.translatable("murimcraft.create.hint"), x, y + 4, w, INK_SOFT, 5);
            return;
        }

        // Locked forms are drawn but get no hit; choosing a form runs settle, since reach's
        // ceiling depends on the form.
        y = chips(g, mx, my, "murimcraft.create.form", x, y, w, forms(), form,
                f -> formOpen(f),
                f -> "murimcraft.create.form." + f.toLowerCase(Locale.ROOT),
                f -> formOpen(f)
                        ? Component.translatable("murimcraft.create.form_tip")
                        : Component.translatable("murimcraft.create.locked", 7),
                f -> { form = f; settle(); });

        List<String> effects = effects();
        y = chips(g, mx, my, "murimcraft.create.effect", x, y, w, effects, effect,
                e -> true,
                e -> "murimcraft.create.effect." + e.toLowerCase(Locale.ROOT),
                e -> Component.translatable("murimcraft.create.effect_tip",
                        Component.translatable("murimcraft.create.effect."
                                + e.toLowerCase(Locale.ROOT) + ".desc"),
                        factor(CreatedArt.Effect.valueOf(e).factor())),
                e -> { effect = e; refreshNames(); });
        // A single effect means only NONE is on offer, so a note explains why the row is empty.
        if (effects.size() == 1) {
            g.text(font, Component.translatable("murimcraft.create.effect_shut"), x + LABEL, y - 1, SHUT, false);
            y += 9;
        }
        y += 2;

        y = slider(g, mx, my, 1, "murimcraft.create.force", x, y, w,
                damage, 0.1f, damageMax(), num(damage));
        y = slider(g, mx, my, 2, "murimcraft.create.reach", x, y, w,
                size, 0, maxSize(), num(size) + " / " + num(maxSize()));
        y = swatches(g, mx, my, x, y, w);
        looks(g, mx, my, x, y, w);
    }

    private int chips(GuiGraphicsExtractor g, int mx, int my, String label, int x, int y, int w,
                      List<String> values, @Nullable String chosen, Predicate<String> open,
                      Function<String, String> key,
                      Function<String, Component> tip, Pick pick) {
        g.text(font, Component.translatable(label), x, y + 2, INK_SOFT, false);
        int cx = x + LABEL;
        int cy = y;
        for (String v : values) {
            String text = I18n.get(key.apply(v));
            int cw = font.width(text) + 6;
            // A chip that would overrun the column wraps to a new line, unless it is already first
            // on its line, so an over-wide chip still gets drawn.
            if (cx + cw > x + w && cx > x + LABEL) {
                cx = x + LABEL;
                cy += ROW + 1;
            }
            boolean on = v.equals(chosen);
            boolean ok = open.test(v);
            boolean over = GuiStyle.inside(mx, my, cx, cy, cw, ROW);
            chip(g, text, cx, cy, cw, on, ok, over);
            if (ok) hits.add(new Hit(cx, cy, cw, ROW, () -> pick.pick(v), null));
            if (over) hover = tip.apply(v);
            cx += cw + 3;
        }
        // Returns the y below the last chip line, so wrapped rows push later controls down.
        return cy + ROW + 3;
    }

    private void chip(GuiGraphicsExtractor g, String text, int x, int y, int w,
                      boolean on, boolean open, boolean over) {
        // The chosen chip is filled vermilion; the others get an underline, faint when locked and
        // darkened on hover.
        if (on) {
            g.fill(x, y, x + w, y + ROW, VERMILION);
            g.fill(x, y, x + w, y + 1, 0xffc9483a);
        } else {
            g.fill(x, y + ROW - 1, x + w, y + ROW, open ? (over ? INK : INK_SOFT) : INK_FAINT);
            if (over && open) g.fill(x, y, x + w, y + ROW - 1, WASH);
        }
        g.text(font, Component.literal(text), x + 3, y + 2,
                on ? 0xfff6e2d4 : open ? INK : SHUT, false);
    }

    private int slider(GuiGraphicsExtractor g, int mx, int my, int which, String label,
                       int x, int y, int w, float value, float min, float max, String shown) {
        g.text(font, Component.translatable(label), x, y + 1, INK_SOFT, false);
        g.text(font, Component.literal(shown), x + w - font.width(shown), y + 1, INK, false);
        int tx = x + LABEL;
        int tw = w - LABEL - font.width(shown) - 8;
        int ty = y + 4;
        // A collapsed range puts the knob at the left end and avoids dividing by zero.
        float f = max <= min ? 0f : Math.clamp((value - min) / (max - min), 0f, 1f);
        int kx = tx + Math.round(tw * f);
        g.fill(tx, ty, tx + tw, ty + 1, INK_FAINT);
        g.fill(tx, ty - 1, kx, ty + 1, INK);
        // The knob, lit while hovered or dragged.
        boolean over = GuiStyle.inside(mx, my, tx - 3, y, tw + 6, 10) || dragging == which;
        g.fill(kx - 2, ty - 3, kx + 3, ty + 4, over ? 0xffc9483a : VERMILION);
        g.fill(kx - 1, ty - 2, kx + 2, ty + 3, over ? VERMILION : 0xffc9483a);
        // lastX is set in mouseClicked before this action runs, so pressing the track moves the
        // knob straight to the click.
        hits.add(new Hit(tx - 3, y, tw + 6, 10, () -> { dragging = which; drag(lastX); }, null));
        // The track geometry is stored per slider so that drag() can map later mouse x values
        // without redrawing.
        sliders[which] = new int[]{tx, tw};
        // The slider tip is shown only when nothing is being dragged.
        if (over && dragging == 0) hover = Component.translatable(label + "_tip");
        return y + ROW + 2;
    }

    /** Slider geometry for dragging, captured the frame the knob was drawn. */
    private final int[][] sliders = new int[3][];
    private double lastX;

    private void drag(double mouseX) {
        int[] s = sliders[dragging];
        if (s == null) return;
        // Mouse x becomes a 0–1 share of the track; the width floor of 1 keeps a degenerate track
        // from dividing by zero.
        float f = (float) Math.clamp((mouseX - s[0]) / Math.max(1, s[1]), 0, 1);
        if (dragging == 1)
            damage = Math.round((0.1f + f * (damageMax() - 0.1f)) * 100) / 100f;
        else if (dragging == 2)
            size = Math.round(f * maxSize() * 10) / 10f;
    }

    private int swatches(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w) {
        g.text(font, Component.translatable("murimcraft.create.colour"), x, y + 2, INK_SOFT, false);
        int sx = x + LABEL;
        // Swatches are up to 12 px apart and shrink so all ten fit beside the label.
        int step = Math.min(12, (w - LABEL) / COLOURS.length);
        for (int i = 0; i < COLOURS.length; i++) {
            int bx = sx + i * step;
            boolean over = GuiStyle.inside(mx, my, bx, y + 1, step - 2, 9);
            if (i == colour) g.fill(bx - 1, y, bx + step - 1, y + ROW, VERMILION);
            g.fill(bx, y + 1, bx + step - 2, y + 10, 0xff170c05);
            g.fill(bx + 1, y + 2, bx + step - 3, y + 9, 0xff000000 | COLOURS[i]);
            int idx = i;
            hits.add(new Hit(bx, y + 1, step - 2, 9, () -> { colour = idx; refreshNames(); }, null));
            if (over)
                hover = Component.translatable("murimcraft.create.colour_tip",
                        Component.literal(I18n.get("murimcraft.create.word.colour." + COLOUR_IDS[idx])
                                .split("\\|")[0]));
        }
        return y + ROW + 3;
    }

    private void looks(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w) {
        g.text(font, Component.translatable("murimcraft.create.look"), x, y + 2, INK_SOFT, false);
        boolean open = fxOpen();
        int cx = x + LABEL;
        int cy = y;
        for (Fx f : offer.fx()) {
            String text = I18n.get("murimcraft.create.fx." + f.kind());
            int cw = font.width(text) + 6;
            if (cx + cw > x + w && cx > x + LABEL) {
                cx = x + LABEL;
                cy += ROW + 1;
            }
            // A look shows as chosen only while looks are unlocked, matching what seal sends.
            boolean on = open && fx.contains(f.id());
            boolean over = GuiStyle.inside(mx, my, cx, cy, cw, ROW);
            chip(g, text, cx, cy, cw, on, open, over);
            Identifier id = f.id();
            if (open) hits.add(new Hit(cx, cy, cw, ROW, () -> {
                // A click flips the look's membership in fx.
                if (!fx.remove(id)) fx.add(id);
                refreshNames();
            }, null));
            if (over) hover = open ? Component.translatable("murimcraft.create.look_tip")
                    : Component.translatable("murimcraft.create.locked", 4);
            cx += cw + 3;
        }
        if (!open) {
            g.text(font, Component.translatable("murimcraft.create.locked", 4),
                    x + LABEL, cy + ROW + 2, SHUT, false);
        }
    }

    // ---- the right margin: what it costs ----

    private void cost(GuiGraphicsExtractor g, int mx, int my) {
        int x = rightX();
        int w = rightW();
        int y = header(g, "murimcraft.create.cost", x, top(), w);

        // The budget bar: the limit sits at four fifths of its width.
        float limit = offer.budget();
        // With no picks power shows 0, since power() would still price the leftover sliders.
        float power = slots.isEmpty() ? 0 : power();
        boolean over = power > limit + 1e-3f;
        Component sum = Component.literal(num(power) + " / " + num(limit));
        int bw = w - font.width(sum) - 6;
        // The limit mark sits at 80% of the bar, and power equal to the limit fills exactly to it.
        // At bw 100 and 1.5× the limit, fill is 120, capped at 100, red from 80 to 100.
        int line = Math.round(bw * 0.80f);
        // A zero or negative budget gives no fill, which avoids a division by zero.
        float scale = limit <= 0 ? 0 : power / limit;
        int fill = Math.min(bw, Math.round(line * scale));
        g.fill(x, y, x + bw, y + 7, 0x1e231a12);
        g.fill(x, y + 6, x + bw, y + 7, INK_FAINT);
        if (fill > 0) {
            g.fill(x, y + 1, x + Math.min(fill, line), y + 6, JADE);
            g.fill(x, y + 1, x + Math.min(fill, line), y + 2, JADE_LIGHT);
            if (fill > line) g.fill(x + line, y + 1, x + fill, y + 6, VERMILION);
        }
        g.fill(x + line, y - 2, x + line + 1, y + 9, INK);
        if (GuiStyle.inside(mx, my, x, y - 2, bw, ROW))
            hover = Component.translatable("murimcraft.create.budget_tip",
                    num(power), num(limit));
        g.text(font, sum, x + w - font.width(sum), y - 1, over ? VERMILION : INK, false);
        y += ROW;

        // The factors, and which number is holding the string taut.
        float reachF = 1 + size / 40f;
        float effF = effectValue().factor();
        boolean forceHeavy = damage >= reachF && damage >= effF;
        boolean reachHeavy = !forceHeavy && reachF >= effF;
        factorLine(g, x, y, w, "murimcraft.create.force", factor(damage), over && forceHeavy);
        factorLine(g, x, y + 10, w, "murimcraft.create.reach", factor(reachF), over && reachHeavy);
        factorLine(g, x, y + 20, w, "murimcraft.create.effect", factor(effF),
                over && !forceHeavy && !reachHeavy);
        y += 32;

        // What the seal spends of your body.
        float qiHave = minecraft != null && minecraft.player != null
                ? MurimAttachments.get(minecraft.player).qi() : 0;
        // The qi line is marked lacking only once something is picked.
        billLine(g, x, y, w, "murimcraft.create.bill_qi", num(qiCost()), num(qiHave),
                !slots.isEmpty() && qiHave < qiCost());
        billLine(g, x, y + 10, w, "murimcraft.create.bill_insight",
                num(40f), num(offer.insight()), offer.insight() < 40f);
        y = nameY() - 10;

        // The name label, and the reroll link.
        g.text(font, Component.translatable("murimcraft.create.name_label"), x, y, INK_SOFT, false);
        Component again = Component.translatable("murimcraft.create.names_again");
        int ax = x + w - font.width(again);
        boolean againOver = GuiStyle.inside(mx, my, ax - 2, y - 1, font.width(again) + 4, 10);
        // The reroll link exists only with picks, since suggestions are empty without a form.
        if (!slots.isEmpty()) {
            g.text(font, again, ax, y, againOver ? VERMILION : INK_SOFT, false);
            hits.add(new Hit(ax - 2, y - 1, font.width(again) + 4, 10, () -> {
                nameSeed++;
                refreshNames();
            }, null));
            if (againOver) hover = Component.translatable("murimcraft.create.names_again_tip");
        }
        y = nameY();
        g.fill(x, y + 12, x + w, y + 13, INK_SOFT);
        y += 16;

        // Suggestions under the rule: click one to take it as the name.
        for (String s : suggestions) {
            boolean o = GuiStyle.inside(mx, my, x, y - 1, w, 10);
            g.text(font, Component.literal("› " + GuiStyle.fit(font, s, w - 10)),
                    x + 2, y, o ? VERMILION : INK_SOFT, false);
            // Taking a suggestion also sets typed, so the name survives before the box exists.
            hits.add(new Hit(x, y - 1, w, 10, () -> { if (name != null) name.setValue(s); typed = s; }, null));
            y += 10;
        }

        // The secret checkbox.
        y = Math.max(y, nameY() + 16 + 30) + 2;
        boolean so = GuiStyle.inside(mx, my, x, y, w, 10);
        g.fill(x, y + 1, x + 7, y + 8, so ? INK : INK_SOFT);
        g.fill(x + 1, y + 2, x + 6, y + 7, PAPER);
        if (secret) g.fill(x + 2, y + 3, x + 5, y + 6, VERMILION);
        g.text(font, Component.translatable("murimcraft.create.secret_box"), x + 11, y, INK, false);
        hits.add(new Hit(x, y, w, 10, () -> secret = !secret, null));
        if (so) hover = Component.translatable("murimcraft.create.secret_tip");
        y += 14;

        List<Component> why = refusals();
        int sealH = 18;
        int sealY = bottom() - sealH;
        int ry = y;
        // The latest notice shows for its 6000 ease, up to three lines, ahead of the refusals.
        if (notice != null && UiFx.ease(noticeAt, 6000) < 1)
            ry = wrap(g, notice, x, ry, w, VERMILION, 3);
        for (Component c : why) {
            // Refusal lines stop 10 px above the seal button instead of overlapping it.
            if (ry > sealY - 10) break;
            ry = wrap(g, Component.literal("· ").append(c), x, ry, w, VERMILION, 2);
        }

        // The button is live only with no refusals and no draft in flight; its hit exists only
        // then.
        boolean ready = why.isEmpty() && sentAt == 0;
        boolean sealOver = ready && GuiStyle.inside(mx, my, x, sealY, w, sealH);
        sealButton(g, x, sealY, w, sealH, ready, sealOver);
        if (ready) hits.add(new Hit(x, sealY, w, sealH, this::seal, null));
        if (sealOver)
            hover = Component.translatable("murimcraft.create.seal_tip",
                    num(qiCost()), num(40f));
    }

    private void factorLine(GuiGraphicsExtractor g, int x, int y, int w, String key, String value, boolean heavy) {
        g.text(font, Component.translatable(key), x + 6, y, heavy ? VERMILION : INK_SOFT, false);
        g.text(font, Component.literal(value), x + w - font.width(value) - 1, y, heavy ? VERMILION : INK, false);
        g.fill(x + 1, y + 3, x + 3, y + 5, heavy ? VERMILION : INK_FAINT);
    }

    private void billLine(GuiGraphicsExtractor g, int x, int y, int w, String key,
                          String cost, String have, boolean lacking) {
        g.text(font, Component.translatable(key, cost), x, y, lacking ? VERMILION : INK, false);
        Component held = Component.translatable("murimcraft.create.held", have);
        g.text(font, held, x + w - font.width(held) - 1, y, INK_SOFT, false);
    }

    private void sealButton(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean ready, boolean over) {
        int edge = ready ? VERMILION : SHUT;
        int fill = ready ? (over ? 0xffc9483a : VERMILION) : 0xffd8ccb2;
        g.fill(x, y, x + w, y + h, edge);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, ready ? 0xffc9483a : 0xffe4d6b4);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, fill);
        // The seal glyph beside the label.
        Component word = sentAt != 0 ? Component.translatable("murimcraft.create.sealing")
                : Component.translatable("murimcraft.create.seal");
        Component glyph = Component.literal("封");
        int tw = font.width(word) + font.width(glyph) + 6;
        int tx = x + (w - tw) / 2;
        // Text stays light while a draft is in flight, even though the button is not ready.
        int text = !ready && sentAt == 0 ? SHUT : 0xfff6e2d4;
        g.text(font, glyph, tx, y + (h - 8) / 2, text, false);
        g.text(font, word, tx + font.width(glyph) + 6, y + (h - 8) / 2, text, false);
    }

    // ---- sealed paper ----

    private void stamp(GuiGraphicsExtractor g) {
        float t = UiFx.ease(sealedAt, 1100);
        // The page flashes gold, then the stamp lands.
        int cx = px + pw / 2;
        int cy = py + ph / 2;
        // The glow rises and falls as a triangle over t: 0 at t = 0, 112 at t = 0.5, 0 at t = 1.
        int glow = Math.round(112 * (1 - Math.abs(t * 2 - 1)));
        for (int i = 0; i < 14; i++) {
            // Fourteen bands widen by 9 px each with 5 less alpha, and overlap to brighten the
            // centre most.
            int w = 8 + i * 9;
            int a = Math.max(0, glow - i * 5);
            g.fill(cx - w, py, cx + w, py + ph, (a << 24) | 0x00f2dca0);
        }
        // A paper-coloured wash rises over the page.
        g.fill(px, py, px + pw, py + ph, Math.round(80 * t) << 24 | 0x00efe5cb);

        Component nameText = Component.literal(sealedName).withStyle(ChatFormatting.BOLD);
        int nw = font.width(nameText) + 20;
        int nh = 26;
        // The stamp shrinks from 1.6× to 1× by t ≈ 0.71 (1/1.4), then holds; it is scaled about
        // the sheet centre.
        float s = 1.6f - 0.6f * Math.min(1, t * 1.4f);
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(s, s);
        g.fill(-nw / 2, -nh / 2, nw / 2, nh / 2, VERMILION);
        g.fill(-nw / 2 + 2, -nh / 2 + 2, nw / 2 - 2, nh / 2 - 2, 0xffc9483a);
        g.fill(-nw / 2 + 3, -nh / 2 + 3, nw / 2 - 3, nh / 2 - 3, VERMILION);
        g.text(font, nameText, -font.width(nameText) / 2, -9, 0xfff6e2d4, false);
        Component sub = Component.translatable("murimcraft.create.sealed_stamp");
        g.text(font, sub, -font.width(sub) / 2, 2, 0xfff0c8b8, false);
        g.pose().popMatrix();
    }

    private void nameHint(GuiGraphicsExtractor g) {
        // The placeholder appears only while the visible box is empty and unfocused.
        if (name == null || !name.visible || !name.getValue().isEmpty() || name.isFocused()) return;
        g.text(font, Component.translatable("murimcraft.create.name_hint"),
                name.getX(), name.getY(), SHUT, false);
    }

    /** Wrapped text, returning the next free y. */
    private int wrap(GuiGraphicsExtractor g, Component text, int x, int y, int w, int color, int maxLines) {
        // Lines are 9 px apart; text beyond maxLines is dropped; one extra pixel follows.
        List<FormattedCharSequence> lines = font.split(text, w);
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            g.text(font, lines.get(i), x, y, color, false);
            y += 9;
        }
        return y + 1;
    }

    // ---- input ----

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Once sealed, every click is swallowed while the stamp plays.
        if (sealedAt != 0) return true;
        // Widgets, here the name box, get the click first.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (event.button() != 1) return false;
        // The name box keeps focus only when the click lands on it.
        if (name != null) name.setFocused(GuiStyle.inside((int) event.x(), (int) event.y(),
                name.getX() - 2, name.getY() - 2, name.getWidth() + 4, 14));
        lastX = event.x();
        // Hits are tested in the order they were drawn, and only the first hit under the pointer
        // runs.
        for (Hit h : List.copyOf(hits)) {
            if (GuiStyle.inside((int) event.x(), (int) event.y(), h.x(), h.y(), h.w(), h.h())) {
                h.click().run();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // While a knob is held, drag events follow the pointer's x even outside the track.
        if (dragging != 0) {
            drag(event.x());
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragging != 0) {
            // Releasing ends the drag and rebuilds suggestions.
            dragging = 0;
            refreshNames();
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Only the visible list area scrolls; each notch moves one row, whatever its size.
        if (GuiStyle.inside((int) x, (int) y, leftX(), listTop(), leftW(), listRows() * ROW)) {
            scroll = Math.clamp(scroll - (int) Math.signum(scrollY), 0, maxScroll());
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    static String num(float v) {
        // Values under 100 get one decimal, larger ones none: 12.34 → "12.3", 123.4 → "123".
        return String.format(Locale.ROOT, v >= 100 ? "%.0f" : "%.1f", v);
    }

    static String factor(float v) {
        // The factor has two decimals behind a times sign, such as ×1.25.
        return String.format(Locale.ROOT, "×%.2f", v);
    }

    static String pct(float cut) {
        // Rounds up and never shows less than 1%: 0.251 → "26%", 0.001 → "1%".
        return String.format(Locale.ROOT, "%d%%", Math.max(1, (int) Math.ceil(cut * 100)));
    }

    /** Fills the page with a fixed draft for capture runs. */
    private void captureFill(String id) {
        // Picks the first three offered pieces, then the first non-NONE effect and colour index 3.
        for (Piece p : offer.pieces()) {
            if (slots.size() >= 3) break;
            toggle(p.id());
        }
        effects().stream().filter(e -> !e.equals("NONE")).findFirst().ifPresent(e -> effect = e);
        colour = 3;
        // Flower and trail looks are added only when looks are unlocked.
        if (fxOpen()) offer.fx().stream()
                .filter(f -> f.kind().equals("flower") || f.kind().equals("trail"))
                .forEach(f -> fx.add(f.id()));
        settle();
        fit();
        // An id containing "+over" pushes force 1.4× past the fitted value, up to damageMax(), to
        // show the page over budget.
        if (id.contains("+over")) damage = Math.min(damageMax(), damage * 1.4f);
        if (!suggestions.isEmpty() && name != null) name.setValue(suggestions.getFirst());
        // Any notice raised by the scripted toggles is cleared.
        notice = null;
    }
}
