// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

/** Values of game rules, by rule; a rule that was never set answers its default. */
public class GameRules {
    public static final GameRule<Boolean> ENTITY_DROPS = GameRule.bool("entity_drops", GameRuleCategory.DROPS, true);
    public static final GameRule<Boolean> KEEP_INVENTORY = GameRule.bool("keep_inventory", GameRuleCategory.PLAYER, false);
    public static final GameRule<Boolean> MOB_GRIEFING = GameRule.bool("mob_griefing", GameRuleCategory.MOBS, true);
    public static final GameRule<Boolean> NATURAL_HEALTH_REGENERATION =
            GameRule.bool("natural_health_regeneration", GameRuleCategory.PLAYER, true);
    public static final GameRule<Boolean> PLAYER_MOVEMENT_CHECK = GameRule.bool("player_movement_check", GameRuleCategory.PLAYER, true);
    public static final GameRule<Boolean> PVP = GameRule.bool("pvp", GameRuleCategory.PLAYER, true);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = GameRule.integer("random_tick_speed", GameRuleCategory.UPDATES, 3);
    public static final GameRule<Boolean> SPAWN_MOBS = GameRule.bool("spawn_mobs", GameRuleCategory.SPAWNING, true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        Object v = values.get(rule);
        return v != null ? (T) v : rule.defaultValue();
    }

    /**
     * Ignores the server, so no change callback runs, unlike Minecraft.
     */
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) {
        values.put(rule, value);
    }
}
