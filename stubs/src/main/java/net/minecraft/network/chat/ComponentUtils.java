// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.chat;

import java.util.Collection;
import java.util.function.Function;

public class ComponentUtils {
    public static MutableComponent wrapInSquareBrackets(Component inner) {
        // Builds literal brackets with the inner text as a sibling, while the game uses a
        // translatable with the inner text as argument.
        return Component.literal("[").append(inner).append("]");
    }

    public static Component formatList(Collection<? extends Component> parts, Component separator) {
        return formatList(parts, separator, c -> c);
    }

    public static <T> MutableComponent formatList(Collection<? extends T> parts, Component separator,
            Function<T, Component> toText) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (T t : parts) {
            if (!first) out.append(separator);
            out.append(toText.apply(t));
            first = false;
        }
        return out;
    }

    public static <T> Component formatList(Collection<? extends T> parts, Function<T, Component> toText) {
        return formatList(parts, Component.literal(", "), toText);
    }
}
