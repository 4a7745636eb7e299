// Stand-in for the host (the Curios plug-in API): a plain replacement written from the mod's calls, not the real code.
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/** The curios of each entity, kept per entity and made on first use. */
public final class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity == null) {
            return Optional.empty();
        }
        return Optional.of(INVENTORIES.computeIfAbsent(entity, ICuriosItemHandler::new));
    }
}
