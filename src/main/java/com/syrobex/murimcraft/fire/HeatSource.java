/*
 * Looks up per-block fire data from a synced data map and turns a block state plus a height into a
 * Fire sample. A block yields a fire only when it is in TAG, is lit if it has a LIT property, and
 * has a map entry; otherwise the result is Fire.NONE. Entries are decoded with range limits and
 * defaults, and an optional deep entry replaces the values below a given Y. The brazier's ELEMENT
 * state is copied into every sample so its tint travels with the fire. register must add the map
 * type on the mod bus before data is loaded.
 */
package com.syrobex.murimcraft.fire;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.ElementTable;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/**
 * 方块作为火源的数据 · 由方块 data map {@code murimcraft:heat_source} 标注,
 * 方块还须在 {@link #TAG} 标签内才算火源。
 *
 * <p>{@link #heat} 为温度,{@link #kind} 为火之形(凡火/阴火/地心火/灵火),{@link #purity} 为纯度,
 * {@link #deep} 为火层节点(低于某高度另定火)。data map 同步到客户端。
 */
public record HeatSource(int heat, float drift, Kind kind, float purity, Optional<Deep> deep) {

    /** 火之形。 */
    public enum Kind implements StringRepresentable {
        NONE, MORTAL, YIN, EARTH, SPIRIT;

        public static final Codec<Kind> CODEC = DataCodecs.enumCodec(Kind.class);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** 本地化键 · {@code murimcraft.fire.kind.<id>}。 */
        public String langKey() {
            // For example SPIRIT gives "murimcraft.fire.kind.spirit".
            return "murimcraft.fire.kind." + getSerializedName();
        }
    }

    /** 火层节点 · y 低于 belowY 时另定火。 */
    public record Deep(int belowY, int heat, float drift, Kind kind, float purity) {
        /**
         * Unlike the top-level entry, below_y and kind are required here; heat must lie in 1 to
         * 100, drift in 0 to 4 (default 1) and purity in 0 to 0.5 (default 0).
         */
        static final Codec<Deep> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("below_y").forGetter(Deep::belowY),
                Codec.intRange(1, 100).fieldOf("heat").forGetter(Deep::heat),
                Codec.floatRange(0f, 4f).optionalFieldOf("drift", 1f).forGetter(Deep::drift),
                Kind.CODEC.fieldOf("kind").forGetter(Deep::kind),
                Codec.floatRange(0f, 0.5f).optionalFieldOf("purity", 0f).forGetter(Deep::purity)
        ).apply(i, Deep::new)));
    }

    /**
     * Only heat is required: {"heat": 40} decodes to heat 40, drift 1, kind MORTAL, purity 0 and
     * no deep entry; a value outside its range fails decoding.
     */
    public static final Codec<HeatSource> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(ins -> ins.group(
            Codec.intRange(1, 100).fieldOf("heat").forGetter(HeatSource::heat),
            Codec.floatRange(0f, 4f).optionalFieldOf("drift", 1f).forGetter(HeatSource::drift),
            Kind.CODEC.optionalFieldOf("kind", Kind.MORTAL).forGetter(HeatSource::kind),
            Codec.floatRange(0f, 0.5f).optionalFieldOf("purity", 0f).forGetter(HeatSource::purity),
            Deep.CODEC.optionalFieldOf("deep").forGetter(HeatSource::deep)
    ).apply(ins, HeatSource::new)));

    /** 凡火 · 纯度 0、无火层节点。 */
    public HeatSource(int heat, float drift) {
        this(heat, drift, Kind.MORTAL, 0f, Optional.empty());
    }

    /**
     * 取样结果 · 某处的火。
     *
     * @param heat     温度
     * @param drift    漂移率
     * @param kind     火之形
     * @param purity   纯度
     * @param element  火的五行(仅灵火炉染色时有)
     */
    public record Fire(int heat, float drift, Kind kind, float purity, Optional<ElementTable.Element> element) {
        /** 无火。 */
        public static final Fire NONE = new Fire(0, 1f, Kind.NONE, 0f, Optional.empty());

        /** 是否灵火。 */
        public boolean spirit() {
            return kind == Kind.SPIRIT;
        }

        /** 是否阴火。 */
        public boolean yin() {
            return kind == Kind.YIN;
        }
    }

    public static final TagKey<Block> TAG = TagKey.create(
            Registries.BLOCK, Identifier.fromNamespaceAndPath("murimcraft", "heat_source"));

    /**
     * The map is sent to clients with the same codec, and the false flag leaves it not mandatory
     * for them.
     */
    public static final DataMapType<Block, HeatSource> MAP = DataMapType.builder(
                    Identifier.fromNamespaceAndPath("murimcraft", "heat_source"),
                    Registries.BLOCK, CODEC)
            .synced(CODEC, false)
            .build();

    /** 注册 data map 类型 · mod 总线。 */
    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterDataMapTypesEvent e) -> e.register(MAP));
    }

    /** 此位方块的火 · 未标注/未点火即 {@link Fire#NONE}。 */
    public static Fire at(BlockGetter level, BlockPos pos) {
        // The height used for the deep check is the position's own Y.
        return of(level.getBlockState(pos), pos.getY());
    }

    /** 按方块状态与高度取火 · 有 LIT 属性而未点燃即无火;低于火层节点时用节点的火。 */
    public static Fire of(BlockState state, int y) {
        // The tag is checked first, so an untagged block never reaches the map lookup even when it
        // has an entry.
        if (!state.is(TAG)) return Fire.NONE;
        // A block without a LIT property counts as always burning; one that has it must be lit.
        if (state.hasProperty(BlockStateProperties.LIT) && !state.getValue(BlockStateProperties.LIT)) return Fire.NONE;
        HeatSource s = state.getBlock().builtInRegistryHolder().getData(MAP);
        // A tagged block with no map entry still gives no fire.
        if (s == null) return Fire.NONE;
        // Only blocks carrying the brazier's ELEMENT property get an element, and FireElement.NONE
        // maps to empty.
        Optional<ElementTable.Element> element = state.hasProperty(SpiritFireBrazierBlock.ELEMENT)
                ? state.getValue(SpiritFireBrazierBlock.ELEMENT).element() : Optional.empty();
        // The comparison is strict: with belowY 0, a block at y 0 uses the top-level values and
        // one at y -1 uses the deep ones.
        if (s.deep.isPresent() && y < s.deep.get().belowY()) {
            Deep d = s.deep.get();
            return new Fire(d.heat(), d.drift(), d.kind(), d.purity(), element);
        }
        return new Fire(s.heat, s.drift, s.kind, s.purity, element);
    }
}
