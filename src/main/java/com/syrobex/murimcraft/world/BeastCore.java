/*
 * Decides whether a slain beast drops a core and at what quality, and turns an eaten core into qi.
 * dropFor(Mob) accepts only mobs with realm data in the BEASTS tag, rolls against
 * config.dropChance, and stamps the mob's qi nature onto the core. On eating, canHold gates the
 * attempt, then begin scales energy(progression, quality) by config.rewardFactor and hands it to
 * GatherSources.beastCore. Only the amount actually stored is added to elixir progress. Every
 * method reads the shared volatile config, so replacing it takes effect on the next call.
 */
package com.syrobex.murimcraft.world;

import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.Dantian;
import com.syrobex.murimcraft.cultivation.GatherSources;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.qi.QiNature;
import com.syrobex.murimcraft.cultivation.qi.QiTypes;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * 兽核：掉落、品质与食用后的真气纳入。
 */
public final class BeastCore {
    /** 可掉兽核的生物类型标签。 */
    public static final TagKey<EntityType<?>> BEASTS =
            TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("murimcraft", "beasts"));

    /** 品质层 → 境界 id。 */
    private static final String[] REALM_IDS = {
            "mortal", "third_rate", "second_rate", "first_rate", "peak",
            "transcendent", "harmony", "profound", "life_and_death", "natural"
    };

    /** 当前配置，可整体替换。 */
    public static volatile BeastCoreConfig config = BeastCoreConfig.DEFAULT;

    private BeastCore() {}

    /** 兽核所带的真气类型；未设时为兽气。 */
    public static Identifier type(ItemStack core) {
        // A core with no qi component counts as plain beast qi.
        return core.getOrDefault(MurimItems.BEAST_CORE_QI.get(), QiTypes.BEAST);
    }

    /**
     * 品质层 → 境界 id。层号越界夹到首末，坏栈不致崩溃。
     */
    public static String realmId(int quality) {
        // Ten ids map to tiers 0 to 9, so quality -3 reads "mortal" and quality 12 reads
        // "natural".
        return REALM_IDS[Math.clamp(quality, 0, REALM_IDS.length - 1)];
    }

    /**
     * The quality is stored unclamped, so an out-of-range value stays on the stack and is only
     * clamped when realmId or energy read it.
     */
    public static ItemStack stack(int quality) {
        ItemStack s = new ItemStack(MurimItems.BEAST_CORE.get());
        s.set(MurimItems.BEAST_CORE_QUALITY.get(), quality);
        return s;
    }

    /** 给定层与骰子，决定是否掉核；掉则品质即该层。 */
    public static @Nullable ItemStack dropFor(int realm, float roll) {
        // With DEFAULT (first tier 2, base 0.03, plus 0.01 per tier), realm 4 gives a chance of
        // 0.05. A roll of 0.04 drops a quality-4 core and 0.05 does not. Below tier 2 the chance
        // is 0, so a roll in [0,1) never drops.
        return roll < config.dropChance(realm) ? stack(realm) : null;
    }

    /**
     * 给定生物是否掉兽核 —— 仅对带境界数据且属 {@link #BEASTS} 的生物。
     */
    public static @Nullable ItemStack dropFor(Mob mob) {
        // Ineligible mobs return before the mob's random is drawn, so only beasts with realm data
        // consume a roll.
        MobRealm r = mob.getExistingDataOrNull(WorldContent.MOB_REALM);
        if (r == null || !mob.getType().builtInRegistryHolder().is(BEASTS))
            return null;
        ItemStack core = dropFor(r.realm(), mob.getRandom().nextFloat());
        if (core != null) {
            // 兽本身属某系真气，核便带同系。
            QiNature.of(mob.getType())
                    .ifPresent(n -> core.set(MurimItems.BEAST_CORE_QI.get(), n.type()));
        }
        return core;
    }

    /** 该品质兽核的能量：对应境界的 qiYears 乘以兽核能量占比。 */
    public static float energy(Progression progression, int quality) {
        // Tiers are clamped to 0..9, like realmId. For example, a core is worth that realm's
        // qiYears times the pace's coreEnergyShare.
        return progression.realms().get(Math.clamp(quality, 0, 9)).qiYears()
                * progression.pace().coreEnergyShare();
    }

    /**
     * Reads the default progression from the server registry; lookupOrThrow throws if the registry
     * itself is absent.
     */
    static Progression progression(ServerLevel level) {
        return level.registryAccess().lookupOrThrow(MurimRegistries.PROGRESSION)
                .getValue(MurimRegistries.DEFAULT_PROGRESSION);
    }

    /** 未走火入魔、丹田未废且修有功法，方可食用兽核。 */
    public static boolean canHold(ServerPlayer p) {
        Cultivation c = MurimAttachments.get(p);
        // Deviation is judged at the current game time, so the same player can be refused now and
        // accepted later.
        return !c.deviating(p.level().getGameTime()) && !Dantian.crippled(p) && CultivationMethods.has(p);
    }

    /**
     * 食用一颗兽核：按品质算出能量纳入体内，实际纳入的部分计入丹药进度。
     */
    public static float begin(ServerPlayer p, int quality, Identifier type) {
        // rewardFactor is applied once here (2.0 by default, doubling the energy).
        float energy = energy(progression(p.level()), quality) * config.rewardFactor();
        // beastCore returns how much was actually taken in, which may be less than offered. Only
        // that amount counts as elixir progress.
        float stored = GatherSources.beastCore(p, energy, type);
        if (stored > 0)
            MurimAttachments.updateProgress(p, x -> x.withElixir(x.elixir() + stored));
        // The action-bar message is sent even when nothing was stored.
        p.sendSystemMessage(Component.translatable("murimcraft.beast_core.begin"), true);
        return stored;
    }

    /**
     * 直接按给定能量纳入，不计丹药进度。
     */
    public static float beginRaw(ServerPlayer p, float energy, Identifier type) {
        // Zero or negative energy returns 0 with no message and no call into GatherSources.
        if (energy <= 0)
            return 0;

        // Callers pass unscaled energy; rewardFactor is applied here just as in begin.
        float stored = GatherSources.beastCore(p, energy * config.rewardFactor(), type);
        p.sendSystemMessage(Component.translatable("murimcraft.herb.raw_begin"), true);
        return stored;
    }
}
