// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;

public class NeoForgeMod {
    /** Above zero, a player may fly as in creative mode. */
    public static final Holder<Attribute> CREATIVE_FLIGHT = Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE,
            Identifier.fromNamespaceAndPath("neoforge", "creative_flight"),
            new Attribute("neoforge.creative_flight", 0.0, 0.0, 1.0).setSyncable(true));
}
