/*
 * Describes a school's style data: weighted NPC paths, a weapon mapping, motion multipliers, at
 * most one particle motif, hand and material settings, and optional combat and qi circulation
 * settings. CODEC decodes the fields with ranges and defaults, then passes problem() to
 * DataCodecs.strict. problem() checks the keys and shapes that the field codecs leave open. The
 * shorter constructors each call the next one and fill one missing field with an empty map, an
 * empty JsonObject or Optional.empty(). A caller who names only the first fields gets the same
 * values the codec uses for absent keys.
 */
package com.syrobex.murimcraft.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.combat.style.MartialStyle;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public record SchoolStyle(
        Map<Identifier, Integer> npcPaths,
        Map<Identifier, Identifier> weapons,
        Map<String, Float> motion,
        JsonObject motif,
        Map<String, Float> hand,
        JsonObject material,
        Optional<MartialStyle> combat,
        Optional<Circulation> circulation) {

    /**
     * Qi circulation tuning. Both factors are 1.0 in DEFAULT and are also 1.0 when their key is
     * missing from the JSON.
     */
    public record Circulation(float gather, float presence) {
        public static final Circulation DEFAULT = new Circulation(1.0F, 1.0F);
        /**
         * gather must lie in 0.3..2.0 and presence in 0.0..3.0. A value outside these ranges fails
         * decoding; it is not clamped.
         */
        public static final Codec<Circulation> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.floatRange(0.3F, 2.0F).optionalFieldOf("gather", 1.0F).forGetter(Circulation::gather),
                Codec.floatRange(0.0F, 3.0F).optionalFieldOf("presence", 1.0F).forGetter(Circulation::presence)
        ).apply(instance, Circulation::new));
    }

    /**
     * These are the only keys allowed in the motion map. problem() refuses any other key, so a new
     * multiplier needs its name added here.
     */
    public static final Set<String> MOTION_KEYS = Set.of("count", "spread", "damage", "speed", "size", "hitstop");
    /**
     * These are the only top-level keys allowed in the material object, enforced the same way by
     * problem().
     */
    public static final Set<String> MATERIAL_KEYS = Set.of("veins", "outline", "core", "turbulence", "palette");

    /**
     * Takes only paths and weapons; motion, motif, hand, material, combat and circulation all get
     * their empty defaults.
     */
    public SchoolStyle(Map<Identifier, Integer> npcPaths, Map<Identifier, Identifier> weapons) {
        this(npcPaths, weapons, Map.of(), new JsonObject(), Map.of());
    }

    public SchoolStyle(Map<Identifier, Integer> npcPaths, Map<Identifier, Identifier> weapons,
                       Map<String, Float> motion, JsonObject motif, Map<String, Float> hand) {
        this(npcPaths, weapons, motion, motif, hand, new JsonObject());
    }

    public SchoolStyle(Map<Identifier, Integer> npcPaths, Map<Identifier, Identifier> weapons,
                       Map<String, Float> motion, JsonObject motif, Map<String, Float> hand, JsonObject material) {
        this(npcPaths, weapons, motion, motif, hand, material, Optional.empty());
    }

    public SchoolStyle(Map<Identifier, Integer> npcPaths, Map<Identifier, Identifier> weapons,
                       Map<String, Float> motion, JsonObject motif, Map<String, Float> hand, JsonObject material,
                       Optional<MartialStyle> combat) {
        this(npcPaths, weapons, motion, motif, hand, material, combat, Optional.empty());
    }

    /**
     * npc_paths is the only required field, and each weight must be 1..1000; motion multipliers
     * must lie in 0.5..2.0. SchoolStyle::problem is handed to the strict wrapper, so a style whose
     * values are all in range can still be refused for its keys or its motif shape.
     */
    public static final Codec<SchoolStyle> CODEC = DataCodecs.strict(RecordCodecBuilder.<SchoolStyle>mapCodec(instance -> instance.group(
            Codec.unboundedMap(Identifier.CODEC, Codec.intRange(1, 1000)).fieldOf("npc_paths").forGetter(SchoolStyle::npcPaths),
            Codec.unboundedMap(Identifier.CODEC, Identifier.CODEC).optionalFieldOf("weapons", Map.of()).forGetter(SchoolStyle::weapons),
            Codec.unboundedMap(Codec.STRING, Codec.floatRange(0.5F, 2.0F)).optionalFieldOf("motion", Map.of()).forGetter(SchoolStyle::motion),
            DataCodecs.JSON_OBJECT.optionalFieldOf("motif", new JsonObject()).forGetter(SchoolStyle::motif),
            Codec.unboundedMap(Codec.STRING, DataCodecs.NON_NEGATIVE).optionalFieldOf("hand", Map.of()).forGetter(SchoolStyle::hand),
            DataCodecs.JSON_OBJECT.optionalFieldOf("material", new JsonObject()).forGetter(SchoolStyle::material),
            MartialStyle.CODEC.optionalFieldOf("combat").forGetter(SchoolStyle::combat),
            Circulation.CODEC.optionalFieldOf("circulation").forGetter(SchoolStyle::circulation)
        ).apply(instance, SchoolStyle::new)),
            SchoolStyle::problem);

    /// 檢查 motion / hand / material 的鍵與 motif 的形狀；合法時回傳 null。
    private @Nullable String problem() {
        // The checks run in this order and return at the first failure, so a file with several
        // errors reports only the earliest one.
        for (var key : motion.keySet()) {
            if (!MOTION_KEYS.contains(key)) return "Unknown motion key '" + key + "'";
        }
        for (var key : hand.keySet()) {
            // hand keys use ElementLook.RIDER_KEYS as their list of allowed names; they have no
            // list of their own.
            if (!ElementLook.RIDER_KEYS.contains(key)) return "Unknown hand key '" + key + "'";
        }
        // Names are checked before the count, so a bad name is reported even when there are also
        // too many layers. Example: a layer named "Glow" fails here because of its capital letter.
        for (var key : motif.keySet()) {
            if (!key.matches("[a-z_]+")) return "Layer name must be [a-z_]+: " + key;
        }
        // An empty motif passes and means no particle layer. Two layers, such as "a" and "b", are
        // refused with the count 2.
        if (motif.size() > 1) return "A motif is one particle layer, not " + motif.size();
        for (Map.Entry<String, JsonElement> entry : motif.entrySet()) {
            // The layer must be an object whose "primitive" is exactly "billboard". A layer that
            // is not an object, one with no primitive, and one whose primitive is "ring" all get
            // the same message.
            if (!(entry.getValue() instanceof JsonObject l)
                    || !l.has("primitive") || !"billboard".equals(l.get("primitive").getAsString())) {
                return "Motif layer '" + entry.getKey() + "' must be a billboard (it replaces the form's particles)";
            }
        }
        // Only the top-level material keys are checked; the values under them are not inspected
        // here.
        for (var key : material.keySet()) {
            if (!MATERIAL_KEYS.contains(key)) return "Unknown material key '" + key + "'";
        }
        // null means every check passed.
        return null;
    }

    /// 取一項動作乘數，缺則 1.0。
    public float motion(String key) {
        // The key is not checked against MOTION_KEYS here, so an unknown name simply returns the
        // fallback. For a record built by CODEC, any stored value is already within 0.5..2.0.
        return motion.getOrDefault(key, 1.0F);
    }
}
