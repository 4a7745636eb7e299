/*
 * Builds structure-template NBT by hand and checks how TemplateView reads it. size sets the
 * bounds, the palette in palettes turns state indexes into blocks, and each blocks entry fills one
 * cell. Outside the size a cell reads as null. Inside, a cell with no entry or a bad state index
 * reads as air.
 */
package com.syrobex.murimcraft.architecture.lint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

import org.junit.jupiter.api.Test;

class TemplateViewTest {

    /**
     * Builds a list of int tags, the form that the pos and size entries take.
     */
    private static ListTag ints(int... v) {
        ListTag l = new ListTag();
        for (int i : v) l.add(IntTag.valueOf(i));
        return l;
    }

    /**
     * A null key leaves that part out, so the state can lack a name, properties or both.
     */
    private static CompoundTag state(String nameKey, String name, String propsKey, String k, String v) {
        CompoundTag t = new CompoundTag();
        if (nameKey != null) t.put(nameKey, StringTag.valueOf(name));
        if (propsKey != null) {
            CompoundTag p = new CompoundTag();
            p.put(k, StringTag.valueOf(v));
            t.put(propsKey, p);
        }
        return t;
    }

    /**
     * One blocks entry: a pos list and an index into the palette.
     */
    private static CompoundTag block(int x, int y, int z, int s) {
        CompoundTag b = new CompoundTag();
        b.put("pos", ints(x, y, z));
        b.putInt("state", s);
        return b;
    }

    @Test
    void paletteStatesFillTheirCellsAndEverythingElseIsAirOrUnknown() {
        CompoundTag root = new CompoundTag();
        root.put("size", ints(2, 3, 2));
        ListTag palette = new ListTag();
        // Two key spellings are read: Name with Properties, and id with properties.
        palette.add(state("Name", "minecraft:oak_stairs", "Properties", "facing", "east"));
        palette.add(state("id", "minecraft:stone", "properties", "x", "y"));
        // A state with no name at all reads with the air kind.
        palette.add(state(null, null, null, null, null));
        ListTag palettes = new ListTag();
        palettes.add(palette);
        root.put("palettes", palettes);
        ListTag blocks = new ListTag();
        blocks.add(block(1, 2, 1, 0));
        blocks.add(block(0, 0, 0, 1));
        blocks.add(block(0, 1, 0, 2));
        // Sizes count cells, so an x of 2 lies past a width of 2, whose cells run 0 to 1.
        blocks.add(block(2, 0, 0, 1));   // outside
        // Index 7 is beyond the three palette states, so this cell reads as Bs.AIR.
        blocks.add(block(1, 0, 1, 7));   // no such state
        root.put("blocks", blocks);
        TemplateView v = new TemplateView(root);
        assertEquals(Bs.Kind.STAIRS, v.at(1, 2, 1).kind());
        assertEquals("east", v.at(1, 2, 1).prop("facing"));
        assertEquals("stone", v.at(0, 0, 0).id());
        assertEquals(Bs.AIR.kind(), v.at(0, 1, 0).kind());
        assertEquals(Bs.AIR, v.at(1, 0, 1));
        assertNull(v.at(2, 0, 0));
        assertNull(v.at(0, -1, 0));
        // maxY is the last index of a height of 3, which is 2.
        assertEquals(2, v.maxY());
    }

    @Test
    void aTemplateTooLargeToIndexIsRefused() {
        CompoundTag root = new CompoundTag();
        // 2000 cubed is eight billion cells, more than an int index can count, so the constructor
        // throws.
        root.put("size", ints(2000, 2000, 2000));
        assertThrows(IllegalArgumentException.class, () -> new TemplateView(root));
        CompoundTag empty = new CompoundTag();
        // A root with no entries still builds a view, but even 0,0,0 lies outside it.
        assertNull(new TemplateView(empty).at(0, 0, 0));
    }
}
