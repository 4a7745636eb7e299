/*
 * Decodes a cutscene and answers playback queries on its tick timeline. CODEC nests Shot, then
 * Camera, then Pose, together with Effect and Cue, each through strict, so unknown fields fail at
 * every level. Each nested record's check enforces its own rule, and problem then checks timing
 * across the whole cutscene. skipTarget and shotAt read the decoded values during playback.
 */
package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A cutscene loaded from data: timed camera shots with screen effects, plus timed cues.
 */
public record Cutscene(int length, boolean skippable, int skipTo, Share share,
                       List<Shot> shots, List<Cue> cues) {

    /**
     * Who sees the cutscene: the caster only, or also consenting players.
     */
    public enum Share { CASTER_ONLY, CONSENTING }

    /**
     * Camera behaviour for a shot.
     */
    public enum Mode { GAMEPLAY, CLOSE_UP, ORBIT, CRANE, TOP_DOWN, FIXED }
    /**
     * Camera uses IN_OUT when "ease" is omitted.
     */
    public enum Ease { LINEAR, IN, OUT, IN_OUT }

    /**
     * The screen effects a shot can request.
     */
    public enum EffectType {
        /**
         * In data each is written as its lowercase name, for example "white_out".
         */
        INPUT_LOCK, DESATURATE, SOUND_DUCK, HUD_HIDE, INK_OVERLAY, SKY_TINT,
        IMPACT_FRAME, WHITE_OUT, CALLIGRAPHY, LETTERBOX, VIGNETTE, CHROMATIC,
        SPEED_LINES, SHAKE, HEARTBEAT
    }

    /** One camera pose: offset, aim angles in degrees, fov. */
    public record Pose(List<Float> offset, float yaw, float pitch, float roll, float fov) {
        /**
         * offset must have exactly three components, each in -64..64. Omitted fields default to a
         * zero offset and angles, with fov 70, which must lie in 10..140.
         */
        static final Codec<Pose> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(-64f, 64f).listOf(3, 3).optionalFieldOf("offset", List.of(0f, 0f, 0f)).forGetter(Pose::offset),
                Codec.floatRange(-360f, 360f).optionalFieldOf("yaw", 0f).forGetter(Pose::yaw),
                Codec.floatRange(-90f, 90f).optionalFieldOf("pitch", 0f).forGetter(Pose::pitch),
                Codec.floatRange(-180f, 180f).optionalFieldOf("roll", 0f).forGetter(Pose::roll),
                Codec.floatRange(10f, 140f).optionalFieldOf("fov", 70f).forGetter(Pose::fov)
        ).apply(i, Pose::new)));
    }

    /**
     * mode and start are required, while end and look_at may be absent; look_at takes three
     * components in -64..64.
     */
    public record Camera(Mode mode, Pose start, Optional<Pose> end, Ease ease, Optional<List<Float>> lookAt) {
        static final Codec<Camera> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.enumCodec(Mode.class).fieldOf("mode").forGetter(Camera::mode),
                Pose.CODEC.fieldOf("start").forGetter(Camera::start),
                Pose.CODEC.optionalFieldOf("end").forGetter(Camera::end),
                DataCodecs.enumCodec(Ease.class).optionalFieldOf("ease", Ease.IN_OUT).forGetter(Camera::ease),
                Codec.floatRange(-64f, 64f).listOf(3, 3).optionalFieldOf("look_at").forGetter(Camera::lookAt)
        ).apply(i, Camera::new)));
    }

    /** Calligraphy is the only effect that takes a text key, and it must have one. */
    public record Effect(EffectType type, float value, Optional<String> text, Optional<Integer> color) {
        /**
         * The check compares "is calligraphy" with "has text" and errors whenever they differ, so
         * calligraphy without text and, for example, vignette with text both fail. value ranges
         * 0..3 and defaults to 1.
         */
        static final Codec<Effect> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.enumCodec(EffectType.class).fieldOf("type").forGetter(Effect::type),
                Codec.floatRange(0f, 3f).optionalFieldOf("value", 1f).forGetter(Effect::value),
                Codec.string(1, 128).optionalFieldOf("text").forGetter(Effect::text),
                DataCodecs.COLOR.optionalFieldOf("color").forGetter(Effect::color)
        ).apply(i, Effect::new)), e -> e.type() == EffectType.CALLIGRAPHY != e.text().isPresent()
                ? "calligraphy (and only it) takes a text key" : null);
    }

    /**
     * A timed sound, particle or lightning cue. At least one of {@code fx}/{@code sound}/{@code lightning}
     * is required.
     */
    public record Cue(int at, Optional<Identifier> fx, Optional<Identifier> sound,
                      List<Float> offset, List<Float> dir,
                      float volume, float pitch, boolean lightning) {
        /**
         * at uses the TICKS range 0..72000. dir components range -1..1 and default to (0, 0, 1),
         * volume ranges 0..4 and pitch 0.5..2.
         */
        static final Codec<Cue> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.TICKS.fieldOf("at").forGetter(Cue::at),
                Identifier.CODEC.optionalFieldOf("fx").forGetter(Cue::fx),
                Identifier.CODEC.optionalFieldOf("sound").forGetter(Cue::sound),
                Codec.floatRange(-64f, 64f).listOf(3, 3).optionalFieldOf("offset", List.of(0f, 0f, 0f)).forGetter(Cue::offset),
                Codec.floatRange(-1f, 1f).listOf(3, 3).optionalFieldOf("dir", List.of(0f, 0f, 1f)).forGetter(Cue::dir),
                Codec.floatRange(0f, 4f).optionalFieldOf("volume", 1f).forGetter(Cue::volume),
                Codec.floatRange(0.5f, 2f).optionalFieldOf("pitch", 1f).forGetter(Cue::pitch),
                Codec.BOOL.optionalFieldOf("lightning", false).forGetter(Cue::lightning)
        ).apply(i, Cue::new)), c -> c.fx().isEmpty() && c.sound().isEmpty() && !c.lightning() ? "a cue needs fx, sound or lightning" : null);
    }

    public record Shot(int from, int to, Camera camera, List<Effect> effects) {
        /**
         * from and to are ticks, and the check requires from < to, so zero-length shots are
         * rejected.
         */
        static final Codec<Shot> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.TICKS.fieldOf("from").forGetter(Shot::from),
                DataCodecs.TICKS.fieldOf("to").forGetter(Shot::to),
                Camera.CODEC.fieldOf("camera").forGetter(Shot::camera),
                Effect.CODEC.listOf().optionalFieldOf("effects", List.of()).forGetter(Shot::effects)
        ).apply(i, Shot::new)), s -> s.from() >= s.to() ? "shot must have from < to" : null);
    }

    /**
     * length is 1..1200 ticks and skip_to is -1..1200, defaulting to -1. There must be 1 to 64
     * shots and at most 128 cues. problem runs only after every field has decoded.
     */
    public static final Codec<Cutscene> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(1, 1200).fieldOf("length").forGetter(Cutscene::length),
            Codec.BOOL.optionalFieldOf("skippable", true).forGetter(Cutscene::skippable),
            Codec.intRange(-1, 1200).optionalFieldOf("skip_to", -1).forGetter(Cutscene::skipTo),
            DataCodecs.enumCodec(Share.class).optionalFieldOf("share", Share.CASTER_ONLY).forGetter(Cutscene::share),
            Shot.CODEC.listOf(1, 64).fieldOf("shots").forGetter(Cutscene::shots),
            Cue.CODEC.listOf(0, 128).optionalFieldOf("cues", List.of()).forGetter(Cutscene::cues)
    ).apply(i, Cutscene::new)), Cutscene::problem);

    /**
     * Returns the first violation found, or null when the cutscene is consistent.
     */
    private String problem() {
        // skip_to may equal length, which jumps straight to the end.
        if (skipTo > length) return "skip_to is after the end";
        if (!skippable && skipTo >= 0) return "skip_to needs skippable: true";
        for (int s = 0; s < shots.size(); s++) {
            var shot = shots.get(s);
            if (shot.to() > length) return "shot " + s + " ends after the cutscene";
            // Shots must be in order and must not overlap, but they may touch: after [0, 20), a
            // shot starting at 20 passes and one starting at 15 fails.
            if (s > 0 && shot.from() < shots.get(s - 1).to()) return "shot " + s + " overlaps or is out of order";
        }
        // A cue must fall strictly before length, so with length 100 a cue at 99 passes and one at
        // 100 fails.
        for (var cue : cues) if (cue.at() >= length) return "cue at " + cue.at() + " is not before the end";
        return null;
    }

    public int skipTarget() {
        // A negative skipTo means skipping goes to the end: with length 100, skip_to -1 gives 100
        // and skip_to 40 gives 40.
        return skipTo < 0 ? length : skipTo;
    }

    public @Nullable Shot shotAt(float t) {
        // Uses half-open ranges [from, to) with a fractional t, so t 19.5 is inside [0, 20) and t
        // 20 is not. Gaps between shots and times past the last shot return null.
        for (var shot : shots) if (t >= shot.from() && t < shot.to()) return shot;
        return null;
    }
}
