/*
 * Nine realms, from civilian up to level 8, each carrying fixed stats passed positionally to the
 * constructor, plus a lowercase id that CODEC uses to read and write the level. Beyond the
 * getters, the enum looks up a realm by numeric level, steps to the next realm, scales technique
 * damage linearly between the realm's minimum and maximum, and picks an orthodox or demonic title
 * by path.
 */
package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum CultivationLevel implements StringRepresentable {
    /**
     * All arguments are positional, in the constructor's order, so a swapped column shifts a stat
     * silently. In every row the realm bonus HP is the approximate total minus 20, the base player
     * health.
     */
    CIVILIAN(0, "civilian", 0, 20, 100, 0.0f, 0.0f, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f),
    LEVEL_1(1, "level_1", 30, 50, 300, 0.1f, 0.1f, 5, 15, 0.05f, 0.0f, 0.0f, 0.0f),
    LEVEL_2(2, "level_2", 80, 100, 800, 0.2f, 0.2f, 15, 40, 0.1f, 0.05f, 1.0f, 0.2f),
    LEVEL_3(3, "level_3", 230, 250, 2000, 0.3f, 0.3f, 40, 100, 0.2f, 0.1f, 2.0f, 0.5f),
    LEVEL_4(4, "level_4", 480, 500, 5000, 0.4f, 0.4f, 100, 300, 0.35f, 0.15f, 4.0f, 0.7f),
    LEVEL_5(5, "level_5", 1480, 1500, 12000, 0.5f, 0.5f, 300, 800, 0.5f, 0.2f, 6.0f, 0.85f),
    LEVEL_6(6, "level_6", 4980, 5000, 30000, 0.6f, 0.6f, 800, 2000, 0.65f, 0.3f, 10.0f, 0.95f),
    LEVEL_7(7, "level_7", 49980, 50000, 80000, 0.7f, 0.7f, 2000, 10000, 0.80f, 0.4f, 16.0f, 1.0f),
    LEVEL_8(8, "level_8", 59980, 60000, 200000, 0.8f, 0.8f, 10000, 50000, 0.95f, 0.5f, 24.0f, 1.0f);

    /**
     * Built from getSerializedName, so changing an id changes which stored text decodes to that
     * level.
     */
    public static final Codec<CultivationLevel> CODEC = StringRepresentable.fromEnum(CultivationLevel::values);

    private final int level;
    private final String id;
    private final int realmBonusHp;
    private final int approxTotalHp;
    private final int maxQi;
    private final float foodSaturationReduction;
    private final float speedBonus;
    private final int minTechniqueDamage;
    private final int maxTechniqueDamage;
    private final float knockbackResistance;
    private final float damageReduction;
    private final float attackDamageBonus;
    private final float fallDamageReduction;

    CultivationLevel(int level, String id, int realmBonusHp, int approxTotalHp, int maxQi, float foodSaturationReduction, float speedBonus, int minTechniqueDamage, int maxTechniqueDamage, float knockbackResistance, float damageReduction, float attackDamageBonus, float fallDamageReduction) {
        this.level = level;
        this.id = id;
        this.realmBonusHp = realmBonusHp;
        this.approxTotalHp = approxTotalHp;
        this.maxQi = maxQi;
        this.foodSaturationReduction = foodSaturationReduction;
        this.speedBonus = speedBonus;
        this.minTechniqueDamage = minTechniqueDamage;
        this.maxTechniqueDamage = maxTechniqueDamage;
        this.knockbackResistance = knockbackResistance;
        this.damageReduction = damageReduction;
        this.attackDamageBonus = attackDamageBonus;
        this.fallDamageReduction = fallDamageReduction;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    public int getLevel() { return level; }
    public int getRealmBonusHp() { return realmBonusHp; }
    public int getApproxTotalHp() { return approxTotalHp; }
    public int getMaxQi() { return maxQi; }
    public float getFoodSaturationReduction() { return foodSaturationReduction; }
    public float getSpeedBonus() { return speedBonus; }
    public int getMinTechniqueDamage() { return minTechniqueDamage; }
    public int getMaxTechniqueDamage() { return maxTechniqueDamage; }
    public float getKnockbackResistance() { return knockbackResistance; }
    public float getDamageReduction() { return damageReduction; }
    public float getAttackDamageBonus() { return attackDamageBonus; }
    public float getFallDamageReduction() { return fallDamageReduction; }

    public float scaleTechniqueDamage(float normalizedPower) {
        // CIVILIAN has a maximum of 0, so its techniques always scale to 0 damage.
        if (maxTechniqueDamage <= 0) return 0f;
        float clamped = Math.max(0f, Math.min(normalizedPower, 1f));
        // For example, LEVEL_3 at power 0.5 gives 40 + 60 × 0.5 = 70, and any power of 1 or more
        // gives 100.
        return minTechniqueDamage + (maxTechniqueDamage - minTechniqueDamage) * clamped;
    }

    /**
     * The check is tied to LEVEL_8, which is also the last constant, so next() on LEVEL_8 returns
     * LEVEL_8 itself.
     */
    public boolean isMaxLevel() { return this == LEVEL_8; }
    public CultivationLevel next() {
        int nextOrdinal = this.ordinal() + 1;
        if (nextOrdinal >= values().length) return this;
        return values()[nextOrdinal];
    }

    /**
     * Any level number that matches no constant, such as -1 or 9, falls back to CIVILIAN instead
     * of throwing.
     */
    public static CultivationLevel fromLevel(int level) {
        for (CultivationLevel cl : values()) {
            if (cl.level == level) return cl;
        }
        return CIVILIAN;
    }

    public String getOrthodoxName() {
        // A switch expression over an enum must cover every constant, so adding a realm without a
        // title here fails to compile.
        return switch (this) {
            case CIVILIAN -> "Civilian";
            case LEVEL_1 -> "Outer Disciple";
            case LEVEL_2 -> "Inner Disciple";
            case LEVEL_3 -> "Core Disciple";
            case LEVEL_4 -> "Elder";
            case LEVEL_5 -> "Grand Elder";
            case LEVEL_6 -> "Sect Master";
            case LEVEL_7 -> "King";
            case LEVEL_8 -> "Emperor";
        };
    }

    public String getDemonicName() {
        return switch (this) {
            case CIVILIAN -> "Civilian";
            case LEVEL_1 -> "Demonic Trainee";
            case LEVEL_2 -> "Demonic Apprentice";
            case LEVEL_3 -> "Demonic Soldier";
            case LEVEL_4 -> "Demonic Lieutenant";
            case LEVEL_5 -> "Demonic Captain";
            case LEVEL_6 -> "Demonic General";
            case LEVEL_7 -> "Demonic King";
            case LEVEL_8 -> "Heavenly Demon";
        };
    }

    public String getDisplayName(CultivationPath path) {
        // Only DEMONIC gets demonic titles; NONE and ORTHODOX both fall to the orthodox names.
        return switch (path) {
            case DEMONIC -> getDemonicName();
            default -> getOrthodoxName();
        };
    }
}
