package com.syrobex.murimcraft.war;

import java.util.Optional;

/**
 * Decides whether the holder of a rank may command a war of a given size.
 */
public interface WarCommanderGate {
    /**
     * The rank id may be empty for a holder without a rank.
     */
    boolean mayCommand(Optional<String> rankId, WarSize size);
}
