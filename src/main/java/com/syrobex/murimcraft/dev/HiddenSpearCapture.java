package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.hidden.HermitagePiece;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Stages the spear master's hermitage in a valley ringed by low hills, with a Mount Hua
 * challenger who starts a duel with the master once the calm interval has passed.
 */
public final class HiddenSpearCapture {

    public static final String ID = "hidden_spear";

    /** Ticks from stage() until the duel begins. */
    static final int CALM = 260;

    private static SectMaster master;
    private static SectVillager foe;
    private static long start;
    private static boolean listening;

    // radius of the terrain disc
    static final int GROUND = 46;

    private HiddenSpearCapture() {
    }

    // =====================================================================================
    // stage(): the terrain, the hermitage, then the master and the challenger
    // =====================================================================================

    static void stage(ServerLevel level, int floor) {
        // Terrain is laid before the hermitage so that the piece builds on top of it and is not
        // overwritten.
        ground(level, floor);

        // the hermitage is built by its structure piece, one chunk at a time
        var piece = new HermitagePiece("spear_master", 0, floor, 0);
        BoundingBox box = piece.getBoundingBox();
        for (int x = box.minX() >> 4; x <= (box.maxX() >> 4); x++) {
            for (int z = box.minZ() >> 4; z <= (box.maxZ() >> 4); z++) {
                level.getChunk(x, z);
                BoundingBox chunkBox = new BoundingBox(
                        (x << 4), level.getMinY(), (z << 4), (x << 4) + 15, level.getMaxY(), (z << 4) + 15);
                piece.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(),
                        level.getRandom(), chunkBox, new ChunkPos(x, z),
                        BlockPos.ZERO);
            }
        }

        // the piece places the master; find him by his tag
        List<SectMaster> placed = level.getEntitiesOfClass(SectMaster.class,
                new AABB(new BlockPos(0, floor, 0)).inflate(12),
                m -> m.entityTags().contains("murimcraft_hidden_master"));
        // This stays null if the piece placed no tagged master, and tick() then does nothing.
        master = placed.isEmpty() ? null : placed.getFirst();

        foe = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.COMMAND);
        if (foe != null) {
            foe.setSect(Identifier.fromNamespaceAndPath("murimcraft", "mount_hua"));
            foe.setProfession(VillageProfession.SOLDIER);
            // the challenger waits in front of the hermitage
            foe.snapTo(1.5, floor, 6.5, 180, 0);
            foe.setPersistenceRequired();
            // The challenger must be added to the level before the weapon is given. NoAi stays on
            // until tick 260.
            foe.setNoAi(true);   // held until the duel starts
            level.addFreshEntity(foe);
            foe.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MurimItems.MOUNT_HUA_JIAN.get()));
        }

        start = level.getGameTime();
        // Listeners are registered only once per server run. A re-stage only swaps the static
        // master, foe and start that they read.
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener(HiddenSpearCapture::tick);
            // a hit on either duelist takes at most 40% of its current health
            NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent e) -> {
                if (e.getEntity() == foe || e.getEntity() == master) {
                    // Damage is capped at 40% of current health. Together with the per-tick full
                    // heal, neither duelist can die.
                    e.setAmount(Math.min(e.getAmount(), e.getEntity().getHealth() * 0.4F));
                }
            });
        }
    }

    /**
     * A flat valley floor out to radius 18, rising in a rippled ring out to radius 46, with
     * spruces in the outer ring and grass and ferns scattered beyond radius 15.
     */
    private static void ground(ServerLevel level, int floor) {
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        ArrayList<BlockPos> trees = new ArrayList<>();
        for (int x = -GROUND; x <= GROUND; x++) {
            for (int z = -GROUND; z <= GROUND; z++) {
                double r = Math.sqrt(x * x + z * z);
                if (r > GROUND) {
                    continue;
                }
                // load each chunk when the loop reaches its corner column
                if ((x & 15) == 0 && (z & 15) == 0) {
                    // Every chunk the disc touches has a corner with both x and z multiples of 16
                    // that lies within the loops. Corners beyond r 46 are skipped before this
                    // check, though.
                    level.getChunk(x >> 4, z >> 4);
                }
                double wave = Math.sin(x * 0.21) * Math.cos(z * 0.17) + Math.sin((x + z) * 0.11);
                // At r = 30 with no wave, rise = 2. The wave adds up to about ±3.
                int rise = r < 18 ? 0 : (int) Math.max(0, Math.round((r - 18) / 6.0 + wave * 1.5));
                for (int y = floor - 5; y <= floor + 16; y++) {
                    int top = floor - 1 + rise;
                    BlockPos at = new BlockPos(x, y, z);
                    level.setBlock(at, y < top - 2 ? stone : y < top ? dirt : y == top ? grass : air, 2);
                }
                // This is a position hash, so the trees and grass come out the same on every run.
                long h = (long) x * 73856093 ^ (long) z * 19349663;
                if (r > 24 && r < 43 && Math.floorMod(h, 37) == 0) {
                    trees.add(new BlockPos(x, floor + rise, z));
                } else if (r > 15 && Math.floorMod(h, 5) == 0) {
                    level.setBlock(new BlockPos(x, floor + rise, z),
                            (Math.floorMod(h, 3) == 0 ? Blocks.FERN : Blocks.SHORT_GRASS).defaultBlockState(), 2);
                }
            }
        }
        // grow the spruces once the terrain is laid
        Optional<Holder.Reference<Feature>> spruce = level.registryAccess()
                .lookupOrThrow(Registries.FEATURE).get(TreeFeatures.SPRUCE);
        spruce.ifPresent(f -> trees.forEach(p ->
                ((Feature<?>) f.value()).place(level, level.getChunkSource().getGenerator(), level.getRandom(), p)));
    }

    // =====================================================================================
    // Per-tick choreography: start the duel after the calm, keep both in the yard and whole
    // =====================================================================================

    private static void tick(ServerTickEvent.Post event) {
        if (master == null || foe == null || master.isRemoved() || foe.isRemoved()) {
            return;
        }
        long t = master.level().getGameTime() - start;
        // An exact match fires only if a server tick lands on t = 260. It is one-shot.
        if (t == CALM) {                       // the challenge comes at last
            foe.setNoAi(false);
            foe.setTarget(master);
            foe.drawWeapon(1200);
            master.duel(foe);
            master.setAggressive(true);
        }
        // neither duelist takes knockback once the fight starts
        if (t == CALM) {
            for (PathfinderMob m : List.of(master, foe)) {
                AttributeInstance kb =
                        m.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
                if (kb != null) {
                    kb.setBaseValue(1.0);
                }
            }
        }
        // Re-engages if the master loses his target at any time after the calm.
        if (t > CALM && master.getTarget() != foe) {
            master.duel(foe);
        }
        // pull a duelist back toward the yard centre when it strays more than 4.5 blocks
        if (t > CALM) {
            for (PathfinderMob m : List.of(master, foe)) {
                double dx = 0.5 - m.getX();
                double dz = 3.5 - m.getZ();
                double d = Math.sqrt(dx * dx + dz * dz);
                // The yard centre is (0.5, 3.5). A strayed duelist gets a push of 0.12 per tick
                // toward it.
                if (d > 4.5) {
                    m.setDeltaMovement(m.getDeltaMovement().add(dx / d * 0.12, 0, dz / d * 0.12));
                }
            }
        }
        // Full health every tick keeps the duel going forever.
        master.setHealth(master.getMaxHealth());
        foe.setHealth(foe.getMaxHealth());
    }

}
