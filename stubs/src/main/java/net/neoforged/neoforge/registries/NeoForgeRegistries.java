// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.fluids.FluidType;

public class NeoForgeRegistries {
    public static final class Keys {
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES =
                ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "attachment_types"));
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES =
                ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "fluid_type"));
        public static final ResourceKey<Registry<MapCodec<? extends BiomeModifier>>> BIOME_MODIFIER_SERIALIZERS =
                ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "biome_modifier_serializers"));
        public static final ResourceKey<Registry<BiomeModifier>> BIOME_MODIFIERS =
                ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "biome_modifier"));

        private Keys() {
        }
    }

    /**
     * These registries are plain mapped registries added to the root registry when this class
     * loads; NeoForge builds them with RegistryBuilder and adds them during NewRegistryEvent.
     */
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = add(new MappedRegistry<>(Keys.ATTACHMENT_TYPES));
    public static final Registry<FluidType> FLUID_TYPES = add(new MappedRegistry<>(Keys.FLUID_TYPES));
    public static final Registry<MapCodec<? extends BiomeModifier>> BIOME_MODIFIER_SERIALIZERS =
            add(new MappedRegistry<>(Keys.BIOME_MODIFIER_SERIALIZERS));

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Registry<T> add(MappedRegistry<T> registry) {
        ((MappedRegistry) BuiltInRegistries.REGISTRY).register(
                ResourceKey.create(Registries.ROOT_REGISTRY_NAME, registry.key().identifier()), registry);
        return registry;
    }

    /** The registry with this key: a built-in one, one of NeoForge's, or a new empty one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized <T> Registry<T> registryOf(ResourceKey<? extends Registry<T>> key) {
        Object unused = ATTACHMENT_TYPES;
        Registry<T> found = BuiltInRegistries.get(key);
        // NeoForge has no such lookup; an unknown key gets a new empty registry here.
        if (found == null) {
            found = add(new MappedRegistry<>(key));
        }
        return found;
    }
}
