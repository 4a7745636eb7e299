/*
 * Job tests start a server, or a client for the key and screen cases, and drive the mod through
 * its own block placing, item use and commands. They check that its shipped data entries take
 * effect: furnace and vat heat, pills, sect tea, body and path manuals, a sword chain, a pattern
 * book and biome tags. Each test uses its own player name and, when it builds or fights, its own
 * spot 10 blocks further along x from 12001. Results are read back from mod state, effects, block
 * states and the text the harness returns.
 */
package com.syrobex.murimcraft.data;

import static com.syrobex.murimcraft.BlockUse.place;
import static com.syrobex.murimcraft.BlockUse.use;
import static com.syrobex.murimcraft.ItemUse.eat;
import static com.syrobex.murimcraft.physique.Physiques.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.ItemUse;
import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.alchemy.FurnaceBlocks;
import com.syrobex.murimcraft.alchemy.FurnaceModel;
import com.syrobex.murimcraft.alchemy.MurimEffects;
import com.syrobex.murimcraft.alchemy.PillFurnaceBlockEntity;
import com.syrobex.murimcraft.alchemy.SectGardens;
import com.syrobex.murimcraft.body.BodyBlocks;
import com.syrobex.murimcraft.body.Bodies;
import com.syrobex.murimcraft.body.MedicineVatBlock;
import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.combat.chain.ChainState;
import com.syrobex.murimcraft.combat.motion.MotionCues;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.qi.StoredQiLoop;
import com.syrobex.murimcraft.forge.PatternBookItem;
import com.syrobex.murimcraft.item.ManualItem;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.physique.Physiques;

import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The data entries the jobs read: heat, baths, pills, sect methods, body manuals, path stages, bodies, chains, pattern books. */
class DataEntriesJobTest {
    @Test
    void aFurnaceOverACampfireHeatsUnfannedAndAVatOverOneBrewsAHerb() {
        ServerPlayer p = StartHarness.player("de_heat");
        // The campfire goes one block below and the clay furnace on top of it. place returns the
        // level the block went into.
        BlockPos furnacePos = new BlockPos(12001, 65, 12001);
        ServerLevel level = place(p, furnacePos.below(), Blocks.CAMPFIRE);
        place(p, furnacePos, FurnaceBlocks.CLAY.get());
        PillFurnaceBlockEntity furnace = (PillFurnaceBlockEntity) level.getBlockEntity(furnacePos);
        // Coal and a herb go in before the flint and steel, and lit() must be true straight after.
        use(p, furnacePos, new ItemStack(Items.COAL));
        use(p, furnacePos, new ItemStack(AlchemyItems.SPIRIT_GRASS.get()));
        use(p, furnacePos, new ItemStack(Items.FLINT_AND_STEEL));
        assertTrue(furnace.lit());
        // A hundred level ticks with no fanning must raise the heat more than 5 above ambient.
        for (int t = 0; t < 100; t++) level.tick(() -> true);
        assertTrue(furnace.model().heat > FurnaceModel.AMBIENT + 5, "heat " + furnace.model().heat);

        BlockPos centre = new BlockPos(12011, 65, 12001);
        place(p, centre.below(), Blocks.CAMPFIRE);
        Block vatBlock = BodyBlocks.MEDICINE_VAT.get();
        place(p, centre, vatBlock);
        // Runs the vat's placement hook by hand, with the player as placer, before any water or
        // herb goes in.
        vatBlock.setPlacedBy(level, centre, level.getBlockState(centre), p, new ItemStack(vatBlock));
        use(p, centre, new ItemStack(Items.WATER_BUCKET));
        assertTrue(use(p, centre, new ItemStack(AlchemyItems.SPIRIT_GRASS.get())).contains("murimcraft.body.vat.added"));
        // Each step sets the clock one tick before the next multiple of 20 and then ticks once.
        // Example: from 1234, (1234 / 20 + 1) × 20 − 1 = 1239, and the tick reaches 1240. At most
        // 61 such boundaries pass before the test asserts.
        for (int s = 0; s < 61 && !level.getBlockState(centre).getValue(MedicineVatBlock.BREWED); s++) {
            level.setGameTime((level.getGameTime() / 20 + 1) * 20 - 1);
            level.tick(() -> true);
        }
        assertTrue(level.getBlockState(centre).getValue(MedicineVatBlock.BREWED));
    }

    @Test
    void aQiPillStoresQiForAMethodHolderAndTheFoundationAndGreatStrengthPillsGiveTheirEffects() {
        ServerPlayer p = StartHarness.player("de_pills");
        // The method is set before eating, since the pill must store qi for a method holder.
        StartHarness.run("de_pills", "murim cultivation method murimcraft:orthodox_breathing");
        float before = StoredQiLoop.get(p).total();
        String out = eat(p, new ItemStack(AlchemyItems.QI_GATHERING_PILL.get()));
        assertTrue(out.contains("murimcraft.elixir.stored"), out);
        assertTrue(StoredQiLoop.get(p).total() > before);
        eat(p, new ItemStack(AlchemyItems.FOUNDATION_PILL.get()));
        assertTrue(p.hasEffect(MurimEffects.BREAKTHROUGH_AID));
        eat(p, new ItemStack(BodyBlocks.GREAT_STRENGTH_PILL.get()));
        assertTrue(p.hasEffect(MobEffects.STRENGTH));
    }

    @Test
    void aQingchengMethodHolderStoresQiFromTeaOnQingchengLand() {
        ServerPlayer p = StartHarness.player("de_tea");
        MurimAttachments.update(p, c -> c.withSect(Optional.of(id("qingcheng"))));
        StartHarness.run("de_tea", "murim cultivation method murimcraft:qingcheng_method");
        // While this hook is set, every position reads as Qingcheng land. The finally clears it
        // even if the use throws, so later tests get the normal lookup.
        SectGardens.testOwner = (level, pos) -> Optional.of(id("qingcheng"));
        try {
            ItemUse.use(p, new ItemStack(AlchemyItems.CULTIVATION_TEA.get()));
            for (int t = 0; t < 60; t++) StartHarness.server().tickServer(() -> true);
        } finally {
            SectGardens.testOwner = null;
        }
        // The signature counter is kept per realm, so the current realm is read first.
        int realm = MurimAttachments.get(p).realm();
        assertTrue(StoredQiLoop.get(p).counter(realm, "signature/tea") > 0f);
    }

    @Test
    void aBodyManualIsReadAndLearned() {
        ServerPlayer p = StartHarness.player("de_manual");
        // Reading the iron_skin manual must both report learned_active and add it to the learned
        // set.
        String out = ItemUse.use(p, ManualItem.book(id("iron_skin")));
        assertTrue(out.contains("murimcraft.body.manual.learned_active"), out);
        assertTrue(Bodies.get(p).learned().contains(id("iron_skin")));
    }

    @Test
    void aSwordPathStageRaisesAttackDamageAndADeepStageOpensTheInnateSwordBody() {
        ServerPlayer p = StartHarness.player("de_sword");
        p.snapTo(12021.5, 100, 12001.5, 0, 0);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        double before = p.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // A zombie one block east gives the sword a target, and the strike runs inside
        // StartHarness.seen.
        Zombie z = EntityType.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
        z.setPos(p.getX() + 1, p.getY(), p.getZ());
        p.level().addFreshEntity(z);
        StartHarness.seen(() -> p.attack(z));
        assertTrue(p.getAttributeValue(Attributes.ATTACK_DAMAGE) > before);

        StartHarness.run("de_sword", "murim cultivation path murimcraft:sword add 100");
        // A plain manual item becomes the sword treatise once its MANUAL component is set to the
        // sword id.
        ItemStack treatise = new ItemStack(MurimItems.MANUAL_ITEM.get());
        treatise.set(MurimItems.MANUAL.get(), id("sword"));
        ItemUse.use(p, treatise);
        StartHarness.seen(() -> Physiques.consider(p, 999));
        assertEquals(Optional.of(Physiques.INNATE_SWORD), Physiques.current(p));
    }

    @Test
    void threeSwordClicksWalkTheChainsSteps() {
        // A client-backed player, because the attack key is pressed through the Minecraft client.
        ServerPlayer p = ScreenDriver.client("de_chain");
        p.snapTo(12031.5, 100, 12001.5, 0, 0);
        Minecraft mc = Minecraft.getInstance();
        // No screen may be open, or the key would not reach the game. Both the server and the
        // client copy of the player hold the sword.
        mc.setScreen(null);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        for (int step = 0; step < 3; step++) {
            KeyMapping.click(mc.options.keyAttack.getKey());
            StartHarness.run("de_chain", "");
            // After each press, the swing must be stamped with the current game time, and the
            // light cue must report steps 0, 1 and 2 in turn.
            long pressed = p.level().getGameTime();
            assertEquals(pressed, ChainState.of(p).swungAt);
            assertEquals(step, MotionCues.light(p.getId(), pressed).step());
        }
    }

    @Test
    void thePatternBooksPageListsTheJian() {
        ServerPlayer p = ScreenDriver.client("de_book");
        // The screen is closed before and after, so the book's screen is the one read and none is
        // left for the next test.
        ScreenDriver.open(null);
        ItemUse.use(p, PatternBookItem.book(id("pattern_book")));
        ScreenDriver.tick();
        String shown = ScreenDriver.text(ScreenDriver.current());
        assertFalse(shown.contains("murimcraft.forge_book.screen.lost"), shown);
        assertTrue(shown.contains("jian"), shown);
        ScreenDriver.open(null);
    }

    @Test
    void theBiomeTagsHoldTheirBiomesAndTheStartsPlainsIsOnlyAHerbValley() {
        ServerPlayer p = StartHarness.player("de_biomes");
        var biomes = p.level().registryAccess().lookupOrThrow(Registries.BIOME);
        // The biome at the start position.
        Holder<Biome> plains = p.level().getBiome(p.blockPosition());
        String[][] members = {{"feng_shui/wood", "forest"}, {"feng_shui/fire", "desert"}, {"feng_shui/earth", "stony_peaks"},
                {"feng_shui/metal", "stony_peaks"}, {"feng_shui/water", "ocean"}, {"qi/plum_blossom", "cherry_grove"},
                {"qi/kunlun_snow", "ice_spikes"}, {"qi/han_bing", "frozen_ocean"}, {"qi/tide", "deep_ocean"},
                {"qi/poison", "swamp"}, {"herb_valley", "plains"}};
        for (String[] m : members) {
            TagKey<Biome> tag = TagKey.create(Registries.BIOME, id(m[0]));
            assertTrue(biomes.getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(m[1]))).is(tag), m[0]);
            // The start biome may be in a tag only when that tag is herb_valley. For
            // feng_shui/wood, for example, plains.is(tag) must be false.
            assertEquals(m[0].equals("herb_valley"), plains.is(tag), m[0]);
        }
    }
}
