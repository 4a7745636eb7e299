package com.syrobex.murimcraft.village.city.fronts;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** What each player drew from and sold at the hideout on the current game day. */
public final class HideoutLedger extends SavedData {

    /** One player's day: supply draws taken and merit earned by selling. */
    public record Day(long day, int supplies, int merit) {
        static final Codec<Day> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("day").forGetter(Day::day),
                Codec.INT.fieldOf("supplies").forGetter(Day::supplies),
                Codec.INT.fieldOf("merit").forGetter(Day::merit)
        ).apply(i, Day::new));
    }

    /**
     * Saved as a map from UUID strings. The copy keeps the live map out of the encoder's hands.
     */
    public static final Codec<HideoutLedger> CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC, Day.CODEC)
            .xmap(HideoutLedger::new, l -> Map.copyOf(l.days));

    public static final SavedDataType<HideoutLedger> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "hideout_ledger"),
            HideoutLedger::new,
            CODEC
    );

    /**
     * One entry per player, holding only the latest day; put replaces it.
     */
    private final Map<UUID, Day> days = new HashMap<>();

    public HideoutLedger() {
    }

    private HideoutLedger(Map<UUID, Day> days) {
        // Copied into the mutable HashMap, so put works whatever map decoding hands in.
        this.days.putAll(days);
    }

    public static HideoutLedger get(MinecraftServer server) {
        // Held in the overworld's storage, so one ledger serves every dimension.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** The player's entry for {@code day}; a fresh one once the day has turned. */
    public Day today(UUID player, long day) {
        Day d = days.get(player);
        // An entry from an earlier day is ignored, not removed, until the caller puts the new one.
        return d != null && d.day() == day ? d : new Day(day, 0, 0);
    }

    public void put(UUID player, Day day) {
        days.put(player, day);
        // Without setDirty the change is not saved.
        setDirty();
    }
}
