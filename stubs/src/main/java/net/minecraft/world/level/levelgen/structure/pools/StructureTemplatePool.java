// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryFixedCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;

/** A weighted list of pool elements the jigsaw assembler picks from, and the pool it falls back to. */
public class StructureTemplatePool {
    /** A pool as data writes it: its fallback pool's id and its weighted elements. */
    public static final Codec<StructureTemplatePool> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            RegistryFixedCodec.create(Registries.TEMPLATE_POOL).fieldOf("fallback").forGetter(p -> p.fallback),
            RecordCodecBuilder.<Pair<StructurePoolElement, Integer>>create(e -> e.group(
                    StructurePoolElement.CODEC.fieldOf("element").forGetter(Pair::getFirst),
                    Codec.intRange(1, 150).fieldOf("weight").forGetter(Pair::getSecond)
            ).apply(e, Pair::of)).listOf().fieldOf("elements").forGetter(p -> p.rawTemplates)
    ).apply(i, StructureTemplatePool::new));
    /** A pool by its id. */
    public static final Codec<Holder<StructureTemplatePool>> CODEC = RegistryFixedCodec.create(Registries.TEMPLATE_POOL);
    /** The game's empty pool, the fallback of pools that have none. */
    public static final ResourceKey<StructureTemplatePool> EMPTY =
            ResourceKey.create(Registries.TEMPLATE_POOL, Identifier.withDefaultNamespace("empty"));

    private final List<Pair<StructurePoolElement, Integer>> rawTemplates;
    private final Holder<StructureTemplatePool> fallback;

    /**
     * A pool built here has a null fallback; vanilla pools always hold one.
     */
    public StructureTemplatePool(List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.rawTemplates = rawTemplates;
        this.fallback = null;
    }

    public StructureTemplatePool(Holder<StructureTemplatePool> fallback, List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.rawTemplates = rawTemplates;
        this.fallback = fallback;
    }

    /** Puts the game's empty pool into a pool registry that lacks it, for data pools to fall back to. */
    public static void registerEmpty(MappedRegistry<StructureTemplatePool> pools) {
        if (!pools.containsKey(EMPTY)) pools.register(EMPTY, new StructureTemplatePool(List.of()));
    }

    public Holder<StructureTemplatePool> getFallback() {
        return fallback;
    }

    public List<Pair<StructurePoolElement, Integer>> getTemplates() {
        return rawTemplates;
    }

    /** Each element as many times as its weight, in a random order. */
    public List<StructurePoolElement> getShuffledTemplates(RandomSource random) {
        List<StructurePoolElement> out = new ArrayList<>();
        for (Pair<StructurePoolElement, Integer> entry : rawTemplates) {
            for (int i = 0; i < entry.getSecond(); i++) out.add(entry.getFirst());
        }
        Collections.shuffle(out, new java.util.Random(random.nextLong()));
        return out;
    }

    public enum Projection {
        TERRAIN_MATCHING,
        RIGID;

        public static final Codec<Projection> CODEC = Codec.STRING.comapFlatMap(s -> {
            for (Projection p : values()) if (p.name().toLowerCase(java.util.Locale.ROOT).equals(s)) return DataResult.success(p);
            return DataResult.error(() -> "Unknown projection " + s);
        }, p -> p.name().toLowerCase(java.util.Locale.ROOT));
    }
}
