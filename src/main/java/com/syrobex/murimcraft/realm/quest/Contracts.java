/*
 * Runs bounty contracts for realm quests. A target, either an outlaw or a beast, is rebuilt from
 * the overworld seed and the quest's cause string. When the contract is taken, its lair and clue
 * trail are placed. Stage handlers (find, prepare, hunt, collect, done) then move the quest on as
 * the player reads clues, buys a counter-element charm, fights, captures or kills, and haggles
 * over pay. Live targets are tracked through entity tags and two static maps: a body UUID cache
 * and a boss bar per identity. Event listeners turn lethal blows into surrender, shield captives
 * from non-players and settle contracts when a target dies. Sparing leaves a flag in the quest log
 * that consequences() later acts on.
 */
package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.faction.FactionMobs;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.forge.ouyezi.OuYezi;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.mission.SectMissions;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.QuestGivers;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jspecify.annotations.Nullable;

public final class Contracts {
    public static final int MAX_CLUES = 4;

    /**
     * Entity tag on every spawned contract target and on a revenge boss; the death listener and
     * onDamage act only on entities that carry it.
     */
    public static final String TAG = "murimcraft.contract_target";

    /**
     * Prefix of the entity tag that holds the target's identity; identity() strips it, and body()
     * searches for the prefix joined with the identity.
     */
    public static final String ID = "murimcraft.contract=";

    /**
     * Tag on an outlaw who surrendered: his AI is off, he picks no targets, and bind and spare
     * look for it.
     */
    public static final String YIELDED = "murimcraft.contract_yielded";

    /**
     * Prefix of a tag that ends in the capturing player's UUID string; bound() parses it back and
     * unbind() removes it.
     */
    public static final String BOUND = "murimcraft.contract_bound=";

    /**
     * Tag on gang members and the revenge boss: their deaths close no contract, and body() never
     * returns them.
     */
    public static final String GANG = "murimcraft.contract_gang";

    /**
     * Key in a charm item's custom data whose string value is the target identity the charm works
     * against.
     */
    static final String CHARM = "murimcraft_charm";

    /**
     * Horizontal distance in blocks within which a sneaking player reads the next clue.
     */
    static final double CLUE_REACH = 2.5;

    static final double CLUE_SIGHT = 32.0;

    /**
     * Radius in blocks, cast to int where used. Without a charm, prepare needs the player this
     * near the lair, and hunt needs it before it spawns the body.
     */
    static final double LAIR_NEAR = 48.0;

    /**
     * Damage multiplier for a player who carries a charm for the target: a blow of 10 becomes 12.
     */
    static final double CHARM_BONUS = 1.2;

    /**
     * Pay multiplier for bringing the target in alive: a 100 silver bounty becomes 150.
     */
    static final double ALIVE_PAY = 1.5;

    /**
     * Fraction of the silver reward paid in taels to a player who hurt the target before someone
     * else killed it: 100 silver gives 30.
     */
    static final double TAKEN_SHARE = 0.30;

    /**
     * Distance in blocks beyond which a bound captive counts as loose during collect.
     */
    static final int LEASH = 16;

    /**
     * Number of consecutive collect calls with the captive loose before he breaks free. The
     * straining warning shows at 10 / 3 = 3.
     */
    static final int LOOSE_SECONDS = 10;

    /**
     * Horizontal distance from the lair beyond which the escort is ambushed by the gang, once per
     * contract.
     */
    static final int AMBUSH_FROM = 64;

    /**
     * Days that must pass after a sparing before consequences() acts on its flag.
     */
    static final int SPARED_DAYS = 1;

    /// The debt a spared honourable outlaw calls in, in the `old_debt` pool.
    static final Identifier OLD_DEBT =
            Identifier.fromNamespaceAndPath("murimcraft", "old_debt");

    /**
     * One boss bar per target identity, held server-wide in memory. bar() creates an entry lazily
     * and clearBar() drops it with its viewers.
     */
    private static final Map<String, ServerBossEvent> BARS = new HashMap<>();

    /**
     * Cache from identity to the UUID of its live body. body() uses a hit only while that entity
     * is alive in the level asked, and otherwise falls back to a tag search.
     */
    private static final Map<String, UUID> BODIES = new HashMap<>();

    private Contracts() {
    }

    /**
     * Adds the damage, death and target-change listeners and the talk handlers. Each call adds
     * another full set, so it must run once at setup.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(Contracts::onDamage);
        ContractTalk.register();
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            // A cancelled death leaves the entity alive, so nothing is resolved.
            if (e.isCanceled()) {
                return;
            }

            Level world = e.getEntity().level();
            // Only server-side deaths of entities tagged as contract targets reach onTargetDeath.
            if (world instanceof ServerLevel level &&
                    e.getEntity().entityTags().contains(TAG)
            ) {
                onTargetDeath(level, e);
            }
        });
        // Yielded or bound men pick no new targets, and nothing may target a captive.
        NeoForge.EVENT_BUS.addListener((LivingChangeTargetEvent e) -> {
            Set<String> tags = e.getEntity().entityTags();
            LivingEntity to = e.getNewAboutToBeSetTarget();
            // A null new target passes, so yieldTo and bind can still clear a captive's target.
            // Only a real target is refused.
            if (to != null && (tags.contains(YIELDED) || bound(e.getEntity()) != null || captive(to))) {
                e.setCanceled(true);
            }
        });
    }

    /// The slot name a clue's position is stored under.
    public static String clueSlot(String slot, int i) {
        // Builds the name under which clue i is stored, e.g. "lair", 0 gives "lair.clue.0". find
        // and clueNames count clues by probing from 0 until a name is missing, so indices must run
        // without gaps.
        return slot + ".clue." + i;
    }

    /// The sects with their element, sorted by id.
    static List<Map.Entry<Identifier, ElementTable.Element>> sects(RegistryAccess access) {
        // Reads the wu_xing entry of the element table registry and yields an empty list when the
        // registry or entry is absent. Sorting by the id string gives a fixed order, so the same
        // seed sees the same list.
        return access.lookup(MurimRegistries.ELEMENT_TABLE)
                .flatMap(r -> r.get(MurimRegistries.WU_XING))
                .map(h -> h.value().sects().entrySet().stream()
                        .map(e -> Map.entry(e.getKey(), e.getValue().element()))
                        .sorted(Comparator.comparing(e -> e.getKey().toString()))
                        .toList())
                .orElse(List.of());
    }

    /**
     * The controlling cycle from the same registry entry, with a fixed five-element fallback when
     * it is missing; Outlaws.counter takes it to find the element that beats a target.
     */
    static List<ElementTable.Element> controlling(RegistryAccess access) {
        return access.lookup(MurimRegistries.ELEMENT_TABLE)
                .flatMap(r -> r.get(MurimRegistries.WU_XING))
                .map(h -> h.value().controlling())
                .orElse(List.of(ElementTable.Element.WOOD, ElementTable.Element.EARTH,
                        ElementTable.Element.WATER, ElementTable.Element.FIRE,
                        ElementTable.Element.METAL));
    }

    /// The outlaw behind an identity, seeded from the world.
    static Outlaws.Outlaw outlaw(ServerLevel level, String identity, List<String> lairs) {
        // Always seeds from the overworld, whatever level is passed, so one identity gives the
        // same outlaw in every dimension.
        long seed = level.getServer().overworld().getSeed();
        return Outlaws.outlaw(seed, identity, sects(level.registryAccess()), lairs);
    }

    /// Everything needed about one contract's target, recomputed from the seed and the
    /// quest's recorded cause.
    record Target(
            String identity,
            boolean beast,
            Component name,
            ElementTable.Element element,
            int realm,
            int gang,
            BlockPos lair,
            boolean honourable
    ) {
    }

    /**
     * Null when the template has no contract slot or the quest has no cause. Otherwise the slot
     * definition and the quest's placed lair for that slot are assumed present.
     */
    static @Nullable Target target(ServerLevel level, Quest q, QuestTemplate t) {
        String slot = t.contractSlot();
        if (slot == null || q.cause().isEmpty()) {
            return null;
        }

        QuestTemplate.Slot def = t.slots().get(slot);
        QuestPlace lair = q.place(slot);
        if (def.type() == QuestTemplate.SlotType.BEAST) {
            Outlaws.Beast b = Outlaws.beast(
                    level.getServer().overworld().getSeed(), q.cause(), def.buildings()
            );
            // A beast takes its shown name from the placed lair, a fixed realm of 3 (a charm price
            // of 18), no gang and is never honourable.
            return new Target(q.cause(), true, lair.who(), b.element(), 3, 0, lair.pos(), false);
        }

        // Outlaw fields come from the seeded outlaw; only the lair position comes from the quest.
        Outlaws.Outlaw o = outlaw(level, q.cause(), def.buildings());
        return new Target(
                q.cause(), false, o.title(), o.element(), o.realm(), o.gang(), lair.pos(), o.honourable()
        );
    }

    /// A beast's identity, built from the holding, the place and the day.
    static String beastIdentity(Holding h, long day, String where) {
        // Joins the holding key, the hex hash of the place string and the day, so the same
        // holding, place and day always give the same beast identity.
        return h.id.key() + "#beast/" + Integer.toHexString(where.hashCode()) + "@" + day;
    }

    /// Places for a freshly taken contract: the lair and the clue trail leading to it. Empty
    /// when the outlaw is no longer at large.
    static Optional<Map<String, QuestPlace>> fill(
            ServerLevel level, Holding h, String name, QuestTemplate.Slot slot, String identity
    ) {
        boolean beast = slot.type() == QuestTemplate.SlotType.BEAST;
        // Beasts skip the at-large check. An outlaw who has already fallen yields no places, and
        // the caller gets an empty result.
        if (!beast && !Outlaws.get(level.getServer()).atLarge(identity)) {
            return Optional.empty();
        }

        long seed = level.getServer().overworld().getSeed();
        // The trail is derived from seed and identity, starting at the holding's home. Its last
        // point is the lair and every earlier point becomes a clue.
        List<BlockPos> trail = Outlaws.trail(
                seed, identity, RealmQuestSource.home(level, h),
                slot.reach(), slot.clues(), level.getSeaLevel()
        );
        Map<String, QuestPlace> out = new HashMap<>();
        // The lair place is stored under the slot's own name, at the last trail point.
        out.put(name, beast
                ? Outlaws.beast(seed, identity, slot.buildings()).place(trail.getLast(), h.name)
                : outlaw(level, identity, slot.buildings()).place(trail.getLast(), h.name));
        // Each point but the last becomes clue i, with building "clue.<kind>"; find strips "clue."
        // to build the message key. A four-point trail gives clues 0 to 2 and the lair at point 3.
        for (int i = 0; i < trail.size() - 1; i++) {
            out.put(clueSlot(name, i), new QuestPlace(
                    trail.get(i), h.name, "", "", "clue." + Outlaws.clueKind(seed, identity, i, beast),
                    "", "", ""
            ));
        }

        return Optional.of(out);
    }

    /// The template's bounty plus 75 silver for every realm of the outlaw above the first.
    static QuestReward reward(ServerLevel level, QuestTemplate t, String identity, QuestReward base) {
        String slot = t.contractSlot();
        if (slot != null && t.slots().get(slot).type() == QuestTemplate.SlotType.OUTLAW) {
            int realm = outlaw(level, identity, t.slots().get(slot).buildings()).realm();
            return new QuestReward(
                    base.merit(), base.emeralds(), base.taels(), base.silver() + 75 * Math.max(0, realm - 1)
            );
        }

        return base;
    }

    /// The board's offer text for a contract.
    static Component offerDetail(ServerLevel level, QuestSpec s) {
        // Templates without a contract slot fall back to the offer's own detail text.
        QuestTemplate t = RealmQuests.template(level, s.template(), s.type());
        String slot = t.contractSlot();
        if (slot == null) {
            return s.offer().detail();
        }

        QuestPlace lair = s.places().get(slot);
        String path = s.template().getPath();
        // Measures to the placed lair, or to the spec's target when no lair has been placed.
        BlockPos to = lair == null ? s.target() : lair.pos();
        // Horizontal distance from home rounded to blocks: offsets of 300 and 400 give 500.
        int dist = (int) Math.round(Math.hypot(
                to.getX() - s.home().getX(), to.getZ() - s.home().getZ()
        ));
        if (t.slots().get(slot).type() == QuestTemplate.SlotType.BEAST) {
            Outlaws.Beast b = Outlaws.beast(
                    level.getServer().overworld().getSeed(), s.cause(), t.slots().get(slot).buildings()
            );
            // Beast offer arguments, in order: name, silver, distance, element. The translation
            // string must take them in this order.
            return Component.translatable(
                    "murimcraft.quest.t." + path + ".offer",
                    lair == null ? Component.empty() : lair.who(), s.reward().silver(), dist, element(b.element())
            );
        }

        Outlaws.Outlaw o = outlaw(level, s.cause(), t.slots().get(slot).buildings());
        // Outlaw offer arguments, in order: title, silver, distance, alive pay, crimes, realm,
        // sect.
        return Component.translatable(
                "murimcraft.quest.t." + path + ".offer",
                o.title(), s.reward().silver(), dist, (int) Math.round(s.reward().silver() * ALIVE_PAY), crimes(o),
                Component.translatable("murimcraft.contract.realm", o.realm()),
                Component.translatable("murimcraft.contract.sect",
                        Component.translatable("sect." + o.sect().getNamespace() + "." + o.sect().getPath()))
        );
    }

    static Component element(ElementTable.Element e) {
        // Lower-cased enum name under element.murimcraft, e.g. FIRE gives element.murimcraft.fire.
        return Component.translatable("element.murimcraft."
                + e.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Comma-separated translated crimes in list order, or an empty component when there are none.
     */
    static Component crimes(Outlaws.Outlaw o) {
        MutableComponent c = Component.empty();
        for (int i = 0; i < o.crimes().size(); i++) {
            if (i > 0) {
                c.append(", ");
            }

            c.append(Component.translatable("murimcraft.outlaw.crime." + o.crimes().get(i)));
        }

        return c;
    }

    /**
     * Runs when a contract is taken. Does nothing when the quest has no target.
     */
    static void accepted(ServerPlayer player, Quest q, QuestTemplate t) {
        Target tg = target(player.level(), q, t);
        if (tg == null) {
            return;
        }

        ElementTable.Element counter = Outlaws.counter(controlling(player.level().registryAccess()), tg.element());
        // Element and counter are stored as ordinal plus one, so a stored value never reads as 0,
        // the value the checks in this file treat as unset.
        Quest noted = q.withState(q.state()
                .noted("element", tg.element().ordinal() + 1)
                .noted("counter", counter.ordinal() + 1));
        QuestLog.update(player, l -> l.with(noted));
        // The terms line ends in a gold link that runs the charm command for this quest id.
        player.sendSystemMessage(Component.translatable(
                        tg.beast() ? "murimcraft.contract.terms.beast" : "murimcraft.contract.terms",
                        tg.name(), element(tg.element()), element(counter)
                ).withStyle(ChatFormatting.GRAY)
                .append(" ").append(link("murimcraft.contract.charm.link",
                        "/murim quest prepare " + q.id(), ChatFormatting.GOLD)));
    }

    /**
     * Finds clues for the chain named by the current stage's place.
     */
    static void find(ServerPlayer player, Quest q, QuestTemplate t) {
        String slot = t.stage(q.stage()).at();
        // The chain's length is counted from the clue slots placed on the quest.
        int clues = 0;
        while (q.state().places().containsKey(clueSlot(slot, clues))) {
            clues++;
        }

        if (clues == 0) {
            // No trail to follow: the finding is a formality.
            RealmQuests.progress(player, q.withDone(1), t);
            return;
        }
        // need is resized to the real clue count, so progress and finished() follow the placed
        // trail.
        if (q.need() != clues) {
            Quest sized = q.withNeed(clues);
            QuestLog.update(player, l -> l.with(sized));
            q = sized;
        }

        // The next clue is the one indexed by the done count. Reading it needs the player sneaking
        // within CLUE_REACH horizontally.
        QuestPlace clue = q.state().places().get(clueSlot(slot, q.done()));
        boolean read = clue != null && player.isShiftKeyDown()
                && !(RealmQuests.horizontal(player.blockPosition(), clue.pos()) > CLUE_REACH);
        if (read) {
            Quest next = q.withDone(q.done() + 1);
            QuestPlace lair = q.place(slot);
            // The message key comes from the clue kind, with a compass word from the clue toward
            // the lair.
            player.sendSystemMessage(Component.translatable(
                    "murimcraft.contract.clue." + clue.building().substring("clue.".length()),
                    direction(clue.pos(), lair.pos())
            ).withStyle(ChatFormatting.YELLOW));
            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8F, 0.8F);
            // The last clue hands the finished quest to RealmQuests.progress. Earlier ones save
            // and show a count such as 2 of 3.
            if (next.finished()) {
                RealmQuests.progress(player, next, t);
            } else {
                QuestLog.update(player, l -> l.with(next));
                player.sendOverlayMessage(Component.translatable(
                        "murimcraft.contract.clue.progress", next.done(), next.need()
                ));
            }
        }
    }

    /// A compass word for the direction from one position to another.
    static Component direction(BlockPos from, BlockPos to) {
        // atan2(dx, -dz) gives 0 for north (negative z) and grows clockwise, so due east is 90 and
        // due south 180. Dividing by 45 and rounding picks one of eight sectors, and floorMod
        // folds negatives: due west is -90, giving -2 and then 6, which is "west".
        double a = Math.toDegrees(Math.atan2(to.getX() - from.getX(), -(to.getZ() - from.getZ())));
        String[] dirs = {
                "north", "north_east", "east", "south_east",
                "south", "south_west", "west", "north_west"
        };
        return Component.translatable(
                "murimcraft.contract.dir." + dirs[Math.floorMod((int) Math.round(a / 45.0), 8)]
        );
    }

    /**
     * With no target the stage simply completes. A charm holder is prepared anywhere, while a
     * player without a charm must reach the lair; until then the call does nothing.
     */
    static void prepare(ServerPlayer player, Quest q, QuestTemplate t) {
        Target tg = target(player.level(), q, t);
        if (tg == null) {
            RealmQuests.progress(player, q.withDone(1), t);
            return;
        }

        boolean charm = charmed(player, tg.identity());
        if (!charm && !RealmQuests.near(player, tg.lair(), (int) LAIR_NEAR)) {
            return;
        }

        player.sendSystemMessage(Component.translatable(
                        charm ? "murimcraft.contract.prepared" : "murimcraft.contract.unprepared",
                        tg.name(), element(Outlaws.counter(controlling(player.level().registryAccess()), tg.element()))
                ).withStyle(ChatFormatting.GOLD));
        RealmQuests.progress(player, q.withDone(1), t);
    }

    /**
     * Reuses a live body found near the lair. Otherwise it spawns one only when the player is
     * within LAIR_NEAR and the lair chunk is loaded.
     */
    static void hunt(ServerPlayer player, Quest q, QuestTemplate t) {
        ServerLevel level = player.level();
        Target tg = target(level, q, t);
        if (tg == null) {
            return;
        }

        Mob body = body(level, tg.identity(), tg.lair());
        if (body == null) {
            if (!RealmQuests.near(player, tg.lair(), (int) LAIR_NEAR) || !level.isLoaded(tg.lair())) {
                return;
            }

            body = spawn(level, tg, player);
            if (body == null) {
                return;
            }

            player.sendSystemMessage(Component.translatable(
                            tg.beast() ? "murimcraft.contract.found.beast" : "murimcraft.contract.found",
                            tg.name()
                    ).withStyle(ChatFormatting.RED));
        }

        // The bar is refreshed each call, so its health and viewers follow the fight.
        bar(body, tg);

        // A free target with nothing to fight turns on a player who comes close.
        if (!body.entityTags().contains(YIELDED) && bound(body) == null
                && body.getTarget() == null && body.distanceTo(player) < 24.0F) {
            body.setTarget(player);
        }
    }

    /**
     * Two parts: keeping the escort going for a live capture, then gating the haggle on being
     * ready at home.
     */
    static void collect(ServerPlayer player, Quest q, QuestTemplate t, QuestRules rules) {
        ServerLevel level = player.level();
        // alive is set by bind and cleared by killed and breakFree.
        boolean alive = q.state().note("alive") > 0;
        if (alive) {
            Target tg = target(level, q, t);
            // The search is centred on the player, since a bound captive follows them.
            Mob b = tg == null ? null : body(level, tg.identity(), player.blockPosition());
            // Counts as loose when no body is found, when he is not bound to this player, or when
            // he is beyond LEASH.
            if (b == null || !player.getUUID().equals(bound(b)) || b.distanceTo(player) > LEASH) {
                // The loose count grows by one per call and resets once he is back in range. At
                // LOOSE_SECONDS he breaks free and collect stops.
                int loose = q.state().note("loose") + 1;
                if (loose >= LOOSE_SECONDS) {
                    breakFree(player, q, t, b);
                    return;
                }

                Quest next = q.withState(q.state().noted("loose", loose));
                QuestLog.update(player, l -> l.with(next));
                // q is replaced, so the haggle checks below see the saved notes.
                q = next;
                if (loose == LOOSE_SECONDS / 3) {
                    player.sendOverlayMessage(Component.translatable("murimcraft.contract.straining"));
                }
            } else {
                if (q.state().note("loose") > 0) {
                    Quest next = q.withState(q.state().noted("loose", 0));
                    QuestLog.update(player, l -> l.with(next));
                    q = next;
                }

                // Beyond 3 blocks he walks toward the player at speed 1.15; within 3 he stops.
                if (b.distanceTo(player) > 3.0F) {
                    b.getNavigation().moveTo(player, 1.15);
                } else {
                    b.getNavigation().stop();
                }

                // tg is non-null here, because b could only be found when tg was. The ambush note
                // makes this fire once, and only for gangs past AMBUSH_FROM.
                if (q.state().note("ambush") == 0 && tg.gang() > 0 &&
                        RealmQuests.horizontal(player.blockPosition(), tg.lair()) > AMBUSH_FROM) {
                    gang(level, player, tg.gang(), tg.name(), false);
                    Quest next = q.withState(q.state().noted("ambush", 1));
                    QuestLog.update(player, l -> l.with(next));
                    q = next;
                    player.sendSystemMessage(Component.translatable(
                                    "murimcraft.contract.gang", tg.name()
                            ).withStyle(ChatFormatting.RED));
                }
            }
        }

        boolean ready = ready(player, q, rules);
        if (!ready) {
            // Leaving the ready zone clears the haggle note, so the offer is shown again on the
            // next arrival.
            if (q.state().note("haggle") > 0) {
                Quest next = q.withState(q.state().noted("haggle", 0));
                QuestLog.update(player, l -> l.with(next));
            }

            return;
        }

        // The offer is sent once per arrival; the note also lets haggle() accept commands.
        if (q.state().note("haggle") == 0) {
            Quest next = q.withState(q.state().noted("haggle", 1));
            QuestLog.update(player, l -> l.with(next));
            offer(player, next, t);
        }
    }

    /// Whether the player is home with the head, or with the bound man close by.
    static boolean ready(ServerPlayer player, Quest q, QuestRules rules) {
        // Ready needs the player within the holding radius of home. A dead target needs a carried
        // head parcel; a live one needs his own bound captive within 10 blocks.
        if (!RealmQuests.near(player, q.home(), rules.holdingRadius())) {
            return false;
        }

        if (q.state().note("alive") == 0) {
            return QuestParcels.carried(player, q) > 0;
        }

        Mob b = body(player.level(), q.cause(), player.blockPosition());
        return b != null && player.getUUID().equals(bound(b)) && b.distanceTo(player) <= 10.0F;
    }

    static int base(Quest q) {
        int silver = q.reward().silver();
        // A live capture is paid at ALIVE_PAY: 100 silver becomes 150.
        return q.state().note("alive") > 0 ? (int) Math.round(silver * ALIVE_PAY) : silver;
    }

    /// How many pushes the employer will bear, from the player's rank with the employer and
    /// standing with the quest's faction.
    static int patience(ServerPlayer player, QuestTemplate t, Quest q) {
        // Rank is 0 when the template has no employer or the employer entry is missing.
        int rank = t.employer()
                .flatMap(e -> Employer.of(player.level().registryAccess(), e)
                        .map(v -> v.rank(EmployerStanding.get(player).of(e))))
                .orElse(0);

        // An unparsable faction or no sect faction gives 0. Revered adds 2, respected 1, any other
        // tier 0.
        int standing = Optional.ofNullable(Identifier.tryParse(q.faction()))
                .flatMap(f -> Factions.ofSect(player.level().registryAccess(), f))
                .map(f -> Standing.Tier.of(Factions.get(player).get(f)))
                .map(s -> s == Standing.Tier.REVERED ? 2 : s == Standing.Tier.RESPECTED ? 1 : 0)
                .orElse(0);

        return Haggle.patience(rank, standing);
    }

    static void offer(ServerPlayer player, Quest q, QuestTemplate t) {
        int pushes = q.state().note("pushes");
        int patience = patience(player, t, q);
        // Pay for the current number of pushes, from Haggle.pay.
        int pay = Haggle.pay(base(q), pushes);
        StringBuilder meter = new StringBuilder();
        // One square per point of patience, filled for what is left: patience 4 with 1 push shows
        // ■■■□. Pushes at or above patience leave all squares hollow.
        for (int i = 0; i < patience; i++) {
            meter.append(i < patience - pushes ? '■' : '□');
        }

        MutableComponent line = Component.translatable(
                        "murimcraft.contract.haggle.offer", pay,
                        Component.literal(meter.toString()).withStyle(ChatFormatting.GOLD)
                ).withStyle(ChatFormatting.YELLOW)
                .append(" ").append(Component.translatable("murimcraft.contract.haggle.hint")
                        .withStyle(ChatFormatting.GRAY));
        player.sendSystemMessage(line);
    }

    static Component link(String key, String command, ChatFormatting colour) {
        // Text coloured and made clickable so it runs the given command.
        return Component.translatable(key).withStyle(s -> s.withColor(colour)
                .withClickEvent(new ClickEvent.RunCommand(command)));
    }

    public enum HaggleResult {
        NOT_READY, PAID, PUSHED, SOURED
    }

    /// The haggle at the board. `push` asks for more and risks the deal; anything else takes
    /// what is offered. Returns what happened, for the command to speak.
    public static HaggleResult haggle(ServerPlayer player, int id, boolean push) {
        // A missing quest returns NOT_READY with no message; the not-ready message is only for a
        // quest that exists.
        Quest q = QuestLog.get(player).quest(id).orElse(null);
        if (q == null) {
            return HaggleResult.NOT_READY;
        }

        QuestTemplate t = RealmQuests.template(player.level(), q);
        // Needs the collect stage, an offer already shown (the haggle note) and the ready check
        // under the quest faction's rules.
        if (t.stage(q.stage()).goal() != QuestGoal.COLLECT
                || q.state().note("haggle") == 0
                || !ready(player, q, QuestRules.of(q.faction()))) {
            player.sendSystemMessage(Component.translatable("murimcraft.contract.haggle.not_ready")
                    .withStyle(ChatFormatting.GRAY));
            return HaggleResult.NOT_READY;
        }

        int base = base(q);
        int pushes = q.state().note("pushes");
        if (!push) {
            // Accepting pays the offer at the current push count and finishes the quest.
            settle(player, q, t, Haggle.pay(base, pushes), false);
            return HaggleResult.PAID;
        }

        int n = pushes + 1;
        // The salt mixes the player UUID's low bits, the quest id shifted 32 bits (the shift binds
        // tighter than the xor) and the cause hash. The same player, quest and push number always
        // give the same souring result.
        long salt = player.getUUID().getLeastSignificantBits()
                ^ ((long) q.id()) << 32 ^ q.cause().hashCode();
        if (Haggle.sours(n, patience(player, t, q), salt)) {
            player.sendSystemMessage(Component.translatable("murimcraft.contract.haggle.soured")
                    .withStyle(ChatFormatting.RED));
            // A soured deal still settles at once, at Haggle.soured pay, with the soured note set.
            settle(player, q, t, Haggle.soured(base), true);
            return HaggleResult.SOURED;
        }

        // A surviving push saves the new count and shows the higher offer.
        Quest next = q.withState(q.state().noted("pushes", n));
        QuestLog.update(player, l -> l.with(next));
        player.sendSystemMessage(Component.translatable("murimcraft.contract.haggle.pushed")
                .withStyle(ChatFormatting.GRAY));
        offer(player, next, t);
        return HaggleResult.PUSHED;
    }

    /// Take the deal: hand over the captive or the head, pay out and finish.
    private static void settle(ServerPlayer player, Quest q, QuestTemplate t, int silver, boolean soured) {
        // A captive is removed from the cache before discard, so no lookup returns the removed
        // entity; otherwise the head parcel is taken from the player.
        if (q.state().note("alive") > 0) {
            Mob b = body(player.level(), q.cause(), player.blockPosition());
            if (b != null) {
                forget(b);
                b.discard();
            }
        } else {
            QuestParcels.take(player, q);
        }

        QuestReward r = q.reward();
        // Only silver is replaced by the agreed pay; merit, emeralds and taels keep their values.
        Quest paid = q.withReward(
                new QuestReward(r.merit(), r.emeralds(), r.taels(), silver)
        ).withState(q.state().noted("soured", soured ? 1 : 0));
        QuestLog.update(player, l -> l.with(paid));
        // Setting done to need completes the collect stage through the normal progress path.
        RealmQuests.progress(player, paid.withDone(paid.need()), t);
    }

    /**
     * Runs when a contract completes; does nothing without a target.
     */
    static void done(ServerPlayer player, Quest q, QuestTemplate t) {
        Target tg = target(player.level(), q, t);
        if (tg == null) {
            return;
        }

        MinecraftServer server = player.level().getServer();
        // Only outlaws fall from the wanted list, on the day index (time / 24000); beasts are not
        // marked.
        if (!tg.beast()) {
            Outlaws.get(server).fall(tg.identity(),
                    RealmQuests.now(player) / 24000L);
        }

        takeCharms(player, tg.identity());
        RealmLedger ledger = RealmLedger.get(server);
        // The first holding whose x and z match the quest's home gains reassured(3) and a ledger
        // line; the ledger is marked dirty so the change is saved.
        for (Holding h : ledger.holdings()) {
            if (h.x == q.home().getX() && h.z == q.home().getZ()) {
                h.reassured(3);
                ledger.note(player.getGameProfile().name()
                        + (q.state().note("alive") > 0 ? " brought in " : " put an end to ")
                        + tg.name().getString() + " for " + h.name + ".");
                ledger.setDirty();
                break;
            }
        }

        clearBar(tg.identity());
    }

    /**
     * When a quest ends, a captive bound to this player is set loose with AI back on. The body
     * must be found near the player.
     */
    static void ended(ServerPlayer player, Quest q) {
        if (q.cause().isEmpty()) {
            return;
        }

        Mob b = body(player.level(), q.cause(), player.blockPosition());
        if (b != null && player.getUUID().equals(bound(b))) {
            unbind(b);
        }
    }

    static void hide(ServerPlayer player, Quest q, QuestTemplate t) {
        if (q.cause().isEmpty() || t.contractSlot() == null) {
            return;
        }

        // If another online player holds a contract on the same identity, the body and bar stay
        // for them.
        for (ServerPlayer other : player.level().getServer().getPlayerList().getPlayers()) {
            if (other != player && contract(other, q.cause()) != null) {
                return;
            }
        }

        // Look for the body near the lair first, then near the player.
        ServerLevel level = player.level().getServer().overworld();
        Target tg = target(level, q, t);
        Mob b = body(level, q.cause(), tg != null ? tg.lair() : player.blockPosition());
        if (b == null) {
            b = body(level, q.cause(), player.blockPosition());
        }

        // A body bound to a different player is kept; a free one or one bound to this player is
        // removed.
        if (b != null && (bound(b) == null || player.getUUID().equals(bound(b)))) {
            forget(b);
            b.discard();
        }

        clearBar(q.cause());
    }

    static @Nullable Quest contract(ServerPlayer player, String identity) {
        // Returns the first active quest with this cause whose template has a contract slot.
        for (Quest q : QuestLog.get(player).active()) {
            if (q.cause().equals(identity)
                    && RealmQuests.template(player.level(), q).contractSlot() != null) {
                return q;
            }
        }

        return null;
    }

    static int stageIndex(QuestTemplate t, QuestGoal goal) {
        // Index of the first stage with this goal, or -1 when none has it.
        for (int i = 0; i < t.stages().size(); i++) {
            if (t.stage(i).goal() == goal) {
                return i;
            }
        }

        return -1;
    }

    /// Yielded, or bound to a rider.
    static boolean captive(Entity e) {
        return e.entityTags().contains(YIELDED) || bound(e) != null;
    }

    //region Combat

    private static void onDamage(LivingIncomingDamageEvent e) {
        // Listener for incoming damage; the order of its checks sets who may hurt a captive and
        // when a blow turns into surrender.
        LivingEntity victim = e.getEntity();

        // Only players may hurt a captive.
        Entity by = e.getSource().getEntity();
        // Damage with no source entity still lands on a captive; any non-player attacker is
        // refused.
        if (by != null && !(by instanceof Player) && captive(victim)) {
            e.setCanceled(true);
            return;
        }

        // The rest applies only to tagged targets hit with a server player as the source entity.
        if (!victim.entityTags().contains(TAG)
                || !(e.getSource().getEntity() instanceof ServerPlayer p)) {
            return;
        }

        String identity = identity(victim);
        if (identity == null) {
            return;
        }

        Quest q = contract(p, identity);
        // hurt is set once, on the first blow, and later earns the share in taken().
        if (q != null && q.state().note("hurt") == 0) {
            Quest next = q.withState(q.state().noted("hurt", 1));
            QuestLog.update(p, l -> l.with(next));
        }

        float amount = e.getAmount();
        // The charm multiplier is applied before the yield check, so it can trigger surrender
        // sooner. At 10 health a blow of 8 becomes 9.6, leaving 0.4 < 1, and he yields.
        if (charmed(p, identity)) {
            amount *= (float) CHARM_BONUS;
        }

        // A blow that would drop an outlaw makes him yield instead.
        boolean outlaw = !victim.entityTags().contains(GANG)
                && Outlaws.slotOf(identity) >= 0;
        // Only the attacker's own contract earns a surrender; a player without one deals full
        // damage.
        if (outlaw && q != null
                && victim.getHealth() - amount < 1.0F
                && !victim.entityTags().contains(YIELDED)
                && bound(victim) == null) {
            e.setCanceled(true);
            yieldTo(p, (Mob) victim, q);
            return;
        }

        // The possibly scaled amount is written back for the blow to land.
        e.setAmount(amount);
    }

    static void yieldTo(ServerPlayer p, Mob outlaw, Quest q) {
        // Left at 1 health with AI off, so he stands still until bound, spared or hit again.
        outlaw.setHealth(1.0F);
        outlaw.addTag(YIELDED);
        outlaw.setTarget(null);
        outlaw.getNavigation().stop();
        outlaw.setNoAi(true);
        p.sendSystemMessage(Component.translatable(
                        "murimcraft.contract.yields",
                        outlaw.getCustomName() == null ? outlaw.getName() : outlaw.getCustomName()
                ).withStyle(ChatFormatting.GOLD)
                .append(" ").append(Component.translatable("murimcraft.contract.yields.hint")
                        .withStyle(ChatFormatting.GRAY)));
    }

    /// Bind a yielded outlaw to the player and move the contract on to bringing him in.
    public static boolean bind(ServerPlayer player, int id) {
        Quest q = QuestLog.get(player).quest(id).orElse(null);
        if (q == null || q.cause().isEmpty()) {
            return false;
        }

        Mob b = body(player.level(), q.cause(), player.blockPosition());
        if (b == null || !b.entityTags().contains(YIELDED) || b.distanceTo(player) > 6.0F) {
            player.sendSystemMessage(Component.translatable("murimcraft.contract.bind.none")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }

        QuestTemplate t = RealmQuests.template(player.level(), q);
        // The yielded tag is swapped for this player's bound tag. AI is switched back on so
        // collect can steer him along.
        b.removeTag(YIELDED);
        b.addTag(BOUND + player.getUUID());
        b.setNoAi(false);
        b.setTarget(null);
        clearBar(q.cause());
        player.sendSystemMessage(Component.translatable(
                        "murimcraft.contract.bound",
                        b.getCustomName() == null ? b.getName() : b.getCustomName()
                ).withStyle(ChatFormatting.GOLD));

        // With no collect stage the quest completes at once; otherwise it jumps straight to
        // collect with alive set.
        int collect = stageIndex(t, QuestGoal.COLLECT);
        Quest alive = q.withState(q.state().noted("alive", 1));
        if (collect < 0) {
            RealmQuests.progress(player, alive.withDone(alive.need()), t);
            return true;
        }

        Quest moved = alive.advanced(collect);
        QuestLog.update(player, l -> l.with(moved));
        player.sendSystemMessage(Component.translatable(
                        "murimcraft.quest.next", QuestText.title(moved), QuestText.stage(moved, t)
                ).withStyle(ChatFormatting.YELLOW));
        return true;
    }

    /// Let a yielded or bound outlaw go: he falls from the wanted list, the mercy is flagged
    /// and the contract ends as spared.
    public static boolean spare(ServerPlayer player, int id) {
        Quest q = QuestLog.get(player).quest(id).orElse(null);
        if (q == null || q.cause().isEmpty()) {
            return false;
        }

        Mob b = body(player.level(), q.cause(), player.blockPosition());
        boolean mine = b != null
                && (b.entityTags().contains(YIELDED) || player.getUUID().equals(bound(b)))
                && b.distanceTo(player) <= 8.0F;
        if (!mine) {
            player.sendSystemMessage(Component.translatable("murimcraft.contract.bind.none")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }

        long day = RealmQuests.now(player) / 24000L;
        // The outlaw falls from the wanted list just as on a kill, so fill will not place him
        // again.
        Outlaws.get(player.level().getServer()).fall(q.cause(), day);
        player.sendSystemMessage(Component.translatable(
                        "murimcraft.contract.spared",
                        b.getCustomName() == null ? b.getName() : b.getCustomName()
                ).withStyle(ChatFormatting.AQUA));
        forget(b);
        b.discard();
        clearBar(q.cause());
        // The flag "spared:<identity>" carries the day and is read later by consequences().
        String flag = "spared:" + q.cause();
        QuestLog.update(player, l -> l.flagged(flag, day));

        RealmQuests.end(player, q, RealmQuests.Outcome.SPARED);
        return true;
    }

    /**
     * Frees the captive, turns him on the player who lost him, clears the capture notes and sends
     * the quest back to the hunt.
     */
    private static void breakFree(ServerPlayer player, Quest q, QuestTemplate t, @Nullable Mob b) {
        if (b != null) {
            unbind(b);
            // He turns on the player who lost him.
            b.setTarget(player);
        }

        // Back to the hunt stage.
        int hunt = stageIndex(t, QuestGoal.KILL_NAMED);
        // Falls back to stage 0 when the template has no KILL_NAMED stage.
        Quest back = q.withState(q.state().noted("alive", 0).noted("loose", 0).noted("haggle", 0))
                .advanced(Math.max(0, hunt));
        QuestLog.update(player, l -> l.with(back));
        player.sendSystemMessage(Component.translatable(
                "murimcraft.contract.broke_free",
                target(player.level(), q, t) instanceof Target tg ? tg.name() : Component.empty()
        ).withStyle(ChatFormatting.RED));
    }

    private static void unbind(Mob b) {
        // Iterates a copy of the tags, because tags are removed inside the loop.
        for (String tag : List.copyOf(b.entityTags())) {
            if (tag.startsWith(BOUND)) {
                b.removeTag(tag);
            }
        }

        b.removeTag(YIELDED);
        b.setNoAi(false);
    }

    /// The player a bound man follows, read from his tags.
    static @Nullable UUID bound(Entity e) {
        // Uses the first bound tag found; a malformed UUID gives null rather than going on to
        // later tags.
        for (String tag : e.entityTags()) {
            if (tag.startsWith(BOUND)) {
                try {
                    return UUID.fromString(tag.substring(BOUND.length()));
                } catch (IllegalArgumentException ignored) {
                    return null;
                }
            }
        }

        return null;
    }

    //endregion

    //region Living targets

    static @Nullable String identity(Entity e) {
        // The text after the first identity-prefixed tag, or null when none is present.
        for (String tag : e.entityTags()) {
            if (tag.startsWith(ID)) {
                return tag.substring(ID.length());
            }
        }

        return null;
    }

    /**
     * Death handling for a contract target: the cache and bar are cleared for any tagged death,
     * gang members included.
     */
    private static void onTargetDeath(ServerLevel level, LivingDeathEvent e) {
        LivingEntity dead = e.getEntity();
        String identity = identity(dead);
        if (identity == null) {
            return;
        }

        forget(dead);
        clearBar(identity);

        // Gang members close no contract.
        if (dead.entityTags().contains(GANG)) {
            return;
        }

        // Day index from the level's game time; the outlaw falls even when no player holds his
        // contract.
        long day = level.getGameTime() / 24000L;
        Outlaws.get(level.getServer()).fall(identity, day);

        ServerPlayer killer = e.getSource().getEntity() instanceof ServerPlayer p ? p : null;
        // Walks a snapshot of the player list. Only the killer gets killed(); every other holder
        // of the contract gets taken(), so a death with no player killer fails them all.
        for (ServerPlayer p : List.copyOf(level.getServer().getPlayerList().getPlayers())) {
            Quest q = contract(p, identity);
            if (q == null) {
                continue;
            }

            QuestTemplate t = RealmQuests.template(level, q);
            if (p == killer) {
                killed(p, q, t);
            } else {
                taken(p, q);
            }
        }
    }

    private static void killed(ServerPlayer p, Quest q, QuestTemplate t) {
        // Marks the target dead for the collect stage.
        int collect = stageIndex(t, QuestGoal.COLLECT);
        Quest dead = q.withState(q.state().noted("alive", 0));
        // When collect lies ahead of the current stage, the quest jumps there and the head parcel
        // is given.
        if (collect >= 0 && collect > q.stage()) {
            // Skip ahead to bringing the head in, and hand the head over.
            Quest moved = dead.advanced(collect);
            QuestLog.update(p, l -> l.with(moved));
            SectMissions.giveBesideHand(p, QuestParcels.make(p, moved, 1));
            p.sendSystemMessage(Component.translatable(
                            "murimcraft.quest.next", QuestText.title(moved), QuestText.stage(moved, t)
                    ).withStyle(ChatFormatting.YELLOW));
            return;
        }

        // A template with no collect stage completes on the kill.
        if (collect < 0) {
            RealmQuests.progress(p, dead.withDone(dead.need()), t);
        }
    }

    /// Someone else killed the target: a share for having hurt him, then the contract fails.
    private static void taken(ServerPlayer p, Quest q) {
        // The share goes only to players who landed a blow. It is paid in tael stacks of at most
        // 64: 250 silver gives 75, as 64 and 11.
        if (q.state().note("hurt") > 0) {
            int share = (int) Math.round(q.reward().silver() * TAKEN_SHARE);
            for (int left = share; left > 0; left -= 64) {
                SectMissions.giveBesideHand(p, new ItemStack(MurimItems.TAEL.get(), Math.min(64, left)));
            }

            if (share > 0) {
                p.sendSystemMessage(
                        Component.translatable("murimcraft.contract.share", share).withStyle(ChatFormatting.GOLD)
                );
            }
        }

        // The contract always fails as taken, share or not.
        RealmQuests.fail(p, q, QuestFailure.TARGET_TAKEN);
    }

    /// Find a live contract body: cached by identity, else searched by tag near a position.
    static @Nullable Mob body(ServerLevel level, String identity, BlockPos near) {
        // A cache hit counts only while the entity is alive in this level.
        UUID known = BODIES.get(identity);
        if (known != null && level.getEntity(known) instanceof Mob m && m.isAlive()) {
            return m;
        }

        String tag = ID + identity;
        // Searches a box 128 blocks out from near, skipping gang members. The revenge boss carries
        // GANG, so it is never found here.
        Mob found = level.getEntitiesOfClass(Mob.class, new AABB(near).inflate(128.0),
                        m -> m.isAlive() && m.entityTags().contains(tag)
                                && !m.entityTags().contains(GANG)).stream().findFirst()
                .orElse(null);
        if (found != null) {
            BODIES.put(identity, found.getUUID());
        }

        return found;
    }

    private static void forget(Entity e) {
        String id = identity(e);
        // Removes the entry only when it points at this entity, so a newer body's entry stays.
        if (id != null && e.getUUID().equals(BODIES.get(id))) {
            BODIES.remove(id);
        }
    }

    //endregion

    //region Spawning

    /// Stand the target up at the lair, cultivated to the outlaw's realm.
    static @Nullable Mob spawn(ServerLevel level, Target tg, ServerPlayer player) {
        // Spawns on the top non-leaf motion-blocking surface above the lair.
        BlockPos lair = tg.lair();
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lair.getX(), lair.getZ());
        // A beast is a ravager; an outlaw is a green forest bandit.
        Mob m = (Mob) (tg.beast()
                ? EntityTypes.RAVAGER : FactionMobs.GREEN_FOREST_BANDIT.get())
                .create(level, EntitySpawnReason.EVENT);
        if (m == null) {
            return null;
        }

        // Facing the rider.
        float yaw = (float) Math.toDegrees(Math.atan2(
                player.getZ() - lair.getZ(), player.getX() - lair.getX()
        )) - 90.0F;
        m.snapTo(lair.getX() + 0.5, y, lair.getZ() + 0.5, yaw, 0.0F);
        m.finalizeSpawn(level, level.getCurrentDifficultyAt(lair), EntitySpawnReason.EVENT, null);

        AttributeInstance max = m.getAttribute(Attributes.MAX_HEALTH);
        if (tg.beast()) {
            // A beast has no realm: fixed health, damage, knockback resistance and size.
            if (max != null) {
                max.setBaseValue(200.0);
            }

            AttributeInstance dmg = m.getAttribute(Attributes.ATTACK_DAMAGE);
            if (dmg != null) {
                dmg.setBaseValue(9.0);
            }

            AttributeInstance kb = m.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
            if (kb != null) {
                kb.setBaseValue(1.0);
            }

            AttributeInstance scale = m.getAttribute(Attributes.SCALE);
            if (scale != null) {
                scale.setBaseValue(1.35);
            }
        } else {
            if (max != null) {
                // An outlaw's base health is multiplied by 2.5 (20 becomes 50) before cultivation
                // applies his realm.
                max.setBaseValue(max.getBaseValue() * 2.5);
            }

            MobCultivation.apply(m, new MobRealm(tg.realm(), true));
        }

        // Set after the attribute changes, so the raised maximum starts full.
        m.setHealth(m.getMaxHealth());
        m.setCustomName(tg.name());
        m.setCustomNameVisible(true);
        // Persistent so the target does not despawn while the contract runs.
        m.setPersistenceRequired();
        m.addTag(TAG);
        m.addTag(ID + tg.identity());
        // The cache and gang are set up only once the entity is really in the world.
        if (!level.addFreshEntity(m)) {
            return null;
        }

        BODIES.put(tg.identity(), m.getUUID());
        // Only outlaws with a gang get one, placed around the lair.
        if (!tg.beast() && tg.gang() > 0) {
            gang(level, player, tg.gang(), tg.name(), true, lair);
        }

        Murimcraft.LOGGER.debug("Contract target {} stood up at {}", tg.identity(), lair);
        return m;
    }

    /// Spawn a gang of `n`: around the lair on arrival, or in a line ahead of the player for
    /// an ambush.
    private static void gang(
            ServerLevel level, ServerPlayer player, int n, Component boss, boolean atLair
    ) {
        // Centres on the player; the ambush path ignores the centre and places ahead of the
        // player's facing.
        gang(level, player, n, boss, atLair, player.blockPosition());
    }

    /// `at` is the centre of a gang placed at the lair. Returns how many were placed.
    static int gang(
            ServerLevel level, ServerPlayer player, int n, Component boss, boolean atLair, BlockPos at
    ) {
        // The forward unit vector from the player's yaw is (-sin, cos).
        double rad = Math.toRadians(player.getYRot());
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        int placed = 0;
        for (int i = 0; i < n; i++) {
            // Sideways offset centred on the line, 2.5 apart: three men sit at -2.5, 0 and 2.5.
            double side = (i - (n - 1) / 2.0) * 2.5;
            int x;
            int z;
            if (atLair) {
                // In a ring around the lair.
                double a = i * 2.1;
                x = at.getX() + (int) Math.round(Math.cos(a) * 4.0);
                z = at.getZ() + (int) Math.round(Math.sin(a) * 4.0);
            } else {
                // The line stands 14 blocks ahead, spread sideways along the perpendicular (-fz,
                // fx).
                x = (int) Math.floor(player.getX() + fx * 14.0 - fz * side);
                z = (int) Math.floor(player.getZ() + fz * 14.0 + fx * side);
            }

            // Skip unloaded ground.
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) {
                continue;
            }

            Mob m = (Mob) FactionMobs.GREEN_FOREST_BANDIT.get()
                    .create(level, EntitySpawnReason.EVENT);
            if (m == null) {
                continue;
            }

            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Members face back toward the player.
            m.snapTo(x + 0.5, y, z + 0.5, player.getYRot() + 180.0F, 0.0F);
            m.finalizeSpawn(level, level.getCurrentDifficultyAt(m.blockPosition()),
                    EntitySpawnReason.EVENT, null);
            m.setCustomName(Component.translatable("murimcraft.contract.gang.member", boss));
            m.addTag(GANG);
            // Ambushers attack at once; the lair gang waits.
            if (!atLair) {
                m.setTarget(player);
            }

            if (level.addFreshEntity(m)) {
                placed++;
            }
        }

        return placed;
    }

    //endregion

    //region The boss bar

    private static void bar(Mob body, Target tg) {
        // The UUID is name-based on the identity, so the same target always gets the same bar id.
        // White is for beasts and red for outlaws.
        ServerBossEvent bar = BARS.computeIfAbsent(tg.identity(), k -> {
            ServerBossEvent b = new ServerBossEvent(
                    UUID.nameUUIDFromBytes(k.getBytes(StandardCharsets.UTF_8)),
                    tg.name(),
                    tg.beast() ? BossEvent.BossBarColor.WHITE : BossEvent.BossBarColor.RED,
                    BossEvent.BossBarOverlay.NOTCHED_10
            );
            return b;
        });
        // Progress is the health fraction clamped to 0 to 1.
        bar.setProgress(Math.clamp(body.getHealth() / body.getMaxHealth(), 0.0F, 1.0F));
        for (ServerPlayer p : List.copyOf(bar.getPlayers())) {
            // Drops viewers who have left, changed level or moved beyond 48 blocks.
            if (p.isRemoved() || p.level() != body.level() || p.distanceTo(body) > 48.0) {
                bar.removePlayer(p);
            }
        }

        // Adds every player within 48 blocks in the body's level.
        for (ServerPlayer p : ((ServerLevel) body.level()).players()) {
            if (p.distanceTo(body) <= 48.0) {
                bar.addPlayer(p);
            }
        }
    }

    private static void clearBar(String identity) {
        // Removes the bar and detaches every viewer; nothing happens when no bar exists.
        ServerBossEvent bar = BARS.remove(identity);
        if (bar != null) {
            bar.removeAllPlayers();
        }
    }

    //endregion

    //region Charms

    static boolean isCharm(ItemStack s, String identity) {
        // A charm is any item whose custom data names this identity under CHARM.
        CustomData d = s.get(DataComponents.CUSTOM_DATA);
        return d != null && identity.equals(d.copyTag().getStringOr(CHARM, ""));
    }

    public static boolean charmed(ServerPlayer player, String identity) {
        Inventory inv = player.getInventory();
        // Scans every slot of the inventory container.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isCharm(inv.getItem(i), identity)) {
                return true;
            }
        }

        return false;
    }

    /// Charms for a target are used up once its contract is done.
    private static void takeCharms(ServerPlayer player, String identity) {
        // Clears whole stacks of matching charms.
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isCharm(inv.getItem(i), identity)) {
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
    }

    //endregion

    //region Commands

    /// A charm's price, rising with the target's realm.
    static int charmPrice(Target tg) {
        // Price 6 plus 4 per realm: realm 3 costs 18.
        return 6 + 4 * tg.realm();
    }

    public static boolean prepare(ServerPlayer player, int id) {
        return prepare(player, id, true);
    }

    /// The same sale without needing a board nearby.
    static boolean buyCharm(ServerPlayer player, int id) {
        return prepare(player, id, false);
    }

    /**
     * Checks run in order: a target exists, a board is near when needed, no charm is held yet,
     * then payment. Each failure sends its own message and returns false.
     */
    private static boolean prepare(ServerPlayer player, int id, boolean atBoard) {
        Quest q = QuestLog.get(player).quest(id).orElse(null);
        QuestTemplate t = q == null ? null : RealmQuests.template(player.level(), q);
        Target tg = q == null ? null : target(player.level(), q, t);
        if (tg == null) {
            player.sendSystemMessage(Component.translatable("murimcraft.quest.no_such"));
            return false;
        }

        if (atBoard && QuestCommand.nearestBoard(player) == null) {
            player.sendSystemMessage(Component.translatable("murimcraft.contract.charm.board")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }

        if (charmed(player, tg.identity())) {
            player.sendSystemMessage(Component.translatable("murimcraft.contract.charm.have")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }

        int price = charmPrice(tg);
        if (!OuYezi.pay(player, price)) {
            player.sendSystemMessage(Component.translatable("murimcraft.board.commission.purse", price)
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }

        Component counter = element(Outlaws.counter(controlling(player.level().registryAccess()), tg.element()));
        // The charm is glinting paper carrying the identity in custom data and named for the
        // counter element and target.
        ItemStack charm = new ItemStack(Items.PAPER);
        CompoundTag tag = new CompoundTag();
        tag.putString(CHARM, tg.identity());
        charm.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        charm.set(DataComponents.CUSTOM_NAME,
                Component.translatable("murimcraft.contract.charm.name", counter, tg.name()));
        charm.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        SectMissions.giveBesideHand(player, charm);
        player.sendSystemMessage(Component.translatable(
                "murimcraft.contract.charm.bought", counter, price
        ).withStyle(ChatFormatting.GOLD));
        return true;
    }

    //endregion

    //region Consequences

    /// What follows a spared outlaw a day later. An honourable one calls in an old debt through
    /// a nearby quest giver; another may, away from any giver, come back for revenge with his
    /// gang. Handles at most one flag per call.
    static void consequences(ServerPlayer player) {
        // Acts only in the overworld and only when the log has flags.
        QuestLog log = QuestLog.get(player);
        if (log.flags().isEmpty() || player.level().dimension() != Level.OVERWORLD) {
            return;
        }

        long day = RealmQuests.now(player) / 24000L;
        for (var f : log.flags().entrySet()) {
            // Only spared flags at least SPARED_DAYS old qualify: spared on day 5, acted on from
            // day 6.
            if (!f.getKey().startsWith("spared:")
                    || day < f.getValue() + SPARED_DAYS) {
                continue;
            }

            String identity = f.getKey().substring("spared:".length());
            ServerLevel level = player.level();
            // The outlaw is rebuilt with an empty lair list, which is enough for title, realm,
            // gang and honour.
            Outlaws.Outlaw o = outlaw(level, identity, List.of());
            // Looks for a quest giver within 160 blocks.
            Holding near = Rumours.giverNear(level, player.blockPosition(), 160);
            if (o.honourable()) {
                if (near == null) {
                    // No giver nearby: keep the flag for later.
                    continue;
                }

                String giver = QuestGivers.identity(near);
                if (giver == null) {
                    continue;
                }

                // An honourable outlaw's debt comes as an old_debt lead through that giver's
                // holding.
                Rumours.lead(player, OLD_DEBT, giver, near.name, RealmQuestSource.home(level, near), -1);
            } else {
                // Revenge comes only away from any giver, with a 20% chance per call; otherwise
                // the flag waits.
                if (near != null || player.getRandom().nextFloat() > 0.20F) {
                    continue;
                }

                // Revenge: the outlaw, a realm stronger, and his gang, ahead of the player.
                Mob boss = (Mob) FactionMobs.GREEN_FOREST_BANDIT.get()
                        .create(level, EntitySpawnReason.EVENT);
                if (boss == null) {
                    continue;
                }

                double rad = Math.toRadians(player.getYRot());
                // The boss stands 16 blocks ahead of the player's facing, if that chunk is loaded.
                int x = (int) Math.floor(player.getX() - Math.sin(rad) * 16.0);
                int z = (int) Math.floor(player.getZ() + Math.cos(rad) * 16.0);
                if (!level.hasChunkAt(new BlockPos(x, 0, z))) {
                    continue;
                }

                boss.snapTo(x + 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z),
                        z + 0.5, player.getYRot() + 180.0F, 0.0F);
                boss.finalizeSpawn(level, level.getCurrentDifficultyAt(boss.blockPosition()),
                        EntitySpawnReason.EVENT, null);
                // One realm above the outlaw he was.
                MobCultivation.apply(boss, new MobRealm(o.realm() + 1, true));
                boss.setCustomName(o.title());
                boss.setCustomNameVisible(true);
                boss.addTag(TAG);
                // GANG keeps this boss's death from closing contracts or marking a fall again; the
                // identity tag lets listeners recognise him.
                boss.addTag(GANG);
                boss.addTag(ID + identity);
                boss.setTarget(player);
                level.addFreshEntity(boss);
                gang(level, player, o.gang(), o.title(), false, player.blockPosition());
                player.sendSystemMessage(Component.translatable(
                                "murimcraft.contract.revenge", o.title()
                        ).withStyle(ChatFormatting.RED));
            }

            // Only the flag acted on is removed, and the method returns, so one flag is handled
            // per call.
            String flag = f.getKey();
            QuestLog.update(player, l -> l.unflagged(flag));
            return;
        }
    }

    //endregion

    //region Test access

    public static @Nullable Mob bodyForTest(ServerLevel level, String identity, BlockPos near) {
        // Exposes the body lookup, cache included.
        return body(level, identity, near);
    }

    public static void stageForCapture(ServerPlayer player, int id, QuestGoal goal) {
        // Jumps the quest to the first stage with the goal; nothing happens when no stage has it.
        QuestLog.get(player).quest(id).ifPresent(q -> {
            int i = stageIndex(RealmQuests.template(player.level(), q), goal);
            if (i >= 0) {
                QuestLog.update(player, l -> l.with(q.advanced(i)));
            }
        });
    }

    /**
     * Forces surrender without damage when the player holds a contract on this outlaw's identity.
     */
    public static boolean yieldForCapture(ServerPlayer player, Mob outlaw) {
        String identity = identity(outlaw);
        Quest q = identity == null ? null : contract(player, identity);
        if (q == null) {
            return false;
        }

        yieldTo(player, outlaw, q);
        return true;
    }

    public static void clearForTest() {
        // Resets both static maps and detaches bar viewers first, so no client keeps a stale bar.
        BODIES.clear();
        for (ServerBossEvent b : BARS.values()) {
            b.removeAllPlayers();
        }

        BARS.clear();
    }

    public static Map<String, Integer> notesForTest(Quest q) {
        // The quest's note map as the quest state holds it.
        return q.state().notes();
    }

    //endregion

    //region Shared

    /// The names of all clue slots placed on a chain, in order.
    static List<String> clueNames(Quest q, String slot) {
        // Collects clue names from index 0 until the first missing one.
        List<String> out = new ArrayList<>();
        for (int i = 0; q.state().places().containsKey(clueSlot(slot, i)); i++) {
            out.add(clueSlot(slot, i));
        }
        return out;
    }

    //endregion
}
