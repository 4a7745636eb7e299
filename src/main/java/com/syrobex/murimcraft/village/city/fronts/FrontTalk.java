/*
 * Serves the talk options for city fronts: the hideout keeper's menu for Divine Cult members and
 * the branch house talk. Every hideout option is gated by served, which is checked again on each
 * option and sub-option. Per-player, per-game-day counts of merit sold and supply packs drawn live
 * in the server's HideoutLedger, reached through today and ledger. Selling previews with
 * sellQuote, then sell shrinks stacks, awards merit and records the amount. Wares reach the player
 * through Back, a Merchant that wraps a freshly built offer list. All prices, caps and weights
 * come from FrontRules.get() on each call.
 */
package com.syrobex.murimcraft.village.city.fronts;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.crime.Hunters;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.hierarchy.CultExchange;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.mission.SectMissions;
import com.syrobex.murimcraft.realm.quest.HideoutWork;
import com.syrobex.murimcraft.realm.quest.QuestSpec;
import com.syrobex.murimcraft.realm.quest.RealmQuests;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

/**
 * Talk options for the city fronts.
 *
 * <ul>
 * <li><b>Wares</b> — the hideout's offers, opened as a {@link Back} trading screen;</li>
 * <li><b>Merit</b> — wares bought with cult merit;</li>
 * <li><b>Sell</b> — goods from the buy table turned into merit, up to the daily cap;</li>
 * <li><b>Supplies</b> — the daily supply pack;</li>
 * <li><b>Work</b> — a back-room job.</li>
 * </ul>
 *
 * Branch keepers give members of their own sect tribute and rest; outsiders get a single line.
 */
public final class FrontTalk {

    /** Reason id for merit awarded by selling at the hideout. */
    public static final Identifier REASON = Identifier.fromNamespaceAndPath("murimcraft", "hideout");

    private FrontTalk() {}

    /** A Divine Cult member who is not a deserter. */
    public static boolean member(ServerPlayer p) {
        // True only when the player's sect equals DivineCult.SECT; a player with no sect fails the
        // filter, and the deserter check comes after it.
        return MurimAttachments.get(p).sect().filter(DivineCult.SECT::equals).isPresent()
                && !Hunters.cultDeserter(p);
    }

    static boolean served(Mob n, ServerPlayer p) {
        // The shared gate for every hideout option: the mob must be a front keeper and the player
        // a non-deserting cult member.
        return FrontLife.keeper(n) && member(p);
    }

    /**
     * The options only appear once this has run. The branch label is picked per player, so members
     * of the villager's own sect see the report label while others see the house label.
     */
    public static void register() {
        // The hideout keeper's menu, for cult members.
        TalkOptions.register(TalkOption.of("cult_word", 8, FrontTalk::served,
                (n, p) -> TalkOption.Reply.menu(
                        Component.translatable("murimcraft.front.hideout.greet"), menu())));

        // The branch report — actions for your own sect only.
        TalkOptions.register(TalkOption.labelled("branch_house", 9,
                (n, p) -> FrontLife.branch(n) && n instanceof SectVillager,
                (n, p) -> Component.translatable(own(n, p)
                        ? "murimcraft.talk.opt.branch_report"
                        : "murimcraft.talk.opt.branch_house"),
                FrontTalk::branch));
    }

    /** The hideout's list. */
    static List<TalkOption> menu() {
        // Priorities 1 to 5 fix the order of the menu. Each entry keeps its own condition, so the
        // menu can be shown again without relying on the greeting's check.
        return List.of(
                TalkOption.of("hideout_wares", 1, FrontTalk::served, (n, p) -> {
                    // openWares returns false when no ware survives the rank and known-item
                    // filters. In that case the keeper says the room is bare instead of opening an
                    // empty screen.
                    if (!openWares(n, p)) return TalkOption.Reply.say(
                            Component.translatable("murimcraft.front.hideout.bare"));
                    return TalkOption.Reply.leave();
                }),
                TalkOption.of("hideout_merit", 2,
                        (n, p) -> served(n, p) && !FrontRules.get().hideout().meritWares().isEmpty(),
                        (n, p) -> TalkOption.Reply.menu(Component.translatable(
                                "murimcraft.front.hideout.merit.ask", CultMerit.merit(p)), meritMenu())),
                TalkOption.noted("hideout_sell", 3, FrontTalk::served,
                        (n, p) -> Component.translatable("murimcraft.talk.opt.hideout_sell"),
                        (n, p) -> Component.translatable("murimcraft.front.hideout.merit.note",
                                sellQuote(p)),
                        (n, p) -> {
                            // sell runs before the reply is picked. With got above zero the reply
                            // is sold. Otherwise it is full when nothing more can be quoted and
                            // today's ledger merit has reached merit_per_day, and none in every
                            // other case.
                            int got = sell(p);
                            return TalkOption.Reply.say(Component.translatable(got > 0
                                            ? "murimcraft.front.hideout.sold"
                                            : sellQuote(p) == 0
                                            && today(p).merit() >= FrontRules.get().hideout().meritPerDay()
                                            ? "murimcraft.front.hideout.sold.full"
                                            : "murimcraft.front.hideout.sold.none", got));
                        }),
                TalkOption.of("hideout_supplies", 4, FrontTalk::served, (n, p) -> {
                    // An empty list means nothing was handed over. This happens once the daily
                    // pack limit is reached, and also when the pack has no items or no positive
                    // weights.
                    List<ItemStack> given = supplies(p);
                    if (given.isEmpty()) return TalkOption.Reply.say(
                            Component.translatable("murimcraft.front.hideout.supplies.done"));
                    return TalkOption.Reply.say(
                            Component.translatable("murimcraft.front.hideout.supplies.given"));
                }),
                TalkOption.of("hideout_work", 5, FrontTalk::served, FrontTalk::work));
    }

    /** A back-room job: refused while one is already running for this front. */
    static TalkOption.Reply work(Mob n, ServerPlayer p) {
        // A keeper with no front id gets a plain told reply.
        String front = FrontLife.front(n);
        if (front == null) return TalkOption.Reply.told();
        // Only one job per player per front at a time.
        if (HideoutWork.busy(p, front)) return TalkOption.Reply.say(
                Component.translatable("murimcraft.front.hideout.work.busy"));
        Optional<QuestSpec> offer = HideoutWork.offer(p.level(), p, n, front);
        if (offer.isEmpty()) return TalkOption.Reply.say(
                Component.translatable("murimcraft.front.hideout.work.none"));
        QuestSpec spec = offer.get();
        // The pitch key comes from the template's path: a template with path "raid" reads
        // "murimcraft.quest.t.raid.pitch".
        Component pitch = Component.translatable(
                "murimcraft.quest.t." + spec.template().getPath() + ".pitch");
        // The spec is captured in the lambda, so the take option accepts exactly the job that was
        // pitched. served is checked again at that moment, and any result other than ACCEPTED
        // yields a told reply.
        return TalkOption.Reply.menu(pitch, List.of(
                TalkOption.noted("hideout_take", 1,
                        (m, q) -> served(m, q), (m, q) -> spec.offer().title(),
                        (m, q) -> spec.offer().detail(), (m, q) -> {
                    RealmQuests.Accept r = HideoutWork.take(q.level(), q, m, spec);
                    return r == RealmQuests.Accept.ACCEPTED ? TalkOption.Reply.say(
                            Component.translatable("murimcraft.front.hideout.work.taken")) : TalkOption.Reply.told();
                })));
    }

    /** The merit wall, built fresh from the ware rules. */
    static List<TalkOption> meritMenu() {
        // The option id and priority follow the ware's list index, so a skipped unknown item
        // leaves a gap rather than shifting later ids. The codec allows at most seven merit wares.
        List<FrontRules.Ware> wares = FrontRules.get().hideout().meritWares();
        List<TalkOption> out = new ArrayList<>(wares.size());
        for (int i = 0; i < wares.size(); i++) {
            FrontRules.Ware w = wares.get(i);
            Item item = item(w.item());
            if (item == null) continue;
            // The rank in the condition only hides the ware. buyWithMerit checks the rank again
            // when the purchase is made.
            out.add(TalkOption.noted("hideout_merit_" + i, i + 1,
                    (n, p) -> served(n, p) && CultMerit.rank(p) >= w.rank(),
                    (n, p) -> Component.translatable("murimcraft.front.hideout.ware",
                            w.count(), new ItemStack(item).getHoverName()),
                    (n, p) -> Component.translatable("murimcraft.front.hideout.merit.note", w.merit()),
                    (n, p) -> buyWithMerit(p, w)
                            ? TalkOption.Reply.say(Component.translatable("murimcraft.front.hideout.merit.bought"))
                            : TalkOption.Reply.say(Component.translatable("murimcraft.front.hideout.merit.short", w.merit()))));
        }
        return out;
    }

    /** Spend merit for a ware; false when the item is unknown, unpriced, the rank too low or merit short. */
    public static boolean buyWithMerit(ServerPlayer p, FrontRules.Ware w) {
        // CultMerit.spend comes last in the chain, so merit is only taken after the item, price
        // and rank checks pass. The item is handed over only after the spend succeeds.
        Item item = item(w.item());
        if (item == null || w.merit() <= 0 || CultMerit.rank(p) < w.rank()
                || !CultMerit.spend(p, w.merit())) return false;
        SectMissions.giveBesideHand(p, new ItemStack(item, w.count()));
        return true;
    }

    static boolean openWares(Mob keeper, ServerPlayer p) {
        // A new MerchantOffers is built on every opening, so uses counted in Back last only as
        // long as that screen.
        MerchantOffers offers = offers(p);
        if (offers.isEmpty()) return false;
        new Back(keeper, p, offers).openTradingScreen(p,
                Component.translatable("murimcraft.front.hideout.back_room"), 1);
        return true;
    }

    /** The wares the player's rank allows, as tael and/or goods-barter offers. */
    public static MerchantOffers offers(ServerPlayer p) {
        // Each allowed ware yields up to two offers with the same output and uses: one in taels
        // when taels > 0 and one in barter goods when barter names a known item. A ware with taels
        // 5 and a barter set gives two offers; one with neither gives none.
        int rank = CultMerit.rank(p);
        MerchantOffers out = new MerchantOffers();
        for (FrontRules.Ware w : FrontRules.get().hideout().wares()) {
            Item item = item(w.item());
            if (item == null || rank < w.rank()) continue;
            if (w.taels() > 0) out.add(new MerchantOffer(
                    new ItemCost(MurimItems.TAEL.get(), w.taels()),
                    new ItemStack(item, w.count()), w.uses(), 0, 0.05F));
            if (w.barter().isPresent()) {
                Item goods = item(w.barter().get().item());
                if (goods != null) out.add(new MerchantOffer(
                        new ItemCost(goods, w.barter().get().count()),
                        new ItemStack(item, w.count()), w.uses(), 0, 0.05F));
            }
        }
        return out;
    }

    /** What selling now would pay, capacity-clipped, without moving a thing. */
    public static int sellQuote(ServerPlayer p) {
        // room is today's remaining merit, floored at 0. For example, with a cap of 100 and 70
        // already sold, room is 30. A stack of 8 items at 5 merit each adds 40, which reaches 30,
        // so the quote returns 30. Whole stacks are counted here, while sell takes only whole
        // items that fit, so the real payout can fall below the quote.
        FrontRules.Hideout h = FrontRules.get().hideout();
        int room = Math.max(0, h.meritPerDay() - today(p).merit());
        int total = 0;
        for (ItemStack s : p.getInventory().getNonEquipmentItems()) {
            int each = meritOf(s, h.buys());
            if (each > 0) total += each * s.getCount();
            if (total >= room) return room;
        }
        return total;
    }

    /** Sell every buyable stack (up to the daily cap); returns the merit awarded. */
    public static int sell(ServerPlayer p) {
        FrontRules.Hideout h = FrontRules.get().hideout();
        // A negative rank sells nothing and leaves the ledger unchanged.
        if (CultMerit.rank(p) < 0) return 0;
        HideoutLedger.Day day = today(p);
        int room = Math.max(0, h.meritPerDay() - day.merit());
        int total = 0;
        for (ItemStack s : p.getInventory().getNonEquipmentItems()) {
            // Stops scanning once the day's room is used up.
            if (room - total <= 0) break;
            int each = meritOf(s, h.buys());
            if (each <= 0) continue;
            // Integer division keeps the total within room. With 10 merit left and a price of 4,
            // two items are taken. An item priced above the remaining room is skipped rather than
            // overpaying.
            int take = Math.min(s.getCount(), (room - total) / each);
            if (take <= 0) continue;
            // This shrinks the live inventory stack, so the goods leave before any merit is
            // awarded.
            s.shrink(take);
            total += take * each;
        }
        // Nothing taken means no award and no ledger write.
        if (total <= 0) return 0;
        int got = CultMerit.award(p, total, REASON);
        // The ledger counts the full sold amount, whatever the award actually paid.
        ledger(p).put(p.getUUID(), new HideoutLedger.Day(day.day(), day.supplies(),
                day.merit() + total));
        return got;
    }

    /** One stack's merit price by the buy table (item before tag in each entry, first match wins). */
    static int meritOf(ItemStack s, List<FrontRules.Buy> buys) {
        // Each entry checks its item before its tag, and the first entry that matches sets the
        // price. An entry with neither item nor tag never matches.
        if (s.isEmpty()) return 0;
        for (FrontRules.Buy b : buys) {
            if (b.item().isPresent() && s.is(BuiltInRegistries.ITEM.getValue(b.item().get())))
                return b.merit();
            if (b.tag().isPresent() && s.is(TagKey.create(Registries.ITEM, b.tag().get())))
                return b.merit();
        }
        return 0;
    }

    /** The supply pack: weighted items given beside the hand, up to {@code per_day} times per
     *  player per game day. Returns what was given. */
    public static List<ItemStack> supplies(ServerPlayer p) {
        // The daily count is checked before anything is rolled.
        FrontRules.Supplies s = FrontRules.get().hideout().supplies();
        HideoutLedger.Day day = today(p);
        if (day.supplies() >= s.perDay() || s.items().isEmpty()) return List.of();
        int total = 0;
        // Negative weights count as 0, both here and during the draw, so the roll range and the
        // walk stay in step.
        for (FrontRules.Supply i : s.items()) total += Math.max(0, i.weight());
        // With no positive weight nothing is given and the daily count does not move.
        if (total <= 0) return List.of();
        List<ItemStack> out = new ArrayList<>();
        for (int r = 0; r < s.rolls(); r++) {
            // roll falls in [0, total), and each item's weight is subtracted until the value goes
            // negative. With weights 3 and 1, total is 4: roll 2 picks the first item (2-3 = -1),
            // and roll 3 picks the second (3-3 = 0, then 0-1 = -1). An unknown item still uses up
            // its roll.
            int roll = p.getRandom().nextInt(total);
            for (FrontRules.Supply i : s.items()) {
                if ((roll -= Math.max(0, i.weight())) >= 0) continue;
                Item item = item(i.item());
                if (item != null) out.add(new ItemStack(item, i.count()));
                break;
            }
        }
        // Copies are handed out, so the returned list is not the same set of stacks the player
        // received.
        for (ItemStack st : out) SectMissions.giveBesideHand(p, st.copy());
        // One pack counts once, whatever the number of rolls or items actually given.
        ledger(p).put(p.getUUID(), new HideoutLedger.Day(day.day(), day.supplies() + 1, day.merit()));
        return out;
    }

    static HideoutLedger.Day today(ServerPlayer p) {
        // Game days are counted as whole 24000-tick spans of the level's game time, so day 0
        // covers ticks 0 to 23999.
        return ledger(p).today(p.getUUID(), p.level().getGameTime() / 24000L);
    }

    private static HideoutLedger ledger(ServerPlayer p) {
        // The ledger is tied to the server, so all of a player's fronts share one daily cap and
        // one pack count.
        return HideoutLedger.get(p.level().getServer());
    }

    @Nullable
    static Item item(Identifier id) {
        // An unknown id logs a warning on every lookup and returns null, and each caller skips
        // that ware, cost or supply.
        Optional<Item> it = BuiltInRegistries.ITEM.getOptional(id);
        if (it.isEmpty()) Murimcraft.LOGGER.warn("fronts.json: unknown item {}", id);
        return it.orElse(null);
    }

    static boolean own(Mob n, ServerPlayer p) {
        // Any mob that is not a SectVillager never counts as own.
        return n instanceof SectVillager v
                && MurimAttachments.get(p).sect().filter(v.sect()::equals).isPresent();
    }

    static TalkOption.Reply branch(Mob n, ServerPlayer p) {
        // The cast holds because the branch_house condition requires a SectVillager.
        SectVillager v = (SectVillager) n;
        // A sect id ns:path becomes the key "sect.ns.path".
        Component sect = Component.translatable("sect." + v.sect().getNamespace() + "."
                + v.sect().getPath());
        // Outsiders get the sect's name in a single line, with no actions.
        if (!own(n, p)) return TalkOption.Reply.say(
                Component.translatable("murimcraft.front.branch.outsider", sect));
        return TalkOption.Reply.menu(
                Component.translatable("murimcraft.front.branch.own", sect),
                List.of(TalkOption.of("branch_tribute", 1,
                                (m, q) -> own(m, q) && FrontLife.branch(m), (m, q) -> {
                            CultExchange.tribute(q, true);
                            return TalkOption.Reply.told();
                        }),
                        TalkOption.of("branch_rest", 2,
                                (m, q) -> own(m, q) && FrontLife.branch(m), (m, q) -> {
                            // Rest heals a quarter of max health and adds 4 food with 0.3
                            // saturation.
                            q.heal(q.getMaxHealth() * 0.25F);
                            q.getFoodData().eat(4, 0.3F);
                            return TalkOption.Reply.say(
                                    Component.translatable("murimcraft.front.branch.rest"));
                        })));
    }

    /** The hideout's trade screen; valid while the keeper lives and a member stands within 8 blocks. */
    static final class Back implements Merchant {
        /**
         * The keeper is kept so stillValid can test its life and distance. The offers can be
         * replaced through overrideOffers.
         */
        private final Mob keeper;
        @Nullable
        private Player trader;
        private MerchantOffers offers;

        Back(Mob keeper, Player trader, MerchantOffers offers) {
            this.keeper = keeper;
            this.trader = trader;
            this.offers = offers;
        }

        @Override public void setTradingPlayer(@Nullable Player player) { this.trader = player; }
        @Nullable @Override public Player getTradingPlayer() { return trader; }
        @Override public MerchantOffers getOffers() { return offers; }
        @Override public void overrideOffers(MerchantOffers o) { this.offers = o; }
        /**
         * Counting uses here is what makes each offer's uses limit take effect. No XP is given.
         */
        @Override public void notifyTrade(MerchantOffer offer) { offer.increaseUses(); }
        @Override public void notifyTradeUpdated(ItemStack stack) {}
        /**
         * Back has no level progress: XP stays 0 and the bar is hidden.
         */
        @Override public int getVillagerXp() { return 0; }
        @Override public void overrideXp(int xp) {}
        @Override public boolean showProgressBar() { return false; }
        @Override public SoundEvent getNotifyTradeSound() { return SoundEvents.VILLAGER_YES; }
        @Override public boolean isClientSide() { return false; }

        @Override
        public boolean stillValid(Player player) {
            // A squared distance below 64 means within 8 blocks. Membership is tested again on
            // each validity check, so a player who becomes a deserter loses the screen.
            return keeper.isAlive() && player instanceof ServerPlayer sp
                    && member(sp) && player.distanceToSqr(keeper) < 64.0;
        }
    }
}
