package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Capture cases that show a technique being cast, over and over.
 *
 * A single warrior stands on a fixed square facing one way and casts the
 * case's art every 40 ticks, so every cast can be filmed from the same place.
 */
final class MotionLookCapture {

    static final String PREFIX = "mlook_";

    // The square every caster stands on.
    static final double X = -2.5, Z = 0.5;

    private record Case(String sect, int realm, String art, String rank) {
        Case(String sect, int realm, String art) { this(sect, realm, art, ""); }
    }

    private static @Nullable SectVillager caster;
    private static @Nullable Case current;
    private static int floorY;

    // Game tick the case was staged at; the cast cycle counts from here.
    private static long stageTick;
    private static boolean listening;

    private MotionLookCapture() {}

    static boolean is(String id) { return id.startsWith(PREFIX); }

    private static Identifier mod(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    // The case name is the part between the prefix and an optional "+view".
    private static String name(String id) {
        // An id with no "+" gives the whole rest, so "mlook_spin" and "mlook_spin+top" both name
        // "spin".
        String rest = id.substring(PREFIX.length());
        int plus = rest.indexOf('+');
        return plus < 0 ? rest : rest.substring(0, plus);
    }

    private static Case of(String id) {
        return switch (name(id)) {
            case "hua2" -> new Case("mount_hua", 2, "hua_plum_blossom_sword");
            case "wudang" -> new Case("wudang", 3, "wudang_taiji_sword");
            case "cult" -> new Case("heavenly_demon", 3, "demonic_blood_blade");
            case "spin" -> new Case("heavenly_demon", 4, "spin_lunge");
            case "spinhua" -> new Case("mount_hua", 4, "spin_lunge");
            case "lunge4" -> new Case("heavenly_demon", 4, "demonic_shadow_fang");
            // Spin Lunge with the Heavenly Demon rank set on the caster.
            case "spinplayer" -> new Case("heavenly_demon", 4, "spin_lunge", "heavenly_demon");
            // Any unknown name falls back to the Mount Hua realm 3 case rather than failing.
            default -> new Case("mount_hua", 3, "hua_plum_blossom_sword");
        };
    }

    static void stage(ServerLevel level, int floor, String id) {
        Case c = of(id);
        current = c;
        floorY = floor;
        stageTick = level.getGameTime();

        SectVillager v = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.COMMAND);
        // If the warrior cannot be created nothing is spawned, but current and stageTick are
        // already set, so tick finds no caster and does nothing.
        if (v == null) return;
        v.setSect(mod(c.sect()));
        v.setProfession(VillageProfession.SOLDIER);
        if (!c.rank().isEmpty()) v.setRank(c.rank());
        v.setPersistenceRequired();
        v.setSilent(true);

        home(v);
        level.addFreshEntity(v);
        // Free will is removed only after the entity is added, with its home already set, so it
        // starts on the square.
        v.removeFreeWill();
        v.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack((ItemLike) MurimItems.JIAN.get()));
        v.setAggressive(true);

        // Realm, qi and sect go on the attachment and not only the entity, since the cast reads
        // them from there; 200 qi is refilled before each cast.
        MurimAttachments.update(v, a -> a
                .withRealm(c.realm())
                .withInnerQi(200).withQi(200)
                .withSect(Optional.of(mod(c.sect()))));

        caster = v;

        // The listener is registered only once; staging again replaces the caster and case, which
        // the one listener then reads.
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener(MotionLookCapture::tick);
        }
    }

    private static void home(SectVillager v) {
        v.snapTo(X, floorY, Z, -90, 0);
        v.setYHeadRot(-90);
        v.setYBodyRot(-90);
        v.setDeltaMovement(Vec3.ZERO);
    }

    private static void tick(ServerTickEvent.Post event) {
        SectVillager v = caster;
        Case c = current;
        if (v == null || c == null || v.isRemoved()
                || !(v.level() instanceof ServerLevel level)) return;

        // 40-tick cycle: back to the square at 0, facing held until 30, cast at 2.
        long t = Math.floorMod(level.getGameTime() - stageTick, 40);
        if (t == 0) {
            home(v);
        }
        // Yaw and pitch are forced for the first 30 ticks so the cast at tick 2 always leaves
        // facing -90; from 30 to 39 the caster may turn before the reset at 0.
        if (t < 30) {
            v.setYHeadRot(-90);
            v.setYBodyRot(-90);
            v.setYRot(-90);
            v.setXRot(0);
        }
        if (t == 2) {
            v.setAggressive(true);
            // Refill qi before every cast.
            MurimAttachments.update(v, a -> a.withQi(200));
            TechniqueCaster.Result r = TechniqueCaster.cast(
                    level, v, mod(c.art()), TechniqueCaster.Options.ADMIN);
            Murimcraft.LOGGER.info("MURIM_MLOOK cast {} realm {} -> {} tick {} at {} yaw {}",
                    c.art(), c.realm(), r, level.getGameTime(), v.position(), v.getYRot());
        }
    }

    // Camera for the "+view" suffix: x, y, z, pitch, yaw. Defaults to "side".
    static double[] camera(String id) {
        // This finds the first "+" in the whole id, the same one name() splits on, since the
        // prefix has no "+".
        int plus = id.indexOf('+');
        String view = plus < 0 ? "side" : id.substring(plus + 1);
        return switch (view) {
            case "top" -> new double[] { -1.0, 0.5, 7.5, 89, 180 };
            case "back" -> new double[] { -7.0, 0.5, Z + 1.5, 10, -90 };
            case "front" -> new double[] { 4.5, 0.5, Z + 1.2, 8, 90 };
            case "three" -> new double[] { X + 5, 5.5, Z + 2.1, 18, 150 };
            default -> new double[] { -1.0, 6.0, Z + 1.2, 6, 180 };
        };
    }
}
