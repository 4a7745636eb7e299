/*
 * Registers four GameTest functions in the murimcraft test-function registry and, when the
 * GameTest registration event fires, binds each function's key to a test instance. All four
 * instances share one environment and the empty structure, and each gets its own tick budget. A
 * test is passed to the event only if the selection parsed from the murimcraft.gametests system
 * property admits its path, and sibling test classes reuse that filter through registerTest. The
 * test bodies check the block-destruction gamerule default, that bundled data entries load and
 * resolve their references, that a Feel hit pins its target before releasing knockback, and that
 * MurimFx refuses unknown styles and builds normalized packets.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.aftermath.BlockDamageMode;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.SwordTier;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.fx.FxPlay;
import com.syrobex.murimcraft.fx.MurimFeel;
import com.syrobex.murimcraft.fx.MurimFx;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the MurimCraft GameTests. */
public final class MurimGameTests {
    /**
     * Entries in this register exist only once it is attached to the mod bus in register, so the
     * holders below cannot be resolved before that.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS = DeferredRegister.create(
            Registries.TEST_FUNCTION, "murimcraft");

    /**
     * Test instances refer to each function through the holder's key, not its value, so each
     * registered name here is what links an instance to its code.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> GAMERULE_DEFAULT =
            FUNCTIONS.register("gamerule_default", () -> MurimGameTests::gameruleDefault);
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> DATA_CONTRACTS =
            FUNCTIONS.register("data_contracts_loaded", () -> MurimGameTests::dataContractsLoaded);
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> FEEL_ROOT =
            FUNCTIONS.register("feel_root", () -> MurimGameTests::feelRoot);
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> FX_PLAY =
            FUNCTIONS.register("fx_play", () -> MurimGameTests::fxPlay);

    /**
     * A structure id in the default namespace, shared by every test registered here and visible to
     * sibling test classes in the package.
     */
    static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    private MurimGameTests() {}

    /**
     * The deferred register is attached before the event listener is added, so the function keys
     * exist when onRegisterTests builds instances from them.
     */
    public static void register(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(MurimGameTests::onRegisterTests);
        AftermathGameTests.register(modBus);
    }

    private static void onRegisterTests(RegisterGameTestsEvent event) {
        // One environment, registered as murimcraft:default, is shared by all four tests below.
        Holder<TestEnvironmentDefinition<?>> env = event.registerEnvironment(id("default"));
        // The integer after the structure is the tick budget: 20 for most tests, and 40 for
        // feel_root because it waits 6 ticks before succeeding.
        registerTest(event, id("gamerule_default"),
                new FunctionGameTestInstance(GAMERULE_DEFAULT.getKey(),
                        new TestData<>(env, EMPTY_STRUCTURE, 20, 0, true)));
        registerTest(event, id("data_contracts_loaded"),
                new FunctionGameTestInstance(DATA_CONTRACTS.getKey(),
                        new TestData<>(env, EMPTY_STRUCTURE, 20, 0, true)));
        registerTest(event, id("feel_root"),
                new FunctionGameTestInstance(FEEL_ROOT.getKey(),
                        new TestData<>(env, EMPTY_STRUCTURE, 40, 0, true)));
        registerTest(event, id("fx_play"),
                new FunctionGameTestInstance(FX_PLAY.getKey(),
                        new TestData<>(env, EMPTY_STRUCTURE, 20, 0, true)));
    }

    /** The block destruction gamerule defaults to PERMANENT. */
    private static void gameruleDefault(GameTestHelper helper) {
        // The rule is read as an int and compared to PERMANENT's ordinal, so reordering the
        // BlockDamageMode constants changes what this test accepts.
        int value = helper.getLevel().getGameRules().get(MurimGameRules.BLOCK_DESTRUCTION.get());
        helper.assertTrue(value == BlockDamageMode.PERMANENT.ordinal(), "murim_block_destruction should default to permanent");
        helper.succeed();
    }

    /** The bundled data contracts load and cross-reference each other. */
    private static void dataContractsLoaded(GameTestHelper helper) {
        var access = helper.getLevel().registryAccess();

        var techniques = access.lookupOrThrow(MurimRegistries.TECHNIQUE);
        for (String path : new String[]{"plum_cleave", "plum_palisade", "namgung_thunder_strike"}) {
            helper.assertTrue(techniques.containsKey(id(path)),
                    "technique murimcraft:" + path + " should be loaded");
        }
        // The tiered technique is resolved at the SWORD_GANG tier, and the checks below follow its
        // references from that variant.
        var cleave = techniques.getValue(id("plum_cleave")).at(SwordTier.SWORD_GANG);
        helper.assertTrue(cleave.archetype() == Technique.Archetype.WAVE, "plum_cleave should be a wave");
        // Each of these follows a holder from the technique into another data entry, so a dangling
        // reference throws or fails an assertion instead of passing silently.
        helper.assertTrue(cleave.fx().value().at(SwordTier.SWORD_GANG).layers().containsKey("dust_wave"),
                "fx ref resolves, 검강 dust wave");
        helper.assertTrue(cleave.feel().value().base().timeline().active() == 7, "feel ref resolves");
        // orElseThrow aborts the test when the optional aftermath or sound reference is absent.
        helper.assertTrue(cleave.aftermath().orElseThrow().value().at(SwordTier.SWORD_GANG).changesBlocks(false),
                "검강 trench restores blocks");
        helper.assertTrue(cleave.sound().orElseThrow().value().base().range() == 24, "sound ref resolves");

        var styles = access.lookupOrThrow(MurimRegistries.FX_STYLE);
        // lash is an arc, bolt stays lightning
        helper.assertTrue(styles.getValue(id("plum_cleave"))
                .base().layers().get("blade").primitive() == FxStyle.Primitive.BLADE_ARC,
                "plum cleave lash is a blade arc");
        helper.assertTrue(styles.getValue(id("namgung_thunder_strike"))
                .base().layers().get("blade").primitive() == FxStyle.Primitive.BLADE_ARC,
                "namgung lash is a blade arc");
        helper.assertTrue(styles.getValue(id("namgung_thunder_strike"))
                .base().layers().get("bolt").primitive() == FxStyle.Primitive.LIGHTNING,
                "namgung bolt stays lightning");
        helper.assertTrue(styles.getValue(id("wudang_taiji_sword"))
                .base().layers().get("water").primitive() == FxStyle.Primitive.BLADE_ARC,
                "taiji water is a blade arc");
        helper.assertTrue(styles.getValue(id("demonic_shadow_fang"))
                .base().layers().get("cut").primitive() == FxStyle.Primitive.BLADE_ARC,
                "shadow fang is a blade arc");
        helper.assertTrue(styles.getValue(id("plum_palisade"))
                .base().layers().get("blade").primitive() == FxStyle.Primitive.FAN_STREAKS,
                "palisade stays a fan");

        helper.assertTrue(access.lookupOrThrow(MurimRegistries.CUTSCENE).containsKey(id("plum_tempest")), "Tempest cutscene loaded");
        // getValue can return null for a missing key, which is why both lookups are null-checked
        // before use.
        var elements = access.lookupOrThrow(MurimRegistries.ELEMENT_TABLE).getValue(MurimRegistries.WU_XING);
        helper.assertTrue(elements != null && elements.sects().get(id("mount_hua")).element() == ElementTable.Element.WOOD, "Mount Hua should be wood");
        var progression = access.lookupOrThrow(MurimRegistries.PROGRESSION).getValue(MurimRegistries.DEFAULT_PROGRESSION);
        helper.assertTrue(progression != null && progression.swordTier(6, 0.7F) == SwordTier.SWORD_GANG, "L6 at 70% is sword gang");
        // Any cross-reference problems reported for the whole registry set are printed in the
        // failure message.
        List<String> problems = MurimRegistries.problems(access);
        helper.assertTrue(problems.isEmpty(), "data contract problems: " + problems);
        helper.succeed();
    }

    /** The Feel layer roots the target during the hit stop; knockback velocity lands after. */
    private static void feelRoot(GameTestHelper helper) {
        // Both zombies spawn at the same relative spot without AI, so only the hit can move the
        // target.
        var attacker = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(0, 1, 0));
        var target = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(0, 1, 0));
        // Gravity is off and the anchor is taken before the hit, so any drift from the anchor
        // comes from the preset velocity or the Feel layer.
        target.setNoGravity(true);
        var anchor = target.position();
        // A preset +x velocity of 0.6 must be held back during the stop and then carry the target
        // more than 0.1 blocks in +x by tick 6.
        target.setDeltaMovement(0.6, 0, 0);
        MurimFeel.hit(helper.getLevel(), id("plum_cleave"), null, attacker, target, anchor, 1, 90);

        // One tick after the hit the target must still be within 1e-6 blocks of the anchor.
        helper.runAfterDelay(1, () -> helper.assertTrue(target.position().distanceTo(anchor) < 1.0E-6,
                "rooted during the stop"));
        // The test succeeds only in this tick-6 callback, inside its 40-tick budget.
        helper.runAfterDelay(6, () -> {
            helper.assertTrue(target.position().x > anchor.x + 0.1,
                    "knockback lands after the stop: " + target.position());
            helper.succeed();
        });
    }

    /** MurimFx refuses an unknown style and builds a normalized FxPlay for a real one. */
    private static void fxPlay(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ResourceKey<Tiered<FxStyle>> cleave = ResourceKey.create(MurimRegistries.FX_STYLE, id("plum_cleave"));
        Vec3 origin = helper.absoluteVec(new Vec3(0.5, 1, 0.5));

        // play reports through its boolean whether the style was found; the unknown key below must
        // return false.
        helper.assertTrue(MurimFx.play(level, cleave, 7L, origin, new Vec3(0, 0, 1), null, SwordTier.SWORD_GANG),
                "plum_cleave plays");
        helper.assertFalse(MurimFx.play(level, ResourceKey.create(MurimRegistries.FX_STYLE, id("unknown_fx")),
                7L, origin, new Vec3(0, 0, 1), null, null), "an unknown fx is refused");

        // The direction is given with length 2 so that the check below proves message rescales it
        // to length 1, within 1e-5.
        FxPlay packet = MurimFx.message(level, cleave, 7L, origin, new Vec3(0, 0, 2), null, SwordTier.SWORD_GANG);
        helper.assertTrue(packet.startTick() == level.getGameTime(), "starts on the current server tick");
        // A null caster is carried as an empty caster in the packet.
        helper.assertTrue(packet.tier() == SwordTier.SWORD_GANG && packet.caster().isEmpty(), "tier and caster carried");
        helper.assertTrue(Math.abs(packet.direction().length() - 1.0f) < 1.0e-5f, "direction normalized");
        helper.succeed();
    }

    /** Builds a resource identifier in the murimcraft namespace. */
    static Identifier id(String path) {
        // Shared with sibling test classes so their names and data keys use the same namespace.
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    /** The gametests selected by the murimcraft.gametests system property. */
    private static final List<String> SELECTION =
            GameTestSelection.parse(System.getProperty("murimcraft.gametests", ""));

    /**
     * SELECTION is read once when the class loads, so later changes to the property have no
     * effect; only the identifier's path is matched.
     */
    static boolean selected(Identifier name) {
        return GameTestSelection.selected(SELECTION, name.getPath());
    }

    static void registerTest(RegisterGameTestsEvent event, Identifier name, GameTestInstance test) {
        // A test that is not selected is never handed to the event, though its function stays in
        // the deferred register.
        if (selected(name)) {
            event.registerTest(name, test);
        }
    }
}
