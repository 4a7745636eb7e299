package com.syrobex.murimcraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Motion and sound for the murim screens, each behind its accessibility toggle.
 * <p>
 * Motion is an ease-out from an opening timestamp: the animated property is interpolated
 * against real time, so the frame rate only decides how smooth the steps are, never how
 * long an animation takes.
 */
public final class UiFx {

    private UiFx() {}

    /**
     * The eased 0..1 factor for a transition that started at {@code startNanos} (from
     * {@code System.nanoTime()}) and runs {@code ms}: 1 means done. Ease-out cubic.
     * REDUCE_MOTION pins every animation to "done".
     */
    public static float ease(long startNanos, int ms) {
        // A non-positive duration counts as done at once, which also avoids dividing by zero.
        if (GuiConfig.get(GuiConfig.REDUCE_MOTION) || ms <= 0) return 1f;
        // Elapsed nanoseconds over the duration in nanoseconds; 150ms into a 300ms run gives t of
        // 0.5 and an eased value of 0.875.
        float t = Math.clamp((System.nanoTime() - startNanos) / (ms * 1_000_000f), 0f, 1f);
        float u = 1f - t;
        return 1f - u * u * u;
    }

    /** {@code argb} with its alpha scaled by {@code factor}. */
    public static int alpha(int argb, float factor) {
        // The unsigned shift keeps the alpha from picking up the sign bit; 0xF2 scaled by 0.5
        // gives 0x79.
        int a = Math.round((argb >>> 24) * Math.clamp(factor, 0f, 1f));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    public static void open() {
        play(SoundEvents.BOOK_PAGE_TURN, 1.2f, 0.35f);
    }

    public static void tab() {
        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.4f, 0.15f);
    }

    /**
     * A soft tap (the noteblock hat at low volume), pitched up 2% per cell.
     */
    public static void tick(int cell) {
        // Cell 10 plays at pitch 1.2.
        play(SoundEvents.NOTE_BLOCK_HAT.value(), 1.0f + 0.02f * cell, 0.12f);
    }

    public static void confirm() {
        play(SoundEvents.UI_LOOM_SELECT_PATTERN, 1.3f, 0.3f);
    }

    public static void cancel() {
        play(SoundEvents.UI_BUTTON_CLICK.value(), 0.6f, 0.1f);
    }

    private static void play(SoundEvent sound, float pitch, float volume) {
        // With UI_SOUNDS off nothing is played at all, so every cue here stays silent.
        if (!GuiConfig.get(GuiConfig.UI_SOUNDS)) return;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }
}
