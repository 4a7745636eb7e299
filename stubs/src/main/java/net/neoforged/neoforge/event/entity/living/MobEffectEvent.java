// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.event.entity.living;

public class MobEffectEvent {
    public static class Added {
    }
    public static class Applicable {
    }
    public static class Expired {
    }
    public static class Remove {
    }
}
