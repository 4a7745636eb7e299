package com.syrobex.murimcraft.founding;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The /murim sect founding commands of {@link Founding}. */
class FoundingCommandTest {
    @Test
    void foundingCommandsRefuseWhatTheyNeed() {
        // A player in no sect meets the first refusal of each subcommand. The study id is quoted
        // because Brigadier does not accept a colon in an unquoted string.
        assertTrue(run("Fo1", "murim sect found nosuch Foo").contains("[to Fo1] murimcraft.found.kind"));
        assertTrue(run("Fo1", "murim sect found sect Foo").contains("[to Fo1] murimcraft.found.no_core"));
        assertTrue(run("Fo1", "murim sect invite Fo1").contains("[to Fo1] murimcraft.found.not_founder"));
        assertTrue(run("Fo1", "murim sect join Nobody").contains("[to Fo1] murimcraft.found.unknown"));
        assertTrue(run("Fo1", "murim sect hire").contains("[to Fo1] murimcraft.found.not_member"));
        assertTrue(run("Fo1", "murim sect study \"murimcraft:plum_blossom_sword\"").contains("[to Fo1] murimcraft.found.not_member"));
    }
}
