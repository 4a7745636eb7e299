// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.math;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Translation, left rotation, scale and right rotation; null parts stand for the identity. */
public final class Transformation {
    private static final Codec<Vector3f> VECTOR = Codec.FLOAT.listOf(3, 3)
            .xmap(l -> new Vector3f(l.get(0), l.get(1), l.get(2)), v -> List.of(v.x(), v.y(), v.z()));
    private static final Codec<Quaternionf> ROTATION = Codec.FLOAT.listOf(4, 4)
            .xmap(l -> new Quaternionf(l.get(0), l.get(1), l.get(2), l.get(3)), q -> List.of(q.x(), q.y(), q.z(), q.w()));
    public static final Codec<Transformation> EXTENDED_CODEC = RecordCodecBuilder.create(i -> i.group(
            VECTOR.fieldOf("translation").forGetter(Transformation::translation),
            ROTATION.fieldOf("left_rotation").forGetter(Transformation::leftRotation),
            VECTOR.fieldOf("scale").forGetter(Transformation::scale),
            ROTATION.fieldOf("right_rotation").forGetter(Transformation::rightRotation)
    ).apply(i, Transformation::new));

    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        // Copies each given part, while the game's class keeps the references it is given.
        this.translation = translation == null ? new Vector3f() : new Vector3f(translation);
        this.leftRotation = leftRotation == null ? new Quaternionf() : new Quaternionf(leftRotation);
        this.scale = scale == null ? new Vector3f(1f, 1f, 1f) : new Vector3f(scale);
        this.rightRotation = rightRotation == null ? new Quaternionf() : new Quaternionf(rightRotation);
    }

    public Vector3f translation() {
        return new Vector3f(translation);
    }

    public Quaternionf leftRotation() {
        return new Quaternionf(leftRotation);
    }

    public Vector3f scale() {
        return new Vector3f(scale);
    }

    public Quaternionf rightRotation() {
        return new Quaternionf(rightRotation);
    }

    @Override
    public boolean equals(Object o) {
        // Compares the four parts one by one, whereas the game's class compares the composed
        // matrices.
        return o instanceof Transformation t && translation.equals(t.translation) && leftRotation.equals(t.leftRotation)
                && scale.equals(t.scale) && rightRotation.equals(t.rightRotation);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(translation, leftRotation, scale, rightRotation);
    }
}
