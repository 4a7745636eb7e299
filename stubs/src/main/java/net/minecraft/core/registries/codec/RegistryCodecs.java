// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core.registries.codec;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    /** Entries of a registry: "#tag", a single id, or a list of ids (read through registry-aware ops). */
    public static <E> Codec<HolderSet<E>> holderSet(ResourceKey<? extends Registry<E>> key) {
        Codec<Holder<E>> one = RegistryFixedCodec.create(key);
        Codec<List<Holder<E>>> list = Codec.either(one.listOf(), one).xmap(
                e -> e.map(l -> l, List::of), l -> l.size() == 1 ? Either.right(l.get(0)) : Either.left(l));
        Codec<HolderSet<E>> direct = list.xmap(HolderSet::direct, HolderSet::contents);
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(HolderSet<E> set, DynamicOps<T> ops, T prefix) {
                if (set.unwrapKey().isPresent()) {
                    return Codec.STRING.encode("#" + set.unwrapKey().get().location(), ops, prefix);
                }
                return direct.encode(set, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<HolderSet<E>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<String> s = ops.getStringValue(input);
                if (s.isSuccess() && s.getOrThrow().startsWith("#")) {
                    Identifier id = Identifier.tryParse(s.getOrThrow().substring(1));
                    if (id == null || !(ops instanceof RegistryOps<T> r)) {
                        return DataResult.error(() -> "Can't read tag " + s.getOrThrow());
                    }
                    TagKey<E> tag = TagKey.create(key, id);
                    return r.<E>getter(key).<DataResult<Pair<HolderSet<E>, T>>>map(g -> DataResult.success(
                            Pair.of((HolderSet<E>) g.getOrThrow(tag), ops.empty())))
                            .orElseGet(() -> DataResult.error(() -> "Unknown registry " + key));
                }
                return direct.decode(ops, input);
            }
        };
    }

    /**
     * The element codec is ignored, so only ids and tags are read; Minecraft's holder-set codecs
     * given an element codec also read entries written out in full.
     */
    public static <E> Codec<HolderSet<E>> holderSet(ResourceKey<? extends Registry<E>> key, Codec<E> inline) {
        return holderSet(key);
    }

    /** An entry by id, or written out in full when it has none. */
    public static <E> Codec<Holder<E>> holder(ResourceKey<? extends Registry<E>> key, Codec<E> inline, boolean allowInline) {
        Codec<Holder<E>> byId = RegistryFixedCodec.create(key);
        if (!allowInline) return byId;
        return Codec.withAlternative(byId, inline.xmap(Holder::direct, Holder::value));
    }

    static <E> List<Holder<E>> copy(List<Holder<E>> l) {
        return new ArrayList<>(l);
    }
}
