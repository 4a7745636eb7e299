// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/** The ticks of each world clock, kept and advanced; the overworld clock is the overworld's time of day. */
public class ServerClockManager {
    private final Map<WorldClock, Long> ticks = new HashMap<>();
    private final MinecraftServer server;

    public ServerClockManager(MinecraftServer server) {
        this.server = server;
    }

    /** The level whose time of day the clock is (the overworld for its clock), or null. */
    private Level dayOf(Holder<WorldClock> clock) {
        return clock.is(WorldClocks.OVERWORLD) ? server.overworld() : null;
    }

    public long getTotalTicks(Holder<WorldClock> clock) {
        Level level = dayOf(clock);
        return level != null ? level.getDayTime() : ticks.getOrDefault(clock.value(), 0L);
    }

    public void setTotalTicks(Holder<WorldClock> clock, long value) {
        Level level = dayOf(clock);
        if (level != null) {
            level.setDayTime(value);
        } else {
            ticks.put(clock.value(), value);
        }
    }

    public void addTicks(Holder<WorldClock> clock, long add) {
        setTotalTicks(clock, getTotalTicks(clock) + add);
    }

    /** Moves the clock forward to the next time the marker's tick of the day comes. */
    public boolean moveToTimeMarker(Holder<WorldClock> clock, ResourceKey<ClockTimeMarker> marker) {
        Long at = ClockTimeMarkers.TICKS.get(marker);
        if (at == null) {
            return false;
        }
        long now = getTotalTicks(clock);
        long day = now - Math.floorMod(now, 24000L);
        long target = day + at;
        if (target <= now) {
            target += 24000L;
        }
        setTotalTicks(clock, target);
        return true;
    }

    public void tick() {
        for (Map.Entry<WorldClock, Long> e : ticks.entrySet()) {
            e.setValue(e.getValue() + 1);
        }
    }
}
