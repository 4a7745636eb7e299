// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.enchantment;

import java.util.List;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;

/** An enchantment: its name, max level and effects by component type. */
public class Enchantment {
    private final Component description;
    private final int maxLevel;
    private final Map<DataComponentType<?>, Object> effects;

    public Enchantment(Component description, int maxLevel, Map<DataComponentType<?>, Object> effects) {
        this.description = description;
        this.maxLevel = maxLevel;
        this.effects = Map.copyOf(effects);
    }

    public Component description() {
        return description;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getEffects(DataComponentType<List<T>> type) {
        Object v = effects.get(type);
        return v == null ? List.of() : (List<T>) v;
    }

    public boolean has(DataComponentType<?> type) {
        return effects.containsKey(type);
    }
}
