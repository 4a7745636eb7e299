/*
 * Drives the /murim command tree through StartHarness.run, which takes a player name and a command
 * line and returns the replies sent back as text. The tests check the lines produced by help,
 * info, techniques, breakthrough, recipes, cast and the admin subcommands. Each test uses its own
 * player name, so the realm level, organization or deity state that one test writes does not reach
 * another test's assertions. The last test also registers the commands on a fresh dispatcher
 * through MurimCommands.register and runs the deity command from there.
 */
package com.syrobex.murimcraft.command;

import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.syrobex.murimcraft.registry.HPAttachments;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.junit.jupiter.api.Test;

class MurimCommandsTest {
    @Test
    void helpShowsTheAdminLinesToAnOperator() {
        // A bare "murim" prints the help, and the admin reset line must be in it for this caller.
        String out = run("Mc1", "murim");
        assertTrue(out.contains("[to Mc1] === Murimcraft /murim ==="), out);
        assertTrue(out.contains("[to Mc1] /murim admin reset <targets> - Reset cultivation data."), out);
    }

    @Test
    void infoReportsWhatAdminSetLevelAndSetOrgWroteAndResetClears() {
        // Order matters: setlevel and setorg write the data that the following info call reads. An
        // unknown organization id is refused by name before the valid one is set.
        assertTrue(run("Mc2", "murim admin setlevel Mc2 3").contains("[to Mc2] Set realm level 3 for 1 player(s)."));
        assertTrue(run("Mc2", "murim admin setorg Mc2 nosuch").contains("[to Mc2] Unknown organization: nosuch"));
        assertTrue(run("Mc2", "murim admin setorg Mc2 shaolin").contains("[to Mc2] You joined Shaolin Temple."));
        String info = run("Mc2", "murim info");
        assertTrue(info.contains("[to Mc2] Realm: Core Disciple (level 3)"), info);
        assertTrue(info.contains("[to Mc2] Organization: Shaolin Temple"), info);
        assertTrue(info.contains("[to Mc2] Passive: "), info);
        // After reset, info must show level 0 and Unaligned with no Passive line, so the Passive
        // line appears only while an organization is set.
        assertTrue(run("Mc2", "murim admin reset Mc2").contains("[to Mc2] Reset cultivation data for 1 player(s)."));
        info = run("Mc2", "murim info");
        assertTrue(info.contains("[to Mc2] Realm: Civilian (level 0)"), info);
        assertTrue(info.contains("[to Mc2] Organization: Unaligned") && !info.contains("Passive: "), info);
    }

    @Test
    void techniquesListTheOrganizationsTechniquesAndRefuseTheUnaligned() {
        // Without an organization the list is refused. After setorg, Luohan Fist shows as locked
        // at the default level and as unlocked once level 3 is set, at 0% both times.
        assertTrue(run("Mc3", "murim techniques").contains("[to Mc3] You have not joined a martial organization yet."));
        run("Mc3", "murim admin setorg Mc3 shaolin");
        String out = run("Mc3", "murim techniques");
        assertTrue(out.contains("[to Mc3] === Shaolin Temple Techniques ==="), out);
        assertTrue(out.contains("[to Mc3] [Locked] Luohan Fist - 0%"), out);
        run("Mc3", "murim admin setlevel Mc3 3");
        assertTrue(run("Mc3", "murim techniques").contains("[to Mc3] [Unlocked] Luohan Fist - 0%"));
    }

    @Test
    void breakthroughRefusesAPlayerWithoutAnOrganization() {
        // A fresh player has no organization, so the breakthrough is refused and the message
        // reports a 0% chance.
        String out = run("Mc4", "murim breakthrough");
        assertTrue(out.contains("[to Mc4] Study a technique book and join a martial organization before attempting"
                + " a breakthrough. Chance: 0%"), out);
    }

    @Test
    void recipesListTheCategoriesOneCategoryAndRefuseAnUnknownOne() {
        String out = run("Mc5", "murim recipes");
        assertTrue(out.contains("[to Mc5] === Murimcraft Recipe Knowledge ===") && out.contains("[to Mc5] poison: 0/"), out);
        // The category is given in upper case and echoed in lower case in the header, so the
        // argument is matched regardless of case.
        out = run("Mc5", "murim recipes POISON");
        assertTrue(out.contains("[to Mc5] === poison recipes ===") && out.contains("[to Mc5] [Unknown] "), out);
        assertTrue(run("Mc5", "murim recipes nosuch").contains("[to Mc5] Unknown recipe category: nosuch"));
    }

    @Test
    void castOnAnEmptySlotSaysSo() {
        // Cast replies on the overlay line ("[overlay to ...]") rather than in chat, and slot 0 of
        // a fresh player is empty.
        assertTrue(run("Mc6", "murim cast 0").contains("[overlay to Mc6] Empty slot"));
    }

    @Test
    void helpListsTheGroupsAndAdminDeityIsTheOneUndeityRestores() {
        String out = run("Mc7", "murim help");
        // This help is checked by its translation key, while the bare "murim" help above returns
        // literal English text.
        assertTrue(out.contains("murimcraft.command.help.title") && out.contains("/murim realm"), out);
        out = run("Mc7", "murim admin deity Mc7");
        assertTrue(out.contains("[to Mc7] murim: deity Mc7: realm "), out);
        // Deity and undeity run on the same player, and undeity reports one player with
        // cultivation restored.
        out = run("Mc7", "murim admin undeity Mc7");
        assertTrue(out.contains("[to Mc7] murim: deity off for 1 player(s), cultivation restored"), out);
    }

    @Test
    void theLegacyDeityFillsQiToTheCapItsPurityRaises() throws Exception {
        // A separate dispatcher receives the commands through the RegisterCommandsEvent path and
        // runs deity with the player's own command source. The info check then goes through the
        // harness and reads the same player data.
        CommandDispatcher<CommandSourceStack> legacy = new CommandDispatcher<>();
        MurimCommands.register(new RegisterCommandsEvent(legacy));
        legacy.execute("murim admin deity Mc8", player("Mc8").createCommandSourceStack());
        // The cap is read after deity runs, so the expected "Inner Qi: max/max" line uses the cap
        // as deity left it.
        int max = player("Mc8").getData(HPAttachments.QI_DATA.get()).getMaxQi();
        String info = run("Mc8", "murim info");
        assertTrue(info.contains("[to Mc8] Realm: ") && info.contains("[to Mc8] Inner Qi: " + max + "/" + max), info);
    }
}
