// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core;

import com.google.common.base.MoreObjects;

/** An integer position or offset. */
public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);
    public static final com.mojang.serialization.Codec<Vec3i> CODEC = com.mojang.serialization.Codec.INT_STREAM.comapFlatMap(s -> {
        int[] a = s.limit(4).toArray();
        return a.length == 3 ? com.mojang.serialization.DataResult.success(new Vec3i(a[0], a[1], a[2]))
                : com.mojang.serialization.DataResult.error(() -> "Vector needs 3 ints, not " + a.length);
    }, v -> java.util.stream.IntStream.of(v.getX(), v.getY(), v.getZ()));

    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    protected Vec3i setX(int x) {
        this.x = x;
        return this;
    }

    protected Vec3i setY(int y) {
        this.y = y;
        return this;
    }

    protected Vec3i setZ(int z) {
        this.z = z;
        return this;
    }

    public int get(Direction.Axis axis) {
        return axis.choose(x, y, z);
    }

    public Vec3i offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz);
    }

    public Vec3i offset(Vec3i o) {
        return offset(o.getX(), o.getY(), o.getZ());
    }

    public Vec3i subtract(Vec3i o) {
        return offset(-o.getX(), -o.getY(), -o.getZ());
    }

    public Vec3i multiply(int k) {
        return new Vec3i(x * k, y * k, z * k);
    }

    public Vec3i relative(Direction d, int n) {
        return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n);
    }

    public Vec3i relative(Direction d) {
        return relative(d, 1);
    }

    public Vec3i above() {
        return above(1);
    }

    public Vec3i above(int n) {
        return relative(Direction.UP, n);
    }

    public Vec3i below() {
        return below(1);
    }

    public Vec3i below(int n) {
        return relative(Direction.DOWN, n);
    }

    public Vec3i north() {
        return north(1);
    }

    public Vec3i north(int n) {
        return relative(Direction.NORTH, n);
    }

    public Vec3i south() {
        return south(1);
    }

    public Vec3i south(int n) {
        return relative(Direction.SOUTH, n);
    }

    public Vec3i east() {
        return east(1);
    }

    public Vec3i east(int n) {
        return relative(Direction.EAST, n);
    }

    public Vec3i west() {
        return west(1);
    }

    public Vec3i west(int n) {
        return relative(Direction.WEST, n);
    }

    public Vec3i cross(Vec3i o) {
        return new Vec3i(y * o.getZ() - z * o.getY(), z * o.getX() - x * o.getZ(), x * o.getY() - y * o.getX());
    }

    public double distSqr(Vec3i o) {
        return distToLowCornerSqr(o.getX(), o.getY(), o.getZ());
    }

    public double distToLowCornerSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(double px, double py, double pz) {
        double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(net.minecraft.world.phys.Vec3 p) {
        return distToCenterSqr(p.x, p.y, p.z);
    }

    public boolean closerThan(Vec3i o, double dist) {
        return distSqr(o) < dist * dist;
    }

    public boolean closerToCenterThan(net.minecraft.world.phys.Vec3 p, double dist) {
        return distToCenterSqr(p) < dist * dist;
    }

    public int distManhattan(Vec3i o) {
        return Math.abs(o.getX() - x) + Math.abs(o.getY() - y) + Math.abs(o.getZ() - z);
    }

    public int distChessboard(Vec3i o) {
        return Math.max(Math.max(Math.abs(o.getX() - x), Math.abs(o.getY() - y)), Math.abs(o.getZ() - z));
    }

    public String toShortString() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public int compareTo(Vec3i o) {
        if (y != o.getY()) return Integer.compare(y, o.getY());
        if (z != o.getZ()) return Integer.compare(z, o.getZ());
        return Integer.compare(x, o.getX());
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && x == v.getX() && y == v.getY() && z == v.getZ();
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("x", x).add("y", y).add("z", z).toString();
    }
}
