package com.syrobex.murimcraft.faction;

import com.syrobex.murimcraft.cultivation.ArtManuals;
import com.syrobex.murimcraft.cultivation.HeartDemonFeeds;
import com.syrobex.murimcraft.cultivation.LearningRisk;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.TechniqueBook;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jspecify.annotations.Nullable;

/**
 * Tracks which schools' arts a player has been seen casting by members of
 * other sects. Each newly seen school past {@link #FREE} feeds the heart
 * demon; a witness of the art's own school tells the player, at most once per
 * {@link #FACTION_GAP} ticks per sect, and passes the sighting to the
 * {@link KillList}. Minor arts never count.
 */
public final class ManyStyles {
    /** How far witnesses see a cast. */
    public static final double RANGE = 24.0;

    /** Ticks a seen school stays counted. */
    public static final int WINDOW = 36000;

    /** Minimum ticks between two messages from the same sect. */
    public static final int FACTION_GAP = 1200;

    /** Schools that may be seen before it counts. */
    public static final int FREE = 2;

    /** The highest count a deed names. */
    public static final int TOP = 5;

    /** Heart demon fed for each newly seen school past {@link #FREE}. */
    public static final float HEART_DEMON = 4f;

    /**
     * player → school → the game time it was last seen. Kept in memory only and cleared when the
     * server stops.
     */
    private static final Map<UUID, Map<Identifier, Long>> SEEN = new HashMap<>();
    /**
     * player → sect → the game time that sect last spoke, used to enforce FACTION_GAP.
     */
    private static final Map<UUID, Map<Identifier, Long>> CALLED = new HashMap<>();

    private ManyStyles() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            SEEN.clear();
            CALLED.clear();
        });
    }

    /** The deed for a count of schools, or null while within {@link #FREE}. */
    public static @Nullable String deed(int k) {
        // With FREE 2 and TOP 5: counts 0 to 2 give null, 3 gives "many_styles_3", and 7 gives
        // "many_styles_5".
        return k <= FREE ? null : "many_styles_" + Math.min(k, TOP);
    }

    /** Schools this player has been seen casting within the window. */
    public static int seen(ServerPlayer p) {
        Map<Identifier, Long> seen = SEEN.get(p.getUUID());
        if (seen == null) return 0;
        long now = p.level().getGameTime();
        // Drops entries past the window, and entries from the future (the game
        // time went backwards), which would otherwise never age out.
        seen.values().removeIf(at -> now - at >= WINDOW || at > now);
        // Expired entries are removed here, so calling this also prunes the map.
        return seen.size();
    }

    /** Forgets everything seen of this player. */
    public static void reset(ServerPlayer p) {
        SEEN.remove(p.getUUID());
        CALLED.remove(p.getUUID());
    }

    /**
     * A player cast a technique: finds the school it belongs to and, if
     * members of other sects see her, records the sighting.
     */
    public static void cast(LivingEntity caster, Identifier technique) {
        if (!(caster instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level))
            return;
        Optional<ArtManuals.Taught> taught = ArtManuals.index(p).of(technique);
        Identifier school;
        if (taught.isPresent()) {
            // Minor arts are never counted.
            if (taught.get().kind() == ArtManuals.Kind.MINOR
                    || taught.get().manual().minorOnly()) return;
            school = taught.get().manual().school();
        } else {
            // A technique from no known manual falls back to its book's sect; with no book, the
            // cast is ignored.
            TechniqueBook book = LearningRisk.bookFor(p, technique);
            if (book == null) return;
            school = book.sect();
        }
        // Witnesses: living sect folk in range and sight, of a sect other than the caster's.
        Optional<Identifier> own = MurimAttachments.get(p).sect();
        List<LivingEntity> eyes = level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(RANGE),
                e -> e != p && e.isAlive() && !e.isSpectator()
                        && sectFolk(e)
                        && e.distanceToSqr(p) <= RANGE * RANGE
                        && CultMerit.sectOf(e).filter(s -> !own.filter(s::equals).isPresent()).isPresent()
                        && e.hasLineOfSight(p));
        if (eyes.isEmpty()) return;
        // One witness per sect.
        Map<Identifier, LivingEntity> sects = new LinkedHashMap<>();
        for (LivingEntity e : eyes) {
            // The first witness found for a sect stands for it, in the order the entities were
            // returned.
            CultMerit.sectOf(e).ifPresent(s -> sects.putIfAbsent(s, e));
        }
        witnessed(p, school, sects);
        KillList.witness(p, school, sects);
    }

    /** Records the sighting and returns the number of schools now seen. */
    public static int witnessed(
            ServerPlayer p, Identifier school, Map<Identifier, LivingEntity> witnesses) {
        long now = p.level().getGameTime();
        // The count is taken after pruning, so a school that aged out and is seen again counts as
        // fresh.
        int before = seen(p);
        Map<Identifier, Long> seen = SEEN.computeIfAbsent(p.getUUID(), k -> new HashMap<>());
        boolean fresh = !seen.containsKey(school);
        // Seeing a school again refreshes its time, so it stays counted for another WINDOW ticks.
        seen.put(school, now);
        int k = seen.size();
        // Only a newly seen school that raises the count past FREE feeds the heart demon.
        if (fresh && k > FREE && k > before) {
            HeartDemonFeeds.feed(p, "styles", HEART_DEMON);
        }
        // A witness of the art's own school speaks up, unless the caster belongs to it.
        Optional<Identifier> own = MurimAttachments.get(p).sect();
        Map<Identifier, Long> called = CALLED.computeIfAbsent(p.getUUID(), x -> new HashMap<>());
        for (Map.Entry<Identifier, LivingEntity> w : witnesses.entrySet()) {
            Identifier sect = w.getKey();
            if (sect.equals(school)
                    && !own.filter(school::equals).isPresent()
                    && due(called, sect, now)) {
                p.sendSystemMessage(Component.translatable(
                                "murimcraft.styles.our_art", w.getValue().getDisplayName())
                        .withStyle(ChatFormatting.GOLD));
            }
        }
        return k;
    }

    /** Whether this sect may speak again; records the time when it may. */
    private static boolean due(Map<Identifier, Long> last, Identifier key, long now) {
        Long at = last.get(key);
        // Time going backwards, with now < at, also allows speaking, so a sect cannot stay
        // silenced forever.
        if (at == null || now - at >= FACTION_GAP || now < at) {
            last.put(key, now);
            return true;
        }
        return false;
    }

    /** Entities that can witness: players, sect villagers, sect masters and cultivators. */
    private static boolean sectFolk(LivingEntity e) {
        return e instanceof Player
                || e instanceof SectVillager
                || e instanceof SectMaster
                || e.hasData(MurimAttachments.CULTIVATION);
    }
}
