package com.syrobex.murimcraft.healer;

import com.syrobex.murimcraft.alchemy.PillGrade;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * The registry reads the healer needs: illnesses, treatment cards, and which carried items count.
 */
public final class HealerCatalog {
    private HealerCatalog() {
    }

    /** Resolve an illness id against a server's registry. */
    public static Optional<Illness> illness(RegistryAccess access, Identifier id) {
        Registry<Illness> registry = access.lookupOrThrow(MurimRegistries.ILLNESS);
        return Optional.ofNullable(registry.getValue(ResourceKey.create(MurimRegistries.ILLNESS, id)));
    }

    /** Resolve an illness by its string id; a string that is not a valid id is read as a path in the
     *  {@code murimcraft} namespace. */
    public static Optional<Illness> illness(RegistryAccess access, String path) {
        // A string that fails tryParse falls back to the murimcraft namespace. A string that
        // parses keeps its own namespace, including the default one when it has no colon.
        Identifier id = Identifier.tryParse(path);
        if (id == null) {
            id = Identifier.fromNamespaceAndPath("murimcraft", path);
        }
        return illness(access, id);
    }

    /** A weighted-random illness pick. Illnesses with weight zero or less are never picked. */
    public record Rolled(Identifier id, Illness illness) {
    }

    public static Optional<Rolled> roll(RegistryAccess access, RandomSource random) {
        Registry<Illness> registry = access.lookupOrThrow(MurimRegistries.ILLNESS);
        List<Rolled> pool = new ArrayList<>();
        int total = 0;
        for (Map.Entry<ResourceKey<Illness>, Illness> entry : registry.entrySet()) {
            // Weights of zero or less are left out of both the pool and the total, so they can
            // never be picked.
            if (entry.getValue().weight() <= 0) {
                continue;
            }
            pool.add(new Rolled(entry.getKey().identifier(), entry.getValue()));
            total += entry.getValue().weight();
        }
        if (pool.isEmpty() || total <= 0) {
            return Optional.empty();
        }
        // For example, weights 3 and 1 give a total of 4. Rolls 0 to 2 pick the first illness and
        // roll 3 picks the second.
        int roll = random.nextInt(total);
        for (Rolled rolled : pool) {
            roll -= rolled.illness.weight();
            if (roll < 0) {
                return Optional.of(rolled);
            }
        }
        // This is reached only if the weights changed during the loop. Every roll below total is
        // consumed above.
        return Optional.of(pool.getLast());
    }

    /** An offered card: the card's id, the resolved card, and the grade it plays at (1 for a basic
     *  card, otherwise the best carried grade of its item). */
    public record Offered(Identifier id, TreatmentCard card, int grade) {
        /** The play this offered card makes, at its grade when the card is graded. */
        public TreatmentMath.Play play() {
            // The registry path, without the namespace, is used as the play's id.
            return card.graded() ? card.play(id.getPath(), grade) : card.play(id.getPath());
        }
    }

    /**
     * The cards a healer may play: each card whose mastery requirement is met and whose grade (1 for
     * a basic card, else the best carried grade of its item) reaches its minimum grade. Sorted by
     * card id.
     */
    public static List<Offered> hand(RegistryAccess access, int mastery, List<ItemStack> carried) {
        Registry<TreatmentCard> registry = access.lookupOrThrow(MurimRegistries.TREATMENT_CARD);
        List<Offered> hand = new ArrayList<>();
        for (Map.Entry<ResourceKey<TreatmentCard>, TreatmentCard> entry : registry.entrySet()) {
            TreatmentCard card = entry.getValue();
            if (card.mastery() > mastery) {
                // A card above the healer's mastery is never offered.
                continue;
            }
            // A BASIC card plays at grade 1 without carrying anything. A GRADED card needs a carried
            // copy whose grade meets its minimum; the offered grade is that copy's grade.
            int grade = card.basic() ? 1 : bestCarried(carried, card);
            if (grade >= card.minGrade()) {
                hand.add(new Offered(entry.getKey().identifier(), card, grade));
            }
        }
        // Sorting by the full id string makes the hand order independent of registry iteration
        // order.
        hand.sort(Comparator.comparing(o -> o.id.toString()));
        return hand;
    }

    /**
     * The highest grade carried for {@code card}'s item, or {@code -1} when none is carried.
     */
    public static int bestCarried(List<ItemStack> carried, TreatmentCard card) {
        if (card.item().isEmpty()) {
            // A card with no item can never be admitted by carrying.
            return -1;
        }
        Identifier id = card.item().get();
        int best = -1;
        for (ItemStack stack : carried) {
            // Only exact item-id matches count. Stacks of other items and empty stacks are
            // skipped.
            if (stack.isEmpty() || !id.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
                continue;
            }
            // The result stays -1 when nothing matches, which falls below any minimum grade of 0
            // or more and keeps the card out of the hand.
            best = Math.max(best, PillGrade.of(stack));
        }
        return best;
    }

    /** Whether a stack counts as medical: an empty stack, a throwing needle, a medical note, an
     *  internal-injury pill, or any treatment card's item. */
    public static boolean medical(RegistryAccess access, ItemStack stack) {
        // An empty slot counts as medical, so empty hands or slots pass.
        if (stack.isEmpty()) {
            return true;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // These are matched by path only, so an item with one of these paths in any namespace
        // counts.
        if (id.getPath().equals("throwing_needle") || id.getPath().equals("medical_note")
                || id.getPath().equals("internal_injury_pill")) {
            return true;
        }
        Registry<TreatmentCard> registry = access.lookupOrThrow(MurimRegistries.TREATMENT_CARD);
        for (TreatmentCard card : registry) {
            if (card.item().isPresent() && card.item().get().equals(id)) {
                return true;
            }
        }
        return false;
    }
}
