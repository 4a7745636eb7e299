/*
 * Exercises the smithy and forge blocks through the BlockUse and ItemUse helpers on StartHarness
 * players. Each test works at its own fixed coordinates. Simple tests check one block each: the
 * crater chest, the hearth's fuel, the anvil, the quench trough, and an Ou Yezi commission refused
 * at the anvil. Longer tests chain the blocks. Stacks move from hearth to anvil to trough to
 * grindstone through the player's main hand, and plan or naming screens are answered by delivering
 * ForgePlanPayloads to the server as a client would. The last test also sets up the convergence
 * conditions and steps a forging night by server ticks, striking with the hammer on each beat
 * until the quench and polish finish a divine blade.
 */
package com.syrobex.murimcraft.forge;

import static com.syrobex.murimcraft.BlockUse.count;
import static com.syrobex.murimcraft.BlockUse.payloads;
import static com.syrobex.murimcraft.BlockUse.place;
import static com.syrobex.murimcraft.BlockUse.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.ItemUse;
import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.forge.artifact.ArtifactLedger;
import com.syrobex.murimcraft.forge.artifact.ArtifactMark;
import com.syrobex.murimcraft.forge.artifact.Artifacts;
import com.syrobex.murimcraft.forge.convergence.ConvergenceCondition;
import com.syrobex.murimcraft.forge.convergence.ConvergenceItems;
import com.syrobex.murimcraft.forge.convergence.ConvergencePayloads;
import com.syrobex.murimcraft.forge.convergence.ConvergenceRules;
import com.syrobex.murimcraft.forge.divine.DivineForging;
import com.syrobex.murimcraft.forge.divine.Divines;
import com.syrobex.murimcraft.forge.divine.ForgeNights;
import com.syrobex.murimcraft.forge.divine.ForgingNight;
import com.syrobex.murimcraft.forge.ouyezi.OuYezi;
import com.syrobex.murimcraft.forge.ouyezi.OuYeziWander;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.world.formation.Formations;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class ForgeBlocksJobTest {

    /**
     * The structure placer is told, through ADMIN_CHOICE, to build a meteor crater where it is
     * used.
     */
    @Test
    void aMeteorCratersChestOpenedByHandHoldsItsMeteoricIron() {
        ServerPlayer p = StartHarness.player("bl_crater");
        ItemStack placer = new ItemStack(MurimItems.STRUCTURE_PLACER.get());
        placer.set(MurimItems.ADMIN_CHOICE.get(), "meteor_crater");
        BlockPos at = new BlockPos(26_008, 64, 26_008);
        ItemUse.useOn(p, placer, at);
        ServerLevel level = p.level();
        BlockPos chest = null;
        // Scans a 33 by 65 by 33 box around the crater; if several chests are found the last one
        // wins. immutable() is needed because betweenClosed reuses one mutable position.
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-16, -32, -16), at.offset(16, 32, 16))) {
            if (level.getBlockState(pos).is(Blocks.CHEST)) chest = pos.immutable();
        }
        assertNotNull(chest, "the crater holds its chest");
        // The player is moved onto the chest so that opening it by hand is within reach.
        p.teleportTo(level, chest.getX() + 0.5, chest.getY() + 1, chest.getZ() + 0.5, java.util.Set.of(), 0f, 0f, false);
        use(p, chest, ItemStack.EMPTY);
        ChestMenu menu = assertInstanceOf(ChestMenu.class, p.containerMenu);
        // The crater chest holds exactly one raw meteoric iron.
        assertEquals(1, menu.getContainer().countItem(RareMetals.RAW_METEORIC_IRON.get()));
        // Closes the chest menu so the player is not left with a menu open.
        p.closeContainer();
    }

    /**
     * Flint and steel on an unfuelled hearth is refused with no_fuel, leaves it unlit and costs no
     * durability. One coal sets fuelTicks to FUEL_TICKS, and lighting then costs 1 durability.
     */
    @Test
    void hearthLightsOnlyWithFuelAndGoesOutOnItsTickerOnceTheFuelIsBurnt() {
        ServerPlayer p = StartHarness.player("bl_hearth");
        BlockPos pos = new BlockPos(9001, 64, 9021);
        ServerLevel level = place(p, pos, SmithyBlocks.HEARTH.get());
        SmithingHearthBlockEntity hearth = (SmithingHearthBlockEntity) level.getBlockEntity(pos);
        ItemStack flint = new ItemStack(Items.FLINT_AND_STEEL);
        assertTrue(use(p, pos, flint).contains("murimcraft.smithy.no_fuel"));
        assertFalse(hearth.lit());
        assertEquals(0, flint.getDamageValue());
        use(p, pos, new ItemStack(Items.COAL));
        assertEquals(SmithingHearthBlockEntity.FUEL_TICKS, hearth.fuelTicks());
        use(p, pos, flint);
        assertTrue(hearth.lit());
        assertEquals(1, flint.getDamageValue());
        int ticks = 0;
        // Ticks for at most 20 * 60 * 5 = 6000 ticks (five minutes at 20 ticks a second) until the
        // hearth goes out.
        while (hearth.lit() && ticks < 20 * 60 * 5) {
            level.tick(() -> true);
            ticks++;
        }
        assertEquals(0, hearth.fuelTicks());
        assertFalse(level.getBlockState(pos).getValue(SmithingHearthBlock.LIT));
        // The fire burns at least one tick per fuel tick before the LIT property clears.
        assertTrue(ticks >= SmithingHearthBlockEntity.FUEL_TICKS);
    }

    /**
     * A hammer on the empty anvil gives anvil_empty. A single billet is taken whole, sets WORKING
     * and becomes the work. An empty hand takes it back and clears WORKING.
     */
    @Test
    void anvilTakesOneBilletWorksItAndGivesItBack() {
        ServerPlayer p = StartHarness.player("bl_anvil");
        BlockPos pos = new BlockPos(9003, 64, 9021);
        ServerLevel level = place(p, pos, SmithyBlocks.ANVIL.get());
        MurimAnvilBlockEntity anvil = (MurimAnvilBlockEntity) level.getBlockEntity(pos);
        assertTrue(use(p, pos, new ItemStack(SmithyBlocks.SMITH_HAMMER.get())).contains("murimcraft.smithy.anvil_empty"));
        ItemStack billets = new ItemStack(SmithyBlocks.BILLET.get());
        use(p, pos, billets);
        assertTrue(billets.isEmpty());
        assertTrue(anvil.work().is(SmithyBlocks.BILLET.get()));
        assertTrue(level.getBlockState(pos).getValue(MurimAnvilBlock.WORKING));
        use(p, pos, ItemStack.EMPTY);
        assertTrue(anvil.work().isEmpty());
        assertFalse(level.getBlockState(pos).getValue(MurimAnvilBlock.WORKING));
        assertEquals(1, count(p, s -> s.is(SmithyBlocks.BILLET.get())));
    }

    @Test
    void ouYeziRefusedAtTheAnvilLeavesThePieceThatWasOnIt() {
        ServerPlayer p = StartHarness.player("bl_ouyezi");
        BlockPos pos = new BlockPos(9007, 64, 9021);
        ServerLevel level = place(p, pos, SmithyBlocks.ANVIL.get());
        MurimAnvilBlockEntity anvil = (MurimAnvilBlockEntity) level.getBlockEntity(pos);
        use(p, pos, new ItemStack(SmithyBlocks.BILLET.get()));
        // The exact stack object on the anvil, kept for the identity check below.
        ItemStack mine = anvil.work();
        // A copy of an original the patron never held: the night's rules refuse it on every pass.
        OuYeziWander.Commission c = new OuYeziWander.Commission(p.getUUID(), "bl_ouyezi", "sword",
                Identifier.fromNamespaceAndPath("murimcraft", "myriad_cold_iron"), -1,
                java.util.Optional.of(Identifier.fromNamespaceAndPath("murimcraft", "custom/none")), 0, 0, false);
        // Begins at the start of the forging hours read from the DivineForging config.
        long dusk = DivineForging.get(level.registryAccess()).hours().startFrom();
        for (int i = 0; i < 2; i++)
            assertEquals(ForgingNight.Refusal.NOT_HELD, OuYezi.begin(level, OuYeziWander.get(level.getServer()), c, p, pos, dusk));
        // assertSame checks that the refused attempts left the very same stack on the anvil, not a
        // copy.
        assertSame(mine, anvil.work());
    }

    /**
     * Each water bucket adds 3 uses and hands back an empty bucket; two buckets reach MAX_USES. A
     * third bucket is refused with trough_full and stays a water bucket. Quench oil in a water
     * trough is refused as another fill and keeps its count of 1. An empty bucket draws 3 uses
     * back out (6 becomes 3) and leaves the fill as WATER.
     */
    @Test
    void quenchTroughFillsByTheBucketUpToSixRefusesMixingAndGivesWaterBack() {
        ServerPlayer p = StartHarness.player("bl_trough");
        BlockPos pos = new BlockPos(9005, 64, 9021);
        ServerLevel level = place(p, pos, SmithyBlocks.TROUGH.get());
        use(p, pos, new ItemStack(Items.WATER_BUCKET));
        assertTrue(p.getItemInHand(InteractionHand.MAIN_HAND).is(Items.BUCKET));
        assertEquals(3, QuenchTroughBlock.uses(level.getBlockState(pos)));
        use(p, pos, new ItemStack(Items.WATER_BUCKET));
        assertEquals(QuenchTroughBlock.MAX_USES, QuenchTroughBlock.uses(level.getBlockState(pos)));
        ItemStack full = new ItemStack(Items.WATER_BUCKET);
        assertTrue(use(p, pos, full).contains("murimcraft.smithy.trough_full"));
        assertTrue(full.is(Items.WATER_BUCKET));
        ItemStack oil = new ItemStack(SmithyBlocks.QUENCH_OIL.get());
        assertTrue(use(p, pos, oil).contains("murimcraft.smithy.trough_other"));
        assertEquals(1, oil.getCount());
        use(p, pos, new ItemStack(Items.BUCKET));
        assertTrue(p.getItemInHand(InteractionHand.MAIN_HAND).is(Items.WATER_BUCKET));
        assertEquals(3, QuenchTroughBlock.uses(level.getBlockState(pos)));
        assertEquals(QuenchTroughBlock.Fill.WATER, level.getBlockState(pos).getValue(QuenchTroughBlock.FILL));
    }
    /**
     * Layout: the anvil is 2 blocks east of the hearth, the trough 2 south of the hearth, and the
     * grindstone 2 south of the anvil. The player stands between them so every block is in reach.
     */
    @Test
    void aBlankFromTheHearthIsFoldedQuenchedNamedAndGroundIntoAGradedJian() {
        ServerPlayer p = StartHarness.player("bl_smith");
        BlockPos hearthPos = new BlockPos(9011, 64, 9021);
        BlockPos anvilPos = hearthPos.east(2);
        BlockPos troughPos = hearthPos.south(2);
        BlockPos stonePos = anvilPos.south(2);
        ServerLevel level = place(p, hearthPos, SmithyBlocks.HEARTH.get());
        place(p, anvilPos, SmithyBlocks.ANVIL.get());
        place(p, troughPos, SmithyBlocks.TROUGH.get());
        place(p, stonePos, Blocks.GRINDSTONE);
        p.teleportTo(level, hearthPos.getX() + 1.5, 64, hearthPos.getZ() + 1.5, java.util.Set.of(), 0f, 0f, false);
        SmithingHearthBlockEntity hearth = (SmithingHearthBlockEntity) level.getBlockEntity(hearthPos);
        MurimAnvilBlockEntity anvil = (MurimAnvilBlockEntity) level.getBlockEntity(anvilPos);
        use(p, hearthPos, new ItemStack(Items.COAL));
        use(p, hearthPos, new ItemStack(Items.FLINT_AND_STEEL));
        use(p, troughPos, new ItemStack(Items.WATER_BUCKET));
        ItemStack ingots = new ItemStack(SmithyBlocks.BRONZE_INGOT.get(), 3);
        // The hearth opens the blueprints for a hand of a known metal; the chosen shape starts the blank.
        assertTrue(payloads(p, () -> use(p, hearthPos, ingots)).stream()
                .anyMatch(x -> x instanceof ForgePlanPayloads.OpenLedger));
        // Confirming the jian shape consumes all three ingots and starts a billet in the hearth.
        NetworkRegistry.deliverToServer(new ForgePlanPayloads.Choice(hearthPos, ForgePlanPayloads.CONFIRM,
                Identifier.fromNamespaceAndPath("murimcraft", "jian")), p);
        assertTrue(ingots.isEmpty());
        assertTrue(hearth.work().is(SmithyBlocks.BILLET.get()));
        // Heat is set directly before the sneaking empty-hand use lifts the billet into the main
        // hand.
        hearth.setHeatForTest(84f);
        p.setShiftKeyDown(true);
        use(p, hearthPos, ItemStack.EMPTY);
        p.setShiftKeyDown(false);
        ItemStack billet = p.getMainHandItem();
        use(p, anvilPos, billet);
        ItemStack hammer = new ItemStack(SmithyBlocks.SMITH_HAMMER.get());
        String out = "";
        // Eight hammer strikes are applied; their output must include the folded[2] message.
        for (int i = 0; i < 8; i++) out += use(p, anvilPos, hammer);
        assertTrue(out.contains("murimcraft.smithy.folded[2]"), out);
        use(p, anvilPos, ItemStack.EMPTY);
        // The worked billet goes from the anvil into the trough and comes out as a rough jian.
        use(p, troughPos, p.getMainHandItem());
        ItemStack rough = p.getMainHandItem();
        assertTrue(rough.is(MurimItems.JIAN.get()) && Smithing.isRough(rough));
        use(p, anvilPos, rough);
        p.setShiftKeyDown(true);
        // Sneaking with an empty hand on the anvil holding the rough jian opens the naming screen;
        // the name is then sent as a payload.
        assertTrue(payloads(p, () -> use(p, anvilPos, ItemStack.EMPTY)).stream()
                .anyMatch(x -> x instanceof ForgePlanPayloads.OpenNaming));
        p.setShiftKeyDown(false);
        NetworkRegistry.deliverToServer(new ForgePlanPayloads.Name(anvilPos, "Frost"), p);
        use(p, anvilPos, ItemStack.EMPTY);
        out = "";
        // Three grindstone uses, with game time moved a full STROKE_TICKS between them so each
        // counts as its own stroke.
        for (int i = 0; i < 3; i++) {
            out += use(p, stonePos, p.getMainHandItem());
            level.setGameTime(level.getGameTime() + Smithing.STROKE_TICKS);
        }
        ItemStack done = p.getMainHandItem();
        // The finished blade is no longer rough, keeps the name Frost, records bronze as its
        // material, and gives the smith mastery points.
        assertTrue(out.contains("[to bl_smith] murimcraft.smithy.finished[murimcraft.forge.grade.common"), out);
        assertTrue(done.is(MurimItems.JIAN.get()) && !Smithing.isRough(done));
        assertEquals("Frost", done.getHoverName().getString());
        assertEquals("murimcraft:bronze", ForgeGrades.of(done).material());
        assertTrue(SmithMastery.of(p).points() > 0);
    }

    /**
     * A FINE, MID graded jian is put on the anvil beside a lit hearth. Sneaking with an empty hand
     * opens a Plan marked reforge, whose edge row has refusal 0.
     */
    @Test
    void aGradedPieceOnTheAnvilBesideALitHearthTakesAModifierChosenInItsPlan() {
        ServerPlayer p = StartHarness.player("bl_reforge");
        BlockPos hearthPos = new BlockPos(9051, 64, 9061);
        BlockPos anvilPos = hearthPos.east(2);
        ServerLevel level = place(p, hearthPos, SmithyBlocks.HEARTH.get());
        place(p, anvilPos, SmithyBlocks.ANVIL.get());
        p.teleportTo(level, hearthPos.getX() + 1.5, 64, hearthPos.getZ() + 1.5, java.util.Set.of(), 0f, 0f, false);
        use(p, hearthPos, new ItemStack(Items.COAL));
        use(p, hearthPos, new ItemStack(Items.FLINT_AND_STEEL));
        ItemStack piece = ForgeGrades.apply(level.registryAccess(), new ItemStack(MurimItems.JIAN.get()),
                ForgeGrade.of(ForgeGrade.Grade.FINE, ForgeGrade.Quality.MID));
        use(p, anvilPos, piece);
        Identifier edge = Identifier.fromNamespaceAndPath("murimcraft", "edge");
        p.setShiftKeyDown(true);
        assertTrue(payloads(p, () -> use(p, anvilPos, ItemStack.EMPTY)).stream().anyMatch(x -> x instanceof ForgePlanPayloads.Plan plan
                && plan.reforge() && plan.rows().stream().anyMatch(r -> r.id().equals(edge) && r.refusal() == 0)));
        p.setShiftKeyDown(false);
        // Choosing edge leaves exactly that one modifier in FORGE_MODIFIERS on the piece.
        NetworkRegistry.deliverToServer(new ForgePlanPayloads.Choice(anvilPos, 1, edge), p);
        MurimAnvilBlockEntity anvil = (MurimAnvilBlockEntity) level.getBlockEntity(anvilPos);
        assertEquals(java.util.List.of(edge), anvil.work().get(MurimItems.FORGE_MODIFIERS.get()));
    }

    @Test
    void aForgeSaintLightsTheConditionsOffersForTheRestAndANightFoldsHoldsQuenchesAndPolishesADivineBlade() {
        ServerPlayer p = StartHarness.player("bl_divine");
        BlockPos anvilPos = new BlockPos(9600, 64, 9604);
        // The hearth is 3 blocks east of the anvil, the formation core 2 west, and the grindstone
        // 2 north.
        BlockPos hearthPos = anvilPos.east(3), corePos = anvilPos.west(2), stonePos = anvilPos.north(2);
        ServerLevel level = place(p, hearthPos, SmithyBlocks.HEARTH.get());
        place(p, anvilPos, SmithyBlocks.ANVIL.get());
        place(p, stonePos, Blocks.GRINDSTONE);
        p.teleportTo(level, anvilPos.getX() + 0.5, 64, anvilPos.getZ() + 1.5, java.util.Set.of(), 0f, 0f, false);
        // The heart: smith rank 5 (points, realm, the treatise, appraisal and Longquan deeds) and the whole canon.
        StartHarness.run("bl_divine", "murim smith points bl_divine 500");
        // Realm and inner qi are raised by server commands; the qi total is checked later to prove
        // the leap was paid from it.
        StartHarness.run("bl_divine", "murim cultivation realm 7 bl_divine");
        StartHarness.run("bl_divine", "murim cultivation qi 100000 bl_divine");
        SmithMastery.update(p, m -> m.withTreatise().withAppraisal().withTrial());
        for (ConvergenceCondition.CanonChapter c : ConvergenceCondition.CanonChapter.values())
            if (!c.page()) ItemUse.use(p, new ItemStack(ConvergenceItems.item(c).get()));
        // The stars: seven lantern-lit pools in the dipper; the formation: the smith's gathering array by the anvil, on a
        // mossy glade whose qi keeps it through the night.
        BlockPos pool = anvilPos;
        // One water pool per star of the dipper, shifted from the anvil by x - 22, one block down
        // and z + 6, each with a lantern just north of it. pool ends on the last star and is
        // reused for the quench.
        for (int[] star : ConvergenceRules.dipper(2, 0, false)) {
            pool = anvilPos.offset(star[0] - 22, -1, star[1] + 6);
            level.setBlockAndUpdate(pool, Blocks.WATER.defaultBlockState());
            level.setBlockAndUpdate(pool.north(), Blocks.LANTERN.defaultBlockState());
        }
        // 48 moss blocks, 16 per layer on y 61, 62 and 63. x steps 9586 to 9598 by 4 with i % 4,
        // and z steps 9602 to 9614 by 4 with i / 4 % 4. For example, i = 21 gives (9590, 62,
        // 9606).
        for (int i = 0; i < 48; i++)
            level.setBlockAndUpdate(new BlockPos(9586 + i % 4 * 4, 61 + i / 16, 9602 + i / 4 % 4 * 4), Blocks.MOSS_BLOCK.defaultBlockState());
        place(p, corePos, Formations.CORE.get());
        // setPlacedBy is called directly with the player as placer after the core is set down; a
        // flag follows 3 blocks east, then the core is used by hand.
        Formations.CORE.get().setPlacedBy(level, corePos, level.getBlockState(corePos), p, new ItemStack(Formations.CORE.get()));
        level.setBlockAndUpdate(corePos.east(3), Formations.FLAG.get().defaultBlockState());
        use(p, corePos, ItemStack.EMPTY);
        // The fire: a lit hearth fed beast cores; a heart-metal billet of myriad cold iron goes from it to the anvil,
        // and the mountain (a heart metal and two rare metals) waits in the pack.
        for (int i = 0; i < 4; i++) use(p, hearthPos, new ItemStack(Items.COAL));
        use(p, hearthPos, new ItemStack(Items.FLINT_AND_STEEL));
        for (int i = 0; i < 2; i++) use(p, hearthPos, new ItemStack(MurimItems.BEAST_CORE.get()));
        use(p, hearthPos, new ItemStack(RareMetals.MYRIAD_COLD_IRON.get(), 3));
        NetworkRegistry.deliverToServer(new ForgePlanPayloads.Choice(hearthPos, ForgePlanPayloads.CONFIRM,
                Identifier.fromNamespaceAndPath("murimcraft", "jian")), p);
        ((SmithingHearthBlockEntity) level.getBlockEntity(hearthPos)).setHeatForTest(80f);
        p.setShiftKeyDown(true);
        use(p, hearthPos, ItemStack.EMPTY);
        p.setShiftKeyDown(false);
        use(p, anvilPos, p.getMainHandItem());
        // Slots 9 and 10 hold one myriad cold iron and two cold iron ingots, which the night must
        // consume.
        p.getInventory().setItem(9, new ItemStack(RareMetals.MYRIAD_COLD_IRON.get()));
        p.getInventory().setItem(10, new ItemStack(RareMetals.COLD_IRON_INGOT.get(), 2));
        // Mo Ye's leap (inner qi) pays for the two conditions left dark: the stream and the body.
        for (String cover : new String[] {"mo_ye_leap:stream", "mo_ye_leap:body"})
            NetworkRegistry.deliverToServer(new ConvergencePayloads.Choice(anvilPos,
                    ConvergencePayloads.Action.OFFER.ordinal(), cover), p);
        // By day under a clear sky heaven is dark and the night is refused; on a thundering night it begins.
        ItemStack hammer = new ItemStack(SmithyBlocks.SMITH_HAMMER.get());
        // Still sneaking and holding the hammer; in daylight with a clear sky this is refused as
        // dark.
        p.setShiftKeyDown(true);
        String out = use(p, anvilPos, hammer);
        assertTrue(out.contains("murimcraft.convergence.refuse.dark"), out);
        // Day time 13000 with full rain and thunder gives the thundering night the start needs.
        level.setDayTime(13000L);
        level.setRainLevel(1f);
        level.setThunderLevel(1f);
        // The first try only gathers the qi to circulate; once it circulates the night begins.
        out = use(p, anvilPos, hammer);
        assertTrue(out.contains("murimcraft.circulate.first"), out);
        // Runs up to 600 server ticks, stopping as soon as the player is circulating qi.
        for (int t = 0; t < 600 && !Circulation.active(p); t++) level.getServer().tickServer(() -> true);
        out = use(p, anvilPos, hammer);
        assertTrue(out.contains("murimcraft.forge_night.begun"), out);
        p.setShiftKeyDown(false);
        // Heaven is asked only at the start, so the storm may pass. The mountain and the leap's inner qi are paid.
        level.setRainLevel(0f);
        level.setThunderLevel(0f);
        // Both metals from slots 9 and 10 are used up, and inner qi has dropped below the 100000
        // that was set.
        assertEquals(0, count(p, s -> s.is(RareMetals.MYRIAD_COLD_IRON.get()) || s.is(RareMetals.COLD_IRON_INGOT.get())));
        assertTrue(MurimAttachments.get(p).innerQi() < 100000f);
        // The folds: each bolt the night calls down charges the metal, struck on the beat from the bolt; then the
        // smith beside the anvil holds heaven's strikes.
        int beat = Smithing.smithy(level.registryAccess()).beatTicks();
        long bolt = -1;
        out = "";
        ForgeNights.Night n = ForgingNight.at(level, anvilPos);
        // Runs up to 4000 server ticks, until the night reaches QUENCH or is gone.
        for (int t = 0; t < 4000 && n != null && n.phase() != ForgeNights.Phase.QUENCH; t++) {
            level.getServer().tickServer(() -> true);
            long now = level.getGameTime();
            n = ForgingNight.at(level, anvilPos);
            if (n == null || !n.charged(now)) bolt = -1;
            else if (bolt < 0) bolt = now;
            if (bolt >= 0 && (now - bolt) % beat == 0) out += use(p, anvilPos, hammer);
        }
        // The collected strike output must include folded[5, 5], and the loop must have ended in
        // QUENCH rather than on its tick cap.
        assertTrue(out.contains("murimcraft.forge_night.folded[5, 5]"), out);
        assertEquals(ForgeNights.Phase.QUENCH, n.phase());
        // The quench in the quench hours: the billet taken off the anvil into a pool; the polish at dawn.
        level.setDayTime(17600L);
        use(p, anvilPos, ItemStack.EMPTY);
        // Pitch 90 points the player straight down onto the last star pool, so using the held
        // billet quenches it there.
        p.teleportTo(level, pool.getX() + 0.5, 64, pool.getZ() + 0.5, java.util.Set.of(), 0f, 90f, false);
        out = ItemUse.use(p, p.getMainHandItem());
        assertTrue(out.contains("murimcraft.forge_night.quenched"), out);
        // Day time 23000 is used for the polish.
        level.setDayTime(23000L);
        out = "";
        // Three grindstone uses, with 8 server ticks after each.
        for (int i = 0; i < 3; i++) {
            out += use(p, stonePos, p.getMainHandItem());
            for (int k = 0; k < 8; k++) level.getServer().tickServer(() -> true);
        }
        assertTrue(out.contains("murimcraft.forge_night.born_unnamed"), out);
        ItemStack blade = p.getMainHandItem();
        ArtifactMark mark = Artifacts.mark(blade);
        // The finished piece must be the divine sword with an artifact mark under custom/, be
        // graded DIVINE, and have a ledger row held by this player.
        assertTrue(blade.is(Divines.SWORD.get()) && mark != null && mark.id().getPath().startsWith("custom/"));
        assertEquals(ForgeGrade.Grade.DIVINE, ForgeGrades.of(blade).grade());
        assertTrue(ArtifactLedger.get(level.getServer()).rows().stream()
                .anyMatch(r -> r.id().equals(mark.id()) && r.heldBy(p.getUUID())));
    }
}
