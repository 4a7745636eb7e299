/*
 * Builds the diagram registry behind get and getAll from JSON data files on each server data
 * reload. A reload listener is registered for the server reload event, and each reload lists every
 * .json resource under formation_diagram in all namespaces. It then parses each one into a
 * FormationDiagram on the background executor, waits at the preparation barrier, and swaps the
 * finished map into the shared DIAGRAMS map on the game executor. A file that throws while being
 * read or parsed is logged and left out, and the other files still load.
 */
package com.syrobex.murimcraft.formation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrobex.murimcraft.Murimcraft;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;

/**
 * Loads formation diagrams from JSON files at {@code data/<namespace>/formation_diagram/<id>.json}.
 * Diagrams define block patterns that, when arranged around a core, create functional formations.
 * Drop a JSON file in the formation_diagram directory and it loads on reload.
 */
@EventBusSubscriber(modid = "murimcraft")
public final class FormationDiagramLoader {

    private static final String DIRECTORY = "formation_diagram";
    /**
     * Keyed by "namespace:name", where name is the file's path under formation_diagram without the
     * .json suffix; its contents are fully replaced on every reload.
     */
    private static final Map<String, FormationDiagram> DIAGRAMS = new HashMap<>();

    private FormationDiagramLoader() {
    }

    public static FormationDiagram get(String id) {
        return DIAGRAMS.get(id);
    }

    public static Collection<FormationDiagram> getAll() {
        // This is a read-only live view, not a copy, so callers holding it see the next reload's
        // contents.
        return Collections.unmodifiableCollection(DIAGRAMS.values());
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddServerReloadListenersEvent event) {
        // The listener id only names this listener to the reload system; it is not where diagram
        // files are read from.
        event.addListener(
                Identifier.fromNamespaceAndPath("murimcraft", "formation_diagrams"),
                new DiagramReloader()
        );
    }

    private static class DiagramReloader implements PreparableReloadListener {

        @Override
        public java.util.concurrent.CompletableFuture<Void> reload(
                SharedState sharedState,
                Executor backgroundExec,
                PreparationBarrier barrier,
                Executor gameExec
        ) {
            ResourceManager manager = sharedState.resourceManager();
            // Files are read and parsed before the barrier, and the map is changed only after it,
            // on the game executor, so the map is not touched from the background thread.
            return CompletableFuture.supplyAsync(() -> loadAll(manager), backgroundExec)
                    .thenCompose(barrier::wait)
                    .thenAcceptAsync(result -> {
                        // Clearing first means a diagram whose file was removed stops being
                        // returned after the reload, instead of lingering from the previous load.
                        DIAGRAMS.clear();
                        DIAGRAMS.putAll(result);
                        Murimcraft.LOGGER.info("Loaded {} formation diagrams", DIAGRAMS.size());
                    }, gameExec);
        }

        private static Map<String, FormationDiagram> loadAll(ResourceManager manager) {
            Map<String, FormationDiagram> map = new HashMap<>();
            Map<Identifier, Resource> resources = manager.listResources(
                    DIRECTORY, id -> id.getPath().endsWith(".json"));

            for (Map.Entry<Identifier, Resource> entry : resources.entrySet()) {
                Identifier location = entry.getKey();
                String path = location.getPath();
                // The directory prefix plus its slash and the five-character suffix are cut off:
                // "formation_diagram/qi_well.json" gives "qi_well", so in namespace murimcraft the
                // id is "murimcraft:qi_well"; a file in a subfolder keeps it, as in "a/b".
                String name = path.substring(DIRECTORY.length() + 1, path.length() - ".json".length());
                String fullId = location.getNamespace() + ":" + name;

                try (InputStreamReader reader = new InputStreamReader(entry.getValue().open())) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    FormationDiagram diagram = parseDiagram(fullId, json);
                    if (diagram != null) {
                        map.put(fullId, diagram);
                    }
                } catch (Exception e) {
                    Murimcraft.LOGGER.error("Failed to load formation diagram: {}", fullId, e);
                }
            }
            return map;
        }
    }

    private static FormationDiagram parseDiagram(String id, JsonObject json) {
        String displayName = json.get("display_name").getAsString();
        int minLevel = json.get("min_level").getAsInt();
        int radius = json.get("radius").getAsInt();
        // Upper-casing lets data files write "qi_gathering" for QI_GATHERING; a name with no
        // matching constant makes valueOf throw, which fails the whole file.
        FormationEffect effect = FormationEffect.valueOf(json.get("effect").getAsString().toUpperCase());
        int activationCost = json.get("activation_cost").getAsInt();
        float qiDrain = json.get("qi_drain_per_tick").getAsFloat();

        JsonArray positions = json.getAsJsonArray("positions");
        List<FormationDiagram.DiagramEntry> entries = new ArrayList<>();
        for (JsonElement elem : positions) {
            JsonObject pos = elem.getAsJsonObject();
            String blockId = pos.get("block").getAsString();
            int x = pos.get("x").getAsInt();
            // Only y is optional; 0 puts the entry on the core's own layer, while a missing x or z
            // throws.
            int y = pos.has("y") ? pos.get("y").getAsInt() : 0;
            int z = pos.get("z").getAsInt();

            // The block registry hands back air for an id it does not know, so air here is only
            // accepted when the file asked for "minecraft:air" by that exact string.
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(blockId));
            if (block == Blocks.AIR && !"minecraft:air".equals(blockId)) {
                Murimcraft.LOGGER.warn("Unknown block '{}' in formation diagram '{}', skipping entry", blockId, id);
                // A skipped entry does not fail the diagram; it loads with the remaining entries
                // and so requires fewer blocks to match.
                continue;
            }
            entries.add(new FormationDiagram.DiagramEntry(x, y, z, block));
        }

        return new FormationDiagram(id, displayName, minLevel, radius, effect, activationCost, qiDrain, entries);
    }
}
