/*
 * Game tests for the admin settings editor and the player's persistent block damage preference.
 * register adds three tests through CoreGameTests. Each test makes a mock server player, reads the
 * current game rules and server config values, then drives AdminSettings or PersistentDamage and
 * checks both the returned outcome and the live value. The two tests that change shared server
 * state save the prior values first and restore them in a finally block, so a failed assertion
 * still leaves the server as it was found. op raises a player to game master, which turns a
 * refused player into an admin.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.aftermath.PersistentDamage;
import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.settings.AdminSettings;
import com.syrobex.murimcraft.settings.AdminSettings.Outcome;
import com.syrobex.murimcraft.settings.AdminSettings.Snapshot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Admin settings editor and player preferences. */
final class SettingsGameTests {
    private SettingsGameTests() {}

    /**
     * Binds each test id to its body; CoreGameTests.test also takes a number, 20 for all three
     * tests.
     */
    static void register() {
        CoreGameTests.test("settings_admin_gate", 20, SettingsGameTests::gate);
        CoreGameTests.test("settings_admin_updates_rule", 20, SettingsGameTests::updatesRule);
        CoreGameTests.test("settings_persistent_preference", 20, SettingsGameTests::persistentPreference);
    }

    /**
     * Adds the player to the server operator list at GAMEMASTER level, with the second Optional
     * left empty; after this call AdminSettings.isAdmin returns true in the gate test.
     */
    static void op(ServerPlayer p) {
        p.level().getServer().getPlayerList().op(
                new NameAndId(p.getGameProfile()), Optional.of(LevelBasedPermissionSet.GAMEMASTER), Optional.empty());
    }

    private static void gate(GameTestHelper helper) {
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        MinecraftServer server = helper.getLevel().getServer();
        GameRules rules = server.getGameRules();
        // The rule and config values are read before any write attempt, so the checks further down
        // can confirm that refused writes changed nothing.
        int size = rules.get(MurimGameRules.BATTLE_SIZE.get());
        int minutes = MurimServerConfig.SETTLEMENT_EVENT_MINUTES.get();
        helper.assertFalse(AdminSettings.isAdmin(p), "a fresh player is not an admin");
        helper.assertTrue(AdminSettings.snapshotFor(p, Outcome.OK, "").isEmpty(), "no admin data for a non-admin");
        // Picks a value that differs from the current one and stays legal: 150 gives 149, since
        // 151 is rejected in updatesRule, and any other size gives size + 1 (40 gives 41). The
        // refusal can then only come from the permission check, not from a bad value or a no-op
        // write.
        int other = size == 150 ? 149 : size + 1;
        helper.assertTrue(AdminSettings.apply(p, "rule.murim_battle_size", Integer.toString(other))
                == Outcome.DENIED, "game rule write refused");
        helper.assertTrue(AdminSettings.apply(p, "config.settlementEventMinutes", "60") == Outcome.DENIED,
                "server config write refused");
        // For an admin, an unlisted key yields UNKNOWN, as updatesRule shows. Getting DENIED for a
        // junk key proves the permission is checked before the key is looked up.
        helper.assertTrue(AdminSettings.apply(p, "nonsense", "1") == Outcome.DENIED,
                "the permission is checked before anything else");
        helper.assertTrue(rules.get(MurimGameRules.BATTLE_SIZE.get()) == size, "rule unchanged");
        helper.assertTrue(MurimServerConfig.SETTLEMENT_EVENT_MINUTES.get() == minutes, "config unchanged");
        op(p);
        helper.assertTrue(AdminSettings.isAdmin(p), "a game master is an admin");
        Optional<Snapshot> snapshot = AdminSettings.snapshotFor(p, Outcome.OK, "");
        helper.assertTrue(snapshot.isPresent(), "an admin gets the values");
        Map<String, String> values = snapshot.get().values();
        // Equal sizes, together with the loop below finding a value for every entry id, mean the
        // snapshot holds no extra keys.
        helper.assertTrue(values.size() == AdminSettings.entries().size(),
                "every admin setting is in the snapshot: " + values.keySet());
        for (AdminSettings.Entry e : AdminSettings.entries()) {
            String v = values.get(e.id());
            // normalize must give back the same string, so each value in the snapshot is already
            // in canonical form and apply would accept it unchanged.
            helper.assertTrue(v != null && e.spec().get().normalize(v).equals(Optional.of(v)),
                    e.id() + " is a legal canonical value: " + v);
        }
        // Each registered rule must appear under "rule." plus its id path, for example
        // rule.murim_battle_size. A rule that AdminSettings does not expose fails here.
        for (var holder : MurimGameRules.GAME_RULES.getEntries()) {
            helper.assertTrue(values.containsKey("rule." + holder.getId().getPath()),
                    "every Murimcraft game rule is offered: " + holder.getId());
        }
        // Reflection reads every public field of MurimServerConfig. Only ConfigValue fields are
        // checked, each under "config." plus its path joined with dots; other fields are skipped.
        for (Field f : MurimServerConfig.class.getFields()) {
            try {
                if (f.get(null) instanceof ModConfigSpec.ConfigValue<?> v) {
                    helper.assertTrue(values.containsKey("config." + String.join(".", v.getPath())),
                            "every server config value is offered: " + v.getPath());
                }
            } catch (IllegalAccessException e) {
                // Rethrown unchecked, so a reflection failure ends the test instead of silently
                // skipping a field.
                throw new IllegalStateException(e);
            }
        }
        helper.assertTrue(values.get("rule.murim_battle_size").equals(Integer.toString(size)),
                "snapshot reads the live rule");
        helper.assertTrue(values.get("config.settlementEventMinutes").equals(Integer.toString(minutes)),
                "snapshot reads the live config");
        helper.succeed();
    }

    private static void updatesRule(GameTestHelper helper) {
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        op(p);
        MinecraftServer server = helper.getLevel().getServer();
        GameRules rules = server.getGameRules();
        // Every value this test writes is captured here and put back in the finally block below.
        int rank = rules.get(MurimGameRules.WAR_TABLE_MIN_RANK.get());
        boolean offline = rules.get(MurimGameRules.OFFLINE_SECT_DESTRUCTION.get());
        int minutes = MurimServerConfig.SETTLEMENT_EVENT_MINUTES.get();
        Progression.Difficulty difficulty = MurimServerConfig.BREAKTHROUGH_DIFFICULTY.get();
        double climb = MurimServerConfig.CLIMB_LENGTH_MULTIPLIER.get();
        try {
            // Switches to a value that differs from the current one: 3 gives 2, anything else
            // gives 3. Both lie inside the range the rule accepts, since 4 and -1 are rejected
            // below.
            int target = rank == 3 ? 2 : 3;
            helper.assertTrue(AdminSettings.apply(p, "rule.murim_war_table_min_rank",
                    Integer.toString(target)) == Outcome.OK, "accepted");
            helper.assertTrue(rules.get(MurimGameRules.WAR_TABLE_MIN_RANK.get()) == target, "the game rule changed");
            helper.assertTrue(AdminSettings.apply(p, "rule.murim_war_table_min_rank", "4")
                    == Outcome.INVALID, "above the rule's range");
            helper.assertTrue(AdminSettings.apply(p, "rule.murim_war_table_min_rank", "-1")
                    == Outcome.INVALID, "below the rule's range");
            // INVALID must leave the earlier accepted target in place.
            helper.assertTrue(rules.get(MurimGameRules.WAR_TABLE_MIN_RANK.get()) == target, "a refused value changes nothing");
            helper.assertTrue(AdminSettings.apply(p, "rule.murim_offline_sect_destruction",
                    Boolean.toString(!offline)) == Outcome.OK, "bool rule");
            helper.assertTrue(rules.get(MurimGameRules.OFFLINE_SECT_DESTRUCTION.get()) == !offline, "bool rule changed");
            helper.assertTrue(AdminSettings.apply(p, "rule.murim_battle_size", "151")
                    == Outcome.INVALID, "battle size cap");
            // A key under the rule. prefix that is not a listed entry is UNKNOWN, not INVALID, so
            // only listed settings can be edited.
            helper.assertTrue(AdminSettings.apply(p, "rule.minecraft_keep_inventory", "true")
                    == Outcome.UNKNOWN, "only Murimcraft settings");
            helper.assertTrue(AdminSettings.apply(p, "config.settlementEventMinutes", "61") == Outcome.OK, "config accepted");
            helper.assertTrue(MurimServerConfig.SETTLEMENT_EVENT_MINUTES.get() == 61, "the server config changed");
            // The lower bound sits between 4 and 60, since both 60 and 61 are accepted.
            helper.assertTrue(AdminSettings.apply(p, "config.settlementEventMinutes", "4") == Outcome.INVALID, "below 5 minutes");
            helper.assertTrue(AdminSettings.apply(p, "config.breakthroughDifficulty", "hard") == Outcome.OK, "enum accepted");
            helper.assertTrue(MurimServerConfig.BREAKTHROUGH_DIFFICULTY.get() == Progression.Difficulty.HARD, "enum changed");
            helper.assertTrue(AdminSettings.apply(p, "config.breakthroughDifficulty", "nightmare")
                    == Outcome.INVALID, "unknown difficulty");
            // Java parses "NaN" as a valid double, so this refusal comes from the setting's own
            // check, not from a parse failure.
            helper.assertTrue(AdminSettings.apply(p, "config.climbLengthMultiplier", "NaN")
                    == Outcome.INVALID, "NaN refused");
            helper.assertTrue(AdminSettings.apply(p, "config.climbLengthMultiplier", "2.5") == Outcome.OK, "double accepted");
            helper.assertTrue(MurimServerConfig.CLIMB_LENGTH_MULTIPLIER.get() == 2.5, "double changed");
            // The snapshot taken after the writes must show the new values as exact strings, so
            // the config value must render as "2.5".
            Map<String, String> after = AdminSettings.snapshotFor(p, Outcome.OK, "").orElseThrow().values();
            helper.assertTrue(after.get("rule.murim_war_table_min_rank").equals(Integer.toString(target)),
                    "the answer shows the new rule");
            helper.assertTrue(after.get("config.climbLengthMultiplier").equals("2.5"), "the answer shows the new config");
        } finally {
            rules.set(MurimGameRules.WAR_TABLE_MIN_RANK.get(), rank, server);
            rules.set(MurimGameRules.OFFLINE_SECT_DESTRUCTION.get(), offline, server);
            MurimServerConfig.SETTLEMENT_EVENT_MINUTES.set(minutes);
            MurimServerConfig.BREAKTHROUGH_DIFFICULTY.set(difficulty);
            MurimServerConfig.CLIMB_LENGTH_MULTIPLIER.set(climb);
            // Saves the spec after the restored values are set, so the stored config matches what
            // the test found.
            MurimServerConfig.SPEC.save();
        }
        helper.succeed();
    }

    private static void persistentPreference(GameTestHelper helper) {
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        MinecraftServer server = helper.getLevel().getServer();
        GameRules rules = server.getGameRules();
        // The rule is saved here and restored in the finally block below.
        boolean allowed = rules.get(MurimGameRules.PERSISTENT_BLOCK_DAMAGE.get());
        try {
            rules.set(MurimGameRules.PERSISTENT_BLOCK_DAMAGE.get(), true, server);
            // The On case is checked only when PersistentDamage.rule for the level returns 0;
            // otherwise only the Off case runs.
            if (PersistentDamage.rule(p.level()) == 0) {
                // The flag passes through wire first, so the stored value is what a decoded packet
                // carries. setting must then read back what set stored.
                helper.assertTrue(PersistentDamage.set(p, wire(true)) && PersistentDamage.setting(p),
                        "On stored");
            }
            helper.assertTrue(PersistentDamage.set(p, wire(false)) && !PersistentDamage.setting(p),
                    "Off stored");

            rules.set(MurimGameRules.PERSISTENT_BLOCK_DAMAGE.get(), false, server);
            // With the game rule false, set refuses On and returns false, and the Off stored above
            // remains.
            helper.assertFalse(PersistentDamage.set(p, wire(true)),
                    "On refused while the server forbids it");
            helper.assertFalse(PersistentDamage.setting(p), "still Off");
        } finally {
            rules.set(MurimGameRules.PERSISTENT_BLOCK_DAMAGE.get(), allowed, server);
        }
        helper.succeed();
    }

    /** Round-trips the preference through the packet codec. */
    private static boolean wire(boolean on) {
        // The buffer is released in finally, so it is freed even if encode or decode throws.
        ByteBuf buf = Unpooled.buffer();
        try {
            // Encoding and then decoding from the same buffer returns the decoded flag, so a codec
            // that drops or flips the bit makes the preference tests fail.
            PersistentDamage.Set.STREAM_CODEC.encode(buf, new PersistentDamage.Set(on));
            return PersistentDamage.Set.STREAM_CODEC.decode(buf).on();
        } finally {
            buf.release();
        }
    }
}
