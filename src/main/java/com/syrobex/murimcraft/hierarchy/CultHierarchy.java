package com.syrobex.murimcraft.hierarchy;

import com.syrobex.murimcraft.npc.NpcSeats;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

/**
 * The Cult's standing body: the {@value #HEAVENLY_DEMON} at the head, the Council
 * Elders below, the Left and Right Guardians beside, and the Eight Demonic Supremes
 * on their terraces. Each office is a fixed seat that {@link #populateSeat} tops up
 * when vacant.
 */
public final class CultHierarchy {

    /** Office rank ids. */
    public static final String HEAVENLY_DEMON = "heavenly_demon";
    public static final String COUNCIL_ELDER = "council_elder";
    public static final String LEFT_GUARDIAN  = "left_guardian";
    public static final String RIGHT_GUARDIAN = "right_guardian";
    /** The rank every one of the Eight Demonic Supremes wears. */
    public static final String DEMONIC_SUPREME = "demonic_supreme";

    /** Realms the offices are spawned at. */
    public static final int ELDER_REALM    = 7;
    public static final int GUARDIAN_REALM = 8;

    private CultHierarchy() {}

    /** The Cult title a member of the given realm carries. */
    public static String title(int realm) {
        // Realms are checked from the top down, so 9 and above, 6 to 8, then one title each for 5,
        // 4, 3 and 2; anything below 2, negatives included, falls to the lowest soldier title.
        if (realm >= 9) return "heavenly_demon";
        if (realm >= 6) return "demonic_king";
        if (realm == 5) return "elder";
        if (realm == 4) return "hall_master";
        if (realm == 3) return "high_grade_demonic_soldier";
        if (realm == 2) return "middle_grade_demonic_soldier";
        return "low_grade_demonic_soldier";
    }

    /** The realm an office is spawned at, or empty if the rank is not a Cult office. */
    public static Optional<Integer> roleRealm(String rank) {
        // Every Demonic Supreme shares one rank string, so a supreme's office realm comes from the
        // rank alone and does not depend on which of the eight he is.
        return switch (rank) {
            case HEAVENLY_DEMON -> Optional.of(9);
            case COUNCIL_ELDER  -> Optional.of(ELDER_REALM);
            case LEFT_GUARDIAN, RIGHT_GUARDIAN -> Optional.of(GUARDIAN_REALM);
            case DEMONIC_SUPREME -> Optional.of(GUARDIAN_REALM);
            default -> Optional.empty();
        };
    }

    /**
     * Spawns an office NPC at {@code pos} at its office's realm, using the role itself
     * as its voice identity.
     */
    public static SectVillager spawn(ServerLevel level, String role, BlockPos pos) {
        return spawn(level, role, pos, role);
    }

    /**
     * {@link #spawn(ServerLevel, String, BlockPos)} with an explicit voice
     * {@code identity}, so seats sharing a rank can still speak differently.
     *
     * @throws IllegalArgumentException if {@code role} is not a Cult office
     */
    public static SectVillager spawn(ServerLevel level, String role, BlockPos pos, String identity) {
        // This fails before any entity is created, so an unknown role never leaves a half-built
        // villager in the world.
        int realm = roleRealm(role).orElseThrow(() -> new IllegalArgumentException("not a Cult role: " + role));
        SectVillager v = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.COMMAND);
        v.setSect(DivineCult.SECT);
        v.setRank(role);
        // Adding 0.5 to x and z centres the NPC on the block, so a seat at (10, 64, -3) spawns him
        // at (10.5, 64, -2.5).
        v.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // Seat holders must survive chunk unloads; otherwise a despawned office would be refilled
        // each time the seat is populated.
        v.setPersistenceRequired();
        // Cultivation is applied before the entity is added, so it enters the world already at its
        // office realm.
        MobCultivation.apply(v, new MobRealm(realm, false));
        NpcTiers.note(v, identity);
        level.addFreshEntity(v);
        return v;
    }

    /**
     * Spawns one of the Eight Demonic Supremes at {@code pos}: a Cult warrior dressed
     * by {@link DemonicSupremes#dress} and grown to {@value #GUARDIAN_REALM}.
     */
    public static SectVillager spawnSupreme(ServerLevel level, DemonicSupremes.Supreme s, BlockPos pos) {
        SectVillager v = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.COMMAND);
        v.setSect(DivineCult.SECT);
        // Here dress sets the rank, not setRank(role), so supremes skip roleRealm and are grown
        // straight to GUARDIAN_REALM.
        DemonicSupremes.dress(v, s);   // persona, rank and weapon
        v.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        v.setPersistenceRequired();
        MobCultivation.apply(v, new MobRealm(GUARDIAN_REALM, false));
        NpcTiers.note(v, s.identity());
        level.addFreshEntity(v);
        return v;
    }

    /**
     * Is {@code s}'s seat already taken? A villager with his persona within
     * {@code radius}, or a seat still queued to spawn, counts.
     */
    public static boolean supremePresent(ServerLevel level, DemonicSupremes.Supreme s, BlockPos at, int radius) {
        // Supremes are matched by persona key, not by rank, because all eight share one rank and a
        // rank check would treat any one of them as every one.
        return NpcSeats.pending(level, s.identity())
                || !level.getEntitiesOfClass(SectVillager.class, new AABB(at).inflate(radius),
                        v -> s.key().equals(v.persona())).isEmpty();
    }

    /** The fixed {@code {dx, dz}} offset of each supreme's spot from the seat origin. */
    static int[] terraceSpot(DemonicSupremes.Direction d) {
        // All eight spots lie on one row, dz 1, at steps of 3: the N, NW, W and SW supremes run
        // from -10 to -19 and the NE, E, SE and S supremes from 10 to 19, so none overlaps the
        // guardians at ±3.
        return switch (d) {
            case NE -> new int[]{10, 1};
            case E  -> new int[]{13, 1};
            case SE -> new int[]{16, 1};
            case S  -> new int[]{19, 1};
            case N  -> new int[]{-10, 1};
            case NW -> new int[]{-13, 1};
            case W  -> new int[]{-16, 1};
            case SW -> new int[]{-19, 1};
        };
    }

    /** Seated OR queued: a queued office seat counts as taken so it is not spawned twice. */
    private static boolean occupied(ServerLevel level, String role, BlockPos at) {
        // The 48-block search is centred on the origin passed in, not on the mapped spawn
        // position, so a custom mapping must keep its seats within 48 blocks of the origin or each
        // call will spawn them again.
        return present(level, role, at, 48) || NpcSeats.pending(level, role);
    }

    /** Is a {@code role}-ranked Cult member within {@code radius} of {@code at}? */
    public static boolean present(ServerLevel level, String role, BlockPos at, int radius) {
        return !level.getEntitiesOfClass(SectVillager.class, new AABB(at).inflate(radius),
                v -> role.equals(v.rank())).isEmpty();
    }

    /**
     * Fills whichever office seats are vacant. The Heavenly Demon and the guardians are
     * single seats; the Council Elders are counted and topped back up to five. Returns
     * the NPCs spawned.
     */
    public static List<SectVillager> populateSeat(ServerLevel level, BlockPos origin) {
        // plain offsets from the origin, same height
        return populateSeat(level, origin, (dx, dz) -> origin.offset(dx, 0, dz));
    }

    /**
     * {@link #populateSeat(ServerLevel, BlockPos)} with a custom mapping from a
     * {@code {dx, dz}} offset to the spawn position.
     */
    public static List<SectVillager> populateSeat(ServerLevel level, BlockPos origin,
            BiFunction<Integer, Integer, BlockPos> at) {
        List<SectVillager> out = new ArrayList<>();
        if (!occupied(level, HEAVENLY_DEMON, origin))
            out.add(spawn(level, HEAVENLY_DEMON, at.apply(0, 0), HEAVENLY_DEMON));
        if (!occupied(level, LEFT_GUARDIAN, origin))
            out.add(spawn(level, LEFT_GUARDIAN, at.apply(-3, 1), LEFT_GUARDIAN));
        if (!occupied(level, RIGHT_GUARDIAN, origin))
            out.add(spawn(level, RIGHT_GUARDIAN, at.apply(3, 1), RIGHT_GUARDIAN));
        // Live elders and queued elders are added together, so one already waiting to spawn counts
        // toward the five.
        long elders = level.getEntitiesOfClass(SectVillager.class, new AABB(origin).inflate(48),
                v -> COUNCIL_ELDER.equals(v.rank())).size() + NpcSeats.pendingPrefix(level, COUNCIL_ELDER);
        // The loop runs from the current count up to 5, so with 2 elders present only indices 2, 3
        // and 4 are spawned, at dx 0, 3 and 6; gaps left lower in the row are not refilled. A
        // count of 5 or more spawns none.
        for (int i = (int) elders; i < 5; i++)
            out.add(spawn(level, COUNCIL_ELDER, at.apply(-6 + 3 * i, 3), COUNCIL_ELDER + "_" + i));
        // a supreme is only seated here when he has no known residence of his own
        // and is not already present or queued
        for (DemonicSupremes.Supreme s : DemonicSupremes.ALL)
            if (DemonicSupremes.residence(level, s.direction()).isEmpty()
                    && !supremePresent(level, s, origin, 48)) {
                int[] spot = terraceSpot(s.direction());
                out.add(spawnSupreme(level, s, at.apply(spot[0], spot[1])));
            }
        return out;
    }

    /** Is this realm above every Cult office? */
    public static boolean npcOnly(int realm) {
        // This is true for 9 and above, the Heavenly Demon's realm, which is one above
        // GUARDIAN_REALM.
        return realm > GUARDIAN_REALM;
    }
}
