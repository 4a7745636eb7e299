package com.syrobex.murimcraft.talk;

import com.syrobex.murimcraft.living.JobWork;
import com.syrobex.murimcraft.living.LordTrial;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * The conversation channel between players and village NPCs. Opening a conversation halts the
 * NPC on the spot and keeps it there for as long as the speaker stays within {@link #REACH};
 * when either moves out of reach, the conversation is released and the NPC walks again.
 *
 * <p>The rows in a view are whatever {@link TalkOptions} currently permits, so the panel a player
 * sees and the choices the server will accept are the same list.
 */
public final class Talk {
    /**
     * The distance, in blocks between the speaker and the NPC, within which a conversation
     * survives; beyond it the conversation is released.
     */
    public static final double REACH = 8.0;
    /** The id of the option drawn as the way back; it is drawn, not offered by any pool. */
    public static final String BACK = "back";
    /** The id of the option that ends a conversation. */
    public static final String FAREWELL = "farewell";
    /** Open conversations, keyed by the player's UUID. */
    private static final Map<UUID, Session> OPEN = new HashMap<>();
    /**
     * The lines gathered while an option runs. A tree answers by sending the NPC's words, and this
     * is where a choice collects them so the panel can show them as the reply. Scoped by player,
     * so the words sent to one player never end up on another player's panel.
     */
    private static final Map<ServerPlayer, List<Component>> CAPTURE = new IdentityHashMap<>();
    /** Callbacks run after a conversation opens. */
    private static final List<BiConsumer<ServerPlayer, Mob>> OPENERS = new CopyOnWriteArrayList<>();
    /** The last session a reply closed, per player, so its final lines can still be read. */
    private static final Map<UUID, Session> LAST = new HashMap<>();

    private Talk() {
    }

    /**
     * Registers both payload directions in one block, so the channel's version is written once,
     * along with the cleanup on logout and the per-tick release of conversations out of reach.
     */
    public static void register(IEventBus modBus) {
        // The payload version string "1" must match on both sides; a client registered with a
        // different version is refused the channel, and send then skips it.
        modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1")
                .playToClient(View.TYPE, View.STREAM_CODEC)
                .playToServer(Choose.TYPE, Choose.STREAM_CODEC, (c, ctx) -> {
                    // Only a server player can own a session, so a Choose arriving with any other
                    // player attached is dropped without reply.
                    if (ctx.player() instanceof ServerPlayer p) choose(p, c.entity(), c.option());
                }));
        // Only the open session is dropped on logout; the entry in LAST stays until the same UUID
        // closes another conversation.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                OPEN.remove(e.getEntity().getUUID()));
        // Release conversations whose speaker or NPC has gone out of reach.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> releaseFar());
        TalkBuiltins.register();
        TalkGate.register();
        JobWork.register();
        LordTrial.register();
    }

    /** Open a conversation, replacing anything already open with the same player. */
    public static void open(ServerPlayer player, Mob npc) {
        // The crouch is read here, once, so crouched() reports the stance at opening even if the
        // player stands up mid-conversation.
        var s = new Session(player, npc, player.isShiftKeyDown());
        // Replacing the map entry is the whole of closing the previous session; no farewell or
        // release runs for the old NPC.
        OPEN.put(player.getUUID(), s);
        engage(npc, player);
        Component greeting = TalkLines.greeting(npc, player);
        send(player, npc, s, greeting == null ? List.of() : List.of(greeting));
        // Openers run after the greeting view has gone out, so anything they send arrives after
        // the panel is already up.
        for (var open : OPENERS) open.accept(player, npc);
    }

    /** Whatever runs after a conversation opens. */
    public static void onOpen(BiConsumer<ServerPlayer, Mob> then) {
        OPENERS.add(then);
    }

    /**
     * Whether the player was crouching when the conversation opened, or is crouching now if no
     * conversation is open.
     */
    public static boolean crouched(ServerPlayer player) {
        Session s = OPEN.get(player.getUUID());
        return s != null ? s.crouched : player.isShiftKeyDown();
    }

    /** Whether this player is in a conversation with this body. */
    public static boolean talking(ServerPlayer player, Entity npc) {
        Session s = OPEN.get(player.getUUID());
        return s != null && s.npc.equals(npc.getUUID());
    }

    /** Whether this NPC is currently held by a running {@link Hold} goal. */
    public static boolean holding(Mob npc) {
        for (var wrapped : npc.goalSelector.getAvailableGoals()) {
            if (wrapped.getGoal() instanceof Hold && wrapped.isRunning()) return true;
        }
        return false;
    }

    /**
     * The seam: resolve the reply to an offered row. Checked against the currently visible options
     * rather than trusted because it arrives from the client, and checked against the open
     * conversation's entity id.
     */
    public static void choose(ServerPlayer player, int entityId, String option) {
        Session s = OPEN.get(player.getUUID());
        // A stale or forged entity id is dropped silently, so a panel left over from an earlier
        // NPC cannot act on the current one.
        if (s == null || s.entity != entityId) return;
        if (FAREWELL.equals(option)) {
            OPEN.remove(player.getUUID());
            return;
        }
        // The NPC is re-checked for life, dimension and reach on every choice, since a tick may
        // not yet have released a session that drifted out of reach.
        Mob npc = npc(player, s);
        if (npc == null) {
            OPEN.remove(player.getUUID());
            return;
        }
        // BACK is accepted without checking the visible options because it is drawn by the panel,
        // never offered by a pool.
        if (BACK.equals(option)) {
            s.menu = null;
            send(player, npc, s, List.of(TalkLines.anythingElse(npc, player)));
            return;
        }
        List<TalkOption> offered = TalkOptions.visible(
                s.menu == null ? TalkOptions.all() : s.menu, npc, player);
        // Only the first option with a matching id counts; duplicate ids in a pool shadow later
        // ones.
        TalkOption picked = offered.stream().filter(o -> o.id().equals(option)).findFirst().orElse(null);
        if (picked == null) {
            // Not on offer any more: redraw the current view.
            send(player, npc, s, s.lines);
            return;
        }
        var said = new ArrayList<Component>();
        // Capture is keyed by player and cleared in finally, so an exception in the option still
        // leaves no capture behind for later messages.
        CAPTURE.put(player, said);
        TalkOption.Reply reply;
        try {
            reply = picked.run(npc, player);
        } finally {
            CAPTURE.remove(player);
        }
        // The option may itself close or replace this player's session while it runs; comparing by
        // identity catches a replacement as well as a removal.
        if (reply.close() || OPEN.get(player.getUUID()) != s) {
            // The conversation ended. Its last words are kept against the player who asked, so
            // they can still be read after the session is gone.
            if (OPEN.get(player.getUUID()) == s) OPEN.remove(player.getUUID());
            // The captured lines are kept whole here, not trimmed to six, because this path never
            // goes through send.
            s.lines = reply.line() != null ? List.of(reply.line()) : said;
            LAST.put(player.getUUID(), s);
            return;
        }
        // An empty menu in the reply means return to the root.
        s.menu = reply.menu().isEmpty() ? null : reply.menu();
        // The reply's own line, else everything the tree said while it ran, else a fallback.
        List<Component> lines = reply.line() != null
                ? List.of(reply.line())
                : said.isEmpty() ? List.of(TalkLines.nothing(npc, player)) : said;
        send(player, npc, s, lines);
    }

    /**
     * Returns the held body only while alive, not removed, in the player's level and within REACH;
     * otherwise null and the caller ends the session.
     */
    private static @Nullable Mob npc(ServerPlayer player, Session s) {
        Mob mob = s.body;
        if (mob.isAlive() && !mob.isRemoved() && mob.level() == player.level()
                && mob.distanceToSqr(player) <= REACH * REACH) return mob;
        return null;
    }

    /**
     * Compose a view from the live option set. The rows are the same ids {@link #offered} reports,
     * so the server's list of acceptable choices and the panel on the screen agree by
     * construction.
     */
    private static void send(ServerPlayer player, Mob npc, Session s, List<Component> lines) {
        List<TalkOption> options = TalkOptions.visible(
                s.menu == null ? TalkOptions.all() : s.menu, npc, player);
        var rows = new ArrayList<Row>();
        for (TalkOption o : options) {
            // The way back is drawn rather than offered, so a menu leaves room for it.
            if (rows.size() >= (s.menu == null ? 8 : 7)) break;
            Component note = o.note(npc, player);
            rows.add(new Row(o.id(), o.label(npc, player),
                    note == null ? Component.empty() : note));
        }
        // Only the last six lines fit the panel.
        List<Component> shown = lines.size() > 6
                ? lines.subList(lines.size() - 6, lines.size()) : lines;
        // Copied because the incoming list may be the live capture list or a subList view of it.
        s.lines = List.copyOf(shown);
        s.rows = rows.stream().map(Row::id).toList();
        // Only send to a client that knows the channel.
        if (player.connection == null || !player.connection.hasChannel(View.TYPE)) return;
        PacketDistributor.sendToPlayer(player, new View(
                npc.getId(),
                npc.getName(),
                TalkLines.title(npc),
                TalkLines.sect(npc),
                s.lines,
                rows,
                s.menu != null));
    }

    /**
     * Records a message sent to this player while an option is running, so it can be shown as the
     * NPC's reply. At most twelve lines are kept.
     */
    public static void captured(ServerPlayer player, Component message) {
        List<Component> said = CAPTURE.get(player);
        // Messages beyond twelve, or sent while no option is running for this player, are dropped.
        if (said == null || said.size() >= 12) return;
        said.add(unwrap(message));
    }

    /**
     * The spoken words if this is one of the say translations, the message itself otherwise. It is
     * matched on its key and on having two arguments, the second being the line.
     */
    static Component unwrap(Component message) {
        // Both say keys carry the speaker first and the spoken line second; only that second
        // argument is shown on the panel.
        if (message.getContents() instanceof TranslatableContents t
                && t.getArgs().length == 2
                && ("murimcraft.master.say".equals(t.getKey())
                || "murimcraft.talk.say".equals(t.getKey()))
                && t.getArgs()[1] instanceof Component line) return line;
        return message;
    }

    /**
     * Runs the action with a matching item in the main hand: the held item if it matches, otherwise
     * one from the inventory swapped into the selected slot for the duration. The held item goes
     * back the way it came.
     */
    public static boolean withItem(ServerPlayer player, Predicate<ItemStack> wanted, Consumer<InteractionHand> action) {
        Inventory inv = player.getInventory();
        int selected = inv.getSelectedSlot();
        // The selected slot is tested even when empty, unlike find, so a predicate that accepts an
        // empty stack runs the action with an empty hand.
        if (wanted.test(inv.getItem(selected))) {
            action.accept(InteractionHand.MAIN_HAND);
            return true;
        }
        int slot = find(player, wanted);
        if (slot < 0) return false;
        ItemStack held = inv.getItem(selected);
        ItemStack other = inv.getItem(slot);
        // Swapping rather than copying keeps the stack count unchanged: each stack is in exactly
        // one slot before, during and after the action.
        inv.setItem(selected, other);
        inv.setItem(slot, held);
        try {
            action.accept(InteractionHand.MAIN_HAND);
        } finally {
            // Whatever the action left in the hand goes back to the found slot, so a stack
            // consumed or changed by the action is put back as it now is, not as it was.
            ItemStack now = inv.getItem(selected);
            inv.setItem(selected, inv.getItem(slot));
            inv.setItem(slot, now);
        }
        return true;
    }

    /** The first slot holding this item, or -1: slots 36 and up stay out of it. */
    public static int find(ServerPlayer player, Predicate<ItemStack> wanted) {
        Inventory inv = player.getInventory();
        // Slots 0 to 35 are the hotbar and main inventory; armour and offhand come after and are
        // never searched.
        for (int i = 0; i < 36; i++) {
            if (!inv.getItem(i).isEmpty() && wanted.test(inv.getItem(i))) return i;
        }
        return -1;
    }

    /** Whether this is carried anywhere in the main inventory. */
    public static boolean has(ServerPlayer player, Predicate<ItemStack> wanted) {
        return find(player, wanted) >= 0;
    }

    /**
     * The ids offered to this player at the root right now, in order. Testable without a client,
     * so what the options screen draws and what {@link #pick} will accept can be checked on the
     * server alone.
     */
    public static List<String> offered(ServerPlayer player, Mob npc) {
        return TalkOptions.visible(npc, player).stream().map(TalkOption::id).toList();
    }

    /**
     * Press one offered option as this player would: move the player next to the NPC if out of
     * reach, open the conversation if it was not already open, and return the lines the panel
     * would show.
     *
     * <p>Refused with {@link Optional#empty()} when the row is not one on offer.
     */
    public static Optional<List<Component>> pick(ServerPlayer player, Mob npc, String option) {
        // Teleporting only happens in the same level; across levels the later reach check in
        // choose fails and the session is dropped.
        if (player.level() == npc.level() && player.distanceToSqr(npc) > REACH * REACH)
            player.teleportTo(npc.getX() + 1.5, npc.getY(), npc.getZ());
        if (!talking(player, npc)) open(player, npc);
        Session s = OPEN.get(player.getUUID());
        // The row check mirrors choose's own, so an id not on offer gets an empty Optional instead
        // of a silent redraw.
        List<String> rows = s.menu == null
                ? offered(player, npc)
                : TalkOptions.visible(s.menu, npc, player).stream().map(TalkOption::id).toList();
        if (!rows.contains(option)) return Optional.empty();
        choose(player, s.entity, option);
        // The reply outlives the conversation it closed, so the NPC's last words can still be read.
        Session now = OPEN.getOrDefault(player.getUUID(), LAST.get(player.getUUID()));
        return Optional.of(now == null ? List.of() : now.lines);
    }

    /** The rows the panel is drawing for this player now. Empty when no conversation is open. */
    public static List<String> rows(ServerPlayer player) {
        Session s = OPEN.get(player.getUUID());
        return s == null ? List.of() : s.rows;
    }

    /** The lines the panel is showing now; empty when no conversation is open. */
    public static List<Component> lines(ServerPlayer player) {
        Session s = OPEN.get(player.getUUID());
        return s == null ? List.of() : s.lines;
    }

    /** Close this player's conversation. */
    public static void close(ServerPlayer player) {
        OPEN.remove(player.getUUID());
    }

    /**
     * Halt the NPC, wake it, turn it to the player, and add a {@link Hold} goal that keeps doing so
     * for as long as the conversation stays open.
     */
    private static void engage(Mob npc, ServerPlayer player) {
        halt(npc);
        rise(npc);
        face(npc, player);
        // One Hold per NPC is enough because it serves whichever open session is nearest; adding
        // another would stack duplicate goals.
        for (var wrapped : npc.goalSelector.getAvailableGoals()) {
            if (wrapped.getGoal() instanceof Hold) return;
        }
        // Priority -1 outranks the NPC's other goals.
        npc.goalSelector.addGoal(-1, new Hold(npc));
    }

    /**
     * Who is being listened to, by distance: two players can be talking to one villager, and which
     * of them counts decides which way the villager is looking.
     */
    private static @Nullable ServerPlayer audience(Mob npc) {
        ServerPlayer best = null;
        // Starting at REACH squared means a session exactly at the edge still wins, since the
        // first candidate is taken unconditionally.
        double bestD = REACH * REACH;
        for (var s : OPEN.values()) {
            if (!s.npc.equals(npc.getUUID()) || !inReach(s)) continue;
            double d = npc.distanceToSqr(s.who);
            if (best == null || d < bestD) {
                best = s.who;
                bestD = d;
            }
        }
        return best;
    }

    private static boolean inReach(Session s) {
        ServerPlayer player = s.who;
        Mob npc = s.body;
        return player.isAlive() && !player.isRemoved()
                && npc.isAlive() && !npc.isRemoved()
                && player.level() == npc.level()
                && npc.distanceToSqr(player) <= REACH * REACH;
    }

    /** Ends every conversation whose speaker or NPC is gone or out of reach. */
    private static void releaseFar() {
        if (OPEN.isEmpty()) return;
        // Removing the session is all the release does; the Hold goal stops by itself on its next
        // check once audience finds no one.
        OPEN.entrySet().removeIf(e -> !inReach(e.getValue()));
    }

    /** Stop the NPC and any mob it is riding. */
    private static void halt(Mob mob) {
        mob.getNavigation().stop();
        mob.getMoveControl().setWait();
        mob.setSpeed(0f);
        // Momentum carries motion that no goal owns: horizontal motion is zeroed while vertical is
        // left to the physics.
        Vec3 motion = mob.getDeltaMovement();
        // Written only when horizontal motion is non-zero, to avoid a needless write each tick.
        if (motion.x != 0.0 || motion.z != 0.0) {
            mob.setDeltaMovement(0.0, motion.y, 0.0);
        }
        if (mob.getVehicle() instanceof Mob mount) {
            mount.getNavigation().stop();
            mount.getMoveControl().setWait();
            mount.setSpeed(0f);
            Vec3 carried = mount.getDeltaMovement();
            mount.setDeltaMovement(0.0, carried.y, 0.0);
        }
    }

    /** Stand up: end sleep or meditation. */
    private static void rise(Mob mob) {
        if (mob.isSleeping()) mob.stopSleeping();
        if (mob instanceof SectVillager v && v.isMeditating()) v.endMeditation();
    }

    /** Turn to the listener: it is talking to them. */
    private static void face(Mob mob, ServerPlayer player) {
        double dx = player.getX() - mob.getX();
        double dz = player.getZ() - mob.getZ();
        // atan2 gives the angle from +X in radians; minus 90 degrees converts to Minecraft yaw
        // where 0 faces +Z. A player directly at +Z gives 90 - 90 = 0.
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90f;
        mob.setYBodyRot(yaw);
        mob.setYHeadRot(yaw);
        mob.getLookControl().setLookAt(player, 180f, 180f);
    }

    /** One line of the panel: the option's id, its label, and its note (empty when it has none). */
    public record Row(String id, Component label, Component note) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Row> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Row::id,
                ComponentSerialization.STREAM_CODEC, Row::label,
                ComponentSerialization.STREAM_CODEC, Row::note,
                Row::new);
    }

    /** Everything the panel draws, sent whole each time. */
    public record View(int entity, Component name, Component title, String sect,
                       List<Component> lines, List<Row> rows, boolean sub) implements CustomPacketPayload {
        public static final Type<View> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "talk_view"));
        public static final StreamCodec<RegistryFriendlyByteBuf, View> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, View::entity,
                ComponentSerialization.STREAM_CODEC, View::name,
                ComponentSerialization.STREAM_CODEC, View::title,
                ByteBufCodecs.STRING_UTF8, View::sect,
                ComponentSerialization.STREAM_CODEC.apply(ByteBufCodecs.list(8)), View::lines,
                Row.STREAM_CODEC.apply(ByteBufCodecs.list(16)), View::rows,
                ByteBufCodecs.BOOL, View::sub,
                View::new);

        @Override
        public Type<View> type() {
            return TYPE;
        }
    }

    /** A row pressed, named by id and never by position. */
    public record Choose(int entity, String option) implements CustomPacketPayload {
        public static final Type<Choose> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "talk_choose"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Choose> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Choose::entity,
                ByteBufCodecs.stringUtf8(64), Choose::option,
                Choose::new);

        @Override
        public Type<Choose> type() {
            return TYPE;
        }
    }

    /** One conversation. Holds the NPC that was engaged and the menu it is currently showing. */
    private static final class Session {
        final ServerPlayer who;
        final UUID npc;
        final int entity;
        /** The speaker's crouch, read once at opening. */
        final boolean crouched;
        /** The NPC itself, kept as a reference rather than looked up by UUID for each reply. */
        final Mob body;
        /** The submenu being shown; null while the root is showing. */
        @Nullable List<TalkOption> menu;
        /** What the panel is holding: the greeting or a reply. */
        List<Component> lines = List.of();
        /** The ids that were drawn, for a test to read without a client. */
        List<String> rows = List.of();

        Session(ServerPlayer who, Mob npc, boolean crouched) {
            this.who = who;
            this.crouched = crouched;
            this.npc = npc.getUUID();
            this.entity = npc.getId();
            this.body = npc;
        }
    }

    /** Keeps the NPC halted and facing its listener while a conversation holds it. */
    private static final class Hold extends Goal {
        private final Mob mob;

        Hold(Mob mob) {
            this.mob = mob;
            // Claiming MOVE and LOOK blocks other goals that need either flag while this one runs.
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        /** Settle every tick, so nothing else regains the ground in between. */
        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public boolean canUse() {
            return Talk.audience(mob) != null;
        }

        @Override
        public boolean canContinueToUse() {
            // The goal lasts only while some open session in reach names this NPC.
            return canUse();
        }

        @Override
        public void start() {
            settle();
        }

        @Override
        public void tick() {
            settle();
        }

        private void settle() {
            ServerPlayer player = Talk.audience(mob);
            // audience can turn null between canContinueToUse and tick, so the guard keeps settle
            // from facing a missing player.
            if (player == null) return;
            Talk.halt(mob);
            Talk.rise(mob);
            Talk.face(mob, player);
        }
    }
}
