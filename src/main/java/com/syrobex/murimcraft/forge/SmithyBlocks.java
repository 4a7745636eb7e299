/*
 * Sets up the smithy's deferred registers for blocks, items, block entity types and mob effects,
 * and the holders that resolve to each entry once registration runs. Block items wrap the block
 * holders, and the two block entity types look up the hearth and anvil blocks inside suppliers, so
 * that lookup happens only when the register fires. register(modBus) attaches the four registers
 * to the mod bus, passes the same bus on to several other smithy classes, and hooks command
 * registration onto the game bus. Two private MobEffect subclasses supply the bleeding tick and a
 * behaviour-less effect whose only action comes from its attribute modifiers.
 */
package com.syrobex.murimcraft.forge;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The smithy's registrations: its blocks, the tin ores, the smithing items, the block entities
 * and the combat effects tied to forged weapons.
 */
public final class SmithyBlocks
{
    /**
     * All four registers use the "murimcraft" namespace, so each path string below becomes an id
     * such as murimcraft:smithing_hearth, and renaming a path changes the id the entry is saved
     * under.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("murimcraft");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");
    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "murimcraft");

    /**
     * The light lambda reads LIT on every state of this block, giving 13 when lit and 0 otherwise,
     * so SmithingHearthBlock must define that property.
     */
    public static final DeferredBlock<SmithingHearthBlock> HEARTH =
            BLOCKS.registerBlock("smithing_hearth", SmithingHearthBlock::new, p -> p.mapColor(MapColor.COLOR_RED)
                    .strength(3.0f, 8.0f).sound(SoundType.STONE).noOcclusion().requiresCorrectToolForDrops()
                    .lightLevel(s -> s.getValue(SmithingHearthBlock.LIT) ? 13 : 0));

    /**
     * Hardness 5 sets the mining time, while resistance 1200 is far above the hearth's 8.0.
     */
    public static final DeferredBlock<MurimAnvilBlock> ANVIL =
            BLOCKS.registerBlock("murim_anvil", MurimAnvilBlock::new, p -> p.mapColor(MapColor.METAL)
                    .strength(5.0f, 1200.0f).sound(SoundType.ANVIL).noOcclusion().requiresCorrectToolForDrops());

    public static final DeferredBlock<QuenchTroughBlock> TROUGH =
            BLOCKS.registerBlock("quench_trough", QuenchTroughBlock::new, p -> p.mapColor(MapColor.WOOD)
                    .strength(2.0f, 3.0f).sound(SoundType.WOOD).noOcclusion());

    public static final DeferredBlock<Block> TIN_ORE =
            BLOCKS.registerSimpleBlock("tin_ore", p -> p.mapColor(MapColor.STONE).strength(3.0f, 3.0f)
                    .requiresCorrectToolForDrops());

    public static final DeferredBlock<Block> DEEPSLATE_TIN_ORE =
            BLOCKS.registerSimpleBlock("deepslate_tin_ore", p -> p.mapColor(MapColor.DEEPSLATE)
                    .strength(4.5f, 3.0f).sound(SoundType.DEEPSLATE).requiresCorrectToolForDrops());

    /**
     * These must come after the block fields, because Java initialises static fields in source
     * order and a holder referenced before its own initialiser would still be null.
     */
    public static final DeferredItem<?> HEARTH_ITEM = ITEMS.registerSimpleBlockItem(HEARTH);
    public static final DeferredItem<?> ANVIL_ITEM = ITEMS.registerSimpleBlockItem(ANVIL);
    public static final DeferredItem<?> TROUGH_ITEM = ITEMS.registerSimpleBlockItem(TROUGH);
    public static final DeferredItem<?> TIN_ORE_ITEM = ITEMS.registerSimpleBlockItem(TIN_ORE);
    public static final DeferredItem<?> DEEPSLATE_TIN_ORE_ITEM = ITEMS.registerSimpleBlockItem(DEEPSLATE_TIN_ORE);

    /** The smith's hammer: a single, damageable tool. */
    public static final DeferredItem<Item> SMITH_HAMMER =
            ITEMS.registerItem("smith_hammer", Item::new, p -> p.stacksTo(1).durability(500));

    public static final DeferredItem<BilletItem> BILLET =
            ITEMS.registerItem("billet", BilletItem::new, p -> p.stacksTo(1));

    /** A pattern book; unstackable and uncommon. */
    public static final DeferredItem<PatternBookItem> PATTERN_BOOK =
            ITEMS.registerItem("pattern_book", PatternBookItem::new, p -> p.stacksTo(1)
                    .rarity(Rarity.UNCOMMON));

    public static final DeferredItem<Item> RAW_TIN = ITEMS.registerSimpleItem("raw_tin");
    public static final DeferredItem<Item> TIN_INGOT = ITEMS.registerSimpleItem("tin_ingot");
    public static final DeferredItem<Item> BRONZE_MIXTURE = ITEMS.registerSimpleItem("bronze_mixture");
    public static final DeferredItem<Item> BRONZE_INGOT = ITEMS.registerSimpleItem("bronze_ingot");
    public static final DeferredItem<Item> BRONZE_NUGGET = ITEMS.registerSimpleItem("bronze_nugget");

    /** The quench medium; stacks to 16. */
    public static final DeferredItem<Item> QUENCH_OIL =
            ITEMS.registerSimpleItem("quench_oil", p -> p.stacksTo(16));

    /** A spear's shaft. */
    public static final DeferredItem<Item> HARDWOOD_HAFT =
            ITEMS.registerSimpleItem("hardwood_haft");

    /** The smith's treatise; unstackable and uncommon. */
    public static final DeferredItem<SmithTreatiseItem> SMITH_TREATISE =
            ITEMS.registerItem("smith_treatise", SmithTreatiseItem::new, p -> p.stacksTo(1)
                    .rarity(Rarity.UNCOMMON));

    /**
     * HEARTH.get() sits inside the supplier, so the block is fetched only when the block entity
     * register fires, after blocks are bound; calling get() while the class loads would fail
     * because the holder is not yet filled.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SmithingHearthBlockEntity>> HEARTH_TYPE =
            ENTITIES.register("smithing_hearth", () -> new BlockEntityType<>(SmithingHearthBlockEntity::new, HEARTH.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MurimAnvilBlockEntity>> ANVIL_TYPE =
            ENTITIES.register("murim_anvil", () -> new BlockEntityType<>(MurimAnvilBlockEntity::new, ANVIL.get()));

    /** Damage once a second; it never takes a player below two health. */
    public static final DeferredHolder<MobEffect, MobEffect> BLEEDING =
            EFFECTS.register("bleeding", Bleeding::new);

    /** A harmful effect that lowers armor by 2 while it lasts. */
    public static final DeferredHolder<MobEffect, MobEffect> SUNDERED =
            EFFECTS.register("sundered", () -> new Plain(MobEffectCategory.HARMFUL, 0x7A7F8C)
                    .addAttributeModifier(Attributes.ARMOR,
                            Identifier.fromNamespaceAndPath("murimcraft", "sundered_armor"),
                            -2.0, AttributeModifier.Operation.ADD_VALUE));

    /** An effect with no behaviour of its own; only its attribute modifiers act. */
    private static final class Plain extends MobEffect {
        Plain(MobEffectCategory category, int color) {
            super(category, color);
        }
    }

    /**
     * A harmful effect with a dark red colour whose damage ticks are rate-limited below.
     */
    private static final class Bleeding extends MobEffect {
        Bleeding() {
            super(MobEffectCategory.HARMFUL, 0x9E1B1B);
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int tickCount, int amplifier) {
            // The effect applies only when tickCount is a multiple of 20, which is once per second
            // at the normal 20 ticks per second.
            return tickCount % 20 == 0;
        }

        @Override
        public boolean applyEffectTick(ServerLevel level, LivingEntity mob, int amplifier) {
            // Damage grows with the amplifier: amplifier 0 deals 1 and amplifier 2 deals 3.
            float hurt = 1.0F + amplifier;
            // Players are never bled below two health; the tick is skipped instead.
            if (mob instanceof Player
                    && mob.getHealth() - hurt < 2.0F) {
                // Returning true keeps the effect running, so the tick is only skipped. A player
                // at 2.5 health with amplifier 0 gets 1.5 < 2, so no damage lands until their
                // health rises.
                return true;
            }
            // The generic damage source credits no attacker for bleed damage.
            mob.hurtServer(level, level.damageSources().generic(), hurt);
            // Six dust particles appear at 60% of the entity's height, with spread scaled to its
            // bounding box so larger mobs bleed over a wider area.
            level.sendParticles(new DustParticleOptions(0x8A0E0E, 1.2f),
                    mob.getX(), mob.getY() + mob.getBbHeight() * 0.6, mob.getZ(),
                    6, mob.getBbWidth() * 0.3, mob.getBbHeight() * 0.25, mob.getBbWidth() * 0.3, 0.02);
            return true;
        }
    }

    private SmithyBlocks() {}

    /**
     * Attaches the four deferred registers first, then hands the mod bus to the other smithy
     * classes that take one. Smithing and ForgeModifierEffects register without a bus argument.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        EFFECTS.register(modBus);
        SmithAttachments.register(modBus);
        ForgePlanPayloads.register(modBus);
        ForgeBookPayload.register(modBus);
        // The listener goes on NeoForge.EVENT_BUS rather than modBus because RegisterCommandsEvent
        // is posted on the game bus. The dispatcher is passed to SmithCommand each time that event
        // fires.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
                SmithCommand.register(e.getDispatcher()));
        ForgePart.register(modBus);
        ForgeGauge.register(modBus);
        Smithing.register();
        ForgeModifierEffects.register();
    }
}
