// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import java.util.function.Consumer;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElementType;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** The registries of the game itself; datapack registries live in the server's RegistryAccess. */
@SuppressWarnings({"rawtypes", "unchecked"})
public class BuiltInRegistries {
    // Only these registries are built in here; Minecraft's class has many more, such as
    // RECIPE_TYPE and GAME_EVENT, so no registries are listed under those keys in REGISTRY.
    public static final MappedRegistry<Registry<?>> REGISTRY = new MappedRegistry<>(Registries.ROOT_REGISTRY_NAME);
    public static final Registry<Attribute> ATTRIBUTE = add(new MappedRegistry<>(Registries.ATTRIBUTE));
    // Declared as a plain Registry, unlike Minecraft, where BLOCK, ITEM, ENTITY_TYPE and FLUID are
    // DefaultedRegistry fields; here the default id is only passed to the constructor.
    public static final Registry<Block> BLOCK = add(new MappedRegistry<>(Registries.BLOCK, Identifier.withDefaultNamespace("air")));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE));
    public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR = add(new MappedRegistry<>(Registries.CHUNK_GENERATOR));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(new MappedRegistry<>(Registries.CREATIVE_MODE_TAB));
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE));
    public static final Registry<MapCodec<? extends DensityFunction>> DENSITY_FUNCTION_TYPE = add(new MappedRegistry<>(Registries.DENSITY_FUNCTION_TYPE));
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(new MappedRegistry<>(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace("pig")));
    public static final Registry<MapCodec<? extends Feature>> FEATURE_TYPE = add(new MappedRegistry<>(Registries.FEATURE_TYPE));
    public static final Registry<Fluid> FLUID = add(new MappedRegistry<>(Registries.FLUID, Identifier.withDefaultNamespace("empty")));
    public static final Registry<GameRule<?>> GAME_RULE = add(new MappedRegistry<>(Registries.GAME_RULE));
    public static final Registry<Item> ITEM = add(new MappedRegistry<>(Registries.ITEM, Identifier.withDefaultNamespace("air")));
    public static final Registry<MapCodec<? extends LootItemCondition>> LOOT_CONDITION_TYPE = add(new MappedRegistry<>(Registries.LOOT_CONDITION_TYPE));
    public static final Registry<MapCodec<? extends LootItemFunction>> LOOT_FUNCTION_TYPE = add(new MappedRegistry<>(Registries.LOOT_FUNCTION_TYPE));
    public static final Registry<MenuType<?>> MENU = add(new MappedRegistry<>(Registries.MENU));
    public static final Registry<MobEffect> MOB_EFFECT = add(new MappedRegistry<>(Registries.MOB_EFFECT));
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(new MappedRegistry<>(Registries.PARTICLE_TYPE));
    public static final Registry<Potion> POTION = add(new MappedRegistry<>(Registries.POTION));
    public static final Registry<SoundEvent> SOUND_EVENT = add(new MappedRegistry<>(Registries.SOUND_EVENT));
    public static final Registry<StructurePieceType> STRUCTURE_PIECE = add(new MappedRegistry<>(Registries.STRUCTURE_PIECE));
    public static final Registry<MapCodec<? extends StructurePlacement>> STRUCTURE_PLACEMENT = add(new MappedRegistry<>(Registries.STRUCTURE_PLACEMENT));
    public static final Registry<StructurePoolElementType<?>> STRUCTURE_POOL_ELEMENT = add(new MappedRegistry<>(Registries.STRUCTURE_POOL_ELEMENT));
    public static final Registry<MapCodec<? extends StructureProcessor>> STRUCTURE_PROCESSOR = add(new MappedRegistry<>(Registries.STRUCTURE_PROCESSOR));
    public static final Registry<StructureType<?>> STRUCTURE_TYPE = add(new MappedRegistry<>(Registries.STRUCTURE_TYPE));
    public static final Registry<Consumer<GameTestHelper>> TEST_FUNCTION = add(new MappedRegistry<>(Registries.TEST_FUNCTION));

    private static <T> Registry<T> add(MappedRegistry<T> registry) {
        ((MappedRegistry) REGISTRY).register(net.minecraft.resources.ResourceKey.create(Registries.ROOT_REGISTRY_NAME,
                registry.key().identifier()), registry);
        return registry;
    }

    /** The built-in registry with this key, if there is one. */
    public static <T> Registry<T> get(net.minecraft.resources.ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) REGISTRY.getValue(key.identifier());
    }
}
