package com.syrobex.murimcraft.guide;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.Murimcraft;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** How to start training with a sect, as shown in the guide. All sects are read from ONE bundled
 *  file ({@code sect_routes.json}); entries are rendered as GRAY hint lines. */
public record SectRoutes(Map<Identifier, List<Route>> routes) {
    /** Classpath location of the bundled route table. */
    public static final String PATH = "/assets/murimcraft/guide/sect_routes.json";

    /** Manual routes are only rendered while this item is registered. */
    public static final Identifier MANUAL_ITEM = Identifier.fromNamespaceAndPath("murimcraft", "manual");

    public enum Type {
        MANUAL,
        STRUCTURE,
        ENTITY,
        NOTE;

        /**
         * Type names are matched case-insensitively on read ("Manual" and "MANUAL" both decode)
         * and always written in lower case. An unknown name makes valueOf throw, which fails the
         * parse.
         */
        static final Codec<Type> CODEC = Codec.STRING.xmap(s -> valueOf(s.toUpperCase(Locale.ROOT)),
                t -> t.name().toLowerCase(Locale.ROOT));
    }

    /** One hint. The field its {@code type} needs is expected to be present:
     *  {@code manual} is shown via a {@code manual.<ns>.<path>} key, {@code structure} via a
     *  {@code structure.<ns>.<path>} key, {@code note} as a whole raw key string. */
    public record Route(Type type, Optional<Identifier> id, Optional<Identifier> manual, Optional<String> text) {
        /**
         * The JSON field for a note is "key", not "text". All three of id, manual and key are
         * optional here, so a route missing the field its type needs still decodes.
         */
        static final Codec<Route> CODEC = RecordCodecBuilder.create(i -> i.group(
                Type.CODEC.fieldOf("type").forGetter(Route::type),
                Identifier.CODEC.optionalFieldOf("id").forGetter(Route::id),
                Identifier.CODEC.optionalFieldOf("manual").forGetter(Route::manual),
                Codec.STRING.optionalFieldOf("key").forGetter(Route::text)).apply(i, Route::new));

        /** Every language key this route refers to. */
        public List<String> langKeys() {
            // orElseThrow means a route whose type-specific field is absent fails here, while
            // lines() just skips it. An ENTITY route takes its name from the entity type, so it
            // adds no key of its own.
            return switch (type) {
                case MANUAL -> List.of("murimcraft.guide.route.manual",
                        "manual." + key(manual.orElseThrow()));
                case STRUCTURE -> List.of("murimcraft.guide.route.structure",
                        "structure." + key(id.orElseThrow()),
                        "structure." + key(id.orElseThrow()) + ".where");
                case ENTITY -> List.of("murimcraft.guide.route.entity");
                case NOTE -> List.of(text.orElseThrow());
            };
        }
    }

    public static final Codec<SectRoutes> CODEC = Codec.unboundedMap(Identifier.CODEC, Route.CODEC.listOf())
            .xmap(SectRoutes::new, SectRoutes::routes);

    /**
     * Guarded by the synchronized accessor. It stays null only until the first call and is never
     * reset.
     */
    private static SectRoutes shipped;

    /** The bundled table, parsed once and cached; empty if missing or malformed. */
    public static synchronized SectRoutes shipped() {
        if (shipped == null) {
            try (InputStream in = SectRoutes.class.getResourceAsStream(PATH)) {
                // A missing resource and a parse failure both end as an empty table, so a bad file
                // never throws to callers. It is logged once and then cached as empty.
                shipped = in == null ? new SectRoutes(Map.of()) : CODEC.parse(JsonOps.INSTANCE,
                        JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))).getOrThrow();
            } catch (Exception e) {
                Murimcraft.LOGGER.error("Bad {}", PATH, e);
                shipped = new SectRoutes(Map.of());
            }
        }
        return shipped;
    }

    /**
     * For example, murimcraft:iron_palm becomes "murimcraft.iron_palm", which then takes a
     * "manual." or "structure." prefix.
     */
    static String key(Identifier id) {
        return id.getNamespace() + "." + id.getPath();
    }

    /** The rendered GRAY lines for one sect — each a {@code murimcraft.guide.route.*} template
     *  filled with translated names. Entry order preserved. */
    public List<Component> lines(Identifier sect) {
        List<Component> out = new ArrayList<>();
        // An unknown sect yields an empty list, not an error.
        for (Route r : routes.getOrDefault(sect, List.of())) {
            switch (r.type) {
                case MANUAL -> {
                    // A manual route is dropped when it has no manual id or when the manual item
                    // is not registered.
                    if (r.manual.isPresent() && BuiltInRegistries.ITEM.containsKey(MANUAL_ITEM))
                        out.add(Component.translatable("murimcraft.guide.route.manual",
                                Component.translatable("manual." + key(r.manual.get())).withStyle(ChatFormatting.WHITE)
                        ).withStyle(ChatFormatting.GRAY));
                }
                case STRUCTURE -> r.id.ifPresent(id -> out.add(Component.translatable(
                        "murimcraft.guide.route.structure",
                        Component.translatable("structure." + key(id)).withStyle(ChatFormatting.WHITE),
                        Component.translatable("structure." + key(id) + ".where")).withStyle(ChatFormatting.GRAY)));
                // An ENTITY route whose id is absent or not a registered entity type produces no
                // line.
                case ENTITY -> r.id.flatMap(BuiltInRegistries.ENTITY_TYPE::getOptional).ifPresent(type -> out.add(
                        Component.translatable("murimcraft.guide.route.entity",
                                type.getDescription().copy().withStyle(ChatFormatting.WHITE)).withStyle(ChatFormatting.GRAY)));
                case NOTE -> r.text.ifPresent(k -> out.add(Component.translatable(k).withStyle(ChatFormatting.GRAY)));
            }
        }
        return out;
    }
}
