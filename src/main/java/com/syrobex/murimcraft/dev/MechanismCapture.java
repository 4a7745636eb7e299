/*
 * Stages mechanism captures by capture id. arm equips or places what the id needs and fires the
 * first effect, and tick repeats it on a fixed beat until 400 game ticks have passed, then clears
 * the id. Three ids are handled: a repeater mechanism case firing a fan of bolts, three armed
 * traps with particles, and a needle box mode throwing needles. Any other id starts the timer but
 * does nothing. Positions are fixed world coordinates tied to the floor height.
 */
package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.tang.MechanismKit;
import com.syrobex.murimcraft.tang.MechanismShot;
import com.syrobex.murimcraft.tang.MechanismState;
import com.syrobex.murimcraft.tang.TangTrapBlockEntity;
import com.syrobex.murimcraft.tang.TangTraps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Dev staging for mechanism reference captures: equips the player, fires shots and
 * places traps, then repeats the effects while armed.
 */
public final class MechanismCapture {
    private static String id = "";
    private static long until;
    private static int floor;

    private MechanismCapture() {}

    public static void arm(ServerLevel level, ServerPlayer player, String capture, int floor) {
        id = capture;
        until = level.getGameTime() + 400;
        MechanismCapture.floor = floor;
        // The case is set to repeater mode from its fresh state and placed in the main hand, and
        // 64 bolts are added to the inventory.
        if (capture.equals("tang_mechanism_case")) {
            ItemStack stack = new ItemStack((ItemLike) MurimItems.MECHANISM_CASE.get());
            MechanismKit.setState(stack,
                    MechanismState.FRESH.withMode(MechanismState.Mode.REPEATER));
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            player.getInventory().add(new ItemStack((ItemLike) MurimItems.MECHANISM_BOLT.get(), 64));
            fan(level, player, floor);
        } else if (capture.equals("tang_traps")) {
            // Two needle traps and a claw trap in a row, armed at once.
            for (int i = 0; i < 3; i++) {
                // Traps sit at x -2, 0 and 2 on row z 8. A trap is armed only if placing it
                // succeeded.
                BlockPos pos = new BlockPos(i * 2 - 2, floor, 8);
                TangTrapBlockEntity.Kind kind =
                        i == 2 ? TangTrapBlockEntity.Kind.CLAW : TangTrapBlockEntity.Kind.NEEDLE;
                if (TangTraps.place(player, pos, kind, -1)) TangTraps.armNow(level, pos);
            }
            TangTraps.sync(player);
            shimmer(level, floor);
        } else if (capture.equals("tang_needle_box")) {
            ItemStack stack = new ItemStack((ItemLike) MurimItems.MECHANISM_CASE.get());
            MechanismKit.setState(stack, MechanismState.FRESH
                    .withMode(MechanismState.Mode.NEEDLE_BOX).withBoxes(8));
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            // Yaw 180 and pitch 8 face north and slightly down. fan and needles set the same
            // angles again on every burst.
            player.setYRot(180.0F);
            player.setXRot(8.0F);
            needles(level, player, floor);
        }
    }

    public static void tick(MinecraftServer server) {
        if (id.isEmpty()) return;
        ServerLevel level = server.overworld();
        if (level.getGameTime() > until) { id = ""; return; }
        ServerPlayer p = null;
        // The last player in the server list is the one the effects use. With no players the tick
        // skips its effects, but the deadline still applies.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) p = player;
        if (p == null) return;
        // Bolts fire every 10 ticks, needles every 20, and trap sync with particles every 10.
        if (id.equals("tang_mechanism_case") && level.getGameTime() % 10 == 0) {
            fan(level, p, floor);
        }
        if (id.equals("tang_needle_box") && level.getGameTime() % 20 == 0) {
            needles(level, p, floor);
        }
        if (id.equals("tang_traps") && level.getGameTime() % 10 == 0) {
            TangTraps.sync(p);
            shimmer(level, floor);
        }
    }

    private static void fan(ServerLevel level, ServerPlayer p, int floor) {
        p.setYRot(180.0F);
        p.setXRot(8.0F);
        double y = floor + 3.6;
        // Seven bolts start at x -5, stacked 0.12 apart around floor plus 3.6, and fly along +x
        // with a slight lean toward -z. Ten particle puffs mark the line, 0.9 apart.
        for (int i = -3; i <= 3; i++) {
            MechanismShot shot = new MechanismShot(level, p,
                    new ItemStack((ItemLike) MurimItems.MECHANISM_BOLT.get())).damage(1.0F);
            shot.setPos(-5.0, y + i * 0.12, 9.0);
            shot.shoot(1.0, 0.0, -0.05, 0.5F, 0.0F);
            level.addFreshEntity(shot);
        }
        for (int s = 0; s < 10; s++) {
            level.sendParticles(ParticleTypes.END_ROD, -5.0 + s * 0.9, y, 9.0,
                    2, 0.05, 0.08, 0.05, 0.01);
        }
    }

    private static void needles(ServerLevel level, ServerPlayer p, int floor) {
        p.setYRot(180.0F);
        p.setXRot(8.0F);
        // Thirteen needles are spread 0.45 apart from x -2.7 to 2.7 at floor plus 4.4, aimed
        // toward +z and downward.
        for (int i = -6; i <= 6; i++) {
            MechanismShot shot = new MechanismShot(level, p,
                    new ItemStack((ItemLike) MurimItems.THROWING_NEEDLE.get())).needle().damage(1.0F);
            shot.setPos(i * 0.45, floor + 4.4, 7.0);
            shot.shoot(0.0, -0.15, 0.35, 0.35F, 0.0F);
            level.addFreshEntity(shot);
            level.sendParticles(ParticleTypes.END_ROD, i * 0.45, floor + 4.6, 7.0,
                    1, 0.02, 0.15, 0.02, 0.01);
        }
    }

    private static void shimmer(ServerLevel level, int floor) {
        for (int i = 0; i < 3; i++) {
            // Particles sit at the centre of each trap block placed by arm, with enchant particles
            // over the claw trap at i 2.
            double x = i * 2 - 2 + 0.5;
            SimpleParticleType particle = i == 2 ? ParticleTypes.ENCHANT : ParticleTypes.END_ROD;
            level.sendParticles(particle, x, floor + 1.3, 8.5,
                    6, 0.15, 0.35, 0.15, 0.02);
        }
    }
}
