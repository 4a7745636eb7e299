package com.syrobex.murimcraft.client.war.mass;

import com.mojang.blaze3d.vertex.PoseStack;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.fx.render.FxGpuTimer;
import com.syrobex.murimcraft.client.gui.GuiConfig;
import com.syrobex.murimcraft.client.village.NpcRenderer;
import com.syrobex.murimcraft.war.mass.WarPuppet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.jspecify.annotations.Nullable;

/**
 * Renders every mass figure from the client store - never an {@code Entity}.
 *
 * <p>The collector is timed through {@link FxGpuTimer}. {@link MassPipeline#path} selects the
 * draw path: {@code OFF} submits only the volley arrows, {@code INSTANCED} hands figures to
 * {@link MassPipeline}, and otherwise every figure goes through
 * {@code NpcRenderer.submitFigure}.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class MassFigureRenderer {

	/** Debug paint on every puppet when set - must stay off by default. */
	private static final boolean TINT = Boolean.getBoolean("murim.massTint");
	private static final int PUPPET_TINT = 0xFFFF7070;

	/** Loose puppets each keep one figure to pose into every frame. */
	private static final Map<Entity, NpcRenderer.Figure> LOOSE = new WeakHashMap<>();

	private static long logged;
	/** Figures actually submitted this frame. */
	private static int drawn;
	/** Figures dropped by frustum culling this frame. */
	private static int culled;
	/** Figures carrying a real puppet this frame. */
	private static int puppets;
	/** Whether this frame used the instanced path. */
	private static boolean instanced;

	/**
	 * In mixed mode, a fully faded-in squad that fits the cap and lies within this distance
	 * of the camera is drawn through {@code NpcRenderer} instead of the instanced pipeline.
	 */
	private static final double PACK_NEAR = 48.0;
	/** {@link Frustum#cubeInFrustum} result for a box wholly inside the frustum. */
	private static final int INSIDE = -2;

	/** One squad to draw this frame, with its squared horizontal distance to the camera. */
	private record Entry(SquadStore.UnitView unit, SquadStore.SquadView squad, double d2) {}

	private MassFigureRenderer() {}

	@SubscribeEvent
	static void submit(SubmitCustomGeometryEvent event) {
		NpcRenderer<?> r = NpcRenderer.war();
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (r == null || level == null) return;
		// Skip all work, including the timer and the status log, when there is nothing at all to
		// draw.
		if (SquadStore.UNITS.isEmpty() && SquadStore.LOOSE_PUPPETS.isEmpty()
				&& SquadStore.CORPSES.isEmpty() && SquadStore.ARROWS.isEmpty()) return;

		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
		Vec3 cam = camera.pos;
		Frustum frustum = camera.cullFrustum;
		PoseStack pose = event.getPoseStack();
		SubmitNodeCollector out = event.getSubmitNodeCollector();
		long time = level.getGameTime();

		long t0 = System.nanoTime();

		puppets = 0;
		culled = 0;
		drawn = 0;
		MassPipeline.Path path = MassPipeline.path();
		// Return here so the off path neither collects figures nor logs anything.
		if (path == MassPipeline.Path.OFF) {
			arrows(level, pose, out, cam, frustum, partial);
			return;
		}
		instanced = path == MassPipeline.Path.INSTANCED;
		boolean mix = instanced && MassPipeline.packMix();

		if (instanced) MassPipeline.begin();

		double now = time + partial;

		List<Entry> order = new ArrayList<>();
		for (SquadStore.UnitView u : SquadStore.UNITS.values())
			for (SquadStore.SquadView sq : u.squads.values())
				if (!sq.figs.isEmpty() && (instanced ? sq.fade(time, partial) > 0f : sq.visible)) {
					SquadStore.Fig first = sq.figs.get(0);
					// Distance comes from the first figure only and ignores height; it is used
					// just for near-first ordering.
					order.add(new Entry(u, sq, Mth.square(first.x - cam.x) + Mth.square(first.z - cam.z)));
				}
		// Nearest first, so the figure cap is spent on the squads closest to the camera.
		order.sort(Comparator.comparingDouble(Entry::d2));

		// Only the pure instanced path is uncapped; mixed and vanilla paths are held to the
		// configured figure count.
		int cap = instanced && !mix ? Integer.MAX_VALUE
				: GuiConfig.get(GuiConfig.MASS_FIGURES);
		int budget = 0;
		double nearD2 = -1;
		for (Entry e : order) {
			SquadStore.SquadView sq = e.squad;
			float fade = instanced ? sq.fade(time, partial) : 1f;
			boolean fits = budget + sq.figs.size() <= cap;
			// A squad that fits the cap (or any squad in mixed mode) draws every figure;
			// otherwise only its first few and its puppets.
			boolean whole = fits || mix;
			// Nearest squads in mixed mode go through NpcRenderer, the rest through the pipeline.
			boolean vanilla = !instanced || (mix && fits && fade >= 1f && e.d2 < PACK_NEAR * PACK_NEAR);
			// Because squads arrive near-first, this ends up holding the farthest vanilla squad's
			// distance; it is the corpse cut-off below.
			if (mix && vanilla) nearD2 = e.d2;
			int inFrustum = squadInFrustum(sq, frustum);
			// A culled squad still spends its budget, so farther squads cannot take its share of
			// the cap.
			if (inFrustum >= 0) { culled += sq.figs.size(); budget += sq.figs.size(); continue; }
			for (int k = 0; k < sq.figs.size(); k++) {
				SquadStore.Fig f = sq.figs.get(k);
				if (!f.placed) continue;
				// An over-budget squad keeps its first 12 slots and any puppets.
				if (!(whole || k < 12 || f.puppet != null)) continue;
				NpcRenderer.Figure look = f.look; // live buffer - consume this call, never store it
				FigurePose.pose(look, f, partial, e.unit, sq.type, sq.key, k, time);
				look.sect = e.unit.sect;
				look.tint = -1;
				look.hurt = f.hurtTicks > 0;

				boolean puppet = false;
				// A removed puppet falls back to its procedural slot pose.
				if (f.puppet instanceof LivingEntity p && !p.isRemoved()) {
					// a live puppet's own transform overrides the procedural slot
					look.x = Mth.lerp(partial, p.xOld, p.getX());
					look.y = Mth.lerp(partial, p.yOld, p.getY());
					look.z = Mth.lerp(partial, p.zOld, p.getZ());
					look.bodyRot = Mth.rotLerp(partial, p.yBodyRotO, p.yBodyRot);
					look.hurt = p.hurtTime > 0;
					puppet = true;
					float reflex = p.getSwingAnimation(partial);
					if (reflex > 0f) { // the puppet's own swing beats the procedural guard
						look.swing = Math.max(look.swing, reflex);
						look.armed = true;
					}
					if (TINT) look.tint = PUPPET_TINT;
					puppets++;
				}
				budget++;
				// Puppets always draw at full fade, and in mixed mode go vanilla so they match the
				// loose puppets.
				draw(r, level, look, cam, frustum, pose, out, camera,
						puppet ? 1f : fade, vanilla || (mix && puppet), f.cache, inFrustum == INSIDE,
						time, now);
			}
		}
		for (Entity e : SquadStore.LOOSE_PUPPETS) {
			if (!(e instanceof WarPuppet v) || v.isRemoved()) continue;
			// Weak keys let a figure go once its entity is no longer referenced.
			NpcRenderer.Figure look = LOOSE.computeIfAbsent(e, (entity) -> new NpcRenderer.Figure());
			look.x = Mth.lerp(partial, v.xOld, v.getX());
			look.y = Mth.lerp(partial, v.yOld, v.getY());
			look.z = Mth.lerp(partial, v.zOld, v.getZ());
			look.bodyRot = Mth.rotLerp(partial, v.yBodyRotO, v.yBodyRot);
			look.walkPos = v.walkAnimation.position(partial);
			look.walkSpeed = v.walkAnimation.speed(partial);
			look.ageInTicks = v.tickCount + partial;
			look.deathTime = v.deathTime > 0 ? v.deathTime + partial : 0f;
			look.hurt = v.hurtTime > 0;
			look.swing = v.getSwingAnimation(partial);
			look.armed = look.swing > 0f;
			look.sect = v.sect();
			look.item = v.getMainHandItem();
			// The debug tint marks every puppet so it stands out.
			look.tint = TINT ? PUPPET_TINT : -1;
			look.crouch = 0f;
			look.lean = 0f;
			look.arms = 0;
			puppets++;
			draw(r, level, look, cam, frustum, pose, out, camera, 1f, mix, null, false, time, now);
		}

		for (SquadStore.Corpse c : SquadStore.CORPSES) {
			NpcRenderer.Figure look = c.fig.look;
			look.x = Mth.lerp(partial, c.fig.px, c.fig.x);
			look.y = Mth.lerp(partial, c.fig.py, c.fig.y);
			look.z = Mth.lerp(partial, c.fig.pz, c.fig.z);
			look.bodyRot = c.fig.yaw;
			look.walkSpeed = 0f;
			look.swing = 0f;
			// The death animation is held at tick 20, its final frame.
			look.deathTime = Math.min(20f, c.age + partial);
			look.hurt = true;
			look.crouch = 0f;
			look.lean = 0f;
			// In mixed mode a corpse no farther than the farthest vanilla squad is drawn vanilla too.
			boolean near = mix && Mth.square(look.x - cam.x) + Mth.square(look.z - cam.z) <= nearD2;
			draw(r, level, look, cam, frustum, pose, out, camera, 1f, near, c.fig.cache, false, time, now);
		}

		arrows(level, pose, out, cam, frustum, partial);
		// collector CPU time only
		FxGpuTimer.cpu(instanced ? "mass.collect" : "mass.submit", System.nanoTime() - t0);

		// Rate-limited status line, skipped while nothing was accepted.
		if (time - logged >= 200 && drawn + culled > 0) {
			logged = time;
			Murimcraft.LOGGER.info(
					"MURIM_MASS client units={} figures={} drawn={} culled={} puppets={} cap={} path={} fps={}",
					SquadStore.units(), SquadStore.figures(), drawn, culled, puppets,
					instanced && !mix ? "none" : cap, mix ? "MIX" : path, mc.getFps());
		}
	}

	/**
	 * Culls a whole squad against the frustum by the bounds of its placed figures. A squad
	 * with a live puppet is never culled as a whole, since the puppet can stand away from
	 * its slot.
	 *
	 * @return a {@link Frustum#cubeInFrustum} code, or -1 when each figure must be tested itself
	 */
	private static int squadInFrustum(SquadStore.SquadView sq, Frustum frustum) {
		// Starts as an inverted box so that x0 > x1 afterward means no figure was placed.
		double x0 = Double.MAX_VALUE, y0 = x0, z0 = x0, x1 = -Double.MAX_VALUE, y1 = x1, z1 = x1;
		for (SquadStore.Fig f : sq.figs) {
			if (!f.placed) continue;
			if (f.puppet != null) return -1;
			// Both the previous and current positions are covered, so interpolated figures stay
			// inside the box.
			x0 = Math.min(x0, Math.min(f.x, f.px)); x1 = Math.max(x1, Math.max(f.x, f.px));
			y0 = Math.min(y0, Math.min(f.y, f.py)); y1 = Math.max(y1, Math.max(f.y, f.py));
			z0 = Math.min(z0, Math.min(f.z, f.pz)); z1 = Math.max(z1, Math.max(f.z, f.pz));
		}
		if (x0 > x1) return -1; // nothing placed yet
		// Padded one block sideways, two down and three up to cover the figure's body height.
		return frustum.cubeInFrustum(new BoundingBox(Mth.floor(x0) - 1, Mth.floor(y0) - 2,
				Mth.floor(z0) - 1, Mth.floor(x1) + 1, Mth.floor(y1) + 3, Mth.floor(z1) + 1));
	}

	/**
	 * Submits one posed figure through the culling gate. {@code look.light} is written here
	 * and consumed in the same call. {@code vanilla} routes through
	 * {@link NpcRenderer#submitFigure}; otherwise an instanced frame hands the figure to
	 * {@link MassPipeline#add} with its {@code fade}.
	 */
	private static void draw(NpcRenderer<?> r, ClientLevel level, NpcRenderer.Figure look, Vec3 cam,
			Frustum frustum, PoseStack pose, SubmitNodeCollector out, CameraRenderState camera,
			float fade, boolean vanilla, @Nullable FigureCache cache, boolean onScreen,
			long time, double now) {
		// `onScreen` means the whole squad was already found inside the frustum.
		if (!onScreen && !frustum.isVisible(new AABB(look.x - 0.5, look.y, look.z - 0.5,
				look.x + 0.5, look.y + 2, look.z + 0.5))) {
			culled++;
			return;
		}
		look.light = light(level, look, cache, time);
		if (instanced && !vanilla) MassPipeline.add(look, look.x - cam.x, look.y - cam.y, look.z - cam.z,
				fade, cache, now);
		else r.submitFigure(look, look.x - cam.x, look.y - cam.y, look.z - cam.z,
				pose, out, camera);
		drawn++;
	}

	/**
	 * The figure's packed light at its feet. With a cache it is re-sampled only when the
	 * figure moves to another block, the sample is 20 ticks old, or time went backward; a
	 * cache-less figure samples every call.
	 */
	private static int light(ClientLevel level, NpcRenderer.Figure look, @Nullable FigureCache c, long time) {
		long at = BlockPos.asLong(Mth.floor(look.x), Mth.floor(look.y + 0.2), Mth.floor(look.z));
		if (c == null) return LightCoordsUtil.getLightCoords(level, BlockPos.of(at));
		// A time below lightAt means the world clock went backward, so the stored sample cannot be
		// trusted.
		if (at != c.lightPos || time - c.lightAt >= 20L || time < c.lightAt) {
			c.light = LightCoordsUtil.getLightCoords(level, BlockPos.of(at));
			c.lightPos = at;
			c.lightAt = time;
		}
		return c.light;
	}

	/** Submits the volley arrows through {@link VolleyArrows}. */
	private static void arrows(ClientLevel level, PoseStack pose, SubmitNodeCollector out,
			Vec3 cam, Frustum frustum, float partial) {
		VolleyArrows.submit(level, pose, out, cam, frustum, partial);
	}

	/** Figures submitted this frame. */
	public static int drawn() { return drawn; }
}
