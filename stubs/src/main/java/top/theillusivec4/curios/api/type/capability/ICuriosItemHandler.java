// Stand-in for the host (the Curios plug-in API): a plain replacement written from the mod's calls, not the real code.
package top.theillusivec4.curios.api.type.capability;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** An entity's curios: one stacks handler per slot type id (ring slots hold two, others one). */
public class ICuriosItemHandler {
    private final LivingEntity wearer;
    private final Map<String, ICurioStacksHandler> handlers = new LinkedHashMap<>();

    public ICuriosItemHandler(LivingEntity wearer) {
        this.wearer = wearer;
    }

    public LivingEntity getWearer() {
        return this.wearer;
    }

    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        // An unknown id gets a new handler here, whereas Curios returns empty.
        return Optional.of(this.handlers.computeIfAbsent(identifier,
                id -> new ICurioStacksHandler(id.equals("ring") ? 2 : 1)));
    }

    public Map<String, ICurioStacksHandler> getCurios() {
        return this.handlers;
    }
}
