package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.cultivation.CultivationEvents;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.hierarchy.CultExchange;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.hierarchy.Hierarchy;
import com.syrobex.murimcraft.hierarchy.HierarchyData;
import com.syrobex.murimcraft.hierarchy.MeritMath;
import com.syrobex.murimcraft.hierarchy.MeritShop;
import com.syrobex.murimcraft.hierarchy.MeritShopBuy;
import com.syrobex.murimcraft.hierarchy.MeritShopView;
import com.syrobex.murimcraft.hierarchy.SectRanks;
import com.syrobex.murimcraft.introspect.IntrospectInfo;
import com.syrobex.murimcraft.introspect.Introspection;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Sect ranks are a merit ladder. Merit is EARNED — realm steps, kills and
 * tribute — and SPENT at the shop; the rank follows the earned pool, so
 * spending never demotes anyone. Killing the cult's own sect adds nothing;
 * of other sects, a stronger cultivator pays more, a weaker one less.
 */
final class HierarchyGameTests {
    private HierarchyGameTests() {}

    static void register() {
        CoreGameTests.test("cult_merit_realm_once", 40, HierarchyGameTests::realmOnce);
        CoreGameTests.test("cult_merit_kill_scales", 80, 16, HierarchyGameTests::killScales);
        CoreGameTests.test("cult_merit_tribute", 40, HierarchyGameTests::tribute);
        CoreGameTests.test("cult_merit_tribute_at_cap_keeps_items", 40, HierarchyGameTests::tributeAtCap);
        CoreGameTests.test("cult_merit_manual", 40, HierarchyGameTests::manual);
        CoreGameTests.test("cult_merit_shop", 40, HierarchyGameTests::shop);
        CoreGameTests.test("cult_merit_shop_packet", 40, HierarchyGameTests::packet);
        CoreGameTests.test("cult_merit_migration", 40, HierarchyGameTests::migration);
        CoreGameTests.test("cult_merit_rank_title", 40, HierarchyGameTests::title);
    }

    /** Crossing a realm pays once; the same realm reported again pays nothing. */
    private static void realmOnce(GameTestHelper helper) {
        ServerPlayer p = member(helper, 3);
        Hierarchy h = ladder(helper, p);
        // The grant for realm 4 from the ladder's realm table is expected to be 110. The assert
        // below requires earned and spendable merit both to rise by exactly that amount.
        int once = MeritMath.realmGrant(h.realmMerit(), 4, 0);
        helper.assertTrue(once == 110, "Peak pays 110: " + once);

        NeoForge.EVENT_BUS.post(new CultivationEvents.BreakthroughSuccess(p, 4));
        helper.assertTrue(CultMerit.earned(p) == once && CultMerit.merit(p) == once,
                "the breakthrough pays: " + CultMerit.earned(p));

        // The same realm reported again is not a new achievement.
        NeoForge.EVENT_BUS.post(new CultivationEvents.BreakthroughSuccess(p, 4));
        helper.assertTrue(CultMerit.earned(p) == once, "the same realm does not pay again");
        helper.succeed();
    }

    /** A kill pays by the victim's realm and sect: our own pay nothing at
     *  all, the Alliance pays by the kill rules for the two realms
     *  — a stronger cultivator pays more, a weaker one less. */
    private static void killScales(GameTestHelper helper) {
        ServerPlayer killer = member(helper, 3);
        Hierarchy.KillRules rules = ladder(helper, killer).kills();

        // Our own sect pays nothing.
        SectVillager own = warrior(helper, "heavenly_demon", 6, new BlockPos(2, 2, 2));
        // The villager is killed through real damage with a player attack source, so merit runs
        // through the normal death path rather than a posted event.
        own.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(killer), 10000.0F);
        helper.assertTrue(!own.isAlive(), "the cultist died");
        helper.assertTrue(CultMerit.merit(killer) == 0,
                "killing your own sect pays nothing: " + CultMerit.merit(killer));

        // A weaker Alliance cultivator: a smaller reward.
        SectVillager weak = warrior(helper, "mount_hua", 1, new BlockPos(4, 2, 2));
        weak.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(killer), 10000.0F);
        // A realm 3 killer against a realm 1 victim; the expected pay comes from the same kill
        // rules the handler uses.
        int weakPay = MeritMath.killMerit(rules, 3, 1);
        helper.assertTrue(CultMerit.merit(killer) == weakPay,
                "a weaker Alliance cultivator pays " + weakPay + ": " + CultMerit.merit(killer));

        // A stronger Alliance cultivator: a larger reward.
        ServerPlayer strong = member(helper, 6);
        MurimAttachments.update(strong, c -> c.withSect(Optional.of(CoreGameTests.id("mount_hua"))));
        int before = CultMerit.merit(killer);
        // A mock player is not killed by damage here; the death event is posted by hand with the
        // killer as the attacker.
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(strong,
                helper.getLevel().damageSources().playerAttack(killer)));
        int strongPay = MeritMath.killMerit(rules, 3, 6);
        helper.assertTrue(CultMerit.merit(killer) - before == strongPay,
                "a stronger Alliance player pays " + strongPay + ": " + (CultMerit.merit(killer) - before));
        // Pay must grow with the victim's realm relative to the killer's.
        helper.assertTrue(strongPay > weakPay, "stronger pays more than weaker");

        // The same victim again credits nothing.
        int cooled = CultMerit.merit(killer);
        // The weak villager is already dead; reposting its death checks that the per-victim
        // cooldown, not the entity's state, blocks the second credit.
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(weak,
                helper.getLevel().damageSources().playerAttack(killer)));
        helper.assertTrue(CultMerit.merit(killer) == cooled, "the same victim is on cooldown");
        helper.succeed();
    }

    /** Tribute pays for the iron and the tribute tag — and a second tribute
     *  with nothing left to offer pays nothing more. */
    private static void tribute(GameTestHelper helper) {
        ServerPlayer p = member(helper, 2);
        p.getInventory().add(new ItemStack(Items.IRON_INGOT, 5));
        p.getInventory().add(new ItemStack(Items.GOLD_INGOT, 2));

        int gained = CultExchange.tribute(p, true);
        // 22 is 5 iron at 2 each (10) plus 2 gold at 6 each (12), with gold counted through the
        // tribute tag.
        helper.assertTrue(gained == 22, "iron and the tribute tag: " + gained);
        helper.assertTrue(CultMerit.merit(p) == gained && CultMerit.earned(p) == gained,
                "merit was granted");
        helper.assertTrue(p.getInventory().countItem(Items.IRON_INGOT) == 0
                && p.getInventory().countItem(Items.GOLD_INGOT) == 0, "the offering is taken");
        helper.assertTrue(CultExchange.tribute(p, true) == 0, "an empty hand pays nothing more");
        helper.succeed();
    }

    /** At the cap, tribute takes only the items whose merit still fits. */
    private static void tributeAtCap(GameTestHelper helper) {
        ServerPlayer p = member(helper, 6);
        CultMerit.set(p, 1_000_000);
        p.getInventory().add(new ItemStack(Items.IRON_INGOT, 5));

        // With no room under the cap, nothing is removed from the inventory.
        helper.assertTrue(CultExchange.tribute(p, false) == 0, "nothing more fits under the cap");
        helper.assertTrue(p.getInventory().countItem(Items.IRON_INGOT) == 5,
                "the iron is still in the inventory");

        // The asserts fix the values: at 1,000,000 not one iron fits, and from 999,996 two iron
        // add 4, so iron is worth 2 merit and the cap is 1,000,000. Only whole items that fit are
        // taken, leaving 3 of the 5.
        CultMerit.set(p, 999_996); // two iron fit
        int gained = CultExchange.tribute(p, false);
        helper.assertTrue(gained == 4, "two iron fit: " + gained);
        helper.assertTrue(p.getInventory().countItem(Items.IRON_INGOT) == 3,
                "three iron stay: " + p.getInventory().countItem(Items.IRON_INGOT));
        helper.succeed();
    }

    /** The rank gate is separate from the price: below Demonic King the
     *  manual is refused, at the rank the price is still needed, and
     *  spending the price does not lower the rank. */
    private static void manual(GameTestHelper helper) {
        ServerPlayer p = member(helper, 4);
        Identifier hd = MurimItems.HEAVENLY_DEMON_MANUAL_ID;

        // A guardian has not earned the top rank.
        CultMerit.set(p, ladder(helper, p).rank(ladder(helper, p).indexOf("guardian")).merit());
        // A larger rank index is a lower rank, so guardian sits below Demonic King.
        helper.assertTrue(CultMerit.rank(p) > ladder(helper, p).indexOf("demonic_king"),
                "a guardian is below Demonic King");
        helper.assertFalse(CultExchange.buy(p, hd), "below Demonic King the manual is refused");
        helper.assertTrue(count(p, MurimItems.HEAVENLY_DEMON_MANUAL.get()) == 0, "nothing was sold");
        int price = ladder(helper, p).exchange().sale(hd).orElseThrow().price();

        // At top-rank earned merit, the price is needed as well.
        CultMerit.set(p, ladder(helper, p).rank(ladder(helper, p).indexOf("demonic_king")).merit());
        helper.assertTrue(CultMerit.rankId(p).orElse("").equals("demonic_king"), "the rank is Demonic King");
        // The Demonic King threshold is below the manual's price, so reaching the rank alone must
        // not buy it.
        helper.assertTrue(CultMerit.merit(p) < price, "the price is more than the rank threshold");
        helper.assertFalse(CultExchange.buy(p, hd), "Demonic King without the price cannot buy");

        // Both gates open at the Heavenly Demon price.
        CultMerit.set(p, price);
        helper.assertTrue(CultExchange.buy(p, hd), "Demonic King with the price can buy");
        helper.assertTrue(count(p, MurimItems.HEAVENLY_DEMON_MANUAL.get()) == 1, "the manual is in the inventory");
        helper.assertTrue(CultMerit.merit(p) == 0, "the price was spent");
        // Spending lowers only spendable merit; rank follows earned merit, which stays at the
        // price.
        helper.assertTrue(CultMerit.earned(p) == price
                && CultMerit.rankId(p).orElse("").equals("demonic_king"), "spending does not lower the rank");
        helper.succeed();
    }

    /** The shop is the ladder's own table: outsiders buy nothing, members need
     *  both the rank and the price, the sale is announced by what was bought
     *  (never the empty hand), and a second offer is a second rank. */
    private static void shop(GameTestHelper helper) {
        // Not a member: the shop does not answer.
        ServerPlayer outsider = helper.makeMockServerPlayerInLevel();
        Hierarchy h = ladder(helper, outsider);
        helper.assertFalse(CultExchange.buy(outsider, MurimItems.DEMONIC_BREATHING_MANUAL_ID),
                "a non-member cannot buy");

        // An outer disciple without merit cannot buy.
        ServerPlayer outer = member(helper, 1);
        helper.assertFalse(CultExchange.buy(outer, MurimItems.DEMONIC_BREATHING_MANUAL_ID),
                "outer disciple without 50 merit cannot buy");

        CultMerit.set(outer, 50);
        helper.assertTrue(CultExchange.buy(outer, MurimItems.DEMONIC_BREATHING_MANUAL_ID),
                "50 merit buys Demonic Breathing");
        helper.assertTrue(CultMerit.merit(outer) == 0 && CultMerit.earned(outer) == 50,
                "the price was spent");
        helper.assertTrue(CultMerit.rankId(outer).orElse("").equals("outer_disciple"),
                "buying does not raise or lower the rank");
        helper.assertTrue(count(outer, MurimItems.DEMONIC_BREATHING_MANUAL.get()) == 1,
                "the breathing manual was given");

        // The announcement names the manual, not the emptied stack.
        Component told = MeritShop.lastTold();
        helper.assertTrue(told != null && told.getContents() instanceof TranslatableContents ok
                && ok.getKey().equals("murimcraft.cult.buy.ok"), "the sale is announced");
        // The first argument may be a Component or a raw value; either way its text must name the
        // manual, never air.
        Object itemArg = ((TranslatableContents) told.getContents()).getArgs()[0];
        String shown = itemArg instanceof Component named ? named.getString() : String.valueOf(itemArg);
        helper.assertTrue(!shown.equals("Air") && !shown.equals("item.minecraft.air")
                && (shown.contains("Demonic") || shown.contains("demonic_breathing")),
                "the sale names the manual, not the emptied stack: " + shown);

        // A Core Disciple is below the blood manual's rank.
        ServerPlayer blood = member(helper, 3);
        CultMerit.set(blood, h.rank(h.indexOf("core_disciple")).merit());
        helper.assertFalse(CultExchange.buy(blood, MurimItems.BLOOD_DEMON_MANUAL_ID),
                "a core disciple is below Hall Master");

        // A Hall Master has the rank but not the price.
        CultMerit.set(blood, h.rank(h.indexOf("hall_master")).merit());
        // The Hall Master threshold minus 101 must fall below the price of 300.
        helper.assertTrue(CultMerit.spend(blood, 101), "leave the hall master short of 300");
        helper.assertFalse(CultExchange.buy(blood, MurimItems.BLOOD_DEMON_MANUAL_ID),
                "Hall Master without 300 merit cannot buy");
        CultMerit.set(blood, 400);
        helper.assertTrue(CultExchange.buy(blood, MurimItems.BLOOD_DEMON_MANUAL_ID),
                "Hall Master with 400 buys the blood manual");
        // 400 minus the price of 300 leaves 100, while earned merit stays at 400.
        helper.assertTrue(CultMerit.merit(blood) == 100 && CultMerit.earned(blood) == 400,
                "300 spent, rank pool stays");
        helper.assertTrue(CultMerit.rankId(blood).orElse("").equals("hall_master"),
                "the rank stays Hall Master");

        // The second offer is a second threshold: below Elder is refused,
        // Elder without the price is refused, Elder with the price is sold.
        ServerPlayer asura = member(helper, 5);
        CultMerit.set(asura, h.rank(h.indexOf("hall_master")).merit());
        helper.assertFalse(CultExchange.buy(asura, MurimItems.ASURA_COMBAT_MANUAL_ID),
                "a hall master is below Elder");
        CultMerit.set(asura, h.rank(h.indexOf("elder")).merit());
        // The Elder threshold minus 201 must fall below the price of 600.
        helper.assertTrue(CultMerit.spend(asura, 201), "leave the elder short of 600");
        helper.assertFalse(CultExchange.buy(asura, MurimItems.ASURA_COMBAT_MANUAL_ID),
                "Elder without 600 merit cannot buy");
        CultMerit.set(asura, 800);
        helper.assertTrue(CultExchange.buy(asura, MurimItems.ASURA_COMBAT_MANUAL_ID),
                "Elder with 800 buys Asura Combat");
        // 800 minus 600 leaves 200, and the rank is still Elder.
        helper.assertTrue(CultMerit.merit(asura) == 200
                && CultMerit.rankId(asura).orElse("").equals("elder"), "600 spent, still Elder");

        // The Heavenly Demon art needs the manual and all three source methods.
        ServerPlayer king = member(helper, 6);
        CultivationMethods.id(king);
        read(helper, king, new ItemStack(MurimItems.BLOOD_DEMON_MANUAL.get()));
        helper.assertTrue(MurimAttachments.progress(king).knowsMethod(CoreGameTests.id("demonic_breathing")),
                "cult membership records Demonic Breathing");
        helper.assertTrue(MurimAttachments.progress(king).knowsMethod(CoreGameTests.id("blood_demon_art")),
                "the blood manual was learned");
        CultMerit.set(king, 5000);
        helper.assertTrue(CultExchange.buy(king, MurimItems.HEAVENLY_DEMON_MANUAL_ID),
                "Demonic King buys the Heavenly Demon manual");
        // With the Heavenly Demon manual in hand but only two of the three source methods,
        // learning is refused.
        helper.assertValueEqual(CultivationMethods.learn(king, CoreGameTests.id("heavenly_demon_manual")),
                CultivationMethods.LearnResult.NEEDS_METHODS, "2/3 methods cannot learn the Heavenly Demon art");
        read(helper, king, new ItemStack(MurimItems.ASURA_COMBAT_MANUAL.get()));
        helper.assertValueEqual(CultivationMethods.learn(king, CoreGameTests.id("heavenly_demon_manual")),
                CultivationMethods.LearnResult.LEARNED, "3/3 methods and the manual learn the art");
        helper.assertTrue(CultMerit.merit(king) == 0 && CultMerit.earned(king) == 5000,
                "the purchase spent merit");
        helper.assertTrue(CultMerit.rankId(king).orElse("").equals("demonic_king"),
                "the rank stays Demonic King");

        // An item missing from the exchange table is refused even with enough rank and merit.
        helper.assertFalse(CultExchange.buy(king, CoreGameTests.id("lingzhi")), "an unlisted item is not sold");
        helper.succeed();
    }

    /** The buy packet: every refusal spends nothing, a full inventory is
     *  refused, the packets survive the wire, and the shop view counts the
     *  methods a manual needs. */
    private static void packet(GameTestHelper helper) {
        // A rank refusal spends nothing.
        ServerPlayer low = member(helper, 3);
        Hierarchy h = ladder(helper, low);
        Identifier blood = MurimItems.BLOOD_DEMON_MANUAL_ID;
        int price = h.exchange().sale(blood).orElseThrow().price();
        int core = h.rank(h.indexOf("core_disciple")).merit();
        CultMerit.set(low, core);
        // A RANK refusal must leave both spendable and earned merit at the core threshold.
        helper.assertValueEqual(MeritShop.purchase(low, blood, false), MeritShop.Result.RANK,
                "below Hall Master the packet is refused");
        helper.assertTrue(CultMerit.merit(low) == core && CultMerit.earned(low) == core,
                "a rank refusal spends nothing");
        helper.assertTrue(count(low, MurimItems.BLOOD_DEMON_MANUAL.get()) == 0, "a rank refusal gives no book");

        // A merit refusal spends nothing either.
        ServerPlayer broke = member(helper, 4);
        CultMerit.set(broke, h.rank(h.indexOf("hall_master")).merit());
        // The Hall Master threshold minus 101 is below the blood manual's price, so the result is
        // MERIT rather than RANK.
        helper.assertTrue(CultMerit.spend(broke, 101), "leave the hall master short of the price");
        int shortOf = CultMerit.merit(broke);
        helper.assertTrue(shortOf < price, "the balance is under the price");
        helper.assertValueEqual(MeritShop.purchase(broke, blood, false), MeritShop.Result.MERIT,
                "a broke buyer is refused");
        helper.assertTrue(CultMerit.merit(broke) == shortOf
                && CultMerit.earned(broke) == h.rank(h.indexOf("hall_master")).merit(),
                "a merit refusal spends nothing");

        // The purchase itself, from a Hall Master who already knows the blood art.
        ServerPlayer buyer = member(helper, 5);
        CultivationMethods.id(buyer);
        MurimAttachments.updateProgress(buyer, p -> p.withLearnedMethod(CoreGameTests.id("blood_demon_art")));
        CultMerit.set(buyer, 400);
        helper.assertValueEqual(MeritShop.purchase(buyer, blood, false), MeritShop.Result.OK,
                "Hall Master with the price buys");
        // The price is read from the exchange table, so this holds whatever the price is, as long
        // as it is at most 400.
        helper.assertTrue(CultMerit.merit(buyer) == 400 - price,
                "the packet spent the price: " + CultMerit.merit(buyer));
        helper.assertTrue(CultMerit.earned(buyer) == 400
                && CultMerit.rankId(buyer).orElse("").equals("hall_master"), "earned merit and rank stay");
        helper.assertTrue(count(buyer, MurimItems.BLOOD_DEMON_MANUAL.get()) == 1, "the manual is in the inventory");

        // A full inventory is refused without spending the merit.
        ServerPlayer full = member(helper, 5);
        CultMerit.set(full, 400);
        Inventory inventory = full.getInventory();
        // Each pass fills the slot getFreeSlot returned, so the loop ends once every slot holds a
        // full stack and the manual has nowhere to go.
        while (inventory.getFreeSlot() != -1) {
            inventory.setItem(inventory.getFreeSlot(), new ItemStack(Items.COBBLESTONE, 64));
        }
        // SPACE must be checked before any merit is taken; the following assert holds the balance
        // at exactly 400.
        helper.assertValueEqual(MeritShop.purchase(full, blood, false), MeritShop.Result.SPACE,
                "a full inventory is refused");
        helper.assertTrue(CultMerit.merit(full) == 400
                && count(full, MurimItems.BLOOD_DEMON_MANUAL.get()) == 0, "a full inventory spends nothing");

        // The wire: the buy packet and the shop view both survive a round trip.
        ByteBuf buf = Unpooled.buffer();
        MeritShopBuy.STREAM_CODEC.encode(buf, new MeritShopBuy(blood));
        helper.assertTrue(MeritShopBuy.STREAM_CODEC.decode(buf).item().equals(blood),
                "the buy packet round-trips");
        MeritShopView snap = MeritShop.view(buyer).orElseThrow();
        MeritShopView.STREAM_CODEC.encode(buf, snap);
        MeritShopView back = MeritShopView.STREAM_CODEC.decode(buf);
        // The snapshot is read back from the same buffer the buy packet used; the earlier decode
        // has already moved the reader past the buy packet, so this decode starts at the view. The
        // sizes checked are ten ranks and a spendable balance equal to the buyer's merit after the
        // purchase.
        helper.assertTrue(back.spendable() == CultMerit.merit(buyer) && back.ranks().size() == 10,
                "the shop snapshot round-trips");
        MeritShopView.OfferLine hd = back.offers().stream()
                .filter(o -> o.item().equals(MurimItems.HEAVENLY_DEMON_MANUAL_ID)).findFirst().orElseThrow();
        // The buyer knows Demonic Breathing and the blood art but not Asura Combat, so the
        // Heavenly Demon row must read two of three.
        helper.assertTrue(hd.learned() == 2 && hd.required() == 3,
                "the Heavenly Demon row is 2/3: " + hd.learned() + "/" + hd.required());
        // Both round trips are done, so the pooled-free buffer is released here.
        buf.release();
        helper.succeed();
    }

    /** An old seat is converted to earned merit once: the elder seat becomes
     *  Elder merit, while the old demon king seat becomes Core Disciple, not
     *  Demonic King. */
    private static void migration(GameTestHelper helper) {
        ServerPlayer elder = member(helper, 5);
        ServerPlayer oldKing = member(helper, 4);
        HierarchyData data = HierarchyData.get(helper.getLevel().getServer());
        // Old seats live in the sect's book; migration reads them and clears them.
        data.book(DivineCult.SECT).remember(elder.getUUID(), "elder", "Elder");
        data.book(DivineCult.SECT).remember(oldKing.getUUID(), "demon_king", "Old King");
        data.setDirty();

        CultMerit.migrate(elder);
        CultMerit.migrate(oldKing);

        helper.assertTrue(data.book(DivineCult.SECT).seat(elder.getUUID()).isEmpty(), "the elder seat is gone");
        helper.assertTrue(data.book(DivineCult.SECT).seat(oldKing.getUUID()).isEmpty(), "the old king seat is gone");
        // The elder seat converts to 800 earned merit, which is the Elder threshold.
        helper.assertTrue(CultMerit.earned(elder) == 800
                && CultMerit.rankId(elder).orElse("").equals("elder"),
                "an Elder seat is Elder merit: " + CultMerit.earned(elder) + " " + CultMerit.rankId(elder));
        // The old demon king seat converts to 180 earned merit, which lands at Core Disciple, not
        // Demonic King.
        helper.assertTrue(CultMerit.earned(oldKing) == 180
                && CultMerit.rankId(oldKing).orElse("").equals("core_disciple"),
                "the old demon king seat is not Demonic King: " + CultMerit.rankId(oldKing));

        // The seat is one-shot: a second migration is a no-op.
        CultMerit.migrate(elder);
        helper.assertTrue(CultMerit.earned(elder) == 800, "a second login does not grant the seat again");
        helper.succeed();
    }

    /** The sect screen names the rank by its translation key and shows the
     *  merit; the key translates to the rank's title. */
    private static void title(GameTestHelper helper) {
        ServerPlayer p = member(helper, 5);
        CultMerit.set(p, 800);
        IntrospectInfo info = Introspection.build(p);
        // The rank key is the ladder rank id prefixed with "hierarchy.murimcraft.".
        helper.assertTrue(info.rankKey().equals("hierarchy.murimcraft.elder"),
                "the sect screen names the rank: " + info.rankKey());
        helper.assertTrue(info.merit() == 800, "the sect screen shows merit: " + info.merit());
        helper.assertTrue(info.rank() == ladder(helper, p).indexOf("elder"), "the rank index is the elder");

        Component line = Component.translatable(info.rankKey());
        helper.assertTrue(line.getContents() instanceof TranslatableContents t
                && t.getKey().equals("hierarchy.murimcraft.elder"), "the title is the elder translation");
        String shown = line.getString();
        // Without a loaded language the translation falls back to the key, so either text is
        // accepted.
        helper.assertTrue(shown.equals("Elder") || shown.equals("hierarchy.murimcraft.elder"),
                "displayed title: " + shown);
        helper.succeed();
    }

    private static int count(ServerPlayer player, Item item) {
        return player.getInventory().countItem(item);
    }

    /**
     * The book is put in the main hand first because use reads the item from the hand it is given.
     */
    private static void read(GameTestHelper helper, ServerPlayer player, ItemStack book) {
        player.setItemInHand(InteractionHand.MAIN_HAND, book);
        book.getItem().use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
    }

    /**
     * A mock player placed in the Divine Cult at the given realm.
     */
    private static ServerPlayer member(GameTestHelper helper, int realm) {
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        MurimAttachments.update(p, c -> c.withRealm(realm).withSect(Optional.of(DivineCult.SECT)));
        return p;
    }

    /**
     * The player argument is not used; the ladder is looked up for the Divine Cult on the test
     * server.
     */
    private static Hierarchy ladder(GameTestHelper helper, ServerPlayer p) {
        return SectRanks.of(helper.getLevel().getServer(), DivineCult.SECT).orElseThrow();
    }

    private static SectVillager warrior(GameTestHelper helper, String sect, int realm, BlockPos at) {
        SectVillager v = MurimVillages.WARRIOR.get().create(helper.getLevel(), EntitySpawnReason.EVENT);
        BlockPos pos = helper.absolutePos(at);
        // The villager is centred on the block, facing a fixed direction.
        v.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        v.setSect(CoreGameTests.id(sect));
        // With AI off the villager stays put and does not fight back during the test.
        v.setNoAi(true);
        helper.getLevel().addFreshEntity(v);
        // The realm is set after the entity joins the level; kill pay reads it from here.
        MurimAttachments.update(v, c -> c.withRealm(realm));
        return v;
    }
}
