package com.syrobex.murimcraft.forge.convergence;

import java.util.Locale;

/**
 * The eight conditions of a divine forging. The order matters: {@link Offering.Kind#MO_YE_LEAP}
 * covers the range from MOUNTAIN to BODY, and views send conditions by ordinal. HEART, last, no
 * offering can cover.
 */
public enum ConvergenceCondition {
    MOUNTAIN(CanonChapter.MOUNTAIN),
    STREAM(CanonChapter.STREAM),
    /**
     * Eight conditions share five chapters. STARS and HEAVEN come from HEAVEN, FORMATION from
     * MOUNTAIN, and BODY and HEART from HEART.
     */
    STARS(CanonChapter.HEAVEN),
    FIRE(CanonChapter.FIRE),
    HEAVEN(CanonChapter.HEAVEN),
    FORMATION(CanonChapter.MOUNTAIN),
    BODY(CanonChapter.HEART),
    HEART(CanonChapter.HEART);

    /**
     * The chapters of the smith's canon. The first five are read from canon items and together
     * make the whole canon ({@code SmithMastery#canonComplete}, the low five bits); the last two
     * are pages won at the anvil.
     */
    public enum CanonChapter {
        /**
         * The order fixes the bits: MOUNTAIN 1, STREAM 2, FIRE 4, HEAVEN 8, HEART 16 (together
         * 0x1F), MO_YE 32, SLAG 64. Reordering changes every stored mask.
         */
        MOUNTAIN, STREAM, FIRE, HEAVEN, HEART, MO_YE(true), SLAG(true);

        private final boolean page;

        CanonChapter() {
            this(false);
        }

        CanonChapter(boolean page) {
            this.page = page;
        }

        /** Whether this is a page won at the anvil rather than a chapter of the canon. */
        public boolean page() {
            return page;
        }

        /** The chapter's bit in the canon mask. */
        public int bit() {
            // With seven chapters the highest bit is 64. A shift past 31 would wrap within an int.
            return 1 << ordinal();
        }

        /** The lowercase short name. */
        public String id() {
            // The id also names the canon items and their lang keys ("canon_" + id).
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final CanonChapter chapter;

    ConvergenceCondition(CanonChapter chapter) {
        this.chapter = chapter;
    }

    /** The canon chapter that teaches this condition. */
    public CanonChapter chapter() {
        return chapter;
    }

    /** The lowercase short name. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The lang key of the name. */
    public String nameKey() {
        return "murimcraft.convergence." + id();
    }
}
