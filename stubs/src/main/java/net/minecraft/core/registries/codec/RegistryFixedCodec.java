// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core.registries.codec;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

/** An entry of a registry written by its id; reading needs registry-aware ops to find the entry. */
public final class RegistryFixedCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;

    private RegistryFixedCodec(ResourceKey<? extends Registry<E>> registryKey) {
        this.registryKey = registryKey;
    }

    public static <E> RegistryFixedCodec<E> create(ResourceKey<? extends Registry<E>> registryKey) {
        return new RegistryFixedCodec<>(registryKey);
    }

    @Override
    public <T> DataResult<T> encode(Holder<E> holder, DynamicOps<T> ops, T prefix) {
        // This encodes with any ops and checks no owner; Minecraft's RegistryFixedCodec fails to
        // encode without registry ops.
        return holder.unwrapKey()
                .map(k -> Identifier.CODEC.encode(k.identifier(), ops, prefix))
                .orElseGet(() -> DataResult.error(() -> "Can't serialize a direct value of " + registryKey.identifier()));
    }

    @Override
    public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
        if (!(ops instanceof RegistryOps<T> registryOps)) {
            return DataResult.error(() -> "Can't access registry " + registryKey.identifier() + " without registry ops");
        }
        return Identifier.CODEC.decode(ops, input).flatMap(p -> registryOps.<E>getter(registryKey)
                .flatMap(g -> g.get(ResourceKey.create(registryKey, p.getFirst())))
                .<DataResult<Pair<Holder<E>, T>>>map(h -> DataResult.success(Pair.of(h, p.getSecond())))
                .orElseGet(() -> DataResult.error(() -> "Failed to get element " + p.getFirst() + " of " + registryKey.identifier())));
    }

    @Override
    public String toString() {
        return "RegistryFixedCodec[" + registryKey + "]";
    }
}
