/*
 * Checks that PredicateLimit accepts up to its count and again after reset, and that
 * ConstantPredicate returns its fixed answer for any input, null included.
 */
package nl.syrira.core.predicate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PredicateLimitTest {

    @Test
    void acceptsTheFirstNThenRefusesUntilReset() {
        PredicateLimit<String> limit = new PredicateLimit<>(2);
        assertTrue(limit.accept("a"));
        assertTrue(limit.accept("b"));
        // The third call exceeds the limit of 2; reset then restores the count.
        assertFalse(limit.accept("c"));
        limit.reset();
        assertTrue(limit.accept("d"));
    }

    @Test
    void constantPredicatesAnswerTheirConstant() {
        assertTrue(ConstantPredicate.TRUE.accept(null));
        assertFalse(ConstantPredicate.FALSE.accept("x"));
        assertFalse(ConstantPredicate.create(false, String.class).accept("x"));
    }
}
