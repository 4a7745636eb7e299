package com.syrobex.murimcraft.province;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.world.geo.Province;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The realm's political map: which powers hold each province.
 *
 * Only provinces whose owners differ from the baked start ({@link #initial})
 * are stored, so a fresh world has no map entries at all.
 */
public final class ProvinceOwners extends SavedData {

    /** Owners per changed province, as sect/alliance ids ("murimcraft:wudang"). */
    public static final Codec<ProvinceOwners> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf())
                    .optionalFieldOf("changed", Map.of()).forGetter(o -> Map.copyOf(o.changed))
    ).apply(i, ProvinceOwners::new));

    public static final SavedDataType<ProvinceOwners> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "province_owners"),
            ProvinceOwners::new, CODEC);

    /** Province name → owners, overriding the baked start. */
    private final Map<String, List<String>> changed = new HashMap<>();
    /** Bumped on every change. */
    private int revision;

    public ProvinceOwners() {
    }

    /**
     * Entries whose key is no longer a Province constant are dropped on load, so a renamed or
     * removed province loses its override and falls back to no saved change.
     */
    private ProvinceOwners(Map<String, List<String>> changed) {
        for (var e : changed.entrySet()) {
            try {
                Province.valueOf(e.getKey()); // entries for unknown provinces are dropped
                // Copies the decoded list so later edits to the codec's map cannot reach this
                // state.
                this.changed.put(e.getKey(), List.copyOf(e.getValue()));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    public static ProvinceOwners get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Replaces every entry with {@code other}'s and bumps the revision. */
    public void replaceWith(ProvinceOwners other) {
        // Clear before putAll so provinces that only this instance overrode fall back to the baked
        // start.
        changed.clear();
        changed.putAll(other.changed);
        // The revision is bumped even when other holds the same entries, so a watcher of revision
        // always sees a replace.
        this.revision++;
        this.setDirty();
    }

    /** The baked start of the political map — who held what before any war. */
    public static List<String> initial(Province p) {
        return switch (p) {
            case HENAN -> ids("shaolin");
            case SHANDONG -> ids("zhuge");
            case HEBEI -> ids("peng");
            case SHAANXI -> ids("mount_hua", "jin");
            case HUBEI -> ids("wudang");
            case YUNNAN -> ids("diancang", "nanman");
            case ANHUI -> ids("namgung");
            case SICHUAN -> ids("tang");
            case LIAONING -> ids("moyong");
            case XINJIANG -> ids("heavenly_demon");
            case QINGHAI -> ids("kunlun");
            default -> List.of(); // no baked owner
        };
    }

    private static List<String> ids(String... sects) {
        List<String> out = new ArrayList<>(sects.length);
        for (String s : sects) out.add("murimcraft:" + s);
        return List.copyOf(out);
    }

    /** The current owners of {@code p} — the saved change if there is one. */
    public List<String> owners(Province p) {
        // Sea provinces never have owners, even if a stale entry for one was saved.
        if (!p.land()) return List.of();
        List<String> c = changed.get(p.name());
        return c != null ? c : initial(p);
    }

    /** Every land province's owners, in enum order — seas excluded. */
    public Map<Province, List<String>> all() {
        Map<Province, List<String>> out = new EnumMap<>(Province.class);
        for (Province p : Province.values()) if (p.land()) out.put(p, owners(p));
        return out;
    }

    /** Replaces {@code p}'s realm-id owners. No-op off land or on no change. */
    public boolean set(Province p, List<String> owners) {
        if (!p.land()) return false;
        List<String> next = dedupe(owners);
        // Compared after dedupe, so a list that only repeats the current owners is no change and
        // leaves revision and dirty state alone.
        if (next.equals(owners(p))) return false;
        // Back to the baked start needs no override, so drop it.
        if (next.equals(initial(p))) changed.remove(p.name());
        else changed.put(p.name(), next);
        // The revision counts accepted changes only; readers can compare it to spot a new
        // political map.
        revision++;
        this.setDirty();
        return true;
    }

    public int revision() {
        return revision;
    }

    private static List<String> dedupe(List<String> in) {
        List<String> out = new ArrayList<>();
        // Nulls, empty ids and repeats are dropped with the first-seen order kept, so ["a", "a",
        // "b"] stores as ["a", "b"].
        for (String s : in) if (s != null && !s.isEmpty() && !out.contains(s)) out.add(s);
        return List.copyOf(out);
    }

    // ---- the pure rule: a takeover re-flags the land -----------------------

    /**
     * The new owners after {@code loser} falls to {@code taker}. {@code seat} is
     * the sect whose seat was taken ("" = none); when it is among the owners it
     * is the one that falls, otherwise {@code loser} does.
     */
    public static List<String> afterCapture(List<String> owners, String seat, String loser,
                                            String taker, String allianceId,
                                            List<String> allianceMembers) {
        // The alliance taking a member sect's seat hands the land to that sect.
        String won = !seat.isEmpty() && taker.equals(allianceId) && allianceMembers.contains(seat)
                ? seat
                : taker;
        // A seat held by a sect outside the owners is ignored and the named loser falls instead.
        String let = !seat.isEmpty() && owners.contains(seat) ? seat : loser;
        // Checked after won is chosen, so an alliance taking an unowned member's seat still hands
        // the land to that member.
        if (owners.isEmpty()) return List.of(won); // no owners: the winner takes it all
        // Returns the input list itself, not a copy.
        if (!owners.contains(let)) return owners;  // the fallen side held none of it
        List<String> out = new ArrayList<>();
        for (String r : owners) {
            // The fallen side's slot keeps its place; if the winner already co-owned it the repeat
            // is skipped, so ["a", "b"] with a falling to b gives ["b"].
            String next = r.equals(let) ? won : r;
            if (!out.contains(next)) out.add(next);
        }
        return List.copyOf(out);
    }
}
