/*
 * Constructs the mod at load time. Its single constructor passes the mod event bus to each
 * feature's registration call, adds listeners on the NeoForge game bus for server start, common
 * setup and command registration, and registers a server config and a common config. The work
 * happens in two phases: the calls made during construction run at once, while the lambdas given
 * to addListener or enqueueWork run later, when their event fires. Game tests, development
 * commands and capture loops are wired only when FMLEnvironment reports a non-production run. The
 * class keeps no state beyond its two static constants.
 */
package com.syrobex.murimcraft;

import com.mojang.logging.LogUtils;
import com.syrobex.murimcraft.admin.AdminFlags;
import com.syrobex.murimcraft.aftermath.BlockModes;
import com.syrobex.murimcraft.aftermath.MurimAftermath;
import com.syrobex.murimcraft.aftermath.PersistentDamage;
import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.alchemy.ElixirEffects;
import com.syrobex.murimcraft.alchemy.MurimEffects;
import com.syrobex.murimcraft.architecture.ArchBlocks;
import com.syrobex.murimcraft.architecture.lint.LintCommand;
import com.syrobex.murimcraft.body.Bodies;
import com.syrobex.murimcraft.buff.BuffManager;
import com.syrobex.murimcraft.challenge.ChallengeClock;
import com.syrobex.murimcraft.challenge.ChallengeCommand;
import com.syrobex.murimcraft.cine.Cinematics;
import com.syrobex.murimcraft.cine.CultivationCinematics;
import com.syrobex.murimcraft.claim.ClaimService;
import com.syrobex.murimcraft.claim.SectChestBlock;
import com.syrobex.murimcraft.combat.ActiveCasts;
import com.syrobex.murimcraft.combat.CombatInputs;
import com.syrobex.murimcraft.combat.CombatState;
import com.syrobex.murimcraft.combat.Defenses;
import com.syrobex.murimcraft.combat.MeridianTouch;
import com.syrobex.murimcraft.combat.chain.AttackChains;
import com.syrobex.murimcraft.combat.charge.ChargeServer;
import com.syrobex.murimcraft.combat.footwork.FootworkSlot;
import com.syrobex.murimcraft.combat.guard.Guard;
import com.syrobex.murimcraft.combat.guard.GuardState;
import com.syrobex.murimcraft.combat.guard.NpcGuard;
import com.syrobex.murimcraft.combat.heavy.HeavyAttack;
import com.syrobex.murimcraft.combat.heavy.HeavyState;
import com.syrobex.murimcraft.combat.heavy.NpcHeavy;
import com.syrobex.murimcraft.combat.motion.CastForms;
import com.syrobex.murimcraft.combat.motion.MotionLook;
import com.syrobex.murimcraft.combat.motion.MotionRunner;
import com.syrobex.murimcraft.combat.style.Styles;
import com.syrobex.murimcraft.command.PerfCommand;
import com.syrobex.murimcraft.command.PlayerCommands;
import com.syrobex.murimcraft.compat.survival.SurvivalCompat;
import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.config.MurimcraftConfig;
import com.syrobex.murimcraft.create.CreatedArts;
import com.syrobex.murimcraft.crime.Crime;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.CultivationLoop;
import com.syrobex.murimcraft.cultivation.DantianColours;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.QiGaze;
import com.syrobex.murimcraft.cultivation.QiRegen;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.dev.AdminCommand;
import com.syrobex.murimcraft.dev.CultivateCommand;
import com.syrobex.murimcraft.dev.FxTestCommand;
import com.syrobex.murimcraft.dev.FxTestLoop;
import com.syrobex.murimcraft.dev.MassTestCommand;
import com.syrobex.murimcraft.dev.MeridianCapture;
import com.syrobex.murimcraft.dev.NpcLineupCommand;
import com.syrobex.murimcraft.dev.PerfBenchCommand;
import com.syrobex.murimcraft.dev.SettingsCapture;
import com.syrobex.murimcraft.dev.SoundTestCommand;
import com.syrobex.murimcraft.dev.TableFieldCommand;
import com.syrobex.murimcraft.domain.DomainBlocks;
import com.syrobex.murimcraft.domain.DomainCommand;
import com.syrobex.murimcraft.domain.DomainManager;
import com.syrobex.murimcraft.domain.DomainUnlocks;
import com.syrobex.murimcraft.encounter.EncounterCommand;
import com.syrobex.murimcraft.encounter.EncounterDirector;
import com.syrobex.murimcraft.entity.MurimEntities;
import com.syrobex.murimcraft.entity.cart.CartMenus;
import com.syrobex.murimcraft.entity.cart.CartPortal;
import com.syrobex.murimcraft.entity.cart.CartSpawn;
import com.syrobex.murimcraft.entity.cart.CartStationBlocks;
import com.syrobex.murimcraft.faction.BanditPatrols;
import com.syrobex.murimcraft.faction.CultDoctrine;
import com.syrobex.murimcraft.faction.FactionCommand;
import com.syrobex.murimcraft.faction.FactionMobs;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.forge.RareMetals;
import com.syrobex.murimcraft.forge.SmithyBlocks;
import com.syrobex.murimcraft.forge.artifact.ArtifactSites;
import com.syrobex.murimcraft.forge.artifact.Artifacts;
import com.syrobex.murimcraft.forge.divine.Divines;
import com.syrobex.murimcraft.founding.Founding;
import com.syrobex.murimcraft.fx.MurimFx;
import com.syrobex.murimcraft.gametest.CoreGameTests;
import com.syrobex.murimcraft.gametest.ItemGameTests;
import com.syrobex.murimcraft.gametest.MurimGameTests;
import com.syrobex.murimcraft.gametest.WorldGameTests;
import com.syrobex.murimcraft.gear.Gear;
import com.syrobex.murimcraft.healer.HealerAttachments;
import com.syrobex.murimcraft.healer.HealerItems;
import com.syrobex.murimcraft.healer.HealerSessions;
import com.syrobex.murimcraft.healer.IllnessPulse;
import com.syrobex.murimcraft.hidden.HiddenSects;
import com.syrobex.murimcraft.hierarchy.AllianceRanks;
import com.syrobex.murimcraft.hierarchy.Arena;
import com.syrobex.murimcraft.hierarchy.CultCommand;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.hierarchy.MeritShop;
import com.syrobex.murimcraft.hierarchy.SectCommand;
import com.syrobex.murimcraft.hierarchy.SectLeaving;
import com.syrobex.murimcraft.hierarchy.SectRanks;
import com.syrobex.murimcraft.hierarchy.SupremeCities;
import com.syrobex.murimcraft.hierarchy.TitleBook;
import com.syrobex.murimcraft.hierarchy.TitleChallenges;
import com.syrobex.murimcraft.hua.HuaStory;
import com.syrobex.murimcraft.identity.IdentityItems;
import com.syrobex.murimcraft.identity.SectTokens;
import com.syrobex.murimcraft.innerworld.InnerWorld;
import com.syrobex.murimcraft.innerworld.InnerWorldCommand;
import com.syrobex.murimcraft.introspect.Introspection;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.library.LibraryGuardian;
import com.syrobex.murimcraft.library.LibraryPasses;
import com.syrobex.murimcraft.library.TechniqueBookshelfBlock;
import com.syrobex.murimcraft.living.StallBlocks;
import com.syrobex.murimcraft.map.MapSurveyNet;
import com.syrobex.murimcraft.map.SurveyCapture;
import com.syrobex.murimcraft.map.TerrainBaseNet;
import com.syrobex.murimcraft.mission.SectMissions;
import com.syrobex.murimcraft.npc.NpcStyleCombat;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.onboarding.FirstQuest;
import com.syrobex.murimcraft.onboarding.Milestones;
import com.syrobex.murimcraft.perf.TickTimings;
import com.syrobex.murimcraft.physique.Physiques;
import com.syrobex.murimcraft.province.ProvinceLand;
import com.syrobex.murimcraft.qinggong.FlightAttachments;
import com.syrobex.murimcraft.qinggong.FlightServer;
import com.syrobex.murimcraft.qinggong.QinggongLeap;
import com.syrobex.murimcraft.realm.HoldingTotemBlock;
import com.syrobex.murimcraft.realm.HoldingTotems;
import com.syrobex.murimcraft.realm.QuestGivers;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.RealmCommand;
import com.syrobex.murimcraft.realm.RealmEvents;
import com.syrobex.murimcraft.realm.TreasuryBlock;
import com.syrobex.murimcraft.realm.guild.GuildCommand;
import com.syrobex.murimcraft.realm.guild.MerchantGuild;
import com.syrobex.murimcraft.realm.quest.HoldingAddresses;
import com.syrobex.murimcraft.realm.quest.QuestAddresses;
import com.syrobex.murimcraft.realm.quest.RealmQuests;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.registry.HPBlockEntities;
import com.syrobex.murimcraft.registry.HPBlocks;
import com.syrobex.murimcraft.registry.HPEffects;
import com.syrobex.murimcraft.registry.HPFluids;
import com.syrobex.murimcraft.registry.HPItems;
import com.syrobex.murimcraft.registry.HPPotions;
import com.syrobex.murimcraft.registry.HPSounds;
import com.syrobex.murimcraft.safety.RespawnGrace;
import com.syrobex.murimcraft.settings.AdminSettings;
import com.syrobex.murimcraft.settlement.event.SettlementEventCommand;
import com.syrobex.murimcraft.settlement.event.SettlementEvents;
import com.syrobex.murimcraft.settlement.event.pub.Flare;
import com.syrobex.murimcraft.site.MurimSites;
import com.syrobex.murimcraft.site.SiteResidents;
import com.syrobex.murimcraft.site.tomb.MurimTombs;
import com.syrobex.murimcraft.sound.MurimSounds;
import com.syrobex.murimcraft.stats.Stats;
import com.syrobex.murimcraft.strategy.StrategyCommands;
import com.syrobex.murimcraft.strategy.StrategyGround;
import com.syrobex.murimcraft.strategy.StrategyService;
import com.syrobex.murimcraft.strategy.StrategyTicker;
import com.syrobex.murimcraft.talk.Talk;
import com.syrobex.murimcraft.tang.TangClan;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SettlementSpawns;
import com.syrobex.murimcraft.village.city.CityFixed;
import com.syrobex.murimcraft.village.city.CityPieces;
import com.syrobex.murimcraft.village.city.KaifengLayout;
import com.syrobex.murimcraft.village.city.life.DistrictLife;
import com.syrobex.murimcraft.village.city.names.CityAddresses;
import com.syrobex.murimcraft.village.city.names.CityNamesNet;
import com.syrobex.murimcraft.village.city.names.StreetPlaqueBlock;
import com.syrobex.murimcraft.village.harbor.MurimHarbors;
import com.syrobex.murimcraft.village.network.DemonicNetwork;
import com.syrobex.murimcraft.village.highland.MurimHighlands;
import com.syrobex.murimcraft.village.locate.TownLocator;
import com.syrobex.murimcraft.village.market.MarketPieces;
import com.syrobex.murimcraft.village.nether.DemonicMeditationCushionBlock;
import com.syrobex.murimcraft.village.nether.NetherGranaryBlock;
import com.syrobex.murimcraft.village.network.RoadBlocks;
import com.syrobex.murimcraft.village.network.RoadCheckCommand;
import com.syrobex.murimcraft.village.palace.PalacePieces;
import com.syrobex.murimcraft.village.road.MurimRoads;
import com.syrobex.murimcraft.village.seat.SeatPieces;
import com.syrobex.murimcraft.village.seat.SectSeatSites;
import com.syrobex.murimcraft.village.town.MurimTowns;
import com.syrobex.murimcraft.war.MassHits;
import com.syrobex.murimcraft.war.SectMates;
import com.syrobex.murimcraft.war.WarBlocks;
import com.syrobex.murimcraft.war.WarCasualties;
import com.syrobex.murimcraft.war.WarCommands;
import com.syrobex.murimcraft.war.WarIntel;
import com.syrobex.murimcraft.war.WarSurfaceCapture;
import com.syrobex.murimcraft.war.WarTable;
import com.syrobex.murimcraft.war.WarTicker;
import com.syrobex.murimcraft.war.mass.MassHazard;
import com.syrobex.murimcraft.war.mass.MassNet;
import com.syrobex.murimcraft.world.ColumnRouter;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.WorldContent;
import com.syrobex.murimcraft.world.climate.Climate;
import com.syrobex.murimcraft.world.formation.Formations;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.slf4j.Logger;

/**
 * 武林 · MURIMCRAFT — main mod entry point.
 *
 * <p>Wires every feature class to the mod bus or the game event bus and
 * registers the mod's commands and server config.
 */
@Mod(Murimcraft.MOD_ID)
public final class Murimcraft {
    public static final String MOD_ID = "murimcraft";
    /**
     * Shared logger from Mojang's LogUtils, which names the logger after the class that creates
     * it.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    public Murimcraft(IEventBus modBus, ModContainer container) {
        MurimGameRules.GAME_RULES.register(modBus);
        Climate.register(modBus);

        // Gives ArtifactSites a function from s to the sect seat positions it should avoid.
        // SectSeatSites.positions(s) yields two-int pairs, read as x and z, and each pair becomes
        // a BlockPos at y 0. For example, {120, -48} becomes BlockPos(120, 0, -48). Nothing is
        // computed during construction; the positions are produced only when ArtifactSites applies
        // the function.
        ArtifactSites.avoid(s -> Arrays
                .stream(SectSeatSites.positions(s))
                .map(p -> new BlockPos(p[0], 0, p[1])).toList());
        // This listener goes on the game bus because ServerStartingEvent is a game event, and it
        // runs on every server start. The instanceof test means ColumnRouter is warmed only when
        // the overworld uses a noise-based generator. A superflat or debug overworld, whose
        // generator is another class, skips the warm-up. The RandomState passed in comes from the
        // overworld's own chunk source, so it matches the generator that world actually uses.
        NeoForge.EVENT_BUS.addListener((ServerStartingEvent e) -> {
            ServerLevel lvl = e.getServer().overworld();
            if (lvl != null
                    && lvl.getChunkSource().getGenerator()
                            instanceof NoiseBasedChunkGenerator)
                ColumnRouter.warm(lvl.getChunkSource().randomState());
        });
        // Registries and attachments that many features share are attached before any feature
        // class registers.
        MurimRegistries.register(modBus);
        MurimAttachments.register(modBus);
        // The older cultivation registers (qi data, herbs, poisons, potions, fluids, sounds) back
        // the handlers in event, command and network. The fluids go first: they add their blocks
        // and buckets to HPBlocks and HPItems. Their creative tab is MurimTabs' "main".
        HPFluids.FLUID_TYPES.register(modBus);
        HPFluids.FLUIDS.register(modBus);
        HPAttachments.ATTACHMENTS.register(modBus);
        HPBlocks.BLOCKS.register(modBus);
        HPItems.ITEMS.register(modBus);
        HPBlockEntities.BLOCK_ENTITIES.register(modBus);
        HPEffects.EFFECTS.register(modBus);
        HPPotions.POTIONS.register(modBus);
        HPSounds.SOUNDS.register(modBus);
        Physiques.register(modBus);
        Bodies.register(modBus);
        CreatedArts.register(modBus);
        Founding.register(modBus);
        FlightAttachments.register(modBus);
        FlightServer.register(modBus);
        QinggongLeap.register(modBus);
        FootworkSlot.register(modBus);
        Factions.register(modBus);
        Crime.register(modBus);
        Talk.register(modBus);
        FactionMobs.register(modBus);
        CultDoctrine.register();
        AdminFlags.register(modBus);
        ActiveCasts.register(modBus);
        BuffManager.register(modBus);
        MurimEntities.register(modBus);
        CartSpawn.register(modBus);
        CartPortal.register();
        CartMenus.register(modBus);
        CartStationBlocks.register(modBus);
        StallBlocks.register(modBus);
        DomainManager.register();
        DomainBlocks.register(modBus);
        ArchBlocks.register(modBus);
        RoadBlocks.register(modBus);
        DomainUnlocks.register();

        // Combat wiring keeps each state holder ahead of the code that acts on it. CombatState and
        // GuardState come before Guard and NpcGuard, HeavyState comes before HeavyAttack and
        // NpcHeavy, and Styles comes before NpcStyleCombat. New combat classes should follow the
        // same pattern.
        CombatState.register(modBus);
        GuardState.register(modBus);
        Guard.register();
        NpcGuard.register();
        MotionLook.register(modBus);
        Circulation.register(modBus);
        CastForms.register(modBus);
        ChargeServer.register(modBus);
        HeavyState.register(modBus);
        HeavyAttack.register();
        AttackChains.register(modBus);
        NpcHeavy.register();
        Styles.register(modBus);
        MotionRunner.register();
        NpcStyleCombat.register();
        CombatInputs.register(modBus);
        MeridianTouch.register(modBus);
        Defenses.register();
        QiRegen.register();
        CultivationLoop.register(modBus);
        // Game tests are wired only when FMLEnvironment.isProduction() is false, as in a
        // development run. A production install never registers them, so no test exists there to
        // be run.
        if (!FMLEnvironment.isProduction())
            MurimGameTests.register(modBus);
        if (!FMLEnvironment.isProduction()) {
            CoreGameTests.register(modBus);
            WorldGameTests.register(modBus);
            ItemGameTests.register(modBus);
        }

        WorldContent.register(modBus);
        Formations.register(modBus);
        MobCultivation.register();
        TownLocator.register();
        SettlementSpawns.register();
        MurimFx.register(modBus);
        MurimSounds.register(modBus);

        // MurimAftermath takes no bus, while PersistentDamage and BlockModes are given one. Only
        // calls that receive modBus can attach registers or mod-bus listeners through that
        // argument.
        MurimAftermath.register();
        PersistentDamage.register(modBus);
        SectMates.register(modBus);
        BlockModes.register(modBus);
        Stats.register(modBus);
        MurimSites.register(modBus);
        SiteResidents.register();
        HiddenSects.register(modBus);
        MurimTombs.register(modBus);
        MurimVillages.register(modBus);
        CityPieces.register(modBus);
        MurimTowns.register(modBus);
        MurimHarbors.register(modBus);
        SeatPieces.register(modBus);
        PalacePieces.register(modBus);
        MarketPieces.register(modBus);
        MurimHighlands.register(modBus);
        NpcTiers.register(modBus);
        MurimRoads.register(modBus);
        NetherGranaryBlock.register(modBus);
        DemonicMeditationCushionBlock.register(modBus);
        SectChestBlock.register(modBus);
        TechniqueBookshelfBlock.register(modBus);
        LibraryGuardian.register();
        LibraryPasses.register();
        QiGaze.register();
        TreasuryBlock.register(modBus);
        HoldingTotemBlock.register(modBus);
        StreetPlaqueBlock.register(modBus);
        CityNamesNet.register(modBus);
        ProvinceLand.register(modBus);
        // Installs a single address provider for quests: a CityAddresses that is handed a
        // HoldingAddresses when it is built. Only this composed object reaches QuestAddresses, so
        // swapping either part means changing this line. It runs before Realm, the quest givers
        // and RealmQuests are registered.
        QuestAddresses.provide(new CityAddresses(new HoldingAddresses()));
        Realm.register();
        MerchantGuild.register();
        RealmEvents.register();
        HoldingTotems.register();
        QuestGivers.register();
        RealmQuests.register(modBus);
        FirstQuest.register(modBus);
        ClaimService.register();
        MurimItems.register(modBus);
        AlchemyItems.register(modBus);
        SmithyBlocks.register(modBus);
        RareMetals.register(modBus);
        Artifacts.register(modBus);
        Divines.register(modBus);
        IdentityItems.register(modBus);
        Gear.register(modBus);
        // SurvivalCompat.init is not run during construction. It is queued in common setup, and
        // enqueueWork runs it on the main thread after the parallel setup phase. That makes it the
        // place for work that must not race with other mods' setup.
        modBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(SurvivalCompat::init));
        SectTokens.register(modBus);
        HealerItems.register(modBus);
        HealerAttachments.register(modBus);
        HealerSessions.register(modBus);
        IllnessPulse.register();
        MurimEffects.register(modBus);
        ElixirEffects.register(modBus);
        Cinematics.register(modBus);
        CultivationCinematics.register();

        Milestones.register();
        SectRanks.register();
        Arena.register();
        AllianceRanks.register();
        SupremeCities.register();
        // Passes KaifengLayout.FIXED to CityFixed as the fixed city layout. This hands over a
        // value and registers nothing with either bus.
        CityFixed.use(KaifengLayout.FIXED);
        WarBlocks.register(modBus);
        WarTicker.register();
        StrategyService.register(modBus);
        StrategyTicker.register();
        StrategyGround.register();
        WarCasualties.register();
        WarSurfaceCapture.register();
        SurveyCapture.register();
        MapSurveyNet.register(modBus);
        TerrainBaseNet.register(modBus);
        CultMerit.register();
        SectLeaving.register();
        TangClan.register(modBus);
        HuaStory.register(modBus);
        SectMissions.register();
        MeritShop.register(modBus);
        TitleBook.register(modBus);
        WarTable.register(modBus);
        MassNet.register(modBus);
        MassHazard.register(modBus);
        MassHits.register();
        WarIntel.register(modBus);
        Introspection.register(modBus);
        AdminSettings.register(modBus);
        DantianColours.register(modBus);
        InnerWorld.register(modBus);
        RespawnGrace.register();
        EncounterDirector.register();
        BanditPatrols.register();
        ChallengeClock.register();
        TitleChallenges.register();
        SettlementEvents.register();
        DistrictLife.register();
        DemonicNetwork.register();
        Flare.register(modBus);
        // The server config is registered as SERVER, so the server's values are sent to joining
        // clients and both sides read the same settings from murimcraft-server.toml.
        container.registerConfig(ModConfig.Type.SERVER, MurimServerConfig.SPEC, "murimcraft-server.toml");
        // The common config holds the values the older cultivation handlers read.
        container.registerConfig(ModConfig.Type.COMMON, MurimcraftConfig.SPEC);
        TickTimings.register();
        // Each of these listeners fires on every RegisterCommandsEvent, which NeoForge posts when
        // a server builds its command dispatcher, including again on a reload. Each register call
        // here therefore runs once per fresh dispatcher and can run more than once in one process.
        // Each command set has its own listener, so adding or removing one leaves the others
        // untouched.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> CultivateCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> PlayerCommands.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> PerfCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> RoadCheckCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> InnerWorldCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> LintCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> FactionCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> AdminCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> CultCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> SectCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> ChallengeCommand.register(e.getDispatcher()));
        // This is written with its full name because the hierarchy package's SectCommand is
        // already imported under that simple name. This one is the claim package's class, and both
        // register their own commands.
        NeoForge.EVENT_BUS
                .addListener((RegisterCommandsEvent e) -> com.syrobex.murimcraft.claim.SectCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> WarCommands.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> RealmCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> GuildCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> StrategyCommands.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> EncounterCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> SettlementEventCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> DomainCommand.register(e.getDispatcher()));
        // Development-only wiring, skipped in production. The six test and bench commands are
        // added through command events. FxTestLoop, MeridianCapture and SettingsCapture are
        // registered directly, with no bus passed in.
        if (!FMLEnvironment.isProduction()) {
            NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> FxTestCommand.register(e.getDispatcher()));
            NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> SoundTestCommand.register(e.getDispatcher()));
            NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> PerfBenchCommand.register(e.getDispatcher()));
            NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> MassTestCommand.register(e.getDispatcher()));
            NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> TableFieldCommand.register(e.getDispatcher()));
            NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> NpcLineupCommand.register(e.getDispatcher()));
            FxTestLoop.register();
            MeridianCapture.register();
            SettingsCapture.register();
        }
    }
}
