/*
 * Drives the forge items through real use, inventory ticks, attacks and kills on a test server,
 * reading results from the harness's chat transcript, ItemUse.LAST and item components. The tests
 * cover a treatise, a canon chapter and a pattern book that each teach only once, a forge slip
 * that stamps its ready time only once, a divine artifact that becomes an imitation, a thrown
 * divine weapon, the smith's eye on an anvil, a forged hit modifier, a weapon spirit grown by a
 * kill, and a beast core refined into a blade at the anvil. Each test uses its own player name.
 */
package com.syrobex.murimcraft.forge;

import static com.syrobex.murimcraft.ItemUse.LAST;
import static com.syrobex.murimcraft.ItemUse.count;
import static com.syrobex.murimcraft.ItemUse.use;
import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.forge.artifact.Artifacts;
import com.syrobex.murimcraft.forge.convergence.ConvergenceCondition;
import com.syrobex.murimcraft.forge.convergence.ConvergenceItems;
import com.syrobex.murimcraft.forge.divine.Divines;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.item.ThrownWeapon;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.BlockUse;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.cubemob.MagmaCube;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ForgeItemsJobTest {

    @Test
    void smithTreatiseIsLearnedOnce() {
        ServerPlayer p = player("it_treatise");
        String out = use(p, new ItemStack(SmithyBlocks.SMITH_TREATISE.get()));
        // The first use learns the treatise and says so; the second finds it already known and
        // reports that instead.
        assertTrue(out.contains("[to it_treatise] murimcraft.smithy.treatise.read"), out);
        assertTrue(SmithMastery.of(p).treatise());
        out = use(p, new ItemStack(SmithyBlocks.SMITH_TREATISE.get()));
        assertTrue(out.contains("[to it_treatise] murimcraft.smithy.treatise.known"), out);
    }

    @Test
    void canonChapterSetsItsBitOnce() {
        ServerPlayer p = player("it_canonch");
        String out = use(p, new ItemStack(ConvergenceItems.CANON_MOUNTAIN.get()));
        assertTrue(out.contains("[to it_canonch] murimcraft.canon.read[item.murimcraft.canon_mountain]"), out);
        // canon() holds chapter bits; on a fresh player, reading the mountain chapter leaves the
        // whole value equal to that chapter's bit.
        assertEquals(ConvergenceCondition.CanonChapter.MOUNTAIN.bit(), SmithMastery.of(p).canon());
        out = use(p, new ItemStack(ConvergenceItems.CANON_MOUNTAIN.get()));
        // A second read of the same chapter sends no read message.
        assertFalse(out.contains("murimcraft.canon.read"), out);
    }

    @Test
    void patternBookTeachesAKnownBookOnceAndAnUnknownOneIsNotRead() {
        ServerPlayer p = player("it_pattern");
        ItemStack book = new ItemStack(SmithyBlocks.PATTERN_BOOK.get());
        // A pattern book with no FORGE_BOOK component passes, one naming a book that does not
        // exist fails, and only a known id teaches.
        use(p, book);
        assertEquals(InteractionResult.PASS, LAST[0]);
        book.set(MurimItems.FORGE_BOOK.get(), Identifier.fromNamespaceAndPath("murimcraft", "it_no_such_book"));
        use(p, book);
        assertEquals(InteractionResult.FAIL, LAST[0]);
        book.set(MurimItems.FORGE_BOOK.get(), Identifier.fromNamespaceAndPath("murimcraft", "pattern_book"));
        String out = use(p, book);
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        assertTrue(out.contains("[to it_pattern] murimcraft.smithy.book.learned[murimcraft.forge_book.group.pattern_book"), out);
        // Learned books are recorded by their id as text.
        assertTrue(SmithMastery.of(p).read("murimcraft:pattern_book"));
        // Reading the same book again does not report learning it a second time.
        assertFalse(use(p, book).contains("murimcraft.smithy.book.learned"));
    }

    @Test
    void forgeSlipStampsItsOrderOnlyOnce() {
        ServerPlayer p = player("it_slip");
        ServerLevel level = p.level();
        ItemStack slip = new ItemStack(MurimItems.FORGE_SLIP.get());
        // readyAt starts at 0L, unstamped; the order's 2 later becomes 2 × 24000 ticks, two game
        // days.
        slip.set(MurimItems.FORGE_ORDER.get(), new ForgeOrder(Identifier.fromNamespaceAndPath("murimcraft", "jian"),
                ForgeGrade.Grade.FINE, ForgeGrade.Quality.MID, 2, 0L));
        long now = level.getGameTime();
        // The first tick stamps readyAt from the current game time.
        slip.inventoryTick(level, p, null);
        assertEquals(now + 2 * 24000L, slip.get(MurimItems.FORGE_ORDER.get()).readyAt());
        // Five ticks later, a second inventory tick must leave the stamp where it was.
        level.setGameTime(now + 5);
        slip.inventoryTick(level, p, null);
        assertEquals(now + 2 * 24000L, slip.get(MurimItems.FORGE_ORDER.get()).readyAt());
    }

    @Test
    void divineArtifactWithoutALedgerRowTurnsIntoAnImitationWhenChecked() {
        ServerPlayer p = player("it_artifact");
        ServerLevel level = p.level();
        ItemStack blade = new ItemStack(Artifacts.ZHANLU.get());
        // The blade goes into slot 9 so its replacement can be found there afterwards.
        p.getInventory().setItem(9, blade);
        long now = level.getGameTime();
        // Moves the clock forward so that game time plus the player's entity id is a multiple of
        // 20, the tick the artifact check is expected on; for example, time 105 and id 3 give
        // floorMod(-108, 20) = 12, so time becomes 117 and 117 + 3 = 120.
        level.setGameTime(now + Math.floorMod(-(now + p.getId()), 20));
        blade.inventoryTick(level, p, null);
        ItemStack now9 = p.getInventory().getItem(9);
        // The slot now holds a different stack whose item is the imitation of the original and is
        // no longer ZHANLU.
        assertNotSame(blade, now9);
        assertEquals(Artifacts.imitation(level.registryAccess(), blade).getItem(), now9.getItem());
        assertFalse(now9.is(Artifacts.ZHANLU.get()));
    }

    @Test
    void hiddenCustomDivineThrowsAShadowDaggerAndCoolsDown() {
        ServerPlayer p = player("it_divine");
        ItemStack hidden = new ItemStack(Divines.HIDDEN.get());
        // ThrownWeapon entities around the player are counted before and after, so the use must
        // add exactly one.
        long before = count(p, ThrownWeapon.class);
        use(p, hidden);
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        assertEquals(before + 1, count(p, ThrownWeapon.class));
        // The throw does not use up the stack; it only sets the cooldown.
        assertTrue(p.getCooldowns().isOnCooldown(hidden));
        assertEquals(1, hidden.getCount());
    }

    @Test
    void smithsEyePassesOffAnAnvilAndShowsFogBelowRankFive() {
        ServerPlayer p = player("it_eye");
        ServerLevel level = p.level();
        ItemStack eye = new ItemStack(ConvergenceItems.SMITHS_EYE.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, eye);
        BlockPos ground = p.blockPosition().below();
        // seen captures the chat sent while the block runs; LAST[0] is filled by hand here because
        // useOn is called directly rather than through ItemUse.
        seen(() -> LAST[0] = eye.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false))));
        // Used on plain ground, the eye passes.
        assertEquals(InteractionResult.PASS, LAST[0]);
        BlockPos anvil = p.blockPosition().offset(-4, 0, 2);
        // The anvil sits a few blocks from the player, and the eye is used on that block.
        level.setBlock(anvil, SmithyBlocks.ANVIL.get().defaultBlockState(), 3);
        String out = seen(() -> LAST[0] = eye.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(anvil), Direction.UP, anvil, false))));
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        // A fresh player gets the fog reading.
        assertTrue(out.contains("[to it_eye] murimcraft.smiths_eye.fog"), out);
    }

    @Test
    void aForgedModifierPutsItsHitEffectOnWhatTheBladeStrikes() {
        ServerPlayer p = player("it_edge");
        ServerLevel level = p.level();
        ItemStack jian = new ItemStack(MurimItems.JIAN.get());
        // The edge modifier id goes into the FORGE_MODIFIERS list of an otherwise ungraded jian.
        jian.set(MurimItems.FORGE_MODIFIERS.get(), java.util.List.of(Identifier.fromNamespaceAndPath("murimcraft", "edge")));
        p.setItemInHand(InteractionHand.MAIN_HAND, jian);
        Pig pig = EntityType.PIG.create(level, EntitySpawnReason.COMMAND);
        // The pig stands one block east of the player, within reach of the attack.
        pig.snapTo(p.getX() + 1, p.getY(), p.getZ(), 0f, 0f);
        level.addFreshEntity(pig);
        p.attack(pig);
        assertTrue(pig.getHealth() < pig.getMaxHealth());
        // One strike both hurts the pig and leaves slowness on it.
        assertTrue(pig.hasEffect(MobEffects.SLOWNESS));
    }

    @Test
    void aBoundDivineJianThatSlaysAStrongerFoeGrowsASpiritThatKnowsItsBearer() {
        ServerPlayer p = player("it_spirit");
        ServerLevel level = p.level();
        ItemStack jian = ForgeGrades.apply(level.registryAccess(), new ItemStack(MurimItems.JIAN.get()),
                ForgeGrade.of(ForgeGrade.Grade.DIVINE, ForgeGrade.Quality.HIGH));
        jian.set(MurimItems.BOUND_TO.get(), new BoundTo(p.getUUID(), "it_spirit", 0L, 0L, 0, false, false));
        p.setItemInHand(InteractionHand.MAIN_HAND, jian);
        Zombie z = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        z.setPos(p.getX() + 2, p.getY(), p.getZ());
        level.addFreshEntity(z);
        // The zombie's realm is set to 3 after it joins the level, to make it the stronger foe.
        MurimAttachments.update(z, c -> c.withRealm(3));
        // 1000 damage kills it outright inside seen, so the kill handling runs while chat is being
        // captured.
        seen(() -> z.hurtServer(level, p.damageSources().playerAttack(p), 1000f));
        // The spirit is read from whatever the main hand holds after the kill, not from the jian
        // reference.
        WeaponSpirit spirit = p.getMainHandItem().get(MurimItems.WEAPON_SPIRIT.get());
        assertTrue(spirit != null && spirit.slain(), String.valueOf(spirit));
        assertEquals(java.util.List.of("it_spirit"), spirit.masters());
    }

    @Test
    void aMagmaCubesBeastCoreCarriesFireAndRefinesATreasurePieceAtTheAnvil() {
        ServerPlayer p = player("it_magma");
        ServerLevel level = p.level();
        ItemStack core = ItemStack.EMPTY;
        // A core does not drop from every kill, so cubes are killed one at a time, up to 400,
        // until one does; every drop is discarded so a later search does not find earlier items.
        for (int i = 0; i < 400 && core.isEmpty(); i++) {
            MagmaCube cube = EntityType.MAGMA_CUBE.create(level, EntitySpawnReason.COMMAND);
            cube.snapTo(p.getX() + 3, p.getY(), p.getZ(), 0f, 0f);
            level.addFreshEntity(cube);
            MobCultivation.apply(cube, new MobRealm(9, false));
            cube.hurtServer(level, p.damageSources().playerAttack(p), 1e6f);
            for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class, cube.getBoundingBox().inflate(2))) {
                if (drop.getItem().is(MurimItems.BEAST_CORE.get())) core = drop.getItem();
                drop.discard();
            }
        }
        assertEquals(java.util.Optional.of(ElementTable.Element.FIRE), RareMetals.coreElement(core));

        // Creative mode, the grandmaster realm and a full mastery record are set so the smith's
        // own standing does not stop the refine.
        p.setGameMode(GameType.CREATIVE);
        MurimAttachments.update(p, c -> c.withRealm(SmithMastery.GRANDMASTER_REALM));
        SmithMastery.update(p, s -> new SmithMastery(100000, true, true));
        BlockPos anvil = p.blockPosition().offset(4, 0, -3);
        level.setBlock(anvil, SmithyBlocks.ANVIL.get().defaultBlockState(), 3);
        // Using the anvil while holding a TREASURE MID jian places that piece as the anvil's work.
        BlockUse.use(p, anvil, ForgeGrades.apply(level.registryAccess(), new ItemStack(MurimItems.JIAN.get()),
                ForgeGrade.of(ForgeGrade.Grade.TREASURE, ForgeGrade.Quality.MID)));
        // The core goes into the off hand, and each pour is made with an empty main hand.
        p.setItemInHand(InteractionHand.OFF_HAND, core);
        // The number of pours comes from the registry's refining rules; each pour is one use
        // followed by three server ticks before the next.
        for (int pour = 0; pour < RareMetals.refining(level.registryAccess()).pours(); pour++) {
            BlockUse.use(p, anvil, ItemStack.EMPTY);
            for (int t = 0; t < 3; t++) level.getServer().tickServer(() -> true);
        }
        // work() returns the piece on the anvil, which must now carry the core's fire as its forge
        // affinity.
        ItemStack piece = ((MurimAnvilBlockEntity) level.getBlockEntity(anvil)).work();
        assertEquals(ElementTable.Element.FIRE, piece.get(RareMetals.FORGE_AFFINITY.get()));
    }
}
