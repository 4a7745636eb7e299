/*
 * Checks how map positions become player-facing text: offsets turn into compass words with
 * negative z as north, distances round to coarser steps as they grow, and a map cell is named
 * after a nearby place, after a titled kind label, or not at all.
 */
package com.syrobex.murimcraft.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlaceTextTest {

    @Test
    void directionsAndDistancesReadAsCompassWordsAndRoundedSteps() {
        assertEquals("north", PlaceText.direction(0, -5));
        assertEquals("east", PlaceText.direction(5, 0));
        assertEquals("south-west", PlaceText.direction(-5, 5));
        // A hair of westward offset does not tip a due-south heading into south-west, and a zero
        // offset has no direction.
        assertEquals("south", PlaceText.direction(-0.001, 5));
        assertEquals("", PlaceText.direction(0, 0));
        // 43 rounds to 45 and 437 to 440; at 2460 the unit becomes km with one decimal, 12 400
        // shows whole km, and negatives read as 0 m.
        assertEquals("45 m", PlaceText.distance(43));
        assertEquals("440 m", PlaceText.distance(437));
        assertEquals("2.5 km", PlaceText.distance(2460));
        assertEquals("12 km", PlaceText.distance(12_400));
        assertEquals("0 m", PlaceText.distance(-9));
        // A point about 14 blocks off still counts as where you stand, while (28, −28) is 39.6
        // blocks away and shows as 40 m north-east.
        assertEquals("where you stand", PlaceText.fromYou(10, 10, 0, 0));
        assertEquals("40 m north-east of you", PlaceText.fromYou(28, -28, 0, 0));
        // Negative coordinates use the Unicode minus sign, not a hyphen.
        assertEquals("x \u22125, z 7", PlaceText.coords(-5, 7));
    }

    @Test
    void cellsTakeTheNearestNamedPlaceOrATitledLabel() {
        List<PlaceText.Place> places = List.of(new PlaceText.Place("Kaifeng", 40, 40), new PlaceText.Place("Far", 500, 500));
        // Cell (0,0) lies near Kaifeng, so an empty or plain kind takes the place name, while a
        // namespaced kind is titled instead: the namespace drops and each underscore-separated
        // word is capitalised.
        assertEquals("Kaifeng", PlaceText.cellName("", places, 0, 0));
        assertEquals("Kaifeng", PlaceText.cellName("city", places, 0, 0));
        assertEquals("Sect Hq", PlaceText.cellName("murimcraft:sect__hq", places, 0, 0));
        // Far from both places, "city" becomes its titled label and "front" yields an empty name.
        assertEquals("City", PlaceText.cellName("city", places, 20, 20));
        assertEquals("", PlaceText.cellName("front", places, 20, 20));
        assertEquals("Old Gate", PlaceText.title("Old Gate"));
        // Kaifeng lies about 57 blocks from (0,0), beyond the radius of 10.
        assertNull(PlaceText.nearest(places, 0, 0, 10));
        // With no kind the cell reads as open ground, and cell (0,1) is located at x 32, z 96.
        assertEquals("Open ground \u00b7 x 32, z 96", PlaceText.cellTitle(null, 0, 1));
    }
}
