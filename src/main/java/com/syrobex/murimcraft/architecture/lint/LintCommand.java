/*
 * Registers two admin subcommands under the shared murim root that run StructureLint and report to
 * chat and the log. structures lists every .nbt under the structure resource folder in all
 * namespaces and reads each through TemplateView. It drops allowed hits and tallies the rest by
 * directory. area builds a LevelView over a cube around the caller, wiring in CityLint street
 * heights when CityIndex finds a city there. Both reload the allow-list on every run and return
 * the remaining hit count as the command result.
 */
package com.syrobex.murimcraft.architecture.lint;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.village.city.CityIndex;
import com.syrobex.murimcraft.village.city.CityLint;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;

/**
 * {@code /murim lint ...} - run the structure linter without a client.
 *
 * {@code structures} checks the structure templates on disk. {@code area} checks the
 * loaded blocks around the caller, against the city's streets when a city owns the spot.
 */
public final class LintCommand {

    private static final Logger LOG = LogUtils.getLogger();

    private LintCommand() {
    }

    /**
     * Without a filter, structures receives an empty string, which matches every source;
     * greedyString lets a filter contain spaces. The argument type limits radius to 1 through 128.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(MurimPerms.root(d)
                .then(MurimPerms.admin("lint")
                        .then(MurimPerms.admin("structures")
                                .executes(c -> structures(c.getSource(), ""))
                                .then(MurimPerms.arg("filter", StringArgumentType.greedyString())
                                        .executes(c -> structures(c.getSource(),
                                                StringArgumentType.getString(c, "filter")))))
                        .then(MurimPerms.admin("area")
                                .then(MurimPerms.arg("radius", IntegerArgumentType.integer(1, 128))
                                        .executes(c -> area(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "radius")))))));
    }

    /**
     * One line per hit, greppable as {@code MURIM_LINT}, plus a per-family tally.
     */
    private static int structures(CommandSourceStack src, String filter) {
        MinecraftServer server = src.getServer();
        LintAllow allow = LintAllow.load();
        int templates = 0;
        int hits = 0;
        Map<String, Integer> byFamily = new TreeMap<>();

        Map<Identifier, Resource> found = server.getResourceManager().listResources(
                "structure", id -> id.getPath().endsWith(".nbt"));
        for (Map.Entry<Identifier, Resource> e : found.entrySet()) {
            Identifier id = e.getKey();
            // Example: murimcraft:structure/village/house_a.nbt gives village/house_a. Ids from
            // other namespaces keep a namespace: prefix, so allow-list globs must include it.
            String name = id.getPath()
                    .substring("structure/".length())
                    .replaceAll("\\.nbt$", "");
            String source = id.getNamespace().equals("murimcraft") ? name : id.getNamespace() + ":" + name;
            // Plain substring match, not the allow-list glob syntax.
            if (!filter.isEmpty() && !source.contains(filter)) continue;

            try (InputStream in = e.getValue().open()) {
                List<StructureLint.Hit> left = allow.filter(source, StructureLint.run(TemplateView.read(in)));
                // Counts only templates that were read and linted; an unreadable one is logged
                // below and not counted.
                templates++;
                hits += left.size();
                if (!left.isEmpty()) {
                    // family = the source's parent directory
                    byFamily.merge(source.contains("/") ? source.substring(0, source.lastIndexOf('/')) : source,
                            left.size(), Integer::sum);
                }
                for (StructureLint.Hit hit : left) {
                    LOG.info("MURIM_LINT {} {}", source, hit);
                }
            } catch (Exception ex) {
                // a structure we cannot read is a hole in the report: say so rather than skip
                LOG.warn("MURIM_LINT {} unreadable: {}", source, ex.toString());
            }
        }

        // The sendSuccess lambdas need effectively final copies of the counters.
        int templateTotal = templates;
        int hitTotal = hits;
        src.sendSuccess(() -> Component.literal("StructureLint: " + hitTotal + " hit(s) in "
                + templateTotal + " template(s)"), false);
        // TreeMap keys iterate in sorted order, so families print alphabetically.
        byFamily.forEach((family, count) ->
                src.sendSuccess(() -> Component.literal("  " + family + ": " + count), false));
        // The result is the hit count after the allow-list, the same number shown in chat.
        return hits;
    }

    /**
     * Lint the loaded blocks around the caller, with city streets when one owns them.
     */
    private static int area(CommandSourceStack src, int radius) {
        ServerLevel level = src.getLevel();
        BlockPos at = BlockPos.containing(src.getPosition());
        // Only the vertical range is clamped, between getMinY and getMaxY minus one. Example:
        // radius 4 at y = 70 spans y 66 to 74 and four blocks each way horizontally, a 9 by 9 by 9
        // cube.
        BoundingBox box = new BoundingBox(
                at.getX() - radius, Math.max(level.getMinY(), at.getY() - radius), at.getZ() - radius,
                at.getX() + radius, Math.min(level.getMaxY() - 1, at.getY() + radius), at.getZ() + radius);

        // streets are only known where a city generated
        CityIndex.Hit city = CityIndex.at(level, at.getX(), at.getZ());
        // Outside a city the view gets no street function at all.
        LevelView view = new LevelView(level, box, city == null ? null
                : CityLint.streets(level.getSeed(), city.site().plan(), city.layout()));

        String source = "area/" + at.getX() + "," + at.getY() + "," + at.getZ();
        List<StructureLint.Hit> left = LintAllow.load().filter(source, StructureLint.run(view));

        Map<String, Integer> byRule = new TreeMap<>();
        for (StructureLint.Hit hit : left) {
            // Sorted per-rule tally, printed in the summary through the map's {rule=count} string
            // form.
            byRule.merge(hit.rule(), 1, Integer::sum);
            LOG.info("MURIM_LINT {} {}", source, hit);
        }
        src.sendSuccess(() -> Component.literal("StructureLint: " + left.size() + " hit(s) within "
                + radius + (city != null ? " (city streets on)" : "") + " " + byRule), false);
        // the first eight go to chat; all of them are in the log, greppable
        left.stream().limit(8).forEach(hit ->
                src.sendSuccess(() -> Component.literal("  " + hit), false));
        // Returns every remaining hit, not just the eight shown in chat.
        return left.size();
    }
}
