/*
 * Stages a row of frozen NPCs, each holding a different weapon or none, plus one mounted rider,
 * then drives them all from a server tick listener on a 180-tick cycle. stage refills ROW and HOME
 * in step, so entry i of one always belongs to entry i of the other. tick works out the phase from
 * game time since start: in phase 0 each walker strolls forward from its home x, at the start of
 * phases 1 and 2 it is snapped home, and those phases hold the weapon drawn, with swings added in
 * phase 2.
 */
package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.faction.FactionMobs;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * For the standing-NPC-holds-weapon review image.
 *
 * A phase clock: three seconds walking with weapons away, three seconds drawn,
 * three seconds drawn and swinging.
 */
public final class NpcArmsCapture {
    public static final String ID = "npc_held_weapons";

    /**
     * At 20 ticks a second this is 3 s, so one full cycle of three phases takes 180 ticks.
     */
    private static final int PHASE = 60; // 3 s each of: peace, drawn, aim

    private static final double Z = 3.0;
    private static final float YAW = 35f;

    private static final List<Mob> ROW = new ArrayList<>();
    /**
     * NaN marks an entry that is never moved by tick.
     */
    private static final List<Double> HOME = new ArrayList<>(); // x each one was placed at
    private static boolean listening;
    private static long start;

    private NpcArmsCapture() {
    }

    static void stage(ServerLevel level, int floor) {
        ROW.clear();
        HOME.clear();
        Identifier hua = id("mount_hua");

        add(level, floor, sv(level, hua, true), new ItemStack((ItemLike) MurimItems.MOUNT_HUA_JIAN.get()), -3.75);
        add(level, floor, sv(level, hua, true), new ItemStack((ItemLike) MurimItems.DAO.get()), -2.25);
        add(level, floor, sv(level, hua, true), new ItemStack((ItemLike) MurimItems.QIANG.get()), -0.75);
        add(level, floor,
                FactionMobs.GREEN_FOREST_BANDIT.get().create(level, EntitySpawnReason.COMMAND),
                new ItemStack((ItemLike) MurimItems.DAO.get()), 0.75);
        add(level, floor, sv(level, id("heavenly_demon"), true),
                new ItemStack((ItemLike) MurimItems.HEAVENLY_DEMON_DAO.get()), 2.25);
        // A body with no weapon in it, on purpose.
        add(level, floor, sv(level, id("shaolin"), true), ItemStack.EMPTY, 3.75);
        add(level, floor, sv(level, hua, true), new ItemStack(Items.BOW), 5.25);

        // A mounted warrior, placed in front of the row.
        Horse horse = EntityTypes.HORSE.create(level, EntitySpawnReason.COMMAND);
        SectVillager rider = sv(level, hua, true);
        // If either entity fails to create, the rider is left out entirely and adds nothing to ROW
        // or HOME.
        if (horse != null && rider != null) {
            horse.snapTo(-1.5, floor, -1, YAW, 0);
            horse.setYBodyRot(YAW);
            horse.setNoAi(true);
            horse.setTamed(true);
            level.addFreshEntity(horse);
            rider.snapTo(-1.5, floor, -1, YAW, 0);
            rider.setNoAi(true);
            level.addFreshEntity(rider);
            // Both entities are in the level before the rider mounts.
            rider.startRiding(horse, true, false);
            rider.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack((ItemLike) MurimItems.MOUNT_HUA_JIAN.get()));
            ROW.add(rider);
            HOME.add(Double.NaN); // it never walks
        }

        // Reset on every stage so a restaged row starts again in phase 0.
        start = level.getGameTime();
        // The lists are static, so one listener is enough: a later stage replaces what the
        // existing listener drives.
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener(NpcArmsCapture::tick);
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    private static SectVillager sv(ServerLevel level, Identifier sect, boolean warrior) {
        SectVillager v = (warrior ? MurimVillages.WARRIOR : MurimVillages.VILLAGER)
                .get().create(level, EntitySpawnReason.COMMAND);
        // A null here reaches add, which skips it, so no HOME entry is added.
        if (v == null) return null;
        v.setSect(sect);
        if (warrior) v.setProfession(VillageProfession.SOLDIER);
        return v;
    }

    private static void add(ServerLevel level, int floor, Mob mob, ItemStack item, double x) {
        // Skipped mobs add nothing to either list, which keeps ROW and HOME aligned.
        if (mob == null) return;
        // Statue, not sentry: with AI on each one would turn away and the row
        // would never line up.
        mob.setNoAi(true);
        mob.setPersistenceRequired();
        mob.snapTo(x, floor, Z, YAW, 0);
        mob.setYHeadRot(YAW);
        mob.setYBodyRot(YAW);
        level.addFreshEntity(mob);
        mob.setItemInHand(InteractionHand.MAIN_HAND, item);
        ROW.add(mob);
        HOME.add(x);
    }

    private static void tick(ServerTickEvent.Post event) {
        if (ROW.isEmpty()) return;
        // Only the first mob is checked; once it is removed, the whole row stops updating.
        Mob first = ROW.getFirst();
        if (!(first.level() instanceof ServerLevel level) || first.isRemoved()) return;
        long t = level.getGameTime() - start;
        // For example t = 130 gives phase (130 / 60) % 3 = 2 and in = 10.
        int phase = (int) ((t / PHASE) % 3);
        int in = (int) (t % PHASE);

        for (int i = 0; i < ROW.size(); i++) {
            Mob m = ROW.get(i);
            if (!m.isAlive()) continue;
            double home = HOME.get(i);

            if (phase == 0 && !Double.isNaN(home)) {
                // Stroll along the axis it faces.
                double dz = in * 0.035;
                // With YAW = 35, sin(-35°) is about -0.57 and cos(35°) about 0.82, so the mob
                // drifts toward -x and +z; at in = 59 that is roughly x - 1.18, z + 1.69.
                double dx = Math.sin(Math.toRadians(-YAW)) * dz;
                m.snapTo(home + dx, m.getY(), Z + Math.cos(Math.toRadians(YAW)) * dz, YAW, 0);
            } else if (in == 0 && !Double.isNaN(home)) {
                // Runs on the first tick of phases 1 and 2, pulling walkers back from wherever
                // phase 0 left them.
                m.snapTo(home, m.getY(), Z, YAW, 0);
            }
            m.setYHeadRot(YAW);
            m.setYBodyRot(YAW);

            boolean drawn = phase != 0;
            if (m instanceof SectVillager v) {
                // Re-asserted every tick so the draw never runs out.
                if (drawn) v.drawWeapon(5);
            } else {
                // Other mobs show the drawn pose while aggressive.
                m.setAggressive(drawn);
            }

            // Swing the held weapon the same way a real strike does.
            if (phase == 2 && in % 15 == 0) {
                // in % 15 == 0 fires at in = 0, 15, 30 and 45, giving four swings per phase 2.
                m.swing(InteractionHand.MAIN_HAND, m.getMainHandItem().getAttackAnimation(), false);
            }
        }
    }
}
