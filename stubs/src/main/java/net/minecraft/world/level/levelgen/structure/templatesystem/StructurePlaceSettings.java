// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** How a template is placed: turned, mirrored, clipped and processed. */
public class StructurePlaceSettings {
    /**
     * Mirror is fixed at none with no setter, while Minecraft's settings can set it.
     */
    private final Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    /**
     * These three flags are stored but have no getters here, unlike Minecraft's.
     */
    private boolean ignoreEntities;
    private BoundingBox boundingBox;
    private boolean knownShape;
    private boolean finalizeEntities;
    private final List<StructureProcessor> processors = new ArrayList<>();

    public StructurePlaceSettings setRotation(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public StructurePlaceSettings setIgnoreEntities(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
        return this;
    }

    public StructurePlaceSettings setBoundingBox(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
        return this;
    }

    public StructurePlaceSettings setKnownShape(boolean knownShape) {
        this.knownShape = knownShape;
        return this;
    }

    public StructurePlaceSettings setFinalizeEntities(boolean finalizeEntities) {
        this.finalizeEntities = finalizeEntities;
        return this;
    }

    public StructurePlaceSettings addProcessor(StructureProcessor processor) {
        processors.add(processor);
        return this;
    }

    public Mirror getMirror() {
        return mirror;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public List<StructureProcessor> getProcessors() {
        return processors;
    }
}
