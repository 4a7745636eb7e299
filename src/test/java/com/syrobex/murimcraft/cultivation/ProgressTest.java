/*
 * Checks Progress as an immutable record. The constructor clamps and dedupes, switching or
 * forgetting methods affects the devoured field, and nextRealm keeps some fields and resets
 * others. The tests go by constructor position, so a reordering of components breaks them.
 */
package com.syrobex.murimcraft.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class ProgressTest {
    private static final Identifier A = Identifier.fromNamespaceAndPath("murimcraft", "a");
    private static final Identifier B = Identifier.fromNamespaceAndPath("murimcraft", "b");

    @Test
    void clampsAndDedupesEveryValue() {
        // Tracing the clamps: -1 and NaN become 0, prep 0.9 is capped at 0.3, failures 500 are
        // capped at 100, the repeated A is removed keeping first order, -3 becomes 0, and impurity
        // 4 is capped at 1.
        Progress p = new Progress(-1f, Float.NaN, 0.9f, 500, 0, 0, Optional.empty(), List.of(A, B, A), -3f,
                Optional.empty(), 4f);
        assertEquals(0f, p.meditated());
        assertEquals(0f, p.elixir());
        assertEquals(0.3f, p.prep());
        assertEquals(100, p.failures());
        assertEquals(List.of(A, B), p.learnedMethods());
        assertEquals(0f, p.environment());
        assertEquals(1f, p.impurity());
    }

    @Test
    void methodSwitchClearsDevouredAndForgettingTheActiveOneStopsIt() {
        Progress p = Progress.EMPTY.withLearnedMethod(A).withLearnedMethod(B).withMethod(Optional.of(A))
                .withDevoured(Optional.of("x"));
        // Learning a method already known returns the same instance.
        assertSame(p, p.withLearnedMethod(A));
        // Setting the method that is already active keeps devoured; switching to B clears it.
        assertEquals(Optional.of("x"), p.withMethod(Optional.of(A)).devoured());
        assertEquals(Optional.empty(), p.withMethod(Optional.of(B)).devoured());
        // Forgetting a method that is not active changes neither the method nor devoured;
        // forgetting the active one clears both and removes it from the learned list.
        Progress forgotB = p.withoutMethod(B);
        assertEquals(Optional.of(A), forgotB.method());
        assertEquals(Optional.of("x"), forgotB.devoured());
        Progress forgotA = p.withoutMethod(A);
        assertEquals(Optional.empty(), forgotA.method());
        assertEquals(Optional.empty(), forgotA.devoured());
        assertEquals(List.of(B), forgotA.learnedMethods());
    }

    @Test
    void nextRealmResetsTheClimbButKeepsDisciplinesSectTimerAndImpurity() {
        Progress p = new Progress(5f, 3f, 0.2f, 4, 99L, 77L, Optional.of(A), List.of(A), 8f, Optional.of("x"), 0.4f);
        // Components one to five and the ninth reset to zero; the sixth (77), the method, the
        // learned list, devoured and impurity are kept.
        assertEquals(new Progress(0f, 0f, 0f, 0, 0L, 77L, Optional.of(A), List.of(A), 0f, Optional.of("x"), 0.4f),
                p.nextRealm());
    }
}
