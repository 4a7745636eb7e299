/*
 * Groups organizations into five broad categories. Each category has a serialized id, a display
 * name and the cultivation path its members default to; only DEMONIC_PALACE maps to DEMONIC.
 */
package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum OrganizationCategory implements StringRepresentable {
	ORTHODOX_SECT("orthodox_sect", "Orthodox Sect", CultivationPath.ORTHODOX),
	ORTHODOX_CLAN("orthodox_clan", "Orthodox Clan", CultivationPath.ORTHODOX),
	DEMONIC_PALACE("demonic_palace", "Demonic Palace", CultivationPath.DEMONIC),
	INDEPENDENT("independent", "Independent Lineage", CultivationPath.ORTHODOX),
	DEITY("deity", "Deity School", CultivationPath.ORTHODOX);

	/**
	 * Values are encoded and decoded by their id strings, so the ids must stay distinct and
	 * unchanged.
	 */
	public static final Codec<OrganizationCategory> CODEC = StringRepresentable.fromEnum(OrganizationCategory::values);

	private final String id;
	private final String displayName;
	private final CultivationPath defaultPath;

	OrganizationCategory(String id, String displayName, CultivationPath defaultPath) {
		this.id = id;
		this.displayName = displayName;
		this.defaultPath = defaultPath;
	}

	@Override
	public String getSerializedName() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public CultivationPath getDefaultPath() {
		return defaultPath;
	}
}
