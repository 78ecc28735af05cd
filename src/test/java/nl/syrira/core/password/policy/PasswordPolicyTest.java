/*
 * Checks that PasswordPolicy runs its checks in the order added, puts one error per failing check
 * into the caller's list and returns false, and returns true with no errors for a good password.
 * It also checks that a check whose preempt returns true stops the remaining checks, and that a
 * blank id makes the error key fall back to the default message.
 */
package nl.syrira.core.password.policy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PasswordPolicyTest {

    @Test
    void everyFailingCheckGivesOneErrorMessageAndAGoodPasswordPasses() {
        PasswordPolicy policy = new PasswordPolicy();
        policy.add(new PasswordMinLength(8));
        policy.add(new CheckDistinctCharacterCount(4));
        policy.add(new CheckMustContainSpecialCharacter());
        policy.add(new CheckNotASequence());
        // The blacklist is comma-separated; aBc hits Abc, so the match ignores case.
        policy.add(new PasswordBlacklistCheck("Abc,qwerty"));
        policy.add(new PasswordBlacklistedFragmentsCheck("bc"));

        List<ErrorMessage> errors = new ArrayList<>();
        assertTrue(policy.validate("Tr0ub4dor&3x", errors));
        assertTrue(errors.isEmpty());

        // aBc fails every check: it has three characters, three distinct ones, no special
        // character, a b c in sequence, and it contains bc.
        assertFalse(policy.validate("aBc", errors));
        assertEquals(List.of("password.validation.tooShort", "minDistinct", "specials", "inSequence", "blacklist",
                "blacklistedfragment"), errors.stream().map(ErrorMessage::getKey).toList());
        // The length error carries the minimum, 8, as its message argument.
        assertArrayEquals(new Object[] { 8 }, errors.get(0).getArguments());
        assertEquals("minimum 8 characters are required", errors.get(0).getDefaultMessage());
    }

    @Test
    void preemptingCheckStopsTheRestAndBlankIdFallsBackToMessage() {
        // An anonymous subclass makes the length check preempt and gives it a blank id.
        PasswordPolicy.PolicyCheck stop = new PasswordMinLength(20) {
            @Override
            public String getId() {
                return " ";
            }

            @Override
            public boolean preempt() {
                return true;
            }
        };
        PasswordPolicy policy = new PasswordPolicy();
        policy.setPolicyChecks(new ArrayList<>(List.of(stop, new CheckMustContainSpecialCharacter())));
        List<ErrorMessage> errors = new ArrayList<>();
        // short fails the 20-character minimum, and preempt stops the special-character check, so
        // there is one error, keyed by its default message.
        assertFalse(policy.validate("short", errors));
        assertEquals(1, errors.size());
        assertEquals("minimum 20 characters are required", errors.get(0).getKey());
    }
}
