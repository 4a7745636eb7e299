/*
 * Drives the /murim sect commands through the shared start harness, whose run call returns text
 * holding lines such as "[to Fo1] key", so each check looks for a translation key in that text.
 * One test sends each subcommand from a player who has no sect, and expects the matching refusal.
 * The other founds two sects with the helper below and has the second founder break the first
 * sect's core block. It then moves the second sect's seat and checks that the first core's x and z
 * column is now among the mover's seat places.
 */
package com.syrobex.murimcraft.founding;

import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.run;
import static com.syrobex.murimcraft.StartHarness.seen;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.item.TaelBagItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The /murim sect founding commands of {@link Founding}. */
class FoundingCommandTest {
    @Test
    void foundingCommandsRefuseWhatTheyNeed() {
        // "nosuch" names no sect kind, so the kind is refused before any core is looked for.
        assertTrue(run("Fo1", "murim sect found nosuch Foo").contains("[to Fo1] murimcraft.found.kind"));
        // The kind is valid, but Fo1 has set no core, so founding stops there.
        assertTrue(run("Fo1", "murim sect found sect Foo").contains("[to Fo1] murimcraft.found.no_core"));
        // Fo1 founded nothing, so inviting is refused as not the founder.
        assertTrue(run("Fo1", "murim sect invite Fo1").contains("[to Fo1] murimcraft.found.not_founder"));
        // No sect is named Nobody.
        assertTrue(run("Fo1", "murim sect join Nobody").contains("[to Fo1] murimcraft.found.unknown"));
        // Hiring and studying both need a sect, and Fo1 belongs to none.
        assertTrue(run("Fo1", "murim sect hire").contains("[to Fo1] murimcraft.found.not_member"));
        assertTrue(run("Fo1", "murim sect study \"murimcraft:plum_blossom_sword\"").contains("[to Fo1] murimcraft.found.not_member"));
    }

    @Test
    void movingTheSeatKeepsAnotherSectsSeatTakenEarlier() {
        // The x values 6400 and 6500 keep the two sites a hundred blocks apart.
        BlockPos taken = found("Fo5a", 6400, "Five Gate");
        found("Fo5b", 6500, "Six Gate");
        ServerPlayer b = player("Fo5b");
        seen(() -> b.gameMode.destroyBlock(taken));
        assertTrue(run("Fo5b", "murim sect seat move").contains("[to Fo5b] murimcraft.found.moved"));
        // Only x and z are compared, so the height of the stored place does not matter.
        assertTrue(FoundedSects.get(b.level().getServer()).byMember(b.getUUID()).orElseThrow().seat().places()
                .stream().anyMatch(p -> p.x() == taken.getX() && p.z() == taken.getZ()));
    }

    /** Readies {@code name} at ({@code x}, 100, {@code x}), sets a core beside them and founds a sect there. */
    private static BlockPos found(String name, int x, String sect) {
        ServerPlayer p = player(name);
        // Standing at the block's centre makes blockPosition exactly (x, 100, x).
        p.setPos(x + 0.5, 100, x + 0.5);
        run(name, "murim cultivation method murimcraft:orthodox_breathing");
        run(name, "murim cultivation realm 6");
        for (String t : new String[] {"hua_light_splitting_sword", "namgung_thunder_strike", "emei_golden_summit_crescent"}) {
            run(name, "murim technique learn murimcraft:" + t);
        }
        ItemStack bag = new ItemStack(MurimItems.TAEL_BAG.get());
        TaelBagItem.set(bag, 12000);
        p.getInventory().add(bag);
        ItemStack core = new ItemStack(SectCores.CORE_ITEM.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, core);
        // Two blocks along +x and one below the feet; for x = 6400 this is (6402, 99, 6400).
        BlockPos ground = p.blockPosition().offset(2, -1, 0);
        // Using the core on the top face of that ground puts it at ground.above(), which is (6402,
        // 100, 6400) in the example and is returned below.
        seen(() -> core.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false))));
        // A founded sect answers with the sealed key and the sect name in brackets.
        assertTrue(run(name, "murim sect found sect " + sect).contains("murimcraft.found.sealed[" + sect + "]"));
        return ground.above();
    }
}
