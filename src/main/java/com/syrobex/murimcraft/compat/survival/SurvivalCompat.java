package com.syrobex.murimcraft.compat.survival;

import com.syrobex.murimcraft.living.Inedia;
import com.syrobex.murimcraft.living.LivingRules;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Soft compatibility with Tough As Nails and Homeostatic, bound by reflection
 * only: no compile-time dependency on either mod. A missing mod leaves its
 * seams unbound and nothing is touched.
 *
 * <p>{@link #thirst} dampens rises in the mods' thirst exhaustion, and
 * {@link #climate} / the Tough As Nails modifier ease temperature toward
 * normal by the reach of the player's band.
 */
public final class SurvivalCompat {
    private static final Logger LOG = LoggerFactory.getLogger("murimcraft/survival");

    public static final String TAN = "toughasnails";
    public static final String HOMEOSTATIC = "homeostatic";

    /**
     * Fallback for Homeostatic's normal core temperature, used when it cannot
     * be read from the mod.
     */
    static final float HOMEOSTATIC_NORMAL = 1.6344578F;

    private static @Nullable Holder tanThirst;
    private static @Nullable Holder hsThirst;
    private static @Nullable Holder hsCore;
    private static float hsNormal = HOMEOSTATIC_NORMAL;

    /** The last thirst exhaustion values per player: Tough As Nails, Homeostatic. */
    private static final Map<ServerPlayer, float[]> LAST = new WeakHashMap<>();

    private SurvivalCompat() {
    }

    /** Binds the seams of whichever of the two mods is loaded, and logs the result. */
    public static void init() {
        ModList mods = ModList.get();
        if (mods == null) {
            return; // no mod list: nothing to bind
        }
        if (mods.isLoaded(TAN)) {
            tanThirst = bind("toughasnails.api.thirst.ThirstHelper", "getThirst",
                    "getExhaustion", "setExhaustion");
            registerTanModifier();
        }
        if (mods.isLoaded(HOMEOSTATIC)) {
            hsThirst = bind("homeostatic.common.attachments.WaterData", "getData",
                    "getWaterExhaustionLevel", "setWaterExhaustionLevel");
            hsCore = bind("homeostatic.common.attachments.TemperatureData", "getData",
                    "getCoreTemperature", "setCoreTemperature");
            hsNormal = homeostaticNormal();
        }
        LOG.info("Survival compat: Tough As Nails {}, Homeostatic {}",
                tanThirst != null ? "bound" : mods.isLoaded(TAN) ? "unbound" : "absent",
                hsThirst != null && hsCore != null
                        ? "bound" : mods.isLoaded(HOMEOSTATIC) ? "unbound" : "absent");
    }

    /** Whether any seam is bound. */
    public static boolean active() {
        return tanThirst != null || hsThirst != null || hsCore != null;
    }

    /**
     * The thirst gate: of each rise in the mods' thirst exhaustion since the
     * last call, only the fraction {@code kept} stands. The two mods' values
     * are tracked independently.
     */
    public static void thirst(ServerPlayer player, float kept) {
        if (tanThirst == null && hsThirst == null) {
            return;
        }
        // NaN marks "no reading yet", so the first call after a player appears keeps the mod's
        // value as it is.
        float[] last = LAST.computeIfAbsent(player, p -> new float[] { Float.NaN, Float.NaN });
        // Each mod's value is tracked on its own slot: index 0 Tough As Nails, index 1
        // Homeostatic.
        last[0] = scaled(tanThirst, player, last[0], kept);
        last[1] = scaled(hsThirst, player, last[1], kept);
    }

    private static float scaled(@Nullable Holder hook, Player player, float previous, float kept) {
        if (hook == null) {
            // Returning NaN here resets tracking, so a seam that comes back is treated as a first
            // reading.
            return Float.NaN; // not bound: nothing to track
        }
        Float now = hook.read(player);
        if (now == null) {
            return Float.NaN;
        }
        float next = keptStep(previous, now, kept);
        // Writes back only on a change, so falls and first readings cost no reflective write.
        if (next != now) {
            hook.write(player, next);
        }
        return next;
    }

    /**
     * The heat gate: pulls Homeostatic's core temperature toward its normal,
     * by the band's reach past the mortal range on that side times
     * {@code rules.corePull()}, never past normal.
     */
    public static void climate(ServerPlayer player, Inedia.Band band, LivingRules.Temperature rules) {
        if (hsCore == null) {
            return;
        }
        Float core = hsCore.read(player);
        if (core == null) {
            return;
        }
        // Cold reach is how far the band reaches below the mortal low, heat reach how far above
        // the mortal high; a band inside the mortal range gives no pull.
        float next = corePull(core, hsNormal,
                band.mortalLow() - band.low(), band.high() - band.mortalHigh(), rules.corePull());
        if (next != core) {
            hsCore.write(player, next);
        }
    }

    // ---- the arithmetic, pure where the game is not needed to test it ----

    /**
     * A rise from {@code previous} to {@code now} stands only by the fraction
     * {@code kept}. A first reading (NaN), or a fall, stands as it is.
     */
    public static float keptStep(float previous, float now, float kept) {
        if (Float.isNaN(previous) || now <= previous) {
            return now;
        }
        // Example: previous 2.0, now 3.0, kept 0.25 gives 2.25. Kept is clamped to 0..1, so the
        // result stays between previous and now.
        return previous - (previous - now) * Math.clamp(kept, 0.0F, 1.0F);
    }

    /**
     * Moves a Tough As Nails temperature level toward {@code neutral}: up by
     * at most {@code coldSteps} from the cold side, down by at most
     * {@code heatSteps} from the hot side, never past neutral.
     */
    public static int tanLevel(int level, int neutral, int coldSteps, int heatSteps) {
        if (level < neutral) {
            // Negative step counts are treated as zero, so the level never moves away from
            // neutral.
            return Math.min(neutral, level + Math.max(0, coldSteps));
        }
        if (level > neutral) {
            return Math.max(neutral, level - Math.max(0, heatSteps));
        }
        return level;
    }

    /** How many whole steps of {@code step} fit in {@code reach}. */
    public static int steps(float reach, float step) {
        // A zero or negative step would divide to infinity or turn the count negative, so both
        // give no steps.
        if (step <= 0 || reach <= 0) {
            return 0;
        }
        // The small epsilon keeps float error from dropping a whole step: reach 0.3 over step 0.1
        // gives 2.9999998, which becomes 3 instead of 2.
        return (int) Math.floor(reach / step + 0.0001F);
    }

    /**
     * One pull of the core toward {@code normal}: by the cold reach times
     * {@code pull} from below, by the heat reach times {@code pull} from
     * above, capped at normal.
     */
    public static float corePull(float core, float normal, float coldReach, float heatReach, float pull) {
        if (core < normal) {
            // Negative reaches count as zero, and the result is capped at normal, so one pull
            // never crosses it.
            return Math.min(normal, core + Math.max(0, coldReach) * pull);
        }
        if (core > normal) {
            return Math.max(normal, core - Math.max(0, heatReach) * pull);
        }
        return core;
    }

    // ---- reflection ----

    /** Binds a seam by class name; null when the class cannot be loaded. */
    static @Nullable Holder bind(String holderClass, String getter, String read, String write) {
        try {
            return bind(Class.forName(holderClass), getter, read, write);
        } catch (ClassNotFoundException | LinkageError e) {
            LOG.warn("Survival compat: {} not found ({})", holderClass, e.toString());
            return null;
        }
    }

    /** Binds a seam on {@code type}; null when the static getter is missing. */
    static @Nullable Holder bind(Class<?> type, String getter, String read, String write) {
        try {
            Method get = type.getMethod(getter, Player.class);
            return new Holder(get, read, write);
        } catch (NoSuchMethodException | LinkageError e) {
            LOG.warn("Survival compat: {}.{} not found", type.getName(), getter);
            return null;
        }
    }

    /**
     * One mod's seam: a static getter taking the player, and the float read
     * and write methods on the data it returns, bound by name. Any failure
     * marks the seam broken for good.
     */
    static final class Holder {
        private final Method get;
        private final String readName;
        private final String writeName;
        private @Nullable Class<?> seen;
        private @Nullable Method read;
        private @Nullable Method write;
        private boolean broken;

        Holder(Method get, String readName, String writeName) {
            this.get = get;
            this.readName = readName;
            this.writeName = writeName;
        }

        /**
         * The data on {@code player}, or null when the mod has none.
         * {@code Optional} returns are unwrapped; the read and write methods
         * are rebound whenever the data class changes.
         */
        private @Nullable Object data(Player player) throws ReflectiveOperationException {
            Object out = get.invoke(null, player);
            if (out instanceof Optional<?> o) {
                out = o.orElse(null);
            }
            if (out == null) {
                return null;
            }
            // The read and write methods are bound lazily and rebound whenever the data's runtime
            // class changes, since the getter may return different classes.
            if (out.getClass() != seen) {
                Method r = out.getClass().getMethod(readName);
                // A read method returning anything other than float would break the Float cast in
                // read, so the seam is rejected here.
                if (r.getReturnType() != float.class) {
                    throw new NoSuchMethodException(readName + " is not a float");
                }
                read = r;
                write = out.getClass().getMethod(writeName, float.class);
                seen = out.getClass();
            }
            return out;
        }

        /** The mod's own value, or null when there is no data or the seam is broken. */
        @Nullable Float read(Player player) {
            if (broken) {
                return null;
            }
            try {
                Object d = data(player);
                // The data and the value are both fetched again on every call, so nothing read is
                // held between calls.
                return d == null ? null : (Float) read.invoke(d);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                fail(e);
                return null;
            }
        }

        /** Writes the mod's own value; a no-op when there is no data or the seam is broken. */
        void write(Player player, float value) {
            if (broken) {
                return;
            }
            try {
                Object d = data(player);
                if (d != null) {
                    write.invoke(d, value);
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                fail(e);
            }
        }

        private void fail(Throwable e) {
            // Nothing clears broken; the seam stays off until the game restarts.
            broken = true;
            LOG.warn("Survival compat: {} stopped ({})", get.getDeclaringClass().getName(), e.toString());
        }
    }

    private static float homeostaticNormal() {
        try {
            Class<?> type = Class.forName("homeostatic.common.temperature.TemperatureThreshold");
            Object normal = type.getField("NORMAL").get(null);
            // Reads the temperature field of the NORMAL constant; any failure falls back to
            // HOMEOSTATIC_NORMAL.
            return type.getField("temperature").getFloat(normal);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return HOMEOSTATIC_NORMAL; // fall back to the built-in value
        }
    }

    /**
     * Registers a proxy Tough As Nails player temperature modifier that moves
     * the level toward neutral by the steps the player's band buys.
     */
    private static void registerTanModifier() {
        try {
            Class<?> iface = Class.forName("toughasnails.api.temperature.IPlayerTemperatureModifier");
            Class<?> levels = Class.forName("toughasnails.api.temperature.TemperatureLevel");
            // Enum constants are in ordinal order, so indexing by the result of tanLevel maps an
            // ordinal back to a level.
            Object[] constants = levels.getEnumConstants();
            int neutral = ((Enum<?>) levels.getField("NEUTRAL").get(null)).ordinal();
            Object modifier = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface },
                    (proxy, method, args) -> switch (method.getName()) {
                        case "modify" -> {
                            Object level = args[1];
                            // Other callers or argument types get the level back unchanged.
                            if (args[0] instanceof ServerPlayer player && level instanceof Enum<?> current) {
                                int[] steps = tanSteps(player);
                                yield constants[tanLevel(current.ordinal(), neutral, steps[0], steps[1])];
                            }
                            yield level;
                        }
                        case "toString" -> "murimcraft:inedia_band";
                        // Identity equality and hashing keep the proxy usable in the mod's
                        // collections; without them those calls would return null and fail on
                        // unboxing.
                        case "equals" -> proxy == args[0];
                        case "hashCode" -> System.identityHashCode(proxy);
                        // Any other interface method returns null, which fails for methods with a
                        // primitive return type.
                        default -> null;
                    });
            Class.forName("toughasnails.api.temperature.TemperatureHelper")
                    .getMethod("registerPlayerTemperatureModifier", iface)
                    .invoke(null, modifier);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            LOG.warn("Survival compat: Tough As Nails temperature modifier not registered ({})", e.toString());
        }
    }

    /** The cold and heat steps the player's current band buys, in TaN's terms. */
    private static int[] tanSteps(ServerPlayer player) {
        LivingRules rules = LivingRules.get(player.level().registryAccess());
        if (rules == null) {
            // Without loaded rules the band buys no steps and the level is left alone.
            return new int[] { 0, 0 };
        }
        Inedia.Band band = Inedia.band(player);
        float step = rules.temperature().compatStep();
        return new int[] {
                steps(band.mortalLow() - band.low(), step),
                steps(band.high() - band.mortalHigh(), step) };
    }
}
