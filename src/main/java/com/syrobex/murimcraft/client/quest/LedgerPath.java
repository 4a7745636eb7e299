package com.syrobex.murimcraft.client.quest;

/**
 * Client-side flag for whether the Ledger is tracking a quest.
 */
public final class LedgerPath {

    /**
     * Mutable client-wide state, changed directly by other code.
     */
    public static boolean tracked;

    private LedgerPath() {
    }
}
