package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.CultivationMethod;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/// The demonic identity test, in the one place every consumer asks it.
///
/// The heart-demon line is that meter's authored line (`Progression.HeartDemonLine.risk`), so
/// crossing it counts as demonic alongside a demonic sect or a demonic cultivation method.
public final class Demonic {

	/// The one sect path counted as demonic.
	public static final String SECT = "heavenly_demon";

	private Demonic() {}

	/// True when `e` carries the demonic alignment by any of the three routes: a demonic sect
	/// oath, a demonic-alignment cultivation method, or a heart-demon meter past its authored
	/// line. Safe on any LivingEntity - guards the attachment first.
	public static boolean is(LivingEntity e) {
		// Entities without the cultivation attachment can never be demonic by any route.
		if (!e.hasData(MurimAttachments.CULTIVATION))
			return false;
		// Only the path is compared, so a sect id of that path in any namespace counts.
		if (MurimAttachments.get(e).sect().map(Identifier::getPath).filter(SECT::equals).isPresent())
			return true;
		if (CultivationMethods.of(e).alignment() == CultivationMethod.Alignment.DEMONIC)
			return true;
		// Strict >, so a meter standing exactly at the line does not count.
		return MurimAttachments.heartDemon(e).meter() > MurimAttachments.heartDemonLine(e).risk();
	}
}
