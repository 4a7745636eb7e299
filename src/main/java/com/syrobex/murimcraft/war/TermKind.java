package com.syrobex.murimcraft.war;

/** Category of peace term. */
public enum TermKind {
	/** White peace. */
	WHITE,
	/** Cede a site. */
	SITE,
	/** Pay reparations. */
	REPARATIONS,
	/** Public humiliation. */
	HUMILIATION,
	/** Destruction of the loser. */
	DESTROY
}
