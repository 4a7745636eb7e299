package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.forge.artifact.ArtifactLegends;
import com.syrobex.murimcraft.forge.artifact.ArtifactProperties;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.npc.EssentialCatalog;
import com.syrobex.murimcraft.npc.NpcStanding;
import com.syrobex.murimcraft.npc.NpcTier;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.world.MobRealm;
import com.syrobex.murimcraft.world.WorldContent;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import org.jspecify.annotations.Nullable;

/**
 * The grade runtime — everything that touches the world about how well a
 * tool is forged. The math it asks for (durability factor, damage, strain)
 * lives in {@link ForgeRules}; this class wires it in: stamping a grade onto a
 * stack, reading the grade/effective-grade/held-grade back off it, cracking
 * rare-metal inscriptions and wearing the blade on over-channelled arts, and
 * grading what NPCs drop.
 *
 * <p>All the tuning is the default ruleset resource, so balance is data, and
 * the forging effects stay off when no ruleset is loaded.
 */
public final class ForgeGrades {
    /**
     * What counts as "a tool" for the forging system. Grade components, drop
     * grading and strain track exactly this set.
     */
    public static final TagKey<Item> FORGEABLE =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("murimcraft", "forgeable"));

    /** The default ruleset entry. */
    public static final ResourceKey<ForgeRules> DEFAULT = ResourceKey.create(MurimRegistries.FORGE_RULES,
            Identifier.fromNamespaceAndPath("murimcraft", "default"));

    private ForgeGrades() {
    }

    /** Subscribes the drop-grading pass — worlds without a ruleset skip it. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(ForgeGrades::onDrops);
    }

    /**
     * The loaded ruleset — {@code null} when the pack ships none. Resolved
     * through the dynamic registry, so datapack overrides apply.
     */
    @Nullable
    public static ForgeRules rules(RegistryAccess access) {
        return access.lookupOrThrow(MurimRegistries.FORGE_RULES).getValue(DEFAULT);
    }

    /** A stack's own grade; unforged stacks are {@link ForgeGrade#PLAIN}. */
    public static ForgeGrade of(ItemStack stack) {
        ForgeGrade found = stack.get(MurimItems.FORGE_GRADE.get());
        return found == null ? ForgeGrade.PLAIN : found;
    }

    /**
     * Stamps a grade and applies its durability consequence: the item's base
     * max damage is scaled by the ruleset's factor, and a factor of zero or
     * less makes the tool unbreakable. Without a ruleset or a damageable base
     * only the grade is stamped. Returns the stack for builder-style use.
     */
    public static ItemStack apply(RegistryAccess access, ItemStack stack, ForgeGrade grade) {
        stack.set(MurimItems.FORGE_GRADE.get(), grade);
        ForgeRules rules = rules(access);
        // The base is read from the item's default components, not the stack, so repeated stamping
        // never compounds the previous scaling.
        Integer base = stack.getItem().components().get(DataComponents.MAX_DAMAGE);
        // The grade stays stamped even here, so a stack can carry a grade while keeping its base
        // durability.
        if (rules == null || base == null) return stack;
        float factor = rules.durability(grade);
        if (factor <= 0f) {
            stack.set(DataComponents.UNBREAKABLE, Unit.INSTANCE);
        } else {
            // A grade change also lifts the unbreakability of the previous one.
            stack.remove(DataComponents.UNBREAKABLE);
            // Max damage is at least 1: base 250 with factor 0.002 rounds to 1 rather than 0,
            // keeping the item damageable.
            stack.set(DataComponents.MAX_DAMAGE, Math.max(1, Math.round(base * factor)));
        }
        return stack;
    }

    /**
     * The grade that answers in this hand: plain when the binding refuses the
     * holder, a fixed grade when the artifact refuses or the legend rejects
     * them, otherwise the recorded one.
     */
    public static ForgeGrade effective(LivingEntity holder, ItemStack stack) {
        // Order matters: a refused binding wins over artifact and legend checks, always yielding
        // PLAIN.
        if (!Binding.answers(holder, stack)) {
            return ForgeGrade.PLAIN;
        }
        if (ArtifactProperties.refuses(holder, stack)) {
            return ForgeGrade.of(ForgeGrade.Grade.TREASURE, ForgeGrade.Quality.HIGH);
        }
        if (ArtifactLegends.rejects(holder, stack)) {
            return ForgeGrade.of(ForgeGrade.Grade.COMMON, ForgeGrade.Quality.MID);
        }
        return of(stack);
    }

    /**
     * The grade in hand — {@link #effective}, raised for mobs to the grade
     * their standing carries when that is higher. {@code null} for
     * non-forgeable hands — the combat layers then stay out of the way.
     */
    @Nullable
    public static ForgeGrade held(LivingEntity entity) {
        ItemStack stack = entity.getMainHandItem();
        if (!stack.is(FORGEABLE)) return null;
        ForgeGrade own = effective(entity, stack);
        // Players keep their own effective grade; only Mob entities are lifted, and other living
        // entities fall through to their own.
        if (!(entity instanceof Player)) {
            // Mobs fight at least at their standing's grade, whatever the
            // drop table rolled.
            if (entity instanceof Mob mob) {
                ForgeRules rules = rules(entity.level().registryAccess());
                if (rules == null) return own;
                ForgeGrade.Grade tier = npcGrade(rules.npc(), mob);
                // The raise compares grades only; a lifted mob gets MID quality, while an equal or
                // higher own grade keeps its recorded quality.
                return tier.ordinal() > own.grade().ordinal()
                        ? ForgeGrade.of(tier, ForgeGrade.Quality.MID) : own;
            }
        }
        return own;
    }

    /** The damage multiplier, read off the held grade; non-forgeable hands and
     * no-ruleset worlds get a neutral 1. */
    public static float damage(LivingEntity entity) {
        ForgeGrade g = held(entity);
        // The ruleset is fetched only for forgeable hands, since a null grade already means a
        // neutral multiplier.
        ForgeRules rules = g == null ? null : rules(entity.level().registryAccess());
        return rules == null ? 1f : rules.damage(g);
    }

    /** The grade of an NPC's equipment — sect masters and masters above named
     * essentials, elite or ordinary mobs by realm — read off the ruleset's
     * NPC gear table. */
    public static ForgeGrade.Grade npcGrade(ForgeRules.NpcGear gear, Mob mob) {
        NpcStanding standing = NpcTiers.standing(mob);
        // Essentials that the catalog cannot resolve use the named entry rather than the sect
        // master entry.
        if (standing != null && standing.tier() == NpcTier.ESSENTIAL) {
            EssentialCatalog def = EssentialCatalog.resolve(standing.identity());
            return def != null && (def.kind() == EssentialCatalog.Kind.SECT_MASTER || def.master())
                    ? gear.sectMaster()
                    : gear.named();
        }
        MobRealm realm = mob.getExistingDataOrNull(WorldContent.MOB_REALM);
        // Mobs with no realm data count as ordinary, not elite.
        return realm != null && realm.elite() ? gear.elite() : gear.miscellaneous();
    }

    /**
     * Strain from releasing an art at the given stage through the held weapon:
     * the ruleset decides the wear, inscriptions crack, and the blade either
     * takes the wear (and may shatter) or is worn down but kept at one
     * durability. Returns the wear applied (0 when the hand wasn't a damageable
     * forgeable, the player is in creative, or no wear is due).
     */
    public static int release(ServerPlayer player, int stage) {
        ItemStack stack = player.getMainHandItem();
        if (!stack.is(FORGEABLE) || !stack.isDamageableItem()
                || player.getAbilities().instabuild) {
            return 0;
        }
        // Checked before the ruleset lookup so an artifact that ignores strain never reaches the
        // sound, the message or the inscription crack.
        if (ArtifactProperties.noStrain(player, stack)) {
            return 0;
        }
        ForgeRules rules = rules(player.level().registryAccess());
        if (rules == null) return 0;
        ForgeGrade.Grade grade = effective(player, stack).grade();
        int wear = rules.strainWear(grade, stage);
        if (wear <= 0) return 0;

        ServerLevel level = player.level();
        // Inscriptions crack whenever wear is due, on both the shatter and the floor branch,
        // before any durability is taken.
        RareMetals.crackInscriptions(player, stack); // even a blade that holds loses its runes
        // Two or more stages past the grade's capacity is the hard slam.
        boolean hard = stage - rules.capacity(grade) >= 2;
        level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                hard ? SoundEvents.ANVIL_LAND : SoundEvents.ANVIL_USE,
                SoundSource.PLAYERS, hard ? 0.35f : 0.25f, hard ? 0.6f : 1.4f);
        if (rules.shatters(grade)) {
            // This path may destroy the stack, which is why the empty check follows and picks the
            // shattered message.
            stack.hurtAndBreak(wear, player, EquipmentSlot.MAINHAND);
            if (stack.isEmpty()) {
                player.sendSystemMessage(Component.translatable("murimcraft.forge.strain.shattered"), true);
            } else {
                player.sendSystemMessage(Component.translatable(
                        hard ? "murimcraft.forge.strain.hard" : "murimcraft.forge.strain.creak"), true);
            }
        } else {
            // Durability floors, never below 1.
            int left = stack.getMaxDamage() - 1 - stack.getDamageValue();
            // The clamp at zero keeps an already-floored blade from being repaired by a negative
            // step when left is below zero.
            stack.setDamageValue(stack.getDamageValue() + Math.max(0, Math.min(wear, left)));
            player.sendSystemMessage(Component.translatable(
                    left <= wear ? "murimcraft.forge.strain.damaged" : "murimcraft.forge.strain.creak"), true);
        }
        return wear;
    }

    /** Entity-typed helper: strain for the caster's held weapon path stage. */
    public static int release(LivingEntity caster) {
        if (caster instanceof ServerPlayer player) {
            Identifier path = WeaponPaths.heldPath(player);
            // Without a held weapon path no stage exists, so no strain is applied.
            return path == null ? 0 : release(player, WeaponPaths.stage(player, path));
        } else {
            return 0;
        }
    }

    /**
     * Grades ungraded forgeable drops of a dead mob at its gear grade and
     * wears them down to the ruleset's drop durability.
     */
    private static void onDrops(LivingDropsEvent event) {
        // Drops are graded only on the server and only for Mob deaths; players and other entities
        // keep their drops as they are.
        if (!(event.getEntity() instanceof Mob mob)
                || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        ForgeRules rules = rules(level.registryAccess());
        if (rules == null) return;
        for (ItemEntity drop : event.getDrops()) {
            ItemStack stack = drop.getItem();
            // Stacks already carrying a grade are skipped, so a looted forged tool keeps its grade
            // and wear.
            if (!stack.is(FORGEABLE) || stack.has(MurimItems.FORGE_GRADE.get())) {
                continue;
            }
            apply(level.registryAccess(), stack, ForgeGrade.of(npcGrade(rules.npc(),
                    mob), ForgeGrade.Quality.MID));
            if (stack.isDamageableItem()) {
                // Drops come already used, never less worn than they were.
                stack.setDamageValue(Math.max(stack.getDamageValue(), Math.round(stack.getMaxDamage()
                        * (1f - rules.npc().dropDurability()))));
            }
            // The stack is set back on the entity so the changed components take effect on the
            // dropped item.
            drop.setItem(stack);
        }
    }
}
