/*
 * Registers the mod's sound events in a deferred sound registry, grouped by gameplay area. Every
 * holder comes from one private helper, which gives the sound event the same namespace and path as
 * its registry entry. For that reason each name needs a matching entry in the mod's sounds.json
 * before anything can play. The events exist in the game only once SOUNDS is attached to the mod
 * event bus.
 */
package com.syrobex.murimcraft.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class HPSounds {
    /**
     * Must be declared before every holder, because the helper reads this field during static
     * initialization, which runs from top to bottom.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "murimcraft");

    /**
     * Builds the identifier murimcraft:<name> and uses the same name for the registry key, so the
     * event id and the registry entry always match. For example, "qi_impact_light" becomes
     * murimcraft:qi_impact_light.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        var loc = Identifier.fromNamespaceAndPath("murimcraft", name);
        // A variable-range event scales its hearing distance with playback volume instead of using
        // a fixed range. The supplier delays creating the event until the registry fires.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(loc));
    }

    // ── A. Technique sound categories ──────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> TECHNIQUE_MELEE_SWING        = register("technique_melee_swing");
    /**
     * Each constant here is one call to the helper, so adding a sound only needs a new line like
     * this plus its sounds.json entry and audio file.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TECHNIQUE_MELEE_HEAVY        = register("technique_melee_heavy");
    public static final DeferredHolder<SoundEvent, SoundEvent> TECHNIQUE_RANGED_LAUNCH      = register("technique_ranged_launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> TECHNIQUE_RANGED_HIT         = register("technique_ranged_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> TECHNIQUE_AOE_BLAST          = register("technique_aoe_blast");
    public static final DeferredHolder<SoundEvent, SoundEvent> TECHNIQUE_BUFF_ACTIVATE      = register("technique_buff_activate");
    public static final DeferredHolder<SoundEvent, SoundEvent> TECHNIQUE_HEAL_CHIME         = register("technique_heal_chime");
    public static final DeferredHolder<SoundEvent, SoundEvent> TECHNIQUE_DEBUFF_CAST        = register("technique_debuff_cast");
    public static final DeferredHolder<SoundEvent, SoundEvent> TECHNIQUE_MOVEMENT_WHOOSH    = register("technique_movement_whoosh");

    // ── B. Qi combat ───────────────────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> QI_IMPACT_LIGHT    = register("qi_impact_light");
    /**
     * The light and heavy impact pair gives callers two intensities of the same hit under separate
     * ids.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> QI_IMPACT_HEAVY    = register("qi_impact_heavy");

    // ── C. Special systems ──────────────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> DOMAIN_ACTIVATE        = register("domain_activate");
    public static final DeferredHolder<SoundEvent, SoundEvent> DOMAIN_AMBIENT         = register("domain_ambient");
    /**
     * The domain and formation entries are separate events for activation, looping ambience and
     * shutdown, so each stage can be played on its own.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DOMAIN_DEACTIVATE      = register("domain_deactivate");
    public static final DeferredHolder<SoundEvent, SoundEvent> FORMATION_ACTIVATE     = register("formation_activate");
    public static final DeferredHolder<SoundEvent, SoundEvent> FORMATION_HUM          = register("formation_hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> BREAKTHROUGH_SUCCESS   = register("breakthrough_success");
    public static final DeferredHolder<SoundEvent, SoundEvent> BREAKTHROUGH_FAIL      = register("breakthrough_fail");
    public static final DeferredHolder<SoundEvent, SoundEvent> BATTLE_STANCE_ENGAGE   = register("battle_stance_engage");
    public static final DeferredHolder<SoundEvent, SoundEvent> BATTLE_STANCE_RELEASE  = register("battle_stance_release");
    public static final DeferredHolder<SoundEvent, SoundEvent> PRESSURE_PULSE         = register("pressure_pulse");
    public static final DeferredHolder<SoundEvent, SoundEvent> MEDITATION_START       = register("meditation_start");

    // ── D. Cauldron ─────────────────────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> CAULDRON_BUBBLE            = register("cauldron_bubble");
    /**
     * The cauldron group closes the list, and every entry in it is registered through the same
     * helper as all the sounds above.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CAULDRON_ADD_INGREDIENT    = register("cauldron_add_ingredient");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAULDRON_COMPLETE          = register("cauldron_complete");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAULDRON_FAIL              = register("cauldron_fail");
}
