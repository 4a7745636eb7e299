/*
 * Draws all in-flight volley arrows from SquadStore.ARROWS in one custom-geometry submission per
 * frame. The vanilla arrow model is baked into a cached flat array of model-space quads. Each
 * frame collect() interpolates each arrow's position, frustum-culls it, builds a rotation from its
 * velocity with frame() and records a 13-float placement. emit(), called from the submitted
 * callback, then transforms the cached quads by each placement. submit() wraps the work in a CPU
 * timer, and reset() drops the cache so the next frame bakes again.
 */
package com.syrobex.murimcraft.client.war.mass;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.syrobex.murimcraft.client.fx.render.FxGpuTimer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** 비행 화살 — vanilla 화살 모델의 geometry를 한 번 베이크해 두고
 *  프레임마다 transform만 한다. */
final class VolleyArrows {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace(
            "textures/entity/projectiles/arrow.png");
    /** 화살 원점을 진행 방향 앞으로 미는 거리. */
    static final float AHEAD = 0.6F;

    private VolleyArrows() {}

    /** dir → 3×3 기저(out[0..2]=dir, out[3..5]=up, out[6..8]=right)를 채운다.
     *  dir가 영벡터면 false. */
    static boolean frame(double vx, double vy, double vz, float[] out) {
        double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (len < 1.0E-6) return false;
        float xx = (float) (vx / len);
        float xy = (float) (vy / len);
        float xz = (float) (vz / len);
        // right starts as the horizontal perpendicular (-dz, 0, dx) of the unit direction; for dir
        // (1,0,0) that is (0,0,1).
        float yx = -xz, yz = xx;    // right는 수평면에 둔다
        float yl = (float) Math.sqrt(yx * yx + yz * yz);
        // A near-vertical direction has no usable horizontal perpendicular, so right falls back to
        // +X.
        if (yl < 1.0E-4f) { yx = 1; yz = 0; } else { yx /= yl; yz /= yl; }
        // up = right × dir, unit length because both are unit and orthogonal (nearly so in the
        // vertical fallback); for dir (1,0,0) it is (0,1,0).
        float zx = -yz * xy, zy = yz * xx - yx * xz, zz = yx * xy;
        out[0] = xx; out[1] = xy; out[2] = xz;
        out[3] = zx; out[4] = zy; out[5] = zz;   // col1 = up
        out[6] = yx; out[7] = 0;  out[8] = yz;   // col2 = right
        return true;
    }

    /** null = 모델 베이크 실패 — 캐시되지 않아 매 프레임 재시도한다. */
    private static float @Nullable [] quads;

    /**
     * Returns the cached array if present. Otherwise it bakes the arrow layer, walks every cube
     * polygon with its accumulated pose and flattens the kept quads into one array of 32 floats
     * each.
     */
    private static float @Nullable [] bake() {
        if (quads != null) return quads;
        ModelPart root;
        try {
            root = Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.ARROW);
        } catch (RuntimeException e) {
            return null;
        }
        List<float[]> out = new ArrayList<>();
        root.visit(new PoseStack(), (pose, path, idx, cube) -> {
            for (ModelPart.Polygon poly : cube.polygons) {
                ModelPart.Vertex[] v = poly.vertices();
                float[] q = new float[32]; // 4 × {x,y,z,u,v,nx,ny,nz} pose 변환 후
                // Normals go through the pose's normal matrix and positions through its pose
                // matrix, so nested part transforms are baked into the stored data.
                Vector3f n = pose.transformNormal(new Vector3f(poly.normal()), new Vector3f());
                Vector3f e1 = new Vector3f(), e2 = new Vector3f();
                // Each polygon is read as four vertices; e1 and e2 are the edges from vertex 0 to
                // vertices 1 and 3, used by the area test below.
                for (int i = 0; i < 4; i++) {
                    Vector3f w = pose.pose().transformPosition(
                            v[i].worldX(), v[i].worldY(), v[i].worldZ(), new Vector3f());
                    // q[0..2] already holds vertex 0 here because it was written on the first
                    // pass.
                    if (i == 1) e1.set(w).sub(q[0], q[1], q[2]);
                    if (i == 3) e2.set(w).sub(q[0], q[1], q[2]);
                    int o = i * 8;
                    q[o] = w.x; q[o + 1] = w.y; q[o + 2] = w.z;
                    q[o + 3] = v[i].u(); q[o + 4] = v[i].v();
                    q[o + 5] = n.x; q[o + 6] = n.y; q[o + 7] = n.z;
                }
                // 면적이 거의 0인 퇴화 면은 버린다
                if (e1.cross(e2).lengthSquared() > 1.0E-10f) {
                    out.add(q);
                }
            }
        });
        // Flattening lets emit stride through one array at 8 floats per vertex without per-quad
        // objects.
        float[] arr = new float[out.size() * 32];
        for (int i = 0; i < out.size(); i++) System.arraycopy(out.get(i), 0, arr, i * 32, 32);
        quads = arr;
        return arr;
    }

    /**
     * The next collect() rebakes from the current entity models.
     */
    static void reset() { quads = null; }

    static void submit(ClientLevel level, PoseStack pose, SubmitNodeCollector out,
                       Vec3 cam, Frustum frustum, float partial) {
        // Returns before starting the timer, so frames with no arrows record no CPU time.
        if (SquadStore.ARROWS.isEmpty()) return;
        long t0 = System.nanoTime();
        try {
            collect(level, pose, out, cam, frustum, partial);
        } finally {
            // Runs in finally, so the elapsed time is recorded even if collecting throws.
            FxGpuTimer.cpu("mass.arrows", System.nanoTime() - t0);
        }
    }

    private static void collect(ClientLevel level, PoseStack pose, SubmitNodeCollector out,
                                Vec3 cam, Frustum frustum, float partial) {
        float[] model = bake();
        // An empty model, where every face was discarded, also draws nothing.
        if (model == null || model.length == 0) return;
        List<float[]> shots = new ArrayList<>();
        for (SquadStore.Arrow a : SquadStore.ARROWS) {
            // Interpolates between the previous and current tick positions by the partial tick.
            double rx = Mth.lerp(partial, a.px, a.x);
            double ry = Mth.lerp(partial, a.py, a.y);
            double rz = Mth.lerp(partial, a.pz, a.z);
            // 화살마다 frustum 컬링 — 화살을 덮는 AABB(반폭 0.5).
            AABB aabb = new AABB(rx - 0.5, ry - 0.5, rz - 0.5,
                    rx + 0.5, ry + 0.5, rz + 0.5);
            if (!frustum.isVisible(aabb)) continue;
            float[] s = new float[13]; // 0..8 m3x3 · 9..11 org(=pos+AHEAD·c0) · 12 light
            // The direction tilts down by 0.05 per tick of partial; partial 0.5 lowers vy by
            // 0.025. A zero velocity has no frame, so the arrow is skipped.
            if (!frame(a.vx, a.vy - 0.05 * partial, a.vz, s)) continue;
            // The origin is camera-relative and pushed AHEAD blocks along the direction; dir
            // (1,0,0) adds 0.6 to x.
            s[9]  = (float)(rx - cam.x) + s[0] * AHEAD;
            s[10] = (float)(ry - cam.y) + s[1] * AHEAD;
            s[11] = (float)(rz - cam.z) + s[2] * AHEAD;
            // Light is sampled once, at the block containing the arrow, and stored as a float for
            // emit to cast back.
            s[12] = LightCoordsUtil.getLightCoords(level, BlockPos.containing(rx, ry, rz));
            shots.add(s);
        }
        if (shots.isEmpty()) return;
        // Every visible arrow shares this one render type and one submission, and each shot
        // replays the full baked model.
        RenderType type = RenderTypes.entityCutoutCull(TEXTURE);
        out.submitCustomGeometry(pose, type, (p, vc) -> {
            for (float[] s : shots) emit(p, vc, model, s);
        });
    }

    /** 미리 구운 quad로부터 화살 하나의 정점을 내보낸다. 광량은 화살 위치
     *  한 곳의 값을 쓴다. */
    private static void emit(PoseStack.Pose p, VertexConsumer vc, float[] q, float[] s) {
        // Casts the float slot back to the packed light int used for every vertex of this arrow.
        int l = (int) s[12];
        for (int i = 0; i < q.length; i += 8) {
            float vx = q[i], vy = q[i + 1], vz = q[i + 2];
            float nx = q[i + 5], ny = q[i + 6], nz = q[i + 7];
            // Model-space x, y and z map onto dir, up and right, then the origin is added; a model
            // point at x=1 lands one block along the direction from the origin.
            float wx = s[9] + vx * s[0] + vy * s[3] + vz * s[6];
            float wy = s[10] + vx * s[1] + vy * s[4] + vz * s[7];
            float wz = s[11] + vx * s[2] + vy * s[5] + vz * s[8];
            // Normals get the same rotation without translation. Colour is opaque white and the
            // overlay is off.
            vc.addVertex(p, wx, wy, wz)
                    .setColor(0xFFFFFFFF)
                    .setUv(q[i + 3], q[i + 4])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(l)
                    .setNormal(p, nx * s[0] + ny * s[3] + nz * s[6], nx * s[1] + ny * s[4] + nz * s[7], nx * s[2] + ny * s[5] + nz * s[8]);
        }
    }
}
