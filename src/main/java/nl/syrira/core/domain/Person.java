/*
 * Entity identified by a reference id that carries a list of pseudonyms.
 */
package nl.syrira.core.domain;

import java.util.List;

public interface Person {
    String getReferenceId();

    List<Pseudonym> getPseudonyms();
}
