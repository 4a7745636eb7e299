// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.trading;

import java.util.ArrayList;
import net.minecraft.world.item.ItemStack;

/** A merchant's trades, in order. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
    public static final com.mojang.serialization.Codec<MerchantOffers> CODEC =
        MerchantOffer.CODEC.listOf().xmap(MerchantOffers::new, java.util.ArrayList::new);

    private MerchantOffers(java.util.List<MerchantOffer> offers) {
        super(offers);
    }
    public MerchantOffers() {
    }

    public MerchantOffer getRecipeFor(ItemStack a, ItemStack b, int hint) {
        if (hint > 0 && hint < size()) {
            MerchantOffer o = get(hint);
            if (o.satisfiedBy(a, b)) {
                return o;
            }
            return null;
        }
        for (MerchantOffer o : this) {
            if (o.satisfiedBy(a, b)) {
                return o;
            }
        }
        return null;
    }

    public MerchantOffers copy() {
        MerchantOffers out = new MerchantOffers();
        for (MerchantOffer o : this) {
            out.add(o.copy());
        }
        return out;
    }
}
