package com.syrobex.murimcraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.combat.DamagePipeline;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.stats.StatSheet;

import net.minecraft.util.RandomSource;

/**
 * 몹의 수위와 엘리트 여부. 스폰 자리의 지리와 근처 플레이어의 수위로 굴린다.
 */
public record MobRealm(int realm, boolean elite) {
    public static final MapCodec<MobRealm> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(0, 9).fieldOf("realm").forGetter(MobRealm::realm),
            Codec.BOOL.optionalFieldOf("elite", false).forGetter(MobRealm::elite)
    ).apply(i, MobRealm::new));

    /** 엘리트의 추가 보너스. */
    public static final double HEALTH_ELITE = 0.6;
    public static final double DAMAGE_ELITE = 0.3;

    /**
     * 스폰 자리 — 기준점과의 수평 거리(블록), 차원의 기저 수위, 위험 군계 보너스.
     */
    public record Place(double distance, int dimensionBase, int biomeBonus) {}

    /** 거리·차원·장소의 지리적 기대 수위 — 거리는 천 블록마다 1, 최대 3. */
    public static int geographic(Place p) {
        // Distance adds at most 3; for example, the nether base of 2, 2500 blocks (adding 2) and a
        // dangerous biome (adding 1) gives 5.
        return p.dimensionBase() + (int) Math.min(3.0, p.distance() / 1000.0) + p.biomeBonus();
    }

    /**
     * 수위를 굴린다: 지리적 수위(근처 플레이어가 있으면 그 수위와의 평균)에 ±1 편차를 주고
     * 0..min(cap, 8)로 자른다. 엘리트는 (2 + 수위)% 확률로 한 단계 위.
     */
    public static MobRealm roll(Place place, int nearbyPlayerRealm, int cap, RandomSource random) {
        int geo = geographic(place);
        // Integer division rounds down, so a geographic 3 and a player realm of 4 average to 3.
        int base = nearbyPlayerRealm < 0 ? geo : (geo + nearbyPlayerRealm) / 2;
        float roll = random.nextFloat();  // 강호의 편차.
        // 25% of rolls go one lower, 15% go one higher, and 60% stay unchanged.
        if (roll < 0.25F) base--;
        else if (roll < 0.40F) base++;

        // The clamp ceiling never exceeds 8 even with a higher cap, and a negative cap makes it
        // negative.
        int realm = Math.clamp(base, 0, Math.min(cap, 8));
        // 엘리트 확률은 수위마다 1%씩 오른다.
        float eliteChance = 0.02F + 0.01F * realm;
        // Realm 0 is never elite; at realm 5 the chance is 7%.
        boolean elite = realm >= 1 && random.nextFloat() < eliteChance;
        // Promotion ignores the cap and can reach 8 even when the cap is lower.
        return elite ? new MobRealm(Math.min(realm + 1, 8), true) : new MobRealm(realm, false);
    }

    /**
     * 체력 배율 보너스 — 수위의 체력 배율에서 1을 뺀 값, 엘리트는 {@link #HEALTH_ELITE}를 더한다.
     */
    public double healthBonus(StatSheet.HealthRule rule) {
        return rule.factor(realm) - 1 + (elite ? HEALTH_ELITE : 0);
    }

    /**
     * 타격 보너스 — {@link DamagePipeline}의 근접 보너스, 엘리트는 {@link #DAMAGE_ELITE}만큼 더 세다.
     */
    public double damageBonus(Progression progression) {
        // Elites multiply the melee bonus by 1.3 rather than adding a flat amount.
        return DamagePipeline.meleeBonus(progression, realm)
                * (elite ? 1 + DAMAGE_ELITE : 1);
    }

    /** 경험치 배율 — 수위마다 0.5씩, 엘리트는 두 배. */
    public float xpFactor() {
        // Realm 4 gives 3.0, and an elite at realm 4 gives 6.0.
        return (1 + 0.5F * realm) * (elite ? 2 : 1);
    }

    /** 드롭 스택이 하나 더 늘 확률 — 수위마다 10%, 최대 80%. */
    public float extraDropChance() {
        // The chance reaches its 80% maximum at realm 8.
        return Math.min(0.8F, 0.1F * realm);
    }
}
