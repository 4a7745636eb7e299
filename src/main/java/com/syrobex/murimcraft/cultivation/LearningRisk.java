package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.TechniqueBook;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * The risk of deviation when casting a technique from a book that has not been fully
 * understood. Each shortfall removes a share of the chance to come through safely; the
 * shares multiply.
 */
public final class LearningRisk {
    private LearningRisk() {}

    /** Share of safety lost when one realm short. */
    public static final float REALM_ONE = 0.90F;
    /** Share of safety lost when two or more realms short. */
    public static final float REALM_DEEP = 0.99F;

    /** Share of safety lost when the qi is refused. */
    public static final float QI_REFUSED = 0.75F;
    /** Share of safety lost when the qi is only a near fit. */
    public static final float QI_NEAR = 0.25F;

    /** Share of safety lost for a missing weapon. */
    public static final float WEAPON = 0.3F;
    /** Share of safety lost for a missing poison or physique requirement. */
    public static final float BODY = 0.4F;

    /** Share of safety lost for a missing prerequisite. */
    public static final float PREREQUISITE = 0.4F;

    /**
     * Not read here; its use lies with its callers.
     */
    public static final int LOCK_SECONDS = 300;

    /** Books currently offered, keyed by technique; checked before the registry. */
    private static final Map<Identifier, TechniqueBook> OFFERED = new HashMap<>();
    private static @Nullable Float forcedRoll;

    public static void offer(TechniqueBook book) {
        OFFERED.put(book.technique(), book);
    }

    /** Forgets all offered books and any forced roll. */
    public static void clearOffers() {
        OFFERED.clear();
        forcedRoll = null;
    }

    /** Fixes the roll used by {@link #onCast(ServerPlayer, Identifier)}; {@code null} restores random rolls. */
    public static void forceRoll(@Nullable Float roll) {
        forcedRoll = roll;
    }

    /** The chance of deviating, given each shortfall. */
    public static float of(int realmShort, ArtManuals.Fit qi, boolean weapon,
            boolean prerequisite, boolean body) {
        float live = 1F;
        // The shortfalls multiply the survival chance, not the risk. For example, one realm short
        // plus a missing weapon leaves 0.10 * 0.70 = 0.07 survival, which is a 0.93 risk.
        if (realmShort == 1) live *= 1F - REALM_ONE;
        else if (realmShort >= 2) live *= 1F - REALM_DEEP;

        if (qi == ArtManuals.Fit.NEAR) live *= 1F - QI_NEAR;
        else if (qi == ArtManuals.Fit.REFUSED) live *= 1F - QI_REFUSED;

        if (weapon) live *= 1F - WEAPON;
        if (prerequisite) live *= 1F - PREREQUISITE;
        if (body) live *= 1F - BODY;
        // With no shortfall, live stays at 1, so the risk is exactly 0.
        return 1F - live;
    }

    /** A roll kills when it lands below a positive death chance. */
    public static boolean kills(float deathChance, float roll) {
        // A zero chance never kills, even with a roll of 0.
        return deathChance > 0F && roll < deathChance;
    }

    /** Whether the entity has read this technique's book at all. */
    public static boolean studied(LivingEntity entity, Identifier technique) {
        BookStudies.State state = MurimAttachments.books(entity).state(technique);
        return state == BookStudies.State.INCOMPLETE
                || state == BookStudies.State.ADAPTED
                || state == BookStudies.State.UNDERSTOOD;
    }

    /** Whether the entity is using this technique without having understood it. */
    public static boolean forcing(LivingEntity entity, Identifier technique) {
        BookStudies.State state = MurimAttachments.books(entity).state(technique);
        return state == BookStudies.State.INCOMPLETE || state == BookStudies.State.ADAPTED;
    }

    /** The live risk of using {@code book} with what the player has now. */
    public static float prospect(ServerPlayer player, TechniqueBook book) {
        // Being above the book's realm counts as zero shortfall, never a negative one.
        int shortBy = Math.max(0, book.teachings().realm()
                - MurimAttachments.get(player).realm());

        ArtManuals.Fit qi = TechniqueBooks.qiFit(TechniqueBooks.table(player), TechniqueBooks.methodElement(player),
                book.teachings().qi().element(), TechniqueBooks.ownSect(player, book));

        List<TechniqueBooks.Gap> gaps = TechniqueBooks.gaps(player, book);
        return of(shortBy, qi,
                gaps.contains(TechniqueBooks.Gap.WEAPON),
                gaps.contains(TechniqueBooks.Gap.PREREQUISITE),
                gaps.contains(TechniqueBooks.Gap.POISON) || gaps.contains(TechniqueBooks.Gap.PHYSIQUE));
    }

    /**
     * The current deviation chance for this book: the {@link Baihui} deviation for an adapted
     * book, the {@link #prospect} for an incomplete one, and zero otherwise.
     */
    public static float chance(ServerPlayer player, TechniqueBook book) {
        BookStudies.State state = MurimAttachments.books(player).state(book.technique());
        if (state == BookStudies.State.ADAPTED) {
            // An adapted book takes its risk from Baihui instead of from the shortfall product.
            return Baihui.deviation(Baihui.gap(player, book));
        }
        return state == BookStudies.State.INCOMPLETE ? prospect(player, book) : 0F;
    }

    /** Stamp the current risk, in percent, onto the player's book record. */
    public static void remember(ServerPlayer player, TechniqueBook book) {
        int percent = Math.round(chance(player, book) * 100F);
        MurimAttachments.updateBooks(player, s -> s.withRisk(book.technique(), percent));
    }

    /** The book teaching {@code technique}: an offered one first, else the first in the registry. */
    public static @Nullable TechniqueBook bookFor(ServerPlayer player, Identifier technique) {
        // An offered book wins over a registry book for the same technique. Otherwise the first
        // registry match found is used.
        TechniqueBook offered = OFFERED.get(technique);
        if (offered != null) return offered;

        for (var entry : player.registryAccess()
                .lookupOrThrow(MurimRegistries.TECHNIQUE_BOOK).entrySet()) {
            if (entry.getValue().technique().equals(technique)) return entry.getValue();
        }
        return null;
    }

    /** If the technique comes from a book, roll for deviation. */
    public static void onCast(ServerPlayer player, Identifier technique) {
        TechniqueBook book = bookFor(player, technique);
        if (book == null) return;
        // A forced roll, when set, stays in effect until cleared, so every cast uses that same
        // value.
        float roll = forcedRoll != null ? forcedRoll : player.level().getRandom().nextFloat();
        onCast(player, book, roll);
    }

    /**
     * Fails the roll into a deviation, or cripples the dantian if the player is already deviating.
     *
     * @return whether the failed roll took effect
     */
    public static boolean onCast(ServerPlayer player, TechniqueBook book, float roll) {
        float chance = chance(player, book);
        // Uses the same rule as kills: a positive chance and a roll strictly below it.
        if (chance <= 0F || roll >= chance) return false;
        // A player whose dantian is already crippled is left alone, and the failed roll reports no
        // effect.
        if (Dantian.crippled(player)) return false;

        // A second failure while a deviation is still in progress cripples the dantian instead of
        // starting a new deviation.
        if (MurimAttachments.get(player).deviating(player.level().getGameTime())) {
            Dantian.cripple(player);
            return true;
        }

        Deviation.fromBook(player, book.technique(), roll);
        return true;
    }
}
