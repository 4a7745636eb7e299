/*
 * Registers three rare ores, a meteor heart block, their block items, the raw metals, ingots,
 * nuggets and the meteor core, two element data components and a meteor crater structure type and
 * piece, then hooks the game event listeners used below. When a mob whose type carries a
 * beast-element tag dies, its unmarked beast cores are stamped with that element. Tooltips read
 * that element back, and feeding a core to a lit hearth turns it into timed spirit fire of that
 * element. Melee hits made with a forge-graded main-hand item resolve the item's forge material
 * and apply its trait: an armor cut or realm bonus before damage, and slowness after it. register
 * must attach the deferred registers to the mod bus before any holder's get() can resolve.
 */
package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.fire.FireElement;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.world.BeastCore;
import com.syrobex.murimcraft.world.BeastCoreItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Rare forging metals (cold iron, black iron, meteoric iron), beast core
 * elements, the spirit-fed smithing hearth and the combat traits of forged
 * materials.
 */
public final class RareMetals {
    /**
     * Each deferred register holds entries only until register hands it to the mod bus, and every
     * holder declared below resolves only after that has happened.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("murimcraft");
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(
                    net.minecraft.core.registries.Registries.DATA_COMPONENT_TYPE, "murimcraft");
    private static final DeferredRegister<net.minecraft.world.level.levelgen.structure.StructureType<?>> TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "murimcraft");
    private static final DeferredRegister<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "murimcraft");

    public static final float SPIRIT_HEAT = 80;

    // ── blocks ──────────────────────────────────────────────
    public static final DeferredBlock<Block> COLD_IRON_ORE = BLOCKS.registerSimpleBlock("cold_iron_ore",
            p -> p.mapColor(MapColor.DEEPSLATE).strength(5f, 6f).sound(SoundType.DEEPSLATE)
                    .requiresCorrectToolForDrops());
    /**
     * Black iron ore is a little softer to mine than cold iron ore, at hardness 4 against 5, with
     * the same blast resistance of 6.
     */
    public static final DeferredBlock<Block> BLACK_IRON_ORE = BLOCKS.registerSimpleBlock("black_iron_ore",
            p -> p.mapColor(MapColor.COLOR_BLACK).strength(4f, 6f).sound(SoundType.BASALT)
                    .requiresCorrectToolForDrops());
    /**
     * Meteorite is the hardest of the plain ores, at hardness 6 and blast resistance 9. It still
     * falls far short of the heart's 25 and 1200.
     */
    public static final DeferredBlock<Block> METEORITE = BLOCKS.registerSimpleBlock("meteorite",
            p -> p.mapColor(MapColor.COLOR_BLACK).strength(6f, 9f).sound(SoundType.ANCIENT_DEBRIS)
                    .requiresCorrectToolForDrops());
    /** The meteor's glowing core block: very hard and blast resistant. */
    public static final DeferredBlock<Block> METEOR_HEART = BLOCKS.registerSimpleBlock("meteor_heart",
            p -> p.mapColor(MapColor.COLOR_ORANGE).strength(25f, 1200f).sound(SoundType.ANCIENT_DEBRIS)
                    .requiresCorrectToolForDrops().lightLevel(s -> 9));

    /**
     * Each block item takes its block's registry name. Only the meteor heart item adds a rarity,
     * RARE.
     */
    public static final DeferredItem<?> COLD_IRON_ORE_ITEM = ITEMS.registerSimpleBlockItem(COLD_IRON_ORE);
    public static final DeferredItem<?> BLACK_IRON_ORE_ITEM = ITEMS.registerSimpleBlockItem(BLACK_IRON_ORE);
    public static final DeferredItem<?> METEORITE_ITEM = ITEMS.registerSimpleBlockItem(METEORITE);
    public static final DeferredItem<?> METEOR_HEART_ITEM = ITEMS.registerSimpleBlockItem(METEOR_HEART,
            p -> p.rarity(net.minecraft.world.item.Rarity.RARE));

    // ── raw / ingots / nuggets ──────────────────────────────
    public static final DeferredItem<Item> RAW_COLD_IRON = ITEMS.registerSimpleItem("raw_cold_iron");
    public static final DeferredItem<Item> COLD_IRON_INGOT = ITEMS.registerSimpleItem("cold_iron_ingot",
            p -> p.rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> RAW_BLACK_IRON = ITEMS.registerSimpleItem("raw_black_iron");
    public static final DeferredItem<Item> BLACK_IRON_INGOT = ITEMS.registerSimpleItem("black_iron_ingot",
            p -> p.rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> RAW_METEORIC_IRON = ITEMS.registerSimpleItem("raw_meteoric_iron");
    public static final DeferredItem<Item> METEORIC_IRON_INGOT = ITEMS.registerSimpleItem("meteoric_iron_ingot",
            p -> p.rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> COLD_IRON_NUGGET = ITEMS.registerSimpleItem("cold_iron_nugget",
            p -> p.rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> BLACK_IRON_NUGGET = ITEMS.registerSimpleItem("black_iron_nugget",
            p -> p.rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> METEORIC_IRON_NUGGET = ITEMS.registerSimpleItem("meteoric_iron_nugget",
            p -> p.rarity(Rarity.UNCOMMON));

    /**
     * Myriad cold iron and its nugget are the only EPIC metal items here. The plain ingots and
     * nuggets are UNCOMMON and the raw metals keep the default rarity.
     */
    public static final DeferredItem<Item> MYRIAD_COLD_IRON = ITEMS.registerSimpleItem("myriad_cold_iron",
            p -> p.rarity(Rarity.EPIC));
    public static final DeferredItem<Item> MYRIAD_COLD_IRON_NUGGET = ITEMS.registerSimpleItem("myriad_cold_iron_nugget",
            p -> p.rarity(Rarity.EPIC));

    /**
     * Unlike the metals, meteor cores stack only to 16.
     */
    public static final DeferredItem<Item> METEOR_CORE = ITEMS.registerSimpleItem("meteor_core",
            p -> p.rarity(Rarity.EPIC).stacksTo(16));

    // ── data components ─────────────────────────────────────
    /** A beast core's element, pressed in when the core drops. */
    public static final DeferredHolder<net.minecraft.core.component.DataComponentType<?>,
            net.minecraft.core.component.DataComponentType<ElementTable.Element>> CORE_ELEMENT =
            COMPONENTS.registerComponentType("core_element",
                    b -> b.persistent(ElementTable.Element.CODEC)
                            .networkSynchronized(ByteBufCodecs.idMapper(n -> ElementTable.Element.values()[n], ElementTable.Element::ordinal)));
    /** The element affinity of a forged item, shown in its tooltip. */
    public static final DeferredHolder<net.minecraft.core.component.DataComponentType<?>,
            net.minecraft.core.component.DataComponentType<ElementTable.Element>> FORGE_AFFINITY =
            COMPONENTS.registerComponentType("forge_affinity",
                    b -> b.persistent(ElementTable.Element.CODEC)
                            .networkSynchronized(ByteBufCodecs.idMapper(n -> ElementTable.Element.values()[n], ElementTable.Element::ordinal)));

    // ── meteor crater structure ─────────────────────────────
    public static final DeferredHolder<net.minecraft.world.level.levelgen.structure.StructureType<?>,
            net.minecraft.world.level.levelgen.structure.StructureType<CraterStructure>> CRATER =
            TYPES.register("meteor_crater", () -> () -> CraterStructure.CODEC);
    /**
     * The piece type rebuilds a CraterPiece from its saved tag alone and ignores the context
     * argument.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType,
            net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType> CRATER_PIECE =
            PIECES.register("meteor_crater", () -> (ctx, tag) -> new CraterPiece(tag));

    /** Beast-element entity tags — data decides which mobs bear an element. */
    private static TagKey<EntityType<?>> beastTag(ElementTable.Element e) {
        // Builds the tag id from the lowercased element name, so FIRE maps to
        // murimcraft:beast_element/fire. The ROOT locale keeps the lowercasing the same under any
        // system language.
        return TagKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("murimcraft",
                        "beast_element/" + e.name().toLowerCase(java.util.Locale.ROOT)));
    }

    private RareMetals() {
    }

    /**
     * Registries go on the mod bus, while the gameplay listeners go on the global NeoForge bus.
     * Drops and tooltips listen at LOW priority, so they see the drops and tooltip lines that
     * normal-priority listeners have already added.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
        TYPES.register(modBus);
        PIECES.register(modBus);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, RareMetals::onDrops);
        NeoForge.EVENT_BUS.addListener(RareMetals::onIncoming);
        NeoForge.EVENT_BUS.addListener(RareMetals::onDamaged);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, RareMetals::onTooltip);
        ForgeRefining.register();
    }

    // ── element ↔ core ──────────────────────────────────────

    /** The element a mob bears, if data says it bears one. */
    public static Optional<ElementTable.Element> beastElement(EntityType<?> type) {
        // Elements are tested in their declared order and the first matching tag wins. A mob type
        // tagged under two elements therefore always reports the earlier one.
        for (ElementTable.Element e : ElementTable.Element.values()) {
            if (type.builtInRegistryHolder().is(beastTag(e)))
                return Optional.of(e);
        }
        return Optional.empty();
    }

    public static Optional<ElementTable.Element> coreElement(ItemStack core) {
        // Empty when the stack has no element component, which covers unmarked cores and any item
        // that is not a core.
        return Optional.ofNullable(core.get(CORE_ELEMENT.get()));
    }

    /** Creative tab helper: one core per realm 0–9, elements cycled in order. */
    public static List<ItemStack> creativeCores() {
        List<ItemStack> out = new ArrayList<>();
        ElementTable.Element[] elements = ElementTable.Element.values();
        // Realm r gets elements[r mod count]. With N elements, realm N wraps back to the first
        // element, so ten cores cycle through the list.
        for (int realm = 0; realm < 10; realm++) {
            ItemStack core = BeastCore.stack(realm);
            core.set(CORE_ELEMENT.get(), elements[Math.floorMod(realm, elements.length)]);
            out.add(core);
        }
        return out;
    }

    /** Stamps the beast's element onto any unmarked beast core it drops.
     *  Runs late so other listeners have already added their drops. */
    private static void onDrops(LivingDropsEvent event) {
        // Only Mob entities count, so players and other non-mob living entities never get their
        // drops stamped. Nothing happens on the client side.
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide()) return;
        Optional<ElementTable.Element> element = beastElement(mob.getType());
        if (element.isEmpty()) return;
        for (ItemEntity drop : event.getDrops()) {
            ItemStack s = drop.getItem();
            // A core that already carries an element keeps it. Only beast core stacks that lack
            // the component are stamped.
            if (s.is(MurimItems.BEAST_CORE.get()) && !s.has(CORE_ELEMENT.get()))
                s.set(CORE_ELEMENT.get(), element.get());
        }
    }

    // ── refining settings ───────────────────────────────────

    public static ForgeRules.Refining refining(RegistryAccess access) {
        // When no forge rules are available, the default refining settings are used instead.
        ForgeRules r = ForgeGrades.rules(access);
        return r == null ? ForgeRules.Refining.DEFAULT : r.refining();
    }

    // ── the hearth: feed the spirit ─────────────────────────

    /** Feeds a beast core into a lit hearth; spirit time scales with the core's
     *  quality and the spirit takes the core's element. */
    static InteractionResult feedHearth(SmithingHearthBlockEntity h, ServerLevel server,
                                        ServerPlayer p, ItemStack core) {
        // An unlit hearth still reports SUCCESS, so the click is consumed and only a hint is
        // shown. The core is not spent.
        if (!h.lit()) {
            p.sendOverlayMessage(Component.translatable("murimcraft.smithy.spirit.light_first"));
            return InteractionResult.SUCCESS;
        }
        // The base spirit time is scaled by one plus the core's quality, and negative quality is
        // clamped to zero so the multiplier is never below 1. With 600 base ticks and quality 2,
        // the hearth gets 1800 ticks.
        int ticks = refining(server.registryAccess()).spiritTicks() * (1 + Math.max(0, BeastCoreItem.quality(core)));
        FireElement element = FireElement.of(coreElement(core));
        h.feedSpirit(server, ticks, element);
        // Players with infinite materials keep the core. Everyone else loses exactly one from the
        // held stack.
        if (!p.hasInfiniteMaterials()) core.shrink(1);
        spiritBurst(server, h.getBlockPos(), element);
        // Integer division turns ticks into whole seconds, so 1800 ticks shows as 90.
        p.sendOverlayMessage(Component.translatable("murimcraft.smithy.spirit.fed", ticks / 20));
        return InteractionResult.SUCCESS;
    }

    /** A sneaking fire cultivator of realm 5 or higher can kindle a fire spirit
     *  with 3% of their inner qi. Returns whether the interaction was handled. */
    static boolean qiLightHearth(SmithingHearthBlockEntity h, ServerLevel server, ServerPlayer p) {
        // Returning false when not sneaking lets the caller handle the click some other way.
        // Returning true means the click was used up, even if nothing was lit.
        if (!p.isShiftKeyDown()) return false;
        Cultivation c = MurimAttachments.get(p);
        boolean fire = CombatDamage.element(CombatDamage.elements(server), p)
                .filter(e -> e == ElementTable.Element.FIRE).isPresent();
        // Three things are checked before any qi is touched: a realm below 5, a non-fire element,
        // or an active deviation each hand the click back unhandled.
        if (c.realm() < 5 || !fire || c.deviating(server.getGameTime())) return false;
        // The cost is 3% of inner qi, not of current qi. An inner qi of 1000 costs 30.
        float cost = c.innerQi() * 0.03f;
        // The circulation check comes before the qi check. A failed check still counts as handled,
        // so no other use of the click follows.
        if (!Circulation.require(p, Circulation.Use.HEARTH)) return true;
        // A cost of zero or less happens when inner qi is not positive. That case is refused with
        // the same empty-qi message as too little current qi.
        if (c.qi() < cost || cost <= 0) {
            p.sendOverlayMessage(Component.translatable("murimcraft.brazier.qi_empty"));
            return true;
        }
        // Qi is deducted through the attachment update, using the value current at update time.
        MurimAttachments.update(p, x -> x.withQi(x.qi() - cost));
        // Qi-kindled spirit always burns for a fixed 2400 ticks of plain fire. That is shown as
        // 120 seconds.
        h.feedSpirit(server, 2400, FireElement.FIRE);
        spiritBurst(server, h.getBlockPos(), FireElement.FIRE);
        p.sendOverlayMessage(Component.translatable("murimcraft.smithy.spirit.qi_lit", 2400 / 20));
        return true;
    }

    // ── spirit effects: particles and sound ─────────────────

    /** A burst of element-colored particles, flame and sounds when the spirit is fed. */
    static void spiritBurst(ServerLevel level, BlockPos pos, FireElement element) {
        // The burst is centred on the block's horizontal middle, just below its top face.
        double cx = pos.getX() + 0.5, cy = pos.getY() + 0.9, cz = pos.getZ() + 0.5;
        // OR-ing in 0xFF000000 forces full alpha on the element's RGB color, as the ARGB particle
        // color expects.
        level.sendParticles(ColorParticleOption.create(
                        ParticleTypes.ENTITY_EFFECT, 0xFF000000 | element.color),
                cx, cy + 0.4, cz, 30, 0.35, 0.6, 0.35, 0.06);
        level.sendParticles(new DustParticleOptions(element.color, 1.8f),
                cx, cy, cz, 24, 0.3, 0.15, 0.3, 0.04);
        level.sendParticles(spiritFlameParticle(element),
                cx, cy, cz, 16, 0.2, 0.1, 0.2, 0.05);
        // A null player means both sounds are sent to every nearby listener, including the player
        // who fed the hearth.
        level.playSound(null, pos, SoundEvents.BLAZE_SHOOT, SoundSource.BLOCKS, 0.7f, 0.7f);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 0.9f, 0.8f);
    }

    /** Soul fire for water and metal spirits, plain flame otherwise. */
    private static SimpleParticleType spiritFlameParticle(FireElement element) {
        // Water and metal spirits use soul fire flames. Every other element uses the ordinary
        // flame particle.
        return element == FireElement.WATER || element == FireElement.METAL
                ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME;
    }

    /** Client-side ambient particles and sound for a spirit-fed hearth. */
    public static void spiritFlame(Level level, BlockPos pos, FireElement element,
                                   RandomSource rng) {
        // Each call spawns two rising dust motes and three ring particles. There is also a 1 in 2
        // chance of a flame, a 1 in 4 chance of an end rod, and a 1 in 30 chance of the fire
        // sound, so the caller is expected to invoke it repeatedly.
        int color = element.color;
        double cx = pos.getX() + 0.5, cy = pos.getY() + 0.78, cz = pos.getZ() + 0.5;
        for (int i = 0; i < 2; i++) {
            double ox = (rng.nextDouble() - 0.5) * 0.5, oz = (rng.nextDouble() - 0.5) * 0.5;
            level.addParticle(new DustParticleOptions(color, 1.4f),
                    cx + ox, cy + rng.nextDouble() * 0.25, cz + oz, 0, 0.07, 0);
        }
        if (rng.nextInt(2) == 0) {
            level.addParticle(spiritFlameParticle(element), cx + (rng.nextDouble() - 0.5) * 0.4,
                    cy + 0.05, cz + (rng.nextDouble() - 0.5) * 0.4, 0, 0.045, 0);
        }
        // The orbiting ring: the spirit circles the hearth, color riding its element.
        double a = (level.getGameTime() % 50) / 50.0 * Math.PI * 2;
        // The ring angle makes a full turn every 50 game ticks, and the three particles sit 120
        // degrees apart at radius 0.62. At game time 25, for example, they appear at π, π+2π/3 and
        // π+4π/3 radians.
        for (int k = 0; k < 3; k++) {
            double ang = a + k * Math.PI * 2 / 3;
            level.addParticle(ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, 0xFF000000 | color),
                    cx + Math.cos(ang) * 0.62, cy + rng.nextDouble() * 0.9, cz + Math.sin(ang) * 0.62,
                    0, 0.05, 0);
        }
        if (rng.nextInt(4) == 0) {
            level.addParticle(ParticleTypes.END_ROD,
                    cx + (rng.nextDouble() - 0.5) * 0.3, cy + 0.6, cz + (rng.nextDouble() - 0.5) * 0.3,
                    0, 0.03, 0);
        }
        // playLocalSound only plays on the calling client and sends nothing to other players.
        if (rng.nextInt(30) == 0) {
            level.playLocalSound(pos, SoundEvents.FIRE_AMBIENT, SoundSource.BLOCKS,
                    0.7f, 1.3f, false);
        }
    }

    // ── material traits ─────────────────────────────────────

    /** The forge material named in the item's forge grade, if any. */
    public static @Nullable ForgeMaterial metal(RegistryAccess access, ItemStack stack) {
        // An item without a forge grade, with an empty material string, or with a material that
        // does not parse as an identifier yields null. Any other material goes through
        // Smithing.material.
        ForgeGrade g = stack.get(MurimItems.FORGE_GRADE.get());
        if (g == null || g.material().isEmpty()) return null;
        Identifier id = Identifier.tryParse(g.material());
        return id == null ? null : Smithing.material(access, id);
    }

    /** Applies a material trait's permanent item changes at forge time. */
    static void bake(ItemStack out, @Nullable ForgeMaterial m) {
        // Only the heavy and qi_breaker trait ids change the item. Every other id, the frost
        // traits included, leaves the stack untouched here.
        if (m == null) return;
        // Heavy merges +0.5 attack knockback for the main hand into whatever attribute modifiers
        // the item already has, starting from an empty set when it has none.
        switch (m.trait().id()) {
            // Heavy metal adds main-hand knockback.
            case "heavy" -> out.set(DataComponents.ATTRIBUTE_MODIFIERS,
                    out.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY)
                            .withModifierAdded(Attributes.ATTACK_KNOCKBACK,
                                    new AttributeModifier(
                                            Identifier.fromNamespaceAndPath("murimcraft", "forge/heavy_metal"),
                                            0.5, AttributeModifier.Operation.ADD_VALUE),
                                    EquipmentSlotGroup.MAINHAND));
            // Forcing the glint override to false hides the enchantment shimmer, even on enchanted
            // items.
            case "qi_breaker" -> out.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false);
            // Frost traits act on each hit in onDamaged.
            default -> { }
        }
    }

    /**
     * An attacker only counts when the damage's source entity is also its direct entity, so
     * projectile hits, whose direct entity is the projectile, are excluded. The main-hand item
     * must also carry a forge grade.
     */
    private static @Nullable LivingEntity melee(DamageSource source) {
        if (!(source.getEntity() instanceof LivingEntity attacker) || source.getDirectEntity() != attacker)
            return null;
        return attacker.getMainHandItem().has(MurimItems.FORGE_GRADE.get()) ? attacker : null;
    }

    private static void onIncoming(LivingIncomingDamageEvent event) {
        LivingEntity attacker = melee(event.getSource());
        // The attacker is checked first, so the level is only read when a qualifying melee hit is
        // found. Traits apply on the server only.
        if (attacker == null || event.getEntity().level().isClientSide()) return;
        ForgeMaterial m = metal(attacker.level().registryAccess(), attacker.getMainHandItem());
        if (m == null) return;
        float amount = m.trait().amount();
        // Trait amounts are fractions. For heavy, an amount of 0.25 scales an 8-point armor
        // reduction down to 6. For qi_breaker, an amount of 0.2 turns a 10-damage hit into 12, but
        // only against targets of realm 1 or higher.
        switch (m.trait().id()) {
            // Heavy cuts the target's armor reduction by the trait amount.
            case "heavy" -> event.addReductionModifier(DamageContainer.Reduction.ARMOR,
                    (container, reduction) -> reduction * (1f - amount));
            // Extra damage against targets of realm 1 or higher.
            case "qi_breaker" -> {
                if (CombatDamage.realm(event.getEntity()) >= 1)
                    event.setAmount(event.getAmount() * (1f + amount));
            }
            default -> { }
        }
    }

    /** Frost traits slow the target once damage has landed; the trait amount
     *  sets the duration in seconds and frost_deep slows harder. */
    private static void onDamaged(LivingDamageEvent.Post event) {
        LivingEntity attacker = melee(event.getSource());
        // Hits that inflicted no damage, for example because they were fully blocked or absorbed,
        // apply no frost.
        if (attacker == null || event.getEntity().level().isClientSide() || event.getInflictedDamage() <= 0) return;
        ForgeMaterial m = metal(attacker.level().registryAccess(), attacker.getMainHandItem());
        // Any trait id that begins with "frost" qualifies, not only the two named variants.
        if (m == null || !m.trait().id().startsWith("frost")) return;
        LivingEntity target = event.getEntity();
        // frost_deep uses amplifier 1, which is Slowness II. Every other frost trait gives
        // Slowness I.
        int amplifier = m.trait().id().equals("frost_deep") ? 1 : 0;
        // Duration is the trait amount in seconds turned into ticks and rounded, with a floor of 1
        // tick. An amount of 1.5 gives 30 ticks, while 0.01 rounds to 0 and is raised to 1.
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                Math.max(1, Math.round(m.trait().amount() * 20)), amplifier), attacker);
        // Snowflakes are spawned around the upper part of the target, spread in proportion to its
        // hitbox.
        if (target.level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.SNOWFLAKE, target.getX(), target.getY() + target.getBbHeight() * 0.6,
                    target.getZ(), 8, target.getBbWidth() * 0.35, target.getBbHeight() * 0.25,
                    target.getBbWidth() * 0.35, 0.02);
        }
    }

    // ── cracked inscriptions ────────────────────────────────

    /** Removes every inscription whose drawback or effect is "cracks", undoing
     *  its baked changes, and tells the player which one broke. */
    public static void crackInscriptions(ServerPlayer p, ItemStack stack) {
        // Items with no inscription list, or an empty one, are left alone without a message.
        List<Identifier> ids = stack.get(MurimItems.FORGE_MODIFIERS.get());
        if (ids == null || ids.isEmpty()) return;
        Registry<ForgeModifier> reg = Smithing.modifiers(p.registryAccess());
        List<Identifier> keep = new ArrayList<>(), cracked = new ArrayList<>();
        for (Identifier id : ids) {
            ForgeModifier m = reg.getValue(id);
            // Ids that no longer resolve in the registry cannot be checked for "cracks", so they
            // are always kept.
            boolean cracks = m != null && ("cracks".equals(m.drawback().id())
                    || "cracks".equals(m.effect().id()));
            (cracks ? cracked : keep).add(id);
        }
        // If nothing cracked, the stack stays unchanged and the player hears nothing.
        if (cracked.isEmpty()) return;
        // Each cracked inscription is unbaked before the list is rewritten, so its baked changes
        // are reversed while it is still recorded on the stack.
        for (Identifier id : cracked)
            ForgeRefining.unbake(p.registryAccess(), stack, id, reg.getValue(id));
        // An empty remaining list removes the component entirely instead of storing an empty list.
        if (keep.isEmpty()) stack.remove(MurimItems.FORGE_MODIFIERS.get());
        else stack.set(MurimItems.FORGE_MODIFIERS.get(), List.copyOf(keep));
        // Only the first cracked inscription is named, even when several broke at once.
        p.sendSystemMessage(Component.translatable("murimcraft.forge.inscription_cracked",
                Smithing.modifierName(cracked.getFirst())).withStyle(net.minecraft.ChatFormatting.RED));
        p.level().playSound(null, p.blockPosition(),
                net.minecraft.sounds.SoundEvents.GLASS_BREAK, net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.4f);
    }

    /** Consume one of a real item, or explain what's missing (creative pays). */
    static boolean takeCollect(ServerPlayer p, Identifier item) {
        // Creative players pass without anything being consumed. Otherwise the slots are scanned
        // in index order and the first matching stack loses one item.
        Item it = BuiltInRegistries.ITEM.getValue(item);
        if (p.hasInfiniteMaterials()) return true;
        net.minecraft.world.entity.player.Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(it)) {
                s.shrink(1);
                return true;
            }
        }
        // The missing item is named through a fresh stack's hover name, so the message works even
        // when the player holds none of it.
        p.sendSystemMessage(Component.translatable("murimcraft.forge.order.need_collect",
                new ItemStack(it).getHoverName()));
        return false;
    }

    // ── tooltips ────────────────────────────────────────────

    private static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        List<Component> lines = event.getToolTip();
        Optional<ElementTable.Element> core = coreElement(stack);
        // The element line is inserted at index min(2, size), right under the first two lines. A
        // one-line tooltip gets it at index 1, directly after the name.
        if (core.isPresent())
            lines.add(Math.min(2, lines.size()), Component.translatable(
                            "murimcraft.beast_core.element", elementName(core.get()))
                    .withStyle(ChatFormatting.GOLD));
        ElementTable.Element affinity = stack.get(FORGE_AFFINITY.get());
        // The affinity line is appended at the end, after any lines added earlier.
        if (affinity != null)
            lines.add(Component.translatable("murimcraft.forge.tooltip.affinity", elementName(affinity))
                    .withStyle(ChatFormatting.AQUA));
        Player player = event.getEntity();
        // Without a player there is no registry access to resolve the material, so no trait line
        // is added.
        if (player == null) return;
        ForgeMaterial m = metal(player.registryAccess(), stack);
        // The none and fold_durability traits get no line. Every other trait shows the key
        // murimcraft.forge.trait followed by the trait id.
        if (m != null && !"none".equals(m.trait().id()) && !"fold_durability".equals(m.trait().id()))
            lines.add(Component.translatable("murimcraft.forge.trait." + m.trait().id())
                    .withStyle(ChatFormatting.DARK_AQUA));
    }

    /**
     * The translation key uses the lowercased element name, so FIRE becomes
     * element.murimcraft.fire.
     */
    public static net.minecraft.network.chat.Component elementName(ElementTable.Element e) {
        return net.minecraft.network.chat.Component.translatable("element.murimcraft."
                + e.name().toLowerCase(java.util.Locale.ROOT));
    }
}
