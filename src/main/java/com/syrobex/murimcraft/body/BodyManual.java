/*
 * A body-cultivation manual as decoded from datapack data, plus helpers that look manuals up in
 * the registry. The codec validates every field's range and fills defaults for optional ones. The
 * lookup helpers return a single manual by id or every manual sorted by id. Compatibility and the
 * translation key are derived from the record's fields without touching the registry.
 */
package com.syrobex.murimcraft.body;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.QiFamily;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A body-cultivation manual, loaded from a datapack registry and identified by its {@link Identifier}.
 *
 *  <p>Each manual carries its own internal share, grade, rung caps, compatible families, per-kind training factors, optional weak point,
 *  prerequisites and settle/hand factors. */
public record BodyManual(
    Optional<Identifier> sect,
    Optional<Identifier> branch,
    float internal,
    float grade,
    int maxExternal,
    int maxInternal,
    List<QiFamily> families,
    Map<String, Float> kinds,
    Optional<String> weakPoint,
    boolean demonic,
    List<Identifier> requires,
    float settle,
    float hand
) {
    /** Datapack registry of body manuals. */
    public static final ResourceKey<Registry<BodyManual>> REGISTRY = ResourceKey.createRegistryKey(
        Identifier.fromNamespaceAndPath("murimcraft", "body_manual"));
    /**
     * Decoding fails on out-of-range values (grade outside 0–3, caps outside 0–7, kind factors
     * outside 0–10, settle outside 0.1–5, hand outside 0–1) and on a weak_point that
     * BodyMath.WeakPoint.parse rejects. Omitted caps default to 3, settle to 1 and hand to 0.
     */
    public static final Codec<BodyManual> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
        Identifier.CODEC.optionalFieldOf("sect").forGetter(BodyManual::sect),
        Identifier.CODEC.optionalFieldOf("branch").forGetter(BodyManual::branch),
        DataCodecs.UNIT.fieldOf("internal").forGetter(BodyManual::internal),
        Codec.floatRange(0f, 3f).fieldOf("grade").forGetter(BodyManual::grade),
        Codec.intRange(0, 7).optionalFieldOf("max_external", 3).forGetter(BodyManual::maxExternal),
        Codec.intRange(0, 7).optionalFieldOf("max_internal", 3).forGetter(BodyManual::maxInternal),
        QiFamily.CODEC.listOf().optionalFieldOf("families", List.of()).forGetter(BodyManual::families),
        Codec.unboundedMap(Codec.STRING, Codec.floatRange(0f, 10f)).optionalFieldOf("kinds", Map.of()).forGetter(BodyManual::kinds),
        Codec.STRING.validate(s -> BodyMath.WeakPoint.parse(s) != null
                ? DataResult.success(s)
                : DataResult.error(() -> "unknown weak point " + s)).optionalFieldOf("weak_point").forGetter(BodyManual::weakPoint),
        Codec.BOOL.optionalFieldOf("demonic", false).forGetter(BodyManual::demonic),
        Identifier.CODEC.listOf().optionalFieldOf("requires", List.of()).forGetter(BodyManual::requires),
        Codec.floatRange(0.1f, 5f).optionalFieldOf("settle", 1f).forGetter(BodyManual::settle),
        Codec.floatRange(0f, 1f).optionalFieldOf("hand", 0f).forGetter(BodyManual::hand)
    ).apply(i, BodyManual::new)));

    /**
     * Returns empty both when the provider has no body_manual registry and when the id is not
     * registered in it.
     */
    public static Optional<BodyManual> of(HolderLookup.Provider access, Identifier id) {
        return access.lookup(REGISTRY).flatMap(r -> r.get(ResourceKey.create(REGISTRY, id))).map(Holder::value);
    }

    /** Every registered manual with its id, sorted by id. */
    public static List<Map.Entry<Identifier, BodyManual>> all(HolderLookup.Provider access) {
        var out = new ArrayList<Map.Entry<Identifier, BodyManual>>();
        // If the registry is absent, nothing is added and the result is an empty list.
        access.lookup(REGISTRY).ifPresent(r -> r.listElements().forEach(h -> out.add(Map.entry(h.key().identifier(), h.value()))));
        // Sorting by Identifier gives a fixed order regardless of how the registry iterates its
        // elements.
        out.sort(Map.Entry.comparingByKey());
        return out;
    }

    public float compatibility(QiFamily method, BodyRules.Manuals rules) {
        // Only the manual's families and demonic flag feed the score; the method's family and the
        // rules come from the caller.
        return BodyMath.compatibility(method, families, demonic, rules);
    }

    public static String nameKey(Identifier id) {
        // The path is kept as is, so id "a:b/c" yields "manual.a.b/c". BodyManuals.name falls back
        // to the bare path when no translation exists.
        return "manual." + id.getNamespace() + "." + id.getPath();
    }
}
