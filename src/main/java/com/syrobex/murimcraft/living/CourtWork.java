/*
 * Keeps a small court staff of guards and one tax collector standing around the Kaifeng court
 * column in the overworld, and sells players a one-day pass through talk options. A
 * once-per-second server tick spawns NPCs while a player is near, up to the ledger's counts, and
 * discards them all once nobody is close enough to watch. The static LIVE map is the shared record
 * of what is currently embodied: spawning adds to it, and death, unloading, pruning and folding
 * remove from it. Deaths of court NPCs are reported to the LivingBook, and the tax and pass state
 * live in that book's ledger, keyed by player and day.
 */
package com.syrobex.murimcraft.living;

import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.offscreen.Offscreen;
import com.syrobex.murimcraft.offscreen.OffscreenSystem;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The court's people at the Kaifeng court column: guards standing around it and a tax collector
 * at its centre. They are embodied while a player is near and folded away once nobody watches.
 * Paying the collector's tax grants a pass for the current day, which guards can confirm.
 */
public final class CourtWork {
    /** Persistent-data key marking a court NPC; its value is the NPC's role. */
    public static final String TAG = "murimcraft.court";
    /**
     * Role values stored under TAG; anything tagged with a role other than GUARD is counted as a
     * collector when tallying.
     */
    public static final String GUARD = "guard";
    public static final String COLLECTOR = "collector";

    /** Stand offsets for guards around the court column. */
    private static final int[][] OFFSETS = {
        {2, 0}, {-2, 0}, {0, 2}, {0, -2}, {3, 2}, {-3, 2}, {3, -2}, {-3, -2}
    };
    /** Home radius a court NPC keeps around its post. */
    public static final int POST = 4;
    /** Embodied court NPCs: uuid → role. */
    private static final Map<UUID, String> LIVE = new LinkedHashMap<>();

    /**
     * Static holder only; not meant to be instantiated.
     */
    private CourtWork() {
    }

    /**
     * Wires the offscreen system, the tick and death listeners, and both talk options; it must run
     * once at setup, or no court NPC ever appears.
     */
    public static void register() {
        Offscreen.register(new OffscreenSystem() {
            @Override
            public String id() {
                // Identifier under which this system is registered with Offscreen.
                return "court";
            }

            @Override
            public void foldAll(MinecraftServer server) {
                // Court NPCs are only spawned in the overworld, so entities are looked up there.
                for (UUID id : LIVE.keySet()) {
                    Entity e = server.overworld().getEntity(id);
                    if (e != null) {
                        e.discard();
                    }
                }
                LIVE.clear();
            }

            @Override
            public void onUnloaded(MinecraftServer server, Entity entity) {
                // Forgets an unloaded entity so it is no longer counted as live; the entity itself
                // is left alone.
                LIVE.remove(entity.getUUID());
            }

            @Override
            public boolean orphan(MinecraftServer server, Entity entity, boolean fromDisk) {
                // Only entities read back from disk that carry the court tag are reported; freshly
                // handled entities are never reported.
                return fromDisk && entity.getPersistentData().contains(TAG);
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Runs once every 20 ticks, on ticks 13, 33, 53 and so on.
            if (e.getServer().getTickCount() % 20 == 13) {
                tick(e.getServer().overworld());
            }
        });
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            Level world = e.getEntity().level();
            // Deaths on the client side are ignored.
            if (world instanceof ServerLevel level) {
                fell(level, e.getEntity());
            }
        });
        // The court's cut buys a pass, good for the calendar day.
        TalkOptions.register(TalkOption.noted("court_tax", 35,
            CourtWork::isCollector, (n, p) -> Component.translatable("murimcraft.talk.opt.court_tax"),
            CourtWork::taxNote, CourtWork::pay));
        // The guard only checks whether the player holds today's pass.
        TalkOptions.register(TalkOption.of("court_pass", 36,
            CourtWork::isGuard, CourtWork::ask));
        AnchorPosts.register();
    }

    /**
     * Tags the mob with its role, then pins it to its post, so a tagged mob always has a home set
     * when it is a PathfinderMob.
     */
    public static void mark(Mob mob, String role) {
        mob.getPersistentData().putString(TAG, role);
        hold(mob);
    }

    /** Court NPCs stay near their post. */
    public static void hold(Mob mob) {
        // Mobs that cannot path get only the tag and no home radius.
        if (mob instanceof PathfinderMob path) {
            // The home is the block the mob stands on right now, so hold must be called after the
            // mob is placed.
            path.setHomeTo(path.blockPosition(), POST);
        }
    }

    /**
     * True for any entity with a non-empty court tag.
     */
    public static boolean holds(Entity entity) {
        return !role(entity).isEmpty();
    }

    /**
     * The player argument is unused; the option depends only on the NPC's role.
     */
    public static boolean isCollector(net.minecraft.world.entity.Mob npc, net.minecraft.server.level.ServerPlayer player) {
        return role(npc).equals(COLLECTOR);
    }

    public static boolean isGuard(net.minecraft.world.entity.Mob npc, net.minecraft.server.level.ServerPlayer player) {
        return role(npc).equals(GUARD);
    }

    /**
     * Called from the death listener: untagged entities return at once, and a tagged one is
     * dropped from LIVE before the rules check, so it is forgotten even without rules.
     */
    public static void fell(ServerLevel level, Entity entity) {
        String role = role(entity);
        if (role.isEmpty()) {
            return;
        }
        LIVE.remove(entity.getUUID());
        LivingRules rules = LivingRules.get(level.registryAccess());
        if (rules == null) {
            return;
        }
        LivingBook book = LivingBook.get(level.getServer());
        // The court record is brought to today with the rules' counts before the fall is logged,
        // and courtFell gets true for a guard and false for a collector.
        book.ensureCourt(LivingBook.day(level), rules.court().guards(), rules.court().collectors());
        book.courtFell(GUARD.equals(role));
    }

    /**
     * Each call folds, prunes or tops up the court, depending on how close the nearest player is.
     */
    private static void tick(ServerLevel level) {
        LivingRules rules = LivingRules.get(level.registryAccess());
        if (rules == null) {
            return;
        }
        BlockPos column = KaifengCourt.column(level.getServer()).orElse(null);
        // With no known column or no players in the overworld, everything live is discarded.
        if (column == null || level.players().isEmpty()) {
            if (!LIVE.isEmpty()) {
                foldAll(level);
            }
            return;
        }
        int radius = rules.court().radius();
        boolean near = false;
        for (var p : level.players()) {
            // Distance is horizontal only; with radius 32, a player 32 blocks from the column
            // centre counts as near.
            if (within(p, column, radius)) {
                near = true;
            }
        }
        if (!near) {
            if (LIVE.isEmpty()) {
                return;
            }
            boolean watched = false;
            for (var p : level.players()) {
                // The wider ring creates a gap: with radius 32, NPCs appear within 32 blocks but
                // are folded only once every player is beyond 48.
                if (within(p, column, radius + 16)) {
                    watched = true;
                }
            }
            if (!watched) {
                foldAll(level);
            }
            return;
        }
        // The column centre must itself be embodiable before any guard or collector is counted or
        // spawned.
        if (!Offscreen.embodiable(level, column.getX(), column.getZ())) {
            return;
        }
        LivingBook book = LivingBook.get(level.getServer());
        book.ensureCourt(LivingBook.day(level), rules.court().guards(), rules.court().collectors());
        int guards = 0;
        int collectors = 0;
        // Recounts the live court and prunes entries whose entity is missing from this level,
        // dead, or not a SectVillager.
        var it = LIVE.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (level.getEntity(e.getKey()) instanceof SectVillager v && v.isAlive()) {
                if (GUARD.equals(e.getValue())) {
                    guards++;
                } else {
                    collectors++;
                }
            } else {
                it.remove();
            }
        }
        int slot = 0;
        // Slots are tried from 0 on every tick, and a failed slot still advances, so at most eight
        // guards can stand; with three wanted and slot 0 not embodiable, slots 1 to 3 are used.
        while (guards < book.ledger().courtGuards() && slot < OFFSETS.length) {
            if (stand(level, column, slot, GUARD, VillageProfession.SOLDIER) != null) {
                guards++;
            }
            slot++;
        }
        // At most one collector is spawned per tick, at the column itself.
        if (collectors < book.ledger().courtCollectors()) {
            standAt(level, column.getX(), column.getZ(), COLLECTOR, VillageProfession.BANKER);
        }
    }

    private static boolean within(net.minecraft.server.level.ServerPlayer player, BlockPos column, int radius) {
        // Measured from the column block's centre: column x 100 and player x 103.5 give dx 3.
        double dx = player.getX() - (column.getX() + 0.5);
        double dz = player.getZ() - (column.getZ() + 0.5);
        return dx * dx + dz * dz <= (double) radius * radius;
    }

    private static @Nullable SectVillager stand(
        ServerLevel level, BlockPos column, int slot, String role, VillageProfession job
    ) {
        // The slot must be below OFFSETS.length; the caller's loop keeps to that.
        return standAt(level, column.getX() + OFFSETS[slot][0], column.getZ() + OFFSETS[slot][1], role, job);
    }

    private static @Nullable SectVillager standAt(
        ServerLevel level, int x, int z, String role, VillageProfession job
    ) {
        if (!Offscreen.embodiable(level, x, z)) {
            return null;
        }
        // Integer.MIN_VALUE is passed as the fallback and checked right after, so finding no
        // ground means no spawn.
        int y = Offscreen.ground(level, x, z, Integer.MIN_VALUE);
        if (y == Integer.MIN_VALUE) {
            return null;
        }
        var mob = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.EVENT);
        if (mob == null) {
            return null;
        }
        BlockPos at = new BlockPos(x, y, z);
        // Centres the mob in the block and gives it a random yaw.
        mob.snapTo(x + 0.5, y, z + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        mob.setSect(MurimAlliance.ID);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
        mob.setProfession(job);
        // Tag and home are set before the entity is added, so it never joins the world untagged.
        mark(mob, role);
        if (!level.addFreshEntity(mob)) {
            return null;
        }
        // Only recorded once the world has accepted the entity.
        LIVE.put(mob.getUUID(), role);
        return mob;
    }

    /**
     * Same as the registered system's foldAll, but working on the given level.
     */
    private static void foldAll(ServerLevel level) {
        for (UUID id : LIVE.keySet()) {
            Entity e = level.getEntity(id);
            if (e != null) {
                e.discard();
            }
        }
        LIVE.clear();
    }

    private static net.minecraft.network.chat.Component taxNote(
        net.minecraft.world.entity.Mob npc, net.minecraft.server.level.ServerPlayer player
    ) {
        LivingRules rules = LivingRules.get(player.level().registryAccess());
        // Without rules the note shows a tax of 0.
        int tax = rules == null ? 0 : rules.court().tax();
        return net.minecraft.network.chat.Component.translatable("murimcraft.living.court.note", tax);
    }

    /**
     * With a tax of 10, a player holding 7 taels is told they are short with the value 10, while
     * one holding 12 pays 10 and gets today's pass.
     */
    private static TalkOption.Reply pay(net.minecraft.world.entity.Mob npc, net.minecraft.server.level.ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return reply("murimcraft.living.court.short", 0);
        }
        LivingRules rules = LivingRules.get(level.registryAccess());
        if (rules == null) {
            return reply("murimcraft.living.court.short", 0);
        }
        long day = LivingBook.day(level);
        LivingBook book = LivingBook.get(level.getServer());
        book.ensureCourt(day, rules.court().guards(), rules.court().collectors());
        int tax = rules.court().tax();
        // The pass is checked before any money is taken, so a holder is never charged twice in one
        // day.
        if (book.ledger().hasPass(player.getUUID(), day)) {
            return reply("murimcraft.living.court.already");
        }
        if (tax > 0 && JobService.taels(player) < tax) {
            return reply("murimcraft.living.court.short", tax);
        }
        // A tax of zero or less grants the pass for free.
        if (tax > 0) {
            JobService.take(player, tax);
        }
        book.grantPass(player.getUUID(), day);
        return reply("murimcraft.living.court.paid", tax);
    }

    private static TalkOption.Reply ask(
        net.minecraft.world.entity.Mob npc, net.minecraft.server.level.ServerPlayer player
    ) {
        // Answers with "no pass" when the level is not a server level.
        if (!(player.level() instanceof ServerLevel level)) {
            return reply("murimcraft.living.court.pass_none");
        }
        long day = LivingBook.day(level);
        // Only reads the ledger; unlike pay, it does not call ensureCourt first.
        boolean held = LivingBook.get(level.getServer()).ledger().hasPass(player.getUUID(), day);
        return TalkOption.Reply.say(net.minecraft.network.chat.Component.translatable(
            held ? "murimcraft.living.court.pass_good" : "murimcraft.living.court.pass_none"));
    }

    private static TalkOption.Reply reply(String key, Object... args) {
        return TalkOption.Reply.say(net.minecraft.network.chat.Component.translatable(key, args));
    }

    private static String role(Entity entity) {
        // Untagged entities yield the empty string, which the role checks treat as "not court
        // staff".
        return entity.getPersistentData().getStringOr(TAG, "");
    }
}
