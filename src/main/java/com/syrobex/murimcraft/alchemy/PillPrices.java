package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.forge.ForgeRules;

import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;

/**
 * 알케미스트의 가격 데이터입니다 — 등급 계수, 기준 시세, 배율, 의뢰·주문·전쟁·감정
 * 규칙이 이 레코드 하나에 듭니다.
 *
 * <p>레지스트리에 기본값 항목이 없으면 {@link #NONE}을 씁니다.
 *
 * @param gradeFactor 등급별 시세 계수 (0~4)
 * @param prices 약별 기준 시세
 * @param markup 의뢰의 완제품 배율
 * @param herbMarkup 의뢰의 원재료 배율
 * @param memberDiscount 소속 할인율 (0~0.9)
 * @param commissions 의뢰 종류
 * @param orders 주문 규칙
 * @param war 전쟁 매입 규칙
 * @param assessment 감정 규칙
 * @param ownedSeconds 초 단위 시간 (0~600)
 * @param helperShare 돕는 쪽의 몫 (0~1)
 */
public record PillPrices(
        List<Float> gradeFactor,
        Map<Identifier, Integer> prices,
        float markup,
        float herbMarkup,
        float memberDiscount,
        List<Commission> commissions,
        Orders orders,
        War war,
        List<Assessment> assessment,
        int ownedSeconds,
        float helperShare) {

    /** 기본값 항목이 정의되지 않았을 때 쓰는 값입니다. */
    public static final PillPrices NONE = new PillPrices(
            List.of(0.5f, 1.0f, 2.0f, 4.0f, 8.0f),
            Map.of(), 2.0f, 1.25f, 0.0f, List.of(),
            new Orders(1.0f, 7, 0, 0.0f, List.of()),
            new War(0.0f, List.of()), List.of(), 60, 0.5f);

    /**
     * 의뢰 종류입니다.
     *
     * @param places 의뢰를 받는 자리
     * @param grade 약의 등급
     * @param pills 후보 약 목록
     * @param count 개수
     * @param days 납기 일수
     * @param herbs 원재료 배율을 쓰는지
     * @param uses 사용 횟수
     */
    public record Commission(
            List<ForgeRules.Smith> places,
            int grade,
            List<Identifier> pills,
            int count,
            int days,
            boolean herbs,
            int uses) {

        /**
         * The places list holds 1 to 4 entries and the pills list 1 to 16. Days is required here,
         * unlike in PillOrder, while count, herbs and uses fall back to 1, false and 1.
         */
        static final Codec<Commission> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                ForgeRules.Smith.CODEC.listOf(1, 4).fieldOf("places").forGetter(Commission::places),
                PillGrade.CODEC.fieldOf("grade").forGetter(Commission::grade),
                Identifier.CODEC.listOf(1, 16).fieldOf("pills").forGetter(Commission::pills),
                Codec.intRange(1, 16).optionalFieldOf("count", 1).forGetter(Commission::count),
                Codec.intRange(0, 30).fieldOf("days").forGetter(Commission::days),
                Codec.BOOL.optionalFieldOf("herbs", false).forGetter(Commission::herbs),
                Codec.intRange(1, 64).optionalFieldOf("uses", 1).forGetter(Commission::uses))
                .apply(i, Commission::new)));
    }

    /** 주문의 한 줄입니다 — 자리, 약, 등급, 개수. */
    public record OrderLine(List<ForgeRules.Smith> places, Identifier pill, int grade, int count) {

        /**
         * Every field is required; count is limited to 1..16, below the 64 that PillOrder accepts.
         */
        static final Codec<OrderLine> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                ForgeRules.Smith.CODEC.listOf(1, 4).fieldOf("places").forGetter(OrderLine::places),
                Identifier.CODEC.fieldOf("pill").forGetter(OrderLine::pill),
                PillGrade.CODEC.fieldOf("grade").forGetter(OrderLine::grade),
                Codec.intRange(1, 16).fieldOf("count").forGetter(OrderLine::count))
                .apply(i, OrderLine::new)));
    }

    /**
     * 주문 규칙입니다.
     *
     * @param pay 시세의 배율
     * @param days 기한 일수
     * @param points 점수
     * @param assessedBonus 감정된 약의 추가 몫
     * @param lines 주문 줄
     */
    public record Orders(float pay, int days, int points, float assessedBonus, List<OrderLine> lines) {

        /**
         * The lines list may be empty. In that case the other fields still take part in pricing,
         * for example pay in orderTaels.
         */
        static final Codec<Orders> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0.0f, 4.0f).fieldOf("pay").forGetter(Orders::pay),
                Codec.intRange(1, 60).fieldOf("days").forGetter(Orders::days),
                Codec.intRange(0, 200).fieldOf("points").forGetter(Orders::points),
                Codec.floatRange(0.0f, 1.0f).fieldOf("assessed_bonus").forGetter(Orders::assessedBonus),
                OrderLine.CODEC.listOf().fieldOf("lines").forGetter(Orders::lines))
                .apply(i, Orders::new)));
    }

    /**
     * 전쟁 매입 규칙입니다.
     *
     * @param pay 시세의 배율
     * @param pills 매입하는 약 목록
     */
    public record War(float pay, List<Identifier> pills) {

        /**
         * Only pills named in this list get a nonzero price from warTaels.
         */
        static final Codec<War> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0.0f, 4.0f).fieldOf("pay").forGetter(War::pay),
                Identifier.CODEC.listOf().fieldOf("pills").forGetter(War::pills))
                .apply(i, War::new)));
    }

    /**
     * 순위별 감정 항목입니다.
     *
     * @param rank 순위 (1~4)
     * @param pill 약
     * @param grade 등급
     * @param taels 냥 (0~64)
     */
    public record Assessment(int rank, Identifier pill, int grade, int taels) {

        /**
         * The rank range 1..4 is enforced here, and several entries may share a rank.
         */
        static final Codec<Assessment> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 4).fieldOf("rank").forGetter(Assessment::rank),
                Identifier.CODEC.fieldOf("pill").forGetter(Assessment::pill),
                PillGrade.CODEC.fieldOf("grade").forGetter(Assessment::grade),
                Codec.intRange(0, 64).fieldOf("taels").forGetter(Assessment::taels))
                .apply(i, Assessment::new)));
    }

    /**
     * gradeFactor must hold exactly 5 entries, one for each grade from 0 to 4, because value
     * clamps the grade into that index range. Each price lies between 1 and 10000, so a listed
     * pill never prices at 0 through its base price.
     */
    public static final Codec<PillPrices> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.floatRange(0.0f, 64.0f).listOf(5, 5).fieldOf("grade_factor")
                    .forGetter(PillPrices::gradeFactor),
            Codec.unboundedMap(Identifier.CODEC, Codec.intRange(1, 10_000))
                    .fieldOf("prices").forGetter(PillPrices::prices),
            Codec.floatRange(0.0f, 10.0f).fieldOf("markup").forGetter(PillPrices::markup),
            Codec.floatRange(0.0f, 10.0f).fieldOf("herb_markup").forGetter(PillPrices::herbMarkup),
            Codec.floatRange(0.0f, 0.9f).fieldOf("member_discount").forGetter(PillPrices::memberDiscount),
            Commission.CODEC.listOf().fieldOf("commissions").forGetter(PillPrices::commissions),
            Orders.CODEC.fieldOf("orders").forGetter(PillPrices::orders),
            War.CODEC.fieldOf("war").forGetter(PillPrices::war),
            Assessment.CODEC.listOf().fieldOf("assessment").forGetter(PillPrices::assessment),
            Codec.intRange(0, 600).optionalFieldOf("owned_seconds", 60).forGetter(PillPrices::ownedSeconds),
            Codec.floatRange(0.0f, 1.0f).optionalFieldOf("helper_share", 0.5f)
                    .forGetter(PillPrices::helperShare))
            .apply(i, PillPrices::new)));

    /**
     * 레지스트리의 기본값 항목입니다. 없으면 {@link #NONE}입니다.
     */
    public static PillPrices get(RegistryAccess access) {
        // The registry lookup, the entry lookup, or both may be absent; either case falls through
        // to NONE.
        PillPrices p = access.lookup(MurimRegistries.PILL_PRICES)
                .flatMap(r -> r.getOptional(MurimRegistries.DEFAULT_PILL_PRICES))
                .orElse(null);
        return p == null ? NONE : p;
    }

    /** 단위당 시세입니다 — 기준 시세에 등급 계수를 곱합니다. 시세가 없으면 0입니다. */
    public float value(Identifier pill, int grade) {
        Integer mid = prices.get(pill);
        // Out-of-range grades use the factor for the nearest valid grade. Example: with a base
        // price of 10 and NONE's factors, grade 2 gives 20.0 and grade 9 gives 80.0.
        return mid == null ? 0f : mid * gradeFactor.get(Math.clamp(grade, 0, 4));
    }

    /** 의뢰의 냥입니다 (최소 1). */
    public int commissionTaels(Identifier pill, int grade, int count, boolean herbs) {
        // The floor of 1 also covers pills that have no price. Example: value 20, count 3 and
        // markup 2.0 give 120; a value of 0 still gives 1.
        return Math.max(1, Math.round(value(pill, grade) * count * (herbs ? herbMarkup : markup)));
    }

    /** 주문의 냥입니다 (최소 1). */
    public int orderTaels(Identifier pill, int grade, int count) {
        // With pay 0 or an unpriced pill the result is still 1, not 0.
        return Math.max(1, Math.round(value(pill, grade) * count * orders.pay));
    }

    /** 전쟁 매입 목록에 없는 약이면 0입니다. */
    public int warTaels(Identifier pill, int grade) {
        // Unlike the other two prices, this one has no floor of 1, so it can be 0 even for a
        // listed pill.
        return war.pills.contains(pill) ? Math.round(value(pill, grade) * war.pay) : 0;
    }

}
