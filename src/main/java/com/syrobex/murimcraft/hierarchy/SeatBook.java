package com.syrobex.murimcraft.hierarchy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * Remembers the last seat each member held, keyed by member id.
 */
public final class SeatBook {
    /**
     * The member's most recent rank and her name at it.
     *
     * @param rank the rank id
     * @param name her name at that rank
     * @param cooldownUntil the game time the cooldown ends
     * @param protectedUntil the game time the protection ends
     * @param declines the game times of her declines
     */
    public record Seat(String rank, String name, long cooldownUntil, long protectedUntil,
            List<Long> declines) {
        /**
         * Only the rank is required; the other fields default to empty or 0 when absent.
         */
        static final Codec<Seat> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("rank").forGetter(Seat::rank),
                Codec.STRING.optionalFieldOf("name", "").forGetter(Seat::name),
                Codec.LONG.optionalFieldOf("cooldown_until", 0L).forGetter(Seat::cooldownUntil),
                Codec.LONG.optionalFieldOf("protected_until", 0L)
                        .forGetter(Seat::protectedUntil),
                Codec.LONG.listOf().optionalFieldOf("declines", List.of())
                        .forGetter(Seat::declines)).apply(i, Seat::new));
    }

    /**
     * Storage form.
     */
    public static final Codec<SeatBook> CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC, Seat.CODEC)
            .xmap(SeatBook::new, b -> Map.copyOf(b.seats));

    /**
     * Mutable and held per instance; the codec copies it when saving.
     */
    private final Map<UUID, Seat> seats = new HashMap<>();

    /** An empty book. */
    public SeatBook() {
    }

    public SeatBook(Map<UUID, Seat> seats) {
        this.seats.putAll(seats);
    }

    /** The member's remembered seat, if any. */
    public Optional<Seat> seat(UUID member) {
        // Empty when the member was never remembered or has been removed.
        return Optional.ofNullable(seats.get(member));
    }

    /**
     * Records a member's seat, with no cooldown, protection or declines.
     *
     * @param member her
     * @param rank the rank id
     * @param name her name then
     */
    public void remember(UUID member, String rank, String name) {
        // Replaces any earlier seat, dropping its cooldown, protection and declines.
        seats.put(member, new Seat(rank, name, 0L, 0L, List.of()));
    }


    /**
     * Forgets a member.
     *
     * @param member their uuid.
     * @return true if they were present.
     */
    public boolean remove(UUID member) {
        return seats.remove(member) != null;
    }

}
