package com.syrobex.murimcraft.client.fx;

import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.cultivation.DantianColour;
import com.syrobex.murimcraft.cultivation.DantianColours;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.fx.DantianTint;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Tint context for the instance now drawing: armed with the caster's dantian
 * colour, read through {@link #palette} / {@link #outline}, and cleared after.
 * Inert (null state) when not armed.
 */
public final class CasterTint {

    /**
     * One shared slot, so begin and end must bracket each instance, and drawing must stay
     * single-threaded.
     */
    private static DantianTint.@Nullable Caster current;

    private CasterTint() {
    }

    /**
     * Arm the context for a caster looked up by entity id. A
     * {@code styleLocked} fx is left untinted.
     */
    public static void begin(OptionalInt caster, @Nullable Technique technique, boolean styleLocked) {
        Minecraft mc = Minecraft.getInstance();
        begin(caster.isPresent() && mc.level != null ? mc.level.getEntity(caster.getAsInt()) : null,
                technique, styleLocked);
    }

    /**
     * Arm the context for a caster entity; a projectile tints with its owner.
     */
    public static void begin(@Nullable Entity caster, @Nullable Technique technique, boolean styleLocked) {
        // Reset before any early return, so a locked or uncoloured caster never inherits the
        // previous instance's tint.
        current = null;
        if (styleLocked) {
            return;
        }
        // A projectile tints with its owner.
        if (caster instanceof net.minecraft.world.entity.projectile.Projectile p) {
            // Resolving the owner can yield null or a non-living entity, which then falls through
            // untinted.
            caster = p.getOwner();
        }
        if (caster instanceof net.minecraft.world.entity.LivingEntity living) {
            Optional<DantianColour> colour = DantianColours.of(living);
            if (colour.isEmpty()) {
                // No dantian colour on the caster: leave the fx exactly as authored.
                return;
            }
            current = new DantianTint.Caster(colour.get(), locked(technique));
            return;
        }
        // No living caster: the fx keeps its authored colour.
    }

    /**
     * Resolve a move's base technique from the client world's registry, or
     * null without a world.
     */
    public static @Nullable Technique technique(net.minecraft.resources.Identifier id) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        var t = Moves.technique(mc.level.registryAccess(), id);
        return t == null ? null : t.base();
    }

    /** Clear — every instance leaves no tint behind for the next. */
    public static void end() {
        current = null;
    }

    /** The layer's palette through the context (verbatim when not armed). */
    public static List<Integer> palette(com.syrobex.murimcraft.data.FxStyle.Layer layer) {
        DantianTint.Caster c = current;
        return c == null ? layer.palette() : DantianTint.palette(layer, c);
    }

    /** The layer's outline through the context (verbatim when not armed). */
    public static int outline(com.syrobex.murimcraft.data.FxStyle.Layer layer, int authored) {
        DantianTint.Caster c = current;
        return c == null ? authored : DantianTint.outline(layer, authored, c);
    }

    /**
     * Whether the technique's element locks the tint. An elementless
     * technique falls back to its sect's affinity in the element table.
     */
    private static boolean locked(@Nullable Technique t) {
        if (t == null) {
            return false;
        }
        var element = t.element();
        var variant = t.variant();
        Minecraft mc = Minecraft.getInstance();
        if (element.isEmpty() && mc.level != null) {
            // The sect's affinity fills the element and, if missing, the variant.
            var table = mc.level.registryAccess()
                    .lookupOrThrow(com.syrobex.murimcraft.data.MurimRegistries.ELEMENT_TABLE)
                    .getValue(com.syrobex.murimcraft.data.MurimRegistries.WU_XING);
            // A sect with no entry in the table keeps the element empty.
            ElementTable.Affinity affinity = table == null ? null : table.sects().get(t.sect());
            if (affinity != null) {
                element = Optional.of(affinity.element());
                if (variant.isEmpty()) {
                    variant = affinity.variant();
                }
            }
        }
        // A variant already set on the technique wins over the sect's variant.
        return DantianTint.elementLocked(element, variant);
    }
}
