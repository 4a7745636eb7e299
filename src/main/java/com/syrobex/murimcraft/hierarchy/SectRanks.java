package com.syrobex.murimcraft.hierarchy;

import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.tang.TangClan;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The player's rank in their sect: derived from earned merit, realm and held seats, shown on the
 * display name, and paid out as a qi regeneration bonus ({@link #qiRegenBonus}).
 */
public final class SectRanks {

    private SectRanks() {
    }

    /**
     * Settles rank on login, and prefixes the display name with the rank (anything above the
     * lowest rung) in the sect's colour.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                CultMerit.migrate(player);
                SectSeats.settle(player);
                player.refreshTabListName();
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.NameFormat event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) {
                return;
            }
            Component body = TangClan.label(player);
            // Only ranks above the lowest rung get the coloured bracket; at the lowest rung the
            // name is restyled white only when the Tang clan label applies.
            membership(player).filter(m -> m.rank() != m.hierarchy().lowest()).ifPresentOrElse(m -> event.setDisplayName(
                    Component.literal("[").append(rankName(m.hierarchy(), m.rank())).append("] ")
                            .withStyle(SectSeats.color(m.hierarchy()))
                            .append(body.copy().withStyle(ChatFormatting.WHITE))),
                    () -> {
                        if (TangClan.spoken(player) != null) {
                            event.setDisplayName(body.copy().withStyle(ChatFormatting.WHITE));
                        }
                    });
        });
    }

    /** A player's standing in one sect: the ladder with their merit, and where on it they sit. */
    public record Membership(Hierarchy hierarchy, int merit, int earned, int rank) {
    }

    /** The hierarchy this sect climbs, if it has one. */
    public static Optional<Hierarchy> of(MinecraftServer server, Identifier sect) {
        // Takes the first hierarchy registered for the sect; if several name the same sect, the
        // rest are ignored.
        return server.registryAccess().lookupOrThrow(MurimRegistries.HIERARCHY).stream()
                .filter(h -> h.sect().equals(sect)).findFirst();
    }

    /** The player's membership record, or empty off-roster / off-ladder. */
    public static Optional<Membership> membership(ServerPlayer player) {
        // Migration runs before every read, so callers always see merit in its current layout.
        CultMerit.migrate(player);
        return CultMerit.hierarchy(player).map(hierarchy -> {
            int earned = CultMerit.earned(player);
            // Rank is worked out from earned merit, not spendable merit, so spending merit never
            // lowers rank.
            return new Membership(hierarchy, CultMerit.merit(player), earned, SectSeats.rank(player, hierarchy, earned));
        });
    }

    /** The qi regeneration bonus of the player's current rank, or zero without a ladder. */
    public static float qiRegenBonus(ServerPlayer player) {
        return membership(player).map(m -> m.hierarchy().rank(m.rank()).qiRegen()).orElse(0F);
    }

    /** The localized rank name. */
    public static Component rankName(Hierarchy hierarchy, int rank) {
        return Component.translatable("hierarchy." + hierarchy.sect().getNamespace() + "." + hierarchy.rank(rank).id());
    }
}
