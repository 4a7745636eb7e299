/*
 * Drives one player at a time through live server actions in the started game, and checks the
 * world state that follows. The actions are placing and using items on blocks, breaking crops,
 * striking a training post, hitting a zombie, working doors and pouring a fluid bucket. Each test
 * has its own named player and its own far-off block position, so no two tests share ground. The
 * BlockUse and ItemUse helpers act for the player. Repeated run calls with an empty command let
 * game time pass between steps.
 */
package com.syrobex.murimcraft.world;

import static com.syrobex.murimcraft.BlockUse.place;
import static com.syrobex.murimcraft.BlockUse.use;
import static com.syrobex.murimcraft.ItemUse.useOn;
import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.ItemUse;
import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.alchemy.PotionFluidType;
import com.syrobex.murimcraft.architecture.ArchBlocks;
import com.syrobex.murimcraft.body.BodyTraining;
import com.syrobex.murimcraft.body.Bodies;
import com.syrobex.murimcraft.body.TrainingPostBlock;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.registry.HPBlocks;
import com.syrobex.murimcraft.registry.HPFluids;
import com.syrobex.murimcraft.registry.HPItems;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action;

import org.junit.jupiter.api.Test;

/** A player's hands, through the start: placing, breaking and striking blocks, growing crops, a weapon's blow, doors. */
class HandsJobTest {

    /**
     * Counts item entities holding the item inside the position's block grown by one in each
     * direction, which is where a broken block's drops land.
     */
    private static int dropped(ServerLevel level, BlockPos pos, Item item) {
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1), e -> e.getItem().is(item)).size();
    }

    @Test
    void aGinsengSeedPlantsOnFarmlandOnlyGrowsByRandomTicksAndItsRipeCropDropsGinsengAndASeed() {
        ServerPlayer p = StartHarness.player("hj_farm");
        BlockPos farmland = new BlockPos(9601, 63, 9601);
        BlockPos stone = farmland.east(2);
        // place returns the level the block was set in, and later reads use it.
        ServerLevel level = place(p, farmland, Blocks.FARMLAND);
        place(p, stone, Blocks.STONE);
        ItemStack seeds = new ItemStack(HPItems.GINSENG_SEED.get(), 2);
        // Both uses share one stack of 2, so the count of 1 after the farmland use also shows the
        // stone use took no seed.
        useOn(p, seeds, stone);
        assertTrue(level.getBlockState(stone.above()).isAir(), "no crop on stone");
        useOn(p, seeds, farmland);
        BlockPos crop = farmland.above();
        assertTrue(level.getBlockState(crop).is(HPBlocks.GINSENG_CROP.get()), "planted on farmland");
        assertEquals(1, seeds.getCount(), "the seed is used up");

        MinecraftServer server = StartHarness.server();
        // Random ticks are raised to 4096 so the crop ripens within the loop. The finally puts the
        // rule back to 3 so later tests see normal growth, even if the loop throws.
        server.getGameRules().set(GameRules.RANDOM_TICK_SPEED, 4096, server);
        try {
            // The loop runs at most 200 steps and stops as soon as the crop reports its maximum
            // age.
            for (int i = 0; i < 200 && !HPBlocks.GINSENG_CROP.get().isMaxAge(level.getBlockState(crop)); i++) run("hj_farm", "");
        } finally {
            server.getGameRules().set(GameRules.RANDOM_TICK_SPEED, 3, server);
        }
        assertEquals(CropBlock.MAX_AGE, level.getBlockState(crop).getValue(CropBlock.AGE), "ripe by random ticks");

        // The break goes through the player's game mode as a start action, and the checks that
        // follow show it removes the ripe crop at once.
        StartHarness.seen(() -> p.gameMode.handleBlockBreakAction(crop, Action.START, Direction.UP));
        assertTrue(level.getBlockState(crop).isAir(), "the crop is broken");
        // The ripe crop drops exactly one root and one seed near its position.
        assertEquals(1, dropped(level, crop, HPItems.GINSENG_ROOT.get()));
        assertEquals(1, dropped(level, crop, HPItems.GINSENG_SEED.get()));
    }

    @Test
    void aWoodHolyLandPlacedByThePlayerHallowsItsChunk() {
        ServerPlayer p = StartHarness.player("hj_holy");
        BlockPos ground = new BlockPos(9642, 63, 9640);
        ServerLevel level = place(p, ground, Blocks.STONE);
        // 9640 and 9642 both lie in chunk 602 (blocks 9632 to 9647), so the player stands in the
        // chunk the holy land was placed in when the fengshui report is asked for.
        p.teleportTo(level, 9640.5, 64, 9640.5, 0f, 0f);
        useOn(p, new ItemStack(HPItems.WOOD_HOLY_LAND.get()), ground);
        assertTrue(level.getBlockState(ground.above()).is(HPBlocks.WOOD_HOLY_LAND.get()));
        String out = run("hj_holy", "fengshui");
        // The report must show 150.0 wood qi for the chunk.
        assertTrue(out.contains("wood 150.0"), out);
    }

    @Test
    void aChargedPunchOnTheTrainingPostCountsAStrikeAndLeavesThePost() {
        ServerPlayer p = StartHarness.player("hj_post");
        BlockPos post = new BlockPos(9680, 64, 9680);
        ServerLevel level = place(p, post, TrainingPostBlock.BLOCK.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Ten steps pass with an empty hand before the strike, so the punch can charge.
        for (int i = 0; i < 10; i++) run("hj_post", "");
        float strain = Bodies.get(p).strain();
        StartHarness.seen(() -> p.gameMode.handleBlockBreakAction(post, Action.START, Direction.UP));
        // Training is flushed so the strike's strain is applied before strain is read again.
        BodyTraining.flush(p);
        assertTrue(Bodies.get(p).strain() > strain, "the strike counted");
        assertTrue(level.getBlockState(post).is(TrainingPostBlock.BLOCK.get()), "striking is not breaking");
    }

    @Test
    void aZombieHitWithAJianLosesMoreThanFromAFist() {
        ServerPlayer p = StartHarness.player("hj_blow");
        p.teleportTo(p.level(), 9720.5, 100, 9720.5, 0f, 0f);
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The same helper measures both blows, so only the held item differs between them.
        float fist = blow(p);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MurimItems.JIAN.get()));
        float jian = blow(p);
        assertTrue(jian > fist, "jian " + jian + ", fist " + fist);
    }

    /** What a fresh zombie loses from one fully charged blow of the player. */
    private static float blow(ServerPlayer p) {
        // Twenty steps pass before each blow so it lands fully charged.
        for (int i = 0; i < 20; i++) run(p.getGameProfile().name(), "");
        Zombie z = EntityType.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
        // The zombie is set one block toward +z, the way yaw 0 faces, and has no gravity so it
        // stays in reach.
        z.setPos(p.getX(), p.getY(), p.getZ() + 1);
        z.setNoGravity(true);
        p.level().addFreshEntity(z);
        StartHarness.seen(() -> p.attack(z));
        // The loss is max health minus health after the one blow. The zombie is then discarded so
        // the next blow meets a fresh one.
        float lost = z.getMaxHealth() - z.getHealth();
        z.discard();
        return lost;
    }

    @Test
    void theLacqueredDoorPlacedFromTheHandStandsTwoHighAndOpensOnUseAsTheTrapdoorDoes() {
        ServerPlayer p = StartHarness.player("hj_door");
        BlockPos ground = new BlockPos(9760, 63, 9760);
        ServerLevel level = place(p, ground, Blocks.STONE);
        // Using the door item on the stone's top sets the lower half above the stone and the upper
        // half one block higher.
        useOn(p, new ItemStack(ArchBlocks.RED_LACQUER_DOOR.get()), ground);
        BlockPos lower = ground.above();
        assertTrue(level.getBlockState(lower.above()).is(ArchBlocks.RED_LACQUER_DOOR.get()), "the upper half");
        // A single use on the lower half must open both halves.
        use(p, lower, ItemStack.EMPTY);
        assertTrue(level.getBlockState(lower).getValue(DoorBlock.OPEN) && level.getBlockState(lower.above()).getValue(DoorBlock.OPEN));

        BlockPos trapdoor = ground.east(2);
        place(p, trapdoor, ArchBlocks.RED_LACQUER_TRAPDOOR.get());
        // Two uses on the trapdoor toggle it open and then shut.
        use(p, trapdoor, ItemStack.EMPTY);
        assertTrue(level.getBlockState(trapdoor).getValue(TrapDoorBlock.OPEN));
        use(p, trapdoor, ItemStack.EMPTY);
        assertFalse(level.getBlockState(trapdoor).getValue(TrapDoorBlock.OPEN));
    }

    @Test
    void aQiRestorationBucketPouredOnABlockLeavesABucketAndItsFluidGivesTheEffectToOneSteppingIn() {
        ServerPlayer p = StartHarness.player("hj_bucket");
        BlockPos stone = new BlockPos(9800, 63, 9800);
        ServerLevel level = place(p, stone, Blocks.STONE);
        // Standing two blocks east, the player looks at the centre of the block above the stone
        // lowered half a block, which is (9800.5, 64.0, 9800.5) on the stone's top face, so the
        // pour lands there.
        p.teleportTo(level, 9802.5, 64, 9800.5, 0f, 0f);
        p.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(stone.above()).subtract(0, 0.5, 0));
        ItemUse.use(p, new ItemStack(HPFluids.get(PotionFluidType.QI_RESTORATION).bucket().get()));
        assertTrue(level.getBlockState(stone.above()).is(HPFluids.get(PotionFluidType.QI_RESTORATION).block().get()), "poured");
        assertTrue(p.getMainHandItem().is(Items.BUCKET), "an empty bucket in hand");

        // Moving into the poured cell and letting 20 steps pass must give the restoration effect.
        p.teleportTo(level, 9800.5, 64, 9800.5, 0f, 0f);
        for (int i = 0; i < 20; i++) run("hj_bucket", "");
        assertTrue(p.hasEffect(PotionFluidType.QI_RESTORATION.getEffect()), "the effect of stepping in");
    }
}
