package com.syrobex.murimcraft.village.city;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Data for the city catalogues: {@code /data/murimcraft/city/modules.json} and
 * {@code alliance_modules.json}, merged into one module table, plus {@code catalogue.json}, the
 * tagged building catalogue. Catalogue entries are folded into the same module table, and each
 * one's primary door side is recorded next to it.
 */
public final class CityModules {

  public static final String CATALOGUE = "/data/murimcraft/city/catalogue.json";
  public static final String ALLIANCE_MODULES = "/data/murimcraft/city/alliance_modules.json";

  /**
   * Published once fully built; readers see either null or complete tables, never a partial one.
   */
  private static volatile Tables tables;

  private record Tables(Map<String, CityLayout.Module> modules, List<Entry> catalogue, Map<String, Integer> doors) {}

  private CityModules() {}

  public static Map<String, CityLayout.Module> table() {
    return tables().modules();
  }

  /** The tagged building catalogue (empty when the file is absent). */
  public static List<Entry> catalogue() {
    return tables().catalogue();
  }

  /** A module's primary door side as a {@link #side} code, 0 when none is recorded. */
  public static int door(String name) {
    return tables().doors().getOrDefault(name, 0);
  }

  /**
   * Double-checked lazy load: the unlocked read skips the lock once built, and the recheck inside
   * the lock stops two threads from parsing twice.
   */
  private static Tables tables() {
    Tables t = tables;
    if (t != null) return t;
    synchronized (CityModules.class) {
      if (tables != null) return tables;
      Map<String, CityLayout.Module> out = new TreeMap<>();
      // Both tables are read into one merged table.
      for (String path : new String[] {"/data/murimcraft/city/modules.json", ALLIANCE_MODULES}) {
        try (InputStream in = CityModules.class.getResourceAsStream(path)) {
          // Both module files are required; a missing one fails the whole load, unlike the
          // catalogue.
          if (in == null) throw new IllegalStateException("missing " + path);
          JsonObject json =
              JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
          for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            out.put(e.getKey(),
                new CityLayout.Module(o.get("sx").getAsInt(), o.get("sy").getAsInt(), o.get("sz").getAsInt(),
                    o.get("ax").getAsInt(), o.get("az").getAsInt()));
          }
        } catch (IOException | RuntimeException e) {
          throw new IllegalStateException("city module table unreadable: " + path, e);
        }
      }
      Map<String, Integer> doors = new TreeMap<>();
      List<Entry> cat;
      // The catalogue is read after the module files, so a catalogue template overrides a module
      // of the same name.
      try (InputStream in = CityModules.class.getResourceAsStream(CATALOGUE)) {
        cat = in == null
            ? List.of()
            : parse(new InputStreamReader(in, StandardCharsets.UTF_8), out, doors);
      } catch (IOException | RuntimeException e) {
        throw new IllegalStateException("city building catalogue unreadable", e);
      }
      // The stored maps are immutable copies; the mutable working maps never escape.
      tables = new Tables(Map.copyOf(out), cat, Map.copyOf(doors));
      return tables;
    }
  }

  /**
   * Parse a catalogue reader, folding its {@code w/h/d} keys into {@code modules} and recording
   * each door side in {@code doors}.
   */
  public static List<Entry> parse(java.io.Reader reader, Map<String, CityLayout.Module> modules,
      Map<String, Integer> doors) {
    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
    List<Entry> out = new ArrayList<>();
    for (JsonElement el : root.getAsJsonArray("buildings")) {
      JsonObject o = el.getAsJsonObject();
      String template = o.get("template").getAsString();
      List<String> doorSides = strings(o, "doors");
      // Only the first listed door side counts; with no doors the side is 0, the same code as
      // south.
      int door = doorSides.isEmpty() ? 0 : side(doorSides.getFirst());
      // Catalogue buildings carry no anchor offsets, so ax and az are always 0.
      modules.put(template,
          new CityLayout.Module(o.get("w").getAsInt(), o.get("h").getAsInt(), o.get("d").getAsInt(), 0, 0));
      doors.put(template, door);
      out.add(new Entry(template, string(o, "kind"), string(o, "function"),
          strings(o, "districts"), door, Math.max(1, doorSides.size()), string(o, "part_of"),
          strings(o, "tags")));
    }
    return List.copyOf(out);
  }

  /**
   * One catalogue entry. Immutable data; {@code partOf} is the parent {@code template} this
   * entry belongs to ('' when absent) and {@code tags} are its placement tags.
   */
  public record Entry(String name, String kind, String function, List<String> districts,
      int door, int doors, String partOf, List<String> tags) {
    public boolean has(String tag) {
      return tags.contains(tag);
    }
  }

  /** Side code of a door side name (S=0 W=1 N=2 E=3), 0 for an unknown label. */
  static int side(String s) {
    // "south" and any unrecognised label both map to 0.
    return switch (s) {
      case "west" -> 1;
      case "north" -> 2;
      case "east" -> 3;
      default -> 0;
    };
  }

  private static String string(JsonObject o, String k) {
    JsonElement e = o.get(k);
    // A missing or JSON-null field reads as the empty string, never null.
    return e == null || e.isJsonNull() ? "" : e.getAsString();
  }

  private static List<String> strings(JsonObject o, String k) {
    List<String> out = new ArrayList<>();
    // A missing array gives an empty list; a non-array value under the key throws.
    JsonArray a = o.getAsJsonArray(k);
    if (a != null) a.forEach(e -> out.add(e.getAsString()));
    return List.copyOf(out);
  }
}
