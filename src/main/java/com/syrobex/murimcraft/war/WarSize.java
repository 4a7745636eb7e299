package com.syrobex.murimcraft.war;

/** How large a war is. */
public enum WarSize {
	/**
	 * WarRules checks that sizes has a rule for every constant, and reparations names each one, so
	 * a new constant needs both.
	 */
	SMALL,
	MEDIUM,
	LARGE
}
