// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** A mob's memories, kept by type. */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        memories.put(type, Optional.ofNullable(value));
    }

    public <U> void setMemory(MemoryModuleType<U> type, Optional<? extends U> value) {
        memories.put(type, value);
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        memories.remove(type);
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        Optional<?> v = memories.get(type);
        // Minecraft's Brain throws IllegalStateException for an unregistered memory type; this
        // stub returns empty, and setMemory accepts any type.
        return v == null ? Optional.empty() : (Optional<U>) v;
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemoryInternal(MemoryModuleType<U> type) {
        Optional<?> v = memories.get(type);
        return v == null ? null : (Optional<U>) v;
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        Optional<?> v = memories.get(type);
        return v != null && v.isPresent();
    }
}
