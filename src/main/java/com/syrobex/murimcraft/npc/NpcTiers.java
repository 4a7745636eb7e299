package com.syrobex.murimcraft.npc;

import com.syrobex.murimcraft.cultivation.ManualDrops;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.hierarchy.CultHierarchy;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * Entry point of the NPC growth system. An NPC's growth is one {@link #STANDING}
 * record, advanced through {@link NpcGrowth}.
 *
 * <ul>
 *   <li>{@link #STANDING} persists the growth; {@link #present} catches an NPC up
 *       to the current game time when it joins a level.</li>
 *   <li>{@link #pulse} advances an NPC one growth step.</li>
 *   <li>{@link NpcBody} turns the standing into the NPC's body.</li>
 *   <li>Loaded NPCs grow live on their entity tick.</li>
 * </ul>
 */
public final class NpcTiers {
    /**
     * Attachment types are registered under the murimcraft namespace; this register must be
     * attached to the mod bus in register before STANDING or FOE_SEEN is read.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /** An NPC's growth. Defaults to an empty misc standing. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<NpcStanding>> STANDING =
            ATTACHMENTS.register("npc_standing",
                    () -> AttachmentType.builder(NpcTiers::empty)
                            .serialize(NpcStanding.MAP_CODEC)
                            .build());

    /**
     * Game time of the last foe sighting, or 0 when never. Not serialized, so it
     * resets on reload.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> FOE_SEEN =
            ATTACHMENTS.register("npc_foe_seen",
                    () -> AttachmentType.builder(() -> 0L).build());

    /** Sits between the name and the realm on a nameplate. */
    private static final String SEPARATOR = " · ";

    /**
     * The default standing for a fresh attachment: misc tier, realm 0, potential 0, no growth, at
     * the origin of the overworld. It is only produced when something creates the attachment,
     * never by a read through standing.
     */
    private static NpcStanding empty() {
        return NpcStanding.miscellaneous(0, 0, 0f, BlockPos.ZERO, "minecraft:overworld");
    }

    private NpcTiers() {
    }

    /**
     * Must be called once during mod construction, so the attachment types exist before any entity
     * joins a level.
     */
    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
        NeoForge.EVENT_BUS.addListener(NpcTiers::onJoin);
        // Runs last, so a death another listener cancelled is skipped.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, NpcTiers::onDeath);
        NeoForge.EVENT_BUS.addListener(NpcTiers::onEntityTick);
        NeoForge.EVENT_BUS.addListener(NpcTiers::onLevelTick);
    }

    /**
     * The NPC's growth — or {@code null} for a mob the system never touched (a
     * plain villager, a hostile). Callers treat null as "leave it alone".
     */
    public static @Nullable NpcStanding standing(Mob mob) {
        // Reads without creating, so asking about a plain mob never gives it a default standing.
        return mob.getExistingDataOrNull(STANDING);
    }

    /** Names the mob from its current standing; see {@link #refreshName}. */
    public static void applyName(Mob mob, EssentialCatalog def) {
        // The def argument is unused; the label is resolved again from the stored identity.
        refreshName(mob); // no standing => the call is a no-op
    }

    /** The nameplate: the name, the separator and the realm — {@code Name · Realm}. */
    public static Component nameplate(Component name, Component realm) {
        // The order of root, name, separator and realm is what isNameplate checks; changing the
        // shape here breaks recognition of old nameplates.
        return Component.empty().append(name).append(Component.literal(SEPARATOR)).append(realm);
    }

    /**
     * Whether this name was composed by {@link #nameplate}: an empty root, the name,
     * the separator and a realm translation. Checked by structure, since the realm
     * text depends on the locale.
     */
    public static boolean isNameplate(@Nullable Component name) {
        // The root must be an empty plain text, which is what Component.empty() produces.
        if (name == null || !(name.getContents() instanceof PlainTextContents root) || !root.text().isEmpty()) return false;
        List<Component> parts = name.getSiblings();
        // Exactly name, separator and realm; a fourth sibling means someone else composed it.
        if (parts.size() != 3) return false;
        Component dot = parts.get(1);
        // The separator must be a bare literal with no children of its own.
        if (!(dot.getContents() instanceof PlainTextContents sep)
                || !SEPARATOR.equals(sep.text()) || !dot.getSiblings().isEmpty()) return false;
        return parts.get(2).getContents() instanceof TranslatableContents realm
                && realm.getKey().startsWith("realm.murimcraft.");
    }

    /** The realm in its display form, pulled from the progression table. */
    public static Component realmName(ServerLevel level, int realm) {
        Progression progression = level.registryAccess()
                .lookupOrThrow(MurimRegistries.PROGRESSION)
                .getValue(MurimRegistries.DEFAULT_PROGRESSION);
        // With no progression table every realm shows as mortal. Otherwise an out-of-range realm
        // is clamped, so realm 9 with five realms shows the fifth and a negative realm shows the
        // first.
        int index = progression == null
                ? 0 : Math.clamp(realm, 0, progression.realms().size() - 1);
        String id = progression == null ? "mortal" : progression.realms().get(index).id();
        return Component.translatable("realm.murimcraft." + id);
    }

    /**
     * Refresh the nameplate from the current standing. Only an Essential shows one,
     * and only an empty name, the bare catalog label or an earlier nameplate is
     * overwritten; any other custom name is left alone.
     */
    public static void refreshName(Mob mob) {
        NpcStanding standing = standing(mob);
        // Client-side mobs and mobs without a standing are left untouched.
        if (standing == null || !(mob.level() instanceof ServerLevel level)) return;
        Component current = mob.getCustomName();
        boolean ours = isNameplate(current);
        // A non-Essential loses a nameplate it still wears.
        if (standing.tier() != NpcTier.ESSENTIAL) {
            if (ours) unplate(mob);
            return;
        }
        EssentialCatalog def = EssentialCatalog.resolve(standing.identity());
        // An identity the catalog no longer knows keeps whatever name it has.
        if (def == null) return;
        // Never overwrite a name that is neither ours nor the bare label.
        if (current != null && !ours && !current.equals(def.label())) return;
        mob.setCustomName(nameplate(def.label(), realmName(level, standing.realm())));
        mob.setCustomNameVisible(true);
    }

    /** Remove the nameplate from a mob that is no longer Essential. */
    private static void unplate(Mob mob) {
        // Clearing the custom name also hides it; a mob with no nameplate shows no name.
        mob.setCustomName(null);
        mob.setCustomNameVisible(false);
        // Clearing the name would drop a city role's own display, so the role is set again to
        // restore it.
        if (mob instanceof SectVillager villager && !villager.cityRole().isEmpty()) {
            // Reapply the city role after clearing the name.
            villager.setCityRole(villager.cityRole());
        }
    }

    /**
     * Give the mob the Essential standing for this identity, if the catalog knows it.
     * A bare master identity is sited at the mob's position.
     */
    public static void note(Mob mob, String identity) {
        // An identity unknown to the catalog gives no standing at all.
        EssentialCatalog def = EssentialCatalog.resolve(identity);
        if (def == null) return;
        BlockPos home = mob.blockPosition();
        // A bare master identity is made unique by its home position, so two masters of one sect
        // hold different seats.
        if (EssentialCatalog.bareMaster(identity)) {
            identity = EssentialCatalog.sited(identity, home);
        }
        String dimension = mob.level().dimension().identifier().toString();
        int current = NpcSeats.currentRealm(mob, def);
        // Potential comes from the catalog and the growth progress starts at 0.
        mob.setData(STANDING, NpcStanding.essential(identity, current, def.potential(), 0f, home, dimension));
        applyName(mob, def); // names it at once
    }

    /** Advance one growth step and reapply. */
    public static void pulse(Mob mob) {
        NpcStanding standing = standing(mob);
        if (standing == null) return;
        int before = standing.realm();
        // One growth step, sized by the tier.
        NpcStanding next = NpcGrowth.advance(standing, 1, NpcGrowth.step(standing.tier()));
        // The growth time moves one span past the last growth, never before now.
        long now = mob.level().getGameTime();
        // A grownAt of 0 or less means never grown, so the clock starts now. Example: grownAt
        // 1000, span 2400, now 5000 gives 3400, which is before now and so becomes 5000.
        long at = standing.grownAt() <= 0L ? now : standing.grownAt() + NpcGrowth.span(standing.tier());
        if (at < now) at = now;
        next = next.withGrownAt(at);
        // An unchanged standing is not written back, so the attachment is only touched on a real
        // change.
        if (next.equals(standing)) return;
        mob.setData(STANDING, next);
        // Body and name are redone only when the realm changes, not for progress within a realm.
        if (next.realm() != before) grew(mob);
    }

    /**
     * Catch an NPC's standing up to the current game time, then reapply body and
     * name. Called when a sect master or villager joins a level.
     */
    public static void present(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        NpcStanding standing = standing(mob);
        if (standing == null) return;
        // Growth that fell due while the NPC was unloaded is applied in one go.
        NpcStanding next = NpcGrowth.catchUp(standing, level.getGameTime());
        if (!next.equals(standing)) mob.setData(STANDING, next);
        // Body and name are reapplied even when nothing changed, since a joining entity may not
        // wear them yet.
        NpcBody.apply(mob);
        refreshName(mob);
    }

    /** After a realm change: reapply body and name. */
    private static void grew(Mob mob) {
        NpcBody.apply(mob);
        refreshName(mob);
    }

    /**
     * Give a sect master or villager joining a server level its standing: an
     * Essential identity from its role if it has one, a misc standing otherwise.
     * Then catch it up and claim its seat if it is an Essential.
     */
    private static void onJoin(EntityJoinLevelEvent event) {
        // Only server-side mobs that are sect masters or sect villagers get a standing.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mob mob)) return;
        if (!(mob instanceof SectMaster) && !(mob instanceof SectVillager)) return;
        // A first join assigns the standing; a reload keeps the saved one.
        if (!mob.hasData(STANDING)) {
            if (mob instanceof SectMaster master && master.isMaster()) {
                // The master's identity is built from the sect path, for example
                // sect_master/wudang.
                note(mob, "sect_master/" + master.sect().getPath());
            } else if (mob instanceof SectVillager villager && "guard_captain".equals(villager.cityRole())) {
                note(mob, EssentialCatalog.sited(EssentialCatalog.CITY_CAPTAIN.id(), mob.blockPosition()));
            } else if (mob instanceof SectVillager ranked && CultHierarchy.roleRealm(ranked.rank()).isPresent()) {
                String identity = ranked.rank();
                // A council elder takes a free council seat, if any is left.
                if ("council_elder".equals(identity)) identity = NpcSeats.freeCouncilSeat(level);
                if (identity != null) note(mob, identity);
            }
            // Any sect NPC still without a standing, including one whose identity the catalog
            // rejected, becomes misc.
            if (!mob.hasData(STANDING)) initMisc(mob);
        } else {
            resite(level, mob);
        }
        // Catching up runs before the seat is claimed, so the claim sees the current standing.
        present(mob);
        NpcStanding standing = standing(mob);
        // An Essential with an empty identity has no seat to claim.
        if (standing != null && standing.tier() == NpcTier.ESSENTIAL && !standing.identity().isEmpty()) {
            NpcSeats.claim(level, mob, standing);
        }
    }

    /**
     * A saved Essential with a bare master identity is sited at its home, and the
     * seat under the old identity is forgotten.
     */
    private static void resite(ServerLevel level, Mob mob) {
        NpcStanding standing = standing(mob);
        if (standing == null || standing.tier() != NpcTier.ESSENTIAL
                || !EssentialCatalog.bareMaster(standing.identity())) return;
        // The old identity is kept so its seat can be forgotten after the rename.
        String old = standing.identity();
        mob.setData(STANDING, standing.withIdentity(EssentialCatalog.sited(old, standing.home())));
        // The seat is forgotten in the home dimension, not the dimension the mob now stands in.
        NpcSeats.forget(level, mob, old, standing.homeDimension());
    }

    /**
     * A misc NPC's first standing: its realm is at least its rank's floor, and its
     * potential at least that realm and its rank's ceiling.
     */
    private static void initMisc(Mob mob) {
        // The cultivation realm is raised to the rank floor, never lowered. Example: realm 1 with
        // floor 3 starts at 3.
        int current = Math.max(MurimAttachments.get(mob).realm(), NpcPotential.rankFloor(mob));
        // Potential is the highest of the roll, the current realm and the rank ceiling, so it is
        // never below the realm.
        int potential = Math.max(Math.max(
                NpcPotential.rollMisc(mob.getRandom()), current),
                NpcPotential.rankCeiling(mob, mob.getRandom()));
        BlockPos home = mob.blockPosition();
        String dimension = mob.level().dimension().identifier().toString();
        mob.setData(STANDING, NpcStanding.miscellaneous(current, potential, 0f, home, dimension));
    }

    /**
     * An Essential's death: a kill by a player is passed to {@link ManualDrops},
     * and any death schedules its seat.
     */
    private static void onDeath(LivingDeathEvent event) {
        // Only mobs are considered; players and other living entities pass by.
        if (event.isCanceled() || !(event.getEntity() instanceof Mob mob)) return;
        if (!(mob.level() instanceof ServerLevel level)) return;
        NpcStanding standing = standing(mob);
        if (standing == null || standing.tier() != NpcTier.ESSENTIAL || standing.identity().isEmpty()) return;
        // Only a direct player kill drops manuals; the seat is scheduled for every death.
        if (event.getSource().getEntity() instanceof ServerPlayer) {
            ManualDrops.namedKilled(level, mob);
        }
        NpcSeats.schedule(level, mob, standing);
    }

    /**
     * Per-NPC beats for loaded sect NPCs with a standing: growth and combat once a
     * second, the aura twice a second.
     */
    private static void onEntityTick(EntityTickEvent.Post event) {
        // Only loaded server-side sect NPCs take part.
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) return;
        if (!(mob instanceof SectMaster) && !(mob instanceof SectVillager)) return;
        // Offset by id, so the NPCs do not all wake on the same tick.
        int beat = mob.tickCount + (mob.getId() & 0x3FF);
        // hasData reads without creating the attachment.
        if (!mob.hasData(STANDING)) return;
        // At 20 ticks a second, a beat modulo 20 fires once a second and modulo 10 twice.
        if (beat % 20 == 0) liveGrowth(mob, level.getGameTime());
        if (beat % 20 == 0) NpcCombat.tick(mob);
        if (beat % 10 == 0) NpcAura.pulse(level, mob);
    }

    /** Apply any growth that is due by now, and reapply on a realm change. */
    private static void liveGrowth(Mob mob, long now) {
        NpcStanding standing = standing(mob);
        if (standing == null) return;
        int before = standing.realm();
        // NpcGrowth.due applies only the growth owed by now; an unchanged standing is not written.
        NpcStanding next = NpcGrowth.due(standing, now, true);
        if (next.equals(standing)) return;
        mob.setData(STANDING, next);
        if (next.realm() != before) grew(mob);
    }

    /** Every 100 ticks, let {@link NpcSeats} reap what is due. */
    private static void onLevelTick(LevelTickEvent.Post event) {
        // Seats are reaped once every 100 ticks, that is every five seconds, on each server level.
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 100 != 0) return;
        NpcSeats.reap(level, level.getGameTime());
    }
}
