/*
 * Holds one cultivator's state: realm level, organization, qi pool and purity, per-technique
 * comprehension, counters, mobility and domain state, and keyed maps for cooldowns, poison
 * resistance, recipes, guidance flags and technique slots. CODEC saves and loads the persisted
 * part through the full constructor and the getters. The six loose maps travel together in the
 * nested PersistentMaps record, which getPersistentMaps builds on save and the constructor unpacks
 * into mutable HashMaps. Domain fields, skill-buff timers and casting state are not in CODEC, so
 * after each decode they start at their field defaults. Setters clamp values into range, and max
 * qi, qi cost, damage and mobility figures are recomputed from level, purity and qi type on every
 * call.
 */
package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;

// ==========================================
// QI DATA - Core cultivation state
// ==========================================
public class QiData {
    
    /**
     * Field order here must match the full constructor's parameter order, because apply hands the
     * decoded values to QiData::new positionally. A null organization is written as an absent key
     * and read back as Optional.empty(). The optional fields with defaults let data that lacks
     * those keys still decode. Domain, buff and casting fields are not listed, so they are never
     * saved.
     */
    public static final Codec<QiData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        CultivationPath.CODEC.fieldOf("path").forGetter(QiData::getPath),
        QiType.CODEC.fieldOf("qi_type").forGetter(QiData::getQiType),
        Codec.INT.fieldOf("level").forGetter(QiData::getLevel),
        Organization.CODEC.optionalFieldOf("organization").forGetter(d -> Optional.ofNullable(d.getOrganization())),
        Codec.INT.fieldOf("qi").forGetter(QiData::getQi),
        Codec.FLOAT.fieldOf("qi_purity").forGetter(QiData::getQiPurity),
        Codec.unboundedMap(Codec.STRING, Codec.FLOAT).fieldOf("comprehension").forGetter(QiData::getComprehension),
        Codec.INT.fieldOf("breakthrough_attempts").forGetter(QiData::getBreakthroughAttempts),
        Codec.INT.fieldOf("meditation_ticks").forGetter(QiData::getMeditationTicks),
        Codec.INT.fieldOf("total_kills").forGetter(QiData::getTotalKills),
        Codec.INT.fieldOf("innate_qi").forGetter(QiData::getInnateQi),
        Codec.INT.optionalFieldOf("demonic_invasion_ticks", 0).forGetter(QiData::getDemonicInvasionTicks),
        Codec.BOOL.optionalFieldOf("battle_stance", false).forGetter(QiData::isBattleStance),
        Codec.BOOL.optionalFieldOf("meditating", false).forGetter(QiData::isMeditating),
        Codec.INT.optionalFieldOf("mobility_mode", 0).forGetter(QiData::getMobilityMode),
        PersistentMaps.CODEC.optionalFieldOf("persistent_maps", PersistentMaps.EMPTY).forGetter(QiData::getPersistentMaps)
    ).apply(instance, QiData::new));

    /**
     * Groups the six string-keyed maps into one nested "persistent_maps" object. Slot assignments
     * are stored here with string keys because the map codec uses Codec.STRING for keys; the
     * constructor parses them back to integers.
     */
    private record PersistentMaps(
        Map<String, Long> techniqueCooldowns,
        Map<String, Float> poisonResistance,
        Map<String, Boolean> movementControl,
        Map<String, Boolean> recipeKnowledge,
        Map<String, Boolean> guidanceFlags,
        Map<String, String> slotAssignments
    ) {
        /**
         * Used as the default when "persistent_maps" is missing and by the no-arg constructor.
         * Map.of() is immutable, so the constructor copies each map before QiData mutates it.
         */
        private static final PersistentMaps EMPTY = new PersistentMaps(
            Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of()
        );

        /**
         * Every sub-map is optional and decodes to an empty map when its key is absent.
         */
        private static final Codec<PersistentMaps> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("technique_cooldowns", Map.of()).forGetter(PersistentMaps::techniqueCooldowns),
            Codec.unboundedMap(Codec.STRING, Codec.FLOAT).optionalFieldOf("poison_resistance", Map.of()).forGetter(PersistentMaps::poisonResistance),
            Codec.unboundedMap(Codec.STRING, Codec.BOOL).optionalFieldOf("movement_control", Map.of()).forGetter(PersistentMaps::movementControl),
            Codec.unboundedMap(Codec.STRING, Codec.BOOL).optionalFieldOf("recipe_knowledge", Map.of()).forGetter(PersistentMaps::recipeKnowledge),
            Codec.unboundedMap(Codec.STRING, Codec.BOOL).optionalFieldOf("guidance_flags", Map.of()).forGetter(PersistentMaps::guidanceFlags),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("slot_assignments", Map.of()).forGetter(PersistentMaps::slotAssignments)
        ).apply(instance, PersistentMaps::new));
    }

    // Core identity
    private CultivationPath path;
    private QiType qiType;
    private int level; // 0-8 realm level
    /**
     * Null means no organization. setOrganization also overwrites path and qiType when given a
     * non-null value.
     */
    private Organization organization;
    
    // Qi resources
    private int qi;
    private float qiPurity; // 0.0 - 1.0 (affects max qi, efficiency, damage)
    
    // Comprehension (0.0 - 1.0) per technique
    private Map<String, Float> comprehension;
    
    // Breakthrough tracking
    private int breakthroughAttempts;
    /**
     * Reset to 0 whenever setMeditating(false) is called; setMeditationTicks stores any value
     * unclamped.
     */
    private int meditationTicks;
    
    // Combat tracking
    private int totalKills;
    private int innateQi;
    /**
     * The setter and adder floor this at 0, so adding a large negative value leaves 0, not a
     * negative count.
     */
    private int demonicInvasionTicks;
    
    // States
    private boolean battleStance;
    private boolean meditating;
    /**
     * Kept in 0..3 by clampMobilityMode: 0 restrained, 1 Lightness Step, 2 Sky Stride, 3 Imperial
     * Flight.
     */
    private int mobilityMode;
    
    // Domain Expansion state
    private boolean domainActive;
    /**
     * Starts at 0 on construction; deactivateDomain and fullReset set it to -1.
     */
    private int activeDomainSlot;  // Which technique slot has the domain active
    private Organization activeDomainOrganization;  // The org that created this domain
    private float domainCurrentRadius;
    private int domainTicksActive;

    /**
     * Saved inside the movement_control map under "max_speed_enabled" and "max_jump_enabled"; a
     * missing key loads as true.
     */
    private boolean maxSpeedEnabled;
    private boolean maxJumpEnabled;

    private Map<String, Long> techniqueCooldowns;
    private Map<String, Float> poisonResistance;
    private Map<String, Boolean> knownRecipes;
    private Map<String, Boolean> guidanceFlags;
    /**
     * Keys are slots 0..4. The field is final, so the constructor and fullReset fill or clear it
     * in place rather than replacing it.
     */
    private final Map<Integer, String> slotAssignments = new HashMap<>();
    
    /**
     * Defaults: no path, PURE qi, level 0, no organization, purity 0.5, empty maps, and both
     * movement toggles on through EMPTY's missing keys.
     */
    public QiData() {
        this(
            CultivationPath.NONE,
            QiType.PURE,
            0,
            Optional.empty(),
            0,
            0.5f,
            new HashMap<>(),
            0,
            0,
            0,
            0,
            0,
            false,
            false,
            0,
            PersistentMaps.EMPTY
        );
    }

    public QiData(
            CultivationPath path, QiType qiType, int level, Optional<Organization> organization,
            int qi, float qiPurity, Map<String, Float> comprehension,
            int breakthroughAttempts, int meditationTicks, int totalKills, int innateQi,
            int demonicInvasionTicks, boolean battleStance, boolean meditating, int mobilityMode,
            PersistentMaps persistentMaps
    ) {
        this.path = path;
        // INNATE or null is stored as PURE; PURE and DEMONIC are kept.
        this.qiType = toInnerQiType(qiType);
        // Stored as given; only setLevel clamps to 0..8.
        this.level = level;
        // Optional.empty() becomes null, the field's "no organization" value.
        this.organization = organization.orElse(null);
        this.qi = qi;
        this.qiPurity = qiPurity;
        // Copied so later setComprehension calls can write even when the decoded map is immutable.
        this.comprehension = new HashMap<>(comprehension);
        this.breakthroughAttempts = breakthroughAttempts;
        this.meditationTicks = meditationTicks;
        this.totalKills = totalKills;
        this.innateQi = innateQi;
        this.demonicInvasionTicks = demonicInvasionTicks;
        this.battleStance = battleStance;
        this.meditating = meditating;
        // An out-of-range saved mode loads as 0, e.g. 5 becomes 0.
        this.mobilityMode = clampMobilityMode(mobilityMode);
        // A save without movement_control yields true for both toggles.
        this.maxSpeedEnabled = persistentMaps.movementControl().getOrDefault("max_speed_enabled", true);
        this.maxJumpEnabled = persistentMaps.movementControl().getOrDefault("max_jump_enabled", true);
        this.techniqueCooldowns = new HashMap<>(persistentMaps.techniqueCooldowns());
        this.poisonResistance = new HashMap<>(persistentMaps.poisonResistance());
        this.knownRecipes = new HashMap<>(persistentMaps.recipeKnowledge());
        this.guidanceFlags = new HashMap<>(persistentMaps.guidanceFlags());
        // Each key must parse as an integer in 0..4 with a non-empty value. For example "2"→"x" is
        // kept as slot 2, while "7", "abc" or an empty value is dropped; NumberFormatException is
        // swallowed so one bad key does not fail the whole load.
        for (Map.Entry<String, String> e : persistentMaps.slotAssignments().entrySet()) {
            try {
                int slot = Integer.parseInt(e.getKey());
                if (slot >= 0 && slot <= 4 && e.getValue() != null && !e.getValue().isEmpty()) {
                    this.slotAssignments.put(slot, e.getValue());
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Builds a fresh PersistentMaps for encoding. The two movement booleans are packed into a
     * two-key map, and slot integer keys become strings ("0".."4"). The other four maps are passed
     * as the live fields, not copies.
     */
    private PersistentMaps getPersistentMaps() {
        Map<String, Boolean> movementControl = Map.of(
            "max_speed_enabled", maxSpeedEnabled,
            "max_jump_enabled", maxJumpEnabled
        );
        Map<String, String> slotAssignmentStrings = new HashMap<>();
        for (Map.Entry<Integer, String> e : slotAssignments.entrySet()) {
            slotAssignmentStrings.put(String.valueOf(e.getKey()), e.getValue());
        }
        return new PersistentMaps(
            techniqueCooldowns,
            poisonResistance,
            movementControl,
            knownRecipes,
            guidanceFlags,
            slotAssignmentStrings
        );
    }
    
    // === Path & Level ===
    
    public CultivationPath getPath() {
        return path;
    }
    
    public void setPath(CultivationPath path) {
        this.path = path;
    }
    
    public QiType getQiType() {
        return qiType;
    }
    
    public void setQiType(QiType qiType) {
        this.qiType = toInnerQiType(qiType);
    }

    /**
     * Returns the same field as getQiType. qiType is never INNATE, since each assignment either
     * goes through toInnerQiType or sets PURE or DEMONIC directly.
     */
    public QiType getInnerQiType() {
        return qiType;
    }

    /**
     * Maps anything that is not inner qi (INNATE or null) to PURE, so qiType always carries a
     * drain and damage multiplier from an inner type.
     */
    private static QiType toInnerQiType(QiType qiType) {
        if (qiType != null && qiType.isInnerQi()) {
            return qiType;
        }
        return QiType.PURE;
    }
    
    public int getLevel() {
        return level;
    }
    
    public void setLevel(int level) {
        // Clamps to 0..8: 10 becomes 8 and -1 becomes 0.
        this.level = Math.max(0, Math.min(level, 8));
    }
    
    public CultivationLevel getCultivationLevel() {
        return CultivationLevel.fromLevel(level);
    }
    
    /**
     * Get the realm display name (respects organization if set)
     */
    public String getRealmDisplayName() {
        // The organization's own rank name takes precedence over the path-based realm name.
        if (organization != null) {
            return organization.getLevelName(level);
        }
        return getCultivationLevel().getDisplayName(path);
    }
    
    // === Organization ===
    
    public Organization getOrganization() {
        return organization;
    }
    
    public void setOrganization(Organization org) {
        this.organization = org;
        // Sync path when organization is set
        if (org != null) {
            this.path = org.getDefaultPath();
            // Demonic organizations force DEMONIC qi and all others force PURE, replacing whatever
            // setQiType stored.
            this.qiType = org.isDemonic() ? QiType.DEMONIC : QiType.PURE;
        }
    }
    
    // === Qi ===
    
    public int getQi() {
        return qi;
    }
    
    /**
     * Purity scales the level's base by 1.0 to 1.2 and the int cast truncates. For example, a base
     * of 1000 at purity 0.5 gives 1000 × 1.1 = 1100.
     */
    public int getMaxQi() {
        CultivationLevel cl = getCultivationLevel();
        int base = cl.getMaxQi();
        // Purity increases max qi by up to 20%
        return (int) (base * (1.0f + qiPurity * 0.2f));
    }
    
    public void setQi(int qi) {
        // Clamps into [0, getMaxQi()]. A qi value above a later, lower maximum (after purity or
        // level drops) stays until the next set.
        this.qi = Math.max(0, Math.min(qi, getMaxQi()));
    }
    
    /**
     * The "qi" and "inner qi" methods all work on the single qi field; addQi, addInnerQi and
     * setInnerQi route through setQi's clamp.
     */
    public void addQi(int amount) {
        addInnerQi(amount);
    }

    public int getInnerQi() {
        return qi;
    }

    public void setInnerQi(int qi) {
        setQi(qi);
    }

    public int getMaxInnerQi() {
        return getMaxQi();
    }

    public void addInnerQi(int amount) {
        setInnerQi(qi + amount);
    }
    
    /**
     * The scaled cost is truncated to int and deducted only if qi covers it; otherwise qi is
     * unchanged and false is returned. For example, amount 10 at purity 0.5 costs 10 × 1.05 = 10
     * for PURE and 10 × 1.365 = 13 for DEMONIC. This writes qi directly, bypassing setQi.
     */
    public boolean consumeQi(int amount) {
        float costMult = getQiCostMultiplier();
        int actualCost = (int) (amount * costMult);
        if (qi >= actualCost) {
            qi -= actualCost;
            return true;
        }
        return false;
    }
    
    /**
     * The purity factor runs from 1.3 at purity 0 to 0.8 at purity 1, then is multiplied by the qi
     * type's drain factor (1.3 for DEMONIC).
     */
    public float getQiCostMultiplier() {
        // Lower purity = higher cost
        float purityMult = 1.3f - (qiPurity * 0.5f);
        float drainMult = qiType.getDrainMultiplier();
        return purityMult * drainMult;
    }
    
    // === Qi Purity ===
    
    public float getQiPurity() {
        return qiPurity;
    }
    
    public void setQiPurity(float purity) {
        this.qiPurity = Math.max(0.0f, Math.min(purity, 1.0f));
    }
    
    public void addQiPurity(float amount) {
        setQiPurity(qiPurity + amount);
    }
    
    /**
     * Get damage multiplier from purity (0.8x - 1.2x)
     */
    public float getDamageMultiplier() {
        // Base 0.8x at 0% purity, 1.2x at 100%
        float purityMult = 0.8f + (qiPurity * 0.4f);
        // Combines purity with the qi type's factor. For example, PURE at purity 0.5 gives 1.0,
        // and DEMONIC at purity 1.0 gives 1.2 × 1.2 = 1.44.
        float typeMult = qiType.getDamageMultiplier();
        return purityMult * typeMult;
    }
    
    // === Comprehension ===
    
    public Map<String, Float> getComprehension() {
        // Returns the live map, which CODEC also reads when saving; writes through it bypass the
        // 0..1 clamp in setComprehension.
        return comprehension;
    }
    
    public float getComprehension(String techniqueId) {
        return comprehension.getOrDefault(techniqueId, 0.0f);
    }
    
    public void setComprehension(String techniqueId, float value) {
        // Clamps each technique's value to 0..1, so adding 0.3 to 0.9 stores 1.0.
        comprehension.put(techniqueId, Math.max(0.0f, Math.min(value, 1.0f)));
    }
    
    public void addComprehension(String techniqueId, float amount) {
        float current = getComprehension(techniqueId);
        setComprehension(techniqueId, current + amount);
    }
    
    public void resetComprehension() {
        comprehension.clear();
    }
    
    /**
     * Get average comprehension across all techniques
     */
    public float getAverageComprehension() {
        // Returns 0 for an empty map to avoid dividing by zero. Otherwise it is the mean, e.g. {a:
        // 0.4, b: 0.8} gives 0.6.
        if (comprehension.isEmpty()) return 0.0f;
        float sum = 0.0f;
        for (float f : comprehension.values()) {
            sum += f;
        }
        return sum / comprehension.size();
    }
    
    // === Breakthrough ===
    
    public int getBreakthroughAttempts() {
        return breakthroughAttempts;
    }
    
    public void setBreakthroughAttempts(int attempts) {
        this.breakthroughAttempts = Math.max(0, attempts);
    }
    
    public void incrementBreakthroughAttempts() {
        // Unlike setBreakthroughAttempts, this has no floor or cap.
        this.breakthroughAttempts++;
    }
    
    public void resetBreakthroughAttempts() {
        this.breakthroughAttempts = 0;
    }
    
    // === Meditation ===
    
    public int getMeditationTicks() {
        return meditationTicks;
    }
    
    public void setMeditationTicks(int ticks) {
        this.meditationTicks = ticks;
    }
    
    // === Combat Stats ===
    
    public int getTotalKills() {
        return totalKills;
    }
    
    public void incrementKills() {
        this.totalKills++;
    }
    
    // === Innate Qi ===
    
    public int getInnateQi() {
        return innateQi;
    }
    
    public void setInnateQi(int innateQi) {
        this.innateQi = Math.max(0, innateQi);
    }
    
    public void addInnateQi(int amount) {
        setInnateQi(innateQi + amount);
    }
    
    /**
     * Get HP bonus from innate qi (+1 per 10 innate qi)
     */
    public int getInnateQiHpBonus() {
        // Integer division: 25 innate qi gives +2 and 9 gives 0.
        return innateQi / 10;
    }
    
    // === Demonic Invasion ===
    
    public int getDemonicInvasionTicks() {
        return demonicInvasionTicks;
    }
    
    public void setDemonicInvasionTicks(int ticks) {
        this.demonicInvasionTicks = Math.max(0, ticks);
    }
    
    public void addDemonicInvasionTicks(int ticks) {
        setDemonicInvasionTicks(demonicInvasionTicks + ticks);
    }
    
    // === States ===
    
    public boolean isBattleStance() {
        return battleStance;
    }
    
    public void setBattleStance(boolean battleStance) {
        this.battleStance = battleStance;
    }
    
    public boolean toggleBattleStance() {
        this.battleStance = !battleStance;
        return battleStance;
    }
    
    public boolean isMeditating() {
        return meditating;
    }
    
    public void setMeditating(boolean meditating) {
        this.meditating = meditating;
        // Leaving meditation discards accumulated ticks; entering meditation keeps the current
        // count.
        if (!meditating) {
            this.meditationTicks = 0;
        }
    }
    
    public boolean toggleMeditating() {
        setMeditating(!meditating);
        return meditating;
    }
    
    // === Poison Resistance ===
    
    public Map<String, Float> getPoisonResistance() {
        return poisonResistance;
    }
    
    public float getPoisonResistance(String poisonId) {
        return poisonResistance.getOrDefault(poisonId, 0.0f);
    }
    
    public void addPoisonResistance(String poisonId, float amount) {
        float current = getPoisonResistance(poisonId);
        // Capped at 1.0 above but not floored below.
        poisonResistance.put(poisonId, Math.min(current + amount, 1.0f));
    }
    
    // === Recipe Knowledge ===
    
    public Map<String, Boolean> getKnownRecipes() {
        return knownRecipes;
    }
    
    public boolean knowsRecipe(String recipeId) {
        return knownRecipes.getOrDefault(recipeId, false);
    }
    
    public boolean learnRecipe(String recipeId) {
        // Returns true only when the recipe was not already known. Entries are stored as true, and
        // forgetRecipe removes the key rather than storing false.
        if (knowsRecipe(recipeId)) return false;
        knownRecipes.put(recipeId, true);
        return true;
    }
    
    public void forgetRecipe(String recipeId) {
        knownRecipes.remove(recipeId);
    }
    
    // === Guidance Flags ===
    
    public boolean hasGuidanceFlag(String flagId) {
        return guidanceFlags.getOrDefault(flagId, false);
    }
    
    public boolean markGuidanceFlag(String flagId) {
        // Same first-time-only pattern as learnRecipe: the return value tells the caller whether
        // this is the first time the flag is set.
        if (hasGuidanceFlag(flagId)) return false;
        guidanceFlags.put(flagId, true);
        return true;
    }
    
    // === Combat Movement Preferences ===
    
    public boolean isMaxSpeedEnabled() {
        return maxSpeedEnabled;
    }
    
    public void setMaxSpeedEnabled(boolean enabled) {
        this.maxSpeedEnabled = enabled;
    }
    
    public boolean toggleMaxSpeedEnabled() {
        this.maxSpeedEnabled = !maxSpeedEnabled;
        return maxSpeedEnabled;
    }
    
    public boolean isMaxJumpEnabled() {
        return maxJumpEnabled;
    }
    
    public void setMaxJumpEnabled(boolean enabled) {
        this.maxJumpEnabled = enabled;
    }
    
    public boolean toggleMaxJumpEnabled() {
        this.maxJumpEnabled = !maxJumpEnabled;
        return maxJumpEnabled;
    }

    public net.minecraft.network.chat.Component getMaxSpeedComponent() {
        // Chat text describing the current speed toggle, for display after a toggle.
        return net.minecraft.network.chat.Component.literal(
                maxSpeedEnabled
                        ? "Movement speed: maximum"
                        : "Movement speed: restrained"
        );
    }

    public net.minecraft.network.chat.Component getMaxJumpComponent() {
        return net.minecraft.network.chat.Component.literal(
                maxJumpEnabled
                        ? "Jump height: maximum"
                        : "Jump height: restrained"
        );
    }
    
    // === Domain Expansion State ===
    
    public boolean isDomainActive() {
        return domainActive;
    }
    
    public void setDomainActive(boolean active) {
        this.domainActive = active;
        // Turning the domain off resets radius and tick count but keeps the slot and organization;
        // deactivateDomain clears those too.
        if (!active) {
            this.domainCurrentRadius = 0.0f;
            this.domainTicksActive = 0;
        }
    }
    
    public int getActiveDomainSlot() {
        return activeDomainSlot;
    }
    
    public void setActiveDomainSlot(int slot) {
        this.activeDomainSlot = slot;
    }
    
    public Organization getActiveDomainOrganization() {
        return activeDomainOrganization;
    }
    
    public void setActiveDomainOrganization(Organization org) {
        this.activeDomainOrganization = org;
    }
    
    public float getDomainCurrentRadius() {
        return domainCurrentRadius;
    }
    
    public void setDomainCurrentRadius(float radius) {
        // Floors at 0; there is no upper clamp here against getDomainMaxRadius.
        this.domainCurrentRadius = Math.max(0.0f, radius);
    }
    
    public int getDomainTicksActive() {
        return domainTicksActive;
    }
    
    public void incrementDomainTicks() {
        this.domainTicksActive++;
    }
    
    /**
     * Get the max radius for domain based on cultivation level
     * Base: 50, Level 8 and above: 100
     */
    public float getDomainMaxRadius() {
        // Because setLevel caps at 8, this returns 100 only at the top realm.
        return level >= 8 ? 100.0f : 50.0f;
    }
    
    /**
     * Get the domain expansion speed
     */
    public float getDomainExpansionRate() {
        return 0.5f;
    }
    
    /**
     * Get the Qi drain per second while domain is active
     */
    public int getDomainQiDrainPerSecond() {
        // Higher level = more drain
        return Math.max(2, 5 + (level * 3));
    }
    
    public void deactivateDomain() {
        // Resets all domain state, including slot -1 and a null organization, unlike
        // setDomainActive(false).
        this.domainActive = false;
        this.domainCurrentRadius = 0.0f;
        this.domainTicksActive = 0;
        this.activeDomainSlot = -1;
        this.activeDomainOrganization = null;
    }

    public int getMobilityMode() {
        return mobilityMode;
    }

    public void setMobilityMode(int mobilityMode) {
        this.mobilityMode = clampMobilityMode(mobilityMode);
    }

    public int cycleMobilityMode() {
        // Steps 0→1→2→3 and then wraps to 0 through clampMobilityMode. It does not consult
        // getLevelBasedMaximumMobilityMode.
        setMobilityMode(mobilityMode + 1);
        return mobilityMode;
    }

    public int getLevelBasedMaximumMobilityMode() {
        // Levels 0–2 map to mode 0, 3–4 to 1, 5–6 to 2, and 7 and above to 3.
        if (level >= 7) {
            return 3;
        }

        if (level >= 5) {
            return 2;
        }

        if (level >= 3) {
            return 1;
        }

        return 0;
    }

    public net.minecraft.network.chat.Component getMobilityModeComponent() {
        return net.minecraft.network.chat.Component.literal(
                "Mobility Art: " + getMobilityModeName()
        );
    }

    public boolean isLightnessActive() {
        // Modes 1–3 all count as lightness; only mode 3 also counts as flight.
        return mobilityMode >= 1;
    }

    public boolean isFlightActive() {
        return mobilityMode >= 3;
    }

    public String getMobilityModeName() {
        return switch (mobilityMode) {
            case 1 -> "Lightness Step";
            case 2 -> "Sky Stride";
            case 3 -> "Imperial Flight";
            default -> "Restrained Footwork";
        };
    }

    public int getMobilityQiDrainPerSecond() {

        // Drain grows with level per mode. For example, at level 8, mode 1 drains 10, mode 2
        // drains 21 and mode 3 drains 55. The Math.max floors only apply at negative levels.
        return switch (mobilityMode) {
            case 1 -> Math.max(
                    1,
                    2 + getLevel()
            );

            case 2 -> Math.max(
                    2,
                    5 + (getLevel() * 2)
            );

            case 3 -> Math.max(
                    5,
                    15 + (getLevel() * 5)
            );

            default -> 0;
        };
    }

    public double getMobilitySpeedBonus() {

        // For example, mode 3 at level 8 gives 0.08 + 8 × 0.015 = 0.2; mode 0 gives no bonus.
        return switch (mobilityMode) {
            case 1 -> 0.025 + (getLevel() * 0.005);
            case 2 -> 0.050 + (getLevel() * 0.010);
            case 3 -> 0.080 + (getLevel() * 0.015);

            default -> 0.0;
        };
    }

    public float getFallDamageReduction() {

        // Returned as a fraction of fall damage removed; mode 3 returns 1.0.
        return switch (mobilityMode) {
            case 1 -> 0.35f;
            case 2 -> 0.70f;
            case 3 -> 1.00f;

            default -> 0.0f;
        };
    }

    // Out-of-range modes wrap back to 0
    private static int clampMobilityMode(int mode) {
        // For example, -1 becomes 0 and 4 becomes 0, so cycleMobilityMode wraps after 3.
        if (mode < 0) {
            return 0;
        }

        if (mode > 3) {
            return 0;
        }

        return mode;
    }
    
    // === Technique Slots ===
    
    public Map<Integer, String> getSlotAssignments() {
        return slotAssignments;
    }
    
    public String getSlotAssignment(int slot) {
        // An unassigned slot reads as "" rather than null.
        return slotAssignments.getOrDefault(slot, "");
    }
    
    public void setSlotAssignment(int slot, String techniqueId) {
        // Slots outside 0..4 are ignored silently; a null or empty id clears the slot, keeping the
        // same rules the constructor applies on load.
        if (slot < 0 || slot > 4) return;
        if (techniqueId == null || techniqueId.isEmpty()) {
            slotAssignments.remove(slot);
        } else {
            slotAssignments.put(slot, techniqueId);
        }
    }
    
    public void clearAllSlotAssignments() {
        slotAssignments.clear();
    }
    
    // === Technique Cooldowns ===

    public Map<String, Long> getTechniqueCooldowns() {
        return techniqueCooldowns;
    }

    public long getTechniqueCooldownUntil(String techniqueId) {
        // 0 means no cooldown is stored for the technique.
        return techniqueCooldowns.getOrDefault(techniqueId, 0L);
    }

    public void setTechniqueCooldownUntil(String techniqueId, long gameTime) {
        // A game time of 0 or less removes the entry, so the map holds only positive deadlines.
        if (gameTime <= 0L) {
            techniqueCooldowns.remove(techniqueId);
        } else {
            techniqueCooldowns.put(techniqueId, gameTime);
        }
    }

    // === Skill buffs and casting (transient, never saved) ===

    private final Map<net.minecraft.resources.Identifier, Integer> activeSkillBuffTicks = new HashMap<>();
    private int cloudWalkTicks;
    private int invisTicks;
    private int fireImmuneTicks;
    private int regenTicks;
    private float regenAmountPerTick;
    private float techniqueDefense;
    private int techniqueDefenseTicks;
    private int castingTicksRemaining;
    /**
     * -1 means no cast is in progress; isCasting checks this slot, not the tick count.
     */
    private int castingSlot = -1;

    /** Remaining ticks of each skill buff's attribute modifier, by modifier id. */
    public Map<net.minecraft.resources.Identifier, Integer> getActiveSkillBuffTicks() {
        return activeSkillBuffTicks;
    }

    public void trackSkillBuff(net.minecraft.resources.Identifier id, int ticks) {
        // Replaces any remaining ticks already tracked for the same id.
        activeSkillBuffTicks.put(id, ticks);
    }

    /** One tick off every skill timer; buffs at one tick or less run out. */
    public void tickSkillBuffs() {
        activeSkillBuffTicks.replaceAll((id, t) -> t - 1);
        activeSkillBuffTicks.values().removeIf(t -> t <= 0);
        if (cloudWalkTicks > 0) cloudWalkTicks--;
        if (invisTicks > 0) invisTicks--;
        if (fireImmuneTicks > 0) fireImmuneTicks--;
        // The regen amount and defense value are zeroed on the tick their timer reaches 0, so
        // expired effects stop reporting a value.
        if (regenTicks > 0 && --regenTicks == 0) regenAmountPerTick = 0f;
        if (techniqueDefenseTicks > 0 && --techniqueDefenseTicks == 0) techniqueDefense = 0f;
    }

    public int getCloudWalkTicks() { return cloudWalkTicks; }
    public void setCloudWalkTicks(int ticks) { cloudWalkTicks = Math.max(0, ticks); }
    public int getInvisTicks() { return invisTicks; }
    public void setInvisTicks(int ticks) { invisTicks = Math.max(0, ticks); }
    public int getFireImmuneTicks() { return fireImmuneTicks; }
    public void setFireImmuneTicks(int ticks) { fireImmuneTicks = Math.max(0, ticks); }
    public int getRegenTicks() { return regenTicks; }

    /** Health healed per regeneration step while {@link #getRegenTicks} runs; 0 otherwise. */
    public float getRegenAmountPerTick() { return regenTicks > 0 ? regenAmountPerTick : 0f; }

    /**
     * The amount is stored as given; getRegenAmountPerTick reports it only while regenTicks is
     * above 0.
     */
    public void setRegen(int ticks, float amountPerTick) {
        regenTicks = Math.max(0, ticks);
        regenAmountPerTick = amountPerTick;
    }

    /**
     * The reduction is stored as given and cleared by tickSkillBuffs when the timer counts down to
     * 0.
     */
    public void setTechniqueDefense(float reduction, int ticks) {
        techniqueDefense = reduction;
        techniqueDefenseTicks = Math.max(0, ticks);
    }

    public boolean isCasting() { return castingSlot >= 0; }
    public int getCastingTicksRemaining() { return castingTicksRemaining; }
    public int getCastingSlot() { return castingSlot; }

    public void tickCasting() {
        // Counts down to 0 but does not end the cast; the slot stays set until stopCasting.
        if (castingTicksRemaining > 0) castingTicksRemaining--;
    }

    /** Begins a cast of the technique in {@code slot} that completes after {@code ticks}. */
    public void startCasting(int slot, int ticks) {
        // Overwrites any cast already in progress; neither value is validated.
        castingSlot = slot;
        castingTicksRemaining = ticks;
    }

    public void stopCasting() {
        castingSlot = -1;
        castingTicksRemaining = 0;
    }

    // === Reset ===

    public void fullReset() {
        // Returns persisted fields to the no-arg constructor's defaults, clearing the maps in
        // place and setting the domain slot to -1. Skill-buff timers and casting state are left
        // untouched.
        this.path = CultivationPath.NONE;
        this.qiType = QiType.PURE;
        this.level = 0;
        this.organization = null;
        this.qi = 0;
        this.qiPurity = 0.5f;
        this.comprehension.clear();
        this.breakthroughAttempts = 0;
        this.meditationTicks = 0;
        this.totalKills = 0;
        this.innateQi = 0;
        this.demonicInvasionTicks = 0;
        this.battleStance = false;
        this.meditating = false;
        this.mobilityMode = 0;
        this.domainActive = false;
        this.activeDomainSlot = -1;
        this.activeDomainOrganization = null;
        this.domainCurrentRadius = 0.0f;
        this.domainTicksActive = 0;
        this.maxSpeedEnabled = true;
        this.maxJumpEnabled = true;
        this.poisonResistance.clear();
        this.knownRecipes.clear();
        this.guidanceFlags.clear();
        this.techniqueCooldowns.clear();
        this.slotAssignments.clear();
    }
}
