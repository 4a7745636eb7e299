package com.syrobex.murimcraft.crime;

import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.Renown;
import com.syrobex.murimcraft.forge.ouyezi.OuYezi;
import com.syrobex.murimcraft.hierarchy.AllianceRanks;
import com.syrobex.murimcraft.hierarchy.Hierarchy;
import com.syrobex.murimcraft.hierarchy.SectRanks;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * A guard (or hunter) confronting a player over their bounty.
 *
 * <p>The server sends a {@link View} with the options the player may take, and the
 * client answers with a {@link Choice}. Every option is checked again on the server
 * before it is acted on.
 */
public final class Confrontation {

    public static final String PASS = "pass";
    public static final String PERSUADE_MARK = "persuade";
    public static final String RANK_MARK = "rank";
    public static final String DUEL_MARK = "duel";

    /** Open confrontations, player to the meeting they are in. {@link #watch} reads it. */
    private static final Map<UUID, Meeting> OPEN = new HashMap<>();

    /** Replaces the persuade roll when set, for tests. */
    public static volatile @Nullable BooleanSupplier testRoll;

    private Confrontation() {
    }

    static void register(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent event) ->
            event.registrar("1")
                .playToClient(View.TYPE, View.STREAM_CODEC)
                .playToServer(Choice.TYPE, Choice.STREAM_CODEC, (choice, context) -> {
                    Player player = context.player();
                    if (player instanceof ServerPlayer sp) {
                        choose(sp, choice.option());
                    }
                }));
    }

    /** Whether this player is currently in a confrontation. */
    public static boolean open(ServerPlayer player) {
        return OPEN.containsKey(player.getUUID());
    }

    /** The guard who holds them here, or {@code null} when no confrontation is open. */
    public static @Nullable UUID guardOf(ServerPlayer player) {
        Meeting meeting = OPEN.get(player.getUUID());
        return meeting == null ? null : meeting.guard;
    }

    /** Opens a confrontation with a guard and sends the view. */
    public static void start(ServerPlayer player, SectVillager guard, String jurisdiction) {
        OPEN.put(player.getUUID(), new Meeting(guard.getUUID(), jurisdiction, player.level().getGameTime(), false));
        send(player, guard, jurisdiction);
    }

    /**
     * Opens a meeting with a hunter rather than a guard; it offers only the hunter's
     * options and is resolved by {@link #chooseHunter}.
     */
    public static void startHunter(ServerPlayer player, SectVillager hunter, String jurisdiction) {
        OPEN.put(player.getUUID(), new Meeting(hunter.getUUID(), jurisdiction, player.level().getGameTime(), true));
        send(player, hunter, jurisdiction);
    }

    /** Whether the open meeting is with a hunter. */
    public static boolean hunterMeeting(ServerPlayer player) {
        Meeting meeting = OPEN.get(player.getUUID());
        return meeting != null && meeting.hunter;
    }

    /**
     * Keeps an open meeting in check: a player who walks out of talking range is treated as
     * leaving, and a guard who is gone ends the meeting.
     */
    static void watch(ServerPlayer player) {
        Meeting meeting = OPEN.get(player.getUUID());
        if (meeting == null) {
            return;
        }
        Entity entity = player.level().getEntity(meeting.guard);
        double talk = CrimeRules.get(player.level().registryAccess()).law().confront().talk();
        if (entity != null && entity.isAlive()) {
            // The leash is six blocks past talking range, compared squared: a talk range of 4 lets
            // the player stand up to 10 blocks off, 100 squared.
            if (entity.distanceToSqr(player) > (talk + 6.0) * (talk + 6.0)) {
                // Walking off is handled like choosing to leave, so at Wanted or above it becomes
                // resisting.
                choose(player, Option.LEAVE);
            } else if (entity instanceof SectVillager guard) {
                guard.getLookControl().setLookAt(player);
            }
        } else {
            // A missing or dead guard closes the meeting with no penalty and no message.
            OPEN.remove(player.getUUID());
        }
    }

    private static void send(ServerPlayer player, SectVillager guard, String jurisdiction) {
        // Without the channel no view is sent, but the meeting stays in the map, so watch and
        // choose still act on it.
        if (player.connection == null || !player.connection.hasChannel(View.TYPE)) {
            return; // The client cannot show the screen; the meeting stays open.
        }
        PacketDistributor.sendToPlayer(player, view(player, guard, jurisdiction));
    }

    /**
     * Builds the screen for this meeting: who is speaking, the bounty and its tier, the
     * guard's opening line and the options.
     */
    public static View view(ServerPlayer player, SectVillager guard, String jurisdiction) {
        CrimeRules rules = CrimeRules.get(player.level().registryAccess());
        int owed = Crime.owed(player, jurisdiction);
        CrimeRules.Tier tier = rules.tier(owed);

        // The line variant is chosen per guard, so the same guard always opens the same way.
        if (hunterMeeting(player)) {
            // Hunter meetings skip the tier and constable line keys and use one of two hunter
            // lines.
            return new View(guard.getDisplayName(), guard.sect() == null ? "" : guard.sect().getPath(),
                jurisdiction, owed, tier.id(),
                Component.translatable("murimcraft.crime.confront.line.hunter."
                    + Math.floorMod(guard.getUUID().hashCode(), 2)),
                (int) Math.min(Integer.MAX_VALUE, OuYezi.taels(player)), hunterRows(player, jurisdiction), true);
        }
        boolean constable = Guards.constable(guard);
        Component line = Component.translatable("murimcraft.crime.confront.line"
            + (constable ? ".constable" : "") + "." + tier.id()
            + "." + Math.floorMod(guard.getUUID().hashCode(), 2));
        Component who = constable
            ? Component.translatable("murimcraft.crime.constable", guard.getDisplayName())
            : guard.getDisplayName();
        return new View(who, guard.sect() == null ? "" : guard.sect().getPath(), jurisdiction,
            owed, tier.id(), line, (int) Math.min(Integer.MAX_VALUE, OuYezi.taels(player)),
            rows(player, guard, jurisdiction), false);
    }

    /** Every option, disabled when this player cannot take it in this case, with a reason key. */
    public static List<Row> rows(ServerPlayer player, SectVillager guard, String jurisdiction) {
        CrimeRules rules = CrimeRules.get(player.level().registryAccess());
        CrimeRules.Law law = rules.law();
        Bounty bounty = Crime.bounty(player);
        int owed = Crime.owed(player, jurisdiction);
        CrimeRules.Tier tier = rules.tier(owed);
        long day = player.level().getGameTime() / 24000L;
        long purse = OuYezi.taels(player);

        List<Row> rows = new ArrayList<>();
        rows.add(new Row(Option.PAY, purse >= owed, owed, -1.0F,
            purse >= owed ? "" : "purse"));
        rows.add(jailRow(player, jurisdiction, owed));
        // The Wanted check comes first, so an oversized bounty reports "too_much" even when
        // persuasion was tried today.
        String persuadeWhy = owed >= rules.tiers().wanted() ? "too_much"
            : bounty.usedWithin(PERSUADE_MARK, jurisdiction, day, 1) ? "tried" : "";
        rows.add(new Row(Option.PERSUADE, persuadeWhy.isEmpty(), 0, persuadeChance(player, guard, jurisdiction),
            persuadeWhy));
        int bribe = law.bribe().cost(owed);
        String bribeWhy = !bribeOpen(player, law.bribe()) ? "underworld" : purse < bribe ? "purse" : "";
        rows.add(new Row(Option.BRIBE, bribeWhy.isEmpty(), bribe, -1.0F, bribeWhy));
        // Reasons are tested in order and only the first failing one is shown: rank, then bounty
        // size, then the cooldown.
        String rankWhy = !hasRank(player, jurisdiction, law.rank().lowest(jurisdiction)) ? "rank"
            : owed >= law.rank().below() ? "too_much"
            : bounty.usedWithin(RANK_MARK, jurisdiction, day, law.rank().days()) ? "used" : "";
        rows.add(new Row(Option.RANK, rankWhy.isEmpty(), 0, -1.0F, rankWhy));
        String duelWhy = !player.getMainHandItem().has(DataComponents.WEAPON) ? "blade"
            : bounty.usedWithin(DUEL_MARK, jurisdiction, day, law.duel().days()) ? "used" : "";
        rows.add(new Row(Option.DUEL, duelWhy.isEmpty(), 0, -1.0F, duelWhy));
        // The cangue is offered only at the Sought tier; its cost field carries minutes, not
        // taels.
        rows.add(new Row(Option.CANGUE, tier == CrimeRules.Tier.SOUGHT, law.cangueMinutes(), -1.0F,
            tier == CrimeRules.Tier.SOUGHT ? "" : "sought_only"));
        boolean rod = tier == CrimeRules.Tier.SOUGHT || tier == CrimeRules.Tier.WANTED;
        rows.add(new Row(Option.ROD, rod, 0, -1.0F, rod ? "" : "too_much"));
        // Resisting is always enabled; its cost is the bounty it would add, read with the cult-law
        // flag of this jurisdiction.
        rows.add(new Row(Option.RESIST, true, rules.bounty("resisting_arrest", Jurisdictions.cultLaw(jurisdiction), 0), -1.0F, ""));
        return rows;
    }

    /**
     * The hunter meeting's rows: only paying the hunter's price, going to jail (or the wall)
     * and resisting are offered.
     */
    public static List<Row> hunterRows(ServerPlayer player, String jurisdiction) {
        CrimeRules rules = CrimeRules.get(player.level().registryAccess());
        int owed = Crime.owed(player, jurisdiction);
        // The hunter's price replaces the owed bounty both as the PAY cost and in the purse check.
        int price = rules.pursuit().hunters().price(owed);
        long purse = OuYezi.taels(player);
        return List.of(
            new Row(Option.PAY, purse >= price, price, -1.0F, purse >= price ? "" : "purse"),
            jailRow(player, jurisdiction, owed),
            new Row(Option.RESIST, true, rules.bounty("resisting_arrest", Jurisdictions.cultLaw(jurisdiction), 0), -1.0F, ""));
    }

    /** WALL when the player's sect disciplines behind the wall and a cell exists, otherwise JAIL. */
    static Row jailRow(ServerPlayer player, String jurisdiction, int owed) {
        CrimeRules rules = CrimeRules.get(player.level().registryAccess());
        // The wall is offered only when the sect's way is WALL and a cell exists; otherwise the
        // row falls back to the ordinary jail.
        if (SectDiscipline.way(player, jurisdiction) == SectDiscipline.Way.WALL
                && SectDiscipline.cell(player.level(), jurisdiction) != null) {
            return new Row(Option.WALL, true, rules.discipline().minutes(rules.law().jail(), owed, false), -1.0F, "");
        }
        return new Row(Option.JAIL, true, rules.law().jail().minutes(owed), -1.0F, "");
    }

    /** Persuade reads the faction standing, whether the player has an epithet, and the realm gap. */
    static float persuadeChance(ServerPlayer player, SectVillager guard, String jurisdiction) {
        CrimeRules.Law.Persuade rule = CrimeRules.get(player.level().registryAccess()).law().persuade();
        String standing = Factions.ofSect(player.level().registryAccess(),
                Identifier.fromNamespaceAndPath("murimcraft", jurisdiction))
            .map(faction -> Factions.get(player).tier(faction).name().toLowerCase(Locale.ROOT))
            .orElse("neutral");
        boolean epithet = Renown.get(player).epithet().isPresent();
        // The realm gap is the player's realm minus the guard's, so a higher realm gives a
        // positive gap.
        return rule.chance(standing, epithet, Cultivators.realm(player) - Cultivators.realm(guard));
    }

    /** Bribe is open only with the configured employer's perk. */
    static boolean bribeOpen(ServerPlayer player, CrimeRules.Law.Bribe rule) {
        Identifier employer = Identifier.tryParse(rule.employer());
        // An employer string that does not parse as an identifier closes the bribe.
        return employer != null && BlackPath.perk(player, employer, rule.perk());
    }

    /**
     * Whether the player holds the given rank or above: in the Alliance by
     * {@link AllianceRanks}, otherwise by membership of the sect that is the jurisdiction.
     */
    static boolean hasRank(ServerPlayer player, String jurisdiction, String lowest) {
        if (Jurisdictions.ALLIANCE.equals(jurisdiction)) {
            Optional<Hierarchy> hierarchy = AllianceRanks.hierarchy(player);
            int rank = AllianceRanks.rank(player);
            // A negative rank counts as holding no rank.
            return hierarchy.isPresent() && rank >= 0 && atOrAbove(hierarchy.get(), rank, lowest);
        }
        return SectRanks.membership(player)
            .filter(member -> member.hierarchy().sect().getPath().equals(jurisdiction))
            .map(member -> atOrAbove(member.hierarchy(), member.rank(), lowest))
            .orElse(false);
    }

    private static boolean atOrAbove(Hierarchy hierarchy, int rank, String lowest) {
        // Ranks are listed highest first, so a lower index is a higher rank: with the lowest
        // allowed rank at index 2, ranks 0, 1 and 2 pass.
        for (int k = 0; k < hierarchy.ranks().size(); k++) {
            if (hierarchy.ranks().get(k).id().equals(lowest)) {
                return rank <= k;
            }
        }
        // A lowest rank id absent from the hierarchy grants no one.
        return false;
    }

    // ─── Acting on the choice ───

    /**
     * Runs the chosen branch. A payment that fails reopens the meeting and resends the
     * screen; a disabled option only resends the screen.
     */
    public static void choose(ServerPlayer player, Option option) {
        Meeting meeting = OPEN.get(player.getUUID());
        if (meeting == null) {
            return;
        }
        ServerLevel level = player.level();
        Entity entity = level.getEntity(meeting.guard);
        if (!(entity instanceof SectVillager guard) || !guard.isAlive()) {
            OPEN.remove(player.getUUID()); // The guard is gone, and so is the meeting.
            return;
        }
        String j = meeting.jurisdiction;
        if (meeting.hunter) {
            chooseHunter(player, guard, j, option);
            return;
        }

        CrimeRules rules = CrimeRules.get(level.registryAccess());
        int owed = Crime.owed(player, j);
        long day = level.getGameTime() / 24000L;

        // Leaving is only let go below Wanted; from Wanted up it counts as resisting.
        if (option == Option.LEAVE) {
            OPEN.remove(player.getUUID());
            if (rules.tier(owed).ordinal() >= CrimeRules.Tier.WANTED.ordinal()) {
                say(player, guard, "murimcraft.crime.confront.say.resist");
                Guards.resist(player, j);
            } else {
                say(player, guard, "murimcraft.crime.confront.say.leave");
                Guards.leaveAlone(player, rules.law().confront().again());
            }
            return;
        }

        // The rows are rebuilt on the server, so an option the client shows as enabled is still
        // checked against the current purse, tier and cooldowns.
        Row row = rows(player, guard, j).stream().filter(r -> r.option == option).findFirst().orElse(null);
        if (row == null || !row.enabled) {
            send(player, guard, j); // Not on offer: refresh the screen and do nothing.
            return;
        }
        // The meeting is removed before acting; branches that must keep it open call start again,
        // which also resends the screen.
        OPEN.remove(player.getUUID());

        switch (option) {
            case PAY -> {
                // The player pays what is owed now, not the cost the screen showed.
                if (!OuYezi.pay(player, owed)) {
                    start(player, guard, j);
                    return;
                }
                // Stolen goods are confiscated along with the payment.
                Confiscation.take(player, j);
                Crime.settle(player, j);
                say(player, guard, "murimcraft.crime.confront.say.paid");
            }
            case JAIL, WALL -> {
                Jails.imprison(player, j);
            }
            case PERSUADE -> {
                // The attempt is marked whether or not the guard is persuaded.
                BooleanSupplier roll = testRoll;
                boolean believed = roll != null ? roll.getAsBoolean() : player.getRandom().nextFloat() < row.chance;
                // The attempt is marked before the outcome, so a failure also uses up today's try.
                Crime.update(player, b -> b.marked(PERSUADE_MARK, j, day));
                if (believed) {
                    // Success writes a pass mark for this jurisdiction and day and leaves the
                    // bounty unsettled.
                    Crime.update(player, b -> b.marked(PASS, j, day));
                    say(player, guard, "murimcraft.crime.confront.say.believed");
                } else {
                    say(player, guard, "murimcraft.crime.confront.say.doubted");
                    start(player, guard, j); // A failed attempt is not a way out.
                }
            }
            case BRIBE -> {
                if (!OuYezi.pay(player, row.cost)) {
                    start(player, guard, j);
                    return;
                }
                Confiscation.take(player, j);
                Crime.settle(player, j);
                // The bribe is passed on as tribute only after the payment went through.
                BlackPath.tribute(player, row.cost);
                say(player, guard, "murimcraft.crime.confront.say.bribed");
            }
            case RANK -> {
                Crime.settle(player, j);
                Crime.update(player, b -> b.marked(RANK_MARK, j, day));
                say(player, guard, "murimcraft.crime.confront.say.rank");
            }
            case DUEL -> {
                // The duel cooldown is marked when the duel starts, whatever its result.
                Crime.update(player, b -> b.marked(DUEL_MARK, j, day));
                CaptainDuel.start(player, guard, j);
            }
            case CANGUE -> Jails.cangue(player, j);
            case ROD -> Jails.rod(player, j);
            case RESIST -> {
                say(player, guard, "murimcraft.crime.confront.say.resist");
                Guards.resist(player, j);
            }
            default -> {}
        }
    }

    /**
     * Resolves a hunter meeting: pay the hunter's price, go quietly, or anything else,
     * which counts as resisting.
     */
    private static void chooseHunter(ServerPlayer player, SectVillager hunter, String j, Option option) {
        Row row = hunterRows(player, j).stream().filter(r -> r.option == option).findFirst().orElse(null);
        // LEAVE skips the check so that it falls through to the resisting branch.
        if (option != Option.LEAVE && (row == null || !row.enabled)) {
            send(player, hunter, j); // Not on offer: refresh the screen.
            return;
        }
        OPEN.remove(player.getUUID());

        switch (option) {
            case PAY -> {
                // row is not null here: PAY is always among the hunter rows.
                if (!OuYezi.pay(player, row.cost)) {
                    startHunter(player, hunter, j);
                    return;
                }
                Confiscation.take(player, j);
                Crime.settle(player, j);
                say(player, hunter, "murimcraft.crime.hunters.paid");
                Hunters.answered(player, true);
            }
            case JAIL, WALL -> {
                say(player, hunter, "murimcraft.crime.hunters.quietly");
                Jails.imprison(player, j);
                Hunters.answered(player, true);
            }
            // RESIST, and LEAVE, which a hunter treats as resisting.
            default -> {
                say(player, hunter, "murimcraft.crime.hunters.resist");
                Hunters.answered(player, false);
            }
        }
    }

    /** The guard's reply as a chat message under their name. */
    private static void say(ServerPlayer player, SectVillager guard, String key) {
        player.sendSystemMessage(Component.translatable("murimcraft.master.say",
            guard.getDisplayName(), Component.translatable(key)).withStyle(ChatFormatting.WHITE));
    }

    static void forget(UUID player) {
        OPEN.remove(player);
    }

    static void clear() {
        OPEN.clear();
    }

    public enum Option {
        PAY,
        JAIL, PERSUADE, BRIBE, RANK, DUEL, CANGUE,
        ROD, RESIST, LEAVE, WALL;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** One option, as the server sends it. Disabled rows are rechecked in {@link #choose}. */
    public record Row(Option option, boolean enabled, int cost, float chance, String reason) {

        static final StreamCodec<RegistryFriendlyByteBuf, Row> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(index -> Option.values()[Math.floorMod(index, Option.values().length)], Option::ordinal),
            Row::option,
            ByteBufCodecs.BOOL, Row::enabled,
            ByteBufCodecs.VAR_INT, Row::cost,
            ByteBufCodecs.FLOAT, Row::chance,
            ByteBufCodecs.STRING_UTF8, Row::reason,
            Row::new
        );
    }

    /** Everything the confrontation screen shows. */
    public record View(Component guard, String sect, String jurisdiction, int bounty, String tier,
                       Component line, int purse, List<Row> rows,
                       // Whether this is a hunter meeting rather than a guard's.
                       boolean hunter) implements CustomPacketPayload {

        public static final Type<View> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "crime_confront"));

        public static final StreamCodec<RegistryFriendlyByteBuf, View> STREAM_CODEC = StreamCodec.composite(
            ComponentSerialization.STREAM_CODEC, View::guard,
            ByteBufCodecs.STRING_UTF8, View::sect,
            ByteBufCodecs.STRING_UTF8, View::jurisdiction,
            ByteBufCodecs.VAR_INT, View::bounty,
            ByteBufCodecs.STRING_UTF8, View::tier,
            ComponentSerialization.STREAM_CODEC, View::line,
            ByteBufCodecs.VAR_INT, View::purse,
            Row.STREAM_CODEC.apply(ByteBufCodecs.list(16)), View::rows,
            ByteBufCodecs.BOOL, View::hunter,
            View::new
        );

        @Override
        public Type<View> type() {
            return TYPE;
        }
    }

    /** One click, whatever the option. */
    public record Choice(Option option) implements CustomPacketPayload {

        public static final Type<Choice> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "crime_choice"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Choice> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(index -> Option.values()[Math.floorMod(index, Option.values().length)], Option::ordinal),
            Choice::option,
            Choice::new
        );

        @Override
        public Type<Choice> type() {
            return TYPE;
        }
    }

    /** An open meeting: who holds them, under which law, since when, and whether it is a hunter. */
    record Meeting(UUID guard, String jurisdiction, long since, boolean hunter) {
    }
}
