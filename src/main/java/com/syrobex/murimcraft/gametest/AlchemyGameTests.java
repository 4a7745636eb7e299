/*
 * Registers and implements game tests for the alchemy, poison, coating and tea-crop items. Most
 * tests build a mock player or a spawned mob, set its cultivation state through MurimAttachments,
 * then apply an elixir either directly via ElixirEffects.apply or by driving the item's use and
 * finishUsingItem calls. They then assert on qi, inner qi, effects, buffs, cooldowns or the
 * qi-pill saturation timer. The elixir helper turns a missing data entry into a test failure, and
 * the cultivator helper gives each test a player whose qi pool starts full.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.alchemy.Coating;
import com.syrobex.murimcraft.alchemy.Elixir;
import com.syrobex.murimcraft.alchemy.ElixirEffects;
import com.syrobex.murimcraft.alchemy.ElixirItem;
import com.syrobex.murimcraft.alchemy.MurimEffects;
import com.syrobex.murimcraft.alchemy.TeaCrop;
import com.syrobex.murimcraft.buff.BuffManager;
import com.syrobex.murimcraft.buff.Buffs;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.QiRegen;
import com.syrobex.murimcraft.cultivation.QiScale;
import com.syrobex.murimcraft.item.HiddenWeaponHits;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.item.ThrownWeapon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Tests for alchemy and the poison set, driven through {@link ElixirEffects}.
 */
public final class AlchemyGameTests {

    /**
     * Holds only static test code, so it is never instantiated.
     */
    private AlchemyGameTests() {}

    /**
     * Pairs each test name with its method; the two tests that wait 45 ticks before asserting
     * (venom and qi scattering) get the larger numbers, 80 and 60, while the rest get 20 or 40.
     */
    public static void register() {
        ItemGameTests.test("elixirs_loaded", 20, AlchemyGameTests::elixirsLoaded);
        ItemGameTests.test("qi_pill_caps_and_saturates", 20, AlchemyGameTests::qiPill);
        ItemGameTests.test("pill_restores_qi_instantly", 20, AlchemyGameTests::restorePill);
        ItemGameTests.test("pill_boosts_regen_capped", 40, AlchemyGameTests::regenPill);
        ItemGameTests.test("rescue_pill_ends_deviation", 20, AlchemyGameTests::rescuePill);
        ItemGameTests.test("venom_ticks_and_kills", 80, AlchemyGameTests::venom);
        ItemGameTests.test("milk_leaves_poisons", 20, AlchemyGameTests::milk);
        ItemGameTests.test("antidote_ladder", 20, AlchemyGameTests::antidotes);
        ItemGameTests.test("coated_needle_poisons", 20, AlchemyGameTests::coatedNeedle);
        ItemGameTests.test("qi_scattering_drains", 60, AlchemyGameTests::qiScattering);
        ItemGameTests.test("tea_leaves_item_name", 20, AlchemyGameTests::teaLeavesName);
    }

    /**
     * Looks the item's Elixir up through the level's registry access; an empty Optional becomes an
     * assertion failure naming the item, so a missing entry fails the test with a readable message
     * instead of a later null.
     */
    private static Elixir elixir(GameTestHelper t, ElixirItem item) {
        return ElixirEffects.of(t.getLevel().registryAccess(), item)
                .orElseThrow(() -> t.assertionException(Component.literal("no elixir entry for " + item)));
    }

    /** Every elixir item must have an elixir entry. */
    private static void elixirsLoaded(GameTestHelper t) {
        // Walks every registered alchemy item, skips those that are not ElixirItem, and stops at
        // the first elixir item without an entry because the helper throws.
        AlchemyItems.ITEMS.getEntries().forEach(h -> {
            if (h.get() instanceof ElixirItem e) elixir(t, e);
        });
        t.succeed();
    }

    private static ServerPlayer cultivator(GameTestHelper t, int realm, float innerQi) {
        ServerPlayer player = t.makeMockServerPlayerInLevel();
        // Sets inner qi and current qi to the same value, so the player starts with a full pool at
        // the given realm.
        MurimAttachments.update(player, c -> c.withRealm(realm).withInnerQi(innerQi).withQi(innerQi));
        return player;
    }

    /** Qi pill: caps at the realm bottleneck, saturates, and refuses a second pill while saturated. */
    private static void qiPill(GameTestHelper t) {
        ServerLevel level = t.getLevel();
        ServerPlayer player = cultivator(t, 1, 1);

        // Starting from realm 1 with 1 year, the pill's gain stops at 10 years, the realm's
        // bottleneck, and it starts a saturation timer of 24,000 ticks, which is 20 minutes at 20
        // ticks a second.
        ElixirEffects.apply(level, player, elixir(t, AlchemyItems.LESSER_RETURN_PILL.get()));
        // An L1 cultivator cannot gather past L2's 10 years.
        t.assertTrue(MurimAttachments.get(player).innerQi() == 10f,
                "capped at the L1 bottleneck (L2's 10 years), got " + MurimAttachments.get(player).innerQi());
        t.assertTrue(ElixirEffects.saturationLeft(player) == 24_000L, "saturated 20 min");

        // A second qi pill while saturated: refused before anything is eaten.
        ItemStack pill = new ItemStack(AlchemyItems.QI_GATHERING_PILL.get(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, pill);
        // While saturated, use must return a result that does not consume the action, and the
        // player must not have begun eating, so nothing is taken from the stack.
        t.assertTrue(!pill.getItem().use(level, player, InteractionHand.MAIN_HAND).consumesAction(),
                "second qi pill refused");
        t.assertTrue(!player.isUsingItem(), "not eating");

        // A mortal may eat a qi pill.
        ServerPlayer mortal = cultivator(t, 0, 0);
        ItemStack first = new ItemStack(AlchemyItems.QI_GATHERING_PILL.get(), 2);
        mortal.setItemInHand(InteractionHand.MAIN_HAND, first);
        t.assertTrue(first.getItem().use(level, mortal, InteractionHand.MAIN_HAND).consumesAction(),
                "a mortal may eat a qi pill");
        // finishUsingItem is called directly so the effect lands now instead of after the eating
        // time.
        first.getItem().finishUsingItem(first, level, mortal);
        // The mortal starts at 0 years, so one pill gives exactly 1; the grant of 50 years that
        // follows then returns only 4, the room left under 5.
        t.assertTrue(MurimAttachments.get(mortal).innerQi() == 1f,
                "the pill's year lands, got " + MurimAttachments.get(mortal).innerQi());
        // The mortal bottleneck still stands at 5 years.
        t.assertTrue(ElixirEffects.grantQiYears(level, mortal, 50f) == 4f,
                "and stops at the mortal bottleneck (5 years)");
        t.succeed();
    }

    /** Qi restoring pill: +40 % of the pool at once, bounded by the pool, nothing during a qi deviation. */
    private static void restorePill(GameTestHelper t) {
        ServerLevel level = t.getLevel();
        ServerPlayer player = cultivator(t, 3, 20); // L3: 20 years
        // Current qi drops to 2 while inner qi stays at 20, leaving room for the restore to show.
        MurimAttachments.update(player, c -> c.withQi(2));

        // Use starts eating; the effect lands when eating finishes.
        ItemStack pill = new ItemStack(AlchemyItems.QI_RESTORING_PILL.get(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, pill);
        t.assertTrue(pill.getItem().use(level, player, InteractionHand.MAIN_HAND).consumesAction(),
                "a qi pill may be started");
        // Restores 40 % of the 20-year pool, 8, on top of the 2 already held, giving 10; the
        // tolerance allows for float rounding.
        pill.getItem().finishUsingItem(pill, level, player);
        t.assertTrue(Math.abs(MurimAttachments.get(player).qi() - 10f) < 1e-3,
                "40 % of 20 years: 2 + 8, got " + MurimAttachments.get(player).qi());
        t.assertTrue(MurimAttachments.get(player).innerQi() == 20f, "inner qi untouched");
        // The cooldown is checked on the stack after eating finishes, not after use starts.
        t.assertTrue(player.getCooldowns().isOnCooldown(pill), "cooldown after eating");

        // Restoring never goes past the pool.
        MurimAttachments.update(player, c -> c.withQi(18));
        // 18 plus the 8 restored would be 26, so the result must be clamped to the 20-year pool.
        ElixirEffects.apply(level, player, elixir(t, AlchemyItems.QI_RESTORING_PILL.get()));
        t.assertTrue(MurimAttachments.get(player).qi() == 20f, "bounded by the pool");

        // During a qi deviation the recovery is refused outright and does not saturate.
        MurimAttachments.update(player, c -> c.withQi(0).withDeviationUntil(level.getGameTime() + 600L));
        // The deviation runs 600 ticks past the current game time, so it is active when the pill
        // is applied and current qi must stay at 0.
        ElixirEffects.apply(level, player, elixir(t, AlchemyItems.QI_RESTORING_PILL.get()));
        t.assertTrue(MurimAttachments.get(player).qi() == 0f, "nothing during a qi deviation");
        t.assertTrue(ElixirEffects.saturationLeft(player) == 0L, "it does not saturate the qi-pill timer");
        t.succeed();
    }

    /**
     * A regeneration pill multiplies qi regeneration; the multiplier is capped at x3.
     */
    private static void regenPill(GameTestHelper t) {
        ServerLevel level = t.getLevel();
        // Realm 5 with 60 years, after which current qi is emptied so each regeneration tick can
        // be measured from zero.
        ServerPlayer player = cultivator(t, 5, 60);
        MurimAttachments.update(player, c -> c.withQi(0));
        // base is the amount one QiRegen.tick call is expected to add with no buff: the 60-year
        // pool divided by QiScale.secondsToFull(5).
        float base = 60f / QiScale.secondsToFull(5);

        // Eating the same pill again refreshes its buff instead of stacking.
        Elixir elixir = elixir(t, AlchemyItems.SPIRIT_ELIXIR.get());
        Identifier key = BuiltInRegistries.ITEM.getKey(AlchemyItems.SPIRIT_ELIXIR.get());
        // The item's registry key is passed with the elixir; applying it twice under the same key
        // must leave a single buff, so a second meal refreshes it rather than adding another.
        ElixirEffects.apply(level, player, elixir, key);
        ElixirEffects.apply(level, player, elixir, key);
        t.assertTrue(BuffManager.get(player).buffs().size() == 1, "eating again refreshes, never stacks");

        // One tick with the spirit elixir's buff active must add twice the unbuffed amount.
        QiRegen.tick(player);
        t.assertTrue(Math.abs(MurimAttachments.get(player).qi() - 2 * base) < 1e-3,
                "twice the regeneration, got " + MurimAttachments.get(player).qi());

        // The multiplier caps at x3: a stronger pill still moves qi 3x, not more.
        long until = level.getGameTime() + 1000L;
        // Adds a second buff under its own id that the test expects to push the multiplier past 3;
        // it expires 1000 ticks ahead, well beyond this tick.
        BuffManager.update(player, b -> b.with(new Buffs.Buff(
                Identifier.fromNamespaceAndPath("murimcraft", "test_regen"),
                Identifier.fromNamespaceAndPath("murimcraft", "pill"),
                until, 1f, 5f, 0f, 0, 1f, 1f, 1f)));
        // Qi is reset to 0 again so the next tick measures only this tick's gain, which must be
        // exactly 3 times base.
        MurimAttachments.update(player, c -> c.withQi(0));
        QiRegen.tick(player);
        t.assertTrue(Math.abs(MurimAttachments.get(player).qi() - 3 * base) < 1e-3,
                "capped at x3, got " + MurimAttachments.get(player).qi());
        t.assertTrue(MurimAttachments.get(player).innerQi() == 60f, "inner qi untouched");
        t.succeed();
    }

    /** The heart-protecting pill ends a qi deviation. */
    private static void rescuePill(GameTestHelper t) {
        ServerPlayer player = cultivator(t, 3, 20);
        long now = t.getLevel().getGameTime();
        // The deviation is set 6,000 ticks ahead and checked against the same now, so only the
        // pill can have ended it.
        MurimAttachments.update(player, c -> c.withDeviationUntil(now + 6_000L));
        ElixirEffects.apply(t.getLevel(), player, elixir(t, AlchemyItems.HEART_PROTECTING_PILL.get()));
        // The check uses the time captured before the pill, so a deviation that merely expired
        // would not pass it.
        t.assertTrue(!MurimAttachments.get(player).deviating(now), "deviation ended");
        t.assertTrue(player.hasEffect(MurimEffects.HEART_PROTECTION), "heart protection on");
        // No qi was restored, so there was nothing to saturate.
        t.assertTrue(ElixirEffects.saturationLeft(player) == 0L, "no qi, no saturation");
        t.succeed();
    }

    /** Venom deals about 1 damage a second and can kill. */
    private static void venom(GameTestHelper t) {
        ItemGameTests.forceArea(t);
        Pig healthy = t.spawnWithNoFreeWill(EntityType.PIG, new BlockPos(0, 1, 0));
        Pig weak = t.spawnWithNoFreeWill(EntityType.PIG, new BlockPos(2, 1, 0));
        // The weak pig is left with 1 health, so the first venom hit must kill it.
        weak.setHealth(1f);
        healthy.addEffect(new MobEffectInstance(MurimEffects.VENOM, 200));
        weak.addEffect(new MobEffectInstance(MurimEffects.VENOM, 200));
        // 45 ticks is about 2.25 seconds, enough for two venom hits at one a second; the check
        // allows 2 to 3 health lost to absorb tick timing.
        t.runAfterDelay(45, () -> {
            float lost = healthy.getMaxHealth() - healthy.getHealth();
            t.assertTrue(lost >= 2f && lost <= 3f, "2 seconds of venom, lost " + lost);
            t.assertTrue(weak.isDeadOrDying(), "venom kills: health " + weak.getHealth()
                    + " removed " + weak.isRemoved() + " effect " + weak.getEffect(MurimEffects.VENOM));
            t.succeed();
        });
    }

    /**
     * Milk clears ordinary effects but leaves poisons.
     */
    private static void milk(GameTestHelper t) {
        ServerPlayer player = t.makeMockServerPlayerInLevel();
        player.addEffect(new MobEffectInstance(MurimEffects.VENOM, 400));
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 400));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.MILK_BUCKET));
        // Milk is drunk through the normal use path: start using, finish on the held item, then
        // stop, so the bucket's own effect removal runs.
        player.startUsingItem(InteractionHand.MAIN_HAND);
        player.getUseItem().finishUsingItem(t.getLevel(), player);
        player.stopUsingItem();

        t.assertTrue(!player.hasEffect(MobEffects.SPEED), "milk clears ordinary effects");
        t.assertTrue(player.hasEffect(MurimEffects.VENOM), "milk leaves venom");
        // A direct removal still works.
        player.removeEffect(MurimEffects.VENOM);
        t.assertTrue(!player.hasEffect(MurimEffects.VENOM), "a direct removal (antidote, command) works");
        t.succeed();
    }

    /** The antidote ladder: detox for common poisons, the hundred-poison antidote also for qi scattering. */
    private static void antidotes(GameTestHelper t) {
        ServerPlayer player = t.makeMockServerPlayerInLevel();
        player.addEffect(new MobEffectInstance(MurimEffects.VENOM, 400));
        player.addEffect(new MobEffectInstance(MurimEffects.NUMBNESS, 400));
        player.addEffect(new MobEffectInstance(MurimEffects.QI_SCATTERING, 400));

        // Detox must clear venom and numbness but leave qi scattering, which only the
        // hundred-poison antidote removes.
        ElixirEffects.apply(t.getLevel(), player, elixir(t, AlchemyItems.DETOX_PILL.get()));
        t.assertTrue(!player.hasEffect(MurimEffects.VENOM) && !player.hasEffect(MurimEffects.NUMBNESS),
                "detox cures common poisons");
        t.assertTrue(player.hasEffect(MurimEffects.QI_SCATTERING), "detox leaves qi scattering");

        ElixirEffects.apply(t.getLevel(), player, elixir(t, AlchemyItems.HUNDRED_POISON_ANTIDOTE.get()));
        t.assertTrue(!player.hasEffect(MurimEffects.QI_SCATTERING), "the hundred-poison antidote cures it");
        t.succeed();
    }

    /** A coated throwing needle hits for damage and carries its venom. */
    private static void coatedNeedle(GameTestHelper t) {
        Zombie thrower = t.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(0, 1, 0));
        Pig target = t.spawnWithNoFreeWill(EntityType.PIG, new BlockPos(2, 1, 0));
        ItemStack needle = new ItemStack(MurimItems.THROWING_NEEDLE.get());
        // The needle carries a venom coating with a duration of 160 ticks, which the target's
        // effect must match exactly.
        needle.set(MurimItems.COATING.get(), new Coating(MurimEffects.VENOM, 160, 0));
        ThrownWeapon shot = new ThrownWeapon(t.getLevel(), thrower, needle);
        // The hit is resolved directly with the thrown entity and its item, so no flight or
        // collision is simulated.
        HiddenWeaponHits.hit(t.getLevel(), shot, thrower, target,
                shot.getItem());
        // Exact equality means the pig must take exactly 3 damage; any change to needle damage or
        // damage reduction breaks this check.
        t.assertTrue(target.getHealth() == target.getMaxHealth() - 3f,
                "needle damage, health " + target.getHealth());
        t.assertTrue(target.hasEffect(MurimEffects.VENOM), "the coating poisoned the target");
        t.assertTrue(target.getEffect(MurimEffects.VENOM).getDuration() == 160, "coating duration");
        t.succeed();
    }

    /** The tea leaves item and the planted crop keep separate names. */
    private static void teaLeavesName(GameTestHelper t) {
        ItemStack leaves = new ItemStack(TeaCrop.LEAVES.get());
        // The translation key is compared rather than the shown text, so the check does not depend
        // on language files.
        t.assertTrue(leaves.getHoverName().getContents() instanceof TranslatableContents named
                        && named.getKey().equals("item.murimcraft.tea_leaves"),
                "tea leaves show as Tea Leaves, got " + leaves.getHoverName());
        t.assertTrue(TeaCrop.CROP.get().getDescriptionId().equals("block.murimcraft.tea_crop"),
                "the planted crop stays Tea Plant, got " + TeaCrop.CROP.get().getDescriptionId());
        t.succeed();
    }

    /** Qi scattering drains current qi. */
    private static void qiScattering(GameTestHelper t) {
        // A pig is used, so the drain is checked on a non-player entity holding the cultivation
        // attachment, starting from a full 20-year pool.
        Pig pig = t.spawnWithNoFreeWill(EntityType.PIG, new BlockPos(0, 1, 0));
        MurimAttachments.update(pig, c -> c.withRealm(3).withInnerQi(20).withQi(20));
        pig.addEffect(new MobEffectInstance(MurimEffects.QI_SCATTERING, 400));
        t.runAfterDelay(45, () -> {
            float qi = MurimAttachments.get(pig).qi();
            // After 45 ticks, current qi must have fallen below this threshold, just under 20.
            t.assertTrue(qi < 19.400002f, "qi drained to " + qi);
            t.succeed();
        });
    }
}
