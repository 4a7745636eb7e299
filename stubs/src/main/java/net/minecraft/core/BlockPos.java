// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** A block position; equal by its coordinates. */
public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    /** Written as [x, y, z]. */
    public static final Codec<BlockPos> CODEC = Codec.INT_STREAM.comapFlatMap(s -> {
        int[] a = s.limit(4).toArray();
        return a.length == 3 ? DataResult.success(new BlockPos(a[0], a[1], a[2]))
                : DataResult.error(() -> "Block position needs 3 ints, not " + a.length);
    }, p -> java.util.stream.IntStream.of(p.getX(), p.getY(), p.getZ())).stable();
    public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeLong(p.asLong()), buf -> BlockPos.of(buf.readLong()));

    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1;
    private static final long Y_MASK = (1L << Y_BITS) - 1;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i v) {
        this(v.getX(), v.getY(), v.getZ());
    }

    public static long asLong(int x, int y, int z) {
        return ((x & XZ_MASK) << (XZ_BITS + Y_BITS)) | ((z & XZ_MASK) << Y_BITS) | (y & Y_MASK);
    }

    public static int getX(long packed) {
        return (int) (packed << 0 >> (XZ_BITS + Y_BITS));
    }

    public static int getY(long packed) {
        return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    public static int getZ(long packed) {
        return (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
    }

    public static BlockPos of(long packed) {
        return new BlockPos(getX(packed), getY(packed), getZ(packed));
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    public static BlockPos containing(Vec3 v) {
        return containing(v.x, v.y, v.z);
    }

    public BlockPos immutable() {
        return this;
    }

    public MutableBlockPos mutable() {
        return new MutableBlockPos(getX(), getY(), getZ());
    }

    public Vec3 getCenter() {
        return Vec3.atCenterOf(this);
    }

    public Vec3 getBottomCenter() {
        return Vec3.atBottomCenterOf(this);
    }

    public BlockPos atY(int y) {
        return new BlockPos(getX(), y, getZ());
    }

    @Override
    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos offset(double dx, double dy, double dz) {
        return offset(Mth.floor(dx), Mth.floor(dy), Mth.floor(dz));
    }

    @Override
    public BlockPos offset(Vec3i o) {
        return offset(o.getX(), o.getY(), o.getZ());
    }

    @Override
    public BlockPos subtract(Vec3i o) {
        return offset(-o.getX(), -o.getY(), -o.getZ());
    }

    @Override
    public BlockPos multiply(int k) {
        return new BlockPos(getX() * k, getY() * k, getZ() * k);
    }

    @Override
    public BlockPos relative(Direction d, int n) {
        return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n);
    }

    @Override
    public BlockPos relative(Direction d) {
        return relative(d, 1);
    }

    public BlockPos relative(Direction.Axis axis, int n) {
        return offset(axis == Direction.Axis.X ? n : 0, axis == Direction.Axis.Y ? n : 0,
                axis == Direction.Axis.Z ? n : 0);
    }

    @Override
    public BlockPos above() {
        return relative(Direction.UP, 1);
    }

    @Override
    public BlockPos above(int n) {
        return relative(Direction.UP, n);
    }

    @Override
    public BlockPos below() {
        return relative(Direction.DOWN, 1);
    }

    @Override
    public BlockPos below(int n) {
        return relative(Direction.DOWN, n);
    }

    @Override
    public BlockPos north() {
        return relative(Direction.NORTH, 1);
    }

    @Override
    public BlockPos north(int n) {
        return relative(Direction.NORTH, n);
    }

    @Override
    public BlockPos south() {
        return relative(Direction.SOUTH, 1);
    }

    @Override
    public BlockPos south(int n) {
        return relative(Direction.SOUTH, n);
    }

    @Override
    public BlockPos east() {
        return relative(Direction.EAST, 1);
    }

    @Override
    public BlockPos east(int n) {
        return relative(Direction.EAST, n);
    }

    @Override
    public BlockPos west() {
        return relative(Direction.WEST, 1);
    }

    @Override
    public BlockPos west(int n) {
        return relative(Direction.WEST, n);
    }

    @Override
    public BlockPos cross(Vec3i o) {
        return new BlockPos(getY() * o.getZ() - getZ() * o.getY(), getZ() * o.getX() - getX() * o.getZ(),
                getX() * o.getY() - getY() * o.getX());
    }

    /** Turns the position about the origin, as a structure placement does. */
    public BlockPos rotate(net.minecraft.world.level.block.Rotation rotation) {
        return switch (rotation.name()) {
            case "CLOCKWISE_90" -> new BlockPos(-getZ(), getY(), getX());
            case "CLOCKWISE_180" -> new BlockPos(-getX(), getY(), -getZ());
            case "COUNTERCLOCKWISE_90" -> new BlockPos(getZ(), getY(), -getX());
            default -> this;
        };
    }

    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    public static Iterable<BlockPos> betweenClosed(int x0, int y0, int z0, int x1, int y1, int z1) {
        // This stub builds the whole box as a list each time iteration starts, with a new position
        // for every entry, ordered x fastest, then z, then y. The game's iterator is lazy and
        // moves one mutable position in place, so its callers copy with immutable() to keep a
        // position. It also runs x fastest, then y, then z.
        return () -> betweenClosedList(x0, y0, z0, x1, y1, z1).iterator();
    }

    private static List<BlockPos> betweenClosedList(int x0, int y0, int z0, int x1, int y1, int z1) {
        List<BlockPos> out = new ArrayList<>();
        for (int y = y0; y <= y1; y++)
            for (int z = z0; z <= z1; z++)
                for (int x = x0; x <= x1; x++) out.add(new BlockPos(x, y, z));
        return out;
    }

    public static Stream<BlockPos> betweenClosedStream(BlockPos a, BlockPos b) {
        // The stream runs over the same eager list of new positions. The game's streams also reuse
        // one mutable position.
        return betweenClosedList(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
                Math.min(a.getZ(), b.getZ()), Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()),
                Math.max(a.getZ(), b.getZ())).stream();
    }

    public static Stream<BlockPos> betweenClosedStream(int x0, int y0, int z0, int x1, int y1, int z1) {
        return betweenClosedList(x0, y0, z0, x1, y1, z1).stream();
    }

    public static Stream<BlockPos> betweenClosedStream(net.minecraft.world.level.levelgen.structure.BoundingBox box) {
        return betweenClosedStream(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
    }

    public static Stream<BlockPos> betweenClosedStream(net.minecraft.world.phys.AABB box) {
        return betweenClosedStream(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ));
    }

    /** Positions within the box around a centre, nearest (by Manhattan distance) first. */
    public static Iterable<BlockPos> withinManhattan(BlockPos c, int rx, int ry, int rz) {
        // This stub builds and sorts the whole box here: (2r+1)³ positions for equal radii r, so
        // 125 for r = 2. The game walks the box lazily by rising distance with one reused mutable
        // position.
        List<BlockPos> out = betweenClosedList(c.getX() - rx, c.getY() - ry, c.getZ() - rz, c.getX() + rx,
                c.getY() + ry, c.getZ() + rz);
        out.sort(java.util.Comparator.comparingInt(p -> p.distManhattan(c)));
        return out;
    }

    public static Stream<BlockPos> withinManhattanStream(BlockPos c, int rx, int ry, int rz) {
        return java.util.stream.StreamSupport.stream(withinManhattan(c, rx, ry, rz).spliterator(), false);
    }

    public static Iterable<BlockPos> withinBoxByManhattanDistance(BlockPos c, int rx, int ry, int rz) {
        return withinManhattan(c, rx, ry, rz);
    }

    public static Optional<BlockPos> findClosestMatch(BlockPos c, int horizontal, int vertical,
            Predicate<BlockPos> test) {
        for (BlockPos p : withinManhattan(c, horizontal, vertical, horizontal)) if (test.test(p)) return Optional.of(p);
        return Optional.empty();
    }

    /** Walks a square spiral outwards from a centre: the centre, then ring after ring. */
    public static Iterable<MutableBlockPos> spiralAround(BlockPos center, int radius, Direction first,
            Direction second) {
        // Each step in this stub yields a new position. The game's iterator moves and returns one
        // cursor in place.
        return () -> new Iterator<>() {
            private final int total = (2 * radius + 1) * (2 * radius + 1);
            private int index;
            private int x;
            private int y;
            private int z;
            private int turn;
            private int legLength = 1;
            private int stepInLeg;
            private int legsAtLength;

            @Override
            public boolean hasNext() {
                return index < total;
            }

            @Override
            public MutableBlockPos next() {
                if (index > 0) {
                    Direction d = switch (turn % 4) {
                        case 0 -> first;
                        case 1 -> second;
                        case 2 -> first.getOpposite();
                        default -> second.getOpposite();
                    };
                    x += d.getStepX();
                    y += d.getStepY();
                    z += d.getStepZ();
                    if (++stepInLeg == legLength) {
                        stepInLeg = 0;
                        turn++;
                        if (++legsAtLength == 2) {
                            legsAtLength = 0;
                            legLength++;
                        }
                    }
                }
                index++;
                return new MutableBlockPos(center.getX() + x, center.getY() + y, center.getZ() + z);
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos(double x, double y, double z) {
            this(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        }

        public MutableBlockPos set(int x, int y, int z) {
            setX(x);
            setY(y);
            setZ(z);
            return this;
        }

        public MutableBlockPos set(double x, double y, double z) {
            return set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        }

        public MutableBlockPos set(Vec3i v) {
            return set(v.getX(), v.getY(), v.getZ());
        }

        public MutableBlockPos set(long packed) {
            return set(getX(packed), getY(packed), getZ(packed));
        }

        public MutableBlockPos setWithOffset(Vec3i v, Direction d) {
            return set(v.getX() + d.getStepX(), v.getY() + d.getStepY(), v.getZ() + d.getStepZ());
        }

        public MutableBlockPos setWithOffset(Vec3i v, int dx, int dy, int dz) {
            return set(v.getX() + dx, v.getY() + dy, v.getZ() + dz);
        }

        public MutableBlockPos setWithOffset(Vec3i v, Vec3i o) {
            return set(v.getX() + o.getX(), v.getY() + o.getY(), v.getZ() + o.getZ());
        }

        public MutableBlockPos move(Direction d) {
            return move(d, 1);
        }

        public MutableBlockPos move(Direction d, int n) {
            return set(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n);
        }

        public MutableBlockPos move(int dx, int dy, int dz) {
            return set(getX() + dx, getY() + dy, getZ() + dz);
        }

        public MutableBlockPos move(Vec3i o) {
            return move(o.getX(), o.getY(), o.getZ());
        }

        @Override
        public MutableBlockPos setX(int x) {
            super.setX(x);
            return this;
        }

        @Override
        public MutableBlockPos setY(int y) {
            super.setY(y);
            return this;
        }

        @Override
        public MutableBlockPos setZ(int z) {
            super.setZ(z);
            return this;
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(getX(), getY(), getZ());
        }
    }
}
