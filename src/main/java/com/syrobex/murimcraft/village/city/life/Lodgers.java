package com.syrobex.murimcraft.village.city.life;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.forge.ouyezi.OuYezi;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.city.CityPlanner;
import com.syrobex.murimcraft.village.city.names.LotKinds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * Renting beds and rooms at an inn's desk, paid in taels by the player.
 */
public final class Lodgers {

    /**
     * A paid stay: city, lot, day. {@code day} is the last day the stay covers.
     */
    public record Stay(String city, int lot, long day) {

        /** Booked by no one. */
        public static final Stay NONE = new Stay("", -1, Long.MIN_VALUE);

        /**
         * Stays are stored by field name. A stay whose day is Long.MIN_VALUE is never written, so
         * a lodger with no booking carries no saved data.
         */
        public static final MapCodec<Stay> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("city").forGetter(Stay::city),
                Codec.INT.fieldOf("lot").forGetter(Stay::lot),
                Codec.LONG.fieldOf("day").forGetter(Stay::day)
        ).apply(i, Stay::new));

        /** Still booked tonight. */
        public boolean tonight(long day) { return this.day != Long.MIN_VALUE && day <= this.day; }

        /** Booked at {@code lot} for tonight. */
        public boolean at(String city, int lot, long day) {
            // The lot is compared only after tonight() holds, so a lapsed stay never matches, even
            // at the same city and lot.
            return tonight(day) && this.city.equals(city) && this.lot == lot;
        }
    }

    /**
     * Where a keeper's desk is. {@link #VILLAGE} has no city and no lot.
     */
    public record Inn(String city, int lot) {
        /** The desk outside any city. */
        public static final Inn VILLAGE = new Inn("", -1);
    }

    /** Attachments. */
    public static final class Store {
        /**
         * This registers under the "murimcraft" namespace, so the saved key is
         * "murimcraft:inn_stay". Renaming either part leaves earlier stays unread.
         */
        private static final DeferredRegister<AttachmentType<?>> TYPES =
                DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

        /** Held on the lodger; saved only while it holds a stay, and kept through death. */
        public static final DeferredHolder<AttachmentType<?>, AttachmentType<Stay>> STAY =
                TYPES.register("inn_stay", () -> AttachmentType.builder(() -> Stay.NONE).serialize(Stay.CODEC, s -> s.day() != Long.MIN_VALUE).copyOnDeath().build());

        private Store() {}
    }

    /** What renting a room left behind. */
    public enum Rent {
        /** Booked; {@link Taken#room} names it, null where the desk has no rooms to rent. */
        RENTED,
        /** Paid, extending a room already held. */
        EXTENDED,
        /** Already booked, here or anywhere, until {@link Taken#last}. */
        ALREADY,
        /** Short of the coin. */
        PURSE,
        /** Every room at the desk is booked. Nothing charged. */
        FULL,
        /** No rooms to rent, and more than one night was asked for. Nothing charged. */
        BED_ONLY
    }

    /** Where {@link #stay} left you. {@code room} is set only on RENTED or EXTENDED. */
    public record Taken(Rent rent, InnRooms.@Nullable Room room, long last) {}

    private Lodgers() {}

    /** Registers the stay attachment, the inn rooms and the desk's talk options. */
    public static void register(IEventBus modBus) {
        // The deferred register must be on the mod bus before registration runs, or STAY never
        // resolves.
        Store.TYPES.register(modBus);
        InnRooms.register();

        // Sort order 25 puts this row just before the left-items row at 26.
        TalkOptions.register(TalkOption.noted("rent_bed",
                25,
                (n, p) -> n instanceof SectVillager v && inn(v) != null,
                (n, p) -> Component.translatable("murimcraft.talk.opt.rent_bed"),
                (n, p) -> Component.translatable("murimcraft.talk.note.night", price()),
                Lodgers::talk));
        // Shown only while the room store holds something for this player and the villager keeps a
        // desk.
        TalkOptions.register(TalkOption.of("inn_left",
                26,
                (n, p) -> n instanceof SectVillager v && p.level().getServer() != null
                        && InnRooms.get(p.level().getServer()).holds(p.getUUID())
                        && inn(v) != null,
                Lodgers::giveLeft));
    }

    /** A night's rent in taels. */
    public static int price() {
        // This is read from the rules each call, so a change to the rules takes effect at once.
        return LifeRules.get().roomTaels();
    }

    /**
     * The desk's offer: one row per configured stay length, each booking that many nights for its
     * price, or extending the room already held.
     */
    private static TalkOption.Reply talk(Mob n, ServerPlayer p) {
        Inn inn = inn((SectVillager) n);
        // The desk is looked up again here, because it can have changed since the row was offered.
        if (inn == null || !(n.level() instanceof ServerLevel level)) {
            return TalkOption.Reply.leave();
        }
        // Days come from the overworld clock through the configured hours, so every dimension
        // counts the same day.
        long day = CityHours.day(LifeRules.get().hours(), level.getOverworldClockTime());
        // Worked out once, when the menu opens. Every row then says "extend" or "stay" even if the
        // hold changes before the player picks.
        boolean held = held(level, inn, n.blockPosition(), p, day) != null;
        List<TalkOption> rows = new ArrayList<>();
        int order = 0;
        for (LifeRules.StayPrice sp : LifeRules.get().stays()) {
            // Row ids and order follow the configured list. Two entries with the same nights would
            // give duplicate ids.
            rows.add(TalkOption.noted("inn_stay_" + sp.nights(),
                    order++,
                    (m, q) -> true,
                    (m, q) -> Component.translatable(held ? "murimcraft.talk.opt.inn_extend"
                            : sp.nights() == 1 ? "murimcraft.talk.opt.inn_night" : "murimcraft.talk.opt.inn_stay", sp.nights()),
                    (m, q) -> Component.translatable("murimcraft.talk.note.taels", sp.taels()),
                    (m, q) -> reply(stay(q, inn, level, m.blockPosition(), level.getOverworldClockTime(), sp.nights(), sp.taels()),
                            sp)));
        }
        return TalkOption.Reply.menu(
                Component.translatable(held ? "murimcraft.inn.offer_more" : "murimcraft.inn.offer"), rows);
    }

    /** What the chosen row leaves the desk saying. */
    private static TalkOption.Reply reply(Taken t, LifeRules.StayPrice sp) {
        return TalkOption.Reply.say(switch (t.rent()) {
            // A room-less desk gives a null room, so it gets the plain line with no position.
            case RENTED -> t.room() == null ? Component.translatable("murimcraft.inn.rented")
                    : Component.translatable("murimcraft.inn.room.rented", sp.nights(), where(t.room()));
            case EXTENDED -> Component.translatable("murimcraft.inn.room.extended", sp.nights());
            case ALREADY -> Component.translatable("murimcraft.inn.already");
            case PURSE -> Component.translatable("murimcraft.inn.purse", sp.taels());
            case FULL -> Component.translatable("murimcraft.inn.room.full");
            case BED_ONLY -> Component.translatable("murimcraft.inn.room.none");
        });
    }

    /** A room's place as the desk names it: the position of its first bed. */
    private static String where(InnRooms.Room r) {
        // This expects every room to have at least one bed. An empty bed list throws here.
        BlockPos b = r.beds().getFirst();
        return b.getX() + " " + b.getY() + " " + b.getZ();
    }

    /** Hands over whatever {@link InnRooms} kept for the guest. */
    private static TalkOption.Reply giveLeft(Mob n, ServerPlayer p) {
        // Items the guest cannot carry are handled by placeItemBackInInventory, which drops them
        // rather than losing them.
        for (ItemStack st : InnRooms.get(p.level().getServer()).takeLeft(p.getUUID())) {
            p.getInventory().placeItemBackInInventory(st, Prediction.PREDICTED);
        }
        return TalkOption.Reply.say(Component.translatable("murimcraft.inn.left.given"));
    }

    /** The room this one still holds tonight, or null. */
    private static InnRooms.@Nullable Room held(ServerLevel level, Inn inn, BlockPos keeper, ServerPlayer p, long day) {
        InnRooms data = InnRooms.get(level.getServer());
        for (InnRooms.Room r : InnRooms.rooms(level, inn, keeper)) {
            // A room with no booking has a null booking, which the check below skips.
            InnRooms.Booking b = data.booking(r.key());
            if (b != null && b.active(day) && b.guest().equals(p.getUUID())) {
                return r;
            }
        }
        return null;
    }

    /**
     * Books {@code nights} of a room, taking {@code taels} from the player for all of them.
     * Extends the room it holds when it holds one, books the first free one when the desk has
     * rooms, and at a desk without rooms rents a single night.
     */
    public static Taken stay(ServerPlayer p, Inn inn, ServerLevel level, BlockPos keeper, long clock, int nights, int taels) {
        long day = CityHours.day(LifeRules.get().hours(), clock);
        Stay st = p.getData(Store.STAY);
        // "Here" means a live stay at this same desk. A live stay anywhere else blocks any new
        // booking below.
        boolean here = st.tonight(day) && st.city().equals(inn.city()) && st.lot() == inn.lot();
        if (st.tonight(day) && !here) {
            return new Taken(Rent.ALREADY, null, st.day());
        }

        InnRooms data = InnRooms.get(level.getServer());
        List<InnRooms.Room> rooms = InnRooms.rooms(level, inn, keeper);
        InnRooms.Room mine = held(level, inn, keeper, p, day);

        // Holding a room here is checked before any free room is looked for, so a guest never
        // books a second room at one desk.
        if (mine != null) {
            // Extends from the booking's last night, not from tonight.
            long last = data.booking(mine.key()).last() + nights;
            // Payment comes after the new last night is computed but before anything is written. A
            // failed payment leaves both the booking and the stay as they were.
            if (!OuYezi.pay(p, taels)) {
                return new Taken(Rent.PURSE, null, st.day());
            }
            data.extend(mine.key(), last);
            // Math.max keeps the stay from shrinking if the player-side day was already later than
            // the room's booking.
            p.setData(Store.STAY, new Stay(inn.city(), inn.lot(), Math.max(last, st.day())));
            return new Taken(Rent.EXTENDED, mine, last);
        }

        // This path is for a desk with no rooms, which includes VILLAGE unless InnRooms gives it
        // rooms.
        if (rooms.isEmpty()) {
            // Without rooms only a single night can be rented.
            if (nights > 1) {
                return new Taken(Rent.BED_ONLY, null, st.day());
            }
            // A night already paid here cannot be bought again. A rented bed only ever covers
            // tonight.
            if (here) {
                return new Taken(Rent.ALREADY, null, st.day());
            }
            if (!OuYezi.pay(p, taels)) {
                return new Taken(Rent.PURSE, null, st.day());
            }
            // The stay is set to day, so the bed covers tonight only.
            p.setData(Store.STAY, new Stay(inn.city(), inn.lot(), day));
            return new Taken(Rent.RENTED, null, day);
        }

        InnRooms.Room free = null;
        for (InnRooms.Room r : rooms) {
            // Rooms are tried in the order rooms() returns them, and the first free one is taken.
            if (data.free(level, r.key(), p.getUUID(), day)) {
                free = r;
                break;
            }
        }
        if (free == null) {
            return new Taken(Rent.FULL, null, st.day());
        }
        if (!OuYezi.pay(p, taels)) {
            return new Taken(Rent.PURSE, null, st.day());
        }
        // A stay bought again before it runs out starts after the nights already paid for.
        long last = (here ? st.day() + 1L : day) + nights - 1L;
        // The booking is written before the player's stay, and payment has already been taken by
        // this point.
        data.book(InnRooms.innKey(inn), free, p.getUUID(), last);
        p.setData(Store.STAY, new Stay(inn.city(), inn.lot(), last));
        return new Taken(Rent.RENTED, free, last);
    }

    /** Pays for a night at {@code inn}, making the caller a lodger for the current day. */
    public static Rent rent(ServerPlayer p, Inn inn, long clock) {
        long day = CityHours.day(LifeRules.get().hours(), clock);
        // Any live stay blocks a new one, whichever desk it was paid at.
        if (p.getData(Store.STAY).tonight(day)) {
            return Rent.ALREADY;
        }
        // The price is always one night at price(), whatever stay lengths are configured.
        if (!OuYezi.pay(p, price())) {
            return Rent.PURSE;
        }
        p.setData(Store.STAY, new Stay(inn.city(), inn.lot(), day));
        return Rent.RENTED;
    }

    /** Whether {@code p} has paid for tonight at this lot. */
    public static boolean lodger(ServerPlayer p, DistrictLife.City c, int lot, long clock) {
        // A negative lot never counts as lodging, which covers VILLAGE's lot of -1.
        return lot >= 0
                && p.getData(Store.STAY).at(c.key(), lot, CityHours.day(LifeRules.get().hours(), clock));
    }

    /** A lot an innkeeper works behind. */
    public static boolean inn(CityPlanner.Lot lot) {
        return "inn".equals(LotKinds.of(lot.module()).kind());
    }

    /**
     * The desk {@code keeper} works at. Inside a city it is the inn lot he stands on, or for an
     * innkeeper the nearest inn lot of that city; outside any city it is {@link Inn#VILLAGE}.
     * Null for anyone who keeps no desk.
     */
    public static @Nullable Inn inn(SectVillager keeper) {
        // Only a city innkeeper is sent on to the nearest inn. A tavern keeper only keeps a desk
        // when he stands on an inn lot or is outside any city.
        boolean innkeeper = "innkeeper".equals(keeper.cityRole());
        if (!innkeeper && keeper.profession() != VillageProfession.TAVERN_KEEPER) {
            return null;
        }
        if (!(keeper.level() instanceof ServerLevel level)) {
            return null;
        }
        DistrictLife.City c = DistrictLife.city(level, keeper.getBlockX(), keeper.getBlockZ());
        if (c == null) {
            return Inn.VILLAGE;
        }
        // Lot lookup works in city-relative coordinates.
        int rx = keeper.getBlockX() - c.originX();
        int rz = keeper.getBlockZ() - c.originZ();
        int here = c.layout().lotAt(rx, rz);
        // Here the lot index is used as the desk's lot, but the nearest-inn search below uses
        // l.id(). The two must agree for bookings to match.
        if (here >= 0 && inn(c.layout().lots().get(here))) {
            return new Inn(c.key(), here);
        }
        if (!innkeeper) {
            return null;
        }
        // An innkeeper off an inn lot serves the nearest inn in the city.
        int best = -1;
        // Distance is measured to each lot's centre, and squared distance is enough to rank them.
        // If two are tied, the first found is kept.
        double bestD = Double.MAX_VALUE;
        for (CityPlanner.Lot l : c.layout().lots()) {
            if (!inn(l)) {
                continue;
            }
            double dx = l.x() + l.w() / 2.0 - rx;
            double dz = l.z() + l.d() / 2.0 - rz;
            double d = dx * dx + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = l.id();
            }
        }
        // A city with no inn lot gives null, even for an innkeeper.
        return best < 0 ? null : new Inn(c.key(), best);
    }
}
