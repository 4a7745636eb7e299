/*
 * Places the Tang medicine master in the world and wires up his two talk options. register clears
 * the cached seat state on server start, adds a tick listener, and adds both options, which appear
 * only for a Tang villager with the tang_medicine role. Until the master is seated, onTick checks
 * every hundred ticks whether the overworld already records his seat. If it does not, he is
 * summoned at the hall position once a player is within SEAT_NEAR blocks and that spot is ticking.
 * The rite reply comes from the poison rite registry and the player's poison body points, and
 * rebirth checks, charges and cures a crippled dantian.
 */
package com.syrobex.murimcraft.tang;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.alchemy.PoisonRite;
import com.syrobex.murimcraft.alchemy.PoisonRites;
import com.syrobex.murimcraft.alchemy.Poisons;
import com.syrobex.murimcraft.alchemy.divine.DivinePills;
import com.syrobex.murimcraft.cultivation.Dantian;
import com.syrobex.murimcraft.forge.ouyezi.OuYezi;
import com.syrobex.murimcraft.healer.HealerRules;
import com.syrobex.murimcraft.npc.EssentialCatalog;
import com.syrobex.murimcraft.npc.NpcSeats;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.city.TangCity;
import com.syrobex.murimcraft.village.city.TangGround;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The Tang Medicine Hall master: teaches poison rites, mends crippled dantians for taels, and is seated in
 * the hall once a player comes near.
 */
public final class MedicineHall {
    /** How near a player must be before the hall's master is seated. */
    public static final int SEAT_NEAR = 64;

    /**
     * Once true, onTick does nothing for the rest of the server run; the start listener clears it
     * so each new start checks again.
     */
    private static boolean seated;
    /**
     * Cleared on server start because the seat is derived from the world seed, which can differ
     * between worlds.
     */
    private static @Nullable BlockPos seat;

    private MedicineHall() {
    }

    /**
     * The rebirth option appears only when the master's price is positive, shows that price as its
     * note, and builds its reply key from the Rebirth outcome.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
            seated = false;
            seat = null;
        });
        NeoForge.EVENT_BUS.addListener(MedicineHall::onTick);
        TalkOptions.register(TalkOption.of(
                "tang_rite",
                49,
                (n, p) -> master(n),
                (n, p) -> TalkOption.Reply.say(rite(p))));
        TalkOptions.register(TalkOption.noted(
                "tang_rebirth",
                48,
                (n, p) -> master(n) && rebirthPrice(n) > 0,
                (n, p) -> Component.translatable("murimcraft.talk.opt.tang_rebirth"),
                (n, p) -> Component.translatable("murimcraft.talk.note.taels", rebirthPrice(n)),
                (n, p) -> TalkOption.Reply.say(Component.translatable(
                        "murimcraft.tang.rebirth." + rebirth(n, p).key, rebirthPrice(n)))));
    }

    /** The outcome of a rebirth request. */
    public enum Rebirth {
        WHOLE("whole"),
        NOT_CRIPPLED("not_crippled"),
        POOR("poor"),
        NONE("none");

        /**
         * The suffix of the murimcraft.tang.rebirth lang keys used by the rebirth reply.
         */
        final String key;

        Rebirth(String key) {
            this.key = key;
        }
    }

    /** What the master's rebirth would cost; zero for anyone not a sect villager. */
    public static int rebirthPrice(Mob npc) {
        return npc instanceof SectVillager v
                ? HealerRules.of(v.level().registryAccess(), v.sect()).rebirth()
                : 0;
    }

    /**
     * The rebirth: only a crippled dantian whose owner can pay the price is mended, marked with a burst of
     * pills.
     */
    public static Rebirth rebirth(Mob master, ServerPlayer player) {
        // The checks run in order: no price, then not crippled, then payment. A whole dantian is
        // therefore never charged, and cure runs only after OuYezi.pay succeeds.
        int price = rebirthPrice(master);
        if (price <= 0) {
            return Rebirth.NONE;
        }
        if (!Dantian.crippled(player)) {
            return Rebirth.NOT_CRIPPLED;
        }
        if (!OuYezi.pay(player, price)) {
            return Rebirth.POOR;
        }
        Dantian.cure(player);
        DivinePills.burst(player.level(), player, 0xFF8C2E);
        Murimcraft.LOGGER.info("MURIM_TANG the Medicine Hall master mends {}'s dantian for {} taels",
                player.getScoreboardName(), price);
        return Rebirth.WHOLE;
    }

    /** True only for a Tang villager holding the medicine hall role. */
    public static boolean master(Mob npc) {
        // Constant-first equals keeps a null sect or role from throwing.
        return npc instanceof SectVillager v
                && TangClan.SECT.equals(v.sect())
                && "tang_medicine".equals(v.cityRole());
    }

    /** Where the hall's master stands: one block above the hall floor, computed once and cached. */
    public static BlockPos seat(ServerLevel level) {
        // Computed lazily on first call and reused, since the plan depends only on the seed until
        // the next server start clears it.
        if (seat == null) {
            TangCity.Plan plan = TangGround.plan(level.getSeed());
            int[] at = TangCity.hallMaster(plan);
            // hallMaster gives x and then z; y stands one block above the hall floor.
            seat = new BlockPos(at[0], TangGround.hallFloor(level, plan) + 1, at[1]);
        }
        return seat;
    }

    private static void onTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        // Runs once per hundred ticks, on ticks 53, 153, 253 and so on, and not at all once
        // seated.
        if (seated || server.getTickCount() % 100 != 53) {
            return;
        }
        ServerLevel level = server.overworld();
        if (level.players().isEmpty()) {
            return;
        }
        String key = EssentialCatalog.TANG_MEDICINE.id();
        NpcSeats data = NpcSeats.existing(level);
        // A seat recorded in an earlier session marks the master seated without summoning, so a
        // restart does not place a second master.
        if (data != null && data.seat(key) != null) {
            seated = true;
            return;
        }
        BlockPos at = seat(level);
        boolean near = false;
        for (ServerPlayer p : level.players()) {
            // closerThan is strict, so a player exactly 64 blocks away does not count.
            if (p.blockPosition().closerThan(at, SEAT_NEAR)) {
                near = true;
            }
        }
        // Summoning waits until the seat's chunk ticks entities. If summonSeat returns no mob,
        // seated stays false and the attempt repeats a hundred ticks later.
        if (near && level.isPositionEntityTicking(at)) {
            if (NpcSeats.summonSeat(level, key, at).mob() != null) {
                seated = true;
                Murimcraft.LOGGER.info(
                        "MURIM_TANG the Medicine Hall master takes his seat at {}", at.toShortString());
            }
        }
    }

    /**
     * The rite he teaches this player: the highest rite the player's poison body qualifies for and has not
     * passed, or a reply saying no rite is there to teach.
     */
    static Component rite(ServerPlayer player) {
        Registry<PoisonRite> reg = PoisonRites.rites(player.level().registryAccess());
        if (reg == null) {
            return Component.translatable("murimcraft.tang.rite.none");
        }
        int points = Poisons.body(player).points();
        List<Map.Entry<Identifier, PoisonRite>> ready = new ArrayList<>();
        for (Map.Entry<ResourceKey<PoisonRite>, PoisonRite> e : reg.entrySet()) {
            PoisonRite r = e.getValue();
            // A rite is ready in the half-open range from..points: with from 50 and points 100,
            // bodies of 50 to 99 qualify and 100 has passed it.
            if (points >= r.from() && points < r.points()) {
                ready.add(Map.entry(e.getKey().identifier(), r));
            }
        }
        if (ready.isEmpty()) {
            // With no ready rite, bodies of 200 points or more get the beyond reply and the rest
            // get none.
            return Component.translatable(points >= 200 ? "murimcraft.tang.rite.beyond" : "murimcraft.tang.rite.none");
        }
        PoisonRite best = ready.getFirst().getValue();
        for (Map.Entry<Identifier, PoisonRite> e : ready) {
            // Strict greater-than keeps the earlier registry entry when two rites share the
            // highest points.
            if (e.getValue().points() > best.points()) {
                best = e.getValue();
            }
        }
        MutableComponent doses = Component.empty();
        for (int i = 0; i < best.doses().size(); i++) {
            if (i > 0) {
                doses.append(", ");
            }
            doses.append(new ItemStack(
                    BuiltInRegistries.ITEM.getValue(best.doses().get(i))).getHoverName());
        }
        // The doses are listed as item names joined by commas. gapTicks / 20 is integer division,
        // so 30 ticks shows as 1 second.
        return Component.translatable(
                "murimcraft.tang.rite." + best.rung(), doses, best.gapTicks() / 20);
    }
}
