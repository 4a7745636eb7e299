// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.gamerules;

/** Visits game rules by their value type. */
public interface GameRuleTypeVisitor {
    default <T> void visit(GameRule<T> rule) {
    }

    default void visitBoolean(GameRule<Boolean> rule) {
        visit(rule);
    }

    default void visitInteger(GameRule<Integer> rule) {
        visit(rule);
    }

    /** How a rule calls the visitor method for its type. */
    @FunctionalInterface
    interface VisitorCaller<T> {
        void call(GameRuleTypeVisitor visitor, GameRule<T> rule);
    }
}
