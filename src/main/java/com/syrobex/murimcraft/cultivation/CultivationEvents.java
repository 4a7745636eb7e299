package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.combat.DamagePipeline;
import com.syrobex.murimcraft.data.CultivationMethod;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

/**
 * Events the cultivation module posts. Each carries its data as public final
 * fields.
 */
public final class CultivationEvents {

    /**
     * Not instantiable; the class only namespaces the nested event types.
     */
    private CultivationEvents() {
    }

    /** `entity` gained qi through its cultivation method. */
    public static final class QiGained extends Event {

        public final LivingEntity entity;

        public final Identifier method;

        public final CultivationMethod.Source source;

        /** Seconds the grant was based on. */
        public final float baseSeconds;

        /** Years of qi granted. */
        public final float years;

        /**
         * The entity struck when the grant came from an attack; null for grants with no target.
         */
        public final @Nullable LivingEntity victim;

        /**
         * Stores arguments as given; no range or null checks are made on entity, method or source.
         */
        public QiGained(LivingEntity entity, Identifier method, CultivationMethod.Source source,
                float baseSeconds, float years, @Nullable LivingEntity victim) {
            this.entity = entity;
            this.method = method;
            this.source = source;
            this.baseSeconds = baseSeconds;
            this.years = years;
            this.victim = victim;
        }
    }

    /** Qi of `type` was stored into the player's reservoir with the given impurity. */
    public static final class QiStored extends Event {

        public final ServerPlayer player;

        public final Identifier type;

        /**
         * Years of qi stored, after any loss the caller applied.
         */
        public final float years;

        /**
         * Impurity carried by this stored batch, as reported by the caller.
         */
        public final float impurity;

        /** May be null. */
        public final CultivationMethod.@Nullable Source source;

        /**
         * Source is null when the qi did not come through a cultivation method grant.
         */
        public QiStored(ServerPlayer player, Identifier type, float years, float impurity,
                CultivationMethod.@Nullable Source source) {
            this.player = player;
            this.type = type;
            this.years = years;
            this.impurity = impurity;
            this.source = source;
        }
    }

    /** Stored qi of `type` was refined. */
    public static final class QiRefined extends Event {

        public final ServerPlayer player;

        public final Identifier type;

        /** Stored amount drawn. */
        public final float drawn;

        /** Amount gained. */
        public final float gained;

        /**
         * Impurity of the refined result, reported alongside drawn and gained so listeners can
         * compare them.
         */
        public final float impurity;

        public QiRefined(ServerPlayer player, Identifier type, float drawn, float gained, float impurity) {
            this.player = player;
            this.type = type;
            this.drawn = drawn;
            this.gained = gained;
            this.impurity = impurity;
        }
    }

    /** A side effect of `entity`'s cultivation method took place. */
    public static final class MethodSideEffect extends Event {

        public final LivingEntity entity;

        public final Identifier method;

        /** Which side effect. */
        public final Identifier effect;

        /** What triggered it. */
        public final CultivationMethod.Source trigger;

        /** Magnitude of the effect. */
        public final float amount;

        /**
         * Entity the effect landed on, or null when the trigger had no target.
         */
        public final @Nullable LivingEntity victim;

        public MethodSideEffect(LivingEntity entity, Identifier method, Identifier effect,
                CultivationMethod.Source trigger, float amount,
                @Nullable LivingEntity victim) {
            this.entity = entity;
            this.method = method;
            this.effect = effect;
            this.trigger = trigger;
            this.amount = amount;
            this.victim = victim;
        }
    }

    /** Common payload of the breakthrough events: the player and the target realm. */
    public static abstract class BreakthroughEvent extends Event {

        public final ServerPlayer player;

        /**
         * Realm index the player is trying to reach, not the realm they leave.
         */
        public final int target;

        /**
         * Package-private so only the breakthrough events below can extend it.
         */
        BreakthroughEvent(ServerPlayer player, int target) {
            this.player = player;
            this.target = target;
        }
    }

    /** A breakthrough attempt began. */
    public static final class BreakthroughStart extends BreakthroughEvent {

        /** Lightning count for this trial. */
        public final int strikes;

        public BreakthroughStart(ServerPlayer player, int target, int strikes) {
            super(player, target);
            this.strikes = strikes;
        }
    }

    /** Tribulation strike `index` against the player's defense. */
    public static final class TribulationStrike extends BreakthroughEvent {

        /**
         * Position of this strike within the trial's strike count given by BreakthroughStart.
         */
        public final int index;

        /**
         * Defense the strike is resolved against; listeners see it before or as damage is applied.
         */
        public final DamagePipeline.Defense defense;

        public TribulationStrike(ServerPlayer player, int target, int index,
                DamagePipeline.Defense defense) {
            super(player, target);
            this.index = index;
            this.defense = defense;
        }
    }

    /** The breakthrough succeeded. */
    public static final class BreakthroughSuccess extends BreakthroughEvent {

        public BreakthroughSuccess(ServerPlayer player, int target) {
            super(player, target);
        }
    }

    /** The breakthrough failed or was interrupted. */
    public static final class BreakthroughFail extends BreakthroughEvent {

        /**
         * True when the attempt was cut short rather than failed outright.
         */
        public final boolean interrupted;

        /**
         * True when the failure is lethal to the player.
         */
        public final boolean deadly;

        public BreakthroughFail(ServerPlayer player, int target, boolean interrupted, boolean deadly) {
            super(player, target);
            this.interrupted = interrupted;
            this.deadly = deadly;
        }
    }

    /** `player` was rescued; `master` may be null. */
    public static final class Rescued extends Event {

        public final ServerPlayer player;

        public final @Nullable ServerPlayer master;

        public Rescued(ServerPlayer player, @Nullable ServerPlayer master) {
            this.player = player;
            this.master = master;
        }
    }
}
