/*
 * Loads an allow-list of expected lint hits from a classpath text file and filters hit lists
 * against it. parse turns each non-blank, non-comment line into an entry of source glob, rule and
 * optional position. allows walks entries in file order and stops at the first match, and filter
 * keeps only the hits that no entry allows. A missing resource yields an empty list, so nothing is
 * filtered out.
 */
package com.syrobex.murimcraft.architecture.lint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The structures that are expected to trip the linter, each with the reason.
 *
 *   <resource-path> <rule> [x,y,z] # <reason>
 *
 * {@code x,y,z} may be omitted, which allows the named rule anywhere in the source.
 * A rule of {@code *} matches every rule.
 */
public final class LintAllow {

    public static final String RESOURCE = "/murimcraft/structure_lint_allow.txt";

    private final List<Entry> entries;

    private LintAllow(List<Entry> entries) {
        this.entries = entries;
    }

    public static LintAllow load() {
        try (InputStream in = LintAllow.class.getResourceAsStream(RESOURCE)) {
            return in == null ? new LintAllow(List.of()) : parse(in);
        } catch (IOException e) {
            // Wrapping lets load declare no checked exception for its callers.
            throw new IllegalStateException(e);
        }
    }

    public static LintAllow parse(InputStream in) throws IOException {
        List<Entry> entries = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // The reason is everything after the first #; only its presence is checked and its
                // text is not stored.
                int hash = line.indexOf('#');
                // A line whose first non-space character is # is a whole-line comment and is
                // skipped before the reason check.
                if (line.isBlank() || line.strip().startsWith("#")) continue;
                if (hash < 0) {
                    throw new IllegalArgumentException("allow-list line without a reason: " + line);
                }
                // Example: village/house_1 floating 3,0,5 # porch gives three fields. Fields past
                // the third are ignored, and a line with a single field throws
                // ArrayIndexOutOfBoundsException at fields[1], aborting the load.
                String[] fields = line.substring(0, hash).trim().split("\\s+");
                int[] pos = null;
                if (fields.length > 2) {
                    String[] p = fields[2].split(",");
                    // Non-numeric values or fewer than three coordinates throw, so one bad line
                    // fails the whole list.
                    pos = new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
                }
                entries.add(new Entry(fields[0], fields[1], pos));
            }
        }
        return new LintAllow(entries);
    }

    public boolean allows(String source, StructureLint.Hit hit) {
        for (Entry e : entries) {
            if (!glob(e.glob, source)) continue;
            if (!e.rule.equals("*") && !e.rule.equals(hit.rule())) continue;
            // Coordinates must equal the hit's exactly, in whatever frame the rule reported them.
            if (e.pos != null && (e.pos[0] != hit.x() || e.pos[1] != hit.y() || e.pos[2] != hit.z())) continue;
            return true;
        }
        return false;
    }

    public List<StructureLint.Hit> filter(String source, List<StructureLint.Hit> hits) {
        return hits.stream().filter(h -> !allows(source, h)).toList();
    }

    /** Matches exactly, with {@code *} standing for any run of characters. */
    static boolean glob(String glob, String text) {
        String re = ("\\Q" + glob + "\\E").replace("*", "\\E.*\\Q");
        return text.matches(re);
    }

    /**
     * pos is null when the line gave no coordinates.
     */
    record Entry(String glob, String rule, int[] pos) {}
}
