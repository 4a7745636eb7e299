/*
 * Carries a snapshot of one player's cultivation state from the server to the client, where it is
 * copied into the static fields of ClientQiData. On the server, from() reads QiData and asks
 * TechniqueExecutor, BreakthroughManager and ComprehensionManager for derived values such as qi
 * cost, readiness, chance and average comprehension, and builds a status line for each technique
 * slot. STREAM_CODEC writes the scalar fields in a fixed order, then five groups of per-slot
 * technique values, then five slot ids, then a length-prefixed comprehension list. decode must
 * read back in exactly that order. The compact constructor runs on both sides and gives every
 * per-slot list exactly TECHNIQUE_SLOTS entries.
 */
package com.syrobex.murimcraft.network;

import com.syrobex.murimcraft.client.ClientQiData;
import com.syrobex.murimcraft.cultivation.BreakthroughManager;
import com.syrobex.murimcraft.cultivation.ComprehensionManager;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.cultivation.QiType;
import com.syrobex.murimcraft.item.RecipeBookItem;
import com.syrobex.murimcraft.technique.MartialTechnique;
import com.syrobex.murimcraft.technique.TechniqueExecutor;
import com.syrobex.murimcraft.technique.TechniqueType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The technique* lists and slotTechniqueIds are parallel columns indexed by slot 0 to 4, so index
 * 2 of each describes the same slot. comprehensionIds and comprehensionValues are a separate pair
 * matched by index, and their length varies with the number of techniques studied.
 */
public record QiSyncPayload(
        int qi,
        int maxQi,
        int level,
        float qiPurity,
        String realmName,
        String organizationName,
        String pathName,
        String qiTypeName,
        int innateQi,
        int totalKills,
        int breakthroughAttempts,
        float averageComprehension,
        boolean breakthroughReady,
        float breakthroughChance,
        String breakthroughHint,
        float requiredQiRatio,
        float requiredPurity,
        float requiredComprehension,
        boolean battleStance,
        boolean meditating,
        int meditationTicks,
        int demonicInvasionTicks,
        int demonicInvasionThresholdTicks,
        String mobilityModeName,
        boolean maxSpeedEnabled,
        boolean maxJumpEnabled,
        int knownRecipeCount,
        int totalRecipeCount,
        String strongestPoisonResistanceName,
        float strongestPoisonResistance,
        List<String> techniqueNames,
        List<Integer> techniqueCooldownSeconds,
        List<Integer> techniqueQiCosts,
        List<Float> techniqueComprehension,
        List<Boolean> techniqueUnlocked,
        List<String> techniqueStatuses,
        List<String> slotTechniqueIds,
        List<String> comprehensionIds,
        List<Float> comprehensionValues
) implements CustomPacketPayload {
    /**
     * Sets how many per-slot entries the codec writes and reads, and the length the compact
     * constructor pads or truncates each per-slot list to. Both sides must use the same value, or
     * the stream falls out of step.
     */
    public static final int TECHNIQUE_SLOTS = 5;

/**
 * Identifies the payload under the murimcraft namespace, with path qi_sync. type() returns it.
 */
public static final CustomPacketPayload.Type<QiSyncPayload> TYPE =
        new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("murimcraft", "qi_sync"));

    /**
     * The codec is written out by hand, so decode and encode must list fields in the same order
     * and with the same primitive types. A new field has to be added at the same position in both
     * methods, in the canonical constructor and in handle().
     */
    public static final StreamCodec<FriendlyByteBuf, QiSyncPayload> STREAM_CODEC = new StreamCodec<FriendlyByteBuf, QiSyncPayload>() {
        @Override
        public QiSyncPayload decode(FriendlyByteBuf buf) {
            int qi = buf.readInt();
            int maxQi = buf.readInt();
            int level = buf.readInt();
            float qiPurity = buf.readFloat();
            String realmName = buf.readUtf();
            String organizationName = buf.readUtf();
            String pathName = buf.readUtf();
            String qiTypeName = buf.readUtf();
            int innateQi = buf.readInt();
            int totalKills = buf.readInt();
            int breakthroughAttempts = buf.readInt();
            float averageComprehension = buf.readFloat();
            boolean breakthroughReady = buf.readBoolean();
            float breakthroughChance = buf.readFloat();
            String breakthroughHint = buf.readUtf();
            float requiredQiRatio = buf.readFloat();
            float requiredPurity = buf.readFloat();
            float requiredComprehension = buf.readFloat();
            boolean battleStance = buf.readBoolean();
            boolean meditating = buf.readBoolean();
            int meditationTicks = buf.readInt();
            int demonicInvasionTicks = buf.readInt();
            int demonicInvasionThresholdTicks = buf.readInt();
            String mobilityModeName = buf.readUtf();
            boolean maxSpeedEnabled = buf.readBoolean();
            boolean maxJumpEnabled = buf.readBoolean();
            int knownRecipeCount = buf.readInt();
            int totalRecipeCount = buf.readInt();
            String strongestPoisonResistanceName = buf.readUtf();
            float strongestPoisonResistance = buf.readFloat();
            // Each slot is read as one interleaved group: name, cooldown, qi cost, comprehension,
            // unlocked flag, then status. This mirrors the encode loop, and it is not six separate
            // runs of one column each.
            List<String> techniqueNames = new ArrayList<>(TECHNIQUE_SLOTS);
            List<Integer> techniqueCooldownSeconds = new ArrayList<>(TECHNIQUE_SLOTS);
            List<Integer> techniqueQiCosts = new ArrayList<>(TECHNIQUE_SLOTS);
            List<Float> techniqueComprehension = new ArrayList<>(TECHNIQUE_SLOTS);
            List<Boolean> techniqueUnlocked = new ArrayList<>(TECHNIQUE_SLOTS);
            List<String> techniqueStatuses = new ArrayList<>(TECHNIQUE_SLOTS);
            for (int i = 0; i < TECHNIQUE_SLOTS; i++) {
                techniqueNames.add(buf.readUtf());
                techniqueCooldownSeconds.add(buf.readInt());
                techniqueQiCosts.add(buf.readInt());
                techniqueComprehension.add(buf.readFloat());
                techniqueUnlocked.add(buf.readBoolean());
                techniqueStatuses.add(buf.readUtf());
            }
            // The slot ids follow all five technique groups, matching the second loop in encode.
            List<String> slotTechniqueIds = new ArrayList<>(TECHNIQUE_SLOTS);
            for (int i = 0; i < TECHNIQUE_SLOTS; i++) {
                slotTechniqueIds.add(buf.readUtf());
            }

            // The comprehension list carries its own count because its length varies. A negative
            // count makes the ArrayList constructor throw IllegalArgumentException.
            int compSize = buf.readInt();
            List<String> comprehensionIds = new ArrayList<>(compSize);
            List<Float> comprehensionValues = new ArrayList<>(compSize);
            for (int i = 0; i < compSize; i++) {
                comprehensionIds.add(buf.readUtf());
                comprehensionValues.add(buf.readFloat());
            }

            // The canonical constructor runs its compact body here, so decoded data is clamped and
            // copied into immutable lists just like server-built data.
            return new QiSyncPayload(
                    qi,
                    maxQi,
                    level,
                    qiPurity,
                    realmName,
                    organizationName,
                    pathName,
                    qiTypeName,
                    innateQi,
                    totalKills,
                    breakthroughAttempts,
                    averageComprehension,
                    breakthroughReady,
                    breakthroughChance,
                    breakthroughHint,
                    requiredQiRatio,
                    requiredPurity,
                    requiredComprehension,
                    battleStance,
                    meditating,
                    meditationTicks,
                    demonicInvasionTicks,
                    demonicInvasionThresholdTicks,
                    mobilityModeName,
                    maxSpeedEnabled,
                    maxJumpEnabled,
                    knownRecipeCount,
                    totalRecipeCount,
                    strongestPoisonResistanceName,
                    strongestPoisonResistance,
                    techniqueNames,
                    techniqueCooldownSeconds,
                    techniqueQiCosts,
                    techniqueComprehension,
                    techniqueUnlocked,
                    techniqueStatuses,
                    slotTechniqueIds,
                    comprehensionIds,
                    comprehensionValues
            );
        }

        @Override
        public void encode(FriendlyByteBuf buf, QiSyncPayload payload) {
            // Writes the same sequence decode reads: ints as four bytes, floats as four bytes,
            // booleans as one byte, and strings as UTF with a length prefix.
            buf.writeInt(payload.qi());
            buf.writeInt(payload.maxQi());
            buf.writeInt(payload.level());
            buf.writeFloat(payload.qiPurity());
            buf.writeUtf(payload.realmName());
            buf.writeUtf(payload.organizationName());
            buf.writeUtf(payload.pathName());
            buf.writeUtf(payload.qiTypeName());
            buf.writeInt(payload.innateQi());
            buf.writeInt(payload.totalKills());
            buf.writeInt(payload.breakthroughAttempts());
            buf.writeFloat(payload.averageComprehension());
            buf.writeBoolean(payload.breakthroughReady());
            buf.writeFloat(payload.breakthroughChance());
            buf.writeUtf(payload.breakthroughHint());
            buf.writeFloat(payload.requiredQiRatio());
            buf.writeFloat(payload.requiredPurity());
            buf.writeFloat(payload.requiredComprehension());
            buf.writeBoolean(payload.battleStance());
            buf.writeBoolean(payload.meditating());
            buf.writeInt(payload.meditationTicks());
            buf.writeInt(payload.demonicInvasionTicks());
            buf.writeInt(payload.demonicInvasionThresholdTicks());
            buf.writeUtf(payload.mobilityModeName());
            buf.writeBoolean(payload.maxSpeedEnabled());
            buf.writeBoolean(payload.maxJumpEnabled());
            buf.writeInt(payload.knownRecipeCount());
            buf.writeInt(payload.totalRecipeCount());
            buf.writeUtf(payload.strongestPoisonResistanceName());
            buf.writeFloat(payload.strongestPoisonResistance());
            // Reads each column through the get* helpers, so a null or short list still produces
            // exactly five groups on the wire. The compact constructor has already padded the
            // lists, so these defaults do not normally apply.
            for (int i = 0; i < TECHNIQUE_SLOTS; i++) {
                buf.writeUtf(getString(payload.techniqueNames(), i));
                buf.writeInt(getInt(payload.techniqueCooldownSeconds(), i));
                buf.writeInt(getInt(payload.techniqueQiCosts(), i));
                buf.writeFloat(getFloat(payload.techniqueComprehension(), i));
                buf.writeBoolean(getBoolean(payload.techniqueUnlocked(), i));
                buf.writeUtf(getString(payload.techniqueStatuses(), i));
            }
            for (int i = 0; i < TECHNIQUE_SLOTS; i++) {
                buf.writeUtf(getString(payload.slotTechniqueIds(), i));
            }
            // The compact constructor replaces a null comprehensionIds with an empty list, so a
            // record never reaches the zero branch with a null list. Values are read by the index
            // of the ids, so cVals must be at least as long as cIds.
            List<String> cIds = payload.comprehensionIds();
            List<Float> cVals = payload.comprehensionValues();
            int compSize = cIds == null ? 0 : cIds.size();
            buf.writeInt(compSize);
            for (int i = 0; i < compSize; i++) {
                buf.writeUtf(cIds.get(i));
                buf.writeFloat(cVals.get(i));
            }
        }
    };

    /**
     * This shorter constructor fills everything except the core qi, realm, organization and stance
     * fields with starting values. These include path "None", a 12000-tick invasion threshold,
     * both mobility toggles enabled, and the current total recipe count. The empty lists come out
     * as five blank slots, because the compact constructor pads them.
     */
    public QiSyncPayload(
            int qi,
            int maxQi,
            int level,
            float qiPurity,
            String realmName,
            String organizationName,
            boolean battleStance
    ) {
        this(
                qi,
                maxQi,
                level,
                qiPurity,
                realmName,
                organizationName,
                "None",
                "Pure Inner Qi",
                0,
                0,
                0,
                0.0F,
                false,
                0.0F,
                "Study a technique book to begin cultivation.",
                0.80F,
                0.46F,
                0.0F,
                battleStance,
                false,
                0,
                0,
                12000,
                "Restrained Footwork",
                true,
                true,
                0,
                getTotalRecipeCount(),
                "None",
                0.0F,
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of()
        );
    }

    /**
     * This body runs for every construction, including decode. A null hint becomes "" and a null
     * poison name becomes "None". Recipe counts are floored at 0, and resistance is clamped to
     * 0..1, so 1.3 becomes 1.0 and -0.2 becomes 0.0. Per-slot lists become exactly five entries:
     * three names [a,b,c] become [a,b,c,"",""], and seven keep only the first five. The
     * comprehension lists are copied with List.copyOf, which throws NullPointerException on a null
     * element. The other string fields are not replaced here.
     */
    public QiSyncPayload {
        breakthroughHint = breakthroughHint == null ? "" : breakthroughHint;
        strongestPoisonResistanceName = strongestPoisonResistanceName == null ? "None" : strongestPoisonResistanceName;
        knownRecipeCount = Math.max(0, knownRecipeCount);
        totalRecipeCount = Math.max(0, totalRecipeCount);
        strongestPoisonResistance = Math.max(0.0F, Math.min(1.0F, strongestPoisonResistance));
        techniqueNames = normalizeStrings(techniqueNames);
        techniqueCooldownSeconds = normalizeIntegers(techniqueCooldownSeconds);
        techniqueQiCosts = normalizeIntegers(techniqueQiCosts);
        techniqueComprehension = normalizeFloats(techniqueComprehension);
        techniqueUnlocked = normalizeBooleans(techniqueUnlocked);
        techniqueStatuses = normalizeStrings(techniqueStatuses);
        slotTechniqueIds = normalizeStrings(slotTechniqueIds);
        comprehensionIds = comprehensionIds == null ? List.of() : List.copyOf(comprehensionIds);
        comprehensionValues = comprehensionValues == null ? List.of() : List.copyOf(comprehensionValues);
    }

    /**
     * Builds the payload for one player. Each slot is resolved to a technique or to placeholder
     * values, then the positive comprehension entries are collected. Breakthrough readiness is
     * computed last, and everything is handed to the canonical constructor.
     */
    public static QiSyncPayload from(ServerPlayer player, QiData data) {
        List<String> techniqueNames = new ArrayList<>();
        List<Integer> techniqueCooldownSeconds = new ArrayList<>();
        List<Integer> techniqueQiCosts = new ArrayList<>();
        List<Float> techniqueComprehension = new ArrayList<>();
        List<Boolean> techniqueUnlocked = new ArrayList<>();
        List<String> techniqueStatuses = new ArrayList<>();
        List<String> slotTechniqueIds = new ArrayList<>();

        // An empty slot still adds one entry to every column, which keeps all seven lists aligned
        // by slot index.
        for (int slot = 0; slot < TECHNIQUE_SLOTS; slot++) {
            Optional<MartialTechnique> optionalTechnique = TechniqueExecutor.getTechniqueForSlot(data, slot);
            if (optionalTechnique.isEmpty()) {
                techniqueNames.add("");
                techniqueCooldownSeconds.add(0);
                techniqueQiCosts.add(0);
                techniqueComprehension.add(0.0F);
                techniqueUnlocked.add(false);
                techniqueStatuses.add("Empty slot");
                slotTechniqueIds.add("");
                continue;
            }

            MartialTechnique technique = optionalTechnique.get();
            // This is the comprehension of the technique this one unlocks after. It falls back to
            // 1.0 when there is no such technique, the top of the 0..1 scale that
            // getTechniqueStatus turns into a percentage.
            float previousComprehension = technique.unlockAfter()
                    .map(data::getComprehension)
                    .orElse(1.0F);
            int cooldownSeconds = 0;
            // The qi cost comes from TechniqueExecutor's estimate for this player's data.
            // getTechniqueStatus compares it against current qi.
            int qiCost = TechniqueExecutor.estimateActualQiCost(data, technique);
            // The unlocked flag is computed once and reused for both the unlocked column and the
            // status text, so the two cannot disagree.
            boolean unlocked = technique.isUnlocked(data.getLevel(), previousComprehension);

            techniqueNames.add(technique.displayName());
            techniqueCooldownSeconds.add(cooldownSeconds);
            techniqueQiCosts.add(qiCost);
            techniqueComprehension.add(data.getComprehension(technique.id()));
            techniqueUnlocked.add(unlocked);
            techniqueStatuses.add(getTechniqueStatus(player, data, technique, previousComprehension, unlocked, cooldownSeconds, qiCost));
            slotTechniqueIds.add(technique.id());
        }

        // Only entries above zero are sent. For example, {a=0.4, b=0.0} becomes ids [a] and values
        // [0.4], so the client sees only techniques with some progress.
        Map<String, Float> comp = data.getComprehension();
        List<String> compIds = new ArrayList<>(comp.size());
        List<Float> compVals = new ArrayList<>(comp.size());
        for (var entry : comp.entrySet()) {
            if (entry.getValue() > 0.0F) {
                compIds.add(entry.getKey());
                compVals.add(entry.getValue());
            }
        }

        // The chance is computed only when readiness reports ready, and then for the level after
        // the current one. Otherwise 0.0 is sent, alongside readiness's message as the hint.
        BreakthroughManager.BreakthroughReadiness readiness = BreakthroughManager.getReadiness(data);
        float chance = readiness.ready() ? BreakthroughManager.calculateChance(data, data.getLevel() + 1, 0.0F) : 0.0F;

        // A null organization is sent as an empty string. Path and qi type are dereferenced
        // without a check, so QiData must supply them.
        return new QiSyncPayload(
                data.getQi(),
                data.getMaxQi(),
                data.getLevel(),
                data.getQiPurity(),
                data.getRealmDisplayName(),
                data.getOrganization() == null ? "" : data.getOrganization().getDisplayName(),
                data.getPath().getDisplayName(),
                data.getQiType().getDisplayName(),
                data.getInnateQi(),
                data.getTotalKills(),
                data.getBreakthroughAttempts(),
                ComprehensionManager.getAverageComprehension(data),
                readiness.ready(),
                chance,
                readiness.message(),
                readiness.requiredQiRatio(),
                readiness.requiredPurity(),
                readiness.requiredComprehension(),
                data.isBattleStance(),
                data.isMeditating(),
                data.getMeditationTicks(),
                data.getDemonicInvasionTicks(),
                getDemonicInvasionThreshold(data),
                data.getMobilityModeName(),
                data.isMaxSpeedEnabled(),
                data.isMaxJumpEnabled(),
                getKnownRecipeCount(data),
                getTotalRecipeCount(),
                getStrongestPoisonResistanceName(data),
                getStrongestPoisonResistance(data),
                techniqueNames,
                techniqueCooldownSeconds,
                techniqueQiCosts,
                techniqueComprehension,
                techniqueUnlocked,
                techniqueStatuses,
                slotTechniqueIds,
                compIds,
                compVals
        );
    }

    /**
     * The checks run in a fixed priority, and the first one that fails sets the text. For a locked
     * technique, the level check comes before the prior-art check: at level 3 with a minimum of 5,
     * the text is "Need level 5" even if prior comprehension is also short. A required
     * comprehension of 0.75 shows as "Need prior art 75%". An active domain is reported before the
     * stance, qi and weapon checks, so the hint to deactivate shows even outside battle stance.
     * With 20 qi and a cost of 35, the text is "Need 35 qi".
     */
    private static String getTechniqueStatus(
            ServerPlayer player,
            QiData data,
            MartialTechnique technique,
            float previousComprehension,
            boolean unlocked,
            int cooldownSeconds,
            int qiCost
    ) {
        if (!unlocked) {
            if (data.getLevel() < technique.minimumLevel()) {
                return "Need level " + technique.minimumLevel();
            }
            if (technique.unlockAfter().isPresent() && previousComprehension < technique.requiredComprehension()) {
                return "Need prior art " + Math.round(technique.requiredComprehension() * 100.0F) + "%";
            }
            // This is reached when the technique is not unlocked but neither the level nor the
            // prior-art rule explains why.
            return "Locked";
        }

        if (technique.type() == TechniqueType.DOMAIN && data.isDomainActive()) {
            return "ACTIVE - cast to deactivate";
        }

        if (!data.isBattleStance()) {
            return "Enter battle stance";
        }

        if (data.getQi() < qiCost) {
            return "Need " + qiCost + " qi";
        }

        // When the held item does not satisfy the preferred-weapon check, the status text comes
        // from TechniqueExecutor for that same item.
        if (!TechniqueExecutor.hasPreferredWeapon(player.getMainHandItem(), data)) {
            return TechniqueExecutor.getWeaponStatus(player.getMainHandItem(), data);
        }

        return "Ready - " + getReadyRole(technique);
    }

    /**
     * The switch expression has no default branch, so it must name every TechniqueType constant.
     * Adding a constant without a case here stops compilation.
     */
    private static String getReadyRole(MartialTechnique technique) {
        return switch (technique.type()) {
            case MELEE_SINGLE -> "strike";
            case MELEE_AOE -> "area";
            case RANGED_PROJECTILE -> "projectile";
            case RANGED_AOE -> "ranged area";
            case BUFF -> "buff";
            case DEBUFF -> "control";
            case HEAL -> "heal";
            case MOVEMENT -> "movement";
            case PRESSURE -> "pressure";
            case DOMAIN -> "domain";
        };
    }

    /**
     * A demonic qi type shortens the threshold only from level 8 upward. At level 8 with demonic
     * qi the result is 1200. At level 7 with demonic qi, or at any level with another type, it is
     * 12000.
     */
    private static int getDemonicInvasionThreshold(QiData data) {
        return data.getLevel() >= 8 && data.getQiType() == QiType.DEMONIC ? 1200 : 12000;
    }

    /**
     * Counts known recipe ids across all categories. An id listed in two categories is counted
     * twice, as it is in getTotalRecipeCount, so known never exceeds total for the same data.
     */
    private static int getKnownRecipeCount(QiData data) {
        int count = 0;
        for (RecipeBookItem.RecipeCategory category : RecipeBookItem.RecipeCategory.values()) {
            for (String recipeId : category.recipeIds()) {
                if (data.knowsRecipe(recipeId)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Recomputed on each call by summing the size of every category's id list, with no caching.
     */
    private static int getTotalRecipeCount() {
        int count = 0;
        for (RecipeBookItem.RecipeCategory category : RecipeBookItem.RecipeCategory.values()) {
            count += category.recipeIds().size();
        }
        return count;
    }

    private static String getStrongestPoisonResistanceName(QiData data) {
        Map.Entry<String, Float> entry = getStrongestPoisonResistanceEntry(data);
        return entry == null ? "None" : formatId(entry.getKey());
    }

    private static float getStrongestPoisonResistance(QiData data) {
        Map.Entry<String, Float> entry = getStrongestPoisonResistanceEntry(data);
        return entry == null ? 0.0F : entry.getValue();
    }

    /**
     * Returns the entry with the highest strictly positive value. Because the comparison is <=, a
     * tie keeps the entry seen first in the map's iteration order. An empty map, or one where
     * every value is zero or below, yields null, which the two callers turn into "None" and 0.0.
     */
    private static Map.Entry<String, Float> getStrongestPoisonResistanceEntry(QiData data) {
        Map.Entry<String, Float> best = null;
        for (Map.Entry<String, Float> entry : data.getPoisonResistance().entrySet()) {
            if (entry.getValue() <= 0.0F || best != null && entry.getValue() <= best.getValue()) {
                continue;
            }
            best = entry;
        }
        return best;
    }

    /**
     * Splits on underscores and capitalises only the first letter of each non-blank word, leaving
     * the rest of the word as is. "black_widow" becomes "Black Widow", and "a__b" becomes "A B"
     * because the empty middle piece is skipped. If every piece is blank, as with "__", the
     * original id is returned unchanged.
     */
    private static String formatId(String id) {
        String[] words = id.split("_");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                builder.append(word.substring(1));
            }
        }
        return builder.isEmpty() ? id : builder.toString();
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork defers the copy to the game thread, so the ClientQiData fields are not written
     * from the network thread. Every packet overwrites all fields; nothing is merged with earlier
     * values. The list columns go through ClientQiData's setters rather than direct assignment.
     */
    public static void handle(QiSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
ClientQiData.qi = payload.qi();
ClientQiData.maxQi = payload.maxQi();
ClientQiData.level = payload.level();
ClientQiData.qiPurity = payload.qiPurity();
ClientQiData.realmName = payload.realmName();
ClientQiData.organizationName = payload.organizationName();
ClientQiData.pathName = payload.pathName();
ClientQiData.qiTypeName = payload.qiTypeName();
ClientQiData.innateQi = payload.innateQi();
ClientQiData.totalKills = payload.totalKills();
ClientQiData.breakthroughAttempts = payload.breakthroughAttempts();
ClientQiData.averageComprehension = payload.averageComprehension();
ClientQiData.breakthroughReady = payload.breakthroughReady();
ClientQiData.breakthroughChance = payload.breakthroughChance();
ClientQiData.breakthroughHint = payload.breakthroughHint();
ClientQiData.requiredQiRatio = payload.requiredQiRatio();
ClientQiData.requiredPurity = payload.requiredPurity();
ClientQiData.requiredComprehension = payload.requiredComprehension();
ClientQiData.battleStance = payload.battleStance();
ClientQiData.meditating = payload.meditating();
ClientQiData.meditationTicks = payload.meditationTicks();
ClientQiData.demonicInvasionTicks = payload.demonicInvasionTicks();
ClientQiData.demonicInvasionThresholdTicks = payload.demonicInvasionThresholdTicks();
ClientQiData.mobilityModeName = payload.mobilityModeName();
ClientQiData.maxSpeedEnabled = payload.maxSpeedEnabled();
ClientQiData.maxJumpEnabled = payload.maxJumpEnabled();
ClientQiData.knownRecipeCount = payload.knownRecipeCount();
ClientQiData.totalRecipeCount = payload.totalRecipeCount();
ClientQiData.strongestPoisonResistanceName = payload.strongestPoisonResistanceName();
ClientQiData.strongestPoisonResistance = payload.strongestPoisonResistance();
ClientQiData.setTechniqueData(
        payload.techniqueNames(),
        payload.techniqueCooldownSeconds(),
        payload.techniqueQiCosts(),
        payload.techniqueComprehension(),
        payload.techniqueUnlocked(),
        payload.techniqueStatuses()
);
ClientQiData.setSlotTechniqueIds(payload.slotTechniqueIds());
ClientQiData.setComprehensionData(payload.comprehensionIds(), payload.comprehensionValues());
});
    }

    /**
     * Produces an immutable list of exactly TECHNIQUE_SLOTS strings, using "" for missing or null
     * positions. The three helpers after it do the same for ints with 0, floats with 0.0 and
     * booleans with false.
     */
    private static List<String> normalizeStrings(List<String> values) {
        List<String> normalized = new ArrayList<>(TECHNIQUE_SLOTS);
        for (int i = 0; i < TECHNIQUE_SLOTS; i++) {
            normalized.add(getString(values, i));
        }
        return List.copyOf(normalized);
    }

    private static List<Integer> normalizeIntegers(List<Integer> values) {
        List<Integer> normalized = new ArrayList<>(TECHNIQUE_SLOTS);
        for (int i = 0; i < TECHNIQUE_SLOTS; i++) {
            normalized.add(getInt(values, i));
        }
        return List.copyOf(normalized);
    }

    private static List<Float> normalizeFloats(List<Float> values) {
        List<Float> normalized = new ArrayList<>(TECHNIQUE_SLOTS);
        for (int i = 0; i < TECHNIQUE_SLOTS; i++) {
            normalized.add(getFloat(values, i));
        }
        return List.copyOf(normalized);
    }

    private static List<Boolean> normalizeBooleans(List<Boolean> values) {
        List<Boolean> normalized = new ArrayList<>(TECHNIQUE_SLOTS);
        for (int i = 0; i < TECHNIQUE_SLOTS; i++) {
            normalized.add(getBoolean(values, i));
        }
        return List.copyOf(normalized);
    }

    /**
     * Returns "" when the list is null, the index is past its end, or the element is null. These
     * helpers are called only with indexes 0 to TECHNIQUE_SLOTS - 1, so a negative index never
     * occurs.
     */
    private static String getString(List<String> values, int index) {
        return values != null && index < values.size() && values.get(index) != null ? values.get(index) : "";
    }

    /**
     * A null Integer is checked before unboxing, so a null element returns 0 instead of throwing
     * NullPointerException.
     */
    private static int getInt(List<Integer> values, int index) {
        return values != null && index < values.size() && values.get(index) != null ? values.get(index) : 0;
    }

    private static float getFloat(List<Float> values, int index) {
        return values != null && index < values.size() && values.get(index) != null ? values.get(index) : 0.0F;
    }

    /**
     * Boolean.TRUE.equals treats a null element as false without unboxing it.
     */
    private static boolean getBoolean(List<Boolean> values, int index) {
        return values != null && index < values.size() && Boolean.TRUE.equals(values.get(index));
    }

}
