package com.syrobex.murimcraft.client.forge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.syrobex.murimcraft.forge.ArmourItems;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Renders extra 3D armour details on top of worn armour, for players and
 * armour stands.
 * <p>
 * What gets drawn on which armour item is read from {@code armour_extras.json}.
 * Each {@code groups[].bone} hangs a group from a vanilla bone of the parent
 * model, and {@code groups[].tint} is {@code "metal"} (the item's dye colour),
 * {@code "plume"} (the item's plume colour) or {@code "none"} (untinted).
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class ArmourExtrasLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>>
		extends RenderLayer<S, M> {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final Identifier FILE = Identifier.fromNamespaceAndPath("murimcraft",
			"armour_extras.json");
	/** Default plume colour, used when the stack carries no plume colour. */
	public static final int DEFAULT_PLUME = 0xB02E26;

	/** The vanilla bones a group may hang from. */
	enum Bone {
		HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG
	}

	/** What drives a group's colour: the armour's dye, the plume colour, or nothing. */
	enum Tint {
		METAL, PLUME, NONE
	}

	/** One baked detail piece: the model plus what colours it. */
	record Group(Bone bone, Tint tint, ModelPart part) {
	}

	/** The per-item slice of armour_extras.json: one cutout sheet, the pieces. */
	record Extras(Identifier texture, List<Group> groups) {
	}

	private ArmourExtrasLayer(RenderLayerParent<S, M> parent) {
		super(parent);
	}

	@Override
	public void submit(PoseStack pose, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
		// An invisible entity draws none of its extras, whatever armour it wears.
		if (state.isInvisible)
			return; // everything, extras included, vanishes with the potion
		// The map is built lazily on first use after each reload; an empty map means no file, a
		// failed parse or no entries, and nothing is drawn.
		Map<Item, Extras> map = extras();
		if (map.isEmpty())
			return;
		// The four armour slots are drawn independently, so each worn item with an entry adds its
		// own groups.
		draw(map, state.headEquipment, pose, collector, light, state);
		draw(map, state.chestEquipment, pose, collector, light, state);
		draw(map, state.legsEquipment, pose, collector, light, state);
		draw(map, state.feetEquipment, pose, collector, light, state);
	}

	private void draw(Map<Item, Extras> map, ItemStack stack, PoseStack pose, SubmitNodeCollector collector, int light, S state) {
		if (stack.isEmpty())
			return;
		// Only items listed in the file get extras; any other armour is left to vanilla rendering.
		Extras e = map.get(stack.getItem());
		if (e == null)
			return;
		M model = getParentModel();
		// The overlay carries the hurt flash, so extras redden together with the body they hang
		// from.
		int overlay = LivingEntityRenderer.getOverlayCoords(state, 0);
		for (Group g : e.groups) {
			int rgb = switch (g.tint) {
				// Undyed armour falls back to this fixed metal grey.
				case METAL -> DyedItemColor.getOrDefault(stack, 0xC9CCD4);
				case PLUME -> stack.getOrDefault(ArmourItems.PLUME.get(), DEFAULT_PLUME);
				case NONE -> 0xFFFFFF;
			};
			ModelPart bone = switch (g.bone) {
				case HEAD -> model.head;
				case BODY -> model.body;
				case RIGHT_ARM -> model.rightArm;
				case LEFT_ARM -> model.leftArm;
				case RIGHT_LEG -> model.rightLeg;
				case LEFT_LEG -> model.leftLeg;
			};
			// Bone visibility follows the parent model, so extras on a hidden bone disappear with
			// it.
			if (!bone.visible)
				continue; // a hidden bone hides its extras too
			// The bone's transform is pushed and popped per group so one group's pose never leaks
			// into the next.
			pose.pushPose();
			bone.translateAndRotate(pose);
			// Alpha is forced to opaque; the file's colours give only RGB.
			collector.submitModelPart(g.part, pose, RenderTypes.armorCutoutNoCull(e.texture), light, overlay,
					null, 0xFF000000 | rgb);
			pose.popPose();
		}
	}

	// --- Parsing --------------------------------------------------------------------

	/** The parsed file, cached until the next resource reload clears it. */
	private static @Nullable Map<Item, Extras> extras;

	static Map<Item, Extras> extras() {
		// The read goes through a local so a reload that nulls the field mid-call cannot make this
		// return null.
		Map<Item, Extras> map = extras;
		if (map != null)
			return map;
		// A fresh map is cached even when the file is missing or broken, so a failed read is not
		// retried every frame.
		map = new HashMap<>();
		try {
			Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(FILE);
			if (res.isPresent()) {
				try (Reader r = res.get().openAsReader()) {
					JsonObject items = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("items");
					for (var entry : items.entrySet()) {
						// An unknown id comes back as the registry's default item rather than
						// failing, and a repeated id keeps only the last entry.
						Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.getKey()));
						map.put(item, parse(entry.getValue().getAsJsonObject()));
					}
				}
			}
		} catch (Exception ex) {
			// An unreadable file degrades to vanilla rendering — better no extras than a crashed frame.
			LOGGER.warn("armour_extras.json could not be read; armour draws without its 3D details", ex);
		}
		// The cache holds whatever was parsed before an exception, so items after a malformed
		// entry get no extras.
		extras = map;
		return map;
	}

	/** One item's definition -> its baked groups. Throws on malformed data,
	 *  which {@link #extras()} catches for the whole file. */
	static Extras parse(JsonObject o) {
		// texture_size must be the pixel size of the cutout sheet, otherwise the UV offsets land
		// on the wrong texels.
		JsonArray size = o.getAsJsonArray("texture_size");
		int tw = size.get(0).getAsInt();
		int th = size.get(1).getAsInt();
		List<Group> groups = new ArrayList<>();
		for (JsonElement ge : o.getAsJsonArray("groups")) {
			JsonObject g = ge.getAsJsonObject();
			MeshDefinition mesh = new MeshDefinition();
			PartDefinition root = mesh.getRoot();
			// Cube names only need to be unique within a group; addOrReplaceChild would silently
			// drop a duplicate name.
			int i = 0;
			for (JsonElement ce : g.getAsJsonArray("cubes")) {
				JsonObject c = ce.getAsJsonObject();
				float[] from = floats(c, "from");
				float[] sz = floats(c, "size");
				// Optional tilt, authored beside the cube and composed into its pose below.
				float[] pivot = c.has("pivot") ? floats(c, "pivot") : new float[3];
				// Rotation is authored in degrees and converted to radians for the pose; a missing
				// pivot and rotation both default to zero.
				float[] rot = c.has("rotation") ? floats(c, "rotation") : new float[3];
				JsonArray uv = c.getAsJsonArray("uv");
				// mesh origin = the model-space pivot; the offsets keep the full unrotated
				// shape, so the rotation turns in place.
				root.addOrReplaceChild("c" + i++, CubeListBuilder.create()
						.texOffs(uv.get(0).getAsInt(), uv.get(1).getAsInt())
						.addBox(from[0] - pivot[0], from[1] - pivot[1], from[2] - pivot[2],
								sz[0], sz[1], sz[2]),
						PartPose.offsetAndRotation(pivot[0], pivot[1], pivot[2],
								(float) Math.toRadians(rot[0]), (float) Math.toRadians(rot[1]),
								(float) Math.toRadians(rot[2])));
			}
			// bone and tint are matched case-insensitively against the enums; an unknown name
			// throws and voids the whole file.
			groups.add(new Group(Bone.valueOf(g.get("bone").getAsString().toUpperCase(Locale.ROOT)),
					Tint.valueOf(g.get("tint").getAsString().toUpperCase(Locale.ROOT)),
					LayerDefinition.create(mesh, tw, th).bakeRoot()));
		}
		// The group list is copied to an immutable one because the baked Extras is shared across
		// every frame.
		return new Extras(Identifier.parse(o.get("texture").getAsString()), List.copyOf(groups));
	}

	private static float[] floats(JsonObject o, String key) {
		JsonArray a = o.getAsJsonArray(key);
		// Only the first three numbers are read; a shorter array throws.
		return new float[] { a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat() };
	}

	@SubscribeEvent
	static void reloads(AddClientReloadListenersEvent event) {
		// Clearing the cache on each resource reload makes the next frame re-read the file from
		// the new packs.
		event.addListener(Identifier.fromNamespaceAndPath("murimcraft", "armour_extras"),
				(ResourceManagerReloadListener) resources -> extras = null);
	}

	@SubscribeEvent
	static void addLayers(EntityRenderersEvent.AddLayers event) {
		// Both player skin models get the layer, so wide and slim arms both show extras.
		for (PlayerModelType skin : event.getSkins()) {
			AvatarRenderer<?> player = event.getPlayerRenderer(skin);
			if (player != null)
				player.addLayer(new ArmourExtrasLayer<>(player));
		}
		EntityRenderer<ArmorStand, ?> stand = event.getRenderer(EntityTypes.ARMOR_STAND);
		// The armour stand renderer is checked by type because the layer needs a living entity
		// renderer as its parent.
		if (stand instanceof LivingEntityRenderer living)
			living.addLayer(new ArmourExtrasLayer<>(living));
	}
}
