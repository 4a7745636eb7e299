// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record StringTag(String value) implements PrimitiveTag {
    public static final StringTag EMPTY = new StringTag("");

    public static StringTag valueOf(String v) {
        return v.isEmpty() ? EMPTY : new StringTag(v);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    @Override
    public Optional<String> asString() {
        return Optional.of(value);
    }

    public static String quoteAndEscape(String s) {
        // Always uses double quotes; Minecraft picks single quotes when the text contains a double
        // quote.
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    @Override
    public String toString() {
        return quoteAndEscape(value);
    }
}
