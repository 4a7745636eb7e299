/*
 * Declares the player attachment types through a deferred register that register() must bind to
 * the mod event bus. All four are copied on death. SMITH, BLUEPRINT and PARTS are passed through
 * OwnerOnlySync.owned together with a stream codec; OU_BOOK is built directly without one.
 * of/update are the read and write paths for SMITH, and part/pickPart are those for PARTS.
 */
package com.syrobex.murimcraft.forge;

import com.mojang.serialization.Codec;
import com.syrobex.murimcraft.net.OwnerOnlySync;

import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * 玩家的锻造附加数据:锻造造诣、当前图谱、已选部件与 {@link #OU_BOOK},死亡后均保留。
 */
public final class SmithAttachments {
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /** 打铁章级总账。 */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<SmithMastery>> SMITH =
            TYPES.register("smith", () -> OwnerOnlySync.owned(AttachmentType.builder(() -> SmithMastery.EMPTY)
                    .serialize(SmithMastery.MAP_CODEC)
                    .copyOnDeath(), ByteBufCodecs.fromCodec(SmithMastery.CODEC)));

    /** 未选图谱时的占位 id。 */
    public static final Identifier NO_BLUEPRINT =
            Identifier.fromNamespaceAndPath("murimcraft", "none");

    // 当前选定的图谱,默认 NO_BLUEPRINT。
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Identifier>> BLUEPRINT =
            TYPES.register("blueprint", () -> OwnerOnlySync.owned(AttachmentType.builder(() -> NO_BLUEPRINT)
                    .serialize(Identifier.CODEC.fieldOf("pattern"))
                    .copyOnDeath(), Identifier.STREAM_CODEC));

    /**
     * 已选部件:槽位 → 物品 id。
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, Identifier>>> PARTS =
            TYPES.register("parts", () -> OwnerOnlySync.owned(AttachmentType.builder(() -> Map.<String, Identifier>of())
                    .serialize(Codec.unboundedMap(ForgePart.SLOT_CODEC, Identifier.CODEC).fieldOf("parts"))
                    .copyOnDeath(), ByteBufCodecs.map(HashMap::new,
                    ByteBufCodecs.STRING_UTF8, Identifier.STREAM_CODEC, 16)));

    /**
     * Returns null when nothing has been chosen for the slot.
     */
    public static @Nullable Identifier part(LivingEntity e, String slot) {
        return e.getData(PARTS).get(slot);
    }

    /** 槽位合法且物品适配该槽时写入,返回是否收下。 */
    public static boolean pickPart(LivingEntity e, String slot, Identifier item) {
        // The item is looked up by id in the item registry and tested as a one-item stack against
        // the slot. An unknown slot or a misfit leaves the map unchanged and returns false.
        if (!ForgePart.SLOTS.contains(slot)
                || !ForgePart.fits(new ItemStack(
                BuiltInRegistries.ITEM.getValue(item)), slot)) return false;
        // The stored map may be immutable (the default is Map.of()), so it is copied, changed, and
        // stored as a new immutable map. The attachment value is replaced, never mutated in place.
        Map<String, Identifier> next = new HashMap<>(e.getData(PARTS));
        next.put(slot, item);
        e.setData(PARTS, Map.copyOf(next));
        return true;
    }

    /**
     * 以 {@code moon} 字段存储的长整数,默认 -1,不同步到客户端。
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> OU_BOOK =
            TYPES.register("ou_book", () -> AttachmentType
                    .builder(() -> -1L).serialize(Codec.LONG.fieldOf("moon"))
                    .copyOnDeath().build());

    private SmithAttachments() {}

    /**
     * Must be called with the mod bus before any holder here is read.
     */
    static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    public static SmithMastery of(LivingEntity e) {
        return e.getData(SMITH);
    }

    /** 应用改动;结果与原值相同时不写回。 */
    public static SmithMastery update(LivingEntity e, UnaryOperator<SmithMastery> change) {
        // The new value is returned whether or not it was written.
        SmithMastery old = of(e);
        SmithMastery next = change.apply(old);
        if (!next.equals(old)) e.setData(SMITH, next);
        return next;
    }

}
