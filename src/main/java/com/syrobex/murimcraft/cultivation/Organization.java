/*
 * Lists a fixed set of 26 martial organizations, each carrying a serialized id, display name,
 * category, weapon category and aura color, plus per-constant lore text, five-element affinities
 * and rank names. The category decides the cultivation path and answers the demonic, independent
 * and deity checks. Rank names are resolved by first checking the category, then one special
 * constant, and otherwise falling back to CultivationLevel names for the category's path. CODEC
 * reads and writes constants by their id string.
 */
package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;
import com.syrobex.murimcraft.fengshui.FengShuiElement;

import net.minecraft.util.StringRepresentable;

public enum Organization implements StringRepresentable {

	// Orthodox Sects
	SHAOLIN("shaolin", "Shaolin Temple", OrganizationCategory.ORTHODOX_SECT, WeaponCategory.FIST, 0xFFD700),
	/**
	 * Each constant takes its arguments in this order: serialized id, display name, category,
	 * weapon category and aura color. The ids must stay distinct and unchanged because CODEC
	 * matches values on them.
	 */
	WUDANG("wudang", "Wudang Sect", OrganizationCategory.ORTHODOX_SECT, WeaponCategory.JIAN, 0x808080),
	MOUNT_HUA("mount_hua", "Mount Hua Sect", OrganizationCategory.ORTHODOX_SECT, WeaponCategory.JIAN, 0xFFB6C1),
	EMEI("emei", "Emei Sect", OrganizationCategory.ORTHODOX_SECT, WeaponCategory.SWORD_NEEDLES, 0xC0C0C0),
	KUNLUN("kunlun", "Northern Palace", OrganizationCategory.ORTHODOX_SECT, WeaponCategory.DAO, 0x87CEEB),
	KONGTONG("kongtong", "Kongtong Sect", OrganizationCategory.ORTHODOX_SECT, WeaponCategory.FIST, 0xFF8C00),
	QINGCHENG("qingcheng", "Qingcheng Sect", OrganizationCategory.ORTHODOX_SECT, WeaponCategory.JIAN, 0x006400),
	BEGGAR("beggar", "Beggar Sect", OrganizationCategory.ORTHODOX_SECT, WeaponCategory.STAFF, 0xDAA520),
	ZHONGNAN("zhongnan", "Zhongnan Sect", OrganizationCategory.ORTHODOX_SECT, WeaponCategory.JIAN, 0xADD8E6),
	DIANCANG("diancang", "Diancang Sect", OrganizationCategory.ORTHODOX_SECT, WeaponCategory.JIAN, 0x50C878),

	// Orthodox Clans
	TANG_CLAN("tang_clan", "Tang Clan", OrganizationCategory.ORTHODOX_CLAN, WeaponCategory.HIDDEN_WEAPON, 0x8B008B),
	/**
	 * Aura colors are not unique: this value is shared with SHAOLIN and MARTIAL_DRAGON, so a color
	 * cannot identify an organization.
	 */
	NAMGUNG_CLAN("namgung_clan", "Namgung Clan", OrganizationCategory.ORTHODOX_CLAN, WeaponCategory.JIAN, 0xFFD700),
	ZHUGE_CLAN("zhuge_clan", "Zhuge Clan", OrganizationCategory.ORTHODOX_CLAN, WeaponCategory.CROSSBOW, 0xA9A9A9),
	PENG_CLAN("peng_clan", "Peng Clan", OrganizationCategory.ORTHODOX_CLAN, WeaponCategory.DAO, 0x8B0000),
	MOYONG_CLAN("moyong_clan", "Moyong Clan", OrganizationCategory.ORTHODOX_CLAN, WeaponCategory.ADAPTIVE, 0xFF00FF),

	// Demonic Palaces
	ASURA_SWORD("asura_sword", "Asura Sword Palace", OrganizationCategory.DEMONIC_PALACE, WeaponCategory.JIAN, 0x8B0000),
	/**
	 * All six demonic palaces, and PENG_CLAN as well, use the same color literal.
	 */
	IRON_DEMON_FIST("iron_demon_fist", "Iron Demon Fist Palace", OrganizationCategory.DEMONIC_PALACE, WeaponCategory.FIST, 0x8B0000),
	SHADOW_VENOM("shadow_venom", "Shadow Venom Palace", OrganizationCategory.DEMONIC_PALACE, WeaponCategory.HIDDEN_WEAPON, 0x8B0000),
	ECLIPSE_BOW("eclipse_bow", "Eclipse Bow Palace", OrganizationCategory.DEMONIC_PALACE, WeaponCategory.BOW, 0x8B0000),
	ABYSSAL_SPEAR("abyssal_spear", "Abyssal Spear Palace", OrganizationCategory.DEMONIC_PALACE, WeaponCategory.TRIDENT, 0x8B0000),
	CRIMSON_DEVOURING("crimson_devouring", "Crimson Devouring Palace", OrganizationCategory.DEMONIC_PALACE, WeaponCategory.QI_ENERGY, 0x8B0000),

	// Independent Lineages
	FIST_KING("fist_king", "Fist King Lineage", OrganizationCategory.INDEPENDENT, WeaponCategory.FIST, 0xFF4500),
	MEDICINE_IMMORTAL("medicine_immortal", "Medicine Immortal Lineage", OrganizationCategory.INDEPENDENT, WeaponCategory.STAFF, 0x90EE90),
	SWORD_SAINT("sword_saint", "Sword Saint Lineage", OrganizationCategory.INDEPENDENT, WeaponCategory.JIAN, 0xFFFFFF),
	PHANTOM_THIEF("phantom_thief", "Phantom Thief Lineage", OrganizationCategory.INDEPENDENT, WeaponCategory.DAGGER, 0xBEBEBE),

	// Deity School
	MARTIAL_DRAGON("martial_dragon", "Martial Dragon Sect", OrganizationCategory.DEITY, WeaponCategory.ADAPTIVE, 0xFFD700);

	/**
	 * fromEnum encodes a constant as its getSerializedName() string and decodes by matching that
	 * string. Renaming an id therefore stops already-encoded values from decoding.
	 */
	public static final Codec<Organization> CODEC = StringRepresentable.fromEnum(Organization::values);

	private final String id;
	private final String displayName;
	private final OrganizationCategory category;
	private final WeaponCategory weaponCategory;
	/**
	 * Every literal is written with six hex digits, so the top byte of each stored int is zero.
	 */
	private final int auraColor;

	Organization(String id, String displayName, OrganizationCategory category, WeaponCategory weaponCategory, int auraColor) {
		this.id = id;
		this.displayName = displayName;
		this.category = category;
		this.weaponCategory = weaponCategory;
		this.auraColor = auraColor;
	}

	@Override
	public String getSerializedName() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public OrganizationCategory getCategory() {
		return category;
	}

	public WeaponCategory getWeaponCategory() {
		return weaponCategory;
	}

	public int getAuraColor() {
		return auraColor;
	}

	/**
	 * Delegates to the category. Only the DEMONIC_PALACE constants get DEMONIC; sects, clans,
	 * independent lineages and the deity school all get ORTHODOX.
	 */
	public CultivationPath getDefaultPath() {
		return category.getDefaultPath();
	}

	public boolean isDemonic() {
		return category == OrganizationCategory.DEMONIC_PALACE;
	}

	public boolean isIndependent() {
		return category == OrganizationCategory.INDEPENDENT;
	}

	public String getLoreDescription() {
		// The switch has no default branch, so a newly added constant must get a case here or the
		// switch expression no longer compiles. The same holds for getPrimaryElement.
		return switch (this) {
			case SHAOLIN -> "The monks forge body and spirit through iron discipline. Their fists ring like temple bells.";
			case WUDANG -> "Mountain mists conceal the Wudang blade. Flowing forms channel yin and yang in perfect harmony.";
			case MOUNT_HUA -> "Plum blossoms scatter on the wind. Mount Hua swordsmen move with swift, cutting elegance.";
			case EMEI -> "High above the clouds, Emei wields needle and sword as one. Graceful, yet deadly.";
			case KUNLUN -> "Born of the frozen north, Northern Palace's broad sabers carry the weight of glaciers in every strike.";
			case KONGTONG -> "Seven paths, one fist. Each school targets a different weakness of the human body.";
			case QINGCHENG -> "Silent as bamboo forests, Qingcheng strikes from shadow. The blade is seen only after it has cut.";
			case BEGGAR -> "The Dog-Beating Staff knows no pretense. Unrefined strength that surprises those who judge by appearance.";
			case ZHONGNAN -> "Scholars of scripture and sword alike. A contemplative style hiding sudden, overwhelming counters.";
			case DIANCANG -> "From the southern ranges, a sword style sharp and clear as mountain springs. Few forms, each perfected.";
			case TANG_CLAN -> "A flick of the wrist sends needles, coins, and poisons where eyes cannot follow.";
			case NAMGUNG_CLAN -> "The Namgung sword blazes like the rising sun. Golden qi and proud lineage define them.";
			case ZHUGE_CLAN -> "Strategists and engineers who turn battlefields into death traps. The mind is their sharpest weapon.";
			case PENG_CLAN -> "The Peng heavy saber is relentless. Once their assault begins, retreat is impossible for either side.";
			case MOYONG_CLAN -> "To fight the Moyong is to fight yourself. They copy any technique witnessed, turning strength into weakness.";
			case ASURA_SWORD -> "Blood feeds the Asura blade. This crimson sword art grows stronger with each kill.";
			case IRON_DEMON_FIST -> "The Iron Demon shatters bone and spirit alike. Raw, brutal force beyond mortal limits.";
			case SHADOW_VENOM -> "Poison is an art, and Shadow Venom are its greatest artists. One scratch is all they need.";
			case ECLIPSE_BOW -> "The Eclipse arrow blots out the sun. Demonic archery that pierces qi barriers from impossible range.";
			case ABYSSAL_SPEAR -> "The Abyssal Spear drinks deep. Each thrust drains life force, feeding it back to the wielder.";
			case CRIMSON_DEVOURING -> "Consumes other cultivators' qi directly. A terrifying path that grows by destroying others.";
			case FIST_KING -> "One fist to rule all fists. The absolute pinnacle of unarmed combat, beyond sect or faction.";
			case MEDICINE_IMMORTAL -> "Healer and poisoner walk the same path. Every herb, every meridian, every way to save or end a life.";
			case SWORD_SAINT -> "No school, no form, no wasted movement. Pure sword intent, unbound by tradition.";
			case PHANTOM_THIEF -> "Now you see them, now you don't. The daggers flash only when escape is already assured.";
			case MARTIAL_DRAGON -> "The Martial Dragon transcends all paths. Every art, every weapon, every element bends to their will.";
		};
	}

	public boolean isDeity() {
		return category == OrganizationCategory.DEITY;
	}

	public FengShuiElement getPrimaryElement() {
		// Every constant has a non-null primary element. METAL and WATER are the most common
		// values, and FIRE appears only for ASURA_SWORD, CRIMSON_DEVOURING and MARTIAL_DRAGON.
		return switch (this) {
			case SHAOLIN -> FengShuiElement.EARTH;
			case WUDANG -> FengShuiElement.WATER;
			case MOUNT_HUA -> FengShuiElement.METAL;
			case EMEI -> FengShuiElement.METAL;
			case KUNLUN -> FengShuiElement.WATER;
			case KONGTONG -> FengShuiElement.EARTH;
			case QINGCHENG -> FengShuiElement.METAL;
			case BEGGAR -> FengShuiElement.WOOD;
			case ZHONGNAN -> FengShuiElement.WATER;
			case DIANCANG -> FengShuiElement.METAL;
			case TANG_CLAN -> FengShuiElement.WOOD;
			case NAMGUNG_CLAN -> FengShuiElement.METAL;
			case ZHUGE_CLAN -> FengShuiElement.METAL;
			case PENG_CLAN -> FengShuiElement.EARTH;
			case MOYONG_CLAN -> FengShuiElement.WATER;
			case ASURA_SWORD -> FengShuiElement.FIRE;
			case IRON_DEMON_FIST -> FengShuiElement.EARTH;
			case SHADOW_VENOM -> FengShuiElement.WOOD;
			case ECLIPSE_BOW -> FengShuiElement.WATER;
			case ABYSSAL_SPEAR -> FengShuiElement.WATER;
			case CRIMSON_DEVOURING -> FengShuiElement.FIRE;
			case FIST_KING -> FengShuiElement.EARTH;
			case MEDICINE_IMMORTAL -> FengShuiElement.WOOD;
			case SWORD_SAINT -> FengShuiElement.METAL;
			case PHANTOM_THIEF -> FengShuiElement.WATER;
			case MARTIAL_DRAGON -> FengShuiElement.FIRE;
		};
	}

	public FengShuiElement getSecondaryElement() {
		// Only 17 constants have a secondary element. EMEI, QINGCHENG, ZHONGNAN, DIANCANG,
		// ZHUGE_CLAN, MOYONG_CLAN, SHADOW_VENOM, ECLIPSE_BOW and PHANTOM_THIEF fall through to the
		// default and return null, so callers must handle a missing secondary element.
		return switch (this) {
			case SHAOLIN -> FengShuiElement.METAL;
			case WUDANG -> FengShuiElement.WOOD;
			case MOUNT_HUA -> FengShuiElement.WOOD;
			case KUNLUN -> FengShuiElement.METAL;
			case KONGTONG -> FengShuiElement.FIRE;
			case BEGGAR -> FengShuiElement.EARTH;
			case TANG_CLAN -> FengShuiElement.WATER;
			case NAMGUNG_CLAN -> FengShuiElement.FIRE;
			case PENG_CLAN -> FengShuiElement.METAL;
			case ASURA_SWORD -> FengShuiElement.METAL;
			case IRON_DEMON_FIST -> FengShuiElement.METAL;
			case ABYSSAL_SPEAR -> FengShuiElement.EARTH;
			case CRIMSON_DEVOURING -> FengShuiElement.EARTH;
			case FIST_KING -> FengShuiElement.FIRE;
			case MEDICINE_IMMORTAL -> FengShuiElement.WATER;
			case SWORD_SAINT -> FengShuiElement.FIRE;
			case MARTIAL_DRAGON -> FengShuiElement.EARTH;
			default -> null;
		};
	}

	/**
	 * Returns the level name for this organization. Deity, independent and
	 * Kunlun organizations use their own names; all others use the names of
	 * their default cultivation path.
	 */
	public String getLevelName(int level) {
		// The checks run from most specific to least. For example, MARTIAL_DRAGON at level 8
		// returns "Martial Dragon", KUNLUN at level 7 returns "Ice Lord", and WUDANG at level 3
		// ends up asking CultivationLevel.fromLevel(3) for its ORTHODOX display name.
		if (isDeity()) return getDeityLevelName(level);
		if (isIndependent()) return getIndependentLevelName(level);
		if (this == KUNLUN) return getKunlunLevelName(level);
		// At this point only sects other than KUNLUN, the clans and the demonic palaces remain.
		// Palaces therefore take their names from the DEMONIC path and everything else from
		// ORTHODOX.
		CultivationPath path = getDefaultPath();
		return CultivationLevel.fromLevel(level).getDisplayName(path);
	}

	private String getKunlunLevelName(int level) {
		// Only levels 0 through 8 are named. Any other value, including a negative one, yields
		// "Unknown" rather than an exception.
		return switch (level) {
			case 0 -> "Civilian";
			case 1 -> "Outer Disciple";
			case 2 -> "Inner Disciple";
			case 3 -> "Core Disciple";
			case 4 -> "Elder";
			case 5 -> "Grand Elder";
			case 6 -> "Sect Master";
			case 7 -> "Ice Lord";
			case 8 -> "Frost Emperor";
			default -> "Unknown";
		};
	}

	/**
	 * This follows the same 0 to 8 scale with "Unknown" outside it, and level 0 is "Civilian" as
	 * in every table here. The top level repeats the school's own title.
	 */
	private String getDeityLevelName(int level) {
		return switch (level) {
			case 0 -> "Civilian";
			case 1 -> "Dragon Initiate";
			case 2 -> "Dragon Disciple";
			case 3 -> "Dragon Warrior";
			case 4 -> "Dragon Elder";
			case 5 -> "Dragon Lord";
			case 6 -> "Dragon Sovereign";
			case 7 -> "Dragon King";
			case 8 -> "Martial Dragon";
			default -> "Unknown";
		};
	}

	/**
	 * The outer switch picks the lineage and the inner switch picks the rank. Each lineage's level
	 * 8 name equals its own title, for example FIST_KING at level 8 gives "Fist King".
	 */
	private String getIndependentLevelName(int level) {
		return switch (this) {
			case FIST_KING -> switch (level) {
				case 0 -> "Civilian";
				case 1 -> "Novice";
				case 2 -> "Iron Fist";
				case 3 -> "Steel Fist";
				case 4 -> "Fist Warrior";
				case 5 -> "Fist Master";
				case 6 -> "Fist Lord";
				case 7 -> "Fist Sovereign";
				case 8 -> "Fist King";
				default -> "Unknown";
			};
			case MEDICINE_IMMORTAL -> switch (level) {
				case 0 -> "Civilian";
				case 1 -> "Herb Gatherer";
				case 2 -> "Apprentice Healer";
				case 3 -> "Physician";
				case 4 -> "Medicine Master";
				case 5 -> "Divine Doctor";
				case 6 -> "Medicine Saint";
				case 7 -> "Medicine King";
				case 8 -> "Medicine Immortal";
				default -> "Unknown";
			};
			case SWORD_SAINT -> switch (level) {
				case 0 -> "Civilian";
				case 1 -> "Sword Novice";
				case 2 -> "Sword Adept";
				case 3 -> "Sword Expert";
				case 4 -> "Sword Master";
				case 5 -> "Sword Lord";
				case 6 -> "Sword Sovereign";
				case 7 -> "Sword King";
				case 8 -> "Sword Saint";
				default -> "Unknown";
			};
			case PHANTOM_THIEF -> switch (level) {
				case 0 -> "Civilian";
				case 1 -> "Pickpocket";
				case 2 -> "Shadow";
				case 3 -> "Phantom";
				case 4 -> "Night Walker";
				case 5 -> "Ghost";
				case 6 -> "Phantom Lord";
				case 7 -> "Phantom King";
				case 8 -> "Phantom Thief";
				default -> "Unknown";
			};
			default -> CultivationLevel.fromLevel(level).getOrthodoxName();
		};
	}
}
