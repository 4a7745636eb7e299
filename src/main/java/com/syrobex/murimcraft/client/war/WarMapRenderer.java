package com.syrobex.murimcraft.client.war;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.CaptureHook;
import com.syrobex.murimcraft.client.feel.FeelConfig;
import com.syrobex.murimcraft.client.map.MapUi;
import com.syrobex.murimcraft.client.map.SurveyClient;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.map.SurfaceClass;
import com.syrobex.murimcraft.war.EnemySightings;
import com.syrobex.murimcraft.war.PlaceText;
import com.syrobex.murimcraft.war.SectMates;
import com.syrobex.murimcraft.war.WarIntelSync;
import com.syrobex.murimcraft.war.WarMapLens;
import com.syrobex.murimcraft.war.WarMapTableBlock;
import com.syrobex.murimcraft.war.WarMapTableBlockEntity;
import com.syrobex.murimcraft.war.WarRouteOptions;
import com.syrobex.murimcraft.war.WarSurface;
import com.syrobex.murimcraft.war.WarTableOrder;
import com.syrobex.murimcraft.war.WarTableView;
import com.syrobex.murimcraft.war.WarToken;
import com.syrobex.murimcraft.war.route.Pt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The 3D war map on the 4x8 map table: the surveyed terrain as voxels tinted by territory, and on
 * it the seats, armies, battles, caravans, spies, routes, sect mates and sightings, with standing
 * cards that name them and a legend plate.
 */
public final class WarMapRenderer implements BlockEntityRenderer<WarMapTableBlockEntity, WarMapRenderer.State> {
	private static final Identifier WHITE = Identifier.fromNamespaceAndPath("murimcraft", "textures/block/war_table_white.png");
	private static final Identifier WOOD = Identifier.withDefaultNamespace("textures/block/dark_oak_planks.png");

	/** The picture's board size in blocks: 4 across, 8 along. The detail level drives the voxel count, not this. */
	private static final float W = 4f;
	private static final float L = 8f;
	/** The dark rim around the board, in blocks (2 pixels). */
	static final float FRAME = 0.125f;
	/** Height of the rim step, in blocks. */
	static final float RIM_Y = 0.25f;
	/** Where the terrain's sea level stands: just below the rim. */
	static final float SEA_Y = 0.215f;
	/** How far the ground sits above the block top. */
	static final float BOARD_Y = 0.02f;
	/** Voxel heights are drawn at this multiple of the board scale. */
	public static final float HEIGHT_SCALE = 1f;
	/** Cards and the legend are hidden beyond this many blocks. */
	private static final double CARD_DISTANCE = 16d;
	/** Cubes march at this many board units per second at most. */
	private static final float MARCH_SPEED = 0.45f;
	/** Packed full-bright light for glowing markers and card text. */
	private static final int FULL_BRIGHT = 0xF000F0;

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(WarMapTableBlockEntity blockEntity, State state, float partialTicks,
			Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
		BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTicks, cameraPosition, breakProgress);
		state.facing = blockEntity.getBlockState().getValue(WarMapTableBlock.FACING);
		if (blockEntity.getLevel() == null) {
			return;
		}
		// Only a fully assembled table draws anything.
		state.whole = WarMapTableBlock.whole(blockEntity.getLevel(), blockEntity.getBlockPos(), blockEntity.getBlockState());
		// The brightest light above the four corner parts; the terrain is lit with it.
		int light = state.lightCoords;
		BlockPos origin = blockEntity.getBlockPos();
		// W is 4, so px takes only 0 and 3, and with pz at 0 and 7 the loop visits just the four
		// corner parts of the 4x8 table.
		for (int px = 0; px < W; px += 3) {
			for (int pz = 0; pz < L; pz += 7) {
				BlockPos above = WarMapTableBlock.partPos(origin, state.facing, px, pz).above();
				light = brighter(light, LightCoordsUtil.getLightCoords(blockEntity.getLevel(), above));
			}
		}
		state.lightCoords = light;
	}

	private float clock;
	private long lastNanos;

	@Override
	public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
		if (!FeelConfig.warMap3d() || !state.whole) {
			return;
		}
		long t0 = System.nanoTime();
		// The first frame has no earlier timestamp, so dt is zero. Gaps are capped at 0.1 s so a
		// stall does not make pieces and bits jump.
		float dt = lastNanos == 0L ? 0f : Math.min(0.1f, (t0 - lastNanos) / 1e9f);
		lastNanos = t0;
		clock += dt;
		View view = View.current();
		// Ask the server for the ground under this view.
		SurveyClient.want(SurveyClient.Source.TABLE,
				(int) Math.floor(view.worldX(0)), (int) Math.floor(view.worldZ(0)),
				(int) Math.ceil(view.worldX(W)), (int) Math.ceil(view.worldZ(L)));
		// The board's axes from the table's facing.
		Direction side = state.facing.getClockWise();
		WarMapMesh.Axes axes = new WarMapMesh.Axes(side.getStepX(), side.getStepZ(),
				state.facing.getStepX(), state.facing.getStepZ());
		String viewer = viewerSect();
		// The terrain is rebuilt off-thread only when the view, the detail or the data changes; every
		// marker below sits on that sampled ground.
		terrain(view, axes, viewer);
		pollMesh();
		VoxelTable.Mesh mesh = this.mesh;
		// Everything from here on is this frame's geometry.
		List<WarMapMesh.Quad> frameSolid = new ArrayList<>();
		List<WarMapMesh.Quad> frameGlow = new ArrayList<>();
		List<Card> cards = new ArrayList<>();
		frameDressing(frameGlow, axes);
		places.clear();
		if (mesh != null) {
			seats(frameSolid, frameGlow, axes, view, mesh, viewer);
			armies(frameSolid, frameGlow, cards, axes, view, mesh, viewer, dt);
			caravans(frameSolid, frameGlow, cards, axes, view, mesh, viewer);
			spies(frameGlow, cards, axes, view, mesh);
			you(frameGlow, cards, axes, view, mesh);
			routeLines(frameGlow, axes, view, mesh);
			mates(frameGlow, cards, axes, view, mesh);
			enemies(frameGlow, cards, axes, view, mesh);
			stepBits(frameGlow, frameSolid, axes, mesh, dt);
		}

		int light = state.lightCoords;
		pose.pushPose();
		pose.translate(0, 0.5, 0);
		// The voxel terrain goes through its own GPU path, lit by the room.
		if (mesh != null) {
			TableTerrainGpu.upload(mesh);
			TableTerrainGpu.request(state.blockPos, roomLight(light));
		}
		collector.submitCustomGeometry(pose, RenderTypes.entitySolid(WOOD),
				(p, buffer) -> frame(p, buffer, axes, light));
		if (!frameSolid.isEmpty()) {
			collector.submitCustomGeometry(pose, RenderTypes.entitySolid(WHITE), (p, buffer) -> {
				for (WarMapMesh.Quad q : frameSolid) {
					emit(p, buffer, q, light);
				}
			});
		}
		if (!frameGlow.isEmpty()) {
			collector.submitCustomGeometry(pose, RenderTypes.entitySolid(WHITE), (p, buffer) -> {
				for (WarMapMesh.Quad q : frameGlow) {
					emit(p, buffer, q, FULL_BRIGHT);
				}
			});
		}
		cards(pose, collector, camera, state.blockPos, axes, cards, view, mesh);
		pose.popPose();
		drums(state.blockPos, camera);
		watchNearby(state.blockPos, camera);
		if (!CaptureHook.active()) {
			return;
		}
		long frame = System.nanoTime() - t0;
		costSubmitNanos += frame;
		costMaxNanos = Math.max(costMaxNanos, frame);
		costFrames++;
		long now = Util.getMillis();
		if (costLastLog == 0L) {
			costLastLog = now;
		}
		if (now - costLastLog >= 10_000L && costFrames > 0L) {
			long gpuFrames = Math.max(1L, TableTerrainGpu.drawFrames);
			Murimcraft.LOGGER.info("MURIM_PERF war_table frames={} submit_us={} submit_max_us={} sample_max_us={} cells={} terrain_draw_us={} quads={} vertices={} trees={} voxels={} build_ms={}",
					costFrames, costSubmitNanos / 1000L / costFrames, costMaxNanos / 1000L,
					sampleMaxNanos / 1000L, WarMapClient.cells.size(), (TableTerrainGpu.drawNanos / 1000L) / gpuFrames,
					mesh == null ? 0 : mesh.quads, mesh == null ? 0 : mesh.vertices(), mesh == null ? 0 : mesh.trees,
					builtVoxels, buildNanos / 1e6);
			sampleMaxNanos = 0L;
			costMaxNanos = 0L;
			costFrames = 0L;
			costSubmitNanos = 0L;
			TableTerrainGpu.drawFrames = 0L;
			TableTerrainGpu.drawNanos = 0L;
			costLastLog = now;
		}
	}

	private long costSubmitNanos;
	private long costFrames;
	private long costLastLog;
	private long buildNanos;
	private long costMaxNanos;
	private long sampleMaxNanos;

	private static String viewerSect() {
		if (!WarMapClient.viewerOverride.isEmpty()) {
			return WarMapClient.viewerOverride;
		}
		LocalPlayer player = Minecraft.getInstance().player;
		return player == null ? "" : MurimAttachments.get(player).sect().map(Identifier::toString).orElse("");
	}

	/** The sampled columns the current mesh was built from. */
	private int[] builtSamples = new int[0];
	/** Territory tint per voxel (0 = neutral). */
	private int[] builtTint = new int[0];
	private WarMapMesh.@Nullable Axes builtAxes;
	/** The survey version AND claim/label hash the terrain was built from. */
	private int builtVersion = Integer.MIN_VALUE;
	private int builtCellsHash;
	private @Nullable List<WarTableView.Cell> hashedCells;
	private int hashedCellsValue;
	/** The voxel count the terrain was built at. */
	private int builtVoxels = -1;
	/** The view the terrain was built around: panning into unbuilt ground rebuilds rather than void. */
	private double builtSpan = -1d;
	private double builtPanX = Double.NaN;
	private double builtPanZ = Double.NaN;

	private VoxelTable.@Nullable Mesh mesh;
	private @Nullable CompletableFuture<VoxelTable.Mesh> pending;
	/** Sample diff throttle: compare the grids every ~500ms rather than every frame. */
	private long lastSampleCheck;

	private void terrain(View view, WarMapMesh.Axes axes, String viewer) {
		int voxels = FeelConfig.warMapVoxels();
		int cellsHash;
		{
			// This compares list identity, not contents. The list hash is recomputed only when a
			// new list object is published, which assumes the cell list is replaced rather than
			// changed in place.
			if (WarMapClient.cells != hashedCells) {
				hashedCells = WarMapClient.cells;
				hashedCellsValue = hashedCells.hashCode();
			}
			// The claims, the wars and the viewer's sect all feed the hash, because each one
			// changes the territory tint.
			cellsHash = hashedCellsValue * 31 + WarMapClient.wars.hashCode() * 7 + viewer.hashCode();
		}
		boolean viewChanged = voxels != builtVoxels || view.span() != builtSpan
				|| view.panX() != builtPanX || view.panZ() != builtPanZ || !axes.equals(builtAxes);
		boolean dataChanged = SurveyClient.version() != builtVersion || cellsHash != builtCellsHash;
		long now = Util.getMillis();
		// Data updates are coalesced on a 500 ms cadence; view and detail changes resample at once.
		if (!viewChanged && (!dataChanged || now - lastSampleCheck < 500L)) {
			return;
		}
		lastSampleCheck = now;
		builtVersion = SurveyClient.version();
		builtCellsHash = cellsHash;
		long s0 = System.nanoTime();
		Grid grid = sample(view, voxels, viewer);
		sampleMaxNanos = Math.max(sampleMaxNanos, System.nanoTime() - s0);
		VoxelTable.Params params = grid.params();
		int[] samples = grid.samples();
		int[] tint = grid.tint();
		// Skip only when nothing changed at all - including the painted territory.
		boolean same = !viewChanged && java.util.Arrays.equals(samples, builtSamples)
				&& java.util.Arrays.equals(tint, builtTint);
		builtVoxels = voxels;
		builtSpan = view.span();
		builtPanX = view.panX();
		builtPanZ = view.panZ();
		if (viewChanged) {
			Murimcraft.LOGGER.info(String.format(Locale.ROOT, "MURIM_REALM_TABLE centre=%.2f,%.2f span=%.2f cells",
					view.panX() + view.span() / 2d, view.panZ() + view.span() / 2d, view.span()));
		}
		// The view fields are recorded before the early return, so an unchanged grid still counts
		// as built for this view.
		builtAxes = axes;
		if (same) {
			return;
		}
		builtSamples = samples;
		builtTint = tint;
		// cancel(false) does not interrupt a build that has already started. Its result is dropped
		// because pending is replaced next.
		if (pending != null) {
			pending.cancel(false);
		}
		// Build the mesh off the render thread; the last finished mesh keeps drawing meanwhile.
		pending = CompletableFuture.supplyAsync(() -> {
			long b0 = System.nanoTime();
			VoxelTable.Mesh built = VoxelTable.build(samples, tint, params, axes);
			// This is written from the background thread and read only by the perf log.
			buildNanos = System.nanoTime() - b0;
			return built;
		}, Util.backgroundExecutor());
		// Opt-in via system property: log what other voxel sizes would cost for this view.
		if (Boolean.getBoolean("murimcraft.capture.tableStats")) {
			qualityStats(view, axes, viewer);
		}
	}

	/** The sampled ground and painted territory for one voxel-grid + view, shared by build and stats. */
	private record Grid(VoxelTable.Params params, int[] samples, int[] tint) {}

	/** Build one voxel grid for the view: sample the ground and paint the territory. Shared by build and stats. */
	private static Grid sample(View view, int voxels, String viewer) {
		float vox = 1f / voxels;
		// The rim is excluded, e.g. 16 voxels per block gives (4 - 0.25) * 16 = 60 columns and (8
		// - 0.25) * 16 = 124 rows.
		int cols = Math.round((W - 2f * FRAME) * voxels);
		int rows = Math.round((L - 2f * FRAME) * voxels);
		// For example, 144 blocks per part at 16 voxels gives 9 blocks per voxel.
		double worldPerVoxel = view.blocksPerPart() * vox;
		VoxelTable.Params params = new VoxelTable.Params(cols, rows, vox, FRAME, FRAME,
				SEA_Y, BOARD_Y, worldPerVoxel / HEIGHT_SCALE, view.worldX(FRAME), view.worldZ(FRAME), worldPerVoxel);
		int[] samples = new int[cols * rows];
		int[] tint = new int[cols * rows];
		Map<Long, WarTableView.Cell> cells = new HashMap<>();
		for (WarTableView.Cell c : WarMapClient.cells) {
			cells.put(key(c.x(), c.z()), c);
		}
		Map<String, Integer> colours = new HashMap<>();
		// Up to 3x3 sub-samples per voxel once a voxel covers more than 4 blocks.
		int sub = (int) Math.max(1, Math.min(3, Math.ceil(worldPerVoxel / 4d)));
		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < cols; i++) {
				float px = FRAME + (i + 0.5f) * vox;
				float pz = FRAME + (j + 0.5f) * vox;
				// Samples and tint share the row-major index i + j * cols.
				samples[i + j * cols] = column(view.worldX(px), view.worldZ(pz), worldPerVoxel, sub);
				tint[i + j * cols] = territory(view, cells, px, pz, vox, viewer, colours);
			}
		}
		return new Grid(params, samples, tint);
	}

	/** Measure what each candidate voxel size would cost, for the view the player is looking at. */
	private static void qualityStats(View view, WarMapMesh.Axes axes, String viewer) {
		StringBuilder line = new StringBuilder();
		for (int voxels : new int[] {8, 16, 24}) {
			Grid grid = sample(view, voxels, viewer);
			long b0 = System.nanoTime();
			VoxelTable.Mesh mesh = VoxelTable.build(grid.samples(), grid.tint(), grid.params(), axes);
			line.append(String.format(Locale.ROOT,
					" q%d: columns=%d quads=%d vertices=%d trees=%d build_ms=%.1f;",
					voxels, grid.samples().length, mesh.quads, mesh.vertices(), mesh.trees,
					(System.nanoTime() - b0) / 1e6));
		}
		Murimcraft.LOGGER.info("MURIM_PERF war_table_quality{}", line);
	}

	/** The packed survey sample (height << 8 | class) for one voxel, or -1 where nothing is surveyed. */
	private static int column(double wx, double wz, double worldPerVoxel, int sub) {
		if (sub == 1) {
			// A small voxel: one sample at its centre.
			return SurveyClient.sample((int) Math.floor(wx), (int) Math.floor(wz));
		}
		// Take the heaviest surface class among the sub-samples, average the heights of those on the
		// same side of the water line, and mark canopy when most samples have it.
		int bestCls = -1;
		int bestWeight = -1;
		int heightSum = 0;
		int heightN = 0;
		int canopy = 0;
		int seen = 0;
		int[] got = new int[sub * sub];
		for (int a = 0; a < sub; a++) {
			for (int b = 0; b < sub; b++) {
				// Sub-sample offsets are spread evenly across the voxel, e.g. sub = 2 gives -0.25
				// and +0.25 of worldPerVoxel.
				double ox = ((a + 0.5) / sub - 0.5) * worldPerVoxel;
				double oz = ((b + 0.5) / sub - 0.5) * worldPerVoxel;
				int s = SurveyClient.sample((int) Math.floor(wx + ox), (int) Math.floor(wz + oz));
				got[a * sub + b] = s;
				if (s < 0) {
					continue;
				}
				seen++;
				int cls = s & 0xff;
				if (SurfaceClass.canopy(cls)) {
					canopy++;
				}
				int w = SurfaceClass.weight(cls) * 4;
				// A strict comparison, so among equal weights the first sub-sample in scan order
				// keeps the class.
				if (w > bestWeight) {
					bestWeight = w;
					// The canopy bit 0x80 is stripped here and set again below only by majority
					// vote.
					bestCls = cls & ~0x80;
				}
			}
		}
		if (seen == 0) {
			return -1;
		}
		boolean water = SurfaceClass.water(bestCls);
		// Heights from the other side of the water line are left out, so a shore voxel is not
		// pulled halfway between seabed and land.
		for (int s : got) {
			if (s >= 0 && SurfaceClass.water(s & 0xff) == water) {
				heightSum += (s >> 8) & 0xff;
				heightN++;
			}
		}
		// Canopy needs a strict majority of the surveyed sub-samples, e.g. 5 of 9, but not 4 of 8.
		int cls = bestCls | (canopy * 2 > seen ? 0x80 : 0);
		// Height occupies bits 8-15 and the class bits 0-7. Heightless averaging cannot divide by
		// zero because of the max(1, ...).
		return ((heightSum / Math.max(1, heightN)) << 8) | cls;
	}

	/**
	 * Territory tint for one voxel: the owner's colour, faint inside a claim and strong along its
	 * border. 0 for unclaimed ground.
	 */
	private static int territory(View view, Map<Long, WarTableView.Cell> cells, float px, float pz, float vox,
			String viewer, Map<String, Integer> colours) {
		// Board parts are turned into cells and then blocks, 64 blocks per cell.
		double wx = view.cellX(px) * CELL_BLOCKS;
		double wz = view.cellZ(pz) * CELL_BLOCKS;
		WarTableView.Cell cell = claimAt(cells, wx, wz);
		if (cell == null || cell.owner().isEmpty()) {
			return 0;
		}
		int color = colours.computeIfAbsent(cell.owner(), o -> sideColor(viewer, o)) & 0xffffff;
		// The border band is about one voxel wide in blocks, so an edge voxel is always caught.
		// The 1.01 covers float rounding at the exact width.
		double band = vox * 1.01 / view.scale() * CELL_BLOCKS;
		WarSurface.Rect r = cell.claim();
		// The claim rectangle is in chunks, so its bounds are shifted by 4 to compare in blocks. A
		// side counts as an edge only where the neighbouring point has a different owner.
		boolean edge = (wx - (r.minCx() << 4)) < band && differs(cells, cell, wx - band, wz)
				|| ((r.maxCx() << 4) - wx) < band && differs(cells, cell, wx + band, wz)
				|| (wz - (r.minCz() << 4)) < band && differs(cells, cell, wx, wz - band)
				|| ((r.maxCz() << 4) - wz) < band && differs(cells, cell, wx, wz + band);
		if (edge) {
			// A border reads as a border: strong at the edge, red where it is contested.
			return cell.contested() ? 0xc0d8332c : ((0xa0 << 24) | color);
		}
		return (0x2a << 24) | color;
	}

	/** The claim covering this exact point, if any, searching up to four cells around. */
	private static WarTableView.Cell claimAt(Map<Long, WarTableView.Cell> cells, double wx, double wz) {
		int bx = (int) Math.floor(wx);
		int bz = (int) Math.floor(wz);
		int ix = WarSurface.cellOf(bx);
		int iz = WarSurface.cellOf(bz);
		int chunkX = bx >> 4;
		int chunkZ = bz >> 4;
		WarTableView.Cell own = cells.get(key(ix, iz));
		if (own != null && own.claim().contains(chunkX, chunkZ)) {
			return own;
		}
		// A claim may reach well beyond its own cell.
		for (int dx = -4; dx <= 4; dx++) {
			for (int dz = -4; dz <= 4; dz++) {
				if (dx != 0 || dz != 0) {
					WarTableView.Cell other = cells.get(key(ix + dx, iz + dz));
					if (other != null && other.claim().contains(chunkX, chunkZ)) {
						return other;
					}
				}
			}
		}
		return null;
	}

	/** Whether a different owner (or no owner) holds the point - for drawing a border only at an edge. */
	private static boolean differs(Map<Long, WarTableView.Cell> cells, WarTableView.Cell cell, double wx, double wz) {
		WarTableView.Cell other = claimAt(cells, wx, wz);
		// A missing claim counts as the empty owner, so unclaimed ground beside a claim draws a
		// border.
		return !cell.owner().equals(other == null ? "" : other.owner());
	}

	private void pollMesh() {
		if (pending == null || !pending.isDone()) {
			return;
		}
		try {
			// If the build threw, the previous mesh keeps drawing and the failed future is
			// discarded.
			mesh = pending.join();
		} catch (RuntimeException e) {
			Murimcraft.LOGGER.warn("war table mesh failed", e);
		}
		pending = null;
	}

	/**
	 * The light the room gives the voxels: block light counts fully, sky light slightly less. The
	 * floor keeps the map readable in total darkness.
	 */
	static float roomLight(int packed) {
		// Block light is bits 4-7 and sky light bits 20-23 of the packed value.
		int block = (packed >> 4) & 0xf;
		int sky = (packed >> 20) & 0xf;
		float level = Math.max(block, sky * 0.9f) / 15f;
		// Full block light gives 1.0 and total darkness gives the 0.24 floor. The 1.4 power
		// darkens middle levels, e.g. level 0.5 gives about 0.53.
		return 0.24f + 0.76f * (float) Math.pow(level, 1.4);
	}

	/** The wooden rim around the board, textured per block so the planks line up. */
	private static void frame(PoseStack.Pose pose, VertexConsumer buffer, WarMapMesh.Axes axes, int light) {
		List<WarMapMesh.Quad> quads = new ArrayList<>();
		// The long sides are built one block at a time so each segment maps one whole plank
		// texture.
		for (int s = 0; s < L; s++) {
			WarMapMesh.addMarker(quads, axes, W, L, 0, s, FRAME, 1, 0, RIM_Y, 0xff8a6a4e);
			WarMapMesh.addMarker(quads, axes, W, L, W - FRAME, s, FRAME, 1, 0, RIM_Y, 0xff8a6a4e);
		}
		for (int s = 0; s < W; s++) {
			// The end pieces are clamped inside the side rims so the corners are not drawn twice.
			float x0 = Math.max(FRAME, s);
			float x1 = Math.min(W - FRAME, s + 1);
			WarMapMesh.addMarker(quads, axes, W, L, x0, 0, x1 - x0, FRAME, 0, RIM_Y, 0xff8a6a4e);
			WarMapMesh.addMarker(quads, axes, W, L, x0, L - FRAME, x1 - x0, FRAME, 0, RIM_Y, 0xff8a6a4e);
		}
		for (WarMapMesh.Quad qd : quads) {
			float[][] v = {{qd.x0(), qd.y0(), qd.z0()}, {qd.x1(), qd.y1(), qd.z1()},
					{qd.x2(), qd.y2(), qd.z2()}, {qd.x3(), qd.y3(), qd.z3()}};
			for (float[] p : v) {
				float u;
				float w;
				if (qd.top()) {
					// UVs are measured from the block the quad starts in and clamped to 0-1, so
					// each segment shows one full plank tile.
					u = p[0] - (float) Math.floor(Math.min(qd.x0(), qd.x2()));
					w = p[2] - (float) Math.floor(Math.min(qd.z0(), qd.z2()));
				} else {
					u = Math.abs(qd.nx()) > 0.5f
							? p[2] - (float) Math.floor(Math.min(qd.z0(), qd.z2()))
							: p[0] - (float) Math.floor(Math.min(qd.x0(), qd.x2()));
					// On side faces the texture's v runs with height, which stays within 0-1
					// because the rim is 0.25 high.
					w = p[1];
				}
				buffer.addVertex(pose, p[0], p[1], p[2])
						.setColor(-1)
						.setUv(Math.clamp(u, 0f, 1f), Math.clamp(w, 0f, 1f))
						.setOverlay(OverlayTexture.NO_OVERLAY)
						.setLight(light)
						.setNormal(pose, qd.nx(), qd.ny(), qd.nz());
			}
		}
	}

	static final int PANEL_H = 26;

	/** Four small candles on the rim corners, their flames flickering. */
	private void frameDressing(List<WarMapMesh.Quad> glow, WarMapMesh.Axes axes) {
		float m = FRAME / 2f;
		float up = RIM_Y; // the candles stand on the rim, never on the ground
		float[][] corners = {{m, m}, {W - m, m}, {m, L - m}, {W - m, L - m}};
		for (int c = 0; c < 4; c++) {
			float x = corners[c][0];
			float z = corners[c][1];
			float s = 0.055f;
			// Each candle is a little taller than the last, so the four never look identical.
			float h = 0.13f + c * 0.012f;
			WarMapMesh.addMarker(glow, axes, W, L, x - s / 2f, z - s / 2f, s, s, up, up + h, 0xffe9dcc0);
			// The product of two sines gives an irregular flicker between 0.6 and 1.0, offset per
			// candle.
			float flick = 0.8f + 0.2f * (float) Math.sin(clock * 13f + c * 1.7) * (float) Math.sin(clock * 7.3 + c);
			float f = 0.022f * flick;
			WarMapMesh.addMarker(glow, axes, W, L, x - f / 2f, z - f / 2f, f, f, up + h + 0.012f, up + h + 0.012f + 0.04f * flick, 0xffffb340);
			WarMapMesh.addMarker(glow, axes, W, L, x - 0.004f, z - 0.004f, 0.008f, 0.008f, up + h, up + h + 0.014f, 0xff201810);
		}
	}

	private record Card(float px, float pz, float baseY, TableGlyphs icon, String name, String detail, int accent) {}

	/** A place worth pointing the sight at: its position, top, footprint radius and card. */
	private record Place(float px, float pz, float top, float radius, Card card) {}

	/** Every seat that has a card, for the look-at binding and its selection ring. */
	private final List<Place> places = new ArrayList<>();
	private static final int OWN_RIM = 0xffffd66b;
	private static final int LOOK_RING = 0xfff4eedc;
	/** Blocks per board cell. */
	private static final double CELL_BLOCKS = 64.0;

	// ---------- seats: every region, every block ----------

	/**
	 * Seats on the board: a flag on a contested cell, a round token for a holding, a castle for a
	 * sect's seat (battered and smoking next to a contested cell) and a cluster of houses for a
	 * neutral settlement. Each becomes a place you can look at for its card.
	 */
	private void seats(List<WarMapMesh.Quad> solid, List<WarMapMesh.Quad> glow, WarMapMesh.Axes axes, View view,
			VoxelTable.Mesh mesh, String viewer) {
		// Non-holding cells by position, to tell whether a seat stands beside a contested cell.
		Map<Long, WarTableView.Cell> byKey = new HashMap<>();
		for (WarTableView.Cell cell : WarMapClient.cells) {
			if (!cell.holding()) {
				byKey.put(key(cell.x(), cell.z()), cell);
			}
		}
		// Models grow with the zoom but never past scale 1, so close views do not blow them up.
		float unit = (float) Math.min(1.0, view.scale());
		float cellParts = (float) view.scale();
		for (WarTableView.Cell cell : WarMapClient.cells) {
			String label = cell.label() == null ? "" : cell.label();
			if (label.isEmpty() || label.equals("territory")) {
				continue;
			}
			float px = view.partX(cell.bx() / CELL_BLOCKS);
			float pz = view.partZ(cell.bz() / CELL_BLOCKS);
			// Seats within 0.2 of the rim are dropped so a castle does not overhang the frame.
			if (!inside(px, pz, 0.2f)) {
				continue;
			}
			float ground = mesh.heightAt(px, pz);
			// A contested cell shows only its flag and gets no card or place.
			if (cell.contested()) {
				flag(solid, glow, axes, px, pz, ground, 0xffd8332c, unit);
				continue;
			}
			if (cell.holding()) {
				TableRelations rel = TableRelations.of(viewer, cell.owner(), WarMapClient.wars);
				int color = cell.owner().isEmpty() ? TableRelations.NEUTRAL.color : sideColor(viewer, cell.owner());
				float size = TableSpots.dotSize(cell.tier(), cellParts);
				float top = dot(glow, axes, px, pz, ground, size, color, rel == TableRelations.OWN);
				String detail = TableSpots.holdingDetail(viewer.isEmpty() ? "" : rel.prefix, cell.tier(),
						cell.owner().isEmpty() ? "" : sectName(cell.owner()));
				places.add(new Place(px, pz, top, size / 2f,
						new Card(px, pz, top, TableGlyphs.TENT, label, detail, color)));
				continue;
			}
			if (!cell.owner().isEmpty()) {
				TableRelations rel = TableRelations.of(viewer, cell.owner(), WarMapClient.wars);
				int color = sideColor(viewer, cell.owner());
				boolean battered = nearFront(byKey, cell);
				float top = castle(solid, axes, px, pz, ground, color, battered, unit, cell.x() * 31 + cell.z());
				// About 6% of frames emit a puff per battered seat, so the smoke rate follows the
				// frame rate.
				if (battered && rng(0.06f)) {
					smoke(px + (rand() - 0.5f) * 0.1f * unit, top, pz + (rand() - 0.5f) * 0.1f * unit);
				}
				String name = label.equals("alliance_city") ? "Alliance City" : sectName(cell.owner());
				String what = label.equals("alliance_city") ? "City" : "Sect Seat";
				places.add(new Place(px, pz, top, 0.2f * unit,
						new Card(px, pz, top, TableGlyphs.TOWER, name,
								viewer.isEmpty() ? what : rel.prefix + " " + what, color)));
				continue;
			}
			float top = town(solid, glow, axes, px, pz, ground, unit, cell.x() * 17 + cell.z());
			String name = label.equals("palace") ? "Palace" : label.equals("city") ? "City" : words(label);
			places.add(new Place(px, pz, top, 0.14f * unit,
					new Card(px, pz, top, TableGlyphs.TENT, "Neutral " + name, "Settlement",
							TableRelations.NEUTRAL.color)));
		}
	}

	/** A holding's token: a rimmed round tile, with a gold rim when it is your own. */
	private static float dot(List<WarMapMesh.Quad> glow, WarMapMesh.Axes axes, float cx, float cz, float ground,
			float size, int color, boolean own) {
		// The base is sunk slightly below the ground so no gap shows on uneven voxels.
		float base = ground - 0.004f;
		float top = ground + Math.max(0.006f, size * 0.12f);
		float rim = own ? Math.max(0.008f, size * 0.16f) : Math.max(0.004f, size * 0.07f);
		int edge = own ? OWN_RIM : VoxelTable.scale(color, 0.45f);
		// The rim tile is drawn 2 mm lower than the main tile so the two top faces do not fight.
		roundTile(glow, axes, cx, cz, size + 2f * rim, base, top - 0.002f, edge);
		roundTile(glow, axes, cx, cz, size, base, top, color);
		return top;
	}

	/** A roughly round tile: two crossed rectangles. */
	private static void roundTile(List<WarMapMesh.Quad> out, WarMapMesh.Axes axes, float cx, float cz, float size,
			float y0, float y1, int color) {
		float h = size / 2f;
		float n = size * 0.3f;
		WarMapMesh.addMarker(out, axes, W, L, cx - h, cz - n, size, 2f * n, y0, y1, color);
		WarMapMesh.addMarker(out, axes, W, L, cx - n, cz - h, 2f * n, size, y0, y1, color);
	}

	/** Whether the cell or any of its eight neighbours is contested. */
	private static boolean nearFront(Map<Long, WarTableView.Cell> cells, WarTableView.Cell cell) {
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				WarTableView.Cell other = cells.get(key(cell.x() + dx, cell.z() + dz));
				if (other != null && other.contested()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A sect's seat: a plinth, four walls, four crenellated towers and a keep. Battered, it loses the
	 * top of one tower and some merlons, picked by the seed. Returns the keep's top.
	 */
	private static float castle(List<WarMapMesh.Quad> out, WarMapMesh.Axes axes, float cx, float cz, float ground,
			int color, boolean battered, float unit, int seed) {
		float s = 0.4f * unit; // footprint
		float t = 0.095f * unit; // tower width
		float wall = 0.04f * unit;
		float wallH = 0.1f * unit;
		float towerH = 0.18f * unit;
		float keepH = 0.24f * unit;
		float m = 0.025f * unit; // plinth margin
		float x0 = cx - s / 2f;
		float z0 = cz - s / 2f;
		float base = ground - 0.03f;
		int dark = VoxelTable.scale(color, 0.62f);
		int stone = VoxelTable.scale(color, 0.82f);
		WarMapMesh.addMarker(out, axes, W, L, x0 - m, z0 - m, s + 2f * m, s + 2f * m, base, ground + 0.012f, 0xff5a5450);
		WarMapMesh.addMarker(out, axes, W, L, x0 + t, z0, s - 2f * t, wall, ground, ground + wallH, stone);
		WarMapMesh.addMarker(out, axes, W, L, x0 + t, z0 + s - wall, s - 2f * t, wall, ground, ground + wallH, stone);
		WarMapMesh.addMarker(out, axes, W, L, x0, z0 + t, wall, s - 2f * t, ground, ground + wallH, stone);
		WarMapMesh.addMarker(out, axes, W, L, x0 + s - wall, z0 + t, wall, s - 2f * t, ground, ground + wallH, stone);
		float[][] towers = {{x0, z0}, {x0 + s - t, z0}, {x0, z0 + s - t}, {x0 + s - t, z0 + s - t}};
		for (int i = 0; i < 4; i++) {
			// The low two seed bits choose which tower loses its top.
			boolean broken = battered && i == (seed & 3);
			float h = broken ? towerH * 0.6f : towerH;
			WarMapMesh.addMarker(out, axes, W, L, towers[i][0], towers[i][1], t, t, ground, ground + h, color);
			if (!broken) {
				float mm = t * 0.34f;
				for (int k = 0; k < 4; k++) {
					// Merlon k is removed when seed bit k is set, except merlon 0, which always
					// stays.
					if (!battered || ((seed >> k) & 1) != 1 || k == 0) {
						float mx = towers[i][0] + ((k & 1) == 0 ? 0f : t - mm);
						float mz = towers[i][1] + ((k & 2) == 0 ? 0f : t - mm);
						WarMapMesh.addMarker(out, axes, W, L, mx, mz, mm, mm, ground + h, ground + h + mm, color);
					}
				}
				WarMapMesh.addMarker(out, axes, W, L, towers[i][0] + mm, towers[i][1] + mm, t - 2f * mm,
						t - 2f * mm, ground + h - 0.004f, ground + h + 0.003f, dark);
			}
		}
		float keep = s * 0.36f;
		WarMapMesh.addMarker(out, axes, W, L, cx - keep / 2f, cz - keep / 2f, keep, keep, ground, ground + keepH, color);
		float km = keep * 0.3f;
		for (int i = 0; i < 4; i++) {
			// Seed bits 2-3 choose the one keep merlon a battered seat loses.
			if (!battered || i != ((seed >> 2) & 3)) {
				float mx = cx - keep / 2f + ((i & 1) == 0 ? 0f : keep - km);
				float mz = cz - keep / 2f + ((i & 2) == 0 ? 0f : keep - km);
				WarMapMesh.addMarker(out, axes, W, L, mx, mz, km, km, ground + keepH, ground + keepH + km, color);
			}
		}
		return ground + keepH + km;
	}

	/** A neutral settlement: six small houses with neutral-coloured roofs, scattered by the seed. */
	private static float town(List<WarMapMesh.Quad> solid, List<WarMapMesh.Quad> glow, WarMapMesh.Axes axes, float cx,
			float cz, float ground, float unit, int seed) {
		float top = ground;
		int n = 6;
		for (int i = 0; i < n; i++) {
			int h = mix(seed * 7 + i);
			// Each house's offset, size, height and roof shade come from separate bit fields of
			// one hash, so a seat's town is the same every frame.
			float ox = ((h & 0xff) / 255f - 0.5f) * 0.22f * unit;
			float oz = (((h >> 8) & 0xff) / 255f - 0.5f) * 0.22f * unit;
			float s = (0.045f + ((h >> 16) & 3) * 0.008f) * unit;
			float hh = (0.035f + ((h >> 18) & 3) * 0.01f) * unit;
			WarMapMesh.addMarker(solid, axes, W, L, cx + ox - s / 2f, cz + oz - s / 2f, s, s, ground - 0.01f,
					ground + hh, 0xffcfc2e0);
			WarMapMesh.addMarker(glow, axes, W, L, cx + ox - s * 0.6f, cz + oz - s * 0.6f, s * 1.2f, s * 1.2f,
					ground + hh, ground + hh + s * 0.4f,
					VoxelTable.scale(TableRelations.NEUTRAL.color, 0.9f + ((h >> 20) & 3) * 0.06f));
			top = Math.max(top, ground + hh + s * 0.4f);
		}
		return top;
	}

	/** A contested cell: a pole with a waving flag. */
	private void flag(List<WarMapMesh.Quad> solid, List<WarMapMesh.Quad> glow, WarMapMesh.Axes axes, float px, float pz,
			float ground, int color, float unit) {
		float h = 0.22f * unit;
		WarMapMesh.addMarker(solid, axes, W, L, px - 0.006f, pz - 0.006f, 0.012f, 0.012f, ground - 0.01f,
				ground + h, 0xff2a1e14);
		int segs = 5;
		float seg = 0.022f * unit;
		for (int i = 0; i < segs; i++) {
			// The wave grows toward the free end, and segment 0 at the pole never moves.
			float wave = (float) Math.sin(clock * 5f - i * 0.9) * 0.008f * unit * i / segs;
			WarMapMesh.addMarker(glow, axes, W, L, px + 0.006f + i * seg, pz - 0.004f + wave, seg, 0.008f,
					ground + h - 0.07f * unit, ground + h - 0.005f, VoxelTable.scale(color, 0.85f + 0.03f * i));
		}
	}

	// ---------- armies ----------

	/** Pieces on the board by key, kept between frames so they slide rather than jump. */
	private final Map<String, Piece> pieces = new HashMap<>();

	private void armies(List<WarMapMesh.Quad> solid, List<WarMapMesh.Quad> glow, List<Card> cards,
			WarMapMesh.Axes axes, View view, VoxelTable.Mesh mesh, String viewer, float dt) {
		// Every piece is marked unseen first. Pieces not shown this frame are removed after the
		// loop.
		List<WarToken> shown = WarMapLens.shown(WarMapClient.tokens, 1.35d);
		float unit = (float) Math.min(1.0, view.scale());
		for (Piece p : pieces.values()) {
			p.seen = false;
		}
		List<String> armyKeys = new ArrayList<>();
		List<String> keys = pieceKeys(shown);
		for (int k = 0; k < shown.size(); k++) {
			WarToken token = shown.get(k);
			String id = keys.get(k);
			// Keys are stable per sect and index, so the same token keeps its sliding piece across
			// frames.
			Piece piece = pieces.computeIfAbsent(id, unused -> new Piece());
			float tx = view.partX(token.cellX() + token.fracX() + (token.commander() ? 0.66 : 0.4));
			float tz = view.partZ(token.cellZ() + token.fracZ() + (token.commander() ? 0.62 : 0.45));
			// A new piece starts at its target instead of sliding in.
			if (piece.troops == 0 && piece.shownTroops == 0f) {
				piece.x = tx;
				piece.z = tz;
				piece.shownTroops = token.troops();
			}
			piece.seen = true;
			piece.tx = tx;
			piece.tz = tz;
			// Commanders never throw casualty cubes, and on a new piece the old troop count is 0,
			// so nothing is lost.
			if (token.troops() < piece.troops && !token.commander()) {
				casualties(piece, piece.troops - token.troops(), mesh, viewer, token.sect(), unit);
			}
			piece.troops = token.troops();
			// Slide toward the target at no more than MARCH_SPEED, slowing on the last stretch.
			float dx = piece.tx - piece.x;
			float dz = piece.tz - piece.z;
			float dist = (float) Math.hypot(dx, dz);
			piece.moving = dist > 0.01f;
			if (dist > 1.0e-4f) {
				// The step shrinks near the target but never below 5e-4. For example, dist 1 at dt
				// 0.05 moves 0.0225, while dist 0.01 at that dt moves about 0.0029, capped at the
				// remaining distance.
				float step = Math.min(dist, Math.max(MARCH_SPEED * dt * Math.min(1f, dist * 4f + 0.25f), 5.0e-4f));
				piece.x += dx / dist * step;
				piece.z += dz / dist * step;
			}
			// Shown troops close about three times dt of the gap each frame, so the formation
			// shrinks over a fraction of a second rather than at once.
			piece.shownTroops += (piece.troops - piece.shownTroops) * Math.min(1f, dt * 3f);
			if (!token.commander()) {
				armyKeys.add(id);
			}
		}
		// Pieces whose tokens are gone are dropped, so a returning token starts fresh at its
		// target.
		pieces.values().removeIf(p -> !p.seen);
		// The server's own battle lines when intel is present; otherwise a local proximity scan
		// between armies of sects at war.
		WarIntelSync intel = WarIntelClient.intel();
		// With intel present, the local proximity scan below is skipped entirely, even when intel
		// lists no battles.
		boolean battle = intel != null && battleMarks(solid, glow, cards, axes, view, mesh, intel.battles(), dt);
		for (int a = 0; intel == null && a < shown.size(); a++) {
			WarToken ta = shown.get(a);
			if (ta.commander()) continue;
			for (int b = a + 1; b < shown.size(); b++) {
				WarToken tb = shown.get(b);
				if (tb.commander() || !TableRelations.atWar(ta.sect(), tb.sect(), WarMapClient.wars)) continue;
				// Only each sect's first army piece ("#a") is checked. Numbered extra armies never
				// trigger the local clash.
				Piece pa = pieces.get(ta.sect() + "#a");
				Piece pb = pieces.get(tb.sect() + "#a");
				if (pa == null || pb == null) continue;
				float d = (float) Math.hypot(pa.x - pb.x, pa.z - pb.z);
				// Armies clash once they are within 1.1 cells of each other on the board.
				if (d > view.scale() * 1.1f) continue;
				battle = true;
				float mx = (pa.x + pb.x) / 2f;
				float mz = (pa.z + pb.z) / 2f;
				// Sparks build up at 14 per second per clashing pair, spending one per whole unit.
				sparkDebt += dt * 14f;
				while (sparkDebt > 1f) {
					sparkDebt -= 1f;
					spark(mx + (rand() - 0.5f) * d * 0.6f, mesh.heightAt(mx, mz) + 0.04f, mz + (rand() - 0.5f) * d * 0.6f);
				}
			}
		}
		// Any battle this frame arms the drums, and a frame with none disarms them.
		drumCooldown = battle ? Math.max(drumCooldown, 1) : 0;
		for (int k = 0; k < shown.size(); k++) {
			WarToken token = shown.get(k);
			Piece piece = pieces.get(keys.get(k));
			if (piece == null) {
				continue;
			}
			TableRelations rel = TableRelations.of(viewer, token.sect(), WarMapClient.wars);
			// Pieces off the board draw nothing.
			if (!inside(piece.x, piece.z, 0.05f)) {
				continue;
			}
			// The order, before the body it is about: destination marker and, for a march, a dotted trail.
			orderMarks(glow, axes, view, mesh, token, piece, unit);
			if (token.commander()) {
				commander(solid, glow, axes, piece, mesh, rel, unit);
			} else {
				float top = cluster(glow, axes, piece, mesh, rel, unit, token.sect().hashCode());
				// The card: kind glyph, whose host it is, and its strength.
				cards.add(new Card(piece.x, piece.z, top, glyph(token.kind()),
						(viewer.isEmpty() ? sectName(token.sect()) : rel.prefix) + " " + kindName(token.kind()),
						token.troops() + "  " + TableRelations.sizeClass(token.troops()),
						sideColor(viewer, token.sect())));
			}
		}

	}

	// ---------- battles ----------

	/**
	 * Draw each server battle line that lies on the board as crossed swords with a "Battle" card:
	 * red while live, amber once it has resolved.
	 */
	private boolean battleMarks(List<WarMapMesh.Quad> solid, List<WarMapMesh.Quad> glow, List<Card> cards,
			WarMapMesh.Axes axes, View view, VoxelTable.Mesh mesh, List<WarIntelSync.BattleLine> battles, float dt) {
		float unit = (float) Math.min(1.0, view.scale());
		boolean any = false;
		for (int k = 0; k < battles.size(); k++) {
			WarIntelSync.BattleLine b = battles.get(k);
			float px = view.partX(b.x() + 0.5);
			float pz = view.partZ(b.z() + 0.5);
			if (!inside(px, pz, 0.05f)) {
				continue;
			}
			any = true;
			float top = crossedSwords(solid, glow, axes, mesh, px, pz, unit, b.live(), k, dt);
			String detail = b.live() ? "Soldiers fighting"
					: "By the numbers" + (b.minutes() > 0 ? ", " + b.minutes() + " min" : "");
			cards.add(new Card(px, pz, top, TableGlyphs.SWORD, "Battle", detail,
					b.live() ? 0xffe0281e : 0xffe8a040));
		}
		return any;
	}

	/**
	 * The fight: two swords crossed over a pulsing ring, clashing in a repeating beat, with sparks
	 * flung off them - more while live.
	 */
	private float crossedSwords(List<WarMapMesh.Quad> solid, List<WarMapMesh.Quad> glow, WarMapMesh.Axes axes,
			VoxelTable.Mesh mesh, float px, float pz, float unit, boolean live, int seed, float dt) {
		float ground = mesh.heightAt(px, pz);
		float s = 0.030f * unit; // sword cube size
		// The seed staggers the pulse so neighbouring battles do not beat in step.
		float pulse = 0.5f + 0.5f * (float) Math.sin(clock * (live ? 6f : 2.5f) + seed);
		// The ring: a fast red pulse while live, a slow amber one once resolved.
		int ring = live
				? VoxelTable.scale(0xffe0281e, 0.55f + 0.45f * pulse)
				: VoxelTable.scale(0xffe8a040, 0.7f + 0.15f * pulse);
		float r = 0.13f * unit;
		float t = 0.02f * unit;
		WarMapMesh.addMarker(glow, axes, W, L, px - r, pz - r, 2f * r, t, ground - 0.005f, ground + 0.03f * unit, ring);
		WarMapMesh.addMarker(glow, axes, W, L, px - r, pz + r - t, 2f * r, t, ground - 0.005f, ground + 0.03f * unit, ring);
		WarMapMesh.addMarker(glow, axes, W, L, px - r, pz - r, t, 2f * r, ground - 0.005f, ground + 0.03f * unit, ring);
		WarMapMesh.addMarker(glow, axes, W, L, px + r - t, pz - r, t, 2f * r, ground - 0.005f, ground + 0.03f * unit, ring);
		// A repeating bout: the blades rest crossed for most of the beat, then spring apart and back.
		float rate = live ? 1.5f : 0.9f;
		float beat = (clock * rate + seed * 0.37f) % 1f;
		// The blades stay crossed for 70% of each beat, then part by up to 1.4 cubes in a
		// half-sine over the last 30%.
		float apart = beat < 0.7f ? 0f : (float) Math.sin((beat - 0.7f) / 0.3f * Math.PI) * 1.4f * s;
		float bob = (float) Math.sin(clock * 2.2f + seed * 1.7f) * 0.010f * unit;
		float cy = ground + 0.20f * unit + bob;
		int steel = live ? 0xfff0f2f8 : 0xffc8ccd4;
		int tip = 0xffffffff;
		int guard = 0xffe8c04a;
		int grip = 0xff4a2e1a;
		for (int plane = 0; plane < 2; plane++) {
			float ax = plane == 0 ? 1f : 0f;
			float az = plane == 0 ? 0f : 1f;
			for (int side = -1; side <= 1; side += 2) {
				float spread = -side * apart;
				for (int i = -4; i <= 4; i++) {
					// each sword is a diagonal run of cubes, the two mirrored across the centre
					float h = side * (i - 1) * s * 0.8f + spread;
					float y = cy + (i - 1) * s * 0.8f;
					float x = px + h * ax;
					float z = pz + h * az;
					// Cube 4 is the tip, -1 to 3 are the blade, -2 is the guard, -3 is the grip
					// and -4 is the pommel in the guard colour.
					int color = i == 4 ? tip : i >= -1 ? steel : i == -2 ? guard : i == -3 ? grip : guard;
					// the grip alone is solid; the rest glows
					WarMapMesh.addMarker(i == -3 ? solid : glow, axes, W, L, x - s / 2f, z - s / 2f, s, s, y, y + s, color);
					if (i == -2) {
						for (int g = -1; g <= 1; g += 2) {
							float gh = h + g * s * 0.8f;
							// The guard arms run across the blade, mirrored by side.
							float gy = y - g * side * s * 0.8f;
							float gx = px + gh * ax;
							float gz = pz + gh * az;
							WarMapMesh.addMarker(glow, axes, W, L, gx - s / 2f, gz - s / 2f, s, s, gy, gy + s, guard);
						}
					}
				}
			}
		}
		// More sparks while the blades spring apart.
		battleSparkDebt += dt * (apart > 0 ? (live ? 30 : 14) : (live ? 4f : 1.5f));
		while (battleSparkDebt > 1f) {
			battleSparkDebt -= 1f;
			spark(px + (rand() - 0.5f) * s * 2f, cy + s * 0.5f, pz + (rand() - 0.5f) * s * 2f);
		}
		return cy + 4.2f * s;
	}

	/** The little icon over a group's card: the kind, not just the host it belongs to. */
	static TableGlyphs glyph(String kind) {
		return switch (kind) {
			case "archers" -> TableGlyphs.BOW;
			case "cavalry" -> TableGlyphs.HORSE;
			case "siege" -> TableGlyphs.TOWER;
			case "elites" -> TableGlyphs.BANNER;
			default -> TableGlyphs.SWORD;
		};
	}

	/** The card's word for what kind of host this is. */
	static String kindName(String kind) {
		return switch (kind) {
			case "archers" -> "Archers";
			case "cavalry" -> "Cavalry";
			case "siege" -> "Siege Train";
			case "elites" -> "Elite Host";
			default -> "Army";
		};
	}

	// ---------- caravans: goods on the table ----------

	/**
	 * Caravans from the intel sync, nether ones skipped: a cart in your colour when it is yours, the
	 * enemy colour when it is being raided, neutral otherwise.
	 */
	private void caravans(List<WarMapMesh.Quad> solid, List<WarMapMesh.Quad> glow, List<Card> cards,
			WarMapMesh.Axes axes, View view, VoxelTable.Mesh mesh, String viewer) {
		WarIntelSync data = WarIntelClient.intel();
		if (data == null) {
			return;
		}
		float unit = (float) Math.min(1.0, view.scale());
		int i = 0;
		for (WarIntelSync.CaravanLine c : data.caravans()) {
			if (c.nether()) {
				continue;
			}
			// Stagger so caravans in the same cell read separately.
			float px = view.partX(c.x() + 0.22 + 0.12 * (i % 3));
			float pz = view.partZ(c.z() + 0.78);
			i++;
			if (!inside(px, pz, 0.05f)) {
				continue;
			}
			// Your own cart wins over raided, and raided wins over foreign.
			int color = c.known() ? TableRelations.OWN.color
					: c.alerted() ? TableRelations.ENEMY.color : TableRelations.NEUTRAL.color;
			float cube = 0.045f * unit;
			float ground = mesh.heightAt(px, pz);
			WarMapMesh.addMarker(solid, axes, W, L, px - cube, pz - cube / 2f, cube * 2f, cube, ground - 0.01f, ground + cube * 0.8f, 0xff6b4a2a);
			WarMapMesh.addMarker(glow, axes, W, L, px - cube * 0.9f, pz - cube * 0.45f, cube * 1.8f, cube * 0.9f, ground + cube * 0.8f, ground + cube * 1.35f, VoxelTable.scale(color, 0.9f));
			String title = (c.known() ? "Your " : c.alerted() ? "Raided " : "Foreign ") + "Caravan";
			String line = c.alerted() ? "Under attack"
					: c.known() && c.cargo() >= 0 ? c.cargo() + " cargo" : "On the road";
			cards.add(new Card(px, pz, ground + cube * 1.4f, TableGlyphs.CUBE, title, line, color));
		}
	}

	// ---------- routes: the road you chose, walk or horse ----------

	/**
	 * Paint the route alternatives over the table while a table screen is open: each option a dotted
	 * line its whole length, the one you chose bolder. Walking is green, mounted amber.
	 */
	private void routeLines(List<WarMapMesh.Quad> glow, WarMapMesh.Axes axes,
			View view, VoxelTable.Mesh mesh) {
		WarRouteOptions routes = WarMapClient.routes;
		net.minecraft.client.gui.screens.Screen open = Minecraft.getInstance().gui.screen();
		// Routes show only while the war table or strategy screen is open.
		if (routes == null || routes.options().isEmpty()
				|| !(open instanceof WarTableScreen) && !(open instanceof com.syrobex.murimcraft.client.realm.StrategyTableScreen)) {
			return;
		}
		double step = CELL_BLOCKS;
		float unit = (float) Math.min(1.0, view.scale());
		for (WarRouteOptions.Option opt : routes.options()) {
			boolean chosen = opt.profile().equals(WarMapClient.routeChoice);
			int color = "walk".equals(opt.profile()) ? 0xff6cc060 : 0xffe8c050;
			float gap = (chosen ? 0.05f : 0.10f) * unit;
			float dot = (chosen ? 0.028f : 0.020f) * unit;
			List<Pt> line = opt.line();
			float carry = 0f; // dash phase across segments, so gaps stay even
			for (int k = 1; k < line.size(); k++) {
				float ax = view.partX(line.get(k - 1).x() / step);
				float az = view.partZ(line.get(k - 1).z() / step);
				float bx = view.partX(line.get(k).x() / step);
				float bz = view.partZ(line.get(k).z() / step);
				float len = (float) Math.hypot(bx - ax, bz - az);
				// Each segment begins at the leftover dash phase so dots keep even spacing across
				// corners. A zero-length segment draws one dot at most.
				for (float d = carry; d < len; d += gap) {
					float t = len == 0 ? 0f : d / len;
					float x = ax + (bx - ax) * t;
					float z = az + (bz - az) * t;
					if (!inside(x, z, 0.01f)) continue;
					float ground = mesh.heightAt(x, z);
					WarMapMesh.addMarker(glow, axes, W, L, x - dot / 2f, z - dot / 2f, dot, dot, ground + 0.004f, ground + 0.004f + dot * (chosen ? 1.2f : 0.6f), color);
				}
				// For example, len 0.23, gap 0.1 and carry 0 put dots at 0, 0.1 and 0.2, so the
				// next segment starts at 0.3 - 0.23 = 0.07.
				carry += ((int) Math.floor((len - carry) / gap) + 1) * gap - len;
			}
		}
	}

	// ---------- allies and rumours: the latent scene, laid on the table ----------

	/** You: a pulsing gold ring and a pillar at your position, with your coordinates on the card. */
	private void you(List<WarMapMesh.Quad> glow, List<Card> cards, WarMapMesh.Axes axes,
			View view, VoxelTable.Mesh mesh) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null) {
			return;
		}
		double step = CELL_BLOCKS;
		float px = view.partX(player.getX() / step);
		float pz = view.partZ(player.getZ() / step);
		if (!inside(px, pz, 0.03f)) {
			return;
		}
		float unit = (float) Math.min(1.0, view.scale());
		float c = 0.050f * unit;
		float ground = mesh.heightAt(px, pz);
		float pulse = 0.5f + 0.5f * (float) Math.sin(clock * 4f);
		// the floor ring brightens with the pulse; the pillar grows with it
		WarMapMesh.addMarker(glow, axes, W, L, px - c * 1.6f, pz - c * 1.6f, c * 3.2f, c * 3.2f, ground - 0.01f, ground + 0.012f, VoxelTable.scale(OWN_RIM, 0.7f + 0.3f * pulse));
		WarMapMesh.addMarker(glow, axes, W, L, px - c / 2f, pz - c / 2f, c, c, ground, ground + c * (4.5f + pulse), 0xffffe890);
		String where = PlaceText.coords(player.getBlockX(), player.getBlockZ());
		cards.add(new Card(px, pz, ground + c * 5.6f, TableGlyphs.PERSON, "You are here", where, OWN_RIM));
	}

	/** Sect mates, in their faction's colour. */
	private void mates(List<WarMapMesh.Quad> glow, List<Card> cards, WarMapMesh.Axes axes,
			View view, VoxelTable.Mesh mesh) {
		if (WarMapClient.mates.isEmpty()) {
			return;
		}
		double step = CELL_BLOCKS;
		float unit = (float) Math.min(1.0, view.scale());
		float c = 0.030f * unit;
		for (SectMates.Mate m : WarMapClient.mates) {
			float px = view.partX(m.x() / step);
			float pz = view.partZ(m.z() / step);
			if (!inside(px, pz, 0.03f)) continue;
			float ground = mesh.heightAt(px, pz);
			int colour = MapUi.faction(m.sect());
			WarMapMesh.addMarker(glow, axes, W, L, px - c * 1.4f, pz - c * 1.4f, c * 2.8f, c * 2.8f, ground - 0.01f, ground + 0.010f, VoxelTable.scale(colour, 0.8f));
			WarMapMesh.addMarker(glow, axes, W, L, px - c / 2f, pz - c / 2f, c, c, ground, ground + c * 4.0f, colour);
			cards.add(new Card(px, pz, ground + c * 5.0f, TableGlyphs.PERSON, m.name(),
					PlaceText.coords(m.x(), m.z()), colour));
		}
	}

	/** Enemies seen in passing, dimmed with age; the card tells who and how long ago. */
	private void enemies(List<WarMapMesh.Quad> glow, List<Card> cards, WarMapMesh.Axes axes,
			View view, VoxelTable.Mesh mesh) {
		if (WarMapClient.seen.isEmpty()) {
			return;
		}
		double step = CELL_BLOCKS;
		float unit = (float) Math.min(1.0, view.scale());
		float c = 0.025f * unit;
		for (EnemySightings.Seen e : WarMapClient.seen) {
			float px = view.partX(e.x() / step);
			float pz = view.partZ(e.z() / step);
			if (!inside(px, pz, 0.03f)) continue;
			float ground = mesh.heightAt(px, pz);
			// Sightings dim linearly over 20 minutes, down to half brightness.
			float fade = Math.min(1f, e.agoSeconds() / 1_200f);
			int colour = VoxelTable.scale(MapUi.faction(e.sect()), 1f - 0.5f * fade);
			WarMapMesh.addMarker(glow, axes, W, L, px - c, pz - c, c * 2f, c * 2f, ground - 0.01f, ground + 0.005f, 0xff101010);
			WarMapMesh.addMarker(glow, axes, W, L, px - c / 3f, pz - c / 3f, c * 0.66f, c * 0.66f, ground, ground + c * 3.0f, colour);
			cards.add(new Card(px, pz, ground + c * 3.5f, TableGlyphs.EYE, e.name() + " (seen)",
					(e.agoSeconds() < 90 ? e.agoSeconds() + " s" : ((e.agoSeconds() + 30) / 60) + " min") + " ago",
					colour));
		}
	}

	// ---------- your spies: the watch you set ----------

	/** Your spies from the intel sync: a dark post at each, with its cover on the card. */
	private void spies(List<WarMapMesh.Quad> glow, List<Card> cards, WarMapMesh.Axes axes,
			View view, VoxelTable.Mesh mesh) {
		WarIntelSync data = WarIntelClient.intel();
		if (data == null) {
			return;
		}
		float unit = (float) Math.min(1.0, view.scale());
		for (WarIntelSync.SpyLine spy : data.spies()) {
			float px = view.partX(spy.x() + 0.8);
			float pz = view.partZ(spy.z() + 0.2);
			if (!inside(px, pz, 0.05f)) {
				continue;
			}
			float c = 0.04f * unit;
			float ground = mesh.heightAt(px, pz);
			WarMapMesh.addMarker(glow, axes, W, L, px - c / 2f, pz - c / 2f, c, c, ground - 0.01f, ground + c * 2.2f, 0xff2a2a3a);
			cards.add(new Card(px, pz, ground + c * 2.3f, TableGlyphs.EYE, "Your Spy", "Cover " + spy.cover() + "%", TableRelations.OWN.color));
		}
	}


	/** Piece keys: sect plus army/commander, numbered when a sect shows more than one. */
	private static List<String> pieceKeys(List<WarToken> shown) {
		Map<String, Integer> seen = new HashMap<>();
		List<String> out = new ArrayList<>(shown.size());
		for (WarToken token : shown) {
			String base = token.sect() + (token.commander() ? "#c" : "#a");
			// The first token of a sect keeps the bare key and later ones get a count, e.g. "x#a",
			// "x#a2", "x#a3".
			int n = seen.merge(base, 1, Integer::sum);
			out.add(n == 1 ? base : base + n);
		}
		return out;
	}

	/**
	 * A token's order on the table: a blinking ring around the selected piece, a marker at the
	 * destination, and for a march a moving dotted trail between them. The dots run from the
	 * piece's current position to the destination.
	 */
	private void orderMarks(List<WarMapMesh.Quad> glow, WarMapMesh.Axes axes,
			View view, VoxelTable.Mesh mesh, WarToken token, Piece piece, float unit) {
		if (token.order().isEmpty()) {
			return;
		}
		long now = Util.getMillis();
		if (WarMapClient.selection.own() && WarMapClient.selection.matches(token, -1)) {
			float pad = 0.060f * unit;
			float half = 0.090f * unit;
			// The ring alternates two shades every 300 ms, a 600 ms blink.
			int ring = now / 150L % 4L < 2L ? 0xffffe070 : 0xfffff8d0;
			float ground = mesh.heightAt(piece.x, piece.z);
			WarMapMesh.addMarker(glow, axes, W, L, piece.x - half - pad, piece.z - half - pad,
					2f * (half + pad), 2f * (half + pad), ground - 0.012f, ground + 0.006f, ring);
		}
		int color = orderColor(token.order());
		float gx = view.partX(token.targetX() + 0.5);
		float gz = view.partZ(token.targetZ() + 0.5);
		// A destination off the board draws neither the trail nor the marker, though the selection
		// ring is already drawn.
		if (!inside(gx, gz, 0.02f)) {
			return;
		}
		if (token.marching()) {
			float len = (float) Math.hypot(gx - piece.x, gz - piece.z);
			float dot = 0.025f * unit;
			// There are at least two dot slots, one per 0.09 scaled units.
			int dots = Math.max(2, (int) (len / (0.090f * unit)));
			int phase = (int) (now / 90L % 3L);
			for (int d = 1; d < dots; d++) {
				// Every third dot is left out and the gap moves every 90 ms, which makes the trail
				// seem to crawl.
				if ((d + 3 - phase) % 3 == 0) {
					continue;
				}
				float t = (float) d / dots;
				float x = piece.x + (gx - piece.x) * t;
				float z = piece.z + (gz - piece.z) * t;
				float ground = mesh.heightAt(x, z);
				WarMapMesh.addMarker(glow, axes, W, L, x - dot / 2f, z - dot / 2f, dot, dot, ground + 0.010f, ground + 0.010f + dot, color);
			}
		}
		boolean hold = "hold".equals(token.order());
		float w = (hold ? 0.10f : 0.020f) * unit;
		float h = (hold ? 0.080f : 0.26f) * unit;
		float ground = mesh.heightAt(gx, gz);
		WarMapMesh.addMarker(glow, axes, W, L, gx - w, gz - w, 2f * w, 2f * w, ground - 0.010f, ground + h, color);
		if (!hold) {
			WarMapMesh.addMarker(glow, axes, W, L, gx + w, gz - 0.008f * unit, 0.070f * unit, 0.016f * unit,
					ground + h - 0.060f * unit, ground + h, color);
		}
	}

	/** Marker colour per order kind. */
	static int orderColor(String order) {
		return switch (order) {
			case "move" -> 0xfff0d060;
			case "attack" -> 0xffe0281e;
			case "hold" -> 0xff5c9ee8;
			case "retreat" -> 0xffd8d8d0;
			case "reinforce" -> 0xff58d068;
			default -> 0xffffffff;
		};
	}

	// ---------- one cube per 2 troops, in separated ranks ----------

	/**
	 * The host as a formation of cubes, one per two troops, in ranks with a small jitter per cube.
	 * Returns the highest cube top.
	 */
	private float cluster(List<WarMapMesh.Quad> out, WarMapMesh.Axes axes, Piece piece,
			VoxelTable.Mesh mesh, TableRelations rel, float unit, int seed) {
		// For example, 25 shown troops make 13 cubes in a formation 5 wide (ceil(sqrt(20.8))).
		int n = cubes(Math.round(piece.shownTroops));
		float c = 0.070f * unit; // cube edge
		float gap = 0.014f * unit; // the separation that makes it an army, not a clot
		int across = formationWidth(n);
		float top = 0f;
		for (int i = 0; i < n; i++) {
			int col = i % across;
			int row = i / across;
			int h = mix(seed + i * 977);
			float ox = (col - (across - 1) / 2f) * (c + gap) + ((h & 0xf) / 15f - 0.5f) * gap;
			// Rows are centred on n / across, which rounds down.
			float oz = (row - (n / across) / 2f) * (c + gap) + (((h >> 4) & 0xf) / 15f - 0.5f) * gap;
			float x = piece.x + ox;
			float z = piece.z + oz;
			float ground = mesh.heightAt(x, z);
			// Marching cubes bob; halted ones stand still.
			float bob = piece.moving ? Math.max(0f, (float) Math.sin(clock * 9f + i * 0.7f)) * c * 0.35f : 0f;
			float hh = c * (1f + ((h >> 8) & 3) * 0.15f);
			int color = VoxelTable.scale(rel.color, 0.88f + ((h >> 12) & 7) * 0.035f);
			WarMapMesh.addMarker(out, axes, W, L, x - c / 2f, z - c / 2f, c, c, ground - 0.01f + bob, ground + hh + bob, color);
			top = Math.max(top, ground + hh + bob);
		}
		return top;
	}

	/** The commander: a body in the side's colour, a gold cap, and a banner on a pole. */
	private void commander(List<WarMapMesh.Quad> solid, List<WarMapMesh.Quad> glow, WarMapMesh.Axes axes,
			Piece piece, VoxelTable.Mesh mesh, TableRelations rel, float unit) {
		float c = 0.080f * unit;
		float ground = mesh.heightAt(piece.x, piece.z);
		float bob = piece.moving ? Math.max(0f, (float) Math.sin(clock * 9f)) * c * 0.25f : 0f;
		float top = ground + c * 1.5f + bob;
		// A relation-coloured body and banner, a gold cap and a dark pole.
		WarMapMesh.addMarker(solid, axes, W, L, piece.x - c / 2f, piece.z - c / 2f, c, c, ground - 0.01f + bob, top, VoxelTable.scale(rel.color, 0.8f));
		WarMapMesh.addMarker(glow, axes, W, L, piece.x - c * 0.30f, piece.z - c * 0.30f, c * 0.6f, c * 0.6f, top, top + c * 0.3f, 0xffe8c04a);
		float pole = 0.20f * unit;
		WarMapMesh.addMarker(solid, axes, W, L, piece.x + c * 0.5f, piece.z - 0.005f, 0.010f, 0.010f, ground, top + pole, 0xff2a1e14);
		for (int i = 0; i < 4; i++) {
			float seg = 0.024f * unit;
			float wave = (float) Math.sin(clock * 5f - i * 0.9) * 0.007f * unit * i / 4f;
			WarMapMesh.addMarker(glow, axes, W, L, piece.x + c * 0.5f + 0.010f + i * seg, piece.z - 0.004f + wave, seg, 0.008f, top + pole - 0.065f * unit, top + pole - 0.004f, VoxelTable.scale(rel.color, 0.95f + 0.020f * i));
		}
	}

	/** Whole cubes: one per 2 troops, clamped to between 1 and 48. */
	static int cubes(int troops) {
		// Rounds up, so 1 troop gives 1 cube, 3 give 2, and 96 or more give 48.
		return Math.max(1, Math.min(48, (troops + 1) / 2));
	}

	/** The square-leaning formation width for a cube count. */
	static int formationWidth(int cubes) {
		// The factor 1.6 makes formations wider than deep, e.g. 48 cubes gives 9 across.
		return Math.max(1, (int) Math.ceil(Math.sqrt(cubes * 1.6)));
	}

	/** Losses: cubes thrown off the piece in the side's colour, one per two troops lost (at most 24). */
	private void casualties(Piece piece, int lost, VoxelTable.Mesh mesh, String viewer, String sect, float unit) {
		int color = TableRelations.of(viewer, sect, WarMapClient.wars).color;
		// At least one cube per loss and never more than 24, e.g. 5 lost gives 3.
		int n = Math.min(24, Math.max(1, (lost + 1) / 2));
		float ground = mesh.heightAt(piece.x, piece.z);
		for (int i = 0; i < n; i++) {
			Bit bit = new Bit();
			bit.x = piece.x + (rand() - 0.5f) * 0.12f * unit;
			bit.z = piece.z + (rand() - 0.5f) * 0.12f * unit;
			bit.y = ground + 0.05f;
			bit.vx = (rand() - 0.5f) * 0.6f;
			bit.vz = (rand() - 0.5f) * 0.6f;
			bit.vy = 0.5f + rand() * 0.5f;
			bit.max = bit.life = 1.2f + rand() * 0.6f;
			bit.size = 0.035f * unit;
			bit.color = color;
			bits.add(bit);
		}
	}

	// ---------- battle ----------

	private final List<Bit> bits = new ArrayList<>();
	private float sparkDebt;
	private float battleSparkDebt;
	private int drumCooldown;
	private long rng = 2685821657736338717L;

	private void spark(float x, float y, float z) {
		// Sparks and smoke stop spawning above 400 live bits. Casualties do not check this cap.
		if (bits.size() > 400) {
			return;
		}
		Bit bit = new Bit();
		bit.x = x;
		bit.y = y;
		bit.z = z;
		bit.vx = (rand() - 0.5f) * 0.5f;
		bit.vz = (rand() - 0.5f) * 0.5f;
		bit.vy = 0.3f + rand() * 0.6f;
		bit.max = bit.life = 0.35f + rand() * 0.3f;
		bit.size = 0.012f + rand() * 0.010f;
		bit.color = rand() < 0.5f ? 0xffffe08a : 0xffffffff;
		bit.glow = true;
		bits.add(bit);
	}

	/** A puff of smoke rising off a battered seat. */
	private void smoke(float x, float y, float z) {
		if (bits.size() > 400) {
			return;
		}
		Bit bit = new Bit();
		bit.x = x;
		bit.y = y;
		bit.z = z;
		bit.vx = 0.010f;
		bit.vy = 0.08f + rand() * 0.04f;
		bit.max = bit.life = 2.5f + rand();
		bit.size = 0.025f;
		bit.color = 0xff4a4644;
		bit.smoke = true;
		bits.add(bit);
	}

	private void stepBits(List<WarMapMesh.Quad> glow, List<WarMapMesh.Quad> solid, WarMapMesh.Axes axes, VoxelTable.Mesh mesh, float dt) {
		Iterator<Bit> it = bits.iterator();
		while (it.hasNext()) {
			Bit b = it.next();
			b.life -= dt;
			if (b.life <= 0f) {
				it.remove();
				continue;
			}
			if (!b.smoke) {
				// Sparks fall more slowly than casualty cubes, and smoke has no gravity.
				b.vy -= (b.glow ? 1.5f : 2.8f) * dt;
			}
			b.x += b.vx * dt;
			b.y += b.vy * dt;
			b.z += b.vz * dt;
			// Bits bounce off the ground, losing speed.
			float ground = mesh.heightAt(b.x, b.z);
			if (b.y < ground) {
				b.y = ground;
				// On a bounce the vertical speed keeps 30% and the sideways speed halves.
				b.vy = Math.abs(b.vy) * 0.3f;
				b.vx *= 0.5f;
				b.vz *= 0.5f;
			}
			float age = b.life / b.max;
			// Smoke puffs out as it rises; embers and blocks thin near death instead.
			float s = b.smoke ? b.size * (2.2f - age * 1.4f) : b.size * Math.min(1f, age * 2.5f);
			// Bits off the board are still simulated until they expire, but not drawn.
			if (!inside(b.x, b.z, 0f)) {
				continue;
			}
			// Smoke darkens as it ages.
			int color = b.smoke ? VoxelTable.scale(b.color, 0.7f + age * 0.5f) : b.color;
			WarMapMesh.addMarker(b.glow ? glow : solid, axes, W, L, b.x - s / 2f, b.z - s / 2f, s, s, b.y, b.y + s, color);
		}
	}

	private void drums(BlockPos at, CameraRenderState camera) {
		if (drumCooldown <= 0) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		// Drums are heard only within 12 blocks of the table block.
		if (mc.level == null || camera.pos.distanceTo(Vec3.atCenterOf(at)) > 12d) {
			return;
		}
		long tick = mc.level.getGameTime();
		// One beat every 30 game ticks. lastDrumTick stops several frames in the same tick from
		// playing it twice.
		if (tick % 30L != 0L || tick == lastDrumTick) {
			return;
		}
		lastDrumTick = tick;
		mc.level.playLocalSound(at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5,
				SoundEvents.NOTE_BLOCK_BASEDRUM.value(), SoundSource.BLOCKS, 0.12f, 0.55f, false);
	}

	private long lastDrumTick = -1L;
	/** Tracks whether we have told the server we are watching this table. */
	private final TableWatch watch = new TableWatch();

	/**
	 * Tell the server when we start or stop watching this table, as TableWatch decides from the
	 * camera distance. Skipped while the table screen is open.
	 */
	private void watchNearby(BlockPos at, CameraRenderState camera) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.getConnection() == null || mc.player == null || mc.gui.screen() instanceof WarTableScreen) {
			return;
		}
		TableWatch.Step step = watch.step(at.asLong(), camera.pos.distanceTo(Vec3.atCenterOf(at)), Util.getMillis());
		if (step == TableWatch.Step.NONE) {
			return;
		}
		boolean ping = step == TableWatch.Step.WATCH;
		// A "close" sends zero coordinates. Only "watch" carries the table's position.
		ClientPacketDistributor.sendToServer(new WarTableOrder(ping ? "watch" : "close",
				"", "", "", "", "", "", false, ping ? at.getX() : 0, ping ? at.getZ() : 0));
	}

	// ---------- cards and legend, in the world ----------

	private void cards(PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera,
			BlockPos at, WarMapMesh.Axes axes, List<Card> cards, View view, VoxelTable.@Nullable Mesh mesh) {
		// Cards stand over what they name, facing the camera, nearest first; a card that would
		// overlap one already placed waits for a later frame.
		net.minecraft.client.gui.Font font = Minecraft.getInstance().font;
		List<float[]> placed = new ArrayList<>();
		List<WarMapMesh.Quad> lines = new ArrayList<>();
		org.joml.Vector3f right = camera.orientation.transform(new org.joml.Vector3f(1, 0, 0));
		org.joml.Vector3f up = camera.orientation.transform(new org.joml.Vector3f(0, 1, 0));
		org.joml.Vector3f fwd = camera.orientation.transform(new org.joml.Vector3f(0, 0, -1));

		// The place you are looking at comes out FIRST and reserves its slot before anyone else.
		Place looked = lookedPlace(camera, at, axes, fwd);
		List<Card> order = new ArrayList<>(cards.size() + 1);
		if (looked != null) {
			order.add(looked.card());
			// Its footprint, marked on the table.
			WarMapMesh.addMarker(lines, axes, W, L, looked.px() - looked.radius() * 1.35f,
					looked.pz() - looked.radius() * 1.35f, looked.radius() * 2.7f, looked.radius() * 2.7f,
					looked.top() - 0.004f, looked.top() - 0.001f, LOOK_RING);
		}
		// Cards are sorted by distance to their base, nearest first, so near cards take their
		// slots first.
		cards.sort((a, b) -> Double.compare(distance(camera, at, axes, a), distance(camera, at, axes, b)));
		order.addAll(cards);

		for (Card card : order) {
			boolean place = looked != null && card == looked.card();
			float lx = WarMapMesh.localX(axes, card.px(), card.pz());
			float lz = WarMapMesh.localZ(axes, card.px(), card.pz());
			double d = distance(camera, at, axes, card);
			if (d > CARD_DISTANCE) {
				continue;
			}
			float scale = cardScale(d);
			float cw = (panelWidth(font, card) + 4) * scale; // a small margin around the panel
			float ch = 29f * scale;
			// The looked place's card sits just above its top; every other card floats above the rim.
			float y = place ? card.baseY() + 0.020f : Math.max(card.baseY(), RIM_Y) + 0.12f;
			double rx = at.getX() + lx - camera.pos.x;
			double ry = at.getY() + 0.5 + y - camera.pos.y;
			double rz = at.getZ() + lz - camera.pos.z;
			double depth = rx * fwd.x() + ry * fwd.y() + rz * fwd.z();
			// Depth is along the camera's forward axis. Anything within 0.2 in front of the camera
			// or behind it is dropped, which also keeps the division below finite.
			if (depth < 0.2) {
				continue; // behind the camera
			}
			float sx = (float) ((rx * right.x() + ry * right.y() + rz * right.z()) / depth);
			float sy = (float) ((rx * up.x() + ry * up.y() + rz * up.z()) / depth);
			// The rectangle is in projected units, so the overlap test works in screen space and a
			// far card takes less room.
			float[] rect = {sx - cw / 2f / (float) depth, sy, sx + cw / 2f / (float) depth, sy + ch / (float) depth};
			// Overlap test in screen space against the cards already placed.
			boolean clash = false;
			for (float[] p : placed) {
				if (rect[0] < p[2] && rect[2] > p[0] && rect[1] < p[3] && rect[3] > p[1]) {
					clash = true;
					break;
				}
			}
			if (clash) {
				continue;
			}
			placed.add(rect);
			if (!place) {
				// A thin tether down to the thing the card is for.
				WarMapMesh.addMarker(lines, axes, W, L, card.px() - 0.004f, card.pz() - 0.004f,
						0.008f, 0.008f, card.baseY(), y, 0xffe6dfcc);
			}
			pose.pushPose();
			pose.translate(lx, y, lz);
			pose.rotate(camera.orientation);
			pose.scale(scale, -scale, scale);
			panel(pose, collector, font, card);
			pose.popPose();
		}
		if (!lines.isEmpty()) {
			collector.submitCustomGeometry(pose, RenderTypes.entitySolid(WHITE), (p, buffer) -> {
				for (WarMapMesh.Quad q : lines) {
					emit(p, buffer, q, FULL_BRIGHT);
				}
			});
		}
		legend(pose, collector, camera, at, axes, font, view, viewerSect());
	}

	/** The place the camera is looking at, within card distance, if any. */
	private @Nullable Place lookedPlace(CameraRenderState camera, BlockPos at, WarMapMesh.Axes axes, org.joml.Vector3f fwd) {
		if (places.isEmpty()) {
			return null;
		}
		List<TableSpots.Spot> spots = new ArrayList<>(places.size());
		for (Place p : places) {
			float lx = WarMapMesh.localX(axes, p.px(), p.pz());
			float lz = WarMapMesh.localZ(axes, p.px(), p.pz());
			// The pick radius is at least 0.03 so tiny tokens can still be aimed at.
			spots.add(new TableSpots.Spot(at.getX() + lx, at.getY() + 0.5 + p.top(), at.getZ() + lz, Math.max(0.03f, p.radius())));
		}
		int i = TableSpots.looked(spots, camera.pos.x, camera.pos.y, camera.pos.z, fwd.x(), fwd.y(), fwd.z(), CARD_DISTANCE);
		return i < 0 ? null : places.get(i);
	}

	/** Whose colour a side wears: yours by relation, any other standing force by its own. */
	static int sideColor(String viewer, String sect) {
		// With no viewer, each sect wears its own faction colour and ownerless ground is neutral.
		if (viewer == null || viewer.isEmpty()) {
			return sect == null || sect.isEmpty() ? TableRelations.NEUTRAL.color : WarColors.faction(sect);
		}
		return TableRelations.of(viewer, sect, WarMapClient.wars).color;
	}

	private static double distance(CameraRenderState camera, BlockPos at, WarMapMesh.Axes axes, Card card) {
		float lx = WarMapMesh.localX(axes, card.px(), card.pz());
		float lz = WarMapMesh.localZ(axes, card.px(), card.pz());
		return camera.pos.distanceTo(new Vec3(at.getX() + lx, at.getY() + 0.5 + card.baseY(), at.getZ() + lz));
	}

	/** Card scale grows with distance up to 10 blocks, so farther cards stay readable. */
	private static float cardScale(double d) {
		// For example, 5 blocks gives 0.011, and 10 blocks or more gives 0.0145.
		return (float) (0.0075 + Math.min(d, 10.0) * 0.0007);
	}

	/** The card's width fits its text, at least 70 pixels. */
	static int panelWidth(net.minecraft.client.gui.Font font, Card card) {
		// The detail line gets 10 pixels extra for its person mark, and both lines get 22 for the
		// glyph and margins.
		return Math.max(70, Math.max(font.width(card.name()), font.width(card.detail()) + 10) + 22);
	}

	/** A dark plate with a thin light border. */
	private static void plainBox(PoseStack.Pose p, VertexConsumer buffer, float x0, float y0, float x1, float y1) {
		rect(p, buffer, x0, y0, x1, y1, -0.020f, 0xe0120e15);
		rect(p, buffer, x0, y0, x1, y0 + 0.6f, -0.010f, 0xff6e5a34);
		rect(p, buffer, x0, y1 - 0.6f, x1, y1, -0.010f, 0xff6e5a34);
		rect(p, buffer, x0, y0, x0 + 0.6f, y1, -0.010f, 0xff6e5a34);
		rect(p, buffer, x1 - 0.6f, y0, x1, y1, -0.010f, 0xff6e5a34);
	}

	/** A card: plate, accent stripe, the kind glyph, the name and the detail line. */
	private static void panel(PoseStack pose, SubmitNodeCollector collector, net.minecraft.client.gui.Font font, Card card) {
		// Visual order, so right-to-left text displays correctly.
		net.minecraft.util.FormattedCharSequence name = net.minecraft.network.chat.Component.literal(card.name()).getVisualOrderText();
		net.minecraft.util.FormattedCharSequence detail = net.minecraft.network.chat.Component.literal(card.detail()).getVisualOrderText();
		int w = panelWidth(font, card);
		int h = PANEL_H;
		float x0 = -w / 2f;
		float y0 = -h;
		collector.submitCustomGeometry(pose, RenderTypes.debugQuads(), (p, buffer) -> {
			// The plate, an accent stripe down its left edge, the kind glyph, and a small person
			// mark beside the detail line.
			plainBox(p, buffer, x0, y0, x0 + w, 0f);
			rect(p, buffer, x0 + 0.6f, y0 + 0.6f, x0 + 2.2f, -0.6f, -0.010f, card.accent() | 0xff000000);
			glyph(p, buffer, card.icon(), x0 + 4.5f, y0 + 3.5f, 1.4f, card.accent() | 0xff000000);
			glyph(p, buffer, TableGlyphs.PERSON, x0 + 16f, y0 + 15.5f, 1.0f, 0xffa69d8f);
		});
		collector.submitText(pose, x0 + 16f, y0 + 3.5f, name, false, net.minecraft.client.gui.Font.DisplayMode.NORMAL,
				FULL_BRIGHT, 0xffefe8da, 0, 0);
		collector.submitText(pose, x0 + 25f, y0 + 15f, detail, false, net.minecraft.client.gui.Font.DisplayMode.NORMAL,
				FULL_BRIGHT, 0xffa69d8f, 0, 0);
	}

	/**
	 * The legend plate, standing over the third-nearest board corner: the colour key and the scale
	 * of the board.
	 */
	private static void legend(PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera,
			BlockPos at, WarMapMesh.Axes axes, net.minecraft.client.gui.Font font, View view, String viewer) {
		float[][] corners = {
				{FRAME / 2f, FRAME / 2f}, {W - FRAME / 2f, FRAME / 2f},
				{FRAME / 2f, L - FRAME / 2f}, {W - FRAME / 2f, L - FRAME / 2f}
		};
		// The corners are sorted by squared distance to the camera. Index 2 is the third nearest,
		// so the plate stands to one side rather than at the near edge or the far end.
		java.util.Arrays.sort(corners, java.util.Comparator.comparingDouble(
				c -> camera.pos.distanceToSqr(at.getX() + WarMapMesh.localX(axes, c[0], c[1]),
						at.getY() + 0.5, at.getZ() + WarMapMesh.localZ(axes, c[0], c[1]))));
		float px = corners[2][0];
		float pz = corners[2][1];
		float lx = WarMapMesh.localX(axes, px, pz);
		float lz = WarMapMesh.localZ(axes, px, pz);
		float y = 0.87f; // height of the plate above the board
		double cx = at.getX() + lx;
		double cy = at.getY() + 0.5 + y;
		double cz = at.getZ() + lz;
		double d = camera.pos.distanceTo(new Vec3(cx, cy, cz));
		if (d > CARD_DISTANCE) {
			return;
		}
		float scale = cardScale(d);
		// The scale reads back from the view and the detail setting.
		double perVoxel = view.blocksPerPart() / FeelConfig.warMapVoxels();
		String scaleLine = String.format(Locale.ROOT, "1 voxel = %s blocks, heights \u00d7%s",
				trim(perVoxel), trim(HEIGHT_SCALE));
		boolean sectless = viewer == null || viewer.isEmpty();
		// With no sect there are two rows. Otherwise there is one row per relation, in enum order,
		// with swatches in the same order.
		String[] labels = sectless
				? new String[] {"Sects in their own colours", "Settlements (Purple)"}
				: java.util.Arrays.stream(TableRelations.values()).map(r -> r.legend).toArray(String[]::new);
		int[] swatches = sectless
				? new int[] {0xffd8d0bc, TableRelations.NEUTRAL.color}
				: java.util.Arrays.stream(TableRelations.values()).mapToInt(r -> r.color).toArray();
		String[] rows = labels;
		int widest = 0;
		for (String r : rows) {
			widest = Math.max(widest, font.width(r) + 22);
		}
		int w = Math.max(Math.max(font.width(scaleLine) + 10, widest), 108);
		// 16 for the title, 11 per row and 13 for the scale line.
		int h = 16 + rows.length * 11 + 13;
		pose.pushPose();
		pose.translate(lx, y, lz);
		pose.rotate(camera.orientation);
		pose.scale(scale, -scale, scale);
		float x0 = -w / 2f;
		float y0 = -h;
		collector.submitCustomGeometry(pose, RenderTypes.debugQuads(), (p, buffer) -> {
			plainBox(p, buffer, x0, y0, x0 + w, 0f);
			rect(p, buffer, x0 + 5f, y0 + 13f, x0 + w - 5f, y0 + 13.6f, -0.010f, 0xff6e5a34); // quiet ruling
			for (int i = 0; i < rows.length; i++) {
				float ry = y0 + 17f + i * 11;
				rect(p, buffer, x0 + 5.4f, ry - 0.6f, x0 + 13.6f, ry + 7.6f, -0.015f, 0xff050407);
				rect(p, buffer, x0 + 6f, ry, x0 + 13f, ry + 7f, -0.010f, swatches[i]);
			}
		});
		net.minecraft.util.FormattedCharSequence title = net.minecraft.network.chat.Component.literal("Legend").getVisualOrderText();
		collector.submitText(pose, x0 + 6f, y0 + 3f, title, false, net.minecraft.client.gui.Font.DisplayMode.NORMAL,
				FULL_BRIGHT, 0xfff2dca0, 0, 0);
		for (int i = 0; i < rows.length; i++) {
			net.minecraft.util.FormattedCharSequence line = net.minecraft.network.chat.Component.literal(rows[i]).getVisualOrderText();
			collector.submitText(pose, x0 + 17f, y0 + 16 + i * 11, line, false, net.minecraft.client.gui.Font.DisplayMode.NORMAL,
					FULL_BRIGHT, 0xffefe8da, 0, 0);
		}
		net.minecraft.util.FormattedCharSequence sc = net.minecraft.network.chat.Component.literal(scaleLine).getVisualOrderText();
		collector.submitText(pose, x0 + 5f, y0 + 17f + rows.length * 11, sc, false,
				net.minecraft.client.gui.Font.DisplayMode.NORMAL, FULL_BRIGHT, 0xffa69d8f, 0, 0);
		pose.popPose();
	}

	/** A scale figure for the legend: whole numbers read whole, odd ratios read as one decimal. */
	static String trim(double value) {
		// Values within 0.05 of a whole number print whole, e.g. 8.98 gives "9" and 8.9 gives
		// "8.9".
		if (Math.abs(value - Math.rint(value)) < 0.05) {
			return Long.toString(Math.round(value));
		}
		return String.format(Locale.ROOT, "%.1f", value);
	}

	// ---------- quad helpers ----------

	/** A flat quad in panel space, wound both ways so it shows from either side. */
	private static void rect(PoseStack.Pose p, VertexConsumer buffer, float x0, float y0, float x1, float y1, float z, int color) {
		// The first four vertices wind one way and the last four the other, so the quad is not
		// culled from either side.
		buffer.addVertex(p, x0, y0, z).setColor(color).setLight(FULL_BRIGHT);
		buffer.addVertex(p, x0, y1, z).setColor(color).setLight(FULL_BRIGHT);
		buffer.addVertex(p, x1, y1, z).setColor(color).setLight(FULL_BRIGHT);
		buffer.addVertex(p, x1, y0, z).setColor(color).setLight(FULL_BRIGHT);
		buffer.addVertex(p, x1, y0, z).setColor(color).setLight(FULL_BRIGHT);
		buffer.addVertex(p, x1, y1, z).setColor(color).setLight(FULL_BRIGHT);
		buffer.addVertex(p, x0, y1, z).setColor(color).setLight(FULL_BRIGHT);
		buffer.addVertex(p, x0, y0, z).setColor(color).setLight(FULL_BRIGHT);
	}

	private static void glyph(PoseStack.Pose p, VertexConsumer buffer, TableGlyphs glyph, float x, float y, float px, int color) {
		for (int gy = 0; gy < 7; gy++) {
			for (int gx = 0; gx < 7; gx++) {
				// Glyphs are 7x7 masks, drawn as one small square per lit cell.
				if (glyph.on(gx, gy)) {
					rect(p, buffer, x + gx * px, y + gy * px, x + (gx + 1) * px, y + (gy + 1) * px, -0.005f, color);
				}
			}
		}
	}

	// ---------- geometry ----------

	private static boolean inside(float px, float pz, float pad) {
		return px >= FRAME + pad && pz >= FRAME + pad && px <= W - FRAME - pad && pz <= L - FRAME - pad;
	}

	private float rand() {
		// An xorshift step on the instance state. The top 24 bits give a float in [0, 1). The seed
		// is nonzero, so the state never sticks at 0.
		rng ^= rng << 13;
		rng ^= rng >>> 7;
		rng ^= rng << 17;
		return (((rng >>> 40) & 0xFFFFFF)) / 16_777_216f;
	}

	/** True with probability p. */
	private boolean rng(float p) {
		return rand() < p;
	}

	private static int mix(int x) {
		x ^= x >>> 16;
		// An integer hash that spreads nearby seeds into unrelated bits for the per-cube jitter.
		x *= 0x7feb352d;
		x ^= x >>> 15;
		x *= 0x846ca68b;
		x ^= x >>> 16;
		return x;
	}

	private static long key(int x, int z) {
		// x goes into the high 32 bits and z's unsigned low 32 bits into the low half, so negative
		// z cannot clash with x.
		return ((long) x << 32) ^ (z & 0xffffffffL);
	}

	private static void emit(PoseStack.Pose pose, VertexConsumer buffer, WarMapMesh.Quad v, int light) {
		// Side faces are shaded only for full-bright quads, because lit quads already shade by
		// light. Lower corners are a further 14% darker for depth.
		boolean bright = light == FULL_BRIGHT;
		float side = Math.abs(v.nx()) > 0.5f ? 0.66f : 0.80f;
		int hi = v.top() || !bright ? v.color() : VoxelTable.scale(v.color(), side);
		int lo = v.top() ? v.color() : VoxelTable.scale(hi, 0.86f);
		vertex(pose, buffer, v.x0(), v.y0(), v.z0(), lo, v.nx(), v.ny(), v.nz(), light);
		vertex(pose, buffer, v.x1(), v.y1(), v.z1(), hi, v.nx(), v.ny(), v.nz(), light);
		vertex(pose, buffer, v.x2(), v.y2(), v.z2(), hi, v.nx(), v.ny(), v.nz(), light);
		vertex(pose, buffer, v.x3(), v.y3(), v.z3(), lo, v.nx(), v.ny(), v.nz(), light);
	}

	private static void vertex(PoseStack.Pose pose, VertexConsumer buffer, float x, float y, float z, int color, float nx, float ny, float nz, int light) {
		// The colour comes from the vertex; UV sits in the middle of the plain white texture.
		buffer.addVertex(pose, x, y, z).setColor(color).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
	}

	/**
	 * Picks the brighter of two packed light values by the sum of their block and sky levels (bits
	 * 4-7 and 20-23, each shifted up by four). On a tie the first argument is kept, so the
	 * starting light wins ties.
	 */
	private static int brighter(int a, int b) {
		int sa = (a & 0xF0) + ((a >> 16) & 0xF0);
		int sb = (b & 0xF0) + ((b >> 16) & 0xF0);
		return sa >= sb ? a : b;
	}

	// ---------- locale ----------

	private static String sectName(String sect) {
		String path = sect.substring(sect.lastIndexOf(':') + 1);
		return switch (path) {
			case "shaolin" -> "Shaolin";
			case "wudang" -> "Wudang";
			case "mount_hua" -> "Mount Hua";
			case "namgung" -> "Namgung";
			case "heavenly_demon" -> "Heavenly Demon Cult";
			default -> words(path);
		};
	}

	private static String words(String id) {
		String path = id.substring(id.lastIndexOf(':') + 1).replace('_', ' ');
		StringBuilder out = new StringBuilder(path.length());
		boolean up = true;
		for (char ch : path.toCharArray()) {
			out.append(up ? Character.toUpperCase(ch) : ch);
			up = ch == ' ';
		}
		return out.toString();
	}

	/** Drawn even when the block itself is off screen: the board reaches well past it. */
	public boolean shouldRenderOffScreen() {
		// The board extends past the block, so it keeps drawing when the block itself leaves the
		// view.
		return true;
	}

	/** Visible from 96 blocks away. */
	public int getViewDistance() {
		return 96;
	}

	@Override
	public net.minecraft.world.phys.AABB getRenderBoundingBox(WarMapTableBlockEntity blockEntity) {
		BlockPos pos = blockEntity.getBlockPos();
		// The box spans 8 blocks on every side plus the block and 4 up, covering the 4x8 board in
		// any facing.
		return new net.minecraft.world.phys.AABB(pos.getX() - 8, pos.getY(), pos.getZ() - 8, pos.getX() + 9, pos.getY() + 4, pos.getZ() + 9);
	}

	public static final class State extends BlockEntityRenderState {
		Direction facing = Direction.NORTH;
		/** Whether the full table is assembled. */
		boolean whole;
	}

	/** The slice of the world the board shows, in cells. */
	record View(double originX, double originZ, double panX, double panZ, double span) {
		/** The view the player set, centred on the selected centre. */
		static View current() {
			// A span of zero or less falls back to 9 cells.
			double span = WarMapClient.span <= 0 ? 9d : WarMapClient.span;
			double panX = WarMapClient.centreX() - span / 2;
			double panZ = WarMapClient.centreZ() - span / 2;
			// Quantize the origin to 48 steps per span so small moves of the centre do not shift
			// every voxel.
			double step = span / 48d;
			// Pan snaps to span/48, e.g. 0.1875 cells at span 9, so a moving centre changes the
			// view in steps and does not resample every frame.
			panX = Math.round(panX / step) * step;
			panZ = Math.round(panZ / step) * step;
			return new View(0, 0, panX, panZ, span);
		}

		double scale() {
			// The square view fits the board's 4 width. Span 9 gives 0.444 parts per cell.
			return W / span;
		}

		/** Centre the square view along the board's length. */
		double lengthOffset() {
			// Leftover length is split evenly front and back. At span 9 that is (8 - 4) / 2 = 2
			// parts each.
			return (L - span * scale()) / 2d;
		}

		/** Blocks one part-unit spans on this view - the one figure the scale sentence needs. */
		double blocksPerPart() {
			// At span 9, one part covers 64 / 0.444 = 144 blocks.
			return CELL_BLOCKS / scale();
		}

		float partX(double cellX) {
			return (float) ((cellX - panX) * scale());
		}

		float partZ(double cellZ) {
			return (float) ((cellZ - panZ) * scale() + lengthOffset());
		}

		double cellX(double partX) {
			return panX + partX / scale();
		}

		double cellZ(double partZ) {
			return panZ + (partZ - lengthOffset()) / scale();
		}

		/** Part-unit -> world block. */
		double worldX(double partX) {
			// W * 16 is 64 blocks per cell, equal to CELL_BLOCKS while the board is 4 wide.
			return originX + cellX(partX) * W * 16.0;
		}

		double worldZ(double partZ) {
			return originZ + cellZ(partZ) * W * 16.0;
		}
	}

	/** A host on the table: it slides toward its target rather than jumping. */
	private static final class Piece {
		float x;
		float z;
		float tx;
		float tz;
		float shownTroops;
		/**
		 * This is the last server troop count. Zero on a fresh piece marks it as new.
		 */
		int troops;
		boolean seen;
		boolean moving;
	}

	private static final class Bit {
		float x;
		float y;
		float z;
		float vx;
		float vy;
		float vz;
		float life;
		float max;
		float size;
		int color;
		boolean glow;
		/** Smoke rises, swells and fades instead of following gravity. */
		boolean smoke;
	}
}
