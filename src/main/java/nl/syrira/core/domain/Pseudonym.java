/*
 * Prefixed pseudonym value with an optional DRM label, generation checks and methods yielding
 * relabelled, unlabelled or emptied pseudonyms.
 */
package nl.syrira.core.domain;

public interface Pseudonym {
    PseudonymPrefix getPrefix();

    String getValue();

    boolean isEmpty();

    boolean isFirstGeneration();

    boolean isSecondGeneration();

    String getDrmLabel();

    Pseudonym stripDrmLabel();

    Pseudonym withDrmLabel(String drmLabel);

    String getString();

    Pseudonym empty();
}
