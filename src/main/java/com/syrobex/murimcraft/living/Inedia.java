package com.syrobex.murimcraft.living;

import com.syrobex.murimcraft.compat.survival.SurvivalCompat;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.Session;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.stats.Stats;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/**
 * Hunger relief from cultivation and the climate comfort band of a cultivator.
 */
public final class Inedia {
    private Inedia() {
    }

    /**
     * The share of hunger kept: {@code (1-away)}, reduced by the realm's bigu relief as scaled by
     * the method, then scaled by the meditation factor while meditating.
     */
    public static float kept(float comfortAway, float bigu, float methodBigu, boolean meditating, float meditateHunger) {
        // Inputs are clamped to [0,1], so the result stays in [0,1]. E.g. away 0.2, bigu 0.5,
        // method 1, not meditating: 0.8·(1−0.5) = 0.4.
        float after = 1.0f - Math.clamp(comfortAway, 0.0f, 1.0f);
        float relief = Math.clamp(methodBigu, 0.0f, 1.0f);
        // A method bigu of 0 cancels the realm's relief; 1 applies it in full.
        float share = after * (1.0f - relief * (1.0f - Math.clamp(bigu, 0.0f, 1.0f)));
        if (meditating) {
            share *= Math.clamp(meditateHunger, 0.0f, 1.0f);
        }
        return share;
    }

    /** A cultivator's comfortable temperature range, and the mortal range inside the rules' comfort point. */
    public record Band(float low, float high, float mortalLow, float mortalHigh) {
        public boolean contains(float temperature) {
            return temperature >= low && temperature <= high;
        }

        public boolean pastMortal(float temperature) {
            // Only true inside the band yet outside the mortal range, the part that cultivation
            // alone makes bearable.
            return contains(temperature) && (temperature < mortalLow || temperature > mortalHigh);
        }
    }

    /**
     * The band from rules and identity. Empty qi collapses to the mortal band; otherwise each realm
     * widens it, fire extends the cold side and water or ice extend the hot side.
     */
    public static Band band(LivingRules.Temperature rules, int realm, String element, boolean qiEmpty) {
        float mortal = rules.mortalHalf();
        // E.g. mortal half 0.25, perRealm 0.1, realm 3: half 0.55 around comfort. A negative realm
        // counts as 0.
        float half = qiEmpty ? mortal : mortal + Math.max(0, realm) * rules.perRealm();
        float low = rules.comfort() - half;
        float high = rules.comfort() + half;
        if (!qiEmpty && names(element, "fire")) {
            low -= rules.fireCold();
        }
        if (!qiEmpty && (names(element, "water") || names(element, "ice"))) {
            high += rules.waterHeat();
        }
        return new Band(low, high, rules.comfort() - mortal, rules.comfort() + mortal);
    }

    public static Band band(ServerPlayer player) {
        LivingRules rules = LivingRules.get(player.level().registryAccess());
        Cultivation cultivation = MurimAttachments.get(player);
        if (rules == null) {
            // Without rules the band is fixed and its cultivator and mortal ranges coincide.
            return new Band(0.55f, 1.05f, 0.55f, 1.05f);
        }
        return band(rules.temperature(), cultivation.realm(), element(player),
            cultivation.qi() <= 0.001f);
    }

    /**
     * The share of hunger this player keeps, using the realm's bigu value, the method's bigu
     * parameter and whether the player is meditating.
     */
    public static float hungerKept(ServerPlayer player, float comfortAway) {
        LivingRules rules = LivingRules.get(player.level().registryAccess());
        if (rules == null || rules.bigu().isEmpty()) {
            return 1.0f - Math.clamp(comfortAway, 0.0f, 1.0f);
        }
        // Realms beyond the bigu list use its last entry.
        int realm = Math.clamp(MurimAttachments.get(player).realm(), 0, rules.bigu().size() - 1);
        float method = CultivationMethods.has(player)
            ? CultivationMethods.of(player).param("bigu", 1.0f) : 1.0f;
        return kept(comfortAway, rules.bigu().get(realm), method,
            Session.of(player).meditating(), rules.meditateHunger());
    }

    /**
     * Applies the climate to a player: powder snow stops freezing inside the band, heat past the
     * band costs food, and a cultivator up to the qi realm cap spends qi each second while
     * outside the mortal range but inside their band.
     */
    public static void climate(ServerPlayer player) {
        LivingRules rules = LivingRules.get(player.level().registryAccess());
        if (rules == null) {
            return;
        }
        Cultivation cultivation = MurimAttachments.get(player);
        boolean empty = cultivation.qi() <= 0.001f;
        Band band = band(rules.temperature(), cultivation.realm(), element(player), empty);
        boolean powder = player.isInPowderSnow || player.getInBlockState().is(Blocks.POWDER_SNOW);
        // A full realm ward ignores the climate entirely.
        if (Stats.realmWard(player) >= 1.0f) {
            if (powder) {
                // Even under a full ward, freezing is reset only while in powder snow.
                player.setTicksFrozen(0);
            }
            return;
        }
        // Powder snow counts as near-freezing; inside the band it does not freeze.
        float temperature = player.level().getBiome(player.blockPosition()).value().getBaseTemperature();
        // Powder snow caps the sample at 0.05, so a warm biome cannot make powder snow
        // comfortable.
        float sample = powder ? Math.min(temperature, 0.05f) : temperature;
        if (powder && band.contains(sample)) {
            player.setTicksFrozen(0);
        }
        // Everything below runs once a second; frost reset above runs every tick.
        if (player.tickCount % 20 != 0) {
            return;
        }
        // Heat past the band eats the stores too.
        if (!powder && temperature > band.high()) {
            player.causeFoodExhaustion(0.15f);
        }
        SurvivalCompat.climate(player, band, rules.temperature());
        // No qi, a realm above the cap, or a sample inside the mortal range or outside the band
        // costs nothing.
        if (empty || cultivation.realm() > rules.temperature().qiRealmMax() || !band.pastMortal(sample)) {
            return;
        }
        float cost = rules.temperature().qiPerSecond();
        if (cost <= 0.0f) {
            return;
        }
        // Qi never drops below 0.
        MurimAttachments.update(player, c -> c.withQi(Math.max(0.0f, c.qi() - cost)));
    }

    private static String element(ServerPlayer player) {
        if (CultivationMethods.has(player)) {
            // A method's named element takes precedence over the sect element.
            Optional<String> named = CultivationMethods.of(player).element();
            if (named.isPresent()) {
                return named.get();
            }
        }
        ElementTable.Element sect = Stats.elementOf(player);
        return sect == null ? "" : sect.name().toLowerCase(Locale.ROOT);
    }

    /** Whether {@code name} is one of the {@code /}-joined terms of {@code element}. */
    private static boolean names(String element, String name) {
        if (element == null || element.isEmpty()) {
            return false;
        }
        // Case-insensitive match on whole terms, so "fire/water" names both fire and water.
        for (String part : element.toLowerCase(Locale.ROOT).split("/")) {
            if (part.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
