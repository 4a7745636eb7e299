// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

/** The attributes of one entity, made on first use (every attribute is available, at its supplied or default base). */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        // Any attribute is created at its default here; Minecraft returns null for attributes the
        // supplier lacks.
        return instances.computeIfAbsent(attribute.value(), a -> {
            AttributeInstance inst = new AttributeInstance(attribute, i -> {
            });
            if (supplier != null && supplier.hasAttribute(attribute)) {
                inst.setBaseValue(supplier.getBaseValue(attribute));
            }
            return inst;
        });
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return instances.containsKey(attribute.value()) || supplier != null && supplier.hasAttribute(attribute);
    }

    public boolean hasModifier(Holder<Attribute> attribute, net.minecraft.resources.Identifier id) {
        AttributeInstance inst = instances.get(attribute.value());
        return inst != null && inst.getModifier(id) != null;
    }

    public double getValue(Holder<Attribute> attribute) {
        return getInstance(attribute).getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        return getInstance(attribute).getBaseValue();
    }

    public Collection<AttributeInstance> getAttributesToSync() {
        return instances.values();
    }
}
