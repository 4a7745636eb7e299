package com.syrobex.murimcraft.perf;

/**
 * The parts of Murimcraft's per-tick work that are timed separately. Each id is used in translation
 * keys and looked up from chat arguments.
 */
public enum Section {
    CULTIVATION("cultivation"),
    DOMAINS("domains"),
    AURAS("auras"),
    ENCOUNTERS("encounters"),
    ROADS("roads"),
    MERIT("merit"),
    MASS("mass"),
    ALCHEMY("alchemy"),
    HERBS("herbs"),
    REALM_AI("realmai"),
    CITIES("cities"),
    /** server-tick work without a section of its own */
    OTHER("other");

    /**
     * Each id appears in translation keys and chat arguments, so renaming one breaks both.
     */
    public final String id;

    Section(String id) {
        this.id = id;
    }

    /** The section behind a chat-argument id, or null when no section has that id. */
    public static Section byId(String id) {
        for (Section s : values()) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }
}
