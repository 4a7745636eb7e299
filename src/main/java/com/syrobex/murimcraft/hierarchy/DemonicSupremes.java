package com.syrobex.murimcraft.hierarchy;

import com.syrobex.murimcraft.village.SectVillager;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The Eight Demonic Supremes: Cult villagers each tied to one compass direction,
 * identified by their {@code persona} key and wearing the {@value #RANK} rank.
 */
public final class DemonicSupremes {

    /** The rank every supreme wears. */
    public static final String RANK = "demonic_supreme";
    /** Prefix of a supreme's {@link com.syrobex.murimcraft.npc.NpcTiers} identity. */
    public static final String PREFIX = "demonic_supreme/";
    /** The realm a supreme is spawned at. */
    public static final int REALM = 8;

    /** The eight compass directions a supreme may stand at. */
    public enum Direction {
        /**
         * The dx/dz steps here have no effect on where CultHierarchy.terraceSpot puts a supreme.
         */
        N(0, -1), NE(1, -1), E(1, 0), SE(1, 1), S(0, 1), SW(-1, 1), W(-1, 0), NW(-1, -1);

        /** The horizontal step in this direction (z grows south). */
        public final int dx, dz;

        Direction(int dx, int dz) { this.dx = dx; this.dz = dz; }
    }

    /**
     * One Demonic Supreme: {@code key} names him; {@code direction} is his stand;
     * {@code slim} the arm model; {@code scale} his body size; {@code might} his
     * strength factor; {@code weapon} his item path (empty for none); {@code arts}
     * his art paths.
     */
    public record Supreme(String key, Direction direction, boolean slim, float scale, float might,
                          String weapon, List<String> arts) {
        /** The speaker identity ({@link com.syrobex.murimcraft.npc.NpcTiers}). */
        public String identity() { return PREFIX + key; }
        /** This supreme's skin texture. */
        public Identifier skin() { return Identifier.fromNamespaceAndPath("murimcraft", "textures/entity/supreme/" + key + ".png"); }
        /** Translation key of his name. */
        public String nameKey() { return "npc.murimcraft.supreme." + key; }
        /** His voice id. */
        public String voice() { return "supreme_" + key; }
        /** His arts as {@code murimcraft:} ids. */
        public List<Identifier> artIds() {
            return arts.stream().map(a -> Identifier.fromNamespaceAndPath("murimcraft", a)).toList();
        }
    }

    /** All eight supremes, Soma first. */
    public static final List<Supreme> ALL = List.of(
                    new Supreme("soma",       Direction.NE, true,  1.0f, 1.5f, "", List.of("demonic_crimson_hand", "demonic_shadow_fang")),
            new Supreme("so_yeonrang", Direction.N,  true,  1.0f, 1.0f, "heavenly_demon_jian", List.of("demonic_severing_wave", "demonic_ink_strokes")),
            new Supreme("gu_cheonpa",  Direction.S,  false, 0.85f,1.0f, "heavenly_demon_dao", List.of("demonic_blood_blade", "demonic_severing_wave")),
            new Supreme("dan_woogang",  Direction.E,  false, 1.15f,1.0f, "", List.of("demonic_crimson_hand", "demonic_asura_rend")),
            new Supreme("cheong_seon", Direction.W,  true,  1.0f, 1.0f, "feather_fan", List.of("demonic_demon_roar", "demonic_ink_strokes")),
            new Supreme("song_sahyuk", Direction.SE, false, 1.0f,  1.0f, "dao", List.of("demonic_shadow_fang", "demonic_blood_blade")),
            new Supreme("poison_king", Direction.SW, false, 1.0f,  1.0f, "throwing_needle", List.of("demonic_black_palm", "demonic_shadow_fang")),
            new Supreme("ma_bul",      Direction.NW, false, 0.85f, 1.0f, "monk_staff", List.of("demonic_demon_roar", "demonic_black_palm")));

    /** Soma, the first of the eight. */
    public static final Supreme SOMA = ALL.getFirst();

    /**
     * toUnmodifiableMap throws on a duplicate key, so two supremes sharing a key fail when the
     * class loads.
     */
    private static final Map<String, Supreme> BY_KEY = ALL.stream()
            .collect(Collectors.toUnmodifiableMap(Supreme::key, s -> s));

    private DemonicSupremes() {}

    /** Resolves a supreme by key; empty for an unknown, null or empty key. */
    public static Optional<Supreme> byKey(@Nullable String key) {
        return (key == null || key.isEmpty()) ? Optional.empty() : Optional.ofNullable(BY_KEY.get(key));
    }

    /** Resolves a speaker identity ({@code demonic_supreme/<key>}) to the supreme. */
    public static Optional<Supreme> byIdentity(@Nullable String identity) {
        if (identity == null || !identity.startsWith(PREFIX)) return Optional.empty();
        String key = identity.substring(PREFIX.length());
        // Everything from the first '@' onward is cut off, so "demonic_supreme/soma@x" resolves to
        // Soma.
        int at = key.indexOf('@');                        // ignore anything after an '@'
        return byKey(at < 0 ? key : key.substring(0, at));
    }

    /** The supreme standing at {@code direction}. */
    public static Supreme of(Direction direction) {
        // The lookup throws when no supreme has the given direction, so each of the eight
        // directions must have exactly one entry in ALL.
        for (Supreme s : ALL) if (s.direction() == direction) return s;
        throw new IllegalStateException("no Supreme for " + direction);
    }

    /** The supreme this villager's persona names; empty for anyone else. */
    public static Optional<Supreme> of(SectVillager v) { return byKey(v.persona()); }

    /** Resolver for a supreme's residence per direction; answers empty until one is set. */
    private static volatile BiFunction<ServerLevel, Direction, Optional<BlockPos>> residences =
            (level, d) -> Optional.empty();

    /**
     * Replaces the residence resolver; a supreme with a residence is not seated on the Cult
     * terraces.
     */
    public static void residences(BiFunction<ServerLevel, Direction, Optional<BlockPos>> lookup) {
        residences = lookup;
    }

    /** The residence of the supreme at {@code direction}, or empty if none is known. */
    public static Optional<BlockPos> residence(ServerLevel level, Direction direction) {
        return residences.apply(level, direction);
    }

    /**
     * Dresses a villager as a Demonic Supreme: sets his persona and {@link #RANK} and
     * puts his weapon in the main hand.
     */
    public static void dress(SectVillager v, Supreme s) {
        v.setPersona(s.key());
        v.setRank(RANK);
        // an empty or unknown weapon leaves the hand empty
        var weapon = s.weapon().isEmpty()
                ? ItemStack.EMPTY
                : BuiltInRegistries.ITEM
                        .getOptional(Identifier.fromNamespaceAndPath("murimcraft", s.weapon()))
                        .map(ItemStack::new)
                        .orElse(ItemStack.EMPTY);
        v.setItemSlot(EquipmentSlot.MAINHAND, weapon);
        v.setDropChance(EquipmentSlot.MAINHAND, 0.0f);   // never drop his weapon
    }
}
