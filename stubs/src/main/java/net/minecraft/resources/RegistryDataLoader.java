// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.NewDatapackRegistryEvent.DataPackRegistryData;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

/**
 * Loads a server's data files, as a world load does: the entries of each datapack registry from
 * {@code data/<ns>/<registry dir>/<id>.json} through the registry's codec, then the tags of every registry from
 * {@code data/<ns>/tags/<registry dir>/<id>.json}, then the data maps from
 * {@code data/<ns>/data_maps/<registry dir>/<id>.json}. The registry dir is the registry's path, prefixed with
 * its namespace unless that is minecraft. The game's own damage types, overworld clock and the tags of its data the
 * mod reads are added beside the files.
 */
public final class RegistryDataLoader {
    /**
     * The game's own datapack registries that the stand-in can read (of the worldgen ones, the structures, their
     * sets and template pools, the configured and placed features and NeoForge's biome modifiers), and its loot tables. The game's built-in biomes and noise settings are there before, for the files to name;
     * the noise settings files are read before those, which add the settings the files leave out.
     */
    public static final List<DataPackRegistryData<?>> GAME_REGISTRIES = List.of(
            new DataPackRegistryData<>(Registries.DAMAGE_TYPE, DamageType.CODEC, null),
            new DataPackRegistryData<>(Registries.JUKEBOX_SONG, JukeboxSong.DIRECT_CODEC, null),
            new DataPackRegistryData<>(Registries.BANNER_PATTERN, BannerPattern.DIRECT_CODEC, null),
            new DataPackRegistryData<>(Registries.DIMENSION_TYPE, DimensionType.DIRECT_CODEC, null),
            new DataPackRegistryData<>(Registries.LEVEL_STEM, LevelStem.CODEC, null),
            new DataPackRegistryData<>(Registries.LOOT_TABLE, LootTable.DIRECT_CODEC, null),
            new DataPackRegistryData<>(Registries.TEMPLATE_POOL, StructureTemplatePool.DIRECT_CODEC, null),
            new DataPackRegistryData<>(Registries.STRUCTURE, Structure.DIRECT_CODEC, null),
            new DataPackRegistryData<>(Registries.STRUCTURE_SET, StructureSet.DIRECT_CODEC, null),
            new DataPackRegistryData<>(Registries.FEATURE, Feature.DIRECT_CODEC, null),
            new DataPackRegistryData<>(Registries.PLACED_FEATURE, PlacedFeature.DIRECT_CODEC, null),
            new DataPackRegistryData<>(NeoForgeRegistries.Keys.BIOME_MODIFIERS, BiomeModifier.DIRECT_CODEC, null));

    /** The game's noise settings, read before its plain ones are added. */
    private static final DataPackRegistryData<NoiseGeneratorSettings> NOISE_SETTINGS =
            new DataPackRegistryData<>(Registries.NOISE_SETTINGS, NoiseGeneratorSettings.CODEC, null);

    /** What a load did: counts, and one line for each file or tag that failed. */
    public record Result(int entries, int registries, int tags, int dataMapValues, List<String> errors) {
    }

    private RegistryDataLoader() {
    }

    public static Result load(ResourceManager resources, RegistryAccess.ImmutableRegistryAccess access,
            List<DataPackRegistryData<?>> modRegistries, List<DataMapType<?, ?>> dataMaps) {
        List<String> errors = new ArrayList<>();
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, access);
        // The noise settings of the data first: the plain worldgen adds only those the data leaves out.
        int entries = 0;
        for (Pending<?> p : readEntries(resources, access, NOISE_SETTINGS, errors)) {
            if (p.tryRegister(ops)) entries++;
            else errors.add("data file " + p.file + ": " + p.lastError);
        }
        ServerChunkCache.registerPlainWorldgen(access);
        List<DataPackRegistryData<?>> all = new ArrayList<>(GAME_REGISTRIES);
        all.addAll(modRegistries);
        // Every registry first (empty), so that entries may name entries of the others.
        List<Pending<?>> pending = new ArrayList<>();
        for (DataPackRegistryData<?> data : all) {
            pending.addAll(readEntries(resources, access, data, errors));
        }
        StructureTemplatePool.registerEmpty((MappedRegistry<StructureTemplatePool>) access.lookupOrThrow(Registries.TEMPLATE_POOL));
        // Then the entries, in rounds: one naming an entry not read yet waits for a later round.
        while (!pending.isEmpty()) {
            List<Pending<?>> left = new ArrayList<>();
            for (Pending<?> p : pending) {
                if (p.tryRegister(ops)) {
                    entries++;
                } else {
                    left.add(p);
                }
            }
            if (left.size() == pending.size()) {
                for (Pending<?> p : left) {
                    errors.add("data file " + p.file + ": " + p.lastError);
                }
                break;
            }
            pending = left;
        }
        addVanillaDamageTypes(access.lookupOrThrow(Registries.DAMAGE_TYPE));
        MappedRegistry<WorldClock> clocks = (MappedRegistry<WorldClock>) access.<WorldClock>lookupOrThrow(WorldClocks.REGISTRY);
        if (!clocks.containsKey(WorldClocks.OVERWORLD)) clocks.register(WorldClocks.OVERWORLD, new WorldClock("overworld"));
        // The game's undead entity tag holds many undead mobs, but this binds it with the zombie
        // alone, and only when no tag file has already bound it.
        bindVanillaTag(BuiltInRegistries.ENTITY_TYPE, EntityTypeTags.UNDEAD, EntityType.ZOMBIE.builtInRegistryHolder());
        int tags = 0;
        for (RegistryAccess.RegistryEntry<?> entry : access.registries().toList()) {
            tags += loadTags(resources, entry.value(), errors);
        }
        int values = 0;
        for (DataMapType<?, ?> type : dataMaps) {
            values += loadDataMap(resources, access, ops, type, errors);
        }
        // Failed files and tags only add lines to errors and the load still returns, whereas the
        // game's registry load throws once any registry has errors.
        return new Result(entries, all.size(), tags, values, errors);
    }

    /** The directory of a registry's files under a namespace. */
    public static String directory(ResourceKey<? extends Registry<?>> key) {
        return Registries.elementsDirPath(key);
    }

    // ---- entries ----

    /** A data file read but not yet decoded. */
    private static final class Pending<T> {
        final MappedRegistry<T> registry;
        final Codec<T> codec;
        final ResourceKey<T> key;
        final Identifier file;
        final JsonElement json;
        String lastError;

        Pending(MappedRegistry<T> registry, Codec<T> codec, ResourceKey<T> key, Identifier file, JsonElement json) {
            this.registry = registry;
            this.codec = codec;
            this.key = key;
            this.file = file;
            this.json = json;
        }

        boolean tryRegister(RegistryOps<JsonElement> ops) {
            DataResult<T> result = codec.parse(ops, json);
            if (result.isError()) {
                lastError = result.error().get().message();
                return false;
            }
            registry.register(key, result.getOrThrow());
            return true;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> List<Pending<?>> readEntries(ResourceManager resources, RegistryAccess.ImmutableRegistryAccess access,
            DataPackRegistryData<T> data, List<String> errors) {
        Registry<T> existing = access.lookup(data.key()).orElse(null);
        MappedRegistry<T> registry = existing instanceof MappedRegistry<T> m ? m : new MappedRegistry<>(data.key());
        access.put(registry);
        String dir = directory(data.key());
        String bare = data.key().identifier().getPath();
        if (!dir.equals(bare) && !resources.listResources(bare, id -> id.getPath().endsWith(".json")).isEmpty()) {
            errors.add("data files under data/<ns>/" + bare + "/: not read, the entries of " + data.key().identifier()
                    + " are under data/<ns>/" + dir + "/");
        }
        List<Pending<?>> out = new ArrayList<>();
        for (Map.Entry<Identifier, Resource> file : resources.listResources(dir, id -> id.getPath().endsWith(".json")).entrySet()) {
            Identifier fileId = file.getKey();
            String path = fileId.getPath();
            Identifier id = Identifier.fromNamespaceAndPath(fileId.getNamespace(),
                    path.substring(dir.length() + 1, path.length() - ".json".length()));
            ResourceKey<T> key = ResourceKey.create(data.key(), id);
            if (registry.containsKey(key)) {
                continue;
            }
            JsonElement json = readJson(file.getValue(), fileId, errors);
            if (json != null) {
                out.add(new Pending<>(registry, data.codec(), key, fileId, json));
            }
        }
        return out;
    }

    private static JsonElement readJson(Resource resource, Identifier fileId, List<String> errors) {
        try (Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader);
        } catch (Exception e) {
            errors.add("data file " + fileId + ": " + e.getMessage());
            return null;
        }
    }

    /** The game's own damage types (its built-in data pack), for those the mod's files do not define. */
    private static void addVanillaDamageTypes(Registry<DamageType> registry) {
        for (java.lang.reflect.Field field : DamageTypes.class.getFields()) {
            try {
                @SuppressWarnings("unchecked")
                ResourceKey<DamageType> key = (ResourceKey<DamageType>) field.get(null);
                if (!registry.containsKey(key)) {
                    ((MappedRegistry<DamageType>) registry).register(key, new DamageType(key.identifier().getPath()));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- tags ----

    /** A tag of the game's own data pack that the mod reads, with the members its code and game tests name. */
    @SafeVarargs
    private static <T> void bindVanillaTag(Registry<T> registry, TagKey<T> tag, Holder<T>... members) {
        if (registry.get(tag).isEmpty()) {
            ((MappedRegistry<T>) registry).bindTag(tag, List.of(members));
        }
    }

    /** One line of a tag file: an entry or a tag, and whether a missing one is an error. */
    private record TagEntry(Identifier id, boolean tag, boolean required) {
    }

    private static <T> int loadTags(ResourceManager resources, Registry<T> registry, List<String> errors) {
        if (!(registry instanceof MappedRegistry<T> mapped)) {
            return 0;
        }
        String dir = "tags/" + directory(registry.key());
        Map<TagKey<T>, List<TagEntry>> files = new LinkedHashMap<>();
        Set<TagKey<T>> replacing = new HashSet<>();
        // The map has one resource per tag id, so only one file of each tag is read, where the
        // game's tag loader merges the files of that tag from every pack, with replace dropping
        // those of lower packs; here replace drops only the members the tag already had bound.
        for (Map.Entry<Identifier, Resource> file : resources.listResources(dir, id -> id.getPath().endsWith(".json")).entrySet()) {
            Identifier fileId = file.getKey();
            String path = fileId.getPath();
            TagKey<T> tag = TagKey.create(registry.key(), Identifier.fromNamespaceAndPath(fileId.getNamespace(),
                    path.substring(dir.length() + 1, path.length() - ".json".length())));
            JsonElement json = readJson(file.getValue(), fileId, errors);
            try {
                JsonObject object = json.getAsJsonObject();
                if (object.has("replace") && object.get("replace").getAsBoolean()) {
                    replacing.add(tag);
                }
                List<TagEntry> entries = files.computeIfAbsent(tag, t -> new ArrayList<>());
                for (JsonElement value : object.getAsJsonArray("values")) {
                    String text = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                    boolean required = !value.isJsonObject() || !value.getAsJsonObject().has("required")
                            || value.getAsJsonObject().get("required").getAsBoolean();
                    boolean isTag = text.startsWith("#");
                    entries.add(new TagEntry(Identifier.parse(isTag ? text.substring(1) : text), isTag, required));
                }
            } catch (RuntimeException e) {
                if (json != null) {
                    errors.add("tag file " + fileId + ": " + e.getMessage());
                }
                files.remove(tag);
            }
        }
        Map<TagKey<T>, List<Holder<T>>> resolved = new LinkedHashMap<>();
        for (TagKey<T> tag : files.keySet()) {
            resolveTag(mapped, tag, files, replacing, resolved, new HashSet<>(), errors);
        }
        resolved.forEach((tag, members) -> {
            if (members != null) {
                mapped.bindTag(tag, members);
            }
        });
        return (int) resolved.values().stream().filter(m -> m != null).count();
    }

    /** The members of a tag (null when it cannot be loaded): its files' entries, plus what it had unless replaced. */
    private static <T> List<Holder<T>> resolveTag(MappedRegistry<T> registry, TagKey<T> tag, Map<TagKey<T>, List<TagEntry>> files,
            Set<TagKey<T>> replacing, Map<TagKey<T>, List<Holder<T>>> resolved, Set<TagKey<T>> visiting, List<String> errors) {
        if (resolved.containsKey(tag)) {
            return resolved.get(tag);
        }
        Set<Holder<T>> members = new LinkedHashSet<>();
        if (!replacing.contains(tag)) {
            registry.get(tag).ifPresent(set -> members.addAll(set.contents()));
        }
        if (!visiting.add(tag)) {
            errors.add("tag " + tag.location() + " of " + registry.key().identifier() + " contains itself");
            return null;
        }
        List<String> missing = new ArrayList<>();
        for (TagEntry entry : files.getOrDefault(tag, List.of())) {
            if (entry.tag()) {
                TagKey<T> inner = TagKey.create(registry.key(), entry.id());
                List<Holder<T>> innerMembers = files.containsKey(inner)
                        ? resolveTag(registry, inner, files, replacing, resolved, visiting, errors)
                        : registry.get(inner).map(HolderSet.Named::contents).orElse(null);
                if (innerMembers != null) {
                    members.addAll(innerMembers);
                } else if (entry.required()) {
                    missing.add("#" + entry.id());
                }
            } else {
                Optional<Holder.Reference<T>> holder = registry.get(entry.id());
                if (holder.isPresent()) {
                    members.add(holder.get());
                } else if (entry.required()) {
                    missing.add(entry.id().toString());
                }
            }
        }
        visiting.remove(tag);
        List<Holder<T>> out = null;
        if (missing.isEmpty()) {
            out = new ArrayList<>(members);
        } else {
            errors.add("tag " + tag.location() + " of " + registry.key().identifier() + " not loaded, it names what is missing: "
                    + String.join(", ", missing));
        }
        resolved.put(tag, out);
        return out;
    }

    // ---- data maps ----

    private static <R, A> int loadDataMap(ResourceManager resources, RegistryAccess access, RegistryOps<JsonElement> ops,
            DataMapType<R, A> type, List<String> errors) {
        Registry<R> registry = access.lookup(type.registryKey()).orElse(null);
        if (!(registry instanceof MappedRegistry<R> mapped)) {
            return 0;
        }
        Identifier fileId = Identifier.fromNamespaceAndPath(type.id().getNamespace(),
                "data_maps/" + directory(type.registryKey()) + "/" + type.id().getPath() + ".json");
        // Only one file of the data map is read, and its "replace" is never looked at; NeoForge
        // reads the file from every pack and merges them in order.
        Optional<Resource> resource = resources.getResource(fileId);
        if (resource.isEmpty()) {
            return 0;
        }
        JsonElement json = readJson(resource.get(), fileId, errors);
        if (json == null) {
            return 0;
        }
        Map<ResourceKey<R>, A> values = new LinkedHashMap<>();
        try {
            JsonObject object = json.getAsJsonObject();
            if (object.has("values")) {
                for (Map.Entry<String, JsonElement> e : object.getAsJsonObject("values").entrySet()) {
                    A value = decodeValue(type.codec(), ops, e.getValue(), fileId + " " + e.getKey(), errors);
                    if (value == null) {
                        continue;
                    }
                    for (ResourceKey<R> key : keysOf(mapped, e.getKey())) {
                        values.put(key, value);
                    }
                }
            }
            if (object.has("remove")) {
                for (JsonElement removed : object.getAsJsonArray("remove")) {
                    String text = removed.isJsonObject() ? removed.getAsJsonObject().get("key").getAsString() : removed.getAsString();
                    for (ResourceKey<R> key : keysOf(mapped, text)) {
                        values.remove(key);
                    }
                }
            }
        } catch (RuntimeException e) {
            errors.add("data map file " + fileId + ": " + e.getMessage());
        }
        mapped.setDataMap(type, values);
        return values.size();
    }

    /** A value as written, or in an object's "value" field (the form that may also say "replace"). */
    private static <A> A decodeValue(Codec<A> codec, RegistryOps<JsonElement> ops, JsonElement json, String where,
            List<String> errors) {
        DataResult<A> result = codec.parse(ops, json);
        if (result.isError() && json.isJsonObject() && json.getAsJsonObject().has("value")) {
            DataResult<A> wrapped = codec.parse(ops, json.getAsJsonObject().get("value"));
            if (wrapped.isSuccess()) {
                result = wrapped;
            }
        }
        if (result.isError()) {
            errors.add("data map value " + where + ": " + result.error().get().message());
            return null;
        }
        return result.getOrThrow();
    }

    /** The entries that "id" or "#tag" names. */
    private static <R> List<ResourceKey<R>> keysOf(MappedRegistry<R> registry, String text) {
        if (text.startsWith("#")) {
            TagKey<R> tag = TagKey.create(registry.key(), Identifier.parse(text.substring(1)));
            return registry.get(tag).map(set -> set.contents().stream().flatMap(h -> h.unwrapKey().stream()).toList())
                    .orElse(List.of());
        }
        return List.of(ResourceKey.create(registry.key(), Identifier.parse(text)));
    }
}
