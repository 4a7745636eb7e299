// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** The server's advancements by id, read from {@code data/<ns>/advancement/<path>.json}. */
public class ServerAdvancementManager {
    private static final String DIRECTORY = "advancement";

    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }

    public void add(AdvancementHolder holder) {
        advancements.put(holder.id(), holder);
    }

    /** Reads every advancement file anew; returns one line for each file that failed. */
    public List<String> reload(ResourceManager resources) {
        advancements.clear();
        List<String> errors = new ArrayList<>();
        for (Map.Entry<Identifier, Resource> file
                : resources.listResources(DIRECTORY, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = file.getKey().getPath();
            Identifier id = Identifier.fromNamespaceAndPath(file.getKey().getNamespace(),
                    path.substring(DIRECTORY.length() + 1, path.length() - ".json".length()));
            try (Reader reader = file.getValue().openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                JsonElement criteria = json.isJsonObject() ? json.getAsJsonObject().get("criteria") : null;
                if (criteria == null || !criteria.isJsonObject() || criteria.getAsJsonObject().isEmpty()) {
                    errors.add("advancement " + id + ": no criteria");
                    continue;
                }
                // Only the names of the criteria are kept. The parent, display, rewards and the
                // rest of the JSON are ignored here, unlike Minecraft, which decodes the whole
                // advancement.
                add(new AdvancementHolder(id, List.copyOf(criteria.getAsJsonObject().keySet())));
            } catch (Exception e) {
                errors.add("advancement " + id + ": " + e.getMessage());
            }
        }
        return errors;
    }
}
