package com.syrobex.murimcraft.client.fx.render;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.syrobex.murimcraft.aftermath.AftermathDecal;
import com.syrobex.murimcraft.data.Aftermath;
import com.syrobex.murimcraft.fx.EffectsQuality;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Rendered Aftermath, drawn as floor decals laid flat on the top faces of the blocks they cover.
 *
 * <p>Two decks are kept: decals received from the server, and scorch marks laid on the client.
 * Each block column is drawn on its collision shape's real top (max-Y), not the cell top, and
 * columns whose shape is empty are skipped.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class FxDecals
{
	static final int MAX = 64;
	static final double VIEW = 96.0;
	private FxDecals() {}

	/** Decals received from the server, capped at {@link #MAX}. */
	private static final Deque<Decal> decals = new ArrayDeque<>();
	/** Scorch marks laid on the client, capped by the effects quality. Kept apart from the server deck. */
	private static final Deque<Decal> scorches = new ArrayDeque<>();
	/** Reused vertex storage and per-decal uniform storage, created on the first draw. */
	private static @Nullable ByteBufferBuilder bytes;
	private static @Nullable DynamicGpuDataStorageMapped<Params> uniforms;

	@SubscribeEvent
	static void registerHandler(RegisterClientPayloadHandlersEvent event)
	{
		event.register(AftermathDecal.TYPE, (AftermathDecal d, IPayloadContext ctx) -> {
			ClientLevel level = Minecraft.getInstance().level;
			// A decal that arrives with no level loaded is dropped.
			if (level == null) return;
			// When the deck is full, the oldest decal is evicted.
			if (decals.size() >= MAX) decals.removeFirst();
			decals.addLast(new Decal(d, level.getGameTime()));
		});
	}

	/** Drops every decal from both decks. */
	public static void clear()
	{
		decals.clear();
		scorches.clear();
	}

	/** Clears both decks on leaving a world. */
	@SubscribeEvent
	static void onLogout(ClientPlayerNetworkEvent.LoggingOut event)
	{
		decals.clear();
		scorches.clear();
	}

	/**
	 * Lays a scorch mark around {@code at} without a packet: collects the exposed top surfaces within
	 * the radius and queues them on the scorch deck.
	 */
	static void scorch(ClientLevel level, Vec3 at, float radius, long seed)
	{
		var q = EffectsQuality.current();
		int scorchCap = q.scorchMarks();
		// A zero cap turns scorches off; tiny radii lay nothing.
		if (scorchCap <= 0 || radius <= 0.1f) return;
		List<Long> surface = new ArrayList<>();
		int r = (int) Math.ceil(radius);
		// The top row is the block at or nearest the origin's height, rounded from y + 0.5.
		int bx = Mth.floor(at.x), bz = Mth.floor(at.z), top = Mth.floor(at.y + 0.5);
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(), up = new BlockPos.MutableBlockPos();
		for (int dx = -r; dx <= r; dx++)
		for (int dz = -r; dz <= r; dz++)
		{
			// Cells are tested by their centre offset against the radius plus one block of margin.
			// With radius 2 (r = 3, limit 9), dx=2, dz=0 gives 6.25 and is kept, while dx=3, dz=0
			// gives 12.25 and is skipped.
			if ((dx + 0.5) * (dx + 0.5) + (dz + 0.5) * (dz + 0.5) > (radius + 1f) * (radius + 1f)) continue;
			// Scans at most three blocks downward and takes the first solid block whose top is not
			// covered; a column with none adds nothing.
			for (int y = top; y >= top - 2; y--)
			{
				m.set(bx + dx, y, bz + dz);
				up.setWithOffset(m, 0, 1, 0);
				if (level.getBlockState(m).isAir() || level.getBlockState(up).isFaceSturdy(level, up, Direction.DOWN)) continue;
				surface.add(m.asLong());
				break;
			}
		}
		if (surface.isEmpty()) return;
		while (scorches.size() >= scorchCap) scorches.removeFirst();
		scorches.addLast(new Decal(new AftermathDecal(Aftermath.Trace.SCORCH, at, 0f, 1f, 0f, radius, radius, seed,
			q.scorchTicks(), surface), level.getGameTime()));
	}

	public static int count()
	{
		return decals.size();
	}

	/**
	 * Decals are real geometry drawn on the blocks, so they go through the level transform and are
	 * depth-tested against the world.
	 */
	static void render(ClientLevel level, Vec3 cam, Matrix4fc modelView, float partial)
	{
		long now = level.getGameTime();
		// Drop expired decals from both decks.
		decals.removeIf(d -> now - d.born >= d.d.ticks());
		scorches.removeIf(d -> now - d.born >= d.d.ticks());
		// Enforce the current quality tier's scorch count every frame, not only on insert.
		int scorchCap = EffectsQuality.current().scorchMarks();
		while (scorches.size() > scorchCap) scorches.removeFirst();
		if (decals.isEmpty() && scorches.isEmpty()) return;

		if (bytes == null) bytes = new ByteBufferBuilder(65536);
		if (uniforms == null) uniforms = new DynamicGpuDataStorageMapped<>("murimcraft decals", Params.SIZE, 128, 16);
		// The uniform storage is advanced once per frame before this frame's writes.
		uniforms.endFrame();

		var b = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

		// Per-decal ranges so each one draws with its own params.
		List<int[]> ranges = new ArrayList<>();        // {firstVertex, quads}
		List<GpuBufferSlice> styles = new ArrayList<>();
		int vertices = 0;
		BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();
		// Server decals first, then scorches; isLocal marks the client-laid scorch deck.
		List<Decal> all = new ArrayList<>(decals);
		all.addAll(scorches);
		for (int di = 0; di < all.size(); di++)
		{
			var dc = all.get(di);
			AftermathDecal d = dc.d;
			// Scorches are appended after the server decals, so any index at or past the server
			// deck's size belongs to a client-laid scorch.
			boolean isLocal = di >= decals.size();
			// Skip decals farther than VIEW blocks from the camera.
			if (d.origin().distanceToSqr(cam) > VIEW * VIEW) continue;
			// Unit direction in XZ, falling back to +Z when degenerate.
			float az = d.dirX();
			float ay = d.dirZ();
			float ah = (float) Math.hypot(az, ay);
			if (ah < 1.0e-4f) { az = 0f; ay = 1f; } else { az /= ah; ay /= ah; }
			int first = vertices;
			for (Long l : d.surface())
			{
				long packed = l;
				BlockPos pos = BlockPos.of(packed);
				BlockState s = level.getBlockState(pos);
				above.setWithOffset(pos, 0, 1, 0);
				// The world may have changed since the surface was collected, so the air and
				// covered-top test is repeated at draw time.
				if (s.isAir() || level.getBlockState(above).isFaceSturdy(level, above, Direction.DOWN)) continue;
				VoxelShape shape = s.getShape(level, pos);
				if (shape.isEmpty()) continue;   // no exposed top to stand on
				// Lay on the shape's real top, not the cell's, lifted slightly against z-fighting.
				float y = (float) (pos.getY() + shape.max(Direction.Axis.Y) - cam.y) + 0.002F;
				// Sample the light in the air above the floor so the decal follows the world's lighting.
				float light = 0.25f + 0.75f * level.getMaxLocalRawBrightness(above) / 15f;
				for (int c = 0; c < 4; c++)
				{
					// Corners go (0,0), (1,0), (1,1), (0,1) around the block top, a fixed winding
					// for each quad.
					int cx = pos.getX() + (c == 1 || c == 2 ? 1 : 0);
					int cz = pos.getZ() + (c >= 2 ? 1 : 0);
					// Texture coordinates: offset from the origin along the direction and across it.
					double bodx = cx - d.origin().x, bodz = cz - d.origin().z;
					// These rotate the offset into the decal's frame. With direction (0,1), along
					// equals the Z offset and side equals the negated X offset.
					float afx = (float) (bodx * az + bodz * ay);   // along the direction
					float afy = (float) (-bodx * ay + bodz * az);  // transverse (side)
					b.addVertex((float) (cx - cam.x), y, (float) (cz - cam.z))
						.setUv(afx, afy)
						.setColor(light, light, light, 1.0F);
					vertices++;
				}
			}
			// A decal that laid no quads adds no params and no range, so styles and ranges stay
			// paired index for index.
			if (vertices == first) continue;   // nothing laid
			int quads = (vertices - first) / 4;
			// Age is in ticks, with the partial tick added for smooth motion between ticks.
			float age = (now - dc.born) + partial;
			float frac = age / d.ticks();
			// Local scorches start fading earlier in their life than server decals.
			float fade;
			// Local scorches fade over the last 55% of their life, server decals over the last
			// 20%.
			fade = 1f - FxMesh.smoothstep(isLocal ? 0.45f : 0.8f, 1f, frac);
			// Twenty ticks is one second at the normal tick rate.
			float flare = 1f - FxMesh.smoothstep(0f, 20f, age);   // bright during the first second
			styles.add(uniforms.writeData(new Params(
				// shape: length, width, radius, trace
				new Vector4f(d.length(), d.width(), d.radius(), d.trace().ordinal()),
				// time: age in seconds, fade, flare, seed phase
				new Vector4f(age / 20f, fade, flare, (d.seed() & 0xFFFFL) / 65536f))));
			ranges.add(new int[] {first, quads});
		}
		try (MeshData data = b.build())
		{
			// The build yields no mesh when no vertex was added.
			if (data == null || ranges.isEmpty()) return;
			draw(data, ranges, styles, modelView);
		}
	}

	/** Per decal: the shape as one vec4 and the timing as another. */
	private record Params(Vector4f shape, Vector4f time) implements DynamicGpuDataStorage.DynamicGpuData
	{
		/**
		 * Two std140 vec4s take 32 bytes.
		 */
		static final int SIZE = new Std140SizeCalculator().putVec4().putVec4().get();
		@Override public void write(ByteBuffer buffer)
		{
			Std140Builder.intoBuffer(buffer).putVec4(shape).putVec4(time);
		}
	}

	private static void draw(MeshData data, List<int[]> ranges, List<GpuBufferSlice> styles, Matrix4fc modelView)
	{
		RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		GpuBuffer vertices = ImmediateUpload.vertices(DefaultVertexFormat.POSITION_TEX_COLOR, data.vertexBuffer());
		var indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
		int maxQ = ranges.stream().mapToInt(r -> r[1]).max().orElse(0);
		// Quads are indexed as two triangles, so 6 indices each; the buffer is sized for the
		// largest single range, e.g. 10 quads need 60 indices.
		GpuBuffer indexBuffer = indices.getBuffer(maxQ * 6);
		// Vertices are camera-relative; the given model-view is used with no model offset.
		GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(
			new DynamicGpuData.Transform(modelView, new Vector4f(1f, 1f, 1f, 1f), new Vector3f(), new Matrix4f()));

		// Drawn into the main target with its depth attached.
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
			() -> "murimcraft decals", main.getColorTextureView(), Optional.empty(),
			main.getDepthTextureView(), OptionalDouble.empty()))
		{
			RenderSystem.bindDefaultUniforms(pass);
			pass.setUniform("DynamicTransforms", transform);
			pass.setVertexBuffer(0, vertices.slice());
			pass.setIndexBuffer(indexBuffer, indices.type());
			pass.setPipeline(RenderSystem.getCompiledPipeline(FxPipelines.DECAL));
			for (int i = 0; i < ranges.size(); i++)
			{
				pass.setUniform("DecalParams", styles.get(i));   // this decal's params
				// Each decal draws its own quads with its first vertex as the base vertex, so one
				// shared sequential index buffer serves every range.
				pass.drawIndexed(ranges.get(i)[1] * 6, 1, 0, ranges.get(i)[0], 0);
			}
		}
	}

	private record Decal(AftermathDecal d, long born) { }
}
