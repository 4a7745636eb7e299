/*
 * Decides whether a planted herb crop counts as a spirit-field crop, and what that does to its
 * harvest, keeping per-position state in FieldLedger. onPlanted writes an entry at planting, and
 * onRipe stamps the game time the crop first ripens. onHarvest turns that entry into a bracket,
 * rechecking whether the field still holds, and removes it. apply then rewrites the drops when the
 * bracket is 1. In every entry, a ripeAt of Long.MIN_VALUE means "not ripe yet".
 */
package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.world.formation.Formations;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.jspecify.annotations.Nullable;

/**
 * 灵田——够档的采药师在灵气充足、又有聚灵阵覆盖之处亲手种下的草药,记为灵田作物,
 * 登记在 {@link FieldLedger}。成熟后再放满 {@link #agingTicks} 才收割,
 * 掉落的草药由 {@link #apply} 去掉 HerbAge。
 */
public final class SpiritField {
    /** 该处对应元素的灵气至少达此值,灵田才成立。 */
    public static final float MIN_ENERGY = 100.0F;

    /** 一个游戏日的刻数。 */
    public static final long DAY_TICKS = 24_000L;

    private SpiritField() {}

    /** 采药师达 3 档方可种出灵田。 */
    public static boolean canPlant(int harvesterTier) {
        return harvesterTier >= 3;
    }

    /** 成熟后须再放置的刻数:配置的天数 × {@link #DAY_TICKS}。 */
    public static long agingTicks() {
        // Example: a configured 3 days gives 3 × 24,000 = 72,000 ticks.
        return MurimServerConfig.SPIRIT_FIELD_DAYS.get() * DAY_TICKS;
    }

    /** 熟龄分档:灵田作物已成熟满 agingTicks 且灵田仍成立 → 1,否则 0。 */
    public static int bracket(FieldLedger.@Nullable Entry entry, long now, long agingTicks, boolean fieldHolds) {
        // The sentinel is excluded before subtracting, since now minus Long.MIN_VALUE overflows;
        // e.g. ripeAt 10,000 with aging 72,000 gives 1 from now 82,000 and 0 at 81,999.
        return entry != null && entry.spirit() && entry.ripeAt() != Long.MIN_VALUE && fieldHolds
                && now - entry.ripeAt() >= agingTicks ? 1 : 0;
    }

    /** 灵气达 {@link #MIN_ENERGY},且该处有聚灵阵覆盖(种植者是玩家时按该玩家判定)。 */
    public static boolean fieldHolds(ServerLevel level, BlockPos pos, Herb herb, @Nullable LivingEntity planter) {
        // Energy is read for the herb's own element; with a Player planter the player-aware
        // coverage check is used, and onHarvest passes null, so at harvest only the general check
        // applies.
        return HerbLandQi.energy(level, pos, herb.element()) >= MIN_ENERGY
                && (planter instanceof Player p
                        ? Formations.gatheringCovers(level, pos, p)
                        : Formations.gatheringCovers(level, pos));
    }

    /** 种下时登记:非假玩家、采药师够档且灵田成立,才记为灵田作物。 */
    public static void onPlanted(ServerLevel level, BlockPos pos, Identifier species, @Nullable LivingEntity planter) {
        // Every planting writes an entry, replacing any earlier one at pos, so a replanted spot
        // loses its old ripe time and dusted flag.
        boolean spirit = false;
        if (planter instanceof ServerPlayer sp && !(sp instanceof FakePlayer)
                && canPlant(HerbalistAttachments.mastery(sp).tier())) {
            // An unregistered species cannot make a spirit crop.
            Herb herb = Herbs.lookup(level.registryAccess(), species).orElse(null);
            spirit = herb != null && fieldHolds(level, pos, herb, sp);
        }
        FieldLedger.get(level).put(pos, new FieldLedger.Entry(spirit, Long.MIN_VALUE, false));
    }

    /** 灵田作物首次成熟时记下成熟时刻。 */
    public static void onRipe(ServerLevel level, BlockPos pos) {
        FieldLedger ledger = FieldLedger.get(level);
        var e = ledger.get(pos);
        // Only spirit entries get a time, and only the first ripening sets it, so later calls do
        // not push it back.
        if (e != null && e.spirit() && e.ripeAt() == Long.MIN_VALUE)
            ledger.put(pos, new FieldLedger.Entry(true, level.getGameTime(), e.dusted()));
    }

    /** 收割时结算档位并清除登记。返回 0 表示无灵。 */
    public static int onHarvest(ServerLevel level, BlockPos pos, Herb herb) {
        FieldLedger ledger = FieldLedger.get(level);
        var e = ledger.get(pos);
        int bracket = 0;
        // Without a spirit entry the bracket stays 0; the field check here uses no planter.
        if (e != null && e.spirit() && herb != null) {
            bracket = bracket(e, level.getGameTime(), agingTicks(), fieldHolds(level, pos, herb, null));
        }
        // The entry is cleared whatever the bracket is, so the next planting starts fresh.
        ledger.remove(pos);
        return bracket;
    }

    /**
     * 收割掉落的改写。{@code bracket != 1} 原样放行;否则草药去掉 HerbAge,
     * 蘑菇则留一个原样(只有一个时整份原样)。
     */
    public static List<ItemStack> apply(List<ItemStack> drops, int bracket, boolean mushroom) {
        // For bracket 0 the same list object is returned unchanged.
        if (bracket != 1) return drops;
        var out = new ArrayList<ItemStack>();
        for (ItemStack s : drops) {
            if (!(s.getItem() instanceof HerbItem)) {
                out.add(s); // 非草药原样保留
                continue;
            }
            // Example for a mushroom: a stack of 3 yields 1 unchanged plus 2 without HerbAge, and
            // a stack of 1 stays whole; other herb stacks lose HerbAge entirely.
            var wild = s.copy();
            if (mushroom && s.getCount() >= 2) {
                wild.setCount(s.getCount() - 1);
                out.add(s.copyWithCount(1)); // 留一个带原样组件的蘑菇
            } else if (mushroom) {
                out.add(s);
                continue;
            }
            wild.remove(MurimItems.HERB_AGE.get());
            out.add(wild);
        }

        return out;
    }

}
