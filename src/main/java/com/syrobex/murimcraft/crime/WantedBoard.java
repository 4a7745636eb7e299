package com.syrobex.murimcraft.crime;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/// The wanted board: every player with a bounty line at or above the posting line,
/// kept as overworld saved data.
public final class WantedBoard extends SavedData {

    /// One wanted player's poster: name, face, bounty lines and recent records.
    @SuppressWarnings("ClassEscapesDefinedScope")
    public record Entry(String name, ResolvableProfile face,
                        Map<String, Integer> lines,
                        Map<String, List<String>> recent) {

        /**
         * recent is optional so a poster saved without records still loads with an empty map.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("name").forGetter(Entry::name),
                ResolvableProfile.CODEC.fieldOf("face").forGetter(Entry::face),
                Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("lines").forGetter(Entry::lines),
                Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf())
                        .optionalFieldOf("recent", Map.of()).forGetter(Entry::recent)).apply(i, Entry::new));

        /// The poster's lines and recent records as a bounty.
        public Bounty bounty() {
            // Only lines and recent are set; every other bounty field is empty or zero, so owed()
            // works from these two alone.
            return new Bounty(lines, Map.of(), "", Map.of(), 0, recent);
        }
    }

    /**
     * The save writes an immutable copy of the map, so later board edits cannot change data that
     * is being written.
     */
    public static final Codec<WantedBoard> CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC, Entry.CODEC)
            .fieldOf("wanted").codec().xmap(WantedBoard::new, b -> Map.copyOf(b.wanted));

    public static final SavedDataType<WantedBoard> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "wanted_board"),
            WantedBoard::new, CODEC);

    private final Map<UUID, Entry> wanted = new HashMap<>();

    public WantedBoard() {}

    private WantedBoard(Map<UUID, Entry> loaded) {
        wanted.putAll(loaded);
    }

    public static WantedBoard get(MinecraftServer server) {
        // Always kept on the overworld, so there is one board per server whatever dimension the
        // player stands in.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /// Posts the player while any line reaches the lower of the notorious tier and the alliance-wide line;
    /// otherwise takes their poster down.
    static void sync(ServerPlayer player, Bounty b) {
        var server = player.level().getServer();
        // A level with no server has no storage to write to, so nothing is posted.
        if (server == null) return;
        var rules = CrimeRules.get(server.registryAccess());
        // The posting line is whichever threshold is lower; notorious 500 and alliance-wide 300
        // post at 300.
        int line = Math.min(rules.tiers().notorious(), rules.pursuit().allianceWide());
        boolean on = b.lines().values().stream().anyMatch(v -> v >= line);
        var board = get(server);
        if (!on) {
            // Marked dirty only when a poster was actually removed, so unwanted players never
            // trigger a save.
            if (board.wanted.remove(player.getUUID()) != null) board.setDirty();
            return;
        }
        // The poster is overwritten on every sync, so its name, face and lines follow the latest
        // bounty.
        board.wanted.put(player.getUUID(),
                new Entry(player.getGameProfile().name(),
                        ResolvableProfile.createResolved(player.getGameProfile()),
                        b.lines(), b.recent()));
        board.setDirty();
    }

    /// A single poster by the player it names, or null.
    public Entry entry(UUID player) {
        return wanted.get(player);
    }

    /// Everyone whose owed bounty against `jurisdiction` is at the Notorious tier, worst first.
    public List<UUID> notorious(String jurisdiction, CrimeRules rules) {
        var out = new ArrayList<UUID>();
        int wide = rules.pursuit().allianceWide();
        // The filter and sort both use the alliance-wide threshold, so the tier and the order come
        // from the same owed sum.
        for (var e : wanted.entrySet())
            if (rules.tier(e.getValue().bounty().owed(jurisdiction, wide)) == CrimeRules.Tier.NOTORIOUS)
                out.add(e.getKey());
        // b before a sorts by owed, highest first.
        out.sort((a, b) -> Integer.compare(wanted.get(b).bounty().owed(jurisdiction, wide),
                wanted.get(a).bounty().owed(jurisdiction, wide)));
        return out;
    }

    /// Replaces every poster with those of the loaded board.
    public void replaceWith(WantedBoard loaded) {
        // Cleared first so posters missing from the loaded board do not linger.
        wanted.clear();
        wanted.putAll(loaded.wanted);
        setDirty();
    }

    /// Takes a player's poster off the board.
    public void forget(UUID player) {
        // Forgetting an unposted player changes nothing and does not mark the board dirty.
        if (wanted.remove(player) != null) setDirty();
    }
}
