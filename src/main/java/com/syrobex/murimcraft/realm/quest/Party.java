package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.mission.SectMissions;
import com.syrobex.murimcraft.net.OwnerOnlySync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * The party mechanic: an owner shares one of their quests with nearby
 * players. The owner's {@link Quest} row keeps the crew, and the members see
 * the owner's quest through a player attachment synced to their own clients.
 *
 * <p>A counted step that has not started scales its target with the crew
 * size; members are paid through {@link #payMembers}.</p>
 */
public final class Party {
    /** Maximum members besides the owner. */
    public static final int MAX_MEMBERS = 3;
    /** How far from the owner a player may stand to be invited. */
    public static final double REACH = 16.0;
    /**
     * The share of pay added for each extra crew member, applied through PartyMath.
     */
    public static final double BONUS = 0.25;
    /**
     * The counted-target growth for each extra crew member, applied through PartyMath.
     */
    public static final double SCALE = 0.5;
    /**
     * 1200 ticks is one minute at 20 ticks per second.
     */
    static final int INVITE_TICKS = 1200;

    /**
     * One mirrored quest as a member sees it: the owner and that owner's
     * live row of the shared quest.
     */
    public record Joined(UUID owner, String ownerName, Quest quest) {
        static final Codec<Joined> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.STRING_CODEC.fieldOf("owner").forGetter(Joined::owner),
                Codec.STRING.fieldOf("name").forGetter(Joined::ownerName),
                Quest.CODEC.fieldOf("quest").forGetter(Joined::quest)
        ).apply(i, Joined::new));
    }

    /** Every quest this player joined — mirrored copies only. */
    public record Links(List<Joined> joined) {
        public static final Links EMPTY = new Links(List.of());
        static final Codec<Links> CODEC = Joined.CODEC.listOf().xmap(Links::new, Links::joined);

        public Links {
            // The list is copied so a Links value cannot change after it has been compared or
            // synced.
            joined = List.copyOf(joined);
        }
    }

    private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister
            .create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Links>> TYPE = TYPES
            .register("party_quests", () -> OwnerOnlySync
                    .owned(AttachmentType.builder(() -> Links.EMPTY),
                            ByteBufCodecs.fromCodec(Links.CODEC)));

    /** An outstanding invitation: join {@code owner}'s quest {@code quest} before it ticks past. */
    private record Invite(UUID owner, int quest, long until) {
    }

    /**
     * Invites live only in server memory. They are cleared when the server stops and pruned inside
     * mirror(), and they are never saved.
     */
    private static final Map<UUID, List<Invite>> INVITES = new HashMap<>();

    private Party() {
    }

    static void register(IEventBus modBus) {
        TYPES.register(modBus);
        // INVITES is static, so without this clear a stopped integrated server would carry its
        // invites into the next world.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> INVITES.clear());
    }

    /** The quests this player has joined, as mirrored. */
    public static Links links(Player player) {
        return player.getData(TYPE);
    }

    /** The counted difficulty multiplier for a crew of {@code size}. */
    public static double scale(int size) {
        return PartyMath.scale(size);
    }

    /** A crew-scaled copy of a counted target. */
    public static int scaled(int base, int size) {
        return PartyMath.scaled(base, size);
    }

    /** This player's slice of a shared payout. */
    public static int share(int total, int size) {
        return PartyMath.share(total, size);
    }

    /** The owner plus every living member in the owner's level. */
    static List<ServerPlayer> crew(ServerPlayer owner, Quest q) {
        List<ServerPlayer> out = new ArrayList<>(1 + q.party().size());
        out.add(owner);
        for (UUID id : q.party()) {
            ServerPlayer m = owner.level().getServer().getPlayerList().getPlayer(id);
            // Only living members in the owner's level count toward crew-based rules.
            if (m != null && m.isAlive() && m.level() == owner.level()) out.add(m);
        }
        return out;
    }

    /** The online members of {@code owner}'s live quest {@code q}, wherever they have travelled. */
    static List<ServerPlayer> online(ServerPlayer owner, Quest q) {
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID id : q.party()) {
            ServerPlayer m = owner.level().getServer().getPlayerList().getPlayer(id);
            if (m != null) out.add(m);
        }
        return out;
    }

    // --- The verbs: /murim quest share | join | leave ---

    public enum Result {
        OK, NO_QUEST, FULL, NONE_NEAR, NO_INVITE, ALREADY
    }

    /**
     * Invite the players standing within {@link #REACH} of {@code owner}, as
     * many as the quest has room for, to join quest {@code id}. Spectators are
     * not party material.
     */
    public static Result share(ServerPlayer owner, int id) {
        Quest q = QuestLog.get(owner).quest(id).orElse(null);
        if (q == null) return tell(owner, Result.NO_QUEST);
        // Room counts only current members. Outstanding invites do not reserve a place, so join()
        // checks for a full crew again.
        int room = MAX_MEMBERS - q.party().size();
        if (room <= 0) return tell(owner, Result.FULL);
        long until = owner.level().getGameTime() + INVITE_TICKS;
        List<String> asked = new ArrayList<>();
        for (ServerPlayer p : owner.level().players()) {
            // Invitations stop once the free places are all spoken for, in the level's own player
            // order.
            if (asked.size() >= room) break;
            if (p == owner || p.isSpectator() || !p.isAlive()) continue;
            if (q.party().contains(p.getUUID()) || p.distanceTo(owner) > REACH) continue;
            List<Invite> list = INVITES.computeIfAbsent(p.getUUID(), k -> new ArrayList<>());
            // A repeat invite replaces the older one, which renews its expiry instead of stacking
            // duplicates.
            list.removeIf(i -> i.owner.equals(owner.getUUID()) && i.quest == id);
            list.add(new Invite(owner.getUUID(), id, until));
            p.sendSystemMessage(Component.translatable("murimcraft.party.invited",
                            owner.getDisplayName(), QuestText.title(q)).append(" ")
                    .append(Component.translatable("murimcraft.party.join.link")
                            .withStyle(s -> s.withColor(ChatFormatting.GREEN)
                                    .withClickEvent(new ClickEvent.RunCommand(
                                            "/murim quest join " + owner.getScoreboardName() + " " + id)))));
            asked.add(p.getScoreboardName());
        }
        if (asked.isEmpty()) return tell(owner, Result.NONE_NEAR);
        owner.sendSystemMessage(Component.translatable("murimcraft.party.offered",
                QuestText.title(q), String.join(", ", asked)));
        return Result.OK;
    }

    /** Join {@code owner}'s quest {@code id}, if invited in time and there is room. */
    public static Result join(ServerPlayer member, ServerPlayer owner, int id) {
        long now = member.level().getGameTime();
        List<Invite> list = INVITES.getOrDefault(member.getUUID(), List.of());
        // An invite is still valid on its final tick, since until >= now.
        boolean invited = list.stream().anyMatch(i -> i.owner.equals(owner.getUUID())
                && i.quest == id && i.until >= now);
        if (!invited) return tell(member, Result.NO_INVITE);
        Quest q = QuestLog.get(owner).quest(id).orElse(null);
        if (q == null) return tell(member, Result.NO_QUEST);
        if (q.party().contains(member.getUUID())) return tell(member, Result.ALREADY);
        // The crew size is checked again here because several invitees may have accepted while the
        // crew filled up.
        if (q.party().size() >= MAX_MEMBERS) return tell(member, Result.FULL);
        // The invite is used up, so the same invitation cannot be used to join twice.
        list.removeIf(i -> i.owner.equals(owner.getUUID()) && i.quest == id);
        List<UUID> next = new ArrayList<>(q.party());
        next.add(member.getUUID());
        regroup(owner, q, next);
        Component line = Component.translatable("murimcraft.party.joined",
                member.getDisplayName(), QuestText.title(q)).withStyle(ChatFormatting.GREEN);
        for (ServerPlayer p : crewAnywhere(owner, next)) p.sendSystemMessage(line);
        // Every player's mirror is rebuilt, so the new member sees the quest and the others see
        // the new crew.
        mirror(owner.level().getServer());
        return Result.OK;
    }

    /** Leave {@code owner}'s quest {@code id}; the quest stays live for whoever remains. */
    public static Result leave(ServerPlayer member, ServerPlayer owner, int id) {
        Quest q = QuestLog.get(owner).quest(id).orElse(null);
        if (q == null || !q.party().contains(member.getUUID())) return tell(member, Result.NO_QUEST);
        List<UUID> next = new ArrayList<>(q.party());
        next.remove(member.getUUID());
        regroup(owner, q, next);
        Component line = Component.translatable("murimcraft.party.left",
                member.getDisplayName(), QuestText.title(q)).withStyle(ChatFormatting.GRAY);
        // The leaver is told directly because they are no longer in the next list that gets the
        // broadcast.
        member.sendSystemMessage(line);
        for (ServerPlayer p : crewAnywhere(owner, next)) p.sendSystemMessage(line);
        mirror(owner.level().getServer());
        return Result.OK;
    }

    /** Re-set the crew and, if the current step is counted and not yet started, re-scale its target. */
    private static void regroup(ServerPlayer owner, Quest q, List<UUID> members) {
        // These sizes include the owner, so a solo owner counts as 1.
        int before = 1 + q.party().size();
        int after = 1 + members.size();
        Quest next = q.withState(q.state().withParty(members));
        QuestTemplate t = RealmQuests.template(owner.level(), q);
        // Once a counted step has started, its target stays fixed so that progress already made
        // keeps its meaning.
        if (t.stage(q.stage()).goal().counted() && !q.started()) {
            // recover the base target from the old crew size, then scale it for the new one
            int base = Math.max(1, (int) Math.round(q.need() / scale(before)));
            next = next.withNeed(scaled(base, after));
        }
        // A final copy is made so the lambda can capture it.
        Quest saved = next;
        QuestLog.update(owner, l -> l.with(saved));
    }

    /** The owner and every online member, wherever they are (flavour broadcasts). */
    private static List<ServerPlayer> crewAnywhere(ServerPlayer owner, List<UUID> members) {
        List<ServerPlayer> out = new ArrayList<>();
        out.add(owner);
        for (UUID id : members) {
            ServerPlayer m = owner.level().getServer().getPlayerList().getPlayer(id);
            if (m != null) out.add(m);
        }
        return out;
    }

    // --- Payout: deliver to every online member ---

    /**
     * Pay every online member the given silver and emeralds each; merit
     * counts only when the member stands on the quest's side
     * ({@link RealmQuests#ownSide}); employer standing is each member's own
     * dealings and counts whatever the side. Returns members paid.
     */
    static int payMembers(ServerPlayer owner, Quest q, int silverEach, int emeraldsEach, int merit,
                          @Nullable Identifier employer, int reputation) {
        int n = 0;
        for (ServerPlayer m : online(owner, q)) {
            if (emeraldsEach > 0)
                SectMissions.giveBesideHand(m, new ItemStack(Items.EMERALD, emeraldsEach));
            // Silver is handed out in stacks of at most 64. For example, 150 becomes 64, 64 and
            // 22.
            for (int left = silverEach; left > 0; left -= 64)
                SectMissions.giveBesideHand(m, new ItemStack(MurimItems.TAEL.get(), Math.min(64, left)));
            // Merit goes only to a member on the quest's side. Employer standing below is given
            // regardless of side.
            int got = merit > 0 && RealmQuests.ownSide(m.level(), m, q.faction())
                    ? CultMerit.award(m, merit, RealmQuests.REASON) : 0;
            if (employer != null && reputation > 0) EmployerStanding.change(m, employer, reputation);
            m.sendSystemMessage(Component.translatable(
                    got > 0 ? "murimcraft.party.share_merit" : "murimcraft.party.share",
                    QuestText.title(q), owner.getDisplayName(), silverEach, emeraldsEach, got)
                    .withStyle(ChatFormatting.GOLD));
            n++;
        }
        return n;
    }

    // --- The mirror: joiners see the owner's quests on their own screens ---

    static void mirror(MinecraftServer server) {
        // Only online owners contribute quests. A member whose owner is offline ends up with no
        // mirrored quests until that owner returns.
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        Map<UUID, List<Joined>> views = new HashMap<>();
        for (ServerPlayer owner : players) {
            for (Quest q : QuestLog.get(owner).active()) {
                for (UUID m : q.party()) {
                    views.computeIfAbsent(m, k -> new ArrayList<>())
                            .add(new Joined(owner.getUUID(), owner.getScoreboardName(), q));
                }
            }
        }
        for (ServerPlayer p : players) {
            Links next = new Links(views.getOrDefault(p.getUUID(), List.of()));
            // Data is set only when it changed, which avoids a resync to that player's client on
            // every pass.
            if (!next.equals(links(p))) p.setData(TYPE, next);
        }
        long now = server.overworld().getGameTime();
        // Expired invites are dropped here, and owners left with no invites are removed below, so
        // the map does not grow without limit.
        INVITES.values().forEach(l -> l.removeIf(i -> i.until < now));
        INVITES.values().removeIf(List::isEmpty);
    }

    /** The live owner-side rows a joiner still belongs to (mirror-cache resolved). */
    static List<Map.Entry<ServerPlayer, Quest>> shared(ServerPlayer member) {
        List<Map.Entry<ServerPlayer, Quest>> out = new ArrayList<>();
        for (Joined j : links(member).joined()) {
            ServerPlayer owner = member.level().getServer().getPlayerList().getPlayer(j.owner());
            // An owner who is offline drops out of the result, while the mirrored entry itself
            // remains.
            if (owner == null) continue;
            QuestLog.get(owner).quest(j.quest().id())
                    .filter(q -> q.party().contains(member.getUUID()))
                    .ifPresent(q -> out.add(Map.entry(owner, q)));
        }
        return out;
    }

    // --- Parchment links ---

    /** The clickable link that shares quest {@code q}. */
    static MutableComponent shareLink(Quest q) {
        return Component.translatable("murimcraft.party.share.link")
                .withStyle(s -> s.withColor(ChatFormatting.AQUA)
                        .withClickEvent(new ClickEvent.RunCommand("/murim quest share " + q.id())));
    }

    /** One mirrored quest on a joiner's parchment: title, owner's progress, leave link. */
    static MutableComponent memberLine(ServerPlayer member, ServerPlayer owner, Quest q) {
        return Component.translatable("murimcraft.party.member_line",
                QuestText.title(q), owner.getDisplayName(), q.done(), q.need()).append(" ")
                .append(Component.translatable("murimcraft.party.leave.link")
                        .withStyle(s -> s.withColor(ChatFormatting.RED)
                                .withClickEvent(new ClickEvent.RunCommand(
                                        "/murim quest leave " + owner.getScoreboardName() + " " + q.id()))));
    }

    private static Result tell(ServerPlayer player, Result r) {
        // Only refusals are reported back to the player. A successful result produces no message
        // here.
        if (r != Result.OK) player.sendSystemMessage(Component.translatable(
                "murimcraft.party.refused." + r.name().toLowerCase(Locale.ROOT))
                .withStyle(ChatFormatting.GRAY));
        return r;
    }
}
