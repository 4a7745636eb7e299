/*
 * Runs one lordship fight per player for a city. begin checks the throne in the ledger against the
 * chosen mode, takes the legal price, spawns a sect warrior as lord plus guards, and stores a
 * Trial keyed by the challenger's UUID in a static map. Listeners added by register drive the
 * fight: a once-a-second player tick ends it on timeout or straying and re-aims the mobs, while
 * damage and death events decide it. win and lose both remove the map entry first, so whichever
 * runs first settles the trial and later calls find nothing.
 */
package com.syrobex.murimcraft.living;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.realm.quest.EmployerStanding;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Fights over a city's lordship: a legal challenge, a usurpation, or the defence of a held seat.
 */
public final class LordTrial {
    private LordTrial() {
    }

    public enum Mode {
        LEGAL,
        USURP,
        DEFEND
    }

    /**
     * Keyed by the challenger's UUID; begin refuses a player already present, so each player has
     * at most one trial. byLord finds a trial by the lord's UUID with a linear scan of the values.
     */
    private static final Map<UUID, Trial> TRIALS = new HashMap<>();

    /**
     * Realm and max health that spawn gives the lord and each guard; begin tries to spawn GUARDS
     * guards.
     */
    static final int LORD_REALM = 6;
    static final int GUARD_REALM = 4;
    static final double LORD_HEALTH = 200.0D;
    static final double GUARD_HEALTH = 90.0D;
    static final int GUARDS = 2;
    /** How far the player may stray from where the trial began before it is lost. */
    static final int RING = 24;
    /** Length of a trial in game ticks. */
    static final int LIMIT = 3600;

    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            // The tick event fires every tick; the modulo filter calls tick once every 20 ticks,
            // offset by 7.
            if (event.getEntity() instanceof ServerPlayer player && player.isAlive() && player.tickCount % 20 == 7) {
                tick(player);
            }
        });
        NeoForge.EVENT_BUS.addListener(LordTrial::onDamage);
        NeoForge.EVENT_BUS.addListener(LordTrial::onDeath);
    }

    public static boolean fighting(ServerPlayer player) {
        return TRIALS.containsKey(player.getUUID());
    }

    /**
     * Returns null when there is no trial, the level is not a server level, or the lord entity is
     * unloaded or gone.
     */
    public static @Nullable LivingEntity lord(ServerPlayer player) {
        Trial trial = TRIALS.get(player.getUUID());
        if (trial == null || !(player.level() instanceof ServerLevel level)) {
            return null;
        }
        return level.getEntity(trial.lord) instanceof LivingEntity mob ? mob : null;
    }

    public static boolean begin(ServerPlayer player, String city, Mode mode) {
        // Fails without side effects if a trial is running or the city name is null or empty.
        if (fighting(player) || city == null || city.isEmpty() || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        LivingRules rules = LivingRules.get(level.registryAccess());
        if (rules == null) {
            return false;
        }
        LivingBook book = LivingBook.get(level.getServer());
        LivingLedger.Throne held = book.ledger().throne(city);
        // Ownership is a string comparison against the player's UUID text.
        boolean lord = held != null && held.lord().equals(player.getUUID().toString());
        if (mode == Mode.DEFEND) {
            // DEFEND needs the player to hold the seat and the stored defend day to have arrived;
            // a defend day later than today means the seat is not yet due.
            if (!lord || held.defend() > LivingBook.day(level)) {
                return false;
            }
        } else if (held != null) {
            // LEGAL and USURP need an empty seat.
            return false;
        }
        int paid = 0;
        if (mode == Mode.LEGAL) {
            // A legal challenge needs an empty gap list from LordOffer and enough taels; the price
            // is taken before anything spawns.
            if (!LordOffer.gaps(player, city).isEmpty()) {
                return false;
            }
            paid = rules.own().lordPrice();
            if (paid > 0 && JobService.taels(player) < paid) {
                return false;
            }
            if (paid > 0) {
                JobService.take(player, paid);
            }
        }
        Identifier sect = LordOffer.sect(player);
        SectVillager boss = spawn(level, player, player.blockPosition(), sect, LORD_REALM, LORD_HEALTH,
                "murimcraft.living.lord.npc");
        // No trial was recorded yet, so the price is refunded here rather than by lose.
        if (boss == null) {
            if (paid > 0) {
                JobService.give(player, paid);
            }
            return false;
        }
        List<UUID> guards = new ArrayList<>();
        // A guard that fails to spawn is skipped, so a trial can hold fewer than GUARDS guards.
        for (int SLOT = 0; SLOT < GUARDS; SLOT++) {
            SectVillager guard = spawn(level, player, player.blockPosition(), sect, GUARD_REALM, GUARD_HEALTH,
                    "murimcraft.living.lord.guard");
            if (guard != null) {
                guards.add(guard.getUUID());
            }
        }
        boss.setTarget(player);
        // The deadline is the current game time plus LIMIT, so a trial begun at time 10000 is lost
        // after 13600. The start position is the centre of the ring, and the faction is captured
        // now for the usurper's grudge.
        TRIALS.put(player.getUUID(), new Trial(player.getUUID(), boss.getUUID(), List.copyOf(guards), city, mode,
                level.getGameTime() + LIMIT, player.blockPosition(), paid, LordOffer.faction(player)));
        player.sendSystemMessage(Component.translatable(
                mode == Mode.DEFEND ? "murimcraft.living.lord.defend"
                        : mode == Mode.USURP ? "murimcraft.living.lord.usurp" : "murimcraft.living.lord.trial"));
        return true;
    }

    /** Walking away forfeits the challenge. */
    public static void abandon(ServerPlayer player) {
        // Goes through the ordinary loss path, so a paid price is refunded and a defended seat is
        // released.
        lose(player);
    }

    /**
     * With a trial running, checks loss conditions and re-aims the mobs. Without one, it checks
     * whether the player is standing in a city whose seat they must defend.
     */
    private static void tick(ServerPlayer player) {
        Trial trial = TRIALS.get(player.getUUID());
        if (trial != null) {
            if (!(player.level() instanceof ServerLevel level)) {
                return;
            }
            // Compares squared distances: RING 24 gives 576, so a player exactly 24 blocks out
            // stays in and one 25 blocks out (625) loses.
            if (level.getGameTime() > trial.until || player.blockPosition().distSqr(trial.origin) > (double) RING * RING) {
                lose(player);
                return;
            }

            aim(level, player, trial);
            return;
        }

        // tick is only called when tickCount % 20 == 7, so tickCount % 100 == 7 holds on one call
        // in five, which means every 100 ticks.
        if (player.tickCount % 100 != 7 || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        String city = LivingPlaces.city(level, player.blockPosition());
        if (city.isEmpty()) {
            return;
        }
        LivingLedger.Throne held = LivingBook.get(level.getServer()).ledger().throne(city);
        // Starts the defence automatically once the owner is in their city on or after the defend
        // day; begin repeats the checks.
        if (held != null && held.lord().equals(player.getUUID().toString()) && held.defend() <= LivingBook.day(level)) {
            begin(player, city, Mode.DEFEND);
        }
    }

    /**
     * Keeps a challenged player alive: damage that would leave 1 health or less is cut, so health
     * 6 and damage 8 becomes damage 5, leaving 1, and the trial is lost. A legally challenged lord
     * yields instead of dying. With max health 200 and YIELD_AT 0.25, any hit leaving 50 or less
     * is cancelled and the challenger wins. Lords in the other modes must be killed.
     */
    private static void onDamage(LivingDamageEvent.Pre event) {
        if (TRIALS.isEmpty()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            Trial trial = TRIALS.get(player.getUUID());
            if (trial == null) {
                return;
            }
            if (player.getHealth() - event.getNewDamage() <= 1.0F) {
                event.setNewDamage(Math.max(0.0F, player.getHealth() - 1.0F));
                lose(player);
            }
            return;
        }

        // Only lords are matched here; guards never match byLord.
        Trial trial = byLord(event.getEntity().getUUID());
        if (trial == null || trial.mode != Mode.LEGAL) {
            return;
        }
        LivingEntity lord = event.getEntity();
        if (lord.getHealth() - event.getNewDamage() > lord.getMaxHealth() * YIELD_AT) {
            return;
        }
        event.setNewDamage(0.0F);
        ServerPlayer winner = player(lord, trial);
        if (winner != null) {
            win(winner);
        }
    }

    /**
     * A challenger's death loses the trial. The death of a tagged mob wins only if it is a lord.
     * Otherwise a player killing a monster or warrior villager is noted as a threat for the city
     * at the victim's position.
     */
    private static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && TRIALS.containsKey(player.getUUID())) {
            lose(player);
            return;
        }

        if (event.getEntity().getPersistentData().getBooleanOr(TAG, false)) {
            Trial trial = byLord(event.getEntity().getUUID());
            if (trial != null) {
                ServerPlayer winner = player(event.getEntity(), trial);
                if (winner != null) {
                    win(winner);
                }
            }
            // Returning here keeps tagged lords and guards from being counted as threats.
            return;
        }


        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)
                || !(killer.level() instanceof ServerLevel level)) {
            return;
        }
        boolean warrior = event.getEntity() instanceof SectVillager villager && villager.isWarrior();
        if (!(event.getEntity() instanceof Monster) && !warrior) {
            return;
        }
        String city = LivingPlaces.city(level, event.getEntity().blockPosition());
        LivingBook.get(level.getServer()).noteThreat(killer.getUUID(), city);
    }

    /**
     * Removes the trial before acting, so a second call from a later event does nothing.
     */
    private static void win(ServerPlayer player) {
        Trial trial = TRIALS.remove(player.getUUID());
        if (trial == null || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        discard(level, trial);
        LivingRules rules = LivingRules.get(level.registryAccess());
        LivingBook book = LivingBook.get(level.getServer());
        long day = LivingBook.day(level);
        // With no rules, 7 days is used. The usurper check reads the current holder before any
        // take, so defending a seat that was usurped uses usurpDays.
        int days = rules == null ? 7
                : trial.mode == Mode.USURP || usurper(book, trial.city) ? rules.own().usurpDays() : rules.own().defendDays();

        if (trial.mode == Mode.DEFEND) {
            // A successful defence pushes the next due day forward and leaves the seat as it is.
            book.postpone(trial.city, day + days);
            player.sendSystemMessage(Component.translatable("murimcraft.living.lord.held_seat"));
            return;
        }

        LivingLedger.Path path = trial.mode == Mode.USURP ? LivingLedger.Path.USURP : LivingLedger.Path.LEGAL;
        // If the ledger refuses the seat, the legal price is refunded and no message is sent.
        if (!book.take(trial.city, player.getUUID(), player.getGameProfile().name(), path, day + days)) {
            if (trial.paid > 0) {
                JobService.give(player, trial.paid);
            }
            return;
        }
        if (trial.mode == Mode.USURP && rules != null) {
            grudge(player, trial.faction, rules.own().usurpGuild());
        }
        player.sendSystemMessage(Component.translatable(
                trial.mode == Mode.USURP ? "murimcraft.living.lord.usurped" : "murimcraft.living.lord.yielded"));
    }

    private static boolean usurper(LivingBook book, String city) {
        LivingLedger.Throne held = book.ledger().throne(city);
        return held != null && held.path() == LivingLedger.Path.USURP;
    }

    /**
     * Mobs are removed and a defended seat released only when the player is in a server level; the
     * refund and message happen regardless.
     */
    private static void lose(ServerPlayer player) {
        Trial trial = TRIALS.remove(player.getUUID());
        if (trial == null) {
            return;
        }
        if (player.level() instanceof ServerLevel level) {
            discard(level, trial);
            if (trial.mode == Mode.DEFEND) {
                LivingBook.get(level.getServer()).release(trial.city);
            }
        }
        if (trial.paid > 0) {
            JobService.give(player, trial.paid);
        }
        player.sendSystemMessage(Component.translatable(
                trial.mode == Mode.DEFEND ? "murimcraft.living.lord.lost" : "murimcraft.living.lord.failed"));
    }

    /** Drops the player to hated with the faction and takes standing from every guild. */
    static void grudge(ServerPlayer player, Identifier faction, int guildLoss) {
        // Only lowers faction standing, never raises it. Each guild above zero loses guildLoss
        // points, clamped at 0, so 4 points with a loss of 10 becomes 0.
        int now = Factions.get(player).get(faction);
        if (now > Standing.Tier.HATED.from) {
            Factions.set(player, faction, Standing.Tier.HATED.from);
        }
        if (guildLoss <= 0) {
            return;
        }
        for (Identifier guild : LordOffer.GUILDS) {
            int points = EmployerStanding.get(player).of(guild);
            if (points > 0) {
                EmployerStanding.set(player, guild, Math.max(0, points - guildLoss));
            }
        }
    }

    /**
     * The entity is only used to reach the server; the result is null if the challenger is
     * offline.
     */
    private static @Nullable ServerPlayer player(LivingEntity near, Trial trial) {
        if (!(near.level() instanceof ServerLevel level)) {
            return null;
        }
        var server = level.getServer();
        return server.getPlayerList().getPlayer(trial.player);
    }

    private static @Nullable Trial byLord(UUID lord) {
        for (Trial trial : TRIALS.values()) {
            if (trial.lord.equals(lord)) {
                return trial;
            }
        }
        return null;
    }

    private static void aim(ServerLevel level, ServerPlayer player, Trial trial) {
        // The lord is re-aimed at the challenger every second; guards are only aimed when they
        // have no target.
        if (level.getEntity(trial.lord) instanceof Mob boss && boss.isAlive()) {
            boss.setTarget(player);
        }
        for (UUID id : trial.guards) {
            if (level.getEntity(id) instanceof Mob guard && guard.isAlive() && guard.getTarget() == null) {
                guard.setTarget(player);
            }
        }
    }

    private static void discard(ServerLevel level, Trial trial) {
        // Only entities currently loaded in this level can be found and removed.
        if (level.getEntity(trial.lord) instanceof LivingEntity lord) {
            lord.discard();
        }
        for (UUID id : trial.guards) {
            if (level.getEntity(id) instanceof LivingEntity guard) {
                guard.discard();
            }
        }
    }

    private static @Nullable SectVillager spawn(ServerLevel level, ServerPlayer player, BlockPos at, Identifier sect,
                                                int realm, double health, String name) {
        // Returns null if creation or adding to the level fails, in which case no tag or target is
        // used.
        SectVillager mob = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.EVENT);
        if (mob == null) {
            return null;
        }
        // Places the mob at the block centre, turned 180 degrees from the player's yaw.
        mob.snapTo(at.getX() + 0.5D, at.getY(), at.getZ() + 0.5D, player.getYRot() + 180.0F, 0.0F);
        mob.setSect(sect);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
        // Set after finalizeSpawn so the sword replaces whatever equipment that step gives.
        mob.setItemSlot(EquipmentSlot.MAINHAND,
                new ItemStack(Items.IRON_SWORD));

        AttributeInstance max = mob.getAttribute(Attributes.MAX_HEALTH);
        if (max != null) {
            max.setBaseValue(health);
        }
        // Set after the new max health, because current health cannot exceed max health.
        mob.setHealth((float) health);
        MurimAttachments.update(mob, c -> c.withRealm(realm));
        mob.setCustomName(Component.translatable(name));
        mob.setCustomNameVisible(true);
        mob.setPersistenceRequired();

        // The tag must be set before the mob is added; onDeath uses it to tell trial mobs from
        // threat kills.
        mob.getPersistentData().putBoolean(TAG, true);
        if (!level.addFreshEntity(mob)) {
            return null;
        }
        mob.setTarget(player);
        return mob;
    }

    /** Fraction of its max health at which a legally challenged lord yields. */
    public static final float YIELD_AT = 0.25F;
    /**
     * Key of the boolean persistent-data flag that marks trial mobs.
     */
    private static final String TAG = "murimcraft_lord_trial";

    /**
     * until is an absolute game time. origin is the ring centre. paid is what lose or a failed
     * take refunds. faction is the one grudge lowers on usurpation.
     */
    private record Trial(UUID player, UUID lord, List<UUID> guards, String city, Mode mode, long until, BlockPos origin,
                         int paid, Identifier faction) {
    }
}
