// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextKeySet;

/** The values a loot roll is made with. */
public class LootParams {
    private final ServerLevel level;
    private final Map<ContextKey<?>, Object> params;
    private final float luck;

    private LootParams(ServerLevel level, Map<ContextKey<?>, Object> params, float luck) {
        this.level = level;
        this.params = params;
        this.luck = luck;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public float getLuck() {
        return luck;
    }

    public boolean hasParameter(ContextKey<?> key) {
        return params.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOptionalParameter(ContextKey<T> key) {
        return (T) params.get(key);
    }

    public <T> T getParameter(ContextKey<T> key) {
        T v = getOptionalParameter(key);
        if (v == null) throw new java.util.NoSuchElementException(key.toString());
        return v;
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<ContextKey<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public ServerLevel getLevel() {
            return level;
        }

        public <T> Builder withParameter(ContextKey<T> key, T value) {
            params.put(key, value);
            return this;
        }

        public <T> Builder withOptionalParameter(ContextKey<T> key, T value) {
            if (value == null) params.remove(key);
            else params.put(key, value);
            return this;
        }

        public <T> T getParameter(ContextKey<T> key) {
            @SuppressWarnings("unchecked")
            T v = (T) params.get(key);
            if (v == null) throw new java.util.NoSuchElementException(key.toString());
            return v;
        }

        @SuppressWarnings("unchecked")
        public <T> T getOptionalParameter(ContextKey<T> key) {
            return (T) params.get(key);
        }

        public Builder withLuck(float luck) {
            this.luck = luck;
            return this;
        }

        /** Checks that the set's required values are there. */
        public LootParams create(ContextKeySet set) {
            // Only the set's required keys are checked. The host also throws
            // IllegalArgumentException for any key outside the set's allowed ones, but this stub
            // accepts such keys.
            for (ContextKey<?> key : set.required()) {
                if (!params.containsKey(key)) throw new IllegalArgumentException("Missing required loot parameter " + key);
            }
            return new LootParams(level, new HashMap<>(params), luck);
        }
    }
}
