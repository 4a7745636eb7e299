package com.syrobex.murimcraft.tang;

import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;

/**
 * Tang corps soldiers and the council elder boss.
 *
 * <p>A corps soldier is a {@link SectVillager} warrior under
 * {@link TangClan#SECT}, ranked and named after his corps
 * ({@value #WHITE_TIGER} or {@value #HIDDEN_SWORD}).
 */
public final class TangCorps {

    /** Corps names, also set as each soldier's rank, and the plotter marker. */
    public static final String WHITE_TIGER = "white_tiger";
    public static final String HIDDEN_SWORD = "hidden_sword";
    public static final String PLOTTER = "tang_plotter";

    /** Tag marking the council elder boss. */
    public static final String BOSS_TAG = "tang_elder_boss";
    // Persistent-data key holding the UUID of the challenger the boss hunts.
    static final String CHALLENGER = "TangChallenger";


    private TangCorps() {}

    /**
     * Place {@code count} soldiers of corps {@code team} at {@code pos}; the
     * Hidden Sword only comes out while the Tang are at war.
     */
    public static List<SectVillager> place(ServerLevel level, BlockPos pos,
                                           String team, int count) {
        // Hidden Sword soldiers are refused when the Tang are not at war; summon itself does not
        // check this.
        if (HIDDEN_SWORD.equals(team) && !TangGate.atWar(level.getServer()))
            return List.of();

        return summon(level, pos, team, count);
    }

    // ---- The Tang corps

    /**
     * Spawn up to eight Tang warriors of corps {@code team} in a row from
     * {@code pos}.
     */
    public static List<SectVillager> summon(ServerLevel level, BlockPos pos,
                                            String team, int count) {
        // Any team other than the two corps yields no soldiers, with no error.
        if (!WHITE_TIGER.equals(team) && !HIDDEN_SWORD.equals(team)) return List.of();
        // The count is kept between 0 and 8; a negative count spawns nobody.
        int n = Math.clamp(count, 0, 8);
        List<SectVillager> placed = new ArrayList<>(n);
        String key = WHITE_TIGER.equals(team)
                ? "murimcraft.tang.corps.tiger" : "murimcraft.tang.corps.sword";
        for (int i = 0; i < n; i++) {
            SectVillager soldier =
                    MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.EVENT);
            // A failed create is skipped, so fewer than n soldiers may come back.
            if (soldier == null) continue;
            soldier.setSect(TangClan.SECT);
            soldier.setRank(team);
            soldier.setCustomName(Component.translatable(key));
            soldier.setCustomNameVisible(true);
            // Summoned soldiers don't despawn.
            soldier.setPersistenceRequired();
            // Soldiers stand one block apart along +X from the block centre, all facing yaw 180;
            // for example, i=3 stands at x+3.5.
            soldier.snapTo(pos.getX() + 0.5 + i, pos.getY(), pos.getZ() + 0.5, 180.0F, 0.0F);
            level.addFreshEntity(soldier);
            placed.add(soldier);
        }
        return placed;
    }

    // ---- The single elder's boss duel ----

    /**
     * Mark {@code elder} as the council boss ({@link #boss}) hunting
     * {@code challenger}, and name him.
     */
    public static void armBoss(LivingEntity elder, LivingEntity challenger) {
        elder.addTag(BOSS_TAG);
        // The UUID is stored as a string in persistent data so it survives a save and reload along
        // with the tag.
        elder.getPersistentData().putString(CHALLENGER, challenger.getStringUUID());
        elder.setCustomName(Component.translatable("murimcraft.tang.quest.council.boss"));
        elder.setCustomNameVisible(true);
    }

    /**
     * Whether {@code entity} is a council elder boss.
     */
    public static boolean boss(Entity entity) {
        // A tagged entity that is not a LivingEntity never counts as a boss.
        return entity instanceof LivingEntity && entity.entityTags().contains(BOSS_TAG);
    }

    /**
     * Whether {@code elder} is a boss hunting {@code target}.
     */
    public static boolean hunts(LivingEntity elder, LivingEntity target) {
        return boss(elder)
                && target.getStringUUID().equals(elder.getPersistentData().getStringOr(CHALLENGER, ""));
    }

}
