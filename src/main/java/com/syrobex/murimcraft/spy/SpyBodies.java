package com.syrobex.murimcraft.spy;

/**
 * Marks spy bodies and routes accusations against them.
 *
 * <p>A body is marked with one offhand tell, rolled from its
 * {@link SpyModel identity}, and one persistent tag. Accusations are asked
 * of every registered {@link Watcher}; a false accusation against a
 * suspected villager costs the settlement renown.
 */
public final class SpyBodies {

    private SpyBodies() {
    }

    /** The persistent-data key carrying a body's {@code system:id} mark. */
    public static final String MARK = "MurimSpy";

    /** Renown a settlement loses for a false accusation. */
    public static final int INNOCENT_RENOWN = 3;

    /** The items a tell may be. */
    static final net.minecraft.world.item.Item[] TELLS = {
            net.minecraft.world.item.Items.PAPER,
            net.minecraft.world.item.Items.MAP,
            net.minecraft.world.item.Items.WRITABLE_BOOK,
            net.minecraft.world.item.Items.INK_SAC,
            net.minecraft.world.item.Items.FEATHER
    };

    /** A system that judges accusations against the bodies it knows. */
    public interface Watcher {
        Verdict accuse(net.minecraft.server.level.ServerPlayer player,
                       net.minecraft.world.entity.Entity mounted);

        /** Whether this system considers the body suspicious. */
        boolean suspicion(net.minecraft.server.level.ServerPlayer player,
                          net.minecraft.world.entity.Entity mounted);

        /** The settlement this body belongs to, or null to let the caller
         *  fall back to the nearest one within 96 blocks. */
        default com.syrobex.murimcraft.settlement.event.SettlementSite site(
                net.minecraft.server.level.ServerPlayer player,
                net.minecraft.world.entity.Entity mounted) {
            return null;
        }
    }

    /** A watcher's answer. Any answer other than PASS stops the scan. */
    public enum Verdict {
        /** Not this watcher's body; ask the next. */
        PASS,
        /** The accusation was right. */
        CAUGHT,
        /** Handled, with no reaction. */
        IGNORED
    }

    /**
     * Copy-on-write lets accuse() and suspected() iterate while another thread registers a
     * watcher.
     */
    private static final java.util.List<Watcher> WATCHERS =
            new java.util.concurrent.CopyOnWriteArrayList<>();
    private static boolean installed;

    /** Adds a watcher once; registering it again does nothing. */
    public static synchronized void register(Watcher watcher) {
        // Duplicates are judged by equals.
        if (!WATCHERS.contains(watcher)) WATCHERS.add(watcher);
        if (installed) return;
        installed = true;
    }

    /** The tell a body of this identity carries. */
    public static net.minecraft.world.item.ItemStack tell(String id) {
        return new net.minecraft.world.item.ItemStack(
                TELLS[(int) Math.floorMod(SpyModel.roll(id, 0), (long) TELLS.length)]);
    }

    /** Leave the mark on a body: the tell in the offhand (never dropped)
     *  and the persistent tag. {@code system} namespaces the tag so two
     *  systems on one body never clash. */
    public static void dress(net.minecraft.world.entity.Mob body, String system, String id) {
        body.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, tell(id));
        body.setDropChance(net.minecraft.world.entity.EquipmentSlot.OFFHAND, 0f);
        // The mark reads "system:id", for example "tang:a1" for system "tang" and id "a1".
        body.getPersistentData().putString(MARK, system + ":" + id);
    }

    /** Whatever mark a body carries: "" for an honest one. */
    public static String mark(net.minecraft.world.entity.Entity entity) {
        return entity.getPersistentData().getStringOr(MARK, "");
    }

    /** The id this system marked the body with, or "" if it has none. */
    public static String id(net.minecraft.world.entity.Entity entity, String system) {
        String m = mark(entity);
        // The colon is part of the prefix, so system "tan" does not match "tang:a1".
        return m.startsWith(system + ":") ? m.substring(system.length() + 1) : "";
    }

    /** Is this body worth a second look? Any mark makes it so, as does
     *  any watcher's suspicion. */
    public static boolean suspected(net.minecraft.server.level.ServerPlayer player,
                                    net.minecraft.world.entity.Entity mounted) {
        // Any mark is enough; no watcher is asked.
        if (!mark(mounted).isEmpty()) return true;
        for (Watcher w : WATCHERS) if (w.suspicion(player, mounted)) return true;
        return false;
    }

    /** Ask every watcher; the first that does not pass decides. A false
     *  accusation against a suspected villager costs the settlement. */
    public static boolean accuse(net.minecraft.server.level.ServerPlayer player,
                                 net.minecraft.world.entity.Entity mounted) {
        // CAUGHT and IGNORED both return true; the result only says the accusation was handled.
        for (Watcher w : WATCHERS) {
            Verdict v = w.accuse(player, mounted);
            if (v != Verdict.PASS) return true;
        }
        if (mounted instanceof com.syrobex.murimcraft.village.SectVillager
                && player.level() instanceof net.minecraft.server.level.ServerLevel level) {
            // Only a villager some watcher suspected counts as a false accusation.
            boolean janitors = false;
            com.syrobex.murimcraft.settlement.event.SettlementSite site = null;
            // Every suspecting watcher is asked in turn. The site comes from the first one that
            // names a site.
            for (Watcher w : WATCHERS) {
                if (!w.suspicion(player, mounted)) continue;
                janitors = true;
                if (site == null) site = w.site(player, mounted);
            }
            // Accusing a villager nobody suspects costs nothing and returns false.
            if (!janitors) return false;
            if (site == null) site = com.syrobex.murimcraft.settlement.event.SettlementLocator
                    .nearest(level, mounted.blockPosition(), 96);
            if (site != null) com.syrobex.murimcraft.settlement.event.SettlementStats
                    .add(level, site, -1, 0, -SpyBodies.INNOCENT_RENOWN);
            // The flag sends the message to the action bar rather than chat.
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                    "murimcraft.spy.innocent"), true);
            return true;
        }
        return false;
    }
}
