/*
 * Defines a technique as data: its sect, kind, archetype, optional element and variant, learning
 * requirement, qi cost, numeric params, and holders into the FX, feel, sound, aftermath, cutscene
 * and domain registries. DIRECT_CODEC decodes the fields and then runs problem(). problem() ties
 * kind to archetype, checks the params keys against the archetype's required, optional and shared
 * sets, and bounds several shared params. CODEC wraps the result with Tiered.codec. ultimate() and
 * param() are the read helpers on a loaded technique.
 */
package com.syrobex.murimcraft.data;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.combat.motion.Motion;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.codec.RegistryFixedCodec;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public record Technique(
        Identifier sect,
        Kind kind,
        Archetype archetype,
        Optional<ElementTable.Element> element,
        Optional<ElementTable.Variant> variant,
        Requirement requirement,
        float qiCost,
        Map<String, Float> params,
        Holder<Tiered<FxStyle>> fx,
        Holder<Tiered<Feel>> feel,
        Optional<Holder<Tiered<SoundSet>>> sound,
        Optional<Holder<Tiered<Aftermath>>> aftermath,
        Optional<Holder<Cutscene>> cutscene,
        // 只有 DOMAIN archetype 的招式才指向一個域。
        Optional<Holder<Domain>> domain,
        boolean chainable,
        // 招式自帶的身體動作；缺則使用預設。
        Optional<JsonObject> motion) {

    /**
     * Sets motion to Optional.empty(), the same value the codec gives when the "motion" key is
     * absent.
     */
    public Technique(
            Identifier sect, Kind kind, Archetype archetype,
            Optional<ElementTable.Element> element, Optional<ElementTable.Variant> variant, Requirement requirement, float qiCost,
            Map<String, Float> params, Holder<Tiered<FxStyle>> fx, Holder<Tiered<Feel>> feel,
            Optional<Holder<Tiered<SoundSet>>> sound, Optional<Holder<Tiered<Aftermath>>> aftermath,
            Optional<Holder<Cutscene>> cutscene, Optional<Holder<Domain>> domain, boolean chainable
    ) {
        this(sect, kind, archetype, element, variant, requirement, qiCost, params, fx, feel,
                sound, aftermath, cutscene, domain, chainable, Optional.empty());
    }

    /**
     * DOMAIN, AVATAR and BUFF must pair with the archetype of the same name, which problem()
     * enforces. ultimate() counts ULTIMATE, DOMAIN and AVATAR.
     */
    public enum Kind {
        MARTIAL_FORM, QI_SKILL, BUFF, ULTIMATE, DOMAIN, AVATAR;

        static final Codec<Kind> CODEC = DataCodecs.enumCodec(Kind.class);
    }

    /// 每個 archetype 帶一組必填與選填的 param 鍵（以空白分隔）。
    public enum Archetype {
        STRIKE("arc_deg range", ""),
        WAVE("width height length speed", "max_targets cut"),
        FAN("cone_deg range", "count max_hits"),
        BURST("radius duration", "interval pull center_mult"),
        PROJECTILE("count range", "duration radius speed hang_ticks arrive_together last_mult curve return chain pin_ticks"),
        DASH("distance speed", "iframes"),
        BUFF("", "cost_mult regen_mult drain_per_s look_tier_bonus duration outgoing_mult incoming_mult speed_mult"),
        COUNTER("width height offset duration", "projectile_slow projectile_kill_tick perfect_window contact_damage_scale contact_interval"),
        DOMAIN("radius duration", "radius_per_realm max_radius domain_tier interval damage_ramp cost_mult expand_speed drain_per_s tier2_realm tier3_realm duration_per_tier radius_t1 radius_t2 radius_t3 dps_t1 dps_t2 dps_t3 ally_bonus ally_cap"),
        AVATAR("duration", "scale"),
        TOUCH("range", "same_ticks lower_ticks boss_seal_ticks rate_ticks immune_ticks");

        static final Codec<Archetype> CODEC = DataCodecs.enumCodec(Archetype.class);

        // 任何 archetype 都可選的共同參數。
        static final Set<String> COMMON = Set.of("damage_scale", "hp_cost", "lifesteal", "kill_heal", "nonlethal", "demonic_mult");
        /**
         * Built from the constructor strings. BUFF has no required keys, and AVATAR requires only
         * duration.
         */
        final Set<String> required, optional;

        Archetype(String required, String optional) {
            // "".split(" ") gives one empty key, so an empty string is mapped to an empty set
            // instead. Set.of throws on a repeated element, so a key written twice in either
            // string fails when the enum initialises.
            this.required = Set.of(required.isEmpty() ? new String[0] : required.split(" "));
            this.optional = Set.of(optional.isEmpty() ? new String[0] : optional.split(" "));
        }

        /**
         * Returns the first unknown key, then the first missing required key, or null when the
         * params fit. Example for STRIKE with arc_deg and damage_scale: both keys are known, but
         * range is missing, so the result is the "Missing param 'range'" message.
         */
        public @Nullable String paramProblem(Collection<String> params) {
            for (String key : params) {
                if (!required.contains(key) && !optional.contains(key) && !COMMON.contains(key)) {
                    return "Unknown param '" + key + "' for archetype " + DataCodecs.name(this);
                }
            }
            for (String key : required) {
                if (!params.contains(key)) return "Missing param '" + key + "' for archetype " + DataCodecs.name(this);
            }
            return null;
        }
    }

    /**
     * realm (0..8) is required. stage must be 0..5 and defaults to 0. mastery, learned, method and
     * weapon may be absent.
     */
    public record Requirement(
            int realm,
            float mastery,
            List<Identifier> learned,
            Optional<Identifier> method,
            String weapon,
            int stage
    ) {
    /**
     * ANY is the default for weapon when the key is absent. The codec accepts any string for
     * weapon and does not check it against these names.
     */
    public static final String ANY = "any";
    public static final String MAIN = "main";
    public static final String MELEE = "melee";
    public static final String NATIVE = "native";

    /**
     * mastery is read through DataCodecs.UNIT and defaults to 0; learned defaults to an empty
     * list.
     */
    static final Codec<Requirement> CODEC = DataCodecs.strict(RecordCodecBuilder.<Requirement>mapCodec(instance -> instance.group(
            Codec.intRange(0, 8).fieldOf("realm").forGetter(Requirement::realm),
            DataCodecs.UNIT.optionalFieldOf("mastery", 0F).forGetter(Requirement::mastery),
            Identifier.CODEC.listOf().optionalFieldOf("learned", List.of()).forGetter(Requirement::learned),
            Identifier.CODEC.optionalFieldOf("method").forGetter(Requirement::method),
            Codec.STRING.optionalFieldOf("weapon", ANY).forGetter(Requirement::weapon),
            Codec.intRange(0, 5).optionalFieldOf("stage", 0).forGetter(Requirement::stage)
    ).apply(instance, Requirement::new)));
    }

    /**
     * sect, kind, archetype, requirement, qi_cost (0..10000), fx and feel are required. Each
     * holder is resolved by id through RegistryFixedCodec against its MurimRegistries key.
     * chainable defaults to true.
     */
    public static final Codec<Technique> DIRECT_CODEC = DataCodecs.strict(RecordCodecBuilder.<Technique>mapCodec(instance -> instance.group(
        Identifier.CODEC.fieldOf("sect").forGetter(Technique::sect),
        Kind.CODEC.fieldOf("kind").forGetter(Technique::kind),
        Archetype.CODEC.fieldOf("archetype").forGetter(Technique::archetype),
        ElementTable.Element.CODEC.optionalFieldOf("element").forGetter(Technique::element),
        ElementTable.Variant.CODEC.optionalFieldOf("variant").forGetter(Technique::variant),
        Requirement.CODEC.fieldOf("requirement").forGetter(Technique::requirement),
        Codec.floatRange(0.0F, 10000.0F).fieldOf("qi_cost").forGetter(Technique::qiCost),
        Codec.unboundedMap(Codec.STRING, DataCodecs.NON_NEGATIVE).optionalFieldOf("params", Map.of()).forGetter(Technique::params),
        RegistryFixedCodec.create(MurimRegistries.FX_STYLE).fieldOf("fx").forGetter(Technique::fx),
        RegistryFixedCodec.create(MurimRegistries.FEEL).fieldOf("feel").forGetter(Technique::feel),
        RegistryFixedCodec.create(MurimRegistries.SOUND_SET).optionalFieldOf("sound").forGetter(Technique::sound),
        RegistryFixedCodec.create(MurimRegistries.AFTERMATH).optionalFieldOf("aftermath").forGetter(Technique::aftermath),
        RegistryFixedCodec.create(MurimRegistries.CUTSCENE).optionalFieldOf("cutscene").forGetter(Technique::cutscene),
        RegistryFixedCodec.create(MurimRegistries.DOMAIN).optionalFieldOf("domain").forGetter(Technique::domain),
        Codec.BOOL.optionalFieldOf("chainable", true).forGetter(Technique::chainable),
            DataCodecs.JSON_OBJECT.optionalFieldOf("motion").forGetter(Technique::motion)
        ).apply(instance, Technique::new)),
        Technique::problem);
    public static final Codec<Tiered<Technique>> CODEC = Tiered.codec(DIRECT_CODEC);

    private String problem() {
        // Each of these three lines is an exclusive or. == and != share a precedence level, so the
        // line reads (kind == DOMAIN) != (archetype == DOMAIN). Example: kind DOMAIN with
        // archetype STRIKE gives true != false and is refused; kind ULTIMATE with archetype STRIKE
        // gives false != false and passes.
        if (kind == Kind.DOMAIN != (archetype == Archetype.DOMAIN)) return "kind domain and archetype domain go together";
        if (kind == Kind.AVATAR != (archetype == Archetype.AVATAR)) return "kind avatar and archetype avatar go together";
        if (kind == Kind.BUFF != (archetype == Archetype.BUFF)) return "kind buff and archetype buff go together";
        // A domain holder is allowed only on the DOMAIN archetype. A DOMAIN technique may still
        // leave the domain out.
        if (domain.isPresent() && archetype != Archetype.DOMAIN) return "only domain techniques name a domain";
        // A variant is refused unless an element is also given.
        if (variant.isPresent() && element.isEmpty()) return "variant needs an element";
        if (motion.isPresent()) {
            // These three archetypes take no body motion, so a motion object on them is refused
            // before its content is looked at.
            if (archetype == Archetype.DOMAIN || archetype == Archetype.AVATAR || archetype == Archetype.TOUCH) {
                return "a " + DataCodecs.name(archetype) + " has no body motion";
            }
            // Motion.baseOf must resolve the object; a null result refuses it.
            if (Motion.baseOf(motion.get()) == null) return "motion needs a known kind (or a base)";
        }
        // Applies the same key rule as Archetype.paramProblem to the map's keys: unknown keys are
        // reported first, then missing required ones.
        for (String key : params.keySet()) {
            if (!archetype.required.contains(key) && !archetype.optional.contains(key)
                    && !Archetype.COMMON.contains(key)) {
                return "Unknown param '" + key + "' for archetype " + DataCodecs.name(archetype);
            }
        }
        for (String key : archetype.required) {
            if (!params.containsKey(key)) return "Missing param '" + key + "' for archetype " + DataCodecs.name(archetype);
        }
        // These bounds are checked only after the key checks. An absent key falls back to 0 and
        // passes. Example: hp_cost 1.5 is refused and 0.25 passes. For nonlethal only the upper
        // bound is checked here.
        if (param("hp_cost", 0F) > 1F) return "hp_cost must be a fraction of max health, 0..1";
        if (param("lifesteal", 0F) > 1F) return "lifesteal must be a fraction of damage dealt, 0..1";
        if (param("kill_heal", 0F) > 1F) return "kill_heal must be a fraction of max health, 0..1";
        if (param("nonlethal", 0F) > 1F) return "nonlethal is 0 or 1";
        // demonic_mult is checked only when the key is present. Both bounds are inclusive, so 1
        // and 4 pass while 0.5 and 5 are refused.
        if (params.containsKey("demonic_mult")
                && (param("demonic_mult", 1F) < 1F || param("demonic_mult", 1F) > 4F)) {
            return "demonic_mult must be 1..4";
        }
        // null means the technique passed every check.
        return null;
    }

    /// ULTIMATE、DOMAIN 與 AVATAR 都算終極招式。
    public boolean ultimate() {
        // A BUFF, QI_SKILL or MARTIAL_FORM technique returns false.
        return kind == Kind.ULTIMATE || kind == Kind.DOMAIN || kind == Kind.AVATAR;
    }

    public float param(String key, float fallback) {
        // No archetype check is made, so any key name may be asked for and gets the fallback when
        // it is absent.
        return params.getOrDefault(key, fallback);
    }
}
