// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block;

import com.mojang.serialization.Codec;
import java.util.Locale;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

/**
 * Constants are declared in a different order than Minecraft's, which puts CLOCKWISE_180 before
 * COUNTERCLOCKWISE_90, so these two have swapped ordinals; getRotated goes through quarters, so
 * its results still match.
 */
public enum Rotation implements StringRepresentable {
    NONE("none"),
    CLOCKWISE_90("clockwise_90"),
    COUNTERCLOCKWISE_90("counterclockwise_90"),
    CLOCKWISE_180("180");

    /** Reads the enum name (any case); writes the upper-case name. */
    public static final Codec<Rotation> LEGACY_CODEC = Codec.STRING.xmap(s -> Rotation.valueOf(s.toUpperCase(Locale.ROOT)), Rotation::name);

    private final String id;

    Rotation(String id) {
        this.id = id;
    }

    public Rotation getRotated(Rotation other) {
        return values()[indexOf((quarters() + other.quarters()) % 4)];
    }

    private int quarters() {
        return switch (this) {
            case NONE -> 0;
            case CLOCKWISE_90 -> 1;
            case CLOCKWISE_180 -> 2;
            case COUNTERCLOCKWISE_90 -> 3;
        };
    }

    private static int indexOf(int quarters) {
        return switch (quarters) {
            case 1 -> CLOCKWISE_90.ordinal();
            case 2 -> CLOCKWISE_180.ordinal();
            case 3 -> COUNTERCLOCKWISE_90.ordinal();
            default -> NONE.ordinal();
        };
    }

    /** Turns a horizontal direction; up and down stay. */
    public Direction rotate(Direction direction) {
        if (direction == Direction.UP || direction == Direction.DOWN) return direction;
        return switch (this) {
            case NONE -> direction;
            case CLOCKWISE_90 -> direction.getClockWise();
            case CLOCKWISE_180 -> direction.getOpposite();
            case COUNTERCLOCKWISE_90 -> direction.getCounterClockWise();
        };
    }

    public int rotate(int rotation, int parts) {
        return switch (this) {
            case NONE -> rotation;
            case CLOCKWISE_90 -> (rotation + parts / 4) % parts;
            case CLOCKWISE_180 -> (rotation + parts / 2) % parts;
            case COUNTERCLOCKWISE_90 -> (rotation + parts * 3 / 4) % parts;
        };
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
