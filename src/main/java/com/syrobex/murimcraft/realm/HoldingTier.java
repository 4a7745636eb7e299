/*
 * Five holding tiers, each carrying the leader and quest-giver role ids and a default totem HP and
 * radius, saved by lowercase name.
 */
package com.syrobex.murimcraft.realm;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Territory strata — ordered weakest to strongest.
 */
public enum HoldingTier implements StringRepresentable {
	OUTPOST("hall_master", "hall_master", 5000, 24),
	VILLAGE("hall_master", "hall_master", 10000, 40),
	TOWN("elder", "elder", 30000, 64),
	CITY("demonic_king", "demonic_king", 60000, 96),
	PALACE("heavenly_demon", "heavenly_demon_seat", 100000, 128);

	/**
	 * Reads and writes the names from getSerializedName, such as "palace"; reordering constants
	 * changes each ordinal but not the saved form.
	 */
	public static final Codec<HoldingTier> CODEC = StringRepresentable.fromEnum(HoldingTier::values);

	private final String npcLeader;
	private final String questGiver;
	/** Default totem HP. */
	private final int totemHp;
	/** Default totem radius, in blocks. */
	private final int totemRadius;

	HoldingTier(String npcLeader, String questGiver, int totemHp, int totemRadius) {
		this.npcLeader = npcLeader;
		this.questGiver = questGiver;
		this.totemHp = totemHp;
		this.totemRadius = totemRadius;
	}

	public int defaultTotemHp() {
		return totemHp;
	}

	public int defaultTotemRadius() {
		return totemRadius;
	}

	public String npcLeader() {
		return npcLeader;
	}

	/** Who gives the holding's quests at this tier. */
	public String questGiver() {
		return questGiver;
	}

	@Override
	public String getSerializedName() {
		// The root locale keeps the lowercasing the same whatever the default locale, so OUTPOST
		// is always "outpost".
		return name().toLowerCase(Locale.ROOT);
	}
}
