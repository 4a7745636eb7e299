package com.syrobex.murimcraft.hierarchy;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.CultivationEvents;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Sect merit: earned through realm advances, kills and services, spent on duties.
 * The whole ledger lives in one {@link MeritState} attachment; the player's rank is
 * never stored but derived from it through {@link SectSeats#rank}.
 */
public final class CultMerit {

    /** Reason ids for merit grants. */
    public static final Identifier REASON_REALM      = id("realm");
    public static final Identifier REASON_KILL       = id("kill");
    public static final Identifier REASON_COMMONER   = id("commoner");
    public static final Identifier REASON_MONSTER    = id("monster");
    public static final Identifier REASON_TRIBUTE    = id("tribute");
    public static final Identifier REASON_ENCOUNTER  = id("encounter");
    public static final Identifier REASON_MIGRATION  = id("migration");
    public static final Identifier REASON_ADMIN      = id("admin");
    public static final Identifier REASON_SERVICE    = id("service");

    private CultMerit() {}

    /** Wires the listeners: a realm grant on advance, and kill merit on a player kill. */
    public static void register() {
        // The realm grant is settled here as well, because grantRealm can return early without
        // calling award, and then award would not settle the seat.
        NeoForge.EVENT_BUS.addListener((CultivationEvents.BreakthroughSuccess e) -> {
            grantRealm(e.player, e.target);
            SectSeats.settle(e.player);
        });
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            if (e.isCanceled() || !(e.getSource().getEntity() instanceof ServerPlayer killer)) return;
            // A LivingDeathEvent can be fired on the client too; only server kills are allowed to
            // change the ledger.
            if (killer.level().isClientSide()) return;
            onKill(killer, e.getEntity());
        });
    }

    /** Grants {@code amount} merit for {@code reason}, telling the player. Returns what actually lands. */
    public static int award(ServerPlayer player, int amount, Identifier reason) {
        return grant(player, amount, reason, /*tell*/ true);
    }

    /**
     * Adds merit to the ledger, mirrors it to the alliance ranks, optionally tells the
     * player and settles their seat. Returns the merit actually gained.
     */
    static int grant(ServerPlayer player, int amount, Identifier reason, boolean tell) {
        Optional<Hierarchy> h = hierarchy(player);
        // Non-members and amounts of zero or less are rejected before any state is read.
        if (amount <= 0 || h.isEmpty()) return 0;
        MeritState before = state(player);
        MeritState after = before.add(amount);
        // Gain is measured from earned() before and after, not from amount, so whatever limit
        // MeritState.add applies is reflected in the return value.
        int gained = after.earned() - before.earned();
        if (gained <= 0) return 0;
        // The shown rank is stamped from the standing before this grant, so the rank the player
        // held before the merit arrived is what gets recorded.
        if (after.shown().isEmpty())
            after = after.withShown(h.get().rank(SectSeats.rank(player, h.get(), before.earned())).id());
        put(player, after);
        AllianceRanks.mirror(player, gained);
        Murimcraft.LOGGER.debug("{} merit +{} ({})", player.getScoreboardName(), gained, reason);
        if (tell)
            player.sendSystemMessage(Component.translatable(
                    SectSeats.voice(h.get(), "merit.gained"), gained)
                    .withStyle(SectSeats.color(h.get())));
        // The seat is settled after the state is stored, so it reads the new total.
        SectSeats.settle(player);
        return gained;
    }

    /** Spends merit; refused whole if the player holds too little. */
    public static boolean spend(ServerPlayer player, int amount) {
        MeritState before = state(player);
        // A short balance refuses the whole amount; there is never a partial spend.
        if (amount <= 0 || before.merit() < amount) return false;
        put(player, before.spend(amount));
        return true;
    }

    /** The current rank ordinal ({@code -1} for non-members), derived live. */
    public static int rank(ServerPlayer player) {
        return hierarchy(player).map(h -> SectSeats.rank(player, h)).orElse(-1);
    }

    /** The merit currently held. */
    public static int merit(ServerPlayer player) { return state(player).merit(); }

    /** The lifetime merit earned. */
    public static int earned(ServerPlayer player) { return state(player).earned(); }

    /** The current rank id, derived live. Empty for non-members. */
    public static Optional<String> rankId(ServerPlayer player) {
        Optional<Hierarchy> h = hierarchy(player);
        return h.isEmpty() ? Optional.empty()
                : Optional.of(h.get().rank(SectSeats.rank(player, h.get())).id());
    }

    /** Sets the player's standing directly, bypassing {@link #award}. */
    public static void set(ServerPlayer player, int amount) {
        put(player, state(player).withStanding(amount));
        SectSeats.settle(player);
    }

    /**
     * Grants the one-time merit for reaching {@code realm}; each realm pays only once.
     * Returns what was granted.
     */
    public static int grantRealm(ServerPlayer player, int realm) {
        Optional<Hierarchy> h = hierarchy(player);
        // The realms are kept as bits in an int, so only 0 to 30 fit; 31 would land on the sign
        // bit.
        if (h.isEmpty() || realm < 0 || realm >= 31) return 0;
        MeritState before = state(player);
        if ((before.realms() & (1 << realm)) != 0) return 0;     // this realm already paid

        int granted = MeritMath.realmGrant(h.get().realmMerit(), realm, before.realms());
        // The realm is marked as paid even when its grant is zero, so it is never looked at again.
        put(player, before.withRealm(realm));
        if (granted <= 0) return 0;
        return award(player, granted, REASON_REALM);
    }

    /**
     * Grants merit for a kill. A victim of an enemy faction pays by realm, subject to
     * {@link MeritMath#killPays}; any other victim may pay flat merit as a commoner of
     * an enemy faction or as a monster. Returns what was granted.
     */
    @SuppressWarnings("deprecation")
    public static int onKill(ServerPlayer killer, LivingEntity victim) {
        Optional<Hierarchy> h = hierarchy(killer);
        if (h.isEmpty() || victim == null) return 0;

        Optional<Identifier> victimSect = sectOf(victim);
        boolean ownSect = victimSect.isPresent()
                && MurimAttachments.get(killer).sect().equals(victimSect);
        // Despite its name, ally is true when the victim's faction is one of the hierarchy's
        // enemies.
        boolean ally = factionOf(victim).filter(h.get().enemies()::contains).isPresent();
        long now = HierarchyData.now(killer.level().getServer());
        MeritState before = state(killer);
        // This is the last time this victim was stamped, or null if never; the cooldown checks key
        // on it.
        Long last = before.kills().get(victim.getUUID());

        // not an enemy-faction member: a commoner tagged under an enemy faction
        // (faction_commoner/<path>) or a monster pays flat merit
        if (!ally) {
            boolean commoner = h.get().enemies().stream().anyMatch(f -> victim.getType().builtInRegistryHolder()
                    .is(TagKey.create(Registries.ENTITY_TYPE,
                            Identifier.fromNamespaceAndPath(f.getNamespace(), "faction_commoner/" + f.getPath()))));
            boolean monster = victim instanceof Enemy && !(victim instanceof SectVillager);
            int flat = MeritMath.flatKillMerit(h.get().kills(), /*party*/ true, victim == killer,
                    commoner, monster, last, now);
            if (flat <= 0) return 0;
            // Only commoner kills are stamped, so monster kills carry no stored cooldown.
            if (commoner) put(killer, state(killer).withKill(victim.getUUID(), now));   // stamp the cooldown
            return award(killer, flat, commoner ? REASON_COMMONER : REASON_MONSTER);
        }
        if (!MeritMath.killPays(/*party*/ true, victim == killer, ownSect, ally,
                last, now, h.get().kills().cooldownTicks())) return 0;

        int killerRealm = MurimAttachments.get(killer).realm();
        int victimRealm = MurimAttachments.get(victim).realm();
        int amount = MeritMath.killMerit(h.get().kills(), killerRealm, victimRealm);
        // State is reread here rather than using before, because it may have changed since it was
        // read above.
        put(killer, state(killer).withKill(victim.getUUID(), now));
        return award(killer, amount, REASON_KILL);
    }

    /**
     * Moves a player off the old seat books: a seat in their current sect is turned into
     * at least that seat's merit; every seat held is then removed.
     */
    public static void migrate(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) return;
        HierarchyData data = HierarchyData.get(server);
        Optional<Identifier> sect = MurimAttachments.get(player).sect();
        boolean dirty = false;

        for (Hierarchy h : server.registryAccess().lookupOrThrow(MurimRegistries.HIERARCHY)) {
            SeatBook book = data.book(h.sect());
            SeatBook.Seat seat = book.seat(player.getUUID()).orElse(null);
            if (seat == null) continue;

            // Only a seat in the player's current sect is turned into merit; seats in other sects
            // are dropped with nothing given.
            if (sect.equals(Optional.of(h.sect()))) {
                int floor = SeatMigration.merit(seat.rank());
                MeritState before = state(player);
                // atLeast raises earned merit to the seat's floor and never lowers it, so a player
                // already above the floor gains nothing.
                if (floor > before.earned()) {
                    put(player, before.atLeast(floor));
                    player.sendSystemMessage(Component.translatable("murimcraft.cult.migrated",
                            SectRanks.rankName(h, h.rankIndex(floor)), floor).withStyle(ChatFormatting.DARK_RED));
                }
            }
            book.remove(player.getUUID());
            dirty = true;
        }
        // The tab list is only refreshed, and the data only saved, when a seat was actually
        // removed.
        if (!dirty) return;     // held no seat, nothing changed
        data.setDirty();
        player.refreshTabListName();
    }

    /** The hierarchy of the player's sect, if it has one. */
    public static Optional<Hierarchy> hierarchy(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) return Optional.empty();
        return MurimAttachments.get(player).sect()
                .flatMap(s -> SectRanks.of(server, s));
    }

    /** The player's merit state. */
    public static MeritState state(ServerPlayer player) {
        return player.getData(MurimAttachments.CULT_MERIT);
    }

    private static void put(ServerPlayer player, MeritState state) {
        // The attachment is written only when the state changed, but the tab list is refreshed
        // every time.
        if (!state.equals(state(player))) player.setData(MurimAttachments.CULT_MERIT, state);
        player.refreshTabListName();   // the rank shown in the tab list may change
    }

    /** The sect a body answers to: a villager's or master's own sect, else the attachment. */
    public static Optional<Identifier> sectOf(LivingEntity entity) {
        // A villager's or master's own sect takes precedence over any sect attachment it might
        // carry.
        if (entity instanceof SectVillager v) return Optional.of(v.sect());
        if (entity instanceof SectMaster m) return Optional.of(m.sect());
        return MurimAttachments.get(entity).sect();
    }

    /**
     * The faction a body answers to: the faction of its sect, else the
     * {@code kill_member} faction from its kill deeds. Empty if neither.
     */
    public static Optional<Identifier> factionOf(LivingEntity entity) {
        Optional<Identifier> bySect = sectOf(entity).flatMap(s -> Factions.ofSect(entity.level().registryAccess(), s));
        if (bySect.isPresent()) return bySect;
        return Optional.ofNullable(Factions.killDeeds(entity).get("kill_member"));
    }

    /**
     * Awards {@code amount} for an activity against {@code foes}, only if at least one of
     * them is an enemy of the player's hierarchy.
     */
    public static int awardAgainst(ServerPlayer player, int amount, Set<Identifier> foes, Identifier reason) {
        Optional<Hierarchy> h = hierarchy(player);
        // Merit is paid if even one foe in the set is an enemy; an empty set never pays.
        if (h.isEmpty() || foes.stream().noneMatch(h.get().enemies()::contains)) return 0;
        return award(player, amount, reason);
    }

    /** Awards the hierarchy's service merit; 0 for non-members. */
    public static int awardService(ServerPlayer player) {
        return hierarchy(player).map(h -> award(player, h.service(), REASON_SERVICE)).orElse(0);
    }

    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("murimcraft", path); }
}
