package com.syrobex.murimcraft.body;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * What a cultivation method does to a body: its internal share, its grade,
 * how far external and internal cultivation each go, and whether it is dual.
 * Data-driven, keyed by method id.
 */
public record BodyProfile(
        float internal,
        float grade,
        int maxExternal,
        int maxInternal,
        Optional<Boolean> dual
) {
    public static final ResourceKey<Registry<BodyProfile>> REGISTRY = ResourceKey.createRegistryKey(
            Identifier.fromNamespaceAndPath("murimcraft", "body_profile"));

    /** Used when no profile is registered for a method. */
    public static final BodyProfile FALLBACK = new BodyProfile(0.5f, 0.5f, 3, 3, Optional.empty());

    public static final Codec<BodyProfile> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            DataCodecs.UNIT.fieldOf("internal").forGetter(BodyProfile::internal),
            Codec.floatRange(0f, 3f).fieldOf("grade").forGetter(BodyProfile::grade),
            Codec.intRange(0, BodyMath.RUNGS).optionalFieldOf("max_external", 3).forGetter(BodyProfile::maxExternal),
            Codec.intRange(0, BodyMath.RUNGS).optionalFieldOf("max_internal", 3).forGetter(BodyProfile::maxInternal),
            Codec.BOOL.optionalFieldOf("dual").forGetter(BodyProfile::dual)
    ).apply(i, BodyProfile::new)));

    public static BodyProfile of(RegistryAccess access, Identifier method) {
        BodyProfile profile = access.lookup(REGISTRY)
                .map(r -> r.getValue(ResourceKey.create(REGISTRY, method)))
                .orElse(null);
        // An unregistered method, or a missing registry, falls back to a middle profile instead of
        // failing.
        return profile == null ? FALLBACK : profile;
    }

    /** Whether the method runs both directions, by explicit choice or by being demonic. */
    public boolean dual(CultivationMethod method) {
        // Only an explicit dual flag overrides the method's alignment; without one, demonic
        // methods count as dual.
        return dual.orElse(method.alignment() == CultivationMethod.Alignment.DEMONIC);
    }
}
