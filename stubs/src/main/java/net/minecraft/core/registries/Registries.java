// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import java.util.function.Consumer;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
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
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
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

/** The keys of the registries the mod names. */
@SuppressWarnings("rawtypes")
public class Registries {
    public static final ResourceKey<Registry<Registry<?>>> ROOT_REGISTRY_NAME = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root"));
    public static final ResourceKey<Registry<Attribute>> ATTRIBUTE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("attribute"));
    public static final ResourceKey<Registry<BannerPattern>> BANNER_PATTERN = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("banner_pattern"));
    public static final ResourceKey<Registry<Biome>> BIOME = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/biome"));
    public static final ResourceKey<Registry<Block>> BLOCK = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("block"));
    public static final ResourceKey<Registry<BlockEntityType<?>>> BLOCK_ENTITY_TYPE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("block_entity_type"));
    public static final ResourceKey<Registry<MapCodec<? extends ChunkGenerator>>> CHUNK_GENERATOR = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/chunk_generator"));
    public static final ResourceKey<Registry<CreativeModeTab>> CREATIVE_MODE_TAB = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("creative_mode_tab"));
    public static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("damage_type"));
    public static final ResourceKey<Registry<DataComponentType<?>>> DATA_COMPONENT_TYPE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("data_component_type"));
    public static final ResourceKey<Registry<MapCodec<? extends DensityFunction>>> DENSITY_FUNCTION_TYPE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/density_function_type"));
    public static final ResourceKey<Registry<Level>> DIMENSION = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));
    public static final ResourceKey<Registry<DimensionType>> DIMENSION_TYPE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension_type"));
    public static final ResourceKey<Registry<Enchantment>> ENCHANTMENT = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("enchantment"));
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("entity_type"));
    /**
     * FEATURE here keys the worldgen/configured_feature registry, and FEATURE_TYPE below keys
     * worldgen/feature. In Minecraft, FEATURE keys worldgen/feature, the registry of feature
     * types, and CONFIGURED_FEATURE keys worldgen/configured_feature.
     */
    public static final ResourceKey<Registry<Feature>> FEATURE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/configured_feature"));
    public static final ResourceKey<Registry<PlacedFeature>> PLACED_FEATURE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/placed_feature"));
    public static final ResourceKey<Registry<MapCodec<? extends Feature>>> FEATURE_TYPE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/feature"));
    public static final ResourceKey<Registry<Fluid>> FLUID = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("fluid"));
    public static final ResourceKey<Registry<GameRule<?>>> GAME_RULE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("game_rule"));
    public static final ResourceKey<Registry<Item>> ITEM = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("item"));
    public static final ResourceKey<Registry<JukeboxSong>> JUKEBOX_SONG = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("jukebox_song"));
    public static final ResourceKey<Registry<LevelStem>> LEVEL_STEM = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));
    public static final ResourceKey<Registry<MapCodec<? extends LootItemCondition>>> LOOT_CONDITION_TYPE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("loot_condition_type"));
    public static final ResourceKey<Registry<MapCodec<? extends LootItemFunction>>> LOOT_FUNCTION_TYPE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("loot_function_type"));
    public static final ResourceKey<Registry<LootTable>> LOOT_TABLE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("loot_table"));
    public static final ResourceKey<Registry<MenuType<?>>> MENU = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("menu"));
    public static final ResourceKey<Registry<MobEffect>> MOB_EFFECT = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("mob_effect"));
    public static final ResourceKey<Registry<MultiNoiseBiomeSourceParameterList>> MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/multi_noise_biome_source_parameter_list"));
    public static final ResourceKey<Registry<NormalNoise.NoiseParameters>> NOISE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/noise"));
    public static final ResourceKey<Registry<NoiseGeneratorSettings>> NOISE_SETTINGS = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/noise_settings"));
    public static final ResourceKey<Registry<ParticleType<?>>> PARTICLE_TYPE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("particle_type"));
    public static final ResourceKey<Registry<Potion>> POTION = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("potion"));
    public static final ResourceKey<Registry<StructureProcessorList>> PROCESSOR_LIST = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/processor_list"));
    public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENT = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("sound_event"));
    public static final ResourceKey<Registry<Structure>> STRUCTURE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/structure"));
    public static final ResourceKey<Registry<StructurePieceType>> STRUCTURE_PIECE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/structure_piece"));
    public static final ResourceKey<Registry<MapCodec<? extends StructurePlacement>>> STRUCTURE_PLACEMENT = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/structure_placement"));
    public static final ResourceKey<Registry<StructurePoolElementType<?>>> STRUCTURE_POOL_ELEMENT = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/structure_pool_element"));
    public static final ResourceKey<Registry<MapCodec<? extends StructureProcessor>>> STRUCTURE_PROCESSOR = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/structure_processor"));
    public static final ResourceKey<Registry<StructureSet>> STRUCTURE_SET = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/structure_set"));
    public static final ResourceKey<Registry<StructureType<?>>> STRUCTURE_TYPE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/structure_type"));
    public static final ResourceKey<Registry<StructureTemplatePool>> TEMPLATE_POOL = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/template_pool"));
    public static final ResourceKey<Registry<Consumer<GameTestHelper>>> TEST_FUNCTION = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("test_function"));

    public static String elementsDirPath(ResourceKey<? extends Registry<?>> key) {
        Identifier id = key.identifier();
        return id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) ? id.getPath() : id.getNamespace() + "/" + id.getPath();
    }
}
