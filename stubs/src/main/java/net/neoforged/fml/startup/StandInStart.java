// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.fml.startup;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import journeymap.api.v2.common.JourneyMapPlugin;
import journeymap.client.api.ClientAPI;
import mezz.jei.api.JeiPlugin;
import mezz.jei.library.load.PluginLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.gametest.framework.TestCommand;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.NewDatapackRegistryEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * What NeoForge does at launch, for a single-player game: finds the mods and their event subscribers on the
 * class path, constructs the mods, fires registration, setup and server start, logs a player in, then runs each
 * line of standard input as that player's command and ticks the server after it. What the player and the console
 * are told is printed. At the end of input the server stops.
 *
 * <p>As the host's loader does, the game and the mod are loaded through the real Mixin library, which applies the
 * mod's mixins ({@link MixinStart}).
 *
 * <p>System properties: {@code fml.production} (default true), {@code start.player} (the player's name),
 * {@code start.ticks} (ticks after each line, default 1), {@code start.seed} (world seed), {@code start.mixins}
 * (default true), {@code start.trace} (print the stack of each failure), {@code start.gametest} (the server is a
 * {@link GameTestServer}, as in the host's game-test run).
 */
public final class StandInStart {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    private static final Set<String> REPORTED = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** The plug-in classes of the other hosts that load parts of the mods (JEI, JourneyMap), by their annotation. */
    private static final Map<Class<?>, List<String>> PLUGINS = Map.of(JeiPlugin.class, new ArrayList<>(),
            JourneyMapPlugin.class, new ArrayList<>());
    private static StandInStart loaded;

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final Map<String, EventBus> modBuses = new LinkedHashMap<>();
    private final List<NewDatapackRegistryEvent.DataPackRegistryData<?>> datapackRegistries = new ArrayList<>();
    private final List<DataMapType<?, ?>> dataMapTypes = new ArrayList<>();

    private StandInStart() {
    }

    public static void main(String[] args) throws Exception {
        if (Boolean.parseBoolean(System.getProperty("start.mixins", "true"))) {
            MixinStart.Loader loader = MixinStart.createLoader();
            Thread.currentThread().setContextClassLoader(loader);
            try {
                // Mixin starts before the loader has loaded any class of the game, as the host's loader does.
                loader.loadClass(MixinStart.class.getName()).getMethod("start").invoke(null);
                loader.loadClass(StandInStart.class.getName()).getMethod("mainWithMixins", String[].class)
                        .invoke(null, (Object) args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause() instanceof Exception ex ? ex : e;
            }
            return;
        }
        play();
    }

    /** The start inside the Mixin class loader, once Mixin runs ({@link MixinStart#start}): the game. */
    public static void mainWithMixins(String[] args) throws IOException {
        play();
    }

    private static void play() throws IOException {
        StandInStart start = load();
        MinecraftServer server = start.startServer();
        ServerPlayer player = start.logIn(server, System.getProperty("start.player", "Player"));
        start.stopServer(server, start.playLoop(server, player));
    }

    /**
     * Loads the mods once: finds them and their subscribers, constructs them, fires registration and setup.
     * Also usable on its own (for example by tests that need the mod's registries).
     */
    public static synchronized StandInStart load() {
        if (loaded != null) {
            return loaded;
        }
        StandInStart start = new StandInStart();
        ((EventBus) NeoForge.EVENT_BUS).setFailureHandler(StandInStart::reportListener);
        FMLEnvironment.production = Boolean.parseBoolean(System.getProperty("fml.production", "true"));
        // The dist is always CLIENT here, even though a server runs, so mods and subscribers
        // marked only for the dedicated server are never loaded. NeoForge takes the dist from the
        // side it was launched on.
        FMLEnvironment.dist = Dist.CLIENT;
        List<String> modClasses = new ArrayList<>();
        List<String> subscriberClasses = new ArrayList<>();
        start.scanClassPath(modClasses, subscriberClasses);
        log("found " + modClasses.size() + " @Mod and " + subscriberClasses.size() + " @EventBusSubscriber classes");
        start.constructMods(modClasses);
        start.registerSubscribers(subscriberClasses);
        start.loadMods();
        loaded = start;
        return start;
    }

    // ---- finding classes ----

    private void scanClassPath(List<String> modClasses, List<String> subscriberClasses) {
        Set<Path> entries = new LinkedHashSet<>();
        Path own = codeSource(StandInStart.class);
        if (own != null) {
            entries.add(own.toAbsolutePath().normalize());
        }
        for (String e : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!e.isEmpty() && !e.contains(File.separator + ".m2" + File.separator)) {
                entries.add(Path.of(e).toAbsolutePath().normalize());
            }
        }
        for (Path path : entries) {
            String e = path.toString();
            try {
                if (Files.isDirectory(path)) {
                    try (Stream<Path> files = Files.walk(path)) {
                        for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                            String name = path.relativize(f).toString().replace(File.separatorChar, '/');
                            classify(name, Files.readAllBytes(f), modClasses, subscriberClasses);
                        }
                    }
                } else if (Files.isRegularFile(path) && e.endsWith(".jar")) {
                    try (JarFile jar = new JarFile(path.toFile())) {
                        for (JarEntry je : (Iterable<JarEntry>) jar.stream()::iterator) {
                            if (je.getName().endsWith(".class")) {
                                try (InputStream in = jar.getInputStream(je)) {
                                    classify(je.getName(), in.readAllBytes(), modClasses, subscriberClasses);
                                }
                            }
                        }
                    }
                }
            } catch (IOException ex) {
                log("cannot read class path entry " + e + ": " + ex);
            }
        }
    }

    private static Path codeSource(Class<?> cls) {
        try {
            return Path.of(cls.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            return null;
        }
    }

    /** Sorts a class file by the annotations its constant pool names (without loading it). */
    private static void classify(String file, byte[] bytes, List<String> modClasses, List<String> subscriberClasses) {
        if (file.startsWith("net/neoforged/") || file.startsWith("net/minecraft/") || file.startsWith("com/mojang/")) {
            return;
        }
        // A class counts as a mod or subscriber if the annotation's descriptor appears anywhere in
        // its bytes. NeoForge finds mods from each mod file's metadata and its annotation scan
        // instead.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        String name = file.substring(0, file.length() - ".class".length()).replace('/', '.');
        if (text.contains(MOD)) {
            modClasses.add(name);
        }
        if (text.contains(SUBSCRIBER)) {
            subscriberClasses.add(name);
        }
        PLUGINS.forEach((annotation, found) -> {
            if (text.contains("L" + annotation.getName().replace('.', '/') + ";")) {
                found.add(name);
            }
        });
    }

    // ---- mods ----

    private void constructMods(List<String> modClasses) {
        // Mods for both sides first, then the client-only ones, as their constructors expect.
        List<Class<?>> common = new ArrayList<>();
        List<Class<?>> client = new ArrayList<>();
        for (String name : modClasses) {
            Class<?> cls = load(name);
            Mod mod = cls == null ? null : cls.getAnnotation(Mod.class);
            if (mod == null || !List.of(mod.dist()).contains(FMLEnvironment.dist)) {
                continue;
            }
            (mod.dist().length == 1 ? client : common).add(cls);
        }
        common.addAll(client);
        for (Class<?> cls : common) {
            String modId = cls.getAnnotation(Mod.class).value();
            EventBus bus = modBuses.computeIfAbsent(modId, id -> {
                EventBus b = new EventBus();
                b.setFailureHandler(StandInStart::reportListener);
                return b;
            });
            ModContainer container = containers.computeIfAbsent(modId, id -> {
                // Every mod gets the same version from one property. In NeoForge each mod has the
                // version its metadata declares.
                ModContainer c = new ModContainer(id, System.getProperty("start.version", "0.0.0-standin"), bus);
                ModList.get().add(c);
                return c;
            });
            try {
                Constructor<?> ctor = pickConstructor(cls);
                Object[] args = new Object[ctor.getParameterCount()];
                Class<?>[] types = ctor.getParameterTypes();
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == IEventBus.class ? bus : types[i] == ModContainer.class ? container
                            : types[i] == Dist.class ? FMLEnvironment.dist : null;
                }
                ctor.setAccessible(true);
                ctor.newInstance(args);
                log("constructed mod " + modId + " (" + cls.getName() + ")");
            } catch (Throwable t) {
                // A mod whose construction fails is only printed, and loading goes on with the
                // rest. NeoForge stops loading and shows the error.
                report("constructing mod class " + cls.getName(), t);
            }
        }
    }

    private static Constructor<?> pickConstructor(Class<?> cls) {
        Constructor<?> best = null;
        for (Constructor<?> c : cls.getDeclaredConstructors()) {
            boolean ok = true;
            for (Class<?> t : c.getParameterTypes()) {
                ok &= t == IEventBus.class || t == ModContainer.class || t == Dist.class;
            }
            if (ok && (best == null || c.getParameterCount() > best.getParameterCount())) {
                best = c;
            }
        }
        if (best == null) {
            throw new IllegalStateException("no constructor taking the mod bus, container or dist in " + cls);
        }
        return best;
    }

    /** Registers the static @SubscribeEvent methods: mod-bus events on the mod's bus, the rest on the game bus. */
    private void registerSubscribers(List<String> subscriberClasses) {
        int done = 0;
        for (String name : subscriberClasses) {
            Class<?> cls = load(name);
            EventBusSubscriber sub = cls == null ? null : cls.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !List.of(sub.value()).contains(FMLEnvironment.dist)) {
                continue;
            }
            EventBus modBus = sub.modid().isEmpty() ? modBuses.values().stream().findFirst().orElse(null)
                    : modBuses.get(sub.modid());
            try {
                ((EventBus) NeoForge.EVENT_BUS).register(cls, t -> !IModBusEvent.class.isAssignableFrom(t)
                        && Event.class.isAssignableFrom(t));
                if (modBus != null) {
                    modBus.register(cls, t -> IModBusEvent.class.isAssignableFrom(t) && Event.class.isAssignableFrom(t));
                }
                done++;
            } catch (Throwable t) {
                report("registering subscriber " + name, t);
            }
        }
        log("registered " + done + " event subscriber classes");
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, StandInStart.class.getClassLoader());
        } catch (Throwable t) {
            report("loading class " + name, t);
            return null;
        }
    }

    /** Registration, then setup: the mod-bus events of loading, in the order the loader posts them. */
    private void loadMods() {
        NewDatapackRegistryEvent datapack = new NewDatapackRegistryEvent();
        postMod(datapack);
        datapackRegistries.addAll(datapack.getRegistries());
        RegisterDataMapTypesEvent dataMaps = new RegisterDataMapTypesEvent();
        postMod(dataMaps);
        dataMapTypes.addAll(dataMaps.getTypes());
        for (ResourceKey<? extends Registry<?>> key : registrationOrder()) {
            postMod(new RegisterEvent(key, NeoForgeRegistries.registryOf(cast(key))));
        }
        // The host's own cauldron interactions, as its bootstrap fills them once the items exist.
        net.minecraft.core.cauldron.CauldronInteraction.bootStrap();
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new HashMap<>();
        postMod(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        postMod(new RegisterSpawnPlacementsEvent());
        postMod(new RegisterCapabilitiesEvent());
        postMod(new RegisterPayloadHandlersEvent());
        postMod(new RegisterClientPayloadHandlersEvent());
        if (!FMLEnvironment.production) {
            postMod(TestCommand.registerTests());
        }
        for (ModContainer c : containers.values()) {
            for (ModConfig config : c.getConfigs()) {
                post(modBuses.get(c.getModId()), new ModConfigEvent.Loading(config));
            }
        }
        postMod(new FMLCommonSetupEvent());
        postMod(new FMLClientSetupEvent());
        PluginLoader.start(PLUGINS.get(JeiPlugin.class));
        ClientAPI.start(PLUGINS.get(JourneyMapPlugin.class));
        postMod(new RegisterKeyMappingsEvent());
        RegisterGuiLayersEvent layers = new RegisterGuiLayersEvent();
        postMod(layers);
        RegisterMenuScreensEvent screens = new RegisterMenuScreensEvent();
        postMod(screens);
        StandInClient.registered(layers, screens);
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<? extends Registry<T>> cast(ResourceKey<? extends Registry<?>> key) {
        return (ResourceKey<? extends Registry<T>>) key;
    }

    /**
     * Every registry, the game's before NeoForge's and the mods' own: data components, sounds, fluids, effects and
     * blocks before the items and block entities made from them, then the rest in the order they were made.
     */
    private static List<ResourceKey<? extends Registry<?>>> registrationOrder() {
        Set<ResourceKey<? extends Registry<?>>> order = new LinkedHashSet<>();
        order.add(Registries.GAME_RULE);
        order.add(Registries.DATA_COMPONENT_TYPE);
        order.add(Registries.SOUND_EVENT);
        order.add(Registries.FLUID);
        order.add(Registries.MOB_EFFECT);
        order.add(Registries.BLOCK);
        order.add(Registries.ENTITY_TYPE);
        order.add(Registries.ITEM);
        order.add(Registries.POTION);
        order.add(Registries.BLOCK_ENTITY_TYPE);
        List<ResourceKey<? extends Registry<?>>> neoForge = List.of(NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
                NeoForgeRegistries.Keys.FLUID_TYPES);
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            if (!neoForge.contains(registry.key())) {
                order.add(registry.key());
            }
        }
        order.addAll(neoForge);
        for (DeferredRegister<?> register : DeferredRegister.hooked()) {
            order.add(register.getRegistryKey());
        }
        return new ArrayList<>(order);
    }

    // ---- the server ----

    /**
     * Creates the server, loads its data files (datapack registries, tags, data maps), creates its levels,
     * registers commands and posts the server start events.
     */
    public MinecraftServer startServer() {
        // start.gametest: the host's game test server, which its game-test run starts instead of the game's own server.
        MinecraftServer server = Boolean.getBoolean("start.gametest") ? new GameTestServer() : new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
        loadData(server);
        long seed = Long.getLong("start.seed", 0L);
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            // The game test server's overworld is a flat world, as the host's game-test run makes it.
            server.addLevel(new ServerLevel(server, dimension, seed, null, server instanceof GameTestServer
                    && dimension == Level.OVERWORLD ? GameTestServer.flatWorld(server.registryAccess()) : null));
        }
        // And a level for each dimension of the data, with its type and generator.
        for (Map.Entry<ResourceKey<LevelStem>, LevelStem> stem : server.registryAccess().lookupOrThrow(Registries.LEVEL_STEM).entrySet()) {
            server.addLevel(new ServerLevel(server, ResourceKey.create(Registries.DIMENSION, stem.getKey().identifier()), seed,
                    stem.getValue()));
        }
        NetworkRegistry.registryAccess = server::registryAccess;
        AddServerReloadListenersEvent reload = new AddServerReloadListenersEvent();
        post(NeoForge.EVENT_BUS, reload);
        for (Map.Entry<net.minecraft.resources.Identifier, PreparableReloadListener> e : reload.getListeners().entrySet()) {
            try {
                PreparableReloadListener.reloadAll(List.of(e.getValue()), server.getResourceManager());
            } catch (Throwable t) {
                report("in the reload listener " + e.getKey(), t);
            }
        }
        post(NeoForge.EVENT_BUS, new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        if (!FMLEnvironment.production) {
            TestCommand.register(server.getCommands().getDispatcher());
        }
        post(NeoForge.EVENT_BUS, new TagsUpdatedEvent(server.registryAccess(), TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
        for (ServerLevel level : server.getAllLevels()) {
            post(NeoForge.EVENT_BUS, new LevelEvent.Load(level));
        }
        post(NeoForge.EVENT_BUS, new ServerStartingEvent(server));
        post(NeoForge.EVENT_BUS, new ServerStartedEvent(server));
        log("server started");
        return server;
    }

    /** Reads the data files on the class path into the server's registries, as a world load does. */
    private void loadData(MinecraftServer server) {
        try {
            RegistryDataLoader.Result result = RegistryDataLoader.load(server.getResourceManager(), server.registryAccess(),
                    datapackRegistries, dataMapTypes);
            log("data: " + result.entries() + " entries in " + result.registries() + " datapack registries, "
                    + result.tags() + " tags, " + result.dataMapValues() + " data map values");
            for (String error : result.errors()) {
                System.out.println("[start] failed loading " + error);
            }
            for (String error : server.getAdvancements().reload(server.getResourceManager())) {
                System.out.println("[start] failed loading " + error);
            }
        } catch (Throwable t) {
            report("loading the data files", t);
        }
    }

    /** Logs the single player in; it is op, and its client is this process's client ({@link StandInClient}). */
    public ServerPlayer logIn(MinecraftServer server, String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        // Single player: the player owns the world and may use every command.
        server.getPlayerList().op(new NameAndId(profile));
        // After a respawn the connection holds the new player object.
        Supplier<ServerPlayer> self = () -> player.connection != null ? player.connection.player : player;
        ClientPacketDistributor.serverPlayer = self;
        NetworkRegistry.clientPlayer = self::get;
        try {
            server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player,
                    CommonListenerCookie.createInitial(profile, false));
            log(name + " joined the game");
            StandInClient.logIn(player);
        } catch (Throwable t) {
            report("logging " + name + " in", t);
        }
        return player;
    }

    private ServerPlayer playLoop(MinecraftServer server, ServerPlayer player) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            player = runLine(server, player, line);
        }
        return player;
    }

    /**
     * Runs one line as the player's command, then ticks the server and the client. A dead player first respawns, as
     * its client asks from the death screen; the player that goes on is returned.
     */
    public ServerPlayer runLine(MinecraftServer server, ServerPlayer player, String line) {
        if (player.isDeadOrDying()) {
            try {
                player = server.getPlayerList().respawn(player, false);
                log(player.getGameProfile().name() + " respawned");
            } catch (Throwable t) {
                report("respawning " + player.getGameProfile().name(), t);
            }
        }
        int ticks = Integer.getInteger("start.ticks", 1);
        line = line.strip();
        if (!line.isEmpty()) {
            System.out.println("> " + line);
            try {
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            } catch (Throwable t) {
                report("running /" + line, t);
            }
        }
        for (int i = 0; i < ticks; i++) {
            try {
                server.tickServer(() -> true);
                StandInClient.tick();
            } catch (Throwable t) {
                report("ticking the server", t);
            }
        }
        return player;
    }

    /** Posts the stop events and logs the player out. */
    public void stopServer(MinecraftServer server, ServerPlayer player) {
        post(NeoForge.EVENT_BUS, new ServerStoppingEvent(server));
        try {
            server.getPlayerList().remove(player);
        } catch (Throwable t) {
            report("logging the player out", t);
        }
        post(NeoForge.EVENT_BUS, new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        log("server stopped");
    }

    // ---- posting ----

    private void postMod(Event event) {
        for (EventBus bus : modBuses.values()) {
            post(bus, event);
        }
    }

    /** Posts an event; a listener that fails is reported, and the other listeners still run. */
    private static void post(IEventBus bus, Event event) {
        try {
            bus.post(event);
        } catch (Throwable t) {
            // A failing listener is caught and printed here, and post returns normally. On
            // NeoForge's bus the exception propagates out of post.
            reportListener(event, t);
        }
    }

    /** Reports a failing listener, once for each event class and failure. */
    private static void reportListener(Event event, Throwable t) {
        String what = "in a listener of " + event.getClass().getName();
        if (REPORTED.add(what + t)) {
            report(what, t);
        }
    }

    private static void log(String message) {
        System.out.println("[start] " + message);
    }

    private static void report(String what, Throwable t) {
        Throwable cause = t instanceof java.lang.reflect.InvocationTargetException && t.getCause() != null ? t.getCause() : t;
        System.out.println("[start] failed " + what + ": " + cause);
        if (Boolean.getBoolean("start.trace")) {
            cause.printStackTrace(System.out);
        }
    }
}
