package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.npc.EssentialCatalog;
import com.syrobex.murimcraft.npc.NpcSeats;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The rank-9 capture: Steve and the Heavenly Demon stand, without AI, in a
 * sealed practice room, filmed from a fixed list of camera poses.
 */
public final class RankNineCapture {

    private RankNineCapture() {}

    public static final String ID = "npc_rank_nine";

    /** Steve's spot. */
    private static final double STEVE_X = 3.5;
    private static final double STEVE_Z = 8.5;

    /** The Heavenly Demon's spot, across the room. */
    private static final double DEMON_X = 5.5;
    private static final double DEMON_Z = 6.5;

    /** Camera poses, one per frame; frames past the end hold the last pose. */
    public record Pose(double x, double eye, double z, float yaw, float pitch) {}
    /**
     * Five poses. The Steve and Heavenly Demon shots sit 3.2 and 3.4 blocks further along +Z than
     * the figure and look back at yaw 180. The last is a closer shot of the Heavenly Demon, 1.9
     * blocks out.
     */
    public static final Pose[] POSES = {
            new Pose(-6.7,  1.55,  8.5,  -90.0f,   4.0f),
            new Pose(STEVE_X, 1.55, STEVE_Z + 3.2, 180.0f, 4.0f),
            new Pose(DEMON_X, 1.55, DEMON_Z + 3.4, 180.0f, 4.0f),
            new Pose(8.5,   1.55,  6.5,  90.0f,   4.0f),
            new Pose(DEMON_X, 1.6, DEMON_Z + 1.9, 180.0f, 2.0f),
    };

    /** Level of the key light block. */
    private static final int LIGHT = 6;

    /**
     * Builds a polished blackstone room around the two figures, clears its
     * inside to air, hangs a light block above the Heavenly Demon and seats
     * both figures.
     */
    static void stage(ServerLevel level, int floor) {
        BlockState absolute = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        // The loops run one block past each hall bound and from dy -1 to HALL_H. The outer shell,
        // the floor at floor-1 and the ceiling at floor+HALL_H become blackstone, and everything
        // inside becomes air, so the room overwrites whatever was there.
        for (int x = HALL_X0 - 1; x <= HALL_X1 + 1; x++) {
            for (int z = HALL_Z0 - 1; z <= HALL_Z1 + 1; z++) {
                for (int dy = -1; dy <= HALL_H; dy++) {
                    boolean wall = (x < HALL_X0 || x > HALL_X1 || z < HALL_Z0 || z > HALL_Z1
                            || dy == -1 || dy == HALL_H);
                    set(level, x, floor + dy, z, wall ? absolute : Blocks.AIR.defaultBlockState());
                }
            }
        }
        /* One key light overhead. */
        set(level, (int) Math.floor(DEMON_X), floor + HALL_H - 2, (int) Math.floor(DEMON_Z) + 2,
                Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, LIGHT));
        /* Steve holds an iron sword and wears iron boots. */
        Mob steve = place(level, EssentialCatalog.ALLIANCE_LEADER.id(), STEVE_X, floor, STEVE_Z);
        // place returns null when summoning fails, so equipment is only given to a Steve that
        // exists.
        if (steve != null) {
            steve.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            steve.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
        }
        place(level, EssentialCatalog.HEAVENLY_DEMON.id(), DEMON_X, floor, DEMON_Z);
    }

    private static Mob place(ServerLevel level, String identity, double x, int floor, double z) {
        // Summoning uses the block containing the spot. The exact fractional position is applied
        // afterwards by snapTo.
        Mob mob = NpcSeats.summon(level, identity, BlockPos.containing(x, floor, z));
        if (mob == null) return null;
        // With AI off the figure keeps the facing set below instead of turning between frames.
        mob.setNoAi(true);
        // Yaw 0 for body, head and snap, so both figures face the same way.
        mob.snapTo(x, floor, z, 0.0f, 0.0f);
        mob.setYHeadRot(0.0f);
        mob.setYBodyRot(0.0f);
        return mob;
    }

    /**
     * The hall interior spans x 1..9 and z 2..11. Both figure spots, (3.5, 8.5) and (5.5, 6.5),
     * are measured against this.
     */
    private static final int HALL_X0 = 1;
    private static final int HALL_X1 = 9;
    private static final int HALL_Z0 = 2;
    private static final int HALL_Z1 = 11;
    private static final int HALL_H = 5;

    private static void set(ServerLevel level, int x, int y, int z, BlockState state) {
        // Flag 2 sends the change to clients but does not notify neighbouring blocks.
        level.setBlock(new BlockPos(x, y, z), state, 2);
    }

    /** Camera pose for a frame index, clamped to the last. */
    public static Pose pose(int frame) {
        // Negative frames map to pose 0 and frames past the end map to the last pose, so any int
        // is a valid index.
        return POSES[Math.min(Math.max(frame, 0), POSES.length - 1)];
    }
}
