package com.syrobex.murimcraft.village.voice;

import com.google.gson.JsonParser;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.hierarchy.DemonicSupremes;
import com.syrobex.murimcraft.hierarchy.SectRanks;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.palace.PalaceZone;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Turns the rules in {@link NpcVoice} into actual lines.
 *
 * <p>The keys {@link NpcVoice#pick} may choose from are read from the bundled
 * {@code lang/en_us.json}. This class also decides who the listener is to the
 * speaker ({@link #reason}) and which voice the speaker uses ({@link #voice}).
 */
public final class NpcLines {

    /** Every key the language file defines, lazily read once. */
    private static volatile Set<String> keys;

    private NpcLines() {}

    public static Set<String> keys() {
        var k = keys;
        if (k == null) {
            // The namespace is the first dot segment of PREFIX, so with "murimcraft.voice." this
            // reads /assets/murimcraft/lang/en_us.json.
            try (var in = NpcLines.class.getResourceAsStream("/assets/" + NpcVoice.PREFIX.split("\\.")[0]
                    + "/lang/en_us.json")) {
                // A missing resource gives an empty set rather than failing; pick then finds no
                // variant and line returns null.
                k = in == null
                        ? Set.<String>of()
                        : Set.copyOf(JsonParser.parseReader(
                                        new InputStreamReader(in, StandardCharsets.UTF_8))
                                .getAsJsonObject()
                                .keySet());
            } catch (Exception e) {
                // Any read or parse failure is logged and cached as an empty set, so the file is
                // not retried until restart.
                Murimcraft.LOGGER.warn("NPC lines: lang file unreadable", e);
                k = Set.of();
            }
            // Two threads may both read the file on first use; each builds the same immutable set,
            // so the later write is harmless.
            keys = k;
        }
        return k;
    }

    /**
     * Who this bubble is addressed to.
     *
     * <p>The palace is checked first: a trespasser there is answered by rank or
     * as an intruder, whatever the attitude.
     */
    public static NpcVoice.Reason reason(SectVillager npc, ServerPlayer player, Standing.Attitude attitude) {
        var member = MurimAttachments.get(player).sect();
        boolean insider = member.filter(DivineCult.SECT::equals).isPresent();

        // The palace check comes before attitude, so even a friendly outsider inside the zone is
        // treated as an intruder.
        if (npc.sect().equals(DivineCult.SECT)
                && npc.level() instanceof ServerLevel level
                && PalaceZone.trespasser(level, player)) {
            return insider ? NpcVoice.Reason.PALACE_RANK : NpcVoice.Reason.PALACE_INTRUDER;
        }

        var own = npc.faction();
        // Empty when the player has no sect or the sect maps to no faction; theirs then counts as
        // factionless below.
        var theirs = member.flatMap(s -> Factions.ofSect(
                player.level().registryAccess(), s));
        boolean sameSect = member.filter(npc.sect()::equals).isPresent();
        // Same side means same sect, an allied sect, or a shared faction; theirs.equals(own) needs
        // both present, so two factionless sects do not match.
        boolean sameSide = sameSect
                || member.filter(s -> Factions.allied(s, npc.sect())).isPresent()
                || (theirs.isPresent() && theirs.equals(own));

        // Hostile: a traitor if on the same side, an enemy if in another faction,
        // otherwise simply infamous.
        if (attitude == Standing.Attitude.HOSTILE) {
            if (sameSide) return NpcVoice.Reason.TRAITOR;
            // Hostile with a faction of another side is an enemy; hostile with no faction at all
            // falls to infamous.
            if (theirs.isPresent()) return NpcVoice.Reason.ENEMY;
            return NpcVoice.Reason.INFAMOUS;
        }

        // Checked after hostility, so a hostile fellow member is a traitor, never addressed by
        // rank.
        if (sameSect) {
            // Fellow members are addressed by their rank tier.
            return NpcVoice.member(SectRanks.membership(player)
                    .map(m -> NpcVoice.tier(
                            m.hierarchy().rank(m.rank()).id(), m.rank(), m.hierarchy().lowest()))
                    .orElse(NpcVoice.Tier.NOVICE));
        }
        // Allies outrank friendship: an allied listener is ALLY even when the attitude is
        // friendly.
        if (sameSide) return NpcVoice.Reason.ALLY;
        if (attitude == Standing.Attitude.FRIENDLY) return NpcVoice.Reason.FRIEND;
        // A listener with a faction but no tie is a stranger; one with no faction at all is an
        // outsider.
        return theirs.isPresent() ? NpcVoice.Reason.STRANGER : NpcVoice.Reason.OUTSIDER;
    }

    /** The voice a speaker speaks in: a supreme's own voice if he is one, else
     *  the named post he holds, else the faction generic. */
    public static String voice(SectVillager npc) {
        // A supreme's own voice wins over any named rank or city role.
        var supreme = DemonicSupremes.of(npc);
        if (supreme.isPresent()) return supreme.get().voice();

        String voice = NpcVoice.voice(npc.rank(), npc.cityRole(), faction(npc), npc.isWarrior());
        // Alliance members without a named voice use the alliance generic.
        if (MurimAlliance.ID.equals(npc.sect())
                && voice.equals(NpcVoice.generic(faction(npc), npc.isWarrior()))) {
            return NpcVoice.generic(NpcVoice.ALLIANCE, npc.isWarrior());
        }
        return voice;
    }

    private static String faction(SectVillager npc) {
        // An NPC with no faction speaks as "righteous".
        return npc.faction().map(Identifier::getPath).orElse("righteous");
    }

    /**
     * The line to say now, or {@code null} when no key matches.
     *
     * @param turn picks among the available variants
     */
    public static @Nullable Component line(SectVillager npc, NpcVoice.Reason reason, int turn) {
        String key = NpcVoice.pick(
                keys()::contains,
                voice(npc),
                NpcVoice.generic(faction(npc), npc.isWarrior()),
                reason,
                turn);
        return key == null ? null : Component.translatable(key);
    }
}
