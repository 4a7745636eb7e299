package com.syrobex.murimcraft.living;

import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.offscreen.Offscreen;
import com.syrobex.murimcraft.offscreen.OffscreenSystem;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.city.life.DistrictLife;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Anchor villagers standing at their desks.
 *
 * An anchor is one desk column (KaifengAnchors); its staff are embodied there only while a
 * player is within the court radius. One entity per anchor-profession pair. When no player
 * is near, the entities fold away; they are keyed by anchor+profession, so the next sighting
 * stands the same posts back at the same desk.
 */
public final class AnchorPosts {

    /** NBT marker: this villager is an anchored post-holder. */
    public static final String TAG = "murimcraft.anchor_post";

    /** live mob uuid → its "anchor|profession" key (server truth; not persisted). */
    private static final Map<UUID, String> LIVE = new LinkedHashMap<>();
    /** "anchor|profession" keys whose body died — not re-staffed until the anchor folds. */
    private static final Set<String> CLOSED = new HashSet<>();

    private AnchorPosts() {}

    /** Bind the offscreen lifecycle, the step cadence and the death tracking. */
    public static void register() {
        Offscreen.register(new OffscreenSystem() {
            @Override
            public String id() {
                return "anchor_posts";
            }

            @Override
            public void foldAll(final MinecraftServer server) {
                foldEvery(server.overworld());
            }

            /** An unloaded body is forgotten without closing its post. */
            @Override
            public void onUnloaded(final MinecraftServer server, final Entity entity) {
                // Unloading only drops the tracking; the key is not added to CLOSED, so the post
                // can be staffed again.
                LIVE.remove(entity.getUUID());
            }

            /** A post-holder loaded from disk is an orphan. */
            @Override
            public boolean orphan(final MinecraftServer server, final Entity entity, final boolean fromDisk) {
                // Post-holders are never persisted as live, so any loaded from disk has no LIVE
                // entry and is reported as an orphan.
                return fromDisk && entity.getPersistentData().contains(TAG);
            }
        });
        NeoForge.EVENT_BUS.addListener((final ServerTickEvent.Post e) -> {
            // This runs once a second, at tick 14 of each 20-tick cycle.
            if (e.getServer().getTickCount() % 20 == 14) {
                step(e.getServer().overworld());
            }
        });
        NeoForge.EVENT_BUS.addListener((final LivingDeathEvent e) -> {
            if (!(e.getEntity().level() instanceof ServerLevel)) {
                return;
            }
            // Only bodies this class tracks close a post; other deaths leave CLOSED untouched.
            final String key = LIVE.remove(e.getEntity().getUUID());
            if (key != null) {
                CLOSED.add(key);
            }
        });
    }

    /** Is this villager one of the anchored post-holders? */
    public static boolean holds(final Entity entity) {
        return entity.getPersistentData().contains(TAG);
    }

    /** The live post-holders (read-only copy). */
    public static Set<UUID> live() {
        return Set.copyOf(LIVE.keySet());
    }

    /** One pass: per anchor, staff the desks a player is near; fold the rest. */
    public static void step(final ServerLevel level) {
        final LivingRules rules = LivingRules.get(level.registryAccess());
        if (rules == null) {
            return;
        }
        final KaifengFrame frame = KaifengFrame.get(level.getServer());
        final int radius = rules.court().radius();
        // With no players no anchor can be near, so everything folds at once instead of anchor by
        // anchor.
        if (level.players().isEmpty()) {
            if (!LIVE.isEmpty()) {
                foldEvery(level); // no players: everyone folds
            }
            return;
        }
        for (final KaifengAnchors.Anchor anchor : KaifengAnchors.ALL) {
            if (anchor.name().equals("kaifeng_prefecture_yamen")) {
                continue; // the prefecture yamen is not staffed here
            }
            final BlockPos column = frame.world(anchor.name()).orElse(null);
            // A column whose world position is unknown folds as if no player were near.
            if (column == null || !near(level, column, radius)) {
                fold(level, anchor.name());
                continue;
            }
            if (DistrictLife.city(level, column.getX(), column.getZ()) != null) {
                fold(level, anchor.name()); // a city district covers this column
                continue;
            }
            // A column that cannot be embodied yet is skipped without folding, so its standing
            // staff stay.
            if (!Offscreen.embodiable(level, column.getX(), column.getZ())) {
                continue; // the column cannot be embodied yet
            }
            final VillageProfession[] posts = anchor.professions();
            for (int i = 0; i < posts.length; i++) {
                final String key = key(anchor.name(), posts[i]);
                // A key is staffed only when it is neither closed by a death nor already held by a
                // live body, so each anchor-profession pair has at most one entity.
                if (!CLOSED.contains(key) && !standing(key)) {
                    stand(level, column, i, posts[i], key);
                }
            }
        }
    }

    /** A player within the radius of the desk column. */
    private static boolean near(final ServerLevel level, final BlockPos column, final int radius) {
        for (final ServerPlayer player : level.players()) {
            final double dx = player.getX() - (column.getX() + 0.5);
            final double dz = player.getZ() - (column.getZ() + 0.5);
            // Distance is measured horizontally from the column centre; height is ignored and the
            // radius is compared squared.
            if (dx * dx + dz * dz <= (double) radius * radius) {
                return true;
            }
        }
        return false;
    }

    private static boolean standing(final String key) {
        // This is a linear scan of every live key, called once per post per step.
        for (final String live : LIVE.values()) {
            if (key.equals(live)) {
                return true;
            }
        }
        return false;
    }

    private static void stand(final ServerLevel level, final BlockPos column, final int slot,
            final VillageProfession profession, final String key) {
        final int x = column.getX();
        final int z = column.getZ();
        if (!Offscreen.embodiable(level, x, z)) {
            return;
        }
        // Integer.MIN_VALUE is passed as the fallback and checked as "no ground found".
        final int y = Offscreen.ground(level, x, z, Integer.MIN_VALUE);
        if (y == Integer.MIN_VALUE) {
            return;
        }
        final SectVillager mob = (SectVillager) ((EntityType<?>) MurimVillages.VILLAGER.get())
                .create(level, EntitySpawnReason.EVENT);
        if (mob == null) {
            return;
        }
        final BlockPos at = new BlockPos(x, y, z);
        // Slots are spread along x by 0.2: slot 0 at x+0.3, slot 1 at x+0.5, slot 2 at x+0.7.
        mob.snapTo(x + 0.3 + slot * 0.2, y, z + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        mob.setSect(MurimAlliance.ID);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
        mob.setProfession(profession);
        // The tag value is the profession name; holds and orphan test only that the tag exists.
        mob.getPersistentData().putString(TAG, profession.name());
        CourtWork.hold(mob);
        // The key is recorded only after the world accepts the entity, so a rejected spawn is
        // tried again next step.
        if (!level.addFreshEntity(mob)) {
            return;
        }
        LIVE.put(mob.getUUID(), key);
    }

    /** Fold one anchor's standing staff away and reopen its closed posts. */
    private static void fold(final ServerLevel level, final String anchor) {
        final Iterator<Map.Entry<UUID, String>> it = LIVE.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<UUID, String> e = it.next();
            // Keys are matched by the anchor name and "|" prefix; without the separator one anchor
            // name could match another that begins with it.
            if (!e.getValue().startsWith(anchor + "|")) {
                continue;
            }
            final Entity body = level.getEntity(e.getKey());
            if (body != null) {
                body.discard();
            }
            it.remove();
        }
        // Folding reopens posts closed by deaths, so the next sighting staffs every desk again.
        CLOSED.removeIf(key -> key.startsWith(anchor + "|"));
    }

    private static void foldEvery(final ServerLevel level) {
        // Bodies not found in this level are only forgotten, not discarded.
        for (final UUID id : LIVE.keySet()) {
            final Entity body = level.getEntity(id);
            if (body != null) {
                body.discard();
            }
        }
        LIVE.clear();
        CLOSED.clear();
    }

    private static String key(final String anchor, final VillageProfession profession) {
        return anchor + "|" + profession.name();
    }
}
