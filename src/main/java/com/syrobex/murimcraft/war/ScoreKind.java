/*
 * Lists the kinds of events that can score in a war.
 */
package com.syrobex.murimcraft.war;

public enum ScoreKind {
	KILL,

	CARAVAN_ROB,

	CARAVAN_ESCORT,

	SITE,

	MISSION,

	CAPTAIN,

	COMMANDER_DEATH,

	SOLDIER_DEATH,

	GOAL
}
