/*
 * Spawns and positions the actors of a running event, and places and later removes its temporary
 * blocks. Every spawned actor gets the event's own tag plus CAST, and count looks for tags among
 * the horde list that HordeSpawner returns. Each placed prop is appended to the event state's
 * "props" note, which clearProps later reads back to take each prop down.
 */
package com.syrobex.murimcraft.settlement.event;

import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.site.MurimSites;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Helpers for spawning event actors and placing temporary props during an event. */
public final class StageActors {
    /**
     * Tag strings for spawned actors; CAST goes on every actor, and the rest are added only when
     * passed as extra tags.
     */
    public static final String CAST = "murimcraft.cast", MORTAL = "murimcraft.cast.mortal";
    public static final String ATTACKER = "murimcraft.cast.attacker";
    public static final String ELDER = "murimcraft.cast.elder";
    public static final String BYSTANDER = "murimcraft.cast.bystander";
    public static final String FIGHTER = "murimcraft.cast.fighter";
    public static final String CHALLENGER = "murimcraft.cast.challenger";

    private StageActors() {
    }

    public static List<Mob> cast(ServerLevel level, EventState state) {
        return HordeSpawner.horde(level, state);
    }

    /**
     * Counts the members of the event's horde that carry tag, scanning the whole list on each
     * call.
     */
    public static int count(ServerLevel level, EventState state, String tag) {
        int n = 0;
        for (Mob mob : cast(level, state)) if (mob.entityTags().contains(tag)) n++;
        return n;
    }

    public static SectVillager villager(ServerLevel level, EventState state, BlockPos at, Identifier sect,
                                        boolean warrior, String name, String... tags) {
        // Returns null without spawning when the spot is missing or its chunk is not loaded.
        if (at == null || !level.hasChunkAt(at)) return null;
        @SuppressWarnings("unchecked")
        EntityType<SectVillager> type = (warrior ?
                MurimVillages.WARRIOR.get() : MurimVillages.VILLAGER.get());
        Entity entity = type.create(level, EntitySpawnReason.EVENT);
        if (!(entity instanceof SectVillager mob)) return null;
        mob.setSect(sect);
        // Warriors keep the profession they spawn with; plain villagers are made merchants.
        if (!warrior) mob.setProfession(VillageProfession.MERCHANT);
        tag(mob, state, tags);
        // Persistence keeps the actor from despawning while the event runs.
        mob.setPersistenceRequired();
        mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
        if (name != null && !name.isBlank()) {
            mob.setCustomName(Component.literal(name));
            mob.setCustomNameVisible(true);
        }
        // The entity joins the world only after sect, tags, position and name are all set.
        level.addFreshEntity(mob);
        return mob;
    }

    public static SectMaster master(ServerLevel level, EventState state, BlockPos at, Identifier sect,
                                    String... tags) {
        if (at == null || !level.hasChunkAt(at)) return null;
        Entity entity = MurimSites.SECT_MASTER.get().create(level, EntitySpawnReason.EVENT);
        if (!(entity instanceof SectMaster mob)) return null;
        // Unlike villager, the master gets no persistence flag and no custom name.
        mob.setup(sect, true);
        tag(mob, state, tags);
        mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
        level.addFreshEntity(mob);
        return mob;
    }

    public static void pose(Mob mob, BlockPos at, float yaw, boolean hold) {
        if (mob == null || at == null) return;
        mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0);
        mob.setYRot(yaw); mob.setYHeadRot(yaw); mob.setYBodyRot(yaw);
        // hold freezes the mob in place: no AI, no damage, no sound and no leftover motion.
        if (hold) {
            mob.setNoAi(true);
            mob.setPermanentlyInvulnerable(true);
            mob.setSilent(true);
            mob.setDeltaMovement(Vec3.ZERO);
        }
    }

    public static void march(Mob mob, BlockPos center) {
        // Mobs with AI switched off, as pose does with hold, are left alone.
        if (mob != null && !mob.isNoAi() && center != null) {
            mob.getNavigation().moveTo(center.getX() + 0.5, center.getY(), center.getZ() + 0.5, 1.0);
        }
    }

    public static BlockPos ground(ServerLevel level, int x, int z) {
        return HordeSpawner.ground(level, x, z);
    }

    /** Lowest dry, open spot within 10 blocks of x/z, or the plain ground there when none. */
    public static BlockPos plaza(ServerLevel level, int x, int z) {
        BlockPos best = null;
        // Samples every second block over a 21 by 21 square, 121 points, and keeps the lowest; on
        // equal heights the first one found stays.
        for (int dx = -10; dx <= 10; dx += 2) for (int dz = -10; dz <= 10; dz += 2) {
            BlockPos c = ground(level, x + dx, z + dz);
            // A spot needs no fluid in it or beneath it and air in it and in the block above, so a
            // standing actor has two clear blocks.
            if (c != null && level.getFluidState(c).isEmpty()
                    && level.getFluidState(c.below()).isEmpty()
                    && level.getBlockState(c).isAir() && level.getBlockState(c.above()).isAir()
                    && (best == null || c.getY() < best.getY())) best = c;
        }
        return best != null ? best : ground(level, x, z);
    }

    public static void prop(ServerLevel level, EventState state, BlockPos pos, Block block) {
        if (pos == null || !level.hasChunkAt(pos)) return;
        BlockState now = level.getBlockState(pos);
        // Only fluid-free air is filled, so a prop never overwrites a block that was already
        // there, and only placed props are recorded.
        if (!now.isAir()) return;
        if (!level.getFluidState(pos).isEmpty()) return;
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        remember(state, pos, block);
    }

    public static void clearProps(ServerLevel level, EventState state) {
        String raw = state.notes.get("props");
        if (raw == null || raw.isBlank()) return;
        SettlementEventData data = null;
        for (String part : raw.split(";")) {
            String[] n = part.split(",");
            // Entries with three or four fields are taken; anything else, and any entry with a bad
            // number, is skipped.
            if (n.length != 3 && n.length != 4) continue;
            try {
                BlockPos pos = new BlockPos(Integer.parseInt(n[0]), Integer.parseInt(n[1]),
                        Integer.parseInt(n[2]));
                String block = n.length == 4 ? n[3] : "";
                if (level.hasChunkAt(pos)) takeDown(level, pos, block);
                else {
                    // Props in unloaded chunks are handed over to be removed later.
                    if (data == null) data = SettlementEvents.data(level);
                    data.strand(pos, block);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        // The note is cleared even when some entries were skipped or stranded, so a second call
        // does nothing.
        state.notes.remove("props");
    }

    static void takeDown(ServerLevel level, BlockPos pos, String block) {
        if (!block.isEmpty()) {
            Identifier id = Identifier.tryParse(block);
            // With a recorded block id, the block is removed only while it is still that block, so
            // a prop later replaced is left standing; a three-field entry removes anything that is
            // not air.
            if (id == null || !BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).equals(id)) return;
        } else if (level.getBlockState(pos).isAir()) return;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public static ItemStack manual(Identifier id) {
        var stack = new ItemStack(MurimItems.MANUAL_ITEM.get());
        // Marks the stack with the manual id through the MANUAL component.
        stack.set(MurimItems.MANUAL.get(), id);
        return stack;
    }

    public static boolean scripted(EventState state) {
        // Flags in the notes count only when set to exactly "1".
        return "1".equals(state.notes.get("scripted"));
    }

    public static boolean capture(EventState state) {
        return "1".equals(state.notes.get("capture"));
    }

    private static void tag(Mob mob, EventState state, String... tags) {
        // The event tag ties every actor to its event by state id; null or blank extra tags are
        // dropped.
        mob.addTag(HordeOrders.eventTag(state.id));
        mob.addTag(CAST);
        for (String tag : tags) if (tag != null && !tag.isBlank()) mob.addTag(tag);
    }

    /** Records a placed prop in the "props" note as "x,y,z,block", entries joined by ';'. */
    private static void remember(EventState state, BlockPos pos, Block block) {
        String cur = state.notes.getOrDefault("props", "");
        // Recording stops once the note exceeds 2000 characters.
        if (cur.length() > 2000) return;
        // An entry reads like 10,64,-3,minecraft:torch.
        String next = pos.getX() + "," + pos.getY() + ","
                + pos.getZ() + "," + BuiltInRegistries.BLOCK.getKey(block);
        state.notes.put("props", cur.isEmpty() ? next : cur + ";" + next);
    }
}
