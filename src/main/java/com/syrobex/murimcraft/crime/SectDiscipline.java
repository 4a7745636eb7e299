package com.syrobex.murimcraft.crime;

import com.syrobex.murimcraft.cultivation.HeartDemonFeeds;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.healer.InjuryRules;
import com.syrobex.murimcraft.healer.InternalInjury;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.hierarchy.SectRanks;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.seat.SeatPlan;
import com.syrobex.murimcraft.village.seat.SectMountain;
import com.syrobex.murimcraft.village.seat.SectSeatSites;

import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jspecify.annotations.Nullable;

/**
 * Discipline inside a sect. A member who offends on his own sect's ground is judged by the sect
 * rather than the ordinary law: a sect with a seat sends him to face the wall in its wall cell for a
 * term, a cult-law sect takes its bill in merit and beatings. Everyone else answers to the law.
 */
public final class SectDiscipline {

    private SectDiscipline() {}

    /** Who judges the crime — the member's own sect (wall or cult), else the ordinary law. */
    public enum Way { WALL, CULT, LAW }

    public static Way way(ServerPlayer player, @Nullable String jurisdiction) {
        return way(MurimAttachments.get(player).sect().map(Identifier::getPath).orElse(null),
                jurisdiction);
    }

    public static Way way(@Nullable String memberSect, @Nullable String jurisdiction) {
        // Only a member offending on his own sect's ground is judged by the sect; any missing
        // value means the ordinary law.
        if (memberSect == null || jurisdiction == null || !memberSect.equals(jurisdiction)) {
            return Way.LAW;
        }
        // Cult law is checked before the seat, so a cult sect with a seat is still judged by cult
        // law.
        if (Jurisdictions.cultLaw(jurisdiction)) {
            return Way.CULT;
        }
        // Own sect: only a sect with a seat has a wall to face.
        return SectSeatSites.index(jurisdiction) >= 0
                ? Way.WALL
                : Way.LAW;
    }

    /** The seat module that holds the wall cell. */
    public static final String MODULE = "wall_cell";

    /**
     * Where inside the cell module the prisoner stands, where he is released to, and the faction
     * deed earned for serving the term.
     */
    public static final BlockPos CELL = new BlockPos(5, 1, 3);
    public static final BlockPos OUT = new BlockPos(5, 1, 9);
    public static final String SERVED = "wall_served";

    /** Number of counsel lines rotated through. */
    static final int COUNSELS = 4;

    /** Height above the cell position the prisoner is placed at. */
    static final double SEAT = 0.3125;

    // --- Where the cells are ---

    /** Game ticks per minute. */
    private static final int MINUTE = 1200;

    /** The wall cell in a sect's seat, in the overworld — else null. */
    public static Jails.@Nullable Cell cell(ServerLevel level, String sect) {
        // The hook is copied to a local once; a hook that returns null falls through to the real
        // lookup.
        BiFunction<ServerLevel, String, Jails.Cell> override = testCell;
        if (override != null) {
            Jails.Cell made = override.apply(level, sect);
            if (made != null) {
                return made;
            }
        }
        // Seats exist only in the overworld, so other dimensions have no cell.
        if (level.dimension() != Level.OVERWORLD) {
            return null;
        }
        int index = SectSeatSites.index(sect);
        SeatPlan.Module module =
                index < 0 ? null : SeatPlan.of(sect)
                        .module(MODULE);
        if (module == null) {
            return null;
        }
        int[][] levels = SectMountain.levels(
                level.getSeed(), level.getChunkSource().randomState());
        if (levels == null) {
            return null;
        }
        int[] spot = SectSeatSites.positions(
                level.getSeed())[index];
        BlockPos origin = new BlockPos(spot[0] + module.originX(),
                levels[index][0] + module.y(), spot[1] + module.originZ());
        return new Jails.Cell(
                StructureTemplate
                        .transform(CELL, Mirror.NONE, module.rot(), BlockPos.ZERO)
                        .offset(origin),
                StructureTemplate
                        .transform(OUT, Mirror.NONE, module.rot(), BlockPos.ZERO)
                        .offset(origin));
    }

    /** Test hook: the cell for a sect, tried first; {@code null} restores the real lookup. */
    public static volatile @Nullable BiFunction<ServerLevel, String, Jails.Cell> testCell;

    // --- The sentence ---

    /**
     * Sends the player to face the wall: the term is set by the taels owed (shorter when he
     * submitted), his goods are confiscated, and he is placed in the cell. A {@code null} judge is
     * spoken for by the sect's wall judge.
     */
    public static @Nullable Sentence faceTheWall(ServerPlayer player, String sect,
            @Nullable Component judge, boolean submitted) {
        if (!(player.level() instanceof ServerLevel level)) {
            return null;
        }
        Jails.Cell cell = cell(level, sect);
        if (cell == null) {
            return null;
        }
        CrimeRules rules = CrimeRules.get(level.registryAccess());
        int taels = Crime.owed(player, sect);
        int minutes = rules.discipline().minutes(rules.law().jail(), taels, submitted);
        long now = level.getGameTime();
        // The cast to long keeps the product from overflowing int: 30 minutes is 36,000 ticks
        // added to the game time.
        Sentence s = new Sentence(Sentence.WALL, sect, now + minutes * (long) MINUTE,
                taels, cell.cell(), cell.out(), false);
        // Confiscation and Crime.owed run before the teleport; taels are read first so the
        // sentence records the debt before goods are taken.
        Confiscation.take(player, sect);
        // The player must dismount or the teleport would not place him in the cell.
        player.stopRiding();
        // Seated in the cell, facing the fixed direction.
        BlockPos at = cell.cell();
        // Placed at the block centre and slightly raised by SEAT so he sits in the cell, with a
        // fixed yaw and pitch.
        player.teleportTo(level, at.getX() + 0.5, at.getY() + SEAT, at.getZ() + 0.5,
                Set.of(), 180f, 10f, true);
        Jails.set(player, s);
        Component who = judge != null ? judge
                : Component.translatable(
                        "murimcraft.crime.wall.judge");
        player.sendSystemMessage(Component.translatable(
                "murimcraft.master.say", who,
                Component.translatable(
                        submitted ? "murimcraft.crime.wall.pronounce.submitted"
                                : "murimcraft.crime.wall.pronounce", minutes)));
        player.sendSystemMessage(Component.translatable(
                "murimcraft.crime.wall.in", Jurisdictions.name(sect), Jails.clock(s.until() - now))
                .withStyle(ChatFormatting.GOLD));
        return s;
    }

    /** Counsel every counsel interval, the {@link #COUNSELS} lines in rotation; straying is escape. */
    static void tick(ServerPlayer player, Sentence s, long now) {
        int every = CrimeRules.get(player.level().registryAccess())
                .discipline().counselTicks();
        // Counsel fires in the 20 ticks before each multiple of the interval left, and not in the
        // last second of the term.
        if ((s.until() - now) % every < 20L && s.until() - now > 20L) {
            player.sendSystemMessage(Component.translatable(
                    "murimcraft.master.say",
                    Component.translatable(
                            "murimcraft.crime.wall.judge"),
                    Component.translatable(
                            "murimcraft.crime.wall.counsel."
                                    + Math.floorMod((int) (now / every), COUNSELS)))
                    .withStyle(ChatFormatting.GRAY));
        }
        // More than six blocks from the cell counts as deserting.
        if (player.distanceToSqr(s.cell().getX() + 0.5, s.cell().getY(), s.cell().getZ() + 0.5) > 36.0) {
            player.sendSystemMessage(Component.translatable(
                    "murimcraft.crime.wall.deserted").withStyle(ChatFormatting.RED));
            Jails.escape(player, s);
        }
    }

    /** Term served: debt settled, heart demon relieved, faction deed earned, player let out. */
    static void release(ServerPlayer player, Sentence s) {
        // The sentence is cleared first so a later step cannot leave the player both released and
        // still serving.
        Jails.set(player, Sentence.NONE);
        CrimeRules rules = CrimeRules.get(player.level().registryAccess());
        Crime.settle(player, s.jurisdiction());
        // Relief per minute of the unreduced term.
        int minutes = rules.discipline().minutes(rules.law().jail(), s.taels(), false);
        HeartDemonFeeds.relieve(player,
                minutes * rules.discipline().reliefPerMinute());
        // The sect's faction records the served term.
        Factions.ofSect(player.level().registryAccess(),
                Identifier.fromNamespaceAndPath(
                        "murimcraft", s.jurisdiction()))
                .ifPresent(f -> Factions.deed(player, SERVED, f));
        player.teleportTo(s.out().getX() + 0.5, s.out().getY(), s.out().getZ() + 0.5);
        player.sendSystemMessage(Component.translatable(
                "murimcraft.master.say",
                Component.translatable("murimcraft.crime.wall.judge"),
                Component.translatable("murimcraft.crime.wall.release")));
    }

    /**
     * A cult-law beating: health drops to at most one, with the rod's chance of an internal injury of
     * the rod's severity.
     */
    static void beat(ServerPlayer player) {
        ServerLevel level = player.level();
        CrimeRules.Law.Rod rod = CrimeRules.get(level.registryAccess()).law().rod();
        // Health never rises here: a player already under one keeps his health.
        player.setHealth(Math.min(player.getHealth(), 1.0F));
        if (player.getRandom().nextFloat() < rod.injuryChance()) {
            // The injury is stamped with wall-clock time, not game time.
            InternalInjury.inflict(player, rod.severity(),
                    System.currentTimeMillis(),
                    InjuryRules.get(level.registryAccess()));
        }
        player.sendSystemMessage(Component.translatable(
                "murimcraft.crime.cult_beating").withStyle(ChatFormatting.DARK_RED));
    }

    /**
     * An offence against one's own sect costs merit: the {@link CrimeRules.Discipline} forfeit for the
     * taels, capped at the merit the player has. Under the ordinary law nothing is taken.
     */
    static void forfeit(ServerPlayer player, String jurisdiction, int taels) {
        Way way = way(player, jurisdiction);
        if (way == Way.LAW) {
            return;
        }
        // The forfeit is capped at the merit held, so a player with no merit loses nothing and
        // gets no message.
        int lose = Math.min(CultMerit.merit(player),
                CrimeRules.get(player.level().registryAccess())
                        .discipline().forfeit(taels, way == Way.CULT));
        // The message is sent only when spend reports success.
        if (lose > 0 && CultMerit.spend(player, lose)) {
            player.sendSystemMessage(Component.translatable(
                    "murimcraft.crime.discipline.merit",
                    Jurisdictions.name(jurisdiction), lose)
                    .withStyle(ChatFormatting.RED));
        }
    }

    // --- The line ---

    /**
     * The "submit" talk option: offered by a sect master or a senior ranked villager of the sect the
     * player owes, with the term as its note; choosing it sends the player to face the wall.
     */
    static void registerTalk() {
        TalkOptions.register(TalkOption.noted("submit", 35,
                        (n, p) -> canSubmit(n, p),
                        (n, p) -> Component.translatable(
                                "murimcraft.talk.opt.submit"),
                        (n, p) -> Component.translatable(
                                "murimcraft.talk.submit.note",
                                CrimeRules.get(p.level().registryAccess()).discipline().minutes(
                                        CrimeRules.get(p.level().registryAccess()).law().jail(),
                                        Crime.owed(p, sectOf(n)), true)),
                        (n, p) -> {
                            // canSubmit is checked again on choosing, since the player's state may
                            // have changed since the option was offered.
                            if (!canSubmit(n, p) || faceTheWall(p, sectOf(n), n.getDisplayName(),
                                    true) == null) {
                                return TalkOption.Reply.say(
                                        Component.translatable(
                                                "murimcraft.talk.submit.no"));
                            }
                            return TalkOption.Reply.leave();
                        }));
    }

    /** Who may receive the submission: a senior of the sect you owe, with no sentence on you and a cell to go to. */
    public static boolean canSubmit(Mob npc, ServerPlayer player) {
        String sect = sectOf(npc);
        boolean elder = npc instanceof SectMaster
                || (npc instanceof SectVillager v && senior(
                        player, sect, v.rank()));
        return elder && way(player, sect) == Way.WALL
                && Crime.owed(player, sect) > 0
                && Jails.sentence(player).none()
                && player.level() instanceof ServerLevel level
                && cell(level, sect) != null;
    }

    private static String sectOf(Mob npc) {
        // An npc of any other type gets an empty sect, which matches no jurisdiction and so falls
        // to the ordinary law.
        return npc instanceof SectMaster m ? m.sect().getPath()
                : npc instanceof SectVillager v ? v.sect().getPath() : "";
    }

    /** Is the rank at or above the law's lowest judging rank in the sect's hierarchy? */
    static boolean senior(ServerPlayer player, String sect, String rank) {
        if (rank.isEmpty() || player.level().getServer() == null) {
            return false;
        }
        // Ranks are listed highest first, so a rank qualifies up to the law's named lowest.
        String lowest = CrimeRules.get(player.level().registryAccess())
                .law().rank().lowest(sect);
        return SectRanks.of(player.level().getServer(),
                Identifier.fromNamespaceAndPath("murimcraft", sect))
                .map(h -> {
                    int at = -1;
                    int need = -1;
                    for (int k = 0; k < h.ranks().size(); k++) {
                        // Only the first occurrence of each id is taken; a rank absent from the
                        // hierarchy never qualifies.
                        if (h.ranks().get(k).id().equals(rank) && at < 0) {
                            at = k;
                        }
                        if (h.ranks().get(k).id().equals(lowest) && need < 0) {
                            need = k;
                        }
                    }
                    // Lower index is higher rank: with ranks master, elder, deacon and lowest
                    // elder, master (0) and elder (1) qualify, deacon (2) does not.
                    return at >= 0 && need >= 0 && at <= need;
                })
                .orElse(false);
    }
}
