/*
 * Registers the crime system's data attachments, stolen-item component and cangue item, then hooks
 * game events onto the crime modules. Logins, respawns, block placement and breaking, container
 * use, damage, deaths, player ticks and server ticks each forward to the module that handles them.
 * Bounty state lives in the BOUNTY attachment, and every read and write here goes through bounty
 * and update, so the wanted board is resynced only when a line or the recent record changes. Each
 * player's surroundings are checked once per HERE_EVERY ticks, staggered by entity id, and a
 * server stop clears the static per-server state of each module.
 */
package com.syrobex.murimcraft.crime;

import com.mojang.serialization.Codec;
import com.syrobex.murimcraft.faction.SelfDefence;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.net.OwnerOnlySync;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.city.life.Pickpockets;

import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Wires the crime system into the game: events, attachments, commands and the network.
 */
public final class Crime {
    /**
     * Static holder only; never instantiated.
     */
    private Crime() {}

    /**
     * Attachment entries exist only after register hands this deferred register to the mod event
     * bus.
     */
    private static final DeferredRegister<AttachmentType<?>> TYPES =
        DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");
    /**
     * Holds the STOLEN component type; like TYPES, it only takes effect once registered on the mod
     * bus.
     */
    private static final DeferredRegister.DataComponents COMPONENTS =
        DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "murimcraft");

    /** The whole bounty map ships to its owner only. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Bounty>> BOUNTY =
        TYPES.register("bounty", () -> OwnerOnlySync.owned(AttachmentType.builder(() -> Bounty.EMPTY)
            .serialize(Bounty.MAP_CODEC)
            .copyOnDeath(), ByteBufCodecs.fromCodec(Bounty.CODEC)));

    /** A sentence, synced to its owner only and kept across death. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Sentence>> SENTENCE =
        TYPES.register("sentence", () -> OwnerOnlySync.owned(AttachmentType.builder(() -> Sentence.NONE)
            .serialize(Sentence.MAP_CODEC, s -> !s.none())
            .copyOnDeath(), ByteBufCodecs.fromCodec(Sentence.CODEC)));

    /** The jurisdiction whose mark is on them; empty when unmarked. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> TATTOO =
        TYPES.register("tattoo", () -> AttachmentType.builder(() -> "")
            .serialize(Codec.STRING.fieldOf("law"), t -> !t.isEmpty())
            .copyOnDeath()
            .sync(Broadcast::visibleTo, ByteBufCodecs.STRING_UTF8)
            .build());

    /** Marks a block entity that a player placed. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> PLACED_BY =
        TYPES.register("placed_by", () -> AttachmentType.builder(() -> true)
            .serialize(Codec.BOOL.fieldOf("placed"))
            .build());

    /** Marks a stolen item; shown in its tooltip. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Stolen>> STOLEN =
        COMPONENTS.registerComponentType("stolen",
            b -> b.persistent(Stolen.CODEC).networkSynchronized(Stolen.STREAM_CODEC));
    /**
     * Items register for the cangue; it is added to the mod bus in register alongside the other
     * two.
     */
    private static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("murimcraft");
    /**
     * A cangue stacks to one, and the join-level listener in register stops it from ever existing
     * as a dropped item entity.
     */
    public static final DeferredItem<Item> CANGUE =
        ITEMS.registerSimpleItem("cangue", p -> p.stacksTo(1));

    /** How often, in ticks, a player's surroundings are checked. */
    static final int HERE_EVERY = 20;

    /**
     * Call once with the mod event bus: the deferred registers and the modules that take a bus
     * attach there, while every gameplay listener goes on the NeoForge game bus.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        COMPONENTS.register(bus);
        ITEMS.register(bus);
        BlackPath.register(bus);
        Confrontation.register(bus);
        Hunters.register();
        // The crime subcommand is rebuilt each time the dispatcher fires RegisterCommandsEvent.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> CrimeCommand.register(e.getDispatcher()));
        WantedPosters.register(bus);
        SectDiscipline.registerTalk();
        NeoForge.EVENT_BUS.addListener(CaptainDuel::onDamage);
        NeoForge.EVENT_BUS.addListener(CaptainDuel::onTarget);
        // A prisoner is put back in their cell.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                // Only server players are handled; the client-side copies of these events are
                // ignored.
                Jails.returnToCell(p);
            }
        });
        // Respawning runs the same cell return as logging in, so dying does not move a prisoner
        // out of jail.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                Jails.returnToCell(p);
            }
        });

        // A cangue never lies loose in the world.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            if (e.getEntity() instanceof ItemEntity item && item.getItem().is(CANGUE.get())) {
                // Cancelling the join means a tossed or death-dropped cangue is never added to the
                // level.
                e.setCanceled(true);
            }
        });

        NeoForge.EVENT_BUS.addListener(Crime::onPlace);
        // LOWEST priority runs after other listeners, so the isCanceled check in onBreak sees
        // breaks another mod already vetoed and skips them.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, Crime::onBreak);
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                // Client-side interaction events are skipped; only the server records use of a
                // block.
                Ownership.used(p, e.getPos());
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerContainerEvent.Open e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                Ownership.opened(p, e.getContainer());
            }
        });
        // Open and close are both forwarded, so Ownership gets both ends of each container
        // session.
        NeoForge.EVENT_BUS.addListener((PlayerContainerEvent.Close e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                Ownership.closed(p, e.getContainer());
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Logging out drops the player from each module's per-player state, keyed by UUID;
            // JailBreaks.end needs the live ServerPlayer rather than the id.
            Ownership.forget(e.getEntity().getUUID());
            Confrontation.forget(e.getEntity().getUUID());
            Pursuit.forget(e.getEntity().getUUID());
            if (e.getEntity() instanceof ServerPlayer sp) {
                JailBreaks.end(sp);
            }
            Hunters.leave(e.getEntity().getUUID());
        });

        NeoForge.EVENT_BUS.addListener(Crime::onHurt);
        NeoForge.EVENT_BUS.addListener(Crime::onDeath);
        NeoForge.EVENT_BUS.addListener(Crime::onPlayerTick);

        // At 20 ticks a second, crimes are processed twice a second and captain duels once.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            if (e.getServer().getTickCount() % 10 == 0) Crimes.tick(e.getServer());
            if (e.getServer().getTickCount() % 20 == 0) CaptainDuel.tick(e.getServer());
        });
        // Module state is static and outlives a single server, so clearing it on stop keeps one
        // world's crime data from carrying into the next server started in the same game.
        NeoForge.EVENT_BUS.<ServerStoppedEvent>addListener(e -> {
            Crimes.clear();
            Ownership.clear();
            Guards.clear();
            Confrontation.clear();
            CaptainDuel.clear();
            Pursuit.clear();
            SafeHouses.clear();
            JailBreaks.clear();
            Hunters.clear();
        });

        NeoForge.EVENT_BUS.addListener(Crime::onTooltip);
    }

    /** Clears a player's per-server crime state between tests. */
    public static void forgetForTest(UUID player) {
        // Unlike logout, this also resets Guards, CaptainDuel and SafeHouses, uses
        // JailBreaks.forget, which needs only the UUID, and leaves Ownership alone.
        Guards.forget(player);
        Confrontation.forget(player);
        CaptainDuel.forget(player);
        Pursuit.forget(player);
        SafeHouses.forget(player);
        JailBreaks.forget(player);
        Hunters.leave(player);
    }

    // ---- bounty --------------------------------------------------------

    public static Bounty bounty(Player player) {
        // getData returns Bounty.EMPTY for a player who has never had a bounty stored.
        return player.getData(BOUNTY);
    }

    /**
     * Stores the changed bounty only when it differs by equals, so an unchanged result writes
     * nothing and syncs nothing; the returned value is the new bounty either way.
     */
    public static Bounty update(Player player, UnaryOperator<Bounty> change) {
        Bounty old = bounty(player);
        Bounty next = change.apply(old);
        if (!next.equals(old)) {
            player.setData(BOUNTY, next);
            // Nearly every check rewrites `here`, so only resync the board
            // when a line's value or the recent record actually moved.
            if (player instanceof ServerPlayer sp && (!next.lines().equals(old.lines())
                || !next.recent().equals(old.recent()))) {
                // The board gets the new bounty right after it is stored, so it never lags the
                // attachment.
                WantedBoard.sync(sp, next);
            }
        }
        return next;
    }

    /** What is owed in one jurisdiction, plus the masked line while a mask is worn. */
    public static int owed(Player player, String jurisdiction) {
        Bounty b = bounty(player);
        // Alliance-wide reckoning comes from the pursuit rules, so owed and settle count the same
        // lines.
        int own = b.owed(jurisdiction,
            CrimeRules.get(player.level().registryAccess()).pursuit().allianceWide());
        if (!Masks.worn(player)) return own;
        // Example: 300 owed here plus 120 on the masked line gives 420 while masked; adding as
        // long and clamping keeps a huge sum at Integer.MAX_VALUE instead of wrapping negative.
        return (int) Math.min((long) Integer.MAX_VALUE,
            (long) own + b.in(Masks.line(jurisdiction)));
    }

    /** Settles one jurisdiction and clears its masked line too. */
    public static Bounty settle(Player player, String jurisdiction) {
        // Read from the same rule as owed, so settling clears exactly what owed would have
        // reported.
        int wide = CrimeRules.get(player.level().registryAccess()).pursuit().allianceWide();
        // Both edits go through one update, so at most one board sync follows.
        return update(player, b -> b.settled(jurisdiction, wide).set(Masks.line(jurisdiction), 0));
    }

    // ---- events --------------------------------------------------------

    private static void onPlace(BlockEvent.EntityPlaceEvent e) {
        // Only placements by a server player in a server level are recorded.
        if (!(e.getEntity() instanceof ServerPlayer)
            || !(e.getLevel() instanceof ServerLevel level)) return;
        // Remember that a player placed this block.
        BlockEntity be = level.getBlockEntity(e.getPos());
        // Blocks without a block entity get no mark at all.
        if (be != null) {
            be.setData(PLACED_BY, true);
            // setChanged marks the block entity dirty so the new attachment is saved with its
            // chunk.
            be.setChanged();
        }
    }

    private static void onBreak(BreakBlockEvent e) {
        // A break already cancelled by another listener never reaches Ownership.
        if (!(e.getPlayer() instanceof ServerPlayer p) || e.isCanceled()) return;
        Ownership.broken(p, e.getPos());
    }

    private static void onHurt(LivingDamageEvent.Post e) {
        // Gates run in order: attacker must be a server player, the hit must do damage after
        // reductions, and the victim must be lawful and still alive; a killing blow is left to
        // onDeath.
        if (!(e.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (e.getInflictedDamage() <= 0f) return;
        LivingEntity victim = e.getEntity();
        if (!lawful(victim, player) || !victim.isAlive()) return;

        CrimeRules rules = CrimeRules.get(player.level().registryAccess());
        // Crimes.newAssault, given the witness rules' assaultGap, decides whether this hit counts
        // as a new assault; when it says no, nothing is committed.
        if (!Crimes.newAssault(player, victim, rules.witness().assaultGap())) return;
        // A guard victim is logged as assault_guard, anyone else as plain assault.
        Crimes.commit(player, victim.blockPosition(),
            Crimes.guard(victim) ? "assault_guard" : "assault", 0, victim);
    }

    private static void onDeath(LivingDeathEvent e) {
        // A cancelled death did not happen, so no state is cleared and no murder is recorded.
        if (e.isCanceled()) return;
        LivingEntity victim = e.getEntity();

        if (!(victim instanceof Player)) {
            // Non-player deaths are reported to Crimes as a lost witness; player deaths instead
            // clear that player's guard, confrontation and pursuit state.
            Crimes.witnessDied(victim.getUUID());
        } else {
            Guards.forget(victim.getUUID());
            Confrontation.forget(victim.getUUID());
            Pursuit.forget(victim.getUUID());
            if (victim instanceof ServerPlayer wanted) {
                // The killer entity may be null here, as for deaths with no attacker.
                WantedPosters.onDeath(wanted, e.getSource().getEntity());
            }
        }

        // Only kills by a server player can be a crime.
        if (!(e.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (!lawful(victim, player)) return;

        // Named outranks guard: a named victim who is also a guard is recorded as murder_named.
        String crime = named(victim) ? "murder_named"
                     : Crimes.guard(victim) ? "murder_guard" : "murder";
        Crimes.commit(player, victim.blockPosition(), crime, 0, victim);
    }

    /** Whether harming this victim is a crime for this player. */
    public static boolean lawful(LivingEntity victim, ServerPlayer player) {
        // Villagers outside the black market, and sect masters.
        boolean lawful = victim instanceof AbstractVillager v && !v.entityTags().contains("murimcraft.black_market")
            || victim instanceof SectMaster;
        // Since && binds before ||, the black-market tag only exempts villagers; a SectMaster is
        // covered whatever its tags, and other entities, players included, are never a crime here.
        if (!lawful) return false;

        // It is no crime to strike someone who is attacking you.
        if (victim instanceof Mob m && m.getTarget() == player) return false;
        // SelfDefence.provoked covers cases the Mob target check does not, and either one clears
        // the player.
        if (SelfDefence.provoked(victim, player)) return false;
        // A pickpocket who robbed this player is fair game.
        if (Pickpockets.robbed(victim, player)) return false;
        return true;
    }

    /** Sect masters and villagers with a rank or a city role. */
    static boolean named(LivingEntity victim) {
        if (victim instanceof SectMaster) return true;
        // A SectVillager counts as named when it has a rank or a city role; one with both empty
        // does not.
        return victim instanceof SectVillager v
            && (!v.rank().isEmpty() || !v.cityRole().isEmpty());
    }

    private static void onPlayerTick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level)) return;
        // Adding the entity id staggers players over the window: id 7 is checked when tickCount
        // mod 20 is 13.
        if ((p.tickCount + p.getId()) % HERE_EVERY != 0) return;

        // here is null outside every jurisdiction and is stored in the bounty as an empty string.
        String here = Jurisdictions.at(level, p.getBlockX(), p.getBlockZ());
        CrimeRules rules = CrimeRules.get(level.registryAccess());
        // A game day is 24000 ticks, so game time 50000 falls on day 2.
        long today = level.getGameTime() / 24000L;
        CrimeRules.Law.Decay decay = rules.law().decay();
        // Setting here and applying decay in one update yields a single equality check and at most
        // one board sync; decay gets the wanted tier, share, floor and a per-jurisdiction test of
        // whether the player is at war there.
        update(p, b -> b.withHere(here == null ? "" : here)
            .decayed(today, rules.tiers().wanted(), decay.share(), decay.floor(), j -> Pursuit.atWar(p, j)));
        // Jail, mask and guard checks run after the bounty update on the same tick.
        Jails.tick(p);
        Masks.check(p, level);
        Guards.tick(p, level, here);
        // A paid-up, free player's mark follows the law of where they stand.
        if (here != null && FaceTattoo.marked(p) && owed(p, here) <= 0 && Jails.sentence(p).none()) {
            // owed includes the masked line, so a masked player with a bounty there keeps their
            // old mark.
            FaceTattoo.follow(p, level, here);
        }
    }

    // ---- tooltip -------------------------------------------------------

    private static void onTooltip(ItemTooltipEvent e) {
        // Only stacks carrying the STOLEN component get an extra tooltip line.
        var s = e.getItemStack().get(STOLEN.get());
        if (s == null) return;
        e.getToolTip().add(s.line());
    }
}
