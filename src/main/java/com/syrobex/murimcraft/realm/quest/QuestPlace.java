package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * A place a quest sends the player to, with whichever naming details are known about it; empty
 * strings mean a detail is unknown.
 */
public record QuestPlace(BlockPos pos, String settlement, String district, String street, String building,
                         String house, String form, String surname) {

    public static final Codec<QuestPlace> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockPos.CODEC.fieldOf("pos").forGetter(QuestPlace::pos),
            Codec.STRING.optionalFieldOf("settlement", "").forGetter(QuestPlace::settlement),
            Codec.STRING.optionalFieldOf("district", "").forGetter(QuestPlace::district),
            Codec.STRING.optionalFieldOf("street", "").forGetter(QuestPlace::street),
            Codec.STRING.optionalFieldOf("building", "").forGetter(QuestPlace::building),
            Codec.STRING.optionalFieldOf("house", "").forGetter(QuestPlace::house),
            Codec.STRING.optionalFieldOf("form", "").forGetter(QuestPlace::form),
            Codec.STRING.optionalFieldOf("surname", "").forGetter(QuestPlace::surname)
    ).apply(i, QuestPlace::new));

    public QuestPlace {
        // The position is taken as immutable so a mutable BlockPos changed by its caller cannot
        // move the place.
        pos = pos.immutable();
    }

    public static QuestPlace of(BlockPos pos, String settlement) {
        return new QuestPlace(pos, settlement, "", "", "", "", "", "");
    }

    /** @return whether the place is a named resident. */
    public boolean resident() {
        return !surname.isEmpty();
    }

    /** @return whether the place is an outlaw's or a beast's lair. */
    public boolean contract() {
        // Lair forms are told apart by their prefix; a form outside "outlaw." and "beast." is
        // worded as a plain resident.
        return form.startsWith("outlaw.") || form.startsWith("beast.");
    }

    /** @return whether the building is a clue. */
    public boolean clue() {
        return building.startsWith("clue.");
    }

    /** The resident's surname, worded by {@code form} when one is given; empty for non-residents. */
    public Component who() {
        if (!resident()) return Component.empty();
        return form.isEmpty()
                ? Component.literal(surname)
                : Component.translatable("murimcraft.quest.who." + form, surname);
    }

    /** The house's own name when it has one, else the translated kind of building, else empty. */
    public Component buildingText() {
        if (!house.isEmpty()) return Component.literal(house);
        return building.isEmpty() ? Component.empty()
                : Component.translatable("murimcraft.quest.building." + building);
    }

    /** Street and district, whichever are known, failing both the settlement. */
    public Component where() {
        if (!street.isEmpty() && !district.isEmpty()) {
            return Component.translatable("murimcraft.quest.place.street_district", street, district);
        }
        if (!street.isEmpty()) return Component.literal(street);
        if (!district.isEmpty()) return Component.literal(district);
        // With no street or district this returns the settlement even when it is empty.
        return Component.literal(settlement);
    }

    /** The full description shown on the quest board, built from the known parts only. */
    public MutableComponent text() {
        // Lairs and clues take precedence over resident and building wording, whatever other
        // details are set.
        if (contract()) {
            return Component.translatable("murimcraft.quest.place.lair", who(), buildingText(), settlement);
        }
        if (clue()) {
            return Component.translatable("murimcraft.quest.place.clue", buildingText(), settlement);
        }
        boolean addressed = !street.isEmpty() || !district.isEmpty();
        boolean hasBuilding = !house.isEmpty() || !building.isEmpty();
        if (resident() && hasBuilding) {
            return Component.translatable(addressed ? "murimcraft.quest.place.resident_street"
                    : "murimcraft.quest.place.resident", who(), buildingText(), where());
        }
        if (resident()) return Component.translatable("murimcraft.quest.place.resident_bare", who(), where());
        // A lone building with no address or settlement is shown by itself, copied since
        // buildingText may return a shared component.
        if (hasBuilding && !addressed && settlement.isEmpty()) return buildingText().copy();
        if (hasBuilding) {
            return Component.translatable(addressed ? "murimcraft.quest.place.building_street"
                    : "murimcraft.quest.place.building", buildingText(), where());
        }
        // Coordinates are the last resort, giving x and z only, e.g. "120, -45".
        if (settlement.isEmpty() && !addressed) return Component.literal(pos.getX() + ", " + pos.getZ());
        return where().copy();
    }

    /** The place in short: the resident, else the building, else the settlement, else the coordinates. */
    public Component brief() {
        if (resident()) return who();
        if (!house.isEmpty() || !building.isEmpty()) return buildingText();
        if (!settlement.isEmpty()) return Component.literal(settlement);
        return Component.literal(pos.getX() + ", " + pos.getZ());
    }
}
