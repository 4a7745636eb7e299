package com.syrobex.murimcraft.crime;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.alchemy.PillGrade;
import com.syrobex.murimcraft.alchemy.PillPrices;
import com.syrobex.murimcraft.economy.PersonalTaels;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.province.ProvinceLand;

import io.netty.buffer.ByteBuf;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;

/// Stolen goods: the component written onto what a thief takes. It records the
/// jurisdiction, the owner, the day and the province it was taken in.
public record Stolen(String jurisdiction, String owner, long day, String place) {

    /// The same record without a place; the place is left as "".
    public Stolen(String jurisdiction, String owner, long day) {
        // Three-argument form for callers that have no province to give; the empty place makes
        // line() fall back past it.
        this(jurisdiction, owner, day, "");
    }

    /**
     * Every field is optional with an empty or zero default, so a component saved with fewer
     * fields still loads instead of failing.
     */
    public static final Codec<Stolen> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("jurisdiction", "").forGetter(Stolen::jurisdiction),
            Codec.STRING.optionalFieldOf("owner", "").forGetter(Stolen::owner),
            Codec.LONG.optionalFieldOf("day", 0L).forGetter(Stolen::day),
            Codec.STRING.optionalFieldOf("place", "").forGetter(Stolen::place))
            .apply(i, Stolen::new));

    /**
     * Field order here is the wire order; both ends must list the four fields alike or the record
     * is read shifted.
     */
    public static final StreamCodec<ByteBuf, Stolen> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, Stolen::jurisdiction,
            ByteBufCodecs.STRING_UTF8, Stolen::owner,
            ByteBufCodecs.VAR_LONG, Stolen::day,
            ByteBufCodecs.STRING_UTF8, Stolen::place,
            Stolen::new);

    /// The province a place lies in, for the receipt - the wild between lands is kept as "".
    public static String placeAt(ServerLevel level, int x, int z) {
        var province = ProvinceLand.at(level.getSeed(), x, z);
        // Lower-cased in the root locale so the name builds the same translation key on every
        // server locale.
        return province == null ? "" : province.name().toLowerCase(Locale.ROOT);
    }

    /// The red line a stolen thing wears in the bag.
    /// Names the jurisdiction if there is one, else the province, else neither.
    public Component line() {
        // Jurisdiction wins over place; an item with neither still shows the bare stolen line.
        var land = !jurisdiction.isEmpty()
                ? Component.translatable("murimcraft.crime.stolen.in", Jurisdictions.name(jurisdiction))
                : !place.isEmpty()
                ? Component.translatable("murimcraft.crime.stolen.in.place",
                        Component.translatable("murimcraft.province." + place))
                : Component.translatable("murimcraft.crime.stolen");
        // Copied before styling so the red is set on a fresh component, not on the translatable
        // built above.
        return land.copy().withStyle(ChatFormatting.RED);
    }

    /// It is stolen if the stack carries the stolen component.
    public static boolean is(ItemStack stack) {
        // An empty stack never counts as stolen, even if it still carries the component.
        return !stack.isEmpty() && stack.has(Crime.STOLEN.get());
    }

    /// A merchant buys stolen goods if it is an entity tagged as a black market buyer.
    public static boolean fence(Merchant merchant) {
        return merchant instanceof Entity e && e.entityTags().contains("murimcraft.black_market.buyer");
    }

    /// What a stack stands for in taels.
    /// The coin counts as itself; a bagged purse by what it holds; a pill by its price;
    /// otherwise by the best price a personal buy puts on it, and a plain stack by its count.
    public static int value(RegistryAccess access, ItemStack stack) {
        if (stack.isEmpty()) return 0;
        // Coins are checked before the purse and price lookups, so a tael is worth exactly its
        // count.
        if (stack.is(MurimItems.TAEL.get())) return stack.getCount();
        var bag = stack.get(MurimItems.TAELS.get());
        // A purse is worth its held taels times the stack size; three purses of 20 give 60.
        if (bag != null) return bag * stack.getCount();
        var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        float put = PillPrices.get(access).value(id, PillGrade.of(stack));
        // Priced items are never worth less than 1 tael, even when price times count rounds to 0.
        if (put > 0) return Math.max(1, Math.round(put * stack.getCount()));
        float bought = 0;
        for (var b : PersonalTaels.get(access).buys())
            if (b.item().equals(id)) bought = Math.max(bought, b.taels() / (float) b.count());
        // With no price and no buy, each item counts as one tael.
        return bought > 0 ? Math.max(1, Math.round(bought * stack.getCount())) : stack.getCount();
    }
}
