package com.syrobex.murimcraft.dev;

import com.mojang.math.Transformation;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.item.NpcSpawnEggs;
import com.syrobex.murimcraft.npc.EssentialCatalog;
import com.syrobex.murimcraft.npc.NpcPotential;
import com.syrobex.murimcraft.npc.NpcVariant;
import com.syrobex.murimcraft.npc.NpcVariants;
import com.syrobex.murimcraft.realm.HoldingTier;
import com.syrobex.murimcraft.realm.RealmFaction;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.settlement.event.HordeRole;
import com.syrobex.murimcraft.settlement.event.HordeSpawner;
import com.syrobex.murimcraft.site.MurimSites;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.war.UnitType;
import com.syrobex.murimcraft.war.WarBodies;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

import org.joml.Vector3f;

/**
 * The standing gallery: a figure of every NPC kind the mod can field, laid out in rows by category
 * with a label over each, plus the camera stops that frame them.
 */
public final class NpcLineup {

    public static final String ID = "lineup";

    /** Entity tag on every lineup figure and label — how they are cleared. */
    public static final String TAG = "murimcraft.lineup";

    private static final String LOG = "MURIM_LINEUP";

    /**
     * Sects whose robes are shown by rank; those not in {@link NpcVariants#SECTS} get their own
     * master, disciple, warrior and villager rows on a villager body.
     */
    public static final List<String> ROBE_SECTS = List.of(
            "murim_alliance", "mount_hua", "shaolin", "wudang", "namgung", "emei", "kunlun",
            "qingcheng", "moyong", "tang", "green_forest", "heavenly_demon");

    /** Living murimcraft types deliberately NOT shown, with the reason — logged on every build. */
    public static final Map<String, String> SKIPPED = Map.of(
            "war_puppet",
            "drawn only from a live squad layout (MassBattle, NoopRenderer otherwise);"
                    + " the War rows show its body");

    /** Default column width, in blocks. */
    static final double SLOT = 2.0;
    /** Columns per grid row. */
    static final int ROW_MAX = 10;
    /** Z of the first row in front of the anchor, in blocks. */
    static final double FIRST_ROW_Z = 4.5;
    /** How far the floor reaches past the first row, in blocks. */
    static final double NEAR = 5.0;
    /** Gap added between consecutive rows, in blocks. */
    static final double BEHIND = 1.5;

    private NpcLineup() {}

    /** Lineup sections; also the section order. */
    public enum Category {
        SECTS("Sects"),
        ROBES("Robes of sects without a seated master"),
        PROFESSIONS("Professions"),
        CULT("Divine Cult"),
        FACTIONS("Factions"),
        WAR("War bodies"),
        NAMED("Named NPCs"),
        MONSTERS("Monsters"),
        BOSSES("Bosses");

        public final String title;

        Category(String title) {
            this.title = title;
        }
    }

    /** How to create one figure (and its optional riding mount) at a column's foot position. */
    @FunctionalInterface
    interface Maker {
        Body make(ServerLevel level, double x, int y, double z);
    }

    /** The figure, and the entity it rides; either may be null. */
    record Body(Entity body, Entity mount) {}

    /**
     * One figure row: the label, the registered type it produces, and how to build it.
     * Width/height drive the spacing and the camera distance.
     */
    public record Entry(Category category,
                        Component name,
                        String detail,
                        EntityType<?> type,
                        double width,
                        double height,
                        Maker maker) {}

    /** A planned figure position: which entry stands where (before the anchor offset). */
    public record Spot(Entry entry, double x, double z, int row, int index) {}

    /** A camera stop: where the player stands and where it points, in anchor-relative coordinates. */
    public record Pose(double x, double eye, double z, float yaw, float pitch) {}

    /** The whole layout: figures in order, camera stops, and the extent the floor is laid under. */
    public record Plan(List<Spot> spots, List<Pose> poses, double minX, double maxX, double minZ, double maxZ) {}

    /** What {@link #build} put down: the figures and mounts, labels, and the tallies it logged. */
    public record Result(List<Entity> bodies,
                         Map<Category, Integer> perCategory,
                         Map<EntityType<?>, Integer> perType,
                         Set<EntityType<?>> living,
                         List<String> skipped,
                         List<String> failed,
                         List<Entity> labels) {}

    /**
     * Horizontal half-view per block of distance: the vertical half-angle of 35°, widened by a
     * 16:9 aspect and cut to 82% as a margin.
     */
    static final double HALF_WIDTH_PER_BLOCK = Math.tan(Math.toRadians(35.0)) * 16.0 / 9.0 * 0.82;
    /**
     * Visible height per block of distance for a 70° vertical field of view.
     */
    static final double VERTICAL_PER_BLOCK = 2.0 * Math.tan(Math.toRadians(35.0));
    static final int LABEL_WIDTH = 240;
    static final float LABEL_SCALE = 0.55F;
    static final double LABEL_STEP = 0.62;
    static final int CLEAR_HEIGHT = 16;

    /** The cached layout. */
    private static Plan plan;

    /** Builds the layout once and reuses it. */
    public static synchronized Plan plan() {
        // The layout is built once per run, so figures registered after the first call don't
        // appear until restart.
        if (plan == null) {
            plan = layout(entries());
        }
        return plan;
    }

    /** Camera stop #n (clamped). */
    public static Pose pose(int n) {
        List<Pose> poses = plan().poses();
        // Out-of-range indices are pinned to the first or last stop. This needs at least one pose
        // to exist.
        return poses.get(Math.min(Math.max(n, 0), poses.size() - 1));
    }

    /** Every camera stop, in layout order. */
    public static List<Pose> poses() {
        return plan().poses();
    }

    /** Living/non-living split of the murimcraft registry, for coverage decisions and logs. */
    public static List<EntityType<?>> livingTypes() {
        List<EntityType<?>> out = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            var id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            // Having default attributes is what counts as living here; murimcraft types without
            // them go to nonLivingTypes().
            if (id.getNamespace().equals(Murimcraft.MOD_ID) && DefaultAttributes.hasSupplier(type)) {
                out.add(type);
            }
        }
        return out;
    }

    public static List<Identifier> nonLivingTypes() {
        List<Identifier> out = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            var id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (id.getNamespace().equals(Murimcraft.MOD_ID) && !DefaultAttributes.hasSupplier(type)) {
                out.add(id);
            }
        }
        return out;
    }

    // --- the catalog ---

    /** The full figure list, in build order (category order is enforced by a stable sort). */
    static List<Entry> entries() {
        List<Entry> out = new ArrayList<>();
        Set<String> villagerShown = new LinkedHashSet<>();
        for (NpcVariant v : NpcVariants.ALL) {
            Category c = category(v);
            // Only one villager figure per sect in the Sects wing.
            if (c == Category.SECTS && v.kind() == NpcVariant.Kind.VILLAGER
                    && !villagerShown.add(v.sect())) {
                continue;
            }
            out.add(variant(c, v));
        }
        // Robe sects without a seated master: master, disciple, warrior and villager on a villager body.
        for (String sect : ROBE_SECTS) {
            // Robe sects that already have a seated master are covered by the variant loop above;
            // adding them again here would duplicate their rows.
            if (NpcVariants.SECTS.contains(sect)) {
                continue; // already shown with its master above
            }
            String name = NpcVariants.sectName(sect);
            out.add(variant(Category.ROBES, new NpcVariant(
                    sect + "_master", NpcVariant.Kind.MASTER, sect, "", "", "",
                    List.of(), name + " Master", NpcVariant.Body.VILLAGER)));
            out.add(variant(Category.ROBES, new NpcVariant(
                    sect + "_disciple", NpcVariant.Kind.DISCIPLE, sect, "", "", "",
                    List.of(), name + " Disciple", NpcVariant.Body.VILLAGER)));
            out.add(variant(Category.ROBES, new NpcVariant(
                    sect + "_warrior", NpcVariant.Kind.WARRIOR, sect, "", VillageProfession.SOLDIER.id(), "",
                    List.of(), name + " Warrior", NpcVariant.Body.VILLAGER)));
            out.add(variant(Category.ROBES, new NpcVariant(
                    sect + "_villager", NpcVariant.Kind.VILLAGER, sect, "", VillageProfession.FARMER.id(), "",
                    List.of(), name + " Villager", NpcVariant.Body.VILLAGER)));
        }
        // Profession uniforms: the untagged villagers of the first sect.
        String first = NpcVariants.SECTS.getFirst();
        for (NpcVariant v : NpcVariants.ALL) {
            if (v.sect().equals(first)
                    && v.kind() == NpcVariant.Kind.VILLAGER
                    && v.tags().isEmpty()) {
                out.add(variant(Category.PROFESSIONS, v));
            }
        }
        // War bodies of every faction: each unit type, plus a commander.
        for (RealmFaction f : RealmFactions.ALL) {
            Identifier sect = Identifier.parse(f.id());
            String side = NpcVariants.sectName(sect.getPath());
            for (UnitType type : UnitType.values()) {
                out.add(war(sect, side, type, false));
            }
            // Each faction's commander is built as an ELITES unit with the commander flag set.
            out.add(war(sect, side, UnitType.ELITES, true));
        }
        // Named NPCs — from the catalog itself, so a new seat is covered the moment it is made.
        for (EssentialCatalog def : EssentialCatalog.ORDER) {
            if (def.id().startsWith("council_elder_") && !def.id().equals("council_elder_0")) {
                continue; // council elders share one look: show only the first
            }
            out.add(named(def.id(), def.label(), seatDetail(def), def.kind() == EssentialCatalog.Kind.SECT_MASTER
                    ? MurimSites.SECT_MASTER.get() : def.kind() == EssentialCatalog.Kind.VILLAGER
                    ? MurimVillages.VILLAGER.get() : MurimVillages.WARRIOR.get()));
        }
        // Quest givers per faction: one figure per distinct rank across the holding tiers.
        for (RealmFaction f : RealmFactions.ALL) {
            String path = Identifier.parse(f.id()).getPath();
            Set<String> ranks = new LinkedHashSet<>();
            for (HoldingTier tier : HoldingTier.values()) {
                String rank = f.rules().questGiver(tier);
                // Tiers that share a rank yield one figure; the id names the first tier that
                // produced that rank.
                if (ranks.add(rank)) {
                    String id = "quest_giver/" + path + "/" + tier.getSerializedName() + "/" + rank;
                    out.add(named(id,
                            Component.translatable("npc.murimcraft.quest_giver." + rank),
                            NpcVariants.sectName(path) + " · quest giver (" + tier.getSerializedName() + ")",
                            MurimVillages.WARRIOR.get()));
                }
            }
        }
        // Horde creatures, every role, built through the spawner's own body builder.
        for (HordeRole role : HordeRole.values()) {
            out.add(horde(role));
        }
        // Every other living murimcraft type with no curated row stands as its bare type.
        Set<EntityType<?>> curated = new LinkedHashSet<>();
        for (Entry e : out) {
            curated.add(e.type());
        }
        for (EntityType<?> type : livingTypes()) {
            String path = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
            if (!curated.contains(type) && !SKIPPED.containsKey(path)) {
                // Large types go to the Bosses wing.
                boolean big = type.getHeight() > 4.0F || type.getWidth() > 2.0F;
                out.add(new Entry(big ? Category.BOSSES : Category.MONSTERS, type.getDescription(),
                        "type only (no curated row yet)", type, slot(type.getWidth()),
                        type.getHeight(), (level, x, y, z) -> new Body(type.create(level, EntitySpawnReason.COMMAND), null)));
            }
        }
        // List.sort is stable, so entries keep their build order within each category; only the
        // category order changes.
        out.sort(Comparator.comparingInt(entry -> entry.category.ordinal()));
        return out;
    }

    private static Category category(NpcVariant v) {
        if (v.kind() == NpcVariant.Kind.BANDIT) {
            return Category.FACTIONS;
        }
        // The alliance leader is placed with the factions and not with its sect.
        if (v.rank().equals("alliance_leader")) {
            return Category.FACTIONS;
        }
        // Heavenly Demon NPCs with a rank, city role or tags form the cult's own wing.
        if (v.sect().equals("heavenly_demon")
                && (!v.rank().isEmpty() || !v.cityRole().isEmpty() || !v.tags().isEmpty())) {
            return Category.CULT;
        }
        return Category.SECTS;
    }

    /** The label's human role line. */
    private static String role(NpcVariant v) {
        return switch (v.kind()) {
            case MASTER -> "master";
            case DISCIPLE -> "disciple";
            case BANDIT -> v.tags().isEmpty() ? "bandit" : "bandit captain";
            case VILLAGER -> v.profession().isEmpty() ? "villager"
                    : "villager: " + v.profession().replace('_', ' ');
            case WARRIOR -> (v.rank().isEmpty() ? "warrior" : "rank " + v.rank().replace('_', ' '))
                    + (v.profession().equals(VillageProfession.MARTIAL_ARTIST.id()) ? " (martial artist)" : "")
                    + (v.cityRole().isEmpty() ? "" : " · " + v.cityRole().replace('_', ' '));
        };
    }

    /** A row for one variant, spawned from its spawn egg data. */
    private static Entry variant(Category c, NpcVariant v) {
        EntityType<?> type = NpcSpawnEggs.typeOf(v);
        String detail = (v.sect().isEmpty() ? "" : NpcVariants.sectName(v.sect()) + " · ") + role(v);
        return new Entry(c, Component.literal(v.label()), detail, type, SLOT, type.getHeight(),
                (level, x, y, z) -> {
                    // The spawn egg's entity data is applied through the same custom-tag path an
                    // egg uses, so the figure matches what the egg would spawn.
                    Entity e = type.create(level, m -> EntityType.updateCustomEntityTag(level, null,
                                    m, TypedEntityData.of(type, v.entityData())),
                            BlockPos.containing(x, y, z), EntitySpawnReason.SPAWN_ITEM_USE, false, false);
                    return new Body(e, null);
                });
    }

    private static String seatDetail(EssentialCatalog def) {
        String sect = NpcVariants.sectName(def.sectPath());
        String s = switch (def.kind()) {
            case SECT_MASTER -> "sect master";
            case VILLAGER -> def.profession().replace('_', ' ');
            case WARRIOR -> def.rank().isEmpty() ? def.profession().replace('_', ' ') : def.rank().replace('_', ' ');
        };
        return sect + " · named " + s;
    }

    /** A named NPC row, set up from the catalog entry (sect, rank, profession). */
    private static Entry named(String identity, Component label, String detail, EntityType<?> type) {
        return new Entry(Category.NAMED, label, detail, type, SLOT, type.getHeight(),
                (level, x, y, z) -> {
                    var def = EssentialCatalog.resolve(identity);
                    // If the identity no longer resolves, this returns an empty body, and build()
                    // then records it as "could not be created".
                    if (def == null) {
                        return new Body(null, null);
                    }
                    Entity e = type.create(level, EntitySpawnReason.COMMAND);
                    if (e instanceof SectMaster m) {
                        m.setup(def.sect(), def.master());
                    }
                    if (e instanceof SectVillager v) {
                        v.setSect(def.sect());
                        if (!def.rank().isEmpty()) {
                            v.setRank(def.rank());
                        }
                        com.syrobex.murimcraft.hierarchy.DemonicSupremes.byIdentity(identity)
                                .ifPresent(s -> com.syrobex.murimcraft.hierarchy.DemonicSupremes.dress(v, s));
                        if (!def.profession().isEmpty()) {
                            v.setProfession(VillageProfession.parse(def.profession()));
                        }
                        if (def == EssentialCatalog.CITY_CAPTAIN) {
                            v.setCityRole("guard_captain");
                        }
                    }
                    // The figure's realm: its start realm, capped by its potential.
                    int realm = Math.min(NpcPotential.clamp(def.startRealm()),
                            NpcPotential.clamp(def.potential()));
                    if (e instanceof Mob mob && def.mobRealm()) {
                        com.syrobex.murimcraft.world.MobCultivation.apply(mob,
                                new com.syrobex.murimcraft.world.MobRealm(realm, false));
                    }
                    // The standing is set here even when mobRealm is false. still() only fills one
                    // in for figures that lack it, so the one set here is kept.
                    if (e instanceof Mob mob) {
                        standing(mob, realm);
                    }
                    return new Body(e, null);
                });
    }

    /** A war row for a faction and unit type, built by {@link WarBodies#lineupBody}. */
    private static Entry war(Identifier sect, String side, UnitType type, boolean commander) {
        boolean cavalry = type == UnitType.CAVALRY;
        String kind = commander ? "commander" : type.id();
        EntityType<?> body = MurimVillages.WARRIOR.get();
        return new Entry(Category.WAR, Component.literal(side + " " + NpcVariants.title(kind)),
                side + " · war body: " + kind, body, cavalry ? 2.6 : SLOT,
                cavalry ? 2.9 : body.getHeight(),
                (level, x, y, z) -> {
                    Mob mob = WarBodies.lineupBody(level, sect, type, commander, x, y, z);
                    // Cavalry rides a saddled horse.
                    Entity horse = null;
                    if (cavalry && mob != null) {
                        // The cast assumes the horse type creates an AbstractHorse; a null result
                        // only leaves the rider without a mount.
                        AbstractHorse h = (AbstractHorse) EntityTypes.HORSE.create(level, EntitySpawnReason.COMMAND);
                        if (h != null) {
                            h.setAge(0);
                            h.setTamed(true);
                            h.setItemSlot(EquipmentSlot.SADDLE, new ItemStack(Items.SADDLE));
                            horse = h;
                        }
                    }
                    return new Body(mob, horse);
                });
    }

    /** A horde creature row, built by the spawner's own body builder, mount included. */
    private static Entry horde(HordeRole role) {
        EntityType<?> type = HordeSpawner.bodyType(role);
        EntityType<?> mount = HordeSpawner.mountType(role);
        boolean giant = role == HordeRole.GIANT;
        Component name = giant ? Component.translatable("murimcraft.event.horde.titan")
                : Component.literal(NpcVariants.title(role.name().toLowerCase(java.util.Locale.ROOT)));
        String detail = "horde role " + role.name().toLowerCase(java.util.Locale.ROOT)
                + (role.elite() ? " (elite)" : "");
        return new Entry(giant ? Category.BOSSES : Category.MONSTERS, name, detail, type,
                slot(Math.max(type.getWidth(), mount == null ? 0 : mount.getWidth())),
                type.getHeight() + (mount == null ? 0 : mount.getHeight() * 0.75),
                (level, x, y, z) -> {
                    Mob body = HordeSpawner.body(level, role, BlockPos.containing(x, y, z));
                    Entity m = mount == null ? null : mount.create(level, EntitySpawnReason.COMMAND);
                    if (m instanceof AgeableMob a) {
                        a.setAge(0);
                    }
                    return new Body(body, m);
                });
    }

    /** Column width: the entity's width plus a gap, never below {@link #SLOT}. */
    private static double slot(double width) {
        // A 3.0-wide entity gets a 4.6 column; anything 0.4 wide or less keeps the 2.0 default.
        return Math.max(SLOT, width + 1.6);
    }

    // --- layout (pure: entries in, plan out) ---

    /**
     * Arrange the entries: a new row per category and every {@link #ROW_MAX} entries, columns
     * centred, each row further back; then cover each row with camera stops, each spanning as
     * many consecutive columns as fit the view at the distance their height needs.
     */
    static Plan layout(List<Entry> entries) {
        List<List<Entry>> rows = new ArrayList<>();
        Category current = null;
        for (Entry e : entries) {
            // A row breaks on a category change or once it holds ROW_MAX entries; current starts
            // null, so the first entry always opens a row and rows.getLast() is never read on an
            // empty list.
            if (e.category() != current || rows.getLast().size() >= ROW_MAX) {
                rows.add(new ArrayList<>());
                current = e.category();
            }
            rows.getLast().add(e);
        }
        List<Spot> spots = new ArrayList<>();
        List<Pose> poses = new ArrayList<>();
        double z = FIRST_ROW_Z;
        double minX = 0;
        double maxX = 0;
        for (int r = 0; r < rows.size(); r++) {
            List<Entry> row = rows.get(r);
            double tallest = 0;
            double total = 0;
            for (Entry e : row) {
                tallest = Math.max(tallest, e.height());
                total += e.width();
            }
            double distance = distance(tallest);
            if (r > 0) {
                // Rows step toward negative Z. Each later row moves back by its own camera
                // distance plus 1.5, so its cameras, which stand in front of it, fall in the gap
                // and not inside the row before.
                z -= distance + BEHIND; // leave room for this row's cameras in front of it
            }
            // Columns are centred on x = 0.5, the middle of the anchor block. A row of ten
            // 2.0-wide columns (total 20) runs from -9.5 to 10.5.
            double x = 0.5 - total / 2.0;
            // Column extents: left edge, right edge, height.
            List<double[]> slots = new ArrayList<>();
            for (int i = 0; i < row.size(); i++) {
                Entry e = row.get(i);
                double cx = x + e.width() / 2.0;
                spots.add(new Spot(e, cx, z, r, i));
                slots.add(new double[] {x, x + e.width(), e.height()});
                x += e.width();
            }
            minX = Math.min(minX, 0.5 - total / 2.0);
            maxX = Math.max(maxX, 0.5 + total / 2.0);
            // Extend the span while its width still fits the view at the distance its tallest column needs.
            for (int i = 0; i < slots.size(); i++) {
                double h = slots.get(i)[2];
                int j = i;
                while (j + 1 < slots.size()) {
                    double hh = Math.max(h, slots.get(j + 1)[2]);
                    double d = distance(hh);
                    double half2 = d * HALF_WIDTH_PER_BLOCK;
                    if (slots.get(j + 1)[1] - slots.get(i)[0] <= 2 * half2) {
                        h = hh;
                        j++;
                    } else {
                        break;
                    }
                }
                // One camera per span, centred on it.
                double d2 = Math.max(distance(h), distance);
                double cx = (slots.get(i)[0] + slots.get(j)[1]) / 2.0;
                // Spans over 3.2 blocks tall get a level camera at half the label height; shorter
                // ones get a fixed eye of 2.1 and a 9° downward pitch.
                boolean tall = h > 3.2; // tall spans are viewed level from mid-height
                double eye = tall ? (labelHeight(h) + 1.0) / 2.0 : 2.1;
                float pitch = tall ? 0F : 9F;
                // Camera south of the row, looking north (yaw 180).
                poses.add(new Pose(cx, eye, z + Math.min(d2, distance), 180F, pitch));
                // Set to the span's last column; the loop's i++ then starts the next span right
                // after it, so spans never overlap.
                i = j;
            }
        }
        // minZ is the last row's Z, the farthest one back, and maxZ reaches NEAR past the first
        // row so the cameras stand on the floor. minX and maxX start at 0, so the extent always
        // takes in the anchor column.
        return new Plan(List.copyOf(spots), List.copyOf(poses), minX, maxX, z,
                FIRST_ROW_Z + NEAR);
    }

    /**
     * Camera distance at which a {@code height}-tall figure and its label fit the vertical view,
     * never less than 5 blocks.
     */
    static double distance(double height) {
        // Worked example: a 2.0-tall figure has label height 2.3, so (2.3 + 2.3) / (2·tan 35° ≈
        // 1.40) + 0.5 ≈ 3.8, which rounds up to the 5-block minimum. A 10-tall figure has label
        // height 11.6, giving about 10.4 blocks.
        return Math.max(5.0, (labelHeight(height) + 2.3) / VERTICAL_PER_BLOCK + 0.5);
    }

    static double labelHeight(double height) {
        // Above 4 blocks the label rises in proportion (×1.1 + 0.6) to clear big models; at or
        // below 4 blocks it sits a fixed 0.3 above the head.
        return height > 4.0 ? height * 1.1 + 0.6 : height + 0.3;
    }

    // --- the build ---

    public static Result build(ServerLevel level, BlockPos origin, boolean ground) {
        Plan p = plan();
        int ox = origin.getX();
        int floor = origin.getY();
        int oz = origin.getZ();

        // Old figures and labels are removed before anything is placed, so rebuilding never stacks
        // two lineups.
        clear(level);

        if (ground) {
            // Concrete floor under the whole grid plus a margin, with the space above it cleared.
            BlockState concrete = Blocks.CONCRETE.lightGray().defaultBlockState();
            BlockState air = Blocks.AIR.defaultBlockState();
            // The floor reaches 2 blocks past the grid on the X sides, 3 behind the last row, and
            // 2 past maxZ.
            int x0 = ox + (int) Math.floor(p.minX()) - 2;
            int x1 = ox + (int) Math.ceil(p.maxX()) + 2;
            int z0 = oz + (int) Math.floor(p.minZ()) - 3;
            int z1 = oz + (int) Math.ceil(p.maxZ()) + 2;
            var at = new BlockPos.MutableBlockPos();
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    level.setBlock(at.set(x, floor - 1, z), concrete, Block.UPDATE_CLIENTS);
                    for (int dy = 0; dy < CLEAR_HEIGHT; dy++) {
                        at.set(x, floor + dy, z);
                        // Only blocks that are not already air get set, which avoids needless
                        // block updates over the CLEAR_HEIGHT column.
                        if (!level.getBlockState(at).isAir()) {
                            level.setBlock(at, air, Block.UPDATE_CLIENTS);
                        }
                    }
                }
            }
        }

        List<Entity> bodies = new ArrayList<>();
        Map<Category, Integer> perCategory = new LinkedHashMap<>();
        Map<EntityType<?>, Integer> perType = new LinkedHashMap<>();
        List<String> failed = new ArrayList<>();
        List<Entity> labels = new ArrayList<>();
        for (Spot s : p.spots()) {
            double x = ox + s.x();
            double z = oz + s.z();
            Entry e = s.entry();
            String what = e.category().title + " / " + e.name().getString() + " ("
                    + BuiltInRegistries.ENTITY_TYPE.getKey(e.type()) + ")";
            Body b;
            try {
                b = e.maker().make(level, x, floor, z);
            } catch (RuntimeException ex) {
                failed.add(what + ": " + ex);
                continue;
            }
            if (b == null || b.body() == null) {
                failed.add(what + ": could not be created");
                continue;
            }
            if (b.mount() != null) {
                // Mount first; the rider climbs on once both are in the level.
                still(b.mount(), x, floor, z);
                // The mount has to be in the level before the rider can start riding it. If it is
                // refused, the rider is never added.
                if (!level.addFreshEntity(b.mount())) {
                    failed.add(what + ": its mount was refused by the level");
                    continue;
                }
                bodies.add(b.mount());
            }
            still(b.body(), x, floor, z);
            if (!level.addFreshEntity(b.body())) {
                if (b.mount() != null) {
                    // The mount has already been added, so it is discarded here; it also stays
                    // listed in bodies.
                    b.mount().discard(); // no riderless mount left behind
                }
                failed.add(what + ": refused by the level (a join rule cancelled it)");
                continue;
            }
            if (b.mount() != null) {
                // Rider and mount are both frozen at the same spot; riding then puts the rider in
                // place on the mount.
                b.body().startRiding(b.mount(), true, true);
            }
            bodies.add(b.body());
            perCategory.merge(e.category(), 1, Integer::sum);
            perType.merge(b.body().getType(), 1, Integer::sum);
            // Labels grow with the camera distance; odd columns sit a step higher so neighbours don't overlap.
            float grow = (float) Math.max(1.0, distance(e.height()) / 5.0);
            // Odd indices lift the label by one scaled step so that labels on neighbouring columns
            // don't overlap.
            Entity tag = label(level, x, floor + labelHeight(e.height())
                    + (s.index() % 2) * LABEL_STEP * grow, z, e, grow);
            if (tag != null) {
                labels.add(tag);
            }
        }

        // Coverage, logged: skipped living types with their reasons, and figures per type.
        List<String> skipped = new ArrayList<>();
        Set<EntityType<?>> living = new LinkedHashSet<>(livingTypes());
        for (EntityType<?> type : living) {
            String path = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
            if (SKIPPED.containsKey(path)) {
                skipped.add("murimcraft:" + path + ": " + SKIPPED.get(path));
            }
        }
        Murimcraft.LOGGER.info("{} built figures={} labels={} origin={},{},{} rows={} frames={} categories={}",
                LOG, bodies.size() - mounts(bodies), labels.size(), ox, floor, oz,
                p.spots().isEmpty() ? 0 : p.spots().getLast().row() + 1, p.poses().size(), perCategory);
        for (EntityType<?> type : living) {
            Murimcraft.LOGGER.info("{} type {} figures={}", LOG,
                    BuiltInRegistries.ENTITY_TYPE.getKey(type), perType.getOrDefault(type, 0));
        }
        for (String s : skipped) {
            Murimcraft.LOGGER.info("{} skip {}", LOG, s);
        }
        // Registered murimcraft types without attributes are never shown; list them.
        Murimcraft.LOGGER.info("{} not living (never shown): {}", LOG, nonLivingTypes());
        for (String f : failed) {
            Murimcraft.LOGGER.warn("{} FAILED {}", LOG, f);
        }
        // Lineup entities are invulnerable but could still show fire, so the listener puts out
        // fire on them.
        armListener();
        return new Result(List.copyOf(bodies), perCategory, perType, living, skipped, failed, List.copyOf(labels));
    }

    // --- stands and labels ---

    private static int mounts(List<Entity> bodies) {
        int n = 0;
        for (Entity e : bodies) {
            if (e.getPassengers().size() > 0) {
                n++;
            }
        }
        return n;
    }

    /** Discard every lineup figure and label in the level. Returns how many were removed. */
    public static int clear(ServerLevel level) {
        List<Entity> old = new ArrayList<>();
        for (Entity e : level.getAllEntities()) {
            if (e.entityTags().contains(TAG)) {
                old.add(e);
            }
        }
        old.forEach(Entity::discard);
        return old.size();
    }

    /** Freeze a fresh figure: no AI, no gravity, invulnerable and silent, tagged for clearing. */
    private static void still(Entity e, double x, int y, double z) {
        // Every figure faces yaw 0 (south), toward the cameras that look north from in front of
        // the row.
        e.snapTo(x, y, z, 0F, 0F);
        e.setYHeadRot(0F);
        e.setNoGravity(true);
        e.setPermanentlyInvulnerable(true);
        e.setSilent(true);
        e.addTag(TAG);
        if (e instanceof Mob mob) {
            mob.setNoAi(true);
            // Persistence keeps the frozen figures from despawning once players are away.
            mob.setPersistenceRequired();
            mob.setYBodyRot(0F);
            // Sect villagers and masters without a standing yet get one from their realm.
            if ((mob instanceof SectVillager || mob instanceof com.syrobex.murimcraft.site.SectMaster)
                    && !mob.hasData(com.syrobex.murimcraft.npc.NpcTiers.STANDING)) {
                standing(mob, com.syrobex.murimcraft.cultivation.MurimAttachments.get(mob).realm());
            }
        } else if (e instanceof LivingEntity living) {
            living.setYBodyRot(0F);
        }
    }

    /** Gives the figure a standing at the given realm. */
    private static void standing(Mob mob, int realm) {
        mob.setData(com.syrobex.murimcraft.npc.NpcTiers.STANDING,
                com.syrobex.murimcraft.npc.NpcStanding.miscellaneous(realm, realm, 0F,
                        mob.blockPosition(), mob.level().dimension().identifier().toString()));
    }

    /**
     * The per-figure label: name (white), role (gray), exact registered type (aqua), on a
     * semi-transparent black plate. Built from raw NBT with the level's registry ops.
     */
    private static Entity label(ServerLevel level, double x, double y, double z, Entry e, float grow) {
        Component text = Component.empty()
                .append(e.name().copy().withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD))
                .append("\n").append(Component.literal(e.detail()).withStyle(ChatFormatting.GRAY))
                .append("\n").append(Component.literal("" + BuiltInRegistries.ENTITY_TYPE.getKey(e.type()))
                        .withStyle(ChatFormatting.AQUA));
        RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        CompoundTag tag = new CompoundTag();
        // The text is encoded with registry-aware ops because components can refer to registry
        // content.
        tag.put("text", ComponentSerialization.CODEC.encodeStart(ops, text).getOrThrow());
        tag.putString("billboard", "center"); // always faces the viewer
        tag.putInt("line_width", LABEL_WIDTH);
        // As an int literal, 0x99000000 is negative; it is read as ARGB with alpha 0x99.
        tag.putInt("background", 0x99000000); // ARGB: semi-transparent black
        tag.put("transformation", Transformation.EXTENDED_CODEC
                .encodeStart(NbtOps.INSTANCE, new Transformation(
                        null, null, new Vector3f(LABEL_SCALE * grow), null))
                .getOrThrow());
        // Full brightness so labels stay readable in the dark.
        CompoundTag brightness = new CompoundTag();
        brightness.putInt("sky", 15);
        brightness.putInt("block", 15);
        tag.put("brightness", brightness);
        Optional<Entity> made = EntityType.create(EntityTypes.TEXT_DISPLAY,
                TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag),
                level, EntitySpawnReason.COMMAND);
        // An empty result means the display could not be made; the figure stays, and only its
        // label is left out.
        if (made.isEmpty()) {
            return null;
        }
        Entity display = made.get();
        display.snapTo(x, y, z, 0F, 0F);
        display.addTag(TAG);
        return level.addFreshEntity(display) ? display : null;
    }

    /** Registers, once, a tick listener that puts out fires on lineup entities. */
    private static synchronized void armListener() {
        // The static flag keeps the listener from being registered twice across builds; the method
        // is synchronized so two builds can't both register it.
        if (listening) {
            return;
        }
        listening = true;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.tick.EntityTickEvent.Post event) -> {
                    Entity e = event.getEntity();
                    // Checked server-side only; it matches on the lineup tag, so other burning
                    // entities are left alone.
                    if (!e.level().isClientSide()
                            && e.getRemainingFireTicks() > 0
                            && e.entityTags().contains(TAG)) {
                        e.clearFire();
                    }
                });
    }

    private static boolean listening;
}
