// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client;

/** One option value, kept. */
public class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public T get() {
        return this.value;
    }

    /**
     * Stored unvalidated; the game validates.
     */
    public void set(T value) {
        this.value = value;
    }

    public String getKey() {
        return this.key;
    }
}
