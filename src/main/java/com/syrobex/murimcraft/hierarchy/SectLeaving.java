package com.syrobex.murimcraft.hierarchy;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.mission.SectMission;
import com.syrobex.murimcraft.site.JoinSectEvent;
import com.syrobex.murimcraft.tang.TangClan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Leaving a sect: the exit itself, the pause before joining again, and the record of which sects
 * the player deserted.
 *
 * Leaving strips seats, merit and the current mission, but keeps the realm. {@link #refusal}
 * forbids rejoining a deserted sect, and any join within {@link #COOLDOWN} of leaving.
 */
public final class SectLeaving {

    /** Three Minecraft days, in ticks, before another sect can be joined. */
    public static final long COOLDOWN = 72000L;

    /** Sects this player deserted: never allowed back into them. */
    public record Deserted(List<Identifier> sects) {
        /**
         * Shared empty record for players who never deserted; the constructor copy keeps it
         * immutable.
         */
        public static final Deserted NONE = new Deserted(List.of());

        public static final MapCodec<Deserted> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.listOf().optionalFieldOf("sects", List.of()).forGetter(Deserted::sects))
                .apply(i, Deserted::new));

        public Deserted {
            // Defensive immutable copy, so a later caller mutating its own list cannot change a
            // stored record, and `with` must build a new list.
            sects = List.copyOf(sects);
        }

        public Deserted with(Identifier sect) {
            // Desertion is recorded once per sect; repeat leaves return the same instance instead
            // of growing the list.
            if (sects.contains(sect)) {
                return this;
            }
            List<Identifier> next = new ArrayList<>(sects);
            next.add(sect);
            return new Deserted(next);
        }
    }

    /** Outcome of a leave attempt - each has its own chat line. */
    public enum Result {
        LEFT, NO_SECT, IN_DUEL;

        public String key() {
            // Example: IN_DUEL maps to "murimcraft.sect.leave.in_duel"; ROOT locale keeps the
            // lowercasing stable on every server locale.
            return "murimcraft.sect.leave." + name().toLowerCase(Locale.ROOT);
        }
    }

    private SectLeaving() {
    }

    /**
     * The blocker for joining `sect`, or null to let the join through: the player deserted that
     * sect before, or left a sect less than the cooldown ago.
     */
    public static @Nullable Component refusal(ServerPlayer player, Identifier sect) {
        Deserted deserted = player.getData(MurimAttachments.DESERTED);
        // Desertion outranks the cooldown: a deserted sect is refused forever, even long after the
        // cooldown runs out.
        if (deserted.sects().contains(sect)) {
            return Component.translatable("murimcraft.sect.leave.refuse_deserter");
        }
        // Zero means the player has never left a sect, so the cooldown check below skips it.
        long left = MurimAttachments.progress(player).sectLeft();
        // Overworld game time is used both here and when leaving, so both sides read the same
        // clock whatever dimension the player is in.
        long now = player.level().getServer().overworld().getGameTime();
        if (left > 0L && now - left < COOLDOWN) {
            // Remaining cooldown in whole days, rounded up.
            long days = Math.max(1L, (COOLDOWN - (now - left) + 23999L) / 24000L);
            return Component.translatable("murimcraft.sect.leave.refuse_cooldown", days);
        }
        return null;
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((JoinSectEvent event) -> {
            // Every join attempt passes through this check, so sect sites need no desertion or
            // cooldown logic of their own.
            Component why = refusal(event.player(), event.sect());
            if (why != null) {
                event.refuse(why);
            }
        });
    }

    /**
     * Leave the current sect: seats released, merit and mission cleared, the join cooldown
     * started and the desertion recorded. Refused with a message when the player has no sect or
     * is in an arena duel.
     */
    public static Result leave(ServerPlayer player) {
        Cultivation data = MurimAttachments.get(player);
        // The no-sect check comes first, so a player without a sect gets NO_SECT even while in a
        // duel.
        Result result = data.sect().isEmpty() ? Result.NO_SECT
                : player.getData(MurimAttachments.ARENA_DUEL).active() ? Result.IN_DUEL
                : Result.LEFT;
        if (result != Result.LEFT) {
            player.sendSystemMessage(Component.translatable(result.key()));
            return result;
        }
        Identifier old = data.sect().get();
        // Tang clan departures skip everything below, including the seat release, merit clearing,
        // cooldown and desertion record here.
        if (TangClan.SECT.equals(old)) { // the Tang clan handles its own departure
            TangClan.desert(player);
            return Result.LEFT;
        }
        // Seats in every sect go with the allegiance.
        SeatRoll roll = SeatRoll.get(player.level().getServer());
        // Seats are released in every sect the player holds one in, not only the sect being left,
        // and the alliance seat goes too.
        for (Identifier held : roll.sectsHeldBy(player.getUUID())) {
            roll.release(held, player.getUUID());
        }
        // The sect and alliance merit pools and the current mission are cleared.
        CultMerit.set(player, 0);
        player.setData(MurimAttachments.ALLIANCE_MERIT, MeritState.EMPTY);
        player.setData(MurimAttachments.SECT_MISSION, SectMission.NONE);
        // The sect is cleared before `settle` runs, so settle finds no hierarchy and claims no new
        // seat.
        MurimAttachments.update(player, c -> c.withSect(Optional.empty()));
        long now = player.level().getServer().overworld().getGameTime();
        // Stamping the leave time is what starts the cooldown that `refusal` enforces.
        MurimAttachments.updateProgress(player, p -> p.withSectLeft(now));
        player.setData(MurimAttachments.DESERTED,
                player.getData(MurimAttachments.DESERTED).with(old));
        Factions.ofSect(player.level().registryAccess(), old)
                .ifPresent(faction -> Factions.deed(player, "desert_sect", faction));
        SectSeats.settle(player);
        player.refreshTabListName();
        player.sendSystemMessage(Component.translatable("murimcraft.sect.leave.left",
                Component.translatable("sect." + old.getNamespace() + "." + old.getPath())));
        return result;
    }
}
