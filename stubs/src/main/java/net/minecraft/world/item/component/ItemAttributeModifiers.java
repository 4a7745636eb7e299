// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;

/** The attribute modifiers an item gives, each for a slot group. */
public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());

    public static Builder builder() {
        return new Builder();
    }

    /** A weapon's attack damage and speed, as the added amounts over the base values. */
    public static ItemAttributeModifiers forWeapon(float attackDamage, float attackSpeed) {
        return builder()
            .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, attackDamage,
                AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
            .add(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, attackSpeed,
                AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
            .build();
    }

    public ItemAttributeModifiers withModifierAdded(Holder<Attribute> attribute, AttributeModifier modifier,
                                                    EquipmentSlotGroup slot) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : modifiers) {
            if (!e.matches(attribute, modifier.id())) {
                out.add(e);
            }
        }
        out.add(new Entry(attribute, modifier, slot, Display.Default.INSTANCE));
        return new ItemAttributeModifiers(List.copyOf(out));
    }

    /** How an entry shows in the tooltip. */
    public interface Display {
        /**
         * Default and Hidden are empty marker classes in this stub. In Minecraft, each Display
         * kind writes its modifier's line into the tooltip, or for Hidden writes nothing, so here
         * the chosen display changes no tooltip.
         */
        final class Default implements Display {
            public static final Default INSTANCE = new Default();
        }

        final class Hidden implements Display {
            public static final Hidden INSTANCE = new Hidden();
        }

        static Display attributeModifiers() {
            return Default.INSTANCE;
        }

        static Display hidden() {
            return Hidden.INSTANCE;
        }
    }

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot, Display display) {
        public Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
            this(attribute, modifier, slot, Display.Default.INSTANCE);
        }

        public boolean matches(Holder<Attribute> other, net.minecraft.resources.Identifier id) {
            return other.value() == attribute.value() && modifier.is(id);
        }
    }

    public static class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder add(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
            entries.add(new Entry(attribute, modifier, slot));
            return this;
        }

        public Builder add(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot, Display display) {
            entries.add(new Entry(attribute, modifier, slot, display));
            return this;
        }

        public ItemAttributeModifiers build() {
            return new ItemAttributeModifiers(List.copyOf(entries));
        }
    }
}
