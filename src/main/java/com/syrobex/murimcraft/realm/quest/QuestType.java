package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** The kinds of quest that templates are built on. */
public enum QuestType implements StringRepresentable {
	GO,
	KILL,
	FETCH,
	DELIVER,
	ESCORT,
	DEFEND,
	CONVOY;

	public static final Codec<QuestType> CODEC = StringRepresentable.fromEnum(QuestType::values);

	/** The lowercase id of this type. */
	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}

	@Override
	public String getSerializedName() {
		return id();
	}

	/** Whether this type carries an item. */
	public boolean parcel() {
		// Only these two types move an item.
		return this == FETCH || this == DELIVER;
	}

	/** Whether this type leads to a holding. */
	public boolean toHolding() {
		return this == DELIVER || this == ESCORT || this == DEFEND || this == CONVOY;
	}
}
