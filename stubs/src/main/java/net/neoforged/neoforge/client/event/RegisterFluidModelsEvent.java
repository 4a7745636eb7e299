// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the models of the mod's fluids. */
public class RegisterFluidModelsEvent extends Event implements IModBusEvent {
    private final Map<Fluid, FluidModel.Unbaked> models = new HashMap<>();

    public RegisterFluidModelsEvent() {
    }

    public void register(FluidModel.Unbaked model, Fluid... fluids) {
        for (Fluid fluid : fluids) {
            models.put(fluid, model);
        }
    }

    public Map<Fluid, FluidModel.Unbaked> getModels() {
        return models;
    }
}
