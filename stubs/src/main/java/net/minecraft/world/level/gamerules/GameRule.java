// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.gamerules;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.function.ToIntFunction;
import net.minecraft.world.flag.FeatureFlagSet;

/** A game rule: its type, command argument, codec and default value. Values live in GameRules. */
public final class GameRule<T> {
    private final GameRuleCategory category;
    private final GameRuleType gameRuleType;
    private final ArgumentType<T> argument;
    private final GameRuleTypeVisitor.VisitorCaller<T> visitorCaller;
    private final Codec<T> valueCodec;
    private final ToIntFunction<T> commandResultFunction;
    private final T defaultValue;
    private final FeatureFlagSet requiredFeatures;
    private String id;

    public GameRule(GameRuleCategory category, GameRuleType gameRuleType, ArgumentType<T> argument,
            GameRuleTypeVisitor.VisitorCaller<T> visitorCaller, Codec<T> valueCodec, ToIntFunction<T> commandResultFunction,
            T defaultValue, FeatureFlagSet requiredFeatures) {
        this.category = category;
        this.gameRuleType = gameRuleType;
        this.argument = argument;
        this.visitorCaller = visitorCaller;
        this.valueCodec = valueCodec;
        this.commandResultFunction = commandResultFunction;
        this.defaultValue = defaultValue;
        this.requiredFeatures = requiredFeatures;
    }

    /**
     * Both factories leave requiredFeatures null, where Minecraft gives each rule a
     * FeatureFlagSet, so requiredFeatures() answers null for every rule made here.
     */
    static GameRule<Boolean> bool(String id, GameRuleCategory category, boolean defaultValue) {
        GameRule<Boolean> rule = new GameRule<>(category, GameRuleType.BOOL, com.mojang.brigadier.arguments.BoolArgumentType.bool(),
                GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, defaultValue, null);
        rule.id = id;
        return rule;
    }

    static GameRule<Integer> integer(String id, GameRuleCategory category, int defaultValue) {
        GameRule<Integer> rule = new GameRule<>(category, GameRuleType.INT, com.mojang.brigadier.arguments.IntegerArgumentType.integer(0),
                GameRuleTypeVisitor::visitInteger, Codec.INT, i -> i, defaultValue, null);
        rule.id = id;
        return rule;
    }

    public GameRuleCategory category() {
        return category;
    }

    public GameRuleType gameRuleType() {
        return gameRuleType;
    }

    public ArgumentType<T> argument() {
        return argument;
    }

    public Codec<T> valueCodec() {
        return valueCodec;
    }

    public T defaultValue() {
        return defaultValue;
    }

    public FeatureFlagSet requiredFeatures() {
        return requiredFeatures;
    }

    public int getCommandResult(T value) {
        return commandResultFunction.applyAsInt(value);
    }

    public void callVisitor(GameRuleTypeVisitor visitor) {
        visitorCaller.call(visitor, this);
    }

    /** The rule's name: the vanilla id, or the one given by the registry that holds it. */
    public String id() {
        return id != null ? id : "unregistered_game_rule";
    }

    public void bindId(String id) {
        this.id = id;
    }

    public String serialize(T value) {
        return String.valueOf(value);
    }

    /** Reads a value as the rule's command argument reads it; bounds are checked there. */
    public DataResult<T> deserialize(String text) {
        try {
            StringReader reader = new StringReader(text);
            T value = argument.parse(reader);
            if (reader.canRead()) return DataResult.error(() -> "Trailing text in game rule value: " + text);
            return DataResult.success(value);
        } catch (CommandSyntaxException e) {
            return DataResult.error(() -> "Bad game rule value " + text + ": " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "GameRule[" + id() + "]";
    }
}
