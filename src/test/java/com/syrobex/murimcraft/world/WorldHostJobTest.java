/*
 * Exercises the mod's jobs on a started server through StartHarness, using commands, block
 * placement and use, item use on blocks, and server ticks. Each test builds its scene around a
 * named player, acts through the same calls a player's actions go through, then reads block
 * entities, entities, menus or attachments to check the result. Some tests use ScreenDriver
 * instead, which also ticks a client and exposes the open screen, so both the server menu and the
 * drawn screen can be checked. Tests that move the player use their own far-off x and z, which
 * keeps their blocks and entities apart.
 */
package com.syrobex.murimcraft.world;

import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.BlockUse;
import com.syrobex.murimcraft.ItemUse;
import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.alchemy.BrewingCauldronBlock;
import com.syrobex.murimcraft.alchemy.PotionFluidType;
import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.entity.cart.CartEntity;
import com.syrobex.murimcraft.entity.cart.CartStation;
import com.syrobex.murimcraft.entity.cart.CartStationBlockEntity;
import com.syrobex.murimcraft.entity.cart.CartStationBlocks;
import com.syrobex.murimcraft.innerworld.InnerWorld;
import com.syrobex.murimcraft.innerworld.Plots;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.item.NpcSpawnEggs;
import com.syrobex.murimcraft.registry.HPBlocks;
import com.syrobex.murimcraft.registry.HPFluids;
import com.syrobex.murimcraft.registry.HPItems;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.nether.NetherGranaryBlock;

import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Host parts of the world that the mod's jobs rest on, each through the start. */
class WorldHostJobTest {
    @Test
    void aNeedleFlickCastAtAZombieHurtsTheZombieAndNotTheCaster() {
        ServerPlayer p = player("wh_needle");
        // A far spot at 4100 keeps this zombie out of the other tests' areas.
        p.teleportTo(p.level(), 4100.5, 0, 4100.5, 0f, 0f);
        Zombie z = EntityType.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
        z.setPos(p.getX(), p.getY(), p.getZ() + 4);
        // The zombie gets its realm data before it joins the level, and is placed four blocks
        // south of the caster.
        MobCultivation.apply(z, new MobRealm(0, false));
        p.level().addFreshEntity(z);
        float caster = p.getHealth();
        float zombie = z.getHealth();
        // run issues the command as this player and returns the text it printed, which is passed
        // to the asserts so a failure shows it.
        String out = run("wh_needle", "murim admin cast murimcraft:tang_needle_flick");
        assertTrue(out.contains("murim: cast murimcraft:tang_needle_flick"), out);
        // The cast only has to land within these five ticks, so the health reads below must wait
        // for them.
        for (int i = 0; i < 5; i++) StartHarness.server().tickServer(() -> true);
        // Exact equality: the cast must take no health at all from the one who cast it.
        assertEquals(caster, p.getHealth());
        assertTrue(z.getHealth() < zombie, out);
    }

    @Test
    void aCartUnloaderEmptiesACartIntoAVanillaChestBelowIt() {
        ServerPlayer p = player("wh_unload");
        // The chest goes below the station first, because the unloader empties into the block
        // beneath it.
        BlockPos station = p.blockPosition().offset(7, 0, -7);
        BlockUse.place(p, station.below(), Blocks.CHEST);
        BlockUse.place(p, station, CartStationBlocks.UNLOADER.get());
        ItemStack item = new ItemStack(MurimItems.HAND_CART.get());
        // Using the hand cart on the station puts the cart down there, and it is then found inside
        // the station's unloader area; getFirst fails the test if no cart is there.
        ItemUse.useOn(p, item, station);
        CartEntity cart = p.level().getEntitiesOfClass(CartEntity.class, CartStationBlockEntity.area(station, CartStation.Kind.UNLOADER)).getFirst();
        cart.inventory().insert(new ItemStack(Items.COBBLESTONE, 3));
        // Five ticks give the unloader time to move all three cobblestone, leaving the cart with
        // no occupied slot.
        for (int i = 0; i < 5; i++) StartHarness.server().tickServer(() -> true);
        assertEquals(0, cart.inventory().occupied());
        assertEquals(3, ((Container) p.level().getBlockEntity(station.below())).countItem(Items.COBBLESTONE));
    }

    @Test
    void aPlayerOpensAChestByHandAndSeesWhatAnUnloaderPutThere() {
        // The player comes from ScreenDriver so a client runs too, and open(null) starts with no
        // screen shown.
        ServerPlayer p = ScreenDriver.client("wh_chest");
        ScreenDriver.open(null);
        p.teleportTo(p.level(), 4300.5, 0, 4300.5, 0f, 0f);
        BlockPos station = p.blockPosition().offset(2, 0, 0);
        BlockUse.place(p, station.below(), Blocks.CHEST);
        BlockUse.place(p, station, CartStationBlocks.UNLOADER.get());
        ItemUse.useOn(p, new ItemStack(MurimItems.HAND_CART.get()), station);
        CartEntity cart = p.level().getEntitiesOfClass(CartEntity.class, CartStationBlockEntity.area(station, CartStation.Kind.UNLOADER)).getFirst();
        cart.inventory().insert(new ItemStack(Items.COBBLESTONE, 3));
        // ScreenDriver.tick advances both sides, so the unloader runs just as server ticks would
        // make it.
        for (int i = 0; i < 5; i++) ScreenDriver.tick();
        // Using the chest with an empty hand opens it, which sets the player's container menu that
        // is checked next.
        BlockUse.use(p, station.below(), ItemStack.EMPTY);
        ChestMenu menu = assertInstanceOf(ChestMenu.class, p.containerMenu);
        assertEquals(3, menu.getContainer().countItem(Items.COBBLESTONE));
        // Two client ticks pass before the screen is read, so the menu opened on the server shows
        // as a ContainerScreen.
        ScreenDriver.tick();
        ScreenDriver.tick();
        ContainerScreen screen = assertInstanceOf(ContainerScreen.class, ScreenDriver.current());
        // The label searched for is the count followed by the stack's display name, so it does not
        // depend on one language's item name.
        ScreenDriver.find(screen, "3 " + new ItemStack(Items.COBBLESTONE).getHoverName().getString());
        ScreenDriver.key(screen, 41); // Escape
    }

    @Test
    void aStackClickedFromAMainInventorySlotOfTheGranarysChestScreenLandsInTheGranary() {
        ServerPlayer p = ScreenDriver.client("wh_granary");
        ScreenDriver.open(null);
        p.teleportTo(p.level(), 4320.5, 0, 4300.5, 0f, 0f);
        BlockPos pos = p.blockPosition().offset(2, 0, 0);
        BlockUse.place(p, pos, NetherGranaryBlock.BLOCK.get());
        // Index 9 of the player inventory is the first slot after the nine hotbar slots.
        p.getInventory().setItem(9, new ItemStack(Items.WHEAT, 5));
        BlockUse.use(p, pos, ItemStack.EMPTY);
        ScreenDriver.tick();
        ContainerScreen screen = assertInstanceOf(ContainerScreen.class, ScreenDriver.current());
        ScreenDriver.clickSlot(screen, 27 + 9, false); // inventory slot 9, the first main one
        ScreenDriver.clickSlot(screen, 0, false); // the granary's first
        // The first click lifts all five wheat onto the cursor and the second sets them down in
        // the granary, so the whole stack moves and slot 9 ends empty.
        assertEquals(5, ((Container) p.level().getBlockEntity(pos)).countItem(Items.WHEAT));
        assertTrue(p.getInventory().getItem(9).isEmpty());
        ScreenDriver.key(screen, 41); // Escape
    }

    @Test
    void aLootChestOpenedByHandIsFilledFromItsTable() {
        ServerPlayer p = player("wh_loot");
        p.teleportTo(p.level(), 4310.5, 0, 4300.5, 0f, 0f);
        BlockPos pos = p.blockPosition().offset(2, 0, 0);
        BlockUse.place(p, pos, Blocks.CHEST);
        ((ChestBlockEntity) p.level().getBlockEntity(pos)).setLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                Identifier.fromNamespaceAndPath("murimcraft", "chests/cultivator_tomb")), 1L);
        BlockUse.use(p, pos, ItemStack.EMPTY);
        // Opening by hand must fill the chest: exactly one tael is expected from this table with
        // this seed.
        assertEquals(1, assertInstanceOf(ChestMenu.class, p.containerMenu).getContainer().countItem(MurimItems.TAEL.get()));
        p.closeContainer();
    }

    @Test
    void anInnerWorldVisitPutsThePlayerOnThePlotsIslandInsideItsWalls() {
        // The visit command sends the player into their own inner world, and its output is kept
        // for the failure messages.
        String out = run("wh_visit", "murim innerworld visit wh_visit");
        ServerPlayer p = player("wh_visit");
        assertTrue(InnerWorld.inside(p), out);
        BlockPos feet = p.blockPosition();
        // cellOf maps each foot coordinate to its plot cell and centre gives that cell's middle
        // block, so the island's centre is found from where the player stands.
        int centreX = Plots.centre(Plots.cellOf(feet.getX()));
        int centreZ = Plots.centre(Plots.cellOf(feet.getZ()));
        assertTrue(Plots.inside(centreX, centreZ, feet.getX(), feet.getZ()));
        assertEquals(Blocks.GRASS_BLOCK, p.level().getBlockState(feet.below()).getBlock());
        // The player is moved 40 blocks east of the centre and one tick runs, then the wall is
        // read at centre plus Plots.HALF on the player's foot level.
        p.teleportTo(p.level(), centreX + 40.5, feet.getY(), centreZ + 0.5, 0f, 0f);
        StartHarness.server().tickServer(() -> true);
        assertEquals(Blocks.BARRIER, p.level().getBlockState(new BlockPos(centreX + Plots.HALF, feet.getY(), centreZ)).getBlock());
    }

    @Test
    void aPlayerStandingInAPotionFluidGetsItsEffect() {
        ServerPlayer p = player("wh_fluid");
        p.teleportTo(p.level(), 4200.5, 0, 4200.5, 0f, 0f);
        // The fluid block is placed in the player's own block, so the player stands inside it.
        BlockUse.place(p, p.blockPosition(), HPFluids.get(PotionFluidType.QI_RESTORATION).block().get());
        // Twenty ticks give the fluid time to apply its effect.
        for (int i = 0; i < 20; i++) StartHarness.server().tickServer(() -> true);
        assertTrue(p.hasEffect(PotionFluidType.QI_RESTORATION.getEffect()));
    }

    @Test
    void aWaterBucketFillsACauldronThatTheMixingThenUses() {
        ServerPlayer p = player("wh_cauldron");
        // This cauldron sits at its own offset from the player, apart from the other placements.
        BlockPos pos = p.blockPosition().offset(-7, 0, 7);
        BlockUse.place(p, pos, Blocks.CAULDRON);
        // Emptying a water bucket must give a full cauldron, level 3, and leave an empty bucket in
        // the main hand.
        BlockUse.use(p, pos, new ItemStack(Items.WATER_BUCKET));
        assertEquals(Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3), p.level().getBlockState(pos));
        assertTrue(p.getMainHandItem().is(Items.BUCKET));
        // Using the herb on the water cauldron turns it into a brewing cauldron that keeps the
        // same level 3.
        BlockUse.use(p, pos, new ItemStack(HPItems.FROST_DEW_HERB.get()));
        assertEquals(HPBlocks.BREWING_CAULDRON.get().defaultBlockState().setValue(BrewingCauldronBlock.LEVEL, 3), p.level().getBlockState(pos));
    }

    @Test
    void aHitchedCartTakenThroughANetherPortalStandsInTheNether() {
        ServerPlayer p = player("wh_portal");
        // One block below foot level, so the wagon is placed on top of this block and is found in
        // the box just above it.
        BlockPos ground = p.blockPosition().offset(-7, -1, -7);
        ItemUse.useOn(p, new ItemStack(MurimItems.MERCHANT_WAGON.get()), ground);
        CartEntity wagon = p.level().getEntitiesOfClass(CartEntity.class, new AABB(ground.above())).getFirst();
        Horse horse = EntityType.HORSE.create(p.level(), EntitySpawnReason.COMMAND);
        horse.setPos(wagon.getX() + 2, wagon.getY(), wagon.getZ());
        p.level().addFreshEntity(horse);
        // hitch returns true once the horse is tied to the wagon; the rest of the test relies on
        // that link.
        assertTrue(wagon.hitch(horse));
        ServerLevel nether = StartHarness.server().getLevel(Level.NETHER);
        Vec3 portal = new Vec3(300.5, 40, 300.5);
        // The destination chunk is loaded to FULL first, so the teleport lands in a chunk that
        // exists.
        nether.getChunkSource().getChunk(SectionPos.blockToSectionCoord(portal.x), SectionPos.blockToSectionCoord(portal.z), ChunkStatus.FULL, true);
        // Only the horse is teleported; the hitched wagon has to follow it.
        horse.teleport(new TeleportTransition(nether, portal, Vec3.ZERO, 0f, 0f, TeleportTransition.PLACE_PORTAL_TICKET));
        // The wagon is expected to leave the overworld and turn up in the nether under the same
        // UUID.
        assertTrue(wagon.isRemoved());
        assertTrue(nether.getEntity(wagon.getUUID()) instanceof CartEntity);
    }

    @Test
    void aSectDisciplesSpawnEggUsedOnABlockSpawnsThatDisciple() {
        ServerPlayer p = player("wh_egg");
        // Stone is placed one below foot level, so the disciple spawns in the block above it.
        BlockPos ground = p.blockPosition().offset(7, -1, 7);
        BlockUse.place(p, ground, Blocks.STONE);
        ItemUse.useOn(p, new ItemStack(NpcSpawnEggs.EGGS.get("shaolin_disciple").get()), ground);
        SectMaster disciple = p.level().getEntitiesOfClass(SectMaster.class, new AABB(ground.above())).getFirst();
        // The egg's name decides the sect, shaolin here, and the spawned one must be neither
        // master nor elder.
        assertEquals("murimcraft:shaolin", disciple.sect().toString());
        assertTrue(!disciple.isMaster() && !disciple.isElder());
    }
}
