// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent {
    public static class AfterLevel {
    }
    public static class AfterOpaqueBlocks {
    }
    public static class AfterOpaqueFeatures {
    }
}
