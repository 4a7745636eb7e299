// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The game server: its levels, players, commands and registries; a tick runs the tick events and ticks the levels. */
public class MinecraftServer implements CommandSource {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final RegistryAccess.ImmutableRegistryAccess registryAccess = RegistryAccess.ImmutableRegistryAccess.server();
    private final ReloadableServerRegistries.Holder reloadable = new ReloadableServerRegistries.Holder(registryAccess);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final StructureTemplateManager structureTemplates = new StructureTemplateManager();
    private final ServerClockManager clockManager = new ServerClockManager(this);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final long[] tickTimesNanos = new long[100];
    private ResourceManager resourceManager = ResourceManager.classpath("data");
    private WorldGenSettings worldGenSettings = new WorldGenSettings(new WorldOptions(0L, true, false));
    private Path worldPath = Path.of("run", "world");
    private Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean running = true;

    public MinecraftServer() {
    }

    // ---- levels ----

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel overworld() {
        ServerLevel l = levels.get(Level.OVERWORLD);
        // When there is no overworld, this stub falls back to the first level added. Minecraft
        // returns only the overworld entry, so it gives null in that case.
        return l != null || levels.isEmpty() ? l : levels.values().iterator().next();
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    // ---- parts ----

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public RegistryAccess.ImmutableRegistryAccess registryAccess() {
        return registryAccess;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadable;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public StructureTemplateManager getStructureTemplateManager() {
        return structureTemplates;
    }

    public ServerClockManager clockManager() {
        return clockManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager manager) {
        this.resourceManager = manager;
    }

    public WorldGenSettings getWorldGenSettings() {
        return worldGenSettings;
    }

    public void setWorldGenSettings(WorldGenSettings settings) {
        this.worldGenSettings = settings;
    }

    public GameRules getGameRules() {
        ServerLevel o = overworld();
        // With no overworld and no levels, every call here returns a new, separate GameRules, so a
        // value set through it is lost. Minecraft reads the overworld's rules.
        return o != null ? o.getGameRules() : new GameRules();
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    public void setWorldPath(Path path) {
        this.worldPath = path;
    }

    public boolean isUnderSpawnProtection(ServerLevel level, BlockPos pos, Player player) {
        // This is always false in this stub, unlike Minecraft, which checks the spawn radius and
        // operator status.
        return false;
    }

    public boolean isDedicatedServer() {
        // These are fixed here: false below and true for isSingleplayer. In Minecraft they depend
        // on the kind of server.
        return false;
    }

    public boolean isSingleplayer() {
        return true;
    }

    // ---- commands and console ----

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        Vec3 at = level == null ? Vec3.ZERO : Vec3.atLowerCornerOf(level.getRespawnData().pos());
        return new CommandSourceStack(this, at, Vec2.ZERO, level, LevelBasedPermissionSet.OWNER, "Server",
                Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Messages go straight to standard output here, where Minecraft writes them to its logger.
        System.out.println("[Server] " + message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }

    // ---- thread and ticking ----

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public void setServerThread(Thread thread) {
        this.serverThread = thread;
    }

    /** Runs the task now when on the server thread, else at the start of the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            synchronized (tasks) {
                tasks.add(task);
            }
        }
    }

    public void tell(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs queued tasks until the condition holds (or no task is left to run). */
    public void managedBlock(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            Runnable next;
            synchronized (tasks) {
                next = tasks.poll();
            }
            // Returns as soon as the queue is empty, even when the condition still fails.
            // Minecraft's managedBlock waits for more tasks instead.
            if (next == null) return;
            next.run();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void halt(boolean wait) {
        // The wait flag is ignored, and nothing is stopped or joined here. Only isRunning changes.
        running = false;
    }

    public int getTickCount() {
        return tickCount;
    }

    public long getAverageTickTimeNanos() {
        long sum = 0;
        int n = Math.min(tickCount, tickTimesNanos.length);
        for (int i = 0; i < n; i++) sum += tickTimesNanos[i];
        return n == 0 ? 0 : sum / n;
    }

    public long[] getTickTimesNanos() {
        return tickTimesNanos;
    }

    /** One server tick: queued tasks, the server, level and player tick events, and each level's time, entities and block entities. */
    public void tickServer(BooleanSupplier hasTime) {
        long start = System.nanoTime();
        List<Runnable> run;
        synchronized (tasks) {
            run = new ArrayList<>(tasks);
            tasks.clear();
        }
        run.forEach(Runnable::run);
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTime, this));
        for (ServerLevel level : getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTime, level));
            level.tick(hasTime);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTime, level));
        }
        for (ServerPlayer p : playerList.getPlayers()) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(p));
            if (p.connection != null) p.connection.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTime, this));
        tickTimesNanos[tickCount % tickTimesNanos.length] = System.nanoTime() - start;
    }
}
