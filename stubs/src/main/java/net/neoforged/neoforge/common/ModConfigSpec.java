// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
    public static class BooleanValue {
    }
    public static class Builder {
    }
    public static class ConfigValue<T> {
    }
    public static class DoubleValue {
    }
    public static class EnumValue<T> {
    }
    public static class IntValue {
    }
    public static class RestartType {
    }
}
