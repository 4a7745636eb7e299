/*
 * Drives the library blocks on the harness server. A technique bookshelf keeps the book it was
 * placed with and reports it in a LibraryShelfView payload. A sect member copies a shelved book
 * into their studies in exchange for merit. The library guardian drops its warning once an
 * outsider has left. Each test uses its own player name and its own distant block coordinates.
 */
package com.syrobex.murimcraft.library;

import static com.syrobex.murimcraft.BlockUse.payloads;
import static com.syrobex.murimcraft.BlockUse.place;
import static com.syrobex.murimcraft.BlockUse.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.cultivation.BookStudies;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.TechniqueBook;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.Test;

class LibraryBlocksJobTest {

    /**
     * Right-clicks pos with an empty hand, gathers the payloads sent to the player during that
     * use, and returns the first LibraryShelfView; orElseThrow fails the test if none was sent.
     */
    private static LibraryShelfView shown(ServerPlayer p, BlockPos pos) {
        return (LibraryShelfView) payloads(p, () -> use(p, pos, ItemStack.EMPTY)).stream()
                .filter(x -> x instanceof LibraryShelfView).findFirst().orElseThrow();
    }

    @Test
    void bookshelfKeepsTheBookItWasPlacedWithAndShowsItsReadout() {
        ServerPlayer p = StartHarness.player("bl_shelf");
        Identifier bookId = Identifier.fromNamespaceAndPath("murimcraft", "bl_palm_book");
        Identifier technique = Identifier.fromNamespaceAndPath("murimcraft", "bl_palm");
        // Registers a book definition under bookId that teaches bl_palm for shaolin at realm 3
        // with orthodox qi, so the shelf can resolve the id.
        LibraryStudy.offer(bookId, new TechniqueBook(technique, Identifier.fromNamespaceAndPath("murimcraft", "shaolin"),
                new TechniqueBook.Teachings(3, new TechniqueBook.QiNature(CultivationMethod.Alignment.ORTHODOX,
                        Optional.empty()), Optional.empty(), Optional.empty(), Optional.empty())));
        // Two shelves two blocks apart: bare never receives a book, and shelved gets bookId below.
        BlockPos bare = new BlockPos(9001, 64, 9261);
        BlockPos shelved = new BlockPos(9003, 64, 9261);
        place(p, bare, TechniqueBookshelfBlock.BLOCK.get());
        ServerLevel level = place(p, shelved, TechniqueBookshelfBlock.BLOCK.get());
        ItemStack book = new ItemStack(TechniqueBookshelfBlock.ITEM.get());
        book.set(MurimItems.TECHNIQUE_BOOK.get(), bookId);
        // Calling setPlacedBy with a stack whose TECHNIQUE_BOOK component holds bookId is how the
        // shelved block receives its book.
        TechniqueBookshelfBlock.BLOCK.get().setPlacedBy(level, shelved, level.getBlockState(shelved), p, book);

        // A shelf without a book answers with code missing and the placeholder technique
        // murimcraft:missing.
        LibraryShelfView empty = shown(p, bare);
        assertEquals("missing", empty.code());
        assertEquals(Identifier.fromNamespaceAndPath("murimcraft", "missing"), empty.technique());
        LibraryShelfView view = shown(p, shelved);
        assertEquals(shelved, view.pos());
        assertEquals(technique, view.technique());
        assertEquals(3, view.facts().realm());
        // Floor 2 is not an argument anywhere above, so the readout computes it from the
        // registered book.
        assertEquals(2, view.facts().floor());
    }

    @Test
    void aMemberCopiesTheShelfsBookForMerit() {
        ServerPlayer p = StartHarness.player("bl_copy");
        Identifier cleave = Identifier.fromNamespaceAndPath("murimcraft", "plum_cleave");
        // Joins mount_hua and awards 100 merit; merit is read after the award so the later check
        // works whatever the player held before.
        MurimAttachments.update(p, c -> c.withSect(Optional.of(Identifier.fromNamespaceAndPath("murimcraft", "mount_hua"))));
        CultMerit.award(p, 100, CultMerit.REASON_ADMIN);
        int merit = CultMerit.merit(p);
        BlockPos at = new BlockPos(9005, 64, 9261);
        ServerLevel level = place(p, at, TechniqueBookshelfBlock.BLOCK.get());
        ((TechniqueBookshelfBlock.ShelfEntity) level.getBlockEntity(at)).setBook(cleave);
        // Places the player about two and a half blocks south of the shelf, where the view reports
        // ready.
        p.setPos(9005.5, 64, 9263.5);
        assertEquals("ready", shown(p, at).code());

        // Points ClientPacketDistributor.serverPlayer at p so the LibraryShelfCopy sent by
        // sendToServer is handled as coming from p; the finally restores the old supplier even if
        // the send throws.
        var client = ClientPacketDistributor.serverPlayer;
        ClientPacketDistributor.serverPlayer = () -> p;
        LibraryShelfView after;
        try {
            after = (LibraryShelfView) payloads(p, () -> ClientPacketDistributor.sendToServer(new LibraryShelfCopy(at)))
                    .stream().filter(x -> x instanceof LibraryShelfView).findFirst().orElseThrow();
        } finally {
            ClientPacketDistributor.serverPlayer = client;
        }
        // After the copy, the refreshed view reads already, the technique is UNDERSTOOD in the
        // player's studies, and merit falls by exactly the price shown in that view.
        assertEquals("already", after.code());
        assertEquals(BookStudies.State.UNDERSTOOD, MurimAttachments.books(p).state(cleave));
        assertEquals(merit - after.facts().price(), CultMerit.merit(p));
    }

    @Test
    void anOutsiderWhoLeftTheGuardianAndComesBackLaterIsWarnedAfreshNotStruck() {
        ServerPlayer p = StartHarness.player("bl_guardian");
        ServerLevel level = p.level();
        // Seats a shaolin guardian at (9500, 64, 9500) facing south; at z 9504.5 the player stands
        // 4.5 blocks in front of it and is warned by the first scan.
        SectVillager guardian = LibraryGuardian.seat(level, Identifier.fromNamespaceAndPath("murimcraft", "shaolin"),
                new BlockPos(9500, 64, 9500), Direction.SOUTH);
        p.teleportTo(9500.5, 64, 9504.5);
        LibraryGuardian.scan(guardian);
        assertTrue(LibraryGuardian.hasWarned(guardian, p));
        // Moves the player 100 blocks away and scans again, then runs one more empty command than
        // STRIKE_TICKS, so a strike held over from the first warning would be due by now.
        p.teleportTo(9500.5, 64, 9600.5);
        LibraryGuardian.scan(guardian);
        for (int i = 0; i <= LibraryGuardian.STRIKE_TICKS; i++) StartHarness.run("bl_guardian", "");
        p.teleportTo(9500.5, 64, 9504.5);
        // Health is recorded just before judge; WARNED with unchanged health shows the old warning
        // lapsed while the player was away instead of turning into a strike.
        float health = p.getHealth();
        assertEquals(LibraryGuardian.Verdict.WARNED, LibraryGuardian.judge(guardian, p, false, false));
        assertEquals(health, p.getHealth());
    }
}
