// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    /** The loot tables (and other data that reloads); a table not loaded is the empty table. */
    public static class Holder {
        private final RegistryAccess access;

        public Holder(RegistryAccess access) {
            this.access = access;
        }

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return access.lookupOrThrow(Registries.LOOT_TABLE).getOptional(key).orElse(LootTable.EMPTY);
        }

        public RegistryAccess lookup() {
            return access;
        }
    }
}
