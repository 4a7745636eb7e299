/*
 * Decides how much of a holding an allied sect owns, and what that share lets the court do. assign
 * builds a Stake from the site, tier and optional territory, plus a hash of the world seed and
 * chunk coordinates. The same inputs therefore always give the same stake. authority compares a
 * holding's stake with the rules' command threshold to choose COMMAND or REQUEST.
 */
package com.syrobex.murimcraft.realm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.strategy.StrategySites;
import com.syrobex.murimcraft.village.town.OrthodoxTowns;

import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * 领地的股份：盟友宗门占几成，决定朝廷对领地的权属。
 */
public final class AllianceShare {

    private AllianceShare() {
    }

    /** 一份股份：sect 是盟主（"" = 朝廷）；share 是盟友分额（0-100）。 */
    public record Stake(String sect, int share) {
        public static final Codec<Stake> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("sect", "").forGetter(Stake::sect),
                Codec.intRange(0, 100).fieldOf("share").forGetter(Stake::share)
        ).apply(i, Stake::new));

        /** 朝廷独占的领地。 */
        public boolean outright() {
            // Needs both an empty sect and a share of at least 100; Stake("", 60) is not outright.
            return sect.isEmpty() && share >= 100;
        }
    }

    /** 朝廷独占的股份。 */
    public static final Stake OUTRIGHT = new Stake("", 100);

    /** 对领地的权属：COMMAND 可直接下令，REQUEST 只能请求。 */
    public enum Authority {COMMAND, REQUEST}

    /** 独占或分额达到 commandThreshold 时为 COMMAND，否则为 REQUEST。 */
    public static Authority authority(Holding h, RealmRules rules) {
        // Example: with commandThreshold 50, a share of 60 gives COMMAND and 40 gives REQUEST.
        return h.stake.outright() || h.stake.share() >= rules.shares().commandThreshold()
                ? Authority.COMMAND : Authority.REQUEST;
    }

    public static Stake assign(long seed, HoldingId id, HoldingTier tier, String site,
                               RealmRules.Shares shares) {
        // With no territory, no village counts as sect land.
        return assign(seed, id, tier, site, shares, null);
    }

    public static Stake assign(long seed, HoldingId id, HoldingTier tier, String site,
                               RealmRules.Shares shares, String territory) {
        // Checked before the tier, so a sect seat keeps its sect even when its tier is PALACE or
        // CITY.
        String seat = StrategySites.seatSect(site);
        if (seat != null) return new Stake("murimcraft:" + seat, 0);   // 宗门驻地：归本宗，分额为零
        if (tier == HoldingTier.PALACE || tier == HoldingTier.CITY) return OUTRIGHT;
        // Puts chunkX in the high 32 bits and chunkZ in the low 32, so each chunk pair mixes
        // differently with the seed.
        long h = HoldingNames.mix(seed
                ^ HoldingNames.mix(((long) id.chunkX() << 32) ^ (id.chunkZ() & 0xFFFFFFFFL))
                ^ 0x5eeda11aL);
        // 同盟成员的据点
        boolean hall = MurimAlliance.MEMBERS.stream()
                .anyMatch(m -> m.toString().equals(site));
        // 正道城镇与村落
        boolean orthodox = site.equals("murimcraft:orthodox_town")
                || site.equals("murimcraft:orthodox_village");
        // 宗门势力范围内的其他村落
        boolean sectLand = territory != null && tier == HoldingTier.VILLAGE
                && !hall && !orthodox;
        // 余下的村落按种子掷一次，部分直接归朝廷
        if (tier == HoldingTier.VILLAGE && !hall && !orthodox && !sectLand) {
            // The top 53 bits divided by 2^53 give a roll in [0, 1). For example, an
            // outrightFraction of 0.25 makes about a quarter of these villages outright.
            double roll = (h >>> 11) / (double) (1L << 53);
            if (roll < shares.outrightFraction()) return OUTRIGHT;
        }
        // Sect priority is territory, then the hall's own site, then the orthodox town member at
        // the chunk centre, and finally a hash-picked alliance member.
        String sect = sectLand ? territory
                : hall ? site
                : orthodox
                ? OrthodoxTowns
                .member(seed, (id.chunkX() << 4) + 8, (id.chunkZ() << 4) + 8).toString()
                : member(h >>> 8);
        int span = Math.max(0, shares.shareMax() - shares.shareMin());
        // The share is shareMin plus a hash-picked offset in 0..span; for example, shareMin 20 and
        // shareMax 60 give 20 to 60. It is then capped at 99, so no stake from this path reaches
        // 100.
        int share = shares.shareMin() + (span == 0 ? 0 : (int) Math.floorMod(h >>> 20, span + 1L));
        return new Stake(sect, Math.min(99, share));
    }

    private static String member(long bits) {
        List<Identifier> members = MurimAlliance.MEMBERS;
        // floorMod keeps the index non-negative even when the shifted bits are negative as a long.
        return members.get((int) Math.floorMod(bits, (long) members.size())).toString();
    }
}
