// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

/** A registry that keeps what is registered into it, in order, with tags and data maps. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final List<Holder.Reference<T>> byNumber = new ArrayList<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> intrusive = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    private final Map<DataMapType<T, ?>, Map<ResourceKey<T>, ?>> dataMaps = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** A registry whose lookups of unknown ids give the entry of defaultId (as air for blocks and items). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /** A holder for a value that is made before it is registered; registering the value binds it. */
    public synchronized Holder.Reference<T> createIntrusiveHolder(T value) {
        // Every registry here can make intrusive holders, unlike Minecraft, where a registry not
        // built for intrusive holders throws IllegalStateException on this call.
        return intrusive.computeIfAbsent(value, v -> Holder.Reference.createIntrusive(this, v));
    }

    /**
     * No registry here is ever frozen, so registering works at any time, unlike Minecraft, which
     * refuses writes to a frozen registry. Only a duplicate id is refused, and a value that has no
     * intrusive holder gets a fresh holder even when other values use intrusive ones, where
     * Minecraft fails for such a registry.
     */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (byId.containsKey(entryKey.identifier())) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.identifier());
        }
        Holder.Reference<T> ref = intrusive.remove(value);
        if (ref == null) {
            ref = new Holder.Reference<>(this, entryKey, value);
        } else {
            ref.bindKey(entryKey);
        }
        byId.put(entryKey.identifier(), ref);
        byNumber.add(ref);
        byValue.put(value, ref);
        return ref;
    }

    /** Sets the members of a tag (replacing what it had). */
    public synchronized void bindTag(TagKey<T> tag, List<Holder<T>> members) {
        tags.computeIfAbsent(tag, HolderSet.Named::new).bind(members);
    }

    public synchronized <A> void setDataMap(DataMapType<T, A> type, Map<ResourceKey<T>, A> values) {
        dataMaps.put(type, new HashMap<>(values));
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().identifier() : defaultId;
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? Optional.empty() : Optional.of(ref.key());
    }

    @Override
    public int getId(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? -1 : byNumber.indexOf(ref);
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byNumber.size() ? byNumber.get(id).value() : defaultValue();
    }

    @Override
    public int size() {
        return byId.size();
    }

    private T defaultValue() {
        if (defaultId == null) return null;
        Holder.Reference<T> ref = byId.get(defaultId);
        return ref == null ? null : ref.value();
    }

    @Override
    public T getValue(ResourceKey<T> entryKey) {
        return entryKey == null ? defaultValue() : getValue(entryKey.identifier());
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref != null ? ref.value() : defaultValue();
    }

    @Override
    public Optional<T> getOptional(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null ? Optional.empty() : Optional.of(ref.value());
    }

    @Override
    public Optional<T> getOptional(ResourceKey<T> entryKey) {
        return entryKey == null ? Optional.empty() : getOptional(entryKey.identifier());
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(int id) {
        return id >= 0 && id < byNumber.size() ? Optional.of(byNumber.get(id)) : Optional.empty();
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return entryKey == null ? Optional.empty() : get(entryKey.identifier());
    }

    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    @Override
    public HolderSet.Named<T> getOrThrow(TagKey<T> tag) {
        // A tag that is not known is created empty and kept, so this never throws, unlike
        // Minecraft, where getOrThrow throws IllegalStateException for a missing tag.
        return tags.computeIfAbsent(tag, HolderSet.Named::new);
    }

    @Override
    public Set<Identifier> keySet() {
        return java.util.Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> ref : byNumber) out.add(Map.entry(ref.key(), ref.value()));
        return out;
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        return byNumber.stream().map(Holder.Reference::key).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    @Override
    public boolean containsKey(ResourceKey<T> entryKey) {
        return entryKey != null && byId.containsKey(entryKey.identifier());
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        return new ArrayList<>(byNumber).stream();
    }

    @Override
    public Stream<HolderSet.Named<T>> listTags() {
        return new ArrayList<>(tags.values()).stream();
    }

    @Override
    public Stream<TagKey<T>> tagsOf(Holder<T> holder) {
        List<TagKey<T>> out = new ArrayList<>();
        for (HolderSet.Named<T> set : tags.values()) {
            for (Holder<T> h : set.contents()) {
                if (h == holder || h.value() == holder.value()) {
                    out.add(set.key());
                    break;
                }
            }
        }
        return out.stream();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <A> A getData(DataMapType<T, A> type, ResourceKey<T> entryKey) {
        Map<ResourceKey<T>, ?> map = dataMaps.get(type);
        return map == null ? null : (A) map.get(entryKey);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <A> Map<ResourceKey<T>, A> getDataMap(DataMapType<T, A> type) {
        Map<ResourceKey<T>, ?> map = dataMaps.get(type);
        return map == null ? Map.of() : (Map<ResourceKey<T>, A>) map;
    }

    @Override
    public Iterator<T> iterator() {
        return byNumber.stream().map(Holder.Reference::value).toList().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
