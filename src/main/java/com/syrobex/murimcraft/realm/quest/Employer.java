/*
 * Employer definitions loaded from the data registry: a seal colour, a side, a ladder of ranks by
 * points, rivals, an optional commission and a market flag. problem is passed with the map codec
 * to DataCodecs.strict. It returns a message when the ladder does not start at 0 or its thresholds
 * do not strictly rise, and rank, toNext and has depend on that ordering. gain takes a points map
 * keyed by identifier string and returns a new map without changing the one passed in. name and
 * rankName build translation keys from the identifier path.
 */
package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;

import org.jspecify.annotations.Nullable;

/// 雇主：按工分划分等级的梯子，各级可带特权，并有对头与可选的委托设置。
public record Employer(int seal, Side side, List<Rank> ranks, List<Identifier> rivals,
                       Optional<Commission> commission, boolean market) {
    public enum Side implements StringRepresentable {
        ANY, RIGHTEOUS, DEMONIC;

        public static final Codec<Side> CODEC = StringRepresentable.fromEnum(Side::values);

        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /// 委托设置：所需等级、价格倍率与报酬倍率。
    public record Commission(int rank, double price, double pay) {
        /**
         * Defaults: rank 1, price 0.4, pay 2.0; each value is range-checked on decode.
         */
        public static final Codec<Commission> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 16).optionalFieldOf("rank", 1).forGetter(Commission::rank),
                Codec.doubleRange(0.0, 10.0).optionalFieldOf("price", 0.4).forGetter(Commission::price),
                Codec.doubleRange(1.0, 10.0).optionalFieldOf("pay", 2.0).forGetter(Commission::pay)
        ).apply(i, Commission::new)));
    }

    public record Rank(int points, List<String> perks) {
        public static final Codec<Rank> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 1_000_000).fieldOf("points").forGetter(Rank::points),
                Codec.STRING.listOf().optionalFieldOf("perks", List.of()).forGetter(Rank::perks)
        ).apply(i, Rank::new)));

        public Rank {
            perks = List.copyOf(perks);
        }
    }

    public static final Codec<Employer> CODEC = DataCodecs.strict(RecordCodecBuilder.<Employer>mapCodec(i -> i.group(
            DataCodecs.COLOR.fieldOf("seal").forGetter(Employer::seal),
            Side.CODEC.optionalFieldOf("side", Side.ANY).forGetter(Employer::side),
            Rank.CODEC.listOf(1, 16).fieldOf("ranks").forGetter(Employer::ranks),
            Identifier.CODEC.listOf().optionalFieldOf("rivals", List.of()).forGetter(Employer::rivals),
            Commission.CODEC.optionalFieldOf("commission").forGetter(Employer::commission),
            Codec.BOOL.optionalFieldOf("market", true).forGetter(Employer::market)
    ).apply(i, Employer::new)), Employer::problem);

    public Employer {
        ranks = List.copyOf(ranks);
        rivals = List.copyOf(rivals);
    }

    /// 梯子自洽：从 0 起步、阈值严格递增。
    @Nullable String problem() {
        // A zero start means every non-negative points value reaches at least rank 0.
        if (ranks.getFirst().points() != 0) return "rank 0 must start at 0 points";
        for (int r = 1; r < ranks.size(); r++)
            if (ranks.get(r).points() <= ranks.get(r - 1).points()) return "rank thresholds must rise";
        return null;
    }

    public int rank(int points) {
        int r = 0;
        // Scans all ranks and keeps the last one reached, which is the highest because thresholds
        // rise; e.g. thresholds 0, 100, 300 with 150 points gives rank 1. Negative points stay at
        // 0.
        for (int i = 0; i < ranks.size(); i++) if (points >= ranks.get(i).points()) r = i;
        return r;
    }

    /// 离下一级的差额；已是末级返回 -1。
    public int toNext(int points) {
        int r = rank(points);
        // With thresholds 0, 100, 300 and 150 points: rank 1, so 300 - 150 = 150 remain.
        return r + 1 < ranks.size() ? ranks.get(r + 1).points() - points : -1;
    }

    public boolean has(int points, String perk) {
        int r = rank(points);
        // Perks add up: a perk on any rank up to the current one counts.
        for (int i = 0; i <= r; i++) if (ranks.get(i).perks().contains(perk)) return true;
        return false;
    }

    /// 给该雇主记分；加分时各对头扣去一半。结果不低于 0，归零的条目删去。
    public static Map<String, Integer> gain(Map<String, Integer> points, Identifier id,
                                            @Nullable Employer e, int delta) {
        var next = new HashMap<>(points);
        next.merge(id.toString(), delta, Integer::sum);
        // Only gains cost rivals anything, and they lose half, rounded toward zero: delta 5 costs
        // each rival 2, delta 1 costs nothing. With a null employer no rival loses points.
        if (delta > 0 && e != null) for (Identifier r : e.rivals()) next.merge(r.toString(), -(delta / 2), Integer::sum);
        // Clamping first and then dropping zeros leaves only positive totals in the map.
        next.replaceAll((k, v) -> Math.max(0, v));
        next.values().removeIf(v -> v == 0);
        return next;
    }

    public static Optional<Employer> of(@Nullable RegistryAccess access, Identifier id) {
        // No registry access means no employer can be found.
        if (access == null) return Optional.empty();
        return access.lookup(MurimRegistries.EMPLOYER).flatMap(r -> r.getOptional(id));
    }

    public static MutableComponent name(Identifier id) {
        return Component.translatable("murimcraft.employer." + id.getPath());
    }

    public static MutableComponent rankName(Identifier id, int rank) {
        return Component.translatable("murimcraft.employer." + id.getPath() + ".rank." + rank);
    }
}
