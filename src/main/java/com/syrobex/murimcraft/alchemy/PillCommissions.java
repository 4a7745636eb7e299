package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.Renown;
import com.syrobex.murimcraft.forge.ForgeCommissions;
import com.syrobex.murimcraft.forge.ForgeRules;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.tang.TangClan;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentExactPredicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/** Alchemist villager trades: pill order slips sold for taels (or taels plus the
 *  main herb), the hall master's Farmer's Canon sale and the weekly infirmary
 *  order, plus the hall master's mastery assessment at a furnace. */
public final class PillCommissions {

    /** The wildcard pill id — every formula of the villager's sect at once. */
    public static final Identifier SECT_PILL = Identifier.fromNamespaceAndPath("murimcraft", "sect_pill");
    /** Record id stamped when a village alchemist's order is filled. */
    public static final String ORDER_DEED = "supply_infirmary";
    /** Stamp prefix for a passed mastery assessment, followed by the rank. */
    public static final String ASSESSED_DEED = "alchemy_assessed_";
    /** Search radius for hall masters around the furnace of an assessment. */
    public static final double JUDGE_RADIUS = 12D;

    private PillCommissions() {}

    /** A non-warrior alchemist by profession or city role. */
    public static boolean alchemist(SectVillager villager) {
        // Warriors never count, even with the alchemist profession or city role.
        return !villager.isWarrior()
                && (villager.profession() == VillageProfession.ALCHEMIST
                        || "alchemist".equals(villager.cityRole()));
    }

    /** A ranked, non-warrior alchemist belonging to a sect. */
    public static boolean hallMaster(SectVillager villager) {
        // Unlike alchemist(), a city role alone is not enough; the villager needs the profession,
        // a rank and a sect with a non-empty path.
        return !villager.isWarrior()
                && villager.profession() == VillageProfession.ALCHEMIST
                && !villager.rank().isEmpty()
                && !villager.sect().getPath().isEmpty();
    }

    /** Where this stall counts as: the sect for a hall master, otherwise the smith's
     *  placement from {@link ForgeCommissions#place}. */
    private static ForgeRules.Smith place(SectVillager villager) {
        // A hall master always prices as SECT, wherever his stall stands.
        return hallMaster(villager) ? ForgeRules.Smith.SECT : ForgeCommissions.place(villager);
    }

    /** Adds the order-slip sales for this place, the hall master's canon sale and,
     *  outside villages, the weekly posted order. */
    public static void addOffers(SectVillager villager, MerchantOffers offers) {
        // Non-alchemists get no offers at all, not even the posted order.
        if (!alchemist(villager)) return;

        PillPrices prices = PillPrices.get(villager.level().registryAccess());
        ForgeRules.Smith place = place(villager);
        List<AlchemyRecipes.Known> recipes = AlchemyRecipes.all(villager.level().registryAccess());

        for (PillPrices.Commission commission : prices.commissions()) {
            // A commission line only applies where its places list names this stall's placement.
            if (!commission.places().contains(place)) continue;
            for (Identifier pill : expand(commission.pills(), villager.sect(), recipes)) {
                // Ids that resolve to nothing or to air are skipped, as are pills with no price
                // entry, so a stale config line adds no offer.
                Optional<Item> item = BuiltInRegistries.ITEM.getOptional(pill).filter(i -> i != Items.AIR);
                if (item.isEmpty() || !prices.prices().containsKey(pill)) continue;
                PillOrder order = new PillOrder(pill, commission.grade(), commission.count(), commission.days(), 0L);
                // taels-only sale
                MerchantOffer paid = taelOffer(prices.commissionTaels(pill, commission.grade(), commission.count(), false),
                        Optional.empty(), slip(order), commission.uses());
                // A null offer means the price did not fit the two cost slots; that sale is
                // dropped rather than capped.
                if (paid != null) offers.add(paid);
                // sale with the recipe's main herb brought along
                AlchemyRecipe recipe = recipes.stream().map(AlchemyRecipes.Known::recipe)
                        .filter(r -> r.result().equals(pill)).findFirst().orElse(null);
                // The herb variant needs a recipe whose result is this pill; the first match wins
                // when several recipes make it.
                Optional<Item> herb = recipe == null ? Optional.empty()
                        : BuiltInRegistries.ITEM.getOptional(recipe.main().item()).filter(i -> i != Items.AIR);
                if (commission.herbs() && herb.isPresent()) {
                    // The herb count equals the pill count, so an order for 4 pills asks for 4 of
                    // the main herb.
                    MerchantOffer brought = taelOffer(prices.commissionTaels(pill, commission.grade(), commission.count(), true),
                            Optional.of(new ItemCost(herb.get(), commission.count())), slip(order), commission.uses());
                    if (brought != null) offers.add(brought);
                }
            }
        }
        if (hallMaster(villager)) {
            // Fixed at 64 taels, 1 use and 30 experience; the chapter is fixed per sect through
            // canonChapter.
            offers.add(new MerchantOffer(
                    new ItemCost(MurimItems.TAEL.get(), 64),
                    new ItemStack(AlchemyItems.FARMER_CANON.get(canonChapter(villager.sect())).get()), 1, 30, 0F));
        }
        // Village stalls never post the weekly order.
        if (place != ForgeRules.Smith.VILLAGE) {
            MerchantOffer posted = order(villager, week(villager.level().getGameTime(), prices));
            if (posted != null) offers.add(posted);
        }
    }

    /** The Farmer's Canon chapter a sect's hall master sells, fixed per sect. */
    public static int canonChapter(Identifier sect) {
        // floorMod keeps the result in 0..3 even when the hash is negative.
        return Math.floorMod(sect.toString().hashCode(), 4);
    }

    /** The wildcard expanded: every one of {@code sect}'s known formulas. */
    static List<Identifier> expand(List<Identifier> pills, Identifier sect,
            List<AlchemyRecipes.Known> recipes) {
        List<Identifier> out = new ArrayList<>();
        for (Identifier pill : pills) {
            // Explicit ids pass through unchanged and keep their order in the list.
            if (!SECT_PILL.equals(pill)) {
                out.add(pill);
                continue;
            }
            // A wildcard on a villager without a sect expands to nothing.
            if (sect.getPath().isEmpty()) continue;
            // Sorted by id, so the expansion order is stable from one call to the next.
            recipes.stream()
                    .filter(k -> k.recipe().sect().filter(sect::equals).isPresent())
                    .map(k -> k.recipe().result())
                    .sorted()
                    .forEach(out::add);
        }
        return out;
    }

    /** A sale priced in taels plus an optional second cost; without one, taels over
     *  64 spill into the second slot. Null when the price does not fit the slots. */
    private static @Nullable MerchantOffer taelOffer(int taels, Optional<ItemCost> brought, ItemStack slip, int uses) {
        // The cap is 64 when a herb fills the second slot and 128 when taels can spill into it;
        // 130 taels alone gives no offer.
        if (taels > (brought.isPresent() ? 64 : 128)) return null;
        Optional<ItemCost> costB = brought;
        // For example, 100 taels becomes 64 in the first slot and 36 in the second.
        if (brought.isEmpty() && taels > 64)
            costB = Optional.of(new ItemCost(MurimItems.TAEL.get(), taels - 64));
        return new MerchantOffer(new ItemCost(MurimItems.TAEL.get(), Math.min(64, taels)),
                costB, slip, uses, 10, 0F);
    }

    /** An order slip carrying {@code order}. */
    public static ItemStack slip(PillOrder order) {
        ItemStack stack = new ItemStack(MurimItems.FORGE_SLIP.get());
        // The component carries the whole order, including its stamp time, which starts at 0 when
        // sold.
        stack.set(MurimItems.PILL_ORDER.get(), order);
        return stack;
    }

    /** Applies the member discount to the hall master's taels-only slip sales when the
     *  player belongs to his sect, and clears it otherwise. */
    public static void prices(SectVillager villager, ServerPlayer player) {
        if (!alchemist(villager)) return;
        PillPrices prices = PillPrices.get(villager.level().registryAccess());
        // Only a hall master gives the discount, and only to players of his own sect; players
        // without a sect never match.
        boolean member = hallMaster(villager)
                && villager.sect().equals(MurimAttachments.get(player).sect().orElse(null));
        for (MerchantOffer offer : villager.getOffers()) {
            // Only slip sales are touched; the canon sale and the posted order keep their prices.
            if (!offer.getResult().has(MurimItems.PILL_ORDER.get())) continue;
            // A second cost of taels is still taels-only, so the spill-over offers also get the
            // discount.
            boolean taelsOnly = offer.getItemCostB().isEmpty()
                    || offer.getItemCostB().get().itemStack().is(MurimItems.TAEL.get());
            // The discount is rounded from the first cost only, so the spilled second slot keeps
            // its full price. At 64 taels and a 0.1 discount the diff is -6.
            offer.setSpecialPriceDiff(member && taelsOnly
                    ? -Math.round(offer.getBaseCostA().getCount() * prices.memberDiscount()) : 0);
        }
    }

    /** Hands in a held order slip: stamps it, reports the remaining wait, or pays out
     *  the pills once ready.
     *  @return whether the interaction was handled here. */
    public static boolean redeem(SectVillager villager, ServerPlayer player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        PillOrder order = held.get(MurimItems.PILL_ORDER.get());
        if (order == null || !alchemist(villager)) return false;
        long now = player.level().getGameTime();
        // Stamping happens on every hand-in; the wait runs from readyAt.
        order = order.stamped(now);
        held.set(MurimItems.PILL_ORDER.get(), order);
        if (!order.ready(now)) {
            // The remaining ticks are rounded up to whole 24000-tick days, with a floor of 1;
            // 30000 ticks left reads as 2 days.
            long days = Math.max(1, (order.readyAt() - now + 24_000 - 1) / 24_000);
            player.sendSystemMessage(Component.translatable("murimcraft.alchemy.order.wait", days));
            return true;
        }
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(order.pill()).filter(i -> i != Items.AIR);
        if (item.isEmpty()) return true;   // a removed pill: the slip stays
        ItemStack pills = PillGrade.with(new ItemStack(item.get(), order.count()), order.grade());
        // One slip is used per pill payout. With a single slip the pills replace it in the hand;
        // otherwise they go to the inventory, or drop when it is full.
        held.shrink(1);
        if (held.isEmpty()) player.setItemInHand(hand, pills);
        else if (!player.getInventory().add(pills)) player.drop(pills, false, Prediction.PREDICTED);
        player.level().playSound(null, villager.blockPosition(), SoundEvents.BREWING_STAND_BREW,
                SoundSource.NEUTRAL, 0.6F, 1.1F);
        player.sendSystemMessage(Component.translatable("murimcraft.alchemy.order.done",
                order.count(), Component.translatable(PillGrade.nameKey(order.grade())),
                PillRecipeItem.pillName(order.pill())));
        return true;
    }

    /** The order week a game time falls in. */
    public static long week(long gameTime, PillPrices prices) {
        // The week length comes from the configured days times 24000 ticks; floorDiv keeps
        // negative times in earlier weeks. Zero configured days would divide by zero.
        return Math.floorDiv(gameTime, (long) prices.orders().days() * 24_000L);
    }

    /** The posted order for {@code week}: a line for this place picked
     *  deterministically from the week and the villager, paying taels for pills of
     *  the line's grade. {@code null} when no line is available. */
    static @Nullable MerchantOffer order(SectVillager villager, long week) {
        PillPrices prices = PillPrices.get(villager.level().registryAccess());
        ForgeRules.Smith place = place(villager);
        // Lines whose pill id resolves to nothing or to air are left out before picking, so the
        // pick index always lands on a usable line.
        List<PillPrices.OrderLine> lines = prices.orders().lines().stream()
                .filter(l -> l.places().contains(place)
                        && BuiltInRegistries.ITEM.getOptional(l.pill()).filter(i -> i != Items.AIR).isPresent())
                .toList();
        if (lines.isEmpty()) return null;
        // The same week and villager always give the same line, and villagers differ through their
        // UUID hash; floorMod keeps the index non-negative.
        PillPrices.OrderLine line = lines.get(Math.floorMod(week * 31 + villager.getUUID().hashCode(), lines.size()));
        Item pill = BuiltInRegistries.ITEM.getValue(line.pill());
        // Only pills carrying exactly the line's grade component satisfy the cost.
        ItemCost wants = new ItemCost(pill.builtInRegistryHolder(), line.count(),
                DataComponentExactPredicate.expect(MurimItems.PILL_GRADE.get(), line.grade()));
        // The payout is capped at one stack of 64 taels and can be used only once.
        int taels = Math.min(64, prices.orderTaels(line.pill(), line.grade(), line.count()));
        return new MerchantOffer(wants, Optional.empty(), new ItemStack(MurimItems.TAEL.get(), taels), 1, 0, 0F);
    }

    /** Is this the villager's posted order? */
    public static boolean posted(MerchantOffer offer) {
        // Told apart from slip sales by its tael result and a graded pill as the first cost.
        return offer.getResult().is(MurimItems.TAEL.get())
                && offer.getItemCostA().itemStack().has(MurimItems.PILL_GRADE.get());
    }

    /** Replaces the posted order with the week's line, or removes it when no line is
     *  available. */
    public static void weekly(SectVillager villager, long week) {
        MerchantOffers offers = villager.getOffers();
        int at = -1;
        for (int i = 0; i < offers.size(); i++) if (posted(offers.get(i))) { at = i; break; }
        // Nothing is added when no posted order exists yet; this only replaces one.
        if (at < 0) return;
        MerchantOffer next = order(villager, week);
        // Replaced in place so the offer list keeps its order.
        if (next == null) offers.remove(at); else offers.set(at, next);
    }

    /** Rewards a filled posted order: a deed for the villager's sect faction, a Tang
     *  clan note, mastery points and a tael bonus per passed assessment rank. */
    public static void filled(SectVillager villager, ServerPlayer player, MerchantOffer offer) {
        PillPrices prices = PillPrices.get(villager.level().registryAccess());
        Factions.ofSect(villager.level().registryAccess(), villager.sect())
                .ifPresent(f -> Factions.deed(player, ORDER_DEED, f));
        if (TangClan.SECT.equals(villager.sect())) TangClan.noteDeed(player, ORDER_DEED);
        if (prices.orders().points() > 0)
            AlchemistAttachments.update(player, m -> m.withPoints(m.points() + prices.orders().points()));
        // The bonus scales with the base payout and the highest passed rank; 40 taels times 0.25
        // at rank 2 gives 20.
        int bonus = Math.round(offer.getResult().getCount() * prices.orders().assessedBonus() * assessed(player));
        // Paid in stacks of at most 64.
        for (int left = bonus; left > 0; left -= 64)
            give(player, new ItemStack(MurimItems.TAEL.get(), Math.min(64, left)));
        player.sendSystemMessage(Component.translatable(
                bonus > 0 ? "murimcraft.alchemy.infirmary.paid_bonus" : "murimcraft.alchemy.infirmary.paid",
                offer.getResult().getCount() + bonus, bonus));
    }

    /** A notice line for the open posted order, or null when none is open. */
    public static @Nullable Component notice(SectVillager villager) {
        for (MerchantOffer offer : villager.getOffers()) {
            // Used-up orders show no notice.
            if (!posted(offer) || offer.isOutOfStock()) continue;
            ItemStack want = offer.getItemCostA().itemStack();
            return Component.translatable("murimcraft.alchemy.infirmary.notice",
                    want.getCount(), Component.translatable(PillGrade.nameKey(PillGrade.of(want))),
                    want.getHoverName(), offer.getResult().getCount());
        }
        return null;
    }

    /** The highest assessment rank the player has passed, 0 for none. */
    public static int assessed(ServerPlayer player) {
        Renown renown = Renown.get(player);
        // Counted down from 4, so the highest passed rank wins even when lower stamps are missing.
        for (int rank = 4; rank > 0; rank--)
            if (renown.count(Renown.counter(ASSESSED_DEED + rank, null)) > 0) return rank;
        return 0;
    }

    /** The next assessment, when the player's mastery rank reaches it and one is
     *  configured; otherwise null. */
    public static PillPrices.@Nullable Assessment due(ServerPlayer player) {
        int next = assessed(player) + 1;
        // Assessments go strictly in order: only the one right after the highest passed rank is
        // offered, and only once mastery reaches it.
        if (AlchemistAttachments.mastery(player).rank() < next) return null;
        return PillPrices.get(player.level().registryAccess()).assessment().stream()
                .filter(a -> a.rank() == next).findFirst().orElse(null);
    }

    /** The hall master's invitation to the player's due assessment, or null. */
    public static @Nullable Component invitation(SectVillager villager, ServerPlayer player) {
        if (!hallMaster(villager)) return null;
        PillPrices.Assessment a = due(player);
        if (a == null) return null;
        return Component.translatable("murimcraft.alchemy.assessment.invite",
                Component.translatable(AlchemistMastery.rankKey(a.rank())),
                Component.translatable(PillGrade.nameKey(a.grade())), PillRecipeItem.pillName(a.pill()));
    }

    /** Passes the lighter's due assessment when the furnace brewed its pill at or above
     *  the required grade with a hall master nearby: stamps the rank and pays taels.
     *  @return whether the assessment was passed. */
    public static boolean judge(ServerLevel level, BlockPos furnace, ServerPlayer lighter,
                                Identifier pill, int grade) {
        PillPrices.Assessment a = due(lighter);
        // A higher grade than required also passes.
        if (a == null || !a.pill().equals(pill) || grade < a.grade()) return false;
        List<SectVillager> masters = level.getEntitiesOfClass(SectVillager.class,
                new AABB(furnace).inflate(JUDGE_RADIUS), PillCommissions::hallMaster);
        // Any hall master within the radius counts, whatever his sect; the first one found gives
        // the message.
        if (masters.isEmpty()) return false;
        SectVillager master = masters.getFirst();
        // The stamp is what assessed() reads, so the same rank is not due again.
        Factions.deed(lighter, ASSESSED_DEED + a.rank(), null);
        for (int left = a.taels(); left > 0; left -= 64)
            give(lighter, new ItemStack(MurimItems.TAEL.get(), Math.min(64, left)));
        lighter.sendSystemMessage(Component.translatable("murimcraft.master.say", master.getName(),
                Component.translatable("murimcraft.alchemy.assessment.pass",
                        Component.translatable(AlchemistMastery.rankKey(a.rank())), a.taels())));
        level.playSound(null, furnace, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.8F, 1.3F);
        return true;
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // Whatever the inventory could not take is dropped at the player.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) player.drop(stack, false, Prediction.PREDICTED);
    }
}
