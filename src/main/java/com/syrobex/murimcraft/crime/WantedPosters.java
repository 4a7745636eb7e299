package com.syrobex.murimcraft.crime;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.realm.Treasury;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Wanted posters: a plain item carrying a {@link Poster} component with the
 * wanted player's name, face, jurisdiction, bounty and crimes. Guards hand
 * them out, and a hunter carrying one collects the bounty on a kill.
 */
public final class WantedPosters {
    private WantedPosters() {
    }

    /** How many posters a guard hands out at most per request. */
    public static final int PER_ASK = 3;

    public record Poster(UUID player, String name, ResolvableProfile face, String jurisdiction, int taels,
                         List<String> crimes, long day) {

        public static final Codec<Poster> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.STRING_CODEC.fieldOf("player").forGetter(Poster::player),
                Codec.STRING.fieldOf("name").forGetter(Poster::name),
                ResolvableProfile.CODEC.fieldOf("face").forGetter(Poster::face),
                Codec.STRING.fieldOf("jurisdiction").forGetter(Poster::jurisdiction),
                Codec.INT.fieldOf("taels").forGetter(Poster::taels),
                Codec.STRING.listOf().fieldOf("crimes").forGetter(Poster::crimes),
                Codec.LONG.fieldOf("day").forGetter(Poster::day)
        ).apply(i, Poster::new));

        public static final StreamCodec<RegistryFriendlyByteBuf, Poster> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Poster::player,
                ByteBufCodecs.STRING_UTF8, Poster::name,
                ResolvableProfile.STREAM_CODEC, Poster::face,
                ByteBufCodecs.STRING_UTF8, Poster::jurisdiction,
                ByteBufCodecs.VAR_INT, Poster::taels,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(8)), Poster::crimes,
                ByteBufCodecs.VAR_LONG, Poster::day,
                Poster::new);
    }

    /**
     * Sent to the player reading a poster, with its current contents and
     * whether player bounty contracts are enabled.
     */
    public record View(Poster poster, boolean contracts) implements CustomPacketPayload {
        public static final Type<View> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "wanted_poster"));
        public static final StreamCodec<RegistryFriendlyByteBuf, View> STREAM_CODEC = StreamCodec.composite(
                Poster.STREAM_CODEC, View::poster,
                ByteBufCodecs.BOOL, View::contracts,
                View::new);

        @Override
        public Type<View> type() {
            return TYPE;
        }
    }

    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "murimcraft");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("murimcraft");

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Poster>> WANTED =
            COMPONENTS.registerComponentType("wanted",
                    b -> b.persistent(Poster.CODEC).networkSynchronized(Poster.STREAM_CODEC));

    /** The poster item; its contents live in the {@link #WANTED} component. */
    public static final DeferredItem<Item> POSTER = ITEMS.registerSimpleItem("wanted_poster", p -> p.stacksTo(1));

    static void register(IEventBus modBus) {
        COMPONENTS.register(modBus);
        ITEMS.register(modBus);
        // Protocol version "1" must match between client and server for the view payload to
        // register.
        modBus.addListener((RegisterPayloadHandlersEvent e) ->
                e.registrar("1").playToClient(View.TYPE, View.STREAM_CODEC));
        // Using a poster shows it to the player.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickItem e) -> {
            Poster poster = e.getItemStack().get(WANTED);
            if (poster == null) return;
            // Cancelling with SUCCESS stops any other use of the item; the poster is only shown on
            // the server side, which then sends the view.
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
            if (e.getEntity() instanceof ServerPlayer p) {
                show(p, e.getItemStack());
            }
        });
        // Tooltip: wanted name, jurisdiction and bounty.
        NeoForge.EVENT_BUS.addListener((ItemTooltipEvent e) -> {
            Poster poster = e.getItemStack().get(WANTED);
            if (poster == null) return;
            e.getToolTip().add(Component.translatable("murimcraft.crime.poster.tip",
                    poster.name(), Jurisdictions.name(poster.jurisdiction()), poster.taels())
                    .withStyle(ChatFormatting.RED));
        });
    }

    /** Whether the player bounty game rule is enabled in this world. */
    public static boolean contracts(ServerLevel level) {
        return level.getGameRules().get(MurimGameRules.PLAYER_BOUNTIES.get());
    }

    /**
     * Print a poster for one of the board's entries.
     *
     * @return the poster, without contents when the board has no entry for the player
     */
    public static ItemStack print(MinecraftServer server, UUID player, String jurisdiction) {
        // Without a board entry the stack is returned bare, with no WANTED component, so
        // right-click and tooltip handlers ignore it.
        WantedBoard.Entry e = WantedBoard.get(server).entry(player);
        ItemStack stack = new ItemStack(POSTER.get());
        if (e == null) return stack;
        CrimeRules rules = CrimeRules.get(server.registryAccess());
        Bounty b = e.bounty();
        // The alliance-wide setting decides how much of the bounty from other alliance lands is
        // folded into this jurisdiction's owed taels and crimes.
        int wide = rules.pursuit().allianceWide();
        stack.set(WANTED, new Poster(player, e.name(), e.face(), jurisdiction,
                b.owed(jurisdiction, wide), b.crimes(jurisdiction, wide),
                server.overworld().getGameTime() / 24000L));
        return stack;
    }

    /**
     * Refresh a poster against the live board and send it to the player.
     * A player no longer on the board shows a bounty of zero.
     */
    public static void show(ServerPlayer p, ItemStack stack) {
        Poster poster = stack.get(WANTED);
        if (poster == null) return;
        MinecraftServer server = p.level().getServer();
        WantedBoard.Entry e = WantedBoard.get(server).entry(poster.player());
        CrimeRules rules = CrimeRules.get(server.registryAccess());
        int wide = rules.pursuit().allianceWide();
        // A player missing from the board keeps his printed name, crimes and day but shows zero
        // taels; otherwise name, taels and crimes come from the board while face and day stay as
        // printed.
        Poster now = e == null
                ? new Poster(poster.player(), poster.name(), poster.face(), poster.jurisdiction(), 0, poster.crimes(), poster.day())
                : new Poster(poster.player(), e.name(), poster.face(), poster.jurisdiction(),
                e.bounty().owed(poster.jurisdiction(), wide), e.bounty().crimes(poster.jurisdiction(), wide), poster.day());
        // Writing the component only on a real change avoids touching the stack when nothing
        // moved.
        if (!now.equals(poster)) {
            stack.set(WANTED, now);
        }
        // The view is only sent to clients that registered the payload channel, so a client
        // without it still gets the refreshed stack but no screen.
        if (p.connection != null && p.connection.hasChannel(View.TYPE)) {
            PacketDistributor.sendToPlayer(p, new View(now, contracts(p.level())));
        }
    }

    /**
     * Have a guard hand out posters of notorious players in her jurisdiction,
     * answering even when there are none.
     *
     * @return whether she said something
     */
    public static boolean handOut(SectVillager guard, ServerPlayer p) {
        return handOut(guard, p, true);
    }

    /**
     * Have a guard hand out up to {@link #PER_ASK} posters of notorious players
     * in her jurisdiction, skipping the player himself and those he already
     * carries a poster for.
     *
     * @param sayNone whether to answer when there is nothing to hand out
     * @return whether she said something
     */
    public static boolean handOut(SectVillager guard, ServerPlayer p, boolean sayNone) {
        // Only warrior guards standing in a jurisdiction they enforce hand out posters; hunters
        // and players in an open confrontation are refused.
        if (!(guard.level() instanceof ServerLevel level) || !guard.isWarrior()) return false;
        String law = Jurisdictions.at(level, guard.getBlockX(), guard.getBlockZ());
        if (law == null) return false;
        if (!Guards.enforces(guard, law)) return false;
        if (Hunters.member(guard)) return false;
        if (Confrontation.open(p)) return false;
        CrimeRules rules = CrimeRules.get(level.registryAccess());
        // Posters already carried for this jurisdiction are skipped so asking again does not hand
        // out duplicates; posters for other jurisdictions do not count.
        List<UUID> held = new ArrayList<>();
        for (ItemStack s : p.getInventory()) {
            Poster poster = s.get(WANTED);
            if (poster != null && poster.jurisdiction().equals(law)) held.add(poster.player());
        }
        int given = 0;
        for (UUID wanted : WantedBoard.get(level.getServer()).notorious(law, rules)) {
            // Stops once PER_ASK posters were given, though the notorious list may be longer.
            if (given >= PER_ASK) break;
            // The asking player never receives his own poster.
            if (wanted.equals(p.getUUID()) || held.contains(wanted)) continue;
            ItemStack stack = print(level.getServer(), wanted, law);
            // A full inventory drops the poster instead of losing it.
            if (!p.getInventory().add(stack)) p.drop(stack, false, Prediction.PREDICTED);
            given++;
        }
        // With sayNone false, an empty result stays silent and reports that nothing was said.
        if (given == 0 && !sayNone) return false;
        String key = given == 0 ? "murimcraft.crime.poster.none"
                : contracts(level) ? "murimcraft.crime.poster.given" : "murimcraft.crime.poster.given_no_contract";
        p.sendSystemMessage(Component.translatable("murimcraft.master.say",
                guard.getDisplayName(), Component.translatable(key)));
        return true;
    }

    /** The first poster for the wanted player in the hunter's inventory, if any. */
    static java.util.Optional<ItemStack> posterOf(ServerPlayer hunter, UUID wanted) {
        for (ItemStack s : hunter.getInventory()) {
            Poster poster = s.get(WANTED);
            // Matches on the wanted player only, whatever jurisdiction the poster names; the first
            // match in inventory order wins.
            if (poster != null && poster.player().equals(wanted)) return java.util.Optional.of(s);
        }
        return java.util.Optional.empty();
    }

    /** The contents of the hunter's poster for the wanted player, or null; for tests. */
    @org.jspecify.annotations.Nullable
    public static Poster posterOfForTest(ServerPlayer hunter, UUID wanted) {
        return posterOf(hunter, wanted).map(s -> s.get(WANTED)).orElse(null);
    }

    /**
     * Collect a contract: a player killing a notorious player he carries a
     * poster for settles the bounty and is paid from the jurisdiction's
     * treasury, or pardoned if he bears its mark.
     */
    public static void onDeath(ServerPlayer wanted, @Nullable Entity killer) {
        // Deaths from non-players and self-kills never pay a contract.
        if (!(killer instanceof ServerPlayer hunter) || hunter == wanted) return;
        // With the player bounty game rule off, kills never collect, even with a poster.
        if (!(wanted.level() instanceof ServerLevel level) || !contracts(level)) return;
        ItemStack stack = posterOf(hunter, wanted.getUUID()).orElse(null);
        if (stack == null) return;
        Poster poster = stack.get(WANTED);
        String law = poster.jurisdiction();
        // The reward is the live bounty, not the one printed on the poster.
        int owed = Crime.owed(wanted, law);
        CrimeRules rules = CrimeRules.get(level.registryAccess());
        // Only a bounty still at the notorious tier pays; lower tiers leave the poster unused.
        if (rules.tier(owed) != CrimeRules.Tier.NOTORIOUS) return;
        // No contract for a hunter at war with the jurisdiction.
        if (Pursuit.atWar(hunter, law)) return;
        // One poster is consumed per collection, so a hunter holding several for the same player
        // can collect again only after a new bounty reaches notorious.
        stack.shrink(1);
        // Settling happens before the pardon branch, so the wanted player's bounty is cleared
        // whether the hunter is paid or pardoned.
        Crime.settle(wanted, law);
        wanted.sendSystemMessage(Component.translatable("murimcraft.crime.poster.collected_on",
                hunter.getDisplayName(), Jurisdictions.name(law)).withStyle(ChatFormatting.RED));
        // A hunter bearing the jurisdiction's mark gets it removed instead of a reward.
        if (pardons(hunter, law)) {
            // Clearing the tattoo data is the pardon; no taels are paid in this case.
            hunter.setData(Crime.TATTOO, "");
            hunter.sendSystemMessage(Component.translatable("murimcraft.crime.poster.pardon",
                    Jurisdictions.name(law)).withStyle(ChatFormatting.GOLD));
            return;
        }
        int paid = pay(level.getServer(), law, owed);
        giveTaels(hunter, paid);
        hunter.sendSystemMessage(Component.translatable("murimcraft.crime.poster.collected",
                paid, wanted.getDisplayName(), Jurisdictions.name(law))
                .withStyle(ChatFormatting.GOLD));
    }

    /** Whether the player bears the mark of this jurisdiction, or of the alliance when both are alliance lands. */
    static boolean pardons(ServerPlayer p, String law) {
        String mark = FaceTattoo.of(p);
        // An empty mark never pardons; otherwise it must match the jurisdiction, or both mark and
        // jurisdiction must be alliance lands.
        return !mark.isEmpty() && (mark.equals(law)
                || Bounty.allianceLaw(mark) && Bounty.allianceLaw(law));
    }

    /**
     * Pay a reward from the treasury of the realm owning the jurisdiction.
     * Without a realm or treasury the full amount is paid; otherwise only
     * what the treasury can cover.
     */
    static int pay(MinecraftServer server, String law, int taels) {
        Optional<String> realm = Pursuit.realmOfLand(law);
        // Jurisdictions without a realm, or realms without a treasury, pay the full bounty without
        // drawing on any funds.
        if (realm.isEmpty()) return taels;
        RealmLedger ledger = RealmLedger.get(server);
        Optional<Treasury> t = ledger.treasury(realm.get());
        if (t.isEmpty()) return taels;
        // The treasury is paid in thousandths of a tael, so the reward is scaled up by 1000 and
        // the payout divided back down; widening to long first keeps a large bounty from
        // overflowing int. A treasury covering 2500 units of 1000 turns a 5 tael bounty into 2
        // taels, as the division truncates.
        long paid = t.get().payTaels((long) taels * 1000) / 1000;
        // The ledger is marked dirty so the reduced treasury is saved.
        ledger.setDirty();
        return (int) paid;
    }

    private static void giveTaels(ServerPlayer p, int taels) {
        int max = MurimItems.TAEL.get().getDefaultMaxStackSize();
        // Splits the reward into full stacks; 150 taels with a stack size of 64 gives stacks of
        // 64, 64 and 22. Zero or negative taels gives nothing.
        for (int left = taels; left > 0; left -= max) {
            ItemStack stack = new ItemStack(MurimItems.TAEL.get(), Math.min(max, left));
            // Whatever the inventory could not take is dropped at the player's feet.
            if (!p.getInventory().add(stack) && !stack.isEmpty()) {
                p.drop(stack, false, Prediction.PREDICTED);
            }
        }
    }
}
