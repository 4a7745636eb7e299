package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.combat.chain.AttackChains;
import com.syrobex.murimcraft.faction.FactionMobs;
import com.syrobex.murimcraft.site.MurimSites;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The whole weapon set on held NPCs, one row per weapon.
 *
 * Every NPC is frozen; the row nearest the first player is the one on stage,
 * and only that row is re-seated and swings.
 */
public final class NpcWeaponsCapture {
    public static final String ID = "npc_weapons";

    // Ticks between re-seats (and swings) of the row on stage.
    static final int EVERY = 16;

    public static final int PER = 24;
    public static final List<String> WEAPONS = List.of(
            "jian", "dao", "qiang",
            "monk_staff", "iron_fan", "divine_mace:eight_edges", "iron_gauntlets",
            "throwing_dagger", "gan_jiang", "divine_saber:crescent", "minecraft:trident");
    static final String[] KINDS = { "villager", "illager", "master", "player", "bandit", "rider" };

    private static final double GX = 16.0, Z = 0.5, DX = 1.9;

    private static final List<List<Mob>> GROUPS = new ArrayList<>();
    // Where each one was placed; the row on stage is put back there every EVERY ticks.
    private static final List<List<double[]>> HOMES = new ArrayList<>();
    private static float yaw;
    // Which row is on stage right now, and when it took the stage.
    private static int active = -1;
    private static long arrived;
    private static boolean listening;

    private NpcWeaponsCapture() {}

    public static boolean is(String id) {
        return id.equals(ID) || id.startsWith(ID + "+");
    }

    static String view(String id) {
        int plus = id.indexOf('+');
        return plus < 0 ? "front" : id.substring(plus + 1);
    }

    static float yaw(String id) {
        return switch (view(id)) {
            case "side" -> -90f;
            case "three" -> -40f;
            default -> 0f;
        };
    }

    static double groupX(int g) {
        // Rows are centred on x = 0: with 11 weapons, row 0 sits at -80 and row 10 at +80, 16
        // blocks apart.
        return (g - (WEAPONS.size() - 1) / 2.0) * GX;
    }

    // Camera in front of the row shown at this frame, PER frames per weapon.
    public static double[] camera(String id, int frame) {
        // The frame is clamped, so frames past the last weapon keep the camera on row 10 and
        // negative frames stay on row 0.
        int g = Math.min(WEAPONS.size() - 1, Math.max(0, frame / PER));
        return new double[] { groupX(g) + 0.2, 1.75, Z + 5.6, 180, 5 };
    }

    public static int group(int frame) {
        return Math.min(WEAPONS.size() - 1, Math.max(0, frame / PER));
    }

    public static String weapon(int g) {
        return WEAPONS.get(g);
    }

    static void stage(ServerLevel level, int floor, String id) {
        // Movement checks are turned off for the level, likely so held players are not pulled
        // back, and this is left as is after staging.
        level.getGameRules().set(GameRules.PLAYER_MOVEMENT_CHECK, false, level.getServer());
        GROUPS.clear();
        HOMES.clear();
        active = -1;
        yaw = yaw(id);

        for (int g = 0; g < WEAPONS.size(); g++) {
            List<Mob> row = new ArrayList<>();
            List<double[]> homes = new ArrayList<>();
            for (int k = 0; k < KINDS.length; k++) {
                // Six kinds spread 1.9 apart around the row centre, from -4.75 to +4.75, well
                // inside the 16-block gap.
                double x = groupX(g) + (k - (KINDS.length - 1) / 2.0) * DX;
                Mob m = make(level, KINDS[k], floor, x);
                // A failed spawn is skipped, so a row can hold fewer than six mobs and HOMES keeps
                // the same indexes.
                if (m == null) continue;
                ItemStack w = WeaponModelCapture.stackOf(WEAPONS.get(g));
                m.setItemInHand(InteractionHand.MAIN_HAND, w);
                // Name every body so a wrong weapon reads as data, not a mystery.
                m.setCustomName(Component.literal(KINDS[k] + " / " + WEAPONS.get(g).replace("divine_", "")));
                m.setCustomNameVisible(true);
                row.add(m);
                // Homes are stored from the entity's own position after snapTo, so they match
                // exactly where it was placed.
                homes.add(new double[] { m.getX(), m.getY(), m.getZ() });
            }
            GROUPS.add(row);
            HOMES.add(homes);
        }
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener(NpcWeaponsCapture::tick);
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    private static Mob make(ServerLevel level, String kind, int floor, double x) {
        Mob m = switch (kind) {
            // A Heavenly Demon warrior stands in for an enemy attacker.
            case "illager" -> warrior(level, id("heavenly_demon"));
            case "master" -> {
                SectMaster s = MurimSites.SECT_MASTER.get().create(level, EntitySpawnReason.COMMAND);
                if (s != null) s.setup(id("wudang"), true);
                yield s;
            }
            // A warrior with the alliance leader rank stands in for a player.
            case "player" -> {
                SectVillager v = warrior(level, id("mount_hua"));
                if (v != null) v.setRank("alliance_leader");
                yield v;
            }
            case "bandit" -> FactionMobs.GREEN_FOREST_BANDIT.get()
                    .create(level, EntitySpawnReason.COMMAND);
            default -> warrior(level, id("mount_hua"));
        };
        if (m == null) return null;
        // A statue, not a sentry: with AI on each one would turn away and the
        // rows would never line up.
        m.setNoAi(true);
        m.setSilent(true);
        m.setPersistenceRequired();
        m.setPermanentlyInvulnerable(true);
        m.snapTo(x, floor, Z, yaw, 0);
        m.setYHeadRot(yaw);
        m.setYBodyRot(yaw);
        level.addFreshEntity(m);

        // The rider is added first and then mounted, so startRiding moves it onto the horse; its
        // home stays the standing spot.
        if (kind.equals("rider")) {
            Horse horse = EntityTypes.HORSE.create(level, EntitySpawnReason.COMMAND);
            if (horse != null) {
                horse.snapTo(x, floor, Z, yaw, 0);
                horse.setYBodyRot(yaw);
                horse.setNoAi(true);
                horse.setTamed(true);
                horse.setSilent(true);
                horse.setPermanentlyInvulnerable(true);
                level.addFreshEntity(horse);
                m.startRiding(horse, true, false);
            }
        }
        return m;
    }

    private static SectVillager warrior(ServerLevel level, Identifier sect) {
        SectVillager v = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.COMMAND);
        if (v == null) return null;
        v.setSect(sect);
        v.setProfession(VillageProfession.SOLDIER);
        return v;
    }

    private static void tick(ServerTickEvent.Post event) {
        // Only the first mob of the first row is checked for level and removal; if it goes, every
        // row stops.
        if (GROUPS.isEmpty() || GROUPS.getFirst().isEmpty()) return;
        Mob first = GROUPS.getFirst().getFirst();
        if (!(first.level() instanceof ServerLevel level) || first.isRemoved()) return;

        // The row on stage is the one the first player stands closest to, within 8 blocks.
        ServerPlayer camera = level.players().isEmpty() ? null : level.players().getFirst();
        int at = -1;
        if (camera != null) {
            double best = Double.MAX_VALUE;
            for (int g = 0; g < GROUPS.size(); g++) {
                double d = Math.abs(camera.getX() - groupX(g));
                // The nearest row only wins within 8 blocks, half the 16-block gap, so between
                // rows no row is on stage and active becomes -1.
                if (d < best && d < 8) {
                    best = d;
                    at = g;
                }
            }
        }
        long now = level.getGameTime();
        // Changing rows resets arrived, so the new row re-seats at once, t = 0, and swings at t =
        // 2.
        if (at != active) {
            active = at;
            arrived = now;
        }

        for (int g = 0; g < GROUPS.size(); g++) {
            List<Mob> row = GROUPS.get(g);
            for (int i = 0; i < row.size(); i++) {
                Mob m = row.get(i);
                if (!m.isAlive()) continue;
                // Every mob is kept drawn every tick, not only the row on stage, so passing rows
                // already show their weapons.
                if (m instanceof SectVillager v) v.drawWeapon(40); else m.setAggressive(true);

                long t = now - arrived;
                // Passengers are never re-seated, since snapping them would pull them off their
                // horse's seat.
                if (g == active && t % EVERY == 0 && !m.isPassenger()) {
                    double[] h = HOMES.get(g).get(i);
                    m.snapTo(h[0], h[1], h[2], yaw, 0);
                    m.setDeltaMovement(Vec3.ZERO);
                }
                m.setYHeadRot(yaw);
                m.setYBodyRot(yaw);
                // Swing once per cycle, two ticks after the re-seat.
                if (g == active && t % EVERY == 2 && !AttackChains.airSwing(m)) {
                    m.swing(InteractionHand.MAIN_HAND, m.getMainHandItem().getAttackAnimation(), true);
                }
            }
        }
    }
}
