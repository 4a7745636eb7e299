/*
 * Runs the Longquan trial as bit flags packed into the player's SmithMastery longquan int. Talking
 * to the master begins the trial. Showing a self-made high-quality bronze piece marks the mountain
 * step. Good water quenches of a billet near the forge at distinct night hours count toward the
 * stream step. Seconds spent standing beside a hearth during overworld thunder fill the fire step.
 * Once all four flags are set, talk hands the held item to appraise, which sets the mastery trial
 * flag when the item qualifies. Each step reads the packed int, sets or rewrites its bits, and
 * writes them back through SmithMastery.update; register hooks the right-click listeners that feed
 * the stream step.
 */
package com.syrobex.murimcraft.forge.convergence;

import com.syrobex.murimcraft.forge.ForgeGrade;
import com.syrobex.murimcraft.forge.ForgeMaterial;
import com.syrobex.murimcraft.forge.ForgeSequence;
import com.syrobex.murimcraft.forge.ForgeWork;
import com.syrobex.murimcraft.forge.RareMetals;
import com.syrobex.murimcraft.forge.SmithMastery;
import com.syrobex.murimcraft.forge.Smithing;
import com.syrobex.murimcraft.forge.SmithyBlocks;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.npc.EssentialCatalog;
import com.syrobex.murimcraft.npc.NpcStanding;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jspecify.annotations.Nullable;

/**
 * 龙泉的考验：开始后须登山见高件、夜里在溪中淬火、雷雨中守火，最后持最好的那把由龙泉师傅鉴定。
 */
public final class LongquanTrial {

    /** 玩家与所指水源离炉这么近（水平）才算在龙泉池边。 */
    public static final int WELL_RADIUS = 64;
    /** 炉离龙泉炉这么近才记守火。 */
    public static final int HEARTH_RADIUS = 24;
    /** 玩家离炉这么近才算守火。 */
    public static final int STAND_RADIUS = 6;
    /** 守火要满这么多秒。 */
    public static final int FIRE_SECONDS = 60;

    /** 溪中淬火要凑满这么多个不同的夜间时辰。 */
    public static final int STREAM_HOURS = 3;
    /** 夜间时辰的范围（含两端）。 */
    public static final int NIGHT_FIRST = 13;
    /**
     * Hours 13 through 22 make ten night hours, exactly the ten bits that HOURS_MASK reserves.
     */
    public static final int NIGHT_LAST = 22;

    // longquan 字位（见 SmithMastery 布局）
    static final int BEGUN = 1;
    static final int MOUNTAIN = 2;
    /**
     * BEGUN uses bit 0 and MOUNTAIN bit 1, so the per-hour flags start at bit 2.
     */
    static final int HOURS_SHIFT = 2;
    /**
     * One bit per night hour, so hour 13 maps to bit 2 and hour 22 to bit 11; a repeated quench in
     * the same hour cannot add a second count.
     */
    static final int HOURS_MASK = 0b11_1111_1111 << HOURS_SHIFT; // bit2..11：第 13..22 时
    /**
     * FIRE is set only by fireSecond, at the moment the seconds counter reaches FIRE_SECONDS.
     */
    static final int FIRE = 1 << 12;
    static final int SECONDS_SHIFT = 13;
    /**
     * Seven bits can hold 0..127, which is enough for a counter that fireSecond caps at 60.
     */
    static final int SECONDS_MASK = 0b111_1111 << SECONDS_SHIFT; // bit13..19：0..60
    private static final String BRONZE = "murimcraft:bronze";

    private LongquanTrial() {}

    /**
     * Both listeners route through dip, which cancels the click only when it handled a billet in
     * the stream step.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(LongquanTrial::onUseBlock);
        NeoForge.EVENT_BUS.addListener(LongquanTrial::onUseItem);
    }

    public static boolean begun(int s) { return (s & BEGUN) != 0; }
    public static boolean mountain(int s) { return (s & MOUNTAIN) != 0; }
    /**
     * The count is the number of distinct night hours already recorded; for example, bits for
     * hours 13, 15 and 20 give 3, which makes stream true.
     */
    public static int hours(int s) { return Integer.bitCount(s & HOURS_MASK); }
    public static boolean stream(int s) { return hours(s) >= STREAM_HOURS; }
    public static boolean fire(int s) { return (s & FIRE) != 0; }
    public static int fireSeconds(int s) { return (s & SECONDS_MASK) >>> SECONDS_SHIFT; }

    /**
     * All four flags must be set. BEGUN is checked too, although the other flags are only ever set
     * after it.
     */
    public static boolean readyForAppraisal(int s) {
        return begun(s) && mountain(s) && stream(s) && fire(s);
    }

    static boolean hourUsed(int s, int hour) { return (s & hourBit(hour)) != 0; }

    private static int hourBit(int hour) {
        // Shift binds more loosely than + and -, so this is 1 << (2 + hour - 13): hour 13 gives
        // bit 2 and hour 22 gives bit 11. The result is meaningful only for night hours, and
        // poolQuench checks nightHour before using it.
        return 1 << HOURS_SHIFT + hour - NIGHT_FIRST; // 第 13 时 → 第 2 位
    }

    /** 主世界当前是第几时（0..23）。 */
    public static int hour(ServerLevel level) {
        // floorMod keeps a negative clock in 0..23999, and dividing by 1000 ticks gives the hour.
        // For example, a clock of 37500 becomes 13500 and then hour 13, which is a night hour.
        return (int) (Math.floorMod(level.getOverworldClockTime(), 24_000L) / 1_000L);
    }

    public static boolean nightHour(int hour) { return hour >= NIGHT_FIRST && hour <= NIGHT_LAST; }

    // ── 与龙泉师傅的对话 ───────────────────────────

    /** 这个村民是否龙泉师傅——按 NPC 的身份判断。 */
    public static boolean isMaster(SectVillager smith) {
        // An NPC with no standing yields null and is not the master.
        NpcStanding s = NpcTiers.standing(smith);
        return s != null && EssentialCatalog.LONGQUAN_MASTER.id().equals(s.identity());
    }

    /**
     * 与龙泉师傅对话：开始考验、认登山见高件、鉴定或报告进度。处理了返回 true。
     */
    public static boolean talk(SectVillager master, ServerPlayer p, InteractionHand hand) {
        if (!isMaster(master)) return false;
        SmithMastery mastery = SmithMastery.of(p);
        // A player who has already passed, or whose rank is below 4, gets false, so the
        // conversation is left unhandled here.
        if (mastery.trial() || Smithing.rank(p) < 4) return false;
        Component name = master.getName();
        // The threshold is the mastery points for rank 5, taken from the smithy data's rank
        // points. A player below it only hears the "early" line together with that number.
        int need = SmithMastery.points(Smithing.smithy(p.registryAccess()).rankPoints(), 5);
        if (mastery.points() < need) {
            say(p, Component.translatable("murimcraft.longquan_trial.early", name, need));
            return true;
        }
        ItemStack held = p.getItemInHand(hand);
        // The first qualifying talk only starts the trial and reports status; the held item is not
        // examined until a later talk.
        if (begin(p)) {
            say(p, Component.translatable("murimcraft.longquan_trial.begin", name));
            status(p);
            return true;
        }
        int s = SmithMastery.of(p).longquan();
        // Showing the bronze piece happens through talk. s is re-read afterwards because update
        // wrote a new value, and the conversation ends with a status report unless that showing
        // completed the last missing step.
        if (!mountain(s) && showMountain(p, held)) {
            say(p, Component.translatable("murimcraft.longquan_trial.mountain.shown", name));
            s = SmithMastery.of(p).longquan();
            if (!readyForAppraisal(s)) {
                status(p);
                return true;
            }
        }
        // When every step is done but the held item fails appraisal, the reply differs: a
        // self-made piece gets the "short" line plus a hint and the first reason from shortOf,
        // while anything else gets the "ask" line.
        if (readyForAppraisal(s)) {
            if (appraise(p, held, name)) return true;
            // 持的是自己打的：告诉差在哪。
            ForgeGrade g = held.get(MurimItems.FORGE_GRADE.get());
            // "Own" means the smith name stored on the grade equals the player's name string.
            boolean own = g != null && g.smith().equals(p.getName().getString());
            say(p, Component.translatable(own
                    ? "murimcraft.longquan_trial.appraisal.short"
                    : "murimcraft.longquan_trial.appraisal.ask", name));
            if (own) {
                p.sendSystemMessage(Component.translatable("murimcraft.longquan_trial.appraisal.hint")
                        .withStyle(ChatFormatting.GRAY));
                p.sendSystemMessage(shortOf(p, held, g).withStyle(ChatFormatting.YELLOW));
            }
            return true;
        }
        say(p, Component.translatable("murimcraft.longquan_trial.again", name));
        status(p);
        return true;
    }

    /** 开始考验；已开始则返回 false。 */
    public static boolean begin(ServerPlayer p) {
        // Calling this again after the trial has begun leaves the state unchanged and returns
        // false, which lets talk fall through to the later checks.
        if (begun(SmithMastery.of(p).longquan())) return false;
        SmithMastery.update(p, m -> m.withLongquan(m.longquan() | BEGUN));
        return true;
    }

    /**
     * 登山见高件：手持的须是自己打的、高品质的青铜件。
     */
    public static boolean showMountain(ServerPlayer p, ItemStack held) {
        int s = SmithMastery.of(p).longquan();
        // The step is accepted only once, and only after the trial has begun.
        if (!begun(s) || mountain(s)) return false;
        ForgeGrade grade = held.get(MurimItems.FORGE_GRADE.get());
        // All of these must hold: the item carries a forge grade, the player forged it, its
        // quality is HIGH, and its material id is the bronze one.
        if (grade == null || !grade.smith().equals(p.getName().getString())
                || grade.quality() != ForgeGrade.Quality.HIGH
                || !BRONZE.equals(grade.material())) return false;
        SmithMastery.update(p, m -> m.withLongquan(m.longquan() | MOUNTAIN));
        return true;
    }

    /** 最好的那把：自己打的高品质名器，或以可成名器的金属铸成、带锻造亲和的宝器。 */
    public static boolean bestBlade(ServerPlayer p, ItemStack held) {
        // A self-made HIGH piece of FAMOUS grade qualifies at once. A TREASURE piece qualifies
        // only if its metal lists FAMOUS among its grades and the item carries the forge affinity
        // component.
        ForgeGrade grade = held.get(MurimItems.FORGE_GRADE.get());
        if (grade == null || !grade.smith().equals(p.getName().getString())
                || grade.quality() != ForgeGrade.Quality.HIGH) return false;
        if (grade.grade() == ForgeGrade.Grade.FAMOUS) return true;
        ForgeMaterial m = RareMetals.metal(p.registryAccess(), held);
        return grade.grade() == ForgeGrade.Grade.TREASURE && m != null
                && m.grades().contains(ForgeGrade.Grade.FAMOUS)
                && held.has(RareMetals.FORGE_AFFINITY.get());
    }

    /** 手中这把还差什么的一句话。 */
    private static MutableComponent shortOf(ServerPlayer p, ItemStack held, ForgeGrade g) {
        // The checks run in order (quality, then the metal's FAMOUS grade, then TREASURE grade),
        // and the first one missed decides the message. If all of them pass, the refine message
        // names the refining minimum realm.
        if (g.quality() != ForgeGrade.Quality.HIGH)
            return Component.translatable("murimcraft.longquan_trial.appraisal.why.quality");
        ForgeMaterial m = RareMetals.metal(p.registryAccess(), held);
        if (m == null || !m.grades().contains(ForgeGrade.Grade.FAMOUS))
            return Component.translatable("murimcraft.longquan_trial.appraisal.why.metal");
        if (g.grade() != ForgeGrade.Grade.TREASURE)
            return Component.translatable("murimcraft.longquan_trial.appraisal.why.grade");
        return Component.translatable("murimcraft.longquan_trial.appraisal.why.refine",
                RareMetals.refining(p.registryAccess()).minRealm());
    }

    /** 鉴定：各段已成且持最好的那把，即完成考验。 */
    public static boolean appraise(ServerPlayer p, ItemStack held, Component master) {
        SmithMastery mastery = SmithMastery.of(p);
        // The trial flag blocks a repeat completion, and readiness is checked again so that
        // appraise can be called directly.
        if (mastery.trial() || !readyForAppraisal(mastery.longquan()) || !bestBlade(p, held)) return false;
        SmithMastery.update(p, SmithMastery::withTrial);
        p.sendSystemMessage(Component.translatable("murimcraft.longquan_trial.done",
                master, Component.translatable(SmithMastery.rankKey(5)))
                .withStyle(ChatFormatting.GOLD));
        // A null player argument makes the sound play for everyone near the position, including p.
        p.level().playSound(null, p.blockPosition(),
                SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.7F, 1F);
        return true;
    }

    /** 逐段报告考验进度。 */
    public static void status(ServerPlayer p) {
        int s = SmithMastery.of(p).longquan();
        // next stays true only while every earlier step is done, so the first unfinished step
        // shows in white and the later ones in gray. For example, with the mountain done and the
        // stream at 1/3, the mountain line is green, the stream line white, and the fire and
        // appraisal lines gray.
        boolean next = true;
        next = step(p, mountain(s), next,
                Component.translatable("murimcraft.longquan_trial.step.mountain"));
        next = step(p, stream(s), next, Component.translatable("murimcraft.longquan_trial.step.stream",
                hours(s), STREAM_HOURS));
        next = step(p, fire(s), next, Component.translatable("murimcraft.longquan_trial.step.fire",
                fireSeconds(s), FIRE_SECONDS));
        // Appraisal is never shown as done. It turns white only when the other three steps are
        // complete.
        step(p, false, readyForAppraisal(s),
                Component.translatable("murimcraft.longquan_trial.step.appraisal"));
    }

    /** 一段一行：已成显绿字；未成的，轮到的显白字，其余显灰字。 */
    private static boolean step(ServerPlayer p, boolean done, boolean next, Component line) {
        if (done) p.sendSystemMessage(
                Component.translatable("murimcraft.longquan_trial.step.done", line)
                        .withStyle(ChatFormatting.GREEN));
        else p.sendSystemMessage(
                Component.translatable("murimcraft.longquan_trial.step.open", line)
                        .withStyle(next ? ChatFormatting.WHITE : ChatFormatting.GRAY));
        // The result passes the "this step is next" state on to the following line only if this
        // step is finished.
        return next && done;
    }

    private static void say(ServerPlayer p, Component line) {
        p.sendSystemMessage(line);
    }

    // ── 溪中夜淬 ──────────────────────────

    public enum Pool {
        /** 这个时辰记上了。 */
        COUNTED,
        /** 这个时辰已记过。 */
        SAME_HOUR,
        /** 白天不算。 */
        DAY,
        /** 不在溪淬阶段。 */
        CLOSED
    }

    /**
     * 记一次溪中淬火，返回结果。
     */
    public static Pool poolQuench(ServerPlayer p, int hour) {
        // The checks run in a fixed order: outside the stream stage, then daytime, then an hour
        // already recorded, and only then is the new hour bit set.
        int s = SmithMastery.of(p).longquan();
        if (!begun(s) || stream(s)) return Pool.CLOSED;
        if (!nightHour(hour)) return Pool.DAY;
        if (hourUsed(s, hour)) return Pool.SAME_HOUR;
        SmithMastery.update(p, m -> m.withLongquan(m.longquan() | hourBit(hour)));
        return Pool.COUNTED;
    }

    private static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        // Cancelling with SUCCESS stops the click from doing anything else once dip has taken it.
        if (e.getEntity() instanceof ServerPlayer p && dip(p, e.getHand())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    private static void onUseItem(PlayerInteractEvent.RightClickItem e) {
        if (e.getEntity() instanceof ServerPlayer p && dip(p, e.getHand())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * @return 截下了这次交互才 true。
     */
    private static boolean dip(ServerPlayer p, InteractionHand hand) {
        ItemStack stack = p.getItemInHand(hand);
        // Only a billet held in the hand that clicked, and only in the overworld, is considered.
        if (!stack.is(SmithyBlocks.BILLET.get())
                || !(p.level() instanceof ServerLevel level)
                || level != level.getServer().overworld()) return false;
        int s = SmithMastery.of(p).longquan();
        // The stream step must be open, meaning the trial has begun and fewer than three hours are
        // recorded.
        if (!begun(s) || stream(s)) return false;
        ForgeWork work = Smithing.work(stack);
        // Billets at any stage other than QUENCH are left to normal handling.
        if (work == null || work.progress().stage() != ForgeSequence.Stage.QUENCH) return false;
        // 玩家与所指水源都须在龙泉池边。
        if (!LongquanPlaces.atForge(level.getServer(), p.blockPosition(), WELL_RADIUS)) return false;
        BlockPos pool = poolAt(level, p);
        if (pool == null || !LongquanPlaces.atForge(level.getServer(), pool, WELL_RADIUS)) {
            return false;
        }
        int hour = hour(level);
        // By day the click is still taken, so the billet is not quenched, but nothing is counted.
        if (!nightHour(hour)) {
            p.sendOverlayMessage(Component.translatable("murimcraft.longquan_trial.stream.day"));
            return true; // 截下了，只是不记
        }
        // NOT_NOW and any result other than QUENCH_GOOD also take the click without recording an
        // hour.
        ForgeSequence.Outcome out = Smithing.quench(level, pool, p, stack, "water");
        if (out == ForgeSequence.Outcome.NOT_NOW) return true; // 时候未到：不记
        if (out != ForgeSequence.Outcome.QUENCH_GOOD) {
            // 淬得不好：不记
            p.sendSystemMessage(Component.translatable("murimcraft.longquan_trial.stream.spoiled")
                    .withStyle(ChatFormatting.GRAY));
            return true;
        }
        // The default arm covers DAY and CLOSED, which the earlier checks in dip already turned
        // away.
        switch (poolQuench(p, hour)) {
            case COUNTED -> {
                // The count is re-read after poolQuench updated the state, so reaching three shows
                // the green "done" line.
                int n = hours(SmithMastery.of(p).longquan());
                p.sendSystemMessage(Component.translatable(n >= STREAM_HOURS
                                ? "murimcraft.longquan_trial.stream.done"
                                : "murimcraft.longquan_trial.stream.counted", n, STREAM_HOURS)
                        .withStyle(n >= STREAM_HOURS ? ChatFormatting.GREEN : ChatFormatting.AQUA));
            }
            case SAME_HOUR -> p.sendSystemMessage(
                    Component.translatable("murimcraft.longquan_trial.stream.same_hour")
                            .withStyle(ChatFormatting.GRAY));
            default -> { }
        }
        return true;
    }

    /** 玩家视线所指的水源方块；不是则为 null。 */
    private static @Nullable BlockPos poolAt(ServerLevel level, ServerPlayer p) {
        Vec3 eye = p.getEyePosition();
        // The ray runs from the eye along the view direction for the player's block interaction
        // reach. SOURCE_ONLY lets it stop at water source blocks.
        Vec3 end = eye.add(p.getViewVector(1F).scale(p.blockInteractionRange()));
        BlockHitResult hit = level.clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, p));
        if (hit.getType() != HitResult.Type.BLOCK) return null;
        FluidState f = level.getFluidState(hit.getBlockPos());
        // A hit on a solid block, or on a fluid that is not a water source, gives null, so dip
        // declines the click.
        return f.is(FluidTags.WATER) && f.isSource() ? hit.getBlockPos() : null;
    }

    // ── 雷中守火 ────────────────────────

    /**
     * 炉的这一秒：主世界雷雨、炉在区间内且在龙泉炉附近时，给炉边的玩家记一秒守火。
     */
    public static void hearthSecond(ServerLevel level, BlockPos hearth, boolean inBand) {
        // Nothing is counted unless the caller reports the hearth in its band, the level is
        // thundering, and the level is the overworld.
        if (!inBand || !level.isThundering()
                || level != level.getServer().overworld()) return;
        if (!LongquanPlaces.atForge(level.getServer(), hearth, HEARTH_RADIUS)) return;
        // Every player in this level is then filtered by their distance to the hearth.
        hearthSecond(level, hearth, level.players());
    }

    /** 给站在炉边、活着且非旁观的玩家各记一秒守火。 */
    public static void hearthSecond(
            ServerLevel level, BlockPos hearth, List<ServerPlayer> players) {
        for (ServerPlayer p : players) {
            if (p.isAlive() && !p.isSpectator()
                    && p.blockPosition().closerThan(hearth, STAND_RADIUS)) fireSecond(p);
        }
    }

    /**
     * 记一秒守火（须已开始、守火未成、考验未完成）。
     * @return 这一秒正好守满时为 true。
     */
    public static boolean fireSecond(ServerPlayer p) {
        int s = SmithMastery.of(p).longquan();
        // Counting stops once the fire step is done or the whole trial has been passed.
        if (!begun(s) || fire(s) || SmithMastery.of(p).trial()) return false;
        // The counter is capped at FIRE_SECONDS; for example, 59 + 1 gives 60, which sets done.
        int secs = Math.min(FIRE_SECONDS, fireSeconds(s) + 1);
        boolean done = secs >= FIRE_SECONDS;
        // The old seconds field is cleared, the new count written, and FIRE added when done; all
        // other bits keep the values read from s.
        int next = s & ~SECONDS_MASK | secs << SECONDS_SHIFT | (done ? FIRE : 0);
        SmithMastery.update(p, m -> m.withLongquan(next));
        if (done) p.sendSystemMessage(Component.translatable("murimcraft.longquan_trial.fire.done")
                .withStyle(ChatFormatting.GREEN));
        else p.sendOverlayMessage(
                Component.translatable("murimcraft.longquan_trial.fire.holding", secs, FIRE_SECONDS));
        return done;
    }
}
