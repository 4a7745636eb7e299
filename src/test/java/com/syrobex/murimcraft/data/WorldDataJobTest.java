/*
 * Job tests start a server, or a client for the talk screen, and meet the shipped world data as a
 * player would. They locate structures by command and scan them for built blocks, look for wild
 * herbs on freshly made grass chunks, and hear a sect villager's voice and rumour. A last test
 * runs a chain of realm, quest and sect commands and reads their output. Coordinates and prices
 * are parsed from command text with regular expressions, so the tests depend on that exact
 * wording.
 */
package com.syrobex.murimcraft.data;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.alchemy.WildHerbs;
import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.talk.Talk;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** The world data of the shipped files, met from the start: structures, realm rules, quests, ladders, voices, herbs. */
class WorldDataJobTest {
    /**
     * Captures the x and z of a "[x, ~, z]" location; either may be negative.
     */
    private static final Pattern AT = Pattern.compile("\\[(-?\\d+), ~, (-?\\d+)\\]");

    @Test
    void blocksStandAtAPlannedCultCityAndAtTheCultPalace() {
        ServerPlayer p = StartHarness.player("wd_walker");
        ServerLevel level = p.level();
        for (String id : new String[]{"demonic_city", "demonic_cult_seat"}) {
            String out = StartHarness.run("wd_walker", "locate structure murimcraft:" + id);
            Matcher m = AT.matcher(out);
            assertTrue(m.find(), out);
            int x = Integer.parseInt(m.group(1));
            int z = Integer.parseInt(m.group(2));
            // The player goes up to y 120 over the found spot, and one server tick gives the area
            // time to load before the scan.
            p.teleportTo(level, x + 0.5, 120, z + 0.5, Set.of(), 0, 0, true);
            StartHarness.server().tickServer(() -> true);
            int built = 0;
            // Scans a 16 by 16 column, x − 8 to x + 7 and the same for z, over the level's full
            // height.
            for (BlockPos at : BlockPos.betweenClosed(x - 8, level.getMinY(), z - 8, x + 7, level.getMaxY(), z + 7)) {
                BlockState state = level.getBlockState(at);
                // Any block other than air, stone or water counts as built.
                if (!state.isAir() && !state.is(Blocks.STONE) && !state.is(Blocks.WATER)) built++;
            }
            assertTrue(built > 0, id + " at " + x + "," + z);
        }
    }

    @Test
    void aNewChunkOfGrassInThePlainsCanHoldAWildHerb() {
        ServerPlayer p = StartHarness.player("wd_herbalist");
        ServerLevel level = p.level();
        int x0 = 40_000;
        int z0 = 40_000;
        // The stand-in's plain terrain stays unbuilt (air): the chunks about to be made get a floor of grass.
        for (BlockPos at : BlockPos.betweenClosed(x0 - 40, 64, z0 - 40, x0 + 39, 64, z0 + 39)) {
            // Flag 2 sends the change to clients without updating neighbouring blocks.
            level.setBlock(at, Blocks.GRASS_BLOCK.defaultBlockState(), 2);
        }
        p.teleportTo(level, x0 + 0.5, 66, z0 + 0.5, Set.of(), 0, 0, true);
        StartHarness.server().tickServer(() -> true);
        int herbs = 0;
        // Herbs are sought one block above the grass floor, over the same 80 by 80 area.
        for (BlockPos at : BlockPos.betweenClosed(x0 - 40, 65, z0 - 40, x0 + 39, 65, z0 + 39)) {
            if (WildHerbs.of(level.getBlockState(at).getBlock()).isPresent()) herbs++;
        }
        assertTrue(herbs > 0);
    }

    @Test
    void aVillagerSpeaksInItsVoiceAndTellsAHiddenSectsRumour() {
        ServerPlayer p = ScreenDriver.client("wd_listener");
        ScreenDriver.open(null);
        ServerLevel level = p.level();
        SectVillager villager = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.COMMAND);
        // A Mount Hua villager with its AI off stays one block from the player while the talk
        // screen is open.
        villager.setSect(Identifier.fromNamespaceAndPath("murimcraft", "mount_hua"));
        villager.setNoAi(true);
        villager.setPos(p.getX() + 1, p.getY(), p.getZ());
        level.addFreshEntity(villager);
        Talk.open(p, villager);
        ScreenDriver.tick();
        String said = ScreenDriver.text(ScreenDriver.current());
        assertTrue(said.contains("murimcraft.voice.righteous_villager."), said);
        // Clicking the hidden rumour option must succeed and then show the Five Poisons rumour.
        assertTrue(ScreenDriver.click(ScreenDriver.current(), "murimcraft.talk.opt.hidden_rumour"), said);
        ScreenDriver.tick();
        said = ScreenDriver.text(ScreenDriver.current());
        assertTrue(said.contains("murimcraft.hidden.rumour.five_poisons"), said);
        ScreenDriver.open(null);
    }

    @Test
    void theRealmsVassalsLevyCouncilAContractsRewardAndTheTangLadder() throws Exception {
        // The same recruit command runs once before and once after the levy decree, so the two
        // prices can be compared.
        String recruit = "murim realm army recruit infantry 2 Divine Mountain Palace";
        String out = StartHarness.fresh(Map.of("start.player", "wd_ruler"),
                "murim realm vassal tax 1 heavy",
                recruit,
                "murim realm decree issue levy cult",
                recruit,
                "murim quest start wd_ruler murimcraft:beast_contract",
                "murim quest complete wd_ruler 1",
                "murim sect set murimcraft:tang",
                "murim sect",
                "murim sect set murimcraft:wudang",
                "murim cultivation realm 6",
                "murim sect alliance merit wd_ruler 1200",
                "murim realm council propose cult");
        assertTrue(out.contains("Bandits now pays heavy tribute."), out);
        // The first match is the price before the levy, and the second must be exactly half of it.
        Matcher paid = Pattern.compile("raised 2 infantry for ([0-9.]+) taels").matcher(out);
        assertTrue(paid.find(), out);
        double before = Double.parseDouble(paid.group(1));
        assertTrue(paid.find(), out);
        assertTrue(Double.parseDouble(paid.group(1)) == before / 2, out);
        // The quest's completion message must carry 10 and 0 as its last two arguments.
        assertTrue(out.matches("(?s).*murimcraft\\.quest\\.done\\.town\\[.*, 10, 0\\].*"), out);
        assertTrue(out.contains("hierarchy.murimcraft.clan_master"), out);
        assertTrue(out.contains("The Council of Elders approved war on the Divine Cult, 1 to 0."), out);
    }
}
