package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.combat.ActiveCasts;
import com.syrobex.murimcraft.data.TechniqueBook;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Learning by watching: a player with Baihui who holds their gaze on a caster
 * using a technique they own a book for gains {@code 10 × Baihui level}
 * mastery in it once the watch runs out.
 *
 * <p>A watch is a row here (watcher → caster uuid, technique, ticks left),
 * ticked with the level. It fails if the caster's body is gone, the caster
 * stops casting early, or the gaze is broken for more consecutive ticks than
 * the watcher's Baihui level. A book three or more steps out of reach
 * ({@link Baihui#gap}) teaches nothing.
 */
public final class QiGaze {
    /** How far the gaze reaches, in blocks. */
    public static final double RANGE = 24;
    /** Required alignment: dot product(look direction, to-caster direction) — a
     *  ~32° cone. */
    public static final double LOOK = 0.85;

    /** Watches in progress, keyed by watcher; not persisted. */
    private static final Map<UUID, Watch> GAZES = new HashMap<>();

    private QiGaze() {
    }

    /**
     * Each tick replaces the record with a new one, so the map is only mutated through
     * entry.setValue or it.remove while iterating.
     */
    private record Watch(UUID caster, Identifier technique, int left, int broken, boolean failed) {
    }

    public static void register() {
        // Watches are in-memory only; clearing on server stop keeps rows from one server run out
        // of the next.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> reset());
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            if (e.getLevel() instanceof ServerLevel level) tick(level);
        });
    }

    public static void reset() {
        GAZES.clear();
    }

    /**
     * Starts a watch for every player currently gazing at {@code caster} who
     * owns a book for {@code technique}; {@code castLift} is the watch length
     * in ticks.
     */
    public static void begin(ServerLevel level, LivingEntity caster, Identifier technique, int castLift) {
        if (castLift <= 0 || technique == null) return;
        for (ServerPlayer watcher : level.players()) {
            if (!watching(watcher, caster)) continue;
            if (LearningRisk.bookFor(watcher, technique) == null) continue;
            // A new watch on the same watcher overwrites any watch in progress, restarting its
            // count and grace.
            GAZES.put(watcher.getUUID(), new Watch(caster.getUUID(), technique, castLift, 0, false));
        }
    }

    public static void tick(ServerLevel level) {
        if (GAZES.isEmpty()) return;
        Iterator<Map.Entry<UUID, Watch>> it = GAZES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Watch> entry = it.next();
            ServerPlayer watcher = watcher(level, entry.getKey());
            // A watcher not in this level keeps its row untouched; it resumes ticking when a level
            // holding the player ticks.
            if (watcher == null) continue;
            Watch watch = entry.getValue();
            LivingEntity caster = body(level, watch.caster);
            // Grace is read each tick, so a change in Baihui level mid-watch changes how many
            // broken ticks are allowed.
            int grace = Baihui.effective(watcher);
            boolean held = caster != null && watching(watcher, caster);
            boolean failed = watch.failed;
            int broken = watch.broken;
            // Body gone, or the cast ended before the watch did: nothing left
            // to read.
            if (caster == null || (watch.left > 1 && ActiveCasts.count(level, caster) == 0)) failed = true;
            if (!held) {
                broken++;
                // Grace 2 allows two consecutive unheld ticks; the third fails the watch. Failure
                // is sticky; holding again only resets the streak.
                if (broken > grace) failed = true;
            } else {
                broken = 0;
            }
            int left = watch.left - 1;
            // A failed watch still runs to its end, so the message arrives when the watch would
            // have finished.
            if (left <= 0) {
                it.remove();
                if (failed) {
                    watcher.sendSystemMessage(Component.translatable("murimcraft.baihui.gaze_broke"), true);
                } else {
                    finish(watcher, watch.technique);
                }
            } else {
                entry.setValue(new Watch(watch.caster, watch.technique, left, broken, failed));
            }
        }
    }

    private static void finish(ServerPlayer watcher, Identifier technique) {
        TechniqueBook book = LearningRisk.bookFor(watcher, technique);
        // The book is looked up again because the watcher may have dropped it during the watch.
        if (book == null) return;
        // Too far out of reach: no mastery, only a word on why.
        if (Baihui.gap(watcher, book) >= 3) {
            watcher.sendSystemMessage(Component.translatable("murimcraft.baihui.out_of_reach",
                    TechniqueBooks.name(technique)), true);
            return;
        }
        // Adapt runs even though the gain below may turn out to be zero.
        TechniqueBooks.adapt(watcher, book);
        int gain = Baihui.effective(watcher) * 10;
        if (gain <= 0) return;
        MurimAttachments.updateBooks(watcher, studies ->
                studies.withMastery(technique, Math.min(100, studies.mastery(technique) + gain)));
    }

    /** Whether {@code watcher} could hold a gaze on {@code caster} right now. */
    static boolean watching(ServerPlayer watcher, LivingEntity caster) {
        // Baihui level 0 or lower can never gaze, so begin starts no watch for such a player.
        if (watcher == caster || !watcher.isAlive() || watcher.isSpectator()) return false;
        if (Baihui.effective(watcher) < 1) return false;
        if (watcher.distanceToSqr(caster) > RANGE * RANGE) return false;
        if (!watcher.hasLineOfSight(caster)) return false;
        Vec3 look = watcher.getLookAngle();
        Vec3 to = caster.getEyePosition().subtract(watcher.getEyePosition());
        double len = to.lengthSqr();
        // Eyes at the same point count as looking, which avoids dividing by a zero length.
        if (len < 1.0e-6) return true;
        // Strictly greater: exactly 0.85 alignment is outside the cone.
        return look.dot(to.scale(1 / Math.sqrt(len))) > LOOK;
    }

    private static @Nullable ServerPlayer watcher(ServerLevel level, UUID id) {
        for (ServerPlayer player : level.players()) if (player.getUUID().equals(id)) return player;
        return null;
    }

    private static @Nullable LivingEntity body(ServerLevel level, UUID id) {
        Entity entity = level.getEntity(id);
        return entity instanceof LivingEntity living ? living : null;
    }
}
