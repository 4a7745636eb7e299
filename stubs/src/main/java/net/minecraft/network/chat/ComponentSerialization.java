// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Components as data: {"text": ...} or {"translate": key, "with": [args]} or {"keybind": ...}, with "extra" siblings
 * and the colour and formats of the style. Arguments that are not components are written as their text.
 */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        private Codec<Component> full;

        private Codec<Component> full() {
            if (full == null) full = build(this);
            return full;
        }

        @Override
        public <T> com.mojang.serialization.DataResult<T> encode(Component input, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            return full().encode(input, ops, prefix);
        }

        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<Component, T>> decode(
                com.mojang.serialization.DynamicOps<T> ops, T input) {
            return full().decode(ops, input);
        }
    };

    private static Codec<Component> build(Codec<Component> self) {
        Codec<Component> full = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("text").forGetter(c -> c.getContents() instanceof PlainTextContents p
                        ? Optional.of(p.text()) : Optional.empty()),
                Codec.STRING.optionalFieldOf("translate").forGetter(c -> c.getContents() instanceof TranslatableContents t
                        ? Optional.of(t.getKey()) : Optional.empty()),
                Codec.STRING.optionalFieldOf("fallback").forGetter(c -> c.getContents() instanceof TranslatableContents t
                        ? Optional.ofNullable(t.getFallback()) : Optional.empty()),
                self.listOf().optionalFieldOf("with").forGetter(c -> c.getContents() instanceof TranslatableContents t
                        && t.getArgs().length > 0 ? Optional.of(args(t.getArgs())) : Optional.empty()),
                Codec.STRING.optionalFieldOf("keybind").forGetter(c -> c.getContents() instanceof KeybindContents k
                        ? Optional.of(k.name()) : Optional.empty()),
                Codec.INT.optionalFieldOf("color").forGetter(c -> Optional.ofNullable(c.getStyle().getColor()).map(TextColor::getValue)),
                Codec.BOOL.optionalFieldOf("bold").forGetter(c -> Optional.ofNullable(c.getStyle().bold())),
                Codec.BOOL.optionalFieldOf("italic").forGetter(c -> Optional.ofNullable(c.getStyle().italic())),
                self.listOf().optionalFieldOf("extra").forGetter(c -> c.getSiblings().isEmpty() ? Optional.empty()
                        : Optional.of(c.getSiblings()))
        ).apply(i, ComponentSerialization::build));
        // Encoding always gives an object here, while the game writes an unstyled literal without
        // siblings as a bare string and also reads a list of components.
        return Codec.withAlternative(full, Codec.STRING, ComponentSerialization::literal);
    }

    private static Component literal(String text) {
        return Component.literal(text);
    }
    public static final StreamCodec<ByteBuf, Component> TRUSTED_CONTEXT_FREE_STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = TRUSTED_CONTEXT_FREE_STREAM_CODEC.cast();
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC =
            ByteBufCodecs.optional(STREAM_CODEC);

    private ComponentSerialization() {
    }

    private static List<Component> args(Object[] args) {
        List<Component> out = new ArrayList<>();
        for (Object a : args) out.add(a instanceof Component c ? c : Component.literal(String.valueOf(a)));
        return out;
    }

    private static Component build(Optional<String> text, Optional<String> translate, Optional<String> fallback,
            Optional<List<Component>> with, Optional<String> keybind, Optional<Integer> color, Optional<Boolean> bold,
            Optional<Boolean> italic, Optional<List<Component>> extra) {
        MutableComponent c;
        if (translate.isPresent()) {
            c = Component.translatableWithFallback(translate.get(), fallback.orElse(null),
                    with.map(List::toArray).orElse(new Object[0]));
        } else if (keybind.isPresent()) {
            c = Component.keybind(keybind.get());
        } else {
            c = Component.literal(text.orElse(""));
        }
        Style s = Style.EMPTY;
        if (color.isPresent()) s = s.withColor(color.get());
        if (bold.isPresent()) s = s.withBold(bold.get());
        if (italic.isPresent()) s = s.withItalic(italic.get());
        c.setStyle(s);
        extra.ifPresent(list -> list.forEach(c::append));
        return c;
    }
}
