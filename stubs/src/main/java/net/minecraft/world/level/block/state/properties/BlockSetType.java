// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block.state.properties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only the name is kept here. Minecraft's type also holds its sounds and opening rules.
 */
public record BlockSetType(String name) {
    private static final Map<String, BlockSetType> TYPES = new LinkedHashMap<>();

    public static BlockSetType register(BlockSetType type) {
        TYPES.put(type.name(), type);
        return type;
    }
}
