/*
 * Stages one Tang capture at a time. arm discards whatever the previous capture left behind,
 * records the capture id and an expiry 400 game ticks ahead, and spawns the scene's entities into
 * STOOD or BEASTS. tick does nothing while the id is empty. Once overworld time passes the expiry
 * it clears everything; until then it puffs a particle at the elder in the council scene. The id,
 * expiry and both lists are static state shared by these methods.
 */
package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.entity.GoldSerpent;
import com.syrobex.murimcraft.entity.MurimEntities;
import com.syrobex.murimcraft.site.MurimSites;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.tang.TangClan;
import com.syrobex.murimcraft.tang.TangCorps;
import com.syrobex.murimcraft.tang.TangRivals;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;

/** Tang capture staging; staged entities are removed 400 ticks after arming. */
public final class TangCapture {
    /**
     * Empty means nothing is staged, and tick returns at once.
     */
    private static String id = "";
    private static long until;
    private static int floor;
    private static final int STAND_Z = 9;
    private static final double ELDER_Z = 12.5;
    private static final double RANKS_Z = 11.5;
    private static final double RANKS_STEP = 1.15;
    /**
     * Staged entities kept so clear can discard them; the elder scene relies on its elder being
     * the first entry.
     */
    private static final List<SectVillager> STOOD = new ArrayList<>();
    private static final List<Entity> BEASTS = new ArrayList<>();

    private TangCapture() { }

    public static void arm(ServerLevel level, ServerPlayer player, String capture, int floor) {
        // Clearing first makes re-arming discard the previous scene's entities before new ones
        // spawn.
        clear();
        id = capture;
        until = level.getGameTime() + 400L;
        TangCapture.floor = floor;
        player.setYRot(180f);
        player.setXRot(6f);

        if (capture.equals("tang_corps")) {
            // Three white_tiger soldiers stand at x -3 and two hidden_sword soldiers at x 2, all
            // on z 9; the loop freezes them and turns them to yaw 0.
            STOOD.addAll(TangCorps.summon(level, new BlockPos(-3, floor, STAND_Z), "white_tiger", 3));
            STOOD.addAll(TangCorps.summon(level, new BlockPos(2, floor, STAND_Z), "hidden_sword", 2));
            for (SectVillager soldier : STOOD) {
                soldier.setNoAi(true);
                soldier.setYRot(0f);
                soldier.setYHeadRot(0f);
            }
        } else if (capture.equals("tang_elder_council")) {
            SectVillager elder = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.EVENT);
            // Returning here leaves id and until set with nothing staged, so tick only counts down
            // to the expiry.
            if (elder == null) return;
            elder.setSect(TangClan.SECT);
            elder.setCityRole("tang_plotter");
            TangCorps.armBoss(elder, player);
            elder.setNoAi(true);
            elder.snapTo(0.5, floor, ELDER_Z, 0f, 0f);
            elder.setYHeadRot(0f);
            level.addFreshEntity(elder);
            STOOD.add(elder);
        } else if (capture.equals("tang_ranks") || capture.equals("tang_ranks_thunderbolt")) {
            boolean lei = capture.endsWith("_thunderbolt");
            Identifier sect = lei ? TangRivals.THUNDER : TangClan.SECT;
            String[] looks = lei
                ? new String[] {"disciple", "warrior", "lei_master", "villager"}
                : new String[] {"disciple", "warrior", "master", "villager", "white_tiger", "hidden_sword", "plotter"};
            for (int i = 0; i < looks.length; i++) {
                // Places the row centred on x 0.5, RANKS_STEP apart. With seven looks, i=0 lands
                // at 0.5 - 3 × 1.15 = -2.95 and i=6 at 3.95.
                double x = 0.5 + (i - (looks.length - 1) / 2.0) * RANKS_STEP;
                // Disciple and master come from SectMaster, with the flag set only for master;
                // villager uses VILLAGER, and every other look uses WARRIOR.
                Mob mob = switch (looks[i]) {
                    case "disciple", "master" -> {
                        SectMaster m = MurimSites.SECT_MASTER.get().create(level, EntitySpawnReason.EVENT);
                        if (m != null) m.setup(sect, looks[i].equals("master"));
                        yield m;
                    }
                    case "villager" -> MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.EVENT);
                    default -> MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.EVENT);
                };
                // A mob that fails to spawn leaves an empty slot in the row; the other positions
                // stay put.
                if (mob == null) continue;
                // Only SectVillager instances receive sect, rank and city role here; SectMaster
                // gets its sect through setup.
                if (mob instanceof SectVillager v) {
                    v.setSect(sect);
                    if (looks[i].equals("lei_master")) v.setCityRole("lei_zhen");
                    if (looks[i].equals("white_tiger") || looks[i].equals("hidden_sword")) v.setRank(looks[i]);
                    if (looks[i].equals("plotter")) v.setCityRole("tang_plotter");
                }
                mob.setNoAi(true);
                mob.snapTo(x, floor, RANKS_Z, 0f, 0f);
                mob.setYHeadRot(0f);
                mob.setYBodyRot(0f);
                level.addFreshEntity(mob);
                // Rank figures go into BEASTS, not STOOD, so tick's elder check never touches
                // them.
                BEASTS.add(mob);
            }
        } else if (capture.equals("tang_gold_serpent")) {
            for (int i = 0; i < 2; i++) {
                GoldSerpent snake = MurimEntities.GOLD_SERPENT.get().create(level, EntitySpawnReason.EVENT);
                // If the second serpent fails, the first one stays staged.
                if (snake == null) return;
                // The first serpent stands at (-1.2, 7.5) facing yaw 40 with AI off; the second
                // stands at (1.4, 9.0) facing yaw 130 and keeps its AI.
                snake.snapTo(-1.2 + i * 2.6, floor, 7.5 + i * 1.5, 40f + i * 90f, 0f);
                snake.setNoAi(i == 0);
                level.addFreshEntity(snake);
                BEASTS.add(snake);
            }
        }
    }

    public static void tick(MinecraftServer server) {
        if (id.isEmpty()) return;
        ServerLevel level = server.overworld();
        // Expiry is measured on overworld time; clear resets id, so later ticks stop at the
        // empty-id check.
        if (level.getGameTime() > until) {
            clear();
            return;
        }

        // Every 10 ticks, one sneeze particle appears beside the elder at about head height.
        if (id.equals("tang_elder_council") && !STOOD.isEmpty() && level.getGameTime() % 10L == 0L) {
            SectVillager elder = STOOD.getFirst();
            level.sendParticles(ParticleTypes.SNEEZE,
                elder.getX() - 0.35, elder.getY() + 1.05, elder.getZ() + 0.15,
                1, 0.02, 0.04, 0.02, 0.0);
        }
    }

    private static void clear() {
        for (SectVillager soldier : STOOD) {
            // Only living entities are discarded, but both lists are emptied either way.
            if (soldier.isAlive()) soldier.discard();
        }
        STOOD.clear();
        for (Entity beast : BEASTS) {
            if (beast.isAlive()) beast.discard();
        }
        BEASTS.clear();
        id = "";
    }
}
