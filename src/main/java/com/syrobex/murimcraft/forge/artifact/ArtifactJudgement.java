package com.syrobex.murimcraft.forge.artifact;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.combat.Demonic;
import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.Comparator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * <p><em>The judgements.</em> A treasure may leave a bearer whose day failed its test: at each
 * new day it is taken from the bearer's inventory and passes to the strongest ruling heir of its
 * alignment, or becomes unclaimed again.</p>
 *
 * <p>The cruel judgement counts neutral villagers killed with the blade; a demonic bearer fails
 * it outright. The day's counts are reset at every dawn.</p>
 */
public final class ArtifactJudgement {

    public static final String LEAVES_CRUEL = "leaves_cruel";
    public static final String LEAVES_MERCIFUL = "leaves_merciful";

    /** {@link Long#MIN_VALUE} until a tick has been seen, so the first one never judges. */
    private static long lastDay = Long.MIN_VALUE;

    private ArtifactJudgement() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(ArtifactJudgement::onTick);
        // A freshly started server must not judge on its first tick.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> lastDay = Long.MIN_VALUE);
        NeoForge.EVENT_BUS.addListener(ArtifactJudgement::onDeath);
    }

    // ---- the dawn ------------------------------------------------------------------------

    private static void onTick(ServerTickEvent.Post e) {
        var server = e.getServer();
        // The day is checked once every 20 server ticks, not each tick.
        if (server.getTickCount() % 20 != 0) return;
        long day = LedgerRules.day(server.overworld().getOverworldClockTime());
        // The first tick, or a clock turned back, only records the day.
        if (lastDay == Long.MIN_VALUE || day < lastDay) {
            lastDay = day;
            return;
        }
        if (day == lastDay) return;
        lastDay = day;
        dawn(server);
    }

    /**
     * A new day: judge every blade held by an online player, let the others' legends grow, and
     * reset each row's day counts. Returns how many blades the dawn took.
     */
    public static int dawn(MinecraftServer server) {
        var ledger = ArtifactLedger.get(server);
        int left = 0;
        for (var row : ledger.rows()) {
            var def = Artifacts.def(server.registryAccess(), row.id());
            var holder = row.state() == ArtifactLedger.State.HELD_PLAYER
                    ? row.holder().map(server.getPlayerList()::getPlayer).orElse(null) : null;
            // A blade that departs skips its legend growth for this dawn.
            if (holder != null && judge(server, row, holder)) {
                left++;
            }
            else if (holder != null && def != null) {
                ArtifactLegends.dawn(server, row, holder, def);
            }
            // The row is read again because judge or legends may have moved or changed it; counts
            // are reset for every row, held or not.
            var now = ledger.row(row.serial());
            if (now != null && (now.strikes() != 0 || now.kills() != 0)) {
                ledger.put(now.withCounts(0, 0));
            }
        }
        return left;
    }

    /** Judge one blade against its bearer's day. Returns whether it departed. */
    public static boolean judge(MinecraftServer server, ArtifactLedger.Row row, ServerPlayer holder) {
        var def = Artifacts.def(server.registryAccess(), row.id());
        // A blade that should leave but is not found in the inventory does not count as departed.
        return def != null && leaves(def, row, holder)
                && depart(server, holder, row, def);
    }

    /** Whether this day's behaviour makes the blade leave. */
    static boolean leaves(DivineArtifact def, ArtifactLedger.Row row,
                                          ServerPlayer holder) {
        return switch (def.judgement().id()) {
            // Thresholds default to 3 or 1 when the judgement gives no value; strikes is the
            // single day count each judgement compares.
            case LEAVES_CRUEL -> Demonic.is(holder) || row.strikes() >= def.judgement().get("villagers", 3f);
            case LEAVES_MERCIFUL -> row.strikes() >= def.judgement().get("spared", 3f);
            case "leaves_oathbreaker" -> row.strikes() >= def.judgement().get("strikes", 1f);
            default -> false;
        };
    }

    /** Take the blade now: out of the inventory, to its heir (or home). Returns whether it was there. */
    private static boolean depart(MinecraftServer server, ServerPlayer holder, ArtifactLedger.Row row,
                                 DivineArtifact def) {
        var inv = holder.getInventory();
        ItemStack found = ItemStack.EMPTY;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            var m = Artifacts.mark(inv.getItem(i));
            if (m != null && m.serial() == row.serial()) {
                found = inv.getItem(i);
                inv.setItem(i, ItemStack.EMPTY);
                break;
            }
        }
        if (found.isEmpty()) return false;  // no physical blade in the inventory: nothing departs

        var name = found.getHoverName();
        holder.sendSystemMessage(Component.translatable("murimcraft.artifact.judgement." + def.judgement().id(), name)
                .withStyle(ChatFormatting.DARK_RED));

        var ledger = ArtifactLedger.get(server);
        // The heir is the strongest online ruler of the blade's alignment; without one the blade
        // becomes unclaimed where it was.
        var heir = heir(server, holder, def.alignment() == DivineArtifact.Alignment.DEMONIC);
        long now = server.overworld().getGameTime();
        if (heir != null) {
            // An heir with a full inventory gets the blade dropped at their feet, while the ledger
            // still records it as held by them.
            if (!heir.getInventory().add(found)) heir.drop(found, false, Prediction.PREDICTED);
            ledger.move(row.serial(), ArtifactLedger.State.HELD_PLAYER, ArtifactTracking.dim(heir.level()),
                    heir.blockPosition(), heir.getUUID(), heir.getName().getString(), now);
            heir.sendSystemMessage(Component.translatable("murimcraft.artifact.judgement.chosen", name)
                    .withStyle(ChatFormatting.GOLD));
        } else {
            // With no heir the row keeps its last recorded dimension and position.
            ledger.move(row.serial(), ArtifactLedger.State.UNCLAIMED, row.dim(), row.blockPos(), null, "", now);
        }
        Murimcraft.LOGGER.info("MURIM_ARTIFACT judgement: {} copy {} left {} for {}", row.id(), row.copy(),
                holder.getName().getString(), heir == null ? "its home" : heir.getName().getString());
        return true;
    }

    /** The highest-realm living ruler of the alignment among the connected, other than the departed. */
    private static @Nullable ServerPlayer heir(MinecraftServer server, ServerPlayer from, boolean demonic) {
        return server.getPlayerList().getPlayers().stream()
                .filter(p -> p != from && p.isAlive() && Demonic.is(p) == demonic && ruler(server, p))
                .max(Comparator.comparingInt(Cultivators::realm))
                .orElse(null);
    }

    /** Whether the player rules any holding of the realm. */
    public static boolean ruler(MinecraftServer server, ServerPlayer p) {
        return Realm.found(server).holdings().stream().anyMatch(h -> h.ruler().filter(p.getUUID()::equals).isPresent());
    }

    // ---- the day's counts -----------------------------------------------------------------

    private static void onDeath(LivingDeathEvent e) {
        if (!(e.getSource().getEntity() instanceof ServerPlayer killer)) return;
        // Only a kill struck directly by the player counts; a kill through a projectile or other
        // intermediate entity is ignored.
        if (e.getSource().getDirectEntity() != killer) return;   // projectiles answer no conscience
        var held = killer.getMainHandItem();
        var m = Artifacts.mark(held);
        if (m == null) return;
        var def = Artifacts.def(killer.level().registryAccess(), m.id());
        if (def == null) return;
        var ledger = ArtifactLedger.get(killer.level().getServer());
        var row = ArtifactTracking.valid(ledger, held);
        if (row == null) return;

        var dead = e.getEntity();
        // A cruel blade counts each neutral villager it kills.
        if (def.judgement().id().equals(LEAVES_CRUEL) && neutralVillager(dead)) {
            ledger.put(row.withCounts(row.strikes() + 1, row.kills()));
        }
        // The cruelty property counts kills made at night.
        if (def.property().id().equals("cruelty") && ArtifactProperties.night(killer.level())) {
            // The row is re-read so a strike added just above is not overwritten, while kills come
            // from the row read before it.
            ledger.put(ledger.row(row.serial()).withCounts(
                    ledger.row(row.serial()).strikes(), row.kills() + 1));
        }
    }

    /** A vanilla villager, or a sect villager belonging to no sect. */
    static boolean neutralVillager(LivingEntity e) {
        // A sect villager whose sect path is empty belongs to no sect and counts as neutral.
        return e instanceof Villager
                || e instanceof SectVillager v && v.sect().getPath().isEmpty();
    }
}
