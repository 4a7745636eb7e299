// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

/** One completion: text replacing the input from start on, with an optional tooltip. */
public class Suggestion implements Comparable<Suggestion> {
    private final int start;
    private final String text;
    private final Message tooltip;

    public Suggestion(int start, String text, Message tooltip) {
        this.start = start;
        this.text = text;
        this.tooltip = tooltip;
    }

    public int getStart() {
        return start;
    }

    public String getText() {
        return text;
    }

    public Message getTooltip() {
        return tooltip;
    }

    /** The input with this suggestion applied. */
    public String apply(String input) {
        return input.substring(0, Math.min(start, input.length())) + text;
    }

    @Override
    public int compareTo(Suggestion o) {
        return text.compareTo(o.text);
    }

    @Override
    public boolean equals(Object o) {
        // Ignores the tooltip, unlike Brigadier, so suggestions differing only in it merge.
        return o instanceof Suggestion s && start == s.start && text.equals(s.text);
    }

    @Override
    public int hashCode() {
        return text.hashCode() * 31 + start;
    }

    @Override
    public String toString() {
        return "Suggestion{" + start + ": '" + text + "'}";
    }
}
