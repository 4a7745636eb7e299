package com.syrobex.murimcraft.village.locate;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.village.city.TangCity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.ResourceOrTagKeyArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jspecify.annotations.Nullable;

/**
 * Locate for our structures: fixed sites and the Tang city centre are answered directly by
 * distance; structures without a fixed site are handed to TownLocator.
 */
public final class MurimLocate {
    private MurimLocate() {}

    /** The one site a locate resolves to, whichever path found it. */
    public record Answer(ResourceKey<Level> dimension, BlockPos pos, int distance) {}

    /**
     * Returns the reported distance, 0 when nothing was found, the TownLocator result when a scan
     * is needed, or null when no structure in the argument is one of ours.
     */
    public static @Nullable Integer locate(CommandSourceStack source, ResourceOrTagKeyArgument.Result<Structure> target) {
        var registry = source.getLevel().registryAccess().lookupOrThrow(Registries.STRUCTURE);
        var members = target.unwrap().map(
                key -> registry.get(key).<List<Holder<Structure>>>map(List::of).orElse(List.of()),
                tag -> registry.get(tag).map(set -> set.stream().toList()).orElse(List.of()));
        // Null tells the caller to fall back to the normal locate for structures that are not
        // ours.
        if (members.stream().noneMatch(MurimLocate::ours)) return null;
        String name = target.asPrintable();

        // Sites are resolved against the overworld generator.
        var overworld = source.getServer().overworld();
        var cache = overworld.getChunkSource();
        var state = cache.getGeneratorState();
        BlockPos from = overworldOrigin(source);
        // With structure generation off, fixed sites are skipped and every member goes to the
        // scan.
        boolean gated = !source.getServer().getWorldGenSettings().options().generateStructures();

        // Fixed sites and the city centre compete by distance.
        var bestHit = gated ? Optional.<SiteLocate.Hit>empty()
                : SiteLocate.nearest(members, cache.getGenerator(), cache.randomState(), state, from);
        // Distance is horizontal only and truncated to an int.
        var best = bestHit.<Answer>map(h -> new Answer(Level.OVERWORLD, h.pos(),
                (int) Math.hypot(h.pos().getX() - from.getX(), h.pos().getZ() - from.getZ()))).orElse(null);
        long seed = overworld.getSeed();
        for (var h : members) {
            if (stamped(h)) {
                var at = TangCity.centre(seed);
                int distance = (int) Math.hypot(at[0] - from.getX(), at[1] - from.getZ());
                // Ties keep the earlier answer; the city centre only replaces a strictly closer
                // one.
                if (best != null && distance >= best.distance()) continue;
                // Y is 0 because only x and z of the centre are known; the report prints ~ for
                // height.
                best = new Answer(Level.OVERWORLD, new BlockPos(at[0], 0, at[1]), distance);
            }
        }

        // Structures without a fixed site, or any when structure generation is off, go to TownLocator's scan.
        var needsScan = new ArrayList<Holder<Structure>>();
        for (var h : members) {
            // The Tang city never needs a scan; other members need one when generation is off or
            // they have no fixed-site placement.
            if (!stamped(h) && (gated || SiteLocate.placement(state, h).isEmpty())) needsScan.add(h);
        }
        if (needsScan.isEmpty()) {
            if (best == null) {
                source.sendFailure(Component.translatable("commands.locate.structure.not_found", name));
                return 0;
            }
            report(source, name, best);
            Murimcraft.LOGGER.info(
                    "Structure locate {} from seed sites: {} distance={}", name, best.pos(), best.distance());
            // The returned distance is the command result; 0 above means nothing was found.
            return best.distance();
        }
        // The best seed answer so far is handed on so the scan can compare against it.
        return TownLocator.enqueue(source, name, needsScan, best);
    }

    /** Structures whose site is the Tang city centre. */
    static boolean stamped(Holder<Structure> h) {
        return h.is(TANG_CITY);
    }

    static final ResourceKey<Structure> TANG_CITY =
            ResourceKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("murimcraft", "tang_city"));

    static boolean ours(Holder<Structure> h) {
        return h.unwrapKey().map(k -> k.identifier().getNamespace().equals("murimcraft")).orElse(false);
    }

    /** The source position in overworld block coordinates; Nether positions are scaled by 8. */
    static BlockPos overworldOrigin(CommandSourceStack source) {
        var at = source.getPosition();
        // A Nether position times 8 gives the overworld block; y is kept unscaled. Other
        // dimensions are used as they are.
        int scale = source.getLevel().dimension() == Level.NETHER ? 8 : 1;
        return BlockPos.containing(at.x * scale, at.y, at.z * scale);
    }

    static void report(CommandSourceStack source, String name, Answer answer) {
        BlockPos pos = answer.pos();
        var coords = ComponentUtils.wrapInSquareBrackets(
                        Component.translatable(
                                "chat.coordinates", pos.getX(), "~", pos.getZ()))
                .withStyle(style -> style
                        .withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent.SuggestCommand("/execute in "
                                + answer.dimension().identifier() + " run tp @s "
                                + pos.getX() + " ~ " + pos.getZ()))
                        .withHoverEvent(new HoverEvent.ShowText(
                                Component.translatable("chat.coordinates.tooltip"))));
        source.sendSuccess(() -> Component.translatable(
                "commands.locate.structure.success", name, coords, answer.distance()), false);
    }
}
