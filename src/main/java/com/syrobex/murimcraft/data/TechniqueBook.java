/*
 * Describes a book that teaches one technique of a sect. It holds the teachings (realm, qi nature,
 * and optional weapon, prerequisite and body needs), an optional merit value, a medical flag and
 * an optional path. Each nested record has a strict codec with ranged fields. CODEC adds
 * problem(), which refuses a book whose prerequisite is its own technique. duplicates() looks
 * across a map of books keyed by book id and reports techniques that have more than one book.
 */
package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;

public record TechniqueBook(
        Identifier technique,
        Identifier sect,
        Teachings teachings,
        Optional<Integer> merit,
        boolean medical,
        Optional<Path> path
) {
    /**
     * Leaves merit and path empty and sets medical to false, matching the codec's defaults.
     */
    public TechniqueBook(Identifier technique, Identifier sect, Teachings teachings) {
        this(technique, sect, teachings, Optional.empty(), false, Optional.empty());
    }

    /**
     * Leaves path empty.
     */
    public TechniqueBook(Identifier technique, Identifier sect, Teachings teachings,
                         Optional<Integer> merit, boolean medical) {
        this(technique, sect, teachings, merit, medical, Optional.empty());
    }

    /**
     * Encoded through getSerializedName, so JSON uses the lowercase keys given here.
     */
    public enum Path implements StringRepresentable {
        DEVICE("device"),
        POISON("poison"),
        HIDDEN("hidden"),
        SWORD("sword");

        public static final Codec<Path> CODEC = StringRepresentable.fromEnum(Path::values);

        private final String key;

        Path(String key) {
            this.key = key;
        }

        @Override
        public String getSerializedName() {
            return key;
        }
    }

    /**
     * alignment is required; element may be absent.
     */
    public record QiNature(CultivationMethod.Alignment alignment, Optional<ElementTable.Element> element) {
        public static final Codec<QiNature> CODEC = DataCodecs.strict(RecordCodecBuilder.<QiNature>mapCodec(instance -> instance.group(
                CultivationMethod.Alignment.CODEC.fieldOf("alignment").forGetter(QiNature::alignment),
                ElementTable.Element.CODEC.optionalFieldOf("element").forGetter(QiNature::element)
            ).apply(instance, QiNature::new)));
    }

    /**
     * stage must be 1..5; both path and stage are required.
     */
    public record WeaponNeed(Identifier path, int stage) {
        public static final Codec<WeaponNeed> CODEC = DataCodecs.strict(RecordCodecBuilder.<WeaponNeed>mapCodec(instance -> instance.group(
                Identifier.CODEC.fieldOf("path").forGetter(WeaponNeed::path),
                Codec.intRange(1, 5).fieldOf("stage").forGetter(WeaponNeed::stage)
            ).apply(instance, WeaponNeed::new)));
    }

    /**
     * mastery here is a whole number 0..100.
     */
    public record Prerequisite(Identifier technique, int mastery) {
        public static final Codec<Prerequisite> CODEC = DataCodecs.strict(RecordCodecBuilder.<Prerequisite>mapCodec(instance -> instance.group(
                Identifier.CODEC.fieldOf("technique").forGetter(Prerequisite::technique),
                Codec.intRange(0, 100).fieldOf("mastery").forGetter(Prerequisite::mastery)
            ).apply(instance, Prerequisite::new)));
    }

    /// 至少要有毒點數或體質其中一項。
    public record BodyNeed(Optional<Integer> poison, Optional<Identifier> physique) {
        /**
         * poison must be 1..10000 when given. The check after the field codec refuses a body with
         * neither key, such as {}, while either key alone passes.
         */
        public static final Codec<BodyNeed> CODEC = DataCodecs.strict(RecordCodecBuilder.<BodyNeed>mapCodec(instance -> instance.group(
                Codec.intRange(1, 10000).optionalFieldOf("poison").forGetter(BodyNeed::poison),
                Identifier.CODEC.optionalFieldOf("physique").forGetter(BodyNeed::physique)
            ).apply(instance, BodyNeed::new)),
                body -> body.poison().isEmpty() && body.physique().isEmpty()
                        ? "body needs poison points or a physique" : null);
    }

    /**
     * realm (0..8) and qi are required; weapon, prerequisite and body may be absent.
     */
    public record Teachings(int realm, QiNature qi, Optional<WeaponNeed> weapon,
                            Optional<Prerequisite> prerequisite, Optional<BodyNeed> body) {
        public static final Codec<Teachings> CODEC = DataCodecs.strict(RecordCodecBuilder.<Teachings>mapCodec(instance -> instance.group(
                Codec.intRange(0, 8).fieldOf("realm").forGetter(Teachings::realm),
                QiNature.CODEC.fieldOf("qi").forGetter(Teachings::qi),
                WeaponNeed.CODEC.optionalFieldOf("weapon").forGetter(Teachings::weapon),
                Prerequisite.CODEC.optionalFieldOf("prerequisite").forGetter(Teachings::prerequisite),
                BodyNeed.CODEC.optionalFieldOf("body").forGetter(Teachings::body)
            ).apply(instance, Teachings::new)));
    }

    /**
     * technique, sect and teachings are required. merit must be 0..100000 when present, and
     * medical defaults to false.
     */
    public static final Codec<TechniqueBook> CODEC = DataCodecs.strict(RecordCodecBuilder.<TechniqueBook>mapCodec(instance -> instance.group(
            Identifier.CODEC.fieldOf("technique").forGetter(TechniqueBook::technique),
            Identifier.CODEC.fieldOf("sect").forGetter(TechniqueBook::sect),
            Teachings.CODEC.fieldOf("teachings").forGetter(TechniqueBook::teachings),
            Codec.intRange(0, 100000).optionalFieldOf("merit").forGetter(TechniqueBook::merit),
            Codec.BOOL.optionalFieldOf("medical", false).forGetter(TechniqueBook::medical),
            Path.CODEC.optionalFieldOf("path").forGetter(TechniqueBook::path)
        ).apply(instance, TechniqueBook::new)),
            TechniqueBook::problem);

    /**
     * Compares the prerequisite's technique id with the book's own technique id and returns null
     * when there is no prerequisite or the ids differ.
     */
    private static String problem(TechniqueBook book) {
        // A book cannot list its own technique as its prerequisite.
        if (book.teachings().prerequisite()
                .filter(prerequisite -> prerequisite.technique().equals(book.technique()))
                .isPresent()) {
            return "a book cannot require itself";
        }
        return null;
    }

    /// 每個招式只可有一本書；回傳所有重複的描述。
    public static List<String> duplicates(Map<Identifier, TechniqueBook> byBookId) {
        // Collects every message instead of stopping at the first, so one call reports all
        // clashes.
        List<String> problems = new ArrayList<>();
        Map<Identifier, Identifier> owner = new HashMap<>();
        for (Map.Entry<Identifier, TechniqueBook> e : byBookId.entrySet()) {
            // owner maps each technique id to the last book seen for it. put returns the book it
            // replaced, and a non-null result marks a clash.
            Identifier prev = owner.put(e.getValue().technique(), e.getKey());
            // Example: books a, b and c all teaching t give "a and b" and then "b and c", so n
            // books for one technique yield n - 1 messages. Which pairs appear depends on the
            // map's iteration order. An empty map gives an empty list.
            if (prev != null) {
                problems.add("technique " + e.getValue().technique()
                        + " has two books, " + prev + " and " + e.getKey());
            }
        }
        return problems;
    }
}
