// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world;

/** The outcome of using an item or interacting with a block or entity. */
public final class InteractionResult {
    public static final InteractionResult SUCCESS = new InteractionResult("SUCCESS", true);
    public static final InteractionResult SUCCESS_SERVER = new InteractionResult("SUCCESS_SERVER", true);
    public static final InteractionResult CONSUME = new InteractionResult("CONSUME", true);
    public static final InteractionResult FAIL = new InteractionResult("FAIL", false);
    public static final InteractionResult PASS = new InteractionResult("PASS", false);
    public static final InteractionResult TRY_WITH_EMPTY_HAND = new InteractionResult("TRY_WITH_EMPTY_HAND", false);

    private final String name;
    private final boolean consumesAction;

    private InteractionResult(String name, boolean consumesAction) {
        this.name = name;
        this.consumesAction = consumesAction;
    }

    public boolean consumesAction() {
        return consumesAction;
    }

    @Override
    public String toString() {
        return name;
    }
}
