/*
 * Checks the sect token's use on living entities: it passes on anything that is not a sect
 * villager, is refused by a villager while it carries no token data, and is accepted once its data
 * names the villager's own sect. seen captures the chat each call produces, and the result leaves
 * each lambda through a one-element array because a lambda cannot assign a local variable.
 */
package com.syrobex.murimcraft.identity;

import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class IdentityItemsJobTest {
    @Test
    void sectTokenIsShownOnlyToASectVillagerAndAcceptedForItsOwnSect() {
        ServerPlayer p = player("it_token");
        ServerLevel level = p.level();
        Identifier sect = Identifier.fromNamespaceAndPath("murimcraft", "wudang");
        // The villager is created but never added to the level; the interaction is called on the
        // item directly.
        SectVillager master = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.COMMAND);
        master.setSect(sect);
        ItemStack token = new ItemStack(IdentityItems.BRONZE_TOKEN.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, token);
        InteractionResult[] r = new InteractionResult[1];
        seen(() -> r[0] = token.getItem().interactLivingEntity(token, p, player("it_token2"), InteractionHand.MAIN_HAND));
        assertEquals(InteractionResult.PASS, r[0]);
        // The refusal still returns SUCCESS, so the click counts as handled even though the token
        // is turned away.
        String out = seen(() -> r[0] = token.getItem().interactLivingEntity(token, p, master, InteractionHand.MAIN_HAND));
        assertEquals(InteractionResult.SUCCESS, r[0]);
        assertTrue(out.contains("[to it_token] murimcraft.token.refused"), out);
        // The data holds the same sect, the string "disciple", and the player's UUID and name.
        token.set(IdentityItems.TOKEN.get(), new TokenData(sect, "disciple", p.getUUID(), "it_token"));
        out = seen(() -> token.getItem().interactLivingEntity(token, p, master, InteractionHand.MAIN_HAND));
        assertTrue(out.contains("[to it_token] murimcraft.token.accepted"), out);
        // Acceptance leaves the stack at one, so the token is not used up.
        assertEquals(1, token.getCount());
    }
}
