// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Called by the start for each mod it loads. */
    public void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    /** A mod the start loaded, or one the start property {@code start.mods} (comma-separated ids) marks as loaded. */
    public boolean isLoaded(String modId) {
        return mods.containsKey(modId) || List.of(System.getProperty("start.mods", "").split(",")).contains(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}
