package com.syrobex.murimcraft.village.locate;

/**
 * Why a locate came up empty: NONE_EXISTS means every candidate site was checked;
 * BUDGET_RAN_OUT means the search stopped before that.
 */
public enum LocateOutcome {
    NONE_EXISTS,
    BUDGET_RAN_OUT;

    /**
     * structure and search are inserted verbatim into the message.
     */
    public String message(String structure, String search) {
        return switch (this) {
            case NONE_EXISTS -> "No " + structure
                    + " exists in this world: every candidate site was checked (" + search + ").";
            // This outcome must not be read as absence; the wording tells the player to retry.
            case BUDGET_RAN_OUT -> "Search budget ran out for " + structure + " (" + search
                    + "). This does not mean none exists; try again from another location.";
        };
    }
}
