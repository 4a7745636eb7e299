// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

/** The base values of the attributes an entity type has. */
public class AttributeSupplier {
    private final Map<Attribute, Double> bases;

    AttributeSupplier(Map<Attribute, Double> bases) {
        this.bases = Map.copyOf(bases);
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return bases.containsKey(attribute.value());
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        Double v = bases.get(attribute.value());
        if (v == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute.value().getDescriptionId());
        }
        return v;
    }

    public double getValue(Holder<Attribute> attribute) {
        // Gives the stored base as it is, without clamping it to the attribute's range, whereas
        // the game passes the supplier's value through the attribute's sanitizing.
        return getBaseValue(attribute);
    }

    public static class Builder {
        private final Map<Attribute, Double> bases = new LinkedHashMap<>();

        public Builder() {
        }

        public Builder(AttributeSupplier from) {
            bases.putAll(from.bases);
        }

        public Builder add(Holder<Attribute> attribute) {
            bases.put(attribute.value(), attribute.value().getDefaultValue());
            return this;
        }

        public Builder add(Holder<Attribute> attribute, double base) {
            bases.put(attribute.value(), base);
            return this;
        }

        public boolean hasAttribute(Holder<Attribute> attribute) {
            return bases.containsKey(attribute.value());
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(bases);
        }
    }
}
