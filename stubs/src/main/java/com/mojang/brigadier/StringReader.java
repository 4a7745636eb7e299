// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A cursor over a command line, reading words, quoted strings, numbers and booleans. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public int getRemainingLength() {
        return string.length() - cursor;
    }

    public int getTotalLength() {
        return string.length();
    }

    public String getRead() {
        return string.substring(0, cursor);
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public char peek(int offset) {
        return string.charAt(cursor + offset);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    public static boolean isAllowedNumber(char c) {
        return c >= '0' && c <= '9' || c == '.' || c == '-';
    }

    public static boolean isQuotedStringStart(char c) {
        return c == '"' || c == '\'';
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) {
            skip();
        }
    }

    /** A syntax error at the cursor. */
    public CommandSyntaxException error(String message) {
        // Every reader error here carries the one READER exception type and a plain text message,
        // unlike Brigadier, which gives each kind of error (expected integer, invalid bool,
        // unclosed quote) its own built-in exception type.
        return new CommandSyntaxException(CommandSyntaxException.READER, new LiteralMessage(message), string, cursor);
    }

    private String readNumberText(String kind) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && isAllowedNumber(peek())) {
            skip();
        }
        String number = string.substring(start, cursor);
        if (number.isEmpty()) {
            throw error("Expected " + kind);
        }
        return number;
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumberText("integer");
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid integer '" + number + "'");
        }
    }

    public long readLong() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumberText("long");
        try {
            return Long.parseLong(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid long '" + number + "'");
        }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumberText("double");
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid double '" + number + "'");
        }
    }

    public float readFloat() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumberText("float");
        try {
            return Float.parseFloat(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid float '" + number + "'");
        }
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) {
            return "";
        }
        char next = peek();
        if (!isQuotedStringStart(next)) {
            throw error("Expected quote to start a string");
        }
        skip();
        return readStringUntil(next);
    }

    public String readStringUntil(char terminator) throws CommandSyntaxException {
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c == terminator || c == '\\') {
                    out.append(c);
                    escaped = false;
                } else {
                    cursor--;
                    throw error("Invalid escape sequence '" + c + "' in quoted string");
                }
            } else if (c == '\\') {
                escaped = true;
            } else if (c == terminator) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead()) {
            return "";
        }
        char next = peek();
        if (isQuotedStringStart(next)) {
            skip();
            return readStringUntil(next);
        }
        return readUnquotedString();
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String value = readString();
        if (value.isEmpty()) {
            throw error("Expected bool");
        }
        if (value.equals("true")) {
            return true;
        }
        if (value.equals("false")) {
            return false;
        }
        cursor = start;
        throw error("Invalid bool, expected true or false but found '" + value + "'");
    }

    @Override
    public String toString() {
        return string.substring(0, cursor) + "<--[HERE]" + string.substring(cursor);
    }
}
