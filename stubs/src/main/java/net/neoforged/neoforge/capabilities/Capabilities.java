// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class Item {
        /**
         * In this stub, create takes only a name and each call builds a separate capability.
         * NeoForge's factories also take the capability's type class, and they return one shared
         * instance for the same name and classes.
         */
        public static final BlockCapability<ResourceHandler<ItemResource>, Direction> BLOCK =
                BlockCapability.create(Identifier.fromNamespaceAndPath("neoforge", "item_handler"));
        public static final EntityCapability<ResourceHandler<ItemResource>, Void> ENTITY =
                EntityCapability.create(Identifier.fromNamespaceAndPath("neoforge", "item_handler"));
        public static final EntityCapability<ResourceHandler<ItemResource>, Direction> ENTITY_AUTOMATION =
                EntityCapability.create(Identifier.fromNamespaceAndPath("neoforge", "item_handler_automation"));

        private Item() {
        }
    }
}
