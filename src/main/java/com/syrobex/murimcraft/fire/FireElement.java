package com.syrobex.murimcraft.fire;

import com.syrobex.murimcraft.data.ElementTable;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.util.StringRepresentable;

/**
 * 火的五行属性 · 灵火炉的方块状态 {@link SpiritFireBrazierBlock#ELEMENT}。
 * 客户端据此取火焰颜色,{@link HeatSource#of} 据此给出火的五行;熄灭时复位 {@link #NONE}。
 */
public enum FireElement implements StringRepresentable {
    /**
     * NONE has no element but still a colour, so a lit but unattuned brazier renders warm white.
     */
    NONE(null, 0xFFE9B0), // 暖白 · 默认/无属性
    WOOD(ElementTable.Element.WOOD, 0x5CE68A), // 绿
    FIRE(ElementTable.Element.FIRE, 0xFF5A2A),   // 鲜红-深橙
    EARTH(ElementTable.Element.EARTH, 0xE8B04A),   // 土黄
    METAL(ElementTable.Element.METAL, 0xE6ECFF),   // 银白
    WATER(ElementTable.Element.WATER, 0x4AB8FF);   // 鲜蓝

    /** 对应五行 · {@link #NONE} 无属性为 {@code null}。 */
    private final ElementTable.Element element;
    /** 渲染用关联色 · #RRGGBB(透明 alpha 由用处自给)。 */
    public final int color;

    FireElement(ElementTable.Element element, int color) {
        this.element = element;
        this.color = color;
    }

    /** 对应五行 · {@link #NONE} 为 empty。 */
    public Optional<ElementTable.Element> element() {
        return Optional.ofNullable(element);
    }

    /** 从可选五行 → 枚举 · 无属性兜底 {@link #NONE}。 */
    public static FireElement of(Optional<ElementTable.Element> element) {
        // Maps by constant name, so every element name must also exist as a constant here, or
        // valueOf throws.
        return element.map(e -> FireElement.valueOf(e.name())).orElse(NONE);
    }

    @Override
    public String getSerializedName() {
        // Serialized name is the lower-case constant name, e.g. WATER becomes "water"; renaming a
        // constant changes saved block states.
        return name().toLowerCase(Locale.ROOT);
    }
}
