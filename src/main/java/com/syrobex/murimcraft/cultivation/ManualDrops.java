package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.body.BodyManual;
import com.syrobex.murimcraft.body.SectBranch;
import com.syrobex.murimcraft.data.ArtManual;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.WeaponManual;
import com.syrobex.murimcraft.data.WeaponPath;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.item.ManualItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Manual books dropped by named NPCs, won in duels and handed out as festival prizes.
 * Every roll here is {@code < threshold}, so a zero chance never drops.
 */
public final class ManualDrops {
    private ManualDrops() {}

    /** Chance of each kind of book dropping from a named NPC. */
    public static final float NAMED = 0.1F;

    /** Chance of a common treatise after a won duel. */
    public static final float DUEL_TREATISE = 0.25F;

    /** Chance of the rival's art after a won duel against a rival school. */
    public static final float DUEL_ART = 0.08F;

    /** The method given to a festival champion. */
    public static final Identifier CHAMPION_METHOD =
            Identifier.fromNamespaceAndPath("murimcraft", "iron_bone_tempering");

    /**
     * The book for the entity's cultivation method: its explicit manual if it has one, else
     * the method itself when the catalogue lists it as a readable method.
     */
    public static Optional<Identifier> methodBook(LivingEntity e) {
        Identifier id = CultivationMethods.id(e);
        CultivationMethod m = e.level().registryAccess()
                .lookupOrThrow(MurimRegistries.CULTIVATION_METHOD)
                .getValue(ResourceKey.create(MurimRegistries.CULTIVATION_METHOD, id));
        // A method id missing from the registry yields no book, without consulting the catalogue.
        if (m == null) return Optional.empty();
        if (m.manual().isPresent()) return m.manual();
        return ManualCatalog.find(e.level().registryAccess(), id)
                .filter(x -> x.kind() == ManualCatalog.Kind.METHOD)
                .map(ManualCatalog.Entry::id);
    }

    /** The entry art of the entity's sect. */
    public static Optional<Identifier> artBook(LivingEntity e) {
        return CultMerit.sectOf(e).flatMap(s -> ArtManuals.index(e).entryArt(s));
    }

    /**
     * A treatise for the path of the held weapon, or, with none held, for the native path of
     * the entity's sect art.
     */
    public static Optional<Identifier> treatise(LivingEntity e, WeaponPath.Grade grade) {
        Identifier path = WeaponPaths.heldPath(e);
        if (path == null) {
            // The held weapon takes priority. Only with nothing held does it fall back to the
            // native path of the sect's entry art.
            path = artBook(e).map(a -> ArtManuals.index(e).arts().get(a))
                    .map(ArtManual::nativePath).orElse(null);
        }
        return treatise(e.level().registryAccess(), path, grade);
    }

    /** The first school-less treatise, by id, for this path and grade; empty without a path. */
    public static Optional<Identifier> treatise(RegistryAccess access, @Nullable Identifier path,
            WeaponPath.Grade grade) {
        if (path == null) return Optional.empty();
        // Entries are sorted by id, so the pick stays the same whatever the registry order.
        return access.lookupOrThrow(MurimRegistries.WEAPON_MANUAL).entrySet().stream()
                .filter(x -> {
                    WeaponManual m = x.getValue();
                    return m.path().equals(path) && m.grade() == grade && m.school().isEmpty();
                })
                .map(x -> x.getKey().identifier())
                .sorted()
                .findFirst();
    }

    /** The books a named NPC drops: method, art, sect treatise and body manual, each rolled separately. */
    public static List<ItemStack> named(LivingEntity npc, RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        // Each of the four kinds rolls on its own, so a single NPC can drop anywhere from zero to
        // four books.
        if (random.nextFloat() < NAMED) methodBook(npc).map(ManualItem::book).ifPresent(out::add);
        if (random.nextFloat() < NAMED) artBook(npc).map(ManualItem::book).ifPresent(out::add);
        if (random.nextFloat() < NAMED) treatise(npc, WeaponPath.Grade.SECT).map(ManualItem::book).ifPresent(out::add);
        if (random.nextFloat() < NAMED) bodyBook(npc, random).map(ManualItem::book).ifPresent(out::add);
        return out;
    }

    /**
     * A random body manual from the branches of the entity's sect, or, when there are none,
     * from the manuals that belong to no sect.
     */
    public static Optional<Identifier> bodyBook(LivingEntity e, RandomSource random) {
        RegistryAccess access = e.level().registryAccess();
        List<Identifier> pool = new ArrayList<>();
        // Every manual from every branch of the sect goes into the pool. Duplicates stay in, which
        // raises the odds of those manuals.
        CultMerit.sectOf(e).ifPresent(sect -> SectBranch.ofSect(access, sect)
                .forEach(b -> b.getValue().manuals().forEach(s -> pool.add(s.item()))));
        if (pool.isEmpty()) {
            for (Map.Entry<Identifier, BodyManual> m : BodyManual.all(access)) {
                if (m.getValue().sect().isEmpty()) pool.add(m.getKey());
            }
        }
        // With no sect manual and no sect-less manual, nothing is returned, even when the roll
        // succeeded.
        return pool.isEmpty() ? Optional.empty() : Optional.of(pool.get(random.nextInt(pool.size())));
    }

    /** Drops the rolled books at a killed named NPC. */
    public static void namedKilled(ServerLevel level, LivingEntity npc) {
        for (ItemStack book : named(npc, npc.getRandom())) {
            drop(level, npc, book);
        }
    }

    /** Rolls the books for a won duel, announces and gives each to the winner. */
    public static List<ItemStack> duelWon(ServerPlayer p, LivingEntity rival, boolean rivalSchool) {
        RandomSource random = p.getRandom();
        List<ItemStack> out = new ArrayList<>();

        // The art roll is made only against a rival school. The treatise roll uses the common
        // grade.
        if (rivalSchool && random.nextFloat() < DUEL_ART) artBook(rival).map(ManualItem::book).ifPresent(out::add);
        if (random.nextFloat() < DUEL_TREATISE) treatise(rival, WeaponPath.Grade.COMMON).map(ManualItem::book).ifPresent(out::add);

        for (ItemStack book : out) {
            p.sendSystemMessage(Component.translatable("murimcraft.encounter.duel.book",
                    book.getHoverName()).withStyle(ChatFormatting.GOLD));
            // A copy is handed over, so the stacks in the returned list stay unchanged by the
            // inventory insert.
            give(p, book.copy());
        }
        return out;
    }

    /** Gives the champion's method book, unless the player already knows the method. */
    public static void champion(ServerPlayer p) {
        if (MurimAttachments.progress(p).knowsMethod(CHAMPION_METHOD)) return;
        ItemStack book = ManualItem.book(CHAMPION_METHOD);
        p.sendSystemMessage(Component.translatable("murimcraft.festival.champion_book",
                book.getHoverName()).withStyle(ChatFormatting.GOLD));
        give(p, book);
    }

    /** Into the inventory, or dropped at the player's feet if it does not fit. */
    public static void give(ServerPlayer p, ItemStack stack) {
        // Inventory add may take only part of the stack. Whatever remains, if anything, is dropped
        // at the player's feet.
        if (!p.getInventory().add(stack) && !stack.isEmpty()) {
            p.drop(stack, false, Prediction.SERVER_ONLY);
        }
    }

    /** The native weapon path of a sect's entry art, or {@code null} if there is none. */
    public static @Nullable Identifier nativePath(LivingEntity e, Identifier sect) {
        ArtManuals.Index index = ArtManuals.index(e);
        return index.entryArt(sect).map(a -> index.arts().get(a)).map(ArtManual::nativePath)
                .orElse(null);
    }

    private static void drop(ServerLevel level, LivingEntity at, ItemStack stack) {
        ItemEntity item = new ItemEntity(level, at.getX(), at.getY() + 0.5, at.getZ(), stack);
        // Uses the normal pickup delay, so the NPC's killer cannot grab the book on the same tick.
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }
}
