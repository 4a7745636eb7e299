/*
 * Exercises the mod's usable items on live server players from StartHarness, through the ItemUse
 * helpers that use, eat or use an item on a block and return the chat and overlay text it
 * produced. LAST[0] holds the InteractionResult of the latest helper call, and count is read
 * before and after a throw to show that exactly one entity of a class was added. Every test makes
 * its own named player, and tests that flip op status, the sneak flag or Broadcast recording set
 * them back.
 */
package com.syrobex.murimcraft.item;

import static com.syrobex.murimcraft.ItemUse.LAST;
import static com.syrobex.murimcraft.ItemUse.count;
import static com.syrobex.murimcraft.ItemUse.eat;
import static com.syrobex.murimcraft.ItemUse.use;
import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.ItemUse;
import com.syrobex.murimcraft.cultivation.BookStudies;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.ManualDrops;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.WeaponPath;
import com.syrobex.murimcraft.hierarchy.TitleBookView;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.cultivation.TurtleBreathing;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.registry.HPEffects;
import com.syrobex.murimcraft.registry.HPItems;
import com.syrobex.murimcraft.tang.TangThrow;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class MurimItemsJobTest {

    @Test
    void qiCrystalFillsTheSeaUpToItsCapAndIsRefusedWhenFull() {
        ServerPlayer p = player("it_crystal");
        QiData qi = p.getData(HPAttachments.QI_DATA.get());
        // Leaving exactly 20 of room shows the cap: the first use reports +20 and lands on the
        // maximum, and the second use, with the sea full, fails without consuming the remaining
        // crystal.
        qi.setQi(qi.getMaxQi() - 20);
        ItemStack stack = new ItemStack(HPItems.QI_CRYSTAL_RAW.get(), 2);
        String out = use(p, stack);
        assertTrue(out.contains("[to it_crystal] +20 qi absorbed."), out);
        assertEquals(qi.getMaxQi(), qi.getQi());
        assertEquals(1, stack.getCount());
        out = use(p, stack);
        assertEquals(InteractionResult.FAIL, LAST[0]);
        assertTrue(out.contains("Your Qi Sea is already full."), out);
        assertEquals(1, stack.getCount());
    }

    @Test
    void cripplingPillResetsCultivationAndIsUsedUp() {
        ServerPlayer p = player("it_cripple");
        QiData qi = p.getData(HPAttachments.QI_DATA.get());
        qi.setQi(50);
        ItemStack pill = new ItemStack(HPItems.CRIPPLING_PILL.get());
        // The pill drops qi from 50 to 0 and the single pill is consumed.
        String out = use(p, pill);
        assertTrue(out.contains("[to it_cripple] Your meridians collapse and your cultivation returns to Civilian."), out);
        assertEquals(0, qi.getQi());
        assertTrue(pill.isEmpty());
    }

    @Test
    void taelBagTakesInTheInventorysTaelsAndShiftGivesBackOneStack() {
        ServerPlayer p = player("it_bag");
        ItemStack bag = new ItemStack(MurimItems.TAEL_BAG.get());
        ItemStack taels = new ItemStack(MurimItems.TAEL.get(), 40);
        // Two stacks of 40 in separate slots show the bag sweeps the whole inventory: 80 is stored
        // and the slot-5 stack is left empty.
        p.getInventory().setItem(5, taels);
        p.getInventory().setItem(6, new ItemStack(MurimItems.TAEL.get(), 40));
        use(p, bag);
        assertEquals(80, TaelBagItem.count(bag));
        assertTrue(taels.isEmpty());
        p.setShiftKeyDown(true);
        use(p, bag);
        p.setShiftKeyDown(false);
        // A sneak-use pays out one full default stack, so the bag keeps 80 minus that; the loop
        // sums taels over every slot to confirm exactly one stack came back.
        int stack = MurimItems.TAEL.get().getDefaultMaxStackSize();
        assertEquals(80 - stack, TaelBagItem.count(bag));
        int held = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.is(MurimItems.TAEL.get())) held += s.getCount();
        }
        assertEquals(stack, held);
    }

    @Test
    void poisonVialCoatsTheWeaponInTheOtherHandOnly() {
        ServerPlayer p = player("it_vial");
        ItemStack vial = new ItemStack(HPItems.NUMBING_POWDER_VIAL.get(), 2);
        // With nothing in the off hand the vial fails and neither of the two vials is spent.
        String out = use(p, vial);
        assertEquals(InteractionResult.FAIL, LAST[0]);
        assertTrue(out.contains("[to it_vial] Hold a weapon in your other hand to coat it with Numbing Powder."), out);
        assertEquals(2, vial.getCount());
        ItemStack jian = new ItemStack(HPItems.TIGER_SABER.get());
        // Coating writes the poison id and 3 charges into the weapon's CUSTOM_DATA and spends one
        // vial; the off hand is emptied at the end.
        p.setItemInHand(InteractionHand.OFF_HAND, jian);
        out = use(p, vial);
        assertTrue(out.contains("You coat your weapon with Numbing Powder (3 strikes)."), out);
        assertEquals(1, vial.getCount());
        var tag = jian.get(DataComponents.CUSTOM_DATA).copyTag();
        assertEquals("numbing_powder", tag.getStringOr("murimcraft_poison", ""));
        assertEquals(3, tag.getIntOr("murimcraft_poison_charges", 0));
        p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
    }

    @Test
    void hiddenWeaponThrowsOneAndWaitsOutItsCooldown() {
        ServerPlayer p = player("it_needle");
        ItemStack needles = new ItemStack(MurimItems.THROWING_NEEDLE.get(), 3);
        long before = count(p, ThrownWeapon.class);
        // The first throw spends one needle and adds one ThrownWeapon; the immediate second use
        // returns PASS and spends nothing, since the cooldown is still running.
        use(p, needles);
        assertEquals(InteractionResult.SUCCESS_SERVER, LAST[0]);
        assertEquals(2, needles.getCount());
        assertEquals(before + 1, count(p, ThrownWeapon.class));
        use(p, needles);
        assertEquals(InteractionResult.PASS, LAST[0]);
        assertEquals(2, needles.getCount());
    }

    @Test
    void chainWeaponThrowsItsHeadAndKeepsTheItem() {
        ServerPlayer p = player("it_hammer");
        ItemStack hammer = new ItemStack(MurimItems.METEOR_HAMMER.get());
        long before = count(p, ChainWeapon.class);
        // The hammer adds one ChainWeapon entity but the stack stays at one.
        use(p, hammer);
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        assertEquals(before + 1, count(p, ChainWeapon.class));
        assertEquals(1, hammer.getCount());
    }

    @Test
    void talismanShieldGivesAbsorptionAndReturnWithoutHomeKeepsTheTalisman() {
        ServerPlayer p = player("it_talisman");
        ItemStack shield = new ItemStack(MurimItems.TALISMAN_SHIELD.get(), 2);
        // Using one of two shield talismans grants absorption and spends one.
        use(p, shield);
        assertTrue(p.hasEffect(MobEffects.ABSORPTION));
        assertEquals(1, shield.getCount());
        ItemStack back = new ItemStack(MurimItems.TALISMAN_RETURN.get());
        // The return talisman is eaten, not used; with no home set it shows an overlay message and
        // is not spent.
        String out = eat(p, back);
        assertTrue(out.contains("[overlay to it_talisman] message.murimcraft.talisman.no_home"), out);
        assertEquals(1, back.getCount());
    }

    @Test
    void tangCaseLoadsFromTheInventoryAndFailsWhenEmpty() {
        ServerPlayer p = player("it_case");
        ItemStack tangCase = new ItemStack(MurimItems.NEEDLE_CASE.get());
        // With no needles anywhere the empty case fails. Given 10, one use loads them all, throws
        // one at once and leaves 9 loaded, emptying the inventory stack.
        use(p, tangCase);
        assertEquals(InteractionResult.FAIL, LAST[0]);
        ItemStack needles = new ItemStack(MurimItems.THROWING_NEEDLE.get(), 10);
        p.getInventory().setItem(7, needles);
        long before = count(p, ThrownWeapon.class);
        use(p, tangCase);
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        assertTrue(needles.isEmpty());
        assertEquals(9, TangThrow.load(tangCase));
        assertEquals(before + 1, count(p, ThrownWeapon.class));
    }

    @Test
    void manualTeachesItsMethodAndAnUnreadableOneIsRefused() {
        ServerPlayer p = player("it_manual");
        ItemStack manual = new ItemStack(MurimItems.MANUAL_ITEM.get());
        // A manual with no MANUAL component passes; one naming an id that resolves to nothing
        // fails with an overlay and is kept.
        use(p, manual);
        assertEquals(InteractionResult.PASS, LAST[0]);
        manual.set(MurimItems.MANUAL.get(), Identifier.fromNamespaceAndPath("murimcraft", "it_no_such_art"));
        String out = use(p, manual);
        assertEquals(InteractionResult.FAIL, LAST[0]);
        assertTrue(out.contains("[overlay to it_manual] murimcraft.manual.unreadable"), out);
        assertEquals(1, manual.getCount());
        ItemStack orthodox = new ItemStack(MurimItems.ORTHODOX_BREATHING_MANUAL.get());
        // The orthodox breathing manual teaches its method and is kept rather than consumed.
        out = use(p, orthodox);
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        assertTrue(out.contains("[to it_manual] murimcraft.method.learned[cultivation_method.murimcraft.orthodox_breathing]"), out);
        assertTrue(CultivationMethods.has(p));
        assertEquals(1, orthodox.getCount());
    }

    @Test
    void theUnknownBreathingManualAndTheFestivalChampionsBookTeachTheirMethods() {
        ServerPlayer p = player("it_unknown");
        String out = use(p, new ItemStack(MurimItems.UNKNOWN_BREATHING_MANUAL.get()));
        assertTrue(out.contains("[to it_unknown] murimcraft.method.learned[cultivation_method.murimcraft.unknown_breathing]"), out);
        ServerPlayer champion = player("it_champion");
        // The champion's book can land in any slot, so the loop finds it by its MANUAL component;
        // if none matches, book stays EMPTY and the learned assertion fails.
        seen(() -> ManualDrops.champion(champion));
        ItemStack book = ItemStack.EMPTY;
        for (int i = 0; i < champion.getInventory().getContainerSize(); i++) {
            if (ManualDrops.CHAMPION_METHOD.equals(champion.getInventory().getItem(i).get(MurimItems.MANUAL.get()))) {
                book = champion.getInventory().getItem(i);
            }
        }
        out = use(champion, book);
        assertTrue(out.contains("murimcraft.method.learned[cultivation_method.murimcraft.iron_bone_tempering]"), out);
        assertTrue(MurimAttachments.progress(champion).knowsMethod(ManualDrops.CHAMPION_METHOD));
    }

    @Test
    void libraryPassForAnUnknownBookIsRefusedAndKept() {
        ServerPlayer p = player("it_pass");
        ItemStack pass = new ItemStack(MurimItems.LIBRARY_PASS.get());
        // An empty pass passes; one naming an unknown book still returns SUCCESS, with the refusal
        // in chat rather than on the overlay as with the technique book below, and the pass is
        // kept.
        use(p, pass);
        assertEquals(InteractionResult.PASS, LAST[0]);
        pass.set(MurimItems.TECHNIQUE_BOOK.get(), Identifier.fromNamespaceAndPath("murimcraft", "it_no_such_book"));
        String out = use(p, pass);
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        assertTrue(out.contains("[to it_pass] murimcraft.technique_book.unreadable"), out);
        assertEquals(1, pass.getCount());
    }

    @Test
    void techniqueBookWithoutABookPassesAndAnUnknownOneIsUnreadable() {
        ServerPlayer p = player("it_book");
        ItemStack book = new ItemStack(MurimItems.TECHNIQUE_BOOK_ITEM.get());
        // A technique book with no TECHNIQUE_BOOK component passes; an unknown id returns SUCCESS
        // with an overlay message.
        use(p, book);
        assertEquals(InteractionResult.PASS, LAST[0]);
        book.set(MurimItems.TECHNIQUE_BOOK.get(), Identifier.fromNamespaceAndPath("murimcraft", "it_no_such_book"));
        String out = use(p, book);
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        assertTrue(out.contains("[overlay to it_book] murimcraft.technique_book.unreadable"), out);
    }

    @Test
    void aKnownTechniqueBookIsUnderstoodAnArtManualTeachesAndATreatiseOpensItsPath() {
        ServerPlayer p = player("it_read");
        Identifier cleave = Identifier.fromNamespaceAndPath("murimcraft", "plum_cleave");
        ItemStack book = new ItemStack(MurimItems.TECHNIQUE_BOOK_ITEM.get());
        book.set(MurimItems.TECHNIQUE_BOOK.get(), cleave);
        // A known technique moves to UNDERSTOOD in the player's book studies.
        String out = use(p, book);
        assertTrue(out.contains("murimcraft.technique_book.understood[technique.murimcraft.plum_cleave]"), out);
        assertEquals(BookStudies.State.UNDERSTOOD, MurimAttachments.books(p).state(cleave));

        Identifier strike = Identifier.fromNamespaceAndPath("murimcraft", "namgung_thunder_strike");
        ItemStack art = new ItemStack(MurimItems.MANUAL_ITEM.get());
        art.set(MurimItems.MANUAL.get(), strike);
        // The realm is raised to 5 before the art manual is read; the art then shows as both known
        // and held in the arts list.
        MurimAttachments.update(p, c -> c.withRealm(5));
        use(p, art);
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        assertTrue(MurimAttachments.get(p).knows(strike) && MurimAttachments.arts(p).has(strike));

        ItemStack treatise = new ItemStack(MurimItems.MANUAL_ITEM.get());
        // A manual whose id is a weapon path, here sword, records a SECT-grade treatise under
        // murimcraft:sword.
        treatise.set(MurimItems.MANUAL.get(), Identifier.fromNamespaceAndPath("murimcraft", "sword"));
        use(p, treatise);
        assertEquals(WeaponPath.Grade.SECT, MurimAttachments.comprehension(p).paths().treatise("murimcraft:sword"));
    }

    @Test
    void originalManualWithoutACreatedArtFails() {
        ServerPlayer p = player("it_original");
        // Without a created art the original manual fails and sends nothing to the player's chat.
        String out = use(p, new ItemStack(MurimItems.ORIGINAL_MANUAL.get()));
        assertEquals(InteractionResult.FAIL, LAST[0]);
        assertFalse(out.contains("[to it_original]"), out);
    }

    @Test
    void recipeBookTeachesItsRecipesOnce() {
        ServerPlayer p = player("it_recipes");
        // The first read reports the study and at least one "+ " line; a second copy finds nothing
        // new.
        String out = use(p, new ItemStack(HPItems.ORTHODOX_RECIPE_BOOK.get()));
        assertTrue(out.contains("[to it_recipes] You study the "), out);
        assertTrue(out.contains("[to it_recipes] + "), out);
        out = use(p, new ItemStack(HPItems.ORTHODOX_RECIPE_BOOK.get()));
        assertTrue(out.contains("[to it_recipes] You already know every recipe in this "), out);
    }

    @Test
    void blankRecipePageFails() {
        ServerPlayer p = player("it_page");
        String out = use(p, new ItemStack(HPItems.RECIPE_PAGE.get()));
        assertEquals(InteractionResult.FAIL, LAST[0]);
        assertTrue(out.contains("[to it_page] This recipe page is blank."), out);
    }

    @Test
    void spiritMirrorReadsTheOneInSightAndFailsWithNoOne() {
        ServerPlayer p = player("it_mirror");
        // Yaw 0 and pitch 0 face level toward positive Z, where the villager is later placed 4
        // blocks away; before that nothing is in sight and the mirror fails.
        p.setPos(7000.5, 120, 7000.5);
        p.setYRot(0F);
        p.setXRot(0F);
        ItemStack mirror = new ItemStack(HPItems.SPIRIT_MIRROR.get());
        String out = use(p, mirror);
        assertEquals(InteractionResult.FAIL, LAST[0]);
        assertTrue(out.contains("[to it_mirror] The spirit mirror finds no one to inspect."), out);
        ServerLevel level = p.level();
        SectVillager target = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.COMMAND);
        target.setPos(7000.5, 120, 7004.5);
        level.addFreshEntity(target);
        out = use(p, mirror);
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        assertTrue(out.contains("[to it_mirror] === Spirit Mirror: "), out);
        assertTrue(out.contains("[to it_mirror] Inner Qi: "), out);
        // Discarding the villager keeps it from lingering in the shared level.
        target.discard();
    }

    @Test
    void fengShuiCompassReportsThePlayersChunk() {
        ServerPlayer p = player("it_compass");
        BlockPos at = p.blockPosition();
        String out = use(p, new ItemStack(HPItems.FENG_SHUI_COMPASS.get()));
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        // The expected chunk is the block position shifted right by 4, that is divided by 16
        // rounding down.
        assertTrue(out.contains("Feng Shui — Chunk [" + (at.getX() >> 4) + ", " + (at.getZ() >> 4) + "]"), out);
        assertTrue(out.contains("  Balance: "), out);
        assertTrue(out.contains("  Harmony: "), out);
    }

    @Test
    void herbBlockItemIsEatenForItsEffect() {
        ServerPlayer p = player("it_herb");
        ItemStack root = new ItemStack(HPItems.GINSENG_ROOT.get(), 2);
        // Eating one of two ginseng roots returns CONSUME, applies GINSENG_ABSORPTION and spends
        // one.
        String out = eat(p, root);
        assertEquals(InteractionResult.CONSUME, LAST[0]);
        assertTrue(out.contains("[to it_herb] The raw Ginseng Root floods your meridians"), out);
        assertTrue(p.hasEffect(HPEffects.GINSENG_ABSORPTION));
        assertEquals(1, root.getCount());
    }

    @Test
    void turtleBreathingStartsTheBreathAndKeepsTheItem() {
        ServerPlayer p = player("it_turtle");
        ItemStack item = new ItemStack(MurimItems.TURTLE_BREATHING.get());
        // Turtle breathing returns CONSUME yet keeps the item, and the breath stays active
        // afterwards.
        String out = use(p, item);
        assertEquals(InteractionResult.CONSUME, LAST[0]);
        assertTrue(out.contains("[to it_turtle] murimcraft.turtle.start"), out);
        assertTrue(TurtleBreathing.active(p));
        assertEquals(1, item.getCount());
    }

    @Test
    void adminToolsRefuseANonOpAndServeAnOp() {
        ServerPlayer p = player("it_admin");
        NameAndId id = new NameAndId(p.getGameProfile());
        ItemStack tablet = new ItemStack(MurimItems.CULTIVATION_TABLET.get());
        ItemStack wand = new ItemStack(MurimItems.INSPECTOR_WAND.get());
        ItemStack summon = new ItemStack(MurimItems.ESSENTIAL_SUMMON.get());
        BlockPos below = p.blockPosition().below();
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(below), Direction.UP, below, false);
        // Op is removed only inside the try, and the finally restores it even when an assertion
        // fails, since the second half of the test needs an op.
        p.level().getServer().getPlayerList().deop(id);
        try {
            assertTrue(use(p, tablet).contains("[to it_admin] murimcraft.admin_tool.denied"));
            assertEquals(InteractionResult.FAIL, LAST[0]);
            p.setItemInHand(InteractionHand.MAIN_HAND, wand);
            // The wand works on blocks, so it is driven through useOn against the block under the
            // player, with LAST set by hand.
            String out = seen(() -> LAST[0] = wand.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, hit)));
            assertEquals(InteractionResult.FAIL, LAST[0]);
            assertTrue(out.contains("[to it_admin] murimcraft.admin_tool.denied"), out);
            assertTrue(use(p, summon).contains("[to it_admin] item.murimcraft.essential_summon.denied"));
            assertEquals(InteractionResult.FAIL, LAST[0]);
        } finally {
            p.level().getServer().getPlayerList().op(id);
        }
        // The tablet's current selection is recorded first so the sneak-use can be shown to change
        // it.
        String first = tablet.getItem() instanceof CultivationTabletItem t ? t.selected(tablet) : null;
        p.setShiftKeyDown(true);
        String out = use(p, tablet);
        assertTrue(out.contains("[to it_admin] murimcraft.admin_tool.chosen["), out);
        assertTrue(tablet.get(MurimItems.ADMIN_CHOICE.get()) != null && !tablet.get(MurimItems.ADMIN_CHOICE.get()).equals(first));
        p.setShiftKeyDown(false);
        p.setItemInHand(InteractionHand.MAIN_HAND, wand);
        // As an op the wand succeeds and reports both the block and the chunk's qi.
        out = seen(() -> LAST[0] = wand.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, hit)));
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        assertTrue(out.contains("[to it_admin] item.murimcraft.inspector_wand.block["), out);
        assertTrue(out.contains("item.murimcraft.inspector_wand.chunk_qi["), out);
    }

    @Test
    void titleBookSendsTheTitleRollToItsReader() {
        ServerPlayer p = player("it_titles");
        // Broadcast.recorded and recording are static, so the list is cleared before and after and
        // recording is switched off in a finally.
        Broadcast.recorded.clear();
        Broadcast.recording = true;
        try {
            use(p, new ItemStack(MurimItems.TITLE_BOOK.get()));
        } finally {
            Broadcast.recording = false;
        }
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        // The roll must be a TitleBookView addressed to this player and marked as handed off.
        assertTrue(Broadcast.recorded.stream().anyMatch(d -> d.player().equals(p.getUUID())
                && d.payload() instanceof TitleBookView && d.handedOff()), Broadcast.recorded::toString);
        Broadcast.recorded.clear();
    }

    @Test
    void guideBookWritesItsPagesIntoTheBook() {
        ServerPlayer p = player("it_guide");
        ItemStack guide = new ItemStack(HPItems.CULTIVATION_GUIDE.get());
        // Using the guide fills its WRITTEN_BOOK_CONTENT with at least one page.
        use(p, guide);
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        var content = guide.get(DataComponents.WRITTEN_BOOK_CONTENT);
        assertTrue(content != null && !content.pages().isEmpty());
    }

    @Test
    void structurePlacerPlacesItsChosenStructureAtTheClickedBlock() {
        ServerPlayer p = player("it_placer");
        ItemStack placer = new ItemStack(MurimItems.STRUCTURE_PLACER.get());
        placer.set(MurimItems.ADMIN_CHOICE.get(), "cultivator_tomb");
        // The success message reports y 65 for a click at y 64, one block above the clicked block;
        // the coffin search box runs 16 blocks out, 128 down and 64 up from the click.
        BlockPos at = new BlockPos(20_008, 64, 20_008);
        String out = ItemUse.useOn(p, placer, at);
        assertTrue(out.contains("[to it_placer] commands.place.structure.success[murimcraft:cultivator_tomb, 20008, 65, 20008]"), out);
        ServerLevel level = p.level();
        boolean coffin = false;
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-16, -128, -16), at.offset(16, 64, 16))) {
            coffin |= level.getBlockState(pos).is(com.syrobex.murimcraft.site.tomb.MurimTombs.COFFIN.get());
        }
        assertTrue(coffin, "the tomb's coffin stands in the placed tomb");
    }

    @Test
    void structurePlacerAssemblesJigsawSitesAndRunsTheSurveyedSitesOwnPieces() {
        ServerPlayer p = player("it_placer2");
        ItemStack placer = new ItemStack(MurimItems.STRUCTURE_PLACER.get());
        // a jigsaw village and a sect site (a jigsaw under the mod's own survey) from their start pools
        placer.set(MurimItems.ADMIN_CHOICE.get(), "demonic_hamlet");
        String out = ItemUse.useOn(p, placer, new BlockPos(24_008, 66, 24_008));
        // Each jigsaw site also reports its placement one block above the click.
        assertTrue(out.contains("commands.place.structure.success[murimcraft:demonic_hamlet, 24008, 67, 24008]"), out);
        placer.set(MurimItems.ADMIN_CHOICE.get(), "shaolin");
        out = ItemUse.useOn(p, placer, new BlockPos(1_000, 66, 1_000));
        assertTrue(out.contains("commands.place.structure.success[murimcraft:shaolin, 1000, 67, 1000]"), out);
        // the tavern is a surveyed site of the mod's own structure type: its piece paves the approach
        placer.set(MurimItems.ADMIN_CHOICE.get(), "demonic_tavern");
        BlockPos at = new BlockPos(24_408, 66, 24_008);
        out = ItemUse.useOn(p, placer, at);
        assertTrue(out.contains("commands.place.structure.success[murimcraft:demonic_tavern, 24408, 67, 24008]"), out);
        ServerLevel level = p.level();
        boolean paved = false;
        // The paving search spans 48 blocks each way across and 4 up and down around the click.
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-48, -4, -48), at.offset(48, 4, 48))) {
            paved |= level.getBlockState(pos).is(net.minecraft.world.level.block.Blocks.POLISHED_BLACKSTONE);
        }
        assertTrue(paved, "the tavern's approach is paved");
    }
}
