package com.syrobex.murimcraft.realm;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.npc.EssentialCatalog;
import com.syrobex.murimcraft.npc.NpcSeats;
import com.syrobex.murimcraft.npc.NpcStanding;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.strategy.StrategySites;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.seat.SeatHoldings;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.jspecify.annotations.Nullable;

/**
 * The seated quest giver of each confirmed holding.
 *
 * <p>The giver's identity carries faction, tier, rank and site, so a retaken
 * holding rekeys under its new lord and the old giver at that site is retired.
 */
public final class QuestGivers {
    public static final String PREFIX = "quest_giver/";
    /** The rank of a sect seat's giver. */
    public static final String SEAT_RANK = "sect_steward";
    /** How far beside its totem a giver stands. */
    static final int OFFSET = 3;

    private QuestGivers() {
    }

    /** What a board knows of the giver it fills. */
    public record Giver(String rank, HoldingTier tier, String faction, HoldingId holding) {
    }

    /** The installed quest board; the placeholder until another is set. */
    private static QuestBoard board = QuestBoard.PLACEHOLDER;

    public static void board(QuestBoard next) {
        // A null board is rejected so talk and greet can always call it.
        board = Objects.requireNonNull(next);
    }

    public static QuestBoard board() {
        return board;
    }

    /** Registers the quest-giver NPC family and the join check. */
    public static void register() {
        EssentialCatalog.family(PREFIX, QuestGivers::define);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, QuestGivers::onJoin);
    }

    /** Which rank sits in this holding's hall. */
    public static String rank(Holding h) {
        // A sect seat's giver is always its steward.
        if (StrategySites.seatSect(h.site()) != null) {
            // A seat's steward outranks the faction's usual giver for that tier.
            return SEAT_RANK;
        }
        return RealmFactions.rules(h.faction()).questGiver(h.tier);
    }

    /** The NPC realm a giver has on this holding tier. */
    static int realm(HoldingTier tier) {
        return switch (tier) {
            case OUTPOST, VILLAGE -> 4;
            case TOWN -> 5;
            case CITY -> 6;
            case PALACE -> 7;
        };
    }

    /**
     * The giver identity for a holding: its faction, tier, rank and site.
     * Null when the owner is not a murimcraft faction.
     */
    public static @Nullable String identity(Holding h) {
        Identifier faction = Identifier.tryParse(h.faction());
        if (faction == null || !faction.getNamespace().equals("murimcraft")) {
            return null;
        }
        // E.g. quest_giver/<path>/town/<rank>@12,-4; define and holdingOf read this layout back,
        // so both must change with it.
        return PREFIX + faction.getPath() + "/" + h.tier.getSerializedName()
                + "/" + rank(h) + site(h.id);
    }

    /** The site tag of a holding: {@code @chunkX,chunkZ}. */
    static String site(HoldingId id) {
        return "@" + id.chunkX() + "," + id.chunkZ();
    }

    static @Nullable EssentialCatalog define(String id) {
        // Splitting the whole id keeps the site tag inside the rank part, so it becomes part of
        // the rank key.
        String[] parts = id.substring(PREFIX.length()).split("/");
        if (parts.length != 3 || parts[0].isEmpty() || parts[2].isEmpty()) {
            return null;
        }
        HoldingTier tier = null;
        for (HoldingTier t : HoldingTier.values()) {
            if (t.getSerializedName().equals(parts[1])) {
                tier = t;
            }
        }
        if (tier == null) {
            return null;
        }
        int realm = realm(tier);
        return new EssentialCatalog(id, EssentialCatalog.Kind.WARRIOR, parts[0],
                false, parts[2], "soldier", realm, realm, true,
                "npc.murimcraft.quest_giver." + parts[2]);
    }

    /** The holding at the site a giver identity names, or empty. */
    static Optional<Holding> holdingOf(RealmLedger ledger, String identity) {
        int at = identity.indexOf('@');
        if (!identity.startsWith(PREFIX) || at < 0) {
            return Optional.empty();
        }
        String[] xz = identity.substring(at + 1).split(",");
        if (xz.length != 2) {
            return Optional.empty();
        }
        try {
            // Sites are always read back as overworld holdings, matching ensure seating givers
            // only there.
            return ledger.holding(new HoldingId(Level.OVERWORLD.identifier(),
                    Integer.parseInt(xz[0]), Integer.parseInt(xz[1])));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    /** The quest-giver identity on a spawned mob, or null for anything else. */
    public static @Nullable String identityOf(Mob mob) {
        NpcStanding s = NpcTiers.standing(mob);
        return s != null && s.identity().startsWith(PREFIX) ? s.identity() : null;
    }

    /**
     * Seat this holding's quest giver, retiring any other giver at the same
     * site. Empty off the overworld, for an unconfirmed holding, or one with
     * no giver identity.
     */
    public static Optional<Mob> ensure(ServerLevel level, Holding h, BlockPos totem) {
        if (level.dimension() != Level.OVERWORLD || !h.confirmed()) {
            return Optional.empty();
        }
        String identity = identity(h);
        if (identity == null) {
            return Optional.empty();
        }
        NpcSeats data = NpcSeats.get(level);
        // Runs before the seat lookup so a rekeyed holding never keeps two givers at one site.
        retireOthers(level, data, identity, site(h.id));
        if (data.seat(identity) != null) {
            return Optional.ofNullable(NpcSeats.living(level, identity));
        }
        Mob giver = NpcSeats.summon(level, identity,
                // The seat's own spot first, then the hall, then beside the totem.
                SeatHoldings.questGiver(level, h)
                        .or(() -> hallSpot(level, h, totem))
                        .orElseGet(() -> spot(level, totem)));
        if (giver != null) {
            Murimcraft.LOGGER.debug("Quest giver {} seated in {}", identity, h.name);
        }
        return Optional.ofNullable(giver);
    }

    /** The loaded giver for {@code h}, or null. */
    public static @Nullable Mob living(ServerLevel level, Holding h) {
        String identity = identity(h);
        return identity == null ? null : NpcSeats.living(level, identity);
    }

    /** Retire every other quest giver seated at the same site. */
    private static void retireOthers(ServerLevel level, NpcSeats data, String keep, String site) {
        for (NpcSeats.Seat seat : data.list()) {
            String id = seat.identity();
            // Matching by site suffix catches givers of any former lord, tier or rank at this
            // site.
            if (!id.equals(keep) && id.startsWith(PREFIX) && id.endsWith(site)) {
                Mob old = NpcSeats.living(level, id);
                if (old != null) {
                    old.discard();
                }
                data.remove(id);
            }
        }
    }

    /** The giver's spot in the holding's hall, when the hall stands over this totem. */
    static Optional<BlockPos> hallSpot(ServerLevel level, Holding h, BlockPos totem) {
        return HoldingHall.of(level, h.x, h.z).filter(hall -> hall.under(totem))
                .flatMap(hall -> hall.giver(totem));
    }

    // Three blocks east, or three west when east would leave the totem's chunk.
    static int sideOffset(int x) {
        // Shifts of 4 compare chunk indices, e.g. x=13 gives 16>>4=1 against 0, so it steps west
        // to 10.
        return (x + OFFSET) >> 4 == x >> 4 ? OFFSET : -OFFSET;
    }

    /**
     * Open ground beside the totem within its chunk, else the first free space
     * climbing up from beside it.
     */
    static BlockPos spot(ServerLevel level, BlockPos totem) {
        BlockPos beside = totem.east(sideOffset(totem.getX()));
        return HoldingTotems.openGround(level, beside.getX(), beside.getZ())
                .filter(p -> p.distManhattan(totem) >= 2
                        && p.getX() >> 4 == totem.getX() >> 4
                        && p.getZ() >> 4 == totem.getZ() >> 4)
                .orElseGet(() -> {
                    BlockPos at = beside;
                    // Climbs at most eight blocks for two replaceable blocks; past that the last
                    // spot tried is used anyway.
                    for (int i = 0; i < 8 && (!level.getBlockState(at).canBeReplaced()
                            || !level.getBlockState(at.above()).canBeReplaced()); i++) {
                        at = at.above();
                    }
                    return at;
                });
    }

    /**
     * A quest giver joining the world stays only while its identity still
     * matches its holding; otherwise the join is cancelled and its seat freed.
     */
    private static void onJoin(EntityJoinLevelEvent e) {
        if (!(e.getLevel() instanceof ServerLevel level)
                || !(e.getEntity() instanceof SectVillager mob)) {
            return;
        }
        String identity = identityOf(mob);
        if (identity == null) {
            return;
        }
        Holding h = holdingOf(RealmLedger.get(level.getServer()), identity).orElse(null);
        // A giver whose identity no longer matches, as after a retake, is refused entry.
        if (h != null && identity.equals(identity(h))) {
            // still this holding's giver
            return;
        }
        e.setCanceled(true);
        NpcSeats data = NpcSeats.existing(level);
        NpcSeats.Seat seat = data == null ? null : data.seat(identity);
        // The seat is freed only when it is settled and belongs to this mob or names no entity, so
        // a live replacement's seat is kept.
        if (seat != null && !seat.pending()
                && seat.entity().map(mob.getUUID()::equals).orElse(true)) {
            data.remove(identity);
        }
    }

    /** Open the holding's quest-giver offer screen; returns whether it handled the right-click. */
    public static boolean talk(ServerPlayer player, Mob mob) {
        List<QuestBoard.Offer> offers = offers(player, mob);
        if (offers == null) {
            return false; // not a quest giver
        }
        // War closes the hall: an enemy of the holding's owner gets no offers.
        ServerLevel level = player.level();
        // offers already resolved this mob's holding, so it is present here.
        Holding h = holdingOf(RealmLedger.get(level.getServer()), identityOf(mob)).orElseThrow();
        Identifier owner = Identifier.tryParse(h.faction());
        // Checked here as well as in greet so an enemy gets no offer list even though greet's
        // result is ignored.
        if (HoldingTotems.atWar(level, HoldingTotems.sideOf(level, player, owner), owner)) {
            say(player, mob, Component.translatable("murimcraft.quest.giver.enemy"));
            return true;
        }
        greet(player, mob);
        if (offers.isEmpty()) {
            say(player, mob, Component.translatable("murimcraft.quest.giver.none"));
        }
        for (int i = 0; i < offers.size(); i++) {
            QuestBoard.Offer o = offers.get(i);
            MutableComponent line = Component.translatable("murimcraft.quest.offer.line", o.title(), o.detail());
            // Offers the board can accept get a clickable link.
            board.acceptCommand(i).ifPresent(cmd -> line.append(" ")
                    .append(Component.translatable("murimcraft.quest.accept.link")
                            .withStyle(s -> s.withColor(ChatFormatting.GREEN)
                                    .withClickEvent(new ClickEvent.RunCommand(cmd)))));
            player.sendSystemMessage(line);
        }
        return true;
    }

    /**
     * Greet the player in the voice of the holding's quest giver. Returns false
     * when the mob is not a holding's giver or the player is at war with its
     * owner.
     */
    public static boolean greet(ServerPlayer player, Mob mob) {
        Holding h = holdingOf(player.level(), mob).orElse(null);
        if (h == null) {
            return false;
        }
        ServerLevel level = player.level();
        Identifier owner = Identifier.tryParse(h.faction());
        if (HoldingTotems.atWar(level, HoldingTotems.sideOf(level, player, owner), owner)) {
            say(player, mob, Component.translatable("murimcraft.quest.giver.enemy"));
            return false;
        }
        say(player, mob, Component.translatable("murimcraft.quest.giver.greeting", h.name));
        // Then whatever status the board reads out for this giver.
        for (net.minecraft.network.chat.Component line : board.status(player, h, giver(h))) {
            player.sendSystemMessage(line);
        }
        return true;
    }

    /** The offers to lay before this giver, or {@code null} when the mob is not ours. */
    public static @Nullable List<QuestBoard.Offer> offers(ServerPlayer player, Mob mob) {
        Holding h = holdingOf(player.level(), mob).orElse(null);
        return h == null ? null : board.offers(player, h, giver(h));
    }

    /** The holding {@code mob}'s identity names and still matches, if any. */
    public static Optional<Holding> holdingOf(ServerLevel level, Mob mob) {
        String identity = identityOf(mob);
        if (identity == null) {
            return Optional.empty();
        }
        // Only a giver whose identity still matches its holding counts.
        return holdingOf(RealmLedger.get(level.getServer()), identity)
                .filter(h -> identity.equals(identity(h)));
    }

    public static Giver giver(Holding h) {
        return new Giver(rank(h), h.tier, h.faction(), h.id);
    }

    private static void say(ServerPlayer player, Mob giver, Component line) {
        player.sendSystemMessage(Component.translatable("murimcraft.master.say",
                giver.getName(), line));
    }
}
