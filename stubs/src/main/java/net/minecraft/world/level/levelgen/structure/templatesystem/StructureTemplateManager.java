// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;

/**
 * Templates by id: one created here, else the data's template file {@code data/<ns>/structure/<path>.nbt} on the
 * class path, read on first use.
 */
public class StructureTemplateManager {
    private final Map<Identifier, StructureTemplate> templates = new ConcurrentHashMap<>();

    public StructureTemplate getOrCreate(Identifier id) {
        return templates.computeIfAbsent(id, k -> load(k).orElseGet(StructureTemplate::new));
    }

    public Optional<StructureTemplate> get(Identifier id) {
        StructureTemplate known = templates.get(id);
        if (known != null) return Optional.of(known);
        Optional<StructureTemplate> read = load(id);
        read.ifPresent(t -> templates.putIfAbsent(id, t));
        return read.map(t -> templates.get(id));
    }

    private static Optional<StructureTemplate> load(Identifier id) {
        // Looks only on the class path, not in data packs or the generated structures folder as
        // Minecraft does.
        String name = "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        try (InputStream in = StructureTemplateManager.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) return Optional.empty();
            StructureTemplate template = new StructureTemplate();
            template.load(BuiltInRegistries.BLOCK, NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
            return Optional.of(template);
        } catch (IOException e) {
            throw new UncheckedIOException("reading " + name, e);
        }
    }
}
