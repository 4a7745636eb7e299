package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.item.MurimItems;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.ItemStack;

/**
 * The pose matrix: a row of mannequins holding the weapon of a pose class, one capture per pose of that class.
 * Capture ids look like {@code pose_<class>} with an optional {@code +suffix}.
 */
public final class PoseCapture {
    /**
     * Capture ids start with this; is() and cls() both rely on it, and cls() strips exactly its
     * length.
     */
    public static final String PREFIX = "pose_";

    /** Name prefix of the staged mannequins, followed by the column index. */
    public static final String PIN = "pose_pin:";

    /** Mannequins per row. */
    public static final int COLUMNS = 4;

    /**
     * Not read by any code in this class.
     */
    public static final int VIEWS = 5;

    /** The plain standing pose. */
    public static final String REST = "rest";

    /** Mannequin x positions, one per column. */
    static final double[] XS = {-2.7, -0.9, 0.9, 2.7};
    /**
     * Shared z of every mannequin; top() centers its view on the same value.
     */
    static final double Z = 0.5;

    private PoseCapture() {}

    /**
     * Case-sensitive prefix test; a null id throws.
     */
    public static boolean is(String id) {
        return id.startsWith(PREFIX);
    }

    /** The weapon class a pose id expresses itself with — the part before {@code +}. */
    public static String cls(String id) {
        // Assumes is(id) holds; an id shorter than the prefix throws. "pose_fist+b" gives rest
        // "fist+b".
        String rest = id.substring(PREFIX.length());
        int plus = rest.indexOf('+');
        // "pose_fist+b" gives "fist", "pose_dao" gives "dao"; only the first '+' splits, so later
        // ones stay in the dropped suffix.
        return plus < 0 ? rest : rest.substring(0, plus);
    }

    /** The poses captured for a weapon class; unknown classes fall back to the sword set. */
    public static List<String> poses(String cls) {
        // The class name must match one of these cases exactly; anything else, including "" or a
        // typo, silently gets the default sword poses.
        return switch (cls) {
            case "dao" -> List.of("saber/pi", "saber/sao", "saber/chantou", "saber/lunge", "saber/spin");
            case "fist" -> List.of("hand/chongquan", "hand/zhang", "hand/zhou", "hand/kao", "hand/lunge", "hand/spin");
            case "qiang" -> List.of("spear/lan", "spear/na", "spear/zha", "spear/lunge", "spear/spin");
            case "staff" -> List.of("staff/lunge", "staff/spin");
            case "mace" -> List.of("default/lunge", "default/spin");
            case "trident" -> List.of("trident/lunge", "trident/spin");
            case "fan" -> List.of(REST, "fan/lunge", "fan/spin");
            // Each mannequin holds a different item of the class, so only the rest pose is shown.
            case "short", "hidden" -> List.of(REST);
            case "jian_taiji" -> List.of("sword/taiji/mo", "sword/taiji/dai");
            case "jian_plum" -> List.of("sword/plum/ban_r", "sword/plum/ban_l", "sword/plum/xin");
            case "jian_thunder" -> List.of("sword/thunder/ci", "sword/thunder/beng");
            case "jian_pine" -> List.of("sword/pine_wind/jie", "sword/pine_wind/chou", "sword/pine_wind/zhan");
            default -> List.of("sword/ci", "sword/liao", "sword/pi", "sword/lunge", "sword/spin");
        };
    }

    /**
     * Spawns COLUMNS mannequins along XS at height floor. XS must have at least COLUMNS entries,
     * and each variants array must too, or the loop throws.
     */
    static void stage(ServerLevel level, int floor, String id) {
        ItemStack weapon = ChainCapture.weapon(cls(id));
        // Only "short" and "hidden" show a different item per column; for them weapon is fetched
        // but unused.
        ItemStack[] variants = switch (cls(id)) {
            case "short" -> new ItemStack[] {
                new ItemStack(MurimItems.IRON_GAUNTLETS.get()),
                new ItemStack(MurimItems.METEOR_HAMMER.get()),
                new ItemStack(MurimItems.ROPE_DART.get()),
                new ItemStack(MurimItems.IRON_FAN.get()) };
            case "hidden" -> new ItemStack[] {
                new ItemStack(MurimItems.THROWING_NEEDLE.get()),
                new ItemStack(MurimItems.THROWING_DAGGER.get()),
                new ItemStack(MurimItems.IRON_PELLET.get()),
                new ItemStack(MurimItems.SMOKE_BOMB.get()) };
            default -> null;
        };
        for (int c = 0; c < COLUMNS; c++) {
            var m = Mannequin.create(EntityTypes.MANNEQUIN, level);
            // Yaw and pitch 0 for body and head, so all four face the same way toward the camera.
            m.snapTo(XS[c], floor, Z, 0, 0);
            m.setYHeadRot(0);
            m.setYBodyRot(0);
            m.setSilent(true);
            // Without this the figures would fall from the floor height they were placed at.
            m.setNoGravity(true);
            m.setCustomName(Component.literal(PIN + c));
            m.setCustomNameVisible(false);
            level.addFreshEntity(m);
            // The item is set after the entity joins the level. The shared weapon is copied per
            // mannequin so the four never share one stack.
            m.setItemInHand(InteractionHand.MAIN_HAND,
                variants != null ? variants[c] : weapon.copy());
        }
    }

    /**
     * Camera values as {x, y, z, 3.0, yaw 180}; a new array each call, so callers may alter it.
     */
    static double[] camera() { return new double[] {0, 4.6, 1.15, 3.0, 180}; }

    /**
     * Top-down view as {x, z, height, pitch 90}, centered on the mannequin row.
     */
    public static double[] top() { return new double[] {0, Z, 5.2, 90}; }
}
