package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.cultivation.qi.QiMath;
import com.syrobex.murimcraft.cultivation.qi.StoredQiLoop;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.RealmWall;
import com.syrobex.murimcraft.npc.NpcTiers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;

import org.jspecify.annotations.Nullable;

/**
 * The wall into the next realm: which lines it asks (path stage, a win against a stronger foe,
 * seclusion, a rival duel, refined five Qi, the heart demon), how they read, and the deed hooks
 * that fill them in.
 *
 * <p>All state is the {@link WallState} attachment.
 */
public final class Walls {

    static final int ROOM_REACH = 8;
    static final int ROOF_REACH = 24;

    private Walls() {
    }

    public enum Kind { PATH, WIN, SECLUSION, RIVAL, FIVE_QI, HEART_DEMON }

    /**
     * One line of what the next realm asks. {@link Kind#HEART_DEMON HEART_DEMON} lines are never
     * met ({@code have == 0}, {@code need == 1}) and never block.
     */
    public record Line(Kind kind, boolean met, int have, int need) {

        public boolean blocks() {
            return !met && kind != Kind.HEART_DEMON;
        }
    }

    /** Empty at the top realm, where there is no wall to show. */
    public static Optional<RealmWall> next(Progression prog, int realm) {
        // Realm 8 is the top; there is no wall into realm 9.
        return realm >= 8 ? Optional.empty() : prog.wallInto(realm + 1);
    }

    /** What the wall into the next realm is made of. Empty when there is no such wall. */
    public static List<Line> lines(Progression prog, int realm, WallState st, int mainStage) {
        // Passing 0 for five Qi means any FIVE_QI line stays unmet through this overload.
        return lines(prog, realm, st, mainStage, 0);
    }

    public static List<Line> lines(Progression prog, int realm, WallState st, int mainStage, int fiveQi) {
        Optional<RealmWall> wall = next(prog, realm);
        if (wall.isEmpty()) {
            return List.of();
        }
        RealmWall w = wall.get();
        // A tally kept for another realm counts as nothing, so WIN, SECLUSION and RIVAL lines read
        // unmet until forRealm refreshes it.
        boolean current = st.realm() == realm;
        List<Line> out = new ArrayList<>(4);
        if (w.pathStage() > 0) {
            out.add(new Line(Kind.PATH, mainStage >= w.pathStage(), mainStage, w.pathStage()));
        }
        if (w.winVsRealm().isPresent()) {
            out.add(new Line(Kind.WIN, current && st.won(), current && st.won() ? 1 : 0, 1));
        }
        if (w.seclusionSeconds() > 0) {
            boolean done = current && st.secluded();
            // A finished seclusion shows the full need, e.g. 600/600, even though the stored
            // seconds were reset to 0.
            out.add(new Line(Kind.SECLUSION, done, done ? w.seclusionSeconds() : current ? st.seclusion() : 0,
                    w.seclusionSeconds()));
        }
        if (w.rivalDuel()) {
            out.add(new Line(Kind.RIVAL, current && st.rivalBeaten(), current && st.rivalBeaten() ? 1 : 0, 1));
        }
        if (w.fiveQiRefined() > 0f) {
            // Have is clamped to 0..5 for display; met needs all five.
            out.add(new Line(Kind.FIVE_QI, fiveQi >= 5, Math.clamp(fiveQi, 0, 5), 5));
        }
        if (w.heartDemon()) {
            out.add(new Line(Kind.HEART_DEMON, false, 0, 1));
        }
        return out;
    }

    /** The first line blocking the breakthrough, or {@code null} if there is none. */
    @Nullable
    public static Line missing(Progression prog, int realm, WallState st, int mainStage) {
        return missing(prog, realm, st, mainStage, 0);
    }

    @Nullable
    public static Line missing(Progression prog, int realm, WallState st, int mainStage, int fiveQi) {
        for (Line l : lines(prog, realm, st, mainStage, fiveQi)) {
            if (l.blocks()) {
                return l;
            }
        }
        return null;
    }

    /**
     * Refined channels this cultivator counts, judged from the Qi they hold against what the wall
     * asks. 0 when the next wall asks none.
     */
    public static int fiveQi(LivingEntity e, Progression prog) {
        int realm = MurimAttachments.get(e).realm();
        Optional<RealmWall> w = next(prog, realm);
        if (w.isEmpty() || w.get().fiveQiRefined() <= 0f) {
            return 0;
        }
        // The span is capped at realm 7 because QiGain has no span past it.
        float span = QiGain.span(prog, Math.min(realm, 7));
        return QiMath.fiveQi(StoredQiLoop.get(e), realm, span, w.get().fiveQiRefined());
    }

    @Nullable
    public static Line missing(Player p, Progression prog) {
        return missing(prog, MurimAttachments.get(p).realm(), MurimAttachments.walls(p), Insight.mainStage(p),
                fiveQi(p, prog));
    }

    /** True when the wall into {@code target} has the heart demon line. */
    public static boolean heartDemonAlways(Progression prog, int target) {
        return prog.wallInto(target).map(RealmWall::heartDemon).orElse(false);
    }

    public static MutableComponent name(RealmWall w) {
        return Component.translatable("murimcraft.wall." + w.id());
    }

    public static MutableComponent lore(RealmWall w) {
        return Component.translatable("murimcraft.wall." + w.id() + ".lore");
    }

    public static MutableComponent text(LivingEntity e, Line l) {
        return switch (l.kind()) {
            case PATH -> l.met() ? Component.translatable("murimcraft.wall.line.path.met")
                    : Insight.mainPathLine(e, l.need());
            case WIN -> Component.translatable(l.met() ? "murimcraft.wall.line.win.met" : "murimcraft.wall.line.win");
            case SECLUSION -> l.met() ? Component.translatable("murimcraft.wall.line.seclusion.met")
                    : Component.translatable("murimcraft.wall.line.seclusion", clock(l.have()), clock(l.need()));
            case RIVAL -> {
                var r = MurimAttachments.walls(e).rival();
                Component who = r.isPresent() ? rivalName(r.get())
                        : Component.translatable("murimcraft.wall.rival.unnamed");
                yield Component.translatable(l.met() ? "murimcraft.wall.line.rival.met"
                        : "murimcraft.wall.line.rival", who);
            }
            case FIVE_QI -> l.met() ? Component.translatable("murimcraft.wall.line.five_qi.met")
                    : Component.translatable("murimcraft.wall.line.five_qi", l.have(), l.need());
            case HEART_DEMON -> Component.translatable("murimcraft.wall.line.heart_demon");
        };
    }

    /** A hint for how to meet the line's kind. */
    public static MutableComponent hint(Line l) {
        return Component.translatable("murimcraft.wall.hint." + l.kind().name().toLowerCase(java.util.Locale.ROOT));
    }

    /** The rival's name as a translation key built from the stored name. */
    public static MutableComponent rivalName(WallState.Rival r) {
        return Component.translatable("murimcraft.rival." + r.name());
    }

    static String clock(int seconds) {
        // 125 seconds reads 2:05.
        return seconds / 60 + ":" + String.format(java.util.Locale.ROOT, "%02d", seconds % 60);
    }

    /** A single refusal line naming the wall and its first blocking line. Null if nothing blocks. */
    @Nullable
    public static Component refusal(ServerPlayer p) {
        Progression prog = CultivationLoop.progression(p.level());
        Line l = missing(p, prog);
        if (l == null) {
            return null;
        }
        // Safe to unwrap: a blocking line exists only when next() found a wall.
        RealmWall w = next(prog, MurimAttachments.get(p).realm()).orElseThrow();
        return Component.translatable("murimcraft.wall.refuse", name(w), text(p, l));
    }

    // ---------- deeds ----------

    /** Counts a kill as a win when the victim is a cultivator or has a sensed realm above 0. */
    static void kill(ServerPlayer killer, LivingEntity victim) {
        // Cultivators, attached entities and tiered NPC mobs always count as a win attempt even at
        // realm 0; others need a sensed realm above 0.
        boolean murim = victim instanceof Player
                || victim.hasData(MurimAttachments.CULTIVATION)
                || victim instanceof Mob mob && NpcTiers.standing(mob) != null;
        int theirs = murim ? Cultivators.realm(victim) : QiSense.realm(victim);
        if (murim || theirs > 0) {
            won(killer, theirs);
        }
    }

    /** Marks the win line met if the foe is strong enough for the next wall. A no-op otherwise. */
    public static void won(@Nullable ServerPlayer winner, int foeRealm) {
        if (winner == null) {
            return;
        }
        Progression prog = CultivationLoop.progression(winner.level());
        int mine = MurimAttachments.get(winner).realm();
        Optional<Integer> line = next(prog, mine).flatMap(RealmWall::winVsRealm);
        // The foe must be at least winVsRealm realms above the winner, e.g. mine 2 with offset 1
        // needs foe realm 3; an existing win is not marked twice.
        if (line.isEmpty() || foeRealm < mine + line.get() || MurimAttachments.walls(winner).won()) {
            return;
        }
        MurimAttachments.updateWalls(winner, WallState::withWon);
        met(winner, "murimcraft.wall.met.win");
    }

    static void met(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable(key, args).withStyle(ChatFormatting.GOLD));
        p.level().playSound(null, p.blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.8f, 0.7f);
    }

    // ---------- Seclusion ----------

    static int seclusionNeeded(ServerPlayer p, Progression prog) {
        int need = next(prog, MurimAttachments.get(p).realm()).map(RealmWall::seclusionSeconds).orElse(0);
        // Once secluded, no more seclusion is needed for this realm.
        return need <= 0 || MurimAttachments.walls(p).secluded() ? 0 : need;
    }

    /** Begins the seclusion if the next wall asks one and the room is quiet. */
    static void sitting(ServerPlayer p, Session s) {
        // Cleared first so every early return leaves no seclusion running.
        s.secluding = false;
        if (s.suppressing()) {
            return;
        }
        Progression prog = CultivationLoop.progression(p.level());
        int need = seclusionNeeded(p, prog);
        if (need <= 0) {
            return;
        }
        if (!quiet(p.level(), BlockPos.containing(p.getEyePosition()))) {
            p.sendSystemMessage(Component.translatable("murimcraft.wall.seclusion.open"));
            return;
        }
        s.secluding = true;
        // Restarts progress from 0; an interrupted sitting never resumes.
        MurimAttachments.updateWalls(p, w -> w.withSeclusion(0));
        p.sendSystemMessage(Component.translatable("murimcraft.wall.seclusion.begin", clock(need))
                .withStyle(ChatFormatting.GOLD));
        p.level().playSound(null, p.blockPosition(), SoundEvents.WOODEN_DOOR_CLOSE, SoundSource.PLAYERS, 1f, 0.6f);
    }

    /** True while the seclusion is still running after this second; false once it is over or not going. */
    static boolean secludeSecond(ServerPlayer p, Session s, long now, Progression prog) {
        if (!s.secluding) {
            return false;
        }
        int need = seclusionNeeded(p, prog);
        if (need <= 0) {
            s.secluding = false;
            return false;
        }
        // Elapsed ticks turn to whole seconds from meditation start, capped so a long sit cannot
        // overflow int.
        int seconds = (int) Math.min(Integer.MAX_VALUE, (now - s.meditatingSince) / 20);
        // each secluded second also washes purity at the meditation rate
        QiPurity.washSecond(p, prog, prog.purity().meditationPurify());
        // Completion clears secluding before updating, so the next second returns false straight
        // away.
        if (seconds >= need) {
            s.secluding = false;
            MurimAttachments.updateWalls(p, WallState::withSecluded);
            met(p, "murimcraft.wall.met.seclusion");
            return false;
        }
        MurimAttachments.updateWalls(p, w -> w.withSeclusion(seconds));
        return true;
    }

    static void sittingEnded(ServerPlayer p, Session s) {
        if (!s.secluding) {
            return;
        }
        // Breaking the sitting early throws away counted seconds and warns in red.
        s.secluding = false;
        MurimAttachments.updateWalls(p, w -> w.withSeclusion(0));
        p.sendSystemMessage(Component.translatable("murimcraft.wall.seclusion.broken").withStyle(ChatFormatting.RED));
    }

    // ---------- the room ----------

    static boolean roofed(ServerLevel level, BlockPos head) {
        for (int i = 1; i <= ROOF_REACH; i++) {
            BlockPos at = head.above(i);
            // Reaching the build height means open sky above, so not roofed.
            if (at.getY() >= level.getMaxY()) {
                return false;
            }
            // Either a full opaque block or anything with collision, such as a slab, serves as
            // roof.
            if (level.getBlockState(at).isSolidRender() || !level.getBlockState(at).getCollisionShape(level, at).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Roofed, and either without sky light at the head or walled: a solid block at head or foot
     * height within {@link #ROOM_REACH} in at least three horizontal directions.
     */
    public static boolean quiet(ServerLevel level, BlockPos head) {
        if (!roofed(level, head)) {
            return false;
        }
        // A roofed spot with no sky light counts as closed without checking walls.
        if (level.getBrightness(LightLayer.SKY, head) == 0) {
            return true;
        }
        int walls = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            for (int i = 1; i <= ROOM_REACH; i++) {
                BlockPos at = head.relative(d, i);
                if (!level.isLoaded(at)) {
                    break; // unloaded blocks count as no wall in this direction
                }
                // The block at foot height also counts, so a wall only one block high is enough.
                if (level.getBlockState(at).isSolidRender() || level.getBlockState(at.below()).isSolidRender()) {
                    walls++;
                    break;
                }
            }
        }
        // Three of four sides walled leaves room for a single open doorway.
        return walls >= 3;
    }
}
