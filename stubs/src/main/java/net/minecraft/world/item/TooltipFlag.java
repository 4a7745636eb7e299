// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item;

public interface TooltipFlag {
    Default NORMAL = new Default(false, false);
    Default ADVANCED = new Default(true, false);

    boolean isAdvanced();

    boolean isCreative();

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        public static final Default NORMAL = new Default(false, false);
        public static final Default ADVANCED = new Default(true, false);

        @Override
        public boolean isAdvanced() {
            return advanced;
        }

        @Override
        public boolean isCreative() {
            return creative;
        }

        public Default asCreative() {
            return new Default(advanced, true);
        }
    }
}
