package com.syrobex.murimcraft.faction;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The Murim Alliance: a fixed set of Sects, plus the Alliance faction itself.
 */
public final class MurimAlliance {
    public static final String NAMESPACE = "murimcraft";

    public static final Identifier ID = id("murim_alliance");

    /** The Sects that make up the Alliance. */
    public static final List<Identifier> MEMBERS = List.of(
            id("mount_hua"), id("shaolin"), id("wudang"), id("namgung"),
            id("emei"), id("qingcheng"), id("kunlun"), id("tang"));

    /** The Sect whose school the Alliance itself draws its arts from. */
    public static final Identifier ARTS_SECT = id("shaolin");

    private MurimAlliance() {}

    /** Is this Sect a member of the Alliance? */
    public static boolean member(@Nullable Identifier sect) {
        return sect != null && MEMBERS.contains(sect);
    }

    /** Is this id part of the Alliance: either a member Sect or the Alliance itself? */
    public static boolean party(@Nullable Identifier sect) {
        // Unlike member(), this also accepts the Alliance id itself, so of() and allied() treat
        // the Alliance as a party.
        return sect != null && (ID.equals(sect) || MEMBERS.contains(sect));
    }

    /** Both ids are part of the Alliance, and they are not the same. */
    public static boolean allied(@Nullable Identifier a, @Nullable Identifier b) {
        // party() already rules out null, so a.equals(b) cannot throw; the Alliance and one of its
        // own Sects count as allied here.
        return party(a) && party(b) && !a.equals(b);
    }

    /** Same check, read from the string ids a villager carries. */
    public static boolean allied(@Nullable String a, @Nullable String b) {
        return allied(parse(a), parse(b));
    }

    /** Resolve a Sect to the Alliance, if it is part of it. */
    public static Optional<Identifier> of(@Nullable Identifier sect) {
        return party(sect) ? Optional.of(ID) : Optional.empty();
    }

    /** The Sect whose arts serve this one: the Alliance uses {@link #ARTS_SECT}, every other Sect its own. */
    public static @Nullable Identifier artsSect(@Nullable Identifier sect) {
        // Any id other than the Alliance, including null or a Sect from outside it, comes back
        // unchanged.
        return ID.equals(sect) ? ARTS_SECT : sect;
    }

    private static @Nullable Identifier parse(@Nullable String s) {
        // An empty string maps to null rather than going to tryParse, so a villager with no Sect
        // is never part of the Alliance.
        return (s == null || s.isEmpty()) ? null : Identifier.tryParse(s);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }
}
