package com.syrobex.murimcraft.crime;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.identity.IdentityItems;
import com.syrobex.murimcraft.mission.SectMissions;
import com.syrobex.murimcraft.realm.quest.DenWork;
import com.syrobex.murimcraft.realm.quest.Employer;
import com.syrobex.murimcraft.realm.quest.EmployerStanding;
import com.syrobex.murimcraft.realm.quest.JailBreakWork;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** The black path employer: its per-player ledger, its standing and perks, and the checks for its
 *  city roles (the Fence and the Black-Path Enforcer). */
public final class BlackPath {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("murimcraft", "black_path");

    /** City roles of the path's own villagers. */
    public static final String FENCE = "fence";
    public static final String ENFORCER = "black_path_enforcer";

    /** Perk names granted by the employer's ranks. */
    public static final String FENCE_PRICES = "fence_prices";
    public static final String BRIBE_GUARDS = "bribe_guards";
    public static final String BOUNTY_HALF = "bounty_half";

    /** The ledger: the story jobs done, the fence points earned on the current day, and the
     *  total tribute paid. */
    public record Ledger(List<String> done, long fenceDay, int fencePoints, long tribute) {
        public static final Ledger EMPTY = new Ledger(List.of(), 0, 0, 0);

        public static final MapCodec<Ledger> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.listOf().optionalFieldOf("done", List.of()).forGetter(Ledger::done),
                Codec.LONG.optionalFieldOf("fence_day", 0L).forGetter(Ledger::fenceDay),
                Codec.INT.optionalFieldOf("fence_points", 0).forGetter(Ledger::fencePoints),
                Codec.LONG.optionalFieldOf("tribute", 0L).forGetter(Ledger::tribute)
        ).apply(i, Ledger::new));

        /**
         * The compact constructor copies the list, so a ledger never shares or exposes a mutable
         * list; List.copyOf also rejects null entries.
         */
        public Ledger {
            done = List.copyOf(done);
        }

        /** Shape without a tribute counter: the tribute reads zero. */
        public Ledger(List<String> done, long fenceDay, int fencePoints) {
            this(done, fenceDay, fencePoints, 0);
        }

        /** Adds a paid cut to the tribute total; negative amounts count as zero. */
        public Ledger paid(int taels) {
            return new Ledger(done, fenceDay, fencePoints, tribute + Math.max(0, taels));
        }

        public boolean did(String job) {
            return done.contains(job);
        }

        public Ledger finished(String job) {
            if (did(job)) {
                return this;
            }
            var next = new ArrayList<>(done);
            next.add(job);
            return new Ledger(next, fenceDay, fencePoints, tribute);
        }

        /** Records points earned on `day`; a new day starts the count from zero. */
        public Ledger fenced(long day, int points) {
            // Points carry over only when the day matches; a new day replaces fenceDay and
            // restarts the count, e.g. 30 points on day 4 then fenced(5, 10) gives 10 on day 5.
            return new Ledger(done, day, (day == fenceDay ? fencePoints : 0) + points, tribute);
        }

        /** Points the given taels buy on `day`, limited by what is left of the day's cap. */
        public int pointsFor(int taels, long day, int perTaels, int perDay) {
            var used = day == fenceDay ? fencePoints : 0;
            // Whole points only, and never below zero even when the day's cap is already exceeded;
            // e.g. 250 taels at 100 per point with 1 left of a cap of 5 gives min(2, 1) = 1. A
            // perTaels of zero or less is treated as one.
            return Math.max(0, Math.min(taels / Math.max(1, perTaels), perDay - used));
        }
    }

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");
    /**
     * Only a ledger that differs from EMPTY is written to save data, and copyOnDeath keeps it
     * across respawn.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Ledger>> LEDGER =
            TYPES.register("black_path", () -> AttachmentType.builder(() -> Ledger.EMPTY)
                    .serialize(Ledger.MAP_CODEC, it -> !it.equals(Ledger.EMPTY))
                    .copyOnDeath()
                    .build());

    private BlackPath() {}

    /** Registers the ledger attachment, the underworld talk, the jail-break work and the jail breaks. */
    static void register(IEventBus modBus) {
        TYPES.register(modBus);
        UnderworldTalk.register();
        JailBreakWork.register();
        JailBreaks.register();
    }

    public static Ledger ledger(ServerPlayer player) {
        return player.getData(LEDGER);
    }

    public static void ledger(ServerPlayer player, Ledger next) {
        player.setData(LEDGER, next);
    }

    /** The player's rank with the black path, from their employer standing; 0 when the employer is unknown. */
    public static int rank(ServerPlayer player) {
        return Employer.of(player.level().registryAccess(), ID)
                .map(e -> e.rank(EmployerStanding.get(player).of(ID))).orElse(0);
    }

    /** Whether the player's standing with the given employer grants the perk. */
    public static boolean perk(ServerPlayer player, Identifier employer, String perk) {
        return Employer.of(player.level().registryAccess(), employer)
                .map(e -> e.has(EmployerStanding.get(player).of(employer), perk)).orElse(false);
    }

    public static boolean perk(ServerPlayer player, String perk) {
        return perk(player, ID, perk);
    }

    /** Marks a story job as done, once; finishing the first story job hands over the mask. */
    public static void done(ServerPlayer player, Identifier template) {
        var job = template.getPath();
        // Only jobs listed in the story count, and each counts once, so the mask below is handed
        // over a single time.
        if (!DenWork.STORY.contains(job) || ledger(player).did(job)) {
            return;
        }
        ledger(player, ledger(player).finished(job));
        if (job.equals(DenWork.STORY.getFirst())) {
            SectMissions.giveBesideHand(player, new ItemStack(IdentityItems.BLACK_PATH_MASK.get()));
            player.sendSystemMessage(Component.translatable("murimcraft.underworld.mask.gift"));
        }
    }

    /** Takes the bribe cut of `taels`, adds it to the tribute paid and turns it into fence standing
     *  while the day's cap has room. Returns the cut. */
    public static int tribute(ServerPlayer player, int taels) {
        var u = CrimeRules.get(player.level().registryAccess()).underworld();
        var cut = u.bribeCut(taels);
        if (cut <= 0) {
            return 0;
        }
        // One in-game day is 24000 ticks, so game time 50000 falls on day 2.
        var day = player.level().getGameTime() / 24000;
        var l = ledger(player);
        var points = l.pointsFor(cut, day, u.fence().pointsPerTaels(), u.fence().pointsPerDay());
        // The tribute total always grows by the whole cut, even when the day's cap leaves no
        // points to award.
        ledger(player, (points > 0 ? l.fenced(day, points) : l).paid(cut));
        if (points > 0) {
            // Standing changes only by the points actually granted, so a capped day adds tribute
            // but no standing.
            EmployerStanding.change(player, ID, points);
        }
        player.sendSystemMessage(Component.translatable("murimcraft.underworld.bribe.cut", cut)
                .withStyle(ChatFormatting.DARK_GRAY));
        return cut;
    }

    /** A living Fence, or a villager tagged as a black-market buyer. */
    public static boolean fence(Entity e) {
        // The buyer tag widens this check beyond the Fence role; ofThePath deliberately checks
        // roles only.
        return e instanceof SectVillager v && e.isAlive()
                && (FENCE.equals(v.cityRole()) || v.entityTags().contains("murimcraft.black_market.buyer"));
    }

    /** A living Black-Path Enforcer. */
    public static boolean enforcer(Entity e) {
        return e instanceof SectVillager v && e.isAlive() && ENFORCER.equals(v.cityRole());
    }

    /** A living Enforcer or Fence (by role only). */
    public static boolean ofThePath(Entity e) {
        return enforcer(e) || e instanceof SectVillager v && e.isAlive() && FENCE.equals(v.cityRole());
    }
}
