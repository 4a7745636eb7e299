/*
 * Both use hooks follow the same order on the server: check the admin permission, build report
 * lines with one of the static describe overloads, send them to the user as chat messages, then
 * log a one-line summary. On the client the hooks return SUCCESS without doing anything. The
 * describe overloads only read state and return lists of translatable components, so they can be
 * called by other code to produce the same report.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.claim.ClaimService;
import com.syrobex.murimcraft.claim.SectClaims;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.npc.NpcStanding;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.world.ChunkQi;
import com.syrobex.murimcraft.world.FengShui;
import com.syrobex.murimcraft.world.MobRealm;
import com.syrobex.murimcraft.world.WorldContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

/**
 * The inspection wand, an admin tool. Used on an entity, it reports its type and, for a player, the
 * cultivation, sect and heart-demon meter; for a mob, its realm, NPC standing, sect, running goal and
 * target. Used on a block, it reports the block, the chunk's qi, the claim and the structures there.
 * It changes nothing; each use is logged.
 */
public final class InspectorWandItem extends Item implements AdminTool {

	public static final String NAME = "inspector_wand";

	public InspectorWandItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
		// A client-side player fails this cast and gets SUCCESS with no report; only the server
		// gates, reports and logs.
		if (!(player instanceof ServerPlayer server)) {
			return InteractionResult.SUCCESS;
		}
		// The permission check comes before the report and the log, so a refused user gets FAIL,
		// sees no lines and leaves no log entry.
		if (!AdminTool.permit(server, NAME)) {
			return InteractionResult.FAIL;
		}
		report(server, describe(target));
		// The entry records the entity type id and its block position, for example "entity
		// minecraft:zombie 10, 64, -3".
		AdminTool.log(server, NAME, "entity " + BuiltInRegistries.ENTITY_TYPE.getKey(target.getType())
				+ " " + target.blockPosition().toShortString());
		return InteractionResult.SUCCESS;
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		// Both the player and the level must be server-side; otherwise the click succeeds with no
		// effect, as in the entity hook.
		if (!(context.getPlayer() instanceof ServerPlayer server) || !(context.getLevel() instanceof ServerLevel level)) {
			return InteractionResult.SUCCESS;
		}
		if (!AdminTool.permit(server, NAME)) {
			return InteractionResult.FAIL;
		}
		BlockPos pos = context.getClickedPos();
		report(server, describe(level, pos));
		AdminTool.log(server, NAME, "block " + pos.toShortString());
		return InteractionResult.SUCCESS;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> out, TooltipFlag flag) {
		out.accept(Component.translatable("item.murimcraft.inspector_wand.hint"));
	}

	/**
	 * Each component goes out as its own system message, in the order describe added it.
	 */
	private static void report(ServerPlayer player, List<Component> lines) {
		for (Component line : lines) {
			player.sendSystemMessage(line);
		}
	}

	/** The report lines for a living entity. */
	public static List<Component> describe(LivingEntity target) {
		List<Component> out = new ArrayList<>();
		out.add(Component.translatable("item.murimcraft.inspector_wand.entity",
				target.getName(), BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString()));
		// Off a server level only the name and type line is returned, since the realm names below
		// are looked up through a ServerLevel.
		if (!(target.level() instanceof ServerLevel level)) {
			return out;
		}
		// Players return after their three extra lines, so the realm, standing, sect and goal
		// lines are only for non-player entities.
		if (target instanceof ServerPlayer player) {
			Cultivation c = MurimAttachments.get(player);
			// Both qi values are shown to one decimal place, so an inner qi of 3.14159 prints as
			// "3.1".
			out.add(Component.translatable("item.murimcraft.inspector_wand.cultivation",
					NpcTiers.realmName(level, c.realm()), String.format("%.1f", c.innerQi()), String.format("%.1f", c.qi())));
			out.add(Component.translatable("item.murimcraft.inspector_wand.sect",
					c.sect().map(Identifier::toString).orElse("-")));
			out.add(Component.translatable("item.murimcraft.inspector_wand.heart_demon",
					String.format("%.1f", MurimAttachments.heartDemon(player).meter())));
			return out;
		}
		// The realm attachment is read without being created; an entity without one simply gets no
		// realm line.
		MobRealm mobRealm = target.getExistingDataOrNull(WorldContent.MOB_REALM);
		if (mobRealm != null) {
			out.add(Component.translatable("item.murimcraft.inspector_wand.mob_realm",
					NpcTiers.realmName(level, mobRealm.realm()),
					Component.translatable(mobRealm.elite()
							? "item.murimcraft.inspector_wand.elite" : "item.murimcraft.inspector_wand.ordinary")));
		}
		if (target instanceof Mob mob) {
			NpcStanding standing = NpcTiers.standing(mob);
			if (standing != null) {
				out.add(Component.translatable("item.murimcraft.inspector_wand.npc",
						standing.tier().id(), standing.identity().isEmpty() ? "-" : standing.identity(),
						NpcTiers.realmName(level, standing.realm()), NpcTiers.realmName(level, standing.potential())));
			}
			// A SectVillager's sect is checked first, then a SectMaster's; any other mob has no
			// sect line.
			Identifier sect = mob instanceof SectVillager v ? v.sect() : mob instanceof SectMaster m ? m.sect() : null;
			if (sect != null) {
				out.add(Component.translatable("item.murimcraft.inspector_wand.sect", sect.toString()));
			}
			// Only the first running goal in the selector's order is named, by its simple class
			// name; "-" means no goal is running.
			String goal = mob.goalSelector.getAvailableGoals().stream()
					.filter(WrappedGoal::isRunning)
					.map(g -> g.getGoal().getClass().getSimpleName())
					.findFirst().orElse("-");
			LivingEntity foe = mob.getTarget();
			out.add(Component.translatable("item.murimcraft.inspector_wand.goal", goal,
					foe == null ? "-" : foe.getName()));
		}
		return out;
	}

	/** The report lines for a block position: block, chunk qi, claim and structures. */
	public static List<Component> describe(ServerLevel level, BlockPos pos) {
		List<Component> out = new ArrayList<>();
		out.add(Component.translatable("item.murimcraft.inspector_wand.block",
				level.getBlockState(pos).getBlock().getName(), pos.toShortString()));
		// The dominant element is lowercased and the total is rounded to a whole number, so a
		// total of 12.6 shows as "13".
		ChunkQi qi = FengShui.read(level, pos);
		out.add(Component.translatable("item.murimcraft.inspector_wand.chunk_qi",
				qi.dominant().name().toLowerCase(Locale.ROOT), String.format("%.0f", qi.total())));
		// With no site at the position the line is no_claim; a site with no recorded claim still
		// shows its kind, with "-" as the sect.
		Component claim = ClaimService.siteAt(level, pos)
				.map(site -> Component.translatable("item.murimcraft.inspector_wand.claim",
						site.kind().name().toLowerCase(Locale.ROOT),
						SectClaims.get(level.getServer()).claim(site.key()).map(c -> c.sect().toString()).orElse("-")))
				.orElse(Component.translatable("item.murimcraft.inspector_wand.no_claim"));
		out.add(claim);
		List<String> structures = new ArrayList<>();
		// Every structure covering the position is named by its registry key; if none cover it,
		// the line shows "-".
		level.structureManager().getAllStructuresAt(pos).forEach((structure, refs) ->
				structures.add(String.valueOf(level.registryAccess()
						.lookupOrThrow(Registries.STRUCTURE).getKey(structure))));
		out.add(Component.translatable("item.murimcraft.inspector_wand.structures",
				structures.isEmpty() ? "-" : String.join(", ", structures)));
		return out;
	}
}
