// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.RandomSource;

/** A weighted list of pool elements the jigsaw assembler picks from. */
public class StructureTemplatePool {
    private final List<Pair<StructurePoolElement, Integer>> rawTemplates;

    public StructureTemplatePool(List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.rawTemplates = rawTemplates;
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
    }
}
