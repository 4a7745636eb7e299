package com.syrobex.murimcraft.crime;

import com.syrobex.murimcraft.forge.ouyezi.OuYezi;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.jspecify.annotations.Nullable;

/**
 * Jailbreak through the underworld. Once a prisoner of high enough Black Path rank has sat in his cell long enough,
 * a picklock appears at the cell door and, for a price in taels, lets him out. Leaving the cell before then ends the wait.
 */
public final class JailBreaks {
    static final String TAG = "murimcraft.path_picklock";

    /// Game time at which each prisoner's wait for a picklock began.
    private static final Map<UUID, Long> SINCE = new HashMap<>();
    /**
     * Maps each prisoner's UUID to the UUID of the picklock sent for him; at most one picklock per
     * prisoner at a time.
     */
    private static final Map<UUID, UUID> PICKLOCK = new HashMap<>();

    private JailBreaks() {
    }

    static void register() {
        TalkOptions.register(TalkOption.noted("path_picklock", 3,
                (n, p) -> mine(p, n) && Jails.sentence(p).jail(),
                (n, p) -> Component.translatable("murimcraft.talk.opt.path_picklock"),
                (n, p) -> Component.translatable("murimcraft.underworld.taels", price(p)),
                (n, p) -> free(p, n)
                        ? TalkOption.Reply.leave()
                        : TalkOption.Reply.say(Component.translatable("murimcraft.underworld.picklock.purse"))));

        // A picklock that is not currently sent for anyone is not let into the world.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            if (e.getLevel().isClientSide() || !e.getEntity().entityTags().contains(TAG)) return;
            // Drops any tagged picklock that is not the one currently sent for someone, such as
            // one reloaded from a saved chunk after its job ended or after a restart cleared the
            // map.
            if (!PICKLOCK.containsValue(e.getEntity().getUUID())) e.setCanceled(true);
        });
    }

    /// Is this the picklock sent for this player.
    static boolean mine(ServerPlayer p, Entity n) {
        UUID id = PICKLOCK.get(p.getUUID());
        // Matches by UUID and also checks that the entity is alive, so a dead picklock no longer
        // offers the talk option.
        return id != null && id.equals(n.getUUID()) && n.isAlive();
    }

    /// The going rate.
    static int price(ServerPlayer p) {
        // The price is worked out from the taels owed on the current sentence, so it changes with
        // the size of the sentence.
        return CrimeRules.get(p.level().registryAccess()).underworld().jailbreak()
                .price(Jails.sentence(p).taels());
    }

    /// Count the time in the cell and, once it is long enough, send a picklock to the cell door.
    static void tick(ServerPlayer p, Sentence s, long now) {
        // A prisoner bound where he stood has no cell door, so no picklock is ever sent to him.
        if (s.held()) return;

        CrimeRules.Underworld.Jailbreak rule = CrimeRules.get(p.level().registryAccess()).underworld().jailbreak();
        if (BlackPath.rank(p) < rule.rank()) return;

        // The wait starts on the first tick at which the prisoner meets the rank; it is not
        // counted from the start of the sentence.
        long since = SINCE.computeIfAbsent(p.getUUID(), k -> now);
        // Only one picklock at a time. Calling picklock also drops the entry for one that is dead
        // or gone, which lets a new one be sent.
        if (now - since < rule.afterTicks() || picklock(p) != null) return;

        ServerLevel level = p.level();
        BlockPos out = s.out();
        // Creating the villager at an unloaded door is skipped; the check runs again on a later
        // tick.
        if (!level.isLoaded(out)) return;

        SectVillager man = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.EVENT);
        if (man == null) return;

        // He stands at the door, facing the cell.
        float yaw = (float) Math.toDegrees(Math.atan2(s.cell().getZ() - out.getZ(), s.cell().getX() - out.getX())) - 90f;
        man.snapTo(out.getX() + 0.5, out.getY(), out.getZ() + 0.5, yaw, 0f);
        man.setYHeadRot(yaw);
        man.setCustomName(Component.translatable("murimcraft.underworld.picklock.name"));
        // Without AI he stays at the door and keeps facing the cell.
        man.setNoAi(true);
        man.addTag(TAG);

        // The map entry is made before addFreshEntity, because the join listener cancels any
        // tagged entity that is not in PICKLOCK. If the spawn fails anyway, the entry is removed
        // again.
        PICKLOCK.put(p.getUUID(), man.getUUID());
        if (!level.addFreshEntity(man)) {
            PICKLOCK.remove(p.getUUID());
            return;
        }
        p.sendSystemMessage(Component.translatable("murimcraft.master.say",
                man.getDisplayName(), Component.translatable("murimcraft.underworld.picklock.whisper")
        ).withStyle(ChatFormatting.GRAY));
    }

    /**
     * Looks up the live picklock for this player and drops the map entry if the entity is missing
     * or dead.
     */
    private static @Nullable Entity picklock(ServerPlayer p) {
        UUID id = PICKLOCK.get(p.getUUID());
        if (id == null) return null;
        Entity e = p.level().getEntity(id);
        if (e == null || !e.isAlive()) {
            PICKLOCK.remove(p.getUUID());
            return null;
        }
        return e;
    }

    /// Pay the picklock; the door opens and the prisoner walks out.
    static boolean free(ServerPlayer p, Entity man) {
        Sentence s = Jails.sentence(p);
        if (!s.jail()) return false;
        // Payment happens before any state changes. If the purse is short, the sentence stays and
        // the talk option says so.
        if (!OuYezi.pay(p, price(p))) return false;

        ServerLevel level = p.level();
        long now = level.getGameTime();
        // The sentence is cleared before the teleport, so the next Jails.tick does not see the
        // prisoner outside his cell and treat it as an escape.
        Jails.set(p, Sentence.NONE);
        p.teleportTo(s.out().getX() + 0.5, s.out().getY(), s.out().getZ() + 0.5);
        level.playSound(null, s.cell(), SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 0.5F, 0.6F);

        // The guards leave him alone for a while.
        Guards.coolOff(p, now + CrimeRules.get(level.registryAccess()).underworld().safeHouse().coolTicks());

        p.sendSystemMessage(Component.translatable("murimcraft.master.say",
                man.getDisplayName(), Component.translatable("murimcraft.underworld.picklock.done")
        ).withStyle(ChatFormatting.GRAY));
        // Ends the job after the message, because the message uses man's display name.
        end(p);
        return true;
    }

    /// The job is done or abandoned. The picklock vanishes in a puff of smoke.
    static void end(ServerPlayer p) {
        // The wait is always reset. Calling picklock first means a stale entry never leads to
        // discarding an unrelated entity.
        SINCE.remove(p.getUUID());
        Entity e = picklock(p);
        PICKLOCK.remove(p.getUUID());
        if (e != null) {
            p.level().sendParticles(ParticleTypes.SMOKE,
                    e.getX(), e.getY() + 1, e.getZ(), 8, 0.25, 0.5, 0.25, 0.01);
            e.discard();
        }
    }

    // --- Test accessors ---

    @Nullable
    public static Entity picklockForTest(ServerPlayer p) {
        return picklock(p);
    }

    /// Mark this prisoner's wait as already served.
    public static void hurryForTest(ServerPlayer p) {
        // Sets the start of the wait back by exactly afterTicks, so the next tick's check passes.
        // For example, at now=5000 with afterTicks=1200, the stored value is 3800.
        SINCE.put(p.getUUID(), p.level().getGameTime()
                - CrimeRules.get(p.level().registryAccess()).underworld().jailbreak().afterTicks());
    }

    /**
     * Clears only the wait and leaves any picklock entry in place.
     */
    static void forget(UUID player) {
        SINCE.remove(player);
    }

    static void clear() {
        SINCE.clear();
        PICKLOCK.clear();
    }
}
