// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.MapCodec;

/** Turns jigsaw blocks back into the blocks they stand for; the stand-in leaves them as they are. */
public class JigsawReplacementProcessor implements StructureProcessor {
    public static final JigsawReplacementProcessor INSTANCE = new JigsawReplacementProcessor();
    public static final MapCodec<JigsawReplacementProcessor> CODEC = MapCodec.unit(() -> INSTANCE);

    private JigsawReplacementProcessor() {
    }

    @Override
    public MapCodec<JigsawReplacementProcessor> codec() {
        return CODEC;
    }
}
