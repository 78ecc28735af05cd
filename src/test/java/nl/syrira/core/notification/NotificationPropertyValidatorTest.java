/*
 * Checks NotificationPropertyValidator with a property pattern whose group captures the key and a
 * key pattern of lowercase letters, covering valid, bad-key and bad-address cases.
 */
package nl.syrira.core.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NotificationPropertyValidatorTest {

    @Test
    void keyAndAddressAreCheckedAgainstTheConfiguredPatterns() {
        NotificationPropertyValidator validator = new NotificationPropertyValidator();
        validator.setNotificationPropertyPattern("notify\\.(\\w+)\\.email");
        validator.setKeyPattern("[a-z]+");

        assertEquals(NotificationValidatorResult.OK, validator.validate("notify.alerts.email", "ops@example.org"));
        // An empty address is accepted as OK.
        assertEquals(NotificationValidatorResult.OK, validator.validate("notify.alerts.email", ""));
        // alerts fails the property pattern, while notify.Alerts1.email matches it but its key
        // Alerts1 fails the key pattern; both give KEY_INVALID_SYNTAX.
        assertEquals(NotificationValidatorResult.KEY_INVALID_SYNTAX, validator.validate("alerts", "ops@example.org"));
        assertEquals(NotificationValidatorResult.KEY_INVALID_SYNTAX,
                validator.validate("notify.Alerts1.email", "ops@example.org"));
        assertEquals(NotificationValidatorResult.MAIL_INVALID_SYNTAX,
                validator.validate("notify.alerts.email", "ops@example"));
    }
}
