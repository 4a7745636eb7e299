// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The values a loot context can carry. */
public class LootContextParams {
    /**
     * Only seven of the host's keys are declared here. The host's class has more, such as the
     * direct attacking entity and the explosion radius.
     */
    public static final ContextKey<Entity> THIS_ENTITY = create("this_entity");
    public static final ContextKey<Entity> ATTACKING_ENTITY = create("attacking_entity");
    public static final ContextKey<DamageSource> DAMAGE_SOURCE = create("damage_source");
    public static final ContextKey<Vec3> ORIGIN = create("origin");
    public static final ContextKey<BlockState> BLOCK_STATE = create("block_state");
    public static final ContextKey<BlockEntity> BLOCK_ENTITY = create("block_entity");
    public static final ContextKey<ItemStack> TOOL = create("tool");

    private static <T> ContextKey<T> create(String name) {
        return new ContextKey<>(Identifier.withDefaultNamespace(name));
    }
}
