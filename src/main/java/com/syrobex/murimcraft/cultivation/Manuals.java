/*
 * Resolves a read manual to an art and teaches that art's reachable techniques, with chat
 * feedback. onRead takes the manual id as an art id, or maps it through index.entryArt, then marks
 * the event handled and calls study. promoted runs the same study with master set, once for each
 * collected art of the player's own sect. study works out membership and fit, threads one
 * Cultivation through ArtManuals.teach for each technique, then writes the cultivation and, when
 * needed, the art loadout back before sending messages.
 */
package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.data.ArtManual;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.hidden.HiddenSects;
import com.syrobex.murimcraft.hierarchy.SectLeaving;
import com.syrobex.murimcraft.item.ReadManualEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.common.NeoForge;

/** Reading art manuals: teaches an art's learnable techniques. */
public final class Manuals {

    private Manuals() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(Manuals::onRead);
    }

    /**
     * Learn {@code id} and, if it has a technique, put it into the first free slot left to
     * right (never overwriting). No messaging.
     */
    public static Cultivation learn(Cultivation c, Identifier id, Tiered<Technique> t) {
        Cultivation next = c.learn(id);
        // A null technique is only learned, not slotted, and an id already in a slot is never
        // slotted twice.
        if (t == null || next.slots().containsValue(id)) return next;
        // Six technique slots.
        for (int i = 0; i < 6; i++) {
            // Takes the lowest free index, so with slots 0, 1 and 3 taken the id goes to 2; with
            // all six taken it stays learned but unslotted.
            if (!next.slots().containsKey(i)) return next.withSlot(i, id);
        }
        return next;
    }

    public static boolean unlocked(Cultivation c, Technique t) {
        // Compares only the realm, so realm 2 against a requirement of 3 stays locked.
        return c.realm() >= t.requirement().realm();
    }

    static void onRead(ReadManualEvent e) {
        ServerPlayer p = e.player();
        ArtManuals.Index index = ArtManuals.index(p);
        Identifier artId = e.manual();
        if (!index.arts().containsKey(artId)) {
            artId = index.entryArt(e.manual()).orElse(null);
        }
        if (artId == null) return;
        // Checked after resolution so that manuals no art claims never touch the event's handled
        // state.
        if (e.handled()) return;
        e.handle(false);
        study(p, index, artId, false);
    }

    /** On promotion, studies the collected arts of the player's own sect again. */
    public static void promoted(ServerPlayer p) {
        ArtManuals.Index index = ArtManuals.index(p);
        Optional<Identifier> sect = MurimAttachments.get(p).sect();
        if (sect.isEmpty()) return;
        for (Identifier art : MurimAttachments.arts(p).arts()) {
            ArtManual a = index.arts().get(art);
            // Arts missing from the index, or belonging to another school, are skipped.
            if (a != null && a.school().equals(sect.get())) study(p, index, art, true);
        }
    }

    /** The reading path: fit, learnables, messages ({@link #promoted} uses it too). */
    private static void study(ServerPlayer p, ArtManuals.Index index, Identifier artId, boolean master) {
        ArtManual art = index.arts().get(artId);
        p.level().registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE);
        Cultivation c = MurimAttachments.get(p);
        // Introduction only for outsiders; a member's sect arts read as family, whether or not
        // they were introduced first.
        Identifier school = art.school();
        // An entry read needs three things: a player with no sect, this art being the one the
        // index names as the school's entry art, and a school with no hidden-sect entry.
        boolean entry = c.sect().isEmpty()
                && index.entryArt(school).filter(artId::equals).isPresent()
                && HiddenSects.of(p.level().registryAccess(), school).isEmpty();
        // A master's teaching never makes a newcomer, and a non-null refusal from SectLeaving
        // blocks the introduction.
        boolean newcomer = entry && !master && SectLeaving.refusal(p, school) == null;
        boolean member = newcomer || c.sect().filter(school::equals).isPresent();
        // Members and newcomers bypass the fit check and always count as OWN.
        ArtManuals.Fit fit = member ? ArtManuals.Fit.OWN : ArtManuals.fit(p, art);
        // A master's teaching of an unfitting art stays silent.
        if (master && fit == ArtManuals.Fit.REFUSED) return;
        if (fit == ArtManuals.Fit.REFUSED) {
            p.sendSystemMessage(Component.translatable("murimcraft.art.misfit", artName(artId)));
            return;
        }

        ArtLoadouts arts = MurimAttachments.arts(p);
        // The collected loadout is built up front so teach sees it, but it is stored only at the
        // updateArts call below.
        ArtLoadouts after = arts.collect(artId, !art.minorOnly());
        List<Identifier> taught = new ArrayList<>();
        // Holds the lowest realm requirement among the techniques that are still too deep;
        // requirements 4 and 3 leave 3, and MAX_VALUE means none was too deep.
        int deeper = Integer.MAX_VALUE;
        boolean rankLocked = false;
        Cultivation next = c;
        for (Identifier id : art.learnables(artId)) {
            ArtManuals.Taught where = index.byTechnique().get(id);
            Tiered<Technique> tiered = Moves.technique(p.level().registryAccess(), id);
            // Skips ids with no index entry, domain entries, unregistered techniques, techniques
            // the method keeps closed, and techniques already known.
            if (where == null || where.kind() == ArtManuals.Kind.DOMAIN || tiered == null
                    || !MethodTechniques.open(p, tiered.base()) || next.knows(id)) continue;
            if (!unlocked(c, tiered.base())) {
                deeper = Math.min(deeper, tiered.base().requirement().realm());
                continue;
            }
            // Rank is for disciples: the sect decides standing. Introduction starts at the bottom.
            boolean open = newcomer
                    ? where.rank() <= 0
                    : !member || ArtManuals.rankOpens(p, where.rank());
            // Newcomers get only rank 0 or below, outsiders are not rank-checked at all, and
            // members go through ArtManuals.rankOpens.
            if (!open) { rankLocked = true; continue; }
            // Each teach builds on the previous result, so later techniques see the slots filled
            // by earlier ones.
            next = ArtManuals.teach(index, after, next, id, tiered);
            taught.add(id);
        }

        Cultivation learned = next;
        // A master's teaching that adds nothing sends no message and leaves the player's data
        // untouched.
        if (master && taught.isEmpty()) return;

        if (master) p.sendSystemMessage(Component.translatable("murimcraft.art.master_teaches", artName(artId)));
        MurimAttachments.update(p, x -> learned);
        // Covers a manual read whose art is no longer in the loadout while its techniques are
        // still known; the art is collected again without teaching anything.
        boolean recollect = taught.isEmpty() && !master && !arts.has(artId)
                && art.learnables(artId).stream().anyMatch(learned::knows);
        if (!taught.isEmpty() || recollect) MurimAttachments.updateArts(p, x -> after);
        if (recollect) {
            // Everything here was already known; only the art is collected again.
            p.sendSystemMessage(Component.translatable("murimcraft.art.recollected", artName(artId)));
        }

        if (newcomer && !taught.isEmpty()) {
            p.sendSystemMessage(Component.translatable("murimcraft.manual.not_member", sectName(school)));
        }
        // Active or minor-only arts list each technique one by one; any other art gets a single
        // summary with the count taught.
        boolean main = after.active(artId) || art.minorOnly();
        if (taught.isEmpty() || main) {
            for (Identifier id : taught) {
                Component name = Moves.name(id);
                // Slot keys are 0-based, so the shown slot is key plus 1, and 0 means unslotted,
                // which points to the radial keybind instead.
                int slot = learned.slots().entrySet().stream()
                        .filter(s -> s.getValue().equals(id)).mapToInt(s -> s.getKey() + 1)
                        .findFirst().orElse(0);
                p.sendSystemMessage(slot > 0
                        ? Component.translatable("murimcraft.manual.learned_slot", name, slot)
                        : Component.translatable("murimcraft.manual.learned_unslotted",
                                name, Component.keybind("key.murimcraft.radial")));
            }
        } else {
            p.sendSystemMessage(Component.translatable("murimcraft.art.collected", artName(artId), taught.size()));
        }
        if (!taught.isEmpty() && fit == ArtManuals.Fit.NEAR) {
            p.sendSystemMessage(Component.translatable("murimcraft.art.near"));
        }
        if (rankLocked) p.sendSystemMessage(Component.translatable("murimcraft.art.rank_locked"));

        // The realm list is indexed by the requirement's realm number, so deeper 3 names the realm
        // with index 3.
        if (deeper != Integer.MAX_VALUE) {
            Progression prog = CultivationLoop.progression(p.level());
            Component realm = Component.translatable("realm.murimcraft."
                    + prog.realms().get(deeper).id());
            p.sendSystemMessage(Component.translatable(
                    taught.isEmpty() ? "murimcraft.manual.beyond" : "murimcraft.manual.deeper", realm));
        } else if (taught.isEmpty() && !rankLocked && !recollect) {
            p.sendSystemMessage(Component.translatable("murimcraft.manual.mastered"));
        }
        if (!taught.isEmpty()) {
            p.level().playSound(null, p.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
                    SoundSource.PLAYERS, 1.0F, 0.8F);
        }
    }

    /** An art's display name (keys mirror the art_manual item names). */
    public static Component artName(Identifier art) {
        return Component.translatable("art_manual." + art.getNamespace() + "." + art.getPath());
    }

    /** A sect's display name — sect.<ns>.<path>. */
    private static Component sectName(Identifier sect) {
        return Component.translatable("sect." + sect.getNamespace() + "." + sect.getPath());
    }
}
