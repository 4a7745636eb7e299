package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.body.BodyManual;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;

/**
 * What a player can read, and what an identifier in it means.
 */
public final class ManualCatalog {
    private ManualCatalog() {}

    public enum Kind {
        SECT, ART, METHOD, TREATISE, BODY
    }

    /** One readable manual. */
    public record Entry(Identifier id, Kind kind, Optional<Identifier> sect) {}

    /**
     * Every readable manual: sect entries first, then arts, methods without a manual of their
     * own, weapon treatises and body manuals, each group sorted by id.
     */
    public static List<Entry> readable(HolderLookup.Provider holders) {
        List<Entry> out = new ArrayList<>();

        // Sects are taken from the techniques; only those with an entry art are listed.
        TreeSet<Identifier> sects = new TreeSet<>();
        // Sects come from a TreeSet, so duplicates across techniques collapse into one entry and
        // the sect entries come out sorted by id.
        holders.lookup(MurimRegistries.TECHNIQUE)
                .ifPresent(r -> r.listElements()
                        .map(Holder::value)
                        .forEach(t -> sects.add(t.base().sect())));
        ArtManuals.Index index = ArtManuals.index(holders);
        for (Identifier sect : sects) {
            // A sect with no entry art is left out, even though its techniques exist.
            if (index.entryArt(sect).isPresent()) {
                out.add(new Entry(sect, Kind.SECT, Optional.of(sect)));
            }
        }

        List<Entry> arts = new ArrayList<>();
        holders.lookup(MurimRegistries.ART_MANUAL).ifPresent(r -> r.listElements()
                .forEach(h -> arts.add(new Entry(h.key().identifier(), Kind.ART,
                        Optional.of(h.value().school())))));
        arts.sort(Comparator.comparing(Entry::id));
        out.addAll(arts);

        // Methods with no manual of their own that are not already listed as a sect.
        List<Entry> methods = new ArrayList<>();
        holders.lookup(MurimRegistries.CULTIVATION_METHOD).ifPresent(r -> r.listElements()
                .forEach(h -> {
                    CultivationMethod m = h.value();
                    Identifier id = h.key().identifier();
                    // A method whose id matches a listed sect id is skipped. Otherwise the same id
                    // would show up twice, and find would return the sect entry first.
                    if (m.manual().isEmpty() && !(sects.contains(id) && index.entryArt(id).isPresent())) {
                        methods.add(new Entry(id, Kind.METHOD, m.sect()));
                    }
                }));
        methods.sort(Comparator.comparing(Entry::id));
        out.addAll(methods);

        List<Entry> treatises = new ArrayList<>();
        holders.lookup(MurimRegistries.WEAPON_MANUAL).ifPresent(r -> r.listElements()
                .forEach(h -> treatises.add(new Entry(h.key().identifier(), Kind.TREATISE,
                        h.value().school()))));
        treatises.sort(Comparator.comparing(Entry::id));
        out.addAll(treatises);

        holders.lookup(BodyManual.REGISTRY).ifPresent(r -> r.listElements()
                .map(h -> new Entry(h.key().identifier(), Kind.BODY, h.value().sect()))
                .sorted(Comparator.comparing(Entry::id))
                .forEach(out::add));

        return out;
    }

    /** The first readable entry with this id. */
    public static Optional<Entry> find(HolderLookup.Provider holders, Identifier id) {
        // The whole list is rebuilt on every call. Because sect entries come first, they win over
        // any later entry with the same id.
        return readable(holders).stream().filter(e -> e.id().equals(id)).findFirst();
    }
}
