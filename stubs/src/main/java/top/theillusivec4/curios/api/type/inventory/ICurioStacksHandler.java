// Stand-in for the host (the Curios plug-in API): a plain replacement written from the mod's calls, not the real code.
package top.theillusivec4.curios.api.type.inventory;

/** The stacks of one curio slot type. */
public class ICurioStacksHandler {
    private final IDynamicStackHandler stacks;

    public ICurioStacksHandler(int slots) {
        this.stacks = new IDynamicStackHandler(slots);
    }

    public int getSlots() {
        return this.stacks.getSlots();
    }

    public IDynamicStackHandler getStacks() {
        return this.stacks;
    }
}
