package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.data.ElementTable;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/** Builds a quest's displayed text from lang keys. */
public final class QuestText {
	private QuestText() {
	}

	/** The first resident place in key order, else the first place at all, or {@code null} if there are none. */
	public static @Nullable QuestPlace subject(Map<String, QuestPlace> places) {
		// Sorting by key makes both the resident pick and the fallback pick stable.
		QuestPlace first = null;
		for (var e : new TreeMap<>(places).entrySet()) {
			var p = e.getValue();
			if (p.resident())
				return p;
			if (first == null)
				first = p;
		}
		return first;
	}

	/** The quest's title: the subject's brief, or, with no places, the target's or holding's name or its coordinates. */
	public static MutableComponent title(Quest q) {
		if (q.state().places().isEmpty()) {
			// With no places, the name falls back from target to holding to the target's x and z
			// coordinates.
			String where = !q.targetName().isEmpty() ? q.targetName() : !q.holdingName().isEmpty() ? q.holdingName() : q.target().getX() + ", " + q.target().getZ();
			return Component.translatable("murimcraft.quest.t." + q.type().id() + ".title", where, q.need());
		}
		var s = subject(q.state().places());
		return Component.translatable("murimcraft.quest.t." + q.key() + ".title", s == null ? Component.empty() : s.brief());
	}

	/** The text of the quest's current stage. */
	public static MutableComponent stage(Quest q, QuestTemplate t) {
		var s = t.stage(q.stage());
		String key = "murimcraft.quest.t." + q.key() + ".stage." + s.id();
		// A hunt names its target, the element notes and the next count.
		String hunted = t.contractSlot();
		// Any template with a hunted slot uses the hunt form at every stage; the last argument is
		// the next kill count, capped at need.
		if (hunted != null)
			return Component.translatable(key, q.goal(t).text(), q.need(), q.place(hunted).who(),
					element(q.state().note("element")), element(q.state().note("counter")),
					Math.min(q.need(), q.done() + 1));
		return Component.translatable(key, q.place(s.at()).text(), q.need());
	}

	/** The element numbered {@code note} (starting at 1), or empty when out of range. */
	static Component element(int note) {
		ElementTable.Element[] all = ElementTable.Element.values();
		// Notes are 1-based so that 0, the unset value, yields empty text; e.g. note 1 is the
		// first element.
		return note <= 0 || note > all.length ? Component.empty() : Component.translatable("element.murimcraft." + all[note - 1].name().toLowerCase(Locale.ROOT));
	}

	/** The lang key for the cause of the quest's outcome at its current stage. */
	public static String causeKey(Quest q, QuestTemplate t) {
		return "murimcraft.quest.t." + q.key() + ".stage." + t.stage(q.stage()).id() + "." + q.cause();
	}
}
