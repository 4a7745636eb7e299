/*
 * Tests the per-province owner lists and the capture rule. Each province starts from a fixed
 * initial list. set cleans its input, stores only real changes, bumps the revision and marks the
 * store dirty, and it drops an override that equals the start. afterCapture works out the owners
 * after a siege from the fallen seat, the loser, the winner and the alliance's members.
 */
package com.syrobex.murimcraft.province;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.world.geo.Province;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProvinceOwnersTest {
    private static final String ALLIANCE = "murimcraft:alliance";
    private static final List<String> MEMBERS = List.of("murimcraft:wudang", "murimcraft:shaolin");

    @Test
    void setDedupesIgnoresTheSeaAndDropsOverridesThatMatchTheStart() {
        ProvinceOwners o = new ProvinceOwners();
        assertEquals(List.of("murimcraft:mount_hua", "murimcraft:jin"), o.owners(Province.SHAANXI));
        // The sea takes no owners. Setting HENAN to its own initial owner, even with a duplicate,
        // is no change, so the revision stays at 0.
        assertFalse(o.set(Province.SEA, List.of("murimcraft:x")));
        assertFalse(o.set(Province.HENAN, List.of("murimcraft:shaolin", "murimcraft:shaolin")));
        assertEquals(0, o.revision());
        // Nulls and empty ids are dropped, and repeats keep their first position, leaving a then
        // b.
        assertTrue(o.set(Province.HENAN, Arrays.asList("murimcraft:a", null, "", "murimcraft:a", "murimcraft:b")));
        assertEquals(List.of("murimcraft:a", "murimcraft:b"), o.owners(Province.HENAN));
        assertEquals(1, o.revision());
        assertTrue(o.isDirty());
        // This counts as a change, but since it matches the start, the override is removed and
        // owners reads the initial list again.
        assertTrue(o.set(Province.HENAN, List.of("murimcraft:shaolin")));
        assertEquals(ProvinceOwners.initial(Province.HENAN), o.owners(Province.HENAN));
        assertFalse(o.all().containsKey(Province.SEA));
        // A province with no initial owners reads as an empty list.
        assertEquals(List.of(), o.owners(Province.TAIWAN));
    }

    @Test
    void aCaptureHandsTheFallenSlotToTheWinnerOrToTheAllianceMemberWhoseSeatItWas() {
        List<String> owners = List.of("murimcraft:mount_hua", "murimcraft:jin");
        // With no seat given, the loser's slot passes to the winner in place, so mount_hua's first
        // slot goes to cult.
        assertEquals(List.of("murimcraft:cult", "murimcraft:jin"),
                ProvinceOwners.afterCapture(owners, "", "murimcraft:mount_hua", "murimcraft:cult", ALLIANCE, MEMBERS));
        // the seat names who falls, whatever the loser
        assertEquals(List.of("murimcraft:mount_hua", "murimcraft:cult"),
                ProvinceOwners.afterCapture(owners, "murimcraft:jin", "murimcraft:mount_hua", "murimcraft:cult", ALLIANCE, MEMBERS));
        // the alliance retaking a member's seat gives the land to the member
        List<String> taken = List.of("murimcraft:cult");
        assertEquals(List.of("murimcraft:wudang"),
                ProvinceOwners.afterCapture(taken, "murimcraft:wudang", "murimcraft:cult", ALLIANCE, ALLIANCE, MEMBERS));
        // When the winner already holds a slot, the fallen slot merges into it, so b is not listed
        // twice.
        assertEquals(List.of("murimcraft:b"),
                ProvinceOwners.afterCapture(List.of("murimcraft:a", "murimcraft:b"), "", "murimcraft:a", "murimcraft:b", ALLIANCE, MEMBERS));
        // A province with no owners simply goes to the winner.
        assertEquals(List.of("murimcraft:x"),
                ProvinceOwners.afterCapture(List.of(), "", "murimcraft:a", "murimcraft:x", ALLIANCE, MEMBERS));
        // A loser who holds no slot changes nothing, and the very same list instance is returned.
        assertSame(owners, ProvinceOwners.afterCapture(owners, "", "murimcraft:nobody", "murimcraft:x", ALLIANCE, MEMBERS));
    }
}
