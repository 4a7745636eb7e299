package com.syrobex.murimcraft.identity;

import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** What a sect's garb means in the world: which sect it is, how many pieces someone wears, whether
 *  the full set grants a qi bonus, and whether the robe is recognised. */
public final class SectGarb {
    private SectGarb() {}

    /** Every sect that has a garb line. */
    public static final java.util.List<String> SECTS = java.util.List.of(
            "mount_hua", "namgung", "shaolin", "wudang", "heavenly_demon",
            "green_forest", "emei", "qingcheng", "kunlun");

    /** A robe's four pieces and which armor slot each wears. */
    public enum Piece {
        /**
         * The enum order fixes iteration order, and values().length (4) is the count a full set
         * must reach.
         */
        HEADBAND("headband", net.minecraft.world.item.equipment.ArmorType.HELMET, net.minecraft.world.entity.EquipmentSlot.HEAD),
        ROBE("robe", net.minecraft.world.item.equipment.ArmorType.CHESTPLATE, net.minecraft.world.entity.EquipmentSlot.CHEST),
        TROUSERS("trousers", net.minecraft.world.item.equipment.ArmorType.LEGGINGS, net.minecraft.world.entity.EquipmentSlot.LEGS),
        BOOTS("boots", net.minecraft.world.item.equipment.ArmorType.BOOTS, net.minecraft.world.entity.EquipmentSlot.FEET);

        /** The piece's suffix in the item path (items register as sect+"_"+path). */
        public final String path;
        public final net.minecraft.world.item.equipment.ArmorType type;
        public final net.minecraft.world.entity.EquipmentSlot slot;

        Piece(String path, net.minecraft.world.item.equipment.ArmorType type,
              net.minecraft.world.entity.EquipmentSlot slot) {
            this.path = path;
            this.type = type;
            this.slot = slot;
        }
    }

    /** The sect id for a sect path. */
    public static Identifier sectId(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    /** The sect a piece of sect garb names, or null (not garb / no stack). */
    public static @org.jspecify.annotations.Nullable Identifier sectOf(ItemStack stack) {
        // The empty check comes first. The result is null both for no stack and for a stack with
        // no GARB component.
        return stack.isEmpty() ? null : stack.get(IdentityItems.GARB.get());
    }

    /** How many of {@code who}'s four armor slots hold garb of {@code sect} — the partial-robe read. */
    public static int piecesWorn(net.minecraft.world.entity.LivingEntity who, Identifier sect) {
        int n = 0;
        for (Piece p : Piece.values())
            if (sect.equals(sectOf(who.getItemBySlot(p.slot)))) n++;
        return n;
    }

    /** The sect, if the whole robe is on — anything less counts as none. */
    public static java.util.Optional<Identifier> fullSet(net.minecraft.world.entity.LivingEntity who) {
        Identifier sect = sectOf(who.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD));
        // The head slot picks the candidate sect. A full robe with a missing or foreign headband
        // yields empty even if the other three pieces match.
        return sect != null && piecesWorn(who, sect) == Piece.values().length
                ? java.util.Optional.of(sect)
                : java.util.Optional.empty();
    }

    /** The configured qi regen bonus while wearing the full set of one's own sect; zero otherwise. */
    public static float qiRegenBonus(ServerPlayer player) {
        java.util.Optional<Identifier> set = fullSet(player);
        // A full set of another sect gives no bonus. The player's own sect must equal the worn
        // sect.
        if (set.isEmpty() || !MurimAttachments.get(player).sect().filter(set.get()::equals).isPresent())
            return 0f;
        return (MurimServerConfig.ROBE_SET_QI_REGEN.get()).floatValue();
    }

    /** Chest-piece recognition: whether {@code who} wears a robe of {@code sect}, when robe recognition
     *  is enabled. */
    public static boolean recognised(net.minecraft.world.entity.LivingEntity who, Identifier sect) {
        // The config toggle is checked first. When it is off, the chest slot is never read and the
        // result is always false.
        return MurimServerConfig.ROBE_RECOGNITION.get()
                && sect.equals(sectOf(who.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST)));
    }
}
