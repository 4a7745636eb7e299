/*
 * Links forging to cultivation: realm gates on patterns, the qi cost of pouring a grade, and body
 * tempering from folds, using numbers from the forge rules or their defaults. qiCost gives the
 * amount that pour then checks or deducts; temper turns folds through bodyRaw into body training.
 */
package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.body.Bodies;
import com.syrobex.murimcraft.body.BodyRules;
import com.syrobex.murimcraft.body.BodyTraining;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.forge.artifact.ArtifactLedger;
import com.syrobex.murimcraft.forge.artifact.Artifacts;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * 锻造与修为的衔接：境界门槛、灌注耗气、锤炼入体。
 * 数值都在 {@link ForgeRules.Cultivated}。
 */
public final class ForgeCultivation {
	private ForgeCultivation() {
	}

	public static ForgeRules.Cultivated rules(RegistryAccess access) {
		ForgeRules r = ForgeGrades.rules(access);
		// Missing forge rules fall back to the default numbers, so callers never get null here.
		return r == null ? ForgeRules.Cultivated.DEFAULT : r.cultivation();
	}

	public static int realm(Player p) {
		return MurimAttachments.get(p).realm();
	}

	/** 是否够得着这张图：创造模式敞开。 */
	public static boolean realmOpen(Player p, ForgePattern pat) {
		return p.getAbilities().instabuild || realm(p) >= pat.minRealm();
	}

	/** 境界的称呼：按 progression 的 id 给名字。数据没有就报数字。 */
	public static Component realmName(RegistryAccess access, int realm) {
		var prog = access.lookup(MurimRegistries.PROGRESSION)
				.flatMap(r -> r.getOptional(MurimRegistries.DEFAULT_PROGRESSION))
				.orElse(null);
		// Out-of-range realms, or no progression data, show the bare number: realm 12 with 10
		// realms shows "12".
		if (prog != null && realm >= 0 && realm < prog.realms().size()) {
			return Component.translatable("realm.murimcraft." + prog.realms().get(realm).id());
		}
		return Component.literal(Integer.toString(realm));
	}

	public static ForgeGrade.Grade realmCap(Player p) {
		// Creative mode caps at DIVINE, the highest grade; otherwise the rules map the realm to a
		// cap.
		return p.getAbilities().instabuild
				? ForgeGrade.Grade.DIVINE
				: rules(p.registryAccess()).realmCap(realm(p));
	}

	/**
	 * 灌注一档该耗多少气：套件不耗；记册神兵只算图样本身的气；
	 * 其余在图样的气上加该阶的增量。
	 */
	public static float qiCost(RegistryAccess access, ForgePattern pat, ForgeGrade.Grade grade) {
		if (pat.bundle()) {
			return 0;
		}
		// Example: pattern qi 20 and a grade increment of 15 cost 35, but a registered artifact
		// costs 20 at any grade.
		if (artifact(access, pat).isPresent()) {
			return pat.qi();
		}
		return pat.qi() + rules(access).qi(grade);
	}

	/**
	 * 从身上吸真气。{@code check} 只探不扣。
	 * 须能以 HEARTH 方式运气；气不够时提示所需与现有。
	 */
	public static boolean pour(ServerPlayer p, float cost, boolean check) {
		// Zero or negative cost and infinite-materials players pass without circulation or qi
		// checks.
		if (cost <= 0 || p.hasInfiniteMaterials()) {
			return true;
		}
		if (!Circulation.require(p, Circulation.Use.HEARTH)) {
			return false;
		}
		float have = MurimAttachments.get(p).qi();
		// The small margin lets qi equal to the cost pass despite float rounding; the message
		// rounds cost up and qi down, so cost 12.3 with 11.8 qi reads 13 and 11.
		if (have + 1.0e-4F < cost) {
			p.sendOverlayMessage(
					Component.translatable("murimcraft.smithy.need_qi", String.format(Locale.ROOT, "%.0f", Math.ceil(cost)), String.format(Locale.ROOT, "%.0f", Math.floor(have))));
			return false;
		}
		// Check mode still needs circulation and still sends the shortage message, but takes no
		// qi; the deduction is clamped at zero.
		if (!check) {
			MurimAttachments.update(p, c -> c.withQi(Math.max(0, c.qi() - cost)));
		}
		return true;
	}

	/** 该锻的是不是一把记册神兵。 */
	public static Optional<Identifier> artifact(RegistryAccess access, ForgePattern pat) {
		return Artifacts.idOf(access, BuiltInRegistries.ITEM.getValue(pat.result()));
	}

	/** 神兵有主：名簿上已有这一件就打不出来了。 */
	public static boolean artifactTaken(MinecraftServer server, ForgePattern pat) {
		return artifact(server.registryAccess(), pat)
				.map(id -> ArtifactLedger.get(server).copies(id) > 0).orElse(false);
	}

	/**
	 * 锤炼的原始量：折数 × 该阶配额。
	 */
	public static float bodyRaw(ForgeRules.Cultivated c, ForgeGrade.Grade grade, int folds) {
		// Negative folds count as zero; 3 folds at a grade quota of 0.5 give 1.5.
		return Math.max(0, folds) * c.body(grade);
	}

	/** 把锤炼折进对应根基，返回入账量。 */
	public static float temper(ServerPlayer p, ForgeGrade.Grade grade, int folds) {
		ForgeRules.Cultivated c = rules(p.registryAccess());
		float raw = bodyRaw(c, grade, folds);
		if (raw <= 0) {
			return 0;
		}
		BodyRules.Kind kind = Bodies.rules(p).kind(c.bodyKind());
		// The raw amount is split by the configured body kind's external, internal and strain
		// weights, and the method returns what BodyTraining.add reports.
		return BodyTraining.add(p, c.bodyKind(),
				kind.external() * raw, kind.internal() * raw, kind.strain() * raw);
	}

	/** 境界不够时的提示语；够了返回 null。 */
	@Nullable
	public static Component realmLock(Player p, ForgePattern pat) {
		if (realmOpen(p, pat)) {
			return null;
		}
		return Component.translatable("murimcraft.smithy.blueprint_realm", realmName(p.registryAccess(), pat.minRealm()));
	}
}
