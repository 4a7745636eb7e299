/*
 * Runs multi-step tales read from the JIANGHU_TALE registry, with each player's progress kept as a
 * TaleLog row holding its stage, status, places, path and notes. start draws the tale's places,
 * records the row and hands it to enter, which either closes the tale on an ending, parks the row
 * in CHOICE for a figure to settle, or issues an errand quest tagged with the GIVER prefix. Errand
 * outcomes come back through ended, spoken choices through choose and advance, and duels through
 * dueled; each of these writes the row and then calls enter again. A once-per-second server tick
 * keeps figures standing for pending choices and sends lantern flares for guided quests, and the
 * static REFUSED map spaces out refusal lines.
 */
package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.crime.CaptainDuel;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.forge.ouyezi.OuYezi;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.mission.SectMissions;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.talk.Talk;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/** Jianghu tales. registers the journal; the client opens it through {@link JianghuTale#openJournal}. */
public final class Tales {
    private Tales() {
    }

    /**
     * wires everything up: the tale log and item registry on the mod bus, the tick listener on the
     * game bus, and the two talk options. the items only exist once ITEMS is attached here.
     */
    static void register(IEventBus bus) {
        TaleLog.register(bus);
        ITEMS.register(bus);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // runs once every 20 server ticks, on the ticks whose count leaves 7 after dividing by
            // 20. the loop walks a copy of the player list, so the list can change while figures
            // spawn without breaking the iteration.
            if (e.getServer().getTickCount() % 20 != 7) return;
            for (ServerPlayer p : java.util.List.copyOf(e.getServer().getPlayerList().getPlayers())) {
                figures(p);
                guide(p);
            }
        });
        // the choice line is shown only when this npc is the figure some CHOICE row is waiting on,
        // and not while the player is in a captain duel. its label is the step's "word." key under
        // the tale's prefix.
        TalkOptions.register(TalkOption.labelled("tale_word", 5,
                (n, p) -> waiting(n, p) != null && !CaptainDuel.inDuel(p),
                (n, p) -> {
                    TaleLog.Row r = waiting(n, p);
                    return r == null ? Component.empty()
                            : Component.translatable(JianghuTale.prefix(r.tale()) + "word." + r.stage());
                }, Tales::word));
        // the tale hub is offered only by a non-warrior sect villager who is not held captive, and
        // only when there is a tale to offer or an open tale errand to redo.
        TalkOptions.register(TalkOption.of("tales", 27,
                (n, p) -> n instanceof SectVillager v && !v.isWarrior() && !Contracts.captive(n)
                        && (!hooks(n, p).isEmpty() || !underway(n, p).isEmpty()), Tales::hub));
    }

    /**
     * must stay above the item fields. static fields are set in textual order and those fields
     * call ITEMS.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("murimcraft");

    /** the hand-held record. right-click opens the journal. */
    public static final DeferredItem<Item> JOURNAL = ITEMS.registerItem("jianghu_journal",
            Journal::new, p -> p.stacksTo(1));
    /**
     * only the client opens the screen, but both sides return SUCCESS so the use counts as
     * handled.
     */
    static final class Journal extends Item {
        Journal(Properties p) {
            super(p);
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            if (level.isClientSide()) JianghuTale.openJournal.run();
            return InteractionResult.SUCCESS;
        }
    }

    public static final DeferredItem<Item> CRANE_PENNANT = ITEMS.registerSimpleItem(
            "crane_pennant", p -> p.stacksTo(1));
    public static final DeferredItem<Item> CLEAR_MIRROR = ITEMS.registerSimpleItem(
            "clear_mirror_plaque", p -> p.stacksTo(1));
    public static final DeferredItem<Item> BEGGARS_KNOT = ITEMS.registerSimpleItem(
            "beggars_knot", p -> p.stacksTo(1));
    /**
     * prefix of the giver string on every quest a tale issues. enter builds the giver as this plus
     * the tale id's path, and owns and the quest lookup by giver both depend on that shape.
     */
    public static final String GIVER = "tale:";

    /** a tale's own quests. */
    public static boolean owns(Quest q) {
        // a quest belongs to a tale exactly when its giver starts with GIVER, whichever tale that
        // is.
        return q.giver().startsWith(GIVER);
    }

    /**
     * null when the registry is absent or has no entry with this id. drafts are still returned
     * here, so callers that care check draft() themselves.
     */
    static @Nullable JianghuTale tale(ServerLevel level, Identifier id) {
        return level.registryAccess().lookup(MurimRegistries.JIANGHU_TALE)
                .flatMap(r -> r.getOptional(id)).orElse(null);
    }

    /** every tale that isn't a draft, by order and then id. */
    static List<Map.Entry<Identifier, JianghuTale>> tales(ServerLevel level) {
        // ties in order are broken by the id's full string, so the list, and the hub menu built
        // from it, keeps a stable order.
        List<Map.Entry<Identifier, JianghuTale>> out = new ArrayList<>();
        level.registryAccess().lookup(MurimRegistries.JIANGHU_TALE).ifPresent(r -> {
            r.listElements().forEach(ref -> {
                if (!ref.value().draft()) out.add(Map.entry(ref.key().identifier(), ref.value()));
            });
        });
        out.sort(Comparator.comparingInt((Map.Entry<Identifier, JianghuTale> e) -> e.getValue().order())
                .thenComparing(e -> e.getKey().toString()));
        return out;
    }

    /** the nearest holding within 192 blocks of this spot, or null. */
    static @Nullable Holding holdingNear(ServerLevel level, BlockPos at) {
        Holding best = null;
        // starts at 192 squared, so only holdings strictly closer than 192 blocks on the
        // horizontal plane can win; height is ignored. squared distances are compared to skip the
        // root. a holding 100 east and 150 south gives 10000 + 22500 = 32500, under 36864, so it
        // counts.
        double bestD = 192.0 * 192.0;
        for (Holding h : RealmLedger.get(level.getServer()).holdings()) {
            double dx = h.x - at.getX(), dz = h.z - at.getZ();
            double d = dx * dx + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = h;
            }
        }
        return best;
    }

    /**
     * what start reports. STARTED is a fresh row, RESUMED a FAILED row entered again, UNKNOWN a
     * missing or draft tale, TOLD a finished one, BUSY a row in any other status, and NO_PLACE a
     * tale whose slots could not all be filled.
     */
    public enum Start {
        STARTED,
        RESUMED,
        UNKNOWN,
        TOLD,
        BUSY,
        NO_PLACE
    }

    /** take up a tale. pass {@code places} to use addresses already chosen instead of drawing new ones. */
    public static Start start(ServerPlayer player, Holding h, Identifier id, @Nullable Map<String, QuestPlace> places) {
        ServerLevel level = player.level();
        JianghuTale t = tale(level, id);
        if (t == null || t.draft()) return Start.UNKNOWN;
        // an existing row decides the result before any places are drawn, so a resumed tale keeps
        // the places it first drew and ignores the places argument.
        TaleLog.Row old = TaleLog.get(player).row(id).orElse(null);
        if (old != null) {
            if (old.status() == TaleLog.Status.DONE) return Start.TOLD;
            if (old.status() != TaleLog.Status.FAILED) return Start.BUSY;
            // a failed tale picks up at the step where it fell
            say(player, Component.translatable("murimcraft.tale.resumed", title(id))
                    .withStyle(ChatFormatting.GOLD));
            // goes back to the stage stored on the failed row, not to the tale's first step.
            enter(player, old, old.stage());
            return Start.RESUMED;
        }
        // given places skip drawing entirely; otherwise a single unfilled slot ends the start
        // here, before any row is written.
        Map<String, QuestPlace> filled = places != null ? places : fill(level, h, id, t).orElse(null);
        if (filled == null) return Start.NO_PLACE;
        // stage and checkpoint both begin at the first step, with status ACTIVE, quest 0 (none
        // yet), the holding's key, the drawn places, an empty path, no ending and no notes.
        TaleLog.Row row = new TaleLog.Row(id, t.first().id(), t.first().id(),
                TaleLog.Status.ACTIVE, 0, h.id.key(), filled, java.util.List.of(), "", Map.of());
        // the row must be stored before enter runs, because enter and the quest it issues look the
        // row up again.
        TaleLog.update(player, l -> l.with(row));
        // the journal, unless they already carry one
        if (!Talk.has(player, s -> s.is(JOURNAL.get()))) {
            SectMissions.giveBesideHand(player, new ItemStack(JOURNAL.get()));
        }
        player.sendSystemMessage(Component.translatable("murimcraft.tale.begun", title(id))
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        level.playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0F, 0.8F);
        enter(player, row, t.first().id());
        return Start.STARTED;
    }

    /** draw every address a tale's slots name. empty if any slot can't be filled. */
    static Optional<Map<String, QuestPlace>> fill(ServerLevel level, Holding h, Identifier id, JianghuTale t) {
        Map<String, QuestPlace> out = new HashMap<>();
        // the TreeMap walks slots in sorted name order, so the draws happen in the same order on
        // every run whatever order the tale map has. each draw is salted with the holding key,
        // tale id and slot name.
        for (Map.Entry<String, QuestTemplate.Slot> e : new java.util.TreeMap<>(t.slots()).entrySet()) {
            QuestTemplate.Slot slot = e.getValue();
            if (slot.type().contract()) {
                // a contract slot brings the places of its lair
                Optional<Map<String, QuestPlace>> lair = Contracts.fill(level, h, e.getKey(), slot,
                        JianghuTale.identity(h.id.key(), id));
                // one lair that can't be placed empties the whole result, so start never sees a
                // partial set of places.
                if (lair.isEmpty()) return Optional.empty();
                out.putAll(lair.get());
                continue;
            }
            // slots that are neither contract nor addressed get no entry in the map.
            if (!slot.type().addressed()) continue;
            // the flag passed here is true only for RESIDENT slots.
            Optional<QuestPlace> p = QuestAddresses.get().pick(level, h, slot,
                    slot.type() == QuestTemplate.SlotType.RESIDENT, java.util.List.of(),
                    JianghuTale.salt(h.id.key(), id, e.getKey()));
            if (p.isEmpty()) return Optional.empty();
            out.put(e.getKey(), p.get());
        }
        return Optional.of(out);
    }

    /** walk the tale to a step. an errand's rules run from the step's template. an ending closes the book. */
    static void enter(ServerPlayer player, TaleLog.Row row, String target) {
        ServerLevel level = player.level();
        JianghuTale t = tale(level, row.tale());
        if (t == null) return;
        // endings are checked before steps, so an id used as both is treated as an ending.
        if (t.endings().containsKey(target)) {
            finish(player, row, t, target);
            return;
        }
        JianghuTale.Step s = t.step(target);
        if (s == null) return;
        Holding h = RealmLedger.get(level.getServer()).holdingByKey(row.holding()).orElse(null);
        // a choice step needs no holding or quest. the row waits in CHOICE with quest 0 until a
        // word, a duel or a test jump moves it on.
        if (s.choice()) {
            TaleLog.Row next = row.entering(s.id(), s.checkpoint(), TaleLog.Status.CHOICE, 0);
            TaleLog.update(player, l -> l.with(next));
            page(player, t, next, s.id());
            // open talk with the figure if they stand close by
            var figure = figure(player, next, t);
            // talk opens by itself only when the figure is within 8 blocks; figure() may also
            // spawn it on this call.
            if (figure != null && figure.distanceTo(player) <= 8.0) {
                Talk.open(player, figure);
            }
            return;
        }
        // without its holding no errand can be issued. the row still moves to the step but is
        // marked blocked with "gone".
        if (h == null) {
            TaleLog.update(player, l -> l.with(row.entering(s.id(), s.checkpoint(), TaleLog.Status.ACTIVE, 0).blocked("gone")));
            return;
        }
        // every non-choice step must name a template; orElseThrow throws if it has none.
        Identifier tid = s.template().orElseThrow();
        QuestTemplate qt = RealmQuests.template(level, tid, QuestType.GO);
        Map<String, QuestPlace> places = JianghuTale.placesFor(qt, row.places());
        QuestPlace first = TownErrands.firstPlace(qt, places);
        // contract errands carry the same holding-and-tale identity that fill passed to
        // Contracts.fill, which ties the quest to the lair drawn at start. ended later finds the
        // bound body through this cause.
        String cause = qt.contractSlot() != null ? JianghuTale.identity(row.holding(), row.tale()) : "";
        var home = RealmQuestSource.home(level, h);
        // when the template has no first place, both the target position and the settlement fall
        // back to the holding's home and name.
        QuestSpec spec = new QuestSpec(qt.type(), GIVER + row.tale().getPath(), h.faction(),
                home, h.name, first == null ? home : first.pos(),
                first == null ? h.name : first.settlement(), 1, qt.item(), QuestReward.NONE,
                cause, false, tid, places, false);
        TaleLog.Row entering = row.entering(s.id(), s.checkpoint(), TaleLog.Status.ACTIVE, 0);
        TaleLog.update(player, l -> l.with(entering)); // the step is recorded before the quest is accepted
        page(player, t, entering, s.id());
        RealmQuests.Accept a = RealmQuests.accept(player, h, player.position(), player.getYRot(), spec);
        if (a != RealmQuests.Accept.ACCEPTED) {
            // the refusal reason is kept on the row in lower case, e.g. an Accept value named BUSY
            // would be stored as "busy".
            TaleLog.update(player, l -> l.with(entering.blocked(a.name().toLowerCase(java.util.Locale.ROOT))));
            say(player, Component.translatable("murimcraft.tale.blocked", title(row.tale()))
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // the new quest is found through its giver string; 0 stands for no quest found.
        int qid = QuestLog.get(player).fromGiver(spec.giver()).map(Quest::id).orElse(0);
        // the same step is entered again, this time with the quest id, so forQuest can map the
        // quest back to this row.
        TaleLog.update(player, l -> l.with(entering.entering(s.id(), s.checkpoint(), TaleLog.Status.ACTIVE, qid)));
    }

    /** an errand under a tale just closed. move on to the step its outcome leads to, or fail the tale. quiet ends only fall back. */
    static void ended(ServerPlayer player, Quest q, RealmQuests.Outcome outcome,
                      @Nullable Component failLine, boolean quiet) {
        // quests with no tale row are ignored, which covers every quest that no tale issued.
        TaleLog.Row row = TaleLog.get(player).forQuest(q.id()).orElse(null);
        if (row == null) return;
        JianghuTale t = tale(player.level(), row.tale());
        JianghuTale.Step s = t == null ? null : t.step(row.stage());
        if (s == null) return;
        // a DONE errand with a contract slot splits on the quest's "alive" note: above 0 gives
        // "alive", otherwise "killed". DONE without a contract slot gives "done", SPARED gives
        // "spared", and any other outcome has no key and so no next step.
        String outcomeKey = switch (outcome) {
            case DONE -> RealmQuests.template(player.level(), q).contractSlot() == null
                    ? "done" : (q.state().note("alive") > 0 ? "alive" : "killed");
            case SPARED -> "spared";
            default -> null;
        };
        String next = outcomeKey == null ? null : s.after(outcomeKey);
        if (next == null) {
            // a quiet end only marks the row fallen back as "abandoned", with no messages or
            // sound. a loud end goes through fail, whose reason is the outcome's lower-cased name.
            if (quiet) TaleLog.update(player, l -> l.with(row.fellBack("abandoned")));
            else fail(player, row, outcome == RealmQuests.Outcome.SPARED ? "spared"
                    : outcome.name().toLowerCase(java.util.Locale.ROOT), failLine);
            return;
        }
        // brought in alive: the bound body is removed
        if ("alive".equals(outcomeKey)) {
            // looked up near the player by the quest's cause, the identity set in enter.
            Mob bound = Contracts.body(player.level(), q.cause(), player.blockPosition());
            if (bound != null) bound.discard();
        }
        // a plain "done" leaves no note, while alive, killed and spared are noted under the step
        // so page() can read the outcome back on the next passage.
        TaleLog.Row moved = outcomeKey.equals("done") ? row : row.noted(s.id(), outcomeKey);
        TaleLog.update(player, l -> l.with(moved));
        player.level().playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0F, 1.0F);
        enter(player, moved, next);
    }

    /** the tale falls back. it can be taken up again. */
    static void fail(ServerPlayer player, TaleLog.Row row, String why, @Nullable Component failLine) {
        // the stored row stays in the log, which is why hooks and start treat the tale as open to
        // take up again.
        TaleLog.Row back = row.fellBack(why);
        TaleLog.update(player, l -> l.with(back));
        if (failLine != null) player.sendSystemMessage(failLine.copy().withStyle(ChatFormatting.RED));
        player.sendSystemMessage(Component.translatable("murimcraft.tale.failed", title(row.tale()))
                .withStyle(ChatFormatting.RED));
        player.sendSystemMessage(Component.translatable("murimcraft.tale.failed.hint")
                .withStyle(ChatFormatting.GRAY));
        player.level().playSound(null, player.blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.6F, 0.6F);
    }

    /** the reader settles a choice with words. the duel choice is only taken by fighting. */
    public static boolean choose(ServerPlayer player, Identifier tale, String choice) {
        TaleLog.Row row = TaleLog.get(player).row(tale).orElse(null);
        JianghuTale t = row == null ? null : tale(player.level(), tale);
        JianghuTale.Step s = t == null ? null : t.step(row.stage());
        // the duel choice is refused here, so words can never take it; only dueled reaches advance
        // with it.
        if (s == null || choice.equals(s.duel())) return false;
        return advance(player, tale, choice);
    }

    private static boolean advance(ServerPlayer player, Identifier tale, String choice) {
        TaleLog.Row row = TaleLog.get(player).row(tale).orElse(null);
        JianghuTale t = row == null ? null : tale(player.level(), tale);
        // re-reads the row so a stale menu can't act on a tale that has already moved on; anything
        // but CHOICE is refused.
        if (row == null || t == null || row.status() != TaleLog.Status.CHOICE) return false;
        JianghuTale.Step s = t.step(row.stage());
        if (s == null || !s.choice() || !s.choices().contains(choice)) return false;
        // the choice is noted under the step before entering the next one, so page() can read it
        // back there.
        TaleLog.Row chosen = row.noted(s.id(), choice);
        TaleLog.update(player, l -> l.with(chosen));
        var figure = figure(player, row, t);
        // the figure found or spawned at the step's place is sent away now that its choice is
        // made.
        if (figure != null) Residents.leave(figure);
        // the next id comes from the step's map for this choice and may be another step or an
        // ending.
        enter(player, chosen, s.next().get(choice));
        return true;
    }

    private static void finish(ServerPlayer player, TaleLog.Row row, JianghuTale t, String id) {
        JianghuTale.Ending e = t.endings().get(id);
        // the ending is recorded before any rewards are handed out.
        TaleLog.Row done = row.ended(id);
        TaleLog.update(player, l -> l.with(done));
        String p = JianghuTale.prefix(row.tale());
        Object[] args = t.args(row.places());
        player.sendSystemMessage(Component.translatable(p + "ending." + id, args)
                .withStyle(ChatFormatting.ITALIC));
        // silver is paid in stacks of at most 64. 150 taels gives 64, then 64, then 22, and the
        // loop stops once left goes to or below 0.
        int left = e.silver();
        while (left > 0) {
            SectMissions.giveBesideHand(player, new ItemStack(MurimItems.TAEL.get(), Math.min(64, left)));
            left -= 64;
        }
        // the ending's item, if it names one
        e.item().flatMap(BuiltInRegistries.ITEM::getOptional)
                .ifPresent(item -> SectMissions.giveBesideHand(player, new ItemStack(item)));
        e.deed().ifPresent(d -> com.syrobex.murimcraft.faction.Factions.deed(player, d, null));
        if (e.reputation() != 0) {
            t.employer().ifPresent(emp -> EmployerStanding.change(player, emp, e.reputation()));
        }
        // the flag is stamped with the current day, the game time divided by the 24000 ticks in a
        // day.
        e.flag().ifPresent(f -> QuestLog.update(player,
                l -> l.flagged(f, RealmQuests.now(player) / 24000L)));
        // a positive bounty is placed in the tale holding's jurisdiction through frame.
        if (e.bounty() > 0) frame(player, row, e.bounty());
        player.sendSystemMessage(Component.translatable("murimcraft.tale.ended", title(row.tale()),
                        Component.translatable(p + "ending." + id + ".name"), e.silver())
                .withStyle(ChatFormatting.GOLD));
        // title timing in ticks: 15 to fade in, 80 to stay, 30 to fade out.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(15, 80, 30));
        player.connection.send(new ClientboundSetTitleTextPacket(title(row.tale()).withStyle(
                e.bright() ? ChatFormatting.GOLD : ChatFormatting.GRAY)));
        player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable(p + "ending." + id + ".name").withStyle(ChatFormatting.ITALIC)));
        player.level().playSound(null, player.blockPosition(),
                e.bright() ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.BELL_RESONATE,
                SoundSource.PLAYERS, 0.8F, e.bright() ? 1.0F : 0.5F);
    }

    /** the tale's translated title. */
    public static MutableComponent title(Identifier tale) {
        return Component.translatable(JianghuTale.prefix(tale) + "title");
    }

    /** one passage onto the page. the choice that led here is read back before it. */
    private static void page(ServerPlayer player, JianghuTale t, TaleLog.Row row, String step) {
        String p = JianghuTale.prefix(row.tale());
        Object[] args = t.args(row.places());
        MutableComponent line = Component.translatable(p + "page." + step, args);
        // the last path entry is taken as the current step, so the one before it is the step that
        // led here. with path [a, b, c] the note under b, say "left", picks the key prefix
        // page.b.left, and it is used only if the language has that key.
        if (row.path().size() > 1) {
            String before = row.path().get(row.path().size() - 2);
            String how = row.notes().get(before);
            // the choice that led here, read back ahead of the page it turned to
            if (how != null && Language.getInstance().has(p + "page." + before + "." + how)) {
                line = Component.translatable(p + "page." + before + "." + how, args)
                        .append(" ").append(line);
            }
        }
        player.sendSystemMessage(Component.translatable("murimcraft.tale.page", title(row.tale()))
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(" ")).append(line.withStyle(ChatFormatting.WHITE)));
    }

    private static void say(ServerPlayer player, Component line) {
        player.sendSystemMessage(line);
    }

    /** end the quest quietly and take its tale up again. true if the tale resumed. */
    static boolean restart(ServerPlayer player, Quest dead) {
        // both the row and its holding must still exist, otherwise nothing is ended.
        TaleLog.Row row = TaleLog.get(player).forQuest(dead.id()).orElse(null);
        Holding h = row == null ? null
                : RealmLedger.get(player.level().getServer()).holdingByKey(row.holding()).orElse(null);
        if (row == null || h == null) return false;
        RealmQuests.endQuietly(player, dead);
        // start returns RESUMED only for a FAILED row, so the result is true only if the row reads
        // FAILED by the time start runs.
        return start(player, h, row.tale(), null) == Start.RESUMED;
    }

    /** tales this npc can offer: every tale not yet taken, or taken and failed. */
    static List<Identifier> hooks(Mob npc, ServerPlayer p) {
        // the npc must stand within 192 blocks of some holding, but the tales offered don't depend
        // on which holding it is.
        if (!(npc.level() instanceof ServerLevel level)) return List.of();
        if (holdingNear(level, npc.blockPosition()) == null) return List.of();
        List<Identifier> out = new ArrayList<>();
        TaleLog log = TaleLog.get(p);
        for (var e : tales(level)) {
            TaleLog.Row r = log.row(e.getKey()).orElse(null);
            // finished, active and choice-bound tales are skipped. untaken and failed ones are
            // offered in tales() order.
            if (r != null && r.status() != TaleLog.Status.FAILED) continue;
            out.add(e.getKey());
        }
        return out;
    }

    /** tales in hand from the nearby holding whose quest is still open. nothing here opens a tale. */
    static List<TaleLog.Row> underway(Mob npc, ServerPlayer p) {
        if (!(npc.level() instanceof ServerLevel level)) return List.of();
        Holding h = holdingNear(level, npc.blockPosition());
        if (h == null) return List.of();
        // only ACTIVE rows with a quest, from this npc's nearest holding, whose quest is still in
        // the player's log.
        return TaleLog.get(p).rows().stream()
                .filter(r -> r.status() == TaleLog.Status.ACTIVE && r.quest() > 0
                        && r.holding().equals(h.id.key())
                        && QuestLog.get(p).quest(r.quest()).isPresent())
                .toList();
    }

    private static TalkOption.Reply hub(Mob npc, ServerPlayer p) {
        ServerLevel level = p.level();
        Holding h = holdingNear(level, npc.blockPosition());
        List<Identifier> ids = hooks(npc, p);
        List<TaleLog.Row> going = underway(npc, p);
        // with h null both lists are already empty, since hooks and underway bail out on the same
        // lookup.
        if (h == null || ids.isEmpty() && going.isEmpty())
            return TalkOption.Reply.say(Component.translatable("murimcraft.tale.none"));
        List<TalkOption> rows = new ArrayList<>();
        // one counter runs through both loops, so option ids stay unique. the id uses i before the
        // increment and the priority reads it after, so the first row is tale_redo_0 with priority
        // 1.
        int i = 0;
        for (TaleLog.Row r : going) {
            // copied into locals so each option's lambdas keep their own tale and quest.
            Identifier tale = r.tale();
            int qid = r.quest();
            rows.add(TalkOption.labelled("tale_redo_" + i++, i,
                    (m, q) -> QuestLog.get(q).quest(qid).isPresent(),
                    (m, q) -> Component.translatable("murimcraft.tale.redo_row",
                            title(tale)),
                    (m, q) -> {
                        // the option still checks the quest is in the log before offering this
                        // reset.
                        QuestReset.reset(q, qid);
                        return TalkOption.Reply.told();
                    }));
        }
        for (Identifier id : ids) {
            // since hooks only lists untaken or FAILED tales, any row found here is a failed one.
            boolean again = TaleLog.get(p).row(id).isPresent();
            String prefix = JianghuTale.prefix(id);
            // a tale taken up again gets a note instead of its hook line
            rows.add(TalkOption.noted("tale_" + i++, i,
                    (m, q) -> true,
                    (m, q) -> Component.translatable(again
                            ? "murimcraft.tale.again_row" : prefix + "hook_row", title(id)),
                    (m, q) -> again ? Component.translatable("murimcraft.tale.again_note") : null,
                    (m, q) -> {
                        // the hook line is read only on a first taking. a failed tale resumes
                        // through start with its old places.
                        if (!again) q.sendSystemMessage(Component.translatable(prefix + "hook"));
                        Start s = start(q, h, id, null);
                        if (s == Start.NO_PLACE) return TalkOption.Reply.say(
                                Component.translatable("murimcraft.tale.no_place"));
                        return TalkOption.Reply.told();
                    }));
        }
        return TalkOption.Reply.menu(Component.translatable("murimcraft.tale.hub"), rows);
    }

    /** the row waiting on a choice for which this npc is the figure. */
    static TaleLog.@Nullable Row waiting(Mob npc, ServerPlayer p) {
        // when several rows are in CHOICE, the first in rows() order whose figure this npc is
        // wins.
        if (!(npc.level() instanceof ServerLevel level)) return null;
        for (TaleLog.Row r : TaleLog.get(p).rows()) {
            if (r.status() != TaleLog.Status.CHOICE) continue;
            JianghuTale t = tale(level, r.tale());
            if (t != null && isFigure(npc, p, r, t)) return r;
        }
        return null;
    }

    private static boolean isFigure(net.minecraft.world.entity.Entity e, ServerPlayer p,
                                    TaleLog.Row r, JianghuTale t) {
        JianghuTale.Step s = t.step(r.stage());
        QuestPlace at = s == null ? null : r.places().get(s.at());
        // the entity must stand within 6 blocks, horizontally, of the step's place.
        if (at == null || RealmQuests.horizontal(e.blockPosition(), at.pos()) > 6.0) return false;
        java.util.Set<String> tags = e.entityTags();
        // a figure tagged for this player counts only for the step it was spawned for. a figure
        // tagged for another player fails both tests, because it carries FIGURE.
        if (tags.contains(FIGURE_OF + p.getUUID())) return tags.contains(FIGURE_STEP + s.id());
        return !tags.contains(FIGURE) && tags.contains("murimcraft.quest_resident")
                && tags.contains("murimcraft.quest_owner." + p.getUUID()); // the errand's own resident for this player also counts
    }

    private static TalkOption.Reply word(Mob npc, ServerPlayer p) {
        TaleLog.Row r = waiting(npc, p);
        JianghuTale t = r == null ? null : tale(p.level(), r.tale());
        JianghuTale.Step s = t == null ? null : t.step(r.stage());
        if (s == null) return TalkOption.Reply.say(Component.translatable("murimcraft.tale.none"));
        String prefix = JianghuTale.prefix(r.tale());
        Object[] args = t.args(r.places());
        List<TalkOption> rows = new ArrayList<>();
        // priority is the row count so far, so options keep the order of the step's choices.
        for (String c : s.choices()) {
            int cost = s.costOf(c);
            rows.add(TalkOption.labelled("tale_choice_" + c, rows.size(), (m, q) -> true,
                    (m, q) -> {
                        MutableComponent label = Component.translatable(prefix + "choice." + s.id() + "." + c, args);
                        return cost > 0
                                ? Component.translatable("murimcraft.tale.costs", label, cost) : label;
                    }, (m, q) -> {
                        // the duel choice is settled by fighting
                        if (c.equals(s.duel())) {
                            return duel(q, m, r.tale(), s) ? TalkOption.Reply.leave()
                                    : TalkOption.Reply.say(Component.translatable("murimcraft.tale.none"));
                        }
                        // silver is taken before the choice is made; too little leaves the tale
                        // waiting with a "short" reply.
                        if (cost > 0 && !OuYezi.pay(q, cost)) {
                            return TalkOption.Reply.say(Component.translatable(
                                    "murimcraft.tale.short", cost));
                        }
                        return advance(q, r.tale(), c) ? TalkOption.Reply.leave()
                                : TalkOption.Reply.say(Component.translatable("murimcraft.tale.none"));
                    }));
        }
        return TalkOption.Reply.menu(Component.translatable(prefix + "say." + s.id(), args), rows);
    }

    // tags on the figure standing at a step's address, marking its player and step
    static final String FIGURE = "murimcraft.tale_figure";
    /**
     * followed by the player's UUID and by the step id respectively, so each figure is tied to one
     * player and one step.
     */
    static final String FIGURE_OF = "murimcraft.tale_figure_of.";
    static final String FIGURE_STEP = "murimcraft.tale_figure_step.";
    /** ticks between refusals spoken to the same player. */
    static final int REFUSE_EVERY = 200;
    /**
     * last refusal time per talker, shared across all owners and quests, and kept for the life of
     * the server.
     */
    private static final Map<java.util.UUID, Long> REFUSED = new HashMap<>();

    /**
     * figures spawn only when the player is within FIGURE_NEAR blocks of the step's place, and are
     * found within FIGURE_AT blocks of it horizontally.
     */
    static final int FIGURE_NEAR = 24;
    static final int FIGURE_AT = 6;
    static final int TOLD_WITHIN = 192;

    private static void figures(ServerPlayer player) {
        // calls figure() for each waiting choice, which spawns a figure when the player is close
        // and none stands there yet.
        for (TaleLog.Row r : TaleLog.get(player).rows()) {
            if (r.status() != TaleLog.Status.CHOICE) continue;
            JianghuTale t = tale(player.level(), r.tale());
            if (t != null) figure(player, r, t);
        }
    }

    /** templates whose tale quests get a lantern flare at their goal. */
    static final java.util.Set<String> GUIDED = java.util.Set.of(
            "tale_jade_chase");

    private static void guide(ServerPlayer player) {
        ServerLevel level = player.level();
        if (level.dimension() != Level.OVERWORLD) return;
        // only tale quests whose template path is listed in GUIDED get a flare.
        for (Quest q : QuestLog.get(player).active()) {
            if (!owns(q) || !GUIDED.contains(q.state().template().getPath())) continue;
            QuestPlace at = q.goal(RealmQuests.template(level, q));
            // the quest id shifted left 8 bits, with the low 8 bits of the stage in the gap, then
            // XORed with a fixed high constant, so each quest and stage has its own flare id.
            // quest 3 at stage 2 gives 3 << 8 | 2 = 770 before the XOR.
            long id = 0x7a1e_0000_0000_0000L ^ ((long) q.id() << 8 | (q.state().stage() & 0xff));
            com.syrobex.murimcraft.settlement.event.pub.Flare.sendTo(player,
                    new com.syrobex.murimcraft.settlement.event.pub.Flare(id, at.pos(),
                            com.syrobex.murimcraft.settlement.event.pub.Flare.Family.LANTERN.ordinal(), 0, 0, 0));
        }
    }

    /** the figure at the step's address. spawned when the player is near and none stands there yet. */
    static @Nullable Mob figure(ServerPlayer player, TaleLog.Row r, JianghuTale t) {
        ServerLevel level = player.level();
        JianghuTale.Step s = t.step(r.stage());
        QuestPlace at = s == null ? null : r.places().get(s.at());
        // nothing is found or spawned unless the step has a place, it is in the overworld, the
        // player is within FIGURE_NEAR, and the chunk is loaded.
        if (at == null || level.dimension() != Level.OVERWORLD
                || !RealmQuests.near(player, at.pos(), FIGURE_NEAR)
                || !level.isLoaded(at.pos())) return null;
        // searches 6 blocks out on each horizontal side and 64 up and down, returning the first
        // living mob that passes isFigure.
        for (Mob m : level.getEntitiesOfClass(Mob.class,
                new net.minecraft.world.phys.AABB(at.pos()).inflate(FIGURE_AT, 64, FIGURE_AT),
                mob -> mob.isAlive() && isFigure(mob, player, r, t))) {
            return m;
        }
        // a duel step spawns a warrior, any other step a villager
        boolean captain = !s.duel().isEmpty();
        SectVillager body = (captain ? MurimVillages.WARRIOR : MurimVillages.VILLAGER).get().create(level, EntitySpawnReason.EVENT);
        if (body == null) return null;
        // stand on the ground at the address
        int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                at.pos().getX(), at.pos().getZ());
        // face the player
        float yaw = (float) Math.toDegrees(Math.atan2(player.getZ() - at.pos().getZ(),
                player.getX() - at.pos().getX())) - 90.0F;
        body.snapTo(at.pos().getX() + 0.5, y, at.pos().getZ() + 0.5, yaw, 0.0F);
        // the holding's sect
        RealmLedger.get(level.getServer()).holdingByKey(r.holding())
                .ifPresent(h -> body.setSect(Identifier.parse(h.faction())));
        // the step's own talk title, or a plain townsperson
        String titleKey = JianghuTale.prefix(r.tale()) + "title." + s.id();
        body.setTalkTitle(net.minecraft.network.chat.Component.translatable(
                net.minecraft.locale.Language.getInstance().has(titleKey)
                        ? titleKey : "murimcraft.tale.townsperson"));
        // a warrior is set up for a fight, at a realm matched to the player's
        if (captain) {
            // only warriors are finalized and given a cultivation realm taken from the player's
            // own.
            body.finalizeSpawn(level, level.getCurrentDifficultyAt(at.pos()),
                    EntitySpawnReason.EVENT, new net.minecraft.world.entity.AgeableMob.AgeableMobGroupData(false));
            com.syrobex.murimcraft.world.MobCultivation.apply(body,
                    new com.syrobex.murimcraft.world.MobRealm(com.syrobex.murimcraft.encounter
                            .EncounterRules.actorRealm(com.syrobex.murimcraft.cultivation.Cultivators
                                    .realm(player), 0), true));
        }
        // a resident keeps their own name. everyone else is named by the step.
        body.setCustomName(at.resident() && !captain
                ? at.who() : net.minecraft.network.chat.Component.translatable(
                        JianghuTale.prefix(r.tale()) + "figure." + s.id()));
        // without AI the figure stays put at its place; duel turns AI back on.
        body.setNoAi(true);
        body.addTag(FIGURE);
        body.addTag(FIGURE_OF + player.getUUID());
        body.addTag(FIGURE_STEP + s.id());
        // also tagged as a quest resident, so the tag checks that look for residents treat it as
        // one.
        body.addTag("murimcraft.quest_resident");
        // a refused spawn returns null, so the next tick tries again.
        if (!level.addFreshEntity(body)) return null;
        return body;
    }

    /** challenge the step's warrior to a duel.
     *  the duel's result comes back through {@link #dueled}. */
    private static boolean duel(ServerPlayer p, Mob figure, Identifier tale, JianghuTale.Step s) {
        // only a warrior villager can be dueled; anything else gives the "none" reply.
        if (!(figure instanceof SectVillager captain) || !captain.isWarrior()) {
            return false;
        }
        captain.setNoAi(false);
        return com.syrobex.murimcraft.crime.CaptainDuel.challenge(p, captain,
                (q, won) -> dueled(q, tale, s.id(), won));
    }

    /** a won duel takes the duel choice. a lost one sends the figure off and fails the tale. */
    static void dueled(ServerPlayer p, Identifier tale, String step, boolean won) {
        TaleLog.Row row = TaleLog.get(p).row(tale).orElse(null);
        JianghuTale t = tale(p.level(), tale);
        JianghuTale.Step s = t == null ? null : t.step(step);
        // the tale moved on while the duel ran
        if (row == null || s == null || row.status() != TaleLog.Status.CHOICE
                || !row.stage().equals(step)) return;
        if (won) {
            // goes straight to advance, past choose's guard that refuses the duel choice.
            advance(p, tale, s.duel());
            return;
        }
        var fig = figure(p, row, t);
        if (fig != null) {
            // the lost fight's target is cleared before the figure is sent off, and the tale fails
            // as "duel".
            if (fig instanceof SectVillager v) v.setTarget(null);
            Residents.leave(fig);
        }
        fail(p, row, "duel", null);
    }

    /** a masked step's line for someone who talks to the quest's people without a mask. */
    public static @Nullable Component refusal(ServerPlayer owner, ServerPlayer talker, Quest q) {
        // null means no refusal applies: the quest is not a tale's, the step is not masked, or the
        // talker wears a mask.
        if (!owns(q)) return null;
        TaleLog.Row row = TaleLog.get(owner).forQuest(q.id()).orElse(null);
        JianghuTale t = row == null ? null : tale(owner.level(), row.tale());
        JianghuTale.Step s = t == null ? null : t.step(row.stage());
        if (s == null || !s.mask() || com.syrobex.murimcraft.crime.Masks.worn(talker)) return null;
        // spoken once per REFUSE_EVERY ticks. silent in between.
        long now = talker.level().getGameTime();
        Long last = REFUSED.get(talker.getUUID());
        // an empty line means stay silent. with last at 1000, a talk at 1150 is silent and one at
        // 1200 speaks again. if the game time reads earlier than the stored time, the line is
        // spoken and the stamp reset.
        if (last != null && now - last < REFUSE_EVERY && now >= last) return Component.empty();
        REFUSED.put(talker.getUUID(), now);
        return Component.translatable(JianghuTale.prefix(row.tale()) + "bare." + s.id());
    }

    /** on a theft step, picking up the quest's thing is a crime. */
    public static void picked(ServerPlayer owner, ServerPlayer holder, Quest q, BlockPos at) {
        if (!owns(q)) return;
        TaleLog.Row row = TaleLog.get(owner).forQuest(q.id()).orElse(null);
        JianghuTale t = row == null ? null : tale(owner.level(), row.tale());
        JianghuTale.Step s = t == null ? null : t.step(row.stage());
        if (s == null || s.theft() <= 0) return;
        // the crime is charged to whoever picked the thing up, with the step's theft value as its
        // weight.
        com.syrobex.murimcraft.crime.Crimes.commit(holder, at, "theft", s.theft(), null);
    }

    /** put a bounty on the player in the jurisdiction of the tale's holding. */
    private static void frame(ServerPlayer player, TaleLog.Row row, int taels) {
        Holding h = RealmLedger.get(player.level().getServer()).holdingByKey(row.holding()).orElse(null);
        // a holding that is gone, or that stands in no jurisdiction, means no bounty is placed.
        String law = h == null ? null : com.syrobex.murimcraft.crime.Jurisdictions
                .at(player.level(), h.x, h.z);
        if (law == null) return;
        // the bounty is stamped with the current day, game time over 24000.
        com.syrobex.murimcraft.crime.Crime.update(player,
                b -> b.add(law, taels, player.level().getGameTime() / 24000L));
        player.sendSystemMessage(Component.translatable("murimcraft.tale.framed",
                        taels, com.syrobex.murimcraft.crime.Jurisdictions.name(law))
                .withStyle(ChatFormatting.RED));
    }

    /** test hook. the figure for the tale's current step. */
    public static @Nullable Mob figureForTest(ServerPlayer p, Identifier tale) {
        TaleLog.Row r = TaleLog.get(p).row(tale).orElse(null);
        JianghuTale t = r == null ? null : tale(p.level(), tale);
        return r == null || t == null ? null : figure(p, r, t);
    }

    /** test hook. drop the current quest and jump the tale to a step. */
    public static void jumpForTest(ServerPlayer p, Identifier tale, String step) {
        TaleLog.Row r = TaleLog.get(p).row(tale).orElseThrow();
        // the open quest is dropped from the log but the row keeps its quest id until enter writes
        // the step.
        if (r.quest() > 0) QuestLog.update(p, l -> l.without(r.quest()));
        enter(p, r, step);
    }

    /** test hook. move one slot's place, and nothing else. */
    public static void moveForTest(ServerPlayer p, Identifier tale, String slot, BlockPos to) {
        TaleLog.Row r = TaleLog.get(p).row(tale).orElseThrow();
        QuestPlace old = r.places().get(slot);
        if (old == null) return;
        Map<String, QuestPlace> next = new HashMap<>(r.places());
        // only the position changes; every other field of the place is kept.
        next.put(slot, new QuestPlace(to, old.settlement(), old.district(), old.street(),
                old.building(), old.house(), old.form(), old.surname()));
        // the row is rebuilt with each field copied, swapping in only the new places map.
        TaleLog.update(p, l -> l.with(new TaleLog.Row(r.tale(), r.stage(), r.checkpoint(),
                r.status(), r.quest(), r.holding(), next, r.path(), r.ending(), r.notes())));
    }
}
