package nl.syrira.core.notification;

/**
 * Enumeration for storing the result of a validate operation.
 */
public enum NotificationValidatorResult {
   /**
    * OK means the key and any supplied address passed. The other values name the check that
    * failed.
    */
   OK,
   KEY_INVALID_SYNTAX,
   MAIL_INVALID_SYNTAX
}
