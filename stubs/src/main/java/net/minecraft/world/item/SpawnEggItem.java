// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.context.UseOnContext;

/** An egg that spawns the entity its entity data names, with that data. */
public class SpawnEggItem extends Item {
    public SpawnEggItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Used on a block: spawns the entity in the clicked block if nothing collides there, else beside it on the clicked
     * face (finalized, then given the egg's data), and uses up the egg.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = context.getItemInHand();
        TypedEntityData<EntityType<?>> data = stack.get(DataComponents.ENTITY_DATA);
        if (data == null) {
            return InteractionResult.PASS;
        }
        // Unlike Minecraft, a clicked spawner is not set to this entity here.
        BlockPos clicked = context.getClickedPos();
        Direction face = context.getClickedFace();
        BlockPos pos = level.getBlockState(clicked).getCollisionShape(level, clicked).isEmpty() ? clicked : clicked.relative(face);
        // No vertical offset is applied here, unlike Minecraft.
        if (data.type().spawn(level, entity -> EntityType.updateCustomEntityTag(level, context.getPlayer(), entity, data), pos,
                EntitySpawnReason.SPAWN_ITEM_USE, false, false) == null) {
            return InteractionResult.FAIL;
        }
        stack.consume(1, context.getPlayer());
        return InteractionResult.SUCCESS;
    }
}
