package com.syrobex.murimcraft.dev;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.strategy.StrategyGround;
import com.syrobex.murimcraft.strategy.StrategyLedger;
import com.syrobex.murimcraft.strategy.StrategyWorld;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Captures a street-level view of a worksite in a demonic village as its
 * scaffolding rises. It queues every chunk around a demonic village,
 * chooses an open lot on the village edge, removes nearby entities,
 * places a spectator camera with a clear line of sight to the lot, and
 * then advances the worksite through StrategyGround.
 *
 * Two LOGGER lines carry the result:
 *   MURIM_GROWTH  - search, lot and stamp facts
 *   MURIM_FXTEST  - the final camera line for the screenshot tool */
final class GrowthCapture
{
    private GrowthCapture() { }

    static int run(CommandSourceStack source, String capture) throws CommandSyntaxException
    {
        ServerPlayer camera = source.getPlayerOrException();
        ServerLevel level = source.getServer().overworld();
        ResourceKey<Structure> key = ResourceKey.create(Registries.STRUCTURE,
            Identifier.fromNamespaceAndPath("murimcraft", "demonic_village"));
        Optional<Holder.Reference<Structure>> structure = level.registryAccess()
            .lookupOrThrow(Registries.STRUCTURE).get(key);
        if (structure.isEmpty())
        {
            return failNow(source, capture, "no structure " + key.identifier());
        }

        // search from several origins so more than one village can be
        // found; duplicates of the same village are skipped
        List<BoundingBox> boxes = new ArrayList<>();
        for (BlockPos from : SEARCH_FROM)
        {
            Pair<BlockPos, Holder<Structure>> nearest = level.getChunkSource().getGenerator()
                .findNearestMapStructure(level, HolderSet.direct(structure.get()), from, 100, false);
            if (nearest == null)
            {
                continue;
            }
            StructureStart start = level.getChunk(nearest.getFirst())
                .getStartForStructure(structure.get().value());
            if (start == null || !start.isValid() || boxes.contains(start.getBoundingBox()))
            {
                continue;
            }
            boxes.add(start.getBoundingBox());
        }
        if (boxes.isEmpty())
        {
            return failNow(source, capture, "no demonic village within 100 regions");
        }
        // prefer the village nearest the world origin
        boxes.sort(Comparator.<BoundingBox>comparingLong(b ->
            (long) b.getCenter().getX() * b.getCenter().getX()
                + (long) b.getCenter().getZ() * b.getCenter().getZ()));
        // All capture state is static and is reset here. A new run replaces any capture already in
        // progress.
        villages = boxes;
        villageAt = 0;

        id = capture;
        GrowthCapture.camera = camera;
        GrowthCapture.level = level;
        stamped = false;
        pending = null;
        // Long.MIN_VALUE means the stamp timer has not been armed.
        armAt = Long.MIN_VALUE;
        waitTicks = 0;
        // the camera stays a spectator for the whole capture
        camera.setGameMode(GameType.SPECTATOR);
        camera.setGlowingTag(false);

        begin(villages.get(0));
        ensureTick();
        return 1;
    }

    private static void begin(BoundingBox box)
    {
        BlockPos c = box.getCenter();
        originX = c.getX();
        originZ = c.getZ();
        boxMinX = box.minX();
        boxMaxX = box.maxX();
        boxMinZ = box.minZ();
        boxMaxZ = box.maxZ();
        // wait above the village centre while its chunks load
        camera.teleportTo(level,
            c.getX() + 0.5, c.getY() + 40.0, c.getZ() + 0.5,
            Set.of(), 0f, 20f, true);
        queue(box);
        stage = Stage.LOAD;
        Murimcraft.LOGGER.info("MURIM_GROWTH id={} village={}/{} centre={} box={}",
            id, villageAt + 1, villages.size(), c, box);
    }

    /**
     * Chunk bounds use >> 4, which floors negative coordinates too. For example, minX = -40 gives
     * (-88) >> 4 = -6, the chunk holding x = -88.
     */
    private static void queue(BoundingBox box)
    {
        // chunks from 48 blocks before the box's low edges to 16 blocks
        // past its high edges; the x range is capped at 96 blocks past minX
        int cx0 = (box.minX() - 48) >> 4;
        // The x span is cut at minX + 96 so a long village does not queue an unbounded strip. The
        // z span is not cut.
        int cx1 = (Math.min(box.maxX(), box.minX() + 96) + 16) >> 4;
        int cz0 = (box.minZ() - 48) >> 4;
        int cz1 = (box.maxZ() + 16) >> 4;
        // The bounds are inclusive, so each count gets + 1. A 5 by 4 chunk rectangle queues 20
        // entries.
        int n = (cx1 - cx0 + 1) * (cz1 - cz0 + 1);
        loadCx = new int[n];
        loadCz = new int[n];
        int at = 0;
        for (int cx = cx0; cx <= cx1; cx++)
        {
            for (int cz = cz0; cz <= cz1; cz++)
            {
                loadCx[at] = cx;
                loadCz[at] = cz;
                at++;
            }
        }
        loadAt = 0;
        loadBegan = System.nanoTime();
        Murimcraft.LOGGER.info("MURIM_GROWTH queue={} boxChunks={}..{},{}..{}", n, cx0, cx1, cz0, cz1);
    }

    private static void ensureTick()
    {
        // The listener is added once and never removed. Between captures, stage DONE turns each
        // tick into a no-op.
        if (listening)
        {
            return;
        }
        listening = true;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
            (ServerTickEvent.Post e) -> onTick());
    }

    private static void onTick()
    {
        if (stage == Stage.DONE || level == null || camera == null || camera.isRemoved())
        {
            return;
        }

        if (stage == Stage.LOAD)
        {
            // only a few synchronous full-status loads per tick, so the
            // server keeps ticking while the village loads
            int budget = PER_TICK;
            // This budget keeps each tick short. At PER_TICK = 2, a queue of 60 chunks takes 30
            // ticks.
            while (budget-- > 0 && loadCx != null && loadAt < loadCx.length)
            {
                level.getChunkSource().getChunk(loadCx[loadAt], loadCz[loadAt], ChunkStatus.FULL, true);
                loadAt++;
            }
            if (loadCx != null && loadAt < loadCx.length)
            {
                // The camera is held over the village centre while loading, at the height it
                // already has.
                camera.teleportTo(level,
                    originX + 0.5, camera.getY(), originZ + 0.5,
                    Set.of(), 0f, 20f, true);
                long ms = (System.nanoTime() - loadBegan) / 1_000_000L;
                // The limit is 8 minutes in milliseconds. Reaching it ends the capture instead of
                // trying the next village.
                if (ms > 8L * 60_000L)
                {
                    // give up after eight minutes of loading
                    fail("village chunks still loading");
                }
                return;
            }
            Murimcraft.LOGGER.info("MURIM_GROWTH chunks={} ms={}", loadCx == null ? 0 : loadCx.length,
                (System.nanoTime() - loadBegan) / 1_000_000L);
            loadCx = null;
            // With no usable lot, the next village in distance order is loaded and searched.
            if (!chooseLot())
            {
                if (++villageAt < villages.size())
                {
                    begin(villages.get(villageAt));
                    return;
                }
                fail("no street lot with a clear approach in " + villages.size() + " villages");
                return;
            }
            camera.teleportTo(level,
                anchorX + 8.5, groundY + 24.0, anchorZ + 8.5, Set.of(), yaw, 30f, true);
            stage = Stage.WAIT;
            return;
        }

        // every tick after loading: keep the camera's surroundings free
        // of entities
        quietMobs();

        if (stage == Stage.WAIT)
        {
            // wait until both corner chunks of the lot are present and a
            // few ticks have passed, then start the worksite
            waitTicks++;
            boolean neighbour = level.getChunkSource().getChunkNow(anchorX >> 4, anchorZ >> 4) != null;
            boolean keel = level.getChunkSource().getChunkNow((anchorX + 15) >> 4, (anchorZ + 15) >> 4) != null;
            if (neighbour && keel)
            {
                // waitTicks also counts the ticks spent before both chunks appeared. The 8-tick
                // delay is therefore not added on top of that wait.
                if (waitTicks < 8)
                {
                    return;
                }
                StrategyWorld world = StrategyLedger.get(level.getServer()).world();
                StrategyWorld.Work work = world.addWork("growth#mine", "capture", "mine", anchorX, anchorZ);
                // the first advance should bring the work to phase 1
                // with scaffolding standing on the lot
                StrategyGround.advanceLoaded(level);
                if (work.phase != 1 || !scaffolding(work))
                {
                    fail("scaffolding did not rise at " + anchorX + "," + anchorZ
                        + " phase " + work.phase);
                    return;
                }
                // hold the work back until the stamp; the camera lands now
                world.works().remove(work);
                pending = work;
                hold();
                readyAt = System.nanoTime();
                stage = Stage.ARM;
                return;
            }
            // Without the two corner chunks, the capture gives up after about 200 ticks, roughly
            // 10 seconds at 20 ticks per second.
            if (waitTicks > 200)
            {
                fail("the lot chunk never became visible");
            }
            return;
        }

        if (stage == Stage.ARM)
        {
            hold();
            // give the client time to settle on the final view before
            // the marker line is written
            if (System.nanoTime() - readyAt < 1_500_000_000L)
            {
                return;
            }
            armAt = System.nanoTime();
            stage = Stage.HOLD;
            String msg = String.format(java.util.Locale.ROOT, "%s id=%s lot=%d,%d,%d eye=%.1f,%.1f,%.1f look=%.1f,%.1f,%.1f yaw=%.1f pitch=%.1f",
                "MURIM_FXTEST", id, anchorX, groundY, anchorZ,
                eyeX, eyeY, eyeZ, lookX, lookY, lookZ, yaw, pitch);
            Murimcraft.LOGGER.info(msg);
            // also shown to the camera player in chat
            camera.sendSystemMessage(Component.literal(msg));
            return;
        }

        // HOLD keeps running after the stamp: the camera stays pinned and mobs keep being cleared
        // until a new run or a failure.
        hold();
        // once the stamp delay has passed, return the held work and
        // advance it a second time
        if (!stamped && System.nanoTime() - armAt >= 8_000_000_000L)
        {
            StrategyWorld world = StrategyLedger.get(level.getServer()).world();
            // The contains check keeps the work from being added twice.
            if (pending != null && !world.works().contains(pending))
            {
                world.works().add(pending);
            }
            StrategyGround.advanceLoaded(level);
            stamped = true;
            StrategyWorld.Work work = pending;
            int made = work == null ? 0 : solidModule(work);
            Murimcraft.LOGGER.info("MURIM_GROWTH stamp phase={} solid={} scaffold={}",
                work == null ? -1 : work.phase, made, work != null && scaffolding(work));
        }
    }

    private static void hold()
    {
        // Teleporting to the stored pose every tick undoes any drift in the spectator's position
        // or view.
        camera.teleportTo(level, eyeX, eyeY - camera.getEyeHeight(), eyeZ, Set.of(), yaw, pitch, true);
        // keep the camera from glowing every tick
        camera.setGlowingTag(false);
    }

    private static void quietMobs()
    {
        List<Entity> special = new ArrayList<>();
        level.getAllEntities().forEach(entity ->
        {
            if (entity instanceof Player)
            {
                return;
            }
            if (entity.distanceToSqr(camera) < 96.0 * 96.0)
            {
                special.add(entity);
            }
        });
        // discard only after iterating the entity list
        for (Entity s : special)
        {
            s.setGlowingTag(false);
            s.discard();
        }
    }

    /**
     * Picks a lot along the low-x or low-z edge of the village, first
     * demanding a larger open pad, then a smaller one.
     */
    private static boolean chooseLot()
    {
        // These four bounds repeat queue's chunk range in block coordinates, widened to whole
        // chunks. Keep them in step with queue, or candidates will read chunks that were never
        // queued.
        int resident0x = ((boxMinX - 48) >> 4) << 4;
        // The high bound is the last block of the last queued chunk, hence << 4 followed by + 15.
        int resident1x = ((((Math.min(boxMaxX, boxMinX + 96)) + 16) >> 4) << 4) + 15;
        int resident0z = ((boxMinZ - 48) >> 4) << 4;
        int resident1z = ((((boxMaxZ) + 16) >> 4) << 4) + 15;

        List<int[]> lots = new ArrayList<>();
        // The larger pad requirement is tried first. The second pass repeats the whole search with
        // the smaller one.
        int[] required = { 36, 24 };
        for (int pads : required)
        {
            lots.clear();
            // Reject counters are per pass, so the log line shows only the current pad
            // requirement.
            java.util.Arrays.fill(rejected, 0);
            // lots along the low-x edge
            for (int lx = Math.max(boxMinX - 8, resident0x + 36);
                lx <= Math.min(boxMinX + 16, resident1x - 24); lx += 4)
            {
                for (int ex = Math.max(boxMinZ, resident0z + 36);
                    ex <= Math.min(boxMaxZ - 16, resident1z - 24); ex += 4)
                {
                    consider(lots, lx, ex, pads);
                }
            }
            // lots along the low-z edge
            for (int ex = Math.max(boxMinZ - 8, resident0z + 36);
                ex <= Math.min(boxMinZ + 16, resident1z - 24); ex += 4)
            {
                for (int lx = Math.max(boxMinX, resident0x + 36);
                    lx <= Math.min(boxMinX + 80, resident1x - 24); lx += 4)
                {
                    consider(lots, lx, ex, pads);
                }
            }
            // Sorted by the score in slot 3, highest first, so accept tries the best lots before
            // reaching its cap of 48.
            lots.sort(Comparator.comparingInt((int[] c) -> c[3]).reversed());
            Murimcraft.LOGGER.info("MURIM_GROWTH edge pad>={} candidates={} rejected unloaded={} roofed={} pad={} field={} houses={}",
                pads, lots.size(), rejected[0], rejected[1], rejected[2],
                rejected[3], rejected[4]);
            if (lots.isEmpty())
            {
                continue;
            }
            // Every lot is first tried with the three-ray sight check, and only then with the
            // single centre ray.
            if (accept(lots, true) || accept(lots, false))
            {
                return true;
            }
        }
        Murimcraft.LOGGER.info("MURIM_GROWTH no lot on the village edge");
        return false;
    }

    private static void consider(List<int[]> lots, int lx, int ex, int pads)
    {
        // no surface height means the chunk is not available
        int h = surface(lx, ex);
        if (h < level.getMinY())
        {
            rejected[0]++;
            return;
        }
        // The checks run cheapest first, and each failure is counted in its own rejected slot in
        // the order the log line prints them.
        int open = openTower(lx, ex, h);
        // 25 footing columns times three blocks of headroom give at most 75, and 55 of those must
        // be clear.
        if (open < 55)
        {
            rejected[1]++;
            return;
        }
        int ok = openPad(lx, ex, h);
        // openPad samples 64 columns on a 2-block grid, so the passes ask for 36 or 24 of 64.
        if (ok < pads)
        {
            rejected[2]++;
            return;
        }
        int approach = approachField(lx, ex, h);
        // 16 approach samples, and at least half must be standable.
        if (approach < 8)
        {
            rejected[3]++;
            return;
        }
        int houses = villageSide(lx, ex, h);
        // 144 samples on two sides, capped at 30. At least 4 solid samples are required.
        if (houses < 4)
        {
            rejected[4]++;
            return;
        }
        int sky = backdrop(lx, ex, h);
        // score: open pad, approach field, nearby houses and open sky behind
        lots.add(new int[] { lx, ex, h, ok * 2 + approach * 5 + houses * 3 + sky });
    }

    // counts standable columns near lot level, with three clear blocks of
    // headroom, in the area the camera approaches from
    private static int approachField(int lx, int ex, int h)
    {
        int open = 0;
        for (int dx = -22; dx <= -8; dx += 4)
        {
            for (int dz = -22; dz <= -8; dz += 4)
            {
                int y = underfoot(lx + dx, ex + dz);
                if (Math.abs(y - h) <= 2 && clear(block(lx + dx, y + 1, ex + dz))
                    && clear(block(lx + dx, y + 2, ex + dz))
                    && clear(block(lx + dx, y + 3, ex + dz)))
                {
                    open++;
                }
            }
        }
        return open;
    }

    // counts solid, dry, non-leaf blocks two above ground on the far sides
    // of the lot, as evidence of village houses; capped at 30
    private static int villageSide(int lx, int ex, int h)
    {
        int houses = 0;
        for (int off = 6; off <= 22; off += 2)
        {
            for (int z = -10; z <= 4; z += 2)
            {
                BlockState b = block(lx + off, h + 2, ex + z);
                if (b.isSolid() && b.getFluidState().isEmpty() && !b.is(net.minecraft.tags.BlockTags.LEAVES))
                {
                    houses++;
                }
            }
        }
        for (int off = 6; off <= 22; off += 2)
        {
            for (int x = -10; x <= 4; x += 2)
            {
                BlockState b = block(lx + x, h + 2, ex + off);
                if (b.isSolid() && b.getFluidState().isEmpty() && !b.is(net.minecraft.tags.BlockTags.LEAVES))
                {
                    houses++;
                }
            }
        }
        return Math.min(houses, 30);
    }

    // open air behind the lot, eight blocks above its ground
    private static int backdrop(int lx, int ex, int h)
    {
        int free = 0;
        for (int dx = 18; dx <= 28; dx += 2)
        {
            for (int dz = 18; dz <= 28; dz += 2)
            {
                if (clear(block(lx + dx, h + 8, ex + dz)))
                {
                    free++;
                }
            }
        }
        return free;
    }

    // tries up to 48 of the best-scored lots for a usable camera pose
    private static boolean accept(List<int[]> lots, boolean shimmer)
    {
        int tried = 0;
        for (int[] c : lots)
        {
            // The post-increment counts this lot before the test, so at most 48 lots reach pose.
            if (tried++ == 48)
            {
                break;
            }
            if (!pose(c[0], c[1], c[2], shimmer))
            {
                continue;
            }
            anchorX = c[0];
            anchorZ = c[1];
            groundY = c[2];
            Murimcraft.LOGGER.info("MURIM_GROWTH lot={} score={} candidates={} wide={}",
                anchorX + "," + groundY + "," + anchorZ, c[3], lots.size(), shimmer);
            return true;
        }
        return false;
    }

    // clear blocks above a 5x5 footing at the lot corner; a footing with
    // air or fluid in it scores 0
    private static int openTower(int lx, int ex, int h)
    {
        int col = 0;
        for (int dx = -2; dx <= 2; dx++)
        {
            for (int dz = -2; dz <= 2; dz++)
            {
                BlockState footing = block(lx + dx, h, ex + dz);
                // A single air or fluid footing block rejects the whole lot, even if the rest of
                // the footing is solid.
                if (footing.isAir() || !footing.getFluidState().isEmpty())
                {
                    return 0;
                }
                for (int dy = 1; dy <= 3; dy++)
                {
                    if (clear(block(lx + dx, h + dy, ex + dz)))
                    {
                        col++;
                    }
                }
            }
        }
        return col;
    }

    // sampled columns of the 16x16 module footprint with four clear
    // blocks above ground
    private static int openPad(int lx, int ex, int h)
    {
        int clear = 0;
        for (int dx = 0; dx < 16; dx += 2)
        {
            for (int dz = 0; dz < 16; dz += 2)
            {
                boolean all = true;
                for (int dy = 1; dy <= 4; dy++)
                {
                    if (!clear(block(lx + dx, h + dy, ex + dz)))
                    {
                        all = false;
                    }
                }
                if (all)
                {
                    clear++;
                }
            }
        }
        return clear;
    }

    // tries fixed camera spots on the low-x, low-z side of the lot. The
    // eye must stand within a block of lot level, outside the module area,
    // in clear air, with a clear line to the module and a level pitch
    private static boolean pose(int lx, int ex, int h, boolean shimmer)
    {
        lookX = lx + 5.5;
        lookY = h + 5.5;
        lookZ = ex + 5.5;
        // Spots are tried in order and the first one that passes every check wins. All of them lie
        // on the low-x, low-z side, between 10 and 28 blocks out.
        int[][] spots = { { -18, -12 }, { -20, -14 }, { -16, -18 }, { -22, -10 }, { -14, -20 }, { -24, -16 }, { -18, -22 }, { -22, -18 }, { -26, -14 }, { -16, -24 }, { -28, -16 }, { -20, -26 } };
        for (int[] o : spots)
        {
            int bx = lx + o[0];
            int bz = ex + o[1];
            int y = underfoot(bx, bz);
            if (y < level.getMinY() || Math.abs(y - h) > 1)
            {
                continue;
            }
            double ax = bx + 0.5;
            double az = bz + 0.5;
            // The eye sits 1.62 above the top of the standing block. hold subtracts the camera's
            // eye height again when it teleports, so the entity stands on the ground.
            double ay = y + 1.0 + 1.62;
            // The rejected box runs from 4 blocks before the lot to 18 blocks past its corner. A
            // spot inside it would sit within the module and its scaffolding.
            if (ax >= lx - 4 && ax <= lx + 18 && az >= ex - 4 && az <= ex + 18)
            {
                continue;
            }
            if (!clearEye(ax, ay, az) || !clearToModule(lx, ex, h, ax, ay, az, shimmer))
            {
                continue;
            }
            eyeX = ax;
            eyeY = ay;
            eyeZ = az;
            // aim at the look point above the module
            double vx = lookX - ax;
            double vy = lookY - ay;
            double vz = lookZ - az;
            // The yaw uses Minecraft's convention: 0 faces +z and 90 faces -x, hence atan2(-vx,
            // vz). A negative pitch looks up.
            yaw = (float) Math.toDegrees(Math.atan2(-vx, vz));
            pitch = (float) Math.toDegrees(Math.atan2(-vy, Math.sqrt(vx * vx + vz * vz)));
            // Spots more than 18 degrees up or down are skipped, even when their sight line is
            // clear.
            if (pitch < -18f || pitch > 18f)
            {
                continue;
            }
            return true;
        }
        return false;
    }

    // walks the line of sight from the eye to the look point, optionally
    // with two side rays, and requires clear blocks until it enters the
    // module volume; the distance must be between 14 and 34 blocks
    private static boolean clearToModule(int lx, int ex, int h, double ox, double oy, double oz, boolean wide)
    {
        double vx = lookX - ox;
        double vy = lookY - oy;
        double vz = lookZ - oz;
        double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Too close and the module overfills the view; too far and it is small. Lines shorter than
        // 14 or longer than 34 blocks fail before any block is read.
        if (len < 14.0 || len > 34.0)
        {
            return false;
        }
        vx /= len;
        vy /= len;
        vz /= len;
        // horizontal perpendicular for the side rays
        double rx = -vz;
        double rz = vx;
        for (double side : wide ? new double[] { 0.0, 1.1, -1.1 } : new double[] { 0.0 })
        {
            double sx = ox + rx * side;
            double sz = oz + rz * side;
            // Sampling every half block can miss a block that the line only clips at a corner. The
            // last 2 blocks before the look point are never sampled.
            for (double t = 0.5; t < len - 2.0; t += 0.5)
            {
                int bx = (int) Math.floor(sx + vx * t);
                int by = (int) Math.floor(oy + vy * t);
                int bz = (int) Math.floor(sz + vz * t);
                // a sample inside the module volume counts as arrived
                if (bx >= lx - 1 && bx <= lx + 16 && bz >= ex - 1 && bz <= ex + 16
                    && by >= h - 1 && by <= h + 14)
                {
                    break;
                }
                if (!clear(block(bx, by, bz)))
                {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean clearEye(double x, double y, double z)
    {
        // This samples -0.2, 0.1 and 0.4 around the eye. The 0.401 bound allows for floating-point
        // drift in the repeated + 0.30 steps.
        for (double dy = -0.20; dy <= 0.401; dy += 0.30)
        {
            if (!clear(block(BlockPos.containing(x, y + dy, z))))
            {
                return false;
            }
        }
        return true;
    }

    // from the surface height, steps down through clear blocks to the
    // first one that is not clear
    private static int underfoot(int x, int z)
    {
        int h = surface(x, z);
        if (h < level.getMinY())
        {
            return h;
        }
        int y = h;
        // Stepping down happens only when the surface block is air or fluid. The loop then stops
        // on the first block that is not clear, or at getMinY.
        if (block(x, y, z).isAir() || !block(x, y, z).getFluidState().isEmpty())
        {
            for (; y > level.getMinY() && clear(block(x, y, z)); y--)
            {
            }
        }
        return y;
    }

    // WORLD_SURFACE height, or Integer.MIN_VALUE without a chunk
    private static int surface(int x, int z)
    {
        net.minecraft.world.level.chunk.ChunkAccess cached = loaded(x, z);
        return cached == null ? Integer.MIN_VALUE
            : cached.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, x, z);
    }

    // the present chunk, otherwise a synchronous full-status load
    private static net.minecraft.world.level.chunk.ChunkAccess loaded(int x, int z)
    {
        net.minecraft.world.level.chunk.ChunkAccess ready =
            level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        // getChunk with a full status and true blocks the server thread, so any read outside the
        // queued area may load a chunk synchronously.
        return ready != null ? ready
            : level.getChunkSource().getChunk(x >> 4, z >> 4,
                ChunkStatus.FULL, true);
    }

    private static BlockState block(int x, int y, int z)
    {
        return block(new BlockPos(x, y, z));
    }

    private static BlockState block(BlockPos pos)
    {
        // no chunk or outside its height range reads as air
        net.minecraft.world.level.chunk.ChunkAccess chunk = loaded(pos.getX(), pos.getZ());
        // Reads above or below the chunk's height range return air, which clear counts as open.
        if (chunk == null || pos.getY() < chunk.getMinY() || pos.getY() >= chunk.getMaxY())
        {
            return Blocks.AIR.defaultBlockState();
        }
        return chunk.getBlockState(pos);
    }

    private static boolean clear(BlockState state)
    {
        // Replaceable blocks such as grass count as open. Any fluid, even in a replaceable block,
        // does not.
        return state.getFluidState().isEmpty()
            && (state.isAir() || state.is(net.minecraft.tags.BlockTags.REPLACEABLE));
    }

    // any scaffolding block near the work anchor
    private static boolean scaffolding(StrategyWorld.Work w)
    {
        // When the work has no ground height, the chosen lot's height is used instead.
        int y = w.groundY == Integer.MIN_VALUE ? groundY : w.groundY;
        for (int dx = -2; dx <= 2; dx++)
        {
            for (int dz = -2; dz <= 2; dz++)
            {
                for (int dy = 0; dy < 4; dy++)
                {
                    if (block(w.x + dx, y + dy, w.z + dz).is(Blocks.SCAFFOLDING))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static int solidModule(StrategyWorld.Work w)
    {
        int solid = 0;
        int y = w.groundY == Integer.MIN_VALUE ? groundY : w.groundY;
        for (int dx = 0; dx < 16; dx += 2)
        {
            for (int dz = 0; dz < 16; dz += 2)
            {
                // This samples 64 columns over seven layers, so at most 448. Scaffolding and air
                // are not counted.
                for (int dy = 0; dy <= 6; dy++)
                {
                    BlockState state = block(w.x + dx, y + dy, w.z + dz);
                    if (!state.isAir() && !state.is(Blocks.SCAFFOLDING))
                    {
                        solid++;
                    }
                }
            }
        }
        return solid;
    }

    private static void fail(String why)
    {
        stage = Stage.DONE;
        Murimcraft.LOGGER.error("{}_FAIL id={} {}", "MURIM_FXTEST", id, why);
    }

    private static int failNow(CommandSourceStack source, String id, String why)
    {
        Murimcraft.LOGGER.error("{}_FAIL id={} {}", "MURIM_FXTEST", id, why);
        source.sendFailure(Component.literal("fxtest: " + why));
        return 0;
    }

    private enum Stage { LOAD, WAIT, ARM, HOLD, DONE }

    private static final int PER_TICK = 2;
    static final long STAMP_WAIT_MS = 8_000L;
    // delay between reaching the final pose and arming the stamp timer
    private static final long ARM_WAIT_MS = 1_500L;
    private static final net.minecraft.core.BlockPos[] SEARCH_FROM = {
        net.minecraft.core.BlockPos.ZERO,
        new net.minecraft.core.BlockPos(1500, 0, 0),
        new net.minecraft.core.BlockPos(0, 0, 1500),
        new net.minecraft.core.BlockPos(-1500, 0, 0),
        new net.minecraft.core.BlockPos(0, 0, -1500),
    };

    private static boolean listening;
    private static Stage stage = Stage.DONE;

    private static String id = "";
    private static net.minecraft.server.level.ServerPlayer camera;
    private static net.minecraft.server.level.ServerLevel level;
    private static int[] loadCx;
    private static int[] loadCz;
    private static List<BoundingBox> villages = List.of();
    private static int villageAt;
    private static final int[] rejected = new int[5];
    private static int loadAt;
    private static long loadBegan;
    private static int anchorX, anchorZ, groundY, originX, originZ;
    private static int boxMinX, boxMaxX, boxMinZ, boxMaxZ;
    private static double eyeX, eyeY, eyeZ, lookX, lookY, lookZ;
    private static float yaw, pitch;
    private static long armAt = Long.MIN_VALUE;
    private static long readyAt;
    private static boolean stamped;
    private static StrategyWorld.Work pending;
    private static int waitTicks;
}
