/*
 * Checks a notification property name and its e-mail address against configurable patterns, logs
 * each failure and returns a NotificationValidatorResult. The name must first match the whole
 * notification property pattern. Its first group is then checked against the key pattern, and only
 * after both pass is the address tested. setNotificationPropertyPattern and setKeyPattern must be
 * called before validate, since neither has a default.
 */
package nl.syrira.core.notification;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationPropertyValidator {

   private static final Logger LOGGER = LoggerFactory.getLogger(NotificationPropertyValidator.class);

   /**
    * Kept as source text and compiled again by String.matches on every call.
    */
   private String keyPattern;
   /**
    * The default accepts word characters, dots, underscores, percent, plus or minus before the @,
    * then a domain ending in a dot and at least two word characters.
    */
   private String emailAddressPattern = "[\\w\\._%+-]+@\\w[\\w\\.-]*\\.\\w\\w+";
   private Pattern notificationPropertyPattern;

   public NotificationValidatorResult validate(final String notifyKey, final String notifyEmailAddress) {
      final Matcher matcher = this.notificationPropertyPattern.matcher(notifyKey);

      if(!matcher.matches()) {
         LOGGER.error("The following notification property does not satisfy syntax rules: " + notifyKey);
         return NotificationValidatorResult.KEY_INVALID_SYNTAX;

      } else {
         //the first group of the notification property pattern holds the key
         final String key = matcher.group(1);

         if(!key.matches(this.keyPattern)) {
            LOGGER.error("The following key in notification property does not satisfy syntax rules: " + key);
            return NotificationValidatorResult.KEY_INVALID_SYNTAX;
         }
         // A null or empty address is accepted; for example, a valid key with "" returns OK.
         if(!StringUtils.isEmpty(notifyEmailAddress) && !notifyEmailAddress.matches(this.emailAddressPattern)) {
            LOGGER.error("A validation error has occurred on the emailaddress value of: " + notifyKey);
            LOGGER.error("The following emailaddress is invalid: '" + notifyEmailAddress + "'");
            return NotificationValidatorResult.MAIL_INVALID_SYNTAX;
         } else {
            return NotificationValidatorResult.OK;
         }
      }
   }

   /**
    * @param keyPattern the keyPattern to set
    */
   public void setKeyPattern(final String keyPattern) {
      this.keyPattern = keyPattern;
   }

   /**
    * @param emailAddressPattern the emailAddressPattern to set
    */
   public void setEmailAddressPattern(final String emailAddressPattern) {
      this.emailAddressPattern = emailAddressPattern;
   }

   /**
    * @param notificationPropertyPattern the notificationPropertyPattern to set
    */
   public void setNotificationPropertyPattern(final String notificationPropertyPattern) {
      // Compiled at once, so an invalid expression fails here with PatternSyntaxException rather
      // than during validate.
      this.notificationPropertyPattern = Pattern.compile(notificationPropertyPattern);
   }
}
