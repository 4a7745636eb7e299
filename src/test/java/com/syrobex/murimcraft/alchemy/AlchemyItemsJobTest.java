/*
 * Drives alchemy items through a started server harness. Each test makes a named ServerPlayer,
 * uses an item via ItemUse's eat, use or useOn, then checks effects, attachments, stack counts and
 * the captured messages. The returned string holds the messages sent, tagged "[to name]" or
 * "[overlay to name]" with translation keys and their arguments. LAST[0] holds the
 * InteractionResult of the most recent call. Each test uses its own player name, which the message
 * checks match on.
 */
package com.syrobex.murimcraft.alchemy;

import static com.syrobex.murimcraft.ItemUse.LAST;
import static com.syrobex.murimcraft.ItemUse.count;
import static com.syrobex.murimcraft.ItemUse.eat;
import static com.syrobex.murimcraft.ItemUse.use;
import static com.syrobex.murimcraft.ItemUse.useOn;
import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class AlchemyItemsJobTest {

    @Test
    void demonicAleGrowsNauseaAndRevealsSlownessFromTheSecondCup() {
        // One cup gives 1200 ticks of nausea plus resistance, with no slowness. A second cup
        // doubles nausea to 2400 and adds slowness at amplifier 0.
        ServerPlayer p = player("it_ale");
        eat(p, new ItemStack(AlchemyItems.DEMONIC_ALE.get()));
        assertEquals(1200, p.getEffect(MobEffects.NAUSEA).getDuration());
        assertTrue(p.hasEffect(MobEffects.RESISTANCE));
        assertFalse(p.hasEffect(MobEffects.SLOWNESS));
        eat(p, new ItemStack(AlchemyItems.DEMONIC_ALE.get()));
        assertEquals(2400, p.getEffect(MobEffects.NAUSEA).getDuration());
        assertEquals(0, p.getEffect(MobEffects.SLOWNESS).getAmplifier());
    }

    @Test
    void almanacRaisesHerbalistMasteryToTheTopOnce() {
        ServerPlayer p = player("it_almanac");
        // A stack of two shows that the first read consumes exactly one book and sets the
        // herbalist tier to MAX_TIER. A second read fails with the overlay message and consumes
        // nothing.
        ItemStack book = new ItemStack(AlchemyItems.DIVINE_HARVESTERS_ALMANAC.get(), 2);
        String out = use(p, book);
        assertTrue(out.contains("[to it_almanac] murimcraft.herbalist.almanac.read"), out);
        assertEquals(HerbalistMastery.MAX_TIER, HerbalistAttachments.mastery(p).tier());
        assertEquals(1, book.getCount());
        out = use(p, book);
        assertEquals(InteractionResult.FAIL, LAST[0]);
        assertTrue(out.contains("[overlay to it_almanac] murimcraft.herbalist.almanac.known"), out);
        assertEquals(1, book.getCount());
    }

    @Test
    void pillRecipeTeachesItsPillOnlyOnTheFirstReading() {
        ServerPlayer p = player("it_scroll");
        ItemStack scroll = new ItemStack(AlchemyItems.PILL_RECIPE.get());
        // A scroll without the PILL_RECIPE component passes. Once the component names a pill, the
        // first read teaches it. Rereading still succeeds but sends no learned message.
        use(p, scroll);
        assertEquals(InteractionResult.PASS, LAST[0]);
        scroll.set(MurimItems.PILL_RECIPE.get(), Identifier.fromNamespaceAndPath("murimcraft", "it_test_pill"));
        String out = use(p, scroll);
        assertTrue(out.contains("[to it_scroll] murimcraft.alchemist.scroll.learned[item.murimcraft.it_test_pill"), out);
        assertTrue(AlchemistAttachments.mastery(p).knows("it_test_pill"));
        out = use(p, scroll);
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        assertFalse(out.contains("scroll.learned"), out);
    }

    @Test
    void farmerCanonRecordsItsChapterOnce() {
        ServerPlayer p = player("it_canon");
        String out = use(p, new ItemStack(AlchemyItems.FARMER_CANON_EARTH.get()));
        assertTrue(out.contains("[to it_canon] murimcraft.farmer_canon.read[item.murimcraft.farmer_canon_earth]"), out);
        // The earth chapter sets bit 1 (value 2) of the canon mask. A second copy sends no read
        // message.
        assertEquals(1 << 1, AlchemistAttachments.mastery(p).canon());
        out = use(p, new ItemStack(AlchemyItems.FARMER_CANON_EARTH.get()));
        assertFalse(out.contains("farmer_canon.read"), out);
    }

    @Test
    void spiritSoilDustGrowsACropOneStageOncePerPlanting() {
        ServerPlayer p = player("it_dust");
        ServerLevel level = p.level();
        HerbCropBlock crop = HerbCrops.CROPS.get(0).block().get();
        BlockPos pos = p.blockPosition().offset(4, 0, 4);
        // Flag 3 is the usual notify-neighbours-and-send-to-clients combination for setBlock.
        level.setBlock(pos, crop.getStateForAge(0), 3);
        ItemStack dust = new ItemStack(AlchemyItems.SPIRIT_SOIL_DUST.get(), 3);
        // The first use ages the crop from 0 to 1 and spends one dust. A second use on the same
        // planting is refused with the once message and spends nothing.
        useOn(p, dust, pos);
        assertEquals(InteractionResult.SUCCESS_SERVER, LAST[0]);
        assertEquals(1, crop.getAge(level.getBlockState(pos)));
        assertEquals(2, dust.getCount());
        String out = useOn(p, dust, pos);
        assertTrue(out.contains("murimcraft.spirit_soil.once"), out);
        assertEquals(1, crop.getAge(level.getBlockState(pos)));
        assertEquals(2, dust.getCount());
        // A neighbouring crop at max age is refused with the ripe message, and the dust count
        // still stays at 2.
        level.setBlock(pos.east(), crop.getStateForAge(crop.getMaxAge()), 3);
        out = useOn(p, dust, pos.east());
        assertTrue(out.contains("murimcraft.spirit_soil.ripe"), out);
        assertEquals(2, dust.getCount());
    }

    @Test
    void herbEatenRawNeedsAgeAndAPlayerWhoCanHoldIt() {
        ServerPlayer p = player("it_rawherb");
        ItemStack young = new ItemStack(AlchemyItems.WILD_GINSENG.get());
        // A plain ginseng stack passes. HerbAge.with gives age 3, which can be eaten.
        use(p, young);
        assertEquals(InteractionResult.PASS, LAST[0]);
        ItemStack old = HerbAge.with(new ItemStack(AlchemyItems.WILD_GINSENG.get()), 3);
        // A player without a cultivation method gets the full overlay and keeps the herb. After
        // orthodox_breathing is set, eating begins the raw refinement and empties the stack.
        String out = eat(p, old);
        assertTrue(out.contains("[overlay to it_rawherb] murimcraft.beast_core.full"), out);
        assertEquals(1, old.getCount());
        assertTrue(CultivationMethods.set(p, Optional.of(Identifier.fromNamespaceAndPath("murimcraft", "orthodox_breathing"))));
        out = eat(p, old);
        assertTrue(out.contains("[overlay to it_rawherb] murimcraft.herb.raw_begin"), out);
        assertTrue(old.isEmpty());
    }

    @Test
    void pillMirrorPassesOffAFurnaceAndShowsMistBelowRankFour() {
        ServerPlayer p = player("it_pillmirror");
        ItemStack mirror = new ItemStack(AlchemyItems.PILL_MIRROR.get());
        // Used on a block with no furnace, the mirror passes.
        useOn(p, mirror, p.blockPosition().below());
        assertEquals(InteractionResult.PASS, LAST[0]);
        BlockPos furnace = p.blockPosition().offset(-3, 0, -3);
        p.level().setBlock(furnace, FurnaceBlocks.CLAY.get().defaultBlockState(), 3);
        // The click targets the block below the placed clay furnace. It succeeds and sends a fresh
        // player the mist message.
        String out = useOn(p, mirror, furnace.below());
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        assertTrue(out.contains("[to it_pillmirror] murimcraft.pill_mirror.mist"), out);
    }

    @Test
    void pillsApplyTheirEntryAndAQiPillWaitsOutItsCooldown() {
        ServerPlayer p = player("it_elixir");
        // Realm 3, inner qi 20 and qi 2 set a known start. The restoring pill reports 40 in its
        // message and leaves qi at 10.
        MurimAttachments.update(p, c -> c.withRealm(3).withInnerQi(20).withQi(2));
        ItemStack restore = new ItemStack(AlchemyItems.QI_RESTORING_PILL.get(), 2);
        String out = eat(p, restore);
        assertTrue(out.contains("[overlay to it_elixir] murimcraft.elixir.restored[40]"), out);
        assertEquals(10f, MurimAttachments.get(p).qi(), 1e-3f);
        // An immediate second use fails on cooldown and leaves one pill in the stack.
        use(p, restore);
        assertEquals(InteractionResult.FAIL, LAST[0]);
        assertEquals(1, restore.getCount());
        long now = p.level().getGameTime();
        // A deviation running 6000 ticks ahead is ended by the heart-protecting pill, which also
        // applies HEART_PROTECTION.
        MurimAttachments.update(p, c -> c.withDeviationUntil(now + 6000L));
        eat(p, new ItemStack(AlchemyItems.HEART_PROTECTING_PILL.get()));
        assertFalse(MurimAttachments.get(p).deviating(now));
        assertTrue(p.hasEffect(MurimEffects.HEART_PROTECTION));
    }

    @Test
    void milkClearsAPlainEffectButLeavesAPoison() {
        ServerPlayer p = player("it_milk");
        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(MurimEffects.VENOM, 400));
        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.SPEED, 400));
        // Milk removes the ordinary speed effect but leaves VENOM in place.
        eat(p, new ItemStack(Items.MILK_BUCKET));
        assertFalse(p.hasEffect(MobEffects.SPEED));
        assertTrue(p.hasEffect(MurimEffects.VENOM));
    }

    @Test
    void aPoisonLitWithFlintBecomesSmokeAndSwallowedDosesRunThePoisonRite() {
        ServerPlayer p = player("it_poison");
        ItemStack venom = new ItemStack(AlchemyItems.SEVEN_STEP_VENOM.get(), 2);
        // Flint and steel in the off hand makes using the venom produce smoke. The cloud count is
        // taken first so only the new cloud is counted.
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.FLINT_AND_STEEL));
        long clouds = count(p, AreaEffectCloud.class);
        String out = use(p, venom);
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        assertTrue(out.contains("murimcraft.poison.smoke"), out);
        assertEquals(clouds + 1, count(p, AreaEffectCloud.class));
        // Lighting the venom uses one dose.
        assertEquals(1, venom.getCount());
        p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // With the off hand empty, eating numbing powder begins the hundred rite; its message
        // arguments start with 2. Swallowing the venom next is the endure step, and the rite is
        // then active.
        out = eat(p, new ItemStack(AlchemyItems.NUMBING_POWDER.get()));
        assertTrue(out.contains("[to it_poison] murimcraft.poison.rite.begin.hundred[2, "), out);
        out = eat(p, venom);
        assertTrue(out.contains("[to it_poison] murimcraft.poison.rite.endure"), out);
        assertTrue(PoisonRites.active(p));
    }
    @Test
    void aPoisonCoatsTheBladeInTheOtherHandAndTheBladeCarriesItIntoAStrike() {
        ServerPlayer p = player("it_coat");
        ServerLevel level = p.level();
        ItemStack jian = new ItemStack(MurimItems.JIAN.get());
        // A jian in the off hand receives the coating: one powder is spent and the blade gets 3
        // hits.
        p.setItemInHand(InteractionHand.OFF_HAND, jian);
        ItemStack powder = new ItemStack(AlchemyItems.NUMBING_POWDER.get(), 2);
        String out = use(p, powder);
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        assertTrue(out.contains("murimcraft.poison.coated"), out);
        assertEquals(1, powder.getCount());
        assertEquals(3, jian.get(MurimItems.COATING.get()).hits());
        p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        p.setItemInHand(InteractionHand.MAIN_HAND, jian);
        // The pig is placed one block east of the player so the attack reaches it. The strike
        // applies NUMBNESS and spends one coating hit.
        Pig pig = EntityType.PIG.create(level, EntitySpawnReason.COMMAND);
        pig.snapTo(p.getX() + 1, p.getY(), p.getZ(), 0f, 0f);
        level.addFreshEntity(pig);
        p.attack(pig);
        assertTrue(pig.hasEffect(MurimEffects.NUMBNESS));
        assertEquals(2, jian.get(MurimItems.COATING.get()).hits());
    }
}
