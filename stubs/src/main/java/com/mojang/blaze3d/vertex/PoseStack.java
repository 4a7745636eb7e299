// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

import com.mojang.math.Axis;

/** A stack of transforms (position matrix and normal matrix), as the model and render code push and pop them. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        this.poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        this.poses.push(last().copy());
    }

    public void popPose() {
        this.poses.pop();
    }

    public Pose last() {
        return this.poses.peek();
    }

    public boolean isEmpty() {
        return this.poses.size() == 1;
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        last().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose pose = last();
        pose.pose.scale(x, y, z);
        if (x != y || y != z) {
            pose.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        } else if (x < 0.0F) {
            pose.normal.scale(-1.0F);
        }
    }

    public void mulPose(Quaternionfc rotation) {
        last().mulPose(rotation);
    }

    public void rotate(Quaternionfc rotation) {
        mulPose(rotation);
    }

    public void rotateDegrees(Axis axis, float degrees) {
        mulPose(axis.rotationDegrees(degrees));
    }

    public void rotateAround(Quaternionfc rotation, float x, float y, float z) {
        Pose pose = last();
        pose.pose.rotateAround(rotation, x, y, z);
        pose.normal.rotate(rotation);
    }

    public void mulPose(Matrix4fc matrix) {
        last().mulPose(matrix);
    }

    public void setIdentity() {
        Pose pose = last();
        pose.pose.identity();
        pose.normal.identity();
    }

    /** One entry: the position matrix and the normal matrix. */
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return this.pose;
        }

        public Matrix3f normal() {
            return this.normal;
        }

        public Vector3f transformNormal(Vector3f normal, Vector3f dest) {
            return this.normal.transform(normal, dest).normalize();
        }

        public Vector3f transformNormal(float x, float y, float z, Vector3f dest) {
            return this.normal.transform(x, y, z, dest).normalize();
        }

        public void mulPose(Quaternionfc rotation) {
            this.pose.rotate(rotation);
            this.normal.rotate(rotation);
        }

        public void mulPose(Matrix4fc matrix) {
            this.pose.mul(matrix);
            this.normal.mul(new Matrix3f().set(matrix).invert().transpose());
        }

        public void set(Pose other) {
            this.pose.set(other.pose);
            this.normal.set(other.normal);
        }

        public void translate(float x, float y, float z) {
            this.pose.translate(x, y, z);
        }

        /**
         * Scales only the position matrix; the game's Pose.scale also adjusts the normal matrix as
         * PoseStack.scale does, so normals stay unscaled after an uneven scale made through this
         * method.
         */
        public void scale(float x, float y, float z) {
            this.pose.scale(x, y, z);
        }

        public Pose copy() {
            return new Pose(new Matrix4f(this.pose), new Matrix3f(this.normal));
        }
    }
}
