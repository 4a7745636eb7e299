package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.ManualDrops;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.data.WeaponPath;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * The weapon a technique asks for ({@link Technique.Requirement#weapon}) against the weapon in the
 * caster's main hand: {@code any}, {@code melee} (any path but a ranged one), {@code main} (the
 * caster's main path), {@code native} (the path of the sect's entry art), a path family, or one
 * path. A technique with a stage also needs the held path at that stage.
 */
public final class WeaponGate {
    private WeaponGate() {}

    /**
     * Why the hand is refused.
     *
     * @param result {@code WRONG_WEAPON} or {@code SHALLOW_PATH}
     * @param weapon the requirement's weapon word
     * @param path the path asked for or held, when one is known
     * @param stage the stage asked for
     */
    public record Refusal(TechniqueCaster.Result result, String weapon, @Nullable Identifier path, int stage) {}

    /** The path family a requirement word names, or null. */
    public static WeaponPath.@Nullable Family family(String weapon) {
        for (WeaponPath.Family f : WeaponPath.Family.values())
            if (DataCodecs.name(f).equals(weapon.toLowerCase(Locale.ROOT))) return f;
        return null;
    }

    /** Whether the caster's hand meets the technique, or why not. */
    public static @Nullable Refusal check(LivingEntity caster, Technique t) {
        Technique.Requirement r = t.requirement();
        String weapon = r.weapon();
        Identifier held = WeaponPaths.heldPath(caster);
        WeaponPath heldPath = held == null ? null : WeaponPaths.path(caster.level().registryAccess(), held);
        Identifier need = null;
        boolean fits;
        switch (weapon) {
            case Technique.Requirement.ANY -> fits = true;
            // An empty hand, or a held item with no known path, never fits melee. Only the RANGED
            // family is excluded.
            case Technique.Requirement.MELEE -> fits = heldPath != null && heldPath.family() != WeaponPath.Family.RANGED;
            case Technique.Requirement.MAIN -> {
                // Only players keep a main path; any other body fights with what it holds.
                if (caster instanceof Player) {
                    String main = MurimAttachments.comprehension(caster).paths().main();
                    // An empty or malformed main path leaves need null, so that player fails every
                    // main technique.
                    need = main.isEmpty() ? null : Identifier.tryParse(main);
                    fits = need != null && need.equals(held);
                } else {
                    // Any held path fits for a non-player, whichever it is.
                    fits = held != null;
                }
            }
            case Technique.Requirement.NATIVE -> {
                need = ManualDrops.nativePath(caster, t.sect());
                // When the sect has no native path, any hand fits, even an empty one.
                fits = need == null || need.equals(held);
            }
            default -> {
                // Family names are tried before path ids, so a path whose id reads as a family
                // word cannot be asked for by that word.
                WeaponPath.Family f = family(weapon);
                if (f != null) {
                    fits = heldPath != null && heldPath.family() == f;
                } else {
                    need = Identifier.tryParse(weapon);
                    // A word that does not parse as an identifier leaves need null and is always
                    // refused.
                    fits = need != null && need.equals(held);
                }
            }
        }
        // need may be null here, and then text() falls back to a key built from the weapon word.
        if (!fits) return new Refusal(TechniqueCaster.Result.WRONG_WEAPON, weapon, need, r.stage());
        // The stage is asked of the held path; only players climb path stages.
        if (r.stage() > 0 && caster instanceof Player
                && (held == null || WeaponPaths.stage(caster, held) < r.stage()))
            return new Refusal(TechniqueCaster.Result.SHALLOW_PATH, weapon, held, r.stage());
        return null;
    }

    /** {@link #check} for a technique by its cast id; null when the id names none. */
    public static @Nullable Refusal forCast(Player p, Identifier id) {
        Tiered<Technique> t = Moves.technique(p.level().registryAccess(), id);
        // Only the base tier of the technique is checked.
        return t == null ? null : check(p, t.base());
    }

    /** The line that tells the player why the hand is refused. */
    public static Component text(Player p, Refusal r) {
        if (r.result() == TechniqueCaster.Result.SHALLOW_PATH && r.path() != null)
            return Component.translatable("murimcraft.cast.shallow_path.named", WeaponPaths.pathName(r.path()), r.stage());
        if (r.path() != null)
            return Component.translatable("murimcraft.cast.wrong_weapon.named", WeaponPaths.pathName(r.path()));
        // Fallback key, for example "Murimcraft:Spear" becomes
        // murimcraft.cast.wrong_weapon.murimcraft.spear.
        return Component.translatable("murimcraft.cast.wrong_weapon." + r.weapon().toLowerCase(Locale.ROOT)
                .replace(':', '.'));
    }

    /** The held path's factor on an art's damage ({@code art_damage} signature). */
    public static float damage(LivingEntity caster) {
        // A signature of 0.25 gives a factor of 1.25.
        return 1f + WeaponPaths.heldSignature(caster, "art_damage");
    }

    /** The held path's factor on an art's qi cost ({@code art_qi_cost} signature). */
    public static float cost(LivingEntity caster) {
        // A signature of 0.3 gives 0.7. At 1 or more the cost clamps to 0 and never goes negative.
        return Math.max(0f, 1f - WeaponPaths.heldSignature(caster, "art_qi_cost"));
    }
}
