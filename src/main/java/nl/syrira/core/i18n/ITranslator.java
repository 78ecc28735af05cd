/*
 * Contract for looking up text by key, checking key availability, and setting placeholder values.
 */
package nl.syrira.core.i18n;

public interface ITranslator {
    String getText(String key);

    void setPlaceholderValue(String placeholder, String value);

    boolean isTranslationAvailable(String key);

    String getTextOrDefault(String key, String defaultValue);
}
