// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.event;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;

/** Posts the game events at the points where the host would. */
public class EventHooks {
    /** Posts FinalizeSpawnEvent, then finalizes the mob unless a listener cancelled it. */
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason spawnType, SpawnGroupData spawnData) {
        FinalizeSpawnEvent event = new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(), mob.getZ(), difficulty,
                spawnType, spawnData, null);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            return event.getSpawnData();
        }
        return mob.finalizeSpawn(level, event.getDifficulty(), event.getSpawnType(), event.getSpawnData());
    }

    /** Posts ProjectileImpactEvent; true when a listener cancelled the impact. */
    public static boolean onProjectileImpact(Projectile projectile, HitResult ray) {
        return NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, ray)).isCanceled();
    }

    /** Posts CanPlayerSleepEvent; its problem, if any, replaces the vanilla answer. */
    public static Either<Player.BedSleepingProblem, Unit> canPlayerStartSleeping(ServerPlayer player, BlockPos pos,
            Either<Player.BedSleepingProblem, Unit> vanillaResult) {
        Player.BedSleepingProblem vanilla = vanillaResult.left().orElse(null);
        CanPlayerSleepEvent event = NeoForge.EVENT_BUS.post(new CanPlayerSleepEvent(player, pos, vanilla));
        return event.getProblem() != null ? Either.left(event.getProblem()) : Either.right(Unit.INSTANCE);
    }
}
