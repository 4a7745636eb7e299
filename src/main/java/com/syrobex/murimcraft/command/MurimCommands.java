/*
 * Registers the /murim command tree on the server and implements each of its branches, which read
 * or change the per-player QiData attachment. The player branches (info, breakthrough, techniques,
 * recipes, cast) act on the player who ran the command, except info with a target. The admin
 * branches act on a set of selected players and are hidden unless the source holds gamemaster
 * permission. Each handler reads its arguments from the Brigadier context, fetches QiData with
 * player.getData, calls the cultivation, technique or recipe helpers and replies in chat. Handlers
 * return 1 or the number of targets on success and 0 when the request is rejected, and Brigadier
 * reports that number as the command result.
 */
package com.syrobex.murimcraft.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.syrobex.murimcraft.cultivation.BreakthroughManager;
import com.syrobex.murimcraft.cultivation.ComprehensionManager;
import com.syrobex.murimcraft.cultivation.Organization;
import com.syrobex.murimcraft.cultivation.OrganizationPassiveManager;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.cultivation.RecipeKnowledgeManager;
import com.syrobex.murimcraft.fengshui.FengShuiCommands;
import com.syrobex.murimcraft.item.RecipeBookItem;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.technique.MartialTechnique;
import com.syrobex.murimcraft.technique.TechniqueExecutor;
import com.syrobex.murimcraft.technique.TechniqueRegistry;

import java.util.Collection;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The annotation lets the NeoForge event bus find the static register handler below by itself, so
 * nothing has to register this class by hand.
 */
@EventBusSubscriber(modid = "murimcraft")
public class MurimCommands {
    /**
     * Built once from the gamemaster permission level and shared by every admin check: the admin
     * literal, the info target argument and the extra lines that help prints.
     */
    private static final Predicate<CommandSourceStack> ADMIN_PERMISSION = Commands.hasPermission(Commands.LEVEL_GAMEMASTERS);

    /**
     * Runs on each RegisterCommandsEvent, so the whole tree is rebuilt whenever the server reloads
     * its commands. It runs first, so the fuller trees registered later (PlayerCommands' help,
     * AdminCommand's deity) answer where both name the same path.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
        // Both trees go into the same dispatcher during the same event, so the feng shui
        // subcommands are rebuilt on every reload along with /murim.
        FengShuiCommands.register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Bare /murim and /murim help both print help. The requires calls on the info target
        // argument and on the admin literal hide those nodes from sources without permission, so
        // the nodes neither run nor appear in tab completion. Brigadier enforces the integer
        // ranges (slot 0 to 4, level 0 to 8, value 0 to 100) while parsing, so an out-of-range
        // number fails before any handler runs.
        dispatcher.register(Commands.literal("murim")
                .executes(MurimCommands::help)
                .then(Commands.literal("help").executes(MurimCommands::help))
                .then(Commands.literal("info")
                        .executes(MurimCommands::infoSelf)
                        .then(Commands.argument("target", EntityArgument.player())
                                .requires(MurimCommands::canUseAdminCommands)
                                .executes(MurimCommands::infoTarget)))
                .then(Commands.literal("breakthrough").executes(MurimCommands::breakthrough))
                .then(Commands.literal("techniques").executes(MurimCommands::techniques))
                .then(Commands.literal("recipes")
                        .executes(MurimCommands::recipes)
                        .then(Commands.argument("category", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    // Suggestions are the lower-cased enum names.
                                    // recipesByCategory upper-cases the input again before
                                    // valueOf, so a suggested word always resolves.
                                    // StringArgumentType.word still accepts any other word as
                                    // well.
                                    for (RecipeBookItem.RecipeCategory category : RecipeBookItem.RecipeCategory.values()) {
                                        builder.suggest(category.name().toLowerCase(Locale.ROOT));
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(MurimCommands::recipesByCategory)))
                .then(Commands.literal("cast")
                        .then(Commands.argument("slot", IntegerArgumentType.integer(0, 4))
                                .executes(MurimCommands::castTechnique)))
                .then(Commands.literal("admin")
                        .requires(MurimCommands::canUseAdminCommands)
                        .then(Commands.literal("setlevel")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .then(Commands.argument("level", IntegerArgumentType.integer(0, 8))
                                                .executes(MurimCommands::setLevel))))
                        .then(Commands.literal("setorg")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .then(Commands.argument("organization", StringArgumentType.word())
                                                .suggests((context, builder) -> {
                                                    // Suggests serialized names, the same form that
                                                    // findOrganization compares against, so a picked
                                                    // suggestion matches exactly.
                                                    for (Organization organization : Organization.values()) {
                                                        builder.suggest(organization.getSerializedName());
                                                    }
                                                    return builder.buildFuture();
                                                })
                                                .executes(MurimCommands::setOrganization))))
                        .then(Commands.literal("reset")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .executes(MurimCommands::reset)))
                        .then(Commands.literal("setcomprehension")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .then(Commands.argument("technique", StringArgumentType.word())
                                                .suggests((context, builder) -> {
                                                    // Offers every registered technique, not only those
                                                    // of the target's organization. setComprehension
                                                    // accepts any registered id.
                                                    for (MartialTechnique t : TechniqueRegistry.getAll()) {
                                                        builder.suggest(t.id());
                                                    }
                                                    return builder.buildFuture();
                                                })
                                                .then(Commands.argument("value", IntegerArgumentType.integer(0, 100))
                                                        .executes(MurimCommands::setComprehension)))))
                        .then(Commands.literal("deity")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .executes(MurimCommands::deity))))
        );
    }

    /**
     * Used as the requires predicate on the guarded nodes and called directly by help, so both
     * apply the same permission rule.
     */
    private static boolean canUseAdminCommands(CommandSourceStack source) {
        return ADMIN_PERMISSION.test(source);
    }

    private static int help(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        source.sendSuccess(() -> Component.literal("=== Murimcraft /murim ==="), false);
        source.sendSuccess(() -> Component.literal("/murim info - Show your cultivation status."), false);
        source.sendSuccess(() -> Component.literal("/murim breakthrough - Attempt a realm breakthrough."), false);
        source.sendSuccess(() -> Component.literal("/murim techniques - List your organization's techniques."), false);
        source.sendSuccess(() -> Component.literal("/murim recipes [category] - List learned recipe knowledge."), false);
        source.sendSuccess(() -> Component.literal("/murim cast <0-4> - Use a technique. Domains toggle on/off."), false);
        // The admin lines appear only when the same check that guards the admin branch passes, so
        // a player is not shown commands that the dispatcher would refuse.
        if (canUseAdminCommands(source)) {
            source.sendSuccess(() -> Component.literal("/murim info <target> - Inspect another player's cultivation status."), false);
            source.sendSuccess(() -> Component.literal("/murim admin setlevel <targets> <0-8> - Set cultivation realm."), false);
            source.sendSuccess(() -> Component.literal("/murim admin setorg <targets> <organization> - Set martial organization."), false);
            source.sendSuccess(() -> Component.literal("/murim admin setcomprehension <targets> <technique> <0-100> - Set technique comprehension %."), false);
            source.sendSuccess(() -> Component.literal("/murim admin deity <targets> - Max cultivation, comprehension, qi for debugging."), false);
            source.sendSuccess(() -> Component.literal("/murim admin reset <targets> - Reset cultivation data."), false);
        }
        return 1;
    }

    private static int infoSelf(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // getPlayerOrException throws a CommandSyntaxException when the source is not a player,
        // such as the server console, so the console has to use the target form.
        return sendInfo(context.getSource(), context.getSource().getPlayerOrException());
    }

    private static int infoTarget(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return sendInfo(context.getSource(), EntityArgument.getPlayer(context, "target"));
    }

    private static int sendInfo(CommandSourceStack source, net.minecraft.server.level.ServerPlayer player) {
        QiData data = player.getData(HPAttachments.QI_DATA.get());
        // A null organization shows as Unaligned. The passive line below is skipped in that case
        // because there is no organization to pass to getPassiveDescription.
        String org = data.getOrganization() == null ? "Unaligned" : data.getOrganization().getDisplayName();
        source.sendSuccess(() -> Component.literal("=== Murimcraft: " + player.getGameProfile().name() + " ==="), false);
        source.sendSuccess(() -> Component.literal("Realm: " + data.getRealmDisplayName() + " (level " + data.getLevel() + ")"), false);
        source.sendSuccess(() -> Component.literal("Organization: " + org), false);
        if (data.getOrganization() != null) {
            source.sendSuccess(() -> Component.literal("Passive: " + OrganizationPassiveManager.getPassiveDescription(data.getOrganization())), false);
        }
        source.sendSuccess(() -> Component.literal("Inner Qi: " + data.getQi() + "/" + data.getMaxQi() + " " + data.getQiType().getDisplayName()), false);
        source.sendSuccess(() -> Component.literal("Innate Qi: " + data.getInnateQi() + " (HP +" + data.getInnateQiHpBonus() + ")"), false);
        // Purity is a fraction scaled to a percentage, so 0.856 becomes 85.6 and rounds to 86%.
        source.sendSuccess(() -> Component.literal("Purity: " + Math.round(data.getQiPurity() * 100.0F) + "%"), false);
        source.sendSuccess(() -> Component.literal("Battle stance: " + (data.isBattleStance() ? "active" : "inactive")), false);
        if (data.isDomainActive()) {
            // Both radii are rounded separately, so a radius of 7.4 out of 12.6 shows as 7/13.
            source.sendSuccess(() -> Component.literal("Domain: ACTIVE (radius " + Math.round(data.getDomainCurrentRadius()) + "/" + Math.round(data.getDomainMaxRadius()) + ")"), false);
        }
        // The average is also a fraction; 0.333 becomes 33%.
        source.sendSuccess(() -> Component.literal("Average comprehension: " + Math.round(ComprehensionManager.getAverageComprehension(data) * 100.0F) + "%"), false);
        // Counts every technique in the registry, not the ones this player has learned.
        source.sendSuccess(() -> Component.literal("Registered techniques: " + TechniqueRegistry.getAll().size()), false);
        source.sendSuccess(() -> Component.literal("Known recipes: " + RecipeKnowledgeManager.getKnownCount(data)), false);
        return 1;
    }

    private static int recipes(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer player = context.getSource().getPlayerOrException();
        QiData data = player.getData(HPAttachments.QI_DATA.get());
        player.sendSystemMessage(Component.literal("=== Murimcraft Recipe Knowledge ==="));
        // For each category, shows how many of its recipe ids the player knows against the size of
        // the category's id list, e.g. 3/10.
        for (RecipeBookItem.RecipeCategory category : RecipeBookItem.RecipeCategory.values()) {
            int known = RecipeKnowledgeManager.getKnownCount(data, category);
            player.sendSystemMessage(Component.literal(category.getDisplayName() + ": " + known + "/" + category.recipeIds().size()));
        }
        player.sendSystemMessage(Component.literal("Use /murim recipes <category> for details."));
        return 1;
    }

    private static int recipesByCategory(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer player = context.getSource().getPlayerOrException();
        QiData data = player.getData(HPAttachments.QI_DATA.get());
        String rawCategory = StringArgumentType.getString(context, "category").toUpperCase(Locale.ROOT);
        RecipeBookItem.RecipeCategory category;
        // valueOf matches only the exact constant name, which is why the input was upper-cased. An
        // unknown word lands in the catch, which replies, lists nothing and returns 0.
        try {
            category = RecipeBookItem.RecipeCategory.valueOf(rawCategory);
        } catch (IllegalArgumentException ex) {
            player.sendSystemMessage(Component.literal("Unknown recipe category: " + rawCategory.toLowerCase(Locale.ROOT)));
            return 0;
        }
        player.sendSystemMessage(Component.literal("=== " + category.getDisplayName() + " recipes ==="));
        for (String recipeId : category.recipeIds()) {
            boolean known = data.knowsRecipe(recipeId);
            player.sendSystemMessage(Component.literal((known ? "[Known] " : "[Unknown] ") + RecipeKnowledgeManager.formatRecipeId(recipeId)));
        }
        return 1;
    }

    private static int breakthrough(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer player = context.getSource().getPlayerOrException();
        QiData data = player.getData(HPAttachments.QI_DATA.get());
        BreakthroughManager.BreakthroughResult result = BreakthroughManager.attempt(data, 0.0F);
        // The reply is sent whether or not the attempt succeeds. The chance fraction is shown as a
        // rounded percentage, so 0.375 shows as 38%, and the command result is 1 only on success.
        player.sendSystemMessage(Component.literal(result.message() + " Chance: " + Math.round(result.chance() * 100.0F) + "%"));
        return result.success() ? 1 : 0;
    }

    private static int techniques(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer player = context.getSource().getPlayerOrException();
        QiData data = player.getData(HPAttachments.QI_DATA.get());
        // Without an organization there is no technique list to show, so the command stops here
        // with result 0.
        if (data.getOrganization() == null) {
            player.sendSystemMessage(Component.literal("You have not joined a martial organization yet."));
            return 0;
        }
        player.sendSystemMessage(Component.literal("=== " + data.getOrganization().getDisplayName() + " Techniques ==="));
        player.sendSystemMessage(Component.literal("Passive: " + OrganizationPassiveManager.getPassiveDescription(data.getOrganization())));
        // previous starts at 1.0 so that the first technique's unlock test is given a full
        // predecessor value. After that, each technique is tested against the comprehension of the
        // one listed before it. With comprehensions 0.6 then 0.3, the second technique is checked
        // with 0.6 and the third with 0.3, so the order returned by getTechniques decides the
        // chain.
        float previous = 1.0F;
        for (MartialTechnique technique : TechniqueRegistry.getTechniques(data.getOrganization())) {
            float comprehension = data.getComprehension(technique.id());
            boolean unlocked = technique.isUnlocked(data.getLevel(), previous);
            player.sendSystemMessage(Component.literal((unlocked ? "[Unlocked] " : "[Locked] ") + technique.displayName() + " - " + Math.round(comprehension * 100.0F) + "%"));
            previous = comprehension;
        }
        return 1;
    }

    private static int castTechnique(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer player = context.getSource().getPlayerOrException();
        // The slot is already bounded to 0..4 by the argument type, so TechniqueExecutor.cast only
        // ever receives those values from here.
        int slot = IntegerArgumentType.getInteger(context, "slot");
        TechniqueExecutor.CastResult result = TechniqueExecutor.cast(player, slot);
        // The true flag sends the result as an overlay above the hotbar instead of a chat line,
        // which suits casting over and over.
        player.sendSystemMessage(result.message(), true);
        return result.success() ? 1 : 0;
    }

    private static int setLevel(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Collection<net.minecraft.server.level.ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
        int level = IntegerArgumentType.getInteger(context, "level");
        // Each target is changed and told on its own; the source gets one summary after the loop.
        for (net.minecraft.server.level.ServerPlayer target : targets) {
            QiData data = target.getData(HPAttachments.QI_DATA.get());
            data.setLevel(level);
            // Qi is refilled after setLevel, so getMaxQi reads the maximum for the new realm
            // rather than the old one.
            data.setQi(data.getMaxQi());
            target.sendSystemMessage(Component.literal("Your realm was set to " + data.getRealmDisplayName() + "."));
        }
        // The true flag lets the confirmation be logged and relayed to other operators, as vanilla
        // admin commands do.
        context.getSource().sendSuccess(() -> Component.literal("Set realm level " + level + " for " + targets.size() + " player(s)."), true);
        // EntityArgument.getPlayers throws when the selector matches no player, so a run that gets
        // this far always has at least one target and returns that count.
        return targets.size();
    }

    private static int setOrganization(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The organization is resolved before the targets are read, so an unknown name fails with
        // result 0 and no player is changed.
        String id = StringArgumentType.getString(context, "organization").toLowerCase(Locale.ROOT);
        Organization organization = findOrganization(id);
        if (organization == null) {
            context.getSource().sendFailure(Component.literal("Unknown organization: " + id));
            return 0;
        }
        Collection<net.minecraft.server.level.ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
        for (net.minecraft.server.level.ServerPlayer target : targets) {
            QiData data = target.getData(HPAttachments.QI_DATA.get());
            data.setOrganization(organization);
            target.sendSystemMessage(Component.literal("You joined " + organization.getDisplayName() + "."));
        }
        context.getSource().sendSuccess(() -> Component.literal("Set organization to " + organization.getDisplayName() + " for " + targets.size() + " player(s)."), true);
        return targets.size();
    }

    /**
     * Scans every Organization value and compares serialized names exactly. It returns null when
     * none match, and setOrganization turns that null into a failure message.
     */
    private static Organization findOrganization(String id) {
        for (Organization organization : Organization.values()) {
            if (organization.getSerializedName().equals(id)) {
                return organization;
            }
        }
        return null;
    }

    private static int setComprehension(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Collection<net.minecraft.server.level.ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
        String techniqueId = StringArgumentType.getString(context, "technique");
        int percent = IntegerArgumentType.getInteger(context, "value");
        // The whole-number percentage is stored as a fraction, e.g. 75 becomes 0.75. This is the
        // same scale that sendInfo and techniques multiply back by 100.
        float value = percent / 100.0F;
        // The word argument accepts any string, so the id is checked against the registry here
        // before any player is touched. An unknown id returns 0 with only a failure message.
        boolean found = TechniqueRegistry.getAll().stream().anyMatch(t -> t.id().equals(techniqueId));
        if (!found) {
            context.getSource().sendFailure(Component.literal("Unknown technique: " + techniqueId));
            return 0;
        }
        for (net.minecraft.server.level.ServerPlayer target : targets) {
            QiData data = target.getData(HPAttachments.QI_DATA.get());
            data.setComprehension(techniqueId, value);
            target.sendSystemMessage(Component.literal("Comprehension of " + techniqueId + " set to " + percent + "%."));
        }
        context.getSource().sendSuccess(() -> Component.literal("Set " + techniqueId + " comprehension to " + percent + "% for " + targets.size() + " player(s)."), true);
        return targets.size();
    }

    private static int deity(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // As in the other admin handlers, the selector is resolved once and every matched player
        // gets the same changes.
        Collection<net.minecraft.server.level.ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
        for (net.minecraft.server.level.ServerPlayer target : targets) {
            QiData data = target.getData(HPAttachments.QI_DATA.get());
            // Organization, level and purity are set before qi, so getMaxQi reflects them. Every
            // registered technique is then set to full comprehension, whichever organization it
            // belongs to.
            data.setOrganization(Organization.MARTIAL_DRAGON);
            data.setLevel(8);
            data.setQiPurity(1.0F);
            data.setQi(data.getMaxQi());
            for (MartialTechnique technique : TechniqueRegistry.getAll()) {
                data.setComprehension(technique.id(), 1.0F);
            }
            target.sendSystemMessage(Component.literal("You have ascended as the Martial Dragon. All arts are yours."));
        }
        // The summary reports how many players were changed, and the same count is the command
        // result.
        context.getSource().sendSuccess(() -> Component.literal("Granted deity status to " + targets.size() + " player(s)."), true);
        return targets.size();
    }

    private static int reset(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Collection<net.minecraft.server.level.ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
        for (net.minecraft.server.level.ServerPlayer target : targets) {
            // What gets cleared is decided entirely inside QiData.fullReset; this handler only
            // applies it to each target and reports the count.
            target.getData(HPAttachments.QI_DATA.get()).fullReset();
            target.sendSystemMessage(Component.literal("Your martial path has been crippled and reset."));
        }
        context.getSource().sendSuccess(() -> Component.literal("Reset cultivation data for " + targets.size() + " player(s)."), true);
        return targets.size();
    }
}
