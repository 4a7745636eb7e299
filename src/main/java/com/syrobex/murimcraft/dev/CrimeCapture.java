package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.crime.Stolen;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.city.SmugglerTunnel;
import com.syrobex.murimcraft.village.city.TunnelRoute;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The crime and justice captures, each staged around a small yard near the origin. Timed
 * steps are queued and run from the server tick.
 */
final class CrimeCapture {
    static final String PREFIX = "ui_crime";

    private static final Identifier HUA = Identifier.fromNamespaceAndPath("murimcraft", "mount_hua");

    /** A capture step to run at a given game time. */
    private record Due(long at, Runnable run) {}

    /**
     * Pending steps, shared by every scene and never cleared when a new scene is armed. Earlier
     * steps still fire on their own schedule.
     */
    private static final java.util.List<Due> DUE = new java.util.ArrayList<>();
    private static boolean listening;

    private CrimeCapture() {}

    /** Stage one crime scene by its id. */
    static void arm(ServerLevel level, ServerPlayer player, String id, int floor) {
        // The tick listener is registered once per JVM. Without this guard, every arm would add
        // another listener and steps would run repeatedly.
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
                long now = e.getServer().overworld().getGameTime();
                // The loop walks a copy so that a step which queues further steps, or removes
                // them, does not break the iteration. A step fires on the first tick at or after
                // its time.
                for (Due d : java.util.List.copyOf(DUE)) {
                    if (now >= d.at) { DUE.remove(d); d.run.run(); }
                }
            });
        }
        // Everything near the yard falls under Mount Hua's jurisdiction and the alliance
        // city's lot.
        com.syrobex.murimcraft.crime.Jurisdictions.test = (l, x, z) ->
                Math.abs(x) < 96 && Math.abs(z - 10) < 96
                        ? HUA.getPath() : null;
        com.syrobex.murimcraft.crime.Ownership.testLot = (l, pos) ->
                Math.abs(pos.getX()) < 96 && Math.abs(pos.getZ() - 10) < 96
                        ? "murimcraft:alliance_city" : null;
        // Start each scene with a clean record.
        com.syrobex.murimcraft.crime.Crime.update(player, b -> com.syrobex.murimcraft.crime.Bounty.EMPTY);
        // Each scene keeps this arm-time clock for its delays. The listener compares against
        // overworld time, so the two match only when this level is the overworld.
        long now = level.getGameTime();
        if (id.equals(PREFIX + "_seal")) {
            // Raise the bounty step by step so the seal changes on screen.
            int[] steps = { 25, 25, 320, 1450 };
            // The steps fire at +170, +210, +250 and +290 ticks, two seconds apart. Each step sets
            // the value rather than adding, so the bounty shows 25, 25, 320, then 1450.
            for (int i = 0; i < steps.length; i++) {
                final int add = steps[i];
                DUE.add(new Due(now + 170 + 40L * i, () ->
                        com.syrobex.murimcraft.crime.Crime.update(player, b -> b.set(HUA.getPath(), add))));
            }
            return;
        }
        if (id.startsWith(PREFIX + "_talk")) {
            // A townsman steps in front of the player and the talk screen opens; the guard,
            // fence and hideout variants bring a different face.
            boolean guardTalk = id.endsWith("_guard");
            boolean fenceTalk = id.endsWith("_fence");
            boolean hideout = id.endsWith("_hideout");
            if (fenceTalk) {
                // stolen gold to sell, and taels to deal with
                ItemStack gold = new ItemStack(Items.GOLD_INGOT, 12);
                gold.set(com.syrobex.murimcraft.crime.Crime.STOLEN.get(),
                        new Stolen(HUA.getPath(), "murimcraft:alliance_city", 0L));
                player.getInventory().add(gold);
                player.getInventory().add(new ItemStack(com.syrobex.murimcraft.item.MurimItems.TAEL.get(), 60));
            }
            var clerk = (guardTalk ? MurimVillages.WARRIOR.get() : MurimVillages.VILLAGER.get())
                    .create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            if (clerk != null) {
                clerk.setSect(HUA);
                if (!guardTalk) {
                    clerk.setProfession(VillageProfession.MERCHANT);
                    clerk.setCustomName(Component.literal(fenceTalk ? "Old Hu" : "Zhang Wei"));
                    if (fenceTalk) {
                        clerk.setCityRole("fence");
                    }
                    if (hideout) {
                        // a bookseller fronting a hideout, with the player in the cult
                        clerk.setCustomName(Component.literal("Bookseller Lu"));
                        clerk.setSect(MurimAlliance.ID);
                        clerk.setCityRole("bookseller");
                        clerk.getPersistentData().putString("murimcraft.front", "capture#0|hideout|bookseller");
                        MurimAttachments.update(player, c -> c.withSect(Optional.of(DivineCult.SECT)));
                    }
                }
                // The clerk stands 3.2 blocks from the player on the side facing z 12.6, and turns
                // to face back toward the player.
                double side = Math.signum(12.6 - player.getZ());
                place(level, clerk, player.getX(), floor, player.getZ() + side * 3.2, side > 0 ? 180f : 0f);
                // After five seconds the clerk is moved again, to 3.2 blocks along the player's
                // current look. This keeps them in view if the camera has turned since arming.
                DUE.add(new Due(now + 100L, () -> {
                    var look = Vec3.directionFromRotation(0, player.getYRot());
                    double cx = player.getX() + look.x * 3.2, cz = player.getZ() + look.z * 3.2;
                    float yaw = player.getYRot() + 180f;
                    clerk.snapTo(cx, floor, cz, yaw, 0);
                    clerk.setYHeadRot(yaw);
                    clerk.setYBodyRot(yaw);
                }));
                // Open the talk; the guard and hideout scenes also pick a topic.
                DUE.add(new Due(now + 150L, () -> {
                    com.syrobex.murimcraft.talk.Talk.open(player, clerk);
                    if (guardTalk) com.syrobex.murimcraft.talk.Talk.choose(player, clerk.getId(), "chat");
                    if (hideout) com.syrobex.murimcraft.talk.Talk.choose(player, clerk.getId(), "cult_word");
                }));
            }
            return;
        }
        if (id.equals(PREFIX + "_tunnel")) {
            tunnel(level, player, floor, now);
            return;
        }
        if (id.startsWith(PREFIX + "_confront")) {
            // A bounty on the book, a guard in front and a sword in hand; the guard then
            // confronts the player. The wanted variant carries a larger bounty.
            boolean wanted = id.endsWith("_wanted");
            com.syrobex.murimcraft.crime.Crime.update(player, b -> b.add(HUA.getPath(),
                    wanted ? 420 : 120, now / 24000L).withHere(HUA.getPath()));
            player.getInventory().add(new ItemStack(com.syrobex.murimcraft.item.MurimItems.TAEL.get(), 80));
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(com.syrobex.murimcraft.item.MurimItems.JIAN.get()));
            var guard = MurimVillages.WARRIOR.get()
                    .create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            if (guard != null) {
                guard.setSect(HUA);
                place(level, guard, 0.5, floor, 12.6, 0f);
                DUE.add(new Due(now + 150L, () -> com.syrobex.murimcraft.crime.Confrontation
                        .start(player, guard, HUA.getPath())));
            }
            return;
        }
        if (id.equals(PREFIX + "_jail")) {
            // A cell from the demonic city's jail, a jailer at the door, and the player
            // locked inside.
            com.syrobex.murimcraft.crime.Jurisdictions.test = (l, x, z) ->
                    Math.abs(x) < 96 && Math.abs(z - 10) < 96 ? "heavenly_demon" : null;
            net.minecraft.core.BlockPos jo = new net.minecraft.core.BlockPos(-6, floor - 1, 0);
            var tpl = level.getStructureTemplateManager().getOrCreate(
                    Identifier.fromNamespaceAndPath("murimcraft", "village/demonic_city/jail"));
            tpl.placeInWorld(level, jo, jo, new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings()
                    .setIgnoreEntities(true), level.getRandom(), 2);
            net.minecraft.core.BlockPos cell = jo.offset(com.syrobex.murimcraft.crime.Jails.CELL);
            net.minecraft.core.BlockPos out = jo.offset(com.syrobex.murimcraft.crime.Jails.OUT);
            // Every jail lookup resolves to this one placed cell, whatever the position asked
            // about.
            com.syrobex.murimcraft.crime.Jails.testCell = (l, at) -> new com.syrobex.murimcraft.crime.Jails.Cell(cell, out);
            var warden = MurimVillages.WARRIOR.get()
                    .create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            if (warden != null) {
                warden.setSect(Identifier.fromNamespaceAndPath("murimcraft", "heavenly_demon"));
                warden.setCityRole("jailer");
                place(level, warden, out.getX() + 0.7, out.getY(), out.getZ() + 0.6, 180f);
            }
            com.syrobex.murimcraft.crime.Crime.update(player,
                    b -> b.add("heavenly_demon", 180, now / 24000L));
            // Imprisoning comes before the teleport, so the player ends up at the cell spot even
            // if imprison moves them.
            DUE.add(new Due(now + 100L, () -> {
                com.syrobex.murimcraft.crime.Jails.imprison(player, "heavenly_demon");
                player.teleportTo(level, cell.getX() + 0.5, cell.getY(), cell.getZ() + 0.3,
                        java.util.Set.of(), 0f, 6f, false);
            }));
            return;
        }
        if (id.equals(PREFIX + "_cangue")) {
            // A small bounty, then the cangue goes on.
            com.syrobex.murimcraft.crime.Crime.update(player, b -> b.add(HUA.getPath(), 60,
                    now / 24000L).withHere(HUA.getPath()));
            DUE.add(new Due(now + 100L, () -> com.syrobex.murimcraft.crime.Jails.cangue(player, HUA.getPath())));
            return;
        }
        if (id.equals(PREFIX + "_poster")) {
            // A printed wanted poster in hand, then shown.
            com.syrobex.murimcraft.crime.Crime.update(player, b -> b.add(HUA.getPath(),
                            1850, now / 24000L)
                    .noted(HUA.getPath(), "theft").noted(HUA.getPath(), "assault_guard")
                    .noted(HUA.getPath(), "murder"));
            ItemStack poster = com.syrobex.murimcraft.crime.WantedPosters
                    .print(level.getServer(), player.getUUID(), HUA.getPath());
            player.setItemInHand(InteractionHand.MAIN_HAND, poster);
            DUE.add(new Due(now + 150L, () ->
                    com.syrobex.murimcraft.crime.WantedPosters.show(player, player.getMainHandItem())));
            return;
        }
        if (id.equals(PREFIX + "_hunters")) {
            // A large bounty, and bounty hunters sent after the player.
            com.syrobex.murimcraft.crime.Crime.update(player, b -> b.add(HUA.getPath(),
                    1600, now / 24000L).withHere(HUA.getPath()));
            player.getInventory().add(new ItemStack(com.syrobex.murimcraft.item.MurimItems.TAEL.get(), 300));
            DUE.add(new Due(now + 150L, () -> com.syrobex.murimcraft.crime.Hunters.send(
                    level, player, new BlockPos(0, floor, 1), HUA.getPath())));
            return;
        }
        if (id.equals(PREFIX + "_tattoo")) {
            // Mark the player with Mount Hua's criminal tattoo.
            player.setData(com.syrobex.murimcraft.crime.Crime.TATTOO, HUA.getPath());
            return;
        }
        // Default scene: a chest to steal from, watched by a guard and a townsman.
        BlockPos chest = new BlockPos(0, floor, 9);
        level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
        if (level.getBlockEntity(chest) instanceof ChestBlockEntity be) {
            be.setItem(0, new ItemStack(Items.GOLD_INGOT, 12));
            be.setItem(1, new ItemStack(Items.EMERALD, 6));
            be.setItem(2, new ItemStack(Items.BREAD, 6));
            DUE.add(new Due(now + 120L, () -> {
                player.openMenu(be);
                // Shift-click the gold and the emeralds out, then close the chest.
                net.minecraft.world.inventory.AbstractContainerMenu menu = player.containerMenu;
                // Quick-moving chest slots 0 and 1 moves the gold and emeralds and leaves the
                // bread behind. This works because chest slots come first in the opened menu.
                menu.clicked(0, 0, ContainerInput.QUICK_MOVE, player);
                menu.clicked(1, 0, ContainerInput.QUICK_MOVE, player);
                player.closeContainer();
            }));
        }
        var seal = MurimVillages.WARRIOR.get()
                .create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        if (seal != null) { seal.setSect(HUA); place(level, seal, 2.6, floor, 8.2, 20f); }
        var fence = MurimVillages.VILLAGER.get()
                .create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        if (fence != null) {
            fence.setSect(HUA);
            fence.setProfession(VillageProfession.MERCHANT);
            place(level, fence, -2.4, floor, 8.0, -20f);
        }
    }

    /**
     * Build a slab of ground with the Black Path den on it, carve a smuggler tunnel out of
     * the den, and walk the player through a set of camera stops.
     */
    private static void tunnel(ServerLevel level, ServerPlayer player, int floor, long now) {
        // The ground surface is ten blocks above the floor, so the tunnel six blocks under the
        // den's base still sits inside the stone slab.
        int x0 = -8, x1 = 34, z0 = -24, z1 = 1, ground = floor + 10;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            for (int y = floor; y < ground - 1; y++) {
                level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            // top layer: grass on the east side, dirt elsewhere
            level.setBlock(new BlockPos(x, ground - 1, z), x > 14
                    ? Blocks.GRASS_BLOCK.defaultBlockState()
                    : Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // The den sits on the surface.
        BlockPos at = new BlockPos(-6, ground - 1, -21);
        var tpl = level.getStructureTemplateManager().getOrCreate(
                Identifier.fromNamespaceAndPath("murimcraft", "city/slum/black_path_den_13x15"));
        tpl.placeInWorld(level, at, at, new net.minecraft.world.level.levelgen.structure.templatesystem
                .StructurePlaceSettings().setIgnoreEntities(true), level.getRandom(), 2);
        // The tunnel starts inside the den and runs east, six blocks below its floor.
        int mx = at.getX() + 11, mz = at.getZ() + 4, top = at.getY();
        int length = 24;
        // The route runs 24 blocks east from inside the den. It drops from the den's floor height
        // to six below, and the last argument points west.
        TunnelRoute route = new TunnelRoute(mx, mz, top, top - 6,
                Direction.EAST, length, Direction.WEST);
        // The carve is clipped to the slab plus 20 blocks of air above it, so it stays within the
        // built ground.
        SmugglerTunnel.carve(level, route, new BoundingBox(x0, floor, z0, x1, ground + 20, z1));
        player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 2400, 0, false, false));
        int end = mx + length, tie = top - 6;
        // Camera stops as x, y, z, yaw, pitch; yaw 0 = +Z, 90 = −X.
        float[][] stops = {
                { mx + 6.5f, tie, mz + 0.5f, -90, 4 },
                { mx + 3.5f, tie, mz + 0.5f, -63, 14 },
                { mx + 5.5f, tie, mz + 0.5f, 68, 24 },
                { mx + 0.5f, top + 1, mz + 2.6f, 180, 55 },
                { end + 2.5f, top + 1, mz + 5.5f, 158, 26 },
                { end - 3.5f, top + 1, mz + 3.5f, 200, 0 } };
        // Cycle through the stops four times, three seconds each; the mask is worn only at
        // the last stop.
        ItemStack mask = new ItemStack(com.syrobex.murimcraft.identity.IdentityItems.BLACK_PATH_MASK.get());
        // Twenty-four stops, three seconds (60 ticks) apart, starting five seconds in. k picks the
        // stop cyclically.
        for (int i = 0; i < stops.length * 4; i++) {
            int k = i % stops.length;
            float[] s = stops[k];
            DUE.add(new Due(now + 100L + 60L * i, () -> {
                player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD,
                        k == stops.length - 1 ? mask.copy() : ItemStack.EMPTY);
                player.teleportTo(level, s[0], s[1], s[2], java.util.Set.of(), s[3], s[4], false);
            }));
        }
    }

    /**
     * Captured villagers get no AI, so they hold the pose they are given. Heads are turned too,
     * because snapTo sets only the body rotation.
     */
    private static void place(ServerLevel level, SectVillager v, double x, int floor, double z, float yaw) {
        v.snapTo(x, floor, z, yaw, 0);
        v.setYHeadRot(yaw);
        v.setNoAi(true);
        level.addFreshEntity(v);
    }
}
