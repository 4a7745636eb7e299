package com.syrobex.murimcraft.tang;

import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.npc.NpcBody;
import com.syrobex.murimcraft.npc.NpcStanding;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.world.MobRealm;
import com.syrobex.murimcraft.world.WorldContent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Tang hunt on a player, in three waves of sect warriors. Each cleared wave brings the next; clearing the third ends the hunt, while falling to a hunter ends it with punishment.
 */
public final class TangHunt {

    /**
     * Entity tag marking a hunter, checked by member.
     */
    public static final String TAG = "murimcraft.tang_hunter";

    /** The last wave's number (1-based). */
    static final int LAST = 3;

    /** Per wave, the roster: each hunter's realm tier. */
    private static final int[][] REALMS = {
            {3, 3},
            {5, 5, 5},
            {7, 6, 6}
    };

    /** Display name keys per wave. */
    private static final String[][] NAMES = {
            {"murimcraft.tang.hunter.he", "murimcraft.tang.hunter.lin"},
            {"murimcraft.tang.hunter.mu", "murimcraft.tang.hunter.qiu", "murimcraft.tang.hunter.sheng"},
            {"murimcraft.tang.hunter.zhuo", "murimcraft.tang.hunter.wei", "murimcraft.tang.hunter.an"}
    };

    private TangHunt() {
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(TangHunt::onDeath);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) resume(p);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) pause(p);
        });
        // Once a second, count hunters that are gone without a death event.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Runs once every 20 ticks; tick 11 of each second.
            if (e.getServer().getTickCount() % 20 == 11) e.getServer().getPlayerList().getPlayers().forEach(TangHunt::sweep);
        });
    }

    /** The hunt begins: the first wave comes. */
    public static void begin(ServerPlayer p) {
        spawn(p, 1);
    }

    /** Called off: the living hunters are discarded and the hunt cleared. */
    public static void stop(ServerPlayer p) {
        TangState s = TangClan.state(p);
        discard(p.level() instanceof ServerLevel level ? level : null, s.hunters());
        // Written only when there is a hunt or hunters to clear, so an idle player's state is left
        // untouched.
        if (s.hunting() || !s.hunters().isEmpty()) TangClan.set(p, s.withHunters(0, List.of()));
    }

    /** Whether the entity is a Tang hunter. */
    public static boolean member(Entity entity) {
        return entity != null && entity.entityTags().contains(TAG);
    }

    /**
     * A player killed by one of their hunters is punished; a dead hunter is counted.
     */
    static void onDeath(LivingDeathEvent event) {
        // A cancelled death is no death: neither punishment nor a count.
        if (event.isCanceled()) return;
        if (event.getEntity() instanceof ServerPlayer p) {
            Entity killer = event.getSource().getEntity();
            TangState s = TangClan.state(p);
            // Only a killer listed among this player's own hunters punishes; other hunters or mobs
            // do not.
            if (killer != null && s.hunters().contains(killer.getUUID())) punish(p);
            return;
        }
        if (member(event.getEntity())) hunterDied(event.getEntity());
    }

    /** Entry point for handling a death from elsewhere. */
    public static void handleDeath(LivingDeathEvent event) {
        onDeath(event);
    }

    /** The quarry fell to a hunter: the hunt ends and the arts are returned. */
    private static void punish(ServerPlayer p) {
        TangState s = TangClan.state(p);
        discard(p.level() instanceof ServerLevel level ? level : null, s.hunters());
        TangClan.returnArts(p);
        // The hunt ends with no wave and no hunters, marked punished rather than erased.
        TangClan.set(p, new TangState(s.given(), true, s.regard(), 0, List.of(), false, true));
        p.sendSystemMessage(Component.translatable("murimcraft.tang.hunt.punished"));
        p.refreshTabListName();
    }

    /** A hunter lies dead: count it; when the wave is spent, the next one comes (or the hunt ends on the third). */
    private static void hunterDied(LivingEntity dead) {
        if (!(dead.level() instanceof ServerLevel level)) return;
        // The hunter's quarry is found by searching online players; a hunter whose quarry is
        // offline is not counted here.
        ServerPlayer quarry = quarry(level, dead.getUUID());
        if (quarry == null) return;
        TangState s = TangClan.state(quarry).withoutHunter(dead.getUUID());
        TangClan.set(quarry, s);
        if (!s.hunters().isEmpty()) return;
        // Wave 3 cleared ends the hunt; an earlier wave brings the next.
        if (s.wave() >= LAST) erase(quarry);
        else spawn(quarry, s.wave() + 1);
    }

    /** The third wave is cleared: the hunt ends. */
    private static void erase(ServerPlayer p) {
        TangState s = TangClan.state(p);
        // The hunt ends marked erased, not punished.
        TangClan.set(p, new TangState(s.given(), true, s.regard(), 0, List.of(), true, false));
        p.sendSystemMessage(Component.translatable("murimcraft.tang.hunt.erased"));
        p.refreshTabListName();
    }

    /** Back online: an unfinished hunt sends its current wave again. */
    private static void resume(ServerPlayer p) {
        TangState s = TangClan.state(p);
        // Only a hunt with no hunters listed respawns its wave, so a login with living hunters
        // sends no duplicate wave.
        if (!s.hunting() || !s.hunters().isEmpty()) return;
        spawn(p, s.wave());
    }

    /** Logged out: the hunt pauses — the wave kept, the hunters discarded. */
    private static void pause(ServerPlayer p) {
        TangState s = TangClan.state(p);
        if (!s.hunting()) return;
        discard(p.level() instanceof ServerLevel level ? level : null, s.hunters());
        // The wave number is kept so that resume can send the same wave again.
        TangClan.set(p, s.withHunters(s.wave(), List.of()));
    }

    /** A hunter that is missing or dead counts exactly like a killed one. */
    private static void sweep(ServerPlayer p) {
        TangState s = TangClan.state(p);
        if (!s.hunting() || s.hunters().isEmpty()) return;
        if (!(p.level() instanceof ServerLevel level)) return;
        List<UUID> gone = new ArrayList<>();
        for (UUID id : s.hunters()) {
            Entity body = level.getEntity(id);
            // Unloaded hunters count too, since the lookup finds only entities in the quarry's
            // current level.
            if (body == null || !body.isAlive()) gone.add(id);
        }
        for (UUID id : gone) hunterDiedStandIn(p, id);
    }

    /** A vanished hunter: counted the same as a death. */
    private static void hunterDiedStandIn(ServerPlayer quarry, UUID id) {
        TangState s = TangClan.state(quarry);
        // Checked again because an earlier count in the same pass may already have ended the wave.
        if (!s.hunters().contains(id)) return;
        s = s.withoutHunter(id);
        TangClan.set(quarry, s);
        if (!s.hunters().isEmpty()) return;
        if (s.wave() >= LAST) erase(quarry);
        else spawn(quarry, s.wave() + 1);
    }

    private static ServerPlayer quarry(ServerLevel level, UUID hunter) {
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            if (TangClan.state(p).hunters().contains(hunter)) return p;
        }
        return null;
    }

    /** Spawns the given wave around the quarry and sets the hunt on them. */
    private static void spawn(ServerPlayer p, int wave) {
        // Wave numbers outside 1 to 3 do nothing.
        if (!(p.level() instanceof ServerLevel level) || wave < 1 || wave > LAST) return;
        int[] realms = REALMS[wave - 1];
        String[] names = NAMES[wave - 1];
        List<UUID> ids = new ArrayList<>();
        for (int n = 0; n < realms.length; n++) {
            SectVillager h = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.EVENT);
            if (h == null) continue;
            // Each hunter is set further around and out from the player: hunter 0 at angle 0,
            // radius 0.4; hunter 1 at 2.2 radians, radius 0.55.
            double angle = n * 2.2, r = 0.4 + n * 0.15;
            h.snapTo(p.getX() + Math.cos(angle) * r, p.getY(), p.getZ() + Math.sin(angle) * r, p.getYRot() + 180F, 0F);
            h.setSect(TangClan.SECT);
            h.finalizeSpawn(level, level.getCurrentDifficultyAt(h.blockPosition()), EntitySpawnReason.EVENT, null);
            h.addTag(TAG);
            h.setPersistenceRequired();
            h.setTarget(p);
            if (level.addFreshEntity(h)) {
                int realm = realms[n];
                // Only the first hunter of the third wave is elite.
                boolean elite = n == 0 && wave == LAST;
                NpcStanding standing = NpcTiers.standing(h);
                if (standing != null) h.setData(NpcTiers.STANDING, standing.withProgress(realm, standing.progress()));
                // The realm is set before and again after NpcBody.apply, so it holds whatever
                // apply writes.
                h.setData(WorldContent.MOB_REALM, new MobRealm(realm, elite));
                NpcBody.apply(h);
                h.setData(WorldContent.MOB_REALM, new MobRealm(realm, elite));
                MurimAttachments.update(h, c -> c.withRealm(realm));
                h.setCustomName(Component.translatable(names[n]));
                h.setCustomNameVisible(true);
                ids.add(h.getUUID());
            }
        }
        TangState s = TangClan.state(p);
        // If no hunter spawned, the wave number stays the same and the hunter list is empty, yet
        // hunting is still set.
        TangClan.set(p, new TangState(s.given(), true, s.regard(), ids.isEmpty() ? s.wave() : wave, ids, false, false));
        if (!ids.isEmpty()) p.sendSystemMessage(Component.translatable("murimcraft.tang.hunt.wave" + wave));
    }

    private static void discard(ServerLevel level, List<UUID> ids) {
        if (level == null) return;
        for (UUID id : ids) {
            Entity body = level.getEntity(id);
            if (body != null) body.discard();
        }
    }

    /** A hunter's realm: its recorded mob realm, else its cultivation realm. */
    public static int realmOf(LivingEntity hunter) {
        return hunter.hasData(WorldContent.MOB_REALM) ? hunter.getData(WorldContent.MOB_REALM).realm()
                : Cultivators.realm(hunter);
    }
}
