package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cine.Cinematics;
import com.syrobex.murimcraft.data.MethodFusion;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.faction.Renown;
import com.syrobex.murimcraft.net.CultivationMoment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

/**
 * Method fusions: meditating long enough on an active method that a {@link MethodFusion} uses,
 * with a known method in every one of its input groups, opens the fused method once the player's
 * realm and inner qi suffice.
 */
public final class MethodFusions {

    private MethodFusions() {}

    public enum Result { OPENED, SHALLOW, NONE }

    /** A discovered fusion: its result, the inputs as the player knows them, and whether it is a
     *  sea fusion. */
    public record Fused(Identifier result, List<Identifier> inputs, boolean sea) {}

    /** Called each meditation second with the whole seconds sat so far. */
    static void meditationSecond(ServerPlayer p, Session s, long now) {
        // Whole seconds since meditation began, truncated; 59 ticks count as 2.
        consider(p, (int) ((now - s.meditatingSince) / 20L));
    }

    /**
     * Consider the fusions for {@code sat} seconds of meditation. Returns {@link Result#OPENED} when
     * a fusion opened, {@link Result#SHALLOW} when one was ready but the realm or inner qi fell
     * short, otherwise {@link Result#NONE}.
     */
    public static Result consider(ServerPlayer p, int sat) {
        Progress progress = MurimAttachments.progress(p);
        if (progress.method().isEmpty()) return Result.NONE; // no active method
        Identifier active = progress.method().get();
        Cultivation c = MurimAttachments.get(p);
        Result out = Result.NONE;
        for (var e : registry(p).entrySet()) {
            MethodFusion f = e.getValue();
            // The sat threshold keeps the fusion ready on every later second too, so the checks
            // below repeat each second.
            if (progress.knowsMethod(f.result()) || !f.uses(active) || sat < f.ponder()) continue;
            if (!flows(progress, f)) continue;
            // Ready, but the body can't hold it yet.
            if (c.realm() < f.realm() || c.innerQi() < f.innerQi()) {
                // Said once, on the second the pondering completes.
                if (sat == f.ponder() && out == Result.NONE) p.sendSystemMessage(
                        Component.translatable("murimcraft.fusion.shallow")
                                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
                out = Result.SHALLOW;
                continue;
            }
            // At most one fusion opens per call; registry order decides which.
            open(p, e.getKey().identifier(), f);
            return Result.OPENED;
        }
        return out;
    }

    /** Whether every input group has at least one method the player knows. */
    static boolean flows(Progress progress, MethodFusion f) {
        for (List<Identifier> input : f.inputs()) {
            if (input.stream().noneMatch(progress::knowsMethod)) return false;
        }
        return true;
    }

    /** Open a fusion: learn the result (and its techniques), mark the moment, and — when it's a
     *  sea fusion — let the world know. */
    static void open(ServerPlayer p, Identifier id, MethodFusion f) {
        // The method is stored before the moment and messages so later reads of progress see it.
        MurimAttachments.updateProgress(p, x -> x.withLearnedMethod(f.result()));
        MethodTechniques.grant(p, f.result());
        long now = p.level().getGameTime();
        // Every fusion is an epiphany; a sea fusion hits harder.
        Breakthrough.moment(p, CultivationMoment.Kind.EPIPHANY, MurimAttachments.get(p).realm(), 0,
                f.sea() ? 2f : 0f, now);
        // The fusion's cutscene, if it names one; unknown ids are skipped.
        f.cutscene()
                .filter(k -> p.level().registryAccess().lookupOrThrow(MurimRegistries.CUTSCENE)
                        .containsKey(ResourceKey.create(MurimRegistries.CUTSCENE, k)))
                .ifPresent(k -> Cinematics.start(p, ResourceKey.create(MurimRegistries.CUTSCENE, k), null));
        Proclamation.witness(p);
        Component result = name(f.result());
        p.sendSystemMessage(Component.translatable(
                        f.sea() ? "murimcraft.fusion.sea" : "murimcraft.fusion.opened",
                        rivers(known(MurimAttachments.progress(p), f)), result)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        // A sea fusion is announced to every other player.
        if (f.sea()) {
            Component epithet = Renown.name(p);
            // Players without an epithet are proclaimed by display name alone.
            Component who = epithet == null ? p.getDisplayName()
                    : Component.translatable("murimcraft.renown.named", p.getDisplayName(), epithet);
            Component line = Component.translatable("murimcraft.fusion.proclaim", who, result)
                    .withStyle(ChatFormatting.GOLD);
            for (ServerPlayer other : p.level().getServer().getPlayerList().getPlayers()) {
                if (other != p) other.sendSystemMessage(line);
            }
        }
        Murimcraft.LOGGER.info("{} fused {} into {}", p.getName().getString(), id, f.result());
    }

    /** The fusions whose result the player knows, one per result. */
    public static List<Fused> discovered(ServerPlayer p) {
        Progress progress = MurimAttachments.progress(p);
        List<Fused> out = new ArrayList<>();
        for (MethodFusion f : registry(p)) {
            // Several fusions can share a result; only the first in registry order is listed.
            if (progress.knowsMethod(f.result()) && out.stream().noneMatch(d -> d.result().equals(f.result())))
                out.add(new Fused(f.result(), known(progress, f), f.sea()));
        }
        return out;
    }

    /** The inputs of a fusion as the player knows them: the first known method of each group,
     *  otherwise the group's first. */
    static List<Identifier> known(Progress progress, MethodFusion f) {
        List<Identifier> out = new ArrayList<>();
        for (List<Identifier> input : f.inputs())
            out.add(input.stream().filter(progress::knowsMethod).findFirst().orElse(input.getFirst()));
        return out;
    }

    /** Rivers as prose: "A", "A and B", "A, B and C". */
    static Component rivers(List<Identifier> ids) {
        MutableComponent names = Component.empty();
        for (int i = 0; i < ids.size(); i++) {
            // Example: three names give "A, B and C"; an empty list gives an empty component.
            if (i > 0) names.append(i == ids.size() - 1 ? " and " : ", ");
            names.append(name(ids.get(i)));
        }
        return names;
    }

    static Component name(Identifier method) {
        return Component.translatable("cultivation_method." + method.getNamespace() + "." + method.getPath());
    }

    private static Registry<MethodFusion> registry(ServerPlayer p) {
        return p.level().registryAccess().lookupOrThrow(MurimRegistries.METHOD_FUSION);
    }
}
