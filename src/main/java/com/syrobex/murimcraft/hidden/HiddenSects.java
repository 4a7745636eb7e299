/*
 * Decides who may enter a hidden sect and keeps its disciple seats, rumours and trials. On a sect
 * join, a high-priority listener refuses players who have not passed the trial, stand respected
 * with a faction the sect turns away, or find no free seat. A lowest-priority listener then seats
 * whoever is left on the roll under the rank from seatRank. A player tick check releases that seat
 * at the graduation realm. Talk options let NPCs tell rumours, marking them heard in the player's
 * HiddenState attachment, and let masters start a duel or endurance trial.
 */
package com.syrobex.murimcraft.hidden;

import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.hierarchy.SeatRoll;
import com.syrobex.murimcraft.net.OwnerOnlySync;
import com.syrobex.murimcraft.site.JoinSectEvent;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.talk.TalkLines;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Hidden sects: registry lookups, disciple seats, graduation, rumours and entry trials.
 */
public final class HiddenSects {
    /**
     * Must be registered on the mod bus in register, or the STATE holder below never resolves.
     */
    private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    // Synced only to the owning player.
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<HiddenState>> STATE = TYPES.register("hidden_sects", () ->
            OwnerOnlySync.owned(AttachmentType.builder(() -> HiddenState.EMPTY)
                    .serialize(HiddenState.MAP_CODEC)
                    .copyOnDeath(), ByteBufCodecs.fromCodec(HiddenState.CODEC)));

    private HiddenSects() {
    }

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        HiddenWorldgen.register(modBus);
        // Both join listeners return early on a cancelled event. Because seating runs at LOWEST,
        // it only seats a player after every higher-priority listener, this refusal check
        // included, has had its chance to cancel.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, HiddenSects::onJoin);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, HiddenSects::seatOnJoin);
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // With GRADUATE_CHECK at 100, each server player is checked once every 100 of their
            // own ticks, about every five seconds at 20 ticks per second.
            if (e.getEntity() instanceof ServerPlayer p && p.tickCount % GRADUATE_CHECK == 0) {
                graduate(p);
            }
        });
        MastersBout.register();
        NightOfCold.register();
        registerTalk();
    }

    /**
     * Ticks between graduation checks.
     */
    static final int GRADUATE_CHECK = 100;

    /**
     * The hidden sect registered for {@code sect}, if any.
     */
    public static Optional<HiddenSect> of(RegistryAccess access, Identifier sect) {
        // Empty when the access carries no hidden sect registry, so every caller then treats the
        // sect as not hidden.
        Optional<Registry<HiddenSect>> reg = access.lookup(MurimRegistries.HIDDEN_SECT);
        if (reg.isEmpty()) {
            return Optional.empty();
        }
        // A linear scan matched on the sect id, not the registry key; if two entries share a sect
        // id, the first in listing order wins.
        return reg.get().listElements().map(Holder.Reference::value)
                .filter(h -> h.sect().equals(sect))
                .findFirst();
    }

    /**
     * Every hidden sect in the registry.
     */
    public static List<HiddenSect> all(RegistryAccess access) {
        Optional<Registry<HiddenSect>> reg = access.lookup(MurimRegistries.HIDDEN_SECT);
        return reg.isEmpty() ? List.of() : reg.get().listElements().map(Holder.Reference::value).toList();
    }

    /**
     * Whether {@code sect} is one of the hidden sects.
     */
    public static boolean hidden(RegistryAccess access, Identifier sect) {
        return of(access, sect).isPresent();
    }

    static final int SITE_REACH = 96;

    /**
     * The roll rank a master's disciple seats are kept under: the nearest gate's site within
     * {@link #SITE_REACH} blocks, or else the corner of the master's chunk.
     */
    public static String seatRank(SectMaster master, HiddenSect sect) {
        // The rank string ties seats to one gate, so every master at the same gate shares a single
        // roll.
        BlockPos at = master.blockPosition();

        BlockPos key = null;
        if (master.level() instanceof ServerLevel level) {
            // point is empty outside the overworld, so masters there always key on their chunk
            // corner. The filter keeps a site only within 96 blocks horizontally, a squared
            // distance of at most 9216.
            key = HiddenSectRumours.point(level, sect, at).map(HiddenSectRumours.Pointer::site)
                    .filter(s -> s.distToCenterSqr(at.getX(), 0, at.getZ()) <= (double) SITE_REACH * SITE_REACH)
                    .orElse(null);
        }

        if (key == null) {
            // The shifts floor to a multiple of 16, negatives included: a master at x 1000, z -37
            // gives key 992, -48.
            key = new BlockPos(at.getX() >> 4 << 4, 0, at.getZ() >> 4 << 4);
        }

        // graduate recognises disciple seats by this "disciple@" prefix, so both must change
        // together.
        return "disciple@" + key.getX() + "," + key.getZ();
    }

    /**
     * Whether a disciple seat is open for {@code applicant}: no limit, room left on the roll, or a
     * seat the applicant already holds.
     */
    public static boolean seatFree(MinecraftServer server, HiddenSect sect, SectMaster master, UUID applicant) {
        // A disciple count of zero or less means no limit, and seatOnJoin then records no seat
        // either.
        if (sect.disciples() <= 0) {
            return true;
        }

        List<SeatRoll.Holder> held = SeatRoll.get(server).holders(sect.sect(), seatRank(master, sect));
        // A player already on the roll always counts as seated. With 3 allowed and 3 held, this
        // returns true only when the applicant is one of those 3.
        return held.size() < sect.disciples() || held.stream().anyMatch(h -> h.id().equals(applicant));
    }

    private static void onJoin(JoinSectEvent e) {
        if (e.isCanceled()) {
            return;
        }
        ServerPlayer p = e.player();
        Optional<HiddenSect> found = of(p.level().registryAccess(), e.sect());
        if (found.isEmpty()) {
            return;
        }
        HiddenSect sect = found.get();
        String path = sect.sect().getPath();
        // Without a master no join can pass, even after the trial.
        if (e.master() == null || !state(p).passed(sect.sect())) {
            e.refuse(Component.translatable("murimcraft.hidden.trial.first." + path));
        } else {
            // Trial passed: still refused when respected by a faction the sect turns away, or when no seat is free.
            Standing standing = Factions.get(p);
            for (Identifier faction : sect.refuse()) {
                // Compares enum order, so any tier declared after RESPECTED refuses too.
                if (standing.tier(faction).ordinal() >= Standing.Tier.RESPECTED.ordinal()) {
                    e.refuse(Component.translatable("murimcraft.hidden.refuse.friend." + path));
                    // Returns at the first such faction, so the player gets one refusal and the
                    // seat check is skipped.
                    return;
                }
            }
            if (!seatFree(p.level().getServer(), sect, e.master(), p.getUUID())) {
                e.refuse(Component.translatable("murimcraft.hidden.seat.held"));
            }
        }
    }

    private static void seatOnJoin(JoinSectEvent e) {
        if (e.isCanceled()) {
            return;
        }

        ServerPlayer p = e.player();
        Optional<HiddenSect> sect = of(p.level().registryAccess(), e.sect());
        if (sect.isEmpty()) {
            return;
        }
        // seatRank needs a master, and unlimited sects keep no roll, so neither case is seated.
        if (sect.get().disciples() <= 0 || e.master() == null) {
            return;
        }

        // The realm is clamped to at least 0 and the current game time is stored with the holder.
        SeatRoll.get(p.level().getServer()).seat(
                sect.get().sect(),
                seatRank(e.master(), sect.get()),
                new SeatRoll.Holder(p.getUUID(), p.getScoreboardName(),
                        Math.max(0, Cultivators.realm(p)), 0, p.level().getGameTime()));
    }

    /**
     * Releases the player's disciple seat once they reach the sect's graduation realm.
     */
    public static void graduate(ServerPlayer p) {
        Optional<Identifier> own = MurimAttachments.get(p).sect();
        if (own.isEmpty()) {
            return;
        }

        Optional<HiddenSect> sect = of(p.level().registryAccess(), own.get());
        // A graduation realm of zero or less turns graduation off for that sect.
        if (sect.isEmpty() || sect.get().graduateRealm() <= 0 || Cultivators.realm(p) < sect.get().graduateRealm()) {
            return;
        }

        SeatRoll roll = SeatRoll.get(p.level().getServer());
        Optional<String> seat = roll.seatOf(own.get(), p.getUUID());
        // Only seats under a disciple rank are released; any other seat the player holds on the
        // roll stays.
        if (seat.isEmpty() || !seat.get().startsWith("disciple@")) {
            return;
        }

        roll.release(own.get(), p.getUUID());
        p.sendSystemMessage(
            Component.translatable("murimcraft.hidden.graduated." + own.get().getPath())
                    .withStyle(ChatFormatting.GOLD));
    }

    public static HiddenState state(Player player) {
        return player.getData(STATE);
    }

    public static HiddenState update(LivingEntity entity, UnaryOperator<HiddenState> change) {
        HiddenState old = entity.getData(STATE);
        HiddenState next = change.apply(old);
        // Record equality skips setData when the change leaves the state as it was, so unchanged
        // states are never written back.
        if (!next.equals(old)) {
            entity.setData(STATE, next);
        }
        return next;
    }

    /**
     * Hidden sects this NPC can tell the player of, those not yet heard first.
     */
    static List<HiddenSect> tellable(Mob npc, ServerPlayer player) {
        RegistryAccess access = npc.level().registryAccess();
        List<HiddenSect> out = new ArrayList<>();
        for (HiddenSect sect : all(access)) {
            HiddenSect.Rumour r = sect.rumour();
            // A non-warrior sect villager at neutral attitude or better only tells of sects whose
            // rumour lists its own sect's faction. The continue keeps such a villager out of the
            // master branch below, while a warrior villager still falls through to it.
            if (npc instanceof SectVillager v && !v.isWarrior() && TalkLines.atLeast(npc, player, Standing.Attitude.NEUTRAL)) {
                Optional<Identifier> faction = Factions.ofSect(access, v.sect());
                if (faction.isPresent() && r.factions().contains(faction.get())) {
                    out.add(sect);
                }
                continue;
            }
            // A master tells only its own disciple, only of sects that list its sect, and only
            // once the player's realm reaches the rumour's masterRealm.
            if (npc instanceof SectMaster m && m.ownMaster(player) && r.masters().contains(m.sect()) && Cultivators.realm(player) >= r.masterRealm()) {
                out.add(sect);
            }
        }
        // Boolean.compare puts false first, so unheard sects lead. List.sort is stable, so
        // registry order holds within each group.
        out.sort((a, b) -> Boolean.compare(state(player).heard(a.sect()), state(player).heard(b.sect())));
        return out;
    }

    public static Component tell(Mob npc, ServerPlayer player, HiddenSect sect) {
        // Marking the sect heard first moves it behind any unheard ones the next time tellable
        // sorts.
        update(player, s -> s.hear(sect.sect()));
        // Direction and distance are taken from the NPC's position, not the player's.
        return HiddenSectRumours.line((ServerLevel) npc.level(), sect, npc.blockPosition());
    }

    /**
     * Both options rebuild their lists when they run: the rumour reply calls tellable again and
     * tells its first entry.
     */
    private static void registerTalk() {
        // Rumours of hidden sects, unheard ones first.
        TalkOptions.register(TalkOption.of("hidden_rumour", 22,
                (npc, player) -> !tellable(npc, player).isEmpty(),
                (npc, player) -> TalkOption.Reply.say(tell(npc, player, tellable(npc, player).getFirst()))));

        // A master whose sect holds a duel or endurance trial offers it to those who may join.
        TalkOptions.register(TalkOption.labelled("hidden_trial", 94,
                (npc, player) -> npc instanceof SectMaster m && m.mayJoin(player)
                        && of(npc.level().registryAccess(), m.sect()).filter(s -> s.duel().isPresent() || s.endure().isPresent()).isPresent(),
                (npc, player) -> Component.translatable("murimcraft.talk.opt.hidden_trial." + ((SectMaster) npc).sect().getPath()),
                (npc, player) -> {
                    SectMaster m = (SectMaster) npc;
                    // Cannot throw while the visibility check above still holds, since that check
                    // found the same sect.
                    HiddenSect sect = of(npc.level().registryAccess(), m.sect()).orElseThrow();
                    // A sect with both a duel and an endurance trial always offers the duel.
                    boolean began = sect.duel().isPresent()
                            ? MastersBout.start(player, m, sect)
                            : NightOfCold.start(player, m, sect);

                    // A started trial closes the talk; a refused start keeps it open for whatever
                    // the trial start told the player.
                    return began ? TalkOption.Reply.leave() : TalkOption.Reply.told();
                }));
    }

}
